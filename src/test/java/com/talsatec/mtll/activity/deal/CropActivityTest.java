/*
 * Robolectric tests for the crop screens, all driven by the 200x100 red-and-blue picture that
 * picture() writes to the cache dir. crop() builds the launch intent with image_path and
 * return-data. The tests then poll the main looper until the activity has built its crop helper
 * (cropRectProvider or cropHighlight) before they read or move the box. A confirmed crop must come
 * back as RESULT_OK with an image_path under PathUtils.IMAGE_DIR and the box's size, while a
 * missing file must finish the activity with no result.
 */
package com.talsatec.mtll.activity.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

	/** A 200x100 picture, red on the left half and blue on the right, saved as a file. */
	static String picture() {
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		// The blue rectangle covers x 100 to 200, so the colour split falls exactly at the middle
		// column.
		canvas.drawRect(100, 0, 200, 100, blue);
		String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop_source.png").getPath();
		BitmapUtils.saveBitmap(bitmap, path);
		return path;
	}

	static Intent crop(String path) {
		return new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).putExtra("image_path", path)
				.putExtra("return-data", true);
	}

	@Test
	public void cropOfThePictureLandsInTheImageFolder() throws Exception {
		CropActivity activity = Robolectric.buildActivity(CropActivity.class, crop(picture())).setup().get();
		// The box only exists once the picture has loaded, so the loop idles up to 200 times, 10
		// ms apart. With a shorter side of 100 the first box is 80 square, at left (200 - 80) / 2
		// = 60 and top (100 - 80) / 2 = 10.
		for (int i = 0; i < 200 && activity.cropRectProvider == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// the first box: a centred square of 4/5 of the shorter side, inside the picture
		assertEquals(new Rect(60, 10, 140, 90), activity.cropRectProvider.getCropRect());

		activity.findViewById(2131231269).performClick();

		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String path = result.getStringExtra("image_path");
		assertTrue(path.startsWith(PathUtils.IMAGE_DIR));
		Bitmap cropped = BitmapUtils.decodeFile(path);
		assertEquals(80, cropped.getWidth());
		assertEquals(80, cropped.getHeight());
		// saved as JPEG: colours within a few steps
		assertTrue(Color.red(cropped.getPixel(10, 40)) > 240 && Color.blue(cropped.getPixel(10, 40)) < 16);
		assertTrue(Color.blue(cropped.getPixel(70, 40)) > 240 && Color.red(cropped.getPixel(70, 40)) < 16);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cropWithoutAPictureIsRefused() {
		// No file exists at this path. The activity must finish during setup with the failure
		// toast and never build a crop box, though its image view is still created.
		CropActivity activity = Robolectric.buildActivity(CropActivity.class, crop("/no/such/picture.jpg")).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals("图片加载失败", ShadowToast.getTextOfLatestToast());
		assertNull(activity.cropRectProvider);
		assertNull(shadowOf(activity).getResultIntent());
		assertNotNull(activity.cropImageView);
	}

	@Test
	public void wallpaperCropKeepsItsSquareAndLandsInTheImageFolder() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpaperActivity.class)
				.putExtra("image_path", picture()).putExtra("return-data", true).putExtra("maintain_aspect_ratio", true);
		WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
		for (int i = 0; i < 200 && activity.cropHighlight == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// Dragging the right edge by 1000 px, far past the 200 px picture, checks the clamping:
		// the box must stay square and inside (0,0,200,100).
		activity.cropHighlight.handleMotion(com.talsatec.mtll.view.crop.CropHighlight.GROW_RIGHT_EDGE, 1000, 0);
		Rect box = activity.cropHighlight.getCropRect();
		assertEquals(box.width(), box.height());
		assertTrue(new Rect(0, 0, 200, 100).contains(box));

		activity.findViewById(com.talsatec.mtll.R.id.okBtn).performClick();
		String path = shadowOf(activity).getResultIntent().getStringExtra("image_path");
		assertTrue(path.startsWith(PathUtils.IMAGE_DIR));
		// The saved width must equal the box width, so the crop is written at the box's own pixel
		// size.
		assertEquals(box.width(), BitmapUtils.decodeFile(path).getWidth());
	}
}
