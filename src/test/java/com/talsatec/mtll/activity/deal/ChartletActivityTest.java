/*
 * Robolectric tests for ChartletActivity, the sticker editor. open() writes a solid 200x200
 * picture to the cache dir, launches the activity on it through the image_path extra, and waits
 * until the bitmap is loaded and the loading dialog has closed. One test places a sticker, calls
 * done and checks the saved picture in PathUtils.IMAGE_DIR. The other checks that a marked sticker
 * picked by a non-VIP user shows tipView and sets no result. waitFor comes from MosaicActivityTest
 * and the colour distance from WordsActivityTest.
 */
package com.talsatec.mtll.activity.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import com.talsatec.mtll.app.MTApplication;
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
@Config(application = MTApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartletActivityTest {

	static ChartletActivity open(int color) throws Exception {
		// Storage is reported as mounted before the activity is built, so storage checks made
		// while it starts see it as available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap source = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		source.eraseColor(color);
		String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chartlet_source.png").getPath();
		BitmapUtils.saveBitmap(source, path);
		final ChartletActivity activity = Robolectric.buildActivity(ChartletActivity.class,
				new Intent().putExtra("image_path", path)).setup().get();
		MosaicActivityTest.waitFor(() -> activity.bitmap != null && !activity.loadingDialog.isShowing());
		// One more idle runs anything posted while the dialog was closing, so the clicks below
		// reach views that are already in place.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void aStickerIsDrawnIntoTheSavedPicture() throws Exception {
		final ChartletActivity activity = open(Color.rgb(40, 90, 160));
		activity.findViewById(2131231100).performClick(); // the first sticker of the first strip
		activity.done(null);
		MosaicActivityTest.waitFor(() -> shadowOf(activity).getResultIntent() != null);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String saved = shadowOf(activity).getResultIntent().getStringExtra("image_path");
		assertTrue(saved.startsWith(PathUtils.IMAGE_DIR));
		Bitmap result = BitmapUtils.decodeFile(saved);
		assertEquals(200, result.getWidth());
		// Every fourth pixel is sampled, 50 by 50 = 2500 points. More than 20 of them differing by
		// over 60 from the background means a sticker was drawn, while pixel (1,1) staying within
		// 8 shows that the corner kept the background after saving.
		int changed = 0;
		for (int x = 0; x < 200; x += 4)
			for (int y = 0; y < 200; y += 4)
				if (WordsActivityTest.distance(result.getPixel(x, y), Color.rgb(40, 90, 160)) > 60)
					changed++;
		assertTrue("sticker pixels: " + changed, changed > 20);
		assertTrue(WordsActivityTest.distance(result.getPixel(1, 1), Color.rgb(40, 90, 160)) < 8);
	}

	@Test
	public void aGatedStickerAsksNonVipUsersToShareFirst() throws Exception {
		ChartletActivity activity = open(Color.WHITE);
		assertEquals(View.VISIBLE, activity.findViewById(2131231126).getVisibility()); // its mark, for a user who is not VIP
		activity.findViewById(2131231125).performClick();
		activity.done(null);
		assertEquals(View.VISIBLE, activity.tipView.getVisibility());
		assertEquals(null, shadowOf(activity).getResultIntent());
	}
}
