package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import apkmanager.stringen.v1.StringDecoder;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatBuyCoinActivity extends BaseFragment {
    private static final int ACTION_PICK_PAYMENT_PROOF = 3701;

    private static final int MODE_WAITING = 2;
    private static final int MODE_SELL = 4;
    private static final long ORDER_REFRESH_INTERVAL_MS = 10000L;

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

    private FrameLayout content;
    private FrameLayout buyHeader;
    private View statusBackground;
    private ScrollView scrollView;
    private boolean qaPreview;
    private boolean existingOrderOnly;
    private int mode;
    private int buyMarketGeneration;
    private boolean submitting;
    private boolean loading;
    private boolean loadingPaymentQr;
    private boolean loadingProof;
    private int paymentQrGeneration;
    private int proofPreviewGeneration;
    private int orderDetailGeneration;
    private int markOrderReadGeneration;
    private int paymentProofGeneration;
    private Runnable markOrderReadTimeout;
    private Runnable orderDetailTimeout;
    private Runnable orderRefresh;
    private boolean orderDetailLoaded;
    private String selectedPayMethod;
    private String selectedSellPayMethod;
    private String sellAvailableAmount;
    private String sellWalletAmount;
    private String sellDetailConfirmation;
    private String paymentProofUri;
    private String paymentProofKey;
    private boolean uploadingPaymentProof;
    private Runnable proofNoticeDismiss;
    private Runnable tradeSupportTimeout;
    private float scaleFactor;

    private CoinOrder order;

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
        scrollView.addView(content, LayoutHelper.createScroll(-1, s(812f), Gravity.TOP));
        buyHeader = new FrameLayout(context);
        buyHeader.setVisibility(View.GONE);
        root.addView(buyHeader, new FrameLayout.LayoutParams(-1, AndroidUtilities.dp(85f * scaleFactor), Gravity.TOP));
        statusBackground = new View(context);
        statusBackground.setBackgroundColor(0xffffffff);
        root.addView(statusBackground, new FrameLayout.LayoutParams(-1, AndroidUtilities.statusBarHeight, Gravity.TOP));
        rebuild(context);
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

    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return false;
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        if (requestCode != ACTION_PICK_PAYMENT_PROOF) {
            return;
        }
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
                context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
        }
        if (context == null && content != null) {
            context = content.getContext();
        }
        if (context == null) {
            return;
        }
        paymentProofUri = uri.toString();
        paymentProofKey = "";
        uploadingPaymentProof = true;
        rebuild(context);
        uploadPaymentProof(context, uri);
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        if (!sellDetailConfirmation.isEmpty()) {
            if (invoked && content != null) {
                sellDetailConfirmation = "";
                rebuild(content.getContext());
            }
            return false;
        }
        if (mode == 5) {
            if (invoked && content != null) {
                returnToSellForm(content.getContext());
            }
            return false;
        }
        return super.onBackPressed(invoked);
    }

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
                    long expectedUser = UserConfig.getInstance(currentAccount).getClientUserId();
                    // The server's answer must describe exactly the file that was sent, for this user
                    if (!ok || !uploadedKey.startsWith(StringDecoder.decodeString("").intern())
                            || !upload.contentHash.equals(uploadedHash) || !upload.mimeType.equals(uploadedMime)
                            || uploadedBytes != upload.data.length || uploadedUser != expectedUser
                            || uploadedExpiry <= 0) {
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
        GatNativeChat.request(this, "", payload, (ok, message, json) -> {
            if (requestGeneration != proofPreviewGeneration
                    || !paymentImageContextCurrent(ownerOrderId, ownerUserId)
                    || !requestedKey.equals(order.proofKey))
                return;
            String encoded = ok && json != null && requestedKey.equals(json.optString(
                    StringDecoder.decodeString("")
                            .intern()))
                            ? json.optString(StringDecoder.decodeString("").intern())
                            : "";
            Utilities.globalQueue.postRunnable(() -> {
                Bitmap bitmap = decodePaymentImage(encoded);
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
                    frame.addView(preview, LayoutHelper.createFrame(-1, 420f));
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(StringDecoder.decodeString("")
                                    .intern())
                            .setView(frame)
                            .setPositiveButton(StringDecoder.decodeString("")
                                    .intern(), null)
                            .create();
                    showDialog(dialog, finished -> {
                        preview.setImageDrawable(null);
                        bitmap.recycle();
                    });
                });
            });
        });
    }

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

    @Override
    public void onResume() {
        super.onResume();
        if (qaPreview || existingOrderOnly) {
            scheduleOrderRead();
            AndroidUtilities.cancelRunOnUIThread(orderRefresh);
            orderRefresh = () -> {
                if (orderRefresh == null) return;
                scheduleOrderRead();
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

}
