/*
 * Clears chat history for the logged-in account as a resumable session whose progress is stored as
 * a JSON plan in SharedPreferences. start either reloads a saved plan or builds a new one: it
 * caches pinned and then all other dialogs, pages a peer snapshot through raw business-data
 * requests, and saves the plan. advance then works through each peer in order: server-side
 * clearing, a saved step flag, local deletion and marking as read, a follow-up request, and then
 * the next index, saving after each step. It then sends one request per ASSISTANTS entry and
 * removes the plan. Every network call goes through send, which keeps one request outstanding with
 * a timeout, and any failure ends in a single finish(false).
 */
package org.telegram.ui;

import android.content.SharedPreferences;

import apkmanager.stringen.v1.StringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/**
 * Each instance runs one session. Network and storage callbacks are posted back to the UI thread,
 * and the mutable fields below are only touched there.
 */
final class GatChatHistoryClearSession {
    /**
     * advance handles these four entries strictly in array order once every peer is done. The
     * plan's assistant index ranges from 0 to ASSISTANTS.length.
     */
    private static final String[] ASSISTANTS = {
            StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern()
    };

    private final int account;
    private final long userId;
    private final SharedPreferences settings;
    private final String pendingKey;
    private final BiConsumer<Boolean, String> completion;
    /**
     * Keys of dialog-page offsets already requested, so a page that repeats its offset aborts the
     * session instead of looping.
     */
    private final HashSet<String> nativeOffsets = new HashSet<>();
    /**
     * Snapshot cursors already followed. A cursor that repeats aborts paging.
     */
    private final HashSet<String> businessOffsets = new HashSet<>();
    /**
     * Keys made of kind plus id from the snapshot, used to reject a peer that is returned twice
     * across pages.
     */
    private final HashSet<String> peers = new HashSet<>();
    /**
     * The plan. It is null until start loads one or loadSnapshot builds one.
     */
    private JSONObject pending;
    /**
     * Cleared by cancel, which runs inside finish, so the completion callback fires at most once.
     */
    private boolean active = true;
    /**
     * Incremented by each send, each accepted response and each cancel. A timeout or response acts
     * only if the value it captured still matches.
     */
    private int generation;
    /**
     * Zero when no request is outstanding.
     */
    private int requestId;
    private Runnable timeout;
    /**
     * The string last known to be stored under pendingKey. save and the final removal both stop if
     * the stored string no longer equals it.
     */
    private String storedValue;

    /**
     * The user id is captured here and compared later by current(), so switching account or user
     * mid-session aborts the next step.
     */
    GatChatHistoryClearSession(int account, BiConsumer<Boolean, String> completion) {
        this.account = account;
        userId = UserConfig.getInstance(account).getClientUserId();
        settings = MessagesController.getMainSettings(account);
        // The key is a decoded prefix followed by the user id, so each user has a separate saved
        // plan.
        pendingKey = new StringBuilder(StringDecoder.decodeString("").intern()).append(userId).toString();
        this.completion = completion;
    }

    /**
     * Call once. A stored value that is empty or is a canonical UUID string is not parsed as a
     * plan, and a fresh snapshot is built instead.
     */
    void start() {
        if (!current()) {
            finish(false);
            return;
        }
        String savedValue = settings.getString(pendingKey, "");
        // Remembered before any write so save can detect whether another writer changed the key.
        storedValue = savedValue;
        if (!savedValue.isEmpty() && !legacy(savedValue)) {
            try {
                pending = new JSONObject(savedValue);
                validatePending();
                // A saved plan is resumed only after its remaining peers are back in
                // MessagesController, because every step checks peerReady.
                restorePendingPeers();
            } catch (Exception ignored) {
                finish(false);
            }
            return;
        }
        // Pinned dialogs are requested only to cache their users and chats, since preparePeers
        // excludes pinned dialogs.
        send(new TLRPC.TL_messages_getPinnedDialogs(), response -> {
            if (!(response instanceof TLRPC.TL_messages_peerDialogs)) {
                finish(false);
                return;
            }
            TLRPC.TL_messages_peerDialogs value = (TLRPC.TL_messages_peerDialogs) response;
            cachePeers(value.users, value.chats);
            preparePeers(0, 0, new TLRPC.TL_inputPeerEmpty());
        });
    }

