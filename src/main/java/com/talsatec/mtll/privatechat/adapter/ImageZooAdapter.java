/*
 * Pages through image files for ChatPageSelectImgLookActivity, with one DragImageView per page
 * decoded from the item's path. The interactive flag decides whether pages can be dragged. Because
 * getItemPosition always answers POSITION_NONE, setInteractive makes the pager recreate every
 * page, so the new flag reaches all of them. Taps are passed to the activity's toggleBars, so the
 * context must be that activity or the casts fail.
 */
package com.talsatec.mtll.privatechat.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.talsatec.mtll.R;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.privatechat.activity.ChatPageSelectImgLookActivity;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.view.DragImageView;

import java.util.ArrayList;
import java.util.List;

public class ImageZooAdapter extends PagerAdapter {
    private List<ImageItem> items = new ArrayList<ImageItem>();

    Context context;
    /**
     * Read when a page is built and again after that page's first layout.
     */
    public boolean interactive = false;

    private SparseArray viewCache = new SparseArray();

    public ImageZooAdapter(Context context, List<ImageItem> items) {
        super();
        this.context = context;
        this.items = items;
    }

    public final void setInteractive(boolean attr) {
        this.interactive = attr;
        this.notifyDataSetChanged();
    }

    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    public int getCount() {
        // A null list counts as zero pages.
        return items == null ? 0 : items.size();
    }

    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and rebuild all current pages instead
        // of keeping them.
        return PagerAdapter.POSITION_NONE;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent and then added to the pager directly. The returned view is the
        // page key that isViewFromObject compares by identity, and that destroyItem removes.
        DragImageView imageView = (DragImageView) LayoutInflater.from(context).inflate(R.layout.item_drag_image, null);
        imageView.setActivity((ChatPageSelectImgLookActivity) (this.context));
        imageView.setDragEnabled(interactive);
        OnGlobalLayoutListener globalLayoutListener = new OnGlobalLayoutListener(this, imageView);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        imageView.setOnSingleTapListener(new ImageTapListener(this));
        // Decoded again each time a page is built; nothing is kept between a page's destruction
        // and its re-creation.
        imageView.setImageBitmap(BitmapUtils.decodeFile(items.get(position).getPath()));

        imageView.setDragEnabled(interactive);
        imageView.invalidate();
        ((ViewPager) container).addView(imageView);
        return imageView;
    }

    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    public Parcelable saveState() {
        // No pager state is saved, and restoreState ignores anything it receives.
        return null;
    }

    public void startUpdate(View container) {
    }

    /** Once the page is laid out: stops listening and applies the zoom setting to the fitted picture. */
    static class OnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private final ImageZooAdapter adapter;
        private final DragImageView imageView;

        OnGlobalLayoutListener(ImageZooAdapter adapter, DragImageView imageView) {
            this.adapter = adapter;
            this.imageView = imageView;
        }

        @Override
        public void onGlobalLayout() {
            // Removing itself first makes this run once per page instead of on every later layout
            // pass.
            imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            imageView.setDragEnabled(adapter.interactive);
        }
    }

    /** A tap on the picture shows or hides the preview's bars. */
    static class ImageTapListener implements DragImageView.OnSingleTapListener {
        private final ImageZooAdapter adapter;

        ImageTapListener(ImageZooAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onSingleTap(DragImageView view) {
            ((ChatPageSelectImgLookActivity) adapter.context).toggleBars();
        }
    }
}
