/*
 * A vertical LinearLayout stacks a header strip, the ListView and a footer strip, and both strips
 * start at height 0. onInterceptTouchEvent watches the list's gestures and claims one once a drag
 * past the touch slop starts at an end the mode allows. onTouchEvent then sizes the chosen strip
 * and, on release, either starts a refresh or closes the strip. refreshing and direction are the
 * shared state, and both stay set from a started refresh until onRefreshComplete clears them.
 */
package com.talsatec.mtll.main.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatec.mtll.R;

/**
 * A ListView with a pull strip at each end. With the list at its top (or bottom) a further drag
 * opens the strip at half the finger's distance; let go once the strip is fully open and the
 * listener is told to refresh (or load more) and the strip stays open until onRefreshComplete().
 * a(j) chooses the ends that can be pulled, b(false) stops the list scrolling while refreshing,
 * j() is the ListView itself.
 */
public class PullToRefreshListView extends LinearLayout {

	public interface OnRefreshListener2 {
		void onPullDownToRefresh(PullToRefreshListView view);

		void onPullUpToRefresh(PullToRefreshListView view);
	}

	private static final int DIRECTION_NONE = 0;
	private static final int DIRECTION_START = 1;
	private static final int DIRECTION_END = 2;

	private final ListView listView;
	private final TextView headerView;
	private final TextView footerView;
	/**
	 * The full strip height, 60 dp in pixels. At density 2 it is 120 px, so the finger has to
	 * travel 240 px to reach it.
	 */
	private final int threshold;
	private final int touchSlop;
	private j mode = j.PULL_FROM_START;
	private boolean scrollingWhileRefreshing = true;
	private OnRefreshListener2 listener;
	private boolean refreshing;
	private int direction = DIRECTION_NONE;
	private float downY;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerView = strip(context);
		footerView = strip(context);
		listView = new ListView(context);
		addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		// Weight 1 with height 0 gives the list all the height the strips do not take.
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1F));
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	private static TextView strip(Context context) {
		TextView strip = new TextView(context);
		strip.setGravity(Gravity.CENTER);
		strip.setTextColor(0xFF666666);
		return strip;
	}

	/** Sets which ends can be pulled. */
	public void a(j mode) {
		this.mode = mode;
	}

	/** Whether the list may still scroll while a refresh runs. */
	public void b(boolean enabled) {
		scrollingWhileRefreshing = enabled;
	}

	/** The ListView inside. */
	public ListView j() {
		return listView;
	}

	public void a(OnRefreshListener2 listener) {
		this.listener = listener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/** Closes the open strip once the refresh or load is done. */
	public void onRefreshComplete() {
		// Both strips are closed, since either end could be the one that is open.
		refreshing = false;
		direction = DIRECTION_NONE;
		setStrip(headerView, 0);
		setStrip(footerView, 0);
	}

	private boolean listAtTop() {
		// An empty list counts as at the top. Otherwise the first item must be showing, with its
		// top not above the top padding.
		return listView.getChildCount() == 0 || (listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop());
	}

	private boolean listAtBottom() {
		int count = listView.getCount();
		View last = listView.getChildAt(listView.getChildCount() - 1);
		// With no child views, the list counts as at the bottom. Otherwise the last item must be
		// visible and end within the bottom padding.
		return last == null || (listView.getLastVisiblePosition() == count - 1
				&& last.getBottom() <= listView.getHeight() - listView.getPaddingBottom());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// No direction is chosen during a refresh. Touches are taken from the list only when
		// scrolling while refreshing is off.
		if (refreshing) {
			return !scrollingWhileRefreshing;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			// Every new gesture starts with no direction chosen.
			direction = DIRECTION_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			// Pulling down needs the list at its top, and pulling up needs it at its bottom. Once
			// set, direction is kept for the rest of the gesture, and from then on this returns
			// true.
			if (dy > touchSlop && mode.allowsStart() && listAtTop()) {
				direction = DIRECTION_START;
			} else if (dy < -touchSlop && mode.allowsEnd() && listAtBottom()) {
				direction = DIRECTION_END;
			}
			break;
		}
		return direction != DIRECTION_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshing || direction == DIRECTION_NONE) {
			// Returns true only to swallow touches during a refresh when scrolling is off;
			// gestures with no direction chosen are left to the list.
			return refreshing && !scrollingWhileRefreshing;
		}
		TextView strip = direction == DIRECTION_START ? headerView : footerView;
		int pull = (int) (Math.abs(ev.getY() - downY) / 2);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			setStrip(strip, pull);
			// Both ends show the header's release text once the threshold is reached.
			strip.setText(pull >= threshold ? R.string.pulltorefresh_header_release_label
					: direction == DIRECTION_START ? R.string.pulltorefresh_header_pull_label
							: R.string.pulltorefresh_footer_pull_label);
			break;
		case MotionEvent.ACTION_UP:
			if (pull >= threshold) {
				refreshing = true;
				// The strip is held at exactly the threshold height however far it was pulled, and
				// direction is left set until onRefreshComplete clears it.
				setStrip(strip, threshold);
				strip.setText(direction == DIRECTION_START ? R.string.pulltorefresh_header_refreshing_label
						: R.string.pulltorefresh_footer_refreshing_label);
				// Without a listener, the strip stays open in its refreshing state until
				// onRefreshComplete is called.
				if (listener != null) {
					if (direction == DIRECTION_START) {
						listener.onPullDownToRefresh(this);
					} else {
						listener.onPullUpToRefresh(this);
					}
				}
			} else {
				setStrip(strip, 0);
				direction = DIRECTION_NONE;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			setStrip(strip, 0);
			direction = DIRECTION_NONE;
			break;
		}
		return true;
	}

	private void setStrip(View strip, int height) {
		LayoutParams lp = (LayoutParams) strip.getLayoutParams();
		// A height below 0 is clamped to 0, which is the closed strip.
		lp.height = Math.max(0, height);
		strip.setLayoutParams(lp);
	}
}
