/*
 * Turns a raw error string into text fit to show a user. forDisplay trims the input and then tries
 * three things in order: an exact lookup in knownCode, then the FLOOD_WAIT pattern, then passing
 * the raw text through if it contains CJK ideographs. Anything else gets a fallback message. The
 * fallback is the caller's unknownMessage only when hasChinese accepts it; otherwise a built-in
 * text is used. The class has no shared mutable state: its one field is a precompiled, immutable
 * Pattern, so the static methods can be called from any thread.
 */
package org.telegram.messenger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A static-only utility class; final together with the private constructor means no instances or
 * subclasses can exist.
 */
public final class GatUserMessage {
    /**
     * Compiled once when the class loads and reused by every call. forDisplay calls matches(), so
     * the whole trimmed string must fit the pattern, and the pattern's first capture group must
     * hold the number of seconds.
     */
    private static final Pattern FLOOD_WAIT = Pattern.compile(apkmanager.stringen.v1.StringDecoder.decodeString("").intern());

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private GatUserMessage() {
    }

    /**
     * Never returns null for a non-blank input. Each path ends in a known-code message, a wait
     * message, the raw text or the fallback. If raw is blank or null, the result is the fallback,
     * so callers can display the return value directly.
     */
    public static String forDisplay(String raw, String unknownMessage) {
        // Decoded on every call but only used when the wait pattern matches with a seconds value
        // in range.
        String prefix = apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
        // The caller's unknownMessage is only trusted as a fallback when it contains at least one
        // CJK ideograph. A null, empty or purely Latin unknownMessage is replaced by the built-in
        // text, so the fallback is never null.
        String safeUnknown = hasChinese(unknownMessage) ? unknownMessage : apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
        // Covers null, the empty string, and whitespace-only input such as "   ". All of these go
        // straight to the fallback, before any lookup.
        if (raw == null || raw.trim().isEmpty()) {
            return safeUnknown;
        }
        // Trimming before lookup means " CODE " and "CODE" resolve the same way in knownCode and
        // in the pattern match.
        String value = raw.trim();
        // Exact codes are checked before the wait pattern. A string that is both a known code and
        // a match for FLOOD_WAIT gets the known-code message.
        String known = knownCode(value);
        if (known != null) {
            return known;
        }
        // The matcher is created per call because Matcher objects are not thread-safe, while the
        // shared Pattern is.
        Matcher matcher = FLOOD_WAIT.matcher(value);
        if (matcher.matches()) {
            try {
                // Long.parseLong throws NumberFormatException for digit runs beyond Long.MAX_VALUE
                // (for example a 20-digit value) and for a null group. Both cases fall through to
                // the generic wait message below.
                long seconds = Long.parseLong(matcher.group(1));
                // The range check rejects zero and anything above 2147483647. For example, a
                // captured "30" yields prefix + 30 + suffix, while "0" or "3000000000" falls
                // through to the fixed message.
                if (seconds > 0 && seconds <= Integer.MAX_VALUE) {
                    return prefix + seconds + apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
                }
            } catch (NumberFormatException ignored) {
            }
            // Reached whenever the text matches the wait pattern but the seconds are unusable, so
            // a matched wait error never leaks its raw text.
            return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
        }
        // This checks and returns the untrimmed raw, not value, so surrounding whitespace in
        // passed-through text is kept. Raw text with no CJK ideograph is replaced by the fallback
        // rather than shown.
        return hasChinese(raw) ? raw : safeUnknown;
    }

    /**
     * Returns true on the first code point inside one of three CJK ideograph blocks; null or empty
     * input gives false.
     */
    private static boolean hasChinese(String value) {
        if (value == null) {
            return false;
        }
        // Steps by code point rather than by char, so characters outside the Basic Multilingual
        // Plane, stored as surrogate pairs, are read as one value.
        for (int i = 0; i < value.length();) {
            int point = value.codePointAt(i);
            // The ranges span CJK Unified Ideographs with Extension A (0x3400–0x9FFF, which also
            // takes in 0x4DC0–0x4DFF), the CJK Compatibility Ideographs (0xF900–0xFAFF), and the
            // supplementary ideographic planes up to 0x2FA1F. Kana, Hangul and CJK punctuation
            // fall outside them, so they alone do not count.
            if ((point >= 0x3400 && point <= 0x9FFF) || (point >= 0xF900 && point <= 0xFAFF) || (point >= 0x20000 && point <= 0x2FA1F)) {
                return true;
            }
            // Character.charCount returns 2 for a supplementary code point and 1 otherwise, which
            // keeps i on a code-point boundary.
            i += Character.charCount(point);
        }
        return false;
    }

