/*
 * Runnable that later calls ChatActivity._lambda$didLongPressFormattedDate$407 with values
 * captured up front. These are an ItemOptions, a MessageObject, its ChatMessageCell, a string, a
 * TLRPC.TL_messageEntityFormattedDate and ScrimOptions. run takes no input, so everything the
 * target needs must be supplied to the constructor.
 */
package org.telegram.ui;

import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.ScrimOptions;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda410 implements Runnable {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ ItemOptions f$1;
    public final /* synthetic */ MessageObject f$2;
    /**
     * The cell and message are captured together at construction and passed as a pair; this class
     * does not check that they still belong together when run executes.
     */
    public final /* synthetic */ ChatMessageCell f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ TLRPC.TL_messageEntityFormattedDate f$5;
    public final /* synthetic */ ScrimOptions f$6;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda410(ChatActivity chatActivity, ItemOptions itemOptions, MessageObject messageObject, ChatMessageCell chatMessageCell, String str, TLRPC.TL_messageEntityFormattedDate tL_messageEntityFormattedDate, ScrimOptions scrimOptions) {
        this.f$0 = chatActivity;
        this.f$1 = itemOptions;
        this.f$2 = messageObject;
        this.f$3 = chatMessageCell;
        this.f$4 = str;
        this.f$5 = tL_messageEntityFormattedDate;
        this.f$6 = scrimOptions;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Arguments are passed in field order, which must match the target method's parameter
        // order.
        this.f$0._lambda$didLongPressFormattedDate$407$org_telegram_ui_ChatActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
