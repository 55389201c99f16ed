/*
 * Horizontal scroll view that snaps to one of its two ends when a touch is released or cancelled.
 * onTouchEvent works out the scroll range from the first child's width, jumps to the nearer end,
 * and then passes the event to the base class.
 */
package com.talsatec.mtll.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ItemHorizontalScroll extends HorizontalScrollView
{
  private int scrollRange;
  private OnItemScrollListener scrollListener;

  public ItemHorizontalScroll(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public ItemHorizontalScroll(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public ItemHorizontalScroll(Context context)
  {
    super(context);
  }

  protected void onScrollChanged(int l, int t, int oldl, int oldt)
  {
    super.onScrollChanged(l, t, oldl, oldt);
    if (this.scrollListener != null)
    {
      OnItemScrollListener listener = this.scrollListener;
    }
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    switch (event.getAction())
    {
    // Action 1 is ACTION_UP and 3 is ACTION_CANCEL.
    case 1:
    case 3:
      // On release or cancel, snap to whichever end is nearer
      this.scrollRange = Math.abs(getWidth() - getChildAt(0).getWidth());
      // For example, a view 300 wide with a child 900 wide gives a range of 600: scrolled to 250
      // it jumps to 0, and scrolled to 350 it jumps to 600.
      if (getScrollX() < this.scrollRange / 2)
        scrollTo(0, 0);
      else
        scrollTo(this.scrollRange, 0);
      break;
    default:
      break;
    }
    return super.onTouchEvent(event);
  }

  /** The scroll listener type of this view; no member of it is called. */
  interface OnItemScrollListener
  {
  }
}
