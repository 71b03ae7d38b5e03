/*
 * Keeps one stored record of a funds transfer in progress for each scope and steps it through
 * create, begin, receipt, card sent, and then finish or reject. An Entry is written to the Store
 * as Properties text under its scope key. Each step first reloads the stored copy through require,
 * so the caller must pass an entry whose key, payload and random id still match what is stored.
 * Every write is read back. A failed read, decode or write puts the scope in blocked, and load
 * then throws for that scope for as long as this instance lives. All methods that touch fresh,
 * blocked or the store are synchronized on the instance.
 */
package org.telegram.ui;

import apkmanager.stringen.v1.StringDecoder;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

final class GatFundsIntent {

    /**
     * read returns the saved text for an id, with null or empty meaning nothing is saved; write
     * reports success, and the private write helper also checks it by reading the value back.
     */
    interface Store { String read(String id) throws Exception; boolean write(String id, String v) throws Exception; }

    /**
     * Identity and payload are final, while receipt, cardText and cardSent record how far the
     * transfer has progressed.
     */
    static final class Entry {
        final long userId, dialogId, randomId;
        final String kind, key, memoLabel;
        /**
         * The constructor copies the caller's map into a new TreeMap and wraps it unmodifiable, so
         * later changes to the caller's map don't reach the entry, and require's Map.equals
         * compares contents only.
         */
        final Map<String, String> payload;
        String receipt, cardText; boolean cardSent;
        /**
         * An empty receipt means none has been recorded yet; decode requires receipt and card text
         * to be both empty or both set.
         */
        Entry(long u, String k, long d, long r, String key, String m, Map<String, String> p) { userId = u; kind = k; dialogId = d; randomId = r; this.key = key; memoLabel = m; payload = Collections.unmodifiableMap(new TreeMap<>(p)); receipt = cardText = ""; }
        /**
         * Passes one payload value as the extra scope part; scopeKey only uses it for one kind
         * with a negative dialog id.
         */
        String scope() { return scopeKey(userId, kind, dialogId, payload.get(StringDecoder._se_v1("").intern())); }
        /**
         * Writes a format marker, the three ids, the text fields, the progress fields and each
         * payload entry under a prefixed property name; decode reads them back in the same shape.
         */
        String encode() throws Exception { Properties p = new Properties(); p.setProperty(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()); p.setProperty(StringDecoder._se_v1("").intern(), String.valueOf(userId)); p.setProperty(StringDecoder._se_v1("").intern(), String.valueOf(dialogId)); p.setProperty(StringDecoder._se_v1("").intern(), String.valueOf(randomId)); p.setProperty(StringDecoder._se_v1("").intern(), kind); p.setProperty(StringDecoder._se_v1("").intern(), key); p.setProperty(StringDecoder._se_v1("").intern(), memoLabel); p.setProperty(StringDecoder._se_v1("").intern(), receipt); p.setProperty(StringDecoder._se_v1("").intern(), cardText); p.setProperty(StringDecoder._se_v1("").intern(), String.valueOf(cardSent)); for (Map.Entry<String, String> e : payload.entrySet()) p.setProperty(StringDecoder._se_v1("").intern() + e.getKey(), e.getValue()); StringWriter b = new StringWriter(); p.store(b, null); return b.toString(); }
        static Entry decode(String v) throws Exception {
            Properties p = new Properties(); p.load(new StringReader(v));
            String invalid = StringDecoder._se_v1("").intern();
            // A missing or different format marker rejects the text before any field is parsed.
            if (!StringDecoder._se_v1("").intern().equals(p.getProperty(""))) throw new Exception(invalid);
            TreeMap<String, String> pay = new TreeMap<>();
            // Payload properties are found by their name prefix, and only the part of the name
            // after its first eight characters is kept as the payload key.
            for (String n : p.stringPropertyNames()) if (n.startsWith(StringDecoder._se_v1("").intern())) pay.put(n.substring(8), p.getProperty(n));
            Entry e = new Entry(Long.parseLong(p.getProperty(StringDecoder._se_v1("").intern())), p.getProperty(StringDecoder._se_v1("").intern()), Long.parseLong(p.getProperty(StringDecoder._se_v1("").intern())), Long.parseLong(p.getProperty(StringDecoder._se_v1("").intern())), p.getProperty(StringDecoder._se_v1("").intern()), p.getProperty(StringDecoder._se_v1("").intern()), pay);
            // Receipt and card text default to empty when absent, which decode treats as no
            // receipt yet.
            e.receipt = p.getProperty(StringDecoder._se_v1("").intern(), ""); e.cardText = p.getProperty(StringDecoder._se_v1("").intern(), ""); String seen = p.getProperty(StringDecoder._se_v1("").intern());
            // Rejects a non-positive user id, a zero dialog or random id, an empty key, a kind
            // outside the two accepted ones, a missing memo label, a failing payload or route
            // check, a sent flag outside its two accepted values, and a receipt without card text
            // or the reverse. The last clause uses the same value that sets cardSent, so a sent
            // flag without a receipt is also refused.
            if (e.userId <= 0L || e.dialogId == 0L || e.randomId == 0L || e.key == null || e.key.isEmpty() || (!StringDecoder._se_v1("").intern().equals(e.kind) && !StringDecoder._se_v1("").intern().equals(e.kind)) || e.memoLabel == null || !validPayload(e.kind, pay) || !validRoute(e) || (!"".equals(seen) && !StringDecoder._se_v1("").intern().equals(seen)) || e.receipt.isEmpty() != e.cardText.isEmpty() || ("".equals(seen) && e.receipt.isEmpty())) throw new Exception(invalid);
            // cardSent is true exactly when the flag holds the value that the last check pairs
            // with a required receipt.
            e.cardSent = "".equals(seen); return e;
        }
    }

