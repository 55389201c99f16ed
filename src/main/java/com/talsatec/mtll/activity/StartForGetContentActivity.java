/*
 * Entry point for get-content, pick and image-capture requests from other apps. It records the
 * request in ShareState along with the caller's component name, picks the next screen, and logs
 * launch events. Callers whose flattened name starts with one of the listed prefixes go to the adt
 * MainActivity; all others go to StartLoadingActivity.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import cn.jpush.android.api.InstrumentedActivity;

import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.util.EventTracker;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.Properties;

public class StartForGetContentActivity extends InstrumentedActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String action = getIntent().getAction();
		// getCallingActivity is non-null only when this screen was started for a result. A plain
		// start yields an empty name, which matches none of the prefixes below.
		String fromAppPackageName = getCallingActivity()==null?"":getCallingActivity().flattenToString();
		// Pick and get-content requests are recorded one way and capture requests another; any
		// other action records nothing in ShareState.
		if(Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)){
			ShareState.handleGetContent(this, fromAppPackageName);
		}
		if(MediaStore.ACTION_IMAGE_CAPTURE.equals(action)){
			ShareState.handleImageCapture(this, fromAppPackageName);
		}
		Intent it = new Intent();
		boolean needCheckAdt=false;
		// Each prefix is checked on its own and all of them set the same flag. Most also log an
		// event naming the source, but one only sets the flag.
		if(fromAppPackageName.startsWith("com.tencent.mobileqq")){
			needCheckAdt=true;
			EventTracker.onEvent(this, "boot_3rd_qq");
		}
		if(fromAppPackageName.startsWith("com.tencent.mm")){
			needCheckAdt=true;
			EventTracker.onEvent(this, "boot_3rd_wx");
		}
		if(fromAppPackageName.startsWith("com.baidu.tieba")){
			needCheckAdt=true;
		}
		if(fromAppPackageName.startsWith("com.baihe")){
			needCheckAdt=true;
			EventTracker.onEvent(this, "boot_3rd_bh");
		}
		if(fromAppPackageName.startsWith("com.sohu.inputmethod.sogou")){
			needCheckAdt=true;
			EventTracker.onEvent(this, "boot_3rd_sg");
		}
		if(needCheckAdt){
			it.setClass(this, com.talsatec.mtll.adt.MainActivity.class);
		}else{
			it.setClass(this, StartLoadingActivity.class);
		}
		// Unlike most launchers this one doesn't call finish(): the caller waits on it, and ShareState
		// answers and closes it.
		startActivity(it);

		// Every launch counts toward the total and, through the mode property, toward the per-mode
		// trend, whatever the caller.
		EventTracker.onEvent(this, "boot_3rd_totle");
		EventTracker.onEvent(this, "count_boot");
		Properties sp = new Properties();
		sp.put("mode", EventTracker.getMode());
		EventTracker.onEvent(this, "trend_boot_count", sp);
	}
	protected void onPause() {
		super.onPause();
		// 统计时长
		StatService.onPause(this);
		// Paired with the resume calls below, these give both analytics libraries the time spent
		// on this screen.
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		// 统计时长
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}
}
