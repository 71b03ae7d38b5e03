// Stand-in for the framework's chat helpers: the kind of chat and the rights in it.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class ChatObject {
    public static boolean isChannel(TLRPC.Chat chat) {
        return chat instanceof TLRPC.TL_channel || chat instanceof TLRPC.TL_channelForbidden;
    }

    public static boolean isChannelAndNotMegaGroup(TLRPC.Chat chat) {
        return isChannel(chat) && !chat.megagroup;
    }

    /**
     * Unlike the real ChatObject, which also counts empty or forbidden chat types and a
     * view_messages ban as kicked, only the two flags count here.
     */
    public static boolean isKickedFromChat(TLRPC.Chat chat) {
        return chat == null || chat.kicked || chat.deactivated;
    }

    public static boolean isNotInChat(TLRPC.Chat chat) {
        return chat == null || chat.left || chat.kicked || chat.deactivated;
    }

    public static boolean canWriteToChat(TLRPC.Chat chat) {
        return !isNotInChat(chat);
    }

    public static boolean canSendMessages(TLRPC.Chat chat) {
        return !isBanned(chat, true);
    }

    public static boolean canSendPlain(TLRPC.Chat chat) {
        return !isBanned(chat, false);
    }

    private static boolean isBanned(TLRPC.Chat chat, boolean anyMessage) {
        TLRPC.TL_chatBannedRights rights = chat.banned_rights != null ? chat.banned_rights : chat.default_banned_rights;
        return rights != null && (rights.send_messages || !anyMessage && rights.send_plain);
    }
}
