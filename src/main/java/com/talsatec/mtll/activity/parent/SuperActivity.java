/*
 * Base activity that closes on request. Each instance registers a receiver for the
 * ACTION_CLOSE_ACTIVITY broadcast in onCreate and unregisters it in onDestroy, so one broadcast
 * finishes every such activity still alive. Subclasses must call super in both methods to keep
 * registration and removal paired.
 */
package com.talsatec.mtll.activity.parent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class SuperActivity extends Activity{
	
	private CloseActivityReceiver closeReceiver;
	
	protected void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    if (closeReceiver == null){
	    	closeReceiver = new CloseActivityReceiver(this);
	    }
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("com.talsatec.mtll.Intent.ACTION_CLOSE_ACTIVITY");
	    registerReceiver(closeReceiver, filter);
	  }
	
	 protected void onDestroy(){
		 super.onDestroy();
		 if (this.closeReceiver != null){
			 unregisterReceiver(this.closeReceiver);
			 this.closeReceiver =null;
		 }
	 }

	/** Finishes the activity when the app broadcasts ACTION_CLOSE_ACTIVITY. */
	static class CloseActivityReceiver extends BroadcastReceiver {
		private final Activity activity;

		CloseActivityReceiver(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			activity.finish();
		}
	}
}
