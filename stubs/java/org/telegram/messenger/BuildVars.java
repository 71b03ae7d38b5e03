// Stand-in for the framework's build constants: a debug build when the installed app is debuggable, else a release build; versioned from the installed package.
package org.telegram.messenger;

import android.content.pm.ApplicationInfo;

public class BuildVars {
    public static final boolean DEBUG_VERSION = debuggable();
    public static final String BUILD_VERSION_STRING = installedVersionName();
    /** The customer-service page: a setting that points at this machine. */
    public static String CUSTOMER_SERVICE_URL = "http://localhost:8080/service";

    public static boolean isBetaApp() {
        return false;
    }

    private static boolean debuggable() {
        try {
            return (ApplicationLoader.applicationContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static String installedVersionName() {
        try {
            return ApplicationLoader.applicationContext.getPackageManager()
                    .getPackageInfo(ApplicationLoader.applicationContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }
}
