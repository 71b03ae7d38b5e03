package org.telegram.ui.Components;

import android.content.Context;
import android.widget.ScrollView;

public class GatChatMessageScrollView extends ScrollView {
    private boolean pinToBottom;
    private boolean preserveBottom;
    private int anchorFromBottom = -1;

    public GatChatMessageScrollView(Context context) {
        super(context);
    }

    /** The next layout scrolls to the last message. */
    public void pinToBottomOnNextLayout() {
        pinToBottom = true;
        requestLayout();
    }

    /** The next layout keeps the content's distance from the bottom that it has now. */
    public void beginBottomAnchorTransition() {
        anchorFromBottom = distanceFromBottom();
    }

    /** From now on, a viewport that shrinks or grows (keyboard, panels) keeps the bottom in view when it was there. */
    public void preserveBottomOnViewportChange() {
        preserveBottom = true;
    }

    private int distanceFromBottom() {
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.max(0, getChildAt(0).getHeight() - getHeight() - getScrollY());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        boolean wasAtBottom = getChildCount() > 0 && getChildAt(0).getHeight() - oldh - getScrollY() <= 0;
        super.onSizeChanged(w, h, oldw, oldh);
        if (preserveBottom && oldh != 0 && wasAtBottom) {
            pinToBottom = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getChildCount() == 0) {
            return;
        }
        int bottom = Math.max(0, getChildAt(0).getHeight() - getHeight());
        if (pinToBottom) {
            pinToBottom = false;
            anchorFromBottom = -1;
            scrollTo(0, bottom);
        } else if (anchorFromBottom >= 0) {
            scrollTo(0, Math.max(0, bottom - anchorFromBottom));
            anchorFromBottom = -1;
        }
    }
}
