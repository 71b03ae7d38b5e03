package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.window.OnBackInvokedCallback;

import apkmanager.stringen.v1.StringDecoder;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatQaHostActivity extends Activity {
    private static final long DEFAULT_QA_PEER_USER_ID = 2L;
    private static final long DEFAULT_QA_GROUP_CHAT_ID = 1001L;
    private ActionBarLayout actionBarLayout;
    private OnBackInvokedCallback backInvokedCallback;
    private boolean replacingFragments;

    private boolean addInitialFragments(Intent intent) {
        String page = getQaPage(intent);
        if (shouldAddMineParent(page)) {
            prepareGatMineQa(intent);
            MainTabsActivity tabsActivity = new MainTabsActivity().setInitialTab(5);
            if (!actionBarLayout.addFragmentToStack(tabsActivity)) {
                return false;
            }
        }

        BaseFragment fragment = createFragment(intent, page);
        return fragment != null && actionBarLayout.addFragmentToStack(fragment);
    }

    // Each extra is looked up under several alternative keys.
    private GatChatActivity applyChatPeerForQa(Intent intent, GatChatActivity fragment) {
        long conversationId = getQaLongExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()
        );
        long peerId = conversationId > 0 ? conversationId : DEFAULT_QA_PEER_USER_ID;
        String username = defaultString(getQaStringExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()), String.valueOf(peerId));
        String firstName = defaultString(getQaStringExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern());
        String lastName = getQaStringExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
        fragment.setPeer(peerId, username, firstName, lastName);
        return fragment;
    }

    private GatChatInfoActivity applyChatPeerForQa(Intent intent, GatChatInfoActivity fragment) {
        long conversationId = getQaLongExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()
        );
        if (conversationId <= 0) {
            return fragment;
        }
        String username = getQaStringExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
        String firstName = getQaStringExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
        String lastName = getQaStringExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
        fragment.setPeer(conversationId, username, firstName, lastName);
        return fragment;
    }

    private void configureWindow() {
        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }
        applyEdgeToEdgeSystemUi();
    }

    private void applyEdgeToEdgeSystemUi() {
        Window window = getWindow();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }
}
