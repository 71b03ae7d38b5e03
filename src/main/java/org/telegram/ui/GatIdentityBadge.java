/*
 * Turns loosely shaped JSON account payloads into immutable-looking display badges with a name,
 * colours and an optional border, plus two mutable membership fields. fromJson is the main entry:
 * readIdentity picks a base badge from a nested object, a flat name field, a legacy level or a
 * boolean flag, then membership data may upgrade, rename or reset it. fromLegacy maps a normalized
 * name onto fixed colour palettes, and fromObject lets payload colour fields override that
 * palette. widthDp and textScaleX size the rendered badge from the name length.
 */
package org.telegram.ui;

import android.graphics.Color;
import android.text.TextUtils;

import apkmanager.stringen.v1.StringDecoder;

import java.util.Locale;

import org.json.JSONObject;

final class GatIdentityBadge {
    private static final int DEFAULT_TEXT_COLOR = 0xffffffff;
    private static final int DEFAULT_SPECIAL_BG_COLOR = 0xffffaa00;
    private static final int DEFAULT_USER_BG_COLOR = 0xfff8fafc;
    private static final int DEFAULT_USER_TEXT_COLOR = 0xff64748b;
    private static final int DEFAULT_USER_BORDER_COLOR = 0xffcbd5e1;
    private static final int DEFAULT_VIP_BG_COLOR = 0xfffff7d6;
    private static final int DEFAULT_VIP_TEXT_COLOR = 0xffd48806;
    private static final int DEFAULT_VIP_BORDER_COLOR = 0xffffe58f;
    static final String DEFAULT_NAME = "";

    /**
     * Never null, because the constructor turns null into an empty string.
     */
    final String code;
    /**
     * Never empty, because the constructor substitutes a fixed default name.
     */
    final String name;
    final int bgColor;
    final int textColor;
    final int borderColor;
    /**
     * Distinguishes a deliberate border from the zero placeholder used by the orange fallback
     * badge in fromLegacy.
     */
    final boolean hasBorderColor;
    /**
     * Written only by fromJson after construction, so badges from other factories keep this
     * initial value; membershipBadge falls back to it when a level lacks the VIP prefix.
     */
    private String publicMembershipName = StringDecoder._se_v1("").intern();
    /**
     * Set only in fromJson; every other factory leaves it false, so hasVip then depends on the
     * name alone.
     */
    private boolean vip;

    private GatIdentityBadge(String code, String name, int bgColor, int textColor, int borderColor, boolean hasBorderColor) {
        this.code = code == null ? "" : code;
        this.name = TextUtils.isEmpty(name) ? StringDecoder._se_v1("").intern() : name;
        this.bgColor = bgColor;
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.hasBorderColor = hasBorderColor;
    }

    static GatIdentityBadge user() {
        return new GatIdentityBadge("", StringDecoder._se_v1("").intern(), DEFAULT_USER_BG_COLOR, DEFAULT_USER_TEXT_COLOR, DEFAULT_USER_BORDER_COLOR, true);
    }

