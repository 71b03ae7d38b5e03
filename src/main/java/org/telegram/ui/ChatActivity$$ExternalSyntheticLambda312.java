/*
 * Click listener that binds a TLRPC.User, a string, a flag and an int captured during
 * ChatActivity's top-panel update. When the view is clicked, it calls
 * ChatActivity._lambda$updateTopPanel$243 with them and the clicked View.
 */
package org.telegram.ui;

import android.view.View;

import org.telegram.tgnet.TLRPC;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda312 implements View.OnClickListener {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ TLRPC.User f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ int f$4;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda312(ChatActivity chatActivity, TLRPC.User user, String str, boolean z, int i) {
        this.f$0 = chatActivity;
        this.f$1 = user;
        this.f$2 = str;
        this.f$3 = z;
        this.f$4 = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The user, string, flag and int are fixed at creation, so a changed value only takes
        // effect through a new listener.
        this.f$0._lambda$updateTopPanel$243$org_telegram_ui_ChatActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
