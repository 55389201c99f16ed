/*
 * Lists nearby users page by page under an ad banner, with a filter screen, a refresh button and a
 * double tap on the title bar that jumps to the top. loadPage sends the user, a signed timestamp,
 * the location, the page number and the current filter to the server. SuggestItemClickListener
 * turns each answer into entries of items, the list handed to NearManAdapter, and sets
 * currentPage. The pull-to-refresh listener reloads page 1 or asks for currentPage + 1. onCreate
 * must run before onActivityCreated, which shows the loading dialog that onCreate creates; the ad
 * list loads in parallel through LoadHotWordsTask.
 */
package com.talsatec.mtll.main.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.d.a.a.z;
import com.loopj.android.http.TextHttpResponseHandler;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.bean.ScreenParams;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.adapter.AdCyclePageAdapter;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.fragment.adapter.NearManAdapter;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.main.pulltorefresh.library.PullToRefreshListView;
import com.talsatec.mtll.main.pulltorefresh.library.j;
import com.talsatec.mtll.nativecode.ADLiaoLiaoList;
import com.talsatec.mtll.nearman.activity.ScreeningActivity;
import com.talsatec.mtll.privatechat.activity.AddFriendActivity;
import com.talsatec.mtll.util.AdRepository;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NearManFragment extends Fragment implements View.OnClickListener {
    String cachedString;
    ViewPager adPager;
    AdCyclePageAdapter adAdapter;
    RelativeLayout adContainer;
    LinearLayout adIndicator;
    private ImageView searchButton;
    private RelativeLayout titleBar;
    private TextView screenButton;
    PullToRefreshListView pullRefreshList;
    ListView listView;
    TextView refreshButton;
    ADLiaoLiaoList adData;
    ADLiaoLiaoList secondAdData;

    LoadingDialog loadingDialog;
    NearManAdapter nearManAdapter;

    /**
     * Timestamps are 14 digits, year down to seconds, and go into both the ts value and its
     * signature.
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Users of all loaded pages as JSONObjects, in server order; page 1 replaces them and later
     * pages append.
     */
    List items = new ArrayList();

    /**
     * Receives message 1 to move the banner on; onDestroy removes that message.
     */
    Handler adHandler = new SearchTextWatcher(this);

    /**
     * Double-tap state for the title bar: the tap count and the times of the first and second tap
     * within the current 500 ms window.
     */
    private int tapCount = 0;
    private long firstTapTime = 0;
    private long secondTapTime = 0;
    int listMode = 1001;
    /**
     * Last page that loaded successfully; pull-up asks for this plus one.
     */
    int currentPage = 1;

    static int resetListMode(NearManFragment fragment) {
        fragment.listMode = 1000;
        return 1000;
    }

    /**
     * Used by pull-down: it resets currentPage before the request, so 1 is both stored and
     * returned.
     */
    static int resetCurrentPage(NearManFragment fragment) {
        fragment.currentPage = 1;
        return 1;
    }

    /**
     * Each request carries the current time as ts together with the md5 of userId + ts + userId,
     * built from the same ts string. The filter values are read at call time, so a change from the
     * filter screen applies to the next load.
     */
    final void loadPage(final int pageNumber) {
        String ts = timestampFormat.format(System.currentTimeMillis());
        String userId = UserManager.getCurrentUser().getUserId();
        z params = new z();
        params.a("u", userId);
        params.a("ts", ts);
        params.a("s", BaseActivity.md5(userId + ts + userId));
        params.a("lg", String.valueOf(MTApplication.getInstance().longitude));
        params.a("lt", String.valueOf(MTApplication.getInstance().latitude));
        params.a("pn", String.valueOf(pageNumber));
        params.a("at", String.valueOf(filter.getTime()));
        params.a("g", String.valueOf(filter.getGender()));
        params.a("biz", String.valueOf(filter.getBusiness()));
        params.a("samin", String.valueOf(filter.getMinAge()));
        params.a("samax", String.valueOf(filter.getMaxAge()));
        params.a("bp", String.valueOf(filter.getBirthPlace()));
        MTApplication.getHttpClient().b();
        MTApplication.getHttpClient().a();
        // The handler keeps pageNumber, so each answer is filed as the page it asked for.
        MTApplication.getHttpClient().a("http://sns.social-app.example/usr/ufau", params, new SuggestItemClickListener(this, pageNumber));
    }

    /**
     * Shows the nearby ads in the ad pager, or hides the ad area when there are none or ads are disabled.
     */
    static void showAroundAds(NearManFragment fragment) {
        if (fragment.adData != null && fragment.adData.getAround() != null && fragment.adData.getAround().size() > 0) {
            fragment.adAdapter.setAds(fragment.adData.getAround());
            fragment.adPager.setAdapter(fragment.adAdapter);
            int size = fragment.adData.getAround().size();
            fragment.adIndicator.removeAllViews();
            // One ad hides the indicator; two or more get one dot per ad, the first set to the
            // other image to mark the current page.
            if (size < 2) {
                fragment.adIndicator.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < size; i++) {
                    ImageView dot = new ImageView(fragment.getActivity());
                    dot.setImageResource(2130838274);
                    dot.setLayoutParams(new LinearLayout.LayoutParams(-2, -2, 1.0F));
                    dot.setPadding(DensityUtil.dip2px(fragment.getActivity(), 3.0F), 0, 0, 0);
                    dot.setScaleType(ImageView.ScaleType.CENTER);
                    fragment.adIndicator.addView(dot);
                }
                fragment.adIndicator.setVisibility(View.VISIBLE);
                ((ImageView) fragment.adIndicator.getChildAt(0)).setImageResource(2130838275);
            }
            fragment.adContainer.setVisibility(View.VISIBLE);
            // The first advance is sent 5000 ms later, and only when there is more than one ad.
            if (fragment.adData.getAround().size() > 1) {
                fragment.adHandler.sendEmptyMessageDelayed(1, 5000L);
            }
            // With ads enabled the method returns and the banner stays; otherwise it falls through
            // and hides the container it has just shown.
            if (MTApplication.enabled || fragment.adContainer == null) {
                return;
            }
        }
        fragment.adContainer.setVisibility(View.GONE);
    }

    /**
     * Filter sent with every page request; rebuilt field by field when the filter screen returns.
     */
    private ScreenParams filter = new ScreenParams();
    private int gender = 0;
    /**
     * Time and gender values handed to the filter screen as its starting choices; they follow the
     * filter after each return.
     */
    private int timeFilter = 4320;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.screenButton = (TextView) getView().findViewById(R.id.screen);
        pullRefreshList = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh_list_nearman);
        pullRefreshList.a(j.BOTH);
        pullRefreshList.b(false);
        this.listView = (ListView) pullRefreshList.j();
        refreshButton = (TextView) getView().findViewById(R.id.near_man_refresh);
        titleBar = (RelativeLayout) getView().findViewById(R.id.main_title_bar);
        adPager = (ViewPager) getView().findViewById(R.id.ad_pager);
        adPager.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, DensityUtil.dip2px(getActivity(), 65.0f)));
        adContainer = (RelativeLayout) getView().findViewById(R.id.ad_pager_container);
        adIndicator = (LinearLayout) getView().findViewById(R.id.ad_indicator);
        adAdapter = new AdCyclePageAdapter(getActivity(), adPager, adIndicator, adHandler, 0);
        searchButton = (ImageView) getView().findViewById(R.id.main_search);
        searchButton.setOnClickListener(new SearchEditorActionListener(this));
        screenButton.setOnClickListener(this);
        titleBar.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        // The dialog created in onCreate is shown for the first page and dismissed by the response
        // handler on success or failure.
        loadingDialog.show();
        loadPage(1);
        new LoadHotWordsTask(this).execute(new String[0]);
        // Registered last, after the first load is already under way.
        pullRefreshList.a(new PageChangeListener(this));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getActivity();
        // Request code 0 is ignored. Code 18 rebuilds the filter from the preferences file sss,
        // with 0 as the default for each value and 1 for the province, then reloads page 1.
        if (requestCode != 0) {
            switch (requestCode) {
                case 18: //筛选条件返回
                    SharedPreferences sharedPRF = getActivity().getSharedPreferences("sss", 0);
                    this.filter.reset();
                    this.filter.setSex(sharedPRF.getInt("sex", 0));
                    this.filter.setTime(sharedPRF.getInt("time", 0));
                    this.filter.setBusiness(sharedPRF.getInt("business", 0));
                    this.filter.setMaxAge(sharedPRF.getInt("maxAge", 0));
                    this.filter.setMinAge(sharedPRF.getInt("minAge", 0));
                    this.filter.setProvince(sharedPRF.getInt("provice", 1));
                    this.filter.setCity(sharedPRF.getInt("city", 0));
                    // After these checks, timeFilter and gender always equal the filter's values,
                    // so the next filter screen opens with them.
                    if (this.filter.getTime() != this.timeFilter) {
                        timeFilter = filter.getTime();
                    }
                    if (this.filter.getGender() != this.gender) {
                        gender = filter.getGender();
                    }
                    loadPage(1);
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.screen:
                Intent intent = new Intent();
                intent.setClass(getActivity(), ScreeningActivity.class);
                // The screen starts from the current time and gender; its answer comes back as
                // request code 18 through the hosting activity.
                intent.putExtra("time", this.timeFilter);
                intent.putExtra("gender", this.gender);
                getActivity().startActivityForResult(intent, 18); //18是筛选条件
                EventTracker.onEvent(getActivity(), "nearman_screeing_bt");
                break;
            case R.id.near_man_refresh:
                // Manual refresh shows the dialog and reloads page 1, replacing the list.
                loadingDialog.show();
                loadPage(1);
                break;
            case R.id.main_title_bar:
                // A tap more than 500 ms after the first one starts a new round. Taps at 0 and 300
                // ms scroll the list to the top; a third tap at 400 ms does nothing (count 3); a
                // tap at 900 ms resets the count and becomes a new first tap. A second tap exactly
                // 500 ms after the first is not reset but does not scroll either.
                if (this.firstTapTime != 0 && System.currentTimeMillis() - this.firstTapTime > 500) {
                    this.tapCount = 0;
                }
                this.tapCount++;
                if (this.tapCount == 1) {
                    this.firstTapTime = System.currentTimeMillis();
                    return;
                } else if (this.tapCount == 2) {
                    this.secondTapTime = System.currentTimeMillis();
                    if (this.secondTapTime - this.firstTapTime < 500) {
                        ((ListView) this.pullRefreshList.j()).setSelection(0);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that it exists before onActivityCreated and the response handler use it.
        loadingDialog = new LoadingDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(2130903157, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.adHandler.removeMessages(1);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // The whole view is hidden while the fragment is not the visible page, and the ad area is
        // also hidden when ads are disabled; both checks skip a fragment whose views do not exist
        // yet.
        if (this.getView() != null)
            this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        if (!MTApplication.enabled && adContainer != null) {
            adContainer.setVisibility(8);
        }
    }

    /** Message 1: the ad banner moves on one page. */
    static class SearchTextWatcher extends Handler {
        final NearManFragment fragment;

        SearchTextWatcher(NearManFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // Moves the banner one page forward; further moves depend on further message 1 posts.
            if (msg.what == 1 && fragment.adPager != null) {
                fragment.adPager.setCurrentItem(fragment.adPager.getCurrentItem() + 1);
            }
        }
    }

    /**
     * Answer of the nearby search for one page: {"code":0,"pn","more","users":[...]}. Page 1 replaces
     * the list, later pages are appended.
     */
    static class SuggestItemClickListener extends TextHttpResponseHandler {
        final NearManFragment fragment;
        final int page;

        SuggestItemClickListener(NearManFragment fragment, int page) {
            this.fragment = fragment;
            this.page = page;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // finish runs first, so the dialog and the pull-to-refresh indicator end whatever the
            // answer holds.
            finish();
            try {
                JSONObject json = new JSONObject(responseString);
                // A missing code reads as -1 and, like any nonzero code, leaves items and
                // currentPage unchanged.
                if (json.optInt("code", -1) != 0) {
                    showError();
                    return;
                }
                JSONArray users = json.optJSONArray("users");
                if (page == 1) {
                    fragment.items.clear();
                }
                // A missing users array adds nothing; page 1 is still cleared in that case.
                for (int i = 0; users != null && i < users.length(); i++) {
                    fragment.items.add(users.getJSONObject(i));
                }
                // currentPage moves only here, so a failed pull-up leaves it as it was: with
                // currentPage 2, the next pull-up asks for 3 again.
                fragment.currentPage = page;
                // Without an activity the data is stored, but no adapter is built or notified.
                if (fragment.getActivity() == null) {
                    return;
                }
                // The adapter is created on the first answer that reaches this point and reused
                // afterwards.
                if (fragment.nearManAdapter == null) {
                    fragment.nearManAdapter = new NearManAdapter(fragment.getActivity(), fragment.items);
                    fragment.listView.setAdapter(fragment.nearManAdapter);
                } else {
                    fragment.nearManAdapter.notifyDataSetChanged();
                }
                // An empty later page means the end of the list and gets a short toast; an empty
                // page 1 simply shows an empty list.
                if (page > 1 && (users == null || users.length() == 0)) {
                    Toast.makeText(fragment.getActivity(), "没有更多了", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                showError();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Network or HTTP failures also close the dialog and the refresh indicator before the
            // error toast.
            finish();
            showError();
        }

        private void finish() {
            if (fragment.loadingDialog != null && fragment.loadingDialog.isShowing()) {
                fragment.loadingDialog.dismiss();
            }
            if (fragment.pullRefreshList != null) {
                fragment.pullRefreshList.onRefreshComplete();
            }
        }

        private void showError() {
            // The toast needs an activity, so a detached fragment fails silently.
            if (fragment.getActivity() != null) {
                Toast.makeText(fragment.getActivity(), "获取附近的人失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Search button of the title bar: looks a user up. */
    static class SearchEditorActionListener implements View.OnClickListener {
        final NearManFragment fragment;

        SearchEditorActionListener(NearManFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            // Opens AddFriendActivity; unlike the filter screen, it expects no result.
            fragment.startActivity(new Intent(fragment.getActivity(), AddFriendActivity.class));
        }
    }

    /** Loads the ads of the nearby page, then shows them in the banner. */
    static class LoadHotWordsTask extends AsyncTask<String, Void, ADLiaoLiaoList> {
        final NearManFragment fragment;

        LoadHotWordsTask(NearManFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected ADLiaoLiaoList doInBackground(String... params) {
            // A detached fragment gives null, which showAroundAds treats as no ads.
            return fragment.getActivity() == null ? null : AdRepository.loadAdList(fragment.getActivity());
        }

        @Override
        protected void onPostExecute(ADLiaoLiaoList ads) {
            // Ads are stored even when the view is gone, but shown only while it exists.
            fragment.adData = ads;
            if (fragment.getView() != null) {
                showAroundAds(fragment);
            }
        }
    }

    /** Pull down reloads the first page; pull up loads the next one. */
    static class PageChangeListener implements PullToRefreshListView.OnRefreshListener2 {
        final NearManFragment fragment;

        PageChangeListener(NearManFragment fragment) {
            this.fragment = fragment;
        }

        public void onPullDownToRefresh(PullToRefreshListView view) {
            // currentPage is already 1 before the request, so a failed reload still leaves the
            // next pull-up asking for page 2.
            fragment.loadPage(resetCurrentPage(fragment));
        }

        public void onPullUpToRefresh(PullToRefreshListView view) {
            // Asks for the page after the last one that loaded successfully.
            fragment.loadPage(fragment.currentPage + 1);
        }
    }
}
