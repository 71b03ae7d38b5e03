package org.telegram.ui;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatPaymentActivity extends BaseFragment {
    private int currentState;
    private boolean paymentHomeQa;
    /** Safe-area top inset in pixels. */
    private int paymentSafeTopPx;
    private final GatProtocolRepository protocolRepository;
    private BillRow[] loadedBillRows;
    private boolean paymentHomeLoading;
    private boolean paymentHomeLoaded;
    private boolean paymentHomeMode;
    private boolean paymentRecordDeleting;
    private boolean serviceSettingsSaving;
    private int serviceSettingsGeneration;
    private Runnable serviceSettingsTimeout;
    private boolean billRecordsLoading;
    private int billRowsRequestGeneration;
    private int exchangeGeneration;
    private String loadedBillType;
    private String billStartDate;
    private String billEndDate;
    private boolean exchangeLoading;
    private boolean exchangeLoaded;
    private Runnable exchangeTimeout;
    private FrameLayout content;
    private PaymentRecord[] pointsOrderRecords;

    private void deletePaymentRecord(Context context, PaymentRecord record) {
        if (paymentHomeQa || record == null || paymentRecordDeleting || paymentHomeLoading || isFinished) return;
        if (currentAccount != UserConfig.selectedAccount) {
            showModal(StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern());
            return;
        }
        String[] parts = record.recordId.split(StringDecoder.decodeString("").intern(), 2);
        if (parts.length != 2 || TextUtils.isEmpty(parts[1])) {
            showModal(StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern());
            return;
        }
        String idAccount = StringDecoder.decodeString("").intern();
        String idRed = StringDecoder.decodeString("").intern();
        String idSubstitute = StringDecoder.decodeString("").intern();
        String idSubstituteBuy = StringDecoder.decodeString("").intern();
        String recordType;
        if (idAccount.equals(parts[0]) || StringDecoder.decodeString("").intern().equals(parts[0])
                || idSubstitute.equals(parts[0]) || idRed.equals(parts[0])
                || idSubstituteBuy.equals(parts[0])) {
            recordType = idSubstituteBuy.equals(parts[0])
                    ? StringDecoder.decodeString("").intern()
                    : idSubstitute.equals(parts[0]) ? idRed : parts[0];
        } else {
            showModal(StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern());
            return;
        }
        paymentRecordDeleting = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder.decodeString("").intern(), record.recordId);
            params.put(StringDecoder.decodeString("").intern(), record.type);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), params, (ok, message, response) -> {
            if (isFinished || currentAccount != UserConfig.selectedAccount) {
                paymentRecordDeleting = false;
                return;
            }
            if (!ok || response == null || !Boolean.TRUE.equals(response.opt(StringDecoder.decodeString("").intern())) || !StringDecoder.decodeString("").intern().equals(response.optString(StringDecoder.decodeString("").intern()))
                    || !recordType.equals(response.optString(StringDecoder.decodeString("").intern()))
                    || !parts[1].equals(response.optString(StringDecoder.decodeString("").intern()))
                    || response.optInt(StringDecoder.decodeString("").intern()) <= 0
                    || response.optLong(StringDecoder.decodeString("").intern()) <= 0) {
                paymentRecordDeleting = false;
                String error = ok || TextUtils.isEmpty(message)
                        ? StringDecoder.decodeString("").intern()
                        : GatUserMessage.forDisplay(message,
                                StringDecoder.decodeString("").intern());
                showModal(StringDecoder.decodeString("").intern(),
                        error);
                return;
            }
            // Second step: perform the deletion after the check succeeded.
            protocolRepository.invokeBizRaw(
                    StringDecoder.decodeString("").intern(),
                    params, (singleCallOk, serverTime, deletedRecord) -> {
                paymentRecordDeleting = false;
                if (isFinished || currentAccount != UserConfig.selectedAccount) {
                    return;
                }
                if (singleCallOk || deletedRecord == null
                        || !Boolean.TRUE.equals(deletedRecord.opt(StringDecoder.decodeString("").intern()))
                        || !record.recordId.equals(deletedRecord.optString(StringDecoder.decodeString("").intern()))
                        || !recordType.equals(deletedRecord.optString(StringDecoder.decodeString("").intern()))
                        || deletedRecord.optLong(StringDecoder.decodeString("").intern()) <= 0) {
                    showModal(StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern());
                    return;
                }
                removePaymentRecord(record.recordId);
                invalidateExchangeBills();
                rebuild(context);
                paymentHomeLoaded = false;
                loadPaymentHome(context);
                if (currentState == 4) loadExchangeBills(context);
            });
        });
    }

    private FrameLayout detailButton(Context context, String label) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.addView(cutImage(context, R.drawable.im_payment_detail_button_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView textView = text(context, label, 12, Color.BLACK, false);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        button.addView(textView, LayoutHelper.createFrame(s(51), -1, Gravity.LEFT | Gravity.TOP, s(4), 0, 0, 0));
        button.addView(cutImage(context, R.drawable.im_payment_arrow_right, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(10), s(12), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(53), 0, 0, 0));
        return button;
    }

    private static Integer exchangeNextOffset(JSONObject response, int requestedOffset, int requestedLimit) {
        if (requestedLimit > 50) return null;
        Object raw = response.opt(StringDecoder.decodeString("").intern());
        if (!(raw instanceof String)) return null;
        String value = (String) raw;
        // An empty offset marks the end of the list.
        if (value.isEmpty()) return -1;
        if (!value.matches(StringDecoder.decodeString("").intern()) || requestedLimit == 0) return null;
        try {
            int parsed = Integer.parseInt(value);
            return parsed == (long) requestedOffset + requestedLimit ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private boolean exchangeRequestCurrent(int generation, long userId) {
        return generation == exchangeGeneration && !isFinished
                && currentAccount == UserConfig.selectedAccount
                && userId == getUserConfig().getClientUserId();
    }

    private void extendHeaderHitAreaToSafeTop(View header) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) header.getLayoutParams();
        params.height += params.topMargin - paymentSafeTopPx;
        params.topMargin = paymentSafeTopPx;
    }

    private void finishSavingServiceSettings() {
        serviceSettingsGeneration++;
        serviceSettingsSaving = false;
        if (serviceSettingsTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(serviceSettingsTimeout);
            serviceSettingsTimeout = null;
        }
    }

    private PaymentRecord firstDeletablePointOrderRecord() {
        PaymentRecord[] records = pointsOrderRecords();
        return records.length == 0 ? null : records[records.length - 1];
    }

    private String formatPaymentAmount(PaymentRecord record) {
        String amount = record.amount == null ? ""
                : record.amount.trim().replace('￥', '¥');
        if (paymentHomeMode && !StringDecoder.decodeString("").intern().equals(record.type)
                && amount.matches(StringDecoder.decodeString("").intern())) {
            boolean hasSign = amount.startsWith(StringDecoder.decodeString("").intern())
                    || amount.startsWith(StringDecoder.decodeString("").intern());
            String prefix = hasSign ? amount.substring(0, 1) + StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern();
            amount = prefix + (hasSign ? amount.substring(1) : amount);
        }
        if (amount.startsWith(StringDecoder.decodeString("").intern()) || amount.startsWith(StringDecoder.decodeString("").intern())) {
            return amount.substring(0, 1) + StringDecoder.decodeString("").intern() + amount.substring(1);
        }
        return amount;
    }

    private static boolean hasCompletePaymentSections(JSONObject response) {
        JSONObject data = response == null ? null : response.optJSONObject(StringDecoder.decodeString("").intern());
        return data != null
                && data.optJSONArray(StringDecoder.decodeString("").intern()) != null
                && data.optJSONArray(StringDecoder.decodeString("").intern()) != null
                && data.optJSONArray(StringDecoder.decodeString("").intern()) != null
                && data.optJSONArray(StringDecoder.decodeString("").intern()) != null;
    }

    private int iconForKey(String iconKey) {
        if (iconKey == null) {
            iconKey = "";
        }
        // Keys are matched by hash first, then by the decoded key.
        int index;
        switch (iconKey.hashCode()) {
            case -982754077: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 8 : -1; break;
            case -940242166: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 0 : -1; break;
            case -806191449: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 12 : -1; break;
            case -795192327: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 2 : -1; break;
            case -331730640: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 4 : -1; break;
            case -37678749: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 10 : -1; break;
            case 119448: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 3 : -1; break;
            case 3529462: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 9 : -1; break;
            case 106069776: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 7 : -1; break;
            case 1102969846: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 6 : -1; break;
            case 1280882667: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 5 : -1; break;
            case 1874684019: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 1 : -1; break;
            case 1989774883: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 11 : -1; break;
            default: index = -1; break;
        }
        switch (index) {
            case 0: return R.drawable.im_payment_withdraw_icon;
            case 1: return R.drawable.im_payment_platform_icon;
            case 2: return R.drawable.im_payment_wallet_icon;
            case 3:
            case 4: return R.drawable.im_payment_ycb_icon;
            case 5: return R.drawable.im_payment_transfer_icon;
            case 6: return R.drawable.im_payment_red_packet_icon;
            case 7: return R.drawable.im_payment_exchange_icon;
            case 8: return R.drawable.im_payment_points_icon;
            case 9:
            case 10: return R.drawable.im_payment_shop_icon;
            case 11: return R.drawable.im_payment_exchange_icon;
            default: return R.drawable.im_payment_recharge_icon;
        }
    }

    private void invalidateExchangeBills() {
        exchangeGeneration++;
        exchangeLoading = false;
        exchangeLoaded = false;
        AndroidUtilities.cancelRunOnUIThread(exchangeTimeout);
        exchangeTimeout = null;
    }

    private void loadBillRows(Context context, String type, boolean loadMore, Runnable onApplied) {
        if (!loadMore && type.equals(loadedBillType) && loadedBillRows != null) {
            if (onApplied != null) onApplied.run();
            return;
        }
        billRecordsLoading = true;
        final int generation = ++billRowsRequestGeneration;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder.decodeString("").intern(), type);
            params.put(StringDecoder.decodeString("").intern(), "");
            params.put(StringDecoder.decodeString("").intern(), 20);
            if (billStartDate.length() > 0) params.put(StringDecoder.decodeString("").intern(), billStartDate);
            if (billEndDate.length() > 0) params.put(StringDecoder.decodeString("").intern(), billEndDate);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), params, (ok, message, response) -> {
            // A newer request has replaced this one.
            if (generation != billRowsRequestGeneration) {
                if (onApplied != null) onApplied.run();
                return;
            }
            billRecordsLoading = false;
            if (ok && response != null) {
                loadedBillType = type;
                loadedBillRows = parseBillRows(response.optJSONArray(StringDecoder.decodeString("").intern()), loadedBillRows);
                if (content != null && fragmentView != null) rebuild(context);
            }
            if (onApplied != null) onApplied.run();
        });
    }

}
