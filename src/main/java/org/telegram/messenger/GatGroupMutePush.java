/*
 * Handles a group-mute push for an activated account. A value of at most 1024 characters must
 * fully match the pattern, whose first group is the chat id. It then posts
 * gatGroupMemberMuteChanged with the chat id and user id on the UI thread.
 */
package org.telegram.messenger;

import apkmanager.stringen.v1.StringDecoder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GatGroupMutePush {
    public static final String TYPE = "gat_group_mute_changed";
    private static final Pattern PAYLOAD = Pattern.compile(StringDecoder._se_v1("")
            .intern());

    private GatGroupMutePush() {
    }

    public static void receive(int account, String value) {
        UserConfig config = UserConfig.getInstance(account);
        long userId = config.isClientActivated() ? config.getClientUserId() : 0;
        if (userId <= 0 || value == null || value.length() > 1024) {
            return;
        }
        Matcher matcher = PAYLOAD.matcher(value);
        if (!matcher.matches()) {
            return;
        }
        long chatId;
        try {
            // Digits that overflow a long throw here, and the push is dropped.
            chatId = Long.parseLong(matcher.group(1));
        } catch (NumberFormatException checkedError) {
            return;
        }
        AndroidUtilities.runOnUIThread(() -> {
            // The user may log out or switch before the UI thread runs this, so the check is
            // repeated.
            if (!config.isClientActivated() || config.getClientUserId() != userId) {
                return;
            }
            NotificationCenter.getInstance(account).postNotificationName(
                    NotificationCenter.gatGroupMemberMuteChanged,
                    chatId,
                    userId
            );
        });
    }
}
