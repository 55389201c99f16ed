package com.talsatec.mtll.nearman.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.d.a.a.z;
import com.gotye.api.GotyeUser;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.coustom.MyGridView;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.privatechat.activity.ChatPageActivity;

import java.util.List;

/**
 * @Description: 用户信息页面
 */
@SuppressLint("ShowToast")
public class FriendInformatioActivity extends BaseActivity {

	private TextView backButton;
	TextView remarkText;

	MyGridView friendGrid;
	TextView nicknameText;
	TextView ageText;
	TextView genderText;
	TextView locationText;
	TextView signatureText;

	private Button chatButton;
	Button addFriendButton;
	private Button reportButton;
	TextView editRemarkButton;

	String userId;

	List photoList;
	private String source; // 来源，如 "search"、"namecard"
	String remark = "";

	boolean isFriend = false;

	public LoadingDialog loadingDialog;
	private LayoutInflater inflater;
	
	static boolean markAsFriend(FriendInformatioActivity activity) {
		activity.isFriend = true;
		return true;
	}

	// 带签名参数向服务端提交针对该用户的请求
	static void postUserRequest(FriendInformatioActivity activity) {
		z params = new z();
		String loginId = UserManager.getInstance().getLoginId();
		String timestamp = activity.time.format(Long.valueOf(System.currentTimeMillis()));
		params.a("u", loginId);
		params.a("ts", timestamp);
		params.a("s", md5(loginId + timestamp + loginId));
		params.a("du", activity.userId);
		MTApplication.getHttpClient().a("http://sns.app.example/usr/urbu", params,
				new UserRequestHandler(activity));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3) {
			if (data != null) {

				remark = data.getStringExtra("remark");
				boolean isMy = data.getBooleanExtra("isMyFriend", true);

				if (remark != null)
					remarkText.setText(remark);
				if (!isMy) {
					addFriendButton.setText("加好友");
					addFriendButton.setTextColor(0xff666666);
					Drawable drawable = getResources().getDrawable(
							R.drawable.add_friend);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					addFriendButton.setCompoundDrawables(null, drawable, null,
							null);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		Intent intent;

		switch (view.getId()) {
		case 2131230849:
			finish();
			break;

		case R.id.nearman_info_change_Info:
			intent = new Intent(FriendInformatioActivity.this,
					ChangeFriendInfoActivity.class);
			intent.putExtra("friendId", userId);
			intent.putExtra("remark", remark);
			startActivityForResult(intent, 3);
			break;

		case R.id.nearman_info_friend_detial_chat_button:
			intent = new Intent(FriendInformatioActivity.this,
					ChatPageActivity.class);
			intent.putExtra("user", new GotyeUser(userId));
			intent.putExtra("is_temp_talk", true);
			intent.putExtra("from", source);
			startActivity(intent);
			EventTracker.onEvent(this, "nearman_item_details_chat_bt");
			break;

		case R.id.nearman_info_friend_detial_add_friend_button:
			if (UserManager.isFriend(userId)) {
				AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
				LayoutInflater inflater3 = inflater;
				View layout3 = inflater3.inflate(
						R.layout.widget_alert_dialog_confirm, null);
				TextView t = (TextView) layout3
						.findViewById(R.id.widget_alert_dialog_confirm_text);
				t.setText("您们已经是好友了");
				builder3.setView(layout3);
				builder3.setPositiveButton("确定",
						new AlreadyFriendOkListener(this));
				builder3.show();
			} else {
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				LayoutInflater inflater2 = inflater;
				View layout2 = inflater2.inflate(
						R.layout.widget_alert_dialog_confirm, null);
				TextView descriptionTextView = (TextView) layout2
						.findViewById(R.id.widget_alert_dialog_confirm_text);
				descriptionTextView.setText("您是否添加为好友？");
				builder2.setView(layout2);
				builder2.setNegativeButton("取消", new CropCancelListener(this));
				builder2.setPositiveButton("确定",
						new CropConfirmListener(this));
				builder2.show();

				if ("search".equals(source)) {
					EventTracker
							.onEvent(this, "chat_addfriend_by_search");
				} else if ("namecard".equals(source)) {
					EventTracker
							.onEvent(this, "chat_addfriend_by_namecard");
				}
			}
			EventTracker.onEvent(this, "nearman_item_details_add_friend_bt");
			break;

		case R.id.nearman_info_friend_detial_report_button:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			LayoutInflater inflater1 = inflater;
			View layout = inflater1.inflate(
					R.layout.widget_alert_dialog_confirm, null);
			TextView descriptionTextView1 = (TextView) layout
					.findViewById(R.id.widget_alert_dialog_confirm_text);
			descriptionTextView1.setText("您确定举报吗？");
			builder1.setView(layout);
			builder1.setNegativeButton("取消",
					new ChartletHandlerCallback(this));
			builder1.setPositiveButton("确定", new LoadTask(this));
			builder1.show();
			EventTracker.onEvent(this, "nearman_item_details_report_bt");
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearman_activity_friend_info);
		userId = getIntent().getStringExtra("userid");
		source = this.getIntent().getStringExtra("from");
		inflater = LayoutInflater.from(this);
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		backButton = (TextView) findViewById(2131230849);
		remarkText = (TextView) findViewById(2131230850);
		friendGrid = (MyGridView) findViewById(R.id.nearman_info_friend_detial_photo_wall);
		nicknameText = (TextView) findViewById(R.id.nearman_info_friend_detial_nickname);
		genderText = (TextView) findViewById(R.id.nearman_info_friend_detial_content);
		locationText = (TextView) findViewById(R.id.nearman_info_friend_detial_birth_place);
		signatureText = (TextView) findViewById(R.id.nearman_info_friend_detial_signature);
		chatButton = (Button) findViewById(R.id.nearman_info_friend_detial_chat_button);
		addFriendButton = (Button) findViewById(R.id.nearman_info_friend_detial_add_friend_button);
		reportButton = (Button) findViewById(R.id.nearman_info_friend_detial_report_button);
		editRemarkButton = (TextView) findViewById(R.id.nearman_info_change_Info);
		ageText = (TextView) findViewById(R.id.nearman_info_friend_detial_age);

		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		chatButton.setOnClickListener(this);
		addFriendButton.setOnClickListener(this);
		reportButton.setOnClickListener(this);
		editRemarkButton.setOnClickListener(this);
		friendGrid
				.setOnItemClickListener(new PhotoItemClickListener(
						this));
		UserManager.fetchUserInfo(UserManager.getInstance().getLoginId(),
				userId, new PlatformListener(this));
	}

}
