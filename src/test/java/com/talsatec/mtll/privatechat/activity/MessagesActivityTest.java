package com.talsatec.mtll.privatechat.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.main.user.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class MessagesActivityTest {

	@Test
	public void listsOnlyFriendRequestsAndClearsThem() {
		String jane = ChatTestSupport.unique("jane");
		ChatTestSupport.signIn(jane);
		String me = UserManager.getCurrentUser().getUserId();
		MTApplication.getFileCache().saveMessage("kim", me, "{\"type\":\"30\",\"userId\":\"kim\",\"nickname\":\"Kim\"}", 1L);
		MTApplication.getFileCache().saveMessage("lee", me, "{\"type\":\"4\",\"userId\":\"x\"}", 2L);
		MTApplication.getFileCache().saveMessage("lee", me, "plain text", 3L);
		MTApplication.getFileCache().saveMessage("kim", "someone-else", "{\"type\":\"30\"}", 4L);

		MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		ListView list = (ListView) messages.findViewById(R.id.list_view);
		assertEquals(1, list.getAdapter().getCount());

		messages.findViewById(R.id.IDR_HEAD_CREATE).performClick();
		assertEquals(0, list.getAdapter().getCount());
	}
}
