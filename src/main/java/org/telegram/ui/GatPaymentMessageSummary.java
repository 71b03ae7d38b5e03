/*
 * Turns one JSON entry describing a payment message thread into an immutable summary, and rewrites
 * its backend preview text into display strings. parse first checks the types and ranges of the
 * entry's fields, including the unread count and up to three read cursors, and returns null on any
 * mismatch before the private constructor copies the fields. localizePreview splits a preview into
 * a title, an optional quantity and a status. It passes the title through localizeTitle and the
 * status through localizeStatus, and both of those use localizeProductName and fixed lookup
 * tables. The instance methods then derive a substituted preview and a combined read key from the
 * stored fields.
 */
package org.telegram.ui;

import apkmanager.stringen.v1.StringDecoder;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Instances are created only through parse, so the stored unread count and cursors have already
 * passed its checks.
 */
final class GatPaymentMessageSummary {
    final String preview;
    final String time;
    final String readCursor;
    /**
     * Null when the entry has no such key, which lets previewWithRealNameStatus tell an absent
     * cursor from a present one.
     */
    final String pointReadCursor;
    final String exchangeReadCursor;
    final String latestRecordId;
    final String latestType;
    /**
     * Lies between 0 and Integer.MAX_VALUE, because parse rejects anything outside that range
     * before the narrowing cast.
     */
    final int unreadCount;
    final boolean noDisturb;
    final boolean serviceStopped;

    private GatPaymentMessageSummary(JSONObject entry, int unreadValue) {
        // The preview is localized once, at construction, so preview holds display text rather
        // than the raw backend string; previewWithRealNameStatus compares against that localized
        // form.
        this.preview = GatPaymentMessageSummary.localizePreview(entry.optString(StringDecoder._se_v1("").intern()));
        this.time = entry.optString(StringDecoder._se_v1("").intern());
        this.readCursor = entry.optString(StringDecoder._se_v1("").intern());
        // Uses has before optString so that an absent key stays null instead of becoming the empty
        // string that optString returns by default.
        this.pointReadCursor = entry.has(StringDecoder._se_v1("").intern()) ? entry.optString(StringDecoder._se_v1("").intern()) : null;
        this.exchangeReadCursor = entry.has(StringDecoder._se_v1("").intern()) ? entry.optString(StringDecoder._se_v1("").intern()) : null;
        // Missing keys fall back to the empty string here; previewWithRealNameStatus relies on
        // latestType being empty in that case.
        this.latestRecordId = entry.optString(StringDecoder._se_v1("").intern(), "");
        this.latestType = entry.optString(StringDecoder._se_v1("").intern(), "");
        this.unreadCount = unreadValue;
        // optBoolean yields false when the key is missing or its value is not a boolean.
        this.noDisturb = entry.optBoolean(StringDecoder._se_v1("").intern());
        this.serviceStopped = entry.optBoolean(StringDecoder._se_v1("").intern(), false);
    }

    /**
     * Accepts a cursor only when it is a String, matches the pattern and parses as a non-negative
     * long. Numeric JSON values are rejected even if their digits would fit.
     */
    private static boolean isValidCursor(Object rawCursor) {
        if (rawCursor instanceof String
                && ((String) rawCursor).matches(StringDecoder._se_v1("").intern())) {
            try {
                // parseLong can still fail on text it cannot represent, such as a value beyond
                // Long.MAX_VALUE; that failure is reported as invalid instead of propagating.
                return Long.parseLong((String) rawCursor) >= 0L;
            } catch (NumberFormatException error) {
                return false;
            }
        }
        return false;
    }

