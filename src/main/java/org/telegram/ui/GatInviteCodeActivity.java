/*
 * Builds a fixed-layout invite-code page that, depending on mode, shows the code with a generate
 * button or adds a phone-number form that submits the number, and keeps the page in step with a
 * remote service. createView computes a width-based scale, lays out every element from design
 * coordinates measured in thirds of a scaled unit, then fires a silent status request. Every
 * request goes through sendInviteRequest, which allows one at a time, puts the action button into
 * a loading state and arms a 12-second timeout. A request counter lets late callbacks from
 * superseded requests be ignored. A permission flag taken from responses gates copying, generating
 * and applying, and restyles the code view.
 */
package org.telegram.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatUserMessage;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatInviteCodeActivity extends BaseFragment {

    /**
     * Every layout branch compares only against MODE_APPLY, so any mode value other than 1 builds
     * the generate page.
     */
    public static final int MODE_GENERATE = 0;
    public static final int MODE_APPLY = 1;

    /**
     * Reference screen width: scaleFactor is the real width in dp divided by 375, so a 411 dp wide
     * screen gives about 1.096.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Design coordinates are three units per scaled unit, so the 1125-unit bars span the full 375
     * dp reference width.
     */
    private static final float PSD_UNIT = 3f;
    /**
     * Fixed height of the scrolling content; 2436 design units become 812 at scale 1, so shorter
     * screens scroll.
     */
    private static final float CONTENT_HEIGHT_PX = 2436f;
    private static final long REQUEST_TIMEOUT_MS = 12_000L;
    private static final String PSD_INVITE_CODE = "";

    /**
     * One repository per page; every request and its callback go through it.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    /**
     * Read while the page is built, so a change after createView does not rebuild the layout.
     */
    private int mode;
    /**
     * When set, the code view starts with preset preview text instead of being empty.
     */
    private boolean qaPreview;
    private FrameLayout content;
    private TextView actionButton;
    private TextView codeView;
    private TextView noticeView;
    private EditText phoneInput;
    /**
     * Pending timeout for the current request; kept so it can be cancelled on response or destroy.
     */
    private Runnable requestTimeoutRunnable;
    /**
     * True from sending until the response or the timeout; while true, further requests are
     * refused.
     */
    private boolean requestInFlight;
    /**
     * Incremented once per sent request; a callback whose captured value differs belongs to an
     * older request and is dropped.
     */
    private int requestSeq;
    /**
     * Multiplies every size and font; stays 1.0 until updateScaleFactor runs in createView.
     */
    private float scaleFactor = 1.0f;
    /**
     * Starts true and changes only when a response carries the permission field; when false, copy,
     * apply and generate do nothing.
     */
    private boolean inviteCodeEnabled = true;

    public GatInviteCodeActivity(int mode) {
        this.mode = mode;
    }

    /**
     * Returns this so it can be chained; it only affects the layout if called before createView,
     * which reads mode once.
     */
    public GatInviteCodeActivity setInitialModeForQa(int mode) {
        this.mode = mode;
        qaPreview = true;
        return this;
    }

    @Override
    public View createView(Context context) {
        // The page draws its own gradient bar and back arrow instead of using the action bar.
        actionBar.setAddToContainer(false);
        // Must run before buildPage, because every psd, sp, sf and px call multiplies by
        // scaleFactor.
        updateScaleFactor();

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        content = new FrameLayout(context);
        // Content gets a fixed design height rather than wrapping its children, which are all
        // placed absolutely.
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, psd(CONTENT_HEIGHT_PX), Gravity.TOP));

        buildPage(context);
        // Runs after buildPage so codeView, noticeView and actionButton exist when the response
        // updates them.
        loadInviteCodeStatus(context);
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        // Cancels a pending timeout so its runnable does not toggle views or show a toast after
        // the page is gone.
        clearRequestTimeout();
        super.onFragmentDestroy();
    }

    @Override
    public String toString() {
        return StringDecoder.decodeString("").intern();
    }

    private void updateScaleFactor() {
        // Display width converted to dp. If it is unknown and reads 0, the reference width is used
        // and the scale becomes 1; for example 1080 px at density 2.75 is about 392.7 dp, giving
        // about 1.047.
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (widthDp <= 0) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / DESIGN_WIDTH_DP;
    }

    private void buildPage(Context context) {
        // Order matters only for layering. The apply form fills design rows 340 to 800, which is
        // why the band and notice card use lower tops in apply mode.
        buildTopBar(context);
        if (mode == MODE_APPLY) {
            buildApplyForm(context);
        }
        buildInviteBand(context);
        buildNoticeCard(context);
    }

    private void buildTopBar(Context context) {
        View bar = new View(context);
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff2934e9, 0xff69d8ec}));
        // Arguments are width, height, left and top in design units; 1125 wide spans the whole
        // reference width.
        addPsdView(content, bar, 1125, 169, 0, 174);

        BackArrowView back = new BackArrowView(context);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        addPsdView(content, back, 42, 52, 51, 227);

        TextView title = text(context, mode == MODE_APPLY ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 16, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(px(1.6f), px(1.1f), px(1.1f), 0xaa333333);
        // Title box size and position depend on mode, matching the two different title texts.
        addPsdTextView(content, title, mode == MODE_APPLY ? 271 : 275, 56, mode == MODE_APPLY ? 452 : 419, mode == MODE_APPLY ? 225 : 229);
    }

    private void buildApplyForm(Context context) {
        View panel = new View(context);
        panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffc9f6ff, 0xffa5c7ff}));
        // Starts at -2 with width 1129, so the panel overhangs both screen edges by two units.
        addPsdView(content, panel, 1129, 460, -2, 340);

        TextView caption = text(context, StringDecoder.decodeString("").intern(), 16, 0xff000000, true);
        caption.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addPsdTextView(content, caption, 520, 56, 122, 402);

        // shadowBox returns the white inner box, so the input goes inside the framed area, not
        // into the shadow holder.
        FrameLayout field = shadowBox(content, context, 935, 113, 95, 475, 0xffffffff, 7, 0xff666666, 2, 13, 16, 0x35000000);
        field.setClickable(true);
        phoneInput = new EditText(context);
        EditText input = phoneInput;
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(16));
        input.setTextColor(0xff000000);
        input.setHint(StringDecoder.decodeString("").intern());
        input.setHintTextColor(0xff9b9b9b);
        input.setSingleLine(true);
        input.setIncludeFontPadding(true);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setMinHeight(0);
        // The wide right padding keeps typed digits out of the area where the edit icon sits.
        input.setPadding(psd(28), psd(4), psd(92), psd(6));
        input.setBackgroundColor(Color.TRANSPARENT);
        // Phone keyboard only; the actual format check happens in isValidInvitePhone on submit.
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        field.addView(input, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        EditIconView editIcon = new EditIconView(context);
        // Decorative only: it has no click listener.
        field.addView(editIcon, LayoutHelper.createFrame(psd(70), psd(69), Gravity.TOP | Gravity.RIGHT, 0, psd(15), psd(28), 0));

        TextView button = blueButton(context, StringDecoder.decodeString("").intern());
        // Set here in apply mode and in buildInviteBand in generate mode, so each page has exactly
        // one action button.
        actionButton = button;
        button.setOnClickListener(v -> requestApplyInviteCode(context));
        // 454.5 plus half of 216 is 562.5, the middle of the 1125-unit width, which centres the
        // button.
        addPsdView(content, button, 216, 92, 454.5f, 655);
    }

    private void buildInviteBand(Context context) {
        boolean apply = mode == MODE_APPLY;
        // The band sits below the apply form in apply mode and near the top in generate mode.
        float bandTop = apply ? 856 : 395;
        float bandHeight = apply ? 254 : 276;

        View band = new View(context);
        band.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffffb6a6, 0xffffebd4}));
        addPsdView(content, band, 1178, bandHeight, apply ? -6 : -31, bandTop);

        TextView title = text(context, StringDecoder.decodeString("").intern(), 16, 0xff9b0000, true);
        title.setGravity(Gravity.CENTER);
        addPsdTextView(content, title, 170, 56, apply ? 456 : 472, bandTop + (apply ? 29 : 26));

        FrameLayout codeBox = shadowBox(content, context, 294, 112, apply ? 391 : 410, bandTop + (apply ? 102 : 101), 0xffffffff, 8, 0xff666666, 2, 13, 13, 0x30000000);
        // Empty unless qaPreview is set; later filled by updateInviteCode or the permission
        // message.
        codeView = text(context, initialInviteCodeText(), 20, 0xff000000, true);
        TextView code = codeView;
        code.setGravity(Gravity.CENTER);
        code.setLetterSpacing(0.08f);
        code.setPadding(0, psd(4), 0, psd(6));
        codeBox.addView(code, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        CopyIconView copyIcon = new CopyIconView(context);
        copyIcon.setClickable(true);
        // The icon and the label beneath it both trigger the same copy action.
        copyIcon.setOnClickListener(v -> copyCode(context));
        addPsdView(content, copyIcon, 70, 69, apply ? 782 : 784, bandTop + (apply ? 102.5f : 101.5f));

        TextView copy = text(context, StringDecoder.decodeString("").intern(), 14.5f, 0xff000000, true);
        copy.setGravity(Gravity.CENTER);
        copy.setTextScaleX(0.92f);
        copy.setClickable(true);
        copy.setOnClickListener(v -> copyCode(context));
        addPsdTextView(content, copy, 130, 48, apply ? 752 : 754, bandTop + (apply ? 165.5f : 164.5f));

        // Only the generate page gets its own button; in apply mode the form's button is the
        // action button.
        if (!apply) {
            TextView generate = blueButton(context, StringDecoder.decodeString("").intern());
            actionButton = generate;
            generate.setOnClickListener(v -> requestGenerateInviteCode(context));
            addPsdView(content, generate, 216, 92, 449, 721);
        }
    }

    private void buildNoticeCard(Context context) {
        boolean apply = mode == MODE_APPLY;
        float cardTop = apply ? 1178 : 986;
        float cardHeight = apply ? 347 : 317;
        // The card is a shadowBox; its label and notice box below are placed relative to the card,
        // not the page.
        FrameLayout card = shadowBox(content, context, apply ? 846 : 784, cardHeight, apply ? 140 : 165, cardTop, 0xfff0f0f0, 9, 0xff666666, 2, 13, 16, 0x25000000);

        TextView label = text(context, apply ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 12, 0xff9b0000, false);
        label.setGravity(Gravity.CENTER);
        addPsdTextView(card, label, apply ? 410 : 300, 48, apply ? 218 : 242, 24);

        FrameLayout noticeBox = shadowBox(card, context, apply ? 780 : 723, apply ? 231 : 192, apply ? 37 : 31, apply ? 87 : 73, 0xffffffff, 7, 0xff666666, 2, 10, 12, 0x28000000);
        noticeView = text(context, apply ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 12, 0xff333333, false);
        noticeView.setGravity(Gravity.CENTER);
        // Extra line spacing in pixels added to each line of the possibly multi-line notice text.
        noticeView.setLineSpacing(psd(apply ? 10 : 14), 1f);
        noticeView.setPadding(psd(18), psd(8), psd(18), psd(10));
        noticeBox.addView(noticeView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    private TextView blueButton(Context context, String value) {
        TextView button = text(context, value, 12, 0xffffffff, false);
        // The tag keeps the original label so setActionButtonLoading can restore it after showing
        // the loading text.
        button.setTag(value);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setClickable(true);
        button.setShadowLayer(px(1.1f), 0, px(1), 0x66000000);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xff5ab0f5);
        bg.setCornerRadius(psd(14));
        bg.setStroke(psd(2), 0xffe8f5ff);
        button.setBackground(bg);
        button.setPadding(0, psd(3), 0, psd(5));
        button.setElevation(px(2));
        return button;
    }

    private void copyCode(Context context) {
        // When the permission is off, the code view may hold a notice instead of a code, so
        // copying is blocked entirely.
        if (!inviteCodeEnabled) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(StringDecoder.decodeString("").intern());
        if (clipboard == null || codeView == null) {
            return;
        }
        CharSequence inviteCode = codeView.getText();
        // A missing or whitespace-only code shows a toast instead of placing empty text on the
        // clipboard.
        if (inviteCode == null || inviteCode.toString().trim().length() == 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(StringDecoder.decodeString("").intern(), inviteCode));
        // Only the length of the copied code goes to the debug log, not the code itself.
        logInviteDebug(StringDecoder.decodeString("").intern() + inviteCode.toString().trim().length());
        Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
    }

    private void loadInviteCodeStatus(Context context) {
        JSONObject body = null;
        // Apply mode sends a body with one boolean flag set to true. sendInviteRequest later
        // checks that flag and skips updating the code, so this request only refreshes the
        // permission. Generate mode sends no body.
        if (mode == MODE_APPLY) {
            body = new JSONObject();
            try {
                body.put(StringDecoder.decodeString("").intern(), true);
            } catch (Exception ignored) {
            }
        }
        // showResult is false, so a failed or refused status load shows no toast.
        sendInviteRequest(context, StringDecoder.decodeString("").intern(), body, false);
    }

    private void requestApplyInviteCode(Context context) {
        if (!inviteCodeEnabled) {
            return;
        }
        String phone = phoneInput != null ? phoneInput.getText().toString().trim() : "";
        // The phone is masked before logging; only the validation result is logged in full.
        logInviteDebug(StringDecoder.decodeString("").intern() + maskPhone(phone) + StringDecoder.decodeString("").intern() + isValidInvitePhone(phone));
        // Requires 11 ASCII digits starting with 1: 12345678901 passes, while 1234567890 (10
        // digits) and +1234567890 (a plus sign) fail.
        if (!isValidInvitePhone(phone)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put(StringDecoder.decodeString("").intern(), phone);
        } catch (Exception ignored) {
        }
        sendInviteRequest(context, StringDecoder.decodeString("").intern(), data, true);
    }

    private void requestGenerateInviteCode(Context context) {
        if (!inviteCodeEnabled) {
            return;
        }
        sendInviteRequest(context, StringDecoder.decodeString("").intern(), null, true);
    }

    private void sendInviteRequest(Context context, String path, JSONObject body, boolean showResult) {
        // Only one request runs at a time. A second one is dropped, and only user-triggered
        // requests (showResult true) tell the user.
        if (requestInFlight) {
            if (showResult) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Captured by both the timeout and the callback so each can tell whether it still belongs
        // to the newest request.
        final int currentRequestSeq = ++requestSeq;
        requestInFlight = true;
        setActionButtonLoading(true);
        logInviteDebug(StringDecoder.decodeString("").intern() + path + StringDecoder.decodeString("").intern() + (body != null ? body.toString() : StringDecoder.decodeString("").intern()));
        // The timeout clears the in-flight state but leaves requestSeq unchanged. A response that
        // arrives late with no newer request in between is still processed normally.
        requestTimeoutRunnable = () -> {
            if (!requestInFlight || currentRequestSeq != requestSeq) {
                return;
            }
            logInviteDebug(StringDecoder.decodeString("").intern() + path);
            requestInFlight = false;
            setActionButtonLoading(false);
            if (showResult) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            }
        };
        AndroidUtilities.runOnUIThread(requestTimeoutRunnable, REQUEST_TIMEOUT_MS);

        // The callback runs the stale-request check first, then cancels the timeout and resets the
        // loading state before it reads the result.
        protocolRepository.invokeBizRaw(path, body, (success, message, data) -> {
            if (currentRequestSeq != requestSeq) {
                logInviteDebug(StringDecoder.decodeString("").intern() + path);
                return;
            }
            clearRequestTimeout();
            requestInFlight = false;
            setActionButtonLoading(false);
            logInviteDebug(StringDecoder.decodeString("").intern() + path + StringDecoder.decodeString("").intern() + success + StringDecoder.decodeString("").intern() + message + StringDecoder.decodeString("").intern() + (data != null ? data.toString() : StringDecoder.decodeString("").intern()));
            // The permission field is handled before success is checked, so a response that turns
            // the feature off stops all further handling even when it reports success.
            if (data != null && data.has(StringDecoder.decodeString("").intern())) {
                updateInviteCodePermission(data);
                if (!inviteCodeEnabled) {
                    return;
                }
            }
            if (success && data != null) {
                // A successful reply to the flagged status body changes nothing beyond the
                // permission update above.
                if (body != null && body.optBoolean(StringDecoder.decodeString("").intern(), false)) {
                    return;
                }
                String inviteCode = data.optString(StringDecoder.decodeString("").intern(), "");
                // A success without a usable code is treated as a failure: it is logged, and only
                // user-triggered requests show a toast.
                if (inviteCode.trim().length() == 0) {
                    logInviteDebug(StringDecoder.decodeString("").intern() + path);
                    if (showResult) {
                        Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // Only now are the code and, if present, the description written into the page.
                updateInviteCode(data);
                if (showResult) {
                    String fallbackMessage = StringDecoder.decodeString("").intern();
                    Toast.makeText(context, inviteToastText(message, fallbackMessage), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Failures of the silent status load are ignored; user actions get the server
                // message or a fallback.
                if (!showResult) {
                    return;
                }
                String fallbackMessage = StringDecoder.decodeString("").intern();
                Toast.makeText(context, inviteToastText(message, fallbackMessage), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String inviteToastText(String message, String fallbackMessage) {
        // A null or empty server message always yields the fallback; otherwise
        // GatUserMessage.forDisplay chooses the text, given the same fallback.
        return message != null && message.length() > 0 ? GatUserMessage.forDisplay(message, fallbackMessage) : fallbackMessage;
    }

    private boolean isValidInvitePhone(String phone) {
        if (phone == null || phone.length() != 11) {
            return false;
        }
        for (int i = 0; i < phone.length(); i++) {
            char ch = phone.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        // Every character has already passed the digit check, so this last test only requires a
        // leading 1.
        return phone.charAt(0) == '1';
    }

    private void setActionButtonLoading(boolean loading) {
        if (phoneInput != null) {
            // Input and button are enabled only when the permission is on and no request is
            // loading; otherwise both stay disabled.
            phoneInput.setEnabled(inviteCodeEnabled && !loading);
        }
        if (actionButton == null) {
            return;
        }
        actionButton.setEnabled(inviteCodeEnabled && !loading);
        // A disabled button is dimmed to 72 percent opacity. Alpha follows isEnabled, so it also
        // reflects a permission that is turned off.
        actionButton.setAlpha(actionButton.isEnabled() ? 1f : 0.72f);
        Object originalText = actionButton.getTag();
        if (loading) {
            actionButton.setText(mode == MODE_APPLY ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        } else if (originalText instanceof String) {
            actionButton.setText((String) originalText);
        }
    }

    private void clearRequestTimeout() {
        if (requestTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(requestTimeoutRunnable);
            // Nulled so a second call, such as from onFragmentDestroy after a response, does
            // nothing.
            requestTimeoutRunnable = null;
        }
    }

    private String initialInviteCodeText() {
        return qaPreview ? StringDecoder.decodeString("").intern() : "";
    }

    private void logInviteDebug(String message) {
        // Debug builds only; release builds never write these lines.
        if (BuildVars.DEBUG_VERSION) {
            FileLog.d(StringDecoder.decodeString("").intern() + message);
        }
    }

    private void updateInviteCode(JSONObject data) {
        String inviteCode = data.optString(StringDecoder.decodeString("").intern(), "");
        // Empty values in the response leave the current code and notice text as they are.
        if (inviteCode.length() > 0 && codeView != null) {
            codeView.setText(inviteCode);
        }
        String description = data.optString(StringDecoder.decodeString("").intern(), "");
        if (description.length() > 0 && noticeView != null) {
            noticeView.setText(description);
        }
    }

    private void updateInviteCodePermission(JSONObject data) {
        boolean wasEnabled = inviteCodeEnabled;
        // Defaults to true when the field is missing or not a boolean, so only an explicit false
        // disables the feature.
        inviteCodeEnabled = data.optBoolean(StringDecoder.decodeString("").intern(), true);
        if (codeView != null) {
            // When disabled, the code view shrinks from 20 to 12 and drops letter spacing so a
            // longer notice fits where the code was.
            codeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(inviteCodeEnabled ? 20 : 12));
            codeView.setLetterSpacing(inviteCodeEnabled ? 0.08f : 0f);
            if (!inviteCodeEnabled) {
                // The response's message, or a built-in default, replaces the code text while the
                // feature is disabled.
                codeView.setText(data.optString(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()));
            } else if (!wasEnabled) {
                // clear the disabled notice once the feature is enabled again
                codeView.setText("");
            }
        }
        // Passes the current loading state so the button and input reflect the new permission
        // without ending a pending request.
        setActionButtonLoading(requestInFlight);
    }

    private void addPsdTextView(FrameLayout parent, TextView view, float width, float height, float left, float top) {
        view.setSingleLine(true);
        // The text box may grow beyond the slot so it does not clip; the extra height is split
        // evenly above and below.
        float textHeight = safeTextHeightPx(view, height);
        addPsdView(parent, view, width, textHeight, left, top + (height - textHeight) / 2f);
    }

    private float safeTextHeightPx(TextView view, float fallbackPsdHeight) {
        // Text size in px is divided back into design units. For a 16 dp font this gives 16 times
        // 3, or 48, for any scale and density; times 1.45 that is 69.6, which exceeds a 56 slot,
        // so the box becomes 69.6 tall and moves up by 6.8.
        float viewHeightPsd = view.getTextSize() / AndroidUtilities.density / Math.max(0.1f, scaleFactor) * PSD_UNIT;
        viewHeightPsd *= 1.45f;
        return Math.max(fallbackPsdHeight, viewHeightPsd);
    }

    private View addPsdView(FrameLayout parent, View view, float width, float height, float left, float top) {
        // Each design value goes through sp, so 1125 wide becomes 375 at scale 1, and all views
        // are pinned to the top-left with offsets.
        parent.addView(view, LayoutHelper.createFrame(sp(width), sp(height), Gravity.LEFT | Gravity.TOP, sp(left), sp(top), 0, 0));
        return view;
    }

    private FrameLayout shadowBox(FrameLayout parent, Context context, float width, float height, float left, float top, int fill, float radius, int stroke, float strokeWidth, float shadowDx, float shadowDy, int shadowColor) {
        FrameLayout holder = new FrameLayout(context);
        // The holder is enlarged by the shadow offset so the shifted shadow is not clipped.
        addPsdView(parent, holder, width + shadowDx, height + shadowDy, left, top);
        View shadow = new View(context);
        GradientDrawable sg = new GradientDrawable();
        sg.setColor(shadowColor);
        sg.setCornerRadius(psd(radius));
        shadow.setBackground(sg);
        // The shadow is a same-size rounded shape shifted by dx and dy and added first, so it sits
        // behind the box.
        holder.addView(shadow, LayoutHelper.createFrame(psd(width), psd(height), Gravity.LEFT | Gravity.TOP, psd(shadowDx), psd(shadowDy), 0, 0));

        FrameLayout box = new FrameLayout(context);
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(psd(radius));
        // A zero or negative stroke width draws no border.
        if (strokeWidth > 0) {
            g.setStroke(psd(strokeWidth), stroke);
        }
        box.setBackground(g);
        holder.addView(box, LayoutHelper.createFrame(psd(width), psd(height), Gravity.LEFT | Gravity.TOP));
        // Returns the inner box so callers add content inside the visible frame rather than to the
        // holder.
        return box;
    }

    private TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        // Font sizes scale with screen width through sf, not just with system density.
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(size));
        text.setTextColor(color);
        text.setIncludeFontPadding(true);
        text.setMinHeight(0);
        if (bold) {
            text.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return text;
    }

    private int psd(float psd) {
        // Rounded form of sp, for APIs that take whole numbers such as padding, corner radius and
        // stroke width.
        return Math.round(sp(psd));
    }

    private float sf(float size) {
        return size * scaleFactor;
    }

    private int px(float designPx) {
        // Scales a design dp value by scaleFactor, then converts it to pixels with
        // AndroidUtilities.dp.
        return AndroidUtilities.dp(designPx * scaleFactor);
    }

    private float sp(float psd) {
        // Converts design units to scaled units: 42 becomes 14 at scale 1 and about 15.3 at scale
        // 1.096.
        return psd / PSD_UNIT * scaleFactor;
    }

    private String maskPhone(String phone) {
        // Numbers shorter than 7 characters produce an empty string, so short input is never
        // logged in part.
        if (phone == null || phone.length() < 7) {
            return "";
        }
        // Keeps the first three and last four characters with a separator between them; for
        // example 12345678901 keeps 123 and 8901.
        return phone.substring(0, 3) + StringDecoder.decodeString("").intern() + phone.substring(phone.length() - 4);
    }

    /**
     * Draws a white chevron scaled to the view size, then the same path in translucent black
     * offset by 2 px, and restores white for the next draw.
     */
    private static class BackArrowView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BackArrowView(Context context) {
            super(context);
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Stroke width is 12 percent of the view width, but at least 4 px on small views.
            paint.setStrokeWidth(Math.max(4, getWidth() * 0.12f));
            Path path = new Path();
            path.moveTo(getWidth() * 0.78f, getHeight() * 0.12f);
            path.lineTo(getWidth() * 0.22f, getHeight() * 0.50f);
            path.lineTo(getWidth() * 0.78f, getHeight() * 0.88f);
            canvas.drawPath(path, paint);
            paint.setColor(0x55000000);
            canvas.translate(2, 2);
            canvas.drawPath(path, paint);
            canvas.translate(-2, -2);
            paint.setColor(0xffffffff);
        }
    }

    /**
     * Outline of a rounded square with a diagonal pen stroke and a short crossing stroke near its
     * top-right corner, all proportional to the view size.
     */
    private static class EditIconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        EditIconView(Context context) {
            super(context);
            paint.setColor(0xff2a61e8);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStrokeWidth(Math.max(3, getWidth() * 0.07f));
            canvas.drawRoundRect(getWidth() * 0.12f, getHeight() * 0.20f, getWidth() * 0.78f, getHeight() * 0.84f, getWidth() * 0.06f, getWidth() * 0.06f, paint);
            Path path = new Path();
            path.moveTo(getWidth() * 0.48f, getHeight() * 0.60f);
            path.lineTo(getWidth() * 0.88f, getHeight() * 0.20f);
            path.moveTo(getWidth() * 0.80f, getHeight() * 0.12f);
            path.lineTo(getWidth() * 0.94f, getHeight() * 0.26f);
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Two overlapping rounded rectangles, the upper-right one with a folded corner; the colour is
     * set in onDraw rather than the constructor.
     */
    private static class CopyIconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CopyIconView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStrokeWidth(Math.max(3, getWidth() * 0.08f));
            paint.setColor(0xff0568b4);
            canvas.drawRoundRect(getWidth() * 0.18f, getHeight() * 0.24f, getWidth() * 0.58f, getHeight() * 0.90f, getWidth() * 0.05f, getWidth() * 0.05f, paint);
            canvas.drawRoundRect(getWidth() * 0.38f, getHeight() * 0.10f, getWidth() * 0.78f, getHeight() * 0.76f, getWidth() * 0.05f, getWidth() * 0.05f, paint);
            Path path = new Path();
            path.moveTo(getWidth() * 0.64f, getHeight() * 0.10f);
            path.lineTo(getWidth() * 0.78f, getHeight() * 0.24f);
            path.lineTo(getWidth() * 0.64f, getHeight() * 0.24f);
            canvas.drawPath(path, paint);
        }
    }
}