    /**
     * Also run by finish. Bumping generation makes any late response and any queued timeout ignore
     * themselves.
     */
    void cancel() {
        active = false;
        generation++;
        AndroidUtilities.cancelRunOnUIThread(timeout);
        timeout = null;
        if (requestId != 0) {
            ConnectionsManager.getInstance(account).cancelRequest(requestId, true);
        }
        requestId = 0;
    }

    /**
     * Reads only the peers from the saved index onward, because earlier ones are finished. Records
     * of the user kind go to the user list and every other kind goes to the chat list.
     */
    private void restorePendingPeers() {
        ArrayList<Long> usersToRestore = new ArrayList<>();
        ArrayList<Long> chatsToRestore = new ArrayList<>();
        JSONArray peers = pending.optJSONArray(StringDecoder.decodeString("").intern());
        for (int i = pending.optInt(StringDecoder.decodeString("").intern()); i < peers.length(); i++) {
            JSONObject peer = peers.optJSONObject(i);
            String kind = peer.optString(StringDecoder.decodeString("").intern());
            if (StringDecoder.decodeString("").intern().equals(kind)) {
                usersToRestore.add(peer.optLong(StringDecoder.decodeString("").intern()));
            } else {
                chatsToRestore.add(peer.optLong(StringDecoder.decodeString("").intern()));
            }
        }
        MessagesStorage storage = MessagesStorage.getInstance(account);
        // The database is read on the storage queue, and the results are applied back on the UI
        // thread.
        storage.getStorageQueue().postRunnable(() -> {
            ArrayList<TLRPC.User> users = storage.getUsers(usersToRestore);
            ArrayList<TLRPC.Chat> chats = storage.getChats(chatsToRestore);
            AndroidUtilities.runOnUIThread(() -> {
                if (!current()) {
                    finish(false);
                    return;
                }
                MessagesController.getInstance(account).putUsers(users, true);
                MessagesController.getInstance(account).putChats(chats, true);
                // If any remaining peer still cannot be resolved, or its chat no longer matches
                // its kind, the session aborts instead of acting on it.
                for (int i = pending.optInt(StringDecoder.decodeString("").intern()); i < peers.length(); i++) {
                    if (!peerReady(peers.optJSONObject(i))) {
                        finish(false);
                        return;
                    }
                }
                advance();
            });
        });
    }

    /**
     * A user record needs a cached user. Any other record needs a cached chat whose channel status
     * equals whether its kind is the channel kind, so a chat-kind record whose chat is now a
     * channel returns false.
     */
    private boolean peerReady(JSONObject peer) {
        MessagesController controller = MessagesController.getInstance(account);
        long id = peer.optLong(StringDecoder.decodeString("").intern());
        String kind = peer.optString(StringDecoder.decodeString("").intern());
        return StringDecoder.decodeString("").intern().equals(kind)
                ? controller.getUser(id) != null
                : controller.getChat(id) != null
                && ChatObject.isChannel(controller.getChat(id))
                == StringDecoder.decodeString("").intern().equals(kind);
    }

    /**
     * Pages through non-pinned dialogs 100 at a time, only to cache their users and chats. The
     * next offset comes from the last dialog on the page: its peer, its top message id and that
     * message's date.
     */
    private void preparePeers(int offsetDate, int offsetId, TLRPC.InputPeer offsetPeer) {
        TLRPC.TL_messages_getDialogs request = new TLRPC.TL_messages_getDialogs();
        request.flags = 2;
        request.exclude_pinned = true;
        request.offset_date = offsetDate;
        request.offset_id = offsetId;
        request.offset_peer = offsetPeer;
        request.limit = 100;
        send(request, response -> {
            if (!(response instanceof TLRPC.messages_Dialogs)
                    || response instanceof TLRPC.TL_messages_dialogsNotModified) {
                finish(false);
                return;
            }
            TLRPC.messages_Dialogs value = (TLRPC.messages_Dialogs) response;
            cachePeers(value.users, value.chats);
            // A TL_messages_dialogs reply holds the whole list, and an empty page means the end,
            // so in either case the snapshot starts with an empty cursor and an empty array.
            if (response instanceof TLRPC.TL_messages_dialogs || value.dialogs.isEmpty()) {
                loadSnapshot("", new JSONArray());
                return;
            }
            TLRPC.Dialog last = value.dialogs.get(value.dialogs.size() - 1);
            long dialogId = MessageObject.getPeerId(last.peer);
            int date = 0;
            // The date is found by matching the top message id within the same peer. If no message
            // matches, date stays 0 and the session aborts below.
            for (TLRPC.Message message : value.messages) {
                if (message.id == last.top_message && MessageObject.getPeerId(message.peer_id) == dialogId) {
                    date = message.date;
                }
            }
            String separator = StringDecoder.decodeString("").intern();
            // For example, a top message 5230 with date 1234 gives the key dialogId, sep, 5230,
            // sep, 1234. The next request then uses offset_date 1234 and offset_id 5230.
            String key = dialogId + separator + last.top_message + separator + date;
            if (dialogId == 0 || last.top_message <= 0 || date <= 0 || !nativeOffsets.add(key)) {
                finish(false);
                return;
            }
            preparePeers(date, last.top_message, MessagesController.getInstance(account).getInputPeer(dialogId));
        });
    }

