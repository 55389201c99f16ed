// Stand-in for the Gotye IM SDK (com.gotye.api), written for this project: an in-process replacement
// of the instant-messaging cloud. Not the vendor's code.
package com.gotye.api;

import java.util.List;

/**
 * Listener for the IM cloud's answers and events; register with GotyeAPI.addListener. Every
 * callback does nothing here: subclasses override the ones they need. Callbacks arrive on the main
 * thread (posted to the main Looper), after the request that caused them has returned. code is
 * GotyeStatusCode.CodeOK (0) on success.
 */
public class GotyeDelegate {

	/** Answer to GotyeAPI.login. */
	public void onLogin(int code, GotyeUser currentLoginUser) {
	}

	/** Answer to GotyeAPI.logout. */
	public void onLogout(int code) {
	}

	/** Answer to GotyeAPI.sendMessage; the message is already stored in the session. */
	public void onSendMessage(int code, GotyeMessage message) {
	}

	/** A message for the logged-in user (or one of their groups) from somebody else. */
	public void onReceiveMessage(GotyeMessage message) {
	}

	/** Answer to GotyeAPI.getMessageList(target, true): the whole list, oldest first (replace, do not append). */
	public void onGetMessageList(int code, List<GotyeMessage> list) {
	}

	/** Answer to GotyeAPI.downloadMediaInMessage: message.getMedia().getPathEx() is the file. */
	public void onDownloadMediaInMessage(int code, GotyeMessage message) {
	}

	/** Answer to GotyeAPI.startTalk: recording has started (code 0) or could not start. */
	public void onStartTalk(int code, GotyeChatTarget target, boolean isRealTime) {
	}

	/**
	 * Recording ended (GotyeAPI.stopTalk or the time limit): message is the voice message, not yet
	 * sent; hand it to GotyeAPI.sendMessage to send it.
	 */
	public void onStopTalk(int code, GotyeMessage message, boolean isVoiceReal) {
	}

	/** Answer to GotyeAPI.playMessage. */
	public void onPlayStart(int code, GotyeMessage message) {
	}

	/** Playing ended (finished or GotyeAPI.stopPlay). */
	public void onPlayStop(int code) {
	}

	/** Answer to GotyeAPI.getUserDetail when the user was looked up. */
	public void onGetUserInfo(int code, GotyeUser user) {
	}

	public void onAddFriend(int code, GotyeUser user) {
	}

	public void onRemoveFriend(int code, GotyeUser user) {
	}

	/** Answer to GotyeAPI.reqGroupList: the groups the logged-in user belongs to. */
	public void onGetGroupList(int code, List<GotyeGroup> groupList) {
	}

	/** Answer to GotyeAPI.getGroupDetail when the group was looked up. */
	public void onGetGroupInfo(int code, GotyeGroup group) {
	}

	public void onCreateGroup(int code, GotyeGroup group) {
	}

	public void onLeaveGroup(int code, GotyeGroup group) {
	}

	public void onDismissGroup(int code, GotyeGroup group) {
	}

	/** Answer to GotyeAPI.kickoutGroupMember. */
	public void onKickOutUser(int code, GotyeGroup group, GotyeUser user) {
	}

	/** Answer to GotyeAPI.changeGroupowner. */
	public void onChangeGroupOwner(int code, GotyeGroup group) {
	}

	public void onModifyGroupInfo(int code, GotyeGroup group) {
	}

	/**
	 * Answer to GotyeAPI.reqGroupMemberList: allList holds every member, curList the requested page
	 * (GotyeAPI.GROUP_MEMBER_PAGE_SIZE members per page, page 0 first).
	 */
	public void onGetGroupMemberList(int code, List<GotyeUser> allList, List<GotyeUser> curList, GotyeGroup group,
			int pageIndex) {
	}
}
