/*
 * getTimeLabel moves a message time back to the start of its slot and hands that to format. format
 * picks a pattern by comparing the calendar day with now, in the default time zone.
 */
package com.talsatec.mtll.main.manager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Time labels of a chat. Messages are put in five-minute slots counted from the first message of the
 * list; each message's label is the start of its slot, so messages of one slot share a label and the
 * list shows a label only where it changes. Dates are in seconds, as GotyeMessage gives them.
 */
public class ChatTimeUtil {

	/** Length of one slot, in seconds. */
	public static final long SLOT = 5 * 60;

	public static String getTimeLabel(long firstDate, long date) {
		// For example, with first 1000 and date 1650: 650 / 300 = 2 slots, so the label time is
		// 1600. A date before the first message is used as it is. The * 1000 then turns seconds
		// into milliseconds.
		long slotStart = date >= firstDate ? firstDate + (date - firstDate) / SLOT * SLOT : date;
		return format(slotStart * 1000L, System.currentTimeMillis());
	}

	/** "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm". */
	static String format(long millis, long now) {
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now);
		String pattern;
		if (sameDay(time, today)) {
			pattern = "HH:mm";
		} else {
			// From here on, today holds the day before now, so the year check below compares
			// against that day's year.
			today.add(Calendar.DAY_OF_YEAR, -1);
			if (sameDay(time, today)) {
				pattern = "昨天 HH:mm";
			} else if (time.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
				pattern = "MM-dd HH:mm";
			} else {
				pattern = "yyyy-MM-dd HH:mm";
			}
		}
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
