/*
 * Converts arbitrary objects to numbers leniently and date strings to display formats. The number
 * converters parse val.toString() and fall back to 0 on null or unparsable input instead of
 * throwing. The date formatters return "" for empty input and return the input unchanged when
 * parsing fails. Input dates use the full "yyyy-MM-dd HH:mm:ss" or the short "yyyy-MM-dd" pattern,
 * chosen by whether a colon appears, and output formatters are cached per pattern in a shared map.
 */
package com.talsatec.mtll.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ConvertUtil {
	/**
	 * Keeps at most one decimal digit, rounding half-up: 2.46 gives "2.5", 2.44 gives "2.4" and
	 * 3.0 gives "3".
	 */
	private static DecimalFormat df1 = new DecimalFormat("#.#");
	
	static {
		df1.setRoundingMode(RoundingMode.HALF_UP);
	}
	
	private static double convert2Double(Object val){
		double d = 0.0D;
		try{
			if (val!=null){
				// Commas are stripped first, so "1,234.5" parses as 1234.5; only this converter
				// strips them.
				Double r = Double.parseDouble( val.toString().replace(",", ""));
				if (r!=null){
					d = r;
				}
			}
		}catch(Exception e){}
		return d;
	}
	
	public static int convert2int(Object val){
		int i = 0;
		try{
			if (val!=null){
				// Parses as a double, then truncates toward zero, so "3.9" gives 3 and "-3.9"
				// gives -3. Values past the int range clamp to Integer.MAX_VALUE or MIN_VALUE, and
				// "1,000" fails and gives 0.
				Double r = Double.parseDouble( val.toString() );
				if (r!=null){
					i = r.intValue();
				}
			}
		}catch(Exception e){}
		return i;
	}
	
	public static String convert2IntString(Object val){
		int i = convert2int(val);
		String s = i + "";
		return s;
	}
	
	public static String convert2LongString(Object val){
		long l = convert2long(val);
		String s = l + "";
		return s;
	}
	
	public static String convert2NumStringWith1Suffix(Object val){
		double d = convert2Double(val);
		return df1.format(d);
	}
	
	public static long convert2long(Object val){
		long l = 0L;
		try{
			if (val!=null){
				// Strict integer parse: "3.0" and "1,000" both fail and give 0, unlike
				// convert2int.
				Long r = Long.parseLong( val.toString() );
				if (r!=null){
					l = r;
				}
			}
		}catch(Exception e){}
		return l;
	}
	
	
	// 含有时间部分的日期按此格式解析
	private static final SimpleDateFormat defaultDateFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static final SimpleDateFormat defaultDateFormateYMD = new SimpleDateFormat("yyyy-MM-dd");

	private static final Map<String, SimpleDateFormat> dateFormaters = new HashMap<String, SimpleDateFormat>();
	
	private static Date convert2Date(String date) throws ParseException {
		// A colon anywhere after the first character selects the full pattern; otherwise the
		// date-only pattern is used.
		return date.indexOf(':') > 0 ? defaultDateFormate.parse(date)
				: defaultDateFormateYMD.parse(date);
	}
	
	private static String formatDate(Date date, String formatter) {
		// A formatter is created on the first use of a pattern and then reused for every later
		// call with the same pattern string.
		SimpleDateFormat sdf = dateFormaters.get(formatter);
		if (sdf == null) {
			sdf = new SimpleDateFormat(formatter);
			dateFormaters.put(formatter, sdf);
		}
		return sdf.format(date);
	}
	
	public static String formatDataCNYMD(String date){
		if (StringUtils.isNotEmpty(date)) {
			try {
				// On a parse failure the original string is returned unchanged.
				date = formatDate(convert2Date(date),"yyyy年MM月dd日");
			} catch (Exception e) {
			}
		} else {
			date = "";
		}
		return date;
	}

	
	public static String formatDate(String date) {
		if (StringUtils.isNotEmpty(date)) {
			try {
				date = formatDate(convert2Date(date),"MM-dd HH:mm");
			} catch (Exception e) {
			}
		} else {
			date = "";
		}
		return date;
	}

	public static String formatDateWithRelative(String date) {
		if (StringUtils.isNotEmpty(date)) {
			try {
				Date dt = convert2Date(date);
				Date curDt = new Date();
				// Date.getYear compares years in the default time zone. Dates in the current year
				// show month, day and time; other years show the full date without time.
				if (dt.getYear() == curDt.getYear()){
					date = formatDate(dt,"MM-dd HH:mm");
				}else{
					date = formatDate(dt,"yyyy-MM-dd");
				}
			} catch (Exception e) {
			}
		} else {
			date = "";
		}
		return date;
	}
	

	public static String convertSecond2TimeFormat(String seconds){
		return convertSecond2TimeFormat( convert2int(seconds) );
	}
	
	/**
	 * Minutes are not wrapped into hours: 3725 s gives mm 62 and ss 5, which is "62:05", while 0
	 * or a negative value gives "00:00".
	 */
	public static String convertSecond2TimeFormat(int seconds){
		String s = "00:00";
		if (seconds<=0){
			s = "00:00";
		}else{
			String result = "";
			int ss = seconds%60;
			int mm = (seconds - ss)/60; 
			if ( mm>9 ){
				result += mm;
			}else{
				result +="0"+mm;
			}
			if ( ss>9 ){
				result +=":"+ss;
			}else{
				result +=":0"+ss;
			}
			s = result;
		}
		return s;
	}
	
	public static String convertDayHour(String text){
		// Needs at least 16 characters, or it throws StringIndexOutOfBoundsException. For
		// "yyyy-MM-dd HH:mm:ss" text it returns the "MM-dd HH:mm" part.
		return text.substring(5, 16);
	}
}
