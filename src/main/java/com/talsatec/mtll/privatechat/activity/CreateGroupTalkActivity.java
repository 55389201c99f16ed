/*
 * Lets the user pick friends from a pinyin-sorted, letter-indexed list, then either makes a new
 * group chat with them or adds them to an existing group. refreshContactList builds ContactItems
 * for contactAdapter, with existing members preselected; updateSelectedMembers copies the picked
 * ones into selectedContacts, which memberAdapter shows as a strip. The OK button acts by mode and
 * count: add-member mode starts one NotifyMemberRunnable per pick, and one pick opens
 * ChatPageActivity flagged is_temp_talk. Two or more picks build a group picture from
 * defaultAvatar and the member avatars, then run CreateGroupTask, whose outcome reaches
 * GroupHandler on the main thread. defaultAvatar is filled asynchronously by ConfirmClickListener
 * or UserInfoCallback.
 */
package com.talsatec.mtll.privatechat.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.e.a.b.d_2;
import com.e.a.b.e_2;
import com.e.a.b.f;
import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeChatTarget;
import com.gotye.api.GotyeDelegate;
import com.gotye.api.GotyeGroup;
import com.gotye.api.GotyeGroupType;
import com.gotye.api.GotyeUser;
import com.talsatec.mtll.R;
import com.talsatec.mtll.main.activity.GotyeActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.model.ContactItem;
import com.talsatec.mtll.main.model.UserInfo;
import com.talsatec.mtll.main.util.PinyinUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.talsatec.mtll.nativecode.GroupMsg;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.privatechat.adapter.ContactListAdapter;
import com.talsatec.mtll.privatechat.adapter.MemberAdapter;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.PreferenceUtils;
import com.talsatec.mtll.view.HorizontalListView;
import com.talsatec.mtll.view.SideBar;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public class CreateGroupTalkActivity extends GotyeActivity implements
		View.OnClickListener {
	private TextView titleView;
	HorizontalListView memberListView;
	ListView contactListView;
	private TextView backButton;
	private TextView createButton;

	ContactListAdapter contactAdapter;
	MemberAdapter memberAdapter;
	private GotyeChatTarget target;
	/**
	 * Maps an index letter to its header's row in the contact list; the side bar reads it.
	 */
	HashMap sectionIndex;
	private TextView letterHint;
	private SideBar sideBar;
	/**
	 * Where each avatar goes in the group picture; read from preferences when a group is made.
	 */
	private List avatarPositions;
	/**
	 * The signed-in user's avatar, always the first picture of the group picture. It stays null
	 * until a loader callback sets it.
	 */
	Bitmap defaultAvatar;
	LoadingDialog progressDialog;

	List contacts = new ArrayList(); // 关注人列表
	private List selectedContacts = new ArrayList();
	/**
	 * Members already in the group, from the friends extra. It may be null, which
	 * refreshContactList tolerates.
	 */
	private List existingFriends = new ArrayList();
	boolean isAddFriend = false;
	/**
	 * The side bar's 27 keys: # then A to Z.
	 */
	private String[] letters = { "#", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z" };
	private boolean initialized = false;

	/**
	 * Empty when no group picture was saved; CreateGroupTask then skips setting an icon.
	 */
	private String groupAvatarPath = "";

	d_2 imageOptions = new e_2()
			.a(2130838264)
			.b(2130838264)
			.c(2130838264).a().b()
			.c();
	int scrollPosition = 0;

	/**
	 * Created with the activity on the main thread, so every message and posted Runnable runs
	 * there.
	 */
	Handler handler = new GroupHandler(this);

	private static Bitmap composeAvatar(final List position,
			final Bitmap... bitmaps) {
		// Starts as an empty 200x200 picture. Each pass paints a fresh canvas with a fixed
		// background color, copies the picture so far onto it, then draws one avatar at its x,y. A
		// null avatar is skipped, leaving its spot blank. bitmaps needs at least as many entries
		// as position; onClick sizes both from the same count.
		Bitmap result = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < position.size(); i++) {
			if (result != null && bitmaps[i] != null) {
				Bitmap bitmap = bitmaps[i];
				PointF point = new PointF(((AvatarPosition) position.get(i)).x,
						((AvatarPosition) position.get(i)).y);
				// 把头像叠加到底图的指定位置上
				Bitmap merged;
				if (result != null && bitmap != null) {
					merged = Bitmap.createBitmap(result.getWidth(),
							result.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(merged);
					canvas.drawColor(-2367776);
					canvas.drawBitmap(result, 0.0F, 0.0F, null);
					canvas.drawBitmap(bitmap, point.x, point.y, null);
					canvas.save(31);
					canvas.restore();
				} else {
					merged = null;
				}
				result = merged;
			}

		}

		return result;
	}

	private List getMemberPositions(int memberCount) {
		List result = new LinkedList();
		// The layout for n pictures is stored under the key n as "x,y,width,height" entries joined
		// by ';'. Example: "0,0,100,100;100,0,100,100" gives two positions, the second starting
		// 100 pixels to the right. Each entry needs four numbers or parsing throws, and onClick
		// catches that.
		String memberPosition = PreferenceUtils.getString(this,
				String.valueOf(memberCount));
		String[] coordinate = memberPosition.split(";");
		for (String individualPosition : coordinate) {
			String[] xy = individualPosition.split(",");
			AvatarPosition point = null;
			for (int i = 0; i < xy.length; i++) {
				point = new AvatarPosition();
				point.x = Float.valueOf(xy[0]);
				point.y = Float.valueOf(xy[1]);
				point.width = Float.valueOf(xy[2]);
				point.height = Float.valueOf(xy[3]);
			}

			result.add(point);
		}

		return result;
	}

	/**
	 * The sorted array mixes one-character letter headers with full pinyin strings. A
	 * one-character entry becomes a header UserInfo named by that letter, unless it follows its
	 * own header (then it is a user's pinyin). Other entries are matched against each user's
	 * getPinyin(). When adjacent entries are equal, every
	 * matching user is added at the first one and the repeats add nothing, so users sharing a
	 * pinyin appear only once each.
	 */
	private static List buildIndexedList(String[] uniqueInitialList,
			List originalList) {
		// Example: friends with pinyin li, wang and wang, and initials L and W, sort to [L, li, W,
		// wang, wang]. The result is header L, the li user, header W, then both wang users, added
		// once each at the first wang and skipped at the second.
		List resultList = new ArrayList();

		for (int i = 0; i < uniqueInitialList.length; i++) {
			if (!isSectionHeader(uniqueInitialList, i)) {
				for (int j = 0; j < originalList.size(); j++) {
					if (uniqueInitialList[i].equals(((UserInfo) originalList
							.get(j)).getPinyin())) {
						if (i == 0) {
							resultList.add(originalList.get(j));
						} else {
							if (isSectionHeader(uniqueInitialList, i - 1) || !uniqueInitialList[i]
									.equals(uniqueInitialList[i - 1])) {
								resultList.add(originalList.get(j));
							}
						}
					}
				}
			} else {
				UserInfo item = new UserInfo();
				item.setName(uniqueInitialList[i]);
				resultList.add(item);
			}
		}
		return resultList;
	}

	/**
	 * A one-letter entry is a header unless it follows its own header, which sorts first.
	 */
	private static boolean isSectionHeader(String[] letters, int i) {
		return letters[i].length() == 1
				&& (i == 0 || !letters[i].equalsIgnoreCase(letters[i - 1]));
	}

	// 在后台线程中逐个通知已选成员
	private void notifyMembers(final long groupId) {

		// One thread per picked member keeps the network calls off the main thread and lets them
		// run in parallel.
		if (memberAdapter != null && memberAdapter.getItems() != null) {
			for (int i = 0; i < memberAdapter.getItems().size(); i++) {
				final String destinationId = ((ContactItem) memberAdapter
						.getItems().get(i)).getUser().getId();
				new Thread(new NotifyMemberRunnable(this, groupId,
						destinationId)).start();
			}

		}
	}

	public final void updateSelectedMembers() {

		// Rebuilt from scratch from each contact's selected flag, in contact-list order.
		int count = contactAdapter.getItems().size();
		selectedContacts.clear();
		for (int i = 0; i < count; i++) {
			if (((ContactItem) contactAdapter.getItems().get(i)).isSelected()) {
				selectedContacts.add(contactAdapter.getItems().get(i));
			}
		}
		memberAdapter.setItems(selectedContacts);
		// The strip is hidden whenever nothing is picked.
		if (memberAdapter.getItems().size() == 0) {
			memberListView.setVisibility(View.GONE);
		} else {
			memberListView.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.create_group_chat_cancel:
			finish();
			break;
		case R.id.create_group_chat_ok:
			// Add-member mode needs target to be a group, since it is cast to GotyeGroup for its
			// id.
			if (isAddFriend) {
				notifyMembers(((GotyeGroup) target).getGroupID());
				finish();
			} else {
				if (memberAdapter.getItems().size() == 0) {
					Toast.makeText(CreateGroupTalkActivity.this, "请选择群成员!",
							Toast.LENGTH_SHORT).show();
				} else if (memberAdapter.getItems().size() == 1) { // 只选了一人时打开临时私聊
					// No group is made for a single pick.
					Intent toChatIntent = new Intent(
							CreateGroupTalkActivity.this, ChatPageActivity.class);
					toChatIntent.putExtra(
							"user",
							new GotyeUser(((ContactItem) memberAdapter
									.getItems().get(0)).getUser().getId()));

					toChatIntent.putExtra("is_temp_talk", true);
					startActivity(toChatIntent);
					CreateGroupTalkActivity.this.finish();
				} else {
					progressDialog.show();
					// The name is the creator's name plus the first two picked names; e.g. creator
					// Ann with Bo, Cy and Di becomes "Ann,Bo,Cy等人".
					String groupName = UserManager.getCurrentUser().getName();
					try {
						int memberCount = memberAdapter.getItems().size();
						// One picture per person, creator included, capped at nine: 3 members give
						// 4 pictures and layout key "4", while 12 members give 9, the creator plus
						// the first eight.
						avatarPositions = getMemberPositions(memberCount > 8 ? 9
								: memberCount + 1);
						Bitmap[] bitmaps = new Bitmap[memberCount > 8 ? 9
								: memberCount + 1]; // 自己的头像加上最多8位成员的头像组合成群头像
						// The creator's picture is cut square to the first position's width.
						bitmaps[0] = ThumbnailUtils
								.extractThumbnail(
										defaultAvatar,
										(int) ((AvatarPosition) avatarPositions
												.get(0)).width,
										(int) ((AvatarPosition) avatarPositions
												.get(0)).width);
						for (int i = 0; i < memberAdapter.getItems().size()
								&& i < 8; i++) {
							if (i < 2) {
								groupName += ",";
								groupName += ((ContactItem) memberAdapter
										.getItems().get(i)).getUser().getName();
							}
							// Member i fills slot i + 1 at position i + 1, because slot 0 is the
							// creator. Avatars are read from memberAdapter in the same order as
							// its items.
							bitmaps[i + 1] = ThumbnailUtils
									.extractThumbnail(
											(Bitmap) memberAdapter
													.getAvatars().get(i),
											(int) ((AvatarPosition) avatarPositions
													.get(i + 1)).width,
											(int) ((AvatarPosition) avatarPositions
													.get(i + 1)).height);
						}
						groupName += "等人";
						Bitmap avatar = composeAvatar(avatarPositions, bitmaps);
						// Saved to a new image path so CreateGroupTask can pass the file to the
						// SDK and to the server.
						groupAvatarPath = PathUtils.createImagePath(null);
						BitmapUtils.saveBitmap(avatar, groupAvatarPath);

					} catch (Exception e) {
						e.printStackTrace();
						// A failure while reading positions, building or saving only drops the
						// icon; the group is still created, with an empty avatar path.
						groupAvatarPath = "";
					}
					GotyeGroup group = new GotyeGroup();
					group.setGroupName(groupName);
					group.setOwnerType(GotyeGroupType.GotyeGroupTypePublic);
					group.setNeedAuthentication(false);
					String avatarPath = groupAvatarPath;
					String creatorId = UserManager.getCurrentUser().getId();
					// The empty string is passed as the group info.
					CreateGroupTask createGroupTask = new CreateGroupTask(CreateGroupTalkActivity.this, groupName, avatarPath, creatorId, "");
					createGroupTask.execute();
				
				}
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130903049);
		contactAdapter = new ContactListAdapter(CreateGroupTalkActivity.this,
				contacts);
		memberAdapter = new MemberAdapter(CreateGroupTalkActivity.this,
				selectedContacts);
		// addfriend switches to adding members to the group given in the group extra.
		isAddFriend = getIntent().getBooleanExtra("addfriend", false);
		target = (GotyeChatTarget) getIntent().getSerializableExtra("group");
		// 获取到群组人员列表
		existingFriends = (List) getIntent().getSerializableExtra("friends");
		progressDialog = new LoadingDialog(this);
		// delegate and api are inherited from GotyeActivity. This listener lets a refused group
		// creation report failure, and onDestroy removes it.
		delegate = new ReplaceTextWatcher(this); 
		api.addListener(delegate);

		titleView = (TextView) findViewById(R.id.create_group_chat_title);
		memberListView = (HorizontalListView) findViewById(R.id.create_group_chat_member);
		contactListView = (ListView) findViewById(R.id.create_group_chat_list);
		backButton = (TextView) findViewById(R.id.create_group_chat_cancel);
		createButton = (TextView) findViewById(R.id.create_group_chat_ok);
		memberListView.setAdapter(memberAdapter);
		
		memberListView.setVisibility(View.GONE);

		letterHint = (TextView) findViewById(R.id.create_group_chat_letter_hint);
		letterHint.setVisibility(View.GONE);
		sideBar = (SideBar) findViewById(R.id.create_group_chat_sidebar);
		sideBar.setTextView(letterHint);

		if (isAddFriend) {
			titleView.setText("添加成员");
		}

		refreshContactList();
		// UserInfoCallback only fills defaultAvatar while it is still null, whereas
		// ConfirmClickListener always overwrites it when its load ends.
		UserManager.requestUserInfo(UserManager.getCurrentUser().getId(),
				new UserInfoCallback(this));

		backButton.setOnClickListener(this);
		createButton.setOnClickListener(this);
		sideBar.setOnTouchingLetterChangedListener(new CancelClickListener(this));
		memberListView.setOnItemClickListener(new ItemClickListener(
				this));

		f.a().a(
				UserManager.getCurrentUser().getAvatarUrl(),
				new ImageView(this),
				imageOptions, new ConfirmClickListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the listener so no further callbacks reach this finished activity.
		if (api != null) {
			api.removeListener(delegate);
		}
		if (memberAdapter != null && memberAdapter.getAvatars() != null) {
			for (int i = 0; i < memberAdapter.getAvatars().size(); i++) {
			}
		}
	}

	// 生成联系人列表，已在群内的成员默认选中
	final void refreshContactList() {
		// Does nothing before the list view is found.
		if (contactListView != null) {
			contacts.clear();
			List users = UserManager.getFriends();
			int count;
			// The TreeSet drops repeated initials and keeps them sorted.
			TreeSet uniqueInitialSet = new TreeSet();
			String[] uniqueInitialList;
			// Find the unique initials
			for (Object user : users) {
				uniqueInitialSet.add(PinyinUtils.toInitial(
						((UserInfo) user).getName()).substring(0, 1));
			}

			// One slot per distinct initial plus one per friend: initials go first, then each
			// friend's pinyin.
			uniqueInitialList = new String[users.size()
					+ uniqueInitialSet.size()];
			Iterator iterator = uniqueInitialSet.iterator();
			count = 0;
			while (iterator.hasNext()) {
				uniqueInitialList[count] = (String) iterator.next();
				count += 1;
			}

			// Compute the pinyin of every name so the list can be sorted
			String[] pinyins = new String[users.size()];
			for (int i = 0; i < users.size(); i++) {
				((UserInfo) users.get(i)).setPinyin(PinyinUtils
						.toPinyin(((UserInfo) users.get(i)).getName()
								.toString()));// set the property
				pinyins[i] = PinyinUtils.toPinyin(((UserInfo) users.get(i))
						.getName().toString());
			}
			System.arraycopy(pinyins, 0, uniqueInitialList,
					uniqueInitialSet.size(), pinyins.length);
			// Arrays.sort on objects is stable and the headers were copied first. A header
			// therefore stays ahead of a one-letter pinyin that equals it ignoring case, and
			// isSectionHeader depends on that order.
			Arrays.sort(uniqueInitialList, String.CASE_INSENSITIVE_ORDER);
			List indexedUsers = buildIndexedList(uniqueInitialList, users);

			// 记录每个字母在列表中的位置
			sectionIndex = new HashMap();
			// Maps each letter to a row whose name equals it; a letter with no such row gets no
			// entry, and a later match overwrites an earlier one.
			for (int i = 0; i < letters.length; i++) {
				for (int j = 0; j < indexedUsers.size(); j++) {
					if (((UserInfo) indexedUsers.get(j)).getName().equals(
							letters[i])) {
						sectionIndex.put(letters[i], j);
					}
				}
			}

			for (int i = 0, size = indexedUsers.size(); i < size; i++) {
				ContactItem item = new ContactItem(
						(UserInfo) indexedUsers.get(i));
				// When existingFriends is null the loop throws and the exception is caught, so the
				// item is simply added unselected.
				try {
					for (int j = 0; j < existingFriends.size(); j++) {
						if (((UserInfo) indexedUsers.get(i)).getId().equals(
								((UserInfo) existingFriends.get(j)).getId())) {
							item.select();
							break;
						}
					}
				} catch (Exception e) {

				}
				contacts.add(item);
			}

			contactAdapter.setItems(contacts);
			contactListView.setAdapter(contactAdapter);
		}
	}

	/** The app server's group calls: register a new group, add a member. */
	static String GROUP_CREATE_URL = "http://sns.chatapp.example/usr/ucrg";
	static String GROUP_ADD_MEMBER_URL = "http://sns.chatapp.example/usr/uagm";

	static final int MSG_GROUP_CREATED = 1;
	static final int MSG_GROUP_FAILED = 2;

	/** Posts the form to url and reads the answer as JSON; null when the server cannot be reached. */
	static JSONObject post(String url, String... keysAndValues) {
		// Blocks on the network. It is only called from CreateGroupTask.doInBackground and
		// NotifyMemberRunnable, both off the main thread.
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			// Arguments come as key, value pairs: a trailing key with no value is ignored, and a
			// null value is sent as empty. Example: ("u", "7", "d", null) becomes u=7&d=.
			for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(keysAndValues[i]).append('=').append(URLEncoder.encode(
						keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1], "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each give up after 20 seconds.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// getInputStream throws on an error status. That, a timeout, or a body that is not a
			// JSON object all end in null.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The ids of the picked members, comma separated. */
	final String memberIds() {
		// Empty when nothing is picked; picks with ids 11 and 12 give "11,12".
		StringBuilder ids = new StringBuilder();
		for (Object item : memberAdapter.getItems()) {
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(((ContactItem) item).getUser().getId());
		}
		return ids.toString();
	}

	/** One avatar's place in the group picture, in pixels of the 200x200 picture. */
	static class AvatarPosition {
		float x;
		float y;
		float width;
		float height;
	}

	/** Ends the wait for a new group: opens its chat, or says it failed. */
	static class GroupHandler extends Handler {
		private final CreateGroupTalkActivity activity;

		GroupHandler(CreateGroupTalkActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Any message ends the wait, whether success or failure.
			activity.progressDialog.dismiss();
			if (msg.what == MSG_GROUP_CREATED) {
				Intent intent = new Intent(activity, GroupChatPageCopyActivity.class);
				// msg.obj is the group CreateGroupTask made, passed on to the chat page.
				intent.putExtra("group", (GotyeGroup) msg.obj);
				activity.startActivity(intent);
				activity.setResult(RESULT_OK);
				activity.finish();
			} else if (msg.what == MSG_GROUP_FAILED) {
				Toast.makeText(activity, "创建群失败!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Adds one member to the group: on the app server, then in the IM cloud. */
	static class NotifyMemberRunnable implements Runnable {
		private final CreateGroupTalkActivity activity;
		private final long groupId;
		private final String userId;

		NotifyMemberRunnable(CreateGroupTalkActivity activity, long groupId, String userId) {
			this.activity = activity;
			this.groupId = groupId;
			this.userId = userId;
		}

		@Override
		public void run() {
			// Form keys: u is the acting user, dq the group id and d the member. errcode 0 means
			// accepted, and a missing errcode counts as -1.
			JSONObject reply = post(GROUP_ADD_MEMBER_URL, "u", UserManager.getCurrentUser().getId(),
					"dq", String.valueOf(groupId), "d", userId);
			if (reply != null && reply.optInt("errcode", -1) == 0) {
				// Posted to handler so the SDK call runs on the main thread, and only after the
				// server accepted the member.
				activity.handler.post(new Runnable() {
					@Override
					public void run() {
						GotyeAPI.getInstance().addGroupMember(new GotyeGroup(groupId), new GotyeUser(userId));
					}
				});
			}
		}
	}

	/**
	 * Makes the group: in the IM cloud (the creator owns it, the picked members are put in, the
	 * composed picture is its icon), then registers it with the app server, which answers with
	 * GroupMsg {errcode, group_id}.
	 */
	static class CreateGroupTask extends AsyncTask<Void, Void, GroupMsg> {
		private final CreateGroupTalkActivity activity;
		private final String name;
		private final String avatarPath;
		private final String creatorId;
		private final String info;
		private final String members;
		private GotyeGroup group;

		CreateGroupTask(CreateGroupTalkActivity activity, String name, String avatarPath, String creatorId,
				String info) {
			this.activity = activity;
			this.name = name;
			this.avatarPath = avatarPath;
			this.creatorId = creatorId;
			this.info = info;
			// Member ids are fixed when the task is built, so later picks do not change this
			// group.
			this.members = activity.memberIds();
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the SDK group exists, or group is
			// null, by the time the server is called.
			group = new GotyeGroup();
			group.setGroupName(name);
			group.setOwnerType(GotyeGroupType.GotyeGroupTypePublic);
			group.setNeedAuthentication(false);
			// Any return other than -1 clears group, which makes doInBackground return null and
			// onPostExecute report failure.
			if (activity.api.createGroup(group, info) != -1) {
				group = null;
				return;
			}
			// Splitting an empty member string gives one empty entry, which is skipped.
			for (String member : members.split(",")) {
				if (member.length() > 0) {
					activity.api.addGroupMember(group, new GotyeUser(member));
				}
			}
			if (avatarPath != null && avatarPath.length() > 0) {
				activity.api.modifyGroupInfo(group, avatarPath);
			}
		}

		@Override
		protected GroupMsg doInBackground(Void... params) {
			if (group == null) {
				return null;
			}
			// The server gets the SDK group id together with the name, avatar path and member ids,
			// under keys u, dq, n, a and m.
			JSONObject reply = post(GROUP_CREATE_URL, "u", creatorId, "dq", String.valueOf(group.getGroupID()),
					"n", name, "a", avatarPath, "m", members);
			if (reply == null) {
				return null;
			}
			GroupMsg msg = new GroupMsg();
			msg.setErrcode(reply.optInt("errcode", -1));
			// group_id defaults to 0 when missing; only errcode decides success below.
			msg.setGroup_id(reply.optLong("group_id"));
			return msg;
		}

		@Override
		protected void onPostExecute(GroupMsg msg) {
			// A null result (no SDK group, or no reply) and any nonzero errcode both send the
			// failure message.
			if (msg != null && msg.getErrcode() == 0) {
				activity.handler.obtainMessage(MSG_GROUP_CREATED, group).sendToTarget();
			} else {
				activity.handler.sendEmptyMessage(MSG_GROUP_FAILED);
			}
		}
	}

	/** The cloud refused to make the group. */
	static class ReplaceTextWatcher extends GotyeDelegate {
		private final CreateGroupTalkActivity activity;

		ReplaceTextWatcher(CreateGroupTalkActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCreateGroup(int code, GotyeGroup group) {
			// A zero code sends nothing; success is reported only through CreateGroupTask.
			if (code != 0) {
				activity.handler.sendEmptyMessage(MSG_GROUP_FAILED);
			}
		}
	}

	/** The side bar's letter scrolls the contact list to that letter's section. */
	static class CancelClickListener implements SideBar.OnTouchingLetterChangedListener {
		private final CreateGroupTalkActivity activity;

		CancelClickListener(CreateGroupTalkActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onTouchingLetterChanged(String letter) {
			// Letters without a section are ignored, as is any touch before the list is built.
			if (activity.sectionIndex != null && activity.sectionIndex.get(letter) != null) {
				activity.scrollPosition = (Integer) activity.sectionIndex.get(letter);
				activity.contactListView.setSelection(activity.scrollPosition);
			}
		}
	}

	/** The creator's avatar, once loaded, is the first picture of the group picture. */
	static class ConfirmClickListener implements ImageLoadingListener {
		private final CreateGroupTalkActivity activity;

		ConfirmClickListener(CreateGroupTalkActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// On failure or cancel, the bundled drawable with the same id as the image options is
			// used instead.
			activity.defaultAvatar = BitmapFactory.decodeResource(activity.getResources(), 2130838264);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			activity.defaultAvatar = loadedImage;
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			activity.defaultAvatar = BitmapFactory.decodeResource(activity.getResources(), 2130838264);
		}
	}

	/** The signed-in user's record: a local avatar file stands in until the avatar URL has loaded. */
	static class UserInfoCallback implements UserManager.Callback {
		private final CreateGroupTalkActivity activity;

		UserInfoCallback(CreateGroupTalkActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(Object result) {
			UserInfo user = (UserInfo) result;
			// Fills defaultAvatar only if nothing has set it yet and the stored avatar file exists
			// on disk.
			if (activity.defaultAvatar == null && user.getAvatarPath() != null
					&& new java.io.File(user.getAvatarPath()).exists()) {
				activity.defaultAvatar = BitmapUtils.decodeFile(user.getAvatarPath());
			}
		}

		@Override
		public void onFailure(String message) {
			// Falls back to the bundled drawable only while no avatar is set.
			if (activity.defaultAvatar == null) {
				activity.defaultAvatar = BitmapFactory.decodeResource(activity.getResources(), 2130838264);
			}
		}
	}

	/** A tap on a picked member in the strip unpicks it. */
	static class ItemClickListener implements AdapterView.OnItemClickListener {
		private final CreateGroupTalkActivity activity;

		ItemClickListener(CreateGroupTalkActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ContactItem picked = (ContactItem) activity.memberAdapter.getItems().get(position);
			List items = activity.contactAdapter.getItems();
			for (int i = 0; i < items.size(); i++) {
				// Compared by identity. The strip's items are the same ContactItem objects that
				// updateSelectedMembers took from contactAdapter, so this finds the contact row to
				// toggle.
				if (items.get(i) == picked) {
					activity.contactAdapter.toggle(i);
					return;
				}
			}
		}
	}
}
