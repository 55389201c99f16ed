/*
 * On every start while a user is signed in to the app, logs that user in to the IM service when
 * isOnline answers anything but 1 or the logged-in name differs from the user's id.
 */
package com.talsatec.mtll.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gotye.api.GotyeAPI;
import com.talsatec.mtll.main.user.UserManager;

/**
 * Keeps the signed-in user logged in to the IM service: every start logs the current user in when
 * the IM service has nobody, or somebody else, logged in.
 */
public class GotyeService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (UserManager.isLoggedIn()) {
			GotyeAPI api = GotyeAPI.getInstance();
			String userId = UserManager.getCurrentUser().getUserId();
			if (api.isOnline() != 1 || !userId.equals(api.getLoginUser().getName())) {
				api.login(userId, null);
			}
		}
		// START_STICKY asks the system to restart the service after it has been killed.
		return START_STICKY;
	}
}
