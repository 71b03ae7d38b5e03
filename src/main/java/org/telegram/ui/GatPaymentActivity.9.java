package org.telegram.ui;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import apkmanager.stringen.v1.StringDecoder;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatPaymentActivity extends BaseFragment {
    private static final long SERVICE_SETTINGS_TIMEOUT_MS = 15000L;
    private final GatProtocolRepository protocolRepository;

    private float scaleFactor = 1.0f;

    private boolean serviceStopped;

    private boolean noDisturb;

    private Utilities.Callback<JSONObject> paymentSummaryListener;

    private boolean serviceSettingsSaving;

    private int serviceSettingsGeneration;

    private Runnable serviceSettingsTimeout;

    private boolean paymentHomeLoading;

    private boolean paymentHomeLoaded;

    private boolean paymentHomeQa;

    private boolean billFilterDropdownVisible;

    private BillRow[] loadedBillRows;

    private String loadedBillType;

    private PaymentRecord[] exchangeRecords;

    private PaymentRecord[] pointsOrderRecords;

    private PaymentRecord[] walletRecords;

    private PaymentRecord[] redPointsRecords;

    private PaymentRecord[] rechargeWithdrawRecords;

    private static class BillRow {
        final String recordId;
        final String type;
        final String title;
        final String time;
        final String amount;
        final String status;
        final int iconRes;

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

    private PaymentRecord[] rechargeWithdrawRecords() {
        if (rechargeWithdrawRecords == null) {
            rechargeWithdrawRecords = new PaymentRecord[]{
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), 1),
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), -1),
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), -1),
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), 1),
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), -1)
            };
        }
        return rechargeWithdrawRecords;
    }

    private PaymentRecord[] redPointsRecords() {
        if (redPointsRecords == null) {
            redPointsRecords = new PaymentRecord[]{
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), 1),
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), -1),
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), 1),
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), 1)
            };
        }
        return redPointsRecords;
    }

    private void refreshBillRows(Context context) {
        billFilterDropdownVisible = false;
        String billType = loadedBillType = billTypeForMode();
        loadedBillRows = new BillRow[0];
        rebuild(context);
        loadBillRows(context, billType, true, null);
    }

    private void removePaymentRecord(String recordId) {
        exchangeRecords = removePaymentRecord(exchangeRecords, recordId);
        pointsOrderRecords = removePaymentRecord(pointsOrderRecords, recordId);
        walletRecords = removePaymentRecord(walletRecords, recordId);
        redPointsRecords = removePaymentRecord(redPointsRecords, recordId);
        rechargeWithdrawRecords = removePaymentRecord(rechargeWithdrawRecords, recordId);
    }

    private PaymentRecord[] removePaymentRecord(PaymentRecord[] source, String recordId) {
        if (source == null || recordId == null) {
            return source;
        }
        int count = 0;
        for (PaymentRecord record : source) {
            if (!recordId.equals(record.recordId)) {
                count++;
            }
        }
        if (count == source.length) {
            return source;
        }
        PaymentRecord[] updated = new PaymentRecord[count];
        int index = 0;
        for (PaymentRecord record : source) {
            if (!recordId.equals(record.recordId)) {
                updated[index++] = record;
            }
        }
        return updated;
    }

    private BillRow[] repeatedRows(String type, int iconRes, String title, String time, String amount, String status, int count) {
        BillRow[] rows = new BillRow[count];
        for (int i = 0; i < count; i++) {
            rows[i] = new BillRow(StringDecoder.decodeString("").intern() + type + StringDecoder.decodeString("").intern() + i,
                    type, iconRes, title, time, amount, status);
        }
        return rows;
    }

    private GradientDrawable roundRect(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusDp));
        if (Color.alpha(strokeColor) != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    // Negative values are passed through unscaled.
    private int s(float value) {
        return value < 0f ? Math.round(value) : Math.round(value * scaleFactor);
    }

    private int s(int value) {
        return value < 0 ? value : Math.round(value * scaleFactor);
    }

    private void saveServiceSettings(Context context, boolean desiredServiceStopped, boolean desiredNoDisturb) {
        if (paymentHomeQa) {
            serviceStopped = desiredServiceStopped;
            noDisturb = desiredNoDisturb;
            rebuildMenuOverlay(context);
            return;
        }
        if (serviceSettingsSaving || paymentHomeLoading) {
            return;
        }
        final int account = currentAccount;
        if (account != UserConfig.selectedAccount) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        // Each save gets its own generation; stale callbacks and timeouts are ignored.
        final int generation = ++serviceSettingsGeneration;
        serviceSettingsSaving = true;
        rebuildMenuOverlay(context);
        serviceSettingsTimeout = () -> {
            if (generation != serviceSettingsGeneration) {
                return;
            }
            serviceSettingsGeneration++;
            finishSavingServiceSettings();
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            rebuildMenuOverlay(context);
        };
        AndroidUtilities.runOnUIThread(serviceSettingsTimeout, SERVICE_SETTINGS_TIMEOUT_MS);
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), desiredServiceStopped);
            body.put(StringDecoder.decodeString("").intern(), desiredNoDisturb);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), body, (ok, message, result) -> {
            if (generation != serviceSettingsGeneration || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            if (!ok || !matchesServiceSettings(result, desiredServiceStopped, desiredNoDisturb)) {
                finishSavingServiceSettings();
                rebuildMenuOverlay(context);
                String safeMessage = TextUtils.isEmpty(message)
                        || StringDecoder.decodeString("").intern().equals(message)
                        || StringDecoder.decodeString("").intern().equals(message)
                        ? StringDecoder.decodeString("").intern()
                        : GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern());
                showModal(StringDecoder.decodeString("").intern(), safeMessage);
                return;
            }
            protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), null, (summaryOk, summaryMessage, summaryResult) -> {
                if (generation != serviceSettingsGeneration || currentAccount != UserConfig.selectedAccount) {
                    return;
                }
                finishSavingServiceSettings();
                if (!summaryOk || !hasCompletePaymentSections(summaryResult)
                        || !matchesServiceSettings(summaryResult, desiredServiceStopped, desiredNoDisturb)) {
                    rebuildMenuOverlay(context);
                    showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
                    return;
                }
                applyPaymentHome(summaryResult);
                paymentHomeLoaded = true;
                rebuild(context);
                if (paymentSummaryListener != null) {
                    paymentSummaryListener.run(summaryResult.optJSONObject(StringDecoder.decodeString("").intern()));
                }
            });
        });
    }

}
