package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatPaymentActivity extends BaseFragment {
    private final HashMap<String, JSONObject> exchangeOrders;

    private FrameLayout content;
    private FrameLayout menuOverlay;

    private int currentState;
    private int billDetailMode;
    private boolean strictHandoffPreview;
    private boolean menuVisible;

    private boolean paymentHomeMode;
    private boolean paymentHomeQa;
    private int paymentSafeTopPx;
    private float scaleFactor = 1f;
    private PaymentRecord[] pointsOrderRecords;

    private void rebuild(Context context) {
        content.removeAllViews();
        if (billDetailMode >= 20) {
            content.setBackgroundColor(Color.WHITE);
            buildBillDetailPage(context);
            return;
        }
        if (strictHandoffPreview) {
            content.setBackgroundColor(Color.WHITE);
            buildStrictHandoffPage(context);
            return;
        }
        content.setBackgroundColor(Color.WHITE);
        buildTopBar(context, paymentHomeMode || usesBlueHeader());
        if (paymentHomeMode) {
            buildPaymentHome(context);
        } else if (currentState == 0) {
            buildDefaultState(context);
        } else {
            buildListState(context);
        }
        rebuildMenuOverlay(context);
    }

    private void rebuildMenuOverlay(Context context) {
        if (menuOverlay == null) {
            return;
        }
        menuOverlay.removeAllViews();
        menuOverlay.setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        if (!menuVisible) {
            return;
        }
        View scrim = new View(context);
        scrim.setClickable(true);
        scrim.setOnClickListener(v -> setMenuVisible(context, false));
        menuOverlay.addView(scrim, LayoutHelper.createFrame(-1, -1));
        buildTopMenu(context);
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

    private void openPaymentRecordDetail(Context context, BillRow row) {
        if (StringDecoder._se_v1("").intern().equals(row.type)) {
            presentFragment(new GatOrderDetailActivity(3, row.recordId));
            return;
        }
        presentFragment(new GatOrderDetailActivity(4, row.recordId));
    }

    private void openPaymentRecordDetail(Context context, PaymentRecord record) {
        boolean exchangeRecord = StringDecoder._se_v1("").intern().equals(record.type);
        String modalText = StringDecoder._se_v1("").intern();
        String modalTitle = StringDecoder._se_v1("").intern();
        String primarySide = StringDecoder._se_v1("").intern();
        if (exchangeRecord) {
            if (!TextUtils.isEmpty(record.exchangeOrderId) && (primarySide.equals(record.exchangeSide)
                    || StringDecoder._se_v1("").intern().equals(record.exchangeSide))) {
                GatBuyCoinActivity activity = new GatBuyCoinActivity()
                        .setExistingOrder(primarySide.equals(record.exchangeSide), record.exchangeOrderId,
                                record.amount, record.exchangePayMethod);
                activity.setCurrentAccount(currentAccount);
                presentFragment(activity);
                return;
            }
            showModal(modalTitle, modalText);
            return;
        }
        if (StringDecoder._se_v1("").intern().equals(record.type)) {
            JSONObject order = exchangeOrders.get(record.recordId);
            if (order == null) {
                showModal(modalTitle, modalText);
                return;
            }
            boolean primary = primarySide.equals(order.optString(StringDecoder._se_v1("").intern()));
            GatBuyCoinActivity activity = new GatBuyCoinActivity()
                    .setExistingOrder(primary, record.recordId, record.amount,
                            order.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
            if (paymentHomeQa) {
                activity.setInitialModeForQa(primary ? 4 : 2);
            }
            activity.setCurrentAccount(currentAccount);
            presentFragment(activity);
            return;
        }
        if (StringDecoder._se_v1("").intern().equals(record.type)) {
            presentFragment(new GatOrderDetailActivity(3, record.recordId));
            return;
        }
        if (StringDecoder._se_v1("").intern().equals(record.type)) {
            int detailType = record.direction < 0 ? 1 : 2;
            presentFragment(new GatOrderDetailActivity(detailType, record.recordId));
            return;
        }
        if (StringDecoder._se_v1("").intern().equals(record.type)) {
            presentFragment(new GatOrderDetailActivity(0, record.recordId));
            return;
        }
        GatOrderDetailActivity activity = new GatOrderDetailActivity(4, record.recordId);
        activity.setCurrentAccount(currentAccount);
        presentFragment(activity);
    }

    // Returns the value for the key, or the fallback when the object is missing or the value is empty.
    private String optString(JSONObject o, String key, String fallback) {
        if (o == null) {
            return fallback;
        }
        String value = o.optString(key, "");
        return value.length() > 0 ? value : fallback;
    }

    private int p(float value) {
        return Math.round(value / 3.0F);
    }

    private BillRow[] parseBillRows(JSONArray rows, BillRow[] fallback) {
        if (rows == null) {
            return fallback;
        }
        if (rows.length() == 0) {
            return new BillRow[0];
        }
        BillRow[] parsed = new BillRow[Math.min(rows.length(), 3)];
        for (int i = 0; i < parsed.length; i++) {
            JSONObject o = rows.optJSONObject(i);
            BillRow old = fallback != null && i < fallback.length ? fallback[i] : null;
            String id = optString(o, StringDecoder._se_v1("").intern(),
                    old != null ? old.recordId : StringDecoder._se_v1("").intern());
            id = optString(o, StringDecoder._se_v1("").intern(), id);
            id = optString(o, StringDecoder._se_v1("").intern(), id);
            String type = optString(o, StringDecoder._se_v1("").intern(),
                    old != null ? old.type : StringDecoder._se_v1("").intern());
            String title = optString(o, StringDecoder._se_v1("").intern(), old != null ? old.title : "");
            String time = paymentRecordTime(o, StringDecoder._se_v1("").intern());
            if (time.isEmpty() && old != null) {
                time = old.time;
            }
            String amount = optString(o, StringDecoder._se_v1("").intern(),
                    old != null ? old.amount : StringDecoder._se_v1("").intern());
            String status = optString(o, StringDecoder._se_v1("").intern(), old != null ? old.status : "");
            status = optString(o, StringDecoder._se_v1("").intern(), status);
            String cancelReason = cancellationReason(o);
            if (!cancelReason.isEmpty()) {
                status = cancelReason;
            }
            String iconKey = optString(o, StringDecoder._se_v1("").intern(), type);
            parsed[i] = new BillRow(id, type, iconForKey(iconKey), title, time, amount, status);
        }
        return parsed;
    }

    private PaymentRecord[] parsePaymentRecords(JSONArray rows, PaymentRecord[] fallback) {
        if (rows == null) {
            return fallback;
        }
        if (rows.length() == 0) {
            return new PaymentRecord[0];
        }
        PaymentRecord[] parsed = new PaymentRecord[rows.length()];
        for (int i = 0; i < parsed.length; i++) {
            PaymentRecord old = fallback != null && i < fallback.length ? fallback[i] : null;
            parsed[i] = paymentRecordFromJson(rows.optJSONObject(i), old);
        }
        return parsed;
    }

    private int paymentHeaderTopPx() {
        if (paymentHomeMode) {
            float scale = AndroidUtilities.density * scaleFactor;
            return Math.max(113, (int) Math.ceil((paymentSafeTopPx + AndroidUtilities.dp(1)) * 3f / scale));
        }
        if (currentState == 3) {
            return 106;
        }
        if (currentState == 1) {
            return 100;
        }
        return 125;
    }

    private int paymentHomeHeaderHeightPx() {
        return Math.max(72, 254 - paymentHeaderTopPx());
    }

    private static JSONArray paymentHomeRows(JSONObject response, boolean card) {
        LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
        String[] keys = new String[]{
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()
        };
        for (String key : keys) {
            JSONArray source = response.optJSONArray(key);
            if (source == null) {
                continue;
            }
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String itemCard = item.optString(StringDecoder._se_v1("").intern());
                boolean cardRow = StringDecoder._se_v1("").intern().equals(itemCard)
                        || StringDecoder._se_v1("").intern().equals(itemCard);
                String id = item.optString(StringDecoder._se_v1("").intern());
                if (cardRow != card || TextUtils.isEmpty(id)) {
                    continue;
                }
                rows.putIfAbsent(id, item);
            }
        }
        ArrayList<JSONObject> values = new ArrayList<>(rows.values());
        Collections.sort(values, (a, b) -> {
            String sortKey = StringDecoder._se_v1("").intern();
            return Long.compare(b.optLong(sortKey), a.optLong(sortKey));
        });
        return new JSONArray(values);
    }

    private PaymentRecord paymentRecordFromJson(JSONObject o, PaymentRecord old) {
        if (o == null && old != null) {
            return old;
        }
        String id = optString(o, StringDecoder._se_v1("").intern(),
                old != null ? old.recordId : StringDecoder._se_v1("").intern());
        String type = optString(o, StringDecoder._se_v1("").intern(),
                old != null ? old.type : StringDecoder._se_v1("").intern());
        String title = optString(o, StringDecoder._se_v1("").intern(), old != null ? old.title : "");
        String detailLabel = optString(o, StringDecoder._se_v1("").intern(),
                old != null ? old.detailLabel : StringDecoder._se_v1("").intern());
        String amount = optString(o, StringDecoder._se_v1("").intern(), old != null ? old.amount : "");
        String desc = optString(o, StringDecoder._se_v1("").intern(), old != null ? old.desc : "");
        desc = optString(o, StringDecoder._se_v1("").intern(), desc);
        boolean exchangeRecord = StringDecoder._se_v1("").intern().equals(type);
        if (!exchangeRecord && o != null) {
            String statusKey = StringDecoder._se_v1("").intern();
            if (o.has(statusKey)) {
                desc = GatPaymentMessageSummary.localizeStatus(
                        GatPaymentMessageSummary.localizeTitle(type, title), o.optString(statusKey));
            }
        }
        String cancelReason = cancellationReason(o);
        if (!exchangeRecord && !cancelReason.isEmpty()) {
            desc = cancelReason;
        }
        String iconKey = optString(o, StringDecoder._se_v1("").intern(), old != null ? old.iconKey : type);
        int direction = o != null ? o.optInt("", old != null ? old.direction : 0) : (old != null ? old.direction : 0);
        String time = paymentRecordTime(o, StringDecoder._se_v1("").intern());
        PaymentRecord parsed = new PaymentRecord(id, type, title, detailLabel, amount, desc, iconKey, direction, time);
        if (exchangeRecord && o != null) {
            parsed.exchangeOrderId = o.optString(StringDecoder._se_v1("").intern(), "");
            parsed.exchangeSide = o.optString(StringDecoder._se_v1("").intern(), "");
            parsed.exchangePayMethod = o.optString(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
        }
        return parsed;
    }

    // Formats a timestamp in seconds; falls back to the raw text when no usable timestamp is present.
    static String paymentRecordTime(JSONObject o, String timeKey) {
        if (o == null) {
            return "";
        }
        long timestamp = o.optLong(timeKey, 0);
        if (timestamp <= 0) {
            timestamp = o.optLong("", 0);
        }
        if (timestamp > 0 && timestamp <= 9223372036854775L) {
            return new java.text.SimpleDateFormat("", java.util.Locale.US)
                    .format(new java.util.Date(timestamp * 1000L));
        }
        return o.optString("", "").trim();
    }

    private PaymentRecord[] pointsOrderRecords() {
        if (pointsOrderRecords == null) {
            pointsOrderRecords = new PaymentRecord[]{
                    new PaymentRecord(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                            StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                            StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                            StringDecoder._se_v1("").intern(), -1),
                    new PaymentRecord(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                            StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                            "", StringDecoder._se_v1("").intern(),
                            StringDecoder._se_v1("").intern(), 0),
            };
        }
        return pointsOrderRecords;
    }

    private int px(int value) {
        return AndroidUtilities.dp(s(value));
    }
}
