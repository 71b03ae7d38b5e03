/*
 * Holds a static layout table for a five-step withdrawal flow: image slices and text labels, each
 * tagged with one of five integer states and placed by x, y, width and height in a frame whose
 * full-screen slices measure 375 by 812. Two flat arrays, SLICES and TEXTS, are filled once when
 * the class initializes, and their strings are produced by StringDecoder and interned at that
 * moment. SliceSpec and TextSpec are plain records with final fields. Nothing here draws, scales
 * or filters, so a reader must pick entries by their state field and map the coordinates to real
 * pixels itself. Entries appear grouped by state, but only each entry's own state field ties it to
 * a step.
 */
package org.telegram.ui;

import apkmanager.stringen.v1.StringDecoder;

import org.telegram.messenger.R;

/**
 * Holds only static final data, so loading the class runs every StringDecoder call in both arrays
 * at once; if any of them throws, the class fails to initialize and every later use of it fails
 * too.
 */
final class GatOnlineWithdrawHandoffData {
    /**
     * State tags run 0 to 4 without gaps. Nothing else lists them, so adding a state means a new
     * constant plus new entries in both SLICES and TEXTS.
     */
    static final int STATE_CHAT_CANCEL = 0;
    /**
     * State 1 keeps state 0's bars, bottom controls and top-left icon at the same coordinates but
     * moves the message elements. The 180 by 95.667 slice goes from x 106.333 to 89.667, the
     * 68.667 by 71.667 slice from x 294.333 to 12.667, and it gains a second 45 by 23.667 slice
     * with a decoded action, giving 16 slices against 15.
     */
    static final int STATE_CHAT_CONFIRM = 1;
    /**
     * The three detail states share one layout: a full-frame slice, a header bar at y 51, a small
     * icon with a decoded action, a 59.333 by 61 image at 158, 154, a 326 by 160 card, and 317.333
     * by 1.333 divider slices inside the card. In this state the card spans x 30.667 to 356.667
     * and the dividers start 3.667 further in, at 34.333.
     */
    static final int STATE_DETAIL_REVIEWING = 2;
    /**
     * Reuses the reviewing layout shifted 6 left and 11 up. The card moves from 30.667, 427.667 to
     * 24.667, 416.667, the dividers from 34.333, 502.667 to 28.333, 491.667, and the value texts
     * from 159, 480 to 153, 469.
     */
    static final int STATE_DETAIL_SUCCESS = 3;
    /**
     * Mixes the two other detail layouts. Card and dividers keep the reviewing x values (30.667,
     * 34.333) but take the success y values (416.667, 491.667), and two extra dividers at y
     * 501.667 and 539.333 bring this state to ten slices.
     */
    static final int STATE_DETAIL_CANCELLED = 4;

