package org.telegram.ui;

import android.content.Context;

import java.util.ArrayList;

public final class GatCollectShareTargetDelegate implements DialogsActivity.DialogsActivityDelegate {
    public final GatCollectActivity activity;
    public final Context context;
    public final GatCollectActivity.CollectedMessageRow collectedMessageRow;

    public GatCollectShareTargetDelegate(GatCollectActivity activity, Context context, GatCollectActivity.CollectedMessageRow collectedMessageRow) {
        this.activity = activity;
        this.context = context;
        this.collectedMessageRow = collectedMessageRow;
    }

    @Override
    public boolean canSelectStories() {
        return DialogsActivity.DialogsActivityDelegate.super.canSelectStories();
    }

    @Override
    public final boolean didSelectDialogs(DialogsActivity dialogsActivity, ArrayList dialogs, CharSequence message, boolean param, boolean notify, int scheduleDate, int repeatPeriod, TopicsFragment topicsFragment) {
        return this.activity.onShareTargetsPicked(this.context, this.collectedMessageRow, dialogsActivity, dialogs, message, param, notify, scheduleDate, repeatPeriod, topicsFragment);
    }

    @Override
    public boolean didSelectStories(DialogsActivity dialogsActivity) {
        return DialogsActivity.DialogsActivityDelegate.super.didSelectStories(dialogsActivity);
    }
}