    /**
     * The peers are stored both in memory and in the local database, so peerReady works now and
     * restorePendingPeers can reload them after a restart.
     */
    private void cachePeers(ArrayList<TLRPC.User> users, ArrayList<TLRPC.Chat> chats) {
        MessagesController.getInstance(account).putUsers(users, false);
        MessagesController.getInstance(account).putChats(chats, false);
        MessagesStorage.getInstance(account).putUsersAndChats(users, chats, true, true);
    }

    /**
     * Requests snapshot pages of 100 through request, appending validated peer records to the
     * array until the cursor comes back empty. It then saves a new plan and starts advance.
     */
    private void loadSnapshot(String cursor, JSONArray peers) {
        JSONObject request = new JSONObject();
        put(request, StringDecoder.decodeString("").intern(), cursor);
        put(request, StringDecoder.decodeString("").intern(), 100);
        request(StringDecoder.decodeString("").intern(), request, response -> {
            JSONArray values;
            String nextCursor;
            try {
                values = response.getJSONArray(StringDecoder.decodeString("").intern());
                nextCursor = response.getString(StringDecoder.decodeString("").intern());
                String userKind = StringDecoder.decodeString("").intern();
                for (int i = 0; i < values.length(); i++) {
                    JSONObject peer = values.getJSONObject(i);
                    String kind = peer.getString(StringDecoder.decodeString("").intern());
                    long id = integer(peer, StringDecoder.decodeString("").intern());
                    long date = integer(peer, StringDecoder.decodeString("").intern());
                    boolean existingOnly = userKind.equals(kind);
                    String channelKind = StringDecoder.decodeString("").intern();
                    // Kind must be one of three decoded values, id must be positive, date must be
                    // between 0 and Integer.MAX_VALUE, and kind plus id must not repeat. Any
                    // failure rejects the whole snapshot.
                    if (!existingOnly && !StringDecoder.decodeString("").intern().equals(kind)
                            && !channelKind.equals(kind) || id <= 0 || date < 0 || date > Integer.MAX_VALUE
                            || !this.peers.add(kind + StringDecoder.decodeString("").intern() + id)) {
                        throw new IllegalArgumentException();
                    }
                    // Telegram's service accounts are left untouched.
                    if (date == 0
                            || userKind.equals(kind)
                            && (id == 333000 || id == 777000 || id == 42777)) {
                        continue;
                    }
                    MessagesController controller = MessagesController.getInstance(account);
                    // The peer must already be cached from dialog paging, with a channel status
                    // matching its kind. Otherwise its access hash would be unavailable.
                    if (userKind.equals(kind)
                            ? controller.getUser(id) == null
                            : controller.getChat(id) == null
                            || ChatObject.isChannel(controller.getChat(id)) != channelKind.equals(kind)) {
                        throw new IllegalArgumentException();
                    }
                    // Users are looked up by their positive id and chats by the negated id,
                    // matching dialogId.
                    TLRPC.InputPeer input = controller.getInputPeer(userKind.equals(kind) ? id : -id);
                    JSONObject state = new JSONObject();
                    put(state, StringDecoder.decodeString("").intern(), kind);
                    put(state, StringDecoder.decodeString("").intern(), id);
                    put(state, StringDecoder.decodeString("").intern(), date);
                    put(state, StringDecoder.decodeString("").intern(), input.access_hash);
                    peers.put(state);
                }
                if (!nextCursor.isEmpty()) {
                    // A further page must be non-empty and must carry a new cursor. Otherwise the
                    // snapshot would never end.
                    if (values.length() == 0 || nextCursor.equals(cursor) || !businessOffsets.add(nextCursor)) {
                        throw new IllegalArgumentException();
                    }
                    loadSnapshot(nextCursor, peers);
                    return;
                }
                // The new plan holds the constant 1, a random UUID, the peer array, a peer index
                // of 0, a false flag and an assistant index of 0, matching what validatePending
                // accepts.
                pending = new JSONObject();
                put(pending, StringDecoder.decodeString("").intern(), 1);
                put(pending, StringDecoder.decodeString("").intern(), UUID.randomUUID().toString());
                put(pending, StringDecoder.decodeString("").intern(), peers);
                put(pending, StringDecoder.decodeString("").intern(), 0);
                put(pending, StringDecoder.decodeString("").intern(), false);
                put(pending, StringDecoder.decodeString("").intern(), 0);
                if (!save()) {
                    finish(false);
                    return;
                }
                advance();
            } catch (Exception ignored) {
                finish(false);
            }
        });
    }

