/*
 * Shows a recharge or withdrawal screen by placing images, labels and inputs at absolute positions
 * on a 1125-unit-wide source canvas, scaled to the device width. createView parses a JSON asset
 * into page states, and renderCurrentState rebuilds every child of the content frame from the
 * state that matches rechargeMode and currentType. Tab taps, config replies and the identity
 * overlay all run that rebuild again. Network requests fetch config (balance, minimum recharge,
 * payout accounts) and real-name status, and generation counters drop stale replies. The submit
 * buttons post a recharge order, or a withdrawal after a payment password dialog, and fields such
 * as currentType, realNameStatus and withdrawAmountText persist across rebuilds.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatPaymentPasswordDialog;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Native recharge and withdrawal screen, laid out on a 1125x2436 source canvas.
 */
public class GatRechargeWithdrawActivity extends BaseFragment {

    private static final String MANIFEST_ASSET = "";
    private static final String STATE_RECHARGE = "";
    private static final String STATE_WITHDRAW_ALIPAY = "";
    private static final String STATE_WITHDRAW_WECHAT = "";
    private static final String STATE_WITHDRAW_BANK = "";
    private static final String STATE_WITHDRAW_USDT = "";
    /**
     * Width in dp the layout was drawn for. updateScaleFactor divides the real screen width by it,
     * so a 412dp-wide screen gives a scaleFactor of about 1.099.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Height of the scrollable content in source units. At scaleFactor 1, scaledDp(2436) gives
     * 812dp.
     */
    private static final int DESIGN_HEIGHT_PX = 2436;
    /**
     * One source unit is a third of a dp, so the 1125-unit canvas maps onto the 375dp design width
     * before scaleFactor is applied.
     */
    private static final float SOURCE_TO_DP = 0.33333334f;
    /**
     * fittedTextRect multiplies measured text size by this, so a text box stays wide and tall
     * enough for glyphs drawn up to 22% larger.
     */
    private static final float MAX_DYNAMIC_FONT_SCALE = 1.22f;
    /**
     * Extra source units added to every computed text width in fittedTextRect.
     */
    private static final float TEXT_WIDTH_PADDING_PX = 18f;
    /**
     * Values accepted by the int constructor and setInitialModeForQa. Only MODE_RECHARGE sets
     * rechargeMode; the others pick the starting withdrawal tab.
     */
    public static final int MODE_RECHARGE = 0;
    public static final int MODE_WITHDRAW_ALIPAY = 1;
    public static final int MODE_WITHDRAW_WECHAT = 2;
    public static final int MODE_WITHDRAW_BANK = 3;
    public static final int MODE_WITHDRAW_USDT = 4;
    /**
     * These values index withdrawAccounts and the content-description array in
     * renderUnifiedWithdrawContent, so they must stay 0..3 in the same order as those arrays.
     */
    private static final int TYPE_ALIPAY = 0;
    private static final int TYPE_WECHAT = 1;
    private static final int TYPE_BANK = 2;
    private static final int TYPE_USDT = 3;

    /**
     * Filled by loadManifest in createView; while null, resolveState returns null and
     * renderCurrentState draws nothing.
     */
    private PageManifest pageManifest;
    private FrameLayout content;
    /**
     * Selected payout type (a TYPE_ value). It chooses the manifest state, the account, the logo
     * and which tab is highlighted, and it survives every rebuild.
     */
    private int currentType;
    /**
     * Set only through setInitialModeForQa. It decides which manifest state is used, which slices
     * and texts are drawn, and which submit path runs.
     */
    private boolean rechargeMode;
    /**
     * Blocks a second submission while a request is in flight. Each request callback clears it
     * first, whatever the outcome.
     */
    private boolean submitting;
    private float scaleFactor = 1f;
    private EditText rechargeAmountInput;
    private EditText withdrawAmountInput;
    /**
     * Typed withdrawal amount, kept by the TextWatcher. renderCurrentState recreates the EditText,
     * so this copy is what carries the amount into the new input.
     */
    private String withdrawAmountText = "";
    private String minRechargeText = StringDecoder.decodeString("").intern();
    /**
     * Holds one of three states: null while config is loading, an empty string after a failed or
     * unparseable reply, otherwise a two-decimal amount. updateWithdrawalSummary shows a different
     * label for each.
     */
    private String withdrawableBalance;
    private TextView withdrawableBalanceView;
    private TextView realNameStatusView;
    private TextView withdrawRealNameView;
    private FrameLayout identityOverlay;
    private TextView identityNameView;
    private TextView identityStatusView;
    /**
     * Stays empty until a loadWalletRealName reply is accepted. While realNameStatus is empty,
     * openWalletRealName ignores taps.
     */
    private String walletRealName = "";
    private String realNameStatus = "";
    /**
     * Bumped on each real-name request; a reply carrying an older number is dropped.
     */
    private int realNameGeneration;
    /**
     * Together with configLoaded, makes loadRechargeWithdrawConfig return early. Callers clear
     * both flags to force a fresh load.
     */
    private boolean configLoading;
    private boolean configLoaded;
    /**
     * Set only by setWithdrawalPreviewForQa. It stops onResume from loading anything and turns the
     * withdrawal submit into a modal.
     */
    private boolean qaPreview;
    /**
     * Bumped on each config request so only the latest reply is applied.
     */
    private int configGeneration;
    /**
     * Survives rebuilds. When it is set, renderCurrentState draws the identity overlay again and
     * onBackPressed handles it instead of leaving the screen.
     */
    private boolean identityVisible;
    /**
     * One entry per TYPE_ index. applyAccount fills them from config; only the type is fixed at
     * construction, and it is sent with the withdrawal. Each accountId starts as an empty literal,
     * so submitWithdrawOrder refuses to proceed until config supplies one.
     */
    private final WithdrawAccount[] withdrawAccounts = new WithdrawAccount[] {
            new WithdrawAccount("", StringDecoder.decodeString("").intern(), "", "", "", "", ""),
            new WithdrawAccount("", StringDecoder.decodeString("").intern(), "", "", "", "", ""),
            new WithdrawAccount("", StringDecoder.decodeString("").intern(), "", "", "", "", ""),
            new WithdrawAccount("", StringDecoder.decodeString("").intern(), "", "", "", "", "")
    };

    /**
     * Opens the withdrawal page with TYPE_ALIPAY selected.
     */
    public GatRechargeWithdrawActivity() {
        setInitialModeForQa(MODE_WITHDRAW_ALIPAY);
    }

    /**
     * A mode that matches no constant falls through to the TYPE_BANK withdrawal tab.
     */
    public GatRechargeWithdrawActivity(int mode) {
        setInitialModeForQa(mode);
    }

    /**
     * true opens the recharge page; false opens withdrawal with TYPE_ALIPAY selected.
     */
    public GatRechargeWithdrawActivity(boolean rechargeMode) {
        setInitialModeForQa(rechargeMode ? MODE_RECHARGE : MODE_WITHDRAW_ALIPAY);
    }

    /**
     * Allows the swipe-back gesture in every state of this screen, including while the identity
     * overlay is open.
     */
    @Override
    public boolean canBeginSlide() {
        return true;
    }

    /**
     * The order matters: scaleFactor must exist before scaledDp sizes the content frame, and
     * content must exist before renderCurrentState, which returns early on null. Only recharge
     * mode loads config here; withdrawal mode leaves loading to onResume.
     */
    @Override
    public View createView(Context context) {
        // Keeps the standard action bar out of the layout. Leaving the screen relies on a manifest
        // slice or text whose action bindAction wires to finishFragment.
        actionBar.setAddToContainer(false);
        // Must run before any scaledDp call below, because that method multiplies by scaleFactor.
        updateScaleFactor();

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);

