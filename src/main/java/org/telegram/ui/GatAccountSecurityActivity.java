/*
 * Builds an account security screen as one fragment that switches between seven pages: the main
 * menu, the current phone, verifying that phone, binding a new phone, changing the login password,
 * and the two steps of resetting a forgotten password. Every switch clears the content frame and
 * rebuilds it in render. Each page is made from image slices placed at pixel coordinates of a 3x
 * design and scaled to the screen width. Server calls go through sendBizRaw, which wraps a JSON
 * payload tagged with a scene name in a raw business request and returns the parsed reply on the
 * UI thread. Typed values survive rebuilds because render first copies the visible fields into
 * per-page draft strings, which the page builders then restore. SMS codes are requested through a
 * GatAuthSecurity created on first use, and each scene keeps its own cooldown deadline.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The stock action bar is not attached, so the only ways back are the header hot spot and the
 * system back key. Both go through handleBack, which returns a sub-page to the main page before
 * the fragment itself can close.
 */
public class GatAccountSecurityActivity extends BaseFragment {

    private static final String DEMO_ACCOUNT_PHONE = "";
    private static final String DEMO_RESET_PHONE = "";
    private static final String UNBOUND_PHONE_TEXT = "";
    /**
     * Slice coordinates are measured at this scale, so the full slice width of 1125 source pixels
     * maps to 375 design dp, which matches DESIGN_WIDTH_DP.
     */
    private static final float SOURCE_SCALE = 3f;
    /**
     * The screen width in dp divided by this value gives scaleFactor, so every design measurement
     * grows or shrinks in proportion to the device width.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 55;
    /**
     * Height in design dp of the white strip that render draws across the top of every page before
     * the page's own slices go on.
     */
    private static final int STATUS_OFFSET_DP = 59;
    private static final int CONTROL_SHADOW_RIGHT_DP = 7;
    private static final int CONTROL_SHADOW_BOTTOM_DP = 7;
    /**
     * currentPage holds one of these ids, and render uses it to pick a builder. PAGE_MAIN is also
     * the fallback for any unknown value.
     */
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_PHONE_CURRENT = 1;
    private static final int PAGE_PHONE_VERIFY = 2;
    private static final int PAGE_PHONE_NEW = 3;
    private static final int PAGE_CHANGE_LOGIN = 4;
    private static final int PAGE_FORGOT_CODE = 5;
    private static final int PAGE_FORGOT_RESET = 6;
    private static final String SCENE_VERIFY_CURRENT_PHONE = "";
    private static final String SCENE_BIND_NEW_PHONE = "";
    private static final String SCENE_RESET_LOGIN_PASSWORD = "";
    /**
     * The eye toggle's size in source pixels, which is 36 by about 27.3 design dp before screen
     * scaling.
     */
    private static final int PASSWORD_EYE_WIDTH_PX = 108;
    private static final int PASSWORD_EYE_HEIGHT_PX = 82;
    /**
     * The visible variation shows the characters as plain text. The hidden variation is paired
     * with a PasswordTransformationMethod to mask them.
     */
    private static final int PASSWORD_INPUT_TYPE_VISIBLE =
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    private static final int PASSWORD_INPUT_TYPE_HIDDEN =
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    /**
     * ok is taken from a boolean field in the reply. errorMessage is the server text or a fallback
     * text. data is the parsed reply, or null when the request, the response type or the parsing
     * failed.
     */
    private interface BizRawCallback {
        void onResult(boolean ok, String errorMessage, JSONObject data);
    }

    /**
     * Lets each eye toggle write its new state into the field for its page, so a rebuild shows the
     * password visible or hidden as the user left it.
     */
    private interface PasswordVisibilityCallback {
        void onChanged(boolean visible);
    }

    /**
     * currentPage is the page that the next render builds. renderedPage is the page whose inputs
     * are on screen now. Callers change currentPage before calling render, so
     * rememberVisibleInputValues must use renderedPage to know which fields to read.
     */
    private int currentPage = PAGE_MAIN;
    private int renderedPage = PAGE_MAIN;
    /**
     * Set once in createView from the display width. Every layout helper multiplies by it.
     */
    private float scaleFactor = 1f;
    private FrameLayout content;
    /**
     * One field reference serves the code inputs of the verify, new-phone and forgot-code pages.
     * render sets it to null, and only those three builders assign it again.
     */
    private EditText codeInput;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private EditText newPhoneInput;
    private TextView resetPhoneView;
    private TextView statusView;
    /**
     * loading covers the first account load. submitting covers a submit or a code check, and while
     * it is set, repeat taps on the action buttons are ignored.
     */
    private boolean loading;
    private boolean submitting;
    /**
     * The visibility of each password field, kept across rebuilds and passed into
     * addPasswordVisibilityTogglePx when a page is built again.
     */
    private boolean oldPasswordVisible;
    private boolean newPasswordVisible;
    private boolean confirmPasswordVisible;
    private boolean resetNewPasswordVisible;
    private boolean resetConfirmPasswordVisible;
    /**
     * Both phone fields hold normalized values. They start from the logged-in user's phone, then
     * take the server's values once loadAccountSecurity replies.
     */
    private String currentPhone = "";
    private String resetPhone = "";
    /**
     * Drafts of what was typed on each page. render fills them from the visible inputs, and the
     * builders put them back into the new inputs.
     */
    private String verifyCurrentPhoneCode = "";
    private String bindNewPhoneValue = "";
    private String bindNewPhoneCode = "";
    private String resetLoginPasswordCode = "";
    private String changeOldPasswordValue = "";
    private String changeNewPasswordValue = "";
    private String changeConfirmPasswordValue = "";
    private String resetNewPasswordValue = "";
    private String resetConfirmPasswordValue = "";
    /**
     * Cooldown deadlines in SystemClock.elapsedRealtime milliseconds, one per code scene. 0 means
     * no cooldown is running.
     */
    private long verifyCurrentPhoneCodeCooldownEndMs;
    private long bindNewPhoneCodeCooldownEndMs;
    private long resetLoginPasswordCodeCooldownEndMs;
    /**
     * The scene of the code request now in flight. While it is non-empty, sendCode refuses every
     * new request, whatever its scene.
     */
    private String sendingCodeScene = "";
    /**
     * Created on the first code request and closed in onFragmentDestroy.
     */
    private GatAuthSecurity smsSecurity;

    @Override
    public String toString() {
        return StringDecoder.decodeString("").intern();
    }

    @Override
    public View createView(Context context) {
        // The pages draw their own header from slices, so the framework action bar is left out of
        // the layout.
        actionBar.setAddToContainer(false);
        // This must run first, because render and every layout helper read scaleFactor.
        updateScaleFactor();
        // Runs before the first render, so a debug build can open straight onto the page named in
        // preferences.
        applyDebugQaPage();
        // In the debug mock mode the phones come from fixed decoded strings, and no account
        // request is sent (see the matching check further down).
        if (shouldUsePsdMock()) {
            currentPhone = StringDecoder.decodeString("").intern();
            resetPhone = StringDecoder.decodeString("").intern();
        } else {
            applyCurrentUserPhoneDefaults();
        }

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);
        content = new FrameLayout(context);
        root.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // The first render uses the local phones. loadAccountSecurity later updates them through
        // refreshAccountSecurity.
        render(context);

