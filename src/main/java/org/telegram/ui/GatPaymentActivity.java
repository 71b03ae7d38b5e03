/*
 * Payment screen fragment that draws every view at fixed design coordinates and, depending on the
 * constructor and mode, shows a tabbed home page, a points order or record list page, a filterable
 * bill page, or a fixed preview taken from GatPaymentHandoffData. Each change of state updates the
 * fields and then calls rebuild, which clears content and redraws it from those fields, with the
 * top menu kept in a separate overlay. Data arrives in GatNativeChat.request and
 * GatProtocolRepository.invokeBizRaw callbacks. The home, exchange, bill, read-receipt and
 * settings flows each keep a generation counter, most of them with a 15 s timeout, and drop
 * replies whose generation, account or user no longer match. After home data loads on a resumed,
 * focused page, a read receipt for the summary cursors is sent, and once the server confirms it
 * the summary goes to the listener.
 */
package org.telegram.ui;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.Calendar;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import org.json.JSONArray;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import android.widget.ScrollView;
import java.util.List;
import org.telegram.messenger.GatUserMessage;
import org.telegram.ui.ActionBar.AlertDialog;
import android.graphics.Color;
import java.util.LinkedHashMap;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.WindowInsets;
import org.telegram.messenger.BuildVars;

public class GatPaymentActivity extends BaseFragment {

    /**
     * Modes 0 to 4 pick a screen in setInitialMode: 1 to 3 set the matching list state, 4 opens
     * with the top menu shown, and 0 or any other value falls back to state 0. The int constructor
     * also switches the strict handoff preview on for this range.
     */
    public static final int MODE_POINTS_ORDER = 0;
    public static final int MODE_WALLET_BILL = 1;
    public static final int MODE_RED_POINTS = 2;
    public static final int MODE_RECHARGE_WITHDRAW = 3;
    public static final int MODE_SERVICE_MENU = 4;
    /**
     * Modes 20 to 28 open the bill page. setInitialMode and switchBillFilter store them in
     * billDetailMode, which rebuild and loadInitialProtocolData test with billDetailMode >= 20.
     * billTypeForMode and billFilterLabel turn them into the request type and the filter caption,
     * and 20 takes the default branch of both.
     */
    public static final int MODE_BILL_ALL_FILTER = 20;
    public static final int MODE_BILL_RECHARGE = 21;
    public static final int MODE_BILL_WITHDRAW = 22;
    public static final int MODE_BILL_PLATFORM = 23;
    public static final int MODE_BILL_WALLET = 24;
    public static final int MODE_BILL_YINGCAIBAO = 25;
    public static final int MODE_BILL_TRANSFER = 26;
    public static final int MODE_BILL_RED_PACKET = 27;
    public static final int MODE_BILL_OTHER = 28;

    /**
     * The code repeats these numbers as literals instead of reading the constants: 375 in addView
     * calls and updateScaleFactor, and 850 in createView. A changed design size must therefore be
     * edited in those places as well.
     */
    private static final int DESIGN_WIDTH_DP = 375, CONTENT_HEIGHT_DP = 850;
    /**
     * Source canvas in design pixels, three per design dp, which p and sourceSize divide by 3.0;
     * createView sizes the non-bill scroll content as p(2436f), which rounds to 812 dp before
     * scaling.
     */
    private static final int PAYMENT_CANVAS_WIDTH_PX = 1125, PAYMENT_CANVAS_HEIGHT_PX = 2436;
    /**
     * Same values as the 72 and 254 written into paymentHomeHeaderHeightPx: the home header ends
     * at source y 254 unless the safe top pushes it lower, and it is never shorter than 72 px.
     */
    private static final int PAYMENT_HOME_HEADER_MIN_HEIGHT_PX = 72;
    private static final int PAYMENT_HOME_HEADER_BOTTOM_PX = 254;
    /**
     * Bill list geometry matching addBillRows and addBillRow: row i starts at 520 + i * 180 source
     * px and is 156 px tall, which leaves a 24 px band where the divider goes.
     */
    private static final int BILL_ROW_TOP_PX = 520;
    private static final int BILL_ROW_STEP_PX = 180;
    private static final int BILL_ROW_HEIGHT_PX = 156;
    /**
     * Record card box as written in addRecordCard: x 27, width 1069 and height 356 source px.
     * buildPaymentHome steps cards by 380 px, so 24 px separate two cards.
     */
    private static final int RECORD_CARD_LEFT_PX = 27;
    private static final int RECORD_CARD_WIDTH_PX = 1069;
    private static final int RECORD_CARD_HEIGHT_PX = 356;
    /**
     * Matches the Math.min(rows.length, 3) cap in addBillRows and the three-row cap in
     * parseBillRows.
     */
    private static final int BILL_VISIBLE_ROW_LIMIT = 3;
    /**
     * Values of currentState, which the code compares as bare numbers. 0 shows the points order
     * cards, 1 the wallet bill list, 2 the red points list, 3 the recharge and withdraw list, and
     * 4 the exchange tab of the home page.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_WALLET_BILL = 1, STATE_RED_POINTS = 2, STATE_RECHARGE_WITHDRAW = 3,
            STATE_EXCHANGE_BILL = 4;
    /**
     * Screen width in dp divided by the 375 dp design width, set in createView by
     * updateScaleFactor before anything is laid out. s, sf, px and sourceSize multiply by it, so a
     * 411 dp wide screen scales every size by about 1.096.
     */
    private float scaleFactor = 1f;
    private FrameLayout content;
    /**
     * Set only by the no-argument constructor. It selects the tabbed home layout, an unscrolled
     * content view, tracking of the safe top inset and a fresh home request on every resume.
     */
    private boolean paymentHomeMode;
    /**
     * Menu switch values. applyPaymentHome keeps the current value when the response lacks the
     * key. saveServiceSettings changes them only after the server echoes the requested values,
     * except when paymentHomeQa is set, where they are assigned directly.
     */
    private boolean noDisturb = true;
    private boolean serviceStopped;
    /**
     * Summary from the latest home response; acknowledgeVisiblePaymentMessages reads its unread
     * count and cursors. entryPaymentSummary is the one passed to setEntrySummary, and it is tried
     * first when the initial tab is chosen.
     */
    private GatPaymentMessageSummary paymentMessageSummary;
    private GatPaymentMessageSummary entryPaymentSummary;
    /**
     * Receives the summary JSON after a read receipt the server confirmed and after a settings
     * save; onFragmentDestroy clears it so no later reply reaches it.
     */
    private Utilities.Callback<JSONObject> paymentSummaryListener;
    /** 已确认的汇总游标；仅在确认请求成功后更新。 */
    private String acknowledgedPaymentCursor = "";
    /**
     * paymentHomeLoading blocks a second home request while one runs, and paymentHomeLoaded blocks
     * reloads until a caller clears it. paymentHomeQa stops home and exchange loads, record
     * deletion and read receipts, and makes saveServiceSettings change the switches locally.
     */
    private boolean paymentHomeLoading, paymentHomeLoaded, paymentHomeQa;
    /**
     * Bumped for each home request and by its timeout, onPause and onFragmentDestroy. A reply is
     * applied only while its captured copy still equals this value, so a late reply cannot
     * overwrite newer state.
     */
    private int paymentHomeRequestGeneration;
    /**
     * Sends the bill, deletion and settings requests through invokeBizRaw; the home, read-receipt
     * and exchange requests go through GatNativeChat.request instead.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Runs the clear-records flow, and its completion callback drives the local reset; onResume
     * calls consumeRefresh on it to decide whether bill rows are reloaded.
     */
    private final GatRecordClearController recordClearController = new GatRecordClearController(this);
    private PaymentRecord[] pointsOrderRecords;
    /**
     * Held from the first of the two deletion requests until the second answers or the first
     * fails, so long presses during that time are ignored; onResume also skips the home reload
     * while it is set.
     */
    private boolean paymentRecordDeleting;
    /**
     * Pending 15 s runnable of the current home request; it is cancelled when the reply arrives
     * and when the page pauses or is destroyed.
     */
    private Runnable paymentHomeTimeout;
    /**
     * Exchange tab load state. exchangeLoading blocks a second load, exchangeLoaded stops
     * switchState and loadPaymentHome from starting another, and exchangeGeneration lets
     * invalidateExchangeBills drop all four page chains at once.
     */
    private boolean exchangeLoading, exchangeLoaded;
    private int exchangeGeneration;
    private Runnable exchangeTimeout;
    /**
     * Lock against a second read receipt while one is in flight; paymentReadGeneration discards
     * replies that arrive after the timeout, a pause or a destroy.
     */
    private boolean paymentReadAcknowledging;
    private int paymentReadGeneration;
    /** 15 秒内未收到确认回执即释放确认锁。 */
    private Runnable paymentReadTimeout;
    /**
     * Settings save lock and its generation; finishSavingServiceSettings bumps the generation,
     * clears the lock and cancels this timeout in one place.
     */
    private Runnable serviceSettingsTimeout;
    private int serviceSettingsGeneration;
    private boolean serviceSettingsSaving;
    /**
     * True between onResume and onPause; read receipts are sent only while it holds.
     */
    private boolean paymentPageResumed;
    /**
     * Once set, later home loads leave currentState alone. A summary that matches a tab sets it,
     * applyPaymentHome sets it after the first home response, and switchState sets it on any tab
     * tap.
     */
    private boolean paymentInitialTabSelected;
    /** Safe-area top inset in pixels. */
    private int paymentSafeTopPx;
    /**
     * paymentHomeError is shown on the home page when non-empty. loadedBillType names the bill
     * type that loadedBillRows belongs to, and billRowsForMode reuses the rows only while the two
     * agree.
     */
    private String paymentHomeError = "", loadedBillType = "";
    /**
     * Empty means no date filter. Otherwise each holds a 10-character date that
     * billCalendarFromDate reads as year at 0..4, month at 5..7 and day at 8..10, and the dialog
     * orders the two with String.compareTo.
     */
    private String billStartDate = "", billEndDate = "";
    private PaymentRecord[] walletRecords;
    private PaymentRecord[] redPointsRecords;
    private PaymentRecord[] rechargeWithdrawRecords;
    /**
     * Records shown on the exchange tab, newest first. applyExchangeBills fills it, and
     * clearPaymentRecords and removePaymentRecord trim it.
     */
    private PaymentRecord[] exchangeRecords = new PaymentRecord[0];
    /**
     * Order objects keyed by order id as last applied. openPaymentRecordDetail looks a record up
     * here to reopen its order, and an id missing from the map shows a modal instead.
     */
    private final HashMap<String, JSONObject> exchangeOrders = new HashMap<>();
    private String exchangeError = "";
    /**
     * Full-screen layer above content for the top menu; createView adds it after content so it
     * draws on top, and rebuildMenuOverlay refills it.
     */
    private FrameLayout menuOverlay;
    /**
     * initialMode keeps the constructor mode for GatPaymentHandoffData.forMode; currentState picks
     * which list or tab rebuild draws.
     */
    private int initialMode, currentState;
    /**
     * When set, rebuild draws the fixed preview from GatPaymentHandoffData and
     * loadInitialProtocolData makes no request. Bill modes still win, because rebuild checks
     * billDetailMode first.
     */
    private boolean strictHandoffPreview;
    /**
     * -1 outside the bill page, otherwise one of the values 20 to 28.
     */
    private int billDetailMode = -1;
    /**
     * Tags each bill request so that older replies are dropped. billRecordsLoading is shared by
     * loadBillRows and deleteBillRecord, and while it is set deleteBillRecord returns at once.
     */
    private int billRowsRequestGeneration;
    private boolean billRecordsLoading;
    /**
     * When true, buildBillDetailPage adds the dismiss layer and the filter list on top of the
     * rows.
     */
    private boolean billFilterDropdownVisible;
    /**
     * Rows from the latest bill reply or a local edit. Null makes billRowsForMode fall back to its
     * built-in sample rows, while an empty array shows the empty message.
     */
    private BillRow[] loadedBillRows;
    private boolean menuVisible;

    /**
     * Home entry point: tab state 1 and empty record arrays rather than null, so the sample lists
     * in pointsOrderRecords() and the other lazy accessors are not built while these arrays are
     * non-null.
     */
    public GatPaymentActivity() {
        paymentHomeMode = true;
        currentState = STATE_WALLET_BILL;
        pointsOrderRecords = new PaymentRecord[0];
        walletRecords = new PaymentRecord[0];
        redPointsRecords = new PaymentRecord[0];
        rechargeWithdrawRecords = new PaymentRecord[0];
    }

    /**
     * Non-home entry point: paymentHomeMode stays false and the record arrays stay null, so the
     * list accessors build their sample records on first use. The preview flag is set after
     * setInitialMode, which leaves it untouched, so modes 20 to 28 get an ordinary bill page.
     */
    public GatPaymentActivity(int mode) {
        setInitialMode(mode);
        strictHandoffPreview = mode >= MODE_POINTS_ORDER && mode <= MODE_SERVICE_MENU;
    }

