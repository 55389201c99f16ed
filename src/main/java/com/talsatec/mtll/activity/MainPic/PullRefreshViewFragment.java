package com.talsatec.mtll.activity.MainPic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.main.fragment.BeautifulJpgFragment;
import com.talsatec.mtll.model.ChannelInfo;
import com.talsatec.mtll.nativecode.ADLiaoLiaoList;
import com.talsatec.mtll.nativecode.MeiTuList;
import com.talsatec.mtll.util.AdRepository;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.api.PageLoader;
import com.talsatec.mtll.util.api.SearchResponse;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Waterfall picture page for one channel; it reloads each time it becomes the visible page.
 */
public class PullRefreshViewFragment extends SuperFragment {
    boolean userVisible = false;
    private SearchResponse pageResult = new SearchResponse();
    BeautifulJpgFragment jpgFragment = null;
    ChannelInfo channel;
    MultiColumnListView waterfallList;
    WaterfallAdapter adapter = null;
    List items = new ArrayList();
    LinearLayout bottomLayout;
    PullToRefreshView refreshView;
    TextView emptyView;
    int pageIndex = 0;
    int columnWidth = 0;
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
    ADLiaoLiaoList adList;
    MeiTuList meiTuList;
    Handler uiHandler = new CropTimeoutRunnable(this);
    Handler refreshHandler = new ListUpdateHandler(this);

    /**
     * Static so the handlers can pass the fragment in; nothing happens while the page is not
     * visible.
     */
    static void showItems(PullRefreshViewFragment fragment, List list) {
        if (fragment.userVisible) {
            // 首次显示时按列表宽度计算两列布局的列宽
            if (fragment.columnWidth == 0) {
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
            fragment.items.clear();
            if (fragment.meiTuList.getTemplates() != null) {
                fragment.meiTuList.getTemplates().clear();
            }
            // For data channels items becomes the passed list itself, so the next call's clear()
            // empties that list too; other sources are copied in.
            if (fragment.channel.getSourceType().contains("data")) {
                fragment.items = list;
            } else {
                fragment.items.addAll(list);
            }
            fragment.meiTuList.setTemplates(fragment.items);
            if (fragment.adList != null && fragment.adList.getTemlist() != null) {
                fragment.meiTuList.setAdList(fragment.adList.getTemlist());
            }
            // The adapter is set in both branches so an empty result still clears the grid; the
            // toast only appears when there is no network.
            if (fragment.items.size() > 0) {
                fragment.refreshView.resetHeader();
                fragment.emptyView.setVisibility(View.GONE);
                fragment.waterfallList.setAdapter(fragment.adapter);
            } else {
                fragment.refreshView.resetHeader();
                fragment.emptyView.setVisibility(View.VISIBLE);
                fragment.waterfallList.setAdapter(fragment.adapter);
                if (!DensityUtil.isNetworkAvailable(fragment.getActivity())) {
                    Toast.makeText(fragment.getActivity(), 2131296432, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reloads from the first page; an exception yields an empty list.
     */
    public final List loadItems() {
        List items1 = null;
        try {
            pageIndex = 0;
            // Ads are only loaded for the channel named "推荐"; other channels keep the current
            // adList.
            if (channel.getName().equals("推荐"))
                adList = AdRepository.loadAdList(super.getActivity());

	        if (channel.getSourceType().contains("data")) {
				items1 = PageLoader.loadDataList(super.getActivity(), channel.getDataKey(), false);
			} else {
		        List result2 = new ArrayList();
		        List result3 = new ArrayList();
		        String sourceType = "";
		        if (channel.getSourceType().contains("mt")) {
		        	// Only types 0, 1 and 2 map to a source type; any other type leaves it empty,
		        	// and that empty value also goes to mergeLists.
		        	if (channel.getType() == 0) {
						sourceType = "0";
					} else if (1 == channel.getType()) {
						sourceType = "1";
					} else if (2 == channel.getType()) {
						sourceType = "2";
					}

					pageResult = PageLoader.search(super.getActivity(), channel.getName(),"3",sourceType,false);
		            result2.addAll(pageResult.list);
		        }

		        if (channel.getSourceType().contains("bd")) {
		            super.getActivity();
		            // The offset is taken before the increment; pageIndex was just reset, so this
		            // always asks from offset 0 and leaves pageIndex at 1.
		            result3.addAll(PageLoader.searchOnline(channel.getName(), pageIndex++ * 30));
		        }
		        items1 = PageLoader.mergeLists(sourceType, result2, result3);
			}
        } catch (Exception e) {
            e.printStackTrace();
            items1 = new ArrayList();
        }
        return items1;
    }

    /**
     * The pager calls this on every instantiate: it resets the list and page, clears the shared
     * helper cache, and redraws only if the view exists.
     */
    public final void setChannel(ChannelInfo paramChannel, BeautifulJpgFragment paramFragment) {
        this.channel = paramChannel;
        this.jpgFragment = paramFragment;
        items.clear();
        pageIndex = 0;
        MTApplication.getHelper().clearCache();
        if (adapter != null)
            adapter.notifyDataSetChanged();

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        super.pageName = "ResourceMainFragment";
        View view = layoutInflater.inflate(2130903239, null);
        refreshView = (PullToRefreshView) view.findViewById(2131231657);
        refreshView.setLoadListener(new InitTask(this));
        refreshView.setRefreshListener(new RefreshListener(this));
        refreshView.setHeaderHint((new StringBuilder()).append("更新于：").append(dateFormat.format(Long.valueOf(System.currentTimeMillis()))).toString());
        refreshView.setPullListener(new PullListener(this));
        waterfallList = (MultiColumnListView) view.findViewById(2131231521);
        waterfallList.init();
        waterfallList.setOnScrollListener(new ScrollListener(this));
        waterfallList.setOnItemClickListener(new CropCancelListener(this));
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
        // The flag is set before the thread starts, so showItems run from that thread passes its
        // visibility check; each selection starts a new load.
        if (isVisibleToUser)
            new Thread(new LoadRunnable(this)).start();

        super.setUserVisibleHint(isVisibleToUser);
    }
}
