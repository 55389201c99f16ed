/*
 * Drives the one-to-one chat screen using the IM client and the app's user store. Several users
 * sign in one after another in the same process, so the last sign-in decides whose view the
 * screens show. The tests send a text and a picture and check the partner's unread session, feed
 * incoming messages straight into the screen's delegate, and open a chat from a nearby profile
 * seeded on the server.
 */
package com.talsatec.mtll.privatechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeChatTarget;
import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeMessageType;
import com.gotye.api.GotyeUser;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.nativecode.NearMessagesVo;
import com.talsatec.mtll.nearman.activity.FriendInformatioActivity;
import com.talsatec.mtll.nearman.activity.FriendInformatioActivityTest;
import com.talsatec.mtll.views.login.LoginActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class ChatPageActivityTest {

	/**
	 * Passes the partner as a GotyeUser extra and idles once, so setup callbacks are delivered
	 * before the test looks at the screen.
	 */
	static ChatPageActivity chatWith(String user) {
		Intent intent = new Intent().putExtra("user", new GotyeUser(user));
		ChatPageActivity chat = Robolectric.buildActivity(ChatPageActivity.class, intent).setup().get();
		ChatTestSupport.idle();
		return chat;
	}

	/**
	 * Writes an 8×8 PNG with a unique name into the cache and returns its absolute path, the form
	 * a gallery pick carries.
	 */
	static String picture() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + System.nanoTime() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getAbsolutePath();
	}

	@Test
	public void aTextAndAPictureShowInTheChatAndInThePartnersSessions() throws Exception {
		String bob = ChatTestSupport.unique("bob");
		String alice = ChatTestSupport.unique("alice");
		ChatTestSupport.signIn(bob);
		// The second sign-in becomes the current user, so the chat below is sent from it to the
		// first user.
		ChatTestSupport.signIn(alice);

		ChatPageActivity chat = chatWith(bob);
		((EditText) chat.findViewById(R.id.input_text_content)).setText("hello bob");
		chat.findViewById(R.id.button_send_text).performClick();

		ImageItem item = new ImageItem();
		item.setPath(picture());
		ArrayList<ImageItem> picked = new ArrayList<ImageItem>();
		picked.add(item);
		// Imitates the picker's reply: a serializable list of ImageItem under the Gallery key.
		Intent result = new Intent().putExtra("Gallery", picked);
		chat.findViewById(R.id.button_from_gallery).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivity();
		assertEquals(ChatPageSelectImgActivity.class.getName(), pick.getComponent().getClassName());
		// Feeding the result back directly skips the picker screen, which
		// ChatPageSelectImgActivityTest covers.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, result);
		ChatTestSupport.idle();

		ListView list = (ListView) chat.findViewById(R.id.message_list);
		// One text and one picture, in send order; sending the text also clears the input field.
		assertEquals(2, chat.messageAdapter.getCount());
		assertEquals("", ((EditText) chat.findViewById(R.id.input_text_content)).getText().toString());
		assertEquals(GotyeMessageType.GotyeMessageTypeImage,
				((GotyeMessage) chat.messageAdapter.getItem(1)).getType());
		// Row 0 is rendered to check that one's own message uses the right-hand text view.
		TextView first = (TextView) chat.messageAdapter.getView(0, null, list).findViewById(R.id.chat_msg_right_text);
		assertEquals("hello bob", first.getText().toString());

		// bob signs in: alice's chat is in his sessions with two unread messages, the last one a picture
		ChatTestSupport.signIn(bob);
		List<GotyeChatTarget> sessions = GotyeAPI.getInstance().getSessionList();
		assertEquals(alice, sessions.get(0).getName());
		// Both messages count as unread, because the receiver never had the chat open.
		assertEquals(2, GotyeAPI.getInstance().getUnreadMessageCount(sessions.get(0)));

		TempSessionsActivity temp = Robolectric.buildActivity(TempSessionsActivity.class).setup().get();
		ChatTestSupport.idle();
		NearMessagesVo row = (NearMessagesVo) temp.adapter.getItem(0);
		assertEquals(alice, row.getName());
		assertEquals(2, row.getCount());
		// The session row shows a fixed picture label, because the picture was sent last.
		assertEquals("图片消息", row.getMsgContent());
	}

	@Test
	public void messagesFromThePartnerArriveAndHiddenCardsStayOut() {
		String carol = ChatTestSupport.unique("carol");
		String dave = ChatTestSupport.unique("dave");
		ChatTestSupport.signIn(carol);
		ChatTestSupport.signIn(dave);
		ChatPageActivity chat = chatWith(carol);

		// carol writes while dave's chat is open: it arrives through the cloud's callback
		GotyeAPI api = GotyeAPI.getInstance();
		GotyeMessage incoming = GotyeMessage.createTextMessage(new GotyeUser(carol), new GotyeUser(dave), "hi dave");
		chat.delegate.onReceiveMessage(incoming);
		// A JSON body of type 30 with a userId, the kind the test name calls a hidden card; the
		// screen leaves it out, so the count stays at 1.
		GotyeMessage card = GotyeMessage.createTextMessage(new GotyeUser(carol), new GotyeUser(dave),
				"{\"type\":\"30\",\"userId\":\"" + carol + "\"}");
		chat.delegate.onReceiveMessage(card);
		assertEquals(1, chat.messageAdapter.getCount());
		assertEquals("hi dave", ((GotyeMessage) chat.messageAdapter.getItem(0)).getText());

		// a message for another chat does not show here
		chat.delegate.onReceiveMessage(GotyeMessage.createTextMessage(new GotyeUser("someone-else"), new GotyeUser(dave), "x"));
		assertEquals(1, chat.messageAdapter.getCount());
		// The signed-in user is still online after the deliveries; isOnline reports that as 1.
		assertTrue(api.isOnline() == 1);
	}

	@Test
	public void aNearbyPersonsChatIsTitledWithTheirNameAndTakesAMessage() throws Exception {
		String rose = ChatTestSupport.unique("rose"); // known only from the server
		// Seeds nickname and gender on the server through the shared signed-request helper.
		FriendInformatioActivityTest.send("http://sns.chatapp.example/usr/umui", rose, "nn=Rose&g=2");
		ChatTestSupport.signIn(ChatTestSupport.unique("me"));
		FriendInformatioActivity page = Robolectric.buildActivity(FriendInformatioActivity.class,
				new Intent().putExtra("userid", rose).putExtra("from", "nearby")).setup().get();
		TextView nickname = (TextView) page.findViewById(R.id.nearman_info_friend_detial_nickname);
		// The profile loads asynchronously, so the chat button is pressed only once the nickname
		// shows.
		LoginActivityTest.waitUntil(() -> "Rose".equals(nickname.getText().toString()));
		page.findViewById(R.id.nearman_info_friend_detial_chat_button).performClick();

		// The chat is built from the intent the profile started, so its title comes from what the
		// profile passed on.
		ChatPageActivity chat = Robolectric.buildActivity(ChatPageActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
		ChatTestSupport.idle();
		assertEquals("Rose", ((TextView) chat.findViewById(R.id.text_title)).getText().toString());
		((EditText) chat.findViewById(R.id.input_text_content)).setText("hello rose");
		chat.findViewById(R.id.button_send_text).performClick();
		assertEquals(1, chat.messageAdapter.getCount());

		TempSessionsActivity temp = Robolectric.buildActivity(TempSessionsActivity.class).setup().get();
		ChatTestSupport.idle();
		// The session list shows the server nickname, not the id.
		assertEquals("Rose", ((NearMessagesVo) temp.adapter.getItem(0)).getNickName());
	}
}
