package com.talsatec.mtll.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.talsatec.mtll.util.ChannelUtils;

import org.json.JSONObject;

/**
 * The automatic update check at start-up: asks the version server about this version and
 * channel, and when it names a newer version, broadcasts com.talsatec.mtll.action.INSTALLAPK with
 * installType, downLoadUrl, message and aimVersionName; the main screen then offers the install or
 * downloads the package in the background. A check that names its own result_action gets the
 * answer under that action instead.
 */
public class UpdateConfigService extends Service {

	public static final String ACTION_INSTALL_APK = "com.talsatec.mtll.action.INSTALLAPK";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String resultAction = intent == null ? null : intent.getStringExtra("result_action");
		new Thread(new Runnable() {
			public void run() {
				try {
					String version = ChannelUtils.getVersionName(UpdateConfigService.this);
					String reply = VersionCheckService.requestVersionInfo(UpdateConfigService.this, version, "",
							ChannelUtils.getChannel(UpdateConfigService.this));
					Intent update = toInstallIntent(UpdateConfigService.this, reply, version);
					if (update != null) {
						if (resultAction != null) {
							update.setAction(resultAction);
						}
						sendBroadcast(update);
					}
				} catch (Exception e) {
				}
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	/** The INSTALLAPK broadcast for the server's reply, or null when it names no newer version. */
	static Intent toInstallIntent(Context context, String reply, String currentVersion) {
		if (reply == null || reply.length() == 0) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(reply);
			String aimVersion = json.optString("aimVersionName", "");
			if (aimVersion.length() == 0 || aimVersion.equals(currentVersion)) {
				return null;
			}
			Intent intent = new Intent(ACTION_INSTALL_APK);
			intent.setPackage(context.getPackageName());
			intent.putExtra("installType", json.optString("installType", "0"));
			intent.putExtra("downLoadUrl", json.optString("downLoadUrl", ""));
			intent.putExtra("message", json.optString("message", ""));
			intent.putExtra("aimVersionName", aimVersion);
			return intent;
		} catch (Exception e) {
			return null;
		}
	}
}
