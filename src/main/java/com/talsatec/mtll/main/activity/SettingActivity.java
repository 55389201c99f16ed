/*
 * Settings screen: every row click goes through one onClick switch. It opens feedback, the store
 * page or About, checks for updates, or asks for confirmation before clearing preferred apps,
 * clearing the cache or logging out. The update check runs in UpdateCheckTask off the UI thread,
 * and a newer version is broadcast as INSTALLAPK_MANUAL, tagged with this screen's updateToken.
 * ManualUpdateReceiver is registered in onCreate and unregistered in onDestroy; it installs a file
 * already present or starts a download whose result action is MainActivity's INSTALLAPK. Leaving
 * by the back item or the back key returns RESULT_OK.
 */
package com.talsatec.mtll.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.gotye.api.GotyeAPI;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.personal.activity.AboutActivity;
import com.talsatec.mtll.service.DownloadService;
import com.talsatec.mtll.service.FloatWindowService;
import com.talsatec.mtll.service.VersionCheckService;
import com.talsatec.mtll.util.ChannelUtils;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.EventTracker;
import com.umeng.fb.FeedbackAgent;

import org.json.JSONObject;

import java.io.File;
import java.util.UUID;

public class SettingActivity extends SuperActivity implements View.OnClickListener {

	private TextView backView;
	private RelativeLayout feedbackItem;// 意见反馈
	private RelativeLayout scoreItem;// 打分
	private RelativeLayout aboutItem;// 关于
	private RelativeLayout updateItem;// 版本更新
	private RelativeLayout clearSettingsItem;// 清除默认设置
	private RelativeLayout clearCacheItem;// 清除缓存
	private RelativeLayout logoutItem;// 退出登录
	private ToggleButton floatWindowToggle;
	private LayoutInflater inflater;
	/**
	 * Rebuilt on each confirmation click; these fields hold only the last dialog's builder and
	 * view.
	 */
	private AlertDialog.Builder dialogBuilder;
	private View dialogView;
	final String manualUpdateAction = "com.talsatec.mtll.action.INSTALLAPK_MANUAL";
	private ManualUpdateReceiver manualUpdateReceiver;
	/** Carried by this screen's own update broadcast; other broadcasts are ignored. */
	private final String updateToken = UUID.randomUUID().toString();
	/**
	 * True from the update tap until UpdateCheckTask.onPostExecute, so taps in between start no
	 * second check.
	 */
	boolean updating = false;

	/**
	 * Used by the back item and the back key; the result is RESULT_OK either way.
	 */
	private void back() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.setting_back_item:
			back();
			break;
		case R.id.feedback_item: {
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.sync();
			agent.startFeedbackActivity();
			EventTracker.onEvent(this,"personal_facebook_item");
		}
			break;
		case R.id.score_item:
			// With no store app, startActivity throws; the exception is swallowed and the event
			// below is still logged.
			try {
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(goToMarket);
			} catch (Exception e) {

			}
			EventTracker.onEvent(this,"personal_score_item");
			break;
		case R.id.about_item: {
			intent.setClass(this, AboutActivity.class);
			startActivity(intent);
			EventTracker.onEvent(this,"personal_about_item");
			break;
		}

