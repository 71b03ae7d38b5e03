/*
 * Adds a round floating button to the host frame, stacked just above the given scroll view and
 * anchored to the bottom-right corner, that runs a callback when tapped. Its visibility is
 * recomputed on scroll notifications, on every layout change of the scroll view, and once after
 * posting, so it shows only while the scroll view is on screen and still has content below.
 */
package org.telegram.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.messenger.AndroidUtilities;

final class GatAssistantLatestButton {
    static TextView add(FrameLayout host, ScrollView scrollView, int hiddenContentHeight, Runnable onClick) {
        TextView button = new TextView(host.getContext());
        button.setTag(StringDecoder.decodeString("").intern());
        button.setContentDescription(StringDecoder.decodeString("").intern());
        button.setText(StringDecoder.decodeString("").intern());
        button.setTextSize(26f);
        button.setTextColor(0xFF327FC4);
        button.setGravity(Gravity.CENTER);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.WHITE);
        shape.setStroke(AndroidUtilities.dp(1), 0xFFCEDCE8);
        button.setBackground(shape);
        button.setElevation(AndroidUtilities.dp(2));
        button.setOnClickListener(view -> onClick.run());
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
            AndroidUtilities.dp(40),
            AndroidUtilities.dp(40),
            Gravity.RIGHT | Gravity.BOTTOM);
        layout.rightMargin = AndroidUtilities.dp(12);
        // The bottom margin lifts the button by hiddenContentHeight on top of the usual 12dp, e.g.
        // 100px of hidden content at density 2 gives 124px.
        layout.bottomMargin = hiddenContentHeight + AndroidUtilities.dp(12);
        // Inserting at the index after the scroll view draws the button over it; if the scroll
        // view is not a child, indexOfChild returns -1 and the button goes to index 0.
        host.addView(button, Math.max(0, host.indexOfChild(scrollView) + 1), layout);
        Runnable update = () -> button.setVisibility(
            scrollView.isShown() && scrollView.canScrollVertically(1) ? View.VISIBLE : View.GONE);
        GatAttachedScrollListener.add(scrollView, update::run);
        scrollView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> update.run());
        // Posting defers the first check until the button is attached and laid out, when isShown
        // and canScrollVertically report the real state.
        button.post(update);
        return button;
    }
}
