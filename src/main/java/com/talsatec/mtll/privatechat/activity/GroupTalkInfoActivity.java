/*
 * Shows one group's settings page, with its name, member grid and rows to rename, clear history,
 * report and quit, and carries out those actions through the chat API. The shared fields target,
 * ownerAccount and selfAccount are set in onCreate and decide what the user may do: only the owner
 * can rename, and quitting as owner hands the group on or dismisses it. Members are shown first
 * from a JSON copy cached in the user manager's preferences under the group id. They are then
 * replaced when GroupTalkInfoListener receives the server's list. Requests go out through
 * doAction, and the listener's callbacks close the progress dialog, chain the owner change into
 * leaving, or finish the screen.
 */
package com.talsatec.mtll.privatechat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.gotye.api.GotyeChatTarget;
import com.gotye.api.GotyeDelegate;
import com.gotye.api.GotyeGroup;
import com.gotye.api.GotyeUser;
import com.http.async.client.HttpParams;
import com.json.util.JsonUtil;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.main.activity.GotyeActivity;
import com.talsatec.mtll.main.coustom.MyGridView;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.privatechat.adapter.GroupMemberAdapter;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

public class GroupTalkInfoActivity extends GotyeActivity implements View.OnClickListener {

	LayoutInflater inflater;
	LoadingDialog progressDialog;
	AlertDialog.Builder dialogBuilder;
	private TextView titleView;
	private TextView backButton;
	private RelativeLayout groupInfoRow;
	private TextView groupNameView;
	private RelativeLayout groupNoticeRow;
	private RelativeLayout groupMemberRow;
	private TextView accountView;
	private RelativeLayout clearRecordRow;
	private RelativeLayout reportRow;

	private View clearDialogView;

	private TextView quitButton;
	MyGridView memberGrid;

	List members = new ArrayList();
	GroupMemberAdapter memberAdapter;
	GotyeChatTarget target;

	/**
	 * Set when history is cleared or when a rename reports a change. When true, leaving through
	 * back() returns RESULT_OK with the current name instead of simply finishing.
	 */
	private boolean changed = false;

	String ownerAccount = "";
	String selfAccount = "";
	/**
	 * Member count shown in the title. memberPage is the page that doAction(3) requests, and this
	 * code always sets it to 0 before a request.
	 */
	int memberCount = 0;
	int memberPage = 0;
	int memberTotal = 0;

	List pendingMembers = new ArrayList();

	/**
	 * Cuts the title to its first six characters, adding "..." only when it was longer, then
	 * appends the count in parentheses. "Weekend hike" with 5 members becomes "Weeken...(5)", and
	 * "Team" with 3 becomes "Team(3)".
	 */
	final void updateTitle(String title, int count) {
		title = title.substring(0, (title != null && title.length() > 6 ? 6 : title.length())) + String.format((title != null && title.length() > 6 ? "...(%s)" : "(%s)"), count);
		titleView.setText(title);
	}

	/**
	 * Runs one of four numbered actions: 0 quits as owner, 1 leaves as a member, 2 clears history
	 * and 3 requests member page memberPage. Results for 0, 1 and 3 come back through
	 * GroupTalkInfoListener, which dismisses the progress dialog shown here.
	 */
	final void doAction(int actionId) {
		switch (actionId) {
		case 0:
			progressDialog.show();
			// With another member present, ownership goes to the first member whose name is not
			// the owner's, and onChangeGroupOwner then runs action 1 to leave. Members [owner, b,
			// c] hand the group to b.
			if (members.size() >= 2) {
				for (int i = 0; i < members.size(); i++) {
					if (!(((GotyeUser) members.get(i)).getName().equals(ownerAccount))) {
						api.changeGroupowner(((GotyeGroup) target), ((GotyeUser) members.get(i)));
						break;
					}
				}
			} else {
				// A lone owner has no one to hand the group to, so the session is deleted and the
				// whole group dismissed.
				api.deleteSession(((GotyeGroup) target), true);
				api.dismissGroup(((GotyeGroup) target));
			}

			break;
		case 1:
			progressDialog.show();
			api.deleteSession(((GotyeGroup) target), true);
			api.leaveGroup(((GotyeGroup) target));
			break;
		case 2:
			api.clearMessages(target);
			// Marks the change so the caller receives a result when this screen is left.
			changed = true;
			break;
		case 3:
			api.reqGroupMemberList(((GotyeGroup) target), memberPage);
			break;
		}
	}

