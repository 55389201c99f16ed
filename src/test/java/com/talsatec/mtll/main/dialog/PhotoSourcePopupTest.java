/*
 * Checks PhotoSourcePopup's two buttons on a plain Activity. Each click closes the popup and
 * starts an activity for a result: the camera with request code 1 and an output Uri on the given
 * path, the album picker with code 2. The bare Application in Config keeps the app's own
 * application class out of these tests.
 */
package com.talsatec.mtll.main.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.talsatec.mtll.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoSourcePopupTest {

	/**
	 * Shared by both tests: builds the popup on a fresh activity, clicks the given button, and
	 * returns what that click started.
	 */
	private ShadowActivity.IntentForResult pick(int button) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View anchor = new View(activity);
		activity.setContentView(anchor);
		PhotoSourcePopup popup = new PhotoSourcePopup(activity, anchor, "/sdcard/mtll/cam.jpg");
		popup.getContentView().findViewById(button).performClick();
		// The popup must dismiss itself on either choice before the result comes back.
		assertFalse(popup.isShowing());
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void cameraWritesToThePathAndAnswersWithCode1() {
		ShadowActivity.IntentForResult started = pick(R.id.widgets_photo_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		// EXTRA_OUTPUT carries a Uri whose path must equal the path given to the popup, so the
		// photo lands where the caller looks for it.
		assertEquals("/sdcard/mtll/cam.jpg",
				((android.net.Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(1, started.requestCode);
	}

	@Test
	public void albumOpensThePickerWithCode2() {
		ShadowActivity.IntentForResult started = pick(R.id.widgets_photo_album);
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		assertEquals(2, started.requestCode);
	}
}
