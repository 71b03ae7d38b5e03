/*
 * Serves as the dialog picker's delegate for one forward: the constructor captures the
 * conversation's state for that forward, and didSelectDialogs hands it, followed by every argument
 * the picker supplies, to conversation.onForwardDialogsPicked and returns that answer unchanged.
 * Two DialogsActivity values reach that method, the one captured here and the one calling back.
 * Story selection keeps the interface defaults.
 */
package org.telegram.ui;

import java.util.ArrayList;

public final class GatAssistantConversationForwardPickDelegate implements DialogsActivity.DialogsActivityDelegate {
    public final GatAssistantConversation conversation;
    public final boolean[] flags;
    public final GatForwardPermissions[] permissions;
    public final ArrayList firstList;
    public final int count;
    public final DialogsActivity dialogsActivity;
    public final ArrayList secondList;

    public GatAssistantConversationForwardPickDelegate(GatAssistantConversation conversation, boolean[] flags, GatForwardPermissions[] permissions, ArrayList firstList, int count, DialogsActivity dialogsActivity, ArrayList secondList) {
        this.conversation = conversation;
        this.flags = flags;
        this.permissions = permissions;
        this.firstList = firstList;
        this.count = count;
        this.dialogsActivity = dialogsActivity;
        this.secondList = secondList;
    }

    @Override
    public boolean canSelectStories() {
        return DialogsActivity.DialogsActivityDelegate.super.canSelectStories();
    }

    @Override
    public final boolean didSelectDialogs(DialogsActivity dialogsActivity, ArrayList dialogs, CharSequence message, boolean firstFlag, boolean secondFlag, int firstValue, int secondValue, TopicsFragment topicsFragment) {
        return this.conversation.onForwardDialogsPicked(this.flags, this.permissions, this.firstList, this.count, this.dialogsActivity, this.secondList, dialogsActivity, dialogs, message, firstFlag, secondFlag, firstValue, secondValue, topicsFragment);
    }

    @Override
    public boolean didSelectStories(DialogsActivity dialogsActivity) {
        return DialogsActivity.DialogsActivityDelegate.super.didSelectStories(dialogsActivity);
    }
}
