/*
 * A ViewPager whose touch interception can be switched off: while interceptEnabled is false, which
 * is the default, onInterceptTouchEvent returns false and the pager never takes gestures away from
 * its children.
 */
package com.talsatec.mtll.activity.info;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TemplateInfoViewPager extends ViewPager {

	private boolean interceptEnabled = false;

	public TemplateInfoViewPager(Context context) {
		super(context);
	}

	public TemplateInfoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setInterceptEnabled(boolean interceptEnabled) {
		this.interceptEnabled = interceptEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		if (!interceptEnabled) {
			return false;
		}

		return super.onInterceptTouchEvent(event);
	}

}
