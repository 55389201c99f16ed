/*
 * Tests the messages screen, which lists friend requests that are stored in the file cache for the
 * signed-in user. The first test writes cached messages directly and checks both the filter and
 * the clear button. The second test sends a real request from a chat page while the receiver is
 * signed out, then switches users and checks that the request shows up.
 */
package com.talsatec.mtll.privatechat.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.gotye.api.GotyeUser;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.main.model.ChatSessionItem;
import com.talsatec.mtll.main.user.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class MessagesActivityTest {

	@Test
	public void listsOnlyFriendRequestsAndClearsThem() {
		String jane = ChatTestSupport.unique("jane");
		ChatTestSupport.signIn(jane);
		String me = UserManager.getCurrentUser().getUserId();
		// Only this entry should be listed: it is addressed to the current user and has type 30.
		// Of the others, one is another type, one is plain text that is not JSON, and one is type
		// 30 but addressed to someone else.
		MTApplication.getFileCache().saveMessage("kim", me, "{\"type\":\"30\",\"userId\":\"kim\",\"nickname\":\"Kim\"}", 1L);
		MTApplication.getFileCache().saveMessage("lee", me, "{\"type\":\"4\",\"userId\":\"x\"}", 2L);
		MTApplication.getFileCache().saveMessage("lee", me, "plain text", 3L);
		MTApplication.getFileCache().saveMessage("kim", "someone-else", "{\"type\":\"30\"}", 4L);

		MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		ListView list = (ListView) messages.findViewById(R.id.list_view);
		assertEquals(1, list.getAdapter().getCount());

		// The IDR_HEAD_CREATE header button clears the list, and the adapter count drops to zero
		// at once, with no idling needed.
		messages.findViewById(R.id.IDR_HEAD_CREATE).performClick();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aFriendRequestSentWhileAwayShowsAfterSigningIn() {
		String dave = ChatTestSupport.unique("dave");
		String alice = ChatTestSupport.unique("alice");
		ChatTestSupport.signIn(dave);
		ChatTestSupport.signIn(alice);
		ChatPageActivity chat = Robolectric
				.buildActivity(ChatPageActivity.class, new Intent().putExtra("user", new GotyeUser(dave))).setup().get();
		ChatTestSupport.idle();
		// alice asks dave to be friends from the chat page and confirms the dialog while dave is
		// signed out.
		chat.findViewById(R.id.button_order).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ChatTestSupport.idle();

		// After switching to dave, alice's request must appear as soon as the messages screen is
		// built.
		ChatTestSupport.signIn(dave);
		MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		// (each earlier test's application is still listening to the IM stand-in, so the row may repeat)
		ChatSessionItem row = (ChatSessionItem) ((ListView) messages.findViewById(R.id.list_view)).getAdapter().getItem(0);
		// The row's sender must be alice, the user who made the request.
		assertEquals(alice, row.getFromUser());
	}
}
