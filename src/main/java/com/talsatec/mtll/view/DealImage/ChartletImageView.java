/*
 * Image view carrying a sticker picture that the finger drags, turns and scales; ImageTouchHelper
 * holds the picture and its placement matrix and does all drawing and touch handling.
 */
package com.talsatec.mtll.view.DealImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.talsatec.mtll.view.DealImage.DealWordsImageView.ImageTouchHelper;

public class ChartletImageView extends ImageView {
	private Context context;
	public ImageTouchHelper touchHelper;

	public ChartletImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchHelper = new ImageTouchHelper(this);
		this.context = context;
	}

	/**
	 * Setting a picture resets the helper's matrix, so a new sticker starts centred and unscaled
	 * on the next draw.
	 */
	public final void setBitmapResource(int resId) {
		touchHelper.setBitmap(BitmapFactory.decodeResource(context
				.getResources(), resId));
		invalidate();
		System.gc();
	}

	public final void setBitmap(Bitmap bitmap) {
		touchHelper.setBitmap(bitmap);
		invalidate();
		System.gc();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (touchHelper != null) {
			touchHelper.draw(canvas, true);
		}
	}

	/**
	 * Returning true claims the whole gesture so move and up events keep arriving; a failure in
	 * the helper is dropped.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			touchHelper.onTouch(event);
		} catch (Exception e) {
		}
		return true;
	}

}
