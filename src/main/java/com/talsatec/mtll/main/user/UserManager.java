/*
 * Keeps user state in static fields: users maps each known id to its record, currentUser is one of
 * those records, and friends holds the signed-in user's friend records. init must run first; until
 * prefs is set, save() and loadFriendsOf() store and read nothing. Every change ends in save(),
 * which writes the maps back as Gson JSON.
 */
package com.talsatec.mtll.main.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.d.a.a.z;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeUser;
import com.loopj.android.http.TextHttpResponseHandler;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

/**
 * The signed-in chat user, the users this device has seen and each user's friends. Kept in
 * SharedPreferences, so a sign-in survives a restart. The load/request calls answer through a
 * Callback, on the caller's thread.
 */
public class UserManager {

	/** Answer of the load and request calls: the user, the list, or Boolean for requestRelation. */
	public interface Callback {
		void onSuccess(Object result);

		void onFailure(String message);
	}

	static final String PREFS_NAME = "mtll_users";
	private static final String KEY_CURRENT = "current_user";
	private static final String KEY_USERS = "users";
	/**
	 * Per-user friends key prefix: the user "42" keeps its list under "friends_42".
	 */
	private static final String KEY_FRIENDS = "friends_";

	private static final Gson gson = new Gson();
	private static SharedPreferences prefs;
	private static UserInfo currentUser;
	private static Map<String, UserInfo> users = new LinkedHashMap<String, UserInfo>();
	/** Records of the signed-in user's friends by id (their remarks); who is a friend the IM service says. */
	private static Map<String, UserInfo> friends = new LinkedHashMap<String, UserInfo>();

	/** Reads the stored users back; called once from the Application's onCreate. */
	public static void init(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key parses "{}" to an empty map; a stored "null" gives null, which the next
		// line replaces.
		Map<String, UserInfo> stored = gson.fromJson(prefs.getString(KEY_USERS, "{}"),
				new TypeToken<LinkedHashMap<String, UserInfo>>() {
				}.getType());
		users = stored != null ? stored : new LinkedHashMap<String, UserInfo>();
		String current = prefs.getString(KEY_CURRENT, null);
		// currentUser is the very object held in users, so edits made on it are written by save().
		currentUser = current != null ? users.get(current) : null;
		loadFriendsOf(current);
	}

	private static void loadFriendsOf(String userId) {
		// Cleared before the guard, so a null id still leaves no previous user's friends behind.
		friends = new LinkedHashMap<String, UserInfo>();
		if (userId == null || prefs == null) {
			return;
		}
		List<UserInfo> list = gson.fromJson(prefs.getString(KEY_FRIENDS + userId, "[]"),
				new TypeToken<List<UserInfo>>() {
				}.getType());
		if (list != null) {
			for (UserInfo friend : list) {
				friends.put(friend.getUserId(), friend);
			}
		}
	}

