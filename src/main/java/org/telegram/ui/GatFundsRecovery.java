/*
 * Drives one stored payment intent from submission through server confirmation, receipt storage
 * and a chat message carrying the result, so an interrupted payment can be resumed rather than
 * sent again. Each instance is bound to an account, user, kind, dialog and target scope, and the
 * constructor loads and checks any entry already stored for that scope. pay creates or reuses the
 * entry and submits it, while recover picks up from whatever stage was last persisted. Both paths
 * go through accept, publish and finish. The static active set keeps two operations on the same
 * scope from overlapping, and a storage failure latches the instance into reporting errors.
 */
package org.telegram.ui;

import android.content.SharedPreferences;

import apkmanager.stringen.v1.StringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

final class GatFundsRecovery {
    /**
     * Checked just before the result message is sent; a null permission skips the check.
     */
    interface CardPermission {
        boolean allowed();
    }

    /**
     * Receives either receipt data with a null error, or null data with an error message.
     */
    interface Callback {
        void complete(JSONObject data, String error);
    }

    /**
     * Scope keys with an operation in flight, shared by every instance; take adds a key and done
     * removes it.
     */
    private static final Set<String> active = new HashSet<>();
    /**
     * Intent store shared by all instances, backed by one SharedPreferences file.
     */
    private static final GatFundsIntent intents = new GatFundsIntent(new GatFundsIntent.Store() {
        private SharedPreferences preferences() {
            return ApplicationLoader.applicationContext.getSharedPreferences(StringDecoder.decodeString("").intern(), 0);
        }

        @Override
        public String read(String key) {
            return preferences().getString(key, "");
        }

        @Override
        public boolean write(String key, String value) {
            // commit writes synchronously and returns false when the write fails, so the intent
            // store can detect a lost write.
            return preferences().edit().putString(key, value).commit();
        }
    });

    private final int account;
    private final long userId;
    private final String kind;
    private final String targetScope;
    private final long dialogId;
    private final String memoLabel;
    private final CardPermission cardPermission;
    /**
     * Entry being driven by this instance; null when nothing is stored for the scope or after
     * finish or a definitive rejection.
     */
    private GatFundsIntent.Entry pending;
    /**
     * Once set, recover and pay report the storage error without touching the store again.
     */
    private boolean storageFailed;

    GatFundsRecovery(int account, String kind, long dialogId, String targetScope, String memoLabel, CardPermission cardPermission) {
        this.account = account;
        this.userId = UserConfig.getInstance(account).getClientUserId();
        this.kind = kind;
        this.targetScope = targetScope;
        this.dialogId = dialogId;
        this.memoLabel = memoLabel;
        this.cardPermission = cardPermission;
        // A stored receipt must still match its payload and the card text derived from it; a
        // mismatch or any load or parse error marks storage as failed.
        try {
            pending = intents.load(userId, kind, dialogId, targetScope);
            if (pending != null && !pending.receipt.isEmpty()) {
                Map<String, String> payload = fields(new JSONObject(pending.receipt));
                if (!GatFundsIntent.matchesReceipt(pending, payload, true) ||
                        !pending.cardText.equals(GatFundsIntent.cardText(pending, payload))) {
                    // Thrown only to route a mismatch into the same catch as a load failure.
                    throw new Exception("");
                }
            }
        } catch (Exception e) {
            storageFailed = true;
        }
    }

    /**
     * Returns a new JSONObject built from the stored payload fields, so numbers come back as
     * strings.
     */
    JSONObject original() {
        return pending == null ? null : new JSONObject(pending.payload);
    }

    /**
     * With nothing pending or the scope already busy, it returns without calling the callback;
     * take is only reached when the scope is free.
     */
    void recover(Callback callback) {
        if (storageFailed) {
            callback.complete(null, storageError());
            return;
        }
        if (pending == null || active.contains(scope()) || !take(callback)) {
            return;
        }
        // A stored receipt means the server already committed, so only the message and cleanup
        // remain.
        if (!pending.receipt.isEmpty()) {
            publish(callback);
            return;
        }
        // Without a receipt the outcome is unknown; recover only asks the server and never
        // resubmits.
        query((data, pendingOnServer, error) -> {
            if (data != null) {
                accept(data, callback);
            } else {
                done(callback, null, error == null ? StringDecoder.decodeString("").intern() : error);
            }
        });
    }

