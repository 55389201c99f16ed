/*
 * Checks that the group list screen shows only the groups the signed-in user belongs to, and that
 * tapping a row opens the group chat for that group. Two users sign in one after the other through
 * ChatTestSupport and each creates a group, so the list must filter by membership and not show
 * every group that exists.
 */
package com.talsatec.mtll.privatechat.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.gotye.api.GotyeGroup;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class GroupMessagesActivityTest {

	@Test
	public void listsMyGroupsAndOpensTheOneTapped() {
		String mia = ChatTestSupport.unique("mia");
		String ned = ChatTestSupport.unique("ned");
		// ned signs in first and creates a group without mia, which mia's list must leave out.
		ChatTestSupport.signIn(ned);
		ChatTestSupport.group("not mine");
		ChatTestSupport.signIn(mia);
		GotyeGroup group = ChatTestSupport.group("mine", ned);

		GroupMessagesActivity groups = Robolectric.buildActivity(GroupMessagesActivity.class).setup().get();
		// The count is read only after idling, so it reflects what the screen loaded after setup.
		ChatTestSupport.idle();
		ListView list = (ListView) groups.findViewById(R.id.list_view);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent chat = shadowOf(groups).getNextStartedActivity();
		assertEquals(GroupChatPageCopyActivity.class.getName(), chat.getComponent().getClassName());
		// IDs are compared instead of objects, so the check holds whether or not the extra comes
		// back as the same instance.
		assertEquals(group.getGroupID(), ((GotyeGroup) chat.getSerializableExtra("group")).getGroupID());
	}
}
