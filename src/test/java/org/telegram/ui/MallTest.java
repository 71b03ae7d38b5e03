/*
 * Robolectric tests that register and log in a test account, launch LaunchActivity and drive the
 * mall, points, address and order-detail screens, then read their private state through
 * TestAccounts.field. start() runs before each test and reset() after it, so every test begins
 * from a fresh login and launch. Controls are found by the drawable they were built from through
 * byImage, and clicked with performClick. ShadowLooper.idleMainLooper delivers the queued replies,
 * so assertions made before an idle check a request in flight and those made after it check the
 * settled screen.
 */
package org.telegram.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.ExchangeTest.clickable;
import static org.telegram.ui.ExchangeTest.present;
import static org.telegram.ui.ExchangeTest.takeDialog;
import static org.telegram.ui.TestAccounts.field;

/** Behind the login. Every biz reply is the echoed body {"": true}: accepted, but holding no goods, rules or
 *  records. */
@RunWith(RobolectricTestRunner.class)
public class MallTest {
    /**
     * The account registered and logged in for the current test; its id keys the per-user settings
     * checked below.
     */
    private TLRPC.User user;
    /**
     * The launch activity's fragment stack, read from its private field; tests present screens on
     * it and read the top fragment from it.
     */
    private ActionBarLayout layout;

    /**
     * Logs in before the activity is built, so the launch starts behind the login instead of at
     * the login screen.
     */
    @Before
    public void start() {
        user = TestAccounts.register("+15550003", "Shopper", "secret3");
        TestAccounts.logIn(user);
        layout = (ActionBarLayout) field(Robolectric.buildActivity(LaunchActivity.class).setup().get(),
                "actionBarLayout");
    }

    /**
     * Clears the registered accounts so the next test's register and logIn start over.
     */
    @After
    public void reset() {
        TestAccounts.reset();
    }

