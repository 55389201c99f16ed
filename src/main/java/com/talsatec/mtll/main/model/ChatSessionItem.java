/*
 * A plain mutable bean with no logic or checks; every field starts as null or 0 and holds whatever
 * its setter was last given.
 */
package com.talsatec.mtll.main.model;

/** A stored incoming chat message (friend requests and other cards): sender, receiver, text, time. */
public class ChatSessionItem {

	private long id;
	private String fromUser;
	private String toUser;
	private String content;
	private long time;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFromUser() {
		return fromUser;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	public String getToUser() {
		return toUser;
	}

	public void setToUser(String toUser) {
		this.toUser = toUser;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
