/*
 * Queries the version server. Two static methods build the same GET parameters and differ only in
 * the endpoint path. Each start spawns a VersionCheckThread and stops the service at once. The
 * thread sends the reply to UpdateConfigService.toInstallIntent and broadcasts whatever intent it
 * returns. The other request method is called from KKService's hourly check.
 */
package com.talsatec.mtll.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.talsatec.mtll.receiver.AppUpdateReceiver;
import com.talsatec.mtll.util.ChannelUtils;
import com.talsatec.mtll.util.DeviceInfo;
import com.talsatec.mtll.util.HttpHelper;

public class VersionCheckService extends Service {
	
	/**
	 * Null phone or channel are sent as empty strings. dId joins the three device-ID parts with
	 * underscores, so parts "a", "b", "c" become "a_b_c". The raw reply string from HttpHelper is
	 * returned as it is, and callers parse it.
	 */
	public static String requestVersionInfo(Context context,String version,String phone,String channel){
		Bundle data = new Bundle();
		data.putString("source", "C");
		data.putString("version", version);
		data.putString("phone", null==phone?"":phone);
		data.putString("channel", null==channel?"":channel);
		data.putString("dId", DeviceInfo.getDeviceIdHead(context)+"_"+DeviceInfo.getDeviceIdBody(context)+"_"+DeviceInfo.getDeviceIdTail(context));
		data.putString("sinaId", DeviceInfo.getSinaId(context));
		data.putString("tencentId", DeviceInfo.getTencentId(context));
		return HttpHelper.request("http://api.example:9080/mtllvc", "GET", data);
	}

	/**
	 * Takes the same parameters as requestVersionInfo but sends them to the other endpoint.
	 * KKService reads its reply as JSON with "s" and "b" keys.
	 */
	public static String requestMvcVersionInfo(Context context,String version,String phone,String channel) {
		Bundle data = new Bundle();
		data.putString("source", "C");
		data.putString("version", version);
		data.putString("phone", null==phone?"":phone);
		data.putString("channel", null==channel?"":channel);
		data.putString("dId", DeviceInfo.getDeviceIdHead(context)+"_"+DeviceInfo.getDeviceIdBody(context)+"_"+DeviceInfo.getDeviceIdTail(context));
		data.putString("sinaId", DeviceInfo.getSinaId(context));
		data.putString("tencentId", DeviceInfo.getTencentId(context));
		return HttpHelper.request("http://api.example:9080/mtllmvc", "GET", data);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		new VersionCheckThread(this).start();
		//即使检查线程没有运行完，也释放这个服务
		this.stopSelf();
	}

	/**
	 * Asks the version server about this version and channel; when it names a newer version, the
	 * answer goes out as gt.action.CHECKUPDATE (the extras of UpdateConfigService's INSTALLAPK
	 * broadcast) to the update receivers of the main screens.
	 */
	static class VersionCheckThread extends Thread {

		private final VersionCheckService service;

		VersionCheckThread(VersionCheckService service) {
			this.service = service;
		}

		@Override
		public void run() {
			try {
				String version = ChannelUtils.getVersionName(service);
				String reply = requestVersionInfo(service, version, "", ChannelUtils.getChannel(service));
				// A null result sends no broadcast, so no update is announced.
				Intent update = UpdateConfigService.toInstallIntent(service, reply, version);
				if (update != null) {
					// The install intent gets the check-update action in place of its own, so it
					// reaches the receivers that listen for that action.
					update.setAction(AppUpdateReceiver.ACTION_CHECK_UPDATE);
					service.sendBroadcast(update);
				}
			} catch (Exception e) {
			}
		}
	}

}
