package org.telegram.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppVersionUpdaterController;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BetaUpdate;
import org.telegram.messenger.GatGameShield;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatNetworkRepairDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.TestAccounts.field;

/** System messages, the voice call screen, the update prompt, network repair and the shield. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    @Before
    public void freshUpdater() throws Exception {
        staticField(AppVersionUpdaterController.class, "instance").set(null, null);
    }

    @After
    public void forgetAccounts() {
        TestAccounts.reset();
    }

    static Field staticField(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static ActionBarLayout loggedInApp() {
        TestAccounts.logIn(TestAccounts.register("+100200", "Ann", "secret1"));
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        return (ActionBarLayout) field(launch, "actionBarLayout");
    }

    private static <T extends BaseFragment> T open(ActionBarLayout layout, T fragment) {
        assertTrue(layout.getLastFragment().presentFragment(fragment));
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list is read from the server stand-in; its reply answers the blank key with true, which grants the delete
     *  rights (canDelete: the header's delete mode turns on) but carries no array of notices, so the list stays empty
     *  and no row offers a delete. */
    @Test
    public void systemMessagesLoadWithDeleteRightsAndNoNotices() {
        ActionBarLayout layout = loggedInApp();
        GatSystemMessagesActivity messages = open(layout, new GatSystemMessagesActivity());
        assertFalse((Boolean) field(messages, "loading"));
        assertFalse((Boolean) field(messages, "loadFailed"));
        assertTrue((Boolean) field(messages, "canDelete"));
        assertTrue(((java.util.List<?>) field(messages, "messages")).isEmpty());
        assertEquals(1, ((LinearLayout) field(messages, "list")).getChildCount());
        ViewGroup root = (ViewGroup) messages.getFragmentView();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && child.hasOnClickListeners()) {
                child.performClick();
                break;
            }
        }
        assertTrue((Boolean) field(messages, "deleteMode"));
        messages.finishFragment();
        assertFalse(layout.getFragmentStack().contains(messages));
    }

    /** Publishing: an empty notice is refused on the screen; a written one is sent, the screen says so and closes. */
    @Test
    public void publishingANoticeSendsItAndCloses() {
        ActionBarLayout layout = loggedInApp();
        GatSystemMessagePublishActivity publish = open(layout, new GatSystemMessagePublishActivity());
        assertTrue(layout.getFragmentStack().contains(publish));
        TextView button = (TextView) field(publish, "publishButton");
        button.performClick();
        assertFalse((Boolean) field(publish, "submitting"));
        assertTrue(layout.getFragmentStack().contains(publish));
        ((EditText) field(publish, "contentInput")).setText("Maintenance tonight");
        button.performClick();
        assertTrue((Boolean) field(publish, "submitting"));
        ShadowLooper.idleMainLooper();
        assertNotNull(ShadowToast.getLatestToast());
        assertFalse(layout.getFragmentStack().contains(publish));
    }

    /** From a private chat (opened as the friends list opens one), the call icon opens the call screen with the
     *  peer shown; hang-up closes it back to the chat. */
    @Test
    public void voiceCallScreenShowsThePeerAndHangsUp() {
        ActionBarLayout layout = loggedInApp();
        TLRPC.User bob = TestAccounts.register("+100300", "Bob", "secret2");
        MessagesController.getInstance(0).putUser(bob, false);
        GatNativeChat.openPrivate(layout.getLastFragment(), bob.id, String.valueOf(bob.id), "Bob", "");
        ShadowLooper.idleMainLooper();
        BaseFragment chat = layout.getLastFragment();
        assertTrue(chat instanceof GatChatActivity);
        findIcon(chat.getFragmentView(), R.drawable.im_chat_more_call).performClick();
        ShadowLooper.idleMainLooper();
        GatVoiceCallActivity call = (GatVoiceCallActivity) layout.getLastFragment();
        assertNotNull(findText(call.getFragmentView(), "Bob"));
        assertEquals(0, field(call, "callState"));
        findHangup((ViewGroup) call.getFragmentView()).performClick();
        assertSame(chat, layout.getLastFragment());
    }

    private static View findIcon(View view, int drawable) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.hasOnClickListeners()
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findIcon(((ViewGroup) view).getChildAt(i), drawable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findHangup(ViewGroup root) {
        // The hang-up control is the one clickable frame centred at the bottom.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof android.widget.FrameLayout && child.hasOnClickListeners()
                    && ((android.widget.FrameLayout.LayoutParams) child.getLayoutParams()).gravity
                    == (android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL)) {
                return child;
            }
        }
        return null;
    }

    /** The login screen checks for an update on resume. The server stand-in's reply holds true under the one blank
     *  key, so the version and the link read as "true": the check ends with its error and no prompt shows. */
    @Test
    public void loginScreenChecksForUpdateAndShowsNoPromptForAnUnreadableReply() {
        Activity login = StartProgram.start();
        assertEquals(GatLoginActivity.class, login.getClass());
        assertNotNull(AppVersionUpdaterController.getInstance().getCheckError());
        assertNull(ApplicationLoader.applicationLoaderInstance.getUpdate());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The prompt as the login screen shows it for an update: "copy the link" copies and closes it; "update now"
     *  opens the link, and as no link passes the download-link check it offers to retry. */
    @Test
    public void updatePromptCopiesTheLinkOrOffersARetry() {
        Activity login = Robolectric.buildActivity(GatLoginActivity.class).setup().get();
        BetaUpdate update = new BetaUpdate("9.0", 900, "");
        assertTrue(ApplicationLoader.applicationLoaderInstance.showCustomUpdateAppPopup(login, update, 0));
        assertFalse(ApplicationLoader.applicationLoaderInstance.showCustomUpdateAppPopup(login, update, 0));
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prompt.isShowing());
        ClipboardManager clipboard = (ClipboardManager) login.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.hasPrimaryClip());

        assertTrue(ApplicationLoader.applicationLoaderInstance.showCustomUpdateAppPopup(login, update, 0));
        prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(prompt, retry);
        assertTrue(retry.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** The login screen opens the repair dialog when asked by its extra; the lines are loaded, one is chosen, checked
     *  and switched, and the dialog reports the choice and closes. */
    @Test
    public void networkRepairChoosesAndSwitchesALine() throws Exception {
        Intent intent = new Intent(ApplicationLoader.applicationContext, GatLoginActivity.class).putExtra("", true);
        Robolectric.buildActivity(GatLoginActivity.class, intent).setup();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        GatNetworkRepairDialog dialog = (GatNetworkRepairDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View[] checks = (View[]) field(dialog, "checkViews");
        assertEquals(View.VISIBLE, checks[0].getVisibility());
        int[] chosen = {-1};
        dialog.setOnRepairClickListener(index -> chosen[0] = index);
        ((View) checks[2].getParent()).performClick();
        assertEquals(View.VISIBLE, checks[2].getVisibility());
        assertEquals(View.GONE, checks[0].getVisibility());
        ((View) field(dialog, "repairButtonView")).performClick();
        assertTrue((Boolean) field(dialog, "repairSubmitting"));
        ShadowLooper.idleMainLooper();
        assertEquals(2, chosen[0]);
        assertFalse(dialog.isShowing());
    }

    /** The web tab records its load in the diagnostics log; with the reply's address read as "true" there is no host,
     *  and the record's account check (a blank pattern) refuses the id, so nothing is written (the log's file name is
     *  blank too). */
    @Test
    public void webTabDiagnosticsRecordIsRefusedForABlankAccountPattern() {
        ActionBarLayout layout = loggedInApp();
        ((MainTabsActivity) layout.getLastFragment()).openTab(1, false);
        ShadowLooper.idleMainLooper();
        File logs = AndroidUtilities.getLogsDir();
        String[] files = logs == null ? null : logs.list();
        assertTrue(files == null || files.length == 0);
    }

    /** The shield starts with the application: its config asset (named by a blank string) isn't found, so its own
     *  failure path logs that once, without a retry, and the shield port stays 0. Past the asset, the native library
     *  can't load either. The app goes on. */
    @Test
    public void shieldFailsAtStartAndTheAppGoesOnWithoutIt() throws Exception {
        Field starting = staticField(GatGameShield.class, "starting");
        for (int i = 0; i < 200 && (Boolean) starting.get(null); i++) {
            Thread.sleep(10);
        }
        assertFalse((Boolean) starting.get(null));
        assertNull(staticField(GatGameShield.class, "shield").get(null));
        assertNull(staticField(GatGameShield.class, "retryTask").get(null));
        assertEquals(0, staticField(ConnectionsManager.class, "shieldPort").get(null));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> "FileNotFoundException".equals(log.msg)));
        try {
            com.norbetro.ydt.YdtGameShield.create(ApplicationLoader.applicationContext, "{}");
            throw new AssertionError("the native library loaded");
        } catch (LinkageError expected) {
            // the device-level library can't load here
        }
        assertNotNull(StartProgram.start());
    }
}
