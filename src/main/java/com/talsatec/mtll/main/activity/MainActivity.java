/*
 * Main screen of the app: a bottom RadioGroup picks one of four pages that FragmentAdapter puts
 * into fragmentContainer. Each page is shown by the instantiateItem, setPrimaryItem, finishUpdate
 * sequence. onCreate registers the update receiver and an INSTALLAPK receiver, gives the network
 * receiver its callback, starts the float-window, location and chat services, and runs two tasks
 * that start UpdateConfigService and CacheService. handleInstallIntent is shared by the update
 * callback and the INSTALLAPK receiver, and a download it starts names that same action as its
 * result. onActivityResult passes results on to the pages and switches tabs, and the back key
 * exits on a second press within two seconds unless sharing is active.
 */
package com.talsatec.mtll.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperFragmentActivity;
import com.talsatec.mtll.main.adapter.FragmentAdapter;
import com.talsatec.mtll.main.fragment.BeautifulFragment;
import com.talsatec.mtll.main.fragment.NearManFragment;
import com.talsatec.mtll.main.fragment.PersonalFragment;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.receiver.AppUpdateReceiver;
import com.talsatec.mtll.receiver.ConnectivityReceiver;
import com.talsatec.mtll.receiver.NetworkStateReceiver;
import com.talsatec.mtll.service.CacheFileCleanService;
import com.talsatec.mtll.service.DownloadService;
import com.talsatec.mtll.service.FloatWindowService;
import com.talsatec.mtll.service.GotyeService;
import com.talsatec.mtll.service.LocationService;
import com.talsatec.mtll.service.SafetyService;
import com.talsatec.mtll.service.UpdateConfigService;
import com.talsatec.mtll.service.CacheService;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.ChannelUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.FileUtils;

import java.io.File;

public class MainActivity extends SuperFragmentActivity {

	private AppUpdateReceiver appReceiver;
	private NetworkStateReceiver sessionReceiver;
	FrameLayout fragmentContainer;
	public RadioGroup tabGroup;
	FragmentAdapter pagerAdapter;
	public BeautifulFragment beautifulFragment;
	public NearManFragment nearManFragment;
	public PersonalFragment personalFragment;
	Intent launchIntent;
	private InstallApkReceiver installReceiver;
	private Fragment currentFragment;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; 0 until then.
	 */
	private long lastBackPressTime = 0;
	/**
	 * The action installReceiver is registered for, and the result_action given to downloads
	 * started here.
	 */
	final String installApkAction = "com.talsatec.mtll.action.INSTALLAPK";
	/** Index of the "me" page in FragmentAdapter. */
	public static final int PERSONAL_TAB = 3;

	/**
	 * Reads installType, downLoadUrl, message and aimVersionName from the version answer and
	 * either offers the install or starts a download; a null intent does nothing.
	 */
	void handleInstallIntent(Intent intent) {
		if (intent != null) {
			String installType = intent.getStringExtra("installType");
			String downloadUrl = intent.getStringExtra("downLoadUrl");
			String message = intent.getStringExtra("message");
			String aimVersionName = intent.getStringExtra("aimVersionName");
			// Example traces: file present and installType "1" gives the dialog. File present,
			// type "2" and the version equal to the ignored one gives nothing, since the download
			// branch needs the file missing. File missing, type "2", on Wi-Fi starts a download.
			// File missing on mobile data, or type "0" with the file missing, gives nothing.
			String apkPath = PathUtils.getApkPath(aimVersionName);
			// 已下载的安装包：显示安装对话框；否则在满足条件时后台下载
			if (new File(PathUtils.getApkPath(aimVersionName)).exists()
					&& ("1".equals(installType) || !MTApplication.getUserManager().getIgnoredVersionName().equals(aimVersionName))) {
				Dialog dialog = new Dialog(this, R.style.install_dialog_style);
				dialog.setContentView(R.layout.install_dialog);
				((TextView) dialog.findViewById(R.id.install_message)).setText(message);
				dialog.findViewById(R.id.install_button).setOnClickListener(new InstallClickListener(this, aimVersionName, dialog));
				dialog.findViewById(R.id.cancel_button).setOnClickListener(new InstallCancelListener(this, dialog, installType));
				dialog.findViewById(R.id.ignore_button).setOnClickListener(new IgnoreVersionListener(this, dialog, aimVersionName));
				dialog.show();
			} else if (!"0".equals(installType) && DensityUtil.NETWORK_WIFI == DensityUtil.getNetworkType(this)
					&& !new File(apkPath).exists()) {
				Intent downloadIntent = new Intent("com.talsatec.mtll.action.DOWNLOADFILE");
				downloadIntent.setClass(this, DownloadService.class);
				downloadIntent.putExtra("download_url", downloadUrl);
				downloadIntent.putExtra("download_local", apkPath);
				// Equals installApkAction, the action installReceiver listens for.
				downloadIntent.putExtra("result_action", "com.talsatec.mtll.action.INSTALLAPK");
				// The answer's version, type and message go along, so the finished file brings up the dialog
				downloadIntent.putExtra("aimVersionName", aimVersionName);
				downloadIntent.putExtra("installType", installType);
				downloadIntent.putExtra("message", message);
				startService(downloadIntent);
			}
		}
	}

