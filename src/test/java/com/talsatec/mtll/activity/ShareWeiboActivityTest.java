/*
 * Checks the Weibo share screen. With a platform name, content and picture in the intent, the
 * share button ends in a success toast and closes the screen. Without a platform it shows a prompt
 * and stays open. A further test checks that this share and the custom-classify search each show a
 * progress dialog holding only the loading text. Pictures come from DealMainActivityTest.picture
 * and the waiting from DealMainActivityTest.waitFor.
 */
package com.talsatec.mtll.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.talsatec.mtll.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.sina.weibo.SinaWeibo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareWeiboActivityTest {

	@Test
	public void theChosenPlatformGetsThePictureAndTheScreenCloses() {
		ShareWeiboActivity activity = Robolectric.buildActivity(ShareWeiboActivity.class, new Intent()
				.putExtra("platformName", SinaWeibo.NAME).putExtra("content", "早安")
				.putExtra("imgPath", DealMainActivityTest.picture("weibo.png", Color.YELLOW))).setup().get();
		assertEquals("早安", activity.contentEdit.getText().toString());

		activity.findViewById(R.id.sharebutton).performClick();
		// Idling runs whatever the share posted to the main looper before the latest toast is
		// read.
		ShadowLooper.idleMainLooper();
		assertEquals("分享到新浪微博成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noPlatformChosenSendsNothing() {
		ShareWeiboActivity activity = Robolectric.buildActivity(ShareWeiboActivity.class,
				new Intent().putExtra("content", "早安")).setup().get();
		activity.findViewById(R.id.sharebutton).performClick();
		assertEquals("请选择要分享到的微博！", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	static void assertShowsAProgressOnly(Dialog dialog) {
		// Reads all text under the dialog's content view, trimmed, so any added title or message
		// would make the comparison fail.
		assertEquals("正在加载…", shadowOf((View) dialog.findViewById(android.R.id.content)).innerText().trim());
	}

	@Test
	public void theShareAndTheCustomSearchShowAProgressDialog() throws Exception {
		ShareWeiboActivity share = Robolectric.buildActivity(ShareWeiboActivity.class, new Intent()
				.putExtra("platformName", SinaWeibo.NAME).putExtra("content", "早安")
				.putExtra("imgPath", DealMainActivityTest.picture("weibo.png", Color.YELLOW))).setup().get();
		share.findViewById(R.id.sharebutton).performClick();
		assertShowsAProgressOnly(share.progressDialog);

		final MoreClassifyCustomActivity custom = Robolectric.buildActivity(MoreClassifyCustomActivity.class).setup().get();
		custom.keywordInput.setText("早安");
		// search is called statically with the activity after its keyword input has been set.
		MoreClassifyCustomActivity.search(custom);
		assertTrue(custom.progressDialog.isShowing());
		assertShowsAProgressOnly(custom.progressDialog);
		// Waits until the search's dialog is dismissed so its work has finished before the test
		// returns.
		DealMainActivityTest.waitFor(() -> !custom.progressDialog.isShowing()); // the search ends
	}
}
