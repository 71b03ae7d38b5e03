/*
 * Holds the state of one mute toggle across the asynchronous request and passes the reply, with
 * that state, to GatNativeChat.onMuteResult. The captured generation lets onMuteResult discard
 * replies to toggles that were superseded or timed out.
 */
package org.telegram.ui;

import org.json.JSONObject;

public final class GatNativeChatMuteCallback implements GatProtocolRepository.BizRawCallback {
    public final GatNativeChat chat;
    public final Runnable onDone;
    public final int account;
    public final int generation;
    public final long dialogId;
    public final long peerId;
    public final boolean muted;

    public GatNativeChatMuteCallback(GatNativeChat chat, Runnable onDone, int account, int generation, long dialogId, long peerId, boolean muted) {
        this.chat = chat;
        this.onDone = onDone;
        this.account = account;
        this.generation = generation;
        this.dialogId = dialogId;
        this.peerId = peerId;
        this.muted = muted;
    }

    @Override
    public final void onResult(boolean ok, String message, JSONObject data) {
        this.chat.onMuteResult(this.onDone, this.account, this.generation, this.dialogId, this.peerId, this.muted, ok, message, data);
    }
}
