package com.talsatec.mtll.view.DealImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DealWordsImageView extends ImageView {
	private Context context;
	public ImageTouchHelper touchHelper;
	private PullListener listener;

	public DealWordsImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchHelper = new ImageTouchHelper(this);
		this.context = context;
	}

	public final void setBitmap(Bitmap bitmap) {
		touchHelper.setBitmap(bitmap);
		invalidate();
		System.gc();
	}

	public final void setListener(PullListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns false only when a listener is set and the load for layout 2130903122 yields null;
	 * without a listener nothing loads and it still returns true.
	 */
	public final boolean tryShowView(String name, int img, int layout,
			int fontColor, String end) {
		if (2130903122 == layout) {
			if (listener != null) {
				if(LoadListener.load(context, name, img, fontColor, end) == null){
					return false;
				}else{
					listener.onLoaded(LoadListener.load(context, name, img, fontColor, end));
				}
			}
		} else {
			if (listener != null) {
				View view = LoadListener.load(context, name, img, layout,
						fontColor, end);
				listener.onLoaded(view);
			}
			// Only layouts other than 2130903122 clear the helper's bitmap; that layout keeps the
			// current one.
			touchHelper.setBitmap(null);
		}
		invalidate();
		System.gc();
		return true;
	}

	/**
	 * Same steps as tryShowView, without reporting whether the load succeeded.
	 */
	public final void showView(String name, int img, int layout, int fontColor,
			String end) {
		if (2130903122 == layout) {
			if (listener != null) {
				if(LoadListener.load(context, name, img, fontColor, end) == null){
					return ;
				}else{
					listener.onLoaded(LoadListener.load(context, name, img, fontColor, end));
				}
			}
		} else {
			if (listener != null) {
				View view = LoadListener.load(context, name, img, layout,
						fontColor, end);
				listener.onLoaded(view);
			}
			touchHelper.setBitmap(null);
		}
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

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// The listener hears every touch before the helper, even if the helper then throws.
			if (listener != null) {
				listener.onTouch();
			}
			touchHelper.onTouch(event);
		} catch (Exception e) {
		}
		return true;
	}
}