    // Maps known error codes to display messages; returns null for unknown codes.
    private static String knownCode(String value) {
        // Lookup runs in two stages: a hash switch picks a candidate code index, then a second
        // switch maps the index to a message. Index -1 means no match and ends in the default
        // case, which returns null.
        int index = -1;
        // hashCode only narrows the search. Each case still confirms with equals, because two
        // different strings can share a hash. Matching is exact and case-sensitive.
        switch (value.hashCode()) {
            // Each case label must be the hashCode of the string compared inside it. Changing or
            // adding a code means recomputing that hash, or the equals check will never be
            // reached.
            case -2138810177:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 0;
                }
                break;
            case -2096232277:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 1;
                }
                break;
            case -2076245302:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 2;
                }
                break;
            case -1813346101:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 3;
                }
                break;
            case -1808289264:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 4;
                }
                break;
            case -1755013292:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 5;
                }
                break;
            case -1736137222:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 6;
                }
                break;
            case -1498807316:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 7;
                }
                break;
            case -1463451737:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 8;
                }
                break;
            case -1225198076:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 9;
                }
                break;
            case -1156776448:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 10;
                }
                break;
            case -1144062453:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 11;
                }
                break;
            case -1085988462:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 12;
                }
                break;
            case -1049881117:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 13;
                }
                break;
            case -1039281038:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 14;
                }
                break;
            case -784238410:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 15;
                }
                break;
            case -744018507:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 16;
                }
                break;
            case -732054030:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 17;
                }
                break;
            case -700573375:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 18;
                }
                break;
            case -531026660:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 19;
                }
                break;
            case -446466679:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 20;
                }
                break;
            case -389839347:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 21;
                }
                break;
            case -120967562:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 22;
                }
                break;
            case -63926907:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 23;
                }
                break;
            case -39123162:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 24;
                }
                break;
            case 86317810:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 25;
                }
                break;
            case 469767429:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 26;
                }
                break;
            case 494920266:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 27;
                }
                break;
            case 767065520:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 28;
                }
                break;
            case 788688112:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 29;
                }
                break;
            case 809611355:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 30;
                }
                break;
            case 963091938:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 31;
                }
                break;
            case 1078245948:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 32;
                }
                break;
            case 1094597652:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 33;
                }
                break;
            case 1100757753:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 34;
                }
                break;
            case 1141576252:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 35;
                }
                break;
            case 1146489803:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 36;
                }
                break;
            case 1167301807:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 37;
                }
                break;
            case 1355367367:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 38;
                }
                break;
            case 1479055995:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 39;
                }
                break;
            case 1530200162:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 40;
                }
                break;
            case 1623167701:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 41;
                }
                break;
            case 1701620704:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 42;
                }
                break;
            case 1758025548:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 43;
                }
                break;
            case 1916725894:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 44;
                }
                break;
            case 2043822294:
                if (value.equals(apkmanager.stringen.v1.StringDecoder.decodeString("").intern())) {
                    index = 45;
                }
                break;
            // An unlisted hash leaves index at -1.
            default:
                break;
        }
        // Indexes are only positions linking the two switches. They must stay consistent with the
        // cases above, since several codes share one message.
        switch (index) {
            case 0:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 1:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 2:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 3:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 4:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 5:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 6:
            // Codes 6 and 39 resolve to the same text.
            case 39:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            // Four distinct codes all map to the single localized invalid-code string.
            case 7:
            case 23:
            case 30:
            case 45:
                // Unlike most entries, this text comes from the app's localized string resources,
                // so it follows the current app language.
                return LocaleController.getString(R.string.InvalidCode);
            case 8:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 9:
            case 40:
                // Both codes 9 and 40 report an expired code through the localized resource
                // string.
                return LocaleController.getString(R.string.CodeExpired);
            case 10:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 11:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 12:
            // Codes 12, 16 and 35 share one message.
            case 16:
            case 35:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 13:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 14:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 15:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 17:
                // Only code 17 uses the localized invalid-phone-number resource.
                return LocaleController.getString(R.string.InvalidPhoneNumber);
            case 18:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 19:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 20:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 21:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 22:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 24:
            // Codes 24 and 25 share one message.
            case 25:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 26:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 27:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 28:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 29:
            // Codes 29 and 31 share one message.
            case 31:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 32:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 33:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 34:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 36:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 37:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 38:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 41:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 42:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 43:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            case 44:
                return apkmanager.stringen.v1.StringDecoder.decodeString("").intern();
            // Returning null, not a fallback, lets forDisplay go on to the wait-pattern check and
            // the raw-text pass-through.
            default:
                return null;
        }
    }
}
