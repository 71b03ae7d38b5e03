/*
 * Popup window created by ChatActivity's message-cell delegate as the activity's scrimPopupWindow.
 * On dismissal it resets the activity's popup-related state, but only if it is still the current
 * scrimPopupWindow.
 */
package org.telegram.ui;

import android.view.View;

import org.telegram.ui.ActionBar.ActionBarPopupWindow;

class ChatActivity$ChatMessageCellDelegate$4 extends ActionBarPopupWindow {
    final /* synthetic */ ChatActivity.ChatMessageCellDelegate this$1;

    ChatActivity$ChatMessageCellDelegate$4(ChatActivity.ChatMessageCellDelegate chatMessageCellDelegate, View dummyView, int width, int height) {
        super(dummyView, width, height);
        this.this$1 = chatMessageCellDelegate;
    }

    @Override
    public void dismiss() {
        // The window is closed before any state is touched, so the reset below runs even if the
        // identity check fails later.
        super.dismiss();
        // This check stops an older popup that is dismissed late from clearing state that now
        // belongs to a newer popup.
        if (this.this$1.this$0.scrimPopupWindow != this) {
            return;
        }
        this.this$1.this$0.scrimPopupWindow = null;
        ChatActivity.access$102(this.this$1.this$0, null);
        ChatActivity.access$16002(this.this$1.this$0, null);
        // Re-enables vertical scrolling on the object returned by access$15600.
        ChatActivity.access$15600(this.this$1.this$0).setCanScrollVertically(true);
        // If the flag read by access$16100 is true, the dim is removed. Otherwise the flag is only
        // set to true, leaving the dim as is this time so a later dismissal that finds it true
        // removes it.
        if (ChatActivity.access$16100(this.this$1.this$0)) {
            this.this$1.this$0.dimBehindView(false);
        } else {
            ChatActivity.access$16102(this.this$1.this$0, true);
        }
        // Both null checks guard the call when the enter view or its edit field is absent;
        // otherwise cursor drawing is switched back on.
        if (this.this$1.this$0.chatActivityEnterView != null && this.this$1.this$0.chatActivityEnterView.getEditField() != null) {
            this.this$1.this$0.chatActivityEnterView.getEditField().setAllowDrawCursor(true);
        }
    }
}
