/*
 * ResultCallback bound to a ChatActivity.ThemeDelegate and a MotionBackgroundDrawable. On
 * completion it hands the drawable and the received android.util.Pair to
 * ThemeDelegate._lambda$getBackgroundDrawableFromTheme$6. Both onError overloads are left to the
 * interface defaults, so errors do not reach that ThemeDelegate method through this class.
 */
package org.telegram.ui;

import android.util.Pair;

import org.telegram.tgnet.ResultCallback;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.MotionBackgroundDrawable;

public final /* synthetic */ class ChatActivity$ThemeDelegate$$ExternalSyntheticLambda7 implements ResultCallback {
    public final /* synthetic */ ChatActivity.ThemeDelegate f$0;
    /**
     * The drawable instance captured here is the one the target receives when the result arrives,
     * however late that is.
     */
    public final /* synthetic */ MotionBackgroundDrawable f$1;

    @Override // org.telegram.tgnet.ResultCallback
    public /* synthetic */ void onError(TLRPC.TL_error tL_error) {
        ResultCallback.super.onError(tL_error);
    }

    @Override // org.telegram.tgnet.ResultCallback
    public /* synthetic */ void onError(Throwable th) {
        ResultCallback.super.onError(th);
    }

    public /* synthetic */ ChatActivity$ThemeDelegate$$ExternalSyntheticLambda7(ChatActivity.ThemeDelegate themeDelegate, MotionBackgroundDrawable motionBackgroundDrawable) {
        this.f$0 = themeDelegate;
        this.f$1 = motionBackgroundDrawable;
    }

    @Override // org.telegram.tgnet.ResultCallback
    public final void onComplete(Object obj) {
        // The Pair cast is raw, so its element types are not checked here; a wrong element type
        // only surfaces where the target reads it.
        this.f$0._lambda$getBackgroundDrawableFromTheme$6$org_telegram_ui_ChatActivity$ThemeDelegate(this.f$1, (Pair) obj);
    }
}
