/*
 * Reacts only to the minute tick, which Android delivers only to receivers registered in code, by
 * starting GotyeService; that service decides itself whether a new login is needed.
 */
package com.talsatec.mtll.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsatec.mtll.service.GotyeService;

/**
 * Registered for the minute tick (ACTION_TIME_TICK) while the app runs: starts GotyeService again,
 * which logs the signed-in user back in when the IM connection was lost.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
			context.startService(new Intent(context, GotyeService.class));
		}
	}
}
