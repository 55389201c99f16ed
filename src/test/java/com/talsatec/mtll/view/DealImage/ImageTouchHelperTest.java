/*
 * Drives DealWordsImageView with synthetic touches, then renders its words bitmap onto a base
 * picture through touchHelper.drawOn and reads pixels to find where the words landed. Native
 * graphics mode lets drawn pixels be read back. The view is laid out at 300x300 before its bitmap
 * is set.
 */
package com.talsatec.mtll.view.DealImage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTouchHelperTest {

	/**
	 * Sends one single-pointer event straight to onTouchEvent and recycles it afterwards.
	 */
	static void touch(DealWordsImageView view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	static Bitmap solid(int w, int h, int color) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void wordsStartCentredGoWhereTouchedAndFollowTheFinger() {
		DealWordsImageView view = new DealWordsImageView(RuntimeEnvironment.getApplication(), null);
		view.layout(0, 0, 300, 300);
		view.setBitmap(solid(40, 20, Color.RED));
		Bitmap base = solid(300, 300, Color.WHITE);

		// Before any touch the words sit centred, so pixel 150,150 is red.
		assertEquals(Color.RED, view.touchHelper.drawOn(base, new Matrix()).getPixel(150, 150));

		touch(view, MotionEvent.ACTION_DOWN, 50, 250); // outside the words: they move there
		touch(view, MotionEvent.ACTION_UP, 50, 250);
		// base was reused, yet the earlier red centre is gone, so drawOn returns a new bitmap and
		// leaves base unchanged.
		Bitmap placed = view.touchHelper.drawOn(base, new Matrix());
		assertEquals(Color.RED, placed.getPixel(50, 250));
		assertEquals(Color.WHITE, placed.getPixel(150, 150));

		touch(view, MotionEvent.ACTION_DOWN, 50, 250); // on the words: dragged along
		touch(view, MotionEvent.ACTION_MOVE, 250, 50);
		touch(view, MotionEvent.ACTION_UP, 250, 50);
		Bitmap dragged = view.touchHelper.drawOn(base, new Matrix());
		assertEquals(Color.RED, dragged.getPixel(250, 50));
		assertEquals(Color.WHITE, dragged.getPixel(50, 250));
	}

	@Test
	public void wordsLandOnThePictureAtItsOwnScale() {
		DealWordsImageView view = new DealWordsImageView(RuntimeEnvironment.getApplication(), null);
		view.layout(0, 0, 300, 300);
		view.setBitmap(solid(40, 20, Color.RED));
		Matrix shownAtHalf = new Matrix();
		shownAtHalf.setScale(0.5F, 0.5F); // a 600x600 picture shown in 300x300
		Bitmap result = view.touchHelper.drawOn(solid(600, 600, Color.WHITE), shownAtHalf);
		// The screen centre 150,150 maps to 300,300 on the picture.
		assertEquals(Color.RED, result.getPixel(300, 300));
		assertEquals(Color.RED, result.getPixel(265, 285)); // 40x20 on screen is 80x40 on the picture
		// The 80 px wide words centred at 300 span x 260 to 340, so x 255 stays white.
		assertEquals(Color.WHITE, result.getPixel(255, 300));
	}
}
