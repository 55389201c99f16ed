/*
 * Runs the app's three-tab main screen and turns update offers into an install prompt or a
 * background download. onCreate builds the tabs, registers AppUpdateReceiver and
 * InstallApkReceiver, and starts the cache and update-config services through two AsyncTasks. Both
 * receivers pass their intent to handleInstallIntent. That method shows the prompt when the APK
 * for the target version is already on disk. Otherwise, on Wi-Fi, it starts DownloadService with
 * INSTALLAPK as its result action, the same action installReceiver listens for. The back key must
 * be pressed twice to leave, and leaving starts a cache clean service.
 */
package com.talsatec.mtll.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperTabActivity;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.receiver.AppUpdateReceiver;
import com.talsatec.mtll.service.CacheFileCleanService;
import com.talsatec.mtll.service.DownloadService;
import com.talsatec.mtll.service.FloatWindowService;
import com.talsatec.mtll.service.CacheService;
import com.talsatec.mtll.service.UpdateConfigService;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.ChannelUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.DensityUtil;

import java.io.File;

public class MainActivity extends SuperTabActivity {

	private TabHost tabHost;

	private RadioButton tabGalleryButton;

	private RadioButton tabResourceButton;

	private RadioButton tabOtherButton;

	/**
	 * Index passed to TabHost.setCurrentTab: 0 gallery, 1 resource, 2 other, in the order onCreate
	 * adds the tabs.
	 */
	private int currentTab;

	/**
	 * Every tab method sets this to currentTab at its end, so it holds the index from the previous
	 * switch (0 before the first one).
	 */
	private int lastTab;

	/**
	 * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
	 * toast.
	 */
	private long lastBackPressTime = 0L;

	/**
	 * Null until cacheTab stores that tab's activity; once stored it is never replaced.
	 */
	private MainTabGalleryActivity galleryTab;

	private MainTabResourceActivity resourceTab;

	private MainTabOtherActivity otherTab;

	private AppUpdateReceiver statusReceiver;

	private InstallApkReceiver installReceiver;

	/**
	 * The same action string that handleInstallIntent puts as result_action, and the action
	 * onCreate filters installReceiver on.
	 */
	final String installAction = "com.talsatec.mtll.action.INSTALLAPK";

	Intent launchIntent;

	// Shows the install prompt for an already downloaded update, or starts downloading it.
	static void handleInstallIntent(MainActivity activity, Intent intent) {
		// A null intent does nothing.
		if (intent != null) {
			String installType = intent.getStringExtra("installType");
			String downloadUrl = intent.getStringExtra("downLoadUrl");
			String message = intent.getStringExtra("message");
			String aimVersionName = intent.getStringExtra("aimVersionName");
			// The path depends only on the version name, so a file already downloaded for that
			// version is reused.
			String apkPath = PathUtils.getApkPath(aimVersionName);
			// Example: type "2", the file exists, and the ignored name equals aimVersionName. This
			// test fails, and the else branch also fails because the file exists, so nothing is
			// shown.
			if (new File(PathUtils.getApkPath(aimVersionName)).exists()
					&& ("1".equals(installType) || !MTApplication.getUserManager().getIgnoredVersionName().equals(aimVersionName))) {
				Dialog dialog = new Dialog(activity, 2131361805);
				dialog.setContentView(2130903098);
				((TextView) dialog.findViewById(2131231062)).setText(message);
				dialog.findViewById(2131231064).setOnClickListener(new InstallConfirmListener(activity, aimVersionName, dialog));
				dialog.findViewById(2131231063).setOnClickListener(new InstallCancelListener(activity, dialog, installType));
				dialog.findViewById(2131231065).setOnClickListener(new InstallIgnoreListener(activity, dialog, aimVersionName));
				dialog.show();
			} else if (!"0".equals(installType) && DensityUtil.NETWORK_WIFI == DensityUtil.getNetworkType(activity)
					&& !new File(apkPath).exists()) {
				Intent downloadIntent = new Intent("com.talsatec.mtll.action.DOWNLOADFILE");
				downloadIntent.setClass(activity, DownloadService.class);
				downloadIntent.putExtra("download_url", downloadUrl);
				downloadIntent.putExtra("download_local", apkPath);
				downloadIntent.putExtra("result_action", "com.talsatec.mtll.action.INSTALLAPK");
				// The answer's version, type and message go along, so the finished file brings up the dialog
				downloadIntent.putExtra("aimVersionName", aimVersionName);
				downloadIntent.putExtra("installType", installType);
				downloadIntent.putExtra("message", message);
				activity.startService(downloadIntent);
			}
		}
	}

