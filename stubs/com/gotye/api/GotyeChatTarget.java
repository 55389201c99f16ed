// Stand-in for the Gotye IM SDK (com.gotye.api), written for this project: an in-process replacement
// of the instant-messaging cloud. Not the vendor's code.
package com.gotye.api;

import java.io.Serializable;

/** Somebody (or a group) a message can be sent to. Passed between screens in Intents. */
public class GotyeChatTarget implements Serializable {
	private static final long serialVersionUID = 1L;

	String name;
	long id;
	GotyeChatTargetType type;

	GotyeChatTarget(GotyeChatTargetType type, String name, long id) {
		this.type = type;
		this.name = name;
		this.id = id;
	}

	/** The user's account name; for a group its name. */
	public String getName() {
		return name;
	}

	public GotyeChatTargetType getType() {
		return type;
	}

	/** The group id for a group; 0 for a user. */
	public long getId() {
		return id;
	}
}
