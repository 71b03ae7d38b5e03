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

public class GatPaymentActivity extends BaseFragment {

    public static final int MODE_POINTS_ORDER = 0;
    public static final int MODE_WALLET_BILL = 1;
    public static final int MODE_RED_POINTS = 2;
    public static final int MODE_RECHARGE_WITHDRAW = 3;
    public static final int MODE_SERVICE_MENU = 4;
    public static final int MODE_BILL_ALL_FILTER = 20;
    public static final int MODE_BILL_RECHARGE = 21;
    public static final int MODE_BILL_WITHDRAW = 22;
    public static final int MODE_BILL_PLATFORM = 23;
    public static final int MODE_BILL_WALLET = 24;
    public static final int MODE_BILL_YINGCAIBAO = 25;
    public static final int MODE_BILL_TRANSFER = 26;
    public static final int MODE_BILL_RED_PACKET = 27;
    public static final int MODE_BILL_OTHER = 28;

    private static final int DESIGN_WIDTH_DP = 375, CONTENT_HEIGHT_DP = 850;
    private static final int PAYMENT_CANVAS_WIDTH_PX = 1125, PAYMENT_CANVAS_HEIGHT_PX = 2436;
    private static final int PAYMENT_HOME_HEADER_MIN_HEIGHT_PX = 72;
    private static final int PAYMENT_HOME_HEADER_BOTTOM_PX = 254;
    private static final int BILL_ROW_TOP_PX = 520;
    private static final int BILL_ROW_STEP_PX = 180;
    private static final int BILL_ROW_HEIGHT_PX = 156;
    private static final int RECORD_CARD_LEFT_PX = 27;
    private static final int RECORD_CARD_WIDTH_PX = 1069;
    private static final int RECORD_CARD_HEIGHT_PX = 356;
    private static final int BILL_VISIBLE_ROW_LIMIT = 3;
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_WALLET_BILL = 1, STATE_RED_POINTS = 2, STATE_RECHARGE_WITHDRAW = 3,
            STATE_EXCHANGE_BILL = 4;
    private float scaleFactor = 1f;
    private FrameLayout content;
    private boolean paymentHomeMode;
    private boolean noDisturb = true;
    private boolean serviceStopped;
    private GatPaymentMessageSummary paymentMessageSummary;
    private GatPaymentMessageSummary entryPaymentSummary;
    private Utilities.Callback<JSONObject> paymentSummaryListener;
    /** 已确认的汇总游标；仅在确认请求成功后更新。 */
    private String acknowledgedPaymentCursor = "";
    private boolean paymentHomeLoading, paymentHomeLoaded, paymentHomeQa;
    private int paymentHomeRequestGeneration;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final GatRecordClearController recordClearController = new GatRecordClearController(this);
    private PaymentRecord[] pointsOrderRecords;
    private boolean paymentRecordDeleting;
    private Runnable paymentHomeTimeout;
    private boolean exchangeLoading, exchangeLoaded;
    private int exchangeGeneration;
    private Runnable exchangeTimeout;
    private boolean paymentReadAcknowledging;
    private int paymentReadGeneration;
    /** 15 秒内未收到确认回执即释放确认锁。 */
    private Runnable paymentReadTimeout;
    private Runnable serviceSettingsTimeout;
    private int serviceSettingsGeneration;
    private boolean serviceSettingsSaving;
    private boolean paymentPageResumed;
    private boolean paymentInitialTabSelected;
    private int paymentSafeTopPx;
    private String paymentHomeError = "", loadedBillType = "";
    private String billStartDate = "", billEndDate = "";
    private PaymentRecord[] walletRecords;
    private PaymentRecord[] redPointsRecords;
    private PaymentRecord[] rechargeWithdrawRecords;
    private PaymentRecord[] exchangeRecords = new PaymentRecord[0];
    private final HashMap<String, JSONObject> exchangeOrders = new HashMap<>();
    private String exchangeError = "";
    private FrameLayout menuOverlay;
    private int initialMode, currentState;
    private boolean strictHandoffPreview;
    private int billDetailMode = -1;
    private int billRowsRequestGeneration;
    private boolean billRecordsLoading;
    private boolean billFilterDropdownVisible;
    private BillRow[] loadedBillRows;
    private boolean menuVisible;

