package com.talsatec.mtll.main.emoji;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.SuperFragment;

/**
 * One page of the emoji panel, with a row of page indicators.
 */
public class EmojiFragment extends SuperFragment
{
  EditText editText;
  EmojiPageData pageData;
  LayoutInflater inflater;

  private ViewPager viewPager;
  LinearLayout indicatorLayout;
  private LinearLayout.LayoutParams indicatorParams;

  private EmojiPagerAdapter pagerAdapter;

  private void updateIndicators()
  {
    indicatorLayout.removeAllViews();

    for (int i = 0; i < getPageCount(); i++)
    {
      ImageView imageView = new ImageView(getActivity());
      imageView.setLayoutParams(indicatorParams);

      // Indicator 0 gets a different image from the rest, marking the first page whenever the
      // indicators are rebuilt.
      if (i == 0)
      {
        imageView.setImageResource(2130838078);
      }
      else
      {
        imageView.setImageResource(2130838079);
      }

      indicatorLayout.addView(imageView);
    }
  }

  /**
   * Without page data, or with an empty emoji list, this reads the registry page at viewPager's
   * current item. It must therefore not run before viewPager is assigned.
   */
  final int getPageCount()
  {
    if (pageData != null && pageData.getEmojis().size() > 0)
    {
    }
    else
    {
      pageData = ((EmojiPageData) EmojiPageRegistry.getPages().get(viewPager
              .getCurrentItem()));
    }
    // 20 emojis per page
    return (int) Math.ceil(1.0f * pageData.getEmojis().size()
            / 20.0F);
  }

  public final void setPageData(EmojiPageData pageData, EditText editText)
  {
    this.pageData = pageData;
    this.editText = editText;
  }

  @Override
  public void onActivityCreated(Bundle paramBundle)
  {
    super.onActivityCreated(paramBundle);
    indicatorParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    indicatorParams.leftMargin = 10;
    pagerAdapter = new EmojiPagerAdapter(this, (byte) 0);
    viewPager = (ViewPager) getView().findViewById(R.id.emoji_view_pager);
    indicatorLayout = (LinearLayout) getView().findViewById(R.id.emoji_indicator);
    viewPager.setOnPageChangeListener(new EmojiPageChangeListener(this));
    viewPager.setAdapter(pagerAdapter);
    // Must come after viewPager is assigned, because getPageCount may read its current item.
    updateIndicators();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle paramBundle)
  {
    this.inflater = inflater;
    return inflater.inflate(2130903148, null);
  }
}
