/*
 * Opens the me tab of MainActivity and drives two of its entries. The share-download dialog must
 * list four targets, and its first target must leave a ShareSDK log line carrying the download
 * link. The menu click at position 4 must start UpdateConfigService; that start is run by hand
 * until an alert titled 发现新版本 appears.
 */
package com.talsatec.mtll.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.activity.MainActivity;
import com.talsatec.mtll.service.UpdateConfigService;
import com.talsatec.mtll.views.login.LoginActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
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
		GridView targets = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.widgets_share_grid);
		assertEquals(4, targets.getAdapter().getCount());
		targets.performItemClick(null, 0, 0);
		boolean shared = false;
		// The share is checked through the log entries under the ShareSDK tag, scanning all of
		// them.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShareSDK"))
			shared |= item.msg.startsWith("share to Wechat:") && item.msg.contains("http://sns.chatapp.example/download");
		assertTrue(shared);
	}

	/** 版本更新: a newer version on the version server is offered on this tab, whatever the network. */
	@Test
	public void versionUpdateOffersTheNewerVersion() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.personal_radio_button).performClick();
		ListView menu = (ListView) main.personalFragment.getView().findViewById(R.id.personal_small_list);
		// The click at position 4 is what starts the update check that the loop below looks for.
		menu.performItemClick(null, 4, 4);
		Intent check = null;
		for (Intent service; (service = shadowOf(main).getNextStartedService()) != null;) {
			if (UpdateConfigService.class.getName().equals(service.getComponent().getClassName())) {
				check = service;
			}
		}
		// onStartCommand does the server request on its own thread, so the test polls until the
		// dialog shows.
		Robolectric.buildService(UpdateConfigService.class, check).create().startCommand(0, 1);
		LoginActivityTest.waitUntil(() -> offered());
		assertTrue(offered());
	}

	private static boolean offered() {
		// Checks only the latest alert dialog, by its title prefix.
		return ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("发现新版本");
	}
}
