/*
 * Keeps a per-user cache of payment card state rows as JSON objects, held in memory in insertion
 * order, capped in size and persisted to SharedPreferences. record accepts a successful response
 * only when it belongs to the signed-in user and its data repeats the request. The row is then
 * normalised through checked, combined with any existing row by merge, moved to the newest
 * position and written back. get looks rows up by kind and order number and hands out copies. Both
 * public entry points lock on the class, and up to four account/user stores stay loaded at once.
 */
package org.telegram.ui;

import android.content.SharedPreferences;
import android.util.LruCache;

import apkmanager.stringen.v1.StringDecoder;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.UserConfig;

final class GatPaymentCardStateCache {
    /**
     * Upper bound on rows per store, applied when loading (only the newest entries of the stored
     * array are read) and after each record.
     */
    private static final int LIMIT = 256;
    /**
     * Stores are keyed by account index plus user id, and only four stay resident. An evicted
     * store is rebuilt from preferences on next use, so nothing is lost, because each change is
     * saved as it happens.
     */
    private static final LruCache<String, Store> stores = new LruCache<>(4);

    private static final class Store {
        /**
         * Iteration runs oldest first. Putting an existing key keeps its original position, which
         * is why record removes a row before putting it again.
         */
        final LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
        final SharedPreferences preferences;

        Store(String account) {
            // The file name ends with the account/user key, so each user on each account slot gets
            // a separate file. Mode 0 is the private mode.
            preferences = ApplicationLoader.applicationContext.getSharedPreferences(StringDecoder._se_v1("").intern() + account, 0);
            try {
                // A fixed default is parsed when nothing is stored yet. A parse failure ends
                // loading but keeps the rows already read.
                JSONArray array = new JSONArray(preferences.getString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
                // Starting at length minus LIMIT reads only the newest entries. For example, with
                // 300 stored entries reading starts at index 44.
                for (int i = Math.max(0, array.length() - LIMIT); i < array.length(); i++) {
                    JSONObject row = array.optJSONObject(i);
                    if (row == null) continue;
                    String kind = row.optString(StringDecoder._se_v1("").intern());
                    // Stored values are checked again on load, so rows whose shape no longer
                    // passes are dropped rather than kept.
                    JSONObject value = checked(kind, row.optJSONObject(StringDecoder._se_v1("").intern()));
                    // Duplicate keys in the stored array collapse to one row: the last value wins
                    // but the first position is kept.
                    if (value != null) rows.put(key(kind, value), value);
                }
            } catch (Exception ignored) {}
        }

        /**
         * Rewrites the whole array on each call, in map order, so the next load rebuilds the same
         * oldest-to-newest order.
         */
        void save() {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, JSONObject> row : rows.entrySet()) {
                // A key without the separator makes substring throw, and that row is skipped
                // without stopping the rest of the save.
                try {
                    JSONObject item = new JSONObject();
                    // the stored kind is the part of the key before ':'
                    item.put(StringDecoder._se_v1("").intern(), row.getKey().substring(0, row.getKey().indexOf(58)));
                    item.put(StringDecoder._se_v1("").intern(), row.getValue());
                    array.put(item);
                } catch (Exception ignored) {}
            }
            // apply writes to disk later but updates the in-memory preferences at once, so a store
            // rebuilt right after eviction already reads the new array.
            preferences.edit().putString(StringDecoder._se_v1("").intern(), array.toString()).apply();
        }
    }

