/*
 * Asks Android to start KKService; a repeat call while it runs delivers another start request, not
 * a second instance.
 */
package com.talsatec.mtll.util;

import android.content.Context;
import android.content.Intent;

import com.talsatec.mtll.service.KKService;

/** Starts the app's background work: the hourly resource check (KKService). */
public class AppStarter {

	public static void start(Context context) {
		context.startService(new Intent(context, KKService.class));
	}
}
