/*
 * Drives the home screen through Robolectric: tab switching, the two-press back exit with its
 * cache-clean service, the hand-off from a tapped notification through the start page, and an
 * update download on Wi-Fi that ends in the install dialog. Each test builds a fresh MainActivity.
 * Started services are drained from the activity's shadow queue to find the one a test needs.
 */
package com.talsatec.mtll.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import com.talsatec.mtll.activity.stress.StressActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.main.activity.MessageNotifyClickActivity;
import com.talsatec.mtll.service.DownloadService;
import com.talsatec.mtll.views.login.LoginActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class, shadows = ShadowSandboxActivityAuthority.class)
public class MainActivityTest {

	/** Glide reads this module from the manifest; named here so the single-test compile builds it too. */
	static final Class<?> GLIDE_MODULE = com.talsatec.mtll.utils.image.AppGlideModule.class;

	/**
	 * Calls onKeyDown directly instead of dispatching a key event, so only the activity's own back
	 * handling runs.
	 */
	static void pressBack(MainActivity home) {
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void homeOpensOnTheResourceTabOfThree() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(3, home.getTabHost().getTabWidget().getTabCount());
		assertTrue(home.getCurrentActivity() instanceof MainTabResourceActivity);
		home.tabOther(null);
		assertTrue(home.getCurrentActivity() instanceof MainTabOtherActivity);
		home.tabGallery(null);
		assertTrue(home.getCurrentActivity() instanceof MainTabGalleryActivity);
	}

	@Test
	public void backTwiceWithinTwoSecondsExitsAndCleansTheCache() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		pressBack(home);
		assertFalse(home.isFinishing());
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// Advances the shadow clock by 1500 ms, still inside the two-second window, so the second
		// press finishes the activity.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
		pressBack(home);
		assertTrue(home.isFinishing());
		boolean cleaned = false;
		// Drains every started service, since the clean request need not be the first one queued.
		for (Intent service; (service = shadowOf((android.app.Activity) home).getNextStartedService()) != null;) {
			cleaned |= "com.talsatec.mtll.action.CACHEFILE_CLEAN".equals(service.getAction());
		}
		assertTrue(cleaned);
	}

	@Test
	public void backAfterTwoSecondsOnlyWarnsAgain() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		pressBack(home);
		// 2100 ms of real time puts the second press past the two-second window, so it only warns
		// again.
		Thread.sleep(2100); // the app's own classes read the real clock (System.currentTimeMillis)
		pressBack(home);
		assertFalse(home.isFinishing());
	}

	/** With no screen open, a notification's screen opens from the home the start page leads to. */
	@Test
	public void aTappedNotificationOpensItsScreenAfterTheStartPage() {
		// Opening the notification screen with no other screen running sends the user to the start
		// page first.
		android.app.Activity notify = Robolectric.buildActivity(MessageNotifyClickActivity.class).setup().get();
		assertEquals(StartPageActivity.class.getName(), shadowOf(notify).getNextStartedActivity().getComponent().getClassName());
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The pending launch intent is consumed by the home screen: it starts the stress screen
		// with is_message_tips set and clears MTApplication.launchIntent.
		Intent next = shadowOf((android.app.Activity) home).getNextStartedActivity();
		assertEquals(StressActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("is_message_tips", false));
		assertNull(MTApplication.launchIntent);

		// These push extras take the same start-page path; only the word is checked, and it
		// arrives as the text extra of the screen the home opens next.
		Intent push = new Intent().putExtra("type", "2").putExtra("mode", "0").putExtra("word", "猫").putExtra("data", "1");
		notify = Robolectric.buildActivity(NotifyClickActivity.class, push).setup().get();
		assertEquals(StartPageActivity.class.getName(), shadowOf(notify).getNextStartedActivity().getComponent().getClassName());
		home = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("猫", shadowOf((android.app.Activity) home).getNextStartedActivity().getStringExtra("text"));
	}

	/** On Wi-Fi a newer version is fetched in the background, and the finished package brings up the install prompt. */
	@Test
	public void anUpdateDownloadedOnWifiBringsUpTheInstallPrompt() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected Wi-Fi network, the condition under which the update is fetched in
		// the background.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A nanoTime suffix makes the aim version unique per run, so it differs from any version
		// name the app already holds.
		home.sendBroadcast(new Intent("com.talsatec.mtll.action.INSTALLAPK").setPackage(home.getPackageName())
				.putExtra("installType", "2").putExtra("downLoadUrl", "http://f.app.example/jctj/apk/1.apk")
				.putExtra("message", "新版本").putExtra("aimVersionName", "9." + System.nanoTime()));
		ShadowLooper.idleMainLooper();
		Intent download = null;
		// Keeps the last DOWNLOADFILE start among all queued service starts.
		for (Intent service; (service = shadowOf((android.app.Activity) home).getNextStartedService()) != null;) {
			if ("com.talsatec.mtll.action.DOWNLOADFILE".equals(service.getAction())) {
				download = service;
			}
		}
		// The download service is run by hand, because Robolectric only records started services
		// and does not run them.
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		// The prompt appears only after the download finishes, so the test polls until the latest
		// dialog has the message view.
		LoginActivityTest.waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(2131231062) != null);
		assertEquals("新版本", ((TextView) ShadowDialog.getLatestDialog().findViewById(2131231062)).getText().toString());
	}
}
