package com.talsatec.mtll.privatechat.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.activity.GotyeActivity;
import com.talsatec.mtll.util.EventTracker;

import java.util.ArrayList;
import java.util.List;

public class GroupMessagesActivity extends GotyeActivity {

	private TextView titleText;
	private TextView backButton;
	private TextView createButton;
	LayoutInflater inflater;

	ListView groupList;
	List groups = new ArrayList();
	GroupListAdapter groupAdapter;

	private void loadGroups() {
		List localGroups = api.getLocalGroupList();

		if (null != localGroups && localGroups.size() > 0) {
			groups.clear();
			groups.addAll(localGroups);

			groupAdapter = new GroupListAdapter(this);
			groupList.setAdapter(groupAdapter);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == 3) {
				loadGroups();
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {

		case R.id.IDR_HEAD_BACK:

			finish();

			break;
		case R.id.IDR_HEAD_CREATE:
			Intent createGroupIntent = new Intent();
			createGroupIntent.setClass(this, CreateGroupTalkActivity.class);
			startActivityForResult(createGroupIntent, 3);

			EventTracker.onEvent(this, "chat_new_friend_clean_message_bt");
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_view_layout);

		delegate = new GroupUpdateListener(this);

		inflater = LayoutInflater.from(this);

		titleText = (TextView) this.findViewById(R.id.IDR_TITLE);
		backButton = (TextView) this.findViewById(R.id.IDR_HEAD_BACK);
		backButton.setOnClickListener(this);

		createButton = (TextView) this.findViewById(R.id.IDR_HEAD_CREATE);
		createButton.setOnClickListener(this);

		groupList = (ListView) this.findViewById(R.id.list_view);

		backButton.setVisibility(View.VISIBLE);
		titleText.setText("群列表");

		createButton.setVisibility(View.VISIBLE);

		groupList.setOnItemClickListener(new GroupItemClickListener(this));

		api.addListener(delegate);
		loadGroups();
		api.reqGroupList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (api != null) {
			api.removeListener(delegate);
		}
	}
}
