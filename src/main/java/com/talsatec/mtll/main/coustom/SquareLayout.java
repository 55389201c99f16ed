/*
 * RelativeLayout that forces itself and its children into a square whose side is the width it is
 * given.
 */
package com.talsatec.mtll.main.coustom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 方形的RelativeLayout（自定义view）
 *
 */
public class SquareLayout extends RelativeLayout {

	public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with 0 takes the spec's size for EXACTLY or AT_MOST and 0 for
        // UNSPECIFIED.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidthSize = getMeasuredWidth();
        int childheightSize = getMeasuredHeight();
        
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        // Passing the width spec as the height makes both sides equal: a width of 300 px yields a
        // 300 by 300 layout, whatever height the parent offered.
        heightMeasureSpec = widthMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
