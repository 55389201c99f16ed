/*
 * Converts text one char at a time: readingOf asks pinyin4j for the readings of a char under the
 * shared FORMAT and keeps the first, and the three public methods build on it. A char with no
 * reading, such as a letter, digit or space, is kept unchanged.
 */
package com.talsatec.mtll.main.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of names, for sorting the contact lists and their letter sections: a Chinese character
 * becomes its (first) reading without tone, any other character stays as it is.
 */
public class PinyinUtils {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so 绿 reads "lv" and the key stays ASCII.
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/** "zhang" for 张; null for a character that is not Chinese. */
	private static String readingOf(char c) {
		try {
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			// A character with several readings, such as 行, always takes whichever reading the
			// library lists first.
			return readings != null && readings.length > 0 ? readings[0] : null;
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			throw new IllegalStateException(e);
		}
	}

	/** The sort key of a name: "李四" -> "lisi", "Tom张" -> "Tomzhang". */
	public static String toPinyin(String text) {
		StringBuilder pinyin = new StringBuilder();
		for (char c : text.toCharArray()) {
			String reading = readingOf(c);
			pinyin.append(reading != null ? reading : String.valueOf(c));
		}
		return pinyin.toString();
	}

	/** Only the letters of the pinyin, upper case: "李四" -> "LISI", "1号" -> "HAO"; "" when there are none. */
	public static String toPinyinLetters(String text) {
		return toPinyin(text).replaceAll("[^A-Za-z]", "").toUpperCase();
	}

	/** The first letter of each character's pinyin, upper case: "李四" -> "LS", "Tom" -> "TOM". */
	public static String toInitial(String text) {
		StringBuilder initials = new StringBuilder();
		for (char c : text.toCharArray()) {
			String reading = readingOf(c);
			// A non-Chinese char is kept whole, so digits stay: "1号" gives "1H", while
			// toPinyinLetters drops the 1.
			initials.append(reading != null ? reading.charAt(0) : c);
		}
		return initials.toString().toUpperCase();
	}
}