	private static void save() {
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_USERS, gson.toJson(users));
		editor.putString(KEY_CURRENT, currentUser != null ? currentUser.getUserId() : null);
		// Friends are written only under the signed-in user's key; when signed out nothing is
		// written, so the stored list waits for that user's next login.
		if (currentUser != null) {
			editor.putString(KEY_FRIENDS + currentUser.getUserId(), gson.toJson(new ArrayList<UserInfo>(friends.values())));
		}
		editor.commit();
	}

	/** Keeps the current user's edited profile (name, photos, head photo...) across restarts. */
	public static void saveCurrentUser() {
		save();
	}

	public static boolean isLoggedIn() {
		return currentUser != null;
	}

	/** The signed-in user; an empty user (all ids null) while nobody is signed in. */
	public static UserInfo getCurrentUser() {
		// A new empty object each call while signed out, so setters used on it are lost.
		return currentUser != null ? currentUser : new UserInfo();
	}

	/** Answers the stored user with that id, or a failure when the id is not known here. */
	public static void requestUserInfo(String userId, Callback callback) {
		UserInfo user = users.get(userId);
		if (user != null) {
			callback.onSuccess(user);
		} else {
			callback.onFailure("user not found: " + userId);
		}
	}

	/** Signs the user in, creating or updating its record, and makes it the current user. */
	public static void login(String userId, String nickname, int gender, String avatarUrl, Callback callback) {
		// An existing record keeps its other fields; nickname, gender and avatar URL are
		// overwritten.
		UserInfo user = users.get(userId);
		if (user == null) {
			user = new UserInfo();
			user.setUserId(userId);
			users.put(userId, user);
		}
		user.setNickname(nickname);
		user.setGender(gender);
		user.setAvatarUrl(avatarUrl);
		currentUser = user;
		// Loaded before save(), so this user's friends go under this user's key; the other order
		// would store the previous user's friends there.
		loadFriendsOf(userId);
		save();
		callback.onSuccess(user);
	}

	/** Signs the current user out; the stored users stay known. */
	public static void logout() {
		currentUser = null;
		friends = new LinkedHashMap<String, UserInfo>();
		save();
	}

	public static UserInfo getUserInfo(String userId) {
		// A friend's record, which may hold a remark, wins over the plain record.
		UserInfo friend = currentFriends().get(userId);
		return friend != null ? friend : users.get(userId);
	}

	/**
	 * The signed-in user's friends: the friend list the IM service keeps for them, each with the
	 * record kept here (remark, nickname) when there is one.
	 */
	private static Map<String, UserInfo> currentFriends() {
		Map<String, UserInfo> list = new LinkedHashMap<String, UserInfo>();
		GotyeAPI api = GotyeAPI.getInstance();
		// No friends unless the IM login user's name equals the current user's id, so another IM
		// session's list never shows here.
		if (currentUser == null || !currentUser.getUserId().equals(api.getLoginUser().getName())) {
			return list;
		}
		for (GotyeUser gotyeUser : api.getLocalFriendList()) {
			String id = gotyeUser.getName();
			UserInfo friend = friends.get(id);
			// A friend first met in the IM list gets a new record copying nickname and avatar URL
			// from users; later changes there are not copied.
			if (friend == null) {
				friend = new UserInfo();
				friend.setUserId(id);
				UserInfo known = users.get(id);
				if (known != null) {
					friend.setNickname(known.getNickname());
					friend.setAvatarUrl(known.getAvatarUrl());
				}
				// Kept in friends, so later calls return this same object and a remark set on it
				// persists.
				friends.put(id, friend);
			}
			list.put(id, friend);
		}
		return list;
	}

	public static boolean isFriend(String userId) {
		return currentFriends().containsKey(userId);
	}

	public static UserInfo getFriend(String userId) {
		return currentFriends().get(userId);
	}

	public static List getFriends() {
		return new ArrayList<UserInfo>(currentFriends().values());
	}

	public static void loadFriends(String userId, Callback callback) {
		callback.onSuccess(getFriends());
	}

	/**
	 * Asks the user server (ugui) for user userId's profile, kept among the known users; a friend
	 * keeps the remark given here.
	 */
	public static void fetchUserInfo(String myId, String userId, Callback callback) {
		z params = new z();
		String ts = String.valueOf(System.currentTimeMillis());
		params.a("u", myId);
		params.a("ts", ts);
		// s is the md5 of myId, ts and myId joined: myId "42" and ts "1000" give the md5 of
		// "42100042".
		params.a("s", BaseActivity.md5(myId + ts + myId));
		params.a("du", userId);
		MTApplication.getHttpClient().a("http://sns.app.example/usr/ugui", params, new UserInfoHandler(callback));
	}

	/** Answer of ugui: {"code":0,"user":{uid,nn,g,bd (yyyyMMdd),signature,biz,bp,avatar,photos,fans}}. */
	static class UserInfoHandler extends TextHttpResponseHandler {
		private final Callback callback;

		UserInfoHandler(Callback callback) {
			this.callback = callback;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			UserInfo user = new UserInfo();
			JSONObject answer;
			try {
				answer = new JSONObject(responseString);
			} catch (Exception e) {
				callback.onFailure("bad answer: " + responseString);
				return;
			}
			// A missing code reads as -1 and fails like any non-zero code, with msg or else "code
			// -1" as the message.
			if (answer.optInt("code", -1) != 0) {
				callback.onFailure(answer.optString("msg", "code " + answer.optInt("code", -1)));
				return;
			}
			try {
				JSONObject json = answer.getJSONObject("user");
				// uid is required: without it getString throws and the answer fails; the other
				// fields fall back to "" or 0.
				user.setUserId(json.getString("uid"));
				user.setNickname(json.optString("nn"));
				user.setGender(json.optInt("g"));
				// Parsed only when bd is non-empty; a bd such as "abc" that does not fit yyyyMMdd
				// makes parse throw and fails the answer.
				if (json.optString("bd").length() > 0) {
					user.setBirthday(new SimpleDateFormat("yyyyMMdd").parse(json.optString("bd")));
				}
				user.setSignature(json.optString("signature"));
				user.setIndustryId(json.optInt("biz"));
				user.setRegionCode(json.optInt("bp"));
				user.setAvatarUrl(json.optString("avatar"));
				JSONArray photos = json.optJSONArray("photos");
				for (int i = 0; photos != null && i < photos.length(); i++) {
					user.getPhotoList().add(photos.getString(i));
				}
				user.setFansCount(json.optInt("fans"));
			} catch (Exception e) {
				callback.onFailure("bad answer: " + e);
				return;
			}
			// Looked up in the IM friend list, so the remark is copied only while the IM session
			// matches the current user.
			UserInfo friend = getFriend(user.getUserId());
			if (friend != null) {
				user.setRemark(friend.getRemark());
			}
			// Another user's profile is kept, so chats and sessions with them find it.
			if (!user.getUserId().equals(getCurrentUser().getUserId())) {
				// Replaces any earlier object for that id; the signed-in user's own record is
				// never replaced, so its local edits stay.
				users.put(user.getUserId(), user);
				save();
			}
			callback.onSuccess(user);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			callback.onFailure("request failed: " + throwable);
		}
	}

	/** Answers Boolean.TRUE when the other user is the signed-in user's friend. */
	public static void requestRelation(String myId, String otherId, Callback callback) {
		callback.onSuccess(Boolean.valueOf(isFriend(otherId)));
	}

	/** Drops the record (remark) kept for a friend the signed-in user removed. */
	public static void removeFriend(String friendId) {
		// Only the local record goes; if the id is still in the IM friend list, currentFriends()
		// recreates it without a remark.
		friends.remove(friendId);
		save();
	}

	public static void updateRemark(String myId, String friendId, String remark, Callback callback) {
		// Only ids in the current IM friend list can get a remark.
		UserInfo friend = currentFriends().get(friendId);
		if (friend == null) {
			callback.onFailure("not a friend: " + friendId);
			return;
		}
		friend.setRemark(remark);
		save();
		callback.onSuccess(friend);
	}
}
