/*
 * Runs a two-step password-reset screen. The first step takes a phone number and an SMS code, and
 * the second takes a new password, confirms it and sends it to the server. Every view is placed
 * absolutely from source-layout pixel coordinates that are scaled to the screen width, and both
 * steps are built once and switched by visibility. A code is requested through GatAuthSecurity,
 * and the reset step opens only when that flow is still live for the same formatted phone. On
 * submit the code is authorized, the returned key is hashed, and a TL_auth_resetPasswordByCode
 * request is sent with a 20-second timeout. Shared fields track the pending request id, the code
 * cooldown and whether the reset outcome is unknown, and messages appear in a modal drawn over
 * everything.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

public class GatForgotPasswordActivity extends Activity {
    /**
     * Only createCutText reads these weight codes. REGULAR keeps the default typeface, MEDIUM and
     * BOLD both get the bold face, and HEAVY loads a typeface by name.
     */
    private static final int TEXT_WEIGHT_REGULAR = 0;
    private static final int TEXT_WEIGHT_MEDIUM = 1;
    private static final int TEXT_WEIGHT_BOLD = 2;
    private static final int TEXT_WEIGHT_HEAVY = 3;

    /**
     * Values ending in _PX are pixels of a 1125-pixel-wide source layout, which is three pixels
     * per dp at this 375 dp design width; psd converts them to screen pixels. Values ending in _SP
     * are text sizes multiplied by scaleFactor through sf.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final float FORGOT_CODE_BUTTON_CORE_WIDTH_PX = 222.0f;
    private static final float FORGOT_CODE_BUTTON_CORE_HEIGHT_PX = 68.0f;
    private static final float FORGOT_CODE_BUTTON_CORE_OFFSET_X_PX = 6.0f;
    private static final float FORGOT_CODE_BUTTON_CORE_OFFSET_Y_PX = 6.0f;
    private static final float FORGOT_CODE_BUTTON_TEXT_SP = 13.0f;
    /**
     * Each input row uses a 136-pixel core inside its 161-pixel skin. The hint, the error text and
     * the editor all sit in that core, starting at the skin's top edge.
     */
    private static final float FORGOT_INPUT_CORE_HEIGHT_PX = 136.0f;
    private static final float FORGOT_TEXT_48_SP = 16.0f;
    private static final float FORGOT_TEXT_60_SP = 20.0f;
    private static final float FORGOT_SUBMIT_BUTTON_CORE_HEIGHT_PX = 136.0f;
    private static final int AUTH_CONTENT_TOP_PULL_DP = 16;

    /**
     * currentStep holds one of these two values, and updateStep is the only method that assigns
     * it.
     */
    private static final int STEP_VERIFY = 0;
    private static final int STEP_RESET = 1;

    private static final String EXTRA_FORGOT_STATE = "";
    private static final String STATE_FORGOT_VERIFY = "";
    private static final String STATE_FORGOT_RESET = "";
    private static final String STATE_FORGOT_ERROR = "";
    private static final String DEV_SMS_CODE = "123456";

    /**
     * Groups the views of one input row. hasError is set only through setFieldError, which is
     * called only for the two password fields. While hasError is true, the error text takes the
     * editor's place and the hint stays hidden.
     */
    private static class ForgotField {
        EditTextBoldCursor input;
        TextView hintView;
        TextView errorText;
        String hint;
        boolean hasError;
    }

    /**
     * Runs the code request and authorization flow used by both steps; onDestroy closes it.
     */
    private final GatAuthSecurity authSecurity = new GatAuthSecurity(this);

    private int currentStep = STEP_VERIFY;

    private EditTextBoldCursor phoneInput;
    private EditTextBoldCursor codeInput;
    private EditTextBoldCursor newPasswordInput;
    private EditTextBoldCursor confirmPasswordInput;
    private ForgotField phoneField;
    private ForgotField codeField;
    private ForgotField newPasswordField;
    private ForgotField confirmPasswordField;
    private TextView getCodeButton;
    private TextView verifyNextButton;
    private TextView confirmButton;

    private FrameLayout modalOverlay;
    private LinearLayout modalPanel;
    private TextView modalTitle;
    private TextView modalContent;
    private TextView modalConfirmButton;

    private boolean isNewPasswordVisible = false;
    private boolean isConfirmPasswordVisible = false;
    private boolean passwordMismatchError = false;
    private ImageView newPasswordEye;
    private ImageView confirmPasswordEye;
    private TextView backButtonHitArea;
    private TextView backButtonText;
    private ImageView backButtonSkin;
    private ImageView backArrowIcon;
    private FrameLayout verifyStepLayout;
    private FrameLayout resetStepLayout;
    /**
     * True from the moment a code request is sent until its callback runs, which blocks a second
     * request and shows the requesting label.
     */
    private boolean requestingCode;
    /**
     * SystemClock.elapsedRealtime time in milliseconds until which the code button stays in
     * cooldown. It is zero before any code is sent, so the button starts enabled.
     */
    private long codeDeadline;
    /**
     * Kept so that a new countdown, or onDestroy, can cancel the tick that is still pending.
     */
    private Runnable codeCountdownRunnable;
    private Runnable resetTimeoutRunnable;
    /**
     * Connection request id of the reset in flight, where zero means none is pending. Back,
     * confirm and submit all refuse to act while it is nonzero.
     */
    private int resetRequestToken = 0;
    /**
     * Formatted phone used by the last successful code request. validateCodeReady rejects any
     * other number, and invalidateCode empties it.
     */
    private String challengePhone = "";
    /**
     * Set when the server confirms the reset, so that the next hideModal finishes the activity
     * after its fade.
     */
    private boolean resetSuccessPending = false;
    /**
     * Once set, the result of a sent reset is unknown. The password inputs, the confirm button and
     * code requests stay locked, and back leaves for the login screen. No code in this class
     * clears the flag.
     */
    private boolean resetOutcomeUnknown;
    /**
     * Account whose connection onResume unpaused, or -1 when none. onPause pauses that same
     * account, so the two stay matched even if the selected account changes in between.
     */
    private int resumedConnectionAccount = -1;
    /**
     * Screen width in dp divided by the 375 dp design width. It must be set before any view is
     * sized.
     */
    private float scaleFactor = 1.0f;
    /**
     * Canonical start state taken from the launch intent. It picks the first step and the drawable
     * variants, so it has to be resolved before the views are built.
     */
    private String initialForgotState = StringDecoder._se_v1("").intern();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window setup, the scale factor and the start state come first because the view builders
        // read scaleFactor and initialForgotState.
        configureCutAssetWindow();
        updateScaleFactor();
        resolveInitialForgotState();

        FrameLayout root = new FrameLayout(this);
        buildCutAssetForgotView(root);
        // The modal is added after the content, so the FrameLayout draws it above every other
        // view.
        buildModalOverlay(root);
        setContentView(root);
        // Both special start states open on the reset step. updateStep always clears the mismatch
        // error, so the error for the second state can only be set after it.
        if (StringDecoder._se_v1("").intern().equals(initialForgotState) || StringDecoder._se_v1("").intern().equals(initialForgotState)) {
            updateStep(STEP_RESET);
            if (StringDecoder._se_v1("").intern().equals(initialForgotState)) {
                setPasswordMismatchError(true);
            }
        } else {
            updateStep(STEP_VERIFY);
        }
        // In debuggable builds, a test state taken from the intent or from preferences may
        // override this a moment later.
        maybeApplyDebugQaState();
        // Moving focus to the root keeps it off the inputs, so no editor starts focused.
        root.requestFocus();
    }

    private void maybeApplyDebugQaState() {
        // Returns at once unless the application is flagged debuggable.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }
        android.content.SharedPreferences prefs = getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE);
        String storedState = prefs.getString(StringDecoder._se_v1("").intern(), "");
        boolean storedSuccess = prefs.getBoolean(StringDecoder._se_v1("").intern(), false);
        // A missing intent gives an empty string, so the stored state is used instead.
        String intentState = getIntent() == null ? "" : getIntent().getStringExtra(StringDecoder._se_v1("").intern());
        // A state passed in the intent takes precedence over the one stored in preferences.
        String state = TextUtils.isEmpty(intentState) ? storedState : intentState;
        if (TextUtils.isEmpty(state) && !storedSuccess) {
            return;
        }
        // The stored entries are removed before they are used, so a test state is applied only
        // once.
        prefs.edit().remove(StringDecoder._se_v1("").intern()).remove(StringDecoder._se_v1("").intern()).apply();
        // Runs on the UI thread after 250 ms. The phone text is set before the code text because
        // the phone watcher calls invalidateCode, which empties the code field, so the reverse
        // order would lose the code. One branch also adds the mismatch error, and another fills
        // both password fields with the same sample value. A stored success flag on its own
        // selects that last branch.
        AndroidUtilities.runOnUIThread(() -> {
            phoneInput.setText(StringDecoder._se_v1("").intern());
            codeInput.setText(StringDecoder._se_v1("").intern());
            if (StringDecoder._se_v1("").intern().equals(state)) {
                updateStep(STEP_RESET);
            } else if (StringDecoder._se_v1("").intern().equals(state)) {
                updateStep(STEP_RESET);
                setPasswordMismatchError(true);
            } else if (StringDecoder._se_v1("").intern().equals(state) || storedSuccess) {
                updateStep(STEP_RESET);
                String samplePassword = StringDecoder._se_v1("").intern();
                newPasswordInput.setText(samplePassword);
                confirmPasswordInput.setText(samplePassword);
            }
            // Setting text may bring up the keyboard, so all four editors hide it again.
            AndroidUtilities.hideKeyboard(phoneInput);
            AndroidUtilities.hideKeyboard(codeInput);
            AndroidUtilities.hideKeyboard(newPasswordInput);
            AndroidUtilities.hideKeyboard(confirmPasswordInput);
        }, 250);
    }

    private void resolveInitialForgotState() {
        // A missing intent or extra gives null, which no equals call here matches, so it falls
        // through to the default state. Each of the two special states accepts two extra values.
        String state = getIntent() == null ? null : getIntent().getStringExtra(StringDecoder._se_v1("").intern());
        if (StringDecoder._se_v1("").intern().equals(state) || StringDecoder._se_v1("").intern().equals(state)) {
            initialForgotState = StringDecoder._se_v1("").intern();
        } else if (StringDecoder._se_v1("").intern().equals(state) || StringDecoder._se_v1("").intern().equals(state)) {
            initialForgotState = StringDecoder._se_v1("").intern();
        } else {
            initialForgotState = StringDecoder._se_v1("").intern();
        }
    }

    @Override
    public void onBackPressed() {
        // While the modal is showing, back only closes it and does not leave the step.
        if (modalOverlay != null && modalOverlay.getVisibility() == View.VISIBLE) {
            hideModal();
            return;
        }
        handleBackAction();
    }

    @Override
    protected void onPause() {
        // Pauses only the account recorded in onResume, then clears the record so that a second
        // pause does nothing.
        if (resumedConnectionAccount >= 0) {
            org.telegram.tgnet.ConnectionsManager.getInstance(resumedConnectionAccount).setAppPaused(true, false);
            resumedConnectionAccount = -1;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recorded so that onPause pauses the same account even if selectedAccount changes while
        // the screen is open.
        resumedConnectionAccount = UserConfig.selectedAccount;
        org.telegram.tgnet.ConnectionsManager.getInstance(resumedConnectionAccount).setAppPaused(false, false);
    }

    @Override
    protected void onDestroy() {
        authSecurity.close();
        super.onDestroy();
        // Drops the code challenge before the countdown tick, any reset request still in flight
        // and its timeout are cancelled.
        invalidateCode();
        if (codeCountdownRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(codeCountdownRunnable);
        }
        if (resetRequestToken != 0) {
            // The request is cancelled on the currently selected account, and clearResetTimeout
            // then removes its timeout and zeroes the id.
            org.telegram.tgnet.ConnectionsManager.getInstance(UserConfig.selectedAccount).cancelRequest(resetRequestToken, false);
        }
        clearResetTimeout();
        AndroidUtilities.hideKeyboard(phoneInput);
        AndroidUtilities.hideKeyboard(codeInput);
        AndroidUtilities.hideKeyboard(newPasswordInput);
        AndroidUtilities.hideKeyboard(confirmPasswordInput);
    }

    private void configureCutAssetWindow() {
        Window window = getWindow();
        // Makes the window full screen and lets it lay out into short-edge display cutouts, with
        // fixed dark colors for both system bars.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        }
        window.setStatusBarColor(0xff2f3be1);
        window.setNavigationBarColor(0xff000000);
        int flags = window.getDecorView().getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // The light-bar flags are cleared so that bar icons draw light over the dark bars. Below
        // API 26 only the status-bar flag is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    private void updateScaleFactor() {
        // Example: a 1080-pixel-wide screen at density 3 is 360 dp wide, which gives a scale of
        // 0.96. A width of zero falls back to the design width, giving a scale of exactly 1.
        float widthDp = getResources().getDisplayMetrics().widthPixels / AndroidUtilities.density;
        if (widthDp <= 0) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / DESIGN_WIDTH_DP;
    }

    private void buildCutAssetForgotView(FrameLayout root) {
        // The root is made focusable in touch mode so that onCreate can move focus onto it.
        root.setFocusableInTouchMode(true);

        ImageView bg = createPsdImage(forgotBackgroundRes());
        bg.setScaleType(ImageView.ScaleType.FIT_XY);
        root.addView(bg, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        applyCutoutContentTopInset(scrollView);

        FrameLayout content = new FrameLayout(this);
        // The content is at least the screen height and at least the 2436-pixel source height
        // after scaling. The scroll view therefore only scrolls when the scaled layout is taller
        // than the screen.
        int contentHeight = Math.max(getResources().getDisplayMetrics().heightPixels, psd(2436));
        scrollView.addView(content, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, contentHeight));

        buildBackButton(content);

        addPsdImage(content, R.drawable.im_brand_logo_green, 449, 270, 227, 229);
        addPsdImage(content, forgotBrandLogoRes(), 412, 525, 301, 118);

        // Both step layouts cover the whole source area at the same position. updateStep shows one
        // of them and sets the other to GONE.
        verifyStepLayout = new FrameLayout(this);
        addPsdChild(content, verifyStepLayout, 0, 0, 1125, 2436);
        buildVerifyStep(verifyStepLayout);
        resetStepLayout = new FrameLayout(this);
        addPsdChild(content, resetStepLayout, 0, 0, 1125, 2436);
        buildResetStep(resetStepLayout);

        // Title and subtitle are added after both steps, so both steps share them and they are
        // drawn above them.
        TextView title = createCutText(StringDecoder._se_v1("").intern(), 24, 0xff347aeb, TEXT_WEIGHT_BOLD);
        title.setGravity(Gravity.CENTER);
        addPsdChild(content, title, 298, 2002, 536, 84);

        TextView subtitle = createCutText(StringDecoder._se_v1("").intern(), 20, 0xffffffff, TEXT_WEIGHT_BOLD);
        subtitle.setGravity(Gravity.CENTER);
        addPsdChild(content, subtitle, 298, 2102, 536, 86);
    }

    private void buildBackButton(FrameLayout root) {
        backButtonSkin = addPsdImage(root, R.drawable.im_forgot_s1_002_back_login_skin, 62, 103, 305, 92);
        backArrowIcon = addPsdImage(root, R.drawable.im_forgot_s1_003_back_arrow_icon, 73, 127, 34, 46);
        backButtonText = addPsdText(root, StringDecoder._se_v1("").intern(), 121, 120, 236, 57, FORGOT_TEXT_60_SP, 0xff000000, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The transparent hit view is added last and covers the whole skin, so a tap anywhere on
        // the button runs handleBackAction.
        backButtonHitArea = createTransparentHitText();
        addPsdChild(root, backButtonHitArea, 62, 103, 305, 92);
        backButtonHitArea.setOnClickListener(v -> handleBackAction());
    }

    private void buildVerifyStep(FrameLayout root) {
        addPsdImage(root, R.drawable.im_forgot_s1_011_lock_icon, 114, 739, 48, 56);
        addPsdText(root, StringDecoder._se_v1("").intern(), 183, 746, 200, 46, FORGOT_TEXT_48_SP, 0xffffffff, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // After the hint, the arguments give the skin box, the hint's x and width, the error text
        // with its x and width, the input type and the editor width, all in source pixels.
        phoneField = createForgotField(root, R.drawable.im_forgot_s1_004_phone_input_skin, StringDecoder._se_v1("").intern(), 62, 829, 1007, 161, 117, 285, StringDecoder._se_v1("").intern(), 127, 684, InputType.TYPE_CLASS_PHONE, 680);
        phoneInput = phoneField.input;

        addPsdImage(root, R.drawable.im_forgot_s1_012_code_icon, 97, 1042, 69, 54);
        addPsdText(root, StringDecoder._se_v1("").intern(), 194, 1045, 141, 46, FORGOT_TEXT_48_SP, 0xffffffff, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        codeField = createForgotField(root, R.drawable.im_forgot_s1_005_code_input_skin, StringDecoder._se_v1("").intern(), 62, 1126, 1007, 161, 126, 381, StringDecoder._se_v1("").intern(), 127, 684, InputType.TYPE_CLASS_NUMBER, 600);
        codeInput = codeField.input;

        // The send-code skin reaches 6 source pixels past the 222 by 68 clickable text on the left
        // and top, which centres the text on the 234 by 96 skin horizontally.
        addPsdImage(root, R.drawable.im_forgot_s1_007_send_code_skin, 794, 1149, 234, 96);
        getCodeButton = createSmallImageTextButton(StringDecoder._se_v1("").intern(), FORGOT_CODE_BUTTON_TEXT_SP);
        getCodeButton.setFontFeatureSettings(StringDecoder._se_v1("").intern());
        getCodeButton.setOnClickListener(v -> requestSmsCode());
        addPsdChild(root, getCodeButton, 800, 1155, 222, 68);

        verifyNextButton = createSubmitButton(StringDecoder._se_v1("").intern());
        verifyNextButton.setOnClickListener(v -> goResetStep());
        // The clickable text covers only the upper 136 source pixels of its 161-pixel skin,
        // starting from the same top edge.
        addPsdImage(root, R.drawable.im_forgot_s1_006_submit_button_skin, 307, 1446, 511, 161);
        addPsdChild(root, verifyNextButton, 307, 1446, 511, 136);
    }

    private void buildResetStep(FrameLayout root) {
        addPsdImage(root, R.drawable.im_forgot_s2_011_lock_icon, 114, 739, 48, 56);
        addPsdText(root, StringDecoder._se_v1("").intern(), 183, 746, 303, 47, FORGOT_TEXT_48_SP, 0xffffffff, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The skin comes from forgotResetRes, so the s3 variant is used only when the activity
        // started in the state that method tests. Masking and the bold face are applied after the
        // field is built because the editor is created generically.
        newPasswordField = createForgotField(root, forgotResetRes(R.drawable.im_forgot_s2_004_new_password_input_skin, R.drawable.im_forgot_s3_004_new_password_input_skin), StringDecoder._se_v1("").intern(), 62, 829, 1007, 161, 117, 658, StringDecoder._se_v1("").intern(), 127, 684, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 650);
        newPasswordInput = newPasswordField.input;
        newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPasswordInput.setTypeface(AndroidUtilities.bold());

        // The eye sits near the right end of the skin, past the 650-pixel editor that starts at
        // 117, so it does not overlap the text. Tapping it toggles masking.
        newPasswordEye = addPsdImage(root, R.drawable.im_forgot_s2_013_new_eye_icon, 900, 859, 108, 82);
        newPasswordEye.setOnClickListener(v -> toggleNewPasswordVisibility());

        addPsdImage(root, R.drawable.im_forgot_s2_012_code_icon, 97, 1042, 69, 54);
        addPsdText(root, StringDecoder._se_v1("").intern(), 184, 1045, 285, 47, FORGOT_TEXT_48_SP, 0xffffffff, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        confirmPasswordField = createForgotField(root, forgotResetRes(R.drawable.im_forgot_s2_005_confirm_password_input_skin, R.drawable.im_forgot_s3_005_confirm_password_input_skin), StringDecoder._se_v1("").intern(), 62, 1126, 1007, 161, 126, 542, StringDecoder._se_v1("").intern(), 127, 684, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 650);
        confirmPasswordInput = confirmPasswordField.input;
        confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordInput.setTypeface(AndroidUtilities.bold());

        confirmPasswordEye = addPsdImage(root, R.drawable.im_forgot_s2_007_confirm_eye_icon, 900, 1156, 108, 82);
        confirmPasswordEye.setOnClickListener(v -> toggleConfirmPasswordVisibility());

        confirmButton = createSubmitButton(StringDecoder._se_v1("").intern());
        confirmButton.setOnClickListener(v -> confirmResetPassword());
        // The submit skin follows the same start-state variant rule as the password skins.
        addPsdImage(root, forgotResetRes(R.drawable.im_forgot_s2_006_submit_button_skin, R.drawable.im_forgot_s3_006_submit_button_skin), 307, 1446, 511, 161);
        addPsdChild(root, confirmButton, 307, 1446, 511, 136);
    }

    private void buildModalOverlay(FrameLayout root) {
        modalOverlay = new FrameLayout(this);
        // An alpha of 0xB2 makes the overlay black at about 70 percent opacity. It starts GONE
        // until showModal is called.
        modalOverlay.setBackgroundColor(0xB2000000);
        modalOverlay.setVisibility(View.GONE);
        root.addView(modalOverlay, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        modalPanel = new LinearLayout(this);
        modalPanel.setOrientation(LinearLayout.VERTICAL);
        modalPanel.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), 0xffffffff));
        modalPanel.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24));
        // Horizontal margins of 40 dp on each side keep the full-width panel away from the screen
        // edges.
        modalOverlay.addView(modalPanel, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        ((android.view.ViewGroup.MarginLayoutParams) modalPanel.getLayoutParams()).leftMargin = AndroidUtilities.dp(40);
        ((android.view.ViewGroup.MarginLayoutParams) modalPanel.getLayoutParams()).rightMargin = AndroidUtilities.dp(40);

        modalTitle = new TextView(this);
        modalTitle.setText(StringDecoder._se_v1("").intern());
        modalTitle.setTextColor(0xff333333);
        modalTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        modalTitle.setTypeface(Typeface.DEFAULT_BOLD);
        modalTitle.setGravity(Gravity.CENTER);
        modalPanel.addView(modalTitle, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 16));

        modalContent = new TextView(this);
        modalContent.setTextColor(0xff666666);
        modalContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        modalContent.setGravity(Gravity.CENTER);
        modalContent.setLineSpacing(AndroidUtilities.dp(4), 1.0f);
        modalPanel.addView(modalContent, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 20));

        modalConfirmButton = new TextView(this);
        modalConfirmButton.setText(StringDecoder._se_v1("").intern());
        modalConfirmButton.setTextColor(0xffffffff);
        modalConfirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        modalConfirmButton.setGravity(Gravity.CENTER);
        modalConfirmButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), 0xff2b3ddf));
        modalConfirmButton.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
        // The single button only closes the modal. In the success case, hideModal then also
        // finishes the activity.
        modalConfirmButton.setOnClickListener(v -> hideModal());
        modalPanel.addView(modalConfirmButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44, Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Builds one input row in drawing order: skin, hint, the hidden error text, then the editor on
     * top. Hint, error and editor share the core height from the skin's top, and the editor starts
     * at hintX so typed text begins where the hint sits.
     */
    private ForgotField createForgotField(FrameLayout root, int skinRes, String hint, float skinX, float skinY, float skinWidth, float skinHeight, float hintX, float hintWidth, String invalidText, float invalidX, float invalidWidth, int inputType, float inputWidth) {
        ForgotField field = new ForgotField();
        field.hint = hint;
        addPsdImage(root, skinRes, skinX, skinY, skinWidth, skinHeight);

        field.hintView = addPsdTextInCore(root, hint, hintX, skinY, hintWidth, FORGOT_INPUT_CORE_HEIGHT_PX, FORGOT_TEXT_48_SP, 0xffa7a7a7, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);

        field.errorText = addPsdTextInCore(root, invalidText, invalidX, skinY, invalidWidth, FORGOT_INPUT_CORE_HEIGHT_PX, FORGOT_TEXT_48_SP, 0xffff3f45, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        field.errorText.setVisibility(View.GONE);

        field.input = createForgotEditText(inputType);
        addPsdChild(root, field.input, hintX, skinY, inputWidth, FORGOT_INPUT_CORE_HEIGHT_PX);
        wireResetError(field);
        return field;
    }

    private void wireResetError(ForgotField field) {
        // Focusing a field that is in the error state clears the error on both password fields.
        field.input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && field.hasError) {
                setPasswordMismatchError(false);
            }
        });
        field.input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The check runs on every change, so only the phone editor matches it. A new
                // number drops the code challenge and both passwords, which means every number
                // change needs a new code. The null checks cover text changes that happen during
                // building, before the code field or the reset step exist.
                if (field.input == phoneInput && codeInput != null) {
                    invalidateCode();
                    if (newPasswordInput != null && confirmPasswordInput != null) {
                        newPasswordInput.setText("");
                        confirmPasswordInput.setText("");
                        setPasswordMismatchError(false);
                    }
                }
                // Typing into a field in the error state clears the error on both password fields
                // at once.
                if (field.hasError && s.length() > 0) {
                    setPasswordMismatchError(false);
                }
                updateFieldHint(field);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Sets the hint for the field's starting text, because the watcher only reacts to later
        // changes.
        updateFieldHint(field);
    }

    private void updateFieldHint(ForgotField field) {
        if (field == null || field.hintView == null || field.input == null) {
            return;
        }
        // The separate hint view replaces the editor's own hint, which is set empty. It shows only
        // when the field is empty and not in error.
        boolean show = !field.hasError && field.input.length() == 0;
        field.hintView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private EditTextBoldCursor createForgotEditText(int inputType) {
        EditTextBoldCursor input = new EditTextBoldCursor(this);
        input.setHint("");
        input.setTextColor(0xff333333);
        // The fixed text size is scaled by scaleFactor so that it follows the layout. Background
        // and padding are removed so the text starts exactly at the hint's x.
        GatPsdText.setFixedTextSize(input, sf(FORGOT_TEXT_48_SP));
        input.setTypeface(AndroidUtilities.bold());
        input.setInputType(inputType);
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
input.setBackground(null);
        input.setPadding(0, 0, 0, 0);
        input.setMinHeight(0);
        input.setMinimumHeight(0);
        // Sets the keyboard action to "next", so the action key moves focus on instead of
        // submitting.
        input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        return input;
    }

    private TextView createSubmitButton(String text) {
        TextView button = createCutText(text, FORGOT_TEXT_60_SP, 0xff000000, TEXT_WEIGHT_HEAVY);
        button.setGravity(Gravity.CENTER);
        // The button draws no background of its own, because a separate skin image is placed under
        // it.
        button.setBackgroundColor(0);
        button.setClickable(true);
        return button;
    }

    private TextView createSmallImageTextButton(String text, float textSize) {
        TextView button = createCutText(text, textSize, 0xff000000, TEXT_WEIGHT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(0);
        button.setClickable(true);
        return button;
    }

    private TextView createCutText(String text, float textSize, int color, int weight) {
        TextView view = new TextView(this);
        view.setText(text);
        GatPsdText.setFixedTextSize(view, sf(textSize));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setSingleLine(true);
        view.setPadding(0, 0, 0, 0);
        // REGULAR matches neither branch and keeps the default typeface.
        if (weight == TEXT_WEIGHT_HEAVY) {
            view.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        } else if (weight == TEXT_WEIGHT_MEDIUM || weight == TEXT_WEIGHT_BOLD) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }

    private ImageView createPsdImage(int resId) {
        ImageView view = new ImageView(this);
        view.setImageResource(resId);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        // FIT_XY with adjustViewBounds off stretches each image to exactly the frame given by
        // psdFrame.
        view.setAdjustViewBounds(false);
        return view;
    }

    private TextView createTransparentHitText() {
        TextView view = new TextView(this);
        view.setText("");
        view.setBackgroundColor(0);
        view.setClickable(true);
        return view;
    }

    private ImageView addPsdImage(FrameLayout root, int resId, float x, float y, float width, float height) {
        ImageView view = createPsdImage(resId);
        addPsdChild(root, view, x, y, width, height);
        return view;
    }

    private TextView addPsdText(FrameLayout root, String text, float x, float y, float width, float height, float textSize, int color, int weight, int gravity) {
        TextView view = createCutText(text, textSize, color, weight);
        view.setGravity(gravity);
        // The width is fitted through GatPsdText, and then the x is shifted for the gravity using
        // both the original and the fitted widths.
        float fittedWidth = GatPsdText.fitSourceWidth(view, width, scaleFactor);
        float fittedX = GatPsdText.fitSourceX(gravity, x, width, fittedWidth);

        // A box shorter than one line (3 × size × 1.34 source pixels) grows to that height and
        // moves up by half the difference, so it stays centred. Example: 16 sp in a 46-pixel box
        // gives 64.32, so y moves up by 9.16 and the height becomes 64.32.
        float singleLineHeight = 3.0f * textSize * 1.34f;
        if (height < singleLineHeight) {
            addPsdChild(root, view, fittedX, y - (singleLineHeight - height) / 2.0f, fittedWidth, singleLineHeight);
        } else {
            addPsdChild(root, view, fittedX, y, fittedWidth, height);
        }
        return view;
    }

    /**
     * Keeps the core height unchanged, so the text is vertically centred in the input core
     * regardless of its size.
     */
    private TextView addPsdTextInCore(FrameLayout root, String text, float x, float y, float coreWidth, float coreHeight, float textSize, int color, int weight, int gravity) {
        TextView view = createCutText(text, textSize, color, weight);
        view.setGravity(gravity);
        float fittedWidth = GatPsdText.fitSourceWidth(view, coreWidth, scaleFactor);
        float fittedX = GatPsdText.fitSourceX(gravity, x, coreWidth, fittedWidth);
float targetY = y;
        addPsdChild(root, view, fittedX, targetY, fittedWidth, coreHeight);
        return view;
    }

    private void addPsdChild(FrameLayout root, View view, float x, float y, float width, float height) {
        root.addView(view, psdFrame(x, y, width, height));
    }

    private FrameLayout.LayoutParams psdFrame(float x, float y, float width, float height) {
        // Every positioned child uses top-left gravity with margins, so x and y are offsets from
        // the parent's top-left corner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(psd(width), psd(height), Gravity.LEFT | Gravity.TOP);
        params.leftMargin = psd(x);
        params.topMargin = psd(y);
        return params;
    }

    private int psd(float valuePx) {
        // Divides by 3 to get dp at the design width, then scales to the real width. Example: at a
        // scale of 0.96, 1125 becomes 360 dp, the full width of a 360 dp screen.
        return AndroidUtilities.dp((valuePx / 3.0f) * scaleFactor);
    }

    private void applyCutoutContentTopInset(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        // The listener sets the scroll view's top margin to the cutout inset and passes the insets
        // on unchanged. Layout params are only set again when the margin actually changes.
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            int top = getCutoutContentTopInset(insets);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
            if (params.topMargin != top) {
                params.topMargin = top;
                v.setLayoutParams(params);
            }
            return insets;
        });
        // Posting requestApplyInsets makes the listener run once the view is attached.
        view.post(view::requestApplyInsets);
    }

    /**
     * Returns zero unless the display reports a top cutout. Otherwise it takes the larger of the
     * cutout and status-bar heights, subtracts 16 dp and floors at zero. Example at density 3: a
     * cutout of 80 px and a status bar of 96 px give 96 − 48 = 48 px.
     */
    private int getCutoutContentTopInset(WindowInsets insets) {
        int topCutout = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
            topCutout = insets.getDisplayCutout().getSafeInsetTop();
        }
        if (topCutout <= 0) {
            return 0;
        }
        int systemTop;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30, the status-bar height is read even while the bar is hidden, and this
            // window does hide it.
            systemTop = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()).top;
        } else {
            systemTop = insets.getSystemWindowInsetTop();
        }
        return Math.max(0, Math.max(topCutout, systemTop) - AndroidUtilities.dp(AUTH_CONTENT_TOP_PULL_DP));
    }

    private float sf(float valuePx) {
        // Scales a text size by the same width ratio used for layout positions.
        return valuePx * scaleFactor;
    }

    private int forgotBackgroundRes() {
        // Chooses the s3 background for one start state, s2 for the other, and s1 otherwise.
        // forgotBrandLogoRes below makes the same choice.
        if (StringDecoder._se_v1("").intern().equals(initialForgotState)) {
            return R.drawable.im_forgot_s3_001_page_background;
        }
        if (StringDecoder._se_v1("").intern().equals(initialForgotState)) {
            return R.drawable.im_forgot_s2_001_page_background;
        }
        return R.drawable.im_forgot_s1_001_page_background;
    }

    private int forgotBrandLogoRes() {
        if (StringDecoder._se_v1("").intern().equals(initialForgotState)) {
            return R.drawable.im_forgot_s3_009_brand_logo;
        }
        if (StringDecoder._se_v1("").intern().equals(initialForgotState)) {
            return R.drawable.im_forgot_s2_009_brand_logo;
        }
        return R.drawable.im_forgot_s1_009_brand_logo;
    }

    /**
     * Returns the error-state drawable only when the start state equals the one state tested here,
     * and the normal drawable in every other case.
     */
    private int forgotResetRes(int stateRes, int errorStateRes) {
        return StringDecoder._se_v1("").intern().equals(initialForgotState)
                ? errorStateRes
                : stateRes;
    }

    /**
     * Every step change also clears the password mismatch error, including the change made in
     * onCreate.
     */
    private void updateStep(int step) {
        currentStep = step;
        if (verifyStepLayout != null) {
            verifyStepLayout.setVisibility(step == STEP_VERIFY ? View.VISIBLE : View.GONE);
        }
        if (resetStepLayout != null) {
            resetStepLayout.setVisibility(step == STEP_RESET ? View.VISIBLE : View.GONE);
        }
        updateBackButtonState(step);
        setPasswordMismatchError(false);
    }

    private void updateBackButtonState(int step) {
        // Returns until the back-button views exist, because updateStep can be called before they
        // are built.
        if (backButtonSkin == null || backButtonText == null || backButtonHitArea == null) {
            return;
        }
        // The verify step uses a 305-pixel skin and the reset step a 198-pixel one, and the hit
        // area is resized with the skin. Both text frames keep their centre line at 148.5, the
        // same as the 57-pixel frame built at 120.
        if (step == STEP_VERIFY) {
            backButtonSkin.setImageResource(R.drawable.im_forgot_s1_002_back_login_skin);
            backArrowIcon.setImageResource(R.drawable.im_forgot_s1_003_back_arrow_icon);
            backButtonText.setText(StringDecoder._se_v1("").intern());
            setPsdFrame(backButtonSkin, 62, 103, 305, 92);
            setPsdFrame(backButtonText, 121, 108.5f, 236, 80);
            setPsdFrame(backButtonHitArea, 62, 103, 305, 92);
        } else {
            backButtonSkin.setImageResource(forgotResetRes(R.drawable.im_forgot_s2_002_back_skin, R.drawable.im_forgot_s3_002_back_skin));
            backArrowIcon.setImageResource(forgotResetRes(R.drawable.im_forgot_s2_003_back_arrow_icon, R.drawable.im_forgot_s3_003_back_arrow_icon));
            backButtonText.setText(StringDecoder._se_v1("").intern());
            setPsdFrame(backButtonSkin, 62, 103, 198, 92);
            setPsdFrame(backButtonText, 121, 108.5f, 115, 80);
            setPsdFrame(backButtonHitArea, 62, 103, 198, 92);
        }
    }

    private void setPsdFrame(View view, float x, float y, float width, float height) {
        if (view != null) {
            view.setLayoutParams(psdFrame(x, y, width, height));
        }
    }

    private void handleBackAction() {
        // Ignored while a reset request is in flight, so the screen cannot change under a response
        // that is still pending.
        if (resetRequestToken != 0) {
            return;
        }
        newPasswordInput.setText("");
        confirmPasswordInput.setText("");
        setPasswordMismatchError(false);
        // From the reset step, back returns to verify and empties the code but keeps
        // challengePhone, so the same challenge can take a new code. On the verify step, or when
        // the outcome is unknown, it opens GatLoginActivity; CLEAR_TOP with SINGLE_TOP reuses an
        // existing instance in the task and drops the activities above it.
        if (currentStep == STEP_RESET && !resetOutcomeUnknown) {
            codeInput.setText("");
            updateStep(STEP_VERIFY);
        } else {
            Intent intent = new Intent(this, GatLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    private void goResetStep() {
        String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        // A bad phone shows its own modal here, while validateCodeReady shows its own modal for
        // each failure it finds.
        if (!validatePhone(phone)) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        if (!validateCodeReady(formatPhone(phone), code)) {
            return;
        }
        // Hides the keyboard before the step switch so it does not stay up over the password
        // fields.
        AndroidUtilities.hideKeyboard(phoneInput);
        AndroidUtilities.hideKeyboard(codeInput);
        updateStep(STEP_RESET);
    }

    /**
     * Turns the error on or off for both password fields together and swaps both eye icons. The
     * error icons move 5 source pixels left, and the confirm icon also moves 4 pixels up.
     */
    private void setPasswordMismatchError(boolean enabled) {
        passwordMismatchError = enabled;
        setFieldError(newPasswordField, enabled);
        setFieldError(confirmPasswordField, enabled);
        if (newPasswordEye != null) {
            newPasswordEye.setImageResource(enabled ? R.drawable.im_forgot_s3_013_new_eye_error_icon : R.drawable.im_forgot_s2_013_new_eye_icon);
setPsdFrame(newPasswordEye, enabled ? 895 : 900, 859, 108, 82);
        }
        if (confirmPasswordEye != null) {
            confirmPasswordEye.setImageResource(enabled ? R.drawable.im_forgot_s3_007_confirm_eye_error_icon : R.drawable.im_forgot_s2_007_confirm_eye_icon);
setPsdFrame(confirmPasswordEye, enabled ? 895 : 900, enabled ? 1152 : 1156, 108, 82);
        }
    }

    private void setFieldError(ForgotField field, boolean error) {
        if (field == null) {
            return;
        }
        field.hasError = error;
        field.errorText.setVisibility(error ? View.VISIBLE : View.GONE);
        // While in error the editor is GONE and the error text stands in its place. The eye
        // toggles, focus and typing handlers clear the error.
        field.input.setVisibility(error ? View.GONE : View.VISIBLE);
        updateFieldHint(field);
    }

    /**
     * Toggling first clears any mismatch error, so the editor becomes visible again before masking
     * changes.
     */
    private void toggleNewPasswordVisibility() {
        if (newPasswordField != null && newPasswordField.hasError) {
            setPasswordMismatchError(false);
        }
        isNewPasswordVisible = !isNewPasswordVisible;
        // The cursor is saved and restored after the transformation changes, clamped to 0..length.
        // This also covers getSelectionStart returning -1 when there is no selection.
        int start = newPasswordInput.getSelectionStart();
        newPasswordInput.setTransformationMethod(isNewPasswordVisible ? null : PasswordTransformationMethod.getInstance());
        newPasswordInput.setSelection(Math.max(0, Math.min(start, newPasswordInput.length())));
    }

    private void toggleConfirmPasswordVisibility() {
        if (confirmPasswordField != null && confirmPasswordField.hasError) {
            setPasswordMismatchError(false);
        }
        isConfirmPasswordVisible = !isConfirmPasswordVisible;
        int start = confirmPasswordInput.getSelectionStart();
        confirmPasswordInput.setTransformationMethod(isConfirmPasswordVisible ? null : PasswordTransformationMethod.getInstance());
        confirmPasswordInput.setSelection(Math.max(0, Math.min(start, confirmPasswordInput.length())));
    }

    private void confirmResetPassword() {
        // Refused while a request is pending, after an unknown outcome, or after a success that is
        // waiting for the modal to close.
        if (resetRequestToken != 0 || resetOutcomeUnknown || resetSuccessPending) {
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        // Passwords are not trimmed, so leading and trailing spaces count.
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // A bad phone or code sends the user back to the verify step, where those fields are.
        if (!validatePhone(phone)) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            updateStep(STEP_VERIFY);
            return;
        }
        String fullPhone = formatPhone(phone);
        if (!validateCodeReady(fullPhone, code)) {
            updateStep(STEP_VERIFY);
            return;
        }
        if (TextUtils.isEmpty(newPassword)) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        // The limit counts UTF-8 bytes, not characters. "abc123" is 6 bytes and passes, while
        // seven three-byte characters make 21 bytes and fail.
        int passwordBytes = newPassword.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
        if (passwordBytes < 6 || passwordBytes > 20) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        // A mismatch shows the inline error on both fields instead of a modal.
        if (!newPassword.equals(confirmPassword)) {
            setPasswordMismatchError(true);
            return;
        }
        AndroidUtilities.hideKeyboard(newPasswordInput);
        AndroidUtilities.hideKeyboard(confirmPasswordInput);

        // The button stays disabled while authorizing, and the callback re-enables it before
        // deciding what to do.
        confirmButton.setEnabled(false);
        authSecurity.authorize(fullPhone, StringDecoder._se_v1("").intern(), code, (authKey, authDetail, hashSalt) -> {
            resetConfirmButton();
            // The result is dropped when authorization returns no key, or when the phone field no
            // longer holds the number the request was made for. Otherwise the key is hashed with
            // the returned salt and sent in place of the raw code.
            if (authKey == null || !fullPhone.equals(formatPhone(phoneInput.getText().toString().trim()))) {
                return;
            }
            submitResetPassword(fullPhone, GatGoogleLogin.hash(authKey, hashSalt), newPassword);
        });
    }

    private void requestSmsCode() {
        // Blocked while a request is running, during the cooldown, and after an unknown outcome.
        if (requestingCode || SystemClock.elapsedRealtime() < codeDeadline || resetOutcomeUnknown) {
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        if (!validatePhone(phone)) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        String fullPhone = formatPhone(phone);
        // Marks the request as in flight and refreshes the button before calling out, so a second
        // tap is refused.
        requestingCode = true;
        updateCodeButton();
        authSecurity.requestCode(fullPhone, StringDecoder._se_v1("").intern(), (ok, timeout) -> {
            requestingCode = false;
            updateCodeButton();
            // Only success for the number still in the field starts the challenge. Example: a
            // timeout of 60 gives a 60000 ms cooldown, and a timeout of 0 or less still gives 1
            // second.
            if (ok && fullPhone.equals(formatPhone(phoneInput.getText().toString().trim()))) {
                challengePhone = fullPhone;
                codeInput.setText("");
                codeDeadline = SystemClock.elapsedRealtime() + Math.max(1, timeout) * 1000L;
                startCodeCountdown();
            }
        });
    }

    private void startCodeCountdown() {
        // Cancels the previous chain so that only one countdown ticks at a time.
        if (codeCountdownRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(codeCountdownRunnable);
        }
        // Each tick updates the button and posts itself again one second later until the deadline
        // passes. The last tick runs at or after the deadline and re-enables the button.
        codeCountdownRunnable = () -> {
            updateCodeButton();
            if (SystemClock.elapsedRealtime() < codeDeadline) {
                AndroidUtilities.runOnUIThread(codeCountdownRunnable, 1000);
            }
        };
        codeCountdownRunnable.run();
    }

    private void updateCodeButton() {
        if (getCodeButton == null) {
            return;
        }
        // Rounds the remaining time up to whole seconds: 1500 ms gives 2 and 1 ms gives 1.
        // Math.max turns any time at or past the deadline into 0.
        int seconds = (int) Math.max(0, (codeDeadline - SystemClock.elapsedRealtime() + 999) / 1000);
        getCodeButton.setEnabled(!requestingCode && seconds == 0 && !resetOutcomeUnknown);
        // Shows the requesting label while a request runs, the seconds with a suffix during
        // cooldown, and the default label otherwise.
        getCodeButton.setText(requestingCode ? StringDecoder._se_v1("").intern() : (seconds > 0 ? seconds + StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()));
    }

    private void hideModal() {
        // Read before the fade starts, so the end action uses the value from the moment of hiding.
        boolean shouldFinish = resetSuccessPending;
        modalOverlay.animate()
                .alpha(0f)
                .setDuration(200)
                .withEndAction(() -> {
                    modalOverlay.setVisibility(View.GONE);
                    if (shouldFinish) {
                        resetSuccessPending = false;
                        finish();
                    }
                })
                .start();
        // The panel shrinks to 95 percent and fades out, and showModal restores scale and alpha
        // when it is shown again.
        modalPanel.animate().scaleX(0.95f).scaleY(0.95f).alpha(0f).setDuration(200).start();
    }

    private void resetConfirmButton() {
        // Keeps the password inputs disabled once the outcome is unknown. The confirm button is
        // always re-enabled here, so callers that need it locked call markResetOutcomeUnknown
        // afterwards.
        newPasswordInput.setEnabled(!resetOutcomeUnknown);
        confirmPasswordInput.setEnabled(!resetOutcomeUnknown);
        if (confirmButton != null) {
            confirmButton.setEnabled(true);
            confirmButton.setText(StringDecoder._se_v1("").intern());
        }
    }

    private void markResetOutcomeUnknown() {
        // Clears and locks the password form, and the flag also blocks code requests and further
        // submits.
        resetOutcomeUnknown = true;
        newPasswordInput.setText("");
        confirmPasswordInput.setText("");
        newPasswordInput.setEnabled(false);
        confirmPasswordInput.setEnabled(false);
        confirmButton.setEnabled(false);
        confirmButton.setText(StringDecoder._se_v1("").intern());
        showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
    }

    private void clearResetTimeout() {
        if (resetTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(resetTimeoutRunnable);
            resetTimeoutRunnable = null;
        }
        // Zeroing the id marks that no request is pending, and it makes the stale-response and
        // timeout checks fail for the old request.
        resetRequestToken = 0;
    }

    private void showModal(String title, String content) {
        modalTitle.setText(title);
        modalContent.setText(content);
        // The overlay is made visible before the fade-in so the animation can be seen.
        modalOverlay.setVisibility(View.VISIBLE);
        modalOverlay.animate().alpha(1f).setDuration(200).start();
        modalPanel.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(200).start();
    }

    private boolean validatePhone(String phone) {
        // Requires exactly 11 characters and a match against a fixed pattern.
        return !TextUtils.isEmpty(phone) && phone.length() == 11 && phone.matches(StringDecoder._se_v1("").intern());
    }

    private boolean validateCodeReady(String fullPhone, String code) {
        // The code counts as ready only if it was requested for this exact formatted phone and the
        // flow is still active. It must then be non-empty and match a pattern, and each failure
        // shows its own modal.
        if (!fullPhone.equals(challengePhone) || !authSecurity.hasFlow(fullPhone, StringDecoder._se_v1("").intern())) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return false;
        }
        if (TextUtils.isEmpty(code)) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return false;
        }
        if (!code.matches(StringDecoder._se_v1("").intern())) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return false;
        }
        return true;
    }

    private String formatPhone(String phone) {
        // Prepends a fixed prefix to the 11-character number. Every phone comparison in this class
        // uses this formatted form.
        return new StringBuilder(StringDecoder._se_v1("").intern()).append(phone).toString();
    }

    private void submitResetPassword(String phone, String codeHash, String newPassword) {
        if (resetRequestToken != 0) {
            return;
        }
        // Locks the button and both password inputs until the response or the timeout arrives.
        confirmButton.setEnabled(false);
        confirmButton.setText(StringDecoder._se_v1("").intern());
        newPasswordInput.setEnabled(false);
        confirmPasswordInput.setEnabled(false);
        TLRPC.TL_auth_resetPasswordByCode rpc = new TLRPC.TL_auth_resetPasswordByCode();
        rpc.phone_number = phone;
        // The code field carries the hashed authorization key, not the code the user typed.
        rpc.phone_code = codeHash;
        rpc.new_password = newPassword;
        // The one-element array lets the timeout and the response callback, both created before
        // sendRequest returns, read the id stored in token[0] afterwards. Each compares it with
        // resetRequestToken, so a response after the timeout, or a timeout after the response, is
        // ignored.
        int[] token = new int[1];
        startResetTimeout(token);
        resetRequestToken = token[0] = org.telegram.tgnet.ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(rpc, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (resetRequestToken != token[0]) {
                return;
            }
            // The timeout and id are cleared first, so the handlers below and any later tap see no
            // pending request.
            clearResetTimeout();
            resetConfirmButton();
            if (error != null) {
                handleResetPasswordError(error);
            } else if (response instanceof TLRPC.TL_auth_authorization) {
                resetSuccessPending = true;
                newPasswordInput.setText("");
                confirmPasswordInput.setText("");
                invalidateCode();
                showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            } else {
                // Any other kind of response leaves the reset outcome unknown.
                markResetOutcomeUnknown();
            }
        }), org.telegram.tgnet.ConnectionsManager.RequestFlagWithoutLogin | org.telegram.tgnet.ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void startResetTimeout(int[] token) {
        // Any earlier timeout is cancelled first. This also zeroes the id, which
        // submitResetPassword sets again once sendRequest returns.
        clearResetTimeout();
        resetTimeoutRunnable = () -> {
            // Does nothing if the request already finished or has been replaced by another one.
            if (resetRequestToken != token[0] || resetRequestToken == 0) {
                return;
            }
            // After 20 seconds the request is cancelled and the form is locked as unknown rather
            // than reported as failed.
            org.telegram.tgnet.ConnectionsManager.getInstance(UserConfig.selectedAccount).cancelRequest(resetRequestToken, false);
            clearResetTimeout();
            resetConfirmButton();
            markResetOutcomeUnknown();
        };
        AndroidUtilities.runOnUIThread(resetTimeoutRunnable, 20000);
    }

    private void invalidateCode() {
        // Ends the code flow in GatAuthSecurity and forgets the phone it was for, so the code step
        // has to start again.
        authSecurity.invalidate();
        requestingCode = false;
        challengePhone = "";
        if (codeInput != null) {
            codeInput.setText("");
        }
        updateCodeButton();
    }

    private void handleResetPasswordError(TLRPC.TL_error error) {
        // A null text becomes an empty string so the string checks that follow cannot throw.
        String text = error.text == null ? "" : error.text;
        // GatAuthSecurity handles the error first; when it does, the user goes back to the verify
        // step with no further message.
        if (authSecurity.showError(text)) {
            updateStep(STEP_VERIFY);
            return;
        }
        String title = StringDecoder._se_v1("").intern();
        // The text is checked against fixed fragments in order, and the first match wins. Some
        // cases drop the code challenge and return to verify, and others only show a message while
        // staying on the reset step.
        if (text.startsWith(StringDecoder._se_v1("").intern())
                || text.equals(StringDecoder._se_v1("").intern())) {
            invalidateCode();
            updateStep(STEP_VERIFY);
            showModal(title, GatAuthSecurity.errorMessage(text));
        } else if (text.contains(StringDecoder._se_v1("").intern())) {
            showModal(title, StringDecoder._se_v1("").intern());
        } else if (text.contains(StringDecoder._se_v1("").intern())) {
            invalidateCode();
            updateStep(STEP_VERIFY);
            showModal(title, StringDecoder._se_v1("").intern());
        } else if (text.contains(StringDecoder._se_v1("").intern())) {
            // Clears only the code field and keeps challengePhone, so a new code can be entered
            // without requesting another.
            codeInput.setText("");
            updateStep(STEP_VERIFY);
            showModal(title, StringDecoder._se_v1("").intern());
        } else if (text.contains(StringDecoder._se_v1("").intern())
                || text.contains(StringDecoder._se_v1("").intern())) {
            invalidateCode();
            updateStep(STEP_VERIFY);
            showModal(title, StringDecoder._se_v1("").intern());
        } else if (text.contains(StringDecoder._se_v1("").intern())
                || text.contains(StringDecoder._se_v1("").intern())) {
            showModal(title, StringDecoder._se_v1("").intern());
        } else if (text.startsWith(StringDecoder._se_v1("").intern())) {
            showModal(title, StringDecoder._se_v1("").intern());
        } else {
            // Any other error leaves the result of the reset unknown.
            markResetOutcomeUnknown();
        }
    }

}
