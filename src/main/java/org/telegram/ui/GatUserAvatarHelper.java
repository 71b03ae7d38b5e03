/*
 * Builds avatar views and reload requests for users of one account. Every lookup goes through
 * userForAvatar, which reads the MessagesController cache and, for the signed-in user only, falls
 * back to UserConfig's current user and caches it. createUserAvatar returns null for a null
 * context, a non-positive id, or an unknown or deleted user, unless allowUnknown is set; in that
 * case it draws a placeholder user instead. reloadUserIfKnown asks the controller to refresh only
 * users that are already cached and not deleted.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;

final class GatUserAvatarHelper {
    private GatUserAvatarHelper() {
    }

    static View createUserAvatar(Context context, int currentAccount, long userId, String fallbackName, int roundRadius, int textSize, boolean allowUnknown) {
        if (context == null || userId <= 0) {
            return null;
        }
        TLRPC.User user = userForAvatar(currentAccount, userId);
        // Unknown and deleted users are treated alike; with allowUnknown false no view is created
        // at all.
        if ((user == null || UserObject.isDeleted(user)) && !allowUnknown) {
            return null;
        }
        if (user == null || UserObject.isDeleted(user)) {
            // The placeholder keeps the real id. Its first name is the trimmed fallbackName, or
            // the id as text when that is blank. For example, userId 42 with fallbackName "  "
            // gives first_name "42".
            TLRPC.TL_user fallbackUser = new TLRPC.TL_user();
            fallbackUser.id = userId;
            fallbackUser.first_name = safeName(fallbackName, String.valueOf(userId));
            fallbackUser.last_name = "";
            user = fallbackUser;
        }
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setTextSize(textSize);
        avatarDrawable.setInfo(currentAccount, user);
        BackupImageView avatar = new BackupImageView(context);
        // Binds the image receiver to the same account that setInfo used for the drawable.
        avatar.getImageReceiver().setCurrentAccount(currentAccount);
        avatar.setRoundRadius(roundRadius);
        avatar.setForUserOrChat(user, avatarDrawable);
        return avatar;
    }

    /**
     * Unlike the other two methods, this counts a deleted user as present.
     */
    static boolean hasUser(int currentAccount, long userId) {
        return userForAvatar(currentAccount, userId) != null;
    }

    static void reloadUserIfKnown(int currentAccount, long userId) {
        if (userId <= 0) {
            return;
        }
        TLRPC.User user = userForAvatar(currentAccount, userId);
        if (user == null || UserObject.isDeleted(user)) {
            return;
        }
        MessagesController.getInstance(currentAccount).reloadUser(userId);
    }

    private static String safeName(String value, String fallback) {
        // A null or whitespace-only value falls through to the fallback, and a null fallback
        // becomes an empty string.
        String trimmed = value == null ? "" : value.trim();
        if (!TextUtils.isEmpty(trimmed)) {
            return trimmed;
        }
        return fallback == null ? "" : fallback;
    }

    private static TLRPC.User userForAvatar(int currentAccount, long userId) {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        TLRPC.User user = controller.getUser(userId);
        // Only the signed-in user gets this fallback. putUser stores it so later getUser calls
        // find it directly.
        if (user == null && userId == UserConfig.getInstance(currentAccount).getClientUserId()) {
            user = UserConfig.getInstance(currentAccount).getCurrentUser();
            if (user != null) {
                controller.putUser(user, false);
            }
        }
        return user;
    }
}
