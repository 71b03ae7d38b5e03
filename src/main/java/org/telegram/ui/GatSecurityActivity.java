/*
 * A payment-password security screen with five pages: a main menu, a change-password form in a
 * normal and an error skin, a page that requests an SMS code, and a reset form. The pages are
 * drawn from image slices placed at absolute positions. render() clears `content` and rebuilds
 * whichever page currentPage names, and click handlers change currentPage and then call render()
 * again. Server actions go through sendBizRaw, which wraps a JSON body in a
 * TL_biz_invokeBizDataRaw request and hands the parsed reply back on the UI thread. Code requests
 * go through GatAuthSecurity and start a resend cooldown that a one-second tick counts down.
 * Several fields outlive each re-render: pendingResetCode, which carries the typed code from the
 * code page into the reset request, and the submitting and loadingSecurity flags, which block
 * repeat submissions and drive the status text.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatSecurityActivity extends BaseFragment {
    /**
     * Every dp coordinate refers to a 375 dp wide design, and scaleFactor stretches that design to
     * the real screen width.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Slice coordinates are pixels in a 3x source image, so dividing by 3 gives design dp. For
     * example, the 1125 px header width becomes 375 dp, which is the full design width.
     */
    private static final float SOURCE_SCALE = 3f;
    private static final int TOP_BAR_HEIGHT_DP = 55;
    private static final int STATUS_OFFSET_DP = 59;
    /**
     * The eye toggle's size in source pixels, 108x82, which is 36x27.3 design dp before scaling.
     */
    private static final int PASSWORD_EYE_WIDTH_PX = 108;
    private static final int PASSWORD_EYE_HEIGHT_PX = 82;
    /**
     * 129 is Android's TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_PASSWORD (128), and 145 is
     * TYPE_CLASS_TEXT plus TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (144).
     */
    private static final int PASSWORD_INPUT_TYPE_HIDDEN = 129;
    private static final int PASSWORD_INPUT_TYPE_VISIBLE = 145;

    /**
     * Page ids read by the switch in render(). Any value not listed falls through to the main
     * page.
     */
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_CHANGE = 1;
    private static final int PAGE_CHANGE_ERROR = 2;
    private static final int PAGE_FORGOT_CODE = 3;
    private static final int PAGE_FORGOT_RESET = 4;

    /**
     * ok and errorText come from the reply JSON. response is null whenever the request failed, the
     * reply had the wrong type, or its JSON could not be parsed.
     */
    private interface BizRawCallback {
        void onResult(boolean ok, String errorText, JSONObject response);
    }

    /**
     * The container that every render() empties and refills. It stays null until createView runs,
     * and several async paths check for that before rendering.
     */
    private FrameLayout content;
    /**
     * Created the first time a code is requested, because it needs the parent activity.
     * onFragmentDestroy closes it.
     */
    private GatAuthSecurity smsSecurity;
    private float scaleFactor = 1f;
    private int currentPage = PAGE_MAIN;

    /**
     * Can be true only in debug builds, where it is read from shared preferences. When set, the
     * network load is skipped and the starting page and phone come from those preferences instead.
     */
    private boolean qaMatchPsd;
    /**
     * Holds the request id from the most recent sendRequest. Each call overwrites it.
     */
    private int securityRequestToken;

    /**
     * loadingSecurity is true while the settings request is in flight. submitting is true while a
     * submit or code request is in flight, and the handlers check it so a second tap does nothing.
     */
    private boolean loadingSecurity;
    private boolean submitting;

    /**
     * maskedPhone is what the code page displays. authoritativePhone is the phone number returned
     * by the server, and currentAccountPhone prefers it over the locally cached user.
     */
    private String maskedPhone = "";
    private String authoritativePhone = "";
    /**
     * Wall-clock time in ms at which another code may be requested. Zero or less means there is no
     * cooldown.
     */
    private long codeCooldownEndMs;
    /**
     * Code typed on the code page. It is kept across re-renders and sent in the reset payload.
     */
    private String pendingResetCode = "";

    /**
     * Each of these is replaced whenever a page that builds the field is rendered, so it always
     * points at the views currently on screen.
     */
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private EditText codeInput;

    /**
     * These are set only while the code page is built. render() clears them first, and
     * updateCodeState returns early while codeButton is null.
     */
    private TextView codePhoneView;
    private FrameLayout codeButton;
    private TextView statusView;

    /**
     * The pending one-second tick. A non-null value means a tick is already posted, which keeps at
     * most one in the queue.
     */
    private Runnable codeCooldownTick;

    @Override
    public View createView(Context context) {
        // The fragment draws its own header from slices, so the standard action bar is kept out of
        // the container.
        actionBar.setAddToContainer(false);
        // The scale must be computed before any view is built, because every layout helper reads
        // scaleFactor.
        updateScaleFactor();
        readQaState(context);

        FrameLayout page = new FrameLayout(context);
        page.setBackgroundColor(Color.WHITE);

        content = new FrameLayout(context);
        content.setBackgroundColor(Color.WHITE);
        page.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // The first render runs before the settings load starts. loadSecuritySettings then renders
        // again with the loading status, since content is no longer null.
        render(context);
        // In the QA preview mode the state comes from preferences, so no server request is sent.
        if (!qaMatchPsd) {
            loadSecuritySettings(context);
        }

        fragmentView = page;
        return fragmentView;
    }

    @Override
    public boolean onBackPressed(boolean canDestroy) {
        // On any sub-page, back returns to the main page through handleBack, and returning false
        // keeps the fragment open.
        if (currentPage != PAGE_MAIN) {
            handleBack(fragmentView.getContext());
            return false;
        }
        return super.onBackPressed(canDestroy);
    }

    @Override
    public void onFragmentDestroy() {
        // clearVerificationCode also cancels the cooldown tick, so no posted runnable updates
        // views after the fragment is destroyed.
        if (smsSecurity != null) {
            smsSecurity.close();
        }
        clearVerificationCode();
        super.onFragmentDestroy();
    }

    /**
     * Call this before the fragment is presented to open it on the code page with an empty code.
     * readQaState leaves currentPage alone unless the debug QA flag is set, so the preset survives
     * createView.
     */
    public GatSecurityActivity openPaymentPasswordSetup() {
        currentPage = PAGE_FORGOT_CODE;
        pendingResetCode = "";
        return this;
    }

    private void updateScaleFactor() {
        // Converts the display width from pixels to dp. If the display size is still zero, the
        // design width is used instead, which gives a factor of 1.
        float screenWidthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (screenWidthDp <= 0f) {
            screenWidthDp = DESIGN_WIDTH_DP;
        }
        // For example, a 411 dp wide screen gives 411 / 375 ≈ 1.096, so every design dp grows by
        // about 9.6%.
        scaleFactor = screenWidthDp / DESIGN_WIDTH_DP;
    }

    private void readQaState(Context context) {
        // The flag is reset on every call, and release builds return right away without reading
        // preferences.
        qaMatchPsd = false;
        if (!BuildVars.DEBUG_VERSION) {
            return;
        }
        // The preference file name and key are strings from StringDecoder.
        SharedPreferences prefs = context.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE);
        qaMatchPsd = prefs.getBoolean(StringDecoder._se_v1("").intern(), false);
        if (!qaMatchPsd) {
            return;
        }
        // In preview mode a fixed masked phone is shown, and any previously held code is dropped.
        maskedPhone = StringDecoder._se_v1("").intern();
        pendingResetCode = "";

        String overlay = prefs.getString(StringDecoder._se_v1("").intern(), "");
        // The stored overlay value picks the starting page, and each page accepts three different
        // values. A value that matches none of them falls back to the main page.
        if (StringDecoder._se_v1("").intern().equals(overlay) ||
                StringDecoder._se_v1("").intern().equals(overlay) ||
                StringDecoder._se_v1("").intern().equals(overlay)) {
            currentPage = PAGE_CHANGE;
        } else if (StringDecoder._se_v1("").intern().equals(overlay) ||
                StringDecoder._se_v1("").intern().equals(overlay) ||
                StringDecoder._se_v1("").intern().equals(overlay)) {
            currentPage = PAGE_CHANGE_ERROR;
        } else if (StringDecoder._se_v1("").intern().equals(overlay) ||
                StringDecoder._se_v1("").intern().equals(overlay) ||
                StringDecoder._se_v1("").intern().equals(overlay)) {
            currentPage = PAGE_FORGOT_CODE;
        } else if (StringDecoder._se_v1("").intern().equals(overlay) ||
                StringDecoder._se_v1("").intern().equals(overlay) ||
                StringDecoder._se_v1("").intern().equals(overlay)) {
            currentPage = PAGE_FORGOT_RESET;
            // Only the reset preview is given a preset code, so that its submit path gets past the
            // missing-code check.
            pendingResetCode = StringDecoder._se_v1("").intern();
        } else {
            currentPage = PAGE_MAIN;
        }
    }

    private void render(Context context) {
        // Before the old views are discarded, the text typed on the code page is saved, so a
        // re-render (for example, when loading finishes) puts it back into the new field.
        if (currentPage == PAGE_FORGOT_CODE && codeInput != null) {
            pendingResetCode = textValue(codeInput);
        }
        // These references are cleared so that updateCodeState and the tick never touch views
        // belonging to a page that has been replaced.
        codeInput = null;
        codePhoneView = null;
        codeButton = null;
        statusView = null;

        content.removeAllViews();
        content.setBackgroundColor(Color.WHITE);
        View headerPlaceholder = new View(context);
        headerPlaceholder.setBackgroundColor(Color.WHITE);
        // A white strip covers the top 59 design dp above the header slices.
        addView(content, headerPlaceholder, LayoutHelper.MATCH_PARENT, STATUS_OFFSET_DP, 0, 0);

        switch (currentPage) {
            case PAGE_CHANGE:
                buildChangePassword(context, false);
                break;
            case PAGE_CHANGE_ERROR:
                buildChangePassword(context, true);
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

        // The status line is added last, so it draws above the page, at 752 design dp from the
        // top. Its text depends on whether a load or a submit is in progress.
        if (loadingSecurity || submitting) {
            statusView = text(context, loadingSecurity
                    ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern(), 12, 0xff777777, true);
            statusView.setGravity(Gravity.CENTER);
            addView(content, statusView, DESIGN_WIDTH_DP, 24, 0, 752);
        }
    }

    /**
     * Builds a header in design dp through addView, unlike the source-pixel header that drawHeader
     * places. The back arrow leads to the same handleBack as the other back controls.
     */
    private void buildTopBar(Context context, String title) {
        addImage(content, context, R.drawable.im_security_top_bar, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP,
                0, 59, ImageView.ScaleType.FIT_XY);
        ImageView back = addImage(content, context, R.drawable.im_security_back_arrow, 16, 21,
                20, 76, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> handleBack(context));

        TextView titleView = text(context, title, 19, Color.WHITE, true);
        titleView.setGravity(Gravity.CENTER);
        // The shadow radius and offset go through px(), so they scale with the screen like the
        // text does.
        titleView.setShadowLayer(px(2), 0, px(1), 0x99000000);
        addView(content, titleView, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, 59);
    }

    /**
     * Each of the two menu rows is a background slice, a chevron and a label image. A transparent
     * click view is added last over the whole row so it sits on top and catches the tap.
     */
    private void buildMain(Context context) {
        drawHeader(context,
                R.drawable.im_security_s1_007,
                R.drawable.im_security_s1_006,
                R.drawable.im_security_s1_005,
                454, 233, 224, 58);

        addSlicePx(context, R.drawable.im_security_s1_004, 86, 470, 937, 131);
        addSlicePx(context, R.drawable.im_security_s1_003, 943, 493, 46, 62);
        addSlicePx(context, R.drawable.im_security_s1_text_002, 114, 500, 333, 47);
        addClickPx(context, 86, 470, 937, 131, () -> {
            currentPage = PAGE_CHANGE;
            render(context);
        });

        addSlicePx(context, R.drawable.im_security_s1_002, 86, 672, 937, 131);
        addSlicePx(context, R.drawable.im_security_s1_001, 943, 695, 46, 62);
        addSlicePx(context, R.drawable.im_security_s1_text_001, 114, 702, 333, 47);
        addClickPx(context, 86, 672, 937, 131, () -> {
            currentPage = PAGE_FORGOT_CODE;
            render(context);
        });
    }

    /**
     * The error skin uses the s2 slices plus extra text slices and has no submit button. The
     * normal skin uses the s3 slices and adds the submit button. Both skins then place three
     * password fields over the field slices.
     */
    private void buildChangePassword(Context context, boolean error) {
        if (error) {
            drawHeader(context,
                    R.drawable.im_security_s2_009,
                    R.drawable.im_security_s2_007,
                    R.drawable.im_security_s2_008,
                    395, 232, 341, 59);
            addSlicePx(context, R.drawable.im_security_s2_006, 86, 470, 937, 131);
            addSlicePx(context, R.drawable.im_security_s2_004, 86, 770, 937, 131);
            addSlicePx(context, R.drawable.im_security_s2_002, 86, 1070, 937, 131);
            addSlicePx(context, R.drawable.im_security_s2_text_008, 114, 402, 192, 47);
            addSlicePx(context, R.drawable.im_security_s2_text_006, 114, 614, 206, 34);
            addSlicePx(context, R.drawable.im_security_s2_text_004, 114, 702, 160, 46);
            addSlicePx(context, R.drawable.im_security_s2_text_002, 114, 1002, 275, 47);
            addSlicePx(context, R.drawable.im_security_s2_text_005, 115, 1204, 421, 35);
        } else {
            drawHeader(context,
                    R.drawable.im_security_s3_010,
                    R.drawable.im_security_s3_008,
                    R.drawable.im_security_s3_009,
                    395, 232, 341, 59);
            addSlicePx(context, R.drawable.im_security_s3_007, 86, 470, 937, 131);
            addSlicePx(context, R.drawable.im_security_s3_005, 86, 770, 937, 131);
            addSlicePx(context, R.drawable.im_security_s3_003, 86, 1070, 937, 131);
            addSlicePx(context, R.drawable.im_security_s3_text_007, 114, 402, 192, 47);
            addSlicePx(context, R.drawable.im_security_s3_text_005, 114, 702, 160, 46);
            addSlicePx(context, R.drawable.im_security_s3_text_003, 114, 1002, 275, 47);
            addSkinButtonPx(context, R.drawable.im_security_s3_001, 475, 1353, 183, 100,
                    submitting ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 18, Color.WHITE,
                    () -> submitChangePaymentPassword(context));
        }

        // The inputs are added after the slices so they draw and receive touches above the
        // background images.
        oldPasswordInput = addPasswordInputPx(context, 86, 470, 937, 131, StringDecoder._se_v1("").intern());
        newPasswordInput = addPasswordInputPx(context, 86, 770, 937, 131, StringDecoder._se_v1("").intern());
        confirmPasswordInput = addPasswordInputPx(context, 86, 1070, 937, 131, StringDecoder._se_v1("").intern());
        // The eye toggles sit a few source pixels apart in the two skins, to line up with each
        // skin's artwork.
        if (error) {
            addPasswordVisibilityTogglePx(context, oldPasswordInput, 885, 489);
            addPasswordVisibilityTogglePx(context, newPasswordInput, 885, 788);
            addPasswordVisibilityTogglePx(context, confirmPasswordInput, 885, 1088);
        } else {
            addPasswordVisibilityTogglePx(context, oldPasswordInput, 876, 486);
            addPasswordVisibilityTogglePx(context, newPasswordInput, 876, 788);
            addPasswordVisibilityTogglePx(context, confirmPasswordInput, 876, 1088);
        }
    }

    /**
     * The code page shows the masked phone, the code field, a send button and a button that goes
     * on to the reset page. The send button lies over the right end of the code field: the field
     * spans 210 to 934 px and the button starts at 760 px.
     */
    private void buildForgotCode(Context context) {
        drawHeader(context,
                R.drawable.im_security_s5_007,
                R.drawable.im_security_s5_005,
                R.drawable.im_security_s5_006,
                396, 232, 340, 59);
        addSlicePx(context, R.drawable.im_security_s5_text_003, 249, 450, 636, 45);
        addSlicePx(context, R.drawable.im_security_s5_004, 370, 589, 393, 117);
        // Until a phone is known, a placeholder string from StringDecoder is shown instead.
        codePhoneView = text(context, TextUtils.isEmpty(maskedPhone)
                ? StringDecoder._se_v1("").intern()
                : maskedPhone, 19, 0xff000000, true);
        codePhoneView.setGravity(Gravity.CENTER);
        addViewPx(content, codePhoneView, 370, 589, 393, 117);

        addSlicePx(context, R.drawable.im_security_s5_003, 210, 780, 724, 144);
        codeInput = addCodeInputPx(context, 210, 780, 724, 144, StringDecoder._se_v1("").intern());
        // Puts back a code saved by an earlier render or a preset and moves the cursor to its end.
        if (!TextUtils.isEmpty(pendingResetCode)) {
            codeInput.setText(pendingResetCode);
            codeInput.setSelection(codeInput.length());
        }

        // This reference lets updateCodeState rewrite the button's label and enable it or disable
        // it without rebuilding the page.
        codeButton = addSkinButtonPx(context, R.drawable.im_security_s5_002, 760, 792, 161, 101,
                StringDecoder._se_v1("").intern(), 14, 0xff000000,
                () -> sendPaymentPasswordCode(context));
        // Applies the cooldown and submitting state right away and starts the countdown tick if
        // time remains.
        updateCodeState(context);

        addSkinButtonPx(context, R.drawable.im_security_s5_001, 475, 1084, 230, 100,
                StringDecoder._se_v1("").intern(), 18, Color.WHITE,
                () -> goForgotReset(context));
    }

    /**
     * The reset form has only the new and confirm fields. The code it sends is the
     * pendingResetCode carried over from the code page.
     */
    private void buildForgotReset(Context context) {
        drawHeader(context,
                R.drawable.im_security_s4_008,
                R.drawable.im_security_s4_006,
                R.drawable.im_security_s4_007,
                396, 232, 340, 59);
        addSlicePx(context, R.drawable.im_security_s4_005, 94, 484, 937, 131);
        addSlicePx(context, R.drawable.im_security_s4_003, 94, 784, 937, 131);
        addSlicePx(context, R.drawable.im_security_s4_text_005, 122, 416, 160, 46);
        addSlicePx(context, R.drawable.im_security_s4_text_003, 122, 716, 275, 47);

        newPasswordInput = addPasswordInputPx(context, 94, 484, 937, 131, StringDecoder._se_v1("").intern());
        confirmPasswordInput = addPasswordInputPx(context, 94, 784, 937, 131, StringDecoder._se_v1("").intern());
        addPasswordVisibilityTogglePx(context, newPasswordInput, 884, 502);
        addPasswordVisibilityTogglePx(context, confirmPasswordInput, 884, 802);
        addSkinButtonPx(context, R.drawable.im_security_s4_001, 483, 1067, 183, 100,
                submitting ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 18, Color.WHITE,
                () -> submitResetPaymentPassword(context));
    }

    private void addPasswordVisibilityTogglePx(Context context, EditText input, int x, int y) {
        ImageView toggle = cutImage(context, R.drawable.im_security_eye_closed, ImageView.ScaleType.FIT_CENTER);
        // The visible state sits in a one-element array so the click lambda can flip it. Each
        // toggle keeps its own state for its own field.
        final boolean[] visible = new boolean[]{false};
        // The first call hides the text and shows the closed-eye icon, whatever state the field
        // was in.
        applyPasswordVisibility(input, toggle, visible[0]);
        toggle.setClickable(true);
        toggle.setOnClickListener(v -> {
            visible[0] = !visible[0];
            applyPasswordVisibility(input, toggle, visible[0]);
        });
        addViewPx(content, toggle, x, y, PASSWORD_EYE_WIDTH_PX, PASSWORD_EYE_HEIGHT_PX);
    }

    /**
     * Switches between masked and plain text while keeping the cursor. If there is no selection (a
     * negative index), the cursor goes to the end of the text. The selection is then clamped to
     * the text length and reordered so start ≤ end before it is restored. For example, a selection
     * of -1/-1 on "abc" ends up at 3/3.
     */
    private void applyPasswordVisibility(EditText input, ImageView toggle, boolean visible) {
        if (input == null || toggle == null) {
            return;
        }
        int selectionStart = input.getSelectionStart();
        int selectionEnd = input.getSelectionEnd();
        if (selectionStart < 0) {
            selectionStart = input.length();
        }
        if (selectionEnd < 0) {
            selectionEnd = selectionStart;
        }

        // Changing the input type can reset the field, so single-line mode is set again right
        // after.
        input.setInputType(visible ? PASSWORD_INPUT_TYPE_VISIBLE : PASSWORD_INPUT_TYPE_HIDDEN);
        input.setSingleLine(true);
        // A null transformation shows the text as typed, and the password transformation masks it.
        input.setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance());

        int textLength = input.length();
        int safeStart = Math.max(0, Math.min(selectionStart, textLength));
        int safeEnd = Math.max(0, Math.min(selectionEnd, textLength));
        if (safeStart > safeEnd) {
            int swap = safeStart;
            safeStart = safeEnd;
            safeEnd = swap;
        }
        input.setSelection(safeStart, safeEnd);

        toggle.setImageResource(visible
                ? R.drawable.im_security_eye_open
                : R.drawable.im_security_eye_closed);
        toggle.setContentDescription(visible
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern());
    }

    /**
     * The header band covers the full 1125 px (375 dp) width starting at y 177. The leftmost 145
     * px of the band is a transparent back button over the arrow.
     */
    private void drawHeader(Context context, int bgRes, int arrowRes, int titleRes,
                            int titleXPx, int titleYPx, int titleWidthPx, int titleHeightPx) {
        addSlicePx(context, bgRes, 0, 177, 1125, 166);
        addSlicePx(context, arrowRes, 57, 232, 46, 62);
        addSlicePx(context, titleRes, titleXPx, titleYPx, titleWidthPx, titleHeightPx);
        addClickPx(context, 0, 177, 145, 166, () -> handleBack(context));
    }

    /**
     * Hides the keyboard, empties the code field and the saved code, and stops the tick.
     * codeCooldownEndMs is kept, so coming back to the code page still honours the remaining
     * cooldown.
     */
    private void clearVerificationCode() {
        if (content != null) {
            AndroidUtilities.hideKeyboard(content);
        }
        if (codeInput != null) {
            codeInput.setText("");
        }
        pendingResetCode = "";
        cancelCodeCooldownTick();
    }

    /**
     * Every back action clears the code, so leaving the code page or the reset page discards any
     * code that was entered.
     */
    private void handleBack(Context context) {
        clearVerificationCode();
        if (currentPage == PAGE_MAIN) {
            finishFragment();
        } else {
            currentPage = PAGE_MAIN;
            render(context);
        }
    }

    private void loadSecuritySettings(Context context) {
        // Shows the locally known phone first, then renders with the loading status while the
        // request runs.
        maskedPhone = maskCurrentPhone();
        loadingSecurity = true;
        if (content != null) {
            render(context);
        }
        sendBizRaw(StringDecoder._se_v1("").intern(), null, (ok, message, response) -> {
            loadingSecurity = false;
            if (ok && response != null) {
                // A phone from the server, once normalized, takes priority and is masked locally.
                authoritativePhone = normalizePhone(response.optString(StringDecoder._se_v1("").intern(), ""));
                if (!TextUtils.isEmpty(authoritativePhone)) {
                    maskedPhone = maskPhoneForDisplay(authoritativePhone);
                }
                String safeMasked = response.optString(StringDecoder._se_v1("").intern(), "");
                // The server's pre-masked value is used only when no phone could be masked, and
                // only if it is not one of the three known demo values.
                if (TextUtils.isEmpty(maskedPhone) && !isKnownDemoMaskedPhone(safeMasked)) {
                    maskedPhone = safeMasked;
                }
            } else if (!ok && !TextUtils.isEmpty(message)) {
                // GatUserMessage.forDisplay receives the server message together with a fallback
                // string from StringDecoder.
                String displayMessage = GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), displayMessage);
            }
            if (content != null) {
                // On the code page only the labels are refreshed. This leaves the field the user
                // may be typing in untouched instead of rebuilding it.
                if (currentPage == PAGE_FORGOT_CODE) {
                    updateCodeState(context);
                } else {
                    render(context);
                }
            }
        });
    }

    /**
     * Only checks that the trimmed code is not empty. The code is checked by the server when the
     * reset is submitted.
     */
    private void goForgotReset(Context context) {
        String code = textValue(codeInput);
        if (TextUtils.isEmpty(code)) {
            showModal(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            return;
        }
        pendingResetCode = code;
        currentPage = PAGE_FORGOT_RESET;
        render(context);
    }

    /**
     * Flow: stop if a request is running, check that no field is empty, check the new password,
     * build the payload, set submitting, send, and render right away so the button shows its
     * submitting label.
     */
    private void submitChangePaymentPassword(Context context) {
        if (submitting) {
            return;
        }
        String oldPassword = textValue(oldPasswordInput);
        String newPassword = textValue(newPasswordInput);
        String confirmPassword = textValue(confirmPasswordInput);
        String errorTitle = StringDecoder._se_v1("").intern();
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            showModal(errorTitle,
                    StringDecoder._se_v1("").intern());
            return;
        }
        String passwordError = validateNewPaymentPassword(newPassword, confirmPassword);
        if (!TextUtils.isEmpty(passwordError)) {
            showModal(errorTitle, passwordError);
            return;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder._se_v1("").intern(), oldPassword);
            payload.put(StringDecoder._se_v1("").intern(), newPassword);
            payload.put(StringDecoder._se_v1("").intern(), confirmPassword);
        } catch (Exception e) {
            showModal(errorTitle,
                    StringDecoder._se_v1("").intern());
            return;
        }

        submitting = true;
        sendBizRaw(StringDecoder._se_v1("").intern(), payload, (ok, message, response) -> {
            submitting = false;
            String title = StringDecoder._se_v1("").intern();
            if (ok) {
                // On success the screen returns to the main page. A server message, if present,
                // replaces the default success text.
                currentPage = PAGE_MAIN;
                boolean noMessage = TextUtils.isEmpty(message);
                String successMessage = StringDecoder._se_v1("").intern();
                showModal(title, noMessage
                        ? successMessage
                        : GatUserMessage.forDisplay(message, successMessage));
            } else {
                // On failure the normal change page is rebuilt. This creates new, empty fields, so
                // the user types the passwords again.
                currentPage = PAGE_CHANGE;
                if (!TextUtils.isEmpty(message)) {
                    showModal(title,
                            GatUserMessage.forDisplay(message,
                                    StringDecoder._se_v1("").intern()));
                }
            }
            if (content != null) {
                render(context);
            }
        });
        // This render runs before the reply arrives, because the network callback is posted to the
        // UI thread later.
        render(context);
    }

    private void submitResetPaymentPassword(Context context) {
        if (submitting) {
            return;
        }
        String newPassword = textValue(newPasswordInput);
        String confirmPassword = textValue(confirmPasswordInput);
        String code = pendingResetCode;
        // Without a code from the code page, a reset cannot be requested, so the user is sent back
        // to the code page.
        boolean noCode = TextUtils.isEmpty(code);
        String errorTitle = StringDecoder._se_v1("").intern();
        if (noCode) {
            showModal(errorTitle,
                    StringDecoder._se_v1("").intern());
            currentPage = PAGE_FORGOT_CODE;
            render(context);
            return;
        }
        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            showModal(errorTitle,
                    StringDecoder._se_v1("").intern());
            return;
        }
        String passwordError = validateNewPaymentPassword(newPassword, confirmPassword);
        if (!TextUtils.isEmpty(passwordError)) {
            showModal(errorTitle, passwordError);
            return;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder._se_v1("").intern(), code);
            payload.put(StringDecoder._se_v1("").intern(), newPassword);
            payload.put(StringDecoder._se_v1("").intern(), confirmPassword);
        } catch (Exception e) {
            showModal(errorTitle,
                    StringDecoder._se_v1("").intern());
            return;
        }

        submitting = true;
        sendBizRaw(StringDecoder._se_v1("").intern(), payload, (ok, message, response) -> {
            submitting = false;
            String title = StringDecoder._se_v1("").intern();
            if (ok) {
                // A successful reset clears the saved code. After a failure the code is kept and
                // the reset page is rebuilt, so the user can try again without a new code.
                pendingResetCode = "";
                currentPage = PAGE_MAIN;
                boolean noMessage = TextUtils.isEmpty(message);
                String successMessage = StringDecoder._se_v1("").intern();
                showModal(title, noMessage
                        ? successMessage
                        : GatUserMessage.forDisplay(message, successMessage));
            } else if (!TextUtils.isEmpty(message)) {
                showModal(title,
                        GatUserMessage.forDisplay(message,
                                StringDecoder._se_v1("").intern()));
            }
            if (content != null) {
                render(context);
            }
        });
        render(context);
    }

    /**
     * Nothing happens while a request is running or the cooldown is active. Otherwise the phone is
     * resolved (server value first, then the local user), the code typed so far is saved for later
     * renders, and the parent activity must still be attached.
     */
    private void sendPaymentPasswordCode(Context context) {
        if (submitting) {
            return;
        }
        if (codeCooldownRemainingSeconds() > 0) {
            return;
        }
        String phone = currentAccountPhone();
        if (TextUtils.isEmpty(phone)) {
            showModal(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            return;
        }
        maskedPhone = maskPhoneForDisplay(phone);
        pendingResetCode = textValue(codeInput);
        if (getParentActivity() == null) {
            return;
        }
        if (smsSecurity == null) {
            smsSecurity = new GatAuthSecurity(getParentActivity());
        }
        // Setting submitting and refreshing disables the send button until the callback arrives.
        submitting = true;
        updateCodeState(context);
        smsSecurity.requestAccountCode(phone, StringDecoder._se_v1("").intern(),
                (ok, retryAfterSeconds) -> {
                    submitting = false;
                    if (ok) {
                        // retryAfterSeconds sets the cooldown length. For example, 60 gives an end
                        // time 60 000 ms from now. A failed request sets no cooldown, so the
                        // button is enabled again at once.
                        codeCooldownEndMs = System.currentTimeMillis() + retryAfterSeconds * 1000L;
                        scheduleCodeCooldownTick(context);
                    }
                    updateCodeState(context);
                });
    }

    /**
     * The action is written under a StringDecoder key into the caller's JSON object (a new one if
     * null), which is sent as UTF-8 bytes. The reply's ok flag and message are read from
     * StringDecoder keys.
     */
    private void sendBizRaw(String action, JSONObject extra, BizRawCallback callback) {
        try {
            JSONObject body = extra == null ? new JSONObject() : extra;
            body.put(StringDecoder._se_v1("").intern(), action);

            TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
            request.biz_data = new TLRPC.TL_bizDataRaw();
            request.biz_data.data = body.toString().getBytes(StandardCharsets.UTF_8);

            securityRequestToken = ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> {
                // The network callback is moved onto the UI thread, so handlers can touch views
                // and fragment state directly.
                AndroidUtilities.runOnUIThread(() -> {
                    if (error != null) {
                        // A transport or server error reports its text, or a fallback string if
                        // the text is empty.
                        callback.onResult(false, TextUtils.isEmpty(error.text) ? StringDecoder._se_v1("").intern() : error.text, null);
                        return;
                    }
                    if (!(response instanceof TLRPC.TL_bizDataRaw)) {
                        callback.onResult(false, StringDecoder._se_v1("").intern(), null);
                        return;
                    }
                    try {
                        TLRPC.TL_bizDataRaw rawResponse = (TLRPC.TL_bizDataRaw) response;
                        // Null data is parsed as an empty string. That throws a JSON exception and
                        // ends in the failure callback.
                        JSONObject responseJson = new JSONObject(new String(rawResponse.data == null ? new byte[0] : rawResponse.data, StandardCharsets.UTF_8));
                        callback.onResult(responseJson.optBoolean(StringDecoder._se_v1("").intern()),
                                responseJson.optString(StringDecoder._se_v1("").intern(), ""),
                                responseJson);
                    } catch (Exception e) {
                        callback.onResult(false, StringDecoder._se_v1("").intern(), null);
                    }
                });
            }, ConnectionsManager.RequestFlagFailOnServerErrors);
        } catch (Exception e) {
            // Errors thrown while building the request call back straight away on the caller's
            // thread, before any request is sent.
            callback.onResult(false, StringDecoder._se_v1("").intern(), null);
        }
    }

    /**
     * Returns the server phone if one is known, otherwise the cached user's phone after
     * normalizing. If there is no current user, the result is empty.
     */
    private String currentAccountPhone() {
        if (!TextUtils.isEmpty(authoritativePhone)) {
            return authoritativePhone;
        }
        TLRPC.User currentUser = UserConfig.getInstance(UserConfig.selectedAccount).getCurrentUser();
        return normalizePhone(currentUser == null ? "" : currentUser.phone);
    }

    private String maskCurrentPhone() {
        String raw = currentAccountPhone();
        return maskPhoneForDisplay(raw);
    }

    /**
     * A normalized number of 7 characters or more keeps its first 3 and last 4 characters around a
     * separator from StringDecoder. For example, 12345678901 becomes 123, the separator, then
     * 8901. Shorter numbers are returned as they are.
     */
    private String maskPhoneForDisplay(String phone) {
        String normalized = normalizePhone(phone);
        if (TextUtils.isEmpty(normalized)) {
            return "";
        }
        if (normalized.length() >= 7) {
            return normalized.substring(0, 3) + StringDecoder._se_v1("").intern() + normalized.substring(normalized.length() - 4);
        }
        return normalized;
    }

    /**
     * Normalizes the value first, so formatting differences do not stop a match against the three
     * fixed values.
     */
    private boolean isKnownDemoMaskedPhone(String value) {
        String normalized = normalizePhone(value);
        return StringDecoder._se_v1("").intern().equals(normalized) ||
                StringDecoder._se_v1("").intern().equals(normalized) ||
                StringDecoder._se_v1("").intern().equals(normalized);
    }

    /**
     * Trims the value and removes two StringDecoder substrings. A 3-character prefix is stripped
     * from a 14-character result, and a 2-character prefix from a 13-character result, which
     * leaves 11 characters in both cases. null becomes an empty string.
     */
    private String normalizePhone(String value) {
        if (value == null) {
            return "";
        }
        String phone = value.trim().replace(StringDecoder._se_v1("").intern(), "").replace(StringDecoder._se_v1("").intern(), "");
        if (phone.startsWith(StringDecoder._se_v1("").intern()) && phone.length() == 14) {
            return phone.substring(3);
        }
        if (phone.startsWith(StringDecoder._se_v1("").intern()) && phone.length() == 13) {
            return phone.substring(2);
        }
        return phone;
    }

    /**
     * Returns an empty string when the password is valid, otherwise the message to show. The
     * length must be between 6 and 20 inclusive, so 5 characters fail and 20 pass. Length is
     * checked before the two entries are compared.
     */
    private String validateNewPaymentPassword(String password, String confirmPassword) {
        if (TextUtils.isEmpty(password)) {
            return StringDecoder._se_v1("").intern();
        }
        int length = password.length();
        if (length < 6 || length > 20) {
            return StringDecoder._se_v1("").intern();
        }
        if (!password.equals(confirmPassword)) {
            return StringDecoder._se_v1("").intern();
        }
        return "";
    }

    private int codeCooldownRemainingSeconds() {
        if (codeCooldownEndMs <= 0) {
            return 0;
        }
        long remainingMs = codeCooldownEndMs - System.currentTimeMillis();
        if (remainingMs <= 0) {
            codeCooldownEndMs = 0;
            return 0;
        }
        // Rounds up to whole seconds, so 1500 ms remaining shows as (1500 + 999) / 1000 = 2 and 1
        // ms shows as 1. Once the time has passed, the end time is reset to 0.
        return (int) ((remainingMs + 999) / 1000);
    }

    /**
     * Posts one tick a second later, and only when none is pending, the page is the code page and
     * time remains. The tick clears its own reference before calling updateCodeState, which
     * schedules the next one. This chain refreshes the label once per second until the cooldown
     * reaches zero.
     */
    private void scheduleCodeCooldownTick(Context context) {
        if (codeCooldownTick != null || content == null || currentPage != PAGE_FORGOT_CODE || codeCooldownRemainingSeconds() <= 0) {
            return;
        }
        codeCooldownTick = () -> {
            codeCooldownTick = null;
            if (codeCooldownRemainingSeconds() <= 0) {
                codeCooldownEndMs = 0;
            }
            if (content != null && currentPage == PAGE_FORGOT_CODE) {
                updateCodeState(context);
            }
        };
        AndroidUtilities.runOnUIThread(codeCooldownTick, 1000);
    }

    private void cancelCodeCooldownTick() {
        if (codeCooldownTick != null) {
            AndroidUtilities.cancelRunOnUIThread(codeCooldownTick);
            codeCooldownTick = null;
        }
    }

    private void updateCodeState(Context context) {
        if (currentPage != PAGE_FORGOT_CODE || codeButton == null) {
            return;
        }
        int cooldownSeconds = codeCooldownRemainingSeconds();
        // Child 1 is the label, because addSkinButtonPx adds the background image first and the
        // label second.
        TextView codeLabel = (TextView) codeButton.getChildAt(1);
        // During the cooldown the label shows the remaining seconds plus a suffix. Otherwise it
        // shows the submitting label or the idle label.
        codeLabel.setText(cooldownSeconds > 0
                ? cooldownSeconds + StringDecoder._se_v1("").intern()
                : submitting ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        // The button accepts taps only when nothing is submitting and no cooldown remains.
        codeButton.setEnabled(!submitting && cooldownSeconds == 0);
        codeButton.setClickable(!submitting && cooldownSeconds == 0);

        // codePhoneView is built together with codeButton, so it is non-null once the check at the
        // top has passed.
        codePhoneView.setText(TextUtils.isEmpty(maskedPhone)
                ? StringDecoder._se_v1("").intern()
                : maskedPhone);

        if (statusView != null) {
            statusView.setVisibility(loadingSecurity || submitting ? View.VISIBLE : View.GONE);
            statusView.setText(loadingSecurity
                    ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern());
        }
        // Keeps the countdown chain going. It does nothing once the cooldown has ended or the page
        // has changed.
        scheduleCodeCooldownTick(context);
    }

    /**
     * Shows nothing if the fragment is no longer attached. The single button just closes the
     * dialog.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * The text size of 48 source px is 16 dp times the scale. The 150 px right padding keeps text
     * clear of the eye toggle: a field ending at 1023 px stops its text at 873 px, and the toggle
     * starts at 876 px.
     */
    private EditText addPasswordInputPx(Context context, int xPx, int yPx, int widthPx, int heightPx, String hint) {
        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sourceDp(48));
        input.setTextColor(Color.BLACK);
        input.setHint(hint);
        input.setHintTextColor(0xff9a9a9a);
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        input.setPadding(sourcePx(28), 0, sourcePx(150), sourcePx(2));
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setInputType(PASSWORD_INPUT_TYPE_HIDDEN);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        addViewPx(content, input, xPx, yPx, widthPx, heightPx);
        return input;
    }

    /**
     * Accepts digits only, at most 8 of them, with a Done key. The right padding of 174 px ends
     * the text at 760 px, exactly where the send button starts.
     */
    private EditText addCodeInputPx(Context context, int xPx, int yPx, int widthPx, int heightPx, String hint) {
        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sourceDp(48));
        input.setTextColor(Color.BLACK);
        input.setHint(hint);
        input.setHintTextColor(0xff9a9a9a);
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        input.setPadding(sourcePx(37), 0, sourcePx(174), 0);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.setClickable(true);
        input.setCursorVisible(true);
        input.setShowSoftInputOnFocus(true);
        // A tap forces focus and then asks for the soft keyboard through a posted call, which runs
        // after the focus change has been handled.
        input.setOnClickListener(v -> {
            input.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(StringDecoder._se_v1("").intern());
            if (imm != null) {
                input.post(() -> imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT));
            }
        });
        addViewPx(content, input, xPx, yPx, widthPx, heightPx);
        return input;
    }

    /**
     * Slices are stretched with FIT_XY to exactly the given source-pixel box.
     */
    private void addSlicePx(Context context, int resId, int xPx, int yPx, int widthPx, int heightPx) {
        ImageView image = cutImage(context, resId, ImageView.ScaleType.FIT_XY);
        addViewPx(content, image, xPx, yPx, widthPx, heightPx);
    }

    /**
     * An invisible view that only catches taps. It is added after the slices, so it sits above
     * them.
     */
    private void addClickPx(Context context, int xPx, int yPx, int widthPx, int heightPx, Runnable action) {
        View click = new View(context);
        click.setClickable(true);
        click.setOnClickListener(v -> action.run());
        addViewPx(content, click, xPx, yPx, widthPx, heightPx);
    }

    /**
     * Adds a tappable frame at the given box, with the background image at index 0 and the label
     * at index 1. updateCodeState relies on that order.
     */
    private FrameLayout addSkinButtonPx(Context context, int imageResId, int xPx, int yPx, int widthPx, int heightPx,
                                        String label, int labelSp, int labelColor, Runnable action) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(v -> action.run());
        addViewPx(content, button, xPx, yPx, widthPx, heightPx);

        ImageView background = cutImage(context, imageResId, ImageView.ScaleType.FIT_XY);
        button.addView(background, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        TextView title = text(context, label, labelSp, labelColor, true);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        button.addView(title, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        return button;
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId, int widthDp, int heightDp,
                               int xDp, int yDp, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addView(parent, image, widthDp, heightDp, xDp, yDp);
        return image;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * Positions a child by design dp, scaling size and offsets through scaleInt.
     */
    private void addView(FrameLayout parent, View child, int widthDp, int heightDp, int xDp, int yDp) {
        parent.addView(child, LayoutHelper.createFrame(scaleInt(widthDp), scaleInt(heightDp), Gravity.TOP | Gravity.LEFT,
                scaleInt(xDp), scaleInt(yDp), 0, 0));
    }

    /**
     * Positions a child by source pixels, which sourceDp turns into scaled dp.
     */
    private void addViewPx(FrameLayout parent, View child, float xPx, float yPx, float widthPx, float heightPx) {
        parent.addView(child, LayoutHelper.createFrame(sourceDp(widthPx), sourceDp(heightPx), Gravity.TOP | Gravity.LEFT,
                sourceDp(xPx), sourceDp(yPx), 0, 0));
    }

    private TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // The size is given as sp but applied as dp times the scale, so the text ignores the
        // system font-size setting and grows with screen width.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }

    /**
     * Returns the trimmed text, or an empty string when the field has not been built.
     */
    private String textValue(EditText input) {
        return input == null ? "" : input.getText().toString().trim();
    }

    /**
     * Negative values pass through unscaled so sentinel sizes such as LayoutHelper.MATCH_PARENT
     * keep their meaning.
     */
    private int scaleInt(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    private float scaleFloat(float value) {
        return value * scaleFactor;
    }

    /**
     * Scales design dp, then converts to real pixels for APIs that take pixels, such as the shadow
     * layer.
     */
    private int px(float value) {
        return AndroidUtilities.dp(value * scaleFactor);
    }

    // Converts a pixel value from the 3x design source into scaled dp.
    private float sourceDp(float sourcePixelValue) {
        // For example, 937 px becomes 937 / 3 ≈ 312.3 dp, which is about 342.4 dp at a scale of
        // 1.096.
        return (sourcePixelValue / SOURCE_SCALE) * scaleFactor;
    }

    /**
     * Converts source pixels to real pixels, for padding, which takes pixel values.
     */
    private int sourcePx(float sourcePixelValue) {
        return AndroidUtilities.dp(sourceDp(sourcePixelValue));
    }

    @Override
    public String toString() {
        // Returns a fixed string from StringDecoder instead of the default object description.
        return StringDecoder._se_v1("").intern();
    }
}
