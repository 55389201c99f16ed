/*
 * Robolectric tests for StressActivity, a chat with a secretary served by the local server below.
 * Before each test a password file is written, so sending a line does not first ask for a
 * password; the last test deletes it to reach that path. waitForMessages polls until the
 * activity's messages list reaches a count. The tests then compare that list with the adapter and
 * with messageStore, which keeps the conversation in writing order.
 */
package com.talsatec.mtll.activity.stress;

import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.model.ChatMessage;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Reaches the secretary on the local server (stubs/server, api.example:9080/mtllchat). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class StressActivityTest {

	/** Glide reads this module from the manifest; named here so the single-test compile builds it too. */
	static final Class<?> GLIDE_MODULE = com.talsatec.mtll.utils.image.AppGlideModule.class;

	@Before
	public void passwordAlreadySet() {
		FileUtils.writeBytes("芝麻开门".getBytes(), PathUtils.getPasswordPath());
	}

	/**
	 * Up to 100 rounds of 100 ms, about 10 s for the server to answer. It returns silently if the
	 * count is never reached.
	 */
	static void waitForMessages(StressActivity chat, int count) throws InterruptedException {
		for (int i = 0; i < 100 && chat.messages.size() < count; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * The lists are raw, so each element is cast to ChatMessage.
	 */
	static ChatMessage at(List messages, int index) {
		return (ChatMessage) messages.get(index);
	}

	@Test
	public void aSentLineIsFollowedByTheSecretarysReply() throws Exception {
		StressActivity chat = Robolectric.buildActivity(StressActivity.class).setup().get();
		waitForMessages(chat, 1); // the welcome of a first visit
		// The assertions below show status 2 on the secretary's lines and status 1 on the user's
		// sent line.
		assertEquals(2, at(chat.messages, 0).getStatus());

		chat.inputEdit.setText("讲个笑话");
		chat.findViewById(com.talsatec.mtll.R.id.stress_send).performClick();
		waitForMessages(chat, 3);

		assertEquals(3, chat.messages.size());
		assertEquals("讲个笑话", at(chat.messages, 1).getContent());
		assertEquals(1, at(chat.messages, 1).getStatus());
		assertEquals(2, at(chat.messages, 2).getStatus());
		assertTrue(at(chat.messages, 2).getContent().length() > 0);
		assertEquals(chat.messages.size(), chat.adapter.getCount());

		// the conversation is kept in the order it was written
		List stored = chat.messageStore.load(30, 0);
		assertEquals(3, stored.size());
		assertEquals("讲个笑话", at(stored, 1).getContent());
		assertEquals(at(chat.messages, 2).getContent(), at(stored, 2).getContent());
	}

	@Test
	public void aPictureReplyOpensFullSize() throws Exception {
		StressActivity chat = Robolectric.buildActivity(StressActivity.class).setup().get();
		waitForMessages(chat, 1);
		chat.inputEdit.setText("发张图片");
		chat.sendMessage();
		waitForMessages(chat, 3);
		assertEquals(2, at(chat.messages, 2).getType());

		android.widget.LinearLayout row = (android.widget.LinearLayout) chat.adapter.getView(2, null, chat.messageList);
		row.getChildAt(1).performClick(); // the secretary's row: head, then the picture
		android.content.Intent started = org.robolectric.Shadows.shadowOf(chat).getNextStartedActivity();
		assertEquals(StressPictureActivity.class.getName(), started.getComponent().getClassName());
		StressPictureActivity picture = Robolectric.buildActivity(StressPictureActivity.class, started).setup().get();
		// loadState 1 means the full-size picture has been loaded, and imagePath must then name an
		// existing file.
		for (int i = 0; i < 100 && picture.loadState != 1; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, picture.loadState);
		assertTrue(new java.io.File(picture.imagePath).exists());
	}

	@Test
	public void theWelcomeComesOnlyOnTheFirstVisit() throws Exception {
		StressActivity first = Robolectric.buildActivity(StressActivity.class).setup().get();
		waitForMessages(first, 1);
		// The second activity shares the store. After half a second it shows only the stored
		// welcome, and the store holds no more than the first visit left.
		StressActivity second = Robolectric.buildActivity(StressActivity.class).setup().get();
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(1, second.messages.size());
		assertEquals(first.messages.size(), second.messageStore.getCount());
	}

	/**
	 * With no password file, sendMessage opens an alert dialog. answer clicks the given button of
	 * the latest one and idles the looper so the click is handled.
	 */
	static void answer(StressActivity chat, String line, int button) {
		chat.inputEdit.setText(line);
		chat.sendMessage();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void withoutPasswordACancelledQuestionSendsTheLineAndAConfirmedOneSetsThePassword() throws Exception {
		new File(PathUtils.getPasswordPath()).delete();
		StressActivity chat = Robolectric.buildActivity(StressActivity.class).setup().get();
		waitForMessages(chat, 1);
		// Negative: the line goes out as usual, so the store grows to welcome, line and reply.
		answer(chat, "你好", android.app.AlertDialog.BUTTON_NEGATIVE);
		waitForMessages(chat, 3);
		assertEquals(3, chat.messageStore.getCount());
		assertEquals(2, at(chat.messages, 2).getStatus());

		// Positive: the chat asks for the line a second time, and sending it again writes it to
		// the password file. The store count staying at 3 shows that none of these lines were
		// stored.
		answer(chat, "芝麻", android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals("请再输入一次口令进行确认。", at(chat.messages, 4).getContent());
		chat.inputEdit.setText("芝麻");
		chat.sendMessage();
		assertEquals("芝麻", FileUtils.readString(PathUtils.getPasswordPath()));
		assertEquals(3, chat.messageStore.getCount());
	}
}
