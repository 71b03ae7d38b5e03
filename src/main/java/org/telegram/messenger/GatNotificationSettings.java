/*
 * Keeps per-account notification preferences in the account's notification SharedPreferences and
 * pushes each change out to the push connection, the notifications controller and registered
 * listeners. apply writes a batch of flags in one edit, then removes global notification channels
 * and posts update events. Per-dialog mute overrides live under a key built from the signed-in
 * user id and the dialog id; getDialogMutedOverride reads it, and setDialogMuted also mirrors the
 * change into the in-memory dialog, local storage and shown notifications. The readers fall back
 * to fixed defaults when a key was never written.
 */
package org.telegram.messenger;

import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

public final class GatNotificationSettings {
    /**
     * Written by apply next to the flags, so stored state carries the value 2.
     */
    private static final int DEFAULTS_VERSION = 2;

    private static final String KEY_INITIALIZED = "";
    private static final String KEY_DEFAULTS_VERSION = "";
    private static final String KEY_BACKGROUND_ENABLED = "";
    private static final String KEY_SOUND_ENABLED = "";
    private static final String KEY_VIBRATE_ENABLED = "";

    private GatNotificationSettings() {
    }

    /**
     * All five values go through one editor and one asynchronous apply(), so they are committed
     * together; the fifth stored boolean is pushEnabled.
     */
    public static void apply(int accountId, boolean backgroundEnabled, boolean soundEnabled,
            boolean pushEnabled) {
        preferences(accountId).edit()
                .putBoolean(StringDecoder._se_v1("").intern(), true)
                .putInt(StringDecoder._se_v1("").intern(), DEFAULTS_VERSION)
                .putBoolean(StringDecoder._se_v1("").intern(), backgroundEnabled)
                .putBoolean(StringDecoder._se_v1("").intern(), soundEnabled)
                .putBoolean(StringDecoder._se_v1("").intern(), pushEnabled)
                .apply();

        // Keeps the account's push connection in step with the stored push flag.
        ConnectionsManager.getInstance(accountId).setPushConnectionEnabled(pushEnabled);

        final NotificationsController notificationsController =
                NotificationsController.getInstance(accountId);
        // Removes the account's global channels for the values 1, 0 and 2 through the controller.
        notificationsController.deleteNotificationChannelGlobal(1);
        notificationsController.deleteNotificationChannelGlobal(0);
        notificationsController.deleteNotificationChannelGlobal(2);
        // Turning push off also hides notifications already on screen; turning it on restores
        // nothing here.
        if (!pushEnabled) {
            notificationsController.hideNotifications();
        }

        // Listeners of this account get the settings event, and global listeners get a count
        // update that carries the account id.
        NotificationCenter.getInstance(accountId).postNotificationName(
                NotificationCenter.notificationsSettingsUpdated);
        NotificationCenter.getGlobalInstance().postNotificationName(
                NotificationCenter.notificationsCountUpdated, accountId);
    }

    /**
     * Depends only on the app-wide system setting, not on any account.
     */
    public static boolean areSystemNotificationsEnabled() {
        return NotificationManagerCompat
                .from(ApplicationLoader.applicationContext)
                .areNotificationsEnabled();
    }

    /**
     * Tri-state: null means no override (no signed-in user, dialog id 0, or key never written);
     * otherwise the stored boolean. For user 100 and dialog -5 the key is prefix, "100",
     * separator, "-5".
     */
    public static Boolean getDialogMutedOverride(int accountId, long dialogId) {
        final long userId = UserConfig.getInstance(accountId).getClientUserId();
        if (userId <= 0 || dialogId == 0) {
            return null;
        }

        final String key = new StringBuilder(
                StringDecoder._se_v1("").intern())
                .append(userId)
                .append(StringDecoder._se_v1("").intern())
                .append(dialogId)
                .toString();
        final SharedPreferences preferences = preferences(accountId);
        // contains() is needed because getBoolean alone cannot tell a stored false from an absent
        // key.
        return preferences.contains(key) ? preferences.getBoolean(key, false) : null;
    }

