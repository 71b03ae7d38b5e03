/*
 * Drives the exchange hall, the buy and sell order screens, the unread counters and the real-name
 * gate from a logged-in LaunchActivity, reading private state by reflection and finding views by
 * walking the tree. Each test registers and logs in a new user in start; reset then empties the
 * static unread map and the shared accounts. Replies are delivered by idling the main looper, so
 * flags set on a click are checked before the idle and results after it. Helpers pick views by
 * exact class, drawing order and index, so reordering a screen's views shifts which view a test
 * presses.
 */
package org.telegram.ui;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.TestAccounts.field;

/** Behind the login. Every biz reply is the echoed body {"": true}: accepted, but holding no list or order. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    /**
     * Kept so the unread test can pass this user's id, and a different one, to afterTerminalOrder.
     */
    private TLRPC.User user;
    private ActionBarLayout layout;

    @Before
    public void start() {
        user = TestAccounts.register("+15550001", "Buyer", "secret1");
        TestAccounts.logIn(user);
        layout = (ActionBarLayout) field(Robolectric.buildActivity(LaunchActivity.class).setup().get(),
                "actionBarLayout");
    }

    @After
    public void reset() throws Exception {
        // GatExchangeUnread holds its per-account counters in a static map that outlives each
        // sandboxed test; clearing it stops unread counts from one test showing in the next.
        Field accounts = GatExchangeUnread.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        ((Map<?, ?>) accounts.get(null)).clear();
        TestAccounts.reset();
    }

    /** Clicks a bottom tab as the user does and returns its page. */
    static BaseFragment openTab(ActionBarLayout layout, int tab) {
        // Fragment 0 is the tab host; child 0 of its tab bar is the row of tab buttons, indexed
        // the same as the pages array read below.
        MainTabsActivity tabs = (MainTabsActivity) layout.getFragmentStack().get(0);
        ((ViewGroup) ((ViewGroup) field(tabs, "tabBar")).getChildAt(0)).getChildAt(tab).performClick();
        ShadowLooper.idleMainLooper();
        return ((BaseFragment[]) field(tabs, "pages"))[tab];
    }

    /** Opens a screen from the shown one, as the app's own entries do, and delivers the replies. */
    static <T extends BaseFragment> T present(ActionBarLayout layout, T fragment) {
        // The fragment is presented from the top screen, not from the layout, so the new screen is
        // pushed above whatever is shown.
        layout.getLastFragment().presentFragment(fragment);
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    /** Views of exactly this class that react to a click (or take input), in drawing order. */
    static List<View> clickable(Object fragment, Class<?> type) {
        List<View> found = new ArrayList<>();
        collect((View) field(fragment, "fragmentView"), type, found);
        return found;
    }

    static void collect(View view, Class<?> type, List<View> found) {
        // The class must match exactly, so subclasses are skipped; an EditText counts even without
        // a click listener.
        if (view.getClass() == type && (view.hasOnClickListeners() || view instanceof EditText)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    static void collectAll(View view, List<View> found) {
        // Adds every view in pre-order, parents before their children.
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectAll(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The dialog the screen shows now; dismissed so the next one can be told apart. */
    static AlertDialog takeDialog(BaseFragment fragment) {
        Dialog dialog = fragment.getVisibleDialog();
        assertTrue(dialog != null && dialog.isShowing());
        dialog.dismiss();
        // The cast follows the assertion, so a missing dialog fails with an assertion error, not a
        // null cast.
        return (AlertDialog) dialog;
    }

    @Test
    public void hallTabAsksForEachStatusAndShowsUnreadDotsButTheEchoHoldsNoOrders() throws Exception {
        // A snapshot of 2 under the blank key counts two processing orders, and the main tab bar
        // shows its exchange badge before the hall is opened.
        GatExchangeUnread.forAccount(0).afterRead(new JSONObject().put("", 2));
        View badge = (View) field(field(layout.getFragmentStack().get(0), "tabBar"), "exchangeBadge");
        assertEquals(View.VISIBLE, badge.getVisibility());

        GatExchangeHallActivity hall = (GatExchangeHallActivity) openTab(layout, 3);
        assertEquals(View.VISIBLE, ((View) field(hall, "processingOrdersDot")).getVisibility());
        assertFalse((Boolean) field(hall, "hasLoadedOrders"));
        assertTrue(((List<?>) field(hall, "loadedOrders")).isEmpty());
        takeDialog(hall);

        // The fourth clickable view picks a status; the loading flag is set during the click and
        // cleared once the looper delivers the echo.
        clickable(hall, View.class).get(3).performClick();
        assertTrue((Boolean) field(hall, "loadingOrders"));
        ShadowLooper.idleMainLooper();
        // After that reply the hall's mode is the done-orders mode.
        assertEquals(GatExchangeHallActivity.MODE_ORDER_DONE, field(hall, "qaMode"));
        assertFalse((Boolean) field(hall, "loadingOrders"));
        takeDialog(hall);

        // The mall section lives only in the preview page: outside it the hall opens on its orders.
        GatExchangeHallActivity mall = present(layout, new GatExchangeHallActivity().setInitialSectionMall());
        assertEquals(0, field(mall, "selectedSection"));
        assertNull(field(mall, "embeddedMallActivity"));
    }

    @Test
    public void unreadCountersDropStaleSnapshotsAndStartOverForAnotherUser() throws Exception {
        GatExchangeUnread unread = GatExchangeUnread.forAccount(0);
        long before = unread.begin();
        assertTrue(unread.afterRead(new JSONObject().put("", 3)));
        // The marker was taken before afterRead, so this snapshot is stale: its 9 is dropped and
        // processing stays 3.
        unread.apply(before, new JSONObject().put("", 9));
        assertEquals(3, unread.processing);
        // A terminal order for this user lowers the count from 3 to 2; the same order under
        // another user id leaves it at 2.
        unread.afterTerminalOrder(user.id, "S1", null);
        assertEquals(2, unread.processing);
        unread.afterTerminalOrder(user.id + 1, "S1", null);
        assertEquals(2, unread.processing);
        // A cursor made of letters, digits and "-", ":", "_", "." is accepted; a space makes it
        // invalid.
        assertTrue(GatExchangeUnread.validCursor("r-1:2_a.b"));
        assertFalse(GatExchangeUnread.validCursor("r 1"));

        // After another user logs in, account 0 starts over with no processing orders.
        TestAccounts.logIn(TestAccounts.register("+15550002", "Other", "secret2"));
        assertEquals(0, GatExchangeUnread.forAccount(0).processing);
    }

    @Test
    public void buyCoinOutsideThePreviewLeadsToMyOrdersAndAnOrderIsNotInTheEcho() {
        GatBuyCoinActivity entry = present(layout, new GatBuyCoinActivity());
        // The first FrameLayout on the entry screen replaces it with the hall, so the entry leaves
        // the stack.
        clickable(entry, FrameLayout.class).get(0).performClick();
        assertTrue(layout.getLastFragment() instanceof GatExchangeHallActivity);
        assertFalse(layout.getFragmentStack().contains(entry));
        ShadowLooper.idleMainLooper();

        // A buy order opened by id shows a dialog at once; the echo carries no detail, so nothing
        // is loaded and the screen stays in mode 2.
        GatBuyCoinActivity order = present(layout, new GatBuyCoinActivity().setExistingOrder(false, "B1", "12345", ""));
        takeDialog(order);
        assertFalse((Boolean) field(order, "orderDetailLoaded"));
        assertFalse((Boolean) field(order, "buyReady"));
        assertEquals(2, field(order, "mode"));
    }

    /** The sell form opens only in the preview. Its amount field is not the one the screen reads, and the minimum it
     *  compares with is blank, so any amount is refused and the form stays. */
    @Test
    public void sellFormInThePreviewRefusesTheAmountAndStays() {
        GatBuyCoinActivity sell = present(layout, new GatBuyCoinActivity(3).setInitialModeForQa(3));
        ((EditText) clickable(sell, EditText.class).get(0)).setText("150");
        List<View> buttons = clickable(sell, FrameLayout.class);
        // The last FrameLayout in drawing order is the submit button.
        buttons.get(buttons.size() - 1).performClick();
        takeDialog(sell);
        assertEquals(3, field(sell, "mode"));
    }

    /** A sell order's status is blank, which is also the finished status: no confirm or cancel is drawn. */
    @Test
    public void sellOrderReadsAsFinishedSoOnlySupportAndRetryAreOffered() {
        GatBuyCoinActivity order = present(layout, new GatBuyCoinActivity().setExistingOrder(true, "S1", "12345", ""));
        takeDialog(order);
        // No FrameLayout reacts to clicks, so neither a confirm button nor a cancel button exists.
        assertTrue(clickable(order, FrameLayout.class).isEmpty());

        // The second clickable view only shows a dialog; the order screen stays on top.
        clickable(order, View.class).get(1).performClick();
        ShadowLooper.idleMainLooper();
        takeDialog(order);
        assertSame(order, layout.getLastFragment());
    }

    @Test
    public void realNameGateKeepsTheActionClosedUnlessApproved() {
        GatExchangeHallActivity hall = (GatExchangeHallActivity) openTab(layout, 3);
        takeDialog(hall);
        // A one-element array lets the lambda record whether the gated action ran.
        boolean[] approved = {false};
        GatRealNameGate.requireApproved(hall, () -> approved[0] = true);
        ShadowLooper.idleMainLooper();
        // The echoed check does not approve, so the action never runs, and no dialog is left
        // showing.
        assertFalse(approved[0]);
        assertNull(hall.getVisibleDialog());

        assertTrue(GatRealNameGate.showAuthenticationRequired(hall, "E"));
        // The positive button of the returned dialog pushes the real-name screen.
        takeDialog(hall).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(layout.getLastFragment() instanceof GatRealNameAuthActivity);

        // a check that fails after its screen has closed shows nothing
        BaseFragment auth = layout.getLastFragment();
        // Clearing the account config makes the next check fail.
        org.telegram.messenger.UserConfig.getInstance(0).clearConfig();
        GatRealNameGate.requireApproved(auth, () -> approved[0] = true);
        // The screen is removed before the looper is idled, so the failure arrives after it has
        // closed.
        layout.removeFragmentFromStack(auth);
        // Toasts are reset, so any toast seen after the idle would come from this check.
        org.robolectric.shadows.ShadowToast.reset();
        ShadowLooper.idleMainLooper();
        assertFalse(approved[0]);
        assertNull(org.robolectric.shadows.ShadowToast.getLatestToast());
    }
}
