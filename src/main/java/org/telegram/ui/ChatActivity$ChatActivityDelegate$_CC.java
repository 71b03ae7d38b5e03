/*
 * Supplies empty default bodies for four optional ChatActivity.ChatActivityDelegate callbacks.
 * Each static method takes the delegate as _this and does nothing, so implementers that skip
 * onReport, onUnpin, openHashtagSearch or openReplyMessage get a no-op.
 */
package org.telegram.ui;

public final /* synthetic */ class ChatActivity$ChatActivityDelegate$_CC {
    public static /* synthetic */ void $default$onReport(ChatActivity.ChatActivityDelegate _this) {
    }

    public static /* synthetic */ void $default$onUnpin(ChatActivity.ChatActivityDelegate _this, boolean all, boolean force) {
    }

    public static /* synthetic */ void $default$openHashtagSearch(ChatActivity.ChatActivityDelegate _this, String hashtag) {
    }

    public static /* synthetic */ void $default$openReplyMessage(ChatActivity.ChatActivityDelegate _this, int mid) {
    }
}