    /**
     * Runs exactly one step of the plan and is re-entered after each step is saved. While peers
     * remain, the boolean flag picks the server phase when false and the local phase when true.
     */
    private void advance() {
        if (!current()) {
            finish(false);
            return;
        }
        JSONArray peers = pending.optJSONArray(StringDecoder.decodeString("").intern());
        int index = pending.optInt(StringDecoder.decodeString("").intern());
        if (index < peers.length()) {
            JSONObject peer = peers.optJSONObject(index);
            if (!pending.optBoolean(StringDecoder.decodeString("").intern())) {
                clearHistory(peer, 0, new HashSet<>());
                return;
            }
            clearLocal(peer, new HashSet<>());
            return;
        }
        String key = StringDecoder.decodeString("").intern();
        if (pending.optInt(key) < ASSISTANTS.length) {
            String assistant = ASSISTANTS[pending.optInt(key)];
            // The client id is made from the plan's persisted UUID, a separator and the assistant,
            // so a resumed run sends the same id for the same step.
            String clientId = pending.optString(StringDecoder.decodeString("").intern())
                    + StringDecoder.decodeString("").intern()
                    + assistant;
            JSONObject request = new JSONObject();
            put(request, StringDecoder.decodeString("").intern(), assistant);
            put(request, StringDecoder.decodeString("").intern(), clientId);
            request(StringDecoder.decodeString("").intern(), request, response -> {
                // The reply must report true and echo both the assistant and the client id.
                // Otherwise the step is not counted.
                if (!Boolean.TRUE.equals(response.opt(StringDecoder.decodeString("").intern()))
                        || !assistant.equals(response.optString(StringDecoder.decodeString("").intern()))
                        || !clientId.equals(response.optString(StringDecoder.decodeString("").intern()))) {
                    finish(false);
                    return;
                }
                GatAssistantConversation.historyCleared(account, userId, assistant);
                put(pending, StringDecoder.decodeString("").intern(), pending.optInt(StringDecoder.decodeString("").intern()) + 1);
                if (save()) {
                    advance();
                } else {
                    finish(false);
                }
            });
            return;
        }
        // The plan is removed only if the stored string is still the one this session wrote. The
        // removal is committed synchronously and then confirmed absent before success is reported.
        if (!storedValue.equals(settings.getString(pendingKey, ""))
                || !settings.edit().remove(pendingKey).commit()
                || settings.contains(pendingKey)) {
            finish(false);
            return;
        }
        finish(true);
    }

