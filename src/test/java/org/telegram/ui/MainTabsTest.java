package org.telegram.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.TestAccounts.field;

/** The home's tabs and the Mine tab, from the start behind the login. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    private static final Class<?>[] PAGES = {GatChatListActivity.class, GatMainWebViewFragment.class,
            GatMainPlaceholderFragment.class, GatExchangeHallActivity.class, GatFriendsActivity.class, GatMineActivity.class};

    private LaunchActivity launch;
    private ActionBarLayout layout;
    private MainTabsActivity tabs;

    @Before
    public void startLoggedIn() {
        TestAccounts.logIn(TestAccounts.register("13800000006", "Mina", "secret6"));
        launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        layout = (ActionBarLayout) TestAccounts.field(launch, "actionBarLayout");
        tabs = (MainTabsActivity) layout.getLastFragment();
        idle();
    }

    @After
    public void forget() {
        TestAccounts.reset();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private static void clickTab(GatBottomTabBar bar, int tab) {
        ((ViewGroup) bar.getChildAt(0)).getChildAt(tab).performClick();
        idle();
    }

    private int currentTab() {
        return (Integer) field(tabs, "currentTab");
    }

    private BaseFragment page(int tab) {
        return ((BaseFragment[]) field(tabs, "pages"))[tab];
    }

    private GatMineActivity openMine() {
        clickTab((GatBottomTabBar) field(tabs, "tabBar"), 5);
        return (GatMineActivity) page(5);
    }

    static List<View> find(View root, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        if (match.test(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), match));
            }
        }
        return found;
    }

    private static boolean isPlain(View view, Class<?> type) {
        return view.getClass() == type && view.hasOnClickListeners();
    }

    private void assertShows(Class<?> screen) {
        BaseFragment last = layout.getLastFragment();
        assertEquals(screen, last.getClass());
        assertSame(layout, last.getFragmentView().getParent());
    }

    // The bar switches between the six pages; the placeholder's and the web entry's back return to tab 0.
    @Test
    public void bottomBarSwitchesTabsAndTheTopBackReturnsToChats() {
        GatBottomTabBar bar = (GatBottomTabBar) field(tabs, "tabBar");
        assertShows(MainTabsActivity.class);
        assertEquals(GatChatListActivity.class, page(0).getClass());
        for (int tab : new int[]{3, 4, 5, 1, 2}) {
            clickTab(bar, tab);
            assertEquals(tab, currentTab());
            assertEquals(PAGES[tab], page(tab).getClass());
            assertSame(layout, page(tab).getParentLayout());
            View[] views = (View[]) field(tabs, "pageViews");
            for (int i = 0; i < views.length; i++) {
                assertTrue(views[i] == null || views[i].getVisibility() == (i == tab ? View.VISIBLE : View.GONE));
            }
            assertEquals(tab, field(bar, "selectedTab"));
        }
        for (int tab : new int[]{2, 1}) {
            clickTab(bar, tab);
            find(page(tab).getFragmentView(), v -> isPlain(v, View.class)).get(0).performClick();
            idle();
            assertEquals(0, currentTab());
            assertEquals(0, field(bar, "selectedTab"));
        }
    }

    // Re-selecting the shown tab asks its page to scroll to the top.
    @Test
    public void reselectingTheTabScrollsThePageToTheTop() {
        GatMineActivity mine = openMine();
        ScrollView scroll = (ScrollView) field(mine, "scrollView");
        scroll.layout(0, 0, 1080, 1000);
        scroll.getChildAt(0).layout(0, 0, 1080, 5000);
        scroll.scrollTo(0, 800);
        assertEquals(800, scroll.getScrollY());
        openMine();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        scroll.computeScroll(); // the next drawn frame ends the smooth scroll
        assertEquals(0, scroll.getScrollY());
        assertEquals(5, currentTab());
    }

    // A sub-page with the bar jumps to the tab in the stacked tabs screen and closes itself.
    @Test
    public void subPageBarJumpsToTheTabAndClosesTheSubPage() {
        tabs.presentFragment(new GatFriendSubpageActivity(GatFriendSubpageActivity.MODE_REQUESTS));
        idle();
        BaseFragment sub = layout.getLastFragment();
        GatBottomTabBar bar = (GatBottomTabBar) find(sub.getFragmentView(), v -> v instanceof GatBottomTabBar).get(0);
        assertEquals(4, field(bar, "selectedTab"));
        clickTab(bar, 5);
        assertEquals(1, layout.getFragmentStack().size());
        assertShows(MainTabsActivity.class);
        assertEquals(5, currentTab());
        assertTrue(sub.isFinished);
    }

    // With no tabs screen below, openMainTab stacks a new one on the chosen tab.
    @Test
    public void subPageWithoutTabsBelowStacksANewTabsScreen() {
        tabs.presentFragment(new GatFriendSubpageActivity(GatFriendSubpageActivity.MODE_REQUESTS), true);
        idle();
        BaseFragment sub = layout.getLastFragment();
        assertTrue(GatMainTabsNavigator.openMainTab(sub, 3));
        idle();
        assertShows(MainTabsActivity.class);
        tabs = (MainTabsActivity) layout.getLastFragment();
        assertEquals(3, currentTab());
        assertEquals(GatExchangeHallActivity.class, page(3).getClass());
        assertEquals(1, layout.getFragmentStack().size());
    }

    // Back closes the header menu first, then returns from another tab to the chats tab, and only then leaves.
    @Test
    public void backClosesTheMenuThenReturnsToChats() {
        openMine();
        headerMenuRows();
        assertFalse(tabs.onBackPressed(true));
        assertFalse((Boolean) field(tabs, "headerMenuVisible"));
        assertFalse(tabs.onBackPressed(true));
        assertEquals(0, currentTab());
        assertTrue(tabs.onBackPressed(true));
    }

    // The bar of a tabs screen that has left the stack ignores clicks.
    @Test
    public void barOfAClosedTabsScreenIgnoresClicks() {
        GatBottomTabBar bar = (GatBottomTabBar) field(tabs, "tabBar");
        MainTabsActivity old = tabs;
        tabs.presentFragment(new MainTabsActivity().setInitialTab(4), true);
        idle();
        clickTab(bar, 3);
        assertEquals(0, field(bar, "selectedTab"));
        assertEquals(0, (int) (Integer) field(old, "currentTab"));
        tabs = (MainTabsActivity) layout.getLastFragment();
        assertEquals(4, currentTab());
    }

    // A main page that fails to load keeps its failure text, and with it the retry tap, when the page then
    // finishes (the web view reports the finish after the error).
    @Test
    public void webPageFailureStaysShownWhenThePageFinishes() {
        clickTab((GatBottomTabBar) field(tabs, "tabBar"), 1);
        WebView web = (WebView) field(page(1), "webView");
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        client.onPageStarted(web, "http://localhost/", null);
        client.onReceivedError(web, request, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        });
        client.onPageFinished(web, "http://localhost/");
        assertEquals(View.VISIBLE, ((TextView) field(page(1), "stateText")).getVisibility());
    }

    // Mine shows the account's avatar and name and asks the server for its summary. The reply is the echoed
    // body {"": true}: applyMineHome finds no user object under the blank key, and GatDisplayUid.value keeps only ids
    // that match the blank pattern, so the display id and the badge stay empty.
    @Test
    public void mineShowsTheAccountAndLoadsItsSummary() {
        GatMineActivity mine = openMine();
        assertEquals("Mina", ((TextView) field(mine, "nameView")).getText().toString());
        assertTrue(((BackupImageView) field(mine, "mineAvatarView")).getDrawable() instanceof AvatarDrawable);
        assertFalse((Boolean) field(mine, "mineHomeRequestInFlight"));
        assertFalse((Boolean) field(mine, "mineHomeLoaded"));
        assertEquals(View.GONE, ((View) field(mine, "idValueView")).getVisibility());
    }

    private List<View> headerMenuRows() {
        FrameLayout header = (FrameLayout) field(tabs, "headerLayer");
        find(header, v -> v instanceof android.widget.ImageView && v.hasOnClickListeners()).get(0).performClick();
        return find(header, v -> isPlain(v, FrameLayout.class));
    }

    // The header menu shows Mine's invite text; share opens the links panel whose copy buttons work on what the
    // reply carries (nothing: the echoed reply has no link object, so copying only says so); logout returns to login.
    @Test
    public void headerMenuInvitesSharesAndLogsOut() {
        GatMineActivity mine = openMine();
        List<View> rows = headerMenuRows();
        assertEquals(3, rows.size());
        assertEquals(mine.getHeaderMenuInviteText(), ((TextView) ((ViewGroup) rows.get(0)).getChildAt(1)).getText().toString());
        assertTrue((Boolean) field(mine, "menuVisible"));
        rows.get(1).performClick();
        idle();
        assertFalse((Boolean) field(mine, "menuVisible"));
        View panel = (View) field(mine, "sharePanelLayer");
        assertEquals(View.VISIBLE, panel.getVisibility());
        List<View> copies = find(panel, v -> isPlain(v, FrameLayout.class));
        assertEquals(3, copies.size());
        copies.get(0).performClick();
        assertNotNull(ShadowToast.getLatestToast());
        ClipboardManager clipboard = (ClipboardManager) launch.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip());
        assertFalse(mine.onBackPressed(true));
        assertEquals(View.GONE, panel.getVisibility());

        headerMenuRows().get(2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(GatLoginActivity.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    // Each entry of Mine opens its screen (service waits for the real-name check).
    @Test
    public void mineEntriesOpenTheirScreens() {
        GatMineActivity mine = openMine();
        View content = ((ScrollView) field(mine, "scrollView")).getChildAt(0);
        List<View> entries = find(content, v -> isPlain(v, FrameLayout.class));
        assertEquals(7, entries.size());
        Class<?>[] screens = {null, GatCollectActivity.class, GatMallActivity.class, GatAccountSecurityActivity.class,
                GatLockPasswordActivity.class, GatDeviceManagementActivity.class, GatSettingsActivity.class};
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).performClick();
            idle();
            if (screens[i] == null) {
                assertShows(MainTabsActivity.class);
                continue;
            }
            assertShows(screens[i]);
            layout.closeLastFragment(false);
            idle();
            assertShows(MainTabsActivity.class);
        }
        headerMenuRows().get(0).performClick();
        idle();
        assertShows(GatInviteCodeActivity.class);
    }

    // The invite code screen gets the code on open and on generate (the echoed reply's blank key reads "true");
    // copy asks for the clipboard by a blank service name and gets none; apply checks the phone before sending.
    @Test
    public void inviteCodeGetsGeneratesAndChecksThePhone() {
        openMine();
        tabs.presentFragment(new GatInviteCodeActivity(GatInviteCodeActivity.MODE_GENERATE));
        idle();
        GatInviteCodeActivity invite = (GatInviteCodeActivity) layout.getLastFragment();
        TextView code = (TextView) field(invite, "codeView");
        assertEquals("true", code.getText().toString());
        find(invite.getFragmentView(), v -> v instanceof TextView && v.hasOnClickListeners()).get(0).performClick();
        assertFalse(((ClipboardManager) launch.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        code.setText("");
        ((View) field(invite, "actionButton")).performClick();
        assertTrue((Boolean) field(invite, "requestInFlight"));
        idle();
        assertFalse((Boolean) field(invite, "requestInFlight"));
        assertEquals("true", code.getText().toString());

        layout.closeLastFragment(false);
        tabs.presentFragment(new GatInviteCodeActivity(GatInviteCodeActivity.MODE_APPLY));
        idle();
        GatInviteCodeActivity apply = (GatInviteCodeActivity) layout.getLastFragment();
        ((EditText) field(apply, "phoneInput")).setText("2380000000");
        ((View) field(apply, "actionButton")).performClick();
        assertFalse((Boolean) field(apply, "requestInFlight"));
        ((EditText) field(apply, "phoneInput")).setText("13800000007");
        ((View) field(apply, "actionButton")).performClick();
        assertTrue((Boolean) field(apply, "requestInFlight"));
        idle();
        assertFalse((Boolean) field(apply, "requestInFlight"));
    }

    // The service screen and the wallet password setter (in its reset mode, as the password screen opens it),
    // alone in the stack, go back to a tabs screen showing Mine.
    @Test
    public void serviceAndWalletEncryptGoBackToMine() {
        for (BaseFragment screen : new BaseFragment[]{new GatServiceActivity(), new GatWalletEncryptActivity(true, "1")}) {
            layout.getLastFragment().presentFragment(screen, true);
            idle();
            assertEquals(1, layout.getFragmentStack().size());
            find(screen.getFragmentView(), v -> isPlain(v, FrameLayout.class)).get(0).performClick();
            idle();
            assertShows(MainTabsActivity.class);
            tabs = (MainTabsActivity) layout.getLastFragment();
            assertEquals(5, currentTab());
            assertSame(GatMineActivity.class, page(5).getClass());
            assertTrue(page(5).getFragmentView().isShown());
        }
    }
}
