/*
 * Checks the font download screen. A font file already on disk makes its button unclickable. A
 * click starts DownloadService with the font's URL, local path and result action, and disables the
 * button. A broadcast with that action re-enables the button on failure, or keeps it disabled with
 * a new background on success. A second test checks that pressing back twice still leaves the
 * screen finishing with result -1.
 */
package com.talsatec.mtll.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.talsatec.mtll.R;
import com.talsatec.mtll.service.DownloadService;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TypefaceDownloadActivityTest {

	@Test
	public void aDownloadedFontIsShownAsDownloaded() {
		String first = BitmapUtils.typefaceUrls[0];
		// Deleting the first font and writing a one-byte file for the second makes the first start
		// as not downloaded and the second as downloaded, whatever earlier runs left behind.
		new File(PathUtils.getTypefacePath(first)).delete();
		FileUtils.writeBytes(new byte[] {1}, PathUtils.getTypefacePath(BitmapUtils.typefaceUrls[1]));
		TypefaceDownloadActivity activity = Robolectric.buildActivity(TypefaceDownloadActivity.class).setup().get();
		View button = activity.findViewById(BitmapUtils.typefaceButtonIds[0]);
		// a font already on disk is not offered again
		assertFalse(activity.findViewById(BitmapUtils.typefaceButtonIds[1]).isClickable());

		button.performClick();
		Intent download = shadowOf(activity).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals(first, download.getStringExtra("download_url"));
		assertEquals(PathUtils.getTypefacePath(first), download.getStringExtra("download_local"));
		assertFalse(button.isClickable());

		// the service's answer: failed leaves the font to try again, done marks it downloaded
		activity.sendBroadcast(new Intent(download.getStringExtra("result_action")).putExtras(download)
				.putExtra("success", false));
		ShadowLooper.idleMainLooper();
		assertTrue(button.isClickable());
		activity.sendBroadcast(new Intent(download.getStringExtra("result_action")).putExtras(download)
				.putExtra("success", true));
		ShadowLooper.idleMainLooper();
		assertFalse(button.isClickable());
		assertEquals(2130837638, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void aSecondBackWhileClosingIsIgnored() {
		TypefaceDownloadActivity activity = Robolectric.buildActivity(TypefaceDownloadActivity.class).setup().get();
		activity.findViewById(R.id.back).performClick();
		activity.findViewById(R.id.back).performClick();
		assertTrue(activity.isFinishing());
		// The result code -1 is the value of Activity.RESULT_OK.
		assertEquals(-1, shadowOf(activity).getResultCode());
	}
}
