// Stand-in for the framework's UI helpers: display metrics, the main-thread queue, keyboard, clipboard and the app's files.
package org.telegram.messenger;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps only the display figures, main-thread posting, keyboard, clipboard and file helpers, and
 * some of them differ from the framework's versions as noted on each.
 */
public class AndroidUtilities {
    public static float density = 1;
    public static Point displaySize = new Point();
    public static int statusBarHeight;
    public static int navigationBarHeight;
    public static boolean usingHardwareInput;
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static void checkDisplaySize(Context context, Configuration configuration) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
        statusBarHeight = systemDimension(context, "status_bar_height");
        navigationBarHeight = systemDimension(context, "navigation_bar_height");
        if (configuration == null) {
            configuration = context.getResources().getConfiguration();
        }
        usingHardwareInput = configuration.keyboard != Configuration.KEYBOARD_NOKEYS
                && configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    private static int systemDimension(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The activity that a (possibly wrapped) context belongs to. */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static int dp(float value) {
        return value == 0 ? 0 : (int) Math.ceil(density * value);
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        if (delay == 0) {
            uiHandler.post(runnable);
        } else {
            uiHandler.postDelayed(runnable, delay);
        }
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        if (runnable != null) {
            uiHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Always gives the system bold face here, where the framework's version gives a medium-weight
     * font.
     */
    public static Typeface bold() {
        return Typeface.DEFAULT_BOLD;
    }

    /** An asset font by path; the system default where the asset is missing. */
    public static Typeface getTypeface(String assetPath) {
        try {
            return Typeface.createFromAsset(ApplicationLoader.applicationContext.getAssets(), assetPath);
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean showKeyboard(View view) {
        if (view == null) {
            return false;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean addToClipboard(CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("label", text));
        return true;
    }

    public static boolean isTablet() {
        Configuration configuration = ApplicationLoader.applicationContext.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    public static String formatFileSize(long size) {
        return Formatter.formatFileSize(ApplicationLoader.applicationContext, size);
    }

    public static boolean copyFile(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return true;
    }

    public static File getLogsDir() {
        return ApplicationLoader.getFilesDirFixed("logs");
    }

    /** A new file name for a camera picture, in the app's pictures folder. */
    public static File generatePicturePath() {
        File dir = ApplicationLoader.getFilesDirFixed("pictures");
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "IMG_" + date + ".jpg");
    }

    /** Opens a message's file in an app that views its type; false when the file is not on this device. */
    public static boolean openDocument(MessageObject message, Activity activity, BaseFragment parentFragment) {
        File file = FileLoader.getInstance(message.currentAccount).getPathToMessage(message.messageOwner);
        if (activity == null || file == null || !file.exists()) {
            return false;
        }
        TLRPC.Document document = message.getDocument();
        String mime = document != null && document.mime_type != null ? document.mime_type : "*/*";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Hands the viewer a plain file URI, where the framework's version shares the file through
        // its content provider on newer Android.
        intent.setDataAndType(Uri.fromFile(file), mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
        return true;
    }
}