    /**
     * Sends a read receipt for the summary on screen, and every guard must pass first. That means
     * not paymentHomeQa, page resumed, home loaded, no receipt pending, the page on the selected
     * account, an unread count above zero, a read key not yet confirmed, and a root view that is
     * attached, shown and holds window focus. loadPaymentHome and onResume post this with
     * postOnAnimation, and a failed guard just waits for the next of those calls.
     */
    private void acknowledgeVisiblePaymentMessages() {
        if (paymentHomeQa || !paymentPageResumed || !paymentHomeLoaded || paymentReadAcknowledging
                || isFinished || currentAccount != UserConfig.selectedAccount
                || paymentMessageSummary == null || paymentMessageSummary.unreadCount <= 0
                || paymentMessageSummary.readKey().equals(acknowledgedPaymentCursor)
                || fragmentView == null || !fragmentView.isAttachedToWindow()
                || !fragmentView.isShown() || !fragmentView.hasWindowFocus()) {
            return;
        }
        // The cursors are copied before the request so the reply is compared against what was
        // sent, even if a newer summary replaces paymentMessageSummary meanwhile.
        final String cursor = paymentMessageSummary.readCursor;
        final String pointsCursor = paymentMessageSummary.pointReadCursor;
        final String exchangeCursor = paymentMessageSummary.exchangeReadCursor;
        final String key = paymentMessageSummary.readKey();
        // Captured so that a reply arriving after another user took over the same account slot is
        // ignored.
        final long userId = getUserConfig().getClientUserId();
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder.decodeString("").intern(), cursor);
            // The points and exchange cursors are sent only when the summary has them; the reply
            // check below uses the same null tests.
            if (pointsCursor != null) {
                params.put(StringDecoder.decodeString("").intern(), pointsCursor);
            }
            if (exchangeCursor != null) {
                params.put(StringDecoder.decodeString("").intern(), exchangeCursor);
            }
        } catch (JSONException e) {
            // Returning before the lock is taken leaves paymentReadAcknowledging false, so a later
            // trigger can try again.
            return;
        }
        paymentReadAcknowledging = true;
        // 代际用于丢弃超时后才到达的过期回执。
        final int generation = ++paymentReadGeneration;
        // After 15 s the timeout bumps the generation and frees the lock. The generation check
        // below then ignores the late reply, and the next trigger may resend.
        AndroidUtilities.runOnUIThread(paymentReadTimeout = () -> {
            if (generation != paymentReadGeneration) return;
            paymentReadGeneration++;
            paymentReadAcknowledging = false;
        }, 15000);
        GatProtocolRepository.BizRawCallback callback = (success, error, payload) -> {
            // The lock and timer are released before the account checks, so even a reply for
            // another account frees the page for a new receipt.
            if (generation != paymentReadGeneration) return;
            AndroidUtilities.cancelRunOnUIThread(paymentReadTimeout);
            paymentReadTimeout = null;
            paymentReadAcknowledging = false;
            if (currentAccount != UserConfig.selectedAccount
                    || userId != getUserConfig().getClientUserId()) return;
            // The summary object in the reply must parse; without it the receipt counts as failed
            // and acknowledgedPaymentCursor keeps its old value.
            JSONObject response = payload == null
                    ? null : payload.optJSONObject(StringDecoder.decodeString("").intern());
            GatPaymentMessageSummary response_summary =
                    GatPaymentMessageSummary.parse(response);
            boolean accepted = success && response_summary != null;
            // When an exchange cursor was sent, the reply must also echo the main cursor, the
            // points cursor if one was sent, and the exchange cursor. The returned exchange read
            // cursor must also be numerically at least the sent one: sent 120 with returned 125
            // passes, while returned 119 fails.
            if (accepted && exchangeCursor != null) {
                accepted = cursor.equals(payload.opt(StringDecoder.decodeString("").intern()))
                        && (pointsCursor == null
                        || pointsCursor.equals(payload.opt(StringDecoder.decodeString("").intern())))
                        && exchangeCursor.equals(payload.opt(StringDecoder.decodeString("").intern())) && response_summary.exchangeReadCursor != null && Long.parseLong(response_summary.exchangeReadCursor) >= Long.parseLong(exchangeCursor);
            }
            // Only a confirmed receipt records the key that the guard compares against, so an
            // unconfirmed one is resent on the next trigger; the listener gets the raw summary
            // object.
            if (accepted) {
                acknowledgedPaymentCursor = key;
                if (paymentSummaryListener != null) paymentSummaryListener.run(response);
            }
        };
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), params, callback);
    }

    /**
     * Adds the lower clear button on bill modes 22 to 27. Sizes inside the button go through
     * s(p(...)) because LayoutHelper works in dp, while addView takes p values and scales them
     * itself.
     */
    private void addBillBottomClearButtonIfNeeded(Context c) {
        if (!shouldShowBillBottomClearButton()) return;
        FrameLayout button = new FrameLayout(c);
        button.setClickable(true);
        button.setOnClickListener(v -> clearBillRecords(c));
        button.addView(cutImage(c, R.drawable.im_payment_bill_bottom_clear_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        button.addView(cutImage(c, R.drawable.im_payment_bill_bottom_clear_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(p(45)), s(p(45)), Gravity.LEFT | Gravity.TOP, s(p(10)), s(p(6)), 0, 0));
        TextView title = text(c, StringDecoder.decodeString("").intern(), 12, 0xff000000, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        title.setIncludeFontPadding(true);
        title.setSingleLine(true);
        title.setTextScaleX(0.96f);
        button.addView(title, LayoutHelper.createFrame(s(p(155)), -1, Gravity.LEFT | Gravity.TOP, s(p(64)), 0, 0, 0));
        // The withdraw page places the button at source (414, 2298) and the other modes at (447,
        // 2282); p turns these into design dp (138, 766) and (149, 761).
        int x = billDetailMode == MODE_BILL_WITHDRAW ? 414 : 447;
        int y = billDetailMode == MODE_BILL_WITHDRAW ? 2298 : 2282;
        addView(content, button, p(227), p(65), p(x), p(y));
    }
    /**
     * Builds one labelled row of year, month and day pickers for the date dialog and returns them
     * for billDateFromSelector. The year range runs from max(2024, year - 2) to max(2027, year +
     * 1) around the calendar's year, and the day picker's range ends at the month's length, with
     * the start day clamped to it.
     */
    private BillDateSelector addBillDateSelector(LinearLayout parent, Context c, String title, Calendar calendar) {
        TextView label = text(c, title, 15, 0xff000000, true);
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        label.setIncludeFontPadding(true);
        parent.addView(label, new LinearLayout.LayoutParams(-1, AndroidUtilities.dp(32)));
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        parent.addView(row, new LinearLayout.LayoutParams(-1, AndroidUtilities.dp(112)));
        // Calendar.MONTH counts from 0, so 1 is added for the picker, and billMaxDay subtracts it
        // again.
        int year = calendar.get(Calendar.YEAR), month = calendar.get(Calendar.MONTH) + 1, day = calendar.get(Calendar.DAY_OF_MONTH);
        NumberPicker yearPicker = billNumberPicker(c, Math.max(2024, year - 2), Math.max(2027, year + 1), year);
        NumberPicker monthPicker = billNumberPicker(c, 1, 12, month);
        NumberPicker dayPicker = billNumberPicker(c, 1, billMaxDay(year, month), Math.min(day, billMaxDay(year, month)));
        // Only year and month get the listener, because only they change the number of days; the
        // day picker has none.
        NumberPicker.OnValueChangeListener dateListener = (picker, oldVal, newVal) -> updateBillDayPicker(yearPicker, monthPicker, dayPicker);
        yearPicker.setOnValueChangedListener(dateListener);
        monthPicker.setOnValueChangedListener(dateListener);
        addBillDateColumn(row, yearPicker, StringDecoder.decodeString("").intern(), 104);
        addBillDateColumn(row, monthPicker, StringDecoder.decodeString("").intern(), 78);
        addBillDateColumn(row, dayPicker, StringDecoder.decodeString("").intern(), 78);
        return new BillDateSelector(yearPicker, monthPicker, dayPicker);
    }

    /**
     * Each column is width dp wide. The picker takes width - 28 and the unit label 24, leaving 4
     * dp, so the year column splits its 104 dp into 76 and 24.
     */
    private void addBillDateColumn(LinearLayout row, NumberPicker picker, String unit, int width) {
        LinearLayout column = new LinearLayout(row.getContext());
        column.setOrientation(LinearLayout.HORIZONTAL);
        column.setGravity(Gravity.CENTER);
        row.addView(column, new LinearLayout.LayoutParams(AndroidUtilities.dp(width), -1));
        column.addView(picker, new LinearLayout.LayoutParams(AndroidUtilities.dp(width - 28), -1));
        TextView label = text(row.getContext(), unit, 13, 0xff333333, false);
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        label.setIncludeFontPadding(true);
        column.addView(label, new LinearLayout.LayoutParams(AndroidUtilities.dp(24), -1));
    }

    /**
     * Covers content from design y 153, which is p(459) and the lower edge of the filter bar, down
     * to 850. A tap below the bar therefore closes the list and rebuilds, and buildBillDetailPage
     * adds the list after this layer so its items stay above it.
     */
    private void addBillDropdownDismissLayer(Context c) {
        FrameLayout layer = new FrameLayout(c);
        layer.setClickable(true);
        layer.setOnClickListener(v -> {
            billFilterDropdownVisible = false;
            rebuild(c);
        });
        addView(content, layer, DESIGN_WIDTH_DP, CONTENT_HEIGHT_DP - p(459), 0, p(459));
    }

    /**
     * Draws the blue filter bar from source y 337 to 459 with the filter pill, the date button and
     * the clear button.
     */
    private void addBillFilterBar(Context c) {
        View background = new View(c);
        background.setBackgroundColor(0xffc6eeff);
        addView(content, background, DESIGN_WIDTH_DP, p(122), 0, p(337));
        String label = billFilterLabel();
        FrameLayout filter = billPill(c, label, 0xff3298ec, 0xffffffff, true);
        filter.setClickable(true);
        filter.setOnClickListener(v -> toggleBillFilterDropdown(c));
        // Labels longer than three characters get a 300 px pill instead of 267, that is 100 dp
        // instead of 89.
        addView(content, filter, p(label.length() > 3 ? 300 : 267), p(86), p(54), p(354));
        FrameLayout calendarButton = billCalendarButton(c);
        calendarButton.setClickable(true);
        calendarButton.setOnClickListener(v -> showBillDateFilterDialog(c));
        addView(content, calendarButton, p(201), p(71), p(485), p(370));
        FrameLayout clearButton = billClearButton(c);
        clearButton.setOnClickListener(v -> clearBillRecords(c));
        addView(content, clearButton, p(240), p(69), p(825), p(371));
    }

    /**
     * Draws the filter list under the pointer image. Each item is drawn inside the panel and
     * mirrored by a transparent hit area added straight to content at source y offset + 503, which
     * is the panel top of 493 plus the item's 10 px margin.
     */
    private void addBillFilterDropdown(Context c) {
        addImage(content, c, R.drawable.im_payment_bill_dropdown_pointer, p(32), p(27), p(177), p(460), ImageView.ScaleType.FIT_CENTER);
        String[] labels = {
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
        int[] modes = {MODE_BILL_ALL_FILTER, MODE_BILL_RECHARGE, MODE_BILL_WITHDRAW, MODE_BILL_PLATFORM, MODE_BILL_WALLET,
                MODE_BILL_YINGCAIBAO, MODE_BILL_TRANSFER, MODE_BILL_RED_PACKET, MODE_BILL_OTHER};
        // 当前筛选项不在下拉列表中重复出现，面板高度按其余各项计算。
        int visibleCount = Math.max(0, labels.length - 1);
        FrameLayout panel = new FrameLayout(c);
        panel.setBackground(roundRect(0xffe9f6ff, p(8), 0xff2d99f1));
        // Height is visibleCount * 105 + 20 source px, so eight visible items give 860 px, or 287
        // dp after p. The last item starts at 745 and ends at 821 inside the panel.
        addView(content, panel, p(293), p(visibleCount * 105 + 20), p(46), p(493));
        int row = 0;
        for (int i = 0; i < labels.length; i++) {
            int mode = modes[i];
            // The current filter is skipped, and row counts only the items drawn, so the remaining
            // items close up without a gap.
            if (mode == billDetailMode) continue;
            int offset = row * 105;
            int top = p(offset + 10);
            TextView item = text(c, labels[i], 15, 0xff0036b8, true);
            item.setGravity(Gravity.CENTER);
            item.setClickable(true);
            item.setBackground(roundRect(0xffffffff, p(8), 0xff2d99f1));
            item.setOnClickListener(v -> switchBillFilter(c, mode));
            panel.addView(item, LayoutHelper.createFrame(s(p(270)), s(p(76)), Gravity.LEFT | Gravity.TOP, s(p(12)), s(top), 0, 0));
            FrameLayout hitArea = new FrameLayout(c);
            hitArea.setClickable(true);
            hitArea.setOnClickListener(v -> switchBillFilter(c, mode));
            // Returning true consumes every touch, so the view's own click handling does not run
            // and the switch fires once, on ACTION_UP, instead of through the click listener.
            hitArea.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    switchBillFilter(c, mode);
                }
                return true;
            });
            addView(content, hitArea, p(270), p(76), p(58), p(offset + 503));
            row++;
        }
    }

    /**
     * Holds the three pickers of one date row so the dialog's positive button can read them
     * through billDateFromSelector.
     */
    private static final class BillDateSelector {
        final NumberPicker yearPicker, monthPicker, dayPicker;
        BillDateSelector(NumberPicker year, NumberPicker month, NumberPicker day) { yearPicker = year; monthPicker = month; dayPicker = day; }
    }

    /**
     * One bill list row. Title and status are localized in the constructor, and the status is
     * localized against the already localized title rather than the raw one.
     */
    private static final class BillRow {
        final String recordId, type, title, time, amount, status;
        final int iconRes;

        BillRow(String recordId, String type, int iconRes, String title, String time, String amount, String status) {
            this.recordId = recordId; this.type = type; this.iconRes = iconRes; this.title = GatPaymentMessageSummary.localizeTitle(type, title); this.time = time; this.amount = amount; this.status = GatPaymentMessageSummary.localizeStatus(this.title, status);
        }
    }

    // Payment screen; the layout helpers below place views either in scaled dp units or
    // in design-sized source coordinates (1125 px wide).

    private void addBillRow(final Context context, final BillRow row, int topPx) {
        // topPx is in source px, and every coordinate inside the row is source px turned into
        // design dp by p before addView scales it. A tap opens the record, and a long press asks
        // for confirmation before calling deleteBillRecord.
        FrameLayout rowLayout = new FrameLayout(context);
        rowLayout.setClickable(true);
        rowLayout.setOnClickListener(v -> openPaymentRecordDetail(context, row));
        rowLayout.setOnLongClickListener(v -> {
            Runnable deleteAction = () -> deleteBillRecord(context, row);
            confirmRecordDeletion(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), deleteAction);
            return true;
        });
        // Full design width of 375 dp and p(156f), which is 52 dp, in height.
        addView(content, rowLayout, 375, p(156f), 0, p(topPx));

        // p(1f) rounds to 0, so the icon sits flush with the top of the row.
        addImage(rowLayout, context, row.iconRes, p(72f), p(72f), p(55f), p(1f), ImageView.ScaleType.FIT_CENTER);
        TextView title = text(context, row.title, 15, 0xFF000000, true);
        title.setIncludeFontPadding(true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        addView(rowLayout, title, p(530f), p(74f), p(150f), 0);

        TextView time = text(context, row.time, 10, 0xFF000000, false);
        time.setIncludeFontPadding(true);
        time.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        time.setSingleLine(true);
        time.setEllipsize(TextUtils.TruncateAt.END);
        addView(rowLayout, time, p(620f), p(54f), p(56f), p(85f));

        TextView amount = text(context, row.amount, 12, 0xFF000000, true);
        amount.setIncludeFontPadding(true);
        amount.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        amount.setSingleLine(true);
        amount.setEllipsize(TextUtils.TruncateAt.END);
        addView(rowLayout, amount, p(330f), p(60f), p(710f), p(7f));

        TextView status = text(context, row.status, 11, 0xFFB30000, true);
        status.setIncludeFontPadding(true);
        status.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        addView(rowLayout, status, p(330f), p(60f), p(710f), p(82f));
    }

    /**
     * With no rows, a centered message is placed near source y 665. Otherwise row i starts at 520
     * + i * 180 and is 156 px tall, with a divider at 676 + i * 180 closing it. Row 0 spans 520 to
     * 676, its divider sits at 676 and row 1 starts at 700.
     */
    private void addBillRows(Context context, BillRow[] rows) {
        if (rows == null || rows.length == 0) {
            TextView hidden = text(context, StringDecoder.decodeString("").intern(), 15, 0xFF777777, true);
            hidden.setGravity(Gravity.CENTER);
            addView(content, hidden, 375, p(90f), 0, p(665f));
            return;
        }
        // At most three rows are shown, separated by thin dividers
        int visible = Math.min(rows.length, 3);
        for (int i = 0; i < visible; i++) {
            addBillRow(context, rows[i], 520 + i * 180);
            if (i < visible - 1) {
                View rowDivider = new View(context);
                rowDivider.setBackgroundColor(0xFF9A9A9A);
                addView(content, rowDivider, 375, 1, 0, p(676 + i * 180));
            }
        }
    }

    /**
     * Bill page header: a white band over source y 0 to 173, then the gradient over 173 to 341
     * carrying the back arrow and the shadowed title.
     */
    private void addBillTopBar(Context context) {
        View header = new View(context);
        header.setBackgroundColor(0xFFFFFFFF);
        addView(content, header, 375, p(173f), 0, 0);
        addImage(content, context, R.drawable.im_payment_header_gradient, 375, p(168f), 0, p(173f), ImageView.ScaleType.FIT_XY);

        ImageView back = addImage(content, context, R.drawable.im_payment_back_light, p(42f), p(52f), p(59f), p(231f), ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());

        TextView title = text(context, StringDecoder.decodeString("").intern(), 15, 0xFFFFFFFF, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(px(1), 0f, px(1), 0x99000000);
        addView(content, title, 375, p(80f), 0, p(216f));
    }

    /**
     * Delete hint of the points order screen. A tap only shows a modal. A long press deletes the
     * record chosen when the view was built, the last one in pointsOrderRecords(), and
     * deletePaymentRecord returns at once when that record is null.
     */
    private void addDeleteHint(final Context context) {
        FrameLayout deleteHint = new FrameLayout(context);
        final PaymentRecord firstDeletableRecord = firstDeletablePointOrderRecord();
        deleteHint.setClickable(true);
        deleteHint.setOnClickListener(v -> showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()));
        deleteHint.setOnLongClickListener(v -> {
            deletePaymentRecord(context, firstDeletableRecord);
            return true;
        });
        addSourceRect(content, deleteHint, 475f, 1083f, 185f, 91f);
        deleteHint.addView(cutImage(context, R.drawable.im_payment_delete_button_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, -1f));
        deleteHint.addView(cutImage(context, R.drawable.im_payment_delete_icon, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(15), s(15), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(8), 0f, 0f, 0f));
        TextView hint = text(context, StringDecoder.decodeString("").intern(), 12, 0xFF000000, true);
        hint.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        deleteHint.addView(hint, LayoutHelper.createFrame(s(32), -1f, Gravity.LEFT | Gravity.TOP, s(25), 0f, 0f, 0f));

        // A centered text line across the full width at source y 1188, below the hint button.
        TextView hidden = text(context, StringDecoder.decodeString("").intern(), 12, 0xFF000000, true);
        hidden.setGravity(Gravity.CENTER);
        addSourceRect(content, hidden, 0f, 1188f, 1125f, 82f);
    }

    /**
     * top is already in design dp, unlike addSourceDivider, which takes source px.
     */
    private void addDivider(Context context, int top, int color) {
        View divider = new View(context);
        divider.setBackgroundColor(color);
        addView(content, divider, 375, 1, 0, top);
    }

    /**
     * A 15 by 16 source px oval; buildTopBar places three of these as the menu dots.
     */
    private View addHeaderDot(Context context, int leftPx, int topPx, int color) {
        View dot = new View(context);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        dot.setBackground(drawable);
        addSourceRect(content, dot, leftPx, topPx, 15f, 16f);
        return dot;
    }

    /**
     * Builds the image and places it with addView, so width, height, left and top are design dp
     * that get scaled.
     */
    private ImageView addImage(FrameLayout parent, Context context, int drawableRes, int width, int height, int left, int top, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, drawableRes, scaleType);
        addView(parent, imageView, width, height, left, top);
        return imageView;
    }

    /**
     * Adds one 448 by 95 source px row to menuOverlay, not to content. Switch rows are disabled
     * while a save or a home load runs, since saveServiceSettings would return then. The knob sits
     * 25 dp from the left when on and 7 dp when off, over the matching track image.
     */
    private void addMenuRow(Context context, int leftPx, int topPx, String labelText, boolean enabled, boolean hasSwitch, Runnable action) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setOnClickListener(v -> {
            action.run();
        });
        addSourceRect(menuOverlay, row, leftPx, topPx, 448f, 95f);
        row.addView(cutImage(context, R.drawable.im_payment_menu_row_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, -1f));

        TextView label = text(context, labelText, 16, 0xFF000000, true);
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // One specific label gets a 10 dp left inset instead of 18.
        int labelLeft = StringDecoder.decodeString("").intern().equals(labelText) ? 10 : 18;
        row.addView(label, LayoutHelper.createFrame(s(82), -1f, Gravity.LEFT | Gravity.TOP, s(labelLeft), 0f, 0f, 0f));

        if (hasSwitch) {
            row.setEnabled(!serviceSettingsSaving && !paymentHomeLoading);
            row.setContentDescription(labelText + (enabled ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()));
            FrameLayout switchView = new FrameLayout(context);
            row.addView(switchView, LayoutHelper.createFrame(s(43), s(18), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0f, 0f, s(9), 0f));
            switchView.addView(cutImage(context, enabled ? R.drawable.im_payment_switch_on : R.drawable.im_payment_switch_off, ImageView.ScaleType.FIT_CENTER),
                    LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, -1f));
            switchView.addView(cutImage(context, enabled ? R.drawable.im_payment_switch_knob_on : R.drawable.im_payment_switch_knob_off, ImageView.ScaleType.FIT_CENTER),
                    LayoutHelper.createFrame(s(11), s(11), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(enabled ? 25 : 7), 0f, 0f, 0f));
        } else {
            row.addView(cutImage(context, R.drawable.im_payment_arrow_right, ImageView.ScaleType.FIT_CENTER),
                    LayoutHelper.createFrame(s(13), s(17), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0f, 0f, s(23), 0f));
        }
    }

    private void addMyBillButton(Context context) {
        addMyBillButton(context, content, 2255);
    }

    /**
     * The target is fixed when the button is built. State 4 on the home page opens the exchange
     * hall's own orders, state 2 on the home page opens the points screen, and anything else opens
     * a new bill page in mode 20. rebuild recreates the button after a tab change, so the target
     * follows the tab.
     */
    private void addMyBillButton(Context context, FrameLayout parent, int top) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        boolean openMyOrders = paymentHomeMode && currentState == 4;
        boolean openMyPoints = paymentHomeMode && currentState == 2;
        button.setOnClickListener(v -> {
            BaseFragment next;
            if (openMyOrders) {
                next = new GatExchangeHallActivity().setInitialMyOrders();
            } else if (openMyPoints) {
                next = new GatPointsActivity();
            } else {
                next = new GatPaymentActivity(20);
            }
            // With paymentHomeQa the exchange hall also gets setInitialModeForQa(1).
            if (openMyOrders && paymentHomeQa) {
                ((GatExchangeHallActivity) next).setInitialModeForQa(1);
            }
            next.setCurrentAccount(currentAccount);
            presentFragment(next);
        });
        // parent and top are in source px; the button is 288 by 100 px with a light blue fill and
        // a 5 dp corner.
        addSourceRect(parent, button, 0f, top, 288f, 100f);
        button.setBackground(roundRect(0xFFE6F6FF, 5, 0xFF438FC5));
        TextView text = text(context, StringDecoder.decodeString("").intern(), 16, 0xFF1676B6, true);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        button.addView(text, LayoutHelper.createFrame(s(74), -1f, Gravity.LEFT | Gravity.TOP, s(5), 0f, 0f, 0f));
        ImageView arrow = cutImage(context, R.drawable.im_payment_arrow_right, ImageView.ScaleType.FIT_CENTER);
        arrow.setColorFilter(0xFF1676B6);
        button.addView(arrow, LayoutHelper.createFrame(s(14), s(18), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0f, 0f, s(3), 0f));
    }

    private void addRecordCard(Context context, int top, PaymentRecord record) {
        addRecordCard(context, content, top, record);
    }

    /**
     * Lays out one 1069 by 356 source px card at source y top. Long presses on the card and on its
     * detail button share one listener. Records of one type get none, so they cannot be deleted
     * from here.
     */
    private void addRecordCard(Context context, FrameLayout parent, int top, final PaymentRecord record) {
        FrameLayout card = new FrameLayout(context);

        View.OnLongClickListener deleteClick = StringDecoder.decodeString("").intern().equals(record.type) ? null : v -> {
            Runnable deleteAction = () -> deletePaymentRecord(context, record);
            confirmRecordDeletion(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), deleteAction);
            return true;
        };
        card.setOnLongClickListener(deleteClick);
        addSourceRect(parent, card, 27f, top, 1069f, 356f);
        card.addView(cutImage(context, R.drawable.im_payment_card_outer, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, -1f));
        addSourceRect(card, cutImage(context, record.smallIconRes, ImageView.ScaleType.FIT_CENTER), 47f, 15f, 42f, 36f);

        TextView typeTitle = text(context, record.title, 12, 0xFF000000, true);
        typeTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        typeTitle.setSingleLine(true);
        typeTitle.setEllipsize(TextUtils.TruncateAt.END);
        addSourceRect(card, typeTitle, 92f, 5f, 500f, 60f);
        // The inner panel is added after the title, so the views added after it draw over it.
        addSourceRect(card, cutImage(context, R.drawable.im_payment_card_inner, ImageView.ScaleType.FIT_XY), 23f, 58f, 1028f, 284f);

        FrameLayout detail = detailButton(context, record.detailLabel);
        detail.setOnLongClickListener(deleteClick);
        detail.setOnClickListener(v -> openPaymentRecordDetail(context, record));
        addSourceRect(card, detail, 838f, 67f, 194f, 62f);

        // Icon is centered horizontally around source x 521
        int iconWidth = record.iconWidthDp * 3;
        // Icon sizes are stored in dp and multiplied by 3 to get source px. A 39 dp wide icon is
        // 117 px, so with integer division iconLeft is 521 - 58 = 463.
        int iconHeight = record.iconHeightDp * 3;
        int iconLeft = 521 - iconWidth / 2;
        addSourceRect(card, cutImage(context, record.iconRes, ImageView.ScaleType.FIT_CENTER), iconLeft, 69f, iconWidth, iconHeight);

        // The amount line appears only for a non-empty amount.
        if (record.amount.length() > 0) {
            TextView amount = text(context, formatPaymentAmount(record), 24, 0xFF000000, true);
            amount.setGravity(Gravity.CENTER);
            amount.setSingleLine(true);
            addSourceRect(card, amount, 190f, 150f, 689f, 120f);
        }
        TextView desc = text(context, record.desc, 12, 0xFF414141, false);
        desc.setGravity(Gravity.CENTER);
        desc.setSingleLine(true);
        desc.setEllipsize(TextUtils.TruncateAt.END);
        // Without a time, the description moves down to y 260 and grows to 70 px. With a time it
        // sits at 238 and is 52 px high, leaving room for the time line at 294.
        addSourceRect(card, desc, 170f, TextUtils.isEmpty(record.time) ? 260f : 238f, 729f, TextUtils.isEmpty(record.time) ? 70f : 52f);
        if (!TextUtils.isEmpty(record.time)) {
            TextView time = text(context, record.time, 10, 0xFF666666, false);
            time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            time.setSingleLine(true);
            addSourceRect(card, time, 500f, 294f, 520f, 36f);
        }
    }

    /**
     * A 3 source px line across the full 1125 px width, which sourceSize turns into 1 dp before
     * scaling.
     */
    private void addSourceDivider(Context context, int top, int color) {
        View divider = new View(context);
        divider.setBackgroundColor(color);
        addSourceRect(content, divider, 0f, top, 1125f, 3f);
    }

    /**
     * All four values are source px. sourceSize divides each by 3 and scales it, so a 1069 px
     * width becomes 356 dp at scale 1.0 and 392 dp at scale 1.1.
     */
    private void addSourceRect(FrameLayout parent, View child, float left, float top, float width, float height) {
        parent.addView(child, LayoutHelper.createFrame(sourceSize(width), sourceSize(height),
                Gravity.LEFT | Gravity.TOP, sourceSize(left), sourceSize(top), 0f, 0f));
    }

    /**
     * Transparent tap zones over the preview image. A 140 px square near the top left closes the
     * page, and a zone at the top right switches the preview to mode 4 unless the spec already has
     * one particular state id.
     */
    private void addStrictPreviewHotZones(Context context, GatPaymentHandoffData.StateSpec spec) {
        View back = new View(context);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        addSourceRect(content, back, 0f, 120f, 140f, 140f);

        View state = new View(context);
        state.setClickable(true);
        state.setOnClickListener(v -> {
            if (!StringDecoder.decodeString("").intern().equals(spec.stateId)) {
                // setInitialMode resets the state and bill fields but never touches
                // strictHandoffPreview, so the preview stays on and rebuild draws the spec for
                // mode 4.
                initialMode = 4;
                strictHandoffPreview = true;
                setInitialMode(4);
                strictHandoffPreview = true;
                rebuild(context);
            }
        });
        addSourceRect(content, state, 930f, 135f, 170f, 150f);
    }

    private void addStrictTextRect(FrameLayout parent, TextView view, GatPaymentHandoffData.TextSpec spec) {
        // Enlarge the text box so the glyphs fit, keeping it centered on the original rect
        float sourceH = Math.max(spec.hPx, spec.sizeSp * 3f * 1.45f);
        float sourceXPad = Math.max(18f, spec.sizeSp * 3f * 0.45f);
        // Centered text has its box shifted left by half the padding; any other gravity keeps x
        // and takes all the padding on the right.
        float sourceX = spec.gravity == Gravity.CENTER ? spec.xPx - sourceXPad / 2f : spec.xPx;
        float sourceY = spec.yPx - (sourceH - spec.hPx) / 2f;
        addSourceRect(parent, view, sourceX, sourceY, spec.wPx + sourceXPad, sourceH);
    }

    /**
     * Same placement rule as addView: design dp values passed through s.
     */
    private void addToCard(FrameLayout parent, View child, int width, int height, int left, int top) {
        parent.addView(child, LayoutHelper.createFrame(s(width), s(height), Gravity.LEFT | Gravity.TOP,
                s(left), s(top), 0f, 0f));
    }

    /**
     * Arguments are design dp. s scales them but keeps negatives, so -1 and -2 reach LayoutHelper
     * unchanged as the match-parent and wrap-content sizes.
     */
    private void addView(FrameLayout parent, View child, int width, int height, int left, int top) {
        parent.addView(child, LayoutHelper.createFrame(s(width), s(height), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0f, 0f));
    }

    /**
     * Used by setExchangeBillsForQa: orders only, with an empty bill list.
     */
    private void applyExchangeBills(JSONArray exchangeCurrentBills) {
        applyExchangeBills(exchangeCurrentBills, new JSONArray());
    }

    /**
     * Builds exchangeRecords from bills and orders. Bills come first: each becomes a record, with
     * its time kept for sorting and its order id noted. Orders without an id are dropped, and a
     * settled order whose id is among the bills is skipped, as is any id already taken. The rest
     * are kept in exchangeOrders and turned into records, and all records are then sorted newest
     * first.
     */
    private void applyExchangeBills(JSONArray orders, JSONArray bills) {
        exchangeOrders.clear();
        ArrayList<PaymentRecord> records = new ArrayList<>();
        // Keyed by the record object itself. PaymentRecord does not override equals or hashCode,
        // so two records with equal fields still keep separate times.
        HashMap<PaymentRecord, Long> sortTimes = new HashMap<>();
        HashSet<String> billOrderIds = new HashSet<>();
        for (int i = 0; i < bills.length(); i++) {
            JSONObject item = bills.optJSONObject(i);
            PaymentRecord record = paymentRecordFromJson(item, null);
            records.add(record);
            sortTimes.put(record, item.optLong(StringDecoder._se_v1("").intern()));
            String orderId = item.optString(StringDecoder._se_v1("").intern());
            if (!TextUtils.isEmpty(orderId)) {
                billOrderIds.add(orderId);
            }
        }

        ArrayList<JSONObject> orderItems = new ArrayList<>();
        String orderIdKey = StringDecoder._se_v1("").intern();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject item = orders.optJSONObject(i);
            if (item != null && !TextUtils.isEmpty(item.optString(orderIdKey))) {
                orderItems.add(item);
            }
        }
        for (JSONObject item : orderItems) {
            String orderId = item.optString(orderIdKey);
            String statusKey = StringDecoder._se_v1("").intern();
            String stateCode = item.optString(statusKey);
            // Reads the status from a second key, using the first key's value when the second is
            // absent.
            String statusCode = item.optString(StringDecoder._se_v1("").intern(), stateCode);
            boolean settled = StringDecoder._se_v1("").intern().equals(statusCode)
                || StringDecoder._se_v1("").intern().equals(statusCode)
                || StringDecoder._se_v1("").intern().equals(statusCode)
                || StringDecoder._se_v1("").intern().equals(statusCode)
                || StringDecoder._se_v1("").intern().equals(statusCode)
                || StringDecoder._se_v1("").intern().equals(statusCode);
            // settled orders already present as bills, and repeated orders, are not listed again
            if ((settled && billOrderIds.contains(orderId)) || exchangeOrders.containsKey(orderId)) {
                continue;
            }
            exchangeOrders.put(orderId, item);
            String resultCode = item.optString(StringDecoder._se_v1("").intern());
            // One result code flips the order: it gets a different type name and direction -1
            // instead of 1, which openPaymentRecordDetail and the card then read.
            boolean negativeAmount = StringDecoder._se_v1("").intern().equals(resultCode);
            String typeName = negativeAmount ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            String statusText = StringDecoder._se_v1("").intern().equals(statusCode)
                ? StringDecoder._se_v1("").intern()
                : GatPaymentMessageSummary.localizeStatus(typeName, statusCode);
            String amount = item.optString(StringDecoder._se_v1("").intern());
            int sign = negativeAmount ? -1 : 1;
            String timeKey = StringDecoder._se_v1("").intern();
            String time = paymentRecordTime(item, timeKey);
            PaymentRecord record = new PaymentRecord(orderId, StringDecoder._se_v1("").intern(), typeName, StringDecoder._se_v1("").intern(), amount, statusText, StringDecoder._se_v1("").intern(), sign, time);
            records.add(record);
            sortTimes.put(record, item.optLong(timeKey));
        }
        // Descending by time. Collections.sort is stable, so records with equal times stay in
        // input order, bills before orders.
        Collections.sort(records, (left, right) -> Long.compare(sortTimes.get(right), sortTimes.get(left)));
        exchangeRecords = records.toArray(new PaymentRecord[0]);
    }

    /**
     * Applies a home response: first the summary and the two switch flags, with their current
     * values as defaults, then the record lists. A response without the records object changes
     * only those first three. When a section is missing, its list falls back to an empty array on
     * the home page and to the built-in samples elsewhere.
     */
    private void applyPaymentHome(JSONObject data) {
        JSONObject summary = data.optJSONObject(StringDecoder._se_v1("").intern());
        paymentMessageSummary = GatPaymentMessageSummary.parse(summary);
        serviceStopped = data.optBoolean(StringDecoder._se_v1("").intern(), serviceStopped);
        noDisturb = data.optBoolean(StringDecoder._se_v1("").intern(), noDisturb);
        JSONObject records = data.optJSONObject(StringDecoder._se_v1("").intern());
        if (records == null) {
            return;
        }
        pointsOrderRecords = parsePaymentRecords(records.optJSONArray(StringDecoder._se_v1("").intern()), paymentHomeMode ? new PaymentRecord[0] : pointsOrderRecords());
        walletRecords = parsePaymentRecords(records.optJSONArray(StringDecoder._se_v1("").intern()), paymentHomeMode ? new PaymentRecord[0] : walletBillRecords());
        redPointsRecords = parsePaymentRecords(records.optJSONArray(StringDecoder._se_v1("").intern()), paymentHomeMode ? new PaymentRecord[0] : redPointsRecords());
        rechargeWithdrawRecords = parsePaymentRecords(records.optJSONArray(StringDecoder._se_v1("").intern()), paymentHomeMode ? new PaymentRecord[0] : rechargeWithdrawRecords());
        // On the home page the wallet and red points tabs are then rebuilt from paymentHomeRows,
        // which merges all four sections and splits them by the card flag. This replaces the
        // arrays parsed just above.
        if (paymentHomeMode) {
            walletRecords = parsePaymentRecords(paymentHomeRows(records, false), new PaymentRecord[0]);
            redPointsRecords = parsePaymentRecords(paymentHomeRows(records, true), new PaymentRecord[0]);
        }
        // The entry summary is tried first and the loaded one second. The first to map to a tab
        // wins, because the second call returns once the flag is set. The flag is set here in any
        // case, so later loads leave the tab alone even when neither summary matched.
        if (paymentHomeMode && !paymentInitialTabSelected) {
            selectInitialPaymentTab(entryPaymentSummary);
            selectInitialPaymentTab(paymentMessageSummary);
            paymentInitialTabSelected = true;
        }
    }

    /**
     * Date filter button: calendar icon in the middle and two stacked triangles on its right.
     */
    private FrameLayout billCalendarButton(Context context) {
        FrameLayout button = new FrameLayout(context);
        button.setBackground(roundRect(0xffefefef, p(9), 0xff438fc5));
        button.addView(cutImage(context, R.drawable.im_payment_bill_calendar_icon, ImageView.ScaleType.FIT_CENTER),
            LayoutHelper.createFrame(s(p(55)), s(p(61)), Gravity.CENTER));

        ImageView triangleUp = cutImage(context, R.drawable.im_payment_bill_calendar_triangle_up, ImageView.ScaleType.FIT_CENTER);
        button.addView(triangleUp,
            LayoutHelper.createFrame(s(p(21)), s(p(18)),
                Gravity.TOP | Gravity.LEFT, s(p(140)), s(p(16)), 0, 0));
        ImageView triangleDown = cutImage(context, R.drawable.im_payment_bill_calendar_triangle_down, ImageView.ScaleType.FIT_CENTER);
        button.addView(triangleDown,
            LayoutHelper.createFrame(s(p(21)), s(p(18)),
                Gravity.TOP | Gravity.LEFT, s(p(140)), s(p(40)), 0, 0));
        return button;
    }

    /**
     * Parses a 10-character date into a Calendar that keeps the current time of day. On a null, a
     * wrong length or a parse error, it returns now moved by defaultOffset days instead. The
     * dialog passes -30 for the start and 0 for the end, so with no filter it opens on the last 30
     * days.
     */
    private Calendar billCalendarFromDate(String date, int defaultOffset) {
        Calendar calendar = Calendar.getInstance();
        if (date != null && date.length() == 10) {
            try {
                calendar.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
                calendar.set(Calendar.MONTH, Integer.parseInt(date.substring(5, 7)) - 1);
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(8, 10)));
                return calendar;
            } catch (Exception ignored) {
            }
        }
        calendar.add(Calendar.DAY_OF_MONTH, defaultOffset);
        return calendar;
    }

    /**
     * Clear button of the filter bar, with the delete icon on the left and a blue caption;
     * addBillFilterBar attaches clearBillRecords to it.
     */
    private FrameLayout billClearButton(Context context) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setBackground(roundRect(0xfff8f8f8, p(9), 0xff7b7b7b));
        ImageView icon = cutImage(context, R.drawable.im_payment_delete_icon, ImageView.ScaleType.FIT_CENTER);
        button.addView(icon, LayoutHelper.createFrame(s(p(48)), s(p(48)),
            Gravity.LEFT | Gravity.CENTER_VERTICAL, s(p(13)), 0, 0, 0));
        TextView hint = text(context, StringDecoder._se_v1("").intern(), 12, 0xff0036b8, true);
        hint.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.addView(hint, LayoutHelper.createFrame(s(p(160)), ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.TOP | Gravity.LEFT, s(p(62)), 0, 0, 0));
        return button;
    }

    /**
     * Formats the three picker values with Locale.US, so the output does not depend on the device
     * locale; the result goes into billStartDate and billEndDate.
     */
    private String billDateFromSelector(BillDateSelector selector) {
        return String.format(Locale.US, StringDecoder._se_v1("").intern(),
            selector.yearPicker.getValue(),
            selector.monthPicker.getValue(),
            selector.dayPicker.getValue());
    }

    /**
     * Caption of the filter pill; mode 20 and any other value take the default caption.
     */
    private String billFilterLabel() {
        switch (billDetailMode) {
            case 21:
                return StringDecoder._se_v1("").intern();
            case 22:
                return StringDecoder._se_v1("").intern();
            case 23:
                return StringDecoder._se_v1("").intern();
            case 24:
                return StringDecoder._se_v1("").intern();
            case 25:
                return StringDecoder._se_v1("").intern();
            case 26:
                return StringDecoder._se_v1("").intern();
            case 27:
                return StringDecoder._se_v1("").intern();
            case 28:
                return StringDecoder._se_v1("").intern();
            default:
                return StringDecoder._se_v1("").intern();
        }
    }

    /**
     * Returns the number of days in a month counted from 1. The day is set to 1 before the year
     * and month, so a calendar sitting on the 31st cannot roll into the next month when the month
     * is set to a shorter one, which would report the next month's length.
     */
    private int billMaxDay(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * The value is clamped into [min, max] first. The wheel does not wrap, and blocking descendant
     * focus keeps the picker's inner text field from taking focus.
     */
    private NumberPicker billNumberPicker(Context context, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(Math.max(min, Math.min(max, value)));
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return picker;
    }

    /**
     * Rounded pill with a centered label and, when dot is set, a small mark 8 dp from the right
     * edge.
     */
    private FrameLayout billPill(Context context, String text, int color, int textColor, boolean dot) {
        FrameLayout pill = new FrameLayout(context);
        pill.setBackground(roundRect(color, p(9), 0xff438fc5));
        TextView label = text(context, text, 15, textColor, true);
        label.setGravity(Gravity.CENTER);
        pill.addView(label, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (dot) {
            TextView point = text(context, StringDecoder._se_v1("").intern(), 7, textColor, true);
            point.setGravity(Gravity.CENTER);
            pill.addView(point, LayoutHelper.createFrame(s(16), ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.TOP | Gravity.RIGHT, 0, 0, s(8), 0));
        }
        return pill;
    }

    /**
     * Order matters: the rows go first, then the dismiss layer over them, then the list on top, so
     * taps reach the list first and the layer catches the rest. The lower clear button is
     * considered only when at least one row is shown.
     */
    private void buildBillDetailPage(Context context) {
        addBillTopBar(context);
        addBillFilterBar(context);
        BillRow[] rows = billRowsForMode();
        addBillRows(context, rows);
        if (rows.length > 0) {
            addBillBottomClearButtonIfNeeded(context);
        }
        if (billFilterDropdownVisible) {
            addBillDropdownDismissLayer(context);
            addBillFilterDropdown(context);
        }
    }

    /**
     * Draws up to two cards of pointsOrderRecords() at source y 313 and 703, then the delete hint
     * and the bill button.
     */
    private void buildDefaultState(Context context) {
        PaymentRecord[] records = pointsOrderRecords();
        int[] tops = new int[] { 313, 703 };
        for (int i = 0; i < records.length && i < tops.length; i++) {
            addRecordCard(context, tops[i], records[i]);
        }
        addDeleteHint(context);
        addMyBillButton(context);
    }

    /**
     * State 1 shows wallet records, 2 red points, and any other state the recharge and withdraw
     * list. State 2 has four card slots and the others five, so extra records are not drawn, and
     * only state 2 adds the centered note at source y 1848.
     */
    private void buildListState(Context context) {
        PaymentRecord[] records = currentState == 1 ? walletBillRecords() : currentState == 2 ? redPointsRecords() : rechargeWithdrawRecords();
        int[] tops = currentState == 2 ? new int[] { 315, 692, 1083, 1487 } : new int[] { 315, 692, 1083, 1488, 1878 };
        for (int i = 0; i < records.length && i < tops.length; i++) {
            addRecordCard(context, tops[i], records[i]);
        }
        if (currentState == 2) {
            TextView empty = text(context, StringDecoder.decodeString("").intern(), 12, 0xff414141, false);
            empty.setGravity(Gravity.CENTER);
            addSourceRect(content, empty, 0, 1848, 1125, 70);
        }
        addMyBillButton(context);
    }

    /**
     * Returns loadedBillRows when they belong to the current type. Otherwise it returns built-in
     * sample rows: three for most modes, two for modes 25 and 26 and one for 28. setInitialMode
     * and switchBillFilter store an empty array with the matching type, so a fresh page shows the
     * empty message until its request returns. The samples appear only when loadedBillRows is null
     * or the types differ.
     */
    private BillRow[] billRowsForMode() {
        String billType = billTypeForMode();
        // Rows already loaded for the same bill type are reused.
        if (loadedBillRows != null && billType.equals(loadedBillType)) {
            return loadedBillRows;
        }
        String time = StringDecoder.decodeString("").intern();
        switch (billDetailMode) {
            case 21:
                return repeatedRows(StringDecoder.decodeString("").intern(), R.drawable.im_payment_recharge_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 3);
            case 22:
                return repeatedRows(StringDecoder.decodeString("").intern(), R.drawable.im_payment_withdraw_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 3);
            case 26:
                return new BillRow[] {
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_transfer_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()),
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_transfer_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern())
                };
            case 24:
                return repeatedRows(StringDecoder.decodeString("").intern(), R.drawable.im_payment_wallet_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 3);
            case 28:
                return repeatedRows(StringDecoder.decodeString("").intern(), R.drawable.im_payment_exchange_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 1);
            case 27:
                return new BillRow[] {
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_red_packet_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()),
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_red_packet_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()),
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_red_packet_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern())
                };
            case 25:
                return new BillRow[] {
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_ycb_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()),
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_ycb_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern())
                };
            case 23:
                return repeatedRows(StringDecoder.decodeString("").intern(), R.drawable.im_payment_platform_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), 3);
            default:
                return new BillRow[] {
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_recharge_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()),
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_withdraw_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()),
                        new BillRow(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), R.drawable.im_payment_platform_icon, StringDecoder.decodeString("").intern(), time, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern())
                };
        }
    }

    /**
     * Request type for the current mode; mode 20, -1 and any other value take the default type.
     * loadBillRows sends it, and billRowsForMode compares it with loadedBillType.
     */
    private String billTypeForMode() {
        switch (billDetailMode) {
            case 21:
                return StringDecoder.decodeString("").intern();
            case 22:
                return StringDecoder.decodeString("").intern();
            case 23:
                return StringDecoder.decodeString("").intern();
            case 24:
                return StringDecoder.decodeString("").intern();
            case 25:
                return StringDecoder.decodeString("").intern();
            case 26:
                return StringDecoder.decodeString("").intern();
            case 27:
                return StringDecoder.decodeString("").intern();
            case 28:
                return StringDecoder.decodeString("").intern();
            default:
                return StringDecoder.decodeString("").intern();
        }
    }

    /**
     * Home page: three tabs for states 1, 4 and 2 at source x 75, 432 and 789, each 262 px wide,
     * below the header. The record list scrolls between contentY + 146 and a 148 px bar at the
     * bottom that holds the bill button.
     */
    private void buildPaymentHome(Context ctx) {
        int contentY = paymentHeaderTopPx() + paymentHomeHeaderHeightPx();
        int[] tabStates = new int[] { 1, 4, 2 };
        String[] labels = {
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()
        };
        for (int i = 0; i < tabStates.length; i++) {
            int state = tabStates[i];
            boolean active = currentState == state;
            TextView tab = text(ctx, labels[i], 16, active ? 0xFFFFFFFF : 0xFF0067AB, true);
            tab.setGravity(Gravity.CENTER);
            tab.setBackgroundResource(active
                    ? R.drawable.im_payment_home_tab_selected
                    : R.drawable.im_payment_home_tab_normal);
            tab.setPadding(0, 0, 0, 0);
            tab.setSingleLine(true);
            tab.setSelected(active);
            tab.setOnClickListener(v -> switchState(ctx, state));
            addSourceRect(content, tab, 75 + i * 357, contentY + 25, 262f, 89f);
        }

        // The exchange tab has its own records, error and loaded flag; the other two tabs share
        // the home ones.
        boolean isExchange = currentState == 4;
        PaymentRecord[] records = isExchange ? exchangeRecords
                : (currentState == 1 ? walletRecords : redPointsRecords);
        String error = isExchange ? exchangeError : paymentHomeError;
        boolean loaded = isExchange ? exchangeLoaded : paymentHomeLoaded;

        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        content.addView(scroll, LayoutHelper.createFrame(-1, -1f, Gravity.TOP,
                0f,
                s(p(contentY + 146)),
                0f,
                s(p(148f))));
        FrameLayout list = new FrameLayout(ctx);
        scroll.addView(list, LayoutHelper.createScroll(-1, -2, Gravity.TOP));

        int y = 0;
        // With no records, the message is chosen in this order: the error with a suffix, then the
        // loading text while not loaded, then the empty text.
        if (records.length == 0) {
            String emptyText;
            if (!TextUtils.isEmpty(error)) {
                emptyText = GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern())
                        + StringDecoder._se_v1("").intern();
            } else if (!loaded) {
                emptyText = StringDecoder._se_v1("").intern();
            } else {
                emptyText = StringDecoder._se_v1("").intern();
            }
            TextView empty = text(ctx, emptyText, 14, 0xFF666666, false);
            empty.setGravity(Gravity.CENTER);
            // Tapping the message retries. On the exchange tab this calls loadExchangeBills, which
            // returns while a load runs. The other tabs, unless a home load is already running,
            // clear the loaded flag and error, start loadPaymentHome and rebuild at once to show
            // the loading state.
            empty.setOnClickListener(v -> {
                if (isExchange) {
                    loadExchangeBills(ctx);
                } else if (!paymentHomeLoading) {
                    paymentHomeLoaded = false;
                    paymentHomeError = "";
                    loadPaymentHome(ctx);
                    rebuild(ctx);
                }
            });
            addSourceRect(list, empty, 27f, 0, 1069f, 240f);
        } else {
            // When there are records and an error, an 80 px retry line goes above them and the
            // cards move down by 90 px.
            if (!TextUtils.isEmpty(error)) {
                TextView retry = text(ctx, StringDecoder._se_v1("").intern(), 12, 0xFF666666, false);
                retry.setOnClickListener(v -> {
                    if (isExchange) {
                        loadExchangeBills(ctx);
                    } else {
                        loadPaymentHome(ctx);
                    }
                });
                addSourceRect(list, retry, 27f, 0, 1069f, 80f);
                y += 90;
            }
            for (PaymentRecord record : records) {
                addRecordCard(ctx, list, y, record);
                // Cards are 356 px high, so a 380 px step leaves 24 px between them.
                y += 380;
            }
        }

        FrameLayout myBill = new FrameLayout(ctx);
        content.addView(myBill, LayoutHelper.createFrame(-1,
                s(p(148f)), Gravity.BOTTOM));
        addMyBillButton(ctx, myBill, 24);
    }

    /**
     * Draws the fixed preview for initialMode. If no spec exists for that mode, the preview is
     * switched off and rebuild draws the normal page instead. Slices with one particular role are
     * skipped, texts go through addStrictTextRect, and the tap zones are added last so they stay
     * on top.
     */
    private void buildStrictHandoffPage(Context ctx) {
        GatPaymentHandoffData.StateSpec state = GatPaymentHandoffData.forMode(initialMode);
        if (state == null) {
            strictHandoffPreview = false;
            rebuild(ctx);
            return;
        }

        for (GatPaymentHandoffData.SliceSpec slice : state.slices) {
            if (StringDecoder._se_v1("").intern().equals(slice.role)) {
                continue;
            }
            ImageView image = cutImage(ctx, slice.resId, ImageView.ScaleType.FIT_XY);
            addSourceRect(content, image, slice.xPx, slice.yPx, slice.wPx, slice.hPx);
        }
        for (GatPaymentHandoffData.TextSpec textSpec : state.texts) {
            TextView tv = text(ctx, textSpec.value, textSpec.sizeSp, textSpec.color, textSpec.bold);
            tv.setGravity(textSpec.gravity);
            tv.setSingleLine(true);
            tv.setIncludeFontPadding(false);
            addStrictTextRect(content, tv, textSpec);
        }
        addStrictPreviewHotZones(ctx, state);
    }

    /**
     * Header for the normal pages. lightMode draws the gradient from the screen top to the header
     * bottom; otherwise it draws white bands with grey 3 px lines at the header's top and bottom
     * edges. Back arrow, title and menu dots are then placed per mode, and on the home page their
     * touch zones are stretched up to the safe top.
     */
    private void buildTopBar(Context ctx, boolean lightMode) {
        int top = paymentHeaderTopPx();
        int headerH = paymentHomeMode ? paymentHomeHeaderHeightPx()
                : (lightMode ? 168 : 170);
        // statusExtraY lifts the home icons and title. The icons rise by statusExtraY * 3 source
        // px, 24 px in light mode, and the title by px(statusExtraY), which is the same 8 dp
        // before scaling.
        int statusExtraY = paymentHomeMode ? (lightMode ? 8 : 4) : 0;
        if (lightMode) {
            ImageView header = cutImage(ctx, R.drawable.im_payment_header_gradient, ImageView.ScaleType.FIT_XY);
            addSourceRect(content, header, 0, 0, 1125, top + headerH);
        } else {
            View topBg = new View(ctx);
            topBg.setBackgroundColor(0xFFFFFFFF);
            addSourceRect(content, topBg, 0, 0, 1125, top);
            View headerBg = new View(ctx);
            headerBg.setBackgroundColor(0xFFFFFFFF);
            addSourceRect(content, headerBg, 0, top, 1125, headerH);
            addSourceDivider(ctx, top, 0xFF777777);
            addSourceDivider(ctx, top + headerH - 3, 0xFF8A8A8A);
        }

        int backY = lightMode ? top + 50 : top + 58;
        if (paymentHomeMode) {
            // Centers the 52 px arrow in the header: with top 113 and headerH 141, light mode
            // gives 113 + 44 - 24 = 133.
            backY = top + (headerH - 52) / 2 - statusExtraY * 3;
        }
        ImageView back = cutImage(ctx, lightMode ? R.drawable.im_payment_back_light : R.drawable.im_payment_arrow_right,
                ImageView.ScaleType.FIT_CENTER);
        if (!lightMode) {
            // Without the light arrow asset, the right-pointing arrow is rotated to point back.
            back.setRotation(180f);
        }
        addSourceRect(content, back, 52, backY, 42, 52);
        View backTouch = new View(ctx);
        backTouch.setClickable(true);
        backTouch.setContentDescription(StringDecoder._se_v1("").intern());
        backTouch.setOnClickListener(v -> finishFragment());
        // The back touch zone is 150 px wide and covers the whole header height, much larger than
        // the arrow itself.
        addSourceRect(content, backTouch, 0, top, 150, headerH);
        if (paymentHomeMode) {
            extendHeaderHitAreaToSafeTop(backTouch);
        }

        int titleSize = lightMode ? 20 : 16;
        int titleColor = lightMode ? 0xFFFFFFFF : 0xFF000000;
        TextView title = text(ctx, StringDecoder._se_v1("").intern(), titleSize, titleColor, true);
        title.setGravity(Gravity.CENTER);
        if (lightMode) {
            title.setShadowLayer(px(2), 0, px(1), 0x99000000);
        }
        if (paymentHomeMode) {
            // At the 72 px minimum header height, light mode lifts the title by 2 dp more.
            title.setTranslationY(-px(statusExtraY + (lightMode && headerH == 72 ? 2 : 0)));
        }
        addSourceRect(content, title, 0, top, 1125, headerH);
        if (paymentHomeMode && lightMode) {
            title.setIncludeFontPadding(true);
            // Grow the title to its measured height while keeping it vertically centered.
            title.measure(View.MeasureSpec.makeMeasureSpec(AndroidUtilities.displaySize.x,
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            FrameLayout.LayoutParams titleParams =
                    (FrameLayout.LayoutParams) title.getLayoutParams();
            // If the title box is 47 px and the measured text plus px(4) comes to 61 px, the
            // height becomes 61 and topMargin drops by 7.
            int desiredHeight = Math.max(titleParams.height,
                    title.getMeasuredHeight() + px(4));
            titleParams.topMargin -= (desiredHeight - titleParams.height) / 2;
            titleParams.height = desiredHeight;
        }

        int menuY = lightMode ? top + 76 : top + 84;
        if (paymentHomeMode) {
            // Centers the 16 px dots: with top 113 and headerH 141, (141 - 16) / 2 = 62, and
            // subtracting 24 in light mode puts them at y 151.
            menuY = top + (headerH - 16) / 2 - statusExtraY * 3;
        }
        int dotColor = lightMode ? 0xFFFFFFFF : 0xFF000000;
        addHeaderDot(ctx, 985, menuY, dotColor);
        addHeaderDot(ctx, 1007, menuY, dotColor);
        addHeaderDot(ctx, 1028, menuY, dotColor);

        View menuTouch = new View(ctx);
        menuTouch.setClickable(true);
        menuTouch.setContentDescription(StringDecoder._se_v1("").intern());
        menuTouch.setOnClickListener(v -> setMenuVisible(ctx, !menuVisible));
        // The menu zone spans source x 930 to 1105 over the header height and toggles the overlay.
        addSourceRect(content, menuTouch, 930, top, 175, headerH);
        if (paymentHomeMode) {
            extendHeaderHitAreaToSafeTop(menuTouch);
        }
    }

    /**
     * Draws the pointer, the panel and three rows into menuOverlay. On the home page everything
     * moves by the header bottom minus 274, which is -20 px with the header ending at 254; when
     * the safe top pushes the header bottom down, the menu moves with it.
     */
    private void buildTopMenu(Context ctx) {
        int menuTop = paymentHomeMode
                ? paymentHeaderTopPx() + paymentHomeHeaderHeightPx() - 274
                : 0;
        ImageView pointer = cutImage(ctx, R.drawable.im_payment_menu_pointer, ImageView.ScaleType.FIT_XY);
        addSourceRect(menuOverlay, pointer, 981, 313 + menuTop, 53, 46);
        ImageView panel = cutImage(ctx, R.drawable.im_payment_menu_panel, ImageView.ScaleType.FIT_XY);
        addSourceRect(menuOverlay, panel, 587, 354 + menuTop, 490, 378);

        // Each switch row flips one flag and sends both, with the other one unchanged.
        addMenuRow(ctx, 600, 381 + menuTop, StringDecoder._se_v1("").intern(), serviceStopped, true,
                () -> saveServiceSettings(ctx, !serviceStopped, noDisturb));
        addMenuRow(ctx, 600, 494 + menuTop, StringDecoder._se_v1("").intern(), noDisturb, true,
                () -> saveServiceSettings(ctx, serviceStopped, !noDisturb));
        // The third row has no switch and starts the clear flow.
        addMenuRow(ctx, 600, 606 + menuTop, StringDecoder._se_v1("").intern(), false, false,
                () -> clearPaymentRecords(ctx));
    }

    /**
     * Returns the bill's cancellation reason only when its reason key is one of the
     * recognized keys; otherwise returns an empty string.
     */
    static String cancellationReason(JSONObject bill) {
        if (bill == null) {
            return "";
        }
        // The reason must be a JSON string, not a number or null. The reason key is read from one
        // field, falling back to another, then trimmed and lower-cased with Locale.ROOT before it
        // is compared, so surrounding spaces or upper case still match.
        String reasonField = StringDecoder._se_v1("").intern();
        if (!(bill.opt(reasonField) instanceof String)) {
            return "";
        }
        String fallbackKey = bill.optString(StringDecoder._se_v1("").intern(), "");
        String stableKey = bill.optString(StringDecoder._se_v1("").intern(),
                fallbackKey).trim().toLowerCase(Locale.ROOT);
        if (StringDecoder._se_v1("").intern().equals(stableKey)
                || StringDecoder._se_v1("").intern().equals(stableKey)
                || StringDecoder._se_v1("").intern().equals(stableKey)
                || StringDecoder._se_v1("").intern().equals(stableKey)) {
            return bill.optString(reasonField, "").trim();
        }
        return "";
    }

    /**
     * Hands recordClearController.show a callback that resets local state. It drops cached bill
     * rows, cancels running exchange loads, keeps only exchange records of one type, and requests
     * the home data again, plus the exchange bills on the exchange tab.
     */
    private void clearPaymentRecords(Context ctx) {
        recordClearController.show(ctx, StringDecoder._se_v1("").intern(), paymentHomeQa, () -> {
            loadedBillRows = null;
            invalidateExchangeBills();
            List<PaymentRecord> keptExchangeRecords = new ArrayList<>();
            for (PaymentRecord record : exchangeRecords) {
                if (StringDecoder._se_v1("").intern().equals(record.type)) {
                    keptExchangeRecords.add(record);
                }
            }
            exchangeRecords = keptExchangeRecords.toArray(new PaymentRecord[0]);
            // paymentHomeLoaded must be cleared first, or loadPaymentHome would return without a
            // request.
            paymentHomeLoaded = false;
            menuVisible = false;
            loadPaymentHome(ctx);
            if (currentState == 4) {
                loadExchangeBills(ctx);
            }
        });
    }

    /**
     * The callback empties the rows, shows the empty page, then reloads the current type.
     */
    private void clearBillRecords(Context ctx) {
        recordClearController.show(ctx, StringDecoder._se_v1("").intern(), paymentHomeQa, () -> {
            loadedBillRows = new BillRow[0];
            rebuild(ctx);
            loadBillRows(ctx, billTypeForMode(), true, null);
        });
    }

    /**
     * Does nothing without an attached activity or an action. onConfirm runs from the positive
     * button; the negative button just closes the dialog.
     */
    private void confirmRecordDeletion(String title, String message, Runnable onConfirm) {
        if (getParentActivity() == null || onConfirm == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> onConfirm.run());
        showDialog(builder.create());
    }

    private ImageView cutImage(Context ctx, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(ctx);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * Deletes one bill row, using billRecordsLoading as its lock, so it also waits while
     * loadBillRows runs; the reply releases the lock. On failure it shows a modal, and on success
     * it removes the row by id and rebuilds.
     */
    private void deleteBillRecord(Context ctx, BillRow row) {
        if (billRecordsLoading || row == null || TextUtils.isEmpty(row.recordId)) {
            return;
        }
        billRecordsLoading = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), row.recordId);
            params.put(StringDecoder._se_v1("").intern(), row.type);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (ok, error, response) -> {
            billRecordsLoading = false;
            if (!ok) {
                // The server message is shown when present, otherwise a default text.
                String message = error != null && error.length() > 0
                        ? GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern())
                        : StringDecoder._se_v1("").intern();
                showModal(StringDecoder._se_v1("").intern(), message);
                return;
            }
            List<BillRow> keptRows = new ArrayList<>();
            // Rows are read at reply time, so rows that arrived meanwhile are filtered too; a null
            // array leaves an empty list.
            BillRow[] currentRows = loadedBillRows;
            if (currentRows != null) {
                for (BillRow existing : currentRows) {
                    if (!TextUtils.equals(existing.recordId, row.recordId)) {
                        keptRows.add(existing);
                    }
                }
            }
            loadedBillRows = keptRows.toArray(new BillRow[0]);
            rebuild(ctx);
        });
    }

    /**
     * Deletes a home record in two requests, a check and then the deletion, holding
     * paymentRecordDeleting across both. It refuses under paymentHomeQa, for a null record, while
     * a deletion or home load runs, and after finish. A page belonging to an account other than
     * the selected one gets a modal instead.
     */
    private void deletePaymentRecord(Context context, PaymentRecord record) {
        if (paymentHomeQa || record == null || paymentRecordDeleting || paymentHomeLoading || isFinished) return;
        if (currentAccount != UserConfig.selectedAccount) {
            showModal(StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern());
            return;
        }
        // split with limit 2 stops at the first separator, so parts[1] keeps any later separators;
        // an id without a separator, or with nothing after it, is refused.
        String[] parts = record.recordId.split(StringDecoder.decodeString("").intern(), 2);
        if (parts.length != 2 || TextUtils.isEmpty(parts[1])) {
            showModal(StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern());
            return;
        }
        String idAccount = StringDecoder.decodeString("").intern();
        String idRed = StringDecoder.decodeString("").intern();
        String idSubstitute = StringDecoder.decodeString("").intern();
        String idSubstituteBuy = StringDecoder.decodeString("").intern();
        String recordType;
        // Only five prefixes are accepted. The type expected back in the replies is a fixed type
        // for idSubstituteBuy, idRed for idSubstitute, and the prefix itself otherwise.
        if (idAccount.equals(parts[0]) || StringDecoder.decodeString("").intern().equals(parts[0])
                || idSubstitute.equals(parts[0]) || idRed.equals(parts[0])
                || idSubstituteBuy.equals(parts[0])) {
            recordType = idSubstituteBuy.equals(parts[0])
                    ? StringDecoder.decodeString("").intern()
                    : idSubstitute.equals(parts[0]) ? idRed : parts[0];
        } else {
            showModal(StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern());
            return;
        }
        paymentRecordDeleting = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder.decodeString("").intern(), record.recordId);
            params.put(StringDecoder.decodeString("").intern(), record.type);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), params, (ok, message, response) -> {
            // A reply after finish or an account switch only frees the lock.
            if (isFinished || currentAccount != UserConfig.selectedAccount) {
                paymentRecordDeleting = false;
                return;
            }
            // The check passes only when the reply carries a true flag, one fixed value, the
            // expected type, the id part after the separator, a positive int field and a positive
            // long field.
            if (!ok || response == null || !Boolean.TRUE.equals(response.opt(StringDecoder.decodeString("").intern())) || !StringDecoder.decodeString("").intern().equals(response.optString(StringDecoder.decodeString("").intern()))
                    || !recordType.equals(response.optString(StringDecoder.decodeString("").intern()))
                    || !parts[1].equals(response.optString(StringDecoder.decodeString("").intern()))
                    || response.optInt(StringDecoder.decodeString("").intern()) <= 0
                    || response.optLong(StringDecoder.decodeString("").intern()) <= 0) {
                paymentRecordDeleting = false;
                // When the request succeeded but the reply failed the checks, or no message came
                // back, a fixed text is shown instead of the server message.
                String error = ok || TextUtils.isEmpty(message)
                        ? StringDecoder.decodeString("").intern()
                        : GatUserMessage.forDisplay(message,
                                StringDecoder.decodeString("").intern());
                showModal(StringDecoder.decodeString("").intern(),
                        error);
                return;
            }
            // Second step: perform the deletion after the check succeeded.
            protocolRepository.invokeBizRaw(
                    StringDecoder.decodeString("").intern(),
                    params, (singleCallOk, serverTime, deletedRecord) -> {
                // The lock is released first, so every outcome of the second step frees it.
                paymentRecordDeleting = false;
                if (isFinished || currentAccount != UserConfig.selectedAccount) {
                    return;
                }
                // The deletion reply must carry a true flag, the full record id, the expected type
                // and a positive long field.
                if (!singleCallOk || deletedRecord == null
                        || !Boolean.TRUE.equals(deletedRecord.opt(StringDecoder.decodeString("").intern()))
                        || !record.recordId.equals(deletedRecord.optString(StringDecoder.decodeString("").intern()))
                        || !recordType.equals(deletedRecord.optString(StringDecoder.decodeString("").intern()))
                        || deletedRecord.optLong(StringDecoder.decodeString("").intern()) <= 0) {
                    showModal(StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern());
                    return;
                }
                // The record is removed from every list and the page redrawn before the reload, so
                // it disappears at once; clearing paymentHomeLoaded makes loadPaymentHome send a
                // real request.
                removePaymentRecord(record.recordId);
                invalidateExchangeBills();
                rebuild(context);
                paymentHomeLoaded = false;
                loadPaymentHome(context);
                if (currentState == 4) loadExchangeBills(context);
            });
        });
    }

    /**
     * Small detail button: a background image, the label, and an arrow at 53 dp.
     */
    private FrameLayout detailButton(Context context, String label) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.addView(cutImage(context, R.drawable.im_payment_detail_button_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView textView = text(context, label, 12, Color.BLACK, false);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        button.addView(textView, LayoutHelper.createFrame(s(51), -1, Gravity.LEFT | Gravity.TOP, s(4), 0, 0, 0));
        button.addView(cutImage(context, R.drawable.im_payment_arrow_right, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(10), s(12), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(53), 0, 0, 0));
        return button;
    }

    /**
     * Checks the next-page offset of an exchange reply. It returns -1 at the end, the next offset
     * to request, or null to fail the whole load. Null comes back when more than 50 items arrived,
     * the offset is not a string or does not match the pattern, or a non-empty offset follows an
     * empty page. A numeric offset must equal requestedOffset + requestedLimit, so after 50 items
     * from offset 100 only 150 is accepted.
     */
    private static Integer exchangeNextOffset(JSONObject response, int requestedOffset, int requestedLimit) {
        if (requestedLimit > 50) return null;
        Object raw = response.opt(StringDecoder.decodeString("").intern());
        if (!(raw instanceof String)) return null;
        String value = (String) raw;
        // An empty offset marks the end of the list.
        if (value.isEmpty()) return -1;
        if (!value.matches(StringDecoder.decodeString("").intern()) || requestedLimit == 0) return null;
        try {
            int parsed = Integer.parseInt(value);
            // The sum is done in long, so an offset near Integer.MAX_VALUE cannot wrap around and
            // match by accident.
            return parsed == (long) requestedOffset + requestedLimit ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * A page reply is used only while its generation is current, the page is open, and both the
     * account slot and the user id are unchanged.
     */
    private boolean exchangeRequestCurrent(int generation, long userId) {
        return generation == exchangeGeneration && !isFinished
                && currentAccount == UserConfig.selectedAccount
                && userId == getUserConfig().getClientUserId();
    }

    /**
     * Moves the view's top margin up to the safe top and adds the difference to its height, so its
     * bottom edge stays put. Top 120 px with height 141 and a safe top of 80 becomes top 80 with
     * height 181.
     */
    private void extendHeaderHitAreaToSafeTop(View header) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) header.getLayoutParams();
        params.height += params.topMargin - paymentSafeTopPx;
        params.topMargin = paymentSafeTopPx;
    }

    /**
     * Bumping the generation here makes the replies and timeout of the save just ended ignore
     * anything that arrives later.
     */
    private void finishSavingServiceSettings() {
        serviceSettingsGeneration++;
        serviceSettingsSaving = false;
        if (serviceSettingsTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(serviceSettingsTimeout);
            serviceSettingsTimeout = null;
        }
    }

    /**
     * Returns the last record, or null when there are none.
     */
    private PaymentRecord firstDeletablePointOrderRecord() {
        PaymentRecord[] records = pointsOrderRecords();
        return records.length == 0 ? null : records[records.length - 1];
    }

    /**
     * Trims the amount and replaces the full-width yen sign with the normal one. On the home page,
     * amounts of other types that match the pattern get a prefix after any leading sign. After
     * that, an amount starting with either of two signs gets a fixed string inserted after its
     * first character.
     */
    private String formatPaymentAmount(PaymentRecord record) {
        String amount = record.amount == null ? ""
                : record.amount.trim().replace('￥', '¥');
        if (paymentHomeMode && !StringDecoder.decodeString("").intern().equals(record.type)
                && amount.matches(StringDecoder.decodeString("").intern())) {
            boolean hasSign = amount.startsWith(StringDecoder.decodeString("").intern())
                    || amount.startsWith(StringDecoder.decodeString("").intern());
            String prefix = hasSign ? amount.substring(0, 1) + StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern();
            amount = prefix + (hasSign ? amount.substring(1) : amount);
        }
        if (amount.startsWith(StringDecoder.decodeString("").intern()) || amount.startsWith(StringDecoder.decodeString("").intern())) {
            return amount.substring(0, 1) + StringDecoder.decodeString("").intern() + amount.substring(1);
        }
        return amount;
    }

    /**
     * A reply is complete when its data object holds all four arrays, even empty ones;
     * loadPaymentHome and the settings refresh apply nothing otherwise.
     */
    private static boolean hasCompletePaymentSections(JSONObject response) {
        JSONObject data = response == null ? null : response.optJSONObject(StringDecoder.decodeString("").intern());
        return data != null
                && data.optJSONArray(StringDecoder.decodeString("").intern()) != null
                && data.optJSONArray(StringDecoder.decodeString("").intern()) != null
                && data.optJSONArray(StringDecoder.decodeString("").intern()) != null
                && data.optJSONArray(StringDecoder.decodeString("").intern()) != null;
    }

    /**
     * Picks the row icon for a key. A null key is treated as an empty one, and any key not listed
     * gets the recharge icon.
     */
    private int iconForKey(String iconKey) {
        if (iconKey == null) {
            iconKey = "";
        }
        // Keys are matched by hash first, then by the decoded key.
        int index;
        switch (iconKey.hashCode()) {
            case -982754077: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 8 : -1; break;
            case -940242166: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 0 : -1; break;
            case -806191449: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 12 : -1; break;
            case -795192327: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 2 : -1; break;
            case -331730640: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 4 : -1; break;
            case -37678749: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 10 : -1; break;
            case 119448: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 3 : -1; break;
            case 3529462: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 9 : -1; break;
            case 106069776: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 7 : -1; break;
            case 1102969846: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 6 : -1; break;
            case 1280882667: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 5 : -1; break;
            case 1874684019: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 1 : -1; break;
            case 1989774883: index = iconKey.equals(StringDecoder.decodeString("").intern()) ? 11 : -1; break;
            default: index = -1; break;
        }
        // Indexes 3 and 4 share one icon, as do 9 and 10, while 7 and 11 both give the exchange
        // icon.
        switch (index) {
            case 0: return R.drawable.im_payment_withdraw_icon;
            case 1: return R.drawable.im_payment_platform_icon;
            case 2: return R.drawable.im_payment_wallet_icon;
            case 3:
            case 4: return R.drawable.im_payment_ycb_icon;
            case 5: return R.drawable.im_payment_transfer_icon;
            case 6: return R.drawable.im_payment_red_packet_icon;
            case 7: return R.drawable.im_payment_exchange_icon;
            case 8: return R.drawable.im_payment_points_icon;
            case 9:
            case 10: return R.drawable.im_payment_shop_icon;
            case 11: return R.drawable.im_payment_exchange_icon;
            default: return R.drawable.im_payment_recharge_icon;
        }
    }

    /**
     * Cancels the running exchange load. After the bump its replies fail exchangeRequestCurrent,
     * and both flags are cleared so the next loadExchangeBills starts over.
     */
    private void invalidateExchangeBills() {
        exchangeGeneration++;
        exchangeLoading = false;
        exchangeLoaded = false;
        AndroidUtilities.cancelRunOnUIThread(exchangeTimeout);
        exchangeTimeout = null;
    }

    /**
     * Requests the first page of up to 20 rows for a type, with the date filter when set. Only a
     * call with loadMore false may reuse rows already loaded for the same type; every caller here
     * passes true, so each call sends a request. A failed reply leaves the rows as they were and
     * shows no message.
     */
    private void loadBillRows(Context context, String type, boolean loadMore, Runnable onApplied) {
        if (!loadMore && type.equals(loadedBillType) && loadedBillRows != null) {
            if (onApplied != null) onApplied.run();
            return;
        }
        billRecordsLoading = true;
        final int generation = ++billRowsRequestGeneration;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder.decodeString("").intern(), type);
            params.put(StringDecoder.decodeString("").intern(), "");
            params.put(StringDecoder.decodeString("").intern(), 20);
            if (billStartDate.length() > 0) params.put(StringDecoder.decodeString("").intern(), billStartDate);
            if (billEndDate.length() > 0) params.put(StringDecoder.decodeString("").intern(), billEndDate);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), params, (ok, message, response) -> {
            // A newer request has replaced this one.
            if (generation != billRowsRequestGeneration) {
                // A superseded reply still runs onApplied but leaves billRecordsLoading set, since
                // the newer request clears it.
                if (onApplied != null) onApplied.run();
                return;
            }
            billRecordsLoading = false;
            if (ok && response != null) {
                loadedBillType = type;
                // The current rows are the fallback, so a field missing from a new row keeps the
                // value at the same index.
                loadedBillRows = parseBillRows(response.optJSONArray(StringDecoder.decodeString("").intern()), loadedBillRows);
                if (content != null && fragmentView != null) rebuild(context);
            }
            if (onApplied != null) onApplied.run();
        });
    }

    /**
     * Fetches one exchange bill type page by page, 50 items per page, appending to records. It
     * calls ready once, with an empty string on success or with an error text. Each page is
     * requested only after the previous reply is checked, and after 100 pages, 5,000 items, it
     * stops with an error.
     */
    private void loadExchangeBillPage(String type, int offset, int generation, long clientUserId,
            JSONArray records, HashSet<String> ids, int page, Utilities.Callback<String> ready) {
        if (page >= 100) {
            ready.run(StringDecoder._se_v1("").intern());
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder._se_v1("").intern(), type)
                    .put(StringDecoder._se_v1("").intern(), offset)
                    .put(StringDecoder._se_v1("").intern(), 50);
        } catch (Exception error) {
            // The request is built from fixed keys and values, so a JSON error here is raised as
            // an IllegalStateException instead of being reported.
            throw new IllegalStateException(error);
        }
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), request, (ok, message, body) -> {
            // A stale reply stops the chain without calling ready, so loadExchangeBills never
            // counts it.
            if (!exchangeRequestCurrent(generation, clientUserId)) {
                return;
            }
            JSONArray items = body == null ? null : body.optJSONArray(StringDecoder._se_v1("").intern());
            if (!ok || items == null) {
                String error;
                if (TextUtils.isEmpty(message)) {
                    error = StringDecoder._se_v1("").intern();
                } else if (StringDecoder._se_v1("").intern().equals(message)) {
                    error = StringDecoder._se_v1("").intern();
                } else {
                    error = message;
                }
                ready.run(error);
                return;
            }
            // items.length() is passed as the limit, so exchangeNextOffset checks the count
            // actually returned.
            Integer next = exchangeNextOffset(body, offset, items.length());
            if (next == null) {
                ready.run(StringDecoder._se_v1("").intern());
                return;
            }
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                String idKey = StringDecoder._se_v1("").intern();
                // every bill needs a non-empty, not yet seen id
                if (item == null || !(item.opt(idKey) instanceof String)
                        || TextUtils.isEmpty(item.optString(idKey)) || !ids.add(item.optString(idKey))) {
                    // One bad item fails the whole type. The id set is shared by all pages of this
                    // chain, so a repeat on a later page fails too.
                    ready.run(StringDecoder._se_v1("").intern());
                    return;
                }
                records.put(item);
            }
            // A non-negative offset continues the chain with page + 1; -1 ends it successfully.
            if (next >= 0) {
                loadExchangeBillPage(type, next, generation, clientUserId, records, ids, page + 1, ready);
            } else {
                ready.run("");
            }
        });
    }

    /**
     * Reads the ledger the same way as loadExchangeBillPage, except that offset 0 is sent as an
     * empty string and later offsets as decimal text. The reply must also carry the expected type
     * and a positive long field.
     */
    private void loadExchangeLedgerPage(int offset, int generation, long clientUserId,
            JSONArray records, HashSet<String> ids, int page, Utilities.Callback<String> ready) {
        if (page >= 100) {
            ready.run(StringDecoder._se_v1("").intern());
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                    .put(StringDecoder._se_v1("").intern(), offset == 0 ? "" : String.valueOf(offset))
                    .put(StringDecoder._se_v1("").intern(), 50);
        } catch (Exception error) {
            ready.run(StringDecoder._se_v1("").intern());
            return;
        }
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), request, (ok, message, body) -> {
            if (!exchangeRequestCurrent(generation, clientUserId)) {
                return;
            }
            JSONArray items = body == null ? null : body.optJSONArray(StringDecoder._se_v1("").intern());
            String typeKey = StringDecoder._se_v1("").intern();
            if (!ok || items == null
                    || !StringDecoder._se_v1("").intern().equals(body.optString(typeKey))
                    || body.optLong(StringDecoder._se_v1("").intern(), 0L) <= 0L) {
                String error;
                if (TextUtils.isEmpty(message)) {
                    error = StringDecoder._se_v1("").intern();
                } else if (StringDecoder._se_v1("").intern().equals(message)) {
                    error = StringDecoder._se_v1("").intern();
                } else {
                    error = message;
                }
                ready.run(error);
                return;
            }
            Integer next = exchangeNextOffset(body, offset, items.length());
            if (next == null) {
                ready.run(StringDecoder._se_v1("").intern());
                return;
            }
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                String id = item == null ? "" : item.optString(StringDecoder._se_v1("").intern());
                String type = item == null ? "" : item.optString(typeKey);
                Object amount = item == null ? null : item.opt(StringDecoder._se_v1("").intern());
                // each ledger entry must pass all field checks and carry a unique id
                if (item == null || !id.matches(StringDecoder._se_v1("").intern())
                        || !StringDecoder._se_v1("").intern().equals(item.optString(StringDecoder._se_v1("").intern()))
                        || (!StringDecoder._se_v1("").intern().equals(type)
                                && !StringDecoder._se_v1("").intern().equals(type)
                                && !StringDecoder._se_v1("").intern().equals(type))
                        || !(item.opt(StringDecoder._se_v1("").intern()) instanceof String)
                        || !(item.opt(StringDecoder._se_v1("").intern()) instanceof String)
                        || (!(amount instanceof Integer) && !(amount instanceof Long))
                        || Math.abs(((Number) amount).longValue()) != 1L
                        || item.optLong(StringDecoder._se_v1("").intern(), 0L) <= 0L || !ids.add(id)) {
                    // The amount must be an Integer or Long of magnitude 1, so 1 and -1 pass while
                    // 2 or a decimal 1.0 fails; any failing item stops the ledger with an error.
                    ready.run(StringDecoder._se_v1("").intern());
                    return;
                }
                records.put(item);
            }
            if (next >= 0) {
                loadExchangeLedgerPage(next, generation, clientUserId, records, ids, page + 1, ready);
            } else {
                ready.run("");
            }
        });
    }

    /**
     * Loads the exchange tab as four page chains under one generation: three bill types and the
     * ledger. done counts them down, and the load finishes only after all four report, applying
     * the data if none reported an error. A 15 s timeout bumps the generation, which stops the
     * chains, and shows an error.
     */
    private void loadExchangeBills(Context p) {
        if (paymentHomeQa || exchangeLoading || content == null || isFinished
                || currentAccount != UserConfig.selectedAccount) return;
        int generation = ++exchangeGeneration;
        long clientUserId = getUserConfig().getClientUserId();
        exchangeLoading = true;
        exchangeError = "";
        // The three bill chains all append to records, while the ledger has its own array; each
        // chain gets its own id set.
        JSONArray records = new JSONArray(), ledger = new JSONArray();
        // three bill types plus the ledger
        final int[] remaining = {4};
        final String[] firstError = {""};
        AndroidUtilities.runOnUIThread(exchangeTimeout = () -> {
            if (generation != exchangeGeneration) return;
            exchangeGeneration++;
            exchangeLoading = false;
            exchangeError = StringDecoder._se_v1("").intern();
            exchangeTimeout = null;
            if (content != null) rebuild(p);
        }, 15_000);
        // Rebuilds right away so the tab shows its loading state.
        rebuild(p);
        Utilities.Callback<String> done = error -> {
            if (!exchangeRequestCurrent(generation, clientUserId)) return;
            if (!TextUtils.isEmpty(error)) firstError[0] = error;
            // Until the fourth report, done only notes the error.
            if (--remaining[0] != 0) return;
            exchangeLoading = false;
            AndroidUtilities.cancelRunOnUIThread(exchangeTimeout);
            exchangeTimeout = null;
            exchangeError = firstError[0];
            // Data is applied only when no error was noted; on error the previous exchangeRecords
            // stay on screen together with the message.
            if (TextUtils.isEmpty(exchangeError)) {
                applyExchangeBills(records, ledger);
                exchangeLoaded = true;
            }
            if (content != null) rebuild(p);
        };
        // Each bill type starts at offset 0 and reports to the shared done callback.
        for (String type : new String[]{StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()}) {
            loadExchangeBillPage(type, 0, generation, clientUserId, records,
                    new HashSet<>(), 0, done);
        }
        loadExchangeLedgerPage(0, generation, clientUserId, ledger, new HashSet<>(), 0, done);
    }

    /**
     * Bill pages load their rows, and all other pages the home data; the preview loads nothing.
     */
    private void loadInitialProtocolData(Context p) {
        if (strictHandoffPreview) return;
        if (billDetailMode >= 20) {
            loadBillRows(p, billTypeForMode(), true, null);
        } else {
            loadPaymentHome(p);
        }
    }

    /**
     * Requests the home data once. It returns while loaded or loading, under paymentHomeQa, after
     * finish, or on another account. A successful reply must hold all four sections, and on the
     * exchange tab its bills load next if still missing. Either way the page is rebuilt and a read
     * receipt is tried on the next frame.
     */
    private void loadPaymentHome(Context p) {
        if (paymentHomeQa || paymentHomeLoaded || paymentHomeLoading || isFinished
                || currentAccount != UserConfig.selectedAccount) return;
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder._se_v1("").intern(), true);
        } catch (JSONException error) {
            return;
        }
        paymentHomeLoading = true;
        paymentHomeError = "";
        int generation = ++paymentHomeRequestGeneration;
        long clientUserId = getUserConfig().getClientUserId();
        AndroidUtilities.runOnUIThread(paymentHomeTimeout = () -> {
            if (generation != paymentHomeRequestGeneration) return;
            // The timeout bumps the generation so a late reply is ignored, and it shows an error.
            paymentHomeRequestGeneration++;
            paymentHomeLoading = false;
            paymentHomeTimeout = null;
            paymentHomeError = StringDecoder._se_v1("").intern();
            if (content != null && fragmentView != null) rebuild(p);
        }, 15_000);
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), request, (ok, message, body) -> {
            // A stale reply returns without touching the loading flag or the timer.
            if (generation != paymentHomeRequestGeneration
                    || currentAccount != UserConfig.selectedAccount
                    || clientUserId != getUserConfig().getClientUserId()) {
                return;
            }
            AndroidUtilities.cancelRunOnUIThread(paymentHomeTimeout);
            paymentHomeTimeout = null;
            paymentHomeLoading = false;
            // Both a true result and all four sections are needed; otherwise the error text is set
            // and the old data stays.
            if (ok && hasCompletePaymentSections(body)) {
                applyPaymentHome(body);
                paymentHomeLoaded = true;
                if (currentState == 4 && !exchangeLoaded) {
                    loadExchangeBills(p);
                }
            } else {
                // The server message is localized and shown unless it is empty or one fixed value,
                // both of which get the default text instead.
                paymentHomeError = !TextUtils.isEmpty(message) && !StringDecoder._se_v1("").intern().equals(message)
                        ? GatPaymentMessageSummary.localizeProductName(message)
                        : StringDecoder._se_v1("").intern();
            }
            if (content != null && fragmentView != null) {
                rebuild(p);
                // Deferred to the next animation frame, so the visibility checks in
                // acknowledgeVisiblePaymentMessages run after this rebuild rather than inside it.
                content.postOnAnimation(this::acknowledgeVisiblePaymentMessages);
            }
        });
    }

    /**
     * Loads 20 records of the type for state, with the date filter when set, and replaces that
     * state's list on success; state 0 and any other value go to pointsOrderRecords. done runs
     * after every reply, whether it succeeded or not.
     */
    private void loadPaymentRecordsForState(Context p, int state, Runnable done) {
        String type = state == 1 ? StringDecoder._se_v1("").intern() : state == 2
                ? StringDecoder._se_v1("").intern() : state == 3
                    ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
        JSONObject req = new JSONObject();
        try {
            req.put(StringDecoder._se_v1("").intern(), type);
            req.put(StringDecoder._se_v1("").intern(), "");
            req.put(StringDecoder._se_v1("").intern(), 20);
            if (billStartDate.length() > 0) {
                req.put(StringDecoder._se_v1("").intern(), billStartDate);
            }
            if (billEndDate.length() > 0) {
                req.put(StringDecoder._se_v1("").intern(), billEndDate);
            }
        } catch (Exception ignore) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), req, (res, err, data) -> {
            if (res && data != null) {
                PaymentRecord[] records = parsePaymentRecords(
                        data.optJSONArray(StringDecoder._se_v1("").intern()), new PaymentRecord[0]);
                if (state == 1) {
                    walletRecords = records;
                } else if (state == 2) {
                    redPointsRecords = records;
                } else if (state == 3) {
                    rechargeWithdrawRecords = records;
                } else {
                    pointsOrderRecords = records;
                }
            }
            if (done != null) done.run();
        });
    }

    /**
     * True only when both flags are real JSON booleans equal to the wanted values and a long field
     * is positive; a string "true" fails the instanceof test.
     */
    private boolean matchesServiceSettings(JSONObject source,
            boolean green, boolean red) {
        if (source == null) {
            return false;
        }
        String greenKey = StringDecoder._se_v1("").intern();
        String redKey = StringDecoder._se_v1("").intern();
        return source.opt(greenKey) instanceof Boolean
                && source.opt(redKey) instanceof Boolean
                && source.optLong(StringDecoder._se_v1("").intern(), 0L) > 0L
                && source.optBoolean(greenKey) == green
                && source.optBoolean(redKey) == red;
    }

    /**
     * Redraws the whole page from the fields. Bill pages win over the preview, and the preview
     * wins over the normal layout. Only the normal layout rebuilds the menu overlay. content must
     * already exist, so this runs only after createView.
     */
    private void rebuild(Context context) {
        content.removeAllViews();
        if (billDetailMode >= 20) {
            content.setBackgroundColor(Color.WHITE);
            buildBillDetailPage(context);
            return;
        }
        if (strictHandoffPreview) {
            content.setBackgroundColor(Color.WHITE);
            buildStrictHandoffPage(context);
            return;
        }
        content.setBackgroundColor(Color.WHITE);
        // The home page and states 1 and 3 use the light header with the gradient; states 0 and 2
        // use the white one.
        buildTopBar(context, paymentHomeMode || usesBlueHeader());
        if (paymentHomeMode) {
            buildPaymentHome(context);
        } else if (currentState == 0) {
            buildDefaultState(context);
        } else {
            buildListState(context);
        }
        rebuildMenuOverlay(context);
    }

    /**
     * When the menu is closed, hides the overlay and stops. Otherwise it adds a full-size scrim
     * first, which closes the menu on tap, and then the menu above it.
     */
    private void rebuildMenuOverlay(Context context) {
        if (menuOverlay == null) {
            return;
        }
        menuOverlay.removeAllViews();
        menuOverlay.setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        if (!menuVisible) {
            return;
        }
        View scrim = new View(context);
        scrim.setClickable(true);
        scrim.setOnClickListener(v -> setMenuVisible(context, false));
        menuOverlay.addView(scrim, LayoutHelper.createFrame(-1, -1));
        buildTopMenu(context);
    }

    /**
     * Rows of one type open detail type 3, and all other rows type 4.
     */
    private void openPaymentRecordDetail(Context context, BillRow row) {
        if (StringDecoder._se_v1("").intern().equals(row.type)) {
            presentFragment(new GatOrderDetailActivity(3, row.recordId));
            return;
        }
        presentFragment(new GatOrderDetailActivity(4, row.recordId));
    }

    /**
     * Routes a record to its detail screen by type. Exchange records with an order id and one of
     * two sides reopen the buy screen. A record found in exchangeOrders reopens its order, in a QA
     * mode under paymentHomeQa. Three types open GatOrderDetailActivity with 3, 1 or 2 by
     * direction, and 0, and anything else opens type 4. Missing order data shows a modal.
     */
    private void openPaymentRecordDetail(Context context, PaymentRecord record) {
        boolean exchangeRecord = StringDecoder._se_v1("").intern().equals(record.type);
        String modalText = StringDecoder._se_v1("").intern();
        String modalTitle = StringDecoder._se_v1("").intern();
        String primarySide = StringDecoder._se_v1("").intern();
        if (exchangeRecord) {
            if (!TextUtils.isEmpty(record.exchangeOrderId) && (primarySide.equals(record.exchangeSide)
                    || StringDecoder._se_v1("").intern().equals(record.exchangeSide))) {
                GatBuyCoinActivity activity = new GatBuyCoinActivity()
                        .setExistingOrder(primarySide.equals(record.exchangeSide), record.exchangeOrderId,
                                record.amount, record.exchangePayMethod);
                activity.setCurrentAccount(currentAccount);
                presentFragment(activity);
                return;
            }
            showModal(modalTitle, modalText);
            return;
        }
        if (StringDecoder._se_v1("").intern().equals(record.type)) {
            JSONObject order = exchangeOrders.get(record.recordId);
            if (order == null) {
                showModal(modalTitle, modalText);
                return;
            }
            boolean primary = primarySide.equals(order.optString(StringDecoder._se_v1("").intern()));
            GatBuyCoinActivity activity = new GatBuyCoinActivity()
                    .setExistingOrder(primary, record.recordId, record.amount,
                            order.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
            if (paymentHomeQa) {
                activity.setInitialModeForQa(primary ? 4 : 2);
            }
            activity.setCurrentAccount(currentAccount);
            presentFragment(activity);
            return;
        }
        if (StringDecoder._se_v1("").intern().equals(record.type)) {
            presentFragment(new GatOrderDetailActivity(3, record.recordId));
            return;
        }
        if (StringDecoder._se_v1("").intern().equals(record.type)) {
            // A negative direction opens detail type 1; zero or positive opens type 2.
            int detailType = record.direction < 0 ? 1 : 2;
            presentFragment(new GatOrderDetailActivity(detailType, record.recordId));
            return;
        }
        if (StringDecoder._se_v1("").intern().equals(record.type)) {
            presentFragment(new GatOrderDetailActivity(0, record.recordId));
            return;
        }
        GatOrderDetailActivity activity = new GatOrderDetailActivity(4, record.recordId);
        activity.setCurrentAccount(currentAccount);
        presentFragment(activity);
    }

    // Returns the value for the key, or the fallback when the object is missing or the value is empty.
    private String optString(JSONObject o, String key, String fallback) {
        if (o == null) {
            return fallback;
        }
        String value = o.optString(key, "");
        return value.length() > 0 ? value : fallback;
    }

    /**
     * Turns source px into design dp by dividing by 3 and rounding: 156 gives 52, 459 gives 153,
     * and 1 gives 0.
     */
    private int p(float value) {
        return Math.round(value / 3.0F);
    }

    /**
     * Parses up to three rows; null keeps the fallback, and an empty array gives no rows. Fields
     * fall back to the fallback row at the same index, then to a fixed default. The id is read
     * from three keys and the status from two, with a later non-empty key replacing an earlier
     * one, and a recognized cancellation reason replaces the status.
     */
    private BillRow[] parseBillRows(JSONArray rows, BillRow[] fallback) {
        if (rows == null) {
            return fallback;
        }
        if (rows.length() == 0) {
            return new BillRow[0];
        }
        BillRow[] parsed = new BillRow[Math.min(rows.length(), 3)];
        for (int i = 0; i < parsed.length; i++) {
            JSONObject o = rows.optJSONObject(i);
            BillRow old = fallback != null && i < fallback.length ? fallback[i] : null;
            String id = optString(o, StringDecoder._se_v1("").intern(),
                    old != null ? old.recordId : StringDecoder._se_v1("").intern());
            id = optString(o, StringDecoder._se_v1("").intern(), id);
            id = optString(o, StringDecoder._se_v1("").intern(), id);
            String type = optString(o, StringDecoder._se_v1("").intern(),
                    old != null ? old.type : StringDecoder._se_v1("").intern());
            String title = optString(o, StringDecoder._se_v1("").intern(), old != null ? old.title : "");
            // If the row gives neither a usable timestamp nor a text time, the old row's time is
            // kept.
            String time = paymentRecordTime(o, StringDecoder._se_v1("").intern());
            if (time.isEmpty() && old != null) {
                time = old.time;
            }
            String amount = optString(o, StringDecoder._se_v1("").intern(),
                    old != null ? old.amount : StringDecoder._se_v1("").intern());
            String status = optString(o, StringDecoder._se_v1("").intern(), old != null ? old.status : "");
            status = optString(o, StringDecoder._se_v1("").intern(), status);
            String cancelReason = cancellationReason(o);
            if (!cancelReason.isEmpty()) {
                status = cancelReason;
            }
            // The icon key defaults to the row type.
            String iconKey = optString(o, StringDecoder._se_v1("").intern(), type);
            parsed[i] = new BillRow(id, type, iconForKey(iconKey), title, time, amount, status);
        }
        return parsed;
    }

    /**
     * Parses every row, with no cap; each row may fall back to the old record at the same index.
     */
    private PaymentRecord[] parsePaymentRecords(JSONArray rows, PaymentRecord[] fallback) {
        if (rows == null) {
            return fallback;
        }
        if (rows.length() == 0) {
            return new PaymentRecord[0];
        }
        PaymentRecord[] parsed = new PaymentRecord[rows.length()];
        for (int i = 0; i < parsed.length; i++) {
            PaymentRecord old = fallback != null && i < fallback.length ? fallback[i] : null;
            parsed[i] = paymentRecordFromJson(rows.optJSONObject(i), old);
        }
        return parsed;
    }

    /**
     * Top of the header in source px. On the home page, the safe inset plus 1 dp is turned into
     * source px as times 3 over density times scale, rounded up and kept at least 113. With
     * density 3 and scale 1, a 72 px inset gives 75, so 113 is used, and a 150 px inset gives 153.
     * Other states use fixed tops.
     */
    private int paymentHeaderTopPx() {
        if (paymentHomeMode) {
            float scale = AndroidUtilities.density * scaleFactor;
            return Math.max(113, (int) Math.ceil((paymentSafeTopPx + AndroidUtilities.dp(1)) * 3f / scale));
        }
        if (currentState == 3) {
            return 106;
        }
        if (currentState == 1) {
            return 100;
        }
        return 125;
    }

    /**
     * The header ends at source y 254 when it can and is at least 72 px tall: a top of 113 gives
     * 141, and a top of 200 gives 72, pushing the end to 272.
     */
    private int paymentHomeHeaderHeightPx() {
        return Math.max(72, 254 - paymentHeaderTopPx());
    }

    /**
     * Merges four sections of the home response into one list, keeping either the card rows or the
     * rest. Items without an id are skipped, and the first item per id wins, in section order. The
     * result is sorted by one long field, largest first.
     */
    private static JSONArray paymentHomeRows(JSONObject response, boolean card) {
        LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
        String[] keys = new String[]{
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()
        };
        for (String key : keys) {
            JSONArray source = response.optJSONArray(key);
            if (source == null) {
                continue;
            }
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String itemCard = item.optString(StringDecoder._se_v1("").intern());
                boolean cardRow = StringDecoder._se_v1("").intern().equals(itemCard)
                        || StringDecoder._se_v1("").intern().equals(itemCard);
                String id = item.optString(StringDecoder._se_v1("").intern());
                if (cardRow != card || TextUtils.isEmpty(id)) {
                    continue;
                }
                // putIfAbsent keeps the first occurrence, and the LinkedHashMap keeps section
                // order until the sort.
                rows.putIfAbsent(id, item);
            }
        }
        ArrayList<JSONObject> values = new ArrayList<>(rows.values());
        Collections.sort(values, (a, b) -> {
            String sortKey = StringDecoder._se_v1("").intern();
            return Long.compare(b.optLong(sortKey), a.optLong(sortKey));
        });
        return new JSONArray(values);
    }

    /**
     * Builds a record from one JSON row. A null row with an old record returns the old record, and
     * a null row without one gives a record made of defaults. For non-exchange rows, a status key
     * replaces the description when present, and a recognized cancellation reason replaces that in
     * turn. Exchange rows also get order id, side and pay method.
     */
    private PaymentRecord paymentRecordFromJson(JSONObject o, PaymentRecord old) {
        if (o == null && old != null) {
            return old;
        }
        String id = optString(o, StringDecoder._se_v1("").intern(),
                old != null ? old.recordId : StringDecoder._se_v1("").intern());
        String type = optString(o, StringDecoder._se_v1("").intern(),
                old != null ? old.type : StringDecoder._se_v1("").intern());
        String title = optString(o, StringDecoder._se_v1("").intern(), old != null ? old.title : "");
        String detailLabel = optString(o, StringDecoder._se_v1("").intern(),
                old != null ? old.detailLabel : StringDecoder._se_v1("").intern());
        String amount = optString(o, StringDecoder._se_v1("").intern(), old != null ? old.amount : "");
        String desc = optString(o, StringDecoder._se_v1("").intern(), old != null ? old.desc : "");
        desc = optString(o, StringDecoder._se_v1("").intern(), desc);
        boolean exchangeRecord = StringDecoder._se_v1("").intern().equals(type);
        if (!exchangeRecord && o != null) {
            String statusKey = StringDecoder._se_v1("").intern();
            if (o.has(statusKey)) {
                desc = GatPaymentMessageSummary.localizeStatus(
                        GatPaymentMessageSummary.localizeTitle(type, title), o.optString(statusKey));
            }
        }
        String cancelReason = cancellationReason(o);
        if (!exchangeRecord && !cancelReason.isEmpty()) {
            desc = cancelReason;
        }
        String iconKey = optString(o, StringDecoder._se_v1("").intern(), old != null ? old.iconKey : type);
        // direction comes from the row, else from the old record, else 0.
        int direction = o != null ? o.optInt(StringDecoder._se_v1("").intern(), old != null ? old.direction : 0) : (old != null ? old.direction : 0);
        String time = paymentRecordTime(o, StringDecoder._se_v1("").intern());
        PaymentRecord parsed = new PaymentRecord(id, type, title, detailLabel, amount, desc, iconKey, direction, time);
        if (exchangeRecord && o != null) {
            parsed.exchangeOrderId = o.optString(StringDecoder._se_v1("").intern(), "");
            parsed.exchangeSide = o.optString(StringDecoder._se_v1("").intern(), "");
            parsed.exchangePayMethod = o.optString(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
        }
        return parsed;
    }

    // Formats a timestamp in seconds; falls back to the raw text when no usable timestamp is present.
    static String paymentRecordTime(JSONObject o, String timeKey) {
        if (o == null) {
            return "";
        }
        // A second key is tried when the first gives no positive number; if neither does, the
        // row's text field is returned trimmed.
        long timestamp = o.optLong(timeKey, 0);
        if (timestamp <= 0) {
            timestamp = o.optLong(StringDecoder._se_v1("").intern(), 0);
        }
        // 9223372036854775 is Long.MAX_VALUE / 1000 rounded down, the largest seconds value whose
        // milliseconds still fit in a long.
        if (timestamp > 0 && timestamp <= 9223372036854775L) {
            return new java.text.SimpleDateFormat("", java.util.Locale.US)
                    .format(new java.util.Date(timestamp * 1000L));
        }
        return o.optString(StringDecoder._se_v1("").intern(), "").trim();
    }

    /**
     * Built only when the field is null, as after the int constructor: two sample records. The
     * home constructor sets an empty array, so they are not built there.
     */
    private PaymentRecord[] pointsOrderRecords() {
        if (pointsOrderRecords == null) {
            pointsOrderRecords = new PaymentRecord[]{
                    new PaymentRecord(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                            StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                            StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                            StringDecoder._se_v1("").intern(), -1),
                    new PaymentRecord(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                            StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                            "", StringDecoder._se_v1("").intern(),
                            StringDecoder._se_v1("").intern(), 0),
            };
        }
        return pointsOrderRecords;
    }

    /**
     * Design dp scaled by scaleFactor, then turned into screen pixels by AndroidUtilities.dp.
     */
    private int px(int value) {
        return AndroidUtilities.dp(s(value));
    }

    /**
     * Time after which a settings save with no reply frees the switches and shows an error.
     */
    private static final long SERVICE_SETTINGS_TIMEOUT_MS = 15000L;

    /**
     * Sample list of five records, built only while the field is null.
     */
    private PaymentRecord[] rechargeWithdrawRecords() {
        if (rechargeWithdrawRecords == null) {
            rechargeWithdrawRecords = new PaymentRecord[]{
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), 1),
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), -1),
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), -1),
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), 1),
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), -1)
            };
        }
        return rechargeWithdrawRecords;
    }

    /**
     * Sample list of four records, built only while the field is null.
     */
    private PaymentRecord[] redPointsRecords() {
        if (redPointsRecords == null) {
            redPointsRecords = new PaymentRecord[]{
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), 1),
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), -1),
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), 1),
                    new PaymentRecord(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), 1)
            };
        }
        return redPointsRecords;
    }

    /**
     * Closes the filter list, marks the rows as empty for the current type, shows that and
     * requests again; used after the date filter changes.
     */
    private void refreshBillRows(Context context) {
        billFilterDropdownVisible = false;
        String billType = loadedBillType = billTypeForMode();
        loadedBillRows = new BillRow[0];
        rebuild(context);
        loadBillRows(context, billType, true, null);
    }

    /**
     * Removes the id from all five record lists; exchangeOrders keeps its entry.
     */
    private void removePaymentRecord(String recordId) {
        exchangeRecords = removePaymentRecord(exchangeRecords, recordId);
        pointsOrderRecords = removePaymentRecord(pointsOrderRecords, recordId);
        walletRecords = removePaymentRecord(walletRecords, recordId);
        redPointsRecords = removePaymentRecord(redPointsRecords, recordId);
        rechargeWithdrawRecords = removePaymentRecord(rechargeWithdrawRecords, recordId);
    }

    /**
     * Returns the same array when nothing matches, otherwise a copy without the matching records;
     * a record with a null id is kept.
     */
    private PaymentRecord[] removePaymentRecord(PaymentRecord[] source, String recordId) {
        if (source == null || recordId == null) {
            return source;
        }
        int count = 0;
        for (PaymentRecord record : source) {
            if (!recordId.equals(record.recordId)) {
                count++;
            }
        }
        if (count == source.length) {
            return source;
        }
        PaymentRecord[] updated = new PaymentRecord[count];
        int index = 0;
        for (PaymentRecord record : source) {
            if (!recordId.equals(record.recordId)) {
                updated[index++] = record;
            }
        }
        return updated;
    }

    /**
     * Sample rows whose ids join a fixed prefix, the type, a separator and the index, so each of
     * the count rows gets its own id.
     */
    private BillRow[] repeatedRows(String type, int iconRes, String title, String time, String amount, String status, int count) {
        BillRow[] rows = new BillRow[count];
        for (int i = 0; i < count; i++) {
            rows[i] = new BillRow(StringDecoder.decodeString("").intern() + type + StringDecoder.decodeString("").intern() + i,
                    type, iconRes, title, time, amount, status);
        }
        return rows;
    }

    /**
     * Corner radius and stroke width are scaled with the screen, and a fully transparent stroke
     * color draws no stroke.
     */
    private GradientDrawable roundRect(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusDp));
        if (Color.alpha(strokeColor) != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    // Negative values are passed through unscaled.
    private int s(float value) {
        return value < 0f ? Math.round(value) : Math.round(value * scaleFactor);
    }

    /**
     * Same rule for ints: negatives pass through unscaled.
     */
    private int s(int value) {
        return value < 0 ? value : Math.round(value * scaleFactor);
    }

    /**
     * Saves the two switches in two steps: the settings request, whose reply must echo the wanted
     * values, then a fresh home request. The home reply must be complete and show the same values
     * before it is applied and the listener is told. The lock blocks further saves and disables
     * the switch rows meanwhile.
     */
    private void saveServiceSettings(Context context, boolean desiredServiceStopped, boolean desiredNoDisturb) {
        // Under paymentHomeQa the switches change locally, with no request.
        if (paymentHomeQa) {
            serviceStopped = desiredServiceStopped;
            noDisturb = desiredNoDisturb;
            rebuildMenuOverlay(context);
            return;
        }
        if (serviceSettingsSaving || paymentHomeLoading) {
            return;
        }
        final int account = currentAccount;
        if (account != UserConfig.selectedAccount) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        // Each save gets its own generation; stale callbacks and timeouts are ignored.
        final int generation = ++serviceSettingsGeneration;
        serviceSettingsSaving = true;
        rebuildMenuOverlay(context);
        // If no reply ends the save within 15 s, this runnable ends it, shows a failure modal and
        // redraws the switches; once a save has ended, its generation no longer matches and the
        // runnable does nothing.
        serviceSettingsTimeout = () -> {
            if (generation != serviceSettingsGeneration) {
                return;
            }
            serviceSettingsGeneration++;
            finishSavingServiceSettings();
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            rebuildMenuOverlay(context);
        };
        AndroidUtilities.runOnUIThread(serviceSettingsTimeout, SERVICE_SETTINGS_TIMEOUT_MS);
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), desiredServiceStopped);
            body.put(StringDecoder.decodeString("").intern(), desiredNoDisturb);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), body, (ok, message, result) -> {
            // A reply is dropped if the save has ended or the account changed; in the second case
            // the timer still frees the lock later.
            if (generation != serviceSettingsGeneration || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            // Any mismatch with the values sent ends the save with an error and leaves the
            // switches as they were.
            if (!ok || !matchesServiceSettings(result, desiredServiceStopped, desiredNoDisturb)) {
                finishSavingServiceSettings();
                rebuildMenuOverlay(context);
                // An empty message and two fixed values are replaced by a default text; any other
                // message goes through GatUserMessage.forDisplay.
                String safeMessage = TextUtils.isEmpty(message)
                        || StringDecoder.decodeString("").intern().equals(message)
                        || StringDecoder.decodeString("").intern().equals(message)
                        ? StringDecoder.decodeString("").intern()
                        : GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern());
                showModal(StringDecoder.decodeString("").intern(), safeMessage);
                return;
            }
            // The second request has no body. finishSavingServiceSettings runs before its checks,
            // so success and failure both release the lock.
            protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), null, (summaryOk, summaryMessage, summaryResult) -> {
                if (generation != serviceSettingsGeneration || currentAccount != UserConfig.selectedAccount) {
                    return;
                }
                finishSavingServiceSettings();
                if (!summaryOk || !hasCompletePaymentSections(summaryResult)
                        || !matchesServiceSettings(summaryResult, desiredServiceStopped, desiredNoDisturb)) {
                    rebuildMenuOverlay(context);
                    showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
                    return;
                }
                // Only now are the new flags applied, through the home data, and the page redrawn.
                applyPaymentHome(summaryResult);
                paymentHomeLoaded = true;
                rebuild(context);
                if (paymentSummaryListener != null) {
                    paymentSummaryListener.run(summaryResult.optJSONObject(StringDecoder.decodeString("").intern()));
                }
            });
        });
    }

    /**
     * Picks the first tab from a summary, once, on the home page. The type comes from latestType,
     * or else from the record whose id is a fixed prefix plus latestRecordId, searched in the
     * wallet, red points, recharge and points order lists in that order. Known types map to tab 4
     * or 2 and other non-empty types to tab 1. An empty type leaves both the tab and the flag
     * unchanged, so a later summary may still choose.
     */
    private void selectInitialPaymentTab(GatPaymentMessageSummary paymentSummary) {
        if (!paymentHomeMode || paymentInitialTabSelected || paymentSummary == null) {
            return;
        }
        String initialTitle = paymentSummary.latestType;
        if (TextUtils.isEmpty(initialTitle) && !TextUtils.isEmpty(paymentSummary.latestRecordId)
                && !StringDecoder._se_v1("").intern().equals(paymentSummary.latestRecordId)) {
            String targetRecordId = StringDecoder._se_v1("").intern() + paymentSummary.latestRecordId;
            PaymentRecord[][] recordGroups = new PaymentRecord[][]{walletRecords, redPointsRecords, rechargeWithdrawRecords, pointsOrderRecords};
            for (PaymentRecord[] records : recordGroups) {
                if (records == null) {
                    continue;
                }
                for (PaymentRecord record : records) {
                    if (targetRecordId.equals(record.recordId)) {
                        initialTitle = record.type;
                        break;
                    }
                }
                if (!TextUtils.isEmpty(initialTitle)) {
                    break;
                }
            }
        }
        // Maps the latest bill type to the tab that shows it; -1 when the type is not known
        String typeKey = initialTitle == null ? "" : initialTitle;
        int targetState = -1;
        // Hash codes are compared first and the exact string second, so a hash match alone does
        // not select a tab.
        switch (typeKey.hashCode()) {
            case -1080103064:
                if (typeKey.equals(StringDecoder._se_v1("").intern())) {
                    targetState = 4;
                }
                break;
            case -982754077:
                if (typeKey.equals(StringDecoder._se_v1("").intern())) {
                    targetState = 2;
                }
                break;
            case -726840256:
                if (typeKey.equals(StringDecoder._se_v1("").intern())) {
                    targetState = 4;
                }
                break;
            case -716198952:
                if (typeKey.equals(StringDecoder._se_v1("").intern())) {
                    targetState = 4;
                }
                break;
            case -37678749:
                if (typeKey.equals(StringDecoder._se_v1("").intern())) {
                    targetState = 2;
                }
                break;
            case 3059345:
                if (typeKey.equals(StringDecoder._se_v1("").intern())) {
                    targetState = 4;
                }
                break;
            case 155886778:
                if (typeKey.equals(StringDecoder._se_v1("").intern())) {
                    targetState = 4;
                }
                break;
            case 538013598:
                if (typeKey.equals(StringDecoder._se_v1("").intern())) {
                    targetState = 4;
                }
                break;
            case 1904804784:
                if (typeKey.equals(StringDecoder._se_v1("").intern())) {
                    targetState = 4;
                }
                break;
            case 1989774883:
                if (typeKey.equals(StringDecoder._se_v1("").intern())) {
                    targetState = 4;
                }
                break;
        }
        if (targetState == -1) {
            if (TextUtils.isEmpty(initialTitle)) {
                return;
            }
            targetState = 1;
        }
        currentState = targetState;
        paymentInitialTabSelected = true;
    }

    /**
     * Resets the menu, the filter list and the state, then applies a mode. Bill modes store the
     * mode, its type and an empty row array, so billRowsForMode shows an empty page until rows
     * arrive. Modes 1 to 3 set the list state, 4 opens the menu on state 0, and other values keep
     * state 0.
     */
    private void setInitialMode(int mode) {
        initialMode = mode;
        menuVisible = false;
        billFilterDropdownVisible = false;
        billDetailMode = -1;
        currentState = 0;
        if (mode >= 20 && mode <= 28) {
            billDetailMode = mode;
            loadedBillType = billTypeForMode();
            loadedBillRows = new BillRow[0];
            return;
        }
        switch (mode) {
            case 1:
                currentState = 1;
                break;
            case 2:
                currentState = 2;
                break;
            case 3:
                currentState = 3;
                break;
            case 4:
                menuVisible = true;
                break;
            default:
                currentState = 0;
                break;
        }
    }

    /**
     * Only the overlay is redrawn, not the page.
     */
    private void setMenuVisible(Context context, boolean visible) {
        menuVisible = visible;
        rebuildMenuOverlay(context);
    }

    /**
     * Scales a text size in sp with the screen, as s does for layout sizes.
     */
    private float sf(float value) {
        return value * scaleFactor;
    }

    /**
     * The lower clear button appears for modes 22 to 27, but not for 20, 21 or 28.
     */
    private boolean shouldShowBillBottomClearButton() {
        return billDetailMode >= 22 && billDetailMode <= 27;
    }

    /**
     * Date filter dialog with two picker rows. The negative button only closes, and the neutral
     * one clears both dates. The positive one refuses a start later than the end and otherwise
     * stores both dates. Both changing buttons refresh the rows.
     */
    private void showBillDateFilterDialog(Context context) {
        if (getParentActivity() == null) return;
        Activity dateContext = getParentActivity();
        LinearLayout dialogLayout = new LinearLayout(dateContext);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(4), AndroidUtilities.dp(20), 0);
        Calendar startCalendar = billCalendarFromDate(billStartDate, -30);
        BillDateSelector startSelector = addBillDateSelector(dialogLayout, dateContext, StringDecoder._se_v1("").intern(), startCalendar);
        Calendar endCalendar = billCalendarFromDate(billEndDate, 0);
        BillDateSelector endSelector = addBillDateSelector(dialogLayout, dateContext, StringDecoder._se_v1("").intern(), endCalendar);
        TextView tip = text(dateContext, StringDecoder._se_v1("").intern(), 13, 0xff666666, false);
        tip.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tip.setSingleLine(false);
        tip.setIncludeFontPadding(true);
        dialogLayout.addView(tip, new LinearLayout.LayoutParams(-1, AndroidUtilities.dp(44)));
        AlertDialog.Builder builder = new AlertDialog.Builder(dateContext);
        builder.setTitle(StringDecoder._se_v1("").intern());
        builder.setView(dialogLayout);
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setNeutralButton(StringDecoder._se_v1("").intern(), (dialog, which) -> {
            billStartDate = "";
            billEndDate = "";
            refreshBillRows(context);
        });
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> {
            String startDate = billDateFromSelector(startSelector);
            String endDate = billDateFromSelector(endSelector);
            // Compared with String.compareTo; a later start shows a modal and leaves the stored
            // dates unchanged.
            if (startDate.compareTo(endDate) > 0) {
                showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                return;
            }
            billStartDate = startDate;
            billEndDate = endDate;
            refreshBillRows(context);
        });
        showDialog(builder.create());
    }

    /**
     * Passes title and message through localizeProductName, and does nothing without an attached
     * activity.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(GatPaymentMessageSummary.localizeProductName(title));
        builder.setMessage(GatPaymentMessageSummary.localizeProductName(message));
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Source px to scaled design dp: divide by 3, then apply s.
     */
    private int sourceSize(float mockPx) {
        return s(mockPx / 3.0f);
    }

    /**
     * Ignores modes outside 20 to 28. Otherwise it clears the rows for the new type, redraws the
     * empty page and requests rows for it.
     */
    private void switchBillFilter(Context context, int mode) {
        if (mode < 20 || mode > 28) return;
        billDetailMode = mode;
        billFilterDropdownVisible = false;
        String billType = loadedBillType = billTypeForMode();
        loadedBillRows = new BillRow[0];
        rebuild(context);
        loadBillRows(context, billType, true, null);
    }

    /**
     * A tab tap counts as the user's choice, so later summaries cannot move the tab. The exchange
     * tab loads its bills when they are not yet loaded, and the menu closes.
     */
    private void switchState(Context context, int state) {
        currentState = state;
        if (paymentHomeMode) {
            paymentInitialTabSelected = true;
            if (currentState == 4 && !exchangeLoaded) {
                loadExchangeBills(context);
            }
        }
        menuVisible = false;
        rebuild(context);
    }

    /**
     * Text size goes through sf, and font padding is off by default; callers turn it back on where
     * their boxes need it.
     */
    private TextView text(Context context, String value, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sf(sp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    private TextView text(Context context, String value, int sp, int color, boolean bold) {
        return text(context, value, (float) sp, color, bold);
    }

    private void toggleBillFilterDropdown(Context context) {
        billFilterDropdownVisible = !billFilterDropdownVisible;
        rebuild(context);
    }

    /**
     * Keeps the day valid when the year or month changes: a 31st moved to a 30-day month becomes
     * the 30th.
     */
    private void updateBillDayPicker(NumberPicker yearPicker, NumberPicker monthPicker, NumberPicker dayPicker) {
        int maxDay = billMaxDay(yearPicker.getValue(), monthPicker.getValue());
        int selectedDay = dayPicker.getValue();
        dayPicker.setMaxValue(maxDay);
        dayPicker.setValue(Math.min(selectedDay, maxDay));
    }

    /**
     * Display width in dp over the 375 dp design; a zero width leaves the scale at 1, and a 411 dp
     * screen gives about 1.096.
     */
    private void updateScaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0f) {
            width = 375.0f;
        }
        scaleFactor = width / 375.0f;
    }

    private boolean usesBlueHeader() {
        return currentState == 1 || currentState == 3;
    }

    private PaymentRecord[] walletBillRecords() {
        if (walletRecords == null) {
            walletRecords = new PaymentRecord[]{
                    new PaymentRecord(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 1),
                    new PaymentRecord(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 1),
                    new PaymentRecord(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), -1),
                    new PaymentRecord(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 1),
                    new PaymentRecord(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), -1)
            };
        }
        return walletRecords;
    }

    /**
     * Swipe-back is allowed on every page.
     */
    @Override
    public boolean canBeginSlide() { return true; }

    /**
     * Builds the root, the content and the menu overlay. The page is drawn before the initial load
     * starts, so the load callbacks find content in place.
     */
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);

        content = new FrameLayout(context);
        // The home page fills the screen without scrolling; its record list scrolls inside
        // buildPaymentHome.
        if (paymentHomeMode) {
            root.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        } else {
            ScrollView scrollView = new ScrollView(context);
            scrollView.setFillViewport(false);
            scrollView.setVerticalScrollBarEnabled(false);
            root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            // Fixed content heights: 850 design dp for bill pages and p(2436f) = 812 otherwise,
            // both scaled by s.
            int logicalSourceHeight = billDetailMode >= 20 ? 850 : p(2436f);
            scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(logicalSourceHeight), Gravity.TOP));
        }

        menuOverlay = new FrameLayout(context);
        menuOverlay.setVisibility(View.GONE);
        root.addView(menuOverlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // The home page tracks the top inset. On API 30 and later it comes from the status bar and
        // cutout insets regardless of visibility; on 28 and 29 it is the larger of the system
        // inset and the cutout's safe inset. A changed value rebuilds the page, since the header
        // positions depend on it.
        if (paymentHomeMode) {
            paymentSafeTopPx = AndroidUtilities.statusBarHeight;
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                int top = insets.getSystemWindowInsetTop();
                if (Build.VERSION.SDK_INT >= 30) {
                    top = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars() | WindowInsets.Type.displayCutout()).top;
                } else if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                    top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
                }
                if (paymentSafeTopPx != top) {
                    paymentSafeTopPx = top;
                    rebuild(context);
                }
                return insets;
            });
            // Insets are requested once the root is laid out, and the listener then receives them.
            root.post(root::requestApplyInsets);
        }

        rebuild(context);
        loadInitialProtocolData(context);
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Display data of one card. Title, detail label and description are localized in the
     * constructor, and the icons and icon size are resolved from iconKey. The three exchange
     * fields stay mutable because paymentRecordFromJson sets them after construction.
     */
    private static class PaymentRecord {
        final String recordId;
        final String type;
        final String title;
        final String detailLabel;
        final String amount;
        final String desc;
        final String time;
        final String iconKey;
        final int smallIconRes;
        final int iconRes;
        final int iconWidthDp;
        final int iconHeightDp;
        final int direction;
        String exchangeOrderId;
        String exchangePayMethod;
        String exchangeSide;

        /**
         * Shorthand with an empty time, used by the sample lists.
         */
        PaymentRecord(String recordId, String type, String title, String detail, String amount, String desc, String iconKey, int direction) {
            this(recordId, type, title, detail, amount, desc, iconKey, direction, "");
        }

        PaymentRecord(String recordId, String type, String title, String detail, String amount, String desc, String iconKey, int direction, String time) {
            this.recordId = recordId;
            this.type = type;
            this.title = GatPaymentMessageSummary.localizeTitle(type, title);
            detailLabel = GatPaymentMessageSummary.localizeProductName(detail);
            this.amount = amount;
            this.desc = GatPaymentMessageSummary.localizeProductName(desc);
            this.iconKey = iconKey;
            smallIconRes = smallIconForKey(iconKey);
            iconRes = largeIconForKey(iconKey);
            iconWidthDp = widthForKey(iconKey);
            iconHeightDp = heightForKey(iconKey);
            this.direction = direction;
            this.time = time;
        }

        /**
         * Four keys have a small icon; the rest reuse the large one.
         */
        private static int smallIconForKey(String key) {
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_red_packet_small;
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_wallet_small;
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_points_small;
            if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_shop_small;
            return largeIconForKey(key);
        }
        private static int largeIconForKey(String key) {
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_withdraw_icon;
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_platform_icon;
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_wallet_icon;
            if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_ycb_icon;
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_transfer_icon;
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_red_packet_icon;
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_points_icon;
            if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_shop_icon;
            if (StringDecoder._se_v1("").intern().equals(key)) return R.drawable.im_payment_exchange_icon;
            return R.drawable.im_payment_recharge_icon;
        }
        /**
         * Icon width in dp, which addRecordCard multiplies by 3; unknown keys get 30.
         */
        private static int widthForKey(String key) {
            if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) return 39;
            if (StringDecoder._se_v1("").intern().equals(key)) return 36;
            if (StringDecoder._se_v1("").intern().equals(key)) return 34;
            if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) return 30;
            if (StringDecoder._se_v1("").intern().equals(key)) return 29;
            if (StringDecoder._se_v1("").intern().equals(key)) return 26;
            if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) return 24;
            if (StringDecoder._se_v1("").intern().equals(key)) return 22;
            return 30;
        }
        /**
         * Icon height in dp: 42 for two keys, 29 for three, 30 otherwise.
         */
        private static int heightForKey(String key) {
            if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) return 42;
            if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) return 29;
            return 30;
        }
    }

    /**
     * While the menu is open outside the preview, back closes the menu instead of the page. The
     * menu is hidden only when invoked is true, and false is returned in both cases without
     * calling super.
     */
    @Override
    public boolean onBackPressed(boolean invoked) {
        if (menuVisible && !strictHandoffPreview && menuOverlay != null) {
            if (invoked) {
                setMenuVisible(menuOverlay.getContext(), false);
            }
            return false;
        }
        return super.onBackPressed(invoked);
    }

    /**
     * Bumps the read, settings, home and exchange generations and cancels their timers, so no
     * reply or timeout from this page acts after it is destroyed, and drops the listener.
     */
    @Override
    public void onFragmentDestroy() {
        paymentPageResumed = false;
        paymentReadGeneration++;
        AndroidUtilities.cancelRunOnUIThread(paymentReadTimeout);
        paymentSummaryListener = null;
        serviceSettingsGeneration++;
        finishSavingServiceSettings();
        paymentHomeRequestGeneration++;
        invalidateExchangeBills();
        if (paymentHomeTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(paymentHomeTimeout);
            paymentHomeTimeout = null;
        }
        super.onFragmentDestroy();
    }

    /**
     * Cancels the read receipt, the home load and the exchange load and clears their locks, so
     * onResume can start them again.
     */
    @Override
    public void onPause() {
        paymentPageResumed = false;
        paymentReadGeneration++;
        paymentReadAcknowledging = false;
        AndroidUtilities.cancelRunOnUIThread(paymentReadTimeout);
        paymentHomeRequestGeneration++;
        paymentHomeLoading = false;
        AndroidUtilities.cancelRunOnUIThread(paymentHomeTimeout);
        invalidateExchangeBills();
        super.onPause();
    }

    /**
     * On return: reload bill rows off the home page when the clear controller asks for it, reload
     * the home data unless a load, save or deletion is running, reload the bills when the exchange
     * tab is open, and try a read receipt on the next frame.
     */
    @Override
    public void onResume() {
        super.onResume();
        paymentPageResumed = true;
        // consumeRefresh is called on every resume, before the other tests of the condition.
        if (recordClearController.consumeRefresh() && content != null && !paymentHomeMode) {
            loadedBillRows = new BillRow[0];
            loadBillRows(content.getContext(), billTypeForMode(), true, null);
        }
        if (paymentHomeMode && !paymentHomeQa && content != null && !paymentHomeLoading && !serviceSettingsSaving && !paymentRecordDeleting) {
            paymentHomeLoaded = false;
            loadPaymentHome(content.getContext());
        }
        if (paymentHomeMode && currentState == 4 && !paymentHomeQa && content != null) {
            loadExchangeBills(content.getContext());
        }
        if (content != null) {
            content.postOnAnimation(this::acknowledgeVisiblePaymentMessages);
        }
    }

    /**
     * Sets rows for the current bill type directly. Turning on strictHandoffPreview stops
     * loadInitialProtocolData from requesting, while rebuild still draws the bill page because it
     * checks billDetailMode first.
     */
    GatPaymentActivity setBillRowsForQa(JSONArray rows) {
        strictHandoffPreview = true;
        loadedBillType = billTypeForMode();
        loadedBillRows = parseBillRows(rows, new BillRow[0]);
        return this;
    }

    /**
     * Stores the entry summary and tries it at once; applyPaymentHome tries it first again when
     * the home data arrives.
     */
    GatPaymentActivity setEntrySummary(GatPaymentMessageSummary summary) {
        entryPaymentSummary = summary;
        selectInitialPaymentTab(summary);
        return this;
    }

    /**
     * Allowed in debug builds only; other builds throw. It sets paymentHomeQa so that no real
     * exchange load replaces the given rows.
     */
    GatPaymentActivity setExchangeBillsForQa(JSONArray rows) {
        if (!BuildVars.DEBUG_VERSION) throw new IllegalStateException(StringDecoder._se_v1("").intern());
        paymentHomeQa = true;
        applyExchangeBills(rows);
        exchangeLoaded = true;
        return this;
    }

    /**
     * Applies a home response directly and marks it loaded; paymentHomeQa stops network home loads
     * from replacing it.
     */
    void setPaymentHomeForQa(org.json.JSONObject paymentHome) {
        paymentHomeQa = true;
        applyPaymentHome(paymentHome);
        paymentHomeLoaded = true;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    GatPaymentActivity setPaymentSummaryListener(Utilities.Callback<JSONObject> listener) {
        paymentSummaryListener = listener;
        return this;
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }
}