    /**
     * Deletes local messages of the dialog up to maxId in rounds until none remain. It then marks
     * the dialog as read on the server, mirrors that locally, and calls restore.
     */
    private void clearLocal(JSONObject peer, HashSet<Integer> previous) {
        if (!peerReady(peer)) {
            finish(false);
            return;
        }
        if (!current()) {
            finish(false);
            return;
        }
        long dialogId = dialogId(peer);
        int maxId = peer.optInt(StringDecoder.decodeString("").intern());
        // Only the first round of a chain has an empty previous set, so this call happens once per
        // chain, and again if a resumed run restarts the chain.
        if (previous.isEmpty()) {
            MessagesController.getInstance(account).recordConfirmedGroupHistoryClear(dialogId, maxId);
        }
        MessagesStorage.getInstance(account).getDialogMessageIdsThroughId(dialogId, maxId, userId, ids -> {
            if (!current()) {
                finish(false);
                return;
            }
            if (!peerReady(peer)) {
                finish(false);
                return;
            }
            if (ids == null) {
                finish(false);
                return;
            }
            // If an id from the previous round comes back, the deletion did not take effect, so
            // the session aborts instead of looping. For example, a round of {5,6} followed by {6}
            // aborts, while {} moves on.
            if (!ids.isEmpty()) {
                for (Integer id : ids) {
                    if (previous.contains(id)) {
                        finish(false);
                        return;
                    }
                }
                MessagesController.getInstance(account).deleteMessages(ids, null, null,
                        dialogId(peer), 0, false, 0, true);
                clearLocal(peer, new HashSet<>(ids));
                return;
            }
            TLRPC.TL_messages_markDialogUnread request = new TLRPC.TL_messages_markDialogUnread();
            TLRPC.TL_inputDialogPeer dialog = new TLRPC.TL_inputDialogPeer();
            dialog.peer = input(peer);
            request.peer = dialog;
            request.unread = false;
            send(request, response -> {
                if (!(response instanceof TLRPC.TL_boolTrue)) {
                    finish(false);
                    return;
                }
                TLRPC.TL_updateDialogUnreadMark update = new TLRPC.TL_updateDialogUnreadMark();
                TLRPC.TL_dialogPeer peerValue = new TLRPC.TL_dialogPeer();
                peerValue.peer = MessagesController.getInstance(account).getPeer(dialogId(peer));
                update.peer = peerValue;
                update.unread = false;
                // A locally built update applies the cleared unread mark to client state, matching
                // what the server accepted.
                TLRPC.TL_updates updates = new TLRPC.TL_updates();
                updates.updates.add(update);
                MessagesController.getInstance(account).processUpdates(updates, false);
                restore(peer);
            });
        });
    }

