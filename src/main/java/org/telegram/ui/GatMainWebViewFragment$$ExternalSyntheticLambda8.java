package org.telegram.ui;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class GatMainWebViewFragment$$ExternalSyntheticLambda8 implements ValueCallback {
    public final GatMainWebViewFragment f$0;
    public final WebView f$1;
    public final int f$2;
    public final int f$3;
    public final int f$4;
    public final long f$5;
    public final CookieManager f$6;
    public final Runnable f$7;

    public GatMainWebViewFragment$$ExternalSyntheticLambda8(GatMainWebViewFragment fragment, WebView webView, int firstInt, int secondInt, int thirdInt, long longValue, CookieManager cookieManager, Runnable runnable) {
        this.f$0 = fragment;
        this.f$1 = webView;
        this.f$2 = firstInt;
        this.f$3 = secondInt;
        this.f$4 = thirdInt;
        this.f$5 = longValue;
        this.f$6 = cookieManager;
        this.f$7 = runnable;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object value) {
        this.f$0._lambda$loadConfig$26$org_telegram_ui_GatMainWebViewFragment(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, (Boolean) value);
    }
}
