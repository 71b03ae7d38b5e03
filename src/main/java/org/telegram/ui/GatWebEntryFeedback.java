/*
 * Keeps a bounded, oldest-first log of sanitized per-page events for one user and trace pair, and
 * turns it into a cached JSON snapshot. record and capture both call selectTrace first, so
 * switching to a different user or trace clears the log and any snapshot before new data is used.
 * capture builds the snapshot body once and returns the same object until reset or a trace switch.
 * isCurrent lets a caller check that a snapshot it holds is still the live one.
 */
package org.telegram.ui;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GatWebEntryFeedback {
    private static final String HOST_LABEL = "";
    /**
     * When the deque already holds 24 events, record evicts the oldest before appending, so the
     * 25th event pushes out the first.
     */
    private static final int MAX_EVENTS = 24;

    /**
     * Returns raw unchanged if it matches the pattern or equals one of the listed codes; any other
     * value maps to fallback, which is itself in the list.
     */
    private static String safeCode(String raw) {
        if (raw.matches(StringDecoder.decodeString("").intern())) {
            return raw;
        }
        String fallback = StringDecoder.decodeString("").intern();
        // Codes that are passed through unchanged; anything else becomes the fallback code.
        String[] knownCodes = {
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                fallback,
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern()
        };
        for (String code : knownCodes) {
            if (raw.equals(code)) {
                return raw;
            }
        }
        return fallback;
    }

    /**
     * Insertion order is kept, so capture emits events oldest first.
     */
    private final ArrayDeque<JSONObject> events = new ArrayDeque<>();

    private long userId;

    private String traceId = "";
    /**
     * Stays null until capture; reset sets it back to null.
     */
    private Snapshot snapshot;

    /**
     * Returns "" unless ok is true, body is non-null, both flags hold Boolean.TRUE (a string
     * "true" fails equals), and the value is a String matching the pattern.
     */
    static String acceptedId(boolean ok, JSONObject body) {
        if (ok && body != null && Boolean.TRUE.equals(body.opt(StringDecoder.decodeString("").intern()))
                && Boolean.TRUE.equals(body.opt(StringDecoder.decodeString("").intern()))) {
            Object raw = body.opt(StringDecoder.decodeString("").intern());
            if (raw instanceof String value && value.matches(StringDecoder.decodeString("").intern())) {
                return value;
            }
        }
        return "";
    }

    /**
     * An unchanged pair keeps the log. Otherwise reset runs first, because it zeroes userId and
     * traceId, and the new pair is assigned after it.
     */
    private void selectTrace(long user, String trace) {
        if (userId == user && traceId.equals(trace)) {
            return;
        }
        reset();
        userId = user;
        traceId = trace;
    }

    /**
     * The body is built only when no snapshot is cached. Events recorded later under the same pair
     * do not change a snapshot that already exists. A new pair yields an empty events array.
     */
    Snapshot capture(long user, String trace, String tabId, String pageHash,
                     String normalizedStatus, String appVersion) throws JSONException {
        selectTrace(user, trace);
        if (snapshot == null) {
            JSONArray eventArray = new JSONArray();
            for (JSONObject event : events) {
                eventArray.put(event);
            }
            JSONObject body = new JSONObject();
            body.put(StringDecoder.decodeString("").intern(), trace);
            body.put(StringDecoder.decodeString("").intern(), tabId);
            body.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            body.put(StringDecoder.decodeString("").intern(), pageHash);
            body.put(StringDecoder.decodeString("").intern(), normalizedStatus);
            body.put(StringDecoder.decodeString("").intern(), appVersion);
            body.put(StringDecoder.decodeString("").intern(), eventArray);
            snapshot = new Snapshot(body.toString());
        }
        return snapshot;
    }

    boolean hasSnapshot() {
        return snapshot != null;
    }

    /**
     * Compares by identity, so a snapshot dropped by reset or a trace switch is no longer current
     * even if the pair matches.
     */
    boolean isCurrent(Snapshot value, long user, String trace) {
        return snapshot == value && userId == user && traceId.equals(trace);
    }

    void record(long user, String trace, String tabId, String pageHash,
                String kind, String status, int speed, long durationMs) {
        // Returns before selectTrace, so an invalid tab or page hash never clears the existing
        // log.
        if (!tabId.matches(StringDecoder.decodeString("").intern())
                || !pageHash.matches(StringDecoder.decodeString("").intern())) {
            return;
        }
        selectTrace(user, trace);
        String safeStatus = "";
        // A status longer than 253 characters or off-pattern is stored as "", but the event is
        // still kept.
        if (status.length() <= 253 && status.matches(StringDecoder.decodeString("").intern())) safeStatus = status;
        try {
            JSONObject event = new JSONObject();
            event.put(StringDecoder.decodeString("").intern(), tabId);
            event.put(StringDecoder.decodeString("").intern(), pageHash);
            event.put(StringDecoder.decodeString("").intern(), safeCode(kind));
            event.put(StringDecoder.decodeString("").intern(), safeStatus);
            // Clamping speed turns 15 into 10 and -3 into 0. Clamping duration turns 900000 into
            // 600000 ms.
            event.put(StringDecoder.decodeString("").intern(), Math.max(0, Math.min(10, speed)));
            event.put(StringDecoder.decodeString("").intern(), Math.max(0L, Math.min(600_000L, durationMs)));
            // Eviction runs only after every put has succeeded. If a put throws, the exception is
            // swallowed and the deque is left unchanged.
            if (events.size() == MAX_EVENTS) {
                events.removeFirst();
            }
            events.addLast(event);
        } catch (JSONException ignored) {
        }
    }

    void reset() {
        events.clear();
        snapshot = null;
        userId = 0;
        traceId = "";
    }

    /**
     * body is fixed at construction. feedbackId starts as "" and can be assigned later.
     */
    static final class Snapshot {
        final String body;
        String feedbackId = "";

        Snapshot(String body) {
            this.body = body;
        }
    }

}
