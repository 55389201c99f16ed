// Stand-in for the Gotye IM SDK (com.gotye.api), written for this project: an in-process replacement
// of the instant-messaging cloud. Not the vendor's code.
package com.gotye.api;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The IM cloud, kept in memory in this process: users, friends, groups with their
 * members, and per user the sessions (one per chat target) with their messages and unread counts.
 * One user is logged in at a time; what is sent to another user (or to a group) is stored in that
 * user's sessions as unread, so after logging in as that user it shows up in getSessionList and
 * getUnreadMessageCount. A message for the logged-in user is also delivered to the listeners
 * (onReceiveMessage); one for a user who is away, when that user logs in.
 *
 * Requests answered through a GotyeDelegate callback return GotyeStatusCode.CodeWaitingCallback
 * (-1) when accepted; the answer is posted to the main Looper and reaches the listeners registered
 * when it runs. A request refused at once (not logged in, missing argument) returns its error code
 * and calls nothing back.
 */
public class GotyeAPI {
	/** Members per page in reqGroupMemberList. */
	public static final int GROUP_MEMBER_PAGE_SIZE = 20;

	private static final GotyeAPI instance = new GotyeAPI();

	private Context context;
	private Handler handler;
	private final List<GotyeDelegate> listeners = new ArrayList<GotyeDelegate>();

	/**
	 * Users, friend lists, groups and messages live only in these maps, in this process: they are
	 * lost when it ends and never reach another device, where the vendor's cloud keeps them on its
	 * servers and delivers them to each user's own device.
	 */
	private final Map<String, GotyeUser> users = new HashMap<String, GotyeUser>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<Long, GotyeGroup> groups = new LinkedHashMap<Long, GotyeGroup>();
	private final Map<Long, List<String>> groupMembers = new HashMap<Long, List<String>>();
	private long lastGroupId = 100000;

	private GotyeUser loginUser;

	private MediaRecorder recorder;
	private GotyeChatTarget talkTarget;
	private String talkPath;
	private boolean talkRealtime;
	private long talkStart;
	private int talkMaxDuration;
	private final Runnable talkLimit = new Runnable() {
		public void run() {
			stopTalk();
		}
	};

	private MediaPlayer player;

	/** What one user holds in the cloud. */
	private static class Account {
		final Set<String> friends = new LinkedHashSet<String>();
		final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
		/** Messages that arrived while the user was not logged in, handed over at the next login. */
		final List<GotyeMessage> away = new ArrayList<GotyeMessage>();
	}

	/** One user's conversation with one target. */
	private static class Session {
		final GotyeChatTarget target;
		final List<GotyeMessage> messages = new ArrayList<GotyeMessage>();
		int unread;
		boolean listed;
		boolean active;

		Session(GotyeChatTarget target) {
			this.target = target;
		}

		GotyeMessage last() {
			return messages.isEmpty() ? null : messages.get(messages.size() - 1);
		}
	}

	private interface Call {
		void on(GotyeDelegate listener);
	}

	public static GotyeAPI getInstance() {
		return instance;
	}

	private GotyeAPI() {
	}

	/** Keeps the application context (voice files go to its cache dir). appKey is not checked. */
	public synchronized int init(Context ctx, String appKey) {
		if (ctx != null) {
			context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		}
		return GotyeStatusCode.CodeOK;
	}

