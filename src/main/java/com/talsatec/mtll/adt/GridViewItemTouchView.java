/*
 * A grid cell that turns touches into single-tap and double-tap callbacks, passing itself to the
 * listener set by setListener, which may be null. The GestureDetector is built on the first touch.
 * PlatformListener returns true from onDown, because a down event that is not consumed would leave
 * the detector without the later events and so without taps.
 */
package com.talsatec.mtll.adt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class GridViewItemTouchView extends RelativeLayout {
	ChartletHandlerCallback listener;
	private GestureDetector gestureDetector;

	public GridViewItemTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewItemTouchView(Context context) {
		super(context);
	}

	public final void setListener(ChartletHandlerCallback l) {
		listener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(getContext(),
					new PlatformListener(this));
		}
		// Returning the detector's result keeps the gesture's later events coming to this view
		// once the down event is consumed.
		return gestureDetector.onTouchEvent(event);
	}

	/** Told of a single tap (once it is not the start of a double tap) and of a double tap. */
	public interface ChartletHandlerCallback {
		void onSingleTap(View view);

		void onDoubleTap(View view);
	}

	static class PlatformListener extends GestureDetector.SimpleOnGestureListener {
		private final GridViewItemTouchView view;

		PlatformListener(GridViewItemTouchView view) {
			this.view = view;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (view.listener != null)
				view.listener.onSingleTap(view);
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (view.listener != null)
				view.listener.onDoubleTap(view);
			return true;
		}
	}
}
