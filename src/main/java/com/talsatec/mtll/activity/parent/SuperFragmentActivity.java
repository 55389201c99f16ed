/*
 * FragmentActivity counterpart of SuperActivity with the same close mechanism. A receiver for
 * ACTION_CLOSE_ACTIVITY is registered in onCreate and finishes the activity when the broadcast
 * arrives; onDestroy unregisters and clears it. Subclasses must call through to both methods so
 * registration and removal stay paired.
 */
package com.talsatec.mtll.activity.parent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class SuperFragmentActivity extends FragmentActivity
{
  private CloseFragmentActivityReceiver closeReceiver;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The receiver is created once per instance and reused on registration.
    if (this.closeReceiver == null)
      this.closeReceiver = new CloseFragmentActivityReceiver(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.talsatec.mtll.Intent.ACTION_CLOSE_ACTIVITY");
    registerReceiver(this.closeReceiver, filter);
  }

  protected void onDestroy()
  {
    super.onDestroy();
    if (this.closeReceiver != null)
    {
      unregisterReceiver(this.closeReceiver);
      this.closeReceiver = null;
    }
  }

	/** Finishes the activity when the app broadcasts ACTION_CLOSE_ACTIVITY. */
	static class CloseFragmentActivityReceiver extends BroadcastReceiver {
		private final Activity activity;

		CloseFragmentActivityReceiver(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			activity.finish();
		}
	}
}
