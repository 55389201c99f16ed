package com.talsatec.mtll.main.fragment;

import android.os.Bundle;
import android.os.Handler;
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
import com.talsatec.mtll.bean.GifCategory;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.main.adapter.AdCyclePageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Gif tab: a banner pager, a scrollable row of category tabs, and a content pager with one page
 * per category.
 */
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
  List tabList = new ArrayList();
  private ImageView bannerImage;
  private FragmentPullRefreshView pullRefreshView;
  private Handler handler = new BannerHandler(this);
  ViewPager.OnPageChangeListener pageChangeListener = new BannerPageChangeListener(this);

  /**
   * The selected tab gets a different colour and 20 sp text, the rest 16 sp. The scroll view then
   * moves so the selected tab lies fully inside it.
   */
  private void highlightTab(int paramInt)
  {
    for (int j = 0; j < titleLayout.getChildCount(); ++j)
    {
      View localView = titleLayout.getChildAt(j);
      TextView localTextView = (TextView) localView.findViewById(R.id.tab_title);
      if (j == paramInt)
      {
        localTextView.setTextColor(getResources().getColor(2131099659));
        localTextView.setTextSize(20);
        // keep the selected tab inside the visible part of the scroll view
        if (localView.getLeft() + localView.getWidth() - titleScroll.getWidth() - titleScroll.getScrollX() > 0)
        {
          HorizontalScrollView localHorizontalScrollView = titleScroll;
          int i = localView.getLeft();
          int k = Math.abs(i + localView.getWidth() - titleScroll.getWidth());
          localHorizontalScrollView.scrollTo(k, 0);
          // The continue statements keep the selected tab from receiving the unselected style
          // below.
          continue;
        }
        // Otherwise, if the tab starts left of the visible area, the scroll view moves to the
        // tab's left edge.
        if (titleScroll.getScrollX() - localView.getLeft() <= 0)
          continue;
        titleScroll.scrollTo(localView.getLeft(), 0);
        continue;
      }
      localTextView.setTextColor(getResources().getColor(2131099658));
      localTextView.setTextSize(16);
    }
  }

  /**
   * Rebuilds the tab views from tabList, each with a click listener bound to its index. A new
   * pager adapter is set on every call.
   */
  private void setupTabs()
  {
    titleLayout.removeAllViews();
    for (int i = 0; i < tabList.size(); i++)
    {
      GifCategory category = (GifCategory) tabList.get(i);
      View tabView = inflater.inflate(2130903169, null);
      ((TextView) tabView.findViewById(R.id.tab_title)).setText(category.title);
      tabView.setOnClickListener(new TabClickListener(this, i));
      titleLayout.addView(tabView);
    }
    // Tab 0 starts highlighted, matching the first page of the new adapter.
    highlightTab(0);
    FragmentPagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager(), this,
            tabList);
    contentPager.setAdapter(adapter);
    contentPager.setOnPageChangeListener(pageChangeListener);
  }

  public static void reset()
  {
  }

  public final void setPullRefreshView(FragmentPullRefreshView paramFragmentPullRefreshView)
  {
    pullRefreshView = paramFragmentPullRefreshView;
  }

  public final void stopPullRefresh()
  {
    // Does nothing until a pull-refresh view has been set.
    if (pullRefreshView != null)
    {
      pullRefreshView.refreshList();
    }
  }

  @Override
  public void onActivityCreated(Bundle paramBundle)
  {
    super.onActivityCreated(paramBundle);
    titleContainer = ((LinearLayout) this.getView().findViewById(R.id.title_list));
    titleScroll = ((HorizontalScrollView) this.getView().findViewById(R.id.title_scroll));
    titleLayout = ((LinearLayout) this.getView().findViewById(R.id.title_content));
    contentPager = ((ViewPager) this.getView().findViewById(R.id.content_view));
    bottomLayout = ((LinearLayout) this.getView().findViewById(R.id.bottom_layout));
    bannerPager = ((ViewPager) this.getView().findViewById(R.id.banner_view));
    // The banner is full width (-1 is MATCH_PARENT) and 65 dp tall.
    bannerPager.setLayoutParams(
            new RelativeLayout.LayoutParams(-1, DensityUtil
                    .dip2px(getActivity(), 65.0F)));
    bannerContainer = ((RelativeLayout) this.getView().findViewById(R.id.banner_layout));
    bannerIndicators = ((LinearLayout) this.getView().findViewById(R.id.banner_indicators));
    bannerAdapter = new AdCyclePageAdapter(getActivity(), bannerPager, bannerIndicators, handler, 0);
    bannerImage = ((ImageView) this.getView().findViewById(R.id.banner_Image));
    // The banner area starts GONE (8).
    bannerContainer.setVisibility(8);
    new BannerLoadTask(this).execute(new String[0]);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle paramBundle)
  {
    this.inflater = inflater;
    return inflater.inflate(2130903155, null);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Drops pending messages with what == 1 so none are handled after destroy. Other message codes
    // stay queued.
    handler.removeMessages(1);
  }
}
