/*
 * A RelativeLayout for grid items that passes all of its touches to a GestureDetector built with
 * CancelClickListener2 for this view, while setListener stores an OkClickListener in listener.
 */
package com.talsatec.mtll.activity.adt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class GridViewItemTouchView extends RelativeLayout {

	private GestureDetector gestureDetector;
	private Context context;
	OkClickListener listener;

	public GridViewItemTouchView(Context context) {
		super(context);
		this.context = context;
	}

	public GridViewItemTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public final void setListener(OkClickListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Created on the first touch from the context kept by either constructor; the detector's
		// return value decides whether this view consumes the event.
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(context, new CancelClickListener2(this));
		}
		return gestureDetector.onTouchEvent(event);
	}

}
