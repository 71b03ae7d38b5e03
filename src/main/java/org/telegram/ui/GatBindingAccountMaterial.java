/*
 * Holds fixed layout data for five screen states: image slices and text labels, each placed by
 * left, top, width and height in a 375 by 812 design space. Per-state arrays of SliceSpec and
 * TextSpec are built once in static initializers through the slice and text helpers, then exposed
 * two ways: by index through the SKINS and TEXTS tables, or through slicesForType and
 * textsForType, which also handle unknown types. Nothing changes after class initialization, so
 * lookups can happen in any order. Every role and label string comes from StringDecoder and is
 * interned.
 */
package org.telegram.ui;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.messenger.R;

/**
 * Final with a private constructor, so it is never instantiated or subclassed and serves only as a
 * static lookup table.
 */
public final class GatBindingAccountMaterial {
    /**
     * The values 0 through 4 are also the row indexes into SKINS and TEXTS, so reordering either
     * table or renumbering these constants breaks the match between a type and its data.
     */
    public static final int TYPE_VERIFY = 0;
    public static final int TYPE_ALIPAY = 1;
    public static final int TYPE_WECHAT = 2;
    public static final int TYPE_BANK = 3;
    public static final int TYPE_USDT = 4;

    /**
     * Each STATE constant equals its TYPE counterpart, so a caller may pass either name to
     * slicesForType, textsForType or the table indexes with the same result.
     */
    public static final int STATE_VERIFY = TYPE_VERIFY;
    public static final int STATE_ALIPAY = TYPE_ALIPAY;
    public static final int STATE_WECHAT = TYPE_WECHAT;
    public static final int STATE_BANK = TYPE_BANK;
    public static final int STATE_USDT = TYPE_USDT;
    /**
     * All left, top, width and height values below are in this 375 by 812 space. For example, a
     * slice at left 132.333 with width 113 ends at 245.333, and its center of 188.83 sits near the
     * canvas midline of 187.5.
     */
    public static final float DESIGN_WIDTH = 375f;
    public static final float DESIGN_HEIGHT = 812f;

