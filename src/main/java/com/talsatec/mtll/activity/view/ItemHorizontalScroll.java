package com.talsatec.mtll.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ItemHorizontalScroll extends HorizontalScrollView
{
  private int scrollRange;
  private OnItemScrollListener scrollListener;

  public ItemHorizontalScroll(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
  }

  public ItemHorizontalScroll(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
  }

  public ItemHorizontalScroll(Context paramContext)
  {
    super(paramContext);
  }

  protected void onScrollChanged(int l, int t, int oldl, int oldt)
  {
    super.onScrollChanged(l, t, oldl, oldt);
    if (this.scrollListener != null)
    {
      OnItemScrollListener listener = this.scrollListener;
    }
  }

  public boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    switch (paramMotionEvent.getAction())
    {
    case 1:
    case 3:
      // On release or cancel, snap to whichever end is nearer
      this.scrollRange = Math.abs(getWidth() - getChildAt(0).getWidth());
      if (getScrollX() < this.scrollRange / 2)
        scrollTo(0, 0);
      else
        scrollTo(this.scrollRange, 0);
      break;
    default:
      break;
    }
    return super.onTouchEvent(paramMotionEvent);
  }

  /** The scroll listener type of this view; no member of it is called. */
  interface OnItemScrollListener
  {
  }
}
