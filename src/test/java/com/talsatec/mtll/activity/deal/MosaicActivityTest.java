/*
 * Robolectric test for MosaicActivity, and home of the waitFor and touch helpers that the other
 * deal tests reuse. It saves a striped 200x100 picture, drags a horizontal stroke across the
 * mosaic view, calls done, and reads back the picture saved under PathUtils.IMAGE_DIR. On the
 * stroke, neighbouring stripes must be merged; away from it they must be left as they were.
 */
package com.talsatec.mtll.activity.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MosaicActivityTest {

	/**
	 * Up to 300 rounds of idling the main looper and sleeping 10 ms, about 3 s in all. It returns
	 * silently on timeout, so the assertions that follow are what fail.
	 */
	static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/**
	 * Down time and event time are the same and metaState is 0. The event goes straight to
	 * onTouchEvent, skipping dispatch, and is recycled once the view has handled it.
	 */
	static void touch(android.view.View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	@Test
	public void aStrokeMosaicsThatPartOfTheSavedPicture() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 2-px stripes: the 20-px mosaic turns them into solid cells
		Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// (x / 2) % 2 switches colour every two columns. For example, 100 / 2 = 50 is even, so it
		// is black, and 102 / 2 = 51 is odd, so it is white. The two probe columns therefore
		// differ in the source.
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 100; y++)
				source.setPixel(x, y, (x / 2) % 2 == 0 ? Color.BLACK : Color.WHITE);
		String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mosaic_source.png").getPath();
		BitmapUtils.saveBitmap(source, path);

		final MosaicActivity activity = Robolectric.buildActivity(MosaicActivity.class,
				new Intent().putExtra("image_path", path)).setup().get();
		// The stroke below is given in picture pixels, so the test waits until the view's width
		// equals the picture's 200.
		waitFor(() -> activity.mosaicBitmap != null && activity.mosaicView.getLayoutParams().width == 200);
		ShadowLooper.idleMainLooper();

		// The stroke runs along row 50 from x 20 to 180, crossing both probe columns 100 and 102;
		// row 5 lies far enough away to be left alone.
		touch(activity.mosaicView, MotionEvent.ACTION_DOWN, 20, 50);
		touch(activity.mosaicView, MotionEvent.ACTION_MOVE, 100, 50);
		touch(activity.mosaicView, MotionEvent.ACTION_MOVE, 180, 50);
		touch(activity.mosaicView, MotionEvent.ACTION_UP, 180, 50);
		activity.done(null);
		waitFor(() -> shadowOf(activity).getResultIntent() != null);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String saved = shadowOf(activity).getResultIntent().getStringExtra("image_path");
		assertTrue(saved.startsWith(PathUtils.IMAGE_DIR));
		Bitmap result = BitmapUtils.decodeFile(saved);
		assertEquals(200, result.getWidth());
		// on the stroke two neighbouring stripes now share one colour; off it the stripes stay
		assertEquals(Color.red(result.getPixel(100, 50)) > 128, Color.red(result.getPixel(102, 50)) > 128);
		assertTrue((Color.red(result.getPixel(100, 5)) > 128) != (Color.red(result.getPixel(102, 5)) > 128));
	}
}
