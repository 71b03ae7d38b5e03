package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

// Mall panels: the record list, the sign dialog and sign panel, the top bar, and the calendar and goods helpers.
public class GatMallActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    private EditText checkoutAddressInput;
    private EditText checkoutNameInput;
    private EditText checkoutPhoneInput;
    private boolean commerceDestroyed;
    private FrameLayout content;
    private boolean ordersFailed;
    private boolean pointRecordsFailed;
    private boolean qaPreview;
    private int recordScrollY;
    private ScrollView recordViewport;
    private boolean showFlowPanel;
    private boolean showSignDialog;
    private boolean signedToday;
    private int recordMode = 0;
    private int signAddedPoints = 1;
    private final GatRewardRules rewardRules = new GatRewardRules();
    private int signCurrentDay = 1;
    private String signCalendarMonth = "";

    private final GatPointsActivity.HistoryCursor orderPages =
            new GatPointsActivity.HistoryCursor(StringDecoder._se_v1("").intern());
    private final GatPointsActivity.HistoryCursor pointPages =
            new GatPointsActivity.HistoryCursor(StringDecoder._se_v1("").intern());
    private String checkoutAddress = "";
    private String checkoutReceiverName = "";
    private String checkoutReceiverPhone = "";

    private void buildRecordPanel(Context context) {
        final int pointerX = recordMode == 1 ? 82 : (recordMode == 2 ? 180 : 282);
        addImage(content, context, R.drawable.im_mall_record_pointer, 18, 13, pointerX, 382, ImageView.ScaleType.FIT_CENTER);
        if (recordMode == 1) {
            buildCalendarRecordPanel(context);
            return;
        }
        addImage(content, context, R.drawable.im_mall_record_panel, 361, 127, 7, 394, ImageView.ScaleType.FIT_XY);

        final FrameLayout clearButton = new FrameLayout(context);
        clearButton.setClickable(true);
        clearButton.setOnClickListener(v -> clearCurrentRecords(context));
        addView(content, clearButton, 80, 23, 285, 387);
        clearButton.addView(cutImage(context, R.drawable.im_mall_clear_button, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(-1, -1f));
        clearButton.addView(cutImage(context, R.drawable.im_mall_clear_icon, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(15), s(15), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(5), 0, 0, 0));
        TextView clearText = text(context, StringDecoder._se_v1("").intern(), 10, 0xffffffff, true);
        clearText.setGravity(Gravity.CENTER_VERTICAL);
        clearButton.addView(clearText, LayoutHelper.createFrame(-1, -1f,
                Gravity.LEFT | Gravity.TOP, s(21), 0, 0, 0));

        final boolean pointsMode = recordMode == 2;
        final List<MallRecord> points = pointsMode ? pointsForDisplay() : null;
        final List<MallOrder> orders = pointsMode ? null : ordersForDisplay();
        final int rows = pointsMode ? points.size() : orders.size();
        final GatPointsActivity.HistoryCursor cursor = pointsMode ? pointPages : orderPages;
        final boolean history = pointsMode ? pointRecordsFailed : ordersFailed;
        final ScrollView recordViewport = new ScrollView(context);
        recordViewport.setFillViewport(true);
        recordViewport.setVerticalScrollBarEnabled(false);
        // Keep the parent from stealing the gesture while the record list scrolls
        recordViewport.setOnTouchListener((v, event) -> {
            final int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            return false;
        });
        addView(content, recordViewport, 351, 115, 11, 406);
        final FrameLayout list = new FrameLayout(context);
        final boolean hasFooter = !qaPreview;
        final int listHeight = rows * 39 + (hasFooter ? 30 : 0);
        recordViewport.addView(list, LayoutHelper.createScroll(-1, s(Math.max(115, listHeight)), Gravity.TOP));
        this.recordViewport = recordViewport;
        recordViewport.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (this.recordViewport == recordViewport && !commerceDestroyed && !isPaused()) {
                recordScrollY = recordViewport.getScrollY();
            }
        });
        final int restoredRecordScroll = recordScrollY;
        recordViewport.post(() -> {
            if (this.recordViewport == recordViewport && !commerceDestroyed && !isPaused()) {
                recordViewport.scrollTo(0, restoredRecordScroll);
            }
        });
        for (int i = 0; i < rows; i++) {
            final int top = i * 39;
            if (pointsMode) {
                final MallRecord r = pointsForDisplay().get(i);
                addRecordRow(list, context, r.title, r.time, r.value, top);
                addPointRecordRowClick(list, context, r, top);
            } else {
                final MallOrder o = ordersForDisplay().get(i);
                addRecordRow(list, context, o.title, o.time, o.pointsDisplay(), top);
                addOrderRowClick(list, context, o, top);
            }
            addImage(list, context, R.drawable.im_mall_record_divider, 351, 1, 0, top + 36, ImageView.ScaleType.FIT_XY);
        }
        if (!qaPreview) {
            final String state = cursor.loading()
                    ? StringDecoder._se_v1("").intern() :
                    (history ? StringDecoder._se_v1("").intern() :
                            (cursor.hasMore() ? StringDecoder._se_v1("").intern() :
                                    (rows == 0 ? StringDecoder._se_v1("").intern() :
                                            StringDecoder._se_v1("").intern())));
            final TextView moreLabel = text(context, state, 10, 0xff777777, false);
            moreLabel.setGravity(Gravity.CENTER);
            moreLabel.setOnClickListener(v -> {
                if (pointsMode) {
                    requestPointsPage(context);
                } else {
                    requestOrderPage(context);
                }
            });
            addView(list, moreLabel, 351, 30, 0, rows * 39);
        }
    }

    private void buildSignDialog(Context context) {
        final View dim = new View(context);
        dim.setBackgroundColor(0);
        addView(content, dim, 375, 820, 0, 0);
        dim.setOnClickListener(v -> {
            showSignDialog = false;
            render(context);
        });

        final FrameLayout dialog = new FrameLayout(context);
        final GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xfffff5f5, 0xffff5757});
        bg.setCornerRadius(px(10));
        dialog.setBackground(bg);
        addView(content, dialog, 238, 162, 68, 132);

        final ImageView close = cutImage(context, R.drawable.im_mall_dialog_close, ImageView.ScaleType.FIT_CENTER);
        close.setOnClickListener(v -> {
            showSignDialog = false;
            render(context);
        });
        close.setClickable(true);
        dialog.addView(close, LayoutHelper.createFrame(s(18), s(18),
                Gravity.RIGHT | Gravity.TOP, 0, s(10), s(12), 0));

        final TextView title = text(context, StringDecoder._se_v1("").intern(), 22, 0xff555555, false);
        title.setGravity(Gravity.CENTER);
        dialog.addView(title, LayoutHelper.createFrame(-1, s(44), Gravity.LEFT | Gravity.TOP, 0, s(17), 0, 0));

        final FrameLayout pointCard = new FrameLayout(context);
        dialog.addView(pointCard, LayoutHelper.createFrame(s(51), s(53), Gravity.LEFT | Gravity.TOP, s(94), s(72), 0, 0));
        pointCard.addView(cutImage(context, R.drawable.im_mall_sign_points_card, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(-1, -1f));
        final TextView points = text(context, StringDecoder._se_v1("").intern(), 11, 0xffffffff, true);
        points.setGravity(Gravity.CENTER);
        pointCard.addView(points,LayoutHelper.createFrame(-1, s(17), Gravity.LEFT | Gravity.TOP, 0, 0, 0 ,0));
        pointCard.addView(pointsNumber(context, String.valueOf(signAddedPoints), 22, 0xffb86800),
                LayoutHelper.createFrame(-1, s(34), Gravity.LEFT | Gravity.TOP, 0, s(17), 0, 0));

        final TextView hint = text(context, StringDecoder._se_v1("").intern(), 12, 0xff555555, false);
        hint.setGravity(Gravity.CENTER);
        dialog.addView(hint, LayoutHelper.createFrame(-1, s(30), Gravity.LEFT | Gravity.TOP, 0, s(126), 0, 0));
    }

    private void buildSignPanel(Context context) {
        addImage(content, context, R.drawable.im_mall_sign_panel, 361, 145, 7, 250, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_dash_long, 101, 2, 48, 274, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_dash_short, 205, 2, 149, 274, ImageView.ScaleType.FIT_XY);

        final int[] x = {16, 67, 118, 169, 220, 271, 322};
        final int signDay = normalizeSignDay(signCurrentDay);
        for (int i = 0; i < 7; i++) {
            final int day = i + 1;
            final int iconX = x[i];
            addImage(content, context, signDayDrawable(day, signDay), 35, 35,
                    iconX, 259, ImageView.ScaleType.FIT_XY);
            final String value = qaPreview
                    ? StringDecoder._se_v1("").intern() + day
                    : (!rewardRules.loaded
                    ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern() + rewardRules.signRewards[i]);
            addView(content, pointsNumber(context, value, 16, 0xffffffff),
                    35, 35, iconX, 259);
        }

        final FrameLayout sign = imageButton(context, R.drawable.im_mall_daily_sign_bg, 101, 27, 32, 307, v -> {
            if (!qaPreview) {
                signDaily(context);
                return;
            }
            showSignDialog = true;
            showFlowPanel = false;
            recordMode = 0;
            render(context);
        });
        if (signedToday) {
            sign.removeAllViews();
            sign.setBackground(labelBackground(0xffffffff, px(3), 0xffaa0000));
        }
        final TextView signLabel = text(context,
                signedToday
                        ? StringDecoder._se_v1("").intern()
                        : (rewardRules.loaded && !rewardRules.signEnabled
                        ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern()),
                15,
                signedToday ? 0xffaa0000 : 0xffffffff, true);
        signLabel.setGravity(Gravity.CENTER);
        signLabel.setSingleLine(true);
        signLabel.setMaxLines(1);
        sign.addView(signLabel, LayoutHelper.createFrame(s(68), -1f,
                Gravity.LEFT | Gravity.TOP, s(5), 0, 0, 0));
        final ImageView signIcon = cutImage(context, R.drawable.im_mall_sign_icon, ImageView.ScaleType.FIT_CENTER);
        sign.addView(signIcon, LayoutHelper.createFrame(s(21), s(16),
                Gravity.LEFT | Gravity.TOP, s(74), s(6), 0, 0));

        final FrameLayout flow = imageButton(context, R.drawable.im_mall_flow_button_bg, 86, 24, 259, 309, v -> {
            showFlowPanel = !showFlowPanel;
            showSignDialog = false;
            recordMode = 0;
            final boolean shouldLoadMall = showFlowPanel && !qaPreview;
            if (shouldLoadMall) {
                loadMallHome(context);
            }
            render(context);
        });
        if (showFlowPanel) {
            flow.removeAllViews();
            flow.setBackground(labelBackground(0xff5cb9ef, px(3), 0xffffffff));
        }
        final TextView flowLabel = text(context, StringDecoder._se_v1("").intern(), 12,
                showFlowPanel ? 0xffffffff : 0xff0036b8, true);
        flowLabel.setGravity(Gravity.CENTER_VERTICAL);
        flow.addView(flowLabel, LayoutHelper.createFrame(s(66), -1f,
                Gravity.LEFT | Gravity.TOP, s(7), 0, 0, 0));
        final ImageView flowArrow = cutImage(context,
                showFlowPanel ? R.drawable.im_mall_flow_arrow_down : R.drawable.im_mall_flow_arrow_right,
                ImageView.ScaleType.FIT_CENTER);
        flow.addView(flowArrow, LayoutHelper.createFrame(
                s(showFlowPanel ? 17 : 14), s(showFlowPanel ? 14 : 18),
                Gravity.RIGHT | Gravity.TOP, 0, s(showFlowPanel ? 5 : 3), s(6), 0));

        addRecordButton(context, StringDecoder._se_v1("").intern(), 30, 350, 1);
        addRecordButton(context, StringDecoder._se_v1("").intern(), 115, 350, 2);
        addRecordButton(context, StringDecoder._se_v1("").intern(), 200, 350, 3);
        addRecordButton(context, StringDecoder._se_v1("").intern(), 285, 350, 4);
    }

    private void buildTopBar(Context context) {
        final ImageView back = addImage(content, context, R.drawable.im_mall_back_arrow, 18, 22,
                20, 54, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> {
            if (getParentLayout() != null && getParentLayout().getLastFragment() == this) {
                finishFragment();
            } else if (getParentLayout() != null) {
                final MainTabsActivity tabs = getParentLayout().findFragment(MainTabsActivity.class);
                if (tabs != null) {
                    tabs.openTab(0, true);
                }
            }
        });

        final TextView title = text(context, StringDecoder._se_v1("").intern(), 20, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        title.setLetterSpacing(0.18f);
        title.setShadowLayer(px(2), px(2), px(2), 0x99000000);
        addView(content, title, 180, 55, 98, 38);

        final ImageView refresh = addImage(content, context, R.drawable.im_main_refresh, 18, 20,
                334, 55, ImageView.ScaleType.FIT_CENTER);
        refresh.setContentDescription(StringDecoder._se_v1("").intern());
        final View refreshHit = new View(context);
        refreshHit.setOnClickListener(v -> refreshPage());
        refreshHit.setContentDescription(StringDecoder._se_v1("").intern());
        addView(content, refreshHit, 64, 55, 311, 38);
    }

    private void cacheCheckoutInputFields() {
        checkoutAddress = fieldValue(checkoutAddressInput);
        checkoutReceiverName = fieldValue(checkoutNameInput);
        checkoutReceiverPhone = fieldValue(checkoutPhoneInput);
    }

    private String calendarDateKey(int year, int month, int day) {
        return String.format(Locale.US,
                StringDecoder._se_v1("").intern(),
                year, month, day);
    }

    private int calendarMonthNumber(String yearMonth) {
        final String month = normalizeCalendarMonth(yearMonth);
        if (TextUtils.isEmpty(month)) {
            return 0;
        }
        try {
            return Integer.parseInt(month.substring(5, 7));
        } catch (Exception ignored) {
            return 0;
        }
    }

    private Calendar calendarMonthStart() {
        final String configuredMonth = normalizeCalendarMonth(signCalendarMonth);
        final Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(configuredMonth)) {
            final int year = calendarYear(configuredMonth);
            final int month = calendarMonthNumber(configuredMonth);
            if (year > 0 && month > 0) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month - 1);
            }
        }
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private int calendarYear(String yearMonth) {
        final String month = normalizeCalendarMonth(yearMonth);
        if (TextUtils.isEmpty(month)) {
            return 0;
        }
        try {
            return Integer.parseInt(month.substring(0, 4));
        } catch (Exception ignored) {
            return 0;
        }
    }

    private int categoryForGoods(MallGoods item) {
        final String category = normalizedGoodsKey(item.category);
        if (category.contains(StringDecoder._se_v1("").intern())
                || category.contains(StringDecoder._se_v1("").intern())
                || category.contains(StringDecoder._se_v1("").intern())) {
            return 1;
        }
        if (category.contains(StringDecoder._se_v1("").intern())
                || category.contains(StringDecoder._se_v1("").intern())
                || category.contains(StringDecoder._se_v1("").intern())
                || category.contains(StringDecoder._se_v1("").intern())) {
            return 0;
        }
        final String searchable = normalizedGoodsKey(item.goodsId
                + StringDecoder._se_v1("").intern()
                + item.imageKey
                + StringDecoder._se_v1("").intern()
                + item.title);
        if (searchable.contains(StringDecoder._se_v1("").intern())
                || searchable.contains(StringDecoder._se_v1("").intern())) {
            return 1;
        }
        return 0;
    }

    private static class MallGoods {
        final String goodsId;
        final String title;
        final int points;
        final String category;
        final String tag;
        final String imageKey;
        final String imageUrl;
        final int stock;
        final boolean available;

        MallGoods(String goodsId, String title, int points, String category, String tag, String imageKey, String imageUrl, int stock, boolean available) {
            this.goodsId = goodsId;
            this.title = title;
            this.points = points;
            this.category = category;
            this.tag = TextUtils.isEmpty(tag) ? StringDecoder._se_v1("").intern() : tag;
            this.imageKey = imageKey;
            this.imageUrl = imageUrl;
            this.stock = stock;
            this.available = available;
        }

        String pointsDisplay() {
            return StringDecoder._se_v1("").intern() + points;
        }
    }

    private static class MallRecord {
        final String recordId;
        final String title;
        final String time;
        final String value;

        MallRecord(String title, String time, String value) {
            this("", title, time, value);
        }

        MallRecord(String recordId, String title, String time, String value) {
            this.recordId = recordId;
            this.title = title;
            this.time = time;
            this.value = value;
        }
    }

    private static class MallOrder {
        final String orderId;
        final String title;
        final String time;
        final int points;
        final String pointsText;

        MallOrder(String orderId, String title, String time, int points, String pointsText) {
            this.orderId = orderId;
            this.title = title;
            this.time = time;
            this.points = points;
            this.pointsText = pointsText;
        }

        String pointsDisplay() {
            if (!TextUtils.isEmpty(pointsText)) {
                return pointsText;
            }
            return points > 0 ? StringDecoder._se_v1("").intern() + points : "";
        }
    }
}
