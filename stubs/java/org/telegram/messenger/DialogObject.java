// Stand-in for the framework's dialog id helpers: user dialogs have positive ids, chats negative ones.
package org.telegram.messenger;

public class DialogObject {
    public static boolean isChatDialog(long dialogId) {
        return dialogId < 0;
    }

    public static boolean isUserDialog(long dialogId) {
        return dialogId > 0;
    }
}
