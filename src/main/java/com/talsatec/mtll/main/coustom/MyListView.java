/*
 * Makes the list report the full height of all its rows, so an enclosing ScrollView does the
 * scrolling instead.
 */
package com.talsatec.mtll.main.coustom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** ListView for use inside a ScrollView: it is as tall as all its rows and never scrolls itself. */
public class MyListView extends ListView {

	public MyListView(Context context) {
		super(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a huge size makes ListView measure every row. The shift by 2 keeps the size
		// out of the two top bits, which MeasureSpec uses for the mode.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