	private void back() {
		// Reuses the intent that started this screen as the result, adding the current trimmed
		// name and a change flag.
		Intent data = getIntent();
		data.putExtra("groupName", groupNameView.getText().toString().trim());
		data.putExtra("haveChange", true);
		setResult(RESULT_OK, data);
		finish();
	}

	// 向服务器举报当前群
	private void reportGroup() {
		HttpParams params = new HttpParams();
		String userId = UserManager.getCurrentUser().getUserId();
		String timestamp = time.format(Long.valueOf(System.currentTimeMillis()));
		params.put("u", userId);
		params.put("ts", timestamp);
		// The request is signed under "s" with the md5 of user id, timestamp and user id again.
		// "dq" carries the group id, and ReportResponseHandler reads the answer.
		params.put("s", md5(userId + timestamp + userId));
		params.put("dq", ((GotyeGroup) target).getGroupID());
		MTApplication.getHttpClient().a("http://sns.chatapp.example/usr/urbq", params, new ReportResponseHandler(this));
	}

	public final void kickMember(int position) {
		progressDialog.show();
		// Only the member's name is passed, wrapped in a new GotyeUser. The position indexes the
		// adapter's own list, which has the owner first.
		GotyeUser kf = new GotyeUser((((GotyeUser) memberAdapter.getMembers().get(position))).getName());
		api.kickoutGroupMember(((GotyeGroup) target), kf);
		// Resetting the page and requesting again refreshes the grid from the server's list after
		// the kick request.
		memberPage = 0;
		doAction(3);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == 3 && data != null) {
				String groupName;
				// An empty or missing name from ChangeGroupInfoActivity keeps the group's current
				// name.
				if (data.getStringExtra("groupName") != null && data.getStringExtra("groupName").length() > 0) {
					groupName = data.getStringExtra("groupName");
				} else {
					groupName = ((GotyeGroup) target).getGroupName();
				}

				groupNameView.setText(groupName);
				titleView.setText(groupName);
				changed = data.getBooleanExtra("haveChange", false);

				((GotyeGroup) target).setGroupName(groupName);

				// updateTitle overwrites the plain title set above with the shortened name and the
				// member count.
				updateTitle(((GotyeGroup) target).getGroupName(), memberCount);
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.group_info_back:

			if (changed) {
				back();
			} else {
				finish();
			}

			break;

		case R.id.group_name_row:
			// Only the owner may open the rename screen. For anyone else this row does nothing.
			if (ownerAccount.equals(selfAccount)) {
				Intent groupInfoIntent = new Intent(this, ChangeGroupInfoActivity.class);
				groupInfoIntent.putExtra("group", target);
				startActivityForResult(groupInfoIntent, 3);
			}

			break;
		case R.id.cover_bg1:

			dialogBuilder = new AlertDialog.Builder(this);
			View leaveDialog = inflater.inflate(R.layout.general_dialog, null);
			((TextView) leaveDialog.findViewById(R.id.msg)).setText("您确定退出该群吗？");
			dialogBuilder.setView(leaveDialog);

			dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The owner takes action 0, which may hand the group on first. Everyone else
					// leaves directly with action 1.
					doAction(ownerAccount.equals(selfAccount) ? 0 : 1);
				}
			});
			dialogBuilder.show();
			break;
		case R.id.clear_record_row:
			dialogBuilder = new AlertDialog.Builder(this);
			clearDialogView = inflater.inflate(R.layout.general_dialog, null);
			((TextView) clearDialogView.findViewById(R.id.msg)).setText("您确定要清除聊天记录吗？");
			dialogBuilder.setView(clearDialogView);

			dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					doAction(2);
				}
			});
			dialogBuilder.show();
			break;
		case R.id.report_row:
			dialogBuilder = new AlertDialog.Builder(this);
			View reportDialog = inflater.inflate(R.layout.general_dialog, null);
			((TextView) reportDialog.findViewById(R.id.msg)).setText("您确定要举报该群吗？");
			dialogBuilder.setView(reportDialog);

			dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					reportGroup();
				}
			});
			dialogBuilder.show();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.group_talk_info_layout);

		delegate = new GroupTalkInfoListener(this);
		api.addListener(delegate);

		target = (GotyeChatTarget) getIntent().getSerializableExtra("group");
		// The group from the intent is replaced by the API's detail record, and that record's
		// owner account drives the rest of the setup.
		target = api.getGroupDetail(((GotyeGroup) target), false);

		// A missing owner is kept as "" so the equals checks below do not throw.
		ownerAccount = ((GotyeGroup) target).getOwnerAccount() == null ? "" : ((GotyeGroup) target).getOwnerAccount();
		selfAccount = api.getLoginUser().getName();

		if (selfAccount.equals(ownerAccount)) {
			// The third argument is true exactly when the viewer owns the group.
			memberAdapter = new GroupMemberAdapter(this, members, true, ownerAccount);
		} else {
			memberAdapter = new GroupMemberAdapter(this, members, false, ownerAccount);
		}

		inflater = LayoutInflater.from(this);

		progressDialog = new LoadingDialog(this);

		memberGrid = (MyGridView) findViewById(R.id.member_grid);
		backButton = (TextView) findViewById(R.id.group_info_back);
		titleView = (TextView) findViewById(R.id.group_info_title);
		groupInfoRow = (RelativeLayout) findViewById(R.id.group_name_row);
		groupNameView = (TextView) findViewById(R.id.group_name_text);
		groupNoticeRow = (RelativeLayout) findViewById(R.id.group_notice_row);
		groupMemberRow = (RelativeLayout) findViewById(R.id.group_member_row);
		accountView = (TextView) findViewById(R.id.account);
		clearRecordRow = (RelativeLayout) findViewById(R.id.clear_record_row);
		reportRow = (RelativeLayout) findViewById(R.id.report_row);
		memberGrid.setAdapter(memberAdapter);
		quitButton = (TextView) findViewById(R.id.cover_bg1);
		
		groupNameView.setText(((GotyeGroup) target).getGroupName());
		titleView.setText(((GotyeGroup) target).getGroupName());
		accountView.setText(UserManager.getCurrentUser().getAccount());

		if (!selfAccount.equals(ownerAccount)) {
			// Non-owners lose the name row's compound drawables, since tapping the row does
			// nothing for them.
			groupNameView.setCompoundDrawables(null, null, null, null);
		}

		int count = 0;
		// Cached member JSON is stored under the group id as a string. onGetGroupMemberList writes
		// it, and closeAfter removes it when the group is left or dismissed.
		String localMembersJson = MTApplication.getUserManager().getValue(String.valueOf(((GotyeGroup) target).getGroupID()));
		List list = JsonUtil.parseArray(localMembersJson, GotyeUser.class);
		// members is replaced by the parsed list, which may be null when nothing is cached. In
		// that case the count stays 0.
		members = list;
		if (members != null && members.size() > 0) {
			count = members.size();
		} else {
			count = 0;
		}

		memberCount = count;

		updateTitle(((GotyeGroup) target).getGroupName(), memberCount);

		if (members != null) {
			memberTotal = members.size();
		
			// Moves the owner to the front of the cached list, in the same order that
			// onGetGroupMemberList saves.
			for (int i = 0; i < members.size(); i++) {
				if (((GotyeUser) members.get(i)).getName() != null && ((GotyeUser) members.get(i)).getName().equals(ownerAccount)) {
					GotyeUser o = (GotyeUser) members.get(i);
					members.remove(i);
					members.add(0, o);
					break;
				}
			}
			
			memberAdapter.setMembers(members);
		}

		memberPage = 0;

		// Requests page 0 of the live member list. The cached list stays shown until the answer
		// arrives.
		doAction(3);

		groupInfoRow.setOnClickListener(this);
		groupNoticeRow.setOnClickListener(this);
		groupMemberRow.setOnClickListener(this);
		clearRecordRow.setOnClickListener(this);
		reportRow.setOnClickListener(this);
		quitButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		memberGrid.setOnItemClickListener(new MemberItemClickListener(this));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (api != null) {
			api.removeListener(delegate);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back with pending changes, back() delivers the result. super still runs afterwards,
		// so the key is not consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK && changed) {
			if (changed) {
				back();
			} else {
				finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	/**
	 * The group's answers: the member list (owner first, kept in the preferences under the group id
	 * for the next opening), a kick, the owner handed on, leaving and dismissing.
	 */
	static class GroupTalkInfoListener extends GotyeDelegate {
		private final GroupTalkInfoActivity activity;

		GroupTalkInfoListener(GroupTalkInfoActivity activity) {
			this.activity = activity;
		}

		/**
		 * This listener can receive callbacks for any group, so each one is matched on group id.
		 */
		private boolean isThisGroup(GotyeGroup group) {
			return group != null && group.getGroupID() == ((GotyeGroup) activity.target).getGroupID();
		}

		@Override
		public void onGetGroupMemberList(int code, List<GotyeUser> allList, List<GotyeUser> curList, GotyeGroup group,
				int pageIndex) {
			// A failed answer, or another group's list, is ignored.
			if (code != 0 || !isThisGroup(group)) {
				return;
			}
			// Copies allList so the owner can be moved without touching the API's list: [b, owner,
			// c] becomes [owner, b, c].
			List list = new ArrayList(allList);
			for (int i = 0; i < list.size(); i++) {
				if (((GotyeUser) list.get(i)).getName().equals(activity.ownerAccount)) {
					list.add(0, list.remove(i));
					break;
				}
			}
			activity.members = list;
			activity.memberTotal = list.size();
			activity.memberCount = list.size();
			activity.memberAdapter.setMembers(list);
			activity.updateTitle(((GotyeGroup) activity.target).getGroupName(), activity.memberCount);
			// The ordered list is saved as JSON under the group id so the next opening can show it
			// at once.
			MTApplication.getUserManager().getEditor()
					.putString(String.valueOf(group.getGroupID()), new Gson().toJson(list)).commit();
			activity.progressDialog.dismiss();
		}

		@Override
		public void onKickOutUser(int code, GotyeGroup group, GotyeUser user) {
			activity.progressDialog.dismiss();
			// Success shows no message. The grid is refreshed by the member request that
			// kickMember sent.
			if (code != 0) {
				Toast.makeText(activity, "删除成员失败", Toast.LENGTH_SHORT).show();
			}
		}

		/** The owner quitting hands the group on first, then leaves it. */
		@Override
		public void onChangeGroupOwner(int code, GotyeGroup group) {
			// Once the owner change succeeds, the old owner leaves with action 1 and the dialog
			// stays up. A failure only closes the dialog.
			if (code == 0 && isThisGroup(group)) {
				activity.doAction(1);
			} else {
				activity.progressDialog.dismiss();
			}
		}

		@Override
		public void onLeaveGroup(int code, GotyeGroup group) {
			closeAfter(code, group);
		}

		@Override
		public void onDismissGroup(int code, GotyeGroup group) {
			closeAfter(code, group);
		}

		private void closeAfter(int code, GotyeGroup group) {
			// The dialog closes on every answer, including another group's.
			activity.progressDialog.dismiss();
			if (!isThisGroup(group)) {
				return;
			}
			if (code == 0) {
				// On success the cached member list is dropped and the screen closes with
				// RESULT_CANCELED rather than the rename result.
				MTApplication.getUserManager().getEditor().remove(String.valueOf(group.getGroupID())).commit();
				activity.setResult(RESULT_CANCELED);
				activity.finish();
			} else {
				Toast.makeText(activity, "退出失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** The owner taps a member to remove him from the group. */
	static class MemberItemClickListener implements AdapterView.OnItemClickListener {
		private final GroupTalkInfoActivity activity;

		MemberItemClickListener(GroupTalkInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter's canKick decides whether the tapped cell may be removed.
			if (activity.memberAdapter.canKick(position)) {
				activity.kickMember(position);
			}
		}
	}

	/** The report's answer: {"errcode":0} when the server took it. */
	static class ReportResponseHandler extends TextHttpResponseHandler {
		private final GroupTalkInfoActivity activity;

		ReportResponseHandler(GroupTalkInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			// -1 remains when the body is not JSON or lacks errcode, so any such answer shows the
			// failure toast.
			int errcode = -1;
			try {
				errcode = new JSONObject(responseString).getInt("errcode");
			} catch (Exception e) {
				// not the server's JSON
			}
			Toast.makeText(activity, errcode == 0 ? "举报成功" : "举报失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			// Called on transport errors and on non-success status codes.
			Toast.makeText(activity, "举报失败，请检查网络", Toast.LENGTH_SHORT).show();
		}
	}
}