		case R.id.update_item:
			if(!updating){
				ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
				// getActiveNetworkInfo returns null with no network, which counts as not
				// connected; then only a toast is shown and updating stays false.
				boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
				if(isConnected){
					updating = true;
					new UpdateCheckTask(this).execute();
					EventTracker.onEvent(this,"personal_versonal_update_item");
				}else{
					Toast.makeText(this, "请检查网络!", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.clear_settings_item:
			dialogBuilder = new AlertDialog.Builder(this);
			// The same confirm_dialog layout serves all three confirmations; only the description
			// differs, and the logout one sets none.
			dialogView = inflater.inflate(R.layout.confirm_dialog, null);			
			((TextView) dialogView.findViewById(R.id.dialog_description)).setText("您确定要清除默认设置吗？");
			dialogBuilder.setView(dialogView);
			dialogBuilder.setNegativeButton("取消", new ClearSettingsCancel(this));
			dialogBuilder.setPositiveButton("确定", new ClearSettingsConfirm(this));
			dialogBuilder.show();
			break;
		case R.id.clear_cache_item:
			dialogBuilder = new AlertDialog.Builder(this);
			dialogView = inflater.inflate(R.layout.confirm_dialog, null);			
			((TextView) dialogView.findViewById(R.id.dialog_description)).setText("您确定要清除缓存吗？");
			dialogBuilder.setView(dialogView);
			dialogBuilder.setNegativeButton("取消", new ClearCacheCancel(this));
			dialogBuilder.setPositiveButton("确定", new ClearCacheConfirm(this));
			dialogBuilder.show();
			EventTracker.onEvent(this, "personal_clean_item");
			break;
		case R.id.logout_item: {
			dialogBuilder = new AlertDialog.Builder(this);
			dialogView = inflater.inflate(R.layout.confirm_dialog, null);					
			dialogBuilder.setView(dialogView);			
			dialogBuilder.setPositiveButton("确定", new LogoutConfirm(this));
			dialogBuilder.setNegativeButton("取消", new LogoutCancel(this));
			dialogBuilder.show();
			EventTracker.onEvent(this, "personal_logget_out_bt");
		}
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		inflater = LayoutInflater.from(this);
		backView = (TextView) findViewById(R.id.setting_back_item);
		floatWindowToggle = (ToggleButton) findViewById(R.id.float_window_toggle);
		// The stored state is set before the listener is attached, so this setChecked doesn't
		// start or stop the service.
		floatWindowToggle.setChecked(FloatWindowService.isFloatWindowEnabled(this));
		floatWindowToggle.setOnCheckedChangeListener(new FloatWindowToggleListener(this));
		feedbackItem = (RelativeLayout) findViewById(R.id.feedback_item);
		scoreItem = (RelativeLayout) findViewById(R.id.score_item);
		aboutItem = (RelativeLayout) findViewById(R.id.about_item);
		updateItem = (RelativeLayout) findViewById(R.id.update_item);
		clearSettingsItem = (RelativeLayout) findViewById(R.id.clear_settings_item);
		clearCacheItem = (RelativeLayout) findViewById(R.id.clear_cache_item);
		logoutItem = (RelativeLayout) findViewById(R.id.logout_item);
		// Logout is offered only to a signed-in user.
		if (UserManager.isLoggedIn()) {
			logoutItem.setVisibility(View.VISIBLE);
		} else {
			logoutItem.setVisibility(View.GONE);
		}
		if (manualUpdateReceiver == null) {
			manualUpdateReceiver = new ManualUpdateReceiver(this);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(manualUpdateAction);
		// Registered for INSTALLAPK_MANUAL only; onDestroy unregisters it, and the null checks
		// keep both to one registration per instance.
		this.registerReceiver(manualUpdateReceiver, filter);
		feedbackItem.setOnClickListener(this);
		scoreItem.setOnClickListener(this);
		aboutItem.setOnClickListener(this);
		updateItem.setOnClickListener(this);
		clearSettingsItem.setOnClickListener(this);
		clearCacheItem.setOnClickListener(this);
		logoutItem.setOnClickListener(this);
		backView.setOnClickListener(this);
	}

	public void onDestroy() {
		if (manualUpdateReceiver != null) {
			unregisterReceiver(manualUpdateReceiver);
			manualUpdateReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Key code 4 is the back key; back() sets the result and finishes, and the key still goes
		// on to super.onKeyDown.
		case 4:
			back();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** The answer of the manual check names a newer version: offer to fetch and install it. */
	static class ManualUpdateReceiver extends BroadcastReceiver {
		final SettingActivity activity;

		ManualUpdateReceiver(SettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without this instance's token are dropped. The token is drawn per
			// instance, so a check started by an earlier SettingActivity, for example one
			// recreated after rotation, shows no dialog here.
			if (!activity.updateToken.equals(intent.getStringExtra("updateToken"))) {
				return;
			}
			final String aimVersionName = intent.getStringExtra("aimVersionName");
			final String downloadUrl = intent.getStringExtra("downLoadUrl");
			new AlertDialog.Builder(activity).setTitle("发现新版本 " + aimVersionName)
					.setMessage(intent.getStringExtra("message")).setNegativeButton("取消", null)
					.setPositiveButton("更新", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// A file already downloaded for the same version name is installed
							// directly instead of being fetched again.
							String apkPath = PathUtils.getApkPath(aimVersionName);
							if (new File(apkPath).exists()) {
								FileUtils.installApk(activity, apkPath, null);
							} else {
								// The main screen's receiver offers the install once the file is there.
								Intent download = new Intent(DownloadService.ACTION_DOWNLOAD);
								download.setClass(activity, DownloadService.class);
								download.putExtra("download_url", downloadUrl);
								download.putExtra("download_local", apkPath);
								download.putExtra("result_action", "com.talsatec.mtll.action.INSTALLAPK");
								// installType "1" makes MainActivity.handleInstallIntent show its
								// dialog even for a version marked ignored.
								download.putExtra("installType", "1");
								download.putExtra("aimVersionName", aimVersionName);
								activity.startService(download);
								Toast.makeText(activity, "正在下载新版本", Toast.LENGTH_SHORT).show();
							}
						}
					}).show();
		}
	}

	/** Asks the version server; a newer version is broadcast as INSTALLAPK_MANUAL. */
	static class UpdateCheckTask extends AsyncTask<Void, Void, Intent> {
		final SettingActivity activity;

		UpdateCheckTask(SettingActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Intent doInBackground(Void... params) {
			try {
				String version = ChannelUtils.getVersionName(activity);
				String reply = VersionCheckService.requestVersionInfo(activity, version, "",
						ChannelUtils.getChannel(activity));
				JSONObject json = new JSONObject(reply);
				String aimVersion = json.optString("aimVersionName", "");
				// Compared by string equality only: an empty or equal name means no update, and
				// any other name is broadcast. Example: running "1.2.0", an answer of "1.3.0"
				// gives an intent, "1.2.0" gives null.
				if (aimVersion.length() == 0 || aimVersion.equals(version)) {
					return null;
				}
				Intent intent = new Intent(activity.manualUpdateAction);
				// setPackage limits delivery to this app's own receivers.
				intent.setPackage(activity.getPackageName());
				intent.putExtra("updateToken", activity.updateToken);
				// Missing fields default to installType "0" and an empty url and message.
				intent.putExtra("installType", json.optString("installType", "0"));
				intent.putExtra("downLoadUrl", json.optString("downLoadUrl", ""));
				intent.putExtra("message", json.optString("message", ""));
				intent.putExtra("aimVersionName", aimVersion);
				return intent;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Intent result) {
			// Runs on the UI thread; updating is cleared whatever the outcome, so the next tap can
			// check again.
			activity.updating = false;
			if (result != null) {
				activity.sendBroadcast(result);
			} else {
				Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show();
			}
		}
	}

	static class ClearSettingsCancel implements DialogInterface.OnClickListener {
		final SettingActivity activity;

		ClearSettingsCancel(SettingActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** Forgets the default apps chosen for this app's intents. */
	static class ClearSettingsConfirm implements DialogInterface.OnClickListener {
		final SettingActivity activity;

		ClearSettingsConfirm(SettingActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			activity.getPackageManager().clearPackagePreferredActivities(activity.getPackageName());
			Toast.makeText(activity, "清除成功", Toast.LENGTH_SHORT).show();
		}
	}

	static class ClearCacheCancel implements DialogInterface.OnClickListener {
		final SettingActivity activity;

		ClearCacheCancel(SettingActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	static class ClearCacheConfirm implements DialogInterface.OnClickListener {
		final SettingActivity activity;

		ClearCacheConfirm(SettingActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Deletes everything under PathUtils.getCachePath(); the toast follows without
			// checking the outcome.
			FileUtils.delete(PathUtils.getCachePath());
			Toast.makeText(activity, "缓存已清除", Toast.LENGTH_SHORT).show();
		}
	}

	/** Signs out; the main screen goes back to its first tab ("finish"). */
	static class LogoutConfirm implements DialogInterface.OnClickListener {
		final SettingActivity activity;

		LogoutConfirm(SettingActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The app's sign-out comes before the GotyeAPI logout, and both run before the result
			// is set and the screen closes.
			UserManager.logout();
			GotyeAPI.getInstance().logout();
			Intent intent = new Intent();
			intent.putExtra("finish", true);
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}
	}

	static class LogoutCancel implements DialogInterface.OnClickListener {
		final SettingActivity activity;

		LogoutCancel(SettingActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	static class FloatWindowToggleListener implements CompoundButton.OnCheckedChangeListener {
		final SettingActivity activity;

		FloatWindowToggleListener(SettingActivity activity) {
			this.activity = activity;
		}

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The choice is stored first, then the service is started or stopped to match it.
			FloatWindowService.setFloatWindowEnabled(isChecked);
			if (isChecked) {
				FloatWindowService.start(activity);
			} else {
				FloatWindowService.stop(activity);
			}
		}
	}
}
