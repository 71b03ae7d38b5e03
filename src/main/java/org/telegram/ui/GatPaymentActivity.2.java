package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONArray;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

// Payment screen; the layout helpers below place views either in scaled dp units or
// in design-sized source coordinates (1125 px wide).
public class GatPaymentActivity extends BaseFragment {

    private int initialMode = 0;

    private int currentState = 0;

    private boolean paymentHomeMode;

    private boolean paymentHomeQa;

    private boolean strictHandoffPreview;

    private FrameLayout content;

    private FrameLayout menuOverlay;

    private boolean serviceSettingsSaving;

    private boolean paymentHomeLoading;

    private static class BillRow {
        final String recordId;

        final String type;

        final int iconRes;

        final String title;

        final String time;

        final String amount;

        final String status;

        BillRow(String recordId, String type, int iconRes, String title, String time, String amount, String status) {
            this.recordId = recordId;
            this.type = type;
            this.iconRes = iconRes;
            this.title = GatPaymentMessageSummary.localizeTitle(type, title);
            this.time = time;
            this.amount = amount;
            this.status = GatPaymentMessageSummary.localizeStatus(this.title, status);
        }
    }

    private void addBillRow(final Context context, final BillRow row, int topPx) {
        FrameLayout rowLayout = new FrameLayout(context);
        rowLayout.setClickable(true);
        rowLayout.setOnClickListener(v -> openPaymentRecordDetail(context, row));
        rowLayout.setOnLongClickListener(v -> {
            Runnable deleteAction = () -> deleteBillRecord(context, row);
            confirmRecordDeletion(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), deleteAction);
            return true;
        });
        addView(content, rowLayout, 375, p(156f), 0, p(topPx));

        addImage(rowLayout, context, row.iconRes, p(72f), p(72f), p(55f), p(1f), ImageView.ScaleType.FIT_CENTER);
        TextView title = text(context, row.title, 15, 0xFF000000, true);
        title.setIncludeFontPadding(true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        addView(rowLayout, title, p(530f), p(74f), p(150f), 0);

        TextView time = text(context, row.time, 10, 0xFF000000, false);
        time.setIncludeFontPadding(true);
        time.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        time.setSingleLine(true);
        time.setEllipsize(TextUtils.TruncateAt.END);
        addView(rowLayout, time, p(620f), p(54f), p(56f), p(85f));

        TextView amount = text(context, row.amount, 12, 0xFF000000, true);
        amount.setIncludeFontPadding(true);
        amount.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        amount.setSingleLine(true);
        amount.setEllipsize(TextUtils.TruncateAt.END);
        addView(rowLayout, amount, p(330f), p(60f), p(710f), p(7f));

        TextView status = text(context, row.status, 11, 0xFFB30000, true);
        status.setIncludeFontPadding(true);
        status.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        addView(rowLayout, status, p(330f), p(60f), p(710f), p(82f));
    }

    private void addBillRows(Context context, BillRow[] rows) {
        if (rows == null || rows.length == 0) {
            TextView hidden = text(context, StringDecoder.decodeString("").intern(), 15, 0xFF777777, true);
            hidden.setGravity(Gravity.CENTER);
            addView(content, hidden, 375, p(90f), 0, p(665f));
            return;
        }
        // At most three rows are shown, separated by thin dividers
        int visible = Math.min(rows.length, 3);
        for (int i = 0; i < visible; i++) {
            addBillRow(context, rows[i], 520 + i * 180);
            if (i < visible - 1) {
                View rowDivider = new View(context);
                rowDivider.setBackgroundColor(0xFF9A9A9A);
                addView(content, rowDivider, 375, 1, 0, p(676 + i * 180));
            }
        }
    }

    private void addBillTopBar(Context context) {
        View header = new View(context);
        header.setBackgroundColor(0xFFFFFFFF);
        addView(content, header, 375, p(173f), 0, 0);
        addImage(content, context, R.drawable.im_payment_header_gradient, 375, p(168f), 0, p(173f), ImageView.ScaleType.FIT_XY);

        ImageView back = addImage(content, context, R.drawable.im_payment_back_light, p(42f), p(52f), p(59f), p(231f), ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());

        TextView title = text(context, StringDecoder.decodeString("").intern(), 15, 0xFFFFFFFF, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(px(1), 0f, px(1), 0x99000000);
        addView(content, title, 375, p(80f), 0, p(216f));
    }

    private void addDeleteHint(final Context context) {
        FrameLayout deleteHint = new FrameLayout(context);
        final PaymentRecord firstDeletableRecord = firstDeletablePointOrderRecord();
        deleteHint.setClickable(true);
        deleteHint.setOnClickListener(v -> showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()));
        deleteHint.setOnLongClickListener(v -> {
            deletePaymentRecord(context, firstDeletableRecord);
            return true;
        });
        addSourceRect(content, deleteHint, 475f, 1083f, 185f, 91f);
        deleteHint.addView(cutImage(context, R.drawable.im_payment_delete_button_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, -1f));
        deleteHint.addView(cutImage(context, R.drawable.im_payment_delete_icon, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(15), s(15), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(8), 0f, 0f, 0f));
        TextView hint = text(context, StringDecoder.decodeString("").intern(), 12, 0xFF000000, true);
        hint.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        deleteHint.addView(hint, LayoutHelper.createFrame(s(32), -1f, Gravity.LEFT | Gravity.TOP, s(25), 0f, 0f, 0f));

        TextView hidden = text(context, StringDecoder.decodeString("").intern(), 12, 0xFF000000, true);
        hidden.setGravity(Gravity.CENTER);
        addSourceRect(content, hidden, 0f, 1188f, 1125f, 82f);
    }

