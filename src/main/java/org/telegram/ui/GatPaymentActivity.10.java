package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.Calendar;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatPaymentActivity extends BaseFragment {
    private FrameLayout content;
    private FrameLayout menuOverlay;
    private float scaleFactor = 1f;
    private int paymentSafeTopPx;
    private int initialMode;
    private int currentState;
    private int billDetailMode;
    private String billStartDate;
    private String billEndDate;
    private boolean paymentHomeMode;
    private boolean paymentInitialTabSelected;
    private boolean billFilterDropdownVisible;
    private boolean menuVisible;
    private boolean exchangeLoaded;
    private String loadedBillType;
    private BillRow[] loadedBillRows;
    private PaymentRecord[] walletRecords;
    private PaymentRecord[] redPointsRecords;
    private PaymentRecord[] rechargeWithdrawRecords;
    private PaymentRecord[] pointsOrderRecords;

    private static class BillRow {
        final String recordId;
        final String type;
        final String title;
        final String time;
        final String status;
        final String amount;
        final int iconRes;

        BillRow(String recordId, String type, int iconRes, String title, String time, String amount, String status) {
            this.recordId = recordId;
            this.type = type;
            this.iconRes = iconRes;
            this.title = GatPaymentMessageSummary.localizeTitle(type, title);
            this.time = time;
            this.amount = amount;
            this.status = GatPaymentMessageSummary.localizeStatus(this.title, status);
        }
    }

    private static class BillDateSelector {
        final NumberPicker yearPicker;
        final NumberPicker monthPicker;
        final NumberPicker dayPicker;

        BillDateSelector(NumberPicker yearPicker, NumberPicker monthPicker, NumberPicker dayPicker) {
            this.yearPicker = yearPicker;
            this.monthPicker = monthPicker;
            this.dayPicker = dayPicker;
        }
    }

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

    private void setInitialMode(int mode) {
        initialMode = mode;
        menuVisible = false;
        billFilterDropdownVisible = false;
        billDetailMode = -1;
        currentState = 0;
        if (mode >= 20 && mode <= 28) {
            billDetailMode = mode;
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

    private void setMenuVisible(Context context, boolean visible) {
        menuVisible = visible;
        rebuildMenuOverlay(context);
    }

    private float sf(float value) {
        return value * scaleFactor;
    }

    private boolean shouldShowBillBottomClearButton() {
        return billDetailMode >= 22 && billDetailMode <= 27;
    }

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

    private int sourceSize(float mockPx) {
        return s(mockPx / 3.0f);
    }

    private void switchBillFilter(Context context, int mode) {
        if (mode < 20 || mode > 28) return;
        billDetailMode = mode;
        billFilterDropdownVisible = false;
        String billType = loadedBillType = billTypeForMode();
        loadedBillRows = new BillRow[0];
        rebuild(context);
        loadBillRows(context, billType, true, null);
    }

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

    private void updateBillDayPicker(NumberPicker yearPicker, NumberPicker monthPicker, NumberPicker dayPicker) {
        int maxDay = billMaxDay(yearPicker.getValue(), monthPicker.getValue());
        int selectedDay = dayPicker.getValue();
        dayPicker.setMaxValue(maxDay);
        dayPicker.setValue(Math.min(selectedDay, maxDay));
    }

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

    @Override
    public boolean canBeginSlide() { return true; }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);

        content = new FrameLayout(context);
        if (paymentHomeMode) {
            root.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        } else {
            ScrollView scrollView = new ScrollView(context);
            scrollView.setFillViewport(false);
            scrollView.setVerticalScrollBarEnabled(false);
            root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            int logicalSourceHeight = billDetailMode >= 20 ? 850 : p(2436f);
            scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(logicalSourceHeight), Gravity.TOP));
        }

        menuOverlay = new FrameLayout(context);
        menuOverlay.setVisibility(View.GONE);
        root.addView(menuOverlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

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
            root.post(root::requestApplyInsets);
        }

        rebuild(context);
        loadInitialProtocolData(context);
        fragmentView = root;
        return fragmentView;
    }
}
