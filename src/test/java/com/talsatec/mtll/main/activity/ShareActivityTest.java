/*
 * Opens ShareActivity with a share type, a slogan, an image URL and a file path, and checks how
 * the type shapes the screen and the share button. Type 0 hides the fixed slogan and shares the
 * typed text. Type 1 hides the text box and refuses to share until the picture has loaded. Cancel
 * closes the activity without any toast.
 */
package com.talsatec.mtll.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.talsatec.mtll.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	/**
	 * Every test gets the same extras, so only the type changes what the activity shows and how
	 * its buttons behave.
	 */
	private ShareActivity open(int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("slogan", "看这张图");
		intent.putExtra("url", "http://images.example/a.jpg");
		// The path does not exist, and type 0 still reports a successful share with it.
		intent.putExtra("filePath", "/nonexistent/a.jpg");
		return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
	}

	@Test
	public void sharingALocalPictureWithOwnTextSendsItAndCloses() {
		ShareActivity activity = open(0);
		assertEquals(View.GONE, activity.findViewById(R.id.tv_slogan).getVisibility());
		((EditText) activity.findViewById(R.id.et_slogan)).setText("我的话");

		activity.findViewById(R.id.shareButton).performClick();

		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aUrlPictureCannotBeSharedBeforeItHasLoaded() {
		ShareActivity activity = open(1);
		assertEquals(View.GONE, activity.findViewById(R.id.et_slogan).getVisibility());

		// Under the test runner the type 1 picture has not loaded yet when the button is pressed,
		// and that is the case this test checks.
		activity.findViewById(R.id.shareButton).performClick();

		assertEquals("图片加载中，请稍候", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cancelClosesWithoutSharing() {
		ShareActivity activity = open(2);
		activity.findViewById(R.id.cancelButton).performClick();
		assertTrue(activity.isFinishing());
		// A null latest toast means no toast at all was shown during this test.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}
}
