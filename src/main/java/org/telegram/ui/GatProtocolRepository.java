/*
 * Builds JSON request bodies for many business operations and sends each one as a raw
 * business-data RPC through ConnectionsManager. The reply's JSON is parsed, and its success flag,
 * message and object go to a BizRawCallback on the UI thread. Every helper funnels into the
 * account-aware sendBizRaw, some through wrappers that add a one-shot timeout, while a group
 * member mute request takes its own path that checks the echoed ids. For two request types, static
 * per-account bookkeeping gives each request a sequential id with a 20-second deadline and applies
 * a reply only if it is newer than the last applied one. The enabled flag from that reply is
 * stored in the account's settings, and refreshes are throttled by a 5-second cache and a
 * generation counter.
 */
package org.telegram.ui;

import android.os.SystemClock;
import android.view.View;

import apkmanager.stringen.v1.StringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/**
 * Instances hold no fields, so any fresh instance works; refreshComplaintReportSetting creates one
 * only to reach the private sendBizRaw, while all shared state lives in static per-account slots.
 */
public class GatProtocolRepository {
    /**
     * Compared inclusively against the elapsed-realtime gap since the last applied reply, so a gap
     * of exactly 5000 ms still reuses that reading.
     */
    private static final long COMPLAINT_REFRESH_INTERVAL_MS = 5 * 1000L; // 5秒

    /**
     * Per-account bookkeeping for tracked requests: ids grow from issued, any id below minimum is
     * dead, and applied keeps late replies from overwriting newer ones.
     */
    private final static class ComplaintReportRequests {
        /**
         * Live tracked requests keyed by sequential id; an entry leaves when its reply is finished
         * or when an expiry sweep passes it.
         */
        final HashMap<Long, ComplaintReportRequest> requests = new HashMap<>();
        /**
         * Last id handed out; pre-incremented before use, so ids start at 1 and 0 can mean
         * untracked.
         */
        long issued;
        /**
         * Lower bound of live ids; it is only raised, through Math.max in the expiry sweep.
         */
        long minimum;
        /**
         * Highest id whose reply was written to settings; any reply with an id at or below it is
         * ignored.
         */
        long applied;
        /**
         * User and elapsed-realtime time of the last applied reply, read by the refresh throttle;
         * setting the user to 0 forces the next refresh to go out.
         */
        long lastValidUserId;
        long lastValidAt;
        /**
         * Bumped whenever a refresh starts or is abandoned; a refresh callback that sees a
         * different value leaves the refresh flags alone.
         */
        int refreshGeneration;
        /**
         * True while a refresh for refreshUserId is in flight; refreshRequest then holds its
         * tracked id, or 0 when it was not tracked.
         */
        boolean refreshing;
        long refreshUserId;
        long refreshRequest;
    }

    private final static class ComplaintReportRequest {
        /**
         * Token returned by ConnectionsManager.sendRequest, filled in after sending; 0 until then.
         */
        int requestId;
        /**
         * Set only for refreshes; an expiry sweep cancels the network request only when this is
         * true and a token is known.
         */
        boolean owned;
        /**
         * Elapsed-realtime instant after which a reply for this request is no longer applied.
         */
        long deadline;
        /**
         * The scheduled expiry, kept so finishing the request can unschedule it.
         */
        Runnable timeout;
    }

    /**
     * Indexed directly by account number, four slots, each created on first use by
     * complaintRequests.
     */
    private final static ComplaintReportRequests[] complaintRequests = new ComplaintReportRequests[4];

    /**
     * Starts tracking and returns the new id. It returns 0 when the type is not one of the two
     * tracked types, the user is not the active client, the account is not activated or the
     * connection is neither connected nor updating.
     */
    static long beginComplaintReportRequest(int currentAccount, long userId, String type) {
        if (!StringDecoder.decodeString("").intern().equals(type)
                && !StringDecoder.decodeString("").intern().equals(type)) {
            return 0;
        }
        if (userId <= 0 || userId != UserConfig.getInstance(currentAccount).getClientUserId()
                || !UserConfig.getInstance(currentAccount).isClientActivated()
                || !isComplaintReportRequestReady(currentAccount, type)) {
            return 0;
        }
        ComplaintReportRequests requests = complaintRequests(currentAccount);
        long id = ++requests.issued;
        final ComplaintReportRequest request = new ComplaintReportRequest();
        // The deadline matches the 20-second expiry scheduled below, so a reply arriving just
        // before expiry can still fail the deadline check.
        request.deadline = SystemClock.elapsedRealtime() + 20_000L;
        // Expires everything below id + 1, so this timeout removes its own entry and any older
        // ones still pending. Example: ids 3 and 4 pending, id 4's timeout fires, minimum becomes
        // 5 and both are dropped.
        request.timeout = () -> expireComplaintReportRequests(currentAccount, id + 1);
        requests.requests.put(id, request);
        // Runs on the UI thread after 20 s unless finishComplaintReportRequest unschedules it
        // first.
        AndroidUtilities.runOnUIThread(request.timeout, 20_000L);
        return id;
    }

    private static ComplaintReportRequests complaintRequests(int currentAccount) {
        // The slot is created lazily, so reading state never returns null for an index inside the
        // array.
        if (complaintRequests[currentAccount] == null) complaintRequests[currentAccount] = new ComplaintReportRequests();
        return complaintRequests[currentAccount];
    }

    /**
     * Raises the live bound to before, drops every entry below it with its timeout unscheduled,
     * and cancels the network call of owned entries.
     */
    private static void expireComplaintReportRequests(int currentAccount, long before) {
        ComplaintReportRequests state = complaintRequests(currentAccount);
        state.minimum = Math.max(state.minimum, before);
        // Tokens are gathered during the sweep and cancelled only after the iteration has ended
        // and the refresh state has been reset.
        ArrayList<Integer> cancelled = new ArrayList<>();
        for (Iterator<Map.Entry<Long, ComplaintReportRequest>> iterator = state.requests.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Long, ComplaintReportRequest> entry = iterator.next();
            // Entries at or above the bound stay live.
            if (entry.getKey() >= state.minimum) continue;
            ComplaintReportRequest request = entry.getValue();
            // Removal goes through the iterator; removing through the map here would break the
            // ongoing iteration.
            iterator.remove();
            AndroidUtilities.cancelRunOnUIThread(request.timeout);
            // Only owned entries with a known token have their network call cancelled; the others
            // just lose tracking, and their later reply fails the lookup when it is recorded.
            if (request.owned && request.requestId != 0) cancelled.add(request.requestId);
        }
        // If the pending refresh is among the expired ids, the refresh is abandoned and the
        // generation bumped, so its eventual callback changes nothing.
        if (state.refreshRequest > 0 && state.refreshRequest < state.minimum) {
            state.refreshing = false;
            state.refreshRequest = 0;
            state.refreshGeneration++;
        }
        for (int requestId : cancelled) ConnectionsManager.getInstance(currentAccount).cancelRequest(requestId, true);
    }

