/*
 * Formats times for display: a "yyyy-MM-dd HH:mm:ss" string becomes a relative label such as
 * minutes or hours ago, or else a day word or short date plus the clock time. A millisecond count
 * becomes a minutes:seconds string, and epoch milliseconds become text in the same date pattern.
 * All methods are static and share no state, and each call builds its own SimpleDateFormat.
 */
package com.talsatec.mtll.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
	/**
	 * 根据传入过来的时间字符串计算出当前时间与传入时间之间的差距 例如 1小时前 ，3小时前 等等
	 * @param update_time
	 * @return
	 */
	public static String getIntervalTime(String update_time){
		// Delegates with the year flag set to false.
		return getIntervalTime(update_time,false);
	}
	public static String getIntervalTime(String update_time,boolean isDisplayYear){
		String result = "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = format.parse(update_time);
			// 获取到时间的毫秒数
			Long update_long = date.getTime();
			Long cur_long = System.currentTimeMillis();
			// A time in the future gets the same treatment, because abs is applied below, so it
			// still gets the "前" suffix.
			int second = (int) ((cur_long - update_long) / 1000);
			String invert = "前";
			second = Math.abs(second);
			// Anything under a minute is shown as "1分钟前", never as zero. As an example, 3725
			// seconds falls in the hour band and gives 3725/3600 = 1, so the label is "1小时前".
			if (second < 60) {
				result = 1 + "分钟";
				result = result + invert;
			} else if (second < 60 * 60) {
				result = second / 60 + "分钟";
				result = result + invert;
			} else if (second < 4 * 60 * 60) {
				result = second / (60 * 60) + "小时";
				result = result + invert;
			}else{
				// From four hours on, only year, month and day are copied into a calendar, read
				// from fixed character positions. The input must therefore follow the pattern
				// exactly.
				Calendar updateCalendar = Calendar.getInstance();
				updateCalendar.set(Calendar.YEAR,Integer.valueOf(update_time.substring(0,4)));
				updateCalendar.set(Calendar.MONTH,Integer.valueOf(update_time.substring(5,7))-1);
				updateCalendar.set(Calendar.DAY_OF_MONTH,Integer.valueOf(update_time.substring(8,10)));
				Calendar curCalendar = Calendar.getInstance();
				String date_mark = "";
				// The day-of-month difference is only used when the check below finds that the
				// year and month match.
				int interval = curCalendar.get(Calendar.DAY_OF_MONTH) - updateCalendar.get(Calendar.DAY_OF_MONTH);
				if(curCalendar.get(Calendar.YEAR) == updateCalendar.get(Calendar.YEAR) &&
					curCalendar.get(Calendar.MONTH) == updateCalendar.get(Calendar.MONTH)){
					if(interval == 1){
						date_mark = "昨天";
					}else if(interval == 0){
						date_mark = "今天";
					}else if(interval == 2){
						date_mark = "前天";
					}else if(Math.abs(interval) > 2){
						// Shows a two-digit year, then month and day (characters 2 to 9).
						date_mark = update_time.substring(2,10);
					}
				}else{
					// 不是同年同月 直接显示日期
					if(isDisplayYear){
						date_mark = update_time.substring(2,10);
					}else{
						date_mark = update_time.substring(2,10);
					}

				}
				// Characters 11 to 15 are HH:mm.
				result = date_mark +" " + update_time.substring(11,16);
			}
		} catch (ParseException e) {
			// After a parse failure the method returns the empty string.
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 根据时间毫秒数 返回 mm:ss 格式的时间字符串 例如 02:45 00:45
	 * @param time
	 * @return
	 */
	public static String getTime(long time) {

		// The hour is subtracted but never printed. For example, 3,725,000 ms gives 3725 s, which
		// is hour 1, minute 2 and second 5, so the result is "02:05".
		int seconds = (int) (time / 1000);
		int hour = (int) (seconds / 3600);
		int minute = (int) ((seconds - hour * 3600) / 60);
		int second = seconds - hour * 3600 - minute * 60;
		return (minute < 10 ? "0" + minute : minute) + ":"
				+ (second < 10 ? "0" + second : second);
	}

	/**
	 * 根据传入的毫秒数返回 yyyy-MM-dd HH:mm:ss 格式的字符串
	 * @param long_time
	 * @return
     */
	public static String getCurrentTime(long long_time){
		// Formats in the JVM's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(long_time);
		String time = format.format(date);
		return time;
	}
}
