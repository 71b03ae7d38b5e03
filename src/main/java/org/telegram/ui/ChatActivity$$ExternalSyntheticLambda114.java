/*
 * Adapts a GroupCreateActivity.ContactsAddActivityDelegate to one ChatActivity. Users chosen
 * through didSelectUsers are passed unchanged, with the int, to a ChatActivity method. needAddBot
 * falls back to the interface's shared default.
 */
package org.telegram.ui;

import java.util.ArrayList;

import org.telegram.tgnet.TLRPC;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda114 implements GroupCreateActivity.ContactsAddActivityDelegate {
    public final /* synthetic */ ChatActivity f$0;

    @Override
    public /* synthetic */ void needAddBot(TLRPC.User user) {
        // There is no ChatActivity-specific handling for bots here, so the default helper alone
        // decides what happens.
        GroupCreateActivity$ContactsAddActivityDelegate$_CC.$default$needAddBot(this, user);
    }

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda114(ChatActivity chatActivity) {
        this.f$0 = chatActivity;
    }

    @Override // org.telegram.ui.GroupCreateActivity.ContactsAddActivityDelegate
    public final void didSelectUsers(ArrayList arrayList, int i) {
        this.f$0._lambda$createTopPanel$88$org_telegram_ui_ChatActivity(arrayList, i);
    }
}
