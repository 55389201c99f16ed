/*
 * Value object for one row of a message list: who the conversation is with (name, nick name, user
 * id, picture path), the last message text and its time, a counter, and the chat target type from
 * the Gotye SDK.
 */
package com.talsatec.mtll.nativecode;

import com.gotye.api.GotyeChatTargetType;

public class NearMessagesVo {
	private String name;
	/**
	 * Starts at 0, so a row that never had setCount called reports zero.
	 */
	private int count = 0;
	private String msgContent;
	private long creatTime;
	private String nickName;
	private String userId;
	private String picPath;
	/**
	 * Gotye's chat target kind for the conversation; null until setType is called.
	 */
	private GotyeChatTargetType type;
	/**
	 * Numeric id, kept apart from the string userId.
	 */
	private long id;
	public int getCount() {
		return count;
	}
	public long getCreatTime() {
		return creatTime;
	}
	public long getId() {
		return id;
	}
	public String getMsgContent() {
		return msgContent;
	}
	public String getName() {
		return name;
	}
	public String getNickName() {
		return nickName;
	}
	public String getPicPath() {
		return picPath;
	}
	public GotyeChatTargetType getType() {
		return type;
	}
	public String getUserId() {
		return userId;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setCreatTime(long creatTime) {
		this.creatTime = creatTime;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
	public void setType(GotyeChatTargetType type) {
		this.type = type;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	
	
	
}
