/*
 * Root layout of the template detail screen that turns a mostly horizontal rightward drag into
 * closing the screen through the activity's finishWithResult. setActivity must be called before
 * any touch reaches it.
 */
package com.talsatec.mtll.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TemplateInfoLinearLayout extends LinearLayout {

	private TemplateInfoActivity activity;
	private float lastX;
	private float lastY;
	private float horizontalMove;
	private float verticalMove;

	public TemplateInfoLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setActivity(TemplateInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Parents are stopped from intercepting, and travel accumulates over each move. For
		// example, a step from x 100 to 150 with 5px vertical travel closes the screen: 50 > 5,
		// and the single step exceeds 40.
		getParent().requestDisallowInterceptTouchEvent(true);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			verticalMove = 0.0F;
			horizontalMove = 0.0F;
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float moveX = event.getX();
			float moveY = event.getY();
			horizontalMove += Math.abs(moveX - lastX);
			verticalMove += Math.abs(moveY - lastY);

			if (horizontalMove > verticalMove && moveX - lastX > 40.0F) {
				activity.finishWithResult();
				return false;
			}

			lastX = moveX;
			lastY = moveY;
			break;
		}
		return super.onInterceptTouchEvent(event);
	}

}