	/**
	 * Casts getCurrentActivity() to the class for tabId, so it must run after the TabHost has
	 * switched to that tab. Unknown ids are ignored.
	 */
	public final void cacheTab(String activityName) {
		if ("tab_gallery".equals(activityName)) {
			if (this.galleryTab == null) {
				this.galleryTab = (MainTabGalleryActivity) getCurrentActivity();
			}
		} else if ("tab_resource".equals(activityName)) {
			if (this.resourceTab == null) {
				this.resourceTab = (MainTabResourceActivity) getCurrentActivity();
			}
		} else if ("tab_other".equals(activityName) && this.otherTab == null) {
			this.otherTab = (MainTabOtherActivity) getCurrentActivity();
		}
	}

	/**
	 * The request code is not checked; any child that returns RESULT_OK with is_share_finish true
	 * closes this screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_OK == resultCode && data != null && data.getBooleanExtra("is_share_finish", false)) {
			finish();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Update answers go to MainReceiverListener; onDestroy unregisters this receiver.
		this.statusReceiver = new AppUpdateReceiver(this);
		this.statusReceiver.setListener(new MainReceiverListener(this));
		this.statusReceiver.register();
		this.tabHost = ((TabHost) findViewById(android.R.id.tabhost));
		Intent galleryIntent = new Intent(this, MainTabGalleryActivity.class);
		this.tabHost.addTab(this.tabHost.newTabSpec("tab_gallery").setIndicator("Tab1").setContent(galleryIntent));
		Intent resourceIntent = new Intent(this, MainTabResourceActivity.class);
		this.tabHost.addTab(this.tabHost.newTabSpec("tab_resource").setIndicator("Tab2").setContent(resourceIntent));
		Intent otherIntent = new Intent(this, MainTabOtherActivity.class);
		this.tabHost.addTab(this.tabHost.newTabSpec("tab_other").setIndicator("Tab3").setContent(otherIntent));
		this.tabHost.setOnTabChangedListener(new MainTabChangeListener(this));
		this.tabGalleryButton = ((RadioButton) findViewById(R.id.tab_gallery_button));
		this.tabResourceButton = ((RadioButton) findViewById(R.id.tab_resource_button));
		this.tabOtherButton = ((RadioButton) findViewById(R.id.tab_other_button));
		// Opens on the resource tab. lastTab is still 0 here, so the equality check inside is
		// false. setCurrentTab(1) changes the tab, which fires MainTabChangeListener and caches
		// resourceTab.
		tabResource(null);
		// For the "sginit" channel, the signed-in flag is cleared and the float window is turned
		// off before FloatWindowService.start runs below.
		if ("sginit".equals(ChannelUtils.getChannel(this))) {
			MTApplication.getUserManager().setSignedIn(false);
			FloatWindowService.setFloatWindowEnabled(false);
		}
		// The mask dialog needs both the DensityUtil check and the user setting.
		if (DensityUtil.isMaskDialogNeeded(this) && MTApplication.getUserManager().isMaskDialogEnabled()) {
			AlertDialog maskDialog = new AlertDialog.Builder(this).create();
			maskDialog.setOnCancelListener(new MaskDialogCancelListener(this, maskDialog));
			maskDialog.show();
			// The content is set after show(), so maskdialog replaces the view the AlertDialog
			// puts in its window when shown.
			Window window = maskDialog.getWindow();
			window.setContentView(R.layout.maskdialog);
			window.findViewById(R.id.close_button).setOnClickListener(new MaskDialogCloseListener(this, maskDialog));
		}
		FloatWindowService.start(this);
		// Created only once per activity instance; onDestroy sets it back to null after
		// unregistering.
		if (this.installReceiver == null) {
			this.installReceiver = new InstallApkReceiver(this);
		}
		IntentFilter installReceiverFilter = new IntentFilter();
        installReceiverFilter.addAction(installAction);
        MTApplication.registerOwnReceiver(this, installReceiver, installReceiverFilter);
        // Each task only calls startService from its background thread.
        new MainLoadTask(this).execute();
        new MainCheckTask(this).execute();
		// The screen a notification parked while the start page was shown.
		launchIntent = MTApplication.launchIntent;
		if (launchIntent != null) {
			MTApplication.launchIntent = null;
			startActivity(launchIntent);
		}
	}

	protected void onDestroy() {
		// Matches the register() call in onCreate.
		this.statusReceiver.unregister();
		if (this.installReceiver != null) {
			unregisterReceiver(this.installReceiver);
			this.installReceiver = null;
		}
		System.gc();
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the first event of a press counts; held-key repeats go to the else branch below.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Example: a toast at t=10000 sets lastBackPressTime to 10000. A press at 11500 (1500
			// ms later) exits, while a press at 12500 shows the toast again. While ShareState is
			// active, a single press exits.
			if (!ShareState.isActive() && System.currentTimeMillis() - this.lastBackPressTime > 2000L) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				this.lastBackPressTime = System.currentTimeMillis();
			} else {
				Intent intent = new Intent("com.talsatec.mtll.action.CACHEFILE_CLEAN");
				intent.setClass(this, CacheFileCleanService.class);
				startService(intent);
				finish();
				ShareState.clear();
				System.gc();
			}
			// The back key is consumed in both branches, so the default back handling never runs.
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Radio states are set by hand so the buttons match the TabHost index; the same holds in
	 * tabOther and tabResource.
	 */
	public void tabGallery(View view) {
		this.currentTab = 0;
		this.tabGalleryButton.setChecked(true);
		this.tabResourceButton.setChecked(false);
		this.tabOtherButton.setChecked(false);
		this.tabHost.setCurrentTab(this.currentTab);
		this.lastTab = this.currentTab;
		// Each user tab switch is logged, but tabResource logs no event.
		EventTracker.onEvent(this, "tab_main_gallery", null);
	}

