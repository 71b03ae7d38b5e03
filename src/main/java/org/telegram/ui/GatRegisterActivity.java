/*
 * Builds a sign-up screen out of cut image assets placed at fixed design-pixel positions, collects
 * a nickname, phone, verification code, password and invite code, and registers the user. Every
 * view is positioned through psd and psdFrame, which read scaleFactor, so that value must be
 * computed before any view is built. The get-code button asks GatAuthSecurity for a code and then
 * runs a one-second countdown. The submit button validates the fields, calls
 * authSecurity.authorize, and then sends TL_auth_signUpByPassword under a 20-second timeout;
 * registerRequestToken ties each callback to the request that is still current. A
 * TL_auth_authorization reply stores the user for the selected account and restarts
 * LaunchActivity, while an intent extra chooses between two drawable sets through
 * registerHandoffRes.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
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
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.GatNetworkRepairDialog;
import org.telegram.ui.Components.LayoutHelper;

public class GatRegisterActivity extends Activity {

    /**
     * Reference width in dp; updateScaleFactor divides the real screen width by it, so a
     * 411dp-wide screen gives a scaleFactor of 411 / 375 ≈ 1.096.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int DESIGN_HEIGHT_DP = 812;
    /**
     * Each name gives a size in design pixels and each value is that size divided by 3, so 72
     * design px becomes 24sp; sf() then scales the value with the screen width.
     */
    private static final float REGISTER_TEXT_72_SP = 24.0f;
    private static final float REGISTER_TEXT_60_SP = 20.0f;
    private static final float REGISTER_TEXT_48_SP = 16.0f;
    private static final float REGISTER_TEXT_36_SP = 12.0f;
    private static final int TEXT_WEIGHT_REGULAR = 0;
    private static final int TEXT_WEIGHT_MEDIUM = 1;
    private static final int TEXT_WEIGHT_BOLD = 2;
    private static final int TEXT_WEIGHT_HEAVY = 3;
    /**
     * Subtracted from the top inset in getCutoutContentTopInset, so the content sits 16dp higher
     * than the cutout or status-bar edge, and never goes below zero.
     */
    private static final int AUTH_CONTENT_TOP_PULL_DP = 16;
    /**
     * Heights in design pixels of the tappable core of a control, shorter than its 158 px skin, so
     * the input or button covers only the middle band of the artwork.
     */
    private static final float REGISTER_SUBMIT_BUTTON_CORE_HEIGHT_PX = 136.0f;
    private static final float REGISTER_INPUT_CORE_HEIGHT_PX = 136.0f;
    private static final float REGISTER_CODE_BUTTON_CORE_HEIGHT_PX = 68.0f;
    private static final float REGISTER_CODE_BUTTON_CORE_OFFSET_Y_PX = 6.0f;
    private static final String DEFAULT_REGISTER_CODE = "123456";
    private static final String EXTRA_REGISTER_STATE = "";
    private static final String STATE_REGISTER_REQUIRED_ERROR = "";
    private static final String STATE_REGISTER_EMPTY = "";

    private EditText nickInput;
    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private EditText inviteInput;
    private TextView getCodeButton;
    private ImageView getCodeSkinView;
    private FrameLayout modalOverlay;
    private LinearLayout modalPanel;
    private TextView modalTitle;
    private TextView modalContent;
    private TextView modalConfirmButton;

    private RegisterField nickField;
    private RegisterField phoneField;
    private RegisterField codeField;
    private RegisterField passwordField;
    private RegisterField inviteField;
    private Runnable countdownRunnable;
    private ImageView eyeButton;
    private ScrollView registerScrollView;
    private ImageView submitButtonSkin;
    private TextView submitButton;
    private LinearLayout agreementLayout;
    private ImageView agreementImageView;
    private View agreementCheckMark;
    /**
     * Created together with the activity and closed first thing in onDestroy; it serves both the
     * code request and the authorize step.
     */
    private final GatAuthSecurity authSecurity = new GatAuthSecurity(this);
    /**
     * The account whose ConnectionsManager onResume unpaused, or -1 when none is. onPause uses it
     * so it pauses the same account even if UserConfig.selectedAccount changed in between.
     */
    private int resumedConnectionAccount = -1;
    /**
     * Pending 20-second guard for the sign-up request; clearRegisterTimeout removes it and sets it
     * back to null.
     */
    private Runnable registerTimeoutRunnable;

    /**
     * Seconds left before another code may be requested; sendCode returns at once while it is
     * above zero.
     */
    private int countdown = 0;
    /**
     * Id of the sign-up request in flight, or 0 when there is none. The response callback and the
     * timeout both compare against it, so once it is cleared or replaced they do nothing.
     */
    private int registerRequestToken = 0;
    /**
     * True from the moment sendCode fires a request until its callback runs; it blocks repeated
     * taps during that time.
     */
    private boolean requestingCode = false;
    private boolean isPasswordVisible = false;
    private boolean isAgreementChecked = false;
    /**
     * Set once in onCreate before any view exists. When true, registerHandoffRes picks the second
     * drawable set and all fields start in the error state.
     */
    private boolean usingRegisterRequiredErrorHandoff = false;
    /**
     * Ratio of the screen width to the 375dp design width, applied by psd() to positions and by
     * sf() to text sizes.
     */
    private float scaleFactor = 1.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here: the window is set up before content is attached, and scaleFactor and
        // the hand-off flag are resolved before the views are built, because psd() and
        // registerHandoffRes read them during building. handleIntentParams runs after building
        // because it writes into phoneInput.
        configureCutAssetWindow();
        updateScaleFactor();
        resolveInitialRegisterState();

        FrameLayout root = new FrameLayout(this);
        buildCutAssetRegisterView(root);
        buildModalOverlay(root);
        setContentView(root);
        configureKeyboardAwareScrolling(root);
        handleIntentParams();
        maybeApplyDebugDynamicQaState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The account is stored so that onPause pauses the same ConnectionsManager this call
        // resumed.
        resumedConnectionAccount = UserConfig.selectedAccount;
        ConnectionsManager.getInstance(resumedConnectionAccount).setAppPaused(false, false);
    }

    @Override
    protected void onPause() {
        // Pauses only when onResume recorded an account. Resetting the field to -1 stops a second
        // onPause from pausing it again.
        if (resumedConnectionAccount >= 0) {
            ConnectionsManager.getInstance(resumedConnectionAccount).setAppPaused(true, false);
            resumedConnectionAccount = -1;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        authSecurity.close();
        super.onDestroy();
        // Removes a pending countdown tick so it cannot update the button after the activity is
        // gone.
        if (countdownRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(countdownRunnable);
            countdownRunnable = null;
        }
        // A nonzero token means a sign-up request is still in flight. It is cancelled, and
        // clearRegisterTimeout also drops the timeout and resets the token to 0.
        if (registerRequestToken != 0) {
            ConnectionsManager.getInstance(UserConfig.selectedAccount).cancelRequest(registerRequestToken, false);
            clearRegisterTimeout();
        }
        countdown = 0;
        if (getCodeButton != null) {
            getCodeButton.setEnabled(true);
            setCodeCountdownActive(false);
        }
        AndroidUtilities.hideKeyboard(nickInput);
    }

    /**
     * Adjust-resize applies on every version. From API 30 the IME inset is also read so the scroll
     * view's bottom margin can follow the keyboard height; on older versions the method returns
     * after setting the resize mode.
     */
    private void configureKeyboardAwareScrolling(FrameLayout root) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // The IME inset is used only while the keyboard is visible; otherwise 0 is passed,
            // which restores the full viewport and scrolls back to the top.
            int keyboardHeight = insets.isVisible(WindowInsets.Type.ime())
                    ? insets.getInsets(WindowInsets.Type.ime()).bottom
                    : 0;
            updateRegisterViewportForKeyboard(keyboardHeight);
            return insets;
        });
        // Posting the request makes the listener run once after the first layout, so the starting
        // state is applied without waiting for a keyboard change.
        root.post(root::requestApplyInsets);
    }

    /**
     * Makes the window fullscreen and lets it draw into a short-edge display cutout, sets the bar
     * colours, and clears the light-bar flags so the system icons draw light over the dark bars.
     */
    private void configureCutAssetWindow() {
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        }
        window.setStatusBarColor(0xFF2F3BE1);
        window.setNavigationBarColor(0xFF000000);
        int flags = window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // The light navigation-bar flag exists only from API 26, so older versions clear just the
        // status-bar flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Adds every element to one FrameLayout using design rectangles (x, y, width, height in 3x
     * pixels). The order of addView calls sets the drawing order: each skin image goes in before
     * the text, input or hit area that sits on top of it.
     */
    private void buildCutAssetRegisterView(FrameLayout root) {
        root.setFocusableInTouchMode(true);

        ImageView background = createPsdImage(registerHandoffRes(
                R.drawable.im_register_s1_020_page_background,
                R.drawable.im_register_s2_020_page_background));
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        root.addView(background, LayoutHelper.createFrame(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        registerScrollView = new ScrollView(this);
        registerScrollView.setFillViewport(true);
        registerScrollView.setClipToPadding(false);
        registerScrollView.setVerticalScrollBarEnabled(false);
        registerScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(registerScrollView, LayoutHelper.createFrame(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        applyCutoutContentTopInset(registerScrollView);

        FrameLayout content = new FrameLayout(this);
        int windowHeight = getResources().getDisplayMetrics().heightPixels;
        // The page is at least the full 2436-design-pixel height (812dp × 3) after scaling, or the
        // window height if that is taller. With scaleFactor 1 that is psd(2436) = dp(812), so
        // short screens scroll rather than squeeze the layout.
        int contentHeight = Math.max(windowHeight, psd(2436));
        registerScrollView.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                contentHeight));

        addPsdImage(content, registerHandoffRes(
                R.drawable.im_register_s1_001_back_button_skin,
                R.drawable.im_register_s2_001_back_button_skin), 81, 107, 305, 92);
        addPsdImage(content, registerHandoffRes(
                R.drawable.im_register_s1_002_back_arrow_icon,
                R.drawable.im_register_s2_002_back_arrow_icon), 92, 131, 34, 46);
        addPsdText(content, StringDecoder.decodeString("").intern(),
                140, 124, 236, 57, REGISTER_TEXT_60_SP, 0xFF000000, TEXT_WEIGHT_BOLD, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // A blank, clickable view laid over the same rectangle as the back skin, so a tap anywhere
        // on the skin closes the screen.
        TextView backTextButton = createTransparentHitText();
        addPsdChild(content, backTextButton, 81, 107, 305, 92);
        backTextButton.setOnClickListener(v -> finish());

        addPsdText(content, StringDecoder.decodeString("").intern(), 81, 274, 357, 70, REGISTER_TEXT_72_SP, 0xFFFFFFFF, TEXT_WEIGHT_HEAVY, Gravity.LEFT | Gravity.CENTER_VERTICAL);

        addPsdImage(content, registerHandoffRes(
                R.drawable.im_register_s1_009_nick_icon,
                R.drawable.im_register_s2_009_nick_icon), 101, 687, 42, 47);
        addPsdText(content, StringDecoder.decodeString("").intern(),
                193, 688, 238, 46, REGISTER_TEXT_48_SP, 0xFFFFFFFF, TEXT_WEIGHT_BOLD, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Fields are created in a different order from where they appear; only the y values place
        // them on screen: invite at 489, nick at 772, phone at 1056, password at 1339 and code at
        // 1622.
        nickField = createRegisterField(content, registerHandoffRes(
                R.drawable.im_register_s1_003_nick_input_skin,
                R.drawable.im_register_s2_003_nick_input_skin), StringDecoder.decodeString("").intern(),
                62, 772, 1020, 158, 126, 818, 190, 46, 130, 818, 283, 46,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 820);
        nickInput = nickField.input;

        addPsdImage(content, registerHandoffRes(
                R.drawable.im_register_s1_010_phone_icon,
                R.drawable.im_register_s2_010_phone_icon), 97, 969, 55, 54);
        addPsdText(content, StringDecoder.decodeString("").intern(),
                193, 974, 285, 46, REGISTER_TEXT_48_SP, 0xFFFFFFFF, TEXT_WEIGHT_BOLD, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        phoneField = createRegisterField(content, registerHandoffRes(
                R.drawable.im_register_s1_004_phone_input_skin,
                R.drawable.im_register_s2_004_phone_input_skin), StringDecoder.decodeString("").intern(),
                62, 1056, 1020, 158, 126, 1101, 390, 47, 130, 1100, 283, 46,
                InputType.TYPE_CLASS_PHONE, 820);
        phoneInput = phoneField.input;

        addPsdImage(content, registerHandoffRes(
                R.drawable.im_register_s1_011_code_icon,
                R.drawable.im_register_s2_011_code_icon), 97, 1538, 69, 54);
        addPsdText(content, StringDecoder.decodeString("").intern(),
                194, 1541, 141, 46, REGISTER_TEXT_48_SP, 0xFFFFFFFF, TEXT_WEIGHT_BOLD, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        codeField = createRegisterField(content, registerHandoffRes(
                R.drawable.im_register_s1_005_code_input_skin,
                R.drawable.im_register_s2_005_code_input_skin), StringDecoder.decodeString("").intern(),
                62, 1622, 1020, 158, 126, 1667, 381, 47, 130, 1664, 283, 46,
                InputType.TYPE_CLASS_NUMBER, 620);
        codeInput = codeField.input;
        // The send-code skin is 94 design px tall at y 1645. The clickable label over it starts 6
        // px lower and uses the 68 px core height, so its text is centred on the skin.
        getCodeSkinView = addPsdImage(content, registerHandoffRes(
                        R.drawable.im_register_s1_014_send_code_skin,
                        R.drawable.im_register_s2_014_send_code_skin),
                794, 1645, 242, 94);
        getCodeButton = createCodeButton();
        getCodeButton.setFontFeatureSettings(StringDecoder.decodeString("").intern());
        getCodeButton.setText(StringDecoder.decodeString("").intern());
        getCodeButton.setOnClickListener(v -> sendCode());
        addPsdChild(content, getCodeButton, 794, 1651, 242, REGISTER_CODE_BUTTON_CORE_HEIGHT_PX);

        addPsdImage(content, registerHandoffRes(
                R.drawable.im_register_s1_012_password_icon,
                R.drawable.im_register_s2_012_password_icon), 108, 1256, 48, 56);
        addPsdText(content, StringDecoder.decodeString("").intern(),
                193, 1257, 190, 47, REGISTER_TEXT_48_SP, 0xFFFFFFFF, TEXT_WEIGHT_BOLD, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        passwordField = createRegisterField(content, registerHandoffRes(
                R.drawable.im_register_s1_006_password_input_skin,
                R.drawable.im_register_s2_006_password_input_skin), StringDecoder.decodeString("").intern(),
                62, 1339, 1020, 158, 126, 1384, 333, 47, 130, 1383, 283, 46,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 720);
        passwordInput = passwordField.input;
        // The transformation is set explicitly so the text starts masked. The default typeface
        // replaces the bold one set in createRegisterEditText, so this field alone is not drawn
        // bold.
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordInput.setTypeface(Typeface.DEFAULT);
        // The eye sits at y 1367 in the error variant and at 1377 otherwise; setFieldError moves
        // it between these same two positions.
        eyeButton = addPsdImage(content, registerHandoffRes(
                R.drawable.im_register_s1_015_eye_icon,
                R.drawable.im_register_s2_015_eye_icon), 894, usingRegisterRequiredErrorHandoff ? 1367 : 1377, 111, 81);
        eyeButton.setOnClickListener(v -> togglePasswordVisibility());

        addPsdImage(content, registerHandoffRes(
                R.drawable.im_register_s1_013_invite_icon,
                R.drawable.im_register_s2_013_invite_icon), 112, 405, 62, 55);
        addPsdText(content, StringDecoder.decodeString("").intern(),
                194, 410, 141, 46, REGISTER_TEXT_48_SP, 0xFFFFFFFF, TEXT_WEIGHT_BOLD, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        inviteField = createRegisterField(content, registerHandoffRes(
                R.drawable.im_register_s1_007_invite_input_skin,
                R.drawable.im_register_s2_007_invite_input_skin), StringDecoder.decodeString("").intern(),
                62, 489, 1020, 158, 126, 536, 285, 46, 130, 533, 283, 46,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 820);
        inviteInput = inviteField.input;
        // setRawInputType brings up the numeric keyboard but keeps the text key listener that
        // setInputType installed, so non-digits typed on a hardware keyboard or pasted in are
        // still accepted.
        inviteInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        agreementImageView = addPsdImage(content, registerHandoffRes(
                        R.drawable.im_register_s1_008_agreement_checkbox,
                        R.drawable.im_register_s2_008_agreement_checkbox),
                220, 1829, 40, 40);
        TextView agreementText = addPsdText(content, StringDecoder.decodeString("").intern(),
                283, 1830, 628, 36, 14, 0xFFFFFFFF, TEXT_WEIGHT_HEAVY, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // GatAgreementActivity attaches its links to the agreement label.
        GatAgreementActivity.applyLinks(this, agreementText);
        // An empty clickable area, 50×43 design px, slightly larger than the 40×40 checkbox;
        // tapping it flips isAgreementChecked.
        agreementLayout = new LinearLayout(this);
        agreementLayout.setClickable(true);
        agreementLayout.setOnClickListener(v -> toggleAgreement());
        addPsdChild(content, agreementLayout, 220, 1829, 50, 43);
        // The tick view is added last so it draws over the checkbox. Because it is not clickable,
        // touches on it pass down to agreementLayout underneath.
        agreementCheckMark = createAgreementCheckMark();
        addPsdChild(content, agreementCheckMark, 220, 1829, 40, 40);

        submitButtonSkin = addPsdImage(content, registerHandoffRes(
                R.drawable.im_register_s1_016_submit_button_skin,
                R.drawable.im_register_s2_016_submit_button_skin), 339, 1939, 467, 158);
        submitButton = createSubmitButton();
        submitButton.setText(StringDecoder.decodeString("").intern());
        submitButton.setOnClickListener(v -> onNextPressed());
        addPsdChild(content, submitButton, 339, 1939, 467, REGISTER_SUBMIT_BUTTON_CORE_HEIGHT_PX);
        // In the required-error hand-off every field opens showing its error label, with its text
        // cleared and its hint hidden.
        if (usingRegisterRequiredErrorHandoff) {
            applyRequiredErrorVisualState();
        }
        // Sets the tick's visibility from isAgreementChecked, which is false at this point, so the
        // box starts empty.
        updateAgreementState();

        // Giving focus to the root keeps the first EditText from taking focus, so the keyboard
        // does not open when the screen appears.
        root.requestFocus();
    }

    /**
     * The overlay is added after the page, so it draws above it. It stays GONE until showModal and
     * darkens the page with black at alpha 0xB2, about 70%.
     */
    private void buildModalOverlay(FrameLayout root) {
        modalOverlay = new FrameLayout(this);
        modalOverlay.setBackgroundColor(0xB2000000);
        modalOverlay.setVisibility(View.GONE);
        root.addView(modalOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        modalPanel = new LinearLayout(this);
        modalPanel.setOrientation(LinearLayout.VERTICAL);
        modalPanel.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), 0xFFFFFFFF));
        modalPanel.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(24),
                AndroidUtilities.dp(24), AndroidUtilities.dp(24));
        modalOverlay.addView(modalPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ((ViewGroup.MarginLayoutParams) modalPanel.getLayoutParams()).leftMargin = AndroidUtilities.dp(40);
        ((ViewGroup.MarginLayoutParams) modalPanel.getLayoutParams()).rightMargin = AndroidUtilities.dp(40);

        modalTitle = new TextView(this);
        modalTitle.setText(StringDecoder.decodeString("").intern());
        modalTitle.setTextColor(0xFF333333);
        modalTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        modalTitle.setTypeface(Typeface.DEFAULT_BOLD);
        modalTitle.setGravity(Gravity.CENTER);
        modalPanel.addView(modalTitle, LayoutHelper.createLinear(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL, 0, 0, 0, 16));

        modalContent = new TextView(this);
        modalContent.setTextColor(0xFF666666);
        modalContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        modalContent.setGravity(Gravity.CENTER);
        modalContent.setLineSpacing(AndroidUtilities.dp(4), 1.0f);
        modalPanel.addView(modalContent, LayoutHelper.createLinear(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL, 0, 0, 0, 20));

        modalConfirmButton = new TextView(this);
        modalConfirmButton.setText(StringDecoder.decodeString("").intern());
        modalConfirmButton.setTextColor(0xFFFFFFFF);
        modalConfirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        modalConfirmButton.setGravity(Gravity.CENTER);
        modalConfirmButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), 0xFF2B3DDF));
        modalConfirmButton.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
        // The confirm button only closes the dialog; no caller is told that it was dismissed.
        modalConfirmButton.setOnClickListener(v -> hideModal());
        modalPanel.addView(modalConfirmButton, LayoutHelper.createLinear(
                ViewGroup.LayoutParams.MATCH_PARENT,
                44,
                Gravity.CENTER_HORIZONTAL));
    }

    /**
     * From API 28 the scroll view's top margin follows getCutoutContentTopInset. The margin is
     * compared first so the layout is changed only when the value is different. Posting
     * requestApplyInsets applies the first value after the view is attached.
     */
    private void applyCutoutContentTopInset(View target) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        target.setOnApplyWindowInsetsListener((view, insets) -> {
            int topInset = getCutoutContentTopInset(insets);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            if (params.topMargin != topInset) {
                params.topMargin = topInset;
                view.setLayoutParams(params);
            }
            return insets;
        });
        target.post(target::requestApplyInsets);
    }

    /**
     * Returns 0 when there is no top cutout. Otherwise it takes the larger of the cutout's safe
     * inset and the status-bar height and subtracts 16dp, never going below 0. For example, a 80
     * px cutout, a 96 px status bar and density 3 give 96 − 48 = 48 px.
     */
    private int getCutoutContentTopInset(WindowInsets insets) {
        int cutoutTop = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
            cutoutTop = insets.getDisplayCutout().getSafeInsetTop();
        }
        if (cutoutTop <= 0) {
            return 0;
        }
        int systemTop;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Insets are read ignoring visibility because the status bar is hidden by the
            // fullscreen flags, so its visible inset would be 0.
            systemTop = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()).top;
        } else {
            systemTop = insets.getSystemWindowInsetTop();
        }
        return Math.max(0, Math.max(cutoutTop, systemTop) - AndroidUtilities.dp(AUTH_CONTENT_TOP_PULL_DP));
    }

    /**
     * Shrinks the scroll view by giving it a bottom margin equal to the keyboard height. When the
     * keyboard opens, the focused view is scrolled into sight; when it closes, the page scrolls
     * back to the top.
     */
    private void updateRegisterViewportForKeyboard(int keyboardHeight) {
        if (registerScrollView == null) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) registerScrollView.getLayoutParams();
        if (params.bottomMargin != keyboardHeight) {
            params.bottomMargin = keyboardHeight;
            registerScrollView.setLayoutParams(params);
        }
        if (keyboardHeight > 0) {
            View focused = getCurrentFocus();
            if (focused != null) {
                revealFocusedInput(focused);
            }
        } else {
            registerScrollView.post(() -> registerScrollView.smoothScrollTo(0, 0));
        }
    }

    /**
     * Runs 180 ms later so the new margin has been laid out, and checks again that the activity is
     * alive and the input still has focus. It then scrolls by the smallest amount that shows the
     * input with a 20dp gap. For example, with the input bottom at 1500 px, scrollY 0, height 1000
     * and a 60 px margin, it scrolls by 560.
     */
    private void revealFocusedInput(View input) {
        if (registerScrollView == null || input == null) {
            return;
        }
        registerScrollView.postDelayed(() -> {
            if (isFinishing() || isDestroyed() || !input.hasFocus() || registerScrollView.getHeight() <= 0) {
                return;
            }
            // Only scroll for views that are inside the scroll view.
            ViewParent parent = input.getParent();
            while (parent != null && parent != registerScrollView) {
                parent = parent.getParent();
            }
            if (parent == null) {
                return;
            }
            Rect rect = new Rect();
            input.getDrawingRect(rect);
            registerScrollView.offsetDescendantRectToMyCoords(input, rect);
            int margin = AndroidUtilities.dp(20);
            int scrollY = registerScrollView.getScrollY();
            int visibleBottom = scrollY + registerScrollView.getHeight();
            if (rect.bottom + margin > visibleBottom) {
                registerScrollView.smoothScrollBy(0, rect.bottom + margin - visibleBottom);
            } else if (rect.top - margin < scrollY) {
                registerScrollView.smoothScrollBy(0, rect.top - margin - scrollY);
            }
        }, 180);
    }

    // Picks the drawable variant for the required-error hand-off state.
    private int registerHandoffRes(int normalRes, int requiredErrorRes) {
        // Both resource ids are always passed, so every element has a drawable for either state.
        return usingRegisterRequiredErrorHandoff ? requiredErrorRes : normalRes;
    }

    /**
     * A missing intent or extra leaves state null. The comparison is made on the decoded constant,
     * so a null state simply gives false and the normal skins are used.
     */
    private void resolveInitialRegisterState() {
        String state = getIntent() != null
                ? getIntent().getStringExtra(StringDecoder.decodeString("").intern())
                : null;
        usingRegisterRequiredErrorHandoff = StringDecoder.decodeString("").intern().equals(state);
    }

    /**
     * Each setFieldError call also empties that field's input, so the hand-off starts with blank
     * fields.
     */
    private void applyRequiredErrorVisualState() {
        setFieldError(nickField, true);
        setFieldError(phoneField, true);
        setFieldError(codeField, true);
        setFieldError(passwordField, true);
        setFieldError(inviteField, true);
    }

    /**
     * Runs only in debuggable builds, and only when a one-time flag is set in private preferences.
     * The flag is removed before the work runs, so the fill happens once. 250 ms later it fills
     * every field and ticks the agreement box.
     */
    private void maybeApplyDebugDynamicQaState() {
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(
                StringDecoder.decodeString("").intern(), MODE_PRIVATE);
        String key = StringDecoder.decodeString("").intern();
        if (!prefs.getBoolean(key, false)) {
            return;
        }
        prefs.edit().remove(key).apply();
        AndroidUtilities.runOnUIThread(() -> {
            nickInput.setText(StringDecoder.decodeString("").intern());
            phoneInput.setText(StringDecoder.decodeString("").intern());
            codeInput.setText(StringDecoder.decodeString("").intern());
            passwordInput.setText(StringDecoder.decodeString("").intern());
            inviteInput.setText(StringDecoder.decodeString("").intern());
            isAgreementChecked = true;
            updateAgreementState();
            AndroidUtilities.hideKeyboard(nickInput);
        }, 250);
    }

    /**
     * widthPixels divided by density gives the width in dp. If that is 0, the design width is
     * used, so scaleFactor falls back to 1.
     */
    private void updateScaleFactor() {
        float widthDp = getResources().getDisplayMetrics().widthPixels / AndroidUtilities.density;
        float targetWidthDp = widthDp > 0.0f ? widthDp : DESIGN_WIDTH_DP;
        scaleFactor = targetWidthDp / DESIGN_WIDTH_DP;
    }

    // Design coordinates are in 3x pixels of a 375dp-wide layout.
    private int psd(float designPx) {
        // For example, 305 design px with scaleFactor 1.096 gives 305 / 3 × 1.096 ≈ 111.4dp before
        // dp() converts it to pixels.
        return AndroidUtilities.dp(designPx / 3.0f * scaleFactor);
    }

    private float sf(float designSp) {
        // Text sizes scale linearly with screen width, like positions do; a 16sp label becomes
        // about 17.5sp at scaleFactor 1.096.
        return designSp * scaleFactor;
    }

    private FrameLayout.LayoutParams psdFrame(float x, float y, float width, float height) {
        // Top-left gravity plus margins makes x and y absolute offsets inside the parent
        // FrameLayout, which is what design coordinates require.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                psd(width), psd(height), Gravity.TOP | Gravity.LEFT);
        params.leftMargin = psd(x);
        params.topMargin = psd(y);
        return params;
    }

    private void setPsdFrame(View view, float x, float y, float width, float height) {
        // A null view is ignored, so callers can pass eyeButton before it has been created.
        if (view == null) {
            return;
        }
        view.setLayoutParams(psdFrame(x, y, width, height));
    }

    private void addPsdChild(FrameLayout root, View child, float x, float y, float width, float height) {
        root.addView(child, psdFrame(x, y, width, height));
    }

    private ImageView addPsdImage(FrameLayout root, int drawableId, float x, float y, float width, float height) {
        ImageView image = createPsdImage(drawableId);
        addPsdChild(root, image, x, y, width, height);
        return image;
    }

    private ImageView createPsdImage(int drawableId) {
        ImageView image = new ImageView(this);
        image.setImageResource(drawableId);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setAdjustViewBounds(false);
        return image;
    }

    private TextView addPsdText(FrameLayout root, String text, float x, float y, float width, float height,
                                float designTextSize, int color, int weight, int gravity) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(color);
        GatPsdText.setFixedTextSize(textView, sf(designTextSize));
        textView.setIncludeFontPadding(false);
        textView.setGravity(gravity);
        textView.setSingleLine(true);
        textView.setPadding(0, 0, 0, 0);
        applyPsdTextWeight(textView, weight);
        // The box width and x come from GatPsdText, based on the gravity, the design box and
        // scaleFactor.
        float textWidth = GatPsdText.fitSourceWidth(textView, width, scaleFactor);
        float textX = GatPsdText.fitSourceX(gravity, x, width, textWidth);
        // Grow short boxes around their center so glyphs are not clipped.
        float safeHeight = designTextSize * 3.0f * 1.34f;
        if (height < safeHeight) {
            addPsdChild(root, textView, textX, y - (safeHeight - height) / 2.0f, textWidth, safeHeight);
        } else {
            addPsdChild(root, textView, textX, y, textWidth, height);
        }
        return textView;
    }

    /**
     * Works like addPsdText but keeps the given height. It is used for error labels placed in the
     * 136 px input core, which is already taller than the 64.32 px a 16sp line needs.
     */
    private TextView addPsdTextInCore(FrameLayout root, String text, float x, float y, float width, float height,
                                      float designTextSize, int color, int weight, int gravity) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(color);
        GatPsdText.setFixedTextSize(textView, sf(designTextSize));
        textView.setIncludeFontPadding(false);
        textView.setGravity(gravity);
        textView.setSingleLine(true);
        textView.setPadding(0, 0, 0, 0);
        applyPsdTextWeight(textView, weight);
        float textWidth = GatPsdText.fitSourceWidth(textView, width, scaleFactor);
        float textX = GatPsdText.fitSourceX(gravity, x, width, textWidth);
        addPsdChild(root, textView, textX, y, textWidth, height);
        return textView;
    }

    /**
     * Adds the skin, then the error label, then the input, so the input draws on top. The error
     * label and the input both start at skinY and take the 136 px core height. The error label
     * starts hidden, and wireFieldReset hooks up focus and text handling.
     */
    private RegisterField createRegisterField(FrameLayout root, int skinRes, String hint,
                                                 float skinX, float skinY, float skinWidth, float skinHeight,
                                                 float inputX, float hintY, float hintWidth, float hintHeight,
                                                 float errorX, float errorY, float errorWidth, float errorHeight,
                                                 int inputType, float inputWidth) {
        RegisterField field = new RegisterField();
        field.box = new FrameLayout(this);
        addPsdImage(root, skinRes, skinX, skinY, skinWidth, skinHeight);
        field.hintText = hint;
        field.errorView = addPsdTextInCore(root, StringDecoder.decodeString("").intern(), errorX, skinY,
                errorWidth, REGISTER_INPUT_CORE_HEIGHT_PX, REGISTER_TEXT_48_SP, 0xFFFF0000,
                TEXT_WEIGHT_BOLD, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        field.errorView.setVisibility(View.GONE);
        field.input = createRegisterEditText(inputType);
        addPsdChild(root, field.input, inputX, skinY, inputWidth, REGISTER_INPUT_CORE_HEIGHT_PX);
        wireFieldReset(field);
        return field;
    }

    /**
     * The text size is set in dip, not sp, so the system font scale does not change it and break
     * the fixed layout. Autofill is switched off from API 26. From API 29 the cursor is a 2dp-wide
     * bar whose height follows the scaled 20sp size.
     */
    private EditText createRegisterEditText(int inputType) {
        EditText editText = new EditText(this);
        editText.setTextColor(0xFF333333);
        editText.setHintTextColor(0xFFA7A7A7);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(REGISTER_TEXT_48_SP));
        editText.setInputType(inputType);
        editText.setTypeface(AndroidUtilities.bold());
        editText.setSingleLine(true);
        editText.setIncludeFontPadding(false);
        editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        editText.setBackground(null);
        editText.setPadding(0, 0, 0, 0);
        editText.setMinHeight(0);
        editText.setMinimumHeight(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(0xFF2B3DDF);
            cursor.setSize(AndroidUtilities.dp(2), AndroidUtilities.dp(sf(REGISTER_TEXT_60_SP)));
            editText.setTextCursorDrawable(cursor);
        }
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        return editText;
    }

    /**
     * Transparent and with no fixed text; the visible button is the skin ImageView below it, and
     * setSubmitLoading sets the label.
     */
    private TextView createSubmitButton() {
        TextView button = new TextView(this);
        button.setTextColor(0xFF000000);
        GatPsdText.setFixedTextSize(button, sf(REGISTER_TEXT_60_SP));
        button.setIncludeFontPadding(false);
        button.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(0x00000000);
        button.setClickable(true);
        return button;
    }

    /**
     * Draws a tick as a two-segment line at fixed fractions of the view's size. The stroke is 10%
     * of the width but at least 2 px; for example, a 40 px-wide view gets a 4 px stroke.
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
                paint.setStrokeWidth(Math.max(2.0f, w * 0.1f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                path.reset();
                path.moveTo(w * 0.22f, h * 0.52f);
                path.lineTo(w * 0.43f, h * 0.72f);
                path.lineTo(w * 0.78f, h * 0.30f);
                canvas.drawPath(path, paint);
            }
        };
    }

    private TextView createCodeButton() {
        TextView button = new TextView(this);
        button.setTextColor(0xFF000000);
        GatPsdText.setFixedTextSize(button, sf(REGISTER_TEXT_36_SP));
        button.setIncludeFontPadding(false);
        button.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(0x00000000);
        button.setClickable(true);
        return button;
    }

    /**
     * An empty, transparent, clickable view that serves only as a touch target over artwork.
     */
    private TextView createTransparentHitText() {
        TextView button = new TextView(this);
        button.setText("");
        button.setBackgroundColor(0x00000000);
        button.setClickable(true);
        return button;
    }

    /**
     * Regular leaves the default typeface unchanged. Medium and bold both use
     * AndroidUtilities.bold(), and heavy uses a typeface looked up by name.
     */
    private void applyPsdTextWeight(TextView textView, int weight) {
        if (weight == TEXT_WEIGHT_HEAVY) {
            textView.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
        } else if (weight == TEXT_WEIGHT_MEDIUM || weight == TEXT_WEIGHT_BOLD) {
            textView.setTypeface(AndroidUtilities.bold());
        }
    }

    /**
     * If the launching intent carries the phone extra and it is not empty, a fixed substring is
     * removed and the result trimmed before it fills the phone input.
     */
    private void handleIntentParams() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String phoneParam = StringDecoder.decodeString("").intern();
            if (extras.containsKey(phoneParam)) {
                String phone = extras.getString(phoneParam, "");
                if (!TextUtils.isEmpty(phone)) {
                    phoneInput.setText(phone.replace(StringDecoder.decodeString("").intern(), "").trim());
                }
            }
        }
    }

    private void wireFieldReset(RegisterField field) {
        // Focusing a field that shows an error clears that error. Every focus also schedules the
        // field to be scrolled into view.
        field.input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && field.hasError) {
                setFieldError(field, false);
            }
            if (hasFocus) {
                revealFocusedInput(field.input);
            }
        });
        field.input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setFieldError(true) empties the input, which fires this callback with length 0.
                // The length check stops that from clearing the error that was just set; only real
                // typing clears it.
                if (field.hasError && s.length() > 0) {
                    setFieldError(field, false);
                }
                updateFieldHint(field);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Sets the starting hint, because no text change has happened yet.
        updateFieldHint(field);
    }

    private void togglePasswordVisibility() {
        // Revealing or masking the password also clears the password field's error state.
        if (passwordField != null && passwordField.hasError) {
            setFieldError(passwordField, false);
        }
        isPasswordVisible = !isPasswordVisible;
        // Changing the transformation resets the cursor. The old position is restored: −1 with no
        // selection becomes 0, and the value is capped at the current length.
        int start = passwordInput.getSelectionStart();
        passwordInput.setTransformationMethod(isPasswordVisible
                ? null : PasswordTransformationMethod.getInstance());
        int next = Math.max(0, start);
        passwordInput.setSelection(Math.min(next, passwordInput.length()));
        // The eye always returns to the normal icon and the y 1377 position here, the same as the
        // no-error branch of setFieldError.
        eyeButton.setImageResource(R.drawable.im_register_s1_015_eye_icon);
        setPsdFrame(eyeButton, 894, 1377, 111, 81);
    }

    private void toggleAgreement() {
        isAgreementChecked = !isAgreementChecked;
        updateAgreementState();
    }

    /**
     * The checkbox image depends only on the hand-off state; the checked state is shown only by
     * the visibility of the tick view.
     */
    private void updateAgreementState() {
        if (agreementImageView != null) {
            agreementImageView.setImageResource(registerHandoffRes(
                    R.drawable.im_register_s1_008_agreement_checkbox,
                    R.drawable.im_register_s2_008_agreement_checkbox));
        }
        if (agreementCheckMark != null) {
            agreementCheckMark.setVisibility(isAgreementChecked ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Ignores taps while a request is in flight or a countdown is running, and shows a modal if
     * the phone does not match the expected pattern. The callback always resets the button first.
     * It goes on to clear the code input and start the countdown only if the code was sent and the
     * phone text still equals the number that was requested; for example, if the user edits the
     * number mid-request, no countdown starts.
     */
    private void sendCode() {
        if (requestingCode || countdown > 0) {
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        if (!phone.matches(StringDecoder.decodeString("").intern())) {
            showModal(StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern());
            return;
        }
        requestingCode = true;
        getCodeButton.setEnabled(false);
        getCodeButton.setText(StringDecoder.decodeString("").intern());
        authSecurity.requestCode(StringDecoder.decodeString("").intern() + phone, StringDecoder.decodeString("").intern(),
                (sent, nextSeconds) -> {
                    resetCodeButton();
                    if (!sent || !phone.equals(phoneInput.getText().toString().trim())) {
                        return;
                    }
                    codeInput.setText("");
                    setFieldError(codeField, false);
                    startCountdown(nextSeconds);
                    codeInput.requestFocus();
                    AndroidUtilities.showKeyboard(codeInput);
                });
    }

    private void startCountdown(int seconds) {
        // At least one second: 60 shows 60, 59 and so on, re-enabling the button when it reaches
        // 0, while 0 or a negative value gives a single one-second wait.
        countdown = Math.max(1, seconds);
        // Each tick reschedules itself through the countdownRunnable field, which is why
        // resetCodeButton and onDestroy can cancel the chain by removing that one runnable.
        countdownRunnable = () -> {
            countdown--;
            if (countdown > 0) {
                getCodeButton.setText(countdown + StringDecoder.decodeString("").intern());
                AndroidUtilities.runOnUIThread(countdownRunnable, 1000);
            } else {
                getCodeButton.setEnabled(true);
                setCodeCountdownActive(false);
            }
        };
        getCodeButton.setEnabled(false);
        setCodeCountdownActive(true);
        getCodeButton.setText(countdown + StringDecoder.decodeString("").intern());
        AndroidUtilities.runOnUIThread(countdownRunnable, 1000);
    }

    /**
     * Stops any countdown, clears requestingCode so sendCode works again, and puts the idle label
     * back on the button.
     */
    private void resetCodeButton() {
        countdown = 0;
        if (countdownRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(countdownRunnable);
            countdownRunnable = null;
        }
        requestingCode = false;
        if (getCodeButton != null) {
            getCodeButton.setEnabled(true);
            setCodeCountdownActive(false);
        }
    }

    /**
     * The skin image follows only the hand-off state. The active flag decides only whether the
     * idle label is restored; while the countdown runs, startCountdown writes the remaining
     * seconds itself.
     */
    private void setCodeCountdownActive(boolean active) {
        if (getCodeSkinView != null) {
            getCodeSkinView.setImageResource(registerHandoffRes(
                    R.drawable.im_register_s1_014_send_code_skin,
                    R.drawable.im_register_s2_014_send_code_skin));
        }
        if (getCodeButton != null && !active) {
            getCodeButton.setText(StringDecoder.decodeString("").intern());
        }
    }

    private void onNextPressed() {
        String nick = nickInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        String pass = passwordInput.getText().toString().trim();

        // Every empty field gets its error at once instead of stopping at the first one. The code
        // field is not part of this check; its text goes to authorize as entered.
        boolean hasEmpty = false;
        if (nick.isEmpty()) {
            setFieldError(nickField, true);
            hasEmpty = true;
        }
        if (phone.isEmpty()) {
            setFieldError(phoneField, true);
            hasEmpty = true;
        }
        if (pass.isEmpty()) {
            setFieldError(passwordField, true);
            hasEmpty = true;
        }
        String invite = inviteInput.getText().toString().trim();
        if (invite.isEmpty()) {
            setFieldError(inviteField, true);
            hasEmpty = true;
        }
        if (hasEmpty) {
            return;
        }

        // The phone must be exactly 11 characters and match the pattern; a fixed prefix is then
        // added to form fullPhone.
        if (phone.length() != 11 || !phone.matches(StringDecoder.decodeString("").intern())) {
            showModal(StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern());
            return;
        }
        String fullPhone = StringDecoder.decodeString("").intern() + phone;

        if (!isAgreementChecked) {
            showModal(StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern());
            return;
        }

        // Disables submit so it cannot be pressed twice; it is re-enabled by resetSubmitButton or
        // left disabled when the screen finishes on success.
        setSubmitLoading(true);
        authSecurity.authorize(fullPhone, StringDecoder.decodeString("").intern(), code,
                (token, challengeId, hashSalt) -> {
                    // A null token, or a phone field that has changed since the tap, ends the
                    // attempt. Otherwise the value sent as phone_code is GatGoogleLogin.hash of
                    // the token and salt, not the code the user typed.
                    if (token == null || !fullPhone.equals(
                            StringDecoder.decodeString("").intern() + phoneInput.getText().toString().trim())) {
                        resetSubmitButton();
                        return;
                    }
                    doSignUp(fullPhone, nick, invite,
                            GatGoogleLogin.hash(token, hashSalt), pass);
                });
    }

    /**
     * Showing an error empties the input and hides the hint, so the red label replaces both. For
     * the password field, the eye switches to the error icon at y 1367, or back to the normal icon
     * at 1377.
     */
    private void setFieldError(RegisterField field, boolean error) {
        field.hasError = error;
        if (error) {
            field.input.setText("");
            field.errorView.setVisibility(View.VISIBLE);
        } else {
            field.errorView.setVisibility(View.GONE);
        }
        updateFieldHint(field);
        if (field == passwordField && eyeButton != null) {
            eyeButton.setImageResource(error
                    ? R.drawable.im_register_s2_015_eye_icon
                    : R.drawable.im_register_s1_015_eye_icon);
            setPsdFrame(eyeButton, 894, error ? 1367 : 1377, 111, 81);
        }
    }

    private void updateFieldHint(RegisterField field) {
        if (field == null || field.input == null) {
            return;
        }
        // The hint is empty while the error label is visible, so the two do not overlap.
        field.input.setHint(field.hasError ? "" : field.hintText);
    }

    private void doSignUp(String fullPhone, String nick, String invite, String phoneCode, String password) {
        TLRPC.TL_auth_signUpByPassword req = new TLRPC.TL_auth_signUpByPassword();
        req.phone_number = fullPhone;
        req.phone_code = phoneCode;
        req.first_name = nick;
        req.password = password;
        req.invite_code = invite;
        // A one-element array lets the callback and the timeout read the request id, which is only
        // known after sendRequest returns. The callback is posted to the UI thread, so the id and
        // registerRequestToken are both set before it can run.
        final int[] requestToken = new int[1];
        // The timeout is started before the request is sent; until the id is stored, its token
        // check cannot match.
        startRegisterTimeout(requestToken);
        int reqId = ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> {
            AndroidUtilities.runOnUIThread(() -> {
                // A stale response is dropped: after a timeout or onDestroy, clearRegisterTimeout
                // has set the token to 0, so it no longer equals this request's id.
                if (registerRequestToken != requestToken[0]) {
                    return;
                }
                clearRegisterTimeout();
                if (error != null) {
                    String rawError = error.text != null ? error.text : "";
                    // authSecurity gets the first chance to handle the error; if it does, only the
                    // button is reset. Otherwise the security state is invalidated and the error
                    // text is matched against known substrings in order, with the first match
                    // winning. Some matches also move focus to the code or invite field.
                    if (authSecurity.showError(rawError)) {
                        resetSubmitButton();
                        return;
                    }
                    authSecurity.invalidate();
                    String title = StringDecoder.decodeString("").intern();
                    if (rawError.contains(StringDecoder.decodeString("").intern())) {
                        showModal(title,
                                StringDecoder.decodeString("").intern());
                    } else if (rawError.contains(StringDecoder.decodeString("").intern())) {
                        showModal(title,
                                StringDecoder.decodeString("").intern());
                    } else if (rawError.contains(StringDecoder.decodeString("").intern()) || rawError.contains(StringDecoder.decodeString("").intern())) {
                        showModal(title,
                                StringDecoder.decodeString("").intern());
                    } else if (rawError.contains(StringDecoder.decodeString("").intern())) {
                        showModal(title,
                                StringDecoder.decodeString("").intern());
                        codeInput.setText("");
                        codeInput.requestFocus();
                    } else if (rawError.contains(StringDecoder.decodeString("").intern())) {
                        showModal(title,
                                StringDecoder.decodeString("").intern());
                    } else if (rawError.contains(StringDecoder.decodeString("").intern())) {
                        inviteInput.requestFocus();
                        showModal(title,
                                StringDecoder.decodeString("").intern());
                    } else if (rawError.contains(StringDecoder.decodeString("").intern())) {
                        inviteInput.requestFocus();
                        inviteInput.selectAll();
                        showModal(title,
                                StringDecoder.decodeString("").intern());
                    } else if (rawError.contains(StringDecoder.decodeString("").intern())) {
                        inviteInput.requestFocus();
                        inviteInput.selectAll();
                        showModal(title,
                                StringDecoder.decodeString("").intern());
                    } else if (rawError.contains(StringDecoder.decodeString("").intern())) {
                        inviteInput.requestFocus();
                        inviteInput.selectAll();
                        showModal(title,
                                StringDecoder.decodeString("").intern());
                    } else if (rawError.startsWith(StringDecoder.decodeString("").intern())) {
                        showModal(title,
                                StringDecoder.decodeString("").intern());
                    } else {
                        // Any unmatched error falls back to GatUserMessage.forDisplay with a
                        // default message.
                        showModal(title,
                                GatUserMessage.forDisplay(rawError,
                                        StringDecoder.decodeString("").intern()));
                    }
                    resetSubmitButton();
                } else if (response instanceof TLRPC.TL_auth_authorization) {
                    onAuthSuccess((TLRPC.TL_auth_authorization) response);
                }
            });
        }, ConnectionsManager.RequestFlagWithoutLogin | ConnectionsManager.RequestFlagFailOnServerErrors);
        requestToken[0] = reqId;
        registerRequestToken = reqId;
    }

    /**
     * Replaces any earlier guard, then fires after 20000 ms. It acts only if this same request is
     * still current and nonzero: it cancels the request, resets the button and shows a modal.
     */
    private void startRegisterTimeout(final int[] requestToken) {
        clearRegisterTimeout();
        registerTimeoutRunnable = () -> {
            if (registerRequestToken != requestToken[0] || registerRequestToken == 0) {
                return;
            }
            ConnectionsManager.getInstance(UserConfig.selectedAccount).cancelRequest(registerRequestToken, false);
            clearRegisterTimeout();
            resetSubmitButton();
            showModal(StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern());
        };
        AndroidUtilities.runOnUIThread(registerTimeoutRunnable, 20000);
    }

    /**
     * Also sets registerRequestToken to 0, which is how later callbacks or timeouts for the old
     * request find themselves out of date.
     */
    private void clearRegisterTimeout() {
        if (registerTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(registerTimeoutRunnable);
            registerTimeoutRunnable = null;
        }
        registerRequestToken = 0;
    }

    private void showNetworkRepairDialog() {
        new GatNetworkRepairDialog(this).show();
    }

    /**
     * Shows the overlay and animates both the overlay and the panel back to full alpha and scale
     * over 200 ms. This undoes what hideModal left behind, the faded state and 0.95 scale.
     */
    private void showModal(String title, String content) {
        modalTitle.setText(title);
        modalContent.setText(content);
        modalOverlay.setVisibility(View.VISIBLE);
        modalOverlay.animate().alpha(1.0f).setDuration(200).start();
        modalPanel.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(200).start();
    }

    private void hideModal() {
        // The overlay becomes GONE only when the fade ends, so onBackPressed still treats the
        // dialog as open while it animates out.
        modalOverlay.animate().alpha(0.0f).setDuration(200)
                .withEndAction(() -> modalOverlay.setVisibility(View.GONE)).start();
        modalPanel.animate().scaleX(0.95f).scaleY(0.95f).alpha(0.0f).setDuration(200).start();
    }

    /**
     * Clears old state before storing the new user: caches are cleaned, the user id is set, the
     * config is cleared and then saved with the new user, storage is reset, and the user is put
     * into storage and the controller. Contacts, promo info, data-centre settings, the app config
     * and a sticker set are then loaded for the account.
     */
    private void onAuthSuccess(TLRPC.TL_auth_authorization auth) {
        int account = UserConfig.selectedAccount;
        MessagesController.getInstance(account).cleanup();
        ConnectionsManager.getInstance(account).setUserId(auth.user.id);
        UserConfig.getInstance(account).clearConfig();
        MessagesController.getInstance(account).cleanup();
        UserConfig.getInstance(account).setCurrentUser(auth.user);
        UserConfig.getInstance(account).saveConfig(true);
        MessagesStorage.getInstance(account).cleanup(true);
        ArrayList<TLRPC.User> users = new ArrayList<>();
        users.add(auth.user);
        MessagesStorage.getInstance(account).putUsersAndChats(users, null, true, true);
        MessagesController.getInstance(account).putUser(auth.user, false);
        ContactsController.getInstance(account).checkAppAccount();
        MessagesController.getInstance(account).checkPromoInfo(true);
        ConnectionsManager.getInstance(account).updateDcSettings();
        MessagesController.getInstance(account).loadAppConfig();
        MediaDataController.getInstance(account).loadStickersByEmojiOrName(
                StringDecoder.decodeString("").intern(), false, true);
        // Only when a future auth token is present, a static method is looked up by reflection and
        // passed the authorization; any exception is swallowed so launching still goes ahead.
        if (auth.future_auth_token != null) {
            try {
                Class<?> bootstrap = Class.forName(StringDecoder.decodeString("").intern());
                bootstrap.getMethod(StringDecoder.decodeString("").intern(), TLRPC.TL_auth_authorization.class)
                        .invoke(null, auth);
            } catch (Exception ignore) {
            }
        }
        Intent intent = new Intent(this, LaunchActivity.class);
        intent.setAction(StringDecoder.decodeString("").intern());
        // Clearing the task makes LaunchActivity the only screen left, so back navigation cannot
        // return to sign-up.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    private void resetSubmitButton() {
        setSubmitLoading(false);
    }

    /**
     * The skin depends only on the hand-off state. Loading disables the button and swaps its label
     * between two fixed texts.
     */
    private void setSubmitLoading(boolean loading) {
        if (submitButtonSkin != null) {
            submitButtonSkin.setImageResource(registerHandoffRes(
                    R.drawable.im_register_s1_016_submit_button_skin,
                    R.drawable.im_register_s2_016_submit_button_skin));
        }
        if (submitButton != null) {
            submitButton.setEnabled(!loading);
            submitButton.setText(loading
                    ? StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern());
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open dialog first and closes the screen only when no dialog is showing.
        if (modalOverlay != null && modalOverlay.getVisibility() == View.VISIBLE) {
            hideModal();
        } else {
            finish();
        }
    }

    /**
     * Holds one input together with its error label, the hint to restore when the error clears,
     * and whether the error is currently shown.
     */
    private static class RegisterField {
        EditText input;
        FrameLayout box;
        TextView errorView;
        String hint;
        String hintText;
        boolean hasError;
    }
}
