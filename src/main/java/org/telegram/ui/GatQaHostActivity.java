/*
 * Opens single app screens, filled with canned data, for QA checks, and only runs on debug builds
 * or under one package name. onCreate builds an ActionBarLayout inside a white FrameLayout, and
 * addInitialFragments reads a page name from the intent through getQaPage. For some pages it first
 * pushes a tabs fragment as the parent, then it pushes the screen that createFragment builds.
 * createFragment turns the page name into an index through a hash switch, then turns the index
 * into a fragment, often after one of the prepare helpers writes SharedPreferences or after
 * building JSON from fixed values or intent extras. onNewIntent replaces the whole stack for a new
 * page, while back presses, activity results and focus changes are routed through this activity to
 * the top fragment or the window.
 */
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
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.Components.GatPaymentPasswordDialog;
import android.text.TextUtils;
import java.util.Locale;
import org.telegram.messenger.BuildVars;
import android.os.Bundle;
import android.view.ViewGroup;
import android.window.OnBackInvokedDispatcher;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Host activity that opens screens with canned data for QA checks.
 */
public class GatQaHostActivity extends Activity {
    /**
     * Peer id used by the GatChatActivity overload of applyChatPeerForQa when the extras hold no
     * positive conversation id; the username then defaults to this id as text, "2".
     */
    private static final long DEFAULT_QA_PEER_USER_ID = 2L;
    /**
     * Holds 1001, the same number the group helpers and the index 308 branch write inline as their
     * fallback group id when the extras hold no positive id.
     */
    private static final long DEFAULT_QA_GROUP_CHAT_ID = 1001L;
    /**
     * Created in onCreate only after the QA gate passes, so it stays null when the activity
     * finishes early; back handling, result forwarding and onNewIntent all check it for null
     * before use.
     */
    private ActionBarLayout actionBarLayout;
    /**
     * Set only on API 33 and later, and at most once; kept so onDestroy can unregister the same
     * instance that was registered.
     */
    private OnBackInvokedCallback backInvokedCallback;
    /**
     * True only while onNewIntent clears and refills the stack, telling the stack-changed listener
     * not to finish the activity when removeAllFragments briefly leaves the stack empty.
     */
    private boolean replacingFragments;

    /**
     * Returns false when the target or its parent could not be built or pushed, and both onCreate
     * and onNewIntent finish the activity on false. For pages accepted by shouldAddMineParent the
     * mine preferences are written and a tabs fragment opened on tab 5 is pushed first, so it sits
     * under the requested screen and is what closing that screen reveals.
     */
    private boolean addInitialFragments(Intent intent) {
        String page = getQaPage(intent);
        if (shouldAddMineParent(page)) {
            // Runs before the tabs fragment is constructed, so any read of these preferences while
            // that fragment is created already sees this run's values; apply updates the in-memory
            // preferences at once and writes to disk later.
            prepareGatMineQa(intent);
            MainTabsActivity tabsActivity = new MainTabsActivity().setInitialTab(5);
            // If the parent cannot be pushed, the method stops before the target is even built.
            if (!actionBarLayout.addFragmentToStack(tabsActivity)) {
                return false;
            }
        }

        // createFragment returns null for unknown pages and for some failed JSON, and the &&
        // short-circuit keeps null away from addFragmentToStack; a parent tabs fragment pushed
        // above stays on the stack while the activity finishes.
        BaseFragment fragment = createFragment(intent, page);
        return fragment != null && actionBarLayout.addFragmentToStack(fragment);
    }

