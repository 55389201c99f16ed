/*
 * A mutable record of one chat line; nothing here checks the userType or status codes, and an
 * unset id reads 0, so -1 appears only when it is set explicitly.
 */
package com.talsatec.mtll.model;

/**
 * One line of the stress (secret chat) conversation. userType 1 is the user, 2 the assistant;
 * status 1 is sent, 2 received; id is the row in MessageStore, -1 for lines never stored.
 */
public class ChatMessage {

	private int id;
	private int type;
	private String content;
	/**
	 * Kept as a long exactly as set; this class does not read the clock.
	 */
	private long time;
	private int status;
	private int userType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}
}
