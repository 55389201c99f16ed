/*
 * Robolectric tests for WordsActivity, which puts typed words onto a picture. Once the picture
 * loads, the activity starts WordsInputActivity by itself. The tests take that intent and feed
 * back a result with receiveResult as if the input screen had closed. The first test confirms a
 * style and saves, then checks the text in the saved picture. The second cancels before any style
 * is confirmed, checks that the default layout stays, and that reopening the input carries the
 * last words instead of init_text.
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
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.talsatec.mtll.R;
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
public class WordsActivityTest {

	@Test
	public void typedWordsAreDrawnIntoTheSavedPicture() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap source = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.rgb(40, 90, 160));
		String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "words_source.png").getPath();
		BitmapUtils.saveBitmap(source, path);

		final WordsActivity activity = Robolectric.buildActivity(WordsActivity.class,
				new Intent().putExtra("image_path", path)).setup().get();
		MosaicActivityTest.waitFor(() -> activity.dealImageView != null);
		// the words input opens by itself once the picture is loaded
		Intent input = shadowOf(activity).getNextStartedActivity();
		assertEquals(WordsInputActivity.class.getName(), input.getComponent().getClassName());

		// receiveResult hands these extras to the activity as a RESULT_OK reply to the very intent
		// it started, which makes the style popup appear.
		Intent typed = new Intent().putExtra("input_words", "你好世界").putExtra("align_type", Gravity.CENTER);
		shadowOf(activity).receiveResult(input, Activity.RESULT_OK, typed);
		assertEquals(View.VISIBLE, activity.popupLayout.getVisibility());
		ShadowLooper.idleMainLooper();
		// wordsDone closes the popup. Saving then goes through the save button, and its result is
		// polled for because it may arrive after the click returns.
		activity.wordsDone(null);
		assertEquals(View.GONE, activity.popupLayout.getVisibility());

		activity.findViewById(R.id.save_button_id).performClick();
		MosaicActivityTest.waitFor(() -> shadowOf(activity).getResultIntent() != null);

		String saved = shadowOf(activity).getResultIntent().getStringExtra("image_path");
		assertTrue(saved.startsWith(PathUtils.IMAGE_DIR));
		Bitmap result = BitmapUtils.decodeFile(saved);
		assertEquals(200, result.getWidth());
		// The background is rgb(40,90,160). A channel-sum distance over 60 at the centre means
		// text covers it, while the corner must stay within 8.
		assertTrue(distance(source.getPixel(100, 100), result.getPixel(100, 100)) > 60); // the words sit in the middle
		assertTrue(distance(source.getPixel(2, 2), result.getPixel(2, 2)) < 8); // saved as JPEG: within a few steps
	}

	@Test
	public void cancellingTheFirstStyleKeepsTheDefaultAndTheInputReopensWithTheWords() throws Exception {
		Bitmap source = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "words_cancel.png").getPath();
		BitmapUtils.saveBitmap(source, path);
		final WordsActivity activity = Robolectric.buildActivity(WordsActivity.class,
				new Intent().putExtra("image_path", path).putExtra("init_text", "早安")).setup().get();
		MosaicActivityTest.waitFor(() -> activity.dealImageView != null);
		Intent input = shadowOf(activity).getNextStartedActivity();
		// the first time the box shows the text the screen was opened with
		WordsInputActivity box = Robolectric.buildActivity(WordsInputActivity.class, input).setup().get();
		assertEquals("早安", ((TextView) box.findViewById(R.id.input_words_edit_text)).getText().toString());

		// Unlike the first test, this result carries no align_type.
		shadowOf(activity).receiveResult(input, Activity.RESULT_OK, new Intent().putExtra("input_words", "你好世界"));
		ShadowLooper.idleMainLooper();
		// cancelled before any style was confirmed: the default style stays
		activity.wordsCancel(null);
		assertEquals(View.GONE, activity.popupLayout.getVisibility());
		assertEquals(R.layout.word_item_1, activity.wordLayoutId);

		// Reopening must now show the words just received, not the init_text the screen was opened
		// with.
		activity.openWordsInput();
		box = Robolectric.buildActivity(WordsInputActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("你好世界", ((TextView) box.findViewById(R.id.input_words_edit_text)).getText().toString());
	}

	/**
	 * Sums the absolute red, green and blue differences and ignores alpha, so the result ranges
	 * from 0 to 765. For example, rgb(40,90,160) against white gives 215 + 165 + 95 = 475.
	 */
	static int distance(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b));
	}
}
