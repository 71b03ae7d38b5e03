/*
 * Runs a login screen that draws a fixed design of bitmap skins and text at absolute positions,
 * scaled from a canvas drawn at three times size, and supports password and code sign-in. onCreate
 * sets up a fullscreen window and computes scaleFactor from the screen width. It then builds the
 * cut-asset layout inside a scroll view and puts a modal overlay on top. Flags read from the
 * launching intent choose which drawable variant, label and frame each widget gets; switching mode
 * relaunches the activity with a different state extra. Submitting checks the fields and the
 * agreement, asks GatAuthSecurity for a hash, then sends auth.signIn, which is tracked by
 * loginRequestToken and a 12-second timeout. Success resets the account state and opens
 * LaunchActivity, and remembered credentials go to SharedPreferences.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BetaUpdate;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.GatNetworkRepairDialog;
import org.telegram.ui.Components.LayoutHelper;

/**
 * onCreate builds only the cut-asset layout, but the linear-layout builders further down assign
 * several of the same fields (idInput, passwordInput, eyeButton, loginButton, registerButton).
 * Whichever builder runs last owns those references, and every state method reads them through the
 * fields.
 */
public class GatLoginActivity extends Activity {

    /**
     * Reference width in dp. updateScaleFactor divides the real screen width by it, so a 411 dp
     * wide screen gives scaleFactor 411 / 375 ≈ 1.096, and every design coordinate grows by that
     * ratio.
     */
    private static final int DESIGN_WIDTH_DP = 375;

    private static final String EXTRA_LOGIN_STATE = "";
    private static final String EXTRA_QA_EMPTY = "";
    private static final String PREFS_NAME = "";
    private static final String KEY_SAVED_ID = "";
    private static final String KEY_SAVED_PASSWORD = "";
    private static final String STATE_CODE_LOGIN = "";
    private static final String STATE_PASSWORD_REMEMBER = "";
    private static final String STATE_PASSWORD_NO_REMEMBER = "";
    private static final String STATE_PASSWORD_CLEAR_EYE = "";
    private static final String STATE_PASSWORD_REQUIRED_ERROR = "";

    /**
     * Heights of text cores in design pixels, which are drawn at three times size. psdScale
     * divides them by 3 and multiplies by scaleFactor, so the 136 px input core becomes about 45.3
     * dp at scale 1.
     */
    private static final float LOGIN_SMALL_BUTTON_CORE_HEIGHT_PX = 80f;
    private static final float LOGIN_SWITCH_CORE_HEIGHT_PX = 63f;
    private static final float LOGIN_INPUT_CORE_HEIGHT_PX = 136f;
    private static final float LOGIN_REMEMBER_DOT_SIZE_PX = 31f;
    /**
     * The remember dot sits at left x 138. applyLoginV3RememberSwitchState always shifts it by
     * psdOffset(53), and 138 + 53 = 191, which is the right-hand x, so the dot is drawn at the
     * "on" end of the track.
     */
    private static final float LOGIN_REMEMBER_DOT_Y_PX = 1021.5f;
    private static final float LOGIN_REMEMBER_DOT_LEFT_X_PX = 138f;
    private static final float LOGIN_REMEMBER_DOT_RIGHT_X_PX = 191f;
    private static final int LOGIN_REMEMBER_TRACK_ON_COLOR = 0xFF2F7BFF;
    private static final int LOGIN_REMEMBER_DOT_ON_COLOR = 0xFFFFFFFF;
    /**
     * Each value is the design size in the name divided by 3: 36 / 3 = 12, 48 / 3 = 16, 60 / 3 =
     * 20 and 72 / 3 = 24. They are passed as source sizes that scaleFloat later multiplies by
     * scaleFactor.
     */
    private static final float LOGIN_TEXT_36_SP = 12f;
    private static final float LOGIN_TEXT_48_SP = 16f;
    private static final float LOGIN_TEXT_60_SP = 20f;
    private static final float LOGIN_TEXT_72_SP = 24f;
    private static final float LOGIN_SEND_CODE_CORE_HEIGHT_PX = 108f;
    private static final float LOGIN_SEND_CODE_CORE_OFFSET_Y_PX = 1f;
    private static final float LOGIN_SWITCH_CORE_OFFSET_Y_PX = 1f;
    private static final float LOGIN_MAIN_BUTTON_CORE_HEIGHT_PX = 134f;
    private static final float LOGIN_REGISTER_BUTTON_CORE_HEIGHT_PX = 133f;
    private static final int LOGIN_CANVAS_WIDTH_DP = 393;
    private static final float REQUIRED_ERROR_TEXT_CENTER_CORRECTION_PX = -10.4f;
    /**
     * Vertical stretch for the red required-field text. refitPsdTextFrame also uses it when
     * working out how tall any text frame must be, so changing it resizes every refitted label.
     */
    private static final float REQUIRED_ERROR_TEXT_GLYPH_SCALE_Y = 1.34f;
    /**
     * getCutoutContentTopInset subtracts this many dp from the top system inset, so the content
     * starts slightly higher than the inset alone would place it, never above zero.
     */
    private static final int AUTH_CONTENT_TOP_PULL_DP = 16;

    /**
     * applyPsdTextWeight maps HEAVY to a named typeface and maps both MEDIUM and BOLD to the bold
     * typeface. REGULAR leaves the default face, so MEDIUM and BOLD currently look the same.
     */
    private static final int TEXT_WEIGHT_REGULAR = 0;
    private static final int TEXT_WEIGHT_MEDIUM = 1;
    private static final int TEXT_WEIGHT_BOLD = 2;
    private static final int TEXT_WEIGHT_HEAVY = 3;

    private FrameLayout modalOverlay;
    private LinearLayout modalPanel;
    private TextView modalTitle;
    private TextView modalContent;
    private TextView modalConfirmButton;
    /**
     * Set only by showAgreementModal after showModal has cleared it. The confirm button reads it
     * to tick the agreement box and then clears it again, so other error modals never tick the
     * box.
     */
    private boolean modalConfirmChecksAgreement;

    /**
     * codeInput and passwordInput occupy the same second-row slot. Only one of them is visible at
     * a time, and getActiveSecondInput picks the one the current mode uses.
     */
    private EditText idInput;
    private EditText passwordInput;
    private EditText codeInput;
    private TextView accountLabelText;
    private TextView secondLabelText;
    private TextView accountHintText;
    private TextView secondHintText;
    private ImageView accountLabelView;
    private ImageView secondLabelView;
    private ImageView accountHintView;
    private ImageView secondHintView;
    private ImageView accountErrorView;
    private ImageView secondErrorView;
    private ImageView accountClearButton;
    private ImageView eyeButton;
    private ImageView loginButtonSkin;
    private TextView loginButtonText;
    private ImageView registerButtonSkin;
    private TextView registerButtonText;
    private TextView forgotButtonText;
    private TextView serviceButtonText;
    private TextView topLoginText;
    /**
     * The remember views are created only in the default page state. In every forced state they
     * stay null, so each use must check for null.
     */
    private ImageView rememberButtonView;
    private ImageView rememberKnobView;
    private ImageView rememberDotView;
    private TextView rememberText;
    private FrameLayout rememberLayout;
    private TextView switchModeText;
    private ImageView switchModeView;
    private TextView sendCodeText;
    private FrameLayout sendCodeButton;
    private ImageView sendCodeSkinView;
    private FrameLayout codeLoginSwitchLayout;
    private ImageView agreementImageView;
    private ImageView agreementRowView;
    private View agreementCheckMark;
    private LinearLayout agreementLayout;
    private TextView agreementTextView;
    private CheckBox agreementCheckBox;
    private TextView loginButton;
    private TextView registerButton;
    private TextView codeLoginButton;

    /**
     * Keeps the dialog returned by GatGoogleLogin.show so onDestroy can dismiss it and not leak
     * the window.
     */
    private AlertDialog googleLoginDialog;

    /**
     * Built with this activity as its context and closed first thing in onDestroy. It supplies
     * code requests, authorize hashes and some error dialogs.
     */
    private final GatAuthSecurity authSecurity = new GatAuthSecurity(this);
    /**
     * A value of -1 means the activity is not resumed. It stores the account unpaused in onResume,
     * so onPause pauses that same account even if selectedAccount has changed meanwhile, and the
     * update callback uses it to tell that the activity has left the foreground.
     */
    private int resumedConnectionAccount = -1;
    private boolean isPasswordVisible = false;
    /**
     * While true, setLoginSubmitting has disabled the login controls and both submit stages return
     * at once, so a second tap cannot start a parallel sign-in.
     */
    private boolean isSubmitting = false;
    private boolean isCodeLoginMode = false;
    private boolean isRememberPassword = false;
    private boolean isAgreementChecked = false;
    private boolean isAccountError = false;
    private boolean isSecondError = false;
    /**
     * Set to true by buildCutAssetLoginView. It sends setCodeLoginMode and updateRememberState
     * down their v3 branches and makes the position updaters return early.
     */
    private boolean usingLoginV3Handoff = false;
    private boolean usingLoginNoRememberHandoff = false;
    private boolean usingLoginClearEyeHandoff = false;
    private boolean usingLoginRequiredErrorHandoff = false;
    private boolean usingLoginCodeHandoff = false;
    private boolean qaEmptyLoginState = false;

    /**
     * Pending 12-second timeout for the current sign-in request. It is cancelled when a response
     * arrives, when a new timeout starts, or in onDestroy.
     */
    private Runnable loginTimeoutRunnable;
    private Runnable codeCountdownRunnable;
    /**
     * True while a code request is in flight, so repeated taps on send code are ignored until the
     * callback arrives.
     */
    private boolean requestingCode;
    /**
     * Seconds left before another code may be requested. Any value above zero blocks sendLoginCode
     * and keeps the countdown label shown.
     */
    private int codeCountdown;
    /**
     * Id of the sign-in request in flight, with 0 meaning none. Responses whose id does not match
     * are dropped, which discards late replies after a timeout or a newer request.
     */
    private int loginRequestToken;

