package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatQaHostActivity extends Activity {
    private ActionBarLayout actionBarLayout;
    private OnBackInvokedCallback backInvokedCallback;
    private boolean replacingFragments;

    private void prepareGatLockQa(Intent intent, String source) {
        SharedPreferences preferences = getSharedPreferences(StringDecoder.decodeString("").intern(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        boolean enabled = intent == null || intent.getBooleanExtra(StringDecoder.decodeString("").intern(), true);

        editor
                .putBoolean(StringDecoder.decodeString("").intern(), enabled)
                .putString(StringDecoder.decodeString("").intern(), source)
                .apply();
    }

    private void prepareGatMineInviteQa(Intent intent, String source) {
        SharedPreferences preferences = getSharedPreferences(StringDecoder.decodeString("").intern(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        boolean enabled = intent == null || intent.getBooleanExtra(StringDecoder.decodeString("").intern(), true);

        editor
                .putBoolean(StringDecoder.decodeString("").intern(), enabled)
                .putBoolean(StringDecoder.decodeString("").intern(), true)
                .putString(StringDecoder.decodeString("").intern(), source)
                .apply();
    }

    private void prepareGatMineQa(Intent intent) {
        SharedPreferences preferences = getSharedPreferences(StringDecoder.decodeString("").intern(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        boolean enabled = intent == null || intent.getBooleanExtra(StringDecoder.decodeString("").intern(), true);

        editor
                .putBoolean(StringDecoder.decodeString("").intern(), enabled)
                .remove(StringDecoder.decodeString("").intern())
                .remove(StringDecoder.decodeString("").intern())
                .apply();
    }

    private void prepareGatPersonalInfoQa(Intent intent) {
        String bodyText = intent != null ? intent.getStringExtra(StringDecoder.decodeString("").intern()) : null;
        if (TextUtils.isEmpty(bodyText)) {
            bodyText = StringDecoder.decodeString("").intern();
        }

        SharedPreferences preferences = getSharedPreferences(StringDecoder.decodeString("").intern(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        boolean enabled = intent == null || intent.getBooleanExtra(StringDecoder.decodeString("").intern(), true);

        editor
                .putBoolean(StringDecoder.decodeString("").intern(), enabled)
                .putString(StringDecoder.decodeString("").intern(), bodyText)
                .apply();
    }

    private void prepareGatSecurityQa(Intent intent, String source) {
        SharedPreferences preferences = getSharedPreferences(StringDecoder.decodeString("").intern(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        boolean enabled = intent == null || intent.getBooleanExtra(StringDecoder.decodeString("").intern(), true);

        editor
                .putBoolean(StringDecoder.decodeString("").intern(), enabled)
                .putString(StringDecoder.decodeString("").intern(), source)
                .apply();
    }

    private void prepareGatSettingsQa(Intent intent, String source) {
        String subtitle = intent != null ? intent.getStringExtra(StringDecoder.decodeString("").intern()) : null;
        if (TextUtils.isEmpty(subtitle)) {
            if (StringDecoder.decodeString("").intern().equals(source)) {
                subtitle = StringDecoder.decodeString("").intern();
            } else if (StringDecoder.decodeString("").intern().equals(source)) {
                subtitle = StringDecoder.decodeString("")
                        .intern();
            } else if (StringDecoder.decodeString("").intern().equals(source)) {
                subtitle = StringDecoder.decodeString("").intern();
            } else if (StringDecoder.decodeString("").intern().equals(source)) {
                subtitle = StringDecoder.decodeString("").intern();
            } else if (StringDecoder.decodeString("").intern().equals(source)) {
                subtitle = StringDecoder.decodeString("").intern();
            } else if (StringDecoder.decodeString("").intern().equals(source)) {
                subtitle = StringDecoder.decodeString("").intern();
            } else {
                subtitle = "";
            }
        }

        SharedPreferences preferences = getSharedPreferences(StringDecoder.decodeString("").intern(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        boolean enabled = intent == null || intent.getBooleanExtra(StringDecoder.decodeString("").intern(), true);

        editor
                .putBoolean(StringDecoder.decodeString("").intern(), enabled)
                .putString(StringDecoder.decodeString("").intern(), subtitle)
                .apply();
    }

    private void registerBackCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || backInvokedCallback != null) {
            return;
        }

        backInvokedCallback = this::handleQaBackPressed;
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                backInvokedCallback
        );
    }

    // True when the source is one of the eight known QA sources.
    private boolean shouldAddMineParent(String source) {
        return source.equals(StringDecoder.decodeString("").intern())
                || source.equals(StringDecoder.decodeString("").intern())
                || source.equals(StringDecoder.decodeString("").intern())
                || source.equals(StringDecoder.decodeString("").intern())
                || source.equals(StringDecoder.decodeString("").intern())
                || source.equals(StringDecoder.decodeString("").intern())
                || source.equals(StringDecoder.decodeString("").intern())
                || source.equals(StringDecoder.decodeString("").intern());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (actionBarLayout == null || actionBarLayout.getFragmentStack().isEmpty()) {
            return;
        }

        BaseFragment lastFragment = actionBarLayout.getLastFragment();
        if (lastFragment != null) {
            lastFragment.onActivityResultFragment(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        handleQaBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isQaAllowed()) {
            finish();
            return;
        }

        ApplicationLoader.postInitApplication();
        configureWindow();
        AndroidUtilities.checkDisplaySize(this, getResources().getConfiguration());

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        actionBarLayout = new ActionBarLayout(this, false);
        actionBarLayout.setFragmentStack(new ArrayList<>());
        actionBarLayout.setFragmentStackChangedListener(() -> {
            if (replacingFragments || isFinishing() || actionBarLayout == null) {
                return;
            }
            if (actionBarLayout.getFragmentStack().isEmpty()) {
                finish();
            }
        });
        layout.addView(actionBarLayout, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        registerBackCallback();

        if (!addInitialFragments(getIntent())) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backInvokedCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback);
            backInvokedCallback = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!isQaAllowed() || actionBarLayout == null) {
            return;
        }

        replacingFragments = true;
        try {
            actionBarLayout.removeAllFragments();
            if (!addInitialFragments(intent)) {
                finish();
            }
        } finally {
            replacingFragments = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyEdgeToEdgeSystemUi();
        }
    }

}
