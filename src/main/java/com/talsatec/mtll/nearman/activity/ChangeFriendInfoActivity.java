package com.talsatec.mtll.nearman.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
		if (requestCode == 3) {
			if (data != null) {
				remark = data.getStringExtra("remark");
				Intent intent = getIntent();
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

}
