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

public class GatBuyCoinActivity extends BaseFragment {
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int CONTENT_HEIGHT_DP = 812;
    public static final int MODE_BUY_DEFAULT = 0;
    public static final int MODE_BUY_AMOUNT_INPUT = 1;
    public static final int MODE_BUY_DETAIL = 2;
    public static final int MODE_SELL_FORM = 3;
    public static final int MODE_SELL_DETAIL = 4;
    public static final int MODE_SELL_CONFIRM = 5;
    private static final int PAYMENT_IMAGE_MAX_BYTES = 786432;
    private static final long PAYMENT_IMAGE_MAX_PIXELS = 16777216L;
    private static final int PAYMENT_IMAGE_MAX_SIDE = 8192;
    private static final int PAYMENT_IMAGE_PREVIEW_SIDE = 1280;
    private static final int REQUEST_PICK_PAYMENT_PROOF = 3701;
    private static final String TRADE_NOTICE = "";
    private static final String SELL_RECEIPT_NOTICE = "";
    private static final String[] SELL_COIN_INSTRUCTIONS = {
            StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern()
    };
    private int mode;
    private boolean showingBuyDetail;
    private boolean sellSplit;
    private float scaleFactor = 1f;
    private FrameLayout content;
    private ScrollView scrollView;
    private View statusBackground;
    private EditText buyAmountInput;
    private String availableAmount = StringDecoder.decodeString("").intern();
    private String selectedPayMethod = StringDecoder.decodeString("").intern();
    private CoinOrder order;
    private boolean qaPreview;
    private boolean existingOrderOnly;
    private FrameLayout buyHeader;
    private int buyMarketGeneration;
    private boolean buyReady;
    private boolean loading;
    private boolean loadingPaymentQr;
    private boolean loadingProof;
    private boolean loadingTradeSupport;
    private int markOrderReadGeneration;
    private Runnable markOrderReadTimeout;
    private boolean markingOrderRead;
    private int orderDetailGeneration;
    private boolean orderDetailLoaded;
    private Runnable orderDetailTimeout;
    private Runnable orderRefresh;
    private int paymentProofGeneration;
    private Bitmap paymentQrBitmap;
    private int paymentQrGeneration;
    private BackupImageView paymentQrView;
    private Runnable proofNoticeDismiss;
    private int proofPreviewGeneration;
    private EditText sellAmountInput;
    private boolean sellConfigLoaded;
    private boolean submitting;
    private Runnable tradeSupportTimeout;
    private boolean uploadingPaymentProof;
    private boolean userSelectedBuyPayMethod;
    private boolean userSelectedSellSplit;
    private boolean userSelectedSellPayMethod = true;
    private String sourceOrderId = "";
    private String buyIdempotencyKey = "";
    private String buyAmount = "";
    private String paymentProofKey = "";
    private String paymentProofUri = "";
    private String sellAmount = "";
    private String sellAvailableAmount = StringDecoder.decodeString("").intern();
    private String sellWalletAmount = sellAvailableAmount;
    private String selectedSellPayMethod = StringDecoder.decodeString("").intern();
    private String sellIdempotencyKey = "";
    private String paymentQrUrl = "";
    private String sellDetailConfirmation = "";

    public GatBuyCoinActivity() {
        mode = MODE_BUY_DEFAULT;
    }

    public GatBuyCoinActivity(int mode) {
        this.mode = mode;
    }

    // Marks the shown order as read once it is really visible to the current account.
    private void acknowledgeVisibleOrder() {
        if (qaPreview || isPaused() || isFinished || fragmentView == null
                || !fragmentView.isAttachedToWindow() || !fragmentView.isShown()
                || !fragmentView.hasWindowFocus() || !orderDetailLoaded
                || markingOrderRead || order == null
                || currentAccount != UserConfig.selectedAccount
                || order.unreadCount <= 0
                || !GatExchangeUnread.validCursor(order.readCursor)) {
            return;
        }
        String orderId = order.orderId;
        String readCursor = order.readCursor;
        long ownerId = getUserConfig().getClientUserId();
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), orderId);
            payload.put(StringDecoder.decodeString("").intern(), readCursor);
        } catch (Exception ignored) {
            return;
        }
        markingOrderRead = true;
        int generation = ++markOrderReadGeneration;
        // Releases the in-flight flag if no reply arrives in time.
        markOrderReadTimeout = () -> {
            if (generation != markOrderReadGeneration) return;
            markOrderReadGeneration++;
            markingOrderRead = false;
        };
        AndroidUtilities.runOnUIThread(markOrderReadTimeout, 20_000);
        GatProtocolRepository.BizRawCallback callback = (success, error, result) -> {
            if (generation != markOrderReadGeneration) return;
            AndroidUtilities.cancelRunOnUIThread(markOrderReadTimeout);
            markingOrderRead = false;
            if (!success || result == null
                    || currentAccount != UserConfig.selectedAccount
                    || ownerId != getUserConfig().getClientUserId()
                    || !orderId.equals(result.opt(StringDecoder.decodeString("").intern()))
                    || !readCursor.equals(result.opt(StringDecoder.decodeString("").intern()))
                    || !GatExchangeUnread.forAccount(currentAccount).afterRead(result.optJSONObject(StringDecoder.decodeString("").intern()))) {
                return;
            }
            if (order != null && orderId.equals(order.orderId) && readCursor.equals(order.readCursor)) {
                order.unreadCount = 0;
            }
        };
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), payload, callback);
    }

    private void addBlueButton(Context context, String value, float left, float top, float width, float height, boolean filled) {
        addBlueButton(context, value, left, top, width, height, filled, null);
    }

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

    private void addBodyGradient(Context context, float top, float height) {
        View body = new View(context);
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFD7FAFF, 0xFFA5C9F6});
        body.setBackground(drawable);
        addView(content, body, DESIGN_WIDTH_DP, height, 0, top);
    }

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
        float hitHeight = Math.max(spec.hPx, spec.sizeSp * 3f * 1.45f);
        float hitTop = spec.yPx - (hitHeight - spec.hPx) / 2f;
        addSourceRect(content, input, spec.xPx, hitTop, spec.wPx + 36, hitHeight);
    }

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
}
