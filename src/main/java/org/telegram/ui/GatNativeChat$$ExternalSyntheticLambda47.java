package org.telegram.ui;

import android.os.Bundle;

import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public final class GatNativeChat$$ExternalSyntheticLambda47 implements RequestDelegate {
    public final long f$0;
    public final boolean[] f$1;
    public final long f$2;
    public final Runnable f$3;
    public final GatNativeChat.ChatNavigation f$4;
    public final BaseFragment f$5;
    public final MessagesController f$6;
    public final int f$7;
    public final Bundle f$8;

    public GatNativeChat$$ExternalSyntheticLambda47(long longValue, boolean[] flags, long secondLongValue, Runnable runnable, GatNativeChat.ChatNavigation navigation, BaseFragment fragment, MessagesController controller, int intValue, Bundle args) {
        this.f$0 = longValue;
        this.f$1 = flags;
        this.f$2 = secondLongValue;
        this.f$3 = runnable;
        this.f$4 = navigation;
        this.f$5 = fragment;
        this.f$6 = controller;
        this.f$7 = intValue;
        this.f$8 = args;
    }

    @Override // org.telegram.tgnet.RequestDelegate
    public final void run(TLObject response, TLRPC.TL_error error) {
        GatNativeChat._lambda$openPrivate$5(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, response, error);
    }
}
