/*
 * Scheduled by a mute toggle to call GatNativeChat.onMuteTimeout after the delay. Its captured
 * generation decides whether the timeout still applies.
 */
package org.telegram.ui;

public final class GatNativeChatMuteTimeoutRunnable implements Runnable {
    public final GatNativeChat chat;
    public final int account;
    public final int generation;
    public final long dialogId;

    public GatNativeChatMuteTimeoutRunnable(GatNativeChat chat, int account, int generation, long dialogId) {
        this.chat = chat;
        this.account = account;
        this.generation = generation;
        this.dialogId = dialogId;
    }

    @Override
    public final void run() {
        this.chat.onMuteTimeout(this.account, this.generation, this.dialogId);
    }
}
