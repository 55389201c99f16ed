/*
 * Lets the user change the layout's height by dragging near its top and stores the new height. A
 * press whose y is within 50 pixels of the top is intercepted, so the moves that follow reach
 * onTouchEvent. onTouchEvent changes the height by the vertical distance moved and saves it as
 * "window_height" in the user manager's preferences.
 */
package com.talsatec.mtll.adt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talsatec.mtll.app.MTApplication;

public class CustomHeightLinearLayout extends LinearLayout {
    private int lastY;

    public CustomHeightLinearLayout(Context context) {
        super(context);
    }

    public CustomHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean ret = false;
        int action = event.getAction();
        // Action 0 is ACTION_DOWN, 1 is ACTION_UP and 2 is ACTION_MOVE.
        switch (action) {
            case 0:
                lastY = (int) event.getRawY();

                if (event.getY() <= 50) {
                    ret = true;
                }

                break;
            case 1:
                break;
        }


        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int y = (int) event.getRawY();
        switch (action) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                int dis = y - lastY;
                // 限制距顶部的最小距离和最小高度
                if (getTop() + dis > 50 && (getHeight() - dis) > 150) {
                    int h = getHeight() - dis;
                    ViewGroup.LayoutParams layoutParams = getLayoutParams();
                    layoutParams.height = h;
                    setLayoutParams(layoutParams);
                    MTApplication.getUserManager().getEditor().putInt(
                            "window_height", h).commit();
                }
                // lastY advances even when a resize is refused, so each move is measured from the
                // previous move.
                lastY = y;
                break;
            default:
                break;
        }

        // Always consumes the event, so the rest of the drag keeps arriving here.
        return true;
    }
}
