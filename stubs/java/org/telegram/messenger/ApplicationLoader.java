// Stand-in for the framework's Application class: the app context, its files and the update check.
package org.telegram.messenger;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.io.File;

public class ApplicationLoader extends Application {
    public static volatile Context applicationContext;
    public static ApplicationLoader applicationLoaderInstance;
    private static boolean applicationInited;

    private BetaUpdate pendingUpdate;

    @Override
    public void onCreate() {
        applicationLoaderInstance = this;
        applicationContext = getApplicationContext();
        super.onCreate();
        AndroidUtilities.checkDisplaySize(applicationContext);
    }

    public static void postInitApplication() {
        if (applicationInited) {
            return;
        }
        applicationInited = true;
        AndroidUtilities.checkDisplaySize(applicationContext);
        UserConfig.getInstance(UserConfig.selectedAccount).loadConfig();
    }

    public static File getFilesDirFixed() {
        return applicationContext.getFilesDir();
    }

    public static File getFilesDirFixed(String child) {
        File dir = new File(getFilesDirFixed(), child);
        dir.mkdirs();
        return dir;
    }

    public void checkUpdate(boolean force, Runnable whenDone) {
        if (whenDone != null) {
            AndroidUtilities.runOnUIThread(whenDone);
        }
    }

    public BetaUpdate getUpdate() {
        return pendingUpdate;
    }

    public boolean showCustomUpdateAppPopup(Context context, BetaUpdate update, int account) {
        return false;
    }

    public void openCustomerService(Activity activity) {
    }
}
