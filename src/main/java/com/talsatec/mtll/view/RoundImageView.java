/*
 * Builds a circle path on each draw and clips the canvas to it around the ImageView's normal
 * drawing.
 */
package com.talsatec.mtll.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView whose picture is cut to the largest circle that fits in it (round avatars). */
public class RoundImageView extends ImageView {
	private final Path clip = new Path();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clip.reset();
		// The circle is centred with a radius of half the shorter side, so a 120x80 view gets
		// radius 40 at (60, 40).
		clip.addCircle(getWidth() / 2F, getHeight() / 2F, Math.min(getWidth(), getHeight()) / 2F, Path.Direction.CW);
		// Saving and restoring keeps the clip from reaching whatever the view draws after onDraw.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
