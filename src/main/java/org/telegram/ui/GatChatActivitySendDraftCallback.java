/*
 * Routes the reply to a draft-sending request back to GatChatActivity. The constructor captures
 * the dialog, text, kind, refocus flag, generation, failure text, context and conversation id as
 * they were at send time. run passes them unchanged, with the response and error, to onDraftSent,
 * so that method can tell which send the reply belongs to.
 */
package org.telegram.ui;

import android.content.Context;

import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public final class GatChatActivitySendDraftCallback implements RequestDelegate {
    public final GatChatActivity activity;
    public final long dialogId;
    public final String text;
    public final String kind;
    public final boolean refocus;
    public final int generation;
    public final String failureText;
    public final Context context;
    public final String conversationId;

    public GatChatActivitySendDraftCallback(GatChatActivity activity, long dialogId, String text, String kind, boolean refocus, int generation, String failureText, Context context, String conversationId) {
        this.activity = activity;
        this.dialogId = dialogId;
        this.text = text;
        this.kind = kind;
        this.refocus = refocus;
        this.generation = generation;
        this.failureText = failureText;
        this.context = context;
        this.conversationId = conversationId;
    }

    @Override
    public final void run(TLObject response, TLRPC.TL_error error) {
        this.activity.onDraftSent(this.dialogId, this.text, this.kind, this.refocus, this.generation, this.failureText, this.context, this.conversationId, response, error);
    }
}
