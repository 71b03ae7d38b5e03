// Stand-in for the framework's notifications: system notifications for the assistant and per-dialog clearing.
package org.telegram.messenger;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Build;

import java.util.function.BooleanSupplier;

/**
 * Notifications go straight to the Android NotificationManager on a single default-importance
 * channel, with no per-dialog settings, grouping or unread counting, unlike the much fuller real
 * class.
 */
public class NotificationsController {
    private static final String CHANNEL = "assistant";
    private static final NotificationsController[] instances = new NotificationsController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    public static synchronized NotificationsController getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new NotificationsController(account);
        }
        return instances[account];
    }

    private NotificationsController(int account) {
        currentAccount = account;
    }

    public static String getSharedPrefKey(long dialogId, long topicId) {
        return topicId != 0 ? dialogId + "_" + topicId : String.valueOf(dialogId);
    }

    private NotificationManager manager() {
        NotificationManager manager = (NotificationManager) ApplicationLoader.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return manager;
    }

    private static int notificationId(String key) {
        return ("assistant" + key).hashCode();
    }

    public void showAssistantNotification(String key, long userId, BooleanSupplier stillCurrent) {
        if (stillCurrent != null && !stillCurrent.getAsBoolean()) {
            return;
        }
        Context context = ApplicationLoader.applicationContext;
        android.app.Notification notification = new android.app.Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(key)
                .setAutoCancel(true)
                .build();
        manager().notify(notificationId(key), notification);
    }

    public void playAssistantMessageSound(BooleanSupplier stillCurrent) {
        if (stillCurrent != null && !stillCurrent.getAsBoolean()) {
            return;
        }
        android.media.Ringtone ringtone = RingtoneManager.getRingtone(ApplicationLoader.applicationContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    public void cancelAssistantNotifications(String key) {
        if (key == null) {
            manager().cancelAll();
        } else {
            manager().cancel(notificationId(key));
        }
    }

    /** Drops the system channel of a kind of notification (0 private, 1 groups, 2 channels), so it is made anew with the new settings. */
    public void deleteNotificationChannelGlobal(int type) {
        if (Build.VERSION.SDK_INT >= 26) {
            manager().deleteNotificationChannel("global" + type);
        }
    }

    public void hideNotifications() {
        manager().cancelAll();
    }

    public void removeNotificationsForDialog(long dialogId) {
        manager().cancel((int) dialogId);
    }
}
