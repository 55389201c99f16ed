/*
 * ViewPager that reports mostly horizontal drags of more than 30 pixels from the touch-down point
 * to swipeListener. It takes over the gesture when the listener returns true; otherwise normal
 * paging interception applies.
 */
package com.talsatec.mtll.activity.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TuLiaoViewPager extends ViewPager {

	private float deltaX;
	private float deltaY;
	private float downX;
	private float downY;
	public SwipeListener swipeListener;
	private int slopThreshold = 30;

	public TuLiaoViewPager(Context context) {
		super(context);
	}

	public TuLiaoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		float moveX = event.getX();
		float moveY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.deltaY = 0.0F;
			this.deltaX = 0.0F;
			downX = moveX;
			downY = moveY;
			break;
		case MotionEvent.ACTION_MOVE:
			this.deltaX = Math.abs(moveX - downX);
			this.deltaY = Math.abs(moveY - downY);

			// Distances are measured from the down point, not per step. Starting at x 100, a move
			// to x 140 with 10px vertical change counts as a right swipe, and a move to x 60
			// counts as a left swipe.
			if ((this.deltaX > this.deltaY)
					&& (moveX > this.downX + slopThreshold)) {
				if ((this.swipeListener != null)
						&& this.swipeListener.onSwipeRight()) {
					// Returning true intercepts the rest of the gesture, so child views receive a
					// cancel.
					return true;
				}
			} else if ((this.deltaX > this.deltaY)
					&& (moveX + slopThreshold < this.downX)
					&& (this.swipeListener != null)
					&& this.swipeListener.onSwipeLeft()) {
				return true;
			}
			break;
		}

		return super.onInterceptTouchEvent(event);
	}
}
