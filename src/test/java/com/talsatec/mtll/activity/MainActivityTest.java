package com.talsatec.mtll.activity;

import android.content.Intent;
import android.view.KeyEvent;

import com.talsatec.mtll.app.MTApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class, shadows = ShadowSandboxActivityAuthority.class)
public class MainActivityTest {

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
		ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
		pressBack(home);
		assertTrue(home.isFinishing());
		boolean cleaned = false;
		for (Intent service; (service = shadowOf(home).getNextStartedService()) != null;) {
			cleaned |= "com.talsatec.mtll.action.CACHEFILE_CLEAN".equals(service.getAction());
		}
		assertTrue(cleaned);
	}

	@Test
	public void backAfterTwoSecondsOnlyWarnsAgain() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		pressBack(home);
		ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
		pressBack(home);
		assertFalse(home.isFinishing());
	}
}
