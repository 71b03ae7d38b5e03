/*
 * Builds a screen where the user types a six-digit wallet password twice and saves it, either as a
 * first-time set or as a reset using a reset code. createView sizes everything from a 375dp-wide
 * design whose coordinates are given in 3x pixels, lays out a top bar and two password fields,
 * then asks the repository whether a password already exists and opens GatWalletPasswordActivity
 * if one does. Each field pairs an invisible EditText with a TextView that shows a hint, bullets
 * or the digits, kept in step by a TextWatcher and an eye toggle. Saving checks the entries, calls
 * resetWalletPassword or setWalletPassword depending on the mode, and opens
 * GatWalletPasswordActivity on success.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatWalletEncryptActivity extends BaseFragment {
    /**
     * Reference screen width in dp; scaleFactor is the device width divided by this, so a
     * 390dp-wide screen gives 1.04.
     */
    private static final float DESIGN_WIDTH_DP = 375.0f;
    private static final float CONTENT_HEIGHT_DP = 812.0f;

    /**
     * Multiplier for every layout size and font; it stays 1.0 until updateScaleFactor runs at the
     * start of createView, so every build step must come after that call.
     */
    private float scaleFactor = 1.0f;

    private FrameLayout content;
    private EditText firstPasswordInput;
    private EditText secondPasswordInput;
    private TextView firstPasswordDisplay;
    private TextView secondPasswordDisplay;
    private TextView errorText;

    private boolean firstPasswordVisible;
    private boolean secondPasswordVisible;
    /**
     * True from sending a set or reset request until its callback runs, so repeated taps on save
     * are ignored instead of sending a second request.
     */
    private boolean submitting;
    /**
     * Keeps a second status request from starting while one is pending.
     */
    private boolean statusRequestInFlight;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Chooses the reset endpoint on save and skips the existing-password check on open;
     * pendingResetCode is passed unchanged to resetWalletPassword.
     */
    private boolean resetMode;
    private String pendingResetCode = "";

    /**
     * The no-argument form opens in set mode with no reset code.
     */
    public GatWalletEncryptActivity() {
        this(false, "");
    }

    public GatWalletEncryptActivity(boolean resetMode, String resetCode) {
        this.resetMode = resetMode;
        this.pendingResetCode = resetCode == null ? "" : resetCode;
    }

    @Override
    public View createView(Context context) {
        // The shared action bar is not shown; the screen draws its own top bar image and back
        // button instead.
        actionBar.setAddToContainer(false);
        // Must run before any build step because scale() and scaleFont() read scaleFactor.
        updateScaleFactor();

        content = new FrameLayout(context);
        content.setBackgroundColor(Color.WHITE);

        buildTopBar(context);
        buildForm(context);
        // Runs after the views exist, since its callback may present another fragment.
        loadWalletPasswordStatusIfNeeded();

        fragmentView = content;
        return fragmentView;
    }

    private void buildTopBar(Context context) {
        // Full-width strip at design left 0, top 175, 1125 wide, which is the whole 375dp at 3x,
        // and 166 high.
        addSlice(content, context, R.drawable.im_mine_s4_001, 0, 175, 1125, 166, ImageView.ScaleType.FIT_XY);

        TextView title = text(context, StringDecoder._se_v1("").intern(), 16, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(dpScaled(2), 0, dpScaled(1), 0x99000000);
        addTextView(content, title, 444, 230, 229, 57);

        FrameLayout backButton = new FrameLayout(context);
        backButton.setClickable(true);
        backButton.setOnClickListener(v -> handleBackPressed());
        // addView takes width and height before left and top, the reverse of addSlice, so this is
        // a 260 by 166 area at 0, 175.
        addView(content, backButton, 260, 166, 0, 175);
        // The arrow icon is placed relative to the back button's own corner, converted and scaled
        // the same way as top-level views.
        backButton.addView(cutImage(context, R.drawable.im_mine_s4_002, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(scale(pxToDp(48)), scale(pxToDp(59)), Gravity.LEFT | Gravity.TOP, scale(pxToDp(49)), scale(pxToDp(50)), 0, 0));
    }

    private void buildForm(Context context) {
        // Design pixels are divided by 3 then scaled, so left 122 becomes about 40.7dp at scale 1.
        addText(content, context, StringDecoder._se_v1("").intern(), 16, Color.BLACK, true, 122, 407, 217, 47, Gravity.LEFT | Gravity.CENTER_VERTICAL);

        firstPasswordInput = addPasswordField(
                context,
                StringDecoder._se_v1("").intern(),
                94, 475, 948, 125,
                123, 508, 289, 45,
                884, 498, 112, 70,
                true);

        addText(content, context, StringDecoder._se_v1("").intern(), 16, Color.BLACK, true, 123, 707, 333, 47, Gravity.LEFT | Gravity.CENTER_VERTICAL);

        secondPasswordInput = addPasswordField(
                context,
                StringDecoder._se_v1("").intern(),
                95, 775, 948, 125,
                124, 808, 289, 45,
                884, 798, 112, 70,
                false);

        // Hidden until save finds an empty first entry or two entries that differ.
        errorText = text(context, StringDecoder._se_v1("").intern(), 12, Color.RED, true);
        errorText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        errorText.setVisibility(View.GONE);
        addTextView(content, errorText, 136, 914, 378, 35);

        // The save label sits on this slice, and a transparent clickable frame with the same
        // bounds is added last so it lies above both and receives the tap.
        addSlice(content, context, R.drawable.im_mine_s4_008, 483, 1058, 185, 97, ImageView.ScaleType.FIT_XY);

        TextView saveText = text(context, StringDecoder._se_v1("").intern(), 16, Color.WHITE, true);
        saveText.setGravity(Gravity.CENTER);
        addTextView(content, saveText, 526, 1082, 98, 46);

        FrameLayout saveButton = new FrameLayout(context);
        saveButton.setClickable(true);
        saveButton.setOnClickListener(v -> confirmWalletPassword());
        addView(content, saveButton, 185, 97, 483, 1058);
    }

    /**
     * The three rectangles are background, display text and eye icon in design pixels; first
     * selects the drawables and which display field and visibility flag the field uses. The caller
     * keeps the returned input.
     */
    private EditText addPasswordField(Context context,
                                      String displayHint,
                                      float bgL, float bgT, float bgW, float bgH,
                                      float textL, float textT, float textW, float textH,
                                      float eyeL, float eyeT, float eyeW, float eyeH,
                                      boolean first) {
        addSlice(content, context, first ? R.drawable.im_mine_s4_004 : R.drawable.im_mine_s4_005, bgL, bgT, bgW, bgH, ImageView.ScaleType.FIT_XY);

        TextView display = createPasswordDisplay(context, displayHint);
        addTextView(content, display, textL, textT, textW, textH);

        // The real input is invisible; the display view above renders its content.
        EditText input = createPasswordInput(context);
        // The input starts at the display's left edge, is textW plus 420 wide and spans the full
        // background height, so for the first field it covers 709 design pixels from left 123.
        addView(content, input, textW + 420, bgH, textL, bgT);

        ImageView eye = addSlice(content, context, first ? R.drawable.im_mine_s4_006 : R.drawable.im_mine_s4_007, eyeL, eyeT, eyeW, eyeH, ImageView.ScaleType.FIT_CENTER);
        eye.setClickable(true);
        eye.setOnClickListener(v -> togglePasswordVisibility(first));

        // The display is stored before the watcher is attached so updatePasswordDisplay finds it
        // on the first keystroke.
        if (first) {
            firstPasswordDisplay = display;
        } else {
            secondPasswordDisplay = display;
        }

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit re-renders the display; the field's own hint is passed so clearing the
                // input shows it again.
                updatePasswordDisplay(first, input, displayHint);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Added after the input and eye, this covers from the background's left edge to 12 design
        // pixels before the eye, so it lies above the input there but leaves the eye clickable;
        // for the first field that is 884 - 94 - 12 = 778 wide, and Math.max keeps it at least 1.
        FrameLayout touchArea = new FrameLayout(context);
        touchArea.setClickable(true);
        touchArea.setOnClickListener(v -> {
            input.requestFocus();
            // Puts the caret after the last digit so typing appends rather than inserting
            // mid-value.
            input.setSelection(input.length());
            AndroidUtilities.showKeyboard(input);
        });
        addView(content, touchArea, Math.max(1, eyeL - bgL - 12), bgH, bgL, bgT);
        return input;
    }

    /**
     * Checks run in order: an empty or mismatched entry shows the inline error, a wrong format
     * shows a dialog, and only then is a request sent.
     */
    private void confirmWalletPassword() {
        if (submitting) {
            return;
        }
        String first = firstPasswordInput == null ? "" : firstPasswordInput.getText().toString();
        String second = secondPasswordInput == null ? "" : secondPasswordInput.getText().toString();
        // An empty second entry with a non-empty first counts as a mismatch.
        if (TextUtils.isEmpty(first) || !TextUtils.equals(first, second)) {
            if (errorText != null) {
                errorText.setVisibility(View.VISIBLE);
            }
            // Focus goes to the first field when it is empty, otherwise to the second, where the
            // mismatch is corrected.
            if (TextUtils.isEmpty(first) && firstPasswordInput != null) {
                firstPasswordInput.requestFocus();
                AndroidUtilities.showKeyboard(firstPasswordInput);
            } else if (secondPasswordInput != null) {
                secondPasswordInput.requestFocus();
                AndroidUtilities.showKeyboard(secondPasswordInput);
            }
            return;
        }
        if (errorText != null) {
            errorText.setVisibility(View.GONE);
        }
        // The length filter caps input at six, but a shorter entry such as 1234 still reaches this
        // check and is rejected.
        if (!isSixDigitPassword(first)) {
            showModal(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            return;
        }
        submitting = true;
        GatProtocolRepository.BizRawCallback saveCallback = (success, message, response) -> {
            // Cleared first so that after a failure the user can tap save again.
            submitting = false;
            if (!success) {
                // The server's message is used when GatUserMessage.forDisplay yields non-empty
                // text; otherwise a fallback chosen by mode is shown.
                String errorText = firstNonEmpty(
                        GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()),
                        resetMode ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), errorText);
                return;
            }
            // Hides the keyboard before leaving so it does not stay over the next screen.
            AndroidUtilities.hideKeyboard(secondPasswordInput);
            presentFragment(new GatWalletPasswordActivity());
        };
        if (resetMode) {
            protocolRepository.resetWalletPassword(pendingResetCode, first, second, saveCallback);
        } else {
            protocolRepository.setWalletPassword(first, second, saveCallback);
        }
    }

    private void loadWalletPasswordStatusIfNeeded() {
        // Reset mode never checks, since a password is expected to exist there.
        if (resetMode || statusRequestInFlight) {
            return;
        }
        statusRequestInFlight = true;
        protocolRepository.getWalletPasswordStatus((success, message, data) -> {
            statusRequestInFlight = false;
            // A failed or empty status reply is ignored and the form stays usable.
            if (!success || data == null) {
                return;
            }
            // When the server's flag is true a password already exists, so the user is sent
            // straight to the password screen.
            if (data.optBoolean(StringDecoder._se_v1("").intern(), false)) {
                presentFragment(new GatWalletPasswordActivity());
            }
        });
    }

    /**
     * Accepts exactly six ASCII digits: 12345a fails at the sixth character, null fails at once,
     * and non-ASCII digits fail because only '0' to '9' pass.
     */
    private boolean isSixDigitPassword(String value) {
        if (value == null || value.length() != 6) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    private String firstNonEmpty(String first, String second) {
        return TextUtils.isEmpty(first) ? second : first;
    }

    /**
     * With only this fragment on the stack, finishing would leave nothing behind, so it is
     * replaced by the main tabs opened at tab index 5; otherwise the fragment is popped, or
     * without a parent layout the host activity is closed.
     */
    private void handleBackPressed() {
        if (getParentLayout() != null && getParentLayout().getFragmentStack().size() <= 1) {
            presentFragment(new MainTabsActivity().setInitialTab(5), true);
            return;
        }
        if (getParentLayout() != null) {
            finishFragment();
        } else if (getParentActivity() != null) {
            getParentActivity().finish();
        }
    }

    /**
     * Position and size are left, top, width, height in design pixels.
     */
    private ImageView addSlice(FrameLayout parent, Context context, int resId, float l, float t, float w, float h, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addView(parent, image, w, h, l, t);
        return image;
    }

    private void addText(FrameLayout parent, Context context, String value, float fontPx, int color, boolean bold, float l, float t, float w, float h, int gravity) {
        TextView textView = text(context, value, fontPx, color, bold);
        textView.setGravity(gravity);
        textView.setSingleLine();
        addTextView(parent, textView, l, t, w, h);
    }

    /**
     * If the font needs more height than the slot, the view grows and moves up by half the excess
     * so it stays centred; a 47 slot needing 69.6 moves up 11.3.
     */
    private void addTextView(FrameLayout parent, TextView textView, float l, float t, float w, float h) {
        float safeHeight = safeTextHeightPx(textView, h);
        addView(parent, textView, w, safeHeight, l, t + ((h - safeHeight) / 2f));
    }

    /**
     * Converts each design value to dp, then scales it; the order is width, height, left, top.
     */
    private void addView(FrameLayout parent, View view, float w, float h, float l, float t) {
        parent.addView(view, LayoutHelper.createFrame(scale(pxToDp(w)), scale(pxToDp(h)), Gravity.LEFT | Gravity.TOP, scale(pxToDp(l)), scale(pxToDp(t)), 0, 0));
    }

    private TextView createPasswordDisplay(Context context, String hint) {
        TextView view = text(context, hint, 16, 0xFF959595, false);
        view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        view.setSingleLine();
        return view;
    }

    /**
     * Transparent text and hint keep the typed digits from showing in the input itself; the number
     * password type brings up a numeric keyboard, and the filter caps entry at six characters.
     */
    private EditText createPasswordInput(Context context) {
        EditText input = new EditText(context);
        input.setHint("");
        input.setHintTextColor(Color.TRANSPARENT);
        input.setTextColor(Color.TRANSPARENT);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFont(16));
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        input.setBackground(null);
        input.setPadding(0, 0, 0, 0);
        input.setMinHeight(0);
        input.setMinimumHeight(0);
        input.setCursorVisible(false);
        input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        return input;
    }

    /**
     * Flips the chosen field's flag, re-renders it and keeps focus and keyboard on that field so
     * typing can continue.
     */
    private void togglePasswordVisibility(boolean first) {
        EditText input = first ? firstPasswordInput : secondPasswordInput;
        if (input == null) {
            return;
        }
        if (first) {
            firstPasswordVisible = !firstPasswordVisible;
            updatePasswordDisplay(true, input, StringDecoder._se_v1("").intern());
        } else {
            secondPasswordVisible = !secondPasswordVisible;
            updatePasswordDisplay(false, input, StringDecoder._se_v1("").intern());
        }
        input.setSelection(input.length());
        input.requestFocus();
        AndroidUtilities.showKeyboard(input);
    }

    /**
     * Empty input shows the hint in light grey; otherwise bullets or the digits in dark grey, so
     * 123 hidden shows three bullets.
     */
    private void updatePasswordDisplay(boolean first, EditText input, String hint) {
        TextView display = first ? firstPasswordDisplay : secondPasswordDisplay;
        if (display == null || input == null) {
            return;
        }
        String value = input.getText().toString();
        if (TextUtils.isEmpty(value)) {
            display.setText(hint);
            display.setTextColor(0xFF959595);
            return;
        }
        boolean visible = first ? firstPasswordVisible : secondPasswordVisible;
        display.setText(visible ? value : repeatBullet(value.length()));
        display.setTextColor(0xFF333333);
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    private TextView text(Context context, String value, float fontPx, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFont(fontPx));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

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
     * Builds count U+2022 bullet characters; count 0 gives an empty string.
     */
    private String repeatBullet(int count) {
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            builder.append('\u2022');
        }
        return builder.toString();
    }

    private void updateScaleFactor() {
        // Screen width in pixels divided by density gives dp.
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // A non-positive width falls back to the design width, giving a factor of 1.0.
        scaleFactor = (width <= 0 ? DESIGN_WIDTH_DP : width) / DESIGN_WIDTH_DP;
    }

    private float scale(float value) {
        // Negative values pass through unchanged, so sentinel sizes are not multiplied.
        return value < 0 ? value : value * scaleFactor;
    }

    private float scaleFont(float value) {
        return value * scaleFactor;
    }

    // Layout coordinates come from a 3x design, so divide by 3 to get dp.
    private float pxToDp(float px) {
        return px / 3f;
    }

    /**
     * Scales a design dp value, then converts it to pixels; used for the title shadow.
     */
    private int dpScaled(int value) {
        return AndroidUtilities.dp(scale(value));
    }

    private float safeTextHeightPx(TextView textView, float minHeightPx) {
        // getTextSize is in pixels, so dividing by density gives dp and dividing by scaleFactor
        // removes the scaling; a 16 font gives 16 at any scale, and the 0.1 floor avoids dividing
        // by zero.
        float measuredByFont = (textView.getTextSize() / AndroidUtilities.density) / Math.max(0.1f, scaleFactor);
        // Times 3 returns to design pixels and times 1.45 allows for line height, so a 16 font
        // needs 16 × 3 × 1.45 = 69.6, above a 47 slot.
        float expectedPx = (measuredByFont * 3f) * 1.45f;
        return Math.max(minHeightPx, expectedPx);
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }
}
