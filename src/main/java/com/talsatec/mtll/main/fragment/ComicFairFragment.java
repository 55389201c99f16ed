/*
 * Shows a paged, sortable list of comic articles under a header that holds an ad banner, five sort
 * tabs and a sliding tab indicator. onCreate builds the row adapter and loading dialog, and
 * onCreateView inflates the content and header layouts. onActivityCreated binds the views, shows
 * any cached list, requests page 1 and starts ComicFairTask. That task fills the banner and
 * attaches the header through showBanner. Tabs, pull-down, pull-up and the retry tap all go
 * through loadPage, whose ComicPageCallback replaces or appends rows. pageNumber, sortType and
 * currentTab are the state these paths share, and they all run on the main thread.
 */
package com.talsatec.mtll.main.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.comicfair.activity.ComicSearchActicity;
import com.talsatec.mtll.comicfair.adapter.AdComicCyclePageAdapter;
import com.talsatec.mtll.comicfair.adapter.ComicArticleAdapter;
import com.talsatec.mtll.main.data.DataLoader;
import com.talsatec.mtll.main.data.UserSession;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.nativecode.ADLiaoLiaoList;
import com.talsatec.mtll.nativecode.ComicArticleVo;
import com.talsatec.mtll.app.ActivityStack;
import com.talsatec.mtll.util.AdRepository;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComicFairFragment extends SuperFragment implements android.view.View.OnClickListener
{
  /**
   * Inflated in onCreateView and holding the banner, tabs and indicator; it joins the list only
   * when showBanner runs, so rows appear without it until the banner task returns.
   */
  View    headerView;
  ViewPager bannerPager;
  AdComicCyclePageAdapter bannerAdapter;
  /**
   * Set by ComicFairTask's result, which may be null; showBanner reads it to decide between a
   * banner and a hidden pager.
   */
  ADLiaoLiaoList adComic;
  ADLiaoLiaoList adSlide;
  LinearLayout  bannerIndicator;

  private LinearLayout tabRecommend;
  private LinearLayout tabSerialized;
  private LinearLayout tabPainting;
  private LinearLayout tabHumor;
  private LinearLayout tabPersonal;

  View indicatorLine;
  private TextView    searchButton;

  PullToRefreshView refreshView;
  ListView listView;

  ImageView backToTopButton;

  ComicArticleAdapter listAdapter;

  TextView emptyView;

  /**
   * Width in pixels of one of the five tabs, computed in onActivityCreated; the indicator has this
   * width and moves in multiples of it.
   */
  int tabWidth = 0;
  private int indicatorGap = 0;

  /**
   * currentTab runs from 1 to 5 in header order; sortType is the value each tab sends to
   * DataLoader.loadComicList, and -1 belongs to tab 1.
   */
  private int currentTab = 1;
  private int sortType   = -1;

  private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

  /**
   * Last page that returned rows; pull-up asks for pageNumber + 1, and the callback moves it
   * forward only when that page was not empty.
   */
  int pageNumber = 1;

  /**
   * Writer to follow once the activity for request 13 returns OK; ComicSearchCallback empties it
   * on both success and failure, and onResume skips its reload while it is set.
   */
  public String searchKeyword = "";

  LoadingDialog loadingDialog;

  /**
   * Login state at the last list load, compared in onResume to spot a login or logout made
   * elsewhere.
   */
  boolean lastLoginState = false;

  /**
   * Created with the fragment and also handed to bannerAdapter, so the banner's auto-advance
   * messages reach BannerHandler.
   */
  Handler  bannerHandler = new BannerHandler(this);

  // Resets paging to the first page and returns that page number
  static int resetPage(ComicFairFragment fragment)
  {
    // Returns 1 so callers can reset and load the first page in one expression, as
    // loadPage(resetPage(fragment)).
    fragment.pageNumber = 1;
    return 1;
  }

  // Fills the banner pager and its dots, then re-attaches the header to the list
  static void showBanner(ComicFairFragment fragment)
  {
    // Needs a non-null list with at least one comic; otherwise the else branch hides the pager but
    // still attaches the header so the tabs stay usable.
    if ((fragment.adComic != null) && (fragment.adComic.getComics() != null) && (fragment.adComic.getComics().size() > 0))
    {
      fragment.bannerAdapter.setComics(fragment.adComic.getComics());
      fragment.bannerPager.setAdapter(fragment.bannerAdapter);
      int size = fragment.adComic.getComics().size();
      // Dots are rebuilt on every call; with one comic they are hidden, so a lone banner shows no
      // indicator.
      fragment.bannerIndicator.removeAllViews();
      if (size < 2)
      {
        fragment.bannerIndicator.setVisibility(View.GONE);
      }
      else
      {
        for (int i = 0; i < size; i++)
        {
          ImageView dotView = new ImageView(fragment.getActivity());
          dotView.setImageResource(2130838397);
          // Weight 1 makes the dots share the row width evenly.
          dotView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
          // The 3dp left padding spaces the dots, and the CENTER scale type keeps each image at
          // its own size inside its share of the row.
          dotView.setPadding(DensityUtil.dip2px(fragment.getActivity(), 3.0F), 0, 0, 0);
          dotView.setScaleType(ImageView.ScaleType.CENTER);
          fragment.bannerIndicator.addView(dotView);
        }
        // Only the first dot is switched to the second image here, matching the page shown first;
        // bannerAdapter was given the same indicator layout.
        fragment.bannerIndicator.setVisibility(View.VISIBLE);
        ((ImageView)fragment.bannerIndicator.getChildAt(0)).setImageResource(2130838398);
      }
      if (fragment.adComic.getComics().size() > 1)
      {
        // With two or more comics the pager starts on item 1 without animation, and the first
        // auto-advance is posted after 4000 ms.
        fragment.bannerPager.setCurrentItem(1, false);
        fragment.bannerHandler.sendEmptyMessageDelayed(1, 4000L);
      }
      fragment.bannerPager.setVisibility(View.VISIBLE);
      // The adapter is removed before addHeaderView and set again afterwards so the header is
      // accepted and laid out above the rows.
      fragment.listView.setAdapter(null);
      fragment.listView.addHeaderView(fragment.headerView);
      fragment.listView.setAdapter(fragment.listAdapter);
    }
    else
    {
      fragment.bannerPager.setVisibility(View.GONE);
      fragment.listView.setAdapter(null);
      fragment.listView.addHeaderView(fragment.headerView);
      fragment.listView.setAdapter(fragment.listAdapter);
    }
  }

  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // headerView must already exist from onCreateView, and listAdapter and loadingDialog from
    // onCreate, because the tab and banner lookups below use them.
    this.searchButton = ((TextView)getView().findViewById(2131231124));

    refreshView = ((PullToRefreshView)getView().findViewById(2131231085));

    refreshView.enableBottomPull();
    // The pull header hint shows the load time in the "MM-dd HH:mm" pattern, for example 03-07
    // 14:05.
    refreshView.setHeaderHint("更新于：" + this.dateFormat.format(Long.valueOf(System.currentTimeMillis())));

    listView = ((ListView)getView().findViewById(2131231086));

    emptyView = ((TextView)getView().findViewById(2131231125));

    tabRecommend = ((LinearLayout)this.headerView.findViewById(2131231132));
    tabSerialized = ((LinearLayout)this.headerView.findViewById(2131231133));
    tabPainting = ((LinearLayout)this.headerView.findViewById(2131231134));
    tabHumor = ((LinearLayout)this.headerView.findViewById(2131231135));
    tabPersonal = ((LinearLayout)this.headerView.findViewById(2131231136));

    backToTopButton = ((ImageView)getView().findViewById(2131231088));
    backToTopButton.setVisibility(View.GONE);

    indicatorLine = this.headerView.findViewById(2131231137);
    indicatorGap = DensityUtil.dip2px(getActivity(), 5.0F);
    // Screen width minus 10dp, split five ways; on a 1080px screen at density 3 that is (1080 -
    // 30) / 5 = 210px.
    tabWidth = ((getActivity().getWindowManager().getDefaultDisplay().getWidth() - DensityUtil.dip2px(getActivity(), 10.0F)) / 5);

    RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(tabWidth, DensityUtil.dip2px(getActivity(), 3.0F));
    indicatorLine.setLayoutParams(indicatorParams);

    bannerPager = ((ViewPager)this.headerView.findViewById(2131231129));
    bannerIndicator = ((LinearLayout)this.headerView.findViewById(2131231130));

    // The pager, dots and handler go to the adapter so it can update the dots and keep the cycle
    // going.
    bannerAdapter = new AdComicCyclePageAdapter(getActivity(), bannerPager, bannerIndicator , bannerHandler);

    listView.setAdapter(this.listAdapter);

    tabRecommend.setOnClickListener(this);
    tabSerialized.setOnClickListener(this);
    tabPainting.setOnClickListener(this);
    tabHumor.setOnClickListener(this);
    tabPersonal.setOnClickListener(this);

    this.searchButton.setOnClickListener(this);
    backToTopButton.setOnClickListener(this);

    refreshView.setRefreshListener(new RefreshListener(this));
    refreshView.setLoadListener(new LoadMoreListener(this));
    listView.setOnScrollListener(new ComicScrollListener(this));
    emptyView.setOnClickListener(new ComicRetryClickListener(this));

    // Any failure reading or parsing the cache is printed and leaves the adapter as it was; the
    // fresh request below runs either way.
    try
    {
      UserSession.getInstance().getUserId();
      List cachedList = parseComicList(DataLoader.readCachedList());
      pageNumber = 1;
      this.listAdapter.getList().clear();
      this.listAdapter.addList(cachedList);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // The list request and the banner task run independently; either may finish first.
    loadPage(1);
    new ComicFairTask(this).execute(new String[0]);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Results from cancelled activities are ignored.
    if (resultCode == Activity.RESULT_OK)
    {
      // Request 100 returns an updated article and its index in the adapter's list; -1 means
      // nothing to replace.
      if ((requestCode == 100) && (data != null))
      {
        int position = data.getIntExtra("position", -1);
        ComicArticleVo article = (ComicArticleVo)data.getSerializableExtra("article");
        if (position != -1)
        {
          this.listAdapter.getList().set(position, article);
          this.listAdapter.notifyDataSetChanged();
        }
      }
      // Request 13 replays a follow of searchKeyword after the activity returns OK; with no
      // network it only shows a toast and the keyword stays set.
      if ((requestCode == 13) && (!TextUtils.isEmpty(searchKeyword)))
      {
        String keyword = searchKeyword;
        if (DataLoader.isNetworkUnavailable(getActivity()))
        {
          Toast.makeText(getActivity(), "请检测网络", Toast.LENGTH_SHORT).show();
        }
        else
        {
          // Raised before the follow request is sent, so it is set even if the request later
          // fails.
          MTApplication.needRefresh = true;
          DataLoader.focusWriter(UserSession.getInstance().getUserId(), keyword, 2, new ComicSearchCallback(this));
        }
      }
    }
  }

  @SuppressLint({"NewApi"})
  public void onClick(View v)
  {
    switch (v.getId())
    {
    default:
      return;
    case 2131231124: //Search Button
      Intent intent = new Intent(getActivity(), ComicSearchActicity.class);
      getActivity().startActivity(intent);
      EventTracker.onEvent(getActivity(), "comicfair_list_search_btn");
      return;

    case 2131231132: //tabRecommend
      // Each tab follows the same steps: stop an indicator slide still attached, switch sortType,
      // reset to page 1, show the dialog, load, slide the indicator, then record the tab.
      // animateIndicator needs currentTab before the update to compute the distance.
      if (currentTab != 1)
      {
        if ((this.indicatorLine != null) && (this.indicatorLine.getAnimation() != null))
          this.indicatorLine.clearAnimation();
        // Tab 1 sorts by -1, tab 2 by 1, tab 3 by 4, tab 4 by 3 and tab 5 by 2.
        sortType = -1;
        pageNumber = 1;
        loadingDialog.show();
        loadPage(1);
        animateIndicator(currentTab, 1);
        currentTab = 1;
      }
      return;

    case 2131231133: //tabSerialized
      if (currentTab != 2)
      {
        if ((indicatorLine != null) && (indicatorLine.getAnimation() != null))
          indicatorLine.clearAnimation();
        sortType = 1;
        pageNumber = 1;
        loadingDialog.show();
        loadPage(1);
        animateIndicator(currentTab, 2);
        currentTab = 2;
        EventTracker.onEvent(getActivity(), "comicfair_list_lianzai", null);
      }
      return;

    case 2131231134:
      if (currentTab != 3)
      {
        if ((indicatorLine != null) && (indicatorLine.getAnimation() != null))
          indicatorLine.clearAnimation();
        sortType = 4;
        pageNumber = 1;
        loadingDialog.show();
        loadPage(1);
        animateIndicator(currentTab, 3);
        currentTab = 3;
        EventTracker.onEvent(getActivity(), "comicfair_list_chahua", null);
      }
      return;

    case 2131231135:
      if (currentTab != 4)
      {
        if ((indicatorLine != null) && (indicatorLine.getAnimation() != null))
          indicatorLine.clearAnimation();
        sortType = 3;
        pageNumber = 1;
        loadingDialog.show();
        loadPage(1);
        animateIndicator(currentTab, 4);
        currentTab = 4;
        EventTracker.onEvent(getActivity(), "comicfair_list_tiaoman", null);
      }
      return;

    case 2131231136:
      if (currentTab != 5)
      {
        if ((indicatorLine != null) && (indicatorLine.getAnimation() != null))
          indicatorLine.clearAnimation();
        this.sortType = 2;
        pageNumber = 1;
        loadingDialog.show();
        loadPage(1);
        animateIndicator(currentTab, 5);
        currentTab = 5;
        EventTracker.onEvent(getActivity(), "comicfair_list_sige", null);
      }
      return;

    case 2131231088: //BackToTopButton
      // Position 0 is the header when it is attached, so this jumps to the very top.
      this.listView.setSelection(0);
    }
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The activity is registered when the fragment is created.
    ActivityStack.add(getActivity());

    loadingDialog = new LoadingDialog(getActivity());
    getActivity();
    // Taken once here and renewed in onResume only when the state has changed.
    lastLoginState = UserSession.isLoggedIn();
    this.listAdapter = new ComicArticleAdapter(getActivity(), 1);
  }

  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    // Neither layout is given a parent; the header is added to the list later by showBanner.
    View contenView = layoutInflater.inflate(R.layout.fragment_comic_home, null);
    headerView = layoutInflater.inflate(R.layout.fragment_comic_header, null);
    return contenView;
  }

  public void onResume() {
    super.onResume();
    boolean lastFlag = this.lastLoginState;
    boolean currentFlag;
    getActivity();
    currentFlag = UserSession.isLoggedIn();
    // A change in login state reloads page 1 so per-user fields in the rows are refreshed, unless
    // a follow replay is pending.
    if ((lastFlag != currentFlag)&& (TextUtils.isEmpty(searchKeyword))) {
      getActivity();
      lastLoginState = UserSession.isLoggedIn();
      pageNumber = 1;
      loadPage(1);
    }
  }

  @SuppressLint({"NewApi"})
  private void animateIndicator(int fromTab, int toTab) {
    // The slide covers whole tab widths; with tabWidth 210, going from tab 1 to tab 4 moves it (4
    // - 1) × 210 = 630px, and going back moves it -630px.
    int offset = (toTab - fromTab) * this.tabWidth ;
    TranslateAnimation animation = new TranslateAnimation(0.0F, offset, 0.0F, 0.0F);
    animation.setInterpolator(new OvershootInterpolator());
    // The 50 ms slide is short; its end listener then fixes the indicator in place with a margin.
    animation.setDuration(50L);
    animation.setAnimationListener(new IndicatorAnimationListener(this, toTab, fromTab));
    this.indicatorLine.startAnimation(animation);
  }

  final void loadPage(int page)
  {
    // Offline, nothing is requested; the dialog and pull states are reset here because no callback
    // will do it.
    if (DataLoader.isNetworkUnavailable(getActivity()))
    {
      Toast.makeText(getActivity(), "请检测网络", Toast.LENGTH_SHORT).show();
      loadingDialog.dismiss();
      refreshView.resetHeader();
      refreshView.resetFooter();
      // The empty view appears only when there are no rows, so cached rows stay visible offline.
      if ((listAdapter != null) && (listAdapter.getCount() > 0))
        emptyView.setVisibility(View.GONE);
      else
        emptyView.setVisibility(View.VISIBLE);
    }
    else
    {
      // The page travels in the callback, so it can tell page 1, which replaces the rows, from
      // later pages, which append.
      DataLoader.loadComicList(UserSession.getInstance().getUserId(), null, null, sortType, page, new ComicPageCallback(this, page));
    }
  }

  /**
   * Every entry of listData becomes one ComicArticleVo; missing fields get defaults, such as ""
   * for text and 0 for counts and flags.
   */
  static List parseComicList(String json) throws JSONException {
    ArrayList articles = new ArrayList();
    JSONObject root = new JSONObject(json);
    // A missing listData array throws JSONException; callers catch it and keep their current rows.
    JSONArray listData = root.getJSONArray("listData");
    for (int i = 0; i < listData.length(); i++)
    {
      ComicArticleVo article = new ComicArticleVo();
      article.setArticle_id(listData.getJSONObject(i).optString("article_id", ""));
      article.setWriter_username(listData.getJSONObject(i).optString("writer_username", ""));
      article.setArticle_title(listData.getJSONObject(i).optString("article_title", ""));
      article.setArticle_content(listData.getJSONObject(i).optString("article_content", ""));
      article.setPublish_time(listData.getJSONObject(i).optString("publish_time", ""));
      article.setWriter_mlid(listData.getJSONObject(i).optInt("writer_mlid", 0));
      // Line breaks are removed from nicknames so the name keeps to a single line.
      article.setWriter_nickname(listData.getJSONObject(i).optString("writer_nickname", "").replace("\n", ""));
      article.setWriter_head_pic(listData.getJSONObject(i).optString("writer_head_pic", ""));
      article.setWriter_popularity_count(listData.getJSONObject(i).optInt("writer_popularity_count", 0));
      article.setWriter_fans_count(listData.getJSONObject(i).optInt("writer_fans_count", 0));
      article.setIs_recommend(listData.getJSONObject(i).optInt("is_recommend", 0));
      article.setComment_count(listData.getJSONObject(i).optInt("comment_count", 0));
      article.setZan_count(listData.getJSONObject(i).optInt("zan_count", 0));
      article.setIs_zaned(listData.getJSONObject(i).optInt("is_zaned", 0));
      article.setIs_focused(listData.getJSONObject(i).optInt("is_focused", 0));
      article.setCover_image(listData.getJSONObject(i).optString("cover_image", ""));
      // A missing images array yields an empty String array rather than null; each element is
      // stored with toString.
      JSONArray images = listData.getJSONObject(i).optJSONArray("images");
      if (images == null)
        images = new JSONArray();
      String[] imageUrls = new String[images.length()];
      for (int j = 0; j < images.length(); j++)
        imageUrls[j] = images.get(j).toString();
      article.setImages(imageUrls);
      articles.add(article);
    }
    return articles;
  }

  /** Message 1 turns the banner to its next page; the pager's page change posts the next message. */
  static class BannerHandler extends Handler
  {
    final ComicFairFragment fragment;

    BannerHandler(ComicFairFragment fragment)
    {
      this.fragment = fragment;
    }

    public void handleMessage(Message msg)
    {
      // Message 1 moves the pager one page forward with animation, but only while it has an
      // adapter with more than one page.
      if (msg.what == 1 && fragment.bannerPager != null && fragment.bannerPager.getAdapter() != null
          && fragment.bannerPager.getAdapter().getCount() > 1)
        fragment.bannerPager.setCurrentItem(fragment.bannerPager.getCurrentItem() + 1, true);
    }
  }

  /** Pull down: page 1 again. */
  static class RefreshListener implements PullToRefreshView.BackClickListener
  {
    final ComicFairFragment fragment;

    RefreshListener(ComicFairFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onRefresh()
    {
      // Pull-down always reloads the first page with the current sortType.
      fragment.loadPage(resetPage(fragment));
    }
  }

  /** Pull up: the next page. */
  static class LoadMoreListener implements PullToRefreshView.InitTask
  {
    final ComicFairFragment fragment;

    LoadMoreListener(ComicFairFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onLoad()
    {
      // pageNumber itself changes only when the callback gets a non-empty page, so a failed or
      // empty load does not skip a page.
      fragment.loadPage(fragment.pageNumber + 1);
    }
  }

  /** The back-to-top button shows once the list is scrolled past its first rows. */
  static class ComicScrollListener implements AbsListView.OnScrollListener
  {
    final ComicFairFragment fragment;

    ComicScrollListener(ComicFairFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
      // The button shows once the first visible position is 4 or more; with the header attached,
      // the header counts as position 0.
      fragment.backToTopButton.setVisibility(firstVisibleItem > 3 ? View.VISIBLE : View.GONE);
    }
  }

  /** A tap on the empty view tries page 1 again. */
  static class ComicRetryClickListener implements View.OnClickListener
  {
    final ComicFairFragment fragment;

    ComicRetryClickListener(ComicFairFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onClick(View v)
    {
      fragment.loadingDialog.show();
      // The retry resets to page 1 and shows the dialog, which loadPage or its callback dismisses.
      fragment.loadPage(resetPage(fragment));
    }
  }

  /** Loads the banner's comics from the ad server, then shows the banner and attaches the header. */
  static class ComicFairTask extends AsyncTask<String, Void, ADLiaoLiaoList>
  {
    final ComicFairFragment fragment;

    ComicFairTask(ComicFairFragment fragment)
    {
      this.fragment = fragment;
    }

    protected ADLiaoLiaoList doInBackground(String... params)
    {
      // Runs off the main thread; a detached fragment gets null, which onPostExecute treats as no
      // banner.
      return fragment.getActivity() == null ? null : AdRepository.loadAdList(fragment.getActivity());
    }

    protected void onPostExecute(ADLiaoLiaoList ads)
    {
      // The result is stored even when null, and the banner is built only while the fragment still
      // has its view.
      fragment.adComic = ads;
      if (fragment.getView() != null)
        showBanner(fragment);
    }
  }

  /** One page of the list: page 1 replaces the rows, later pages are appended. */
  static class ComicPageCallback implements DataLoader.Callback
  {
    final ComicFairFragment fragment;
    final int page;

    ComicPageCallback(ComicFairFragment fragment, int page)
    {
      this.fragment = fragment;
      this.page = page;
    }

    public void onSuccess(String json)
    {
      fragment.loadingDialog.dismiss();
      fragment.refreshView.resetHeader();
      fragment.refreshView.resetFooter();
      try
      {
        // Parsing comes before clearing, so a bad response on page 1 leaves the old rows in place.
        List articles = parseComicList(json);
        if (page == 1)
        {
          fragment.listAdapter.getList().clear();
          fragment.refreshView.setHeaderHint("更新于：" + fragment.dateFormat.format(Long.valueOf(System.currentTimeMillis())));
        }
        else if (articles.isEmpty())
          Toast.makeText(fragment.getActivity(), "没有更多了", Toast.LENGTH_SHORT).show();
        // For example, with pageNumber 2, pull-up loads page 3; if page 3 is empty a toast shows
        // and pageNumber stays 2, so the next pull asks for page 3 again.
        if (!articles.isEmpty())
          fragment.pageNumber = page;
        fragment.listAdapter.addList(articles);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
      // The empty view follows the row count whether or not parsing succeeded.
      fragment.emptyView.setVisibility(fragment.listAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    public void onFailure(String message)
    {
      fragment.loadingDialog.dismiss();
      fragment.refreshView.resetHeader();
      fragment.refreshView.resetFooter();
      // No toast is shown once the fragment has left its activity.
      if (fragment.getActivity() != null)
        Toast.makeText(fragment.getActivity(), "加载失败", Toast.LENGTH_SHORT).show();
      fragment.emptyView.setVisibility(fragment.listAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }
  }

  /** The follow replayed after the login: marks the writer's rows followed. */
  static class ComicSearchCallback implements DataLoader.Callback
  {
    final ComicFairFragment fragment;

    ComicSearchCallback(ComicFairFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onSuccess(String json)
    {
      // The rows of the followed writer are marked, then the pending keyword is cleared so
      // onResume reloads again on login changes.
      fragment.listAdapter.markFocused(fragment.searchKeyword);
      fragment.searchKeyword = "";
    }

    public void onFailure(String message)
    {
      // The keyword is cleared on failure too, so the follow is not replayed.
      fragment.searchKeyword = "";
      Toast.makeText(fragment.getActivity(), "关注失败", Toast.LENGTH_SHORT).show();
    }
  }

  /** When the indicator's slide ends it is moved for good under the new tab. */
  static class IndicatorAnimationListener implements Animation.AnimationListener
  {
    final ComicFairFragment fragment;
    final int newTab;
    final int oldTab;

    IndicatorAnimationListener(ComicFairFragment fragment, int newTab, int oldTab)
    {
      this.fragment = fragment;
      this.newTab = newTab;
      this.oldTab = oldTab;
    }

    public void onAnimationStart(Animation animation)
    {
    }

    public void onAnimationRepeat(Animation animation)
    {
    }

    public void onAnimationEnd(Animation animation)
    {
      // Clearing the finished translation before setting the margin keeps the slide and the margin
      // from adding up; for tab 4 with tabWidth 210 the margin becomes (4 - 1) × 210 = 630px.
      fragment.indicatorLine.clearAnimation();
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragment.indicatorLine.getLayoutParams();
      params.leftMargin = (newTab - 1) * fragment.tabWidth;
      fragment.indicatorLine.setLayoutParams(params);
    }
  }
}
