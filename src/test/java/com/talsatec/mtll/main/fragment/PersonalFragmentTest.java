/*
 * Opens the me tab of MainActivity, presses the share-download row, and checks that the dialog
 * offers four share targets. Picking the first target must share the download link. The share is
 * only seen through log lines under the ShareSDK tag, which the test scans.
 */
package com.talsatec.mtll.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The me tab of the social hub. */
@RunWith(RobolectricTestRunner.class)
public class PersonalFragmentTest {

	@Test
	public void shareDownloadOffersTheTargetsAndSharesTheDownloadLink() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.personal_radio_button).performClick();
		main.personalFragment.getView().findViewById(R.id.rl_sharing_download).performClick();
		// The targets are read from the latest dialog, which is the one the row click just opened.
		GridView targets = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.widgets_share_grid);
		assertEquals(4, targets.getAdapter().getCount());
		// Position 0 picks the first target, and the loop below looks for its log line.
		targets.performItemClick(null, 0, 0);
		boolean shared = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShareSDK"))
			shared |= item.msg.startsWith("share to Wechat:") && item.msg.contains("http://sns.chatapp.example/download");
		assertTrue(shared);
	}
}
