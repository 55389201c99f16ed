/*
 * A stateless view of UserManager's current user. Every getter asks UserManager again, so a change
 * of signed-in user shows up at once. getUser and isLoggedIn are static, while the rest need
 * getInstance().
 */
package com.talsatec.mtll.main.data;

import com.talsatec.mtll.main.model.UserInfo;
import com.talsatec.mtll.main.user.UserManager;

/**
 * The signed-in user as the comic and live screens see it: its ids, names and the token their
 * server calls carry. Reads through to UserManager.
 */
public class UserSession {

	private static final UserSession instance = new UserSession();

	public static UserSession getInstance() {
		return instance;
	}

	public static UserInfo getUser() {
		return UserManager.getCurrentUser();
	}

	public static boolean isLoggedIn() {
		return UserManager.isLoggedIn();
	}

	public String getUserId() {
		return UserManager.getCurrentUser().getUserId();
	}

	public String getUsername() {
		return UserManager.getCurrentUser().getName();
	}

	public String getNickName() {
		return UserManager.getCurrentUser().getNickname();
	}

	public int getSex() {
		return UserManager.getCurrentUser().getGender();
	}

	/** The session token: the stored one, else the user id. */
	public String getToken() {
		UserInfo user = UserManager.getCurrentUser();
		// A missing token falls back to the user id: with token null and user id "42", the result
		// is "42".
		return user.getToken() != null ? user.getToken() : user.getUserId();
	}
}
