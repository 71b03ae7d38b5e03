package org.telegram.ui;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatPaymentPasswordDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.TestAccounts.field;

/** The wallet, run behind the login with every biz reply the echoed body (blank key true). */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    private TLRPC.User friend;
    private ActionBarLayout layout;

    @Before
    public void start() {
        TLRPC.User me = TestAccounts.register("8613800000001", "A", "secret1");
        friend = TestAccounts.register("8613800000002", "B", "secret2");
        TestAccounts.logIn(me);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        layout = (ActionBarLayout) field(launch, "actionBarLayout");
        ShadowLooper.idleMainLooper();
    }

    @After
    public void reset() {
        TestAccounts.reset();
    }

    private <T extends BaseFragment> T open(T fragment) {
        layout.presentFragment(fragment, false);
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    private BaseFragment top() {
        return layout.getLastFragment();
    }

    /** Views with a click listener, in the order the screen added them. */
    static List<View> clickables(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        if (view.hasOnClickListeners()) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(Object input, String text) {
        ((EditText) input).setText(text);
        ShadowLooper.idleMainLooper();
    }

    private GatMineActivity mineTab() {
        MainTabsActivity tabs = (MainTabsActivity) layout.getFragmentStack().get(0);
        tabs.openTab(5, false);
        ShadowLooper.idleMainLooper();
        return (GatMineActivity) ((BaseFragment[]) field(tabs, "pages"))[5];
    }

    /** Mine's service row waits for GatRealNameGate, which reads the status under a blank key: the
     *  echo gives "true", which is not the approved status "", so the hub does not open. Opened as the gate's
     *  success does, the hub can't read a balance from the echo (placeholders), switches to the embedded savings
     *  view and back, and its back button returns to Mine. */
    @Test
    public void serviceHubFromMine() {
        GatMineActivity mine = mineTab();
        List<View> rows = new ArrayList<>();
        for (View v : clickables(mine.getFragmentView())) {
            if (v.getClass() == FrameLayout.class && ((ViewGroup) v).getChildCount() == 0) {
                rows.add(v);
            }
        }
        // the seven action rows (service first) share one width
        int width = rows.get(rows.size() - 1).getLayoutParams().width;
        List<View> actionRows = new ArrayList<>();
        for (View v : rows) {
            if (v.getLayoutParams().width == width) {
                actionRows.add(v);
            }
        }
        assertEquals(7, actionRows.size());
        click(actionRows.get(0));
        assertTrue(top() instanceof MainTabsActivity);
        assertNull(mine.getVisibleDialog());

        GatServiceActivity hub = open(new GatServiceActivity());
        assertFalse((Boolean) field(hub, "walletSummaryLoaded"));
        int walletViews = clickables(hub.getFragmentView()).size();
        click(clickables(hub.getFragmentView()).get(2));
        assertEquals(1, field(hub, "selectedServiceTab"));
        assertTrue(clickables(hub.getFragmentView()).size() > walletViews);
        click(clickables(hub.getFragmentView()).get(2));
        assertEquals(0, field(hub, "selectedServiceTab"));
        click(clickables(hub.getFragmentView()).get(0));
        assertTrue(top() instanceof MainTabsActivity);
    }

    /** The hub's recharge (after its access check, which passes on the echo) and withdraw
     *  buttons open GatRechargeWithdrawActivity, but its layout is read from an asset whose name is blank
     *  (loadManifest: getAssets().open("")), so resolveState() finds no state and the page draws nothing: no amount
     *  input, no submit. */
    @Test
    public void rechargeAndWithdrawPagesHaveNoLayout() {
        GatServiceActivity hub = open(new GatServiceActivity());
        click(clickables(hub.getFragmentView()).get(6));
        GatRechargeWithdrawActivity recharge = (GatRechargeWithdrawActivity) top();
        assertTrue((Boolean) field(recharge, "rechargeMode"));
        assertEquals(0, ((ViewGroup) field(recharge, "content")).getChildCount());
        layout.closeLastFragment(false);
        click(clickables(hub.getFragmentView()).get(7));
        GatRechargeWithdrawActivity withdraw = (GatRechargeWithdrawActivity) top();
        assertFalse((Boolean) field(withdraw, "rechargeMode"));
        assertEquals(0, ((ViewGroup) field(withdraw, "content")).getChildCount());
        assertNull(field(withdraw, "withdrawAmountInput"));
    }

    /** Every biz reply through GatProtocolRepository stores the complaint-report switch as a boolean
     *  under "" + user id in the main settings; the conversion page keeps its pending conversion under the same
     *  key ("" + user id) and reads it with getString, which throws once the hub has loaded its summary. */
    @Test
    public void conversionPageCrashesOnTheSharedBlankPreferenceKey() {
        GatServiceActivity hub = open(new GatServiceActivity());
        View conversion = clickables(hub.getFragmentView()).get(8);
        try {
            click(conversion);
            throw new AssertionError("opened");
        } catch (ClassCastException expected) {
            assertTrue(expected.getStackTrace()[1].toString().contains("GatBalanceConversionActivity.pendingTransfer"));
        }
    }

    /** Binding from the hub waits for the real-name gate (closed). Opened directly, the page asks the
     *  approved real name, reads status "true" (not "") and shows its "real name first" modal, but stays usable: a
     *  bank card (no QR) goes to the payment-password step, the sixth digit submits it and the echo reports
     *  success; the reply's account is read as an object under a blank key (the boolean), so none is remembered. */
    @Test
    public void bindBankCard() {
        GatServiceActivity hub = open(new GatServiceActivity());
        click(clickables(hub.getFragmentView()).get(11));
        assertTrue(top() instanceof GatServiceActivity);
        GatBindingAccountActivity binding = open(new GatBindingAccountActivity());
        assertTrue(binding.getVisibleDialog().isShowing());
        binding.getVisibleDialog().dismiss();
        click(clickables(binding.getFragmentView()).get(3));
        assertEquals(2, field(binding, "currentType"));
        List<View> views = clickables(binding.getFragmentView());
        click(views.get(views.size() - 1));
        assertFalse((Boolean) field(binding, "verifying"));
        binding.getVisibleDialog().dismiss();
        type(field(binding, "realNameInput"), "Zhang San");
        type(field(binding, "bankNameInput"), "Bank");
        type(field(binding, "accountInput"), "6222000011112222");
        click(views.get(views.size() - 1));
        assertTrue((Boolean) field(binding, "verifying"));
        type(field(binding, "payPasswordInput"), "123456");
        assertFalse((Boolean) field(binding, "verifying"));
        assertTrue(binding.getVisibleDialog().isShowing());
        assertEquals(0, ((org.json.JSONObject) field(binding, "accountsByType")).length());
    }

    /** Amount, payment password, then GatFundsRecovery submits; its receipt is read as an object
     *  under a blank key, which the echo holds as true, so no receipt is found and the screen shows its failure
     *  modal; no transfer card page follows. An empty amount is refused before the password is asked. */
    @Test
    public void transferStopsAtTheReceipt() {
        GatTransferActivity transfer = open(new GatTransferActivity().setTarget(String.valueOf(friend.id), "B"));
        View submit = clickables(transfer.getFragmentView()).get(0);
        click(submit);
        assertFalse(transfer.getVisibleDialog() instanceof GatPaymentPasswordDialog);
        transfer.getVisibleDialog().dismiss();
        type(field(transfer, "amountInput"), "5");
        click(submit);
        Dialog password = transfer.getVisibleDialog();
        assertTrue(password instanceof GatPaymentPasswordDialog);
        type(field(password, "input"), "123456");
        assertFalse(password.isShowing());
        assertTrue(transfer.getVisibleDialog().isShowing());
        assertEquals(transfer, top());
        assertEquals(GatTransferActivity.MODE_FORM, field(transfer, "mode"));
    }

    /** The savings tab's "transfer in" first looks for a pending savings transfer under
     *  "" + user id in the main settings, where the complaint-report boolean already sits: getString throws. */
    @Test
    public void savingsTransferCrashesOnTheSharedBlankPreferenceKey() {
        GatServiceActivity hub = open(new GatServiceActivity());
        click(clickables(hub.getFragmentView()).get(2));
        View transferIn = clickables(hub.getFragmentView()).get(8);
        try {
            click(transferIn);
            throw new AssertionError("opened");
        } catch (ClassCastException expected) {
            assertTrue(expected.getStackTrace()[1].toString().contains("GatYingCaiBaoActivity.pendingYcbTransfer"));
        }
    }

    /** The wallet-password screen asks the status, reads "set" (true) from the echo and opens the
     *  change screen. Change: checks six digits and old != new, then changes and clears the inputs. Forgot: code and
     *  login password are verified and the reset screen replaces it. */
    @Test
    public void walletPasswordChangeAndForgot() {
        open(new GatWalletEncryptActivity());
        GatWalletPasswordActivity password = (GatWalletPasswordActivity) top();
        List<View> views = clickables(password.getFragmentView());
        type(field(password, "oldPasswordInput"), "12345");
        type(field(password, "newPasswordInput"), "654321");
        type(field(password, "codeInput"), "1111");
        click(views.get(2));
        assertNotNull(password.getVisibleDialog());
        assertEquals("12345", ((EditText) field(password, "oldPasswordInput")).getText().toString());
        type(field(password, "oldPasswordInput"), "654321");
        click(views.get(2));
        assertEquals("654321", ((EditText) field(password, "oldPasswordInput")).getText().toString());
        type(field(password, "oldPasswordInput"), "123456");
        click(views.get(2));
        assertEquals("", ((EditText) field(password, "oldPasswordInput")).getText().toString());
        assertEquals("", ((EditText) field(password, "codeInput")).getText().toString());

        click(views.get(3));
        assertTrue((Boolean) field(password, "forgotMode"));
        views = clickables(password.getFragmentView());
        type(field(password, "codeInput"), "1111");
        type(field(password, "loginPasswordInput"), "secret1");
        click(views.get(2));
        assertTrue(top() instanceof GatWalletEncryptActivity);
        assertTrue((Boolean) field(top(), "resetMode"));
        assertFalse(layout.getFragmentStack().contains(password));

        // the reset's mismatch label shows only while the two entries differ
        View error = (View) field(top(), "errorText");
        assertEquals(View.GONE, error.getVisibility());
        type(field(top(), "firstPasswordInput"), "123456");
        type(field(top(), "secondPasswordInput"), "123457");
        AssistantsTest.call(top(), "confirmWalletPassword");
        assertEquals(View.VISIBLE, error.getVisibility());
        type(field(top(), "secondPasswordInput"), "123456");
        AssistantsTest.call(top(), "confirmWalletPassword");
        assertEquals(View.GONE, error.getVisibility());
    }

    /** The payment password change from the hub's security row. Its rule check hands back a blank
     *  message both for "fine" and for each error, and only a non-empty message stops it: a confirmation that
     *  differs goes through, and the echo reports success. */
    @Test
    public void paymentPasswordChangeSkipsItsBlankRuleMessages() {
        GatServiceActivity hub = open(new GatServiceActivity());
        click(clickables(hub.getFragmentView()).get(12));
        GatSecurityActivity security = (GatSecurityActivity) top();
        click(clickables(security.getFragmentView()).get(1));
        assertEquals(1, field(security, "currentPage"));
        type(field(security, "oldPasswordInput"), "123456");
        type(field(security, "newPasswordInput"), "111111");
        type(field(security, "confirmPasswordInput"), "222222");
        click(clickables(security.getFragmentView()).get(1));
        assertEquals(0, field(security, "currentPage"));
        assertNotNull(security.getVisibleDialog());
    }

    /** Name and phone, then the payment password twice; a mismatch is refused, a match is sent and
     *  the hub replaces the screen. The gate still reads "true" afterwards, so Mine's money rows stay closed. */
    @Test
    public void realNameThenPaymentPassword() {
        GatRealNameAuthActivity auth = open(new GatRealNameAuthActivity());
        type(field(auth, "realNameEdit"), "Zhang San");
        type(field(auth, "phoneEdit"), "13800000001");
        click(clickables(auth.getFragmentView()).get(4));
        assertEquals(GatRealNameAuthActivity.MODE_PAY_PASSWORD, field(auth, "currentMode"));
        type(field(auth, "paymentPasswordEdit"), "123456");
        type(field(auth, "confirmPaymentPasswordEdit"), "123457");
        assertTrue(((EditText) field(auth, "paymentPasswordEdit")).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        assertTrue(((EditText) field(auth, "confirmPaymentPasswordEdit")).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        View submit = clickables(auth.getFragmentView()).get(4);
        click(submit);
        assertEquals(auth, top());
        type(field(auth, "confirmPaymentPasswordEdit"), "123456");
        click(submit);
        assertTrue(top() instanceof GatServiceActivity);
        assertFalse(layout.getFragmentStack().contains(auth));

        boolean[] approved = new boolean[1];
        GatRealNameGate.requireApproved(top(), () -> approved[0] = true);
        ShadowLooper.idleMainLooper();
        assertFalse(approved[0]);
    }
    /** The hub's bills row opens the bill list (mode 20), which lists no bill while none has come from the server
     *  (the echo carries no list); rows as the QA host hands them in open their order detail, and the filter opens its
     *  dropdown. The payment home (the chat list's entry) finds none of its sections in the echo and
     *  shows the reply's message ("true") as its error. */
    @Test
    public void billsAndPaymentHome() throws Exception {
        GatServiceActivity hub = open(new GatServiceActivity());
        click(clickables(hub.getFragmentView()).get(10));
        GatPaymentActivity bills = (GatPaymentActivity) top();
        assertEquals(4, clickables(bills.getFragmentView()).size());
        assertEquals(0, ((Object[]) field(bills, "loadedBillRows")).length);
        click(clickables(bills.getFragmentView()).get(1));
        assertTrue((Boolean) field(bills, "billFilterDropdownVisible"));

        GatPaymentActivity listed = open(new GatPaymentActivity(20).setBillRowsForQa(new JSONArray("[{\"\":\"R1\"}]")));
        click(clickables(listed.getFragmentView()).get(4));
        assertTrue(top() instanceof GatOrderDetailActivity);
        assertEquals("R1", field(top(), "recordId"));

        GatPaymentActivity home = open(new GatPaymentActivity());
        assertFalse((Boolean) field(home, "paymentHomeLoaded"));
        assertEquals("true", field(home, "paymentHomeError"));
    }

    /** Send: the amount is formatted with a blank pattern (String.format(Locale.US, "", value) is
     *  ""), which the send check takes for "no amount": a toast, no payment password. Open: the claim request goes
     *  out and the screen moves on to the single detail. Records: the list is read under a blank key and fails. */
    @Test
    public void redPacketSendOpenAndRecords() {
        GatRedPacketActivity send = open(new GatRedPacketActivity().setPeer(String.valueOf(friend.id), "B"));
        type(field(send, "amountInput"), "5");
        List<View> views = clickables(send.getFragmentView());
        click(views.get(views.size() - 1));
        assertNotNull(ShadowToast.getLatestToast());
        assertNull(send.getVisibleDialog());
        assertFalse((Boolean) field(send, "submitting"));

        GatRedPacketActivity packet = open(new GatRedPacketActivity(GatRedPacketActivity.MODE_OPEN)
                .setRedPacketSnapshot("rp1", "5", "hi", "B", "", ""));
        views = clickables(packet.getFragmentView());
        click(views.get(views.size() - 1));
        assertEquals(GatRedPacketActivity.MODE_DETAIL_SINGLE, field(packet, "mode"));

        GatRedPacketActivity records = open(new GatRedPacketActivity(GatRedPacketActivity.MODE_RECORD_RECEIVED));
        assertTrue((Boolean) field(records, "receivedRecordsFailed"));
        assertTrue(((List<?>) field(records, "receivedRecords")).isEmpty());

        // the chat's more panel, as its preview shows it
        GatRedPacketActivity more = open(new GatRedPacketActivity().setInitialModeForQa(GatRedPacketActivity.MODE_PSD_MORE_LEFT));
        assertTrue(more.getFragmentView().isShown());
    }

    /** Bills (two rows, as the QA host hands them in): a row's long press asks, then deletes that record and drops
     *  its row; clear sends, but the reply's namespace (optString("") = "true") is not the blank one asked, so nothing
     *  is cleared and the request key is kept for a retry; the date filter formats both dates with a blank pattern, so
     *  the range it sets is blank and the list reloads unfiltered. */
    @Test
    public void billsDeleteClearAndDateFilter() throws Exception {
        GatPaymentActivity bills = open(new GatPaymentActivity(20)
                .setBillRowsForQa(new JSONArray("[{\"\":\"R1\"},{\"\":\"R2\"}]")));
        List<View> views = clickables(bills.getFragmentView());
        views.get(4).performLongClick();
        confirm(bills);
        assertFalse((Boolean) field(bills, "billRecordsLoading"));
        assertEquals(1, ((Object[]) field(bills, "loadedBillRows")).length);

        click(views.get(3));
        confirm(bills);
        assertTrue(bills.getVisibleDialog().isShowing());
        assertEquals(1, ((Object[]) field(bills, "loadedBillRows")).length);
        assertFalse(org.telegram.messenger.MessagesController.getMainSettings(bills.getCurrentAccount()).getString("", "").isEmpty());

        click(views.get(2));
        confirm(bills);
        assertEquals("", field(bills, "billStartDate"));
        assertEquals("", field(bills, "billEndDate"));
    }

    /** The payment page menu: the stop-service and mute switches send their setting, but the reply
     *  must carry a positive number under the blank key (optLong of true is 0), so each save is refused with a
     *  modal, the switches keep their state and the chat list's summary listener is never called; the menu's clear
     *  is refused as in the bills. The chat list's summary needs one blank key to be a String and a Boolean at once
     *  (GatPaymentMessageSummary.parse), so the chat list never gets a payment row. */
    @Test
    public void paymentMenuSwitchesAndChatListSummary() throws Exception {
        boolean[] summary = new boolean[1];
        GatPaymentActivity home = open(new GatPaymentActivity().setEntrySummary(null)
                .setPaymentSummaryListener(s -> summary[0] = true));
        View menu = null;
        for (View v : clickables(home.getFragmentView())) {
            if (v.getClass() == View.class && v.getContentDescription() != null) {
                menu = v;
            }
        }
        ViewGroup overlay = (ViewGroup) field(home, "menuOverlay");
        click(menu);
        for (int row = 3; row < 5; row++) {
            click(overlay.getChildAt(row));
            assertTrue(home.getVisibleDialog().isShowing());
            home.getVisibleDialog().dismiss();
        }
        assertFalse((Boolean) field(home, "serviceStopped"));
        assertTrue((Boolean) field(home, "noDisturb"));
        assertFalse((Boolean) field(home, "serviceSettingsSaving"));
        assertFalse(summary[0]);
        click(overlay.getChildAt(5));
        confirm(home);
        assertTrue(home.getVisibleDialog().isShowing());

        assertNull(GatPaymentMessageSummary.parse(new org.json.JSONObject().put("", true)));
        BaseFragment chats = ((BaseFragment[]) field(layout.getFragmentStack().get(0), "pages"))[0];
        assertNull(field(chats, "paymentSummary"));
    }

    /** Alipay / WeChat / USDT: these need a QR. Its picker goes to the system and the picked image
     *  comes back through LaunchActivity.onActivityResult; the image is read and compressed, but its hash is taken with
     *  MessageDigest.getInstance("") (blank algorithm name), which throws, so the upload is never sent: the page
     *  shows its failure modal and, with every field filled, the submit still stops at "QR first". */
    @Test
    public void bindWithQrUploadFails() throws Exception {
        GatBindingAccountActivity binding = open(new GatBindingAccountActivity());
        binding.getVisibleDialog().dismiss();
        LaunchActivity launch = (LaunchActivity) binding.getParentActivity();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        android.net.Uri image = android.net.Uri.parse("content://gallery/qr");
        org.robolectric.Shadows.shadowOf(launch.getContentResolver())
                .registerInputStreamSupplier(image, () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        List<View> views = clickables(binding.getFragmentView());
        click(views.get(5));
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(launch);
        android.content.Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, android.app.Activity.RESULT_OK, new android.content.Intent().setData(image));
        for (int i = 0; i < 100 && (Boolean) field(binding, "uploadingQr"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse((Boolean) field(binding, "uploadingQr"));
        assertEquals("", field(binding, "pendingQrUrl"));
        binding.getVisibleDialog().dismiss();
        type(field(binding, "realNameInput"), "Zhang San");
        type(field(binding, "accountInput"), "zs@example.com");
        type(field(binding, "nicknameInput"), "zs");
        views = clickables(binding.getFragmentView());
        click(views.get(views.size() - 1));
        assertFalse((Boolean) field(binding, "verifying"));
        assertTrue(binding.getVisibleDialog().isShowing());
    }

    private static void confirm(BaseFragment fragment) {
        ((org.telegram.ui.ActionBar.AlertDialog) fragment.getVisibleDialog())
                .getButton(org.telegram.ui.ActionBar.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
