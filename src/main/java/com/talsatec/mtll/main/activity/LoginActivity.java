/*
 * Signs the user in through QQ, WeChat or Sina Weibo, then with the app's own user service. A
 * button tap picks the platform and calls loadPlatformUser, which uses the platform's stored
 * account or asks the platform and waits for onComplete, onError or onCancel. Each outcome is
 * posted through UIHandler to handleMessage, where MSG_LOGIN calls UserManager.login. Its success
 * callback starts GotyeService, returns RESULT_OK and closes the screen. The cancel, error and
 * login-failure paths dismiss the loading dialog that onResume shows after a tap.
 */
package com.talsatec.mtll.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeDelegate;
import com.talsatec.mtll.R;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.service.GotyeService;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.StatusBarUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements Handler.Callback, PlatformActionListener {
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	private Button qqButton;
	private Button wechatButton;
	private Button weiboButton;
	private TextView agreementView;
	String userId;
	private String userIcon;
	private int userGender;
	/**
	 * The same instance is added to GotyeAPI in onCreate and removed in onDestroy.
	 */
	GotyeDelegate delegate = new GotyeDelegateImpl(this);
	String loginType;
	private String userName;
	LoadingDialog loadingDialog;
	/**
	 * Set true after a button tap; onResume then shows loadingDialog once and clears the flag.
	 * Cancel, error, userid-found and login failure clear it as well, so a finished attempt
	 * doesn't bring the dialog back.
	 */
	private boolean showDialogOnResume = false;

	/**
	 * When the platform is valid, fills userId, userName, userGender and userIcon from its stored
	 * data. If the id is not empty, it posts MSG_USERID_FOUND and MSG_LOGIN at once. A platform
	 * that is not valid, or is valid but has no id, instead gets this screen as listener and a
	 * showUser(null) request, which is answered in onComplete, onError or onCancel.
	 */
	private void loadPlatformUser(Platform plat) {

		if (plat.isValid()) {
			userId = plat.getDb().getUserId();// userid
			userName = plat.getDb().getUserName();// username
			// Example: "m" gives 1; "f", an empty string or null give 2.
			userGender = "m".equals(plat.getDb().getUserGender()) ? 1 : 2;// male=1
																			// 2
																			// female
			// icon
			String plateName = plat.getDb().getPlatformNname();
			// For QQ the "iconQzone" entry of the exported account JSON wins. An empty value falls
			// back to getUserIcon, and so does a missing key, because getString then throws
			// JSONException.
			if (plateName.equals("QQ")) {
				try {
					JSONObject obj = new JSONObject(plat.getDb().exportData());
					if (obj.getString("iconQzone") != null && obj.getString("iconQzone").length() > 0) {
						userIcon = obj.getString("iconQzone");
					} else {
						userIcon = plat.getDb().getUserIcon();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					userIcon = plat.getDb().getUserIcon();
				}
			} else {
				userIcon = plat.getDb().getUserIcon();
			}
			if (!TextUtils.isEmpty(userId)) {
				UIHandler.sendEmptyMessage(MSG_USERID_FOUND, this);
				String name = plat.getName();
				String userId = this.userId;
				POSTAuthResult(name);
				return;
			}

		}
		plat.setPlatformActionListener(this);
		plat.showUser(null);

	}

	/**
	 * Posts MSG_LOGIN with the platform name instead of logging in here, so the server login and
	 * its toast run from handleMessage.
	 */
	private void POSTAuthResult(String name) {

		Message msg = new Message();
		msg.what = MSG_LOGIN;
		msg.obj = name;
		UIHandler.sendMessage(msg, this);

	}

	/**
	 * Looks up a stored user under the same key login uses, for example "qq" and "12345" give
	 * "qq12345"; LoadUserCallback closes the screen on success.
	 */
	void loadUser() {
		UserManager.requestUserInfo(loginType + userId, new LoadUserCallback(this));
	}

	/**
	 * The chat service is started and RESULT_OK set before finish(), so the caller's
	 * onActivityResult sees RESULT_OK.
	 */
	final void start() {
		startService(new Intent(this, GotyeService.class));
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Only MSG_LOGIN starts the server login. MSG_AUTH_COMPLETE just shows a toast and leaves the
	 * loading dialog to the login callback. Returns false in every case.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_USERID_FOUND: {
			loadingDialog.dismiss();
			showDialogOnResume = false;
			Toast.makeText(this, R.string.userid_found, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_LOGIN: {
			String text = getString(R.string.logining, msg.obj);
			// The key is loginType followed by userId, so one id under QQ and under WeChat gives
			// two different keys.
			UserManager.login(loginType + "" + userId, userName, userGender, userIcon, new LoginResultCallback(this));
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_AUTH_CANCEL: {
			loadingDialog.dismiss();
			showDialogOnResume = false;
			Toast.makeText(this, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
			}
			break;
		case MSG_AUTH_ERROR: {
			loadingDialog.dismiss();
			showDialogOnResume = false;
			Toast.makeText(this, R.string.auth_error, Toast.LENGTH_SHORT).show();
			
			}
			break;
		case MSG_AUTH_COMPLETE:
			Toast.makeText(this, R.string.auth_complete, Toast.LENGTH_SHORT).show();
			break;
		}
		return false;
	}

	public void onCancel(Platform arg0, int arg1) {
		if (arg1 == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}

	/**
	 * loginType is assigned only after loadPlatformUser returns, so nothing in that call may read
	 * it; handleMessage reads it when MSG_LOGIN is handled.
	 */
	public void onClick(View weiboBotton) {
		super.onClick(weiboBotton);
		switch (weiboBotton.getId()) {
		case R.id.personal_qq_item: {
			loadPlatformUser(new QQ(this));
			loginType = "qq";
			EventTracker.onEvent(this,"login_qq",null);
		}
			break;
		case R.id.personal_weixin_item: {
			loadPlatformUser(new Wechat(this));
			loginType = "wx";
			EventTracker.onEvent(this,"login_wx",null);
		}
			break;
		case R.id.personal_weibo_item: {
			loadPlatformUser(new SinaWeibo(this));
			loginType = "sn";
			EventTracker.onEvent(this,"login_sn",null);
		}
			break;
		}
		// Set for any id, even one the switch doesn't match.
		showDialogOnResume = true;
	}

	/**
	 * Reads the same fields as loadPlatformUser, with the same QQ icon rule, then posts
	 * MSG_AUTH_COMPLETE and MSG_LOGIN. Answers to other actions are ignored.
	 */
	public void onComplete(Platform platform, int action, HashMap hashres) {
		if (action == Platform.ACTION_USER_INFOR) {
			userId = platform.getDb().getUserId();// userid
			userName = platform.getDb().getUserName();// username
			userGender = "m".equals(platform.getDb().getUserGender()) ? 1 : 2;// male=1
																				// 2
																				// female
			// icon
			String plateName = platform.getDb().getPlatformNname();
			if (plateName.equals("QQ")) {
				try {
					JSONObject obj = new JSONObject(platform.getDb().exportData());
					if (obj.getString("iconQzone") != null && obj.getString("iconQzone").length() > 0) {
						userIcon = obj.getString("iconQzone");
					} else {
						userIcon = platform.getDb().getUserIcon();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					userIcon = platform.getDb().getUserIcon();
				}
			} else {
				userIcon = platform.getDb().getUserIcon();
			}
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
			String name = platform.getName();
			String userId = this.userId;
			POSTAuthResult(name);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		loadingDialog = new LoadingDialog(this);
		StatusBarUtils.init(this);
		GotyeAPI.getInstance().addListener(delegate);
		qqButton = (Button) findViewById(R.id.personal_qq_item);
		wechatButton = (Button) findViewById(R.id.personal_weixin_item);
		weiboButton = (Button) findViewById(R.id.personal_weibo_item);
		agreementView = (TextView) findViewById(R.id.agreement_view);

		qqButton.setOnClickListener(this);
		wechatButton.setOnClickListener(this);
		weiboButton.setOnClickListener(this);

		agreementView.setOnClickListener(new ProtocolClickListener(this));

	}

	protected void onDestroy() {
		GotyeAPI.getInstance().removeListener(delegate);

		super.onDestroy();
	}

	/**
	 * Only a failed user-info request reaches the user; the stack trace is printed for any action.
	 */
	public void onError(Platform platform, int action, Throwable tb) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
		tb.printStackTrace();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Key code 4 is the back key. "is2main" tells MainActivity to show its first tab, and the
		// key still goes on to super.onKeyDown.
		case 4:
			Intent intent = new Intent();
			intent.putExtra("is2main", true);
			this.setResult(Activity.RESULT_CANCELED, intent);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (showDialogOnResume) {
			loadingDialog.show();
			showDialogOnResume = false;
		}
	}

	/** Chat-server answers while the sign-in screen is open. */
	static class GotyeDelegateImpl extends GotyeDelegate {
		final LoginActivity activity;

		GotyeDelegateImpl(LoginActivity activity) {
			this.activity = activity;
		}
	}

	/** A user stored under the platform id: the sign-in is complete. */
	static class LoadUserCallback implements UserManager.Callback {
		final LoginActivity activity;

		LoadUserCallback(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(Object result) {
			activity.loadingDialog.dismiss();
			activity.start();
		}

		@Override
		public void onFailure(String message) {
			activity.loadingDialog.dismiss();
			Toast.makeText(activity, R.string.auth_error, Toast.LENGTH_SHORT).show();
		}
	}

	/** Signed in: the chat service starts and the screen returns RESULT_OK. */
	static class LoginResultCallback implements UserManager.Callback {
		final LoginActivity activity;

		LoginResultCallback(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(Object result) {
			activity.loadingDialog.dismiss();
			activity.start();
		}

		@Override
		public void onFailure(String message) {
			activity.loadingDialog.dismiss();
			activity.showDialogOnResume = false;
			Toast.makeText(activity, R.string.auth_error, Toast.LENGTH_SHORT).show();
		}
	}

	/** Shows the user agreement. */
	static class ProtocolClickListener implements View.OnClickListener {
		final LoginActivity activity;

		ProtocolClickListener(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// One OK button with no handler; it only closes the dialog.
			new AlertDialog.Builder(activity).setTitle(R.string.social_agreement_title)
					.setMessage(R.string.social_agreement_text).setPositiveButton(android.R.string.ok, null).show();
		}
	}
}
