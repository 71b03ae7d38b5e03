/*
 * Turns a click on an alert dialog button into a call to the menu's onSingleGroupDeleteConfirmed.
 * It passes the dialog and button index along with the values captured when the confirmation
 * dialog was built.
 */
package org.telegram.ui;

import org.telegram.messenger.MessageObject;
import org.telegram.ui.ActionBar.AlertDialog;

public final class GatNativeMessageMenuConfirmClickListener implements AlertDialog.OnButtonClickListener {
    public final GatNativeMessageMenu menu;
    /**
     * The listener keeps the array reference, so element writes made after construction are seen
     * when the button is clicked.
     */
    public final boolean[] revoke;
    public final MessageObject message;
    public final int account;
    public final long dialogId;
    public final long clientUserId;
    public final int messageId;
    /**
     * Also an array, so the menu reads and writes its current contents at click time rather than a
     * copied value.
     */
    public final boolean[] handled;
    public final Runnable onDeleted;

    public GatNativeMessageMenuConfirmClickListener(GatNativeMessageMenu menu, boolean[] revoke, MessageObject message, int account, long dialogId, long clientUserId, int messageId, boolean[] handled, Runnable onDeleted) {
        this.menu = menu;
        this.revoke = revoke;
        this.message = message;
        this.account = account;
        this.dialogId = dialogId;
        this.clientUserId = clientUserId;
        this.messageId = messageId;
        this.handled = handled;
        this.onDeleted = onDeleted;
    }

    @Override
    public void onClick(AlertDialog dialog, int which) {
        // No thread switch or filtering happens here; every click reaches the menu, which decides
        // what the button index means.
        menu.onSingleGroupDeleteConfirmed(revoke, message, account, dialogId, clientUserId, messageId, handled, onDeleted, dialog, which);
    }
}
