// Stand-in for the framework's localisation: the app's string resources.
package org.telegram.messenger;

public class LocaleController {
    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }
}
