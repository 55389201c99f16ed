/*
 * Keeps a long-lived background service that asks the server every hour which pictures to fetch
 * ahead, and hands each missing one to DownloadService. onStart schedules ScheduledCheckTask on a
 * Timer. The task calls VersionCheckService.requestMvcVersionInfo with this app's version name and
 * channel, parses the reply as JSON, and calls back into downloadFiles. DeviceInfo is set up in
 * onCreate, before any check runs. onDestroy asks for the service to be started again.
 */
package com.talsatec.mtll.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talsatec.mtll.util.ChannelUtils;
import com.talsatec.mtll.util.DeviceInfo;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class KKService extends Service{

	// 下载 "s" 和 "b" 两个地址中本地还没有的文件
	void downloadFiles(JSONObject json) {
		String smallUrl = json.optString("s", "");
		String bigUrl = json.optString("b", "");
		String smallLocal = PathUtils.getCachePath(FileUtils.getFileName(smallUrl));
		// One intent carries both requests: the second pair of putExtra calls replaces the first
		// keys before its own startService.
		Intent intent = new Intent("gt.action.DOWNLOADFILE");
		intent.setClass(this, DownloadService.class);
		// Nothing is requested when the cache path comes back null or the file is already on the
		// device, so a file downloaded by an earlier hourly run is not fetched again.
		if (smallLocal != null && !new File(smallLocal).exists()) {
			intent.putExtra("download_url", smallUrl);
			intent.putExtra("download_local", smallLocal);
			startService(intent);
		}
		String bigLocal = PathUtils.getCachePath(FileUtils.getFileName(bigUrl));
		if (bigLocal != null && !new File(bigLocal).exists()) {
			intent.putExtra("download_url", bigUrl);
			intent.putExtra("download_local", bigLocal);
			startService(intent);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	public void onCreate() {
		super.onCreate();
		DeviceInfo.init(this);
	}
	
	public void onDestroy() {
		Intent intent = new Intent(this,KKService.class);
		startService(intent);
	}
	
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The first check runs after 500 ms, then every 1*60*60*1000 = 3,600,000 ms, which is one
		// hour.
		new Timer().schedule(new ScheduledCheckTask(this), 500,1*60*60*1000);
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	/**
	 * The hourly check: asks the server (mtllmvc) what to fetch ahead, and downloads the small and
	 * big pictures its answer names that are not on the device yet.
	 */
	static class ScheduledCheckTask extends TimerTask {

		private final KKService service;

		ScheduledCheckTask(KKService service) {
			this.service = service;
		}

		@Override
		public void run() {
			try {
				String reply = VersionCheckService.requestMvcVersionInfo(service, ChannelUtils.getVersionName(service), "",
						ChannelUtils.getChannel(service));
				// A null or whitespace-only reply is skipped without parsing. Otherwise
				// downloadFiles runs only if the object has an "s" or a "b" key. Any network or
				// JSON error ends this run silently, and the next run comes an hour later.
				if (reply != null && reply.trim().length() > 0) {
					JSONObject json = new JSONObject(reply);
					if (json.has("s") || json.has("b")) {
						service.downloadFiles(json);
					}
				}
			} catch (Exception e) {
			}
		}
	}

}
