/*
 * Checks ChatTimeUtil's two views of time. getTimeLabel groups messages into five-minute slots
 * counted from the first message. format shows only the time for today, a prefix for yesterday,
 * and the full date further back.
 */
package com.talsatec.mtll.main.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatTimeUtilTest {

	@Test
	public void messagesOfOneFiveMinuteSlotShareTheirLabel() {
		// getTimeLabel is given seconds, while format below takes milliseconds.
		long first = System.currentTimeMillis() / 1000 - 3600;
		String label = ChatTimeUtil.getTimeLabel(first, first);
		assertEquals(label, ChatTimeUtil.getTimeLabel(first, first + 299));
		// 300 s is the first second of the next slot, since 299 s still shares the first label.
		assertNotEquals(label, ChatTimeUtil.getTimeLabel(first, first + 300));
		// the slot starts at the first message, not at the clock's five minutes
		assertEquals(ChatTimeUtil.getTimeLabel(first, first + 300), ChatTimeUtil.getTimeLabel(first, first + 599));
	}

	@Test
	public void theLabelSaysTheDayWhenItIsNotToday() {
		long now = 1765800000000L; // a fixed "now"
		// The expected strings use SimpleDateFormat with the default zone and locale, so they
		// match however the test machine is set.
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now - 60000)), ChatTimeUtil.format(now - 60000, now));
		assertEquals("昨天 " + new SimpleDateFormat("HH:mm").format(new Date(now - 86400000L)),
				ChatTimeUtil.format(now - 86400000L, now));
		// 400 days back is neither today nor yesterday, so year, month and day are all expected.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(now - 400 * 86400000L)),
				ChatTimeUtil.format(now - 400 * 86400000L, now));
	}
}