    /**
     * Ends tracking for a handled reply by unscheduling its timeout. When it was the pending
     * refresh, it clears the refresh flags without touching the generation, and ids of 0 or less
     * are ignored.
     */
    static void finishComplaintReportRequest(int currentAccount, long requestId) {
        if (requestId <= 0) return;
        ComplaintReportRequests state = complaintRequests(currentAccount);
        // A missing entry is normal here, because the id may already have been expired by a sweep.
        ComplaintReportRequest request = state.requests.remove(requestId);
        if (request != null) AndroidUtilities.cancelRunOnUIThread(request.timeout);
        if (state.refreshRequest == requestId) {
            state.refreshing = false;
            state.refreshRequest = 0;
        }
    }

    /**
     * Invalidates every account slot that exists; empty slots are skipped by the per-account
     * overload.
     */
    static void invalidateComplaintReportRequests() {
        for (int accountId = 0; accountId < complaintRequests.length; accountId++) invalidateComplaintReportRequests(accountId);
    }

    /**
     * Expires all tracked requests of one account and forgets the cached reading; a slot that was
     * never created stays uncreated.
     */
    static void invalidateComplaintReportRequests(int accountId) {
        ComplaintReportRequests state = complaintRequests[accountId];
        if (state == null) return;
        // The new issued value is above every id handed out, so all of them expire; the next id is
        // before + 1 and stays live. Example: issued 7 becomes 8, minimum 8 drops ids 1 to 7, next
        // id is 9.
        long before = ++state.issued;
        // Zero never matches a real client id, so the 5-second cache is off until another reply is
        // applied.
        state.lastValidUserId = 0;
        state.refreshGeneration++;
        state.refreshing = false;
        state.refreshRequest = 0;
        expireComplaintReportRequests(accountId, before);
    }

    /**
     * Reads the per-user flag from the account's main settings under a fixed prefix plus the
     * client user id; true when nothing was stored.
     */
    public static boolean isComplaintReportEnabled(int currentAccount) {
        return MessagesController.getMainSettings(currentAccount).getBoolean(StringDecoder.decodeString("").intern() + UserConfig.getInstance(currentAccount).getClientUserId(), true);
    }

    /**
     * Any type outside the tracked pair counts as ready; the tracked types also need the
     * connection to be connected or updating.
     */
    static boolean isComplaintReportRequestReady(int currentAccount, String type) {
        if (!StringDecoder.decodeString("").intern().equals(type)
                && !StringDecoder.decodeString("").intern().equals(type)) {
            return true;
        }
        int state = ConnectionsManager.getInstance(currentAccount).getConnectionState();
        return state == ConnectionsManager.ConnectionStateConnected || state == ConnectionsManager.ConnectionStateUpdating;
    }

    /**
     * True only for the mute type with a non-null payload, two positive id fields and an action
     * equal to one of two accepted values; any other request takes the generic path.
     */
    static boolean isGroupMemberMuteRequest(String type, JSONObject payload) {
        if (!StringDecoder.decodeString("").intern().equals(type) || payload == null
                || payload.optLong(StringDecoder.decodeString("").intern(), 0) <= 0
                || payload.optLong(StringDecoder.decodeString("").intern(), 0) <= 0) {
            return false;
        }
        String actionKey = StringDecoder.decodeString("").intern();
        String action = payload.optString(actionKey);
        return StringDecoder.decodeString("").intern().equals(action)
                || StringDecoder.decodeString("").intern().equals(action);
    }

