package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

public class LaunchActivity extends Activity implements NotificationCenter.NotificationCenterDelegate {
    private ActionBarLayout actionBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLoader.postInitApplication();
        if (!UserConfig.getInstance(UserConfig.selectedAccount).isClientActivated()) {
            openLogin();
            return;
        }
        actionBarLayout = new ActionBarLayout(this, true);
        actionBarLayout.setFragmentStack(new ArrayList<BaseFragment>());
        setContentView(actionBarLayout);
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.appDidLogout);
    }

    private void openLogin() {
        Intent intent = new Intent(this, GatLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.appDidLogout && (int) args[0] == UserConfig.selectedAccount) {
            openLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (actionBarLayout != null) {
            actionBarLayout.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (actionBarLayout != null) {
            actionBarLayout.onPause();
        }
    }

    @Override
    public void onBackPressed() {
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
