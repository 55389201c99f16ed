/*
 * Hashes a string's UTF-8 bytes with MD5 and formats the 16 digest bytes as lower-case hex.
 */
package com.talsatec.mtll.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    /** The MD5 of the UTF-8 bytes as 32 lower-case hex digits. */
    public static String encrypt32(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // The mask turns a negative byte into 0..255, so -1 becomes 255 and prints "ff",
                // always as two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5; wrapping the exception keeps the method free
            // of a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
