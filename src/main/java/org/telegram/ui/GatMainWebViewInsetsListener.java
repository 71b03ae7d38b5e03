/*
 * Forwards window inset changes for the main web view screen to its fragment, which does the
 * layout work. The listener captures the background, page, header views, back target and web
 * container once, at construction. Each time insets arrive, it passes them to the fragment's
 * applyWindowInsets together with the dispatching view.
 */
package org.telegram.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class GatMainWebViewInsetsListener implements OnApplyWindowInsetsListener {
    public final GatMainWebViewFragment fragment;
    public final ImageView topBackground;
    public final FrameLayout page;
    public final ImageView backArrow;
    public final TextView leftText;
    public final ImageView logo;
    public final ImageView refresh;
    public final TextView rightText;
    public final View backTarget;
    public final View webContainer;

    public GatMainWebViewInsetsListener(GatMainWebViewFragment fragment, ImageView topBackground, FrameLayout page, ImageView backArrow, TextView leftText, ImageView logo, ImageView refresh, TextView rightText, View backTarget, View webContainer) {
        this.fragment = fragment;
        this.topBackground = topBackground;
        this.page = page;
        this.backArrow = backArrow;
        this.leftText = leftText;
        this.logo = logo;
        this.refresh = refresh;
        this.rightText = rightText;
        this.backTarget = backTarget;
        this.webContainer = webContainer;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Whatever the fragment returns goes straight back to the caller, so what is done with the
        // insets is decided there, not here.
        return this.fragment.applyWindowInsets(this.topBackground, this.page, this.backArrow, this.leftText, this.logo, this.refresh, this.rightText, this.backTarget, this.webContainer, view, insets);
    }
}