	public void tabOther(View view) {
		this.currentTab = 2;
		this.tabGalleryButton.setChecked(false);
		this.tabResourceButton.setChecked(false);
		this.tabOtherButton.setChecked(true);
		this.tabHost.setCurrentTab(this.currentTab);
		this.lastTab = this.currentTab;
		EventTracker.onEvent(this, "tab_main_other", null);
	}

	public void tabResource(View view) {
		this.currentTab = 1;
		this.tabGalleryButton.setChecked(false);
		this.tabResourceButton.setChecked(true);
		this.tabOtherButton.setChecked(false);
		if (this.lastTab == this.currentTab) {
			MainTabResourceActivity resourceActivity = this.resourceTab;
		}
		// TabHost fires onTabChanged only when the index changes, so repeated calls for the same
		// tab do not call cacheTab again.
		this.tabHost.setCurrentTab(this.currentTab);
		this.lastTab = this.currentTab;
	}

	// A downloaded update (INSTALLAPK) brings up the install prompt.
	static class InstallApkReceiver extends BroadcastReceiver {
		/**
		 * Holds the activity so the broadcast can open a dialog on it.
		 */
		final MainActivity activity;

		InstallApkReceiver(MainActivity activity) {
			this.activity = activity;
		}

		public void onReceive(Context context, Intent intent) {
			handleInstallIntent(activity, intent);
		}
	}

	static class InstallConfirmListener implements View.OnClickListener {
		final MainActivity activity;
		final String versionName;
		final Dialog dialog;

		InstallConfirmListener(MainActivity activity, String versionName, Dialog dialog) {
			this.activity = activity;
			this.versionName = versionName;
			this.dialog = dialog;
		}

