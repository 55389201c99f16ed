/*
 * Shows the groups the chat API holds locally as a list and keeps that list current. onCreate
 * registers a GroupUpdateListener, shows the local copy at once and then asks the server for the
 * groups. The listener's answers and an OK return from the create screen all lead to loadGroups,
 * which copies the local list into the shared groups field and sets a fresh adapter over it.
 * Tapping a row opens the group chat with the group as the "group" extra, and onDestroy
 * unregisters the listener.
 */
package com.talsatec.mtll.privatechat.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gotye.api.GotyeDelegate;
import com.gotye.api.GotyeGroup;
import com.talsatec.mtll.R;
import com.talsatec.mtll.main.activity.GotyeActivity;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;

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

	/**
	 * Copies the API's local group list into groups and attaches a new adapter. When the local
	 * list is null or empty nothing changes, so the rows already shown stay on screen.
	 */
	private void loadGroups() {
		List localGroups = api.getLocalGroupList();

		if (null != localGroups && localGroups.size() > 0) {
			groups.clear();
			groups.addAll(localGroups);

			// A new adapter is set on each load rather than notified. The adapter reads groups
			// through the activity on every call, so it always shows this copy.
			groupAdapter = new GroupListAdapter(this);
			groupList.setAdapter(groupAdapter);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			// 3 is the request code used when opening CreateGroupTalkActivity below, so only that
			// screen's OK result reloads the list.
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
			// Request code 3 ties this screen's result back to onActivityResult.
			startActivityForResult(createGroupIntent, 3);

			EventTracker.onEvent(this, "chat_new_friend_clean_message_bt");
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_view_layout);

		// The listener must be built before the addListener call at the end of onCreate. The same
		// object is removed in onDestroy.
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
		// Local groups are shown at once. reqGroupList answers later through onGetGroupList, which
		// reloads the list.
		loadGroups();
		api.reqGroupList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The null check skips unregistering when api is unset.
		if (api != null) {
			api.removeListener(delegate);
		}
	}
	/** Reloads the list when the cloud answers with the groups or a group is made or left. */
	static class GroupUpdateListener extends GotyeDelegate {
		private final GroupMessagesActivity activity;

		GroupUpdateListener(GroupMessagesActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onGetGroupList(int code, List<GotyeGroup> groupList) {
			// Only a successful answer (code 0) reloads. On any other code the list on screen
			// stays as it was.
			if (code == 0) {
				activity.loadGroups();
			}
		}

		@Override
		public void onCreateGroup(int code, GotyeGroup group) {
			activity.loadGroups();
		}

		@Override
		public void onLeaveGroup(int code, GotyeGroup group) {
			// The group is dropped from the shared list first because loadGroups leaves the list
			// untouched when the local list comes back empty, as after leaving the last group. The
			// notify call then redraws the adapter that is already set.
			activity.groups.remove(group);
			activity.loadGroups();
			if (activity.groupAdapter != null) {
				activity.groupAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onDismissGroup(int code, GotyeGroup group) {
			activity.groups.remove(group);
			activity.loadGroups();
			if (activity.groupAdapter != null) {
				activity.groupAdapter.notifyDataSetChanged();
			}
		}
	}

	/** One row per group of the groups field: its picture and name. */
	static class GroupListAdapter extends BaseAdapter {
		private final GroupMessagesActivity activity;

		GroupListAdapter(GroupMessagesActivity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return activity.groups.size();
		}

		@Override
		public Object getItem(int position) {
			return activity.groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The group id doubles as the row id.
			return ((GotyeGroup) activity.groups.get(position)).getGroupID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when the list offers one, and inflates chat_item_friend only
			// for new rows.
			View view = convertView != null ? convertView
					: activity.inflater.inflate(R.layout.chat_item_friend, parent, false);
			GotyeGroup group = (GotyeGroup) activity.groups.get(position);
			((TextView) view.findViewById(R.id.chat_friend_name)).setText(group.getGroupName());
			ImageView icon = (ImageView) view.findViewById(R.id.chat_friend_avatar);
			String path = group.getIcon().getPath();
			// An empty icon path, or a file that is not on disk, falls back to the default group
			// avatar.
			if (path.length() > 0 && FileUtils.exists(path)) {
				icon.setImageBitmap(BitmapUtils.decodeFile(path));
			} else {
				icon.setImageResource(R.drawable.group_member_default_avatar);
			}
			return view;
		}
	}

	/** Opens the group's chat. */
	static class GroupItemClickListener implements AdapterView.OnItemClickListener {
		private final GroupMessagesActivity activity;

		GroupItemClickListener(GroupMessagesActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(activity, GroupChatPageCopyActivity.class);
			// The group is passed under the "group" key, the same key GroupTalkInfoActivity reads
			// with getSerializableExtra.
			intent.putExtra("group", (GotyeGroup) activity.groups.get(position));
			activity.startActivity(intent);
		}
	}
}
