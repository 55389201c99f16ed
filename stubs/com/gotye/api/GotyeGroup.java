// Stand-in for the Gotye IM SDK (com.gotye.api), written for this project: an in-process replacement
// of the instant-messaging cloud. Not the vendor's code.
package com.gotye.api;

/**
 * A chat group. The id is given by the cloud when the group is created (GotyeAPI.createGroup); the
 * name is the target name. Members are kept by GotyeAPI.
 */
public class GotyeGroup extends GotyeChatTarget {
	private static final long serialVersionUID = 1L;

	String ownerAccount;
	GotyeGroupType ownerType = GotyeGroupType.GotyeGroupTypePublic;
	boolean needAuthentication;
	String info = "";
	GotyeMedia icon = new GotyeMedia();

	public GotyeGroup() {
		this(0);
	}

	public GotyeGroup(long groupID) {
		super(GotyeChatTargetType.GotyeChatTargetTypeGroup, "", groupID);
	}

	public long getGroupID() {
		return id;
	}

	public String getGroupName() {
		return name;
	}

	public void setGroupName(String groupName) {
		this.name = groupName;
	}

	/** Account name of the owner; null until the cloud knows the group. */
	public String getOwnerAccount() {
		return ownerAccount;
	}

	public void setOwnerType(GotyeGroupType ownerType) {
		this.ownerType = ownerType;
	}

	public void setNeedAuthentication(boolean needAuthentication) {
		this.needAuthentication = needAuthentication;
	}

	/** The group's picture (never null; its path is "" when there is none). */
	public GotyeMedia getIcon() {
		return icon;
	}
}
