/*
 * Freezes the arguments of one send so that running it later makes a single call to
 * conversation.sendToDialogs with the same arguments in the same order. Primitive values such as
 * notify and the two schedule fields are fixed at construction. The supplier, the boolean array
 * and the lists are shared references, so anything that writes to them before run affects that
 * send.
 */
package org.telegram.ui;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

public final class GatAssistantConversationSendRunnable implements Runnable {
    public final GatAssistantConversation conversation;
    public final BooleanSupplier validate;
    public final boolean[] consumed;
    public final ArrayList dialogs;
    public final ArrayList files;
    public final ArrayList selected;
    public final boolean notify;
    public final int scheduleDate;
    public final int scheduleRepeatPeriod;
    public final DialogsActivity chooser;

    public GatAssistantConversationSendRunnable(GatAssistantConversation conversation, BooleanSupplier validate, boolean[] consumed, ArrayList dialogs, ArrayList files, ArrayList selected, boolean notify, int scheduleDate, int scheduleRepeatPeriod, DialogsActivity chooser) {
        this.conversation = conversation;
        this.validate = validate;
        this.consumed = consumed;
        this.dialogs = dialogs;
        this.files = files;
        this.selected = selected;
        this.notify = notify;
        this.scheduleDate = scheduleDate;
        this.scheduleRepeatPeriod = scheduleRepeatPeriod;
        this.chooser = chooser;
    }

    @Override
    public final void run() {
        this.conversation.sendToDialogs(this.validate, this.consumed, this.dialogs, this.files, this.selected, this.notify, this.scheduleDate, this.scheduleRepeatPeriod, this.chooser);
    }
}
