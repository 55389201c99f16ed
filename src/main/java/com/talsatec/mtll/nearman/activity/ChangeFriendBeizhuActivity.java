/*
 * Screen for editing the remark of one friend. onCreate reads friendId and the current remark from
 * the intent. Save sends the trimmed text to UserManager.updateRemark, and the friend list is
 * reloaded only after that call succeeds; the new remark then goes back to the caller with
 * RESULT_OK. The remark field carries the text from the click handler to the second callback. The
 * loading dialog stays up across both requests until a callback ends the chain, and any failure
 * leaves the screen open with a toast.
 */
package com.talsatec.mtll.nearman.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.user.UserManager;

public class ChangeFriendBeizhuActivity extends SuperActivity implements
		View.OnClickListener {

	private EditText remarkEdit;
	private TextView backButton;
	private TextView saveButton;

	private InputMethodManager inputMethodManager;
	private String friendId = "";
	LoadingDialog loadingDialog;
	/**
	 * Holds the intent's remark at first, then the trimmed text being saved, which
	 * FriendListRefreshListener hands back to the caller.
	 */
	String remark = "";

	// 重新拉取好友列表
	static void refreshFriendList(ChangeFriendBeizhuActivity activity) {
		UserManager.loadFriends(UserManager.getCurrentUser().getLoginId(),
				new FriendListRefreshListener(activity));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_return:
			finish();
			break;

		case R.id.titlebar_save:
			// Empty or all-blank input is refused with a toast, and no request is sent.
			if (remarkEdit.getText().toString().trim() == null
					|| remarkEdit.getText().toString().trim().length() <= 0) {
				Toast.makeText(ChangeFriendBeizhuActivity.this, "请输入备注",
						Toast.LENGTH_SHORT).show();
			} else {
				remark = remarkEdit.getText().toString().trim();
				// Dismissed only by the callbacks below: when either request fails, or after the
				// list refresh succeeds.
				loadingDialog.show();
				UserManager.updateRemark(UserManager.getCurrentUser().getLoginId(),
						friendId, remark, new UpdateRemarkListener(this));

			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(1);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearman_activity_change_friend_beizhu);
		friendId = this.getIntent().getStringExtra("friendId");
		remark = this.getIntent().getStringExtra("remark");
		inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		loadingDialog = new LoadingDialog(this);
		backButton = (TextView) findViewById(R.id.titlebar_return);
		saveButton = (TextView) findViewById(R.id.titlebar_save);
		remarkEdit = (EditText) findViewById(R.id.nearman_info_change_beizhu_edit);
		remarkEdit.setText(remark);
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Focus and a forced soft keyboard are requested on every resume, so the user can type at
		// once.
		remarkEdit.setFocusableInTouchMode(true);
		remarkEdit.requestFocus();
		inputMethodManager.showSoftInput(remarkEdit,
				InputMethodManager.SHOW_FORCED);
	}

	/** The friend list was read again after the remark changed: the remark goes back to the caller. */
	static class FriendListRefreshListener implements UserManager.Callback {
		private final ChangeFriendBeizhuActivity activity;

		FriendListRefreshListener(ChangeFriendBeizhuActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(Object result) {
			activity.loadingDialog.dismiss();
			Intent intent = new Intent();
			intent.putExtra("remark", activity.remark);
			// ChangeFriendInfoActivity forwards this "remark" extra from its onActivityResult;
			// finishing without it gives the caller no data.
			activity.setResult(RESULT_OK, intent);
			activity.finish();
		}

		@Override
		public void onFailure(String message) {
			activity.loadingDialog.dismiss();
			Toast.makeText(activity, "刷新好友列表失败", Toast.LENGTH_SHORT).show();
		}
	}

	/** Answer of the remark change: on success the friend list is read again. */
	static class UpdateRemarkListener implements UserManager.Callback {
		private final ChangeFriendBeizhuActivity activity;

		UpdateRemarkListener(ChangeFriendBeizhuActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(Object result) {
			// The dialog is not dismissed here; FriendListRefreshListener dismisses it when the
			// reload ends.
			refreshFriendList(activity);
		}

		@Override
		public void onFailure(String message) {
			activity.loadingDialog.dismiss();
			Toast.makeText(activity, "修改备注失败", Toast.LENGTH_SHORT).show();
		}
	}
}
