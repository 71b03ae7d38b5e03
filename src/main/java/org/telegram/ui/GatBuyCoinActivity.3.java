package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatBuyCoinActivity extends BaseFragment {
    private boolean buyReady;
    private FrameLayout content;
    private boolean loadingPaymentQr;
    private CoinOrder order;
    private Bitmap paymentQrBitmap;
    private BackupImageView paymentQrView;
    private boolean qaPreview;
    private EditText sellAmountInput;
    private boolean submitting;
    private String selectedPayMethod;
    private String sellAmount;
    private String sellAvailableAmount;
    private String paymentQrUrl;
    private String sellDetailConfirmation;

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

    private void addProgressPanel(Context context, boolean showOffsetPanel) {
        float topOffset = showOffsetPanel ? 296.7f : 285.0f;
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(0xFFEFFEFF, 8f, 0x00FFFFFF, 0f));
        addView(content, panel, 303.7f, showOffsetPanel ? 76.0f : 73.7f, showOffsetPanel ? 35.7f : 35.3f, topOffset);
        TextView title = text(context, StringDecoder._se_v1("").intern(), 12f, 0xFF000000, false);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(content, title, 90f, 18f, showOffsetPanel ? 43.7f : 43.3f, showOffsetPanel ? 303.7f : 292.0f);
        CoinOrder order = currentOrder(showOffsetPanel);
        addView(content, new ProgressLineView(context, completedProgressSteps(order)), 270f, 24f, showOffsetPanel ? 49f : 48f, showOffsetPanel ? 331.7f : 320.0f);
        String createdAt = qaPreview ? StringDecoder._se_v1("").intern() : order.createdAt;
        addProgressLabel(context, StringDecoder._se_v1("").intern(), createdAt, showOffsetPanel ? 42.3f : 42f, showOffsetPanel ? 324.0f : 312.3f, showOffsetPanel ? 361.0f : 347.0f);
        addProgressLabel(context, StringDecoder._se_v1("").intern(), "", showOffsetPanel ? 113.7f : 113.3f, showOffsetPanel ? 324.0f : 312.3f, 0f);
        addProgressLabel(context, showOffsetPanel ? StringDecoder._se_v1("").intern()
                                                  : StringDecoder._se_v1("").intern(), "", showOffsetPanel ? 197.3f : 202.3f, showOffsetPanel ? 324.0f : 312.3f, 0f);
        addProgressLabel(context, StringDecoder._se_v1("").intern(), "", showOffsetPanel ? 278.7f : 278.3f, showOffsetPanel ? 324.0f : 312.3f, 0f);
    }

    private void addQrCard(Context context, boolean wechatSelected, float x, float y) {
        FrameLayout card = new FrameLayout(context);
        addView(content, card, wechatSelected ? 109.333336f : 104.0f, wechatSelected ? 148.66667f : 155.66667f, x, y);
        paymentQrView = new BackupImageView(context);
        paymentQrView.getImageReceiver().setAspectFit(true);
        if (buyReady && paymentQrBitmap != null) {
            paymentQrView.setImageBitmap(paymentQrBitmap);
        } else if (buyReady && paymentQrUrl.length() > 0) {
            int size = Math.max(1, (int) (1280.0f / AndroidUtilities.density));
            paymentQrView.setImage(paymentQrUrl, size + StringDecoder._se_v1("").intern() + size, null);
        } else if (qaPreview) {
            paymentQrView.setImageResource(wechatSelected ? R.drawable.im_buy_coin_qr_wechat : R.drawable.im_buy_coin_qr_alipay);
        }
        card.addView(paymentQrView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!qaPreview && paymentQrBitmap == null && paymentQrUrl.length() == 0) {
            card.setBackground(roundRect(0xFFFFFFFF, 5f, 0xFF999999, 1f));
            TextView hint = text(context, !loadingPaymentQr && buyReady ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 11f, 0xFF001DBA, false);
            hint.setGravity(Gravity.CENTER);
            card.addView(hint, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        card.setOnClickListener(v -> loadPaymentQr(context));
    }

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

    private void addSellBalanceText(Context context, String value, float x, float y, float width, float height) {
        TextView balance = text(context, value, 12f, 0xFF000000, false);
        balance.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        balance.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        balance.setSingleLine(true);
        balance.setIncludeFontPadding(false);
        float available = balance.getPaint().measureText(value);
        float maxWidth = AndroidUtilities.dp(sourceSize(width - 8f));
        // Shrink the text so that it fits in one line
        if (available > maxWidth) {
            balance.setTextSize(TypedValue.COMPLEX_UNIT_PX, balance.getTextSize() * maxWidth / available);
        }
        addSourceRect(content, balance, x, y, width, height);
    }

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

    private void addSellDetailConfirmation(Context context) {
        boolean receiptConfirmed = StringDecoder._se_v1("").intern().equals(sellDetailConfirmation);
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

        View.OnClickListener closeListener = v -> {
            sellDetailConfirmation = "";
            rebuild(context);
        };
        sellDetailButton(layer, context, StringDecoder._se_v1("").intern(), 212, 1711 - 314, false, true, closeListener);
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
                    if (qaPreview) {
                        order.status = receiptConfirmed ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
                        order.canConfirmReceipt = false;
                        order.canCancel = false;
                        if (receiptConfirmed) order.progressStep = 4;
                        rebuild(context);
                        return;
                    }
                    if (receiptConfirmed) {
                        confirmCoinSellReceipt(context);
                    } else {
                        cancelCoinOrder(context);
                    }
                    rebuild(context);
                });
    }
}
