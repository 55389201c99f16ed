/*
 * Shows one GIF category as a two-column waterfall list that loads page by page from the GIF
 * server. Becoming visible, or a pull down, runs CropLoadCallback on a new thread; it fetches page
 * 0 through loadData and posts it to RefreshHandler, which replaces the list and judges from the
 * page length whether another page may exist. A pull up or a tap on the footer calls loadMore,
 * whose thread fetches page + 1 and posts it to LoadHandler, which appends it. The handlers on the
 * main thread write items, hasMore and loadingMore; page is also reset to 0 by loadData on the
 * worker thread.
 */
package com.talsatec.mtll.activity.gif;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.view.GifPreviewView;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.main.fragment.BeautifulGifFragment;
import com.talsatec.mtll.model.CategoryItem;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.HttpHelper;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentPullRefreshView extends SuperFragment
{
    String categoryText;
    boolean userVisible = false;
    MultiColumnListView listView; // 瀑布列表
    TextView emptyView;
    LinearLayout footerLayout;
    /**
     * Stays 0 until showList first computes it; the adapter sizes every cell from it, and showList
     * attaches the adapter only after computing it.
     */
    int columnWidth = 0;
    /**
     * Backs the adapter: showList replaces its content, LoadHandler appends to it, setData empties
     * it, and a click hands a copy to the detail screen.
     */
    List items = new ArrayList();
    /**
     * Sent as the sort parameter of every list request; nothing in this class changes it.
     */
    private String sortType = "1";
    BeautifulGifFragment gifFragment;
    SimpleDateFormat dateFormat;
    PullToRefreshView pullRefreshView;
    Handler refreshHandler;
    Handler loadHandler;
    /**
     * Created in onCreateView, so it is null before the view exists; setData checks for that
     * before notifying it.
     */
    CropTimeoutRunnable adapter;
    int page; // the last page shown, from 0
    boolean hasMore; // false once the last page is shown
    boolean loadingMore; // true while a further page is being fetched

    public FragmentPullRefreshView()
    {
        this.dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        this.refreshHandler = new RefreshHandler(this);
        this.loadHandler = new LoadHandler(this);
    }

    // Shows the loaded items while the page is visible; the column width is computed on first use
    static void showList(FragmentPullRefreshView view, List list)
    {
        // A result that arrives while the page is not the selected one is dropped here, and the
        // list keeps what it showed before.
        if (view.userVisible)
        {
            // The width is fixed on first use: half the measured list width less 10 dp, or, if the
            // list is not measured yet, half the screen width less 15 dp. For example, a 1080 px
            // list gives 540 px minus the pixel size of 10 dp.
            if (view.columnWidth == 0)
            {
                if (view.listView.getMeasuredWidth() == 0)
                {
                    view.columnWidth = view.getActivity().getWindowManager().getDefaultDisplay().getWidth() / 2
                            - DensityUtil.dip2px(view.getActivity(), 15.0F);
                }
                else
                {
                    view.columnWidth = view.listView.getMeasuredWidth() / 2 - DensityUtil.dip2px(view.getActivity(), 10.0F);
                }
            }
            // The content is replaced rather than merged, because only RefreshHandler calls this
            // method, always with page 0.
            view.items.clear();
            view.items.addAll(list);
            if (view.items.size() > 0)
            {
                view.emptyView.setVisibility(8);
                // The adapter is attached again, not just notified, so that the list reads the new
                // items.
                view.listView.setAdapter(view.adapter);
            }
            else
            {
                // An empty result shows the empty text. The toast is added only when no network is
                // available, which tells that case apart from a category with nothing found.
                view.emptyView.setVisibility(0);
                if (!DensityUtil.isNetworkAvailable(view.getActivity()))
                {
                    Toast.makeText(view.getActivity(), 2131296432, 0).show();
                }
            }
        }
    }

    /**
     * Re-attaches the adapter so that the list redraws from items; before onCreateView has run, it
     * does nothing.
     */
    public final void refresh()
    {
        if (this.listView != null)
        {
            this.listView.setAdapter(this.adapter);
        }
    }
    
    /**
     * Called by the pager adapter on every instantiation. It records the category whose name goes
     * into each request, empties the old items, calls clear on the application's helper, and
     * notifies the adapter if it exists, so that no GIFs of another category stay on screen.
     */
    public final void setData(CategoryItem categoryItem, BeautifulGifFragment gifFragment)
    {
        this.categoryText = categoryItem.name;
        this.gifFragment = gifFragment;
        this.items.clear();
        MTApplication.getHelper().clear();
        if (this.adapter != null)
        {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on a worker thread. It fetches page 0 and resets page, so the next loadMore asks for
     * page 1. Any exception, such as no answer or an answer that is not a list, yields an empty
     * list, which the refresh handler then shows as the empty text.
     */
    public final List loadData()
    {
        List images = null;
        try
        {
            this.page = 0;
            images = requestGifs(LIST_URL + Uri.encode(this.categoryText) + "&sort=" + this.sortType, 0);
        }
        catch (Exception e)
        {
            images = new ArrayList();
        }
        
        return images;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.pageName = "GifMainRefreshView";
        View view = inflater.inflate(R.layout.pull_refresh_view, null);
        this.pullRefreshView = (PullToRefreshView)view.findViewById(R.id.pull_refresh_view);
        // Pull up leads to the next page and pull down to a reload; the pull listener reports this
        // page to the gif fragment while the user drags.
        this.pullRefreshView.setLoadListener(new InitTask(this));
        this.pullRefreshView.setRefreshListener(new PullRefreshListener(this));
        this.pullRefreshView.setHeaderHint("更新于：" + this.dateFormat.format(Long.valueOf(System.currentTimeMillis())));
        this.pullRefreshView.setPullListener(new ChartletHandlerCallback(this));
        this.listView = ((MultiColumnListView)view.findViewById(R.id.multi_column_list_view));
        this.listView.init();
        this.listView.setOnScrollListener(new LoadTask(this));
        this.listView.setOnItemClickListener(new ScrollStateListener(this));
        // The adapter exists from here on, but showList attaches it only once a non-empty result
        // has arrived.
        this.adapter = new CropTimeoutRunnable(this, (byte)0);
        this.emptyView = ((TextView)view.findViewById(R.id.empty_view_text));
        this.emptyView.setOnClickListener(new CropCancelListener(this));
        this.footerLayout = ((LinearLayout)view.findViewById(R.id.footer_layout));
        this.footerLayout.setOnClickListener(new CropConfirmListener(this));
        return view;
    }

    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // userVisible is set before the thread starts, so that showList, which runs later from the
        // handler, accepts the result. Each time the page turns visible, page 0 is fetched again.
        // If this runs before the view exists, RefreshHandler drops the result because getView()
        // is null.
        this.userVisible = isVisibleToUser;
        if (isVisibleToUser)
        {
            new Thread(new CropLoadCallback(this)).start();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /** A category's GIFs, page by page (?key=name&sort=..&page=..&rn=..). */
    static final String LIST_URL = "http://f.picchat.example/gif/list?key=";
    /** GIFs a page. */
    static final int PAGE_SIZE = 10;

    /**
     * Page page (from 0) of the GIF list at url, as ImageItems; empty past the last page. Throws when
     * there is no answer or the answer is no list.
     */
    static List requestGifs(String url, int page)
    {
        List gifs = new ArrayList();
        // Callers pass the URL without paging; for example, page 2 appends &page=2&rn=10.
        String json = HttpHelper.request(url + "&page=" + page + "&rn=" + PAGE_SIZE, "GET", null);
        if (json == null) throw new IllegalStateException("no answer: " + url);
        // Gson throws when the answer is not a JSON array of ImageItem. An answer that parses to
        // null also throws, in Arrays.asList.
        gifs.addAll(Arrays.asList(new Gson().fromJson(json, ImageItem[].class)));
        return gifs;
    }

    /**
     * Loads the page after the last one shown, off the main thread. A page shorter than PAGE_SIZE
     * is the last: the pull at the bottom is switched off until the list is loaded again.
     */
    static void loadMore(final FragmentPullRefreshView view)
    {
        // When no further page exists, no request is made: the user is told, and the footer is
        // reset so that the pull ends.
        if (!view.hasMore)
        {
            Toast.makeText(view.getActivity(), "没有更多了", 0).show();
            view.pullRefreshView.resetFooter();
            return;
        }
        // Only one fetch runs at a time; a second pull or footer tap while one is pending is
        // ignored, so no page number is requested twice at once.
        if (view.loadingMore) return;
        view.loadingMore = true;
        view.footerLayout.setVisibility(0);
        // next and url are taken on the main thread before the worker starts, so the worker reads
        // no fragment field that a reload could change meanwhile.
        final int next = view.page + 1;
        final String url = LIST_URL + Uri.encode(view.categoryText) + "&sort=" + view.sortType;
        new Thread(new Runnable()
        {
            public void run()
            {
                List more = new ArrayList();
                try
                {
                    more.addAll(requestGifs(url, next));
                }
                catch (Exception e)
                {
                    // null, not an empty list, marks a failed request, so that LoadHandler can
                    // tell an error apart from the end of the list.
                    more = null;
                }
                // what carries the page number, so that page advances only once that page has
                // actually arrived.
                view.loadHandler.sendMessage(view.loadHandler.obtainMessage(next, more));
            }
        }).start();
    }

    /** A reload arrived (msg.obj): it replaces the list. */
    static class RefreshHandler extends Handler
    {
        final FragmentPullRefreshView view;

        RefreshHandler(FragmentPullRefreshView view)
        {
            this.view = view;
        }

        public void handleMessage(Message msg)
        {
            // The page may have been destroyed while loading; in that case the result is dropped.
            if (this.view.getView() == null) return;
            showList(this.view, (List)msg.obj);
            this.view.pullRefreshView.resetHeader();
            this.view.pullRefreshView.setHeaderHint("更新于：" + this.view.dateFormat.format(Long.valueOf(System.currentTimeMillis())));
            // A full page means more may follow: 10 items with PAGE_SIZE 10 enable the bottom
            // pull, and 7 items disable it. A failed load arrives as an empty list and disables it
            // too.
            this.view.hasMore = ((List)msg.obj).size() >= PAGE_SIZE;
            if (this.view.hasMore) this.view.pullRefreshView.enableBottomPull();
            else this.view.pullRefreshView.disableBottomPull();
        }
    }

    /** A further page arrived (msg.what its number, msg.obj its GIFs): it is appended. */
    static class LoadHandler extends Handler
    {
        final FragmentPullRefreshView view;

        LoadHandler(FragmentPullRefreshView view)
        {
            this.view = view;
        }

        public void handleMessage(Message msg)
        {
            // Cleared before the view check, so that a finished fetch never blocks later loads,
            // even when the view is gone.
            this.view.loadingMore = false;
            if (this.view.getView() == null) return;
            List more = (List)msg.obj;
            // A failed request keeps page and hasMore as they were, so the same page can be tried
            // again.
            if (more == null)
            {
                Toast.makeText(this.view.getActivity(), 2131296432, 0).show();
                this.view.footerLayout.setVisibility(8);
                this.view.pullRefreshView.resetFooter();
                return;
            }
            if (more.size() > 0)
            {
                // page advances only for a non-empty page; an empty one leaves it unchanged.
                this.view.page = msg.what;
                this.view.items.addAll(more);
                this.view.adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this.view.getActivity(), "没有更多了", 0).show();
            }
            // A short page ends paging: a page of 4 turns the bottom pull off, and only
            // RefreshHandler turns it on again after a reload.
            this.view.hasMore = more.size() >= PAGE_SIZE;
            if (!this.view.hasMore) this.view.pullRefreshView.disableBottomPull();
            this.view.footerLayout.setVisibility(8);
            this.view.pullRefreshView.resetFooter();
        }
    }

    /** Pull up: the next page. */
    static class InitTask implements PullToRefreshView.InitTask
    {
        final FragmentPullRefreshView view;

        InitTask(FragmentPullRefreshView view)
        {
            this.view = view;
        }

        public void onLoad()
        {
            loadMore(this.view);
        }
    }

    /** Pull down: the list again from its first page. */
    static class PullRefreshListener implements PullToRefreshView.BackClickListener
    {
        final FragmentPullRefreshView view;

        PullRefreshListener(FragmentPullRefreshView view)
        {
            this.view = view;
        }

        public void onRefresh()
        {
            new Thread(new CropLoadCallback(this.view)).start();
        }
    }

    /** The page being pulled is the one the GIF tab lets go of when asked to stop. */
    static class ChartletHandlerCallback implements PullToRefreshView.DoneTask
    {
        final FragmentPullRefreshView view;

        ChartletHandlerCallback(FragmentPullRefreshView view)
        {
            this.view = view;
        }

        public void onMove(int distance)
        {
            // gifFragment is null when the pager adapter was built without one; in that case a
            // drag records nothing.
            if (this.view.gifFragment != null) this.view.gifFragment.setPullRefreshView(this.view);
        }
    }

    /** At the end of the list the footer offers the next page, while there is one. */
    static class LoadTask implements PLA_AbsListView.OnScrollListener
    {
        final FragmentPullRefreshView view;

        LoadTask(FragmentPullRefreshView view)
        {
            this.view = view;
        }

        public void onScrollStateChanged(PLA_AbsListView listView, int scrollState)
        {
        }

        public void onScroll(PLA_AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // The list reports once as soon as the listener is set, before the footer is looked up.
            if (this.view.footerLayout == null) return;
            // The end is reached when the last item is visible: first 8 with 4 visible out of 12
            // gives 12 >= 12. An empty list never counts as the end.
            boolean atEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
            this.view.footerLayout.setVisibility(atEnd && this.view.hasMore ? 0 : 8);
        }
    }

    /** A GIF opens in the detail screen, which pages through the whole list. */
    static class ScrollStateListener implements AdapterView.OnItemClickListener
    {
        final FragmentPullRefreshView view;

        ScrollStateListener(FragmentPullRefreshView view)
        {
            this.view = view;
        }

        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            // The detail screen gets a copy taken now, so later loads here do not change the list
            // it pages through.
            MTApplication.getInfoManager().setItems(new ArrayList(this.view.items));
            Intent intent = new Intent(this.view.getActivity(), InfoActivity.class);
            intent.putExtra("position", position);
            intent.putExtra("sys_classes", this.view.categoryText);
            intent.putExtra("tp", "3");
            intent.putExtra("no", ((ImageItem)this.view.items.get(position)).getNo());
            intent.putExtra("list_mode", 0);
            // Started from the hosting activity with request code 1, so the result goes to that
            // activity's onActivityResult, not to this fragment.
            this.view.getActivity().startActivityForResult(intent, 1);
        }
    }

    /** The GIFs two columns wide, each as tall as its proportions ask, playing. */
    static class CropTimeoutRunnable extends BaseAdapter
    {
        final FragmentPullRefreshView view;

        CropTimeoutRunnable(FragmentPullRefreshView view, byte unused)
        {
            this.view = view;
        }

        public int getCount()
        {
            return this.view.items.size();
        }

        public Object getItem(int position)
        {
            return this.view.items.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ImageItem item = (ImageItem)getItem(position);
            // A recycled view is reused only when it is a GifPreviewView.
            GifPreviewView imageView = convertView instanceof GifPreviewView ? (GifPreviewView)convertView : new GifPreviewView(this.view.getActivity());
            int width = this.view.columnWidth;
            // The height keeps the GIF's proportions: a 200x100 GIF in a 510 px column gets 510 *
            // 100 / 200 = 255 px. A width of 0 falls back to a square cell, which avoids dividing
            // by zero.
            int height = item.getWidth() > 0 ? width * item.getHeight() / item.getWidth() : width;
            imageView.setLayoutParams(new PLA_AbsListView.LayoutParams(width, height));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setPadding(3, 3, 3, 3);
            // Glide is bound to the fragment, so loads follow the fragment's lifecycle.
            Glide.with(this.view).load(item.getPath()).into(imageView);
            return imageView;
        }
    }

    /** The empty text (nothing found, or no network) reloads. */
    static class CropCancelListener implements View.OnClickListener
    {
        final FragmentPullRefreshView view;

        CropCancelListener(FragmentPullRefreshView view)
        {
            this.view = view;
        }

        public void onClick(View v)
        {
            this.view.pullRefreshView.startRefresh();
        }
    }

    /** The footer loads the next page. */
    static class CropConfirmListener implements View.OnClickListener
    {
        final FragmentPullRefreshView view;

        CropConfirmListener(FragmentPullRefreshView view)
        {
            this.view = view;
        }

        public void onClick(View v)
        {
            loadMore(this.view);
        }
    }

    /** Loads the first page (off the main thread) and hands it to the refresh handler. */
    static class CropLoadCallback implements Runnable
    {
        final FragmentPullRefreshView view;

        CropLoadCallback(FragmentPullRefreshView view)
        {
            this.view = view;
        }

        public void run()
        {
            List list = this.view.loadData();
            // what is 0 and unused here; RefreshHandler reads only obj.
            this.view.refreshHandler.sendMessage(this.view.refreshHandler.obtainMessage(0, list));
        }
    }
}
