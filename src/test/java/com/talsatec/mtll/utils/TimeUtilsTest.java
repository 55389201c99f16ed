/*
 * Checks the relative texts of TimeUtils.getIntervalTime for times minutes or hours back, the date
 * form for older times and empty text for input that does not parse.
 */
package com.talsatec.mtll.utils;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class TimeUtilsTest {

	private static String ago(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - millis));
	}

	@Test
	public void recentTimesReadAsMinutesAndHoursAgo() {
		// Ten seconds back still reads as one minute; 5 min 5 s as five minutes; 2 h 1 min as two
		// hours, so leftover smaller units are dropped.
		assertEquals("1分钟前", TimeUtils.getIntervalTime(ago(10_000)));
		assertEquals("5分钟前", TimeUtils.getIntervalTime(ago(5 * 60_000 + 5_000)));
		assertEquals("2小时前", TimeUtils.getIntervalTime(ago(2 * 3600_000 + 60_000)));
	}

	@Test
	public void olderTimesShowDateAndClock() {
		// Older times show a two-digit year, month, day and hour:minute, without seconds.
		assertEquals("15-03-02 08:09", TimeUtils.getIntervalTime("2015-03-02 08:09:10"));
	}

	@Test
	public void unparsableTimeGivesEmptyText() {
		assertEquals("", TimeUtils.getIntervalTime("yesterday"));
	}
}