    /**
     * Clears server history up to maxId without revoking. Channels use channels.deleteHistory. The
     * second kind checked uses messages.deleteHistory. Any other kind pages through history and
     * deletes message ids itself.
     */
    private void clearHistory(JSONObject peer, int offsetId, HashSet<Integer> previous) {
        if (!peerReady(peer)) {
            finish(false);
            return;
        }
        int maxId = peer.optInt(StringDecoder.decodeString("").intern());
        String channel = StringDecoder.decodeString("").intern();
        if (channel.equals(peer.optString(StringDecoder.decodeString("").intern()))) {
            TLRPC.TL_channels_deleteHistory request = new TLRPC.TL_channels_deleteHistory();
            request.channel = MessagesController.getInputChannel(input(peer));
            request.max_id = maxId;
            request.for_everyone = false;
            send(request, response -> {
                if (!(response instanceof TLRPC.Updates)) {
                    finish(false);
                    return;
                }
                TLRPC.Updates updates = (TLRPC.Updates) response;
                // The reply must carry exactly one update, either as a short update or as a
                // one-element list. That update must report this channel with available_min_id
                // equal to maxId.
                TLRPC.Update update = response instanceof TLRPC.TL_updateShort
                        ? updates.update
                        : updates.updates.size() == 1 ? updates.updates.get(0) : null;
                if (!(update instanceof TLRPC.TL_updateChannelAvailableMessages)) {
                    finish(false);
                    return;
                }
                TLRPC.TL_updateChannelAvailableMessages available =
                        (TLRPC.TL_updateChannelAvailableMessages) update;
                if (available.channel_id != peer.optLong(StringDecoder.decodeString("").intern())
                        || available.available_min_id != maxId) {
                    finish(false);
                    return;
                }
                historyCleared();
            });
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(peer.optString(StringDecoder.decodeString("").intern()))) {
            TLRPC.TL_messages_deleteHistory request = new TLRPC.TL_messages_deleteHistory();
            request.peer = input(peer);
            request.max_id = maxId;
            request.just_clear = true;
            request.revoke = false;
            send(request, response -> {
                if (!(response instanceof TLRPC.TL_messages_affectedHistory)) {
                    finish(false);
                    return;
                }
                TLRPC.TL_messages_affectedHistory value = (TLRPC.TL_messages_affectedHistory) response;
                MessagesController.getInstance(account).processNewDifferenceParams(-1, value.pts, -1, value.pts_count);
                // A non-zero offset means the server stopped part way, so the same request is
                // repeated until it reports 0.
                if (value.offset != 0) {
                    clearHistory(peer, offsetId, previous);
                    return;
                }
                historyCleared();
            });
            return;
        }
        TLRPC.TL_messages_getHistory request = new TLRPC.TL_messages_getHistory();
        request.peer = input(peer);
        request.offset_id = offsetId;
        request.limit = 100;
        // Adding 1 lets maxId itself be included. At Integer.MAX_VALUE, 0 is sent instead so the
        // addition cannot overflow.
        request.max_id = maxId == Integer.MAX_VALUE ? 0 : maxId + 1;
        send(request, response -> {
            if (!(response instanceof TLRPC.TL_messages_messages)
                    && !(response instanceof TLRPC.TL_messages_messagesSlice)) {
                finish(false);
                return;
            }
            TLRPC.messages_Messages value = (TLRPC.messages_Messages) response;
            ArrayList<Integer> ids = new ArrayList<>();
            HashSet<Integer> returned = new HashSet<>();
            int extreme = Integer.MAX_VALUE;
            for (TLRPC.Message message : value.messages) {
                // Every message must have a positive id, appear only once on the page, and belong
                // to this dialog. Otherwise paging results cannot be trusted.
                if (message.id <= 0 || !returned.add(message.id)
                        || message.peer_id != null && MessageObject.getPeerId(message.peer_id)
                        != dialogId(peer)) {
                    finish(false);
                    return;
                }
                extreme = Math.min(extreme, message.id);
                // Ids above maxId, empty messages and history-clear service messages are left
                // alone.
                if (message.id <= maxId && !(message instanceof TLRPC.TL_messageEmpty)
                        && !(message.action instanceof TLRPC.TL_messageActionHistoryClear)) {
                    ids.add(message.id);
                }
            }
            // With no deletable ids, an empty page ends the peer. Otherwise paging continues below
            // the smallest id seen. For example, with maxId 150, a page 250..151 continues with
            // offset_id 151, and a later page whose smallest id is still 151 or more aborts.
            if (ids.isEmpty()) {
                if (value.messages.isEmpty()) {
                    historyCleared();
                } else if (offsetId != 0 && extreme >= offsetId) {
                    finish(false);
                } else {
                    clearHistory(peer, extreme, previous);
                }
                return;
            }
            for (Integer id : ids) {
                if (previous.contains(id)) {
                    finish(false);
                    return;
                }
            }
            TLRPC.TL_messages_deleteMessages delete = new TLRPC.TL_messages_deleteMessages();
            delete.revoke = false;
            delete.id.addAll(ids);
            send(delete, deleteResponse -> {
                if (!(deleteResponse instanceof TLRPC.TL_messages_affectedMessages)) {
                    finish(false);
                    return;
                }
                TLRPC.TL_messages_affectedMessages affected =
                        (TLRPC.TL_messages_affectedMessages) deleteResponse;
                MessagesController.getInstance(account).processNewDifferenceParams(-1, affected.pts, -1, affected.pts_count);
                MessagesController.getInstance(account).deleteMessages(ids, null, null,
                        dialogId(peer), 0, false, 0, true);
                // Paging restarts from the newest message after each deletion, passing this batch
                // so a returning id aborts the session.
                clearHistory(peer, 0, new HashSet<>(ids));
            });
        });
    }

    /**
     * Sets the plan's boolean step flag and saves it, so a resumed run goes straight to the local
     * phase for this peer.
     */
    private void historyCleared() {
        put(pending, StringDecoder.decodeString("").intern(), true);
        if (!save()) {
            finish(false);
            return;
        }
        advance();
    }

    /**
     * Adds the action to the caller's object, sends it as UTF-8 JSON in a raw business-data
     * request, and passes the parsed reply to the handler only if its status field is Boolean
     * true.
     */
    private void request(String action, JSONObject value, Consumer<JSONObject> handler) {
        put(value, StringDecoder.decodeString("").intern(), action);
        TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
        request.biz_data = new TLRPC.TL_bizDataRaw();
        request.biz_data.data = value.toString().getBytes(StandardCharsets.UTF_8);
        send(request, response -> {
            if (!(response instanceof TLRPC.TL_bizDataRaw)) {
                finish(false);
                return;
            }
            try {
                JSONObject result = new JSONObject(new String(((TLRPC.TL_bizDataRaw) response).data, StandardCharsets.UTF_8));
                if (!Boolean.TRUE.equals(result.opt(StringDecoder.decodeString("").intern()))) {
                    finish(false);
                    return;
                }
                handler.accept(result);
            } catch (Exception ignored) {
                finish(false);
            }
        });
    }

