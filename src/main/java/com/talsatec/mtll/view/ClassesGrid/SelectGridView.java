/*
 * Measures the grid against a very large AT_MOST height, so it takes the full height of all its
 * rows instead of scrolling.
 */
package com.talsatec.mtll.view.ClassesGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** The grid of chosen channels; like UnSelectGridView it is as tall as all its rows. */
public class SelectGridView extends GridView {

	public SelectGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting by 2 keeps the size within the 30 bits a MeasureSpec leaves for size; the top
		// two bits hold the mode.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
