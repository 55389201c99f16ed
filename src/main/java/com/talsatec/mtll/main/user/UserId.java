/*
 * Reads the signed-in user and searches the users UserManager knows, answering through the
 * callback before searchUser returns.
 */
package com.talsatec.mtll.main.user;

import com.talsatec.mtll.main.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/** The signed-in user's identity, and the search for other users by id or nickname. */
public class UserId {

	public static UserInfo getInstance() {
		return UserManager.getCurrentUser();
	}

	/**
	 * Answers the list of known users (never the searcher) whose id, public id or nickname is the
	 * query.
	 */
	public static void searchUser(String myId, String query, UserManager.Callback callback) {
		List<UserInfo> found = new ArrayList<UserInfo>();
		List candidates = new ArrayList(UserManager.getFriends());
		// Candidates are the friends plus whatever getUserInfo finds for the query taken as an id,
		// so a non-friend turns up only for its exact id, never by nickname or public id.
		UserInfo known = UserManager.getUserInfo(query);
		if (known != null && !candidates.contains(known)) {
			candidates.add(known);
		}
		for (Object item : candidates) {
			UserInfo user = (UserInfo) item;
			if (user.getUserId() == null || user.getUserId().equals(myId)) {
				continue;
			}
			if (user.getUserId().equals(query) || String.valueOf(user.getPublicId()).equals(query)
					|| query.equals(user.getNickname())) {
				found.add(user);
			}
		}
		callback.onSuccess(found);
	}
}
