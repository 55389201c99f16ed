/*
 * Mostly a bean, but several getters fall back on other fields: nickname falls back to name and
 * name to userId, so a user with only a userId is still shown and addressed by it. getInitial
 * derives the friend-list section from pinyin.
 */
package com.talsatec.mtll.main.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A chat user: the signed-in user, a friend or a contact. userId is the account the chat service
 * knows the user by; nickname is what the screens show; remark is the name the signed-in user gave
 * a friend.
 */
public class UserInfo {

	private String userId;
	private String name;
	private String nickname;
	private String account;
	private String avatarUrl;
	private String avatarPath;
	private String signature;
	private String remark;
	private String pinyin;
	private String token;
	private int gender;
	private Date birthday;
	private int industryId;
	private int regionCode;
	private int fansCount;
	private long publicId;
	/**
	 * Starts as an empty list, so it is null only after setPhotoList(null).
	 */
	private List photoList = new ArrayList();

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getId() {
		return userId;
	}

	public String getLoginId() {
		return userId;
	}

	/** The chat account name; the user id when none was given. */
	public String getName() {
		return name != null ? name : userId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserName() {
		return getName();
	}

	public String getNickname() {
		// The fallbacks chain. With nickname, name and userId all null, as for a letter header in
		// the friend list with no nickname set, this returns null.
		return nickname != null ? nickname : getName();
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAccount() {
		// The account falls back to the user id when none was set.
		return account != null ? account : userId;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getAvatarPath() {
		return avatarPath;
	}

	public void setAvatarPath(String avatarPath) {
		this.avatarPath = avatarPath;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	/** First letter of the pinyin, upper case, "#" when there is none: the friend list section. */
	public String getInitial() {
		if (pinyin == null || pinyin.length() == 0) {
			return "#";
		}
		// Upper-cased with the default locale. For example, pinyin "zhang" gives "Z", while "123"
		// or "ān" fail the A-Z test and give "#".
		String initial = pinyin.substring(0, 1).toUpperCase();
		return initial.matches("[A-Z]") ? initial : "#";
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public int getIndustryId() {
		return industryId;
	}

	public int getIndustryCode() {
		return industryId;
	}

	public void setIndustryId(int industryId) {
		this.industryId = industryId;
	}

	public int getRegionCode() {
		return regionCode;
	}

	public void setRegionCode(int regionCode) {
		this.regionCode = regionCode;
	}

	public int getFansCount() {
		return fansCount;
	}

	public void setFansCount(int fansCount) {
		this.fansCount = fansCount;
	}

	public long getPublicId() {
		return publicId;
	}

	public void setPublicId(long publicId) {
		this.publicId = publicId;
	}

	/**
	 * Returns the stored list itself, so changes made through it change this user.
	 */
	public List getPhotoList() {
		return photoList;
	}

	public void setPhotoList(List photoList) {
		this.photoList = photoList;
	}
}
