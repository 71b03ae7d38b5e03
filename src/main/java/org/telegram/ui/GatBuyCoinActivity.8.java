package org.telegram.ui;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.UUID;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatBuyCoinActivity extends BaseFragment {
    private boolean qaPreview;
    private int mode;
    private String sourceOrderId;
    private String availableAmount;
    private String selectedPayMethod;
    private String selectedSellPayMethod;
    private String buyAmount;
    private String sellIdempotencyKey;
    private boolean buyReady;
    private boolean loading;
    private boolean submitting;
    private boolean userSelectedSellPayMethod;
    private String paymentProofKey;
    private String paymentProofUri;
    private FrameLayout content;
    private CoinOrder order;
    private int paymentProofGeneration;
    private boolean uploadingPaymentProof;
    private int buyMarketGeneration;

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
        submitCoinIntent(context, true, request);
    }

    private CoinOrder currentOrder(boolean sell) {
        if (order == null) {
            order = CoinOrder.defaultForMode(sell, qaPreview);
        }
        return order;
    }

    private int currentQrCodeDrawable() {
        return StringDecoder._se_v1("").intern().equals(selectedPayMethod) ? R.drawable.im_buy_coin_qr_wechat : R.drawable.im_buy_coin_qr_alipay;
    }

    private ImageView cutImage(Context context, int resource, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resource);
        imageView.setScaleType(scaleType);
        imageView.setClickable(false);
        return imageView;
    }

    private static Bitmap decodePaymentImage(String encoded) {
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
            while ((largest + options.inSampleSize - 1) / options.inSampleSize > 1280) {
                options.inSampleSize *= 2;
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        }
    }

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

    private void finishPaymentProofUpload(
            Context context, int generation, String imageKey, String errorMessage) {
        // Ignore results of uploads that were superseded by a newer one
        if (generation != paymentProofGeneration) {
            return;
        }
        uploadingPaymentProof = false;
        paymentProofKey = imageKey == null ? "" : imageKey;
        if (paymentProofKey.length() == 0) {
            paymentProofUri = "";
        }
        rebuild(context);
        if (paymentProofKey.startsWith(StringDecoder._se_v1("").intern())) {
            showPaymentProofNotice();
        } else {
            showModal(StringDecoder._se_v1("").intern(),
                    GatUserMessage.forDisplay(errorMessage, StringDecoder._se_v1("").intern()));
        }
    }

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

    private int gravityForBuyText(GatBuyCoinHandoffData.TextSpec spec) {
        return isBuyLongText(spec) ? Gravity.TOP | Gravity.LEFT : spec.gravity;
    }

    private int gravityForSellText(GatSellCoinHandoffData.TextSpec spec) {
        return isSellLongText(spec) ? Gravity.TOP | Gravity.LEFT : spec.gravity;
    }

    private boolean hasMatchedSellBuyer() {
        CoinOrder order = currentOrder(true);
        return order.buyerUserId > 0 && order.sellerUserId > 0 &&
                order.buyerUserId != order.sellerUserId &&
                order.proofKey.startsWith(StringDecoder._se_v1("").intern());
    }

    private int iconForPayMethod(String payMethod) {
        return StringDecoder._se_v1("").intern().equals(payMethod)
                ? R.drawable.im_buy_coin_alipay_icon
                : R.drawable.im_buy_coin_detail_wechat;
    }

    private boolean isBuyAmountInput(GatBuyCoinHandoffData.TextSpec spec) {
        return StringDecoder._se_v1("").intern().equals(spec.textId);
    }

    private boolean isBuyHandoffQaMode() {
        return qaPreview && mode >= 0 && mode <= 2 &&
                GatBuyCoinHandoffData.forMode(mode) != null;
    }

    private boolean isBuyLongText(GatBuyCoinHandoffData.TextSpec spec) {
        return StringDecoder._se_v1("").intern().equals(spec.textId) ||
                StringDecoder._se_v1("").intern().equals(spec.textId);
    }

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
                    loading = false;
                    if (!ok || data == null) {
                        showModal(StringDecoder._se_v1("").intern(), GatUserMessage.forDisplay(errorMessage,
                                        StringDecoder._se_v1("").intern()),
                                this::finishFragment);
                        return;
                    }
                    JSONObject existingOrder = data.optJSONObject(StringDecoder._se_v1("").intern());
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
                    if (marketOrder != null &&
                            (!sourceOrderId.isEmpty() ||
                                    marketOrder.optString(StringDecoder._se_v1("").intern()).isEmpty())) {
                        applyCoinOrder(marketOrder, false);
                        if (StringDecoder._se_v1("").intern().equals(order.status)) {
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
}