    /**
     * The key must be built the same way as key(): kind, the separator, then the order number.
     */
    static synchronized JSONObject get(int account, String kind, String orderNo) {
        Store store = store(account);
        JSONObject row = store == null ? null : store.rows.get(kind + StringDecoder._se_v1("").intern() + orderNo);
        try {
            // The string round-trip gives the caller its own copy, so changing it cannot alter the
            // cached row. The result is null when no user is signed in, no row exists or copying
            // fails.
            return row != null ? new JSONObject(row.toString()) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Caches the state row of a successful response when it matches the request that produced it. */
    static synchronized void record(int account, long owner, String kind, JSONObject requestPayload, JSONObject response) {
        // Nothing happens unless the owner is the signed-in user, both objects are present and the
        // success flag is a real Boolean true. A string "true" or a missing flag is ignored.
        if (owner <= 0 || UserConfig.getInstance(account).getClientUserId() != owner || requestPayload == null || response == null || !Boolean.TRUE.equals(response.opt(StringDecoder._se_v1("").intern()))) return;
        String stateKind;
        JSONObject data;
        // Each branch maps one or more request kinds to the state kind that is stored. It also
        // checks that the response data repeats the request before anything is cached.
        if (StringDecoder._se_v1("").intern().equals(kind) || StringDecoder._se_v1("").intern().equals(kind) || StringDecoder._se_v1("").intern().equals(kind) || StringDecoder._se_v1("").intern().equals(kind) || StringDecoder._se_v1("").intern().equals(kind) || StringDecoder._se_v1("").intern().equals(kind)) {
            stateKind = StringDecoder._se_v1("").intern();
            data = response.optJSONObject(StringDecoder._se_v1("").intern());
            // matchesRequest lets a field pass when the request omitted it, so only fields the
            // request actually sent are compared.
            if (data == null || !matchesRequest(requestPayload, data, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()) || !matchesRequest(requestPayload, data, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()) || !matchesRequest(requestPayload, data, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()) || !matchesRequest(requestPayload, data, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())) return;
            // Two of the kinds also need a numerically equal amount, an exactly equal field and a
            // status constant chosen by which of the two kinds this is. The other kinds in this
            // group are dropped when all three request fields are empty.
            if (StringDecoder._se_v1("").intern().equals(kind) || StringDecoder._se_v1("").intern().equals(kind)) {
                if (!moneyEquals(requestPayload.optString(StringDecoder._se_v1("").intern()), data.optString(StringDecoder._se_v1("").intern())) || !requestPayload.optString(StringDecoder._se_v1("").intern()).equals(data.optString(StringDecoder._se_v1("").intern())) || !(StringDecoder._se_v1("").intern().equals(kind) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()).equals(data.optString(StringDecoder._se_v1("").intern()))) return;
            } else if (requestPayload.optString(StringDecoder._se_v1("").intern()).isEmpty() && requestPayload.optString(StringDecoder._se_v1("").intern()).isEmpty() && requestPayload.optString(StringDecoder._se_v1("").intern()).isEmpty()) return;
        } else if (StringDecoder._se_v1("").intern().equals(kind)) {
            stateKind = StringDecoder._se_v1("").intern();
            data = response.optJSONObject(StringDecoder._se_v1("").intern());
            // The data's owner field must equal the caller's user id. The amount must match
            // numerically, and an integer, two strings and a long must match the request exactly.
            if (data == null || data.optLong(StringDecoder._se_v1("").intern()) != owner || !moneyEquals(requestPayload.optString(StringDecoder._se_v1("").intern()), data.optString(StringDecoder._se_v1("").intern())) || requestPayload.optInt(StringDecoder._se_v1("").intern()) != data.optInt(StringDecoder._se_v1("").intern()) || !requestPayload.optString(StringDecoder._se_v1("").intern()).equals(data.optString(StringDecoder._se_v1("").intern())) || !requestPayload.optString(StringDecoder._se_v1("").intern()).equals(data.optString(StringDecoder._se_v1("").intern())) || requestPayload.optLong(StringDecoder._se_v1("").intern()) != data.optLong(StringDecoder._se_v1("").intern())) return;
        } else if (StringDecoder._se_v1("").intern().equals(kind) || StringDecoder._se_v1("").intern().equals(kind)) {
            stateKind = StringDecoder._se_v1("").intern();
            data = response.optJSONObject(StringDecoder._se_v1("").intern());
            // The request must carry a non-empty id that the response repeats, so an empty id can
            // never key a row.
            if (data == null || requestPayload.optString(StringDecoder._se_v1("").intern()).isEmpty() || !requestPayload.optString(StringDecoder._se_v1("").intern()).equals(data.optString(StringDecoder._se_v1("").intern()))) return;
        } else {
            // Any other kind leaves the cache untouched.
            if (!StringDecoder._se_v1("").intern().equals(kind)) return;
            stateKind = StringDecoder._se_v1("").intern();
            data = response.optJSONObject(StringDecoder._se_v1("").intern());
            if (data == null || requestPayload.optString(StringDecoder._se_v1("").intern()).isEmpty() || !requestPayload.optString(StringDecoder._se_v1("").intern()).equals(data.optString(StringDecoder._se_v1("").intern()))) return;
        }
        // A row that fails checked is not stored, and the store is only looked up after validation
        // passes.
        JSONObject checked = checked(stateKind, data);
        Store store = checked == null ? null : store(account);
        if (store == null) return;
        String itemKey = key(stateKind, checked);
        JSONObject old = store.rows.get(itemKey);
        JSONObject merged = merge(stateKind, old, checked);
        // Equal serialised forms mean nothing changed, so neither the row order nor the
        // preferences are touched.
        if (old != null && old.toString().equals(merged.toString())) return;
        // re-insert so the row becomes the newest; the oldest rows are dropped beyond the limit
        store.rows.remove(itemKey);
        store.rows.put(itemKey, merged);
        while (store.rows.size() > LIMIT) store.rows.remove(store.rows.keySet().iterator().next());
        store.save();
    }

    private static boolean matchesRequest(JSONObject request, JSONObject data, String field, String dataField) {
        // optString turns a field missing from data into an empty string, so a non-empty request
        // value fails against it.
        return !request.has(field) || request.optString(field).equals(data.optString(dataField));
    }

    /**
     * compareTo ignores scale, so "10.5" and "10.50" match where equals would not. Two fixed
     * substrings are stripped from the left value only, and any unparsable or null input gives
     * false.
     */
    static boolean moneyEquals(String left, String right) {
        try {
            return new BigDecimal(left.replace(StringDecoder._se_v1("").intern(), "").replace(StringDecoder._se_v1("").intern(), "")).compareTo(new BigDecimal(right)) == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean orderMatches(GatChatActivity.FinanceOrderPayload payload, JSONObject order) {
        // A null order gives false. The method is compared after the same substring is removed
        // from both sides, and the amount goes through moneyEquals with the payload's amount on
        // the left.
        return order != null && payload.cardId.equals(order.optString(StringDecoder._se_v1("").intern())) && payload.orderNo.equals(order.optString(StringDecoder._se_v1("").intern())) && payload.kind.equals(order.optString(StringDecoder._se_v1("").intern())) && payload.method.replace(StringDecoder._se_v1("").intern(), "").equals(order.optString(StringDecoder._se_v1("").intern()).replace(StringDecoder._se_v1("").intern(), "")) && moneyEquals(payload.amount, order.optString(StringDecoder._se_v1("").intern()));
    }

    private static String key(String kind, JSONObject data) {
        // The id appended after the separator comes from one of three fields chosen by kind. A row
        // lacking that field gets an empty id.
        return kind + StringDecoder._se_v1("").intern() + data.optString(StringDecoder._se_v1("").intern().equals(kind) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern().equals(kind) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
    }

    private static Store store(int account) {
        long owner = UserConfig.getInstance(account).getClientUserId();
        // Null before a user is signed in or before the application context exists, and callers
        // then treat the cache as empty.
        if (owner <= 0 || ApplicationLoader.applicationContext == null) return null;
        // Including the user id gives a different user on the same account slot a separate store
        // and file.
        String key = account + StringDecoder._se_v1("").intern() + owner;
        Store store = stores.get(key);
        if (store == null) {
            store = new Store(key);
            stores.put(key, store);
        }
        return store;
    }

    private static boolean terminal(JSONObject state) {
        String value = StringDecoder._se_v1("").intern();
        // A row counts as final when one fixed field holds either of two constants. For
        // non-counted kinds merge never replaces a final row.
        return StringDecoder._se_v1("").intern().equals(state.optString(value)) || StringDecoder._se_v1("").intern().equals(state.optString(value));
    }

    static JSONObject merge(String kind, JSONObject oldRow, JSONObject newRow) {
        final String URGED = StringDecoder._se_v1("").intern();
        final String SECURITY = StringDecoder._se_v1("").intern();
        final String OPENED = StringDecoder._se_v1("").intern();
        // The result is either newRow, possibly changed in place, or oldRow unchanged. With no old
        // row the new one is taken as it is.
        if (oldRow == null) return newRow;
        boolean counted = StringDecoder._se_v1("").intern().equals(kind);
        String op = StringDecoder._se_v1("").intern();
        if (counted) {
            String clock = StringDecoder._se_v1("").intern();
            // For the counted kind, a different integer, op value or timestamp marks another
            // revision, and the old row is kept.
            if (oldRow.optInt(clock) != newRow.optInt(clock) || !oldRow.optString(op).equals(newRow.optString(op))) return oldRow;
            String ts = StringDecoder._se_v1("").intern();
            if (oldRow.optLong(ts) != newRow.optLong(ts)) return oldRow;
            try {
                // Flags only ever turn on: SECURITY and OPENED stay true once set, and URGED keeps
                // the larger count. For example, old 3 and new 1 keep 3.
                newRow.put(SECURITY, oldRow.optBoolean(SECURITY) || newRow.optBoolean(SECURITY));
                // freezeKnown must be read before OPENED is written below. Once the old row had
                // OPENED, OPEN keeps its old value; otherwise it is the OR of both rows.
                boolean freezeKnown = oldRow.optBoolean(OPENED);
                String OPEN = StringDecoder._se_v1("").intern();
                newRow.put(OPEN, freezeKnown ? oldRow.optBoolean(OPEN) : (oldRow.optBoolean(OPEN) || newRow.optBoolean(OPEN)));
                newRow.put(OPENED, oldRow.optBoolean(OPENED) || newRow.optBoolean(OPENED));
                newRow.put(URGED, Math.max(oldRow.optInt(URGED), newRow.optInt(URGED)));
                return newRow;
            } catch (Exception ignored) {
                return oldRow;
            }
        }
        // For the other kinds, a different op value or an already final old row keeps the old row.
        if (!oldRow.optString(op).equals(newRow.optString(op)) || terminal(oldRow)) return oldRow;
        if (StringDecoder._se_v1("").intern().equals(kind)) {
            // For this kind three strings must match and the long field may not go backwards. For
            // example, old 200 and new 150 keeps the old row.
            if (!oldRow.optString(StringDecoder._se_v1("").intern()).equals(newRow.optString(StringDecoder._se_v1("").intern())) || !oldRow.optString(StringDecoder._se_v1("").intern()).equals(newRow.optString(StringDecoder._se_v1("").intern())) || !oldRow.optString(StringDecoder._se_v1("").intern()).equals(newRow.optString(StringDecoder._se_v1("").intern()))
                    || oldRow.optLong(StringDecoder._se_v1("").intern()) > newRow.optLong(StringDecoder._se_v1("").intern())) return oldRow;
        }
        // Every kind except one takes the new row here. That one takes it only when a further
        // field is unchanged.
        if (!StringDecoder._se_v1("").intern().equals(kind)) return newRow;
        return oldRow.optString(StringDecoder._se_v1("").intern()).equals(newRow.optString(StringDecoder._se_v1("").intern())) ? newRow : oldRow;
    }

    /** Checks a row's shape for its kind and returns a copy holding only that kind's fields, with the amount scaled to two decimals. */
    static JSONObject checked(String kind, JSONObject row) {
        // A null row is rejected before any field is read.
        if (row == null) return null;
        boolean orderKind = StringDecoder._se_v1("").intern().equals(kind);
        final String typeValue = StringDecoder._se_v1("").intern();
        final String methodValue = StringDecoder._se_v1("").intern();
        final String otherTypeValue = StringDecoder._se_v1("").intern();
        final String otherMethodValue = StringDecoder._se_v1("").intern();
        final String offered = StringDecoder._se_v1("").intern();
        final String stateField = StringDecoder._se_v1("").intern();
        final String typeField = StringDecoder._se_v1("").intern();
        String allowedFields;
        if (orderKind) {
            String type = row.optString(typeField);
            String state = row.optString(stateField);
            String method = row.optString(StringDecoder._se_v1("").intern()).replace(StringDecoder._se_v1("").intern(), "");
            if (row.optString(StringDecoder._se_v1("").intern()).isEmpty()) return null;
            String configuredMethod = StringDecoder._se_v1("").intern();
            // Both fields must be present and hold the same value.
            if (row.optString(configuredMethod).isEmpty() || !row.optString(configuredMethod).equals(row.optString(offered))) return null;
            String total = StringDecoder._se_v1("").intern();
            String feeMode = StringDecoder._se_v1("").intern();
            // Fee mode, state, type and method must each be one of the listed constants. The long
            // field must be present and non-negative, since optLong falls back to -1.
            if ((!total.equals(row.optString(feeMode)) && !StringDecoder._se_v1("").intern().equals(row.optString(feeMode)))
                    || (!StringDecoder._se_v1("").intern().equals(state) && !StringDecoder._se_v1("").intern().equals(state))
                    || (!StringDecoder._se_v1("").intern().equals(type) && !StringDecoder._se_v1("").intern().equals(type) && !otherTypeValue.equals(type) && !typeValue.equals(type))
                    || (!otherMethodValue.equals(method) && !methodValue.equals(method) && !StringDecoder._se_v1("").intern().equals(method) && !StringDecoder._se_v1("").intern().equals(method))
                    || row.optLong(StringDecoder._se_v1("").intern(), -1) < 0) return null;
            allowedFields = StringDecoder._se_v1("").intern();
        } else if (StringDecoder._se_v1("").intern().equals(kind)) {
            int payable = row.optInt(StringDecoder._se_v1("").intern(), 0);
            int transaction = row.optInt(StringDecoder._se_v1("").intern(), -1);
            // payable must be positive and transaction must lie between 0 and payable inclusive,
            // so payable 3 with transaction 4 is rejected. The four flag fields must be JSON
            // booleans, not strings.
            if (row.optString(StringDecoder._se_v1("").intern()).isEmpty() || payable <= 0 || transaction < 0 || transaction > payable || !(row.opt(StringDecoder._se_v1("").intern()) instanceof Boolean) || !(row.opt(StringDecoder._se_v1("").intern()) instanceof Boolean) || !(row.opt(StringDecoder._se_v1("").intern()) instanceof Boolean) || !(row.opt(StringDecoder._se_v1("").intern()) instanceof Boolean) || row.optLong(StringDecoder._se_v1("").intern(), -1) < 0) return null;
            allowedFields = StringDecoder._se_v1("").intern();
        } else {
            // Kinds outside the three handled ones are rejected.
            if (!StringDecoder._se_v1("").intern().equals(kind)) return null;
            String type = row.optString(typeField);
            String state = row.optString(stateField);
            if (row.optString(offered).isEmpty()) return null;
            String mode = row.optString(StringDecoder._se_v1("").intern());
            if (!StringDecoder._se_v1("").intern().equals(mode)
                    || (!StringDecoder._se_v1("").intern().equals(type) && !StringDecoder._se_v1("").intern().equals(type) && !otherTypeValue.equals(type) && !typeValue.equals(type))
                    || (!StringDecoder._se_v1("").intern().equals(state) && !StringDecoder._se_v1("").intern().equals(state) && !StringDecoder._se_v1("").intern().equals(state))) return null;
            String methodField = StringDecoder._se_v1("").intern();
            if ((!otherMethodValue.equals(row.optString(methodField)) && !methodValue.equals(row.optString(methodField))) || !(row.opt(StringDecoder._se_v1("").intern()) instanceof Boolean) || !(row.opt(StringDecoder._se_v1("").intern()) instanceof Boolean)) return null;
            allowedFields = StringDecoder._se_v1("").intern();
        }
        final String price;
        String digits = StringDecoder._se_v1("").intern();
        // The price must match the pattern and be above zero, so "0.00" is rejected.
        if (!(price = row.optString(digits)).matches(StringDecoder._se_v1("").intern()) || new BigDecimal(price).signum() <= 0) return null;
        try {
            JSONObject out = new JSONObject();
            // allowedFields is one string split into field names. Only names present in the row
            // are copied, so extra server fields never reach the cache.
            String fields[] = allowedFields.split(StringDecoder._se_v1("").intern());
            for (String field : fields) if (row.has(field)) out.put(field, row.get(field));
            // setScale(2) without a rounding mode turns "12.5" into "12.50" and "3" into "3.00". A
            // value needing rounding throws ArithmeticException, which is caught below and returns
            // null.
            out.put(digits, new BigDecimal(price).setScale(2).toPlainString());
            return out;
        } catch (Exception ignored) {
            return null;
        }
    }
}
