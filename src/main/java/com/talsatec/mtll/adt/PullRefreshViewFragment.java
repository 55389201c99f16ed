/*
 * Shows one page of images in a two-column waterfall list with pull-to-refresh, loads its items by
 * the page's key, and hands taps and double taps back to the host fragment and activity. When the
 * page becomes visible, setUserVisibleHint starts a thread running ClearClickListener. That thread
 * messages refreshHandler when listData is empty, which leads to startLoading, or updateHandler
 * otherwise, which re-attaches the adapter. startLoading runs RefreshTask: its background
 * loadPageData merges cached items with a fetched page, and its onPostExecute passes them to
 * showItems. showItems refills listData in place, and the adapter reads that same holder and the
 * shared columnWidth.
 */
package com.talsatec.mtll.adt;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.talsatec.mtll.adt.res.ResourceHelper;
import com.talsatec.mtll.adt.util.ViewRecycler;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.model.ItemHolder;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.model.ShareSource;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;
import com.talsatec.mtll.util.data.ItemCache;
import com.talsatec.mtll.util.data.PageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the waterfall list, fed by a ShareSource. bindSource must run before startLoading,
 * because startLoading reads source.getName() without a null check.
 */
public class PullRefreshViewFragment extends SuperFragment {

    /**
     * Set in onCreateView, so methods that can run earlier check it for null.
     */
    MultiColumnListView waterfallList;
    StressWebChromeClient adapter;
    /**
     * Pixel width of one column. 0 means not worked out yet: showItems computes it once, and after
     * that it stays fixed and is passed to showPicture for scaling.
     */
    int columnWidth = 0;
    LinearLayout loadingLayout;
    LinearLayout shadeLayout;
    ImageView noPicView;
    /**
     * The adapter reads its items from here; showItems clears and refills this holder's list
     * instead of replacing the holder, so the adapter always sees the current items.
     */
    ItemHolder listData = new ItemHolder();
    /**
     * Replaced in loadPageData by the holder ItemCache keeps under userKey; showItems copies its
     * extra into listData.
     */
    ItemHolder cachedList = new ItemHolder();
    /**
     * Set from the source's name on each startLoading. It is the cache key, it forms the from
     * value ("h" plus the key) passed on clicks and shares, and its hash goes into share file
     * names.
     */
    String userKey;
    /**
     * loadPageData resets this to 0 and post-increments it, so the fetch uses offset 0 * 30 = 0
     * and the field ends at 1.
     */
    int pageIndex = 0;
    PullToRefreshView refreshView;
    private ImageView tipView;
    MainActivity activity;
    private ShareSource source;
    private int index;
    /**
     * Mirrors setUserVisibleHint; while false, showItems ignores results, so a load that ends
     * after the page was hidden leaves listData and the loading view untouched.
     */
    boolean userVisible;
    TuliaoFragment tuliaoFragment;
    /**
     * Formats the refresh time shown in the pull header as month-day hour:minute.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

    // Hands the clicked item over to the owning TuliaoFragment.
    static void openItem(PullRefreshViewFragment fragment, ImageItem item) {
        // indexOf gives -1 when the tapped item is no longer in listData, for example after a
        // refill; then the save and the listener are skipped, but afterItemClick still runs.
        // Otherwise the list is saved under userKey first, and the listener gets the 0-based index
        // and that index plus 1: the third item gives 2 and 3.
        if (fragment.tuliaoFragment.itemListener != null && fragment.listData.getItems().indexOf(item) != -1) {
            String from = "h" + fragment.userKey;
            MTApplication.getItemCache().save(fragment.listData.getItems(), fragment.userKey);
            fragment.tuliaoFragment.itemListener.onItemClick(fragment.listData.getItems().indexOf(item), fragment.userKey,
                    item.getType(), from, fragment.listData.getItems().indexOf(item) + 1);
        }
        fragment.tuliaoFragment.afterItemClick();
    }

    // Shows freshly loaded items; only done while the page is visible.
    static void showItems(PullRefreshViewFragment fragment, List items) {
        if (fragment.userVisible) {
            if (fragment.columnWidth == 0) {
                // A measured width of 0 means the list is not laid out yet, so half the display
                // width minus 15dp is used; otherwise half the measured width minus 10dp. For
                // example, a measured width of 720 with dip2px giving 20 for 10dp yields 360 - 20
                // = 340.
                if (fragment.waterfallList.getMeasuredWidth() == 0) {
                    fragment.columnWidth = fragment.getActivity().getWindowManager().getDefaultDisplay().getWidth() / 2
                            - DensityUtil.dip2px(fragment.getActivity(), 15.0F);
                } else {
                    fragment.columnWidth = fragment.waterfallList.getMeasuredWidth() / 2
                            - DensityUtil.dip2px(fragment.getActivity(), 10.0F);
                }
            }
            // Clearing and refilling keeps the adapter bound to the same list object.
            fragment.listData.setExtra(fragment.cachedList.getExtra());
            fragment.listData.getItems().clear();
            fragment.listData.getItems().addAll(items);
            try {
                fragment.noPicView.setVisibility(View.GONE);
                // Without an SD card a toast is shown and the method returns before the adapter is
                // attached and before loadingLayout is hidden, so the loading view stays up.
                if (!FileUtils.isSdCardAvailable()) {
                    Toast.makeText(fragment.activity,
                            "\u5b58\u50a8\u5361\u5df2\u62d4\u51fa\uff0c\u529f\u80fd\u4e0d\u80fd\u4f7f\u7528\uff01", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                // An empty result still attaches the adapter and resets the header. It also shows
                // noPicView, whose tap retries through PageChangeListener, and adds a toast when
                // DensityUtil reports no network.
                if (fragment.listData.getItems() != null && fragment.listData.getItems().size() > 0) {
                    fragment.waterfallList.setAdapter(fragment.adapter);
                } else {
                    fragment.refreshView.resetHeader();
                    fragment.waterfallList.setAdapter(fragment.adapter);
                    fragment.noPicView.setVisibility(View.VISIBLE);
                    if (!DensityUtil.isNetworkAvailable(fragment.activity)) {
                        Toast.makeText(fragment.activity,
                                "~(>_<)~\u7f51\u7edc\u5931\u8e2a\u4e86\uff0c\u7b49TA\u56de\u6765\u518d\u8bd5\u5427\uff01",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {}
            // Runs whether or not the try block threw, so the loading view is hidden on every path
            // except the SD-card return.
            fragment.loadingLayout.setVisibility(View.GONE);
        }
    }

    // Copies the item's local image to the share location and starts sharing it.
    static void shareItem(PullRefreshViewFragment fragment, ImageItem item) {
        // Shares the cached local copy found from the item's path; nothing is downloaded here, so
        // a picture not fetched yet ends in the read-error toast.
        String localPath = PathUtils.getCachePath(item.getPath());
        String sharePath = PathUtils.getSharePath();
        // Checked in this order: share location, then local path, then that the local file exists.
        // Each failure only shows a toast.
        if (sharePath != null && sharePath.length() != 0) {
            if (localPath != null && localPath.length() > 0) {
                if (!new File(localPath).exists()) {
                    Toast.makeText(fragment.activity, "\u56fe\u7247\u8bfb\u53d6\u9519\u8bef!", Toast.LENGTH_SHORT).show();
                } else {
                    // Copies the picture to the share location, then picks the name passed to
                    // share. Type 0 keeps a name starting with local_ or chat_, otherwise builds a
                    // chat name from item id, source id and the userKey hash. Type 1 does the same
                    // with effects_. Any other type passes an empty name.
                    FileUtils.copyFile(localPath, sharePath);
                    String fileName = FileUtils.getFileName(localPath);
                    if (item.getType() == 0) {
                        if (!fileName.startsWith("local_") && !fileName.startsWith("chat_")) {
                            fileName = PathUtils.getChatFileName(item.getId(), item.getSourceId(), fragment.userKey.hashCode());
                        }
                    } else if (item.getType() == 1) {
                        if (!fileName.startsWith("local_") && !fileName.startsWith("effects_")) {
                            fileName = PathUtils.getEffectsFileName(item.getId(), item.getSourceId(), fragment.userKey.hashCode());
                        }
                    } else {
                        fileName = "";
                    }
                    String from = "h" + fragment.userKey;
                    // The last argument is the 1-based position, which becomes 0 if the item is no
                    // longer in listData.
                    fragment.activity.share(sharePath, fileName, fragment.userKey, item.getId(), item.getType(), from,
                            fragment.listData.getItems().indexOf(item) + 1);
                }
            } else {
                Toast.makeText(fragment.activity, "\u56fe\u7247\u8bfb\u53d6\u9519\u8bef!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(fragment.activity,
                    "\u5b58\u50a8\u5361\u5df2\u62d4\u51fa\uff0c\u56fe\u7247\u8bfb\u53d6\u9519\u8bef!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Can be called from any thread because it posts the redraw to the UI thread; it does nothing
     * until onCreateView has created the adapter.
     */
    public void updateUi() {
        if (adapter != null) {
            activity.runOnUiThread(new SearchTextWatcher(this));
        }
    }

