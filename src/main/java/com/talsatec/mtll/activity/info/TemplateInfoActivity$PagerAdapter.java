package com.talsatec.mtll.activity.info;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.view.DragImageView;

/**
 * Pager adapter that creates one page view per index and caches it for the adapter's lifetime.
 * showBitmap reaches the current page through getPageView.
 */
public class TemplateInfoActivity$PagerAdapter
extends PagerAdapter {
	final TemplateInfoActivity activity;
	private SparseArray pageViews = new SparseArray();

	public TemplateInfoActivity$PagerAdapter(TemplateInfoActivity templateInfoActivity) {
		this.activity = templateInfoActivity;
	}

	public final DragImageView getPageView(int n) {
		// Views stay cached after destroyItem, so a page reappearing reuses its view.
		if (this.pageViews.indexOfKey(n) < 0) {
			DragImageView dragImageView = (DragImageView)this.activity.inflater.inflate(2130903262, null);
			dragImageView.setActivity(this.activity);
			dragImageView.setOnSingleTapListener(new PagerImageListener(this));
			dragImageView.getViewTreeObserver().addOnGlobalLayoutListener(new PagerLayoutListener(this, dragImageView));
			this.pageViews.put(n, dragImageView);
		}
		return (DragImageView)this.pageViews.get(n);
	}

	/**
	 * Releases the bitmap and detaches the view but keeps it in the cache, so instantiateItem can
	 * add it again.
	 */
	@Override
	public void destroyItem(View view, int n, Object object) {
		((DragImageView)object).setImageBitmap(null);
		((ViewPager)view).removeView((View)object);
	}

	@Override
	public int getCount() {
		// The page count follows the info manager's template count.
		return MTApplication.getInfoManager().getCount();
	}

	@Override
	public Object instantiateItem(View view, int n) {
		DragImageView dragImageView = this.getPageView(n);
		((ViewPager)view).addView(dragImageView);
		return dragImageView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
