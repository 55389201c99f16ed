package com.talsatec.mtll.activity;

import android.content.Intent;
import android.os.Bundle;

import com.talsatec.mtll.app.SuperActivity;
import com.talsatec.mtll.config.ShareState;
import com.talsatec.mtll.util.EventTracker;

import java.util.Properties;

/**
 * Launcher entry point: ShareState is initialised before the loading screen starts, boot events
 * are logged with the channel name, and finish() leaves nothing on the back stack.
 */
public class StartPageActivity extends SuperActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		ShareState.init(this);
		
		startActivity(new Intent(this, StartLoadingActivity.class));		
		EventTracker.trackEvent(this, "boot_main");
		EventTracker.trackEvent(this, "count_boot");
		Properties properties = new Properties();  
		String modeName=EventTracker.getChannelName();//渠道号
		properties.put("mode",modeName);
		EventTracker.trackCustomEvent(this,"trend_boot_count",properties);
		
		finish();
	}
}
