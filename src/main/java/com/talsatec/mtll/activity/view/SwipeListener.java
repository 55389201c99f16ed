/*
 * onSwipeRight and onSwipeLeft answer for the two directions separately, so each can be handled
 * alone.
 */
package com.talsatec.mtll.activity.view;

/** Offered a TuLiaoViewPager's horizontal swipes first; true means the swipe was handled (the page stays). */
public interface SwipeListener {
	boolean onSwipeRight();

	boolean onSwipeLeft();
}
