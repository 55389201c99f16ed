/*
 * Small string checks: text that is not blank, and the shape of a mobile phone number.
 */
package com.talsatec.mtll.utils;

import java.util.regex.Pattern;

public class StringUtils {
    /** A mainland mobile number: 11 digits starting with 13-19. */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /** True for a string with something other than blanks in it. */
    public static boolean isNotEmpty(String str) {
        // trim removes every character up to the space, so tabs and newlines count as blank too.
        return str != null && str.trim().length() > 0;
    }

    public static boolean checkPhoneNum(String phone) {
        // matches needs the whole string to fit, so a "+86" prefix or spaces fail.
        return phone != null && PHONE.matcher(phone).matches();
    }
}
