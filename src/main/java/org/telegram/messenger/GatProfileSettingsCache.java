/*
 * Caches three profile strings per account in a private SharedPreferences file whose name is a
 * prefix followed by the account id. save writes a ready flag and the strings, turning null into
 * an empty string; load returns null until save has set that flag, then wraps the strings in an
 * immutable Snapshot.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import apkmanager.stringen.v1.StringDecoder;

public final class GatProfileSettingsCache {
    private static final String KEY_READY = "";
    private static final String KEY_NICKNAME = "";
    private static final String KEY_ZODIAC = "";
    private static final String KEY_REGION = "";

    private GatProfileSettingsCache() {
    }

    public static Snapshot load(int accountId) {
        final SharedPreferences preferences = preferences(accountId);
        // Without the ready flag there is no cached profile, so callers get null rather than a
        // Snapshot of empty strings.
        if (!preferences.getBoolean(StringDecoder._se_v1("").intern(), false)) {
            return null;
        }
        return new Snapshot(
                preferences.getString(StringDecoder._se_v1("").intern(), ""),
                preferences.getString(StringDecoder._se_v1("").intern(), ""),
                preferences.getString(StringDecoder._se_v1("").intern(), ""));
    }

    private static SharedPreferences preferences(int accountId) {
        // One file per account: account 3 uses the prefix followed by "3"; MODE_PRIVATE limits
        // access to this app.
        return ApplicationLoader.applicationContext.getSharedPreferences(
                new StringBuilder(
                        StringDecoder._se_v1("").intern())
                        .append(accountId)
                        .toString(),
                Context.MODE_PRIVATE);
    }

    public static void save(int accountId, String nickname, String zodiac, String region) {
        preferences(accountId).edit()
                .putBoolean(StringDecoder._se_v1("").intern(), true)
                .putString(StringDecoder._se_v1("").intern(), value(nickname))
                .putString(StringDecoder._se_v1("").intern(), value(zodiac))
                .putString(StringDecoder._se_v1("").intern(), value(region))
                .apply();
    }

    /**
     * Keeps stored strings non-null, so a loaded Snapshot field is never null.
     */
    private static String value(String value) {
        return value == null ? "" : value;
    }

    public static final class Snapshot {
        public final String nickname;
        public final String zodiac;
        public final String region;

        private Snapshot(String nickname, String zodiac, String region) {
            this.nickname = nickname;
            this.zodiac = zodiac;
            this.region = region;
        }
    }
}
