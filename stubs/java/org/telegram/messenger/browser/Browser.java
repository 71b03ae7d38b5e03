// Stand-in for the framework's link opener: hands the link to whatever app views it.
package org.telegram.messenger.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Browser {
    public static void openUrl(Context context, String url) {
        openInExternalBrowser(context, url, false);
    }

    /** Starts an app that views the link; false when there is none (or no link). */
    public static boolean openInExternalBrowser(Context context, String url, boolean allowCustom) {
        if (context == null || url == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
