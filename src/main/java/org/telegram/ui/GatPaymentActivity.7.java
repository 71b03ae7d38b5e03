package org.telegram.ui;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import apkmanager.stringen.v1.StringDecoder;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatPaymentActivity extends BaseFragment {

    private FrameLayout content;
    private int exchangeGeneration;
    private boolean exchangeLoaded;
    private boolean exchangeLoading;
    private Runnable exchangeTimeout;
    private boolean paymentHomeLoaded;
    private boolean paymentHomeLoading;
    private boolean paymentHomeQa;
    private int paymentHomeRequestGeneration;
    private Runnable paymentHomeTimeout;
    private int currentState;
    private int billDetailMode;
    private String paymentHomeError;
    private String billStartDate;
    private String billEndDate;
    private String exchangeError;
    private final GatProtocolRepository protocolRepository;
    private PaymentRecord[] pointsOrderRecords;
    private PaymentRecord[] walletRecords;
    private PaymentRecord[] redPointsRecords;
    private PaymentRecord[] rechargeWithdrawRecords;
    private boolean strictHandoffPreview;

    private void loadExchangeBillPage(String type, int offset, int generation, long clientUserId,
            JSONArray records, HashSet<String> ids, int page, Utilities.Callback<String> ready) {
        if (page >= 100) {
            ready.run(StringDecoder._se_v1("").intern());
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder._se_v1("").intern(), type)
                    .put(StringDecoder._se_v1("").intern(), offset)
                    .put(StringDecoder._se_v1("").intern(), 50);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), request, (ok, message, body) -> {
            if (!exchangeRequestCurrent(generation, clientUserId)) {
                return;
            }
            JSONArray items = body == null ? null : body.optJSONArray(StringDecoder._se_v1("").intern());
            if (!ok || items == null) {
                String error;
                if (TextUtils.isEmpty(message)) {
                    error = StringDecoder._se_v1("").intern();
                } else if (StringDecoder._se_v1("").intern().equals(message)) {
                    error = StringDecoder._se_v1("").intern();
                } else {
                    error = message;
                }
                ready.run(error);
                return;
            }
            Integer next = exchangeNextOffset(body, offset, items.length());
            if (next == null) {
                ready.run(StringDecoder._se_v1("").intern());
                return;
            }
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                String idKey = StringDecoder._se_v1("").intern();
                // every bill needs a non-empty, not yet seen id
                if (item == null || !(item.opt(idKey) instanceof String)
                        || TextUtils.isEmpty(item.optString(idKey)) || !ids.add(item.optString(idKey))) {
                    ready.run(StringDecoder._se_v1("").intern());
                    return;
                }
                records.put(item);
            }
            if (next >= 0) {
                loadExchangeBillPage(type, next, generation, clientUserId, records, ids, page + 1, ready);
            } else {
                ready.run("");
            }
        });
    }

    private void loadExchangeLedgerPage(int offset, int generation, long clientUserId,
            JSONArray records, HashSet<String> ids, int page, Utilities.Callback<String> ready) {
        if (page >= 100) {
            ready.run(StringDecoder._se_v1("").intern());
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                    .put(StringDecoder._se_v1("").intern(), offset == 0 ? "" : String.valueOf(offset))
                    .put(StringDecoder._se_v1("").intern(), 50);
        } catch (Exception error) {
            ready.run(StringDecoder._se_v1("").intern());
            return;
        }
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), request, (ok, message, body) -> {
            if (!exchangeRequestCurrent(generation, clientUserId)) {
                return;
            }
            JSONArray items = body == null ? null : body.optJSONArray(StringDecoder._se_v1("").intern());
            String typeKey = StringDecoder._se_v1("").intern();
            if (!ok || items == null
                    || !StringDecoder._se_v1("").intern().equals(body.optString(typeKey))
                    || body.optLong(StringDecoder._se_v1("").intern(), 0L) <= 0L) {
                String error;
                if (TextUtils.isEmpty(message)) {
                    error = StringDecoder._se_v1("").intern();
                } else if (StringDecoder._se_v1("").intern().equals(message)) {
                    error = StringDecoder._se_v1("").intern();
                } else {
                    error = message;
                }
                ready.run(error);
                return;
            }
            Integer next = exchangeNextOffset(body, offset, items.length());
            if (next == null) {
                ready.run(StringDecoder._se_v1("").intern());
                return;
            }
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                String id = item == null ? "" : item.optString(StringDecoder._se_v1("").intern());
                String type = item == null ? "" : item.optString(typeKey);
                Object amount = item == null ? null : item.opt(StringDecoder._se_v1("").intern());
                // each ledger entry must pass all field checks and carry a unique id
                if (item == null || !id.matches(StringDecoder._se_v1("").intern())
                        || !StringDecoder._se_v1("").intern().equals(item.optString(StringDecoder._se_v1("").intern()))
                        || (!StringDecoder._se_v1("").intern().equals(type)
                                && !StringDecoder._se_v1("").intern().equals(type)
                                && !StringDecoder._se_v1("").intern().equals(type))
                        || !(item.opt(StringDecoder._se_v1("").intern()) instanceof String)
                        || !(item.opt(StringDecoder._se_v1("").intern()) instanceof String)
                        || (!(amount instanceof Integer) && !(amount instanceof Long))
                        || Math.abs(((Number) amount).longValue()) != 1L
                        || item.optLong(StringDecoder._se_v1("").intern(), 0L) <= 0L || !ids.add(id)) {
                    ready.run(StringDecoder._se_v1("").intern());
                    return;
                }
                records.put(item);
            }
            if (next >= 0) {
                loadExchangeLedgerPage(next, generation, clientUserId, records, ids, page + 1, ready);
            } else {
                ready.run("");
            }
        });
    }

    private void loadExchangeBills(Context p) {
        if (paymentHomeQa || exchangeLoading || content == null || isFinished
                || currentAccount != UserConfig.selectedAccount) return;
        int generation = ++exchangeGeneration;
        long clientUserId = getUserConfig().getClientUserId();
        exchangeLoading = true;
        exchangeError = "";
        JSONArray records = new JSONArray(), ledger = new JSONArray();
        // three bill types plus the ledger
        final int[] remaining = {4};
        final String[] firstError = {""};
        AndroidUtilities.runOnUIThread(exchangeTimeout = () -> {
            if (generation != exchangeGeneration) return;
            exchangeGeneration++;
            exchangeLoading = false;
            exchangeError = StringDecoder._se_v1("").intern();
            exchangeTimeout = null;
            if (content != null) rebuild(p);
        }, 15_000);
        rebuild(p);
        Utilities.Callback<String> done = error -> {
            if (!exchangeRequestCurrent(generation, clientUserId)) return;
            if (!TextUtils.isEmpty(error)) firstError[0] = error;
            if (--remaining[0] != 0) return;
            exchangeLoading = false;
            AndroidUtilities.cancelRunOnUIThread(exchangeTimeout);
            exchangeTimeout = null;
            exchangeError = firstError[0];
            if (TextUtils.isEmpty(exchangeError)) {
                applyExchangeBills(records, ledger);
                exchangeLoaded = true;
            }
            if (content != null) rebuild(p);
        };
        for (String type : new String[]{StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()}) {
            loadExchangeBillPage(type, 0, generation, clientUserId, records,
                    new HashSet<>(), 0, done);
        }
        loadExchangeLedgerPage(0, generation, clientUserId, ledger, new HashSet<>(), 0, done);
    }

    private void loadInitialProtocolData(Context p) {
        if (strictHandoffPreview) return;
        if (billDetailMode >= 20) {
            loadBillRows(p, billTypeForMode(), false, null);
        } else {
            loadPaymentHome(p);
        }
    }

    private void loadPaymentHome(Context p) {
        if (paymentHomeQa || paymentHomeLoaded || paymentHomeLoading || isFinished
                || currentAccount != UserConfig.selectedAccount) return;
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder._se_v1("").intern(), true);
        } catch (JSONException error) {
            return;
        }
        paymentHomeLoading = true;
        paymentHomeError = "";
        int generation = ++paymentHomeRequestGeneration;
        long clientUserId = getUserConfig().getClientUserId();
        AndroidUtilities.runOnUIThread(paymentHomeTimeout = () -> {
            if (generation != paymentHomeRequestGeneration) return;
            paymentHomeRequestGeneration++;
            paymentHomeLoading = false;
            paymentHomeTimeout = null;
            paymentHomeError = StringDecoder._se_v1("").intern();
            if (content != null && fragmentView != null) rebuild(p);
        }, 15_000);
        GatNativeChat.request(this, "", request, (ok, message, body) -> {
            if (generation != paymentHomeRequestGeneration
                    || currentAccount != UserConfig.selectedAccount
                    || clientUserId != getUserConfig().getClientUserId()) {
                return;
            }
            AndroidUtilities.cancelRunOnUIThread(paymentHomeTimeout);
            paymentHomeTimeout = null;
            paymentHomeLoading = false;
            if (ok && hasCompletePaymentSections(body)) {
                applyPaymentHome(body);
                paymentHomeLoaded = true;
                if (currentState == 4 && !exchangeLoaded) {
                    loadExchangeBills(p);
                }
            } else {
                paymentHomeError = !TextUtils.isEmpty(message) && !StringDecoder._se_v1("").intern().equals(message)
                        ? GatPaymentMessageSummary.localizeProductName(message)
                        : StringDecoder._se_v1("").intern();
            }
            if (content != null && fragmentView != null) {
                rebuild(p);
                content.postOnAnimation(this::acknowledgeVisiblePaymentMessages);
            }
        });
    }

    private void loadPaymentRecordsForState(Context p, int state, Runnable done) {
        String type = state == 1 ? StringDecoder._se_v1("").intern() : state == 2
                ? StringDecoder._se_v1("").intern() : state == 3
                    ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
        JSONObject req = new JSONObject();
        try {
            req.put(StringDecoder._se_v1("").intern(), type);
            req.put(StringDecoder._se_v1("").intern(), "");
            req.put(StringDecoder._se_v1("").intern(), 20);
            if (billStartDate.length() > 0) {
                req.put(StringDecoder._se_v1("").intern(), billStartDate);
            }
            if (billEndDate.length() > 0) {
                req.put(StringDecoder._se_v1("").intern(), billEndDate);
            }
        } catch (Exception ignore) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), req, (res, err, data) -> {
            if (res && data != null) {
                PaymentRecord[] records = parsePaymentRecords(
                        data.optJSONArray(StringDecoder._se_v1("").intern()), new PaymentRecord[0]);
                if (state == 1) {
                    walletRecords = records;
                } else if (state == 2) {
                    redPointsRecords = records;
                } else if (state == 3) {
                    rechargeWithdrawRecords = records;
                } else {
                    pointsOrderRecords = records;
                }
            }
            if (done != null) done.run();
        });
    }

    private boolean matchesServiceSettings(JSONObject source,
            boolean green, boolean red) {
        if (source == null) {
            return false;
        }
        String greenKey = StringDecoder._se_v1("").intern();
        String redKey = StringDecoder._se_v1("").intern();
        return source.opt(greenKey) instanceof Boolean
                && source.opt(redKey) instanceof Boolean
                && source.optLong(StringDecoder._se_v1("").intern(), 0L) > 0L
                && source.optBoolean(greenKey) == green
                && source.optBoolean(redKey) == red;
    }

}