    /**
     * Must be called before the page is shown: RefreshHandler loads only when source is set, and
     * startLoading reads it for userKey.
     */
    public void bindSource(ShareSource source, TuliaoFragment tuliaoFragment, int index) {
        this.source = source;
        this.tuliaoFragment = tuliaoFragment;
        this.index = index;
    }

    /**
     * The view fields are null-checked because this can run before onCreateView, for example when
     * the page is made visible before its views exist.
     */
    public void startLoading() {
        userKey = source.getName();
        if(activity!=null) {
            listData.getItems().clear();
        }
        if (waterfallList != null) {
            waterfallList.setAdapter((ListAdapter) null);
        }
        if (noPicView != null) {
            noPicView.setVisibility(View.GONE);
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        // Each call starts a new RefreshTask; if calls overlap, each ends in showItems and the
        // last to finish decides what is shown.
        new RefreshTask(this).execute();
    }

    /**
     * Runs on RefreshTask's background thread. It reads the cached holder for userKey, fetches the
     * page at offset 0 and merges the two with PageLoader.merge. Any exception is printed and an
     * empty list returned, which showItems treats as nothing to show.
     */
    public List loadPageData() {
        List items;
        try {
            pageIndex = 0;
            cachedList = ItemCache.loadCached(activity, userKey, "1");
            List loaded = cachedList.getItems();
            this.getActivity();
            items = PageLoader.merge("1", loaded, PageLoader.fetchPage(userKey, pageIndex++ * 30));
        } catch (Exception e) {
            e.printStackTrace();
            items = new ArrayList();
        }
        return items;
    }


    /**
     * Built with Handler's no-argument constructor, so both handlers deliver on the Looper of the
     * thread that constructs the fragment, normally the main thread. This lets
     * ClearClickListener's worker thread hand view work back to that thread.
     */
    Handler refreshHandler = new RefreshHandler(this);
    Handler updateHandler = new UpdateHandler(this);

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.userVisible = isVisibleToUser;
        // On showing, a new thread decides whether to load or only re-show. On hiding, the adapter
        // is detached, and updateHandler re-attaches it when the page is shown again.
        if (isVisibleToUser) {
            ClearClickListener launcher = new ClearClickListener(this);
            new Thread(launcher).start();
        } else {
            if (waterfallList != null) {
                waterfallList.setAdapter((ListAdapter) null);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity, or this cast throws.
        activity = (MainActivity) getActivity();
        // Layouts, ids and drawables are looked up by name through ResourceHelper.
        rootView = inflater.inflate(ResourceHelper.getInstance(activity).getLayout("mtll_refresh_waterfall"), container, false);
        noPicView = (ImageView) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_img_no_pic"));
        noPicView.setOnClickListener(new PageChangeListener(this));
        rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_search_layout")).setVisibility(
		    View.GONE);

        refreshView = (PullToRefreshView) rootView.findViewById(ResourceHelper.getInstance(activity).getId("main_pull_refresh_view"));
        refreshView.resetHeader();
        refreshView.setRefreshListener(new SuggestItemClickListener(this));
        refreshView.setPullListener(new SearchHintAdapter(this));
        refreshView.setHeaderHint("更新于：" + dateFormat.format(System.currentTimeMillis()));

        waterfallList = (MultiColumnListView)rootView.findViewById(ResourceHelper.getInstance(activity).getId("water_fall"));
        waterfallList.setOnScrollListener(new WaterfallScrollListener(this));
        loadingLayout = (LinearLayout) rootView.findViewById(ResourceHelper.getInstance(activity).getId("refresh_waterfall_loading"));
        loadingLayout.setVisibility(View.VISIBLE);
        shadeLayout = (LinearLayout)rootView.findViewById(ResourceHelper.getInstance(activity).getId("refresh_waterfall_shade"));
        shadeLayout.setOnClickListener(new ShadeClickListener(this));
        // The adapter exists only from here on, which is why updateUi checks it for null.
        adapter = new StressWebChromeClient(this);

        tipView = (ImageView) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_tip_doubleclick"));
        tipView.setOnClickListener(new TipClickListener(this));
        // The double-tap tip appears only on the page at index 0, and only while the user manager
        // reports a tip; tapping it hides it.
        if (index == 0 && MTApplication.getUserManager().hasTip()) {
            tipView.setImageResource(ResourceHelper.getInstance(activity).getDrawable("mtll_adt_tuliao_list_fragment_tip_doubleclick"));
            tipView.setVisibility(View.VISIBLE);
        }


        rootView.setOnClickListener(new RootClickListener(this));

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The root view goes to ViewRecycler before the superclass does its own teardown.
        ViewRecycler.recycle(rootView);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /** The page's pictures; a tap opens one, a double tap sends it at once. */
    static class StressWebChromeClient extends BaseAdapter implements GridViewItemTouchView.ChartletHandlerCallback {
        private final PullRefreshViewFragment fragment;

        StressWebChromeClient(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public int getCount() {
            return fragment.listData.getItems().size();
        }

        public Object getItem(int position) {
            return fragment.listData.getItems().get(position);
        }

        /**
         * The position serves as the id, so ids do not follow items across refills.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because every view this adapter creates is a GridViewItemTouchView
            // with the ImageView as child 0; a reused view keeps its listener.
            GridViewItemTouchView view = (GridViewItemTouchView) convertView;
            if (view == null) {
                view = new GridViewItemTouchView(fragment.activity);
                view.setListener(this);
                ImageView image = new ImageView(fragment.activity);
                image.setAdjustViewBounds(true);
                view.addView(image);
            }
            ImageItem item = (ImageItem) getItem(position);
            // The tag carries the item so onSingleTap and onDoubleTap can find it from the view
            // alone.
            view.setTag(item);
            showPicture(this, (ImageView) view.getChildAt(0), item.getPath(), fragment.columnWidth);
            return view;
        }

        public void onSingleTap(View view) {
            openItem(fragment, (ImageItem) view.getTag());
        }

        public void onDoubleTap(View view) {
            shareItem(fragment, (ImageItem) view.getTag());
        }
    }

    /** Shows the picture kept for url, fetching it first when it is not kept yet. */
    static void showPicture(final BaseAdapter adapter, ImageView image, final String url, int width) {
        // A picture already stored at the cache path is decoded at once, with the given width (or
        // 300 while the width is still 0) and 1000 as the other bound.
        String path = PathUtils.getCachePath(url);
        if (FileUtils.exists(path)) {
            image.setImageBitmap(BitmapUtils.decodeScaledFile(path, width > 0 ? width : 300, 1000));
            return;
        }
        // Otherwise the image is blanked first, so a reused view does not keep its previous
        // picture, and the file is downloaded to the cache path in the background.
        image.setImageBitmap(null);
        new AsyncTask<String, Void, Boolean>() {
            protected Boolean doInBackground(String... params) {
                return BitmapUtils.download(url, params[0]);
            }

            protected void onPostExecute(Boolean done) {
                // On success the adapter is notified, so getView runs again and now takes the
                // stored-file branch.
                if (done)
                    adapter.notifyDataSetChanged();
            }
        }.execute(path);
    }

    /** Loads the first page, shows it, and keeps it under the page's key. */
    static class RefreshTask extends AsyncTask<Void, Void, List> {
        private final PullRefreshViewFragment fragment;

        RefreshTask(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        protected List doInBackground(Void... params) {
            return fragment.loadPageData();
        }

        /**
         * Runs on the main thread; the header is reset and its time updated even when showItems
         * skipped the result because the page was hidden.
         */
        protected void onPostExecute(List items) {
            showItems(fragment, items);
            if (fragment.refreshView != null) {
                fragment.refreshView.resetHeader();
                fragment.refreshView.setHeaderHint("更新于：" + fragment.dateFormat.format(System.currentTimeMillis()));
            }
        }
    }

    /** Loads the page (a page shown for the first time). */
    static class RefreshHandler extends Handler {
        private final PullRefreshViewFragment fragment;

        RefreshHandler(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void handleMessage(Message msg) {
            // A page whose source was never bound stays empty.
            if (fragment.source != null)
                fragment.startLoading();
        }
    }

    /** Shows the pictures the page already has again. */
    static class UpdateHandler extends Handler {
        private final PullRefreshViewFragment fragment;

        UpdateHandler(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void handleMessage(Message msg) {
            // loadingLayout is set together with waterfallList in onCreateView, so checking the
            // list covers both.
            if (fragment.waterfallList != null) {
                fragment.waterfallList.setAdapter(fragment.adapter);
                fragment.loadingLayout.setVisibility(View.GONE);
            }
        }
    }

    /** Run when the page becomes visible: loads it the first time, later shows what it has. */
    static class ClearClickListener implements Runnable {
        private final PullRefreshViewFragment fragment;

        ClearClickListener(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void run() {
            // Runs on its own thread, so it only picks which handler to message; the views are
            // touched in the handlers.
            if (fragment.listData.getItems().isEmpty())
                fragment.refreshHandler.sendEmptyMessage(0);
            else
                fragment.updateHandler.sendEmptyMessage(0);
        }
    }

    /** Redraws the pictures (run on the main thread). */
    static class SearchTextWatcher implements Runnable {
        private final PullRefreshViewFragment fragment;

        SearchTextWatcher(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void run() {
            fragment.adapter.notifyDataSetChanged();
        }
    }

    /** A tap on the no-picture image tries again. */
    static class PageChangeListener implements View.OnClickListener {
        private final PullRefreshViewFragment fragment;

        PageChangeListener(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            fragment.startLoading();
        }
    }

    /** Pulling the list down loads the page again. */
    static class SuggestItemClickListener implements PullToRefreshView.BackClickListener {
        private final PullRefreshViewFragment fragment;

        SuggestItemClickListener(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void onRefresh() {
            fragment.startLoading();
        }
    }

    /** While the list is pulled the keyboard is put away. */
    static class SearchHintAdapter implements PullToRefreshView.DoneTask {
        private final PullRefreshViewFragment fragment;

        SearchHintAdapter(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void onMove(int distance) {
            if (fragment.tuliaoFragment != null)
                fragment.tuliaoFragment.hideKeyboard();
        }
    }

    /**
     * Any scroll state other than idle hides the host fragment's keyboard; onScroll does nothing.
     */
    static class WaterfallScrollListener implements PLA_AbsListView.OnScrollListener {
        private final PullRefreshViewFragment fragment;

        WaterfallScrollListener(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
            if (scrollState != SCROLL_STATE_IDLE && fragment.tuliaoFragment != null)
                fragment.tuliaoFragment.hideKeyboard();
        }

        public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }

    /**
     * Hides the shade overlay when it is tapped.
     */
    static class ShadeClickListener implements View.OnClickListener {
        private final PullRefreshViewFragment fragment;

        ShadeClickListener(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            fragment.shadeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the tapped view itself, which is tipView; the fragment argument is not kept.
     */
    static class TipClickListener implements View.OnClickListener {
        TipClickListener(PullRefreshViewFragment fragment) {
        }

        public void onClick(View v) {
            v.setVisibility(View.GONE);
        }
    }

    /** Keeps touches on the page from reaching the panel behind it. */
    static class RootClickListener implements View.OnClickListener {
        RootClickListener(PullRefreshViewFragment fragment) {
        }

        public void onClick(View v) {
        }
    }
}
