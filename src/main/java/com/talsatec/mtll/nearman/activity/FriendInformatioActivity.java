/*
 * Profile page for another user, identified by the "userid" extra, with "from" naming where it was
 * opened. onCreate shows a loading dialog and requests the profile; PlatformListener then fills
 * the nickname, gender, age, region, signature, photo wall and remark, and sets the friend state.
 * The buttons open a chat, add a friend through the Gotye API, send a signed report over HTTP, or,
 * for friends only, open ChangeFriendInfoActivity with request code 3. Fields are package-visible
 * so the static listener classes can use them through their activity reference.
 */
package com.talsatec.mtll.nearman.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.d.a.a.z;
import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeStatusCode;
import com.gotye.api.GotyeUser;
import com.loopj.android.http.TextHttpResponseHandler;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.coustom.MyGridView;
import com.talsatec.mtll.main.model.UserInfo;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.nativecode.AddressData;
import com.talsatec.mtll.personal.activity.PersonAddPicActivity;
import com.talsatec.mtll.personal.adapter.PhotoGridAdapter;
import com.talsatec.mtll.privatechat.activity.ChatPageActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/**
 * @Description: 用户信息页面
 */
@SuppressLint("ShowToast")
public class FriendInformatioActivity extends BaseActivity {

	private TextView backButton;
	/**
	 * Shows the remark, or the nickname when the remark is empty.
	 */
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

	/**
	 * Null until PlatformListener sets it; the same list feeds both the grid adapter and the album
	 * screen.
	 */
	List photoList;
	private String source; // 来源，如 "search"、"namecard"
	/**
	 * Empty until the profile arrives; a missing remark in the profile is stored as empty.
	 */
	String remark = "";

	/**
	 * Set from UserManager.isFriend when the profile arrives, and by markAsFriend after a
	 * successful add request. The add button does not read this field; it asks UserManager
	 * directly.
	 */
	boolean isFriend = false;

	public LoadingDialog loadingDialog;
	private LayoutInflater inflater;
	
	/**
	 * Always returns true; the caller ignores the value.
	 */
	static boolean markAsFriend(FriendInformatioActivity activity) {
		activity.isFriend = true;
		return true;
	}