    public GatPaymentActivity() {
        paymentHomeMode = true;
        currentState = STATE_WALLET_BILL;
        pointsOrderRecords = new PaymentRecord[0];
        walletRecords = new PaymentRecord[0];
        redPointsRecords = new PaymentRecord[0];
        rechargeWithdrawRecords = new PaymentRecord[0];
    }

    public GatPaymentActivity(int mode) {
        setInitialMode(mode);
        strictHandoffPreview = mode >= MODE_POINTS_ORDER && mode <= MODE_SERVICE_MENU;
    }

    private void acknowledgeVisiblePaymentMessages() {
        if (paymentHomeQa || !paymentPageResumed || !paymentHomeLoaded || paymentReadAcknowledging
                || isFinished || currentAccount != UserConfig.selectedAccount
                || paymentMessageSummary == null || paymentMessageSummary.unreadCount <= 0
                || paymentMessageSummary.readKey().equals(acknowledgedPaymentCursor)
                || fragmentView == null || !fragmentView.isAttachedToWindow()
                || !fragmentView.isShown() || !fragmentView.hasWindowFocus()) {
            return;
        }
        final String cursor = paymentMessageSummary.readCursor;
        final String pointsCursor = paymentMessageSummary.pointReadCursor;
        final String exchangeCursor = paymentMessageSummary.exchangeReadCursor;
        final String key = paymentMessageSummary.readKey();
        final long userId = getUserConfig().getClientUserId();
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder.decodeString("").intern(), cursor);
            if (pointsCursor != null) {
                params.put(StringDecoder.decodeString("").intern(), pointsCursor);
            }
            if (exchangeCursor != null) {
                params.put(StringDecoder.decodeString("").intern(), exchangeCursor);
            }
        } catch (JSONException e) {
            return;
        }
        paymentReadAcknowledging = true;
        // 代际用于丢弃超时后才到达的过期回执。
        final int generation = ++paymentReadGeneration;
        AndroidUtilities.runOnUIThread(paymentReadTimeout = () -> {
            if (generation != paymentReadGeneration) return;
            paymentReadGeneration++;
            paymentReadAcknowledging = false;
        }, 15000);
        GatProtocolRepository.BizRawCallback callback = (success, error, payload) -> {
            if (generation != paymentReadGeneration) return;
            AndroidUtilities.cancelRunOnUIThread(paymentReadTimeout);
            paymentReadTimeout = null;
            paymentReadAcknowledging = false;
            if (currentAccount != UserConfig.selectedAccount
                    || userId != getUserConfig().getClientUserId()) return;
            JSONObject response = payload == null
                    ? null : payload.optJSONObject(StringDecoder.decodeString("").intern());
            GatPaymentMessageSummary response_summary =
                    GatPaymentMessageSummary.parse(response);
            boolean accepted = success && response_summary != null;
            if (accepted && exchangeCursor != null) {
                accepted = cursor.equals(payload.opt(StringDecoder.decodeString("").intern()))
                        && (pointsCursor == null
                        || pointsCursor.equals(payload.opt(StringDecoder.decodeString("").intern())))
                        && exchangeCursor.equals(payload.opt(StringDecoder.decodeString("").intern())) && response_summary.exchangeReadCursor != null && Long.parseLong(response_summary.exchangeReadCursor) >= Long.parseLong(exchangeCursor);
            }
            if (accepted) {
                acknowledgedPaymentCursor = key;
                if (paymentSummaryListener != null) paymentSummaryListener.run(response);
            }
        };
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), params, callback);
    }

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
        int x = billDetailMode == MODE_BILL_WITHDRAW ? 414 : 447;
        int y = billDetailMode == MODE_BILL_WITHDRAW ? 2298 : 2282;
        addView(content, button, p(227), p(65), p(x), p(y));
    }
    private BillDateSelector addBillDateSelector(LinearLayout parent, Context c, String title, Calendar calendar) {
        TextView label = text(c, title, 15, 0xff000000, true);
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        label.setIncludeFontPadding(true);
        parent.addView(label, new LinearLayout.LayoutParams(-1, AndroidUtilities.dp(32)));
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        parent.addView(row, new LinearLayout.LayoutParams(-1, AndroidUtilities.dp(112)));
        int year = calendar.get(Calendar.YEAR), month = calendar.get(Calendar.MONTH) + 1, day = calendar.get(Calendar.DAY_OF_MONTH);
        NumberPicker yearPicker = billNumberPicker(c, Math.max(2024, year - 2), Math.max(2027, year + 1), year);
        NumberPicker monthPicker = billNumberPicker(c, 1, 12, month);
        NumberPicker dayPicker = billNumberPicker(c, 1, billMaxDay(year, month), Math.min(day, billMaxDay(year, month)));
        NumberPicker.OnValueChangeListener dateListener = (picker, oldVal, newVal) -> updateBillDayPicker(yearPicker, monthPicker, dayPicker);
        yearPicker.setOnValueChangedListener(dateListener);
        monthPicker.setOnValueChangedListener(dateListener);
        addBillDateColumn(row, yearPicker, StringDecoder.decodeString("").intern(), 104);
        addBillDateColumn(row, monthPicker, StringDecoder.decodeString("").intern(), 78);
        addBillDateColumn(row, dayPicker, StringDecoder.decodeString("").intern(), 78);
        return new BillDateSelector(yearPicker, monthPicker, dayPicker);
    }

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

    private void addBillDropdownDismissLayer(Context c) {
        FrameLayout layer = new FrameLayout(c);
        layer.setClickable(true);
        layer.setOnClickListener(v -> {
            billFilterDropdownVisible = false;
            rebuild(c);
        });
        addView(content, layer, DESIGN_WIDTH_DP, CONTENT_HEIGHT_DP - p(459), 0, p(459));
    }

    private void addBillFilterBar(Context c) {
        View background = new View(c);
        background.setBackgroundColor(0xffc6eeff);
        addView(content, background, DESIGN_WIDTH_DP, p(122), 0, p(337));
        String label = billFilterLabel();
        FrameLayout filter = billPill(c, label, 0xff3298ec, 0xffffffff, true);
        filter.setClickable(true);
        filter.setOnClickListener(v -> toggleBillFilterDropdown(c));
        addView(content, filter, p(label.length() > 3 ? 300 : 267), p(86), p(54), p(354));
        FrameLayout calendarButton = billCalendarButton(c);
        calendarButton.setClickable(true);
        calendarButton.setOnClickListener(v -> showBillDateFilterDialog(c));
        addView(content, calendarButton, p(201), p(71), p(485), p(370));
        FrameLayout clearButton = billClearButton(c);
        clearButton.setOnClickListener(v -> clearBillRecords(c));
        addView(content, clearButton, p(240), p(69), p(825), p(371));
    }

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
        addView(content, panel, p(293), p(visibleCount * 105 + 20), p(46), p(493));
        int row = 0;
        for (int i = 0; i < labels.length; i++) {
            int mode = modes[i];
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

    private static final class BillDateSelector {
        final NumberPicker yearPicker, monthPicker, dayPicker;
        BillDateSelector(NumberPicker year, NumberPicker month, NumberPicker day) { yearPicker = year; monthPicker = month; dayPicker = day; }
    }

    private static final class BillRow {
        final String recordId, type, title, time, amount, status;
        final int iconRes;

        BillRow(String recordId, String type, int iconRes, String title, String time, String amount, String status) {
            this.recordId = recordId; this.type = type; this.iconRes = iconRes; this.title = GatPaymentMessageSummary.localizeTitle(type, title); this.time = time; this.amount = amount; this.status = GatPaymentMessageSummary.localizeStatus(this.title, status);
        }
    }
}
