/*
 * Checks UserManager's sign-in state, how that state lasts across init calls, and the friend list
 * it builds from the GotyeAPI friend list. Each test starts from init plus logout. A second init
 * is how the tests model a restart, so anything present after it was kept by UserManager.
 * Callbacks are caught by Answer, which keeps only the last result or failure.
 */
package com.talsatec.mtll.main.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeUser;
import com.talsatec.mtll.main.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Keeps the last answer of a call. */
	static class Answer implements UserManager.Callback {
		/**
		 * Stays null when onFailure is called, just as failure stays null on success. Each test
		 * uses a fresh Answer and reads whichever field got set.
		 */
		Object result;
		String failure;

		public void onSuccess(Object result) {
			this.result = result;
		}

		public void onFailure(String message) {
			failure = message;
		}
	}

	/**
	 * Runs before every test, so each one starts signed out with the manager freshly initialised.
	 */
	@Before
	public void setUp() {
		UserManager.init(context);
		UserManager.logout();
	}

	@Test
	public void aSignInSurvivesARestart() {
		assertFalse(UserManager.isLoggedIn());
		// Signed out, getCurrentUser still returns a user object, only with a null id.
		assertNull(UserManager.getCurrentUser().getUserId());
		Answer answer = new Answer();
		UserManager.login("1qq42", "小明", 1, "http://images.example/a.png", answer);
		assertEquals("小明", ((UserInfo) answer.result).getNickname());

		// After the second init the id, the gender 1 and the avatar URL passed to login are all
		// still there.
		UserManager.init(context);
		assertTrue(UserManager.isLoggedIn());
		assertEquals("1qq42", UserManager.getCurrentUser().getUserId());
		assertEquals(1, UserManager.getCurrentUser().getGender());
		Answer loaded = new Answer();
		UserManager.requestUserInfo("1qq42", loaded);
		assertEquals("http://images.example/a.png", ((UserInfo) loaded.result).getAvatarUrl());

		UserManager.logout();
		UserManager.init(context);
		assertFalse(UserManager.isLoggedIn());
	}

	@Test
	public void theImFriendListMakesTheFriendsAndRemarksAreKept() {
		UserManager.login("me", "me", 0, null, new Answer());
		// The IM API is started and logged in as the same id "me". Adding bob there is enough to
		// make bob a friend in UserManager, with no UserManager call.
		GotyeAPI api = GotyeAPI.getInstance();
		api.init(context, "key");
		api.login("me", null);
		api.reqAddFriend(new GotyeUser("bob"));

		assertTrue(UserManager.isFriend("bob"));
		Answer remark = new Answer();
		UserManager.updateRemark("me", "bob", "Bobby", remark);
		assertEquals("Bobby", ((UserInfo) remark.result).getRemark());

		// After re-init the remark and the single friend are still present, so both were kept
		// across init.
		UserManager.init(context);
		assertEquals("Bobby", UserManager.getFriend("bob").getRemark());
		assertEquals(1, UserManager.getFriends().size());
		api.logout();
	}

	@Test
	public void unknownUsersAndNonFriendsAreFailures() {
		UserManager.login("me", "me", 0, null, new Answer());
		Answer unknown = new Answer();
		UserManager.requestUserInfo("nobody", unknown);
		// An unknown user leaves result null; this test does not read the failure text.
		assertNull(unknown.result);
		Answer remark = new Answer();
		UserManager.updateRemark("me", "stranger", "x", remark);
		assertTrue(remark.failure != null);
		Answer relation = new Answer();
		UserManager.requestRelation("me", "stranger", relation);
		// A relation with a non-friend succeeds and carries Boolean.FALSE rather than failing,
		// unlike updateRemark above.
		assertEquals(Boolean.FALSE, relation.result);
		assertTrue(UserManager.getFriends().isEmpty());
	}
}
