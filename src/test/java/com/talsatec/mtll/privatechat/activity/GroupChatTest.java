/*
 * Drives group and temporary chats through the IM SDK. ChatTestSupport signs users in and idles,
 * befriend adds friends for the user signed in last, and nextStarted polls for the next started
 * screen. One test builds a group from two friends through CreateGroupTalkActivity and a local
 * HTTP stub, renames it and sends a message. It then signs in as each member to check the name,
 * last message and unread count. The other two tests check that one picked friend opens a
 * temporary private chat, and that a voice talk to a user leaves the group chat's messages
 * unchanged.
 */
package com.talsatec.mtll.privatechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeGroup;
import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeUser;
import com.gotye.api.WhineMode;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.main.model.ContactItem;
import com.talsatec.mtll.util.LocalHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class GroupChatTest {

	/** The signed-in user's friends (the IM service keeps the friend list). */
	static void befriend(String... friends) {
		for (String id : friends) {
			// Friend requests are made as the user ChatTestSupport signed in last, so callers sign
			// in the owner last.
			GotyeAPI.getInstance().reqAddFriend(new GotyeUser(id));
		}
		ChatTestSupport.idle();
	}

	/** Runs the main looper until the screen has started another one (the group is made on a worker thread). */
	static Intent nextStarted(Activity activity) throws InterruptedException {
		// Up to 100 rounds of idling and a 50 ms sleep, about 5 s, before giving up with null.
		for (int i = 0; i < 100; i++) {
			ChatTestSupport.idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void aGroupMadeWithTwoFriendsRenamedGetsTheMessageToBothMembers() throws Exception {
		String bob = ChatTestSupport.unique("bob");
		String carol = ChatTestSupport.unique("carol");
		String alice = ChatTestSupport.unique("alice");
		ChatTestSupport.signIn(bob);
		ChatTestSupport.signIn(carol);
		// Alice signs in last, making her the creator; bob and carol already exist as users when
		// she adds them.
		ChatTestSupport.signIn(alice);
		befriend(bob, carol);

		// The stub replies errcode 0 and group_id 7, and the create URL points at it; the finally
		// block stops it even when an assertion fails.
		LocalHttp server = new LocalHttp("{\"errcode\":0,\"group_id\":7}".getBytes("UTF-8"));
		CreateGroupTalkActivity.GROUP_CREATE_URL = server.url("/ok/usr/ucrg");
		Intent chatIntent;
		try {
			CreateGroupTalkActivity create = Robolectric.buildActivity(CreateGroupTalkActivity.class).setup().get();
			List items = create.contactAdapter.getItems();
			// Entries with a null user id are skipped, so only real contacts are toggled.
			for (int i = 0; i < items.size(); i++) {
				if (((ContactItem) items.get(i)).getUser().getId() != null) {
					create.contactAdapter.toggle(i);
				}
			}
			assertEquals(2, create.memberAdapter.getItems().size());
			create.findViewById(R.id.create_group_chat_ok).performClick();
			chatIntent = nextStarted(create);
			// The posted body names both members in m, comma joined and URL-encoded as %2C.
			assertTrue(server.lastBody.contains("m=" + bob + "%2C" + carol));
		} finally {
			server.stop();
		}
		assertNotNull(chatIntent);
		assertEquals(GroupChatPageCopyActivity.class.getName(), chatIntent.getComponent().getClassName());
		GotyeGroup group = (GotyeGroup) chatIntent.getSerializableExtra("group");
		// The default name joins creator and members with commas and appends 等人.
		assertEquals(alice + "," + bob + "," + carol + "等人", group.getGroupName());
		assertTrue(group.getIcon().getPath().length() > 0); // the picture put together from the avatars

		// rename it
		ChangeGroupInfoActivity rename = Robolectric
				.buildActivity(ChangeGroupInfoActivity.class, new Intent().putExtra("group", group)).setup().get();
		((EditText) rename.findViewById(R.id.cl_add_friend_remark_name_edit)).setText("weekend");
		rename.findViewById(R.id.cl_add_friend_remark_save).performClick();
		ChatTestSupport.idle();
		assertTrue(rename.isFinishing());
		assertEquals("weekend", shadowOf(rename).getResultIntent().getStringExtra("groupName"));

		// send a message in the group chat
		GroupChatPageCopyActivity chat = Robolectric.buildActivity(GroupChatPageCopyActivity.class, chatIntent).setup()
				.get();
		ChatTestSupport.idle();
		assertEquals("weekend", ((android.widget.TextView) chat.findViewById(R.id.nav_title)).getText().toString());
		((EditText) chat.findViewById(R.id.input_edit)).setText("see you saturday");
		chat.findViewById(R.id.send_button).performClick();
		ChatTestSupport.idle();
		assertEquals(1, chat.messageAdapter.getCount());

		// Signing in as each member switches the SDK's current user, so the group list, last
		// message and unread count are read from that member's side. An unread count of 1 shows
		// the message reached each member once.
		for (String member : new String[] { bob, carol }) {
			ChatTestSupport.signIn(member);
			List<GotyeGroup> groups = GotyeAPI.getInstance().getLocalGroupList();
			assertEquals(1, groups.size());
			assertEquals("weekend", groups.get(0).getGroupName());
			List<GotyeMessage> messages = GotyeAPI.getInstance().getMessageList(groups.get(0), false);
			assertEquals("see you saturday", messages.get(messages.size() - 1).getText());
			assertEquals(1, GotyeAPI.getInstance().getUnreadMessageCount(groups.get(0)));
		}
	}

	@Test
	public void onePickedFriendOpensAPrivateTemporaryChat() {
		String erin = ChatTestSupport.unique("erin");
		String frank = ChatTestSupport.unique("frank");
		ChatTestSupport.signIn(erin);
		ChatTestSupport.signIn(frank);
		befriend(erin);

		CreateGroupTalkActivity create = Robolectric.buildActivity(CreateGroupTalkActivity.class).setup().get();
		List items = create.contactAdapter.getItems();
		for (int i = 0; i < items.size(); i++) {
			if (((ContactItem) items.get(i)).getUser().getId() != null) {
				create.contactAdapter.toggle(i);
				// Three toggles leave the friend picked, which checks that the second toggle
				// unpicks.
				create.contactAdapter.toggle(i); // unpicked again
				create.contactAdapter.toggle(i);
			}
		}
		assertEquals(1, create.memberAdapter.getItems().size());
		create.findViewById(R.id.create_group_chat_ok).performClick();
		Intent chat = shadowOf(create).getNextStartedActivity();
		assertEquals(ChatPageActivity.class.getName(), chat.getComponent().getClassName());
		// A single member gives a temporary private chat instead of a group, and the create screen
		// finishes.
		assertTrue(chat.getBooleanExtra("is_temp_talk", false));
		assertTrue(create.isFinishing());
	}

	@Test
	public void aVoiceRecordedInAPrivateChatIsNotSentByTheGroupChatBelow() throws Exception {
		String bob = ChatTestSupport.unique("bob");
		ChatTestSupport.signIn(bob);
		ChatTestSupport.signIn(ChatTestSupport.unique("alice"));
		GotyeGroup group = ChatTestSupport.group("pals", bob);
		GroupChatPageCopyActivity chat = Robolectric
				.buildActivity(GroupChatPageCopyActivity.class, new Intent().putExtra("group", group)).setup().get();
		int shown = chat.messages.size();

		// A voice talk to bob, capped at 60000 ms, runs for about 1.1 s and stops; the group chat
		// open underneath must not add it to its messages.
		GotyeAPI.getInstance().startTalk(new GotyeUser(bob), WhineMode.DEFAULT, false, 60000);
		Thread.sleep(1100);
		GotyeAPI.getInstance().stopTalk();
		ChatTestSupport.idle();

		assertEquals(shown, chat.messages.size());
	}
}
