/*
 * Every read goes to one private preferences file. The setters here commit synchronously, while
 * callers of getEditor must commit or apply themselves. Each getter chooses its own default, so an
 * absent key reads as that default. The show-once getters write as they read. The head getters lay
 * stored JSON over fixed defaults.
 */
package com.talsatec.mtll.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.model.UserHeadInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's own settings, kept in one SharedPreferences file. Screens write most values straight
 * through getEditor()/edit() under the keys below; the getters read them back.
 */
public class AppPreferences {

	public static final String PREFS_NAME = "mtll_preferences";

	public static final String KEY_START_COUNT = "start_count";
	public static final String KEY_VERSION_NAME = "version_name";
	public static final String KEY_IGNORED_VERSION = "ignore_version_name";
	public static final String KEY_SEARCH_HINT = "search_hint";
	public static final String KEY_HOTWORDS = "hotwords";
	public static final String KEY_USER_HOTWORDS = "hotword_user_input";
	public static final String KEY_SEARCH_KEYWORDS = "search_keywords";
	public static final String KEY_LIST_BLEND = "list_blend";
	public static final String KEY_SHOW_SHADE = "is_show_searchlist_shade";
	public static final String KEY_NEW_CLASSES = "has_new_classes";
	public static final String KEY_VIP = "is_vip";
	public static final String KEY_VIP_UPDATE = "has_vip_update";
	public static final String KEY_ADMIN = "is_admin";
	public static final String KEY_SIGNED_IN = "signed_in";
	public static final String KEY_PANEL_HEIGHT = "window_height";
	public static final String KEY_TIP_LIST = "is_show_tip_list";
	public static final String KEY_TIP_DELETE = "is_show_tip_delete";
	public static final String KEY_TIP_DOUBLECLICK = "is_show_tip_doubleclick";
	public static final String KEY_MASK_DIALOG = "is_show_mask_dialog";
	public static final String KEY_PENDING_NOTICE = "is_show_notice_tip";
	public static final String KEY_PASSWORD_ENABLED = "stress_password_enabled";
	public static final String KEY_CAMERA_PHOTO = "camera_photo_path";
	public static final String KEY_MY_HEAD = "stress_user_head_m";
	public static final String KEY_OTHER_HEAD = "stress_user_head_o";
	public static final String KEY_STRESS_ACCESSED = "stress_accessed";
	/**
	 * Appended to the current user id, so each account has its own key for its temporary sessions.
	 */
	public static final String TEMP_SESSION_SUFFIX = "_TEMP_SESSION_MYFRIEND_LIST_";

	/** Separator of the user's own hot words, see TuliaoFragment. */
	static final String USER_HOTWORD_SEPARATOR = "@mtll_splite@";

	/** Built-in heads shown until the user picks one (the first frame of each grid). */
	static final int DEFAULT_MY_HEAD = 2130838552;
	static final int DEFAULT_OTHER_HEAD = 2130838588;

	private final SharedPreferences prefs;

