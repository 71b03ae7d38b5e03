/*
 * Picks the first candidate that, trimmed and upper-cased in the root locale, matches a decoded
 * pattern; label falls back to a decoded placeholder when none matches.
 */
package org.telegram.ui;

import apkmanager.stringen.v1.StringDecoder;

import java.util.Locale;

final class GatDisplayUid {
    private GatDisplayUid() {
    }

    static String value(String... candidates) {
        // Null candidates are skipped, and when nothing matches the result is "".
        for (String raw : candidates) {
            if (raw != null) {
                final String value = raw.trim().toUpperCase(Locale.ROOT);
                if (value.matches(StringDecoder.decodeString("").intern())) {
                    return value;
                }
            }
        }
        return "";
    }

    static String label(String raw) {
        final String uid = value(raw);
        return uid.isEmpty() ? StringDecoder.decodeString("").intern() : uid;
    }
}
