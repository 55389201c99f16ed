/*
 * The list passes touch events to onSwipe: ACTION_DOWN records the start x, each ACTION_MOVE moves
 * the row to the drag distance through swipe, and ACTION_UP starts an animated open or close. The
 * OverScroller runs those animations, and computeScroll feeds its current x back into swipe on
 * every frame. The shared value is offset, which onLayout also reads, so a relayout keeps the row
 * where it was slid to. closeMenu skips the animation and is what the adapter calls on reuse.
 */
package com.talsatec.mtll.main.coustom.SwipeMenu;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import java.util.List;

/**
 * A row of a SwipeMenuListView: the adapter's row view with the menu buttons lying just off its
 * right edge. Dragging left slides both; let go past half the menu's width and it opens,
 * otherwise it closes. A button tap tells the list's swipe listener and closes the row.
 */
public class SwipeMenuItemView extends FrameLayout {
	private static final int STATE_CLOSE = 0;
	private static final int STATE_OPEN = 1;

	private final View contentView;
	private final LinearLayout menuView;
	private final SwipeMenu menu;
	private final SwipeMenuListView listView;
	private int position;
	/**
	 * Set when an open or close animation starts, not when it ends, so isOpen reports the target
	 * state while the row is still moving.
	 */
	private int state = STATE_CLOSE;
	private float downX;
	/**
	 * Pixels the row is slid left, kept between 0 (shut) and the menu's width (fully open).
	 */
	private int offset;
	private final OverScroller scroller;

	SwipeMenuItemView(SwipeMenuListView listView, View contentView, SwipeMenu menu) {
		super(listView.getContext());
		this.listView = listView;
		this.contentView = contentView;
		this.menu = menu;
		Interpolator interpolator = listView.getOpenInterpolator();
		// Without an interpolator from the list, the scroller uses its default curve.
		scroller = interpolator == null ? new OverScroller(getContext()) : new OverScroller(getContext(), interpolator);
		// As a list row, it fills the list's width and is as tall as its content.
		setLayoutParams(new android.widget.AbsListView.LayoutParams(-1, -2));
		menuView = new LinearLayout(getContext());
		List<SwipeMenuItem> items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			menuView.addView(buttonFor(items.get(i), i));
		}
		addView(contentView, new FrameLayout.LayoutParams(-1, -2));
		// Added after the content so it is drawn on top. It is as wide as its buttons together and
		// as tall as the row, and onLayout places it just past the right edge.
		addView(menuView, new FrameLayout.LayoutParams(-2, -1));
	}

	private View buttonFor(SwipeMenuItem item, final int index) {
		TextView button = new TextView(getContext());
		// Height -1 makes each button fill the row's height.
		button.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth(), -1));
		button.setGravity(Gravity.CENTER);
		button.setBackground(item.getBackground());
		button.setText(item.getTitle());
		button.setTextColor(item.getTitleColor());
		button.setTextSize(18);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listView.swipeListener != null) {
					listView.swipeListener.onMenuItemClick(position, menu, index);
				}
				smoothClose();
			}
		});
		return button;
	}

	void setPosition(int position) {
		this.position = position;
	}

	View getContentView() {
		return contentView;
	}

	public boolean isOpen() {
		return state == STATE_OPEN;
	}

	/** Handles the list's touch events for this row. */
	public boolean onSwipe(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// The distance is positive when the finger moves left. On an open row it is counted
			// from fully open: with a 200 px menu, dragging right by 50 gives -50 + 200 = 150.
			int dis = (int) (downX - event.getX());
			if (state == STATE_OPEN) {
				dis += menuView.getWidth();
			}
			swipe(dis);
			break;
		case MotionEvent.ACTION_UP:
			// The comparison is strict. With a 200 px menu, an offset of 120 opens the row, while
			// an offset of exactly 100 closes it.
			if (offset > menuView.getWidth() / 2) {
				smoothOpen();
			} else {
				smoothClose();
			}
			break;
		}
		// The event is always reported as consumed.
		return true;
	}

	private void swipe(int dis) {
		// The offset is clamped to the menu's width. With a 200 px menu, a drag of 250 gives 200
		// and -30 gives 0, so the row never slides right or past the menu.
		offset = Math.max(0, Math.min(dis, menuView.getWidth()));
		contentView.layout(-offset, contentView.getTop(), contentView.getWidth() - offset, getMeasuredHeight());
		// The menu's left edge follows the content's right edge, so no gap opens between them.
		menuView.layout(contentView.getWidth() - offset, menuView.getTop(),
				contentView.getWidth() + menuView.getWidth() - offset, menuView.getBottom());
	}

	private void smoothOpen() {
		state = STATE_OPEN;
		// Animates from the current offset to the full menu width over 350 ms; computeScroll
		// applies each step.
		scroller.startScroll(offset, 0, menuView.getWidth() - offset, 0, 350);
		postInvalidateOnAnimation();
	}

	private void smoothClose() {
		state = STATE_CLOSE;
		// Animates from the current offset back to 0 over 350 ms.
		scroller.startScroll(offset, 0, -offset, 0, 350);
		postInvalidateOnAnimation();
	}

	/** Shuts the menu at once. */
	public void closeMenu() {
		// Stopped first so that computeScroll does not keep moving the row after the instant
		// close.
		scroller.abortAnimation();
		state = STATE_CLOSE;
		swipe(0);
	}

	@Override
	public void computeScroll() {
		// While the scroller is running, each frame moves the row to its current x and asks for
		// another frame; once it stops, nothing more happens.
		if (scroller.computeScrollOffset()) {
			swipe(scroller.getCurrX());
			postInvalidateOnAnimation();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// UNSPECIFIED width lets the menu be as wide as its buttons together; EXACTLY the row's
		// height keeps the buttons at full height.
		menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The current offset is used so that a layout pass during or after a swipe keeps the row
		// where it is instead of snapping it shut.
		contentView.layout(-offset, 0, getMeasuredWidth() - offset, contentView.getMeasuredHeight());
		menuView.layout(getMeasuredWidth() - offset, 0, getMeasuredWidth() + menuView.getMeasuredWidth() - offset,
				contentView.getMeasuredHeight());
	}
}
