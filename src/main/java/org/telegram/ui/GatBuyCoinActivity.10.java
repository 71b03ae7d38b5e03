package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.He4c3443d;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatBuyCoinActivity extends BaseFragment {
    private EditText buyAmountInput;
    private FrameLayout buyHeader;
    private FrameLayout content;
    private boolean existingOrderOnly;
    private CoinOrder order;
    private boolean qaPreview;
    private ScrollView scrollView;
    private EditText sellAmountInput;
    private boolean showingBuyDetail;
    private View statusBackground;
    private boolean submitting;
    private int mode;
    private float scaleFactor;
    private String availableAmount;
    private String selectedPayMethod;
    private String sourceOrderId;
    private String buyIdempotencyKey;
    private String buyAmount;
    private String sellAmount;
    private String sellAvailableAmount;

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

    private String payMethodLabel(String code) {
        return He4c3443d._se_v1("").intern().equals(code) ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern();
    }

    private String orderSellerName(CoinOrder value) {
        if (qaPreview) return value.nickname;
        TLRPC.User user = orderSeller(value);
        if (user != null) return UserObject.getUserName(user);
        return value.sellerUserId > 0 ? He4c3443d._se_v1("").intern() : value.nickname;
    }

    private boolean paymentImageContextCurrent(String sourceOrderId, long expectedSellerUserId) {
        return !isFinished && !isFinishing() && !isPaused()
            && getParentActivity() != null
            && currentAccount == UserConfig.selectedAccount
            && expectedSellerUserId == getUserConfig().getClientUserId()
            && order != null
            && sourceOrderId.equals(order.orderId);
    }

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
        if (source == null || source.getWidth() < 64 || source.getHeight() < 64) {
            throw new IllegalArgumentException(He4c3443d._se_v1("").intern());
        }

        Bitmap candidate = source;
        int longestSide = Math.max(source.getWidth(), source.getHeight());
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
        for (int quality = 90; quality >= 30; quality -= 10) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (!candidate.compress(Bitmap.CompressFormat.JPEG, quality, baos)) continue;
            best = baos.toByteArray();
            if (best.length <= 786432) break;
        }
        if (candidate != source) candidate.recycle();
        source.recycle();
        if (best == null || best.length == 0 || best.length > 786432) {
            throw new IllegalArgumentException(He4c3443d._se_v1("").intern());
        }
        output = best;
        MessageDigest digest = MessageDigest.getInstance(He4c3443d._se_v1("").intern());
        StringBuilder hover = new StringBuilder(64);
        for (byte value : digest.digest(output)) {
            hover.append(String.format(java.util.Locale.US, He4c3443d._se_v1("").intern(), value & 0xff));
        }
        return new PaymentProofUpload(He4c3443d._se_v1("").intern(), output, hover.toString());
    }

    private int px(float dp) {
        return Math.round(AndroidUtilities.dp(dp) * scaleFactor);
    }

    private int s(float value) { return value < 0 ? (int) value : Math.round(value * scaleFactor); }

    private void rebuild(Context context) {
        if (content == null) return;
        content.removeAllViews();
        content.setBackgroundColor(0);

        boolean showBuyHeader = !isBuyHandoffQaMode() && !isSellMode();
        boolean buyDetail = mode == 2;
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
        scrollParams.topMargin = showBuyHeader ? buyHeader.getLayoutParams().height : 0;
        scrollView.setLayoutParams(scrollParams);
        content.getLayoutParams().height = px(812);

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

    private void replaceSellProgressDotsForUnmatchedOrder(Context context) {
        float[] keyframeCenters = new float[] {104, 359, 641, 875};
        for (int i = 0; i < keyframeCenters.length; i++) {
            addSourceImage(content, context, R.drawable.im_sell_coin_s1_016, keyframeCenters[i], 1012, 44, 44, ImageView.ScaleType.FIT_CENTER);
            if (i == 0) {
                addSourceImage(content, context, R.drawable.im_sell_coin_s1_017, keyframeCenters[i] + 10, 1022, 24, 24, ImageView.ScaleType.FIT_CENTER);
            }
        }
    }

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

    private String resolveBuyAmountForSubmit() {
        persistBuyAmountInput();
        if (mode == 1) return normalizeAmountText(buyAmount);
        String value = normalizeAmountText(buyAmount);
        return value.length() > 0 ? value : normalizeAmountText(availableAmount);
    }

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

    private void returnToSellForm(Context context) {
        if (submitting) { showUserMessage(context, He4c3443d._se_v1("").intern()); return; }
        mode = 3;
        rebuild(context);
    }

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
}
