/*
 * Checks a remote endpoint for a newer app build, keeps the result in SharedPreferences and shows
 * a dialog that offers the download link. checkForUpdate sends a JSON request through
 * ConnectionsManager, and the reply is handled on the UI thread by applyVersionCheck, which either
 * records a pending update or clears it. The pending fields (version name, code, title, content,
 * URL, force flag) are shared state: load, save, getUpdate and showUpdateDialog all read them.
 * Callers that arrive while a check is in flight are queued and run together by finishCheck. Each
 * pending update is checked against the installed version and URL rules, both when it is loaded
 * and when it is read.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

public class AppVersionUpdaterController {

    /**
     * Normal minimum gap between checks is 20 minutes; CHECK_INTERVAL_PAUSED widens it to 24 hours
     * while ApplicationLoader.mainInterfacePaused is set.
     */
    private static final long CHECK_INTERVAL = 20 * 60 * 1000L;
    private static final long CHECK_INTERVAL_PAUSED = 24 * 60 * 60 * 1000L;
    private static final String TITLE_UPDATE_AVAILABLE = "";
    private static final String MESSAGE_UPDATE_AVAILABLE = "";
    private static final String BUTTON_UPDATE_NOW = "";
    private static final String BUTTON_COPY_DOWNLOAD = "";

    private static AppVersionUpdaterController instance;

    /**
     * True from the moment a request is built until finishCheck runs; it drives the callback queue
     * in checkForUpdate.
     */
    private boolean checking;
    /**
     * Time of the last successful check only; failed checks leave it unchanged, so the next call
     * retries without waiting for the interval.
     */
    private long lastCheck;
    /**
     * Makes the first call in each process skip the interval test, even when a recent lastCheck
     * was loaded from preferences.
     */
    private boolean firstCheck = true;
    private String checkError;
    private String versionName;
    private int versionCode;
    private String title;
    private String content;
    private String downloadUrl;
    private boolean forceUpdate;
    private boolean updateDialogShowing;
    /**
     * Callbacks waiting for the running check; finishCheck empties this list.
     */
    private final ArrayList<Runnable> checkCallbacks = new ArrayList<>();

    /**
     * Lazily creates the single instance, whose constructor loads the stored state.
     */
    public static AppVersionUpdaterController getInstance() {
        if (instance == null) {
            instance = new AppVersionUpdaterController();
        }
        return instance;
    }

    private AppVersionUpdaterController() {
        load();
    }

    /**
     * A call made during a running check only queues its callback and sends no second request.
     * Outside the interval window, or with force or on the first check, it sends a request, and
     * the callback runs after the reply or the error. Inside the window the callback runs at once
     * with the cached state, for example 5 minutes after the last success with the UI active.
     */
    public void checkForUpdate(boolean force, Runnable callback) {
        if (checking) {
            if (callback != null) {
                checkCallbacks.add(callback);
            }
            return;
        }
        boolean forceCheck = firstCheck || force;
        long interval = ApplicationLoader.mainInterfacePaused ? CHECK_INTERVAL_PAUSED : CHECK_INTERVAL;
        if (!forceCheck && System.currentTimeMillis() - lastCheck < interval) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        // Set before sending so that calls made while the request is in flight join the queue
        // instead of sending a duplicate.
        checking = true;
        if (callback != null) {
            checkCallbacks.add(callback);
        }
        firstCheck = false;
        checkError = null;
        try {
            // The request carries the channel, installed version name and code, and package name,
            // under keys returned by StringDecoder.
            JSONObject request = new JSONObject();
            request.put(StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern());
            request.put(StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern());
            request.put(StringDecoder.decodeString("").intern(), getChannel());
            request.put(StringDecoder.decodeString("").intern(), getCurrentVersionName());
            request.put(StringDecoder.decodeString("").intern(), getCurrentVersionCode());
            request.put(StringDecoder.decodeString("").intern(),
                ApplicationLoader.applicationContext.getPackageName());

            TLRPC.TL_biz_invokeBizDataRaw req = new TLRPC.TL_biz_invokeBizDataRaw();
            req.biz_data = new TLRPC.TL_bizDataRaw();
            // The JSON text travels as UTF-8 bytes in a raw business-data request, and the reply
            // is read back as UTF-8 JSON the same way.
            req.biz_data.data = request.toString().getBytes(StandardCharsets.UTF_8);

            // The reply is handled on the UI thread, so the shared fields and the callback list
            // are changed there.
            ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
                try {
                    // A transport error or an unexpected reply type goes to the catch below, as do
                    // a missing success flag and any JSON or validation failure; each sets
                    // checkError.
                    if (err != null || !(res instanceof TLRPC.TL_bizDataRaw)) {
                        throw new IOException(StringDecoder.decodeString("").intern());
                    }
                    JSONObject response = new JSONObject(new String(((TLRPC.TL_bizDataRaw) res).data,
                        StandardCharsets.UTF_8));
                    if (!response.optBoolean(StringDecoder.decodeString("").intern(), false)) {
                        throw new IOException(StringDecoder.decodeString("").intern());
                    }
                    // lastCheck and save are reached only when applyVersionCheck finishes without
                    // throwing.
                    boolean updateChanged = applyVersionCheck(response);
                    lastCheck = System.currentTimeMillis();
                    save();
                    // Observers are notified only when the version name, code or URL changed, not
                    // on every successful check.
                    if (updateChanged) {
                        NotificationCenter.getGlobalInstance()
                            .postNotificationName(NotificationCenter.appUpdateAvailable);
                    }
                } catch (Exception e) {
                    checkError = StringDecoder.decodeString("").intern();
                    FileLog.e(e);
                }
                // Runs on success and failure alike so queued callbacks always fire and checking
                // is reset.
                finishCheck();
            }), ConnectionsManager.RequestFlagWithoutLogin | ConnectionsManager.RequestFlagFailOnServerErrors);
        } catch (Exception e) {
            checkError = StringDecoder.decodeString("").intern();
            FileLog.e(e);
            finishCheck();
        }
    }

    public String getCheckError() {
        return checkError;
    }

    public void downloadUpdate() {
    }

    public boolean isDownloading() {
        return false;
    }

    public float getDownloadingProgress() {
        return 0f;
    }

    public File getDownloadedFile() {
        return null;
    }

    public void cancelDownloadingUpdate() {
    }

    /**
     * Returns null when there is no version name or no valid URL. A stored version that is no
     * longer newer than the installed app, for example after the update was installed, is cleared
     * and saved before null is returned.
     */
    public BetaUpdate getUpdate() {
        if (TextUtils.isEmpty(versionName) || !validDownloadUrl(downloadUrl)) {
            return null;
        }
        if (!isNewerVersion(versionName, versionCode)) {
            clearPending();
            save();
            return null;
        }
        return new BetaUpdate(versionName, versionCode, content);
    }

    /**
     * Throws on a nonzero status code, a missing or non-Boolean update flag, or an update flag
     * without a version name or valid URL. The fields are read from a nested object when one is
     * present and from the top level otherwise. Several fields are read under two keys, where the
     * second key wins when present and the first is the fallback. An update that is not newer than
     * the installed build clears the pending state instead of storing it.
     */
    private boolean applyVersionCheck(JSONObject response) throws IOException {
        if (response.optInt(StringDecoder.decodeString("").intern(), 0) != 0) {
            throw new IOException(StringDecoder.decodeString("").intern());
        }
        JSONObject data = response.optJSONObject(StringDecoder.decodeString("").intern());
        if (data == null) {
            data = response;
        }
        String updateAvailableKey = StringDecoder.decodeString("").intern();
        // The flag must be a real Boolean; optBoolean alone would also accept strings and treat a
        // missing key as false.
        if (!(data.opt(updateAvailableKey) instanceof Boolean)) {
            throw new IOException(StringDecoder.decodeString("").intern());
        }
        boolean updateAvailable = data.optBoolean(updateAvailableKey);
        String oldVersion = versionName;
        int oldCode = versionCode;
        String oldDownloadUrl = downloadUrl;
        int latestCode = data.optInt(StringDecoder.decodeString("").intern(), 0);
        latestCode = data.optInt(StringDecoder.decodeString("").intern(), latestCode);
        String latestVersion = data.optString(StringDecoder.decodeString("").intern(), "");
        latestVersion = data.optString(StringDecoder.decodeString("").intern(), latestVersion);
        String latestDownloadUrl = data.optString(StringDecoder.decodeString("").intern(), "");
        latestDownloadUrl = data.optString(StringDecoder.decodeString("").intern(), latestDownloadUrl);
        if (updateAvailable && (TextUtils.isEmpty(latestVersion) || !validDownloadUrl(latestDownloadUrl))) {
            throw new IOException(StringDecoder.decodeString("").intern());
        }
        if (updateAvailable && isNewerVersion(latestVersion, latestCode) && validDownloadUrl(latestDownloadUrl)) {
            versionName = latestVersion;
            versionCode = latestCode;
            title = data.optString(StringDecoder.decodeString("").intern(), "");
            content = data.optString(StringDecoder.decodeString("").intern(), "");
            content = data.optString(StringDecoder.decodeString("").intern(), content);
            downloadUrl = latestDownloadUrl;
            forceUpdate = data.optBoolean(StringDecoder.decodeString("").intern(), false);
            forceUpdate = data.optBoolean(StringDecoder.decodeString("").intern(), forceUpdate);
        } else {
            clearPending();
        }
        // Reports a change by comparing against the values taken before the update, so a repeated
        // identical reply returns false.
        return oldCode != versionCode
            || !TextUtils.equals(oldVersion, versionName)
            || !TextUtils.equals(oldDownloadUrl, downloadUrl);
    }

    /**
     * Returns false without showing anything when there is no Activity, no update, the Activity is
     * finishing, or a dialog from this controller is already open. The URL and force flag are
     * copied when the dialog opens, so a later check cannot change what its buttons act on.
     */
    public boolean showUpdateDialog(Context context, BetaUpdate update) {
        Activity activity = context instanceof Activity ? (Activity) context : null;
        if (activity == null || update == null || activity.isFinishing() || updateDialogShowing) {
            return false;
        }
        String dialogText =
            TextUtils.isEmpty(content) ? StringDecoder.decodeString("").intern() : content;
        String defaultTitle = StringDecoder.decodeString("").intern();
        String dialogTitle = (TextUtils.isEmpty(title) ? defaultTitle : title)
            + StringDecoder.decodeString("").intern() + update.version;
        String url = downloadUrl;
        boolean force = forceUpdate;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(!TextUtils.isEmpty(dialogTitle)
                ? dialogTitle
                : defaultTitle)
            .setMessage(dialogText)
            .setPositiveButton(StringDecoder.decodeString("").intern(), (d, which) -> openDownloadPage(activity, url))
            .setNegativeButton(StringDecoder.decodeString("").intern(), null);
        // Only a non-forced update gets a neutral button, which closes the dialog with no action;
        // a forced one cannot be cancelled by back or outside touch either.
        if (!force) {
            builder.setNeutralButton(StringDecoder.decodeString("").intern(), null);
        }
        AlertDialog dialog = builder.create();
        dialog.setCancelable(!force);
        dialog.setCanceledOnTouchOutside(!force);
        dialog.setOnDismissListener(d -> updateDialogShowing = false);
        // Cleared by the dismiss listener, which prevents stacked update dialogs.
        updateDialogShowing = true;
        dialog.show();
        // The negative button copies the download link instead of closing the dialog right away
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
            boolean copied = AndroidUtilities.addToClipboard(url);
            Toast.makeText(activity,
                copied
                    ? StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern(),
                Toast.LENGTH_SHORT).show();
            if (copied && !force) {
                dialog.dismiss();
            }
        });
        return true;
    }

    /**
     * When both names match the version pattern, they are split and compared numerically part by
     * part, with a missing part counted as 0: parts 1,10 against 1,9 give true at the second part,
     * and 2 against 2,0,1 gives 0 < 1, so false. Names that are equal in every part, fail the
     * pattern or are null fall back to the version code comparison.
     */
    static boolean newerVersion(String latestVersion, int latestCode, String currentVersion, int currentCode) {
        if (latestVersion != null && currentVersion != null) {
            String versionPattern = StringDecoder.decodeString("").intern();
            if (latestVersion.matches(versionPattern) && currentVersion.matches(versionPattern)) {
                String separator = StringDecoder.decodeString("").intern();
                String[] latestParts = latestVersion.split(separator);
                String[] currentParts = currentVersion.split(separator);
                for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
                    int latest = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
                    int current = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                    if (latest != current) {
                        return latest > current;
                    }
                }
            }
        }
        return latestCode > currentCode;
    }

    /**
     * A non-empty built-in channel value is returned as is; otherwise the package name suffix
     * picks between a second constant and that channel value.
     */
    private String getChannel() {
        String channel = StringDecoder.decodeString("").intern();
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        String packageName = ApplicationLoader.applicationContext.getPackageName();
        return packageName != null && packageName.endsWith(StringDecoder.decodeString("").intern())
            ? StringDecoder.decodeString("").intern()
            : channel;
    }

    private boolean isNewerVersion(String latestVersion, int latestCode) {
        return newerVersion(latestVersion, latestCode, getCurrentVersionName(), getCurrentVersionCode());
    }

    /**
     * On API 28+ the long version code is capped at Integer.MAX_VALUE to fit the int field. A
     * lookup failure returns 0, so any positive remote code then counts as newer.
     */
    private int getCurrentVersionCode() {
        try {
            PackageInfo info = ApplicationLoader.applicationContext
                .getPackageManager()
                .getPackageInfo(ApplicationLoader.applicationContext.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) Math.min(info.getLongVersionCode(), Integer.MAX_VALUE)
                : info.versionCode;
        } catch (Exception e) {
            FileLog.e(e);
            return 0;
        }
    }

    private String getCurrentVersionName() {
        try {
            PackageInfo info = ApplicationLoader.applicationContext
                .getPackageManager()
                .getPackageInfo(ApplicationLoader.applicationContext.getPackageName(), 0);
            // A null versionName becomes an empty string, which then falls back to code comparison
            // in newerVersion.
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            FileLog.e(e);
            return "";
        }
    }

    /**
     * Accepts only a URL that parses, has one of two allowed schemes (compared ignoring case), a
     * non-empty host and no user-info part; any parse exception returns false.
     */
    private static boolean validDownloadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return (StringDecoder.decodeString("").intern().equalsIgnoreCase(uri.getScheme())
                || StringDecoder.decodeString("").intern().equalsIgnoreCase(uri.getScheme()))
                && !TextUtils.isEmpty(uri.getHost())
                && uri.getUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * If the URL is rejected or the external browser cannot open it, a dialog appears whose
     * positive button calls this method again, so the user can retry as often as needed.
     */
    private void openDownloadPage(Activity activity, String url) {
        if (!validDownloadUrl(url) || !Browser.openInExternalBrowser(activity, url, false)) {
            new AlertDialog.Builder(activity)
                .setTitle(StringDecoder.decodeString("").intern())
                .setMessage(StringDecoder.decodeString("").intern())
                .setPositiveButton(StringDecoder.decodeString("").intern(),
                    (d, which) -> openDownloadPage(activity, url))
                .setNegativeButton(StringDecoder.decodeString("").intern(), null)
                .show();
        }
    }

    /**
     * Resets checking first and runs a copy of the queue, so a callback can start a new check or
     * queue a callback without changing the list being iterated.
     */
    private void finishCheck() {
        checking = false;
        ArrayList<Runnable> callbacks = new ArrayList<>(checkCallbacks);
        checkCallbacks.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    /**
     * Restores the pending update and lastCheck, then drops a stored update that is no longer
     * newer than the installed build or whose URL fails validation. The cleared state is not
     * written back here; the next save does that.
     */
    private void load() {
        SharedPreferences prefs = prefs();
        versionName = prefs.getString(StringDecoder.decodeString("").intern(), null);
        versionCode = prefs.getInt(StringDecoder.decodeString("").intern(), 0);
        title = prefs.getString(StringDecoder.decodeString("").intern(), null);
        content = prefs.getString(StringDecoder.decodeString("").intern(), null);
        downloadUrl = prefs.getString(StringDecoder.decodeString("").intern(), null);
        forceUpdate = prefs.getBoolean(StringDecoder.decodeString("").intern(), false);
        lastCheck = prefs.getLong(StringDecoder.decodeString("").intern(), 0);

        if (!isNewerVersion(versionName, versionCode) || !validDownloadUrl(downloadUrl)) {
            clearPending();
        }
    }

    /**
     * Empty strings and non-positive codes remove their keys instead of being stored, so a cleared
     * update leaves no stale values for load. Four further keys are removed on every save, and
     * apply() writes asynchronously.
     */
    private void save() {
        SharedPreferences.Editor editor = prefs().edit();
        if (TextUtils.isEmpty(versionName)) {
            editor.remove(StringDecoder.decodeString("").intern());
        } else {
            editor.putString(StringDecoder.decodeString("").intern(), versionName);
        }
        if (versionCode <= 0) {
            editor.remove(StringDecoder.decodeString("").intern());
        } else {
            editor.putInt(StringDecoder.decodeString("").intern(), versionCode);
        }
        putOrRemove(editor, StringDecoder.decodeString("").intern(), title);
        putOrRemove(editor, StringDecoder.decodeString("").intern(), content);
        putOrRemove(editor,
            StringDecoder.decodeString("").intern(),
            downloadUrl);
        editor
            .remove(StringDecoder.decodeString("").intern())
            .remove(StringDecoder.decodeString("").intern())
            .remove(StringDecoder.decodeString("").intern())
            .remove(StringDecoder.decodeString("").intern());
        editor.putBoolean(
            StringDecoder.decodeString("").intern(),
            forceUpdate);
        editor.putLong(StringDecoder.decodeString("").intern(), lastCheck);
        editor.apply();
    }

    private void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
        if (TextUtils.isEmpty(value)) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
    }

    /**
     * Resets only the pending-update fields; lastCheck and checkError are left as they are.
     */
    private void clearPending() {
        versionName = null;
        versionCode = 0;
        title = null;
        content = null;
        downloadUrl = null;
        forceUpdate = false;
    }

    private SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences(
            StringDecoder.decodeString("").intern(),
            Context.MODE_PRIVATE);
    }
}
