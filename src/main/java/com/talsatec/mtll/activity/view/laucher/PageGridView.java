/*
 * onTouchEvent does all the work: it hands each event to the touch listener, checks ACTION_MOVE
 * positions against the edges, and then lets GridView handle the event as usual. Whether a page
 * exists comes from the application's currentPage and pageCount, so edge requests stay off until
 * setApplication is called. edgeAsked makes each entry into an edge ask only once.
 */
package com.talsatec.mtll.activity.view.laucher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import com.talsatec.mtll.app.MTApplication;

/**
 * One launcher page: a grid of categories. Every touch is shown to the touch listener first; a
 * finger that reaches the left or right tenth of the grid asks the scroll listener for the
 * previous / next page (-1 / 1, only where such a page exists); layout and size changes are
 * reported to their listeners.
 */
public class PageGridView extends GridView {

	public interface OnGridTouchListener {
		void onGridTouch(PageGridView grid, MotionEvent event);
	}

	public interface OnGridScrollListener {
		void onGridScroll(PageGridView grid, int direction);
	}

	public interface OnGridLayoutListener {
		void onGridLayout(PageGridView grid);
	}

	public interface OnGridResizeListener {
		void onGridResize(PageGridView grid, int width, int height);
	}

	private MTApplication app;
	private OnGridTouchListener touchListener;
	private OnGridScrollListener scrollListener;
	private OnGridLayoutListener layoutListener;
	private OnGridResizeListener resizeListener;
	/**
	 * The edge last seen during this gesture: -1 or 1, or 0 when the finger is in the middle or no
	 * gesture is on.
	 */
	private int edgeAsked;

	public PageGridView(Context context) {
		super(context);
	}

	public PageGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setApplication(MTApplication app) {
		this.app = app;
	}

	public void setGridTouchListener(OnGridTouchListener listener) {
		touchListener = listener;
	}

	public void setGridScrollListener(OnGridScrollListener listener) {
		scrollListener = listener;
	}

	public void setGridLayoutListener(OnGridLayoutListener listener) {
		layoutListener = listener;
	}

	public void setGridResizeListener(OnGridResizeListener listener) {
		resizeListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (touchListener != null) {
			touchListener.onGridTouch(this, ev);
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE && scrollListener != null && app != null) {
			// Integer edges: in a 720-wide grid, x below 72 gives -1 and x above 648 gives 1.
			int direction = ev.getX() < getWidth() / 10 ? -1 : ev.getX() > getWidth() * 9 / 10 ? 1 : 0;
			boolean exists = direction == -1 ? app.currentPage > 0 : app.currentPage < app.pageCount - 1;
			// Only a fresh entry asks. Holding the finger at the right edge reports 1 once;
			// leaving the edge and coming back asks again.
			if (direction != 0 && direction != edgeAsked && exists) {
				scrollListener.onGridScroll(this, direction);
			}
			edgeAsked = direction;
		} else if (ev.getAction() != MotionEvent.ACTION_MOVE) {
			// Down, up and cancel all reset it, so a new gesture can ask at once.
			edgeAsked = 0;
		}
		// The listeners never consume the event; GridView's own result is returned.
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (layoutListener != null) {
			layoutListener.onGridLayout(this);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (resizeListener != null) {
			resizeListener.onGridResize(this, w, h);
		}
	}
}
