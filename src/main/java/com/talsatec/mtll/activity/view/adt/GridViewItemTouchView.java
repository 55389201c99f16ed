/*
 * A RelativeLayout that hands each touch event to a GestureDetector, whose gesture callbacks go to
 * a GestureHandler built around this view. The listener field is package-visible and set through
 * setListener, so code in this package can reach it from the view.
 */
package com.talsatec.mtll.activity.view.adt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class GridViewItemTouchView extends RelativeLayout {
	
	private Context context;
	private GestureDetector gestureDetector;
	ItemTouchListener listener;
	
	public GridViewItemTouchView(Context context) {
		super(context);
		this.context=context;
	}

	public GridViewItemTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}
	
	public final void setListener(ItemTouchListener listener) {
		this.listener=listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector is built lazily on the first touch, using the context saved by the
		// constructors. Returning its result tells the framework whether this view consumed the
		// event.
		if (gestureDetector==null) {
			gestureDetector=new GestureDetector(context, new GestureHandler(this));
		}
		return gestureDetector.onTouchEvent(ev);
	}
	
}
