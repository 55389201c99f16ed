package com.talsatec.mtll.activity.parent;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Every subclass listens for ACTION_CLOSE_ACTIVITY between onCreate and onDestroy.
 */
public class SuperActivity extends Activity{
	
	private CloseActivityReceiver closeReceiver;
	
	protected void onCreate(Bundle paramBundle){
	    super.onCreate(paramBundle);
	    if (closeReceiver == null){
	    	closeReceiver = new CloseActivityReceiver(this);
	    }
	    IntentFilter localIntentFilter = new IntentFilter();
	    localIntentFilter.addAction("com.talsatec.mtll.Intent.ACTION_CLOSE_ACTIVITY");
	    registerReceiver(closeReceiver, localIntentFilter);
	  }
	
	 protected void onDestroy(){
		 super.onDestroy();
		 if (this.closeReceiver != null){
			 unregisterReceiver(this.closeReceiver);
			 // Nulled so a repeated onDestroy does not unregister the same receiver twice.
			 this.closeReceiver =null;
		 }
	 }
}
