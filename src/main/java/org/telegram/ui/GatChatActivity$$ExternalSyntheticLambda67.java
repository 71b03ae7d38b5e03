package org.telegram.ui;

import android.content.Context;

import java.util.ArrayList;

import org.telegram.messenger.MessageObject;

public final /* synthetic */ class GatChatActivity$$ExternalSyntheticLambda67 implements DialogsActivity.DialogsActivityDelegate {
    public final /* synthetic */ GatChatActivity f$0;
    public final /* synthetic */ Context f$1;
    public final /* synthetic */ MessageObject f$2;

    public /* synthetic */ GatChatActivity$$ExternalSyntheticLambda67(GatChatActivity gatChatActivity, Context context, MessageObject messageObject) {
        this.f$0 = gatChatActivity;
        this.f$1 = context;
        this.f$2 = messageObject;
    }

    @Override
    public final boolean didSelectDialogs(DialogsActivity dialogsActivity, ArrayList arrayList, CharSequence charSequence, boolean z, boolean z2, int i, int i2, TopicsFragment topicsFragment) {
        return this.f$0._lambda$openForwardTargetPicker$149$org_telegram_ui_GatChatActivity(this.f$1, this.f$2, dialogsActivity, arrayList, charSequence, z, z2, i, i2, topicsFragment);
    }
}
