package org.telegram.ui;

import android.content.Context;

import java.util.ArrayList;

public final /* synthetic */ class GatCollectActivity$$ExternalSyntheticLambda0 implements DialogsActivity.DialogsActivityDelegate {
    public final /* synthetic */ GatCollectActivity f$0;
    public final /* synthetic */ Context f$1;
    public final /* synthetic */ GatCollectActivity.CollectedMessageRow f$2;

    public /* synthetic */ GatCollectActivity$$ExternalSyntheticLambda0(GatCollectActivity gatCollectActivity, Context context, GatCollectActivity.CollectedMessageRow collectedMessageRow) {
        this.f$0 = gatCollectActivity;
        this.f$1 = context;
        this.f$2 = collectedMessageRow;
    }

    @Override // org.telegram.ui.DialogsActivity.DialogsActivityDelegate
    public /* synthetic */ boolean canSelectStories() {
        return DialogsActivity.DialogsActivityDelegate.super.canSelectStories();
    }

    @Override // org.telegram.ui.DialogsActivity.DialogsActivityDelegate
    public final boolean didSelectDialogs(DialogsActivity dialogsActivity, ArrayList dialogs, CharSequence message, boolean param, boolean notify, int scheduleDate, int repeatPeriod, TopicsFragment topicsFragment) {
        return this.f$0._lambda$openShareTargetPicker$22$org_telegram_ui_GatCollectActivity(this.f$1, this.f$2, dialogsActivity, dialogs, message, param, notify, scheduleDate, repeatPeriod, topicsFragment);
    }

    @Override // org.telegram.ui.DialogsActivity.DialogsActivityDelegate
    public /* synthetic */ boolean didSelectStories(DialogsActivity dialogsActivity) {
        return DialogsActivity.DialogsActivityDelegate.super.didSelectStories(dialogsActivity);
    }
}
