/*
 * Validates a draw card message from the group bot and exposes its draw object and text. parse
 * checks the raw string's length and prefix, then reads the JSON after the first seven characters.
 * It then checks, in order, the protocol, the text, and the draw object's kind, issue, expiry,
 * indicator, override text, color debug date, numbers and flat colors, returning null at the first
 * failure. The kind sets a count limit, a number range and whether the indicator is allowed, and
 * the later checks read these. summary turns an accepted card's draw object into one line through
 * GatAssistantDrawCard helpers.
 */
package org.telegram.ui;

import apkmanager.stringen.v1.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draw card posted by the group bot: a prefixed JSON payload holding a text and a draw object.
 */
public final class GatGroupBotCard {
    /**
     * The validated draw object; when the indicator flag is present it is a copy with the override
     * text set to the indicator key.
     */
    public final JSONObject draw;
    /**
     * Text from the payload, at most 1000 code points.
     */
    public final String text;

    /**
     * Only parse creates instances, so every card object has passed validation.
     */
    private GatGroupBotCard(JSONObject draw, String text) {
        this.draw = draw;
        this.text = text;
    }

    /** Parses and validates a card; returns null if anything is malformed. */
    public static GatGroupBotCard parse(String raw) {
        // Keys and the prefix are decoded on every call, and every lookup below goes through them.
        final String FIELD_ISSUE = StringDecoder.decodeString("").intern();
        final String FIELD_KIND = StringDecoder.decodeString("").intern();
        final String FIELD_TEXT = StringDecoder.decodeString("").intern();
        final String FIELD_PROTOCOL = StringDecoder.decodeString("").intern();
        final String FIELD_EXPIRE_AT = StringDecoder.decodeString("").intern();
        final String FIELD_INDICATOR = StringDecoder.decodeString("").intern();
        final String JSON_PREFIX = StringDecoder.decodeString("").intern();
        // Null, over 8192 characters or lacking the prefix is rejected before any JSON parsing.
        if (raw == null || raw.length() > 8192 || !raw.startsWith(JSON_PREFIX)) {
            return null;
        }
        try {
            // Drops the first seven characters and parses the rest; a JSON error or missing key
            // thrown by get or getJSONObject reaches the outer catch and yields null.
            String payload = raw.substring(7);
            JSONObject root = new JSONObject(payload);
            // The protocol must be a JSON number equal to 1; a string such as "1" fails the
            // instanceof test.
            if (!(root.get(FIELD_PROTOCOL) instanceof Number) || root.getDouble(FIELD_PROTOCOL) != 1.0) return null;
            if (!(root.get(FIELD_TEXT) instanceof String)) return null;
            String text = root.getString(FIELD_TEXT);
            // Counted in code points, so a character outside the Basic Multilingual Plane counts
            // once though it takes two chars.
            if (text.codePointCount(0, text.length()) > 1000) return null;
            final String FIELD_DRAW = StringDecoder.decodeString("").intern();
            JSONObject draw = root.getJSONObject(FIELD_DRAW);
            if (!(draw.get(FIELD_KIND) instanceof String)) return null;
            if (!(draw.get(FIELD_ISSUE) instanceof String)) return null;
            String kind = draw.getString(FIELD_KIND);
            String issue = draw.getString(FIELD_ISSUE);
            final String KIND_JOINT_ALT = StringDecoder.decodeString("").intern();
            final String KIND_WITH_SUM = StringDecoder.decodeString("").intern();
            final String KIND_SYMBOLS = StringDecoder.decodeString("").intern();
            final String KIND_JOINT_MAIN = StringDecoder.decodeString("").intern();
            // Per kind: how many numbers may be given, their range and whether the indicator is allowed
            final int MAX_COUNT;
            final int NUMBER_MIN, NUMBER_MAX;
            final boolean indicatorAllowed;
            // Example: a joint kind allows up to seven distinct numbers from 1 to 49, and may
            // carry the indicator.
            if (KIND_JOINT_MAIN.equals(kind) || KIND_JOINT_ALT.equals(kind)
                    || StringDecoder.decodeString("").intern().equals(kind)) {
                MAX_COUNT = 7;
                NUMBER_MIN = 1;
                NUMBER_MAX = 49;
                indicatorAllowed = true;
            } else if (KIND_SYMBOLS.equals(kind)) {
                MAX_COUNT = 1;
                NUMBER_MIN = 0;
                NUMBER_MAX = 0;
                indicatorAllowed = false;
            } else if (KIND_WITH_SUM.equals(kind)
                    || StringDecoder.decodeString("").intern().equals(kind)
                    || StringDecoder.decodeString("").intern().equals(kind)
                    || StringDecoder.decodeString("").intern().equals(kind)) {
                // Digits 0 to 9; because NUMBER_MIN is 0 the duplicate check is skipped, so
                // repeated digits pass.
                MAX_COUNT = 3;
                NUMBER_MIN = 0;
                NUMBER_MAX = 9;
                indicatorAllowed = false;
            } else if (StringDecoder.decodeString("").intern().equals(kind)) {
                MAX_COUNT = 5;
                NUMBER_MIN = 0;
                NUMBER_MAX = 9;
                indicatorAllowed = false;
            } else if (StringDecoder.decodeString("").intern().equals(kind)
                    || StringDecoder.decodeString("").intern().equals(kind)) {
                // Up to ten distinct numbers from 1 to 10.
                MAX_COUNT = 10;
                NUMBER_MIN = 1;
                NUMBER_MAX = 10;
                indicatorAllowed = false;
            } else {
                // Any kind not listed rejects the card.
                return null;
            }
            // The two joint kinds require a flat colors array and skip the override and color
            // debug type checks unless the short indicator is set.
            final boolean JOINT_SPLIT = KIND_JOINT_MAIN.equals(kind) || KIND_JOINT_ALT.equals(kind);
            // Issue length is counted in chars, at most 64.
            if (issue.length() > 64) return null;
            if (!(draw.get(FIELD_EXPIRE_AT) instanceof Number)) return null;
            long expireAt = draw.getLong(FIELD_EXPIRE_AT);
            // Must be a whole number of seconds no later than the end of year 9999
            if (expireAt <= 0 || expireAt > 253402300799L || draw.getDouble(FIELD_EXPIRE_AT) != expireAt) {
                return null;
            }
            final String FIELD_OVERRIDE_TEXT = StringDecoder.decodeString("").intern();
            String expectedOverride = StringDecoder.decodeString("").intern();
            // If present, the indicator must be boolean true, allowed for the kind and paired with
            // the expected override text; anything else rejects.
            if (draw.has(FIELD_INDICATOR) && (
                    !Boolean.TRUE.equals(draw.get(FIELD_INDICATOR)) ||
                            !indicatorAllowed || !expectedOverride.equals(draw.optString(FIELD_OVERRIDE_TEXT)))) {
                return null;
            }
            // The short indicator form is either the flag present or override text equal to the
            // indicator key itself.
            final boolean isShortIndicator = draw.has(FIELD_INDICATOR)
                    || FIELD_INDICATOR.equals(draw.optString(FIELD_OVERRIDE_TEXT));
            final String FIELD_NUMBERS = StringDecoder.decodeString("").intern();
            JSONArray numbers = draw.getJSONArray(FIELD_NUMBERS);
            final String FIELD_FLAT_COLORS = StringDecoder.decodeString("").intern();
            final JSONArray flatColors;
            // For joint kinds and the short indicator form the flat colors key is mandatory, since
            // getJSONArray throws when it is missing; otherwise an absent or null entry becomes an
            // empty array.
            if (JOINT_SPLIT || isShortIndicator || draw.has(FIELD_FLAT_COLORS) && !draw.isNull(FIELD_FLAT_COLORS)) {
                flatColors = draw.getJSONArray(FIELD_FLAT_COLORS);
            } else {
                flatColors = new JSONArray();
            }
            final String FIELD_COLOR_DEBUG = StringDecoder.decodeString("").intern();
            // Outside joint kinds, or with the short indicator, a non-string override text or
            // color debug rejects; otherwise optString below turns such values into text.
            if ((!JOINT_SPLIT || isShortIndicator)
                    && ((draw.has(FIELD_OVERRIDE_TEXT) && !(draw.get(FIELD_OVERRIDE_TEXT) instanceof String))
                    || (draw.has(FIELD_COLOR_DEBUG) && !(draw.get(FIELD_COLOR_DEBUG) instanceof String)))) {
                return null;
            }
            final String overrideText = draw.optString(FIELD_OVERRIDE_TEXT, "");
            final String colorDebug = draw.optString(FIELD_COLOR_DEBUG, "");
            // The date must match the pattern and survive a strict parse/format round trip
            if ((!JOINT_SPLIT || isShortIndicator) && !colorDebug.isEmpty()) {
                // A non-lenient parse throws on impossible fields, which the outer catch turns
                // into null, and the round trip rejects any value that formats differently.
                if (!colorDebug.matches(StringDecoder.decodeString("").intern())) {
                    return null;
                }
                SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decodeString("").intern(), Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone(StringDecoder.decodeString("").intern()));
                sdf.setLenient(false);
                if (!colorDebug.equals(sdf.format(sdf.parse(colorDebug)))) return null;
            }
            // Override text excludes numbers and flat colors; without the short indicator it must
            // equal one of two decoded values, and the kind must allow the indicator.
            if (!overrideText.isEmpty()) {
                if (!isShortIndicator && (!indicatorAllowed
                        || !StringDecoder.decodeString("").intern().equals(overrideText)
                        && !StringDecoder.decodeString("").intern().equals(overrideText)) ||
                        numbers.length() != 0 || flatColors.length() != 0) {
                    return null;
                }
                // Renders the expiry, seconds times 1000 as milliseconds, and a given color debug
                // must match that rendering exactly.
                SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decodeString("").intern(), Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone(StringDecoder.decodeString("").intern()));
                // A blank issue passes only for the main joint kind without the short indicator
                // and with a color debug value.
                if (!colorDebug.isEmpty() && !colorDebug.equals(sdf.format(new Date(expireAt * 1000L))) ||
                        issue.trim().isEmpty() && (isShortIndicator || !KIND_JOINT_MAIN.equals(kind) ||
                                colorDebug.isEmpty())) return null;
            } else {
                // For this kind the fourth entry is the sum of the first three
                boolean hasSumEntry = KIND_WITH_SUM.equals(kind);
                // Without override text the issue must be non-blank, with one to MAX_COUNT numbers
                // (up to four for the sum kind) and no more flat colors than numbers.
                if (issue.trim().isEmpty()
                        || numbers.length() < 1
                        || numbers.length() > (hasSumEntry ? 4 : MAX_COUNT)
                        || flatColors.length() > numbers.length()) {
                    return null;
                }
                // Ranges starting at 1 reject duplicates through this set; ranges starting at 0
                // never add to it.
                HashSet<Integer> numberSet = new HashSet<>();
                int sum = 0;
                for (int i = 0; i < numbers.length(); i++) {
                    // Every entry must be a JSON string, numeric ones included.
                    if (!(numbers.get(i) instanceof String)) return null;
                    String number = numbers.getString(i);
                    if (KIND_SYMBOLS.equals(kind)) {
                        if (number.length() != 1 || !StringDecoder.decodeString("").intern().contains(number)) {
                            return null;
                        }
                    } else {
                        int intNumber;
                        try {
                            // The regex gates the format before parseInt, and a
                            // NumberFormatException, for example on overflow, also rejects.
                            if (!number.matches(StringDecoder.decodeString("").intern())) return null;
                            intNumber = Integer.parseInt(number);
                        } catch (Exception ignored) {
                            return null;
                        }
                        // Example: for the sum kind with "3","4","5","12" the fourth entry must
                        // equal the running sum 12 and is exempt from the 0 to 9 range.
                        if (hasSumEntry && i == 3) {
                            if (intNumber != sum) return null;
                        } else {
                            if (intNumber < NUMBER_MIN || intNumber > NUMBER_MAX || (NUMBER_MIN != 0 && !numberSet.add(intNumber))) {
                                return null;
                            }
                            // Only range-checked entries add to the sum.
                            sum += intNumber;
                        }
                    }
                }
                // Each flat color is an empty string or one character from the decoded set.
                for (int i = 0; i < flatColors.length(); i++) {
                    if (!(flatColors.get(i) instanceof String)) return null;
                    String color = flatColors.getString(i);
                    if (!color.isEmpty() && (color.length() != 1 ||
                            !StringDecoder.decodeString("").intern().contains(color))) {
                        return null;
                    }
                }
            }
            // Normalize a card carrying the indicator flag on a copy of the draw object
            if (draw.has(FIELD_INDICATOR)) {
                // The draw is rebuilt from its JSON text before put, so the override text is set
                // on a fresh object and the summary then sees the indicator key there.
                draw = new JSONObject(draw.toString());
                draw.put(FIELD_OVERRIDE_TEXT, FIELD_INDICATOR);
            }
            return new GatGroupBotCard(draw, text);
        } catch (Exception ignored) {
            // Any exception during parsing, formatting or number conversion makes the card
            // invalid.
            return null;
        }
    }

    /**
     * Joins the game name, the issue heading and a parity label with a decoded separator; three
     * known parity values map to their own labels, and anything else, including a missing field
     * read as empty, takes the last label.
     */
    public String summary() {
        String game = GatAssistantDrawCard.gameName(
                draw.optString(StringDecoder.decodeString("").intern()), "");
        String parity = draw.optString(StringDecoder.decodeString("").intern());
        String separator = StringDecoder.decodeString("").intern();
        return game
                + separator
                + GatAssistantDrawCard.issueHeading(draw)
                + separator
                + (StringDecoder.decodeString("").intern().equals(parity)
                ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern().equals(parity)
                ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern().equals(parity)
                ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern());
    }
}
