/*
 * Builds a two-sided drawer: the menus sit behind a full-size content view, and scrolling the
 * content's own scroll position uncovers them. A negative scrollX reveals the left menu and a
 * positive one the right. Drags are detected in onInterceptTouchEvent and tracked in onTouchEvent,
 * which settles each gesture into a Scroller animation. computeScroll replays that animation on
 * both the content and a shadow layer. Toggling a menu saves the enabled flags and restores them
 * when that menu closes. setLeftMenu and setRightMenu are meant to run before setContentView, and
 * every gesture and toggle needs all three views set.
 */
package com.talsatec.mtll.activity.view.spinner;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class SlidingMenu extends RelativeLayout
{

    private View contentView;
    private View rightMenuView;
    private View leftMenuView;
    private RelativeLayout shadowLayout;
    private Scroller scroller;
    /**
     * Minimum horizontal travel, in pixels, before a move counts as a drag.
     */
    private int touchSlop;
    private int screenWidth;
    private int screenHeight;
    /**
     * Starts true, so events are intercepted until the first ACTION_DOWN clears it; it turns true
     * again once a horizontal drag qualifies.
     */
    private boolean isDragging;
    /**
     * The enabled flags as they stood when a toggle opened a menu, put back when that menu closes.
     */
    private boolean leftMenuEnabledSaved;
    private boolean rightMenuEnabledSaved;
    /**
     * Set only by the toggles, so flags are restored only after a toggle-opened menu closes; a
     * menu opened by dragging leaves them as they are.
     */
    private boolean leftMenuPending;
    private boolean rightMenuPending;
    /**
     * Which side may be dragged open; by default only the left.
     */
    private boolean leftMenuEnabled;
    private boolean rightMenuEnabled;
    /**
     * Last finger position. During a drag, touchX moves with every event, so each move applies
     * only the latest step.
     */
    private float touchX;
    private float touchY;
    private VelocityTracker velocityTracker;
    private Display display;
    private Context context;

    public SlidingMenu(Context context1)
    {
        super(context1);
        isDragging = true;
        leftMenuEnabledSaved = true;
        rightMenuEnabledSaved = false;
        leftMenuPending = false;
        rightMenuPending = false;
        leftMenuEnabled = true;
        rightMenuEnabled = false;
        init(context1);
    }

    public SlidingMenu(Context context1, AttributeSet attributeset)
    {
        super(context1, attributeset);
        isDragging = true;
        leftMenuEnabledSaved = true;
        rightMenuEnabledSaved = false;
        leftMenuPending = false;
        rightMenuPending = false;
        leftMenuEnabled = true;
        rightMenuEnabled = false;
        init(context1);
    }

    public SlidingMenu(Context context1, AttributeSet attributeset, int i)
    {
        super(context1, attributeset, i);
        isDragging = true;
        leftMenuEnabledSaved = true;
        rightMenuEnabledSaved = false;
        leftMenuPending = false;
        rightMenuPending = false;
        leftMenuEnabled = true;
        rightMenuEnabled = false;
        init(context1);
    }

    private void smoothScrollTo(int i)
    {
        int j = contentView.getScrollX();
        int k = contentView.getScrollY();
        // The argument is a horizontal distance from the current scroll position, not a target.
        // For example, -400 from 0 ends at -400, and 400 from -400 ends at 0. Each animation lasts
        // 500 ms.
        scroller.startScroll(j, k, i, contentView.getScrollY(), 500);
        invalidate();
    }

    private void init(Context context1)
    {
        context = context1;
        shadowLayout = new RelativeLayout(context1);
        scroller = new Scroller(getContext());
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // The context must be an Activity, or this cast throws. The screen size is read once and
        // not updated later.
        display = ((Activity)context1).getWindow().getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(screenWidth, screenHeight);
        // Rule 13 is CENTER_IN_PARENT, so the shadow layer fills and centres on the whole screen.
        layoutparams.addRule(13);
        shadowLayout.setLayoutParams(layoutparams);
    }

    private int getLeftMenuWidth()
    {
        // The null fallback of 0 lets the touch maths run with no left menu set; the toggle
        // methods have no such fallback.
        return leftMenuView != null ? leftMenuView.getWidth() : 0;
    }

    private int getRightMenuWidth()
    {
        return rightMenuView != null ? rightMenuView.getWidth() : 0;
    }

    public final void toggleLeftMenu()
    {
        int i = leftMenuView.getWidth();
        int j = contentView.getScrollX();
        // Opens only from fully closed and closes only from fully open (scrollX == -width). While
        // the content rests anywhere in between, nothing happens.
        if(j == 0)
        {
            leftMenuView.setVisibility(0);
            rightMenuView.setVisibility(4);
            smoothScrollTo(-i);
            leftMenuEnabledSaved = leftMenuEnabled;
            rightMenuEnabledSaved = rightMenuEnabled;
            leftMenuPending = true;
            // Only the left side stays draggable while this menu is open.
            setMenuEnabled(true, false);
        } else
        if(j == -i)
        {
            smoothScrollTo(i);
            if(leftMenuPending)
            {
                leftMenuPending = false;
                setMenuEnabled(leftMenuEnabledSaved, rightMenuEnabledSaved);
            }
        }
    }

    public final void setLeftMenu(View view)
    {
        // The menu is 80% of the display width; on a 1080-pixel display that is 864 pixels. Its
        // height is MATCH_PARENT.
        android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams((int)(0.80000000000000004D * (double)display.getWidth()), -1);
        addView(view, layoutparams);
        leftMenuView = view;
    }

    public final void setMenuEnabled(boolean flag, boolean flag1)
    {
        leftMenuEnabled = flag;
        rightMenuEnabled = flag1;
    }

    public final void setRightMenu(View view)
    {
        android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams((int)(0.80000000000000004D * (double)display.getWidth()), -1);
        // Rule 11 is ALIGN_PARENT_RIGHT, so this menu sits under the right edge that a positive
        // scrollX uncovers.
        layoutparams.addRule(11);
        addView(view, layoutparams);
        rightMenuView = view;
    }

    public final boolean isLeftMenuOpen()
    {
        int i = leftMenuView.getWidth();
        int j = contentView.getScrollX();
        // True only when the menu is fully open, so it is false while an animation is still
        // running.
        return j == -i;
    }

    public final void toggleRightMenu()
    {
        int i = rightMenuView.getWidth();
        int j = contentView.getScrollX();
        if(j == 0)
        {
            leftMenuView.setVisibility(4);
            rightMenuView.setVisibility(0);
            smoothScrollTo(i);
            leftMenuEnabledSaved = leftMenuEnabled;
            rightMenuEnabledSaved = rightMenuEnabled;
            rightMenuPending = true;
            setMenuEnabled(false, true);
        } else
        if(j == i)
        {
            smoothScrollTo(-i);
            if(rightMenuPending)
            {
                rightMenuPending = false;
                setMenuEnabled(leftMenuEnabledSaved, rightMenuEnabledSaved);
            }
        }
    }

    public final void setContentView(View view)
    {
        android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(-1, -1);
        android.widget.RelativeLayout.LayoutParams layoutparams1 = new android.widget.RelativeLayout.LayoutParams(screenWidth, screenHeight);
        layoutparams1.addRule(13);
        View view1 = new View(context);
        shadowLayout.addView(view1, layoutparams1);
        // The shadow goes in just below the content. Because bringToFront runs only here, menus
        // added after this call would draw above the content.
        addView(shadowLayout, layoutparams1);
        addView(view, layoutparams);
        contentView = view;
        contentView.bringToFront();
    }

    public void computeScroll()
    {
        // Called by the framework while drawing. Each pass moves the content to the scroller's
        // current point and invalidates again until the animation ends.
        if(!scroller.isFinished() && scroller.computeScrollOffset())
        {
            int i = contentView.getScrollX();
            int j = contentView.getScrollY();
            int k = scroller.getCurrX();
            int l = scroller.getCurrY();
            if((i != k || j != l) && contentView != null)
            {
                contentView.scrollTo(k, l);
                // The shadow trails the content by 20 pixels. At k = -300 it sits at -280, leaving
                // a 20-pixel strip of it beside the content's edge.
                if(k < 0)
                    shadowLayout.scrollTo(k + 20, l);
                else
                    shadowLayout.scrollTo(k - 20, l);
            }
            invalidate();
        }
    }

    public final boolean isRightMenuOpen()
    {
        int i = rightMenuView.getWidth();
        return contentView.getScrollX() == i;
    }

    public boolean onInterceptTouchEvent(MotionEvent motionevent)
    {
        int i = motionevent.getAction();
        float f = motionevent.getX();
        float f1 = motionevent.getY();
        switch(i)
        {
        // ACTION_DOWN: only the enabled side's menu is made visible (4 is INVISIBLE). If both
        // sides are enabled, the right one wins because it is checked last.
        case 0:
            touchX = f;
            touchY = f1;
            isDragging = false;
            if(leftMenuEnabled)
            {
                leftMenuView.setVisibility(0);
                rightMenuView.setVisibility(4);
            }
            if(rightMenuEnabled)
            {
                leftMenuView.setVisibility(4);
                rightMenuView.setVisibility(0);
            }
            break;

        // ACTION_MOVE: a drag starts only when horizontal travel beats both the slop and the
        // vertical travel. It also needs a partly open menu or a finger moving towards the enabled
        // side.
        case 2:
        {
            float f2 = f - touchX;
            float f3 = Math.abs(f2);
            float f4 = Math.abs(f1 - touchY);
            if(f3 > (float)touchSlop && f3 > f4)
            {
                if(leftMenuEnabled)
                {
                    if(contentView.getScrollX() < 0.0F)
                    {
                        isDragging = true;
                        // Resetting the origin makes the drag begin here, so the slop distance is
                        // not applied as a sudden jump.
                        touchX = f;
                    } else
                    if(f2 > 0.0F)
                    {
                        isDragging = true;
                        touchX = f;
                    }
                } else
                if(rightMenuEnabled)
                {
                    if(contentView.getScrollX() > 0.0F)
                    {
                        isDragging = true;
                        touchX = f;
                    } else
                    if(f2 < 0.0F)
                    {
                        isDragging = true;
                        touchX = f;
                    }
                }
            }
            break;
        }

        default:
            break;
        }
        // While this is false, the children keep receiving the gesture.
        return isDragging;
    }

    public boolean onTouchEvent(MotionEvent motionevent)
    {
        // The tracker is obtained once and reused across gestures.
        if(velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(motionevent);
        int i = motionevent.getAction();
        float f = motionevent.getX();
        float f1 = motionevent.getY();
        switch(i)
        {
        case 0:
            if(!scroller.isFinished())
                scroller.abortAnimation();
            touchX = f;
            touchY = f1;
            // With the left menu fully open, a press on the menu area returns false, so this view
            // receives no further events from that gesture.
            if(contentView.getScrollX() == -getLeftMenuWidth() && touchX < (float)getLeftMenuWidth())
                return false;
            if(contentView.getScrollX() == getRightMenuWidth() && touchX > (float)getLeftMenuWidth())
                return false;
            break;

        case 1:
        case 3:
            if(isDragging)
            {
                VelocityTracker velocitytracker = velocityTracker;
                // Units of 100 ms make the ±50 thresholds below mean 500 pixels per second.
                velocitytracker.computeCurrentVelocity(100);
                float f5 = velocitytracker.getXVelocity();
                int k = contentView.getScrollX();
                int j;
                // A fast swipe right opens the left menu fully, and a fast swipe left closes it.
                // Otherwise the content settles to the nearer end. With W = 400 and k = -250, -250
                // < -200, so j = -150 and it ends at -400. With k = -150, j = 150 and it ends at
                // 0.
                if(k <= 0 && leftMenuEnabled)
                {
                    if(f5 > 50F)
                        j = -k - getLeftMenuWidth();
                    else
                    if(f5 < -50F)
                    {
                        j = 0 - k;
                        if(leftMenuPending)
                        {
                            leftMenuPending = false;
                            setMenuEnabled(leftMenuEnabledSaved, rightMenuEnabledSaved);
                        }
                    } else
                    if(k < -getLeftMenuWidth() / 2)
                        j = -k - getLeftMenuWidth();
                    else
                    if(k >= -getLeftMenuWidth() / 2)
                    {
                        j = 0 - k;
                        if(leftMenuPending)
                        {
                            leftMenuPending = false;
                            setMenuEnabled(leftMenuEnabledSaved, rightMenuEnabledSaved);
                        }
                    } else
                    {
                        j = 0;
                    }
                } else
                {
                    j = 0;
                }
                // When k is 0 and both sides are enabled, this block overrides j from the
                // left-side block. Slow releases split at half the width: with W = 400 and k =
                // 100, j = -100 and the menu closes.
                if(k >= 0 && rightMenuEnabled)
                {
                    if(f5 < -50F)
                        j = getRightMenuWidth() - k;
                    else
                    if(f5 > 50F)
                    {
                        j = 0 - k;
                        if(rightMenuPending)
                        {
                            rightMenuPending = false;
                            setMenuEnabled(leftMenuEnabledSaved, rightMenuEnabledSaved);
                        }
                    } else
                    if(k > getRightMenuWidth() / 2)
                        j = getRightMenuWidth() - k;
                    else
                    if(k <= getRightMenuWidth() / 2)
                    {
                        j = 0 - k;
                        if(rightMenuPending)
                        {
                            rightMenuPending = false;
                            setMenuEnabled(leftMenuEnabledSaved, rightMenuEnabledSaved);
                        }
                    }
                }
                smoothScrollTo(j);
            }
            break;

        case 2:
            if(isDragging)
            {
                // A finger moving right gives a negative step, which pushes scrollX further
                // negative towards the left menu.
                float f2 = touchX - f;
                touchX = f;
                float f3 = contentView.getScrollX();
                float f4 = f3 + f2;
                // With only one side enabled, these clamps keep the content from moving towards
                // the other side.
                if(leftMenuEnabled && f4 > 0.0F)
                    f4 = 0.0F;
                if(rightMenuEnabled && f4 < 0.0F)
                    f4 = 0.0F;
                // The far limit is applied only once the content is already on that side. From 0,
                // a 50-pixel move right gives -50 unclamped. From -380, the same move gives -430,
                // which is clamped to -400.
                if(f2 < 0.0F && f3 < 0.0F)
                {
                    float f7 = -getLeftMenuWidth();
                    if(f4 > 0.0F)
                        f4 = 0.0F;
                    else
                    if(f4 < f7)
                        f4 = f7;
                } else
                if(f2 > 0.0F && f3 > 0.0F)
                {
                    float f8 = getRightMenuWidth();
                    if(f4 < 0.0F)
                        f4 = 0.0F;
                    else
                    if(f4 > f8)
                        f4 = f8;
                }
                if(contentView != null)
                {
                    contentView.scrollTo((int)f4, contentView.getScrollY());
                    if(f4 < 0.0F)
                        shadowLayout.scrollTo((int)f4 + 20, contentView.getScrollY());
                    else
                        shadowLayout.scrollTo((int)f4 - 20, contentView.getScrollY());
                }
            }
            break;

        default:
            break;
        }
        // Every event is consumed, so this view keeps the rest of any gesture it accepted.
        return true;
    }

    public void scrollTo(int i, int j)
    {
        super.scrollTo(i, j);
        // This moves the layout's own scroll, not the content's, and requests a redraw that may
        // come from any thread.
        postInvalidate();
    }
}