    static GatIdentityBadge fromJson(JSONObject obj) {
        // vip comes from the payload independently of the base badge, so a specialist badge can
        // still carry a membership flag.
        GatIdentityBadge badge = readIdentity(obj);
        boolean vip = hasMembership(obj);
        String vipName = GatMineActivity.normalizedVipLevel(stringValue(obj, StringDecoder._se_v1("").intern()));
        // The alternate level field is read only when the first one fails the pattern and a
        // boolean flag in the payload is exactly true, not merely truthy text.
        if (!vipName.matches(StringDecoder._se_v1("").intern()) && obj != null && Boolean.TRUE.equals(obj.opt(StringDecoder._se_v1("").intern())))
            vipName = GatMineActivity.normalizedVipLevel(stringValue(obj, StringDecoder._se_v1("").intern()));
        String vipPrefix = StringDecoder._se_v1("").intern();
        // Guarantees vipName starts with the prefix: it keeps the badge's own prefixed name if it
        // has one, else becomes the bare prefix.
        if (!vipName.startsWith(vipPrefix))
            vipName = badge.name.startsWith(vipPrefix) ? badge.name : vipPrefix;
        // A plain user badge is upgraded to a VIP palette only when membership holds; a specialist
        // code blocks this even if the name is the default.
        if (badge.isDefaultUser() && !isSpecialistCode(badge.code) && vip) {
            badge = fromLegacy(vipName);
        } else if (badge.isMembershipBadge() && badge.name.startsWith(vipPrefix) && vip) {
            // Keeps the existing colours and code and only swaps in the membership name.
            badge = new GatIdentityBadge(badge.code, vipName, badge.bgColor, badge.textColor, badge.borderColor, badge.hasBorderColor);
        }
        // An explicit false in the payload undoes any VIP membership badge, even one produced just
        // above; a missing key leaves it alone.
        if (badge.isMembershipBadge() && badge.name.startsWith(vipPrefix) && obj != null && Boolean.FALSE.equals(obj.opt(StringDecoder._se_v1("").intern()))) {
            badge = user();
        }
        // Runs after any replacement, so the returned object, including a fresh user(), always
        // carries the computed flags.
        badge.vip = vip;
        badge.publicMembershipName = vipName;
        return badge;
    }

    static boolean isSpecialistCode(String code) {
        // Compares against six fixed codes; a null code simply matches none, since equals is
        // called on the constant.
        return StringDecoder._se_v1("").intern().equals(code)
                || StringDecoder._se_v1("").intern().equals(code)
                || StringDecoder._se_v1("").intern().equals(code)
                || StringDecoder._se_v1("").intern().equals(code)
                || StringDecoder._se_v1("").intern().equals(code)
                || StringDecoder._se_v1("").intern().equals(code);
    }

    boolean isMembershipBadge() {
        // Specialist codes never count as membership, even when their name matches.
        return !isSpecialistCode(code)
                && (StringDecoder._se_v1("").intern().equals(name)
                || StringDecoder._se_v1("").intern().equals(name)
                || name.matches(StringDecoder._se_v1("").intern()));
    }

    boolean isDefaultUser() {
        return StringDecoder._se_v1("").intern().equals(name);
    }

    boolean hasVip() {
        // && binds tighter than ||, so the name test applies only to non-specialist codes.
        return vip || !isSpecialistCode(code) && name.startsWith(StringDecoder._se_v1("").intern());
    }

    boolean hasSeparateVip() {
        return false;
    }

    GatIdentityBadge membershipBadge(String vipLevel) {
        String membership = GatMineActivity.normalizedVipLevel(vipLevel);
        // A level that fails the pattern leaves an existing membership badge unchanged and returns
        // the same instance.
        if (!membership.matches(StringDecoder._se_v1("").intern()) && isMembershipBadge())
            return this;
        String vipPrefix = StringDecoder._se_v1("").intern();
        // Reuses this badge's colours when it is already a prefixed membership badge, otherwise
        // borrows the default VIP palette from fromLegacy.
        GatIdentityBadge base = isMembershipBadge() && name.startsWith(vipPrefix) ? this : fromLegacy(vipPrefix);
        // The result always has an empty code, so it is never treated as a specialist badge.
        return new GatIdentityBadge("",
                membership.startsWith(vipPrefix) ? membership : publicMembershipName,
                base.bgColor, base.textColor, base.borderColor, base.hasBorderColor);
    }

