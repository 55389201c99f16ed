/*
 * Follows a name card from the friend picker into a chat. hank has gina as his one friend, opens a
 * chat with ivan, picks gina in NameCardActivity and sends her as a card. The picker's result
 * intent is parsed with CardMessageUtil and then handed back to the chat, and the last row of the
 * chat adapter must read as a card.
 */
package com.talsatec.mtll.privatechat.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeUser;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.main.manager.message.CardMessageUtil;
import com.talsatec.mtll.main.model.CardInfo;
import com.talsatec.mtll.privatechat.adapter.ChatMessageRows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class NameCardActivityTest {

	@Test
	public void aPickedFriendIsSentAsANameCard() {
		String gina = ChatTestSupport.unique("gina");
		String hank = ChatTestSupport.unique("hank");
		String ivan = ChatTestSupport.unique("ivan");
		ChatTestSupport.signIn(gina);
		ChatTestSupport.signIn(ivan);
		ChatTestSupport.signIn(hank);
		// hank, the last to sign in, asks for gina as a friend, so she is the single entry the
		// picker is expected to list.
		GotyeAPI.getInstance().reqAddFriend(new GotyeUser(gina));
		ChatTestSupport.idle();

		ChatPageActivity chat = ChatPageActivityTest.chatWith(ivan);
		chat.findViewById(R.id.button_card).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivity();
		NameCardActivity cards = Robolectric.buildActivity(NameCardActivity.class, pick).setup().get();
		ListView list = (ListView) cards.findViewById(R.id.list_view2);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent card = shadowOf(cards).getResultIntent();
		CardInfo info = CardMessageUtil.parse(card.getStringExtra("card_info"));
		// A card picked here has type "4" and carries the picked user's id.
		assertEquals("4", info.getType());
		assertEquals(gina, info.getUserId());

		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, card);
		ChatTestSupport.idle();
		// The expected row text is the card prefix followed by the nickname, which the test
		// expects to be "nick-" plus the user id.
		assertEquals("[名片] nick-" + gina, ChatMessageRows.text(
				(com.gotye.api.GotyeMessage) chat.messageAdapter.getItem(chat.messageAdapter.getCount() - 1)));
	}
}
