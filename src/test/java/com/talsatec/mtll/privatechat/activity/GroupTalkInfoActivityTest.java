/*
 * Exercises the group info screen: its member grid, the title with the member count, kicking
 * members, leaving or handing over the group, and renaming. Each test signs users in through
 * ChatTestSupport so that the last one signed in is the viewer, creates a group, then opens the
 * screen through open() and drives it by clicks or doAction calls. The rename test chains three
 * activities by passing each started intent and result intent back by hand with receiveResult,
 * because Robolectric does not deliver activity results between screens by itself.
 */
package com.talsatec.mtll.privatechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeGroup;
import com.gotye.api.GotyeUser;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class GroupTalkInfoActivityTest {

	/**
	 * Builds the screen with the group as the "group" extra, runs it through setup and idles, so
	 * member loading has settled before the caller asserts.
	 */
	static GroupTalkInfoActivity open(GotyeGroup group) {
		Intent intent = new Intent().putExtra("group", group);
		GroupTalkInfoActivity activity = Robolectric.buildActivity(GroupTalkInfoActivity.class, intent).setup().get();
		ChatTestSupport.idle();
		return activity;
	}

	/**
	 * Joins member names with single spaces after stripping any trailing run of digits, so names
	 * made by unique compare against plain words; for example bob42 becomes bob, and a list of
	 * three yields "alice bob carol". Order follows the list as given, so the assertions also
	 * check ordering, and every element must be a GotyeUser or the cast throws.
	 */
	static String names(List members) {
		StringBuilder names = new StringBuilder();
		for (Object member : members) {
			names.append(((GotyeUser) member).getName().replaceAll("\\d+$", "")).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void showsTheMembersOwnerFirstAndTheOwnerKicksOneOut() {
		String bob = ChatTestSupport.unique("bob");
		String carol = ChatTestSupport.unique("carol");
		String alice = ChatTestSupport.unique("alice");
		// bob signs in before alice, and alice, the last to sign in, creates the group and is
		// expected to own it; carol is added without ever signing in.
		ChatTestSupport.signIn(bob);
		ChatTestSupport.signIn(alice);
		GotyeGroup group = ChatTestSupport.group("pals", bob, carol);

		GroupTalkInfoActivity info = open(group);
		// The owner, alice, is expected first, followed by the other members in the order they
		// were added.
		assertEquals("alice bob carol", names(info.memberAdapter.getMembers()));
		assertEquals("pals(3)", ((TextView) info.findViewById(R.id.group_info_title)).getText().toString());
		// the member list is kept for the next opening
		assertTrue(MTApplication.getUserManager().getValue(String.valueOf(group.getGroupID())).contains(carol));

		GridView grid = (GridView) info.findViewById(R.id.member_grid);
		grid.performItemClick(null, 0, 0); // the owner himself: nothing happens
		grid.performItemClick(null, 1, 1); // bob
		// Position 1 is bob, so once the work settles he is expected to be removed and the count
		// in the title to drop from 3 to 2.
		ChatTestSupport.idle();
		assertEquals("alice carol", names(info.memberAdapter.getMembers()));
		assertEquals("pals(2)", ((TextView) info.findViewById(R.id.group_info_title)).getText().toString());
	}

	@Test
	public void aMemberWhoIsNotTheOwnerCannotKickOrRename() {
		String owner = ChatTestSupport.unique("owner");
		String dave = ChatTestSupport.unique("dave");
		ChatTestSupport.signIn(dave);
		ChatTestSupport.signIn(owner);
		GotyeGroup group = ChatTestSupport.group("club", dave);
		// dave signs in again after the owner created the group, so the viewer is a member who is
		// not the owner.
		ChatTestSupport.signIn(dave);

		GroupTalkInfoActivity info = open(group);
		((GridView) info.findViewById(R.id.member_grid)).performItemClick(null, 0, 0);
		ChatTestSupport.idle();
		// Both members remain: a non-owner tapping the first cell removes nobody.
		assertEquals(2, info.memberAdapter.getMembers().size());
		info.findViewById(R.id.group_name_row).performClick();
		// A non-owner tapping the name row must not start the rename screen.
		assertEquals(null, org.robolectric.Shadows.shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void leavingTheGroupClosesTheScreenAndTheGroupLeavesTheList() {
		String erin = ChatTestSupport.unique("erin");
		String owner = ChatTestSupport.unique("boss");
		ChatTestSupport.signIn(erin);
		ChatTestSupport.signIn(owner);
		GotyeGroup group = ChatTestSupport.group("team", erin);
		ChatTestSupport.signIn(erin);

		GroupTalkInfoActivity info = open(group);
		// Action 1 is what this test uses to leave; erin is not the owner, so leaving must finish
		// the screen and empty her local group list.
		info.doAction(1);
		ChatTestSupport.idle();
		assertTrue(info.isFinishing());
		assertTrue(GotyeAPI.getInstance().getLocalGroupList().isEmpty());
	}

	@Test
	public void theOwnerLeavingHandsTheGroupToAMember() {
		String erin = ChatTestSupport.unique("erin");
		String owner = ChatTestSupport.unique("boss");
		ChatTestSupport.signIn(erin);
		ChatTestSupport.signIn(owner);
		GotyeGroup group = ChatTestSupport.group("crew", erin);

		GroupTalkInfoActivity info = open(group);
		// The owner leaves through cover_bg1 and confirms the dialog; ownership is expected to
		// pass to erin, the only other member.
		info.findViewById(R.id.cover_bg1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ChatTestSupport.idle();
		assertTrue(info.isFinishing());
		// The detail is read after signing in as erin, and the owner account must now be hers.
		ChatTestSupport.signIn(erin);
		assertEquals(erin, GotyeAPI.getInstance().getGroupDetail(group, true).getOwnerAccount());
	}

	@Test
	public void aLongNewNameReachesTheChatTitleAndTheSessionsAndGoingBackKeepsIt() {
		String bob = ChatTestSupport.unique("bob");
		ChatTestSupport.signIn(bob);
		ChatTestSupport.signIn(ChatTestSupport.unique("alice"));
		GotyeGroup group = ChatTestSupport.group("pals", bob);
		// A message is sent first so that the group has a session whose name can be checked after
		// the rename.
		GroupChatPageCopyActivity chat = Robolectric
				.buildActivity(GroupChatPageCopyActivity.class, new Intent().putExtra("group", group)).setup().get();
		((EditText) chat.findViewById(R.id.input_edit)).setText("hi");
		chat.findViewById(R.id.send_button).performClick();
		ChatTestSupport.idle();

		chat.findViewById(R.id.nav_group_info_button).performClick();
		Intent infoIntent = shadowOf(chat).getNextStartedActivity();
		// Each screen is built from the intent its predecessor started, so the extras travel along
		// the same path as in the app.
		GroupTalkInfoActivity info = Robolectric.buildActivity(GroupTalkInfoActivity.class, infoIntent).setup().get();
		ChatTestSupport.idle();
		info.findViewById(R.id.group_name_row).performClick();
		Intent renameIntent = shadowOf(info).getNextStartedActivity();
		ChangeGroupInfoActivity rename = Robolectric.buildActivity(ChangeGroupInfoActivity.class, renameIntent).setup().get();
		((EditText) rename.findViewById(R.id.cl_add_friend_remark_name_edit)).setText("Weekend hiking club");
		rename.findViewById(R.id.cl_add_friend_remark_save).performClick();
		ChatTestSupport.idle();
		// The rename result is fed back by hand, keyed by the intent that started the rename
		// screen.
		shadowOf(info).receiveResult(renameIntent, Activity.RESULT_OK, shadowOf(rename).getResultIntent());
		// The title keeps the first six characters of a long name, adds "..." and the member
		// count: "Weekend hiking club" with alice and bob gives "Weeken...(2)".
		assertEquals("Weeken...(2)", ((TextView) info.findViewById(R.id.group_info_title)).getText().toString());
		info.findViewById(R.id.group_info_back).performClick();
		// Leaving through the back button must carry the new name both to the chat title and to
		// the first session in the list.
		shadowOf(chat).receiveResult(infoIntent, Activity.RESULT_OK, shadowOf(info).getResultIntent());
		assertEquals("Weekend hiking club", ((TextView) chat.findViewById(R.id.nav_title)).getText().toString());
		assertEquals("Weekend hiking club", GotyeAPI.getInstance().getSessionList().get(0).getName());

		// back again after clearing the messages only: the name stays
		chat.findViewById(R.id.nav_group_info_button).performClick();
		infoIntent = shadowOf(chat).getNextStartedActivity();
		info = Robolectric.buildActivity(GroupTalkInfoActivity.class, infoIntent).setup().get();
		ChatTestSupport.idle();
		info.doAction(2);
		info.findViewById(R.id.group_info_back).performClick();
		shadowOf(chat).receiveResult(infoIntent, Activity.RESULT_OK, shadowOf(info).getResultIntent());
		// The chat title must still read the new name and not the group's earlier name "pals".
		assertEquals("Weekend hiking club", ((TextView) chat.findViewById(R.id.nav_title)).getText().toString());
	}
}
