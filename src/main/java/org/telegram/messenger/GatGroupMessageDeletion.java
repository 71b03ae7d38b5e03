/*
 * Decides whether the current user may delete messages in an active group, based on a remote
 * permission reply. authorize() lets non-active chats through at once. Otherwise it stamps the
 * chat with a new generation number, sends a request and waits for a reply or a 15-second timeout.
 * Results are cached per account through record(), and canDelete() later answers from that cache.
 * Callbacks fire only if the reply still matches the latest generation for that chat, the same
 * user and the selected account.
 */
package org.telegram.messenger;

import apkmanager.stringen.v1.StringDecoder;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.GatProtocolRepository;

public final class GatGroupMessageDeletion {
    /**
     * One slot per account index, so the account must be 0 to 3.
     */
    private static final Permissions[] permissions = new Permissions[4];
    /**
     * Shared by all accounts and chats; it grows with each authorize() call that goes to the
     * remote check.
     */
    private static long generation;

    private GatGroupMessageDeletion() {
    }

    /**
     * Because && binds tighter than ||, the role matters only for the third type. A null or
     * unknown role passes only with the first two types.
     */
    private static boolean allowed(String type, String role) {
        return StringDecoder._se_v1("")
                .intern().equals(type)
                || StringDecoder._se_v1("")
                .intern().equals(type)
                || StringDecoder._se_v1("")
                .intern().equals(type) && (
                StringDecoder._se_v1("")
                        .intern().equals(role)
                        || StringDecoder._se_v1("")
                        .intern().equals(role)
        );
    }

    public static void authorize(
            int account,
            long chatId,
            BooleanSupplier guard,
            Runnable allowedCallback,
            Runnable deniedCallback
    ) {
        long userId = UserConfig.getInstance(account).getClientUserId();
        // None of these cases runs either callback.
        if (userId <= 0 || account != UserConfig.selectedAccount || !guard.getAsBoolean()) {
            return;
        }
        if (!isActiveGroup(account, chatId)) {
            allowedCallback.run();
            return;
        }
        long requestGeneration;
        synchronized (GatGroupMessageDeletion.class) {
            // A newer request for the same chat overwrites the stored number. For example, if
            // generation 6 replaces 5, the reply to 5 fails the active check and is dropped.
            requestGeneration = ++generation;
            state(account, userId).actions.put(chatId, requestGeneration);
        }
        // Evaluated when the reply or timeout arrives, because the account, user or guard may have
        // changed in the meantime.
        BooleanSupplier active = () -> {
            synchronized (GatGroupMessageDeletion.class) {
                Permissions state = permissions[account];
                return account == UserConfig.selectedAccount
                        && userId == UserConfig.getInstance(account).getClientUserId()
                        && state != null
                        && state.userId == userId
                        && Long.valueOf(requestGeneration).equals(state.actions.get(chatId))
                        && guard.getAsBoolean();
            }
        };
        JSONObject request = new JSONObject();
        try {
            // chatId is negative here, so -chatId is the positive group id. For example, -123 is
            // sent as 123, once as a number and once appended to a prefix.
            request.put(
                    StringDecoder._se_v1("")
                            .intern(),
                    -chatId
            ).put(
                    StringDecoder._se_v1("")
                            .intern(),
                    StringDecoder._se_v1("")
                            .intern() + (-chatId));
        } catch (Exception checkedError) {
            // The generation is already stored, but no callback runs.
            return;
        }
        // Whichever of the timeout and the reply runs first sets this flag, and the other one
        // returns.
        boolean[] settled = new boolean[1];
        Runnable timeout = () -> {
            if (settled[0]) {
                return;
            }
            settled[0] = true;
            if (active.getAsBoolean()) {
                // A null payload makes record() clear the cached type and roles, so a later
                // canDelete() in an active group returns false.
                record(account, userId, StringDecoder._se_v1("")
                        .intern(), request, null);
                if (deniedCallback != null) {
                    deniedCallback.run();
                }
            }
        };
        AndroidUtilities.runOnUIThread(timeout, 15000);
        new GatProtocolRepository().invokeBizRaw(StringDecoder._se_v1("")
                .intern(), request, (ok, code, payload) -> {
            if (settled[0]) {
                return;
            }
            settled[0] = true;
            AndroidUtilities.cancelRunOnUIThread(timeout);
            if (!active.getAsBoolean()) {
                return;
            }
            record(account, userId, StringDecoder._se_v1("")
                    .intern(), request, ok ? payload : null);
            // Allowed needs a successful call, a non-null payload, a true flag and an allowed type
            // and role; anything else goes to the optional denied callback.
            if (ok && payload != null && payload.optBoolean(StringDecoder._se_v1("")
                    .intern()) && allowed(
                    payload.optString(StringDecoder._se_v1("")
                            .intern()),
                    payload.optString(StringDecoder._se_v1("")
                            .intern())
            )) {
                allowedCallback.run();
            } else if (deniedCallback != null) {
                deniedCallback.run();
            }
        });
    }

