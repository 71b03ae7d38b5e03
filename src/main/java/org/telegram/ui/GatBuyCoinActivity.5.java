package org.telegram.ui;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatBuyCoinActivity extends BaseFragment {
    private float scaleFactor;
    private int mode;
    private String paymentQrUrl = "";
    private String paymentProofUri = "";
    private String paymentProofKey = "";
    private Bitmap paymentQrBitmap;
    private CoinOrder order;
    private boolean orderDetailLoaded;
    private boolean buyReady;
    private boolean submitting;
    private boolean uploadingPaymentProof;
    private boolean qaPreview;
    private FrameLayout content;
    private FrameLayout buyHeader;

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

    private void addView(FrameLayout parent, View child, float width, float height, float x, float y) {
        parent.addView(child, LayoutHelper.createFrame(width * scaleFactor, height * scaleFactor, Gravity.LEFT | Gravity.TOP, x * scaleFactor, y * scaleFactor, 0f, 0f));
    }

    private void applyCoinOrder(JSONObject json, boolean listRow) {
        if (json == null) return;
        CoinOrder next = currentOrder(listRow);
        // Each nested opt prefers the outer key and falls back to the inner one.
        next.orderId = opt(json, StringDecoder.decodeString("").intern(), opt(json, StringDecoder.decodeString("").intern(), next.orderId));
        next.unreadCount = Math.max(0, json.optInt(StringDecoder.decodeString("").intern()));
        next.readCursor = json.optString(StringDecoder.decodeString("").intern(), "");
        next.amount = opt(json, StringDecoder.decodeString("").intern(), next.amount);
        next.status = opt(json, StringDecoder.decodeString("").intern(), next.status);
        next.sourceType = json.optString(StringDecoder.decodeString("").intern(), "");
        next.statusLabel = json.optString(StringDecoder.decodeString("").intern(), "");
        next.progressStep = json.optInt(StringDecoder.decodeString("").intern(), 1);
        next.createdAt = opt(json, StringDecoder.decodeString("").intern(), next.createdAt);
        next.payMethod = normalizePayMethod(opt(json, StringDecoder.decodeString("").intern(), opt(json, StringDecoder.decodeString("").intern(), next.payMethod)), next.payMethod);
        String nicknameKey = StringDecoder.decodeString("").intern();
        next.nickname = opt(json, nicknameKey, next.nickname);
        next.realName = opt(json, StringDecoder.decodeString("").intern(), opt(json, StringDecoder.decodeString("").intern(), next.realName));
        next.buyerUserId = json.optLong(StringDecoder.decodeString("").intern(), next.buyerUserId);
        next.sellerUserId = json.optLong(StringDecoder.decodeString("").intern(), next.sellerUserId);
        next.sellerProfile = null;
        JSONObject sellerProfileJson = json.optJSONObject(StringDecoder.decodeString("").intern());
        if (sellerProfileJson != null && next.sellerUserId > 0 && sellerProfileJson.optLong(StringDecoder.decodeString("").intern()) == next.sellerUserId) {
            TLRPC.User user = new TLRPC.TL_user();
            user.id = next.sellerUserId;
            user.first_name = sellerProfileJson.optString(nicknameKey, StringDecoder.decodeString("").intern());
            user.access_hash = Utilities.parseLong(sellerProfileJson.optString(StringDecoder.decodeString("").intern()));
            user.deleted = sellerProfileJson.optBoolean(StringDecoder.decodeString("").intern());
            long photoId = Utilities.parseLong(sellerProfileJson.optString(StringDecoder.decodeString("").intern()));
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
        if (listRow && !canCancelSellOrder(next)) next.canCancel = false;
        if (!listRow) {
            paymentProofKey = json.optString(proofKeyField, "");
            if (!"".equals(next.status)) {
                buyReady = false;
                paymentQrBitmap = null;
                paymentQrUrl = "";
                mode = 2;
            }
        }
        order = next;
        orderDetailLoaded = true;
    }

    private void buildBuyForm(Context context, boolean hasRecord) {
        content.getLayoutParams().height = px(812f);
        addSourceImage(content, context, R.drawable.im_buy_coin_v4_body, 0f, 283f, 1125f, 2153f, ImageView.ScaleType.FIT_XY);
        buildBuyHeader(context, StringDecoder.decodeString("").intern());
        addImage(content, context, R.drawable.im_buy_coin_top_icon_default, 37.3f, 37.3f, 166f, 95.3f, ImageView.ScaleType.FIT_XY);
        addBuyPanel(context, false);
        int noticeHeight = addNoticePanel(context, false);
        addPaymentPanel(context, false);
        addBuyActionButton(context, submitting ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), R.drawable.im_buy_coin_v4_paid, 697f, 2257f, 282f, 81f, v -> createAndConfirmBuyOrder(context));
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
        expandNoticeSection(AndroidUtilities.dp(sourceSize(1401f)), noticeHeight);
        // Move every child up so the page starts below the cut-off top area.
        int shift = AndroidUtilities.dp(sourceSize(285f));
        for (int i = 0; i < content.getChildCount(); i++) ((FrameLayout.LayoutParams) content.getChildAt(i).getLayoutParams()).topMargin -= shift;
        content.getLayoutParams().height -= shift;
    }

    private void buildBuyHandoffPage(Context context) {
        GatBuyCoinHandoffData.StateSpec spec = GatBuyCoinHandoffData.forMode(mode);
        if (spec == null) {
            if (mode == 2) buildDetail(context, false);
            else buildBuyForm(context, mode == 1);
            return;
        }
        content.setBackgroundColor(-1);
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
            int shift = AndroidUtilities.dp(110.7f * scaleFactor);
            for (int i = 0; i < content.getChildCount(); i++) ((FrameLayout.LayoutParams) content.getChildAt(i).getLayoutParams()).topMargin -= shift;
            content.getLayoutParams().height -= shift;
        }
    }

}
