/*
 * Lets the user look up another user by public number, and shows the user's own number and QR
 * code. doSearch guards against overlapping searches with the searching flag and the loading
 * dialog, and SearchResultCallback resets both on either outcome. A search starts from the
 * top-right button or the keyboard. A short delayed task focuses the search box and raises the
 * keyboard after the screen is built.
 */
package com.talsatec.mtll.privatechat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.model.UserInfo;
import com.talsatec.mtll.main.user.UserId;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.nearman.activity.FriendInformatioActivity;
import com.talsatec.mtll.chat.image.ChatImagePaths;
import com.talsatec.mtll.personal.activity.PersonalActivity;
import com.talsatec.mtll.personal.activity.PersonalCode;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

public class AddFriendActivity extends BaseActivity {
	private TextView titleView;
	private TextView backView;
	private TextView searchButton;
	EditText searchEdit;
	private LinearLayout qrLayout;
	private TextView myNumberView;
	private ImageView qrImageView;

	private String qrCodePath;
	/**
	 * Created on the first search and reused after that.
	 */
	LoadingDialog progressDialog;
	/**
	 * True from the request until its callback, and doSearch ignores calls in the meantime.
	 */
	boolean searching = false;
	InputMethodManager inputMethodManager;

	final void doSearch() {
		if (searching)
			return;
		// An empty box only shows a toast and leaves searching unset.
		if (TextUtils.isEmpty(searchEdit.getText())) {
			Toast.makeText(this, "请输入要查询的美聊号.", Toast.LENGTH_SHORT).show();
		} else if (searchEdit.getText().toString()
				.equals(String.valueOf(UserId.getInstance().getPublicId()))) {
			// Searching for one's own number opens the own profile screen instead of sending a
			// search.
			startActivity(new Intent(this, PersonalActivity.class));
		} else {
			// Set before the request, so a second tap or enter key during it returns early.
			searching = true;
			if (progressDialog == null)
				progressDialog = new LoadingDialog(this);
			progressDialog.show();
			UserId.searchUser(UserId.getInstance().getUserId(), searchEdit
					.getText().toString(), new SearchResultCallback(this));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ci_top_left_button_view:
			finish();
			break;

		case R.id.cl_add_friend_qr_code_container:
			startActivity(new Intent(this, PersonalCode.class));
			break;
		case R.id.ci_top_right_button_view:
			doSearch();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cl_item_add_friend);

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The QR file path is derived from the user id, so each user has their own file.
		qrCodePath = PathUtils.getQrCodePath(UserId.getInstance().getUserId());
		// download the QR code image if it is not stored locally yet
		if (!FileUtils.exists(qrCodePath))
			BitmapUtils.download(ChatImagePaths.getPath(UserId
					.getInstance().getUserId()), qrCodePath);
		titleView = (TextView) findViewById(R.id.ci_top_title_view);
		backView = (TextView) findViewById(R.id.ci_top_left_button_view);
		backView.setOnClickListener(this);
		searchButton = (TextView) findViewById(R.id.ci_top_right_button_view);
		searchButton.setOnClickListener(this);
		searchEdit = (EditText) findViewById(R.id.cl_add_friend_search_edit);
		searchEdit.setOnEditorActionListener(new SearchEditorActionListener(
				this));
		qrLayout = (LinearLayout) findViewById(R.id.cl_add_friend_qr_code_container);
		qrLayout.setOnClickListener(this);
		myNumberView = (TextView) findViewById(R.id.cl_add_friend_qr_number);
		qrImageView = (ImageView) findViewById(R.id.cl_add_friend_qr_code_view);

		backView.setVisibility(View.VISIBLE);
		titleView.setText("添加朋友");
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setText("搜索");
		myNumberView.setText("我的美聊号："
				+ UserId.getInstance().getPublicId());
		qrImageView.setImageBitmap(BitmapUtils.decodeFile(qrCodePath));

		// Runs SearchDelayedTask 200 ms after onCreate, once the views are in place.
		new Handler().postDelayed(new SearchDelayedTask(this), 200);
	}
	/** The keyboard's search key searches. */
	static class SearchEditorActionListener implements OnEditorActionListener {
		private final AddFriendActivity activity;

		SearchEditorActionListener(AddFriendActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Handles the search key, the done key and a hardware enter; returning false leaves
			// any other action to the box.
			if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				activity.doSearch();
				return true;
			}
			return false;
		}
	}

	/** The search's answer: the first user found is opened, or a toast says nobody was found. */
	static class SearchResultCallback implements UserManager.Callback {
		private final AddFriendActivity activity;

		SearchResultCallback(AddFriendActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(Object result) {
			// Cleared on both outcomes so the next search can start.
			activity.searching = false;
			activity.progressDialog.dismiss();
			List found = (List) result;
			if (found == null || found.isEmpty()) {
				Toast.makeText(activity, "没有找到该用户.", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(activity, FriendInformatioActivity.class);
			// Only the first match is opened, even when several are returned.
			intent.putExtra("userid", ((UserInfo) found.get(0)).getUserId());
			// from marks the profile screen as opened from a search.
			intent.putExtra("from", "search");
			activity.startActivity(intent);
		}

		@Override
		public void onFailure(String message) {
			activity.searching = false;
			activity.progressDialog.dismiss();
			Toast.makeText(activity, "查询失败.", Toast.LENGTH_SHORT).show();
		}
	}

	/** Shortly after the screen opens, the search box takes the focus and the keyboard comes up. */
	static class SearchDelayedTask implements Runnable {
		private final AddFriendActivity activity;

		SearchDelayedTask(AddFriendActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.searchEdit.requestFocus();
			activity.inputMethodManager.showSoftInput(activity.searchEdit, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
