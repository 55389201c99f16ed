/*
 * ViewPager whose touch interception survives two exception types thrown from the base class: they
 * are logged and the event is treated as not intercepted.
 */
package com.talsatec.mtll.main.coustom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager {

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            Log.e("HackyViewPager", "hacky viewpager error1");
            // Returning false leaves the event to the child views instead of letting the exception
            // propagate.
            return false;
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("HackyViewPager", "hacky viewpager error2");
            return false;
        }
    }

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
