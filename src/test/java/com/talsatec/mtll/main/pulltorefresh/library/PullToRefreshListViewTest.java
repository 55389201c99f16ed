/*
 * Feeds synthetic drags into a measured PullToRefreshListView and counts how often its
 * OnRefreshListener2 fires for each end. The tests check the 60 dp threshold, that no new refresh
 * starts until onRefreshComplete, and that the j value given limits which end can refresh.
 */
package com.talsatec.mtll.main.pulltorefresh.library;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshListViewTest {
	/**
	 * calls[0] counts pull-down refreshes and calls[1] pull-up refreshes. JUnit creates a new
	 * instance for each test, so both start at zero.
	 */
	private final int[] calls = new int[2];

	private PullToRefreshListView list(j mode) {
		PullToRefreshListView view = new PullToRefreshListView(RuntimeEnvironment.getApplication());
		// The j constant and the counting listener are handed to the view through its a overloads
		// before it is measured.
		view.a(mode);
		view.a(new PullToRefreshListView.OnRefreshListener2() {
			public void onPullDownToRefresh(PullToRefreshListView v) { calls[0]++; }
			public void onPullUpToRefresh(PullToRefreshListView v) { calls[1]++; }
		});
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// Sizes the view at 400 by 800 px before any touch is sent.
		view.layout(0, 0, 400, 800);
		return view;
	}

	/** Drags from y 400 by dy; the strip opens by half the drag. */
	private static void drag(PullToRefreshListView view, int dy) {
		view.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0));
		// The drag only reaches onTouchEvent and its release when the view claims the move. A move
		// it does not claim leaves both counters untouched.
		if (view.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 400 + dy, 0))) {
			view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 400 + dy, 0));
			view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400 + dy, 0));
		}
	}

	@Test
	public void pullPastTheStripRefreshesOnceUntilComplete() {
		PullToRefreshListView view = list(j.BOTH);
		// This is 60 dp in pixels. Since the strip opens by half the drag, a drag of this size
		// opens it 30 dp, and 2 * threshold + 4 px opens it 2 px past the threshold.
		int threshold = (int) (60 * view.getResources().getDisplayMetrics().density);
		drag(view, threshold); // opens the strip only half way
		assertEquals(0, calls[0]);
		drag(view, 2 * threshold + 4);
		drag(view, 2 * threshold + 4); // ignored while refreshing
		assertEquals(1, calls[0]);
		// Ends the running refresh so the pull-up drag below may start a new one.
		view.onRefreshComplete();
		drag(view, -(2 * threshold + 4)); // empty list is at its bottom too
		assertEquals(1, calls[1]);
	}

	@Test
	public void modeKeepsTheOtherEndShut() {
		PullToRefreshListView view = list(j.PULL_FROM_START);
		// 400 px up is longer than the pull-up drag of the first test at the default density of 1,
		// so the zero count comes from the mode alone.
		drag(view, -400);
		assertEquals(0, calls[1]);
	}
}
