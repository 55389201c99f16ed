/*
 * Turns touch input into changes of scrollOffset and calls the subclass's layoutItems after each
 * change. onInterceptTouchEvent takes a gesture away from the children once it moves vertically
 * beyond the touch slop, or at once if a fling is running. onTouchEvent scrolls by the finger's
 * movement, then on release either flings with the measured velocity or treats the touch as a
 * click on the child under it. Flings advance the offset frame by frame through scrollListBy until
 * the scroller ends or the content stops moving. Visible ranges are reported to the listener after
 * layouts and moves.
 */
package com.talsatec.mtll.view.Waterfall.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * Base of the waterfall list: a vertically scrolling AdapterView whose subclass decides where each
 * item goes. This class owns the scroll offset, dragging, flinging, item clicks and the scroll
 * listener; the subclass lays the items out for the current offset in {@link #layoutItems()}.
 */
public abstract class PLA_AbsListView extends AdapterView<ListAdapter> {

	/** Scroll listener in the manner of AbsListView's. */
	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(PLA_AbsListView view, int scrollState);

		void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	/** Layout params of the list's item views. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	/** Content y shown at the top of the list's inner area. */
	protected int scrollOffset;
	private OnScrollListener scrollListener;
	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private final OverScroller scroller;
	private float downY;
	private float lastY;
	/**
	 * True once the current gesture counts as a scroll rather than a tap.
	 */
	private boolean dragging;

	public PLA_AbsListView(Context context) {
		this(context, null);
	}

	public PLA_AbsListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PLA_AbsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		scroller = new OverScroller(context);
		setVerticalScrollBarEnabled(true);
		setWillNotDraw(false);
	}

	/** Places the items for the current {@link #scrollOffset}, clamping it to the content. */
	protected abstract void layoutItems();

	/** Position of the item shown by the given child. */
	protected abstract int positionOfChild(View child);

	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every layout pass ends with a scroll report, so the listener also hears about data
		// changes.
		layoutItems();
		reportScroll();
	}

	/** Moves the content by dy pixels; false when it could not move at all. */
	protected boolean scrollListBy(int dy) {
		int before = scrollOffset;
		// Only the lower bound is applied here; layoutItems clamps the upper end once the content
		// height is known, and the return value compares the offset after that clamp.
		scrollOffset = Math.max(0, scrollOffset + dy);
		layoutItems();
		invalidate();
		reportScroll();
		return scrollOffset != before;
	}

	protected void reportScroll() {
		if (scrollListener != null) {
			int first = getFirstVisiblePosition();
			// For example, first 4 and last 9 gives 6 visible items; with no children the count is
			// 0.
			int visible = getChildCount() == 0 ? 0 : getLastVisiblePosition() - first + 1;
			scrollListener.onScroll(this, first, visible, getCount());
		}
	}

	protected void setScrollState(int state) {
		// Only real changes are reported, so repeated moves during a drag notify once.
		if (state != scrollState) {
			scrollState = state;
			if (scrollListener != null) {
				scrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getY();
			// A touch during a fling stops the fling and is taken as a drag at once, so it is not
			// passed to the item under the finger.
			dragging = !scroller.isFinished();
			scroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getY() - downY) > touchSlop) {
				dragging = true;
				// Restarting lastY here keeps the first step from jumping by the slop distance.
				lastY = ev.getY();
				// Stops the parents from taking the vertical drag away from the list.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getY();
			scroller.forceFinished(true);
			// Claiming the down event makes the rest of the gesture come here.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
				dragging = true;
				lastY = ev.getY();
			}
			if (dragging) {
				setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				// A finger moving up makes lastY - y positive, which raises the offset and shows
				// later items.
				scrollListBy((int) (lastY - ev.getY()));
				lastY = ev.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// The velocity is in pixels per second, capped at the platform maximum.
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				int velocity = (int) velocityTracker.getYVelocity();
				if (Math.abs(velocity) > minFlingVelocity) {
					// The sign is flipped for the same reason as when dragging: an upward flick
					// has a negative y velocity and must raise the offset. For example, -2000 px/s
					// flings at 2000.
					fling(-velocity);
				} else {
					setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
				}
			} else {
				// A touch that never passed the slop is a tap.
				clickAt(ev.getX(), ev.getY());
			}
			endTouch();
			return true;
		case MotionEvent.ACTION_CANCEL:
			setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			endTouch();
			return true;
		}
		return true;
	}

	private void endTouch() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void clickAt(float x, float y) {
		// Searching from the last child prefers the one drawn on top where children overlap.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				int position = positionOfChild(child);
				// Constant 0 is the click sound effect.
				playSoundEffect(0);
				performItemClick(child, position, getAdapter().getItemId(position));
				return;
			}
		}
	}

	private void fling(int velocityY) {
		setScrollState(OnScrollListener.SCROLL_STATE_FLING);
		// The upper bound is left open; the subclass's clamp in layoutItems stops the content at
		// its end.
		scroller.fling(0, scrollOffset, 0, velocityY, 0, 0, 0, Integer.MAX_VALUE);
		postOnAnimation(new Runnable() {
			public void run() {
				if (scroller.computeScrollOffset()) {
					boolean moved = scrollListBy(scroller.getCurrY() - scrollOffset);
					// A frame whose target equals the current offset still continues. A nonzero
					// step that moves nothing means the content reached an end, so the fling is
					// stopped.
					if (moved || scroller.getCurrY() == scrollOffset) {
						postOnAnimation(this);
						return;
					}
					scroller.forceFinished(true);
				}
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			}
		});
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Items default to the list's width and their own height, though measureItem still imposes
		// the column width.
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only this class's LayoutParams pass, so other params are converted by
		// generateLayoutParams.
		return p instanceof LayoutParams;
	}

	@Override
	public View getSelectedView() {
		return null;
	}
}
