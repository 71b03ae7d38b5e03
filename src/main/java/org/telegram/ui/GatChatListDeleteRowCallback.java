package org.telegram.ui;

import android.content.Context;

import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public final class GatChatListDeleteRowCallback implements RequestDelegate {
    public final GatChatListActivity activity;
    public final long dialogId;
    public final Context context;
    public final GatChatListActivity.ChatRowData row;
    public final int position;
    public final long topMessageId;
    public final long peerId;
    public final long ownerId;

    public GatChatListDeleteRowCallback(GatChatListActivity activity, long dialogId, Context context, GatChatListActivity.ChatRowData row, int position, long topMessageId, long peerId, long ownerId) {
        this.activity = activity;
        this.dialogId = dialogId;
        this.context = context;
        this.row = row;
        this.position = position;
        this.topMessageId = topMessageId;
        this.peerId = peerId;
        this.ownerId = ownerId;
    }

    @Override
    public final void run(TLObject response, TLRPC.TL_error error) {
        this.activity.onChatRowHistoryDeleted(this.dialogId, this.context, this.row, this.position, this.topMessageId, this.peerId, this.ownerId, response, error);
    }
}
