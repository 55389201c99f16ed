package com.talsatec.mtll.activity.gif;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.main.fragment.BeautifulGifFragment;
import com.talsatec.mtll.model.CategoryItem;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.data.PageLoader;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One pager page that shows one category's GIFs in a two-column waterfall list, with
 * pull-to-refresh and load-more.
 */
public class FragmentPullRefreshView extends SuperFragment
{
    String categoryText;
    boolean userVisible = false;
    MultiColumnListView listView; // 瀑布列表
    TextView emptyView;
    LinearLayout footerLayout;
    int columnWidth = 0;
    List items = new ArrayList();
    private String sortType = "1";
    BeautifulGifFragment gifFragment;
    SimpleDateFormat dateFormat;
    PullToRefreshView pullRefreshView;
    Handler refreshHandler;
    Handler loadHandler;
    CropTimeoutRunnable adapter;

    public FragmentPullRefreshView()
    {
        this.dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        this.refreshHandler = new RefreshHandler(this);
        this.loadHandler = new LoadHandler(this);
    }

    // Shows the loaded items while the page is visible; the column width is computed on first use
    static void showList(FragmentPullRefreshView view, List list)
    {
        // Results that arrive while the page is hidden are dropped. The page reloads when it
        // becomes visible again.
        if (view.userVisible)
        {
            // The column width is worked out once per fragment and kept after that.
            if (view.columnWidth == 0)
            {
                // If the list has not been measured yet, half the display width is used instead.
                // For example, 720 px at density 2 gives 360 - 30 = 330.
                if (view.listView.getMeasuredWidth() == 0)
                {
                    view.columnWidth = view.getActivity().getWindowManager().getDefaultDisplay().getWidth() / 2
                            - DensityUtil.dip2px(view.getActivity(), 15.0F);
                }
                else
                {
                    // A measured 700 px list at density 2 gives 350 - 20 = 330.
                    view.columnWidth = view.listView.getMeasuredWidth() / 2 - DensityUtil.dip2px(view.getActivity(), 10.0F);
                }
            }
            // The list is replaced, not appended to.
            view.items.clear();
            view.items.addAll(list);
            if (view.items.size() > 0)
            {
                view.emptyView.setVisibility(8);
                view.listView.setAdapter(view.adapter);
            }
            else
            {
                view.emptyView.setVisibility(0);
                // The toast on an empty result only appears when there is no network. Otherwise
                // only the empty view is shown.
                if (!DensityUtil.isNetworkAvailable(view.getActivity()))
                {
                    Toast.makeText(view.getActivity(), 2131296432, 0).show();
                }
            }
        }
    }

    public final void refresh()
    {
        if (this.listView != null)
        {
            this.listView.setAdapter(this.adapter);
        }
    }
    
    /**
     * Switches the page to a category and clears the old items. The adapter may still be null if
     * the view has not been created yet.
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
     * Any exception from the cache read turns into an empty list.
     */
    public final List loadData()
    {
        List images = null;
        try
        {
            images = PageLoader.search(getActivity(), this.categoryText, "3", this.sortType, true).getItems();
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
        this.pullRefreshView.setLoadListener(new InitTask(this));
        this.pullRefreshView.setRefreshListener(new PullRefreshListener(this));
        // The header hint shows the time the view was created, formatted as MM-dd HH:mm.
        this.pullRefreshView.setHeaderHint("更新于：" + this.dateFormat.format(Long.valueOf(System.currentTimeMillis())));
        this.pullRefreshView.setPullListener(new ChartletHandlerCallback(this));
        this.listView = ((MultiColumnListView)view.findViewById(R.id.multi_column_list_view));
        this.listView.init();
        this.listView.setOnScrollListener(new LoadTask(this));
        this.listView.setOnItemClickListener(new ScrollStateListener(this));
        // showList and refresh use this adapter, so it has to exist before any load result
        // arrives.
        this.adapter = new CropTimeoutRunnable(this, (byte)0);
        this.emptyView = ((TextView)view.findViewById(R.id.empty_view_text));
        this.emptyView.setOnClickListener(new CropCancelListener(this));
        this.footerLayout = ((LinearLayout)view.findViewById(R.id.footer_layout));
        this.footerLayout.setOnClickListener(new CropConfirmListener(this));
        return view;
    }

    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // The flag is set before the load thread starts, because showList checks it.
        this.userVisible = isVisibleToUser;
        if (isVisibleToUser)
        {
            // Loading runs on a background thread each time the page becomes visible.
            new Thread(new CropLoadCallback(this)).start();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }
}
