/*
 * A network request delegate that hands a delete request's response or error to the menu's
 * onMessagesDeleted. It also passes the account, dialog, ids and flags captured when the request
 * was sent, so the handler knows which deletion finished.
 */
package org.telegram.ui;

import java.util.ArrayList;

import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public final class GatNativeMessageMenuDeleteCallback implements RequestDelegate {
    public final GatNativeMessageMenu menu;
    public final int account;
    public final long dialogId;
    public final long clientUserId;
    public final boolean revoke;
    /**
     * This is a raw list, so nothing here fixes its element type. It is passed through by
     * reference, not copied.
     */
    public final ArrayList ids;
    public final boolean group;
    /**
     * A boxed Boolean, so it can be null as a third state besides true and false.
     */
    public final Boolean forEveryone;
    public final MessageObject message;

    public GatNativeMessageMenuDeleteCallback(GatNativeMessageMenu menu, int account, long dialogId, long clientUserId, boolean revoke, ArrayList ids, boolean group, Boolean forEveryone, MessageObject message) {
        this.menu = menu;
        this.account = account;
        this.dialogId = dialogId;
        this.clientUserId = clientUserId;
        this.revoke = revoke;
        this.ids = ids;
        this.group = group;
        this.forEveryone = forEveryone;
        this.message = message;
    }

    @Override
    public void run(TLObject response, TLRPC.TL_error error) {
        // The delegate runs on whatever thread the request layer uses to deliver results, since no
        // thread switch happens here.
        menu.onMessagesDeleted(account, dialogId, clientUserId, revoke, ids, group, forEveryone, message, response, error);
    }
}
