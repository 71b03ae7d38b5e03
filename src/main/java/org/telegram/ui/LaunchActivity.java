/*
 * Hosts the signed-in app. On create, a client that is not activated is sent to GatLoginActivity;
 * otherwise the activity builds a full-screen ActionBarLayout whose stack starts with
 * MainTabsActivity. It listens for appDidLogout on the global NotificationCenter and returns to
 * login when the selected account logs out. Activity results and permission results go to the
 * layout's top fragment, while resume, pause and back presses go to the layout. Resume and pause
 * also drive the local-passcode lock through SharedConfig: pause stores a timestamp in seconds,
 * and resume compares it with autoLockIn and may cover the screen with a passcode panel.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;

public class LaunchActivity extends Activity implements NotificationCenter.NotificationCenterDelegate {
    private FrameLayout container;
    private ActionBarLayout actionBarLayout;
    private View passcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLoader.postInitApplication();
        // On this path no layout or observer is made, so container and actionBarLayout stay null,
        // and every later method checks them for null.
        if (!UserConfig.getInstance(UserConfig.selectedAccount).isClientActivated()) {
            openLogin();
            return;
        }
        container = new FrameLayout(this);
        actionBarLayout = new ActionBarLayout(this, true);
        // The layout gets a fresh empty list as its stack, so MainTabsActivity becomes its bottom
        // and only fragment.
        actionBarLayout.setFragmentStack(new ArrayList<BaseFragment>());
        container.addView(actionBarLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        setContentView(container);
        actionBarLayout.addFragmentToStack(new MainTabsActivity());
        // The observer is added only on the activated path and is removed again in onDestroy.
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.appDidLogout);
    }

    private void openLogin() {
        Intent intent = new Intent(this, GatLoginActivity.class);
        // Clearing the task and finishing this instance means back from the login screen cannot
        // return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /** Covers the app with the passcode screen until the saved local passcode is entered. */
    public void showPasscodeActivity(boolean fingerprint, boolean animated, int x, int y, Runnable onShow, Runnable onStart) {
        // Returns on the login path (no container) or when a panel already covers the screen, so
        // repeated resumes never stack two panels.
        if (container == null || passcodeView != null) {
            return;
        }
        if (onStart != null) {
            onStart.run();
        }
        SharedConfig.isWaitingForPasscodeEnter = true;
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(Color.WHITE);
        // A clickable panel takes every touch, so views underneath cannot be reached while it
        // shows.
        panel.setClickable(true);
        EditText code = new EditText(this);
        code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        code.setGravity(Gravity.CENTER);
        Button unlock = new Button(this);
        unlock.setText(StringDecoder.decodeString("").intern());
        unlock.setOnClickListener(v -> {
            // A correct code unlocks, resets the bad-try count and saves, then removes the panel.
            // Nulling passcodeView lets the next lock show a panel again. A wrong code adds one
            // try, saves and clears the field, and the panel stays.
            if (SharedConfig.checkPasscode(code.getText().toString())) {
                SharedConfig.appLocked = false;
                SharedConfig.badPasscodeTries = 0;
                SharedConfig.isWaitingForPasscodeEnter = false;
                SharedConfig.saveConfig();
                AndroidUtilities.hideKeyboard(code);
                container.removeView(passcodeView);
                passcodeView = null;
            } else {
                SharedConfig.badPasscodeTries++;
                SharedConfig.saveConfig();
                code.setText("");
            }
        });
        panel.addView(code, LayoutHelper.createLinear(200, LayoutHelper.WRAP_CONTENT));
        panel.addView(unlock, LayoutHelper.createLinear(200, LayoutHelper.WRAP_CONTENT, 0, 16, 0, 0));
        passcodeView = panel;
        container.addView(panel, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        if (onShow != null) {
            // Posting onShow makes it run on a later pass of the main loop, after the panel has
            // been added.
            panel.post(onShow);
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // args[0] is the account that logged out, so a logout of another account is ignored.
        if (id == NotificationCenter.appDidLogout && (int) args[0] == UserConfig.selectedAccount) {
            openLogin();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the top fragment gets the result. Nothing happens on the login path, where no
        // layout exists.
        BaseFragment last = actionBarLayout != null ? actionBarLayout.getLastFragment() : null;
        if (last != null) {
            last.onActivityResultFragment(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseFragment last = actionBarLayout != null ? actionBarLayout.getLastFragment() : null;
        if (last != null) {
            last.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (actionBarLayout != null) {
            actionBarLayout.onResume();
        }
        // A lastPauseTime of zero means no pause was recorded, and the timestamp is reset to zero
        // after use so a second resume does not check again.
        if (SharedConfig.lastPauseTime != 0) {
            // the auto-lock delay: away for at least autoLockIn seconds locks the app
            if (GatLockPasswordController.isEnabled() && SystemClock.elapsedRealtime() / 1000 - SharedConfig.lastPauseTime >= SharedConfig.autoLockIn) {
                SharedConfig.appLocked = true;
            }
            SharedConfig.lastPauseTime = 0;
            SharedConfig.saveConfig();
        }
        // The panel also shows when appLocked was saved as true with no pause recorded.
        if (SharedConfig.appLocked && GatLockPasswordController.isEnabled()) {
            showPasscodeActivity(false, false, -1, -1, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (actionBarLayout != null) {
            actionBarLayout.onPause();
        }
        // The stamp is taken only when the lock is on and the app is not already locked.
        // elapsedRealtime counts from boot, including sleep.
        if (GatLockPasswordController.isEnabled() && !SharedConfig.appLocked) {
            SharedConfig.lastPauseTime = (int) (SystemClock.elapsedRealtime() / 1000);
            SharedConfig.saveConfig();
        }
    }

    @Override
    public void onBackPressed() {
        // While the panel shows, back does nothing, so the panel cannot be dismissed without the
        // code.
        if (passcodeView != null) {
            return;
        }
        // The activity's own back handling runs when there is no layout, when the layout returns
        // false, or when the stack is empty.
        if (actionBarLayout == null || !actionBarLayout.onBackPressed() || actionBarLayout.getFragmentStack().isEmpty()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.appDidLogout);
        if (actionBarLayout != null) {
            actionBarLayout.removeAllFragments();
        }
        super.onDestroy();
    }
}