    /**
     * fresh holds keys created by this instance that begin or clear has not consumed; blocked
     * holds scopes that failed, and load refuses them from then on.
     */
    private final Store store; private final Set<String> fresh = new HashSet<>(), blocked = new HashSet<>();
    GatFundsIntent(Store s) { store = s; }
    /**
     * The extra part m is appended only for one kind with a negative dialog id; otherwise it is
     * ignored, so two calls that differ only in m share one scope.
     */
    static String scopeKey(long u, String k, long d, String m) { return u + "" + k + "" + d + ("".equals(k) && d < 0 ? "" + m : ""); }
    /**
     * Refuses once a receipt is stored. Returns true only on the first begin after create on this
     * instance, because fresh.remove succeeds once. It then writes the caller's copy, so that
     * copy's progress fields replace the stored ones.
     */
    synchronized boolean begin(Entry e) throws Exception { if (!require(e).receipt.isEmpty()) throw new Exception(StringDecoder._se_v1("").intern()); boolean f = fresh.remove(e.key); persist(e); return f; }
    /**
     * The receipt map must match the stored entry in committed mode. If a receipt is already
     * stored, its progress is copied into e and nothing is written, so repeating the call has no
     * further effect. Otherwise r and the built card text are recorded and saved.
     */
    synchronized void receipt(Entry e, Map<String, String> paired, String r) throws Exception { Entry s = require(e); if (!matchesReceipt(e, paired, true)) throw new Exception(StringDecoder._se_v1("").intern()); if (!s.receipt.isEmpty()) { e.receipt = s.receipt; e.cardText = s.cardText; e.cardSent = s.cardSent; return; } e.receipt = r; e.cardText = cardText(e, paired); persist(e); }
    /**
     * The caller's receipt must equal the stored one, so a card can only be marked sent for the
     * receipt that was actually recorded.
     */
    synchronized void cardSent(Entry e) throws Exception { Entry s = require(e); if (s.receipt.isEmpty() || !s.receipt.equals(e.receipt)) throw new Exception(StringDecoder._se_v1("").intern()); e.cardSent = true; persist(e); }
    /**
     * Allowed only after the stored entry has a receipt and is marked sent. It clears the scope
     * instead of keeping a finished record.
     */
    synchronized void finish(Entry e) throws Exception { Entry s = require(e); if (!s.cardSent || s.receipt.isEmpty()) throw new Exception(StringDecoder._se_v1("").intern()); clear(e); }
    /**
     * Clears the entry and returns true only if the call did not succeed, ownerOk is explicitly
     * FALSE, api and reason equal fixed values, the key matches and no receipt is stored yet; any
     * other input leaves storage unchanged and returns false.
     */
    synchronized boolean reject(Entry e, boolean ok, Object ownerOk, String api, String reason, String key) throws Exception { Entry s = require(e); if (ok && Boolean.FALSE.equals(ownerOk) && StringDecoder._se_v1("").intern().equals(api) && StringDecoder._se_v1("").intern().equals(reason) && e.key.equals(key) && s.receipt.isEmpty()) { clear(e); return true; } return false; }
    // 0: nothing to do, 1: committed, 2: still pending on the other side.
    static int status(Entry e, Map<String, Object> paired, Map<String, String> pair) { if (!Boolean.TRUE.equals(paired.get(StringDecoder._se_v1("").intern())) || !Boolean.TRUE.equals(paired.get(StringDecoder._se_v1("").intern())) || !(paired.get(StringDecoder._se_v1("").intern()) instanceof Boolean) || !e.key.equals(paired.get(StringDecoder._se_v1("").intern()))) return 0; return Boolean.TRUE.equals(paired.get(StringDecoder._se_v1("").intern())) ? committed(e, paired, pair) ? 1 : (StringDecoder._se_v1("").intern().equals(e.kind) && StringDecoder._se_v1("").intern().equals(paired.get(StringDecoder._se_v1("").intern())) && StringDecoder._se_v1("").intern().equals(paired.get(StringDecoder._se_v1("").intern())) && matchesReceipt(e, pair, false) ? 2 : 0) : StringDecoder._se_v1("").intern().equals(paired.get(StringDecoder._se_v1("").intern())) && StringDecoder._se_v1("").intern().equals(paired.get(StringDecoder._se_v1("").intern())) ? 2 : 0; }
    /**
     * True only when the flag is TRUE, the key matches, two fields hold fixed values and the
     * receipt map matches in committed mode.
     */
    static boolean committed(Entry e, Map<String, Object> paired, Map<String, String> pair) { return Boolean.TRUE.equals(paired.get(StringDecoder._se_v1("").intern())) && e.key.equals(paired.get(StringDecoder._se_v1("").intern())) && StringDecoder._se_v1("").intern().equals(paired.get(StringDecoder._se_v1("").intern())) && "".equals(paired.get(StringDecoder._se_v1("").intern())) && matchesReceipt(e, pair, true); }
    /**
     * Passes an empty extra part, which is enough for every scope that scopeKey builds without m.
     */
    synchronized Entry load(long u, String k, long d) throws Exception { return load(u, k, d, ""); }
    /**
     * Stored text that is null or empty means no entry. A decoded entry whose own scope differs
     * from the requested one is refused. Any failure, including a bad id, blocks the scope before
     * the exception goes on.
     */
    synchronized Entry load(long u, String k, long d, String m) throws Exception { String s = scopeKey(u, k, d, m); if (u <= 0L || d == 0L || blocked.contains(s)) throw new Exception(StringDecoder._se_v1("").intern()); try { String v = store.read(s); if (v == null || v.isEmpty()) return null; Entry e = Entry.decode(v); if (!s.equals(e.scope())) throw new Exception(StringDecoder._se_v1("").intern()); return e; } catch (Exception ex) { blocked.add(s); throw ex; } }
    /**
     * If an entry already exists for the scope, it is returned as is, even when the new payload
     * differs. The random id is drawn again while it is zero, because decode rejects zero. The
     * route is checked after construction because it needs the dialog id. The entry is saved
     * before its key is added to fresh.
     */
    synchronized Entry create(long u, String k, long d, String m, Map<String, String> p) throws Exception { Entry old = load(u, k, d, p.get(StringDecoder._se_v1("").intern())); if (old != null) return old; if (!validPayload(k, p)) throw new Exception(StringDecoder._se_v1("").intern()); long r; do { r = UUID.randomUUID().getLeastSignificantBits(); } while (r == 0L); Entry e = new Entry(u, k, d, r, UUID.randomUUID().toString(), m, p); if (!validRoute(e)) throw new Exception(StringDecoder._se_v1("").intern()); persist(e); fresh.add(e.key); return e; }

