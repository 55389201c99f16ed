/*
 * Turns the activity's search results into ViewPager pages. The adapter keeps no data of its own:
 * it reads the count and each position's TemplateItem from the activity's pages array. It gets
 * each page view from getPageView, which inflates one view per position and caches it.
 * instantiateItem wires the page's action buttons to the activity's one shared actionClickListener
 * before adding the view. destroyItem empties the image and detaches the view, while the cached
 * view stays in pageViews. The view itself is the page key, which isViewFromObject checks by
 * identity.
 */
package com.talsatec.mtll.activity;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.talsatec.mtll.data.model.TemplateItem;

public class SlideAdapter extends PagerAdapter
{
	final TuLiaoBlendSlideActivity activity;

	public SlideAdapter(TuLiaoBlendSlideActivity activity)
	{
		this.activity = activity;
	}

	public final TemplateItem getItem(int position)
	{
		// pages is keyed by position, so a position with no entry gives null here.
		return (TemplateItem) activity.pages.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object object)
	{
		// Dropping the bitmap lets it go while the detached view stays cached.
		ImageView imageView = (ImageView) ((View) object)
				.findViewById(2131165267);
		imageView.setImageBitmap(null);
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void finishUpdate(View container)
	{
	}

	@Override
	public int getCount()
	{
		return activity.pages.size();
	}

	@Override
	public int getItemPosition(Object object)
	{
		return super.getItemPosition(object);
	}

	@Override
	public Object instantiateItem(View container, int position)
	{
		View pageView = activity.getPageView(position);
		// The listeners are set on every instantiation, including when the view comes back from
		// the cache.
		pageView.findViewById(2131165520).setOnClickListener(
				activity.actionClickListener);
		pageView.findViewById(2131165521).setOnClickListener(
				activity.actionClickListener);
		pageView.findViewById(2131165522).setOnClickListener(
				activity.actionClickListener);
		pageView.findViewById(2131165252).setOnClickListener(
				activity.actionClickListener);
		pageView.findViewById(2131165525).setOnClickListener(
				activity.actionClickListener);
		pageView.findViewById(2131165526).setOnClickListener(
				activity.actionClickListener);
		((ViewPager) container).addView(pageView);
		return pageView;

	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state,
			ClassLoader loader)
	{
	}

	@Override
	public Parcelable saveState()
	{
		// No adapter state is saved, so restoreState has nothing to read.
		return null;
	}

	@Override
	public void startUpdate(View container)
	{
	}

}