        if (!shouldUsePsdMock()) {
            loadAccountSecurity(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public boolean onBackPressed(boolean back) {
        // Returning false keeps the fragment open while handleBack moves to the main page.
        if (currentPage != PAGE_MAIN) {
            handleBack(fragmentView.getContext());
            return false;
        }
        return super.onBackPressed(back);
    }

    @Override
    public void onFragmentDestroy() {
        if (smsSecurity != null) {
            smsSecurity.close();
        }
        // Wipes the code drafts and any code still in the visible input, so a code does not
        // outlive the screen.
        clearVerificationCodes();
        super.onFragmentDestroy();
    }

    /**
     * True only in a debug build in which a stored boolean preference is set. Release builds never
     * read the preference.
     */
    private boolean shouldUsePsdMock() {
        return BuildVars.DEBUG_VERSION && ApplicationLoader.applicationContext.getSharedPreferences(
                StringDecoder.decodeString("").intern(), Context.MODE_PRIVATE)
                .getBoolean(StringDecoder.decodeString("").intern(), false);
    }

    private void applyCurrentUserPhoneDefaults() {
        String accountPhone = currentAccountPhone();
        currentPhone = accountPhone;
        resetPhone = accountPhone;
    }

    /**
     * Maps a stored debug string to a starting page. A value that matches none of the six strings,
     * or no stored value, leaves PAGE_MAIN in place.
     */
    private void applyDebugQaPage() {
        if (!BuildVars.DEBUG_VERSION) {
            return;
        }
        SharedPreferences prefs = ApplicationLoader.applicationContext.getSharedPreferences(
                StringDecoder.decodeString("").intern(),
                Context.MODE_PRIVATE);
        String page = prefs.getString(StringDecoder.decodeString("").intern(), "");
        if (StringDecoder.decodeString("").intern().equals(page)) {
            currentPage = PAGE_PHONE_CURRENT;
        } else if (StringDecoder.decodeString("").intern().equals(page)) {
            currentPage = PAGE_PHONE_VERIFY;
        } else if (StringDecoder.decodeString("").intern().equals(page)) {
            currentPage = PAGE_PHONE_NEW;
        } else if (StringDecoder.decodeString("").intern().equals(page)) {
            currentPage = PAGE_CHANGE_LOGIN;
        } else if (StringDecoder.decodeString("").intern().equals(page)) {
            currentPage = PAGE_FORGOT_CODE;
        } else if (StringDecoder.decodeString("").intern().equals(page)) {
            currentPage = PAGE_FORGOT_RESET;
        }
    }

    /**
     * Sets loading and sends the account request with no payload, so sendBizRaw builds a fresh
     * object that holds only the scene. The reply applies the data when ok. It shows a dialog only
     * when the call failed and carries a message, so a failure with no text passes silently.
     * Either way, the page is refreshed afterwards to drop the loading status.
     */
    private void loadAccountSecurity(Context context) {
        loading = true;
        sendBizRaw(StringDecoder.decodeString("").intern(), null, (ok, errorMessage, data) -> {
            loading = false;
            if (ok && data != null) {
                applyAccountSecurityData(data);
            } else if (!ok && !TextUtils.isEmpty(errorMessage)) {
                showModal(StringDecoder.decodeString("").intern(), GatUserMessage.forDisplay(errorMessage, StringDecoder.decodeString("").intern()));
            }
            if (content != null) {
                refreshAccountSecurity(context);
            }
        });
    }

    /**
     * Server phones pass through usableServerPhone, so a blank value or a known demo value counts
     * as absent. A usable server reset phone wins outright. Without one, resetPhone follows the
     * server's current phone when there is one, and is filled from currentPhone when it is still
     * empty. Example: the reply has a usable current phone and a blank reset phone, so both fields
     * become that current phone.
     */
    private void applyAccountSecurityData(JSONObject data) {
        String loadedCurrentPhone = usableServerPhone(
                data.optString(StringDecoder.decodeString("").intern(), ""));
        boolean hasCurrentPhone = !TextUtils.isEmpty(loadedCurrentPhone);
        if (hasCurrentPhone) {
            currentPhone = loadedCurrentPhone;
        }

        String loadedResetPhone = usableServerPhone(
                data.optString(StringDecoder.decodeString("").intern(), ""));
        if (!TextUtils.isEmpty(loadedResetPhone)) {
            resetPhone = loadedResetPhone;
        } else if (!hasCurrentPhone && TextUtils.isEmpty(resetPhone)) {
            resetPhone = currentPhone;
        } else if (hasCurrentPhone) {
            resetPhone = currentPhone;
        }
    }

    /**
     * With no code input on screen the page is simply rebuilt. On a code page, only the reset
     * phone label and the status line are updated in place, so the EditText the user may be typing
     * in is not replaced.
     */
    private void refreshAccountSecurity(Context context) {
        if (codeInput == null) {
            render(context);
            return;
        }
        if (resetPhoneView != null) {
            resetPhoneView.setText(displayPhone(resetPhone));
        }
        if (statusView != null) {
            // statusView exists only if the page was rendered while loading or submitting. Here it
            // is hidden once both flags are clear.
            statusView.setVisibility(loading || submitting ? View.VISIBLE : View.GONE);
            statusView.setText(loading ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        }
    }

    /**
     * Reads the inputs of renderedPage, the page still on screen, and stores trimmed text in that
     * page's drafts. The main and current-phone pages have no inputs, so nothing is saved for
     * them.
     */
    private void rememberVisibleInputValues() {
        if (renderedPage == PAGE_PHONE_VERIFY) {
            verifyCurrentPhoneCode = textValue(codeInput);
        } else if (renderedPage == PAGE_PHONE_NEW) {
            bindNewPhoneValue = textValue(newPhoneInput);
            bindNewPhoneCode = textValue(codeInput);
        } else if (renderedPage == PAGE_FORGOT_CODE) {
            resetLoginPasswordCode = textValue(codeInput);
        } else if (renderedPage == PAGE_CHANGE_LOGIN) {
            changeOldPasswordValue = textValue(oldPasswordInput);
            changeNewPasswordValue = textValue(newPasswordInput);
            changeConfirmPasswordValue = textValue(confirmPasswordInput);
        } else if (renderedPage == PAGE_FORGOT_RESET) {
            resetNewPasswordValue = textValue(newPasswordInput);
            resetConfirmPasswordValue = textValue(confirmPasswordInput);
        }
    }

    private void render(Context context) {
        // This must come before removeAllViews and before the references are set to null, or the
        // values typed on the outgoing page would be lost.
        rememberVisibleInputValues();
        // The references are cleared so that a page without these views does not read stale views
        // from the previous page. The password inputs are not cleared here.
        codeInput = null;
        newPhoneInput = null;
        resetPhoneView = null;
        statusView = null;
        content.removeAllViews();
        content.setBackgroundColor(0xffffffff);

        View statusBarUnderlay = new View(context);
        statusBarUnderlay.setBackgroundColor(0xffffffff);
        addView(content, statusBarUnderlay, LayoutHelper.MATCH_PARENT, STATUS_OFFSET_DP, 0, 0);

        switch (currentPage) {
            case PAGE_PHONE_CURRENT:
                buildPhoneCurrent(context);
                break;
            case PAGE_PHONE_VERIFY:
                buildPhoneVerify(context);
                break;
            case PAGE_PHONE_NEW:
                buildPhoneNew(context);
                break;
            case PAGE_CHANGE_LOGIN:
                buildChangeLogin(context);
                break;
            case PAGE_FORGOT_CODE:
                buildForgotCode(context);
                break;
            case PAGE_FORGOT_RESET:
                buildForgotReset(context);
                break;
            case PAGE_MAIN:
            default:
                buildMain(context);
                break;
        }

        // While a request is running, a centred status line is added at y 752 design dp, above the
        // page's slices.
        if (loading || submitting) {
            statusView = text(context, loading ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 12, 0xff777777, true);
            statusView.setGravity(Gravity.CENTER);
            addView(content, statusView, DESIGN_WIDTH_DP, 24, 0, 752);
        }
        // Recorded last, so that the next render knows whose inputs are visible.
        renderedPage = currentPage;
    }

    /**
     * An empty draft leaves the field showing its hint. Otherwise the text is restored and the
     * cursor placed after it.
     */
    private void restoreInputText(EditText input, String value) {
        if (input == null || TextUtils.isEmpty(value)) {
            return;
        }
        input.setText(value);
        input.setSelection(input.length());
    }

    /**
     * Draws the shell, then two list rows that open GatFriendSubpageActivity with types 3 and 2,
     * then three rows that switch to the phone, change-password and forgot-password pages.
     */
    private void buildMain(Context context) {
        drawBlueShell(context,
                R.drawable.im_account_security_s1_013,
                R.drawable.im_account_security_s1_014,
                R.drawable.im_account_security_s1_012,
                R.drawable.im_account_security_s1_011,
                452, 230, 227, 58);

        // Example: at scaleFactor 1 this panel sits at 21.3 by 147.7 dp and measures 332.3 by 155
        // dp, since each source value is divided by 3.
        addSlicePx(context, R.drawable.im_account_security_panel_bg, 64, 443, 997, 465);
        addSecurityListRow(context,
                R.drawable.im_account_security_muted_list,
                StringDecoder.decodeString("").intern(),
                472,
                3);
        addSecurityListRow(context,
                R.drawable.im_account_security_blacklist,
                StringDecoder.decodeString("").intern(),
                680,
                2);

        addSlicePx(context, R.drawable.im_account_security_s1_010, 63, 942, 998, 802);
        addMainRowSlices(context,
                R.drawable.im_account_security_s1_009,
                R.drawable.im_account_security_s1_008,
                R.drawable.im_account_security_s1_007,
                R.drawable.im_account_security_s1_text_001,
                100, 982, 937, 182,
                161, 1024, 89, 90,
                946, 1037, 46, 62,
                309, 1046, 236, 45,
                PAGE_PHONE_CURRENT);
        addMainRowSlices(context,
                R.drawable.im_account_security_s1_006,
                R.drawable.im_account_security_s1_005,
                R.drawable.im_account_security_s1_004,
                R.drawable.im_account_security_s1_text_002,
                100, 1204, 937, 182,
                172, 1239, 78, 95,
                946, 1259, 46, 62,
                314, 1264, 284, 45,
                PAGE_CHANGE_LOGIN);
        addMainRowSlices(context,
                R.drawable.im_account_security_s1_003,
                R.drawable.im_account_security_s1_002,
                R.drawable.im_account_security_s1_001,
                R.drawable.im_account_security_s1_text_003,
                100, 1430, 937, 182,
                172, 1462, 78, 100,
                946, 1485, 46, 62,
                311, 1490, 188, 45,
                PAGE_FORGOT_CODE);
    }

    /**
     * Shows the normalized current phone over a chip slice. The button only moves to the verify
     * page; no request is sent here.
     */
    private void buildPhoneCurrent(Context context) {
        drawBlueShell(context,
                R.drawable.im_account_security_s2_007,
                R.drawable.im_account_security_s2_006,
                R.drawable.im_account_security_s2_005,
                R.drawable.im_account_security_s2_004,
                421, 230, 282, 58);
        addSlicePx(context, R.drawable.im_account_security_s2_003, 63, 462, 998, 802);
        addSlicePx(context, R.drawable.im_account_security_s2_text_002, 446, 563, 232, 45);
        addSlicePx(context, R.drawable.im_account_security_s2_002, 364, 662, 396, 134);
        // The same rectangle as the chip slice above, so the number is centred on it.
        addCenteredValuePx(context, displayPhone(currentPhone), 364, 662, 396, 134, 48, 0xff000000, true);
        addSkinButtonPx(context, R.drawable.im_account_security_s2_001, 403, 942, 318, 100, StringDecoder.decodeString("").intern(), 16, 0xffffffff, () -> {
            currentPage = PAGE_PHONE_VERIFY;
            render(context);
        });
    }

    /**
     * Code page for the current phone. The code button requests an SMS for its decoded scene. The
     * confirm button checks the typed code on the server and moves to PAGE_PHONE_NEW only if the
     * check succeeds.
     */
    private void buildPhoneVerify(Context context) {
        drawBlueShell(context,
                R.drawable.im_account_security_s3_008,
                R.drawable.im_account_security_s3_007,
                R.drawable.im_account_security_s3_006,
                R.drawable.im_account_security_s3_005,
                421, 230, 282, 58);
        addSlicePx(context, R.drawable.im_account_security_s3_004, 63, 462, 998, 802);
        addSlicePx(context, R.drawable.im_account_security_s3_text_004, 277, 563, 571, 45);
        addSlicePx(context, R.drawable.im_account_security_s3_003, 200, 663, 724, 144);
        // The input is laid over the field slice and restored from the draft, so a failed check or
        // a rebuild keeps the typed code.
        codeInput = addCodeInputPx(context, 200, 663, 724, 144, StringDecoder.decodeString("").intern());
        restoreInputText(codeInput, verifyCurrentPhoneCode);
        addCodeButtonPx(context, R.drawable.im_account_security_s3_002, 750, 675, 161, 101, StringDecoder.decodeString("").intern());
        addSkinButtonPx(context, R.drawable.im_account_security_s3_001, 465, 967, 230, 100,
                submitting ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(),
                16, 0xffffffff, () -> verifyCodeAndProceed(context, StringDecoder.decodeString("").intern(), PAGE_PHONE_NEW));
    }

    /**
     * Collects the new phone and its SMS code. The confirm button goes through changeBoundPhone
     * and submit, where the phone is validated before anything is sent.
     */
    private void buildPhoneNew(Context context) {
        drawBlueShell(context,
                R.drawable.im_account_security_s4_010,
                R.drawable.im_account_security_s4_009,
                R.drawable.im_account_security_s4_008,
                R.drawable.im_account_security_s4_007,
                421, 230, 282, 58);
        addSlicePx(context, R.drawable.im_account_security_s4_006, 63, 462, 998, 802);
        addSlicePx(context, R.drawable.im_account_security_s4_text_006, 205, 537, 283, 45);
        addSlicePx(context, R.drawable.im_account_security_s4_005, 200, 600, 724, 144);
        addSlicePx(context, R.drawable.im_account_security_s4_004, 831, 629, 60, 59);
        newPhoneInput = addTextInputPx(context, 200, 600, 724, 144, StringDecoder.decodeString("").intern(), true);
        restoreInputText(newPhoneInput, bindNewPhoneValue);
        addSlicePx(context, R.drawable.im_account_security_s4_text_005, 204, 785, 140, 45);
        addSlicePx(context, R.drawable.im_account_security_s4_003, 200, 852, 724, 144);
        codeInput = addCodeInputPx(context, 200, 852, 724, 144, StringDecoder.decodeString("").intern());
        restoreInputText(codeInput, bindNewPhoneCode);
        addCodeButtonPx(context, R.drawable.im_account_security_s4_002, 750, 864, 161, 101, StringDecoder.decodeString("").intern());
        addSkinButtonPx(context, R.drawable.im_account_security_s4_001, 465, 1078, 230, 100,
                StringDecoder.decodeString("").intern(),
                16, 0xffffffff, () -> changeBoundPhone(context));
    }

    /**
     * The background slices are added before the inputs, and the eye toggles after them, so each
     * toggle sits on top of the 150 source pixels of right padding that its input leaves free.
     */
    private void buildChangeLogin(Context context) {
        drawPlainHeader(context,
                R.drawable.im_account_security_s5_010,
                R.drawable.im_account_security_s5_008,
                R.drawable.im_account_security_s5_009,
                395, 232, 341, 59);
        addSlicePx(context, R.drawable.im_account_security_s5_text_007, 114, 402, 192, 47);
        addSlicePx(context, R.drawable.im_account_security_s5_007, 86, 470, 937, 131);
        addSlicePx(context, R.drawable.im_account_security_s5_text_005, 114, 702, 160, 46);
        addSlicePx(context, R.drawable.im_account_security_s5_005, 86, 770, 937, 131);
        addSlicePx(context, R.drawable.im_account_security_s5_text_003, 114, 1002, 275, 47);
        addSlicePx(context, R.drawable.im_account_security_s5_003, 86, 1070, 937, 131);
        oldPasswordInput = addPasswordInputPx(context, 86, 470, 937, 131, StringDecoder.decodeString("").intern());
        newPasswordInput = addPasswordInputPx(context, 86, 770, 937, 131, StringDecoder.decodeString("").intern());
        confirmPasswordInput = addPasswordInputPx(context, 86, 1070, 937, 131, StringDecoder.decodeString("").intern());
        restoreInputText(oldPasswordInput, changeOldPasswordValue);
        restoreInputText(newPasswordInput, changeNewPasswordValue);
        restoreInputText(confirmPasswordInput, changeConfirmPasswordValue);
        addPasswordVisibilityTogglePx(context, oldPasswordInput, 876, 486, oldPasswordVisible,
                visible -> oldPasswordVisible = visible);
        addPasswordVisibilityTogglePx(context, newPasswordInput, 876, 788, newPasswordVisible,
                visible -> newPasswordVisible = visible);
        addPasswordVisibilityTogglePx(context, confirmPasswordInput, 876, 1088, confirmPasswordVisible,
                visible -> confirmPasswordVisible = visible);
        // The label switches to a decoded in-progress text while submitting, because submit
        // renders again as soon as the request starts.
        addSkinButtonPx(context, R.drawable.im_account_security_s5_001, 475, 1353, 183, 100,
                submitting ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 16, 0xffffffff,
                () -> changeLoginPassword(context));
    }

    /**
     * resetPhoneView is kept so that refreshAccountSecurity can update the shown number in place
     * when the account load finishes.
     */
    private void buildForgotCode(Context context) {
        drawPlainHeader(context,
                R.drawable.im_account_security_s6_007,
                R.drawable.im_account_security_s6_005,
                R.drawable.im_account_security_s6_006,
                453, 232, 225, 58);
        addSlicePx(context, R.drawable.im_account_security_s6_text_003, 249, 450, 636, 45);
        addSlicePx(context, R.drawable.im_account_security_s6_004, 370, 589, 393, 117);
        resetPhoneView = addCenteredValuePx(context, displayPhone(resetPhone), 370, 589, 393, 117,
                48, 0xff000000, true);
        addSlicePx(context, R.drawable.im_account_security_s6_003, 210, 780, 724, 144);
        codeInput = addCodeInputPx(context, 210, 780, 724, 144, StringDecoder.decodeString("").intern());
        restoreInputText(codeInput, resetLoginPasswordCode);
        addCodeButtonPx(context, R.drawable.im_account_security_s6_002, 760, 792, 161, 101, StringDecoder.decodeString("").intern());
        // A server check of the code must succeed before the reset page opens. Through render, the
        // typed code ends up in resetLoginPasswordCode, which the reset page then uses.
        addSkinButtonPx(context, R.drawable.im_account_security_s6_001, 475, 1084, 230, 100,
                submitting ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 16, 0xffffffff,
                () -> verifyCodeAndProceed(context, StringDecoder.decodeString("").intern(), PAGE_FORGOT_RESET));
    }

    /**
     * This page has no code field; resetLoginPassword sends the code saved from the previous page.
     */
    private void buildForgotReset(Context context) {
        drawPlainHeader(context,
                R.drawable.im_account_security_s7_008,
                R.drawable.im_account_security_s7_006,
                R.drawable.im_account_security_s7_007,
                453, 232, 225, 58);
        addSlicePx(context, R.drawable.im_account_security_s7_text_005, 122, 416, 160, 46);
        addSlicePx(context, R.drawable.im_account_security_s7_005, 94, 484, 937, 131);
        addSlicePx(context, R.drawable.im_account_security_s7_text_003, 122, 716, 275, 47);
        addSlicePx(context, R.drawable.im_account_security_s7_003, 94, 784, 937, 131);
        newPasswordInput = addPasswordInputPx(context, 94, 484, 937, 131, StringDecoder.decodeString("").intern());
        confirmPasswordInput = addPasswordInputPx(context, 94, 784, 937, 131, StringDecoder.decodeString("").intern());
        restoreInputText(newPasswordInput, resetNewPasswordValue);
        restoreInputText(confirmPasswordInput, resetConfirmPasswordValue);
        addPasswordVisibilityTogglePx(context, newPasswordInput, 884, 502, resetNewPasswordVisible,
                visible -> resetNewPasswordVisible = visible);
        addPasswordVisibilityTogglePx(context, confirmPasswordInput, 884, 802, resetConfirmPasswordVisible,
                visible -> resetConfirmPasswordVisible = visible);
        addSkinButtonPx(context, R.drawable.im_account_security_s7_001, 483, 1067, 183, 100,
                submitting ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 16, 0xffffffff,
                () -> resetLoginPassword(context));
    }

    private void buildTopBar(Context context, String title) {
        addImage(content, context, R.drawable.im_security_top_bar, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP, ImageView.ScaleType.FIT_XY);
        ImageView back = addImage(content, context, R.drawable.im_security_back_arrow, 18, 22, 20, 76, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> handleBack(context));
        TextView titleView = text(context, title, 19, 0xffffffff, true);
        titleView.setGravity(Gravity.CENTER);
        titleView.setShadowLayer(scalePx(2), 0, scalePx(1), 0x99000000);
        addView(content, titleView, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);
    }

    /**
     * A full-height background of 1125 by 2261 source pixels, starting just above the header, with
     * the back arrow placed at y 225.
     */
    private void drawBlueShell(Context context, int backgroundRes, int topBarRes, int backRes, int titleRes,
                               int titleX, int titleY, int titleWidth, int titleHeight) {
        addSlicePx(context, backgroundRes, 0, 175, 1125, 2261);
        drawHeaderSlices(context, topBarRes, backRes, titleRes, 225, titleX, titleY, titleWidth, titleHeight);
    }

    /**
     * Header slices only, with the back arrow placed at y 232 for the white pages.
     */
    private void drawPlainHeader(Context context, int topBarRes, int backRes, int titleRes,
                                 int titleX, int titleY, int titleWidth, int titleHeight) {
        drawHeaderSlices(context, topBarRes, backRes, titleRes, 232, titleX, titleY, titleWidth, titleHeight);
    }

    /**
     * The click area is added after the slices so that it lies on top. It covers the left 145 of
     * the header's 1125 source pixels, taking the full header height of 166.
     */
    private void drawHeaderSlices(Context context, int topBarRes, int backRes, int titleRes,
                                  int backRectY, int titleX, int titleY, int titleWidth, int titleHeight) {
        addSlicePx(context, topBarRes, 0, 175, 1125, 166);
        addSlicePx(context, backRes, 57, backRectY, 46, 62);
        addSlicePx(context, titleRes, titleX, titleY, titleWidth, titleHeight);
        addClickPx(context, 0, 175, 145, 166, () -> handleBack(context));
    }

    /**
     * Every back press clears the codes. From the main page the fragment closes; from any other
     * page it returns to the main page.
     */
    private void handleBack(Context context) {
        clearVerificationCodes();
        if (currentPage == PAGE_MAIN) {
            finishFragment();
        } else {
            currentPage = PAGE_MAIN;
            render(context);
        }
    }

    /**
     * The visible code field is emptied as well as the drafts. The render that follows a back
     * press still sees the outgoing code page as renderedPage and copies its input into a draft,
     * so without this the draft would be filled again. Password and new-phone drafts are left as
     * they are.
     */
    private void clearVerificationCodes() {
        if (content != null) {
            AndroidUtilities.hideKeyboard(content);
        }
        if (codeInput != null) {
            codeInput.setText("");
        }
        verifyCurrentPhoneCode = "";
        bindNewPhoneCode = "";
        resetLoginPasswordCode = "";
    }

    /**
     * Checks the three fields locally and shows the first error. submit then reads the same inputs
     * again to build the payload.
     */
    private void changeLoginPassword(Context context) {
        if (submitting) {
            return;
        }
        String oldPassword = textValue(oldPasswordInput);
        String newPassword = textValue(newPasswordInput);
        String confirmPassword = textValue(confirmPasswordInput);
        String error = validateChangeLoginPassword(oldPassword, newPassword, confirmPassword);
        if (!TextUtils.isEmpty(error)) {
            showModal(StringDecoder.decodeString("").intern(), error);
            return;
        }
        submit(context, StringDecoder.decodeString("").intern());
    }

    /**
     * The code comes from the draft saved on the forgot-code page, not from an input. If that
     * draft is empty, the error is shown and the user is sent back to the code page.
     */
    private void resetLoginPassword(Context context) {
        if (submitting) {
            return;
        }
        String code = resetLoginPasswordCode;
        String newPassword = textValue(newPasswordInput);
        String confirmPassword = textValue(confirmPasswordInput);
        String error = validateResetLoginPassword(code, newPassword, confirmPassword);
        if (!TextUtils.isEmpty(error)) {
            showModal(StringDecoder.decodeString("").intern(), error);
            if (TextUtils.isEmpty(resetLoginPasswordCode)) {
                currentPage = PAGE_FORGOT_CODE;
                render(context);
            }
            return;
        }
        submit(context, StringDecoder.decodeString("").intern());
    }

    /**
     * Needs no guard of its own, because submit returns early while submitting and validates the
     * phone for this scene.
     */
    private void changeBoundPhone(Context context) {
        submit(context, StringDecoder.decodeString("").intern());
    }

    /**
     * Builds one payload with every field, whatever the scene. Inputs not on the current page give
     * an empty string, because textValue maps null to "". Only the bind and reset scenes get an
     * extra scene entry. The reset scene takes its code from the draft; every other scene reads
     * the visible code input.
     */
    private void submit(Context context, String scene) {
        if (submitting) {
            return;
        }
        String resetScene = StringDecoder.decodeString("").intern();
        String code = resetScene.equals(scene) ? resetLoginPasswordCode : textValue(codeInput);
        String oldPassword = textValue(oldPasswordInput);
        String newPassword = textValue(newPasswordInput);
        String confirmPassword = textValue(confirmPasswordInput);
        String newPhone = normalizePhone(textValue(newPhoneInput));
        String bindScene = StringDecoder.decodeString("").intern();
        String errorTitle = StringDecoder.decodeString("").intern();
        if (bindScene.equals(scene)) {
            String phoneError = validateBindingPhone(newPhone);
            if (!TextUtils.isEmpty(phoneError)) {
                showModal(errorTitle, phoneError);
                return;
            }
        }
        // The put calls are wrapped in a try, and any exception from them shows an error dialog
        // and stops the submit before submitting is set.
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), code);
            payload.put(StringDecoder.decodeString("").intern(), oldPassword);
            payload.put(StringDecoder.decodeString("").intern(), newPassword);
            payload.put(StringDecoder.decodeString("").intern(), confirmPassword);
            payload.put(StringDecoder.decodeString("").intern(), newPhone);
            String sceneKey = StringDecoder.decodeString("").intern();
            if (bindScene.equals(scene)) {
                payload.put(sceneKey, StringDecoder.decodeString("").intern());
            } else if (resetScene.equals(scene)) {
                payload.put(sceneKey, resetScene);
            }
        } catch (Exception e) {
            showModal(errorTitle, StringDecoder.decodeString("").intern());
            return;
        }
        // Rendering before sending switches the button labels and shows the status line while the
        // request runs.
        submitting = true;
        render(context);
        // On success the returned data is applied first. After a phone binding, the new number
        // replaces both local phones and the stored user, and the binding drafts and two cooldowns
        // are reset. A password change or reset clears its drafts and logs out without rendering
        // again. Every other success returns to the main page. On failure with a message, the
        // dialog is shown and the page is rebuilt unchanged.
        sendBizRaw(scene, payload, (ok, errorMessage, data) -> {
            submitting = false;
            String bindPhoneScene = StringDecoder.decodeString("").intern();
            if (ok) {
                if (data != null) {
                    applyAccountSecurityData(data);
                }
                if (bindPhoneScene.equals(scene) && !TextUtils.isEmpty(newPhone)) {
                    currentPhone = newPhone;
                    resetPhone = newPhone;
                    updateCurrentUserPhone(newPhone);
                    verifyCurrentPhoneCode = "";
                    bindNewPhoneValue = "";
                    bindNewPhoneCode = "";
                    setCodeCooldownEndMs(StringDecoder.decodeString("").intern(), 0);
                    setCodeCooldownEndMs(StringDecoder.decodeString("").intern(), 0);
                }
                if (StringDecoder.decodeString("").intern().equals(scene)) {
                    changeOldPasswordValue = "";
                    changeNewPasswordValue = "";
                    changeConfirmPasswordValue = "";
                    logoutAfterLoginPasswordChange(context);
                    return;
                } else if (StringDecoder.decodeString("").intern().equals(scene)) {
                    resetLoginPasswordCode = "";
                    resetNewPasswordValue = "";
                    resetConfirmPasswordValue = "";
                    logoutAfterLoginPasswordChange(context);
                    return;
                }
                currentPage = PAGE_MAIN;
            } else if (!TextUtils.isEmpty(errorMessage)) {
                if (bindPhoneScene.equals(scene)) {
                    // A failed binding stores the submitted phone and code as drafts before the
                    // page is rebuilt.
                    bindNewPhoneValue = newPhone;
                    bindNewPhoneCode = code;
                }
                String displayMessage = GatUserMessage.forDisplay(errorMessage, StringDecoder.decodeString("").intern());
                showModal(StringDecoder.decodeString("").intern(), displayMessage);
            }
            if (content != null) {
                render(context);
            }
        });
    }