    /**
     * The payload must be non-null, lack two reserved names and have an amount above zero cents.
     * Each of the two kinds then needs its own positive number field and required keys, and one
     * kind also limits a field to two values; any other kind fails. For example, "10.5" gives 1050
     * cents and passes, while "0.001" gives -1 and fails.
     */
    static boolean validPayload(String k, Map<String, String> p) { return p != null && !p.containsKey(StringDecoder._se_v1("").intern()) && !p.containsKey(StringDecoder._se_v1("").intern()) && cents(p.get(StringDecoder._se_v1("").intern())) > 0L && (StringDecoder._se_v1("").intern().equals(k) ? positive(p.get(StringDecoder._se_v1("").intern())) && p.containsKey(StringDecoder._se_v1("").intern()) && p.containsKey(StringDecoder._se_v1("").intern()) && (StringDecoder._se_v1("").intern().equals(p.get(StringDecoder._se_v1("").intern())) || StringDecoder._se_v1("").intern().equals(p.get(StringDecoder._se_v1("").intern()))) : StringDecoder._se_v1("").intern().equals(k) && positive(p.get(StringDecoder._se_v1("").intern())) && p.containsKey(StringDecoder._se_v1("").intern()) && p.containsKey(StringDecoder._se_v1("").intern()) && p.containsKey(StringDecoder._se_v1("").intern()) && p.containsKey(StringDecoder._se_v1("").intern())); }
    // The dialog id must agree with the route fields of the payload:
    // positive ids are user dialogs, negative ids are chats.
    private static boolean validRoute(Entry e) { try { Map<String, String> p = e.payload; if (StringDecoder._se_v1("").intern().equals(e.kind)) return e.dialogId > 0 ? StringDecoder._se_v1("").intern().equals(p.get(StringDecoder._se_v1("").intern())) && e.dialogId == Long.parseLong(p.get(StringDecoder._se_v1("").intern())) && StringDecoder._se_v1("").intern().equals(number(p.get(StringDecoder._se_v1("").intern()))) : StringDecoder._se_v1("").intern().equals(p.get(StringDecoder._se_v1("").intern())) && -e.dialogId == Long.parseLong(p.get(StringDecoder._se_v1("").intern()));
    // For the second kind, a positive dialog id needs a type value, an equal user id and a
    // normalized number value. A negative dialog id needs its negation to equal a payload id and
    // another field to start with a fixed prefix. A missing field or a parse error ends in the
    // catch and returns false.
    return e.dialogId > 0 ? StringDecoder._se_v1("").intern().equals(p.get(StringDecoder._se_v1("").intern())) && e.dialogId == Long.parseLong(p.get(StringDecoder._se_v1("").intern())) && StringDecoder._se_v1("").intern().equals(number(p.get(StringDecoder._se_v1("").intern()))) : -e.dialogId == Long.parseLong(p.get(StringDecoder._se_v1("").intern())) && p.get(StringDecoder._se_v1("").intern()).startsWith(StringDecoder._se_v1("").intern()); } catch (Exception ex) { return false; } }
    /**
     * A missing or empty value is turned into the same fixed default, so absent and empty compare
     * as equal.
     */
    private static String number(String x) { return x == null || x.isEmpty() ? StringDecoder._se_v1("").intern() : x; }

