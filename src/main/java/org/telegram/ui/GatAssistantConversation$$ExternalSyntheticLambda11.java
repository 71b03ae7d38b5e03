package org.telegram.ui;

import java.util.ArrayList;

public final /* synthetic */ class GatAssistantConversation$$ExternalSyntheticLambda11 implements DialogsActivity.DialogsActivityDelegate {
    public final /* synthetic */ GatAssistantConversation f$0;
    public final /* synthetic */ boolean[] f$1;
    public final /* synthetic */ GatForwardPermissions[] f$2;
    public final /* synthetic */ ArrayList f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ DialogsActivity f$5;
    public final /* synthetic */ ArrayList f$6;

    public /* synthetic */ GatAssistantConversation$$ExternalSyntheticLambda11(GatAssistantConversation conversation, boolean[] flags, GatForwardPermissions[] permissions, ArrayList firstList, int count, DialogsActivity dialogsActivity, ArrayList secondList) {
        this.f$0 = conversation;
        this.f$1 = flags;
        this.f$2 = permissions;
        this.f$3 = firstList;
        this.f$4 = count;
        this.f$5 = dialogsActivity;
        this.f$6 = secondList;
    }

    @Override // org.telegram.ui.DialogsActivity.DialogsActivityDelegate
    public /* synthetic */ boolean canSelectStories() {
        return DialogsActivity.DialogsActivityDelegate.super.canSelectStories();
    }

    @Override // org.telegram.ui.DialogsActivity.DialogsActivityDelegate
    public final boolean didSelectDialogs(DialogsActivity dialogsActivity, ArrayList dialogs, CharSequence message, boolean firstFlag, boolean secondFlag, int firstValue, int secondValue, TopicsFragment topicsFragment) {
        return this.f$0._lambda$showForwardChooser$58$org_telegram_ui_GatAssistantConversation(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, dialogsActivity, dialogs, message, firstFlag, secondFlag, firstValue, secondValue, topicsFragment);
    }

    @Override // org.telegram.ui.DialogsActivity.DialogsActivityDelegate
    public /* synthetic */ boolean didSelectStories(DialogsActivity dialogsActivity) {
        return DialogsActivity.DialogsActivityDelegate.super.didSelectStories(dialogsActivity);
    }
}