    /**
     * Logs the selected account out, then starts GatLoginActivity in a fresh task that replaces
     * the current one. The activity is used as context when there is one, and the passed context
     * otherwise; the new-task flag allows a start from a context that is not an activity.
     */
    private void logoutAfterLoginPasswordChange(Context context) {
        MessagesController.getInstance(UserConfig.selectedAccount).performLogout(1);
        Context targetContext = getParentActivity() == null ? context : getParentActivity();
        Intent intent = new Intent(targetContext, GatLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        targetContext.startActivity(intent);
    }

    /**
     * Sends the visible code untrimmed, together with the given scene, under a separate decoded
     * request scene. On success it moves to nextPage and clears the new-phone code draft when that
     * page is next. On failure with a message it shows the error and stays on the page. Either
     * way, the page is rebuilt.
     */
    private void verifyCodeAndProceed(Context context, String scene, int nextPage) {
        if (submitting) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), scene);
            payload.put(StringDecoder.decodeString("").intern(),
                    codeInput == null ? "" : codeInput.getText().toString());
        } catch (Exception e) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        submitting = true;
        render(context);
        sendBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorMessage, data) -> {
            submitting = false;
            if (ok) {
                if (nextPage == PAGE_PHONE_NEW) {
                    bindNewPhoneCode = "";
                }
                currentPage = nextPage;
            } else if (!TextUtils.isEmpty(errorMessage)) {
                String displayMessage = GatUserMessage.forDisplay(errorMessage, StringDecoder.decodeString("").intern());
                showModal(StringDecoder.decodeString("").intern(), displayMessage);
            }
            if (content != null) {
                render(context);
            }
        });
    }

    private void sendCode(Context context, String scene) {
        sendCode(context, scene, null, null);
    }

    /**
     * At most one code request runs at a time, and a scene in cooldown is refused. The bind scene
     * validates and saves the typed new phone. Other scenes look up a stored phone and show an
     * error if it is empty. The request needs the parent activity, and the button is switched to
     * its sending state before the call.
     */
    private void sendCode(Context context, String scene, FrameLayout codeButton, TextView codeButtonText) {
        if (!TextUtils.isEmpty(sendingCodeScene) || codeCooldownRemainingSeconds(scene) > 0) {
            return;
        }
        boolean bindPhone = StringDecoder.decodeString("").intern().equals(scene);
        String errorTitle = StringDecoder.decodeString("").intern();
        String phone;
        if (bindPhone) {
            phone = normalizePhone(textValue(newPhoneInput));
            String error = validateBindingPhone(phone);
            if (!TextUtils.isEmpty(error)) {
                showModal(errorTitle, error);
                return;
            }
            bindNewPhoneValue = phone;
        } else {
            phone = phoneForScene(scene);
            if (TextUtils.isEmpty(phone)) {
                showModal(errorTitle, StringDecoder.decodeString("").intern());
                return;
            }
        }
        if (getParentActivity() == null) {
            return;
        }
        if (smsSecurity == null) {
            smsSecurity = new GatAuthSecurity(getParentActivity());
        }
        sendingCodeScene = scene;
        updateCodeButtonState(codeButton, codeButtonText, scene);
        smsSecurity.requestAccountCode(phone, scene, (sent, cooldownSeconds) -> {
            // A reply clears the in-flight marker only if it still names this scene.
            if (scene.equals(sendingCodeScene)) {
                sendingCodeScene = "";
            }
            if (cooldownSeconds > 0) {
                // Example: a reported cooldown of 60 seconds sets the deadline to now plus 60000
                // ms on the elapsed-realtime clock, which does not jump when the wall clock is
                // changed.
                setCodeCooldownEndMs(scene, SystemClock.elapsedRealtime() + cooldownSeconds * 1000L);
            }
            updateCodeButtonState(codeButton, codeButtonText, scene);
        });
    }

    /**
     * The label shows the remaining seconds followed by a decoded suffix while cooling down, a
     * sending text while a request runs, and otherwise the idle text. The button is disabled and
     * dimmed to 0.65 alpha in the first two states. The loop stops once render removes the button,
     * because a detached button has no parent.
     */
    private void updateCodeButtonState(FrameLayout codeButton, TextView codeButtonText, String scene) {
        if (codeButton == null || codeButtonText == null) {
            return;
        }
        int cooldown = codeCooldownRemainingSeconds(scene);
        boolean sending = scene.equals(sendingCodeScene);
        boolean enabled = !sending && cooldown <= 0;
        codeButtonText.setText(cooldown > 0 ? cooldown + StringDecoder.decodeString("").intern() : sending ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        codeButton.setEnabled(enabled);
        codeButton.setClickable(enabled);
        codeButton.setAlpha(enabled ? 1f : 0.65f);
        // Keep ticking once a second while sending or cooling down, as long as the button is attached
        if (sending || cooldown > 0) {
            AndroidUtilities.runOnUIThread(() -> {
                if (codeButton.getParent() != null) {
                    updateCodeButtonState(codeButton, codeButtonText, scene);
                }
            }, 1000);
        }
    }

    /**
     * Rounds up, so 1500 ms left gives (1500 + 999) / 1000 = 2 seconds, and 1 ms left gives 1. A
     * deadline that has passed is reset to 0, so later calls return at once.
     */
    private int codeCooldownRemainingSeconds(String scene) {
        long endAt = codeCooldownEndMs(scene);
        if (endAt <= 0) {
            return 0;
        }
        long remain = endAt - SystemClock.elapsedRealtime();
        if (remain <= 0) {
            setCodeCooldownEndMs(scene, 0);
            return 0;
        }
        return (int) ((remain + 999) / 1000);
    }

    /**
     * Two decoded scenes map to their own deadlines, and any other scene name falls through to the
     * current-phone deadline. setCodeCooldownEndMs below uses the same mapping.
     */
    private long codeCooldownEndMs(String scene) {
        if (StringDecoder.decodeString("").intern().equals(scene)) {
            return bindNewPhoneCodeCooldownEndMs;
        } else if (StringDecoder.decodeString("").intern().equals(scene)) {
            return resetLoginPasswordCodeCooldownEndMs;
        }
        return verifyCurrentPhoneCodeCooldownEndMs;
    }

    private void setCodeCooldownEndMs(String scene, long cooldownEndMs) {
        if (StringDecoder.decodeString("").intern().equals(scene)) {
            bindNewPhoneCodeCooldownEndMs = cooldownEndMs;
        } else if (StringDecoder.decodeString("").intern().equals(scene)) {
            resetLoginPasswordCodeCooldownEndMs = cooldownEndMs;
        } else {
            verifyCurrentPhoneCodeCooldownEndMs = cooldownEndMs;
        }
    }

    /**
     * The bind scene reads the typed new phone, the reset scene uses resetPhone, and any other
     * scene uses currentPhone, all normalized.
     */
    private String phoneForScene(String scene) {
        if (StringDecoder.decodeString("").intern().equals(scene)) {
            return normalizePhone(textValue(newPhoneInput));
        } else if (StringDecoder.decodeString("").intern().equals(scene)) {
            return normalizePhone(resetPhone);
        }
        return normalizePhone(currentPhone);
    }

    /**
     * Adds the scene to the payload, which changes the caller's object, then sends it as UTF-8
     * bytes in a raw business request. The reply is handled on the UI thread. A transport error
     * reports its text, or a fallback when the text is blank. Any other response type, or a body
     * that is not valid JSON (an empty body included), reports a fallback message with null data.
     * If the reply's boolean field is absent, ok is false.
     */
    private void sendBizRaw(String scene, JSONObject data, BizRawCallback callback) {
        try {
            JSONObject payload = data == null ? new JSONObject() : data;
            payload.put(StringDecoder.decodeString("").intern(), scene);
            TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
            request.biz_data = new TLRPC.TL_bizDataRaw();
            request.biz_data.data = payload.toString().getBytes(StandardCharsets.UTF_8);
            ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> {
                AndroidUtilities.runOnUIThread(() -> {
                    if (error != null) {
                        callback.onResult(false,
                                TextUtils.isEmpty(error.text) ? StringDecoder.decodeString("").intern() : error.text, null);
                        return;
                    }
                    if (!(response instanceof TLRPC.TL_bizDataRaw)) {
                        callback.onResult(false, StringDecoder.decodeString("").intern(), null);
                        return;
                    }
                    try {
                        TLRPC.TL_bizDataRaw rawResponse = (TLRPC.TL_bizDataRaw) response;
                        byte[] bytes = rawResponse.data == null ? new byte[0] : rawResponse.data;
                        JSONObject parsed = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                        callback.onResult(parsed.optBoolean(StringDecoder.decodeString("").intern()),
                                parsed.optString(StringDecoder.decodeString("").intern(), ""), parsed);
                    } catch (Exception e) {
                        callback.onResult(false, StringDecoder.decodeString("").intern(), null);
                    }
                });
            }, 2);
        } catch (Exception e) {
            // A failure while building or sending the request reports to the callback at once, on
            // the calling thread.
            callback.onResult(false, StringDecoder.decodeString("").intern(), null);
        }
    }

    /**
     * Does nothing without a parent activity. Otherwise it shows a dialog with one positive button
     * that just closes it.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Normalizes the phone. An 11-character value with a decoded leading prefix gets a decoded
     * prefix added in front. The result is stored on the cached user, saved to the config and
     * pushed into MessagesController, so other screens see the new number.
     */
    private void updateCurrentUserPhone(String phone) {
        TLRPC.User currentUser = UserConfig.getInstance(currentAccount).getCurrentUser();
        if (currentUser == null) {
            return;
        }
        String normalizedPhone = normalizePhone(phone);
        if (normalizedPhone.length() == 11 && normalizedPhone.startsWith(StringDecoder.decodeString("").intern())) {
            normalizedPhone = StringDecoder.decodeString("").intern() + normalizedPhone;
        }
        currentUser.phone = normalizedPhone;
        UserConfig.getInstance(currentAccount).setCurrentUser(currentUser);
        UserConfig.getInstance(currentAccount).saveConfig(true);
        MessagesController.getInstance(currentAccount).putUser(currentUser, false);
    }

    /**
     * A user that is absent gives an empty phone rather than null.
     */
    private String currentAccountPhone() {
        TLRPC.User currentUser = UserConfig.getInstance(UserConfig.selectedAccount).getCurrentUser();
        String phone = currentUser == null ? "" : currentUser.phone;
        return normalizePhone(phone);
    }

    /**
     * An empty normalized phone is shown as a decoded placeholder text instead of a blank chip.
     */
    private String displayPhone(String phone) {
        String normalized = normalizePhone(phone);
        return TextUtils.isEmpty(normalized) ? StringDecoder.decodeString("").intern() : normalized;
    }

    /**
     * A blank value or one of the known demo numbers becomes "", so applyAccountSecurityData
     * treats it as not sent.
     */
    private String usableServerPhone(String phone) {
        String normalized = normalizePhone(phone);
        if (TextUtils.isEmpty(normalized) || isKnownDemoPhone(normalized)) {
            return "";
        }
        return normalized;
    }

    /**
     * Normalizes the value, then compares it against two decoded constants.
     */
    private boolean isKnownDemoPhone(String phone) {
        String normalized = normalizePhone(phone);
        return StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized);
    }

    /**
     * The font size is in source pixels, so 48 becomes round(48 / 3) = 16 design dp. The height is
     * 18 source pixels shorter than the slice, but never less than 1.
     */
    private TextView addCenteredValuePx(Context context, String value, int x, int y, int w, int h, int fontSize, int color, boolean bold) {
        TextView textView = text(context, value, Math.round(fontSize / SOURCE_SCALE), color, bold);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        addViewPx(content, textView, x, y, w, Math.max(1, h - 18));
        return textView;
    }

    /**
     * The icon, arrow and label are placed at fixed offsets from the row's y. The whole 937 by 163
     * pixel row is one tap target that opens GatFriendSubpageActivity for the given type, with the
     * bottom tab bar hidden.
     */
    private void addSecurityListRow(Context context, int iconRes, String label, int y, int type) {
        addSlicePx(context, R.drawable.im_account_security_row_bg, 100, y, 937, 163);
        addSlicePx(context, iconRes, 159, y + 29, 106, 101);
        addSlicePx(context, R.drawable.im_account_security_row_arrow, 946, y + 51, 46, 62);
        TextView labelView = text(context, label, 16, 0xff000000, true);
        labelView.setGravity(Gravity.CENTER_VERTICAL);
        labelView.setSingleLine(true);
        addViewPx(content, labelView, 306, y + 43, 390, 78);
        addClickPx(context, 100, y, 937, 163,
                () -> presentFragment(new GatFriendSubpageActivity(type).setShowBottomTabBar(false)));
    }

    private void addPhoneChip(Context context, String phone, int x, int y, int w, int h, int assetRes, int fontSize) {
        FrameLayout chip = new FrameLayout(context);
        addView(content, chip, w + CONTROL_SHADOW_RIGHT_DP, h + CONTROL_SHADOW_BOTTOM_DP, x, y);
        chip.addView(cutImage(context, assetRes, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView phoneText = text(context, phone, fontSize, 0xff000000, true);
        phoneText.setGravity(Gravity.CENTER);
        chip.addView(phoneText, LayoutHelper.createFrame(w, h, Gravity.LEFT | Gravity.TOP));
    }

    /**
     * The state is applied right after the button is built, so after a rebuild a running cooldown
     * shows its countdown at once and the one-second refresh starts again.
     */
    private FrameLayout addCodeButtonPx(Context context, int assetRes, int x, int y, int w, int h, String scene) {
        FrameLayout button = new FrameLayout(context);
        addViewPx(content, button, x, y, w, h);
        button.addView(cutImage(context, assetRes, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView codeButtonText = text(context, StringDecoder.decodeString("").intern(), 14, 0xff000000, true);
        codeButtonText.setGravity(Gravity.CENTER);
        codeButtonText.setSingleLine(true);
        button.addView(codeButtonText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        button.setOnClickListener(v -> sendCode(context, scene, button, codeButtonText));
        updateCodeButtonState(button, codeButtonText, scene);
        return button;
    }

    private void addCodeField(Context context, int x, int y) {
        FrameLayout field = new FrameLayout(context);
        addView(content, field, 248, 49, x, y);
        field.addView(cutImage(context, R.drawable.im_account_security_code_field_full_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        codeInput = new EditText(context);
        codeInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledFloat(13));
        codeInput.setTextColor(0xff000000);
        codeInput.setHint(StringDecoder.decodeString("").intern());
        codeInput.setHintTextColor(0xff9a9a9a);
        codeInput.setSingleLine(true);
        codeInput.setIncludeFontPadding(false);
        codeInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        codeInput.setPadding(scalePx(12), 0, 0, 0);
        codeInput.setBackgroundColor(0x00000000);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setTypeface(AndroidUtilities.bold());
        field.addView(codeInput, LayoutHelper.createFrame(scaled(176), scaled(42), Gravity.LEFT | Gravity.TOP));
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        field.addView(button, LayoutHelper.createFrame(scaled(55), scaled(32), Gravity.LEFT | Gravity.TOP, scaled(182), scaled(5), 0, 0));
        TextView codeButtonText = text(context, StringDecoder.decodeString("").intern(), 11, 0xff000000, true);
        codeButtonText.setGravity(Gravity.CENTER);
        button.addView(codeButtonText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        button.setOnClickListener(v -> sendCode(context, StringDecoder.decodeString("").intern(), button, codeButtonText));
    }

    private EditText addPasswordField(Context context, int labelY, int inputY, String label, String hint) {
        TextView labelView = text(context, label, 17, 0xff000000, true);
        labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(content, labelView, 220, 24, 38, labelY);
        return addInputField(context, 29, inputY, 312, 38, R.drawable.im_account_security_password_field_bg, hint, true, R.drawable.im_account_security_eye_open);
    }

    /**
     * Starts hidden. The right padding of 150 source pixels keeps the text clear of the eye toggle
     * placed over the field's right edge.
     */
    private EditText addPasswordInputPx(Context context, int x, int y, int w, int h, String hint) {
        EditText input = baseInput(context, hint);
        input.setInputType(PASSWORD_INPUT_TYPE_HIDDEN);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setPadding(sourcePx(28), 0, sourcePx(150), 0);
        addViewPx(content, input, x, y, w, Math.max(1, h - 18));
        return input;
    }

    /**
     * A one-element array holds the flag so that the click lambda can flip it. The starting state
     * is applied at once, and every flip is reported to the callback so the page field stays in
     * step.
     */
    private void addPasswordVisibilityTogglePx(Context context, EditText input, int x, int y, boolean visible,
                                               PasswordVisibilityCallback callback) {
        ImageView eye = cutImage(context, R.drawable.im_security_eye_closed, ImageView.ScaleType.FIT_CENTER);
        final boolean[] passwordVisible = new boolean[]{visible};
        applyPasswordVisibility(input, eye, passwordVisible[0]);
        eye.setClickable(true);
        eye.setOnClickListener(v -> {
            passwordVisible[0] = !passwordVisible[0];
            applyPasswordVisibility(input, eye, passwordVisible[0]);
            callback.onChanged(passwordVisible[0]);
        });
        addViewPx(content, eye, x, y, PASSWORD_EYE_WIDTH_PX, PASSWORD_EYE_HEIGHT_PX);
    }

    /**
     * The selection is read before the input type changes and put back afterwards, clamped to the
     * text length and ordered. Example: with no selection, start is -1, so the cursor is placed at
     * the end of the text. setSingleLine is applied again after setInputType, and the eye image
     * and its content description follow the new state.
     */
    private void applyPasswordVisibility(EditText input, ImageView eye, boolean visible) {
        if (input == null || eye == null) {
            return;
        }
        int start = input.getSelectionStart();
        int end = input.getSelectionEnd();
        if (start < 0) {
            start = input.length();
        }
        if (end < 0) {
            end = start;
        }
        input.setInputType(visible ? PASSWORD_INPUT_TYPE_VISIBLE : PASSWORD_INPUT_TYPE_HIDDEN);
        input.setSingleLine(true);
        input.setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance());
        int length = input.length();
        int selectionStart = Math.max(0, Math.min(start, length));
        int selectionEnd = Math.max(0, Math.min(end, length));
        if (selectionStart > selectionEnd) {
            int temp = selectionStart;
            selectionStart = selectionEnd;
            selectionEnd = temp;
        }
        input.setSelection(selectionStart, selectionEnd);
        eye.setImageResource(visible ? R.drawable.im_security_eye_open : R.drawable.im_security_eye_closed);
        eye.setContentDescription(visible ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
    }

    /**
     * The right padding of 174 source pixels matches the gap between the code button's x and the
     * field's right edge, since 924 - 750 = 174 on the new-phone page, so typed digits never run
     * under the button.
     */
    private EditText addCodeInputPx(Context context, int x, int y, int w, int h, String hint) {
        EditText input = baseInput(context, hint);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setPadding(sourcePx(37), 0, sourcePx(174), 0);
        addViewPx(content, input, x, y, w, Math.max(1, h - 15));
        return input;
    }

    /**
     * When phone is true, the phone keyboard is used. The right padding of 135 source pixels keeps
     * the text clear of the icon slice at the field's right end.
     */
    private EditText addTextInputPx(Context context, int x, int y, int w, int h, String hint, boolean phone) {
        EditText input = baseInput(context, hint);
        input.setInputType(phone ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
        input.setPadding(sourcePx(37), 0, sourcePx(135), 0);
        addViewPx(content, input, x, y, w, Math.max(1, h - 15));
        return input;
    }

    /**
     * A text size of 48 source pixels becomes 16 design dp before screen scaling. The background
     * is transparent so that the field slice beneath shows through.
     */
    private EditText baseInput(Context context, String hint) {
        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sourceDp(48));
        input.setTextColor(0xff000000);
        input.setHint(hint);
        input.setHintTextColor(0xff9a9a9a);
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        input.setBackgroundColor(0x00000000);
        return input;
    }

    private EditText addInputField(Context context, int x, int y, int w, int h, int assetRes, String hint, boolean password, int iconRes) {
        FrameLayout shell = new FrameLayout(context);
        addView(content, shell, w + CONTROL_SHADOW_RIGHT_DP, h + CONTROL_SHADOW_BOTTOM_DP, x, y);
        shell.addView(cutImage(context, assetRes, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledFloat(15));
        input.setTextColor(0xff000000);
        input.setHint(hint);
        input.setHintTextColor(0xff9a9a9a);
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        input.setPadding(scalePx(10), 0, scalePx(iconRes != 0 ? 48 : 4), 0);
        input.setBackgroundColor(0x00000000);
        input.setTypeface(AndroidUtilities.bold());
        input.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        shell.addView(input, LayoutHelper.createFrame(w, h, Gravity.LEFT | Gravity.TOP));
        if (iconRes != 0) {
            int iconW = iconRes == R.drawable.im_account_security_edit_icon ? 20 : 36;
            int iconH = iconRes == R.drawable.im_account_security_edit_icon ? 20 : 22;
            shell.addView(cutImage(context, iconRes, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(iconW, iconH, Gravity.LEFT | Gravity.TOP, w - iconW - 12, (h - iconH) / 2, 0, 0));
        }
        return input;
    }

    /**
     * Adds the panel, icon, arrow and text slices, then a click area the size of the panel that
     * switches to page and rebuilds.
     */
    private void addMainRowSlices(Context context,
                                  int panelRes,
                                  int iconRes,
                                  int arrowRes,
                                  int textRes,
                                  int panelX,
                                  int panelY,
                                  int panelW,
                                  int panelH,
                                  int iconX,
                                  int iconY,
                                  int iconW,
                                  int iconH,
                                  int arrowX,
                                  int arrowY,
                                  int arrowW,
                                  int arrowH,
                                  int textX,
                                  int textY,
                                  int textW,
                                  int textH,
                                  int page) {
        addSlicePx(context, panelRes, panelX, panelY, panelW, panelH);
        addSlicePx(context, iconRes, iconX, iconY, iconW, iconH);
        addSlicePx(context, arrowRes, arrowX, arrowY, arrowW, arrowH);
        addSlicePx(context, textRes, textX, textY, textW, textH);
        addClickPx(context, panelX, panelY, panelW, panelH, () -> {
            currentPage = page;
            render(context);
        });
    }

    /**
     * The skin image and the label both fill the button. The click listener is on the frame, so a
     * tap anywhere on the button calls onClick.
     */
    private FrameLayout addSkinButtonPx(Context context, int assetRes, int x, int y, int w, int h, String label,
                                        int fontSize, int color, Runnable onClick) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(v -> onClick.run());
        addViewPx(content, button, x, y, w, h);
        button.addView(cutImage(context, assetRes, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView text = text(context, label, fontSize, color, true);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        button.addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        return button;
    }

    private FrameLayout addSmallButton(Context context, String label, int x, int y, int w, int h, int assetRes, Runnable onClick) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(v -> onClick.run());
        addView(content, button, w + CONTROL_SHADOW_RIGHT_DP, h + CONTROL_SHADOW_BOTTOM_DP, x, y);
        button.addView(cutImage(context, assetRes, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView text = text(context, submitting ? StringDecoder.decodeString("").intern() : label, 12, 0xffffffff, true);
        text.setGravity(Gravity.CENTER);
        button.addView(text, LayoutHelper.createFrame(w, h, Gravity.LEFT | Gravity.TOP));
        return button;
    }

    private ImageView addImage(FrameLayout parent, Context context, int res, int w, int h, int x, int y, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, res, scaleType);
        addView(parent, image, w, h, x, y);
        return image;
    }

    /**
     * Every slice is stretched with FIT_XY to its exact rectangle, so each asset must have the
     * aspect ratio of its slot.
     */
    private ImageView addSlicePx(Context context, int res, int x, int y, int w, int h) {
        ImageView image = cutImage(context, res, ImageView.ScaleType.FIT_XY);
        addViewPx(content, image, x, y, w, h);
        return image;
    }

    /**
     * An invisible view that only takes taps. Callers add it after the slices so that it lies on
     * top of them.
     */
    private void addClickPx(Context context, int x, int y, int w, int h, Runnable onClick) {
        View clickArea = new View(context);
        clickArea.setClickable(true);
        clickArea.setOnClickListener(v -> onClick.run());
        addViewPx(content, clickArea, x, y, w, h);
    }

    private ImageView cutImage(Context context, int res, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(res);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * The font size is in design dp and scaled with the screen, so 16 becomes about 17.6 at a
     * factor of 1.097.
     */
    private TextView text(Context context, String value, int fontSize, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledFloat(fontSize));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold());
        }
        return textView;
    }

    private void addView(FrameLayout parent, View child, int w, int h, int x, int y) {
        parent.addView(child, LayoutHelper.createFrame(scaled(w), scaled(h), Gravity.LEFT | Gravity.TOP, scaled(x), scaled(y), 0, 0));
    }

    /**
     * All four values are source pixels, converted with sourceDp before they reach LayoutHelper.
     */
    private void addViewPx(FrameLayout parent, View child, float x, float y, float w, float h) {
        parent.addView(child, LayoutHelper.createFrame(sourceDp(w), sourceDp(h), Gravity.LEFT | Gravity.TOP, sourceDp(x), sourceDp(y), 0, 0));
    }

    /**
     * Used for padding, which needs real pixels. Example: 150 source pixels becomes 50 dp times
     * scaleFactor, then is converted to pixels with AndroidUtilities.dp.
     */
    private int sourcePx(float sourcePx) {
        return AndroidUtilities.dp(sourceDp(sourcePx));
    }

    // Slice coordinates are source pixels of a 3x design; convert them to screen-scaled dp
    private float sourceDp(float sourcePx) {
        return (sourcePx / SOURCE_SCALE) * scaleFactor;
    }

    /**
     * Design dp times scaleFactor, converted to real pixels.
     */
    private int scalePx(float dp) {
        return AndroidUtilities.dp(dp * scaleFactor);
    }

    // Negative values are layout constants such as MATCH_PARENT and pass through unscaled
    private int scaled(int dp) {
        if (dp < 0) {
            return dp;
        }
        return Math.round(dp * scaleFactor);
    }

    private float scaledFloat(float sp) {
        return sp * scaleFactor;
    }

    /**
     * Example: a 1080-pixel-wide display at density 2.625 is about 411.4 dp wide, giving a factor
     * of about 1.097. A width of zero or less falls back to 375, giving a factor of exactly 1.
     */
    private void updateScaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (widthDp <= 0f) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / DESIGN_WIDTH_DP;
    }

    private GradientDrawable roundRect(int color, int radiusDp, int strokeColor, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(scalePx(radiusDp));
        if (strokeDp > 0) {
            drawable.setStroke(scalePx(strokeDp), strokeColor);
        }
        return drawable;
    }

    /**
     * A null input reads as "", and surrounding whitespace is trimmed, so a field holding only
     * spaces counts as empty in validation.
     */
    private String textValue(EditText input) {
        return input == null ? "" : input.getText().toString().trim();
    }

    /**
     * Removes every occurrence of two decoded strings, then strips a leading prefix: 3 characters
     * from a 14-character value with the first prefix, or 2 characters from a 13-character value
     * with the second. Both branches leave 11 characters. A null phone returns "".
     */
    private String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }
        String value = phone.trim().replace(StringDecoder.decodeString("").intern(), "")
                .replace(StringDecoder.decodeString("").intern(), "");
        if (value.startsWith(StringDecoder.decodeString("").intern()) && value.length() == 14) {
            value = value.substring(3);
        } else if (value.startsWith(StringDecoder.decodeString("").intern()) && value.length() == 13) {
            value = value.substring(2);
        }
        return value;
    }

    /**
     * Returns "" when the phone is acceptable; otherwise it returns an error text. After
     * normalizing, an empty value gets one message, and a length outside 6 to 20 gets another. A
     * 5-character value is rejected, and a 20-character one passes.
     */
    private String validateBindingPhone(String phone) {
        String value = normalizePhone(phone);
        if (TextUtils.isEmpty(value)) {
            return StringDecoder.decodeString("").intern();
        }
        int length = value.length();
        if (length < 6 || length > 20) {
            return StringDecoder.decodeString("").intern();
        }
        return "";
    }

    /**
     * The checks run in order, and the first failure's message is returned: a missing old
     * password, a missing new or confirm password, a new password outside 6 to 20 characters, and
     * then a mismatch. The confirm length needs no separate check, because it must equal the new
     * password exactly.
     */
    private String validateChangeLoginPassword(String oldPassword, String newPassword, String confirmPassword) {
        if (TextUtils.isEmpty(oldPassword)) {
            return StringDecoder.decodeString("").intern();
        }
        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            return StringDecoder.decodeString("").intern();
        }
        int length = newPassword.length();
        if (length < 6 || length > 20) {
            return StringDecoder.decodeString("").intern();
        }
        if (!newPassword.equals(confirmPassword)) {
            return StringDecoder.decodeString("").intern();
        }
        return "";
    }

    /**
     * Works like validateChangeLoginPassword, except that the first check is for an empty code
     * instead of an old password. resetLoginPassword uses an empty code to send the user back to
     * the code page.
     */
    private String validateResetLoginPassword(String code, String newPassword, String confirmPassword) {
        if (TextUtils.isEmpty(code)) {
            return StringDecoder.decodeString("").intern();
        }
        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            return StringDecoder.decodeString("").intern();
        }
        int length = newPassword.length();
        if (length < 6 || length > 20) {
            return StringDecoder.decodeString("").intern();
        }
        if (!newPassword.equals(confirmPassword)) {
            return StringDecoder.decodeString("").intern();
        }
        return "";
    }
}
