package org.telegram.ui;

public final class GatNativeChat$$ExternalSyntheticLambda48 implements Runnable {
    public final GatNativeChat f$0;
    public final int f$1;
    public final int f$2;
    public final long f$3;

    public GatNativeChat$$ExternalSyntheticLambda48(GatNativeChat chat, int intValue, int secondIntValue, long longValue) {
        this.f$0 = chat;
        this.f$1 = intValue;
        this.f$2 = secondIntValue;
        this.f$3 = longValue;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$toggleNotificationMute$0$org_telegram_ui_GatNativeChat(this.f$1, this.f$2, this.f$3);
    }
}
