package org.telegram.ui;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class GatMainWebViewCookiesCallback implements ValueCallback {
    public final GatMainWebViewFragment fragment;
    public final WebView target;
    public final int generation;
    public final int account;
    public final int loadAttempt;
    public final long userId;
    public final CookieManager cookies;
    public final Runnable open;

    public GatMainWebViewCookiesCallback(GatMainWebViewFragment fragment, WebView target, int generation, int account, int loadAttempt, long userId, CookieManager cookies, Runnable open) {
        this.fragment = fragment;
        this.target = target;
        this.generation = generation;
        this.account = account;
        this.loadAttempt = loadAttempt;
        this.userId = userId;
        this.cookies = cookies;
        this.open = open;
    }

    @Override
    public final void onReceiveValue(Object removed) {
        this.fragment.onCookiesCleared(this.target, this.generation, this.account, this.loadAttempt, this.userId, this.cookies, this.open, (Boolean) removed);
    }
}
