/*
 * onMeasure measures each visible child with an unspecified spec, counts how many times the row
 * wraps, and stores the tallest child plus vertical spacing as lineHeight. onLayout then uses
 * lineHeight as the step for every row, so it depends on onMeasure having run first. GONE children
 * take no space in either pass.
 */
package com.talsatec.mtll.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.talsatec.mtll.R;

// Lays children out left to right and wraps to a new row when the width runs out
public class PredicateLayout extends ViewGroup
{
  private int lineHeight;
  private int horizontalSpacing;
  private int verticalSpacing;

  public PredicateLayout(Context context)
  {
    super(context);
  }

  public PredicateLayout(Context context, int horizontalSpacing, int verticalSpacing)
  {
    super(context);
    this.horizontalSpacing = horizontalSpacing;
    this.verticalSpacing = verticalSpacing;
  }

  public PredicateLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PredicateLayout);
    // Styleable indexes 0 and 1 are read into horizontalSpacing and verticalSpacing, each
    // defaulting to 5 pixels.
    this.horizontalSpacing = typedArray.getDimensionPixelSize(0, 5);
    this.verticalSpacing = typedArray.getDimensionPixelSize(1, 5);
  }

  protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams)
  {
    return layoutParams instanceof ViewGroup.LayoutParams;
  }

  protected ViewGroup.LayoutParams generateDefaultLayoutParams()
  {
    return new ViewGroup.LayoutParams(1, 1);
  }

  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    int count = getChildCount();
    int width = right - left - getPaddingLeft() - getPaddingRight();
    int x = getPaddingLeft();
    int y = getPaddingTop();
    for (int i = 0; i < count; i++){
      View child = getChildAt(i);
      if (child.getVisibility() == View.GONE)
        continue;
      int childWidth = child.getMeasuredWidth();
      int childHeight = child.getMeasuredHeight();
      // For example, with no padding, width 100, children 60 wide and spacing 5: the first child
      // sits at x 0; the second would end at 125, so it starts a new row at y plus lineHeight.
      if (x + childWidth > width){
        x = getPaddingLeft();
        y += this.lineHeight;
      }
      child.layout(x, y, x + childWidth, y + childHeight);
      x += this.horizontalSpacing + childWidth;
    }
  }

  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    assert (View.MeasureSpec.getMode(widthMeasureSpec) != 0);
    int width = View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
    int height = View.MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
    int count = getChildCount();
    int x = getPaddingLeft();
    int y = getPaddingTop();
    int rowHeight = 0;
    int rows = 0;
    for (int i = 0; i < count; i++){
      View child = getChildAt(i);
      if (child.getVisibility() == View.GONE)
        continue;
      // makeMeasureSpec(-2, 0) has mode UNSPECIFIED, so each child takes its own preferred size.
      child.measure(View.MeasureSpec.makeMeasureSpec(-2, 0), View.MeasureSpec.makeMeasureSpec(-2, 0));
      int childWidth = child.getMeasuredWidth();
      // One row height serves all rows: the tallest child's height plus verticalSpacing.
      rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + this.verticalSpacing);
      if (x + childWidth > width){
        x = getPaddingLeft();
        rows++;
      }
      x += this.horizontalSpacing + childWidth;
    }
    this.lineHeight = rowHeight;
    // rows counts wraps, so the content spans rows plus one row heights. For example, 2 wraps with
    // rowHeight 40 and no top padding reach 80 here and 120 after the last row is added.
    y += rows * rowHeight;
    int measuredHeight;
    // Mode 0 is UNSPECIFIED, so the content height is used. Mode -2147483648 is AT_MOST, so the
    // content height is used if it is under the limit. Otherwise the spec size is used.
    if (View.MeasureSpec.getMode(heightMeasureSpec) == 0)
      measuredHeight = y + rowHeight;
    else if ((View.MeasureSpec.getMode(heightMeasureSpec) == -2147483648) && (y + rowHeight < height))
      measuredHeight = y + rowHeight;
    else
      measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
    // The measured width is the spec size.
    setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), measuredHeight);
  }
}
