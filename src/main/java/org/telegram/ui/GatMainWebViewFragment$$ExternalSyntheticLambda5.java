package org.telegram.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class GatMainWebViewFragment$$ExternalSyntheticLambda5 implements OnApplyWindowInsetsListener {
    public final GatMainWebViewFragment f$0;
    public final ImageView f$1;
    public final FrameLayout f$2;
    public final ImageView f$3;
    public final TextView f$4;
    public final ImageView f$5;
    public final ImageView f$6;
    public final TextView f$7;
    public final View f$8;
    public final View f$9;

    public GatMainWebViewFragment$$ExternalSyntheticLambda5(GatMainWebViewFragment fragment, ImageView firstImage, FrameLayout layout, ImageView secondImage, TextView firstText, ImageView thirdImage, ImageView fourthImage, TextView secondText, View firstView, View secondView) {
        this.f$0 = fragment;
        this.f$1 = firstImage;
        this.f$2 = layout;
        this.f$3 = secondImage;
        this.f$4 = firstText;
        this.f$5 = thirdImage;
        this.f$6 = fourthImage;
        this.f$7 = secondText;
        this.f$8 = firstView;
        this.f$9 = secondView;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return this.f$0._lambda$createView$6$org_telegram_ui_GatMainWebViewFragment(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, view, insets);
    }
}
