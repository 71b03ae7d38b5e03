/*
 * Shows a full-screen splash image for 1.5 seconds, then forwards the incoming intent to
 * LaunchActivity without animation and finishes. onCreate posts openApp on the main-thread
 * handler, onDestroy removes it so a destroyed activity never launches, and the opened flag stops
 * a second launch.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import org.telegram.messenger.R;

public class GatSplashActivity extends Activity {
    private static final long DISPLAY_DURATION_MS = 1500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable openAppRunnable = this::openApp;
    private boolean opened;

    /**
     * Lets the content draw behind transparent status and navigation bars with dark bar icons; the
     * light navigation-bar flag needs API 26 and turning off contrast enforcement needs API 29.
     */
    private void configureFullScreen() {
        Window window = getWindow();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Skips the launch if it already happened or the activity is finishing.
     */
    private void openApp() {
        if (opened || isFinishing()) {
            return;
        }
        opened = true;
        // Copying the incoming intent keeps its action, data and extras for LaunchActivity.
        Intent intent = new Intent(getIntent());
        intent.setClass(this, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // Zero animations together with FLAG_ACTIVITY_NO_ANIMATION make the switch from the splash
        // instant.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFullScreen();

        ImageView splashView = new ImageView(this);
        splashView.setImageResource(R.drawable.gat_splash_screen);
        splashView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The solid blue background fills any area the image leaves uncovered.
        splashView.setBackgroundColor(Color.rgb(24, 120, 200));
        setContentView(splashView);

        handler.postDelayed(openAppRunnable, DISPLAY_DURATION_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(openAppRunnable);
        super.onDestroy();
    }
}