    /**
     * Sends a follow-up request for the finished peer, with a decoded kind, a prefixed id string,
     * and the id placed in the user or chat slot with 0 in the other. The reply must echo the id
     * and a positive value.
     */
    private void restore(JSONObject peer) {
        String kind = peer.optString(StringDecoder.decodeString("").intern());
        String userKind = StringDecoder.decodeString("").intern();
        boolean user = userKind.equals(kind);
        long id = peer.optLong(StringDecoder.decodeString("").intern());
        JSONObject request = new JSONObject();
        put(request, StringDecoder.decodeString("").intern(), user ? userKind : StringDecoder.decodeString("").intern());
        put(request, StringDecoder.decodeString("").intern(), (user ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern()) + id);
        put(request, StringDecoder.decodeString("").intern(), user ? id : 0);
        put(request, StringDecoder.decodeString("").intern(), user ? 0 : id);
        request(StringDecoder.decodeString("").intern(), request, response -> {
            if (response.optLong(StringDecoder.decodeString("").intern()) != id
                    || response.optLong(StringDecoder.decodeString("").intern()) <= 0) {
                finish(false);
                return;
            }
            if (user) {
                GatChatListActivity.rememberRecentlyTouchedPrivatePeer(account, id);
            } else {
                GatChatListActivity.rememberRecentlyTouchedGroupPeer(account, id);
            }
            String indexKey = StringDecoder.decodeString("").intern();
            // Moving to the next peer also resets the flag to false, so that peer starts with its
            // server phase.
            put(pending, indexKey, pending.optInt(indexKey) + 1);
            put(pending, StringDecoder.decodeString("").intern(), false);
            if (!save()) {
                finish(false);
                return;
            }
            advance();
        });
    }

    /**
     * Only the first call acts. cancel runs before the callback so nothing else can fire. On
     * success, the message is chosen by the plan's boolean flag.
     */
    private void finish(boolean success) {
        if (!active) {
            return;
        }
        cancel();
        completion.accept(success, success
                ? pending != null && pending.optBoolean(StringDecoder.decodeString("").intern())
                ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern());
    }

    /**
     * Refuses to write once the session is no longer current or the stored value has changed under
     * it. The plan is validated before writing, committed synchronously and read back before
     * storedValue is updated.
     */
    private boolean save() {
        if (!current() || !storedValue.equals(settings.getString(pendingKey, ""))) {
            return false;
        }
        try {
            validatePending();
        } catch (Exception ignored) {
            return false;
        }
        String value = pending.toString();
        if (!settings.edit().putString(pendingKey, value).commit()
                || !value.equals(settings.getString(pendingKey, ""))) {
            return false;
        }
        storedValue = value;
        return true;
    }

