/*
 * Shows one channel's pictures as a two-column waterfall with pull-down reload and pull-up paging.
 * Loads run on worker threads: LoadRunnable calls loadItems and posts the first page to uiHandler,
 * which hands it to showItems. loadNextPage posts further pages to refreshHandler, which appends
 * them. setChannel must run before any load, because loadItems and loadNextPage read the channel.
 * All nested listeners hold the fragment and work on its shared fields: items, pageIndex,
 * columnWidth and the views.
 */
package com.talsatec.mtll.activity.MainPic;

import android.content.Intent;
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
import com.talsatec.mtll.activity.info.TemplateInfoActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.main.fragment.BeautifulJpgFragment;
import com.talsatec.mtll.model.ChannelInfo;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.nativecode.ADLiaoLiaoList;
import com.talsatec.mtll.nativecode.MeiTuList;
import com.talsatec.mtll.util.AdRepository;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.data.PageLoader;
import com.talsatec.mtll.model.ItemHolder;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PullRefreshViewFragment extends SuperFragment {
    /**
     * Mirrors setUserVisibleHint; showItems drops a loaded page while this is false.
     */
    boolean userVisible = false;
    private ItemHolder pageResult = new ItemHolder();
    BeautifulJpgFragment jpgFragment = null;
    ChannelInfo channel;
    MultiColumnListView waterfallList;
    WaterfallAdapter adapter = null;
    /**
     * The list the adapter reads; for "data" channels showItems replaces it with the loaded list
     * instead of copying into it.
     */
    List items = new ArrayList();
    LinearLayout bottomLayout;
    PullToRefreshView refreshView;
    TextView emptyView;
    /**
     * Next page number for the paged source; page n starts at offset n * 30.
     */
    int pageIndex = 0;
    /**
     * Pixel width of one column, computed once on the first visible showItems and kept afterwards.
     */
    int columnWidth = 0;
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
    ADLiaoLiaoList adList;
    MeiTuList meiTuList;
    /**
     * Both handlers are created when the fragment is constructed and deliver on that thread's
     * looper; results from worker threads reach the views only through them.
     */
    Handler uiHandler = new CropTimeoutRunnable(this);
    Handler refreshHandler = new ListUpdateHandler(this);

    static void showItems(PullRefreshViewFragment fragment, List list) {
        if (fragment.userVisible) {
            // 首次显示时按列表宽度计算两列布局的列宽
            if (fragment.columnWidth == 0) {
                // Before the list is measured the display width is used with a larger margin; e.g.
                // a 1080 px width gives 540 minus dip2px(15).
                if (fragment.waterfallList.getMeasuredWidth() == 0) {
                    fragment.columnWidth = fragment.getActivity().getWindowManager().getDefaultDisplay().getWidth() / 2
                            - DensityUtil.dip2px(fragment.getActivity(), 15.0F);
                } else {
                    fragment.columnWidth = fragment.waterfallList.getMeasuredWidth() / 2
                            - DensityUtil.dip2px(fragment.getActivity(), 10.0F);
                }
            }
            if (fragment.meiTuList == null) {
                fragment.meiTuList = new MeiTuList();
            }
            // Clearing happens before the branch, so a "data" channel's new list replaces the old
            // one and other channels start again from empty.
            fragment.items.clear();
            if (fragment.meiTuList.getTemplates() != null) {
                fragment.meiTuList.getTemplates().clear();
            }
            if (fragment.channel.getSourceType().contains("data")) {
                fragment.items = list;
            } else {
                fragment.items.addAll(list);
            }
            fragment.meiTuList.setTemplates(fragment.items);
            // Only the "推荐" channel loads adList in loadItems, so other channels get no ad list
            // here.
            if (fragment.adList != null && fragment.adList.getTemlist() != null) {
                fragment.meiTuList.setAdList(fragment.adList.getTemlist());
            }
            // The adapter is set again in both branches, which makes the list rebuild its views
            // from the current items.
            if (fragment.items.size() > 0) {
                fragment.refreshView.resetHeader();
                fragment.emptyView.setVisibility(View.GONE);
                fragment.waterfallList.setAdapter(fragment.adapter);
            } else {
                fragment.refreshView.resetHeader();
                fragment.emptyView.setVisibility(View.VISIBLE);
                fragment.waterfallList.setAdapter(fragment.adapter);
                // The hint only appears when nothing loaded and the device reports no network.
                if (!DensityUtil.isNetworkAvailable(fragment.getActivity())) {
                    Toast.makeText(fragment.getActivity(), 2131296432, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public final List loadItems() {
        List items1 = null;
        try {
            // A first-page load always restarts paging, so the "bd" branch below fetches offset 0
            // and leaves pageIndex at 1.
            pageIndex = 0;
            if (channel.getName().equals("推荐"))
                adList = AdRepository.loadAdList(super.getActivity());

	        // A source type containing "data" skips the search and fetch below.
	        if (channel.getSourceType().contains("data")) {
				items1 = PageLoader.loadData(super.getActivity(), channel.getDataKey(), false);
			} else {
		        List result2 = new ArrayList();
		        List result3 = new ArrayList();
		        String sourceType = "";
		        // Types 0, 1 and 2 map to "0", "1" and "2"; any other type keeps the empty string,
		        // which is still passed to search and merge.
		        if (channel.getSourceType().contains("mt")) {
		        	if (channel.getType() == 0) {
						sourceType = "0";
					} else if (1 == channel.getType()) {
						sourceType = "1";
					} else if (2 == channel.getType()) {
						sourceType = "2";
					}

					pageResult = PageLoader.search(super.getActivity(), channel.getName(),"3",sourceType,false);
		            result2.addAll(pageResult.getItems());
		        }

		        if (channel.getSourceType().contains("bd")) {
		            super.getActivity();
		            // pageIndex++ * 30 reads 0 here, so the next loadNextPage asks for offset 30,
		            // then 60.
		            result3.addAll(PageLoader.fetchPage(channel.getName(), pageIndex++ * 30));
		        }
		        // Both lists are passed even when one source type is absent; the absent one stays
		        // empty.
		        items1 = PageLoader.merge(sourceType, result2, result3);
			}
        } catch (Exception e) {
            // Any failure yields an empty list rather than null, so showItems shows the empty
            // view.
            e.printStackTrace();
            items1 = new ArrayList();
        }
        return items1;
    }

    public final void setChannel(ChannelInfo paramChannel, BeautifulJpgFragment paramFragment) {
        this.channel = paramChannel;
        this.jpgFragment = paramFragment;
        // Drops the previous channel's pictures right away so a reused page does not show them
        // while the new load runs.
        items.clear();
        pageIndex = 0;
        MTApplication.getHelper().clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        super.pageName = "ResourceMainFragment";
        View view = layoutInflater.inflate(2130903239, null);
        refreshView = (PullToRefreshView) view.findViewById(2131231657);
        // Pull-up pages forward, pull-down reloads the first page, and a pull in progress
        // registers this page with the JPG tab.
        refreshView.setLoadListener(new InitTask(this));
        refreshView.setRefreshListener(new RefreshListener(this));
        refreshView.setHeaderHint((new StringBuilder()).append("更新于：").append(dateFormat.format(Long.valueOf(System.currentTimeMillis()))).toString());
        refreshView.setPullListener(new PullListener(this));
        waterfallList = (MultiColumnListView) view.findViewById(2131231521);
        waterfallList.init();
        waterfallList.setOnScrollListener(new ScrollListener(this));
        waterfallList.setOnItemClickListener(new CropCancelListener(this));
        // The byte argument is ignored by the adapter.
        adapter = new WaterfallAdapter(this, (byte) 0);
        emptyView = (TextView) view.findViewById(2131231483);
        emptyView.setOnClickListener(new CropConfirmListener(this));
        bottomLayout = (LinearLayout) view.findViewById(2131231660);
        bottomLayout.setOnClickListener(new CropLoadCallback(this));
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // 如果选中当前页
        userVisible = isVisibleToUser;
        // Each time the page becomes visible it reloads from the first page; a load finishing
        // after the page is hidden again is dropped by showItems.
        if (isVisibleToUser)
            new Thread(new LoadRunnable(this)).start();

        super.setUserVisibleHint(isVisibleToUser);
    }

    // A first page arrived (msg.obj): it replaces the shown pictures.
    static class CropTimeoutRunnable extends Handler {
        final PullRefreshViewFragment fragment;

        CropTimeoutRunnable(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void handleMessage(Message msg) {
            // A page delivered after the fragment detached is ignored, since showItems and the
            // views need the activity.
            if (fragment.getActivity() == null)
                return;
            showItems(fragment, (List) msg.obj);
            // Only a page that actually loaded tells the JPG tab which page and channel are
            // current.
            if (fragment.jpgFragment != null) {
                fragment.jpgFragment.setPullRefreshFragment(fragment);
                fragment.jpgFragment.setSelectedChannel(fragment.channel.getName());
            }
            fragment.refreshView.setHeaderHint("更新于：" + fragment.dateFormat.format(System.currentTimeMillis()));
        }
    }

    // A further page arrived (msg.obj): it is appended.
    static class ListUpdateHandler extends Handler {
        final PullRefreshViewFragment fragment;

        ListUpdateHandler(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void handleMessage(Message msg) {
            if (fragment.getActivity() == null)
                return;
            List more = (List) msg.obj;
            // An empty or null page changes nothing but still hides the footer and resets the
            // pull-up state below.
            if (more != null && more.size() > 0) {
                fragment.items.addAll(more);
                fragment.adapter.notifyDataSetChanged();
            }
            // Runs for every reply, including the empty list loadNextPage posts for channels
            // without paging, so pull-up always ends.
            fragment.bottomLayout.setVisibility(View.GONE);
            fragment.refreshView.resetFooter();
        }
    }

    // The channel's pictures, one column wide, each as tall as its proportions ask.
    static class WaterfallAdapter extends BaseAdapter {
        final PullRefreshViewFragment fragment;

        WaterfallAdapter(PullRefreshViewFragment fragment, byte unused) {
            this.fragment = fragment;
        }

        public int getCount() {
            return fragment.items.size();
        }

        public Object getItem(int position) {
            return fragment.items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageItem item = (ImageItem) getItem(position);
            // Any recycled view that is an ImageView is reused; otherwise a new one is made.
            ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(fragment.getActivity());
            int width = fragment.columnWidth;
            // Keeps the picture's aspect ratio at the column width: width 495 with a 600 x 800
            // picture gives 495 * 800 / 600 = 660; a width of 0 gives a square.
            int height = item.getWidth() > 0 ? width * item.getHeight() / item.getWidth() : width;
            imageView.setLayoutParams(new PLA_AbsListView.LayoutParams(width, height));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(3, 3, 3, 3);
            // The image loads asynchronously into the view.
            Glide.with(fragment.getActivity()).load(item.getPath()).into(imageView);
            return imageView;
        }
    }

    // Loads the next page off the main thread; data channels have no further pages.
    static void loadNextPage(final PullRefreshViewFragment fragment) {
        // Only channels whose source type has "bd" and not "data" have more pages; all others get
        // an empty reply so the footer state is reset.
        if (fragment.channel == null || fragment.channel.getSourceType().contains("data")
                || !fragment.channel.getSourceType().contains("bd")) {
            fragment.refreshHandler.sendMessage(fragment.refreshHandler.obtainMessage(0, new ArrayList()));
            return;
        }
        fragment.bottomLayout.setVisibility(View.VISIBLE);
        final String name = fragment.channel.getName();
        // The offset is taken and pageIndex advanced on the calling thread before the worker
        // starts.
        final int offset = fragment.pageIndex++ * 30;
        new Thread(new Runnable() {
            public void run() {
                List more = new ArrayList();
                try {
                    // A failed fetch is swallowed and still answered with an empty list, so the
                    // footer is hidden.
                    more.addAll(PageLoader.fetchPage(name, offset));
                } catch (Exception e) {
                }
                fragment.refreshHandler.sendMessage(fragment.refreshHandler.obtainMessage(0, more));
            }
        }).start();
    }

    // Pull up: the next page.
    static class InitTask implements PullToRefreshView.InitTask {
        final PullRefreshViewFragment fragment;

        InitTask(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void onLoad() {
            loadNextPage(fragment);
        }
    }

    // Pull down: reload from the first page.
    static class RefreshListener implements PullToRefreshView.BackClickListener {
        final PullRefreshViewFragment fragment;

        RefreshListener(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void onRefresh() {
            new Thread(new LoadRunnable(fragment)).start();
        }
    }

    // The page being pulled is the one the hosting JPG tab works with.
    static class PullListener implements PullToRefreshView.DoneTask {
        final PullRefreshViewFragment fragment;

        PullListener(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void onMove(int distance) {
            if (fragment.jpgFragment != null)
                fragment.jpgFragment.setPullRefreshFragment(fragment);
        }
    }

    // At the end of the list the "more" footer shows.
    static class ScrollListener implements PLA_AbsListView.OnScrollListener {
        final PullRefreshViewFragment fragment;

        ScrollListener(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
        }

        public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // totalItemCount > 0 keeps the footer off an empty list; first 10, visible 6 and total
            // 16 gives 16 >= 16, so it shows.
            boolean atEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
            fragment.bottomLayout.setVisibility(atEnd ? View.VISIBLE : View.GONE);
        }
    }

    // A picture opens in the template screen with the whole page's list.
    static class CropCancelListener implements AdapterView.OnItemClickListener {
        final PullRefreshViewFragment fragment;

        CropCancelListener(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A copy is handed over, so later loads into items do not change the list the template
            // screen is showing.
            MTApplication.getInfoManager().setImageList(new ArrayList(fragment.items));
            Intent intent = new Intent(fragment.getActivity(), TemplateInfoActivity.class);
            intent.putExtra("position", position);
            // The request is started on the activity, so the result with code 1 arrives there, not
            // in this fragment.
            fragment.getActivity().startActivityForResult(intent, 1);
        }
    }

    // The empty text reloads.
    static class CropConfirmListener implements View.OnClickListener {
        final PullRefreshViewFragment fragment;

        CropConfirmListener(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            // Starts the pull-down refresh, which reaches RefreshListener and reloads the first
            // page.
            fragment.refreshView.startRefresh();
        }
    }

    // The footer loads the next page.
    static class CropLoadCallback implements View.OnClickListener {
        final PullRefreshViewFragment fragment;

        CropLoadCallback(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            loadNextPage(fragment);
        }
    }

    // Loads the first page on a worker thread and hands it to the UI handler.
    static class LoadRunnable implements Runnable {
        final PullRefreshViewFragment fragment;

        LoadRunnable(PullRefreshViewFragment fragment) {
            this.fragment = fragment;
        }

        public void run() {
            // Runs on the worker thread; loadItems never returns null, since failures give an
            // empty list.
            List list = fragment.loadItems();
            fragment.uiHandler.sendMessage(fragment.uiHandler.obtainMessage(0, list));
        }
    }
}
