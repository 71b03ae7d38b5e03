package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatPaymentActivity extends BaseFragment {
    private final GatProtocolRepository protocolRepository;
    private final GatRecordClearController recordClearController;
    private FrameLayout content;
    private FrameLayout menuOverlay;
    private int initialMode;
    private boolean menuVisible;
    private boolean paymentHomeMode;
    private boolean paymentHomeQa;
    private int currentState;
    private PaymentRecord[] walletRecords;
    private PaymentRecord[] redPointsRecords;
    private PaymentRecord[] exchangeRecords;
    private boolean exchangeLoaded;
    private boolean paymentHomeLoaded;
    private boolean paymentHomeLoading;
    private String exchangeError;
    private String paymentHomeError;
    private boolean billRecordsLoading;
    private BillRow[] loadedBillRows;
    private boolean serviceStopped;
    private boolean noDisturb;
    private boolean strictHandoffPreview;

    private void buildPaymentHome(Context ctx) {
        int contentY = paymentHeaderTopPx() + paymentHomeHeaderHeightPx();
        int[] tabStates = new int[] { 1, 4, 2 };
        String[] labels = {
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()
        };
        for (int i = 0; i < tabStates.length; i++) {
            int state = tabStates[i];
            boolean active = currentState == state;
            TextView tab = text(ctx, labels[i], 16, active ? 0xFFFFFFFF : 0xFF0067AB, true);
            tab.setGravity(Gravity.CENTER);
            tab.setBackgroundResource(active
                    ? R.drawable.im_payment_home_tab_selected
                    : R.drawable.im_payment_home_tab_normal);
            tab.setPadding(0, 0, 0, 0);
            tab.setSingleLine(true);
            tab.setSelected(active);
            tab.setOnClickListener(v -> switchState(ctx, state));
            addSourceRect(content, tab, 75 + i * 357, contentY + 25, 262f, 89f);
        }

        boolean isExchange = currentState == 4;
        PaymentRecord[] records = isExchange ? exchangeRecords
                : (currentState == 1 ? walletRecords : redPointsRecords);
        String error = isExchange ? exchangeError : paymentHomeError;
        boolean loaded = isExchange ? exchangeLoaded : paymentHomeLoaded;

        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        content.addView(scroll, LayoutHelper.createFrame(-1, -1f, Gravity.TOP,
                0f,
                s(p(contentY + 146)),
                0f,
                s(p(148f))));
        FrameLayout list = new FrameLayout(ctx);
        scroll.addView(list, LayoutHelper.createScroll(-1, -2, Gravity.TOP));

        int y = 0;
        if (records.length == 0) {
            String emptyText;
            if (!TextUtils.isEmpty(error)) {
                emptyText = GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern())
                        + StringDecoder._se_v1("").intern();
            } else if (!loaded) {
                emptyText = StringDecoder._se_v1("").intern();
            } else {
                emptyText = StringDecoder._se_v1("").intern();
            }
            TextView empty = text(ctx, emptyText, 14, 0xFF666666, false);
            empty.setGravity(Gravity.CENTER);
            empty.setOnClickListener(v -> {
                if (isExchange) {
                    loadExchangeBills(ctx);
                } else if (!paymentHomeLoading) {
                    paymentHomeLoaded = false;
                    paymentHomeError = "";
                    loadPaymentHome(ctx);
                    rebuild(ctx);
                }
            });
            addSourceRect(list, empty, 27f, 0, 1069f, 240f);
        } else {
            if (!TextUtils.isEmpty(error)) {
                TextView retry = text(ctx, StringDecoder._se_v1("").intern(), 12, 0xFF666666, false);
                retry.setOnClickListener(v -> {
                    if (isExchange) {
                        loadExchangeBills(ctx);
                    } else {
                        loadPaymentHome(ctx);
                    }
                });
                addSourceRect(list, retry, 27f, 0, 1069f, 80f);
                y += 90;
            }
            for (PaymentRecord record : records) {
                addRecordCard(ctx, list, y, record);
                y += 380;
            }
        }

        FrameLayout myBill = new FrameLayout(ctx);
        content.addView(myBill, LayoutHelper.createFrame(-1,
                s(p(148f)), Gravity.BOTTOM));
        addMyBillButton(ctx, myBill, 24);
    }

    private void buildStrictHandoffPage(Context ctx) {
        GatPaymentHandoffData.StateSpec state = GatPaymentHandoffData.forMode(initialMode);
        if (state == null) {
            strictHandoffPreview = false;
            rebuild(ctx);
            return;
        }

        for (GatPaymentHandoffData.SliceSpec slice : state.slices) {
            if (StringDecoder._se_v1("").intern().equals(slice.role)) {
                continue;
            }
            ImageView image = cutImage(ctx, slice.resId, ImageView.ScaleType.FIT_XY);
            addSourceRect(content, image, slice.xPx, slice.yPx, slice.wPx, slice.hPx);
        }
        for (GatPaymentHandoffData.TextSpec textSpec : state.texts) {
            TextView tv = text(ctx, textSpec.value, textSpec.sizeSp, textSpec.color, textSpec.bold);
            tv.setGravity(textSpec.gravity);
            tv.setSingleLine(true);
            tv.setIncludeFontPadding(false);
            addStrictTextRect(content, tv, textSpec);
        }
        addStrictPreviewHotZones(ctx, state);
    }

    private void buildTopBar(Context ctx, boolean lightMode) {
        int top = paymentHeaderTopPx();
        int headerH = paymentHomeMode ? paymentHomeHeaderHeightPx()
                : (lightMode ? 168 : 170);
        int statusExtraY = paymentHomeMode ? (lightMode ? 8 : 4) : 0;
        if (lightMode) {
            ImageView header = cutImage(ctx, R.drawable.im_payment_header_gradient, ImageView.ScaleType.FIT_XY);
            addSourceRect(content, header, 0, 0, 1125, top + headerH);
        } else {
            View topBg = new View(ctx);
            topBg.setBackgroundColor(0xFFFFFFFF);
            addSourceRect(content, topBg, 0, 0, 1125, top);
            View headerBg = new View(ctx);
            headerBg.setBackgroundColor(0xFFFFFFFF);
            addSourceRect(content, headerBg, 0, top, 1125, headerH);
            addSourceDivider(ctx, top, 0xFF777777);
            addSourceDivider(ctx, top + headerH - 3, 0xFF8A8A8A);
        }

        int backY = lightMode ? top + 50 : top + 58;
        if (paymentHomeMode) {
            backY = top + (headerH - 52) / 2 - statusExtraY * 3;
        }
        ImageView back = cutImage(ctx, lightMode ? R.drawable.im_payment_back_light : R.drawable.im_payment_arrow_right,
                ImageView.ScaleType.FIT_CENTER);
        if (!lightMode) {
            back.setRotation(180f);
        }
        addSourceRect(content, back, 52, backY, 42, 52);
        View backTouch = new View(ctx);
        backTouch.setClickable(true);
        backTouch.setContentDescription(StringDecoder._se_v1("").intern());
        backTouch.setOnClickListener(v -> finishFragment());
        addSourceRect(content, backTouch, 0, top, 150, headerH);
        if (paymentHomeMode) {
            extendHeaderHitAreaToSafeTop(backTouch);
        }

        int titleSize = lightMode ? 20 : 16;
        int titleColor = lightMode ? 0xFFFFFFFF : 0xFF000000;
        TextView title = text(ctx, StringDecoder._se_v1("").intern(), titleSize, titleColor, true);
        title.setGravity(Gravity.CENTER);
        if (lightMode) {
            title.setShadowLayer(px(2), 0, px(1), 0x99000000);
        }
        if (paymentHomeMode) {
            title.setTranslationY(-px(statusExtraY + (lightMode && headerH == 72 ? 2 : 0)));
        }
        addSourceRect(content, title, 0, top, 1125, headerH);
        if (paymentHomeMode && lightMode) {
            title.setIncludeFontPadding(true);
            // Grow the title to its measured height while keeping it vertically centered.
            title.measure(View.MeasureSpec.makeMeasureSpec(AndroidUtilities.displaySize.x,
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            FrameLayout.LayoutParams titleParams =
                    (FrameLayout.LayoutParams) title.getLayoutParams();
            int desiredHeight = Math.max(titleParams.height,
                    title.getMeasuredHeight() + px(4));
            titleParams.topMargin -= (desiredHeight - titleParams.height) / 2;
            titleParams.height = desiredHeight;
        }

        int menuY = lightMode ? top + 76 : top + 84;
        if (paymentHomeMode) {
            menuY = top + (headerH - 16) / 2 - statusExtraY * 3;
        }
        int dotColor = lightMode ? 0xFFFFFFFF : 0xFF000000;
        addHeaderDot(ctx, 985, menuY, dotColor);
        addHeaderDot(ctx, 1007, menuY, dotColor);
        addHeaderDot(ctx, 1028, menuY, dotColor);

        View menuTouch = new View(ctx);
        menuTouch.setClickable(true);
        menuTouch.setContentDescription(StringDecoder._se_v1("").intern());
        menuTouch.setOnClickListener(v -> setMenuVisible(ctx, !menuVisible));
        addSourceRect(content, menuTouch, 930, top, 175, headerH);
        if (paymentHomeMode) {
            extendHeaderHitAreaToSafeTop(menuTouch);
        }
    }

    private void buildTopMenu(Context ctx) {
        int menuTop = paymentHomeMode
                ? paymentHeaderTopPx() + paymentHomeHeaderHeightPx() - 274
                : 0;
        ImageView pointer = cutImage(ctx, R.drawable.im_payment_menu_pointer, ImageView.ScaleType.FIT_XY);
        addSourceRect(menuOverlay, pointer, 981, 313 + menuTop, 53, 46);
        ImageView panel = cutImage(ctx, R.drawable.im_payment_menu_panel, ImageView.ScaleType.FIT_XY);
        addSourceRect(menuOverlay, panel, 587, 354 + menuTop, 490, 378);

        addMenuRow(ctx, 600, 381 + menuTop, StringDecoder._se_v1("").intern(), serviceStopped, true,
                () -> saveServiceSettings(ctx, !serviceStopped, noDisturb));
        addMenuRow(ctx, 600, 494 + menuTop, StringDecoder._se_v1("").intern(), noDisturb, true,
                () -> saveServiceSettings(ctx, serviceStopped, !noDisturb));
        addMenuRow(ctx, 600, 606 + menuTop, StringDecoder._se_v1("").intern(), false, false,
                () -> clearPaymentRecords(ctx));
    }

    /**
     * Returns the bill's cancellation reason only when its reason key is one of the
     * recognized keys; otherwise returns an empty string.
     */
    static String cancellationReason(JSONObject bill) {
        if (bill == null) {
            return "";
        }
        String reasonField = StringDecoder._se_v1("").intern();
        if (!(bill.opt(reasonField) instanceof String)) {
            return "";
        }
        String fallbackKey = bill.optString(StringDecoder._se_v1("").intern(), "");
        String stableKey = bill.optString(StringDecoder._se_v1("").intern(),
                fallbackKey).trim().toLowerCase(Locale.ROOT);
        if (StringDecoder._se_v1("").intern().equals(stableKey)
                || StringDecoder._se_v1("").intern().equals(stableKey)
                || StringDecoder._se_v1("").intern().equals(stableKey)
                || StringDecoder._se_v1("").intern().equals(stableKey)) {
            return bill.optString(reasonField, "").trim();
        }
        return "";
    }

    private void clearPaymentRecords(Context ctx) {
        recordClearController.show(ctx, StringDecoder._se_v1("").intern(), paymentHomeQa, () -> {
            loadedBillRows = null;
            invalidateExchangeBills();
            List<PaymentRecord> keptExchangeRecords = new ArrayList<>();
            for (PaymentRecord record : exchangeRecords) {
                if (StringDecoder._se_v1("").intern().equals(record.type)) {
                    keptExchangeRecords.add(record);
                }
            }
            exchangeRecords = keptExchangeRecords.toArray(new PaymentRecord[0]);
            paymentHomeLoaded = false;
            menuVisible = false;
            loadPaymentHome(ctx);
            if (currentState == 4) {
                loadExchangeBills(ctx);
            }
        });
    }

    private void clearBillRecords(Context ctx) {
        recordClearController.show(ctx, StringDecoder._se_v1("").intern(), paymentHomeQa, () -> {
            loadedBillRows = new BillRow[0];
            rebuild(ctx);
            loadBillRows(ctx, billTypeForMode(), true, null);
        });
    }

    private void confirmRecordDeletion(String title, String message, Runnable onConfirm) {
        if (getParentActivity() == null || onConfirm == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> onConfirm.run());
        showDialog(builder.create());
    }

    private ImageView cutImage(Context ctx, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(ctx);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    private void deleteBillRecord(Context ctx, BillRow row) {
        if (billRecordsLoading || row == null || TextUtils.isEmpty(row.recordId)) {
            return;
        }
        billRecordsLoading = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), row.recordId);
            params.put(StringDecoder._se_v1("").intern(), row.type);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (ok, error, response) -> {
            billRecordsLoading = false;
            if (!ok) {
                String message = error != null && error.length() > 0
                        ? GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern())
                        : StringDecoder._se_v1("").intern();
                showModal(StringDecoder._se_v1("").intern(), message);
                return;
            }
            List<BillRow> keptRows = new ArrayList<>();
            BillRow[] currentRows = loadedBillRows;
            if (currentRows != null) {
                for (BillRow existing : currentRows) {
                    if (!TextUtils.equals(existing.recordId, row.recordId)) {
                        keptRows.add(existing);
                    }
                }
            }
            loadedBillRows = keptRows.toArray(new BillRow[0]);
            rebuild(ctx);
        });
    }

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
}
