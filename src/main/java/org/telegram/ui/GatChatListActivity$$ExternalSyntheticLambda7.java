package org.telegram.ui;

import android.content.Context;

import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public final /* synthetic */ class GatChatListActivity$$ExternalSyntheticLambda7 implements RequestDelegate {
    public final /* synthetic */ GatChatListActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ Context f$2;
    public final /* synthetic */ GatChatListActivity.ChatRowData f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ long f$5;
    public final /* synthetic */ long f$6;
    public final /* synthetic */ long f$7;

    public /* synthetic */ GatChatListActivity$$ExternalSyntheticLambda7(GatChatListActivity gatChatListActivity, long dialogId, Context context, GatChatListActivity.ChatRowData chatRowData, int position, long recordId, long peerId, long ownerId) {
        this.f$0 = gatChatListActivity;
        this.f$1 = dialogId;
        this.f$2 = context;
        this.f$3 = chatRowData;
        this.f$4 = position;
        this.f$5 = recordId;
        this.f$6 = peerId;
        this.f$7 = ownerId;
    }

    @Override // org.telegram.tgnet.RequestDelegate
    public final void run(TLObject response, TLRPC.TL_error error) {
        this.f$0._lambda$deleteChatRowRecord$29$org_telegram_ui_GatChatListActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, response, error);
    }
}
