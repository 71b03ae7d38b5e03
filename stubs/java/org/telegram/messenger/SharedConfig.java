// Stand-in for the framework's app-wide settings: the local passcode, auto-lock and screen capture in the app's preferences; font size.
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Holds the passcode and lock state in static fields, read from preferences once when the class
 * loads and written back only by saveConfig; checkPasscode compares against whatever hash the
 * field holds at that moment.
 */
public class SharedConfig {
    public static String passcodeHash = "";
    public static byte[] passcodeSalt = new byte[0];
    public static int passcodeType;
    public static long passcodeRetryInMs;
    public static int badPasscodeTries;
    public static boolean appLocked;
    public static int lastPauseTime;
    public static int autoLockIn = 60 * 60;
    public static boolean isWaitingForPasscodeEnter;
    public static boolean allowScreenCapture;
    public static int fontSize = 16;

    static {
        loadConfig();
    }

    private static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("sharedconfig", Context.MODE_PRIVATE);
    }

    private static void loadConfig() {
        if (ApplicationLoader.applicationContext == null) {
            return;
        }
        SharedPreferences preferences = preferences();
        passcodeHash = preferences.getString("passcodeHash", "");
        String salt = preferences.getString("passcodeSalt", "");
        passcodeSalt = salt.isEmpty() ? new byte[0] : Base64.decode(salt, Base64.DEFAULT);
        passcodeType = preferences.getInt("passcodeType", 0);
        passcodeRetryInMs = preferences.getLong("passcodeRetryInMs", 0);
        badPasscodeTries = preferences.getInt("badPasscodeTries", 0);
        appLocked = preferences.getBoolean("appLocked", false);
        lastPauseTime = preferences.getInt("lastPauseTime", 0);
        autoLockIn = preferences.getInt("autoLockIn", 60 * 60);
        allowScreenCapture = preferences.getBoolean("allowScreenCapture", false);
    }

    /** Whether the code hashes, with the saved salt on both sides, to the saved passcode hash. */
    public static boolean checkPasscode(String passcode) {
        if (passcodeHash.isEmpty() || passcode == null) {
            return false;
        }
        byte[] code = passcode.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] bytes = new byte[32 + code.length];
        System.arraycopy(passcodeSalt, 0, bytes, 0, Math.min(16, passcodeSalt.length));
        System.arraycopy(code, 0, bytes, 16, code.length);
        System.arraycopy(passcodeSalt, 0, bytes, code.length + 16, Math.min(16, passcodeSalt.length));
        return passcodeHash.equals(Utilities.bytesToHex(Utilities.computeSHA256(bytes, 0, bytes.length)));
    }

    public static void saveConfig() {
        preferences().edit()
                .putString("passcodeHash", passcodeHash)
                .putString("passcodeSalt", passcodeSalt.length > 0 ? Base64.encodeToString(passcodeSalt, Base64.DEFAULT) : "")
                .putInt("passcodeType", passcodeType)
                .putLong("passcodeRetryInMs", passcodeRetryInMs)
                .putInt("badPasscodeTries", badPasscodeTries)
                .putBoolean("appLocked", appLocked)
                .putInt("lastPauseTime", lastPauseTime)
                .putInt("autoLockIn", autoLockIn)
                .putBoolean("allowScreenCapture", allowScreenCapture)
                .apply();
    }
}
