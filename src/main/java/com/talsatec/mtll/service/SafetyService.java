/*
 * Each start clears the application's foreground flag and stops at once; START_NOT_STICKY keeps
 * the system from restarting it after it is killed.
 */
package com.talsatec.mtll.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talsatec.mtll.app.MTApplication;

/**
 * Started when the app's screens go to the background: from then on the secret (stress) chat asks
 * for its password again.
 */
public class SafetyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MTApplication.setInForeground(false);
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
