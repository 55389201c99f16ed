/*
 * Keeps a horizontal pixel offset over a row of children built from the adapter. A new adapter or
 * a data-set change marks the row dirty and requests layout. onLayout then rebuilds the children
 * if the row is dirty, re-measures all of them, sums their widths and clamps the offset.
 * placeChildren lays them out starting at minus the offset. Drags from the gesture detector go
 * through scrollItemsBy, which clamps the offset and re-places the children without a new layout
 * pass.
 */
package com.talsatec.mtll.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of adapter items side by side (the font strip, the chosen group members), scrolled
 * sideways by dragging. Each item is as wide as it wants and as tall as the list; a tap on an item
 * goes to the item click listener. The lists are short, so every item is made once per change.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	private int offsetX;
	private int contentWidth;
	private float downX;
	/**
	 * Starts true so the first layout builds the children even before any adapter notification.
	 */
	private boolean dataChanged = true;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Only marks the row; the children are rebuilt later, in onLayout.
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};
	private final GestureDetector gestures;

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on the down event keeps the detector tracking; without it no
				// scroll or tap would follow.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dx is the previous x minus the new x, so dragging left gives a positive dx and
				// brings later items into view.
				scrollItemsBy((int) dx);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Children are added in adapter order, so child index i is also adapter position
				// i.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// A new adapter starts from its first item, and calling onChanged makes the next layout
		// rebuild the row.
		offsetX = 0;
		observer.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private void scrollItemsBy(int dx) {
		// The offset stays between 0 and the overflow. For example, content 900 px wide in a 600
		// px list allows 0..300, and content narrower than the list pins the offset at 0.
		offsetX = Math.max(0, Math.min(offsetX + dx, Math.max(0, contentWidth - getWidth())));
		placeChildren();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (dataChanged) {
			dataChanged = false;
			removeAllViewsInLayout();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				if (lp == null) {
					lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, lp, true);
			}
		}
		contentWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The width is unspecified so each item takes its own width; the height is exactly the
			// list's.
			child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			contentWidth += child.getMeasuredWidth();
		}
		offsetX = Math.max(0, Math.min(offsetX, contentWidth - getWidth()));
		placeChildren();
	}

	private void placeChildren() {
		int left = -offsetX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		invalidate();
	}

	/** Takes the gesture from a clickable item once the finger has moved sideways. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The down is fed to the detector here because, once a child takes it, onTouchEvent would
		// not see it. A move beyond the touch slop sideways is intercepted, and the rest of the
		// gesture goes to onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			gestures.onTouchEvent(ev);
		}
		return ev.getAction() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}
}
