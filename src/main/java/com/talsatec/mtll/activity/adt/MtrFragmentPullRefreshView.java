/*
 * Shows one category's items in a multi-column list, with pull-to-refresh and load-more listeners.
 * queryItems resets the list and page index, then merges stored search results with the first
 * fetched page for the current category and sort order. appendItems adds a batch to items and
 * toggles the empty text. setCategory switches the key and clears items and the shared cache, and
 * each time the page becomes visible to the user a background thread starts.
 */
package com.talsatec.mtll.activity.adt;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.model.CategoryItem;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.data.PageLoader;
import com.talsatec.mtll.util.data.PageLoader;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MtrFragmentPullRefreshView extends SuperFragment {

    MtrMainActivity mainActivity;
    PullToRefreshView refreshView;
    MultiColumnListView listView;
    ReplaceTextWatcher adapter;
    TextView emptyText;

    String category;
    private boolean userVisible = false;
    /**
     * Holds a pixel value computed once in appendItems, half the list width minus a margin; 0
     * means it has not been computed yet.
     */
    int currentColumnCount = 0;

    List items = new ArrayList();
    int pageIndex = 0;
    private String sortOrder = "1";
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
    Handler loadHandler = new LoadHandler(this);
    Handler refreshHandler = new RefreshHandler(this);

    public MtrFragmentPullRefreshView() {

    }

    /**
     * Before the list is measured, half the screen width minus 15 dp is used; after that, half the
     * measured width minus 10 dp, so a 720 px list gives 360 minus 10 dp in pixels.
     */
    void appendItems(List list) {
        if (currentColumnCount == 0) {
            if (listView.getMeasuredWidth() == 0) {
                currentColumnCount = mainActivity.getWindowManager().getDefaultDisplay().getWidth() / 2
                        - DensityUtil.dip2px(getActivity(), 15.0F);
            } else {
                currentColumnCount = listView.getMeasuredWidth() / 2 - DensityUtil.dip2px(getActivity(), 10.0F);
            }
        }

        items.addAll(list);
        // An empty result shows the empty text, plus a toast when no network is available.
        if (items.size() > 0) {
            emptyText.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        } else {
            emptyText.setVisibility(View.VISIBLE);
            if (!DensityUtil.isNetworkAvailable(mainActivity)) {
                Toast.makeText(mainActivity, 2131296432, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Any exception gives an empty list, and items has already been cleared by then.
     */
    public final List queryItems() {
        List result;
        try {
            items.clear();
            pageIndex = 0;
            List storedItems = new ArrayList();
            List pageItems = new ArrayList();
            storedItems.addAll(PageLoader.search(mainActivity, category, sortOrder, sortOrder, true).getItems());
            // pageIndex++ * 30 requests offset 0 and leaves pageIndex at 1 for the next page of
            // 30.
            pageItems.addAll(PageLoader.fetchPage(category, pageIndex++ * 30));
            result = PageLoader.merge(sortOrder, storedItems, pageItems);
        } catch (Exception e) {
            result = new ArrayList();
        }
        return result;
    }

    public final void setCategory(CategoryItem category) {
        // Only the category's key is kept.
        this.category = category.key;
        items.clear();
        MTApplication.getHelper().clearCache();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "MtrMainFragment";
        mainActivity = (MtrMainActivity) getActivity();
        
        // Inflated with no parent, so layout params from the XML root are not applied.
        View view = inflater.inflate(R.layout.view_mtr_fragment, null);

        refreshView = (PullToRefreshView) view.findViewById(R.id.refreshView);
        refreshView.setRefreshListener(new LoadHotWordsTask(this));
        refreshView.setLoadListener(new InstallApkReceiver(this));
        refreshView.setHeaderHint("更新于：" + dateFormat.format(System.currentTimeMillis()));
        refreshView.setPullListener(new PullListener(this));

        listView = (MultiColumnListView) view.findViewById(R.id.listview_column);
        listView.init();
        listView.setOnScrollListener(new ScrollListener(this));
        listView.setOnItemClickListener(new ItemClickListener(this));

        adapter = new ReplaceTextWatcher(this);
        listView.setAdapter(adapter);

        emptyText = (TextView) view.findViewById(R.id.text_empty);
        emptyText.setOnClickListener(new EmptyClickListener(this));
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Records visibility and starts a new thread every time the page becomes visible, so
        // repeated swipes start repeated threads.
        this.userVisible = isVisibleToUser;
        if (isVisibleToUser) {
            new Thread(new ShareListenerImpl(this)).start();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

}
