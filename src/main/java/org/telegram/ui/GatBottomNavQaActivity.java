/*
 * Builds a static screen, opened only in debug or beta builds, with a top bar made of drawables
 * and labels on a white background and a GatBottomTabBar pinned to the bottom. onCreate runs in a
 * fixed order: it sets up the window for edge-to-edge drawing, refreshes display metrics, builds
 * the top bar, adds the tab bar, and then sets the content view. The tab selected at start comes
 * from a string extra in the launching intent, which resolveTabPosition maps to an index.
 */
package org.telegram.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.R;
import org.telegram.ui.Components.LayoutHelper;

public class GatBottomNavQaActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Other builds close at once, and the return stops onCreate from going on to build views
        // after finish().
        if (!BuildVars.DEBUG_VERSION && !BuildVars.isBetaApp()) {
            finish();
            return;
        }
        configureWindow();
        // Display metrics are refreshed against the current configuration before any dp-based size
        // below is computed.
        AndroidUtilities.checkDisplaySize(this, getResources().getConfiguration());

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        buildTopBar(root);

        GatBottomTabBar tabBar = new GatBottomTabBar(this);
        tabBar.setNavigationBottomInset(AndroidUtilities.navigationBarHeight);
        tabBar.setBackgroundColor(Color.WHITE);
        // The initial tab is selected before the delegate is attached.
        tabBar.selectTab(resolveTabPosition(), false);
        tabBar.setDelegate(new GatBottomTabBar.Delegate() {
            @Override public void onTabSelected(int position) { }
            @Override public void onTabReselected(int position) { }
            // Both selection callbacks are empty, and the delegate asks the bar to ignore tab
            // clicks.
            @Override public boolean shouldIgnoreTabClick() { return true; }
        });
        root.addView(tabBar, LayoutHelper.createFrame(
                (float) LayoutHelper.MATCH_PARENT,
                GatBottomTabBar.getHeightWithNavigationInsetDp(AndroidUtilities.navigationBarHeight),
                Gravity.BOTTOM));

        setContentView(root);
    }

    private void configureWindow() {
        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.WHITE);
        // The light navigation bar flag exists only from API 26, so older devices start from zero.
        // The layout flags let content draw under the transparent status bar and the navigation
        // bar.
        int flags = Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0;
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(flags);
    }

    private void buildTopBar(FrameLayout root) {
        root.addView(cutImage(R.drawable.im_main_top_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 47f, Gravity.TOP | Gravity.LEFT, 0f, 37.67f, 0f, 0f));
        FrameLayout topBar = new FrameLayout(this);
        // The 375dp container is centred, so its children's fixed left offsets keep their layout
        // and shift as a group on wider screens.
        root.addView(topBar, LayoutHelper.createFrame(375, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        topBar.addView(cutImage(R.drawable.im_main_back_arrow, ImageView.ScaleType.CENTER_INSIDE), frame(18f, 15.67f, 20.67f, 47.33f));
        // This label sits just below the back arrow, which spans 47.33 + 15.67 = 63.0dp, while the
        // label starts at 63.5dp.
        topBar.addView(cutText(StringDecoder.decodeString("").intern(), 9.33f), frame(24f, 13f, 19.33f, 63.5f));
        topBar.addView(cutImage(R.drawable.im_main_center_logo, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(35.67f, 35.67f, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0f, 44.67f, 0f, 0f));
        topBar.addView(cutImage(R.drawable.im_main_refresh, ImageView.ScaleType.CENTER_INSIDE), frame(16f, 17.67f, 330.33f, 45f));
        // The refresh icon ends at 45 + 17.67 = 62.67dp, so this label starts just under it at
        // 63.5dp.
        topBar.addView(cutText(StringDecoder.decodeString("").intern(), 9.33f), frame(24f, 13f, 325.67f, 63.5f));
    }

    private ImageView cutImage(int drawable, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(drawable);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    private TextView cutText(String text, float sp) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        // The size is applied in dip despite the parameter name, so the text ignores the user's
        // font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    /**
     * Arguments are width, height, left and top in dp, anchored top-left, with zero right and
     * bottom margins.
     */
    private FrameLayout.LayoutParams frame(float width, float height, float left, float top) {
        return LayoutHelper.createFrame(width, height, Gravity.TOP | Gravity.LEFT, left, top, 0f, 0f);
    }

    // Maps the tab name passed in the intent extra to a tab index; unknown names select the first tab.
    private int resolveTabPosition() {
        String value = null;
        if (getIntent() != null) {
            value = getIntent().getStringExtra(StringDecoder.decodeString("").intern());
        }
        if (value == null) {
            // A missing intent or a missing extra selects tab 0.
            return 0;
        }
        // Trimming and lowercasing with Locale.US make the match ignore case and surrounding
        // spaces regardless of the device locale.
        String key = value.trim().toLowerCase(Locale.US);
        // Checks run top to bottom and the first match wins; tabs 3 and 5 each accept two names.
        if (key.equals(StringDecoder.decodeString("").intern())) return 1;
        if (key.equals(StringDecoder.decodeString("").intern())) return 2;
        if (key.equals(StringDecoder.decodeString("").intern())) return 3;
        if (key.equals(StringDecoder.decodeString("").intern())) return 3;
        if (key.equals(StringDecoder.decodeString("").intern())) return 4;
        if (key.equals(StringDecoder.decodeString("").intern())) return 5;
        if (key.equals(StringDecoder.decodeString("").intern())) return 5;
        if (key.equals(StringDecoder.decodeString("").intern())) return 0;
        if (key.equals(StringDecoder.decodeString("").intern())) return 0;
        // Unmatched names fall back to tab 0, like the two explicit matches above.
        return 0;
    }
}
