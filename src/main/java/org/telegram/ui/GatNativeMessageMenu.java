/*
 * Shows a long-press menu for one message and carries out its actions. Picking an item posts
 * GatNativeMessageMenuShowRunnable, which calls runAction: copy goes to the clipboard, delete
 * opens a confirmation dialog, and forward goes back to the caller's Action. A confirmed delete is
 * sent as a channel or a common delete request. Its reply reaches onMessagesDeleted, which applies
 * the update counters, removes the message locally and runs the stored afterDelete.
 */
package org.telegram.ui;

import android.content.Context;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

/** A message's long-press menu: copy and delete are done here, the other actions go back to the chat screen. */
final class GatNativeMessageMenu {
    /**
     * The constant order must match the label order, because the picked index selects
     * values()[which].
     */
    enum NativeAction {
        COPY, FORWARD, DELETE
    }

    /**
     * Receives the actions the menu does not perform itself, with a one-message list and the row
     * position.
     */
    interface Action {
        void onAction(NativeAction action, ArrayList<MessageObject> messages, int position);
    }

    private final BaseFragment fragment;
    /**
     * The callback for the delete in flight. It is set on confirm, then taken and cleared on
     * success; a failed delete leaves it for the next confirm to replace.
     */
    private Runnable afterDelete;