    void pay(JSONObject params, String action, Callback callback) {
        if (storageFailed || !sameAccount()) {
            callback.complete(null, storageError());
            return;
        }
        if (!take(callback)) {
            return;
        }
        try {
            // If this instance loaded an entry, it must still be the stored one; otherwise another
            // instance changed the scope in between.
            if (pending != null) {
                GatFundsIntent.Entry current = intents.load(userId, kind, dialogId, targetScope);
                if (current == null || !current.key.equals(pending.key)) {
                    done(callback, null, "");
                    return;
                }
            }
            // Creating returns the stored entry for this scope, so if its payload differs from
            // these params the request is refused instead of replacing it.
            pending = intents.create(userId, kind, dialogId, memoLabel, fields(params));
            if (!pending.payload.equals(fields(params))) {
                done(callback, null, "");
                return;
            }
            if (!pending.receipt.isEmpty()) {
                publish(callback);
            } else if (intents.begin(pending)) {
                submit(action, true, callback);
            } else {
                query((data, pendingOnServer, error) -> {
                    if (data != null) {
                        accept(data, callback);
                    } else if (pendingOnServer) {
                        submit(action, false, callback);
                    } else {
                        done(callback, null, error == null ? StringDecoder.decodeString("").intern() : error);
                    }
                });
            }
        } catch (Exception e) {
            failStorage(callback);
        }
    }

