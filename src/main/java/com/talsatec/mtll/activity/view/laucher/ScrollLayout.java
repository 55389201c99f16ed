/*
 * Each child is measured and laid out at the pager's full size, child i starting at x = i × width,
 * and the pager moves by scrolling its own content. onInterceptTouchEvent takes a gesture from the
 * pages once a sideways move passes the touch slop. onTouchEvent then scrolls with the finger and,
 * on release, picks a page for snapToPage. snapToPage starts the Scroller, and computeScroll steps
 * it frame by frame.
 */
package com.talsatec.mtll.activity.view.laucher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.talsatec.mtll.app.MTApplication;

/**
 * The launcher's pager: its children are pages one view wide, side by side. A sideways drag moves
 * them; on release it snaps to the nearest page, or the next / previous one after a fast fling.
 * The page shown is written to the application's currentPage and told to the switch listener;
 * the change listener hears when a drag starts moving the pages.
 */
public class ScrollLayout extends ViewGroup {

	public interface OnPageSwitchListener {
		void onPageSwitched(int page);
	}

	public interface OnPageChangeListener {
		void onPageChangeStart();
	}

	/**
	 * Pixels per second, because velocities are computed with computeCurrentVelocity(1000).
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller scroller;
	private final int touchSlop;
	private VelocityTracker velocityTracker;
	private MTApplication app;
	private OnPageSwitchListener switchListener;
	private OnPageChangeListener changeListener;
	/**
	 * The page last snapped to; fling decisions count from it, not from where the drag ended.
	 */
	private int currentPage;
	private float lastX;
	private float downX;
	private boolean dragging;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setApplication(MTApplication app) {
		this.app = app;
	}

	public void setPageSwitchListener(OnPageSwitchListener listener) {
		switchListener = listener;
	}

	public void setPageChangeListener(OnPageChangeListener listener) {
		changeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children get the pager's own specs, so each page is as large as the pager.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Keeps the current page in view after a resize: at width 720, page 2 sits at scroll 1440.
		if (changed) {
			scrollTo(currentPage * width, 0);
		}
	}

	/** Slides to the page (kept within the pages there are). */
	public void snapToPage(int page) {
		// Out-of-range pages are clamped; with no children the page becomes -1 and then 0.
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		int delta = page * getWidth() - getScrollX();
		// Duration is 2 ms per pixel, so a whole 720 px page takes 1440 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		// The page is recorded and announced at once, before the slide finishes.
		currentPage = page;
		if (app != null) {
			app.currentPage = page;
		}
		if (switchListener != null) {
			switchListener.onPageSwitched(page);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// postInvalidate asks for another frame, which calls computeScroll again until the
			// Scroller is done.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			// A touch during a running slide is taken at once, so the finger can stop it.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Measured from the down point. Once past the slop, the gesture goes to onTouchEvent
			// and the change listener is told.
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
				if (changeListener != null) {
					changeListener.onPageChangeStart();
				}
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
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Content follows the finger: moving it 30 px left scrolls 30 px right.
			scrollBy((int) (lastX - ev.getX()), 0);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			// Positive velocity is a finger moving right, toward the previous page. A fling moves
			// only one page from currentPage.
			if (velocityX > SNAP_VELOCITY && currentPage > 0) {
				snapToPage(currentPage - 1);
			} else if (velocityX < -SNAP_VELOCITY && currentPage < getChildCount() - 1) {
				snapToPage(currentPage + 1);
			} else if (getWidth() > 0) {
				// Otherwise the nearest page: at width 720, scrollX 1100 gives (1100 + 360) / 720
				// = 2, and 1000 gives 1.
				snapToPage((getScrollX() + getWidth() / 2) / getWidth());
			}
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		// Always consumes the event, so the whole gesture keeps coming here.
		return true;
	}
}
