package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatMallActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    private FrameLayout content;
    private int qaMode = 0;
    private int recordMode = 0;
    private boolean qaPreview;
    private int currentPoints;
    private String exchangeNotice = "";
    private long currentFlowCents;
    private boolean signedToday;
    private int signAddedPoints = 1;
    private final GatRewardRules rewardRules = new GatRewardRules();
    private boolean showSignDialog;
    private boolean showFlowPanel;
    private boolean flowLoaded;
    private int signCurrentDay = 1;
    private String signCalendarMonth = "";
    private final GatPointsActivity.HistoryCursor orderPages = new GatPointsActivity.HistoryCursor(StringDecoder.decodeString("").intern());
    private final GatPointsActivity.HistoryCursor pointPages = new GatPointsActivity.HistoryCursor(StringDecoder.decodeString("").intern());

    private String checkoutAddressId = StringDecoder.decodeString("").intern();
    private String checkoutProvince = StringDecoder.decodeString("").intern();
    private String checkoutAddress = "";
    private String checkoutReceiverName = "";
    private String checkoutReceiverPhone = "";
    private boolean mallOrdersLoaded;
    private boolean mallGoodsLoaded;
    private boolean pointRecordsLoaded;

    private final ArrayList<MallGoods> mallGoods = new ArrayList<>();
    private final ArrayList<MallOrder> mallOrders = new ArrayList<>();
    private final ArrayList<MallRecord> pointRecords = new ArrayList<>();
    private final Set<String> signCalendarSignedDates = new HashSet<>();

    private static class MallGoods {
        final String goodsId;
        final String title;
        final int points;
        final String category;
        final String tag;
        final String imageKey;
        final String imageUrl;
        final int stock;
        final boolean available;

        MallGoods(String goodsId, String title, int points, String category, String tag, String imageKey, String imageUrl, int stock, boolean available) {
            this.goodsId = goodsId;
            this.title = title;
            this.points = points;
            this.category = category;
            this.tag = TextUtils.isEmpty(tag) ? StringDecoder.decodeString("").intern() : tag;
            this.imageKey = imageKey;
            this.imageUrl = imageUrl;
            this.stock = stock;
            this.available = available;
        }

        String pointsDisplay() {
            return new StringBuilder(StringDecoder.decodeString("").intern()).append(points).toString();
        }
    }

    private static class MallRecord {
        final String recordId;
        final String title;
        final String time;
        final String value;

        MallRecord(String title, String time, String value) {
            this("", title, time, value);
        }

        MallRecord(String recordId, String title, String time, String value) {
            this.recordId = recordId;
            this.title = title;
            this.time = time;
            this.value = value;
        }
    }

    private static class MallOrder {
        final String orderId;
        final String title;
        final String time;
        final int points;
        final String pointsText;

        MallOrder(String orderId, String title, String time, int points, String pointsText) {
            this.orderId = orderId;
            this.title = title;
            this.time = time;
            this.points = points;
            this.pointsText = pointsText;
        }

        String pointsDisplay() {
            if (!TextUtils.isEmpty(pointsText)) {
                return pointsText;
            }
            return points > 0 ? new StringBuilder(StringDecoder.decodeString("").intern()).append(points).toString() : "";
        }
    }

    private void applyCalendarObject(JSONObject object) {
        if (object == null) {
            return;
        }
        String month = normalizeCalendarMonth(object.optString(StringDecoder.decodeString("").intern(), ""));
        if (TextUtils.isEmpty(month)) {
            int year = object.optInt(StringDecoder.decodeString("").intern(), 0);
            int monthValue = object.optInt(StringDecoder.decodeString("").intern(), 0);
            if (year > 0 && monthValue > 0) {
                month = String.format(Locale.US, StringDecoder.decodeString("").intern(), year, monthValue);
            }
        }
        if (!TextUtils.isEmpty(month)) {
            signCalendarMonth = month;
        }
        JSONArray dates = object.optJSONArray(StringDecoder.decodeString("").intern());
        if (dates != null) {
            signCalendarSignedDates.clear();
            for (int i = 0; i < dates.length(); i++) {
                String date = normalizeCalendarDate(dates.optString(i, ""));
                if (!TextUtils.isEmpty(date)) {
                    signCalendarSignedDates.add(date);
                }
            }
            return;
        }
        JSONArray days = object.optJSONArray(StringDecoder.decodeString("").intern());
        if (days != null && !TextUtils.isEmpty(signCalendarMonth)) {
            signCalendarSignedDates.clear();
            int year = calendarYear(signCalendarMonth);
            int monthValue = calendarMonthNumber(signCalendarMonth);
            int maxDay = calendarMonthStart().getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int i = 0; i < days.length(); i++) {
                int day = days.optInt(i, 0);
                if (day > 0 && day <= maxDay) {
                    signCalendarSignedDates.add(calendarDateKey(year, monthValue, day));
                }
            }
        }
    }

    private void applyCheckoutAddress(JSONObject object) {
        if (object == null) {
            return;
        }
        checkoutAddressId = object.optString(StringDecoder.decodeString("").intern(), checkoutAddressId);
        checkoutProvince = object.optString(StringDecoder.decodeString("").intern(), checkoutProvince);
        checkoutAddress = object.optString(StringDecoder.decodeString("").intern(), checkoutAddress);
        checkoutReceiverName = object.optString(StringDecoder.decodeString("").intern(), checkoutReceiverName);
        checkoutReceiverName = object.optString(StringDecoder.decodeString("").intern(), checkoutReceiverName);
        checkoutReceiverPhone = object.optString(StringDecoder.decodeString("").intern(), checkoutReceiverPhone);
    }

    private void applyMallGoods(JSONArray arr) {
        if (arr == null) {
            return;
        }
        mallGoodsLoaded = true;
        mallGoods.clear();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject object = arr.optJSONObject(i);
            MallGoods item = goodsFromJson(object, null);
            if (item != null) {
                mallGoods.add(item);
            }
        }
    }

    private void applyMallHome(JSONObject object) {
        currentPoints = object.optInt(StringDecoder.decodeString("").intern(), currentPoints);
        if (object.has(StringDecoder.decodeString("").intern())) {
            exchangeNotice = object.optString(StringDecoder.decodeString("").intern(), "").trim();
        }
        currentFlowCents = object.optLong(StringDecoder.decodeString("").intern(), currentFlowCents / 100L) * 100L;
        currentFlowCents = object.optLong(StringDecoder.decodeString("").intern(), currentFlowCents);
        flowLoaded = true;
        rewardRules.apply(object);
        applySignState(object);
        if (!pointPages.requested()) {
            applyPointRecords(object.optJSONArray(StringDecoder.decodeString("").intern()), true);
        }
        applyMallGoods(object.optJSONArray(StringDecoder.decodeString("").intern()));
        if (!orderPages.requested()) {
            applyMallOrders(object.optJSONArray(StringDecoder.decodeString("").intern()), true);
        }
    }

    private void applyMallOrders(JSONArray arr, boolean replace) {
        if (arr == null) {
            return;
        }
        mallOrdersLoaded = true;
        if (replace) {
            mallOrders.clear();
        }
        HashSet<String> existing = new HashSet<>();
        for (MallOrder item : mallOrders) {
            existing.add(item.orderId);
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject object = arr.optJSONObject(i);
            MallOrder item = orderFromJson(object, null);
            if (item != null && existing.add(item.orderId)) {
                mallOrders.add(item);
            }
        }
    }

    private void applyPointRecords(JSONArray arr, boolean replace) {
        if (arr == null) {
            return;
        }
        pointRecordsLoaded = true;
        if (replace) {
            pointRecords.clear();
        }
        HashSet<String> existing = new HashSet<>();
        for (MallRecord item : pointRecords) {
            if (!TextUtils.isEmpty(item.recordId)) {
                existing.add(item.recordId);
            }
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject object = arr.optJSONObject(i);
            MallRecord item = recordFromJson(object, null);
            if (item != null && (TextUtils.isEmpty(item.recordId) || existing.add(item.recordId))) {
                pointRecords.add(item);
            }
        }
    }

    private void applyPointsState(JSONObject object) {
        if (object == null) {
            return;
        }
        currentPoints = object.optInt(StringDecoder.decodeString("").intern(), currentPoints);
        currentFlowCents = object.optLong(StringDecoder.decodeString("").intern(), currentFlowCents / 100L) * 100L;
        currentFlowCents = object.optLong(StringDecoder.decodeString("").intern(), currentFlowCents);
        flowLoaded = true;
        rewardRules.apply(object);
    }

    private void applyQaMode() {
        if (qaPreview) {
            currentPoints = 1200;
            currentFlowCents = 300000L;
            flowLoaded = true;
        }
        recordMode = 0;
        showSignDialog = false;
        showFlowPanel = false;
        if (qaMode == 1) {
            recordMode = 3;
        } else if (qaMode == 2) {
            showSignDialog = true;
        } else if (qaMode == 3) {
            recordMode = 1;
        } else if (qaMode == 4) {
            showFlowPanel = true;
        } else if (qaMode == 5) {
            recordMode = 2;
        }
    }

    private void applySignObject(JSONObject object) {
        if (object == null) {
            return;
        }
        signedToday = object.optBoolean(StringDecoder.decodeString("").intern(), signedToday);
        int day = firstPositiveInt(object, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        if (day <= 0) {
            day = currentDayFromSignedDates(object);
        }
        if (day <= 0) {
            int days = firstPositiveInt(object, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            if (days > 0) {
                day = signedToday ? days : (days + 1);
            }
        }
        signCurrentDay = normalizeSignDay(day <= 0 ? 1 : day);
        signAddedPoints = normalizeSignPoints(firstPositiveInt(object, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()), signCurrentDay);
    }

    private void applySignState(JSONObject object) {
        if (object == null) {
            return;
        }
        JSONObject sign = object.optJSONObject(StringDecoder.decodeString("").intern());
        if (sign == null) {
            sign = object.optJSONObject(StringDecoder.decodeString("").intern());
        }
        if (sign != null) {
            applySignObject(sign);
            applyCalendarObject(sign);
        }
        JSONObject signCalendar = object.optJSONObject(StringDecoder.decodeString("").intern());
        if (signCalendar != null) {
            applySignObject(signCalendar);
            applyCalendarObject(signCalendar);
        }
    }

    private void buildCalendarRecordPanel(Context context) {
        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        panel.setBackground(labelBackground(0xffd7f2ff, px(4), 0xff7eaec0));
        addView(content, panel, 361, 190, 7, 394);
        Calendar month = calendarMonthStart();
        int year = month.get(Calendar.YEAR);
        int monthNumber = month.get(Calendar.MONTH) + 1;
        addCalendarText(context, panel, StringDecoder.decodeString("").intern(), 8, 0xff555555, 24, 4, 44, 14, false);
        addCalendarText(context, panel, String.format(Locale.US, StringDecoder.decodeString("").intern(), year, monthNumber), 10, 0xff333333, 116, 4, 120, 16, true);
        addCalendarText(context, panel, StringDecoder.decodeString("").intern(), 8, 0xff555555, 292, 4, 48, 14, false);
        View leftDot = new View(context);
        leftDot.setBackground(oval(0xffff6f45));
        panel.addView(leftDot, LayoutHelper.createFrame(s(6), s(6), Gravity.LEFT | Gravity.TOP, s(12), s(8), 0, 0));
        View rightDot = new View(context);
        rightDot.setBackground(oval(0xff4c83e6));
        panel.addView(rightDot, LayoutHelper.createFrame(s(6), s(6), Gravity.LEFT | Gravity.TOP, s(280), s(8), 0, 0));
        String[] days = new String[]{StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()};
        for (int i = 0; i < 7; i++) {
            TextView day = text(context, days[i], 8, 0xffffffff, true);
            day.setGravity(Gravity.CENTER);
            day.setBackgroundColor(0xff4c83e6);
            panel.addView(day, LayoutHelper.createFrame(s(49), s(18), Gravity.LEFT | Gravity.TOP, s(9 + i * 49), s(26), 0, 0));
        }
        // Week columns start on Monday.
        int firstDayOffset = (month.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int maxDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= maxDay; day++) {
            int index = firstDayOffset + day - 1;
            int row = index / 7;
            int col = index % 7;
            boolean future = isFutureCalendarDate(year, monthNumber, day);
            String date = calendarDateKey(year, monthNumber, day);
            TextView cell = text(context, String.valueOf(day), 9, future ? 0xff222222 : 0xffffffff, false);
            cell.setGravity(Gravity.CENTER);
            if (!future) {
                cell.setBackground(oval(signCalendarSignedDates.contains(date) ? 0xffff6f45 : 0xff4c83e6));
            }
            panel.addView(cell, LayoutHelper.createFrame(s(20), s(20), Gravity.LEFT | Gravity.TOP, s(23 + col * 49), s(49 + row * 23), 0, 0));
        }
    }

}
