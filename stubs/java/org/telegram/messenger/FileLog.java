// Stand-in for the framework's logger: writes to the Android log.
package org.telegram.messenger;

import android.util.Log;

/**
 * This always logs, whereas the real FileLog logs only when logs are enabled.
 */
public class FileLog {
    private static final String TAG = "tmessages";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void e(Throwable e) {
        Log.e(TAG, "", e);
    }

    public static void e(String message, Throwable e) {
        Log.e(TAG, String.valueOf(message), e);
    }
}
