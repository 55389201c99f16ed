/*
 * Opens StressActivity with "is_message_tips" when the message notification is tapped;
 * notification id 0 is cancelled and this screen finishes at once.
 */
package com.talsatec.mtll.main.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.talsatec.mtll.activity.StartPageActivity;
import com.talsatec.mtll.activity.stress.StressActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.util.DensityUtil;

public class MessageNotifyClickActivity extends Activity {
	private boolean loggedIn = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loggedIn = DensityUtil.isAppRunning(this);
		NotificationManager messageNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		messageNotifyManager.cancel(0);
		Intent stressIntent = new Intent(this, StressActivity.class);
		stressIntent.putExtra("is_message_tips", true);
		// If the app isn't running, the intent waits in MTApplication.launchIntent and the start
		// page opens; otherwise the main screen starts it with request code 1.
		if (!loggedIn) {
			MTApplication.launchIntent = stressIntent;
			Intent startPage = new Intent(this, StartPageActivity.class);
			startActivity(startPage);
		} else {
			MTApplication.getMainActivity().startActivityForResult(stressIntent, 1);
		}
		finish();
		return;
	}

}
