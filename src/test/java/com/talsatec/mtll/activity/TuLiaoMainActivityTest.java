/*
 * Checks the main chat screen's send flow. An over-long text starts nothing. A short text starts
 * the slide screen for result with request code 21 and clears the input. A slide result asking for
 * a mode change starts the list screen with the same text, and the list's OK result closes the
 * main screen.
 */
package com.talsatec.mtll.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.talsatec.mtll.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TuLiaoMainActivityTest {

	@Test
	public void theWordsOpenTheSlideAndAModeChangeOpensTheList() {
		TuLiaoMainActivity activity = Robolectric.buildActivity(TuLiaoMainActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		// Thirty-one characters are refused here, while the two characters of the next text are
		// accepted.
		activity.contentInput.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十多");
		activity.findViewById(R.id.send).performClick();
		assertNull(shadow.getNextStartedActivity());

		activity.contentInput.setText("早安");
		activity.findViewById(R.id.send).performClick();
		ShadowActivity.IntentForResult slide = shadow.getNextStartedActivityForResult();
		assertEquals(TuLiaoBlendSlideActivity.class.getName(), slide.intent.getComponent().getClassName());
		assertEquals(21, slide.requestCode);
		assertEquals("早安", slide.intent.getStringExtra("text"));
		assertEquals("", activity.contentInput.getText().toString());

		// The result carries is_change_mode set to true, the case that must start the list screen.
		shadow.receiveResult(slide.intent, Activity.RESULT_OK, new Intent().putExtra("is_change_mode", true));
		ShadowActivity.IntentForResult list = shadow.getNextStartedActivityForResult();
		assertEquals(TuLiaoBlendListActivity.class.getName(), list.intent.getComponent().getClassName());
		assertEquals("早安", list.intent.getStringExtra("text"));

		shadow.receiveResult(list.intent, Activity.RESULT_OK, new Intent());
		assertTrue(activity.isFinishing());
	}
}
