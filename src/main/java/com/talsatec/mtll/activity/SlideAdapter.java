package com.talsatec.mtll.activity;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.talsatec.mtll.data.model.TemplateItem;

/**
 * Reads templates straight from activity.pages, so the page count always follows that array with
 * no copy.
 */
public class SlideAdapter extends PagerAdapter
{
	final TuLiaoBlendSlideActivity activity;

	public SlideAdapter(TuLiaoBlendSlideActivity activity)
	{
		this.activity = activity;
	}

	public final TemplateItem getItem(int position)
	{
		// Looks up by key; an absent position gives null.
		return (TemplateItem) activity.pages.get(position);
	}

	@Override
	public void destroyItem(View paramView, int paramInt, Object paramObject)
	{
		// Drops the bitmap reference; the view itself stays in pageViews for reuse.
		ImageView localImageView = (ImageView) ((View) paramObject)
				.findViewById(2131165267);
		localImageView.setImageBitmap(null);
		((ViewPager) paramView).removeView((View) paramObject);
	}

	@Override
	public void finishUpdate(View paramView)
	{
	}

	@Override
	public int getCount()
	{
		return activity.pages.size();
	}

	@Override
	public int getItemPosition(Object paramObject)
	{
		return super.getItemPosition(paramObject);
	}

	@Override
	public Object instantiateItem(View paramView, int paramInt)
	{
		// Reuses the cached page view; every action button shares one listener.
		View localView = activity.getPageView(paramInt);
		localView.findViewById(2131165520).setOnClickListener(
				activity.actionClickListener);
		localView.findViewById(2131165521).setOnClickListener(
				activity.actionClickListener);
		localView.findViewById(2131165522).setOnClickListener(
				activity.actionClickListener);
		localView.findViewById(2131165252).setOnClickListener(
				activity.actionClickListener);
		localView.findViewById(2131165525).setOnClickListener(
				activity.actionClickListener);
		localView.findViewById(2131165526).setOnClickListener(
				activity.actionClickListener);
		((ViewPager) paramView).addView(localView);
		return localView;

	}

	@Override
	public boolean isViewFromObject(View paramView, Object paramObject)
	{
		return paramView == paramObject;
	}

	@Override
	public void restoreState(Parcelable paramParcelable,
			ClassLoader paramClassLoader)
	{
	}

	@Override
	public Parcelable saveState()
	{
		// No pager state is saved, and restoreState ignores its input.
		return null;
	}

	@Override
	public void startUpdate(View paramView)
	{
	}

}