	// 带签名参数向服务端提交针对该用户的请求
	static void postUserRequest(FriendInformatioActivity activity) {
		// The request carries u (login id), ts (the current time formatted by the activity's time
		// formatter), s (md5 over login id + timestamp + login id, so id L and time T give the
		// string LTL) and du (the viewed user's id).
		z params = new z();
		String loginId = UserManager.getCurrentUser().getLoginId();
		String timestamp = activity.time.format(Long.valueOf(System.currentTimeMillis()));
		params.a("u", loginId);
		params.a("ts", timestamp);
		params.a("s", md5(loginId + timestamp + loginId));
		params.a("du", activity.userId);
		// The answer goes to UserRequestHandler, which only shows a toast.
		MTApplication.getHttpClient().a("http://sns.app.example/usr/urbu", params,
				new UserRequestHandler(activity));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 is the result from ChangeFriendInfoActivity; data is null when the user
		// backed out of it, and then nothing changes.
		if (requestCode == 3) {
			if (data != null) {

				remark = data.getStringExtra("remark");
				// Defaults to true: only the delete path puts false, so a plain remark change
				// keeps the friend state.
				boolean isMy = data.getBooleanExtra("isMyFriend", true);

				// After a delete the remark is empty, so the view is cleared rather than reset to
				// the nickname.
				if (remark != null)
					remarkText.setText(remark);
				if (!isMy) {
					addFriendButton.setText("加好友");
					addFriendButton.setTextColor(0xff666666);
					Drawable drawable = getResources().getDrawable(
							R.drawable.add_friend);
					// The bounds are taken from the drawable's own minimum size because
					// setCompoundDrawables draws nothing for a drawable without bounds.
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
		// This is the same id the back button was looked up with in onCreate.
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
			// Opens the chat as a temporary talk and passes the source along.
			intent.putExtra("is_temp_talk", true);
			intent.putExtra("from", source);
			startActivity(intent);
			EventTracker.onEvent(this, "nearman_item_details_chat_bt");
			break;

		case R.id.nearman_info_friend_detial_add_friend_button:
			// Asks UserManager on each click instead of reading the isFriend field.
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

				// These source-specific events are logged when the question is shown, whatever the
				// answer; the general add event below is logged in both branches.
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
		// Shown before the profile request; PlatformListener dismisses it on either outcome.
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
		// The page is filled only when this answer comes back; until then photoList is null and
		// the grid has no adapter.
		UserManager.fetchUserInfo(UserManager.getCurrentUser().getLoginId(),
				userId, new PlatformListener(this));
	}


	/** Answer of the report (urbu): code 0 means the report was taken. */
	static class UserRequestHandler extends TextHttpResponseHandler {
		private final FriendInformatioActivity activity;

		UserRequestHandler(FriendInformatioActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			// -1 stands for any answer that is not JSON or lacks a code, so only a parsed 0 shows
			// success.
			int code = -1;
			try {
				code = new JSONObject(responseString).optInt("code", -1);
			} catch (Exception e) {
			}
			Toast.makeText(activity, code == 0 ? "举报成功" : "举报失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			Toast.makeText(activity, "举报失败，请检查网络", Toast.LENGTH_SHORT).show();
		}
	}

	/** "您们已经是好友了": closes the note. */
	static class AlreadyFriendOkListener implements DialogInterface.OnClickListener {
		private final FriendInformatioActivity activity;

		AlreadyFriendOkListener(FriendInformatioActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** Add-friend question answered "取消". */
	static class CropCancelListener implements DialogInterface.OnClickListener {
		private final FriendInformatioActivity activity;

		CropCancelListener(FriendInformatioActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** Add-friend question answered "确定": asks the chat service to add the user as a friend. */
	static class CropConfirmListener implements DialogInterface.OnClickListener {
		private final FriendInformatioActivity activity;

		CropConfirmListener(FriendInformatioActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// The status code comes back directly, and CodeWaitingCallback is treated as success
			// just like CodeOK.
			int code = GotyeAPI.getInstance().reqAddFriend(new GotyeUser(activity.userId));
			if (code == GotyeStatusCode.CodeOK || code == GotyeStatusCode.CodeWaitingCallback) {
				markAsFriend(activity);
				// Only the label changes; the edit-remark row stays hidden until the profile is
				// loaded again.
				activity.addFriendButton.setText("已是好友");
				Toast.makeText(activity, "已添加为好友", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "添加好友失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Report question answered "取消". */
	static class ChartletHandlerCallback implements DialogInterface.OnClickListener {
		private final FriendInformatioActivity activity;

		ChartletHandlerCallback(FriendInformatioActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** Report question answered "确定": sends the report. */
	static class LoadTask implements DialogInterface.OnClickListener {
		private final FriendInformatioActivity activity;

		LoadTask(FriendInformatioActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			postUserRequest(activity);
		}
	}

	/** A photo of the wall opens the user's whole album. */
	static class PhotoItemClickListener implements AdapterView.OnItemClickListener {
		private final FriendInformatioActivity activity;

		PhotoItemClickListener(FriendInformatioActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Grid items exist only after PlatformListener has set both the adapter and photoList,
			// so photoList is not null here; it is copied into an ArrayList<String> for the extra.
			Intent intent = new Intent(activity, PersonAddPicActivity.class);
			intent.putExtra("isFromFriend", true);
			intent.putStringArrayListExtra("lists", new ArrayList<String>(activity.photoList));
			activity.startActivity(intent);
		}
	}

	/** The user's profile arrived: fills the page. */
	static class PlatformListener implements UserManager.Callback {
		private final FriendInformatioActivity activity;

		PlatformListener(FriendInformatioActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(Object result) {
			UserInfo user = (UserInfo) result;
			activity.loadingDialog.dismiss();
			// A null photo list becomes an empty one, so on this path the adapter and the later
			// album copy get a list.
			activity.photoList = user.getPhotoList() != null ? user.getPhotoList() : new ArrayList();
			activity.friendGrid.setAdapter(new PhotoGridAdapter(activity, activity.photoList, true));
			activity.nicknameText.setText(user.getNickname());
			// Gender code 1 shows 男, 2 shows 女, and any other value shows nothing.
			activity.genderText.setText(user.getGender() == 1 ? "男" : (user.getGender() == 2 ? "女" : ""));
			if (user.getBirthday() != null) {
				Calendar birthday = Calendar.getInstance();
				birthday.setTime(user.getBirthday());
				Calendar now = Calendar.getInstance();
				// Age is the difference in years, minus one if today's day-of-year is before the
				// birthday's. For example, someone born on day 200 is shown as 30 - 1 = 29 on day
				// 150 thirty years later.
				int age = now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
				if (now.get(Calendar.DAY_OF_YEAR) < birthday.get(Calendar.DAY_OF_YEAR)) {
					age--;
				}
				activity.ageText.setText(age + "岁");
			}
			int regionCode = user.getRegionCode();
			if (regionCode > 0) {
				// The region code packs province * 100 + city, both counted from 1, while
				// AddressData takes indexes from 0. Code 1203 gives province index 11 and city
				// index 2; Math.max keeps a zero part from becoming -1.
				String province = AddressData.getProvince(Math.max(regionCode / 100 - 1, 0));
				String city = AddressData.getCity(Math.max(regionCode / 100 - 1, 0), Math.max(regionCode % 100 - 1, 0));
				// When the province and city names are equal only one is shown; otherwise the two
				// are joined.
				activity.locationText.setText(province != null && province.equals(city) ? city : province + city);
			}
			activity.signatureText.setText(user.getSignature() == null || user.getSignature().length() == 0 ? "未设置"
					: user.getSignature());
			activity.isFriend = UserManager.isFriend(activity.userId);
			activity.remark = user.getRemark() != null ? user.getRemark() : "";
			// With no remark, the nickname stands in.
			activity.remarkText.setText(activity.remark.length() > 0 ? activity.remark : user.getNickname());
			// The edit-remark row is shown only to friends.
			activity.editRemarkButton.setVisibility(activity.isFriend ? View.VISIBLE : View.GONE);
			if (activity.isFriend) {
				activity.addFriendButton.setText("已是好友");
			}
		}

		@Override
		public void onFailure(String message) {
			// On failure the page keeps its unfilled fields and only a toast appears.
			activity.loadingDialog.dismiss();
			Toast.makeText(activity, "获取用户信息失败", Toast.LENGTH_SHORT).show();
		}
	}
}
