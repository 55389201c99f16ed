/*
 * A fragment with a horizontally scrolling row of category tabs above a ViewPager of category
 * pages, plus a banner area that stays hidden. BannerLoadTask builds six fixed categories off the
 * main thread. setupTabs then inflates one tab per category and gives the content pager a
 * FragmentPagerAdapter over the same tabList. Tab clicks and page swipes both go through
 * highlightTab, which enlarges the chosen title and scrolls the tab row to bring it into view.
 * BannerHandler advances the banner on message 1, and onDestroy removes pending messages.
 */
package com.talsatec.mtll.main.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.activity.gif.FragmentPagerAdapter;
import com.talsatec.mtll.activity.gif.FragmentPullRefreshView;
import com.talsatec.mtll.model.CategoryItem;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.main.adapter.AdCyclePageAdapter;

import java.util.ArrayList;
import java.util.List;

public class BeautifulGifFragment extends SuperFragment
{
  private HorizontalScrollView titleScroll;
  LinearLayout titleLayout;
  private LinearLayout titleContainer;
  ViewPager bannerPager;
  private LinearLayout bannerIndicators;
  private RelativeLayout bannerContainer;
  ViewPager contentPager;
  private LinearLayout bottomLayout;
  private AdCyclePageAdapter bannerAdapter;
  LayoutInflater inflater;
  /**
   * CategoryItems, one per tab and per content page, in the same order.
   */
  List tabList = new ArrayList();
  private ImageView bannerImage;
  private FragmentPullRefreshView pullRefreshView;
  /**
   * Given to the banner adapter; message 1 advances the banner by one page.
   */
  private Handler handler = new BannerHandler(this);
  /**
   * Set on the content pager in setupTabs, so swiping to a page highlights its tab.
   */
  ViewPager.OnPageChangeListener pageChangeListener = new BannerPageChangeListener(this);

  private void highlightTab(int position)
  {
    for (int j = 0; j < titleLayout.getChildCount(); ++j)
    {
      View tabView = titleLayout.getChildAt(j);
      TextView titleView = (TextView) tabView.findViewById(R.id.tab_title);
      if (j == position)
      {
        // The selected title gets 20 sp and one colour, the others 16 sp and another.
        titleView.setTextColor(getResources().getColor(2131099659));
        titleView.setTextSize(20);
        // keep the selected tab inside the visible part of the scroll view
        if (tabView.getLeft() + tabView.getWidth() - titleScroll.getWidth() - titleScroll.getScrollX() > 0)
        {
          HorizontalScrollView scrollView = titleScroll;
          int left = tabView.getLeft();
          // Example: tab left 500, width 100, scroll view width 400, scrollX 0 gives 500 + 100 -
          // 400 - 0 = 200 > 0. The row scrolls to 200, so the tab's right edge meets the view's
          // right edge.
          int scrollX = Math.abs(left + tabView.getWidth() - titleScroll.getWidth());
          scrollView.scrollTo(scrollX, 0);
          continue;
        }
        // Left edge hidden: with scrollX 300 and tab left 100, 300 - 100 > 0, so the row scrolls
        // to 100 and the tab's left edge meets the view's left edge.
        if (titleScroll.getScrollX() - tabView.getLeft() <= 0)
          continue;
        titleScroll.scrollTo(tabView.getLeft(), 0);
        continue;
      }
      titleView.setTextColor(getResources().getColor(2131099658));
      titleView.setTextSize(16);
    }
  }

