/*
 * Lets the user bind or unbind accounts on three sharing platforms through ShareSDK. Each platform
 * has a bound and an unbound icon; the show methods make one of a pair visible and hide the other.
 * onCreate sets the icons from the stored state, then a background task checks that state again
 * and only then makes the list visible. Clicking either icon of a pair asks to unbind an
 * authorized platform or starts authorization. The SDK callbacks post a Message through UIHandler
 * so that handleMessage updates icons and toasts. Back, by key or button, animates the list out
 * and finishes after a short delay.
 */
package com.talsatec.mtll.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.StatusBarUtils;

import java.util.HashMap;

public class BindWeiboActivity extends SuperActivity implements Handler.Callback,
		View.OnClickListener, PlatformActionListener {

	/**
	 * The platform list; it is hidden when leaving and made visible by BindWeiboLoadTask.
	 */
	LinearLayout contentLayout;
	ImageView sinaBoundIcon;
	ImageView sinaUnboundIcon;
	ImageView tencentBoundIcon;
	ImageView tencentUnboundIcon;
	ImageView qzoneBoundIcon;
	ImageView qzoneUnboundIcon;
	Button backButton;
	/**
	 * The unbind confirmation that is open now; both dialog listeners dismiss it through this
	 * field, and each click on an authorized platform replaces it.
	 */
	Dialog bindDialog;

	/**
	 * Names other than the three platform constants leave every icon unchanged.
	 */
	private void showBoundState(final String name) {
		if (SinaWeibo.NAME.equals(name)) {
			sinaBoundIcon.setVisibility(View.VISIBLE);
			sinaUnboundIcon.setVisibility(View.GONE);
		}
		if (TencentWeibo.NAME.equals(name)) {
			tencentBoundIcon.setVisibility(View.VISIBLE);
			tencentUnboundIcon.setVisibility(View.GONE);
		}
		if (QZone.NAME.equals(name)) {
			qzoneBoundIcon.setVisibility(View.VISIBLE);
			qzoneUnboundIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Mirror of showBoundState: the matching pair's unbound icon becomes visible and its bound
	 * icon is removed from layout (GONE).
	 */
	final void showUnboundState(final String name) {
		if (SinaWeibo.NAME.equals(name)) {
			sinaBoundIcon.setVisibility(View.GONE);
			sinaUnboundIcon.setVisibility(View.VISIBLE);
		}
		if (TencentWeibo.NAME.equals(name)) {
			tencentBoundIcon.setVisibility(View.GONE);
			tencentUnboundIcon.setVisibility(View.VISIBLE);
		}
		if (QZone.NAME.equals(name)) {
			qzoneBoundIcon.setVisibility(View.GONE);
			qzoneUnboundIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles the messages posted by onComplete (arg1 1), onError (2) and onCancel (3); only
	 * success changes the icons, the other two just toast. arg2 carries the SDK action but is not
	 * read here.
	 */
	public boolean handleMessage(Message msg) {
		// 刷新UI
		final Platform platform = (Platform) msg.obj;
		switch (msg.arg1) {
		case 1:
			showBoundState(platform.getName());
			Toast.makeText(this, "绑定成功", Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(this, "绑定失败", Toast.LENGTH_SHORT).show();
			break;
		case 3:
			Toast.makeText(this, "取消绑定", Toast.LENGTH_SHORT).show();
			break;
		}
		return false;
	}

	public void onCancel(Platform platform, int action) {
		// Results are not shown here but packed into a Message and sent through UIHandler with
		// this activity as callback, so they end up in handleMessage.
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	public void onClick(View v) {
		// 绑定第三方
		String name = null;
		// The bound and unbound icons of one platform map to the same name, so the click acts on
		// the platform's current state, not on which icon was pressed.
		switch (v.getId()) {
		case R.id.sinaBoundIcon:
		case R.id.sinaUnboundIcon:
			name = SinaWeibo.NAME;
			break;
		case R.id.tencentBoundIcon:
		case R.id.tencentUnboundIcon:
			name = TencentWeibo.NAME;
			break;
		case R.id.qzoneBoundIcon:
		case R.id.qzoneUnboundIcon:
			name = QZone.NAME;
			break;
		}
		
		Platform plat = null;
		if(name != null){
			plat = ShareSDK.getPlatform(this, name);
		}
		// An authorized platform gets a confirmation dialog before its account is removed; an
		// unauthorized one is sent to authorization at once.
		if (plat.isValid()) {
			bindDialog = new Dialog(this, R.style.confirm_dialog);
			bindDialog.setContentView(R.layout.dlg_confirm);

			// The listener receives the platform object, so confirming removes the account of the
			// platform that was clicked.
			bindDialog.findViewById(R.id.ok).setOnClickListener(
					new UnbindConfirmListener(this, plat));
			bindDialog.findViewById(R.id.cancel).setOnClickListener(
					new DialogCancelListener(this));

			bindDialog.show();
		} else {
			// The listener is set before authorize() so the outcome reaches onComplete, onError or
			// onCancel.
			plat.setPlatformActionListener(this);
			plat.authorize();

			// The tracked event name depends on the platform; a name outside the three constants
			// sends no event.
			String platName = plat.getName();
			if (SinaWeibo.NAME.equals(platName)) {
				EventTracker.onEvent(this, "bind_sina_weibo");
			} else if (TencentWeibo.NAME.equals(platName)) {
				EventTracker.onEvent(this, "bind_tencent_weibo");
			} else if (QZone.NAME.equals(platName)) {
				EventTracker.onEvent(this, "bind_qzone");
			}
		}
	}

	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bind_weibo);

		StatusBarUtils.init(this);

		contentLayout = (LinearLayout) findViewById(R.id.weibo_list);
		sinaBoundIcon = (ImageView) findViewById(R.id.sinaBoundIcon);
		sinaBoundIcon.setOnClickListener(this);
		sinaUnboundIcon = (ImageView) findViewById(R.id.sinaUnboundIcon);
		sinaUnboundIcon.setOnClickListener(this);
		tencentBoundIcon = (ImageView) findViewById(R.id.tencentBoundIcon);
		tencentBoundIcon.setOnClickListener(this);
		tencentUnboundIcon = (ImageView) findViewById(R.id.tencentUnboundIcon);
		tencentUnboundIcon.setOnClickListener(this);
		qzoneBoundIcon = (ImageView) findViewById(R.id.qzoneBoundIcon);
		qzoneUnboundIcon = (ImageView) findViewById(R.id.qzoneUnboundIcon);
		qzoneBoundIcon.setOnClickListener(this);
		qzoneUnboundIcon.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new BindBackClickListener(this));

		// A null list means sharing is not supported: the screen toasts and closes without
		// starting the load task.
		Platform[] platList = ShareSDK.getPlatformList(this);// 获取支持的平台列表
		if (platList == null) {
			Toast.makeText(this, R.string.not_support_wbxl, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			// Icons are first set from this list on the UI thread; BindWeiboLoadTask then repeats
			// the check and makes the list visible.
			for (Platform plat : platList) {
				if (plat.isValid()) {
					showBoundState(plat.getName());
				} else {
					showUnboundState(plat.getName());
				}
			}

			new BindWeiboLoadTask(this).execute();
		}
	}

	public void onError(Platform platform, int action, Throwable t) {
		// The throwable is printed, then reported like the other callbacks, as message code 2.
		t.printStackTrace();
		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed: the list is hidden and animated out, and ExitBindTask finishes
		// the activity after its delay instead of the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			contentLayout.setVisibility(View.INVISIBLE);
			contentLayout.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.activity_out));

			new ExitBindTask(this).execute();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// Unbinding: the account is removed, the icons switch and the dialog closes.
	static class UnbindConfirmListener implements View.OnClickListener {
		final BindWeiboActivity activity;
		final Platform platform;

		UnbindConfirmListener(BindWeiboActivity activity, Platform platform) {
			this.activity = activity;
			this.platform = platform;
		}

		public void onClick(View v) {
			// Removing the account clears the stored authorization, so the next click on this
			// platform authorizes again.
			platform.removeAccount();
			activity.showUnboundState(platform.getName());
			activity.bindDialog.dismiss();
			Toast.makeText(activity, "已解除绑定", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Closes the confirmation dialog and leaves the account as it is.
	 */
	static class DialogCancelListener implements View.OnClickListener {
		final BindWeiboActivity activity;

		DialogCancelListener(BindWeiboActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.bindDialog.dismiss();
		}
	}

	// The back button leaves the way the back key does.
	static class BindBackClickListener implements View.OnClickListener {
		final BindWeiboActivity activity;

		BindBackClickListener(BindWeiboActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// A synthetic ACTION_DOWN back event goes straight to onKeyDown, so the same animation
			// and delayed finish run.
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
	}

	// Reads each platform's stored authorization off the main thread, then sets the icons and
	// shows the list.
	static class BindWeiboLoadTask extends AsyncTask<Void, Void, boolean[]> {
		final BindWeiboActivity activity;
		Platform[] platforms;

		BindWeiboLoadTask(BindWeiboActivity activity) {
			this.activity = activity;
		}

		/**
		 * Runs off the UI thread; it fetches the platform list again and keeps it in the field so
		 * onPostExecute can pair each entry with valid[i] by index.
		 */
		protected boolean[] doInBackground(Void... params) {
			platforms = ShareSDK.getPlatformList(activity);
			boolean[] valid = new boolean[platforms.length];
			for (int i = 0; i < platforms.length; i++) {
				valid[i] = platforms[i].isValid();
			}
			return valid;
		}

		/**
		 * Runs on the UI thread; valid and platforms share indexes, so valid[i] belongs to
		 * platforms[i], e.g. three platforms give a three-element array.
		 */
		protected void onPostExecute(boolean[] valid) {
			for (int i = 0; i < platforms.length; i++) {
				if (valid[i]) {
					activity.showBoundState(platforms[i].getName());
				} else {
					activity.showUnboundState(platforms[i].getName());
				}
			}
			activity.contentLayout.setVisibility(View.VISIBLE);
		}
	}

	// Lets the list's out animation play, then closes the screen.
	static class ExitBindTask extends AsyncTask<Void, Void, Void> {
		final BindWeiboActivity activity;

		ExitBindTask(BindWeiboActivity activity) {
			this.activity = activity;
		}

		/**
		 * The 300 ms sleep happens on a worker thread, giving the out animation time to play
		 * before finish() runs on the UI thread.
		 */
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			activity.finish();
		}
	}
}
