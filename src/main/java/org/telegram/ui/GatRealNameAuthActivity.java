/*
 * Builds a two-step form screen out of image slices placed in a fixed design coordinate space. The
 * first step takes a name and a phone number, and the second takes a numeric payment password
 * typed twice. createView sets the scale factors, creates a white root FrameLayout and calls
 * renderState, which clears the root and rebuilds the views for currentMode. openPayPasswordStep
 * and handleBackPressed change the mode and rebuild the views. Values from step one are kept in
 * pendingRealName and pendingPhone, so they survive each rebuild and go into the submit payload.
 * Every positioned view goes through addViewPx, which turns 3x source pixels into dp scaled to the
 * screen; transparent hotzones are added last so they take taps over the images and inputs.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.He4c3443d;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;

/**
 * Acts as a tab fragment. Only canParentTabsSlide changes its behaviour; the other delegate
 * methods pass through to the interface defaults.
 */
public class GatRealNameAuthActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    /**
     * Any mode other than MODE_PAY_PASSWORD is rendered as a real-name step by renderState.
     */
    public static final int MODE_REAL_NAME = 0;
    public static final int MODE_PAY_PASSWORD = 1;

    /**
     * Reference width in dp. Source slices are 1125 px wide at 3x, and 1125 / 3 = 375, so a
     * full-width slice spans exactly the scaled screen width.
     */
    private static final float DESIGN_WIDTH_DP = 375f;
    private static final float SOURCE_TO_DP = 3f;
    /**
     * Top padding for root, in source pixels. 175 / 3 ≈ 58.3 dp, multiplied by heightScaleFactor,
     * so every slice sits below that band.
     */
    private static final float STATUS_BAR_HEIGHT_PX = 175f;

    /**
     * Changed at run time by openPayPasswordStep and handleBackPressed, and read by renderState on
     * each rebuild.
     */
    private int currentMode;
    /**
     * Read only when submit succeeds: true finishes this fragment, and false opens the service
     * screen instead.
     */
    private boolean returnToCaller;
    /**
     * Read in createView; when true the initial status request is skipped.
     */
    private boolean qaPreview;
    private boolean memberGroupSlicePreview;
    /**
     * Blocks a second submit while one request is in flight. It is set just before the request and
     * cleared at the start of the callback.
     */
    private boolean submitting;

    /**
     * Hold the step-one values across rebuilds, because renderState discards the views and
     * recreates the inputs from these strings.
     */
    private String pendingRealName;
    private String pendingPhone;
    /**
     * Updated from server responses. In the shown code it is read only as the last fallback when
     * it is refreshed.
     */
    private String realNameStatus = He4c3443d._se_v1("").intern();

    /**
     * Every view of the current step hangs off root. Calling removeAllViews on it is what resets
     * the screen.
     */
    private FrameLayout root;
    private EditText realNameEdit;
    private EditText phoneEdit;
    private EditText paymentPasswordEdit;
    private EditText confirmPaymentPasswordEdit;

    /**
     * These stay at 1 until updateScaleFactor runs, so any dpSource call made before createView
     * uses unscaled values.
     */
    private float scaleFactor = 1f;
    private float heightScaleFactor = 1f;

    public GatRealNameAuthActivity() {
        this(MODE_REAL_NAME);
    }

    /**
     * Starts in the given mode with nothing prefilled.
     */
    public GatRealNameAuthActivity(int mode) {
        this(mode, "", "");
    }

    private GatRealNameAuthActivity(int mode, String realName, String phone) {
        currentMode = mode;
        pendingRealName = realName;
        pendingPhone = phone;
    }

    @Override
    public String toString() {
        return He4c3443d._se_v1("").intern();
    }

    /**
     * The fluent setters are meant to be chained at construction. qaPreview only has an effect
     * before createView, and memberGroupSlicePreview only on the next renderState.
     */
    public GatRealNameAuthActivity setReturnToCaller(boolean value) {
        returnToCaller = value;
        return this;
    }

    public GatRealNameAuthActivity setQaPreview(boolean value) {
        qaPreview = value;
        return this;
    }

    public GatRealNameAuthActivity setMemberGroupSlicePreview(boolean value) {
        memberGroupSlicePreview = value;
        return this;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return false;
    }

    @Override
    public View createView(Context context) {
        // The top bar is drawn as an image slice, so the ActionBar is kept out of the container.
        actionBar.setAddToContainer(false);
        // This must run before the padding below and before renderState, because both convert
        // coordinates with the scale factors.
        updateScaleFactor();

        root = new FrameLayout(context);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setPadding(0, AndroidUtilities.dp(dpSourceY(STATUS_BAR_HEIGHT_PX)), 0, 0);
        root.setBackgroundColor(0xffffffff);

        renderState(context);

        // Runs after renderState so that realNameEdit and phoneEdit already exist when the
        // response arrives and tries to prefill them.
        if (currentMode == MODE_REAL_NAME && !qaPreview) {
            loadRealNameStatus(context);
        }

        fragmentView = root;
        return fragmentView;
    }

    private void renderState(Context context) {
        // Clearing first stops a mode switch from stacking one step's views on top of the other's.
        root.removeAllViews();
        root.setBackgroundColor(0xffffffff);
        // Mode is checked first, so the password step wins even when memberGroupSlicePreview is
        // set.
        if (currentMode == MODE_PAY_PASSWORD) {
            buildPayPasswordState(context);
        } else if (memberGroupSlicePreview) {
            buildMemberGroupRealNameState(context);
        } else {
            buildRealNameState(context);
        }
    }

    private void buildRealNameState(Context context) {
        // Views are drawn in the order added, so the page background goes first and the top bar
        // added next covers its upper part.
        addSlicePx(context, R.drawable.im_realname_s1_001_page_bg, 0f, 61f, 1125f, 2315f);
        addSlicePx(context, R.drawable.im_realname_s1_002_top_bar, 0f, 0f, 1125f, 166f);
        addSlicePx(context, R.drawable.im_realname_s1_006_form_panel, 13f, 261f, 1085f, 573f);
        addSlicePx(context, R.drawable.im_realname_s1_007_name_input, 48f, 359f, 1002f, 150f);
        addSlicePx(context, R.drawable.im_realname_s1_008_phone_input, 48f, 619f, 1002f, 150f);
        addSlicePx(context, R.drawable.im_realname_s1_009_name_edit_icon, 943f, 392f, 67f, 66f);
        addSlicePx(context, R.drawable.im_realname_s1_010_phone_edit_icon, 943f, 652f, 67f, 66f);
        addSlicePx(context, R.drawable.im_realname_s1_004_notice_panel, 59f, 888f, 999f, 364f);
        addSlicePx(context, R.drawable.im_realname_s1_005_notice_card, 81f, 986f, 954f, 218f);
        addSlicePx(context, R.drawable.im_realname_s1_003_next_button, 400f, 1343f, 318f, 100f);

        // The back arrow listens for taps itself, but the larger 120x120 hotzone added later over
        // the same corner sits on top of it.
        ImageView back = addSlicePx(context, R.drawable.im_realname_s1_011_back, 57f, 50f, 46f, 62f);
        back.setClickable(true);
        back.setOnClickListener(v -> handleBackPressed());

        addGlyphTextPx(context, He4c3443d._se_v1("").intern(), 453f, 56f, 226f, 62f, 16f, 0xffffffff, AndroidUtilities.bold(), Paint.Align.CENTER);
        addGlyphTextPx(context, He4c3443d._se_v1("").intern(), 56f, 290f, 183f, 46f, 16f, 0xff000000, AndroidUtilities.bold(), Paint.Align.LEFT);
        addGlyphTextPx(context, He4c3443d._se_v1("").intern(), 56f, 550f, 188f, 45f, 16f, 0xff000000, AndroidUtilities.bold(), Paint.Align.LEFT);
        addGlyphTextPx(context, He4c3443d._se_v1("").intern(), 467f, 927f, 162f, 34f, 12f, 0xffc10000, null, Paint.Align.CENTER);
        addNoticeTextPx(context);
        addGlyphTextPx(context, He4c3443d._se_v1("").intern(), 485f, 1367f, 149f, 46f, 16f, 0xffffffff, AndroidUtilities.bold(), Paint.Align.CENTER);

        // The input starts at x 99 and is 800 wide, which ends before the edit icon at 943, so
        // typed text does not run under the icon.
        realNameEdit = addInputEditPx(context, He4c3443d._se_v1("").intern(), pendingRealName, 99f, 350f, 800f, 150f, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 16f, 0xff7e7e7e);
        phoneEdit = addInputEditPx(context, He4c3443d._se_v1("").intern(), pendingPhone, 100f, 610f, 800f, 150f, InputType.TYPE_CLASS_PHONE, 16f, 0xff7e7e7e);

        // Hotzones are added last and brought to front, so taps on an input area land here and
        // reach the EditText through focus().
        addHotzonePx(57f, 50f, 120f, 120f, v -> handleBackPressed());
        addHotzonePx(48f, 359f, 1002f, 150f, v -> focus(realNameEdit));
        addHotzonePx(48f, 619f, 1002f, 150f, v -> focus(phoneEdit));
        // The next button validates step one and then switches modes.
        addHotzonePx(400f, 1343f, 318f, 100f, v -> openPayPasswordStep(context));
    }

    private void buildMemberGroupRealNameState(Context context) {
        // The whole page comes from GatSliceStateRenderer. This method adds only the inputs, with
        // empty hints, and the hotzones at this layout's own coordinates.
        GatSliceStateRenderer.drawMemberGroupPageState(root, context, 8);
        realNameEdit = addInputEditPx(context, "", pendingRealName, 100f, 474f, 760f, 124f, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 16f, 0xff7e7e7e);
        phoneEdit = addInputEditPx(context, "", pendingPhone, 103f, 703f, 760f, 124f, InputType.TYPE_CLASS_PHONE, 16f, 0xff7e7e7e);

        addHotzonePx(72f, 220f, 120f, 120f, v -> handleBackPressed());
        addHotzonePx(100f, 474f, 760f, 124f, v -> focus(realNameEdit));
        addHotzonePx(103f, 703f, 760f, 124f, v -> focus(phoneEdit));
        addHotzonePx(365f, 1368f, 397f, 114f, v -> openPayPasswordStep(context));
    }

    private void buildPayPasswordState(Context context) {
        addSlicePx(context, R.drawable.im_realname_s2_001_page_bg, 0f, 61f, 1125f, 2315f);
        addSlicePx(context, R.drawable.im_realname_s2_002_top_bar, 0f, 0f, 1125f, 166f);

        ImageView back = addSlicePx(context, R.drawable.im_realname_s2_003_back, 57f, 50f, 46f, 62f);
        back.setClickable(true);
        back.setOnClickListener(v -> handleBackPressed());

        addSlicePx(context, R.drawable.im_realname_s2_004_title_fixed, 394f, 55f, 341f, 59f);
        addSlicePx(context, R.drawable.im_realname_s2_005_password_input, 94f, 357f, 937f, 131f);
        addSlicePx(context, R.drawable.im_realname_s2_006_confirm_input, 94f, 657f, 937f, 131f);
        addSlicePx(context, R.drawable.im_realname_s2_007_password_eye, 884f, 378f, 108f, 72f);
        addSlicePx(context, R.drawable.im_realname_s2_008_confirm_eye, 884f, 680f, 108f, 72f);
        addSlicePx(context, R.drawable.im_realname_s2_009_confirm_button, 393f, 957f, 318f, 100f);

        addGlyphTextPx(context, He4c3443d._se_v1("").intern(), 122f, 289f, 192f, 47f, 16f, 0xff000000, AndroidUtilities.bold(), Paint.Align.LEFT);
        addGlyphTextPx(context, He4c3443d._se_v1("").intern(), 122f, 589f, 303f, 47f, 16f, 0xff000000, AndroidUtilities.bold(), Paint.Align.LEFT);
        addGlyphTextPx(context, He4c3443d._se_v1("").intern(), 501f, 981f, 104f, 46f, 16f, 0xffffffff, AndroidUtilities.bold(), Paint.Align.CENTER);

        // Both password inputs start empty on every build, so going back to step one and returning
        // clears them.
        paymentPasswordEdit = addInputEditPx(context, He4c3443d._se_v1("").intern(), "", 123f, 348f, 720f, 131f, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 16f, 0xff959595);
        confirmPaymentPasswordEdit = addInputEditPx(context, He4c3443d._se_v1("").intern(), "", 123f, 647f, 720f, 131f, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 16f, 0xff959595);

        addHotzonePx(57f, 50f, 120f, 120f, v -> handleBackPressed());
        addHotzonePx(94f, 357f, 937f, 131f, v -> focus(paymentPasswordEdit));
        addHotzonePx(94f, 657f, 937f, 131f, v -> focus(confirmPaymentPasswordEdit));
        // The confirm button hotzone triggers submitRealNameAuth, which runs its own validation
        // before sending anything.
        addHotzonePx(393f, 957f, 318f, 100f, v -> submitRealNameAuth(context));
    }

    private void loadRealNameStatus(Context context) {
        // On failure it shows a fallback toast when the message is empty, otherwise the display
        // form of the message. On success with no data it changes nothing.
        GatProtocolRepository.BizRawCallback callback = (success, message, data) -> {
            if (!success) {
                Toast.makeText(context, TextUtils.isEmpty(message) ? He4c3443d._se_v1("").intern() : GatUserMessage.forDisplay(message, He4c3443d._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            if (data == null) {
                return;
            }
            // The first non-empty of the two response fields wins, and the current status is kept
            // when both are empty.
            realNameStatus = firstNonEmpty(data.optString(He4c3443d._se_v1("").intern(), ""), data.optString(He4c3443d._se_v1("").intern(), ""), realNameStatus);
            // Prefill only fields the user has not typed into yet
            if (realNameEdit != null && TextUtils.isEmpty(realNameEdit.getText())) {
                String name = data.optString(He4c3443d._se_v1("").intern(), "");
                if (!TextUtils.isEmpty(name)) {
                    // The pending value is updated too, so the prefilled name survives a later
                    // rebuild.
                    pendingRealName = name;
                    realNameEdit.setText(name);
                    // Places the cursor after the inserted text, for example at 4 for a
                    // four-character name.
                    realNameEdit.setSelection(name.length());
                }
            }
            if (phoneEdit != null && TextUtils.isEmpty(phoneEdit.getText())) {
                String phone = data.optString(He4c3443d._se_v1("").intern(), "");
                if (!TextUtils.isEmpty(phone)) {
                    pendingPhone = phone;
                    phoneEdit.setText(phone);
                    phoneEdit.setSelection(phone.length());
                }
            }
        };
        // Sends the request with no payload. The callback checks the edit fields for null, so it
        // handles a response that arrives when they are unset.
        GatNativeChat.request(this, He4c3443d._se_v1("").intern(), null, callback);
    }

    private void openPayPasswordStep(Context context) {
        // Both values are trimmed, so " 12345 " is read as "12345", has length 5, and fails the
        // phone check below.
        String realName = valueOf(realNameEdit);
        String phone = valueOf(phoneEdit);
        if (realName.length() < 2) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (phone.length() < 6) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The values are copied before renderState, because the rebuild creates new inputs from
        // the pending strings.
        pendingRealName = realName;
        pendingPhone = phone;
        currentMode = MODE_PAY_PASSWORD;
        renderState(context);
    }

    /**
     * Each validation failure returns before submitting is set, so the user can correct the input
     * and tap again.
     */
    private void submitRealNameAuth(Context context) {
        if (submitting) {
            return;
        }
        FileLog.d(He4c3443d._se_v1("").intern());
        String password = valueOf(paymentPasswordEdit);
        String confirmPassword = valueOf(confirmPaymentPasswordEdit);
        // A password needs at least 6 trimmed characters and must equal the confirmation after
        // trimming: "123456" and "123456 " match.
        if (password.length() < 6) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(confirmPassword)) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before the request is sent. The callback clears it on both success and failure.
        submitting = true;
        JSONObject payload = new JSONObject();
        try {
            payload.put(He4c3443d._se_v1("").intern(), pendingRealName);
            payload.put(He4c3443d._se_v1("").intern(), pendingPhone);
            payload.put(He4c3443d._se_v1("").intern(), password);
        } catch (Exception ignored) {
        }

        // A toast is shown in every case. Only on success is the status refreshed from the
        // response, followed by either finishing or opening the service screen as returnToCaller
        // chooses.
        GatProtocolRepository.BizRawCallback callback = (success, message, data) -> {
            FileLog.d(He4c3443d._se_v1("").intern() + success + He4c3443d._se_v1("").intern() + message);
            submitting = false;
            Toast.makeText(context, success ? He4c3443d._se_v1("").intern() : (TextUtils.isEmpty(message) ? He4c3443d._se_v1("").intern() : GatUserMessage.forDisplay(message, He4c3443d._se_v1("").intern())), Toast.LENGTH_SHORT).show();
            if (success) {
                if (data != null) {
                    realNameStatus = firstNonEmpty(data.optString(He4c3443d._se_v1("").intern(), ""), data.optString(He4c3443d._se_v1("").intern(), ""), realNameStatus);
                }
                if (returnToCaller) {
                    finishFragment();
                } else {
                    // Opens the service screen in place of this fragment, passing true as the
                    // second argument.
                    presentFragment(new GatServiceActivity(), true);
                }
            }
        };
        GatNativeChat.request(this, He4c3443d._se_v1("").intern(), payload, callback);
    }

    @Override
    public void onParentScrollToTop() {
        // These overrides only forward to the interface defaults, so behaviour is the same as not
        // overriding them.
        MainTabsActivity.TabFragmentDelegate.super.onParentScrollToTop();
    }

    @Override
    public boolean shouldDimParentTabs() {
        return MainTabsActivity.TabFragmentDelegate.super.shouldDimParentTabs();
    }

    @Override
    public int parentTabsDimColor() {
        return MainTabsActivity.TabFragmentDelegate.super.parentTabsDimColor();
    }

    @Override
    public BlurredBackgroundSourceRenderNode getGlassSource() {
        return MainTabsActivity.TabFragmentDelegate.super.getGlassSource();
    }

    /**
     * In the password step, back returns to step one and rebuilds it from the pending values,
     * dropping both password inputs. In step one it closes the fragment.
     */
    private void handleBackPressed() {
        if (currentMode == MODE_PAY_PASSWORD) {
            currentMode = MODE_REAL_NAME;
            // root is null before createView, and in that case only the mode changes.
            if (root != null) {
                renderState(root.getContext());
            }
        } else {
            finishFragment();
        }
    }

    private void updateScaleFactor() {
        // Screen width in dp. For example, 1080 px at density 3 gives 360 dp, so scaleFactor is
        // 360 / 375 = 0.96.
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // Height adds the navigation bar before dividing. For example, 2232 + 108 = 2340 px at
        // density 3 gives 780 dp, and 780 / 812 ≈ 0.961.
        float height = (AndroidUtilities.displaySize.y + AndroidUtilities.navigationBarHeight) / AndroidUtilities.density;
        // A non-positive size falls back to the 375 by 812 reference, which keeps both factors at
        // 1 and avoids zero-sized layouts.
        if (height <= 0f) {
            height = 812f;
        }
        if (width <= 0f) {
            width = DESIGN_WIDTH_DP;
        }
        scaleFactor = width / DESIGN_WIDTH_DP;
        heightScaleFactor = height / 812f;
    }

    // Converts a coordinate from the 3x design source into scaled dp
    private float dpSourceX(float sourcePx) {
        // For example, a source x of 57 gives 19 dp, multiplied by the width factor.
        return sourcePx / SOURCE_TO_DP * scaleFactor;
    }

    /**
     * Vertical values use the height factor, so on tall screens they stretch independently of
     * horizontal values.
     */
    private float dpSourceY(float sourcePx) {
        return sourcePx / SOURCE_TO_DP * heightScaleFactor;
    }

    private ImageView addSlicePx(Context context, int resId, float xSource, float ySource, float widthSource, float heightSource) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        // FIT_XY stretches each slice to exactly the scaled frame, so the aspect ratio follows the
        // two factors rather than the image.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addViewPx(root, imageView, xSource, ySource, widthSource, heightSource);
        return imageView;
    }

    private void addHotzonePx(float xSource, float ySource, float widthSource, float heightSource, View.OnClickListener listener) {
        View zone = new View(root.getContext());
        zone.setClickable(true);
        zone.setOnClickListener(listener);
        addViewPx(root, zone, xSource, ySource, widthSource, heightSource);
        // This puts the zone above every view added before it. That is why each step adds its
        // hotzones after all the other views.
        zone.bringToFront();
    }

    private void addGlyphTextPx(Context context, String text, float xSource, float ySource, float widthSource, float heightSource, float sizeDesign, int color, Typeface typeface, Paint.Align align) {
        // Text size scales with the width factor only, whatever the height factor is.
        GlyphTextView view = new GlyphTextView(context, text, sizeDesign * scaleFactor, color, typeface, align);
        addViewPx(root, view, xSource, ySource, widthSource, heightSource);
    }

    private EditText addInputEditPx(Context context, String hint, String value, float xSource, float ySource, float widthSource, float heightSource, int inputType, float sizeDesign, int hintColor) {
        EditText edit = new EditText(context);
        edit.setText(value);
        edit.setHint(hint);
        edit.setSingleLine(true);
        edit.setInputType(inputType);
        edit.setTextColor(0xff000000);
        edit.setHintTextColor(hintColor);
        // Text size uses the same width-only scaling as the glyph labels, so inputs and labels
        // stay in proportion.
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDesign * scaleFactor);
        // Phone inputs get a null typeface and every other input gets Typeface.DEFAULT.
        edit.setTypeface(inputType == InputType.TYPE_CLASS_PHONE ? null : Typeface.DEFAULT);
        edit.setIncludeFontPadding(false);
        edit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // With no background, padding or minimum height, the input fills exactly its slice frame
        // and the slice image serves as its visible box.
        edit.setBackground(null);
        edit.setPadding(0, 0, 0, 0);
        edit.setMinHeight(0);
        edit.setMinimumHeight(0);
        addViewPx(root, edit, xSource, ySource, widthSource, heightSource);
        return edit;
    }

    private void addNoticeTextPx(Context context) {
        TextView notice = new TextView(context);
        notice.setText(He4c3443d._se_v1("").intern());
        notice.setTextColor(0xffc10000);
        notice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f * scaleFactor);
        notice.setTypeface(AndroidUtilities.bold());
        notice.setGravity(Gravity.TOP | Gravity.LEFT);
        notice.setIncludeFontPadding(true);
        notice.setLineSpacing(AndroidUtilities.dp(2f * scaleFactor), 1f);
        notice.setPadding(0, 0, 0, AndroidUtilities.dp(4f * scaleFactor));
        // The minimum height is 180 source px scaled. The height is WRAP_CONTENT, so longer text
        // grows downward past that minimum.
        notice.setMinHeight(AndroidUtilities.dp(dpSourceY(180f)));
        // Width and offsets are given in dp from the source coordinates, with the same conversions
        // addViewPx uses.
        root.addView(notice, LayoutHelper.createFrame(dpSourceX(894f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, dpSourceX(114f), dpSourceY(1022f), 0f, 0f));
    }

    private void addViewPx(FrameLayout parent, View child, float xSource, float ySource, float widthSource, float heightSource) {
        // Width and x use the width factor while height and y use the height factor. Every slice,
        // input and hotzone is placed this way.
        parent.addView(child, LayoutHelper.createFrame(dpSourceX(widthSource), dpSourceY(heightSource), Gravity.TOP | Gravity.LEFT, dpSourceX(xSource), dpSourceY(ySource), 0f, 0f));
    }

    private void focus(EditText editText) {
        // Returns early when the target field has not been built in the current state.
        if (editText == null) {
            return;
        }
        editText.requestFocus();
        // Moves the cursor to the end of any existing text before showing the keyboard.
        editText.setSelection(editText.length());
        AndroidUtilities.showKeyboard(editText);
    }

    private String valueOf(EditText editText) {
        // A missing field or missing text gives "", which then fails the length checks at the
        // callers.
        if (editText == null || editText.getText() == null) {
            return "";
        }
        return editText.getText().toString().trim();
    }

    /**
     * Returns the first argument that is neither null nor empty. For example, ("", "B", "old")
     * gives "B", and all-empty arguments give "".
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Draws one fixed string on a single line. It does no wrapping or measuring, so its position
     * depends only on the view's frame and the align anchor.
     */
    private static class GlyphTextView extends View {
        private final Paint paint;
        private final String value;
        private final Paint.Align align;

        GlyphTextView(Context context, String value, float sizeDp, int color, Typeface typeface, Paint.Align align) {
            super(context);
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            this.value = value;
            this.align = align;
            paint.setColor(color);
            paint.setTextAlign(align);
            // sizeDp is turned into pixels here, so callers pass dp values already multiplied by
            // the scale factor.
            paint.setTextSize(AndroidUtilities.dp(sizeDp));
            if (typeface != null) {
                paint.setTypeface(typeface);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Vertically center the text around the view's middle
            float baseline = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f;
            // The paint's text alignment treats x as the left edge, the centre or the right edge,
            // so x is placed to match.
            float x = 0f;
            if (align == Paint.Align.CENTER) {
                x = getWidth() / 2f;
            } else if (align == Paint.Align.RIGHT) {
                x = getWidth();
            }
            canvas.drawText(value, x, baseline, paint);
        }
    }
}
