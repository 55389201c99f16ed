/*
 * Tests AppPreferences, a wrapper over stored preferences whose getters read the keys written
 * through getEditor. A new instance over the same context sees whatever earlier instances
 * committed, and the tests use this to stand for an app restart.
 */
package com.talsatec.mtll.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talsatec.mtll.model.UserHeadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void valuesWrittenThroughTheEditorSurviveANewInstance() {
		AppPreferences prefs = new AppPreferences(context);
		prefs.getEditor().putLong("start_count", 3).commit();
		prefs.getEditor().putString("version_name", "2.1").commit();
		// window_height is the key read by getPanelHeight.
		prefs.getEditor().putInt("window_height", 640).commit();

		AppPreferences restarted = new AppPreferences(context);
		assertEquals(3, restarted.getStartCount());
		assertEquals("2.1", restarted.getVersionName());
		assertEquals(640, restarted.getPanelHeight());
	}

	@Test
	public void clearForgetsEverything() {
		AppPreferences prefs = new AppPreferences(context);
		prefs.getEditor().putLong("start_count", 5).commit();
		// clear removes every key, so start_count falls back to 0.
		prefs.clear();
		assertEquals(0, new AppPreferences(context).getStartCount());
	}

	@Test
	public void userHotwordsAreSplitOnTheSeparatorAndEmptyWhenNone() {
		AppPreferences prefs = new AppPreferences(context);
		assertTrue(prefs.getUserHotwords().isEmpty());
		// Hotwords are stored as one string joined by the separator @mtll_splite@; when nothing is
		// stored the list is empty, not null.
		prefs.getEditor().putString("hotword_user_input", "a@mtll_splite@b").commit();
		assertEquals(Arrays.asList("a", "b"), prefs.getUserHotwords());
	}

	@Test
	public void aTipIsShownOnlyOnce() {
		AppPreferences prefs = new AppPreferences(context);
		assertTrue(prefs.shouldShowDeleteTip());
		// The first call returns true and records that the tip was shown, so a later call returns
		// false, even through a new instance.
		assertFalse(new AppPreferences(context).shouldShowDeleteTip());
	}

	@Test
	public void headsComeFromTheStoredJsonOrTheDefault() {
		AppPreferences prefs = new AppPreferences(context);
		UserHeadInfo other = prefs.getOtherHead(context);
		assertEquals(1, other.getType());
		// With no stored JSON, the other head is type 1 with DEFAULT_OTHER_HEAD as its resource.
		assertEquals(AppPreferences.DEFAULT_OTHER_HEAD, other.getResourceId());

		// The stored JSON spells the field resourseId, and that is the spelling getResourceId is
		// expected to read.
		prefs.getEditor().putString("stress_user_head_m", "{\"type\":2,\"resourseId\":-1,\"name\":\"我\"}").commit();
		UserHeadInfo mine = prefs.getMyHead(context);
		assertEquals(2, mine.getType());
		assertEquals(-1, mine.getResourceId());
	}
}