        ScrollView scrollView = new ScrollView(context);
        // The content frame has a fixed scaled height, so the page scrolls whenever that height
        // exceeds the screen.
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        // The -1 height is the match-parent value, so the scroll view fills the root frame.
        root.addView(scrollView, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                -1.0f));

        content = new FrameLayout(context);
        content.setClipChildren(false);
        // Content height is the whole source canvas scaled, for example round(812) = 812dp at
        // scaleFactor 1.
        scrollView.addView(content, LayoutHelper.createScroll(
                LayoutHelper.MATCH_PARENT,
                Math.round(scaledDp(DESIGN_HEIGHT_PX)),
                Gravity.TOP));

        // Parsed on each createView. A missing or broken asset gives an empty manifest, and the
        // page stays blank.
        pageManifest = loadManifest(context);
        renderCurrentState(context);
        if (rechargeMode) {
            loadRechargeWithdrawConfig(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Withdrawal mode only, and never in QA preview. Both config flags are cleared so the reload
     * is not skipped, and the balance, accounts and real-name status are fetched again each time
     * the fragment resumes, for example after returning from GatRealNameAuthActivity. The content
     * check skips resumes that happen before createView.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!rechargeMode && content != null && !qaPreview) {
            configLoaded = false;
            configLoading = false;
            loadRechargeWithdrawConfig(content.getContext());
            loadWalletRealName();
        }
    }

    /**
     * While the overlay is shown, back returns false instead of delegating to super, so the
     * fragment stays. The overlay itself is removed only when forceExit is set.
     */
    @Override
    public boolean onBackPressed(boolean forceExit) {
        if (identityVisible) {
            if (forceExit) {
                closeIdentityDetails();
            }
            return false;
        }
        return super.onBackPressed(forceExit);
    }

    /**
     * Tears down and rebuilds the whole page. All view fields are cleared first, so
     * updateWithdrawalSummary and pending callbacks never write into detached views, and so the
     * identityOverlay guard in renderIdentityDetails lets the overlay be built again.
     */
    private void renderCurrentState(Context context) {
        if (content == null) {
            return;
        }
        content.removeAllViews();
        rechargeAmountInput = null;
        withdrawAmountInput = null;
        withdrawableBalanceView = null;
        realNameStatusView = null;
        withdrawRealNameView = null;
        identityOverlay = null;
        identityNameView = null;
        identityStatusView = null;
        StateSpec state = resolveState();
        if (state == null) {
            return;
        }
        // In withdrawal mode, slices whose top is at source y 600 or lower on the page are
        // dropped, because renderUnifiedWithdrawContent draws that region itself.
        for (SliceSpec slice : state.slices) {
            if (rechargeMode || !isWithdrawBodySlice(slice)) {
                addSlice(context, slice);
            }
        }
        for (TextSpec text : state.texts) {
            // In withdrawal mode, only texts with one particular action are placed from the
            // manifest; the rest of the body comes from the native withdrawal layout below.
            if (rechargeMode || StringDecoder.decodeString("").intern().equals(text.action)) {
                addNativeText(context, text);
            }
        }
        // The row, the body and then the overlay are added in this order, so the overlay sits on
        // top of everything else.
        if (!rechargeMode) {
            renderWalletRealName(context);
            renderUnifiedWithdrawContent(context);
            if (identityVisible) {
                renderIdentityDetails(context);
            }
        }
    }

    /**
     * Recharge mode uses one state id whatever the tab. Withdrawal maps currentType to a state id,
     * and unknown types share the TYPE_BANK state. Returns null when the manifest is missing or
     * the id is not found.
     */
    private StateSpec resolveState() {
        if (pageManifest == null) {
            return null;
        }
        if (rechargeMode) {
            return pageManifest.find(StringDecoder.decodeString("").intern());
        }
        switch (currentType) {
            case TYPE_ALIPAY:
                return pageManifest.find(StringDecoder.decodeString("").intern());
            case TYPE_WECHAT:
                return pageManifest.find(StringDecoder.decodeString("").intern());
            case TYPE_USDT:
                return pageManifest.find(StringDecoder.decodeString("").intern());
            case TYPE_BANK:
            default:
                return pageManifest.find(StringDecoder.decodeString("").intern());
        }
    }

    /**
     * For tab backgrounds, the manifest drawable is replaced: the selected tab gets s1_006 and the
     * others get s1_008. A resId of 0 (no matching sequence) leaves the ImageView empty, but it is
     * still laid out and can still be clicked.
     */
    private void addSlice(Context context, SliceSpec slice) {
        ImageView imageView = new ImageView(context);
        int resId = slice.resId;
        if (tabBackground(slice)) {
            resId = typeFromKey(slice.tabType) == currentType
                    ? R.drawable.im_recharge_withdraw_s1_006
                    : R.drawable.im_recharge_withdraw_s1_008;
        }
        if (resId != 0) {
            imageView.setImageResource(resId);
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        bindAction(context, imageView, slice.action, slice.tabType);
        addSourceView(content, imageView, positionedSliceRect(slice));
    }

    /**
     * A text with the amount-input action becomes an EditText, stored in the field that matches
     * the mode so the submit code can read it. Every other text becomes a single-line TextView,
     * boxed by fittedTextRect.
     */
    private void addNativeText(Context context, TextSpec spec) {
        if (StringDecoder.decodeString("").intern().equals(spec.action)) {
            EditText amountInput = amountInput(context, spec);
            if (rechargeMode) {
                rechargeAmountInput = amountInput;
            } else {
                withdrawAmountInput = amountInput;
            }
            addSourceView(content, amountInput, amountInputRect(spec));
            return;
        }
        int color = spec.color;
        // Tab labels are white on the selected tab and 0xff001dba on the others, matching the
        // backgrounds swapped in addSlice.
        if (StringDecoder.decodeString("").intern().equals(spec.action)) {
            color = typeFromKey(spec.tabType) == currentType ? Color.WHITE : 0xff001dba;
        }
        TextView textView = text(
                context,
                resolveTextValue(spec),
                spec.fontSizePx,
                color,
                spec.fontWeight);
        textView.setGravity(gravityForText(spec));
        textView.setSingleLine(true);
        bindAction(context, textView, spec.action, spec.tabType);
        addSourceView(content, textView, fittedTextRect(textView, spec));
    }

    /**
     * The manifest text becomes the hint, drawn in the same colour as typed text. The input
     * accepts digits with a decimal point.
     */
    private EditText amountInput(Context context, TextSpec spec) {
        EditText editText = new EditText(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledDp(spec.fontSizePx));
        editText.setTextColor(spec.color);
        editText.setHint(spec.text);
        editText.setHintTextColor(spec.color);
        editText.setSingleLine(true);
        editText.setIncludeFontPadding(false);
        editText.setGravity(gravityForText(spec));
        editText.setPadding(0, 0, 0, 0);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        applyTypeface(editText, spec.fontWeight);
        return editText;
    }

    /**
     * Works on a copy, so the parsed manifest rect is never changed. In recharge mode the box
     * grows to at least 720x75 source units around its vertical centre, with the left edge fixed.
     * For example, y=100 and h=50 give centre 125, h 75 and y 87.5. A null spec gives a zero rect.
     */
    private RectSpec amountInputRect(TextSpec spec) {
        RectSpec rect = copyRect(spec == null ? null : spec.rect);
        if (!rechargeMode) {
            return rect;
        }
        float centerY = rect.y + rect.h / 2f;
        rect.w = Math.max(rect.w, 720f);
        rect.h = Math.max(rect.h, 75f);
        rect.y = centerY - rect.h / 2f;
        return rect;
    }

    /**
     * Two actions are always centred. A third action is centred only for one specific text value
     * and is otherwise left-aligned. Texts listed by isAccountValue are right-aligned, and
     * everything else is left-aligned.
     */
    private int gravityForText(TextSpec spec) {
        if (StringDecoder.decodeString("").intern().equals(spec.action)
                || StringDecoder.decodeString("").intern().equals(spec.action)) {
            return Gravity.CENTER;
        }
        if (StringDecoder.decodeString("").intern().equals(spec.action)) {
            return StringDecoder.decodeString("").intern().equals(spec.text)
                    ? Gravity.CENTER
                    : (Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        if (isAccountValue(spec.text)) {
            return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        }
        return Gravity.LEFT | Gravity.CENTER_VERTICAL;
    }

    /**
     * The five text values that mark account fields on the withdrawal page. gravityForText
     * right-aligns them, and fittedTextRect then keeps their right edge fixed.
     */
    private boolean isAccountValue(String text) {
        return StringDecoder.decodeString("").intern().equals(text)
                || StringDecoder.decodeString("").intern().equals(text)
                || StringDecoder.decodeString("").intern().equals(text)
                || StringDecoder.decodeString("").intern().equals(text)
                || StringDecoder.decodeString("").intern().equals(text);
    }

    /**
     * Wires three action values: one closes the fragment, one switches tab, and one submits the
     * order for the current mode. A view with any other action stays non-clickable. The tab
     * handler sets currentType from the view's tabType and rebuilds the whole page with the
     * captured context.
     */
    private void bindAction(Context context, View view, String action, String tabType) {
        if (StringDecoder.decodeString("").intern().equals(action)) {
            view.setClickable(true);
            view.setOnClickListener(v -> finishFragment());
        } else if (StringDecoder.decodeString("").intern().equals(action)) {
            view.setClickable(true);
            view.setOnClickListener(v -> {
                currentType = typeFromKey(tabType);
                renderCurrentState(context);
            });
        } else if (StringDecoder.decodeString("").intern().equals(action)) {
            view.setClickable(true);
            view.setOnClickListener(v -> {
                if (rechargeMode) {
                    submitRechargeOrder();
                } else {
                    submitWithdrawOrder();
                }
            });
        }
    }

    /**
     * Converts a source-unit rect into top-left margins and size in dp, so every child is
     * positioned absolutely. For example, x=161 becomes a left margin of about 53.7dp at
     * scaleFactor 1.
     */
    private void addSourceView(FrameLayout parent, View view, RectSpec rect) {
        parent.addView(view, LayoutHelper.createFrame(
                scaledDp(rect.w),
                scaledDp(rect.h),
                Gravity.LEFT | Gravity.TOP,
                scaledDp(rect.x),
                scaledDp(rect.y),
                0f,
                0f));
    }

    private ImageView addDrawable(Context context, int resId, RectSpec rect) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addSourceView(content, imageView, rect);
        return imageView;
    }

    /**
     * fontDp is in source units and is scaled inside text(), so 36 becomes 12dp at scaleFactor 1.
     */
    private TextView addUnifiedText(
            Context context,
            String value,
            float fontDp,
            int color,
            String weight,
            int gravity,
            RectSpec rect) {
        TextView textView = text(context, value, fontDp, color, weight);
        textView.setGravity(gravity);
        textView.setSingleLine(true);
        addSourceView(content, textView, rect);
        return textView;
    }

    /**
     * Draws the native withdrawal body: account cards, type logo, balance panel, amount input and
     * confirm button. withdrawRect shifts the card block down by 120 source units; the lower
     * elements use rect directly.
     */
    private void renderUnifiedWithdrawContent(Context context) {
        addDrawable(context,
                R.drawable.im_recharge_withdraw_s2_014,
                withdrawRect(57f, 611f, 998f, 512f));
        addDrawable(context,
                R.drawable.im_recharge_withdraw_s2_016,
                withdrawRect(139f, 686f, 779f, 103f));
        addDrawable(context,
                R.drawable.im_recharge_withdraw_s2_017,
                withdrawRect(139f, 818f, 779f, 103f));
        addDrawable(context,
                R.drawable.im_recharge_withdraw_s2_018,
                withdrawRect(139f, 953f, 779f, 103f));

        WithdrawAccount account = accountForType(currentType);
        String[] labels = withdrawAccountLabels();
        String[] values = withdrawAccountValues(account);
        final int accountTextColor = 0xff4a4a4a;
        // Three rows are spaced 133 units apart. With the 120 shift, they sit at y 824, 957 and
        // 1090. Labels go on the left and values on the right, and both arrays always have three
        // entries.
        for (int i = 0; i < labels.length; i++) {
            float y = 704f + i * 133f;
            addUnifiedText(
                    context,
                    labels[i],
                    36f,
                    accountTextColor,
                    StringDecoder.decodeString("").intern(),
                    Gravity.LEFT | Gravity.CENTER_VERTICAL,
                    withdrawRect(161f, y, 330f, 58f));
            // Row 0 is the real-name value and is shown as returned. The other rows go through
            // displayAccountValue, which substitutes a placeholder for empty fields.
            TextView valueView = addUnifiedText(
                    context,
                    i == 0 ? values[i] : displayAccountValue(values[i]),
                    36f,
                    Color.BLACK,
                    StringDecoder.decodeString("").intern(),
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                    withdrawRect(560f, y, 320f, 58f));
            // Kept so updateWithdrawalSummary can refresh the name in place when the real-name
            // reply arrives, without a rebuild.
            if (i == 0) {
                withdrawRealNameView = valueView;
            }
        }

        addDrawable(context,
                R.drawable.im_withdraw_logo_square,
                rect(412f, 1280f, 270f, 270f));
        // The type icon sits inset inside the 270-unit square frame drawn just above, and
        // FIT_CENTER keeps its aspect ratio.
        ImageView iconView = addDrawable(
                context,
                logoResourceForType(),
                rect(445f, 1316f, 204f, 199f));
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String[] drawableResources = new String[] {
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern()
        };
        // Indexed by currentType, which setInitialModeForQa and typeFromKey only ever set to 0..3.
        iconView.setContentDescription(drawableResources[currentType]);

        addDrawable(
                context,
                R.drawable.im_withdraw_amount_panel,
                rect(42f, 1600f, 1046f, 383f));
        addDrawable(
                context,
                R.drawable.im_recharge_amount_input_bg,
                rect(310f, 1718f, 510f, 148f));
        // Its text is filled by updateWithdrawalSummary, which is called once the view exists.
        withdrawableBalanceView = addUnifiedText(
                context,
                "",
                40f,
                0xff286ca5,
                StringDecoder.decodeString("").intern(),
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
                rect(100f, 1650f, 924f, 64f));
        SpannableString notice =
                new SpannableString(StringDecoder.decodeString("").intern());
        // Colours only the first character of the notice red.
        notice.setSpan(
                new ForegroundColorSpan(Color.RED),
                0,
                1,
                0);
        TextView noticeView = addUnifiedText(
                context,
                "",
                32f,
                0xff4e4e4e,
                StringDecoder.decodeString("").intern(),
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
                rect(95f, 1878f, 942f, 63f));
        noticeView.setText(notice);
        fitTextWidth(noticeView, 920f);
        // Tapping the balance retries the config load, but only after a failed load (empty string)
        // and only when no load is in flight.
        withdrawableBalanceView.setOnClickListener(v -> {
            if ("".equals(withdrawableBalance) && !configLoading) {
                configLoaded = false;
                loadRechargeWithdrawConfig(context);
            }
        });
        updateWithdrawalSummary();

        // A fixed symbol sits just left of the amount input, at x 398 to 464; the input starts at
        // 467.
        addUnifiedText(
                context,
                StringDecoder.decodeString("").intern(),
                54f,
                Color.BLACK,
                StringDecoder.decodeString("").intern(),
                Gravity.CENTER,
                rect(398f, 1742f, 66f, 84f));
        withdrawAmountInput = new EditText(context);
        withdrawAmountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledDp(48f));
        withdrawAmountInput.setTextColor(Color.BLACK);
        withdrawAmountInput.setHint(StringDecoder.decodeString("").intern());
        withdrawAmountInput.setHintTextColor(0xff8a8a8a);
        withdrawAmountInput.setSingleLine(true);
        withdrawAmountInput.setIncludeFontPadding(false);
        withdrawAmountInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        withdrawAmountInput.setPadding(0, 0, 0, 0);
        withdrawAmountInput.setBackgroundColor(Color.TRANSPARENT);
        withdrawAmountInput.setInputType(
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The input is new after each rebuild, so the saved text is put back and the caret is
        // moved to its end.
        if (!TextUtils.isEmpty(withdrawAmountText)) {
            withdrawAmountInput.setText(withdrawAmountText);
            withdrawAmountInput.setSelection(withdrawAmountInput.length());
        }
        withdrawAmountInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(
                    CharSequence charSequence,
                    int start,
                    int count,
                    int after) {
            }

            @Override public void onTextChanged(
                    CharSequence charSequence,
                    int start,
                    int before,
                    int count) {
                withdrawAmountText = charSequence == null ? "" : charSequence.toString();
            }

            @Override public void afterTextChanged(Editable editable) {
            }
        });
        addSourceView(content, withdrawAmountInput, rect(467f, 1742f, 315f, 86f));

        // The image and its label share one rect and one handler, so a tap on either one submits.
        RectSpec confirmRect = rect(383f, 2032f, 320f, 97f);
        ImageView confirmView = addDrawable(
                context,
                R.drawable.im_recharge_withdraw_s2_020,
                confirmRect);
        confirmView.setClickable(true);
        confirmView.setOnClickListener(v -> submitWithdrawOrder());
        TextView confirmText = addUnifiedText(
                context,
                StringDecoder.decodeString("").intern(),
                48f,
                Color.WHITE,
                StringDecoder.decodeString("").intern(),
                Gravity.CENTER,
                confirmRect);
        confirmText.setClickable(true);
        confirmText.setOnClickListener(v -> submitWithdrawOrder());
    }

    /**
     * Builds the tappable real-name row: a rounded light-blue background with a label on the left
     * and the status label on the right. It is placed at y 590 without the 120 shift used by the
     * account cards. The corner radius is scaledDp(18), which is 6dp at scale 1, converted to
     * pixels.
     */
    private void renderWalletRealName(Context context) {
        FrameLayout row = new FrameLayout(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xffeaf5ff);
        background.setCornerRadius(AndroidUtilities.dp(scaledDp(18f)));
        row.setBackground(background);
        addSourceView(content, row, rect(64f, 590f, 998f, 96f));

        TextView label = text(
                context,
                StringDecoder.decodeString("").intern(),
                39f,
                0xff454545,
                StringDecoder.decodeString("").intern());
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addSourceView(row, label, rect(30f, 0f, 300f, 96f));

        realNameStatusView = text(
                context,
                realNameEntryLabel(realNameStatus),
                39f,
                0xff286ca5,
                StringDecoder.decodeString("").intern());
        realNameStatusView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addSourceView(row, realNameStatusView, rect(340f, 0f, 628f, 96f));
        row.setOnClickListener(v -> openWalletRealName());
    }

    /**
     * An empty status means no reply has been accepted yet, so the tap is ignored. One status
     * value triggers a reload instead. Any status other than two specific values opens the
     * identity overlay. Those two values open GatRealNameAuthActivity, which returns here
     * afterwards.
     */
    private void openWalletRealName() {
        if (realNameStatus.isEmpty()) {
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(realNameStatus)) {
            loadWalletRealName();
            return;
        }
        if (!StringDecoder.decodeString("").intern().equals(realNameStatus)
                && !StringDecoder.decodeString("").intern().equals(realNameStatus)) {
            identityVisible = true;
            renderIdentityDetails(content.getContext());
            return;
        }
        GatRealNameAuthActivity fragment = new GatRealNameAuthActivity().setReturnToCaller(true);
        fragment.setCurrentAccount(currentAccount);
        presentFragment(fragment);
    }

    /**
     * Does nothing when the overlay already exists. Hiding the keyboard and clearing focus stop
     * the amount input underneath from taking keys. The overlay covers the whole canvas and is
     * clickable, so it swallows taps, while the dim scrim starts at y 376. The name and status
     * views start empty and are filled by the updateWithdrawalSummary call at the end.
     */
    private void renderIdentityDetails(Context context) {
        if (identityOverlay != null) {
            return;
        }
        AndroidUtilities.hideKeyboard(content);
        if (withdrawAmountInput != null) {
            withdrawAmountInput.clearFocus();
        }
        identityOverlay = new FrameLayout(context);
        identityOverlay.setClickable(true);
        addSourceView(content, identityOverlay, rect(0f, 0f, 1125f, 2436f));

        View scrim = new View(context);
        scrim.setBackgroundColor(0x4d000000);
        addSourceView(identityOverlay, scrim, rect(0f, 376f, 1125f, 2060f));

        ImageView panel = new ImageView(context);
        panel.setImageResource(R.drawable.im_withdraw_identity_panel);
        panel.setScaleType(ImageView.ScaleType.FIT_XY);
        addSourceView(identityOverlay, panel, rect(38f, 725f, 1053f, 534f));

        TextView title = text(
                context,
                StringDecoder.decodeString("").intern(),
                58f,
                Color.WHITE,
                StringDecoder.decodeString("").intern());
        title.setGravity(Gravity.CENTER);
        addSourceView(identityOverlay, title, rect(170f, 742f, 785f, 104f));

        identityNameView = text(
                context,
                "",
                48f,
                Color.BLACK,
                StringDecoder.decodeString("").intern());
        identityNameView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        identityNameView.setSingleLine(true);
        addSourceView(identityOverlay, identityNameView, rect(116f, 870f, 900f, 78f));

        identityStatusView = text(
                context,
                "",
                48f,
                Color.BLACK,
                StringDecoder.decodeString("").intern());
        identityStatusView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addSourceView(identityOverlay, identityStatusView, rect(116f, 994f, 900f, 78f));

        TextView knownButton = text(
                context,
                StringDecoder.decodeString("").intern(),
                48f,
                Color.WHITE,
                StringDecoder.decodeString("").intern());
        knownButton.setGravity(Gravity.CENTER);
        addSourceView(identityOverlay, knownButton, rect(450f, 1131f, 230f, 90f));
        knownButton.setOnClickListener(v -> closeIdentityDetails());
        updateWithdrawalSummary();
    }

    /**
     * Clears the references after removing the overlay, so updateWithdrawalSummary skips them and
     * a later renderIdentityDetails call can build the overlay again.
     */
    private void closeIdentityDetails() {
        identityVisible = false;
        if (identityOverlay != null && content != null) {
            content.removeView(identityOverlay);
        }
        identityOverlay = null;
        identityNameView = null;
        identityStatusView = null;
    }

    /**
     * In withdrawal mode, every 51x44 slice is moved to y 695. In recharge mode, the s1_011 slice
     * is centred under the selected tab: for a tab at x 400 with width 200 and a slice of width
     * 50, x becomes 475. Other slices return their manifest rect uncopied, which is safe only
     * because addSourceView just reads it.
     */
    private RectSpec positionedSliceRect(SliceSpec slice) {
        if (!rechargeMode && slice != null && slice.rect != null
                && slice.rect.w == 51f && slice.rect.h == 44f) {
            RectSpec rect = copyRect(slice.rect);
            rect.y = 695f;
            return rect;
        }
        if (rechargeMode && slice != null
                && slice.resId == R.drawable.im_recharge_withdraw_s1_011) {
            RectSpec selected = selectedTabBackgroundRect();
            if (selected == null) {
                return slice.rect;
            }
            RectSpec rect = copyRect(slice.rect);
            rect.x = selected.x + (selected.w - rect.w) / 2f;
            return rect;
        }
        return slice == null ? new RectSpec() : slice.rect;
    }

    /**
     * Returns the rect of the tab background whose tabType maps to currentType, or null when no
     * such tab exists in the state.
     */
    private RectSpec selectedTabBackgroundRect() {
        StateSpec state = resolveState();
        if (state == null) {
            return null;
        }
        for (SliceSpec slice : state.slices) {
            if (tabBackground(slice) && typeFromKey(slice.tabType) == currentType) {
                return slice.rect;
            }
        }
        return null;
    }

    /**
     * Tab labels get fixed horizontal bounds at y 420, height 82. One action's label takes the
     * rect of the slice with that action. All other texts grow to fit. designScale is pixels per
     * source unit: at density 3 and scale 1 it is 1, so text measuring 200px needs 200 x 1.22 / 1
     * + 18 = 262 units.
     */
    private RectSpec fittedTextRect(TextView textView, TextSpec spec) {
        if (spec == null) {
            return new RectSpec();
        }
        RectSpec rect = copyRect(spec.rect);
        if (textView == null || spec.rect == null) {
            return rect;
        }
        if (StringDecoder.decodeString("").intern().equals(spec.action)) {
            float[] label = tabTextBounds(spec.tabType);
            rect.x = label[0];
            rect.w = label[1] - label[0];
            rect.y = 420f;
            rect.h = 82f;
            return rect;
        }
        String sliceAction = StringDecoder.decodeString("").intern();
        if (sliceAction.equals(spec.action)) {
            RectSpec labelRect = actionSliceRect(sliceAction);
            return labelRect == null ? rect : copyRect(labelRect);
        }
        float density = textView.getResources()
                .getDisplayMetrics()
                .density;
        float designScale = Math.max(
                0.001f,
                density * SOURCE_TO_DP * scaleFactor);
        // Grow the box so the text still fits at the largest system font scale
        float requiredWidth = textView.getPaint()
                .measureText(textView.getText()
                .toString())
                * MAX_DYNAMIC_FONT_SCALE
                / designScale
                + TEXT_WIDTH_PADDING_PX;
        Paint.FontMetrics metrics = textView.getPaint()
                .getFontMetrics();
        float requiredHeight =
                (metrics.descent - metrics.ascent)
                        * MAX_DYNAMIC_FONT_SCALE
                        / designScale
                        + 12f;
        // The centre is captured before growing, so centred and vertically placed text keeps its
        // midpoint. Right-aligned text keeps the manifest's right edge instead.
        float centerX = rect.x + rect.w / 2f;
        float centerY = rect.y + rect.h / 2f;
        rect.w = Math.max(rect.w, requiredWidth);
        rect.h = Math.max(rect.h, requiredHeight);
        int horizontalGravity =
                gravityForText(spec) & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontalGravity == Gravity.RIGHT) {
            rect.x = spec.rect.x + spec.rect.w - rect.w;
        } else if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
            rect.x = centerX - rect.w / 2f;
        }
        // Keeps the box between x 24 and 1101. For x 1000 and w 262, x becomes 839. For w 1200, x
        // becomes 24 and w is trimmed to 1077.
        rect.x = Math.max(24f, Math.min(rect.x, 1101f - rect.w));
        rect.w = Math.min(rect.w, 1101f - rect.x);
        rect.y = Math.max(0f, centerY - rect.h / 2f);
        return rect;
    }

    /**
     * Offsets the design coordinates of the account cards down by 120 source units.
     */
    private RectSpec withdrawRect(float x, float y, float w, float h) {
        return rect(x, y + 120f, w, h);
    }

    /**
     * Slices with a null rect count as outside the body and are still drawn.
     */
    private boolean isWithdrawBodySlice(SliceSpec slice) {
        return slice != null && slice.rect != null && slice.rect.y >= 600f;
    }

    /**
     * Font size passes through scaledDp, so it is given in source units. Zero padding and no font
     * padding keep the glyphs aligned to the placed rect.
     */
    private TextView text(
            Context context,
            String value,
            float fontDp,
            int color,
            String weight) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledDp(fontDp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        textView.setPadding(0, 0, 0, 0);
        applyTypeface(textView, weight);
        return textView;
    }

    /**
     * One weight value selects bold, another selects a named font family, and anything else falls
     * back to the default normal typeface.
     */
    private void applyTypeface(TextView textView, String weight) {
        if (StringDecoder.decodeString("").intern().equals(weight)) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        } else if (StringDecoder.decodeString("").intern().equals(weight)) {
            textView.setTypeface(Typeface.create(StringDecoder.decodeString("").intern(), Typeface.NORMAL));
        } else {
            textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
    }

    /**
     * Reads the asset as UTF-8 and joins its lines without separators before parsing the JSON. Any
     * exception, such as a missing asset or malformed JSON, is swallowed. The method then returns
     * whatever states were parsed before the failure, possibly none.
     */
    private PageManifest loadManifest(Context context) {
        PageManifest manifest = new PageManifest();
        try (InputStream inputStream = context.getAssets().open(StringDecoder.decodeString("").intern());
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        inputStream,
                        StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            JSONObject manifestJson = new JSONObject(builder.toString());
            JSONArray states = manifestJson.optJSONArray(StringDecoder.decodeString("").intern());
            if (states == null) {
                return manifest;
            }
            for (int i = 0; i < states.length(); i++) {
                manifest.states.add(parseState(states.optJSONObject(i)));
            }
        } catch (Exception ignored) {
        }
        return manifest;
    }

    /**
     * The state id chooses the drawable list through sliceResources before any slice is parsed,
     * because slices resolve their drawables by index into it. Null array entries are skipped; a
     * null json gives an empty state with a null id.
     */
    private StateSpec parseState(JSONObject json) {
        StateSpec state = new StateSpec();
        if (json == null) {
            return state;
        }
        state.id = json.optString(StringDecoder.decodeString("").intern(), "");
        state.mode = json.optString(StringDecoder.decodeString("").intern(), "");
        state.type = json.optString(StringDecoder.decodeString("").intern(), "");
        int[] resources = sliceResources(state.id);
        JSONArray slices = json.optJSONArray(StringDecoder.decodeString("").intern());
        if (slices != null) {
            for (int i = 0; i < slices.length(); i++) {
                JSONObject slice = slices.optJSONObject(i);
                if (slice != null) {
                    state.slices.add(parseSlice(slice, resources));
                }
            }
        }
        JSONArray texts = json.optJSONArray(StringDecoder.decodeString("").intern());
        if (texts != null) {
            for (int i = 0; i < texts.length(); i++) {
                JSONObject text = texts.optJSONObject(i);
                if (text != null) {
                    state.texts.add(parseText(text));
                }
            }
        }
        return state;
    }

    /**
     * The same key is read as a string id and as an int. org.json coerces a numeric string, so a
     * value of 3 selects resources[2]. Zero, negative or out-of-range values, or a non-numeric id,
     * leave resId at 0.
     */
    private SliceSpec parseSlice(JSONObject json, int[] resources) {
        SliceSpec spec = new SliceSpec();
        String idKey = StringDecoder.decodeString("").intern();
        spec.id = json.optString(idKey, "");
        // The same field doubles as a 1-based index into the state's drawables
        int sequence = json.optInt(idKey, 0);
        spec.resId = sequence > 0 && sequence <= resources.length ? resources[sequence - 1] : 0;
        spec.role = json.optString(StringDecoder.decodeString("").intern(), "");
        spec.action = json.optString(StringDecoder.decodeString("").intern(), "");
        spec.tabType = json.optString(StringDecoder.decodeString("").intern(), "");
        spec.rect = parseRect(json.optJSONObject(StringDecoder.decodeString("").intern()));
        return spec;
    }

    /**
     * A missing font size defaults to 36 source units, and an unparseable colour becomes black
     * through parseColor.
     */
    private TextSpec parseText(JSONObject json) {
        TextSpec spec = new TextSpec();
        spec.id = json.optString(StringDecoder.decodeString("").intern(), "");
        spec.text = json.optString(StringDecoder.decodeString("").intern(), "");
        spec.action = json.optString(StringDecoder.decodeString("").intern(), "");
        spec.tabType = json.optString(StringDecoder.decodeString("").intern(), "");
        spec.fontWeight = json.optString(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        spec.fontSizePx = (float) json.optDouble(StringDecoder.decodeString("").intern(), 36d);
        spec.color = parseColor(json.optString(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()));
        spec.rect = parseRect(json.optJSONObject(StringDecoder.decodeString("").intern()));
        return spec;
    }

    /**
     * Missing fields stay 0, and a null object gives a zero rect at the origin.
     */
    private RectSpec parseRect(JSONObject json) {
        RectSpec rect = new RectSpec();
        if (json == null) {
            return rect;
        }
        rect.x = (float) json.optDouble(StringDecoder.decodeString("").intern(), 0);
        rect.y = (float) json.optDouble(StringDecoder.decodeString("").intern(), 0);
        rect.w = (float) json.optDouble(StringDecoder.decodeString("").intern(), 0);
        rect.h = (float) json.optDouble(StringDecoder.decodeString("").intern(), 0);
        return rect;
    }

    /**
     * Switches on the hash of the state id, then confirms with equals, so a different id with the
     * same hash never gets another state's drawables. Sequence n in the manifest maps to element
     * n-1. An unknown id returns an empty array, so every slice of that state gets resId 0.
     */
    private static int[] sliceResources(String stateId) {
        switch (stateId.hashCode()) {
            case -990705071:
                if (stateId.equals(StringDecoder.decodeString("").intern())) {
                    return new int[] {
                            R.drawable.im_recharge_withdraw_s3_001,
                            R.drawable.im_recharge_withdraw_s3_002,
                            R.drawable.im_recharge_withdraw_s3_003,
                            R.drawable.im_recharge_withdraw_s3_004,
                            R.drawable.im_recharge_withdraw_s3_005,
                            R.drawable.im_recharge_withdraw_s3_006,
                            R.drawable.im_recharge_withdraw_s3_007,
                            R.drawable.im_recharge_withdraw_s3_008,
                            R.drawable.im_recharge_withdraw_s3_009,
                            R.drawable.im_recharge_withdraw_s3_010,
                            R.drawable.im_recharge_withdraw_s3_011,
                            R.drawable.im_recharge_withdraw_s3_012,
                            R.drawable.im_recharge_withdraw_s3_013,
                            R.drawable.im_recharge_withdraw_s3_014,
                            R.drawable.im_recharge_withdraw_s3_015,
                            R.drawable.im_recharge_withdraw_s3_016,
                            R.drawable.im_recharge_withdraw_s3_017,
                            R.drawable.im_recharge_withdraw_s3_018,
                            R.drawable.im_recharge_withdraw_s3_019,
                            R.drawable.im_recharge_withdraw_s3_020,
                            R.drawable.im_recharge_withdraw_s3_021
                    };
                }
                break;
            case -990122045:
                if (stateId.equals(StringDecoder.decodeString("").intern())) {
                    return new int[] {
                            R.drawable.im_recharge_withdraw_s4_001,
                            R.drawable.im_recharge_withdraw_s4_002,
                            R.drawable.im_recharge_withdraw_s4_003,
                            R.drawable.im_recharge_withdraw_s4_004,
                            R.drawable.im_recharge_withdraw_s4_005,
                            R.drawable.im_recharge_withdraw_s4_006,
                            R.drawable.im_recharge_withdraw_s4_007,
                            R.drawable.im_recharge_withdraw_s4_008,
                            R.drawable.im_recharge_withdraw_s4_009,
                            R.drawable.im_recharge_withdraw_s4_010,
                            R.drawable.im_recharge_withdraw_s4_011,
                            R.drawable.im_recharge_withdraw_s4_012,
                            R.drawable.im_recharge_withdraw_s4_013,
                            R.drawable.im_recharge_withdraw_s4_014,
                            R.drawable.im_recharge_withdraw_s4_015,
                            R.drawable.im_recharge_withdraw_s4_016,
                            R.drawable.im_recharge_withdraw_s4_017,
                            R.drawable.im_recharge_withdraw_s4_018,
                            R.drawable.im_recharge_withdraw_s4_019
                    };
                }
                break;
            case -806191449:
                if (stateId.equals(StringDecoder.decodeString("").intern())) {
                    return new int[] {
                            R.drawable.im_recharge_withdraw_s1_001,
                            R.drawable.im_recharge_withdraw_s1_002,
                            R.drawable.im_recharge_withdraw_s1_003,
                            R.drawable.im_recharge_withdraw_s1_004,
                            R.drawable.im_recharge_withdraw_s1_005,
                            R.drawable.im_recharge_withdraw_s1_006,
                            R.drawable.im_recharge_withdraw_s1_007,
                            R.drawable.im_recharge_withdraw_s1_008,
                            R.drawable.im_recharge_withdraw_s1_009,
                            R.drawable.im_recharge_withdraw_s1_010,
                            R.drawable.im_recharge_withdraw_s1_011,
                            R.drawable.im_recharge_withdraw_s1_012,
                            R.drawable.im_recharge_withdraw_s1_013,
                            R.drawable.im_recharge_withdraw_s1_014,
                            R.drawable.im_recharge_withdraw_s1_015,
                            R.drawable.im_recharge_withdraw_s1_016,
                            R.drawable.im_recharge_withdraw_s1_017
                    };
                }
                break;
            case 1396555039:
                if (stateId.equals(StringDecoder.decodeString("").intern())) {
                    return new int[] {
                            R.drawable.im_recharge_withdraw_s2_001,
                            R.drawable.im_recharge_withdraw_s2_002,
                            R.drawable.im_recharge_withdraw_s2_003,
                            R.drawable.im_recharge_withdraw_s2_004,
                            R.drawable.im_recharge_withdraw_s2_005,
                            R.drawable.im_recharge_withdraw_s2_006,
                            R.drawable.im_recharge_withdraw_s2_007,
                            R.drawable.im_recharge_withdraw_s2_008,
                            R.drawable.im_recharge_withdraw_s2_009,
                            R.drawable.im_recharge_withdraw_s2_010,
                            R.drawable.im_recharge_withdraw_s2_011,
                            R.drawable.im_recharge_withdraw_s2_012,
                            R.drawable.im_recharge_withdraw_s2_013,
                            R.drawable.im_recharge_withdraw_s2_014,
                            R.drawable.im_recharge_withdraw_s2_015,
                            R.drawable.im_recharge_withdraw_s2_016,
                            R.drawable.im_recharge_withdraw_s2_017,
                            R.drawable.im_recharge_withdraw_s2_018,
                            R.drawable.im_recharge_withdraw_s2_019,
                            R.drawable.im_recharge_withdraw_s2_020,
                            R.drawable.im_recharge_withdraw_s2_021,
                            R.drawable.im_recharge_withdraw_s2_022,
                            R.drawable.im_recharge_withdraw_s2_023
                    };
                }
                break;
            case 2019745275:
                if (stateId.equals(StringDecoder.decodeString("").intern())) {
                    return new int[] {
                            R.drawable.im_recharge_withdraw_s5_001,
                            R.drawable.im_recharge_withdraw_s5_002,
                            R.drawable.im_recharge_withdraw_s5_003,
                            R.drawable.im_recharge_withdraw_s5_004,
                            R.drawable.im_recharge_withdraw_s5_005,
                            R.drawable.im_recharge_withdraw_s5_006,
                            R.drawable.im_recharge_withdraw_s5_007,
                            R.drawable.im_recharge_withdraw_s5_008,
                            R.drawable.im_recharge_withdraw_s5_009,
                            R.drawable.im_recharge_withdraw_s5_010,
                            R.drawable.im_recharge_withdraw_s5_011,
                            R.drawable.im_recharge_withdraw_s5_012,
                            R.drawable.im_recharge_withdraw_s5_013,
                            R.drawable.im_recharge_withdraw_s5_014,
                            R.drawable.im_recharge_withdraw_s5_015,
                            R.drawable.im_recharge_withdraw_s5_016,
                            R.drawable.im_recharge_withdraw_s5_017,
                            R.drawable.im_recharge_withdraw_s5_018,
                            R.drawable.im_recharge_withdraw_s5_019,
                            R.drawable.im_recharge_withdraw_s5_020,
                            R.drawable.im_recharge_withdraw_s5_021,
                            R.drawable.im_recharge_withdraw_s5_022,
                            R.drawable.im_recharge_withdraw_s5_023
                    };
                }
                break;
            default:
                break;
        }
        return new int[0];
    }

    /**
     * Uses the display width in dp relative to the 375dp design. A non-positive width falls back
     * to 375, which gives a factor of exactly 1.
     */
    private void updateScaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (widthDp <= 0) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / DESIGN_WIDTH_DP;
    }

    /**
     * Source units to dp: for example, 36 at scaleFactor 1.1 gives 36 / 3 x 1.1 = 13.2dp.
     */
    private float scaledDp(float designDp) {
        return designDp * SOURCE_TO_DP * scaleFactor;
    }

    private RectSpec rect(float x, float y, float w, float h) {
        RectSpec rect = new RectSpec();
        rect.x = x;
        rect.y = y;
        rect.w = w;
        rect.h = h;
        return rect;
    }

    /**
     * A null source gives a zero rect. The result is a separate object, so callers may change it
     * freely.
     */
    private RectSpec copyRect(RectSpec source) {
        RectSpec rect = new RectSpec();
        if (source != null) {
            rect.x = source.x;
            rect.y = source.y;
            rect.w = source.w;
            rect.h = source.h;
        }
        return rect;
    }

    /**
     * Returns the rect of the first slice with the given action in the current state, or null when
     * there is none.
     */
    private RectSpec actionSliceRect(String action) {
        StateSpec state = resolveState();
        if (state == null || state.slices == null) {
            return null;
        }
        for (SliceSpec slice : state.slices) {
            if (slice != null && action.equals(slice.action)) {
                return slice.rect;
            }
        }
        return null;
    }

    /**
     * Color.parseColor throws on strings it does not recognise, and those cases fall back to
     * black.
     */
    private int parseColor(String value) {
        try {
            return Color.parseColor(value);
        } catch (Exception ignored) {
            return Color.BLACK;
        }
    }

    /**
     * Three keys map to their types; any other value, including null, maps to TYPE_BANK.
     */
    private int typeFromKey(String key) {
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return TYPE_ALIPAY;
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return TYPE_WECHAT;
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return TYPE_USDT;
        }
        return TYPE_BANK;
    }

    /**
     * Inverse of typeFromKey; the result is sent as the type of a recharge order.
     */
    private String typeKey(int type) {
        switch (type) {
            case TYPE_ALIPAY:
                return StringDecoder.decodeString("").intern();
            case TYPE_WECHAT:
                return StringDecoder.decodeString("").intern();
            case TYPE_USDT:
                return StringDecoder.decodeString("").intern();
            case TYPE_BANK:
            default:
                return StringDecoder.decodeString("").intern();
        }
    }

    /**
     * The size threshold of 180x80 separates tab backgrounds from smaller slices with the same
     * action, which keep their own drawable in addSlice.
     */
    private boolean tabBackground(SliceSpec slice) {
        return slice != null
                && StringDecoder.decodeString("").intern().equals(slice.action)
                && slice.rect != null
                && slice.rect.w >= 180f
                && slice.rect.h >= 80f;
    }

    /**
     * Left and right source x of each tab's label. Any unmatched key gets 662 to 805.
     */
    private float[] tabTextBounds(String key) {
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return new float[] {132f, 270f};
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return new float[] {408f, 512f};
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return new float[] {940f, 1062f};
        }
        return new float[] {662f, 805f};
    }

    /**
     * An empty amount after amountText cleaning shows a modal, and no request is sent. The body
     * carries the amount, the current type key and a fresh idempotency key. submitting is set only
     * after validation, so an empty-amount tap does not lock the button.
     */
    private void submitRechargeOrder() {
        if (submitting) {
            return;
        }
        String amount = amountText(rechargeAmountInput);
        if (TextUtils.isEmpty(amount)) {
            showModal(
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern());
            return;
        }
        submitting = true;
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), amount);
            body.put(StringDecoder.decodeString("").intern(), typeKey(currentType));
            body.put(
                    StringDecoder.decodeString("").intern(),
                    nextIdempotencyKey(StringDecoder.decodeString("").intern()));
        } catch (Exception ignored) {
        }
        GatNativeChat.request(
                this,
                StringDecoder.decodeString("").intern(),
                body,
                (ok, message, payload) -> {
                    // Cleared first, so both the error path and the success path allow another
                    // submission.
                    submitting = false;
                    String title = StringDecoder.decodeString("").intern();
                    if (!ok) {
                        showModal(
                                title,
                                !TextUtils.isEmpty(message)
                                        ? GatUserMessage.forDisplay(
                                                message,
                                                "")
                                        : "");
                        return;
                    }
                    // On success, the friend list is marked for refresh and contacts are reloaded
                    // before the order screen opens.
                    GatFriendsActivity.markFriendListRefreshPending();
                    ContactsController.getInstance(currentAccount).loadContacts(false, 0L);
                    if (rechargeAmountInput != null) {
                        rechargeAmountInput.setText("");
                    }

                    // The order id is read from one key in the data object, with a second key as
                    // fallback. If both are empty, a modal is shown instead of the order screen.
                    JSONObject data = payload == null ? null : payload.optJSONObject("");
                    String orderId = data == null
                            ? ""
                            : data.optString(
                                    StringDecoder.decodeString("").intern(),
                                    "")
                                    .trim();
                    if (TextUtils.isEmpty(orderId) && data != null) {
                        orderId = data.optString(StringDecoder.decodeString("").intern(), "").trim();
                    }
                    if (TextUtils.isEmpty(orderId)) {
                        showModal(
                                title,
                                "");
                        return;
                    }
                    presentFragment(new GatOrderDetailActivity(
                            3,
                            orderId).setFinanceChatContext(payload.optJSONObject("")));
                });
    }

    /**
     * QA preview only shows a modal. Otherwise the amount must be non-empty and the selected
     * account must have an id from config. A password dialog that is already visible stops a
     * second one, because submitting is not set until the password arrives.
     */
    private void submitWithdrawOrder() {
        if (qaPreview) {
            showModal(
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern());
            return;
        }
        if (submitting) {
            return;
        }
        String amount = amountText(withdrawAmountInput);
        String title = StringDecoder.decodeString("").intern();
        if (TextUtils.isEmpty(amount)) {
            showModal(
                    title,
                    StringDecoder.decodeString("").intern());
            return;
        }
        WithdrawAccount account = accountForType(currentType);
        if (TextUtils.isEmpty(account.accountId)) {
            showModal(
                    title,
                    StringDecoder.decodeString("").intern());
            return;
        }
        if (getVisibleDialog() instanceof GatPaymentPasswordDialog) {
            return;
        }
        showPaymentPasswordDialog(
                password -> submitWithdrawOrderWithPassword(amount, account, password));
    }

    /**
     * Checked again because the password may be entered after another submission has started.
     * account.type is sent under two keys, along with the account id, password and a new
     * idempotency key.
     */
    private void submitWithdrawOrderWithPassword(
            String amount,
            WithdrawAccount account,
            String password) {
        if (submitting) {
            return;
        }
        submitting = true;
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), amount);
            body.put(
                    StringDecoder.decodeString("").intern(),
                    account.accountId);
            body.put(StringDecoder.decodeString("").intern(), account.type);
            body.put(StringDecoder.decodeString("").intern(), account.type);
            body.put(StringDecoder.decodeString("").intern(), password);
            body.put(
                    StringDecoder.decodeString("").intern(),
                    nextIdempotencyKey(StringDecoder.decodeString("").intern()));
        } catch (Exception ignored) {
        }
        GatNativeChat.request(
                this,
                StringDecoder.decodeString("").intern(),
                body,
                (ok, message, payload) -> {
                    submitting = false;
                    if (!ok) {
                        String error = !TextUtils.isEmpty(message)
                                ? GatUserMessage.forDisplay(
                                        message,
                                        StringDecoder.decodeString("").intern())
                                : StringDecoder.decodeString("").intern();
                        showModal(
                                StringDecoder.decodeString("").intern(),
                                error);
                        return;
                    }
                    if (withdrawAmountInput != null) {
                        withdrawAmountInput.setText("");
                    }
                    // On success, both flags are reset so the config reload runs and the shown
                    // balance reflects the withdrawal; then the finance chat opens.
                    configLoaded = false;
                    configLoading = false;
                    if (content != null) {
                        loadRechargeWithdrawConfig(content.getContext());
                    }
                    openFinanceChat(payload);
                });
    }

    /**
     * The admin id is read from a nested object in the reply. A missing or non-positive id shows a
     * modal; otherwise a private chat opens with that id, its display uid and a name that has a
     * fixed fallback.
     */
    private void openFinanceChat(JSONObject payload) {
        JSONObject context = payload == null
                ? null
                : payload.optJSONObject(StringDecoder.decodeString("").intern());
        long adminId = context == null
                ? 0L
                : context.optLong(StringDecoder.decodeString("").intern(), 0L);
        if (adminId <= 0L) {
            showModal(
                    "",
                    StringDecoder.decodeString("").intern());
            return;
        }
        GatNativeChat.openPrivate(
                this,
                adminId,
                GatDisplayUid.value(context.optString(StringDecoder.decodeString("").intern())),
                context.optString(
                        StringDecoder.decodeString("").intern(),
                        StringDecoder.decodeString("").intern()),
                "");
    }

    /**
     * An out-of-range type falls back to the TYPE_BANK entry instead of throwing.
     */
    private WithdrawAccount accountForType(int type) {
        return type >= 0 && type < withdrawAccounts.length
                ? withdrawAccounts[type]
                : withdrawAccounts[TYPE_BANK];
    }

    /**
     * Setting withdrawableBalance to null before the request makes the balance show its loading
     * label. The request body names one config kind for recharge mode and another for withdrawal.
     */
    private void loadRechargeWithdrawConfig(Context context) {
        if (configLoaded || configLoading) {
            return;
        }
        configLoading = true;
        int generation = ++configGeneration;
        withdrawableBalance = null;
        updateWithdrawalSummary();
        JSONObject body = new JSONObject();
        try {
            body.put(
                    StringDecoder.decodeString("").intern(),
                    rechargeMode ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        } catch (Exception ignored) {
        }
        GatNativeChat.request(
                this,
                StringDecoder.decodeString("").intern(),
                body,
                (ok, message, payload) -> {
                    // Ignore responses from superseded requests
                    if (generation != configGeneration) {
                        // Stale replies return before touching configLoading, so a newer in-flight
                        // request keeps its flag.
                        return;
                    }
                    configLoading = false;
                    // A failure leaves withdrawableBalance empty, which shows the failure label
                    // and enables tap-to-retry on the balance.
                    if (!ok || payload == null) {
                        withdrawableBalance = "";
                        updateWithdrawalSummary();
                        return;
                    }
                    applyConfig(payload);
                    configLoaded = true;
                    // The config is applied even after the view is gone, but the rebuild is
                    // skipped then.
                    if (content == null || fragmentView == null) {
                        return;
                    }
                    // The rebuild replaces the EditText, so focus and caret are captured first and
                    // restored on the new input. The caret is clamped to the restored length: a
                    // caret at 5 on a 3-character text lands at 3.
                    boolean restoreInput = withdrawAmountInput != null
                            && withdrawAmountInput.hasFocus();
                    int selection = restoreInput ? withdrawAmountInput.getSelectionStart() : 0;
                    renderCurrentState(context);
                    if (restoreInput && withdrawAmountInput != null) {
                        withdrawAmountInput.requestFocus();
                        withdrawAmountInput.setSelection(
                                Math.max(0, Math.min(selection, withdrawAmountInput.length())));
                    }
                });
    }

    /**
     * Clearing status and name first makes the row show its empty-state label and makes
     * openWalletRealName ignore taps until the reply arrives.
     */
    private void loadWalletRealName() {
        int generation = ++realNameGeneration;
        realNameStatus = "";
        walletRealName = "";
        updateWithdrawalSummary();
        GatNativeChat.request(
                this,
                StringDecoder.decodeString("").intern(),
                null,
                (ok, message, payload) -> {
                    if (generation != realNameGeneration) {
                        return;
                    }
                    // Starts from a default status, which is kept unless the reply is accepted.
                    realNameStatus = StringDecoder.decodeString("").intern();
                    // Accepted only when the reply's user id equals the logged-in client user id.
                    // The status comes from one key, with a second key as fallback. One status
                    // counts only with a non-empty name; three others count regardless. The page
                    // is updated in place without a rebuild.
                    if (ok
                            && payload != null
                            && payload.optLong(StringDecoder.decodeString("").intern())
                                    == UserConfig.getInstance(currentAccount).getClientUserId()) {
                        String fallbackStatus =
                                payload.optString(StringDecoder.decodeString("").intern(), "");
                        String status = payload.optString(
                                StringDecoder.decodeString("").intern(),
                                fallbackStatus).trim();
                        String name =
                                payload.optString(
                                        StringDecoder.decodeString("").intern(),
                                        "").trim();
                        if ((StringDecoder.decodeString("").intern().equals(status)
                                        && !name.isEmpty())
                                || StringDecoder.decodeString("").intern().equals(status)
                                || StringDecoder.decodeString("").intern().equals(status)
                                || StringDecoder.decodeString("").intern().equals(status)) {
                            realNameStatus = status;
                            walletRealName = name;
                        }
                    }
                    updateWithdrawalSummary();
                });
    }

    /**
     * Maps five status values to the labels shown on the real-name row; every other value,
     * including empty, gets a default label.
     */
    static String realNameEntryLabel(String status) {
        if (StringDecoder.decodeString("").intern().equals(status)) {
            return StringDecoder.decodeString("").intern();
        }
        if (StringDecoder.decodeString("").intern().equals(status)) {
            return StringDecoder.decodeString("").intern();
        }
        if (StringDecoder.decodeString("").intern().equals(status)) {
            return StringDecoder.decodeString("").intern();
        }
        if (StringDecoder.decodeString("").intern().equals(status)) {
            return StringDecoder.decodeString("").intern();
        }
        if (StringDecoder.decodeString("").intern().equals(status)) {
            return StringDecoder.decodeString("").intern();
        }
        return StringDecoder.decodeString("").intern();
    }

    /**
     * The minimum recharge comes from the top level, then from a nested object, then from a fixed
     * fallback. If all three are empty, the previous text is kept. Accounts are applied first from
     * an object keyed by type, then from a list in order, so later list entries win for any field
     * they fill.
     */
    private void applyConfig(JSONObject config) {
        withdrawableBalance = withdrawableAmount(config);

        JSONObject rechargeAmount = config.optJSONObject(
                StringDecoder.decodeString("").intern());
        String minRechargeKey = StringDecoder.decodeString("").intern();
        String minRecharge = firstNonEmpty(
                config.optString(minRechargeKey, ""),
                rechargeAmount == null
                        ? ""
                        : rechargeAmount.optString(minRechargeKey, ""),
                StringDecoder.decodeString("").intern());
        if (minRecharge.length() > 0) {
            minRechargeText = StringDecoder.decodeString("").intern()
                    + trimAmountSuffix(minRecharge)
                    + StringDecoder.decodeString("").intern();
        }

        JSONObject accounts = config.optJSONObject(
                StringDecoder.decodeString("").intern());
        if (accounts != null) {
            applyAccount(
                    accounts.optJSONObject(StringDecoder.decodeString("").intern()),
                    TYPE_ALIPAY);
            applyAccount(
                    accounts.optJSONObject(StringDecoder.decodeString("").intern()),
                    TYPE_WECHAT);
            applyAccount(
                    accounts.optJSONObject(StringDecoder.decodeString("").intern()),
                    TYPE_BANK);
            applyAccount(
                    accounts.optJSONObject(StringDecoder.decodeString("").intern()),
                    TYPE_USDT);
        }

        JSONArray list = config.optJSONArray(
                StringDecoder.decodeString("").intern());
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.optJSONObject(i);
            if (account == null) {
                continue;
            }
            int type = typeFromKey(account.optString(
                    StringDecoder.decodeString("").intern()));
            applyAccount(account, type);
        }
    }

    /**
     * Each field is overwritten only by a non-empty value, so a reply missing a field keeps what
     * an earlier reply set. For one account type with no account value, the TRC address is copied
     * in.
     */
    private void applyAccount(JSONObject json, int type) {
        if (json == null) {
            return;
        }
        WithdrawAccount account = withdrawAccounts[type];
        account.accountId = opt(json, StringDecoder.decodeString("").intern(), account.accountId);
        account.realName = opt(json, StringDecoder.decodeString("").intern(), account.realName);
        account.account = opt(json, StringDecoder.decodeString("").intern(), account.account);
        account.nickname = opt(json, StringDecoder.decodeString("").intern(), account.nickname);
        account.bankName = opt(json, StringDecoder.decodeString("").intern(), account.bankName);
        account.trcAddress = opt(json, StringDecoder.decodeString("").intern(), account.trcAddress);
        if (account.type.equals(StringDecoder.decodeString("").intern())
                && TextUtils.isEmpty(account.account)) {
            account.account = account.trcAddress;
        }
    }

    private String opt(JSONObject json, String key, String fallback) {
        String value = json.optString(key, "");
        return value.length() > 0 ? value : fallback;
    }

    /**
     * Each view is null-checked because only some of them exist for a given mode and overlay
     * state. The balance label picks one text while loading (null), another after failure (empty),
     * and a prefix plus the amount otherwise.
     */
    private void updateWithdrawalSummary() {
        if (withdrawableBalanceView != null) {
            withdrawableBalanceView.setText(withdrawableBalance == null
                    ? StringDecoder.decodeString("").intern()
                    : withdrawableBalance.isEmpty()
                            ? StringDecoder.decodeString("").intern()
                            : StringDecoder.decodeString("").intern() + withdrawableBalance);
            fitTextWidth(withdrawableBalanceView, 904f);
        }
        if (realNameStatusView != null) {
            realNameStatusView.setText(realNameEntryLabel(realNameStatus));
        }
        if (withdrawRealNameView != null) {
            withdrawRealNameView.setText(withdrawRealNameLabel(realNameStatus, walletRealName));
        }
        if (identityNameView != null) {
            identityNameView.setText(StringDecoder.decodeString("").intern()
                    + (walletRealName.isEmpty()
                            ? StringDecoder.decodeString("").intern()
                    : walletRealName));
            fitTextWidth(identityNameView, 890f);
        }
        if (identityStatusView != null) {
            identityStatusView.setText(StringDecoder.decodeString("").intern()
                    + (StringDecoder.decodeString("").intern().equals(realNameStatus)
                            ? StringDecoder.decodeString("").intern()
                            : StringDecoder.decodeString("").intern().equals(realNameStatus)
                                    ? StringDecoder.decodeString("").intern()
                                    : withdrawRealNameLabel(realNameStatus, "")));
        }
    }

    /**
     * Returns the third value even when it is empty.
     */
    private String firstNonEmpty(String first, String second, String third) {
        if (!TextUtils.isEmpty(first)) {
            return first;
        }
        if (!TextUtils.isEmpty(second)) {
            return second;
        }
        return third;
    }

    /**
     * Drops the last three characters when the value ends with a fixed suffix, so the suffix can
     * be re-added in minRechargeText.
     */
    private String trimAmountSuffix(String value) {
        return value.endsWith(StringDecoder.decodeString("").intern())
                ? value.substring(0, value.length() - 3)
                : value;
    }

    /**
     * Always three labels, the first being the real-name label. TYPE_ALIPAY and any unmatched type
     * use the last set. They must line up with withdrawAccountValues entry by entry.
     */
    private String[] withdrawAccountLabels() {
        String realNameLabel = StringDecoder.decodeString("").intern();
        if (currentType == TYPE_WECHAT) {
            return new String[] {
                    realNameLabel,
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern()
            };
        }
        if (currentType == TYPE_BANK) {
            return new String[] {
                    realNameLabel,
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern()
            };
        }
        if (currentType == TYPE_USDT) {
            return new String[] {
                    realNameLabel,
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern()
            };
        }
        return new String[] {
                realNameLabel,
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern()
        };
    }

    /**
     * The bank type shows bank name then account. USDT shows the TRC address, falling back to the
     * account, then a fixed value. The other types show account then nickname.
     */
    private String[] withdrawAccountValues(WithdrawAccount account) {
        String realName = withdrawRealNameLabel(realNameStatus, walletRealName);
        if (currentType == TYPE_BANK) {
            return new String[] {
                    realName,
                    account.bankName,
                    account.account
            };
        }
        if (currentType == TYPE_USDT) {
            return new String[] {
                    realName,
                    firstNonEmpty(
                            account.trcAddress,
                            account.account,
                            ""),
                    StringDecoder.decodeString("").intern()
            };
        }
        return new String[] {realName, account.account, account.nickname};
    }

    /**
     * In recharge mode, one placeholder text becomes minRechargeText and every other text is shown
     * as is. In withdrawal mode, placeholder values are swapped for the current real-name label or
     * the selected account's fields.
     */
    private String resolveTextValue(TextSpec spec) {
        String value = spec.text;
        if (rechargeMode && StringDecoder.decodeString("").intern().equals(value)) {
            return minRechargeText;
        }
        if (rechargeMode) {
            return value;
        }

        WithdrawAccount account = accountForType(currentType);
        if (StringDecoder.decodeString("").intern().equals(value)) {
            return withdrawRealNameLabel(realNameStatus, walletRealName);
        }
        if (StringDecoder.decodeString("").intern().equals(value)
                || StringDecoder.decodeString("").intern().equals(value)) {
            return account.account;
        }
        if (StringDecoder.decodeString("").intern().equals(value)) {
            return account.nickname;
        }
        if (StringDecoder.decodeString("").intern().equals(value)) {
            return account.bankName;
        }
        return value;
    }

    /**
     * The scale is reset before measuring so repeated calls see the natural width. Text that is
     * too wide is squeezed horizontally: a limit of 904 units is about 904px at density 3 and
     * scale 1, so a 1000px text gets a scale of about 0.904.
     */
    private void fitTextWidth(TextView textView, float maxWidthDp) {
        textView.setTextScaleX(1f);
        float width = textView.getPaint().measureText(textView.getText().toString());
        float maxWidth = AndroidUtilities.dp(scaledDp(maxWidthDp));
        if (width > maxWidth) {
            textView.setTextScaleX(maxWidth / width);
        }
    }

    private String displayAccountValue(String value) {
        return TextUtils.isEmpty(value)
                ? StringDecoder.decodeString("").intern()
                : value;
    }

    /**
     * Returns an empty string for a missing input. Otherwise two fixed substrings are removed and
     * the result is trimmed before sending.
     */
    private String amountText(EditText input) {
        if (input == null || input.getText() == null) {
            return "";
        }
        return input.getText().toString()
                .replace(StringDecoder.decodeString("").intern(), "")
                .replace(StringDecoder.decodeString("").intern(), "")
                .trim();
    }

    /**
     * Combines the prefix with the wall-clock millisecond time and System.nanoTime, so each
     * submission tap builds a new key.
     */
    private String nextIdempotencyKey(String prefix) {
        return prefix + "" + System.currentTimeMillis() + "" + System.nanoTime();
    }

    private int logoResourceForType() {
        if (currentType == TYPE_ALIPAY) {
            return R.drawable.im_bind_alipay_icon;
        }
        if (currentType == TYPE_WECHAT) {
            return R.drawable.im_bind_wechat_icon;
        }
        if (currentType == TYPE_USDT) {
            return R.drawable.im_bind_usdt_icon;
        }
        return R.drawable.im_bind_bank_icon;
    }

    /**
     * Returns an empty string unless the trimmed value fully matches a fixed pattern. A matching
     * value is printed with two decimals: for example, 12.5 would become 12.50, and 7 would become
     * 7.00.
     */
    static String withdrawableAmount(JSONObject config) {
        String value = config.optString(
                StringDecoder.decodeString("").intern(),
                "").trim();
        if (!value.matches(StringDecoder.decodeString("").intern())) {
            return "";
        }
        return new BigDecimal(value).setScale(2).toPlainString();
    }

    /**
     * For the verified status, returns the trimmed name, or a default label when the name is
     * blank. Three other statuses get their own labels, one more gets the default, and every
     * remaining value gets a final label.
     */
    static String withdrawRealNameLabel(String status, String name) {
        boolean verified = StringDecoder.decodeString("").intern().equals(status);
        String defaultLabel = StringDecoder.decodeString("").intern();
        if (verified) {
            return name == null || name.trim().isEmpty()
                    ? defaultLabel
                    : name.trim();
        }
        if (StringDecoder.decodeString("").intern().equals(status)) {
            return StringDecoder.decodeString("").intern();
        }
        if (StringDecoder.decodeString("").intern().equals(status)) {
            return StringDecoder.decodeString("").intern();
        }
        if (StringDecoder.decodeString("").intern().equals(status)) {
            return StringDecoder.decodeString("").intern();
        }
        if (StringDecoder.decodeString("").intern().equals(status)) {
            return defaultLabel;
        }
        return StringDecoder.decodeString("").intern();
    }

    /**
     * Does nothing once the fragment has no parent activity, since the dialog builder needs one.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * The entered password is handed to the callback, which runs submitWithdrawOrderWithPassword.
     */
    private void showPaymentPasswordDialog(PasswordCallback callback) {
        if (getParentActivity() == null) {
            return;
        }
        GatPaymentPasswordDialog dialog = new GatPaymentPasswordDialog(
                getParentActivity(),
                callback::onSubmit,
                null);
        showDialog(dialog);
    }

    private interface PasswordCallback {
        void onSubmit(String password);
    }

    /**
     * Throws outside debug builds. It must be called before the fragment is shown, because it
     * presets the fields that rendering reads. Setting qaPreview and configLoaded keeps onResume
     * and submit away from the network. The mode string chooses the tab, the status, the preview
     * name and whether the overlay opens. Every account gets the same preview account and
     * nickname.
     */
    public GatRechargeWithdrawActivity setWithdrawalPreviewForQa(String mode) {
        if (!BuildVars.DEBUG_VERSION) {
            throw new IllegalStateException(
                    StringDecoder.decodeString("").intern());
        }
        setInitialModeForQa(StringDecoder.decodeString("").intern().equals(mode)
                ? MODE_WITHDRAW_WECHAT
                : MODE_WITHDRAW_ALIPAY);
        qaPreview = true;
        configLoaded = true;
        withdrawableBalance =
                StringDecoder.decodeString("").intern();
        walletRealName = StringDecoder.decodeString("").intern();
        String statusPreview = StringDecoder.decodeString("").intern();
        realNameStatus = statusPreview.equals(mode)
                ? statusPreview
                : StringDecoder.decodeString("").intern();
        boolean identityPreview = StringDecoder.decodeString("")
                .intern().equals(mode);
        String namePreview = StringDecoder.decodeString("").intern();
        identityVisible = identityPreview
                || statusPreview.equals(mode)
                || namePreview.equals(mode);
        if (namePreview.equals(mode)) {
            walletRealName = StringDecoder.decodeString("").intern();
        }
        for (WithdrawAccount account : withdrawAccounts) {
            account.account = StringDecoder.decodeString("").intern();
            account.nickname = StringDecoder.decodeString("").intern();
        }
        return this;
    }

    /**
     * Used by every constructor; it sets fields only and does not re-render. Recharge mode also
     * starts with TYPE_ALIPAY selected.
     */
    public GatRechargeWithdrawActivity setInitialModeForQa(int mode) {
        rechargeMode = mode == MODE_RECHARGE;
        switch (mode) {
            case MODE_RECHARGE:
            case MODE_WITHDRAW_ALIPAY:
                currentType = TYPE_ALIPAY;
                break;
            case MODE_WITHDRAW_WECHAT:
                currentType = TYPE_WECHAT;
                break;
            case MODE_WITHDRAW_USDT:
                currentType = TYPE_USDT;
                break;
            case MODE_WITHDRAW_BANK:
            default:
                currentType = TYPE_BANK;
                break;
        }
        return this;
    }

    @Override
    public String toString() {
        return StringDecoder.decodeString("")
                .intern();
    }

    /**
     * Parsed manifest. find does a linear search and returns the first state whose id matches, or
     * null.
     */
    private static class PageManifest {
        final List<StateSpec> states = new ArrayList<>();

        StateSpec find(String id) {
            for (StateSpec state : states) {
                if (id.equals(state.id)) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * One page layout: the image slices and the text specs, each in source-canvas coordinates.
     */
    private static class StateSpec {
        String id;
        String mode;
        String type;
        final List<SliceSpec> slices = new ArrayList<>();
        final List<TextSpec> texts = new ArrayList<>();
    }

    /**
     * An image placed on the canvas. A resId of 0 means no drawable matched; action and tabType
     * drive bindAction and the tab handling.
     */
    private static class SliceSpec {
        String id;
        int resId;
        String role;
        String action;
        String tabType;
        RectSpec rect = new RectSpec();
    }

    /**
     * A text or input placed on the canvas. fontSizePx is in source units and goes through
     * scaledDp.
     */
    private static class TextSpec {
        String id;
        String text;
        String action;
        String tabType;
        String fontWeight;
        float fontSizePx;
        int color;
        RectSpec rect = new RectSpec();
    }

    /**
     * Position and size in source units from the top-left corner of the 1125-wide canvas.
     */
    private static class RectSpec {
        float x;
        float y;
        float w;
        float h;
    }

    /**
     * Payout account data for one type. Every field except type is rewritten by applyAccount and
     * the QA preview.
     */
    private static class WithdrawAccount {
        String accountId;
        final String type;
        String realName;
        String account;
        String nickname;
        String bankName;
        String trcAddress;

        WithdrawAccount(
                String accountId,
                String type,
                String realName,
                String account,
                String nickname,
                String bankName,
                String trcAddress) {
            this.accountId = accountId;
            this.type = type;
            this.realName = realName;
            this.account = account;
            this.nickname = nickname;
            this.bankName = bankName;
            this.trcAddress = trcAddress;
        }
    }
}
