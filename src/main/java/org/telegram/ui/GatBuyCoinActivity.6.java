package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatBuyCoinActivity extends BaseFragment {
    private FrameLayout content;
    private boolean orderDetailLoaded;
    private boolean qaPreview;
    private EditText sellAmountInput;
    private boolean submitting;
    private float scaleFactor;
    private String sellAvailableAmount;
    private String sellDetailConfirmation;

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
        boolean buyerPaid = orderDetailLoaded && (order.canConfirmReceipt
                || StringDecoder.decodeString("").intern()
                .equals(order.status)
                || StringDecoder.decodeString("")
                .intern().equals(order.status) || completedStatus.equals(order.status));
        String cancelledStatus = StringDecoder.decodeString("").intern();
        boolean orderFinished = completedStatus.equals(order.status) || cancelledStatus.equals(order.status);
        int receiptNoticeHeight;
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
            buyerBand.getLayoutParams().height += receiptNoticeHeight;
        } else {
            addSourceImage(this.content, context, R.drawable.im_sell_detail_status_panel, 149.0F, 1195.0F, 835.0F,
                    252.0F, ImageView.ScaleType.FIT_XY);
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
        if (!orderFinished) {
            if (!isCoinPaymentSubmitted(order)) {
                FrameLayout content = this.content;
                boolean cancelEnabled = !this.submitting && canCancelSellOrder(order);
                View.OnClickListener cancelListener = v -> openSellDetailConfirmation(context, false);
                sellDetailButton(content, context, StringDecoder.decodeString("").intern(), 263.0F, 1718.0F, false,
                        cancelEnabled, cancelListener);
            }
            String submittingLabel = StringDecoder.decodeString("").intern();
            String confirmLabel = StringDecoder.decodeString("").intern();
            if (buyerPaid) {
                // shift the button down by the receipt notice height, converted to source units
                float buttonY = receiptNoticeHeight * 3.0F / (AndroidUtilities.density * scaleFactor) + 1917.0F;
                sellDetailButton(this.content, context, this.submitting ? submittingLabel : confirmLabel, 426.0F,
                        buttonY, 276, 96, R.drawable.im_sell_detail_paid_button, true,
                        !this.submitting && order.canConfirmReceipt,
                        v -> openSellDetailConfirmation(context, true));
                this.content.getLayoutParams().height += receiptNoticeHeight;
            } else {
                FrameLayout content = this.content;
                boolean submitting = this.submitting;
                sellDetailButton(content, context, submitting ? submittingLabel : confirmLabel, 634.0F, 1718.0F, true,
                        !submitting && order.canConfirmReceipt, v -> openSellDetailConfirmation(context, true));
            }
        }
        if (!sellDetailConfirmation.isEmpty()) {
            addSellDetailConfirmation(context);
        }
    }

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
}
