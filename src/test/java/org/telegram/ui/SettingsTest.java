package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.StandInServer;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.TestAccounts.field;

/** Settings, account security, lock password, devices and the real-name change, from Mine behind the login. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String PHONE = "13800000015";

    private ActivityController<LaunchActivity> controller;
    private LaunchActivity launch;
    private ActionBarLayout layout;
    private TLRPC.User user;

    @Before
    public void startLoggedIn() {
        user = TestAccounts.register(PHONE, "Sett", "secret15");
        TestAccounts.logIn(user);
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        launch = controller.get();
        layout = (ActionBarLayout) TestAccounts.field(launch, "actionBarLayout");
        idle();
    }

    @After
    public void forget() {
        SharedConfig.passcodeHash = "";
        SharedConfig.appLocked = false;
        SharedConfig.isWaitingForPasscodeEnter = false;
        TestAccounts.reset();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** Opens an entry of the Mine tab (3 account security, 4 lock password, 5 devices, 6 settings). */
    private BaseFragment openFromMine(int entry) {
        MainTabsActivity tabs = (MainTabsActivity) layout.getLastFragment();
        ((ViewGroup) ((GatBottomTabBar) field(tabs, "tabBar")).getChildAt(0)).getChildAt(5).performClick();
        idle();
        GatMineActivity mine = (GatMineActivity) ((BaseFragment[]) field(tabs, "pages"))[5];
        View content = ((ScrollView) field(mine, "scrollView")).getChildAt(0);
        MainTabsTest.find(content, v -> v.getClass() == FrameLayout.class && v.hasOnClickListeners()).get(entry).performClick();
        idle();
        return layout.getLastFragment();
    }

    /** Clicks the screen's hit zone that covers the point (x, y) of the 3x design that the screens place zones in. */
    private static void tap(BaseFragment screen, float x, float y) {
        press(screen, x, y);
        idle();
    }

    /** The click alone: the server's reply stays queued until the test idles. */
    private static void press(BaseFragment screen, float x, float y) {
        float scale = AndroidUtilities.displaySize.x / AndroidUtilities.density / 375f;
        int px = AndroidUtilities.dp(x / 3f * scale) + 1;
        int py = AndroidUtilities.dp(y / 3f * scale) + 1;
        List<View> zones = MainTabsTest.find(screen.getFragmentView(), v -> {
            if (!v.hasOnClickListeners() || !(v.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
                return false;
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            return lp.leftMargin <= px && px < lp.leftMargin + lp.width && lp.topMargin <= py && py < lp.topMargin + lp.height;
        });
        zones.get(zones.size() - 1).performClick();
    }

    private static android.app.Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void type(EditText input, String text) {
        input.setText(text);
    }

    // The profile photo. The settings' load marks them loaded (applying the echoed reply then stops in
    // GatChatAppearanceSettings.getBackgroundFile); a picked photo is cut, uploaded in parts
    // (upload.saveFilePart) and becomes the account's avatar by photos.uploadProfilePhoto.
    @Test
    public void profilePhotoIsUploadedAndBecomesTheAvatar() throws Exception {
        GatSettingsActivity settings = (GatSettingsActivity) openFromMine(6);
        assertTrue((Boolean) field(settings, "appSettingsLoaded"));
        assertFalse((Boolean) field(settings, "loadingSettings"));
        tap(settings, 89, 512);
        assertEquals(1, field(settings, "currentPage"));
        tap(settings, 60, 490);
        Intent picker = shadowOf(launch).getNextStartedActivityForResult().intent;
        File image = new File(launch.getCacheDir(), "avatar.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TLRPC.User server = StandInServer.getInstance().getUser(user.id);
        shadowOf(launch).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        for (int i = 0; i < 200 && server.photo == null; i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
        assertNotNull(server.photo);
        TLRPC.User current = UserConfig.getInstance(0).getCurrentUser();
        assertEquals(server.photo.photo_id, current.photo.photo_id);
        assertEquals(server.photo.photo_big.local_id, current.photo.photo_big.local_id);
        assertEquals(0, (int) (Integer) field(settings, "avatarUploadRequest"));
    }

    // Notifications. A per-type row opens the framework's per-type settings; a switch applies at once
    // (background notices switch the push connection) and sends the settings; the save then breaks the screen
    // (GatChatAppearanceSettings).
    @Test
    public void notificationSwitchAppliesAndSaves() {
        GatSettingsActivity settings = (GatSettingsActivity) openFromMine(6);
        tap(settings, 89, 742);
        assertEquals(2, field(settings, "currentPage"));
        MainTabsTest.find(settings.getFragmentView(), v -> v.getContentDescription() != null && v.hasOnClickListeners()).get(0).performClick();
        assertEquals(NotificationsCustomSettingsActivity.class, layout.getLastFragment().getClass());
        layout.closeLastFragment(false);
        boolean background = (Boolean) field(settings, "backgroundNotifyEnabled");
        press(settings, 60, 1140);
        assertEquals(!background, field(settings, "backgroundNotifyEnabled"));
        assertEquals(!background, field(ConnectionsManager.getInstance(0), "pushConnectionEnabled"));
        assertTrue((Boolean) field(settings, "savingSettings"));
    }

    // Privacy, "how others can add me": a switch flips and sends the settings.
    @Test
    public void privacySwitchFlipsAndSaves() {
        GatSettingsActivity settings = (GatSettingsActivity) openFromMine(6);
        tap(settings, 89, 1431);
        assertEquals(5, field(settings, "currentPage"));
        boolean forbid = (Boolean) field(settings, "forbidAddMe");
        press(settings, 60, 570);
        assertEquals(!forbid, field(settings, "forbidAddMe"));
        assertTrue((Boolean) field(settings, "savingSettings"));
    }

    // The chat background page lists the catalogue's backgrounds and previews one (before any save).
    @Test
    public void backgroundPageListsAndPreviewsBackgrounds() {
        GatSettingsActivity settings = (GatSettingsActivity) openFromMine(6);
        tap(settings, 89, 1202);
        assertEquals(4, field(settings, "currentPage"));
        List<View> tiles = MainTabsTest.find(settings.getFragmentView(), v -> v.getClass() == View.class && v.isLongClickable());
        assertEquals(GatChatAppearanceSettings.getAvailableBackgrounds(0).size(), tiles.size());
        tiles.get(0).performClick();
        assertTrue(dialog().isShowing());
    }

    // Changing the login password sends the change, logs out and returns to the login screen.
    @Test
    public void loginPasswordChangeLogsOut() {
        GatAccountSecurityActivity security = (GatAccountSecurityActivity) openFromMine(3);
        tap(security, 110, 1210);
        assertEquals(4, field(security, "currentPage"));
        type((EditText) field(security, "oldPasswordInput"), "secret15");
        type((EditText) field(security, "newPasswordInput"), "newpass1");
        type((EditText) field(security, "confirmPasswordInput"), "newpass1");
        press(security, 480, 1360);
        assertTrue((Boolean) field(security, "submitting"));
        idle();
        assertFalse(UserConfig.getInstance(0).isClientActivated());
        assertEquals(GatLoginActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    // The bound phone: the current phone is shown, its code is verified, then the new phone is sent with its
    // code and becomes the account's phone. Sending a code fails in GatAuthSecurity.prepare (see the report).
    @Test
    public void boundPhoneChangeVerifiesTheCodeAndSendsTheNewPhone() {
        GatAccountSecurityActivity security = (GatAccountSecurityActivity) openFromMine(3);
        tap(security, 110, 990);
        assertEquals(1, field(security, "currentPage"));
        tap(security, 410, 950);
        assertEquals(2, field(security, "currentPage"));
        press(security, 760, 680);
        idle();
        assertTrue(dialog().isShowing());
        dialog().dismiss();
        type((EditText) field(security, "codeInput"), "123456");
        tap(security, 470, 975);
        assertEquals(3, field(security, "currentPage"));
        type((EditText) field(security, "newPhoneInput"), "13900000015");
        type((EditText) field(security, "codeInput"), "654321");
        tap(security, 470, 1085);
        assertEquals("13900000015", field(security, "currentPhone"));
    }

    // Reset the password by code (the code is carried to the reset page), and the muted list and blacklist.
    @Test
    public void resetByCodeAndTheMutedListAndBlacklist() {
        GatAccountSecurityActivity security = (GatAccountSecurityActivity) openFromMine(3);
        tap(security, 110, 480);
        assertEquals(GatFriendSubpageActivity.class, layout.getLastFragment().getClass());
        assertEquals(3, field(layout.getLastFragment(), "mode"));
        layout.closeLastFragment(false);
        tap(security, 110, 690);
        assertEquals(2, field(layout.getLastFragment(), "mode"));
        layout.closeLastFragment(false);

        tap(security, 110, 1440);
        assertEquals(5, field(security, "currentPage"));
        type((EditText) field(security, "codeInput"), "111222");
        tap(security, 480, 1090);
        assertEquals(6, field(security, "currentPage"));
        assertEquals("111222", field(security, "resetLoginPasswordCode"));
        type((EditText) field(security, "newPasswordInput"), "again123");
        type((EditText) field(security, "confirmPasswordInput"), "again123");
        tap(security, 490, 1075);
        assertFalse(UserConfig.getInstance(0).isClientActivated());
    }

    private void enterCode(GatLockPasswordActivity lock, String code) {
        type((EditText) field(lock, "passcodeInput"), code);
        idle();
    }

    private View passcodeOverlay() {
        return (View) field(launch, "passcodeView");
    }

    private void unlockWith(String code) {
        ViewGroup overlay = (ViewGroup) passcodeOverlay();
        ((EditText) overlay.getChildAt(0)).setText(code);
        overlay.getChildAt(1).performClick();
    }

    // Set a 6-digit code (a mismatched confirmation starts over), lock with the floating button, a wrong code
    // is refused and the right one unlocks; the auto-lock delay locks after a pause; disable turns it all off.
    @Test
    public void lockPasswordSetsLocksUnlocksAndDisables() {
        FrameLayout container = (FrameLayout) field(launch, "container");
        ImageView button = GatLockPasswordController.addFloatingLockButton(layout.getLastFragment(), container, 42, 56);
        assertEquals(View.GONE, button.getVisibility());
        GatLockPasswordActivity lock = (GatLockPasswordActivity) openFromMine(4);
        tap(lock, 410, 1710);
        assertEquals(1, field(lock, "currentPage"));
        enterCode(lock, "123456");
        assertTrue((Boolean) field(lock, "confirmingPasscode"));
        enterCode(lock, "123457");
        assertFalse((Boolean) field(lock, "confirmingPasscode"));
        assertTrue(dialog().isShowing());
        assertFalse(GatLockPasswordController.isEnabled());
        enterCode(lock, "123456");
        enterCode(lock, "123456");
        assertTrue(GatLockPasswordController.isEnabled());
        assertEquals(2, field(lock, "currentPage"));

        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertTrue(SharedConfig.appLocked);
        assertNotNull(passcodeOverlay());
        unlockWith("654321");
        assertNotNull(passcodeOverlay());
        assertEquals(1, SharedConfig.badPasscodeTries);
        unlockWith("123456");
        assertNull(passcodeOverlay());
        assertFalse(SharedConfig.appLocked);

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        controller.pause();
        ShadowLooper.idleMainLooper(SharedConfig.autoLockIn + 1, TimeUnit.SECONDS);
        controller.resume();
        assertTrue(SharedConfig.appLocked);
        unlockWith("123456");
        assertNull(passcodeOverlay());

        tap(lock, 340, 470);
        idle();
        assertFalse(GatLockPasswordController.isEnabled());
        assertEquals(0, field(lock, "currentPage"));
        button.performClick();
        assertNull(passcodeOverlay());
    }

    // The device list shows this device's session and an older sign-in; logging out the older one removes it
    // on the server and from the list.
    @Test
    public void devicesListSessionsAndLogOutARemoteOne() {
        TLRPC.TL_auth_signIn signIn = new TLRPC.TL_auth_signIn();
        signIn.phone_number = PHONE;
        signIn.phone_code = "secret15";
        TLObject[] reply = new TLObject[1];
        ConnectionsManager.getInstance(0).sendRequest(signIn, (response, error) -> reply[0] = response, ConnectionsManager.RequestFlagWithoutLogin);
        idle();
        assertTrue(reply[0] instanceof TLRPC.TL_auth_authorization);
        StandInServer.Account account = StandInServer.getInstance().findAccount(PHONE);
        long remote = account.sessions.get(0).hash;

        GatDeviceManagementActivity devices = (GatDeviceManagementActivity) openFromMine(5);
        assertEquals(1, ((List<?>) field(devices, "currentDevices")).size());
        List<?> others = (List<?>) field(devices, "loggedOutDevices");
        assertEquals(1, others.size());
        assertEquals(remote, field(others.get(0), "hash"));
        View delete = MainTabsTest.find(devices.getFragmentView(), v -> v.getClass() == FrameLayout.class && v.hasOnClickListeners()).get(0);
        delete.performClick();
        idle();
        assertEquals(0, others.size());
        assertEquals(1, account.sessions.size());
        assertTrue(account.sessions.get(0).hash != remote);
    }

    private static List<View> hotspots(BaseFragment screen) {
        return MainTabsTest.find(screen.getFragmentView(), v -> v.getClass() == View.class && v.hasOnClickListeners());
    }

    // The real-name change (opened as the service page opens it): the page loads what may be changed, the form refuses a name shorter than two
    // characters and sends a good one, then goes back to the account page.
    @Test
    public void realNameChangeRefusesAShortNameAndSendsAGoodOne() {
        BaseFragment tabs = layout.getLastFragment();
        GatAccountRealNameChangeActivity change = new GatAccountRealNameChangeActivity();
        tabs.presentFragment(change);
        idle();
        assertTrue((Boolean) field(change, "canChange"));
        hotspots(change).get(2).performClick();
        assertEquals(3, field(change, "mode"));
        EditText name = (EditText) field(change, "newRealNameEdit");
        name.setText("A");
        hotspots(change).get(1).performClick();
        assertFalse((Boolean) field(change, "submitting"));
        assertNotNull(ShadowToast.getLatestToast());
        name.setText("Li Ming");
        hotspots(change).get(1).performClick();
        assertTrue((Boolean) field(change, "submitting"));
        idle();
        assertFalse((Boolean) field(change, "submitting"));
        assertEquals(0, field(change, "mode"));
    }
}
