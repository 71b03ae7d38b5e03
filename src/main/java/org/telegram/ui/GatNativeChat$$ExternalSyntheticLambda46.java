package org.telegram.ui;

public final class GatNativeChat$$ExternalSyntheticLambda46 implements Runnable {
    public final boolean[] f$0;
    public final GatNativeChat.ChatNavigation f$1;
    public final Runnable f$2;
    public final int[] f$3;
    public final int f$4;

    public GatNativeChat$$ExternalSyntheticLambda46(boolean[] flags, GatNativeChat.ChatNavigation navigation, Runnable runnable, int[] values, int intValue) {
        this.f$0 = flags;
        this.f$1 = navigation;
        this.f$2 = runnable;
        this.f$3 = values;
        this.f$4 = intValue;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GatNativeChat._lambda$openPrivate$3(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
