/*
 * ImageView that draws with its four corners cut into quarter-ellipse curves. The view is first
 * drawn into an offscreen bitmap, each corner's outer region is erased there with a DST_OUT mask,
 * and the result is copied to the real canvas. Corner radii come from XML attributes, or are 5
 * scaled by screen density when the view is built without attributes.
 */
package com.talsatec.mtll.main.coustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talsatec.mtll.R;

public class RoundAngleImageView extends ImageView {

	/**
	 * Vertical corner radius in pixels. The XML path keeps the default 5 unscaled, and the
	 * code-only path multiplies it by density.
	 */
	private int cornerHeight = 5;

	private int cornerWidth = 5;

	private Paint maskPaint;

	private Paint bitmapPaint;

	public RoundAngleImageView(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public RoundAngleImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initAttributes(context, attributeSet);
	}

	public RoundAngleImageView(Context context, AttributeSet attributeSet,
			int defStyle) {
		super(context, attributeSet, defStyle);
		initAttributes(context, attributeSet);
	}

	private void initAttributes(Context context, AttributeSet attributeSet) {
		if (attributeSet != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
					R.styleable.RoundAngleImageView);
			// Indexes 0 and 1 follow the styleable's attribute order; a missing attribute keeps 5
			// raw pixels.
			cornerWidth = typedArray.getDimensionPixelSize(0, cornerWidth);
			cornerHeight = typedArray.getDimensionPixelSize(1, cornerHeight);
		} else {
			final float density = context.getResources().getDisplayMetrics().density;
			// Treats 5 as dp: at a density of 3.0, both radii become 15 pixels.
			cornerWidth = (int) (cornerWidth * density);
			cornerHeight = (int) (cornerHeight * density);
		}

		maskPaint = new Paint();
		maskPaint.setColor(0XFFFFFFFF);
		maskPaint.setAntiAlias(true);
		// DST_OUT clears destination pixels wherever the mask paints, by the mask's alpha, and the
		// fully opaque color makes the cut complete.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		bitmapPaint = new Paint();
		// No transfer mode, so the finished bitmap is drawn over the canvas normally.
		bitmapPaint.setXfermode(null);
	}

	public void draw(Canvas canvas) {
		// Drawing into a separate ARGB bitmap gives the erased corners real transparency before
		// anything reaches the screen.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas2 = new Canvas(bitmap);

		super.draw(canvas2);

		Path path1 = new Path();
		// Each path runs from a side point to the corner, then to the other side point, then back
		// along the arc, enclosing only the area outside the curve. Here the top-left arc starts
		// at the top (-90 degrees) and sweeps -90 to the left edge.
		path1.moveTo(0, cornerHeight);
		path1.lineTo(0, 0);
		path1.lineTo(cornerWidth, 0);
		path1.arcTo(new RectF(0, 0, cornerWidth * 2, cornerHeight * 2), -90, -90);
		path1.close();
		canvas2.drawPath(path1, maskPaint);

		Path path2 = new Path();
		path2.moveTo(getWidth(), cornerHeight);
		path2.lineTo(getWidth(), 0);
		path2.lineTo(getWidth() - cornerWidth, 0);
		path2.arcTo(new RectF(getWidth() - cornerWidth * 2, 0, getWidth(),
				cornerHeight * 2 + 0), -90, 90);
		path2.close();
		canvas2.drawPath(path2, maskPaint);

		Path path3 = new Path();
		path3.moveTo(0, getHeight() - cornerHeight);
		path3.lineTo(0, getHeight());
		path3.lineTo(cornerWidth, getHeight());
		path3.arcTo(new RectF(0, getHeight() - cornerHeight * 2, cornerWidth * 2
				+ 0, getHeight()), 90, 90);
		path3.close();
		canvas2.drawPath(path3, maskPaint);

		Path path4 = new Path();
		path4.moveTo(getWidth() - cornerWidth, getHeight());
		path4.lineTo(getWidth(), getHeight());
		path4.lineTo(getWidth(), getHeight() - cornerHeight);
		path4.arcTo(new RectF(getWidth() - cornerWidth * 2, getHeight()
				- cornerHeight * 2, getWidth(), getHeight()), 0, 90);
		path4.close();
		canvas2.drawPath(path4, maskPaint);

		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		// The bitmap is freed right after use, and a new one is created on every draw.
		bitmap.recycle();
	}

}
