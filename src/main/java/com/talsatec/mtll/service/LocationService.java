/*
 * A service that does one pass per start and keeps no state. start() sends the start intent.
 * onStartCommand passes the application's location listener to the location client's b method,
 * then stops itself.
 */
package com.talsatec.mtll.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.talsatec.mtll.app.MTApplication;

/**
 * Asks the location client for the device position again; the application's location listener
 * keeps it for the nearby-people lists.
 */
public class LocationService extends Service {

	public static void start(Context context) {
		context.startService(new Intent(context, LocationService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MTApplication app = MTApplication.getInstance();
		// Before the application instance exists, or while it has no client, a start does nothing
		// except stop again.
		if (app != null && app.locationClient != null) {
			app.locationClient.b(app.locationListener);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
