/*
 * Checks the splash screen. The tests cover which cached splash ad it shows based on each ad's
 * start and end times, when it opens the home screen, and how it counts starts and sends the
 * launcher shortcut broadcast for each version. Ads are written as JSON into splash.json in the
 * data directory, and their images as PNGs in the image cache. The width of the shown background
 * bitmap tells which ad was chosen. Start counts and version names are read and written through
 * MTApplication's user manager.
 */
package com.talsatec.mtll.activity;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.util.ChannelUtils;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLoadingActivityTest {

	static long now() {
		// Renders the current time as a yyyyMMddHHmmss number, the same form the tests give
		// startTime and endTime. Adding 100 raises the minute digits by one, so a time ending in
		// 121530 becomes one ending in 121630.
		return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis()));
	}

	/** A splash ad whose cached image is width pixels wide. */
	static String splashAd(String name, int width, long start, long end) {
		String url = "http://api.example:9080/splash/" + name + ".png";
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Every ad image is 10 pixels high and width pixels wide, so the width alone identifies
		// the ad in the assertions.
		Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		FileUtils.writeBytes(png.toByteArray(), PathUtils.getCachePath(url));
		return "{\"imageUrl\":\"" + url + "\",\"startTime\":" + start + ",\"endTime\":" + end + "}";
	}

	/** Stores the splash ads and opens the splash; answers the width of the image it shows, 0 for none. */
	static int splashWidthWith(String... ads) {
		FileUtils.writeBytes(("[" + String.join(",", ads) + "]").getBytes(), PathUtils.DATA_DIR + "splash.json");
		Drawable background = start().findViewById(R.id.ll_loading).getBackground();
		// A background that is not a BitmapDrawable counts as no ad shown and gives 0.
		return background instanceof BitmapDrawable ? ((BitmapDrawable) background).getBitmap().getWidth() : 0;
	}

	@Test
	public void splashAdShowsFromItsStartTime() {
		long now = now();
		// The timed ad runs from now until now plus 100, so it is chosen over the untimed one with
		// zero times and width 50, and 30 is expected.
		assertEquals(30, splashWidthWith(splashAd("fallback", 50, 0, 0), splashAd("timed", 30, now, now + 100)));
	}

	@Test
	public void splashAdEndsBeforeItsEndTimeAndTheUntimedOneShows() {
		long now = now();
		// The timed ad's end time is now, so it no longer shows and the untimed ad's 50-pixel
		// image appears instead.
		assertEquals(50, splashWidthWith(splashAd("timed", 30, now - 100, now), splashAd("fallback", 50, 0, 0)));
	}

	@Test
	public void splashAdWithoutCachedImageIsSkipped() {
		long now = now();
		String timed = splashAd("timed", 30, now - 100, now + 100);
		// Removing the cached image leaves an ad that is valid by time alone. The splash must then
		// show no ad bitmap.
		new java.io.File(PathUtils.getCachePath("http://api.example:9080/splash/timed.png")).delete();
		assertEquals(0, splashWidthWith(timed));
	}

	static int shortcutsBuilt() {
		Application app = RuntimeEnvironment.getApplication();
		int built = 0;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction()))
				built++;
		}
		return built;
	}

	static StartLoadingActivity start() {
		return Robolectric.buildActivity(StartLoadingActivity.class).setup().get();
	}

	@Test
	public void splashOpensTheHomeAfterTwoSeconds() {
		StartLoadingActivity splash = start();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aSplashLeftBeforeTheTwoSecondsOpensNoHome() {
		StartLoadingActivity splash = Robolectric.buildActivity(StartLoadingActivity.class).setup().pause().stop()
				.destroy().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void firstStartBuildsTheShortcutAndCountsTheStart() {
		start();
		assertEquals(1, shortcutsBuilt());
		assertEquals(1, MTApplication.getUserManager().getStartCount());
		assertEquals(ChannelUtils.getVersionName(RuntimeEnvironment.getApplication()),
				MTApplication.getUserManager().getVersionName());
	}

	@Test
	public void laterStartOfTheSameVersionKeepsTheShortcut() {
		// Storing the current version name with a start count of 3 makes this a later start of the
		// same version, and the count must rise to 4.
		MTApplication.getUserManager().getEditor().putLong("start_count", 3)
				.putString("version_name", ChannelUtils.getVersionName(RuntimeEnvironment.getApplication())).commit();
		start();
		assertEquals(0, shortcutsBuilt());
		assertEquals(4, MTApplication.getUserManager().getStartCount());
	}

	@Test
	public void newVersionRebuildsTheShortcut() {
		// Only the stored version name differs from the running one, and that alone brings the
		// shortcut broadcast back.
		MTApplication.getUserManager().getEditor().putLong("start_count", 3).putString("version_name", "0.9").commit();
		start();
		assertEquals(1, shortcutsBuilt());
	}
}