    /**
     * Rebuilds the request from the stored payload, so the retried request carries the same values
     * and entry key as the first.
     */
    private void submit(String action, boolean begun, Callback callback) {
        String longKey = StringDecoder.decodeString("").intern();
        String intKey = StringDecoder.decodeString("").intern();
        JSONObject params = new JSONObject(pending.payload);
        try {
            // fields stored every value as a string, so these two keys are parsed back to int and
            // long; a bad number ends the call with an error.
            if (pending.payload.containsKey(intKey)) params.put(intKey, Integer.parseInt(pending.payload.get(intKey)));
            if (pending.payload.containsKey(longKey)) params.put(longKey, Long.parseLong(pending.payload.get(longKey)));
            params.put(StringDecoder.decodeString("").intern(), pending.key);
            params.put(StringDecoder.decodeString("").intern(), action);
        } catch (Exception e) {
            done(callback, null, "");
            return;
        }
        call("".equals(kind) ? "" : "", params, (ok, error, object) -> {
            JSONObject data = object == null
                    ? null
                    : object.optJSONObject(StringDecoder.decodeString("").intern().equals(kind) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
            // When the response proves the entry committed, its data becomes the receipt.
            if (GatFundsIntent.committed(pending, values(object), data == null ? null : fields(data))) {
                accept(data, callback);
                return;
            }
            try {
                // The store decides from the response fields whether the entry is definitively
                // rejected; if so it is dropped and the server error is shown.
                if (object != null && intents.reject(pending, begun, object.opt(StringDecoder.decodeString("").intern()),
                        object.optString(StringDecoder.decodeString("").intern()), object.optString(StringDecoder.decodeString("").intern()),
                        object.optString(StringDecoder.decodeString("").intern()))) {
                    pending = null;
                    done(callback, null, GatUserMessage.forDisplay(error, StringDecoder.decodeString("").intern()));
                    return;
                }
            } catch (Exception e) {
                failStorage(callback);
                return;
            }
            // Neither committed nor rejected, so the outcome is uncertain; the entry stays stored
            // and is queried, and a failed query leaves it for a later recover.
            query((data2, pendingOnServer, error2) -> {
                if (data2 != null) {
                    accept(data2, callback);
                } else {
                    done(callback, null, StringDecoder.decodeString("").intern());
                }
            });
        });
    }

    /**
     * Asks the server for the entry's status by key and maps it: 1 gives data, 2 means still
     * pending on the server, anything else is an error.
     */
    private void query(QueryCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder.decodeString("").intern(), pending.key);
        } catch (Exception e) {
            callback.result(null, false, StringDecoder.decodeString("").intern());
            return;
        }
        call(StringDecoder.decodeString("").intern().equals(kind) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), params, (ok, error, object) -> {
            JSONObject data = object == null
                    ? null
                    : object.optJSONObject(StringDecoder.decodeString("").intern().equals(kind) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
            int status = GatFundsIntent.status(pending, values(object), data == null ? null : fields(data));
            if (status == 1) {
                callback.result(data, false, null);
            } else if (status == 2) {
                callback.result(null, true, null);
            } else {
                callback.result(null, false, StringDecoder.decodeString("").intern());
            }
        });
    }

    /**
     * Adds the envelope to the caller's params, sends them as UTF-8 JSON in a raw request and
     * reports the outcome once, either from the response or from a 30 second timeout.
     */
    private void call(String envelope, JSONObject params, GatProtocolRepository.BizRawCallback callback) {
        if (!sameAccount()) {
            callback.onResult(false, "", null);
            return;
        }
        try {
            params.put(StringDecoder.decodeString("").intern(), envelope);
        } catch (Exception e) {
            callback.onResult(false, "", null);
            return;
        }
        TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
        request.biz_data = new TLRPC.TL_bizDataRaw();
        request.biz_data.data = params.toString().getBytes(StandardCharsets.UTF_8);
        // Both the timeout and the response run on the UI thread, so this flag lets only the first
        // of them reach the callback.
        boolean[] complete = new boolean[1];
        Runnable timeout = () -> {
            if (!complete[0]) {
                complete[0] = true;
                callback.onResult(false, StringDecoder.decodeString("").intern(), null);
            }
        };
        AndroidUtilities.runOnUIThread(timeout, 30000);
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (complete[0]) {
                return;
            }
            complete[0] = true;
            AndroidUtilities.cancelRunOnUIThread(timeout);
            // The user may have switched or logged out during the request, so its result is
            // discarded.
            if (!sameAccount()) {
                callback.onResult(false, StringDecoder.decodeString("").intern(), null);
                return;
            }
            JSONObject object = null;
            try {
                // Errors, other response types and unparsable JSON all leave object null.
                if (error == null && response instanceof TLRPC.TL_bizDataRaw) {
                    object = new JSONObject(new String(((TLRPC.TL_bizDataRaw) response).data, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // an unparsable response is handled as no response
            }
            // ok is true only when the field holds Boolean.TRUE; with no response a fixed message
            // is used.
            callback.onResult(object != null && Boolean.TRUE.equals(object.opt(StringDecoder.decodeString("").intern())), object == null ? StringDecoder.decodeString("").intern() : object.optString(StringDecoder.decodeString("").intern()), object);
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    /**
     * Persists the receipt before the message is sent, so a later recover skips straight to
     * delivery instead of querying again.
     */
    private void accept(JSONObject data, Callback callback) {
        try {
            intents.receipt(pending, fields(data), data.toString());
        } catch (Exception e) {
            failStorage(callback);
            return;
        }
        publish(callback);
    }

    private void publish(Callback callback) {
        if (!sameAccount()) {
            done(callback, null, StringDecoder.decodeString("").intern());
            return;
        }
        // The message already went out in an earlier attempt, so only cleanup remains.
        if (pending.cardSent) {
            finish(callback);
            return;
        }
        // An entry with no memo label needs no message, so it is marked sent directly.
        if (pending.memoLabel.isEmpty()) {
            try {
                intents.cardSent(pending);
            } catch (Exception e) {
                failStorage(callback);
                return;
            }
            finish(callback);
            return;
        }
        if (cardPermission != null && !cardPermission.allowed()) {
            done(callback, null, StringDecoder.decodeString("").intern());
            return;
        }
        TLRPC.InputPeer peer = MessagesController.getInstance(account).getInputPeer(dialogId);
        if (peer == null) {
            done(callback, null, StringDecoder.decodeString("").intern());
            return;
        }
        TLRPC.TL_messages_sendMessage request = new TLRPC.TL_messages_sendMessage();
        request.peer = peer;
        request.message = pending.cardText;
        request.no_webpage = true;
        // The random id comes from the stored entry, so a resend after an interrupted attempt
        // carries the same value.
        request.random_id = pending.randomId;
        boolean[] complete = new boolean[1];
        Runnable timeout = () -> {
            if (!complete[0]) {
                complete[0] = true;
                done(callback, null, StringDecoder.decodeString("").intern());
            }
        };
        AndroidUtilities.runOnUIThread(timeout, 30000);
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (complete[0]) {
                return;
            }
            complete[0] = true;
            AndroidUtilities.cancelRunOnUIThread(timeout);
            if (!sameAccount()) {
                done(callback, null, "");
                return;
            }
            if (error != null || !(response instanceof TLRPC.Updates)) {
                done(callback, null, "");
                return;
            }
            TLRPC.Updates updates = (TLRPC.Updates) response;
            // If the returned updates already contain the message, delivery is confirmed from
            // them; otherwise the server's acknowledged id is used to fetch it.
            if (GatFundsCardDelivery.contains(updates, userId, dialogId, pending.cardText)) {
                cardDelivered(updates, callback);
                return;
            }
            int messageId = GatFundsCardDelivery.acknowledgedId(updates, pending.randomId);
            if (messageId <= 0) {
                done(callback, null, "");
                return;
            }
            fetchCard(peer, updates, messageId, callback);
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    /**
     * Channel peers need channels.getMessages with the channel's id and access hash; other peers
     * use messages.getMessages by id alone.
     */
    private void fetchCard(TLRPC.InputPeer peer, TLRPC.Updates updates, int messageId, Callback callback) {
        boolean channel = peer instanceof TLRPC.TL_inputPeerChannel;
        TLObject request;
        if (channel) {
            TLRPC.TL_channels_getMessages messages = new TLRPC.TL_channels_getMessages();
            TLRPC.TL_inputChannel inputChannel = new TLRPC.TL_inputChannel();
            inputChannel.channel_id = peer.channel_id;
            inputChannel.access_hash = peer.access_hash;
            messages.channel = inputChannel;
            messages.id.add(messageId);
            request = messages;
        } else {
            TLRPC.TL_messages_getMessages messages = new TLRPC.TL_messages_getMessages();
            messages.id.add(messageId);
            request = messages;
        }
        boolean[] complete = new boolean[1];
        Runnable timeout = () -> {
            if (!complete[0]) {
                complete[0] = true;
                done(callback, null, StringDecoder.decodeString("").intern());
            }
        };
        AndroidUtilities.runOnUIThread(timeout, 30000);
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (complete[0]) {
                return;
            }
            complete[0] = true;
            AndroidUtilities.cancelRunOnUIThread(timeout);
            if (!sameAccount()) {
                done(callback, null, StringDecoder.decodeString("").intern());
                return;
            }
            // Rebuilds updates from the fetched message only if it matches the sender, dialog and
            // card text; anything else is reported as undelivered.
            TLRPC.Updates recovered = error != null || !(response instanceof TLRPC.messages_Messages)
                    ? null
                    : GatFundsCardDelivery.recovered((TLRPC.messages_Messages) response, updates, messageId, userId, dialogId, pending.cardText, channel);
            if (recovered == null) {
                done(callback, null, StringDecoder.decodeString("").intern());
            } else {
                cardDelivered(recovered, callback);
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    /**
     * Applies the updates locally so the message appears in the chat, then records delivery so a
     * retry does not send it twice.
     */
    private void cardDelivered(TLRPC.Updates updates, Callback callback) {
        MessagesController.getInstance(account).processUpdates(updates, false);
        try {
            intents.cardSent(pending);
        } catch (Exception e) {
            failStorage(callback);
            return;
        }
        finish(callback);
    }

    /**
     * The receipt is parsed before the entry is removed, so a parse failure leaves the entry
     * stored; pending is cleared only after removal succeeds.
     */
    private void finish(Callback callback) {
        try {
            JSONObject data = new JSONObject(pending.receipt);
            intents.finish(pending);
            pending = null;
            done(callback, data, null);
        } catch (Exception e) {
            failStorage(callback);
        }
    }

    /**
     * Flattens top-level scalars into a sorted string map and drops nested objects, arrays and
     * JSON nulls; for example {"b":"x","a":1,"c":{}} gives {a=1, b=x}.
     */
    static Map<String, String> fields(JSONObject data) {
        Map<String, String> values = new TreeMap<>();
        if (data == null) {
            return values;
        }
        Iterator<String> iterator = data.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = data.opt(key);
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                values.put(key, String.valueOf(value));
            }
        }
        return values;
    }

    /**
     * Keeps every top-level value as is, including nested objects; a null object gives an empty
     * map.
     */
    private static Map<String, Object> values(JSONObject data) {
        Map<String, Object> values = new TreeMap<>();
        if (data != null) {
            Iterator<String> iterator = data.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                values.put(key, data.opt(key));
            }
        }
        return values;
    }

    /**
     * Claims the scope for this operation; on failure the error goes straight to the callback
     * because there is no claim for done to release.
     */
    private boolean take(Callback callback) {
        if (sameAccount() && active.add(scope())) {
            return true;
        }
        callback.complete(null, StringDecoder.decodeString("").intern());
        return false;
    }

    /**
     * The user id captured at construction must be non-zero, still signed in on this account, and
     * the account must still be selected.
     */
    private boolean sameAccount() {
        return userId > 0 && UserConfig.selectedAccount == account && userId == UserConfig.getInstance(account).getClientUserId();
    }

    /**
     * Releases the scope before reporting, so the callback can start another operation on it.
     */
    private void done(Callback callback, JSONObject data, String error) {
        active.remove(scope());
        callback.complete(data, error);
    }

    /**
     * Latches the failure so later calls on this instance report it without retrying storage.
     */
    private void failStorage(Callback callback) {
        storageFailed = true;
        done(callback, null, storageError());
    }

    private String storageError() {
        return StringDecoder.decodeString("").intern();
    }

    /**
     * Key shared by the in-flight set and the intent store for this user, kind, dialog and target.
     */
    private String scope() {
        return GatFundsIntent.scopeKey(userId, kind, dialogId, targetScope);
    }

    /**
     * data is set on commit, pending is true when the server still holds the entry unresolved, and
     * error is set otherwise.
     */
    private interface QueryCallback {
        void result(JSONObject data, boolean pending, String error);
    }
}
