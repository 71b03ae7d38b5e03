package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatPaymentActivity extends BaseFragment {

    private static class BillRow {
        final String recordId;
        final String type;
        final int iconRes;
        final String title;
        final String time;
        final String amount;
        final String status;

        BillRow(String recordId, String type, int iconRes, String rawTitle, String time, String amount, String rawStatus) {
            this.recordId = recordId;
            this.type = type;
            this.iconRes = iconRes;
            this.title = GatPaymentMessageSummary.localizeTitle(type, rawTitle);
            this.time = time;
            this.amount = amount;
            this.status = GatPaymentMessageSummary.localizeStatus(title, rawStatus);
        }
    }

    private int currentState;
    private int billDetailMode;

    private FrameLayout content;
    private PaymentRecord[] pointsOrderRecords;
    private PaymentRecord[] rechargeWithdrawRecords;
    private PaymentRecord[] redPointsRecords;
    private boolean billFilterDropdownVisible;
    private BillRow[] loadedBillRows;
    private String loadedBillType;

    private void buildBillDetailPage(Context context) {
        addBillTopBar(context);
        addBillFilterBar(context);
        BillRow[] rows = billRowsForMode();
        addBillRows(context, rows);
        if (rows.length > 0) {
            addBillBottomClearButtonIfNeeded(context);
        }
        if (billFilterDropdownVisible) {
            addBillDropdownDismissLayer(context);
            addBillFilterDropdown(context);
        }
    }

    private void buildDefaultState(Context context) {
        PaymentRecord[] records = pointsOrderRecords();
        int[] tops = new int[] { 313, 703 };
        for (int i = 0; i < records.length && i < tops.length; i++) {
            addRecordCard(context, tops[i], records[i]);
        }
        addDeleteHint(context);
        addMyBillButton(context);
    }

    private void buildListState(Context context) {
        PaymentRecord[] records = currentState == 1 ? walletBillRecords() : currentState == 2 ? redPointsRecords() : rechargeWithdrawRecords();
        int[] tops = currentState == 2 ? new int[] { 315, 692, 1083, 1487 } : new int[] { 315, 692, 1083, 1488, 1878 };
        for (int i = 0; i < records.length && i < tops.length; i++) {
            addRecordCard(context, tops[i], records[i]);
        }
        if (currentState == 2) {
            TextView empty = text(context, StringDecoder.decodeString("").intern(), 12, 0xff414141, false);
            empty.setGravity(Gravity.CENTER);
            addSourceRect(content, empty, 0, 1848, 1125, 70);
        }
        addMyBillButton(context);
    }

    private BillRow[] billRowsForMode() {
        String billType = billTypeForMode();
        // Rows already loaded for the same bill type are reused.
        if (loadedBillRows != null && billType.equals(loadedBillType)) {
            return loadedBillRows;
        }
        String time = StringDecoder.decodeString("").intern();
        switch (billDetailMode) {
            case 21:
                return repeatedRows(StringDecoder.decodeString("").intern(), R.drawable.im_payment_recharge_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 3);
            case 22:
                return repeatedRows(StringDecoder.decodeString("").intern(), R.drawable.im_payment_withdraw_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 3);
            case 26:
                return new BillRow[] {
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_transfer_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()),
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_transfer_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern())
                };
            case 24:
                return repeatedRows(StringDecoder.decodeString("").intern(), R.drawable.im_payment_wallet_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 3);
            case 28:
                return repeatedRows(StringDecoder.decodeString("").intern(), R.drawable.im_payment_exchange_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 1);
            case 27:
                return new BillRow[] {
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_red_packet_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()),
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_red_packet_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()),
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_red_packet_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern())
                };
            case 25:
                return new BillRow[] {
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_ycb_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()),
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_ycb_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern())
                };
            case 23:
                return repeatedRows(StringDecoder.decodeString("").intern(), R.drawable.im_payment_platform_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 3);
            default:
                return new BillRow[] {
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_recharge_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()),
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_withdraw_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()),
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_platform_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern())
                };
        }
    }

    private String billTypeForMode() {
        switch (billDetailMode) {
            case 21:
                return StringDecoder.decodeString("").intern();
            case 22:
                return StringDecoder.decodeString("").intern();
            case 23:
                return StringDecoder.decodeString("").intern();
            case 24:
                return StringDecoder.decodeString("").intern();
            case 25:
                return StringDecoder.decodeString("").intern();
            case 26:
                return StringDecoder.decodeString("").intern();
            case 27:
                return StringDecoder.decodeString("").intern();
            case 28:
                return StringDecoder.decodeString("").intern();
            default:
                return StringDecoder.decodeString("").intern();
        }
    }
}
