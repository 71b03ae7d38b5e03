// Stand-in for the framework's localisation: the app's string resources and dates in the device's locale.
package org.telegram.messenger;

import android.text.format.DateUtils;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

public class LocaleController {
    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }

    /** A date (unix seconds) with its time; today's dates show the time alone when asked to. */
    public static String formatDateTime(long date, boolean useToday) {
        long millis = date * 1000L;
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (!useToday || !DateUtils.isToday(millis)) {
            flags |= DateUtils.FORMAT_SHOW_DATE;
        }
        return DateUtils.formatDateTime(ApplicationLoader.applicationContext, millis, flags);
    }

    /** When a user was last seen (unix seconds), relative to now. */
    public static String formatDateOnline(long date, boolean[] madeShorter) {
        return DateUtils.getRelativeTimeSpanString(date * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** The user's presence: last seen at the status's time, or now while it has not expired. */
    public static String formatUserStatus(int currentAccount, TLRPC.User user) {
        if (user == null || user.status == null) {
            return "";
        }
        int now = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
        return formatDateOnline(Math.min(user.status.expires, now), null);
    }
}
