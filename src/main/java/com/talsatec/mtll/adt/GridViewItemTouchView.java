package com.talsatec.mtll.adt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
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
		return gestureDetector.onTouchEvent(event);
	}
}
