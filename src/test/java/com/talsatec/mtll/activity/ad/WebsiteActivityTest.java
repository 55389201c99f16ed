/*
 * Checks that an apk link on the more-apps page is downloaded into the cache and then offered for
 * install with the package-archive type. The test calls the client's shouldOverrideUrlLoading
 * directly and then polls for the install intent.
 */
package com.talsatec.mtll.activity.ad;

import android.content.Intent;
import android.webkit.WebView;

import com.talsatec.mtll.util.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reaches the local server (stubs/server/run start), whose "more apps" page links apks under /jctj/apk/. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteActivityTest {

	@Test
	public void apkLinkOfTheMoreAppsPageIsDownloadedAndInstalled() throws Exception {
		WebsiteActivity website = Robolectric.buildActivity(WebsiteActivity.class).setup().get();
		String link = "http://f.app.example/jctj/apk/2.apk?id=2&title=app";
		new WebsiteActivity.WebsiteClient(website).shouldOverrideUrlLoading(new WebView(website), link);
		Intent install = null;
		// Up to 100 rounds of 100 ms. Each round idles the main looper and takes the next started
		// activity, so the loop stops at the first activity started.
		for (int i = 0; i < 100 && install == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			install = shadowOf(website).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(PathUtils.getCachePath(link)).length() > 0);
	}
}
