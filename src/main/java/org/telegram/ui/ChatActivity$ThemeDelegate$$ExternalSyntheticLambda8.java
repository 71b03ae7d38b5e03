/*
 * ResultCallback bound to a ChatActivity.ThemeDelegate. It also captures an EmojiThemes, a flag, a
 * MotionBackgroundDrawable and an int. On completion it passes them with the received
 * android.util.Pair to ThemeDelegate._lambda$getBackgroundDrawableFromTheme$8. Errors keep the
 * interface's default handling rather than reaching that method.
 */
package org.telegram.ui;

import android.util.Pair;

import org.telegram.tgnet.ResultCallback;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.EmojiThemes;
import org.telegram.ui.Components.MotionBackgroundDrawable;

public final /* synthetic */ class ChatActivity$ThemeDelegate$$ExternalSyntheticLambda8 implements ResultCallback {
    public final /* synthetic */ ChatActivity.ThemeDelegate f$0;
    public final /* synthetic */ EmojiThemes f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ MotionBackgroundDrawable f$3;
    /**
     * The theme, flag, drawable and int are all fixed at creation, so the result is applied with
     * the values current when the callback was built, not when it completes.
     */
    public final /* synthetic */ int f$4;

    @Override // org.telegram.tgnet.ResultCallback
    public /* synthetic */ void onError(TLRPC.TL_error tL_error) {
        ResultCallback.super.onError(tL_error);
    }

    @Override // org.telegram.tgnet.ResultCallback
    public /* synthetic */ void onError(Throwable th) {
        ResultCallback.super.onError(th);
    }

    public /* synthetic */ ChatActivity$ThemeDelegate$$ExternalSyntheticLambda8(ChatActivity.ThemeDelegate themeDelegate, EmojiThemes emojiThemes, boolean z, MotionBackgroundDrawable motionBackgroundDrawable, int i) {
        this.f$0 = themeDelegate;
        this.f$1 = emojiThemes;
        this.f$2 = z;
        this.f$3 = motionBackgroundDrawable;
        this.f$4 = i;
    }

    @Override // org.telegram.tgnet.ResultCallback
    public final void onComplete(Object obj) {
        // The Pair is cast without element type checks and is appended after the four captured
        // values, which keep their constructor order.
        this.f$0._lambda$getBackgroundDrawableFromTheme$8$org_telegram_ui_ChatActivity$ThemeDelegate(this.f$1, this.f$2, this.f$3, this.f$4, (Pair) obj);
    }
}
