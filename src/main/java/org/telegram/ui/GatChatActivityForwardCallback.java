/*
 * Adapts the completion of a forward request to GatChatActivity. The constructor captures
 * everything the forward step needs, and run hands those values, plus the server's response and
 * error, straight to onMessageForwarded without doing any work of its own.
 */
package org.telegram.ui;

import android.content.Context;

import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public final class GatChatActivityForwardCallback implements RequestDelegate {
    public final GatChatActivity activity;
    /**
     * success, firstError and pending are arrays held by reference, so any change
     * onMessageForwarded makes through one callback is seen by every other callback built with the
     * same arrays.
     */
    public final int[] success;
    public final CharSequence comment;
    public final MessagesStorage.TopicKey target;
    public final boolean notify;
    public final int scheduleDate;
    public final int scheduleRepeatPeriod;
    public final String[] firstError;
    public final int[] pending;
    public final Context context;
    public final DialogsActivity picker;
    public final int total;

    public GatChatActivityForwardCallback(GatChatActivity activity, int[] success, CharSequence comment, MessagesStorage.TopicKey target, boolean notify, int scheduleDate, int scheduleRepeatPeriod, String[] firstError, int[] pending, Context context, DialogsActivity picker, int total) {
        this.activity = activity;
        this.success = success;
        this.comment = comment;
        this.target = target;
        this.notify = notify;
        this.scheduleDate = scheduleDate;
        this.scheduleRepeatPeriod = scheduleRepeatPeriod;
        this.firstError = firstError;
        this.pending = pending;
        this.context = context;
        this.picker = picker;
        this.total = total;
    }

    @Override
    public final void run(TLObject response, TLRPC.TL_error error) {
        this.activity.onMessageForwarded(this.success, this.comment, this.target, this.notify, this.scheduleDate, this.scheduleRepeatPeriod, this.firstError, this.pending, this.context, this.picker, this.total, response, error);
    }
}
