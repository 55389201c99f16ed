/*
 * Builds a PullToRefreshView around a scroll view, pulls it with synthetic vertical events and
 * checks that only a pull past the header's height calls onRefresh, and that the header goes back
 * to a top margin of minus its height. onFinishInflate is called by hand once the content is
 * added, since the view is built in code.
 */
package com.talsatec.mtll.view.PullToRefresh;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshViewTest {
	private PullToRefreshView view;
	private int refreshes;

	@Before
	public void setUp() {
		view = new PullToRefreshView(RuntimeEnvironment.getApplication());
		ScrollView content = new ScrollView(view.getContext());
		content.addView(new View(view.getContext()));
		view.setOrientation(PullToRefreshView.VERTICAL);
		view.addView(content);
		view.onFinishInflate();
		view.setRefreshListener(new PullToRefreshView.BackClickListener() {
			public void onRefresh() {
				refreshes++;
			}
		});
	}

	/** Pulls down by steps of 50 px: the header follows at 30% of the finger. */
	private void pull(int steps) {
		// DOWN and the first MOVE go through onInterceptTouchEvent so the view takes the gesture;
		// later moves and UP go to onTouchEvent, each 50 px further down.
		view.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
		view.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 150));
		for (int i = 1; i <= steps; i++) {
			view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100 + 50 * i));
		}
		view.onTouchEvent(event(MotionEvent.ACTION_UP, 100 + 50 * steps));
	}

	private int headerHeight() {
		return view.getChildAt(0).getLayoutParams().height;
	}

	@Test
	public void pullPastTheHeaderRefreshesOnce() {
		// At 30% the header moves 15 px per 50 px step; height / 15 rounded up reaches it, and one
		// more step passes it, e.g. a 60 px header needs 4 + 1 = 5 steps.
		int needed = (int) Math.ceil(headerHeight() / (50 * 0.3)) + 1;
		pull(needed);
		assertEquals(1, refreshes);
		// resetHeader hides the header again after the refresh.
		view.resetHeader();
		assertEquals(-headerHeight(), ((PullToRefreshView.LayoutParams) view.getChildAt(0).getLayoutParams()).topMargin);
	}

	@Test
	public void shortPullSnapsBackWithoutRefresh() {
		// One step moves the header only 15 px, so releasing snaps back without a refresh.
		pull(1);
		assertEquals(0, refreshes);
		assertEquals(-headerHeight(), ((PullToRefreshView.LayoutParams) view.getChildAt(0).getLayoutParams()).topMargin);
	}

	/**
	 * Event times of zero are enough here, and x stays at 10.
	 */
	private static MotionEvent event(int action, float y) {
		return MotionEvent.obtain(0, 0, action, 10, y, 0);
	}
}
