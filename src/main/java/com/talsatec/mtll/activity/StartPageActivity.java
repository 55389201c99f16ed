/*
 * Clears the share state, opens the loading screen, records three boot events (the last tagged
 * with the mode from EventTracker) and finishes itself.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.os.Bundle;

import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.util.EventTracker;

import java.util.Properties;

public class StartPageActivity extends SuperActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		ShareState.clear();
		
		startActivity(new Intent(this, StartLoadingActivity.class));		
		EventTracker.onEvent(this, "boot_main");
		EventTracker.onEvent(this, "count_boot");
		Properties properties = new Properties();  
		String modeName=EventTracker.getMode();//渠道号
		properties.put("mode",modeName);
		EventTracker.onEvent(this,"trend_boot_count",properties);
		
		// Finishing right after starting the loading screen keeps this screen off the back stack.
		finish();
	}
}
