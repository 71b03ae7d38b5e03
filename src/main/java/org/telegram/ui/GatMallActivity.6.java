package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.GatUserMessage;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatMallActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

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
            this.tag = TextUtils.isEmpty(tag) ? StringDecoder._se_v1("").intern() : tag;
            this.imageKey = imageKey;
            this.imageUrl = imageUrl;
            this.stock = stock;
            this.available = available;
        }

        String pointsDisplay() {
            return new StringBuilder(StringDecoder._se_v1("").intern()).append(points).toString();
        }
    }

    private FrameLayout content;
    private int checkoutMode = 1;
    private boolean showCheckoutPanel;
    private boolean showSignDialog;
    private boolean showFlowPanel;
    private int selectedMallCategory = 1;
    private int recordScrollY;
    private int recordMode = 0;

    private boolean loadingHome;
    private boolean loadingCheckoutAddress;
    private boolean loadingRecords;
    private boolean flowLoaded;

    private final GatPointsActivity.HistoryCursor orderPages = new GatPointsActivity.HistoryCursor(StringDecoder._se_v1("").intern());
    private final GatPointsActivity.HistoryCursor pointPages = new GatPointsActivity.HistoryCursor(StringDecoder._se_v1("").intern());
    private boolean ordersFailed;
    private boolean pointRecordsFailed;
    private String checkoutGoodsId = "";
    private String checkoutIdempotencyKey = "";
    private String checkoutAddressId = StringDecoder._se_v1("").intern();
    private String checkoutAddress = "";
    private String checkoutReceiverName = "";
    private String checkoutReceiverPhone = "";
    private boolean qaPreview;
    private final ArrayList<MallGoods> mallGoods = new ArrayList<>();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private String goodsCategoryFromJson(JSONObject item, MallGoods origin) {
        String fallback = origin != null ? origin.category : "";
        String category = item.optString(StringDecoder._se_v1("").intern(), fallback);
        if (TextUtils.isEmpty(category)) category = item.optString(StringDecoder._se_v1("").intern(), "");
        if (TextUtils.isEmpty(category)) category = item.optString(StringDecoder._se_v1("").intern(), "");
        if (TextUtils.isEmpty(category)) category = item.optString(StringDecoder._se_v1("").intern(), "");
        if (TextUtils.isEmpty(category)) category = item.optString(StringDecoder._se_v1("").intern(), "");
        if (TextUtils.isEmpty(category)) category = item.optString(StringDecoder._se_v1("").intern(), "");
        return category;
    }

    private List<MallGoods> goodsForDisplay() {
        ArrayList<MallGoods> source = new ArrayList<>();
        if (!mallGoods.isEmpty()) {
            source.addAll(mallGoods);
        } else if (qaPreview) {
            source.add(new MallGoods(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 1000, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), "", 999, true));
            source.add(new MallGoods(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 8000, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), "", 999, true));
            source.add(new MallGoods(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 180000, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), "", 99, true));
        }
        ArrayList<MallGoods> filtered = new ArrayList<>();
        for (MallGoods item : source) {
            if (categoryForGoods(item) == selectedMallCategory) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    private MallGoods goodsFromJson(JSONObject item, MallGoods fallback) {
        if (item == null) return fallback;
        String goodsId = item.optString(StringDecoder._se_v1("").intern(), fallback != null ? fallback.goodsId : "");
        String title = item.optString(StringDecoder._se_v1("").intern(), fallback != null ? fallback.title : "");
        if (TextUtils.isEmpty(goodsId) || TextUtils.isEmpty(title)) return fallback;
        int points = item.optInt(StringDecoder._se_v1("").intern(), fallback != null ? fallback.points : 0);
        String category = goodsCategoryFromJson(item, fallback);
        String tag = item.optString(StringDecoder._se_v1("").intern(), fallback != null ? fallback.tag : StringDecoder._se_v1("").intern());
        String imageKey = item.optString(StringDecoder._se_v1("").intern(), fallback != null ? fallback.imageKey : "");
        String imageUrl = item.optString(StringDecoder._se_v1("").intern(), fallback != null ? fallback.imageUrl : "");
        int stock = item.has(StringDecoder._se_v1("").intern()) ? item.optInt(StringDecoder._se_v1("").intern(), fallback != null ? fallback.stock : 1) : (fallback != null ? fallback.stock : 1);
        boolean available = item.optBoolean("", fallback != null ? fallback.available : true);
        return new MallGoods(goodsId, title, points, category, tag, imageKey, imageUrl, stock, available);
    }

    private boolean hasCompleteCheckoutAddress() {
        return !TextUtils.isEmpty(checkoutAddress)
                && !TextUtils.isEmpty(checkoutReceiverName)
                && !TextUtils.isEmpty(checkoutReceiverPhone)
                && !TextUtils.isEmpty(checkoutAddressId)
                && !StringDecoder._se_v1("").intern().equals(checkoutAddressId);
    }

    private FrameLayout imageButton(Context context, int resId, int left, int top, int width, int height, View.OnClickListener listener) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(listener);
        addView(content, button, left, top, width, height);
        button.addView(cutImage(context, resId, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        return button;
    }

    private boolean isFutureCalendarDate(int year, int month, int day) {
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH) + 1;
        int nowDay = now.get(Calendar.DAY_OF_MONTH);
        if (year != nowYear) return year > nowYear;
        if (month != nowMonth) return month > nowMonth;
        return day > nowDay;
    }

    private GradientDrawable labelBackground(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        drawable.setStroke(px(1), stroke);
        return drawable;
    }

    private String labelForOrderStatus(String status) {
        if (StringDecoder._se_v1("").intern().equals(status)) return StringDecoder._se_v1("").intern();
        if (StringDecoder._se_v1("").intern().equals(status)) return StringDecoder._se_v1("").intern();
        return StringDecoder._se_v1("").intern();
    }

    private void loadCheckoutAddress(Context context) {
        if (loadingCheckoutAddress) return;
        loadingCheckoutAddress = true;
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), null, (ok, message, payload) -> {
            loadingCheckoutAddress = false;
            if (ok && payload != null) {
                JSONArray list = payload.optJSONArray(StringDecoder._se_v1("").intern());
                JSONObject address = list != null && list.length() > 0 ? list.optJSONObject(0) : payload.optJSONObject(StringDecoder._se_v1("").intern());
                applyCheckoutAddress(address);
            } else if (!TextUtils.isEmpty(message)) {
                message = GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), message);
            }
            if (content != null && showCheckoutPanel) render(context);
        });
    }

    private void loadMallHome(Context context) {
        if (loadingHome) return;
        loadingHome = true;
        flowLoaded = false;
        JSONObject home = new JSONObject();
        try {
            home.put(StringDecoder._se_v1("").intern(), "");
            home.put(StringDecoder._se_v1("").intern(), 20);
            home.put(StringDecoder._se_v1("").intern(), currentCalendarMonth());
        } catch (Exception e) {
            loadingHome = false;
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), home, (ok, message, payload) -> {
            loadingHome = false;
            if (ok && payload != null) {
                applyMallHome(payload);
            } else if (!TextUtils.isEmpty(message)) {
                message = GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), message);
            }
            if (content != null) render(context);
        });
    }

    private void loadMallOrders(Context context) {
        orderPages.reset(StringDecoder._se_v1("").intern());
        ordersFailed = false;
        recordScrollY = 0;
        requestOrderPage(context);
    }

    private void loadPointsRecords(Context context) {
        pointPages.reset(StringDecoder._se_v1("").intern());
        pointRecordsFailed = false;
        recordScrollY = 0;
        requestPointsPage(context);
    }

    private void loadSignCalendar(Context context) {
        if (loadingRecords) return;
        loadingRecords = true;
        JSONObject month = new JSONObject();
        try {
            month.put(StringDecoder._se_v1("").intern(), currentCalendarMonth());
        } catch (Exception e) {
            loadingRecords = false;
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), month, (ok, message, payload) -> {
            loadingRecords = false;
            if (ok && payload != null) {
                applySignState(payload);
            } else if (!TextUtils.isEmpty(message)) {
                message = GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), message);
            }
            if (content != null) render(context);
        });
    }

    private String normalizeCalendarDate(String date) {
        if (TextUtils.isEmpty(date)) return "";
        String[] parts = date.trim().split(StringDecoder._se_v1("").intern());
        if (parts.length < 3) return "";
        try {
            int year = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1]);
            int day = Integer.parseInt(parts[2]);
            if (year <= 0 || month <= 0 || month > 12 || day <= 0 || day > 31) return "";
            return calendarDateKey(year, month, day);
        } catch (Exception ignored) {
            return "";
        }
    }

    private String normalizeCalendarMonth(String month) {
        if (TextUtils.isEmpty(month)) return "";
        String[] parts = month.trim().split(StringDecoder._se_v1("").intern());
        if (parts.length < 2) return "";
        try {
            int year = Integer.parseInt(parts[0]);
            int value = Integer.parseInt(parts[1]);
            if (year <= 0 || value <= 0 || value > 12) return "";
            return String.format(Locale.US, StringDecoder._se_v1("").intern(), year, value);
        } catch (Exception ignored) {
            return "";
        }
    }

    private int normalizeSignDay(int day) {
        if (day <= 0) return 1;
        return Math.min(day, 7);
    }

    private int normalizeSignPoints(int points, int day) {
        if (points <= 0 || points > 1000000) return normalizeSignDay(day);
        return points;
    }

    private String normalizedGoodsKey(String goodsId) {
        return goodsId == null ? "" : goodsId.trim().toLowerCase(Locale.US);
    }

    private void openCheckoutPanel(Context context, String goodsId, JSONObject address) {
        checkoutGoodsId = goodsId == null ? "" : goodsId;
        checkoutIdempotencyKey = new StringBuilder(StringDecoder._se_v1("").intern())
                .append(checkoutGoodsId)
                .append(StringDecoder._se_v1("").intern())
                .append(System.currentTimeMillis())
                .toString();
        checkoutMode = 1;
        showCheckoutPanel = true;
        showSignDialog = false;
        showFlowPanel = false;
        recordMode = 0;
        applyCheckoutAddress(address);
        render(context);
        if (!qaPreview && address == null) {
            loadCheckoutAddress(context);
        }
    }
}