    // Amount in cents; -1 when the value is missing or has more than two decimals.
    private static long cents(String a) { try { return new BigDecimal(a).movePointRight(2).longValueExact(); } catch (Exception e) { return -1L; } }

    static String cardText(Entry e, Map<String, String> p) {
        String destination = p.get(StringDecoder._se_v1("").intern());
        // When the destination is missing or empty, it is built from a fixed prefix and another
        // receipt field.
        if (destination == null || destination.isEmpty()) destination = StringDecoder._se_v1("").intern() + p.get(StringDecoder._se_v1("").intern());
        String separator = StringDecoder._se_v1("").intern();
        // The memo part, with its label and separator, is added only when the payload memo is
        // non-empty.
        if (StringDecoder._se_v1("").intern().equals(e.kind)) { String memo = e.payload.get(StringDecoder._se_v1("").intern()); return StringDecoder._se_v1("").intern() + destination + StringDecoder._se_v1("").intern() + p.get(StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern() + p.get(StringDecoder._se_v1("").intern()) + (memo.isEmpty() ? "" : separator + e.memoLabel + memo) + StringDecoder._se_v1("").intern() + p.get(StringDecoder._se_v1("").intern()); }
        return StringDecoder._se_v1("").intern() + p.get(StringDecoder._se_v1("").intern()) + separator + destination + StringDecoder._se_v1("").intern() + p.get(StringDecoder._se_v1("").intern());
    }
    // A receipt matches when amount, user, route fields and transfer id agree with the stored entry.
    static boolean matchesReceipt(Entry e, Map<String, String> p, boolean committed) {
        Map<String, String> q = e.payload;
        // Amounts are compared in cents, so "10.5" and "10.50" match. The stored amount is always
        // positive, so a receipt amount that cannot be parsed gives -1 and fails.
        if (p == null || cents(p.get(StringDecoder._se_v1("").intern())) != cents(q.get(StringDecoder._se_v1("").intern()))) return false;
        if (StringDecoder._se_v1("").intern().equals(e.kind)) {
            String text = q.get(StringDecoder._se_v1("").intern()).trim();
            // A blank payload text is replaced by one of two defaults, chosen by another payload
            // field.
            if (text.isEmpty()) text = StringDecoder._se_v1("").intern().equals(q.get(StringDecoder._se_v1("").intern())) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            // At most 255 code points are compared.
            String limited = text.substring(0, text.offsetByCodePoints(0, Math.min(255, text.codePointCount(0, text.length()))));
            // The transfer id must equal a prefix plus the entry key, or match the prefix followed
            // by a pattern. The committed flag selects which of two fields is checked.
            return positive(p.get(StringDecoder._se_v1("").intern())) && String.valueOf(e.userId).equals(p.get(StringDecoder._se_v1("").intern())) && q.get(StringDecoder._se_v1("").intern()).equals(p.get(StringDecoder._se_v1("").intern())) && q.get(StringDecoder._se_v1("").intern()).equals(p.get(StringDecoder._se_v1("").intern())) && q.get(StringDecoder._se_v1("").intern()).equals(p.get(StringDecoder._se_v1("").intern())) && (StringDecoder._se_v1("").intern().equals(q.get(StringDecoder._se_v1("").intern())) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()).equals(p.get(StringDecoder._se_v1("").intern())) && number(q.get(StringDecoder._se_v1("").intern())).equals(number(p.get(StringDecoder._se_v1("").intern()))) && limited.equals(p.get(StringDecoder._se_v1("").intern())) && p.containsKey(StringDecoder._se_v1("").intern()) && validId(p.get(StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern() + e.key) && (committed ? "".equals(p.get(StringDecoder._se_v1("").intern())) : "".equals(p.get(StringDecoder._se_v1("").intern())));
        }
        // The second kind compares the user, four fields directly and two normalized fields,
        // checks the transfer id the same way, and needs at least one of four fields to hold its
        // expected value.
        return String.valueOf(e.userId).equals(p.get(StringDecoder._se_v1("").intern())) && q.get("").equals(p.get("")) && q.get("").equals(p.get("")) && q.get("").equals(p.get("")) && q.get("").equals(p.get("")) && number(q.get(StringDecoder._se_v1("").intern())).equals(number(p.get(StringDecoder._se_v1("").intern()))) && number(q.get(StringDecoder._se_v1("").intern())).equals(number(p.get(StringDecoder._se_v1("").intern()))) && validId(p.get(""), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern() + e.key) && ("".equals(p.get(StringDecoder._se_v1("").intern())) || "".equals(p.get(StringDecoder._se_v1("").intern())) || "".equals(p.get(StringDecoder._se_v1("").intern())) || "".equals(p.get(StringDecoder._se_v1("").intern())));
    }
    /**
     * The prefix becomes part of a regular expression, so any metacharacters in it affect
     * matching.
     */
    private static boolean validId(String id, String prefix, String exact) { return id != null && (id.equals(exact) || id.matches(prefix + StringDecoder._se_v1("").intern())); }
    /**
     * Null or non-numeric input counts as not positive instead of throwing.
     */
    private static boolean positive(String x) { try { return Long.parseLong(x) > 0L; } catch (Exception e) { return false; } }
    private void persist(Entry e) throws Exception { write(e.scope(), e.encode()); }
    /**
     * Writing an empty value acts as deletion, because load returns null for empty stored text.
     */
    private void clear(Entry e) throws Exception { fresh.remove(e.key); write(e.scope(), ""); }
    // Reads the value back; a scope whose write fails is blocked from then on.
    private void write(String id, String v) throws Exception { try { if (!store.write(id, v) || !v.equals(store.read(id))) throw new Exception(StringDecoder._se_v1("").intern()); } catch (Exception ex) { blocked.add(id); throw ex; } }
    /**
     * Reloads by the entry's own scope and accepts the stored copy only if key, payload and random
     * id all match, so a stale or foreign entry cannot advance another transfer.
     */
    private Entry require(Entry e) throws Exception { Entry stored = load(e.userId, e.kind, e.dialogId, e.payload.get(StringDecoder._se_v1("").intern())); if (stored == null || !stored.key.equals(e.key) || !stored.payload.equals(e.payload) || stored.randomId != e.randomId) throw new Exception(StringDecoder._se_v1("").intern()); return stored; }
}
