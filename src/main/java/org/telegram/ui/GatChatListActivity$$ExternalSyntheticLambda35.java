package org.telegram.ui;

import android.content.Context;

import java.util.function.BiConsumer;

public final /* synthetic */ class GatChatListActivity$$ExternalSyntheticLambda35 implements BiConsumer {
    public final /* synthetic */ GatChatListActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ Context f$2;

    public /* synthetic */ GatChatListActivity$$ExternalSyntheticLambda35(GatChatListActivity gatChatListActivity, long dialogId, Context context) {
        this.f$0 = gatChatListActivity;
        this.f$1 = dialogId;
        this.f$2 = context;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object success, Object message) {
        this.f$0._lambda$clearChatList$59$org_telegram_ui_GatChatListActivity(this.f$1, this.f$2, (Boolean) success, (String) message);
    }

    @Override // java.util.function.BiConsumer
    public /* synthetic */ BiConsumer andThen(BiConsumer biConsumer) {
        return BiConsumer.super.andThen(biConsumer);
    }
}