    // Each extra is looked up under several alternative keys.
    private GatChatActivity applyChatPeerForQa(Intent intent, GatChatActivity fragment) {
        // The three keys are tried in order and the first positive number wins, whether stored as
        // a number or as numeric text; with none, the result is 0 and the default peer is used
        // below.
        long conversationId = getQaLongExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()
        );
        // Worked case: an id extra of 0, -5 or non-numeric text gives 0 above, so peerId becomes
        // 2; an id of 77 stays 77.
        long peerId = conversationId > 0 ? conversationId : DEFAULT_QA_PEER_USER_ID;
        // defaultString treats null and empty alike, so with no username under any of the three
        // keys the username becomes the peer id as text, for example "77" or "2".
        String username = defaultString(getQaStringExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()), String.valueOf(peerId));
        // The first name falls back to a fixed string from StringDecoder when none of its three
        // keys holds a non-empty value.
        String firstName = defaultString(getQaStringExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern());
        // The last name has no fallback; getQaStringExtra returns an empty string rather than null
        // when nothing is found, so setPeer receives "" in that case.
        String lastName = getQaStringExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
        // The fragment is changed in place and returned, so callers can configure and pass it on
        // in a single expression.
        fragment.setPeer(peerId, username, firstName, lastName);
        return fragment;
    }

    /**
     * Unlike the chat overload, this one supplies no defaults: without a positive conversation id
     * the info fragment is returned untouched, and missing names reach setPeer as empty strings.
     */
    private GatChatInfoActivity applyChatPeerForQa(Intent intent, GatChatInfoActivity fragment) {
        long conversationId = getQaLongExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()
        );
        // Zero covers a missing extra, a non-positive one and text that does not parse, because
        // getQaLongExtra returns 0 in all of these cases.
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

    /**
     * Called once from onCreate before the content view is set, so the window flags are in place
     * before the first layout pass.
     */
    private void configureWindow() {
        Window window = getWindow();
        // STATE_ALWAYS_VISIBLE asks for the soft keyboard whenever the window gains focus, and
        // ADJUST_RESIZE shrinks the content area so focused input fields stay above the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // From API 30 the decor view stops fitting content to the system bars, letting layouts
        // draw behind them; older versions get the same effect from the layout flags set in
        // applyEdgeToEdgeSystemUi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }
        // Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS the window ignores the transparent status and
        // navigation bar colors set next.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // Contrast enforcement exists from API 29 and would otherwise lay a scrim over the
        // transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }
        // The layout flags are set here once and again in onWindowFocusChanged each time focus
        // returns.
        applyEdgeToEdgeSystemUi();
    }

    /**
     * Sets the older visibility flags that let content extend under the status and navigation bars
     * with stable insets, and asks for dark bar icons that stay readable on the white background
     * set in onCreate.
     */
    private void applyEdgeToEdgeSystemUi() {
        Window window = getWindow();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from API 26, so it is added behind the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Works in two stages: the first switch turns the page name into targetIndex, the second turns
     * targetIndex into a fragment. Several indices share one branch, and a branch may still look
     * at target to pick a variant. Returns null for unknown pages and for some JSON that fails to
     * parse; other branches rethrow JSON failures as unchecked exceptions, which crash the launch
     * instead of finishing quietly.
     */
    private BaseFragment createFragment(Intent intent, String target) {
        // A second name for the same string, passed through unchanged by the number picker branch.
        String requestedTarget = target;
        // target must be non-null; getQaPage guarantees that by substituting a default and
        // trimming.
        int targetHash = target.hashCode();
        // Map the QA target onto the index of the screen it opens.
        int targetIndex = -1;
        // Each case matches on String.hashCode first and then confirms with equals, because
        // different strings can share a hash; when equals fails, break leaves targetIndex at -1.
        switch (targetHash) {
            // Worked case: a page whose hash is -2126172393 but whose text differs from the
            // expected name breaks out with -1, and the second switch sends -1 to its default,
            // which returns null.
            case -2126172393:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                // Indices follow ascending hash order, so neighbouring indices usually open
                // unrelated screens; which indices share a screen is decided only by the grouping
                // in the second switch.
                targetIndex = 0;
                break;
            case -2108344230:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 1;
                break;
            case -2097299657:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 2;
                break;
            case -2080036200:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 3;
                break;
            case -2049984981:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 4;
                break;
            case -2042910981:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 5;
                break;
            case -2035098280:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 6;
                break;
            case -2014361448:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 7;
                break;
            case -2005052246:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 8;
                break;
            case -1994244459:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 9;
                break;
            case -1992216508:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 10;
                break;
            case -1984306092:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 11;
                break;
            case -1983821457:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 12;
                break;
            case -1942846369:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 13;
                break;
            case -1914029336:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 14;
                break;
            case -1886221129:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 15;
                break;
            case -1883881807:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 16;
                break;
            case -1883819200:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 17;
                break;
            case -1872051361:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 18;
                break;
            case -1841344569:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 19;
                break;
            case -1825638446:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 20;
                break;
            case -1813145531:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 21;
                break;
            case -1807355093:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 22;
                break;
            case -1804690483:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 23;
                break;
            case -1795900836:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 24;
                break;
            case -1788820595:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 25;
                break;
            case -1764266288:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 26;
                break;
            case -1764261194:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 27;
                break;
            case -1756333452:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 28;
                break;
            case -1720345096:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 29;
                break;
            case -1701882751:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 30;
                break;
            case -1680287747:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 31;
                break;
            case -1678612497:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 32;
                break;
            case -1671123487:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 33;
                break;
            case -1668075607:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 34;
                break;
            case -1655029088:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 35;
                break;
            case -1648354925:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 36;
                break;
            case -1638831164:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 37;
                break;
            case -1629490107:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 38;
                break;
            case -1622208224:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 39;
                break;
            case -1616362889:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 40;
                break;
            case -1616224064:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 41;
                break;
            case -1578663086:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 42;
                break;
            case -1534586258:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 43;
                break;
            case -1511932624:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 44;
                break;
            case -1501302185:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 45;
                break;
            case -1483362004:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 46;
                break;
            case -1444311711:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 47;
                break;
            case -1420263988:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 48;
                break;
            case -1409710298:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 49;
                break;
            case -1403149691:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 50;
                break;
            case -1396553483:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 51;
                break;
            case -1385907239:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 52;
                break;
            case -1372344399:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 53;
                break;
            case -1354792813:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 54;
                break;
            case -1342367336:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 55;
                break;
            case -1337857670:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 56;
                break;
            case -1321095929:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 57;
                break;
            case -1314392693:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 58;
                break;
            case -1300899719:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 59;
                break;
            case -1266673267:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 60;
                break;
            case -1242434786:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 61;
                break;
            case -1235046170:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 62;
                break;
            case -1202430062:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 63;
                break;
            case -1201823247:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 64;
                break;
            case -1198373925:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 65;
                break;
            case -1172801021:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 66;
                break;
            case -1171180207:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 67;
                break;
            case -1160758174:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 68;
                break;
            case -1160226255:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 69;
                break;
            case -1136271819:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 70;
                break;
            case -1136073097:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 71;
                break;
            case -1130959099:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 72;
                break;
            case -1080450926:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 73;
                break;
            case -1031190204:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 74;
                break;
            case -1026255032:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 75;
                break;
            case -978578404:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 76;
                break;
            case -978439579:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 77;
                break;
            case -961932781:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 78;
                break;
            case -932021531:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 79;
                break;
            case -926288038:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 80;
                break;
            case -917830392:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 81;
                break;
            case -915730674:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 82;
                break;
            case -908148389:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 83;
                break;
            case -877248331:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 84;
                break;
            case -822679133:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 85;
                break;
            case -822679132:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 86;
                break;
            case -822679131:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 87;
                break;
            case -822679130:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 88;
                break;
            case -798568499:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 89;
                break;
            case -797540866:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 90;
                break;
            case -797213743:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 91;
                break;
            case -791554990:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 92;
                break;
            case -790652034:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 93;
                break;
            case -782474330:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 94;
                break;
            case -774730039:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 95;
                break;
            case -773751258:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 96;
                break;
            case -751535360:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 97;
                break;
            case -744589014:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 98;
                break;
            case -709083223:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 99;
                break;
            case -707583796:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 100;
                break;
            case -705773270:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 101;
                break;
            case -705069464:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 102;
                break;
            case -695521469:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 103;
                break;
            case -689245083:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 104;
                break;
            case -684297857:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 105;
                break;
            case -668174376:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 106;
                break;
            case -662671729:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 107;
                break;
            case -657904964:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 108;
                break;
            case -653182922:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 109;
                break;
            case -646215992:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 110;
                break;
            case -617484643:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 111;
                break;
            case -604559637:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 112;
                break;
            case -600094315:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 113;
                break;
            case -559697548:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 114;
                break;
            case -541157372:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 115;
                break;
            case -528159719:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 116;
                break;
            case -527379500:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 117;
                break;
            case -519924441:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 118;
                break;
            case -513758174:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 119;
                break;
            case -507477793:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 120;
                break;
            case -494348249:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 121;
                break;
            case -442532008:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 122;
                break;
            case -436181133:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 123;
                break;
            case -431957930:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 124;
                break;
            case -407999968:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 125;
                break;
            case -407582211:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 126;
                break;
            case -405671154:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 127;
                break;
            case -374170159:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 128;
                break;
            case -373349885:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 129;
                break;
            case -368019163:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 130;
                break;
            case -363964504:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 131;
                break;
            case -358379774:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 132;
                break;
            case -354106843:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 133;
                break;
            case -353427821:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 134;
                break;
            case -337122533:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 135;
                break;
            case -330648342:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 136;
                break;
            case -313189886:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 137;
                break;
            case -295345273:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 138;
                break;
            case -279940043:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 139;
                break;
            case -279337393:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 140;
                break;
            case -278609825:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 141;
                break;
            case -272418774:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 142;
                break;
            case -270654150:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 143;
                break;
            case -269591575:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 144;
                break;
            case -266019044:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 145;
                break;
            case -245018474:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 146;
                break;
            case -245012876:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 147;
                break;
            case -242394186:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 148;
                break;
            case -241811160:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 149;
                break;
            case -238735569:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 150;
                break;
            case -228604113:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 151;
                break;
            case -227036494:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 152;
                break;
            case -194357453:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 153;
                break;
            case -172949471:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 154;
                break;
            case -169684193:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 155;
                break;
            case -169474117:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 156;
                break;
            case -158012255:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 157;
                break;
            case -145664293:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 158;
                break;
            case -144477306:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 159;
                break;
            case -133775072:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 160;
                break;
            case -124758470:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 161;
                break;
            case -110097718:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 162;
                break;
            case -105071423:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 163;
                break;
            case -97063684:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 164;
                break;
            case -82895045:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 165;
                break;
            case -81745568:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 166;
                break;
            case -52244809:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 167;
                break;
            case -29880263:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 168;
                break;
            case -18012611:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 169;
                break;
            case -16508958:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 170;
                break;
            case -9629204:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 171;
                break;
            // The hashes continue upward into positive values here, and indices keep counting on
            // from the negative range.
            case 1114256:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 172;
                break;
            case 3327275:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 173;
                break;
            case 3343892:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 174;
                break;
            case 3351635:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 175;
                break;
            case 6459032:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 176;
                break;
            case 11971598:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 177;
                break;
            case 35790948:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 178;
                break;
            case 40125835:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 179;
                break;
            case 54991060:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 180;
                break;
            case 77843371:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 181;
                break;
            case 92986589:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 182;
                break;
            case 94623771:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 183;
                break;
            case 106223401:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 184;
                break;
            case 114750356:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 185;
                break;
            case 122456583:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 186;
                break;
            case 136165544:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 187;
                break;
            case 144261036:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 188;
                break;
            case 147554245:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 189;
                break;
            case 155111466:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 190;
                break;
            case 178027519:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 191;
                break;
            case 200916161:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 192;
                break;
            case 205316937:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 193;
                break;
            case 210422256:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 194;
                break;
            case 218013264:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 195;
                break;
            case 238135300:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 196;
                break;
            case 240154970:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 197;
                break;
            case 253580704:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 198;
                break;
            case 260935749:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 199;
                break;
            case 266141884:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 200;
                break;
            case 272305458:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 201;
                break;
            case 285876802:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 202;
                break;
            case 290376544:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 203;
                break;
            case 296243341:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 204;
                break;
            case 298161732:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 205;
                break;
            case 299446783:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 206;
                break;
            case 300586936:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 207;
                break;
            case 304323059:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 208;
                break;
            case 306963804:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 209;
                break;
            case 313137042:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 210;
                break;
            case 313980712:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 211;
                break;
            case 327844963:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 212;
                break;
            case 335294917:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 213;
                break;
            case 343406296:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 214;
                break;
            case 343412460:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 215;
                break;
            case 344763955:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 216;
                break;
            case 348276720:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 217;
                break;
            case 349251633:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 218;
                break;
            case 371193595:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 219;
                break;
            case 391149048:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 220;
                break;
            case 392609712:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 221;
                break;
            case 392609713:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 222;
                break;
            case 392609714:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 223;
                break;
            case 432426212:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 224;
                break;
            case 437323734:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 225;
                break;
            case 449278161:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 226;
                break;
            case 464049413:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 227;
                break;
            case 465536679:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 228;
                break;
            case 483042344:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 229;
                break;
            case 494860042:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 230;
                break;
            case 501489485:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 231;
                break;
            case 518118813:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 232;
                break;
            case 527735369:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 233;
                break;
            case 543266295:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 234;
                break;
            case 552243090:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 235;
                break;
            case 555760419:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 236;
                break;
            case 561511490:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 237;
                break;
            case 580902733:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 238;
                break;
            case 584302896:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 239;
                break;
            case 584801442:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 240;
                break;
            case 590416408:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 241;
                break;
            case 608736221:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 242;
                break;
            case 608920883:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 243;
                break;
            case 613608120:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 244;
                break;
            case 618562019:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 245;
                break;
            case 624995039:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 246;
                break;
            case 643255105:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 247;
                break;
            case 656214366:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 248;
                break;
            case 672737671:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 249;
                break;
            case 683756931:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 250;
                break;
            case 703210527:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 251;
                break;
            case 715745754:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 252;
                break;
            case 737621026:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 253;
                break;
            case 739542972:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 254;
                break;
            case 773088789:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 255;
                break;
            case 812546976:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 256;
                break;
            case 843512712:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 257;
                break;
            case 843661402:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 258;
                break;
            case 857811641:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 259;
                break;
            case 857844189:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 260;
                break;
            case 858394667:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 261;
                break;
            case 859353715:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 262;
                break;
            case 902377238:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 263;
                break;
            case 913566780:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 264;
                break;
            case 928260256:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 265;
                break;
            case 940322616:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 266;
                break;
            case 949122880:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 267;
                break;
            case 949444906:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 268;
                break;
            case 950248353:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 269;
                break;
            case 984048215:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 270;
                break;
            case 988013653:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 271;
                break;
            case 988164368:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 272;
                break;
            case 1006120929:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 273;
                break;
            case 1047172572:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 274;
                break;
            case 1050790300:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 275;
                break;
            case 1053042612:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 276;
                break;
            case 1074175322:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 277;
                break;
            case 1078514716:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 278;
                break;
            case 1078514717:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 279;
                break;
            case 1078514718:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 280;
                break;
            case 1078514719:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 281;
                break;
            case 1078514720:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 282;
                break;
            case 1078514721:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 283;
                break;
            case 1078514722:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 284;
                break;
            case 1078514746:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 285;
                break;
            case 1078514747:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 286;
                break;
            case 1078514748:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 287;
                break;
            case 1078514749:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 288;
                break;
            case 1085935119:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 289;
                break;
            case 1147805670:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 290;
                break;
            case 1153027993:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 291;
                break;
            case 1158049000:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 292;
                break;
            case 1162456869:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 293;
                break;
            case 1187448102:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 294;
                break;
            case 1197005579:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 295;
                break;
            case 1210389981:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 296;
                break;
            case 1223570820:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 297;
                break;
            case 1230172465:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 298;
                break;
            case 1245837766:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 299;
                break;
            case 1245837767:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 300;
                break;
            case 1245837768:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 301;
                break;
            case 1245837769:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 302;
                break;
            case 1245837770:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 303;
                break;
            case 1245837771:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 304;
                break;
            case 1245837772:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 305;
                break;
            case 1245837773:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 306;
                break;
            case 1249178091:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 307;
                break;
            case 1262465499:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 308;
                break;
            case 1262828736:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 309;
                break;
            case 1263264740:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 310;
                break;
            case 1263355282:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 311;
                break;
            case 1264086558:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 312;
                break;
            case 1274038458:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 313;
                break;
            case 1284103237:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 314;
                break;
            case 1290934421:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 315;
                break;
            case 1306722955:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 316;
                break;
            case 1333012765:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 317;
                break;
            case 1334516171:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 318;
                break;
            case 1341837484:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 319;
                break;
            case 1342274684:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 320;
                break;
            case 1381255381:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 321;
                break;
            case 1381891175:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 322;
                break;
            case 1402281124:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 323;
                break;
            case 1402728847:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 324;
                break;
            case 1403300241:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 325;
                break;
            case 1411838460:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 326;
                break;
            case 1429828318:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 327;
                break;
            case 1434631203:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 328;
                break;
            case 1443410635:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 329;
                break;
            case 1445337285:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 330;
                break;
            case 1455171119:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 331;
                break;
            case 1467478466:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 332;
                break;
            case 1469589473:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 333;
                break;
            case 1475785719:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 334;
                break;
            case 1480135199:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 335;
                break;
            case 1494935334:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 336;
                break;
            case 1504821862:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 337;
                break;
            case 1510236539:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 338;
                break;
            case 1510552767:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 339;
                break;
            case 1521226242:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 340;
                break;
            case 1531043211:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 341;
                break;
            case 1543681706:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 342;
                break;
            case 1543681707:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 343;
                break;
            case 1543681708:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 344;
                break;
            case 1543681709:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 345;
                break;
            case 1543681710:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 346;
                break;
            case 1543681711:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 347;
                break;
            case 1543681712:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 348;
                break;
            case 1543681713:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 349;
                break;
            case 1543681714:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 350;
                break;
            case 1543681736:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 351;
                break;
            case 1543681737:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 352;
                break;
            case 1543681738:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 353;
                break;
            case 1559801053:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 354;
                break;
            case 1580687779:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 355;
                break;
            case 1595056008:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 356;
                break;
            case 1616010308:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 357;
                break;
            case 1619779893:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 358;
                break;
            case 1619864869:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 359;
                break;
            case 1626812903:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 360;
                break;
            case 1646335787:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 361;
                break;
            case 1649927986:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 362;
                break;
            case 1656451855:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 363;
                break;
            case 1668362000:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 364;
                break;
            case 1669676536:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 365;
                break;
            case 1679265560:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 366;
                break;
            case 1685768188:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 367;
                break;
            case 1737150855:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 368;
                break;
            case 1753601213:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 369;
                break;
            case 1758629952:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 370;
                break;
            case 1768440082:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 371;
                break;
            case 1790146620:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 372;
                break;
            case 1803685827:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 373;
                break;
            case 1824971102:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 374;
                break;
            case 1825115155:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 375;
                break;
            case 1832462120:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 376;
                break;
            case 1851219062:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 377;
                break;
            case 1866236441:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 378;
                break;
            case 1866820768:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 379;
                break;
            case 1874794195:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 380;
                break;
            case 1892799628:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 381;
                break;
            case 1905010279:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 382;
                break;
            case 1909255365:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 383;
                break;
            case 1918366018:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 384;
                break;
            case 1935896780:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 385;
                break;
            case 1935896781:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 386;
                break;
            case 1935896782:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 387;
                break;
            case 1935896783:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 388;
                break;
            case 1935896784:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 389;
                break;
            case 1935896785:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 390;
                break;
            case 1935896786:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 391;
                break;
            case 1935896787:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 392;
                break;
            case 1947784838:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 393;
                break;
            case 1961033162:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 394;
                break;
            case 1984153269:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 395;
                break;
            case 1989774883:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 396;
                break;
            case 2029240991:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 397;
                break;
            case 2055329450:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 398;
                break;
            case 2055443127:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 399;
                break;
            case 2055562021:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 400;
                break;
            case 2061583980:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 401;
                break;
            case 2063390825:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 402;
                break;
            case 2067174381:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 403;
                break;
            case 2083280262:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 404;
                break;
            case 2094073155:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 405;
                break;
            case 2098684259:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 406;
                break;
            case 2105159826:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 407;
                break;
            case 2119021132:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 408;
                break;
            case 2133656608:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 409;
                break;
            // Adding a page means inserting a case for its hash with an equals check and an unused
            // index, then handling that index in the second switch; an index with no branch there
            // falls to its default and returns null.
            case 2138601112:
                if (!target.equals(StringDecoder._se_v1("").intern())) {
                    break;
                }
                targetIndex = 410;
                break;
            // A hash that no case lists also leaves targetIndex at -1.
            default:
                break;
        }
        // JSON keys and values shared by several sample payloads below.
        String rowKey = StringDecoder._se_v1("").intern();
        // These locals are fixed JSON keys and values reused by the payment, red packet and order
        // branches below, so rows built in different branches use the same keys.
        String sharedKey = StringDecoder._se_v1("").intern();
        String indexedKey = StringDecoder._se_v1("").intern();
        String detailKey = StringDecoder._se_v1("").intern();
        String labelKey = StringDecoder._se_v1("").intern();
        String dataExtra = StringDecoder._se_v1("").intern();
        String sharedValue = StringDecoder._se_v1("").intern();
        String amountKey = StringDecoder._se_v1("").intern();
        // Stays null here; only the group transfer branch at index 308 reads it, as the search
        // text when the intent is null.
        String defaultSearch = null;
        // Set only by the bill detail branch at index 181; the red packet records branch at index
        // 105 reads it while it is still null, because only one branch runs per call.
        JSONObject parsedDetail = null;
        // Every branch ends in a return or a throw, so no group of cases falls through into the
        // next one.
        switch (targetIndex) {
            case 0:
            case 14:
            case 20:
            case 53:
            case 64:
            case 122:
            case 230:
            case 267:
            case 324:
                // The security preferences are written before the fragment is built, and the page
                // name is stored as the source, so whatever reads that preference can tell the
                // nine page names mapped here apart.
                prepareGatSecurityQa(intent, target);
                return new GatSecurityActivity();
            case 1:
            case 39:
            case 93:
            case 160:
            case 221:
            case 222:
            case 223:
            case 358:
                // The info fragment first receives the raw page name as its mode, then the peer
                // extras; without a positive conversation id it keeps whatever peer it already
                // had.
                return applyChatPeerForQa(intent, new GatChatInfoActivity().setInitialModeForQa(target));
            case 2:
                {
                    // An empty line list and a no-op runnable give the detail screen inputs with
                    // no content; index 265 builds the same screen with a null runnable instead.
                    ArrayList<String> lines = new ArrayList<>();
                    Runnable groupCodeRunnable = () -> {};
                    String detailTitle = StringDecoder._se_v1("").intern();
                    String detailSubtitle = StringDecoder._se_v1("").intern();
                    return new GatCollectDetailActivity(detailTitle, detailSubtitle, lines, groupCodeRunnable);
                }
            case 3:
                // Buy coin pages open by mode: 3 gives 1, 92 gives 4, 188 gives 0, 227 gives 3,
                // 246 gives 5 and 404 gives 2; 131 also uses mode 0 and then schedules a notice,
                // while the sell-detail pages take a preview key from the page name.
                return new GatBuyCoinActivity().setInitialModeForQa(1);
            case 4:
                // Transfer in mode 0 with member group slice state 7; index 305 opens the same
                // state in read-only form.
                return new GatGroupTransferActivity(0).setMemberGroupSliceStateForQa(7);
            case 5:
                try {
                    GatGroupTransferActivity activity = new GatGroupTransferActivity(0);
                    // The member list comes only from the intent; malformed JSON lands in the
                    // catch, this returns null and the activity finishes.
                    String membersJson = intent.getStringExtra(StringDecoder._se_v1("").intern());
                    // The optional search text is passed through as read, so a missing extra
                    // passes null.
                    return activity.setMembersForQa(new JSONArray(membersJson))
                            .setInitialMemberSearchForQa(intent.getStringExtra(StringDecoder._se_v1("").intern()));
                } catch (JSONException e) {
                    return null;
                }
            case 6:
            case 94:
                try {
                    // One payload serves two pages; when the page name ends with a specific suffix
                    // the four arrays stay empty, giving a home screen with no rows and no
                    // exchange bills.
                    JSONObject homeData = new JSONObject();
                    JSONArray indexedRows = new JSONArray();
                    JSONArray singleRows = new JSONArray();
                    JSONArray mixedRows = new JSONArray();
                    JSONArray exchangeBills = new JSONArray();
                    if (!target.endsWith(StringDecoder._se_v1("").intern())) {
                        // Loop trace: indices 0, 1 and 2 produce amounts 121, 111 and 200 and a
                        // final numeric field of 100, 99 and 98, and each row's indexed key is a
                        // fixed prefix with the index appended.
                        int[] amounts = {121, 111, 200};
                        for (int index = 0; index < 3; index++) {
                            indexedRows.put(new JSONObject()
                                    .put(indexedKey, StringDecoder._se_v1("").intern() + index)
                                    .put(sharedKey, sharedValue)
                                    .put(rowKey, StringDecoder._se_v1("").intern())
                                    .put(amountKey,
                                            StringDecoder._se_v1("").intern() + amounts[index]
                                            + StringDecoder._se_v1("").intern())
                                    .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                                    .put(StringDecoder._se_v1("").intern(), sharedValue)
                                    .put(StringDecoder._se_v1("").intern(), 100 - index));
                        }
                        // A single row whose final numeric field is 102.
                        singleRows.put(new JSONObject()
                                .put(indexedKey, StringDecoder._se_v1("").intern())
                                .put(sharedKey, StringDecoder._se_v1("").intern())
                                .put(rowKey, StringDecoder._se_v1("").intern())
                                .put(amountKey, StringDecoder._se_v1("").intern())
                                .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                                .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                                .put(StringDecoder._se_v1("").intern(), 102));
                        // JSONArray.put stores the reference, so mixedRows holds the very object
                        // that singleRows holds; changing either later changes both.
                        mixedRows.put(singleRows.getJSONObject(0));
                        // The second mixed row has an empty amount string, unlike every other row
                        // built in this branch, and its final field is 101.
                        mixedRows.put(new JSONObject()
                                .put(indexedKey, StringDecoder._se_v1("").intern())
                                .put(sharedKey, StringDecoder._se_v1("").intern())
                                .put(rowKey, StringDecoder._se_v1("").intern())
                                .put(amountKey, "")
                                .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                                .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                                .put(StringDecoder._se_v1("").intern(), 101));
                        // Two exchange bills with final fields 100 and 99; they are passed
                        // separately through setExchangeBillsForQa, not inside the home data.
                        exchangeBills.put(new JSONObject()
                                .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                                .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                                .put(amountKey, StringDecoder._se_v1("").intern())
                                .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                                .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                                .put(StringDecoder._se_v1("").intern(), 100));
                        exchangeBills.put(new JSONObject()
                                .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                                .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                                .put(amountKey, StringDecoder._se_v1("").intern())
                                .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                                .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                                .put(StringDecoder._se_v1("").intern(), 99));
                    }
                    // indexedRows is attached under two different keys, so both sections hold the
                    // same array object.
                    homeData.put(StringDecoder._se_v1("").intern(), indexedRows)
                            .put(StringDecoder._se_v1("").intern(), indexedRows)
                            .put(StringDecoder._se_v1("").intern(), singleRows)
                            .put(StringDecoder._se_v1("").intern(), mixedRows);
                    GatPaymentActivity activity = new GatPaymentActivity();
                    // The home data is nested one level under its own key before it is handed to
                    // the payment fragment.
                    activity.setPaymentHomeForQa(new JSONObject()
                            .put(StringDecoder._se_v1("").intern(), homeData));
                    activity.setExchangeBillsForQa(exchangeBills);
                    return activity;
                } catch (JSONException e) {
                    // Unlike the member list branch, a JSON failure here is rethrown as
                    // IllegalStateException and crashes the launch instead of returning null.
                    throw new IllegalStateException(e);
                }
            case 7:
                // Transfer pages open by mode: 7 gives 0, 143 gives 1 and 193 gives 2; 62, 181 and
                // 293 use mode 3 and add snapshot or bill data.
                return new GatTransferActivity().setInitialModeForQa(0);
            case 8:
            case 18:
            case 243:
            case 254:
            case 374:
            case 375:
            case 407:
                // The group info fragment receives the page name itself as its mode, so these
                // seven names select their views inside that fragment.
                return new GatGroupInfoActivity().setInitialModeForQa(target);
            case 9:
            case 19:
                // The friends preferences are written first, with this page name deciding one of
                // the stored flags, and then subpage 1 opens.
                prepareGatFriendsQa(intent, target);
                return new GatFriendSubpageActivity(1);
            case 10:
            case 31:
            case 80:
            case 164:
            case 168:
            case 183:
            case 340:
            case 359:
                // The chat list preferences, including a title and a timestamp, are written before
                // the tabs fragment opens on tab 0.
                prepareGatChatListQa(intent, target);
                return new MainTabsActivity().setInitialTab(0);
            case 11:
            case 55:
            case 203:
            case 247:
            case 264:
                // substring(12) drops the first 12 characters of the page name and passes the rest
                // as the preview key; a page routed here needs at least 12 characters or
                // StringIndexOutOfBoundsException is thrown.
                return new GatRechargeWithdrawActivity().setWithdrawalPreviewForQa(target.substring(12));
            case 12:
                // Payment pages opened by constructor argument: 12 gives 24, 34 gives 3, 97 gives
                // 22, 111 gives 21, 117 gives 1, 190 gives 2, 202 gives 4, 224 gives 25, 316 gives
                // 0, 333 gives 26, 401 gives 27, 402 gives 23 and 408 gives 20; 257 uses the
                // no-argument constructor and 330 adds bill rows to mode 20.
                return new GatPaymentActivity(24);
            case 13:
                // Mall pages open by mode: 13 gives 2, 174 and 263 give 0, 184 gives 4, 237 gives
                // 5, 315 gives 3 and 332 gives 1.
                return new GatMallActivity().setInitialModeForQa(2);
            case 15:
            case 76:
            case 136:
            case 141:
            case 189:
            case 195:
            case 197:
            case 213:
            case 225:
            case 234:
            case 236:
            case 336:
            case 366:
                // The constructor flag is true only for four specific page names; the panel is
                // then chosen from the full page name, and the peer extras are applied last.
                return applyChatPeerForQa(intent,
                        new GatChatActivity(StringDecoder._se_v1("").intern().equals(target)
                        || StringDecoder._se_v1("").intern().equals(target)
                        || StringDecoder._se_v1("").intern().equals(target)
                        || StringDecoder._se_v1("").intern().equals(target)).setInitialPanelForQa(target));
            case 16:
            case 42:
            case 61:
            case 69:
            case 151:
            case 173:
                // The lock preferences store the page name as the source before the lock password
                // screen is built.
                prepareGatLockQa(intent, target);
                return new GatLockPasswordActivity();
            case 17:
            case 68:
            case 71:
            case 121:
            case 165:
            case 274:
            case 371:
                // The account security preferences get a reason text picked per page unless the
                // intent supplies one.
                prepareGatAccountSecurityQa(intent, target);
                return new GatAccountSecurityActivity();
            case 21:
                prepareGatFriendsQa(intent, target);
                return new GatFriendSubpageActivity(0);
            case 22:
            case 29:
            case 36:
            case 37:
            case 38:
            case 47:
            case 67:
            case 75:
            case 98:
            case 99:
            case 100:
            case 102:
            case 103:
            case 128:
            case 155:
            case 156:
            case 158:
            case 163:
            case 166:
            case 176:
            case 178:
            case 179:
            case 180:
            case 186:
            case 211:
            case 216:
            case 232:
            case 241:
            case 249:
            case 252:
            case 262:
            case 313:
            case 325:
            case 331:
            case 335:
            case 363:
            case 364:
            case 376:
            case 380:
                // All these pages go through GatNativeChatPreview.create with the page name; the
                // groups starting at indices 23, 66 and 133 call it the same way.
                return GatNativeChatPreview.create(this, target);
            case 23:
            case 135:
            case 235:
            case 290:
                return GatNativeChatPreview.create(this, target);
            case 24:
            case 106:
            case 196:
                // Assistant pages open by state: 24, 106 and 196 give 6, 182 gives 0, and 198, 327
                // and 384 give 5.
                return new GatAocaiAssistantActivity().setInitialStateForQa(6);
            case 25:
            case 170:
            case 219:
            case 229:
            case 309:
                // The group chat's long-press mode is named by the page itself.
                return new GatGroupChatActivity().setInitialLongPressModeForQa(target);
            case 26:
            case 27:
            case 40:
            case 45:
            case 46:
            case 51:
            case 72:
            case 134:
            case 187:
            case 194:
            case 242:
            case 276:
            case 318:
            case 365:
                // Pages that start with neither of two prefixes get a long-press mode; pages with
                // either prefix are treated as an initial state, both keyed by the full page name.
                if (!target.startsWith(StringDecoder._se_v1("").intern())
                        && !target.startsWith(StringDecoder._se_v1("").intern())) {
                    return new GatGroupChatActivity().setInitialLongPressModeForQa(target);
                }
                return new GatGroupChatActivity().setInitialStateForQa(target);
            case 28:
            case 35:
            case 113:
            case 210:
                prepareGatFriendsQa(intent, target);
                // The friends preferences are written, then the tabs fragment opens on tab 4.
                return new MainTabsActivity().setInitialTab(4);
            case 30:
            case 77:
            case 273:
            case 289:
            case 406:
                // Builds a chat whose peer key comes from the page name and whose peer details
                // come from extras; see createRealChatForQa.
                return createRealChatForQa(intent, target);
            case 32:
            case 109:
            case 118:
            case 204:
            case 277:
                // The same 12-character prefix strip as the withdrawal previews, passed to the
                // sell detail state.
                return new GatBuyCoinActivity().setSellDetailStateForQa(target.substring(12));
            case 33:
            case 41:
            case 63:
            case 104:
            case 172:
            case 337:
                // Builds a group chat with id, context and title from extras and fixed fallbacks;
                // see createRealGroupChatForQa.
                return createRealGroupChatForQa(intent, target);
            case 34:
                return new GatPaymentActivity(3);
            case 43:
            case 108:
            case 403:
                // Three page names open the plain group creation screen.
                return new GatGroupCreateActivity();
            case 44:
            case 339:
                // Real name authentication pages: 44 and 339 use the no-argument constructor, 130
                // opens mode 1 and 338 mode 0, both of these in preview form.
                return new GatRealNameAuthActivity();
            case 48:
            case 354:
                {
                    // Mode 0 is Context.MODE_PRIVATE. The stored flag is true when the intent is
                    // null or lacks the boolean extra, and false only when that extra is
                    // explicitly false.
                    SharedPreferences.Editor editor = getSharedPreferences(StringDecoder._se_v1("").intern(), 0).edit();
                    boolean value = intent == null
                            || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
                    // apply publishes the value in memory before the fragment is returned, so a
                    // read during the device management screen's creation sees it while the disk
                    // write may still be pending.
                    editor.putBoolean(StringDecoder._se_v1("").intern(), value).apply();
                    return new GatDeviceManagementActivity();
                }
            case 49:
            case 370:
                {
                    // Mode 28 is used for group packets and 27 for single ones, unless the page is
                    // the one name that lets GatNativeChat.redPacketInitialMode pick the mode from
                    // the packet itself.
                    int defaultMode = 28;
                    try {
                        String packetJson = intent.getStringExtra(dataExtra);
                        // The packet JSON comes from the data extra; malformed JSON goes to the
                        // catch below and is rethrown as IllegalStateException.
                        JSONObject redPacket = new JSONObject(packetJson);
                        JSONArray entries = redPacket.optJSONArray(StringDecoder._se_v1("").intern());
                        if (entries != null) {
                            // Entries whose boolean field is true get the current account's client
                            // user id written in, so those entries carry the signed-in account's
                            // id before the packet is applied.
                            for (int index = 0; index < entries.length(); index++) {
                                JSONObject entry = entries.optJSONObject(index);
                                if (entry != null
                                        && entry.optBoolean(StringDecoder._se_v1("").intern(), false)) {
                                    entry.put(StringDecoder._se_v1("").intern(),
                                            UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId());
                                }
                            }
                        }
                        // Treated as a group packet when the extra is absent.
                        boolean groupPacket = intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
                        // Worked case: groupPacket false gives 27, true gives 28.
                        int fallbackMode = !groupPacket ? 27 : defaultMode;
                        int mode = StringDecoder._se_v1("").intern().equals(target)
                                ? GatNativeChat.redPacketInitialMode(groupPacket,
                                intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true), redPacket,
                                UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId()) : fallbackMode;
                        GatRedPacketActivity activity = new GatRedPacketActivity(mode).setReadOnlyPreviewForQa();
                        // Group packets get a fixed group context with group id 0 and a member
                        // count of 10.
                        if (groupPacket) {
                            activity.setGroupContext(StringDecoder._se_v1("").intern(), 0L, StringDecoder._se_v1("").intern(), 10);
                        }
                        // The parsed packet, with the ids filled in above, is applied last.
                        activity.applyRedPacket(redPacket);
                        return activity;
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            case 50:
                return new GatOnlineRechargeActivity().setInitialModeForQa(1);
            case 52:
            case 54:
            case 58:
            case 120:
            case 124:
            case 150:
            case 167:
            case 201:
            case 256:
            case 258:
            case 294:
            case 372:
                // Voice call pages pass their own name as the initial state, so twelve names map
                // to states inside that one fragment.
                return new GatVoiceCallActivity().setInitialStateForQa(target);
            case 56:
            case 319:
            case 320:
            case 321:
            case 369:
            case 382:
            case 396:
                // Only the exchange hall reason preference is written, from the page name alone,
                // then the tabs fragment opens on tab 3.
                prepareGatExchangeHallQa(target);
                return new MainTabsActivity().setInitialTab(3);
            case 57:
            case 177:
                {
                    // The raw data extra is copied into the fragment's arguments under a fixed
                    // key; this relies on the fragment returned by create already having an
                    // arguments bundle.
                    ChatActivity fragment = GatNativeChatPreview.create(this, target);
                    fragment.getArguments()
                            .putString(StringDecoder._se_v1("").intern(), intent.getStringExtra(dataExtra));
                    return fragment;
                }
            case 59:
            case 217:
                // The boolean given to setGroupMemberForQa is true when the page name ends with a
                // fixed suffix.
                return new GatPersonalInfoActivity(1, 920387028241L)
                        .setGroupMemberForQa(target.endsWith(StringDecoder._se_v1("").intern()));
            case 60:
            case 65:
            case 79:
            case 112:
            case 127:
            case 162:
            case 328:
                // The settings preferences are written with a subtitle picked per page before the
                // settings screen is built.
                prepareGatSettingsQa(intent, target);
                return new GatSettingsActivity();
            case 62:
                // Transfer in mode 3 with a snapshot: four values come from intent extras and may
                // be null, and the last two are fixed strings.
                return new GatTransferActivity().setInitialModeForQa(3)
                        .setTransferSnapshot(intent.getStringExtra(StringDecoder._se_v1("").intern()),
                        intent.getStringExtra(StringDecoder._se_v1("").intern()),
                        intent.getStringExtra(StringDecoder._se_v1("").intern()),
                        intent.getStringExtra(StringDecoder._se_v1("").intern()),
                        StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            case 66:
            case 78:
                return GatNativeChatPreview.create(this, target);
            case 70:
            case 157:
                // Two pages open the balance conversion screen with no data; index 119 of the
                // shared data branch fills it with a summary instead.
                return new GatBalanceConversionActivity();
            case 73:
            case 299:
                // Group context comes from extras through createMemberGroupRedPacketForQa, with
                // initial mode 7 and read-only form.
                return createMemberGroupRedPacketForQa(intent, 7).setReadOnlyPreviewForQa();
            case 74:
                // Binding account pages open by constructor argument: 74 gives 1, 123 gives 0, 125
                // gives 2, 148 gives 3 and 149 gives 4.
                return new GatBindingAccountActivity(1);
            case 81:
                try {
                    JSONObject summary = new JSONObject();
                    // The first field uses the extra only when it is present, otherwise a fixed
                    // string, and the integer field below defaults to 3.
                    summary.put(StringDecoder._se_v1("").intern(),
                            intent.hasExtra(StringDecoder._se_v1("").intern())
                            ? intent.getStringExtra(StringDecoder._se_v1("").intern())
                            : StringDecoder._se_v1("").intern());
                    summary.put(labelKey, StringDecoder._se_v1("").intern());
                    summary.put(StringDecoder._se_v1("").intern(),
                            intent.getIntExtra(StringDecoder._se_v1("").intern(), 3));
                    summary.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    summary.put(StringDecoder._se_v1("").intern(),
                            intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false));
                    GatChatListActivity activity = new GatChatListActivity().setPaymentSummaryForQa(summary);
                    // When this flag is set, the summary set at construction is replaced with
                    // null, giving a screen with no summary from the same page name.
                    if (intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false)) {
                        activity.setPaymentSummaryForQa(null);
                    }
                    return activity;
                } catch (JSONException e) {
                    // A JSON failure returns null and the activity finishes.
                    return null;
                }
            case 82:
                // Assistant pages in states 1 to 4 follow: 85 and 295 give 1, 86 and 357 give 2,
                // 87 and 361 give 3, 88 and 215 give 4; this page uses the default constructor and
                // 208 sets a variant instead.
                return new GatAocaiAssistantActivity();
            case 83:
                // Preview pages open by constructor argument: 83 gives 2, 209 gives 3 and 266
                // gives 1.
                return new GatYingCaiBaoActivity(2).setQaPreview(true);
            case 84:
            case 268:
            case 275:
            case 360:
                // The collect preferences store a reason for two page names and an empty reason
                // for the other two before the collect screen opens.
                prepareGatCollectQa(intent, target);
                return new GatCollectActivity();
            case 85:
            case 295:
                return new GatAocaiAssistantActivity().setInitialStateForQa(1);
            case 86:
            case 357:
                return new GatAocaiAssistantActivity().setInitialStateForQa(2);
            case 87:
            case 361:
                return new GatAocaiAssistantActivity().setInitialStateForQa(3);
            case 88:
            case 215:
                return new GatAocaiAssistantActivity().setInitialStateForQa(4);
            case 89:
            case 388:
                // Second assistant screen states: 89 and 388 give 3, 101 and 385 give 0, 145 and
                // 391 give 6, 185, 392 and 398 give 7, 214 and 390 give 5, 250 and 389 give 4, 260
                // and 386 give 1, 387 and 400 give 2; 399 uses the default constructor.
                return new GatYataiAssistantActivity().setInitialStateForQa(3);
            case 90:
                return new GatOnlineRechargeActivity().setInitialModeForQa(8);
            case 91:
                // The collect detail fragment comes from a factory in GatCollectQa; index 231 uses
                // its list factory.
                return GatCollectQa.detail();
            case 92:
                return new GatBuyCoinActivity().setInitialModeForQa(4);
            case 95:
            case 395:
                // Service pages pass their own name as the initial state.
                return new GatServiceActivity().setInitialStateForQa(target);
            case 96:
                return new GatExchangeHallActivity().setOwnSellOrderForQa();
            case 97:
                return new GatPaymentActivity(22);
            case 101:
            case 385:
                return new GatYataiAssistantActivity().setInitialStateForQa(0);
            case 105:
                try {
                    // Records are optional: with the extra, two nested objects are read from it by
                    // key; without it, both record arguments are null because parsedDetail has not
                    // been set in this branch.
                    JSONObject records;
                    if (intent.hasExtra(StringDecoder._se_v1("").intern())) {
                        String recordsJson = intent.getStringExtra(StringDecoder._se_v1("").intern());
                        records = new JSONObject(recordsJson);
                    } else {
                        records = null;
                    }
                    // Mode 31 when the boolean extra is true, otherwise 30.
                    int mode = intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false) ? 31 : 30;
                    GatRedPacketActivity activity = new GatRedPacketActivity(mode)
                            .setRecordsForQa(records == null ? null
                            : records.optJSONObject(StringDecoder._se_v1("").intern()),
                            records != null
                            ? records.optJSONObject(StringDecoder._se_v1("").intern()) : parsedDetail,
                            intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false));
                    // Group context with member count 4 is added only when a second boolean extra
                    // is true.
                    if (intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false)) {
                        activity.setGroupContext(StringDecoder._se_v1("").intern(), 0L, StringDecoder._se_v1("").intern(), 4);
                    }
                    return activity;
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            case 107:
                return new GatOnlineRechargeActivity().setInitialModeForQa(4);
            case 110:
                return new GatOnlineRechargeActivity().setInitialModeForQa(2);
            case 111:
                return new GatPaymentActivity(21);
            case 114:
                // Real name change pages open by constructor argument: 114 gives 3, 140 gives 0,
                // 159 gives 1 and 169 gives 2, all in preview form.
                return new GatAccountRealNameChangeActivity(3).setQaPreview(true);
            case 115:
                return new GatExchangeHallActivity().setInitialModeForQa(0);
            case 116:
            case 410:
                return new GatOnlineRechargeActivity(1);
            case 117:
                return new GatPaymentActivity(1);
            case 119:
            case 240:
            case 269:
                try {
                    // One data extra feeds three screens chosen by exact page name; the group
                    // notice screen is the fallback and also reads two permission booleans from
                    // the data, each false when absent.
                    String json = intent.getStringExtra(dataExtra);
                    JSONObject data = new JSONObject(json);
                    if (StringDecoder._se_v1("").intern().equals(target)) {
                        return new GatBalanceConversionActivity().setSummaryForQa(data);
                    }
                    if (StringDecoder._se_v1("").intern().equals(target)) {
                        return new GatSystemMessagesActivity().setMessagesForQa(data);
                    }
                    return new GatGroupNoticeActivity().setNoticesForQa(data)
                            .setCanManageNotices(data.optBoolean(StringDecoder._se_v1("").intern(), false))
                            .setDeleteOnlyNotices(data.optBoolean(StringDecoder._se_v1("").intern(), false));
                } catch (Exception e) {
                    // Any failure, including a missing or malformed extra, is rethrown as
                    // IllegalArgumentException with a fixed message and the original cause
                    // attached.
                    String message = StringDecoder._se_v1("").intern();
                    throw new IllegalArgumentException(message, e);
                }
            case 123:
                return new GatBindingAccountActivity(0);
            case 125:
                return new GatBindingAccountActivity(2);
            case 126:
                try {
                    GatGroupInfoActivity activity = new GatGroupInfoActivity();
                    String json = intent.getStringExtra(dataExtra);
                    // The group profile comes only from the data extra, with the same rethrow on
                    // failure as the branch above.
                    return activity.setGroupProfileForQa(new JSONObject(json));
                } catch (Exception e) {
                    String message = StringDecoder._se_v1("").intern();
                    throw new IllegalArgumentException(message, e);
                }
            case 129:
                return new GatGroupManagementActivity();
            case 130:
                return new GatRealNameAuthActivity(1).setQaPreview(true);
            case 131:
                {
                    GatBuyCoinActivity activity = new GatBuyCoinActivity().setInitialModeForQa(0);
                    // Scheduled 700 ms later on the UI thread, so the notice call runs after this
                    // method has returned and the fragment has been pushed, not while it is being
                    // built.
                    AndroidUtilities.runOnUIThread(activity::showPaymentProofNoticeForQa, 700L);
                    return activity;
                }
            case 132:
                return new GatOnlineRechargeActivity().setInitialModeForQa(6);
            case 133:
                return GatNativeChatPreview.create(this, target);
            case 137:
                return new GatChatActivity(false).setFinanceOrderCardForQa();
            case 138:
                // Recharge and withdraw pages open by mode: 138 gives 1, 212 gives 2, 259 gives 3,
                // 261 gives 4 and 323 gives 0.
                return new GatRechargeWithdrawActivity().setInitialModeForQa(1);
            case 139:
            case 154:
                return new GatWalletPasswordActivity();
            case 140:
                return new GatAccountRealNameChangeActivity(0).setQaPreview(true);
            case 142:
            case 312:
            case 409:
                // Three pages share member list mode 1.
                return new GatGroupMembersActivity().setInitialModeForQa(1);
            case 143:
                return new GatTransferActivity().setInitialModeForQa(1);
            case 144:
                // A throwaway fragment that shows only a centered black text view and opens the
                // payment password dialog over it.
                return new BaseFragment() {
                    @Override
                    public View createView(Context context) {
                        TextView textView = new TextView(context);
                        textView.setText(StringDecoder._se_v1("").intern());
                        textView.setGravity(android.view.Gravity.CENTER);
                        textView.setTextColor(0xFF000000);
                        fragmentView = textView;
                        // post defers the dialog until the view is attached; the null check skips
                        // it when the fragment has no activity by then.
                        fragmentView.post(() -> {
                            if (getParentActivity() != null) {
                                // Both callbacks only rewrite the label: the first receives the
                                // entered password, the second runs without one.
                                showDialog(new GatPaymentPasswordDialog(getParentActivity(),
                                        password -> textView.setText(StringDecoder._se_v1("").intern()),
                                        () -> textView.setText(StringDecoder._se_v1("").intern())));
                            }
                        });
                        return fragmentView;
                    }
                };
            case 145:
            case 391:
                return new GatYataiAssistantActivity().setInitialStateForQa(6);
            case 146:
            case 147:
            case 233:
            case 270:
            case 271:
            case 272:
                // substring(13) strips a 13-character prefix, one more than the withdrawal and
                // sell detail pages, so these page names need at least 13 characters.
                return new GatGroupAnnouncementActivity().setPreviewForQa(target.substring(13));
            case 148:
                return new GatBindingAccountActivity(3);
            case 149:
                return new GatBindingAccountActivity(4);
            case 152:
                try {
                    // Builds a payment home with two boolean flags, three empty arrays and a list
                    // of five sample rows.
                    JSONObject home = new JSONObject();
                    home.put(StringDecoder._se_v1("").intern(), false);
                    home.put(StringDecoder._se_v1("").intern(), true);
                    JSONObject payload = new JSONObject();
                    payload.put(StringDecoder._se_v1("").intern(), new JSONArray());
                    payload.put(StringDecoder._se_v1("").intern(), new JSONArray());
                    payload.put(StringDecoder._se_v1("").intern(), new JSONArray());
                    JSONArray rows = new JSONArray();
                    // Loop trace: amounts become 100, 200, 300, 400 and 500 from index * 100 +
                    // 100, each wrapped in the same prefix and suffix, and every row's final
                    // numeric field is 1.
                    for (int index = 0; index < 5; index++) {
                        JSONObject row = new JSONObject();
                        row.put(indexedKey, StringDecoder._se_v1("").intern() + index);
                        row.put(sharedKey, sharedValue);
                        row.put(rowKey, StringDecoder._se_v1("").intern());
                        row.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                        row.put(amountKey,
                                StringDecoder._se_v1("").intern() + (index * 100 + 100)
                                + StringDecoder._se_v1("").intern());
                        row.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                        row.put(StringDecoder._se_v1("").intern(), sharedValue);
                        row.put(StringDecoder._se_v1("").intern(), 1);
                        rows.put(row);
                    }
                    payload.put(StringDecoder._se_v1("").intern(), rows);
                    home.put(StringDecoder._se_v1("").intern(), payload);
                    GatPaymentActivity activity = new GatPaymentActivity();
                    activity.setPaymentHomeForQa(home);
                    return activity;
                } catch (JSONException e) {
                    // A JSON failure returns null and the activity finishes.
                    return null;
                }
            case 153:
            case 373:
                // The invite preferences store a fixed source string rather than the page name,
                // then tab 5 opens; index 393 does the same with a different source string.
                prepareGatMineInviteQa(intent, StringDecoder._se_v1("").intern());
                return new MainTabsActivity().setInitialTab(5);
            case 159:
                return new GatAccountRealNameChangeActivity(1).setQaPreview(true);
            case 161:
                // The points address screen opens on tab 1; index 378 opens tab 0.
                return createPointsAddressFragment(1);
            case 169:
                return new GatAccountRealNameChangeActivity(2).setQaPreview(true);
            case 171:
            case 205:
            case 278:
            case 279:
            case 280:
            case 281:
            case 282:
            case 283:
            case 284:
            case 285:
            case 286:
            case 287:
            case 288:
            case 362:
                // One specific page name is mapped to a different fixed state; every other page
                // here passes its own name through unchanged.
                return new GatNumberPickerActivity()
                        .setInitialStateForQa(StringDecoder._se_v1("").intern().equals(target)
                        ? StringDecoder._se_v1("").intern() : requestedTarget);
            case 174:
            case 263:
                return new GatMallActivity().setInitialModeForQa(0);
            case 175:
            case 191:
                prepareGatMineQa(intent);
                // The same mine preferences as the parent path in addInitialFragments, but here
                // the tabs fragment is the target itself, not a parent.
                return new MainTabsActivity().setInitialTab(5);
            case 181:
                try {
                    GatTransferActivity activity = new GatTransferActivity().setInitialModeForQa(3);
                    // Bill detail is optional: without the extra parsedDetail stays null and
                    // setBillDetailForQa receives null.
                    if (intent.hasExtra(StringDecoder._se_v1("").intern())) {
                        String billJson = intent.getStringExtra(StringDecoder._se_v1("").intern());
                        parsedDetail = new JSONObject(billJson);
                    }
                    return activity.setBillDetailForQa(parsedDetail);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            case 182:
                return new GatAocaiAssistantActivity().setInitialStateForQa(0);
            case 184:
                return new GatMallActivity().setInitialModeForQa(4);
            case 185:
            case 392:
            case 398:
                return new GatYataiAssistantActivity().setInitialStateForQa(7);
            case 188:
                return new GatBuyCoinActivity().setInitialModeForQa(0);
            case 190:
                return new GatPaymentActivity(2);
            case 192:
                return new GatOnlineRechargeActivity().setInitialModeForQa(3);
            case 193:
                return new GatTransferActivity().setInitialModeForQa(2);
            case 198:
            case 327:
            case 384:
                return new GatAocaiAssistantActivity().setInitialStateForQa(5);
            case 199:
                return new GatExchangeHallActivity().setInitialModeForQa(1);
            case 200:
            case 317:
                prepareGatFriendsQa(intent, target);
                return new GatFriendSubpageActivity(2);
            case 202:
                return new GatPaymentActivity(4);
            case 206:
                // Points pages open by mode: 206 gives 2, 207 gives 4, 291 gives 1, 314 gives 0
                // and 379 gives 3.
                return new GatPointsActivity().setInitialModeForQa(2);
            case 207:
                return new GatPointsActivity().setInitialModeForQa(4);
            case 208:
                return new GatAocaiAssistantActivity()
                        .setAssistantVariant(StringDecoder._se_v1("").intern());
            case 209:
                return new GatYingCaiBaoActivity(3).setQaPreview(true);
            case 212:
                return new GatRechargeWithdrawActivity().setInitialModeForQa(2);
            case 214:
            case 390:
                return new GatYataiAssistantActivity().setInitialStateForQa(5);
            case 218:
                try {
                    // A read-only single packet in mode 27 whose only member is the signed-in
                    // account; one text field switches between two fixed values on a boolean
                    // extra.
                    GatRedPacketActivity activity = new GatRedPacketActivity(27).setReadOnlyPreviewForQa();
                    JSONObject redPacket = new JSONObject();
                    redPacket.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    redPacket.put(detailKey, StringDecoder._se_v1("").intern());
                    redPacket.put(StringDecoder._se_v1("").intern(),
                            intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false)
                            ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
                    redPacket.put(StringDecoder._se_v1("").intern(), true);
                    redPacket.put(StringDecoder._se_v1("").intern(), 1);
                    JSONObject member = new JSONObject();
                    member.put(StringDecoder._se_v1("").intern(),
                            UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId());
                    member.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    member.put(amountKey, StringDecoder._se_v1("").intern());
                    member.put(labelKey, StringDecoder._se_v1("").intern());
                    redPacket.put(StringDecoder._se_v1("").intern(), new JSONArray().put(member));
                    activity.applyRedPacket(redPacket);
                    return activity;
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            case 220:
                return new GatOnlineRechargeActivity().setInitialModeForQa(5);
            case 224:
                return new GatPaymentActivity(25);
            case 226:
            case 307:
                return new GatInviteCodeActivity(0).setInitialModeForQa(0);
            case 227:
                return new GatBuyCoinActivity().setInitialModeForQa(3);
            case 228:
                try {
                    // sent is true only when the string extra equals one fixed value; a missing
                    // extra gives false, and every field below that depends on it takes its second
                    // value.
                    boolean sent = StringDecoder._se_v1("").intern()
                            .equals(intent.getStringExtra(StringDecoder._se_v1("").intern()));
                    JSONObject order = new JSONObject();
                    order.put(StringDecoder._se_v1("").intern(),
                            StringDecoder._se_v1("").intern()
                            .equals(intent.getStringExtra(StringDecoder._se_v1("").intern()))
                            ? StringDecoder._se_v1("").intern() : sharedValue);
                    order.put(StringDecoder._se_v1("").intern(),
                            sent ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
                    order.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    order.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    order.put(amountKey, StringDecoder._se_v1("").intern());
                    order.put(detailKey, StringDecoder._se_v1("").intern());
                    order.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    order.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    order.put(labelKey, StringDecoder._se_v1("").intern());
                    // Two more status fields are added only when this boolean extra is absent or
                    // false, so setting it yields an order without them.
                    if (!intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false)) {
                        order.put(StringDecoder._se_v1("").intern(),
                                sent ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
                        order.put(StringDecoder._se_v1("").intern(),
                                sent ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
                    }
                    return new GatOnlineRechargeActivity().setOrderContextForQa(order);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            case 231:
                return GatCollectQa.list();
            case 237:
                return new GatMallActivity().setInitialModeForQa(5);
            case 238:
            case 297:
                {
                    prepareGatPersonalInfoQa(intent);
                    // The preferences are written before the mode is read; the mode is 1 or 2 for
                    // two named values of a string extra and 0 otherwise.
                    int mode = getPersonalInfoMode(intent);
                    return new GatPersonalInfoActivity(mode);
                }
            case 239:
                // Order detail pages open by constructor argument: 239 gives 1, 310 gives 3, 329
                // gives 2 and 377 gives 0; 248 builds a full response instead.
                return new GatOrderDetailActivity(1);
            case 244:
            case 311:
                return new GatInviteCodeActivity(1).setInitialModeForQa(1);
            case 245:
                return new GatChatActivity(false).setNativeMessageLayoutForQa();
            case 246:
                return new GatBuyCoinActivity().setInitialModeForQa(5);
            case 248:
                // The fragment is fully built by orderDetailClosureForQa, which reads its scenario
                // from the intent.
                return orderDetailClosureForQa(intent);
            case 250:
            case 389:
                return new GatYataiAssistantActivity().setInitialStateForQa(4);
            case 251:
            case 341:
                return new GatWalletEncryptActivity();
            case 253:
                return new GatNumberPickerActivity();
            case 255:
                return new GatOnlineRechargeActivity().setInitialModeForQa(0);
            case 257:
                return new GatPaymentActivity();
            case 259:
                return new GatRechargeWithdrawActivity().setInitialModeForQa(3);
            case 260:
            case 386:
                return new GatYataiAssistantActivity().setInitialStateForQa(1);
            case 261:
                return new GatRechargeWithdrawActivity().setInitialModeForQa(4);
            case 265:
                {
                    ArrayList<String> lines = new ArrayList<>();
                    String detailTitle = StringDecoder._se_v1("").intern();
                    String detailSubtitle = StringDecoder._se_v1("").intern();
                    // The same detail screen as index 2, but with a null runnable instead of a
                    // no-op one.
                    return new GatCollectDetailActivity(detailTitle, detailSubtitle, lines, null);
                }
            case 266:
                return new GatYingCaiBaoActivity(1).setQaPreview(true);
            case 291:
                return new GatPointsActivity().setInitialModeForQa(1);
            case 292:
            case 326:
            case 356:
                return new GatGroupNoticeActivity().setInitialModeForQa(target);
            case 293:
                {
                    // A transfer snapshot built entirely from fixed strings, unlike index 62 which
                    // reads four of them from extras.
                    GatTransferActivity activity = new GatTransferActivity().setInitialModeForQa(3);
                    String snapshotLabel = StringDecoder._se_v1("").intern();
                    String snapshotNote = StringDecoder._se_v1("").intern();
                    return activity.setTransferSnapshot(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                            StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), snapshotLabel, snapshotNote);
                }
            case 296:
            case 300:
                // The same as index 73 but with initial mode 8.
                return createMemberGroupRedPacketForQa(intent, 8).setReadOnlyPreviewForQa();
            case 298:
                {
                    // Mode 29 for single packets and 28 for group packets; the variant flag swaps
                    // several fixed strings in the context, the packet and the first member.
                    int defaultMode = 28;
                    try {
                        boolean groupPacket = intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
                        boolean variant = intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false);
                        int mode = !groupPacket ? 29 : defaultMode;
                        GatRedPacketActivity activity = new GatRedPacketActivity(mode).setReadOnlyPreviewForQa()
                                .setGroupContext(StringDecoder._se_v1("").intern(), 0L,
                                variant ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 10);
                        JSONObject redPacket = new JSONObject();
                        redPacket.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                        redPacket.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                        redPacket.put(StringDecoder._se_v1("").intern(),
                                variant ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
                        redPacket.put(detailKey, StringDecoder._se_v1("").intern());
                        redPacket.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                        // Worked case: a group packet stores 3 in this field and a single packet
                        // 10, while the next field is 3 either way.
                        redPacket.put(StringDecoder._se_v1("").intern(), groupPacket ? 3 : 10);
                        redPacket.put(StringDecoder._se_v1("").intern(), 3);
                        redPacket.put(StringDecoder._se_v1("").intern(), true);
                        JSONArray members = new JSONArray();
                        String[] memberValues = {variant
                                ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()};
                        String[] memberDetails = {StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                groupPacket ? StringDecoder._se_v1("").intern()
                                : StringDecoder._se_v1("").intern()};
                        for (int index = 0; index < 3; index++) {
                            JSONObject member = new JSONObject();
                            member.put(StringDecoder._se_v1("").intern(), memberValues[index]);
                            member.put(labelKey, StringDecoder._se_v1("").intern());
                            member.put(detailKey, memberDetails[index]);
                            // Member ids: index 0 gets the signed-in account's id, indices 1 and 2
                            // get -1 and -2.
                            member.put(StringDecoder._se_v1("").intern(),
                                    index == 0 ? UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId() : -index);
                            members.put(member);
                        }
                        redPacket.put(StringDecoder._se_v1("").intern(), members);
                        activity.applyRedPacket(redPacket);
                        return activity;
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            case 301:
                return new GatGroupChatActivity()
                        .setInitialStateForQa(StringDecoder._se_v1("").intern());
            case 302:
                return new GatGroupChatActivity()
                        .setInitialStateForQa(StringDecoder._se_v1("").intern());
            case 303:
                return new GatGroupInfoActivity()
                        .setInitialModeForQa(StringDecoder._se_v1("").intern());
            case 304:
                return new GatGroupInfoActivity()
                        .setInitialModeForQa(StringDecoder._se_v1("").intern());
            case 305:
                // The same slice state as index 4, but read-only.
                return new GatGroupTransferActivity(0).setMemberGroupSliceStateForQa(7).setReadOnlyPreviewForQa();
            case 306:
                // Mode 1 with a fixed target pair, slice state 8 and read-only form.
                return new GatGroupTransferActivity(1)
                        .setTarget(StringDecoder._se_v1("").intern(),
                        StringDecoder._se_v1("").intern()).setMemberGroupSliceStateForQa(8)
                        .setReadOnlyPreviewForQa();
            case 308:
                // Every extra is guarded against a null intent: strings fall back to null, the
                // group id to 1001, and the search text to defaultSearch, which is null.
                return new GatGroupTransferActivity(0)
                        .setGroupContext(intent != null
                        ? intent.getStringExtra(StringDecoder._se_v1("").intern()) : null,
                        intent != null
                        ? intent.getLongExtra(StringDecoder._se_v1("").intern(), 1001L) : 1001L,
                        intent != null
                        ? intent.getStringExtra(StringDecoder._se_v1("").intern()) : null)
                        .setInitialMemberSearchForQa(intent != null
                        ? intent.getStringExtra(StringDecoder._se_v1("").intern()) : defaultSearch);
            case 310:
                return new GatOrderDetailActivity(3);
            case 314:
                return new GatPointsActivity().setInitialModeForQa(0);
            case 315:
                return new GatMallActivity().setInitialModeForQa(3);
            case 316:
                return new GatPaymentActivity(0);
            case 322:
                return new GatChatActivity(false).setTransferCardForQa(StringDecoder._se_v1("").intern());
            case 323:
                return new GatRechargeWithdrawActivity().setInitialModeForQa(0);
            case 329:
                return new GatOrderDetailActivity(2);
            case 330:
                try {
                    GatPaymentActivity activity = new GatPaymentActivity(20);
                    String rowsJson = intent.getStringExtra(StringDecoder._se_v1("").intern());
                    // The bill rows come only from the intent, and a parse failure is rethrown as
                    // IllegalStateException.
                    return activity.setBillRowsForQa(new JSONArray(rowsJson));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            case 332:
                return new GatMallActivity().setInitialModeForQa(1);
            case 333:
                return new GatPaymentActivity(26);
            case 334:
                try {
                    GatChatListActivity activity = new GatChatListActivity();
                    String remarksJson = intent.getStringExtra(StringDecoder._se_v1("").intern());
                    // The remark rows come only from the intent, and a parse failure returns null.
                    return activity.setRemarkRowsForQa(new JSONArray(remarksJson));
                } catch (JSONException e) {
                    return null;
                }
            case 338:
                return new GatRealNameAuthActivity(0).setQaPreview(true);
            case 342:
                // Indices 342 to 353 open red packet modes 20 to 31 in order, except 343, which
                // also reads group context through createMemberGroupRedPacketForQa with mode 21.
                return new GatRedPacketActivity().setInitialModeForQa(20);
            case 343:
                return createMemberGroupRedPacketForQa(intent, 21);
            case 344:
                return new GatRedPacketActivity().setInitialModeForQa(22);
            case 345:
                return new GatRedPacketActivity().setInitialModeForQa(23);
            case 346:
                return new GatRedPacketActivity().setInitialModeForQa(24);
            case 347:
                return new GatRedPacketActivity().setInitialModeForQa(25);
            case 348:
                return new GatRedPacketActivity().setInitialModeForQa(26);
            case 349:
                return new GatRedPacketActivity().setInitialModeForQa(27);
            case 350:
                return new GatRedPacketActivity().setInitialModeForQa(28);
            case 351:
                return new GatRedPacketActivity().setInitialModeForQa(29);
            case 352:
                return new GatRedPacketActivity().setInitialModeForQa(30);
            case 353:
                return new GatRedPacketActivity().setInitialModeForQa(31);
            case 355:
                // A throwaway fragment that shows the notification permission dialog once its
                // empty FrameLayout is attached and still has an activity.
                return new BaseFragment() {
                    @Override
                    public View createView(Context context) {
                        fragmentView = new FrameLayout(context);
                        fragmentView.post(() -> {
                            if (getParentActivity() != null) {
                                showDialog(new NotificationPermissionDialog(getParentActivity(), true, null));
                            }
                        });
                        return fragmentView;
                    }
                };
            case 367:
                return new GatAddFriendActivity();
            case 368:
                return new GatGroupTransferActivity(1);
            case 377:
                return new GatOrderDetailActivity(0);
            case 378:
                return createPointsAddressFragment(0);
            case 379:
                return new GatPointsActivity().setInitialModeForQa(3);
            case 381:
                return new GatOnlineRechargeActivity().setInitialModeForQa(9);
            case 383:
                return new GatOnlineRechargeActivity().setInitialModeForQa(7);
            case 387:
            case 400:
                return new GatYataiAssistantActivity().setInitialStateForQa(2);
            case 393:
                prepareGatMineInviteQa(intent, StringDecoder._se_v1("").intern());
                return new MainTabsActivity().setInitialTab(5);
            case 394:
                return new GatGroupChatActivity().setNativeMessageLayoutForQa();
            case 397:
                try {
                    // Group context with member count 4; the recipient list comes from an intent
                    // extra, and a parse failure returns null.
                    GatRedPacketActivity activity = new GatRedPacketActivity(7)
                            .setGroupContext(StringDecoder._se_v1("").intern(), 0L, StringDecoder._se_v1("").intern(), 4);
                    String membersJson = intent.getStringExtra(StringDecoder._se_v1("").intern());
                    return activity.setRecipientMembersForQa(new JSONArray(membersJson));
                } catch (JSONException e) {
                    return null;
                }
            case 399:
                return new GatYataiAssistantActivity();
            case 401:
                return new GatPaymentActivity(27);
            case 402:
                return new GatPaymentActivity(23);
            case 404:
                return new GatBuyCoinActivity().setInitialModeForQa(2);
            case 405:
                return new GatChatActivity(true).setPhoneCallHistoryForQa();
            case 408:
                return new GatPaymentActivity(20);
            // Reached for targetIndex -1 and for any index not listed; the caller then finishes
            // the activity.
            default:
                return null;
        }
    }

    /**
     * The tab index is passed straight through as the initial mode.
     */
    private GatPointsAddressActivity createPointsAddressFragment(int initialTab) {
        return new GatPointsAddressActivity().setInitialModeForQa(initialTab);
    }

    /**
     * Removes three fixed substrings from the page name to get a peer key, uses that key to pick a
     * one-to-one or group chat and its initial panel, and then applies the peer extras through
     * applyChatPeerForQa.
     */
    private GatChatActivity createRealChatForQa(android.content.Intent intent, String chatPeer) {
        // A null page name is replaced by a fixed default; otherwise each replace removes every
        // occurrence of its substring, one after another.
        String qaPeer = chatPeer == null ? StringDecoder.decodeString("").intern() : chatPeer
                .replace(StringDecoder.decodeString("").intern(), "")
                .replace(StringDecoder.decodeString("").intern(), "")
                .replace(StringDecoder.decodeString("").intern(), "");
        // Group mode only when the stripped key equals one of two fixed names.
        boolean groupChat = StringDecoder.decodeString("").intern().equals(qaPeer)
                || StringDecoder.decodeString("").intern().equals(qaPeer);
        GatChatActivity activity = new GatChatActivity(groupChat);
        activity.setInitialPanelForRealDebug(qaPeer);
        // Focus is requested for two exact page names, compared before stripping, or when a
        // boolean extra is true; && binds tighter than ||, so the null check guards only the extra
        // lookup.
        activity.setFocusInputOnCreateForQa(StringDecoder.decodeString("").intern().equals(chatPeer)
                || StringDecoder.decodeString("").intern().equals(chatPeer)
                || intent != null && intent.getBooleanExtra(StringDecoder.decodeString("").intern(), false));
        return applyChatPeerForQa(intent, activity);
    }

    /**
     * Removes the same three substrings as createRealChatForQa, then takes the group id, context
     * and title from extras, each with a fixed fallback.
     */
    private GatGroupChatActivity createRealGroupChatForQa(android.content.Intent intent, String chatPeer) {
        String qaPeer = chatPeer == null ? StringDecoder.decodeString("").intern() : chatPeer
                .replace(StringDecoder.decodeString("").intern(), "")
                .replace(StringDecoder.decodeString("").intern(), "")
                .replace(StringDecoder.decodeString("").intern(), "");
        // Four alternative keys are tried, and the first positive value wins.
        long groupId = getQaLongExtra(intent,
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern());
        // Worked case: no id extra gives 0 here, which becomes 1001.
        if (groupId <= 0) {
            groupId = 1001L;
        }
        String groupContext = getQaStringExtra(intent,
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern());
        // Worked case: with no context extra and group id 1001, the context becomes a fixed prefix
        // followed by "1001".
        if (TextUtils.isEmpty(groupContext)) {
            groupContext = StringDecoder.decodeString("").intern() + groupId;
        }
        String groupTitle = getQaStringExtra(intent,
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern());
        if (TextUtils.isEmpty(groupTitle)) {
            groupTitle = StringDecoder.decodeString("").intern();
        }
        return new GatGroupChatActivity()
                .setGroupContext(groupContext, groupId, groupTitle)
                .setInitialPanelForRealDebug(qaPeer);
    }

    /**
     * Fills in the group context for a red packet from extras, using the same id, context and
     * title fallbacks as createRealGroupChatForQa plus a member count.
     */
    private GatRedPacketActivity createMemberGroupRedPacketForQa(Intent intent, int initialMode) {
        long groupId = getQaLongExtra(intent,
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern());
        if (groupId <= 0L) {
            groupId = 1001L;
        }
        String groupContext = getQaStringExtra(intent,
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern());
        if (TextUtils.isEmpty(groupContext)) {
            groupContext = StringDecoder.decodeString("").intern() + groupId;
        }
        String groupTitle = getQaStringExtra(intent,
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern());
        if (TextUtils.isEmpty(groupTitle)) {
            groupTitle = StringDecoder.decodeString("").intern();
        }
        // The count is a long narrowed to int with no bounds check: an absent extra gives 0, and a
        // value of 4294967297 would wrap to 1.
        int memberCount = (int) getQaLongExtra(intent,
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern());
        return new GatRedPacketActivity(initialMode)
                .setGroupContext(groupContext, groupId, groupTitle, memberCount);
    }

    /**
     * Treats both null and the empty string as missing.
     */
    private String defaultString(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Returns 1 or 2 for two recognised values of one string extra, and 0 for anything else,
     * including a null intent or a missing extra.
     */
    private int getPersonalInfoMode(Intent intent) {
        String mode = intent == null ? null : intent.getStringExtra(StringDecoder.decodeString("").intern());
        if (StringDecoder.decodeString("").intern().equals(mode)) {
            return 1;
        }
        if (StringDecoder.decodeString("").intern().equals(mode)) {
            return 2;
        }
        return 0;
    }

    // Returns the first positive value among the given extras, whether stored as a number or as numeric text.
    private long getQaLongExtra(android.content.Intent intent, String... keys) {
        // A null intent or a null key array gives 0, the same result as not found.
        if (intent == null || keys == null) {
            return 0L;
        }
        for (String key : keys) {
            // Empty keys are skipped, and each key that is present is tried in three ways before
            // the next key is looked at.
            if (!TextUtils.isEmpty(key) && intent.hasExtra(key)) {
                // Reading the raw value first catches Integer and other Number extras, which
                // getLongExtra would report as the default because the stored type is not Long.
                Object extraValue = intent.getExtras() == null ? null : intent.getExtras().get(key);
                if (extraValue instanceof Number) {
                    long value = ((Number) extraValue).longValue();
                    if (value > 0L) {
                        return value;
                    }
                }
                long longValue = intent.getLongExtra(key, 0L);
                if (longValue > 0L) {
                    return longValue;
                }
                // Text is trimmed before parsing. Worked case: " 42 " gives 42, while "0", "-3" or
                // "abc" fall through to the next key, the last through the swallowed
                // NumberFormatException.
                String stringValue = intent.getStringExtra(key);
                if (!TextUtils.isEmpty(stringValue)) {
                    try {
                        long parsedValue = Long.parseLong(stringValue.trim());
                        if (parsedValue > 0L) {
                            return parsedValue;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // 0 means no key held a positive value.
        return 0L;
    }

    private String getQaPage(Intent intent) {
        // Missing or empty page names fall back to a fixed default, so the result is never null.
        String page = intent == null ? null : intent.getStringExtra(StringDecoder.decodeString("").intern());
        page = TextUtils.isEmpty(page) ? StringDecoder.decodeString("").intern() : page;
        // Trimming and lowercasing with Locale.US make the lookup case-insensitive and the same on
        // every device locale, for example one using the Turkish dotless i; it also means a name
        // containing uppercase letters in createFragment could never match.
        return page.trim().toLowerCase(Locale.US);
    }

    /**
     * Returns the first non-empty string among the keys, or an empty string, never null; a key
     * holding a non-string value yields null from getStringExtra and is skipped.
     */
    private String getQaStringExtra(android.content.Intent intent, String... keys) {
        if (intent == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            if (!TextUtils.isEmpty(key) && intent.hasExtra(key)) {
                String value = intent.getStringExtra(key);
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
        }
        return "";
    }

    /**
     * The gate checked in onCreate and onNewIntent: debug builds, or a build whose package name
     * equals one fixed string.
     */
    private boolean isQaAllowed() {
        return BuildVars.DEBUG_VERSION || StringDecoder.decodeString("").intern()
                .equals(getPackageName());
    }

    /**
     * Shared by onBackPressed and the API 33 back callback, so both paths behave the same way.
     */
    private void handleQaBackPressed() {
        // With no stack there is nothing to pop, so the activity closes.
        if (actionBarLayout == null || actionBarLayout.getFragmentStack().isEmpty()) {
            finish();
            return;
        }
        BaseFragment lastFragment = actionBarLayout.getLastFragment();
        // onBackPressed(true) returning false means the top fragment handled back itself, so
        // nothing is popped.
        if (lastFragment != null && !lastFragment.onBackPressed(true)) {
            return;
        }
        // Pops the top fragment without animation; when fragments remain, the previous one is
        // shown and the activity stays open.
        actionBarLayout.closeLastFragment(false);
        if (!actionBarLayout.getFragmentStack().isEmpty()) {
            return;
        }
        finish();
    }

    /**
     * Builds a canned order-detail response for the scenario named by the intent extra and
     * returns the order detail fragment fed with it, or null if the JSON cannot be built.
     */
    private BaseFragment orderDetailClosureForQa(Intent bizIntent) {
        // Two keys of the top-level response object, kept in locals because later overrides
        // replace or remove their values.
        String orderCodeFromConfirmReceipt = StringDecoder.decodeString("").intern();
        String midAfterCode = StringDecoder.decodeString("").intern();
        // The scenario extra; bizIntent itself must be non-null here. A missing extra makes every
        // equals below false, so p1 becomes 3 and the default rows are built.
        String companionSourceClosure = bizIntent.getStringExtra(StringDecoder.decodeString("").intern());
        boolean isFirstVariant = StringDecoder.decodeString("").intern().equals(companionSourceClosure);
        boolean isSecondVariant = StringDecoder.decodeString("").intern().equals(companionSourceClosure);
        boolean closurePairedCompanion = StringDecoder.decodeString("").intern().equals(companionSourceClosure);
        boolean receiverSenderSwapScenario = StringDecoder.decodeString("").intern().equals(companionSourceClosure);
        boolean isReceiverRole = StringDecoder.decodeString("").intern().equals(companionSourceClosure);
        // The three companion scenarios share the companion values for top-level state, mid value
        // and item state.
        boolean closureHasCompanionPart = closurePairedCompanion || receiverSenderSwapScenario || isReceiverRole;

        // Worked case: a companion scenario gives 0, the first variant 2, the second variant 1,
        // and anything else 3.
        int p1 = closureHasCompanionPart ? 0 : (isFirstVariant ? 2 : (isSecondVariant ? 1 : 3));

        // closureActivity receives p1 and a fixed string; one scenario further down swaps it for a
        // fresh instance.
        GatOrderDetailActivity closureActivity = new GatOrderDetailActivity(p1, StringDecoder.decodeString("").intern());
        try {
            JSONObject h = new JSONObject();
            String companionStateValue = StringDecoder.decodeString("").intern();
            // Top-level state: the companion value for companion scenarios, otherwise one fixed
            // string per variant or the default string.
            h.put(orderCodeFromConfirmReceipt, closureHasCompanionPart ? companionStateValue : (isFirstVariant ? StringDecoder.decodeString("").intern() : (isSecondVariant ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern())));
            String midValue = StringDecoder.decodeString("").intern();
            String companionMidValue = StringDecoder.decodeString("").intern();
            // Both variants share midValue, the default scenario gets its own string, and
            // companion scenarios get companionMidValue.
            h.put(midAfterCode, closureHasCompanionPart ? companionMidValue
                    : (!isFirstVariant && !isSecondVariant ? StringDecoder.decodeString("").intern() : midValue));

            JSONObject item = new JSONObject();
            String itemStateKey = StringDecoder.decodeString("").intern();
            String fallbackStateValue = StringDecoder.decodeString("").intern();
            String secondStateValue = StringDecoder.decodeString("").intern();
            String companionItemState = StringDecoder.decodeString("").intern();
            String itemState;
            // itemState is copied into the item now; later reassignments of fallbackStateValue and
            // secondStateValue change only the rows built afterwards, not this field.
            if (closureHasCompanionPart) {
                itemState = companionItemState;
            } else if (isFirstVariant) {
                itemState = secondStateValue;
            } else if (isSecondVariant) {
                itemState = StringDecoder.decodeString("").intern();
            } else {
                itemState = fallbackStateValue;
            }
            item.put(itemStateKey, itemState);
            // Companion scenarios store an empty string in this field; the others get one fixed
            // string per variant.
            item.put(StringDecoder.decodeString("").intern(), closureHasCompanionPart ? ""
                    : (isFirstVariant ? StringDecoder.decodeString("").intern() : (isSecondVariant ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern())));

            String companionFifthRowValue = StringDecoder.decodeString("").intern();
            String companionFourthRowValue = StringDecoder.decodeString("").intern();
            String companionThirdRowKey = StringDecoder.decodeString("").intern();
            String companionSecondRowValue = StringDecoder.decodeString("").intern();
            String firstRowKey = StringDecoder.decodeString("").intern();

            String[][] rowsClosure;
            if (closureHasCompanionPart) {
                // Five rows for companion scenarios, reusing the companion item state as the first
                // row's value.
                rowsClosure = new String[][]{
                        {firstRowKey, companionItemState},
                        {StringDecoder.decodeString("").intern(), companionSecondRowValue},
                        {companionThirdRowKey, StringDecoder.decodeString("").intern()},
                        {StringDecoder.decodeString("").intern(), companionFourthRowValue},
                        {StringDecoder.decodeString("").intern(), companionFifthRowValue}
                };
            } else {
                // The first row's value is replaced per variant after itemState has already kept
                // the original fallback value.
                if (isFirstVariant) {
                    fallbackStateValue = StringDecoder.decodeString("").intern();
                } else if (isSecondVariant) {
                    fallbackStateValue = StringDecoder.decodeString("").intern();
                }
                String[] firstRow = {firstRowKey, fallbackStateValue};
                String receiverBidKeyClosure = isFirstVariant ? StringDecoder.decodeString("").intern() : (isSecondVariant ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
                // For the first variant secondStateValue keeps the value it had when it became
                // itemState, so the row and the item field agree; the other scenarios overwrite it
                // first.
                if (!isFirstVariant) {
                    if (isSecondVariant) {
                        secondStateValue = StringDecoder.decodeString("").intern();
                    } else {
                        secondStateValue = StringDecoder.decodeString("").intern();
                    }
                }
                // Four rows for the scenarios without a companion part.
                rowsClosure = new String[][]{
                        firstRow,
                        {receiverBidKeyClosure, secondStateValue},
                        {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()},
                        {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()}
                };
            }
            // These two scenarios use their own rows and an extra nested object.
            if (receiverSenderSwapScenario || isReceiverRole) {
                // Replaces the five companion rows built above with six rows.
                rowsClosure = new String[][]{
                        {firstRowKey, companionItemState},
                        {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()},
                        {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()},
                        {StringDecoder.decodeString("").intern(), companionSecondRowValue},
                        {companionThirdRowKey, StringDecoder.decodeString("").intern()},
                        {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()}
                };
                JSONObject companionExtra = new JSONObject();
                companionExtra.put(StringDecoder.decodeString("").intern(), companionFourthRowValue);
                // The fifth value is added only for the swap scenario, not for the receiver role.
                if (!isReceiverRole) {
                    companionExtra.put(StringDecoder.decodeString("").intern(), companionFifthRowValue);
                }
                h.put(StringDecoder.decodeString("").intern(), companionExtra);
            }
            JSONArray recordsClosure = new JSONArray();
            // Each row becomes an object with two fixed keys holding the row's first and second
            // string, in row order.
            for (String[] row : rowsClosure) {
                JSONObject r = new JSONObject();
                r.put(StringDecoder.decodeString("").intern(), row[0]);
                r.put(StringDecoder.decodeString("").intern(), row[1]);
                recordsClosure.put(r);
            }
            item.put(StringDecoder.decodeString("").intern(), recordsClosure);
            // The single item is wrapped in a one-element array under the response.
            h.put(StringDecoder.decodeString("").intern(), new JSONArray().put(item));

            // Scenario overrides run after the full response is built; JSONObject.put replaces an
            // existing key and remove drops it. A scenario name starting with a fixed prefix loses
            // the mid value altogether.
            if (companionSourceClosure != null
                    && companionSourceClosure.startsWith(StringDecoder.decodeString("").intern())) {
                h.remove(midAfterCode);
            } else if (StringDecoder.decodeString("").intern().equals(companionSourceClosure)) {
                h.put(midAfterCode, midValue);
            }
            // One scenario gets an empty array under a fixed key; another resets the state and mid
            // value to the companion values.
            if (StringDecoder.decodeString("").intern().equals(companionSourceClosure)) {
                h.put(StringDecoder.decodeString("").intern(), new JSONArray());
            } else if (StringDecoder.decodeString("").intern().equals(companionSourceClosure)) {
                h.put(orderCodeFromConfirmReceipt, companionStateValue);
                h.put(midAfterCode, companionMidValue);
            }
            // One scenario skips the built response and passes null with a fixed message.
            if (StringDecoder.decodeString("").intern().equals(companionSourceClosure)) {
                return closureActivity.setDetailResponseForQa(null, StringDecoder.decodeString("").intern());
            }
            // One scenario hands the response to a new activity with the same p1 and an empty
            // second argument instead of closureActivity.
            GatOrderDetailActivity depositTarget = StringDecoder.decodeString("").intern().equals(companionSourceClosure) ? new GatOrderDetailActivity(p1, "") : closureActivity;
            return depositTarget.setDetailResponseForQa(h, "");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Stores a boolean flag and a reason text in one preferences file; a reason from the intent
     * wins, otherwise six page names each pick a fixed reason and any other page stores an empty
     * string.
     */
    private void prepareGatAccountSecurityQa(Intent intent, String scenario) {
        String reason = intent != null ? intent.getStringExtra(StringDecoder._se_v1("").intern()) : null;
        if (TextUtils.isEmpty(reason)) {
            if (StringDecoder._se_v1("").intern().equals(scenario)) {
                reason = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(scenario)) {
                reason = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(scenario)) {
                reason = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(scenario)) {
                reason = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(scenario)) {
                reason = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(scenario)) {
                reason = StringDecoder._se_v1("").intern();
            } else {
                reason = "";
            }
        }
        // The flag is true unless the intent carries the boolean extra set to false, and a null
        // intent also gives true.
        getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE)
                .edit()
                .putBoolean(StringDecoder._se_v1("").intern(), intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true))
                .putString(StringDecoder._se_v1("").intern(), reason)
                .apply();
    }

    /**
     * Writes five values to one preferences file: a flag that is always true, the current time in
     * milliseconds, a flag from the intent, a title and the openFloat flag.
     */
    private void prepareGatChatListQa(Intent intent, String scenario) {
        String title = intent != null ? intent.getStringExtra(StringDecoder._se_v1("").intern()) : null;
        if (TextUtils.isEmpty(title)) {
            // Title order: the intent extra first, then fixed text per page, with two page names
            // sharing one title and a fixed title for every other page.
            if (StringDecoder._se_v1("").intern().equals(scenario)) {
                title = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(scenario)) {
                title = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(scenario)) {
                title = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(scenario)
                    || StringDecoder._se_v1("").intern().equals(scenario)) {
                title = StringDecoder._se_v1("").intern();
            } else {
                title = StringDecoder._se_v1("").intern();
            }
        }
        // One page name forces the flag on; && binds tighter than ||, so the null check guards
        // only the extra lookup.
        boolean openFloat = StringDecoder._se_v1("").intern().equals(scenario)
                || intent != null && intent.getBooleanExtra("", false);
        getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE)
                .edit()
                .putBoolean(StringDecoder._se_v1("").intern(), true)
                .putLong(StringDecoder._se_v1("").intern(), System.currentTimeMillis())
                .putBoolean("", intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true))
                .putString(StringDecoder._se_v1("").intern(), title)
                .putBoolean(StringDecoder._se_v1("").intern(), openFloat)
                .apply();
    }

    /**
     * Two page names store a fixed reason text and all others store an empty string; the flag is
     * true unless the intent sets its extra to false.
     */
    private void prepareGatCollectQa(Intent intent, String scenario) {
        String reason = StringDecoder._se_v1("").intern().equals(scenario) || StringDecoder._se_v1("").intern().equals(scenario)
                ? StringDecoder._se_v1("").intern()
                : "";
        getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE)
                .edit()
                .putBoolean(StringDecoder._se_v1("").intern(), intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true))
                .putString(StringDecoder._se_v1("").intern(), reason)
                .apply();
    }

    /**
     * A chain of four exact page name checks picks the reason, with a fixed fallback for any other
     * page; the intent is not read.
     */
    private void prepareGatExchangeHallQa(String scenario) {
        String reason = StringDecoder._se_v1("").intern().equals(scenario)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern().equals(scenario)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern().equals(scenario)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern().equals(scenario)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern();
        getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE)
                .edit()
                .putString(StringDecoder._se_v1("").intern(), reason)
                .apply();
    }

    /**
     * The unconfirmed-outgoing flag is on for one page name or when a boolean extra is true, and
     * the stored long defaults to 0 when the intent or the extra is missing.
     */
    private void prepareGatFriendsQa(Intent intent, String scenario) {
        boolean simulateUnconfirmedOutgoing = StringDecoder._se_v1("").intern().equals(scenario)
                || intent != null && intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false);
        getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE)
                .edit()
                .putBoolean(StringDecoder._se_v1("").intern(), true)
                .putBoolean(StringDecoder._se_v1("").intern(), intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true))
                .putBoolean(StringDecoder._se_v1("").intern(), simulateUnconfirmedOutgoing)
                .putLong(StringDecoder._se_v1("").intern(), intent != null ? intent.getLongExtra(StringDecoder._se_v1("").intern(), 0L) : 0L)
                .apply();
    }

    /**
     * Stores an enabled flag, true by default, and the page name as source for the lock password
     * pages.
     */
    private void prepareGatLockQa(Intent intent, String source) {
        SharedPreferences preferences = getSharedPreferences(StringDecoder.decodeString("").intern(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        boolean enabled = intent == null || intent.getBooleanExtra(StringDecoder.decodeString("").intern(), true);

        editor
                .putBoolean(StringDecoder.decodeString("").intern(), enabled)
                .putString(StringDecoder.decodeString("").intern(), source)
                .apply();
    }

    /**
     * Like the lock preferences, but with a second flag that is always true; callers pass a fixed
     * source string rather than the page name.
     */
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

    /**
     * Writes the enabled flag and removes two keys, so any values stored under them earlier are
     * absent after this call rather than read as current.
     */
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

    /**
     * The body text comes from the intent or falls back to a fixed string, and is stored with the
     * enabled flag.
     */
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

    /**
     * Stores the enabled flag and the page name as source for the nine security pages.
     */
    private void prepareGatSecurityQa(Intent intent, String source) {
        SharedPreferences preferences = getSharedPreferences(StringDecoder.decodeString("").intern(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        boolean enabled = intent == null || intent.getBooleanExtra(StringDecoder.decodeString("").intern(), true);

        editor
                .putBoolean(StringDecoder.decodeString("").intern(), enabled)
                .putString(StringDecoder.decodeString("").intern(), source)
                .apply();
    }

    /**
     * The subtitle is picked like the account security reason: the intent first, then six page
     * names, else an empty string.
     */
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

    /**
     * Skipped below API 33, where onBackPressed is the only back path, and when a callback is
     * already held, so repeated calls never register twice.
     */
    private void registerBackCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || backInvokedCallback != null) {
            return;
        }

        // The method reference creates the instance kept in the field, which onDestroy needs in
        // order to unregister the same callback.
        backInvokedCallback = this::handleQaBackPressed;
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                backInvokedCallback
        );
    }

    // True when the source is one of the eight known QA sources.
    private boolean shouldAddMineParent(String source) {
        // source must be non-null; callers pass the result of getQaPage, which never is.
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
        // Results reach the activity and are forwarded only to the top fragment; fragments lower
        // in the stack never receive them.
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
        // The older back dispatch goes through the same logic as the API 33 callback.
        handleQaBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The gate runs before any app setup, so a disallowed launch only finishes the activity
        // and leaves actionBarLayout null.
        if (!isQaAllowed()) {
            finish();
            return;
        }

        // App initialisation runs before the window and layout are set up and before any fragment
        // is built.
        ApplicationLoader.postInitApplication();
        configureWindow();
        // Display metrics are refreshed from the current configuration before any layout is
        // measured.
        AndroidUtilities.checkDisplaySize(this, getResources().getConfiguration());

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        // The second constructor argument is false, and the stack starts as a new empty list.
        actionBarLayout = new ActionBarLayout(this, false);
        actionBarLayout.setFragmentStack(new ArrayList<>());
        // Finishes the activity as soon as the stack empties, for example after the last fragment
        // closes itself, except while onNewIntent is rebuilding the stack or the activity is
        // already finishing.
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

        // Registered before the fragments are added.
        registerBackCallback();

        // A failed build closes the activity instead of leaving an empty white screen.
        if (!addInitialFragments(getIntent())) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the same instance registered in registerBackCallback and clears the field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backInvokedCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback);
            backInvokedCallback = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent from now on, even when the checks below
        // return early.
        setIntent(intent);
        // New intents are ignored when the gate fails or when onCreate finished before the layout
        // was created.
        if (!isQaAllowed() || actionBarLayout == null) {
            return;
        }

        // The flag stops the stack listener from finishing the activity while removeAllFragments
        // leaves the stack empty; the finally block clears it even if building throws.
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
        // Focus returns after dialogs, the keyboard or other windows, and the edge-to-edge flags
        // are applied again each time, since the system may reset them while focus is elsewhere.
        if (hasFocus) {
            applyEdgeToEdgeSystemUi();
        }
    }
}
