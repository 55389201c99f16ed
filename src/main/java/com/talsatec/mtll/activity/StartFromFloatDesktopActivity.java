/*
 * Acts as a pass-through launcher. It broadcasts a close action, clears ShareState, starts
 * StartLoadingActivity, records boot events, and then finishes itself without showing any layout.
 * Its onPause and onResume methods report the activity's lifecycle to both analytics services.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.InstrumentedActivity;

import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.util.EventTracker;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.Properties;

public class StartFromFloatDesktopActivity extends InstrumentedActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast and the clear both run before StartLoadingActivity is started, so the
		// loading screen begins from cleared shared state.
		sendBroadcast(new Intent("com.talsatec.mtll.Intent.ACTION_CLOSE_ACTIVITY"));
		ShareState.clear();
		Intent startIntent = new Intent(this, StartLoadingActivity.class);
		startActivity(startIntent);
		
		EventTracker.onEvent(this,"boot_float_desttop");
		
		EventTracker.onEvent(this,"count_boot");
		// The Properties object attaches the current mode to the trend event.
		Properties properties = new Properties();
		properties.put("mode",EventTracker.getMode());
		EventTracker.onEvent(this,"trend_boot_count",properties);
		
		
		finish();
	}
	
	
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}



	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}

}
