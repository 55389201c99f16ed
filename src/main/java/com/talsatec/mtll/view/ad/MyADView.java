/*
 * Shows an ad image read from a file path inside a LinearLayout. A GIF is decoded into an
 * android.graphics.Movie and played in onDraw, which redraws the current frame stretched to the
 * view and then invalidates itself. A GIF whose Movie reports zero duration is shown by a GifView
 * child instead, and a JPG path becomes the background. Touches go to a GestureDetector that is
 * built lazily with an AdGestureListener.
 */
package com.talsatec.mtll.view.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.talsatec.mtll.util.BitmapUtils;

import java.io.FileInputStream;

public class MyADView extends LinearLayout {

	public MyADView(Context context) {
		super(context);
	}

	public MyADView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private Movie movie;

	private long startTime;

	private float scaleX = 0;
	private float scaleY = 0;

	/**
	 * The display is picked by the path's ending, case-sensitively, and a path ending in neither
	 * gif nor jpg does nothing. Any exception, such as a missing file, falls back to decoding the
	 * path as a bitmap background.
	 */
	public final void loadImage(String url) {
		try {
			if (url.endsWith("gif")) {
				movie = Movie.decodeStream(new FileInputStream(url));
				// A layout skips onDraw unless told to draw, and the movie is drawn there.
				setWillNotDraw(false);
				// onDraw takes the elapsed time modulo the duration, so a zero-length movie is
				// cleared and handed to a GifView child that fills the layout.
				if (movie.duration() == 0) {
					movie = null;
					GifView gifview = new GifView(getContext());
					gifview.setFilePath(url);
					gifview.setListener(listener);
					this.addView(gifview, layoutParams);
				}
			} else if (url.endsWith("jpg")) {
				BitmapDrawable d = new BitmapDrawable(BitmapUtils.decodeFile(url));
				setBackgroundDrawable(d);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BitmapDrawable d = new BitmapDrawable(BitmapUtils.decodeFile(url));
			setBackgroundDrawable(d);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		long curTime = SystemClock.uptimeMillis();
		// A zero startTime marks the first draw, and elapsed time is counted from it so playback
		// loops. For example, a 1000 ms movie with 2500 ms elapsed shows offset 500.
		if (startTime == 0) {
			startTime = curTime;
		}
		if (movie != null) {
			int dur = movie.duration();
			int curTimeOffset = (int) ((curTime - startTime) % dur);

			movie.setTime(curTimeOffset);

			// The factors come from the size at the first draw and are kept afterwards. For
			// example, a 480-wide view and a 240-wide movie give scaleX 2.
			if (scaleX == 0) {
				scaleX = (float) getWidth() / (float) movie.width();
			}
			if (scaleY == 0) {
				scaleY = (float) getHeight() / (float) movie.height();
			}

			canvas.scale(scaleX, scaleY);
			movie.draw(canvas, 0, 0);
			// Requesting another draw keeps the animation running for as long as a movie is set.
			this.invalidate();
		}
		super.onDraw(canvas);
	}

	private GestureDetector gestureDetector;

	/**
	 * This listener is read when loadImage builds a GifView, so it must be set before that call to
	 * reach the child.
	 */
	ViewState listener;
	private Context context;
	private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

	public final void setListener(ViewState listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector is built on the first touch and reused, and every event is passed to it
		// with its result returned.
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(context,
					new AdGestureListener(this));
		}
		return gestureDetector.onTouchEvent(event);
	}
}
