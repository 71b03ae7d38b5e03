package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.GatNetworkRepairDialog;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.TestAccounts.field;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void forgetAccounts() {
        UserConfig.getInstance(0).clearConfig();
    }

    private static GatLoginActivity loginScreen() {
        return Robolectric.buildActivity(GatLoginActivity.class).setup().get();
    }

    private static void clickLogin(GatLoginActivity login) {
        ((View) field(login, "loginButton")).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSent() {
        GatLoginActivity login = loginScreen();
        clickLogin(login);
        assertTrue((Boolean) field(login, "isAccountError"));
        assertTrue((Boolean) field(login, "isSecondError"));
        assertFalse((Boolean) field(login, "isSubmitting"));
        // the field being typed in is marked too, though emptying it tells its watcher of a change
        login = loginScreen();
        ((EditText) field(login, "passwordInput")).requestFocus();
        clickLogin(login);
        assertTrue((Boolean) field(login, "isSecondError"));
        ((EditText) field(login, "idInput")).requestFocus();
        clickLogin(login);
        assertTrue((Boolean) field(login, "isAccountError"));
    }

    @Test
    public void uncheckedAgreementOpensTheAgreementModal() {
        GatLoginActivity login = loginScreen();
        ((EditText) field(login, "idInput")).setText("10001");
        ((EditText) field(login, "passwordInput")).setText("secret1");
        clickLogin(login);
        assertEquals(View.VISIBLE, ((View) field(login, "modalOverlay")).getVisibility());
        assertTrue((Boolean) field(login, "modalConfirmChecksAgreement"));
        assertFalse((Boolean) field(login, "isSubmitting"));
    }

    /** The security check's reply is read under blank keys, so it can't be read as a flow: the screen's own failure
     *  dialog shows and no sign-in is sent. */
    @Test
    public void securityCheckThatCannotReadTheReplyShowsItsFailure() {
        GatLoginActivity login = loginScreen();
        ((EditText) field(login, "idInput")).setText("10001");
        ((EditText) field(login, "passwordInput")).setText("secret1");
        ((View) field(login, "agreementLayout")).performClick();
        clickLogin(login);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse((Boolean) field(login, "isSubmitting"));
        assertNull(shadowOf(login).getNextStartedActivity());
        // Asked for the account, left with no flow: the captcha (GatCaptchaView) and the second-factor prompts
        // (GatGoogleLogin) come only after one.
        assertEquals("10001", field(field(login, "authSecurity"), "account"));
        assertEquals("", field(field(login, "authSecurity"), "flowId"));
    }

    /** Opens the screen that the login screen (reached from the program's start) starts for the pressed view. */
    private static Activity openFromLogin(Function<GatLoginActivity, View> view) throws Exception {
        GatLoginActivity login = (GatLoginActivity) StartProgram.start();
        view.apply(login).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
    }

    private static void type(Activity screen, String input, String text) {
        ((EditText) field(screen, input)).setText(text);
    }

    private static void press(Activity screen, String view) {
        ((View) field(screen, view)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The screen's modal shows and the security check was never asked (it keeps the account it is asked for). */
    private static void assertNoSecurityRequest(Activity screen) {
        assertEquals("", field(field(screen, "authSecurity"), "account"));
        assertEquals(View.VISIBLE, ((View) field(screen, "modalOverlay")).getVisibility());
    }

    /** Register: its own empty-field checks mark every field; a full form stops at the phone-format check
     *  (`phone.matches("")`), both for "get code" and for submit, before the security check is asked. */
    @Test
    public void registerStopsAtItsPhoneCheck() throws Exception {
        Activity register = openFromLogin(login -> (View) field(login, "registerButton"));
        assertEquals(GatRegisterActivity.class, register.getClass());
        press(register, "submitButton");
        for (String name : new String[]{"nickField", "phoneField", "passwordField", "inviteField"}) {
            assertTrue((Boolean) field(field(register, name), "hasError"));
        }
        type(register, "nickInput", "Ann");
        type(register, "phoneInput", "13800138000");
        type(register, "passwordInput", "secret1");
        type(register, "inviteInput", "123456");
        press(register, "agreementLayout");
        press(register, "getCodeButton");
        assertNoSecurityRequest(register);
        press(register, "submitButton");
        assertNoSecurityRequest(register);
        assertTrue(((View) field(register, "submitButton")).isEnabled());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    /** Code login: the switch restarts the login screen with its state and "empty" extras under the same blank key,
     *  so the boolean wins, the state reads null and the screen comes back in password mode (with the repair dialog
     *  that the same key asks for). GatCodeLoginActivity, which nothing reachable starts, refuses every phone. */
    @Test
    public void codeLoginNeverReachesTheCodeMode() {
        GatLoginActivity login = (GatLoginActivity) StartProgram.start();
        press(login, "codeLoginSwitchLayout");
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        GatLoginActivity again = Robolectric.buildActivity(GatLoginActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse((Boolean) field(again, "isCodeLoginMode"));
        assertEquals(View.GONE, ((View) field(again, "codeInput")).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() instanceof GatNetworkRepairDialog);

        GatCodeLoginActivity code = Robolectric.buildActivity(GatCodeLoginActivity.class).setup().get();
        type(code, "phoneInput", "13800138000");
        type(code, "codeInput", "123456");
        press(code, "getCodeButton");
        assertNoSecurityRequest(code);
        press(code, "loginButton");
        assertNoSecurityRequest(code);
    }

    /** Forgot password: its start state is chosen by `"".equals(state)`, so it opens on the reset step with the
     *  mismatch error; confirming with no phone goes back to the verify step, where a full phone number is refused by
     *  the phone check for "get code" and for "next": TL_auth_resetPasswordByCode is never reached. */
    @Test
    public void forgotPasswordStopsAtItsPhoneCheck() throws Exception {
        // The forgot button's skin (the view with the click) is added just before its text.
        Activity forgot = openFromLogin(login -> {
            View text = (View) field(login, "forgotButtonText");
            ViewGroup content = (ViewGroup) text.getParent();
            return content.getChildAt(content.indexOfChild(text) - 1);
        });
        assertEquals(GatForgotPasswordActivity.class, forgot.getClass());
        assertEquals(View.VISIBLE, ((View) field(forgot, "resetStepLayout")).getVisibility());
        assertTrue((Boolean) field(forgot, "passwordMismatchError"));
        press(forgot, "confirmButton");
        assertNoSecurityRequest(forgot);
        assertEquals(View.VISIBLE, ((View) field(forgot, "verifyStepLayout")).getVisibility());
        type(forgot, "phoneInput", "13800138000");
        type(forgot, "codeInput", "123456");
        press(forgot, "getCodeButton");
        assertNoSecurityRequest(forgot);
        press(forgot, "verifyNextButton");
        assertNoSecurityRequest(forgot);
        assertEquals(View.GONE, ((View) field(forgot, "resetStepLayout")).getVisibility());
    }

    /** Agreement: a tap on the agreement text runs its link (both links sit on the empty text, as the labels are blank),
     *  which opens GatAgreementActivity; its back arrow closes it. */
    @Test
    public void agreementLinkOpensTheAgreement() {
        GatLoginActivity login = (GatLoginActivity) StartProgram.start();
        TextView text = (TextView) field(login, "agreementTextView");
        long now = SystemClock.uptimeMillis();
        text.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        text.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(GatAgreementActivity.class.getName(), next.getComponent().getClassName());
        Activity agreement = Robolectric.buildActivity(GatAgreementActivity.class, next).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) agreement.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        assertTrue(agreement.isFinishing());
    }

    /** Customer service: the login screen's service button (the skin added just before its text) opens the page. */
    @Test
    public void serviceButtonOpensTheCustomerServicePage() {
        GatLoginActivity login = (GatLoginActivity) StartProgram.start();
        View text = (View) field(login, "serviceButtonText");
        ViewGroup content = (ViewGroup) text.getParent();
        content.getChildAt(content.indexOfChild(text) - 1).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(BuildVars.CUSTOMER_SERVICE_URL, next.getDataString());
    }

    @Test
    public void logoutReturnsToLoginAndClearsTheAccount() {
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = 100001;
        user.first_name = "A";
        UserConfig.getInstance(0).setCurrentUser(user);
        UserConfig.getInstance(0).saveConfig(true);
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertNull(shadowOf(launch).getNextStartedActivity());
        MessagesController.getInstance(0).performLogout(1);
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(GatLoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(UserConfig.getInstance(0).isClientActivated());
    }
}