  private void setupTabs()
  {
    // Cleared first so a repeated setup does not duplicate tabs.
    titleLayout.removeAllViews();
    for (int i = 0; i < tabList.size(); i++)
    {
      CategoryItem category = (CategoryItem) tabList.get(i);
      View tabView = inflater.inflate(2130903169, null);
      ((TextView) tabView.findViewById(R.id.tab_title)).setText(category.name);
      // Each listener keeps its tab's index, which is also its page index.
      tabView.setOnClickListener(new TabClickListener(this, i));
      titleLayout.addView(tabView);
    }
    highlightTab(0);
    // The page adapter gets the same list, so page i matches tab i.
    FragmentPagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager(), this,
            tabList);
    contentPager.setAdapter(adapter);
    contentPager.setOnPageChangeListener(pageChangeListener);
  }

  public static void reset()
  {
  }

  public final void setPullRefreshView(FragmentPullRefreshView refreshView)
  {
    pullRefreshView = refreshView;
  }

  /**
   * Calls refresh on the pull-refresh view, if one was registered through setPullRefreshView.
   */
  public final void stopPullRefresh()
  {
    if (pullRefreshView != null)
    {
      pullRefreshView.refresh();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    titleContainer = ((LinearLayout) this.getView().findViewById(R.id.title_list));
    titleScroll = ((HorizontalScrollView) this.getView().findViewById(R.id.title_scroll));
    titleLayout = ((LinearLayout) this.getView().findViewById(R.id.title_content));
    contentPager = ((ViewPager) this.getView().findViewById(R.id.content_view));
    bottomLayout = ((LinearLayout) this.getView().findViewById(R.id.bottom_layout));
    bannerPager = ((ViewPager) this.getView().findViewById(R.id.banner_view));
    // The banner is full width and 65 dp tall.
    bannerPager.setLayoutParams(
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil
                    .dip2px(getActivity(), 65.0F)));
    bannerContainer = ((RelativeLayout) this.getView().findViewById(R.id.banner_layout));
    bannerIndicators = ((LinearLayout) this.getView().findViewById(R.id.banner_indicators));
    bannerAdapter = new AdCyclePageAdapter(getActivity(), bannerPager, bannerIndicators, handler, 0);
    bannerImage = ((ImageView) this.getView().findViewById(R.id.banner_Image));
    // The banner area stays hidden; nothing in this class shows it again.
    bannerContainer.setVisibility(View.GONE);
    // Started after all views are found, because onPostExecute fills titleLayout and contentPager.
    new BannerLoadTask(this).execute(new String[0]);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    this.inflater = inflater;
    return inflater.inflate(2130903155, null);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Pending advance messages are removed so none reach the pager after destroy.
    handler.removeMessages(1);
  }

  /** Message 1: the banner moves on one page. */
  static class BannerHandler extends Handler
  {
    final BeautifulGifFragment fragment;

    BannerHandler(BeautifulGifFragment fragment)
    {
      this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg)
    {
      // Moves one page forward from the current one. Other message codes are ignored.
      if (msg.what == 1 && fragment.bannerPager != null)
        fragment.bannerPager.setCurrentItem(fragment.bannerPager.getCurrentItem() + 1);
    }
  }

  /** The content page shown marks its category tab. */
  static class BannerPageChangeListener implements ViewPager.OnPageChangeListener
  {
    final BeautifulGifFragment fragment;

    BannerPageChangeListener(BeautifulGifFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onPageSelected(int position)
    {
      fragment.highlightTab(position);
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    public void onPageScrollStateChanged(int state)
    {
    }
  }

  static class TabClickListener implements View.OnClickListener
  {
    final BeautifulGifFragment fragment;
    final int index;

    TabClickListener(BeautifulGifFragment fragment, int index)
    {
      this.fragment = fragment;
      this.index = index;
    }

    public void onClick(View v)
    {
      // Changing the page fires onPageSelected, which highlights the tab too. The direct call
      // covers a click on the tab already shown, where no page change happens.
      fragment.contentPager.setCurrentItem(index);
      fragment.highlightTab(index);
    }
  }

  /** Builds the category tabs, one page each, searched by the category's name. */
  static class BannerLoadTask extends AsyncTask<String, Void, List>
  {
    /**
     * Each of the six fixed names serves as both label and key.
     */
    static final String[] CATEGORIES = { "热门", "搞笑", "萌宠", "表情", "动漫", "明星" };
    final BeautifulGifFragment fragment;

    BannerLoadTask(BeautifulGifFragment fragment)
    {
      this.fragment = fragment;
    }

    @Override
    protected List doInBackground(String... params)
    {
      // Built from the constant names only; no other source is read.
      List categories = new ArrayList();
      for (String name : CATEGORIES)
      {
        CategoryItem item = new CategoryItem();
        item.name = name;
        item.key = name;
        categories.add(item);
      }
      return categories;
    }

    @Override
    protected void onPostExecute(List categories)
    {
      // Dropped if the view is gone by the time the task finishes.
      if (fragment.getView() == null)
        return;
      // Cleared and refilled so a repeated load replaces the tabs instead of adding to them.
      fragment.tabList.clear();
      fragment.tabList.addAll(categories);
      fragment.setupTabs();
    }
  }
}
