/*
 * Checks the text-replacement screen's length limit from start to finish. The activity gets a
 * limit and an initial text through its intent, and the test then edits the text field directly
 * and presses the confirm button. A text over the limit must leave the screen open with no result.
 * A text within the limit finishes the screen with RESULT_OK and hands the text back under the
 * "repalceText" extra.
 */
package com.talsatec.mtll.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.talsatec.mtll.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReplaceTextActivityTest {

	@Test
	public void wordsWithinTheLimitGoBackOverItAreRefused() {
		ReplaceTextActivity activity = Robolectric.buildActivity(ReplaceTextActivity.class,
				new Intent().putExtra("inputMax", 4).putExtra("text", "旧的")).setup().get();
		assertEquals("旧的", activity.textInput.getText().toString());

		// Five characters against a limit of four, so the counter must read "5/4" and the hint
		// must become visible.
		activity.textInput.setText("一二三四五");
		assertEquals("5/4", activity.counterView.getText().toString());
		assertEquals(View.VISIBLE, activity.hintView.getVisibility());
		activity.findViewById(R.id.confirm_btn).performClick();
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getResultIntent());

		// Three characters fit the limit of four, so this time the click is accepted.
		activity.textInput.setText("新的字");
		activity.findViewById(R.id.confirm_btn).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("新的字", shadowOf(activity).getResultIntent().getStringExtra("repalceText"));
	}
}
