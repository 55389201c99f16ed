/*
 * Gives the tab home screen a receiver that finishes it on the close broadcast. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.talsatec.mtll.app;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Same close-broadcast registration as activity.parent.SuperActivity, for the TabActivity home.
 */
public class SuperTabActivity extends TabActivity {

	private BroadcastReceiver closeReceiver;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is created only once per instance. onDestroy nulls it after unregistering,
		// so a destroyed screen never unregisters twice.
		if (closeReceiver == null) {
			closeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					finish();
				}
			};
		}
		// The action string must match the broadcast sent to close screens, or this screen will
		// not finish with the others.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talsatec.mtll.Intent.ACTION_CLOSE_ACTIVITY");
		registerReceiver(closeReceiver, filter);
	}

	protected void onDestroy() {
		super.onDestroy();
		if (closeReceiver != null) {
			unregisterReceiver(closeReceiver);
			closeReceiver = null;
		}
	}
}
