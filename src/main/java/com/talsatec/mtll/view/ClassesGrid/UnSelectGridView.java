/*
 * Grid view measured at its full content height, so all rows show at once.
 */
package com.talsatec.mtll.view.ClassesGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class UnSelectGridView extends GridView {

	public UnSelectGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {// 使GridView高度完全展开，显示所有行
		// MAX_VALUE >> 2 is the largest size a measure spec can hold; AT_MOST with it lets every
		// row fit.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