    /**
     * Stays at 1 until updateScaleFactor runs in onCreate, so any layout helper called before that
     * would produce design-size views.
     */
    private float scaleFactor = 1f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags and the cutout mode must be set before setContentView, so the layout is
        // drawn edge to edge from the first frame.
        configureCutAssetWindow();
        // Every psd helper reads scaleFactor, so it has to be computed before any view is built.
        updateScaleFactor();
        FrameLayout root = new FrameLayout(this);
        buildCutAssetLoginView(root);
        // The overlay is added after the login content, so it is drawn above it and catches
        // touches while it is visible.
        buildModalOverlay(root);
        setContentView(root);
        // When the launching intent carries this boolean extra as true, the repair dialog is shown
        // 350 ms later, after the new layout has been attached.
        if (getIntent() != null && getIntent().getBooleanExtra(StringDecoder._se_v1("").intern(), false)) {
            AndroidUtilities.runOnUIThread(this::showNetworkRepairDialog, 350L);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open modal first and only leaves the activity when no modal is showing.
        if (modalOverlay != null && modalOverlay.getVisibility() == View.VISIBLE) {
            hideModal();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Builds the gradient, linear-layout form with its own top bar, title, form and overlay.
     * Unlike the cut layout, it loads saved credentials unconditionally, whatever the remember
     * setting.
     */
    private void buildLegacyLoginView() {
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF2B3DDF, 0xFF7BC8FF}));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
        buildTopBar(column);
        buildTitle(column);
        buildFormArea(column);
        // The overlay goes in last, so it sits above the column in z-order.
        buildModalOverlay(root);
        setContentView(root);
        loadSavedCredentials();
    }

    @Override
    protected void onDestroy() {
        // authSecurity is closed before super.onDestroy and before the request and timer cleanup
        // below.
        authSecurity.close();
        super.onDestroy();
        // Cancelling the timeout first stops it from showing a modal on a destroyed activity.
        // Response callbacks also check isDestroyed for the same reason.
        clearLoginTimeout();
        // A pending sign-in is cancelled on the currently selected account, and the token is
        // zeroed so a late callback fails its token check.
        if (loginRequestToken != 0) {
            ConnectionsManager.getInstance(UserConfig.selectedAccount).cancelRequest(loginRequestToken, false);
            loginRequestToken = 0;
        }
        if (googleLoginDialog != null) {
            googleLoginDialog.dismiss();
            googleLoginDialog = null;
        }
        // Stops the once-a-second countdown runnable, which would otherwise keep reposting itself
        // after the activity is gone.
        if (codeCountdownRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(codeCountdownRunnable);
            codeCountdownRunnable = null;
        }
        // The keyboard is hidden for all three inputs, since any one of them may hold focus.
        AndroidUtilities.hideKeyboard(idInput);
        AndroidUtilities.hideKeyboard(codeInput);
        AndroidUtilities.hideKeyboard(passwordInput);
    }

    @Override
    protected void onPause() {
        // Pauses only the account recorded in onResume. Resetting the field to -1 tells the
        // pending update callback that the activity is no longer in the foreground.
        if (resumedConnectionAccount >= 0) {
            ConnectionsManager.getInstance(resumedConnectionAccount).setAppPaused(true, false);
            resumedConnectionAccount = -1;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The account is recorded before it is unpaused, so onPause later pauses the same
        // connection.
        resumedConnectionAccount = UserConfig.selectedAccount;
        ConnectionsManager.getInstance(resumedConnectionAccount).setAppPaused(false, false);
        // The update check may complete after the activity has paused or started finishing, so the
        // callback re-checks both before showing any popup.
        ApplicationLoader.applicationLoaderInstance.checkUpdate(false, () -> {
            if (resumedConnectionAccount < 0 || isFinishing()) {
                return;
            }
            BetaUpdate update = ApplicationLoader.applicationLoaderInstance.getUpdate();
            if (update != null) {
                ApplicationLoader.applicationLoaderInstance.showCustomUpdateAppPopup(this, update, UserConfig.selectedAccount);
            }
        });
    }

    private void buildCutAssetLoginView(FrameLayout root) {
        // Always true on this path. setCodeLoginMode therefore takes the v3 branch, and the mode
        // switch below relaunches the activity instead of toggling in place.
        usingLoginV3Handoff = true;
        // The QA empty state comes from a boolean intent extra, false when the extra is missing.
        // It suppresses remembered credentials and wipes the inputs after the layout is built.
        qaEmptyLoginState = getIntent() != null && getIntent().getBooleanExtra(StringDecoder._se_v1("").intern(), false);
        boolean forcedNoRemember = isForcedNoRememberState();
        usingLoginClearEyeHandoff = isForcedClearEyeState();
        usingLoginRequiredErrorHandoff = isForcedRequiredErrorState();
        usingLoginCodeHandoff = isForcedCodeLoginState();
        // Every forced state (code, clear-eye or required-error) also counts as no-remember, so
        // only the plain default page builds the remember switch.
        usingLoginNoRememberHandoff = forcedNoRemember || usingLoginCodeHandoff || usingLoginClearEyeHandoff || usingLoginRequiredErrorHandoff;
        // Remember starts on only in the default page, outside the QA state, and only when both an
        // id and a password are already saved.
        isRememberPassword = !usingLoginNoRememberHandoff && !qaEmptyLoginState && hasSavedCredentials();
        // Making the root focusable lets root.requestFocus at the end take focus away from the
        // edit texts, so no field grabs focus and raises the keyboard on start.
        root.setFocusableInTouchMode(true);

        ImageView pageBackground = createPsdImage(loginHandoffRes(
                R.drawable.im_login_v3_001_page_background,
                R.drawable.im_login_s2_001_page_background,
                R.drawable.im_login_s3_001_page_background,
                R.drawable.im_login_s4_001_page_background,
                R.drawable.im_login_s5_001_page_background
        ));
        // FIT_XY stretches the background to the whole window whatever its aspect ratio.
        pageBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        root.addView(pageBackground, LayoutHelper.createFrame(-1, -1));

        // fillViewport makes a content shorter than the screen still fill it. Overscroll and the
        // scrollbar are turned off so the fixed design does not bounce.
        ScrollView scraRoll = new ScrollView(this);
        scraRoll.setFillViewport(true);
        scraRoll.setClipToPadding(false);
        scraRoll.setVerticalScrollBarEnabled(false);
        scraRoll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(scraRoll, LayoutHelper.createFrame(-1, -1));
        // The scroll view's top margin follows the display cutout, while the background above
        // still draws under it.
        applyCutoutContentTopInset(scraRoll);

        FrameLayout content = new FrameLayout(this);
        // The content is at least as tall as the screen and at least one full design height. For
        // example 2436 design px becomes 812 dp × scaleFactor, so shorter screens scroll to reach
        // the footer.
        int h = Math.max(getResources().getDisplayMetrics().heightPixels, psdScale(2436f));
        scraRoll.addView(content, new FrameLayout.LayoutParams(-1, h));

        // Every psd call takes design-canvas x, y, width and height in that order, and psdFrame
        // converts all four with psdScale.
        addPsdImage(content, loginHandoffRes(
                R.drawable.im_login_v3_002_top_login_skin,
                R.drawable.im_login_s2_002_top_login_skin,
                R.drawable.im_login_s3_002_top_login_skin,
                R.drawable.im_login_s4_002_top_login_skin,
                R.drawable.im_login_s5_002_top_login_skin
        ), 86, 107, 189, 92);
        topLoginText = addPsdText(content, StringDecoder._se_v1("").intern(), 123, 124, 116, 57, 20f, 0xFF000000, TEXT_WEIGHT_BOLD, Gravity.CENTER);

        addPsdImage(content, loginHandoffRes(
                R.drawable.im_login_v3_004_brand_logo,
                R.drawable.im_login_s2_004_brand_logo,
                R.drawable.im_login_s3_004_brand_logo,
                R.drawable.im_login_s4_004_brand_logo,
                R.drawable.im_login_s5_004_brand_logo
        ), 62, 270, 368, 134);

        accountLabelView = addPsdImage(content, loginHandoffRes(
                R.drawable.im_login_v3_005_account_icon,
                R.drawable.im_login_s2_005_account_icon,
                R.drawable.im_login_s3_005_account_icon,
                R.drawable.im_login_s4_005_account_icon,
                R.drawable.im_login_s5_005_phone_icon
        ), 64, 452, 67, 49);
        accountLabelText = addPsdText(content, usingLoginCodeHandoff ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 159, 451, 353, 50, 16f, 0xFFFFFFFF, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);

        addPsdImage(content, loginHandoffRes(
                R.drawable.im_login_v3_006_account_input_skin,
                R.drawable.im_login_s2_006_account_input_skin,
                R.drawable.im_login_s3_006_account_input_skin,
                R.drawable.im_login_s4_006_account_input_skin,
                R.drawable.im_login_s5_006_phone_input_skin
        ), 62, 544, 1020, 157);

        String requiredErrorText = StringDecoder._se_v1("").intern();
        // In the required-error state the hint starts at x 114 with width 283 and uses bold.
        // Otherwise it starts at x 157, with width 283 in code mode and 350 in password mode.
        // updateInputState recomputes the same numbers on every refresh.
        accountHintText = addPsdTextInCore(content, usingLoginRequiredErrorHandoff ? requiredErrorText : (usingLoginCodeHandoff ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()), usingLoginRequiredErrorHandoff ? 114 : 157, 544, usingLoginRequiredErrorHandoff || usingLoginCodeHandoff ? 283 : 350, LOGIN_INPUT_CORE_HEIGHT_PX, 16f, 0xFFA9A9A9, usingLoginRequiredErrorHandoff ? TEXT_WEIGHT_BOLD : TEXT_WEIGHT_MEDIUM, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The stretch pivots on the centre of the 136 px core, so the taller red glyphs stay
        // vertically centred in the input skin.
        if (usingLoginRequiredErrorHandoff) {
            applyPsdTextCoreScale(accountHintText, LOGIN_INPUT_CORE_HEIGHT_PX, REQUIRED_ERROR_TEXT_GLYPH_SCALE_Y);
        }

        // The image error label starts hidden. updateInputState keeps it hidden whenever the v3
        // flag is set and shows errors through accountHintText instead.
        accountErrorView = addPsdImage(content, R.drawable.im_login_psd_error_text, 120, 588, 334, 46);
        accountErrorView.setVisibility(View.GONE);

        idInput = createPsdEditText(false);
        GatPsdText.setFixedTextSize(idInput, scaleFloat(16f));
        idInput.setTypeface(AndroidUtilities.bold());
        // The guard does nothing outside the QA empty state. Inside it, the field neither saves
        // its text nor takes part in autofill.
        applyQaEmptyInputGuard(idInput);
        // The transparent EditText lies over the input skin from x 157 to 917, leaving room on the
        // right for the clear button at about x 909 to 920.
        addPsdChild(content, idInput, 157, 544, 760, LOGIN_INPUT_CORE_HEIGHT_PX);

        // All three forced states share one clear-icon frame (920, 571, 107 × 82); the default
        // page uses (909, 555, 119 × 88). The icon itself differs per state.
        boolean clearEyeAssetSet = usingLoginClearEyeHandoff || usingLoginRequiredErrorHandoff || usingLoginCodeHandoff;
        accountClearButton = addPsdImage(content, usingLoginCodeHandoff
                ? R.drawable.im_login_s5_010_phone_clear_icon
                : (usingLoginRequiredErrorHandoff
                ? R.drawable.im_login_s4_010_account_clear_icon
                : (usingLoginClearEyeHandoff ? R.drawable.im_login_s3_018_account_clear_icon : R.drawable.im_login_psd_clear_icon)),
                clearEyeAssetSet ? 920 : 909, clearEyeAssetSet ? 571 : 555, clearEyeAssetSet ? 107 : 119, clearEyeAssetSet ? 82 : 88);
        // Clearing empties the field and drops any account error. The watcher does not reset
        // errors on empty text, so the reset has to be explicit here.
        accountClearButton.setOnClickListener(v -> {
            idInput.setText("");
            resetAccountError();
            updateInputState();
        });
        // The button starts hidden, and updateInputState decides its visibility straight away from
        // the state flags and the text.
        accountClearButton.setVisibility(View.GONE);

        secondLabelView = addPsdImage(content, loginHandoffRes(
                R.drawable.im_login_v3_007_password_icon,
                R.drawable.im_login_s2_007_password_icon,
                R.drawable.im_login_s3_007_password_icon,
                R.drawable.im_login_s4_007_password_icon,
                R.drawable.im_login_s5_007_code_icon
        ), 86, 721, 44, 52);

        secondLabelText = addPsdText(content, usingLoginCodeHandoff ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 156, 723, usingLoginCodeHandoff ? 285 : 237, 47, 16f, 0xFFFFFFFF, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);

        addPsdImage(content, loginHandoffRes(
                R.drawable.im_login_v3_008_password_input_skin,
                R.drawable.im_login_s2_008_password_input_skin,
                R.drawable.im_login_s3_008_password_input_skin,
                R.drawable.im_login_s4_008_password_input_skin,
                R.drawable.im_login_s5_008_code_input_skin
        ), 62, 803, 1020, 157);

        secondHintText = addPsdTextInCore(content, usingLoginRequiredErrorHandoff ? requiredErrorText : (usingLoginCodeHandoff ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()), usingLoginRequiredErrorHandoff ? 114 : 157, 803, usingLoginRequiredErrorHandoff ? 283 : (usingLoginCodeHandoff ? 235 : 187), LOGIN_INPUT_CORE_HEIGHT_PX, 16f, 0xFFA9A9A9, usingLoginRequiredErrorHandoff ? TEXT_WEIGHT_BOLD : TEXT_WEIGHT_MEDIUM, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        if (usingLoginRequiredErrorHandoff) {
            applyPsdTextCoreScale(secondHintText, LOGIN_INPUT_CORE_HEIGHT_PX, REQUIRED_ERROR_TEXT_GLYPH_SCALE_Y);
        }

        secondErrorView = addPsdImage(content, R.drawable.im_login_psd_error_text, 120, 848, 334, 46);
        secondErrorView.setVisibility(View.GONE);

        passwordInput = createPsdEditText(true);
        GatPsdText.setFixedTextSize(passwordInput, scaleFloat(16f));
        passwordInput.setTypeface(AndroidUtilities.bold());
        applyQaEmptyInputGuard(passwordInput);
        addPsdChild(content, passwordInput, 157, 803, 700, LOGIN_INPUT_CORE_HEIGHT_PX);

        // The code field shares the password slot but is only 640 px wide, ending at x 797, so it
        // stays clear of the send-code button at x 826.
        codeInput = createPsdEditText(false);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        GatPsdText.setFixedTextSize(codeInput, scaleFloat(16f));
        applyQaEmptyInputGuard(codeInput);
        addPsdChild(content, codeInput, 157, 803, 640, LOGIN_INPUT_CORE_HEIGHT_PX);

        // The four-argument overload maps the code state to the s2 asset. The eye is hidden in
        // code mode anyway, and its height is 81 px in the clear-eye and required-error states and
        // 71 px otherwise.
        eyeButton = addPsdImage(content, loginHandoffRes(
                R.drawable.im_login_v3_009_eye_open_icon,
                R.drawable.im_login_s2_009_eye_open_icon,
                R.drawable.im_login_s3_009_eye_closed_icon,
                R.drawable.im_login_s4_009_eye_closed_icon
        ), 920, 838, 111, usingLoginClearEyeHandoff || usingLoginRequiredErrorHandoff ? 81 : 71);
        eyeButton.setOnClickListener(v -> toggleCutPasswordVisibility());

        // Send code is a skin, a label and a transparent FrameLayout placed over the same frame.
        // Only the FrameLayout, added last, receives clicks.
        sendCodeSkinView = addPsdImage(content, R.drawable.im_login_s5_009_send_code_skin, 826, 815, 196, 118);
        sendCodeText = addPsdTextInCore(content, StringDecoder._se_v1("").intern(), 826, 816, 196, 108, 16f, 0xFF000000, TEXT_WEIGHT_BOLD, Gravity.CENTER);
        sendCodeText.setFontFeatureSettings(StringDecoder._se_v1("").intern());
        sendCodeButton = new FrameLayout(this);
        sendCodeButton.setOnClickListener(v -> sendLoginCode());
        // setSendCodeEnabled disables this hit area during requests and countdowns, and
        // sendLoginCode checks its own guards too.
        addPsdChild(content, sendCodeButton, 826, 815, 196, 118);

        // Only the default page builds the remember switch. In the other states the switch-mode
        // button moves left into its place (see switchX below).
        if (!usingLoginNoRememberHandoff) {
            rememberButtonView = addPsdImage(content, R.drawable.im_login_v3_010_remember_skin, 122, 1003, 290, 80);

            rememberKnobView = addPsdImage(content, R.drawable.im_login_v3_011_remember_check_icon, 126, 1010, 105, 53);
            // The dot starts hidden. applyLoginV3RememberSwitchState shows it only when remember
            // is on and password mode is active.
            rememberDotView = addPsdImage(content, R.drawable.im_login_remember_switch_knob, LOGIN_REMEMBER_DOT_LEFT_X_PX, LOGIN_REMEMBER_DOT_Y_PX, LOGIN_REMEMBER_DOT_SIZE_PX, LOGIN_REMEMBER_DOT_SIZE_PX);
            rememberDotView.setVisibility(View.GONE);

            rememberText = addPsdTextInCore(content, StringDecoder._se_v1("").intern(), 240, 1004, 141, LOGIN_SWITCH_CORE_HEIGHT_PX, 12f, 0xFF0507AD, TEXT_WEIGHT_MEDIUM, Gravity.CENTER);

            // A transparent click layer over the remember skin, added after the skin, knob and
            // text so it is the view that receives the tap.
            rememberLayout = new FrameLayout(this);
            rememberLayout.setOnClickListener(v -> toggleRememberPassword());
            rememberLayout.setVisibility(View.VISIBLE);
            addPsdChild(content, rememberLayout, 122, 1003, 290, 80);
        }

        // Without the remember switch, the switch-mode skin moves from x 666 to 425 and its text
        // from 692 to 451, i.e. 241 px left in both cases, keeping the text's 26 px inset.
        float switchX = usingLoginNoRememberHandoff ? 425f : 666f;
        float switchTextX = usingLoginNoRememberHandoff ? 451f : 692f;
        switchModeView = addPsdImage(content, loginHandoffRes(
                R.drawable.im_login_v3_012_switch_code_skin,
                R.drawable.im_login_s2_010_switch_code_skin,
                R.drawable.im_login_s3_010_switch_code_skin,
                R.drawable.im_login_s4_011_switch_code_skin,
                R.drawable.im_login_s5_011_switch_password_skin), switchX, 1002, 289, 82);
        switchModeText = addPsdTextInCore(content, usingLoginCodeHandoff ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), switchTextX, 1003, 215, LOGIN_SWITCH_CORE_HEIGHT_PX, 12f, 0xFF0507AD, TEXT_WEIGHT_MEDIUM, Gravity.CENTER);

        codeLoginSwitchLayout = new FrameLayout(this);
        // Switching mode passes the opposite state to restartLoginState, which relaunches the
        // activity with the assets and frames of the other mode.
        codeLoginSwitchLayout.setOnClickListener(v -> {
            // usingLoginV3Handoff is set true earlier in this same builder, so the relaunch branch
            // is taken whenever this layout is in use.
            if (usingLoginV3Handoff) {
                restartLoginState(isCodeLoginMode ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            } else {
                setCodeLoginMode(!isCodeLoginMode);
            }
        });
        addPsdChild(content, codeLoginSwitchLayout, switchX, 1002, 289, 82);

        // The agreement click layer is created now but added after the checkbox image and text, so
        // it lies above the image. Its 50 × 43 frame covers the box, not the linked text.
        agreementLayout = new LinearLayout(this);
        agreementLayout.setOnClickListener(v -> toggleAgreement());

        agreementRowView = addPsdImage(content, loginHandoffRes(
                R.drawable.im_login_v3_013_agreement_checkbox,
                R.drawable.im_login_s2_013_agreement_checkbox,
                R.drawable.im_login_s3_013_agreement_checkbox,
                R.drawable.im_login_s4_013_agreement_checkbox,
                R.drawable.im_login_s5_013_agreement_checkbox
        ), 192, 1125, 40, 40);
        agreementTextView = addPsdText(content, StringDecoder._se_v1("").intern(), 255, 1126, 628, 36, 12f, 0xFFFFFFFF, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        GatAgreementActivity.applyLinks(this, agreementTextView);
        // applyLinks has already made the agreement text respond to link taps, so the toggle area
        // is limited to the box and does not swallow those taps.
        addPsdChild(content, agreementLayout, 192, 1125, 50, 43);

        // The drawn tick is added after the click layer and has no listener of its own, so taps on
        // it fall through to the agreement layer beneath.
        agreementCheckMark = createAgreementCheckMark();
        addPsdChild(content, agreementCheckMark, 192, 1125, 40, 40);

        // One listener is shared by the skin, the label and the transparent hit view, so a tap
        // anywhere on the button validates the same way.
        View.OnClickListener loginClick = v -> validateCutLoginUi();

        loginButtonSkin = addPsdImage(content, loginHandoffRes(
                R.drawable.im_login_v3_014_login_button_skin,
                R.drawable.im_login_s2_014_login_button_skin,
                R.drawable.im_login_s3_014_login_button_skin,
                R.drawable.im_login_s4_014_login_button_skin,
                R.drawable.im_login_s5_014_login_button_skin), 62, 1256, 586, 161);
        loginButtonSkin.setOnClickListener(loginClick);
        loginButtonText = addPsdTextInCore(content, StringDecoder._se_v1("").intern(), 62, 1256, 586, LOGIN_MAIN_BUTTON_CORE_HEIGHT_PX, LOGIN_TEXT_60_SP, 0xFF000000, TEXT_WEIGHT_HEAVY, Gravity.CENTER);
        loginButtonText.setOnClickListener(loginClick);
        // The transparent hit view is added last over the full 586 × 161 button frame, covering
        // the label, whose core is only 134 px high.
        loginButton = createTransparentHitText();
        loginButton.setOnClickListener(loginClick);
        addPsdChild(content, loginButton, 62, 1256, 586, 161);

        registerButtonSkin = addPsdImage(content, loginHandoffRes(
                R.drawable.im_login_v3_021_register_button_skin,
                R.drawable.im_login_s2_019_register_button_skin,
                R.drawable.im_login_s3_020_register_button_skin,
                R.drawable.im_login_s4_020_register_button_skin,
                R.drawable.im_login_s5_019_register_button_skin), 682, 1256, 399, 161);
        registerButtonText = addPsdTextInCore(content, StringDecoder._se_v1("").intern(), 682, 1256, 399, LOGIN_REGISTER_BUTTON_CORE_HEIGHT_PX, LOGIN_TEXT_60_SP, 0xFF3C3C3C, TEXT_WEIGHT_HEAVY, Gravity.CENTER);
        registerButton = createTransparentHitText();
        registerButton.setOnClickListener(v -> {
            // Leaving for registration or forgot-password first clears any typed code, so
            // returning never shows a stale code.
            codeInput.setText("");
            startActivity(new Intent(GatLoginActivity.this, GatRegisterActivity.class));
        });
        addPsdChild(content, registerButton, 682, 1256, 399, 161);

        ImageView forgotButtonSkin = addPsdImage(content, loginHandoffRes(
                R.drawable.im_login_v3_016_forgot_button_skin,
                R.drawable.im_login_s2_016_forgot_button_skin,
                R.drawable.im_login_s3_016_forgot_button_skin,
                R.drawable.im_login_s4_016_forgot_button_skin,
                R.drawable.im_login_s5_016_forgot_button_skin), 263, 1563, 230, 90);
        forgotButtonText = addPsdTextInCore(content, StringDecoder._se_v1("").intern(), 281, 1563, 141, LOGIN_SMALL_BUTTON_CORE_HEIGHT_PX, 12f, 0xFFFFFFFF, TEXT_WEIGHT_BOLD, Gravity.CENTER);

        addPsdImage(content, loginHandoffRes(
                R.drawable.im_login_v3_015_forgot_question_icon,
                R.drawable.im_login_s2_015_forgot_question_icon,
                R.drawable.im_login_s3_015_forgot_question_icon,
                R.drawable.im_login_s4_015_forgot_question_icon,
                R.drawable.im_login_s5_015_forgot_question_icon), 429, 1584, 36, 36);
        forgotButtonSkin.setOnClickListener(v -> {
            codeInput.setText("");
            startActivity(new Intent(GatLoginActivity.this, GatForgotPasswordActivity.class));
        });

        ImageView serviceButtonSkin = addPsdImage(content, loginHandoffRes(
                R.drawable.im_login_v3_017_service_button_skin,
                R.drawable.im_login_s2_017_service_button_skin,
                R.drawable.im_login_s3_017_service_button_skin,
                R.drawable.im_login_s4_017_service_button_skin,
                R.drawable.im_login_s5_017_service_button_skin), 673, 1563, 230, 90);
        serviceButtonText = addPsdTextInCore(content, StringDecoder._se_v1("").intern(), 693, 1563, 144, LOGIN_SMALL_BUTTON_CORE_HEIGHT_PX, 12f, 0xFFFFFFFF, TEXT_WEIGHT_BOLD, Gravity.CENTER);

        addPsdImage(content, loginHandoffRes(
                R.drawable.im_login_v3_018_service_icon,
                R.drawable.im_login_s2_012_service_icon,
                R.drawable.im_login_s3_012_service_icon,
                R.drawable.im_login_s4_018_service_icon,
                R.drawable.im_login_s5_018_service_icon), 837, 1581, 46, 49);
        serviceButtonSkin.setOnClickListener(v -> ApplicationLoader.applicationLoaderInstance.openCustomerService(this));

        // Footer texts use createCutText, whose size is the integer times scaleFactor in dip. 24
        // and 20 are therefore unscaled dp values, not design pixels.
        TextView footerTop = createCutText(StringDecoder._se_v1("").intern(), 24, 0xFF347AEB, true);
        footerTop.setGravity(Gravity.CENTER);
        footerTop.setSingleLine(true);
        addPsdChild(content, footerTop, 298, 2002, 544, 84);

        TextView footerBottom = createCutText(StringDecoder._se_v1("").intern(), 20, 0xFFFFFFFF, true);
        footerBottom.setGravity(Gravity.CENTER);
        footerBottom.setSingleLine(true);
        addPsdChild(content, footerBottom, 298, 2102, 544, 84);

        // One watcher serves all three fields, and the focus checks tell which field is being
        // edited, so typing in the id field clears only the account error.
        TextWatcher fieldWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // only typed text clears a field's error: emptying a field (as marking it does) leaves it
                if (idInput != null && idInput.hasFocus() && s.length() > 0) {
                    resetAccountError();
                }
                // Typing in either second-row input clears the second-row error, because
                // setSecondError marks whichever of the two is active.
                if (s.length() > 0 && (passwordInput != null && passwordInput.hasFocus() || codeInput != null && codeInput.hasFocus())) {
                    resetSecondError();
                }
                // Every text change refreshes hints, the clear button and the eye icon, since they
                // depend on whether each field is empty.
                updateInputState();
            }
            @Override public void afterTextChanged(Editable s) { }
        };
        idInput.addTextChangedListener(fieldWatcher);
        passwordInput.addTextChangedListener(fieldWatcher);
        codeInput.addTextChangedListener(fieldWatcher);

        // Done or Go on the keyboard runs the same validation as the login button. Returning true
        // consumes the action so the keyboard does not act on it further.
        passwordInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                validateCutLoginUi();
                return true;
            }
            return false;
        });
        codeInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                validateCutLoginUi();
                return true;
            }
            return false;
        });

        // isCodeLoginMode starts false, so the code field is cleared only when the activity opens
        // in the code state. This call also sets the visibility of every mode-dependent view.
        setCodeLoginMode(usingLoginCodeHandoff);
        updateAgreementState();
        updateRememberState();
        // Saved credentials fill the fields only when remember is on and the QA state is off; in
        // the QA state the fields are wiped instead.
        if (isRememberPassword && !qaEmptyLoginState) {
            loadSavedCredentials();
        } else if (qaEmptyLoginState) {
            clearQaEmptyLoginInputs();
        }
        updateInputState();
        // Taking focus on the root keeps the edit texts unfocused after build, so the keyboard
        // stays down.
        root.requestFocus();
        // The QA clear is repeated after the first layout pass and again 250 ms later, so text put
        // into the fields after onCreate returns is wiped as well.
        if (qaEmptyLoginState) {
            root.post(this::clearQaEmptyLoginInputs);
            root.postDelayed(this::clearQaEmptyLoginInputs, 250L);
        }
    }

    private void setCodeLoginMode(boolean codeMode) {
        // The code field is emptied only when the mode actually changes, so calling with the
        // current mode keeps a typed code.
        if (isCodeLoginMode != codeMode && codeInput != null) {
            codeInput.setText("");
        }
        // The v3 path relabels the text views. Everything after this return swaps image labels and
        // moves views, which only the non-v3 layout uses.
        if (usingLoginV3Handoff) {
            setLoginV3CodeMode(codeMode);
            return;
        }
        // Both errors are dropped on a mode switch, since they referred to fields of the old mode.
        isCodeLoginMode = codeMode;
        isAccountError = false;
        isSecondError = false;

        if (accountLabelView != null) {
            accountLabelView.setImageResource(codeMode ? R.drawable.im_login_psd_label_account_code : R.drawable.im_login_psd_label_account_password);
            setPsdFrame(accountLabelView, 63, 451, codeMode ? 381 : 449, 59);
        }
        if (secondLabelView != null) {
            secondLabelView.setImageResource(codeMode ? R.drawable.im_login_psd_label_second_code : R.drawable.im_login_psd_label_second_password);
            setPsdFrame(secondLabelView, 85, 720, codeMode ? 369 : 308, 59);
        }
        if (accountHintView != null) {
            accountHintView.setImageResource(codeMode ? R.drawable.im_login_psd_hint_account_code : R.drawable.im_login_psd_hint_account_password);
            setPsdFrame(accountHintView, 157, 592, codeMode ? 283 : 350, codeMode ? 45f : 50f);
        }
        if (secondHintView != null) {
            secondHintView.setImageResource(codeMode ? R.drawable.im_login_psd_hint_second_code : R.drawable.im_login_psd_hint_second_password);
            setPsdFrame(secondHintView, 157, 854, codeMode ? 235 : 187, 45f);
        }

        // Password input, eye and remember switch belong to password mode, and code input and send
        // code to code mode; each pair is toggled in opposite directions.
        passwordInput.setVisibility(codeMode ? View.GONE : View.VISIBLE);
        eyeButton.setVisibility(codeMode ? View.GONE : View.VISIBLE);
        codeInput.setVisibility(codeMode ? View.VISIBLE : View.GONE);
        sendCodeButton.setVisibility(codeMode ? View.VISIBLE : View.GONE);
        if (sendCodeSkinView != null) {
            sendCodeSkinView.setVisibility(codeMode ? View.VISIBLE : View.GONE);
        }
        if (sendCodeText != null) {
            sendCodeText.setVisibility(codeMode ? View.VISIBLE : View.GONE);
        }
        rememberLayout.setVisibility(codeMode ? View.GONE : View.VISIBLE);
        if (rememberButtonView != null) {
            rememberButtonView.setVisibility(codeMode ? View.GONE : View.VISIBLE);
        }
        if (switchModeView != null) {
            switchModeView.setImageResource(codeMode ? R.drawable.im_login_psd_switch_to_password : R.drawable.im_login_psd_switch_to_code);
        }
        // Both position updaters return at once when the v3 flag is set, so only a non-v3 layout
        // is rearranged here.
        updateCodeLoginSwitchPosition(codeMode);
        updateCodeModeVerticalPositions(codeMode);
        updateInputState();
    }

    private void setLoginV3CodeMode(boolean codeMode) {
        // The mode flag is set before any refresh, so getActiveSecondInput and updateInputState
        // below already see the new mode.
        isCodeLoginMode = codeMode;
        isAccountError = false;
        isSecondError = false;

        if (accountLabelText != null) {
            accountLabelText.setText(codeMode ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            // The frame is refitted because the label width changes with the mode (285 in code
            // mode, 353 in password mode), and refitPsdTextFrame recomputes x from the gravity.
            refitPsdTextFrame(accountLabelText, 159, 451, codeMode ? 285 : 353, 50, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        if (secondLabelText != null) {
            secondLabelText.setText(codeMode ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            refitPsdTextFrame(secondLabelText, 156, 723, codeMode ? 285 : 237, 47, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        if (passwordInput != null) {
            passwordInput.setVisibility(codeMode ? View.GONE : View.VISIBLE);
        }
        if (codeInput != null) {
            codeInput.setVisibility(codeMode ? View.VISIBLE : View.GONE);
        }
        if (eyeButton != null) {
            eyeButton.setVisibility(codeMode ? View.GONE : View.VISIBLE);
        }
        if (sendCodeButton != null) {
            sendCodeButton.setVisibility(codeMode ? View.VISIBLE : View.GONE);
        }
        if (sendCodeSkinView != null) {
            sendCodeSkinView.setVisibility(codeMode ? View.VISIBLE : View.GONE);
        }
        if (sendCodeText != null) {
            sendCodeText.setVisibility(codeMode ? View.VISIBLE : View.GONE);
        }
        if (rememberLayout != null) {
            rememberLayout.setVisibility(codeMode ? View.GONE : View.VISIBLE);
        }
        if (rememberButtonView != null) {
            rememberButtonView.setVisibility(codeMode ? View.GONE : View.VISIBLE);
        }
        if (rememberKnobView != null) {
            // The remember knob and dot follow isCodeLoginMode, so they are refreshed here after
            // the flag has changed.
            applyLoginV3RememberSwitchState();
        }
        if (rememberText != null) {
            rememberText.setVisibility(codeMode ? View.GONE : View.VISIBLE);
        }
        if (switchModeText != null) {
            switchModeText.setText(codeMode ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        }
        updateInputState();
    }

    /**
     * Draws the switch from isRememberPassword. On, the knob view shows the track bitmap at 106 ×
     * 54 tinted blue, with a white dot shown 53 px right. Off, it shows the check icon at 105 × 53
     * untinted and hides the dot.
     */
    private void applyLoginV3RememberSwitchState() {
        if (rememberKnobView != null) {
            rememberKnobView.setVisibility(isCodeLoginMode ? View.GONE : View.VISIBLE);
            // The knob view swaps bitmaps instead of sliding, so its translation and alpha are
            // reset below.
            rememberKnobView.setImageResource(isRememberPassword ? R.drawable.im_login_remember_switch_bg : R.drawable.im_login_v3_011_remember_check_icon);
            setPsdFrame(rememberKnobView, 126, 1010, isRememberPassword ? 106 : 105, isRememberPassword ? 54 : 53);
            // Resetting translation and alpha undoes any shift left by the non-v3
            // updateRememberState, which moves the knob by translationX and dims the skin.
            rememberKnobView.setTranslationX(0f);
            rememberKnobView.setAlpha(1f);
            if (isRememberPassword) {
                rememberKnobView.setColorFilter(LOGIN_REMEMBER_TRACK_ON_COLOR);
            } else {
                rememberKnobView.clearColorFilter();
            }
        }
        if (rememberDotView != null) {
            // The dot appears only with remember on and outside code mode; otherwise it is GONE.
            rememberDotView.setVisibility(!isCodeLoginMode && isRememberPassword ? View.VISIBLE : View.GONE);
            // The same 53 px shift is applied even while the dot is hidden, so it is already in
            // place at x 191 when shown.
            rememberDotView.setTranslationX(psdOffset(53));
            if (isRememberPassword) {
                rememberDotView.setColorFilter(LOGIN_REMEMBER_DOT_ON_COLOR);
            } else {
                rememberDotView.clearColorFilter();
            }
        }
        if (rememberButtonView != null) {
            rememberButtonView.setAlpha(1f);
        }
    }

    /**
     * Does nothing unless the QA empty state is active. Each setText fires the watcher and
     * refreshes the views, and the focus is cleared so the keyboard does not reopen.
     */
    private void clearQaEmptyLoginInputs() {
        if (!qaEmptyLoginState) {
            return;
        }
        if (idInput != null) {
            idInput.setText("");
            idInput.clearFocus();
        }
        if (passwordInput != null) {
            passwordInput.setText("");
            passwordInput.clearFocus();
        }
        if (codeInput != null) {
            codeInput.setText("");
            codeInput.clearFocus();
        }
        // The errors are cleared after the fields are emptied, because the watcher does not reset
        // errors on empty text.
        isAccountError = false;
        isSecondError = false;
        updateInputState();
    }

    /**
     * Applies only in the QA empty state. The field then neither saves its text in instance state
     * nor offers autofill from API 26 on, so nothing refills it after clearing.
     */
    private void applyQaEmptyInputGuard(EditText input) {
        if (!qaEmptyLoginState || input == null) {
            return;
        }
        // Disabling saving both on the field and from its parent stops the framework from
        // restoring the old text into it.
        input.setSaveEnabled(false);
        input.setSaveFromParentEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
    }

    /**
     * Disables the login hit view, skin and label together, and at alpha 0.72 dims the visible two
     * while a request runs. The hit view's text is transparent, so its label swap cannot be seen.
     */
    private void setLoginSubmitting(boolean submitting) {
        isSubmitting = submitting;
        String submittingText = StringDecoder._se_v1("").intern();
        String loginText = StringDecoder._se_v1("").intern();
        if (loginButton != null) {
            // Each view is checked for null because this method serves both layouts, and each
            // builds a different set of button views.
            loginButton.setEnabled(!submitting);
            loginButton.setText(submitting ? submittingText : loginText);
        }
        if (loginButtonSkin != null) {
            loginButtonSkin.setEnabled(!submitting);
            loginButtonSkin.setAlpha(submitting ? 0.72f : 1f);
        }
        if (loginButtonText != null) {
            loginButtonText.setEnabled(!submitting);
            loginButtonText.setText(submitting ? submittingText : loginText);
            loginButtonText.setAlpha(submitting ? 0.72f : 1f);
        }
    }

    /**
     * Clearing the field makes the hint visible, since hints hide whenever their field has text,
     * and updateInputState turns the hint into the red required text.
     */
    private void setAccountError() {
        isAccountError = true;
        // Emptying the field fires the watcher, but the watcher only resets errors on non-empty
        // text, so the error flag survives this setText.
        idInput.setText("");
        updateInputState();
    }

    /**
     * Refreshes only when an error was actually set, avoiding a full relayout on every keystroke.
     */
    private void resetAccountError() {
        if (isAccountError && idInput != null) {
            isAccountError = false;
            updateInputState();
        }
    }

    /**
     * Marks whichever second-row field is active, so an empty code in code mode would mark the
     * code field.
     */
    private void setSecondError() {
        isSecondError = true;
        // As with the id field, the clear leaves the error flag in place because the watcher
        // ignores empty text.
        getActiveSecondInput().setText("");
        updateInputState();
    }

    private void resetSecondError() {
        if (!isSecondError) {
            return;
        }
        isSecondError = false;
        updateInputState();
    }

    private EditText getActiveSecondInput() {
        return isCodeLoginMode ? codeInput : passwordInput;
    }

    /**
     * Redraws all field decorations from the flags and the text lengths. It runs after every text
     * change, mode switch, error change and visibility toggle, and is the only place that decides
     * hint text, colour and visibility.
     */
    private void updateInputState() {
        boolean hasAccountText = idInput != null && idInput.length() > 0;
        // The required-error state shows the red text even before any validation. Otherwise only a
        // real account error turns it on.
        boolean accountErrorOrderReady = usingLoginRequiredErrorHandoff || isAccountError;
        boolean codeModeForText = isCodeLoginMode || usingLoginCodeHandoff;
        String requiredErrorText = StringDecoder._se_v1("").intern();
        if (accountHintText != null) {
            accountHintText.setText(accountErrorOrderReady ? requiredErrorText : (codeModeForText ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()));
            accountHintText.setTextColor(accountErrorOrderReady ? 0xFFFF0000 : 0xFFA9A9A9);
            accountHintText.setScaleY(accountErrorOrderReady ? REQUIRED_ERROR_TEXT_GLYPH_SCALE_Y : 1f);
            // The frame is refitted on every call, because the hint's text, width and x change
            // between the error (114, width 283) and normal (157, width 283 or 350) layouts.
            refitPsdTextFrame(accountHintText, accountErrorOrderReady ? 114 : 157, 544, accountErrorOrderReady || codeModeForText ? 283 : 350, LOGIN_INPUT_CORE_HEIGHT_PX, Gravity.CENTER_VERTICAL | Gravity.LEFT);
            if (accountErrorOrderReady) {
                applyPsdTextCoreScale(accountHintText, LOGIN_INPUT_CORE_HEIGHT_PX, REQUIRED_ERROR_TEXT_GLYPH_SCALE_Y);
            }
            // The hint shows only while the field is empty, so an error stays visible until the
            // user types.
            accountHintText.setVisibility(hasAccountText ? View.GONE : View.VISIBLE);
        }
        if (accountHintView != null) {
            // The image hint and error views only appear when the v3 flag is clear and the
            // required-error state is off.
            accountHintView.setVisibility(!usingLoginV3Handoff && !hasAccountText && !isAccountError && !usingLoginRequiredErrorHandoff ? View.VISIBLE : View.GONE);
        }
        if (accountErrorView != null) {
            accountErrorView.setVisibility(!usingLoginV3Handoff && isAccountError && !usingLoginRequiredErrorHandoff ? View.VISIBLE : View.GONE);
        }
        if (accountClearButton != null) {
            // In the clear-eye, required-error and code states the clear icon is always shown.
            // Otherwise it appears when the field has text or an error.
            boolean showAccountClear = usingLoginClearEyeHandoff || usingLoginRequiredErrorHandoff || hasAccountText || isAccountError || isCodeLoginMode;
            accountClearButton.setVisibility(showAccountClear ? View.VISIBLE : View.GONE);
        }

        // The second row repeats the same logic against the active field, so in code mode an empty
        // code field shows its hint even while the password field holds text.
        EditText activeSecondInput = getActiveSecondInput();
        boolean hasSecondText = activeSecondInput != null && activeSecondInput.length() > 0;
        boolean secondErrorOrderReady = usingLoginRequiredErrorHandoff || isSecondError;
        if (secondHintText != null) {
            secondHintText.setText(secondErrorOrderReady ? requiredErrorText : (codeModeForText ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()));
            secondHintText.setTextColor(secondErrorOrderReady ? 0xFFFF0000 : 0xFFA9A9A9);
            secondHintText.setScaleY(secondErrorOrderReady ? REQUIRED_ERROR_TEXT_GLYPH_SCALE_Y : 1f);
            refitPsdTextFrame(secondHintText, secondErrorOrderReady ? 114 : 157, 803, secondErrorOrderReady ? 283 : codeModeForText ? 235 : 187, LOGIN_INPUT_CORE_HEIGHT_PX, Gravity.CENTER_VERTICAL | Gravity.LEFT);
            if (secondErrorOrderReady) {
                applyPsdTextCoreScale(secondHintText, LOGIN_INPUT_CORE_HEIGHT_PX, REQUIRED_ERROR_TEXT_GLYPH_SCALE_Y);
            }
            secondHintText.setVisibility(hasSecondText ? View.GONE : View.VISIBLE);
        }
        if (secondHintView != null) {
            secondHintView.setVisibility(!usingLoginV3Handoff && !hasSecondText && !isSecondError && !usingLoginRequiredErrorHandoff ? View.VISIBLE : View.GONE);
        }
        if (secondErrorView != null) {
            secondErrorView.setVisibility(!usingLoginV3Handoff && isSecondError && !usingLoginRequiredErrorHandoff ? View.VISIBLE : View.GONE);
        }

        // The eye is updated only in password mode, and one of three branches chooses the asset
        // and frame.
        if (eyeButton != null && !isCodeLoginMode) {
            boolean hasPasswordText = passwordInput != null && passwordInput.length() > 0;
            // In the clear-eye and required-error states a hidden, error-free password always
            // shows the state's closed eye at 111 × 81, whether or not text is present.
            if ((usingLoginClearEyeHandoff || usingLoginRequiredErrorHandoff) && !isSecondError && !isPasswordVisible) {
                eyeButton.setImageResource(usingLoginRequiredErrorHandoff ? R.drawable.im_login_s4_009_eye_closed_icon : R.drawable.im_login_s3_009_eye_closed_icon);
                setPsdFrame(eyeButton, 920, 838, 111, 81);
            } else if (usingLoginV3Handoff && !isSecondError && (isPasswordVisible || !hasPasswordText)) {
                // In those states with the password visible, the second and fourth arguments
                // return the v3 open eye, since loginHandoffRes picks the third or fourth slot
                // there.
                eyeButton.setImageResource(loginHandoffRes(
                        R.drawable.im_login_v3_009_eye_open_icon,
                        R.drawable.im_login_s2_009_eye_open_icon,
                        R.drawable.im_login_v3_009_eye_open_icon,
                        R.drawable.im_login_v3_009_eye_open_icon
                ));
                setPsdFrame(eyeButton, 920, 838, 111, 71);
            } else {
                int eyeRes;
                if (isSecondError) {
                    eyeRes = R.drawable.im_login_psd_eye_error;
                } else if (!isPasswordVisible && hasPasswordText) {
                    eyeRes = R.drawable.im_login_psd_eye_closed;
                } else {
                    eyeRes = R.drawable.im_login_psd_eye_open;
                }
                eyeButton.setImageResource(eyeRes);
                // Default v3 page with "abc" hidden: the first branch needs a forced state and the
                // second needs visible or empty, so the closed eye is used and the height is 87.
                // An error uses the error eye, also at 87.
                setPsdFrame(eyeButton, 909, 833, 119, !isSecondError && (isPasswordVisible || !hasPasswordText) ? 77 : 87);
            }
        }
    }

    /**
     * The first page is the default one, with the remember switch, which is every state not
     * flagged as no-remember.
     */
    private boolean isLoginPage1Handoff() {
        return !usingLoginNoRememberHandoff;
    }

    /**
     * Only the required-error and code states count as using large typography.
     */
    private boolean usesLargeLoginTypography() {
        return usingLoginRequiredErrorHandoff || usingLoginCodeHandoff;
    }

    /**
     * Each forced-state check reads a string extra from the intent and compares it with a fixed
     * state name. Calling equals on the constant makes a missing extra, which is null, simply
     * return false.
     */
    private boolean isForcedNoRememberState() {
        if (getIntent() == null) {
            return false;
        }
        String state = getIntent().getStringExtra(StringDecoder._se_v1("").intern());
        return StringDecoder._se_v1("").intern().equals(state);
    }

    private boolean isForcedClearEyeState() {
        if (getIntent() == null) {
            return false;
        }
        String state = getIntent().getStringExtra(StringDecoder._se_v1("").intern());
        return StringDecoder._se_v1("").intern().equals(state);
    }

    private boolean isForcedRequiredErrorState() {
        if (getIntent() == null) {
            return false;
        }
        String state = getIntent().getStringExtra(StringDecoder._se_v1("").intern());
        return StringDecoder._se_v1("").intern().equals(state);
    }

    private boolean isForcedCodeLoginState() {
        if (getIntent() == null) {
            return false;
        }
        String state = getIntent().getStringExtra(StringDecoder._se_v1("").intern());
        return StringDecoder._se_v1("").intern().equals(state);
    }

    /**
     * Shorter overloads fill the missing variants. With two arguments, every non-default state
     * uses s2.
     */
    private int loginHandoffRes(int v3, int s2) {
        return loginHandoffRes(v3, s2, s2, s2, s2);
    }

    /**
     * With three arguments, the required-error state reuses the s3 asset and the code state falls
     * back to s2.
     */
    private int loginHandoffRes(int v3, int s2, int s3) {
        return loginHandoffRes(v3, s2, s3, s3, s2);
    }

    /**
     * With four arguments, only the code state falls back to s2.
     */
    private int loginHandoffRes(int v3, int s2, int s3, int s4) {
        return loginHandoffRes(v3, s2, s3, s4, s2);
    }

    // Picks the drawable variant for the active forced login state.
    private int loginHandoffRes(int v3, int s2, int s3, int s4, int s5) {
        // Checks run in priority order: code, then required-error, then clear-eye, then
        // no-remember, then default. A state that sets several flags gets the first match.
        if (usingLoginCodeHandoff) {
            return s5;
        }
        if (usingLoginRequiredErrorHandoff) {
            return s4;
        }
        if (usingLoginClearEyeHandoff) {
            return s3;
        }
        return usingLoginNoRememberHandoff ? s2 : v3;
    }

    /**
     * Relaunches this activity with the new state string and a boolean extra set to true, then
     * finishes this instance. The new instance rebuilds every asset and frame for that state.
     */
    private void restartLoginState(String state) {
        Intent intent = new Intent(this, GatLoginActivity.class);
        intent.putExtra(StringDecoder._se_v1("").intern(), state);
        intent.putExtra(StringDecoder._se_v1("").intern(), true);
        startActivity(intent);
        finish();
        // A zero transition makes the relaunch look like an in-place change and not a new screen.
        overridePendingTransition(0, 0);
    }

    /**
     * The v3 layout redraws the switch by swapping bitmaps. The other layout slides the knob and
     * dims the skin.
     */
    private void updateRememberState() {
        if (usingLoginV3Handoff) {
            applyLoginV3RememberSwitchState();
            return;
        }
        if (rememberKnobView != null) {
            // Knob travel is 13 dp scaled, e.g. about 14 dp at scale 1.096.
            rememberKnobView.setTranslationX(isRememberPassword ? AndroidUtilities.dp(scaled(13)) : 0f);
        }
        if (rememberButtonView != null) {
            rememberButtonView.setAlpha(isRememberPassword ? 0.86f : 1f);
        }
    }

    /**
     * Only the non-v3 layout moves the switch button: x 422 in code mode and 664 otherwise, with
     * the skin and click layer moved together so they stay aligned.
     */
    private void updateCodeLoginSwitchPosition(boolean codeMode) {
        if (usingLoginV3Handoff) {
            return;
        }
        if (codeLoginSwitchLayout == null) {
            return;
        }
        if (codeMode) {
            setPsdFrame(switchModeView, 422f, 1000, 310f, 100);
            setPsdFrame(codeLoginSwitchLayout, 422f, 1000, 310f, 100);
            return;
        }
        setPsdFrame(switchModeView, 664f, 1000, 310f, 100);
        setPsdFrame(codeLoginSwitchLayout, 664f, 1000, 310f, 100);
    }

    /**
     * Only the non-v3 layout moves the agreement row up by 7 px and the buttons up by 3 px in code
     * mode, moving each skin and its hit view to the same frame.
     */
    private void updateCodeModeVerticalPositions(boolean codeMode) {
        if (usingLoginV3Handoff) {
            return;
        }
        if (agreementRowView != null) {
            agreementRowView.setImageResource(codeMode ? R.drawable.im_login_psd_agreement_row_code : R.drawable.im_login_psd_agreement_row);
            setPsdFrame(agreementRowView, 191, codeMode ? 1116 : 1123, 692, 43);
        }
        setPsdFrame(agreementLayout, 191, codeMode ? 1116 : 1123, 692, 43);
        setPsdFrame(agreementCheckMark, 191, codeMode ? 1116 : 1123, 43, 43);

        float loginY = codeMode ? 1248 : 1251;
        float loginHeight = 171;
        setPsdFrame(loginButtonSkin, 28, loginY, 626, loginHeight);
        setPsdFrame(loginButton, 28, loginY, 626, loginHeight);
        setPsdFrame(registerButtonSkin, 674, loginY, 423, loginHeight);
        setPsdFrame(registerButton, 674, loginY, 423, loginHeight);
    }

    /**
     * Clamps to at least one second, so a zero or negative cooldown from the server still disables
     * the button briefly. For 60 the label shows 60, then 59 each second, and reaching 0
     * re-enables sending.
     */
    private void startCodeCountdown(int seconds) {
        // The button is disabled and the first number shown before the first tick, so the label
        // never shows the plain send text during the cooldown.
        codeCountdown = Math.max(1, seconds);
        setSendCodeEnabled(false);
        updateCodeCountdownText();
        // Each tick decrements first. At 1 the next tick reaches 0 and resets the button instead
        // of reposting.
        codeCountdownRunnable = () -> {
            codeCountdown--;
            if (codeCountdown > 0) {
                updateCodeCountdownText();
                // The runnable reposts itself through the field, so cancelling the field in
                // onDestroy or resetSendCodeButton stops the chain.
                AndroidUtilities.runOnUIThread(codeCountdownRunnable, 1000L);
            } else {
                resetSendCodeButton();
            }
        };
        // The first tick is a full second away, since the starting number is already on screen.
        AndroidUtilities.runOnUIThread(codeCountdownRunnable, 1000L);
    }

    /**
     * Zeroes the countdown before re-enabling, so sendLoginCode's guard lets the next request
     * through.
     */
    private void resetSendCodeButton() {
        codeCountdown = 0;
        if (codeCountdownRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(codeCountdownRunnable);
            codeCountdownRunnable = null;
        }
        setSendCodeEnabled(true);
        updateCodeCountdownText();
    }

    /**
     * Disabling the hit area blocks taps, and the 0.56 alpha dims the skin to show it. The label
     * keeps full opacity.
     */
    private void setSendCodeEnabled(boolean enabled) {
        if (sendCodeButton != null) {
            sendCodeButton.setEnabled(enabled);
        }
        if (sendCodeSkinView != null) {
            sendCodeSkinView.setAlpha(enabled ? 1f : 0.56f);
        }
    }

    /**
     * During a cooldown the label is the seconds count followed by a fixed suffix; at zero it goes
     * back to the send label.
     */
    private void updateCodeCountdownText() {
        if (sendCodeText != null) {
            sendCodeText.setText(codeCountdown > 0 ? (codeCountdown + StringDecoder._se_v1("").intern()) : StringDecoder._se_v1("").intern());
        }
    }

    /**
     * Requests a code for the typed phone when no request or cooldown is active and the phone
     * matches the required pattern. The callback starts the countdown and moves focus to the code
     * field.
     */
    private void sendLoginCode() {
        // Both a request in flight and a running countdown block sending, even though the hit area
        // is also disabled.
        if (requestingCode || codeCountdown > 0) {
            return;
        }
        String phone = idInput.getText().toString().trim();
        // A phone that does not match the pattern shows a modal and sends nothing, so the request
        // always carries a well-formed number.
        if (!phone.matches(StringDecoder._se_v1("").intern())) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        // The prefix is added here and again in the sign-in stages, so all requests carry the same
        // full number.
        String fullPhone = buildLoginPhoneNumber(phone);
        requestingCode = true;
        setSendCodeEnabled(false);
        authSecurity.requestCode(fullPhone, StringDecoder._se_v1("").intern(), (ok, seconds) -> {
            requestingCode = false;
            // A failure, or a phone edited while the request ran, re-enables the button, so a code
            // is never tied to a number no longer in the field.
            if (!ok || !phone.equals(idInput.getText().toString().trim())) {
                resetSendCodeButton();
                return;
            }
            codeInput.setText("");
            resetSecondError();
            startCodeCountdown(seconds);
            codeInput.requestFocus();
            AndroidUtilities.showKeyboard(codeInput);
        });
    }

    /**
     * Null views are skipped, because several callers pass views that exist in only one of the
     * layouts.
     */
    private void setPsdFrame(android.view.View view, float x, float y, float width, float height) {
        if (view == null) {
            return;
        }
        view.setLayoutParams(psdFrame(x, y, width, height));
    }

    /**
     * The tick view is shown only while the agreement is accepted. Each view is null-checked
     * because the two layouts build different agreement views.
     */
    private void updateAgreementState() {
        if (agreementImageView != null) {
            agreementImageView.setImageResource(isAgreementChecked ? R.drawable.im_login_checkbox_checked : R.drawable.im_login_checkbox);
        }
        if (agreementCheckMark != null) {
            agreementCheckMark.setVisibility(isAgreementChecked ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Draws a white tick scaled to the view. In a 40 px box the stroke is max(2, 4) = 4 px, and
     * the path runs from (8.8, 20.8) to (17.2, 28.8) to (31.2, 12).
     */
    private View createAgreementCheckMark() {
        return new View(this) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                float w = getWidth();
                float h = getHeight();
                paint.setColor(0xFFFFFFFF);
                paint.setStyle(Paint.Style.STROKE);
                // The stroke is 10% of the width, with 2 px as a floor for very small boxes.
                paint.setStrokeWidth(Math.max(2f, w * 0.10f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                path.reset();
                // Every point is a fraction of the width and height, so the tick keeps its shape
                // at any scale.
                path.moveTo(w * 0.22f, h * 0.52f);
                path.lineTo(w * 0.43f, h * 0.72f);
                path.lineTo(w * 0.78f, h * 0.30f);
                canvas.drawPath(path, paint);
            }
        };
    }

    /**
     * Flips the accepted state and redraws the tick. The confirm button of the agreement modal can
     * also set it.
     */
    private void toggleAgreement() {
        isAgreementChecked = !isAgreementChecked;
        updateAgreementState();
    }

    /**
     * showModal resets the agreement flag, so the flag is set only after it returns. The content
     * is then forced to one line at 13 sp, which showModal would otherwise override.
     */
    private void showAgreementModal() {
        showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        // Setting the flag makes the confirm button accept the agreement when it closes this
        // modal.
        modalConfirmChecksAgreement = true;
        modalContent.setSingleLine(true);
        modalContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    }

    /**
     * Marks empty fields, asks for the agreement, then submits in the current mode. Field errors
     * take precedence: the agreement modal appears only when both fields are filled.
     */
    private void validateCutLoginUi() {
        boolean hasError = false;
        if (TextUtils.isEmpty(idInput.getText())) {
            setAccountError();
            hasError = true;
        }
        // Only password mode checks the second field here. An empty code is not marked and goes to
        // submitCodeLogin as it is.
        if (!isCodeLoginMode && TextUtils.isEmpty(getActiveSecondInput().getText())) {
            setSecondError();
            hasError = true;
        }
        // An unaccepted agreement stops submission whether or not fields were marked, but shows
        // its modal only when none were.
        if (!isAgreementChecked) {
            if (!hasError) {
                showAgreementModal();
            }
            return;
        }
        if (hasError) {
            return;
        }
        // Inputs are trimmed before submission, so leading or trailing spaces never reach the
        // server.
        if (isCodeLoginMode) {
            submitCodeLogin(idInput.getText().toString().trim(), codeInput.getText().toString().trim());
        } else {
            submitPasswordLogin(idInput.getText().toString().trim(), passwordInput.getText().toString().trim());
        }
    }

    private void showNetworkRepairDialog() {
        new GatNetworkRepairDialog(this).show();
    }

    private void toggleRememberPassword() {
        isRememberPassword = !isRememberPassword;
        updateRememberState();
    }

    /**
     * Toggles the cut layout's password visibility by swapping the transformation method, not the
     * input type, so the keyboard layout does not change.
     */
    private void toggleCutPasswordVisibility() {
        if (passwordInput == null) {
            return;
        }
        resetSecondError();
        isPasswordVisible = !isPasswordVisible;
        // The cursor position is saved before the swap and restored, clamped to the text length,
        // so it does not jump to the start.
        int selection = passwordInput.getSelectionStart();
        // A null transformation shows plain text, and the password transformation masks it again.
        passwordInput.setTransformationMethod(isPasswordVisible ? null : PasswordTransformationMethod.getInstance());
        passwordInput.setSelection(Math.max(0, Math.min(selection, passwordInput.length())));
        updateInputState();
    }

    /**
     * The linear layout toggles by switching the input type and its own eye icons, then puts the
     * cursor at the end.
     */
    private void togglePasswordVisibility() {
        boolean wasVisible = isPasswordVisible;
        isPasswordVisible = !wasVisible;
        if (!wasVisible) {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            eyeButton.setImageResource(R.drawable.ic_gat_eye_open);
        } else {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            eyeButton.setImageResource(R.drawable.ic_gat_eye_close);
        }
        // Changing the input type can reset the cursor, so the cursor is moved to the end
        // afterwards.
        passwordInput.setSelection(passwordInput.getText().length());
    }

    /**
     * First stage of code sign-in: checks the phone pattern, then asks authSecurity for a hash
     * using the typed code. The callback hands the results to the four-argument stage, which sends
     * the actual sign-in.
     */
    private void submitCodeLogin(String phone, String code) {
        if (isSubmitting) {
            return;
        }
        if (!phone.matches(StringDecoder._se_v1("").intern())) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        setLoginSubmitting(true);
        // The callback gives a hash, a signup code and an extra value. The second stage takes the
        // signup code as its code argument and the extra value as its signupCode argument.
        authSecurity.authorize(buildLoginPhoneNumber(phone), StringDecoder._se_v1("").intern(), code, (hash, signupCode, extra) -> {
            // Submitting is cleared first because the second stage returns at once while
            // isSubmitting is true.
            setLoginSubmitting(false);
            // A null hash ends the attempt. So does a phone edited during the call, which keeps
            // the result from being applied to a different number.
            if (hash == null || !phone.equals(idInput.getText().toString().trim())) {
                return;
            }
            // Only the callback's values go forward here; the code typed earlier is not passed to
            // the second stage.
            submitCodeLogin(phone, signupCode, hash, extra);
        });
    }

    /**
     * First stage of password sign-in: it skips the pattern check and passes an empty code to
     * authorize, then forwards the typed password, the hash and the callback's extra value.
     */
    private void submitPasswordLogin(String phone, String password) {
        if (isSubmitting) {
            return;
        }
        setLoginSubmitting(true);
        // The same stale-phone and null-hash checks as the code path apply in this callback.
        authSecurity.authorize(buildLoginPhoneNumber(phone), StringDecoder._se_v1("").intern(), "", (hash, signupCode, extra) -> {
            setLoginSubmitting(false);
            if (hash == null || !phone.equals(idInput.getText().toString().trim())) {
                return;
            }
            submitPasswordLogin(phone, password, hash, extra);
        });
    }

    /**
     * Saves or clears the remembered credentials according to the switch, then sends auth.signIn
     * with the password as the code. The hash is derived from hash and signupCode, and the reply
     * is tracked by token and timeout.
     */
    private void submitPasswordLogin(String phone, String password, String hash, String signupCode) {
        if (isSubmitting) {
            return;
        }
        setLoginSubmitting(true);

        // Credentials are saved or cleared before the request is sent, so the stored state follows
        // the switch even if sign-in fails.
        if (isRememberPassword) {
            saveCredentials();
        } else {
            clearSavedCredentials();
        }

        String phoneNumber = buildLoginPhoneNumber(phone);
        TLRPC.TL_auth_signIn req = new TLRPC.TL_auth_signIn();
        req.phone_number = phoneNumber;
        // The sent hash is derived from the server hash and the signup code. A Google verification
        // retry changes only the signupCode argument.
        req.phone_code_hash = GatGoogleLogin.hash(hash, signupCode);
        req.phone_code = password;
        req.flags |= 1;

        int account = UserConfig.selectedAccount;
        // A one-element array lets the callback read the request id assigned after sendRequest
        // returns.
        final int[] request = new int[1];
        // The reply is moved to the UI thread. FailOnServerErrors delivers server errors to the
        // callback, and WithoutLogin lets the request run before any account is authorised.
        request[0] = ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Replies are dropped after finishing or destruction, or when the token no longer
            // matches because the timeout or a newer request replaced it.
            if (isFinishing() || isDestroyed() || loginRequestToken != request[0]) {
                return;
            }
            // Token, timeout and submitting state are all cleared before handling the reply, so
            // any error path leaves the button usable again.
            loginRequestToken = 0;
            clearLoginTimeout();
            setLoginSubmitting(false);
            if (error != null) {
                // Errors that require Google verification open a dialog whose result retries this
                // stage with a new signupCode. The retry runs only if the selected account has not
                // changed.
                if (GatGoogleLogin.required(error.text)) {
                    googleLoginDialog = GatGoogleLogin.show(this, error.text, extra -> {
                        // Comparing against the account captured at send time stops a retry from
                        // signing in on a different account.
                        if (UserConfig.selectedAccount == account) {
                            submitPasswordLogin(phone, password, hash, extra);
                        }
                    });
                    return;
                }
                // authSecurity may show its own dialog for the error; if it does, the generic
                // handler is skipped.
                if (authSecurity.showError(error.text)) {
                    return;
                }
                handlePasswordLoginError(error);
                return;
            }
            // A full authorization finishes the login. A sign-up-required reply only shows a
            // modal, since registration happens in another activity.
            if (response instanceof TLRPC.TL_auth_authorization) {
                onAuthSuccess((TLRPC.TL_auth_authorization) response);
            } else if (response instanceof TLRPC.TL_auth_authorizationSignUpRequired) {
                showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors | ConnectionsManager.RequestFlagWithoutLogin);
        // The token is assigned right after sendRequest. Because the reply is posted to the UI
        // thread, a caller on that thread always sets the token before the reply is checked
        // against it.
        loginRequestToken = request[0];
        // The timeout captures this request id, so it can only cancel this request.
        startLoginTimeout(account, request[0]);
    }

    /**
     * Code-mode second stage: the same request, token and timeout handling as the password stage.
     * Saved credentials are left untouched, and errors go to the code error handler.
     */
    private void submitCodeLogin(String phone, String code, String hash, String signupCode) {
        if (isSubmitting) {
            return;
        }
        String phoneNumber = buildLoginPhoneNumber(phone);
        // The button is disabled only after the isSubmitting guard, so a second caller already
        // stopped at the guard cannot start a parallel request.
        setLoginSubmitting(true);

        TLRPC.TL_auth_signIn req = new TLRPC.TL_auth_signIn();
        req.phone_number = phoneNumber;
        req.phone_code_hash = GatGoogleLogin.hash(hash, signupCode);
        req.phone_code = code;
        req.flags |= 1;

        int account = UserConfig.selectedAccount;
        final int[] request = new int[1];
        request[0] = ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (isFinishing() || isDestroyed() || loginRequestToken != request[0]) {
                return;
            }
            loginRequestToken = 0;
            clearLoginTimeout();
            setLoginSubmitting(false);
            if (error != null) {
                if (GatGoogleLogin.required(error.text)) {
                    googleLoginDialog = GatGoogleLogin.show(this, error.text, extra -> {
                        if (UserConfig.selectedAccount == account) {
                            submitCodeLogin(phone, code, hash, extra);
                        }
                    });
                    return;
                }
                if (authSecurity.showError(error.text)) {
                    return;
                }
                handleCodeLoginError(error);
                return;
            }
            if (response instanceof TLRPC.TL_auth_authorization) {
                onAuthSuccess((TLRPC.TL_auth_authorization) response);
            } else if (response instanceof TLRPC.TL_auth_authorizationSignUpRequired) {
                showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors | ConnectionsManager.RequestFlagWithoutLogin);
        // The same ordering as the password stage: the token is set before the timeout starts.
        loginRequestToken = request[0];
        startLoginTimeout(account, request[0]);
    }

    /**
     * Adds a fixed prefix to the digits typed. Both code requests and both sign-in stages use it,
     * so they all send the same number.
     */
    private String buildLoginPhoneNumber(String phone) {
        return new StringBuilder(StringDecoder._se_v1("").intern()).append(phone).toString();
    }

    /**
     * After 12 seconds without a reply, the pending request is cancelled, the controls are
     * re-enabled and a modal is shown.
     */
    private void startLoginTimeout(int account, int request) {
        // Any earlier timeout is removed first, so only one timer is ever pending.
        clearLoginTimeout();
        loginTimeoutRunnable = () -> {
            // The timer does nothing if a reply already arrived or a newer request replaced the
            // token.
            if (!isSubmitting || loginRequestToken != request) {
                return;
            }
            loginRequestToken = 0;
            // The token is zeroed before cancelling, so a reply that slips through still fails the
            // token check.
            ConnectionsManager.getInstance(account).cancelRequest(request, false);
            setLoginSubmitting(false);
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        };
        // The delay is 12000 ms.
        AndroidUtilities.runOnUIThread(loginTimeoutRunnable, 12000L);
    }

    /**
     * Removes the pending timeout, if any, and nulls the field so the next start begins clean.
     */
    private void clearLoginTimeout() {
        if (loginTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(loginTimeoutRunnable);
            loginTimeoutRunnable = null;
        }
    }

    /**
     * Matches the server error text against fixed fragments in order, and the first match picks
     * the modal text. A null text becomes empty, so no match is found and the fallback message is
     * shown.
     */
    private void handleCodeLoginError(TLRPC.TL_error error) {
        // Replacing null keeps the contains, equals and startsWith checks from throwing.
        String message = error.text == null ? "" : error.text;
        boolean codeInvalid = message.contains(StringDecoder._se_v1("").intern());
        String errorTitle = StringDecoder._se_v1("").intern();
        // For the first match the code field is cleared and refocused so a new code can be typed
        // at once.
        if (codeInvalid) {
            showModal(errorTitle, StringDecoder._se_v1("").intern());
            codeInput.setText("");
            codeInput.requestFocus();
        } else if (message.contains(StringDecoder._se_v1("").intern())) {
            showModal(errorTitle, StringDecoder._se_v1("").intern());
            codeInput.setText("");
            // This branch also resets the send button, cancelling the countdown so a new code can
            // be requested straight away.
            resetSendCodeButton();
        } else if (message.contains(StringDecoder._se_v1("").intern())) {
            showModal(errorTitle, StringDecoder._se_v1("").intern());
        } else if (message.equals(StringDecoder._se_v1("").intern())) {
            showModal(errorTitle, StringDecoder._se_v1("").intern());
        } else if (message.equals(StringDecoder._se_v1("").intern())) {
            showModal(errorTitle, StringDecoder._se_v1("").intern());
        } else if (message.contains(StringDecoder._se_v1("").intern())) {
            showModal(errorTitle, StringDecoder._se_v1("").intern());
        } else if (message.contains(StringDecoder._se_v1("").intern())) {
            showModal(errorTitle, StringDecoder._se_v1("").intern());
        } else if (message.contains(StringDecoder._se_v1("").intern())) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        } else if (message.startsWith(StringDecoder._se_v1("").intern())) {
            showModal(errorTitle, StringDecoder._se_v1("").intern());
        } else {
            // Unmatched errors go through GatUserMessage.forDisplay, with a fixed default text.
            showModal(errorTitle, GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()));
        }
    }

    /**
     * The password error handler works the same way as the code one, with its own fragment list
     * and no field changes.
     */
    private void handlePasswordLoginError(TLRPC.TL_error error) {
        String message = error.text == null ? "" : error.text;
        boolean firstMatch = message.contains(StringDecoder._se_v1("").intern());
        String errorTitle = StringDecoder._se_v1("").intern();
        if (firstMatch) {
            showModal(errorTitle, StringDecoder._se_v1("").intern());
        } else if (message.contains(StringDecoder._se_v1("").intern())) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        } else if (message.contains(StringDecoder._se_v1("").intern())) {
            // The message for this match depends on whether authSecurity reports that SMS is
            // required.
            showModal(errorTitle, authSecurity.requiresSms() ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        } else if (message.equals(StringDecoder._se_v1("").intern())) {
            showModal(errorTitle, StringDecoder._se_v1("").intern());
        } else if (message.equals(StringDecoder._se_v1("").intern())) {
            showModal(errorTitle, StringDecoder._se_v1("").intern());
        } else if (message.contains(StringDecoder._se_v1("").intern())) {
            showModal(errorTitle, StringDecoder._se_v1("").intern());
        } else if (message.startsWith(StringDecoder._se_v1("").intern())) {
            showModal(errorTitle, StringDecoder._se_v1("").intern());
        } else {
            showModal(errorTitle, GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()));
        }
    }

    private void showModal(String title, String content) {
        // Clearing the flag here means any modal opened after the agreement modal will not accept
        // the agreement on confirm.
        modalConfirmChecksAgreement = false;
        modalTitle.setText(title);
        modalContent.setText(content);
        modalContent.setSingleLine(false);
        modalContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        modalOverlay.setVisibility(View.VISIBLE);
        // The overlay and panel fade in over 200 ms from whatever alpha hideModal last left, and
        // the panel also scales back to full size.
        modalOverlay.animate().alpha(1f).setDuration(200).start();
        modalPanel.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(200).start();
    }

    /**
     * Fades both views out over 200 ms and shrinks the panel to 0.95, ready for the next show.
     */
    private void hideModal() {
        // The overlay becomes GONE only when the fade ends, so it keeps blocking touches during
        // the animation.
        modalOverlay.animate().alpha(0f).setDuration(200).withEndAction(() -> modalOverlay.setVisibility(View.GONE)).start();
        modalPanel.animate().scaleX(0.95f).scaleY(0.95f).alpha(0f).setDuration(200).start();
    }

    /**
     * Fills the id and password fields from the preferences file. Empty stored values leave the
     * fields as they are, and failures are only logged.
     */
    private void loadSavedCredentials() {
        try {
            SharedPreferences prefs = getSharedPreferences(StringDecoder._se_v1("").intern(), Activity.MODE_PRIVATE);
            String id = prefs.getString(StringDecoder._se_v1("").intern(), "");
            String password = prefs.getString(StringDecoder._se_v1("").intern(), "");
            // The watcher runs on these setText calls, but no field has focus at this point, so no
            // error is reset.
            if (!TextUtils.isEmpty(id)) {
                idInput.setText(id);
            }
            if (!TextUtils.isEmpty(password)) {
                passwordInput.setText(password);
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Stores the trimmed id and password asynchronously with apply; failures are only logged.
     */
    private void saveCredentials() {
        try {
            SharedPreferences prefs = getSharedPreferences(StringDecoder._se_v1("").intern(), Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The values come straight from the input fields, not from the arguments passed to the
            // sign-in stage.
            editor.putString(StringDecoder._se_v1("").intern(), idInput.getText().toString().trim());
            editor.putString(StringDecoder._se_v1("").intern(), passwordInput.getText().toString().trim());
            editor.apply();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Removes both keys in one edit, so hasSavedCredentials returns false afterwards.
     */
    private void clearSavedCredentials() {
        try {
            SharedPreferences prefs = getSharedPreferences(StringDecoder._se_v1("").intern(), Activity.MODE_PRIVATE);
            prefs.edit().remove(StringDecoder._se_v1("").intern()).remove(StringDecoder._se_v1("").intern()).apply();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Needs both a non-empty id and a non-empty password, so half-saved data never turns the
     * switch on. Errors count as no credentials.
     */
    private boolean hasSavedCredentials() {
        try {
            SharedPreferences prefs = getSharedPreferences(StringDecoder._se_v1("").intern(), Activity.MODE_PRIVATE);
            return !TextUtils.isEmpty(prefs.getString(StringDecoder._se_v1("").intern(), "")) && !TextUtils.isEmpty(prefs.getString(StringDecoder._se_v1("").intern(), ""));
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }

    /**
     * Clears the account's caches and config, installs the authorised user, stores it, starts the
     * usual post-login loads, then replaces the task with LaunchActivity.
     */
    private void onAuthSuccess(TLRPC.TL_auth_authorization authorization) {
        int account = UserConfig.selectedAccount;
        // The controller is cleaned up before the user id is set and again after the config is
        // cleared, so nothing from a previous session survives either step.
        MessagesController.getInstance(account).cleanup();
        ConnectionsManager.getInstance(account).setUserId(authorization.user.id);
        // The config is cleared before the new user is set and saved, so stale fields are not
        // written with it.
        UserConfig.getInstance(account).clearConfig();
        MessagesController.getInstance(account).cleanup();
        UserConfig.getInstance(account).setCurrentUser(authorization.user);
        UserConfig.getInstance(account).saveConfig(true);
        MessagesStorage.getInstance(account).cleanup(true);
        ArrayList<TLRPC.User> users = new ArrayList<>();
        users.add(authorization.user);
        // The user goes into both storage and the in-memory controller, so the main screen can
        // show it at once.
        MessagesStorage.getInstance(account).putUsersAndChats(users, null, true, true);
        MessagesController.getInstance(account).putUser(authorization.user, false);
        ContactsController.getInstance(account).checkAppAccount();
        MessagesController.getInstance(account).checkPromoInfo(true);
        ConnectionsManager.getInstance(account).updateDcSettings();
        MessagesController.getInstance(account).loadAppConfig();
        MediaDataController.getInstance(account).loadStickersByEmojiOrName(StringDecoder._se_v1("").intern(), false, true);
        // A future auth token is passed to a method looked up by reflection. If the lookup or the
        // call fails, the error is only logged and the login continues.
        if (authorization.future_auth_token != null) {
            try {
                Class<?> cls = Class.forName(StringDecoder._se_v1("").intern());
                cls.getMethod(StringDecoder._se_v1("").intern(), TLRPC.TL_auth_authorization.class).invoke(null, authorization);
            } catch (Exception e) {
                FileLog.d(StringDecoder._se_v1("").intern() + e.getMessage());
            }
        }
        // Opens the main screen with a fixed action string.
        Intent intent = new Intent(this, LaunchActivity.class);
        intent.setAction(StringDecoder._se_v1("").intern());
        // These flags clear the existing task, so back from the main screen cannot return to the
        // login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Submit handler for the linear layout: it checks id, password and agreement checkbox in that
     * order and shows the first failure as a modal.
     */
    private void onNextPressed() {
        if (isSubmitting) {
            return;
        }
        String accountId = idInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String errorTitle = StringDecoder._se_v1("").intern();
        if (accountId.isEmpty()) {
            showModal(errorTitle, StringDecoder._se_v1("").intern());
            return;
        }
        if (password.isEmpty()) {
            showModal(errorTitle, StringDecoder._se_v1("").intern());
            return;
        }
        // This path reads the CheckBox built by buildAgreementRow, not isAgreementChecked.
        if (!agreementCheckBox.isChecked()) {
            showModal(errorTitle, StringDecoder._se_v1("").intern());
            return;
        }
        submitPasswordLogin(accountId, password);
    }

    /**
     * Builds a bare input for the cut layout, with no padding, background, hint or minimum height,
     * so its text sits inside the skin's core frame. A separate TextView acts as its hint.
     */
    private EditText createPsdEditText(boolean password) {
        EditText editText = new EditText(this);
        editText.setTextColor(0xFF333333);
        // The hint is empty because updateInputState shows the hint TextView whenever the field is
        // empty.
        editText.setHint("");
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(16f));
        editText.setSingleLine(true);
        editText.setIncludeFontPadding(false);
        editText.setBackground(null);
        editText.setPadding(0, 0, 0, 0);
        editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Both minimums are zeroed so the field can be as short as the 136 px core at small
        // scales.
        editText.setMinHeight(0);
        editText.setMinimumHeight(0);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (password) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // A password input type switches the typeface to monospace, so it is set back to the
            // default here; the builder then makes it bold.
            editText.setTypeface(Typeface.DEFAULT);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        return editText;
    }

    /**
     * Same as createPsdEditText, but at 15 dip scaled and with a visible hint colour.
     */
    private EditText createCutEditText(boolean password) {
        EditText editText = new EditText(this);
        editText.setTextColor(0xFF333333);
        editText.setHintTextColor(0xFFB5B5B5);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(15f));
        editText.setSingleLine(true);
        editText.setIncludeFontPadding(false);
        editText.setBackground(null);
        editText.setPadding(0, 0, 0, 0);
        editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        editText.setMinHeight(0);
        editText.setMinimumHeight(0);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (password) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            editText.setTypeface(Typeface.DEFAULT);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        return editText;
    }

    /**
     * An invisible tap layer: transparent text at 1 dip on a transparent background, clickable so
     * it catches taps over the skin below.
     */
    private TextView createTransparentHitText() {
        TextView textView = new TextView(this);
        textView.setTextColor(0x00000000);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1f);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(0x00000000);
        textView.setClickable(true);
        return textView;
    }

    /**
     * Converts a design rectangle to top-left FrameLayout params. At scale 1, x 62 becomes about
     * 20.7 dp and width 1020 about 340 dp before density.
     */
    private FrameLayout.LayoutParams psdFrame(float x, float y, float width, float height) {
        // Gravity TOP | LEFT makes the margins act as absolute x and y offsets inside the
        // FrameLayout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(psdScale(width), psdScale(height), Gravity.TOP | Gravity.LEFT);
        params.leftMargin = psdScale(x);
        params.topMargin = psdScale(y);
        return params;
    }

    /**
     * Adds the child in a design-pixel frame. Later children draw above earlier ones, which the
     * builder relies on for hit layers.
     */
    private void addPsdChild(FrameLayout content, View child, float x, float y, float width, float height) {
        content.addView(child, psdFrame(x, y, width, height));
    }

    private ImageView addPsdImage(FrameLayout content, int resId, float x, float y, float width, float height) {
        ImageView image = createPsdImage(resId);
        addPsdChild(content, image, x, y, width, height);
        return image;
    }

    /**
     * Builds a single-line label. refitPsdTextFrame may make its frame taller than the given
     * height, centred on it, so large glyphs are not clipped.
     */
    private TextView addPsdText(FrameLayout content, String text, float x, float y, float width, float height, float sourceTextSp, int color, int weight, int gravity) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        GatPsdText.setFixedTextSize(view, scaleFloat(sourceTextSp));
        view.setIncludeFontPadding(false);
        view.setGravity(gravity);
        view.setSingleLine(true);
        view.setPadding(0, 0, 0, 0);
        applyPsdTextWeight(view, weight);
        // The frame depends on the text size and weight, so it is computed only after both are
        // set.
        refitPsdTextFrame(view, x, y, width, height, gravity);
        content.addView(view);
        return view;
    }

    private TextView addPsdText(FrameLayout content, String text, float x, float y, float width, float height, float sourceTextSp, int color, boolean bold, int gravity) {
        return addPsdText(content, text, x, y, width, height, sourceTextSp, color, bold ? TEXT_WEIGHT_BOLD : TEXT_WEIGHT_REGULAR, gravity);
    }

    /**
     * Unlike addPsdText, the frame height is exactly the core height, and only the width and x are
     * refitted, so the text is centred in the skin's core.
     */
    private TextView addPsdTextInCore(FrameLayout content, String text, float x, float y, float width, float coreHeight, float sourceTextSp, int color, int weight, int gravity) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        GatPsdText.setFixedTextSize(view, scaleFloat(sourceTextSp));
        view.setIncludeFontPadding(false);
        view.setGravity(gravity);
        view.setSingleLine(true);
        view.setPadding(0, 0, 0, 0);
        applyPsdTextWeight(view, weight);
        // GatPsdText fits the width to the text, and the x is then shifted by gravity, so
        // left-aligned text keeps its x and centred text stays centred.
        float displayWidth = GatPsdText.fitSourceWidth(view, width, scaleFactor);
        float displayX = GatPsdText.fitSourceX(gravity, x, width, displayWidth);
        // The view is added with the fitted frame; the width passed in only sets the alignment
        // box.
        addPsdChild(content, view, displayX, y, displayWidth, coreHeight);
        return view;
    }

    /**
     * Weights without a case leave the default typeface.
     */
    private void applyPsdTextWeight(TextView view, int weight) {
        if (weight == TEXT_WEIGHT_HEAVY) {
            view.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        } else if (weight == TEXT_WEIGHT_MEDIUM || weight == TEXT_WEIGHT_BOLD) {
            view.setTypeface(AndroidUtilities.bold());
        }
    }

    /**
     * Pivots the vertical stretch on the middle of the core frame, so the text grows equally up
     * and down.
     */
    private void applyPsdTextCoreScale(TextView view, float coreHeightPx, float scaleY) {
        if (view == null) {
            return;
        }
        // Pivot y is half the scaled core height in pixels, e.g. 136 px → 68 design px → about
        // 22.7 dp at scale 1.
        view.setPivotY(psdScale(coreHeightPx) / 2f);
        view.setScaleY(scaleY);
    }

    /**
     * Like the core scale, but the pivot is the middle of a 46 px line and the text is also
     * shifted by a design-pixel offset converted with psdOffset.
     */
    private void applyPsdTextGlyphCorrection(TextView view, float sourceYOffsetPx, float scaleY) {
        if (view == null) {
            return;
        }
        view.setPivotY(psdScale(46f) / 2f);
        view.setScaleY(scaleY);
        view.setTranslationY(psdOffset(sourceYOffsetPx));
    }

    /**
     * Recomputes the frame of a text whose content or gravity changed. The height only ever grows,
     * and the y moves up by half the growth, so the text stays centred on the original frame.
     */
    private void refitPsdTextFrame(TextView view, float sourceX, float sourceY, float sourceWidth, float sourceHeight, int gravity) {
        if (view == null) {
            return;
        }
        float displayWidth = GatPsdText.fitSourceWidth(view, sourceWidth, scaleFactor);
        float displayX = GatPsdText.fitSourceX(gravity, sourceX, sourceWidth, displayWidth);
        // The needed height is three times the larger of the stretched text size and the line
        // height, converted back to design pixels. With a 48 px size, a 56 px line height, density
        // 3 and scale 1, that is max(64.32, 56) × 3 / 3 = 64.32.
        float requiredHeight = Math.max(view.getTextSize() * REQUIRED_ERROR_TEXT_GLYPH_SCALE_Y, view.getLineHeight()) * 3f / (AndroidUtilities.density * scaleFactor);
        float displayHeight = Math.max(sourceHeight, requiredHeight);
        // With that 64.32 in a 50 px label frame, y moves up by 7.16 and the height becomes 64.32.
        // A 136 px core is left unchanged.
        float displayY = sourceY - (displayHeight - sourceHeight) / 2f;
        setPsdFrame(view, displayX, displayY, displayWidth, displayHeight);
    }

    /**
     * FIT_XY stretches each bitmap to exactly the design frame, so skins keep the design's
     * proportions as long as the frame does.
     */
    private ImageView createPsdImage(int resId) {
        ImageView view = new ImageView(this);
        view.setImageResource(resId);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setAdjustViewBounds(false);
        return view;
    }

    /**
     * The float version of psdScale without dp rounding, used for translations. At density 3 and
     * scale 1, 53 px gives 53 / 3 × 3 = 53 px.
     */
    private float psdOffset(float px) {
        return px / 3f * scaleFactor * AndroidUtilities.density;
    }

    // Source design pixels are drawn at 3x; convert them to scaled device pixels.
    private int psdScale(float px) {
        // For example 2436 design px becomes dp(812 × scaleFactor), which is the minimum content
        // height used by the builder.
        return AndroidUtilities.dp((px / 3f) * scaleFactor);
    }

    /**
     * Scales dp or sp sizes by the screen ratio without any density step; the callers pass it to
     * dip or fixed size setters.
     */
    private float scaleFloat(float dp) {
        return dp * scaleFactor;
    }

    /**
     * Makes the window fullscreen and edge to edge, lets it draw into short-edge cutouts, sets bar
     * colours and clears light-bar flags so the system icons stay light.
     */
    private void configureCutAssetWindow() {
        Window window = getWindow();
        // Fullscreen hides the status bar, so the design can start at the top of the screen.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and up the decor no longer pads for system bars. The cutout inset listener
            // adds back only the top margin it needs.
            window.setDecorFitsSystemWindows(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            // Short-edge mode lets the window draw into a notch on the top edge instead of leaving
            // a black band.
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        }
        window.setStatusBarColor(0xFF2F3BE1);
        window.setNavigationBarColor(0xFF000000);
        int flags = window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Clearing both light flags keeps status and navigation icons white over the blue and
            // black bars. Below API 26 only the status flag exists.
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Below API 28 no cutout is known, so the scroll view keeps a zero top margin.
     */
    private void applyCutoutContentTopInset(View target) {
        // Cutout data needs API 28, so older devices keep the layout untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        // The listener pushes the scroll view down by the cutout-derived inset, only changes
        // layout params when the value changed, and passes the insets on unchanged.
        target.setOnApplyWindowInsetsListener((view, insets) -> {
            int topInset = getCutoutContentTopInset(insets);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            // Skipping equal values avoids a layout pass each time insets are dispatched.
            if (params.topMargin != topInset) {
                params.topMargin = topInset;
                view.setLayoutParams(params);
            }
            return insets;
        });
        // Insets are requested after a post, once the view is attached, so the listener runs at
        // least once.
        target.post(target::requestApplyInsets);
    }

    /**
     * Returns a top inset only when a cutout has a positive safe top. It takes the larger of that
     * and the status bar height, then pulls it up by 16 dp, never below zero.
     */
    private int getCutoutContentTopInset(WindowInsets insets) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || insets.getDisplayCutout() == null) {
            return 0;
        }
        // Devices without a top cutout return 0, so their content starts at the very top.
        int cutoutTop = insets.getDisplayCutout().getSafeInsetTop();
        if (cutoutTop <= 0) {
            return 0;
        }
        int insetsTop = cutoutTop;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 the status bar height is read even while the bar is hidden; older versions
            // use the system window inset.
            insetsTop = Math.max(insetsTop, insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()).top);
        } else {
            insetsTop = Math.max(insetsTop, insets.getSystemWindowInsetTop());
        }
        // Example: a 100 px cutout with a 110 px status bar at density 3 gives 110 − 48 = 62 px.
        return Math.max(0, insetsTop - AndroidUtilities.dp(AUTH_CONTENT_TOP_PULL_DP));
    }

    /**
     * White pill box with a scaled 5 dp elevation for cut-layout fields.
     */
    private FrameLayout createCutFieldBox() {
        FrameLayout box = new FrameLayout(this);
        box.setBackground(createPillBackground(Color.WHITE));
        box.setElevation(AndroidUtilities.dp(scaled(5)));
        return box;
    }

    /**
     * The corner radius is 24 dp scaled, enough to round short boxes into pills.
     */
    private Drawable createPillBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(AndroidUtilities.dp(scaled(24)));
        return drawable;
    }

    /**
     * FIT_CENTER keeps the image's aspect ratio inside its frame, unlike createPsdImage, which
     * stretches.
     */
    private ImageView createCutImage(int resId) {
        ImageView view = new ImageView(this);
        view.setImageResource(resId);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setAdjustViewBounds(false);
        return view;
    }

    /**
     * The integer size is multiplied by scaleFactor and applied in dip, so 24 at scale 1.096 gives
     * about 26.3 dip.
     */
    private TextView createCutText(String text, int sourceTextSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sourceTextSp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }

    /**
     * A bold centred text button with either a bitmap background or a pill. With no bitmap it gets
     * a pill, light grey when the text is 0xFF404040 and white otherwise, plus elevation.
     */
    private TextView createCutImageTextButton(int imageRes, String text, int sourceTextSp, int color) {
        TextView view = createCutText(text, sourceTextSp, color, true);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(true);
        view.setPadding(0, 0, 0, AndroidUtilities.dp(scaled(2)));
        if (imageRes == 0) {
            // Only image-less buttons get a pill and elevation; bitmap buttons stay flat.
            view.setBackground(createPillBackground(color == 0xFF404040 ? 0xFFF3F3F3 : Color.WHITE));
        } else {
            view.setBackgroundResource(imageRes);
        }
        view.setClickable(true);
        view.setStateListAnimator(null);
        // Removing the state list animator stops the default press elevation from overriding the
        // elevation set here.
        view.setElevation(imageRes == 0 ? AndroidUtilities.dp(scaled(5)) : 0f);
        return view;
    }

    /**
     * Builds a stretched switch background with a label pinned 2 dp from the top. It also assigns
     * codeLoginButton, replacing any earlier one.
     */
    private FrameLayout createCutCodeSwitchButton(String label) {
        FrameLayout layout = new FrameLayout(this);
        layout.setClickable(true);

        ImageView bg = createCutImage(R.drawable.im_login_code_switch_bg);
        bg.setScaleType(ImageView.ScaleType.FIT_XY);
        layout.addView(bg, LayoutHelper.createFrame(-1, -1, Gravity.CENTER));

        // The label becomes codeLoginButton, so whichever builder ran last owns that field.
        codeLoginButton = createCutText(label, 13, 0xFF081A9B, true);
        codeLoginButton.setGravity(Gravity.CENTER);
        addCutChild(layout, codeLoginButton, LayoutHelper.MATCH_PARENT, 20, Gravity.TOP | Gravity.LEFT, 0, 2, 0, 0);
        return layout;
    }

    /**
     * Builds a switch out of a background, a track and a knob. It assigns rememberKnobView, which
     * the non-v3 updateRememberState slides by translationX.
     */
    private FrameLayout createCutRememberLayout() {
        FrameLayout layout = new FrameLayout(this);
        layout.setClickable(true);

        ImageView bg = createCutImage(R.drawable.im_login_remember_btn_bg);
        bg.setScaleType(ImageView.ScaleType.FIT_XY);
        layout.addView(bg, LayoutHelper.createFrame(-1, -1, Gravity.CENTER));

        ImageView switchBg = createCutImage(R.drawable.im_login_remember_switch_bg);
        addCutChild(layout, switchBg, 35, 18, Gravity.CENTER_VERTICAL | Gravity.LEFT, 5, 0, 0, 0);

        // The knob starts 10 dp from the left, on top of the track that starts at 5 dp.
        rememberKnobView = createCutImage(R.drawable.im_login_remember_switch_knob);
        addCutChild(layout, rememberKnobView, 10, 10, Gravity.CENTER_VERTICAL | Gravity.LEFT, 10, 0, 0, 0);

        TextView text = createCutText(StringDecoder._se_v1("").intern(), 14, 0xFF081A9B, true);
        addCutChild(layout, text, LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 43, 0, 0, 1);
        return layout;
    }

    /**
     * A send-code button with its bitmap background and a centred bold label filling it.
     */
    private FrameLayout createCutSendCodeButton() {
        FrameLayout button = new FrameLayout(this);
        button.setBackgroundResource(R.drawable.im_login_send_code_btn);
        button.setClickable(true);

        TextView text = createCutText(StringDecoder._se_v1("").intern(), 15, 0xFF000000, true);
        text.setGravity(Gravity.CENTER);
        button.addView(text, LayoutHelper.createFrame(-1, -1, Gravity.CENTER));
        return button;
    }

    /**
     * A small button whose centred row holds the label plus either a question icon or a service
     * icon, each 3 dp from the label.
     */
    private FrameLayout createCutSmallButton(String label, int imageRes, boolean question) {
        FrameLayout button = new FrameLayout(this);
        button.setBackgroundResource(imageRes);
        button.setClickable(true);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBaselineAligned(false);
        button.addView(row, LayoutHelper.createFrame(-1, -1, Gravity.CENTER));

        TextView text = createCutText(label, 12, 0xFFFFFFFF, true);
        text.setGravity(Gravity.CENTER);
        row.addView(text, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));

        // The question icon stacks a circle and a mark in one 11 dp box; the service icon is a
        // single 14 × 15 image.
        if (question) {
            FrameLayout circle = new FrameLayout(this);
            circle.addView(createCutImage(R.drawable.im_login_question_circle_bg), LayoutHelper.createFrame(11, 11, Gravity.CENTER));
            circle.addView(createCutImage(R.drawable.im_login_question_mark), LayoutHelper.createFrame(4, 8, Gravity.CENTER));
            row.addView(circle, LayoutHelper.createLinear(11, LayoutHelper.MATCH_PARENT, 3f, 0f, 0f, 0f));
        } else {
            FrameLayout icon = new FrameLayout(this);
            icon.addView(createCutImage(R.drawable.im_login_service_icon), LayoutHelper.createFrame(14, 15, Gravity.CENTER));
            row.addView(icon, LayoutHelper.createLinear(14, LayoutHelper.MATCH_PARENT, 3f, 0f, 0f, 0f));
        }
        return button;
    }

    /**
     * A row holding one icon with scaled size and a scaled 12 dp right margin, so text added later
     * keeps that gap.
     */
    private LinearLayout createCutLabel(int imageRes, int width, int height) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // Unlike addCutChild, these sizes go through scaled but not dp, so LayoutHelper applies
        // its own units to them.
        layout.addView(createCutImage(imageRes), LayoutHelper.createLinear(scaled(width), scaled(height), 0f, 0f, scaled(12), 0f));
        return layout;
    }

    /**
     * Sizes and margins are scaled dp, except MATCH_PARENT and WRAP_CONTENT, which pass through as
     * they are.
     */
    private void addCutChild(FrameLayout parent, View child, int width, int height, int gravity, int left, int top, int right, int bottom) {
        // Checking for the two negative constants keeps them from being scaled into bogus pixel
        // sizes.
        int childW = width == LayoutHelper.MATCH_PARENT || width == LayoutHelper.WRAP_CONTENT ? width : AndroidUtilities.dp(scaled(width));
        int childH = height == LayoutHelper.MATCH_PARENT || height == LayoutHelper.WRAP_CONTENT ? height : AndroidUtilities.dp(scaled(height));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(childW, childH, gravity);
        params.setMargins(AndroidUtilities.dp(scaled(left)), AndroidUtilities.dp(scaled(top)), AndroidUtilities.dp(scaled(right)), AndroidUtilities.dp(scaled(bottom)));
        parent.addView(child, params);
    }

    /**
     * Negative values are returned as they are, which keeps layout constants such as MATCH_PARENT
     * intact. Otherwise it rounds, e.g. 24 at scale 1.096 → 26.
     */
    private int scaled(int dp) {
        // Returning negatives early also keeps them from rounding toward zero.
        if (dp < 0) {
            return dp;
        }
        return Math.round(dp * scaleFactor);
    }

    /**
     * Sets scaleFactor from the width in dp; a zero width falls back to the design width, giving
     * scale 1 instead of a zero scale.
     */
    private void updateScaleFactor() {
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        float widthDp = metrics.widthPixels / (float) AndroidUtilities.density;
        // Without the fallback a zero width would collapse every psd size to nothing.
        if (widthDp <= 0f) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / DESIGN_WIDTH_DP;
    }

    /**
     * Top bar of the linear layout: a white rounded tag on the left and a spacer taking the rest
     * of the row.
     */
    private void buildTopBar(LinearLayout root) {
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(top, LayoutHelper.createLinear(-1, 100, Gravity.TOP | Gravity.FILL_HORIZONTAL, 16, 8, 16, 0));

        TextView tag = new TextView(this);
        tag.setText(StringDecoder._se_v1("").intern());
        tag.setTextColor(0xFF222222);
        GatPsdText.setFixedTextSize(tag, 15);
        tag.setTypeface(Typeface.DEFAULT_BOLD);
        tag.setGravity(Gravity.CENTER);
        tag.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(4), 0xFFFFFFFF));
        tag.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(6), AndroidUtilities.dp(14), AndroidUtilities.dp(6));
        top.addView(tag, LayoutHelper.createLinear(-2, -2));

        // The spacer's weight of 1 pushes anything added later to the right edge.
        top.addView(new View(this), LayoutHelper.createLinear(0, -2, 1.0f));
    }

    private void buildTitle(LinearLayout root) {
        TextView title = new TextView(this);
        title.setText(StringDecoder._se_v1("").intern());
        title.setTextColor(0xFFFFFFFF);
        GatPsdText.setFixedTextSize(title, 32);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setShadowLayer(AndroidUtilities.dp(3), 1, 1, 0x33000000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setOutlineAmbientShadowColor(0x33000000);
            title.setOutlineSpotShadowColor(0x33000000);
        }
        root.addView(title, LayoutHelper.createLinear(-2, -2, Gravity.TOP | Gravity.LEFT, 8, 20, 8, 0));
    }

    /**
     * A scroll area that takes all remaining height (weight 1) and stacks the form sections in
     * order.
     */
    private void buildFormArea(LinearLayout root) {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        // Height 0 with weight 1 lets the scroll view fill whatever the top bar and title leave.
        root.addView(scrollView, LayoutHelper.createLinear(-1, 0, 1.0f, Gravity.TOP | Gravity.FILL_HORIZONTAL, 18, 12, 18, 0));

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container, LayoutHelper.createScroll(-1, -2, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0, 0, 0));

        buildIdInputArea(container);
        buildPasswordInputArea(container);
        buildCodeLoginButton(container);
        buildAgreementRow(container);
        buildLoginRegisterButtons(container);
        buildBottomLinks(container);
        buildFooter(container);
    }

    /**
     * Builds the id label row and a 50 dp rounded input, replacing the idInput field.
     */
    private void buildIdInputArea(LinearLayout container) {
        LinearLayout labelRow = new LinearLayout(this);
        labelRow.setOrientation(LinearLayout.HORIZONTAL);
        labelRow.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(labelRow, LayoutHelper.createLinear(-2, -2, Gravity.TOP | Gravity.LEFT, 0, 10, 0, 6));

        ImageView idIcon = new ImageView(this);
        idIcon.setImageResource(R.drawable.ic_gat_user);
        idIcon.setColorFilter(0xFFFFFFFF);
        labelRow.addView(idIcon, LayoutHelper.createLinear(18, 18));

        TextView idLabel = new TextView(this);
        idLabel.setText(StringDecoder._se_v1("").intern());
        idLabel.setTextColor(0xFFFFFFFF);
        GatPsdText.setFixedTextSize(idLabel, 15);
        labelRow.addView(idLabel, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_VERTICAL, 6, 0, 0, 0));

        idInput = new EditTextBoldCursor(this);
        idInput.setHint(StringDecoder._se_v1("").intern());
        idInput.setHintTextColor(0xB0BEC5);
        idInput.setTextColor(0xFF333333);
        GatPsdText.setFixedTextSize(idInput, 15);
        idInput.setInputType(InputType.TYPE_CLASS_TEXT);
        idInput.setSingleLine(true);
        idInput.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(25), 0xFFFFFFFF));
        idInput.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        container.addView(idInput, LayoutHelper.createLinear(-1, 50));
    }

    /**
     * Builds the password row: a rounded box holding the input and an eye button at the right
     * edge.
     */
    private void buildPasswordInputArea(LinearLayout container) {
        LinearLayout labelRow = new LinearLayout(this);
        labelRow.setOrientation(LinearLayout.HORIZONTAL);
        labelRow.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(labelRow, LayoutHelper.createLinear(-2, -2, Gravity.TOP | Gravity.LEFT, 0, 12, 0, 6));

        ImageView pwIcon = new ImageView(this);
        pwIcon.setImageResource(R.drawable.ic_gat_password);
        pwIcon.setColorFilter(0xFFFFFFFF);
        labelRow.addView(pwIcon, LayoutHelper.createLinear(18, 18));

        TextView pwLabel = new TextView(this);
        pwLabel.setText(StringDecoder._se_v1("").intern());
        pwLabel.setTextColor(0xFFFFFFFF);
        GatPsdText.setFixedTextSize(pwLabel, 15);
        labelRow.addView(pwLabel, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_VERTICAL, 6, 0, 0, 0));

        FrameLayout pwBox = new FrameLayout(this);
        pwBox.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(25), 0xFFFFFFFF));
        container.addView(pwBox, LayoutHelper.createLinear(-1, 50));

        // This replaces passwordInput, so later password logic works on this view.
        passwordInput = new EditTextBoldCursor(this);
        passwordInput.setHint(StringDecoder._se_v1("").intern());
        passwordInput.setHintTextColor(0xB0BEC5);
        passwordInput.setTextColor(0xFF333333);
        GatPsdText.setFixedTextSize(passwordInput, 15);
        passwordInput.setSingleLine(true);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Monospace keeps masked characters evenly spaced.
        passwordInput.setTypeface(Typeface.MONOSPACE);
        // The 44 dp right padding keeps typed text clear of the 32 dp eye button with its 8 dp
        // margin.
        passwordInput.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(44), 0);
        passwordInput.setBackground(null);
        pwBox.addView(passwordInput, LayoutHelper.createFrame(-1, -1, Gravity.CENTER_VERTICAL | Gravity.LEFT));

        eyeButton = new ImageView(this);
        eyeButton.setImageResource(R.drawable.ic_gat_eye_close);
        eyeButton.setColorFilter(0xFF999999);
        eyeButton.setScaleType(ImageView.ScaleType.CENTER);
        eyeButton.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        eyeButton.setOnClickListener(v -> togglePasswordVisibility());
        pwBox.addView(eyeButton, LayoutHelper.createFrame(32, 32, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 8, 0));
    }

    /**
     * In this layout the code-login button opens a separate activity instead of switching modes in
     * place.
     */
    private void buildCodeLoginButton(LinearLayout container) {
        codeLoginButton = new TextView(this);
        codeLoginButton.setText(StringDecoder._se_v1("").intern());
        codeLoginButton.setTextColor(0xFF2B3DDF);
        GatPsdText.setFixedTextSize(codeLoginButton, 13);
        codeLoginButton.setTypeface(Typeface.DEFAULT_BOLD);
        codeLoginButton.setGravity(Gravity.CENTER);
        codeLoginButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(15), 0xFFFFFFFF));
        codeLoginButton.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(5), AndroidUtilities.dp(14), AndroidUtilities.dp(5));
        codeLoginButton.setElevation(AndroidUtilities.dp(4));
        // Starts GatCodeLoginActivity on top; this activity is not finished.
        codeLoginButton.setOnClickListener(v -> startActivity(new Intent(GatLoginActivity.this, GatCodeLoginActivity.class)));
        container.addView(codeLoginButton, LayoutHelper.createLinear(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20, 0, 0));
    }

    /**
     * A checkbox plus linked agreement text; onNextPressed reads the checkbox state.
     */
    private void buildAgreementRow(LinearLayout container) {
        LinearLayout agreementRow = new LinearLayout(this);
        agreementRow.setOrientation(LinearLayout.HORIZONTAL);
        agreementRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        container.addView(agreementRow, LayoutHelper.createLinear(-2, -2, Gravity.TOP | Gravity.LEFT, 0, 18, 0, 0));

        // Assigns agreementCheckBox, which onNextPressed dereferences.
        agreementCheckBox = new CheckBox(this);
        agreementCheckBox.setButtonDrawable(R.drawable.gat_checkbox_bg);
        agreementCheckBox.setPadding(0, 0, AndroidUtilities.dp(6), 0);
        agreementRow.addView(agreementCheckBox, LayoutHelper.createLinear(22, 22));

        TextView agreementText = new TextView(this);
        agreementText.setTextColor(0xFFFFFFFF);
        GatPsdText.setFixedTextSize(agreementText, 12);
        GatAgreementActivity.applyLinks(this, agreementText);
        agreementRow.addView(agreementText, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_VERTICAL, 4, 0, 0, 0));
    }

    /**
     * Login and register share the row equally through weight 1, with 8 dp between them.
     */
    private void buildLoginRegisterButtons(LinearLayout container) {
        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER_HORIZONTAL);
        container.addView(buttonRow, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));

        loginButton = new TextView(this);
        loginButton.setText(StringDecoder._se_v1("").intern());
        loginButton.setTextColor(0xFF222222);
        GatPsdText.setFixedTextSize(loginButton, 17);
        loginButton.setTypeface(Typeface.DEFAULT_BOLD);
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), 0xFFFFFFFF));
        loginButton.setElevation(AndroidUtilities.dp(6));
        // Login here goes through onNextPressed, not validateCutLoginUi.
        loginButton.setOnClickListener(v -> onNextPressed());
        // Width 0 with weight 1 gives each button half the row.
        buttonRow.addView(loginButton, LayoutHelper.createLinear(0, 48, 1.0f, Gravity.CENTER_HORIZONTAL, 0, 0, 8, 0));

        registerButton = new TextView(this);
        registerButton.setText(StringDecoder._se_v1("").intern());
        registerButton.setTextColor(0xFF222222);
        GatPsdText.setFixedTextSize(registerButton, 17);
        registerButton.setTypeface(Typeface.DEFAULT_BOLD);
        registerButton.setGravity(Gravity.CENTER);
        registerButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), 0xFFF5F5F5));
        registerButton.setElevation(AndroidUtilities.dp(6));
        registerButton.setOnClickListener(v -> startActivity(new Intent(GatLoginActivity.this, GatRegisterActivity.class)));
        buttonRow.addView(registerButton, LayoutHelper.createLinear(0, 48, 1.0f, Gravity.CENTER_HORIZONTAL, 8, 0, 0, 0));
    }

    /**
     * Centred row with forgot-password and customer-service links, 30 dp apart, each a translucent
     * pill.
     */
    private void buildBottomLinks(LinearLayout container) {
        LinearLayout linkRow = new LinearLayout(this);
        linkRow.setOrientation(LinearLayout.HORIZONTAL);
        linkRow.setGravity(Gravity.CENTER_HORIZONTAL);
        container.addView(linkRow, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 20, 0, 0));

        LinearLayout forgotLink = new LinearLayout(this);
        forgotLink.setOrientation(LinearLayout.HORIZONTAL);
        forgotLink.setGravity(Gravity.CENTER_VERTICAL);
        forgotLink.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(15), 0x22FFFFFF));
        forgotLink.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(5), AndroidUtilities.dp(10), AndroidUtilities.dp(5));
        forgotLink.setOnClickListener(v -> startActivity(new Intent(GatLoginActivity.this, GatForgotPasswordActivity.class)));
        TextView forgotText = new TextView(this);
        forgotText.setText(StringDecoder._se_v1("").intern());
        forgotText.setTextColor(0xCCFFFFFF);
        GatPsdText.setFixedTextSize(forgotText, 12);
        forgotLink.addView(forgotText, LayoutHelper.createLinear(-2, -2));
        ImageView forgotIcon = new ImageView(this);
        forgotIcon.setImageResource(android.R.drawable.ic_dialog_info);
        forgotIcon.setColorFilter(0x99FFFFFF);
        forgotIcon.setScaleType(ImageView.ScaleType.CENTER);
        forgotLink.addView(forgotIcon, LayoutHelper.createLinear(14, 14, Gravity.CENTER_VERTICAL, 2, 0, 0, 0));
        linkRow.addView(forgotLink, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 30, 0));

        LinearLayout serviceLink = new LinearLayout(this);
        serviceLink.setOrientation(LinearLayout.HORIZONTAL);
        serviceLink.setGravity(Gravity.CENTER_VERTICAL);
        serviceLink.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(15), 0x22FFFFFF));
        serviceLink.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(5), AndroidUtilities.dp(10), AndroidUtilities.dp(5));
        serviceLink.setOnClickListener(v -> ApplicationLoader.applicationLoaderInstance.openCustomerService(GatLoginActivity.this));
        ImageView serviceIcon = new ImageView(this);
        serviceIcon.setImageResource(R.drawable.ic_gat_invite);
        serviceIcon.setColorFilter(0x99FFFFFF);
        serviceIcon.setScaleType(ImageView.ScaleType.CENTER);
        serviceLink.addView(serviceIcon, LayoutHelper.createLinear(14, 14, Gravity.CENTER_VERTICAL, 0, 0, 2, 0));
        TextView serviceText = new TextView(this);
        serviceText.setText(StringDecoder._se_v1("").intern());
        serviceText.setTextColor(0xCCFFFFFF);
        GatPsdText.setFixedTextSize(serviceText, 12);
        serviceLink.addView(serviceText, LayoutHelper.createLinear(-2, -2));
        linkRow.addView(serviceLink, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Footer with two centred text lines: a 14 size line above a bold 20 size line.
     */
    private void buildFooter(LinearLayout container) {
        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setGravity(Gravity.CENTER_HORIZONTAL);
        container.addView(footer, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 28, 0, 12));

        TextView endTimeText = new TextView(this);
        endTimeText.setText(StringDecoder._se_v1("").intern());
        endTimeText.setTextColor(0xFFFFFFFF);
        GatPsdText.setFixedTextSize(endTimeText, 14);
        endTimeText.setGravity(Gravity.CENTER);
        footer.addView(endTimeText, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0));

        TextView versionText = new TextView(this);
        versionText.setText(StringDecoder._se_v1("").intern());
        versionText.setTextColor(0xFFFFFFFF);
        GatPsdText.setFixedTextSize(versionText, 20);
        versionText.setTypeface(Typeface.DEFAULT_BOLD);
        versionText.setGravity(Gravity.CENTER);
        footer.addView(versionText, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Builds the hidden dim overlay with a centred white panel holding title, content and one
     * confirm button. showModal and hideModal animate it.
     */
    private void buildModalOverlay(FrameLayout root) {
        modalOverlay = new FrameLayout(this);
        // 0xB2 alpha dims the screen to about 70% black behind the panel.
        modalOverlay.setBackgroundColor(0xB2000000);
        modalOverlay.setVisibility(View.GONE);
        // The overlay fills the root and starts GONE, so it takes no touches until showModal.
        root.addView(modalOverlay, new FrameLayout.LayoutParams(-1, -1));

        modalPanel = new LinearLayout(this);
        modalPanel.setOrientation(LinearLayout.VERTICAL);
        modalPanel.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), 0xFFFFFFFF));
        modalPanel.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24));
        FrameLayout.LayoutParams modalParams = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        // Margins are set on the params after addView, giving the panel a 40 dp inset on each
        // side.
        modalOverlay.addView(modalPanel, modalParams);
        ((ViewGroup.MarginLayoutParams) modalPanel.getLayoutParams()).leftMargin = AndroidUtilities.dp(40);
        ((ViewGroup.MarginLayoutParams) modalPanel.getLayoutParams()).rightMargin = AndroidUtilities.dp(40);

        modalTitle = new TextView(this);
        modalTitle.setText(StringDecoder._se_v1("").intern());
        modalTitle.setTextColor(0xFF333333);
        modalTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        modalTitle.setTypeface(Typeface.DEFAULT_BOLD);
        modalTitle.setGravity(Gravity.CENTER);
        modalPanel.addView(modalTitle, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 16));

        modalContent = new TextView(this);
        modalContent.setTextColor(0xFF666666);
        modalContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        modalContent.setGravity(Gravity.CENTER);
        modalContent.setLineSpacing(AndroidUtilities.dp(4), 1.0f);
        modalPanel.addView(modalContent, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 20));

        modalConfirmButton = new TextView(this);
        modalConfirmButton.setText(StringDecoder._se_v1("").intern());
        modalConfirmButton.setTextColor(0xFFFFFFFF);
        modalConfirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        modalConfirmButton.setGravity(Gravity.CENTER);
        modalConfirmButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), 0xFF2B3DDF));
        modalConfirmButton.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
        // Confirm closes the modal. If it was the agreement modal, it first accepts the agreement
        // and clears the flag.
        modalConfirmButton.setOnClickListener(v -> {
            // Only showAgreementModal sets this flag, so error modals never change the agreement.
            if (modalConfirmChecksAgreement) {
                isAgreementChecked = true;
                updateAgreementState();
                modalConfirmChecksAgreement = false;
            }
            // Closing always uses the animated hide, so the overlay stays GONE until the next
            // showModal.
            hideModal();
        });
        modalPanel.addView(modalConfirmButton, LayoutHelper.createLinear(-1, 44, Gravity.CENTER_HORIZONTAL));
    }

}
