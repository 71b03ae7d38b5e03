package org.telegram.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.GatWebEntryDiagnostics;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

// Tab 1: the web entry page under the main top bar. Its address comes from the main tab state; pages of a
// verified bundle already in the cache are served locally, and each load stage is written to the diagnostics log.
public class GatMainWebViewFragment extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    private static final float TOP_BAR_BOTTOM_DP = 84.67f;
    private static final float STATUS_BAR_DESIGN_DP = 37.67f;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private WebView webView;
    private TextView stateText;
    private File cacheRoot;
    private volatile GatPlatformResourceBundle.Snapshot bundle;
    private String pageHost = "";
    private int loadGeneration;
    private int attempt;
    private long loadStartedAt;
    private boolean pageFailed;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        cacheRoot = context.getCacheDir();

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);
        ImageView topBackground = image(context, R.drawable.im_main_top_bg, ImageView.ScaleType.FIT_XY);
        root.addView(topBackground, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, TOP_BAR_BOTTOM_DP, Gravity.TOP));

        FrameLayout webContainer = new FrameLayout(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                GatPlatformResourceBundle.Snapshot snapshot = bundle;
                GatPlatformResourceBundle.Resource resource = snapshot == null ? null
                        : snapshot.find(request.getMethod(), request.getUrl().toString());
                if (resource == null) {
                    return null;
                }
                try {
                    return new WebResourceResponse(resource.mime, resource.encoding(), snapshot.open(resource));
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadStartedAt = SystemClock.elapsedRealtime();
                pageFailed = false;
                record(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!pageFailed) {
                    stateText.setVisibility(View.GONE);
                }
                record(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    pageFailed = true;
                    showState(StringDecoder.decodeString("").intern());
                    record(StringDecoder.decodeString("").intern(), String.valueOf(error.getErrorCode()));
                }
            }
        });
        webContainer.addView(webView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        stateText = new TextView(context);
        stateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        stateText.setTextColor(0xff8c8c8c);
        stateText.setGravity(Gravity.CENTER);
        stateText.setBackgroundColor(Color.WHITE);
        stateText.setOnClickListener(v -> loadConfig());
        webContainer.addView(stateText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        FrameLayout.LayoutParams webParams = LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT);
        webParams.topMargin = AndroidUtilities.dp(TOP_BAR_BOTTOM_DP);
        webParams.bottomMargin = GatBottomTabBar.getContentBottomReservePx(AndroidUtilities.navigationBarHeight);
        root.addView(webContainer, webParams);

        FrameLayout page = new FrameLayout(context);
        root.addView(page, LayoutHelper.createFrame(375, TOP_BAR_BOTTOM_DP, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        ImageView backArrow = image(context, R.drawable.im_main_back_arrow, ImageView.ScaleType.CENTER_INSIDE);
        page.addView(backArrow, frame(18f, 15.67f, 20.67f, 47.33f));
        TextView leftText = text(context, StringDecoder.decodeString("").intern());
        page.addView(leftText, frame(24f, 13f, 19.33f, 63.5f));
        View backTarget = new View(context);
        backTarget.setOnClickListener(v -> navigateBack());
        page.addView(backTarget, frame(72f, 47f, 0f, STATUS_BAR_DESIGN_DP));
        ImageView logo = image(context, R.drawable.im_main_center_logo, ImageView.ScaleType.FIT_CENTER);
        page.addView(logo, LayoutHelper.createFrame(35.67f, 35.67f, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0f, 44.67f, 0f, 0f));
        ImageView refresh = image(context, R.drawable.im_main_refresh, ImageView.ScaleType.CENTER_INSIDE);
        refresh.setOnClickListener(v -> loadConfig());
        page.addView(refresh, frame(16f, 17.67f, 330.33f, 45f));
        TextView rightText = text(context, StringDecoder.decodeString("").intern());
        rightText.setOnClickListener(v -> loadConfig());
        page.addView(rightText, frame(24f, 13f, 325.67f, 63.5f));

        ViewCompat.setOnApplyWindowInsetsListener(root, new GatMainWebViewInsetsListener(this,
                topBackground, page, backArrow, leftText, logo, refresh, rightText, backTarget, webContainer));
        fragmentView = root;
        loadConfig();
        return fragmentView;
    }

    // Moves the top bar below a taller status bar and keeps the page clear of the tab bar.
    WindowInsetsCompat applyWindowInsets(ImageView topBackground, FrameLayout page,
            ImageView backArrow, TextView leftText, ImageView logo, ImageView refresh, TextView rightText, View backTarget,
            View webContainer, View view, WindowInsetsCompat insets) {
        int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.displayCutout()).bottom;
        int shift = Math.max(0, top - AndroidUtilities.dp(STATUS_BAR_DESIGN_DP));
        for (View widget : new View[]{backArrow, leftText, logo, refresh, rightText, backTarget}) {
            widget.setTranslationY(shift);
        }
        topBackground.getLayoutParams().height = AndroidUtilities.dp(TOP_BAR_BOTTOM_DP) + shift;
        page.getLayoutParams().height = AndroidUtilities.dp(TOP_BAR_BOTTOM_DP) + shift;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webContainer.getLayoutParams();
        params.topMargin = AndroidUtilities.dp(TOP_BAR_BOTTOM_DP) + shift;
        params.bottomMargin = GatBottomTabBar.getContentBottomReservePx(bottom);
        view.requestLayout();
        return insets;
    }

    // Fetches the tab state, clears the previous session's cookies, then opens the configured address.
    private void loadConfig() {
        if (webView == null) {
            return;
        }
        final int generation = ++loadGeneration;
        final int account = currentAccount;
        final long userId = getUserConfig().getClientUserId();
        showState(StringDecoder.decodeString("").intern());
        protocolRepository.getMainTabState((ok, message, data) -> {
            if (generation != loadGeneration || isFinished || webView == null) {
                return;
            }
            String url = data == null ? "" : data.optString(StringDecoder.decodeString("").intern());
            String host = GatWebEntryDiagnostics.host(url);
            if (!ok || host.isEmpty()) {
                pageHost = host;
                showState(StringDecoder.decodeString("").intern());
                record(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
                return;
            }
            pageHost = host;
            attempt++;
            WebView target = webView;
            CookieManager cookies = CookieManager.getInstance();
            cookies.setAcceptCookie(true);
            cookies.removeAllCookies(new GatMainWebViewCookiesCallback(this, target, generation, account,
                    attempt, userId, cookies, () -> openPage(target, generation, url)));
        });
    }

    void onCookiesCleared(WebView target, int generation, int account, int loadAttempt,
            long userId, CookieManager cookies, Runnable open, Boolean removed) {
        if (generation != loadGeneration || isFinished || target != webView || account != currentAccount
                || userId != getUserConfig().getClientUserId()) {
            return;
        }
        cookies.flush();
        if (!Boolean.TRUE.equals(removed)) {
            record(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern() + loadAttempt);
        }
        open.run();
    }

    // Looks for a verified bundle of this address in the cache (never downloads), then loads the page.
    private void openPage(WebView target, int generation, String url) {
        File root = cacheRoot;
        Utilities.globalQueue.postRunnable(() -> {
            GatPlatformResourceBundle.Snapshot snapshot = null;
            try {
                snapshot = new GatPlatformResourceBundle(root).cached(url, GatPlatformResourceBundle.manifestUrl(url),
                        new GatPlatformResourceBundle.Cancellation());
            } catch (Exception ignored) {
            }
            GatPlatformResourceBundle.Snapshot found = snapshot;
            AndroidUtilities.runOnUIThread(() -> {
                if (generation != loadGeneration || target != webView) {
                    return;
                }
                bundle = found;
                target.loadUrl(url);
            });
        });
    }

    private void record(String stage, String status) {
        long elapsed = loadStartedAt == 0 ? 0 : SystemClock.elapsedRealtime() - loadStartedAt;
        GatWebEntryDiagnostics.record(String.valueOf(getUserConfig().getClientUserId()), StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(), stage, status, pageHost, attempt, elapsed,
                BuildVars.BUILD_VERSION_STRING, Build.VERSION.RELEASE, bundle != null ? bundle.version : "");
    }

    private void showState(String text) {
        if (stateText != null) {
            stateText.setText(text);
            stateText.setVisibility(View.VISIBLE);
        }
    }

    private void navigateBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        MainTabsActivity tabs = getParentLayout() == null ? null : getParentLayout().findFragment(MainTabsActivity.class);
        if (tabs != null) {
            tabs.openTab(0, true);
        } else {
            finishFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onFragmentDestroy() {
        loadGeneration++;
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onFragmentDestroy();
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return webView == null || !webView.canGoBack();
    }

    @Override
    public void onParentScrollToTop() {
        if (webView != null) {
            webView.pageUp(true);
        }
    }

    private ImageView image(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView view = new ImageView(context);
        view.setImageResource(resId);
        view.setScaleType(scaleType);
        return view;
    }

    private TextView text(Context context, String value) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.33f);
        view.setTextColor(Color.WHITE);
        view.setTypeface(AndroidUtilities.bold());
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private FrameLayout.LayoutParams frame(float width, float height, float left, float top) {
        return LayoutHelper.createFrame(width, height, Gravity.TOP | Gravity.LEFT, left, top, 0f, 0f);
    }
}