    /**
     * Six slices for the verify state, drawable resources im_bind_s1_001 to 006. The first spans
     * the whole 375 by 812 canvas and the second spans the full width from top 69.333. The last
     * two have their own geometry, not repeated in the tab states.
     */
    private static final SliceSpec[] STATE_VERIFY_SLICES = new SliceSpec[]{slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s1_001, 0f, 0f, 375f, 812f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s1_002, 0f, 69.333f, 375f, 55.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s1_003, 19f, 87.667f, 16f, 19.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s1_004, 132.333f, 88f, 113f, 18.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s1_005, 55f, 162.667f, 259.667f, 34.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s1_006, 43.667f, 251.333f, 289.667f, 54f)};
    /**
     * Twenty-four slices for the alipay state. The first nine share their geometry with the same
     * positions in the wechat and bank arrays. Entry 011 (17 by 14.667 at top 191) sits at left 51
     * here, while the same slot uses 138.333 for wechat and 228.333 for bank.
     */
    private static final SliceSpec[] STATE_ALIPAY_SLICES = new SliceSpec[]{slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_001, 0f, 0f, 375f, 812f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_002, 0f, 69.333f, 375f, 55.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_003, 19f, 87.667f, 16f, 19.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_004, 132.333f, 88f, 113f, 18.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_005, 0f, 122.667f, 375f, 65.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_006, 18f, 140.667f, 75.667f, 28.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_007, 24.333f, 144f, 20.667f, 20.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_008, 112f, 141f, 62f, 28.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_009, 117f, 145.667f, 21f, 21f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_010, 22.667f, 203f, 332.667f, 233.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_011, 51f, 191f, 17f, 14.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_012, 192f, 141f, 79.667f, 28.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_013, 197.667f, 147.667f, 26f, 16f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_014, 290f, 141f, 67.333f, 28f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_015, 296f, 146.333f, 18.667f, 18.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_016, 50f, 239f, 259.667f, 34.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_017, 50f, 305.333f, 259.667f, 34.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_018, 50f, 374.667f, 259.667f, 34.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_019, 27f, 450.333f, 327.667f, 92.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_020, 24.333f, 561f, 334f, 119.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_021, 31f, 458.333f, 20.667f, 20.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_022, 172f, 464.333f, 37.333f, 37f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_023, 31.667f, 593.667f, 319.667f, 71f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s2_024, 126.667f, 711.333f, 106.667f, 32.333f)};
    /**
     * Twenty-four slices for the wechat state. Apart from entry 011 at left 138.333, it differs
     * from alipay only in small offsets, such as entries 020 and 021 sitting in a different order
     * and place, and the bottom entry at left 132 and top 712.667.
     */
    private static final SliceSpec[] STATE_WECHAT_SLICES = new SliceSpec[]{slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_001, 0f, 0f, 375f, 812f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_002, 0f, 69.333f, 375f, 55.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_003, 19f, 87.667f, 16f, 19.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_004, 132.333f, 88f, 113f, 18.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_005, 0f, 122.667f, 375f, 65.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_006, 18f, 140.667f, 75.667f, 28.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_007, 24.333f, 144f, 20.667f, 20.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_008, 112f, 141f, 62f, 28.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_009, 117f, 145.667f, 21f, 21f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_010, 22.667f, 203f, 332.667f, 233.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_011, 138.333f, 191f, 17f, 14.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_012, 192f, 141f, 79.667f, 28.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_013, 197.667f, 147.667f, 26f, 16f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_014, 290f, 141f, 67.333f, 28f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_015, 296f, 146.333f, 18.667f, 18.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_016, 50f, 239f, 259.667f, 34.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_017, 50f, 305.333f, 259.667f, 34.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_018, 50f, 374.667f, 259.667f, 34.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_019, 27f, 450.333f, 327.667f, 92.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_020, 35.333f, 454.333f, 21f, 21f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_021, 165.333f, 464.333f, 37.333f, 37f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_022, 22.667f, 561f, 334f, 119.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_023, 30f, 593.667f, 319.667f, 71f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s3_024, 132f, 712.667f, 106.667f, 32.333f)};
    /**
     * Twenty-one slices for the bank state. Entries 019 to 021 repeat the lower block shapes of
     * the other tab states (334 by 119.667, 319.667 by 71, 106.667 by 32.333) but start higher, at
     * top 451.333, because the 92.667-tall block is absent.
     */
    private static final SliceSpec[] STATE_BANK_SLICES = new SliceSpec[]{slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_001, 0f, 0f, 375f, 812f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_002, 0f, 69.333f, 375f, 55.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_003, 19f, 87.667f, 16f, 19.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_004, 132.333f, 88f, 113f, 18.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_005, 0f, 122.667f, 375f, 65.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_006, 18f, 140.667f, 75.667f, 28.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_007, 24.333f, 144f, 20.667f, 20.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_008, 112f, 141f, 62f, 28.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_009, 117f, 145.667f, 21f, 21f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_010, 22.667f, 203f, 332.667f, 233.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_011, 228.333f, 191f, 17f, 14.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_012, 192f, 141f, 79.667f, 28.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_013, 197.667f, 147.667f, 26f, 16f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_014, 290f, 141f, 67.333f, 28f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_015, 296f, 146.333f, 18.667f, 18.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_016, 50f, 239f, 259.667f, 34.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_017, 50f, 305.333f, 259.667f, 34.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_018, 50f, 374.667f, 259.667f, 34.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_019, 24.333f, 451.333f, 334f, 119.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_020, 31.667f, 484f, 319.667f, 71f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s4_021, 132f, 600.667f, 106.667f, 32.333f)};
    /**
     * Eighteen slices for the usdt state, with no 332.667 by 233.333 panel. The small 17 by 14.667
     * marker moves to left 326, top 206.333. The last entry ends at 343 + 32.333 = 375.333, well
     * above the canvas bottom of 812.
     */
    private static final SliceSpec[] STATE_USDT_SLICES = new SliceSpec[]{slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_001, 0f, 0f, 375f, 812f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_002, 0f, 69.333f, 375f, 55.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_003, 19f, 87.667f, 16f, 19.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_004, 132.333f, 88f, 113f, 18.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_005, 0f, 122.667f, 375f, 65.333f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_006, 18f, 140.667f, 75.667f, 28.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_007, 24.333f, 144f, 20.667f, 20.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_008, 112f, 141f, 62f, 28.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_009, 117f, 145.667f, 21f, 21f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_010, 326f, 206.333f, 17f, 14.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_011, 192f, 141f, 79.667f, 28.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_012, 197.667f, 147.667f, 26f, 16f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_013, 290f, 141f, 67.333f, 28f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_014, 296f, 146.333f, 18.667f, 18.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_015, 27.333f, 221f, 327.667f, 92.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_016, 32.333f, 225.667f, 18.667f, 18.667f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_017, 172.333f, 235f, 37.333f, 37f), slice(StringDecoder.decodeString("").intern(), R.drawable.im_bind_s5_018, 138f, 343f, 106.667f, 32.333f)};

    /**
     * The only label in the verify state, and the only one in the class with bold set to false. At
     * 16 it is larger than the 12 used for most labels elsewhere.
     */
    private static final TextSpec[] STATE_VERIFY_TEXTS = new TextSpec[]{text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, -12500671, false, 65.667f, 169.667f, 234.333f, 17f)};
    /**
     * Eleven labels for the alipay state. The first four share a row near top 149 at lefts 48,
     * 141, 225.667 and 320. Here the first has color -1 (opaque white as an Android ARGB int) and
     * the other three -16769606. The last label, at 16 and white, lies inside the 106.667 by
     * 32.333 slice at top 711.333.
     */
    private static final TextSpec[] STATE_ALIPAY_TEXTS = new TextSpec[]{text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -1, true, 48f, 149f, 35.333f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16769606, true, 141f, 149.333f, 24.333f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16769606, true, 225.667f, 149f, 35.333f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16769606, true, 320f, 151f, 31.333f, 9f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16777216, true, 53f, 219.667f, 46f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16777216, true, 52.667f, 286f, 59.333f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16777216, true, 52.667f, 355.333f, 59.667f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -12237499, true, 145f, 516.333f, 98f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -4128768, true, 160.333f, 574f, 54f, 11.333f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 10f, -4128768, true, 42.667f, 605.667f, 298f, 45f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, -1, true, 146f, 719.333f, 68f, 15.333f)};
    /**
     * Same eleven-label layout as alipay, with the white entry moved to the second position (left
     * 141) in the top row. This follows the state index: alipay is 1 and gets the first, wechat is
     * 2 and gets the second.
     */
    private static final TextSpec[] STATE_WECHAT_TEXTS = new TextSpec[]{text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16769606, true, 48f, 149f, 35.333f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -1, true, 141f, 149.333f, 24.333f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16769606, true, 225.667f, 149f, 35.333f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16769606, true, 320f, 151f, 31.333f, 9f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16777216, true, 53f, 219.667f, 46f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16777216, true, 52.667f, 286f, 35.333f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16777216, true, 52.667f, 355.333f, 47.667f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -12237499, true, 123f, 516.333f, 127f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -4128768, true, 158.667f, 574f, 54f, 11.333f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 10f, -4128768, true, 41f, 605.667f, 298f, 45f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, -1, true, 151.333f, 720.667f, 68f, 15.333f)};
    /**
     * Ten labels for the bank state. The white entry in the top row is the third, at left 225.667.
     * The labels that are lower down in alipay and wechat move up with the slices, for example
     * from top 574 to 464.333, which is 109.667 higher.
     */
    private static final TextSpec[] STATE_BANK_TEXTS = new TextSpec[]{text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16769606, true, 48f, 149f, 35.333f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16769606, true, 141f, 149.333f, 24.333f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -1, true, 225.667f, 149f, 35.333f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16769606, true, 320f, 151f, 31.333f, 9f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16777216, true, 53f, 219.667f, 34f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16777216, true, 53f, 286f, 35.333f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16777216, true, 53f, 355.333f, 47f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -4128768, true, 160.333f, 464.333f, 54f, 11.333f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 10f, -4128768, true, 42.667f, 496f, 298f, 45f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, -1, true, 151.333f, 608.667f, 68f, 15.333f)};
    /**
     * Seven labels for the usdt state. The white entry in the top row is the fourth, at left 320,
     * which completes the pattern where the white entry's position equals the state index. The
     * final white label at top 351 sits within the last slice, which starts at top 343.
     */
    private static final TextSpec[] STATE_USDT_TEXTS = new TextSpec[]{text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16769606, true, 48f, 149f, 35.333f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16769606, true, 141f, 149.333f, 24.333f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16769606, true, 225.667f, 149f, 35.333f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -1, true, 320f, 151f, 31.333f, 9f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -16777216, true, 32.667f, 198f, 47f, 11.333f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, -9671572, true, 145.333f, 287f, 98f, 11.667f), text(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, -1, true, 157.333f, 351f, 68f, 15.333f)};

    /**
     * Row i holds the slices for type i, in the order of TYPE_VERIFY to TYPE_USDT. Direct indexing
     * with a value outside 0 to 4 throws ArrayIndexOutOfBoundsException, unlike slicesForType,
     * which falls back to the verify row.
     */
    public static final SliceSpec[][] SKINS = new SliceSpec[][]{
        STATE_VERIFY_SLICES,
        STATE_ALIPAY_SLICES,
        STATE_WECHAT_SLICES,
        STATE_BANK_SLICES,
        STATE_USDT_SLICES
    };

    /**
     * Parallel to SKINS: row i holds the labels for type i. Row lengths differ (1, 11, 11, 10, 7),
     * so callers must use each row's own length rather than a shared count.
     */
    public static final TextSpec[][] TEXTS = new TextSpec[][]{
        STATE_VERIFY_TEXTS,
        STATE_ALIPAY_TEXTS,
        STATE_WECHAT_TEXTS,
        STATE_BANK_TEXTS,
        STATE_USDT_TEXTS
    };
    /**
     * Blocks instantiation. All access goes through the static fields and methods.
     */
    private GatBindingAccountMaterial() {
    }

    /**
     * Thin factory so the static array initializers can create SliceSpec without repeating the
     * constructor call. It performs no validation, so negative or zero sizes would pass through
     * unchanged.
     */
    private static SliceSpec slice(String role, int resId, float left, float top, float width, float height) {
        return new SliceSpec(role, resId, left, top, width, height);
    }

    /**
     * Returns the shared static array itself, not a copy, so writing into an element slot would be
     * seen by every later caller of this method and by SKINS.
     */
    public static SliceSpec[] slicesForType(int type) {
        switch (type) {
            case TYPE_ALIPAY:
                return STATE_ALIPAY_SLICES;
            case TYPE_WECHAT:
                return STATE_WECHAT_SLICES;
            case TYPE_BANK:
                return STATE_BANK_SLICES;
            case TYPE_USDT:
                return STATE_USDT_SLICES;
            // Any value other than 1 to 4, including negatives, lands here with TYPE_VERIFY. For
            // example, type 7 yields the six verify slices instead of failing.
            case TYPE_VERIFY:
            default:
                return STATE_VERIFY_SLICES;
        }
    }

    /**
     * One image slice: a drawable resource id and its rectangle in design units. Instances are
     * built only through the outer class's slice helper.
     */
    public static final class SliceSpec {
        public final String role;
        public final int resId;
        /**
         * Always holds the same value as resId, because the constructor assigns both from one
         * argument. Code reading either field gets the same drawable.
         */
        public final int drawableRes;
        /**
         * Measured in design units, not pixels. The right edge is left + width, for example 19 +
         * 16 = 35 for the third slice of every state.
         */
        public final float left;
        public final float top;
        public final float width;
        public final float height;
        /**
         * Private, but the enclosing class can still call it because Java allows access to a
         * nested class's private members from the outer class. Code outside the class cannot
         * create new specs.
         */
        private SliceSpec(String role, int resId, float left, float top, float width, float height) {
            this.role = role;
            this.resId = resId;
            this.drawableRes = resId;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Counterpart of slice for labels: it forwards all nine arguments to the TextSpec constructor
     * unchanged.
     */
    private static TextSpec text(String role, String text, float sizeSp, int color, boolean bold, float left, float top, float width, float height) {
        return new TextSpec(role, text, sizeSp, color, bold, left, top, width, height);
    }

    /**
     * Same switch as slicesForType, so for a given type the label array always belongs to the same
     * state as the slice array. It also returns the shared static array rather than a copy.
     */
    public static TextSpec[] textsForType(int type) {
        switch (type) {
            case TYPE_ALIPAY:
                return STATE_ALIPAY_TEXTS;
            case TYPE_WECHAT:
                return STATE_WECHAT_TEXTS;
            case TYPE_BANK:
                return STATE_BANK_TEXTS;
            case TYPE_USDT:
                return STATE_USDT_TEXTS;
            // Unknown types fall back to the single verify label, matching the fallback in
            // slicesForType, so a bad type still pairs verify slices with verify text.
            case TYPE_VERIFY:
            default:
                return STATE_VERIFY_TEXTS;
        }
    }

    /**
     * One positioned text label: its string, size, color, weight and rectangle in the same design
     * space as the slices.
     */
    public static final class TextSpec {
        /**
         * Filled from StringDecoder like the text itself. No code in this class reads it; it is
         * only stored for callers.
         */
        public final String typographyRole;
        public final String text;
        /**
         * The values used are 10, 12 and 16. The 10 is used only for the tall 298 by 45 labels,
         * which have room for more than one line.
         */
        public final float sizeSp;
        /**
         * An Android ARGB color int. For example, -1 is opaque white and -16777216 is opaque
         * black, because the top byte holds alpha.
         */
        public final int color;
        public final boolean bold;
        /**
         * Same design units as SliceSpec. Label boxes sit inside slice rectangles, for example the
         * verify label at left 65.667 inside the slice starting at 55.
         */
        public final float left;
        public final float top;
        public final float width;
        public final float height;
        private TextSpec(String typographyRole, String text, float sizeSp, int color, boolean bold, float left, float top, float width, float height) {
            this.typographyRole = typographyRole;
            this.text = text;
            this.sizeSp = sizeSp;
            this.color = color;
            this.bold = bold;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

}