    static GatIdentityBadge fromLegacy(String level) {
        // Any prefixed name goes to the VIP palette; a few fixed names get their own palettes.
        String name = normalizeName(level);
        if (StringDecoder._se_v1("").intern().equals(name))
            return user();
        if (name.startsWith(StringDecoder._se_v1("").intern()))
            return new GatIdentityBadge("", name, DEFAULT_VIP_BG_COLOR, DEFAULT_VIP_TEXT_COLOR, DEFAULT_VIP_BORDER_COLOR, true);
        if (StringDecoder._se_v1("").intern().equals(name))
            return new GatIdentityBadge("", name, DEFAULT_USER_BG_COLOR, DEFAULT_USER_TEXT_COLOR, DEFAULT_USER_BORDER_COLOR, true);
        if (StringDecoder._se_v1("").intern().equals(name)
                || StringDecoder._se_v1("").intern().equals(name)
                || StringDecoder._se_v1("").intern().equals(name))
            return new GatIdentityBadge("", name, 0xfffff3e0, 0xfffa8c16, 0xffffd591, true);
        if (StringDecoder._se_v1("").intern().equals(name))
            return new GatIdentityBadge("", name, 0xffeaf8f0, 0xff059669, 0xffa7f3d0, true);
        if (StringDecoder._se_v1("").intern().equals(name))
            return new GatIdentityBadge("", name, 0xffe8f3ff, 0xff1677ff, 0xff91caff, true);
        if (StringDecoder._se_v1("").intern().equals(name))
            return new GatIdentityBadge("", name, 0xfff3e8ff, 0xff722ed1, 0xffd3adf7, true);
        // Unrecognized names fall through to orange with white text and no border; hasBorderColor
        // false marks the zero border as unused.
        return new GatIdentityBadge("", name, DEFAULT_SPECIAL_BG_COLOR, DEFAULT_TEXT_COLOR, 0, false);
    }

    int widthDp() {
        return widthDp(86);
    }

    /**
     * The default user badge is a fixed 42 dp. Otherwise each character past two adds 13 dp, with
     * a 56 dp floor and a contentWidth cap: a 5-character name gives 42 + 3 × 13 = 81; 2
     * characters give 42, raised to 56; 6 characters give 94, capped to 86 by the no-argument
     * overload.
     */
    int widthDp(int contentWidth) {
        if (isDefaultUser())
            return Math.min(contentWidth, 42);

        int characterCount = Math.max(2, name.length());
        int width = 42 + (characterCount - 2) * 13;
        return Math.min(contentWidth, Math.max(56, width));
    }

    /**
     * Longer names are squeezed horizontally, from 1.0 at three characters or fewer down to 0.78
     * at six or more.
     */
    float textScaleX() {
        int length = name.length();
        if (length >= 6)
            return 0.78f;
        if (length >= 5)
            return 0.84f;
        if (length >= 4)
            return 0.92f;
        return 1f;
    }

