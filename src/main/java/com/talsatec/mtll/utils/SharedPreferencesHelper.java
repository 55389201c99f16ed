/*
 * Wraps one private preferences file named "shared" behind a singleton that is created on first
 * request from the application context. The constructor fills the static sp and editor fields, so
 * the static setters putStringValue, setUserToken and setHowToReadPath work only after getInstance
 * has run once. Each write opens a fresh editor and commits synchronously. Each getter returns a
 * fixed fallback for a null or empty key, and the typed accessors simply pair a key constant with
 * these generic methods.
 */
package com.talsatec.mtll.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsatec.mtll.app.MTApplication;

public class SharedPreferencesHelper {

	private static SharedPreferences sp;
	private static SharedPreferences.Editor editor;
	private static SharedPreferencesHelper instance;
	private static final String SHARED_PATH = "shared";

	//	第一次安装
	public static final String FIRST_INSTALL = "firstInstall";

	//	是否登录
	public static final String IS_LOGIN = "isLogin";

	//	用户名
	public static final String USER_NAME = "userName";

	//	版本信息
	public static final String RESOURCE_VERSION = "resourceVersion";


	//    	用户id
	public static final String USER_ID     = "userId";

	//  用户密码
	public static final String PASSWORD = "password";

	//	第一次进入首页
	public static final String IS_FIRST_START_HOME = "isFirstStartHome";

	public static final String HOW_TO_READ = "howToRead";

	public static final String SHOW_BIND_PHONE_TIP = "showBindTip";

	/**
	 * Needs MTApplication's instance to exist already; after the first call, sp and editor stay
	 * set for the life of the process.
	 */
	public static SharedPreferencesHelper getInstance() {
		if (instance == null) {
			instance = new SharedPreferencesHelper(MTApplication.getInstance().getApplicationContext());
		}
		return instance;
	}

	private SharedPreferencesHelper(Context context) {
		sp = context.getSharedPreferences(SHARED_PATH, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public long getLongValue(String key) {
		// A missing key reads as 0, and a value stored under another type makes getLong throw
		// ClassCastException.
		if (key == null || key.equals(""))
			return 0L;
		return sp.getLong(key, 0L);
	}

	public String getStringValue(String key) {
		if (key == null || key.equals(""))
			return null;
		// A null or empty key gives null, but a key that was never written gives "".
		return sp.getString(key, "");
	}

	/**
	 * The token is stored under USER_ID, so getUserToken returns the same stored entry.
	 */
	public static void setUserToken(String userId) {
		putStringValue(USER_ID, userId);
	}

	public static String getUserToken() {
		return getInstance().getStringValue(USER_ID);
	}

	public void setUserName(String userName) {
		putStringValue(USER_NAME, userName);
	}

	public String getUserName() {
		return getStringValue(USER_NAME);
	}

	public void setPassword(String password) {
		putStringValue(PASSWORD, password);
	}

	public String getPassWord() {
		return getStringValue(PASSWORD);
	}


	public void setFirstInstall(boolean isFirst) {
		putBooleanValue(FIRST_INSTALL, isFirst);
	}

	public boolean getFirstInstall() {
		return getBooleanValue(FIRST_INSTALL);
	}

	public void setIsLogin(boolean isLogin) {
		putBooleanValue(IS_LOGIN, isLogin);
	}

	public boolean getIsLogin() {
		return getBooleanValue(IS_LOGIN);
	}

	/**
	 * Writes the flag that getIsNotFirstStartHome reads back; it reads as false until first
	 * written.
	 */
	public void setIsFirstNotStartHome(boolean isFirstStartHome) {
		putBooleanValue(IS_FIRST_START_HOME, isFirstStartHome);
	}

	public static void setHowToReadPath(String path) {
		putStringValue(HOW_TO_READ, path);
	}

	public String getHowToReadPath() {
		return getStringValue(HOW_TO_READ);
	}

	public boolean getIsNotFirstStartHome() {
		return getBooleanValue(IS_FIRST_START_HOME);
	}

	public void setShowBindPhoneTip(Boolean isSHow) {
		putBooleanValue(SHOW_BIND_PHONE_TIP, isSHow);
	}

	public boolean getShowBindPhoneTip() {
		return getBooleanValue(SHOW_BIND_PHONE_TIP);
	}

	public void setResourceVersion(String version) {
		putStringValue(RESOURCE_VERSION, version);
	}

	public String getResourceVersion() {
		return getStringValue(RESOURCE_VERSION);
	}

	public int getIntValue(String key) {
		if (key == null || key.equals(""))
			return 0;
		return sp.getInt(key, 0);
	}

	/**
	 * Same result as getIntValue: the default is also 0.
	 */
	public int getIntValueByDefault(String key) {
		if (key == null || key.equals(""))
			return 0;

		return sp.getInt(key, 0);
	}

	public boolean getBooleanValue(String key) {
		// A null or empty key yields true, while a key that was never written yields false.
		if (key == null || key.equals(""))
			return true;
		return sp.getBoolean(key, false);
	}

	public float getFloatValue(String key) {
		if (key == null || key.equals(""))
			return 0.0f;
		return sp.getFloat(key, 0.0f);
	}

	public static void putStringValue(String key, String values) {
		if (key == null || key.equals(""))
			return;
		// A fresh editor replaces the shared one on each write, and commit writes to disk on the
		// calling thread before returning.
		editor = sp.edit();
		editor.putString(key, values);
		editor.commit();
	}

	public void putIntValue(String key, int values) {
		if (key == null || key.equals(""))
			return;
		editor = sp.edit();
		editor.putInt(key, values);
		editor.commit();
	}

	public void putBooleanValue(String key, boolean values) {
		if (key == null || key.equals(""))
			return;
		editor = sp.edit();
		editor.putBoolean(key, values);
		editor.commit();
	}

	public void putLongValue(String key, long values) {
		if (key == null || key.equals(""))
			return;
		editor = sp.edit();
		editor.putLong(key, values);
		editor.commit();
	}

	/**
	 * values is unboxed, so a null Float throws NullPointerException.
	 */
	public void putFloatValue(String key, Float values) {
		if (key == null || key.equals(""))
			return;
		editor = sp.edit();
		editor.putFloat(key, values);
		editor.commit();
	}

	/**
	 * Only a null key is rejected here; an empty key still goes to remove, unlike in the put
	 * methods.
	 */
	public void deleteItem(String key) {
		if (key == null)
			return;
		editor = sp.edit();
		editor.remove(key);
		editor.commit();
		return;
	}
}
