/*
 * Receives the network reply to one biz request and forwards it to GatNativeChat.onRequestResult,
 * together with everything captured when the request was sent. That method switches to the UI
 * thread. The captured user id lets it drop replies meant for a user who is no longer logged into
 * the account; serial and action appear in its failure log.
 */
package org.telegram.ui;

import org.json.JSONObject;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public final class GatNativeChatRequestCallback implements RequestDelegate {
    public final long serial;
    public final int account;
    public final long userId;
    public final String action;
    public final JSONObject body;
    public final BaseFragment fragment;
    public final GatProtocolRepository.BizRawCallback callback;

    public GatNativeChatRequestCallback(long serial, int account, long userId, String action, JSONObject body, BaseFragment fragment, GatProtocolRepository.BizRawCallback callback) {
        this.serial = serial;
        this.account = account;
        this.userId = userId;
        this.action = action;
        this.body = body;
        this.fragment = fragment;
        this.callback = callback;
    }

    @Override
    public final void run(TLObject response, TLRPC.TL_error error) {
        GatNativeChat.onRequestResult(this.serial, this.account, this.userId, this.action, this.body, this.fragment, this.callback, response, error);
    }
}
