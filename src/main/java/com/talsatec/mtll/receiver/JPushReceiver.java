/*
 * Reacts to JPush broadcasts according to their action. A custom message with the text
 * startfloatwindowservice starts the float window. A received notification is reported to AdStats
 * with "0", and the response of a GET to its PushObject URL is cached in default shared
 * preferences under the message id. An opened notification is reported to JPush and to AdStats
 * with "1". Its cached or freshly fetched content is then parsed to start NotifyClickActivity, or
 * StartPageActivity on any failure or unhandled content. Registration and rich-push actions do
 * nothing.
 */
package com.talsatec.mtll.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import cn.jpush.android.api.JPushInterface;

import com.talsatec.mtll.activity.NotifyClickActivity;
import com.talsatec.mtll.activity.StartPageActivity;
import com.talsatec.mtll.service.FloatWindowService;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.util.HttpHelper;

import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			if (message != null && message.equals("startfloatwindowservice")) {
				FloatWindowService.start(context);
			}

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			// 统计
			AdStats.report(context,
					bundle.getString(JPushInterface.EXTRA_MSG_ID), "0");
			// Any failure, such as a missing extra, a missing PushObject key or a failed request,
			// is only printed, and nothing is cached.
			try {
				String json = bundle.getString(JPushInterface.EXTRA_EXTRA);
				JSONObject jsonobj = new JSONObject(json);
				String pushUrl = jsonobj.getString("PushObject");
				String infoString = HttpHelper.request(pushUrl, "GET", null);
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putString(bundle.getString(JPushInterface.EXTRA_MSG_ID), infoString).commit();
			} catch (Exception e) {
					e.printStackTrace();
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			JPushInterface.reportNotificationOpened(context,
					bundle.getString(JPushInterface.EXTRA_MSG_ID));
			//弹出后这里统计
			AdStats.report(context,
					bundle.getString(JPushInterface.EXTRA_MSG_ID), "1");
			try {
				String json = bundle.getString(JPushInterface.EXTRA_EXTRA);
				JSONObject jsonobj = new JSONObject(json);
				String pushUrl = jsonobj.getString("PushObject");
				// The default argument is evaluated before getString runs, so the request is made
				// even when a cached response exists; the cached string is returned when present.
				String infoString = PreferenceManager.getDefaultSharedPreferences(context).getString(bundle.getString(JPushInterface.EXTRA_MSG_ID),
						HttpHelper.request(pushUrl, "GET", null));
				// Drops a leading byte-order mark, which the JSONObject parser would not accept at
				// the start of an object.
				if (infoString != null && infoString.startsWith("\uFEFF")) {
					infoString = infoString.substring(1);
				}
				JSONObject object = new JSONObject(infoString);
				// A null fallback makes missing keys come back as null, so the checks below reject
				// them.
				String type = object.optString("type", null);
				String mode = object.optString("mode", null);
				String word = object.optString("word", null);
				String data = object.optString("data", null);
				String kid = object.optString("kid", null);

				Intent startIntent = new Intent(context,
						NotifyClickActivity.class);
				// NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP
				// clears any activities above an existing instance.
				startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startIntent.putExtra("type", type);
				// 现在只处理type为2的类型
				if ("2".equals(type)) {
					// Only type "2" with mode "0" and non-null word and data opens
					// NotifyClickActivity. For example, type "2" with mode "1" falls through to
					// the throw.
					if ("0".equals(mode)) {
						// 只处理mode，word，data都不为空的情况
						if (mode != null && word != null && data != null) {
							startIntent.putExtra("mode", mode);
							startIntent.putExtra("word", word);
							startIntent.putExtra("data", data);
							context.startActivity(startIntent);
							return;
						}
					}
				}
				// Throwing sends every unhandled case into the catch, so those cases share the
				// start-page fallback with real errors.
				throw new Exception("");
			} catch (Exception e) {
				e.printStackTrace();
				Intent startIntent = new Intent(context,
						StartPageActivity.class);
				startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(startIntent);
			}
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent
				.getAction())) {

		}
	}
}