    /**
     * Splits the preview at the first space. Worked case: for "T 5 S" the title is "T" and the
     * body is "5 S". If "5" matches the quantity pattern, the result is the localized title, a
     * separator, "5", a separator and the localized status of "S".
     */
    static String localizePreview(String backendPreview) {
        String localizedPreview = GatPaymentMessageSummary.localizeProductName(backendPreview);
        // 32 is the space character. Without a space, the whole text is treated as a title and
        // returned localized.
        int statusSeparator = localizedPreview.indexOf(32);
        String statusTitle = statusSeparator < 0 ? localizedPreview : localizedPreview.substring(0, statusSeparator);
        // The same string is passed as both arguments, so localizeTitle's fallback to backendTitle
        // cannot supply a different title here.
        String localizedTitle = GatPaymentMessageSummary.localizeTitle(statusTitle, statusTitle);
        if (statusSeparator < 0) {
            return localizedTitle;
        }

        // The body is trimmed, so extra spaces after the first one do not produce an empty
        // quantity token.
        String statusBody = localizedPreview.substring(statusSeparator + 1).trim();
        int quantitySeparator = statusBody.indexOf(32);
        // Falls back when the body has no further space, or when its first token fails the
        // quantity pattern.
        if (quantitySeparator <= 0 || !statusBody.substring(0, quantitySeparator)
                .matches(StringDecoder._se_v1("").intern())) {
            // Keeps the untouched remainder, including the leading space. For example, "T S"
            // becomes the localized title followed by " S", with the status left unlocalized.
            return localizedTitle + localizedPreview.substring(statusSeparator);
        }

        String separator = StringDecoder._se_v1("").intern();
        // localizeStatus receives the already localized title and runs it through localizeTitle
        // again before comparing it with its fixed titles.
        return localizedTitle + separator + statusBody.substring(0, quantitySeparator)
                + separator + GatPaymentMessageSummary.localizeStatus(
                localizedTitle, statusBody.substring(quantitySeparator + 1));
    }