    /**
     * Scheduled by sendGroupMemberMuteRaw as its 25-second timeout: claims the shared flag,
     * cancels the network request by its stored token and reports failure to a still-signed-in
     * requester.
     */
    static void handleGroupMemberMuteResponse(boolean[] finished, int currentAccount, int[] requestId, long requestUserId,
                                              long groupId, BizRawCallback callback) {
        // The one-element finished array is shared with the reply handler, so whichever runs first
        // wins and the other returns here.
        if (finished[0]) return;
        finished[0] = true;
        ConnectionsManager.getInstance(currentAccount).cancelRequest(requestId[0], true);
        // After an account switch neither the notification nor the callback happens.
        if (requestUserId <= 0 || requestUserId != UserConfig.getInstance(currentAccount).getClientUserId()) return;
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.gatGroupMemberMuteChanged, groupId, requestUserId);
        if (callback != null) callback.onResult(false, StringDecoder.decodeString("").intern(), null);
    }

    /**
     * Handles the network reply of sendGroupMemberMuteRaw; the work is moved to the UI thread,
     * where it races the timeout through the shared finished flag.
     */
    static void finishGroupMemberMuteOnTimeout(boolean[] finished, Runnable timeout, long requestUserId,
                                              int currentAccount, String originalType, long groupId, long targetUserId,
                                              BizRawCallback callback, TLObject response, TLRPC.TL_error error) {
        AndroidUtilities.runOnUIThread(() -> {
            if (finished[0]) return;
            finished[0] = true;
            // Unschedules the timeout so it cannot report a second result.
            AndroidUtilities.cancelRunOnUIThread(timeout);
            if (requestUserId <= 0 || requestUserId != UserConfig.getInstance(currentAccount).getClientUserId()) return;
            // A transport error reports the server's error text; otherwise a default message is
            // replaced by the reply's message field once the reply parses.
            String message = error == null ? StringDecoder.decodeString("").intern() : error.text;
            JSONObject json = null;
            // Only a business-data reply is parsed; any other response leaves json null, so the
            // result is failure.
            if (error == null && response instanceof TLRPC.TL_bizDataRaw) {
                try {
                    json = new JSONObject(new String(((TLRPC.TL_bizDataRaw) response).data, StandardCharsets.UTF_8));
                    message = json.optString(StringDecoder.decodeString("").intern(), "");
                } catch (Exception ignore) {
                    message = StringDecoder.decodeString("").intern();
                }
            }
            String responseStatusKey = StringDecoder.decodeString("").intern();
            // Boolean.TRUE.equals accepts only a real JSON boolean here; a string status does not
            // count as success.
            boolean handled = json != null && Boolean.TRUE.equals(json.opt(responseStatusKey));
            if (handled) {
                String responseTypeKey = StringDecoder.decodeString("").intern();
                String responseType = json.optString(responseTypeKey);
                boolean isMuteResponse = StringDecoder.decodeString("").intern().equals(responseType);
                // 应答必须与本次请求的类型和两个 id 一致才算成功。
                handled = isMuteResponse
                        && originalType.equals(json.optString(StringDecoder.decodeString("").intern()))
                        && groupId == json.optLong(StringDecoder.decodeString("").intern(), 0)
                        && targetUserId == json.optLong(StringDecoder.decodeString("").intern(), 0);
            }
            // optBoolean also accepts the string form of true, so a status that is true in either
            // form but failed the echo checks gets a fixed mismatch message instead of the
            // server's.
            if (json != null && json.optBoolean(responseStatusKey, false) && !handled) {
                message = StringDecoder.decodeString("").intern();
            }
            // Posted for success and failure alike, so listeners reload the group state in both
            // cases.
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.gatGroupMemberMuteChanged, groupId, requestUserId);
            if (callback != null) callback.onResult(handled, message, json);
        });
    }

    /**
     * Result sink for all requests: success is the reply's success flag or false on local failure,
     * and rawData is the parsed reply or null.
     */
    public interface BizRawCallback {
        void onResult(boolean success, String message, JSONObject rawData);
    }

    /**
     * Wraps one line id into a single-field payload; a failing put leaves the object empty.
     */
    private JSONObject linePayload(String line) {
        JSONObject payload = new JSONObject();
        try { payload.put(StringDecoder.decodeString("").intern(), line); } catch (Exception ignored) {}
        return payload;
    }

    /**
     * Runs refresh when appConfigUpdated arrives with a matching first argument and again each
     * time the view attaches. Detaching removes a posted refresh that has not yet run, and a null
     * view registers nothing.
     */
    public static void listenComplaintReport(int currentAccount, View view, Runnable refresh) {
        if (view == null) return;
        NotificationCenter.getInstance(currentAccount).listen(view, NotificationCenter.appConfigUpdated, args -> {
            if (args.length > 0 && StringDecoder.decodeString("").intern().equals(args[0])) {
                refresh.run();
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attachedView) {
                // Posted to the view's queue, so refresh runs on a later loop pass rather than
                // inside the attach callback.
                attachedView.post(refresh);
            }

            @Override
            public void onViewDetachedFromWindow(View detachedView) {
                detachedView.removeCallbacks(refresh);
            }
        });
    }

    /**
     * Marks an assistant conversation's history cleared only when the reply has two confirmation
     * fields that are real booleans true, echoes the request's conversation id and names the
     * conversation the request targeted.
     */
    private static void recordAssistantHistoryClear(int currentAccount, long userId, String type, JSONObject payload, JSONObject response) {
        if (!Boolean.TRUE.equals(response.opt(StringDecoder.decodeString("").intern()))
                || !Boolean.TRUE.equals(response.opt(StringDecoder.decodeString("").intern()))
                || userId <= 0) return;
        String requestConversationKey = StringDecoder.decodeString("").intern();
        String responseConversationKey = StringDecoder.decodeString("").intern();
        String requestConversationId = payload.optString(requestConversationKey);
        // An empty request id or one the reply does not echo means the reply cannot be matched to
        // this request.
        if (requestConversationId.isEmpty() || !requestConversationId.equals(response.optString(requestConversationKey))) {
            return;
        }
        String conversationId;
        // For one type the target conversation comes from the request payload; for the others the
        // request must carry a specific subtype, and the type picks one of two fixed conversation
        // ids.
        if (StringDecoder.decodeString("").intern().equals(type)) {
            conversationId = payload.optString(responseConversationKey);
        } else {
            String requestType = payload.optString(StringDecoder.decodeString("").intern());
            if (!StringDecoder.decodeString("").intern().equals(requestType)) return;
            if (StringDecoder.decodeString("").intern().equals(type)) {
                conversationId = StringDecoder.decodeString("").intern();
            } else if (StringDecoder.decodeString("").intern().equals(type)) {
                conversationId = StringDecoder.decodeString("").intern();
            } else {
                return;
            }
        }
        // Cached history is dropped only when the reply reports that same conversation.
        if (conversationId.equals(response.optString(responseConversationKey))) {
            GatAssistantConversation.historyCleared(currentAccount, userId, conversationId);
        }
    }

    /**
     * Applies the enabled flag from a tracked reply. The reply must be for the selected, activated
     * account and the same user, must carry a positive id and a success flag, must be of a tracked
     * type and must hold a real boolean flag.
     */
    static void recordComplaintReportSetting(int currentAccount, long requestUserId, long requestId, String type, JSONObject response) {
        if (currentAccount != UserConfig.selectedAccount || requestUserId <= 0
                || requestUserId != UserConfig.getInstance(currentAccount).getClientUserId()
                || !UserConfig.getInstance(currentAccount).isClientActivated()
                || requestId <= 0 || response == null
                || !response.optBoolean(StringDecoder.decodeString("").intern(), false)
                || (!StringDecoder.decodeString("").intern().equals(type)
                && !StringDecoder.decodeString("").intern().equals(type))) {
            return;
        }
        String enabledField = StringDecoder.decodeString("").intern();
        Object enabledValue = response.opt(enabledField);
        if (!(enabledValue instanceof Boolean)) return;
        ComplaintReportRequests state = complaintRequests(currentAccount);
        ComplaintReportRequest request = state.requests.get(requestId);
        // Rejects expired, unknown, overdue and out-of-order replies. Example: ids 3 and 4 in
        // flight, 4 replies first and sets applied to 4; when 3 replies, 3 <= 4 and it is ignored.
        // The entry is still present because finishComplaintReportRequest runs only after this.
        if (requestId < state.minimum || requestId <= state.applied || request == null
                || SystemClock.elapsedRealtime() >= request.deadline) {
            return;
        }
        state.applied = requestId;
        // Feeds the 5-second refresh cache; the time is taken after all checks passed.
        state.lastValidUserId = requestUserId;
        state.lastValidAt = SystemClock.elapsedRealtime();
        boolean enabled = (Boolean) enabledValue;
        // 仅在开关实际变化时发出通知。
        boolean changed = enabled != isComplaintReportEnabled(currentAccount);
        // The value is written even when unchanged, and SharedPreferences apply commits it
        // asynchronously.
        MessagesController.getMainSettings(currentAccount).edit()
                .putBoolean(StringDecoder.decodeString("").intern() + requestUserId, enabled)
                .apply();
        if (changed) {
            // Listeners get the field name as the first argument; listenComplaintReport compares
            // that argument with its own constant before refreshing.
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.appConfigUpdated, enabledField);
        }
    }

    /**
     * Asks the server for the selected account's enabled flag, unless a refresh for this user is
     * already in flight or a reply was applied within the last 5 seconds.
     */
    static void refreshComplaintReportSetting(int currentAccount) {
        UserConfig config = UserConfig.getInstance(currentAccount);
        long userId = config.getClientUserId();
        if (currentAccount != UserConfig.selectedAccount || userId <= 0 || !config.isClientActivated()
                || !isComplaintReportRequestReady(currentAccount, StringDecoder.decodeString("").intern())) {
            return;
        }
        ComplaintReportRequests state = complaintRequests(currentAccount);
        boolean sameUserRefreshPending = state.refreshing && state.refreshUserId == userId;
        // 上次成功返回后的短时间内复用配置。
        boolean cacheStillValid = state.lastValidUserId == userId
                && SystemClock.elapsedRealtime() - state.lastValidAt <= COMPLAINT_REFRESH_INTERVAL_MS;
        if (sameUserRefreshPending || cacheStillValid) return;
        // The captured generation lets a callback that arrives after an invalidation or expiry of
        // this refresh leave newer state untouched.
        final int generation = ++state.refreshGeneration;
        state.refreshing = true;
        state.refreshUserId = userId;
        // Gets the tracked id, or 0 when the request was refused or not tracked.
        state.refreshRequest = new GatProtocolRepository().sendBizRaw(currentAccount,
                StringDecoder.decodeString("").intern(), null, (ok, msg, response) -> {
            // A stale callback returns here, because a later refresh or invalidation now owns the
            // flags.
            if (generation != state.refreshGeneration) return;
            state.refreshing = false;
            state.refreshRequest = 0;
        }, 2);
        // If the refresh was already cleared by the time the call returned, the returned id is not
        // kept.
        if (!state.refreshing) state.refreshRequest = 0;
        // Marks the refresh as owned, so an expiry sweep also cancels its network call; a lookup
        // of 0 finds nothing because ids start at 1.
        ComplaintReportRequest request = state.requests.get(state.refreshRequest);
        if (request != null) request.owned = true;
    }

    /**
     * Adds an activation check and a 25-second one-shot guard around the selected-account
     * sendBizRaw. Only the first of the timeout and the reply reaches callback, and the timeout
     * does not cancel the network request.
     */
    private void sendAssistantRaw(String type, JSONObject payload, BizRawCallback callback) {
        if (!UserConfig.getInstance(UserConfig.selectedAccount).isClientActivated()) {
            // Posted, so the failure arrives asynchronously like a reply; callback must be
            // non-null in this wrapper because it is called directly.
            AndroidUtilities.runOnUIThread(() -> callback.onResult(false, StringDecoder.decodeString("").intern(), null));
            return;
        }
        // One-element arrays let the lambdas share and flip the flag and reach the timeout they
        // unschedule.
        final boolean[] finished = new boolean[]{false};
        final Runnable[] timeout = new Runnable[1];
        timeout[0] = () -> {
            if (finished[0]) return;
            finished[0] = true;
            callback.onResult(false, StringDecoder.decodeString("").intern(), null);
        };
        AndroidUtilities.runOnUIThread(timeout[0], 25_000L);
        sendBizRaw(type, payload, (ok, msg, response) -> {
            if (finished[0]) return;
            finished[0] = true;
            AndroidUtilities.cancelRunOnUIThread(timeout[0]);
            callback.onResult(ok, msg, response);
        });
    }

    /**
     * The same one-shot 25-second guard as sendAssistantRaw, for an explicit account and without
     * the activation check.
     */
    private void sendBalanceTransferRaw(int currentAccount, String type, JSONObject payload, BizRawCallback callback) {
        final boolean[] finished = new boolean[]{false};
        final Runnable[] timeout = new Runnable[1];
        timeout[0] = () -> {
            if (finished[0]) return;
            finished[0] = true;
            callback.onResult(false, StringDecoder.decodeString("").intern(), null);
        };
        AndroidUtilities.runOnUIThread(timeout[0], 25_000L);
        sendBizRaw(currentAccount, type, payload, (ok, msg, response) -> {
            if (finished[0]) return;
            finished[0] = true;
            AndroidUtilities.cancelRunOnUIThread(timeout[0]);
            callback.onResult(ok, msg, response);
        }, 2);
    }

    /**
     * Defaults to the selected account and passes 2 as the connection argument.
     */
    private void sendBizRaw(String type, JSONObject payload, BizRawCallback callback) {
        sendBizRaw(type, payload, callback, 2);
    }

    private void sendBizRaw(String type, JSONObject payload, BizRawCallback callback, int connectionType) {
        sendBizRaw(UserConfig.selectedAccount, type, payload, callback, connectionType);
    }

    /**
     * Passes 10 instead of 2 as the last sendRequest argument; the network repair calls go through
     * here.
     */
    private void sendBizRawWithoutLogin(String type, JSONObject payload, BizRawCallback callback) {
        sendBizRaw(type, payload, callback, 10);
    }

    /**
     * Sends a group member mute request, resolved by the reply handler or a 25-second timeout,
     * whichever claims the shared flag first. The requester, ids and original type are read before
     * the type is written into payload, and the reply is later checked against them.
     */
    static void sendGroupMemberMuteRaw(int currentAccount, String type, JSONObject payload, BizRawCallback callback, int connectionType) {
        long requestUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        long groupId = payload.optLong(StringDecoder.decodeString("").intern(), 0);
        long targetUserId = payload.optLong(StringDecoder.decodeString("").intern(), 0);
        String originalType = payload.optString(StringDecoder.decodeString("").intern());
        boolean[] finished = new boolean[]{false};
        final int[] requestIds = new int[]{0};
        Runnable timeout = () -> handleGroupMemberMuteResponse(finished, currentAccount, requestIds, requestUserId, groupId, callback);
        try {
            payload.put(StringDecoder.decodeString("").intern(), type);
            TLRPC.TL_biz_invokeBizDataRaw req = new TLRPC.TL_biz_invokeBizDataRaw();
            req.biz_data = new TLRPC.TL_bizDataRaw();
            // The caller's payload object itself is mutated, then serialized as UTF-8 JSON.
            req.biz_data.data = payload.toString().getBytes(StandardCharsets.UTF_8);
            // 保存请求 id，超时时用于取消请求。
            requestIds[0] = ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) ->
                    finishGroupMemberMuteOnTimeout(finished, timeout, requestUserId, currentAccount, originalType,
                            groupId, targetUserId, callback, response, error), connectionType);
            // Scheduled only after sendRequest returns, so the stored token is set before the
            // timeout can use it to cancel.
            AndroidUtilities.runOnUIThread(timeout, 25_000L);
        } catch (Exception e) {
            // Marks the request finished and posts a failure; if the exception came before
            // scheduling, no timeout is pending.
            finished[0] = true;
            if (callback != null) AndroidUtilities.runOnUIThread(() -> callback.onResult(false, StringDecoder.decodeString("").intern(), null));
        }
    }

    /**
     * Stores the network token in a still-live entry so an expiry sweep can cancel it; ids that
     * are 0, expired or already finished are ignored.
     */
    static void trackComplaintReportRequest(int currentAccount, long requestId, int requestToken) {
        if (requestId <= 0) return;
        ComplaintReportRequests state = complaintRequests(currentAccount);
        ComplaintReportRequest request = state.requests.get(requestId);
        if (requestId < state.minimum || request == null) return;
        request.requestId = requestToken;
    }

    /**
     * Core send path. While the user's flag is off, tracked types are refused with a posted
     * failure, and mute requests are diverted. Everything else gets an optional tracking id, a
     * body with the type added and a raw business-data RPC whose reply is handled on the UI
     * thread. The tracking id is returned, or 0 when untracked.
     */
    private long sendBizRaw(int currentAccount, String type, JSONObject payload, BizRawCallback callback, int connectionType) {
        if ((StringDecoder.decodeString("").intern().equals(type)
                || StringDecoder.decodeString("").intern().equals(type))
                && !isComplaintReportEnabled(currentAccount)) {
            if (callback != null) AndroidUtilities.runOnUIThread(() -> callback.onResult(false, StringDecoder.decodeString("").intern(), null));
            return 0;
        }
        if (isGroupMemberMuteRequest(type, payload)) {
            // The mute path does its own timeout and result handling and is never tracked.
            sendGroupMemberMuteRaw(currentAccount, type, payload, callback, connectionType);
            return 0;
        }
        final long requestUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        // Zero for untracked types or when beginComplaintReportRequest's checks fail; the later
        // tracking calls ignore 0.
        final long requestId = beginComplaintReportRequest(currentAccount, requestUserId, type);
        try {
            // A caller's payload is mutated in place; a null payload gets a fresh object.
            JSONObject body = payload != null ? payload : new JSONObject();
            body.put(StringDecoder.decodeString("").intern(), type);
            // The two tracked types also carry an extra true field.
            if (StringDecoder.decodeString("").intern().equals(type)
                    || StringDecoder.decodeString("").intern().equals(type)) {
                body.put(StringDecoder.decodeString("").intern(), true);
            }
            TLRPC.TL_biz_invokeBizDataRaw req = new TLRPC.TL_biz_invokeBizDataRaw();
            req.biz_data = new TLRPC.TL_bizDataRaw();
            req.biz_data.data = body.toString().getBytes(StandardCharsets.UTF_8);
            // The reply is moved onto the UI thread before any state is read or the callback runs.
            int requestToken = ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                try {
                    // After a user switch the callback is never called, so plain callers hear
                    // nothing and guarded callers get their timeout; the finally still releases
                    // tracking.
                    if (requestUserId != UserConfig.getInstance(currentAccount).getClientUserId()) return;
                    if (error != null) {
                        if (callback != null) callback.onResult(false, error.text != null ? error.text : StringDecoder.decodeString("").intern(), null);
                        return;
                    }
                    if (!(response instanceof TLRPC.TL_bizDataRaw)) {
                        if (callback != null) callback.onResult(false, StringDecoder.decodeString("").intern(), null);
                        return;
                    }
                    try {
                        TLRPC.TL_bizDataRaw raw = (TLRPC.TL_bizDataRaw) response;
                        // Null data becomes empty bytes, which then fail JSON parsing and report
                        // failure.
                        JSONObject json = new JSONObject(new String(raw.data != null ? raw.data : new byte[0], StandardCharsets.UTF_8));
                        // The three recorders see the reply before the callback, each with its own
                        // checks; the complaint recorder relies on the tracked entry, which is
                        // removed only in finally.
                        recordComplaintReportSetting(currentAccount, requestUserId, requestId, type, json);
                        GatPaymentCardStateCache.record(currentAccount, requestUserId, type, body, json);
                        recordAssistantHistoryClear(currentAccount, requestUserId, type, body, json);
                        // The success value is the reply's success field, false when absent or not
                        // boolean-like.
                        if (callback != null) callback.onResult(json.optBoolean(StringDecoder.decodeString("").intern(), false), json.optString(StringDecoder.decodeString("").intern(), ""), json);
                    } catch (Exception e) {
                        if (callback != null) callback.onResult(false, StringDecoder.decodeString("").intern(), null);
                    }
                } finally {
                    // Releases tracking for every handled reply, so the request does not wait for
                    // its 20-second expiry.
                    finishComplaintReportRequest(currentAccount, requestId);
                }
            }), connectionType);
            // Links the token only if the id is still live.
            trackComplaintReportRequest(currentAccount, requestId, requestToken);
        } catch (Exception e) {
            // A failure while building or sending releases tracking at once and posts a failure
            // result.
            finishComplaintReportRequest(currentAccount, requestId);
            if (callback != null) AndroidUtilities.runOnUIThread(() -> callback.onResult(false, StringDecoder.decodeString("").intern(), null));
        }
        // Returned even when sending failed; by then that id has already been finished.
        return requestId;
    }

    public void getMainTabState(BizRawCallback callback) {
        // Bodyless call: sendBizRaw creates an object holding only the type.
        sendBizRaw(StringDecoder.decodeString("").intern(), null, callback);
    }

    /**
     * Requests the page after cursor with a page size of 50; no timeout guard, so callback fires
     * only when a reply arrives for the same user.
     */
    public void getChatList(String cursor, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), cursor);
            body.put(StringDecoder.decodeString("").intern(), 50);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    public void getChatList(BizRawCallback callback) {
        // First page: the cursor is empty text.
        getChatList("", callback);
    }

    /**
     * Uses its own 20-second one-shot guard instead of sendAssistantRaw's, and a null keyword
     * becomes empty text; callback must be non-null because the guard calls it directly.
     */
    public void searchChatList(String keyword, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), keyword == null ? "" : keyword);
            body.put("", "");
            body.put("", 50);
        } catch (Exception ignored) {}
        final boolean[] finished = new boolean[]{false};
        final Runnable[] timeout = new Runnable[1];
        timeout[0] = () -> {
            if (finished[0]) return;
            finished[0] = true;
            callback.onResult(false, StringDecoder.decodeString("").intern(), null);
        };
        AndroidUtilities.runOnUIThread(timeout[0], 20_000L);
        sendBizRaw("", body, (ok, msg, response) -> {
            if (finished[0]) return;
            finished[0] = true;
            AndroidUtilities.cancelRunOnUIThread(timeout[0]);
            callback.onResult(ok, msg, response);
        });
    }

    /**
     * Null kind and conversation id become empty text, while both ids are sent as numbers.
     */
    public void markChatDialogRead(String kind, String conversationId, long fromUserId, long messageId, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), kind == null ? "" : kind);
            body.put(StringDecoder.decodeString("").intern(), conversationId == null ? "" : conversationId);
            body.put(StringDecoder.decodeString("").intern(), fromUserId);
            body.put(StringDecoder.decodeString("").intern(), messageId);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * Same four-field body as markChatDialogRead, sent under its own type.
     */
    public void hideChatDialog(String kind, String conversationId, long fromUserId, long messageId, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), kind == null ? "" : kind);
            body.put(StringDecoder.decodeString("").intern(), conversationId == null ? "" : conversationId);
            body.put(StringDecoder.decodeString("").intern(), fromUserId);
            body.put(StringDecoder.decodeString("").intern(), messageId);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * Same four-field body again, under the restore type.
     */
    public void restoreChatDialog(String kind, String conversationId, long fromUserId, long messageId, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), kind == null ? "" : kind);
            body.put(StringDecoder.decodeString("").intern(), conversationId == null ? "" : conversationId);
            body.put(StringDecoder.decodeString("").intern(), fromUserId);
            body.put(StringDecoder.decodeString("").intern(), messageId);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    public void markAllDialogsRead(BizRawCallback callback) {
        // Bodyless, so only the type is sent.
        sendBizRaw(StringDecoder.decodeString("").intern(), null, callback);
    }

    public void getYataiAssistantHome(BizRawCallback callback) {
        sendBizRaw(StringDecoder.decodeString("").intern(), null, callback);
    }

    /**
     * Null text fields become empty text; pageNum is sent unchanged.
     */
    public void submitYataiQuery(String mode, String lzmcId, String sLzbzId, int pageNum, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), mode == null ? "" : mode);
            body.put(StringDecoder.decodeString("").intern(), lzmcId == null ? "" : lzmcId);
            body.put(StringDecoder.decodeString("").intern(), sLzbzId == null ? "" : sLzbzId);
            body.put(StringDecoder.decodeString("").intern(), pageNum);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * A null lzmcId becomes empty text; playType is sent unchanged.
     */
    public void getYataiPlayState(String lzmcId, int playType, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), lzmcId == null ? "" : lzmcId);
            body.put(StringDecoder.decodeString("").intern(), playType);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * resultPeriod is put without a null check; under org.json put semantics a null value removes
     * the key, so the field is simply left out.
     */
    public void saveYataiFormulaSelection(String mode, String lzmcId, String sLzbzId, String filter, int period, String resultPeriod, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), resultPeriod);
            body.put(StringDecoder.decodeString("").intern(), mode == null ? "" : mode);
            body.put(StringDecoder.decodeString("").intern(), lzmcId == null ? "" : lzmcId);
            body.put(StringDecoder.decodeString("").intern(), sLzbzId == null ? "" : sLzbzId);
            body.put(StringDecoder.decodeString("").intern(), filter == null ? "" : filter);
            body.put(StringDecoder.decodeString("").intern(), period);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * Supplies a fixed default for resultPeriod.
     */
    public void saveYataiFormulaSelection(String mode, String lzmcId, String sLzbzId, String filter, int period, BizRawCallback callback) {
        saveYataiFormulaSelection(mode, lzmcId, sLzbzId, filter, period, StringDecoder.decodeString("").intern(), callback);
    }

    public void getMineHome(BizRawCallback callback) {
        sendBizRaw(StringDecoder.decodeString("").intern(), null, callback);
    }

    public void getServiceWalletSummary(boolean fetchRemote, BizRawCallback callback) {
        // Selected-account variant.
        getServiceWalletSummary(UserConfig.selectedAccount, fetchRemote, callback);
    }

    /**
     * Wrapped in a 15-second one-shot guard, shorter than the 25-second wrappers; the boolean is
     * sent as its only field.
     */
    public void getServiceWalletSummary(int currentAccount, boolean fetchRemote, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try { body.put(StringDecoder.decodeString("").intern(), fetchRemote); } catch (Exception ignored) {}
        final boolean[] finished = new boolean[]{false};
        final Runnable[] timeout = new Runnable[1];
        timeout[0] = () -> {
            if (finished[0]) return;
            finished[0] = true;
            callback.onResult(false, StringDecoder.decodeString("").intern(), null);
        };
        AndroidUtilities.runOnUIThread(timeout[0], 15_000L);
        BizRawCallback guardedCallback = (ok, msg, response) -> {
            if (finished[0]) return;
            finished[0] = true;
            AndroidUtilities.cancelRunOnUIThread(timeout[0]);
            callback.onResult(ok, msg, response);
        };
        sendBizRaw(currentAccount, StringDecoder.decodeString("").intern(), body, guardedCallback, 2);
    }

    public void getServiceWalletSummary(BizRawCallback callback) {
        // Passes false for fetchRemote.
        getServiceWalletSummary(false, callback);
    }

    public void sendWalletPasswordCode(BizRawCallback callback) {
        // Bodyless, with no timeout guard.
        sendBizRaw(StringDecoder.decodeString("").intern(), null, callback);
    }

    public void getWalletPasswordStatus(BizRawCallback callback) {
        sendBizRaw(StringDecoder.decodeString("").intern(), null, callback);
    }

    /**
     * Password and code are put as given; a null value leaves its key out.
     */
    public void setWalletPassword(String password, String code, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), password);
            body.put(StringDecoder.decodeString("").intern(), code);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * All three values are put as given, so null ones drop their keys.
     */
    public void changeWalletPassword(String oldPassword, String newPassword, String code, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), oldPassword);
            body.put(StringDecoder.decodeString("").intern(), newPassword);
            body.put(StringDecoder.decodeString("").intern(), code);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * Code and password are put as given.
     */
    public void verifyWalletPassword(String code, String password, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), code);
            body.put(StringDecoder.decodeString("").intern(), password);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * Three values are put unchecked; a null passwordCode omits its field.
     */
    public void resetWalletPassword(String code, String newPassword, String passwordCode, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), code);
            body.put(StringDecoder.decodeString("").intern(), newPassword);
            body.put(StringDecoder.decodeString("").intern(), passwordCode);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    public void getAssistantHome(BizRawCallback callback) {
        sendBizRaw(StringDecoder.decodeString("").intern(), null, callback);
    }

    /**
     * lastId must be numeric text or empty: empty sends 0 and "42" sends 42, while null or
     * non-numeric text throws inside the try and leaves only the conversation id in the body.
     */
    public void getAssistantMessages(String conversationId, String lastId, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), conversationId);
            body.put("", lastId.isEmpty() ? 0 : Long.parseLong(lastId));
        } catch (Exception ignored) {}
        sendAssistantRaw("", body, callback);
    }

    public void getNetworkRepairLines(BizRawCallback callback) {
        // Bodyless and sent with the without-login argument, like the other two repair-line calls.
        sendBizRawWithoutLogin(StringDecoder.decodeString("").intern(), null, callback);
    }

    public void checkNetworkRepairLine(String lineId, BizRawCallback callback) {
        // The line id is wrapped by linePayload.
        sendBizRawWithoutLogin(StringDecoder.decodeString("").intern(), linePayload(lineId), callback);
    }

    public void switchNetworkRepairLine(String lineId, BizRawCallback callback) {
        sendBizRawWithoutLogin(StringDecoder.decodeString("").intern(), linePayload(lineId), callback);
    }

    /**
     * Goes through sendAssistantRaw, so it gets the activation check and the 25-second guard.
     */
    public void getNewAssistantMessages(String conversationId, long baseMessageId, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), conversationId);
            body.put(StringDecoder.decodeString("").intern(), baseMessageId);
        } catch (Exception ignored) {}
        sendAssistantRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * The caller's payload is sent and mutated as it is.
     */
    public void sendAssistantMessage(JSONObject payload, BizRawCallback callback) {
        sendAssistantRaw(StringDecoder.decodeString("").intern(), payload, callback);
    }

    public void markAssistantRead(String conversationId, long messageId, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), conversationId);
            body.put(StringDecoder.decodeString("").intern(), messageId);
        } catch (Exception ignored) {}
        sendAssistantRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * Unlike its assistant neighbours, this goes straight to sendBizRaw with no activation check
     * or timeout guard.
     */
    public void getAssistantSessions(String conversationId, String keyword, int page, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), conversationId);
            body.put(StringDecoder.decodeString("").intern(), keyword == null ? "" : keyword);
            body.put(StringDecoder.decodeString("").intern(), page);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    public void getAssistantShortcuts(BizRawCallback callback) {
        sendAssistantRaw(StringDecoder.decodeString("").intern(), null, callback);
    }

    /**
     * Leaves the notify field out.
     */
    public void saveAssistantShortcutSettings(String conversationId, boolean enabled, BizRawCallback callback) {
        saveAssistantShortcutSettings(conversationId, enabled, null, callback);
    }

    /**
     * Null Booleans are left out, so only the settings that are given are sent.
     */
    public void saveAssistantShortcutSettings(String conversationId, Boolean enabled, Boolean notify, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), conversationId);
            if (enabled != null) body.put(StringDecoder.decodeString("").intern(), enabled);
            if (notify != null) body.put(StringDecoder.decodeString("").intern(), notify);
        } catch (Exception ignored) {}
        sendAssistantRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * A non-null tag is sent as a one-element array; a null tag omits the field.
     */
    public void saveAssistantMessageFavorite(String conversationId, long messageId, String tag, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), conversationId);
            body.put(StringDecoder.decodeString("").intern(), messageId);
            if (tag != null) body.put(StringDecoder.decodeString("").intern(), new JSONArray().put(tag));
        } catch (Exception ignored) {}
        sendAssistantRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * conversationId and mode are put unchecked, so null values drop their keys.
     */
    public void clearAssistantShortcutRecords(String conversationId, String mode, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), conversationId);
            body.put(StringDecoder.decodeString("").intern(), mode);
        } catch (Exception ignored) {}
        sendAssistantRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    public void deleteAssistantMessage(String conversationId, long messageId, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), conversationId);
            body.put(StringDecoder.decodeString("").intern(), messageId);
        } catch (Exception ignored) {}
        sendAssistantRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * Sends a fixed value beside the area id.
     */
    public void clearChatList(String areaId, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            body.put(StringDecoder.decodeString("").intern(), areaId);
        } catch (Exception ignored) {}
        sendAssistantRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    public void getAssistantRetention(String conversationId, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try { body.put(StringDecoder.decodeString("").intern(), conversationId); } catch (Exception ignored) {}
        // The body holds only the conversation id.
        sendAssistantRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * days goes as a number next to the conversation id.
     */
    public void saveAssistantRetention(String conversationId, long days, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), conversationId);
            body.put(StringDecoder.decodeString("").intern(), days);
        } catch (Exception ignored) {}
        sendAssistantRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * alternateType picks between two request types that share the same body.
     */
    public void assistantAuto(String conversationId, String value, boolean enabled, boolean alternateType, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), conversationId);
            body.put(StringDecoder.decodeString("").intern(), value);
            body.put(StringDecoder.decodeString("").intern(), enabled);
        } catch (Exception ignored) {}
        sendAssistantRaw(alternateType ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * As in assistantAuto, alternateType only switches the request type.
     */
    public void assistantGallery(String conversationId, boolean enabled, String value, boolean alternateType, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), conversationId);
            body.put(StringDecoder.decodeString("").intern(), enabled);
            body.put(StringDecoder.decodeString("").intern(), value);
        } catch (Exception ignored) {}
        sendAssistantRaw(alternateType ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * The payment password is included only when non-empty; the caller's requestId is sent as
     * given, and the call goes through the 25-second guard for the explicit account.
     */
    public void submitServiceBalanceTransfer(int currentAccount, String requestId, String amount, String toUserId, String payPassword, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), amount);
            body.put(StringDecoder.decodeString("").intern(), toUserId);
            if (payPassword != null && payPassword.length() > 0) body.put(StringDecoder.decodeString("").intern(), payPassword);
            body.put(StringDecoder.decodeString("").intern(), requestId);
        } catch (Exception ignored) {}
        sendBalanceTransferRaw(currentAccount, StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * Queries by the caller's txid under the same 25-second guard.
     */
    public void getServiceBalanceTransferStatus(int currentAccount, String txid, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try { body.put(StringDecoder.decodeString("").intern(), txid); } catch (Exception ignored) {}
        sendBalanceTransferRaw(currentAccount, StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * Delegates to searchUser unchanged.
     */
    public void searchUserByUid(String uid, BizRawCallback callback) {
        searchUser(uid, callback);
    }

    /**
     * Sends the same value under two keys.
     */
    public void searchUser(String account, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), account);
            body.put(StringDecoder.decodeString("").intern(), account);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * userId goes as a number and type as given.
     */
    public void getPrivateChatSettings(long userId, String type, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), userId);
            body.put("", type);
        } catch (Exception ignored) {}
        sendBizRaw("", body, callback);
    }

    /**
     * A null flag or password leaves its key out, so only supplied settings are sent.
     */
    public void savePrivateChatSettings(long userId, String type, Boolean topped, Boolean disturb, Boolean locked, Boolean rosterHidden, String password, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), userId);
            body.put("", type);
            if (topped != null) body.put("", topped.booleanValue());
            if (disturb != null) body.put("", disturb.booleanValue());
            if (locked != null) body.put("", locked.booleanValue());
            if (rosterHidden != null) body.put("", rosterHidden.booleanValue());
            if (password != null) body.put("", password);
        } catch (Exception ignored) {}
        sendBizRaw("", body, callback);
    }

    /**
     * Passes null for rosterHidden, so that field is omitted.
     */
    public void savePrivateChatSettings(long userId, String type, Boolean topped, Boolean disturb, Boolean locked, String password, BizRawCallback callback) {
        savePrivateChatSettings(userId, type, topped, disturb, locked, null, password, callback);
    }

    /**
     * A null source is replaced by a fixed default, and a null label or link becomes empty text.
     */
    public void addCustomChatEmoji(String label, String link, String source, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), label == null ? "" : label);
            body.put(StringDecoder.decodeString("").intern(), link == null ? "" : link);
            body.put(StringDecoder.decodeString("").intern(), source == null ? StringDecoder.decodeString("").intern() : source);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    public void getChatEmojiCatalog(BizRawCallback callback) {
        sendBizRaw(StringDecoder.decodeString("").intern(), null, callback);
    }

    /**
     * The id is sent as a number.
     */
    public void deleteCustomChatEmoji(long id, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try { body.put(StringDecoder.decodeString("").intern(), id); } catch (Exception ignored) {}
        sendBizRaw("", body, callback);
    }

    /**
     * kind is put unchecked; null omits it.
     */
    public void getChatInputPanelConfig(String kind, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try { body.put(StringDecoder.decodeString("").intern(), kind); } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * A null selfAlias or remark omits its key.
     */
    public void sendFriendRequest(long targetUserId, String selfAlias, String remark, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), targetUserId);
            body.put("", selfAlias);
            body.put("", remark);
        } catch (Exception ignored) {}
        sendBizRaw("", body, callback);
    }

    /**
     * Sends no remark.
     */
    public void sendFriendRequest(long targetUserId, String selfAlias, BizRawCallback callback) {
        sendFriendRequest(targetUserId, selfAlias, null, callback);
    }

    public void getAocaiAssistantHome(BizRawCallback callback) {
        sendBizRaw(StringDecoder.decodeString("").intern(), null, callback);
    }

    public void getAocaiFormulas(BizRawCallback callback) {
        sendBizRaw(StringDecoder.decodeString("").intern(), null, callback);
    }

    /**
     * Null texts become empty text; intensity is sent unchanged.
     */
    public void submitAocaiFilter(String zxNumber, int intensity, String aocaiXiCode, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), zxNumber == null ? "" : zxNumber);
            body.put(StringDecoder.decodeString("").intern(), intensity);
            body.put(StringDecoder.decodeString("").intern(), aocaiXiCode == null ? "" : aocaiXiCode);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * Passes empty selection ids.
     */
    public void getAocaiResults(String zxNumber, String aocaiXiCode, int pageNum, BizRawCallback callback) {
        getAocaiResults(zxNumber, "", aocaiXiCode, pageNum, callback);
    }

    /**
     * Null texts become empty text; pageNum is sent unchanged.
     */
    public void getAocaiResults(String zxNumber, String sSelectBzIds, String aocaiXiCode, int pageNum, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), zxNumber == null ? "" : zxNumber);
            body.put(StringDecoder.decodeString("").intern(), sSelectBzIds == null ? "" : sSelectBzIds);
            body.put(StringDecoder.decodeString("").intern(), aocaiXiCode == null ? "" : aocaiXiCode);
            body.put(StringDecoder.decodeString("").intern(), pageNum);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * Always adds a true field, and a null condition is sent as an empty object.
     */
    public void saveAocaiFormula(String zxNumber, String name, JSONObject condition, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), zxNumber == null ? "" : zxNumber);
            body.put(StringDecoder.decodeString("").intern(), name == null ? "" : name);
            body.put(StringDecoder.decodeString("").intern(), true);
            body.put(StringDecoder.decodeString("").intern(), condition == null ? new JSONObject() : condition);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * Three settings are sent as given.
     */
    public void saveAocaiAssistantSettings(boolean enable, boolean display, int hitCount, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), enable);
            body.put(StringDecoder.decodeString("").intern(), display);
            body.put(StringDecoder.decodeString("").intern(), hitCount);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * The request type is chosen by whether mode equals one fixed value; any other mode, null
     * included, takes the second type.
     */
    public void getManagedAssistantHome(String mode, BizRawCallback callback) {
        sendBizRaw(StringDecoder.decodeString("").intern().equals(mode) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), null, callback);
    }

    /**
     * Same mode-to-type choice as getManagedAssistantHome.
     */
    public void getManagedAssistantFormulas(String mode, BizRawCallback callback) {
        sendBizRaw(StringDecoder.decodeString("").intern().equals(mode) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), null, callback);
    }

    /**
     * Null texts become empty text, and the type is chosen by mode as above.
     */
    public void getManagedAssistantResults(String mode, String lzmcId, String sSelectBzIds, String filter, int pageNum, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), lzmcId == null ? "" : lzmcId);
            body.put(StringDecoder.decodeString("").intern(), sSelectBzIds == null ? "" : sSelectBzIds);
            body.put(StringDecoder.decodeString("").intern(), filter == null ? "" : filter);
            body.put(StringDecoder.decodeString("").intern(), pageNum);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern().equals(mode) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * A random UUID generation value is created only when lzmcId matches one fixed value;
     * otherwise it is empty text, which the next overload omits.
     */
    public void submitManagedAssistantFilter(String mode, String lzmcId, int intensity, String inputNumbers, BizRawCallback callback) {
        submitManagedAssistantFilter(mode, lzmcId, intensity, inputNumbers,
                StringDecoder.decodeString("").intern().equals(lzmcId)
                        ? UUID.randomUUID().toString() : "", callback);
    }

    /**
     * When mode and lzmcId both match fixed values, it calls clearAssistantShortcutRecords with
     * mode first and filterGeneration second, and nothing else is sent.
     */
    public void submitManagedAssistantFilter(String mode, String lzmcId, int intensity, String inputNumbers,
                                             String filterGeneration, BizRawCallback callback) {
        if (StringDecoder.decodeString("").intern().equals(mode) && StringDecoder.decodeString("").intern().equals(lzmcId)) {
            clearAssistantShortcutRecords(mode, filterGeneration, callback);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            // A null or empty generation leaves the field out.
            if (filterGeneration != null && !filterGeneration.isEmpty()) {
                body.put(StringDecoder.decodeString("").intern(), filterGeneration);
            }
            body.put(StringDecoder.decodeString("").intern(), lzmcId == null ? "" : lzmcId);
            body.put(StringDecoder.decodeString("").intern(), intensity);
            body.put(StringDecoder.decodeString("").intern(), inputNumbers == null ? "" : inputNumbers);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern().equals(mode) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * Mirrors saveAocaiFormula, with the type chosen by mode.
     */
    public void saveManagedAssistantFormula(String mode, String lzmcId, String name, JSONObject condition, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), lzmcId == null ? "" : lzmcId);
            body.put(StringDecoder.decodeString("").intern(), name == null ? "" : name);
            body.put(StringDecoder.decodeString("").intern(), true);
            body.put(StringDecoder.decodeString("").intern(), condition == null ? new JSONObject() : condition);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern().equals(mode) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * Three settings are sent as given, with the type chosen by mode.
     */
    public void saveManagedAssistantSettings(String mode, boolean enable, boolean display, int hitCount, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), enable);
            body.put(StringDecoder.decodeString("").intern(), display);
            body.put(StringDecoder.decodeString("").intern(), hitCount);
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern().equals(mode) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), body, callback);
    }

    public void getNumberHelperConfig(BizRawCallback callback) {
        // Bodyless.
        sendBizRaw(StringDecoder.decodeString("").intern(), null, callback);
    }

    /**
     * A null source becomes empty text.
     */
    public void getNumberHelperReference(String source, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try { body.put(StringDecoder.decodeString("").intern(), source == null ? "" : source); } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * This and the next two calls send the caller's payload through sendAssistantRaw.
     */
    public void calculateNumberHelper(JSONObject payload, BizRawCallback callback) {
        sendAssistantRaw(StringDecoder.decodeString("").intern(), payload, callback);
    }

    public void clearNumberHelperRecords(JSONObject payload, BizRawCallback callback) {
        sendAssistantRaw(StringDecoder.decodeString("").intern(), payload, callback);
    }

    public void saveNumberHelperSelection(JSONObject payload, BizRawCallback callback) {
        sendAssistantRaw(StringDecoder.decodeString("").intern(), payload, callback);
    }

    /**
     * Adds a fixed third field beside message and scope.
     */
    public void publishSystemMessage(String message, String scope, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), message);
            body.put(StringDecoder.decodeString("").intern(), scope);
            body.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * count is clamped to at least 1: 0 or -5 send 1, and 30 sends 30; a null cursor becomes empty
     * text.
     */
    public void getSystemMessages(String cursor, int count, BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), cursor == null ? "" : cursor);
            body.put(StringDecoder.decodeString("").intern(), Math.max(1, count));
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    public void getSystemMessages(BizRawCallback callback) {
        // First page of 20.
        getSystemMessages("", 20, callback);
    }

    /**
     * Sends one fixed field.
     */
    public void markSystemMessagesRead(BizRawCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        } catch (Exception ignored) {}
        sendBizRaw(StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * Types containing a fixed substring or equal to either of two fixed names get the assistant
     * wrapper with its guard, and the rest go straight through. type must be non-null, since
     * contains is called on it.
     */
    public void invokeBizRaw(String type, JSONObject payload, BizRawCallback callback) {
        if (type.contains(StringDecoder.decodeString("").intern())
                || type.equals(StringDecoder.decodeString("").intern())
                || type.equals(StringDecoder.decodeString("").intern())) {
            sendAssistantRaw(type, payload, callback);
            return;
        }
        sendBizRaw(type, payload, callback);
    }
}
