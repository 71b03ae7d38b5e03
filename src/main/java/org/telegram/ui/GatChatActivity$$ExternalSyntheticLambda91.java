package org.telegram.ui;

import android.content.Context;

import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public final /* synthetic */ class GatChatActivity$$ExternalSyntheticLambda91 implements RequestDelegate {
    public final /* synthetic */ GatChatActivity f$0;
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ CharSequence f$2;
    public final /* synthetic */ MessagesStorage.TopicKey f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ String[] f$7;
    public final /* synthetic */ int[] f$8;
    public final /* synthetic */ Context f$9;
    public final /* synthetic */ DialogsActivity f$10;
    public final /* synthetic */ int f$11;

    public /* synthetic */ GatChatActivity$$ExternalSyntheticLambda91(GatChatActivity gatChatActivity, int[] iArr, CharSequence charSequence, MessagesStorage.TopicKey topicKey, boolean z, int i, int i2, String[] strArr, int[] iArr2, Context context, DialogsActivity dialogsActivity, int i3) {
        this.f$0 = gatChatActivity;
        this.f$1 = iArr;
        this.f$2 = charSequence;
        this.f$3 = topicKey;
        this.f$4 = z;
        this.f$5 = i;
        this.f$6 = i2;
        this.f$7 = strArr;
        this.f$8 = iArr2;
        this.f$9 = context;
        this.f$10 = dialogsActivity;
        this.f$11 = i3;
    }

    @Override
    public final void run(TLObject tLObject, TLRPC.TL_error tL_error) {
        this.f$0._lambda$forwardSelectedMessage$151$org_telegram_ui_GatChatActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, tLObject, tL_error);
    }
}
