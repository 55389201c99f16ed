/*
 * Pins down the two text conversions behind contact sorting: full pinyin with tone marks dropped
 * and other characters kept, and an uppercase form that keeps letters only.
 */
package com.talsatec.mtll.main.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The contact lists sort names by their pinyin and file them under its first letter. */
public class PinyinUtilsTest {

    @Test
    public void chineseBecomesToneLessPinyinOtherCharactersStay() {
        assertEquals("lisi", PinyinUtils.toPinyin("李四"));
        assertEquals("Tomzhang", PinyinUtils.toPinyin("Tom张"));
        assertEquals("lv", PinyinUtils.toPinyin("吕"));
    }

    @Test
    public void sectionLettersAreUpperCaseLettersOnly() {
        assertEquals("LISI", PinyinUtils.toPinyinLetters("李四"));
        // Digits are dropped, so "1号" keeps only the Chinese character's pinyin, and "123" leaves
        // nothing at all.
        assertEquals("HAO", PinyinUtils.toPinyinLetters("1号"));
        assertEquals("", PinyinUtils.toPinyinLetters("123"));
        assertEquals("ZS", PinyinUtils.toInitial("张三"));
        assertEquals("TOM", PinyinUtils.toInitial("Tom"));
    }
}
