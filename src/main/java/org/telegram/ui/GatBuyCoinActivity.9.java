package org.telegram.ui;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.EditText;

import apkmanager.stringen.v1.StringDecoder;

import com.google.zxing.qrcode.QRCodeWriter;
import java.math.BigDecimal;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatBuyCoinActivity extends BaseFragment {
    private CoinOrder order;
    private boolean loading;
    private String availableAmount;
    private String sellWalletAmount;
    private String sellAvailableAmount;
    private Runnable tradeSupportTimeout;
    private boolean loadingTradeSupport;
    private Runnable orderDetailTimeout;
    private boolean orderDetailLoaded;
    private String sellDetailConfirmation;
    private int orderDetailGeneration;
    private Bitmap paymentQrBitmap;
    private int paymentQrGeneration;
    private boolean loadingPaymentQr;
    private boolean sellConfigLoaded;
    private boolean buyReady;
    private String selectedPayMethod;
    private String selectedSellPayMethod;
    private String sourceOrderId;
    private String paymentQrUrl;
    private EditText sellAmountInput;
    private int mode;
    private String buyAmount;
    private String sellAmount;
    private boolean submitting;
    private boolean qaPreview;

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
        AndroidUtilities.cancelRunOnUIThread(orderDetailTimeout);
        orderDetailTimeout = () -> {
            if (generation != orderDetailGeneration) {
                return;
            }
            orderDetailGeneration++;
            loading = false;
        };
        AndroidUtilities.runOnUIThread(orderDetailTimeout, 20000L);
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), orderId);
            body.put(StringDecoder.decodeString("").intern(), sellOrder ? StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern());
        } catch (Exception ignored) {
        }
        boolean finalSellOrder = sellOrder;
        GatNativeChat.request(this, "",
                body, (ok, message, data) -> {
                    // Ignore responses from an older request, another account or another order
                    if (generation != orderDetailGeneration
                            || currentAccount != UserConfig.selectedAccount
                            || accountId != getUserConfig().getClientUserId()
                            || !orderId.equals(currentOrder(finalSellOrder).orderId)) {
                        return;
                    }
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
                    if (payload == null || !orderId.equals(payload.optString(StringDecoder.decodeString("").intern()))) {
                        showModal(error, StringDecoder.decodeString("").intern());
                        return;
                    }
                    if (finalSellOrder) {
                        GatExchangeUnread.forAccount(currentAccount).afterTerminalOrder(accountId, orderId, payload);
                    }
                    applyCoinOrder(payload, finalSellOrder);
                    if (!finalSellOrder && StringDecoder.decodeString("").intern().equals(order.status)) {
                        sourceOrderId = payload.optString(StringDecoder.decodeString("").intern());
                        buyAmount = order.amount;
                        availableAmount = buyAmount;
                        selectedPayMethod = order.payMethod;
                        mode = 0;
                        buyReady = true;
                    }
                    rebuild(context);
                    scheduleOrderRead();
                    if (buyReady) {
                        loadPaymentQr(context);
                    }
                });
    }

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
        GatNativeChat.request(this, "",
                body, (ok, message, data) -> {
                    if (generation != paymentQrGeneration
                            || !paymentImageContextCurrent(orderId, accountId)
                            || !buyReady) {
                        return;
                    }
                    String payKey = StringDecoder.decodeString("").intern();
                    String imageData = ok && data != null && orderId.equals(data.optString(payKey))
                            ? data.optString(StringDecoder.decodeString("").intern()) : "";
                    String codeText = ok && data != null && orderId.equals(data.optString(payKey))
                            ? data.optString(StringDecoder.decodeString("").intern()) : "";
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
            if (!value.matches(StringDecoder.decodeString("").intern())
                    || !wallet.matches(StringDecoder.decodeString("").intern())) {
                showModal(error,
                        StringDecoder.decodeString("").intern());
                return;
            }
            persistSellAmountInput();
            sellAvailableAmount = value;
            sellWalletAmount = wallet;
            sellConfigLoaded = true;
            rebuild(context);
        };
        GatNativeChat.request(this,
                StringDecoder.decodeString("").intern(), body, callback);
    }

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

    private void openSellConfirmation(Context context) {
        if (submitting) {
            return;
        }
        persistSellAmountInput();
        String title = StringDecoder.decodeString("").intern();
        if (!qaPreview && !sellConfigLoaded) {
            showModal(title, StringDecoder.decodeString("").intern());
            loadSellCoinConfig(context);
            return;
        }
        try {
            BigDecimal amount = new BigDecimal(sellAmount.trim());
            BigDecimal min = new BigDecimal(StringDecoder.decodeString("").intern());
            if (amount.compareTo(min) < 0 || amount.scale() > 2) {
                showModal(title, StringDecoder.decodeString("").intern());
                return;
            }
            if (!qaPreview && amount.compareTo(new BigDecimal(sellAvailableAmount)) > 0) {
                showModal(title, StringDecoder.decodeString("").intern());
                return;
            }
        } catch (NumberFormatException e) {
            showModal(title,
                    StringDecoder.decodeString("").intern());
            return;
        }
        AndroidUtilities.hideKeyboard(sellAmountInput);
        mode = 5;
        rebuild(context);
    }

    private void openSellDetailConfirmation(Context context, boolean confirmReceipt) {
        if (submitting) {
            return;
        }
        CoinOrder detail = currentOrder(true);
        if (!orderDetailLoaded) {
            loadCoinOrderDetail(context);
            return;
        }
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
            long chatId = data == null ? 0 : data.optLong("");
            if (ok && chatId > 0 && chatId != getUserConfig().getClientUserId()) {
                GatNativeChat.openPrivate(this, chatId,
                        data.optString(""),
                        data.optString(""),
                        "");
                return;
            }
            String currentMessage = "";
            showModal(currentMessage, ok || TextUtils.isEmpty(message) ? currentMessage
                    : GatUserMessage.forDisplay(message, ""));
        };
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), null, callback);
    }

    private String opt(JSONObject item, String key, String fallback) {
        if (item == null) {
            return fallback;
        }
        String value = item.optString(key, "");
        return value.length() > 0 ? value : fallback;
    }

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
}
