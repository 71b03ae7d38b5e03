// Stand-in for the framework's utilities: background queues, randomness, hashing and number parsing.
package org.telegram.messenger;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Shared static helpers: one background queue and one random source for all callers, SHA-256 and
 * MD5 digests turned to hex, and digit-only number parsing.
 */
public class Utilities {
    public static final DispatchQueue globalQueue = new DispatchQueue("globalQueue");
    public static final SecureRandom random = new SecureRandom();

    public interface Callback<T> {
        void run(T arg);
    }

    public interface CallbackReturn<Arg, ReturnType> {
        ReturnType run(Arg arg);
    }

    public static byte[] computeSHA256(byte[] data) {
        return computeSHA256(data, 0, data.length);
    }

    public static byte[] computeSHA256(byte[] data, int offset, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data, offset, length);
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String MD5(String text) {
        if (text == null) {
            return null;
        }
        try {
            return bytesToHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))).toLowerCase();
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    /** The number formed by the digits of the text (with a leading minus), 0 when there are none or it overflows. */
    public static long parseLong(CharSequence text) {
        if (text == null) {
            return 0;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9' || c == '-' && digits.length() == 0) {
                digits.append(c);
            }
        }
        try {
            return Long.parseLong(digits.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
