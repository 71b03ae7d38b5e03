/*
 * Checks that a set of messages may be forwarded to every selected group chat. It asks the server
 * about each group, then checks the locally cached chat rights, all within a 15-second deadline.
 * The constructor gathers the group IDs into groups and pending. start() schedules the timeout and
 * sends one request per group. Each allowed reply removes its ID from pending, and the last one
 * sets ready, runs prepare() and hands this object to the completion callback. The shared finished
 * flag stops all further work after any failure, stale selection, timeout, cancel() or consume().
 */
package org.telegram.ui;

import android.os.SystemClock;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AlertsCreator;

public final class GatForwardPermissions {

    /**
     * Used both for the absolute deadline and for the delayed timeout runnable, so the two expire
     * together.
     */
    private static final int TIMEOUT_MS = 15_000;

    private final BaseFragment owner;
    private final BooleanSupplier selectionStillCurrent;
    private final int account;
    private final long userId;
    /**
     * Measured on elapsedRealtime, so changing the wall clock does not shorten or extend the
     * check.
     */
    private final long deadline;
    private final ArrayList<MessageObject> messages;
    private final boolean hasCaption;
    private final Consumer<GatForwardPermissions> completion;
    /**
     * groups stays fixed after construction, while pending starts as a copy and loses each ID as
     * its allowed reply arrives.
     */
    private final HashSet<Long> groups = new HashSet<>();
    private final HashSet<Long> pending = new HashSet<>();

    /**
     * Once set, finished is never cleared, so a cancelled or failed check cannot be resumed.
     */
    private boolean finished;
    /**
     * Set only inside a reply callback when pending empties, so prepare() returns false until
     * every group has answered.
     */
    private boolean ready;

    public GatForwardPermissions(BaseFragment owner, BooleanSupplier selectionStillCurrent,
        ArrayList<MessagesStorage.TopicKey> keys, ArrayList<MessageObject> messages,
        boolean hasCaption, Consumer<GatForwardPermissions> completion) {
        this.owner = owner;
        this.selectionStillCurrent = selectionStillCurrent;
        account = owner.getCurrentAccount();
        userId = UserConfig.getInstance(account).getClientUserId();
        deadline = SystemClock.elapsedRealtime() + TIMEOUT_MS;
        // A shallow copy of the list, so later changes to the caller's list do not alter which
        // messages are checked.
        this.messages = new ArrayList<>(messages);
        this.hasCaption = hasCaption;
        this.completion = completion;
        for (MessagesStorage.TopicKey key : keys) {
            // Chat dialogs carry negative IDs, so negating gives the chat ID; for example, dialog
            // -123 becomes group 123. User dialogs are skipped.
            if (DialogObject.isChatDialog(key.dialogId)) {
                groups.add(-key.dialogId);
            }
        }
        pending.addAll(groups);
    }

    GatForwardPermissions(DialogsActivity owner, BaseFragment dialog,
        ArrayList<MessagesStorage.TopicKey> keys, ArrayList<MessageObject> messages,
        boolean hasCaption, Consumer<GatForwardPermissions> completion) {
        // The guard snapshots the selection revisions now, so any later change of selection makes
        // this check stale.
        this(owner, selectionGuard(owner, dialog), keys, messages, hasCaption, completion);
    }

    private static BooleanSupplier selectionGuard(DialogsActivity owner, BaseFragment dialog) {
        // Revisions are read once here; the supplier compares the live counters against these
        // captured values.
        long dialogsRevision = owner.gatForwardSelectionRevision;
        long topicsRevision = dialog instanceof TopicsFragment
            ? ((TopicsFragment) dialog).gatForwardSelectionRevision : 0L;
        // Returns false once the dialog is gone, finished or paused, the account differs, or
        // either fragment's selection revision has moved on.
        return () -> dialog.getParentActivity() != null && !dialog.isFinished
            && !dialog.isPaused() && dialog.getCurrentAccount() == owner.getCurrentAccount()
            && owner.gatForwardSelectionRevision == dialogsRevision
            && (!(dialog instanceof TopicsFragment)
            || ((TopicsFragment) dialog).gatForwardSelectionRevision == topicsRevision);
    }

    /**
     * Run either by the scheduled UI-thread timer or directly when a deadline check finds time
     * expired; it fails with a fixed message.
     */
    private final Runnable timeout = () -> fail(StringDecoder._se_v1("").intern());

    private void fail(String message) {
        // The finished check makes fail() idempotent, so a late timeout after another failure
        // shows no second toast.
        if (finished) {
            return;
        }
        cancel();
        // The toast appears only if the screen and account are still the ones that started the
        // check.
        if (isCurrent()) {
            AlertsCreator.showSimpleToast(owner, message);
        }
    }

