/*
 * Shows the wallet password screen in one of two modes toggled by a link: change mode asks for the
 * old and new passwords and an SMS code, while forgot mode asks for the code and the login
 * password. Every view sits at a position on an 1125 px design scaled to the screen width, and
 * render rebuilds them all whenever the mode flips. The send-code button starts a 60 second
 * countdown run by resendTick, which is cancelled when sending fails or the fragment is destroyed.
 * submit validates the inputs locally and then calls changeWalletPassword or verifyWalletPassword;
 * after a successful verify, this screen is replaced by GatWalletEncryptActivity, which is given
 * the code.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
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

// The wallet password once it is set: change it (old + new password + SMS code), or, when forgotten, verify the
// SMS code with the login password and go on to set a new one.
public class GatWalletPasswordActivity extends BaseFragment {
    private static final float DESIGN_WIDTH_DP = 375f;
    /**
     * Length of the cooldown before another code can be requested.
     */
    private static final int CODE_RESEND_SECONDS = 60;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private FrameLayout content;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText codeInput;
    private EditText loginPasswordInput;
    private TextView sendCodeButton;
    private boolean forgotMode;
    private boolean submitting;
    /**
     * While above zero, sendCode is ignored and the button shows the remaining seconds, dimmed.
     */
    private int resendSeconds;
    private float scaleFactor = 1f;
    /**
     * Counts down once per second and reschedules itself while time remains; from 60 it runs 60
     * times and stops at 0, when the button shows its normal label again.
     */
    private final Runnable resendTick = new Runnable() {
        @Override
        public void run() {
            resendSeconds--;
            updateSendCodeButton();
            if (resendSeconds > 0) {
                AndroidUtilities.runOnUIThread(this, 1000);
            }
        }
    };

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        scaleFactor = (width <= 0 ? DESIGN_WIDTH_DP : width) / DESIGN_WIDTH_DP;
        content = new FrameLayout(context);
        content.setBackgroundColor(Color.WHITE);
        render(context);
        fragmentView = content;
        return fragmentView;
    }

    private void render(Context context) {
        // Rebuilding creates new input fields, so text typed before a mode switch is gone.
        content.removeAllViews();
        addView(image(context, R.drawable.im_mine_s4_001), 0, 175, 1125, 166);
        TextView title = text(context, forgotMode ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 16, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        addView(title, 300, 230, 525, 57);
        FrameLayout back = new FrameLayout(context);
        back.setOnClickListener(v -> handleBack());
        back.addView(image(context, R.drawable.im_mine_s4_002), LayoutHelper.createFrame(scale(16), scale(20), Gravity.LEFT | Gravity.CENTER_VERTICAL, scale(16), 0, 0, 0));
        // The back tap area covers the left 260 px of the 166 px high header, larger than the
        // arrow inside it.
        addView(back, 0, 175, 260, 166);

        // A running vertical offset in design px. Change mode puts the fields at 420, 590 and 760,
        // with submit at 980; forgot mode puts the code at 420 and the login password at 590, with
        // submit at 810.
        float top = 420;
        if (!forgotMode) {
            oldPasswordInput = field(context, StringDecoder.decodeString("").intern(), top, 948, true);
            newPasswordInput = field(context, StringDecoder.decodeString("").intern(), top += 170, 948, true);
        }
        // The conditional binds before +=, so top grows by 0 in forgot mode and by 170 in change
        // mode.
        codeInput = field(context, StringDecoder.decodeString("").intern(), top += forgotMode ? 0 : 170, 620, false);
        sendCodeButton = text(context, "", 14, 0xff1677ff, true);
        sendCodeButton.setGravity(Gravity.CENTER);
        sendCodeButton.setOnClickListener(v -> sendCode());
        // The 620 px code field spans 94 to 714, so the button at 740 sits to its right on the
        // same row.
        addView(sendCodeButton, 740, top, 300, 125);
        updateSendCodeButton();
        if (forgotMode) {
            loginPasswordInput = field(context, StringDecoder.decodeString("").intern(), top += 170, 948, false);
            // The numeric input type set by field is replaced with a text password, so letters can
            // be typed; the 32-character limit stays.
            loginPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // The button image is drawn first and the submit text is laid over it with the same
        // bounds, so taps land on the text view.
        addView(image(context, R.drawable.im_mine_s4_008), 433, top += 220, 260, 97);
        TextView submit = text(context, StringDecoder.decodeString("").intern(), 16, Color.WHITE, true);
        submit.setGravity(Gravity.CENTER);
        submit.setOnClickListener(v -> submit());
        addView(submit, 433, top, 260, 97);

        TextView switchMode = text(context, forgotMode ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 13, 0xff1677ff, false);
        switchMode.setGravity(Gravity.CENTER);
        switchMode.setOnClickListener(v -> {
            forgotMode = !forgotMode;
            render(context);
        });
        addView(switchMode, 313, top + 140, 500, 80);
    }

    /**
     * With sixDigits the field is a masked numeric password capped at 6 characters; otherwise it
     * is plain numeric input capped at 32.
     */
    private EditText field(Context context, String hint, float top, float width, boolean sixDigits) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * scaleFactor);
        input.setTextColor(0xff333333);
        input.setHintTextColor(0xff959595);
        input.setSingleLine(true);
        input.setBackgroundResource(R.drawable.im_mine_s4_004);
        input.setPadding(AndroidUtilities.dp(scale(12)), 0, AndroidUtilities.dp(scale(12)), 0);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | (sixDigits ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(sixDigits ? 6 : 32)});
        addView(input, 94, top, width, 125);
        return input;
    }

    private void sendCode() {
        if (resendSeconds > 0 || submitting) {
            return;
        }
        // The countdown starts before the reply arrives, so repeated taps are blocked at once; a
        // failed send resets it below.
        resendSeconds = CODE_RESEND_SECONDS;
        updateSendCodeButton();
        // The first tick runs after one second.
        AndroidUtilities.runOnUIThread(resendTick, 1000);
        protocolRepository.sendWalletPasswordCode((success, message, data) -> {
            if (isFinished) {
                return;
            }
            if (!success) {
                // On failure the countdown stops and the button is re-enabled at once.
                AndroidUtilities.cancelRunOnUIThread(resendTick);
                resendSeconds = 0;
                updateSendCodeButton();
                showModal(GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
            }
        });
    }

    private void submit() {
        if (submitting) {
            return;
        }
        String code = value(codeInput);
        if (forgotMode) {
            String loginPassword = value(loginPasswordInput);
            // Forgot mode checks only that both values are non-empty; it does not check their
            // format.
            if (code.isEmpty() || loginPassword.isEmpty()) {
                showModal(StringDecoder.decodeString("").intern());
                return;
            }
            submitting = true;
            protocolRepository.verifyWalletPassword(code, loginPassword, (success, message, data) -> {
                submitting = false;
                if (isFinished) {
                    return;
                }
                if (!success) {
                    showModal(GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
                    return;
                }
                // Passing true to presentFragment removes this screen, so back from the new screen
                // does not return here.
                presentFragment(new GatWalletEncryptActivity(true, code), true);
            });
            return;
        }
        String oldPassword = value(oldPasswordInput);
        String newPassword = value(newPasswordInput);
        // Both passwords must be exactly six digits and the code non-empty; "12345" or "12a456" is
        // rejected, while "123456" passes.
        if (!isSixDigits(oldPassword) || !isSixDigits(newPassword) || code.isEmpty()) {
            showModal(StringDecoder.decodeString("").intern());
            return;
        }
        // A new password equal to the old one is refused before any request is sent.
        if (oldPassword.equals(newPassword)) {
            showModal(StringDecoder.decodeString("").intern());
            return;
        }
        submitting = true;
        protocolRepository.changeWalletPassword(oldPassword, newPassword, code, (success, message, data) -> {
            submitting = false;
            if (isFinished) {
                return;
            }
            if (!success) {
                showModal(GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
                return;
            }
            // On success the keyboard is hidden, the three fields are emptied and a dialog is
            // shown; the screen stays open.
            AndroidUtilities.hideKeyboard(newPasswordInput);
            oldPasswordInput.setText("");
            newPasswordInput.setText("");
            codeInput.setText("");
            showModal(StringDecoder.decodeString("").intern());
        });
    }

    private void handleBack() {
        if (forgotMode) {
            forgotMode = false;
            render(content.getContext());
            return;
        }
        // When this is the only fragment in the stack, tab 5 of MainTabsActivity replaces it
        // instead of a plain finish.
        if (getParentLayout() != null && getParentLayout().getFragmentStack().size() <= 1) {
            presentFragment(new MainTabsActivity().setInitialTab(5), true);
        } else {
            finishFragment();
        }
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        // In forgot mode, back only returns to change mode and reports false instead of deferring
        // to the base handler.
        if (forgotMode) {
            handleBack();
            return false;
        }
        return super.onBackPressed(invoked);
    }

    @Override
    public void onFragmentDestroy() {
        // Cancelling the tick stops it from touching the button after the fragment is gone.
        AndroidUtilities.cancelRunOnUIThread(resendTick);
        super.onFragmentDestroy();
    }

    private void updateSendCodeButton() {
        if (sendCodeButton != null) {
            // During the cooldown the label is the remaining seconds followed by a fixed suffix.
            sendCodeButton.setText(resendSeconds > 0 ? resendSeconds + StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
            sendCodeButton.setAlpha(resendSeconds > 0 ? 0.5f : 1f);
        }
    }

    private static boolean isSixDigits(String value) {
        // Both length and digit content must match, so six letters or seven digits fail.
        return value.length() == 6 && TextUtils.isDigitsOnly(value);
    }

    private static String value(EditText input) {
        // A null field gives an empty string, for example loginPasswordInput before forgot mode
        // has been opened.
        return input == null ? "" : input.getText().toString().trim();
    }

    private void showModal(String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
    }

    private ImageView image(Context context, int resId) {
        ImageView view = new ImageView(context);
        view.setImageResource(resId);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        return view;
    }

    private TextView text(Context context, String value, float sizeDp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp * scaleFactor);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }

    private float scale(float dp) {
        return dp * scaleFactor;
    }

    // Coordinates are on the 1125 px wide design canvas (3 px per dp).
    private void addView(View view, float left, float top, float width, float height) {
        // Design px are divided by 3 and then scaled; a 260 px wide view is about 86.67 dp at a
        // factor of 1.
        content.addView(view, LayoutHelper.createFrame(scale(width / 3f), scale(height / 3f), Gravity.LEFT | Gravity.TOP,
                scale(left / 3f), scale(top / 3f), 0, 0));
    }
}
