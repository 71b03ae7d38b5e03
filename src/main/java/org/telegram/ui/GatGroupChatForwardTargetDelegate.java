/*
 * Remembers the context and the message being forwarded. When the dialog picker reports the chosen
 * dialogs, it calls GatGroupChatActivity.onForwardTargetPicked with all of them and returns that
 * method's result as the picker's answer.
 */
package org.telegram.ui;

import android.content.Context;

import java.util.ArrayList;

import org.telegram.messenger.MessageObject;

/** Passes the dialogs chosen as forward targets back to GatGroupChatActivity. */
public final class GatGroupChatForwardTargetDelegate implements DialogsActivity.DialogsActivityDelegate {
    public final GatGroupChatActivity activity;
    public final Context context;
    public final MessageObject message;

    public GatGroupChatForwardTargetDelegate(GatGroupChatActivity activity, Context context,
                                            MessageObject message) {
        this.activity = activity;
        this.context = context;
        this.message = message;
    }

    @Override
    public boolean didSelectDialogs(DialogsActivity fragment, ArrayList dialogs,
                                     CharSequence comment, boolean param, boolean param2,
                                     int scheduleDate, int videoSize, TopicsFragment topicsFragment) {
        // The returned boolean comes from the activity, so the picker's next step depends on it.
        return activity.onForwardTargetPicked(context, message,
                fragment, dialogs, comment, param, param2, scheduleDate, videoSize, topicsFragment);
    }
}
