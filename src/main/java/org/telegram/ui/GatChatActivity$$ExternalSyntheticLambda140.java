package org.telegram.ui;

import android.content.Context;

import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public final /* synthetic */ class GatChatActivity$$ExternalSyntheticLambda140 implements RequestDelegate {
    public final /* synthetic */ GatChatActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ Context f$7;
    public final /* synthetic */ String f$8;

    public /* synthetic */ GatChatActivity$$ExternalSyntheticLambda140(GatChatActivity gatChatActivity, long j, String str, String str2, boolean z, int i, String str3, Context context, String str4) {
        this.f$0 = gatChatActivity;
        this.f$1 = j;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = z;
        this.f$5 = i;
        this.f$6 = str3;
        this.f$7 = context;
        this.f$8 = str4;
    }

    @Override
    public final void run(TLObject tLObject, TLRPC.TL_error tL_error) {
        this.f$0._lambda$sendCurrentDraft$134$org_telegram_ui_GatChatActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, tLObject, tL_error);
    }
}
