/*
 * Tests the picture editor: stepping through a list of pictures, adding words, cropping and
 * saving, the words input screen, and the strip of font samples. Pictures are solid-colour PNGs
 * written to the cache directory, and BitmapUtils holds the list and the current bitmap shared
 * with the screens. Each screen is built on its own, and results are passed on by calling
 * onActivityResult with the other screen's result intent, using request code 4 for words, 5 for
 * crop, 6 for input and 7 after a font download. Background loading is awaited with waitFor.
 */
package com.talsatec.mtll.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.talsatec.mtll.R;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.FileUtils;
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
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DealMainActivityTest {

	/**
	 * A solid 200 by 100 picture, so any pixel read back shows its colour.
	 */
	static String picture(String name, int color) {
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), name).getPath();
		BitmapUtils.saveBitmap(bitmap, path);
		return path;
	}

	/**
	 * Up to 300 rounds of a looper idle and a 10 ms real sleep (about 3 s). The final assert makes
	 * a timeout fail the test.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	/**
	 * Returns once the activity has cleared loadingDialog, that is, once its loading has finished.
	 */
	static DealMainActivity open(Intent intent) throws Exception {
		final DealMainActivity activity = Robolectric.buildActivity(DealMainActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.loadingDialog == null;
			}
		});
		return activity;
	}

	@Test
	public void previousAndNextStopAtTheEndsOfTheList() throws Exception {
		BitmapUtils.setPaths(Arrays.asList(picture("a.png", Color.RED), picture("b.png", Color.GREEN),
				picture("c.png", Color.BLUE)));
		DealMainActivity activity = open(new Intent());
		// curIndex counts from 1, so with three pictures 1 is the first and 3 the last.
		assertEquals(1, activity.curIndex);
		// The ends of the list are marked by removing the click listener rather than disabling the
		// button.
		assertFalse(activity.prevButton.hasOnClickListeners());
		assertTrue(activity.nextButton.hasOnClickListeners());

		activity.nextButton.performClick();
		activity.nextButton.performClick();
		assertEquals(3, activity.curIndex);
		assertFalse(activity.nextButton.hasOnClickListeners());
		// The third picture is the blue one, so pixel (5,5) shows that the current bitmap followed
		// the index.
		assertEquals(Color.BLUE, BitmapUtils.getCurrentBitmap().getPixel(5, 5));

		activity.prevButton.performClick();
		assertEquals(2, activity.curIndex);
		assertTrue(activity.prevButton.hasOnClickListeners());
		assertTrue(activity.nextButton.hasOnClickListeners());
	}

	@Test
	public void wordsCropAndSaveEachChangeTheSavedPicture() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String source = picture("source.png", Color.RED);
		DealMainActivity main = open(new Intent().putExtra("image_path", source));

		// words: the input screen opens first; its answer is drawn on the picture, which save keeps
		final DealWordsActivity words = Robolectric.buildActivity(DealWordsActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(words).peekNextStartedActivity() != null;
			}
		});
		assertEquals(DealInputWordsActivity.class.getName(),
				shadowOf(words).getNextStartedActivity().getComponent().getClassName());
		// Hands the words screen the input screen's answer: the text and align type 2.
		words.onActivityResult(6, Activity.RESULT_OK, new Intent().putExtra("input_words", "早安早安").putExtra("align_type", 2));
		// The view with this id is clicked, and the screen's result intent is then read and passed
		// on.
		words.findViewById(2131165299).performClick();
		Intent wordsResult = shadowOf(words).getResultIntent();
		main.onActivityResult(4, Activity.RESULT_OK, wordsResult);
		// Each accepted edit moves curIndex on by one: 1 after opening, 2 after words, 3 after
		// crop.
		assertEquals(2, main.curIndex);
		Bitmap worded = BitmapUtils.getCurrentBitmap();
		assertEquals(200, worded.getWidth());
		// The width is kept at 200, and the centre pixel is no longer plain red, so the words were
		// drawn there.
		assertNotEquals(Color.RED, worded.getPixel(100, 50));

		// crop: a centred square of 4/5 of the shorter side
		main.findViewById(R.id.crop_btn).performClick();
		final DealCropActivity crop = Robolectric.buildActivity(DealCropActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return crop.cropArea != null;
			}
		});
		crop.findViewById(R.id.crop_confirm_button).performClick();
		assertTrue(crop.isFinishing());
		main.onActivityResult(5, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		assertEquals(3, main.curIndex);

		// save: the edited picture is what the caller gets back
		main.findViewById(R.id.save_btn).performClick();
		Bitmap saved = BitmapUtils.decodeFile(shadowOf(main).getResultIntent().getStringExtra("result_path"));
		// Four fifths of the shorter side, 100, gives an 80 by 80 square.
		assertEquals(80, saved.getWidth());
		assertEquals(80, saved.getHeight());
		assertTrue(main.isFinishing());
	}

	@Test
	public void wordsComeBackWithTheAlignmentChosen() {
		DealInputWordsActivity input = Robolectric.buildActivity(DealInputWordsActivity.class,
				new Intent().putExtra("input_words", "").putExtra("align_type", 3)).setup().get();
		input.findViewById(R.id.input_ok).performClick();
		// Empty words are refused: OK leaves the screen open.
		assertFalse(input.isFinishing());

		input.wordsInput.setText("晚安");
		input.findViewById(R.id.input_draw_align_left).performClick();
		input.findViewById(R.id.input_ok).performClick();
		Intent result = shadowOf(input).getResultIntent();
		assertEquals("晚安", result.getStringExtra("input_words"));
		// Left alignment comes back as 1, replacing the 3 that was passed in.
		assertEquals(1, result.getIntExtra("align_type", 0));
	}

	@Test
	public void theWordsScreenShowsThePictureOverAStripOfSmallFonts() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DealMainActivity main = open(new Intent().putExtra("image_path", picture("fonts.png", Color.RED)));
		main.findViewById(R.id.text_btn).performClick();
		final DealWordsActivity words = Robolectric.buildActivity(DealWordsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(() -> shadowOf(words).peekNextStartedActivity() != null);
		shadowOf(words).getNextStartedActivity(); // the input screen
		words.onActivityResult(6, Activity.RESULT_OK, new Intent().putExtra("input_words", "晚安"));
		// Clicks a view on the words screen by its number id, which brings up the strip of font
		// items read on the next line.
		words.findViewById(2131165411).performClick();
		ViewGroup strip = (ViewGroup) words.findViewById(2131165408);
		// The last item on the strip opens the font download screen.
		strip.getChildAt(strip.getChildCount() - 1).performClick();
		assertEquals(TypefaceDownloadActivity.class.getName(),
				shadowOf(words).getNextStartedActivity().getComponent().getClassName());
		String font = PathUtils.getTypefacePath(BitmapUtils.typefaceUrls[2]);
		FileUtils.writeBytes(new byte[] {1}, font); // what the download leaves
		// Returning from the download rebuilds the strip; the idle runs what that posts.
		words.onActivityResult(7, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		View item = strip.getChildAt(1);
		// Item 1 is now tagged with the downloaded font's path.
		assertEquals(font, item.getTag());
		int canvas = words.findViewById(2131165300).getHeight();
		// Each item must be shorter than half the picture canvas, so the samples stay small beside
		// it.
		assertTrue(canvas > 0 && item.getHeight() > 0 && item.getHeight() < canvas / 2);
	}
}
