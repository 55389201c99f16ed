/*
 * Launch path for one partner source. It broadcasts the app-wide close action, records the source
 * in ShareState, then opens the adt MainActivity when the intent's is_adt flag is set, or
 * StartLoadingActivity otherwise. It logs the launch and finishes itself, so it does not stay on
 * the back stack.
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

public class StartFromBaiheActivity extends InstrumentedActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sendBroadcast(new Intent("com.talsatec.mtll.Intent.ACTION_CLOSE_ACTIVITY"));
		ShareState.fromBaihe(this);
		Intent it = new Intent();
		// A missing extra counts as false, which sends the user to StartLoadingActivity.
		if(getIntent().getBooleanExtra("is_adt", false)){
			it.setClass(this, com.talsatec.mtll.adt.MainActivity.class);
		}else{
			it.setClass(this, StartLoadingActivity.class);
		}
		startActivity(it);

		EventTracker.onEvent(this, "boot_bh");
		EventTracker.onEvent(this, "count_boot");
		Properties sp = new Properties();
		sp.put("mode", EventTracker.getMode());
		EventTracker.onEvent(this, "trend_boot_count", sp);
		// Finishing here removes this pass-through screen once the next one has been started.
		finish();
	}

	protected void onPause() {
		super.onPause();
		// 统计时长
		StatService.onPause(this);
		// Pause and resume are reported to both analytics libraries so they can measure time on
		// this screen.
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		// 统计时长
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}
}
