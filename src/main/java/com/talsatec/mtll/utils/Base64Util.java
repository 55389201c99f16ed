/*
 * Encodes a string as Base64 of its UTF-8 bytes; NO_WRAP keeps line breaks out of the result.
 */
package com.talsatec.mtll.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Util {
    /** Base64 of the UTF-8 bytes, on one line. */
    public static String getBase64(String str) {
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
