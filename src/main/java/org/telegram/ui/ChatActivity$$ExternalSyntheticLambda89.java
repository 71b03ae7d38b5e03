/*
 * ResultCallback that delivers an EmojiThemes result to
 * ChatActivity._lambda$setChatThemeEmoticon$393. Both onError overloads keep the interface's
 * default handling, so this class forwards no error to ChatActivity itself.
 */
package org.telegram.ui;

import org.telegram.tgnet.ResultCallback;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.EmojiThemes;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda89 implements ResultCallback {
    public final /* synthetic */ ChatActivity f$0;

    @Override // org.telegram.tgnet.ResultCallback
    public /* synthetic */ void onError(TLRPC.TL_error tL_error) {
        ResultCallback.super.onError(tL_error);
    }

    @Override // org.telegram.tgnet.ResultCallback
    public /* synthetic */ void onError(Throwable th) {
        ResultCallback.super.onError(th);
    }

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda89(ChatActivity chatActivity) {
        this.f$0 = chatActivity;
    }

    @Override // org.telegram.tgnet.ResultCallback
    public final void onComplete(Object obj) {
        // The result is cast to EmojiThemes; any other non-null type throws ClassCastException.
        this.f$0._lambda$setChatThemeEmoticon$393$org_telegram_ui_ChatActivity((EmojiThemes) obj);
    }
}
