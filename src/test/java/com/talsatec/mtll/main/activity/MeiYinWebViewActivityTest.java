/*
 * Sends the page's file request through ChromeClientCallback three times and counts the answers.
 * With storage removed the request is answered at once; the photo popup's cancel button answers it
 * with null; the album button leaves it unanswered until the gallery result. popupButton finds
 * popup buttons by searching every window the shadow window manager holds.
 */
package com.talsatec.mtll.main.activity;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.View;
import android.webkit.ValueCallback;

import com.talsatec.mtll.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The MeiYin page's photo upload: the page's file request is always answered. */
@RunWith(RobolectricTestRunner.class)
public class MeiYinWebViewActivityTest {

	/**
	 * Each call builds a fresh ChromeClientCallback for the page and appends every value handed to
	 * its callback to answers.
	 */
	private static void askForAFile(MeiYinWebViewActivity page, final List<Object> answers) {
		new MeiYinWebViewActivity.ChromeClientCallback(page).callBackFilePathCallback(new ValueCallback<Object>() {
			public void onReceiveValue(Object value) {
				answers.add(value);
			}
		});
	}

	@Test
	public void aRequestThatNoPickerTakesIsAnsweredEmpty() {
		MeiYinWebViewActivity page = Robolectric.buildActivity(MeiYinWebViewActivity.class).setup().get();
		List<Object> answers = new ArrayList<Object>();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		askForAFile(page, answers); // no storage card for the photo
		assertEquals(1, answers.size());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		askForAFile(page, answers);
		popupButton(page, R.id.widgets_photo_cancel).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, answers.size());
		assertEquals(null, answers.get(1));

		askForAFile(page, answers); // the gallery answers it later, through onActivityResult
		popupButton(page, R.id.widgets_photo_album).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, answers.size());
	}

	private static View popupButton(MeiYinWebViewActivity page, int id) {
		View button = null;
		// The photo popup is its own window, outside the activity's view tree, so the button is
		// searched for across all added windows; the last window holding the id wins.
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(page.getWindowManager())).getViews()) {
			if (window.findViewById(id) != null) {
				button = window.findViewById(id);
			}
		}
		return button;
	}
}
