// Stand-in for the framework's user helpers: display names, deletion, self, photo and colour.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class UserObject {
    public static boolean isDeleted(TLRPC.User user) {
        return user == null || user instanceof TLRPC.TL_userEmpty || user.deleted;
    }

    public static boolean isUserSelf(TLRPC.User user) {
        return user != null && (user.self || user.id == UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId());
    }

    /** First and last name; the user name where both are blank; empty for a deleted user. */
    public static String getUserName(TLRPC.User user) {
        if (isDeleted(user)) {
            return "";
        }
        String name = ContactsController.formatName(user.first_name, user.last_name);
        return name.length() != 0 || user.username == null ? name : user.username;
    }

    public static boolean hasPhoto(TLRPC.User user) {
        return user != null && user.photo != null && user.photo.photo_id != 0;
    }

    /** The colour set on the user's profile, else one of seven picked by the id. */
    public static int getColorId(TLRPC.User user) {
        if (user.color != null && user.color.color >= 0) {
            return user.color.color;
        }
        return (int) Math.abs(user.id % 7);
    }
}
