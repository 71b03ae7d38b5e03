// Stand-in for the framework's sending pipeline: texts, media, documents and forwards sent through the server stand-in.
package org.telegram.messenger;

import android.net.Uri;
import android.text.TextUtils;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class SendMessagesHelper {
    private static final SendMessagesHelper[] instances = new SendMessagesHelper[UserConfig.MAX_ACCOUNT_COUNT];

    public static class SendingMediaInfo {
        public String path;
        public boolean highQuality;
        public HashMap<String, String> params;
    }

    /** What one sendMessage call sends: a text, or a document (already on the server, or a local file), to a dialog. */
    public static class SendMessageParams {
        public String message;
        public TLRPC.TL_document document;
        public String path;
        public String caption;
        public long peer;
        public MessageObject replyToMsg;
        public boolean notify = true;
        public int scheduleDate;

        public static SendMessageParams of(String message, long peer) {
            SendMessageParams params = new SendMessageParams();
            params.message = message;
            params.peer = peer;
            return params;
        }

        public static SendMessageParams of(String message, long peer, MessageObject replyToMsg, MessageObject replyToTopMsg,
                                           Object webPage, boolean searchLinks, ArrayList<TLRPC.MessageEntity> entities,
                                           Object replyMarkup, HashMap<String, String> params, boolean notify, int scheduleDate,
                                           int scheduleRepeatPeriod, Object sendAnimationData, boolean updateStickersOrder) {
            SendMessageParams result = of(message, peer);
            result.replyToMsg = replyToMsg;
            result.notify = notify;
            result.scheduleDate = scheduleDate;
            return result;
        }

        public static SendMessageParams of(TLRPC.TL_document document, VideoEditedInfo videoEditedInfo, String path, long peer,
                                           MessageObject replyToMsg, MessageObject replyToTopMsg, String caption,
                                           ArrayList<TLRPC.MessageEntity> entities, Object replyMarkup, HashMap<String, String> params,
                                           boolean notify, int scheduleDate, int scheduleRepeatPeriod, int ttl, Object parentObject,
                                           Object sendAnimationData, boolean updateStickersOrder) {
            SendMessageParams result = new SendMessageParams();
            result.document = document;
            result.path = path;
            result.peer = peer;
            result.replyToMsg = replyToMsg;
            result.caption = caption;
            result.notify = notify;
            result.scheduleDate = scheduleDate;
            return result;
        }
    }

    private final int currentAccount;

    public static synchronized SendMessagesHelper getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new SendMessagesHelper(account);
        }
        return instances[account];
    }

    private SendMessagesHelper(int account) {
        currentAccount = account;
    }

    private static void send(int account, TLObject req) {
        ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                MessagesController.getInstance(account).processUpdates((TLRPC.Updates) response, false);
            } else if (error != null) {
                FileLog.e("send: " + error.text);
            }
        });
    }

    /** 0 when the message may be sent to the chat, else the kind of restriction. */
    public static int canSendMessageToChat(TLRPC.Chat chat, MessageObject message) {
        TLRPC.TL_chatBannedRights rights = chat.banned_rights != null ? chat.banned_rights : chat.default_banned_rights;
        // Only the media right is checked in this stub, whereas the real helper also checks rights
        // for other kinds of content and returns a separate code for each.
        if (rights != null && !message.isMediaEmpty() && rights.send_media) {
            return 1;
        }
        return 0;
    }

    public TLRPC.InputReplyTo createReplyInput(int replyToMessageId) {
        TLRPC.TL_inputReplyToMessage reply = new TLRPC.TL_inputReplyToMessage();
        reply.reply_to_msg_id = replyToMessageId;
        return reply;
    }

    public void sendMessage(SendMessageParams params) {
        if (params.document != null || params.path != null) {
            String path = params.path;
            if (path == null) {
                path = FileLoader.getInstance(currentAccount).getPathToAttach(params.document, true).getAbsolutePath();
            }
            sendMedia(currentAccount, path, params.peer, params.notify, params.scheduleDate, params.document != null);
            return;
        }
        if (TextUtils.isEmpty(params.message)) {
            return;
        }
        // The schedule date is not put on this request, so a scheduled text goes out at once here,
        // unlike the real helper, which sends it with a schedule date.
        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(params.peer);
        req.message = params.message;
        req.random_id = Utilities.random.nextLong();
        req.silent = !params.notify;
        if (params.replyToMsg != null) {
            req.reply_to = createReplyInput(params.replyToMsg.getId());
        }
        send(currentAccount, req);
    }

    /** Forwards the messages (all from one dialog) to the peer; from my name drops their author. */
    public void sendMessage(ArrayList<MessageObject> messages, long peer, boolean forwardFromMyName, boolean hideCaption,
                            boolean notify, int scheduleDate) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        MessagesController controller = MessagesController.getInstance(currentAccount);
        TLRPC.TL_messages_forwardMessages req = new TLRPC.TL_messages_forwardMessages();
        req.from_peer = controller.getInputPeer(messages.get(0).getDialogId());
        req.to_peer = controller.getInputPeer(peer);
        // hideCaption is ignored in this stub, while the real forward sets the flag that drops
        // media captions.
        req.drop_author = forwardFromMyName;
        req.silent = !notify;
        req.schedule_date = scheduleDate;
        for (MessageObject message : messages) {
            req.id.add(message.getId());
            req.random_id.add(Utilities.random.nextLong());
        }
        send(currentAccount, req);
    }

    private static void sendMedia(int account, String path, long dialogId, boolean notify, int scheduleDate, boolean asDocument) {
        TLRPC.TL_messages_sendMedia req = new TLRPC.TL_messages_sendMedia();
        req.force_document = asDocument;
        req.dialog_id = dialogId;
        req.path = path;
        req.silent = !notify;
        req.schedule_date = scheduleDate;
        send(account, req);
    }

    /** The file behind a path or a content uri; a uri's content is copied into the cache first. */
    private static String localPath(String path, Uri uri) {
        if (path != null || uri == null) {
            return path;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File copy = new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), "send_" + Utilities.random.nextInt(Integer.MAX_VALUE));
        try (InputStream in = ApplicationLoader.applicationContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    private static void prepareSending(AccountInstance accountInstance, String path, Uri uri, long dialogId, boolean notify, int scheduleDate,
                                       boolean asDocument) {
        Utilities.globalQueue.postRunnable(() -> {
            String local = localPath(path, uri);
            if (local != null) {
                AndroidUtilities.runOnUIThread(() -> sendMedia(accountInstance.getCurrentAccount(), local, dialogId, notify, scheduleDate, asDocument));
            }
        });
    }

    public static void prepareSendingMedia(AccountInstance accountInstance, ArrayList<SendingMediaInfo> media, long dialogId,
                                           MessageObject replyToMsg, MessageObject replyToTopMsg, Object storyItem, Object quote,
                                           boolean forceDocument, boolean groupMedia, Object inputContent, boolean notify,
                                           int scheduleDate, int scheduleRepeatPeriod, int mode, boolean updateStickersOrder,
                                           Runnable onDone, Object quickReply, int shortcutId, long effectId, boolean invertMedia,
                                           long payStars, long monoForumPeer, Object suggestionParams) {
        // Replies, captions and grouping are ignored here, so each item goes out as its own
        // message with no caption.
        for (SendingMediaInfo info : media) {
            sendMedia(accountInstance.getCurrentAccount(), info.path, dialogId, notify, scheduleDate, forceDocument);
        }
        if (onDone != null) {
            AndroidUtilities.runOnUIThread(onDone);
        }
    }

    public static void prepareSendingDocument(AccountInstance accountInstance, String path, String originalPath, Uri uri,
                                              String caption, String mime, long dialogId, MessageObject replyToMsg,
                                              MessageObject replyToTopMsg, Object storyItem, Object quote, MessageObject editingMessageObject,
                                              boolean notify, int scheduleDate, Object inputContent, String quickReplyShortcut,
                                              int quickReplyShortcutId, boolean invertMedia) {
        prepareSending(accountInstance, path, uri, dialogId, notify, scheduleDate, true);
    }

    /** A picture sent as a file (from a path or a uri). */
    public static void prepareSendingPhoto(AccountInstance accountInstance, String imageFilePath, String thumbFilePath, Uri imageUri,
                                           long dialogId, MessageObject replyToMsg, MessageObject replyToTopMsg, Object storyItem,
                                           Object quote, ArrayList<TLRPC.MessageEntity> entities, Object stickers, Object inputContent,
                                           int ttl, MessageObject editingMessageObject, VideoEditedInfo videoEditedInfo, boolean notify,
                                           int scheduleDate, int scheduleRepeatPeriod, int mode, boolean forceDocument, CharSequence caption,
                                           String quickReplyShortcut, int quickReplyShortcutId, long effectId, long payStars,
                                           long monoForumPeer, Object suggestionParams) {
        prepareSending(accountInstance, imageFilePath, imageUri, dialogId, notify, scheduleDate, forceDocument);
    }

    /** A picture sent as a photo (from a path or a uri). */
    public static void prepareSendingPhoto(AccountInstance accountInstance, String imageFilePath, Uri imageUri, long dialogId,
                                           MessageObject replyToMsg, MessageObject replyToTopMsg, Object storyItem, Object quote,
                                           CharSequence caption, ArrayList<TLRPC.MessageEntity> entities, Object stickers, int ttl,
                                           MessageObject editingMessageObject, boolean notify, int scheduleDate, int mode,
                                           String quickReplyShortcut, int quickReplyShortcutId) {
        prepareSending(accountInstance, imageFilePath, imageUri, dialogId, notify, scheduleDate, false);
    }
}
