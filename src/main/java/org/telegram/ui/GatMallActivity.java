package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatMallActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    public static final int MODE_QA_MALL_DEFAULT = 0;
    public static final int MODE_QA_EXCHANGE_RECORD = 1;
    public static final int MODE_QA_SIGN_DIALOG = 2;
    public static final int MODE_QA_SIGN_CALENDAR = 3;
    public static final int MODE_QA_FLOW_EXCHANGE = 4;
    public static final int MODE_QA_POINTS_RECORD = 5;
    private static final int RECORD_NONE = 0;
    private static final int RECORD_SIGN = 1;
    private static final int RECORD_POINTS = 2;
    private static final int RECORD_EXCHANGE = 3;
    private static final int RECORD_NOTICE = 4;
    private static final int CHECKOUT_MODE_CONFIRM = 0;
    private static final int CHECKOUT_MODE_NEXT = 1;
    private static final int MALL_CATEGORY_NEWBIE = 0;
    private static final int MALL_CATEGORY_MEMBER = 1;
    private boolean qaPreview;
    private boolean embeddedMode;

    private static final int STATUS_OFFSET_DP = 38;
    private static final int TOP_BAR_HEIGHT_DP = 55;
    private static final int DESIGN_WIDTH_DP = 375;

    private float scaleFactor = 1.0f;
    private FrameLayout root;
    private FrameLayout content;
    private ScrollView scrollView;

    private int qaMode = MODE_QA_MALL_DEFAULT;
    private int recordMode = RECORD_NONE;
    private int currentPoints = 0;
    private String exchangeNotice = "";
    private long currentFlowCents = 0L;
    private int signAddedPoints = 1;
    private final GatRewardRules rewardRules = new GatRewardRules();
    private int signCurrentDay = 1;
    private String signCalendarMonth = "";
    private final GatPointsActivity.HistoryCursor orderPages = new GatPointsActivity.HistoryCursor(StringDecoder.decodeString("").intern());
    private final GatPointsActivity.HistoryCursor pointPages = new GatPointsActivity.HistoryCursor(StringDecoder.decodeString("").intern());
    private boolean loadingRecords;
    private boolean mallOrdersLoaded;
    private boolean mallGoodsLoaded;
    private boolean pointRecordsLoaded;
    private boolean pointRecordsFailed;
    private boolean ordersFailed;
    private boolean flowLoaded;
    private boolean loadingHome;
    private boolean signingDaily;
    private boolean exchangingFlow;
    private int checkoutMode = CHECKOUT_MODE_NEXT;
    private int selectedMallCategory = MALL_CATEGORY_MEMBER;
    private boolean showSignDialog;
    private boolean showCheckoutPanel;
    private boolean showFlowPanel;
    private ScrollView recordViewport;
    private ScrollView productScrollView;
    private int recordScrollY;
    private String checkoutGoodsId = "";
    private String checkoutIdempotencyKey = "";
    private String checkoutAddressId = StringDecoder.decodeString("").intern();
    private String checkoutProvince = StringDecoder.decodeString("").intern();
    private String checkoutAddress = "";
    private String checkoutReceiverName = "";
    private String checkoutReceiverPhone = "";
    private EditText checkoutNameInput;
    private EditText checkoutPhoneInput;
    private EditText checkoutAddressInput;
    private boolean loadingCheckoutAddress;
    private boolean savingCheckoutAddress;
    private boolean creatingOrder;
    private final ArrayList<MallGoods> mallGoods = new ArrayList<>();
    private final ArrayList<MallOrder> mallOrders = new ArrayList<>();
    private final ArrayList<MallRecord> pointRecords = new ArrayList<>();
    private final Set<String> signCalendarSignedDates = new HashSet<>();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final GatRecordClearController recordClearController = new GatRecordClearController(this);
    private boolean signedToday;
    private boolean commerceDestroyed;
    private Runnable checkoutTimeout;
    private int checkoutGeneration;
    private Runnable flowExchangeTimeout;
    private int flowExchangeGeneration;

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

        MallGoods(String goodsId, String title, int points, String category, String tag,
                  String imageKey, String imageUrl,
                  int stock, boolean available) {
            this.goodsId = goodsId;
            this.title = title;
            this.points = points;
            this.category = category;
            this.tag = TextUtils.isEmpty(tag) ? StringDecoder.decodeString("").intern() : tag;
            this.imageKey = imageKey;
            this.imageUrl = imageUrl;
            this.stock = stock;
            this.available = available;
        }

        String pointsDisplay() {
            return new StringBuilder(StringDecoder.decodeString("").intern()).append(points).toString();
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
            return points > 0 ? new StringBuilder(StringDecoder.decodeString("").intern()).append(points).toString() : "";
        }
    }

    private ImageView addImage(FrameLayout parent, Context context, int resource, int width, int height, int x, int y, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resource, scaleType);
        addView(parent, image, width, height, x, y);
        return image;
    }

    // Places a view at scaled top-left coordinates inside the parent.
    private void addView(FrameLayout parent, View view, int width, int height, int x, int y) {
        parent.addView(view, LayoutHelper.createFrame(s(width), s(height), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
    }

    private void addProduct(Context context, int frame, int y, int image, int imageX, int tag, int imageWidth, int imageHeight, MallGoods goods) {
        addImage(content, context, frame, 357, 79, 10, y, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_product_frame, 68, 68, 20, y + 6, ImageView.ScaleType.FIT_XY);
        if (!TextUtils.isEmpty(goods.imageUrl)) {
            BackupImageView icon = new BackupImageView(context);
            icon.getImageReceiver().setCurrentAccount(currentAccount);
            icon.getImageReceiver().setAspectFit(true);
            addView(content, icon, 62, 62, 23, y + 9);
            icon.setImage(goods.imageUrl, StringDecoder.decodeString("").intern(), null);
        } else {
            addImage(content, context, image, imageWidth, imageHeight, imageX, y + tag, ImageView.ScaleType.FIT_XY);
        }

        TextView label = text(context, goods.title, 10, 0xff444444, false);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setBackgroundResource(R.drawable.im_mall_text_label_wide);
        addView(content, label, 90, 24, 96, y + 18);

        TextView tagText = text(context, goods.tag, 8, 0xffff0000, true);
        tagText.setGravity(Gravity.CENTER);
        tagText.setBackgroundResource(R.drawable.im_mall_tag_bg);
        addView(content, tagText, 46, 12, 190, y + 19);

        TextView points = text(context, goods.pointsDisplay(), 12, 0xffb00000, true);
        points.setGravity(Gravity.CENTER);
        points.setSingleLine(true);
        points.setBackgroundResource(R.drawable.im_mall_text_label_small);
        addView(content, points, 70, 26, 96, y + 49);

        FrameLayout exchange = imageButton(context, R.drawable.im_mall_exchange_button, 42, 27, 300, y + 42, v -> {
            showSignDialog = false;
            showFlowPanel = false;
            recordMode = RECORD_NONE;
            if (!goods.available || goods.stock <= 0) {
                showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
                return;
            }
            if (qaPreview) {
                openCheckoutPanel(context, goods.goodsId, null);
                return;
            }
            exchangeMallGoods(context, goods);
        });
        exchange.addView(cutImage(context, R.drawable.im_mall_exchange_text, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(s(27), s(13), Gravity.LEFT | Gravity.TOP, s(8), s(7), 0, 0));
    }

    private void addRecordButton(Context context, String title, int x, int y, int mode) {
        FrameLayout button = imageButton(context, R.drawable.im_mall_record_button_bg, 60, 24, x, y, v -> {
            if (mode == RECORD_NOTICE) {
                String notice = TextUtils.isEmpty(exchangeNotice) ? StringDecoder.decodeString("").intern() : exchangeNotice;
                showModal(StringDecoder.decodeString("").intern(), notice);
                return;
            }
            recordMode = recordMode == mode ? RECORD_NONE : mode;
            orderPages.reset(StringDecoder.decodeString("").intern());
            pointPages.reset(StringDecoder.decodeString("").intern());
            pointRecordsFailed = false;
            ordersFailed = false;
            recordScrollY = 0;
            showSignDialog = false;
            showFlowPanel = false;
            render(context);
            if (!qaPreview) {
                if (recordMode == RECORD_EXCHANGE) {
                    loadMallOrders(context);
                } else if (recordMode == RECORD_POINTS) {
                    loadPointsRecords(context);
                } else if (recordMode == RECORD_SIGN) {
                    loadSignCalendar(context);
                }
            }
        });
        if (recordMode == mode) {
            button.removeAllViews();
            button.setBackground(labelBackground(0xff5cb9ef, px(3), 0xffffffff));
        }
        TextView label = text(context, title, 12, recordMode == mode ? 0xffffffff : 0xff0036b8, true);
        label.setGravity(Gravity.CENTER);
        button.addView(label, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void addRecordRow(FrameLayout parent, Context context, String title, String time, String value, int y) {
        TextView rowTitle = text(context, title, 10, 0xff333333, true);
        rowTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(parent, rowTitle, 150, 18, 19, y);

        TextView rowTime = text(context, time, 7, 0xff444444, false);
        rowTime.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(parent, rowTime, 160, 15, 19, y + 18);

        TextView rowValue = text(context, value, 12, 0xff000000, true);
        rowValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addView(parent, rowValue, 80, 28, 264, y + 2);
    }

    private void addCategoryFilterButton(Context context, int mall, int select, int x, int y, int category) {
        FrameLayout button = imageButton(context, mall, 63, 28, x, y, v -> selectMallCategory(context, category));
        button.addView(cutImage(context, select, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(s(49), s(13), Gravity.LEFT | Gravity.TOP, s(7), s(7), 0, 0));
        if (selectedMallCategory == category) {
            View highlight = new View(context);
            GradientDrawable selected = new GradientDrawable();
            selected.setColor(Color.TRANSPARENT);
            selected.setCornerRadius(px(5));
            selected.setStroke(px(2), Color.WHITE);
            highlight.setBackground(selected);
            button.addView(highlight, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void addCategoryFilterHotspot(Context context, int x, int y, int width, int height, int category) {
        FrameLayout hotspot = new FrameLayout(context);
        hotspot.setClickable(true);
        hotspot.setOnClickListener(v -> selectMallCategory(context, category));
        addView(content, hotspot, width, height, x, y);
    }

    private void addOrderRowClick(FrameLayout parent, Context context, MallOrder order, int y) {
        if (order == null || TextUtils.isEmpty(order.orderId)) {
            return;
        }
        View touchArea = new View(context);
        touchArea.setBackgroundColor(Color.TRANSPARENT);
        touchArea.setClickable(true);
        touchArea.setOnClickListener(v -> openMallOrderDetail(order));
        touchArea.setOnLongClickListener(v -> {
            Runnable delete = () -> deleteMallOrderRecord(context, order);
            confirmRecordDeletion(StringDecoder.decodeString("").intern(), delete);
            return true;
        });
        addView(parent, touchArea, 351, 39, 0, y);
    }

    private void addPointRecordRowClick(FrameLayout parent, Context context, MallRecord record, int y) {
        if (record == null) {
            return;
        }
        View touchArea = new View(context);
        touchArea.setBackgroundColor(Color.TRANSPARENT);
        touchArea.setClickable(true);
        touchArea.setOnClickListener(v -> {
            if (TextUtils.isEmpty(record.recordId) || TextUtils.isEmpty(record.recordId.trim())) {
                showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
                return;
            }
            int pointMode = GatPointsActivity.pointDetailMode(record.value);
            if (pointMode < 0) {
                showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
                return;
            }
            presentFragment(new GatOrderDetailActivity(pointMode, record.recordId.trim()));
        });
        touchArea.setOnLongClickListener(v -> {
            Runnable delete = () -> deletePointRecord(context, record);
            confirmRecordDeletion(StringDecoder.decodeString("").intern(), delete);
            return true;
        });
        addView(parent, touchArea, 351, 39, 0, y);
    }

    private void addCalendarText(Context context, FrameLayout parent, String value, int textSize, int textColor,
                                 int x, int y, int width, int height, boolean bold) {
        TextView label = text(context, value, textSize, textColor, bold);
        label.setGravity(Gravity.CENTER);
        parent.addView(label, LayoutHelper.createFrame(s(width), s(height), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
    }

    // Adds a labelled single-line input; the label sits 16 units above the field.
    private EditText addCheckoutInputRow(Context context, FrameLayout parent, String label, String hint, String value,
                                         int x, int y, boolean showEditIcon) {
        TextView title = text(context, label, 10, 0xff333333, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        parent.addView(title, LayoutHelper.createFrame(s(96), s(17), Gravity.LEFT | Gravity.TOP, s(35), s(y - 16), 0, 0));

        FrameLayout field = new FrameLayout(context);
        field.setBackground(labelBackground(Color.WHITE, px(3), 0xff666666));
        parent.addView(field, LayoutHelper.createFrame(s(315), s(27), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));

        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(10.0f));
        input.setTextColor(0xff000000);
        input.setHint(hint);
        input.setHintTextColor(0xff777777);
        if (!TextUtils.isEmpty(value)) {
            input.setText(value);
        }
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setPadding(px(8), 0, px(showEditIcon ? 28 : 8), 0);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setInputType(!StringDecoder.decodeString("").intern().equals(label) ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_PHONE);
        field.addView(input, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (showEditIcon) {
            addImage(field, context, R.drawable.im_points_address_edit_icon, 22, 22, 281, 1, ImageView.ScaleType.FIT_CENTER);
        }
        return input;
    }

    private void addCheckoutSelectRow(Context context, FrameLayout parent, int x, int y) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setOnClickListener(v -> showCheckoutProvincePicker(context));
        row.setBackground(labelBackground(Color.WHITE, px(3), 0xff666666));
        parent.addView(row, LayoutHelper.createFrame(s(315), s(27), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));

        TextView title = text(context, StringDecoder.decodeString("").intern(), 10, 0xff333333, true);
        title.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(title, LayoutHelper.createFrame(s(80), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(17), 0, 0, 0));

        TextView province = text(context, checkoutProvince + StringDecoder.decodeString("").intern(), 10, 0xff333333, true);
        province.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        row.addView(province, LayoutHelper.createFrame(s(120), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP, 0, 0, s(10), 0));
    }

    // Adds a transparent clickable area; nothing is added for an empty size.
    private void addDismissArea(Context context, int x, int y, int width, int height, View.OnClickListener listener) {
        if (width > 0 && height > 0) {
            View area = new View(context);
            area.setBackgroundColor(Color.TRANSPARENT);
            area.setClickable(true);
            area.setOnClickListener(listener);
            addView(content, area, width, height, x, y);
        }
    }
}
