/*
 * Shows the detail screen for one shop order, points record or bill record, drawn at fixed
 * positions on a 375dp-wide design that is scaled to the screen width. createView builds a
 * scrolling content frame and calls rebuild, which redraws the whole screen from shared fields:
 * mode, loadedCards, the loading and error flags, the online order fields and the finance contact.
 * loadOrderDetail sends a request keyed by recordId, and completeDetailRequest parses the reply
 * into loadedCards through applyDetail or applyBillDetail. For bill modes it can then chain
 * requestOnlineOrder, which checks whether a linked online order can be cancelled. Each request
 * increments detailRequestGeneration and arms a 15-second timeout, and replies, timeouts or dialog
 * confirmations whose captured generation no longer matches are ignored.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatOrderDetailActivity extends BaseFragment {
    /**
     * Mode values choose the card layout, the screen title and the request type. The preview title
     * tap computes (mode + 1) % 4, so it only produces 0 to 3 and never returns to
     * MODE_BILL_RECORD once left.
     */
    public static final int MODE_ORDER_SHIPPED = 0;
    public static final int MODE_POINT_CONSUME = 1;
    public static final int MODE_POINT_GAIN = 2;
    public static final int MODE_BILL_RECHARGE = 3;
    public static final int MODE_BILL_RECORD = 4;
    /**
     * All layout numbers in this class are design dp on a 375dp-wide canvas and are multiplied by
     * scaleFactor. CONTENT_HEIGHT_DP is the minimum scroll content height. STATUS_OFFSET_DP is the
     * white strip drawn above the title bar, which is why createView subtracts it from the top
     * inset.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int CONTENT_HEIGHT_DP = 812;
    private static final int STATUS_OFFSET_DP = 38;
    private static final int TOP_BAR_HEIGHT_DP = 55;

    /**
     * Cards parsed from the last accepted reply. The list is empty while loading, after an error
     * and before the first reply. rebuild walks it by index, and mergeCard and pointGainCard read
     * the same index, so the list must not change during a rebuild.
     */
    private final ArrayList<DetailContent> loadedCards = new ArrayList<>();

    /**
     * Used for the points and recharge detail requests. Shipped orders and bill records go through
     * GatNativeChat instead.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    /**
     * The reply can change mode: applyDetail switches between the two points modes when the server
     * reports the other one. The preview title tap also changes it.
     */
    private int mode;
    private float scaleFactor = 1f;
    private FrameLayout content;
    /**
     * Trimmed at construction. When it is empty, loadOrderDetail shows an error and sends no
     * request.
     */
    private String recordId = "";
    /**
     * Finance contact used by the contact button. It is shown whenever financeUserId is above
     * zero, and it is filled by setFinanceChatContext or by an online order status reply.
     */
    private long financeUserId;
    private String financeDisplayUid = "", financeNickname = "";
    /**
     * Identity of the online order linked to a bill. Only applyOnlineOrderIdentity fills these
     * fields, and only in bill modes. While onlineOrderNo is empty, the status query, the cancel
     * button, the checkout note and the checkout step of contactFinance are all skipped.
     */
    private String onlineOrderNo = "", onlineOrderKind = "", onlineOrderBillStatus = "";
    /**
     * Mall order status taken from a shipped-order reply. rebuild compares it to choose the cancel
     * button, the reminder button or neither.
     */
    private String mallStatus = "";
    /**
     * True for the zero- and one-argument constructors. In preview the screen draws built-in
     * sample cards, sends no request, and the title becomes a mode switcher.
     */
    private boolean qaPreview = true;
    /**
     * These three fields hold a reply injected by setDetailResponseForQa. loadOrderDetail
     * completes with them at once instead of sending a request.
     */
    private String qaDetailError;
    private JSONObject qaDetailResponse;
    private boolean qaDetailResponseInjected;
    /**
     * detailLoading blocks new requests and shows the loading text. detailReloadOnResume is set by
     * onPause. detailDestroyed is set once in onFragmentDestroy and stops every later callback.
     */
    private boolean detailLoading, detailReloadOnResume, detailDestroyed;
    /**
     * onlineOrderMayRefreshStatus allows a single detail reload when the status reply shows a
     * changed final status. onlineOrderCanCancel records that the last status reply listed the
     * cancel action. onlineOrderStatusFailed records that the status query failed or returned an
     * unusable reply, which shows a retry button.
     */
    private boolean onlineOrderMayRefreshStatus, onlineOrderCanCancel, onlineOrderStatusFailed;
    /**
     * Incremented when a request starts and again when it completes, times out, is paused or the
     * screen is destroyed. Callbacks capture it at start and act only on a match. For example, a
     * request starts at 5 and its reply moves it to 6, so the 15-second timeout then sees 5 ≠ 6
     * and does nothing.
     */
    private int detailRequestGeneration;
    /**
     * Holds at most one pending timeout. Each new request overwrites it after the previous request
     * has already cleared it.
     */
    private Runnable detailTimeout;
    private String detailError = "";
    /**
     * Chosen by applyBillDetail from the order type. singleCard reads it only in MODE_BILL_RECORD.
     */
    private int billIconRes = R.drawable.im_order_recharge_icon;

    public GatOrderDetailActivity() {
        this(MODE_ORDER_SHIPPED);
    }

    /**
     * Leaves qaPreview true, so createView draws sample cards and no request is sent.
     */
    public GatOrderDetailActivity(int mode) {
        this.mode = mode;
    }

    public GatOrderDetailActivity(int mode, String recordId) {
        this.mode = mode;
        // A null id becomes empty, which sends loadOrderDetail to its missing-record error instead
        // of a request.
        this.recordId = recordId != null ? recordId.trim() : "";
        qaPreview = false;
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    public boolean canBeginSlide() {
        return true;
    }

    @Override
    public boolean drawEdgeNavigationBar() {
        return false;
    }

    @Override
    public View createView(Context context) {
        // The standard action bar is not added because buildTopBar draws its own back arrow and
        // title inside the scrolling content.
        actionBar.setAddToContainer(false);
        // Computed once per createView from the current display width. Every scaleDp, scaleFloat
        // and toDpPx call after this uses it.
        updateScaleFactor();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xfff1f1f1);
        // Top padding is the system bar height minus the 38dp white strip that the content already
        // draws, floored at zero. For example, a 100px bar with toDpPx(38) = 76px gives 24px of
        // padding. The bottom padding keeps content above the navigation bar, and the insets are
        // consumed so children do not pad again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            root.setPadding(0, Math.max(0, bars.top - toDpPx(STATUS_OFFSET_DP)), 0, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        // Posted so insets are requested once the root is attached and the listener can run.
        root.post(() -> ViewCompat.requestApplyInsets(root));

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, LayoutHelper.createFrame(-1, -1f));
        content = new FrameLayout(context);
        // The height starts at the scaled 812dp design height. rebuild later raises it through
        // these same layout params when the content is taller.
        scroll.addView(content, LayoutHelper.createScroll(-1, scaleDp(CONTENT_HEIGHT_DP), Gravity.TOP));

        fragmentView = root;
        // Runs before loading so the top bar and status area exist at once. loadOrderDetail
        // rebuilds again in the loading state.
        rebuild(context);
        if (!qaPreview) loadOrderDetail(context);
        return fragmentView;
    }

    /**
     * Clears and redraws the whole screen from the fields. It is called after every state change.
     * The order is: top bar, then preview cards, the status text or the loaded cards, then the
     * action buttons, and finally the content height.
     */
    private void rebuild(Context context) {
        content.removeAllViews();
        content.setBackgroundColor(0xfff1f1f1);
        buildTopBar(context);
        // Preview draws fixed sample cards and returns before any action button or height change,
        // so the content keeps its initial height.
        if (qaPreview) {
            if (mode == MODE_POINT_GAIN) {
                buildDetailCard(context, pointGainCard(0, 105));
                buildDetailCard(context, pointFlowCard(1, 432));
            } else {
                buildDetailCard(context, singleCard(0, mode == MODE_BILL_RECHARGE ? 105 : 110));
            }
            return;
        }
        // Stands in as the bottom of the content when no loaded card is drawn. The card loop below
        // replaces it with the bottom of the last card.
        int nextTop = 278;
        // The status text shows the loading message, or detailError, or a generic message when the
        // error is empty. The retry button appears only once loading has stopped.
        if (detailLoading || loadedCards.isEmpty()) {
            String message = detailLoading
                    ? StringDecoder.decodeString("").intern()
                    : TextUtils.isEmpty(detailError) ? StringDecoder.decodeString("").intern() : detailError;
            TextView status = text(context, message, 16, 0xff666666, false);
            status.setGravity(Gravity.CENTER);
            addView(content, status, 335, 96, 20, 125);
            if (!detailLoading) {
                TextView retry = text(context, StringDecoder.decodeString("").intern(), 16, 0xffffffff, true);
                retry.setGravity(Gravity.CENTER);
                retry.setBackground(roundRect(0xff4ea4f2, 6, 0));
                retry.setOnClickListener(view -> loadOrderDetail(context));
                addView(content, retry, 140, 44, 118, 230);
            }
        } else {
            // Loaded cards stack vertically. The first starts at 110 for shipped and
            // points-consume layouts and at 105 otherwise, and each next card sits 24 below the
            // previous bottom. For example, a 328-high shipped card at 110 ends at 438, so the
            // next starts at 462.
            int offset = (mode == MODE_ORDER_SHIPPED || mode == MODE_POINT_CONSUME) ? 110 : 105;
            for (int i = 0; i < loadedCards.size(); i++) {
                DetailCard card = mode == MODE_POINT_GAIN ? pointGainCard(i, offset) : singleCard(i, offset);
                buildDetailCard(context, card);
                nextTop = offset + card.cardHeight;
                offset = nextTop + 24;
            }
        }
        // Compared with both the mall status and the online bill status below.
        String sharedStatus = StringDecoder.decodeString("").intern();
        // Mall actions apply only to shipped orders with loaded cards. When cancel is true, the
        // button label and dialog use the cancel texts, otherwise the reminder texts.
        if (mode == MODE_ORDER_SHIPPED && !detailLoading && !loadedCards.isEmpty()) {
            boolean cancel = StringDecoder.decodeString("").intern().equals(mallStatus)
                    || StringDecoder.decodeString("").intern().equals(mallStatus);
            boolean reminder = sharedStatus.equals(mallStatus)
                    || StringDecoder.decodeString("").intern().equals(mallStatus)
                    || StringDecoder.decodeString("").intern().equals(mallStatus);
            if (cancel || reminder) {
                TextView action = text(context, cancel ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 16, 0xffffffff, true);
                action.setGravity(Gravity.CENTER);
                action.setBackground(roundRect(0xff4ea4f2, 6, 0));
                action.setOnClickListener(view -> {
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(cancel ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern())
                            .setMessage(cancel ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern())
                            .setNegativeButton(StringDecoder.decodeString("").intern(), null)
                            .setPositiveButton(StringDecoder.decodeString("").intern(), (dialogInterface, which) -> updateMallOrder(context, cancel))
                            .create();
                    showDialog(dialog);
                });
                // Placed 20 below the last card. nextTop then moves by 64, which is the 20 gap
                // plus the 44 height.
                addView(content, action, 240, 44, 68, nextTop + 20);
                nextTop += 64;
            }
        }
        // contentBottom tracks the lowest drawn point in float design dp. buttonTop is the next
        // free slot, 30 below it.
        float contentBottom = nextTop;
        float buttonTop = contentBottom + 30f;
        // Needs a linked online order that is either cancellable or whose status query failed. The
        // cancel artwork is used for the first case and a text retry button for the second.
        if (!detailLoading && !loadedCards.isEmpty() && !onlineOrderNo.isEmpty()
                && (onlineOrderCanCancel || onlineOrderStatusFailed)) {
            View action;
            if (onlineOrderCanCancel) {
                action = addBillActionArtwork(context, R.drawable.im_order_cancel_button,
                        StringDecoder.decodeString("").intern(),
                        105.333336f, 35.333332f, 132.33333f, buttonTop);
                // The next slot sits 24.33 below the cancel artwork.
                contentBottom = buttonTop + 35.333332f;
                buttonTop = contentBottom + 24.333334f;
            } else {
                // The failed-status button is placed from nextTop like the mall action, and the
                // next slot is 20 below it.
                TextView disabled = text(context, StringDecoder.decodeString("").intern(),
                        16, 0xffffffff, true);
                disabled.setGravity(Gravity.CENTER);
                disabled.setBackground(roundRect(0xff4ea4f2, 6, 0));
                addView(content, disabled, 240, 44, 68, nextTop + 20);
                nextTop += 64;
                contentBottom = nextTop;
                buttonTop = 20f + contentBottom;
                action = disabled;
            }
            // In the failed state a tap simply repeats the status query. Otherwise the order
            // number, generation and user are captured before the confirmation dialog opens.
            action.setOnClickListener(view -> {
                if (!onlineOrderCanCancel) {
                    requestOnlineOrder(context, false);
                    return;
                }
                String orderNo = onlineOrderNo;
                int generation = detailRequestGeneration;
                long userId = getUserConfig().getClientUserId();
                String cancelTitle = StringDecoder.decodeString("").intern();
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(cancelTitle)
                        .setMessage(StringDecoder.decodeString("").intern())
                        .setNegativeButton(StringDecoder.decodeString("").intern(), null)
                        .setPositiveButton(cancelTitle,
                                (dialogInterface, which) -> {
                            // Confirming only proceeds if no request, reload or account switch
                            // happened while the dialog was open. For example, a resume reload
                            // increments the generation, so a confirm after it is ignored.
                            if (generation == detailRequestGeneration
                                    && userId == getUserConfig().getClientUserId()
                                    && orderNo.equals(onlineOrderNo)) {
                                requestOnlineOrder(context, true);
                            }
                        })
                        .create();
                showDialog(dialog);
            });
        }
        // An informational line shown for one order kind when the order cannot be cancelled and
        // its bill status is one of three values. It reuses sharedStatus as one of those values.
        if (!detailLoading && !loadedCards.isEmpty() && !onlineOrderNo.isEmpty()
                && !onlineOrderCanCancel
                && StringDecoder.decodeString("").intern().equals(onlineOrderKind)
                && (sharedStatus.equals(onlineOrderBillStatus)
                || StringDecoder.decodeString("").intern().equals(onlineOrderBillStatus)
                || StringDecoder.decodeString("").intern().equals(onlineOrderBillStatus))) {
            TextView onlineCheckoutStatus = text(context,
                    StringDecoder.decodeString("").intern(),
                    13, 0xff666666, false);
            onlineCheckoutStatus.setGravity(Gravity.CENTER);
            // addView takes whole design dp, so the fractional slot is rounded up. The next slot
            // then sits 36 lower, which is the 24 height plus 12.
            addView(content, onlineCheckoutStatus, 327, 24, 24, (int) Math.ceil(buttonTop));
            contentBottom = 36f + buttonTop;
            buttonTop = contentBottom;
        }
        // Shown whenever a finance user is known, which can be from the caller's context or from a
        // status reply.
        if (financeUserId > 0L) {
            addBillActionArtwork(context, R.drawable.im_order_contact_finance_button,
                    StringDecoder.decodeString("").intern(),
                    145.66667f, 37.333332f, 113.666664f, buttonTop)
                    .setOnClickListener(view -> contactFinance(context));
            contentBottom = 37.333332f + buttonTop;
        }
        // The content stays at least 812 design dp and otherwise grows to the lowest point plus a
        // 28 margin, rounded up. For example, a bottom of 900.4 gives ceil(928.4) = 929.
        int contentHeightDp = Math.max(CONTENT_HEIGHT_DP, (int) Math.ceil(contentBottom + 28f));
        // These are the ScrollView layout params set in createView, so rebuild must only run after
        // content has been added to the scroll view.
        content.getLayoutParams().height = toDpPx(contentHeightDp);
        content.requestLayout();
    }

    /**
     * Draws a 38dp white strip and a 55dp white title bar, with dividers at 38 and at 93 (38 +
     * 55). The back arrow and an invisible 64dp-wide hit area over the left of the bar both close
     * the screen. Only in preview does tapping the title cycle the mode and redraw.
     */
    private void buildTopBar(Context context) {
        View statusSpacer = new View(context);
        statusSpacer.setBackgroundColor(0xffffffff);
        addView(content, statusSpacer, 375, STATUS_OFFSET_DP, 0, 0);
        View titleBar = new View(context);
        titleBar.setBackgroundColor(0xffffffff);
        addView(content, titleBar, 375, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);
        addDivider(STATUS_OFFSET_DP, 0xff777777);
        addDivider(93, 0xff858585);
        ImageView back = addImage(content, context, R.drawable.im_order_back_arrow, 17, 20, 18, 56, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(view -> finishFragment());
        TextView title = text(context, screenTitle(), 18, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        title.setClickable(qaPreview);
        if (qaPreview) title.setOnClickListener(view -> {
            mode = (mode + 1) % 4;
            rebuild(context);
        });
        addView(content, title, 375, TOP_BAR_HEIGHT_DP, 0, 39);
        View finish = new View(context);
        finish.setClickable(true);
        finish.setOnClickListener(view -> finishFragment());
        addView(content, finish, 64, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);
    }

    /**
     * Draws an image button at design position (x, y) with a touch area of at least 44dp. The
     * extra space becomes padding split in half, with the odd pixel going right and bottom, and
     * the margins move back by the left and top halves so the image stays in place. For example, a
     * 106px-high image with 44dp equal to 132px gets 13px of padding above and below and a top
     * margin 13px higher.
     */
    private ImageView addBillActionArtwork(Context context, int resId, String description,
                                           float width, float height, float x, float y) {
        ImageView artwork = cutImage(context, resId, ImageView.ScaleType.FIT_XY);
        int visibleWidth = AndroidUtilities.dp(scaleFloat(width));
        int visibleHeight = AndroidUtilities.dp(scaleFloat(height));
        // Keep a touch target of at least 44dp around the artwork.
        int requiredWidth = Math.max(AndroidUtilities.dp(44), visibleWidth);
        int requiredHeight = Math.max(AndroidUtilities.dp(44), visibleHeight);
        int horizontalPadding = requiredWidth - visibleWidth;
        int verticalPadding = requiredHeight - visibleHeight;
        artwork.setPadding(
                horizontalPadding / 2,
                verticalPadding / 2,
                horizontalPadding - horizontalPadding / 2,
                verticalPadding - verticalPadding / 2
        );
        artwork.setContentDescription(description);
        artwork.setFocusable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                requiredWidth, requiredHeight, Gravity.LEFT | Gravity.TOP);
        params.leftMargin = AndroidUtilities.dp(scaleFloat(x)) - horizontalPadding / 2;
        params.topMargin = AndroidUtilities.dp(scaleFloat(y)) - verticalPadding / 2;
        content.addView(artwork, params);
        return artwork;
    }

    /**
     * Builds one card at x = 10: background image, horizontally centred icon, title, optional
     * amount, and an info panel with rows 32 apart. A dashed divider sits 28 into each row except
     * the last. The amount font drops from 31 to 28 above seven characters, and a value font drops
     * from 13 to 11 above 24 characters.
     */
    private void buildDetailCard(Context context, DetailCard design) {
        int rowCount = design.rows.length;
        FrameLayout card = new FrameLayout(context);
        addView(content, card, design.cardWidth, design.cardHeight, 10, design.top);
        card.addView(cutImage(context, design.cardRes, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(scaleDp(design.cardWidth), scaleDp(design.cardHeight), Gravity.LEFT | Gravity.TOP));
        card.addView(cutImage(context, design.iconRes, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(scaleDp(design.iconWidth), scaleDp(design.iconHeight), Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, scaleDp(design.iconTop), 0, 0));
        TextView title = text(context, design.title, 17, 0xff000000, true);
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        addToCard(card, title, 250, 25, 52, design.titleTop);
        if (!TextUtils.isEmpty(design.amount)) {
            int amountSize = design.amount.length() > 7 ? 28 : 31;
            TextView amount = text(context, design.amount, amountSize, 0xff000000, true);
            amount.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            addToCard(card, amount, 280, 40, 37, design.amountTop);
        }
        FrameLayout info = new FrameLayout(context);
        card.addView(info, LayoutHelper.createFrame(scaleDp(design.infoWidth), scaleDp(design.infoHeight), Gravity.LEFT | Gravity.TOP, scaleDp(10), scaleDp(design.infoTop), 0, 0));
        info.addView(cutImage(context, design.infoRes, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(scaleDp(design.infoWidth), scaleDp(design.infoHeight), Gravity.LEFT | Gravity.TOP));
        for (int row = 0; row < rowCount; row++) {
            int rowTop = row * 32;
            TextView label = text(context, design.rows[row][0], 14, 0xff000000, true);
            label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // Live cards use narrower label and value columns, 111 and 188 instead of 130 and 220.
            info.addView(label, LayoutHelper.createFrame(scaleDp(qaPreview ? 130 : 111), scaleDp(32), Gravity.LEFT | Gravity.TOP, scaleDp(13), scaleDp(rowTop), 0, 0));
            TextView value = text(context, design.rows[row][1], design.rows[row][1].length() > 24 ? 11 : 13, 0xff000000, true);
            value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            value.setSingleLine(true);
            value.setEllipsize(TextUtils.TruncateAt.END);
            // Values are single-line and cut off with an ellipsis, so in live mode a tap shows the
            // full label and value in a dialog. The content description joins the two for
            // accessibility.
            if (!qaPreview) {
                String name = design.rows[row][0];
                String fieldValue = design.rows[row][1];
                value.setContentDescription(name + StringDecoder.decodeString("").intern() + fieldValue);
                value.setOnClickListener(view -> showModal(name, fieldValue));
            }
            info.addView(value, LayoutHelper.createFrame(scaleDp(qaPreview ? 220 : 188), scaleDp(32), Gravity.RIGHT | Gravity.TOP, 0, scaleDp(rowTop), scaleDp(9), 0));
            if (row < rowCount - 1) {
                ImageView divider = cutImage(context, R.drawable.im_order_dashed_line, ImageView.ScaleType.FIT_XY);
                info.addView(divider, LayoutHelper.createFrame(scaleDp(328), scaleDp(2), Gravity.LEFT | Gravity.TOP, scaleDp(4), scaleDp(rowTop + 28), 0, 0));
            }
        }
    }

    /**
     * Returns the template for the current mode: points consume, bill recharge or record, or the
     * shipped default. mergeCard then keeps the template geometry and, outside preview, swaps in
     * the title, amount and rows from loadedCards. The shipped template has an empty amount, so
     * buildDetailCard draws no amount for it in preview.
     */
    private DetailCard singleCard(int index, int top) {
        String lastValue = StringDecoder.decodeString("").intern();
        String lastLabel = StringDecoder.decodeString("").intern();
        String thirdValue = StringDecoder.decodeString("").intern();
        String thirdLabel = StringDecoder.decodeString("").intern();
        String firstLabel = StringDecoder.decodeString("").intern();
        if (mode ==  MODE_POINT_CONSUME) {
            return mergeCard(new DetailCard(R.drawable.im_order_card_point_consume, 352, 299, top,
                    R.drawable.im_order_points_icon, 29, 40, 22, StringDecoder.decodeString("").intern(), 69, StringDecoder.decodeString("").intern(), 100,
                    R.drawable.im_order_info_4_rows, 334, 142, 147, new String[][]{
                    {firstLabel, StringDecoder.decodeString("").intern()},
                    {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()},
                    {thirdLabel, thirdValue},
                    {lastLabel, lastValue}}), index);
        }
        if (mode == MODE_BILL_RECHARGE || mode == MODE_BILL_RECORD) {
            // Bill records use the icon picked by applyBillDetail. Recharge always uses the
            // recharge icon.
            int cardIcon = mode == MODE_BILL_RECORD ? billIconRes : R.drawable.im_order_recharge_icon;
            return mergeCard(new DetailCard(R.drawable.im_order_card_recharge, 353, 316, top,
                cardIcon, 40, 40, 21, StringDecoder.decodeString("").intern(), 75, StringDecoder.decodeString("").intern(), 104,
                R.drawable.im_order_info_4_rows, 334, 142, 156, new String[][]{
                {firstLabel, StringDecoder.decodeString("").intern()},
                {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()},
                {thirdLabel, thirdValue},
                {lastLabel, lastValue}}), index);
        }
        return mergeCard(new DetailCard(R.drawable.im_order_card_shipped, 353, 328, top,
                R.drawable.im_order_shop_icon, 37, 40, 32, StringDecoder.decodeString("").intern(), 103, "", 0,
                R.drawable.im_order_info_5_rows, 334, 164, 147, new String[][]{
                {firstLabel, StringDecoder.decodeString("").intern()},
                {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()},
                {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()},
                {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()},
                {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()}}), index);
    }

    /**
     * Uses the shorter three-row layout in preview or when the loaded card does not have exactly
     * four rows. A four-row card uses the taller layout of pointFlowCard. detailContentFromJson
     * only lets three or four rows through for this mode.
     */
    private DetailCard pointGainCard(int index, int top) {
        if (qaPreview || loadedCards.get(index).rows.length != 4) {
            return mergeCard(new DetailCard(R.drawable.im_order_card_point_gain_small, 353, 270, top,
            R.drawable.im_order_points_icon, 29, 40, 22, StringDecoder.decodeString("").intern(), 75, StringDecoder.decodeString("").intern(), 105,
            R.drawable.im_order_info_3_rows, 334, 100, 156, new String[][]{
            {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()},
            {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()},
            {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()}}), index);
        }
        return pointFlowCard(index, top);
    }

    /**
     * The taller four-row points layout. In preview, rebuild also draws it directly as a second
     * sample card.
     */
    private DetailCard pointFlowCard(int index, int top) {
        return mergeCard(new DetailCard(R.drawable.im_order_card_point_gain_large, 353, 300, top,
                R.drawable.im_order_points_icon, 29, 40, 32, StringDecoder.decodeString("").intern(), 82, StringDecoder.decodeString("").intern(), 112,
                R.drawable.im_order_info_4_rows, 334, 142, 147, new String[][]{
                {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()},
                {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()},
                {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()},
                {StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()}}), index);
    }

    /**
     * In preview the template is returned unchanged. Otherwise index must be valid in loadedCards,
     * because the template supplies only positions, sizes and images, while the title, amount and
     * rows come from the parsed payload.
     */
    private DetailCard mergeCard(DetailCard fallback, int index) {
        if (qaPreview) return fallback;
        DetailContent payload = loadedCards.get(index);
        return new DetailCard(fallback.cardRes, fallback.cardWidth, fallback.cardHeight, fallback.top,
                fallback.iconRes, fallback.iconWidth, fallback.iconHeight, fallback.iconTop,
                payload.title, fallback.titleTop, payload.amount, fallback.amountTop,
                fallback.infoRes, fallback.infoWidth, fallback.infoHeight, fallback.infoTop, payload.rows);
    }

    /**
     * Used for the first load, retry, resume and follow-ups after actions. It allows one
     * status-driven reload of the online order.
     */
    private void loadOrderDetail(Context context) {
        loadOrderDetail(context, true);
    }

    private void loadOrderDetail(Context context, boolean refreshOnlineStatus) {
        // A second call while loading, or any call after destroy, is ignored.
        if (detailLoading || detailDestroyed) return;

        // Clears the old cards and all online order state so stale buttons disappear during the
        // reload. Finance context is cleared for recharge mode or for one online order kind, so
        // only the new reply can restore it.
        loadedCards.clear();
        if (mode == MODE_BILL_RECHARGE || StringDecoder.decodeString("").intern().equals(onlineOrderKind)) {
            setFinanceChatContext(null);
        }
        onlineOrderNo = onlineOrderKind = "";
        onlineOrderBillStatus = "";
        onlineOrderMayRefreshStatus = refreshOnlineStatus;
        onlineOrderCanCancel = onlineOrderStatusFailed = false;
        detailError = "";
        // A missing record id becomes an immediate error screen without changing the generation.
        if (TextUtils.isEmpty(recordId)) {
            detailError = StringDecoder.decodeString("").intern();
            rebuild(context);
            return;
        }

        detailLoading = true;
        rebuild(context);
        final int requestId = ++detailRequestGeneration;
        // An injected reply goes through the same completion path as a network reply. It counts as
        // success exactly when no injected error text was given.
        if (qaDetailResponseInjected) {
            boolean injectedSuccess = TextUtils.isEmpty(qaDetailError);
            completeDetailRequest(context, requestId, injectedSuccess, qaDetailError, qaDetailResponse);
            return;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), recordId);
            payload.put(StringDecoder.decodeString("").intern(), typeForMode());
        } catch (Exception e) {
            completeDetailRequest(context, requestId, false,
                    StringDecoder.decodeString("").intern(), null);
            return;
        }

        // After 15 seconds a still-current request is completed as a failure. Once the reply has
        // been handled, the generation no longer matches and this does nothing.
        detailTimeout = () -> {
            if (requestId == detailRequestGeneration && !detailDestroyed) {
                completeDetailRequest(context, requestId, false,
                        StringDecoder.decodeString("").intern(), null);
            }
        };
        AndroidUtilities.runOnUIThread(detailTimeout, 15000);
        long requestUserId = getUserConfig().getClientUserId();
        // A reply that arrives after the client user changed is dropped. Otherwise
        // completeDetailRequest checks the generation.
        GatProtocolRepository.BizRawCallback callback = (success, errorMessage, response) -> {
            if (requestUserId == getUserConfig().getClientUserId()) {
                completeDetailRequest(context, requestId, success, errorMessage, response);
            }
        };
        String type = StringDecoder.decodeString("").intern();
        // Shipped orders and bill records are requested through GatNativeChat with different
        // commands. The points and recharge modes use the repository with the default command.
        if (mode == MODE_ORDER_SHIPPED) {
            GatNativeChat.request(this, type, payload, callback);
        } else if (mode == MODE_BILL_RECORD) {
            GatNativeChat.request(this, StringDecoder.decodeString("").intern(), payload,
                    callback);
        } else {
            protocolRepository.invokeBizRaw(type, payload, callback);
        }
    }

    /**
     * Drops stale or post-destroy results, then increments the generation so the pending timeout
     * or a late reply is ignored. A failed request, a null reply or a reply rejected by
     * applyDetail each sets its own error text.
     */
    private void completeDetailRequest(Context context, int requestId, boolean success,
                                       String errorMessage, JSONObject response) {
        if (requestId != detailRequestGeneration || detailDestroyed) return;
        detailRequestGeneration++;
        cancelDetailTimeout();
        detailLoading = false;
        if (!success) {
            // An empty error, or one equal to a particular value, shows a generic message. Any
            // other message is shown after a fixed prefix.
            detailError = TextUtils.isEmpty(errorMessage)
                    || StringDecoder.decodeString("").intern().equalsIgnoreCase(errorMessage)
                    ? StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern() + errorMessage;
        } else if (response == null) {
            detailError = StringDecoder.decodeString("").intern();
        } else if (!applyDetail(response)) {
            detailError = StringDecoder.decodeString("").intern();
        }
        // On a live, non-injected success in bill modes, the linked online order is read. When
        // there is one, requestOnlineOrder takes over and redraws the screen itself, so the
        // rebuild below is skipped.
        if (detailError.isEmpty() && !qaPreview && !qaDetailResponseInjected) {
            applyOnlineOrderIdentity(response);
            if (!onlineOrderNo.isEmpty()) {
                requestOnlineOrder(context, false);
                return;
            }
        }
        if (content != null && fragmentView != null) rebuild(context);
    }

    /**
     * Null clears all three fields. Missing keys give 0 or an empty string. It returns this so
     * callers can chain it when creating the screen.
     */
    public GatOrderDetailActivity setFinanceChatContext(JSONObject data) {
        financeUserId = data != null
                ? data.optLong(StringDecoder.decodeString("").intern(), 0L) : 0L;
        financeDisplayUid = data == null ? "" : data.optString(
                StringDecoder.decodeString("").intern(), "");
        financeNickname = data != null
                ? data.optString(StringDecoder.decodeString("").intern(), "") : "";
        return this;
    }

    /**
     * Runs only for bill modes. The record must carry a required marker value, and its order
     * number must start with the prefix. The text after the first five characters must parse as a
     * positive long whose digits rebuild the number exactly. For example, digits 0042 parse to 42,
     * the rebuilt string differs, and the record is rejected.
     */
    private void applyOnlineOrderIdentity(JSONObject response) {
        if (response == null || (mode != MODE_BILL_RECHARGE && mode != MODE_BILL_RECORD)) {
            return;
        }
        JSONObject record = response.optJSONObject(StringDecoder.decodeString("").intern());
        if (record == null || !StringDecoder.decodeString("").intern().equals(
                record.optString(StringDecoder.decodeString("").intern()))) {
            return;
        }
        String orderNo = record.optString(StringDecoder.decodeString("").intern());
        String prefix = StringDecoder.decodeString("").intern();
        if (!orderNo.startsWith(prefix)) return;
        long orderNumber;
        try {
            orderNumber = Long.parseLong(orderNo.substring(5));
        } catch (NumberFormatException ignored) {
            return;
        }
        if (orderNumber <= 0L
                || !(prefix + orderNumber).equals(orderNo)) {
            return;
        }

        // The expected number is recordId with the prefix added when it is missing.
        String expectedOrderNo = recordId.startsWith(prefix)
                ? recordId
                : prefix + recordId;
        // The record's kind maps to one of two checkout kinds. Any other kind returns early, as
        // does a record whose second kind field differs or whose online number is blank.
        String kind = record.optString(StringDecoder.decodeString("").intern());
        boolean firstKindMatches = StringDecoder.decodeString("").intern().equals(kind);
        String expectedKind = StringDecoder.decodeString("").intern();
        String checkoutOrderKind;
        if (firstKindMatches) checkoutOrderKind = expectedKind;
        else if (StringDecoder.decodeString("").intern().equals(kind)) {
            checkoutOrderKind = StringDecoder.decodeString("").intern();
        } else {
            checkoutOrderKind = "";
        }
        String onlineNoField = StringDecoder.decodeString("").intern();
        String onlineNo = record.optString(onlineNoField).trim();
        if (checkoutOrderKind.isEmpty() || !checkoutOrderKind.equals(record.optString(
                StringDecoder.decodeString("").intern())) || onlineNo.isEmpty()) return;
        // The alternative match is for recharge mode with the expected kind. There the raw online
        // number field equals recordId, and recordId neither contains a given text nor matches a
        // given pattern. Either this or the order number match is enough.
        boolean sameRecordId = mode == MODE_BILL_RECHARGE
                && expectedKind.equals(checkoutOrderKind)
                && !recordId.contains(StringDecoder.decodeString("").intern())
                && !recordId.matches(StringDecoder.decodeString("").intern())
                && recordId.equals(record.optString(onlineNoField));
        if (!expectedOrderNo.equals(orderNo) && !sameRecordId) return;

        // The trimmed online number is stored. The bill status stored alongside is compared later
        // to detect a changed status and to choose the checkout note.
        onlineOrderNo = onlineNo;
        onlineOrderKind = checkoutOrderKind;
        onlineOrderBillStatus = record.optString(StringDecoder.decodeString("").intern());
    }

    /**
     * Queries the online order's status when cancel is false, or cancels it when cancel is true.
     * Cancelling is refused unless the last query marked the order cancellable. The order number,
     * kind and user are captured so a reply for another order or account is ignored.
     */
    private void requestOnlineOrder(Context context, boolean cancel) {
        if (detailLoading || detailDestroyed || qaPreview || qaDetailResponseInjected
                || content == null
                || currentAccount != UserConfig.selectedAccount
                || onlineOrderNo.isEmpty()
                || cancel && !onlineOrderCanCancel) return;
        String orderNo = onlineOrderNo;
        String orderKind = onlineOrderKind;
        long requestUserId = getUserConfig().getClientUserId();
        if (requestUserId <= 0L) return;
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), orderNo);
            payload.put(StringDecoder.decodeString("").intern(), orderKind);
        } catch (Exception e) {
            return;
        }

        int requestId = ++detailRequestGeneration;
        detailLoading = true;
        // For one order kind the finance contact is cleared before the query, so only the status
        // reply can set it again.
        if (StringDecoder.decodeString("").intern().equals(orderKind)) {
            setFinanceChatContext(null);
        }
        // The cancellable and failed flags are cleared before the redraw so the action buttons
        // disappear while the query runs.
        onlineOrderCanCancel = onlineOrderStatusFailed = false;
        rebuild(context);
        // If no reply comes in time, a timed-out cancel shows a dialog and reloads the full
        // detail. A timed-out query marks the status as failed so the retry button appears.
        detailTimeout = () -> {
            if (requestId == detailRequestGeneration && !detailDestroyed
                    && requestUserId == getUserConfig().getClientUserId()
                    && currentAccount == UserConfig.selectedAccount) {
                detailRequestGeneration++;
                cancelDetailTimeout();
                detailLoading = false;
                if (cancel) {
                    showModal(StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern());
                    loadOrderDetail(context);
                } else {
                    onlineOrderStatusFailed = true;
                    rebuild(context);
                }
            }
        };
        AndroidUtilities.runOnUIThread(detailTimeout, 15000);

        String command = cancel ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern();
        // The reply is dropped if another request replaced this one, or if the screen, user,
        // account or online order number changed since sending.
        GatNativeChat.request(this, command, payload, (success, errorMessage, response) -> {
            if (requestId != detailRequestGeneration || detailDestroyed
                    || requestUserId != getUserConfig().getClientUserId()
                    || currentAccount != UserConfig.selectedAccount
                    || !orderNo.equals(onlineOrderNo)) return;
            detailRequestGeneration++;
            cancelDetailTimeout();
            detailLoading = false;
            JSONObject data = response == null ? null
                    : response.optJSONObject(StringDecoder.decodeString("").intern());
            String reloadStatus = StringDecoder.decodeString("").intern();
            String secondCancelableStatus = StringDecoder.decodeString("").intern();
            String actionsField = StringDecoder.decodeString("").intern();
            String cancelableState = StringDecoder.decodeString("").intern();
            String firstCancelableStatus = StringDecoder.decodeString("").intern();
            String financeState = StringDecoder.decodeString("").intern();
            String cancelledStatus = StringDecoder.decodeString("").intern();
            String stateField = StringDecoder.decodeString("").intern();
            String billStatusField = StringDecoder.decodeString("").intern();
            // The reply is valid only if it succeeded, has a data object, and both number fields
            // equal the order. The kind must match, the state must be one of two values, the bill
            // status must be one of four values, and an actions array must be present.
            boolean valid = success && data != null
                    && orderNo.equals(data.optString(StringDecoder.decodeString("").intern()))
                    && orderNo.equals(data.optString(StringDecoder.decodeString("").intern()))
                    && orderKind.equals(data.optString(StringDecoder.decodeString("").intern()))
                    && (financeState.equals(data.optString(stateField))
                    || cancelableState.equals(data.optString(stateField)))
                    && (firstCancelableStatus.equals(data.optString(billStatusField))
                    || secondCancelableStatus.equals(data.optString(billStatusField))
                    || reloadStatus.equals(data.optString(billStatusField))
                    || cancelledStatus.equals(data.optString(billStatusField)))
                    && data.optJSONArray(actionsField) != null;
            // For a cancel, any result other than a valid reply with the cancelled status shows a
            // dialog. The screen then reloads in every case.
            if (cancel) {
                if (!valid || !cancelledStatus.equals(data.optString(billStatusField))) {
                    // A successful but unusable reply, or a failure without text, shows a generic
                    // message. Otherwise the server text is shown through
                    // GatUserMessage.forDisplay.
                    String message = success || TextUtils.isEmpty(errorMessage)
                            ? StringDecoder.decodeString("").intern()
                            : GatUserMessage.forDisplay(errorMessage,
                                    StringDecoder.decodeString("").intern());
                    showModal(StringDecoder.decodeString("").intern(), message);
                }
                loadOrderDetail(context);
                return;
            }
            onlineOrderStatusFailed = !valid;
            String financeKind = StringDecoder.decodeString("").intern();
            // For the finance kind in the finance state, a positive user id in the reply replaces
            // the finance contact used by the contact button.
            if (valid && financeKind.equals(orderKind)
                    && financeState.equals(data.optString(stateField))) {
                String financeUserField = StringDecoder.decodeString("").intern();
                if (data.optLong(financeUserField) > 0L) {
                    financeUserId = data.optLong(financeUserField);
                    financeDisplayUid = GatDisplayUid.value(data.optString(
                            StringDecoder.decodeString("").intern()));
                    financeNickname = data.optString(StringDecoder.decodeString("").intern(), "");
                }
            }
            // When the reply shows the reload or cancelled status and that differs from the status
            // in the detail reply, the detail reloads once. It passes false so the next status
            // reply cannot reload again. For example, a pending detail followed by a cancelled
            // status reloads, and if the reloaded detail still says pending, the next status reply
            // only redraws.
            if (valid && onlineOrderMayRefreshStatus && (reloadStatus.equals(data.optString(
                    billStatusField)) || cancelledStatus.equals(data.optString(billStatusField)))
                    && !onlineOrderBillStatus.equals(data.optString(billStatusField))) {
                loadOrderDetail(context, false);
                return;
            }
            // The order is cancellable only in the cancellable state, or the finance state for the
            // finance kind, with one of the first two bill statuses and the cancel action listed
            // in the actions array.
            if (valid && (cancelableState.equals(data.optString(stateField))
                    || financeKind.equals(orderKind) && financeState.equals(data.optString(stateField)))
                    && (firstCancelableStatus.equals(data.optString(billStatusField))
                    || secondCancelableStatus.equals(data.optString(billStatusField)))) {
                JSONArray actions = data.optJSONArray(actionsField);
                for (int i = 0; i < actions.length(); i++) {
                    if (StringDecoder.decodeString("").intern().equals(
                            actions.optString(i))) onlineOrderCanCancel = true;
                }
            }
            rebuild(context);
        });
    }

    /**
     * Removes the pending timeout from the UI thread queue and forgets it so a later call does
     * nothing.
     */
    private void cancelDetailTimeout() {
        if (detailTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(detailTimeout);
            detailTimeout = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads once after a pause, and only when the view still exists.
        if (!detailReloadOnResume || content == null) return;
        detailReloadOnResume = false;
        loadOrderDetail(content.getContext());
    }

    @Override
    public void onPause() {
        // Live screens schedule a reload for resume. Any in-flight request is abandoned by
        // incrementing the generation, so its reply and timeout are ignored. No redraw happens
        // here, so the loading text stays until the resume reload replaces it.
        if (!qaPreview && !qaDetailResponseInjected) detailReloadOnResume = true;
        if (detailLoading) {
            detailRequestGeneration++;
            cancelDetailTimeout();
            detailLoading = false;
        }
        super.onPause();
    }

    @Override
    public void onFragmentDestroy() {
        // These flags stop every pending callback and request method. Nulling content also makes
        // requestOnlineOrder and onResume return early.
        detailDestroyed = true;
        detailRequestGeneration++;
        detailLoading = false;
        detailReloadOnResume = false;
        cancelDetailTimeout();
        content = null;
        super.onFragmentDestroy();
    }

    @Override
    public String toString() {
        return StringDecoder.decodeString("").intern();
    }

    /**
     * Needs a known finance user and a linked online order, and shows a dialog when the order is
     * missing. For kinds other than the expected one, it opens the private chat at once. For the
     * expected kind, it first sends a checkout request and opens the chat only when the reply
     * confirms the same order and finance user.
     */
    private void contactFinance(Context context) {
        if (detailLoading || detailDestroyed || qaPreview || qaDetailResponseInjected
                || currentAccount != UserConfig.selectedAccount
                || financeUserId <= 0L) return;
        if (onlineOrderNo.isEmpty() || onlineOrderKind.isEmpty()) {
            showModal(StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern());
            return;
        }
        String expectedOnlineKind = StringDecoder.decodeString("").intern();
        if (!expectedOnlineKind.equals(onlineOrderKind)) {
            GatNativeChat.openPrivate(this, financeUserId, financeDisplayUid,
                    financeNickname, "");
            return;
        }
        String orderNo = onlineOrderNo;
        // The finance user is captured so the reply is dropped if a status reply replaced the
        // contact while the request was running.
        long requestedFinanceUserId = financeUserId;
        long requestUserId = getUserConfig().getClientUserId();
        if (requestUserId <= 0L) return;
        String orderKind = expectedOnlineKind;
        JSONObject checkout = new JSONObject();
        try {
            checkout.put(StringDecoder.decodeString("").intern(),
                    orderNo);
            checkout.put(StringDecoder.decodeString("").intern(), orderKind);
        } catch (Exception e) {
            return;
        }
        int requestId = ++detailRequestGeneration;
        detailLoading = true;
        rebuild(context);
        // On timeout the loading state ends, the screen redraws and a dialog reports the failure.
        // No chat is opened.
        detailTimeout = () -> {
            if (requestId == detailRequestGeneration && !detailDestroyed
                    && requestUserId == getUserConfig().getClientUserId()
                    && currentAccount == UserConfig.selectedAccount) {
                detailRequestGeneration++;
                cancelDetailTimeout();
                detailLoading = false;
                rebuild(context);
                showModal(StringDecoder.decodeString("").intern(),
                        StringDecoder.decodeString("").intern());
            }
        };
        AndroidUtilities.runOnUIThread(detailTimeout, 15000);
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), checkout,
                (success, errorMessage, response) -> {
            if (requestId != detailRequestGeneration || detailDestroyed
                    || requestUserId != getUserConfig().getClientUserId()
                    || currentAccount != UserConfig.selectedAccount
                    || !orderNo.equals(onlineOrderNo)
                    || requestedFinanceUserId != financeUserId) return;
            detailRequestGeneration++;
            cancelDetailTimeout();
            detailLoading = false;
            // The loading state is removed before either opening the chat or showing the error, so
            // the action buttons come back.
            rebuild(context);
            JSONObject order = response == null ? null
                    : response.optJSONObject(StringDecoder.decodeString("").intern());
            JSONObject peer = response == null ? null
                    : response.optJSONObject(StringDecoder.decodeString("").intern());
            // The chat opens only if both order number fields match, two order fields hold fixed
            // values, and both the order and the peer name the finance user captured at tap time.
            if (success && order != null && peer != null
                    && orderNo.equals(order.optString(StringDecoder.decodeString("").intern()))
                    && orderNo.equals(order.optString(StringDecoder.decodeString("").intern()))
                    && StringDecoder.decodeString("").intern().equals(
                            order.optString(StringDecoder.decodeString("").intern()))
                    && StringDecoder.decodeString("").intern().equals(
                            order.optString(StringDecoder.decodeString("").intern()))
                    && order.optLong(StringDecoder.decodeString("").intern()) == requestedFinanceUserId
                    && peer.optLong(StringDecoder.decodeString("").intern()) == requestedFinanceUserId) {
                GatNativeChat.openPrivate(this, requestedFinanceUserId, financeDisplayUid,
                        financeNickname, "");
                return;
            }
            // A successful but mismatched reply gets a generic message. A failure shows the server
            // text through GatUserMessage.forDisplay.
            String message = success ? StringDecoder.decodeString("").intern()
                    : GatUserMessage.forDisplay(errorMessage, StringDecoder.decodeString("").intern());
            showModal(StringDecoder.decodeString("").intern(), message);
        });
    }

    /**
     * Sends the mall cancel or reminder for recordId. On reply or timeout the loading state ends
     * and the detail reloads so the new mall status picks the buttons. A failed reply also shows a
     * dialog first.
     */
    private void updateMallOrder(Context context, boolean cancel) {
        if (detailLoading || detailDestroyed || recordId.isEmpty()) return;
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), recordId);
            payload.put(StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern());
        } catch (Exception e) {
            return;
        }
        long requestUserId = getUserConfig().getClientUserId();
        int requestId = ++detailRequestGeneration;
        detailLoading = true;
        rebuild(context);
        detailTimeout = () -> {
            if (requestId == detailRequestGeneration && !detailDestroyed) {
                // The generation and loading flag are reset before the reload, because
                // loadOrderDetail returns early while detailLoading is true.
                detailRequestGeneration++;
                detailLoading = false;
                loadOrderDetail(context);
            }
        };
        AndroidUtilities.runOnUIThread(detailTimeout, 15000);
        String updateCommand = cancel ? ""
                : "";
        GatNativeChat.request(this, updateCommand, payload, (success, errorMessage, response) -> {
            if (requestUserId != getUserConfig().getClientUserId()
                    || requestId != detailRequestGeneration || detailDestroyed) {
                return;
            }
            detailRequestGeneration++;
            cancelDetailTimeout();
            detailLoading = false;
            if (!success) {
                showModal(StringDecoder.decodeString("").intern(),
                        GatUserMessage.forDisplay(errorMessage,
                                StringDecoder.decodeString("").intern()));
            }
            loadOrderDetail(context);
        });
    }

    /**
     * Converts a design value to pixels: it scales it to screen dp and then converts to pixels.
     */
    private int toDpPx(int designDp) {
        return AndroidUtilities.dp(scaleDp(designDp));
    }

    /**
     * Negative values pass through unchanged so size sentinels such as the -1 full-width value
     * stay intact. Other values are scaled and rounded. For example, on a 412dp screen the factor
     * is about 1.0987, so 110 becomes 121.
     */
    private int scaleDp(int designDp) {
        if (designDp < 0) {
            return designDp;
        }
        return Math.round(designDp * scaleFactor);
    }

    /**
     * Unrounded variant used for fractional positions and for text sizes.
     */
    private float scaleFloat(float designDp) {
        return designDp * scaleFactor;
    }

    private void updateScaleFactor() {
        // A width of zero or less, before display size is known, falls back to the design width,
        // which gives a factor of 1.
        float screenWidthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        float safeScreenWidthDp = screenWidthDp <= 0f ? DESIGN_WIDTH_DP : screenWidthDp;
        scaleFactor = safeScreenWidthDp / DESIGN_WIDTH_DP;
    }

    /**
     * One title is used for shipped orders, one for both bill modes, and one for both points
     * modes.
     */
    private String screenTitle() {
        if (mode == MODE_ORDER_SHIPPED) return StringDecoder.decodeString("").intern();
        if (mode != MODE_BILL_RECHARGE && mode != MODE_BILL_RECORD) {
            return StringDecoder.decodeString("").intern();
        }
        return StringDecoder.decodeString("").intern();
    }

    private void showModal(String title, String message) {
        // Does nothing when the fragment has no activity, for example after it has been detached.
        if (getParentActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Text size is scaled like the layout. Font padding is turned off so text centred in a
     * fixed-height box lines up with the design.
     */
    private TextView text(Context context, String value, int sizeDp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sizeDp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        return view;
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId, int width, int height,
                               int leftDp, int topDp, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addView(parent, image, width, height, leftDp, topDp);
        return image;
    }

    /**
     * Creates the image without layout params. Callers add it with their own frame params.
     */
    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * Uses content's context, so it can only run while content is set, as inside rebuild.
     */
    private void addDivider(int topDp, int color) {
        View divider = new View(content.getContext());
        divider.setBackgroundColor(color);
        addView(content, divider, 375, 1, 0, topDp);
    }

    private void addView(FrameLayout parent, View child, int widthDp, int heightDp, int leftDp, int topDp) {
        parent.addView(child, LayoutHelper.createFrame(scaleDp(widthDp), scaleDp(heightDp), Gravity.LEFT | Gravity.TOP, scaleDp(leftDp), scaleDp(topDp), 0, 0));
    }

    private void addToCard(FrameLayout card, View child, int widthDp, int heightDp, int leftDp, int topDp) {
        card.addView(child, LayoutHelper.createFrame(scaleDp(widthDp), scaleDp(heightDp), Gravity.LEFT | Gravity.TOP, scaleDp(leftDp), scaleDp(topDp), 0, 0));
    }

    /**
     * A border is drawn only when the stroke colour has non-zero alpha. Every caller here passes
     * 0, so these buttons are plain filled rounded rectangles.
     */
    private GradientDrawable roundRect(int color, int radiusDp, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(toDpPx(radiusDp));
        if (Color.alpha(stroke) != 0) drawable.setStroke(toDpPx(1), stroke);
        return drawable;
    }

    /**
     * The type value sent with the detail request. Both points modes fall to the last branch.
     */
    private String typeForMode() {
        if (mode == MODE_BILL_RECORD) return StringDecoder.decodeString("").intern();
        if (mode == MODE_ORDER_SHIPPED) return StringDecoder.decodeString("").intern();
        if (mode == MODE_BILL_RECHARGE) return StringDecoder.decodeString("").intern();
        return StringDecoder.decodeString("").intern();
    }

    /**
     * Bill records are parsed separately. Otherwise the reply's type picks a mode, which must
     * equal the requested mode, except that either points mode accepts the other. If present, a
     * requested-type field must match the expected type. Any card that fails to parse rejects the
     * whole reply, leaving loadedCards unchanged.
     */
    private boolean applyDetail(JSONObject data) {
        if (mode == MODE_BILL_RECORD) return applyBillDetail(data);

        String detailKey = StringDecoder.decodeString("").intern();
        String type = data.optString(detailKey, "");
        boolean pointGainType = StringDecoder.decodeString("").intern().equals(type);
        String expectedType = StringDecoder.decodeString("").intern();

        int resolvedMode;
        if (pointGainType) {
            resolvedMode = MODE_POINT_GAIN;
        } else if (StringDecoder.decodeString("").intern().equals(type)) {
            resolvedMode = MODE_POINT_CONSUME;
        } else if (StringDecoder.decodeString("").intern().equals(type)) {
            resolvedMode = MODE_BILL_RECHARGE;
            expectedType = StringDecoder.decodeString("").intern();
        } else {
            if (!StringDecoder.decodeString("").intern().equals(type)) {
                return false;
            }
            expectedType = StringDecoder.decodeString("").intern();
            resolvedMode = MODE_ORDER_SHIPPED;
        }
        if (((mode == MODE_POINT_GAIN || mode == MODE_POINT_CONSUME)
                && (resolvedMode == MODE_POINT_GAIN || resolvedMode == MODE_POINT_CONSUME))
                || mode == resolvedMode) {
            String requestedKey = StringDecoder.decodeString("").intern();
            if (data.has(requestedKey) && !expectedType.equals(data.optString(requestedKey, ""))) return false;
            JSONArray cards = data.optJSONArray(StringDecoder.decodeString("").intern());
            // A missing or empty card array counts as an invalid reply.
            if (cards == null || cards.length() == 0) return false;

            ArrayList<DetailContent> parsed = new ArrayList<>();
            String mallReference = StringDecoder.decodeString("").intern();
            for (int i = 0; i < cards.length(); i++) {
                // Each card gets the reply's mall object so recharge rows can use its time and
                // six-row shipped cards can be rebuilt from it.
                DetailContent child = detailContentFromJson(cards.optJSONObject(i), resolvedMode,
                        data.optJSONObject(mallReference));
                if (child == null) return false;
                parsed.add(child);
            }
            mode = resolvedMode;
            // Shipped orders also need a mall object whose id equals a fixed prefix plus recordId,
            // with the first match of a pattern removed. Its status is kept for the mall action
            // buttons.
            if (resolvedMode == MODE_ORDER_SHIPPED) {
                JSONObject mall = data.optJSONObject(mallReference);
                if (mall == null) return false;
                String expectedMallId = StringDecoder.decodeString("").intern()
                        + this.recordId.replaceFirst(
                        StringDecoder.decodeString("").intern(), "");
                String mallIdField = StringDecoder.decodeString("").intern();
                if (!expectedMallId.equals(mall.optString(mallIdField))) return false;
                String mallStatusField = StringDecoder.decodeString("").intern();
                mallStatus = mall.optString(mallStatusField);
            }
            // The cards are replaced only after every check has passed.
            loadedCards.clear();
            loadedCards.addAll(parsed);
            return true;
        }
        return false;
    }

    /**
     * Accepts a bill only if the record id equals recordId, with the prefix added when missing.
     * The record must also have a fixed status value, three non-blank string fields and a
     * non-empty payment time. It then builds one four-row card and picks billIconRes.
     */
    private boolean applyBillDetail(JSONObject data) {
        JSONObject child = data.optJSONObject(StringDecoder.decodeString("").intern());
        String prefix = StringDecoder.decodeString("").intern();
        String billRecordId = recordId.startsWith(prefix)
                ? recordId
                : prefix + recordId;
        if (child == null || !billRecordId.equals(child.optString(
                StringDecoder.decodeString("").intern()))) {
            return false;
        }
        String statusKey = StringDecoder.decodeString("").intern();
        if (!StringDecoder.decodeString("").intern().equals(child.optString(statusKey))) {
            return false;
        }
        String titleSourceKey = StringDecoder.decodeString("").intern();
        String amountKey = StringDecoder.decodeString("").intern();
        String statusFallbackKey = StringDecoder.decodeString("").intern();
        // opt must return an actual String, so a number or null in these fields rejects the
        // record.
        for (String required : new String[]{titleSourceKey, amountKey, statusFallbackKey}) {
            if (!(child.opt(required) instanceof String)
                    || TextUtils.isEmpty(child.optString(required).trim())) return false;
        }
        String timeField = StringDecoder.decodeString("").intern();
        String time = GatPaymentActivity.paymentRecordTime(child, timeField);
        if (time.isEmpty()) return false;
        String titleField = StringDecoder.decodeString("").intern();
        String displayTitle = GatPaymentMessageSummary.localizeTitle(
                child.optString(titleField),
                child.optString(titleSourceKey));
        String displayStatus = GatPaymentMessageSummary.localizeStatus(displayTitle,
                child.optString(StringDecoder.decodeString("").intern(),
                        child.optString(statusFallbackKey)));
        // A cancellation reason, when present, replaces the localized status.
        String cancellationReason = GatPaymentActivity.cancellationReason(child);
        if (!cancellationReason.isEmpty()) {
            displayStatus = cancellationReason;
        }
        // A fullwidth yen sign is replaced by the standard yen sign. An amount matching the
        // pattern gets a symbol inserted after a leading sign character, or prepended when there
        // is no such sign.
        String amount = child.optString(amountKey).trim()
                .replace('\uffe5', '\u00a5');
        if (amount.matches(StringDecoder.decodeString("").intern())) {
            amount = (amount.startsWith(StringDecoder.decodeString("").intern())
                    || amount.startsWith(StringDecoder.decodeString("").intern())
                    ? amount.substring(0, 1) + StringDecoder.decodeString("").intern()
                    + amount.substring(1)
                    : StringDecoder.decodeString("").intern() + amount);
        }
        String channel = child.optString(StringDecoder.decodeString("").intern(), "");
        // Channels are compared in lower case with Locale.ROOT so the result does not depend on
        // the device language. Unknown channels are kept as sent.
        String channelKey = channel.toLowerCase(Locale.ROOT);
        // Also selects the wallet icon when it matches the order type.
        String walletType = StringDecoder.decodeString("").intern();
        if (StringDecoder.decodeString("").intern().equals(channelKey)
                || StringDecoder.decodeString("").intern().equals(channelKey)) {
            channel = StringDecoder.decodeString("").intern();
        } else if (StringDecoder.decodeString("").intern().equals(channelKey)
                || StringDecoder.decodeString("").intern().equals(channelKey)) {
            channel = StringDecoder.decodeString("").intern();
        } else if (walletType.equals(channelKey)) {
            channel = StringDecoder.decodeString("").intern();
        } else if (StringDecoder.decodeString("").intern().equals(channelKey)
                || StringDecoder.decodeString("").intern().equals(channelKey)
                || StringDecoder.decodeString("").intern().equals(channelKey)) {
            channel = StringDecoder.decodeString("").intern();
        } else if (StringDecoder.decodeString("").intern().equals(channelKey)) {
            channel = StringDecoder.decodeString("").intern();
        }
        String referenceValue = child.optString(StringDecoder.decodeString("").intern(), "");
        // The icon uses the order type, falling back to the title field. Any unlisted type gets
        // the exchange icon.
        String orderType = child.optString(StringDecoder.decodeString("").intern(),
                child.optString(titleField));
        if (StringDecoder.decodeString("").intern().equals(orderType)) {
            billIconRes = R.drawable.im_payment_withdraw_icon;
        } else if (StringDecoder.decodeString("").intern().equals(orderType)) {
            billIconRes = R.drawable.im_order_recharge_icon;
        } else if (walletType.equals(orderType)) {
            billIconRes = R.drawable.im_payment_wallet_icon;
        } else if (StringDecoder.decodeString("").intern().equals(orderType)
                || StringDecoder.decodeString("").intern().equals(orderType)) {
            billIconRes = R.drawable.im_payment_ycb_icon;
        } else if (StringDecoder.decodeString("").intern().equals(orderType)) {
            billIconRes = R.drawable.im_payment_red_packet_icon;
        } else if (StringDecoder.decodeString("").intern().equals(orderType)) {
            billIconRes = R.drawable.im_payment_transfer_icon;
        } else if (StringDecoder.decodeString("").intern().equals(orderType)) {
            billIconRes = R.drawable.im_payment_platform_icon;
        } else {
            billIconRes = R.drawable.im_payment_exchange_icon;
        }

        loadedCards.clear();
        // Without a cancellation reason, the status is appended to the title unless the title
        // already ends with it. For example, title A with status B gives AB, and title AB with
        // status B stays AB. With a reason, or when the status starts with the title, the title
        // becomes the status.
        if (cancellationReason.isEmpty() && !displayStatus.startsWith(displayTitle)) {
            if (!displayTitle.endsWith(displayStatus)) {
                displayTitle = displayTitle + displayStatus;
            }
        } else {
            displayTitle = displayStatus;
        }
        String statusLabel = StringDecoder.decodeString("").intern();
        String missingValue = StringDecoder.decodeString("").intern();
        // A missing channel or reference shows the placeholder value instead of an empty row.
        loadedCards.add(new DetailContent(displayTitle, amount, new String[][]{
                {statusLabel, displayStatus},
                {StringDecoder.decodeString("").intern(), TextUtils.isEmpty(channel) ? missingValue : channel},
                {StringDecoder.decodeString("").intern(), time},
                {StringDecoder.decodeString("").intern(), TextUtils.isEmpty(referenceValue) ? missingValue : referenceValue}
        }));
        return true;
    }

    /**
     * Returns null for any malformed card, which rejects the whole reply. The title and amount
     * must be JSON strings, and the title must be non-blank. The amount must also be non-blank
     * except for shipped orders. Rows are read as label and value pairs.
     */
    private DetailContent detailContentFromJson(JSONObject card, int resolvedMode,
                                                JSONObject mall) {
        if (card == null) {
            return null;
        }
        String orderTitleField = StringDecoder.decodeString("").intern();
        if (!(card.opt(orderTitleField) instanceof String)) {
            return null;
        }
        String orderAmountField = StringDecoder.decodeString("").intern();
        if (!(card.opt(orderAmountField) instanceof String)) {
            return null;
        }
        String title = card.optString(orderTitleField, "");
        String amount = card.optString(orderAmountField, "");
        if (TextUtils.isEmpty(title.trim())
                || resolvedMode != MODE_ORDER_SHIPPED && TextUtils.isEmpty(amount.trim())) {
            return null;
        }
        JSONArray rows = card.optJSONArray(StringDecoder.decodeString("").intern());
        int rowCount = rows == null ? 0 : rows.length();
        // Allowed row counts are three or four for points gain, five or six for shipped orders,
        // and exactly four otherwise. A missing array counts as zero and is rejected, so the loop
        // below always has an array.
        if (resolvedMode == MODE_POINT_GAIN
                ? rowCount != 3 && rowCount != 4
                : resolvedMode == MODE_ORDER_SHIPPED
                ? rowCount != 5 && rowCount != 6
                : rowCount != 4) return null;
        ArrayList<String[]> parsedRows = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                return null;
            }
            String fieldKey = StringDecoder.decodeString("").intern();
            if (!(row.opt(fieldKey) instanceof String)) {
                return null;
            }
            String valueKey = StringDecoder.decodeString("").intern();
            if (!(row.opt(valueKey) instanceof String)) {
                return null;
            }
            String field = row.optString(fieldKey, "");
            String value = row.optString(valueKey, "");
            // A blank label rejects the card. An empty value becomes the placeholder after the
            // mappings below.
            if (TextUtils.isEmpty(field.trim())) return null;
            if (StringDecoder.decodeString("").intern().equals(field)) {
                value = paymentMethodLabel(value);
            } else if (resolvedMode == MODE_BILL_RECHARGE
                    && StringDecoder.decodeString("").intern().equals(field)) {
                // In recharge mode a time row takes the mall record's time when one is found, and
                // otherwise keeps the card's value.
                String recordTime = GatPaymentActivity.paymentRecordTime(mall,
                        StringDecoder.decodeString("").intern());
                if (!recordTime.isEmpty()) value = recordTime;
            }
            if (TextUtils.isEmpty(value)) {
                value = StringDecoder.decodeString("").intern();
            }
            parsedRows.add(new String[]{field, value});
        }
        String[][] displayRows = parsedRows.toArray(new String[0][]);
        // Six-row shipped cards are reshaped into five rows using the mall object, and are
        // rejected if that fails.
        if (resolvedMode == MODE_ORDER_SHIPPED && rowCount == 6) {
            displayRows = normalizeLegacyMallRows(parsedRows, mall);
            if (displayRows == null) return null;
        }
        return new DetailContent(title, amount, displayRows);
    }

    /**
     * Maps each of four pairs of raw payment values to one display label. Any other value is
     * returned unchanged.
     */
    private String paymentMethodLabel(String value) {
        if (StringDecoder.decodeString("").intern().equals(value)
                || StringDecoder.decodeString("").intern().equals(value)) {
            return StringDecoder.decodeString("").intern();
        }
        if (StringDecoder.decodeString("").intern().equals(value)
                || StringDecoder.decodeString("").intern().equals(value)) {
            return StringDecoder.decodeString("").intern();
        }
        if (StringDecoder.decodeString("").intern().equals(value)
                || StringDecoder.decodeString("").intern().equals(value)) {
            return StringDecoder.decodeString("").intern();
        }
        if (StringDecoder.decodeString("").intern().equals(value)
                || StringDecoder.decodeString("").intern().equals(value)) {
            return StringDecoder.decodeString("").intern();
        }
        return value;
    }

    /**
     * Each of the six rows must carry one of six expected labels, with no label repeated, and the
     * mall must hold two string info fields. Otherwise it returns null. The output keeps the
     * values under labels 0, 3 and 4, then adds the two mall info strings with a placeholder when
     * empty, so the values under labels 1, 2 and 5 are dropped.
     */
    private String[][] normalizeLegacyMallRows(ArrayList<String[]> parsedRows, JSONObject mall) {
        if (mall == null) return null;
        String firstInfoKey = StringDecoder.decodeString("").intern();
        if (!(mall.opt(firstInfoKey) instanceof String)) return null;
        String secondInfoKey = StringDecoder.decodeString("").intern();
        if (!(mall.opt(secondInfoKey) instanceof String)) return null;
        String[] expectedFields = {StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern()};
        String[] values = new String[expectedFields.length];
        for (String[] row : parsedRows) {
            int valueIndex = -1;
            for (int i = 0; i < expectedFields.length; i++) {
                if (expectedFields[i].equals(row[0])) {
                    valueIndex = i;
                    break;
                }
            }
            if (valueIndex < 0 || values[valueIndex] != null) return null;
            values[valueIndex] = row[1];
        }
        String firstInfo = mall.optString(firstInfoKey, "");
        String secondInfo = mall.optString(secondInfoKey, "");
        // The first row has an empty label, so only its value is shown.
        String[] firstRow = {"", values[0]};
        String[] secondRow = {StringDecoder.decodeString("").intern(), values[3]};
        String[] thirdRow = {StringDecoder.decodeString("").intern(), values[4]};
        String emptyValue = StringDecoder.decodeString("").intern();
        String[] fourthRow = {StringDecoder.decodeString("").intern(),
                TextUtils.isEmpty(firstInfo) ? emptyValue : firstInfo};
        return new String[][]{
                firstRow,
                secondRow,
                thirdRow,
                fourthRow,
                {StringDecoder.decodeString("").intern(),
                        TextUtils.isEmpty(secondInfo) ? emptyValue : secondInfo}
        };
    }

    /**
     * Turns preview off and makes loadOrderDetail complete with the given data. A non-empty error
     * makes it a failure. Call it before the view is created so the first load uses it. Injected
     * screens also skip the online order query, the finance checkout and the resume reload.
     */
    GatOrderDetailActivity setDetailResponseForQa(JSONObject data, String error) {
        qaPreview = false;
        qaDetailResponseInjected = true;
        qaDetailResponse = data;
        qaDetailError = error;
        return this;
    }

    /**
     * Layout and text of one card in design dp. top is the card's y in the content. The other
     * offsets are relative to the card or to its info panel. amountTop is unused when the amount
     * is empty.
     */
    private static class DetailCard {
        final int cardRes, cardWidth, cardHeight, top, iconRes, iconWidth, iconHeight, iconTop,
                titleTop, amountTop, infoRes, infoWidth, infoHeight, infoTop;
        final String title, amount;
        final String[][] rows;

        DetailCard(int cardRes, int cardWidth, int cardHeight, int top, int iconRes,
                   int iconWidth, int iconHeight, int iconTop, String title, int titleTop,
                   String amount, int amountTop, int infoRes, int infoWidth, int infoHeight,
                   int infoTop, String[][] rows) {
            this.cardRes = cardRes;
            this.cardWidth = cardWidth;
            this.cardHeight = cardHeight;
            this.top = top;
            this.iconRes = iconRes;
            this.iconWidth = iconWidth;
            this.iconHeight = iconHeight;
            this.iconTop = iconTop;
            this.title = title;
            this.titleTop = titleTop;
            this.amount = amount;
            this.amountTop = amountTop;
            this.infoRes = infoRes;
            this.infoWidth = infoWidth;
            this.infoHeight = infoHeight;
            this.infoTop = infoTop;
            this.rows = rows;
        }
    }

    /**
     * Text parsed for one card. Each row holds a label at index 0 and a value at index 1, and
     * buildDetailCard reads both.
     */
    private static class DetailContent {
        final String title, amount;
        final String[][] rows;

        DetailContent(String title, String amount, String[][] rows) {
            this.title = title;
            this.amount = amount;
            this.rows = rows;
        }
    }

}
