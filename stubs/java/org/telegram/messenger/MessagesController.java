// Stand-in for the framework's per-account controller: users, chats, dialogs and messages kept in memory, synced with the server stand-in.
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.LongSparseArray;
import android.util.SparseArray;

import org.telegram.messenger.support.LongSparseIntArray;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class MessagesController {
    public static final int UPDATE_MASK_NAME = 1;
    public static final int UPDATE_MASK_AVATAR = 2;
    public static final int UPDATE_MASK_CHAT_AVATAR = 8;
    public static final int UPDATE_MASK_ALL = UPDATE_MASK_NAME | UPDATE_MASK_AVATAR | UPDATE_MASK_CHAT_AVATAR;

    private static final MessagesController[] instances = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    /** The photos of a user that this device has seen, newest first. */
    public static class DialogPhotos {
        public final ArrayList<TLRPC.Photo> photos = new ArrayList<>();

        public void addPhotoAtStart(TLRPC.Photo photo) {
            if (photo != null) {
                photos.add(0, photo);
            }
        }
    }

    private final int currentAccount;
    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.UserFull> fullUsers = new ConcurrentHashMap<>();
    private final HashMap<Long, DialogPhotos> dialogPhotos = new HashMap<>();
    private final ArrayList<TLRPC.Dialog> allDialogs = new ArrayList<>();
    private final HashSet<Integer> loadingDialogFolders = new HashSet<>();
    private int lastPts;
    private final HashMap<Long, Integer> channelsPts = new HashMap<>();

    public final ConcurrentHashMap<Long, Integer> onlinePrivacy = new ConcurrentHashMap<>();
    public final LongSparseArray<TLRPC.Dialog> dialogs_dict = new LongSparseArray<>();
    public final LongSparseArray<ArrayList<MessageObject>> dialogMessage = new LongSparseArray<>();
    public final SparseArray<MessageObject> dialogMessagesByIds = new SparseArray<>();
    public final LongSparseArray<MessageObject> dialogMessagesByRandomIds = new LongSparseArray<>();
    public final ConcurrentHashMap<Long, Integer> dialogs_read_outbox_max = new ConcurrentHashMap<>();

    public static synchronized MessagesController getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new MessagesController(account);
        }
        return instances[account];
    }

    private MessagesController(int account) {
        currentAccount = account;
    }

    public static SharedPreferences getMainSettings(int account) {
        return ApplicationLoader.applicationContext.getSharedPreferences(account == 0 ? "mainconfig" : "mainconfig" + account, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getNotificationsSettings(int account) {
        return ApplicationLoader.applicationContext.getSharedPreferences(account == 0 ? "Notifications" : "Notifications" + account, Context.MODE_PRIVATE);
    }

    private ConnectionsManager connections() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    private NotificationCenter notifications() {
        return NotificationCenter.getInstance(currentAccount);
    }

    private long clientUserId() {
        return UserConfig.getInstance(currentAccount).getClientUserId();
    }

    public void cleanup() {
        users.clear();
        chats.clear();
        fullUsers.clear();
        onlinePrivacy.clear();
        synchronized (allDialogs) {
            dialogPhotos.clear();
            allDialogs.clear();
            dialogs_dict.clear();
            dialogMessage.clear();
            dialogMessagesByIds.clear();
            dialogMessagesByRandomIds.clear();
            dialogs_read_outbox_max.clear();
        }
        lastPts = 0;
        channelsPts.clear();
    }

    // users and chats

    public boolean putUser(TLRPC.User user, boolean fromCache) {
        if (user == null) {
            return false;
        }
        users.put(user.id, user);
        return true;
    }

    public void putUsers(ArrayList<TLRPC.User> users, boolean fromCache) {
        if (users != null) {
            for (TLRPC.User user : users) {
                putUser(user, fromCache);
            }
        }
    }

    public void putChat(TLRPC.Chat chat, boolean fromCache) {
        if (chat != null) {
            chats.put(chat.id, chat);
        }
    }

    public void putChats(ArrayList<TLRPC.Chat> chats, boolean fromCache) {
        if (chats != null) {
            for (TLRPC.Chat chat : chats) {
                putChat(chat, fromCache);
            }
        }
    }

    public TLRPC.User getUser(Long id) {
        return id == null ? null : users.get(id);
    }

    public TLRPC.Chat getChat(Long id) {
        return id == null ? null : chats.get(id);
    }

    public TLRPC.UserFull getUserFull(long id) {
        return fullUsers.get(id);
    }

    void putUserFull(TLRPC.UserFull userFull) {
        fullUsers.put(userFull.id, userFull);
    }

    public DialogPhotos getDialogPhotos(long dialogId) {
        synchronized (allDialogs) {
            return dialogPhotos.computeIfAbsent(dialogId, id -> new DialogPhotos());
        }
    }

    /** Asks the server for the user again and tells observers that the user's name and photo may have changed. */
    public void reloadUser(long userId) {
        TLRPC.User user = getUser(userId);
        TLRPC.TL_users_getUsers req = new TLRPC.TL_users_getUsers();
        TLRPC.TL_inputUser inputUser = new TLRPC.TL_inputUser();
        inputUser.user_id = userId;
        inputUser.access_hash = user != null ? user.access_hash : 0;
        req.id.add(inputUser);
        connections().sendRequest(req, (response, error) -> {
            if (!(response instanceof Vector)) {
                return;
            }
            ArrayList<TLRPC.User> loaded = new ArrayList<>();
            for (Object object : ((Vector) response).objects) {
                if (object instanceof TLRPC.User) {
                    loaded.add((TLRPC.User) object);
                }
            }
            putUsers(loaded, false);
            MessagesStorage.getInstance(currentAccount).putUsersAndChats(loaded, null, false, true);
            AndroidUtilities.runOnUIThread(() -> notifications().postNotificationName(NotificationCenter.updateInterfaces, UPDATE_MASK_NAME | UPDATE_MASK_AVATAR));
        });
    }

    // peers

    public TLRPC.InputPeer getInputPeer(long id) {
        TLRPC.InputPeer peer;
        if (id > 0) {
            if (id == clientUserId()) {
                return new TLRPC.TL_inputPeerSelf();
            }
            TLRPC.User user = getUser(id);
            peer = new TLRPC.TL_inputPeerUser();
            peer.user_id = id;
            peer.access_hash = user != null ? user.access_hash : 0;
        } else {
            TLRPC.Chat chat = getChat(-id);
            if (ChatObject.isChannel(chat)) {
                peer = new TLRPC.TL_inputPeerChannel();
                peer.channel_id = -id;
                peer.access_hash = chat.access_hash;
            } else {
                peer = new TLRPC.TL_inputPeerChat();
                peer.chat_id = -id;
            }
        }
        return peer;
    }

    public TLRPC.Peer getPeer(long id) {
        TLRPC.Peer peer;
        if (id > 0) {
            peer = new TLRPC.TL_peerUser();
            peer.user_id = id;
        } else if (ChatObject.isChannel(getChat(-id))) {
            peer = new TLRPC.TL_peerChannel();
            peer.channel_id = -id;
        } else {
            peer = new TLRPC.TL_peerChat();
            peer.chat_id = -id;
        }
        return peer;
    }

    public static TLRPC.InputChannel getInputChannel(TLRPC.InputPeer peer) {
        TLRPC.InputChannel channel = new TLRPC.TL_inputChannel();
        if (peer != null) {
            channel.channel_id = peer.channel_id;
            channel.access_hash = peer.access_hash;
        }
        return channel;
    }

    public TLRPC.InputChannel getInputChannel(long chatId) {
        TLRPC.Chat chat = getChat(chatId);
        TLRPC.InputChannel channel = new TLRPC.TL_inputChannel();
        channel.channel_id = chatId;
        channel.access_hash = chat != null ? chat.access_hash : 0;
        return channel;
    }

    // dialogs

    public boolean isLoadingDialogs(int folderId) {
        synchronized (allDialogs) {
            return loadingDialogFolders.contains(folderId);
        }
    }

    public ArrayList<TLRPC.Dialog> getAllDialogs() {
        synchronized (allDialogs) {
            return new ArrayList<>(allDialogs);
        }
    }

    /** The server stand-in keeps no folders: every dialog is in the main list, folder 0. */
    public ArrayList<TLRPC.Dialog> getDialogs(int folderId) {
        return folderId == 0 ? getAllDialogs() : new ArrayList<>();
    }

    /** Loads the first dialogs of a folder with their last messages, then tells observers dialogsNeedReload. */
    public void loadDialogs(int folderId, int offset, int count, boolean fromCache) {
        synchronized (allDialogs) {
            if (!loadingDialogFolders.add(folderId)) {
                return;
            }
        }
        // offset and fromCache are ignored and no cache is read, so each call asks the server for
        // the first count dialogs, whereas the real controller loads the local database first and
        // pages by offset.
        TLRPC.TL_messages_getDialogs req = new TLRPC.TL_messages_getDialogs();
        req.offset_peer = new TLRPC.TL_inputPeerEmpty();
        req.limit = count;
        connections().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            synchronized (allDialogs) {
                loadingDialogFolders.remove(folderId);
            }
            if (!(response instanceof TLRPC.messages_Dialogs) || response instanceof TLRPC.TL_messages_dialogsNotModified) {
                return;
            }
            TLRPC.messages_Dialogs result = (TLRPC.messages_Dialogs) response;
            putUsers(result.users, false);
            putChats(result.chats, false);
            MessagesStorage.getInstance(currentAccount).putUsersAndChats(result.users, result.chats, true, true);
            MessagesStorage.getInstance(currentAccount).putMessages(result.messages);
            LongSparseIntArray read = new LongSparseIntArray();
            boolean anyRead = false;
            for (TLRPC.Dialog dialog : result.dialogs) {
                DialogObject.initDialog(dialog);
                TLRPC.Message top = null;
                for (TLRPC.Message message : result.messages) {
                    if (message.id == dialog.top_message && MessageObject.getPeerId(message.peer_id) == dialog.id) {
                        top = message;
                    }
                }
                putDialog(dialog, top);
                Integer readMax = dialogs_read_outbox_max.get(dialog.id);
                if (dialog.read_outbox_max_id > (readMax != null ? readMax : 0)) {
                    dialogs_read_outbox_max.put(dialog.id, dialog.read_outbox_max_id);
                    read.put(dialog.id, dialog.read_outbox_max_id);
                    anyRead = true;
                }
            }
            notifications().postNotificationName(NotificationCenter.dialogsNeedReload);
            if (anyRead) {
                notifications().postNotificationName(NotificationCenter.messagesRead, null, read);
            }
        }));
    }

    private void putDialog(TLRPC.Dialog dialog, TLRPC.Message top) {
        synchronized (allDialogs) {
            TLRPC.Dialog old = dialogs_dict.get(dialog.id);
            if (old != null) {
                allDialogs.remove(old);
            }
            dialogs_dict.put(dialog.id, dialog);
            allDialogs.add(dialog);
            if (top != null) {
                ArrayList<MessageObject> list = new ArrayList<>();
                list.add(new MessageObject(currentAccount, top, false, true));
                dialogMessage.put(dialog.id, list);
                dialogMessagesByIds.put(top.id, list.get(0));
                if (top.random_id != 0) {
                    dialogMessagesByRandomIds.put(top.random_id, list.get(0));
                }
            }
            sortDialogs();
        }
    }

    private int dialogDate(TLRPC.Dialog dialog) {
        ArrayList<MessageObject> list = dialogMessage.get(dialog.id);
        return list == null || list.isEmpty() ? 0 : list.get(0).messageOwner.date;
    }

    private void sortDialogs() {
        allDialogs.sort((a, b) -> Integer.compare(dialogDate(b), dialogDate(a)));
    }

    /** Makes the messages (newest first) the dialog's last messages and tells observers dialogsNeedReload. */
    public void updateInterfaceWithMessages(long dialogId, ArrayList<MessageObject> messages, int mode) {
        if (messages == null || messages.isEmpty() || mode != 0) {
            return;
        }
        MessageObject top = messages.get(0);
        synchronized (allDialogs) {
            TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
            if (dialog == null) {
                dialog = new TLRPC.Dialog();
                dialog.id = dialogId;
                dialog.peer = getPeer(dialogId);
                dialogs_dict.put(dialogId, dialog);
                allDialogs.add(dialog);
            }
            ArrayList<MessageObject> current = dialogMessage.get(dialogId);
            if (current == null || current.isEmpty() || current.get(0).getId() <= top.getId() || top.getId() < 0) {
                dialog.top_message = top.getId();
                if (current != messages) {
                    dialogMessage.put(dialogId, new ArrayList<>(messages.subList(0, 1)));
                }
                dialogMessagesByIds.put(top.getId(), top);
            }
            sortDialogs();
        }
        notifications().postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    private void removeDialogLocally(long dialogId) {
        synchronized (allDialogs) {
            TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
            if (dialog != null) {
                allDialogs.remove(dialog);
                dialogs_dict.remove(dialogId);
            }
            dialogMessage.remove(dialogId);
        }
    }

    /** Forgets the dialog's messages on this device, keeping the dialog, and tells observers dialogsNeedReload. */
    public void clearLocalDialogHistory(long dialogId) {
        synchronized (allDialogs) {
            TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
            if (dialog != null) {
                dialog.top_message = 0;
                dialog.unread_count = 0;
            }
            dialogMessage.remove(dialogId);
        }
        MessagesStorage.getInstance(currentAccount).clearDialogMessages(dialogId, Integer.MAX_VALUE);
        notifications().postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    /** Remembers that the group's history was cleared up to the message id: older messages are not shown again. */
    public void recordConfirmedGroupHistoryClear(long dialogId, int maxId) {
        SharedPreferences preferences = getMainSettings(currentAccount);
        if (maxId > preferences.getInt("historyClearedUpTo" + dialogId, 0)) {
            preferences.edit().putInt("historyClearedUpTo" + dialogId, maxId).apply();
        }
    }

    private int clearedUpTo(long dialogId) {
        return getMainSettings(currentAccount).getInt("historyClearedUpTo" + dialogId, 0);
    }

    /** The user (this account's own) is out of the group: it is marked left and its dialog is dropped here. */
    public void removeGroupDialogAfterMembershipEnded(long chatId, long userId, boolean revoke) {
        if (userId != clientUserId()) {
            return;
        }
        TLRPC.Chat chat = getChat(chatId);
        if (chat != null) {
            chat.left = true;
        }
        removeDialogLocally(-chatId);
        MessagesStorage.getInstance(currentAccount).clearDialogMessages(-chatId, Integer.MAX_VALUE);
    }

    // full chats

    /** Loads the chat's full info (its members) and tells observers chatInfoDidLoad (info, classGuid, false, false). */
    public void loadFullChat(long chatId, int classGuid, boolean force) {
        // force is ignored and the loaded full chat is only posted, never stored, whereas the real
        // controller keeps full chats for later lookups and skips repeated loads unless forced.
        TLRPC.Chat chat = getChat(chatId);
        TLObject req;
        if (ChatObject.isChannel(chat)) {
            TLRPC.TL_channels_getFullChannel channelReq = new TLRPC.TL_channels_getFullChannel();
            channelReq.channel = getInputChannel(chatId);
            req = channelReq;
        } else {
            TLRPC.TL_messages_getFullChat chatReq = new TLRPC.TL_messages_getFullChat();
            chatReq.chat_id = chatId;
            req = chatReq;
        }
        int token = connections().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!(response instanceof TLRPC.TL_messages_chatFull)) {
                return;
            }
            TLRPC.TL_messages_chatFull result = (TLRPC.TL_messages_chatFull) response;
            putUsers(result.users, false);
            putChats(result.chats, false);
            MessagesStorage.getInstance(currentAccount).putUsersAndChats(result.users, result.chats, true, true);
            notifications().postNotificationName(NotificationCenter.chatInfoDidLoad, result.full_chat, classGuid, false, false);
        }));
        if (classGuid != 0) {
            connections().bindRequestToGuid(token, classGuid);
        }
    }

    // messages

    /**
     * Loads a page of the dialog's history (older than maxId) and tells observers messagesDidLoad (dialogId, loadIndex,
     * messages newest first, fromCache, firstUnread, lastMessageId, unreadCount, lastDate, count, isChannel, classGuid,
     * mode, maxId, mentionsCount, loadType), or loadingMessagesFailed (classGuid, request, error).
     */
    public void loadMessages(long dialogId, long mergeDialogId, boolean loadInfo, int count, int maxId, int offsetDate,
                             boolean fromCache, int midDate, int classGuid, int loadType, int lastMessageId, int mode,
                             long threadMessageId, int replyFirstUnread, int loadIndex, boolean processMessages) {
        // Every call goes to the server, and fromCache, mergeDialogId, offsetDate, threadMessageId
        // and the other paging arguments are ignored; the notification always carries fromCache
        // false, firstUnread 0 and mentionsCount 0, whereas the real controller reads the local
        // database first when asked.
        TLRPC.TL_messages_getHistory req = new TLRPC.TL_messages_getHistory();
        req.peer = getInputPeer(dialogId);
        req.offset_id = maxId;
        req.limit = count;
        int token = connections().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!(response instanceof TLRPC.messages_Messages)) {
                notifications().postNotificationName(NotificationCenter.loadingMessagesFailed, classGuid, req, error);
                return;
            }
            TLRPC.messages_Messages result = (TLRPC.messages_Messages) response;
            putUsers(result.users, false);
            putChats(result.chats, false);
            MessagesStorage.getInstance(currentAccount).putUsersAndChats(result.users, result.chats, true, true);
            MessagesStorage.getInstance(currentAccount).putMessages(result.messages);
            int hiddenUpTo = clearedUpTo(dialogId);
            ArrayList<MessageObject> objects = new ArrayList<>();
            for (TLRPC.Message message : result.messages) {
                if (message.id > hiddenUpTo) {
                    objects.add(new MessageObject(currentAccount, message, true, true));
                }
            }
            objects.sort((a, b) -> Integer.compare(b.getId(), a.getId()));
            int last = objects.isEmpty() ? 0 : objects.get(0).getId();
            int lastDate = objects.isEmpty() ? 0 : objects.get(0).messageOwner.date;
            TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
            int unread = dialog != null ? dialog.unread_count : 0;
            notifications().postNotificationName(NotificationCenter.messagesDidLoad, dialogId, loadIndex, objects, false,
                    0, last, unread, lastDate, objects.size(),
                    ChatObject.isChannel(getChat(-dialogId)), classGuid, mode, maxId, 0, loadType);
        }));
        connections().bindRequestToGuid(token, classGuid);
    }

    /** Removes the messages here and, unless only the cache is to change, on the server (for everyone when asked). */
    public void deleteMessages(ArrayList<Integer> messages, ArrayList<Long> randoms, Object encryptedChat, long dialogId,
                               int topicId, boolean forAll, int mode, boolean cacheOnly) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        MessagesStorage.getInstance(currentAccount).deleteMessages(dialogId, messages);
        synchronized (allDialogs) {
            for (Integer id : messages) {
                MessageObject object = dialogMessagesByIds.get(id);
                dialogMessagesByIds.remove(id);
                if (object != null && object.messageOwner.random_id != 0) {
                    dialogMessagesByRandomIds.remove(object.messageOwner.random_id);
                }
            }
            ArrayList<MessageObject> last = dialogMessage.get(dialogId);
            if (last != null && !last.isEmpty() && messages.contains(last.get(0).getId())) {
                dialogMessage.remove(dialogId);
                TLRPC.Message previous = MessagesStorage.getInstance(currentAccount).getLastMessage(dialogId);
                if (previous != null) {
                    ArrayList<MessageObject> list = new ArrayList<>();
                    list.add(new MessageObject(currentAccount, previous, false, true));
                    dialogMessage.put(dialogId, list);
                }
            }
        }
        if (!cacheOnly) {
            // The common messages.deleteMessages request is sent even for a channel, and its pts
            // goes to the common sequence, whereas the real controller uses
            // channels.deleteMessages there and the channel's own pts.
            TLRPC.TL_messages_deleteMessages req = new TLRPC.TL_messages_deleteMessages();
            req.id.addAll(messages);
            req.revoke = forAll;
            connections().sendRequest(req, (response, error) -> {
                if (response instanceof TLRPC.TL_messages_affectedMessages) {
                    TLRPC.TL_messages_affectedMessages affected = (TLRPC.TL_messages_affectedMessages) response;
                    processNewDifferenceParams(-1, affected.pts, -1, affected.pts_count);
                }
            });
        }
        notifications().postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    /** Pins (or unpins) the message in the chat or the private dialog, through the server. */
    public void pinMessage(TLRPC.Chat chat, TLRPC.User user, int id, boolean unpin, boolean oneSide, boolean notify) {
        if (chat == null && user == null) {
            return;
        }
        TLRPC.TL_messages_updatePinnedMessage req = new TLRPC.TL_messages_updatePinnedMessage();
        req.peer = getInputPeer(chat != null ? -chat.id : user.id);
        req.id = id;
        req.unpin = unpin;
        req.silent = !notify;
        req.pm_oneside = oneSide;
        connections().sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                processUpdates((TLRPC.Updates) response, false);
            }
        });
    }

    /** Sets the chat's photo from an uploaded file (or video) through the server; onDone runs on success, onError else. */
    public void changeChatAvatar(long chatId, TLRPC.InputChatPhoto oldPhoto, TLRPC.InputFile inputPhoto, TLRPC.InputFile inputVideo,
                                 TLRPC.VideoSize emojiMarkup, double videoStartTimestamp, String videoPath,
                                 TLRPC.FileLocation smallSize, TLRPC.FileLocation bigSize, Runnable onDone) {
        changeChatAvatar(chatId, oldPhoto, inputPhoto, inputVideo, emojiMarkup, videoStartTimestamp, videoPath, smallSize, bigSize, onDone, null);
    }

    public void changeChatAvatar(long chatId, TLRPC.InputChatPhoto oldPhoto, TLRPC.InputFile inputPhoto, TLRPC.InputFile inputVideo,
                                 TLRPC.VideoSize emojiMarkup, double videoStartTimestamp, String videoPath,
                                 TLRPC.FileLocation smallSize, TLRPC.FileLocation bigSize, Runnable onDone, Runnable onError) {
        TLRPC.InputChatPhoto photo;
        if (oldPhoto != null) {
            photo = oldPhoto;
        } else {
            TLRPC.TL_inputChatUploadedPhoto uploaded = new TLRPC.TL_inputChatUploadedPhoto();
            uploaded.file = inputPhoto;
            uploaded.video = inputVideo;
            uploaded.video_start_ts = videoStartTimestamp;
            uploaded.video_emoji_markup = emojiMarkup;
            photo = uploaded;
        }
        TLObject req;
        if (ChatObject.isChannel(getChat(chatId))) {
            TLRPC.TL_channels_editPhoto channelReq = new TLRPC.TL_channels_editPhoto();
            channelReq.channel = getInputChannel(chatId);
            channelReq.photo = photo;
            req = channelReq;
        } else {
            TLRPC.TL_messages_editChatPhoto chatReq = new TLRPC.TL_messages_editChatPhoto();
            chatReq.chat_id = chatId;
            chatReq.photo = photo;
            req = chatReq;
        }
        connections().sendRequest(req, (response, error) -> {
            if (!(response instanceof TLRPC.Updates)) {
                if (onError != null) {
                    AndroidUtilities.runOnUIThread(onError);
                }
                return;
            }
            processUpdates((TLRPC.Updates) response, false);
            AndroidUtilities.runOnUIThread(() -> {
                TLRPC.Chat chat = getChat(chatId);
                if (chat != null && chat.photo != null) {
                    FileLoader loader = FileLoader.getInstance(currentAccount);
                    if (smallSize != null && chat.photo.photo_small != null) {
                        loader.getPathToAttach(smallSize, true).renameTo(loader.getPathToAttach(chat.photo.photo_small, true));
                    }
                    if (bigSize != null && chat.photo.photo_big != null) {
                        loader.getPathToAttach(bigSize, true).renameTo(loader.getPathToAttach(chat.photo.photo_big, true));
                    }
                }
                notifications().postNotificationName(NotificationCenter.updateInterfaces, UPDATE_MASK_CHAT_AVATAR);
                if (onDone != null) {
                    onDone.run();
                }
            });
        });
    }

    // updates

    public void processNewDifferenceParams(int seq, int pts, int date, int ptsCount) {
        // Only the highest pts is kept, whereas the real controller checks that pts equals the
        // stored pts plus ptsCount and fetches the missing difference when there is a gap.
        if (pts > lastPts) {
            lastPts = pts;
        }
    }

    /** A channel keeps its own update sequence. */
    public void processNewChannelDifferenceParams(int pts, int ptsCount, long channelId) {
        // There is no gap check here either; only the highest pts seen for each channel id is
        // kept.
        channelsPts.merge(channelId, pts, Math::max);
    }

    /**
     * Applies a server reply of updates: its users and chats are kept; new messages are stored, become their dialog's
     * last message and go to observers (didReceiveNewMessages: dialogId, messages, scheduled, mode); sent message ids
     * replace temporary ones; user changes go to observers (updateInterfaces: mask, the updates).
     */
    public void processUpdates(TLRPC.Updates updates, boolean fromQueue) {
        if (updates == null) {
            return;
        }
        putUsers(updates.users, false);
        putChats(updates.chats, false);
        MessagesStorage.getInstance(currentAccount).putUsersAndChats(updates.users, updates.chats, true, true);
        ArrayList<TLRPC.Update> list = new ArrayList<>(updates.updates);
        if (updates.update != null) {
            list.add(updates.update);
        }
        ArrayList<TLRPC.Message> newMessages = new ArrayList<>();
        if (updates instanceof TLRPC.TL_updateShortChatMessage) {
            TLRPC.TL_message message = new TLRPC.TL_message();
            message.id = updates.id;
            message.out = updates.out;
            message.unread = true;
            message.date = updates.date;
            message.message = updates.message;
            message.from_id = getPeer(updates.from_id);
            message.peer_id = getPeer(-updates.chat_id);
            newMessages.add(message);
        }
        if (updates.pts != 0) {
            processNewDifferenceParams(-1, updates.pts, updates.date, updates.pts_count);
        }
        ArrayList<TLRPC.Update> userUpdates = new ArrayList<>();
        int mask = 0;
        // Only the update kinds below are handled and any other kind is dropped, whereas the real
        // controller also applies edits, deletions, read receipts and many more.
        for (TLRPC.Update update : list) {
            if (update instanceof TLRPC.TL_updateNewMessage) {
                TLRPC.TL_updateNewMessage newMessage = (TLRPC.TL_updateNewMessage) update;
                newMessages.add(newMessage.message);
                processNewDifferenceParams(-1, newMessage.pts, -1, newMessage.pts_count);
            } else if (update instanceof TLRPC.TL_updateNewChannelMessage) {
                newMessages.add(((TLRPC.TL_updateNewChannelMessage) update).message);
            } else if (update instanceof TLRPC.TL_updateMessageID) {
                TLRPC.TL_updateMessageID messageId = (TLRPC.TL_updateMessageID) update;
                MessageObject sent = dialogMessagesByRandomIds.get(messageId.random_id);
                if (sent != null) {
                    sent.messageOwner.id = messageId.id;
                    dialogMessagesByIds.put(messageId.id, sent);
                }
            } else if (update instanceof TLRPC.TL_updateUserName) {
                TLRPC.TL_updateUserName name = (TLRPC.TL_updateUserName) update;
                TLRPC.User user = getUser(name.user_id);
                if (user != null) {
                    user.first_name = name.first_name;
                    user.last_name = name.last_name;
                }
                userUpdates.add(update);
                mask |= UPDATE_MASK_NAME;
            } else if (update instanceof TLRPC.TL_updateUserPhoto) {
                userUpdates.add(update);
                mask |= UPDATE_MASK_AVATAR;
            } else if (update instanceof TLRPC.TL_updateUser) {
                userUpdates.add(update);
                mask |= UPDATE_MASK_NAME | UPDATE_MASK_AVATAR;
            } else if (update instanceof TLRPC.TL_updateChannelAvailableMessages) {
                TLRPC.TL_updateChannelAvailableMessages available = (TLRPC.TL_updateChannelAvailableMessages) update;
                MessagesStorage.getInstance(currentAccount).clearDialogMessages(-available.channel_id, available.available_min_id);
            }
        }
        boolean hasNewMessages = !newMessages.isEmpty();
        int userMask = mask;
        AndroidUtilities.runOnUIThread(() -> {
            if (hasNewMessages) {
                applyNewMessages(newMessages);
            }
            if (!userUpdates.isEmpty()) {
                notifications().postNotificationName(NotificationCenter.updateInterfaces, userMask, userUpdates);
            }
        });
    }

    private void applyNewMessages(ArrayList<TLRPC.Message> messages) {
        MessagesStorage.getInstance(currentAccount).putMessages(messages);
        HashMap<Long, ArrayList<MessageObject>> byDialog = new HashMap<>();
        for (TLRPC.Message message : messages) {
            long dialogId = message.dialog_id != 0 ? message.dialog_id : MessageObject.getPeerId(message.peer_id);
            if (dialogId == clientUserId() && message.from_id != null && !message.out) {
                dialogId = MessageObject.getPeerId(message.from_id);
            }
            message.dialog_id = dialogId;
            MessageObject object = new MessageObject(currentAccount, message, true, true);
            byDialog.computeIfAbsent(dialogId, id -> new ArrayList<>()).add(object);
            if (!message.out) {
                TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
                if (dialog != null) {
                    dialog.unread_count++;
                }
            }
            if (message.random_id != 0) {
                dialogMessagesByRandomIds.put(message.random_id, object);
            }
        }
        for (HashMap.Entry<Long, ArrayList<MessageObject>> entry : byDialog.entrySet()) {
            ArrayList<MessageObject> objects = entry.getValue();
            objects.sort((a, b) -> Integer.compare(b.getId(), a.getId()));
            updateInterfaceWithMessages(entry.getKey(), objects, 0);
            notifications().postNotificationName(NotificationCenter.didReceiveNewMessages, entry.getKey(), objects, false, 0);
        }
    }

    // settings and session

    public void checkPromoInfo(boolean force) {
        // the server stand-in offers no promoted channel
    }

    /** The app config lives with the server stand-in, which has nothing to add: observers are told it is current. */
    public void loadAppConfig() {
        AndroidUtilities.runOnUIThread(() -> notifications().postNotificationName(NotificationCenter.appConfigUpdated));
    }

    /** Forgets the account's session and state, then tells observers that the account logged out. */
    public void performLogout(int type) {
        // No auth.logOut request is sent for type 1, unlike in the real controller, so the session
        // is dropped only on this device.
        ConnectionsManager.getInstance(currentAccount).setUserId(0);
        UserConfig.getInstance(currentAccount).clearConfig();
        MessagesStorage.getInstance(currentAccount).cleanup(false);
        cleanup();
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.appDidLogout, currentAccount);
    }
}