    /**
     * Answers synchronously from the cache without a network call. A missing cache or one for
     * another user means no.
     */
    public static synchronized boolean canDelete(int account, long chatId) {
        if (!isActiveGroup(account, chatId)) {
            return true;
        }
        Permissions state = permissions[account];
        if (state == null || state.userId != UserConfig.getInstance(account).getClientUserId()) {
            return false;
        }
        // Roles are keyed by the positive id that record() reads back from the request.
        return allowed(state.accountType, state.roles.get(-chatId));
    }

    public static boolean isActiveGroup(int account, long chatId) {
        if (chatId >= 0) {
            return false;
        }
        TLRPC.Chat chat = MessagesController.getInstance(account).getChat(-chatId);
        // A chat not yet loaded counts as active, so it is checked remotely. A loaded chat must
        // not be a broadcast channel, left or kicked.
        return chat == null || (!ChatObject.isChannelAndNotMegaGroup(chat)
                && !ChatObject.isNotInChat(chat)
                && !ChatObject.isKickedFromChat(chat));
    }

    public static synchronized void record(
            int account,
            long userId,
            String requestType,
            JSONObject request,
            JSONObject payload
    ) {
        // Only one request type is accepted, and only for the logged-in user.
        if (!StringDecoder._se_v1("")
                .intern().equals(requestType) || userId <= 0 || userId != UserConfig.getInstance(account).getClientUserId()) {
            return;
        }
        Permissions state = state(account, userId);
        if (payload == null || !payload.optBoolean(StringDecoder._se_v1("")
                .intern())) {
            state.accountType = "";
            state.roles.clear();
            return;
        }
        String type = payload.optString(StringDecoder._se_v1("")
                .intern());
        // An unrecognised type is stored as "", which allowed() never accepts.
        state.accountType = StringDecoder._se_v1("")
                .intern().equals(type)
                || StringDecoder._se_v1("")
                .intern().equals(type)
                || StringDecoder._se_v1("")
                .intern().equals(type)
                ? type : "";
        long chatId = request == null ? 0 : request.optLong(StringDecoder._se_v1("")
                .intern());
        // A request without a positive chat id clears all roles instead of storing one.
        if (chatId <= 0) {
            state.roles.clear();
        } else {
            state.roles.put(chatId, payload.optString(StringDecoder._se_v1("")
                    .intern()));
        }
    }

    private static synchronized Permissions state(int account, long userId) {
        Permissions state = permissions[account];
        // A different user gets a fresh Permissions, which drops the previous user's roles and
        // pending generations.
        if (state == null || state.userId != userId) {
            state = new Permissions(userId);
            permissions[account] = state;
        }
        return state;
    }

    private static final class Permissions {
        final long userId;
        String accountType = "";
        final HashMap<Long, String> roles = new HashMap<>();
        /**
         * Maps chat id to the latest generation that authorize() issued for it.
         */
        final HashMap<Long, Long> actions = new HashMap<>();

        Permissions(long userId) {
            this.userId = userId;
        }
    }
}
