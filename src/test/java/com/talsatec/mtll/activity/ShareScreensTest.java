/*
 * Checks two share screens. The app-sharing dialog must write its picture, start a share aimed at
 * the package checked and then close. The atlas page must shorten a long title on screen while
 * sharing the full title together with its link.
 */
package com.talsatec.mtll.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.util.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareScreensTest {

	@Test
	public void sharingTheAppHandsItsPictureToWeixin() {
		DialogShareKGActivity activity = Robolectric.buildActivity(DialogShareKGActivity.class).setup().get();
		// Deleting the share picture first means the later non-empty file check proves the click
		// wrote it again.
		new File(PathUtils.getSharePath()).delete();
		activity.findViewById(2131165420).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.tencent.mm", share.getComponent().getPackageName());
		Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(picture.getPath()).length() > 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anAtlasPageSharesItsTitleAndLink() {
		WebPageInfoActivity activity = Robolectric.buildActivity(WebPageInfoActivity.class, new Intent()
				.putExtra("title", "一二三四五六七八九十十一").putExtra("url", "http://f.templates.example/atlas/101.htm")
				.putExtra("small_image", "http://files.server.example/image1.png")
				.putExtra("big_image", "http://files.server.example/image2.png")).setup().get();
		// The twelve-character title is cut to its first ten characters followed by an ellipsis.
		assertEquals("一二三四五六七八九十…", ((TextView) activity.findViewById(R.id.title)).getText().toString());

		new WebPageInfoActivity.WebPageShareListener(activity).onDialogClick("btn_share_to_qzone");
		// The started intent wraps the send intent under EXTRA_INTENT, so the shared text is read
		// from the inner intent.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the full, uncut title, a space, then the link.
		assertEquals("一二三四五六七八九十十一 http://f.templates.example/atlas/101.htm",
				send.getStringExtra(Intent.EXTRA_TEXT));
		activity.findViewById(R.id.back).performClick();
		assertTrue(activity.isFinishing());
	}
}