    /** The controls drawn with this image: the view itself, its clickable holder, or the hit area laid over it. */
    private static List<View> byImage(BaseFragment fragment, int resId) {
        // Every view under the fragment's root, as gathered by ExchangeTest.collectAll; found
        // keeps that traversal order, so callers choose among matches with get(0) or get(1).
        List<View> images = new ArrayList<>();
        ExchangeTest.collectAll((View) field(fragment, "fragmentView"), images);
        List<View> found = new ArrayList<>();
        for (View view : images) {
            // First case: a clickable view whose background was inflated from the resource is
            // itself the control.
            if (view.hasOnClickListeners() && view.getBackground() != null
                    && shadowOf(view.getBackground()).getCreatedFromResId() == resId) {
                found.add(view);
                continue;
            }
            // Otherwise only an ImageView showing the resource counts; any other view is skipped.
            Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
            if (drawable == null || shadowOf(drawable).getCreatedFromResId() != resId) {
                continue;
            }
            // The image's parent is cast to ViewGroup; a clickable parent is taken as the control
            // holding the image.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent.hasOnClickListeners()) {
                found.add(parent);
                continue;
            }
            // Failing that, the first clickable sibling after the image is taken, since later
            // children draw over earlier ones; with none, the image adds nothing.
            for (int i = parent.indexOfChild(view) + 1; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i).hasOnClickListeners()) {
                    found.add(parent.getChildAt(i));
                    break;
                }
            }
        }
        return found;
    }

    @Test
    public void mallFromMineAsksForItsHomeButTheEchoHoldsNoGoods() {
        // Tab 5 is the Mine tab; clicking the first control drawn with this image pushes the mall.
        BaseFragment mine = ExchangeTest.openTab(layout, 5);
        byImage(mine, R.drawable.im_mine_s1_014).get(0).performClick();
        // Lets the mall's load requests get their replies before its state is read.
        ShadowLooper.idleMainLooper();
        GatMallActivity mall = (GatMallActivity) layout.getLastFragment();
        assertTrue(((List<?>) field(mall, "mallGoods")).isEmpty());
        assertFalse((Boolean) field(mall, "mallGoodsLoaded"));
        assertTrue((Boolean) field(mall, "flowLoaded"));
        assertEquals(0, field(mall, "currentPoints"));
        assertFalse(((GatRewardRules) field(mall, "rewardRules")).loaded);
        // Mine's requests stored the complaint switch as a boolean under "" + user id, the key a stored checkout is
        // read from too: reading it back fails, and the mall says so when it resumes.
        assertTrue(MessagesController.getMainSettings(0).getBoolean(String.valueOf(user.id), false));
        takeDialog(mall);
    }

    @Test
    public void rewardRulesNeedAPositiveMinimumAndRate() throws Exception {
        // A nested object holding a single number supplies both the minimum and the rate, so both
        // equal it: with 0 the rules stay unloaded, with 5 they load with 5 and 5.
        GatRewardRules rules = new GatRewardRules();
        rules.apply(new JSONObject().put("", new JSONObject().put("", 0)));
        assertFalse(rules.loaded);
        rules.apply(new JSONObject().put("", new JSONObject().put("", 5)));
        assertTrue(rules.loaded);
        assertEquals(5, rules.minimumPoints);
        assertEquals(5, rules.flowPerPoint);
        assertFalse(rules.signEnabled);
    }

    @Test
    public void signInIsRefusedWhileTheRulesAreUnknownAndTheCalendarStaysEmpty() {
        // Presented straight on the stack, skipping Mine; its loads are still queued until an
        // idle.
        GatMallActivity mall = present(layout, new GatMallActivity());
        // The daily sign-in is refused while the rules are unknown: no request starts and a dialog
        // explains it.
        byImage(mall, R.drawable.im_mall_daily_sign_bg).get(0).performClick();
        assertFalse((Boolean) field(mall, "signingDaily"));
        takeDialog(mall);

        // The first record button opens record mode 1; its list is loading until the reply is
        // delivered.
        byImage(mall, R.drawable.im_mall_record_button_bg).get(0).performClick();
        assertEquals(1, field(mall, "recordMode"));
        assertTrue((Boolean) field(mall, "loadingRecords"));
        ShadowLooper.idleMainLooper();
        assertFalse((Boolean) field(mall, "loadingRecords"));
        assertTrue(((Set<?>) field(mall, "signCalendarSignedDates")).isEmpty());
        assertFalse((Boolean) field(mall, "signedToday"));
    }

    /** Switching the record panel between points and orders re-renders it; each old list takes its scroll listener
     *  off the window. */
    @Test
    public void switchingRecordListsAddsNoScrollListener() {
        GatMallActivity mall = present(layout, new GatMallActivity());
        // The first switch renders a list, so the listener baseline is taken after it; three more
        // switches end in mode 3 with the same count.
        byImage(mall, R.drawable.im_mall_record_button_bg).get(1).performClick();
        ShadowLooper.idleMainLooper();
        int listeners = TestAccounts.scrollListeners(layout);
        for (int i = 0; i < 3; i++) {
            byImage(mall, R.drawable.im_mall_record_button_bg).get(1).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(3, field(mall, "recordMode"));
        assertEquals(listeners, TestAccounts.scrollListeners(layout));
    }

    @Test
    public void checkoutHasNoAddressChosenWhileTheEchoGivesTheSavedAddressNoId() {
        // A one-slot array so the lambda can record the message it is handed; it stays null unless
        // an order is created.
        String[] created = {null};
        GatPointsAddressActivity address = present(layout,
                new GatPointsAddressActivity().setCheckoutGoods("G1", (order, message) -> created[0] = message));
        assertEquals(GatPointsAddressActivity.MODE_NEXT, field(address, "mode"));
        // The inputs in view order: address, name, phone.
        List<View> inputs = clickable(address, EditText.class);
        ((EditText) inputs.get(0)).setText("1 Road");
        ((EditText) inputs.get(1)).setText("Ann");
        ((EditText) inputs.get(2)).setText("13800000000");
        // While the save is in flight the form keeps the typed address.
        submit(address).performClick();
        assertTrue((Boolean) field(address, "savingAddress"));
        assertEquals("1 Road", ((EditText) clickable(address, EditText.class).get(0)).getText().toString());
        ShadowLooper.idleMainLooper();
        assertEquals(GatPointsAddressActivity.MODE_CONFIRM, field(address, "mode"));
        // The saved address came back with an empty id, so confirming has no address to order
        // with.
        assertEquals("", field(address, "addressId"));

        // The second submit is refused with a dialog, the form returns to MODE_NEXT and no order
        // is created.
        submit(address).performClick();
        takeDialog(address);
        assertEquals(GatPointsAddressActivity.MODE_NEXT, field(address, "mode"));
        assertFalse((Boolean) field(address, "creatingOrder"));
        assertNull(created[0]);
    }

    /**
     * The submit button is taken to be the last clickable TextView in view order.
     */
    private static View submit(BaseFragment fragment) {
        List<View> buttons = clickable(fragment, TextView.class);
        return buttons.get(buttons.size() - 1);
    }

    @Test
    public void commerceIntentUnderTheBlankKeyIsRefusedAndNothingIsKept() throws Exception {
        try {
            // Saving under a blank key throws IllegalStateException; the load below returns null,
            // so nothing was stored.
            GatCommerceIntent.save(0, user.id, "", new JSONObject().put("", "K1"));
            fail();
        } catch (IllegalStateException expected) {
        }
        assertNull(GatCommerceIntent.load(0, user.id, ""));
    }

    @Test
    public void mallOrderDetailCannotReadTheEchoSoOnlyRetryIsOffered() {
        // The detail's load has already finished unread: no cards, and the single clickable
        // TextView is the retry.
        GatOrderDetailActivity detail = present(layout, new GatOrderDetailActivity(0, "M1"));
        assertFalse((Boolean) field(detail, "detailLoading"));
        assertTrue(((List<?>) field(detail, "loadedCards")).isEmpty());
        List<View> actions = clickable(detail, TextView.class);
        assertEquals(1, actions.size());
        // A retry sets detailLoading until its reply is delivered.
        actions.get(0).performClick();
        assertTrue((Boolean) field(detail, "detailLoading"));
        ShadowLooper.idleMainLooper();
        assertFalse((Boolean) field(detail, "detailLoading"));
    }

    @Test
    public void pointsShowTheBalanceButEveryRecordListIsRefused() {
        GatPointsActivity points = present(layout, new GatPointsActivity());
        assertTrue((Boolean) field(points, "flowLoaded"));
        assertEquals(0, field(points, "currentPoints"));
        assertTrue((Boolean) field(points, "recordsFailed"));
        assertTrue(((List<?>) field(points, "recordRows")).isEmpty());
        // Consumes the dialog reporting the refused record list.
        takeDialog(points);

        int listeners = TestAccounts.scrollListeners(layout);
        // The first tab control switches to tab 2, whose list is refused in the same way.
        byImage(points, R.drawable.im_points_tab_bg).get(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, field(points, "selectedTab"));
        assertTrue((Boolean) field(points, "recordsFailed"));
        takeDialog(points);
        assertEquals("the replaced list's scroll listener leaves the window", listeners, TestAccounts.scrollListeners(layout));
    }

    @Test
    public void flowExchangeChecksTheAmountAndWaitsForTheRules() {
        GatMallActivity mall = present(layout, new GatMallActivity());
        // Opens the exchange panel; its confirm control appears only once the panel has been
        // rendered.
        byImage(mall, R.drawable.im_mall_flow_button_bg).get(0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue((Boolean) field(mall, "showFlowPanel"));
        View confirm = byImage(mall, R.drawable.im_mall_flow_confirm_bg).get(0);
        // An empty amount is refused with a dialog; an amount of 5 is then refused as well, and no
        // exchange starts.
        confirm.performClick();
        takeDialog(mall);
        ((EditText) clickable(mall, EditText.class).get(0)).setText("5");
        confirm.performClick();
        takeDialog(mall);
        assertFalse((Boolean) field(mall, "exchangingFlow"));
    }

    @Test
    public void clearingPointRecordsIsNotConfirmedByTheEcho() {
        GatPointsActivity points = present(layout, new GatPointsActivity());
        // Clears the dialog left by the first failed record load, so the next takeDialog gets the
        // confirmation.
        takeDialog(points);
        byImage(points, R.drawable.im_points_clear_bg).get(0).performClick();
        takeDialog(points).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The clear is tracked on a separate controller object, whose clearing flag stays set
        // until the reply is delivered.
        Object controller = field(points, "recordClearController");
        assertTrue((Boolean) field(controller, "clearing"));
        ShadowLooper.idleMainLooper();
        assertFalse((Boolean) field(controller, "clearing"));
        takeDialog(points);
        assertTrue((Boolean) field(points, "recordsFailed"));
    }
}
