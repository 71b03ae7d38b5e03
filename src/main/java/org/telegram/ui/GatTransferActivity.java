/*
 * Drives a money-transfer screen that works in four modes: a form for entering and sending a
 * transfer, an incoming or outgoing chat card, and a receipt-style detail page. createView
 * computes a scale factor from a 375 dp design width and draws the chosen mode into a fixed-height
 * scrolling layer. Any later response calls rebuild, which clears that layer and redraws it from
 * the fields. In the form, a config request may fill the balance and target, and submit validates
 * the amount and asks for a payment password before GatFundsRecovery.pay runs. The result fills
 * the shared TransferOrder and then either goes to the completion delegate or opens the outgoing
 * chat view. In detail mode a bill is fetched by order id and checked before it is applied; the
 * setters only store fields, so they take effect only when called before createView.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.He4c3443d;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatPaymentPasswordDialog;
import org.telegram.ui.Components.LayoutHelper;

public class GatTransferActivity extends BaseFragment {
    /**
     * Mode values choose which layout createView and rebuild draw. Any value other than 1, 2 or 3
     * falls through to the form branch.
     */
    public static final int MODE_FORM = 0;
    public static final int MODE_CHAT_LEFT = 1;
    public static final int MODE_CHAT_RIGHT = 2;
    public static final int MODE_DETAIL = 3;

    /**
     * Design width in dp. scaleFactor is the real screen width in dp divided by this value, so
     * every design coordinate stretches to fill the screen width.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Height of the scrolling content in design dp. It is scaled once in createView, so a screen
     * taller than the scaled height leaves blank space below it and a shorter one scrolls.
     */
    private static final int CONTENT_HEIGHT_DP = 812;

    /**
     * Carries the config and bill-detail requests. Its callbacks set the loading flags back and
     * trigger rebuild.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Stays 1 until updateScaleFactor runs at the start of createView. For example, a 411 dp wide
     * screen gives 411 / 375 ≈ 1.096.
     */
    private float scaleFactor = 1f;
    private FrameLayout content;
    private int mode = MODE_FORM;
    private String targetUserId = He4c3443d._se_v1("").intern();
    private String targetName = He4c3443d._se_v1("").intern();
    /**
     * Raw amount text as typed or restored. It is kept in sync by the amount watcher and replaced
     * by the normalized value when a transfer is submitted.
     */
    private String transferAmount = "";
    private String transferMemo = "";
    /**
     * Copy of the memo taken at submit time, so edits made while the password dialog is open do
     * not change what was sent.
     */
    private String submittedTransferMemo = "";
    private String walletBalance = He4c3443d._se_v1("").intern();
    private String detailError = "";
    /**
     * Set while the config request is pending, so a second createView or rebuild does not start a
     * duplicate request.
     */
    private boolean loading;
    /**
     * Blocks a second submit while one is in flight. It is cleared when the parent activity is
     * gone, when the dialog is cancelled, when the password is empty, when there is no
     * fundsRecovery, or when handleTransferResult runs.
     */
    private boolean submitting;
    private boolean detailLoading;
    /**
     * Set by applyBillDetail so loadTransferDetail does not fetch again after a bill has been
     * applied, including one passed in by presentGroupDetail.
     */
    private boolean detailLoaded;
    /**
     * When true, target fields returned by the config request do not overwrite the target given by
     * the caller or by a restored transfer.
     */
    private boolean explicitTarget;
    /**
     * Marks a preview built through the QA setters. It skips both network loads and the creation
     * of fundsRecovery, so the payment path stops in confirmTransfer.
     */
    private boolean readOnlyQaPreview;
    private EditText amountInput;
    private EditText memoInput;
    private TextView totalAmountText;
    /**
     * Created lazily by currentOrder. The same object reference is handed to the detail and chat
     * fragments opened from here, so field changes made later show in both.
     */
    private TransferOrder order;
    /**
     * Exists only for a live form-mode screen. In every other case it stays null and
     * confirmTransfer ends the submit without paying.
     */
    private GatFundsRecovery fundsRecovery;
    private GatFundsRecovery.CardPermission financialCardPermission;
    /**
     * When set, a successful transfer is reported here and the screen closes instead of opening
     * the outgoing chat view. Whether it is null also changes one argument passed to
     * GatFundsRecovery.
     */
    private TransferCompletionDelegate transferCompletionDelegate;

    /**
     * Receives the fields of the completed TransferOrder. Any field the payment response lacked
     * still holds the default or an earlier value.
     */
    public interface TransferCompletionDelegate {
        void onTransferCompleted(String orderId, String amount, String amountDisplay,
                                 String targetUserId, String targetName, String memo,
                                 String time, String status);
    }

    public GatTransferActivity() {
    }

    /**
     * Sets the mode before createView reads it. currentOrder also uses it to choose the defaults
     * of a lazily built order.
     */
    public GatTransferActivity(int mode) {
        this.mode = mode;
    }

    /**
     * An empty userId or nickname is ignored, so the previous value stays. Any non-empty value
     * marks the target as explicit, which stops the config response from replacing it.
     */
    public GatTransferActivity setTarget(String userId, String nickname) {
        if (!TextUtils.isEmpty(userId)) {
            this.targetUserId = userId;
            explicitTarget = true;
        }
        if (!TextUtils.isEmpty(nickname)) {
            this.targetName = nickname;
            explicitTarget = true;
        }
        return this;
    }

    public GatTransferActivity setFinancialCardPermission(GatFundsRecovery.CardPermission permission) {
        financialCardPermission = permission;
        return this;
    }

    public GatTransferActivity setTransferCompletionDelegate(TransferCompletionDelegate delegate) {
        transferCompletionDelegate = delegate;
        return this;
    }

    /**
     * Must run before createView, because the mode is read only there and in rebuild. The
     * read-only flag then disables loads and payments for this instance.
     */
    public GatTransferActivity setInitialModeForQa(int mode) {
        this.mode = mode;
        this.readOnlyQaPreview = true;
        return this;
    }

    /**
     * A null detail only sets the error text. Otherwise applyBillDetail fills the order and sets
     * detailLoaded, so the detail page shows it without fetching.
     */
    public GatTransferActivity setBillDetailForQa(JSONObject detail) {
        readOnlyQaPreview = true;
        if (detail == null) {
            detailError = He4c3443d._se_v1("").intern();
        } else {
            applyBillDetail(detail);
        }
        return this;
    }

    /**
     * Fills only the non-empty arguments into the current order, and mirrors the amount and target
     * into the form fields. Call it after the mode is final, because currentOrder builds its
     * defaults from the mode on first use.
     */
    public GatTransferActivity setTransferSnapshot(String orderId, String amount, String userId,
                                                   String name, String time, String status) {
        TransferOrder item = currentOrder();
        if (!TextUtils.isEmpty(orderId)) item.orderId = orderId;
        if (!TextUtils.isEmpty(amount)) {
            String original = He4c3443d._se_v1("").intern();
            String replacement = He4c3443d._se_v1("").intern();
            // amountDisplay keeps the text with one constant swapped for another. amount is that
            // same text with the replacement removed and trimmed, and it is also copied into
            // transferAmount.
            item.amountDisplay = amount.replace(original, replacement);
            item.amount = item.amountDisplay.replace(replacement, "").trim();
            transferAmount = item.amount;
        }
        if (!TextUtils.isEmpty(userId)) {
            item.targetUserId = userId;
            targetUserId = userId;
            explicitTarget = true;
        }
        if (!TextUtils.isEmpty(name)) {
            item.targetName = name;
            targetName = name;
            explicitTarget = true;
        }
        if (!TextUtils.isEmpty(time)) item.time = time;
        if (!TextUtils.isEmpty(status)) item.status = status;
        order = item;
        return this;
    }

    @Override
    public View createView(Context context) {
        // The action bar is not added, because the renderer slices include their own header and
        // back control.
        actionBar.setAddToContainer(false);
        // Has to run before any scaleDp call below, including the content height, or everything
        // would be laid out at a factor of 1.
        updateScaleFactor();

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setClipChildren(false);
        root.setClipToPadding(false);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        scrollView.setClipChildren(false);
        scrollView.setClipToPadding(false);
        root.addView(scrollView, LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        content = new FrameLayout(context);
        content.setClipChildren(false);
        content.setClipToPadding(false);
        // The content gets a fixed scaled height rather than wrapping its children, because the
        // children are placed at absolute positions.
        scrollView.addView(content, LayoutHelper.createScroll(
            LayoutHelper.MATCH_PARENT, scaleDp(CONTENT_HEIGHT_DP), Gravity.TOP));

        // Same dispatch as rebuild, so the first draw and every redraw pick the same builder for a
        // mode.
        if (mode == MODE_CHAT_LEFT) {
            buildChatState(context, false);
        } else if (mode == MODE_CHAT_RIGHT) {
            buildChatState(context, true);
        } else if (mode == MODE_DETAIL) {
            buildDetail(context);
        } else {
            buildForm(context);
        }

        fragmentView = root;
        // Only a live form gets payment recovery. restoreOriginalTransfer may refill the form from
        // a preserved request and rebuild, which is why it runs after content exists.
        if (!readOnlyQaPreview && mode == MODE_FORM) {
            // parseRecoveryDialogId turns targetUserId into a number, or 0 when it is not numeric.
            // The fifth argument is empty when no completion delegate is set and a constant
            // otherwise.
            fundsRecovery = new GatFundsRecovery(currentAccount,
                He4c3443d._se_v1("").intern(), parseRecoveryDialogId(), "",
                transferCompletionDelegate == null ? "" : He4c3443d._se_v1("").intern(),
                financialCardPermission);
            restoreOriginalTransfer();
        }
        // Each load checks the mode itself, so at most one of these two calls starts a request.
        loadTransferConfig(context);
        loadTransferDetail(context);
        return fragmentView;
    }

    /**
     * Draws renderer state 1 and binds its slice 4 to back, slice 3 to the detail page and slice 6
     * to submit. Text and inputs are placed in px units on a grid three times the dp design (1125
     * across is 3 × 375), the same ratio buildDetail and fitDetailValue undo by dividing by 3.
     */
    private void buildForm(Context context) {
        content.setBackgroundColor(0xFFEDEDED);
        java.util.List<GatSliceStateRenderer.RenderedSlice> controls =
            GatSliceStateRenderer.drawTransferState(content, context, 1, false);
        bindSlice(controls, 4, this::finishFragment);
        bindSlice(controls, 3, () -> presentTransferDetail(context));
        bindSlice(controls, 6, () -> submitTransfer(context));

        addSafeTextPx(context, He4c3443d._se_v1("").intern(), 0, 184,
            1125, 116, 16, 0xFF000000, true,
            Gravity.CENTER, false);
        addSafeTextPx(context, He4c3443d._se_v1("").intern(), 877, 203, 200, 75,
            12, 0xFF000000, true, Gravity.CENTER, false);
        addTransferTargetPill(context);

        addSafeTextPx(context, He4c3443d._se_v1("").intern(), 160, 540, 310, 180,
            16, 0xFF000000, true, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
        addAmountInputPx(context, 560, 540, 395, 180);
        addSafeTextPx(context, He4c3443d._se_v1("").intern(), 160, 705, 310, 180,
            16, 0xFF000000, true, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
        addMemoInputPx(context, 500, 705, 455, 180);
        // Kept in a field so the amount watcher can update the total label while the user types.
        totalAmountText = addSafeTextPx(context, displayAmount(transferAmount), 240, 885, 645,
            330, 40, 0xFF000000, true, Gravity.CENTER, false);
        addTextPx(context, He4c3443d._se_v1("").intern(), 356, 1288, 395, 116,
            24, 0xFFFFFFFF, true, Gravity.CENTER, false);
        // An extra tap area around the submit label, which is added last so it sits above the
        // label.
        GatSliceStateRenderer.addClickPx(content, 330, 1238, 470, 210,
            () -> submitTransfer(context));
    }

    /**
     * Draws renderer state 3 for an outgoing transfer or state 2 for an incoming one. The slice
     * that opens the detail page is 11 for outgoing and 13 for incoming. The card text is then
     * placed at the positions for that side.
     */
    private void buildChatState(Context context, boolean outgoing) {
        content.setBackgroundColor(0xFFEDEDED);
        TransferOrder item = currentOrder();
        java.util.List<GatSliceStateRenderer.RenderedSlice> controls =
            GatSliceStateRenderer.drawTransferState(content, context,
                outgoing ? 3 : 2, false);
        bindSlice(controls, 4, this::finishFragment);
        bindSlice(controls, outgoing ? 11 : 13,
            () -> presentTransferDetail(context));

        if (outgoing) {
            // The outgoing header shows the order's target name. The incoming header uses fixed
            // text instead.
            addTextPx(context, item.targetName, 510, 205, 92, 46,
                16, 0xFF000000, true, Gravity.CENTER, false);
            addTextPx(context, He4c3443d._se_v1("").intern(), 472, 266, 167, 39,
                12, 0xFF7B7B7B, true, Gravity.CENTER, false);

            addTextPx(context, item.displayAmount(), 549, 743, 182, 38,
                16, 0xFFFFFFFF, true, Gravity.CENTER, false);
            addTextPx(context, item.statusText(), 548, 820, 141, 33,
                12, 0xFFFFFFFF, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);

            addTextPx(context, He4c3443d._se_v1("").intern(), 409, 881, 106, 34,
                12, 0xFFAC6500, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);

            // shortTime falls back to a constant when the stored time is shorter than 16
            // characters.
            addTextPx(context, item.shortTime(), 705, 894, 75, 22,
                10, 0xFFFFFFFF, false, Gravity.CENTER_VERTICAL | Gravity.RIGHT, false);

            addTextPx(context, He4c3443d._se_v1("").intern(), 557, 952, 118, 29,
                10, 0xFF585858, false, Gravity.CENTER, false);
        } else {
            addTextPx(context, He4c3443d._se_v1("").intern(), 512, 210, 93, 45,
                16, 0xFF000000, true, Gravity.CENTER, false);
            addTextPx(context, He4c3443d._se_v1("").intern(), 476, 271, 167, 39,
                12, 0xFF7B7B7B, true, Gravity.CENTER, false);

            addTextPx(context, item.displayAmount(), 443, 412, 182, 38,
                16, 0xFFFFFFFF, true, Gravity.CENTER, false);
            addTextPx(context, item.statusText(), 442, 489, 141, 33,
                12, 0xFFFFFFFF, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);

            addTextPx(context, He4c3443d._se_v1("").intern(), 303, 550, 106, 34,
                12, 0xFFAC6500, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);

            addTextPx(context, item.shortTime(), 599, 563, 75, 22,
                10, 0xFFFFFFFF, false, Gravity.CENTER_VERTICAL | Gravity.RIGHT, false);

            addTextPx(context, He4c3443d._se_v1("").intern(), 431, 638, 118, 29,
                10, 0xFF585858, false, Gravity.CENTER, false);
        }

    }

    /**
     * Draws renderer state 4 with back on slice 3, unlike the form's slice 4. It then moves some
     * slices to fixed design-dp positions and lays out the receipt text with font sizes in sp.
     */
    private void buildDetail(Context context) {
        TransferOrder item = currentOrder();
        content.setBackgroundColor(0xFFFFFFFF);
        java.util.List<GatSliceStateRenderer.RenderedSlice> controls =
            GatSliceStateRenderer.drawTransferState(content, context, 4, false);
        bindSlice(controls, 3, this::finishFragment);
        View tableFrame = null;
        for (GatSliceStateRenderer.RenderedSlice slice : controls) {
            if (slice.index == 9) {
                // The status icon shows only when no request is pending, no error is set and the
                // status equals one constant. INVISIBLE keeps its space, so the rows below it do
                // not move.
                boolean showIcon = !detailLoading && TextUtils.isEmpty(detailError)
                    && He4c3443d._se_v1("").intern().equals(item.status);
                slice.view.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
                slice.view.setLayoutParams(LayoutHelper.createFrame(
                    scaleDp(69.333336f), scaleDp(69.333336f),
                    Gravity.TOP | Gravity.LEFT, scaleDp(152.66667f),
                    scaleDp(138f), 0, 0));
            } else if (slice.index == 4) {
                // The table frame is kept so the layout listener below can grow it when the order
                // number wraps.
                tableFrame = slice.view;
                slice.view.setLayoutParams(LayoutHelper.createFrame(
                    scaleDp(327f), scaleDp(155f), Gravity.TOP | Gravity.LEFT,
                    scaleDp(30.666666f), scaleDp(332f), 0, 0));
            } else if (slice.index == 5 || slice.index == 6) {
                // Two divider lines at 1128/3 = 376 and 1311/3 = 437 design dp, which turns the px
                // grid into dp.
                slice.view.setLayoutParams(LayoutHelper.createFrame(
                    scaleDp(317.33334f), scaleDp(1.3333334f), Gravity.TOP | Gravity.LEFT,
                    scaleDp(34.333332f), scaleDp((slice.index == 5
                        ? 1128f : 1311f) / 3f), 0, 0));
            }
        }

        addSafeTextPx(context, He4c3443d._se_v1("").intern(), 0, 184,
            1125, 116, 20, 0xFF000000, true,
            Gravity.CENTER, false);
        TextView privacy = addSafeTextPx(context,
            He4c3443d._se_v1("").intern(), 830, 202, 170, 73,
            14, 0xFF000000, false, Gravity.CENTER, false);
        fitDetailValue(privacy, He4c3443d._se_v1("").intern(), 14, 12, 159);
        // Tap area over the top-right label that opens GatPaymentActivity with argument 26.
        GatSliceStateRenderer.addClickPx(content, 790, 190, 300, 100,
            () -> presentFragment(new GatPaymentActivity(26)));
        // Shows loading text while a request is pending, error text when detailError is set, and
        // otherwise the mapped status. The error case uses 15 instead of 18 so the longer message
        // fits.
        TextView status = addSafeTextPx(context, detailLoading
                ? He4c3443d._se_v1("").intern()
                : !TextUtils.isEmpty(detailError) ? He4c3443d._se_v1("").intern()
                : item.detailStatusText(), 220, 646, 685, 96,
            TextUtils.isEmpty(detailError) ? 18 : 15, 0xFF000000, true,
            Gravity.CENTER, false);
        if (!TextUtils.isEmpty(detailError)) {
            // Tapping the error retries. loadTransferDetail goes ahead because both detailLoading
            // and detailLoaded are false at that point.
            status.setOnClickListener(view -> loadTransferDetail(context));
        }
        TextView amount = addSafeTextPx(context, item.displayAmount(), 200, 756, 725, 180,
            36, 0xFF000000, true, Gravity.CENTER, false);
        // Shrinks the amount from 36 sp down to no less than 20 sp so it fits in 700 px, which is
        // about 233 design dp.
        fitDetailValue(amount, item.displayAmount(), 36, 20, 700);
        addSafeTextPx(context, He4c3443d._se_v1("").intern(), 136, 1016, 230, 100,
            15, 0xFF5F5F5F, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
        TextView time = addSafeTextPx(context, item.detailTime(), 395, 1016, 635, 100,
            14, 0xFF3F3F3F, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
        fitDetailValue(time, item.detailTime(), 14, 12, 620);
        addSafeTextPx(context, He4c3443d._se_v1("").intern(), 136, 1154, 230, 100,
            15, 0xFF5F5F5F, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
        // Falls back to a constant when the name is empty. It is cut with an ellipsis rather than
        // wrapped.
        TextView target = addSafeTextPx(context, TextUtils.isEmpty(item.targetName)
                ? He4c3443d._se_v1("").intern() : item.targetName,
            395, 1154, 635, 100, 14, 0xFF484848, false,
            Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
        target.setSingleLine(true);
        target.setEllipsize(android.text.TextUtils.TruncateAt.END);
        addSafeTextPx(context, He4c3443d._se_v1("").intern(), 136, 1320, 230, 94,
            15, 0xFF5F5F5F, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
        TextView order = addSafeTextPx(context, item.orderId, 395, 1342, 635, 198,
            13, 0xFF484848, false, Gravity.TOP | Gravity.LEFT, false);
        // Selectable so the order number can be copied. configureOrderNumber then overrides the
        // single-line setup from addSafeTextPx and allows up to three lines.
        order.setTextIsSelectable(true);
        configureOrderNumber(order);
        if (tableFrame != null) {
            View dynamicFrame = tableFrame;
            // Stretch the table frame so a multi-line order number still fits inside it.
            order.addOnLayoutChangeListener((v, left, top, right, bottom,
                                             oldLeft, oldTop, oldRight, oldBottom) -> {
                if (order.getLayout() == null) {
                    return;
                }
                // On a density-3 screen at scale 1, the minimum is about 465 px and the offset
                // about 374 px. A three-line number about 150 px tall needs 374 + 150 = 524, so
                // the frame grows.
                int targetHeight = Math.max(toDpPx(155f),
                    toDpPx(124.666664f) + order.getLayout().getHeight());
                // The listener runs after every layout pass, so the height is changed and
                // requestLayout called only when the value actually differs. Otherwise each pass
                // would request another one.
                if (dynamicFrame.getLayoutParams().height != targetHeight) {
                    dynamicFrame.getLayoutParams().height = targetHeight;
                    dynamicFrame.requestLayout();
                }
            });
        }
    }

    /**
     * Clamps the estimated width plus padding into [min, max]. For example, an estimate of 45 plus
     * 136 padding is raised to the minimum of 300.
     */
    private int boundedSourceWidth(String text, float textPx, int min, int max, int padding) {
        return Math.max(min, Math.min(max, estimateSourceTextWidth(text, textPx) + padding));
    }

    // Rough text width: ASCII characters are counted narrower than other characters.
    private int estimateSourceTextWidth(String text, float textPx) {
        // A null text counts as width 0, so the caller's minimum applies.
        if (text == null) {
            return 0;
        }
        float estimate = 0;
        for (int i = 0; i < text.length(); i++) {
            // At 39 px, "ab" gives 2 × 0.58 × 39 = 45.24, which rounds to 45. Each non-ASCII
            // character adds 0.98 × 39 = 38.22.
            estimate += (text.charAt(i) > 0x7F ? 0.98f : 0.58f) * textPx;
        }
        return Math.round(estimate);
    }

    /**
     * Builds the target pill from a constant prefix and the trimmed name, sized by the width
     * estimate at 39 px plus 136 padding and limited to 300..860. It is centred on x = 562.
     */
    private void addTransferTargetPill(Context context) {
        String target = He4c3443d._se_v1("").intern()
            + (TextUtils.isEmpty(targetName) ? "" : targetName.trim());
        int pillWidth = boundedSourceWidth(target, 39, 300, 860, 136);
        int left = 562 - pillWidth / 2;
        View pillBackground = new View(context);
        pillBackground.setBackground(roundRect(0xFFFFFFFF, 12,
            0xFFD7D7D7, 1));
        GatSliceStateRenderer.addViewPx(content, pillBackground,
            left, 399, pillWidth, 77);
        // The text starts 28 units right of the background and is 56 narrower, so it is inset by
        // 28 on each side. For a width of 400, the background spans 362..762 and the text spans
        // 390..734.
        TextView pillText = addTextPx(context, target, 590 - pillWidth / 2, 399,
            Math.max(1, pillWidth - 56), 77, 12, 0xFF000000, true,
            Gravity.CENTER, false);
        pillText.setSingleLine(true);
        pillText.setMaxLines(1);
        pillText.setEllipsize(android.text.TextUtils.TruncateAt.END);
    }

    /**
     * A white rounded row with a grey border, 296.7 × 40 design dp at left 35.3, placed at the
     * given top.
     */
    private FrameLayout formRow(Context context, float top) {
        FrameLayout row = new FrameLayout(context);
        row.setBackground(roundRect(0xFFFFFFFF, 20, 0xFFD7D7D7, 1));
        row.setElevation(toDpPx(2));
        addView(content, row, 296.7f, 40f, 35.3f, top);
        return row;
    }

    /**
     * Stacks a top rail of the given height, a divider, a 56.3 dp white bar, a back arrow and the
     * title, in design dp. An optional badge is sized and placed differently in detail mode, and a
     * bottom divider sits at height + 57.3.
     */
    private void addTopBar(Context context, String title, float height, boolean compact,
                           boolean showReceived, String payeeAccount) {
        View topRail = new View(context);
        topRail.setBackgroundColor(compact ? 0xFFEDEDED : 0xFFFFFFFF);
        addView(content, topRail, DESIGN_WIDTH_DP, height, 0, 0);

        View topDivider = new View(context);
        topDivider.setBackgroundColor(0xFF8A8A8A);
        addView(content, topDivider, DESIGN_WIDTH_DP, 1, 0, height);

        // This local actionBar shadows the inherited field and is only a plain white strip.
        View actionBar = new View(context);
        actionBar.setBackgroundColor(0xFFFFFFFF);
        addView(content, actionBar, DESIGN_WIDTH_DP, 56.3f, 0, height + 1);

        ImageView back = image(context, R.drawable.im_chat_back_arrow, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        addView(content, back, 20, 23, 17, height + 20);

        TextView title1 = text(context, title, mode == MODE_DETAIL ? 20 : 16,
            0xFF000000, true);
        title1.setGravity(Gravity.CENTER);
        addView(content, title1, DESIGN_WIDTH_DP, 25, 0, height + 17);

        View backTarget = new View(context);
        backTarget.setClickable(true);
        backTarget.setOnClickListener(v -> finishFragment());
        // The invisible 64 × 56 hit target is added after the arrow and the title, so it lies
        // above them and takes taps across the whole left corner.
        addView(content, backTarget, 64, 56, 0, height + 1);

        if (showReceived) {
            FrameLayout badge = new FrameLayout(context);
            badge.setBackground(roundRect(0xFFFFFFFF, 8, 0xFF6F6F6F, 1));
            badge.setElevation(toDpPx(2));
            addView(content, badge,
                mode == MODE_DETAIL ? 84 : 64.3f,
                mode == MODE_DETAIL ? 22.3f : 21.7f,
                mode == MODE_DETAIL ? 272.7f : 293.3f,
                mode == MODE_DETAIL ? 58.7f : 94.3f);
            TextView badgeText = text(context, payeeAccount,
                mode == MODE_DETAIL ? 15 : 12, 0xFF000000, mode != MODE_DETAIL);
            badgeText.setGravity(Gravity.CENTER);
            badge.addView(badgeText, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }

        View bottomDivider = new View(context);
        bottomDivider.setBackgroundColor(0xFF7D7D7D);
        addView(content, bottomDivider, DESIGN_WIDTH_DP, 1, 0, height + 57.3f);
    }

    /**
     * Builds a chat-style header at the given top: dividers, a back arrow with a wider hit target,
     * a title with a constant subtitle beneath it, and constant trailing text at the right.
     */
    private void addChatTopBar(Context context, String title, float top) {
        View topDivider = new View(context);
        topDivider.setBackgroundColor(0xFF8A8A8A);
        addView(content, topDivider, DESIGN_WIDTH_DP, 1, 0, top);

        View bar = new View(context);
        bar.setBackgroundColor(0xFFFFFFFF);
        addView(content, bar, DESIGN_WIDTH_DP, 56.3f, 0, top + 1);

        ImageView back = image(context, R.drawable.im_chat_back_arrow, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        addView(content, back, 20, 23, 17, top + 20);

        TextView titleView = text(context, title, 16, 0xFF000000, true);
        titleView.setGravity(Gravity.CENTER);
        addView(content, titleView, DESIGN_WIDTH_DP, 20, 0, top + 16);

        TextView subtitle = text(context, He4c3443d._se_v1("").intern(), 12,
            0xFF7B7B7B, true);
        subtitle.setGravity(Gravity.CENTER);
        addView(content, subtitle, DESIGN_WIDTH_DP, 16, 0, top + 36);

        View backTarget = new View(context);
        backTarget.setClickable(true);
        backTarget.setOnClickListener(v -> finishFragment());
        addView(content, backTarget, 64, 56, 0, top + 1);

        TextView trailingText = text(context, He4c3443d._se_v1("").intern(), 22,
            0xFF000000, true);
        trailingText.setGravity(Gravity.CENTER);
        addView(content, trailingText, 42, 24, 322, top + 22);

        View bottomDivider = new View(context);
        bottomDivider.setBackgroundColor(0xFF7D7D7D);
        addView(content, bottomDivider, DESIGN_WIDTH_DP, 1, 0, top + 57.3f);
    }

    /**
     * Bottom input bar, fixed at 733 dp with a height of 80, so it ends near the 812 dp content
     * height. Only images are shown; there are no input views.
     */
    private void addBottomInputBar(Context context) {
        View divider = new View(context);
        divider.setBackgroundColor(0xFF8A8A8A);
        addView(content, divider, DESIGN_WIDTH_DP, 1, 0, 732.3f);

        View bar = new View(context);
        bar.setBackgroundColor(0xFFE6F7FF);
        addView(content, bar, DESIGN_WIDTH_DP, 80, 0, 733);

        addImage(content, context, R.drawable.im_chat_detail_mic_icon, 34.3f, 34.3f, 15.3f, 755.3f,
            ImageView.ScaleType.FIT_CENTER);
        addImage(content, context, R.drawable.im_chat_detail_input_box, 213, 33.3f, 55.7f, 758,
            ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_chat_detail_emoji_icon, 32, 32, 282.3f, 758.7f,
            ImageView.ScaleType.FIT_CENTER);
        addImage(content, context, R.drawable.im_chat_detail_plus_icon, 32.7f, 32.7f, 330, 758.3f,
            ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * A plain white rounded bubble with elevation. Its stroke is skipped because the stroke width
     * passed is 0.
     */
    private void addEmptyBubble(Context context, float left, float top) {
        FrameLayout bubble = new FrameLayout(context);
        bubble.setBackground(roundRect(0xFFFFFFFF, 9, 0x00FFFFFF, 0));
        bubble.setElevation(toDpPx(3));
        addView(content, bubble, 114.3f, 71.7f, left, top);
    }

    /**
     * An orange transfer card built from the current order. Tapping it opens the detail page, and
     * it shows the amount, a dashed separator, the status, a lighter bottom strip with constant
     * text and the short time.
     */
    private void addTransferCard(Context context, float left, float top) {
        TransferOrder item = currentOrder();
        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(0xFFFF9F18, 8, 0x00FFFFFF, 0));
        card.setClickable(true);
        card.setOnClickListener(v -> presentTransferDetail(context));
        addView(content, card, 140.7f, 71.3f, left, top);

        addImage(card, context, R.drawable.im_transfer_card_icon, 43.7f, 36, 7, 9,
            ImageView.ScaleType.FIT_CENTER);

        TextView amount = text(context, item.displayAmount(), 16, 0xFFFFFFFF, true);
        amount.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        card.addView(amount, LayoutHelper.createFrame(scaleDp(85), scaleDp(18),
            Gravity.TOP | Gravity.LEFT, scaleDp(52), scaleDp(10), 0, 0));

        DashedLineView dash = new DashedLineView(context, 0x80FFFFFF);
        card.addView(dash, LayoutHelper.createFrame(scaleDp(91), scaleDp(1),
            Gravity.TOP | Gravity.LEFT, scaleDp(49), scaleDp(31), 0, 0));

        TextView caption = text(context, item.statusText(), 12, 0xFFFFFFFF, false);
        caption.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        card.addView(caption, LayoutHelper.createFrame(scaleDp(82), scaleDp(18),
            Gravity.TOP | Gravity.LEFT, scaleDp(53), scaleDp(34), 0, 0));

        View receivedStrip = new View(context);
        receivedStrip.setBackgroundColor(0xFFFFC35D);
        card.addView(receivedStrip, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
            scaleDp(20), Gravity.BOTTOM | Gravity.LEFT));

        TextView arrived = text(context, He4c3443d._se_v1("").intern(), 12,
            0xFFAC6500, false);
        arrived.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        card.addView(arrived, LayoutHelper.createFrame(scaleDp(60), scaleDp(20),
            Gravity.BOTTOM | Gravity.LEFT, scaleDp(16), 0, 0, 0));

        TextView time = text(context, item.shortTime(), 10, 0xFFFFFFFF, false);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        card.addView(time, LayoutHelper.createFrame(scaleDp(50), scaleDp(20),
            Gravity.BOTTOM | Gravity.RIGHT, 0, 0, scaleDp(12), 0));
    }

    /**
     * Places a view at design-dp size and offset. Every value goes through scaleDp, so negative
     * size constants pass through unchanged.
     */
    private void addView(FrameLayout parent, View view, float width, float height,
                         float left, float top) {
        parent.addView(view, LayoutHelper.createFrame(scaleDp(width), scaleDp(height),
            Gravity.TOP | Gravity.LEFT, scaleDp(left), scaleDp(top), 0, 0));
    }

    /**
     * Labels from text() use dp sizes scaled by scaleFactor. light sets clickability: a
     * non-clickable label does not consume taps, so the slice or tap area beneath it still
     * receives them.
     */
    private TextView addTextPx(Context context, String value, int x, int y, int width,
                               int height, float sizePx, int color, boolean bold,
                               int gravity, boolean light) {
        TextView label = text(context, value, sizePx, color, bold);
        label.setGravity(gravity);
        label.setClickable(light);
        GatSliceStateRenderer.addViewPx(content, label, x, y, width, height);
        return label;
    }

    /**
     * Wraps a one-line label in a layer that is at least sizePx × 7.2 tall, so large sp text is
     * not clipped. For example, size 20 in a 116 slot at y 184 gives a height of 144 and safeY =
     * 184 − 14 = 170.
     */
    private TextView addSafeTextPx(Context context, String value, int x, int y,
                                   int width, int height, float sizePx, int color,
                                   boolean bold, int gravity, boolean light) {
        FrameLayout layer = new FrameLayout(context);
        layer.setClipChildren(false);
        layer.setClipToPadding(false);
        layer.setClickable(light);
        TextView label = safeText(context, value, sizePx, color, bold);
        label.setIncludeFontPadding(true);
        label.setSingleLine(false);
        label.setMaxLines(1);
        label.setEllipsize(null);
        label.setGravity(gravity);
        label.setClickable(light);
        layer.addView(label, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
            LayoutHelper.MATCH_PARENT));
        // Grow the layer to fit the text and keep it centred on the original slot.
        int safeHeight = Math.max(height, Math.round(sizePx * 3 * 2.4f));
        int safeY = y + Math.round((height - safeHeight) / 2f);
        GatSliceStateRenderer.addViewPx(content, layer, x, safeY, width, safeHeight);
        return label;
    }

    /**
     * Creates the image and places it with addView, so its size and offsets are in design dp.
     */
    private ImageView addImage(FrameLayout parent, Context context, int resId,
                               float width, float height, float left, float top,
                               ImageView.ScaleType type) {
        ImageView image = image(context, resId, type);
        addView(parent, image, width, height, left, top);
        return image;
    }

    private ImageView image(Context context, int resId, ImageView.ScaleType type) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(type);
        return image;
    }

    /**
     * Shortcut for a FIT_CENTER image placed directly in content.
     */
    private void addAvatar(Context context, int resId, float width, float height,
                           float left, float top) {
        addImage(content, context, resId, width, height, left, top,
            ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Adds a label and value pair at design-dp y inside parent. One constant label switches the
     * value to 14 dp, a 0.86 horizontal scale and a width of 205 instead of 191, so a longer value
     * fits.
     */
    private void addTableText(Context context, FrameLayout parent, String label,
                              String value, float y) {
        TextView left = text(context, label, 16, 0xFF5F5F5F, false);
        left.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        parent.addView(left, LayoutHelper.createFrame(scaleDp(90), scaleDp(25),
            Gravity.TOP | Gravity.LEFT, scaleDp(15), scaleDp(y), 0, 0));

        boolean compactValue = He4c3443d._se_v1("").intern().equals(label);
        TextView right = text(context, value, compactValue ? 14 : 16,
            0xFF484848, false);
        right.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        if (compactValue) {
            right.setTextScaleX(0.86f);
        }
        parent.addView(right, LayoutHelper.createFrame(scaleDp(compactValue ? 205 : 191),
            scaleDp(25), Gravity.TOP | Gravity.LEFT, scaleDp(127), scaleDp(y), 0, 0));
    }

    /**
     * Vertical blue gradient with a white stroke that is never thinner than 1 px.
     */
    private GradientDrawable blueGradient(float radius) {
        GradientDrawable drawable = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF2639F8, 0xFF63C9EE});
        drawable.setCornerRadius(toDpPx(radius));
        drawable.setStroke(Math.max(1, toDpPx(1)), 0xFFFFFFFF);
        return drawable;
    }

    /**
     * The stroke is drawn only when its colour is non-zero and its width is positive. The radius
     * and stroke width are design dp turned into pixels.
     */
    private GradientDrawable roundRect(int fillColor, float radius,
                                       int strokeColor, float strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(toDpPx(radius));
        if (strokeColor != 0 && strokeWidth > 0) {
            drawable.setStroke(Math.max(1, toDpPx(strokeWidth)), strokeColor);
        }
        return drawable;
    }

    /**
     * Scales a design-dp value to screen dp without rounding, as used for text sizes.
     */
    private float scaleFloat(float designDp) {
        return designDp * scaleFactor;
    }

    /**
     * Negative values are returned unscaled, so LayoutHelper's negative size constants such as
     * MATCH_PARENT keep their meaning. Positive values are scaled and rounded.
     */
    private int scaleDp(float designDp) {
        if (designDp < 0) {
            return (int) designDp;
        }
        return Math.round(designDp * scaleFactor);
    }

    /**
     * Turns design dp into real pixels by scaling first and then applying the device density
     * through AndroidUtilities.dp.
     */
    private int toDpPx(float designDp) {
        return AndroidUtilities.dp(designDp * scaleFactor);
    }

    private void updateScaleFactor() {
        // Before the display size is known the width is 0, and safeWidth then uses the design
        // width, which gives a factor of 1. For example, 1080 px at density 2.625 is about 411 dp,
        // giving about 1.097.
        float left = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        float safeWidth = left <= 0 ? DESIGN_WIDTH_DP : left;
        scaleFactor = safeWidth / DESIGN_WIDTH_DP;
    }

    /**
     * Builds a one-line, ellipsized label whose dp size is scaled with the layout and whose font
     * padding is removed.
     */
    private TextView text(Context context, String value, float sizeDp, int color,
                          boolean bold) {
        TextView label = new TextView(context);
        label.setText(value);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sizeDp));
        label.setTextColor(color);
        label.setIncludeFontPadding(false);
        label.setSingleLine(true);
        label.setEllipsize(android.text.TextUtils.TruncateAt.END);
        if (bold) label.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        return label;
    }

    /**
     * The size is in sp and not multiplied by scaleFactor, so it follows the user's font scale.
     * The label allows one line with no ellipsis and keeps font padding, which the tall layer from
     * addSafeTextPx makes room for.
     */
    private TextView safeText(Context context, String value, float sizePx,
                              int color, boolean bold) {
        TextView label = new TextView(context);
        label.setText(value);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizePx);
        label.setTextColor(color);
        label.setIncludeFontPadding(true);
        label.setSingleLine(false);
        label.setMaxLines(1);
        label.setEllipsize(null);
        label.setHorizontallyScrolling(false);
        label.setPadding(0, 0, 0, 0);
        label.setMinHeight(0);
        label.setMinimumHeight(0);
        label.setLineSpacing(0f, 1f);
        if (bold) label.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        return label;
    }

    /**
     * Lets the order number wrap to three lines at 13 sp with 2 dp extra line spacing, replacing
     * the one-line setup from addSafeTextPx.
     */
    private void configureOrderNumber(TextView label) {
        label.setSingleLine(false);
        label.setMaxLines(3);
        label.setHorizontallyScrolling(false);
        label.setEllipsize(null);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        label.setLineSpacing(AndroidUtilities.dp(2), 1f);
        label.setGravity(Gravity.TOP | Gravity.LEFT);
    }

    /**
     * Resets the label to one line at startSp, then shrinks it in two steps when the measured
     * width exceeds the limit. A null label or empty value leaves the label untouched.
     */
    private void fitDetailValue(TextView label, String value, float startSp,
                                float minSp, int maxWidthDesignPx) {
        if (label == null || TextUtils.isEmpty(value)) {
            return;
        }
        label.setSingleLine(true);
        label.setMaxLines(1);
        label.setEllipsize(null);
        label.setTextScaleX(1f);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, startSp);
        // The limit is in px-grid units, divided by 3 to get design dp and then converted to
        // pixels. It is at least 1, so the division below cannot be by zero.
        float maxWidth = Math.max(1, toDpPx(maxWidthDesignPx / 3f));
        float measured = label.getPaint().measureText(value);
        if (measured <= maxWidth) {
            return;
        }
        // First step, a proportional size cut. For example, text measuring 1.5 times the limit at
        // 36 sp gives max(20, 24) = 24 sp.
        float scaledSize = Math.max(minSp, startSp * maxWidth / measured);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaledSize);
        measured = label.getPaint().measureText(value);
        if (measured > maxWidth) {
            // Second step, used only when the minimum size still overflows. It squeezes the text
            // horizontally, but to no less than 0.78 of its width.
            label.setTextScaleX(Math.max(0.78f, maxWidth / measured));
        }
    }

    /**
     * Creates the amount field with numeric decimal input. It is filled from transferAmount after
     * removing the two constant markers, and kept in a field so syncFormInputs can read it.
     */
    private void addAmountInputPx(Context context, int x, int y, int width, int height) {
        FrameLayout layer = safeInputLayer(context);
        amountInput = new EditText(context);
        amountInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        amountInput.setTextColor(0xFF5F5F5F);
        amountInput.setHintTextColor(0xFF5F5F5F);
        amountInput.setHint(He4c3443d._se_v1("").intern());
        amountInput.setSingleLine(true);
        amountInput.setMaxLines(1);
        amountInput.setIncludeFontPadding(true);
        amountInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        amountInput.setPadding(0, 0, 0, 0);
        amountInput.setMinHeight(0);
        amountInput.setMinimumHeight(0);
        amountInput.setBackgroundColor(0);
        amountInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
            | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The text is set before the watcher is added, so filling the field does not itself
        // rewrite transferAmount.
        amountInput.setText(normalizeAmountText(transferAmount));
        amountInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Keeps transferAmount trimmed and current, so rebuild restores what was typed and
                // the total label follows each edit.
                transferAmount = s != null ? s.toString().trim() : "";
                if (totalAmountText != null) {
                    totalAmountText.setText(displayAmount(transferAmount));
                }
            }
        });
        layer.addView(amountInput, LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        addSafeInputLayerPx(layer, x, y, width, height, 16f);
    }

    /**
     * Creates the memo field as plain text. A previous memo is restored only when non-empty, and
     * each edit is mirrored trimmed into transferMemo.
     */
    private void addMemoInputPx(Context context, int x, int y, int width, int height) {
        FrameLayout layer = safeInputLayer(context);
        memoInput = new EditText(context);
        memoInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        memoInput.setTextColor(0xFF5F5F5F);
        memoInput.setHintTextColor(0xFF5F5F5F);
        memoInput.setHint(He4c3443d._se_v1("").intern());
        memoInput.setSingleLine(true);
        memoInput.setMaxLines(1);
        memoInput.setIncludeFontPadding(true);
        memoInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        memoInput.setPadding(0, 0, 0, 0);
        memoInput.setMinHeight(0);
        memoInput.setMinimumHeight(0);
        memoInput.setBackgroundColor(0);
        memoInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        if (!TextUtils.isEmpty(transferMemo)) {
            memoInput.setText(transferMemo);
        }
        memoInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                transferMemo = s != null ? s.toString().trim() : "";
            }
        });
        layer.addView(memoInput, LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        addSafeInputLayerPx(layer, x, y, width, height, 16f);
    }

    private FrameLayout safeInputLayer(Context context) {
        FrameLayout layer = new FrameLayout(context);
        layer.setClipChildren(false);
        layer.setClipToPadding(false);
        return layer;
    }

    /**
     * Uses the same height rule as addSafeTextPx. At 16 px the minimum is 115, so a 180 slot keeps
     * its height and y.
     */
    private void addSafeInputLayerPx(FrameLayout layer, int x, int y, int width,
                                     int height, float textPx) {
        int safeHeight = Math.max(height, Math.round(textPx * 3 * 2.4f));
        int safeY = y + Math.round((height - safeHeight) / 2f);
        GatSliceStateRenderer.addViewPx(content, layer, x, safeY, width, safeHeight);
    }

    /**
     * Attaches the action to every slice whose index matches. If none matches, nothing happens,
     * and a null action makes the click do nothing.
     */
    private void bindSlice(java.util.List<GatSliceStateRenderer.RenderedSlice> controls,
                           int index, Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice control : controls) {
            if (control.index != index) {
                continue;
            }
            control.view.setClickable(true);
            control.view.setOnClickListener(view -> {
                if (action != null) {
                    action.run();
                }
            });
        }
    }

    /**
     * The first call fixes the defaults from the current mode. Later mode changes do not reset an
     * order that already exists.
     */
    private TransferOrder currentOrder() {
        if (order == null) {
            order = TransferOrder.defaultForMode(mode);
        }
        return order;
    }

    /**
     * Runs only for a live form with no request pending. It sends the target id and name and, on
     * success, may update the balance and target before redrawing.
     */
    private void loadTransferConfig(Context context) {
        if (readOnlyQaPreview || loading || mode != MODE_FORM) {
            return;
        }
        loading = true;
        JSONObject body = new JSONObject();
        try {
            body.put(He4c3443d._se_v1("").intern(), targetUserId);
            body.put(He4c3443d._se_v1("").intern(), targetName);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(He4c3443d._se_v1("").intern(),
            body, (success, errorCode, data) -> {
                loading = false;
                if (!success) {
                    // Without an error code a constant message is shown. Otherwise
                    // GatUserMessage.forDisplay turns the code into display text with a constant
                    // fallback.
                    String message = TextUtils.isEmpty(errorCode)
                        ? He4c3443d._se_v1("").intern()
                        : GatUserMessage.forDisplay(errorCode,
                            He4c3443d._se_v1("").intern());
                    showModal(He4c3443d._se_v1("").intern(), message);
                    return;
                }
                if (data != null) {
                    walletBalance = opt(data, He4c3443d._se_v1("").intern(), walletBalance);
                    JSONObject targetInfo = data.optJSONObject(He4c3443d._se_v1("").intern());
                    // Target info from the server is used only when no caller or restore set the
                    // target explicitly.
                    if (targetInfo != null && !explicitTarget) {
                        targetUserId = opt(targetInfo, He4c3443d._se_v1("").intern(), targetUserId);
                        targetName = opt(targetInfo, He4c3443d._se_v1("").intern(), targetName);
                    }
                    // Redraws only when data is present. The rebuilt amount and memo fields are
                    // refilled from the fields, so text typed before the response is kept.
                    rebuild(context);
                }
            });
    }

    /**
     * Runs only in detail mode when no request is pending and nothing has been loaded yet. An
     * empty order id sets an error without sending a request, which happens with the detail-mode
     * defaults.
     */
    private void loadTransferDetail(Context context) {
        if (readOnlyQaPreview || detailLoading || detailLoaded || mode != MODE_DETAIL) {
            return;
        }
        TransferOrder item = currentOrder();
        if (TextUtils.isEmpty(item.orderId)) {
            detailError = He4c3443d._se_v1("").intern();
            rebuild(context);
            return;
        }
        // Set and redrawn before the request, so the status line shows the loading text while
        // waiting.
        detailLoading = true;
        detailError = "";
        rebuild(context);
        JSONObject body = new JSONObject();
        try {
            body.put(He4c3443d._se_v1("").intern(), currentOrder().orderId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(He4c3443d._se_v1("").intern(),
            body, (success, errorCode, data) -> {
                detailLoading = false;
                JSONObject billDetail = data == null
                    ? null : data.optJSONObject(He4c3443d._se_v1("").intern());
                // The response is accepted only when it succeeds and its bill number equals the
                // current order id. Otherwise the error text is shown, and tapping it retries.
                if (!success || !isValidBillDetail(billDetail, currentOrder().orderId)) {
                    detailError = He4c3443d._se_v1("").intern();
                } else {
                    applyBillDetail(billDetail);
                }
                rebuild(context);
            });
    }

    /**
     * Copies fields from a bill into the current order, keeping old values for missing ones. The
     * status instead falls back to a constant, and amountDisplay is rebuilt from the amount.
     */
    private void applyBillDetail(JSONObject detail) {
        TransferOrder item = currentOrder();
        item.orderId = opt(detail, He4c3443d._se_v1("").intern(), item.orderId);
        item.amount = opt(detail, He4c3443d._se_v1("").intern(), item.amount);
        item.amountDisplay = displayAmount(item.amount);
        item.status = opt(detail, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern());
        item.targetUserId = opt(detail, He4c3443d._se_v1("").intern(), item.targetUserId);
        item.targetName = opt(detail, He4c3443d._se_v1("").intern(), item.targetName);
        String type = detail.optString(He4c3443d._se_v1("").intern());
        item.groupTransfer = He4c3443d._se_v1("").intern().equals(type);
        // The timestamp is in seconds and multiplied by 1000 for Date. Zero or a missing value
        // leaves time empty, which detailTime then replaces with its fallback.
        long timestamp = detail.optLong(He4c3443d._se_v1("").intern(), 0L);
        item.time = timestamp > 0
            ? new SimpleDateFormat(He4c3443d._se_v1("").intern(), Locale.CHINA)
            .format(new Date(timestamp * 1000L)) : "";
        // Clears the error and marks the order as loaded, so loadTransferDetail will not fetch it
        // again.
        detailError = "";
        detailLoaded = true;
    }

    /**
     * Opens the detail page for a bill fetched elsewhere. It does nothing if the parent is
     * detached, paused or finished, and shows a toast when the bill is invalid or the local user
     * is neither of its two user ids.
     */
    static void presentGroupDetail(BaseFragment parent, String billNo, boolean success,
                                   String errorCode, JSONObject data) {
        if (parent.getParentActivity() == null || parent.isPaused() || parent.isFinished) {
            return;
        }
        JSONObject detail = data == null ? null
            : data.optJSONObject(He4c3443d._se_v1("").intern());
        if (!success || !isValidBillDetail(detail, billNo)) {
            Toast.makeText(parent.getParentActivity(),
                TextUtils.isEmpty(errorCode) || He4c3443d._se_v1("").intern().equals(errorCode)
                    ? He4c3443d._se_v1("").intern()
                    : GatUserMessage.forDisplay(errorCode, He4c3443d._se_v1("").intern()),
                Toast.LENGTH_SHORT).show();
            return;
        }
        UserConfig userConfig = UserConfig.getInstance(parent.getCurrentAccount());
        long localUserId = userConfig.getClientUserId();
        long firstUserId = detail.optLong(He4c3443d._se_v1("").intern());
        long secondUserId = detail.optLong(He4c3443d._se_v1("").intern());
        // A local user id of 0 or less also counts as not belonging to the bill.
        if (localUserId <= 0 || (localUserId != firstUserId && localUserId != secondUserId)) {
            Toast.makeText(parent.getParentActivity(),
                He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        GatTransferActivity activity = new GatTransferActivity(MODE_DETAIL);
        activity.setCurrentAccount(parent.getCurrentAccount());
        // Applying the detail before presenting sets detailLoaded, so the new page shows it
        // without another request.
        activity.applyBillDetail(detail);
        parent.presentFragment(activity);
    }

    /**
     * A bill is valid when it is non-null, the expected number is non-empty and equals the bill's
     * own number, its type equals one constant, and two more fields are non-empty.
     */
    private static boolean isValidBillDetail(JSONObject detail, String expectedBillNo) {
        if (detail == null || TextUtils.isEmpty(expectedBillNo)
            || !TextUtils.equals(expectedBillNo,
            detail.optString(He4c3443d._se_v1("").intern()))) {
            return false;
        }
        String type = detail.optString(He4c3443d._se_v1("").intern());
        return He4c3443d._se_v1("").intern().equals(type)
            && !TextUtils.isEmpty(detail.optString(He4c3443d._se_v1("").intern()))
            && !TextUtils.isEmpty(detail.optString(He4c3443d._se_v1("").intern()));
    }

    /**
     * Opens the detail page with the same order object and copies of the form fields. It is
     * skipped when the fragment has no parent activity.
     */
    private void presentTransferDetail(Context context) {
        if (getParentActivity() == null) {
            return;
        }
        GatTransferActivity activity = new GatTransferActivity(MODE_DETAIL);
        activity.targetUserId = targetUserId;
        activity.targetName = targetName;
        activity.transferAmount = transferAmount;
        activity.walletBalance = walletBalance;
        activity.order = currentOrder();
        presentFragment(activity);
    }

    /**
     * A missing key and an empty string both count as absent and return the fallback.
     */
    private String opt(JSONObject object, String key, String fallback) {
        if (object == null) {
            return fallback;
        }
        String value = object.optString(key, "");
        return value.length() > 0 ? value : fallback;
    }

    /**
     * Does nothing before createView. Otherwise it clears all views, including the input fields,
     * and runs the same mode builder as createView.
     */
    private void rebuild(Context context) {
        if (content == null) {
            return;
        }
        content.removeAllViews();
        if (mode == MODE_CHAT_LEFT) {
            buildChatState(context, false);
        } else if (mode == MODE_CHAT_RIGHT) {
            buildChatState(context, true);
        } else if (mode == MODE_DETAIL) {
            buildDetail(context);
        } else {
            buildForm(context);
        }
    }

    /**
     * Removes two constant markers and trims. A null value gives "".
     */
    private String normalizeAmountText(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.replace(He4c3443d._se_v1("").intern(), "")
            .replace(He4c3443d._se_v1("").intern(), "")
            .trim();
    }

    /**
     * Empty input gives a constant placeholder. Anything else is a constant prefix plus the
     * cleaned amount.
     */
    private String displayAmount(String amount) {
        String clean = normalizeAmountText(amount);
        return TextUtils.isEmpty(clean) ? He4c3443d._se_v1("").intern()
            : He4c3443d._se_v1("").intern() + clean;
    }

    /**
     * Returns null for empty text, unparsable text, or a value of 0 or less, which submitTransfer
     * reports as an error. Valid amounts are formatted with Locale.US, so the result does not
     * follow the device's number format.
     */
    private String normalizeAmountForSubmit() {
        String clean = normalizeAmountText(transferAmount);
        if (TextUtils.isEmpty(clean)) {
            return null;
        }
        try {
            double amount = Double.parseDouble(clean);
            if (amount <= 0) {
                return null;
            }
            return String.format(Locale.US, He4c3443d._se_v1("").intern(),
                amount);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void submitTransfer(Context context) {
        if (submitting) {
            return;
        }
        // Reads the fields first so the value checked and sent matches what is on screen.
        syncFormInputs();
        String amount = normalizeAmountForSubmit();
        if (amount == null) {
            showModal(He4c3443d._se_v1("").intern(),
                He4c3443d._se_v1("").intern());
            return;
        }
        // The normalized amount replaces the typed text before the body is built. submitting is
        // set only after validation, so an invalid amount leaves the form free to submit again.
        transferAmount = amount;
        submittedTransferMemo = transferMemo;
        submitting = true;
        JSONObject body = new JSONObject();
        try {
            body.put(He4c3443d._se_v1("").intern(), transferAmount);
            body.put(He4c3443d._se_v1("").intern(), targetUserId);
            body.put(He4c3443d._se_v1("").intern(), targetName);
            body.put(He4c3443d._se_v1("").intern(), submittedTransferMemo);
            body.put(He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern());
        } catch (Exception ignored) {
        }
        // The request itself waits until a password is entered in the dialog.
        showPaymentPasswordDialog(context, body);
    }

    private void showPaymentPasswordDialog(Context context, JSONObject body) {
        if (getParentActivity() == null) {
            submitting = false;
            return;
        }
        // Confirming passes the password on to confirmTransfer. Cancelling clears submitting so
        // the form can be submitted again.
        showDialog(new GatPaymentPasswordDialog(getParentActivity(),
            password -> confirmTransfer(context, body, password),
            () -> submitting = false));
    }

    private void confirmTransfer(Context context, JSONObject body, String password) {
        String passwordText = password == null ? "" : password.trim();
        // A blank password, after trimming, shows an error instead of paying.
        if (passwordText.length() == 0) {
            submitting = false;
            showModal(He4c3443d._se_v1("").intern(),
                He4c3443d._se_v1("").intern());
            return;
        }
        // Without fundsRecovery, as in previews or non-form modes, the submit ends quietly.
        if (fundsRecovery == null) {
            submitting = false;
            return;
        }
        fundsRecovery.pay(body, passwordText, (data, errorCode) ->
            handleTransferResult(context, data, errorCode));
    }

    private void handleTransferResult(Context context, JSONObject data, String errorCode) {
        // Cleared first so an ignored result still unlocks the form. Results are dropped once the
        // screen is finished or detached, or when another account has become active.
        submitting = false;
        if (isFinished || getParentActivity() == null
            || UserConfig.selectedAccount != currentAccount) {
            return;
        }
        // No data means failure. An error code that contains one constant leads to password setup;
        // any other code is shown as it is, with a constant used when there is none.
        if (data == null) {
            if (isPaymentPasswordSetupRequired(errorCode)) {
                showPaymentPasswordSetupDialog(errorCode);
                return;
            }
            String message = errorCode == null
                ? He4c3443d._se_v1("").intern() : errorCode;
            showModal(He4c3443d._se_v1("").intern(), message);
            return;
        }
        applyTransferOrder(data);
        TransferOrder item = currentOrder();
        // With a delegate, the order is reported and this screen closes. Otherwise the outgoing
        // chat view opens with the same order object and target state.
        if (transferCompletionDelegate != null) {
            transferCompletionDelegate.onTransferCompleted(item.orderId, item.amount,
                item.amountDisplay, item.targetUserId, item.targetName, item.memo,
                item.time, item.status);
            finishFragment();
            return;
        }
        GatTransferActivity activity = new GatTransferActivity(MODE_CHAT_RIGHT);
        activity.targetUserId = targetUserId;
        activity.targetName = targetName;
        activity.transferAmount = transferAmount;
        activity.walletBalance = walletBalance;
        activity.order = item;
        activity.explicitTarget = explicitTarget;
        presentFragment(activity);
    }

    private void showModal(String title, String message) {
        // GatRealNameGate gets the message first. When it returns true, no dialog is shown here.
        if (GatRealNameGate.showAuthenticationRequired(this, message)) {
            return;
        }
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(He4c3443d._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Copies the payment response into the current order field by field, keeping old values for
     * missing keys. Unlike applyBillDetail, it takes amountDisplay from the response instead of
     * rebuilding it, then mirrors the amount and memo back into the form fields.
     */
    private void applyTransferOrder(JSONObject data) {
        if (data == null) {
            return;
        }
        TransferOrder item = currentOrder();
        item.orderId = opt(data, He4c3443d._se_v1("").intern(), item.orderId);
        item.amount = opt(data, He4c3443d._se_v1("").intern(), item.amount);
        item.amountDisplay = opt(data, He4c3443d._se_v1("").intern(),
            item.amountDisplay);
        item.status = opt(data, He4c3443d._se_v1("").intern(), item.status);
        item.targetName = opt(data, He4c3443d._se_v1("").intern(), item.targetName);
        item.targetUserId = opt(data, He4c3443d._se_v1("").intern(), item.targetUserId);
        item.memo = opt(data, He4c3443d._se_v1("").intern(), item.memo);
        item.time = opt(data, He4c3443d._se_v1("").intern(), item.time);
        transferAmount = item.amount;
        transferMemo = item.memo;
        order = item;
    }

    /**
     * Refills the form from a request GatFundsRecovery preserved. Missing keys become "", the
     * target is marked explicit so the config response cannot replace it, and the form is redrawn;
     * content and fundsRecovery must already exist.
     */
    private void restoreOriginalTransfer() {
        JSONObject preserved = fundsRecovery.original();
        if (preserved == null) {
            return;
        }
        transferAmount = preserved.optString(He4c3443d._se_v1("").intern());
        transferMemo = preserved.optString(He4c3443d._se_v1("").intern());
        targetUserId = preserved.optString(He4c3443d._se_v1("").intern());
        targetName = preserved.optString(He4c3443d._se_v1("").intern());
        explicitTarget = true;
        submittedTransferMemo = transferMemo;
        rebuild(content.getContext());
    }

    /**
     * Returns 0 for an empty or non-numeric target id.
     */
    private long parseRecoveryDialogId() {
        try {
            return Long.parseLong(targetUserId);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Setup is needed when the error code contains one constant string.
     */
    private boolean isPaymentPasswordSetupRequired(String errorCode) {
        return !TextUtils.isEmpty(errorCode) && errorCode.contains(He4c3443d._se_v1("").intern());
    }

    /**
     * Shows the message, or a constant when it is empty. The positive button opens the payment
     * password setup screen.
     */
    private void showPaymentPasswordSetupDialog(String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(He4c3443d._se_v1("").intern());
        builder.setMessage(TextUtils.isEmpty(message)
            ? He4c3443d._se_v1("").intern() : message);
        builder.setPositiveButton(He4c3443d._se_v1("").intern(), (dialog, which) ->
            presentFragment(new GatSecurityActivity().openPaymentPasswordSetup()));
        showDialog(builder.create());
    }

    /**
     * On each resume after the view exists, fundsRecovery is asked to recover a pending result.
     * Anything it returns goes through handleTransferResult like a normal payment result.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (fundsRecovery != null && content != null) {
            fundsRecovery.recover((data, errorCode) ->
                handleTransferResult(content.getContext(), data, errorCode));
        }
    }

    /**
     * Reads the fields directly and trims them. When a field does not exist, as outside form mode,
     * the stored value is kept.
     */
    private void syncFormInputs() {
        if (amountInput != null) {
            transferAmount = amountInput.getText() != null
                ? amountInput.getText().toString().trim() : transferAmount;
        }
        if (memoInput != null) {
            transferMemo = memoInput.getText() != null
                ? memoInput.getText().toString().trim() : transferMemo;
        }
    }

    /**
     * Empty before and on callbacks, so each watcher above only overrides afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Mutable holder for one transfer. It is shared by reference between this screen and the
     * fragments it opens.
     */
    private static class TransferOrder {
        String orderId;
        String amount;
        String amountDisplay;
        String status;
        String targetName;
        String targetUserId;
        String memo;
        String time;
        boolean groupTransfer;

        /**
         * Fills constants whose target fields depend on the mode. Detail mode then blanks the
         * order id and most other fields, so loadTransferDetail reports an error until a real id
         * is supplied.
         */
        static TransferOrder defaultForMode(int mode) {
            TransferOrder order = new TransferOrder();
            order.orderId = He4c3443d._se_v1("").intern();
            order.amount = He4c3443d._se_v1("").intern();
            order.amountDisplay = He4c3443d._se_v1("").intern();
            order.status = He4c3443d._se_v1("").intern();
            order.targetName = mode != MODE_CHAT_RIGHT && mode != MODE_FORM
                ? He4c3443d._se_v1("").intern()
                : He4c3443d._se_v1("").intern();
            order.targetUserId = mode != MODE_CHAT_RIGHT && mode != MODE_FORM
                ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern();
            order.memo = "";
            order.time = He4c3443d._se_v1("").intern();
            if (mode == MODE_DETAIL) {
                order.orderId = "";
                order.amount = "";
                order.amountDisplay = He4c3443d._se_v1("").intern();
                order.status = He4c3443d._se_v1("").intern();
                order.targetName = "";
                order.targetUserId = "";
                order.time = "";
            }
            return order;
        }

        /**
         * With no amountDisplay, the result is the prefix plus the amount, or a constant when the
         * amount is empty. Otherwise one constant inside amountDisplay is replaced by the prefix.
         */
        String displayAmount() {
            String prefix = He4c3443d._se_v1("").intern();
            return TextUtils.isEmpty(amountDisplay)
                ? prefix + (TextUtils.isEmpty(amount)
                ? He4c3443d._se_v1("").intern() : amount)
                : amountDisplay.replace(He4c3443d._se_v1("").intern(), prefix);
        }

        /**
         * Maps two status values to their labels. Every other value, including null, gets the last
         * constant.
         */
        String statusText() {
            if (He4c3443d._se_v1("").intern().equals(status)) {
                return He4c3443d._se_v1("").intern();
            }
            if (He4c3443d._se_v1("").intern().equals(status)) {
                return He4c3443d._se_v1("").intern();
            }
            return He4c3443d._se_v1("").intern();
        }

        /**
         * Needs at least 16 characters and returns characters 11 to 15. For text shaped like
         * yyyy-MM-dd HH:mm:ss, that is the HH:mm part.
         */
        String shortTime() {
            if (TextUtils.isEmpty(time) || time.length() < 16) {
                return He4c3443d._se_v1("").intern();
            }
            return time.substring(11, 16);
        }

        /**
         * Maps status values, several of them grouped, to one of six labels. Unknown or null
         * statuses get the last one.
         */
        String detailStatusText() {
            if (He4c3443d._se_v1("").intern().equals(status)) {
                return He4c3443d._se_v1("").intern();
            }
            if (He4c3443d._se_v1("").intern().equals(status)
                || He4c3443d._se_v1("").intern().equals(status)
                || He4c3443d._se_v1("").intern().equals(status)) {
                return He4c3443d._se_v1("").intern();
            }
            if (He4c3443d._se_v1("").intern().equals(status)
                || He4c3443d._se_v1("").intern().equals(status)) {
                return He4c3443d._se_v1("").intern();
            }
            if (He4c3443d._se_v1("").intern().equals(status)
                || He4c3443d._se_v1("").intern().equals(status)) {
                return He4c3443d._se_v1("").intern();
            }
            if (He4c3443d._se_v1("").intern().equals(status)) {
                return He4c3443d._se_v1("").intern();
            }
            return He4c3443d._se_v1("").intern();
        }

        /**
         * Empty time shows a constant in place of the value.
         */
        String detailTime() {
            return TextUtils.isEmpty(time) ? He4c3443d._se_v1("").intern() : time;
        }
    }

    /**
     * A non-static inner class so it can use the fragment's toDpPx. It draws dashes 4 design dp
     * long with 3 dp gaps, at least 1 px thick.
     */
    private class DashedLineView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashedLineView(Context context, int color) {
            super(context);
            paint.setColor(color);
            paint.setStrokeWidth(Math.max(1, toDpPx(1)));
            paint.setPathEffect(new DashPathEffect(new float[]{
                toDpPx(4), toDpPx(3)}, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Draws along the vertical centre across the full width, so the view's height only
            // sets where the line sits.
            float y = getHeight() / 2f;
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }

    @Override
    public String toString() {
        // Returns a constant instead of the default object description.
        return He4c3443d._se_v1("").intern();
    }
}