	/**
	 * Handles results from screens started here or by the pages. A back press on LoginActivity
	 * returns RESULT_CANCELED with "is2main"; other non-OK results are ignored. RESULT_OK goes to
	 * each created page first, then share returns end here, and otherwise the request code picks a
	 * tab.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_CANCELED && data != null && data.getBooleanExtra("is2main", false)) {
			// Checking the button below also runs TabCheckListener, which shows page 0.
			selectedTab = 0;
			((RadioButton) findViewById(R.id.beautiful_radio_button)).setChecked(true);
		} else if (Activity.RESULT_OK == resultCode) {
			if (beautifulFragment != null) {
				beautifulFragment.onActivityResult(requestCode, resultCode, data);
			}
			if (personalFragment != null) {
				// Request 5 with "finish", as SettingActivity's logout returns, shows page 0 and
				// checks its button instead of passing the result to the personal page.
				if (requestCode == 5 && data != null && data.getBooleanExtra("finish", false)) {
					Fragment fragment = (Fragment) pagerAdapter.instantiateItem(fragmentContainer, 0);
					pagerAdapter.setPrimaryItem(fragmentContainer, 0, fragment);
					pagerAdapter.finishUpdate(fragmentContainer);
					tabGroup.check(R.id.beautiful_radio_button);
				} else {
					personalFragment.onActivityResult(requestCode, resultCode, data);
				}
			}
			if (nearManFragment != null) {
				nearManFragment.onActivityResult(requestCode, resultCode, data);
			}
			// A finished share calls its callback once, clears it and closes this screen. The
			// return skips the request-code switch even when no share is running.
			if (data != null && data.getBooleanExtra("is_share_finish", false)) {
				// 返回分享状态
				if (ShareState.isSharing) {
					if (ShareState.shareCallback != null) {
						ShareState.shareCallback.onShareFinish();
						ShareState.shareCallback = null;
					}
					ShareState.isSharing = false;
					finish();
				}
				return;
			}
			switch (requestCode) {
			// MessageNotifyClickActivity starts StressActivity with this code. Case 1 has no
			// break, so after the password extras it runs case 2 too: a logged-in user lands on
			// the personal tab, a logged-out one is sent to LoginActivity.
			case 1:
				if (data != null) {
					MTApplication.setInForeground(data.getBooleanExtra("is_password_via", false));
					if (data.getBooleanExtra("is_password_setting", false)) {
						MtllApp.getUserManager().setPasswordEnabled(true);
					}
				}
			case 2:
				if (UserManager.isLoggedIn()) {
					// 登陆状态，切换到个人中心
					((RadioButton) findViewById(R.id.personal_radio_button)).setChecked(true);
					// Tab index 3 is the personal tab (FragmentAdapter: 0 beautiful, 1 near-man,
					// 2 private chat, 3 personal). The instantiateItem, setPrimaryItem,
					// finishUpdate sequence shows a tab.
					Fragment fragment = (Fragment) pagerAdapter.instantiateItem(fragmentContainer, PERSONAL_TAB);
					pagerAdapter.setPrimaryItem(fragmentContainer, PERSONAL_TAB, fragment);
					pagerAdapter.finishUpdate(fragmentContainer);
				} else {
					// Request code 2 brings LoginActivity's RESULT_OK back into case 2.
					Intent intent = new Intent(MainActivity.this, LoginActivity.class);
					startActivityForResult(intent, 2);
				}
				break;
			// Request 11 shows the near-man page, index 1, and checks its button.
			case 11:
				Fragment fragment = (Fragment) pagerAdapter.instantiateItem(fragmentContainer, 1);
				pagerAdapter.setPrimaryItem(fragmentContainer, 1, fragment);
				pagerAdapter.finishUpdate(fragmentContainer);
				tabGroup.check(R.id.near_man_radio_button);
				break;
			default:
				break;

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);
		// Stored so other code can reach this screen through MTApplication.getMainActivity;
		// onDestroy clears it.
		MTApplication.setMainActivity(this);
		MTApplication.showMessageNotification(this);
		appReceiver = new AppUpdateReceiver(this);
		appReceiver.setListener(new AppUpdateCallback(this));
		appReceiver.register();
		sessionReceiver = new NetworkStateReceiver(this);
		sessionReceiver.setCallback(new NetworkStateCallback(this));
		fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
		tabGroup = (RadioGroup) findViewById(R.id.bottom_tab_group);
		pagerAdapter = new FragmentAdapter(this, getSupportFragmentManager());
		// Page 0 is shown directly here; the tab listener is attached only afterwards.
		currentFragment = (Fragment) pagerAdapter.instantiateItem(fragmentContainer, 0);
		pagerAdapter.setPrimaryItem(fragmentContainer, 0, currentFragment);
		pagerAdapter.finishUpdate(fragmentContainer);

		tabGroup.setOnCheckedChangeListener(new TabCheckListener(this));
		// For the "sginit" channel the user is marked not signed in and the float window is
		// disabled, before FloatWindowService.start runs further down.
		if ("sginit".equals(ChannelUtils.getChannel(this))) {
			MTApplication.getUserManager().setSignedIn(false);
			FloatWindowService.setFloatWindowEnabled(false);
		}
		if (DensityUtil.isMaskDialogNeeded(this) && MTApplication.getUserManager().hasPendingNotice()) {
			// Shown only when both the device check and a pending notice say so. The layout is set
			// on the window after show(), because an AlertDialog builds its own content during
			// show() and would replace tip_dialog if it were set earlier.
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setOnCancelListener(new DialogCancelListener(this, dialog));
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.tip_dialog);
			View confirm = window.findViewById(R.id.confirm_button);
			confirm.setOnClickListener(new DialogConfirmListener(this, dialog));
		}
		FloatWindowService.start(this);
		LocationService.start(this);
		startService(new Intent(this, GotyeService.class));

		// Created once per instance, registered through MTApplication for installApkAction and
		// unregistered in onDestroy.
		if (installReceiver == null) {
			installReceiver = new InstallApkReceiver(this);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(installApkAction);
		MTApplication.registerOwnReceiver(this, installReceiver, filter);
		new VersionCheckTask(this).execute();
		new ConfigLoadTask(this).execute();
	}

	@Override
	protected void onDestroy() {
		// Cleared only if it still points here, so a newer MainActivity registered meanwhile is
		// kept.
		if (MTApplication.getMainActivity() == this) {
			MTApplication.setMainActivity(null);
		}
		appReceiver.unregister();
		sessionReceiver.unregister();
		if (installReceiver != null) {
			unregisterReceiver(installReceiver);
			installReceiver = null;
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A repeat from a held key goes to the default handling; a first press is consumed by
			// returning true.
			if (event.getRepeatCount() == 0) {
				// Example: the toast shows at 10000 ms; a press at 11500 ms is 1500 ms later and
				// exits, one at 12500 ms shows the toast again. While ShareState is active a
				// single press exits.
				if (!ShareState.isActive() && System.currentTimeMillis() - lastBackPressTime > 2000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					lastBackPressTime = System.currentTimeMillis();
				} else {
					// 清除缓存文件
					Intent intent = new Intent("com.talsatec.mtll.action.CACHEFILE_CLEAN");
					intent.setClass(this, CacheFileCleanService.class);
					startService(intent);
					MTApplication.enabled = true;
					// 设置当前状态为background
					MTApplication.setInForeground(false);
					finish();
					ShareState.clear();
					System.gc();
				}
			} else {
				retVal = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			retVal = super.onKeyDown(keyCode, event);
			break;
		}
		return retVal;
	}

	/**
	 * Index of the page last picked by TabCheckListener; the is2main result and onStop reset it to
	 * 0.
	 */
	int selectedTab = 0;