    /**
     * The plan must hold the integer 1, a canonical UUID, a peer index between 0 and the number of
     * peers, an assistant index between 0 and ASSISTANTS.length, and a Boolean flag. Once all
     * peers are done the flag must be false, and before that the assistant index must be 0.
     */
    private void validatePending() throws Exception {
        if (integer(pending, StringDecoder.decodeString("").intern()) != 1 || !legacy(pending.getString(StringDecoder.decodeString("").intern()))) {
            throw new IllegalArgumentException();
        }
        JSONArray peers = pending.getJSONArray(StringDecoder.decodeString("").intern());
        long peerIndex = integer(pending, StringDecoder.decodeString("").intern());
        long assistantIndex = integer(pending, StringDecoder.decodeString("").intern());
        if (peerIndex < 0 || peerIndex > peers.length() || assistantIndex < 0 || assistantIndex > ASSISTANTS.length
                || (!(pending.opt(StringDecoder.decodeString("").intern()) instanceof Boolean))
                || (peerIndex == peers.length() ? pending.getBoolean(StringDecoder.decodeString("").intern())
                : assistantIndex != 0)) {
            throw new IllegalArgumentException();
        }
        HashSet<String> values = new HashSet<>();
        for (int i = 0; i < peers.length(); i++) {
            JSONObject peer = peers.getJSONObject(i);
            String kind = peer.getString(StringDecoder.decodeString("").intern());
            long id = integer(peer, StringDecoder.decodeString("").intern());
            long date = integer(peer, StringDecoder.decodeString("").intern());
            // The fourth field only has to be an Integer or Long, and its value is not otherwise
            // checked.
            integer(peer, StringDecoder.decodeString("").intern());
            if (!StringDecoder.decodeString("").intern().equals(kind)
                    && !StringDecoder.decodeString("").intern().equals(kind)
                    && !StringDecoder.decodeString("").intern().equals(kind)
                    || id <= 0 || date <= 0 || date > Integer.MAX_VALUE
                    || !values.add(kind + StringDecoder.decodeString("").intern() + id)) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * The session stays current only while it is active, the captured user id is positive, this
     * account is still selected, and the account still belongs to the same user.
     */
    private boolean current() {
        return active && userId > 0 && account == UserConfig.selectedAccount
                && userId == UserConfig.getInstance(account).getClientUserId();
    }

    /**
     * Records of the user kind map to their positive id, and every other kind maps to the negated
     * id.
     */
    private long dialogId(JSONObject peer) {
        String kind = peer.optString(StringDecoder.decodeString("").intern());
        return StringDecoder.decodeString("").intern().equals(kind)
                ? peer.optLong(StringDecoder.decodeString("").intern())
                : -peer.optLong(StringDecoder.decodeString("").intern());
    }

    private TLRPC.InputPeer input(JSONObject peer) {
        String kind = peer.optString(StringDecoder.decodeString("").intern());
        TLRPC.InputPeer value;
        if (StringDecoder.decodeString("").intern().equals(kind)) {
            TLRPC.TL_inputPeerChannel channel = new TLRPC.TL_inputPeerChannel();
            channel.channel_id = peer.optLong(StringDecoder.decodeString("").intern());
            value = channel;
        } else if (StringDecoder.decodeString("").intern().equals(kind)) {
            TLRPC.TL_inputPeerChat chat = new TLRPC.TL_inputPeerChat();
            chat.chat_id = peer.optLong(StringDecoder.decodeString("").intern());
            value = chat;
        } else {
            // When a user record is the account's own id, inputPeerSelf is used.
            if (peer.optLong(StringDecoder.decodeString("").intern()) == userId) {
                value = new TLRPC.TL_inputPeerSelf();
            } else {
                TLRPC.TL_inputPeerUser user = new TLRPC.TL_inputPeerUser();
                user.user_id = peer.optLong(StringDecoder.decodeString("").intern());
                value = user;
            }
        }
        value.access_hash = peer.optLong(StringDecoder.decodeString("").intern());
        return value;
    }

    /**
     * Turns the checked JSON exception into an unchecked one so lambdas can call put. The catch
     * blocks around them then abort.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Accepts only Integer or Long values, so 3.0 or "3" throws and fails validation.
     */
    private static long integer(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        throw new IllegalArgumentException();
    }

    /**
     * True only for the canonical text of a UUID, ignoring case. For example, "1-2-3-4-5" parses
     * but renders as 00000001-0002-0003-0004-000000000005, so it returns false.
     */
    private static boolean legacy(String value) {
        try {
            return UUID.fromString(value).toString().equalsIgnoreCase(value);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Starts one request and arms a 25-second timeout tied to a new generation. A later send, a
     * response or a cancel moves the generation on, so a stale timeout does nothing.
     */
    private void send(TLObject request, Consumer<TLObject> handler) {
        if (!current()) {
            finish(false);
            return;
        }
        int current = ++generation;
        timeout = () -> {
            if (generation == current) {
                finish(false);
            }
        };
        AndroidUtilities.runOnUIThread(timeout, 25000);
        requestId = ConnectionsManager.getInstance(account).sendRequest(request, (response, error) ->
                AndroidUtilities.runOnUIThread(() -> {
                    // The response is dropped here without finishing. The timeout is still armed
                    // and ends the session once it fires, if the generation is unchanged.
                    if (!current()) {
                        return;
                    }
                    // A newer request or the timeout already took over.
                    if (generation != current) {
                        return;
                    }
                    // State is cleared before the handler runs, because the handler usually calls
                    // send again for the next step.
                    generation++;
                    requestId = 0;
                    AndroidUtilities.cancelRunOnUIThread(timeout);
                    timeout = null;
                    if (error != null || response == null) {
                        finish(false);
                        return;
                    }
                    try {
                        handler.accept(response);
                    } catch (Exception ignored) {
                        finish(false);
                    }
                }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }
}
