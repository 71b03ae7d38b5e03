// Stand-in for the framework's build constants: a release build, versioned from the installed package.
package org.telegram.messenger;

public class BuildVars {
    public static final boolean DEBUG_VERSION = false;
    public static final String BUILD_VERSION_STRING = installedVersionName();

    public static boolean isBetaApp() {
        return false;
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