	public synchronized void addListener(GotyeDelegate listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removeListener(GotyeDelegate listener) {
		listeners.remove(listener);
	}

	// ---- login ----

	/**
	 * Logs the user in at once (any name is accepted; the password is not checked), replacing a
	 * user already logged in, then posts onLogin(0, user) and onReceiveMessage for each message that
	 * arrived while the user was away.
	 */
	public synchronized int login(String name, String password) {
		if (name == null || name.length() == 0) {
			return GotyeStatusCode.CodeInvalidArgument;
		}
		leaveCurrentUser();
		loginUser = user(name);
		List<GotyeMessage> away = account(name).away;
		final GotyeUser user = loginUser;
		post(l -> l.onLogin(GotyeStatusCode.CodeOK, user));
		for (final GotyeMessage message : away) {
			post(l -> l.onReceiveMessage(message));
		}
		away.clear();
		return GotyeStatusCode.CodeWaitingCallback;
	}

	public synchronized int logout() {
		if (loginUser == null) {
			return GotyeStatusCode.CodeNotLoginYet;
		}
		leaveCurrentUser();
		loginUser = null;
		post(l -> l.onLogout(GotyeStatusCode.CodeOK));
		return GotyeStatusCode.CodeWaitingCallback;
	}

	private void leaveCurrentUser() {
		if (loginUser != null) {
			for (Session session : account(loginUser.getName()).sessions.values()) {
				session.active = false;
			}
		}
	}

	/** 1 when a user is logged in, -1 when nobody is. */
	public synchronized int isOnline() {
		return loginUser == null ? -1 : 1;
	}

	/** The logged-in user; a user with the name "" when nobody is logged in. */
	public synchronized GotyeUser getLoginUser() {
		return loginUser != null ? loginUser : new GotyeUser("");
	}

	// ---- users, friends ----

	/**
	 * The cloud's record of the user with target's name (created on first sight). Posts
	 * onGetUserInfo(0, user) when forceRequest is set or the user was not known yet.
	 */
	public synchronized GotyeUser getUserDetail(GotyeChatTarget target, boolean forceRequest) {
		if (target == null || target.getName() == null) {
			return null;
		}
		boolean known = users.containsKey(target.getName());
		final GotyeUser user = user(target.getName());
		if (forceRequest || !known) {
			post(l -> l.onGetUserInfo(GotyeStatusCode.CodeOK, user));
		}
		return user;
	}

	public synchronized List<GotyeUser> getLocalFriendList() {
		return loginUser == null ? new ArrayList<GotyeUser>() : userList(account(loginUser.getName()).friends);
	}

	public synchronized int reqAddFriend(GotyeUser user) {
		int check = check(user == null || user.getName() == null);
		if (check != GotyeStatusCode.CodeOK) {
			return check;
		}
		final GotyeUser friend = user(user.getName());
		account(loginUser.getName()).friends.add(friend.getName());
		post(l -> l.onAddFriend(GotyeStatusCode.CodeOK, friend));
		return GotyeStatusCode.CodeWaitingCallback;
	}

	public synchronized int reqRemoveFriend(GotyeUser user) {
		int check = check(user == null || user.getName() == null);
		if (check != GotyeStatusCode.CodeOK) {
			return check;
		}
		final GotyeUser friend = user(user.getName());
		final int code = account(loginUser.getName()).friends.remove(friend.getName()) ? GotyeStatusCode.CodeOK
				: GotyeStatusCode.CodeNotExist;
		post(l -> l.onRemoveFriend(code, friend));
		return GotyeStatusCode.CodeWaitingCallback;
	}

	// ---- groups ----

	/**
	 * Creates the group with the logged-in user as owner and only member; the group gets its id
	 * here. Posts onCreateGroup(0, group).
	 */
	public synchronized int createGroup(GotyeGroup group, String groupInfo) {
		int check = check(group == null);
		if (check != GotyeStatusCode.CodeOK) {
			return check;
		}
		// The id comes from this process's counter, starting after 100000, where the vendor's
		// cloud assigns group ids on its server; a group made in another process can get the same
		// id.
		group.id = ++lastGroupId;
		group.ownerAccount = loginUser.getName();
		group.info = groupInfo == null ? "" : groupInfo;
		groups.put(group.id, group);
		List<String> members = new ArrayList<String>();
		members.add(loginUser.getName());
		groupMembers.put(group.id, members);
		final GotyeGroup created = group;
		post(l -> l.onCreateGroup(GotyeStatusCode.CodeOK, created));
		return GotyeStatusCode.CodeWaitingCallback;
	}

	/**
	 * The cloud's record of the group with this id. A group id not seen before (a group made
	 * elsewhere, e.g. by the app's server) is taken on with the given object. Posts
	 * onGetGroupInfo(0, group) when forceRequest is set or the group was not known yet. A group
	 * without id (never created) is returned as it is.
	 */
	public synchronized GotyeGroup getGroupDetail(GotyeGroup group, boolean forceRequest) {
		if (group == null || group.getGroupID() == 0) {
			return group;
		}
		boolean known = groups.containsKey(group.getGroupID());
		final GotyeGroup record = group(group);
		if (forceRequest || !known) {
			post(l -> l.onGetGroupInfo(GotyeStatusCode.CodeOK, record));
		}
		return record;
	}

	/** The groups the logged-in user is a member of. */
	public synchronized List<GotyeGroup> getLocalGroupList() {
		List<GotyeGroup> list = new ArrayList<GotyeGroup>();
		if (loginUser != null) {
			for (GotyeGroup group : groups.values()) {
				if (members(group).contains(loginUser.getName())) {
					list.add(group);
				}
			}
		}
		return list;
	}

	public synchronized int reqGroupList() {
		if (loginUser == null) {
			return GotyeStatusCode.CodeNotLoginYet;
		}
		final List<GotyeGroup> list = getLocalGroupList();
		post(l -> l.onGetGroupList(GotyeStatusCode.CodeOK, list));
		return GotyeStatusCode.CodeWaitingCallback;
	}

	/**
	 * Puts user into the group's members, as the app's server does through the vendor's server API when a
	 * group is made with members or members are added (no callback; the member sees the group once
	 * logged in). Added for the chat screens.
	 */
	public synchronized int addGroupMember(GotyeGroup group, GotyeUser user) {
		if (group == null || group.getGroupID() == 0 || user == null || user.getName() == null) {
			return GotyeStatusCode.CodeInvalidArgument;
		}
		List<String> members = members(group(group));
		if (!members.contains(user.getName())) {
			members.add(user(user.getName()).getName());
		}
		return GotyeStatusCode.CodeOK;
	}

	/** The logged-in user leaves; the group and its owner stay. */
	public synchronized int leaveGroup(GotyeGroup group) {
		int check = check(group == null || group.getGroupID() == 0);
		if (check != GotyeStatusCode.CodeOK) {
			return check;
		}
		final GotyeGroup record = group(group);
		final int code = members(record).remove(loginUser.getName()) ? GotyeStatusCode.CodeOK
				: GotyeStatusCode.CodeNotExist;
		post(l -> l.onLeaveGroup(code, record));
		return GotyeStatusCode.CodeWaitingCallback;
	}

	/** Owner only: the group and every member's session with it are removed. */
	public synchronized int dismissGroup(GotyeGroup group) {
		int check = check(group == null || group.getGroupID() == 0);
		if (check != GotyeStatusCode.CodeOK) {
			return check;
		}
		final GotyeGroup record = group(group);
		int code = GotyeStatusCode.CodeForbidden;
		if (isOwner(record)) {
			for (String member : members(record)) {
				account(member).sessions.remove(key(record));
			}
			account(loginUser.getName()).sessions.remove(key(record));
			groups.remove(record.getGroupID());
			groupMembers.remove(record.getGroupID());
			code = GotyeStatusCode.CodeOK;
		}
		final int result = code;
		post(l -> l.onDismissGroup(result, record));
		return GotyeStatusCode.CodeWaitingCallback;
	}

	/** Owner only: removes user from the members. */
	public synchronized int kickoutGroupMember(GotyeGroup group, GotyeUser user) {
		int check = check(group == null || group.getGroupID() == 0 || user == null || user.getName() == null);
		if (check != GotyeStatusCode.CodeOK) {
			return check;
		}
		final GotyeGroup record = group(group);
		final GotyeUser kicked = user(user.getName());
		int code = GotyeStatusCode.CodeForbidden;
		if (isOwner(record)) {
			code = members(record).remove(kicked.getName()) ? GotyeStatusCode.CodeOK : GotyeStatusCode.CodeNotExist;
		}
		final int result = code;
		post(l -> l.onKickOutUser(result, record, kicked));
		return GotyeStatusCode.CodeWaitingCallback;
	}

	/** Owner only: makes user (who must be a member) the owner. */
	public synchronized int changeGroupowner(GotyeGroup group, GotyeUser user) {
		int check = check(group == null || group.getGroupID() == 0 || user == null || user.getName() == null);
		if (check != GotyeStatusCode.CodeOK) {
			return check;
		}
		final GotyeGroup record = group(group);
		int code = GotyeStatusCode.CodeForbidden;
		if (isOwner(record)) {
			if (members(record).contains(user.getName())) {
				record.ownerAccount = user.getName();
				code = GotyeStatusCode.CodeOK;
			} else {
				code = GotyeStatusCode.CodeNotExist;
			}
		}
		final int result = code;
		post(l -> l.onChangeGroupOwner(result, record));
		return GotyeStatusCode.CodeWaitingCallback;
	}

	/** Owner only: takes the group's name from group, and its icon from imagePath when given. */
	public synchronized int modifyGroupInfo(GotyeGroup group, String imagePath) {
		int check = check(group == null || group.getGroupID() == 0);
		if (check != GotyeStatusCode.CodeOK) {
			return check;
		}
		final GotyeGroup record = group(group);
		int code = GotyeStatusCode.CodeForbidden;
		if (isOwner(record)) {
			record.name = group.getGroupName();
			if (imagePath != null && imagePath.length() > 0) {
				record.icon = new GotyeMedia(imagePath);
			}
			code = GotyeStatusCode.CodeOK;
		}
		final int result = code;
		post(l -> l.onModifyGroupInfo(result, record));
		return GotyeStatusCode.CodeWaitingCallback;
	}

	/**
	 * Posts onGetGroupMemberList with all members and the page pageIndex (GROUP_MEMBER_PAGE_SIZE a
	 * page; an empty page past the end).
	 */
	public synchronized int reqGroupMemberList(GotyeGroup group, int pageIndex) {
		if (group == null || group.getGroupID() == 0 || pageIndex < 0) {
			return GotyeStatusCode.CodeInvalidArgument;
		}
		final GotyeGroup record = group(group);
		final List<GotyeUser> all = userList(members(record));
		int from = Math.min(all.size(), pageIndex * GROUP_MEMBER_PAGE_SIZE);
		int to = Math.min(all.size(), from + GROUP_MEMBER_PAGE_SIZE);
		final List<GotyeUser> page = new ArrayList<GotyeUser>(all.subList(from, to));
		final int index = pageIndex;
		post(l -> l.onGetGroupMemberList(GotyeStatusCode.CodeOK, all, page, record, index));
		return GotyeStatusCode.CodeWaitingCallback;
	}

	// ---- sessions ----

	/**
	 * The logged-in user's sessions that hold messages, latest message first. A new list each
	 * time: users are GotyeUser, groups GotyeGroup.
	 */
	public synchronized List<GotyeChatTarget> getSessionList() {
		List<Session> sessions = new ArrayList<Session>();
		if (loginUser != null) {
			for (Session session : account(loginUser.getName()).sessions.values()) {
				if (session.listed && !session.messages.isEmpty()) {
					sessions.add(session);
				}
			}
		}
		Collections.sort(sessions, (a, b) -> Long.compare(b.last().getId(), a.last().getId()));
		List<GotyeChatTarget> list = new ArrayList<GotyeChatTarget>();
		for (Session session : sessions) {
			list.add(session.target);
		}
		return list;
	}

	/** The chat with target is on screen: its messages count as read until deactiveSession. */
	public synchronized void activeSession(GotyeChatTarget target) {
		Session session = session(target, true);
		if (session != null) {
			session.active = true;
			session.unread = 0;
		}
	}

	public synchronized void deactiveSession(GotyeChatTarget target) {
		Session session = session(target, false);
		if (session != null) {
			session.active = false;
		}
	}

	/**
	 * Takes the session off the list (it comes back with the next message); alsoRemoveMessages
	 * drops its messages too.
	 */
	public synchronized boolean deleteSession(GotyeChatTarget target, boolean alsoRemoveMessages) {
		Session session = session(target, false);
		if (session == null) {
			return false;
		}
		session.listed = false;
		session.unread = 0;
		if (alsoRemoveMessages) {
			session.messages.clear();
		}
		return true;
	}

	public synchronized int getUnreadMessageCount(GotyeChatTarget target) {
		Session session = session(target, false);
		return session == null ? 0 : session.unread;
	}

	/** The latest message with target, or null. */
	public synchronized GotyeMessage getLastMessage(GotyeChatTarget target) {
		Session session = session(target, false);
		return session == null ? null : session.last();
	}

	/**
	 * The logged-in user's messages with target, oldest first, in a new list. All history is kept
	 * here, so the list is always complete; with more set, onGetMessageList(0, list) is posted too.
	 */
	public synchronized List<GotyeMessage> getMessageList(GotyeChatTarget target, boolean more) {
		Session session = session(target, false);
		List<GotyeMessage> list = session == null ? new ArrayList<GotyeMessage>()
				: new ArrayList<GotyeMessage>(session.messages);
		if (more) {
			final List<GotyeMessage> loaded = new ArrayList<GotyeMessage>(list);
			post(l -> l.onGetMessageList(GotyeStatusCode.CodeOK, loaded));
		}
		return list;
	}

	/** Drops the logged-in user's messages with target. */
	public synchronized void clearMessages(GotyeChatTarget target) {
		Session session = session(target, false);
		if (session != null) {
			session.messages.clear();
			session.unread = 0;
		}
	}

	// ---- messages ----

	/**
	 * Stores the message in the sender's session and in each receiver's (the user, or the group's
	 * members); for a receiver it is unread unless that receiver is logged in with the session
	 * active. Then posts onSendMessage(0, message)
	 * and, when the logged-in user is one of the receivers, onReceiveMessage(message); the others get
	 * it at their next login. A message
	 * without sender is sent by the logged-in user.
	 */
	public synchronized int sendMessage(GotyeMessage message) {
		if (message == null || message.getReceiver() == null) {
			return GotyeStatusCode.CodeInvalidArgument;
		}
		if (loginUser == null) {
			return GotyeStatusCode.CodeNotLoginYet;
		}
		GotyeChatTarget receiver = message.getReceiver();
		if (receiver.getType() == GotyeChatTargetType.GotyeChatTargetTypeGroup && receiver.getId() == 0) {
			return GotyeStatusCode.CodeInvalidArgument;
		}
		if (message.sender == null || message.sender.getName() == null || message.sender.getName().length() == 0) {
			message.sender = loginUser;
		}
		String senderName = message.sender.getName();
		user(senderName);

		boolean received = false;
		if (receiver.getType() == GotyeChatTargetType.GotyeChatTargetTypeGroup) {
			GotyeGroup group = group((GotyeGroup) receiver);
			store(senderName, group, message, false);
			for (String member : new ArrayList<String>(members(group))) {
				if (!member.equals(senderName)) {
					store(member, group, message, true);
					received |= isLoggedIn(member);
				}
			}
		} else {
			GotyeUser to = user(receiver.getName());
			store(senderName, to, message, false);
			if (!to.getName().equals(senderName)) {
				store(to.getName(), user(senderName), message, true);
				received = isLoggedIn(to.getName());
			}
		}
		final GotyeMessage sent = message;
		// onSendMessage always reports CodeOK here because nothing goes over a network, whereas
		// with the vendor's cloud a send can come back with an error code.
		post(l -> l.onSendMessage(GotyeStatusCode.CodeOK, sent));
		if (received) {
			post(l -> l.onReceiveMessage(sent));
		}
		return GotyeStatusCode.CodeWaitingCallback;
	}

	private void store(String owner, GotyeChatTarget target, GotyeMessage message, boolean incoming) {
		Account account = account(owner);
		String key = key(target);
		Session session = account.sessions.get(key);
		if (session == null) {
			session = new Session(target);
			account.sessions.put(key, session);
		}
		session.messages.add(message);
		session.listed = true;
		if (incoming && !(isLoggedIn(owner) && session.active)) {
			session.unread++;
		}
		if (incoming && !isLoggedIn(owner)) {
			account.away.add(message);
		}
	}

	/**
	 * Media are local files here: sets the message's full-size path and posts
	 * onDownloadMediaInMessage, code 0 when the file exists, CodeNotExist when not. Text and data
	 * messages have nothing to download (CodeInvalidArgument, no callback).
	 */
	public synchronized int downloadMediaInMessage(GotyeMessage message) {
		if (message == null || (message.getType() != GotyeMessageType.GotyeMessageTypeImage
				&& message.getType() != GotyeMessageType.GotyeMessageTypeAudio)) {
			return GotyeStatusCode.CodeInvalidArgument;
		}
		GotyeMedia media = message.getMedia();
		if (media.pathEx == null || media.pathEx.length() == 0) {
			media.pathEx = media.path;
		}
		final int code = new File(media.pathEx).exists() ? GotyeStatusCode.CodeOK : GotyeStatusCode.CodeNotExist;
		final GotyeMessage downloaded = message;
		post(l -> l.onDownloadMediaInMessage(code, downloaded));
		return GotyeStatusCode.CodeWaitingCallback;
	}

	// ---- voice ----

	/**
	 * Starts recording a voice message for target from the microphone; posts onStartTalk. The
	 * recording stops by itself after maxDuration ms (when > 0). mode is not applied.
	 */
	public synchronized int startTalk(GotyeChatTarget target, WhineMode mode, boolean realtime, int maxDuration) {
		int check = check(target == null);
		if (check != GotyeStatusCode.CodeOK) {
			return check;
		}
		if (talkTarget != null) {
			return GotyeStatusCode.CodeForbidden;
		}
		File dir = new File(context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir")),
				"gotye_voice");
		dir.mkdirs();
		String path = new File(dir, "voice_" + System.currentTimeMillis() + ".amr").getAbsolutePath();
		MediaRecorder mediaRecorder = new MediaRecorder();
		int code = GotyeStatusCode.CodeOK;
		try {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(path);
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			mediaRecorder.release();
			code = GotyeStatusCode.CodeRecordFailed;
		}
		if (code == GotyeStatusCode.CodeOK) {
			recorder = mediaRecorder;
			talkTarget = target;
			talkPath = path;
			talkRealtime = realtime;
			talkStart = System.currentTimeMillis();
			talkMaxDuration = maxDuration;
			if (maxDuration > 0) {
				handler().postDelayed(talkLimit, maxDuration);
			}
		}
		final int result = code;
		final GotyeChatTarget talkingTo = target;
		post(l -> l.onStartTalk(result, talkingTo, realtime));
		return GotyeStatusCode.CodeWaitingCallback;
	}

	/**
	 * Ends the recording and posts onStopTalk(0, voiceMessage, realtime); the voice message is not
	 * sent (sendMessage does that). With nothing being recorded it does nothing and returns 0.
	 */
	public synchronized int stopTalk() {
		if (talkTarget == null) {
			return GotyeStatusCode.CodeOK;
		}
		handler().removeCallbacks(talkLimit);
		try {
			recorder.stop();
		} catch (Exception e) {
			// stopped right after start: the file may be empty
		}
		recorder.release();
		recorder = null;
		int duration = (int) (System.currentTimeMillis() - talkStart);
		if (talkMaxDuration > 0 && duration > talkMaxDuration) {
			duration = talkMaxDuration;
		}
		final GotyeMessage message = GotyeMessage.createAudioMessage(loginUser, talkTarget, talkPath, duration);
		final boolean realtime = talkRealtime;
		talkTarget = null;
		talkPath = null;
		post(l -> l.onStopTalk(GotyeStatusCode.CodeOK, message, realtime));
		return GotyeStatusCode.CodeWaitingCallback;
	}

	/** Plays a voice message's file; posts onPlayStart, and onPlayStop when it has played. */
	public synchronized int playMessage(GotyeMessage message) {
		if (message == null || message.getType() != GotyeMessageType.GotyeMessageTypeAudio) {
			return GotyeStatusCode.CodeInvalidArgument;
		}
		stopPlay();
		final MediaPlayer mediaPlayer = new MediaPlayer();
		int code = GotyeStatusCode.CodeOK;
		try {
			mediaPlayer.setDataSource(message.getMedia().getPath());
			mediaPlayer.setOnCompletionListener(mp -> {
				synchronized (GotyeAPI.this) {
					if (player != mp) {
						return;
					}
					player = null;
				}
				mp.release();
				post(l -> l.onPlayStop(GotyeStatusCode.CodeOK));
			});
			mediaPlayer.prepare();
			mediaPlayer.start();
			player = mediaPlayer;
		} catch (Exception e) {
			mediaPlayer.release();
			code = GotyeStatusCode.CodePlayFailed;
		}
		final int result = code;
		final GotyeMessage played = message;
		post(l -> l.onPlayStart(result, played));
		return GotyeStatusCode.CodeWaitingCallback;
	}

	/** Stops the voice message playing (onPlayStop(0)); does nothing when none is. */
	public synchronized int stopPlay() {
		if (player == null) {
			return GotyeStatusCode.CodeOK;
		}
		MediaPlayer mediaPlayer = player;
		player = null;
		try {
			mediaPlayer.stop();
		} catch (Exception e) {
			// not started yet
		}
		mediaPlayer.release();
		post(l -> l.onPlayStop(GotyeStatusCode.CodeOK));
		return GotyeStatusCode.CodeWaitingCallback;
	}

	// ---- store helpers ----

	/** CodeNotLoginYet before a login, else CodeInvalidArgument for invalid arguments, else CodeOK. */
	private int check(boolean invalid) {
		return loginUser == null ? GotyeStatusCode.CodeNotLoginYet
				: invalid ? GotyeStatusCode.CodeInvalidArgument : GotyeStatusCode.CodeOK;
	}

	private GotyeUser user(String name) {
		GotyeUser user = users.get(name);
		if (user == null) {
			user = new GotyeUser(name);
			users.put(name, user);
		}
		return user;
	}

	private Account account(String name) {
		Account account = accounts.get(name);
		if (account == null) {
			account = new Account();
			accounts.put(name, account);
		}
		return account;
	}

	private List<GotyeUser> userList(Iterable<String> names) {
		List<GotyeUser> list = new ArrayList<GotyeUser>();
		for (String name : names) {
			list.add(user(name));
		}
		return list;
	}

	/** The stored group with group's id; an id not seen before is taken on with group itself. */
	private GotyeGroup group(GotyeGroup group) {
		GotyeGroup record = groups.get(group.getGroupID());
		if (record == null) {
			record = group;
			groups.put(group.getGroupID(), record);
			groupMembers.put(group.getGroupID(), new ArrayList<String>());
			if (group.getGroupID() > lastGroupId) {
				lastGroupId = group.getGroupID();
			}
		}
		return record;
	}

	private List<String> members(GotyeGroup group) {
		List<String> members = groupMembers.get(group.getGroupID());
		if (members == null) {
			members = new ArrayList<String>();
			groupMembers.put(group.getGroupID(), members);
		}
		return members;
	}

	/** The logged-in user owns the group (a group with no known owner lets anybody manage it). */
	private boolean isOwner(GotyeGroup group) {
		return group.ownerAccount == null || group.ownerAccount.equals(loginUser.getName());
	}

	private boolean isLoggedIn(String name) {
		return loginUser != null && loginUser.getName().equals(name);
	}

	private static String key(GotyeChatTarget target) {
		return target.getType() == GotyeChatTargetType.GotyeChatTargetTypeGroup ? "g:" + target.getId()
				: "u:" + target.getName();
	}

	/** The logged-in user's session with target; created when create is set. */
	private Session session(GotyeChatTarget target, boolean create) {
		if (loginUser == null || target == null) {
			return null;
		}
		Account account = account(loginUser.getName());
		String key = key(target);
		Session session = account.sessions.get(key);
		if (session == null && create) {
			GotyeChatTarget stored = target.getType() == GotyeChatTargetType.GotyeChatTargetTypeGroup
					? (target.getId() == 0 ? null : group((GotyeGroup) target))
					: user(target.getName());
			if (stored == null) {
				return null;
			}
			session = new Session(stored);
			account.sessions.put(key, session);
		}
		return session;
	}

	private Handler handler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}

	/** Runs call on every listener registered when the posted callback runs, on the main thread. */
	private void post(final Call call) {
		handler().post(new Runnable() {
			public void run() {
				List<GotyeDelegate> current;
				synchronized (GotyeAPI.this) {
					current = new ArrayList<GotyeDelegate>(listeners);
				}
				for (GotyeDelegate listener : current) {
					synchronized (GotyeAPI.this) {
						if (!listeners.contains(listener)) {
							continue;
						}
					}
					call.on(listener);
				}
			}
		});
	}
}
