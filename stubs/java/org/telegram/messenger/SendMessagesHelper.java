// Stand-in for the framework's sending pipeline: the rights check and media sending through the server stand-in.
package org.telegram.messenger;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.HashMap;

public class SendMessagesHelper {
    public static class SendingMediaInfo {
        public String path;
        public boolean highQuality;
        public HashMap<String, String> params;
    }

    /** 0 when the message may be sent to the chat, else the kind of restriction. */
    public static int canSendMessageToChat(TLRPC.Chat chat, MessageObject message) {
        TLRPC.TL_chatBannedRights rights = chat.banned_rights != null ? chat.banned_rights : chat.default_banned_rights;
        if (rights != null && !message.isMediaEmpty() && rights.send_media) {
            return 1;
        }
        return 0;
    }

    public static void prepareSendingMedia(AccountInstance accountInstance, ArrayList<SendingMediaInfo> media, long dialogId,
                                           MessageObject replyToMsg, MessageObject replyToTopMsg, Object storyItem, Object quote,
                                           boolean forceDocument, boolean groupMedia, Object inputContent, boolean notify,
                                           int scheduleDate, int scheduleRepeatPeriod, int mode, boolean updateStickersOrder,
                                           Runnable onDone, Object quickReply, int shortcutId, long effectId, boolean invertMedia,
                                           long payStars, long monoForumPeer, Object suggestionParams) {
        for (SendingMediaInfo info : media) {
            TLRPC.TL_messages_sendMedia req = new TLRPC.TL_messages_sendMedia();
            req.dialog_id = dialogId;
            req.path = info.path;
            req.silent = !notify;
            req.schedule_date = scheduleDate;
            ConnectionsManager.getInstance(accountInstance.getCurrentAccount()).sendRequest(req, (response, error) -> {
                if (error != null) {
                    FileLog.e("sendMedia: " + error.text);
                }
            });
        }
        if (onDone != null) {
            AndroidUtilities.runOnUIThread(onDone);
        }
    }
}
