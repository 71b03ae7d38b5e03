// Stand-in for the framework's Application class: the app context and handler, whether its screens are paused, files, updates (through AppVersionUpdaterController); customer service (a page at BuildVars.CUSTOMER_SERVICE_URL); starts the traffic shield (GatGameShield) as the application starts.
package org.telegram.messenger;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.telegram.messenger.browser.Browser;

import java.io.File;

public class ApplicationLoader extends Application {
    public static volatile Context applicationContext;
    public static ApplicationLoader applicationLoaderInstance;
    public static volatile Handler applicationHandler;
    public static volatile boolean mainInterfacePaused = true;
    private static int resumedActivities;
    private static boolean applicationInited;

    @Override
    public void onCreate() {
        applicationLoaderInstance = this;
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(Looper.getMainLooper());
        super.onCreate();
        AndroidUtilities.checkDisplaySize(applicationContext, null);
        GatGameShield.start();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivities++;
                mainInterfacePaused = false;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                resumedActivities = Math.max(0, resumedActivities - 1);
                mainInterfacePaused = resumedActivities == 0;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static String getApplicationId() {
        return applicationContext.getPackageName();
    }

    public static void postInitApplication() {
        if (applicationInited) {
            return;
        }
        applicationInited = true;
        AndroidUtilities.checkDisplaySize(applicationContext, null);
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

    /** Asks the server for a newer version (AppVersionUpdaterController); whenDone runs once the check has ended. */
    public void checkUpdate(boolean force, Runnable whenDone) {
        AppVersionUpdaterController.getInstance().checkForUpdate(force, whenDone);
    }

    /** The newer version that a check found, or null. */
    public BetaUpdate getUpdate() {
        return AppVersionUpdaterController.getInstance().getUpdate();
    }

    /** Shows the update prompt for the version; false when it can't be shown (or already shows). */
    public boolean showCustomUpdateAppPopup(Context context, BetaUpdate update, int account) {
        return AppVersionUpdaterController.getInstance().showUpdateDialog(context, update);
    }

    /** Opens the customer-service page (BuildVars.CUSTOMER_SERVICE_URL) with the link opener. */
    public void openCustomerService(Activity activity) {
        Browser.openUrl(activity, BuildVars.CUSTOMER_SERVICE_URL);
    }
}
