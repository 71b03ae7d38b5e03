package org.telegram.ui;

import android.widget.FrameLayout;
import android.widget.NumberPicker;

import apkmanager.stringen.v1.StringDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatPaymentActivity extends BaseFragment {
    private int currentState;
    private FrameLayout content;
    private FrameLayout menuOverlay;
    private boolean menuVisible;
    private boolean paymentHomeMode;
    private boolean paymentHomeLoaded;
    private boolean paymentHomeLoading;
    private boolean paymentHomeQa;
    private int paymentHomeRequestGeneration;
    private Runnable paymentHomeTimeout;
    private boolean exchangeLoaded;
    private int serviceSettingsGeneration;
    private boolean serviceSettingsSaving;
    private int paymentReadGeneration;
    private boolean paymentReadAcknowledging;
    private boolean paymentRecordDeleting;
    private boolean strictHandoffPreview;
    private boolean paymentPageResumed;
    private BillRow[] loadedBillRows;
    private String loadedBillType;
    private Runnable paymentReadTimeout;
    private GatPaymentMessageSummary entryPaymentSummary;
    private Utilities.Callback<JSONObject> paymentSummaryListener;
    private final GatRecordClearController recordClearController;

    private static class PaymentRecord {
        final String recordId;
        final String type;
        final String title;
        final String detailLabel;
        final String amount;
        final String desc;
        final String time;
        final String iconKey;
        final int smallIconRes;
        final int iconRes;
        final int iconWidthDp;
        final int iconHeightDp;
        final int direction;
        String exchangeOrderId;
        String exchangePayMethod;
        String exchangeSide;

        PaymentRecord(String recordId, String type, String title, String detail, String amount, String desc, String iconKey, int direction) {
            this(recordId, type, title, detail, amount, desc, iconKey, direction, "");
        }

        PaymentRecord(String recordId, String type, String title, String detail, String amount, String desc, String iconKey, int direction, String time) {
            this.recordId = recordId;
            this.type = type;
            this.title = GatPaymentMessageSummary.localizeTitle(type, title);
            detailLabel = GatPaymentMessageSummary.localizeProductName(detail);
            this.amount = amount;
            this.desc = GatPaymentMessageSummary.localizeProductName(desc);
            this.iconKey = iconKey;
            smallIconRes = smallIconForKey(iconKey);
            iconRes = largeIconForKey(iconKey);
            iconWidthDp = widthForKey(iconKey);
            iconHeightDp = heightForKey(iconKey);
            this.direction = direction;
            this.time = time;
        }

        private static int smallIconForKey(String key) {
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_red_packet_small;
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_wallet_small;
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_points_small;
            if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_shop_small;
            return largeIconForKey(key);
        }
        private static int largeIconForKey(String key) {
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_withdraw_icon;
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_platform_icon;
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_wallet_icon;
            if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_ycb_icon;
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_transfer_icon;
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_red_packet_icon;
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_points_icon;
            if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_shop_icon;
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_exchange_icon;
            return R.drawable.im_payment_recharge_icon;
        }
        private static int widthForKey(String key) {
            if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) return 39;
            if (StringDecoder._se_v1("").intern().equals(key)) return 36;
            if (StringDecoder._se_v1("").intern().equals(key)) return 34;
            if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) return 30;
            if (StringDecoder._se_v1("").intern().equals(key)) return 29;
            if (StringDecoder._se_v1("").intern().equals(key)) return 26;
            if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) return 24;
            if (StringDecoder._se_v1("").intern().equals(key)) return 22;
            return 30;
        }
        private static int heightForKey(String key) {
            if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) return 42;
            if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) return 29;
            return 30;
        }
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

    private static class BillDateSelector {
        final NumberPicker yearPicker;
        final NumberPicker monthPicker;
        final NumberPicker dayPicker;

        BillDateSelector(NumberPicker yearPicker, NumberPicker monthPicker, NumberPicker dayPicker) {
            this.yearPicker = yearPicker;
            this.monthPicker = monthPicker;
            this.dayPicker = dayPicker;
        }
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        if (menuVisible && !strictHandoffPreview && menuOverlay != null) {
            if (invoked) {
                setMenuVisible(menuOverlay.getContext(), false);
            }
            return false;
        }
        return super.onBackPressed(invoked);
    }

    @Override
    public void onFragmentDestroy() {
        paymentPageResumed = false;
        paymentReadGeneration++;
        AndroidUtilities.cancelRunOnUIThread(paymentReadTimeout);
        paymentSummaryListener = null;
        serviceSettingsGeneration++;
        finishSavingServiceSettings();
        paymentHomeRequestGeneration++;
        invalidateExchangeBills();
        if (paymentHomeTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(paymentHomeTimeout);
            paymentHomeTimeout = null;
        }
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        paymentPageResumed = false;
        paymentReadGeneration++;
        paymentReadAcknowledging = false;
        AndroidUtilities.cancelRunOnUIThread(paymentReadTimeout);
        paymentHomeRequestGeneration++;
        paymentHomeLoading = false;
        AndroidUtilities.cancelRunOnUIThread(paymentHomeTimeout);
        invalidateExchangeBills();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paymentPageResumed = true;
        if (recordClearController.consumeRefresh() && content != null && !paymentHomeMode) {
            loadedBillRows = new BillRow[0];
            loadBillRows(content.getContext(), billTypeForMode(), true, null);
        }
        if (paymentHomeMode && !paymentHomeQa && content != null && !paymentHomeLoading && !serviceSettingsSaving && !paymentRecordDeleting) {
            paymentHomeLoaded = false;
            loadPaymentHome(content.getContext());
        }
        if (paymentHomeMode && currentState == 4 && !paymentHomeQa && content != null) {
            loadExchangeBills(content.getContext());
        }
        if (content != null) {
            content.postOnAnimation(this::acknowledgeVisiblePaymentMessages);
        }
    }

    GatPaymentActivity setBillRowsForQa(JSONArray rows) {
        strictHandoffPreview = true;
        loadedBillType = billTypeForMode();
        loadedBillRows = parseBillRows(rows, new BillRow[0]);
        return this;
    }

    GatPaymentActivity setEntrySummary(GatPaymentMessageSummary summary) {
        entryPaymentSummary = summary;
        selectInitialPaymentTab(summary);
        return this;
    }

    GatPaymentActivity setExchangeBillsForQa(JSONArray rows) {
        if (!BuildVars.DEBUG_VERSION) throw new IllegalStateException(StringDecoder._se_v1("").intern());
        paymentHomeQa = true;
        applyExchangeBills(rows);
        exchangeLoaded = true;
        return this;
    }

    void setPaymentHomeForQa(org.json.JSONObject paymentHome) {
        paymentHomeQa = true;
        applyPaymentHome(paymentHome);
        paymentHomeLoaded = true;
    }

    GatPaymentActivity setPaymentSummaryListener(Utilities.Callback<JSONObject> listener) {
        paymentSummaryListener = listener;
        return this;
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

}
