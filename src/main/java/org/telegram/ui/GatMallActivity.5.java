package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.GatUserMessage;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatMallActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    private FrameLayout content;
    private boolean creatingOrder;
    private boolean exchangingFlow;
    private boolean showFlowPanel;
    private int currentPoints = 0;
    private final GatRewardRules rewardRules = new GatRewardRules();
    private int checkoutMode = 1;
    private String checkoutGoodsId = "";
    private String checkoutIdempotencyKey = "";
    private String checkoutAddressId = StringDecoder.decodeString("").intern();
    private String checkoutProvince = StringDecoder.decodeString("").intern();
    private String checkoutAddress = "";
    private String checkoutReceiverName = "";
    private String checkoutReceiverPhone = "";
    private final ArrayList<MallOrder> mallOrders = new ArrayList<>();
    private final ArrayList<MallRecord> pointRecords = new ArrayList<>();
    private boolean mallOrdersLoaded;
    private boolean pointRecordsLoaded;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final GatRecordClearController recordClearController = new GatRecordClearController(this);
    private boolean qaPreview;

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

    private int centeredSectionLeft(int contentLeft, int contentWidth, int index, int sectionCount, int childWidth) {
        int sectionLeft = contentLeft + Math.round(contentWidth * index / (float) sectionCount);
        int sectionRight = contentLeft + Math.round(contentWidth * (index + 1) / (float) sectionCount);
        return sectionLeft + Math.round((sectionRight - sectionLeft - childWidth) / 2f);
    }

    private TextView checkoutButtonText(Context context, String value, int backgroundColor, int textColor) {
        TextView view = text(context, value, 14, textColor, true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(labelBackground(backgroundColor, px(3), 0xFF777777));
        view.setClickable(true);
        return view;
    }

    private void clearCurrentRecords(Context context) {
        recordClearController.show(context, StringDecoder.decodeString("").intern(), qaPreview, () -> {
            mallOrders.clear();
            pointRecords.clear();
            mallOrdersLoaded = false;
            pointRecordsLoaded = false;
            loadMallHome(context);
            loadMallOrders(context);
            loadPointsRecords(context);
        });
    }

    private void confirmRecordDeletion(String message, Runnable action) {
        if (getParentActivity() == null || action == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setMessage(message);
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), (dialog, which) -> action.run());
        showDialog(builder.create());
    }

    private void createCheckoutMallOrder(Context context) {
        if (creatingOrder || TextUtils.isEmpty(checkoutGoodsId) || TextUtils.isEmpty(checkoutIdempotencyKey)) {
            return;
        }
        cacheCheckoutInputFields();
        if (!hasCompleteCheckoutAddress()) {
            checkoutMode = 1;
            render(context);
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), checkoutGoodsId);
            payload.put(StringDecoder.decodeString("").intern(), checkoutAddressId);
            payload.put(StringDecoder.decodeString("").intern(), checkoutReceiverName);
            payload.put(StringDecoder.decodeString("").intern(), checkoutReceiverPhone);
            payload.put(StringDecoder.decodeString("").intern(), fullCheckoutAddress());
            payload.put(StringDecoder.decodeString("").intern(), checkoutIdempotencyKey);
        } catch (Exception error) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        submitCheckoutIntent(context, payload);
    }

    private String currentCalendarMonth() {
        return new SimpleDateFormat(StringDecoder.decodeString("").intern(), Locale.US).format(new Date());
    }

    // Counts the run of consecutive signed days (at most 7) ending today, or yesterday if today is not signed yet.
    private int currentDayFromSignedDates(JSONObject signDates) {
        JSONArray dates = signDates.optJSONArray(StringDecoder.decodeString("").intern());
        if (dates == null || dates.length() == 0) {
            return 0;
        }
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(StringDecoder.decodeString("").intern(), Locale.US);
            formatter.setLenient(false);
            Set<String> signedDates = new HashSet<>();
            for (int i = 0; i < dates.length(); i++) {
                String value = dates.optString(i, "").trim();
                if (!TextUtils.isEmpty(value)) {
                    signedDates.add(value);
                }
            }
            Calendar cursor = Calendar.getInstance();
            cursor.setTime(new Date());
            boolean signedToday = signedDates.contains(formatter.format(cursor.getTime()));
            if (!signedToday) {
                cursor.add(Calendar.DAY_OF_MONTH, -1);
            }
            int consecutiveDays = 0;
            for (int i = 0; i < 7; i++) {
                if (!signedDates.contains(formatter.format(cursor.getTime()))) {
                    break;
                }
                consecutiveDays++;
                cursor.add(Calendar.DAY_OF_MONTH, -1);
            }
            return signedToday ? Math.max(1, consecutiveDays) : consecutiveDays + 1;
        } catch (Exception error) {
            return 0;
        }
    }

    private ImageView cutImage(Context context, int resource, ImageView.ScaleType scaleType) {
        ImageView view = new ImageView(context);
        view.setImageResource(resource);
        view.setScaleType(scaleType);
        return view;
    }

    private void deleteMallOrderRecord(Context context, MallOrder order) {
        if (order == null) {
            return;
        }
        if (qaPreview && order.orderId.startsWith(StringDecoder.decodeString("").intern())) {
            mallOrders.remove(order);
            render(context);
            return;
        }
        deleteRecord(context, order.orderId, StringDecoder.decodeString("").intern(), () -> mallOrders.remove(order));
    }

    private void deletePointRecord(Context context, MallRecord record) {
        if (record == null) {
            return;
        }
        if (qaPreview && TextUtils.isEmpty(record.recordId)) {
            pointRecords.remove(record);
            render(context);
            return;
        }
        deleteRecord(context, record.recordId, StringDecoder.decodeString("").intern(), () -> pointRecords.remove(record));
    }

    private void deleteRecord(Context context, String orderId, String businessType, Runnable removeFromList) {
        if (TextUtils.isEmpty(orderId)) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), orderId);
            payload.put(StringDecoder.decodeString("").intern(), businessType);
        } catch (Exception error) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorCode, data) -> {
            if (!ok) {
                String message = TextUtils.isEmpty(errorCode) ? StringDecoder.decodeString("").intern() : GatUserMessage.forDisplay(errorCode, StringDecoder.decodeString("").intern());
                showModal(StringDecoder.decodeString("").intern(), message);
                return;
            }
            removeFromList.run();
            if (content != null) {
                render(context);
            }
        });
    }

    private void exchangeFlowPoints(Context context, int points) {
        if (exchangingFlow || !showFlowPanel) {
            return;
        }
        JSONObject lastPoints;
        try {
            lastPoints = GatCommerceIntent.loadPoints(currentAccount, getUserConfig().getClientUserId());
        } catch (Exception error) {
            showModal(StringDecoder.decodeString("").intern(), "");
            return;
        }
        try {
            if (lastPoints != null) {
                if (lastPoints.optInt(StringDecoder.decodeString("").intern()) != points) {
                    showModal(StringDecoder.decodeString("").intern(), "");
                    return;
                }
                submitFlowIntent(context, lastPoints, true);
                return;
            }
            if (!rewardRules.loaded || !rewardRules.exchangeEnabled || points < rewardRules.minimumPoints) {
                showModal(StringDecoder.decodeString("").intern(), rewardRules.flowRule);
                return;
            }
            String idempotencyKey = new StringBuilder(StringDecoder.decodeString("").intern()).append(UUID.randomUUID().toString().toLowerCase(Locale.US)).toString();
            JSONObject payload = new JSONObject()
                    .put(StringDecoder.decodeString("").intern(), idempotencyKey)
                    .put(StringDecoder.decodeString("").intern(), idempotencyKey)
                    .put(StringDecoder.decodeString("").intern(), points)
                    .put(StringDecoder.decodeString("").intern(), rewardRules.flowPerPoint);
            submitFlowIntent(context, GatCommerceIntent.save(currentAccount, getUserConfig().getClientUserId(), StringDecoder.decodeString("").intern(), payload), false);
        } catch (Exception error) {
            showModal(StringDecoder.decodeString("").intern(), "");
        }
    }

    private void exchangeMallGoods(Context context, MallGoods goods) {
        if (creatingOrder || goods == null || TextUtils.isEmpty(goods.goodsId)) {
            return;
        }
        JSONObject storedIntent;
        try {
            storedIntent = GatCommerceIntent.load(currentAccount, getUserConfig().getClientUserId(), StringDecoder.decodeString("").intern());
        } catch (Exception error) {
            showModal(StringDecoder.decodeString("").intern(), "");
            return;
        }
        // An unfinished checkout is resumed instead of starting a new one.
        if (storedIntent != null) {
            recoverCheckoutIntent(context);
            return;
        }
        creatingOrder = true;
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), goods.goodsId);
        } catch (Exception error) {
            creatingOrder = false;
            showModal(StringDecoder.decodeString("").intern(), "");
            return;
        }
        protocolRepository.invokeBizRaw("", payload, (ok, errorCode, data) -> {
            if (!ok || data == null) {
                creatingOrder = false;
                String message = TextUtils.isEmpty(errorCode) ? StringDecoder.decodeString("").intern() : GatUserMessage.forDisplay(errorCode, StringDecoder.decodeString("").intern());
                showModal(StringDecoder.decodeString("").intern(), message);
                return;
            }
            MallGoods authoritativeGoods = goodsFromJson(data.optJSONObject(StringDecoder.decodeString("").intern()), goods);
            currentPoints = data.optInt(StringDecoder.decodeString("").intern(), currentPoints);
            boolean available = authoritativeGoods != null && authoritativeGoods.available && authoritativeGoods.stock > 0
                    && currentPoints >= authoritativeGoods.points;
            boolean canExchange = data.optBoolean(StringDecoder.decodeString("").intern(), available);
            creatingOrder = false;
            if (authoritativeGoods == null || !authoritativeGoods.available || authoritativeGoods.stock <= 0) {
                showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
                return;
            }
            if (!canExchange) {
                String message = data.optString(StringDecoder.decodeString("").intern(), "");
                showModal(StringDecoder.decodeString("").intern(), GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
                return;
            }
            openCheckoutPanel(context, authoritativeGoods.goodsId, data.optJSONObject(StringDecoder.decodeString("").intern()));
        });
    }

    private String fieldValue(EditText input) {
        return input == null ? "" : input.getText().toString().trim();
    }

    private int firstPositiveInt(JSONObject object, String... names) {
        if (object == null || names == null) {
            return 0;
        }
        for (String name : names) {
            if (object.has(name)) {
                int value = object.optInt(name, 0);
                if (value > 0) {
                    return value;
                }
            }
        }
        return 0;
    }

    private String fullCheckoutAddress() {
        if (!TextUtils.isEmpty(checkoutProvince) && !checkoutAddress.startsWith(checkoutProvince)) {
            return new StringBuilder(checkoutProvince).append(checkoutAddress).toString();
        }
        return checkoutAddress;
    }

}
