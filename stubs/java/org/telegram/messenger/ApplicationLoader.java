// Stand-in for the framework's Application class: the app context and handler, whether its screens are paused, files, updates.
package org.telegram.messenger;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class ApplicationLoader extends Application {
    public static volatile Context applicationContext;
    public static ApplicationLoader applicationLoaderInstance;
    public static volatile Handler applicationHandler;
    public static volatile boolean mainInterfacePaused = true;
    private static int resumedActivities;
    private static boolean applicationInited;

    private BetaUpdate pendingUpdate;

    @Override
    public void onCreate() {
        applicationLoaderInstance = this;
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(Looper.getMainLooper());
        super.onCreate();
        AndroidUtilities.checkDisplaySize(applicationContext, null);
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
