/*
 * Runnable that stores a string, a CharacterStyle span, a MessageObject, a ChatMessageCell and two
 * flags. On run it calls ChatActivity._lambda$didLongPressLink$402 with exactly those values in
 * that order.
 */
package org.telegram.ui;

import android.text.style.CharacterStyle;

import org.telegram.messenger.MessageObject;
import org.telegram.ui.Cells.ChatMessageCell;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda433 implements Runnable {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ CharacterStyle f$2;
    public final /* synthetic */ MessageObject f$3;
    public final /* synthetic */ ChatMessageCell f$4;
    public final /* synthetic */ boolean f$5;
    /**
     * f$5 and f$6 are both booleans, so swapping them at construction would compile yet silently
     * swap their meaning in the target.
     */
    public final /* synthetic */ boolean f$6;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda433(ChatActivity chatActivity, String str, CharacterStyle characterStyle, MessageObject messageObject, ChatMessageCell chatMessageCell, boolean z, boolean z2) {
        this.f$0 = chatActivity;
        this.f$1 = str;
        this.f$2 = characterStyle;
        this.f$3 = messageObject;
        this.f$4 = chatMessageCell;
        this.f$5 = z;
        this.f$6 = z2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$didLongPressLink$402$org_telegram_ui_ChatActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
