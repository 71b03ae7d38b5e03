/*
 * Stores a selected game and an idle-reset interval for each activated account in slots 0 to 3, in
 * one private SharedPreferences file. Keys begin with a prefix built from the slot and the client
 * user id. On background, each account that already has a certain key gets a timestamp. On
 * foreground, any account idle longer than its interval has its selection overwritten, and its
 * timestamp is removed. getSelectedGame applies the same expiry and validity checks when reading.
 * Only the currently selected account can write, and registerLifecycle must run once to hook these
 * steps to app visibility.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.SharedPreferences;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.ui.Components.ForegroundDetector;

public final class GatYataiSelectionState {
    /**
     * Four hours, which is 14400 seconds. It is used when no interval is stored and when a
     * requested interval is out of range.
     */
    public static final long DEFAULT_IDLE_RESET_SECONDS = 4L * 60L * 60L;

    /**
     * Set on the first registration and never cleared, so the listener is added at most once per
     * process.
     */
    private static boolean lifecycleRegistered;

    private GatYataiSelectionState() {
    }

    static void becameBackground(long nowMs) {
        SharedPreferences preferences = preferences();
        SharedPreferences.Editor editor = preferences.edit();
        for (int accountNum = 0; accountNum < 4; accountNum++) {
            String prefix = prefix(accountNum);
            // A null prefix means the slot is out of range, the client is not activated, or the id
            // is not positive.
            if (prefix == null || !preferences.contains(prefix + StringDecoder.decodeString("").intern())) {
                continue;
            }
            editor.putLong(prefix + StringDecoder.decodeString("").intern(), nowMs);
        }
        // commit writes synchronously, so the timestamp is stored before this call returns.
        editor.commit();
    }

    static void becameForeground(long nowMs) {
        SharedPreferences preferences = preferences();
        SharedPreferences.Editor editor = preferences.edit();
        for (int accountNum = 0; accountNum < 4; accountNum++) {
            String prefix = prefix(accountNum);
            if (prefix == null || !preferences.contains(prefix + StringDecoder.decodeString("").intern())) {
                continue;
            }
            // Expiry must be checked before the removal below, since it reads the stored
            // background time. The preferences object still shows the old values until the editor
            // is applied.
            if (expired(preferences, prefix, nowMs)) {
                editor.putString(prefix + StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            }
            editor.remove(prefix + StringDecoder.decodeString("").intern());
        }
        editor.apply();
    }

    // True once the stored background time is older than the idle reset interval.
    private static boolean expired(SharedPreferences preferences, String prefix, long nowMs) {
        long lastBackgroundMs = preferences.getLong(prefix + StringDecoder.decodeString("").intern(), 0L);
        long idleResetSeconds = preferences.getLong(prefix + "", DEFAULT_IDLE_RESET_SECONDS);
        // For example, a background time of 1,000,000 ms with 14400 s expires once now is at least
        // 15,400,000. A zero or absent time never expires, and neither does a clock that has moved
        // backwards.
        return lastBackgroundMs > 0 && nowMs >= lastBackgroundMs && nowMs - lastBackgroundMs >= idleResetSeconds * 1000L;
    }

    public static String getSelectedGame(int accountNum) {
        return getSelectedGame(accountNum, System.currentTimeMillis());
    }

    /**
     * Reading has a side effect: an expired selection is reset in storage before the fallback
     * value is returned.
     */
    static String getSelectedGame(int accountNum, long nowMs) {
        String prefix = prefix(accountNum);
        String empty = StringDecoder.decodeString("").intern();
        if (prefix == null) {
            return empty;
        }
        SharedPreferences preferences = preferences();
        if (expired(preferences, prefix, nowMs)) {
            preferences.edit().putString(prefix + "", empty).apply();
            return empty;
        }
        String selected = preferences.getString(prefix + "", empty);
        return validGame(selected) ? selected : empty;
    }

    public static boolean isCurrentUser(int accountNum, long userId) {
        return accountNum >= 0 && accountNum < 4 &&
            accountNum == UserConfig.selectedAccount &&
            userId > 0 &&
            UserConfig.getInstance(accountNum).isClientActivated() &&
            UserConfig.getInstance(accountNum).getClientUserId() == userId;
    }

    private static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences(
                StringDecoder.decodeString("").intern(),
                Activity.MODE_PRIVATE
        );
    }

    private static String prefix(int accountNum) {
        if (accountNum < 0 || accountNum >= 4) {
            return null;
        }
        UserConfig userConfig = UserConfig.getInstance(accountNum);
        if (!userConfig.isClientActivated() || userConfig.getClientUserId() <= 0) {
            return null;
        }
        // Including the user id means a different user in the same slot gets separate entries.
        return accountNum + StringDecoder.decodeString("").intern() + userConfig.getClientUserId() + StringDecoder.decodeString("").intern();
    }

    public static void registerLifecycle(ForegroundDetector foregroundDetector) {
        if (lifecycleRegistered) {
            return;
        }
        lifecycleRegistered = true;
        foregroundDetector.addListener(new ForegroundDetector.Listener() {
            @Override
            public void onBecameForeground() {
                becameForeground(System.currentTimeMillis());
            }

            @Override
            public void onBecameBackground() {
                becameBackground(System.currentTimeMillis());
            }
        });
    }

    /**
     * This is ignored silently for non-current users or invalid games. isCurrentUser enforces the
     * same checks as prefix, so the prefix is non-null here.
     */
    public static void selectGame(int accountNum, long userId, String game) {
        if (isCurrentUser(accountNum, userId) && validGame(game)) {
            preferences().edit().putString(prefix(accountNum) + StringDecoder.decodeString("").intern(), game).apply();
        }
    }

    public static void updateIdleResetSeconds(int accountNum, long userId, long seconds) {
        if (!isCurrentUser(accountNum, userId)) {
            return;
        }
        // For example, -5 or 0 becomes 14400, while 3600 stays 3600. The upper bound keeps seconds
        // * 1000 in expired well inside the long range.
        long idleResetSeconds = seconds > 0 && seconds <= Integer.MAX_VALUE ? seconds : DEFAULT_IDLE_RESET_SECONDS;
        preferences().edit().putLong(prefix(accountNum) + StringDecoder.decodeString("").intern(),
            idleResetSeconds).apply();
    }

    /**
     * A null value never matches, because equals returns false for null.
     */
    private static boolean validGame(String game) {
        return StringDecoder.decodeString("").intern().equals(game) ||
            StringDecoder.decodeString("").intern().equals(game) ||
            StringDecoder.decodeString("").intern().equals(game) ||
            StringDecoder.decodeString("").intern().equals(game) ||
            StringDecoder.decodeString("").intern().equals(game) ||
            StringDecoder.decodeString("").intern().equals(game) ||
            StringDecoder.decodeString("").intern().equals(game);
    }
}
