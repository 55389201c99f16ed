/*
 * A plain bean that Gson fills and reads in CardMessageUtil. Each field name is a JSON key of the
 * card text, so renaming a field changes what is sent and what stored card texts parse into.
 */
package com.talsatec.mtll.main.model;

/**
 * A card sent as a chat message: its type ("30" a friend request, others name cards and notices)
 * and the user it is about.
 */
public class CardInfo {

	private String type;
	private String userId;
	private String nickname;
	private String avatarUrl;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
}