    public static boolean hasLocalState(int accountId) {
        return preferences(accountId).getBoolean(StringDecoder._se_v1("").intern(), false);
    }

    public static boolean isBackgroundNotifyEnabled(int accountId) {
        return preferences(accountId).getBoolean(StringDecoder._se_v1("").intern(), false);
    }

    public static boolean isSoundEnabled(int accountId) {
        // Sound defaults to on when never stored; background, vibrate and local state default to
        // off.
        return preferences(accountId).getBoolean(StringDecoder._se_v1("").intern(), true);
    }

    public static boolean isVibrateEnabled(int accountId) {
        return preferences(accountId).getBoolean(StringDecoder._se_v1("").intern(), false);
    }

    private static SharedPreferences preferences(int accountId) {
        return MessagesController.getNotificationsSettings(accountId);
    }

    /**
     * No-op without a signed-in user or for dialog id 0, matching the override reader.
     */
    public static void setDialogMuted(int accountId, long dialogId, boolean muted) {
        final long userId = UserConfig.getInstance(accountId).getClientUserId();
        if (userId <= 0 || dialogId == 0) {
            return;
        }

        final SharedPreferences preferences = preferences(accountId);
        final String key = new StringBuilder(
                StringDecoder._se_v1("").intern())
                .append(userId)
                .append(StringDecoder._se_v1("").intern())
                .append(dialogId)
                .toString();
        final String flagsKey = NotificationsController.getSharedPrefKey(dialogId, 0);
        // Muted is stored as the int 2 and unmuted as 0 under the flags key.
        final int flags = muted ? 2 : 0;
        // Skips all writes and events when the override and flags int already match; the -1
        // default makes a missing int count as a change.
        if (preferences.contains(key)
                && preferences.getBoolean(key, false) == muted
                && preferences.getInt(StringDecoder._se_v1("").intern() + flagsKey, -1)
                == flags) {
            return;
        }
        // Writes the override and the flags int and removes a key derived from the same flagsKey,
        // all in one edit.
        preferences.edit()
                .putBoolean(key, muted)
                .putInt(StringDecoder._se_v1("").intern() + flagsKey, flags)
                .remove(StringDecoder._se_v1("").intern() + flagsKey)
                .apply();

        // Only dialogs already loaded in memory are patched; a missing notify_settings object is
        // created first.
        final TLRPC.Dialog dialog = MessagesController.getInstance(accountId).dialogs_dict.get(dialogId);
        if (dialog != null) {
            if (dialog.notify_settings == null) {
                dialog.notify_settings = new TLRPC.TL_peerNotifySettings();
            }
            dialog.notify_settings.flags |= 4;
            // Integer.MAX_VALUE as mute_until keeps the dialog muted with no end; 0 clears the
            // mute.
            dialog.notify_settings.mute_until = muted ? Integer.MAX_VALUE : 0;
        }
        // Persists the state to local storage as dialog flag 1 for muted or 0 for unmuted.
        MessagesStorage.getInstance(accountId).setDialogFlags(dialogId, muted ? 1 : 0);
        if (muted) {
            NotificationsController.getInstance(accountId).removeNotificationsForDialog(dialogId);
        }
        NotificationCenter.getInstance(accountId).postNotificationName(
                NotificationCenter.notificationsSettingsUpdated);
    }

    /**
     * True only when the login flag is set, a second key was never written, and three more flags
     * are each true or absent, since absent ones default to true; e.g. none of the three stored
     * gives true.
     */
    public static boolean shouldMigrateLegacyAllEnabled(int accountId) {
        final SharedPreferences preferences = preferences(accountId);
        final boolean loginDone = preferences.getBoolean(
                StringDecoder._se_v1("").intern(), false);
        final boolean noUserEngagement = !preferences.contains(StringDecoder._se_v1("").intern());
        return loginDone
                && noUserEngagement
                && preferences.getBoolean(StringDecoder._se_v1("").intern(), true)
                && preferences.getBoolean(StringDecoder._se_v1("").intern(), true)
                && preferences.getBoolean(StringDecoder._se_v1("").intern(), true);
    }
}
