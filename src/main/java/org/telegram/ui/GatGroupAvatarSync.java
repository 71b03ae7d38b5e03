/*
 * Restores a pending group avatar for a chat the current user created. It re-fetches the chat from
 * the server. If the chat already has a photo, it sends that photo's id in a raw business-data
 * request; if not, it uploads the stored image, sets it as the chat photo, then sends the new
 * photo id. restore is the only entry point: it claims a per-account, user and chat key in a
 * static set so one sync per key runs at a time, and arms a 45-second timeout. Server callbacks
 * move to the UI thread and check active(), and finish releases observers, the timeout and the
 * key.
 */
package org.telegram.ui;

import apkmanager.stringen.v1.He4c3443d;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

final class GatGroupAvatarSync implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Holds the keys of running syncs across all instances; an entry is removed only by finish,
     * which lets a later restore for the same chat start again.
     */
    private static final HashSet<String> inFlight = new HashSet<>();
    private final int account;
    private final long userId;
    private final long chatId;
    private final String operationKey;
    /**
     * Kept as a field so that finish cancels the exact runnable that restore posted.
     */
    private final Runnable timeout = this::finish;
    private final GatGroupPendingAvatarStore.PendingAvatar pending;
    /**
     * Non-null only between upload registering observers and removeUploadObservers; notifications
     * are matched against it by file path.
     */
    private String uploadPath;
    private boolean finished;

    private GatGroupAvatarSync(int account, long userId, long chatId, GatGroupPendingAvatarStore.PendingAvatar pending) {
        this.account = account;
        this.userId = userId;
        this.chatId = chatId;
        this.pending = pending;
        // The key joins account, user and chat with a separator, so account 0, user 5 and chat 7
        // give 0, 5 and 7 separated by it.
        String separator = He4c3443d._se_v1("").intern();
        operationKey = account + separator + userId + separator + chatId;
    }

    /**
     * Returns false once finished. If the selected account or its logged-in user no longer matches
     * the ones captured at start, it also ends the run, so no result is applied under another
     * identity.
     */
    private boolean active() {
        if (finished) {
            return false;
        }
        if (account != UserConfig.selectedAccount || userId != UserConfig.getInstance(account).getClientUserId()) {
            finish();
            return false;
        }
        return true;
    }

    /**
     * Only the first call does anything, so the timeout, error callbacks and normal completion can
     * all call it without conflict.
     */
    private void finish() {
        if (finished) {
            return;
        }
        finished = true;
        removeUploadObservers();
        AndroidUtilities.cancelRunOnUIThread(timeout);
        inFlight.remove(operationKey);
    }

    private void loadPeer(TLRPC.Chat chat) {
        final TLObject request;
        // Channels are requested through their input channel from the messages controller, while
        // basic groups are requested by raw id.
        if (ChatObject.isChannel(chat)) {
            TLRPC.TL_channels_getChannels channels = new TLRPC.TL_channels_getChannels();
            request = channels;
            channels.id.add(MessagesController.getInstance(account).getInputChannel(chatId));
        } else {
            TLRPC.TL_messages_getChats chats = new TLRPC.TL_messages_getChats();
            request = chats;
            chats.id.add(chatId);
        }
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!active()) return;
            if (error != null || !(response instanceof TLRPC.messages_Chats)) {
                finish();
                return;
            }
            TLRPC.messages_Chats result = (TLRPC.messages_Chats) response;
            // The fetched chats are cached in memory and storage before the creator check, so
            // later lookups by chatId see the fresh record.
            MessagesController.getInstance(account).putChats(result.chats, false);
            MessagesStorage.getInstance(account).putUsersAndChats(null, result.chats, true, true);
            for (TLRPC.Chat currentChat : result.chats) {
                // Continues only for this chat's full, non-min record where the user is still a
                // member and is the creator; every other outcome reaches finish below.
                if (currentChat.id == chatId && !currentChat.min && !currentChat.left && !currentChat.kicked && currentChat.creator) {
                    // A positive photo_id means a photo is already set, so nothing is uploaded and
                    // its id is sent directly.
                    if (currentChat.photo != null && currentChat.photo.photo_id > 0) {
                        saveProfile(currentChat.photo.photo_id);
                    } else {
                        upload();
                    }
                    return;
                }
            }
            finish();
        }));
    }

    private void removeUploadObservers() {
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.fileUploaded);
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.fileUploadFailed);
        uploadPath = null;
    }

    static void restore(int account, long chatId, JSONObject pending) {
        // Runs only for the selected account and a positive chat id; the pending JSON must also
        // carry the expected marker value with its numeric field absent or zero.
        if (account != UserConfig.selectedAccount || chatId <= 0) {
            return;
        }
        if (!He4c3443d._se_v1("").intern().equals(pending.optString(He4c3443d._se_v1("").intern())) ||
                pending.optLong(He4c3443d._se_v1("").intern(), 0) != 0) return;
        String token = pending.optString(He4c3443d._se_v1("").intern());
        GatGroupPendingAvatarStore.PendingAvatar avatar = GatGroupPendingAvatarStore.get(ApplicationLoader.applicationContext, account, token);
        TLRPC.Chat chat = MessagesController.getInstance(account).getChat(chatId);
        long userId = UserConfig.getInstance(account).getClientUserId();
        // Stops if the stored avatar for the token, the cached chat or a logged-in user is
        // missing.
        if (avatar == null || chat == null || userId <= 0) return;
        GatGroupAvatarSync sync = new GatGroupAvatarSync(account, userId, chatId, avatar);
        // If the key is already held, the new instance is discarded before any timeout or request
        // is issued.
        if (!inFlight.add(sync.operationKey)) return;
        // The timeout is armed before the first request, so a request that never answers still
        // ends the run after 45 seconds.
        AndroidUtilities.runOnUIThread(sync.timeout, 45_000);
        sync.loadPeer(chat);
    }

    /**
     * Builds a JSON payload holding chatId and the photo id, both plain and with the separator
     * prepended, and sends it as UTF-8 bytes. Response and error are not inspected, so any reply
     * that arrives while still active refreshes avatars and dialogs and then finishes.
     */
    private void saveProfile(long inputPhotoId) {
        String separator = He4c3443d._se_v1("").intern();
        JSONObject pending = new JSONObject();
        try {
            pending.put(He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern());
            pending.put(He4c3443d._se_v1("").intern(), chatId);
            pending.put(He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern());
            pending.put(He4c3443d._se_v1("").intern(), inputPhotoId);
            pending.put(He4c3443d._se_v1("").intern(), separator + inputPhotoId);
        } catch (Exception error) {
            finish();
            return;
        }
        TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
        request.biz_data = new TLRPC.TL_bizDataRaw();
        request.biz_data.data = pending.toString().getBytes(StandardCharsets.UTF_8);
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) ->
                AndroidUtilities.runOnUIThread(() -> {
                    if (!active()) return;
                    NotificationCenter.getInstance(account).postNotificationName(
                            NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_CHAT_AVATAR);
                    NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.dialogsNeedReload);
                    finish();
                }));
    }

    /**
     * Prefers the big image and falls back to the small one when the big location is missing or is
     * not a regular file; a missing or zero-length result ends the run.
     */
    private void upload() {
        FileLoader loader = FileLoader.getInstance(account);
        File file = null;
        if (pending.bigLocation != null) file = loader.getPathToAttach(pending.bigLocation, true);
        if (file == null || !file.isFile()) {
            if (pending.smallLocation != null) file = loader.getPathToAttach(pending.smallLocation, true);
            else file = null;
        }
        if (file == null || !file.isFile() || file.length() == 0) {
            finish();
            return;
        }
        uploadPath = file.getAbsolutePath();
        // Both outcomes are observed so that either success or failure for uploadPath ends the
        // waiting.
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.fileUploaded);
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.fileUploadFailed);
        loader.uploadFile(uploadPath, false, true, ConnectionsManager.FileTypePhoto);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Ignores notifications for other accounts or other files; args[0] carries the uploaded
        // path.
        if (account != this.account || uploadPath == null || args.length == 0 || !uploadPath.equals(args[0]) || !active()) return;
        // Observers are removed on the first matching notification, so any repeat for the same
        // path is ignored.
        removeUploadObservers();
        // A failure notification, or a success without an InputFile, ends the run.
        if (id != NotificationCenter.fileUploaded || args.length < 2 || !(args[1] instanceof TLRPC.InputFile)) {
            finish();
            return;
        }
        MessagesController.getInstance(account).changeChatAvatar(
                chatId,
                null,
                (TLRPC.InputFile) args[1],
                null,
                null,
                0,
                null,
                null,
                null,
                () -> {
                    // The success callback re-reads the chat from the cache and sends its new
                    // photo id; if no photo is visible yet, the run ends without sending.
                    if (!active()) return;
                    TLRPC.Chat chat = MessagesController.getInstance(account).getChat(chatId);
                    if (chat != null && chat.photo != null && chat.photo.photo_id > 0) saveProfile(chat.photo.photo_id);
                    else finish();
                },
                this::finish);
    }
}
