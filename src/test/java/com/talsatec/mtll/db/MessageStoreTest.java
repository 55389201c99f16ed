/*
 * Exercises MessageStore on the Robolectric application's database. insert returns an id, getCount
 * gives the total, and load(limit, offset) returns a page of lines in insertion order. Each test
 * builds its own store from the shared context field.
 */
package com.talsatec.mtll.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.talsatec.mtll.model.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a minimal line: only the content differs between calls, while user type and time are
	 * fixed at 1 and 1000.
	 */
	private static ChatMessage line(String text) {
		ChatMessage m = new ChatMessage();
		m.setContent(text);
		m.setUserType(1);
		m.setTime(1000L);
		return m;
	}

	@Test
	public void linesAreStoredAndPagedOldestFirst() {
		MessageStore store = new MessageStore(context);
		for (int i = 0; i < 5; i++) {
			store.insert(line("m" + i));
		}
		assertEquals(5, store.getCount());
		// Asks for 2 rows from offset 5 - 2 = 3 and gets m3 then m4. The offset therefore counts
		// from the oldest line, and rows come back oldest first.
		List page = store.load(2, store.getCount() - 2);
		assertEquals("m3", ((ChatMessage) page.get(0)).getContent());
		assertEquals("m4", ((ChatMessage) page.get(1)).getContent());
	}

	@Test
	public void aNegativeOffsetShortensTheFirstPage() {
		MessageStore store = new MessageStore(context);
		store.insert(line("a"));
		store.insert(line("b"));
		// 2 stored, a page of 20 asked for at 2 - 0 - 20: the whole conversation.
		List page = store.load(20, store.getCount() - 20);
		assertEquals(2, page.size());
		assertEquals("a", ((ChatMessage) page.get(0)).getContent());
	}

	@Test
	public void theStatusOfAStoredLineChanges() {
		MessageStore store = new MessageStore(context);
		// The id that insert returns is the key updateStatus expects. load(1, 0) then reads the
		// only line back to see its new status.
		int id = store.insert(line("x"));
		store.updateStatus(id, 1);
		assertEquals(1, ((ChatMessage) store.load(1, 0).get(0)).getStatus());
	}
}
