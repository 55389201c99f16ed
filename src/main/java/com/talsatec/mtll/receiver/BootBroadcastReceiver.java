package com.talsatec.mtll.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsatec.mtll.service.FloatWindowService;
import com.talsatec.mtll.service.GotyeService;
import com.talsatec.mtll.util.AppStarter;

/**
 * The action is not checked: any broadcast delivered here starts the float window, runs
 * AppStarter.start, then starts GotyeService.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// 启动悬浮框
		FloatWindowService.start(context);
		AppStarter.start(context);
		context.startService(new Intent(context, GotyeService.class));
	}
}