    /**
     * Counts are 15, 16, 8, 8 and 10 slices for states 0 to 4, 57 in all, and each state opens
     * with a full-frame slice at 0, 0 sized 375 by 812. In the chat states the bottom bar sits at
     * y 736 with height 76, so 736 + 76 = 812 reaches the frame's bottom edge. The array reference
     * is final but its elements can still be reassigned, so the table is only as fixed as its
     * users keep it.
     */
    static final SliceSpec[] SLICES = new SliceSpec[]{
        // state0 chat-cancel slices
        new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_001, 0f, 0f, 375f, 812f, ""),
        new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_002, 0f, 54.667f, 375f, 57.667f, ""),
        new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_003, 0f, 736f, 375f, 76f, ""),
        new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_004, 106.333f, 144.333f, 180f, 95.667f, ""),
        new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_005, 294.333f, 154f, 68.667f, 71.667f, ""),
        new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_006, 16.333f, 72.667f, 15.333f, 20.667f, StringDecoder.decodeString("").intern()),
        new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_007, 282.333f, 760.667f, 34.667f, 36.667f, ""),
        new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_008, 326.667f, 763.667f, 32f, 32.667f, ""),
        new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_009, 59f, 761.667f, 212.333f, 32.667f, ""),
        new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_010, 11f, 757.333f, 37f, 39f, ""),
        new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_011, 327f, 81.333f, 21f, 6.667f, ""),
        new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_012, 10.667f, 253f, 68.667f, 71.667f, ""),
        new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_013, 115.667f, 150.333f, 20f, 21.667f, ""),
        new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_014, 182.333f, 175.667f, 64.333f, 23.667f, ""),
        new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_015, 174f, 207.333f, 45f, 23.667f, StringDecoder.decodeString("").intern()),
        // state1 chat-confirm slices
        new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_001, 0f, 0f, 375f, 812f, ""),
        new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_002, 0f, 54.667f, 375f, 57.667f, ""),
        new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_003, 0f, 736f, 375f, 76f, ""),
        new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_004, 89.667f, 144.333f, 180f, 95.667f, ""),
        new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_005, 12.667f, 154f, 68.667f, 71.667f, ""),
        new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_006, 16.333f, 72.667f, 15.333f, 20.667f, StringDecoder.decodeString("").intern()),
        new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_007, 282.333f, 760.667f, 34.667f, 36.667f, ""),
        new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_008, 326.667f, 763.667f, 32f, 32.667f, ""),
        new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_009, 59f, 761.667f, 212.333f, 32.667f, ""),
        new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_010, 11f, 757.333f, 37f, 39f, ""),
        new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_011, 327f, 81.333f, 21f, 6.667f, ""),
        new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_012, 290.333f, 267f, 68.667f, 71.667f, ""),
        new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_013, 242f, 150.333f, 20f, 21.667f, ""),
        new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_014, 165.667f, 175.667f, 64.333f, 23.667f, ""),
        new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_015, 118.667f, 207.333f, 45f, 23.667f, StringDecoder.decodeString("").intern()),
        new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_016, 202.667f, 207.333f, 45f, 23.667f, StringDecoder.decodeString("").intern()),
        // state2 detail slices
        new SliceSpec(STATE_DETAIL_REVIEWING, R.drawable.im_online_withdraw_s3_001, 0f, 0f, 375f, 812f, ""),
        new SliceSpec(STATE_DETAIL_REVIEWING, R.drawable.im_online_withdraw_s3_002, 0f, 51f, 375f, 57.667f, ""),
        new SliceSpec(STATE_DETAIL_REVIEWING, R.drawable.im_online_withdraw_s3_003, 31.667f, 69f, 15.333f, 20.667f, StringDecoder.decodeString("").intern()),
        new SliceSpec(STATE_DETAIL_REVIEWING, R.drawable.im_online_withdraw_s3_004, 30.667f, 427.667f, 326f, 160f, ""),
        new SliceSpec(STATE_DETAIL_REVIEWING, R.drawable.im_online_withdraw_s3_005, 34.333f, 502.667f, 317.333f, 1.333f, ""),
        new SliceSpec(STATE_DETAIL_REVIEWING, R.drawable.im_online_withdraw_s3_006, 34.333f, 466.667f, 317.333f, 1.333f, ""),
        new SliceSpec(STATE_DETAIL_REVIEWING, R.drawable.im_online_withdraw_s3_007, 34.333f, 540.333f, 317.333f, 1.333f, ""),
        new SliceSpec(STATE_DETAIL_REVIEWING, R.drawable.im_online_withdraw_s3_008, 158f, 154f, 59.333f, 61f, ""),
        // state3 success slices
        new SliceSpec(STATE_DETAIL_SUCCESS, R.drawable.im_online_withdraw_s4_001, 0f, 0f, 375f, 812f, ""),
        new SliceSpec(STATE_DETAIL_SUCCESS, R.drawable.im_online_withdraw_s4_002, 0f, 51f, 375f, 57.667f, ""),
        new SliceSpec(STATE_DETAIL_SUCCESS, R.drawable.im_online_withdraw_s4_003, 31.667f, 69f, 15.333f, 20.667f, StringDecoder.decodeString("").intern()),
        new SliceSpec(STATE_DETAIL_SUCCESS, R.drawable.im_online_withdraw_s4_004, 158f, 154f, 59.333f, 61f, ""),
        new SliceSpec(STATE_DETAIL_SUCCESS, R.drawable.im_online_withdraw_s4_005, 24.667f, 416.667f, 326f, 160f, ""),
        new SliceSpec(STATE_DETAIL_SUCCESS, R.drawable.im_online_withdraw_s4_006, 28.333f, 491.667f, 317.333f, 1.333f, ""),
        new SliceSpec(STATE_DETAIL_SUCCESS, R.drawable.im_online_withdraw_s4_007, 28.333f, 455.667f, 317.333f, 1.333f, ""),
        new SliceSpec(STATE_DETAIL_SUCCESS, R.drawable.im_online_withdraw_s4_008, 28.333f, 529.333f, 317.333f, 1.333f, ""),
        // state4 cancelled slices
        new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_001, 0f, 0f, 375f, 812f, ""),
        new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_002, 0f, 51f, 375f, 57.667f, ""),
        new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_003, 31.667f, 69f, 15.333f, 20.667f, StringDecoder.decodeString("").intern()),
        new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_004, 158f, 154f, 59.333f, 61f, ""),
        new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_005, 34.333f, 501.667f, 317.333f, 1.333f, ""),
        new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_006, 34.333f, 539.333f, 317.333f, 1.333f, ""),
        new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_007, 30.667f, 416.667f, 326f, 160f, ""),
        new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_008, 34.333f, 491.667f, 317.333f, 1.333f, ""),
        new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_009, 34.333f, 455.667f, 317.333f, 1.333f, ""),
        new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_010, 34.333f, 529.333f, 317.333f, 1.333f, "")
    };

    /**
     * Counts are 6, 7, 11, 11 and 11 labels for states 0 to 4, 46 in all. Gravity is only ever 17
     * or 19, which equal Android's Gravity.CENTER and CENTER_VERTICAL | LEFT (16 | 3). In the
     * detail states the labels form a left column near x 45 and a value column near x 159, one
     * pair per row between dividers. In state 2 the rows start at y 441.333, 480, 515 and 553.333,
     * against dividers at 466.667, 502.667 and 540.333.
     */
    static final TextSpec[] TEXTS = new TextSpec[]{
        // state0 chat-cancel texts
        new TextSpec(STATE_CHAT_CANCEL, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 15.333f, 0xffffffff, true, 17, 185.667f, 213.333f, 21.667f, 9.667f, StringDecoder.decodeString("").intern()),
        new TextSpec(STATE_CHAT_CANCEL, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, 0xff000000, false, 19, 190.667f, 182f, 47.333f, 9f, ""),
        new TextSpec(STATE_CHAT_CANCEL, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, 0xff000000, false, 19, 147.333f, 181.667f, 26f, 11.667f, ""),
        new TextSpec(STATE_CHAT_CANCEL, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, 0xff0f8300, true, 17, 169.333f, 93.667f, 23.667f, 11.667f, ""),
        new TextSpec(STATE_CHAT_CANCEL, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff000000, true, 17, 154f, 75f, 63.333f, 15.333f, ""),
        new TextSpec(STATE_CHAT_CANCEL, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, 0xff000000, true, 19, 170f, 154.667f, 54.333f, 11.667f, ""),
        // state1 chat-confirm texts
        new TextSpec(STATE_CHAT_CONFIRM, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 15.333f, 0xffffffff, true, 17, 214f, 213.333f, 22f, 9.667f, StringDecoder.decodeString("").intern()),
        new TextSpec(STATE_CHAT_CONFIRM, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 15.333f, 0xffffffff, true, 17, 130.333f, 213.333f, 21.667f, 9.667f, StringDecoder.decodeString("").intern()),
        new TextSpec(STATE_CHAT_CONFIRM, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, 0xff000000, false, 19, 174f, 182f, 47.333f, 9f, ""),
        new TextSpec(STATE_CHAT_CONFIRM, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, 0xff000000, false, 19, 130.667f, 181.667f, 26f, 11.667f, ""),
        new TextSpec(STATE_CHAT_CONFIRM, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, 0xff0f8300, true, 17, 175.667f, 93.667f, 23.667f, 11.667f, ""),
        new TextSpec(STATE_CHAT_CONFIRM, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff000000, true, 19, 172f, 75f, 31f, 15f, ""),
        new TextSpec(STATE_CHAT_CONFIRM, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 12f, 0xff000000, true, 19, 153.333f, 154.667f, 54.333f, 11.667f, ""),
        // state2 detail texts
        new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 40f, 0xff000000, true, 17, 113.667f, 325.667f, 152f, 31.333f, ""),
        new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff3f3f3f, false, 19, 159f, 480f, 151f, 12.333f, ""),
        new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff484848, false, 19, 158.667f, 554.667f, 190.667f, 12.333f, ""),
        new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff484848, false, 19, 159f, 441.333f, 46.333f, 15f, ""),
        new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff484848, false, 19, 159f, 515f, 125.333f, 16.667f, ""),
        new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff5f5f5f, false, 19, 45.333f, 553.333f, 46.333f, 14.667f, ""),
        new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff5f5f5f, false, 19, 45.333f, 515.333f, 61f, 15.333f, ""),
        new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff5f5f5f, false, 19, 45f, 441.333f, 29.333f, 15f, ""),
        new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff5f5f5f, false, 19, 45.333f, 480f, 62f, 15.333f, ""),
        new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 20f, 0xff444444, false, 17, 111.333f, 237.333f, 156f, 18.667f, ""),
        new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 20f, 0xff000000, true, 17, 150.333f, 68.667f, 78.667f, 19f, ""),
        // state3 success texts
        new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff3f3f3f, false, 19, 153f, 469f, 151f, 12.333f, ""),
        new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff484848, false, 19, 152.667f, 543.667f, 190.667f, 12.333f, ""),
        new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff484848, false, 19, 153f, 430.333f, 46.333f, 15f, ""),
        new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff484848, false, 19, 153f, 504f, 125.333f, 16.667f, ""),
        new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff5f5f5f, false, 19, 39.333f, 542.333f, 46.333f, 14.667f, ""),
        new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff5f5f5f, false, 19, 39.333f, 504.333f, 61f, 15.333f, ""),
        new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff5f5f5f, false, 19, 39f, 430.333f, 29.333f, 15f, ""),
        new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff5f5f5f, false, 19, 39.333f, 469f, 62f, 15.333f, ""),
        new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 40f, 0xff000000, true, 17, 113.667f, 325.667f, 152f, 31.333f, ""),
        new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 20f, 0xff444444, false, 17, 118f, 236.667f, 118f, 18.667f, ""),
        new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 20f, 0xff000000, true, 17, 150.333f, 68.667f, 78.667f, 19f, ""),
        // state4 cancelled texts
        new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff3f3f3f, false, 19, 159f, 469f, 151f, 12.333f, ""),
        new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff484848, false, 19, 158.667f, 543.667f, 190.667f, 12.333f, ""),
        new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff484848, false, 19, 159f, 430.333f, 46.333f, 15f, ""),
        new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff484848, false, 19, 159f, 504f, 125.333f, 16.667f, ""),
        new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff5f5f5f, false, 19, 45.333f, 542.333f, 46.333f, 14.667f, ""),
        new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff5f5f5f, false, 19, 45.333f, 504.333f, 61f, 15.333f, ""),
        new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff5f5f5f, false, 19, 45f, 430.333f, 29.333f, 15f, ""),
        new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 16f, 0xff5f5f5f, false, 19, 45.333f, 469f, 62f, 15.333f, ""),
        new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 40f, 0xff000000, true, 17, 113.667f, 325.667f, 152f, 31.333f, ""),
        new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 20f, 0xff7a0000, false, 17, 114.667f, 237.333f, 158.333f, 18.667f, ""),
        new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 20f, 0xff000000, true, 17, 150.333f, 68.667f, 78.667f, 19f, "")
    };

    /**
     * The private constructor keeps the class from being instantiated, so it is used only through
     * its static arrays and constants.
     */
    private GatOnlineWithdrawHandoffData() {
    }

    /**
     * One image placement: a drawable id, its box in the design frame and an action string. All
     * fields are set only by the constructor, so an instance does not change after it is built.
     */
    static final class SliceSpec {
        /**
         * Expected to be one of the STATE_ constants. No range check exists, so a stray value
         * would simply match no state.
         */
        final int state;
        /**
         * An R.drawable id generated by Android's resource build, so a renamed or removed drawable
         * breaks compilation here rather than at run time.
         */
        final int resId;
        /**
         * Left edge in the units of the 375 by 812 full-frame slices. Fractional values such as
         * 54.667 stay floats, so any rounding happens wherever they are converted.
         */
        final float x;
        final float y;
        /**
         * Width and height, not right and bottom edges. For example, the state 0 bubble's right
         * edge is 106.333 + 180 = 286.333.
         */
        final float w;
        final float h;
        /**
         * Holds either the empty literal or a decoded, interned string, and is stored as given
         * without validation.
         */
        final String action;

        /**
         * Copies arguments to fields in declaration order with no checks. Because x, y, w and h
         * are all floats, swapping two of them still compiles, so the order at each call site must
         * be kept by hand.
         */
        SliceSpec(int state, int resId, float x, float y, float w, float h, String action) {
            this.state = state;
            this.resId = resId;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }
    }

    /**
     * One text label. Key and value are separate strings, both decoded when the class initializes,
     * and the remaining fields give style, alignment, box and action.
     */
    static final class TextSpec {
        final int state;
        final String key;
        final String value;
        /**
         * Size in the design frame's units, from 12 to 40 here. The 40 entries are the large
         * centered line at 113.667, 325.667 in each detail state.
         */
        final float textSize;
        /**
         * Packed ARGB int. Every entry uses alpha byte 0xff, so each label is fully opaque. State
         * 4 alone uses the dark red 0xff7a0000, on its 20-size line.
         */
        final int color;
        final boolean bold;
        /**
         * Holds an Android Gravity bit mask. 17 centers the text both ways; 19 centers it
         * vertically and aligns it to the left.
         */
        final int gravity;
        /**
         * The box uses the same frame units and width-height convention as SliceSpec, so a label
         * and a slice with equal x and y start at the same point.
         */
        final float x;
        final float y;
        final float w;
        final float h;
        /**
         * Set only on the white 15.333-size bold labels in the chat states, which sit at y
         * 213.333, just below the 45 by 23.667 slices at y 207.333 that also carry actions. All
         * other labels pass the empty literal.
         */
        final String action;

        /**
         * Takes twelve positional arguments with no checks. textSize and the four box values are
         * all floats, and state, color and gravity are all ints, so a misordered argument compiles
         * and only shows up as a wrong layout.
         */
        TextSpec(int state, String key, String value, float textSize, int color, boolean bold, int gravity, float x, float y, float w, float h, String action) {
            this.state = state;
            this.key = key;
            this.value = value;
            this.textSize = textSize;
            this.color = color;
            this.bold = bold;
            this.gravity = gravity;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }
    }
}
