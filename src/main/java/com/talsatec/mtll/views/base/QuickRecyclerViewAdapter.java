/*
 * Holds a list of items and lets subclasses bind each row through bindData. It adds at most one
 * extra row: an empty placeholder when the loaded list is empty, or a no-more footer after the
 * last item once hasMore is false. getItemCount decides whether that row exists, getItemViewType
 * tags it with a negative type, and onCreateViewHolder picks its layout from the type. setData and
 * addData mark the data as loaded, which the empty row waits for.
 */
package com.talsatec.mtll.views.base;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.mtll.R;

import java.util.ArrayList;
import java.util.List;

public abstract class QuickRecyclerViewAdapter<T> extends RecyclerView.Adapter<SuperViewHolder> {
    private Context mContext;
    private int resId;
    private LayoutInflater mInflater;
    /**
     * Negative so they cannot clash with type 0, which ordinary rows get from the superclass.
     */
    private static final int EMPTY_VIEW_TYPE = -1;
    private static final int NO_MORE_VIEW_TYPE = -2;

    /**
     * -1 means no layout, which turns the matching extra row off.
     */
    private int emptyViewLayoutId = -1;
    private int noMoreViewLayoutId = -1;
    /**
     * Stays false until the first setData or addData, so no empty row appears before any data has
     * arrived.
     */
    private boolean isDataLoaded = false;

    private int emptyImgId;
    @StringRes
    private int emptyString;

    public QuickRecyclerViewAdapter(Context mContext, int resId){
        this.mContext = mContext;
        this.resId = resId;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Also switches the empty row to the built-in empty_view layout; onBindViewHolder fills in the
     * image and text only when that layout is in use.
     */
    public void setEmptyImgId(int emptyImgId) {
        emptyViewLayoutId = R.layout.empty_view;
        this.emptyImgId = emptyImgId;
    }

    public void setEmptyString(int emptyString) {
        this.emptyString = emptyString;
    }

    @Override
    public SuperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 如果是空 且设置了 空数据的view
        View view;
        // If a row is tagged as an extra row but its layout is not set, the ordinary item layout
        // resId is used instead.
        if (viewType == EMPTY_VIEW_TYPE && emptyViewLayoutId != -1) {
            view = mInflater.inflate(emptyViewLayoutId, parent, false);
        } else if (!hasMore && viewType == NO_MORE_VIEW_TYPE && noMoreViewLayoutId != -1) {
            view = mInflater.inflate(noMoreViewLayoutId, parent, false);
        } else
            view = mInflater.inflate(resId, parent, false);

        return new SuperViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SuperViewHolder holder, int position) {
        // Positions past the end of the list belong to the extra row, so bindData is called only
        // for real items.
        if (mItems.size() > 0 && position < mItems.size())
            bindData(holder, position, mItems);
        if (getItemViewType(position) == EMPTY_VIEW_TYPE && emptyViewLayoutId == R.layout.empty_view) {
            TextView textView = (TextView) holder.getView(R.id.empty_tv);
            // Zero means no string was set, and the layout's own text is kept.
            if (emptyString != 0)
                textView.setText(mContext.getString(emptyString));
            if (emptyImgId != 0) {
                ImageView imageView = (ImageView) holder.getView(R.id.empty_img);
                imageView.setImageResource(emptyImgId);
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 items, hasMore false and a footer layout set, getItemCount is 4, and
        // position 3 gets NO_MORE_VIEW_TYPE. With 0 items, every position is EMPTY_VIEW_TYPE.
        int dataSize = mItems.size();
        if (dataSize == 0)
            return EMPTY_VIEW_TYPE;
        else if (position >= dataSize && dataSize > 0 && !hasMore)
            return NO_MORE_VIEW_TYPE;
        else
            return super.getItemViewType(position);
    }

    protected abstract void bindData(SuperViewHolder holder, int position, List<T> items);

    @Override
    public int getItemCount() {
        int totalCount = mItems.size();
        // The empty row needs a layout and a finished load; the footer needs items, a layout and
        // hasMore false. The two conditions exclude each other, so at most one extra row is
        // counted.
        if (mItems.size() == 0 && emptyViewLayoutId != -1 && isDataLoaded)
            totalCount++;
        if (mItems.size() > 0 && noMoreViewLayoutId != -1 && !hasMore)
            totalCount++;
        return totalCount;
    }

    private List<T> mItems = new ArrayList<>();

    public void setData(List<T> list) {
        isDataLoaded = true;
        mItems.clear();
        // Copies the elements into the adapter's own list; the caller's list object is not kept.
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(List<T> list) {
        isDataLoaded = true;
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Defaults to false, so the footer shows as soon as items exist unless setHasMore(true) is
     * called.
     */
    private boolean hasMore;

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setEmptyViewLayoutId(int emptyViewLayoutId) {
        this.emptyViewLayoutId = emptyViewLayoutId;
    }

    public void setNoMoreViewLayoutId(int noMoreViewLayoutId) {
        this.noMoreViewLayoutId = noMoreViewLayoutId;
    }

}
