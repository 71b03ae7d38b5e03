/*
 * Runs when a private-chat user lookup takes too long and calls GatNativeChat.onUserLookupTimeout.
 * It shares the done flag and request id holder with the lookup callback, so only one of the two
 * opens the chat.
 */
package org.telegram.ui;

public final class GatNativeChatOpenTimeoutRunnable implements Runnable {
    public final boolean[] done;
    public final GatNativeChat.ChatNavigation navigation;
    public final Runnable open;
    public final int[] requestId;
    public final int account;

    public GatNativeChatOpenTimeoutRunnable(boolean[] done, GatNativeChat.ChatNavigation navigation, Runnable open, int[] requestId, int account) {
        this.done = done;
        this.navigation = navigation;
        this.open = open;
        this.requestId = requestId;
        this.account = account;
    }

    @Override
    public final void run() {
        GatNativeChat.onUserLookupTimeout(this.done, this.navigation, this.open, this.requestId, this.account);
    }
}
