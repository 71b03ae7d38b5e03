package org.telegram.ui;

import org.json.JSONObject;

public final class GatNativeChat$$ExternalSyntheticLambda49 implements GatProtocolRepository.BizRawCallback {
    public final GatNativeChat f$0;
    public final Runnable f$1;
    public final int f$2;
    public final int f$3;
    public final long f$4;
    public final long f$5;
    public final boolean f$6;

    public GatNativeChat$$ExternalSyntheticLambda49(GatNativeChat chat, Runnable runnable, int intValue, int secondIntValue, long longValue, long secondLongValue, boolean flag) {
        this.f$0 = chat;
        this.f$1 = runnable;
        this.f$2 = intValue;
        this.f$3 = secondIntValue;
        this.f$4 = longValue;
        this.f$5 = secondLongValue;
        this.f$6 = flag;
    }

    @Override // org.telegram.ui.GatProtocolRepository.BizRawCallback
    public final void onResult(boolean ok, String message, JSONObject response) {
        this.f$0._lambda$toggleNotificationMute$1$org_telegram_ui_GatNativeChat(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, ok, message, response);
    }
}
