/*
 * Builds one scrollable screen for buying and selling coins, with six modes that cover the buy
 * form, amount entry, buy order detail, sell form, sell order detail and sell confirmation.
 * rebuild empties the content container and re-creates every child for the current mode and order
 * state. Positions are absolute, given either in design dp scaled by scaleFactor (addView) or in
 * 3x source pixels (addSourceRect/sourceSize). Later passes shift or stretch children to make room
 * for measured text. Requests go through GatNativeChat.request, and each async path captures a
 * generation counter so that replies superseded by a newer call, or by onPause or
 * onFragmentDestroy, are dropped. Accepted replies update the shared CoinOrder and its flags, then
 * call rebuild so the page matches the new state.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import android.text.TextUtils;
import android.widget.ImageView;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AvatarDrawable;
import android.view.ViewGroup;
import android.graphics.Rect;
import org.telegram.messenger.GatChatAppearanceSettings;
import android.graphics.Typeface;
import android.net.Uri;
import org.json.JSONArray;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.AlertDialog;
import android.content.Intent;
import java.util.Locale;
import org.telegram.messenger.GatUserMessage;
import android.graphics.BitmapFactory;
import android.util.Base64;
import java.util.UUID;
import com.google.zxing.qrcode.QRCodeWriter;
import java.math.BigDecimal;
import apkmanager.stringen.v1.He4c3443d;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import org.telegram.messenger.UserObject;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import android.app.Activity;
import android.view.MotionEvent;
import android.graphics.Canvas;
import android.graphics.Paint;
import org.telegram.messenger.BuildVars;

public class GatBuyCoinActivity extends BaseFragment {
    /**
     * Reference screen width in dp. updateScaleFactor divides the real width by dp(375) to get
     * scaleFactor, and addBodyGradient uses this value as a full-width span.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Base height of the scrolling content. rebuild and buildBuyForm reset content to px(812)
     * before sections add the extra height they measure.
     */
    private static final int CONTENT_HEIGHT_DP = 812;
    /**
     * Values stored in mode. With an existing order or a QA preview, rebuild sends 2 to
     * buildDetail, 3 and 4 to buildSellHandoffPage, 5 to buildSellConfirmation and everything else
     * to buildBuyForm. isSellMode treats 3, 4 and 5 as the sell side.
     */
    public static final int MODE_BUY_DEFAULT = 0;
    public static final int MODE_BUY_AMOUNT_INPUT = 1;
    public static final int MODE_BUY_DETAIL = 2;
    public static final int MODE_SELL_FORM = 3;
    public static final int MODE_SELL_DETAIL = 4;
    public static final int MODE_SELL_CONFIRM = 5;
    /**
     * Byte limit for payment images (768 × 1024). decodePaymentImage and preparePaymentProof apply
     * the same limit as a literal.
     */
    private static final int PAYMENT_IMAGE_MAX_BYTES = 786432;
    /**
     * Pixel-count limit (4096 × 4096). decodePaymentImage compares width × height against it in
     * long arithmetic, so two 8192-px sides cannot overflow the check.
     */
    private static final long PAYMENT_IMAGE_MAX_PIXELS = 16777216L;
    /**
     * Largest side accepted by decodePaymentImage before any downsampling.
     */
    private static final int PAYMENT_IMAGE_MAX_SIDE = 8192;
    /**
     * Longest side a payment image is reduced to. decodePaymentImage downsamples to it,
     * preparePaymentProof scales to it, and addQrCard sizes remote QR images from it.
     */
    private static final int PAYMENT_IMAGE_PREVIEW_SIDE = 1280;
    /**
     * Request code for the image chooser. capturePaymentProof passes the literal 3701, and
     * onActivityResultFragment checks ACTION_PICK_PAYMENT_PROOF, which has the same value.
     */
    private static final int REQUEST_PICK_PAYMENT_PROOF = 3701;
    private static final String TRADE_NOTICE = "";
    private static final String SELL_RECEIPT_NOTICE = "";
    /**
     * Five instruction lines. addSellNoticeText draws each with its own number and dashed rules,
     * and sellCoinHelpText joins them. The per-note tables in addSellNoticeText have five entries
     * each, so this array must keep the same length.
     */
    private static final String[] SELL_COIN_INSTRUCTIONS = {
            StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern()
    };
    /**
     * Current page mode. Only rebuild reads it for dispatch, and the setters and response handlers
     * change it before calling rebuild.
     */
    private int mode;
    /**
     * Remembers whether the last rebuild showed the buy detail, so that rebuild can scroll back to
     * the top when that changes.
     */
    private boolean showingBuyDetail;
    /**
     * Split choice drawn by addSellSplitOption. It counts as selected only after
     * userSelectedSellSplit is set.
     */
    private boolean sellSplit;
    /**
     * Ratio of the real screen width to 375 dp. Every px, s, sf, addView and sourceSize call
     * multiplies by it.
     */
    private float scaleFactor = 1f;
    /**
     * Container inside scrollView that rebuild empties and refills. Most add helpers place their
     * children here unless given another parent.
     */
    private FrameLayout content;
    private ScrollView scrollView;
    private View statusBackground;
    /**
     * Current buy amount field. Each rebuild replaces it, so persistBuyAmountInput copies its text
     * into buyAmount before any rebuild or navigation.
     */
    private EditText buyAmountInput;
    private String availableAmount = StringDecoder.decodeString("").intern();
    private String selectedPayMethod = StringDecoder.decodeString("").intern();
    /**
     * Shared order state. currentOrder creates a default lazily, applyCoinOrder overwrites its
     * fields from server JSON, and the builders read it.
     */
    private CoinOrder order;
    /**
     * Set only by the QA setters. It skips most network calls, uses bundled images and sample
     * text, and lets checks such as the available-amount limit pass.
     */
    private boolean qaPreview;
    /**
     * True when the screen was opened for a known order id via setExistingOrder. Without it and
     * outside QA, rebuild shows only the redirect page.
     */
    private boolean existingOrderOnly;
    /**
     * Fixed overlay above the scroll view for the buy header. rebuild shows or hides it and
     * offsets the scroll view by its height.
     */
    private FrameLayout buyHeader;
    /**
     * Incremented for each market request. A reply whose captured value no longer matches is
     * ignored.
     */
    private int buyMarketGeneration;
    /**
     * True once the market or detail reply says the buy order awaits payment. It gates QR loading,
     * proof capture and the paid action.
     */
    private boolean buyReady;
    /**
     * Busy flag shared by the market, detail and sell-config requests. loadCoinOrderDetail and
     * loadSellCoinConfig return at once while it is set.
     */
    private boolean loading;
    private boolean loadingPaymentQr;
    private boolean loadingProof;
    private boolean loadingTradeSupport;
    /**
     * Generation of the mark-as-read call. Both its timeout and its reply compare against it.
     */
    private int markOrderReadGeneration;
    /**
     * Pending 20 s release for markingOrderRead. The reply and onFragmentDestroy cancel it.
     */
    private Runnable markOrderReadTimeout;
    /**
     * True while a mark-as-read call is in flight, so acknowledgeVisibleOrder does not send
     * duplicates.
     */
    private boolean markingOrderRead;
    /**
     * Generation of the detail request. The timeout, onPause and onFragmentDestroy bump it to void
     * late replies.
     */
    private int orderDetailGeneration;
    /**
     * Set when a detail or market reply has filled the order. Sell actions and progress rendering
     * wait for it.
     */
    private boolean orderDetailLoaded;
    private Runnable orderDetailTimeout;
    /**
     * Repeating 10 s refresh task set up in onResume. Setting it to null also stops the loop at
     * its next run.
     */
    private Runnable orderRefresh;
    /**
     * Generation of the proof upload. A newer pick or fragment destruction invalidates older
     * uploads.
     */
    private int paymentProofGeneration;
    /**
     * Rendered payment QR. addQrCard prefers it over paymentQrUrl, and saveCurrentQrCode writes it
     * out.
     */
    private Bitmap paymentQrBitmap;
    private int paymentQrGeneration;
    private BackupImageView paymentQrView;
    private Runnable proofNoticeDismiss;
    /**
     * Generation of the proof preview request, used to discard results that arrive late.
     */
    private int proofPreviewGeneration;
    private EditText sellAmountInput;
    private boolean sellConfigLoaded;
    /**
     * Set while a create, confirm or cancel call is pending. Action handlers return while it is
     * set, and onPause clears it.
     */
    private boolean submitting;
    private Runnable tradeSupportTimeout;
    private boolean uploadingPaymentProof;
    /**
     * Whether the user picked the buy payment method by hand. setSourceOrder sets it from the
     * provided label.
     */
    private boolean userSelectedBuyPayMethod;
    private boolean userSelectedSellSplit;
    /**
     * Starts true so the preselected sell payment method renders as chosen before any tap.
     */
    private boolean userSelectedSellPayMethod = true;
    private String sourceOrderId = "";
    /**
     * Idempotency key for reserving a buy order. reserveBuyOrder creates it once and reuses it,
     * and setSourceOrder clears it.
     */
    private String buyIdempotencyKey = "";
    private String buyAmount = "";
    /**
     * Key the server returned for the uploaded proof. createAndConfirmBuyOrder requires it to be
     * non-empty.
     */
    private String paymentProofKey = "";
    /**
     * Content URI of the picked proof image. addUploadCard shows it as a preview, and a failed
     * upload clears it.
     */
    private String paymentProofUri = "";
    private String sellAmount = "";
    private String sellAvailableAmount = StringDecoder.decodeString("").intern();
    /**
     * Field initializers run in order, so this copies the sellAvailableAmount value set on the
     * line above.
     */
    private String sellWalletAmount = sellAvailableAmount;
    private String selectedSellPayMethod = StringDecoder.decodeString("").intern();
    private String sellIdempotencyKey = "";
    private String paymentQrUrl = "";
    /**
     * Empty when no sell confirmation overlay is open. One of two non-empty values selects the
     * receipt dialog or the cancel dialog, and buildSellDetail adds the overlay when it is set.
     */
    private String sellDetailConfirmation = "";

    /**
     * Opens on the buy form.
     */
    public GatBuyCoinActivity() {
        mode = MODE_BUY_DEFAULT;
    }

    /**
     * Stores the given mode without checking it. rebuild sends any value it does not match to the
     * buy form.
     */
    public GatBuyCoinActivity(int mode) {
        this.mode = mode;
    }

    // Marks the shown order as read once it is really visible to the current account.
    private void acknowledgeVisibleOrder() {
        // Every guard must pass: the fragment is resumed, attached, shown and focused, the detail
        // is loaded, no call is in flight, the account is still active, the order has unread items
        // and GatExchangeUnread accepts its cursor. If any check fails the method simply returns,
        // and scheduleOrderRead or the refresh loop will try again later.
        if (qaPreview || isPaused() || isFinished || fragmentView == null
                || !fragmentView.isAttachedToWindow() || !fragmentView.isShown()
                || !fragmentView.hasWindowFocus() || !orderDetailLoaded
                || markingOrderRead || order == null
                || currentAccount != UserConfig.selectedAccount
                || order.unreadCount <= 0
                || !GatExchangeUnread.validCursor(order.readCursor)) {
            return;
        }
        // Captures the id, cursor and user before the request, because the order object and the
        // active account may change while waiting.
        String orderId = order.orderId;
        String readCursor = order.readCursor;
        long ownerId = getUserConfig().getClientUserId();
        JSONObject payload = new JSONObject();
        // If the payload cannot be built, the method returns before any flag is set, so a later
        // call can retry.
        try {
            payload.put(StringDecoder.decodeString("").intern(), orderId);
            payload.put(StringDecoder.decodeString("").intern(), readCursor);
        } catch (Exception ignored) {
            return;
        }
        // Set before sending so that visibility callbacks arriving meanwhile return early. The new
        // generation ties the timeout and the reply to this call only.
        markingOrderRead = true;
        int generation = ++markOrderReadGeneration;
        // Releases the in-flight flag if no reply arrives in time.
        markOrderReadTimeout = () -> {
            if (generation != markOrderReadGeneration) return;
            // Bumping the generation here means a reply that arrives after the timeout also fails
            // its own check.
            markOrderReadGeneration++;
            markingOrderRead = false;
        };
        // Waits 20 s before releasing the in-flight flag without a reply.
        AndroidUtilities.runOnUIThread(markOrderReadTimeout, 20_000);
        GatProtocolRepository.BizRawCallback callback = (success, error, result) -> {
            if (generation != markOrderReadGeneration) return;
            AndroidUtilities.cancelRunOnUIThread(markOrderReadTimeout);
            markingOrderRead = false;
            // The unread count is cleared only when the call succeeded, the account and user are
            // unchanged, the reply echoes the same order id and cursor, and GatExchangeUnread
            // accepts the nested counter object.
            if (!success || result == null
                    || currentAccount != UserConfig.selectedAccount
                    || ownerId != getUserConfig().getClientUserId()
                    || !orderId.equals(result.opt(StringDecoder.decodeString("").intern()))
                    || !readCursor.equals(result.opt(StringDecoder.decodeString("").intern()))
                    || !GatExchangeUnread.forAccount(currentAccount).afterRead(result.optJSONObject(StringDecoder.decodeString("").intern()))) {
                return;
            }
            // The order may have been replaced or refreshed during the call, so zeroing happens
            // only when the id and cursor still match.
            if (order != null && orderId.equals(order.orderId) && readCursor.equals(order.readCursor)) {
                order.unreadCount = 0;
            }
        };
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), payload, callback);
    }

    /**
     * Same as the full overload with no click listener.
     */
    private void addBlueButton(Context context, String value, float left, float top, float width, float height, boolean filled) {
        addBlueButton(context, value, left, top, width, height, filled, null);
    }

    /**
     * The four floats go to addView in order, which reads them as width, height, x and y in design
     * dp. Callers pass them that way, for example 57.7 × 27 at (89.3, 574.3). Filled buttons get a
     * blue fill with a white border and white text. Outlined buttons get a white fill with a grey
     * border and dark blue text.
     */
    private void addBlueButton(Context context, String value, float left, float top, float width, float height, boolean filled, View.OnClickListener clickListener) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        if (clickListener != null) {
            button.setOnClickListener(clickListener);
        }
        button.setBackground(roundRect(filled ? 0xFF58AEF4 : 0xFFFFFFFF, 4, filled ? 0xFFFFFFFF : 0xFF777777, 1));
        button.setElevation(px(3));
        addView(content, button, left, top, width, height);
        TextView textView = text(context, value, 16, filled ? 0xFFFFFFFF : 0xFF001DBA, true);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        button.addView(textView, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    /**
     * Full-width vertical gradient starting at top and extending height design dp down.
     */
    private void addBodyGradient(Context context, float top, float height) {
        View body = new View(context);
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFD7FAFF, 0xFFA5C9F6});
        body.setBackground(drawable);
        addView(content, body, DESIGN_WIDTH_DP, height, 0, top);
    }

    /**
     * Places the button in source pixels and adds a larger transparent hot zone with the same
     * listener. For example, 282 × 81 at (697, 2257) gets a zone of 298 × 133 at (689, 2231).
     */
    private void addBuyActionButton(Context context, String value, int background, float left, float top, float width, float height, View.OnClickListener clickListener) {
        TextView button = text(context, value, 16, 0xFFFFFFFF, true);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setBackgroundResource(background);
        button.setElevation(px(2));
        button.setOnClickListener(clickListener);
        addSourceRect(content, button, left, top, width, height);
        addHotZone(context, left - 8, top - 26, width + 16, height + 52, clickListener);
    }

    /**
     * Replaces the handoff text item with a numeric field that accepts decimals and uses the
     * spec's size, colour and hint. A previously typed buyAmount is restored with the cursor at
     * the end.
     */
    private void addBuyAmountInput(Context context, GatBuyCoinHandoffData.TextSpec spec) {
        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(spec.sizeSp));
        input.setTextColor(spec.color);
        input.setHintTextColor(spec.color);
        input.setHint(spec.value);
        input.setSingleLine(true);
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        input.setPadding(0, 0, 0, 0);
        input.setMinHeight(0);
        input.setBackground(null);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (buyAmount.length() > 0) {
            input.setText(buyAmount);
            input.setSelection(input.getText().length());
        }
        buyAmountInput = input;
        // Raises the touch height to at least 1.45 × the text size in source px. For a 16 sp spec
        // 48 px tall, the height becomes 69.6 and the top moves up by (69.6 − 48) / 2 = 10.8 so
        // the field stays centred.
        float hitHeight = Math.max(spec.hPx, spec.sizeSp * 3f * 1.45f);
        float hitTop = spec.yPx - (hitHeight - spec.hPx) / 2f;
        // Widens the field by 36 source px (12 dp before scaling) so longer amounts are not
        // clipped.
        addSourceRect(content, input, spec.xPx, hitTop, spec.wPx + 36, hitHeight);
    }

    /**
     * Lays transparent tap targets in source pixels over the static slice images. The back zone is
     * always added, and the other zones depend on which handoff state is shown.
     */
    private void addBuyHandoffHotZones(Context context, GatBuyCoinHandoffData.StateSpec spec) {
        addHotZone(context, 0, 118, 160, 166, view -> finishFragment());
        if (StringDecoder.decodeString("").intern().equals(spec.stateId)) {
            addHotZone(context, 321, 684, 152, 82, view -> showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()));
            addHotZone(context, 638, 684, 152, 82, view -> {
                mode = MODE_BUY_AMOUNT_INPUT;
                rebuild(context);
            });
            addHotZone(context, 149, 1960, 223, 68, view -> saveCurrentQrCode(context));
            addHotZone(context, 790, 1476, 311, 472, view -> capturePaymentProof(context));
            addHotZone(context, 411, 2186, 288, 96, view -> {
                // In these preview states a fresh default buy order replaces the current one
                // before the detail opens, so the detail shows its default values.
                order = CoinOrder.defaultForMode(false, qaPreview);
                mode = MODE_BUY_DETAIL;
                rebuild(context);
            });
        } else if (StringDecoder.decodeString("").intern().equals(spec.stateId)) {
            addHotZone(context, 321, 646, 152, 82, view -> {
                mode = MODE_BUY_DEFAULT;
                rebuild(context);
            });
            addHotZone(context, 638, 646, 152, 82, view -> showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()));
            addHotZone(context, 92, 1376, 302, 102, view -> selectBuyPayMethod(context, StringDecoder.decodeString("").intern()));
            addHotZone(context, 541, 1376, 254, 102, view -> selectBuyPayMethod(context, StringDecoder.decodeString("").intern()));
            addHotZone(context, 440, 2005, 223, 68, view -> saveCurrentQrCode(context));
            addHotZone(context, 776, 1502, 311, 472, view -> capturePaymentProof(context));
            addHotZone(context, 397, 2186, 288, 96, view -> {
                order = CoinOrder.defaultForMode(false, qaPreview);
                mode = MODE_BUY_DETAIL;
                rebuild(context);
            });
        } else if (StringDecoder.decodeString("").intern().equals(spec.stateId)) {
            addHotZone(context, 943, 172, 147, 76, view -> openTradeSupport());
        }
    }

    /**
     * Shows the order amount once the buy is ready and the amount is non-empty, otherwise
     * availableAmount. Outside QA and before readiness, fixed text replaces the number.
     */
    private void addBuyPanel(Context context, boolean imported) {
        FrameLayout amountBox = new FrameLayout(context);
        amountBox.setBackgroundResource(R.drawable.im_buy_coin_v4_amount);
        amountBox.setElevation(px(1f));
        addSourceRect(content, amountBox, 85f, 418f, 961f, 139f);
        String displayAmount = (buyReady && order != null && !TextUtils.isEmpty(order.amount)) ? order.amount : availableAmount;
        TextView top = text(context, StringDecoder._se_v1("").intern() + (qaPreview || buyReady ? displayAmount : StringDecoder._se_v1("").intern()), 16f, 0xff000000, false);
        top.setGravity(Gravity.CENTER);
        top.setSingleLine(true);
        top.setEllipsize(TextUtils.TruncateAt.END);
        amountBox.addView(top, LayoutHelper.createFrame(-1, s(25f), Gravity.TOP, s(8f), s(4f), s(8f), 0));
        TextView bottom = text(context, StringDecoder._se_v1("").intern(), 10f, 0xff000000, false);
        bottom.setGravity(Gravity.CENTER);
        amountBox.addView(bottom, LayoutHelper.createFrame(-1, s(15f), Gravity.BOTTOM, 0, 0, 0, s(2f)));
    }

    /**
     * Enlarges the rect so scaled glyphs are not clipped, keeping it centred on the spec. For size
     * 12, h 40, w 200, centred at x 100: padY = max(40, 52.2) = 52.2, padX = max(18, 16.2) = 18,
     * so the view is 218 × 52.2 at (91, y − 6.1).
     */
    private void addBuyStrictTextRect(FrameLayout parent, TextView view, GatBuyCoinHandoffData.TextSpec spec) {
        float padY = Math.max(spec.hPx, spec.sizeSp * 3f * 1.45f);
        float padX = Math.max(18f, spec.sizeSp * 3f * 0.45f);
        float x = spec.gravity == Gravity.CENTER ? spec.xPx - padX / 2f : spec.xPx;
        float y = spec.yPx - (padY - spec.hPx) / 2f;
        addSourceRect(parent, view, x, y, spec.wPx + padX, padY);
    }

    /**
     * topInset is in dp. The background image is placed in source pixels at topInset × 3 so it
     * lines up with the dp-based arrow and title. The arrow and a 64 × 56 dp layer both close the
     * fragment.
     */
    private void addBuyTopBar(Context context, String title, float topInset) {
        addSourceImage(content, context, R.drawable.im_buy_coin_s1_001, 0, topInset * 3f, 1125f, 166f, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_exchange_back_arrow, 17f, 20f, 20f, topInset + 19f, ImageView.ScaleType.FIT_CENTER).setOnClickListener(view -> finishFragment());
        addClickLayer(content, 0f, topInset, 64f, 56f, view -> finishFragment());
        TextView head = text(context, title, 16f, 0xffffffff, true);
        head.setGravity(Gravity.CENTER);
        head.setShadowLayer(px(1.4f), px(1f), px(1.2f), 0x99000000);
        addView(content, head, 375f, 30f, 0f, topInset + 17f);
    }

    /**
     * The flag selects one of two sets of offsets, about 11.3 dp apart vertically. The show-proof
     * action is added only outside QA when proofKey has the expected prefix, and tapping it loads
     * the image through viewPaymentProof.
     */
    private void addBuyerPanel(Context context, boolean imported) {
        CoinOrder current = currentOrder(imported);
        float shadowTop = imported ? 394f : 382.7f;
        float paymentTop = imported ? 400f : 388.7f;
        float paymentHeight = 78f;
        View shadow = new View(context);
        shadow.setBackgroundColor(0xffe7fcff);
        addView(content, shadow, 375f, 103.7f, 0f, shadowTop);

        FrameLayout payment = new FrameLayout(context);
        payment.setBackground(roundRect(0xffeffeff, 8f, 0xffffff, 0f));
        addView(content, payment, 273.3f, paymentHeight, imported ? 51.3f : 51.7f, paymentTop);

        TextView payLabel = text(context, StringDecoder._se_v1("").intern(), 12f, 0xff001dba, true);
        payLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, payLabel, 110f, 18f, imported ? 64f : 64.3f, imported ? 407.7f : 396.3f);
        int payIcon = buyerIconForPayMethod(current.payMethod);
        addImage(content, context, payIcon, 18.7f, 18.7f, imported ? 153f : 153.3f, imported ? 404.3f : 393f, ImageView.ScaleType.FIT_XY);

        TextView name = text(context, StringDecoder._se_v1("").intern(), 12f, 0xff545454, true);
        name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, name, 45f, 18f, imported ? 64f : 64.3f, imported ? 441f : 429.7f);
        TextView realName = text(context, current.realName, 12f, 0xff000000, true);
        realName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, realName, 50f, 18f, imported ? 153f : 153.3f, imported ? 441.3f : 430f);

        FrameLayout proofButton = new FrameLayout(context);
        proofButton.setBackground(roundRect(0xffefefef, 4f, 0xffffff, 0f));
        addView(content, proofButton, 63.7f, 60.7f, imported ? 246.3f : 246.7f, imported ? 403.7f : 392.3f);
        if (!qaPreview && current.proofKey.startsWith(StringDecoder._se_v1("").intern())) {
            TextView see = text(context, StringDecoder._se_v1("").intern(), 11f, 0xff001dba, true);
            see.setGravity(Gravity.CENTER);
            proofButton.addView(see, LayoutHelper.createFrame(-1, -1f));
            proofButton.setOnClickListener(view -> viewPaymentProof(context));
        }
        TextView proof = text(context, StringDecoder._se_v1("").intern(), 8f, 0xff000000, false);
        proof.setGravity(Gravity.CENTER);
        addView(content, proof, 60f, 12f, 248f, imported ? 466.7f : 455.3f);
    }

    /**
     * Adds nothing for a null listener, so callers can pass an optional listener without checking
     * it themselves.
     */
    private void addClickLayer(FrameLayout parent, float x, float y, float w, float h, View.OnClickListener listener) {
        if (listener == null) {
            return;
        }
        View view = new View(parent.getContext());
        view.setBackgroundColor(0x00000000);
        view.setClickable(true);
        view.setOnClickListener(listener);
        addView(parent, view, w, h, x, y);
    }

    /**
     * The card shows a sample avatar in QA and the seller's avatar otherwise, then the payment
     * icon and label, the name, the amount and the order id. In QA the amount row sits 7 dp
     * higher.
     */
    private void addDetailTopCard(Context context, boolean imported) {
        CoinOrder current = currentOrder(imported);
        FrameLayout card = new FrameLayout(context);
        card.setBackground(gradientRound(0xffeffeff, 0xff39abfa, 12f, 0xffffff, 0f));
        addView(content, card, 303f, 115.7f, 35.7f, 151.3f);
        if (qaPreview) {
            addImage(content, context, R.drawable.im_sell_coin_s2_006, 55f, 55f, 159.7f, 124f, ImageView.ScaleType.FIT_CENTER);
        } else {
            addOrderSellerAvatar(context, current);
        }
        int statusIcon = iconForPayMethod(current.payMethod);
        addImage(content, context, statusIcon, 18.7f, 18.7f, 47.3f, 157f, ImageView.ScaleType.FIT_XY);
        TextView status = text(context, payMethodLabel(current.payMethod), 12f, 0xff000000, false);
        status.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, status, 80f, 18f, 71.7f, 157.5f);
        addOrderSellerName(context, current);
        addInfoPair(context, imported ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), current.amount, 136f, qaPreview ? 206f : 213f);
        String orderNo = current.orderId;
        addInfoPair(context, StringDecoder._se_v1("").intern(), orderNo, 136f, 235f);
    }

    /**
     * Transparent, clickable view placed in source pixels. It gives a tap area to parts of the
     * page drawn as static images.
     */
    private void addHotZone(Context context, float x, float y, float w, float h, View.OnClickListener listener) {
        View zone = new View(context);
        zone.setBackgroundColor(0x00000000);
        zone.setClickable(true);
        zone.setOnClickListener(listener);
        addSourceRect(content, zone, x, y, w, h);
    }

    /**
     * Wraps cutImage and addView, taking the size before the position, both in design dp.
     */
    private ImageView addImage(FrameLayout parent, Context context, int resId, float width, float height, float x, float y, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, resId, scaleType);
        addView(parent, imageView, width, height, x, y);
        return imageView;
    }

    /**
     * The label is right-aligned in a 55 dp box ending at labelRight, and the value always starts
     * at x 153. Values longer than 12 characters are squeezed horizontally to 88 % to fit the 160
     * dp box.
     */
    private void addInfoPair(Context context, String label, String value, float labelRight, float y) {
        TextView keyText = text(context, label, 12f, 0xff001dba, false);
        keyText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addView(content, keyText, 55f, 18f, labelRight - 55f, y);
        TextView valueText = text(context, value, 12f, 0xff000000, true);
        valueText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        valueText.setSingleLine(true);
        if (value.length() > 12) {
            valueText.setTextScaleX(0.88f);
        }
        addView(content, valueText, 160f, 18f, 153f, y);
    }

    /**
     * Six single-line rows 13 dp apart. Row i starts at i × 13 + 4 dp, so the sixth row starts at
     * 69 dp before scaling.
     */
    private void addNoticeLines(Context context, FrameLayout parent) {
        String fifthLine = StringDecoder._se_v1("").intern();
        String sixthLine = StringDecoder._se_v1("").intern();
        String[] lines = new String[]{
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                fifthLine,
                sixthLine
        };
        for (int i = 0; i < lines.length; i++) {
            TextView line = text(context, lines[i], 7.4f, 0xff780000, false);
            line.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            line.setSingleLine(true);
            line.setTextScaleX(0.88f);
            parent.addView(line, LayoutHelper.createFrame(-1, s(13f), Gravity.TOP | Gravity.LEFT, s(3f), s(i * 13 + 4), s(2f), 0));
        }
    }

    /**
     * Returns the pixels the panel had to grow. buildBuyForm passes that value to
     * expandNoticeSection so everything below moves down.
     */
    private int addNoticePanel(Context context, boolean imported) {
        FrameLayout notice = new FrameLayout(context);
        notice.setBackground(gradientRound(0xffd5ecff, 0xffa7bdf4, 8f, 0xffbccad5, 1f));
        addSourceRect(content, notice, 86f, 568f, 943f, 824f);
        TextView title = text(context, StringDecoder._se_v1("").intern(), 14f, 0xff7e1010, true);
        title.setGravity(Gravity.CENTER);
        notice.addView(title, LayoutHelper.createFrame(-1, s(27f), Gravity.TOP));
        FrameLayout inner = new FrameLayout(context);
        inner.setBackground(roundRect(0xffffffff, 5f, 0xff999999, 1f));
        inner.setPadding(px(9f), px(8f), px(9f), px(8f));
        notice.addView(inner, LayoutHelper.createFrame(-1, s(239f), Gravity.TOP, s(8f), s(27f), s(8f), 0));
        TextView body = text(context, StringDecoder._se_v1("").intern(), 11f, 0xff780000, false);
        body.setLineSpacing(px(3f), 1f);
        inner.addView(body, LayoutHelper.createFrame(-1, -2, Gravity.TOP));
        FrameLayout.LayoutParams innerLp = (FrameLayout.LayoutParams) inner.getLayoutParams();
        // Text width in pixels, from the layout params already set: the panel width minus the
        // inner view's side margins and paddings.
        int width = notice.getLayoutParams().width - innerLp.leftMargin - innerLp.rightMargin - inner.getPaddingLeft() - inner.getPaddingRight();
        body.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // grow the box so the measured notice text fits
        int needed = body.getMeasuredHeight() + inner.getPaddingTop() + inner.getPaddingBottom();
        // Only grows, never shrinks. Text shorter than the 239 dp box leaves extra at 0.
        int extra = Math.max(0, needed - innerLp.height);
        innerLp.height += extra;
        notice.getLayoutParams().height += extra;
        return extra;
    }

    /**
     * If the seller is unknown, a minimal user built from the order keeps the name lookup working.
     * Without a real profile photo, the first code point of the name is drawn on a green circle.
     * Otherwise a BackupImageView loads the photo, with an AvatarDrawable as fallback.
     */
    private void addOrderSellerAvatar(Context context, CoinOrder current) {
        TLRPC.User user = orderSeller(current);
        if (user == null) {
            user = new TLRPC.TL_user();
            user.id = current.sellerUserId;
            user.first_name = orderSellerName(current);
        }
        if (!(user.photo instanceof TLRPC.TL_userProfilePhoto) || user.photo.photo_id == 0) {
            // no profile photo: show the first character of the seller name
            String name = orderSellerName(current);
            // offsetByCodePoints keeps a surrogate pair intact, so a name that starts with an
            // emoji shows the whole symbol.
            TextView letter = text(context, TextUtils.isEmpty(name) ? StringDecoder._se_v1("").intern() : name.substring(0, name.offsetByCodePoints(0, 1)), 18f, 0xffffffff, true);
            letter.setGravity(Gravity.CENTER);
            letter.setBackground(gradientRound(0xff99d158, 0xff41bd46, 28f, 0, 0f));
            letter.setContentDescription(StringDecoder._se_v1("").intern() + name);
            addView(content, letter, 55f, 55f, 159.7f, 124f);
            return;
        }
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setInfo(currentAccount, user);
        BackupImageView imageView = new BackupImageView(context);
        imageView.getImageReceiver().setCurrentAccount(currentAccount);
        imageView.setRoundRadius(px(27.5f));
        imageView.setForUserOrChat(user, avatarDrawable);
        addView(content, imageView, 55f, 55f, 159.7f, 124f);
    }

    /**
     * Up to two lines, ellipsized at the end, inside a 270 × 32 dp box. QA uses 12 sp, real data
     * 11 sp.
     */
    private void addOrderSellerName(Context context, CoinOrder current) {
        TextView sellerName = text(context, orderSellerName(current), qaPreview ? 12f : 11f, 0xff000000, false);
        sellerName.setGravity(Gravity.CENTER);
        sellerName.setIncludeFontPadding(false);
        sellerName.setMaxLines(2);
        sellerName.setEllipsize(TextUtils.TruncateAt.END);
        addView(content, sellerName, 270f, 32f, 52.5f, 179f);
    }

    /**
     * Forwards with no listener. The second argument becomes the selected state and the int
     * argument becomes the logo drawable.
     */
    private void addPaymentChip(Context context, boolean imported, float x, float y, String label, int labelColor, boolean selected) {
        addPaymentChip(context, imported, x, y, label, labelColor, selected, null);
    }

    /**
     * The radio sits 26.7 dp left of the chip. The label starts 28 dp inside, after the 18.5 dp
     * logo. With a listener, a wider transparent layer starting 30 dp left and 3 dp above covers
     * both radio and chip.
     */
    private void addPaymentChip(Context context, boolean selected, float centerX, float chipY, String label, int logoRes, boolean selectedStyle, View.OnClickListener listener) {
        FrameLayout radio = addRadio(context, centerX - 26.7f, chipY + 4.0f, selected);
        if (listener != null) {
            radio.setClickable(true);
            radio.setOnClickListener(listener);
        }
        FrameLayout chip = new FrameLayout(context);
        chip.setClickable(true);
        if (listener != null) {
            chip.setOnClickListener(listener);
        }
        chip.setBackground(roundRect(selected ? 0xFF4AA7F6 : 0xFFFFFFFF, 4f, selected ? 0xFFFFFFFF : 0xFF777777, 1f));
        chip.setElevation(px(2f));
        addView(content, chip, selectedStyle ? 73.7f : 59.7f, 26.7f, centerX, chipY);
        chip.addView(cutImage(context, logoRes, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(18.5f), s(18.5f), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(6f), 0, 0, 0));
        TextView text = text(context, label, 12f, selected ? 0xFFFFFFFF : 0xFF001DBA, true);
        text.setGravity(Gravity.CENTER_VERTICAL);
        chip.addView(text, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(28f), 0, 0, 0));
        if (listener != null) {
            addClickLayer(content, centerX - 30f, chipY - 3f, selectedStyle ? 108f : 94f, 34f, listener);
        }
    }

    /**
     * Whichever payment method is selected decides the pill image, its size and offset, and where
     * the QR card goes. The upload card and the save button sit at fixed places.
     */
    private void addPaymentPanel(Context context, boolean detailLayout) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackgroundResource(R.drawable.im_buy_coin_v4_payment);
        panel.setElevation(px(1f));
        addSourceRect(content, panel, 58.0f, 1401.0f, 1039.0f, 115.0f);
        addSourceRect(panel, text(context, StringDecoder._se_v1("").intern(), 12f, 0xFF001DBA, true), 37.0f, 3.0f, 260.0f, 55.0f);
        boolean wechatSelected = StringDecoder._se_v1("").intern().equals(selectedPayMethod);
        FrameLayout method = new FrameLayout(context);
        method.setBackgroundResource(wechatSelected ? R.drawable.im_buy_coin_v4_wechat : R.drawable.im_buy_coin_v4_alipay);
        method.setElevation(px(2f));
        addSourceRect(content, method, wechatSelected ? 473.0f : 442.0f, wechatSelected ? 1416.0f : 1408.0f, wechatSelected ? 179.0f : 221.0f, 80.0f);
        method.addView(cutImage(context, wechatSelected ? R.drawable.im_buy_coin_wechat_icon : R.drawable.im_buy_coin_alipay_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(18.5f), s(18.5f), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(6f), 0, 0, 0));
        TextView methodLabel = text(context, wechatSelected ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 12f, wechatSelected ? 0xFF001DBA : 0xFFFFFFFF, true);
        methodLabel.setGravity(Gravity.CENTER);
        method.addView(methodLabel, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(28f), 0, s(4f), 0));
        // Fractional offsets are source positions divided by 3, such as 101/3 = 33.67 and 103/3 =
        // 34.33.
        addQrCard(context, wechatSelected, wechatSelected ? 33.666668f : 34.333332f, wechatSelected ? 517.0f : 511.66666f);
        addUploadCard(context, 244.66667f, 510.0f);
        TextView save = text(context, StringDecoder._se_v1("").intern(), 10f, 0xFF001DBA, true);
        save.setGravity(Gravity.CENTER);
        save.setBackgroundResource(R.drawable.im_buy_coin_v4_save);
        save.setElevation(px(1f));
        save.setOnClickListener(v -> saveCurrentQrCode(context));
        addSourceRect(content, save, 151.0f, 2047.0f, 216.0f, 55.0f);
        // Larger touch target around the save button
        addHotZone(context, 140.0f, 2008.0f, 238.0f, 133.0f, v -> saveCurrentQrCode(context));
    }

    /**
     * The flag selects offsets and the panel height. The progress line takes its step count from
     * the order. Only the first label has a date: fixed text in QA, otherwise the order's
     * createdAt.
     */
    private void addProgressPanel(Context context, boolean showOffsetPanel) {
        float topOffset = showOffsetPanel ? 296.7f : 285.0f;
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(0xFFEFFEFF, 8f, 0x00FFFFFF, 0f));
        addView(content, panel, 303.7f, showOffsetPanel ? 76.0f : 73.7f, showOffsetPanel ? 35.7f : 35.3f, topOffset);
        TextView title = text(context, StringDecoder._se_v1("").intern(), 12f, 0xFF000000, false);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(content, title, 90f, 18f, showOffsetPanel ? 43.7f : 43.3f, showOffsetPanel ? 303.7f : 292.0f);
        CoinOrder order = currentOrder(showOffsetPanel);
        // The flag matters only if no order exists yet, because currentOrder returns the existing
        // object otherwise.
        addView(content, new ProgressLineView(context, completedProgressSteps(order)), 270f, 24f, showOffsetPanel ? 49f : 48f, showOffsetPanel ? 331.7f : 320.0f);
        String createdAt = qaPreview ? StringDecoder._se_v1("").intern() : order.createdAt;
        addProgressLabel(context, StringDecoder._se_v1("").intern(), createdAt, showOffsetPanel ? 42.3f : 42f, showOffsetPanel ? 324.0f : 312.3f, showOffsetPanel ? 361.0f : 347.0f);
        // An empty date makes addProgressLabel skip the date row, so dateY 0 is never used.
        addProgressLabel(context, StringDecoder._se_v1("").intern(), "", showOffsetPanel ? 113.7f : 113.3f, showOffsetPanel ? 324.0f : 312.3f, 0f);
        addProgressLabel(context, showOffsetPanel ? StringDecoder._se_v1("").intern()
                                                  : StringDecoder._se_v1("").intern(), "", showOffsetPanel ? 197.3f : 202.3f, showOffsetPanel ? 324.0f : 312.3f, 0f);
        addProgressLabel(context, StringDecoder._se_v1("").intern(), "", showOffsetPanel ? 278.7f : 278.3f, showOffsetPanel ? 324.0f : 312.3f, 0f);
    }

    /**
     * Source order of preference: the decoded bitmap when ready, then the remote URL when ready,
     * then the bundled sample in QA.
     */
    private void addQrCard(Context context, boolean wechatSelected, float x, float y) {
        FrameLayout card = new FrameLayout(context);
        addView(content, card, wechatSelected ? 109.333336f : 104.0f, wechatSelected ? 148.66667f : 155.66667f, x, y);
        paymentQrView = new BackupImageView(context);
        paymentQrView.getImageReceiver().setAspectFit(true);
        if (buyReady && paymentQrBitmap != null) {
            paymentQrView.setImageBitmap(paymentQrBitmap);
        } else if (buyReady && paymentQrUrl.length() > 0) {
            // Image size in dp from 1280 px. At density 3 this is 426, at density 2 it is 640, and
            // it never drops below 1. The filter string is that size repeated around a fixed
            // separator.
            int size = Math.max(1, (int) (1280.0f / AndroidUtilities.density));
            paymentQrView.setImage(paymentQrUrl, size + StringDecoder._se_v1("").intern() + size, null);
        } else if (qaPreview) {
            paymentQrView.setImageResource(wechatSelected ? R.drawable.im_buy_coin_qr_wechat : R.drawable.im_buy_coin_qr_alipay);
        }
        card.addView(paymentQrView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Outside QA, with nothing loaded yet, the card gets a border and a hint. One hint text
        // appears when ready and not loading, the other while waiting.
        if (!qaPreview && paymentQrBitmap == null && paymentQrUrl.length() == 0) {
            card.setBackground(roundRect(0xFFFFFFFF, 5f, 0xFF999999, 1f));
            TextView hint = text(context, !loadingPaymentQr && buyReady ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 11f, 0xFF001DBA, false);
            hint.setGravity(Gravity.CENTER);
            card.addView(hint, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Tapping always calls loadPaymentQr, which returns at once unless the buy is ready and no
        // load is running, so this also serves as a retry.
        card.setOnClickListener(v -> loadPaymentQr(context));
    }

    /**
     * Returns the ring so callers can attach a listener. A checked radio gets an 11 dp blue dot
     * centred inside.
     */
    private FrameLayout addRadio(Context context, float x, float y, boolean checked) {
        FrameLayout radio = new FrameLayout(context);
        radio.setBackground(oval(0xFFFFFFFF, 0xFF8A8A8A, 1f));
        radio.setElevation(px(2f));
        addView(content, radio, 19.3f, 19.7f, x, y);
        if (checked) {
            View dot = new View(context);
            dot.setBackground(oval(0xFF4AA7F6, 0xFF4AA7F6, 0f));
            radio.addView(dot, LayoutHelper.createFrame(s(11f), s(11f), Gravity.CENTER));
        }
        return radio;
    }

    /**
     * Fixed 50 × 21.7 dp button. selected switches between blue fill with white text and grey fill
     * with dark text.
     */
    private void addSegmentButton(Context context, String label, float x, float y, boolean selected, View.OnClickListener listener) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(listener);
        button.setBackground(roundRect(selected ? 0xFF4AA7F6 : 0xFFF4F4F4, 4f, selected ? 0xFFFFFFFF : 0xFF6F6F6F, 1f));
        button.setElevation(px(3f));
        addView(content, button, 50.0f, 21.7f, x, y);
        TextView text = text(context, label, 12f, selected ? 0xFFFFFFFF : 0xFF001DBA, false);
        text.setGravity(Gravity.CENTER);
        button.addView(text, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * With multipleCoins the choices are chips with logos, otherwise radios next to plain boxes.
     * Only the first choice is drawn as selected, and no listener is attached.
     */
    private void addSellChoicePanel(Context context, String title, float topOffset, boolean multipleCoins) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(0xFFEAFBFF, 8f, 0x00FFFFFF, 0f));
        addView(content, panel, 273.7f, 64.0f, 51f, topOffset);

        TextView panelTitle = text(context, title, 12f, 0xFF001DBA, true);
        panelTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(content, panelTitle, 115.0f, 18.0f, multipleCoins ? 64.0f : 63.7f, topOffset + 10f);

        if (multipleCoins) {
            addPaymentChip(context, true, 90.0f, topOffset + 29.7f, StringDecoder._se_v1("").intern(), R.drawable.im_buy_coin_alipay_icon, true);
            addRadio(context, 211.7f, topOffset + 33.7f, false);
            addPaymentChip(context, false, 238.3f, topOffset + 30.0f, StringDecoder._se_v1("").intern(), R.drawable.im_buy_coin_wechat_icon, false);
        } else {
            addRadio(context, 65.0f, topOffset + 30.7f, true);
            addSimpleOption(context, StringDecoder._se_v1("").intern(), 93.7f, topOffset + 29.7f, true);
            addRadio(context, 212.0f, topOffset + 32.4f, false);
            addSimpleOption(context, StringDecoder._se_v1("").intern(), 244.0f, topOffset + 29.7f, false);
        }
    }

    /**
     * Same idea as addBuyAmountInput, but with a fixed 768 × 90 source-pixel rect, a custom
     * typeface and letter spacing. The field is stored in sellAmountInput so
     * persistSellAmountInput can read it before rebuilds.
     */
    private void addSellAmountInput(Context context, GatSellCoinHandoffData.TextSpec amountSpec) {
        EditText amountInput = new EditText(context);
        amountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(amountSpec.sizeSp));
        amountInput.setTextColor(amountSpec.color);
        amountInput.setHintTextColor(amountSpec.color);
        amountInput.setHint(amountSpec.value);
        amountInput.setSingleLine(true);
        amountInput.setIncludeFontPadding(false);
        amountInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        amountInput.setPadding(AndroidUtilities.dp(sourceSize(20.0f)), 0, 0, 0);
        amountInput.setMinHeight(0);
        amountInput.setBackground(null);
        amountInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        amountInput.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        amountInput.setLetterSpacing(0.2f);
        if (sellAmount.length() > 0) {
            amountInput.setText(sellAmount);
            amountInput.setSelection(amountInput.getText().length());
        }
        sellAmountInput = amountInput;
        addSourceRect(content, amountInput, 143.0f, 650.0f, 768.0f, 90.0f);
    }

    /**
     * Draws the balance panel and input background images, then the available amount and a
     * right-aligned caption in source pixels.
     */
    private void addSellBalancePanel(Context context) {
        addSourceImage(content, context, R.drawable.im_sell_coin_balance_panel, 61, 541, 995, 283, ImageView.ScaleType.FIT_XY);
        addSourceImage(content, context, R.drawable.im_sell_form_amount_input, 143, 649, 768, 109, ImageView.ScaleType.FIT_XY);
        addSellBalanceText(context, StringDecoder._se_v1("").intern() + sellAvailableAmount, 153.0f, 584.0f, 755.0f, 49.0f);
        TextView max = text(context, StringDecoder._se_v1("").intern(), 10f, 0xFF2E2E2E, false);
        max.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        max.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        max.setIncludeFontPadding(false);
        addSourceRect(content, max, 708f, 761f, 200f, 41f);
    }

    /**
     * Shrinks the text size, rather than ellipsizing, so a long balance still fits on one line.
     */
    private void addSellBalanceText(Context context, String value, float x, float y, float width, float height) {
        TextView balance = text(context, value, 12f, 0xFF000000, false);
        balance.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        balance.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        balance.setSingleLine(true);
        balance.setIncludeFontPadding(false);
        float available = balance.getPaint().measureText(value);
        // Available width in pixels, leaving 8 source px (about 2.7 dp before scaling) of margin.
        float maxWidth = AndroidUtilities.dp(sourceSize(width - 8f));
        // Shrink the text so that it fits in one line
        if (available > maxWidth) {
            // Scales the size by the overflow ratio. Text measuring 300 px in a 240 px space drops
            // to 80 % of its size.
            balance.setTextSize(TypedValue.COMPLEX_UNIT_PX, balance.getTextSize() * maxWidth / available);
        }
        addSourceRect(content, balance, x, y, width, height);
    }

    /**
     * The title always fills a 75 × 12 dp box at centerX. The date row is added only for a
     * non-empty date, at dateY.
     */
    private void addProgressLabel(Context context, String title, String date, float centerX, float y, float dateY) {
        TextView labelText = text(context, title, 8f, 0xFF404040, false);
        labelText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(content, labelText, 75.0f, 12.0f, centerX, y);
        if (date.length() > 0) {
            TextView dateText = text(context, date, 8f, 0xFF404040, false);
            dateText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            dateText.setSingleLine(true);
            addView(content, dateText, 95.0f, 12.0f, centerX, dateY);
        }
    }

    /**
     * Full-page overlay: a clickable layer blocks the page beneath, and a scrim starts below the
     * 314 px header. Positions inside the layer are written as editor Y minus 314.
     */
    private void addSellDetailConfirmation(Context context) {
        // Which of the two non-empty values sellDetailConfirmation holds decides between the
        // receipt dialog and the cancel dialog.
        boolean receiptConfirmed = StringDecoder._se_v1("").intern().equals(sellDetailConfirmation);
        // The id is captured when the dialog is built, so the confirm handler can tell whether a
        // refresh replaced the order meanwhile.
        String orderId = currentOrder(true).orderId;
        FrameLayout layer = new FrameLayout(context);
        layer.setClickable(true);
        View scrim = new View(context);
        scrim.setBackgroundColor(0x66000000);
        addSourceRect(layer, scrim, 0, 314, 1125f, 2122);
        addSourceRect(content, layer, 0, 0, 1125f, 2436f);

        addSourceImage(layer, context, receiptConfirmed ? R.drawable.im_sell_detail_release_dialog : R.drawable.im_sell_detail_cancel_dialog,
                102, 1384 - 314, 893, 465, ImageView.ScaleType.FIT_XY);
        sellDetailText(layer, context, receiptConfirmed ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                232, 1411 - 314, 633, 85, 16, 0xFFAD0000, true, Gravity.CENTER);
        String message = receiptConfirmed ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
        int messageOffset = receiptConfirmed ? 136 : 120;
        int messageHeight = receiptConfirmed ? 111 : 180;
        TextView messageView = sellDetailText(layer, context, message, 152, 1384 - 314 + messageOffset, 785, messageHeight, 16, 0xFF0065B9, true, Gravity.CENTER);
        messageView.setTextScaleX(1f);
        messageView.setSingleLine(false);
        messageView.setMaxLines(3);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(14f));

        // Clearing the state and rebuilding removes the overlay. The back key in onBackPressed
        // does the same.
        View.OnClickListener closeListener = v -> {
            sellDetailConfirmation = "";
            rebuild(context);
        };
        sellDetailButton(layer, context, StringDecoder._se_v1("").intern(), 212, 1711 - 314, false, true, closeListener);
        // While a call is pending the button is drawn dimmed, and its handler also returns early.
        sellDetailButton(layer, context, receiptConfirmed ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                583, 1711 - 314, true, !submitting, v -> {
                    if (submitting) return;
                    CoinOrder order = currentOrder(true);
                    // The order may have changed since the dialog was opened
                    boolean allowed = orderId.equals(order.orderId) && (receiptConfirmed ? order.canConfirmReceipt : canCancelSellOrder(order));
                    if (!allowed) {
                        sellDetailConfirmation = "";
                        rebuild(context);
                        showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                        return;
                    }
                    sellDetailConfirmation = "";
                    // QA only simulates the result locally: it sets the status, removes both
                    // actions, and marks all four steps on a receipt.
                    if (qaPreview) {
                        order.status = receiptConfirmed ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
                        order.canConfirmReceipt = false;
                        order.canCancel = false;
                        if (receiptConfirmed) order.progressStep = 4;
                        rebuild(context);
                        return;
                    }
                    // The real call runs asynchronously. rebuild right after shows the submitting
                    // label, and the reply rebuilds again.
                    if (receiptConfirmed) {
                        confirmCoinSellReceipt(context);
                    } else {
                        cancelCoinOrder(context);
                    }
                    rebuild(context);
                });
    }

    /**
     * Fixed height in source pixels for option labels, so both options line up whatever their text
     * height.
     */
    private static final float SELL_COIN_OPTION_HEIGHT = 52.2f;

    /**
     * Two payment-method options with hand-placed background, icon, check ring and label
     * coordinates in source pixels. The hot zones in addSellHandoffHotZones handle the taps.
     */
    private void addSellOptionControls(Context context) {
        addSellPayMethodOption(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_sell_coin_s1_027, 249f, 1762f, 229f, 90f, 282f, 1778f, 62f, 62f, 163f + 6f, 1774f, R.drawable.im_sell_coin_s1_016, 345f, 1789f, 90f, 35f);
        addSellPayMethodOption(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_sell_coin_s1_025, 695f, 1763f, 217f, 90f, 702f + 6f, 1773f, 63f, 63f, 614f, 1774f, R.drawable.im_sell_coin_s1_020, 781f, 1790f, 115f, 35f);
    }

    /**
     * Image placed in source pixels that never takes clicks itself. Returns the view so callers
     * can read or grow its layout params.
     */
    private ImageView addSourceImage(FrameLayout parent, Context context, int resId, float x, float y, float w, float h, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, resId, scaleType);
        imageView.setClickable(false);
        addSourceRect(parent, imageView, x, y, w, h);
        return imageView;
    }

    /**
     * Converts each source value with sourceSize. At scale 1, x 1125 becomes 375 dp.
     */
    private void addSourceRect(FrameLayout parent, View view, float x, float y, float w, float h) {
        parent.addView(view, LayoutHelper.createFrame(sourceSize(w), sourceSize(h), Gravity.LEFT | Gravity.TOP, sourceSize(x), sourceSize(y), 0, 0));
    }

    /**
     * Widens the label 9 source px on each side and centres it in the fixed option height. A 35 px
     * spec moves up (52.2 − 35) / 2 = 8.6 px.
     */
    private void addSellOptionTextRect(TextView textView, float x, float y, float w, float h) {
        addSourceRect(content, textView, x - 9f, y - ((SELL_COIN_OPTION_HEIGHT - h) / 2f), w + 18f, SELL_COIN_OPTION_HEIGHT);
    }

    /**
     * Selected only after the user chose a split and the value matches. Until then neither option
     * is highlighted.
     */
    private void addSellSplitOption(Context context, boolean split, String text, int iconRes, float x, float y, float w, float h, float checkX, float checkY, int checkRes, float textX, float textY, float textW, float textH) {
        boolean selected = userSelectedSellSplit && sellSplit == split;
        addSourceImage(content, context, selected ? R.drawable.im_sell_coin_s1_024 : iconRes, x, y, w, h, ImageView.ScaleType.FIT_XY);
        addSourceImage(content, context, checkRes, checkX, checkY, 67f, 67f, ImageView.ScaleType.FIT_CENTER);
        addSourceImage(content, context, selected ? R.drawable.im_sell_coin_s1_019 : R.drawable.im_sell_coin_s1_023, checkX + 14f, checkY + 13f, 37f, 37f, ImageView.ScaleType.FIT_CENTER);
        TextView optionText = text(context, text, 12f, selected ? 0xFFFFFFFF : 0xFF001DBA, true);
        optionText.setGravity(Gravity.CENTER);
        optionText.setSingleLine(true);
        optionText.setIncludeFontPadding(false);
        addSellOptionTextRect(optionText, textX, textY, textW, textH);
    }

    /**
     * Selected when the user has chosen and the method matches selectedSellPayMethod. Background,
     * check mark and text colour all follow that flag, and one method gets wider letter spacing.
     */
    private void addSellPayMethodOption(Context context, String method, String text, int iconRes, float x, float y, float w, float h, float iconX, float iconY, float iconW, float iconH, float checkX, float checkY, int checkRes, float textX, float textY, float textW, float textH) {
        boolean selected = userSelectedSellPayMethod && method.equals(selectedSellPayMethod);
        int bgRes = selected ? R.drawable.im_sell_coin_s1_024 : R.drawable.im_sell_coin_s1_026;
        addSourceImage(content, context, bgRes, x, y, w, h, ImageView.ScaleType.FIT_XY);
        addSourceImage(content, context, iconRes, iconX, iconY, iconW, iconH, ImageView.ScaleType.FIT_CENTER);
        addSourceImage(content, context, checkRes, checkX, checkY, 67f, 67f, ImageView.ScaleType.FIT_CENTER);
        int checkMarkRes = selected ? R.drawable.im_sell_coin_s1_017 : R.drawable.im_sell_coin_s1_021;
        addSourceImage(content, context, checkMarkRes, checkX + 14f, checkY + 13f, 37f, 37f, ImageView.ScaleType.FIT_CENTER);
        TextView label = text(context, text, 12f, selected ? 0xFFFFFFFF : 0xFF001DBA, true);
        label.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
        label.setLetterSpacing(StringDecoder.decodeString("").intern().equals(method) ? 0.1f : 0.075f);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        addSellOptionTextRect(label, textX, textY, textW, textH);
    }

    /**
     * Grey panel with a centred title and a bordered box whose six lines come from addNoticeLines.
     */
    private void addSellNoticePanel(Context context) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(0xFFF2F2F2, 8f, 0x00FFFFFF, 0f));
        addView(content, panel, 321f, 128.7f, 25.7f, 301.3f);
        TextView notice = text(context, StringDecoder.decodeString("").intern(), 10f, 0xFF7E1010, false);
        notice.setGravity(Gravity.CENTER);
        addView(content, notice, 70f, 16f, 149.7f, 310f);
        FrameLayout bullet = new FrameLayout(context);
        bullet.setBackground(roundRect(0xFFFFFFFF, 5f, 0xFF999999, 1f));
        addView(content, bullet, 304.3f, 93.3f, 35f, 325.3f);
        addNoticeLines(context, bullet);
    }

    /**
     * Returns the pixels added to fit the body text. buildSellDetail adds them to the band under
     * it and to the content height, and pushes the confirm button down by the same amount.
     */
    private int addSellReceiptNotice(Context context) {
        ImageView panel = addSourceImage(content, context, R.drawable.im_sell_detail_notice_panel, 20f, 1528f, 1086f, 234f, ImageView.ScaleType.FIT_XY);
        TextView title = text(context, StringDecoder.decodeString("").intern(), 12f, 0xFF900000, true);
        title.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
        title.setLetterSpacing(0.1f);
        title.setGravity(Gravity.CENTER);
        addSourceRect(content, title, 486f, 1530f, 100f, 52f);

        TextView body = text(context, StringDecoder.decodeString("").intern(), 12f, 0xFF7C0000, false);
        body.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
        body.setLetterSpacing(0.1f);
        body.setLineSpacing(px(6f), 1f);
        addSourceRect(content, body, 57f, 1612f, 1013f, 102f);

        // Grow the body and its panel when the text needs more room than the fixed rect.
        body.measure(View.MeasureSpec.makeMeasureSpec(body.getLayoutParams().width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measured at the fixed pixel width; only growth is applied, never shrinking.
        int heightDiff = Math.max(0, body.getMeasuredHeight() - body.getLayoutParams().height);
        body.getLayoutParams().height += heightDiff;
        panel.getLayoutParams().height += heightDiff;
        return heightDiff;
    }

    /**
     * One text id gets a fixed two-line box at 10 sp instead of the padded single-line rect.
     */
    private void addSellStrictTextRect(FrameLayout parent, TextView textView, GatSellCoinHandoffData.TextSpec spec) {
        if (StringDecoder.decodeString("").intern().equals(spec.textId)) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(10f));
            textView.setSingleLine(false);
            textView.setMaxLines(2);
            textView.setGravity(Gravity.LEFT | Gravity.TOP);
            addSourceRect(parent, textView, spec.xPx, spec.yPx - 10f, 530f, 94f);
            return;
        }
        // Enlarge the rect so the scaled text is not clipped, keeping it centered on the spec.
        float height = Math.max(spec.hPx, spec.sizeSp * 3f * 1.45f);
        float padding = Math.max(18f, spec.sizeSp * 3f * 0.45f);
        float x = spec.gravity == Gravity.CENTER ? spec.xPx - padding / 2f : spec.xPx;
        float y = spec.yPx - (height - spec.hPx) / 2f;
        float w = spec.wPx + padding;
        if (StringDecoder.decodeString("").intern().equals(spec.textId)) {
            w = Math.max(w, 520f);
        }
        if (StringDecoder.decodeString("").intern().equals(spec.textId)) {
            w = Math.max(w, 150f);
            x = spec.xPx + spec.wPx / 2f - w / 2f;
        }
        // Outside QA, two ids move 21 source px (7 dp) down.
        boolean shifted = !qaPreview
                && (StringDecoder.decodeString("").intern().equals(spec.textId)
                || StringDecoder.decodeString("").intern().equals(spec.textId));
        addSourceRect(parent, textView, x, shifted ? y + 21f : y, w, height);
    }

    /**
     * Returns the total pixels the notice grew. buildSellHandoffPage passes it to
     * expandNoticeSection at source Y 1595.
     */
    private int addSellNoticeText(Context context) {
        ImageView notice = addSourceImage(content, context, R.drawable.im_sell_form_notice_panel, 65f, 850f, 987f, 713f, ImageView.ScaleType.FIT_XY);
        TextView title = text(context, StringDecoder.decodeString("").intern(), 12f, 0xFF7E1010, true);
        title.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        addSourceRect(content, title, 478f, 866f, 160f, 52f);

        // Each wrapped line advances exactly 24 dp, scaled.
        int lineHeight = px(24f);
        // Per note, in order: the editor top of the first line, how many lines the design
        // reserves, and the Y of each dashed rule.
        int[] noteTops = {873, 948, 1029, 1105, 1253};
        int[] baseLines = {1, 1, 1, 2, 3};
        float[][] bulletTops = {
            {923.5f},
            {1007.5f},
            {1083.5f},
            {1158.5f, 1235.5f},
            {1304.5f, 1384.5f},
        };
        // Small per-note letter spacing so each note fills the line count reserved for it.
        float[] letterSpacings = {0.025f, 0.025f, 0.0f, -0.005f, -0.005f};
        int heightDiff = 0;
        for (int i = 0; i < SELL_COIN_INSTRUCTIONS.length; i++) {
            String text = SELL_COIN_INSTRUCTIONS[i];
            // Drops the first three characters, since the number is drawn separately as (i + 1).
            // Each entry needs at least three characters or substring throws.
            String number = text.substring(3);
            TextView noteText = text(context, number, 12f, 0xFF780000, false);
            noteText.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
            noteText.setIncludeFontPadding(false);
            noteText.setLetterSpacing(letterSpacings[i]);
            // Adds the gap between the font's own line spacing and lineHeight, so every line is
            // exactly lineHeight pixels tall.
            noteText.setLineSpacing(lineHeight - noteText.getPaint().getFontMetricsInt(null), 1f);
            // The first three notes start at 147 source px, the last two at 140.
            float noteX = i < 3 ? 147f : 140f;
            FrameLayout.LayoutParams noteParams = LayoutHelper.createFrame(sourceSize(1019f - noteX), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
            noteParams.leftMargin = AndroidUtilities.dp(sourceSize(noteX));
            // Growth from earlier notes, so this note's anchors move down by the lines they added.
            int noteTopWithExtra = heightDiff;
            content.addView(noteText, noteParams);
            // Measuring with the exact width creates the layout needed for the baseline and line
            // count reads below.
            noteText.measure(View.MeasureSpec.makeMeasureSpec(noteParams.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            Rect bounds = new Rect();
            noteText.getPaint().getTextBounds(number, 0, number.length(), bounds);
            // Place the top of the first line's glyphs at the editor's Y.
            int firstTextCenter = AndroidUtilities.dp(sourceSize(noteTops[i] + 81f)) + noteTopWithExtra;
            // bounds.top is negative (above the baseline), so subtracting it places the top of the
            // first line's glyphs at the target Y instead of the top of the line box.
            noteParams.topMargin = firstTextCenter - noteText.getLayout().getLineBaseline(0) - bounds.top;
            noteParams.height = noteText.getMeasuredHeight();

            TextView numberText = text(context, (i + 1) + StringDecoder.decodeString("").intern(), 10.666667f, 0xFF780000, false);
            numberText.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
            numberText.setIncludeFontPadding(false);
            numberText.setLetterSpacing(0.004f);
            FrameLayout.LayoutParams numberParams = LayoutHelper.createFrame(sourceSize(30f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
            numberParams.leftMargin = AndroidUtilities.dp(sourceSize(110f));
            content.addView(numberText, numberParams);
            numberText.measure(View.MeasureSpec.makeMeasureSpec(numberParams.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Puts the number's baseline on the note's first baseline, so the two read as one line
            // despite different sizes.
            numberParams.topMargin = noteParams.topMargin + noteText.getLayout().getLineBaseline(0) - numberText.getBaseline();
            numberParams.height = numberText.getMeasuredHeight();

            int lineCount = noteText.getLineCount();
            for (int line = 0; line < lineCount; line++) {
                // The last line of the last note gets no rule.
                if (i == SELL_COIN_INSTRUCTIONS.length - 1 && line == lineCount - 1) {
                    continue;
                }
                View rule = new View(context);
                GradientDrawable ruleBackground = new GradientDrawable();
                ruleBackground.setShape(GradientDrawable.LINE);
                ruleBackground.setStroke(Math.max(1, AndroidUtilities.dp(0.5f)), 0xFF999999, sf(2f * 2f / 3f) * AndroidUtilities.density, sf(1.5f * 2f / 3f) * AndroidUtilities.density);
                rule.setBackground(ruleBackground);
                FrameLayout.LayoutParams ruleParams = LayoutHelper.createFrame(sourceSize(923f), 1, Gravity.LEFT | Gravity.TOP);
                ruleParams.leftMargin = AndroidUtilities.dp(sourceSize(98f));
                // Bottom of this line in content coordinates: its baseline plus its descent.
                int baseline = noteParams.topMargin + noteText.getLayout().getLineBaseline(line) + noteText.getLayout().getLineDescent(line);
                // The notice panel grows downward here, so absolute editor Y must include
                // previously inserted lines instead of being reused directly.
                ruleParams.topMargin = line < bulletTops[i].length
                    ? Math.max(AndroidUtilities.dp(sourceSize(bulletTops[i][line] + 81f)) + noteTopWithExtra, baseline + px(2f))
                    : baseline + px(4f);
                content.addView(rule, ruleParams);
            }
            // Lines beyond the reserved count push later notes down. A fourth note reserved for 2
            // lines that wraps to 3 adds one lineHeight.
            int visibleBaseLines = baseLines[i];
            heightDiff += Math.max(0, lineCount - visibleBaseLines) * lineHeight;
            // The last note is measured again after the chat font scale is applied. Only the
            // growth past the height already reserved is added.
            if (i == SELL_COIN_INSTRUCTIONS.length - 1) {
                int reservedHeight = noteParams.height;
                GatChatAppearanceSettings.applyFontScale(noteText, currentAccount);
                noteText.measure(View.MeasureSpec.makeMeasureSpec(noteParams.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                noteParams.height = Math.max(reservedHeight, noteText.getMeasuredHeight());
                heightDiff += noteParams.height - reservedHeight;
            }
        }
        // The background image stretches by the total, so it still covers every note.
        notice.getLayoutParams().height += heightDiff;
        return heightDiff;
    }

    /**
     * White rounded 50.7 × 22.7 dp box with centred dark blue text. It has no listener, and
     * selected is not read here.
     */
    private void addSimpleOption(Context context, String text, float x, float y, boolean selected) {
        FrameLayout option = new FrameLayout(context);
        option.setBackground(roundRect(0xFFFFFFFF, 5f, 0x00FFFFFF, 0f));
        option.setElevation(px(2f));
        addView(content, option, 50.7f, 22.7f, x, y);
        TextView label = text(context, text, 12f, 0xFF001DBA, true);
        label.setGravity(Gravity.CENTER);
        option.addView(label, LayoutHelper.createFrame(-1, -1.0f));
    }

    /**
     * White strip from the top of content down to y dp, behind the drawn top bar.
     */
    private void addStatusSpace(Context context, float y) {
        View space = new View(context);
        space.setBackgroundColor(0xFFFFFFFF);
        addView(content, space, 375f, y, 0f, 0f);
    }

    /**
     * Zones in source pixels. On the order page, cancel and confirm zones are added only if the
     * order allowed those actions when the page was built, and the handlers check again on tap.
     */
    private void addSellHandoffHotZones(Context context, GatSellCoinHandoffData.StateSpec state) {
        addHotZone(context, 0f, 148f, 170f, 166f, v -> finishFragment());
        if (StringDecoder.decodeString("").intern().equals(state.stateId)) {
            addHotZone(context, 165f, 1760f, 312f, 112f, v -> selectSellPayMethod(context, StringDecoder.decodeString("").intern()));
            addHotZone(context, 601f, 1760f, 324f, 112f, v -> selectSellPayMethod(context, StringDecoder.decodeString("").intern()));
            addHotZone(context, 446f, 1968f, 203f, 111f, v -> openSellConfirmation(context));
        } else if (StringDecoder.decodeString("").intern().equals(state.stateId)) {
            addHotZone(context, 943f, 246f, 158f, 70f, v -> openTradeSupport());
            CoinOrder current = currentOrder(true);
            if (canCancelSellOrder(current)) {
                addHotZone(context, 265f, 1720f, 183f, 92f, v -> openSellDetailConfirmation(context, false));
            }
            if (current.canConfirmReceipt) {
                addHotZone(context, 700f, 1720f, 183f, 92f, v -> openSellDetailConfirmation(context, true));
            }
        }
    }

    /**
     * The arrow and a 64 × 56 dp layer call onBackPressed(true) first. It returns false while an
     * overlay or the confirmation step is being closed, so the fragment finishes only when nothing
     * is left to close.
     */
    private void addTopBar(Context context, String str, float f) {
        View view = new View(context);
        view.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-14272041, -8989957}));
        addView(content, view, 375f, 56f, 0f, f);
        addImage(content, context, R.drawable.im_exchange_back_arrow, 17f, 20f, 20f, f + 19f, ImageView.ScaleType.FIT_CENTER)
                .setOnClickListener(v -> { if (onBackPressed(true)) finishFragment(); });
        addClickLayer(content, 0f, f, 64f, 56f, v -> { if (onBackPressed(true)) finishFragment(); });
        TextView tv = text(context, str, 16f, -1, true);
        tv.setGravity(17);
        tv.setShadowLayer(px(1.4f), px(1f), px(1.2f), -1728053248);
        addView(content, tv, 375f, 30f, 0f, f + 17f);
    }

    /**
     * Shows the picked image from its URI when there is one, otherwise an upload icon. The caption
     * reflects uploading, uploaded or idle. An extra layer 6 dp larger on each side widens the tap
     * area.
     */
    private void addUploadCard(Context context, float f, float f2) {
        FrameLayout layout = new FrameLayout(context);
        layout.setClickable(true);
        layout.setOnClickListener(v -> capturePaymentProof(context));
        layout.setBackgroundResource(R.drawable.im_buy_coin_v4_upload);
        addView(content, layout, 103.7f, 157.3f, f, f2);
        if (paymentProofUri.length() > 0) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageURI(Uri.parse(paymentProofUri));
            layout.addView(image, LayoutHelper.createFrame(-1, s(127f), Gravity.TOP, s(3f), s(3f), s(3f), 0f));
        } else {
            layout.addView(cutImage(context, R.drawable.im_buy_coin_upload_icon, ImageView.ScaleType.FIT_CENTER),
                    LayoutHelper.createFrame(s(62f), s(62f), Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0f, s(34f), 0f, 0f));
        }
        TextView textView = text(context,
                uploadingPaymentProof ? StringDecoder.decodeString("").intern()
                        : paymentProofKey.length() > 0 ? StringDecoder.decodeString("").intern()
                        : StringDecoder.decodeString("").intern(),
                10f, -16769606, true);
        textView.setGravity(17);
        layout.addView(textView, LayoutHelper.createFrame(-1, s(23f), Gravity.BOTTOM, 0f, 0f, 0f, s(1f)));
        addClickLayer(content, f - 6f, f2 - 6f, 116f, 170f, v -> capturePaymentProof(context));
    }

    /**
     * Design-dp geometry multiplied by scaleFactor. At 0.96, x 20 becomes 19.2 dp.
     */
    private void addView(FrameLayout parent, View child, float width, float height, float x, float y) {
        parent.addView(child, LayoutHelper.createFrame(width * scaleFactor, height * scaleFactor, Gravity.LEFT | Gravity.TOP, x * scaleFactor, y * scaleFactor, 0f, 0f));
    }

    /**
     * The flag is passed to currentOrder as the sell flag and turns on the cancel filter below.
     * When it is false, proof and mode updates for the buy side also run.
     */
    private void applyCoinOrder(JSONObject json, boolean listRow) {
        if (json == null) return;
        // currentOrder returns the existing object when one exists, so the fields below are
        // updated in place, and any keys missing from the JSON keep their old values.
        CoinOrder next = currentOrder(listRow);
        // Each nested opt prefers the outer key and falls back to the inner one.
        next.orderId = opt(json, StringDecoder.decodeString("").intern(), opt(json, StringDecoder.decodeString("").intern(), next.orderId));
        // Negative or missing unread counts become 0.
        next.unreadCount = Math.max(0, json.optInt(StringDecoder.decodeString("").intern()));
        next.readCursor = json.optString(StringDecoder.decodeString("").intern(), "");
        next.amount = opt(json, StringDecoder.decodeString("").intern(), next.amount);
        next.status = opt(json, StringDecoder.decodeString("").intern(), next.status);
        next.sourceType = json.optString(StringDecoder.decodeString("").intern(), "");
        next.statusLabel = json.optString(StringDecoder.decodeString("").intern(), "");
        // A missing step defaults to 1, the first step.
        next.progressStep = json.optInt(StringDecoder.decodeString("").intern(), 1);
        next.createdAt = opt(json, StringDecoder.decodeString("").intern(), next.createdAt);
        // Tries two keys, then normalizes, falling back to the current method when the value is
        // not recognized.
        next.payMethod = normalizePayMethod(opt(json, StringDecoder.decodeString("").intern(), opt(json, StringDecoder.decodeString("").intern(), next.payMethod)), next.payMethod);
        String nicknameKey = StringDecoder.decodeString("").intern();
        next.nickname = opt(json, nicknameKey, next.nickname);
        next.realName = opt(json, StringDecoder.decodeString("").intern(), opt(json, StringDecoder.decodeString("").intern(), next.realName));
        next.buyerUserId = json.optLong(StringDecoder.decodeString("").intern(), next.buyerUserId);
        next.sellerUserId = json.optLong(StringDecoder.decodeString("").intern(), next.sellerUserId);
        // Cleared on every apply. A nested profile is used only when its id equals the seller id,
        // so a profile for a different user is dropped.
        next.sellerProfile = null;
        JSONObject sellerProfileJson = json.optJSONObject(StringDecoder.decodeString("").intern());
        if (sellerProfileJson != null && next.sellerUserId > 0 && sellerProfileJson.optLong(StringDecoder.decodeString("").intern()) == next.sellerUserId) {
            TLRPC.User user = new TLRPC.TL_user();
            user.id = next.sellerUserId;
            user.first_name = sellerProfileJson.optString(nicknameKey, StringDecoder.decodeString("").intern());
            user.access_hash = Utilities.parseLong(sellerProfileJson.optString(StringDecoder.decodeString("").intern()));
            user.deleted = sellerProfileJson.optBoolean(StringDecoder.decodeString("").intern());
            long photoId = Utilities.parseLong(sellerProfileJson.optString(StringDecoder.decodeString("").intern()));
            // A photo is attached only for a user that is not deleted and has a non-zero photo id.
            // Otherwise addOrderSellerAvatar falls back to the letter avatar.
            if (!user.deleted && photoId != 0) {
                user.photo = new TLRPC.TL_userProfilePhoto();
                user.photo.photo_id = photoId;
                user.photo.dc_id = sellerProfileJson.optInt(StringDecoder.decodeString("").intern(), 1);
                user.photo.photo_small = new TLRPC.TL_fileLocationToBeDeprecated();
                user.photo.photo_small.volume_id = -photoId;
                user.photo.photo_small.local_id = 'a';
                user.photo.photo_big = new TLRPC.TL_fileLocationToBeDeprecated();
                user.photo.photo_big.volume_id = -photoId;
                user.photo.photo_big.local_id = 'c';
            }
            next.sellerProfile = user;
        }
        String proofKeyField = StringDecoder.decodeString("").intern();
        next.proofKey = opt(json, proofKeyField, next.proofKey);
        // Both actions are reset, then enabled only by matching entries in the actions array, so a
        // reply without the array disables both.
        next.canCancel = false;
        next.canConfirmReceipt = false;
        JSONArray actions = json.optJSONArray(StringDecoder.decodeString("").intern());
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                String action = actions.optString(i, "");
                if (StringDecoder.decodeString("").intern().equals(action)) next.canCancel = true;
                else if (StringDecoder.decodeString("").intern().equals(action)) next.canConfirmReceipt = true;
            }
        }
        // On the sell side, cancel also requires canCancelSellOrder: payment not yet submitted and
        // the status not one of the three excluded values.
        if (listRow && !canCancelSellOrder(next)) next.canCancel = false;
        if (!listRow) {
            // Read directly, so a reply without the key clears an earlier proof key instead of
            // keeping it.
            paymentProofKey = json.optString(proofKeyField, "");
            // A buy order with a non-empty status goes to detail mode and drops the QR and ready
            // state. loadBuyCoinMarket and loadCoinOrderDetail may switch back to mode 0
            // afterwards.
            if (!"".equals(next.status)) {
                buyReady = false;
                paymentQrBitmap = null;
                paymentQrUrl = "";
                mode = 2;
            }
        }
        order = next;
        // Marks the detail as loaded even when the data came from a market reply.
        orderDetailLoaded = true;
    }

    /**
     * Builds every section at its design position, then grows the content for the measured notice,
     * and finally moves everything up by 285 source px.
     */
    private void buildBuyForm(Context context, boolean hasRecord) {
        content.getLayoutParams().height = px(812f);
        addSourceImage(content, context, R.drawable.im_buy_coin_v4_body, 0f, 283f, 1125f, 2153f, ImageView.ScaleType.FIT_XY);
        buildBuyHeader(context, StringDecoder.decodeString("").intern());
        addImage(content, context, R.drawable.im_buy_coin_top_icon_default, 37.3f, 37.3f, 166f, 95.3f, ImageView.ScaleType.FIT_XY);
        addBuyPanel(context, false);
        int noticeHeight = addNoticePanel(context, false);
        addPaymentPanel(context, false);
        addBuyActionButton(context, submitting ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), R.drawable.im_buy_coin_v4_paid, 697f, 2257f, 282f, 81f, v -> createAndConfirmBuyOrder(context));
        // The cancel button appears in QA, or once the ready order allows cancelling. The dialog's
        // confirm button then calls cancelCoinOrder.
        if (qaPreview || (buyReady && order != null && order.canCancel)) {
            addBuyActionButton(context, StringDecoder.decodeString("").intern(), R.drawable.im_buy_coin_v4_cancel, 180f, 2258f, 283f, 81f, v -> {
                String confirmText = StringDecoder.decodeString("").intern();
                showDialog(new AlertDialog.Builder(context)
                        .setTitle(confirmText)
                        .setMessage(StringDecoder.decodeString("").intern())
                        .setNegativeButton(StringDecoder.decodeString("").intern(), null)
                        .setPositiveButton(confirmText, (dialog, which) -> cancelCoinOrder(context)).create());
            });
        }
        // Runs before the upward shift, so the 1401 source-pixel threshold is compared against
        // unshifted margins.
        expandNoticeSection(AndroidUtilities.dp(sourceSize(1401f)), noticeHeight);
        // Move every child up so the page starts below the cut-off top area.
        int shift = AndroidUtilities.dp(sourceSize(285f));
        // Every child moves up by the same amount as the content height shrinks, keeping the
        // bottom edge where it was.
        for (int i = 0; i < content.getChildCount(); i++) ((FrameLayout.LayoutParams) content.getChildAt(i).getLayoutParams()).topMargin -= shift;
        content.getLayoutParams().height -= shift;
    }

    /**
     * Uses static slices and text specs for the mode. If there is no spec, it falls back to the
     * built detail or form.
     */
    private void buildBuyHandoffPage(Context context) {
        GatBuyCoinHandoffData.StateSpec spec = GatBuyCoinHandoffData.forMode(mode);
        if (spec == null) {
            if (mode == 2) buildDetail(context, false);
            else buildBuyForm(context, mode == 1);
            return;
        }
        content.setBackgroundColor(-1);
        // Slices first, then texts, then hot zones, in the order FrameLayout stacks them.
        for (GatBuyCoinHandoffData.SliceSpec slice : spec.slices) {
            ImageView image = cutImage(context, slice.resId, ImageView.ScaleType.FIT_XY);
            image.setClickable(false);
            addSourceRect(content, image, slice.xPx, slice.yPx, slice.wPx, slice.hPx);
        }
        for (GatBuyCoinHandoffData.TextSpec textSpec : spec.texts) {
            if (isBuyAmountInput(textSpec)) {
                addBuyAmountInput(context, textSpec);
                continue;
            }
            TextView textView = text(context, resolveBuyTextValue(textSpec), textSpec.sizeSp, textSpec.color, textSpec.bold);
            textView.setGravity(gravityForBuyText(textSpec));
            // The two long text ids wrap to at most 8 lines and align top-left. All other texts
            // stay single-line.
            textView.setSingleLine(!isBuyLongText(textSpec));
            textView.setIncludeFontPadding(false);
            if (isBuyLongText(textSpec)) {
                textView.setLineSpacing(0f, 1f);
                textView.setMaxLines(8);
            }
            addBuyStrictTextRect(content, textView, textSpec);
        }
        addBuyHandoffHotZones(context, spec);
    }

    /**
     * Converts the status bar height to dp, or uses 38 when density is 0. A 72 px bar at density 3
     * gives 24, raised to 38, so the gradient is 38 + 47 = 85 dp, the height createView gives
     * buyHeader.
     */
    private void buildBuyHeader(Context context, String str) {
        int height = AndroidUtilities.density > 0 ? (int) Math.ceil(AndroidUtilities.statusBarHeight / AndroidUtilities.density) : 38;
        ImageView gradient = cutImage(context, R.drawable.im_main_top_bg, ImageView.ScaleType.FIT_XY);
        buyHeader.addView(gradient, LayoutHelper.createFrame(-1, s((float) Math.max(38, height) + 47f), Gravity.TOP));
        addImage(buyHeader, context, R.drawable.im_main_back_arrow, 18f, 15.67f, 20.67f, 47.66f, ImageView.ScaleType.FIT_CENTER);
        TextView backText = text(context, StringDecoder.decodeString("").intern(), 9.33f, -1, true);
        backText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        backText.setGravity(17);
        addView(buyHeader, backText, 24f, 13f, 19.33f, 63.83f);
        addClickLayer(buyHeader, 0f, 38f, 72f, 47f, v -> { if (onBackPressed(true)) finishFragment(); });
        TextView titleText = text(context, str, 20f, -1, true);
        titleText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleText.setGravity(17);
        titleText.setLetterSpacing(0.18f);
        titleText.setShadowLayer(px(2f), px(2f), px(2f), -1728053248);
        addView(buyHeader, titleText, 180f, 34f, 98f, 44f);
    }

    /**
     * The seller variant draws its own bar and gradient inside content. The buyer variant draws
     * into buyHeader and gives content a gradient background.
     */
    private void buildDetail(Context context, boolean sellerMode) {
        if (sellerMode) {
            addStatusSpace(context, 49f);
            addTopBar(context, StringDecoder.decodeString("").intern(), 49f);
            addBodyGradient(context, 110.7f, 701.3f);
        } else {
            buildBuyHeader(context, StringDecoder.decodeString("").intern());
            content.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-2622721, -5912074}));
        }
        FrameLayout supportButton = new FrameLayout(context);
        supportButton.setBackground(roundRect(-1, 3f, -8947849, 1f));
        supportButton.setElevation(px(2f));
        // The support button goes into content for the seller and into the header overlay for the
        // buyer.
        addView(sellerMode ? content : buyHeader, supportButton, 49f, 19.7f, 314.3f, sellerMode ? 82f : 51.65f);
        TextView textView = text(context, StringDecoder.decodeString("").intern(), 10f, -10855846, true);
        textView.setGravity(17);
        supportButton.addView(textView, LayoutHelper.createFrame(-1, -1f));
        supportButton.setOnClickListener(v -> openTradeSupport());
        addDetailTopCard(context, sellerMode);
        addProgressPanel(context, sellerMode);
        addBuyerPanel(context, sellerMode);
        if (sellerMode) {
            addBlueButton(context, StringDecoder.decodeString("").intern(), 57.7f, 27f, 89.3f, 574.3f, false, v -> openSellDetailConfirmation(context, false));
            addBlueButton(context, StringDecoder.decodeString("").intern(), 95.3f, 33f, 211.3f, 574.3f, true, v -> openSellDetailConfirmation(context, true));
        } else {
            // The buyer header sits in buyHeader above the scroll view, so every content child
            // moves up by 110.7 scaled dp and the content height shrinks by the same amount.
            int shift = AndroidUtilities.dp(110.7f * scaleFactor);
            for (int i = 0; i < content.getChildCount(); i++) ((FrameLayout.LayoutParams) content.getChildAt(i).getLayoutParams()).topMargin -= shift;
            content.getLayoutParams().height -= shift;
        }
    }

    /**
     * Drops the sell field reference, so persistSellAmountInput keeps the last saved sellAmount
     * while this step is shown.
     */
    private void buildSellConfirmation(Context context) {
        sellAmountInput = null;
        addStatusSpace(context, 49.0F);
        addTopBar(context, StringDecoder.decodeString("").intern(), 49.0F);
        addBodyGradient(context, 105.0F, 707.0F);
        FrameLayout card = new FrameLayout(context);
        card.setBackground(gradientRound(-3215617, -7029516, 10.0F, -4404523, 1.0F));
        addView(this.content, card, 322.0F, 226.0F, 26.0F, 148.0F);
        TextView title = text(context, StringDecoder.decodeString("").intern(), 16.0F, -16777216, true);
        title.setGravity(17);
        addView(this.content, title, 304.0F, 28.0F, 35.0F, 152.0F);
        ScrollView scroll = new ScrollView(context);
        scroll.setPadding(px(12.0F), px(10.0F), px(12.0F), px(10.0F));
        scroll.setBackground(roundRect(-1, 6.0F, -4471346, 1.0F));
        TextView terms = text(context,
                StringDecoder.decodeString("")
                .intern(), 14.0F, -16777216, false);
        terms.setLineSpacing(px(3.0F), 1.0F);
        scroll.addView(terms, LayoutHelper.createScroll(-1, -2, 48));
        addView(this.content, scroll, 304.0F, 182.0F, 35.0F, 182.0F);
        View.OnClickListener backListener = v -> returnToSellForm(context);
        addBlueButton(context, StringDecoder.decodeString("").intern(), 64.0F, 32.0F, 72.0F, 414.0F, false, backListener);
        // restyle the button that was just added as the last child
        FrameLayout content = this.content;
        FrameLayout backButton = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        backButton.setBackground(roundRect(-2668215, 4.0F, -1, 1.0F));
        ((TextView) backButton.getChildAt(0)).setTextColor(-1);
        // QA only shows a modal. The real path calls createSellOrder, which checks mode 5 and the
        // pay method.
        View.OnClickListener confirmListener = v -> {
            if (qaPreview) {
                showModal(StringDecoder.decodeString("").intern(),
                        StringDecoder.decodeString("")
                        .intern());
            } else {
                createSellOrder(context);
            }
        };
        addBlueButton(context, StringDecoder.decodeString("").intern(), 96.0F, 32.0F, 192.0F, 414.0F,
                true, confirmListener);
    }

    /**
     * Page for an existing sell order, built from images and measured texts in source pixels.
     * Which middle section appears depends on whether the buyer has paid and whether the order has
     * finished.
     */
    private void buildSellDetail(Context context) {
        CoinOrder order = currentOrder(true);
        addSourceImage(this.content, context, R.drawable.im_sell_coin_s2_001, 0.0F, 0.0F, 1125.0F, 2436.0F,
                ImageView.ScaleType.FIT_XY);
        addSourceImage(this.content, context, R.drawable.im_sell_coin_s2_002, 0.0F, 314.0F, 1125.0F, 2122.0F,
                ImageView.ScaleType.FIT_XY);
        addSourceImage(this.content, context, R.drawable.im_sell_coin_s2_003, 0.0F, 148.0F, 1125.0F, 166.0F,
                ImageView.ScaleType.FIT_XY);
        addSourceImage(this.content, context, R.drawable.im_sell_coin_s2_004, 91.0F, 202.0F, 48.0F, 59.0F,
                ImageView.ScaleType.FIT_CENTER);
        sellDetailText(this.content, context, StringDecoder.decodeString("").intern(), 375.0F, 197.0F,
                375.0F, 65.0F, 16.0F, -1, true, 17);
        addHotZone(context, 0.0F, 148.0F, 170.0F, 166.0F, v -> finishFragment());
        addSourceImage(this.content, context, R.drawable.im_sell_coin_s2_009, 943.0F, 246.0F, 158.0F, 70.0F,
                ImageView.ScaleType.FIT_XY);
        sellDetailText(this.content, context, StringDecoder.decodeString("").intern(), 951.0F, 249.0F,
                138.0F, 55.0F, 10.0F, -10855846, true, 17);
        addHotZone(context, 933.0F, 229.0F, 176.0F, 99.0F, v -> openTradeSupport());
        addSourceImage(this.content, context, R.drawable.im_sell_coin_s2_005, 100.0F, 447.0F, 926.0F, 363.0F,
                ImageView.ScaleType.FIT_XY);
        addOrderSellerAvatar(context, order);
        addOrderSellerName(context, order);
        addSourceImage(this.content, context, iconForPayMethod(order.payMethod), 140.0F, 469.0F, 63.0F, 63.0F,
                ImageView.ScaleType.FIT_CENTER);
        sellDetailText(this.content, context, payMethodLabel(order.payMethod), 215.0F, 475.0F, 270.0F, 48.0F, 12.0F,
                -16777216, false, 3);
        sellDetailText(this.content, context, StringDecoder.decodeString("").intern(), 251.0F,
                618.0F, 175.0F, 46.0F, 12.0F, -16769606, false, 5);
        sellDetailText(this.content, context, order.amount, 459.0F, 618.0F, 490.0F, 46.0F, 12.0F, -16777216, true, 3);
        sellDetailText(this.content, context, StringDecoder.decodeString("").intern(), 272.0F, 687.0F,
                154.0F, 46.0F, 12.0F, -16769606, false, 5);
        // tapping the order id copies it
        sellDetailText(this.content, context, order.orderId, 459.0F, 687.0F, 510.0F, 46.0F, 10.0F, -16777216, true, 3)
                .setOnClickListener(v -> AndroidUtilities.addToClipboard(order.orderId));
        addSourceImage(this.content, context, R.drawable.im_sell_coin_s2_012, 104.0F, 888.0F, 917.0F, 233.0F,
                ImageView.ScaleType.FIT_XY);
        sellDetailText(this.content, context, StringDecoder.decodeString("").intern(), 131.0F, 906.0F,
                270.0F, 52.0F, 12.0F, -16777216, false, 3);
        // The source type selects between two sets of step labels. The last two labels are shared.
        boolean sourceMatches = order.sourceType.startsWith(StringDecoder.decodeString("")
                .intern());
        String lastStepLabel = StringDecoder.decodeString("").intern();
        String thirdStepLabel = StringDecoder.decodeString("").intern();
        String[] stepLabels = sourceMatches
                ? new String[]{StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(), thirdStepLabel, lastStepLabel}
                : new String[]{StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(), thirdStepLabel, lastStepLabel};
        float[] stepX = {147.0F, 359.0F, 641.0F, 875.0F};
        View progressLine = new View(context);
        progressLine.setBackgroundColor(-14267224);
        addSourceRect(this.content, progressLine, 169.0F, 1033.0F, 787.0F, 2.0F);
        // No steps are checked until the detail loads, and the count is clamped to 0 to 4 because
        // completedProgressSteps can return progressStep as sent.
        int completedSteps = this.orderDetailLoaded ? Math.max(0, Math.min(4, completedProgressSteps(order))) : 0;
        // four progress steps, checked up to the completed count
        for (int step = 0; step < 4; step++) {
            sellDetailText(this.content, context, stepLabels[step], stepX[step] - 50.0F, 970.0F, 144.0F, 37.0F, 8.0F,
                    -12566464, false, 17);
            addSourceImage(this.content, context, R.drawable.im_sell_coin_s1_016, stepX[step], 1012.0F, 44.0F, 44.0F,
                    ImageView.ScaleType.FIT_CENTER);
            if (step < completedSteps) {
                addSourceImage(this.content, context, R.drawable.im_sell_coin_s1_017, stepX[step] + 10.0F, 1022.0F,
                        24.0F, 24.0F, ImageView.ScaleType.FIT_CENTER);
            }
        }
        sellDetailText(this.content, context, order.createdAt, 127.0F, 1081.0F, 650.0F, 32.0F, 8.0F, -12566464, false,
                3);
        boolean orderDetailLoaded = this.orderDetailLoaded;
        String completedStatus = StringDecoder.decodeString("").intern();
        // Counts as paid once confirming receipt is allowed or the status matches one of three
        // values. Nothing counts before the detail loads.
        boolean buyerPaid = orderDetailLoaded && (order.canConfirmReceipt
                || StringDecoder.decodeString("").intern()
                .equals(order.status)
                || StringDecoder.decodeString("")
                .intern().equals(order.status) || completedStatus.equals(order.status));
        String cancelledStatus = StringDecoder.decodeString("").intern();
        // Either of the two terminal statuses hides the action buttons below.
        boolean orderFinished = completedStatus.equals(order.status) || cancelledStatus.equals(order.status);
        int receiptNoticeHeight;
        // When paid and still open, shows the buyer band with name, proof action and receipt
        // notice. Otherwise it shows a status panel.
        if (buyerPaid && !orderFinished) {
            ImageView buyerBand = addSourceImage(this.content, context, R.drawable.im_sell_detail_buyer_band, 0.0F,
                    1178.0F, 1125.0F, 648.0F, ImageView.ScaleType.FIT_XY);
            sellPaidText(this.content, context, StringDecoder.decodeString("").intern(),
                    155.0F, 1199.0F, 440.0F, 52.0F, 12.0F, -16769606, true, 3);
            addSourceImage(this.content, context, R.drawable.im_sell_detail_buyer_panel, 150.0F, 1257.0F, 826.0F,
                    240.0F, ImageView.ScaleType.FIT_XY);
            sellPaidText(this.content, context, StringDecoder.decodeString("").intern(), 212.0F, 1343.0F, 160.0F,
                    48.0F, 12.0F, -11250604, true, 3);
            sellPaidText(this.content, context, order.realName, 361.0F, 1343.0F, 303.0F, 48.0F, 12.0F, -16777216, true,
                    17);
            sellPaidText(this.content, context, StringDecoder.decodeString("").intern(), 381.0F,
                    1435.0F, 345.0F, 50.0F, 12.0F, -16743168, true, 17);
            addSourceImage(this.content, context, R.drawable.im_sell_detail_buyer_proof, 762.0F, 1274.0F, 157.0F,
                    152.0F, ImageView.ScaleType.FIT_XY);
            // The proof label and action depend on whether a proof key exists. Only a non-empty
            // key outside QA reaches viewPaymentProof.
            sellPaidText(this.content, context,
                    order.proofKey.isEmpty() ? StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern(), 768.0F, 1307.0F, 145.0F, 81.0F, 10.0F,
                    -16769606, true, 17).setOnClickListener(v -> {
                boolean qaPreview = this.qaPreview;
                String proofTitle = StringDecoder.decodeString("").intern();
                if (qaPreview) {
                    showModal(proofTitle,
                            StringDecoder.decodeString("")
                            .intern());
                    return;
                }
                if (order.proofKey.isEmpty()) {
                    showModal(proofTitle,
                            StringDecoder.decodeString("")
                            .intern());
                } else {
                    viewPaymentProof(context);
                }
            });
            sellPaidText(this.content, context, StringDecoder.decodeString("").intern(), 774.0F, 1442.0F,
                    132.0F, 39.0F, 8.0F, -16777216, false, 17);
            receiptNoticeHeight = addSellReceiptNotice(context);
            // The band stretches by the receipt notice growth so its background still covers the
            // notice.
            buyerBand.getLayoutParams().height += receiptNoticeHeight;
        } else {
            addSourceImage(this.content, context, R.drawable.im_sell_detail_status_panel, 149.0F, 1195.0F, 835.0F,
                    252.0F, ImageView.ScaleType.FIT_XY);
            // Four-way label: not loaded, completed, cancelled, or in progress.
            String statusLabel = !this.orderDetailLoaded ? StringDecoder.decodeString("").intern()
                    : completedStatus.equals(order.status) ? StringDecoder.decodeString("").intern()
                    : cancelledStatus.equals(order.status) ? StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern();
            TextView statusText = sellDetailText(this.content, context, statusLabel, 203.0F, 1273.0F, 725.0F, 94.0F,
                    19.0F, -8947849, true, 17);
            // while the detail is not loaded, tapping the status retries loading
            if (!this.orderDetailLoaded) {
                statusText.setOnClickListener(v -> loadCoinOrderDetail(context));
            }
            receiptNoticeHeight = 0;
        }
        // Finished orders get no action buttons.
        if (!orderFinished) {
            // Cancel is offered only before the buyer submits payment. It is dimmed when a call is
            // pending or the order forbids cancelling.
            if (!isCoinPaymentSubmitted(order)) {
                FrameLayout content = this.content;
                boolean cancelEnabled = !this.submitting && canCancelSellOrder(order);
                View.OnClickListener cancelListener = v -> openSellDetailConfirmation(context, false);
                sellDetailButton(content, context, StringDecoder.decodeString("").intern(), 263.0F, 1718.0F, false,
                        cancelEnabled, cancelListener);
            }
            String submittingLabel = StringDecoder.decodeString("").intern();
            String confirmLabel = StringDecoder.decodeString("").intern();
            // When the buyer has paid, the confirm button sits below the receipt notice. A notice
            // that grew 60 px at density 3 and scale 1 moves the button from source Y 1917 to
            // 1977.
            if (buyerPaid) {
                // shift the button down by the receipt notice height, converted to source units
                float buttonY = receiptNoticeHeight * 3.0F / (AndroidUtilities.density * scaleFactor) + 1917.0F;
                sellDetailButton(this.content, context, this.submitting ? submittingLabel : confirmLabel, 426.0F,
                        buttonY, 276, 96, R.drawable.im_sell_detail_paid_button, true,
                        !this.submitting && order.canConfirmReceipt,
                        v -> openSellDetailConfirmation(context, true));
                // The content grows by the same pixels so the moved button is still inside the
                // scrollable area.
                this.content.getLayoutParams().height += receiptNoticeHeight;
            } else {
                FrameLayout content = this.content;
                boolean submitting = this.submitting;
                sellDetailButton(content, context, submitting ? submittingLabel : confirmLabel, 634.0F, 1718.0F, true,
                        !submitting && order.canConfirmReceipt, v -> openSellDetailConfirmation(context, true));
            }
        }
        // Added last so the overlay sits above all page content.
        if (!sellDetailConfirmation.isEmpty()) {
            addSellDetailConfirmation(context);
        }
    }

    /**
     * Built sell form used when the handoff data has no spec for mode 3.
     */
    private void buildSellForm(Context context) {
        addStatusSpace(context, 49.0F);
        addTopBar(context, StringDecoder.decodeString("").intern(), 49.0F);
        addBodyGradient(context, 110.3F, 701.7F);
        addImage(content, context, R.drawable.im_buy_coin_top_icon_default, 59.3F, 59.3F, 152.7F, 127.3F,
                ImageView.ScaleType.FIT_XY);
        FrameLayout amountPanel = new FrameLayout(context);
        amountPanel.setBackground(roundRect(-4661252, 12.0F, -385875969, 1.0F));
        addView(content, amountPanel, 327.0F, 87.7F, 22.7F, 199.3F);
        TextView availableText = text(context,
                StringDecoder.decodeString("").intern() + sellAvailableAmount, 12.0F, -16777216, false);
        availableText.setGravity(19);
        addView(content, availableText, 150.0F, 20.0F, 51.0F, 211.5F);
        EditText amountInput = new EditText(context);
        amountInput.setTextSize(1, sf(12.0F));
        amountInput.setTextColor(-10855846);
        amountInput.setHintTextColor(-10855846);
        amountInput.setHint(StringDecoder.decodeString("").intern());
        amountInput.setSingleLine(true);
        amountInput.setIncludeFontPadding(false);
        amountInput.setGravity(16);
        amountInput.setPadding(px(10.0F), 0, px(10.0F), 0);
        amountInput.setBackground(roundRect(-1, 3.0F, -8947849, 1.0F));
        // decimal number input
        amountInput.setInputType(8194);
        addView(content, amountInput, 256.0F, 30.0F, 47.7F, 233.7F);
        TextView unitText = text(context, StringDecoder.decodeString("").intern(),
                10.0F, -13750738, false);
        unitText.setGravity(21);
        addView(content, unitText, 85.0F, 16.0F, 222.0F, 270.0F);
        addSellNoticePanel(context);
        addSellChoicePanel(context, StringDecoder.decodeString("").intern(), 469.3F, true);
        View.OnClickListener nextListener = v -> openSellConfirmation(context);
        addBlueButton(context, StringDecoder.decodeString("").intern(), 57.7F, 27.0F, 158.7F, 651.3F, true, nextListener);
    }

    /**
     * Mode 4 always uses the built sell detail. Other modes use the handoff spec when one exists,
     * otherwise the built form.
     */
    private void buildSellHandoffPage(Context context) {
        if (mode == 4) {
            buildSellDetail(context);
            return;
        }
        sellAmountInput = null;
        GatSellCoinHandoffData.StateSpec spec = GatSellCoinHandoffData.forMode(mode);
        if (spec == null) {
            buildSellForm(context);
            return;
        }
        content.setBackgroundColor(0xffffffff);
        final String orderState = StringDecoder._se_v1("").intern();
        // Outside QA, on the order page without a matched buyer, buyer-related slices and texts
        // are hidden and the unmatched progress dots are drawn instead.
        final boolean orderStateOnly = orderState.equals(spec.stateId) && !qaPreview && !hasMatchedSellBuyer();
        final String sellForm = StringDecoder._se_v1("").intern();
        for (GatSellCoinHandoffData.SliceSpec slice : spec.slices) {
            // Button images are skipped when the order does not allow the matching action.
            if (!qaPreview && orderState.equals(spec.stateId) &&
                    (slice.resId == R.drawable.im_sell_coin_s2_020 && !currentOrder(true).canConfirmReceipt ||
                            slice.resId == R.drawable.im_sell_coin_s2_021 && !currentOrder(true).canCancel)) {
                continue;
            }
            if (orderStateOnly && shouldHideForUnmatchedSellOrder(slice.resId)) {
                continue;
            }
            // On the form, option images are skipped because addSellOptionControls draws them with
            // the current selection.
            if (sellForm.equals(spec.stateId) && (isSellFormOptionSlice(slice.resId) ||
                    slice.resId == R.drawable.im_sell_coin_s1_008 ||
                    slice.resId == R.drawable.im_sell_coin_s1_009 ||
                    slice.resId == R.drawable.im_sell_coin_s1_028 ||
                    slice.resId == R.drawable.im_sell_coin_s1_029)) {
                continue;
            }
            int resId = slice.resId;
            // Outside QA the sample avatar slice is replaced by the real seller avatar.
            if (!qaPreview && resId == R.drawable.im_sell_coin_s2_006) {
                addOrderSellerAvatar(context, currentOrder(true));
                continue;
            }
            // Payment icon slices follow the order's payment method.
            if (orderState.equals(spec.stateId) && (resId == R.drawable.im_sell_coin_s2_008 || resId == R.drawable.im_sell_coin_s2_019)) {
                resId = iconForPayMethod(currentOrder(true).payMethod);
            }
            ImageView image = cutImage(context, resId, ImageView.ScaleType.FIT_XY);
            image.setClickable(false);
            float sliceWidth = slice.wPx;
            float sliceHeight = slice.hPx;
            float sliceX = slice.xPx;
            float sliceY = slice.yPx;
            addSourceRect(content, image, sliceX, sliceY, sliceWidth, sliceHeight);
            // The payment band image is inserted right after this one slice, so it stacks above
            // the earlier slices.
            if (sellForm.equals(spec.stateId) && resId == R.drawable.im_sell_coin_s1_004) {
                addSourceImage(content, context, R.drawable.im_sell_form_payment_band, 0f, 1595f, 1125f, 922f, ImageView.ScaleType.FIT_XY);
            }
        }
        int noticeHeight = 0;
        for (GatSellCoinHandoffData.TextSpec textSpec : spec.texts) {
            if (!qaPreview && orderState.equals(spec.stateId) &&
                    ((StringDecoder._se_v1("").intern().equals(textSpec.textId) && !currentOrder(true).canCancel) ||
                            (StringDecoder._se_v1("").intern().equals(textSpec.textId) && !currentOrder(true).canConfirmReceipt))) {
                continue;
            }
            if (orderStateOnly && isSellBuyerInfoText(textSpec.textId)) {
                continue;
            }
            // The amount spec becomes an editable field. The long notice spec is laid out by
            // addSellNoticeText, which reports how much it grew.
            if (isSellAmountInput(textSpec)) {
                addSellAmountInput(context, textSpec);
                continue;
            }
            if (isSellLongText(textSpec)) {
                noticeHeight = addSellNoticeText(context);
                continue;
            }
            // Option texts and three more ids are drawn elsewhere or not at all.
            if (isSellOptionText(textSpec)) {
                continue;
            }
            if (StringDecoder._se_v1("").intern().equals(textSpec.textId) ||
                    StringDecoder._se_v1("").intern().equals(textSpec.textId) ||
                    StringDecoder._se_v1("").intern().equals(textSpec.textId)) {
                continue;
            }
            // Outside QA the seller name comes from the order, not the spec.
            if (!qaPreview && StringDecoder._se_v1("").intern().equals(textSpec.textId)) {
                addOrderSellerName(context, currentOrder(true));
                continue;
            }
            TextView view = text(context, resolveSellTextValue(textSpec), textSpec.sizeSp, textSpec.color, textSpec.bold);
            if (sellForm.equals(spec.stateId)) {
                view.setTypeface(AndroidUtilities.getTypeface(textSpec.bold ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()));
                view.setLetterSpacing(0.2f);
            }
            view.setGravity(gravityForSellText(textSpec));
            view.setSingleLine(true);
            view.setIncludeFontPadding(false);
            addSellStrictTextRect(content, view, textSpec);
        }
        if (sellForm.equals(spec.stateId)) {
            addSellBalancePanel(context);
            if (sellAmountInput != null) {
                // The balance images are added after the field, so the field is brought to the
                // front to stay visible and tappable.
                sellAmountInput.bringToFront();
            }
            addSellOptionControls(context);
        } else if (orderStateOnly) {
            replaceSellProgressDotsForUnmatchedOrder(context);
        }
        // Outside QA, with a matched buyer, a proof button is placed over the order page.
        if (!qaPreview && orderState.equals(spec.stateId) && hasMatchedSellBuyer()) {
            TextView proof = text(context, StringDecoder._se_v1("").intern(), 11, 0xff001dba, true);
            proof.setGravity(Gravity.CENTER);
            proof.setBackground(roundRect(0xffefefef, 4f, 0xff9ccbec, 1f));
            proof.setOnClickListener(v -> viewPaymentProof(context));
            addSourceRect(content, proof, 736f, 1208f, 199f, 189f);
        }
        // For one source type, the progress dots and a status label come from the order instead of
        // the static slices.
        if (!qaPreview && orderState.equals(spec.stateId) &&
                StringDecoder._se_v1("").intern().equals(currentOrder(true).sourceType)) {
            int completedSteps = completedProgressSteps(currentOrder(true));
            float[] dotLefts = {147f, 359f, 641f, 875f};
            for (int i = 0; i < dotLefts.length; i++) {
                addSourceImage(content, context, R.drawable.im_sell_coin_s1_016, dotLefts[i], 1012f, 44f, 44f, ImageView.ScaleType.FIT_CENTER);
                if (i < completedSteps) {
                    addSourceImage(content, context, R.drawable.im_sell_coin_s1_017, dotLefts[i] + 10f, 1022f, 24f, 24f, ImageView.ScaleType.FIT_CENTER);
                }
            }
            TextView statusLabel = text(context, currentOrder(true).statusLabel, 14, 0xff001dba, true);
            statusLabel.setGravity(Gravity.CENTER);
            addSourceRect(content, statusLabel, 240f, 1540f, 645f, 76f);
        }
        addSellHandoffHotZones(context, spec);
        // Moves or stretches children below source Y 1595 when the notice text needed more room.
        if (noticeHeight > 0) {
            expandNoticeSection(AndroidUtilities.dp(sourceSize(1595f)), noticeHeight);
        }
    }
    /**
     * One payment method maps to one icon, and every other value, empty included, maps to the
     * other.
     */
    private int buyerIconForPayMethod(String payMethod) {
        return StringDecoder._se_v1("").intern().equals(payMethod)
                ? R.drawable.im_buy_coin_alipay_icon
                : R.drawable.im_buy_coin_buyer_wechat;
    }
    /**
     * Requires the server's cancel action, no payment submitted yet, and a status other than three
     * excluded values.
     */
    private boolean canCancelSellOrder(CoinOrder order) {
        return order.canCancel &&
                !isCoinPaymentSubmitted(order) &&
                !StringDecoder._se_v1("").intern().equals(order.status) &&
                !StringDecoder._se_v1("").intern().equals(order.status) &&
                !StringDecoder._se_v1("").intern().equals(order.status);
    }
    /**
     * The side comes from the mode. Sell cancels are checked locally first, while buy cancels rely
     * on the button being shown only when the order allows it.
     */
    private void cancelCoinOrder(Context context) {
        if (submitting) {
            return;
        }
        final boolean sellAction = isSellMode();
        if (sellAction && !canCancelSellOrder(currentOrder(true))) {
            return;
        }
        submitting = true;
        // Captured before the call so the unread counter update uses this order and user even if
        // the screen has changed by the time the reply arrives.
        final String orderIdForCounter = currentOrder(sellAction).orderId;
        final long uidForCounter = getUserConfig().getClientUserId();
        JSONObject args = new JSONObject();
        try {
            args.put(StringDecoder._se_v1("").intern(), currentOrder(sellAction).orderId);
            args.put(StringDecoder._se_v1("").intern(), sellAction ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        } catch (Exception ignored) {
        }
        // Clears submitting on every path. On success the sell side updates unread counters, the
        // order is applied, the exchange hall is asked to refresh, and the page rebuilds.
        GatProtocolRepository.BizRawCallback callback = (ok, error, data) -> {
            submitting = false;
            if (!ok) {
                showModal("", error != null && error.length() > 0 ? GatUserMessage.forDisplay(error, "") : "");
                return;
            }
            if (sellAction) {
                GatExchangeUnread.forAccount(currentAccount).afterTerminalOrder(
                        uidForCounter, orderIdForCounter,
                        data == null ? null : data.optJSONObject(StringDecoder.decodeString("").intern()));
            }
            applyCoinOrder(data != null ? data.optJSONObject(StringDecoder.decodeString("").intern()) : null, sellAction);
            GatExchangeHallActivity.requestRefreshAfterCoinOrderChanged(3);
            rebuild(context);
        };
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), args, callback);
    }
    /**
     * Requires a ready buy order outside QA and no pending upload or submit. The amount is saved
     * first because the rebuild after the pick creates a new field.
     */
    private void capturePaymentProof(Context context) {
        if (!qaPreview && !buyReady) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        if (uploadingPaymentProof || submitting) {
            return;
        }
        persistBuyAmountInput();
        Intent intent = new Intent(StringDecoder._se_v1("").intern());
        intent.setType(StringDecoder._se_v1("").intern());
        intent.addCategory(StringDecoder._se_v1("").intern());
        // Read and persistable grants let onActivityResultFragment keep access to the picked URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(Intent.createChooser(intent, StringDecoder._se_v1("").intern()), 3701);
        } catch (Exception e) {
            showUserMessage(context, StringDecoder._se_v1("").intern());
        }
    }
    /**
     * Returns 1 for no order. For one source type it passes progressStep through unchanged, and
     * callers clamp it.
     */
    private int completedProgressSteps(CoinOrder order) {
        if (order == null) {
            return 1;
        }
        if (order.sourceType.startsWith(StringDecoder._se_v1("").intern())) {
            return order.progressStep;
        }
        // Status is compared trimmed and lower-cased, and a null status counts as empty.
        String status = order.status == null ? "" : order.status.trim().toLowerCase(Locale.US);
        if (StringDecoder._se_v1("").intern().equals(status) || StringDecoder._se_v1("").intern().equals(status)) {
            return 4;
        }
        if (StringDecoder._se_v1("").intern().equals(status) || StringDecoder._se_v1("").intern().equals(status) ||
                StringDecoder._se_v1("").intern().equals(status) || StringDecoder._se_v1("").intern().equals(status)) {
            return 3;
        }
        // With no status match, distinct positive buyer and seller ids mean a buyer was matched.
        // Buyer 1001 and seller 2001 give 2, while a missing buyer (0) gives 1.
        return order.buyerUserId > 0L && order.sellerUserId > 0L && order.buyerUserId != order.sellerUserId ? 2 : 1;
    }
    /**
     * createAndConfirmBuyOrder sets submitting before calling this, and the reply clears it. On
     * success the order is applied, the hall is asked to refresh and the page moves to detail
     * mode.
     */
    private void confirmCoinBuyPayment(Context context) {
        JSONObject args = new JSONObject();
        try {
            args.put(StringDecoder._se_v1("").intern(), currentOrder(false).orderId);
            args.put(StringDecoder._se_v1("").intern(), paymentProofKey);
        } catch (Exception ignored) {
        }
        GatProtocolRepository.BizRawCallback callback = (ok, error, data) -> {
            submitting = false;
            if (!ok) {
                String reason = error != null && error.length() > 0 ? GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()) : StringDecoder._se_v1("").intern();
                showModal(StringDecoder._se_v1("").intern(), reason);
                return;
            }
            applyCoinOrder(data != null ? data.optJSONObject(StringDecoder._se_v1("").intern()) : null, false);
            GatExchangeHallActivity.requestRefreshAfterCoinOrderChanged(1);
            mode = 2;
            rebuild(context);
        };
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), args, callback);
    }
    /**
     * Checked again here because the overlay may have been built from an older order state.
     */
    private void confirmCoinSellReceipt(Context context) {
        if (submitting || !currentOrder(true).canConfirmReceipt) {
            return;
        }
        submitting = true;
        final String orderIdForCounter = currentOrder(true).orderId;
        final long uidForCounter = getUserConfig().getClientUserId();
        JSONObject args = new JSONObject();
        try {
            args.put(StringDecoder._se_v1("").intern(), currentOrder(true).orderId);
        } catch (Exception ignored) {
        }
        GatProtocolRepository.BizRawCallback callback = (ok, error, data) -> {
            submitting = false;
            if (!ok) {
                showModal("", error != null && error.length() > 0 ? GatUserMessage.forDisplay(error, "") : "");
                return;
            }
            GatExchangeUnread.forAccount(currentAccount).afterTerminalOrder(
                    uidForCounter, orderIdForCounter,
                    data == null ? null : data.optJSONObject(StringDecoder._se_v1("").intern()));
            applyCoinOrder(data != null ? data.optJSONObject(StringDecoder._se_v1("").intern()) : null, true);
            GatExchangeHallActivity.requestRefreshAfterCoinOrderChanged(2);
            rebuild(context);
        };
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), args, callback);
    }

    /**
     * Blocks while busy, before the order is ready, and before a proof has been uploaded, with a
     * modal for each missing step.
     */
    private void createAndConfirmBuyOrder(Context context) {
        if (submitting || uploadingPaymentProof) {
            return;
        }
        if (!buyReady || order == null) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        if (paymentProofKey.isEmpty()) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        submitting = true;
        confirmCoinBuyPayment(context);
    }

    /**
     * Runs only from the confirmation step outside QA. It requires an amount and an explicitly
     * chosen payment method.
     */
    private void createSellOrder(Context context) {
        if (submitting || mode != 5 || qaPreview) {
            return;
        }
        String amount = resolveSellAmountForSubmit();
        if (amount.length() == 0) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        if (!userSelectedSellPayMethod || selectedSellPayMethod.length() == 0) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        // Reuse one key per sell attempt so retries are not submitted twice
        if (sellIdempotencyKey.length() == 0) {
            sellIdempotencyKey = StringDecoder._se_v1("").intern() + UUID.randomUUID();
        }
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder._se_v1("").intern(), amount);
            request.put(StringDecoder._se_v1("").intern(), selectedSellPayMethod);
            request.put(StringDecoder._se_v1("").intern(), selectedSellPayMethod);
            request.put(StringDecoder._se_v1("").intern(), false);
            request.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            request.put(StringDecoder._se_v1("").intern(), sellIdempotencyKey);
        } catch (Exception ignored) {
        }
        // Hands the prepared body to submitCoinIntent.
        submitCoinIntent(context, true, request);
    }

    /**
     * The flag is used only when no order exists yet. Later calls return the same object whichever
     * flag is passed.
     */
    private CoinOrder currentOrder(boolean sell) {
        if (order == null) {
            order = CoinOrder.defaultForMode(sell, qaPreview);
        }
        return order;
    }

    /**
     * One payment method selects one sample QR drawable, and any other value selects the other.
     */
    private int currentQrCodeDrawable() {
        return StringDecoder._se_v1("").intern().equals(selectedPayMethod) ? R.drawable.im_buy_coin_qr_wechat : R.drawable.im_buy_coin_qr_alipay;
    }

    /**
     * Not clickable, so the image does not consume taps meant for views under it.
     */
    private ImageView cutImage(Context context, int resource, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resource);
        imageView.setScaleType(scaleType);
        imageView.setClickable(false);
        return imageView;
    }

    /**
     * Runs on the background queue. Any size, format or decode failure, including out-of-memory,
     * returns null, and callers treat null as having no image.
     */
    private static Bitmap decodePaymentImage(String encoded) {
        // 786432 bytes encode to 1,048,576 Base64 characters, so this cap leaves 4096 characters
        // of slack for line breaks.
        if (encoded == null || encoded.isEmpty() || encoded.length() > 1_052_672) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            if (bytes.length == 0 || bytes.length > 768 * 1024) {
                return null;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // A failed bounds decode leaves width and height at −1, which the < 1 check rejects.
            // Only the two accepted MIME types pass.
            if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 8192 ||
                    bounds.outHeight > 8192 || (long) bounds.outWidth * bounds.outHeight > 16_777_216L ||
                    !(StringDecoder._se_v1("").intern().equals(bounds.outMimeType) || StringDecoder._se_v1("").intern().equals(bounds.outMimeType))) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 1;
            // Downsample by powers of two until the longest side fits in 1280 px
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            // Ceiling division: a 3000 px side tries 3000, then 1500, then 750, and stops at
            // sample size 4.
            while ((largest + options.inSampleSize - 1) / options.inSampleSize > 1280) {
                options.inSampleSize *= 2;
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        }
    }

    /**
     * Children starting at or below noticeTop move down. Full-width children that span noticeTop
     * are stretched instead, so backgrounds stay continuous.
     */
    private void expandNoticeSection(int noticeTop, int extraHeight) {
        if (extraHeight <= 0) {
            return;
        }
        for (int index = 0; index < content.getChildCount(); index++) {
            android.view.View child = content.getChildAt(index);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
            if (params.topMargin >= noticeTop) {
                params.topMargin += extraHeight;
            } else if (params.width >= AndroidUtilities.dp(s(375.0F)) &&
                    params.topMargin + params.height > noticeTop) {
                params.height += extraHeight;
            }
        }
        content.getLayoutParams().height += extraHeight;
    }

    /**
     * Always rebuilds, so the upload card shows the new caption and preview.
     */
    private void finishPaymentProofUpload(
            Context context, int generation, String imageKey, String errorMessage) {
        // Ignore results of uploads that were superseded by a newer one
        if (generation != paymentProofGeneration) {
            return;
        }
        uploadingPaymentProof = false;
        // A null key is stored as empty, and an empty key also drops the picked URI so the preview
        // disappears.
        paymentProofKey = imageKey == null ? "" : imageKey;
        if (paymentProofKey.length() == 0) {
            paymentProofUri = "";
        }
        rebuild(context);
        // The success notice appears only for a key with the expected prefix. Anything else shows
        // the error modal.
        if (paymentProofKey.startsWith(StringDecoder._se_v1("").intern())) {
            showPaymentProofNotice();
        } else {
            showModal(StringDecoder._se_v1("").intern(),
                    GatUserMessage.forDisplay(errorMessage, StringDecoder._se_v1("").intern()));
        }
    }

    /**
     * Top-to-bottom gradient with rounded corners. The stroke is added only for a positive width.
     */
    private GradientDrawable gradientRound(
            int topColor, int bottomColor, float radius, int strokeColor, float strokeWidth) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{topColor, bottomColor});
        drawable.setCornerRadius(px(radius));
        if (strokeWidth > 0) {
            drawable.setStroke(px(strokeWidth), strokeColor);
        }
        return drawable;
    }

    /**
     * Long texts wrap from the top-left. Everything else keeps the spec's gravity.
     */
    private int gravityForBuyText(GatBuyCoinHandoffData.TextSpec spec) {
        return isBuyLongText(spec) ? Gravity.TOP | Gravity.LEFT : spec.gravity;
    }

    private int gravityForSellText(GatSellCoinHandoffData.TextSpec spec) {
        return isSellLongText(spec) ? Gravity.TOP | Gravity.LEFT : spec.gravity;
    }

    /**
     * True when distinct positive buyer and seller ids exist and a proof key with the expected
     * prefix is present.
     */
    private boolean hasMatchedSellBuyer() {
        CoinOrder order = currentOrder(true);
        return order.buyerUserId > 0 && order.sellerUserId > 0 &&
                order.buyerUserId != order.sellerUserId &&
                order.proofKey.startsWith(StringDecoder._se_v1("").intern());
    }

    /**
     * Same mapping as buyerIconForPayMethod, but with the detail-page icon for the second method.
     */
    private int iconForPayMethod(String payMethod) {
        return StringDecoder._se_v1("").intern().equals(payMethod)
                ? R.drawable.im_buy_coin_alipay_icon
                : R.drawable.im_buy_coin_detail_wechat;
    }

    private boolean isBuyAmountInput(GatBuyCoinHandoffData.TextSpec spec) {
        return StringDecoder._se_v1("").intern().equals(spec.textId);
    }

    /**
     * The handoff images are used only in QA, for modes 0 to 2, and only when data exists for the
     * mode.
     */
    private boolean isBuyHandoffQaMode() {
        return qaPreview && mode >= 0 && mode <= 2 &&
                GatBuyCoinHandoffData.forMode(mode) != null;
    }

    private boolean isBuyLongText(GatBuyCoinHandoffData.TextSpec spec) {
        return StringDecoder._se_v1("").intern().equals(spec.textId) ||
                StringDecoder._se_v1("").intern().equals(spec.textId);
    }

    /**
     * Payment counts as submitted once confirming receipt is allowed or the status matches one of
     * four values.
     */
    private boolean isCoinPaymentSubmitted(CoinOrder order) {
        return order.canConfirmReceipt || StringDecoder._se_v1("").intern().equals(order.status) ||
                StringDecoder._se_v1("").intern().equals(order.status) ||
                StringDecoder._se_v1("").intern().equals(order.status) ||
                StringDecoder._se_v1("").intern().equals(order.status);
    }

    private boolean isSellAmountInput(GatSellCoinHandoffData.TextSpec spec) {
        return StringDecoder._se_v1("").intern().equals(spec.textId);
    }

    private boolean isSellBuyerInfoText(String value) {
        return StringDecoder._se_v1("").intern().equals(value) ||
                StringDecoder._se_v1("").intern().equals(value) ||
                StringDecoder._se_v1("").intern().equals(value) ||
                StringDecoder._se_v1("").intern().equals(value);
    }

    /**
     * The fourteen sell-form option images from s1_014 to s1_027, all drawn live by
     * addSellOptionControls.
     */
    private boolean isSellFormOptionSlice(int resource) {
        return resource == R.drawable.im_sell_coin_s1_014 ||
                resource == R.drawable.im_sell_coin_s1_015 ||
                resource == R.drawable.im_sell_coin_s1_016 ||
                resource == R.drawable.im_sell_coin_s1_017 ||
                resource == R.drawable.im_sell_coin_s1_018 ||
                resource == R.drawable.im_sell_coin_s1_019 ||
                resource == R.drawable.im_sell_coin_s1_020 ||
                resource == R.drawable.im_sell_coin_s1_021 ||
                resource == R.drawable.im_sell_coin_s1_022 ||
                resource == R.drawable.im_sell_coin_s1_023 ||
                resource == R.drawable.im_sell_coin_s1_024 ||
                resource == R.drawable.im_sell_coin_s1_025 ||
                resource == R.drawable.im_sell_coin_s1_026 ||
                resource == R.drawable.im_sell_coin_s1_027;
    }

    private boolean isSellLongText(GatSellCoinHandoffData.TextSpec spec) {
        return StringDecoder._se_v1("").intern().equals(spec.textId);
    }

    private boolean isSellMode() {
        return mode == 3 || mode == 4 || mode == 5;
    }

    private boolean isSellOptionText(GatSellCoinHandoffData.TextSpec spec) {
        return StringDecoder._se_v1("").intern().equals(spec.textId) ||
                StringDecoder._se_v1("").intern().equals(spec.textId) ||
                StringDecoder._se_v1("").intern().equals(spec.textId) ||
                StringDecoder._se_v1("").intern().equals(spec.textId);
    }

    /**
     * Does nothing in detail mode, on the sell side or while submitting. A new generation makes
     * any earlier market reply stale.
     */
    private void loadBuyCoinMarket(Context context) {
        if (mode == 2 || isSellMode() || submitting) {
            return;
        }
        int generation = ++buyMarketGeneration;
        loading = true;
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder._se_v1("").intern(), selectedPayMethod);
            request.put(StringDecoder._se_v1("").intern(), sourceOrderId);
        } catch (Exception ignored) {
        }
        GatProtocolRepository.BizRawCallback callback =
                (ok, errorMessage, data) -> {
                    // A newer market request has started; drop this stale response
                    if (generation != buyMarketGeneration) {
                        return;
                    }
                    // Cleared before branching, so the loadCoinOrderDetail calls below are not
                    // blocked by the busy check.
                    loading = false;
                    if (!ok || data == null) {
                        // A failed market call shows a modal whose confirm button closes the
                        // screen.
                        showModal(StringDecoder._se_v1("").intern(), GatUserMessage.forDisplay(errorMessage,
                                        StringDecoder._se_v1("").intern()),
                                this::finishFragment);
                        return;
                    }
                    JSONObject existingOrder = data.optJSONObject(StringDecoder._se_v1("").intern());
                    // If the reply reports an order held by this user, the screen switches to that
                    // order's detail instead of offering a new purchase.
                    if (existingOrder != null &&
                            existingOrder.optLong(StringDecoder._se_v1("").intern()) ==
                                    UserConfig.getInstance(currentAccount).getClientUserId()) {
                        setExistingOrder(true, sourceOrderId,
                                data.optString(StringDecoder._se_v1("").intern()),
                                data.optString(StringDecoder._se_v1("").intern()));
                        rebuild(context);
                        loadCoinOrderDetail(context);
                        return;
                    }
                    availableAmount = data.optString(StringDecoder._se_v1("").intern(), "");
                    buyAmount = availableAmount;
                    selectedPayMethod = normalizePayMethod(
                            data.optString(StringDecoder._se_v1("").intern()), selectedPayMethod);
                    JSONObject marketOrder = data.optJSONObject(StringDecoder._se_v1("").intern());
                    // An existing market order is used when a source order was given, or when the
                    // checked field is empty. Otherwise a new order is reserved.
                    if (marketOrder != null &&
                            (!sourceOrderId.isEmpty() ||
                                    marketOrder.optString(StringDecoder._se_v1("").intern()).isEmpty())) {
                        applyCoinOrder(marketOrder, false);
                        // One status means waiting for payment: stay on the form, mark it ready
                        // and load the QR. Any other status goes to the detail page.
                        if (StringDecoder._se_v1("").intern().equals(order.status)) {
                            mode = 0;
                            buyReady = true;
                            rebuild(context);
                            loadPaymentQr(context);
                        } else {
                            mode = 2;
                            rebuild(context);
                            loadCoinOrderDetail(context);
                        }
                    } else {
                        reserveBuyOrder(context);
                    }
                };
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), request, callback);
    }

    /**
     * Mode 4 fetches a sell order and anything else a buy order. Nothing is sent while another
     * load runs or when the order id is empty.
     */
    private void loadCoinOrderDetail(Context context) {
        boolean sellOrder = mode == 4;
        CoinOrder active = currentOrder(sellOrder);
        if (loading || active.orderId == null || active.orderId.length() == 0) {
            return;
        }
        loading = true;
        int generation = ++orderDetailGeneration;
        String orderId = active.orderId;
        long accountId = getUserConfig().getClientUserId();
        // Any earlier timeout is cancelled before its reference is overwritten, so it cannot clear
        // loading for this request.
        AndroidUtilities.cancelRunOnUIThread(orderDetailTimeout);
        orderDetailTimeout = () -> {
            if (generation != orderDetailGeneration) {
                return;
            }
            orderDetailGeneration++;
            loading = false;
        };
        // After 20 s without a reply, loading is released and the generation bump voids the late
        // reply.
        AndroidUtilities.runOnUIThread(orderDetailTimeout, 20000L);
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), orderId);
            body.put(StringDecoder.decodeString("").intern(), sellOrder ? StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern());
        } catch (Exception ignored) {
        }
        boolean finalSellOrder = sellOrder;
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(),
                body, (ok, message, data) -> {
                    // Ignore responses from an older request, another account or another order
                    if (generation != orderDetailGeneration
                            || currentAccount != UserConfig.selectedAccount
                            || accountId != getUserConfig().getClientUserId()
                            || !orderId.equals(currentOrder(finalSellOrder).orderId)) {
                        return;
                    }
                    // The timeout is no longer needed once an accepted reply arrives.
                    AndroidUtilities.cancelRunOnUIThread(orderDetailTimeout);
                    orderDetailTimeout = null;
                    loading = false;
                    String error = StringDecoder.decodeString("").intern();
                    if (!ok) {
                        showModal(error, message != null && message.length() > 0
                                ? GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern())
                                : StringDecoder.decodeString("").intern());
                        return;
                    }
                    JSONObject payload = data == null ? null
                            : data.optJSONObject(StringDecoder.decodeString("").intern());
                    // The reply must carry the same order id, so data for another order is never
                    // applied.
                    if (payload == null || !orderId.equals(payload.optString(StringDecoder.decodeString("").intern()))) {
                        showModal(error, StringDecoder.decodeString("").intern());
                        return;
                    }
                    // Sell detail replies also update the unread counters for this order.
                    if (finalSellOrder) {
                        GatExchangeUnread.forAccount(currentAccount).afterTerminalOrder(accountId, orderId, payload);
                    }
                    applyCoinOrder(payload, finalSellOrder);
                    // A buy order in the awaiting-payment status goes back to the form with its
                    // amount and method, ready for the QR.
                    if (!finalSellOrder && StringDecoder.decodeString("").intern().equals(order.status)) {
                        sourceOrderId = payload.optString(StringDecoder.decodeString("").intern());
                        buyAmount = order.amount;
                        availableAmount = buyAmount;
                        selectedPayMethod = order.payMethod;
                        mode = 0;
                        buyReady = true;
                    }
                    rebuild(context);
                    // Tries to mark the order as read after the next frame, once the new views are
                    // laid out.
                    scheduleOrderRead();
                    if (buyReady) {
                        loadPaymentQr(context);
                    }
                });
    }

    /**
     * Requires a ready buy order and no load already running. The order id and user are captured
     * to check the reply against later.
     */
    private void loadPaymentQr(Context context) {
        if (!buyReady || loadingPaymentQr || order == null) {
            return;
        }
        loadingPaymentQr = true;
        String orderId = order.orderId;
        long accountId = getUserConfig().getClientUserId();
        int generation = ++paymentQrGeneration;
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), orderId);
        } catch (Exception ignored) {
        }
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(),
                body, (ok, message, data) -> {
                    // Drops the reply if a newer QR request started, the screen or account
                    // changed, or the order is no longer ready.
                    if (generation != paymentQrGeneration
                            || !paymentImageContextCurrent(orderId, accountId)
                            || !buyReady) {
                        return;
                    }
                    String payKey = StringDecoder.decodeString("").intern();
                    // Image data and code text are used only when the reply echoes the same order
                    // id, otherwise both are empty.
                    String imageData = ok && data != null && orderId.equals(data.optString(payKey))
                            ? data.optString(StringDecoder.decodeString("").intern()) : "";
                    String codeText = ok && data != null && orderId.equals(data.optString(payKey))
                            ? data.optString(StringDecoder.decodeString("").intern()) : "";
                    // Decoding and QR rendering run on the background queue, and only the result
                    // returns to the UI thread.
                    Utilities.globalQueue.postRunnable(() -> {
                        Bitmap rendered = null;
                        String url = "";
                        try {
                            if (!imageData.isEmpty()) {
                                rendered = decodePaymentImage(imageData);
                            } else if ((codeText.startsWith(StringDecoder.decodeString("").intern()) || codeText.startsWith(StringDecoder.decodeString("").intern()))
                                    && codeText.matches(StringDecoder.decodeString("").intern())) {
                                url = codeText;
                            } else if (!codeText.isEmpty() && codeText.length() <= 4096
                                    && !codeText.startsWith(StringDecoder.decodeString("").intern())) {
                                QRCodeWriter writer = new QRCodeWriter();
                                rendered = writer.encode(codeText, 768,
                                        768, null, null);
                            }
                        } catch (Exception | OutOfMemoryError ignored) {
                        }
                        final Bitmap bitmap = rendered;
                        final String imageUrl = url;
                        // Checks again on the UI thread. A stale result has its bitmap recycled,
                        // since nothing else will use it.
                        AndroidUtilities.runOnUIThread(() -> {
                            if (generation != paymentQrGeneration
                                    || !paymentImageContextCurrent(orderId, accountId)
                                    || !buyReady) {
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                                return;
                            }
                            loadingPaymentQr = false;
                            paymentQrBitmap = bitmap;
                            paymentQrUrl = imageUrl;
                            rebuild(context);
                            // When neither a bitmap nor a URL came out, a modal explains, using
                            // the server message when the call failed.
                            if (bitmap == null && imageUrl.isEmpty()) {
                                String detail = ok ? StringDecoder.decodeString("").intern()
                                    : GatUserMessage.forDisplay(message,
                                        StringDecoder.decodeString("").intern());
                                showModal(StringDecoder.decodeString("").intern(),
                                    detail);
                            }
                        });
                    });
                });
    }

    /**
     * Runs only on the sell form and while no other load is in progress. The selected method is
     * sent only when one is set.
     */
    private void loadSellCoinConfig(Context context) {
        if (loading || mode != 3) {
            return;
        }
        loading = true;
        sellConfigLoaded = false;
        JSONObject body = new JSONObject();
        try {
            if (selectedSellPayMethod.length() > 0) {
                body.put(StringDecoder.decodeString("").intern(), selectedSellPayMethod);
            }
        } catch (Exception ignored) {
        }
        GatProtocolRepository.BizRawCallback callback = (ok, message, data) -> {
            loading = false;
            String error = StringDecoder.decodeString("").intern();
            if (!ok) {
                showModal(error, message != null && message.length() > 0
                        ? GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()) : StringDecoder.decodeString("").intern());
                return;
            }
            String value = data != null
                    ? data.optString(StringDecoder.decodeString("").intern(), "").trim() : "";
            String wallet = data != null
                    ? data.optString(StringDecoder.decodeString("").intern(), "").trim() : "";
            // Both values must match the amount pattern. Otherwise neither is stored and
            // sellConfigLoaded stays false, so the next step asks for a reload.
            if (!value.matches(StringDecoder.decodeString("").intern())
                    || !wallet.matches(StringDecoder.decodeString("").intern())) {
                showModal(error,
                        StringDecoder.decodeString("").intern());
                return;
            }
            // Saves the typed amount before rebuild replaces the field.
            persistSellAmountInput();
            sellAvailableAmount = value;
            sellWalletAmount = wallet;
            sellConfigLoaded = true;
            rebuild(context);
        };
        GatNativeChat.request(this,
                StringDecoder.decodeString("").intern(), body, callback);
    }

    /**
     * Trims, removes up to three specific leading characters in a fixed order, then trims again.
     * Null becomes an empty string.
     */
    private static String normalizeAmountText(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim();
        if (normalized.startsWith(StringDecoder.decodeString("").intern())) {
            normalized = normalized.substring(1);
        }
        if (normalized.startsWith(StringDecoder.decodeString("").intern())) {
            normalized = normalized.substring(1);
        }
        if (normalized.startsWith(StringDecoder.decodeString("").intern())) {
            normalized = normalized.substring(1);
        }
        return normalized.trim();
    }

    /**
     * Null returns the fallback, or the default if the fallback is null. Two spellings map to one
     * method, the default spelling maps to itself, and anything else returns the fallback or the
     * default.
     */
    private static String normalizePayMethod(String value, String fallback) {
        String defaultMethod = StringDecoder.decodeString("").intern();
        if (value == null) {
            return fallback == null ? defaultMethod : fallback;
        }
        String normalized = value.trim().toLowerCase();
        String matchedMethod = StringDecoder.decodeString("").intern();
        if (matchedMethod.equals(normalized) || StringDecoder.decodeString("").intern().equals(normalized)) {
            return matchedMethod;
        }
        return defaultMethod.equals(normalized) ? defaultMethod : (fallback == null ? defaultMethod : fallback);
    }

    /**
     * Saves the amount, then validates it before moving to the confirmation step.
     */
    private void openSellConfirmation(Context context) {
        if (submitting) {
            return;
        }
        persistSellAmountInput();
        String title = StringDecoder.decodeString("").intern();
        // Outside QA the sell config must be loaded first. The modal appears, the load starts, and
        // the user has to tap again.
        if (!qaPreview && !sellConfigLoaded) {
            showModal(title, StringDecoder.decodeString("").intern());
            loadSellCoinConfig(context);
            return;
        }
        try {
            // Parsed with BigDecimal, so "10.005" (scale 3) and amounts below the minimum are
            // rejected, and non-numbers go to the catch below.
            BigDecimal amount = new BigDecimal(sellAmount.trim());
            BigDecimal min = new BigDecimal(StringDecoder.decodeString("").intern());
            if (amount.compareTo(min) < 0 || amount.scale() > 2) {
                showModal(title, StringDecoder.decodeString("").intern());
                return;
            }
            // Outside QA the amount may not exceed the available balance, and a balance that fails
            // to parse also lands in the catch.
            if (!qaPreview && amount.compareTo(new BigDecimal(sellAvailableAmount)) > 0) {
                showModal(title, StringDecoder.decodeString("").intern());
                return;
            }
        } catch (NumberFormatException e) {
            showModal(title,
                    StringDecoder.decodeString("").intern());
            return;
        }
        // The keyboard is hidden before the field is removed by the rebuild into mode 5.
        AndroidUtilities.hideKeyboard(sellAmountInput);
        mode = 5;
        rebuild(context);
    }

    /**
     * If the detail has not loaded yet, the tap starts a load instead of opening a dialog.
     */
    private void openSellDetailConfirmation(Context context, boolean confirmReceipt) {
        if (submitting) {
            return;
        }
        CoinOrder detail = currentOrder(true);
        if (!orderDetailLoaded) {
            loadCoinOrderDetail(context);
            return;
        }
        // The requested action must currently be allowed, otherwise an explaining modal is shown.
        if (confirmReceipt ? !detail.canConfirmReceipt : !canCancelSellOrder(detail)) {
            String message = confirmReceipt ? StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern();
            showModal(StringDecoder.decodeString("").intern(), message);
            return;
        }
        sellDetailConfirmation = confirmReceipt ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern();
        rebuild(context);
    }

    /**
     * Ignored while a lookup is running or the screen is closing.
     */
    private void openTradeSupport() {
        if (loadingTradeSupport || isFinishing()) {
            return;
        }
        loadingTradeSupport = true;
        // Whichever of the timeout and the response comes first wins
        boolean[] done = {false};
        tradeSupportTimeout = () -> {
            if (done[0]) {
                return;
            }
            done[0] = true;
            loadingTradeSupport = false;
            if (!isFinishing()) {
                showModal(StringDecoder.decodeString("").intern(),
                        StringDecoder.decodeString("").intern());
            }
        };
        AndroidUtilities.runOnUIThread(tradeSupportTimeout, 15000L);
        GatProtocolRepository.BizRawCallback callback = (ok, message, data) -> {
            if (done[0]) {
                return;
            }
            done[0] = true;
            AndroidUtilities.cancelRunOnUIThread(tradeSupportTimeout);
            loadingTradeSupport = false;
            if (isFinishing() || getParentActivity() == null) {
                return;
            }
            long chatId = data == null ? 0 : data.optLong(StringDecoder.decodeString("").intern());
            // Opens a private chat only for a successful reply with a positive chat id that is not
            // the current user.
            if (ok && chatId > 0 && chatId != getUserConfig().getClientUserId()) {
                GatNativeChat.openPrivate(this, chatId,
                        data.optString(StringDecoder.decodeString("").intern()),
                        data.optString(StringDecoder.decodeString("").intern()),
                        "");
                return;
            }
            String currentMessage = "";
            showModal(currentMessage, ok || TextUtils.isEmpty(message) ? currentMessage
                    : GatUserMessage.forDisplay(message, ""));
        };
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), null, callback);
    }

    /**
     * An empty string counts as missing, so empty server fields keep the fallback value.
     */
    private String opt(JSONObject item, String key, String fallback) {
        if (item == null) {
            return fallback;
        }
        String value = item.optString(key, "");
        return value.length() > 0 ? value : fallback;
    }

    /**
     * Lookup order: the profile parsed from the reply, then the current user when the id is ours,
     * then the messages controller. A non-positive id gives null.
     */
    private TLRPC.User orderSeller(CoinOrder order) {
        if (order.sellerProfile != null) {
            return order.sellerProfile;
        }
        if (order.sellerUserId <= 0) {
            return null;
        }
        if (order.sellerUserId == getUserConfig().getClientUserId()) {
            return getUserConfig().getCurrentUser();
        }
        return getMessagesController().getUser(order.sellerUserId);
    }

    /**
     * Oval shape with a fill colour. The stroke is added only for a positive width.
     */
    private GradientDrawable oval(int color, int stroke, float strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        if (strokeDp > 0f) {
            drawable.setStroke(px(strokeDp), stroke);
        }
        return drawable;
    }

    private GradientDrawable roundRect(int color, float radius, int stroke, float strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radius));
        if (strokeDp > 0f) {
            drawable.setStroke(px(strokeDp), stroke);
        }
        return drawable;
    }

    /**
     * One code maps to one label, and every other value maps to the second label.
     */
    private String payMethodLabel(String code) {
        return He4c3443d._se_v1("").intern().equals(code) ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern();
    }

    /**
     * QA uses the nickname. A known user gives the display name. A positive id with no known user
     * gives fixed text, and otherwise the nickname is used.
     */
    private String orderSellerName(CoinOrder value) {
        if (qaPreview) return value.nickname;
        TLRPC.User user = orderSeller(value);
        if (user != null) return UserObject.getUserName(user);
        return value.sellerUserId > 0 ? He4c3443d._se_v1("").intern() : value.nickname;
    }

    /**
     * True only while the screen is active, the account and user are unchanged, and the shown
     * order still has the id the request was made for.
     */
    private boolean paymentImageContextCurrent(String sourceOrderId, long expectedSellerUserId) {
        return !isFinished && !isFinishing() && !isPaused()
            && getParentActivity() != null
            && currentAccount == UserConfig.selectedAccount
            && expectedSellerUserId == getUserConfig().getClientUserId()
            && order != null
            && sourceOrderId.equals(order.orderId);
    }

    /**
     * Copies the field text, normalized, into buyAmount. With no field, buyAmount keeps its value.
     */
    private void persistBuyAmountInput() {
        if (buyAmountInput != null && buyAmountInput.getText() != null) {
            buyAmount = normalizeAmountText(buyAmountInput.getText().toString());
        }
    }

    private void persistSellAmountInput() {
        if (sellAmountInput != null && sellAmountInput.getText() != null) {
            sellAmount = normalizeAmountText(sellAmountInput.getText().toString());
        }
    }

    /**
     * Runs on the background queue. The picked image is opened twice: once for bounds, once to
     * decode at a power-of-two sample size.
     */
    private PaymentProofUpload preparePaymentProof(Context context, Uri imageUri) throws Exception {
        final byte[] output;
        final Bitmap source;
        try (InputStream bounds = context.getContentResolver().openInputStream(imageUri)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bounds, null, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            int maxSide = Math.max(options.outWidth, options.outHeight);
            while (maxSide / options.inSampleSize > 2560) options.inSampleSize *= 2;
            try (InputStream input = context.getContentResolver().openInputStream(imageUri)) {
                source = BitmapFactory.decodeStream(input, null, options);
            }
        }
        // Images that fail to decode, or that are under 64 px on either side, are rejected with an
        // exception.
        if (source == null || source.getWidth() < 64 || source.getHeight() < 64) {
            throw new IllegalArgumentException(He4c3443d._se_v1("").intern());
        }

        Bitmap candidate = source;
        int longestSide = Math.max(source.getWidth(), source.getHeight());
        // Scales so the longest side is 1280. A 1500 × 1000 image gets ratio 0.853, giving 1280 ×
        // 853.
        if (longestSide > 1280) {
            float ratio = 1280f / longestSide;
            candidate = Bitmap.createScaledBitmap(
                source,
                Math.max(1, Math.round(source.getWidth() * ratio)),
                Math.max(1, Math.round(source.getHeight() * ratio)),
                true
            );
        }

        // Lower the JPEG quality step by step until the image fits the upload limit.
        byte[] best = null;
        // Tries qualities 90, 80 and so on down to 30, keeping the first result within 786432
        // bytes. If none fits, the last attempt is kept and rejected below.
        for (int quality = 90; quality >= 30; quality -= 10) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (!candidate.compress(Bitmap.CompressFormat.JPEG, quality, baos)) continue;
            best = baos.toByteArray();
            if (best.length <= 786432) break;
        }
        // Both bitmaps are recycled once the bytes exist. The scaled copy is recycled only when it
        // is a separate object.
        if (candidate != source) candidate.recycle();
        source.recycle();
        if (best == null || best.length == 0 || best.length > 786432) {
            throw new IllegalArgumentException(He4c3443d._se_v1("").intern());
        }
        output = best;
        // Each digest byte is masked to its unsigned value before formatting, and the strings are
        // appended in order. The server must echo this hash back.
        MessageDigest digest = MessageDigest.getInstance(He4c3443d._se_v1("").intern());
        StringBuilder hover = new StringBuilder(64);
        for (byte value : digest.digest(output)) {
            hover.append(String.format(java.util.Locale.US, He4c3443d._se_v1("").intern(), value & 0xff));
        }
        return new PaymentProofUpload(He4c3443d._se_v1("").intern(), output, hover.toString());
    }

    /**
     * Converts dp to pixels, then applies scaleFactor and rounds. px(8) at density 3 and scale
     * 0.96 gives 23.
     */
    private int px(float dp) {
        return Math.round(AndroidUtilities.dp(dp) * scaleFactor);
    }

    /**
     * Negative values pass through unscaled, so MATCH_PARENT (−1) and WRAP_CONTENT (−2) survive.
     * Others are scaled and rounded.
     */
    private int s(float value) { return value < 0 ? (int) value : Math.round(value * scaleFactor); }

    /**
     * Clears the content, sets the header, status background and scroll offset for the mode,
     * resets the content height, then builds the page that matches qaPreview, existingOrderOnly
     * and mode.
     */
    private void rebuild(Context context) {
        if (content == null) return;
        content.removeAllViews();
        content.setBackgroundColor(0);

        boolean showBuyHeader = !isBuyHandoffQaMode() && !isSellMode();
        boolean buyDetail = mode == 2;
        // Scrolls to the top only when the header visibility or the detail state changes, so
        // ordinary refreshes keep the scroll position.
        if (buyHeader.getVisibility() == View.VISIBLE != showBuyHeader || showingBuyDetail != buyDetail) {
            scrollView.scrollTo(0, 0);
        }
        showingBuyDetail = buyDetail;
        buyHeader.removeAllViews();
        buyHeader.setVisibility(showBuyHeader ? View.VISIBLE : View.GONE);
        statusBackground.setVisibility(showBuyHeader ? View.GONE : View.VISIBLE);
        scrollView.setFillViewport(showBuyHeader);
        ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
        FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams) lp;
        // When the header is shown, the scroll view starts below it.
        scrollParams.topMargin = showBuyHeader ? buyHeader.getLayoutParams().height : 0;
        scrollView.setLayoutParams(scrollParams);
        content.getLayoutParams().height = px(812);

        // Outside QA without an existing order, only a short message and a button to open the
        // user's orders in the exchange hall are shown.
        if (!qaPreview && !existingOrderOnly) {
            buyHeader.setVisibility(View.GONE);
            statusBackground.setVisibility(View.VISIBLE);
            scrollParams.topMargin = 0;
            scrollView.setLayoutParams(scrollParams);
            addTopBar(context, He4c3443d._se_v1("").intern(), 49);
            TextView empty = text(context, He4c3443d._se_v1("").intern(), 14, 0xff444444, false);
            empty.setGravity(Gravity.CENTER);
            addView(content, empty, 335, 90, 20, 140);
            addBlueButton(context, He4c3443d._se_v1("").intern(), 160, 36, 107, 250, false, v -> {
                GatExchangeHallActivity exchange = new GatExchangeHallActivity().setInitialMyOrders();
                exchange.setCurrentAccount(currentAccount);
                presentFragment(exchange, true);
            });
        } else if (isBuyHandoffQaMode()) {
            buildBuyHandoffPage(context);
        } else if (mode == 2) {
            buildDetail(context, false);
        } else if (mode == 4) {
            buildSellHandoffPage(context);
        } else if (mode == 5) {
            buildSellConfirmation(context);
        } else if (mode == 3) {
            buildSellHandoffPage(context);
        } else {
            buildBuyForm(context, mode == 1);
        }
    }

    /**
     * Four empty dots, the first at 104 instead of 147, with only the first one checked.
     */
    private void replaceSellProgressDotsForUnmatchedOrder(Context context) {
        float[] keyframeCenters = new float[] {104, 359, 641, 875};
        for (int i = 0; i < keyframeCenters.length; i++) {
            addSourceImage(content, context, R.drawable.im_sell_coin_s1_016, keyframeCenters[i], 1012, 44, 44, ImageView.ScaleType.FIT_CENTER);
            if (i == 0) {
                addSourceImage(content, context, R.drawable.im_sell_coin_s1_017, keyframeCenters[i] + 10, 1022, 24, 24, ImageView.ScaleType.FIT_CENTER);
            }
        }
    }

    /**
     * Reuses one idempotency key across attempts until setSourceOrder clears it, and sends the
     * whole available amount.
     */
    private void reserveBuyOrder(Context context) {
        if (submitting) return;
        if (buyIdempotencyKey.isEmpty()) {
            buyIdempotencyKey = He4c3443d._se_v1("").intern() + UUID.randomUUID();
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put(He4c3443d._se_v1("").intern(), availableAmount);
            payload.put(He4c3443d._se_v1("").intern(), selectedPayMethod);
            payload.put(He4c3443d._se_v1("").intern(), false);
            payload.put(He4c3443d._se_v1("").intern(), sourceOrderId);
            payload.put(He4c3443d._se_v1("").intern(), buyIdempotencyKey);
        } catch (Exception ignored) {}
        submitCoinIntent(context, false, payload);
    }

    /**
     * Mode 1 uses only the typed amount, which may be empty. Other modes fall back to
     * availableAmount when nothing is typed.
     */
    private String resolveBuyAmountForSubmit() {
        persistBuyAmountInput();
        if (mode == 1) return normalizeAmountText(buyAmount);
        String value = normalizeAmountText(buyAmount);
        return value.length() > 0 ? value : normalizeAmountText(availableAmount);
    }

    /**
     * Two ids always show availableAmount. In detail mode five more ids take their values from the
     * order. Everything else keeps the spec text.
     */
    private String resolveBuyTextValue(GatBuyCoinHandoffData.TextSpec text) {
        if (He4c3443d._se_v1("").intern().equals(text.textId) || He4c3443d._se_v1("").intern().equals(text.textId)) {
            return He4c3443d._se_v1("").intern() + availableAmount;
        }
        if (mode != 2) return text.value;
        CoinOrder value = currentOrder(false);
        if (He4c3443d._se_v1("").intern().equals(text.textId)) return value.realName;
        if (He4c3443d._se_v1("").intern().equals(text.textId)) return value.nickname;
        if (He4c3443d._se_v1("").intern().equals(text.textId)) return value.amount;
        if (He4c3443d._se_v1("").intern().equals(text.textId)) return value.orderId;
        if (He4c3443d._se_v1("").intern().equals(text.textId)) return payMethodLabel(value.payMethod);
        return text.value;
    }

    private String resolveSellAmountForSubmit() {
        persistSellAmountInput();
        return normalizeAmountText(sellAmount);
    }

    private String resolveSellTextValue(GatSellCoinHandoffData.TextSpec text) {
        if (He4c3443d._se_v1("").intern().equals(text.textId)) {
            return He4c3443d._se_v1("").intern() + sellAvailableAmount;
        }
        if (mode != 4) return text.value;
        CoinOrder value = currentOrder(true);
        // Outside QA, for one source type, four ids get fixed replacement texts.
        if (!qaPreview && He4c3443d._se_v1("").intern().equals(value.sourceType)) {
            if (He4c3443d._se_v1("").intern().equals(text.textId)) return He4c3443d._se_v1("").intern();
            if (He4c3443d._se_v1("").intern().equals(text.textId)) return He4c3443d._se_v1("").intern();
            if (He4c3443d._se_v1("").intern().equals(text.textId)) return He4c3443d._se_v1("").intern();
            if (He4c3443d._se_v1("").intern().equals(text.textId)) return He4c3443d._se_v1("").intern();
        }
        if (He4c3443d._se_v1("").intern().equals(text.textId)) return qaPreview ? text.value : value.createdAt;
        if (He4c3443d._se_v1("").intern().equals(text.textId)) return value.realName;
        if (He4c3443d._se_v1("").intern().equals(text.textId)) return value.nickname;
        if (He4c3443d._se_v1("").intern().equals(text.textId)) return value.amount;
        if (He4c3443d._se_v1("").intern().equals(text.textId)) return value.orderId;
        if (He4c3443d._se_v1("").intern().equals(text.textId)) return payMethodLabel(value.payMethod);
        return text.value;
    }

    /**
     * Refused with a toast while a submit is pending. Otherwise it goes back to the sell form,
     * where sellAmount restores the typed value.
     */
    private void returnToSellForm(Context context) {
        if (submitting) { showUserMessage(context, He4c3443d._se_v1("").intern()); return; }
        mode = 3;
        rebuild(context);
    }

    /**
     * Result of preparePaymentProof, passed from the background queue to the UI thread to build
     * the upload payload.
     */
    private static final class PaymentProofUpload {
        final String mimeType;
        final byte[] data;
        final String contentHash;

        PaymentProofUpload(String mimeType, byte[] data, String contentHash) {
            this.mimeType = mimeType;
            this.data = data;
            this.contentHash = contentHash;
        }
    }

    /**
     * QA decodes the sample drawable. Otherwise it uses the rendered bitmap, or the one the image
     * view loaded from the URL, and shows a message when neither exists.
     */
    private void saveCurrentQrCode(Context context) {
        String noneString = StringDecoder.decodeString("").intern();
        Bitmap image = qaPreview ? BitmapFactory.decodeResource(context.getResources(), currentQrCodeDrawable()) : paymentQrBitmap;
        if (image == null && !qaPreview && paymentQrView != null) {
            image = paymentQrView.getImageReceiver().getBitmap();
        }
        if (image == null) {
            showUserMessage(context, StringDecoder.decodeString("").intern());
            return;
        }
        // The file name combines the selected method with the current time in milliseconds, so
        // repeated saves do not collide.
        String fileName = String.format(Locale.US, StringDecoder.decodeString("").intern(), selectedPayMethod, System.currentTimeMillis());
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            String successText = StringDecoder.decodeString("").intern();
            String failureText = StringDecoder.decodeString("").intern();
            String imageMime = StringDecoder.decodeString("").intern();
            // From Android Q on, the image is inserted through MediaStore into a subfolder of
            // Pictures and written through the returned URI.
            if (sdkInt >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(StringDecoder.decodeString("").intern(), fileName);
                values.put(StringDecoder.decodeString("").intern(), imageMime);
                values.put(StringDecoder.decodeString("").intern(),
                        Environment.DIRECTORY_PICTURES + StringDecoder.decodeString("").intern());
                // Hide the entry until the image has been written
                values.put(noneString, 1);

                ContentResolver resolver = context.getContentResolver();
                Uri itemUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (itemUri == null) {
                    throw new IllegalStateException(StringDecoder.decodeString("").intern());
                }
                try (OutputStream output = resolver.openOutputStream(itemUri)) {
                    if (output == null || !image.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                        throw new IllegalStateException(failureText);
                    }
                }
                // After writing, the pending flag is set to 0 so the image becomes visible to
                // other apps.
                values.clear();
                values.put(noneString, 0);
                resolver.update(itemUri, values, null, null);
            } else {
                // Before Q, the file is written directly to the public Pictures subfolder, which
                // is created if missing.
                File picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        StringDecoder.decodeString("").intern());
                if (!picturesDir.exists() && !picturesDir.mkdirs()) {
                    throw new IllegalStateException(StringDecoder.decodeString("").intern());
                }
                File output = new File(picturesDir, fileName);
                try (OutputStream stream = new FileOutputStream(output)) {
                    if (!image.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        throw new IllegalStateException(failureText);
                    }
                }
                // Tells the media scanner about the new file so galleries list it.
                MediaScannerConnection.scanFile(context, new String[] { output.getAbsolutePath() }, new String[] { imageMime }, null);
            }
            showUserMessage(context, successText);
        } catch (Exception ignored) {
            showUserMessage(context, StringDecoder.decodeString("").intern());
        }
    }

    /**
     * Posted to the next animation frame so the visibility and focus checks in
     * acknowledgeVisibleOrder see the laid-out view.
     */
    private void scheduleOrderRead() {
        if (fragmentView != null) {
            fragmentView.postOnAnimation(this::acknowledgeVisibleOrder);
        }
    }

    /**
     * No-op when the normalized method is unchanged. Otherwise it rebuilds, and outside QA it
     * reloads the market for the new method.
     */
    private void selectBuyPayMethod(Context context, String nextMethod) {
        persistBuyAmountInput();
        String normalizedMethod = normalizePayMethod(nextMethod, selectedPayMethod);
        if (normalizedMethod.equals(selectedPayMethod)) {
            return;
        }
        selectedPayMethod = normalizedMethod;
        userSelectedBuyPayMethod = true;
        rebuild(context);
        if (!qaPreview) {
            loadBuyCoinMarket(context);
        }
    }

    /**
     * Until the user first chooses, even the current method counts as a change. Outside QA the
     * sell config is reloaded afterwards.
     */
    private void selectSellPayMethod(Context context, String nextMethod) {
        persistSellAmountInput();
        String normalizedMethod = normalizePayMethod(nextMethod, selectedSellPayMethod);
        if (userSelectedSellPayMethod && normalizedMethod.equals(selectedSellPayMethod)) {
            return;
        }
        selectedSellPayMethod = normalizedMethod;
        userSelectedSellPayMethod = true;
        rebuild(context);
        if (!qaPreview) {
            loadSellCoinConfig(context);
        }
    }

    /**
     * Saves the amount, then records the split choice and rebuilds, doing nothing when the same
     * choice is picked again.
     */
    private void selectSellSplit(Context context, boolean nextSplit) {
        persistSellAmountInput();
        if (userSelectedSellSplit && sellSplit == nextSplit) {
            return;
        }
        sellSplit = nextSplit;
        userSelectedSellSplit = true;
        rebuild(context);
    }
    /**
     * Any earlier auto-dismiss is cancelled first, so only the newest notice has a timer.
     */
    private void showPaymentProofNotice() {
        if (getParentActivity() == null) {
            return;
        }
        AndroidUtilities.cancelRunOnUIThread(proofNoticeDismiss);
        AlertDialog dialog = new AlertDialog.Builder(getParentActivity())
                .setTitle(StringDecoder.decodeString("").intern())
                .setMessage(StringDecoder.decodeString("").intern())
                .setPositiveButton(StringDecoder.decodeString("").intern(), null)
                .create();
        // Dismisses only if the dialog is still showing, and runs 5 s after it appears.
        Runnable dismissRunnable = proofNoticeDismiss = () -> { if (dialog.isShowing()) dialog.dismiss(); };
        // A manual dismissal cancels the timer, so it cannot act on a closed dialog.
        showDialog(dialog, dismissedDialog -> AndroidUtilities.cancelRunOnUIThread(dismissRunnable));
        AndroidUtilities.runOnUIThread(proofNoticeDismiss, 5000);
    }

    /**
     * Shows a modal with two fixed texts. The flag and body are not read here.
     */
    private void submitCoinIntent(Context context, boolean sellMode, JSONObject body) {
        showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
    }

    /**
     * Joins the five instructions with a fixed separator.
     */
    static String sellCoinHelpText() {
        return TextUtils.join(StringDecoder.decodeString("").intern(), SELL_COIN_INSTRUCTIONS);
    }

    /**
     * Primary buttons are 286 × 99 source px with the blue image. Secondary ones are 188 × 99 with
     * the white image.
     */
    private void sellDetailButton(FrameLayout root, Context context, String label, float xSource, float ySource, boolean primary, boolean enabled, View.OnClickListener action) {
        sellDetailButton(root, context, label, xSource, ySource, primary ? 286 : 188, 99, primary ? R.drawable.im_sell_detail_button_blue : R.drawable.im_sell_detail_button_white, primary, enabled, action);
    }

    /**
     * Disabled buttons are drawn at 45 % alpha but keep their listener, so each handler checks its
     * own conditions. The content description marks the disabled state.
     */
    private void sellDetailButton(FrameLayout root, Context context, String label, float xSource, float ySource, int widthSource, int heightSource, int drawable, boolean primary, boolean enabled, View.OnClickListener action) {
        FrameLayout button = new FrameLayout(context);
        // The paid-button image is added as a separate sibling, and the frame is placed 2 and 3 px
        // inside it with a fixed 271 × 81 size.
        boolean usePaidAsset = (drawable == R.drawable.im_sell_detail_paid_button);
        if (usePaidAsset) {
            addSourceImage(root, context, drawable, xSource, ySource, widthSource, heightSource, ImageView.ScaleType.FIT_XY).setAlpha(enabled ? 1 : .45f);
        } else {
            button.setBackgroundResource(drawable);
        }
        button.setAlpha(enabled ? 1 : .45f);
        button.setContentDescription(label + (enabled ? "" : StringDecoder.decodeString("").intern()));
        button.setOnClickListener(action);
        addSourceRect(root, button, usePaidAsset ? xSource + 2 : xSource, usePaidAsset ? ySource + 3 : ySource, usePaidAsset ? 271 : widthSource, usePaidAsset ? 81 : heightSource);
        // The label is inset 8 px and 25 px smaller than the button. For the paid button it then
        // fills the 271 × 81 frame.
        TextView labelView = sellDetailText(button, context, label, 8, 8, widthSource - 25, heightSource - 25, 16, primary ? Color.WHITE : 0xff001dba, true, Gravity.CENTER);
        if (usePaidAsset) {
            labelView.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
            labelView.setLetterSpacing(0.2f);
            FrameLayout.LayoutParams labelParams = (FrameLayout.LayoutParams) labelView.getLayoutParams();
            labelParams.leftMargin = 0;
            labelParams.topMargin = 0;
            labelParams.width = AndroidUtilities.dp(sourceSize(271));
            labelParams.height = AndroidUtilities.dp(sourceSize(81));
        }
    }

    /**
     * Single-line text that is squeezed horizontally instead of truncated. Text measuring 200 px
     * in a 150 px box gets scale 0.75. Null becomes empty.
     */
    private TextView sellDetailText(FrameLayout root, Context context, String value, float xSource, float ySource, float widthSource, float heightSource, float sizeSource, int color, boolean bold, int gravity) {
        TextView view = text(context, value == null ? "" : value, sizeSource, color, bold);
        view.setGravity(gravity | Gravity.CENTER_VERTICAL);
        view.setSingleLine(true);
        view.setIncludeFontPadding(false);
        float measured = view.getPaint().measureText(view.getText().toString());
        float availableText = AndroidUtilities.dp(sourceSize(widthSource));
        if (measured > availableText) {
            view.setTextScaleX(availableText / measured);
        }
        addSourceRect(root, view, xSource, ySource, widthSource, heightSource);
        return view;
    }

    /**
     * The typeface and letter spacing change the width, so the scale is reset to 1 and measured
     * again after they are applied.
     */
    private TextView sellPaidText(FrameLayout root, Context context, String value, float xSource, float ySource, float widthSource, float heightSource, float sizeSource, int color, boolean bold, int gravity) {
        TextView view = sellDetailText(root, context, value, xSource, ySource, widthSource, heightSource, sizeSource, color, bold, gravity);
        view.setTypeface(AndroidUtilities.getTypeface(bold ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()));
        view.setLetterSpacing(.2f);
        view.setTextScaleX(1f);
        float measured = view.getPaint().measureText(view.getText().toString());
        float availableText = AndroidUtilities.dp(sourceSize(widthSource));
        if (measured > availableText) {
            view.setTextScaleX(availableText / measured);
        }
        return view;
    }

    /**
     * Scales a text size or other dp value by scaleFactor without rounding.
     */
    private float sf(float value) {
        return value * scaleFactor;
    }

    // Source sizes are given at 3x
    private int sourceSize(float value) {
        // A source value of 1125 becomes 375, then is scaled and rounded by s.
        return s(value / 3f);
    }

    /**
     * Buyer-related order images that are hidden while no buyer has been matched.
     */
    private boolean shouldHideForUnmatchedSellOrder(int drawable) {
        return drawable == R.drawable.im_sell_coin_s2_010 || drawable == R.drawable.im_sell_coin_s2_011
                || drawable == R.drawable.im_sell_coin_s2_013 || drawable == R.drawable.im_sell_coin_s2_014
                || drawable == R.drawable.im_sell_coin_s2_015 || drawable == R.drawable.im_sell_coin_s2_016
                || drawable == R.drawable.im_sell_coin_s2_018 || drawable == R.drawable.im_sell_coin_s2_019;
    }

    /**
     * Same as the full form with no confirm action.
     */
    private void showModal(String title, String content) {
        showModal(title, content, null);
    }

    /**
     * The real-name gate may take over the message and show its own prompt, in which case nothing
     * else is shown. Without an activity the modal is skipped.
     */
    private void showModal(String title, String content, Runnable onConfirm) {
        if (GatRealNameGate.showAuthenticationRequired(this, content)) {
            return;
        }
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), (dialog, which) -> {
            if (onConfirm != null) {
                onConfirm.run();
            }
        });
        showDialog(builder.create());
    }

    /**
     * Shows a short toast, using the parent activity when no context is given. With neither, a
     * modal is shown instead.
     */
    private void showUserMessage(Context context, String content) {
        Context target = context != null ? context : getParentActivity();
        if (target != null) {
            Toast.makeText(target, content, Toast.LENGTH_SHORT).show();
        } else {
            showModal(StringDecoder.decodeString("").intern(), content);
        }
    }

    /**
     * Saves the amount even when the mode does not change. Otherwise it switches and rebuilds.
     */
    private void switchBuyMode(Context context, int nextMode) {
        persistBuyAmountInput();
        if (mode == nextMode) {
            return;
        }
        mode = nextMode;
        rebuild(context);
    }

    /**
     * Size in dp scaled by scaleFactor. Font padding is off so text sits at the exact box edges
     * the layouts expect.
     */
    private TextView text(Context context, String value, float sizeSource, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sizeSource));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        } else {
            textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
        return textView;
    }

    /**
     * A 1080 px screen at density 3 gives 1080 / 1125 = 0.96. A zero width falls back to a factor
     * of 1.
     */
    private void updateScaleFactor() {
        int screenWidth = AndroidUtilities.displaySize.x;
        if (screenWidth <= 0) {
            screenWidth = AndroidUtilities.dp(375);
        }
        scaleFactor = (float) screenWidth / AndroidUtilities.dp(375);
    }

    /**
     * Checked in onActivityResultFragment, and equal to the 3701 passed by capturePaymentProof.
     */
    private static final int ACTION_PICK_PAYMENT_PROOF = 3701;

    /**
     * Same values as MODE_BUY_DETAIL and MODE_SELL_DETAIL. setExistingOrder and the refresh loop
     * use these names.
     */
    private static final int MODE_WAITING = 2;
    private static final int MODE_SELL = 4;
    /**
     * Period of the order refresh loop started in onResume.
     */
    private static final long ORDER_REFRESH_INTERVAL_MS = 10000L;

    /**
     * The stock action bar is not added, since each page draws its own bar. The content sits in a
     * scroll view, with the buy header and status background layered on top.
     */
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);
        scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(scrollView, LayoutHelper.createFrame(-1, -1f));
        content = new FrameLayout(context);
        // Starts 812 dp tall, scaled. rebuild and the builders then resize it.
        scrollView.addView(content, LayoutHelper.createScroll(-1, s(812f), Gravity.TOP));
        buyHeader = new FrameLayout(context);
        buyHeader.setVisibility(View.GONE);
        // 85 dp scaled, the height buildBuyHeader draws into.
        root.addView(buyHeader, new FrameLayout.LayoutParams(-1, AndroidUtilities.dp(85f * scaleFactor), Gravity.TOP));
        statusBackground = new View(context);
        statusBackground.setBackgroundColor(0xffffffff);
        root.addView(statusBackground, new FrameLayout.LayoutParams(-1, AndroidUtilities.statusBarHeight, Gravity.TOP));
        // The first build happens before fragmentView is set, so acknowledgeVisibleOrder returns
        // early until the view exists.
        rebuild(context);
        // An existing order starts loading its detail right away.
        if (!qaPreview && existingOrderOnly) {
            loadCoinOrderDetail(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public boolean canBeginSlide() {
        return true;
    }

    /**
     * Always false, so parent tabs never take swipes from this screen.
     */
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return false;
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        if (requestCode != ACTION_PICK_PAYMENT_PROOF) {
            return;
        }
        // A cancelled or empty result shows a toast and changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            Activity activity = getParentActivity();
            if (activity != null) {
                showUserMessage(
                        activity,
                        StringDecoder.decodeString("")
                                .intern());
            }
            return;
        }
        Uri uri = data.getData();
        Context context = getParentActivity();
        if (context != null) {
            try {
                // Keeps read access to the URI if the provider allows it. Failures are ignored
                // because the upload reads the image right away.
                context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
        }
        // Falls back to the content view's context when the activity is gone.
        if (context == null && content != null) {
            context = content.getContext();
        }
        if (context == null) {
            return;
        }
        // Stores the URI, clears any previous key and marks the upload as running. The rebuild
        // shows the preview and status before the upload starts.
        paymentProofUri = uri.toString();
        paymentProofKey = "";
        uploadingPaymentProof = true;
        rebuild(context);
        uploadPaymentProof(context, uri);
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        // First closes an open sell confirmation overlay. Returning false keeps the fragment open.
        if (!sellDetailConfirmation.isEmpty()) {
            if (invoked && content != null) {
                sellDetailConfirmation = "";
                rebuild(content.getContext());
            }
            return false;
        }
        // In the confirmation step, back returns to the form instead of closing the screen.
        if (mode == 5) {
            if (invoked && content != null) {
                returnToSellForm(content.getContext());
            }
            return false;
        }
        return super.onBackPressed(invoked);
    }

    /**
     * A new generation voids older uploads. The image is prepared on the background queue, the
     * payload is built on the UI thread and the reply is checked on the UI thread.
     */
    private void uploadPaymentProof(Context context, Uri uri) {
        final int uploadGeneration = ++paymentProofGeneration;
        Utilities.globalQueue.postRunnable(() -> {
            final PaymentProofUpload upload;
            try {
                upload = preparePaymentProof(context, uri);
            } catch (Exception e) {
                AndroidUtilities.runOnUIThread(() -> finishPaymentProofUpload(context, uploadGeneration, null,
                        StringDecoder.decodeString("")
                                .intern()));
                return;
            }
            AndroidUtilities.runOnUIThread(() -> {
                // Skipped if a newer pick started or the upload was cancelled while the image was
                // being prepared.
                if (uploadGeneration != paymentProofGeneration || !uploadingPaymentProof) {
                    return;
                }
                JSONObject payload = new JSONObject();
                try {
                    payload.put(StringDecoder.decodeString("")
                            .intern(), upload.mimeType);
                    payload.put(StringDecoder.decodeString("")
                            .intern(), Base64.encodeToString(upload.data, Base64.NO_WRAP));
                    payload.put(StringDecoder.decodeString("")
                            .intern(), upload.contentHash);
                } catch (Exception e) {
                    finishPaymentProofUpload(context, uploadGeneration, null,
                            StringDecoder.decodeString("")
                                    .intern());
                    return;
                }
                GatNativeChat.request(this, StringDecoder.decodeString("")
                        .intern(), payload, (ok, message, json) -> {
                    if (uploadGeneration != paymentProofGeneration || !uploadingPaymentProof) {
                        return;
                    }
                    String uploadedKey = json != null
                            ? json.optString(StringDecoder.decodeString("")
                                    .intern(), "")
                            : "";
                    String uploadedHash = json != null
                            ? json.optString(StringDecoder.decodeString("")
                                    .intern(), "")
                            : "";
                    String uploadedMime = json != null
                            ? json.optString(StringDecoder.decodeString("")
                                    .intern(), "")
                            : "";
                    long uploadedBytes = json != null ? json.optLong(StringDecoder.decodeString("").intern(),
                            -1) : -1;
                    long uploadedUser = json != null ? json.optLong(StringDecoder.decodeString("")
                            .intern(), 0) : 0;
                    long uploadedExpiry = json != null ? json.optLong(StringDecoder.decodeString("")
                            .intern(), 0) : 0;
                    // The reply must name the current user as the uploader.
                    long expectedUser = UserConfig.getInstance(currentAccount).getClientUserId();
                    // The server's answer must describe exactly the file that was sent, for this user
                    if (!ok || !uploadedKey.startsWith(StringDecoder.decodeString("").intern())
                            || !upload.contentHash.equals(uploadedHash) || !upload.mimeType.equals(uploadedMime)
                            || uploadedBytes != upload.data.length || uploadedUser != expectedUser
                            || uploadedExpiry <= 0) {
                        // The raw server message is used when there is one, and
                        // finishPaymentProofUpload formats it for display.
                        String failure = message != null && message.length() > 0 ? message
                                : StringDecoder.decodeString("")
                                        .intern();
                        finishPaymentProofUpload(context, uploadGeneration, null, failure);
                        return;
                    }
                    finishPaymentProofUpload(context, uploadGeneration, uploadedKey,
                            StringDecoder.decodeString("")
                                    .intern());
                });
            });
        });
    }


    /**
     * Requires a proof key with the expected prefix and no preview already loading. The key, order
     * and user are captured to check the reply.
     */
    private void viewPaymentProof(Context context) {
        if (loadingProof || order == null || !order.proofKey.startsWith(StringDecoder.decodeString("").intern())) {
            return;
        }
        loadingProof = true;
        final String requestedKey = order.proofKey;
        final String ownerOrderId = order.orderId;
        final long ownerUserId = getUserConfig().getClientUserId();
        final int requestGeneration = ++proofPreviewGeneration;
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), order.orderId);
            payload.put(StringDecoder.decodeString("").intern(), requestedKey);
        } catch (Exception ignored) {
        }
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), payload, (ok, message, json) -> {
            // Dropped if a newer request started, the screen or order changed, or the proof key is
            // different now.
            if (requestGeneration != proofPreviewGeneration
                    || !paymentImageContextCurrent(ownerOrderId, ownerUserId)
                    || !requestedKey.equals(order.proofKey))
                return;
            // Image data is used only when the reply echoes the requested key.
            String encoded = ok && json != null && requestedKey.equals(json.optString(
                    StringDecoder.decodeString("")
                            .intern()))
                            ? json.optString(StringDecoder.decodeString("").intern())
                            : "";
            Utilities.globalQueue.postRunnable(() -> {
                Bitmap bitmap = decodePaymentImage(encoded);
                // Checks again after decoding, and recycles the bitmap when the result is no
                // longer wanted.
                AndroidUtilities.runOnUIThread(() -> {
                    if (requestGeneration != proofPreviewGeneration
                            || !paymentImageContextCurrent(ownerOrderId, ownerUserId)
                            || !requestedKey.equals(order.proofKey)) {
                        if (bitmap != null)
                            bitmap.recycle();
                        return;
                    }
                    loadingProof = false;
                    if (bitmap == null) {
                        showModal(StringDecoder.decodeString("")
                                .intern(), ok
                                        ? StringDecoder.decodeString("")
                                                .intern()
                                        : GatUserMessage.forDisplay(message,
                                                StringDecoder.decodeString("")
                                                        .intern()));
                        return;
                    }
                    ImageView preview = new ImageView(context);
                    preview.setImageBitmap(bitmap);
                    preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    FrameLayout frame = new FrameLayout(context);
                    // The preview fills the dialog width at a fixed 420 dp height, fitted inside.
                    frame.addView(preview, LayoutHelper.createFrame(-1, 420f));
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(StringDecoder.decodeString("")
                                    .intern())
                            .setView(frame)
                            .setPositiveButton(StringDecoder.decodeString("")
                                    .intern(), null)
                            .create();
                    // When the dialog closes, the image view is cleared before the bitmap is
                    // recycled, so it never draws a recycled bitmap.
                    showDialog(dialog, finished -> {
                        preview.setImageDrawable(null);
                        bitmap.recycle();
                    });
                });
            });
        });
    }

    /**
     * Bumps every generation so in-flight replies are ignored, and cancels all pending timers and
     * the refresh loop.
     */
    @Override
    public void onFragmentDestroy() {
        paymentQrGeneration++;
        proofPreviewGeneration++;
        orderDetailGeneration++;
        markOrderReadGeneration++;
        AndroidUtilities.cancelRunOnUIThread(markOrderReadTimeout);
        AndroidUtilities.cancelRunOnUIThread(orderDetailTimeout);
        paymentProofGeneration++;
        buyMarketGeneration++;
        AndroidUtilities.cancelRunOnUIThread(orderRefresh);
        orderRefresh = null;
        AndroidUtilities.cancelRunOnUIThread(proofNoticeDismiss);
        AndroidUtilities.cancelRunOnUIThread(tradeSupportTimeout);
        uploadingPaymentProof = false;
        super.onFragmentDestroy();
    }

    /**
     * Releases the busy flags so a resumed screen is not stuck. A pending detail timeout is
     * cancelled and its request voided. The refresh loop stops.
     */
    @Override
    public void onPause() {
        super.onPause();
        submitting = false;
        paymentQrGeneration++;
        proofPreviewGeneration++;
        loadingPaymentQr = false;
        loadingProof = false;
        if (orderDetailTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(orderDetailTimeout);
            orderDetailGeneration++;
            loading = false;
        }
        AndroidUtilities.cancelRunOnUIThread(orderRefresh);
        orderRefresh = null;
    }

    /**
     * Only order pages, real or QA, schedule a read and start the 10 s refresh loop.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (qaPreview || existingOrderOnly) {
            scheduleOrderRead();
            AndroidUtilities.cancelRunOnUIThread(orderRefresh);
            orderRefresh = () -> {
                if (orderRefresh == null) return;
                scheduleOrderRead();
                // Each run reloads only outside QA, in a detail mode, when idle, and while the
                // status is not one of two values. It reschedules itself either way.
                if (!qaPreview && content != null && order != null
                        && (mode == MODE_WAITING || mode == MODE_SELL)
                        && !submitting && !loading
                        && !StringDecoder.decodeString("").intern().equals(order.status)
                        && !StringDecoder.decodeString("").intern().equals(order.status)) {
                    loadCoinOrderDetail(content.getContext());
                }
                AndroidUtilities.runOnUIThread(orderRefresh, ORDER_REFRESH_INTERVAL_MS);
            };
            AndroidUtilities.runOnUIThread(orderRefresh, ORDER_REFRESH_INTERVAL_MS);
        }
    }

    /**
     * existingOrderOnly is set only for a non-blank id. The order is reset to defaults, then
     * filled with the given id, amount and normalized method for its side.
     */
    public GatBuyCoinActivity setExistingOrder(boolean sellMode, String orderId, String amountText, String payMethodText) {
        existingOrderOnly = orderId != null && !orderId.trim().isEmpty();
        mode = sellMode ? MODE_SELL : MODE_WAITING;
        order = CoinOrder.defaultForMode(sellMode, qaPreview);
        if (orderId != null && orderId.trim().length() > 0) {
            order.orderId = orderId.trim();
        }
        String amount = normalizeAmountText(amountText);
        if (amount.length() > 0) {
            order.amount = amount;
        }
        order.payMethod = normalizePayMethod(payMethodText, order.payMethod);
        if (sellMode) {
            selectedSellPayMethod = order.payMethod;
        } else {
            selectedPayMethod = order.payMethod;
        }
        return this;
    }

    /**
     * Enables QA, sets sample balances, and for the sell detail allows both actions and marks the
     * detail as loaded.
     */
    public GatBuyCoinActivity setInitialModeForQa(int initialMode) {
        mode = initialMode;
        qaPreview = true;
        sellAvailableAmount = sellWalletAmount = StringDecoder.decodeString("").intern();
        if (initialMode == MODE_SELL) {
            CoinOrder qaOrder = currentOrder(true);
            qaOrder.canConfirmReceipt = true;
            qaOrder.canCancel = true;
            orderDetailLoaded = true;
        }
        return this;
    }

	/**
	 * Throws outside debug builds. Two status values set up a completed, paid order with buyer,
	 * proof and receipt action. Others leave it open with cancel allowed, and specific values open
	 * one of the two overlays or change the sample name and amount.
	 */
	public GatBuyCoinActivity setSellDetailStateForQa(String status) {
		if (!BuildVars.DEBUG_VERSION) {
			throw new IllegalStateException(StringDecoder.decodeString("").intern());
		}
		qaPreview = true;
		mode = 4;
		order = CoinOrder.defaultForMode(true, true);
		order.orderId = StringDecoder.decodeString("").intern();
		order.nickname = order.realName = StringDecoder.decodeString("").intern();
		order.sourceType = StringDecoder.decodeString("").intern();
		order.createdAt = StringDecoder.decodeString("").intern();
		boolean completed = StringDecoder.decodeString("").intern().equals(status) || StringDecoder.decodeString("").intern().equals(status);
		order.status = completed ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
		order.progressStep = completed ? 3 : 1;
		order.canCancel = !completed;
		order.canConfirmReceipt = completed;
		order.buyerUserId = completed ? 1001 : 0;
		order.proofKey = completed ? StringDecoder.decodeString("").intern() : "";
		orderDetailLoaded = true;
		if (StringDecoder.decodeString("").intern().equals(status)) sellDetailConfirmation = StringDecoder.decodeString("").intern();
		if (StringDecoder.decodeString("").intern().equals(status)) sellDetailConfirmation = StringDecoder.decodeString("").intern();
		if (StringDecoder.decodeString("").intern().equals(status)) {
			order.nickname = StringDecoder.decodeString("").intern();
			order.amount = StringDecoder.decodeString("").intern();
		}
		return this;
	}

	/**
	 * Resets the buy form for a source order. The given amount replaces both amounts when
	 * non-empty. A non-blank label counts as a user choice, and the idempotency key is cleared so
	 * the next reservation gets a new one.
	 */
	public GatBuyCoinActivity setSourceOrder(String orderId, String amount, boolean enabled, String payMethodLabel) {
		sourceOrderId = orderId != null ? orderId.trim() : "";
		availableAmount = StringDecoder.decodeString("").intern();
		String normalizedAmount = GatBuyCoinActivity.normalizeAmountText(amount);
		if (normalizedAmount.length() > 0) {
			buyAmount = normalizedAmount;
			availableAmount = normalizedAmount;
		}
		mode = 0;
		selectedPayMethod = GatBuyCoinActivity.normalizePayMethod(payMethodLabel, selectedPayMethod);
		userSelectedBuyPayMethod = payMethodLabel != null && payMethodLabel.trim().length() > 0;
		buyIdempotencyKey = "";
		return this;
	}

	/**
	 * Shows the proof notice only in QA.
	 */
	void showPaymentProofNoticeForQa() {
		if (qaPreview) {
			showPaymentProofNotice();
		}
	}

	@Override
	public String toString() {
		return StringDecoder.decodeString("").intern();
	}

	/**
	 * Draws the four-step progress line for the built detail pages using the fragment's px
	 * scaling.
	 */
	private class ProgressLineView extends View {
		private final Paint paint;
		private final int completedSteps;

		ProgressLineView(Context context, int completedSteps) {
			super(context);
			this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Clamped to 1 to 4, so the first step is always filled.
			this.completedSteps = Math.max(1, Math.min(4, completedSteps));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float y = getHeight() * 0.55f;
			// Step centres in design dp, converted with px. The grey track runs from the first to
			// the last.
			int[] starts = new int[] {10, 81, 172, 250};

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(px(1.2f));
			paint.setColor(0xffa8adb5);
			canvas.drawLine(px(starts[0]), y, px(starts[3]), y, paint);
			// The blue segment ends at the last completed step. With 3 steps it runs from 10 to
			// 172 dp.
			if (completedSteps > 1) {
				paint.setColor(0xff001dba);
				canvas.drawLine(px(starts[0]), y, px(starts[completedSteps - 1]), y, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			for (int i = 0; i < starts.length; ++i) {
				int startX = starts[i];
				float cx = px(startX);
				boolean active = i < completedSteps;
				// Each step is a pale outer circle and a solid inner circle, both blue up to the
				// completed count and grey after it.
				paint.setColor(active ? 0xffdef1ff : 0xffe5e7eb);
				canvas.drawCircle(cx, y, px(7.3f), paint);
				paint.setColor(active ? 0xff001dba : 0xff9ca3af);
				canvas.drawCircle(cx, y, px(5.0f), paint);
			}
		}
	}

	/**
	 * Mutable order state shared by all pages. applyCoinOrder overwrites it in place, and the
	 * builders read it.
	 */
	private static class CoinOrder {
		String orderId;
		String amount;
		String status;
		String statusLabel = "";
		String payMethod;
		String nickname;
		String realName;
		long buyerUserId;
		long sellerUserId;
		String proofKey;
		boolean canCancel;
		boolean canConfirmReceipt;
		int progressStep = 1;
		String readCursor = "";
		int unreadCount;
		String createdAt = "";
		String sourceType = "";
		TLRPC.User sellerProfile;

		/**
		 * The first flag picks between two ids and statuses. The second picks a shared sample name
		 * and fixed positive ids (1001/2001 or 1002/2002) versus other names and zero ids. Both
		 * actions start disabled.
		 */
		static CoinOrder defaultForMode(boolean buy, boolean mainOrder) {
			CoinOrder order = new CoinOrder();
			order.orderId = buy ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
			order.amount = StringDecoder.decodeString("").intern();
			order.status = buy ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
			order.payMethod = StringDecoder.decodeString("").intern();
			String name = StringDecoder.decodeString("").intern();
			order.nickname = mainOrder ? name : StringDecoder.decodeString("").intern();
			order.realName = mainOrder ? name : StringDecoder.decodeString("").intern();
			order.buyerUserId = mainOrder ? (buy ? 1001 : 1002) : 0;
			order.sellerUserId = mainOrder ? (buy ? 2001 : 2002) : 0;
			order.proofKey = "";
			order.canCancel = false;
			order.canConfirmReceipt = false;
			return order;
		}
	}
}
