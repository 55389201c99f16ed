// Stand-in for the Gotye IM SDK (com.gotye.api), written for this project: an in-process replacement
// of the instant-messaging cloud. Not the vendor's code.
package com.gotye.api;

/** A user of the IM cloud, known by account name. */
public class GotyeUser extends GotyeChatTarget {
	private static final long serialVersionUID = 1L;

	// Used when a user is read back from JSON (the app caches member lists with Gson).
	private GotyeUser() {
		this("");
	}

	public GotyeUser(String name) {
		super(GotyeChatTargetType.GotyeChatTargetTypeUser, name, 0);
	}
}
