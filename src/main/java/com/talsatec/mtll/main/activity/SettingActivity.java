package com.talsatec.mtll.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.personal.activity.AboutActivity;
import com.talsatec.mtll.service.FloatWindowService;
import com.talsatec.mtll.util.EventTracker;
import com.umeng.fb.FeedbackAgent;

/**
 * Settings screen: feedback, rating, about, update check, clearing settings and cache, logout, and
 * the float-window toggle.
 */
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
	private AlertDialog.Builder dialogBuilder;
	private View dialogView;
	final String manualUpdateAction = "com.talsatec.mtll.action.INSTALLAPK_MANUAL";
	private ManualUpdateReceiver manualUpdateReceiver;
	/**
	 * Set true when an update check starts. While it stays true, further taps on the update item
	 * do nothing.
	 */
	boolean updating = false;

	private void back() {
		// RESULT_OK sends MainActivity.onActivityResult into its RESULT_OK branch.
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
			try {
				// The exception is swallowed when no app handles the market link. The rating click
				// is still tracked.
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
				// A null active network means no connection, so no check is started and a toast is
				// shown.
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
			// The same confirm layout serves all three dialogs. The logout dialog sets no
			// description, so it shows the layout's own text.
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
		// requestWindowFeature must come before setContentView. Here it also precedes
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		inflater = LayoutInflater.from(this);
		backView = (TextView) findViewById(R.id.setting_back_item);
		floatWindowToggle = (ToggleButton) findViewById(R.id.float_window_toggle);
		floatWindowToggle.setChecked(FloatWindowService.isFloatWindowEnabled());
		floatWindowToggle.setOnCheckedChangeListener(new FloatWindowToggleListener(this));
		feedbackItem = (RelativeLayout) findViewById(R.id.feedback_item);
		scoreItem = (RelativeLayout) findViewById(R.id.score_item);
		aboutItem = (RelativeLayout) findViewById(R.id.about_item);
		updateItem = (RelativeLayout) findViewById(R.id.update_item);
		clearSettingsItem = (RelativeLayout) findViewById(R.id.clear_settings_item);
		clearCacheItem = (RelativeLayout) findViewById(R.id.clear_cache_item);
		logoutItem = (RelativeLayout) findViewById(R.id.logout_item);
		// Visibility is decided once at creation. A login or logout while this screen stays open
		// does not update it.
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
		// Registered here and unregistered in onDestroy, where the field is nulled.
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
		// Key code 4 is the back key. back() sets the result and finishes, and super.onKeyDown
		// still runs afterwards.
		case 4:
			back();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
