/*
 * Builds a page for viewing and changing the account's real name out of image slices, text views
 * and invisible click hotspots, all placed in a 375dp-wide design space and scaled to the screen
 * width. The mode field picks one of two account-info states (phone masked or shown) or the change
 * form, and every mode switch tears down and rebuilds the whole view tree from the current fields.
 * In the account states, createView fetches change info through GatProtocolRepository, copies it
 * into the name, phone and flag fields, then rebuilds. The form sends the new name through the
 * same repository and, on success, returns to the masked state and fetches again. The QA preview
 * flag skips both network calls.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.He4c3443d;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatAccountRealNameChangeActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    /**
     * Mode values read by buildPage, addStateSkins and addBackHotspot; in all three,
     * MODE_VERIFY_PHONE is handled exactly like MODE_CHANGE_FORM, and any value other than the
     * four falls through to the masked account skin.
     */
    public static final int MODE_ACCOUNT_MASKED = 0;
    public static final int MODE_ACCOUNT_PLAIN = 1;
    public static final int MODE_VERIFY_PHONE = 2;
    public static final int MODE_CHANGE_FORM = 3;

    /**
     * Divisor for scaleFactor, so a 411dp-wide screen gives 411 / 375 ≈ 1.096 and every design
     * coordinate grows by that much.
     */
    private static final int DESIGN_WIDTH_DP = 375;

    /**
     * One repository per fragment, used for both the info fetch and the change submission.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private int mode;
    private float scaleFactor = 1.0f;
    private FrameLayout root;
    private EditText newRealNameEdit;
    private String currentRealName;
    private String currentPhone;
    private String displayRealName;
    private String displayPhone;
    /**
     * canChange gates the change button; changePending switches the button text and the
     * blocked-tap toast; submitting stops a second submission while one is in flight.
     */
    private boolean canChange;
    private boolean changePending;
    private boolean submitting;
    private boolean qaPreview;

    /**
     * Button and eye geometry shared by the skin slice and its hotspot, so the drawn image and its
     * touch area stay aligned when one is edited.
     */
    private static final float ACCOUNT_CHANGE_BUTTON_LEFT = 131.67f;
    private static final float ACCOUNT_CHANGE_BUTTON_TOP = 332.33f;
    private static final float ACCOUNT_CHANGE_BUTTON_WIDTH = 106f;
    private static final float ACCOUNT_CHANGE_BUTTON_HEIGHT = 33.33f;
    private static final float ACCOUNT_CHANGE_BUTTON_TEXT_LEFT = 152f;
    private static final float ACCOUNT_CHANGE_BUTTON_TEXT_TOP = 340.33f;
    private static final float ACCOUNT_CHANGE_BUTTON_TEXT_WIDTH = 66f;
    private static final float ACCOUNT_CHANGE_BUTTON_TEXT_HEIGHT = 17f;
    private static final float ACCOUNT_EYE_LEFT = 295f;
    private static final float ACCOUNT_EYE_TOP = 223f;
    private static final float ACCOUNT_EYE_WIDTH = 36f;
    private static final float ACCOUNT_EYE_HEIGHT = 27.33f;
    private static final float ACCOUNT_PHONE_VALUE_LEFT = 188.33f;
    private static final float ACCOUNT_PHONE_VALUE_TOP = 208.33f;
    private static final float ACCOUNT_PHONE_VALUE_WIDTH = 102f;
    private static final float ACCOUNT_PHONE_VALUE_HEIGHT = 60.67f;

    /**
     * The default entry point opens the masked account state with empty name and phone until the
     * fetch fills them.
     */
    public GatAccountRealNameChangeActivity() {
        this(MODE_ACCOUNT_MASKED);
    }

    public GatAccountRealNameChangeActivity(int mode) {
        this(mode, "", "");
    }

    private GatAccountRealNameChangeActivity(int mode, String currentRealName, String currentPhone) {
        this.mode = mode;
        this.currentRealName = currentRealName;
        this.currentPhone = currentPhone;
        this.displayRealName = currentRealName;
        this.displayPhone = currentPhone;
    }

    /**
     * Fills sample values and enables the change button only when both display fields are still
     * empty. createView reads the flag to decide whether to fetch, so it must be set before the
     * view is built. Returns this for chaining.
     */
    public GatAccountRealNameChangeActivity setQaPreview(boolean qaPreview) {
        this.qaPreview = qaPreview;
        if (qaPreview && TextUtils.isEmpty(displayRealName) && TextUtils.isEmpty(displayPhone)) {
            displayRealName = currentRealName = He4c3443d._se_v1("").intern();
            displayPhone = currentPhone = He4c3443d._se_v1("").intern();
            canChange = true;
        }
        return this;
    }

    @Override
    public View createView(Context context) {
        // The page draws its own navigation bar skin and back hotspot, so the action bar is kept
        // out of the container.
        actionBar.setAddToContainer(false);
        // Must run before buildPage, because every size and position below is multiplied by
        // scaleFactor.
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setBackgroundColor(0xffffffff);
        buildPage(context);
        // Only the account states fetch info; the form and preview pages are built from fields
        // already held.
        if (!qaPreview && (mode == MODE_ACCOUNT_MASKED || mode == MODE_ACCOUNT_PLAIN)) {
            loadRealNameChangeInfo(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    private void buildPage(Context context) {
        // Cleared so that valueOf gets null rather than a view from a torn-down form when the
        // current mode has no input.
        newRealNameEdit = null;
        // Skins are added first so the text, input and hotspots added later sit above them in the
        // FrameLayout and receive touches.
        addStateSkins(context);
        addBackHotspot(context);
        if (mode == MODE_VERIFY_PHONE || mode == MODE_CHANGE_FORM) {
            buildChangeForm(context);
        } else {
            buildAccountInfo(context, mode == MODE_ACCOUNT_PLAIN);
        }
    }

    private void buildAccountInfo(Context context, boolean phoneVisible) {
        // The label top is 146.33 + 9.67 = 156; addMappedLabel then lifts it to fit the 24dp
        // minimum height.
        addMappedLabel(context, He4c3443d._se_v1("").intern(), 46.67f, 146.33f + 9.67f, 15f, 16f, 0xff464646, false);
        addMappedText(context, displayRealName, 160f, 155.33f, 161f, 17f, 16f, 0xff000000, true, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addMappedLabel(context, He4c3443d._se_v1("").intern(), 47f, 228.33f, 14.67f, 16f, 0xff464646, false);
        // The plain state shows the full phone; the masked state passes it through maskPhone.
        String phone = phoneVisible ? displayPhone : maskPhone(displayPhone);
        addMappedText(context, phone, ACCOUNT_PHONE_VALUE_LEFT, ACCOUNT_PHONE_VALUE_TOP, ACCOUNT_PHONE_VALUE_WIDTH, ACCOUNT_PHONE_VALUE_HEIGHT, 16f, 0xff000000, true, Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        String buttonText;
        // The pending state uses a different caption and a smaller text size (14 instead of 16.7),
        // which lets the longer text fit the same 106dp button.
        if (changePending) {
            buttonText = He4c3443d._se_v1("").intern();
        } else {
            buttonText = He4c3443d._se_v1("").intern();
        }
        addMappedText(context, buttonText, ACCOUNT_CHANGE_BUTTON_LEFT, ACCOUNT_CHANGE_BUTTON_TEXT_TOP, ACCOUNT_CHANGE_BUTTON_WIDTH, ACCOUNT_CHANGE_BUTTON_TEXT_HEIGHT, changePending ? 14f : 16.7f, 0xffffffff, true, Gravity.CENTER);

        // The eye hotspot spans x 276–341 and y 210–270, larger than the 36 by 27.33 eye icon at
        // 295,223, and toggles between the masked and plain states.
        addHotspot(276f, 210f, 65f, 60f, () -> {
            if (phoneVisible) {
                switchMode(context, MODE_ACCOUNT_MASKED);
            } else {
                switchMode(context, MODE_ACCOUNT_PLAIN);
            }
        });
        addHotspot(ACCOUNT_CHANGE_BUTTON_LEFT, ACCOUNT_CHANGE_BUTTON_TOP, ACCOUNT_CHANGE_BUTTON_WIDTH, ACCOUNT_CHANGE_BUTTON_HEIGHT, () -> {
            // When changes are not allowed, a toast is shown instead of opening the form; its text
            // depends on whether a change is already pending.
            if (!canChange) {
                String tip = changePending ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern();
                Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
                return;
            }
            switchMode(context, MODE_CHANGE_FORM);
        });
    }

    /**
     * Form layout: a title label, the name input, the submit caption, and a hotspot matching the
     * s4 button skin at 137,248 with size 106 × 33.33.
     */
    private void buildChangeForm(Context context) {
        addMappedLabel(context, He4c3443d._se_v1("").intern(), 43.67f, 118f + 18.33f, 17f, 16f, 0xff000000, true);
        newRealNameEdit = addMappedInput(context, He4c3443d._se_v1("").intern(), "", 44.33f, 174.33f, 143f, 17f, 16f, false, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        addMappedText(context, He4c3443d._se_v1("").intern(), 156.67f, 237.5f + 18.5f, 66.5f, 16.5f, 16.7f, 0xffffffff, true, Gravity.CENTER);
        addHotspot(137f, 248f, 106f, 33.33f, () -> submitRealNameChange(context));
    }

    private void addBackHotspot(Context context) {
        // The top-left area acts as back: from the form it returns to the masked account state,
        // and from either account state it closes the fragment.
        addHotspot(0, 65, 58, 52, () -> {
            if (mode == MODE_CHANGE_FORM || mode == MODE_VERIFY_PHONE) {
                switchMode(context, MODE_ACCOUNT_MASKED);
            } else {
                finishFragment();
            }
        });
    }

    /**
     * Three skin sets: s2 for the plain state, s4 for the form and verify states, and s1 for
     * everything else, including the default masked state.
     */
    private void addStateSkins(Context context) {
        if (mode == MODE_ACCOUNT_PLAIN) {
            addSlice(context, R.drawable.im_account_realname_change_s2_001_page_bg, 0, 0, 375, 812);
            addSlice(context, R.drawable.im_account_realname_change_s2_002_nav_skin, 0, 63.33f, 375, 55.33f);
            addSlice(context, R.drawable.im_account_realname_change_s2_005_input_skin, 28.67f, 136.33f, 312.33f, 60.67f);
            addSlice(context, R.drawable.im_account_realname_change_s2_006_input_skin, 28.67f, 208.33f, 312.33f, 60.67f);
            addSlice(context, R.drawable.im_account_realname_change_s2_008_button_skin, ACCOUNT_CHANGE_BUTTON_LEFT, ACCOUNT_CHANGE_BUTTON_TOP, ACCOUNT_CHANGE_BUTTON_WIDTH, ACCOUNT_CHANGE_BUTTON_HEIGHT);
            addSlice(context, R.drawable.im_account_realname_change_s2_004_title_bitmap, 151, 80 + 2, 75.33f, 19.33f);
            addSlice(context, R.drawable.im_account_realname_change_s2_003_icon, 19, 79 + 2.67f, 15.33f, 20.67f);
            addSlice(context, R.drawable.im_account_realname_change_s2_007_icon, ACCOUNT_EYE_LEFT, ACCOUNT_EYE_TOP, ACCOUNT_EYE_WIDTH, ACCOUNT_EYE_HEIGHT);
            return;
        }
        if (mode == MODE_VERIFY_PHONE || mode == MODE_CHANGE_FORM) {
            addSlice(context, R.drawable.im_account_realname_change_s4_001_page_bg, 0, 0, 375, 812);
            addSlice(context, R.drawable.im_account_realname_change_s4_002_nav_skin, 0, 63.33f, 375, 55.33f);
            addSlice(context, R.drawable.im_account_realname_change_s4_005_input_skin, 28.67f, 162.33f, 312.33f, 46.67f);
            addSlice(context, R.drawable.im_account_realname_change_s4_010_button_skin, 137, 266 - 18, 106, 33.33f);
            addSlice(context, R.drawable.im_account_realname_change_s4_004_title_bitmap, 151.67f, 81.67f, 75, 19.67f);
            addSlice(context, R.drawable.im_account_realname_change_s4_003_icon, 19, 81.67f, 15.33f, 20.67f);
            addSlice(context, R.drawable.im_account_realname_change_s4_006_icon, 308.33f, 175.33f, 15, 15);
            return;
        }
        addSlice(context, R.drawable.im_account_realname_change_s1_001_page_bg, 0, 0, 375, 812);
        addSlice(context, R.drawable.im_account_realname_change_s1_002_nav_skin, 0, 63.33f, 375, 55.33f);
        addSlice(context, R.drawable.im_account_realname_change_s1_005_input_skin, 28.67f, 136.33f, 312.33f, 60.67f);
        addSlice(context, R.drawable.im_account_realname_change_s1_006_input_skin, 28.67f, 208.33f, 312.33f, 60.67f);
        addSlice(context, R.drawable.im_account_realname_change_s1_008_button_skin, ACCOUNT_CHANGE_BUTTON_LEFT, ACCOUNT_CHANGE_BUTTON_TOP, ACCOUNT_CHANGE_BUTTON_WIDTH, ACCOUNT_CHANGE_BUTTON_HEIGHT);
        addSlice(context, R.drawable.im_account_realname_change_s1_004_title_bitmap, 151, 80 + 2, 75.33f, 19.33f);
        addSlice(context, R.drawable.im_account_realname_change_s1_003_icon, 19, 79 + 2.67f, 15.33f, 20.67f);
        addSlice(context, R.drawable.im_account_realname_change_s1_007_icon, ACCOUNT_EYE_LEFT, ACCOUNT_EYE_TOP, ACCOUNT_EYE_WIDTH, ACCOUNT_EYE_HEIGHT);
    }

    /**
     * FIT_XY stretches each slice to its exact design box, ignoring the image's own aspect ratio.
     */
    private void addSlice(Context context, int drawableRes, float leftDp, float topDp, float widthDp, float heightDp) {
        ImageView view = new ImageView(context);
        view.setImageResource(drawableRes);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(root, view, widthDp, heightDp, leftDp, topDp);
    }

    private TextView addMappedLabel(Context context, String value, float leftDp, float topDp, float heightDp, float textDp, int color, boolean bold) {
        // labels get at least 24dp of height, centred on the design box
        float finalHeight = Math.max(24f, heightDp);
        // Example: heightDp 15 becomes finalHeight 24, so the top moves up by (24 − 15) / 2 = 4.5,
        // and the width wraps its content.
        TextView view = addMappedText(context, value, leftDp, topDp - (finalHeight - heightDp) / 2f, LayoutHelper.WRAP_CONTENT, finalHeight, textDp, color, bold, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        view.setPadding(0, 0, dpPx(4f), 0);
        return view;
    }

    /**
     * Every text view is single-line with no font padding, so the gravity alone decides where the
     * glyphs sit in the box.
     */
    private TextView addMappedText(Context context, String value, float leftDp, float topDp, float widthDp, float heightDp, float designTextDp, int color, boolean bold, int gravity) {
        TextView view = text(context, value, designTextDp, color, bold);
        view.setGravity(gravity);
        view.setSingleLine(true);
        view.setIncludeFontPadding(false);
        // White text, used only on the button captions here, gets a faint drop shadow to stay
        // readable over the button image.
        if (color == 0xffffffff) {
            view.setShadowLayer(dpPx(1f), 0, dpPx(1f), 0x66333333);
        }
        // The box is 2dp taller and 1dp higher than the design box, keeping the same centre:
        // height 17 at top 155.33 becomes 19 at 154.33.
        addView(root, view, widthDp, heightDp + 2f, leftDp, topDp - 1f);
        return view;
    }

    /**
     * Background, padding and minimum height are removed so only the skin image behind it is
     * visible; the box grows by 4dp and moves up by 2dp, keeping its centre.
     */
    private EditText addMappedInput(Context context, String hint, String value, float leftDp, float topDp, float widthDp, float heightDp, float textDp, boolean bold, int inputType) {
        EditText edit = new EditText(context);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(textDp));
        edit.setTextColor(0xff000000);
        edit.setHintTextColor(0xff9a9a9a);
        edit.setHint(hint);
        edit.setText(value);
        edit.setSingleLine(true);
        edit.setInputType(inputType);
        edit.setIncludeFontPadding(false);
        edit.setMinHeight(0);
        edit.setBackground(null);
        edit.setPadding(0, 0, 0, 0);
        edit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        if (bold) {
            edit.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        addView(root, edit, widthDp, heightDp + 4f, leftDp, topDp - 2f);
        return edit;
    }

    /**
     * A transparent clickable view layered over a skin image; the skin itself has no listener.
     */
    private View addHotspot(float leftDp, float topDp, float widthDp, float heightDp, Runnable action) {
        View view = new View(root.getContext());
        view.setClickable(true);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setOnClickListener(v -> action.run());
        addView(root, view, widthDp, heightDp, leftDp, topDp);
        return view;
    }

    private void loadRealNameChangeInfo(Context context) {
        // The fetch sends no payload. On failure it toasts either a fallback string or the server
        // message passed through GatUserMessage.forDisplay. On success it applies the response and
        // rebuilds so the new values and flags are drawn.
        protocolRepository.invokeBizRaw(He4c3443d._se_v1("").intern(), null, (success, message, response) -> {
            if (!success) {
                Toast.makeText(context, TextUtils.isEmpty(message) ? He4c3443d._se_v1("").intern() : GatUserMessage.forDisplay(message, He4c3443d._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            applyRealNameChangeInfo(response);
            rebuild(context);
        });
    }

    private void rebuild(Context context) {
        // Removing every child also discards the current name input and its text, since buildPage
        // creates fresh views.
        root.removeAllViews();
        root.setBackgroundColor(0xffffffff);
        buildPage(context);
    }

    private void applyRealNameChangeInfo(JSONObject response) {
        // A null response leaves all fields and flags as they were.
        if (response == null) {
            return;
        }
        // Empty or missing values never overwrite the name or phone already held.
        String pageRealName = response.optString(He4c3443d._se_v1("").intern(), "");
        if (!TextUtils.isEmpty(pageRealName)) {
            displayRealName = pageRealName;
            currentRealName = displayRealName;
        }
        String phone = response.optString(He4c3443d._se_v1("").intern(), "");
        if (!TextUtils.isEmpty(phone)) {
            displayPhone = phone;
            currentPhone = displayPhone;
        }
        // The current value is the default, so a response without this key keeps the previous
        // permission.
        canChange = response.optBoolean(He4c3443d._se_v1("").intern(), canChange);
        String status = response.optString(He4c3443d._se_v1("").intern(), "");
        // changePending is true only when the status equals a fixed value, compared ignoring case.
        changePending = He4c3443d._se_v1("").intern().equalsIgnoreCase(status);
    }

    private void submitRealNameChange(Context context) {
        if (submitting) {
            return;
        }
        // Read before the preview check; valueOf trims the text and returns an empty string when
        // no input exists.
        String value = valueOf(newRealNameEdit);
        // The preview only shows a toast and never sends anything.
        if (qaPreview) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The length is checked after trimming, so " A " becomes "A" with length 1 and is rejected
        // with a toast.
        if (value.length() < 2) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the request and cleared first thing in the callback, so a failed request also
        // lets the user submit again.
        submitting = true;
        JSONObject payload = new JSONObject();
        // Any exception from put is ignored and the request is still sent.
        try {
            payload.put(He4c3443d._se_v1("").intern(), value);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(He4c3443d._se_v1("").intern(), payload, (success, message, response) -> {
            submitting = false;
            // On success a fixed message is used; on failure the server message is used, or a
            // fallback when it is empty.
            String safeMessage = success
                    ? He4c3443d._se_v1("").intern()
                    : (TextUtils.isEmpty(message) ? He4c3443d._se_v1("").intern() : message);
            // When GatRealNameGate handles the message, no toast is shown here, but a successful
            // change still returns to the masked state and refetches.
            if (GatRealNameGate.showAuthenticationRequired(this, safeMessage)) {
                if (success) {
                    // The mode is set before fetching; the page is only redrawn in the fetch
                    // callback once the new info arrives.
                    mode = MODE_ACCOUNT_MASKED;
                    loadRealNameChangeInfo(context);
                }
                return;
            }
            Toast.makeText(context, GatUserMessage.forDisplay(safeMessage, He4c3443d._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            if (success) {
                mode = MODE_ACCOUNT_MASKED;
                loadRealNameChangeInfo(context);
            }
        });
    }

    /**
     * Syncs the current values with the displayed ones, then rebuilds the whole page for the new
     * mode.
     */
    private void switchMode(Context context, int nextMode) {
        currentRealName = displayRealName;
        currentPhone = displayPhone;
        mode = nextMode;
        rebuild(context);
    }

    /**
     * Scales a design value, then converts it through AndroidUtilities.dp into pixels, for padding
     * and shadow sizes.
     */
    private int dpPx(float designDp) {
        return AndroidUtilities.dp(designDp * scaleFactor);
    }

    /**
     * Negative values such as LayoutHelper.WRAP_CONTENT are layout sentinels and pass through
     * unscaled; others are scaled and rounded, for example 106 × 1.096 ≈ 116.
     */
    private int scalePx(float designDp) {
        if (designDp < 0) {
            return Math.round(designDp);
        }
        return Math.round(designDp * scaleFactor);
    }

    /**
     * Unrounded scaling for text sizes, which setTextSize takes as float dip values.
     */
    private float sf(float designDp) {
        return designDp * scaleFactor;
    }

    private TextView text(Context context, String value, float designDp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(designDp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    private void addView(FrameLayout parent, View child, float widthDp, float heightDp, float leftDp, float topDp) {
        // Every child is anchored top-left at its scaled design offset, with no right or bottom
        // margin.
        parent.addView(child, LayoutHelper.createFrame(scalePx(widthDp), scalePx(heightDp), Gravity.LEFT | Gravity.TOP, scalePx(leftDp), scalePx(topDp), 0, 0));
    }

    private String valueOf(EditText editText) {
        // A missing input or missing text yields an empty string; otherwise the text is trimmed.
        return editText == null || editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    private String maskPhone(String value) {
        // Values shorter than 7 characters are returned unchanged; longer ones keep the first 3
        // and last 4 characters around a fixed mask, so "ABCDEFGHIJK" becomes "ABC", then the
        // mask, then "HIJK".
        if (TextUtils.isEmpty(value) || value.length() < 7) {
            return value;
        }
        return value.substring(0, 3) + He4c3443d._se_v1("").intern() + value.substring(value.length() - 4);
    }

    private void updateScaleFactor() {
        // The screen width in dp; if the display size is not yet known, the design width is used
        // instead, giving a factor of 1.
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (widthDp <= 0) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / DESIGN_WIDTH_DP;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return false;
    }

    @Override
    public String toString() {
        return He4c3443d._se_v1("").intern();
    }
}