    private static GatIdentityBadge fromObject(JSONObject payload) {
        // Returns null only for a missing object, which lets readIdentity fall through to the flat
        // fields.
        if (payload == null)
            return null;
        if (isDisabled(payload))
            return user();
        String code = firstNonEmpty(
                stringValue(payload, StringDecoder._se_v1("").intern()),
                stringValue(payload, StringDecoder._se_v1("").intern()),
                stringValue(payload, StringDecoder._se_v1("").intern()),
                stringValue(payload, StringDecoder._se_v1("").intern()),
                stringValue(payload, StringDecoder._se_v1("").intern()));
        String name = publicName(firstNonEmpty(
                stringValue(payload, StringDecoder._se_v1("").intern()),
                stringValue(payload, StringDecoder._se_v1("").intern()),
                stringValue(payload, StringDecoder._se_v1("").intern())
        ), code);
        // Specialist codes choose the palette by code, others by normalized name; the payload
        // colours below only override it.
        GatIdentityBadge style = fromLegacy(isSpecialistCode(code) ? code : name);
        int bgColor = firstColor(payload, style.bgColor,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
        int textColor = firstColor(payload, style.textColor,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
        Integer border = firstColorOrNull(payload,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
        // A border counts as present when the payload gives one or the base palette already has
        // one.
        return new GatIdentityBadge(
                code,
                name,
                bgColor,
                textColor,
                border == null ? style.borderColor : border,
                border != null || style.hasBorderColor
        );
    }

    private static GatIdentityBadge readIdentity(JSONObject obj) {
        // No payload at all yields a plain user badge.
        if (obj == null)
            return user();

        // These two keys are reused below as flat field names once the nested lookup fails.
        String code = StringDecoder._se_v1("").intern();
        String name = StringDecoder._se_v1("").intern();
        GatIdentityBadge object = fromObject(firstObject(
                obj,
                code,
                name,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()
        ));
        if (object != null) {
            return object;
        }

        // Flat name fields are tried in this fixed order, and the first non-placeholder value
        // wins.
        String resolvedName = firstNonEmpty(
                stringValue(obj, StringDecoder._se_v1("").intern()),
                stringValue(obj, code),
                stringValue(obj, name),
                stringValue(obj, StringDecoder._se_v1("").intern()),
                stringValue(obj, StringDecoder._se_v1("").intern()),
                stringValue(obj, StringDecoder._se_v1("").intern()),
                stringValue(obj, StringDecoder._se_v1("").intern()),
                stringValue(obj, StringDecoder._se_v1("").intern())
        );
        if (!TextUtils.isEmpty(resolvedName))
            return fromLegacy(resolvedName);

        // Only recognized legacy values yield a styled badge here; anything else becomes a user
        // badge.
        GatIdentityBadge legacy = fromKnownLegacy(stringValue(obj, StringDecoder._se_v1("").intern()));
        String vipLevelName = StringDecoder._se_v1("").intern();
        // A legacy result equal to the bare VIP level name is not trusted on its own; the boolean
        // flag or level field below decides instead.
        if (!legacy.isDefaultUser() && !vipLevelName.equals(legacy.name))
            return legacy;

        Object vip = obj.opt(StringDecoder._se_v1("").intern());
        if (vip instanceof Boolean)
            return fromLegacy(((Boolean) vip).booleanValue() ? vipLevelName : StringDecoder._se_v1("").intern());
        String level = stringValue(obj, StringDecoder._se_v1("").intern());
        if (!TextUtils.isEmpty(level))
            return fromLegacy(GatMineActivity.normalizedVipLevel(level));
        return legacy;
    }

    private static GatIdentityBadge fromKnownLegacy(String value) {
        String level = normalizeName(value);
        // Restricting input to prefixed values and seven fixed names stops arbitrary text from
        // reaching the orange fallback palette.
        if (level.startsWith(StringDecoder._se_v1("").intern()) || StringDecoder._se_v1("").intern().equals(level) ||
                StringDecoder._se_v1("").intern().equals(level) ||
                StringDecoder._se_v1("").intern().equals(level) ||
                StringDecoder._se_v1("").intern().equals(level) ||
                StringDecoder._se_v1("").intern().equals(level) ||
                StringDecoder._se_v1("").intern().equals(level) ||
                StringDecoder._se_v1("").intern().equals(level))
            return fromLegacy(level);
        return user();
    }

    private static Integer firstColorOrNull(JSONObject payload, String... candidates) {
        // Candidates are tried in order; unparsable or missing values are skipped rather than
        // failing.
        for (String candidate : candidates) {
            Integer color = parseColor(stringValue(payload, candidate));
            if (color != null)
                return color;
        }
        return null;
    }

    private static int firstColor(JSONObject payload, int fallback, String... candidates) {
        Integer color = firstColorOrNull(payload, candidates);
        return color != null ? color.intValue() : fallback;
    }

    /**
     * Skips empty values and one fixed placeholder, compared without case after trimming; returns
     * the winner trimmed, or an empty string if none qualifies.
     */
    private static String firstNonEmpty(String... candidates) {
        if (candidates == null)
            return "";
        for (String candidate : candidates) {
            if (!TextUtils.isEmpty(candidate) && !StringDecoder._se_v1("").intern().equalsIgnoreCase(candidate.trim()))
                return candidate.trim();
        }
        return "";
    }

    private static Integer parseColor(String raw) {
        String prefix = StringDecoder._se_v1("").intern();
        if (TextUtils.isEmpty(raw))
            return null;
        String value = raw.trim();
        try {
            // Hex notation with a two-character prefix; opaque alpha is added when it is missing
            if (value.startsWith(StringDecoder._se_v1("").intern())
                    || value.startsWith(StringDecoder._se_v1("").intern())) {
                // With six hex digits after the two-character prefix the length is 8, so opaque
                // alpha is ORed in, for example digits 1677ff become 0xff1677ff. Eight digits keep
                // their own alpha, and the long parse avoids overflow before the cast.
                long color = Long.parseLong(value.substring(2), 16);
                if (value.length() <= 8)
                    color |= 0xff000000L;
                return (int) color;
            }
            if (!value.startsWith(prefix))
                value = prefix + value;
            // Only lengths 7 and 9 reach Color.parseColor. Other lengths and any parse exception
            // fall through to null.
            if (value.length() == 7 || value.length() == 9)
                return Color.parseColor(value);
        } catch (Exception ignored) {
        }
        return null;
    }

    static boolean isDisabled(JSONObject payload) {
        String disabledKey = StringDecoder._se_v1("").intern();
        // Either of two boolean flags set to true disables the badge, but this is checked only
        // after the explicit-false status keys below.
        boolean status1 = payload.optBoolean(disabledKey, false) || payload.optBoolean(StringDecoder._se_v1("").intern(), false);
        String statusKey = StringDecoder._se_v1("").intern();
        // A present key whose value can't be read as a boolean falls back to true, so only an
        // explicit false disables here.
        if (payload.has(statusKey) && !payload.optBoolean(statusKey, true))
            return true;
        String statusKey2 = StringDecoder._se_v1("").intern();
        if (payload.has(statusKey2) && !payload.optBoolean(statusKey2, true))
            return true;
        // The lower-cased status text is compared against the disabled key itself and five more
        // fixed values.
        String status = stringValue(payload, StringDecoder._se_v1("").intern()).toLowerCase(Locale.US);
        return status1 ||
                disabledKey.equals(status) ||
                StringDecoder._se_v1("").intern().equals(status) ||
                StringDecoder._se_v1("").intern().equals(status) ||
                StringDecoder._se_v1("").intern().equals(status) ||
                StringDecoder._se_v1("").intern().equals(status) ||
                StringDecoder._se_v1("").intern().equals(status);
    }

    static String publicName(String name, String code) {
        // Specialist codes keep the supplied name verbatim apart from trimming; everyone else gets
        // a normalized name, falling back to the code.
        if (!TextUtils.isEmpty(name) && isSpecialistCode(code))
            return name.trim();
        return normalizeName(firstNonEmpty(name, code));
    }

    static boolean hasMembership(JSONObject payload) {
        if (payload == null)
            return false;
        // A boolean flag wins outright, even when the level field would say otherwise.
        Object vip = payload.opt(StringDecoder._se_v1("").intern());
        if (vip instanceof Boolean)
            return ((Boolean) vip).booleanValue();
        return GatMineActivity.normalizedVipLevel(stringValue(payload, StringDecoder._se_v1("").intern())).startsWith(StringDecoder._se_v1("").intern());
    }

    private static String normalizeName(String value) {
        String name = value == null ? "" : value.trim();
        String defaultName = StringDecoder._se_v1("").intern();
        if (TextUtils.isEmpty(name) ||
                StringDecoder._se_v1("").intern().equalsIgnoreCase(name))
            return defaultName;
        // Dashes and spaces become underscores after lower-casing, so " a-b c " trims to "a-b c"
        // and keys as "a_b_c" for the alias checks.
        String key = name.toLowerCase(Locale.US).replace('-', '_').replace(' ', '_');
        if (key.startsWith(StringDecoder._se_v1("").intern())) {
            String normalized = GatMineActivity.normalizedVipLevel(name);
            // An empty normalized level falls back to a fixed name instead of returning empty.
            return TextUtils.isEmpty(normalized) ? StringDecoder._se_v1("").intern() : normalized;
        }
        // Default and legacy names collapse to the default name before the alias groups are
        // checked.
        if (isDefaultOrLegacyName(name, key))
            return defaultName;
        // Each group maps known aliases (raw name or normalized key) to the group's canonical name
        String level = StringDecoder._se_v1("").intern();
        if (level.equals(name) || StringDecoder._se_v1("").intern().equals(name) || StringDecoder._se_v1("").intern().equals(name) ||
                StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key) ||
                StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key))
            return level;
        level = StringDecoder._se_v1("").intern();
        if (level.equals(name) || StringDecoder._se_v1("").intern().equals(name) || StringDecoder._se_v1("").intern().equals(name) ||
                StringDecoder._se_v1("").intern().equals(name) ||
                StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key))
            return level;
        level = StringDecoder._se_v1("").intern();
        if (level.equals(name) || StringDecoder._se_v1("").intern().equals(name) || StringDecoder._se_v1("").intern().equals(name) ||
                StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key))
            return level;
        level = StringDecoder._se_v1("").intern();
        if (level.equals(name) || StringDecoder._se_v1("").intern().equals(name) || StringDecoder._se_v1("").intern().equals(name) ||
                StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key))
            return level;
        if (StringDecoder._se_v1("").intern().equals(key))
            return StringDecoder._se_v1("").intern();
        if (StringDecoder._se_v1("").intern().equals(key))
            return StringDecoder._se_v1("").intern();
        // Unmatched names pass through trimmed but otherwise unchanged, with their original case.
        return name;
    }

    private static boolean isDefaultOrLegacyName(String name, String key) {
        // Matches exact names, two substrings and a set of normalized keys; any hit means the
        // default name.
        return StringDecoder._se_v1("").intern().equals(name)
                || StringDecoder._se_v1("").intern().equals(name)
                || StringDecoder._se_v1("").intern().equals(name)
                || StringDecoder._se_v1("").intern().equals(name)
                || StringDecoder._se_v1("").intern().equals(name)
                || StringDecoder._se_v1("").intern().equals(name)
                || StringDecoder._se_v1("").intern().equals(name)
                || StringDecoder._se_v1("").intern().equals(name)
                || StringDecoder._se_v1("").intern().equals(name)
                || name.contains(StringDecoder._se_v1("").intern()) ||
                StringDecoder._se_v1("").intern().equals(name)
                || StringDecoder._se_v1("").intern().equals(name)
                || StringDecoder._se_v1("").intern().equals(name)
                || name.contains(StringDecoder._se_v1("").intern()) ||
                StringDecoder._se_v1("").intern().equals(key)
                || StringDecoder._se_v1("").intern().equals(key)
                || StringDecoder._se_v1("").intern().equals(key)
                || StringDecoder._se_v1("").intern().equals(key)
                || StringDecoder._se_v1("").intern().equals(key)
                || StringDecoder._se_v1("").intern().equals(key)
                || StringDecoder._se_v1("").intern().equals(key)
                || StringDecoder._se_v1("").intern().equals(key)
                || StringDecoder._se_v1("").intern().equals(key)
                || StringDecoder._se_v1("").intern().equals(key)
                || StringDecoder._se_v1("").intern().equals(key)
                || StringDecoder._se_v1("").intern().equals(key);
    }

    private static String stringValue(JSONObject payload, String key) {
        if (payload == null || TextUtils.isEmpty(key))
            return "";
        Object value = payload.opt(key);
        // Missing keys, JSON null and nested objects all read as empty; other values such as
        // numbers become trimmed text.
        if (value == null || value == JSONObject.NULL || value instanceof JSONObject)
            return "";
        return String.valueOf(value).trim();
    }

    private static JSONObject firstObject(JSONObject payload, String... candidates) {
        // payload must not be null; readIdentity checks this before calling. The first candidate
        // holding an object or parsable object text wins.
        for (String candidate : candidates) {
            Object value = payload.opt(candidate);
            if (value instanceof JSONObject)
                return (JSONObject) value;
            if (!(value instanceof String))
                continue;
            // Nested objects may also arrive as JSON text
            String raw = ((String) value).trim();
            // Text without the expected opening and closing characters is skipped without trying
            // to parse it.
            if (!raw.startsWith(StringDecoder._se_v1("").intern()) || !raw.endsWith(StringDecoder._se_v1("").intern()))
                continue;
            try {
                // A parse failure moves on to the next candidate instead of aborting the lookup.
                return new JSONObject(raw);
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
