package org.telegram.ui;

import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;

final class GatAssistantForeground {
    private GatAssistantForeground() {
    }

    /** Read state changed in the open assistant: the unread counters shown elsewhere are counted again. */
    static void refresh() {
        int account = UserConfig.selectedAccount;
        NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.notificationsCountUpdated, account);
    }
}