    GatNativeMessageMenu(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /** Shows the menu for the message at the chat's row position; onDeleted runs once the message is gone. */
    void show(MessageObject message, int position, Action action, Runnable onDeleted) {
        Context context = fragment.getParentActivity();
        // Without an activity or a message, no menu is shown.
        if (context == null || message == null) {
            return;
        }
        // A message without text copies as an empty string.
        String text = message.messageOwner.message == null ? "" : message.messageOwner.message;
        ArrayList<MessageObject> messages = new ArrayList<>();
        messages.add(message);
        NativeAction[] actions = NativeAction.values();
        CharSequence[] labels = new CharSequence[]{StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern()};
        // The picked action runs after the menu has closed.
        fragment.showDialog(new AlertDialog.Builder(context).setItems(labels, (dialog, which) -> AndroidUtilities.runOnUIThread(
                new GatNativeMessageMenuShowRunnable(this, action, onDeleted, message, messages, text, actions[which], position))).create());
    }

    void runAction(Action action, Runnable onDeleted, MessageObject message, ArrayList messages,
                   String text, NativeAction nativeAction, int position) {
        if (nativeAction == NativeAction.COPY) {
            // The toast appears only when the clipboard accepted the text.
            if (AndroidUtilities.addToClipboard(text)) {
                toast(StringDecoder.decodeString("").intern());
            }
        } else if (nativeAction == NativeAction.DELETE) {
            confirmSingleGroupDelete(message, onDeleted);
        } else if (action != null) {
            action.onAction(nativeAction, messages, position);
        }
    }

    // Asks before deleting one message; the sender may also delete it for the other side.
    private void confirmSingleGroupDelete(MessageObject message, Runnable onDeleted) {
        Context context = fragment.getParentActivity();
        if (context == null) {
            return;
        }
        int account = fragment.getCurrentAccount();
        // Two fresh one-element flags are shared by both buttons: revoke records which button was
        // pressed, and handled stops a second click from sending another delete.
        GatNativeMessageMenuConfirmClickListener listener = new GatNativeMessageMenuConfirmClickListener(this, new boolean[1], message, account,
                message.getDialogId(), UserConfig.getInstance(account).getClientUserId(), message.getId(), new boolean[1], onDeleted);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(StringDecoder.decodeString("").intern())
                .setPositiveButton(StringDecoder.decodeString("").intern(), listener)
                .setNegativeButton(StringDecoder.decodeString("").intern(), null);
        // Only outgoing messages get the neutral button, which also deletes for the other side;
        // the positive button deletes without revoking.
        if (message.messageOwner.out) {
            builder.setNeutralButton(StringDecoder.decodeString("").intern(), listener);
        }
        fragment.showDialog(builder.create());
    }

    void onSingleGroupDeleteConfirmed(boolean[] revoke, MessageObject message, int account, long dialogId,
            long clientUserId, int messageId, boolean[] handled, Runnable onDeleted, AlertDialog dialog, int which) {
        // Ignored after a first click or when another user has taken over the account.
        if (handled[0] || clientUserId != UserConfig.getInstance(account).getClientUserId()) {
            return;
        }
        handled[0] = true;
        // Only the neutral button revokes.
        revoke[0] = which == AlertDialog.BUTTON_NEUTRAL;
        // Kept for onMessagesDeleted, which runs it after a successful delete.
        afterDelete = onDeleted;
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(messageId);
        deleteMessageAuthorized(account, dialogId, clientUserId, revoke[0], ids, message);
    }

    // Sends the delete the user has confirmed.
    private void deleteMessageAuthorized(int account, long dialogId, long clientUserId, boolean revoke, ArrayList<Integer> ids, MessageObject message) {
        TLObject request;
        // Channels use the channel delete, which carries no revoke flag; every other dialog uses
        // the common delete with the chosen revoke.
        if (dialogId < 0 && ChatObject.isChannel(MessagesController.getInstance(account).getChat(-dialogId))) {
            TLRPC.TL_channels_deleteMessages channelRequest = new TLRPC.TL_channels_deleteMessages();
            channelRequest.channel = MessagesController.getInstance(account).getInputChannel(-dialogId);
            channelRequest.id.addAll(ids);
            request = channelRequest;
        } else {
            TLRPC.TL_messages_deleteMessages commonRequest = new TLRPC.TL_messages_deleteMessages();
            commonRequest.revoke = revoke;
            commonRequest.id.addAll(ids);
            request = commonRequest;
        }
        // forEveryone is null for incoming messages and otherwise the revoke choice; it selects
        // the success toast.
        ConnectionsManager.getInstance(account).sendRequest(request, new GatNativeMessageMenuDeleteCallback(this, account, dialogId, clientUserId, revoke,
                ids, dialogId < 0, message.messageOwner.out ? Boolean.valueOf(revoke) : null, message));
    }

    void onMessagesDeleted(int account, long dialogId, long clientUserId, boolean revoke,
            ArrayList ids, boolean group, Boolean forEveryone, MessageObject message, TLObject response, TLRPC.TL_error error) {
        AndroidUtilities.runOnUIThread(() -> {
            // A reply for a user who is no longer on this account is dropped.
            if (clientUserId != UserConfig.getInstance(account).getClientUserId()) {
                return;
            }
            // An error or an unexpected reply shows a toast. Nothing is removed locally, and
            // afterDelete is kept.
            if (error != null || !(response instanceof TLRPC.TL_messages_affectedMessages)) {
                toast(GatUserMessage.forDisplay(error != null ? error.text : null, StringDecoder.decodeString("").intern()));
                return;
            }
            TLRPC.TL_messages_affectedMessages affected = (TLRPC.TL_messages_affectedMessages) response;
            MessagesController controller = MessagesController.getInstance(account);
            // The reply's pts and count go to the channel's or the common update sequence,
            // matching where the request was sent.
            if (dialogId < 0 && ChatObject.isChannel(controller.getChat(-dialogId))) {
                controller.processNewChannelDifferenceParams(affected.pts, affected.pts_count, -dialogId);
            } else {
                controller.processNewDifferenceParams(-1, affected.pts, -1, affected.pts_count);
            }
            // The message is then removed locally, and dialog lists are asked to reload.
            controller.deleteMessages(ids, null, null, dialogId, 0, false, 0, true);
            NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.dialogsNeedReload);
            // Groups get one text; otherwise the text depends on whether forEveryone is null, true
            // or false.
            toast(group ? StringDecoder.decodeString("").intern() : forEveryone == null ? StringDecoder.decodeString("").intern()
                    : forEveryone ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
            // Taken and cleared before running, so it runs at most once.
            Runnable done = afterDelete;
            afterDelete = null;
            if (done != null) {
                done.run();
            }
        });
    }

    private void toast(String text) {
        // Skipped when the fragment is detached from its activity.
        if (fragment.getParentActivity() != null) {
            Toast.makeText(fragment.getParentActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }
}
