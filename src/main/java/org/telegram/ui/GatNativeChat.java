/*
 * Connects chat screens to the server's business actions and opens the native chat screens.
 * request wraps an action name and a JSON body into a raw biz request.
 * GatNativeChatRequestCallback then routes the reply to onRequestResult, which parses it on the UI
 * thread; mute toggling builds on this. openPrivate shows a private chat at once when the user is
 * cached. Otherwise it fetches the user and races that lookup against a ten-second timeout; a
 * shared done flag lets only one of them open the chat. The static pending navigation blocks a
 * second open of the same user while a lookup runs.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatBlockedUsers;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

import java.nio.charset.StandardCharsets;

public class GatNativeChat {
    /**
     * Counts every request sent through request, across all instances. The serial only appears in
     * the failure log, where it tells replies apart.
     */
    private static long lastRequestSerial;

    /** A private chat being opened: the peer it shows; it is presented once, and one at a time. */
    static final class ChatNavigation {
        /**
         * The navigation waiting on a user lookup, if any. openPrivate refuses another open of the
         * same user id while it is set. present clears it, and so does a lookup reply that arrives
         * after the account's user has changed.
         */
        private static ChatNavigation pending;

        final long userId;
        final String displayUid;
        final String remark;
        /**
         * Not final because a lookup reply fills it in when the caller passed no name.
         */
        String name;
        /**
         * Set on the first present, so a late lookup reply or timeout cannot push the chat a
         * second time.
         */
        boolean presented;

        ChatNavigation(long userId, String displayUid, String name, String remark) {
            this.userId = userId;
            // Nulls become empty strings, so the later isEmpty check and setPeer always get a
            // string.
            this.displayUid = displayUid == null ? "" : displayUid;
            this.name = name == null ? "" : name;
            this.remark = remark == null ? "" : remark;
        }

        void present(BaseFragment from, Bundle args) {
            // Cleared only when this navigation is the pending one, so presenting an older
            // navigation does not release a newer lookup's guard.
            if (pending == this) {
                pending = null;
            }
            // A finished fragment cannot present, so the chat is dropped; pending has already been
            // released above.
            if (presented || from.isFinished) {
                return;
            }
            presented = true;
            // The user id is read back from args under its key, falling back to the id this
            // navigation was built with.
            from.presentFragment(new GatChatActivity(false)
                    .setPeer(args.getLong(StringDecoder.decodeString("").intern(), userId), displayUid, name, remark));
        }
    }

    /**
     * The screen the instance methods act for; the account and toasts come from it.
     */
    private final BaseFragment fragment;
    /**
     * Bumped on each mute toggle and on each timeout. A reply or timeout whose captured generation
     * no longer matches is stale and is ignored. For example, two quick toggles get generations 1
     * and 2, so a late reply to toggle 1 does nothing.
     */
    private int muteGeneration;
    /**
     * The single pending mute timeout; each toggle cancels the old one before scheduling its own.
     */
    private Runnable muteTimeout;

    GatNativeChat(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /** Sends an app request (a biz action with its JSON body) for the fragment's account; the callback runs on the UI thread. */
    static void request(BaseFragment fragment, String action, JSONObject body, GatProtocolRepository.BizRawCallback callback) {
        // Without a fragment, the currently selected account is used.
        int account = fragment != null ? fragment.getCurrentAccount() : UserConfig.selectedAccount;
        // Captured now, so a reply that arrives after another user has logged into this account is
        // discarded.
        long userId = UserConfig.getInstance(account).getClientUserId();
        // A supplied body is changed in place: the action name is added to it under its key.
        JSONObject payload = body != null ? body : new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), action);
        } catch (Exception e) {
            // A failed put is only logged; the request is still sent.
            FileLog.e(e);
        }
        TLRPC.TL_biz_invokeBizDataRaw req = new TLRPC.TL_biz_invokeBizDataRaw();
        req.biz_data = new TLRPC.TL_bizDataRaw();
        // The whole payload travels as UTF-8 encoded JSON text in the raw data bytes.
        req.biz_data.data = payload.toString().getBytes(StandardCharsets.UTF_8);
        // The pre-increment gives each request the next serial, starting at 1.
        ConnectionsManager.getInstance(account).sendRequest(req,
                new GatNativeChatRequestCallback(++lastRequestSerial, account, userId, action, payload, fragment, callback));
    }

    static void onRequestResult(long serial, int account, long userId, String action, JSONObject body, BaseFragment fragment,
                                GatProtocolRepository.BizRawCallback callback, TLObject response, TLRPC.TL_error error) {
        // All callback work happens on the UI thread, whichever thread the network delivers on.
        AndroidUtilities.runOnUIThread(() -> {
            // A null callback means nobody is waiting. A changed client user id means the reply
            // belongs to a session that is gone, so it is dropped without a callback.
            if (callback == null || userId != UserConfig.getInstance(account).getClientUserId()) {
                return;
            }
            if (error != null) {
                // The server's error text is preferred, else a fixed fallback; data is null on
                // every failure path.
                callback.onResult(false, error.text != null ? error.text : StringDecoder.decodeString("").intern(), null);
                return;
            }
            // Only raw biz data counts as a reply; any other object is reported as a failure.
            if (!(response instanceof TLRPC.TL_bizDataRaw)) {
                callback.onResult(false, StringDecoder.decodeString("").intern(), null);
                return;
            }
            try {
                byte[] data = ((TLRPC.TL_bizDataRaw) response).data;
                // Null data becomes an empty string, which the JSON parser rejects, so it ends up
                // in the catch below as a failure.
                JSONObject json = new JSONObject(new String(data != null ? data : new byte[0], StandardCharsets.UTF_8));
                // Success and message come from the reply's own fields, defaulting to false and an
                // empty string. The whole parsed object is passed on as data.
                callback.onResult(json.optBoolean(StringDecoder.decodeString("").intern(), false),
                        json.optString(StringDecoder.decodeString("").intern(), ""), json);
            } catch (Exception e) {
                FileLog.e("request " + serial + " " + action + ": " + e);
                callback.onResult(false, StringDecoder.decodeString("").intern(), null);
            }
        });
    }

    /** Whether the group's profile (a request's reply) lets the user send to chat id; null when it doesn't say. */
    static Boolean groupProfileCanSend(JSONObject raw, long chatId) {
        // Null means no answer, not no, so callers must treat it as undecided.
        if (raw == null) {
            return null;
        }
        // The profile may be nested under a data object or sit at the top level; the nested one
        // wins when present.
        JSONObject data = raw.optJSONObject(StringDecoder.decodeString("").intern());
        JSONObject profile = data != null ? data : raw;
        String canSendKey = StringDecoder.decodeString("").intern();
        // The answer counts only if the flag is present and the profile names this chat. A missing
        // id defaults to chatId and so passes. For example, asking about chat 42 with a profile
        // whose id is 7 returns null.
        if (!profile.has(canSendKey) || profile.optLong(StringDecoder.decodeString("").intern(), chatId) != chatId) {
            return null;
        }
        return profile.optBoolean(canSendKey);
    }

    /** Opens the private chat with the user, first fetching the user when this account doesn't know them yet. */
    static void openPrivate(BaseFragment from, long userId, String displayUid, String name, String remark) {
        // Ignored without a fragment, for non-positive ids, and while a lookup for the same user
        // is pending, so a double tap does not open two chats.
        if (from == null || userId <= 0 || ChatNavigation.pending != null && ChatNavigation.pending.userId == userId) {
            return;
        }
        int account = from.getCurrentAccount();
        MessagesController controller = MessagesController.getInstance(account);
        ChatNavigation navigation = new ChatNavigation(userId, displayUid, name, remark);
        Bundle args = new Bundle();
        // present reads the user id back from these arguments.
        args.putLong(StringDecoder.decodeString("").intern(), userId);
        // A cached user opens at once, without setting pending or sending any request.
        if (controller.getUser(userId) != null) {
            navigation.present(from, args);
            return;
        }
        // Set before the request so a repeat tap is blocked; a pending lookup for another user is
        // simply replaced.
        ChatNavigation.pending = navigation;
        // One-element arrays let the timeout and the reply callback share the done flag and the
        // request id. The id is only known after sendRequest returns.
        boolean[] done = new boolean[]{false};
        int[] requestId = new int[]{0};
        Runnable timeout = new GatNativeChatOpenTimeoutRunnable(done, navigation, () -> navigation.present(from, args), requestId, account);
        TLRPC.TL_users_getUsers request = new TLRPC.TL_users_getUsers();
        TLRPC.TL_inputUser inputUser = new TLRPC.TL_inputUser();
        inputUser.user_id = userId;
        request.id.add(inputUser);
        requestId[0] = ConnectionsManager.getInstance(account).sendRequest(request, new GatNativeChatUserLookupCallback(userId, done,
                UserConfig.getInstance(account).getClientUserId(), timeout, navigation, from, controller, account, args));
        // Scheduled after the request id is stored, so a firing timeout cancels the right request.
        AndroidUtilities.runOnUIThread(timeout, 10_000L);
    }

    /** The user lookup took too long: the chat opens with what the caller knew. */
    static void onUserLookupTimeout(boolean[] done, ChatNavigation navigation, Runnable open, int[] requestId, int account) {
        // Does nothing once the reply has been handled or the chat has been shown.
        if (done[0] || navigation.presented) {
            return;
        }
        done[0] = true;
        // Cancels the lookup; a reply that arrives anyway finds done set and returns.
        ConnectionsManager.getInstance(account).cancelRequest(requestId[0], true);
        // Presents with what the caller passed; present also clears pending.
        open.run();
    }

    static void onUserLookupResult(long userId, boolean[] done, long clientUserId, Runnable timeout, ChatNavigation navigation, BaseFragment from,
                                   MessagesController controller, int account, Bundle args, TLObject response, TLRPC.TL_error error) {
        AndroidUtilities.runOnUIThread(() -> {
            // A reply after the timeout has already opened the chat is ignored.
            if (done[0]) {
                return;
            }
            done[0] = true;
            // Cancels the timeout so it cannot run after this reply.
            AndroidUtilities.cancelRunOnUIThread(timeout);
            // If the account now belongs to another user, the chat is not opened and the guard is
            // released.
            if (clientUserId != UserConfig.getInstance(account).getClientUserId()) {
                ChatNavigation.pending = null;
                return;
            }
            // Only a user with the requested id in a vector reply is stored. An error or any other
            // reply still opens the chat with the caller's data.
            if (response instanceof Vector) {
                for (Object object : ((Vector) response).objects) {
                    if (object instanceof TLRPC.User && ((TLRPC.User) object).id == userId) {
                        controller.putUser((TLRPC.User) object, false);
                        // The fetched name is used only when the caller gave none.
                        if (TextUtils.isEmpty(navigation.name)) {
                            navigation.name = memberNickname((TLRPC.User) object);
                        }
                    }
                }
            }
            navigation.present(from, args);
        });
    }

    /** Opens a group's chat. */
    static void openGroup(BaseFragment from, String groupContextId, long chatId, String title) {
        if (from == null || chatId <= 0) {
            return;
        }
        // The group is recorded as recently touched before its screen is shown.
        GatChatListActivity.rememberRecentlyTouchedGroupPeer(from.getCurrentAccount(), chatId);
        from.presentFragment(new GatGroupChatActivity().setGroupContext(groupContextId, chatId, title));
    }

    /** The notice shown when the user's membership of a group has ended (left, removed or dissolved). */
    static Dialog createGroupMembershipDialog(BaseFragment fragment, String status) {
        // Only one status value selects the dissolved text; every other status, including null,
        // gets the other message.
        boolean dissolved = StringDecoder.decodeString("").intern().equals(status);
        return new AlertDialog.Builder(fragment.getParentActivity())
                .setTitle(StringDecoder.decodeString("").intern())
                .setMessage(dissolved ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern())
                .setPositiveButton(StringDecoder.decodeString("").intern(), null)
                .create();
    }

    static String memberNickname(TLRPC.User user) {
        if (user == null) {
            return "";
        }
        String name = UserObject.getUserName(user);
        // Falls back to the numeric id when the display name is empty, and returns an empty string
        // for a null user.
        return TextUtils.isEmpty(name) ? String.valueOf(user.id) : name;
    }

    /** A finance order card's title: recharge or withdrawal, seen by the buyer or the seller. */
    static String orderTitle(boolean isWithdraw, String role) {
        // Any role other than the seller value, including null, gets the buyer's title.
        boolean seller = StringDecoder.decodeString("").intern().equals(role);
        if (isWithdraw) {
            return seller ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
        }
        return seller ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
    }

    /** The badge colour of an order status: done green, cancelled or expired grey, anything else pending orange. */
    static int orderStatusColor(String status) {
        // Colours are opaque ARGB ints; a null or unknown status falls through to orange.
        if (StringDecoder.decodeString("").intern().equals(status)) {
            return 0xff19a35b;
        }
        if (StringDecoder.decodeString("").intern().equals(status) || StringDecoder.decodeString("").intern().equals(status)) {
            return 0xff8a8f99;
        }
        return 0xffe07b00;
    }

    /** The red packet screen's first mode: open it when the user may still claim it, else its detail. */
    static int redPacketInitialMode(boolean groupPacket, boolean openable, JSONObject redPacket, long clientUserId) {
        boolean claimed = false;
        JSONArray receivers = redPacket == null ? null : redPacket.optJSONArray(StringDecoder.decodeString("").intern());
        // Scans the receivers for the client's id; a missing list or packet leaves claimed false.
        for (int i = 0; receivers != null && i < receivers.length(); i++) {
            JSONObject receiver = receivers.optJSONObject(i);
            if (receiver != null && receiver.optLong(StringDecoder.decodeString("").intern()) == clientUserId) {
                claimed = true;
            }
        }
        // A missing packet counts as neither finished nor sent by the user.
        boolean finished = redPacket != null && redPacket.optBoolean(StringDecoder.decodeString("").intern());
        boolean sentBySelf = redPacket != null && redPacket.optLong(StringDecoder.decodeString("").intern()) == clientUserId;
        // The open screen appears only when the packet is openable and the user has neither
        // claimed nor sent it; a finished packet then shows the empty open state. For example, an
        // openable group packet from someone else that is fully taken gives MODE_PSD_OPEN_EMPTY.
        if (openable && !claimed && !sentBySelf) {
            return finished ? GatRedPacketActivity.MODE_PSD_OPEN_EMPTY : GatRedPacketActivity.MODE_PSD_OPEN_READY;
        }
        // Otherwise a detail mode: private packets have one, and group packets split on whether
        // they are finished.
        if (!groupPacket) {
            return GatRedPacketActivity.MODE_PSD_DETAIL_SINGLE;
        }
        return finished ? GatRedPacketActivity.MODE_PSD_DETAIL_GROUP_DONE : GatRedPacketActivity.MODE_PSD_DETAIL_GROUP_PROGRESS;
    }

    /** Turns the dialog's notifications off (or back on); onDone runs once the server has agreed. */
    void toggleNotificationMute(long dialogId, boolean muted, Runnable onDone) {
        int account = fragment.getCurrentAccount();
        // A new generation makes any earlier toggle's reply or timeout stale.
        int generation = ++muteGeneration;
        // A negative dialog id is a group. The server gets the positive peer id plus a type chosen
        // by that sign.
        long peerId = Math.abs(dialogId);
        // muted is the current state; the request asks for the opposite.
        boolean nextMuted = !muted;
        // The previous timeout is cancelled before it is replaced, so only the latest toggle can
        // time out.
        AndroidUtilities.cancelRunOnUIThread(muteTimeout);
        muteTimeout = new GatNativeChatMuteTimeoutRunnable(this, account, generation, dialogId);
        // Fifteen seconds without the matching reply shows the timeout toast.
        AndroidUtilities.runOnUIThread(muteTimeout, 15_000L);
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), dialogId < 0 ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
            body.put(StringDecoder.decodeString("").intern(), peerId);
            body.put(StringDecoder.decodeString("").intern(), nextMuted);
        } catch (Exception e) {
            // A failed put is only logged; the request still goes out with whatever fields were
            // set.
            FileLog.e(e);
        }
        request(fragment, StringDecoder.decodeString("").intern(), body,
                new GatNativeChatMuteCallback(this, onDone, account, generation, dialogId, peerId, nextMuted));
    }

    void onMuteTimeout(int account, int generation, long dialogId) {
        // A timeout from a superseded toggle is ignored.
        if (generation != muteGeneration) {
            return;
        }
        // Bumping here makes a reply that arrives after the timeout toast stale, so the late
        // change is not applied locally.
        muteGeneration++;
        toast(StringDecoder.decodeString("").intern());
    }

    void onMuteResult(Runnable onDone, int account, int generation, long dialogId, long peerId,
                      boolean muted, boolean ok, String message, JSONObject data) {
        // A reply to a superseded or timed-out toggle is ignored.
        if (generation != muteGeneration) {
            return;
        }
        // The matching reply arrived in time, so its timeout must not fire.
        AndroidUtilities.cancelRunOnUIThread(muteTimeout);
        if (!ok) {
            // The server's message is preferred over the fixed failure text.
            toast(TextUtils.isEmpty(message) ? StringDecoder.decodeString("").intern() : message);
            return;
        }
        // The new state is stored locally as a group or private mute, chosen by the sign of the
        // dialog id.
        if (dialogId < 0) {
            GatChatListActivity.rememberGroupChatMuted(account, peerId, muted);
        } else {
            GatChatListActivity.rememberPrivateChatMuted(account, peerId, muted);
        }
        // Asks dialog lists to reload so they show the new mute state.
        NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.dialogsNeedReload);
        if (onDone != null) {
            onDone.run();
        }
    }

    /** Whether the user may send in this chat now; when not and notify is set, says so. */
    boolean canSend(boolean notify) {
        int account = fragment.getCurrentAccount();
        // Only a ChatActivity supplies a dialog id; any other fragment gives 0, which is never
        // allowed.
        long dialogId = fragment instanceof ChatActivity ? ((ChatActivity) fragment).getDialogId() : 0;
        boolean allowed;
        // In a group, the chat must be cached and must allow sending.
        if (dialogId < 0) {
            TLRPC.Chat chat = MessagesController.getInstance(account).getChat(-dialogId);
            allowed = chat != null && ChatObject.canSendMessages(chat);
        } else {
            // In a private chat, the id must be non-zero and the peer must not be hidden by the
            // blocked list.
            allowed = dialogId != 0 && !GatBlockedUsers.hidesPresence(account, dialogId);
        }
        if (!allowed && notify) {
            toast(StringDecoder.decodeString("").intern());
        }
        return allowed;
    }

    /** Shows the user's personal emoji over the chat. */
    void showCustomEmoji() {
        Activity activity = fragment.getParentActivity();
        // Needs a ChatActivity and an attached activity; otherwise nothing is shown.
        if (!(fragment instanceof ChatActivity) || activity == null) {
            return;
        }
        GatPersonalEmoji emoji = new GatPersonalEmoji((ChatActivity) fragment);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(emoji.createPanel(activity));
        // The emoji panel is destroyed when its dialog is dismissed.
        fragment.showDialog(dialog, dismissed -> emoji.destroy());
    }

    private void toast(String text) {
        // Skipped when the fragment is detached from its activity.
        if (fragment.getParentActivity() != null) {
            Toast.makeText(fragment.getParentActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }
}
