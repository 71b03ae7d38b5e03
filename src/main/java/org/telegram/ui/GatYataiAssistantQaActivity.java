/*
 * Debug-only activity that shows GatYataiAssistantActivity's view in an initial state chosen by a
 * string extra on the launching intent. onCreate and onNewIntent both finish unless
 * BuildVars.DEBUG_VERSION is set. Otherwise they build a new view through
 * setInitialStateForQa(resolveMode()).createView(this). Window colors and system-bar flags are set
 * only in onCreate.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import apkmanager.stringen.v1.StringDecoder;

import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;

public class GatYataiAssistantQaActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing before any content view is set means nothing is shown in non-debug builds.
        if (!isQaAllowed()) {
            finish();
            return;
        }
        configureWindow();
        // Shared display metrics are refreshed before the view is built, because its layout code
        // scales by values kept in AndroidUtilities.
        AndroidUtilities.checkDisplaySize(this, getResources().getConfiguration());
        setContentView(new GatYataiAssistantActivity().setInitialStateForQa(resolveMode()).createView(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!isQaAllowed()) {
            finish();
            return;
        }
        // setIntent must come first so resolveMode reads the new extra rather than the original
        // launch intent. The whole view is then rebuilt.
        setIntent(intent);
        setContentView(new GatYataiAssistantActivity().setInitialStateForQa(resolveMode()).createView(this));
    }

    private void configureWindow() {
        Window window = getWindow();
        window.setStatusBarColor(Color.WHITE);
        window.setNavigationBarColor(Color.WHITE);
        // Cutout mode is available from API 28; short-edges lets content draw into a cutout on the
        // short screen edges.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        // The light-bar flags ask for dark system icons so they stay visible on the white bars;
        // the navigation-bar flag needs API 26.
        int visibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26) {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(visibility);
    }

    private boolean isQaAllowed() {
        return BuildVars.DEBUG_VERSION;
    }

    // Maps the requested screen name from the intent to an initial state index (7 when absent or unknown).
    private int resolveMode() {
        // A null intent is treated the same as a missing extra.
        String action = getIntent() != null ? getIntent().getStringExtra(StringDecoder.decodeString("").intern()) : null;
        if (TextUtils.isEmpty(action)) {
            return 7;
        }
        // Locale.US keeps lowercasing independent of the device locale. Most states accept two
        // spellings, state 7 accepts three, and any other text also maps to 7.
        String mode = action.trim().toLowerCase(Locale.US);
        if (mode.equals(StringDecoder.decodeString("").intern())
                || mode.equals(StringDecoder.decodeString("").intern())) {
            return 0;
        }
        if (mode.equals(StringDecoder.decodeString("").intern())
                || mode.equals(StringDecoder.decodeString("").intern())) {
            return 1;
        }
        if (mode.equals(StringDecoder.decodeString("").intern())
                || mode.equals(StringDecoder.decodeString("").intern())) {
            return 2;
        }
        if (mode.equals(StringDecoder.decodeString("").intern())
                || mode.equals(StringDecoder.decodeString("").intern())) {
            return 3;
        }
        if (mode.equals(StringDecoder.decodeString("").intern())
                || mode.equals(StringDecoder.decodeString("").intern())) {
            return 4;
        }
        if (mode.equals(StringDecoder.decodeString("").intern())
                || mode.equals(StringDecoder.decodeString("").intern())) {
            return 5;
        }
        if (mode.equals(StringDecoder.decodeString("").intern())
                || mode.equals(StringDecoder.decodeString("").intern())) {
            return 6;
        }
        if (mode.equals(StringDecoder.decodeString("").intern())
                || mode.equals(StringDecoder.decodeString("").intern())
                || mode.equals(StringDecoder.decodeString("").intern())) {
            return 7;
        }
        return 7;
    }
}
