package org.telegram.ui;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.Locale;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatBuyCoinActivity extends BaseFragment {
    private int mode;
    private FrameLayout content;
    private boolean uploadingPaymentProof;
    private boolean buyReady;
    private boolean submitting;
    private boolean qaPreview;
    private String paymentProofKey;
    private EditText sellAmountInput;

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
        final boolean orderStateOnly = orderState.equals(spec.stateId) && !qaPreview && !hasMatchedSellBuyer();
        final String sellForm = StringDecoder._se_v1("").intern();
        for (GatSellCoinHandoffData.SliceSpec slice : spec.slices) {
            if (!qaPreview && orderState.equals(spec.stateId) &&
                    (slice.resId == R.drawable.im_sell_coin_s2_020 && !currentOrder(true).canConfirmReceipt ||
                            slice.resId == R.drawable.im_sell_coin_s2_021 && !currentOrder(true).canCancel)) {
                continue;
            }
            if (orderStateOnly && shouldHideForUnmatchedSellOrder(slice.resId)) {
                continue;
            }
            if (sellForm.equals(spec.stateId) && (isSellFormOptionSlice(slice.resId) ||
                    slice.resId == R.drawable.im_sell_coin_s1_008 ||
                    slice.resId == R.drawable.im_sell_coin_s1_009 ||
                    slice.resId == R.drawable.im_sell_coin_s1_028 ||
                    slice.resId == R.drawable.im_sell_coin_s1_029)) {
                continue;
            }
            int resId = slice.resId;
            if (!qaPreview && resId == R.drawable.im_sell_coin_s2_006) {
                addOrderSellerAvatar(context, currentOrder(true));
                continue;
            }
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
            if (isSellAmountInput(textSpec)) {
                addSellAmountInput(context, textSpec);
                continue;
            }
            if (isSellLongText(textSpec)) {
                noticeHeight = addSellNoticeText(context);
                continue;
            }
            if (isSellOptionText(textSpec)) {
                continue;
            }
            if (StringDecoder._se_v1("").intern().equals(textSpec.textId) ||
                    StringDecoder._se_v1("").intern().equals(textSpec.textId) ||
                    StringDecoder._se_v1("").intern().equals(textSpec.textId)) {
                continue;
            }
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
                sellAmountInput.bringToFront();
            }
            addSellOptionControls(context);
        } else if (orderStateOnly) {
            replaceSellProgressDotsForUnmatchedOrder(context);
        }
        if (!qaPreview && orderState.equals(spec.stateId) && hasMatchedSellBuyer()) {
            TextView proof = text(context, StringDecoder._se_v1("").intern(), 11, 0xff001dba, true);
            proof.setGravity(Gravity.CENTER);
            proof.setBackground(roundRect(0xffefefef, 4f, 0xff9ccbec, 1f));
            proof.setOnClickListener(v -> viewPaymentProof(context));
            addSourceRect(content, proof, 736f, 1208f, 199f, 189f);
        }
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
        if (noticeHeight > 0) {
            expandNoticeSection(AndroidUtilities.dp(sourceSize(1595f)), noticeHeight);
        }
    }
    private int buyerIconForPayMethod(String payMethod) {
        return StringDecoder._se_v1("").intern().equals(payMethod)
                ? R.drawable.im_buy_coin_alipay_icon
                : R.drawable.im_buy_coin_buyer_wechat;
    }
    private boolean canCancelSellOrder(CoinOrder order) {
        return order.canCancel &&
                !isCoinPaymentSubmitted(order) &&
                !StringDecoder._se_v1("").intern().equals(order.status) &&
                !StringDecoder._se_v1("").intern().equals(order.status) &&
                !StringDecoder._se_v1("").intern().equals(order.status);
    }
    private void cancelCoinOrder(Context context) {
        if (submitting) {
            return;
        }
        final boolean sellAction = isSellMode();
        if (sellAction && !canCancelSellOrder(currentOrder(true))) {
            return;
        }
        submitting = true;
        final String orderIdForCounter = currentOrder(sellAction).orderId;
        final long uidForCounter = getUserConfig().getClientUserId();
        JSONObject args = new JSONObject();
        try {
            args.put(StringDecoder._se_v1("").intern(), currentOrder(sellAction).orderId);
            args.put(StringDecoder._se_v1("").intern(), sellAction ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        } catch (Exception ignored) {
        }
        GatProtocolRepository.BizRawCallback callback = (ok, error, data) -> {
            submitting = false;
            if (!ok) {
                showModal("", error != null && error.length() > 0 ? GatUserMessage.forDisplay(error, "") : "");
                return;
            }
            if (sellAction) {
                GatExchangeUnread.forAccount(currentAccount).afterTerminalOrder(
                        uidForCounter, orderIdForCounter,
                        data == null ? null : data.optJSONObject(""));
            }
            applyCoinOrder(data != null ? data.optJSONObject("") : null, sellAction);
            GatExchangeHallActivity.requestRefreshAfterCoinOrderChanged(3);
            rebuild(context);
        };
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), args, callback);
    }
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
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(Intent.createChooser(intent, StringDecoder._se_v1("").intern()), 3701);
        } catch (Exception e) {
            showUserMessage(context, StringDecoder._se_v1("").intern());
        }
    }
    private int completedProgressSteps(CoinOrder order) {
        if (order == null) {
            return 1;
        }
        if (order.sourceType.startsWith(StringDecoder._se_v1("").intern())) {
            return order.progressStep;
        }
        String status = order.status == null ? "" : order.status.trim().toLowerCase(Locale.US);
        if (StringDecoder._se_v1("").intern().equals(status) || StringDecoder._se_v1("").intern().equals(status)) {
            return 4;
        }
        if (StringDecoder._se_v1("").intern().equals(status) || StringDecoder._se_v1("").intern().equals(status) ||
                StringDecoder._se_v1("").intern().equals(status) || StringDecoder._se_v1("").intern().equals(status)) {
            return 3;
        }
        return order.buyerUserId > 0L && order.sellerUserId > 0L && order.buyerUserId != order.sellerUserId ? 2 : 1;
    }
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
        GatNativeChat.request(this, "", args, callback);
    }
}
