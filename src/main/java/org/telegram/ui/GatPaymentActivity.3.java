package org.telegram.ui;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatPaymentActivity extends BaseFragment {

    private GatPaymentMessageSummary entryPaymentSummary;
    private boolean paymentInitialTabSelected;
    private GatPaymentMessageSummary paymentMessageSummary;
    private boolean serviceStopped;
    private int billDetailMode;
    private boolean noDisturb;
    private PaymentRecord[] exchangeRecords;
    private final HashMap<String, JSONObject> exchangeOrders;
    private boolean paymentHomeMode;
    private PaymentRecord[] pointsOrderRecords;
    private PaymentRecord[] walletRecords;
    private PaymentRecord[] redPointsRecords;
    private PaymentRecord[] rechargeWithdrawRecords;

    private void applyExchangeBills(JSONArray orders, JSONArray bills) {
        exchangeOrders.clear();
        ArrayList<PaymentRecord> records = new ArrayList<>();
        HashMap<PaymentRecord, Long> sortTimes = new HashMap<>();
        HashSet<String> billOrderIds = new HashSet<>();
        for (int i = 0; i < bills.length(); i++) {
            JSONObject item = bills.optJSONObject(i);
            PaymentRecord record = paymentRecordFromJson(item, null);
            records.add(record);
            sortTimes.put(record, item.optLong(StringDecoder._se_v1("").intern()));
            String orderId = item.optString(StringDecoder._se_v1("").intern());
            if (!TextUtils.isEmpty(orderId)) {
                billOrderIds.add(orderId);
            }
        }

        ArrayList<JSONObject> orderItems = new ArrayList<>();
        String orderIdKey = StringDecoder._se_v1("").intern();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject item = orders.optJSONObject(i);
            if (item != null && !TextUtils.isEmpty(item.optString(orderIdKey))) {
                orderItems.add(item);
            }
        }
        for (JSONObject item : orderItems) {
            String orderId = item.optString(orderIdKey);
            String statusKey = StringDecoder._se_v1("").intern();
            String stateCode = item.optString(statusKey);
            String statusCode = item.optString(StringDecoder._se_v1("").intern(), stateCode);
            boolean settled = StringDecoder._se_v1("").intern().equals(statusCode)
                || StringDecoder._se_v1("").intern().equals(statusCode)
                || StringDecoder._se_v1("").intern().equals(statusCode)
                || StringDecoder._se_v1("").intern().equals(statusCode)
                || StringDecoder._se_v1("").intern().equals(statusCode)
                || StringDecoder._se_v1("").intern().equals(statusCode);
            // settled orders already present as bills, and repeated orders, are not listed again
            if ((settled && billOrderIds.contains(orderId)) || exchangeOrders.containsKey(orderId)) {
                continue;
            }
            exchangeOrders.put(orderId, item);
            String resultCode = item.optString(StringDecoder._se_v1("").intern());
            boolean negativeAmount = StringDecoder._se_v1("").intern().equals(resultCode);
            String typeName = negativeAmount ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            String statusText = StringDecoder._se_v1("").intern().equals(statusCode)
                ? StringDecoder._se_v1("").intern()
                : GatPaymentMessageSummary.localizeStatus(typeName, statusCode);
            String amount = item.optString(StringDecoder._se_v1("").intern());
            int sign = negativeAmount ? -1 : 1;
            String timeKey = StringDecoder._se_v1("").intern();
            String time = paymentRecordTime(item, timeKey);
            PaymentRecord record = new PaymentRecord(orderId, StringDecoder._se_v1("").intern(), typeName, StringDecoder._se_v1("").intern(), amount, statusText, StringDecoder._se_v1("").intern(), sign, time);
            records.add(record);
            sortTimes.put(record, item.optLong(timeKey));
        }
        Collections.sort(records, (left, right) -> Long.compare(sortTimes.get(right), sortTimes.get(left)));
        exchangeRecords = records.toArray(new PaymentRecord[0]);
    }

    private void applyPaymentHome(JSONObject data) {
        JSONObject summary = data.optJSONObject(StringDecoder._se_v1("").intern());
        paymentMessageSummary = GatPaymentMessageSummary.parse(summary);
        serviceStopped = data.optBoolean(StringDecoder._se_v1("").intern(), serviceStopped);
        noDisturb = data.optBoolean(StringDecoder._se_v1("").intern(), noDisturb);
        JSONObject records = data.optJSONObject(StringDecoder._se_v1("").intern());
        if (records == null) {
            return;
        }
        pointsOrderRecords = parsePaymentRecords(records.optJSONArray(StringDecoder._se_v1("").intern()), paymentHomeMode ? new PaymentRecord[0] : pointsOrderRecords());
        walletRecords = parsePaymentRecords(records.optJSONArray(StringDecoder._se_v1("").intern()), paymentHomeMode ? new PaymentRecord[0] : walletBillRecords());
        redPointsRecords = parsePaymentRecords(records.optJSONArray(StringDecoder._se_v1("").intern()), paymentHomeMode ? new PaymentRecord[0] : redPointsRecords());
        rechargeWithdrawRecords = parsePaymentRecords(records.optJSONArray(StringDecoder._se_v1("").intern()), paymentHomeMode ? new PaymentRecord[0] : rechargeWithdrawRecords());
        if (paymentHomeMode) {
            walletRecords = parsePaymentRecords(paymentHomeRows(records, false), new PaymentRecord[0]);
            redPointsRecords = parsePaymentRecords(paymentHomeRows(records, true), new PaymentRecord[0]);
        }
        if (paymentHomeMode && !paymentInitialTabSelected) {
            selectInitialPaymentTab(entryPaymentSummary);
            selectInitialPaymentTab(paymentMessageSummary);
            paymentInitialTabSelected = true;
        }
    }

    private FrameLayout billCalendarButton(Context context) {
        FrameLayout button = new FrameLayout(context);
        button.setBackground(roundRect(0xffefefef, p(9), 0xff438fc5));
        button.addView(cutImage(context, R.drawable.im_payment_bill_calendar_icon, ImageView.ScaleType.FIT_CENTER),
            LayoutHelper.createFrame(s(p(55)), s(p(61)), Gravity.CENTER));

        ImageView triangleUp = cutImage(context, R.drawable.im_payment_bill_calendar_triangle_up, ImageView.ScaleType.FIT_CENTER);
        button.addView(triangleUp,
            LayoutHelper.createFrame(s(p(21)), s(p(18)),
                Gravity.TOP | Gravity.LEFT, s(p(140)), s(p(16)), 0, 0));
        ImageView triangleDown = cutImage(context, R.drawable.im_payment_bill_calendar_triangle_down, ImageView.ScaleType.FIT_CENTER);
        button.addView(triangleDown,
            LayoutHelper.createFrame(s(p(21)), s(p(18)),
                Gravity.TOP | Gravity.LEFT, s(p(140)), s(p(40)), 0, 0));
        return button;
    }

    private Calendar billCalendarFromDate(String date, int defaultOffset) {
        Calendar calendar = Calendar.getInstance();
        if (date != null && date.length() == 10) {
            try {
                calendar.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
                calendar.set(Calendar.MONTH, Integer.parseInt(date.substring(5, 7)) - 1);
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(8, 10)));
                return calendar;
            } catch (Exception ignored) {
            }
        }
        calendar.add(Calendar.DAY_OF_MONTH, defaultOffset);
        return calendar;
    }

    private FrameLayout billClearButton(Context context) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setBackground(roundRect(0xfff8f8f8, p(9), 0xff7b7b7b));
        ImageView icon = cutImage(context, R.drawable.im_payment_delete_icon, ImageView.ScaleType.FIT_CENTER);
        button.addView(icon, LayoutHelper.createFrame(s(p(48)), s(p(48)),
            Gravity.LEFT | Gravity.CENTER_VERTICAL, s(p(13)), 0, 0, 0));
        TextView hint = text(context, StringDecoder._se_v1("").intern(), 12, 0xff0036b8, true);
        hint.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.addView(hint, LayoutHelper.createFrame(s(p(160)), ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.TOP | Gravity.LEFT, s(p(62)), 0, 0, 0));
        return button;
    }

    private String billDateFromSelector(BillDateSelector selector) {
        return String.format(Locale.US, StringDecoder._se_v1("").intern(),
            selector.yearPicker.getValue(),
            selector.monthPicker.getValue(),
            selector.dayPicker.getValue());
    }

    private String billFilterLabel() {
        switch (billDetailMode) {
            case 21:
                return StringDecoder._se_v1("").intern();
            case 22:
                return StringDecoder._se_v1("").intern();
            case 23:
                return StringDecoder._se_v1("").intern();
            case 24:
                return StringDecoder._se_v1("").intern();
            case 25:
                return StringDecoder._se_v1("").intern();
            case 26:
                return StringDecoder._se_v1("").intern();
            case 27:
                return StringDecoder._se_v1("").intern();
            case 28:
                return StringDecoder._se_v1("").intern();
            default:
                return StringDecoder._se_v1("").intern();
        }
    }

    private int billMaxDay(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private NumberPicker billNumberPicker(Context context, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(Math.max(min, Math.min(max, value)));
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return picker;
    }

    private FrameLayout billPill(Context context, String text, int color, int textColor, boolean dot) {
        FrameLayout pill = new FrameLayout(context);
        pill.setBackground(roundRect(color, p(9), 0xff438fc5));
        TextView label = text(context, text, 15, textColor, true);
        label.setGravity(Gravity.CENTER);
        pill.addView(label, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (dot) {
            TextView point = text(context, StringDecoder._se_v1("").intern(), 7, textColor, true);
            point.setGravity(Gravity.CENTER);
            pill.addView(point, LayoutHelper.createFrame(s(16), ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.TOP | Gravity.RIGHT, 0, 0, s(8), 0));
        }
        return pill;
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

}