		/**
		 * The dialog closes before the install starts. The path is rebuilt from the version name
		 * the same way handleInstallIntent builds it.
		 */
		public void onClick(View v) {
			dialog.dismiss();
			String apkPath = PathUtils.getApkPath(versionName);
			FileUtils.installApk(activity, apkPath, FileUtils.getFileName(apkPath));
		}
	}

	// Cancelling a forced update (install type "1") closes the app.
	static class InstallCancelListener implements View.OnClickListener {
		final MainActivity activity;
		final Dialog dialog;
		final String installType;

		InstallCancelListener(MainActivity activity, Dialog dialog, String installType) {
			this.activity = activity;
			this.dialog = dialog;
			this.installType = installType;
		}

		public void onClick(View v) {
			dialog.dismiss();
			// For any other type, cancelling only closes the dialog.
			if ("1".equals(installType)) {
				activity.finish();
			}
		}
	}

	// The ignored version is not offered again unless the update is forced.
	static class InstallIgnoreListener implements View.OnClickListener {
		final MainActivity activity;
		final Dialog dialog;
		final String versionName;

		InstallIgnoreListener(MainActivity activity, Dialog dialog, String versionName) {
			this.activity = activity;
			this.dialog = dialog;
			this.versionName = versionName;
		}

		public void onClick(View v) {
			dialog.dismiss();
			// commit() writes the preference synchronously. handleInstallIntent compares
			// aimVersionName with getIgnoredVersionName() on later offers.
			MTApplication.getUserManager().getEditor().putString(AppPreferences.KEY_IGNORED_VERSION, versionName).commit();
		}
	}

	/**
	 * Forwards each tab id to cacheTab, so a tab's activity is stored the first time that tab
	 * becomes current.
	 */
	static class MainTabChangeListener implements TabHost.OnTabChangeListener {
		final MainActivity activity;

		MainTabChangeListener(MainActivity activity) {
			this.activity = activity;
		}

		public void onTabChanged(String tabId) {
			activity.cacheTab(tabId);
		}
	}

	/**
	 * Back or an outside touch cancels the mask dialog; this listener then dismisses it.
	 */
	static class MaskDialogCancelListener implements DialogInterface.OnCancelListener {
		final MainActivity activity;
		final AlertDialog dialog;

		MaskDialogCancelListener(MainActivity activity, AlertDialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		public void onCancel(DialogInterface d) {
			dialog.dismiss();
		}
	}

	/**
	 * The close button in maskdialog dismisses the dialog the same way a cancel does.
	 */
	static class MaskDialogCloseListener implements View.OnClickListener {
		final MainActivity activity;
		final AlertDialog dialog;

		MaskDialogCloseListener(MainActivity activity, AlertDialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	// The version check's answer brings up the install prompt or the background download.
	static class MainReceiverListener implements AppUpdateReceiver.Listener {
		final MainActivity activity;

		MainReceiverListener(MainActivity activity) {
			this.activity = activity;
		}

		/**
		 * Update intents from AppUpdateReceiver take the same path as INSTALLAPK broadcasts.
		 */
		public void onUpdate(Intent intent) {
			handleInstallIntent(activity, intent);
		}
	}

	// Prepares the app's folders on the storage.
	static class MainLoadTask extends AsyncTask<Void, Void, Void> {
		final MainActivity activity;

		MainLoadTask(MainActivity activity) {
			this.activity = activity;
		}

		/**
		 * Returns null; the task has no result and no onPostExecute step.
		 */
		protected Void doInBackground(Void... params) {
			activity.startService(new Intent(activity, CacheService.class));
			return null;
		}
	}

	// Asks the version server about this version; a newer one comes back as the INSTALLAPK
	// broadcast that installReceiver hands to handleInstallIntent.
	static class MainCheckTask extends AsyncTask<Void, Void, Void> {
		final MainActivity activity;

		MainCheckTask(MainActivity activity) {
			this.activity = activity;
		}

		protected Void doInBackground(Void... params) {
			// Only starts UpdateConfigService; any answer arrives later through the registered
			// receivers.
			activity.startService(new Intent(activity, UpdateConfigService.class));
			return null;
		}
	}
}