    /**
     * Null becomes the empty string; otherwise every occurrence of one fixed substring is replaced
     * by another. localizeTitle calls trim on the result, so it depends on this method never
     * returning null.
     */
    static String localizeProductName(String backendTitle) {
        return backendTitle == null ? ""
                : backendTitle.replace(StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
    }

    /**
     * Resolves a status in two steps: the lower-cased status selects an index, and that index,
     * together with the localized title, picks the output label.
     */
    static String localizeStatus(String backendTitle, String backendStatus) {
        String trimmedStatus = backendStatus == null ? "" : backendStatus.trim();
        String localizedTitle = GatPaymentMessageSummary.localizeTitle(backendTitle, backendTitle);
        String secondDedicatedTitle = StringDecoder._se_v1("").intern();
        boolean isSecondDedicatedTitle = secondDedicatedTitle.equals(localizedTitle);
        String secondSuffixedTitle = StringDecoder._se_v1("").intern();
        String firstSuffixedTitle = StringDecoder._se_v1("").intern();
        // Four titles are treated specially. Two dedicated ones get their own wording in the
        // shared group below, and two suffixed ones get the title followed by a fixed suffix.
        String firstDedicatedTitle = StringDecoder._se_v1("").intern();
        // Some titles get their own name in front of the status text.
        boolean prefixWithTitle = isSecondDedicatedTitle
                || firstDedicatedTitle.equals(localizedTitle)
                || firstSuffixedTitle.equals(localizedTitle)
                || secondSuffixedTitle.equals(localizedTitle);
        // Locale.ROOT keeps lower-casing independent of the device language, so a given status
        // always reaches the same hash case below.
        String statusKey = trimmedStatus.toLowerCase(Locale.ROOT);
        // Several labels are held in locals because they serve both as match targets and as
        // results. A status that, after lower-casing, equals such a label maps back to that label;
        // for example, index 29 matches firstStatusLabel and yields firstStatusLabel.
        String sixthStatusLabel = StringDecoder._se_v1("").intern();
        String firstStatusLabel = StringDecoder._se_v1("").intern();
        String fourthStatusLabel = StringDecoder._se_v1("").intern();
        String fifthStatusLabel = StringDecoder._se_v1("").intern();
        String sharedFallbackLabel = StringDecoder._se_v1("").intern();
        String thirdStatusLabel = StringDecoder._se_v1("").intern();
        String secondStatusLabel = StringDecoder._se_v1("").intern();
        String prefixableStatusLabel = StringDecoder._se_v1("").intern();
        // Map the known status aliases to their index.
        int statusIndex = -1;
        // Switching on hashCode and then confirming with equals mirrors a string switch. A
        // different status that happens to share a hash fails equals and leaves statusIndex at -1.
        switch (statusKey.hashCode()) {
            case -1918711096 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 0; }
            case -1867169789 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 1; }
            case -1548853502 -> { if (statusKey.equals(secondStatusLabel)) statusIndex = 2; }
            case -1402931637 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 3; }
            case -1313911455 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 4; }
            case -1309235419 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 5; }
            case -1281977283 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 6; }
            case -1086574198 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 7; }
            case -934813832 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 8; }
            case -840336155 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 9; }
            case -707924457 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 10; }
            case -682587753 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 11; }
            case -608496514 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 12; }
            case -123173735 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 13; }
            case -121578658 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 14; }
            case 693362 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 15; }
            case 743956 -> { if (statusKey.equals(thirdStatusLabel)) statusIndex = 16; }
            // A status equal to sharedFallbackLabel lands in the title-dependent group, so for the
            // special titles it can come back as a different string.
            case 799375 -> { if (statusKey.equals(sharedFallbackLabel)) statusIndex = 17; }
            case 3089282 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 18; }
            case 3433164 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 19; }
            case 23389270 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 20; }
            case 23805412 -> { if (statusKey.equals(prefixableStatusLabel)) statusIndex = 21; }
            case 23911425 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 22; }
            case 23928765 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 23; }
            case 24152491 -> { if (statusKey.equals(fifthStatusLabel)) statusIndex = 24; }
            case 24235463 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 25; }
            case 24253180 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 26; }
            case 24277072 -> { if (statusKey.equals(fourthStatusLabel)) statusIndex = 27; }
            case 24282288 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 28; }
            case 24490811 -> { if (statusKey.equals(firstStatusLabel)) statusIndex = 29; }
            case 422194963 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 30; }
            case 476588369 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 31; }
            case 493044106 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 32; }
            case 725263682 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 33; }
            case 725627364 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 34; }
            case 823780243 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 35; }
            case 842414370 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 36; }
            case 945734241 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 37; }
            case 1009579904 -> { if (statusKey.equals(sixthStatusLabel)) statusIndex = 38; }
            case 1028554472 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 39; }
            case 1616220184 -> { if (statusKey.equals(StringDecoder._se_v1("").intern())) statusIndex = 40; }
            default -> { }
        }
        // Several aliases share one output; unmatched statuses, with statusIndex still -1, fall to
        // the default branch.
        return switch (statusIndex) {
            case 0, 29, 36 -> firstStatusLabel;
            case 1, 3, 17, 18, 19, 22, 34, 37 -> {
                // The dedicated titles are checked before the suffix rule, so they never receive
                // the title-plus-suffix form.
                if (firstDedicatedTitle.equals(localizedTitle)) {
                    yield StringDecoder._se_v1("").intern();
                }
                if (secondDedicatedTitle.equals(localizedTitle)) {
                    yield StringDecoder._se_v1("").intern();
                }
                // Only titles other than the two suffixed ones enter here. One further fixed title
                // gets its own label, and all others get sharedFallbackLabel.
                if (!firstSuffixedTitle.equals(localizedTitle) && !secondSuffixedTitle.equals(localizedTitle)) {
                    if (StringDecoder._se_v1("").intern().equals(localizedTitle)) {
                        yield StringDecoder._se_v1("").intern();
                    }
                    yield sharedFallbackLabel;
                }
                yield localizedTitle + StringDecoder._se_v1("").intern();
            }
            case 2, 11, 20, 25, 26, 30, 32, 39, 40 -> secondStatusLabel;
            // For titles where prefixWithTitle is true, the title is placed before a fixed suffix;
            // all other titles get a standalone label.
            case 4, 5 -> prefixWithTitle ? localizedTitle + StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern();
            case 6, 7, 16 -> thirdStatusLabel;
            case 8, 10, 27, 28 -> fourthStatusLabel;
            case 9, 14, 24, 35 -> fifthStatusLabel;
            case 12, 23, 33, 38 -> sixthStatusLabel;
            // Same rule using prefixableStatusLabel, which is both the match target for index 21
            // and the text that gets prefixed.
            case 13, 15, 21, 31 -> prefixWithTitle ? localizedTitle + prefixableStatusLabel : prefixableStatusLabel;
            // An unknown status passes through trimmed when it matches the pattern; otherwise a
            // fixed placeholder replaces it.
            default -> !trimmedStatus.matches(StringDecoder._se_v1("").intern())
                    ? StringDecoder._se_v1("").intern() : trimmedStatus;
        };
    }

    /**
     * Maps a title in two passes. First come exact product names, compared case-sensitively after
     * localizeProductName and trim; then come lower-cased aliases. backendTitle is consulted only
     * when productName reduces to an empty string.
     */
    static String localizeTitle(String backendTitle, String productName) {
        String logicalTitle = GatPaymentMessageSummary.localizeProductName(productName).trim();
        // Known product names first.
        int productIndex = -1;
        switch (logicalTitle.hashCode()) {
            case 28030262 -> { if (logicalTitle.equals(StringDecoder._se_v1("").intern())) productIndex = 0; }
            case 1168101183 -> { if (logicalTitle.equals(StringDecoder._se_v1("").intern())) productIndex = 1; }
            case 1168304217 -> { if (logicalTitle.equals(StringDecoder._se_v1("").intern())) productIndex = 2; }
            case 1168452336 -> { if (logicalTitle.equals(StringDecoder._se_v1("").intern())) productIndex = 3; }
            default -> { }
        }
        // A product-name hit returns at once, so a name that appears in both tables always
        // resolves through the product table.
        return switch (productIndex) {
            case 0 -> StringDecoder._se_v1("").intern();
            case 1 -> StringDecoder._se_v1("").intern();
            case 2 -> StringDecoder._se_v1("").intern();
            case 3 -> StringDecoder._se_v1("").intern();
            default -> {
                // Locale.ROOT again keeps the alias hashes independent of the device locale.
                String titleKey = (logicalTitle.isEmpty()
                        ? (backendTitle == null ? "" : backendTitle)
                        : logicalTitle).toLowerCase(Locale.ROOT);
                // Then the lower-cased title aliases.
                int aliasIndex = -1;
                switch (titleKey.hashCode()) {
                    case -1080103064 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 0; }
                    case -976764559 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 1; }
                    case -940242166 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 2; }
                    case -806191449 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 3; }
                    case -795192327 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 4; }
                    case -726840256 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 5; }
                    case -716198952 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 6; }
                    case -441505167 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 7; }
                    case -430045096 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 8; }
                    case -215223434 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 9; }
                    case -81172717 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 10; }
                    case 3059345 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 11; }
                    case 155886778 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 12; }
                    case 538013598 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 13; }
                    case 1102969846 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 14; }
                    case 1259510343 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 15; }
                    case 1280882667 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 16; }
                    case 1874684019 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 17; }
                    case 1904804784 -> { if (titleKey.equals(StringDecoder._se_v1("").intern())) aliasIndex = 18; }
                    default -> { }
                }
                yield switch (aliasIndex) {
                    case 0, 5, 13 -> StringDecoder._se_v1("").intern();
                    case 1, 4, 8 -> StringDecoder._se_v1("").intern();
                    case 2, 9 -> StringDecoder._se_v1("").intern();
                    case 3, 10 -> StringDecoder._se_v1("").intern();
                    case 6, 12, 18 -> StringDecoder._se_v1("").intern();
                    case 7, 15, 17 -> StringDecoder._se_v1("").intern();
                    case 11 -> StringDecoder._se_v1("").intern();
                    case 14 -> StringDecoder._se_v1("").intern();
                    case 16 -> StringDecoder._se_v1("").intern();
                    // An unmatched, non-empty title is returned in its original case, not as the
                    // lower-cased key. When productName was empty, even a non-empty backendTitle
                    // that matched no alias yields the fixed default, never backendTitle itself.
                    default -> logicalTitle.isEmpty()
                            ? StringDecoder._se_v1("").intern()
                            : logicalTitle;
                };
            }
        };
    }

    /**
     * Returns null rather than throwing for a null source, a wrong field type, an out-of-range
     * unread count or any invalid cursor, so callers must handle null.
     */
    static GatPaymentMessageSummary parse(JSONObject source) {
        // Four fields must already have exact JSON types. For example, a boolean sent as a string
        // fails instanceof Boolean, and the whole entry is rejected.
        if (source != null
                && source.opt(StringDecoder._se_v1("").intern()) instanceof String
                && source.opt(StringDecoder._se_v1("").intern()) instanceof String
                && source.opt(StringDecoder._se_v1("").intern()) instanceof Boolean
                && source.opt(StringDecoder._se_v1("").intern()) instanceof String) {
            Object rawUnreadCount = source.opt(StringDecoder._se_v1("").intern());
            // Only integral JSON numbers are accepted. A double such as 3.0, or a numeric string,
            // is rejected even though optLong could convert it.
            if (!(rawUnreadCount instanceof Integer) && !(rawUnreadCount instanceof Long)) {
                return null;
            }
            // The -1 default makes a missing value fail the lower-bound check.
            long longCount = source.optLong(StringDecoder._se_v1("").intern(), -1L);
            // Capping at Integer.MAX_VALUE keeps the cast to int in the return below from
            // wrapping; for example, 2147483648 is rejected instead of becoming negative. The
            // required cursor is validated here as well.
            if (longCount < 0L || longCount > Integer.MAX_VALUE || !isValidCursor(source.opt(StringDecoder._se_v1("").intern()))) {
                return null;
            }
            // Optional cursors are validated only when present. An absent key is accepted and
            // later stored as null.
            if (source.has(StringDecoder._se_v1("").intern())
                    && !isValidCursor(source.opt(StringDecoder._se_v1("").intern()))) {
                return null;
            }
            if (source.has(StringDecoder._se_v1("").intern())
                    && !isValidCursor(source.opt(StringDecoder._se_v1("").intern()))) {
                return null;
            }
            return new GatPaymentMessageSummary(source, (int) longCount);
        }
        return null;
    }

    /**
     * Returns the stored preview unchanged unless every listed condition holds: the flag is set,
     * the service is not stopped, nothing is unread, preview, latestRecordId and readCursor equal
     * fixed values, and latestType is empty.
     */
    String previewWithRealNameStatus(boolean provider138Disabled) {
        if (!provider138Disabled
                || serviceStopped
                || unreadCount != 0
                || !StringDecoder._se_v1("").intern().equals(preview)
                || !StringDecoder._se_v1("").intern().equals(latestRecordId)
                || !latestType.isEmpty()
                || !StringDecoder._se_v1("").intern().equals(readCursor)) {
            return preview;
        }
        // Even then, an optional cursor that is present and differs from this marker keeps the
        // original preview. Only when each optional cursor is absent or equal to the marker is the
        // replacement text returned.
        String emptyMarker = StringDecoder._se_v1("").intern();
        return pointReadCursor != null && !emptyMarker.equals(pointReadCursor)
                || exchangeReadCursor != null && !emptyMarker.equals(exchangeReadCursor)
                ? preview
                : StringDecoder._se_v1("").intern();
    }

    /**
     * Joins the three cursors with a fixed separator, always giving three fields. An absent
     * optional cursor contributes nothing between separators, so it yields the same key as one
     * stored as the empty string.
     */
    String readKey() {
        String separator = StringDecoder._se_v1("").intern();
        return readCursor + separator
                + (pointReadCursor == null ? "" : pointReadCursor) + separator
                + (exchangeReadCursor == null ? "" : exchangeReadCursor);
    }
}
