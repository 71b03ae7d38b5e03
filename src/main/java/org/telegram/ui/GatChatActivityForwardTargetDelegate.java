/*
 * Passes the dialog picker's choice back to GatChatActivity: it keeps the context and the message
 * being forwarded, and didSelectDialogs hands them with every picker argument to
 * onForwardTargetsPicked, returning that method's result to the picker.
 */
package org.telegram.ui;

import android.content.Context;

import java.util.ArrayList;

import org.telegram.messenger.MessageObject;

public final class GatChatActivityForwardTargetDelegate implements DialogsActivity.DialogsActivityDelegate {
    public final GatChatActivity activity;
    public final Context context;
    public final MessageObject message;

    public GatChatActivityForwardTargetDelegate(GatChatActivity activity, Context context, MessageObject message) {
        this.activity = activity;
        this.context = context;
        this.message = message;
    }

    @Override
    public final boolean didSelectDialogs(DialogsActivity picker, ArrayList dialogs, CharSequence comment, boolean param, boolean notify, int scheduleDate, int scheduleRepeatPeriod, TopicsFragment topicsFragment) {
        return this.activity.onForwardTargetsPicked(this.context, this.message, picker, dialogs, comment, param, notify, scheduleDate, scheduleRepeatPeriod, topicsFragment);
    }
}
