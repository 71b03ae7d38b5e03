/*
 * Receives the reply to the users lookup sent by GatNativeChat.openPrivate. It forwards the reply
 * to onUserLookupResult with the captured navigation, fragment, arguments and account state. It
 * shares the done flag with the open timeout runnable, so whichever of them runs first on the UI
 * thread opens the chat and the other does nothing. The timeout it holds is cancelled when the
 * reply wins.
 */
package org.telegram.ui;

import android.os.Bundle;

import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public final class GatNativeChatUserLookupCallback implements RequestDelegate {
    public final long userId;
    public final boolean[] done;
    public final long clientUserId;
    public final Runnable timeout;
    public final GatNativeChat.ChatNavigation navigation;
    public final BaseFragment from;
    public final MessagesController controller;
    public final int account;
    public final Bundle args;

    public GatNativeChatUserLookupCallback(long userId, boolean[] done, long clientUserId, Runnable timeout, GatNativeChat.ChatNavigation navigation, BaseFragment from, MessagesController controller, int account, Bundle args) {
        this.userId = userId;
        this.done = done;
        this.clientUserId = clientUserId;
        this.timeout = timeout;
        this.navigation = navigation;
        this.from = from;
        this.controller = controller;
        this.account = account;
        this.args = args;
    }

    @Override
    public final void run(TLObject response, TLRPC.TL_error error) {
        GatNativeChat.onUserLookupResult(this.userId, this.done, this.clientUserId, this.timeout, this.navigation, this.from, this.controller, this.account, this.args, response, error);
    }
}
