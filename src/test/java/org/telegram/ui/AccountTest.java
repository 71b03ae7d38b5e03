package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void forgetAccounts() {
        UserConfig.getInstance(0).clearConfig();
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
