/*
 * A ListView whose rows can slide sideways to reveal a menu, passing touch events to the row under
 * the finger. Every adapter set on it is wrapped in a SwipeMenuAdapter. onTouchEvent keeps state
 * between events: the down point, the touched position, the row being swiped and a three-way swipe
 * state. A down picks the row, or closes a menu left open on another row. Moves decide between
 * swipe and scroll by comparing travel with the thresholds that init converts from dp to pixels.
 * While a row is swiping, the list itself gets cancelled events. The listeners and interpolators
 * are only stored here and exposed through fields and getters.
 */
package com.talsatec.mtll.main.coustom.SwipeMenu;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

    /**
     * Told when a button of an open row's menu is tapped.
     */
    public interface OnSwipeListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Fills the menu of each new row.
     */
    public interface OnMenuCreateListener {
        void create(SwipeMenu menu);
    }

    /**
     * Swipe state listener type; the list keeps one but tells it nothing.
     */
    public interface SwipeStateListener {
    }

    /**
     * Vertical distance, in pixels, after which a move counts as a scroll.
     */
    private int verticalThreshold;

    /**
     * Horizontal distance, in pixels, after which a move starts a swipe.
     */
    private int horizontalThreshold;

    /**
     * List position of the current touch.
     */
    private int touchPosition;

    /**
     * X of the down event.
     */
    private float downX;

    /**
     * Y of the down event.
     */
    private float downY;

    /**
     * Swipe state: 0 undecided, 1 swiping, 2 scrolling.
     */
    private int swipeState;

    /**
     * Current swipe item.
     */
    SwipeMenuItemView swipeItem;

    /**
     * Swipe listener.
     */
    OnSwipeListener swipeListener;

    /**
     * Menu creator.
     */
    OnMenuCreateListener menuCreator;

    /**
     * Open interpolator.
     */
    private Interpolator openInterpolator;

    /**
     * Close interpolator.
     */
    private Interpolator closeInterpolator;

    /**
     * Swipe state listener.
     */
    private SwipeStateListener swipeStateListener;

    /**
     * Converts dp to pixels.
     */
    private int dpToPx(int dp) {
        // applyDimension multiplies by the display density, so 3 dp at a density of 2.0 becomes 6
        // px. The int cast drops the fraction, so 4.5 px becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getContext().getResources().getDisplayMetrics());
    }

    public SwipeMenuListView(Context context) {
        super(context);
        // The thresholds are set in dp (5 vertical, 3 horizontal) before init, which overwrites
        // them with pixel values.
        this.verticalThreshold = 5;
        this.horizontalThreshold = 3;
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.verticalThreshold = 5;
        this.horizontalThreshold = 3;
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.verticalThreshold = 5;
        this.horizontalThreshold = 3;
        init();
    }

    /**
     * Converts the thresholds to pixels and resets the swipe state.
     */
    private void init() {
        // Each call converts whatever the fields hold now, so init must run exactly once per
        // instance. A second call would scale values that are already in pixels.
        horizontalThreshold = dpToPx(horizontalThreshold);
        verticalThreshold = dpToPx(verticalThreshold);
        swipeState = 0;
    }

    /**
     * Returns the close interpolator.
     *
     * @return the close interpolator.
     */
    public final Interpolator getCloseInterpolator() {
        return this.closeInterpolator;
    }

    /**
     * Set the menu creator.
     *
     * @param menuCreator menu creator
     */
    public final void setMenuCreator(OnMenuCreateListener menuCreator) {
        this.menuCreator = menuCreator;
    }

    /**
     * Set swipe listener.
     *
     * @param onSwipeListener swipe listener
     */
    public final void setSwipeListener(OnSwipeListener onSwipeListener) {
        this.swipeListener = onSwipeListener;
    }

    /**
     * Returns the open interpolator.
     *
     * @return the open interpolator
     */
    public final Interpolator getOpenInterpolator() {
        return this.openInterpolator;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consume = true;
        // Events other than a down reach the swipe logic only while a row is tracked. With no
        // swipe row they go straight to the ListView.
        if(event.getAction() == 0 || swipeItem != null) {
            int action = MotionEventCompat.getActionMasked(event);
            int previousPosition;
            float distanceY;
            float distanceX;

            switch(event.getAction()) {
                // ACTION_DOWN: record the start point, reset the state and find the touched row.
                case 0:
                    previousPosition = this.touchPosition;
                    this.downX = event.getX();
                    this.downY = event.getY();
                    this.swipeState = 0;
                    // pointToPosition returns INVALID_POSITION (-1) when the point is over no row.
                    // The child lookup then finds nothing, and no swipe row is set.
                    this.touchPosition = this.pointToPosition((int)event.getX(), (int)event.getY());
                    // A new touch on the same row whose menu is open keeps that row in swipe mode,
                    // so the finger can drag the menu shut. The event is consumed without reaching
                    // the list.
                    if(this.touchPosition == previousPosition && this.swipeItem != null && this.swipeItem.isOpen()) {
                        this.swipeState = 1;
                        this.swipeItem.onSwipe(event);
                        return consume;
                    } else {
                        // The child index is relative to the first visible row: touching position
                        // 12 while position 10 is at the top gives child 2.
                        View childView = this.getChildAt(this.touchPosition - this.getFirstVisiblePosition());
                        // A touch on any other row while a menu is open only closes that menu. The
                        // swipe row is dropped and this down goes to the list as an ordinary
                        // touch.
                        if(this.swipeItem != null && this.swipeItem.isOpen()) {
                            this.swipeItem.closeMenu();
                            this.swipeItem = null;
                            return super.onTouchEvent(event);
                        }

                        // Rows not built as SwipeMenuItemView, and touches outside any row, leave
                        // no swipe row, so later moves and ups skip the swipe logic.
                        this.swipeItem = childView instanceof SwipeMenuItemView ? (SwipeMenuItemView)childView : null;

                        if(this.swipeItem != null) {
                            this.swipeItem.onSwipe(event);
                        }
                    }
                    break;
                // ACTION_UP only needs handling here after a swipe has started.
                case 1:
                    if(this.swipeState == 1) {
                        if(this.swipeItem != null) {
                            // The row settles its menu on the up. If the menu ends up closed, the
                            // position and row are forgotten so the next down starts fresh.
                            this.swipeItem.onSwipe(event);
                            if(!this.swipeItem.isOpen()) {
                                this.touchPosition = -1;
                                this.swipeItem = null;
                            }
                        }

                        if(this.swipeStateListener != null) {
                            SwipeStateListener listener = this.swipeStateListener;
                            int position = this.touchPosition;
                        }

                        // The list receives the up as a cancel, so a swipe never also counts as a
                        // row click.
                        event.setAction((MotionEvent.ACTION_CANCEL));
                        super.onTouchEvent(event);
                        return consume;
                    }
                    break;
                // ACTION_MOVE: both distances are measured from the down point, not from the
                // previous move.
                case 2:
                    distanceY = Math.abs(event.getY() - this.downY);
                    distanceX = Math.abs(event.getX() - this.downX);
                    if(this.swipeState == 1) {
                        if(this.swipeItem != null) {
                            this.swipeItem.onSwipe(event);
                        }

                        // Clearing the selector state removes any pressed highlight the list drew
                        // on the row.
                        this.getSelector().setState(new int[]{0});
                        // Cancelling the move keeps the list from scrolling while a row slides.
                        event.setAction((MotionEvent.ACTION_CANCEL));
                        super.onTouchEvent(event);
                        return consume;
                    } else if(this.swipeState == 0) {
                        // Vertical travel is checked first. At density 2 the thresholds are 10 px
                        // and 6 px, so a move of 12 px down and 20 px across becomes a scroll
                        // (state 2), and this gesture can no longer turn into a swipe.
                        if(Math.abs(distanceY) > (float)this.verticalThreshold) {
                            this.swipeState = 2;
                        } else if(distanceX > (float)this.horizontalThreshold) {
                            this.swipeState = 1;
                            if(this.swipeStateListener != null) {
                                SwipeStateListener listener = this.swipeStateListener;
                                int position = this.touchPosition;
                            }
                        }
                    }
                    break;
            }

            // Undecided and scrolling gestures, and downs that picked a new row, also reach the
            // ListView so it scrolls and clicks as usual.
            consume = super.onTouchEvent(event);
        } else {
            consume = super.onTouchEvent(event);
        }

        return consume;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The wrapper gets this list and the context along with the caller's adapter, so the list
        // holds the wrapper rather than the adapter that was passed in.
        super.setAdapter(new SwipeMenuAdapter(this, this.getContext(), adapter));
    }
}
