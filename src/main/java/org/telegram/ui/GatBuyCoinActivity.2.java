package org.telegram.ui;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatBuyCoinActivity extends BaseFragment {
    private boolean buyReady;
    private FrameLayout content;
    private CoinOrder order;
    private boolean qaPreview;
    private String availableAmount;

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

    private void addBuyStrictTextRect(FrameLayout parent, TextView view, GatBuyCoinHandoffData.TextSpec spec) {
        float padY = Math.max(spec.hPx, spec.sizeSp * 3f * 1.45f);
        float padX = Math.max(18f, spec.sizeSp * 3f * 0.45f);
        float x = spec.gravity == Gravity.CENTER ? spec.xPx - padX / 2f : spec.xPx;
        float y = spec.yPx - (padY - spec.hPx) / 2f;
        addSourceRect(parent, view, x, y, spec.wPx + padX, padY);
    }

    private void addBuyTopBar(Context context, String title, float topInset) {
        addSourceImage(content, context, R.drawable.im_buy_coin_s1_001, 0, topInset * 3f, 1125f, 166f, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_exchange_back_arrow, 17f, 20f, 20f, topInset + 19f, ImageView.ScaleType.FIT_CENTER).setOnClickListener(view -> finishFragment());
        addClickLayer(content, 0f, topInset, 64f, 56f, view -> finishFragment());
        TextView head = text(context, title, 16f, 0xffffffff, true);
        head.setGravity(Gravity.CENTER);
        head.setShadowLayer(px(1.4f), px(1f), px(1.2f), 0x99000000);
        addView(content, head, 375f, 30f, 0f, topInset + 17f);
    }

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

    private void addHotZone(Context context, float x, float y, float w, float h, View.OnClickListener listener) {
        View zone = new View(context);
        zone.setBackgroundColor(0x00000000);
        zone.setClickable(true);
        zone.setOnClickListener(listener);
        addSourceRect(content, zone, x, y, w, h);
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId, float width, float height, float x, float y, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, resId, scaleType);
        addView(parent, imageView, width, height, x, y);
        return imageView;
    }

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
        int width = notice.getLayoutParams().width - innerLp.leftMargin - innerLp.rightMargin - inner.getPaddingLeft() - inner.getPaddingRight();
        body.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // grow the box so the measured notice text fits
        int needed = body.getMeasuredHeight() + inner.getPaddingTop() + inner.getPaddingBottom();
        int extra = Math.max(0, needed - innerLp.height);
        innerLp.height += extra;
        notice.getLayoutParams().height += extra;
        return extra;
    }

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

    private void addOrderSellerName(Context context, CoinOrder current) {
        TextView sellerName = text(context, orderSellerName(current), qaPreview ? 12f : 11f, 0xff000000, false);
        sellerName.setGravity(Gravity.CENTER);
        sellerName.setIncludeFontPadding(false);
        sellerName.setMaxLines(2);
        sellerName.setEllipsize(TextUtils.TruncateAt.END);
        addView(content, sellerName, 270f, 32f, 52.5f, 179f);
    }

    private void addPaymentChip(Context context, boolean imported, float x, float y, String label, int labelColor, boolean selected) {
        addPaymentChip(context, imported, x, y, label, labelColor, selected, null);
    }

}
