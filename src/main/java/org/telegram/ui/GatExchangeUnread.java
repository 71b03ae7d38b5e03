package org.telegram.ui;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;

// Unread state of one account's exchange orders: counters per order list and whether a sold order was paid.
// Server snapshots taken before a local change (read, terminal order) are dropped as stale; another user signing in
// on the account starts from nothing.
final class GatExchangeUnread {
    private static final Map<Integer, GatExchangeUnread> accounts = new HashMap<>();

    int count;
    int processing;
    int done;
    int cancelled;
    boolean hasPaidSellOrder;

    private final int account;
    private final Set<String> paidSellOrders = new HashSet<>();
    private final Map<Object, Runnable> observers = new LinkedHashMap<>();
    private long revision;
    private boolean refreshing;
    private long userId;

    private GatExchangeUnread(int account) {
        this.account = account;
    }

    static GatExchangeUnread forAccount(int account) {
        GatExchangeUnread state = accounts.get(account);
        if (state == null) {
            state = new GatExchangeUnread(account);
            accounts.put(account, state);
        }
        long clientUserId = UserConfig.getInstance(account).getClientUserId();
        if (state.userId != clientUserId) {
            state.userId = clientUserId;
            state.revision++;
            state.count = state.processing = state.done = state.cancelled = 0;
            state.paidSellOrders.clear();
            state.hasPaidSellOrder = false;
        }
        return state;
    }

    static boolean isPaidSellOrder(JSONObject order) {
        if (order == null || !StringDecoder.decodeString("").intern().equals(order.optString(StringDecoder.decodeString("").intern()))) {
            return false;
        }
        return order.optBoolean(StringDecoder.decodeString("").intern(), false)
                || StringDecoder.decodeString("").intern().equals(order.optString(StringDecoder.decodeString("").intern()));
    }

    // A read cursor is a short token of letters, digits and the separators _ - . :
    static boolean validCursor(String cursor) {
        if (cursor == null || cursor.isEmpty() || cursor.length() > 128) {
            return false;
        }
        for (int i = 0; i < cursor.length(); i++) {
            char ch = cursor.charAt(i);
            if (!(ch < 128 && Character.isLetterOrDigit(ch)) && ch != '_' && ch != '-' && ch != '.' && ch != ':') {
                return false;
            }
        }
        return true;
    }

    long begin() {
        return revision;
    }

    void apply(long baseline, JSONObject unread) {
        if (unread == null || baseline != revision) {
            return;
        }
        readCounters(unread);
        notifyObservers();
    }

    boolean afterRead(JSONObject unread) {
        if (unread == null) {
            return false;
        }
        revision++;
        readCounters(unread);
        notifyObservers();
        return true;
    }

    void afterTerminalOrder(long userId, String orderId, JSONObject unread) {
        if (userId != UserConfig.getInstance(account).getClientUserId()) {
            return;
        }
        revision++;
        if (orderId != null) {
            paidSellOrders.remove(orderId);
            hasPaidSellOrder = !paidSellOrders.isEmpty();
        }
        if (unread != null) {
            readCounters(unread);
        } else if (processing > 0) {
            processing--;
        }
        notifyObservers();
    }

    void refreshPaidOrders(BaseFragment owner) {
        if (refreshing || owner == null || owner.getCurrentAccount() != account) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            payload.put(StringDecoder.decodeString("").intern(), true);
            payload.put(StringDecoder.decodeString("").intern(), 50);
        } catch (Exception e) {
            return;
        }
        refreshing = true;
        long userId = UserConfig.getInstance(account).getClientUserId();
        long baseline = revision;
        new GatProtocolRepository().invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, message, data) -> {
            refreshing = false;
            if (!ok || data == null || baseline != revision || userId != UserConfig.getInstance(account).getClientUserId()) {
                return;
            }
            JSONArray orders = data.optJSONArray(StringDecoder.decodeString("").intern());
            if (orders != null) {
                paidSellOrders.clear();
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject order = orders.optJSONObject(i);
                    if (isPaidSellOrder(order)) {
                        paidSellOrders.add(order.optString(StringDecoder.decodeString("").intern()));
                    }
                }
                hasPaidSellOrder = !paidSellOrders.isEmpty();
            }
            JSONObject unread = data.optJSONObject(StringDecoder.decodeString("").intern());
            if (unread != null) {
                readCounters(unread);
            }
            notifyObservers();
        });
    }

    void observePaidOrders(Object owner, Runnable onChange) {
        if (owner != null && onChange != null) {
            observers.put(owner, onChange);
        }
    }

    void stopObservingPaidOrders(Object owner) {
        observers.remove(owner);
    }

    private void readCounters(JSONObject unread) {
        count = Math.max(0, unread.optInt(StringDecoder.decodeString("").intern(), count));
        processing = Math.max(0, unread.optInt(StringDecoder.decodeString("").intern(), processing));
        done = Math.max(0, unread.optInt(StringDecoder.decodeString("").intern(), done));
        cancelled = Math.max(0, unread.optInt(StringDecoder.decodeString("").intern(), cancelled));
        String paidKey = StringDecoder.decodeString("").intern();
        if (unread.has(paidKey)) {
            hasPaidSellOrder = unread.optBoolean(paidKey, hasPaidSellOrder) || !paidSellOrders.isEmpty();
        }
    }

    private void notifyObservers() {
        for (Runnable observer : new ArrayList<>(observers.values())) {
            observer.run();
        }
    }
}