    private boolean isCurrent() {
        // Besides the selection guard, this requires the same account still to be selected with
        // the same client user, so an account or login switch invalidates the check.
        return owner.getParentActivity() != null && !owner.isFinished
            && selectionStillCurrent.getAsBoolean() && owner.getCurrentAccount() == account
            && UserConfig.selectedAccount == account
            && UserConfig.getInstance(account).getClientUserId() == userId;
    }

    public void cancel() {
        finished = true;
        // Removes the pending timer so it cannot fire after the check has ended.
        AndroidUtilities.cancelRunOnUIThread(timeout);
    }

    /**
     * Runs the full check once and then ends it, so a passing result can be consumed only one
     * time.
     */
    public boolean consume() {
        if (!prepare()) {
            return false;
        }
        cancel();
        return true;
    }

    public boolean isPending() {
        // Does not look at ready; it reports whether the check is still alive, current and inside
        // its deadline.
        return !finished && isCurrent() && SystemClock.elapsedRealtime() < deadline;
    }

    public boolean prepare() {
        // The order matters: staleness cancels silently, an expired deadline shows the timeout
        // message, and only then are per-group rights checked.
        if (finished || !ready) {
            return false;
        }
        if (!isCurrent()) {
            cancel();
            return false;
        }
        if (SystemClock.elapsedRealtime() >= deadline) {
            timeout.run();
            return false;
        }
        for (long id : groups) {
            TLRPC.Chat chat = MessagesController.getInstance(account).getChat(id);
            // Rejects a missing cached chat, a chat whose id does not match, or one the user has
            // left or been removed from.
            if (chat == null || chat.id != id || ChatObject.isNotInChat(chat)
                || ChatObject.isKickedFromChat(chat)) {
                fail(StringDecoder._se_v1("").intern());
                return false;
            }
            // Supplies an empty rights object and sets bit 0x40000 of flags before the rights
            // checks below read the chat.
            if (chat.default_banned_rights == null) {
                chat.default_banned_rights = new TLRPC.TL_chatBannedRights();
                chat.flags |= 0x40000;
            }
            // A caption counts as plain text, so it needs plain-send permission even when the
            // messages are media.
            if (!ChatObject.canWriteToChat(chat) || !ChatObject.canSendMessages(chat)
                || hasCaption && !ChatObject.canSendPlain(chat)) {
                fail(StringDecoder._se_v1("").intern());
                return false;
            }
            for (MessageObject message : messages) {
                // A message with no media is text and needs plain-send permission in this group.
                if (message.isMediaEmpty() && !ChatObject.canSendPlain(chat)) {
                    fail(StringDecoder._se_v1("").intern());
                    return false;
                }
                // A nonzero restriction code is shown through the send-media alert rather than a
                // toast, after ending the check.
                int restriction = SendMessagesHelper.canSendMessageToChat(chat, message);
                if (restriction != 0) {
                    cancel();
                    AlertsCreator.showSendMediaAlert(restriction, owner, null);
                    return false;
                }
            }
        }
        return true;
    }

    public void start() {
        // The timer is scheduled before any request, so a group that never answers still ends the
        // check.
        AndroidUtilities.runOnUIThread(timeout, TIMEOUT_MS);
        for (long id : groups) {
            // Stops sending requests once an earlier step has already ended the check.
            if (finished) {
                return;
            }
            JSONObject body = new JSONObject();
            try {
                // The body holds the group ID plus a fixed string with the ID appended.
                body.put(StringDecoder._se_v1("").intern(), id)
                    .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern() + id);
            } catch (Exception e) {
                fail(StringDecoder._se_v1("").intern());
                return;
            }
            GatNativeChat.request(owner, StringDecoder._se_v1("").intern(), body, (ok, json, raw) -> {
                // Replies that arrive after the check has ended are ignored.
                if (finished) {
                    return;
                }
                if (!isCurrent()) {
                    cancel();
                    return;
                }
                if (SystemClock.elapsedRealtime() >= deadline) {
                    timeout.run();
                    return;
                }
                // remove() returns false for an ID already handled, so a duplicate reply for the
                // same group is dropped.
                if (!pending.remove(id)) {
                    return;
                }
                // allowed is null when the request failed or the profile gave no answer, and false
                // when sending is denied; each case shows its own message.
                Boolean allowed = ok ? GatNativeChat.groupProfileCanSend(raw, id) : null;
                if (!Boolean.TRUE.equals(allowed)) {
                    fail(allowed == null ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
                    return;
                }
                // Only the reply that empties pending continues; the completion runs only if the
                // local rights checks in prepare() also pass.
                if (pending.isEmpty()) {
                    ready = true;
                    if (prepare()) {
                        completion.accept(this);
                    }
                }
            });
        }
    }
}
