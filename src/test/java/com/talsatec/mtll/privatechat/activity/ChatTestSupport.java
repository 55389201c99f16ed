/*
 * Shared helpers for the chat tests. Each sign-in replaces the current user in both the user store
 * and the IM client, so the last call decides which user the screens act as.
 */
package com.talsatec.mtll.privatechat.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeGroup;
import com.gotye.api.GotyeUser;
import com.talsatec.mtll.main.user.UserManager;

/** Signs users in (the app's user store and the IM cloud) and makes groups for the chat screen tests. */
final class ChatTestSupport {

	private ChatTestSupport() {
	}

	/** A name no earlier test used (the IM cloud lives as long as the test JVM). */
	static String unique(String name) {
		return name + System.nanoTime();
	}

	/** Known to the user store with a nickname, then signed in to the IM cloud as this user. */
	static void signIn(String id) {
		// Both outcomes are ignored; the IM login right after does not wait for them.
		UserManager.login(id, "nick-" + id, 1, null, new UserManager.Callback() {
			public void onSuccess(Object result) {
			}

			public void onFailure(String message) {
			}
		});
		GotyeAPI.getInstance().login(id, null);
		idle();
	}

	/** A group owned by the signed-in user with the other members in it. */
	static GotyeGroup group(String name, String... members) {
		GotyeGroup group = new GotyeGroup();
		group.setGroupName(name);
		// Members are added straight after createGroup without waiting, and one idle at the end
		// delivers the queued replies.
		GotyeAPI.getInstance().createGroup(group, "");
		for (String member : members) {
			GotyeAPI.getInstance().addGroupMember(group, new GotyeUser(member));
		}
		idle();
		return group;
	}

	static void idle() {
		// Runs only the tasks already due on the main looper; it does not wait for other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