    private void addDivider(Context context, int top, int color) {
        View divider = new View(context);
        divider.setBackgroundColor(color);
        addView(content, divider, 375, 1, 0, top);
    }

    private View addHeaderDot(Context context, int leftPx, int topPx, int color) {
        View dot = new View(context);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        dot.setBackground(drawable);
        addSourceRect(content, dot, leftPx, topPx, 15f, 16f);
        return dot;
    }

    private ImageView addImage(FrameLayout parent, Context context, int drawableRes, int width, int height, int left, int top, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, drawableRes, scaleType);
        addView(parent, imageView, width, height, left, top);
        return imageView;
    }

    private void addMenuRow(Context context, int leftPx, int topPx, String labelText, boolean enabled, boolean hasSwitch, Runnable action) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setOnClickListener(v -> {
            action.run();
        });
        addSourceRect(menuOverlay, row, leftPx, topPx, 448f, 95f);
        row.addView(cutImage(context, R.drawable.im_payment_menu_row_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, -1f));

        TextView label = text(context, labelText, 16, 0xFF000000, true);
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        int labelLeft = StringDecoder.decodeString("").intern().equals(labelText) ? 10 : 18;
        row.addView(label, LayoutHelper.createFrame(s(82), -1f, Gravity.LEFT | Gravity.TOP, s(labelLeft), 0f, 0f, 0f));

        if (hasSwitch) {
            row.setEnabled(!serviceSettingsSaving && !paymentHomeLoading);
            row.setContentDescription(labelText + (enabled ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()));
            FrameLayout switchView = new FrameLayout(context);
            row.addView(switchView, LayoutHelper.createFrame(s(43), s(18), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0f, 0f, s(9), 0f));
            switchView.addView(cutImage(context, enabled ? R.drawable.im_payment_switch_on : R.drawable.im_payment_switch_off, ImageView.ScaleType.FIT_CENTER),
                    LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, -1f));
            switchView.addView(cutImage(context, enabled ? R.drawable.im_payment_switch_knob_on : R.drawable.im_payment_switch_knob_off, ImageView.ScaleType.FIT_CENTER),
                    LayoutHelper.createFrame(s(11), s(11), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(enabled ? 25 : 7), 0f, 0f, 0f));
        } else {
            row.addView(cutImage(context, R.drawable.im_payment_arrow_right, ImageView.ScaleType.FIT_CENTER),
                    LayoutHelper.createFrame(s(13), s(17), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0f, 0f, s(23), 0f));
        }
    }

    private void addMyBillButton(Context context) {
        addMyBillButton(context, content, 2255);
    }

    private void addMyBillButton(Context context, FrameLayout parent, int top) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        boolean openMyOrders = paymentHomeMode && currentState == 4;
        boolean openMyPoints = paymentHomeMode && currentState == 2;
        button.setOnClickListener(v -> {
            BaseFragment next;
            if (openMyOrders) {
                next = new GatExchangeHallActivity().setInitialMyOrders();
            } else if (openMyPoints) {
                next = new GatPointsActivity();
            } else {
                next = new GatPaymentActivity(20);
            }
            if (openMyOrders && paymentHomeQa) {
                ((GatExchangeHallActivity) next).setInitialModeForQa(1);
            }
            next.setCurrentAccount(currentAccount);
            presentFragment(next);
        });
        addSourceRect(parent, button, 0f, top, 288f, 100f);
        button.setBackground(roundRect(0xFFE6F6FF, 5, 0xFF438FC5));
        TextView text = text(context, StringDecoder.decodeString("").intern(), 16, 0xFF1676B6, true);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        button.addView(text, LayoutHelper.createFrame(s(74), -1f, Gravity.LEFT | Gravity.TOP, s(5), 0f, 0f, 0f));
        ImageView arrow = cutImage(context, R.drawable.im_payment_arrow_right, ImageView.ScaleType.FIT_CENTER);
        arrow.setColorFilter(0xFF1676B6);
        button.addView(arrow, LayoutHelper.createFrame(s(14), s(18), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0f, 0f, s(3), 0f));
    }

    private void addRecordCard(Context context, int top, PaymentRecord record) {
        addRecordCard(context, content, top, record);
    }

    private void addRecordCard(Context context, FrameLayout parent, int top, final PaymentRecord record) {
        FrameLayout card = new FrameLayout(context);

        View.OnLongClickListener deleteClick = StringDecoder.decodeString("").intern().equals(record.type) ? null : v -> {
            Runnable deleteAction = () -> deletePaymentRecord(context, record);
            confirmRecordDeletion(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), deleteAction);
            return true;
        };
        card.setOnLongClickListener(deleteClick);
        addSourceRect(parent, card, 27f, top, 1069f, 356f);
        card.addView(cutImage(context, R.drawable.im_payment_card_outer, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, -1f));
        addSourceRect(card, cutImage(context, record.smallIconRes, ImageView.ScaleType.FIT_CENTER), 47f, 15f, 42f, 36f);

        TextView typeTitle = text(context, record.title, 12, 0xFF000000, true);
        typeTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        typeTitle.setSingleLine(true);
        typeTitle.setEllipsize(TextUtils.TruncateAt.END);
        addSourceRect(card, typeTitle, 92f, 5f, 500f, 60f);
        addSourceRect(card, cutImage(context, R.drawable.im_payment_card_inner, ImageView.ScaleType.FIT_XY), 23f, 58f, 1028f, 284f);

        FrameLayout detail = detailButton(context, record.detailLabel);
        detail.setOnLongClickListener(deleteClick);
        detail.setOnClickListener(v -> openPaymentRecordDetail(context, record));
        addSourceRect(card, detail, 838f, 67f, 194f, 62f);

        // Icon is centered horizontally around source x 521
        int iconWidth = record.iconWidthDp * 3;
        int iconHeight = record.iconHeightDp * 3;
        int iconLeft = 521 - iconWidth / 2;
        addSourceRect(card, cutImage(context, record.iconRes, ImageView.ScaleType.FIT_CENTER), iconLeft, 69f, iconWidth, iconHeight);

        if (record.amount.length() > 0) {
            TextView amount = text(context, formatPaymentAmount(record), 24, 0xFF000000, true);
            amount.setGravity(Gravity.CENTER);
            amount.setSingleLine(true);
            addSourceRect(card, amount, 190f, 150f, 689f, 120f);
        }
        TextView desc = text(context, record.desc, 12, 0xFF414141, false);
        desc.setGravity(Gravity.CENTER);
        desc.setSingleLine(true);
        desc.setEllipsize(TextUtils.TruncateAt.END);
        addSourceRect(card, desc, 170f, TextUtils.isEmpty(record.time) ? 260f : 238f, 729f, TextUtils.isEmpty(record.time) ? 70f : 52f);
        if (!TextUtils.isEmpty(record.time)) {
            TextView time = text(context, record.time, 10, 0xFF666666, false);
            time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            time.setSingleLine(true);
            addSourceRect(card, time, 500f, 294f, 520f, 36f);
        }
    }

    private void addSourceDivider(Context context, int top, int color) {
        View divider = new View(context);
        divider.setBackgroundColor(color);
        addSourceRect(content, divider, 0f, top, 1125f, 3f);
    }

    private void addSourceRect(FrameLayout parent, View child, float left, float top, float width, float height) {
        parent.addView(child, LayoutHelper.createFrame(sourceSize(width), sourceSize(height),
                Gravity.LEFT | Gravity.TOP, sourceSize(left), sourceSize(top), 0f, 0f));
    }

    private void addStrictPreviewHotZones(Context context, GatPaymentHandoffData.StateSpec spec) {
        View back = new View(context);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        addSourceRect(content, back, 0f, 120f, 140f, 140f);

        View state = new View(context);
        state.setClickable(true);
        state.setOnClickListener(v -> {
            if (!StringDecoder.decodeString("").intern().equals(spec.stateId)) {
                initialMode = 4;
                strictHandoffPreview = true;
                setInitialMode(4);
                strictHandoffPreview = true;
                rebuild(context);
            }
        });
        addSourceRect(content, state, 930f, 135f, 170f, 150f);
    }

    private void addStrictTextRect(FrameLayout parent, TextView view, GatPaymentHandoffData.TextSpec spec) {
        // Enlarge the text box so the glyphs fit, keeping it centered on the original rect
        float sourceH = Math.max(spec.hPx, spec.sizeSp * 3f * 1.45f);
        float sourceXPad = Math.max(18f, spec.sizeSp * 3f * 0.45f);
        float sourceX = spec.gravity == Gravity.CENTER ? spec.xPx - sourceXPad / 2f : spec.xPx;
        float sourceY = spec.yPx - (sourceH - spec.hPx) / 2f;
        addSourceRect(parent, view, sourceX, sourceY, spec.wPx + sourceXPad, sourceH);
    }

    private void addToCard(FrameLayout parent, View child, int width, int height, int left, int top) {
        parent.addView(child, LayoutHelper.createFrame(s(width), s(height), Gravity.LEFT | Gravity.TOP,
                s(left), s(top), 0f, 0f));
    }

    private void addView(FrameLayout parent, View child, int width, int height, int left, int top) {
        parent.addView(child, LayoutHelper.createFrame(s(width), s(height), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0f, 0f));
    }

    private void applyExchangeBills(JSONArray exchangeCurrentBills) {
        applyExchangeBills(exchangeCurrentBills, new JSONArray());
    }
}