	public AppPreferences(Context context) {
		// MODE_PRIVATE keeps the file readable only by this app.
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public SharedPreferences.Editor getEditor() {
		// Returns a new Editor on each call; its changes are written only once the caller commits
		// or applies it.
		return prefs.edit();
	}

	/** Forgets every stored setting (SettingActivity's "clear data"). */
	public void clear() {
		// commit writes before returning and removes every key, the tip flags too, so each
		// show-once tip appears again.
		prefs.edit().clear().commit();
	}

	public String getValue(String key) {
		// Gives null, not "", when the key is absent.
		return prefs.getString(key, null);
	}

	public long getStartCount() {
		// Stored as a long; 0 until the first count is written.
		return prefs.getLong(KEY_START_COUNT, 0L);
	}

	public String getVersionName() {
		return prefs.getString(KEY_VERSION_NAME, "");
	}

	public String getIgnoredVersionName() {
		return prefs.getString(KEY_IGNORED_VERSION, "");
	}

	public String getSearchHint() {
		return prefs.getString(KEY_SEARCH_HINT, "搜索表情、文字");
	}

	/** Comma separated hot words of the search page. */
	public String getHotWords() {
		return prefs.getString(KEY_HOTWORDS, "");
	}

	public String getSearchKeywords() {
		// Falls back to the current hot words when no keywords were stored.
		return prefs.getString(KEY_SEARCH_KEYWORDS, getHotWords());
	}

	/** The words the user searched for, newest first; a list the caller may change and store back. */
	public List<String> getUserHotwords() {
		String stored = prefs.getString(KEY_USER_HOTWORDS, "");
		List<String> words = new ArrayList<String>();
		if (stored.length() > 0) {
			// split drops trailing empty pieces, so a value ending in the separator adds no empty
			// word. Copying into an ArrayList makes the result changeable, which the fixed-size
			// Arrays.asList view would not be.
			words.addAll(Arrays.asList(stored.split(USER_HOTWORD_SEPARATOR)));
		}
		return words;
	}

	public boolean isSwitchOn() {
		return prefs.getBoolean(KEY_LIST_BLEND, false);
	}

	public boolean shouldShowShade() {
		// Defaults to true, so the shade shows until something stores false.
		return prefs.getBoolean(KEY_SHOW_SHADE, true);
	}

	/** The channel list changed since the tabs were built. */
	public boolean hasNewClasses() {
		return prefs.getBoolean(KEY_NEW_CLASSES, false);
	}

	public void setClassesChanged(boolean changed) {
		prefs.edit().putBoolean(KEY_NEW_CLASSES, changed).commit();
	}

	public boolean isVip() {
		return prefs.getBoolean(KEY_VIP, false);
	}

	public boolean hasVipUpdate() {
		return prefs.getBoolean(KEY_VIP_UPDATE, false);
	}

	public boolean isAdmin() {
		return prefs.getBoolean(KEY_ADMIN, false);
	}

	public void setSignedIn(boolean signedIn) {
		prefs.edit().putBoolean(KEY_SIGNED_IN, signedIn).commit();
	}

	/** Height of the adt panel the user dragged it to; 0 while none was stored. */
	public int getPanelHeight() {
		return prefs.getInt(KEY_PANEL_HEIGHT, 0);
	}

	/** The tips are shown once each: the first ask answers true, later asks false. */
	public boolean hasTip() {
		return showOnce(KEY_TIP_LIST);
	}

	public boolean shouldShowDeleteTip() {
		return showOnce(KEY_TIP_DELETE);
	}

	public boolean shouldShowDoubleClickTip() {
		return showOnce(KEY_TIP_DOUBLECLICK);
	}

	public boolean isMaskDialogEnabled() {
		return showOnce(KEY_MASK_DIALOG);
	}

	public boolean hasPendingNotice() {
		return showOnce(KEY_PENDING_NOTICE);
	}

	private boolean showOnce(String key) {
		// An absent key defaults to true and the first read commits false. A fresh install
		// therefore gets true once, then false until clear() removes the key.
		boolean show = prefs.getBoolean(key, true);
		if (show) {
			prefs.edit().putBoolean(key, false).commit();
		}
		return show;
	}

	public void setPasswordEnabled(boolean enabled) {
		prefs.edit().putBoolean(KEY_PASSWORD_ENABLED, enabled).commit();
	}

	public boolean isStressAccessed() {
		return prefs.getBoolean(KEY_STRESS_ACCESSED, false);
	}

	public String getCameraPhotoPath() {
		return prefs.getString(KEY_CAMERA_PHOTO, null);
	}

	/** The current user's cached list of temporary chat sessions (JSON), "" when none. */
	public String getTempSessions() {
		// The key follows the user current at call time: user "42" reads
		// "42_TEMP_SESSION_MYFRIEND_LIST_".
		String userId = UserManager.getCurrentUser().getUserId();
		return prefs.getString(userId + TEMP_SESSION_SUFFIX, "");
	}

	public UserHeadInfo getMyHead(Context context) {
		return readHead(KEY_MY_HEAD, DEFAULT_MY_HEAD, "我");
	}

	public UserHeadInfo getOtherHead(Context context) {
		return readHead(KEY_OTHER_HEAD, DEFAULT_OTHER_HEAD, "TA");
	}

	// StressSettingActivity writes {"type":..,"resourseId":..,"name":".."}.
	private UserHeadInfo readHead(String key, int defaultResource, String defaultName) {
		UserHeadInfo info = new UserHeadInfo();
		// Defaults are set first, so a missing key or unparsable JSON yields type 1, the default
		// resource and the default name.
		info.setType(1);
		info.setResourceId(defaultResource);
		info.setName(defaultName);
		String json = prefs.getString(key, null);
		if (json != null) {
			try {
				JSONObject object = new JSONObject(json);
				info.setType(object.optInt("type", 1));
				// Each field falls back on its own: JSON holding only a name keeps type 1 and the
				// default resource.
				info.setResourceId(object.optInt("resourseId", defaultResource));
				info.setName(object.optString("name", defaultName));
			} catch (Exception e) {
			}
		}
		return info;
	}
}
