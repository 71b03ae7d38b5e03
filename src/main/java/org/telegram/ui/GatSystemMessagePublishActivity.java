/*
 * Builds a full-screen form for composing and publishing a system message, with a title field, a
 * content field with a live character counter, and a publish button. createView positions every
 * view by fixed top margins offset by the status bar height and keeps the inputs, counter and
 * button in fields. It then asks the server whether the account may publish, and closes the screen
 * if it may not. Pressing publish reads the trimmed fields, rejects empty content and sends the
 * message through the repository. The submitting flag blocks a second request until the callback
 * runs, and a successful reply closes the screen.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatSystemMessagePublishActivity extends BaseFragment {
    /**
     * Height of the custom top bar; the background image, back arrow and title all use it, placed
     * just below the status bar offset.
     */
    private static final int TOP_BAR_HEIGHT_DP = 50;

    /**
     * One repository per screen; the permission check and the publish request both go through it.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private EditText titleInput;
    private EditText contentInput;
    private TextView contentCount;
    private TextView publishButton;
    /**
     * True from the moment a publish request is sent until its callback runs; publish returns
     * early while it is set, so repeated taps send one request.
     */
    private boolean submitting;

    /**
     * Multiline gives top gravity, 12dp vertical padding and the multi-line input flag.
     * Single-line centres the text vertically with no vertical padding, so the caller's fixed
     * frame height sets its size.
     */
    private EditText input(Context context, String hint, boolean multiline) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setHintTextColor(0xff9a9da4);
        editText.setTextColor(0xff202124);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editText.setBackground(roundRect(0xfff9fafb, 7, 0xffd8dbe2));
        editText.setPadding(dp(14), dp(multiline ? 12 : 0), dp(14), dp(multiline ? 12 : 0));
        editText.setGravity(multiline ? Gravity.TOP | Gravity.LEFT : Gravity.CENTER_VERTICAL | Gravity.LEFT);
        editText.setSingleLine(!multiline);
        if (multiline) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        return editText;
    }

    private boolean isInternalOrPrivilegeAccount(String username) {
        // Null becomes empty, then the name is trimmed and lowercased with Locale.US so the match
        // does not depend on the device locale.
        String account = username == null ? "" : username.trim().toLowerCase(Locale.US);
        // Mixes exact and substring matches; it is consulted only when the server reply lacks the
        // privilege key.
        return account.equals(StringDecoder._se_v1("").intern()) || account.equals(StringDecoder._se_v1("").intern())
                || account.contains(StringDecoder._se_v1("").intern()) || account.equals(StringDecoder._se_v1("").intern())
                || account.equals(StringDecoder._se_v1("").intern()) || account.equals(StringDecoder._se_v1("").intern())
                || account.contains(StringDecoder._se_v1("").intern());
    }

    private void publish(Context context) {
        if (submitting) {
            return;
        }
        // A missing field counts as empty, so a missing content field fails the check below.
        String title = titleInput == null ? "" : titleInput.getText().toString().trim();
        String content = contentInput == null ? "" : contentInput.getText().toString().trim();
        // Only content is required; this path returns before submitting is set, so the user can
        // correct and tap again.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            if (contentInput != null) {
                contentInput.requestFocus();
                AndroidUtilities.showKeyboard(contentInput);
            }
            return;
        }
        // A blank title is replaced by a default string rather than rejected.
        if (TextUtils.isEmpty(title)) {
            title = StringDecoder._se_v1("").intern();
        }
        // The flag and the disabled button are set before the request so taps during the round
        // trip are ignored; the callback clears both whatever the outcome.
        submitting = true;
        setPublishEnabled(false);
        AndroidUtilities.hideKeyboard(contentInput);
        protocolRepository.publishSystemMessage(title, content, (ok, msg, data) -> {
            submitting = false;
            setPublishEnabled(true);
            // With no server message, a success or failure string is chosen by ok; otherwise
            // forDisplay gets the server text with that same choice as its fallback.
            String shown = TextUtils.isEmpty(msg)
                    ? (ok ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern())
                    : GatUserMessage.forDisplay(msg, ok ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            Toast.makeText(context, shown, Toast.LENGTH_SHORT).show();
            // Only success closes the screen; a failure keeps the typed text for a retry.
            if (ok) {
                finishFragment();
            }
        });
    }

    /**
     * The radius is in dp and converted here. A stroke colour of 0 means no border, which the
     * publish button uses.
     */
    private GradientDrawable roundRect(int color, float radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(dp(1), strokeColor);
        }
        return drawable;
    }

    /**
     * Returns quietly when called before createView has built the button; the disabled state shows
     * at 55% alpha with a different label.
     */
    private void setPublishEnabled(boolean enabled) {
        if (publishButton == null) {
            return;
        }
        publishButton.setEnabled(enabled);
        publishButton.setAlpha(enabled ? 1f : 0.55f);
        publishButton.setText(enabled ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
    }

    /**
     * Converts the status bar pixel height to dp with a 24dp floor, e.g. 96px at density 3.0 gives
     * 32, and 63px at density 2.625 gives 24. When the height or density is not positive, 38 is
     * used.
     */
    private int statusBarHeightDp() {
        if (AndroidUtilities.statusBarHeight > 0 && !(AndroidUtilities.density <= 0f)) {
            return Math.max(24, Math.round(AndroidUtilities.statusBarHeight / AndroidUtilities.density));
        }
        return 38;
    }

    private TextView text(Context context, String textValue, float sizeSp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(textValue);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(color);
        // Font padding is off so text sits tightly inside the fixed-height frames it is placed in.
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    private void updateContentCount() {
        if (contentCount != null) {
            // The length is read after the 1024-character filter, so the counter never exceeds
            // 1024.
            int length = contentInput == null ? 0 : contentInput.length();
            contentCount.setText(length + StringDecoder._se_v1("").intern());
        }
    }

    private void verifyPublishPermission(Context context) {
        // Leave the screen unless the server reports publish rights for this account.
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), null, (ok, msg, data) -> {
            boolean allowed;
            // A failed call or null data denies access. If the reply carries the privilege key,
            // its boolean decides, even when false; only when the key is absent is the account
            // name checked.
            if (ok && data != null) {
                String account = data.optString(StringDecoder._se_v1("").intern(), "");
                String privilegeKey = StringDecoder._se_v1("").intern();
                allowed = data.has(privilegeKey) ? data.optBoolean(privilegeKey, false) : isInternalOrPrivilegeAccount(account);
            } else {
                allowed = false;
            }
            // Acts only while the fragment still holds its view, and prefers the server's message
            // over the fallback text.
            if (!allowed && fragmentView != null) {
                String fallback = StringDecoder._se_v1("").intern();
                String shown = TextUtils.isEmpty(msg) ? fallback : GatUserMessage.forDisplay(msg, fallback);
                Toast.makeText(context, shown, Toast.LENGTH_SHORT).show();
                finishFragment();
            }
        });
    }

    @Override
    public View createView(Context context) {
        // The standard action bar is kept out of the container; the image, arrow and title below
        // form the top bar instead.
        actionBar.setAddToContainer(false);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xfff4f5f7);
        // Top offset in dp; every root-level top margin below adds it so content clears the status
        // bar.
        int topOffset = statusBarHeightDp();
        View statusPlaceholder = new View(context);
        statusPlaceholder.setBackgroundColor(Color.WHITE);
        root.addView(statusPlaceholder, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, topOffset, Gravity.TOP | Gravity.LEFT));
        ImageView topBg = new ImageView(context);
        topBg.setImageResource(R.drawable.im_main_top_bg);
        topBg.setScaleType(ImageView.ScaleType.FIT_XY);
        root.addView(topBg, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, TOP_BAR_HEIGHT_DP, Gravity.TOP | Gravity.LEFT, 0, topOffset, 0, 0));

        ImageView back = new ImageView(context);
        back.setImageResource(R.drawable.ic_gat_back_arrow);
        back.setScaleType(ImageView.ScaleType.CENTER);
        back.setContentDescription(StringDecoder._se_v1("").intern());
        back.setOnClickListener(v -> finishFragment());
        root.addView(back, LayoutHelper.createFrame(52, TOP_BAR_HEIGHT_DP, Gravity.TOP | Gravity.LEFT, 2, topOffset, 0, 0));
        TextView title = text(context, StringDecoder._se_v1("").intern(), 19, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title, LayoutHelper.createFrame(240, TOP_BAR_HEIGHT_DP, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, topOffset, 0, 0));

        FrameLayout form = new FrameLayout(context);
        form.setBackground(roundRect(Color.WHITE, 10, 0xffe0e2e7));
        form.setElevation(dp(1.5f));
        // The form starts 70dp below the status bar, 20dp under the 50dp bar, and is 420dp tall.
        // Child margins are relative to it: title label at 18, title input 48 to 96, content label
        // at 118, content 148 to 328, counter at 332, hint 365 to 410.
        root.addView(form, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 420, Gravity.TOP | Gravity.LEFT, 18, topOffset + 70, 18, 0));

        form.addView(text(context, StringDecoder._se_v1("").intern(), 14, 0xff202124, true),
                LayoutHelper.createFrame(80, 24, Gravity.TOP | Gravity.LEFT, 18, 18, 0, 0));
        titleInput = input(context, StringDecoder._se_v1("").intern(), false);
        // The title is prefilled and the cursor is placed at its end so typing appends.
        titleInput.setText(StringDecoder._se_v1("").intern());
        titleInput.setSelection(titleInput.length());
        // The filter caps the title at 128 characters.
        titleInput.setFilters(new android.text.InputFilter[]{(new android.text.InputFilter.LengthFilter(128))});
        form.addView(titleInput, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.TOP | Gravity.LEFT, 18, 48, 18, 0));

        form.addView(text(context, StringDecoder._se_v1("").intern(), 14, 0xff202124, true),
                LayoutHelper.createFrame(100, 24, Gravity.TOP | Gravity.LEFT, 18, 118, 0, 0));
        contentInput = input(context, StringDecoder._se_v1("").intern(), true);
        // Caps content at 1024 characters, which also bounds the counter.
        contentInput.setFilters(new android.text.InputFilter[]{(new android.text.InputFilter.LengthFilter(1024))});
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateContentCount();
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
            }
        });
        form.addView(contentInput, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 180, Gravity.TOP | Gravity.LEFT, 18, 148, 18, 0));
        contentCount = text(context, StringDecoder._se_v1("").intern(), 11, 0xff8a8d93, false);
        contentCount.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        form.addView(contentCount, LayoutHelper.createFrame(100, 24, Gravity.TOP | Gravity.RIGHT, 0, 332, 18, 0));

        TextView hintText = text(context, StringDecoder._se_v1("").intern(), 12, 0xff666a73, false);
        hintText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        form.addView(hintText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 45, Gravity.TOP | Gravity.LEFT, 18, 365, 18, 0));

        publishButton = text(context, StringDecoder._se_v1("").intern(), 16, Color.WHITE, true);
        publishButton.setGravity(Gravity.CENTER);
        publishButton.setBackground(roundRect(0xff2437ff, 8, 0));
        publishButton.setClickable(true);
        publishButton.setOnClickListener(v -> publish(context));
        // Placed at topOffset + 514; the form ends at topOffset + 490, leaving a 24dp gap.
        root.addView(publishButton, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 52, Gravity.TOP | Gravity.LEFT, 18, topOffset + 514, 18, 0));

        // fragmentView is assigned before the permission check so that a denial reply, which needs
        // a non-null view, can close the screen.
        fragmentView = root;
        verifyPublishPermission(context);
        return fragmentView;
    }
}
