/*
 * Friend settings page, opened from the profile page with request code 3, that offers two actions.
 * The remark row starts ChangeFriendBeizhuActivity, again with request code 3, and when that
 * screen returns a remark this page passes it on to its own caller and closes. The delete button
 * asks for confirmation, removes the friend through the Gotye API, and reports back with an empty
 * remark and isMyFriend set to false. Both results reuse this page's launch intent, so its
 * friendId extra goes back as well.
 */
package com.talsatec.mtll.nearman.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeStatusCode;
import com.gotye.api.GotyeUser;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;

public class ChangeFriendInfoActivity extends SuperActivity implements
		View.OnClickListener {

	private RelativeLayout remarkLayout;

	private TextView backButton;
	private TextView deleteButton;

	String remark = "";
	private String friendId = "";
	LoadingDialog loadingDialog;


	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results that carry data are acted on. ChangeFriendBeizhuActivity sets a result only
		// when its save chain succeeds, so backing out of it delivers null data and this page
		// stays open.
		if (requestCode == 3) {
			if (data != null) {
				remark = data.getStringExtra("remark");
				Intent intent = getIntent();
				// No isMyFriend extra is added here, so the profile page falls back to its default
				// of true and keeps the friend state.
				intent.putExtra("remark", remark);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.titlebar_return:
			finish();
			break;

		case R.id.nearman_info_change_beizhu_layout:
			intent = new Intent(ChangeFriendInfoActivity.this,
					ChangeFriendBeizhuActivity.class);
			intent.putExtra("friendId", friendId);
			intent.putExtra("remark", remark);
			startActivityForResult(intent, 3);
			break;
		case R.id.nearman_info_change_delete_friend:
			// The loading dialog is created here, so DeleteFriendListener relies on this click
			// having run first.
			loadingDialog = new LoadingDialog(ChangeFriendInfoActivity.this);
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			LayoutInflater inflater2 = LayoutInflater.from(this);
			View layout2 = inflater2.inflate(
					R.layout.widget_alert_dialog_confirm, null);
			TextView descriptionTextView1 = (TextView) layout2
					.findViewById(R.id.widget_alert_dialog_confirm_text);
			descriptionTextView1.setText("您是否删除该好友？");
			builder1.setView(layout2);
			builder1.setNegativeButton("取消", new DeleteFriendCancelListener(this));
			builder1.setPositiveButton("确定", new DeleteFriendListener(this));
			builder1.show();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(1);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearman_activity_change_friend_info);
		friendId = this.getIntent().getStringExtra("friendId");
		remark = this.getIntent().getStringExtra("remark");
		backButton = (TextView) findViewById(R.id.titlebar_return);
		deleteButton = (TextView) findViewById(R.id.nearman_info_change_delete_friend);
		((TextView) findViewById(R.id.titlebar_title_textview)).setText("资料设置");
		remarkLayout = (RelativeLayout) findViewById(R.id.nearman_info_change_beizhu_layout);
		backButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		remarkLayout.setOnClickListener(this);
	}


	/** Delete question answered "取消". */
	static class DeleteFriendCancelListener implements DialogInterface.OnClickListener {
		private final ChangeFriendInfoActivity activity;

		DeleteFriendCancelListener(ChangeFriendInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Delete question answered "确定": the chat service drops the friend, and the profile page is
	 * told ("isMyFriend" false) so it offers "加好友" again.
	 */
	static class DeleteFriendListener implements DialogInterface.OnClickListener {
		private final ChangeFriendInfoActivity activity;

		DeleteFriendListener(ChangeFriendInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			activity.loadingDialog.show();
			// reqRemoveFriend returns a status code directly; the loading dialog is shown and
			// dismissed around this one call.
			int code = GotyeAPI.getInstance().reqRemoveFriend(new GotyeUser(activity.friendId));
			activity.loadingDialog.dismiss();
			// CodeWaitingCallback counts as success too, so the page closes without waiting for
			// any later answer from the SDK.
			if (code == GotyeStatusCode.CodeOK || code == GotyeStatusCode.CodeWaitingCallback) {
				Intent intent = activity.getIntent();
				// The empty remark makes the profile page clear its remark text, and isMyFriend
				// false switches its button back to adding a friend.
				intent.putExtra("remark", "");
				intent.putExtra("isMyFriend", false);
				activity.setResult(RESULT_OK, intent);
				activity.finish();
			} else {
				Toast.makeText(activity, "删除好友失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