	protected void onStop() {
		super.onStop();
		if (!"com.talsatec.mtll".equalsIgnoreCase(DensityUtil.getProcessName(this))) {
			this.selectedTab = 0;
			RadioButton tabButton = (RadioButton) findViewById(R.id.beautiful_radio_button);
			tabButton.setChecked(true);
			startService(new Intent(this, SafetyService.class));
		}
	}

	/** Offers the install of a version when the INSTALLAPK broadcast (check or finished download) comes. */
	static class InstallApkReceiver extends BroadcastReceiver {
		final MainActivity activity;

		InstallApkReceiver(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			activity.handleInstallIntent(intent);
		}
	}

	static class InstallClickListener implements View.OnClickListener {
		final MainActivity activity;
		final String aimVersionName;
		final Dialog dialog;

		InstallClickListener(MainActivity activity, String aimVersionName, Dialog dialog) {
			this.activity = activity;
			this.aimVersionName = aimVersionName;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
			// Installs the file at the same path handleInstallIntent found.
			FileUtils.installApk(activity, PathUtils.getApkPath(aimVersionName), null);
		}
	}

	static class InstallCancelListener implements View.OnClickListener {
		final MainActivity activity;
		final Dialog dialog;
		final String installType;

		InstallCancelListener(MainActivity activity, Dialog dialog, String installType) {
			this.activity = activity;
			this.dialog = dialog;
			this.installType = installType;
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	/** Remembers the version as ignored: its dialog shows again only when the install is forced. */
	static class IgnoreVersionListener implements View.OnClickListener {
		final MainActivity activity;
		final Dialog dialog;
		final String aimVersionName;

		IgnoreVersionListener(MainActivity activity, Dialog dialog, String aimVersionName) {
			this.activity = activity;
			this.dialog = dialog;
			this.aimVersionName = aimVersionName;
		}

		@Override
		public void onClick(View v) {
			MTApplication.getUserManager().getEditor().putString(AppPreferences.KEY_IGNORED_VERSION, aimVersionName).commit();
			dialog.dismiss();
		}
	}

	static class DialogConfirmListener implements View.OnClickListener {
		final MainActivity activity;
		final AlertDialog dialog;

		DialogConfirmListener(MainActivity activity, AlertDialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	static class DialogCancelListener implements DialogInterface.OnCancelListener {
		final MainActivity activity;
		final AlertDialog dialog;

		DialogCancelListener(MainActivity activity, AlertDialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		public void onCancel(DialogInterface d) {
			dialog.dismiss();
		}
	}

	/** The version check's answer: offer the install or download it. */
	static class AppUpdateCallback implements AppUpdateReceiver.Listener {
		final MainActivity activity;

		AppUpdateCallback(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onUpdate(Intent intent) {
			activity.handleInstallIntent(intent);
		}
	}

	/** Back on line with a signed-in user: the chat service logs in again. */
	static class NetworkStateCallback implements ConnectivityReceiver.Callback {
		final MainActivity activity;

		NetworkStateCallback(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onConnectivityChanged(boolean connected) {
			// A lost connection or a signed-out user starts nothing.
			if (connected && UserManager.isLoggedIn()) {
				activity.startService(new Intent(activity, GotyeService.class));
			}
		}
	}

	/** Shows the page of the checked bottom tab (FragmentAdapter order). */
	static class TabCheckListener implements RadioGroup.OnCheckedChangeListener {
		final MainActivity activity;

		TabCheckListener(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any id not matched below, the beautiful button included, selects page 0; for example
			// personal_radio_button gives PERSONAL_TAB, 3.
			int index = 0;
			if (checkedId == R.id.near_man_radio_button) {
				index = 1;
			} else if (checkedId == R.id.private_chat_radio_button) {
				index = 2;
			} else if (checkedId == R.id.personal_radio_button) {
				index = PERSONAL_TAB;
			}
			activity.selectedTab = index;
			Fragment fragment = (Fragment) activity.pagerAdapter.instantiateItem(activity.fragmentContainer, index);
			activity.pagerAdapter.setPrimaryItem(activity.fragmentContainer, index, fragment);
			// setPrimaryItem hides the page shown before (its setMenuVisibility(false) hides its view).
			activity.pagerAdapter.finishUpdate(activity.fragmentContainer);
			activity.currentFragment = fragment;
		}
	}

	/** Asks the version server about a newer version; the answer comes back as the INSTALLAPK broadcast. */
	static class VersionCheckTask extends AsyncTask<Void, Void, Void> {
		final MainActivity activity;

		VersionCheckTask(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Context.startService may be called from this background thread; the task does
			// nothing else.
			activity.startService(new Intent(activity, UpdateConfigService.class));
			return null;
		}
	}

	/** Prepares the app's folders on the storage. */
	static class ConfigLoadTask extends AsyncTask<Void, Void, Void> {
		final MainActivity activity;

		ConfigLoadTask(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			activity.startService(new Intent(activity, CacheService.class));
			return null;
		}
	}
}
