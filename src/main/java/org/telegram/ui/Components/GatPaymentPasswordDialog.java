/*
 * Builds its view tree in code in onCreate: a title, a row of six cells with a transparent
 * EditText laid over them, and cancel and confirm buttons. Typing redraws the dots in the cells,
 * and reaching six digits calls submit; confirm calls the same submit, which does nothing for
 * shorter input. The finished flag makes submit and finishCancelled exclusive, so the listener or
 * onCancel runs at most once per dialog. submit dismisses rather than cancels, so the cancel
 * listener does not fire on that path.
 */
package org.telegram.ui.Components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.messenger.AndroidUtilities;

// Asks for the six-digit payment password; the sixth digit (or confirm) submits it, cancel/back/outside cancels.
public class GatPaymentPasswordDialog extends Dialog {
    /**
     * Sets the cell count, the input's length cap and the exact length submit requires, so the
     * three cannot disagree.
     */
    private static final int PASSWORD_LENGTH = 6;

    public interface PasswordListener {
        void onSubmit(String password);
    }

    private final PasswordListener listener;
    private final Runnable onCancel;
    private final TextView[] cells = new TextView[PASSWORD_LENGTH];
    private EditText input;
    /**
     * Set by whichever of submit or finishCancelled runs first; after that both return at once.
     */
    private boolean finished;

    public GatPaymentPasswordDialog(Context context, PasswordListener listener, Runnable onCancel) {
        super(context);
        this.listener = listener;
        this.onCancel = onCancel;
        // Back presses and touches outside call cancel(), which reaches finishCancelled through
        // this listener, the same path the cancel button takes.
        setCanceledOnTouchOutside(true);
        setOnCancelListener(dialog -> finishCancelled());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(18), AndroidUtilities.dp(20), AndroidUtilities.dp(14));
        panel.setBackground(rounded(Color.WHITE, 0, 12));

        TextView title = text(context, StringDecoder.decodeString("").intern(), 16, Color.BLACK);
        title.setTypeface(AndroidUtilities.bold());
        title.setGravity(Gravity.CENTER);
        panel.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 14));

        FrameLayout box = new FrameLayout(context);
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            TextView cell = text(context, "", 20, Color.BLACK);
            cell.setGravity(Gravity.CENTER);
            // All six cells get a grey border; only the first and last get 4dp corners, and the
            // middle four stay square.
            cell.setBackground(rounded(Color.WHITE, 0xff999999, i == 0 || i == PASSWORD_LENGTH - 1 ? 4 : 0));
            cells[i] = cell;
            row.addView(cell, LayoutHelper.createLinear(0, 44, 1f));
        }
        box.addView(row, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 44));
        // The real input sits invisibly over the cells; each digit shows as a dot in its cell.
        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Caps the text at six characters, so afterTextChanged never sees a longer text.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_LENGTH)});
        input.setTextColor(Color.TRANSPARENT);
        input.setBackground(null);
        input.setCursorVisible(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                for (int i = 0; i < cells.length; i++) {
                    // Every cell is redrawn from the current length, so deleting a digit clears
                    // its dot too: length 3 fills cells 0 to 2 and blanks cells 3 to 5.
                    cells[i].setText(i < s.length() ? "\u2022" : "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == PASSWORD_LENGTH) {
                    submit();
                }
            }
        });
        // Added after the row, so the input lies on top and receives the touches that give it
        // focus.
        box.addView(input, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 44));
        panel.addView(box, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44));

        LinearLayout buttons = new LinearLayout(context);
        TextView cancel = text(context, StringDecoder.decodeString("").intern(), 15, 0xff666666);
        cancel.setGravity(Gravity.CENTER);
        cancel.setOnClickListener(v -> cancel());
        buttons.addView(cancel, LayoutHelper.createLinear(0, 40, 1f));
        TextView confirm = text(context, StringDecoder.decodeString("").intern(), 15, 0xff1677ff);
        confirm.setTypeface(AndroidUtilities.bold());
        confirm.setGravity(Gravity.CENTER);
        // Confirm with fewer than six digits does nothing and the dialog stays open.
        confirm.setOnClickListener(v -> submit());
        buttons.addView(confirm, LayoutHelper.createLinear(0, 40, 1f));
        panel.addView(buttons, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 40, 0, 12, 0, 0));

        setContentView(panel);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 300dp wide; -2 is WRAP_CONTENT, so the height follows the panel.
            window.setLayout(AndroidUtilities.dp(300), -2);
        }
    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first show, so input exists only after this call.
        super.show();
        if (input != null) {
            input.requestFocus();
            // Focus is taken now; the keyboard is requested 150ms later through the input's
            // message queue.
            input.postDelayed(() -> AndroidUtilities.showKeyboard(input), 150);
        }
    }

    private void submit() {
        // Before onCreate there is no input; the text then counts as empty and nothing is
        // submitted.
        String password = input == null ? "" : input.getText().toString();
        if (finished || password.length() != PASSWORD_LENGTH) {
            return;
        }
        // Marked before dismissing and calling back, so a repeated submit or a later cancel
        // returns early.
        finished = true;
        AndroidUtilities.hideKeyboard(input);
        dismiss();
        if (listener != null) {
            listener.onSubmit(password);
        }
    }

    private void finishCancelled() {
        if (finished) {
            return;
        }
        finished = true;
        // Keyboard hiding is skipped when cancel comes before onCreate built the input.
        if (input != null) {
            AndroidUtilities.hideKeyboard(input);
        }
        if (onCancel != null) {
            onCancel.run();
        }
    }

    private static TextView text(Context context, String value, float sizeDp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    private static GradientDrawable rounded(int fill, int stroke, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // A stroke colour of 0 means no border; otherwise the border is at least 1 pixel wide.
        if (stroke != 0) {
            drawable.setStroke(Math.max(1, AndroidUtilities.dp(1)), stroke);
        }
        drawable.setCornerRadius(AndroidUtilities.dp(radiusDp));
        return drawable;
    }
}
