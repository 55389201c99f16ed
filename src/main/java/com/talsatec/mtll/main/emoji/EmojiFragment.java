/*
 * A fragment that shows one set of emojis as a ViewPager of grids, 20 per grid in 7 columns, with
 * a row of indicator images below. The page data and the target EditText come from setPageData. If
 * the data is missing or empty, getPageCount falls back to the registry page whose index is in the
 * "page" argument. onCreateView inflates the layout and keeps the inflater. onActivityCreated then
 * wires the pager adapter and page listener and builds one indicator per grid. Tapping an emoji
 * inserts it into the EditText at the cursor.
 */
package com.talsatec.mtll.main.emoji;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.SuperFragment;

import java.util.ArrayList;
import java.util.List;

public class EmojiFragment extends SuperFragment
{
  EditText editText;
  EmojiPageData pageData;
  LayoutInflater inflater;

  private ViewPager viewPager;
  LinearLayout indicatorLayout;
  private LinearLayout.LayoutParams indicatorParams;

  private EmojiPagerAdapter pagerAdapter;

  /**
   * Rebuilds the indicators from scratch, one per grid page. The first gets the image that
   * onPageSelected gives the shown page, because the pager starts at page 0.
   */
  private void updateIndicators()
  {
    indicatorLayout.removeAllViews();

    for (int i = 0; i < getPageCount(); i++)
    {
      ImageView imageView = new ImageView(getActivity());
      imageView.setLayoutParams(indicatorParams);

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
   * Without page data, or with an empty emoji list, this reads the registry page that the adapter
   * put in the arguments.
   */
  final int getPageCount()
  {
    // The count rounds up, and the 1.0f factor forces float division so the remainder is not lost.
    // 45 emojis give ceil(2.25) = 3 pages, 40 give 2, and an empty list gives 0.
    if (pageData != null && pageData.getEmojis().size() > 0)
    {
    }
    else
    {
      // This fallback needs an arguments bundle that holds a "page" index into the registry.
      pageData = ((EmojiPageData) EmojiPageRegistry.getPages().get(getArguments()
              .getInt("page")));
    }
    // 20 emojis per page
    return (int) Math.ceil(1.0f * pageData.getEmojis().size()
            / 20.0F);
  }

  /**
   * Must be called before the pager asks for its count or pages. A null EditText is allowed; taps
   * then insert nothing.
   */
  public final void setPageData(EmojiPageData pageData, EditText editText)
  {
    this.pageData = pageData;
    this.editText = editText;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Indicators wrap their content and sit 10 px apart.
    indicatorParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    indicatorParams.leftMargin = 10;
    // The adapter reads pageData through getPageCount, so the page data or the "page" argument
    // must already be in place.
    pagerAdapter = new EmojiPagerAdapter(this);
    viewPager = (ViewPager) getView().findViewById(R.id.emoji_view_pager);
    indicatorLayout = (LinearLayout) getView().findViewById(R.id.emoji_indicator);
    viewPager.setOnPageChangeListener(new EmojiPageChangeListener(this));
    viewPager.setAdapter(pagerAdapter);
    // Runs after setAdapter, so the number of indicators matches the adapter's count.
    updateIndicators();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    this.inflater = inflater;
    return inflater.inflate(2130903148, null);
  }

  /** Grid pages of 20 emojis each; a tap puts the emoji into the message at the cursor. */
  static class EmojiPagerAdapter extends PagerAdapter
  {
    final EmojiFragment fragment;

    EmojiPagerAdapter(EmojiFragment fragment)
    {
      this.fragment = fragment;
    }

    @Override
    public int getCount()
    {
      return fragment.getPageCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      List emojis = fragment.pageData.getEmojis();
      final List<String> page = new ArrayList<String>();
      // Page n covers indices 20n up to 20n+19, cut off at the end of the list. With 45 emojis,
      // page 2 holds indices 40 to 44.
      for (int i = position * 20; i < Math.min(emojis.size(), (position + 1) * 20); i++)
      {
        // String.valueOf turns each entry into text, whatever type the list holds.
        page.add(String.valueOf(emojis.get(i)));
      }
      GridView grid = new GridView(container.getContext());
      grid.setNumColumns(7);
      grid.setGravity(Gravity.CENTER);
      grid.setAdapter(new ArrayAdapter<String>(container.getContext(), android.R.layout.simple_list_item_1, page)
      {
        @Override
        public View getView(int pos, View convertView, ViewGroup parent)
        {
          // Reuses the stock one-line item view, only centred and enlarged to 24 sp.
          TextView view = (TextView) super.getView(pos, convertView, parent);
          view.setGravity(Gravity.CENTER);
          view.setTextSize(24);
          return view;
        }
      });
      grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
        {
          EditText editText = fragment.editText;
          if (editText != null)
          {
            // getSelectionStart returns -1 when there is no selection, so the emoji then goes at
            // the start of the text.
            int start = Math.max(editText.getSelectionStart(), 0);
            editText.getText().insert(start, page.get(pos));
          }
        }
      });
      container.addView(grid);
      return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      // The grid returned by instantiateItem is its own key object, which isViewFromObject
      // compares by identity.
      container.removeView((View) object);
    }
  }

  /** Marks the indicator of the page shown. */
  static class EmojiPageChangeListener implements ViewPager.OnPageChangeListener
  {
    final EmojiFragment fragment;

    EmojiPageChangeListener(EmojiFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onPageSelected(int position)
    {
      // Only the indicator at the new position gets the selected image; every other one is reset.
      for (int i = 0; i < fragment.indicatorLayout.getChildCount(); i++)
      {
        ((ImageView) fragment.indicatorLayout.getChildAt(i)).setImageResource(i == position ? 2130838078 : 2130838079);
      }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    public void onPageScrollStateChanged(int state)
    {
    }
  }
}
