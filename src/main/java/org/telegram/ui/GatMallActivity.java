/*
 * Implements a points-mall screen for a 375-unit-wide design, scaled to the screen. The screen has
 * a balance hero, a seven-day sign-in strip, goods filtered into two categories, record panels
 * with paging, a flow-exchange panel and a checkout panel for a shipping address. All visible
 * state lives in fields. render() throws the whole view tree away and rebuilds it from those
 * fields, so every handler changes fields and then calls render(). Server replies arrive through
 * GatNativeChat and GatProtocolRepository callbacks, which update the fields and render again.
 * Checkout and flow exchange are stored as GatCommerceIntent records and guarded by generation
 * counters and 25-second timeouts, so replies that arrive after a pause, destroy or timeout are
 * ignored. QA preview mode fills in sample balances, goods and records and skips most loading.
 */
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
import java.util.Calendar;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import java.util.List;
import android.view.MotionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import org.telegram.messenger.GatUserMessage;
import org.telegram.ui.ActionBar.AlertDialog;
import android.graphics.Paint;
import android.graphics.Typeface;
import org.telegram.messenger.AndroidUtilities;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;

/**
 * Also acts as a MainTabsActivity tab through TabFragmentDelegate. The delegate overrides at the
 * end allow tab sliding, scroll to the top on request and otherwise return the interface defaults.
 */
public class GatMallActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    /**
     * These values are passed to setInitialModeForQa. applyQaMode compares qaMode with the bare
     * numbers: 1 opens exchange records, 2 the sign dialog, 3 the sign calendar, 4 the flow panel
     * and 5 the points records.
     */
    public static final int MODE_QA_MALL_DEFAULT = 0;
    public static final int MODE_QA_EXCHANGE_RECORD = 1;
    public static final int MODE_QA_SIGN_DIALOG = 2;
    public static final int MODE_QA_SIGN_CALENDAR = 3;
    public static final int MODE_QA_FLOW_EXCHANGE = 4;
    public static final int MODE_QA_POINTS_RECORD = 5;
    /**
     * recordMode holds one of these values. The rest of the class compares recordMode with the
     * literals 0 to 3 and passes 4 as a button mode, so changing a constant alone does not change
     * behaviour.
     */
    private static final int RECORD_NONE = 0;
    private static final int RECORD_SIGN = 1;
    private static final int RECORD_POINTS = 2;
    private static final int RECORD_EXCHANGE = 3;
    private static final int RECORD_NOTICE = 4;
    /**
     * checkoutMode 1 is the editable address step, where the main button saves the address and
     * edit icons show. Mode 0 is the confirm step, where the main button creates the order and a
     * back chip returns to mode 1.
     */
    private static final int CHECKOUT_MODE_CONFIRM = 0;
    private static final int CHECKOUT_MODE_NEXT = 1;
    /**
     * Categories are matched against categoryForGoods results. Category 1 is the initial selection
     * and the one showDefaultMallPage restores.
     */
    private static final int MALL_CATEGORY_NEWBIE = 0;
    private static final int MALL_CATEGORY_MEMBER = 1;
    /**
     * Both flags are read while createView builds the page, so setInitialModeForQa and
     * setEmbeddedMode must be called before the view is created.
     */
    private boolean qaPreview;
    private boolean embeddedMode;

    private static final int STATUS_OFFSET_DP = 38;
    private static final int TOP_BAR_HEIGHT_DP = 55;
    private static final int DESIGN_WIDTH_DP = 375;

    /**
     * Screen width in dp divided by 375, set by updateScaleFactor at the start of createView.
     * Every design coordinate passes through s, px or sf, which all read this value.
     */
    private float scaleFactor = 1.0f;
    private FrameLayout root;
    /**
     * The absolutely positioned canvas inside scrollView that render() clears and refills.
     * buildMallList points it at a nested container for a while and then restores it.
     */
    private FrameLayout content;
    private ScrollView scrollView;

    private int qaMode = MODE_QA_MALL_DEFAULT;
    private int recordMode = RECORD_NONE;
    private int currentPoints = 0;
    private String exchangeNotice = "";
    /**
     * Flow balance in hundredths. The flow panel shows currentFlowCents / 100 and currentFlowCents
     * % 100, so 300000 displays as 3000 and 0.
     */
    private long currentFlowCents = 0L;
    /**
     * Points shown in the sign dialog. signDaily and applySignObject replace it through
     * normalizeSignPoints, which never yields less than 1.
     */
    private int signAddedPoints = 1;
    private final GatRewardRules rewardRules = new GatRewardRules();
    /**
     * The day currently reached in the seven-day strip, kept between 1 and 7 by normalizeSignDay.
     */
    private int signCurrentDay = 1;
    /**
     * An empty or invalid value makes calendarMonthStart fall back to the current month.
     */
    private String signCalendarMonth = "";
    /**
     * Paging cursors for orders and points. They are reset whenever a record panel opens or
     * reloads, and each reply is checked against the current page before it is applied.
     */
    private final GatPointsActivity.HistoryCursor orderPages = new GatPointsActivity.HistoryCursor(StringDecoder.decodeString("").intern());
    private final GatPointsActivity.HistoryCursor pointPages = new GatPointsActivity.HistoryCursor(StringDecoder.decodeString("").intern());
    /**
     * Each busy flag makes its load method return at once while set, and the method's callback
     * clears it again. This prevents duplicate in-flight requests of the same kind.
     */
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
    /**
     * Overlay switches read by render(). Most handlers that open one overlay clear the others and
     * recordMode first.
     */
    private boolean showSignDialog;
    private boolean showCheckoutPanel;
    private boolean showFlowPanel;
    /**
     * The record list currently on screen. render() sets it to null first, so scroll callbacks
     * from a discarded list stop writing recordScrollY.
     */
    private ScrollView recordViewport;
    private ScrollView productScrollView;
    /**
     * Scroll offset of the record list, restored after each rebuild. New loads and mode switches
     * set it back to 0.
     */
    private int recordScrollY;
    private String checkoutGoodsId = "";
    /**
     * Built fresh each time openCheckoutPanel runs and cleared after an order completes.
     * createCheckoutMallOrder does nothing while it is empty.
     */
    private String checkoutIdempotencyKey = "";
    private String checkoutAddressId = StringDecoder.decodeString("").intern();
    private String checkoutProvince = StringDecoder.decodeString("").intern();
    private String checkoutAddress = "";
    private String checkoutReceiverName = "";
    private String checkoutReceiverPhone = "";
    /**
     * These inputs are recreated by every render(), so typed text must be copied into the checkout
     * strings with cacheCheckoutInputFields before any re-render, or it is lost.
     */
    private EditText checkoutNameInput;
    private EditText checkoutPhoneInput;
    private EditText checkoutAddressInput;
    private boolean loadingCheckoutAddress;
    private boolean savingCheckoutAddress;
    private boolean creatingOrder;
    private final ArrayList<MallGoods> mallGoods = new ArrayList<>();
    private final ArrayList<MallOrder> mallOrders = new ArrayList<>();
    private final ArrayList<MallRecord> pointRecords = new ArrayList<>();
    /**
     * Holds dates in calendarDateKey form, so the calendar grid can test each day with contains().
     */
    private final Set<String> signCalendarSignedDates = new HashSet<>();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final GatRecordClearController recordClearController = new GatRecordClearController(this);
    private boolean signedToday;
    /**
     * Set once in onFragmentDestroy. Timeouts, replies and scroll restores check it and stop
     * touching the UI afterwards.
     */
    private boolean commerceDestroyed;
    /**
     * Each checkout or flow attempt takes a new generation number. The timeout and the reply act
     * only while their number still matches, and whichever acts first increments the counter, so
     * the other becomes a no-op. onPause and onFragmentDestroy increment both counters to discard
     * everything in flight.
     */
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
            // A missing tag is replaced by a fixed default text when the goods object is built.
            this.tag = TextUtils.isEmpty(tag) ? StringDecoder.decodeString("").intern() : tag;
            this.imageKey = imageKey;
            this.imageUrl = imageUrl;
            this.stock = stock;
            this.available = available;
        }

        /**
         * Returns a fixed prefix followed by the point count.
         */
        String pointsDisplay() {
            return new StringBuilder(StringDecoder.decodeString("").intern()).append(points).toString();
        }
    }

    /**
     * Records built with the three-argument constructor have an empty recordId. Row clicks and
     * deletePointRecord treat an empty id specially.
     */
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

        /**
         * Server-supplied text takes priority. Otherwise the text is the prefix plus the points,
         * but only for positive points; 0 or a negative value gives an empty string.
         */
        String pointsDisplay() {
            if (!TextUtils.isEmpty(pointsText)) {
                return pointsText;
            }
            return points > 0 ? new StringBuilder(StringDecoder.decodeString("").intern()).append(points).toString() : "";
        }
    }

    /**
     * Creates the image and places it, then returns it so callers can attach listeners or change
     * its layout params.
     */
    private ImageView addImage(FrameLayout parent, Context context, int resource, int width, int height, int x, int y, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resource, scaleType);
        addView(parent, image, width, height, x, y);
        return image;
    }

    // Places a view at scaled top-left coordinates inside the parent.
    private void addView(FrameLayout parent, View view, int width, int height, int x, int y) {
        // s() is applied to every number, so negative layout constants such as MATCH_PARENT pass
        // through unchanged.
        parent.addView(view, LayoutHelper.createFrame(s(width), s(height), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
    }

    /**
     * Draws one goods card at design offset y into whatever content currently is. Inside
     * buildMallList that is the product scroll container, whose children are shifted up by 485
     * afterwards. A remote image is used when the goods have an imageUrl; otherwise the bundled
     * drawable is placed at imageX, y + tag with the given size.
     */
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

        // Tapping exchange closes the other overlays without rendering yet. Each later path
        // renders or shows a dialog itself.
        FrameLayout exchange = imageButton(context, R.drawable.im_mall_exchange_button, 42, 27, 300, y + 42, v -> {
            showSignDialog = false;
            showFlowPanel = false;
            recordMode = RECORD_NONE;
            // This first check uses the local list snapshot. exchangeMallGoods checks again
            // against the server's copy of the goods.
            if (!goods.available || goods.stock <= 0) {
                showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
                return;
            }
            // In preview the server preflight is skipped and the checkout panel opens with no
            // address, which also skips the address fetch.
            if (qaPreview) {
                openCheckoutPanel(context, goods.goodsId, null);
                return;
            }
            exchangeMallGoods(context, goods);
        });
        exchange.addView(cutImage(context, R.drawable.im_mall_exchange_text, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(s(27), s(13), Gravity.LEFT | Gravity.TOP, s(8), s(7), 0, 0));
    }

    /**
     * Each record button either toggles a record panel or, for mode 4, only shows the exchange
     * notice (or a default text when the notice is empty).
     */
    private void addRecordButton(Context context, String title, int x, int y, int mode) {
        FrameLayout button = imageButton(context, R.drawable.im_mall_record_button_bg, 60, 24, x, y, v -> {
            if (mode == RECORD_NOTICE) {
                String notice = TextUtils.isEmpty(exchangeNotice) ? StringDecoder.decodeString("").intern() : exchangeNotice;
                showModal(StringDecoder.decodeString("").intern(), notice);
                return;
            }
            // Tapping the active button closes the panel. For example, with recordMode 2, tapping
            // 2 gives 0 and tapping 3 gives 3.
            recordMode = recordMode == mode ? RECORD_NONE : mode;
            // Both cursors and failure flags are reset, so whichever panel opens starts again from
            // its first page at scroll 0.
            orderPages.reset(StringDecoder.decodeString("").intern());
            pointPages.reset(StringDecoder.decodeString("").intern());
            pointRecordsFailed = false;
            ordersFailed = false;
            recordScrollY = 0;
            showSignDialog = false;
            showFlowPanel = false;
            // Rendering before the load shows the panel and its loading footer at once. The load
            // callbacks render again when data arrives.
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
        // The active button drops its image background for a solid blue rounded one, and its label
        // turns white.
        if (recordMode == mode) {
            button.removeAllViews();
            button.setBackground(labelBackground(0xff5cb9ef, px(3), 0xffffffff));
        }
        TextView label = text(context, title, 12, recordMode == mode ? 0xffffffff : 0xff0036b8, true);
        label.setGravity(Gravity.CENTER);
        button.addView(label, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Lays out one 39-unit record row: the title at y, the time 18 units lower and the value
     * right-aligned next to them.
     */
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

    /**
     * Adds a category button made of an image background and an image label, with a white outline
     * when this category is selected.
     */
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

    /**
     * An invisible tap area over half of the filter bar. Added after the buttons, it sits above
     * them in the FrameLayout and receives taps in their area first.
     */
    private void addCategoryFilterHotspot(Context context, int x, int y, int width, int height, int category) {
        FrameLayout hotspot = new FrameLayout(context);
        hotspot.setClickable(true);
        hotspot.setOnClickListener(v -> selectMallCategory(context, category));
        addView(content, hotspot, width, height, x, y);
    }

    /**
     * Orders without an id get no touch area, so they can be neither opened nor deleted. A tap
     * opens the order detail; a long press asks before deleting.
     */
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

    /**
     * A tap needs a non-blank record id and a non-negative mode from
     * GatPointsActivity.pointDetailMode for the record's value. Otherwise a dialog is shown
     * instead of the detail page.
     */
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
        // The label's x is fixed at 35, whatever x is; only the field uses x.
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
        // The right padding grows to 28 when the edit icon is shown, so text does not run under
        // the 22-unit icon placed at x 281.
        input.setPadding(px(8), 0, px(showEditIcon ? 28 : 8), 0);
        input.setBackgroundColor(Color.TRANSPARENT);
        // One specific label gets the phone keyboard and every other label gets plain text. The
        // label text itself selects the keyboard, so rewording that label changes the input type.
        input.setInputType(!StringDecoder.decodeString("").intern().equals(label) ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_PHONE);
        field.addView(input, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (showEditIcon) {
            addImage(field, context, R.drawable.im_points_address_edit_icon, 22, 22, 281, 1, ImageView.ScaleType.FIT_CENTER);
        }
        return input;
    }

    /**
     * A tappable row that opens the province picker and shows the current province followed by a
     * fixed suffix.
     */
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

    /**
     * Reads month and signed dates from a sign or calendar object. An explicit date list replaces
     * the set entirely; a list of day numbers is used only when there is no date list.
     */
    private void applyCalendarObject(JSONObject object) {
        if (object == null) {
            return;
        }
        // The month comes from a string field first, then from separate year and month integers.
        // If neither is valid, the previous signCalendarMonth is kept.
        String month = normalizeCalendarMonth(object.optString(StringDecoder.decodeString("").intern(), ""));
        if (TextUtils.isEmpty(month)) {
            int year = object.optInt(StringDecoder.decodeString("").intern(), 0);
            int monthValue = object.optInt(StringDecoder.decodeString("").intern(), 0);
            if (year > 0 && monthValue > 0) {
                month = String.format(Locale.US, StringDecoder.decodeString("").intern(), year, monthValue);
            }
        }
        if (!TextUtils.isEmpty(month)) {
            signCalendarMonth = month;
        }
        // Returning here means a day-number array in the same object is ignored whenever a date
        // array is present.
        JSONArray dates = object.optJSONArray(StringDecoder.decodeString("").intern());
        if (dates != null) {
            signCalendarSignedDates.clear();
            for (int i = 0; i < dates.length(); i++) {
                String date = normalizeCalendarDate(dates.optString(i, ""));
                if (!TextUtils.isEmpty(date)) {
                    signCalendarSignedDates.add(date);
                }
            }
            return;
        }
        // Day numbers need a known month and are checked against that month's length. For a 29-day
        // February, [29, 30] keeps only 29.
        JSONArray days = object.optJSONArray(StringDecoder.decodeString("").intern());
        if (days != null && !TextUtils.isEmpty(signCalendarMonth)) {
            signCalendarSignedDates.clear();
            int year = calendarYear(signCalendarMonth);
            int monthValue = calendarMonthNumber(signCalendarMonth);
            int maxDay = calendarMonthStart().getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int i = 0; i < days.length(); i++) {
                int day = days.optInt(i, 0);
                if (day > 0 && day <= maxDay) {
                    signCalendarSignedDates.add(calendarDateKey(year, monthValue, day));
                }
            }
        }
    }

    /**
     * Each field keeps its current value when its key is absent, so a partial reply only
     * overwrites what it contains.
     */
    private void applyCheckoutAddress(JSONObject object) {
        if (object == null) {
            return;
        }
        checkoutAddressId = object.optString(StringDecoder.decodeString("").intern(), checkoutAddressId);
        checkoutProvince = object.optString(StringDecoder.decodeString("").intern(), checkoutProvince);
        checkoutAddress = object.optString(StringDecoder.decodeString("").intern(), checkoutAddress);
        checkoutReceiverName = object.optString(StringDecoder.decodeString("").intern(), checkoutReceiverName);
        checkoutReceiverName = object.optString(StringDecoder.decodeString("").intern(), checkoutReceiverName);
        checkoutReceiverPhone = object.optString(StringDecoder.decodeString("").intern(), checkoutReceiverPhone);
    }

    /**
     * A null array leaves both the goods list and mallGoodsLoaded untouched. An empty array clears
     * the list and marks goods as loaded.
     */
    private void applyMallGoods(JSONArray arr) {
        if (arr == null) {
            return;
        }
        mallGoodsLoaded = true;
        mallGoods.clear();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject object = arr.optJSONObject(i);
            MallGoods item = goodsFromJson(object, null);
            if (item != null) {
                mallGoods.add(item);
            }
        }
    }

    /**
     * Applies a full home snapshot: points, notice, flow, reward rules, sign state, goods and,
     * while not yet paged, records and orders. Callers check for null before calling.
     */
    private void applyMallHome(JSONObject object) {
        currentPoints = object.optInt(StringDecoder.decodeString("").intern(), currentPoints);
        // The notice changes only when its key is present; a present but empty value clears it.
        if (object.has(StringDecoder.decodeString("").intern())) {
            exchangeNotice = object.optString(StringDecoder.decodeString("").intern(), "").trim();
        }
        // The flow is read in two steps. First a whole-unit field is multiplied by 100, so 30
        // becomes 3000. Then a hundredths field, if present, overrides it. When the first key is
        // absent its default is the old value divided and multiplied by 100, so 12345 becomes
        // 12300.
        currentFlowCents = object.optLong(StringDecoder.decodeString("").intern(), currentFlowCents / 100L) * 100L;
        currentFlowCents = object.optLong(StringDecoder.decodeString("").intern(), currentFlowCents);
        flowLoaded = true;
        rewardRules.apply(object);
        applySignState(object);
        // Records embedded in the home reply are used only until paging has been requested. After
        // that, a home refresh does not replace the paged list.
        if (!pointPages.requested()) {
            applyPointRecords(object.optJSONArray(StringDecoder.decodeString("").intern()), true);
        }
        applyMallGoods(object.optJSONArray(StringDecoder.decodeString("").intern()));
        if (!orderPages.requested()) {
            applyMallOrders(object.optJSONArray(StringDecoder.decodeString("").intern()), true);
        }
    }

    /**
     * Merges a page of orders, deduplicating by orderId. With replace false, existing ids {a, b}
     * and a page [b, c], only c is appended.
     */
    private void applyMallOrders(JSONArray arr, boolean replace) {
        if (arr == null) {
            return;
        }
        mallOrdersLoaded = true;
        if (replace) {
            mallOrders.clear();
        }
        HashSet<String> existing = new HashSet<>();
        for (MallOrder item : mallOrders) {
            existing.add(item.orderId);
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject object = arr.optJSONObject(i);
            MallOrder item = orderFromJson(object, null);
            if (item != null && existing.add(item.orderId)) {
                mallOrders.add(item);
            }
        }
    }

    /**
     * Like applyMallOrders, but records with an empty id are always added, and only non-empty ids
     * take part in deduplication.
     */
    private void applyPointRecords(JSONArray arr, boolean replace) {
        if (arr == null) {
            return;
        }
        pointRecordsLoaded = true;
        if (replace) {
            pointRecords.clear();
        }
        HashSet<String> existing = new HashSet<>();
        for (MallRecord item : pointRecords) {
            if (!TextUtils.isEmpty(item.recordId)) {
                existing.add(item.recordId);
            }
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject object = arr.optJSONObject(i);
            MallRecord item = recordFromJson(object, null);
            if (item != null && (TextUtils.isEmpty(item.recordId) || existing.add(item.recordId))) {
                pointRecords.add(item);
            }
        }
    }

    /**
     * The points-page subset of applyMallHome: balance, flow and reward rules, without goods, sign
     * state or records.
     */
    private void applyPointsState(JSONObject object) {
        if (object == null) {
            return;
        }
        currentPoints = object.optInt(StringDecoder.decodeString("").intern(), currentPoints);
        currentFlowCents = object.optLong(StringDecoder.decodeString("").intern(), currentFlowCents / 100L) * 100L;
        currentFlowCents = object.optLong(StringDecoder.decodeString("").intern(), currentFlowCents);
        flowLoaded = true;
        rewardRules.apply(object);
    }

    /**
     * Preview mode sets a sample balance of 1200 points and 300000 hundredths of flow. Outside
     * preview, qaMode stays 0, so this only clears the overlays.
     */
    private void applyQaMode() {
        if (qaPreview) {
            currentPoints = 1200;
            currentFlowCents = 300000L;
            flowLoaded = true;
        }
        recordMode = 0;
        showSignDialog = false;
        showFlowPanel = false;
        if (qaMode == 1) {
            recordMode = 3;
        } else if (qaMode == 2) {
            showSignDialog = true;
        } else if (qaMode == 3) {
            recordMode = 1;
        } else if (qaMode == 4) {
            showFlowPanel = true;
        } else if (qaMode == 5) {
            recordMode = 2;
        }
    }

    /**
     * The day is chosen in order: the first positive of four day fields, then the consecutive run
     * from the signed dates, then a count of days. The count yields that count if already signed
     * today, otherwise the count plus one. With no day fields or dates, a count of 3 gives day 3
     * if signed today and day 4 if not.
     */
    private void applySignObject(JSONObject object) {
        if (object == null) {
            return;
        }
        signedToday = object.optBoolean(StringDecoder.decodeString("").intern(), signedToday);
        int day = firstPositiveInt(object, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        if (day <= 0) {
            day = currentDayFromSignedDates(object);
        }
        if (day <= 0) {
            int days = firstPositiveInt(object, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            if (days > 0) {
                day = signedToday ? days : (days + 1);
            }
        }
        // A missing day becomes 1 and anything above 7 is cut to 7, so a count of 9 shows as day
        // 7.
        signCurrentDay = normalizeSignDay(day <= 0 ? 1 : day);
        // Points outside 1 to 1,000,000 fall back to the day number, so a missing value on day 3
        // shows 3 points.
        signAddedPoints = normalizeSignPoints(firstPositiveInt(object, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()), signCurrentDay);
    }

    /**
     * The sign object is taken from one of two keys. A separate calendar object is applied after
     * it, so its values win where both set the same fields.
     */
    private void applySignState(JSONObject object) {
        if (object == null) {
            return;
        }
        JSONObject sign = object.optJSONObject(StringDecoder.decodeString("").intern());
        if (sign == null) {
            sign = object.optJSONObject(StringDecoder.decodeString("").intern());
        }
        if (sign != null) {
            applySignObject(sign);
            applyCalendarObject(sign);
        }
        JSONObject signCalendar = object.optJSONObject(StringDecoder.decodeString("").intern());
        if (signCalendar != null) {
            applySignObject(signCalendar);
            applyCalendarObject(signCalendar);
        }
    }

    /**
     * Draws the month grid for signCalendarMonth, or the current month, with a weekday header and
     * one circle per elapsed day.
     */
    private void buildCalendarRecordPanel(Context context) {
        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        panel.setBackground(labelBackground(0xffd7f2ff, px(4), 0xff7eaec0));
        addView(content, panel, 361, 190, 7, 394);
        Calendar month = calendarMonthStart();
        int year = month.get(Calendar.YEAR);
        int monthNumber = month.get(Calendar.MONTH) + 1;
        addCalendarText(context, panel, StringDecoder.decodeString("").intern(), 8, 0xff555555, 24, 4, 44, 14, false);
        addCalendarText(context, panel, String.format(Locale.US, StringDecoder.decodeString("").intern(), year, monthNumber), 10, 0xff333333, 116, 4, 120, 16, true);
        addCalendarText(context, panel, StringDecoder.decodeString("").intern(), 8, 0xff555555, 292, 4, 48, 14, false);
        View leftDot = new View(context);
        leftDot.setBackground(oval(0xffff6f45));
        panel.addView(leftDot, LayoutHelper.createFrame(s(6), s(6), Gravity.LEFT | Gravity.TOP, s(12), s(8), 0, 0));
        View rightDot = new View(context);
        rightDot.setBackground(oval(0xff4c83e6));
        panel.addView(rightDot, LayoutHelper.createFrame(s(6), s(6), Gravity.LEFT | Gravity.TOP, s(280), s(8), 0, 0));
        // Seven weekday headers in 49-unit columns starting at x 9; the day cells below use the
        // same column width.
        String[] days = new String[]{StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()};
        for (int i = 0; i < 7; i++) {
            TextView day = text(context, days[i], 8, 0xffffffff, true);
            day.setGravity(Gravity.CENTER);
            day.setBackgroundColor(0xff4c83e6);
            panel.addView(day, LayoutHelper.createFrame(s(49), s(18), Gravity.LEFT | Gravity.TOP, s(9 + i * 49), s(26), 0, 0));
        }
        // Week columns start on Monday.
        int firstDayOffset = (month.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int maxDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= maxDay; day++) {
            // Day 1 lands in column firstDayOffset. For a month starting on Sunday, DAY_OF_WEEK is
            // 1 and the offset is (1 + 5) % 7 = 6, so day 1 is at row 0, column 6 and day 2 at row
            // 1, column 0. A Monday start gives offset 0.
            int index = firstDayOffset + day - 1;
            int row = index / 7;
            int col = index % 7;
            boolean future = isFutureCalendarDate(year, monthNumber, day);
            String date = calendarDateKey(year, monthNumber, day);
            TextView cell = text(context, String.valueOf(day), 9, future ? 0xff222222 : 0xffffffff, false);
            cell.setGravity(Gravity.CENTER);
            // Future days are plain dark text. Today and past days get a filled circle: orange if
            // the date is in signCalendarSignedDates, blue otherwise.
            if (!future) {
                cell.setBackground(oval(signCalendarSignedDates.contains(date) ? 0xffff6f45 : 0xff4c83e6));
            }
            panel.addView(cell, LayoutHelper.createFrame(s(20), s(20), Gravity.LEFT | Gravity.TOP, s(23 + col * 49), s(49 + row * 23), 0, 0));
        }
    }

    /**
     * Chooses the card background and the bundled product drawable, with its position and size
     * inside the card, for goods that have no remote image.
     */
    private static class ProductSkin {
        final int cardRes;
        final int productRes;
        final int imageLeft;
        final int imageTop;
        final int imageWidth;
        final int imageHeight;

        ProductSkin(int cardRes, int productRes, int imageLeft, int imageTop, int imageWidth, int imageHeight) {
            this.cardRes = cardRes;
            this.productRes = productRes;
            this.imageLeft = imageLeft;
            this.imageTop = imageTop;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
        }
    }

    /**
     * Builds the address and confirm dialog over the whole page. The clickable dim view has colour
     * 0, so it is transparent but still swallows taps meant for the page below.
     */
    private void buildCheckoutPanel(Context context) {
        View dim = new View(context);
        dim.setBackgroundColor(0);
        dim.setClickable(true);
        addView(content, dim, 375, 820, 0, 0);

        FrameLayout panel = new FrameLayout(context);
        addView(content, panel, 350, 279, 8, 186);
        addImage(panel, context, R.drawable.im_points_address_panel_bg, 350, 279, 0, 0, ImageView.ScaleType.FIT_XY);
        addImage(panel, context, R.drawable.im_points_address_inner_bg, 331, 198, 11, 32, ImageView.ScaleType.FIT_XY);
        // The back chip and its text exist only in the confirm step. Both copy the inputs before
        // switching back to editing, so typed text survives the rebuild.
        if (checkoutMode == 0) {
            ImageView backChip = addImage(panel, context, R.drawable.im_points_address_back_chip, 42, 19, 29, 6, ImageView.ScaleType.FIT_XY);
            backChip.setClickable(true);
            backChip.setOnClickListener(v -> {
                cacheCheckoutInputFields();
                checkoutMode = 1;
                render(context);
            });
            TextView backText = text(context, StringDecoder.decodeString("").intern(), 10, 0xFF000000, true);
            backText.setGravity(Gravity.CENTER);
            backText.setClickable(true);
            backText.setOnClickListener(v -> {
                cacheCheckoutInputFields();
                checkoutMode = 1;
                render(context);
            });
            panel.addView(backText, LayoutHelper.createFrame(s(42), s(19), Gravity.LEFT | Gravity.TOP, s(29), s(6), 0, 0));
        }
        TextView titleText = text(context, checkoutMode == 0 ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 10, 0xFF0036B8, true);
        titleText.setGravity(Gravity.CENTER);
        panel.addView(titleText, LayoutHelper.createFrame(s(58), s(14), Gravity.LEFT | Gravity.TOP, s(155), s(10), 0, 0));

        addCheckoutSelectRow(context, panel, 18, 36);
        // Each input is rebuilt from the cached strings, and edit icons are shown only in the
        // editable step. The three rows sit 49 to 50 units apart.
        checkoutAddressInput = addCheckoutInputRow(context, panel, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), checkoutAddress, 21, 88, checkoutMode == 1);
        checkoutNameInput = addCheckoutInputRow(context, panel, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), checkoutReceiverName, 21, 137, checkoutMode == 1);
        checkoutPhoneInput = addCheckoutInputRow(context, panel, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), checkoutReceiverPhone, 21, 187, checkoutMode == 1);

        TextView cancelButton = checkoutButtonText(context, StringDecoder.decodeString("").intern(), 0xFFFFFFFF, 0xFF333333);
        // Cancel hides the panel but keeps checkoutGoodsId and the key; the next openCheckoutPanel
        // builds a new key anyway.
        cancelButton.setOnClickListener(v -> {
            showCheckoutPanel = false;
            cacheCheckoutInputFields();
            render(context);
        });
        panel.addView(cancelButton, LayoutHelper.createFrame(s(54), s(30), Gravity.LEFT | Gravity.TOP, s(checkoutMode == 1 ? 64 : 73), s(238), 0, 0));

        // While saving or creating, the label switches to a busy text. The button stays clickable,
        // so the busy flags in saveCheckoutAddress and createCheckoutMallOrder are what stop
        // repeat submissions.
        TextView saveButton = checkoutButtonText(context, savingCheckoutAddress || creatingOrder ? StringDecoder.decodeString("").intern() : (checkoutMode == 1 ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()), 0xFF61B9FF, 0xFFFFFFFF);
        saveButton.setOnClickListener(v -> {
            if (checkoutMode == 1) {
                saveCheckoutAddress(context);
            } else {
                createCheckoutMallOrder(context);
            }
        });
        panel.addView(saveButton, LayoutHelper.createFrame(s(104), s(30), Gravity.LEFT | Gravity.TOP, s(checkoutMode == 1 ? 182 : 187), s(238), 0, 0));
    }

    /**
     * Covers the page outside the given rectangle with four tap strips that close every overlay.
     * For the record panel at x 7, y 394, size 361 by 127, the strips are above (height 394),
     * below (from 521, height 299), left (width 7) and right (from 368, width 7).
     */
    private void buildDismissLayer(Context context, int x, int y, int width, int height) {
        View.OnClickListener listener = v -> {
            recordMode = 0;
            showFlowPanel = false;
            showSignDialog = false;
            render(context);
        };
        addDismissArea(context, 0, 0, 375, y, listener);
        addDismissArea(context, 0, y + height, 375, 820 - y - height, listener);
        addDismissArea(context, 0, y, x, height, listener);
        addDismissArea(context, x + width, y, 375 - x - width, height, listener);
    }

    /**
     * Draws the flow-exchange popup with a pointer under the flow button, the current flow, a
     * numeric input and a confirm button.
     */
    private void buildFlowPanel(Context context) {
        addImage(content, context, R.drawable.im_mall_record_pointer, 18, 13, 316, 341, ImageView.ScaleType.FIT_CENTER);
        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        addView(content, panel, 270, 145, 95, 353);
        panel.addView(cutImage(context, R.drawable.im_mall_flow_panel_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // The label shows a loading text while the home request runs, the formatted amount once
        // flowLoaded is set and a placeholder otherwise.
        String flowText = loadingHome ? StringDecoder.decodeString("").intern() : flowLoaded ? String.format(Locale.US, StringDecoder.decodeString("").intern(),
            currentFlowCents / 100L,
            currentFlowCents % 100L) : StringDecoder.decodeString("").intern();
        TextView currentLabel = text(context, new StringBuilder(StringDecoder.decodeString("").intern()).append(flowText).toString(), 14, 0xFF444444, true);
        currentLabel.setGravity(Gravity.CENTER);
        currentLabel.setBackground(labelBackground(0xFFD9F3FF, px(4), 0xFF86AFC0));
        panel.addView(currentLabel, LayoutHelper.createFrame(s(170), s(31), Gravity.LEFT | Gravity.TOP, s(48), s(14), 0, 0));

        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(12.0F));
        input.setHint(StringDecoder.decodeString("").intern());
        input.setHintTextColor(0xFF777777);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setSingleLine(true);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.setCursorVisible(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setPadding(px(12), 0, px(12), 0);
        input.setBackground(labelBackground(0xFFFFFFFF, px(3), 0xFF555555));
        panel.addView(input, LayoutHelper.createFrame(s(150), s(28), Gravity.LEFT | Gravity.TOP, s(63), s(53), 0, 0));

        TextView confirm = text(context, StringDecoder.decodeString("").intern(), 14, 0xFFFFFFFF, true);
        confirm.setGravity(Gravity.CENTER);
        confirm.setBackgroundResource(R.drawable.im_mall_flow_confirm_bg);
        confirm.setClickable(true);
        // Blank input and non-integer input such as "12a", or a number beyond int range, each show
        // an error dialog without changing state.
        confirm.setOnClickListener(v -> {
            String raw = input.getText() == null ? "" : input.getText().toString().trim();
            String errorTitle = StringDecoder.decodeString("").intern();
            if (!TextUtils.isEmpty(raw)) {
                int amount;
                try {
                    amount = Integer.parseInt(raw);
                } catch (Exception e) {
                    showModal(errorTitle, StringDecoder.decodeString("").intern());
                    return;
                }
                // Outside preview, all rule checks and the server call happen in
                // exchangeFlowPoints; this handler only parses the number.
                if (!qaPreview) {
                    exchangeFlowPoints(context, amount);
                    return;
                }
                // Local preview: apply the exchange without contacting the server
                currentPoints += amount;
                // In preview each point costs 1000 hundredths, so 5 points taken from 300000
                // leaves 295000. The result is clamped at 0.
                currentFlowCents = Math.max(0L, currentFlowCents - amount * 1000L);
                showFlowPanel = false;
                recordMode = 2;
                render(context);
                return;
            }
            showModal(errorTitle, StringDecoder.decodeString("").intern());
        });
        panel.addView(confirm, LayoutHelper.createFrame(s(62), s(31), Gravity.LEFT | Gravity.TOP, s(107), s(92), 0, 0));

        TextView rule = text(context, rewardRules.flowRule, 9, 0xFFB00000, true);
        rule.setGravity(Gravity.CENTER);
        panel.addView(rule, LayoutHelper.createFrame(s(260), s(18), Gravity.LEFT | Gravity.TOP, s(5), s(123), 0, 0));
    }

    /**
     * Draws the decorative header and the current balance. pointsNumber squeezes long balances to
     * fit the 90-unit card.
     */
    private void buildHero(Context context) {
        addImage(content, context, R.drawable.im_mall_hero_wave, 375, 188, 0, 93, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_confetti_left, 131, 107, 0, 99, ImageView.ScaleType.FIT_CENTER);
        addImage(content, context, R.drawable.im_mall_gifts_right, 133, 180, 239, 99, ImageView.ScaleType.FIT_CENTER);
        addImage(content, context, R.drawable.im_mall_lucky_bag, 70, 73, 34, 179, ImageView.ScaleType.FIT_CENTER);

        TextView title = text(context, StringDecoder.decodeString("").intern(), 14, 0xFFFFFFFF, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(px(2), px(1), px(1), 0x99000000);
        addView(content, title, 90, 24, 143, 152);

        addImage(content, context, R.drawable.im_mall_points_value_card, 90, 32, 143, 185, ImageView.ScaleType.FIT_XY);
        TextView points = pointsNumber(context, String.valueOf(currentPoints), 22, 0xFF770000);
        addView(content, points, 90, 32, 143, 185);
    }

    /**
     * Builds the category filter and a scrollable goods list that fills the page from design y 485
     * down to the bottom.
     */
    private void buildMallList(Context context) {
        addImage(content, context, R.drawable.im_mall_section_title_bg, 78, 23, 10, 403, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_section_title_text, 68, 17, 13, 405, ImageView.ScaleType.FIT_XY);

        List<MallGoods> visibleGoods = goodsForDisplay();
        int visibleCount = visibleGoods.size();
        int filterGroupLeft = 9;
        int filterGroupWidth = 358;
        int categoryButtonWidth = 63;
        // Centres each 63-unit button in half of the 358-unit bar starting at 9. Index 1 gives
        // left 188, right 367 and a result of 188 + 58 = 246; index 0 gives 67. Newbie therefore
        // sits on the right and member on the left.
        int newbieButtonLeft = centeredSectionLeft(filterGroupLeft, filterGroupWidth, 1, 2, categoryButtonWidth);
        int memberButtonLeft = centeredSectionLeft(filterGroupLeft, filterGroupWidth, 0, 2, categoryButtonWidth);
        // A MATCH_PARENT height passes through s() unchanged. With the bottom margin, the panel
        // stretches from 430 to 8 units above the bottom of content.
        ViewGroup.LayoutParams listPanelParams = addImage(content, context, R.drawable.im_mall_list_panel, 357, LayoutHelper.MATCH_PARENT, 9, 430, ImageView.ScaleType.FIT_XY).getLayoutParams();
        ((FrameLayout.LayoutParams) listPanelParams).bottomMargin = px(8);
        addImage(content, context, R.drawable.im_mall_category_bg, 358, 47, 9, 430, ImageView.ScaleType.FIT_XY);
        addCategoryFilterButton(context, R.drawable.im_mall_category_newbie_bg, R.drawable.im_mall_category_newbie_text, newbieButtonLeft, 437, 0);
        addCategoryFilterButton(context, R.drawable.im_mall_category_member_bg, R.drawable.im_mall_category_member_text, memberButtonLeft, 437, 1);
        // The left half selects category 1 and the right half category 0, matching where
        // centeredSectionLeft placed each button.
        addCategoryFilterHotspot(context, filterGroupLeft, 430, filterGroupWidth / 2, 47, 1);
        addCategoryFilterHotspot(context, filterGroupLeft + filterGroupWidth / 2, 430, filterGroupWidth / 2, 47, 0);

        productScrollView = new ScrollView(context);
        productScrollView.setVerticalScrollBarEnabled(false);
        productScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        addView(content, productScrollView, 375, LayoutHelper.MATCH_PARENT, 0, 485);
        ((FrameLayout.LayoutParams) productScrollView.getLayoutParams()).bottomMargin = px(8);
        // Temporarily redirect content to the scroll container; children are laid out in page
        // coordinates and shifted up by the scroll view's top afterwards.
        FrameLayout parent = content;
        FrameLayout scrollContent = content = new FrameLayout(context);
        // The scroll content is 85 units per goods item with an 80-unit minimum, so 3 items give
        // 255 and none gives 80.
        productScrollView.addView(scrollContent, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(Math.max(80, visibleCount * 85)), Gravity.TOP));
        if (visibleCount == 0) {
            // The loading text shows only while the home request is running and goods have never
            // been loaded; otherwise the empty text shows.
            TextView empty = text(context, loadingHome && !mallGoodsLoaded ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 13, 0xFF666666, false);
            empty.setGravity(Gravity.CENTER);
            addView(content, empty, 240, 40, 67, 510);
        } else {
            for (int index = 0; index < visibleCount; index++) {
                ProductSkin skin = skinForGoods(visibleGoods.get(index), index);
                addProduct(context, skin.cardRes, 485 + index * 85, skin.productRes, skin.imageLeft, skin.imageTop,
                        skin.imageWidth, skin.imageHeight, visibleGoods.get(index));
            }
        }
        // Cards were placed at page y 485 + index * 85. Subtracting 485 puts the first card at 0
        // and the second at 85 inside the scroll container.
        for (int index = 0; index < content.getChildCount(); index++) {
            ((FrameLayout.LayoutParams) content.getChildAt(index).getLayoutParams()).topMargin -= px(485);
        }
        // Restoring content is required, because the overlays built later in render() must be
        // added to the page, not to the product list.
        content = parent;
    }

    // Mall panels: the record list, the sign dialog and sign panel, the top bar, and the calendar and goods helpers.

    private void buildRecordPanel(Context context) {
        // The pointer sits under the active record button: 82 for sign, 180 for points and 282 for
        // exchange.
        final int pointerX = recordMode == 1 ? 82 : (recordMode == 2 ? 180 : 282);
        addImage(content, context, R.drawable.im_mall_record_pointer, 18, 13, pointerX, 382, ImageView.ScaleType.FIT_CENTER);
        // Sign mode shows the calendar grid instead of a list, so it has no clear button or paging
        // footer.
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

        // Points mode lists point records with the point cursor; exchange mode lists orders with
        // the order cursor.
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
        // The footer row exists only outside preview and adds 30 units. With 5 rows and a footer
        // the list is 5 * 39 + 30 = 225; the viewport minimum is 115.
        final boolean hasFooter = !qaPreview;
        final int listHeight = rows * 39 + (hasFooter ? 30 : 0);
        recordViewport.addView(list, LayoutHelper.createScroll(-1, s(Math.max(115, listHeight)), Gravity.TOP));
        this.recordViewport = recordViewport;
        // Only the list currently on screen, in an active fragment, may save its offset; older
        // lists are discarded on every render.
        GatAttachedScrollListener.add(recordViewport, () -> {
            if (this.recordViewport == recordViewport && !commerceDestroyed && !isPaused()) {
                recordScrollY = recordViewport.getScrollY();
            }
        });
        // The offset is captured now because recordScrollY can change before the posted scroll
        // runs. The scroll is posted because the new list has no measured height yet, and
        // ScrollView clamps an immediate scrollTo to that height.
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
            // A divider 36 units into each 39-unit row separates it from the next.
            addImage(list, context, R.drawable.im_mall_record_divider, 351, 1, 0, top + 36, ImageView.ScaleType.FIT_XY);
        }
        // The footer text is chosen in this order: loading, failed, more available, no rows, end
        // of list. Tapping it requests the next page of the current kind.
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

    /**
     * A transparent full-page layer and the close icon both dismiss the dialog. The dialog shows
     * signAddedPoints.
     */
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

    /**
     * Draws the seven-day strip, the sign and flow buttons and the four record buttons.
     */
    private void buildSignPanel(Context context) {
        addImage(content, context, R.drawable.im_mall_sign_panel, 361, 145, 7, 250, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_dash_long, 101, 2, 48, 274, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_dash_short, 205, 2, 149, 274, ImageView.ScaleType.FIT_XY);

        // The seven icons are spaced 51 units apart, starting at x 16.
        final int[] x = {16, 67, 118, 169, 220, 271, 322};
        final int signDay = normalizeSignDay(signCurrentDay);
        for (int i = 0; i < 7; i++) {
            final int day = i + 1;
            final int iconX = x[i];
            addImage(content, context, signDayDrawable(day, signDay), 35, 35,
                    iconX, 259, ImageView.ScaleType.FIT_XY);
            // Preview shows the day number after a prefix. Otherwise a placeholder shows until
            // reward rules load, then the reward for that day from signRewards.
            final String value = qaPreview
                    ? StringDecoder._se_v1("").intern() + day
                    : (!rewardRules.loaded
                    ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern() + rewardRules.signRewards[i]);
            addView(content, pointsNumber(context, value, 16, 0xffffffff),
                    35, 35, iconX, 259);
        }

        // Outside preview the sign request decides whether the dialog appears. In preview the
        // dialog opens directly.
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
        // After signing, the image background is replaced with a white, red-bordered box and the
        // label turns red.
        if (signedToday) {
            sign.removeAllViews();
            sign.setBackground(labelBackground(0xffffffff, px(3), 0xffaa0000));
        }
        // The label reads signed when signedToday is set. Otherwise it shows a disabled text once
        // the rules say signing is off, and the normal text in every other case, including before
        // the rules load.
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

        // Toggles the flow panel and closes the other overlays. Opening it outside preview
        // refreshes the home data, so the panel shows a current flow amount.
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

        // The four record buttons are 85 units apart. The last one, mode 4, only shows the notice.
        addRecordButton(context, StringDecoder._se_v1("").intern(), 30, 350, 1);
        addRecordButton(context, StringDecoder._se_v1("").intern(), 115, 350, 2);
        addRecordButton(context, StringDecoder._se_v1("").intern(), 200, 350, 3);
        addRecordButton(context, StringDecoder._se_v1("").intern(), 285, 350, 4);
    }

    /**
     * Draws the back arrow, the title and the refresh icon. render() builds this only when the
     * screen is not embedded.
     */
    private void buildTopBar(Context context) {
        final ImageView back = addImage(content, context, R.drawable.im_mall_back_arrow, 18, 22,
                20, 54, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> {
            // When this fragment is on top of the stack, back closes it. Otherwise it switches the
            // hosting MainTabsActivity to tab 0.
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
        // The tap target for refresh is 64 by 55 units, much larger than the 18-by-20 icon.
        final View refreshHit = new View(context);
        refreshHit.setOnClickListener(v -> refreshPage());
        refreshHit.setContentDescription(StringDecoder._se_v1("").intern());
        addView(content, refreshHit, 64, 55, 311, 38);
    }

    /**
     * Copies the current input text into the checkout fields. Needed before any render() while the
     * panel is open, because render() recreates the inputs from those fields.
     */
    private void cacheCheckoutInputFields() {
        checkoutAddress = fieldValue(checkoutAddressInput);
        checkoutReceiverName = fieldValue(checkoutNameInput);
        checkoutReceiverPhone = fieldValue(checkoutPhoneInput);
    }

    /**
     * Every date key used by the calendar is built here, so the stored set and the grid lookups
     * always agree on format.
     */
    private String calendarDateKey(int year, int month, int day) {
        return String.format(Locale.US,
                StringDecoder._se_v1("").intern(),
                year, month, day);
    }

    /**
     * Reads the month by position, characters 5 and 6 of the normalised month string, so it
     * depends on normalizeCalendarMonth's fixed layout. Any parse failure gives 0.
     */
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

    /**
     * Returns midnight on the first day of the configured month, or of the current month when none
     * is set. The grid reads the weekday of day 1 and the month length from it.
     */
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

    /**
     * Reads the year from characters 0 to 3 of the normalised month string, and gives 0 on any
     * failure.
     */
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

    /**
     * Keywords in the category text decide first. Failing that, keywords in the combined id, image
     * key and title can make it category 1, and everything else falls to category 0.
     */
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

    /**
     * Returns the left edge that centres a child of childWidth inside section index of
     * sectionCount equal sections.
     */
    private int centeredSectionLeft(int contentLeft, int contentWidth, int index, int sectionCount, int childWidth) {
        int sectionLeft = contentLeft + Math.round(contentWidth * index / (float) sectionCount);
        int sectionRight = contentLeft + Math.round(contentWidth * (index + 1) / (float) sectionCount);
        return sectionLeft + Math.round((sectionRight - sectionLeft - childWidth) / 2f);
    }

    private TextView checkoutButtonText(Context context, String value, int backgroundColor, int textColor) {
        TextView view = text(context, value, 14, textColor, true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(labelBackground(backgroundColor, px(3), 0xFF777777));
        view.setClickable(true);
        return view;
    }

    /**
     * After the clear controller confirms, both lists are emptied, marked as not loaded and
     * fetched again together with the home data.
     */
    private void clearCurrentRecords(Context context) {
        recordClearController.show(context, StringDecoder.decodeString("").intern(), qaPreview, () -> {
            mallOrders.clear();
            pointRecords.clear();
            mallOrdersLoaded = false;
            pointRecordsLoaded = false;
            loadMallHome(context);
            loadMallOrders(context);
            loadPointsRecords(context);
        });
    }

    /**
     * Does nothing without an activity or an action. The action runs only from the positive
     * button.
     */
    private void confirmRecordDeletion(String message, Runnable action) {
        if (getParentActivity() == null || action == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setMessage(message);
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), (dialog, which) -> action.run());
        showDialog(builder.create());
    }

    /**
     * Needs a goods id and a key from openCheckoutPanel. If the address is incomplete, it returns
     * to the edit step and explains. Otherwise it builds the order payload and passes it to
     * submitCheckoutIntent.
     */
    private void createCheckoutMallOrder(Context context) {
        if (creatingOrder || TextUtils.isEmpty(checkoutGoodsId) || TextUtils.isEmpty(checkoutIdempotencyKey)) {
            return;
        }
        cacheCheckoutInputFields();
        if (!hasCompleteCheckoutAddress()) {
            checkoutMode = 1;
            render(context);
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), checkoutGoodsId);
            payload.put(StringDecoder.decodeString("").intern(), checkoutAddressId);
            payload.put(StringDecoder.decodeString("").intern(), checkoutReceiverName);
            payload.put(StringDecoder.decodeString("").intern(), checkoutReceiverPhone);
            payload.put(StringDecoder.decodeString("").intern(), fullCheckoutAddress());
            payload.put(StringDecoder.decodeString("").intern(), checkoutIdempotencyKey);
        } catch (Exception error) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        submitCheckoutIntent(context, payload);
    }

    private String currentCalendarMonth() {
        // Formats today's date with the month pattern used in home and calendar requests.
        return new SimpleDateFormat(StringDecoder.decodeString("").intern(), Locale.US).format(new Date());
    }

    // Counts the run of consecutive signed days (at most 7) ending today, or yesterday if today is not signed yet.
    private int currentDayFromSignedDates(JSONObject signDates) {
        JSONArray dates = signDates.optJSONArray(StringDecoder.decodeString("").intern());
        if (dates == null || dates.length() == 0) {
            return 0;
        }
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(StringDecoder.decodeString("").intern(), Locale.US);
            formatter.setLenient(false);
            Set<String> signedDates = new HashSet<>();
            for (int i = 0; i < dates.length(); i++) {
                String value = dates.optString(i, "").trim();
                if (!TextUtils.isEmpty(value)) {
                    signedDates.add(value);
                }
            }
            Calendar cursor = Calendar.getInstance();
            cursor.setTime(new Date());
            // This local flag, not the field, decides where counting starts: from today if today
            // is signed, otherwise from yesterday.
            boolean signedToday = signedDates.contains(formatter.format(cursor.getTime()));
            if (!signedToday) {
                cursor.add(Calendar.DAY_OF_MONTH, -1);
            }
            int consecutiveDays = 0;
            // Dates are compared as exact strings, so signed entries must match the formatter's
            // output after trimming.
            for (int i = 0; i < 7; i++) {
                if (!signedDates.contains(formatter.format(cursor.getTime()))) {
                    break;
                }
                consecutiveDays++;
                cursor.add(Calendar.DAY_OF_MONTH, -1);
            }
            // Signed today plus the two days before gives a run of 3, so day 3. Not signed today
            // but the previous two days signed gives 2 + 1 = 3, the day to sign next. Nothing
            // signed gives 1.
            return signedToday ? Math.max(1, consecutiveDays) : consecutiveDays + 1;
        } catch (Exception error) {
            return 0;
        }
    }

    /**
     * Creates an image view from a bundled drawable without placing it.
     */
    private ImageView cutImage(Context context, int resource, ImageView.ScaleType scaleType) {
        ImageView view = new ImageView(context);
        view.setImageResource(resource);
        view.setScaleType(scaleType);
        return view;
    }

    private void deleteMallOrderRecord(Context context, MallOrder order) {
        if (order == null) {
            return;
        }
        // Preview sample orders, recognised by a fixed id prefix, are only removed locally; other
        // orders go to the server.
        if (qaPreview && order.orderId.startsWith(StringDecoder.decodeString("").intern())) {
            mallOrders.remove(order);
            render(context);
            return;
        }
        deleteRecord(context, order.orderId, StringDecoder.decodeString("").intern(), () -> mallOrders.remove(order));
    }

    private void deletePointRecord(Context context, MallRecord record) {
        if (record == null) {
            return;
        }
        // Preview records with an empty id are removed locally. Outside preview an empty id
        // reaches deleteRecord, which rejects it with a dialog.
        if (qaPreview && TextUtils.isEmpty(record.recordId)) {
            pointRecords.remove(record);
            render(context);
            return;
        }
        deleteRecord(context, record.recordId, StringDecoder.decodeString("").intern(), () -> pointRecords.remove(record));
    }

    /**
     * Sends a delete for one record id and its business type. The local row is removed only after
     * the server accepts, followed by a re-render if the view exists.
     */
    private void deleteRecord(Context context, String orderId, String businessType, Runnable removeFromList) {
        if (TextUtils.isEmpty(orderId)) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), orderId);
            payload.put(StringDecoder.decodeString("").intern(), businessType);
        } catch (Exception error) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorCode, data) -> {
            if (!ok) {
                String message = TextUtils.isEmpty(errorCode) ? StringDecoder.decodeString("").intern() : GatUserMessage.forDisplay(errorCode, StringDecoder.decodeString("").intern());
                showModal(StringDecoder.decodeString("").intern(), message);
                return;
            }
            removeFromList.run();
            if (content != null) {
                render(context);
            }
        });
    }

    /**
     * Resubmits a stored points intent if one exists. Otherwise it checks the reward rules and
     * stores a new intent before submitting it. It does nothing while an exchange runs or when the
     * flow panel is closed.
     */
    private void exchangeFlowPoints(Context context, int points) {
        if (exchangingFlow || !showFlowPanel) {
            return;
        }
        JSONObject lastPoints;
        try {
            lastPoints = GatCommerceIntent.loadPoints(currentAccount, getUserConfig().getClientUserId());
        } catch (Exception error) {
            showModal(StringDecoder.decodeString("").intern(), "");
            return;
        }
        try {
            if (lastPoints != null) {
                // A stored intent must carry the same amount as the input; a mismatch is refused
                // rather than resubmitted with a different number.
                if (lastPoints.optInt(StringDecoder.decodeString("").intern()) != points) {
                    showModal(StringDecoder.decodeString("").intern(), "");
                    return;
                }
                submitFlowIntent(context, lastPoints, true);
                return;
            }
            // A new exchange needs loaded rules, exchange enabled and at least minimumPoints. With
            // a minimum of 100, 50 points shows the flow rule instead.
            if (!rewardRules.loaded || !rewardRules.exchangeEnabled || points < rewardRules.minimumPoints) {
                showModal(StringDecoder.decodeString("").intern(), rewardRules.flowRule);
                return;
            }
            // A prefix plus a lowercase random UUID, placed under two keys of the payload.
            String idempotencyKey = new StringBuilder(StringDecoder.decodeString("").intern()).append(UUID.randomUUID().toString().toLowerCase(Locale.US)).toString();
            JSONObject payload = new JSONObject()
                    .put(StringDecoder.decodeString("").intern(), idempotencyKey)
                    .put(StringDecoder.decodeString("").intern(), idempotencyKey)
                    .put(StringDecoder.decodeString("").intern(), points)
                    .put(StringDecoder.decodeString("").intern(), rewardRules.flowPerPoint);
            // The intent is stored through GatCommerceIntent.save, and what save returns is the
            // object submitted.
            submitFlowIntent(context, GatCommerceIntent.save(currentAccount, getUserConfig().getClientUserId(), StringDecoder.decodeString("").intern(), payload), false);
        } catch (Exception error) {
            showModal(StringDecoder.decodeString("").intern(), "");
        }
    }

    /**
     * Asks the server whether the goods can be exchanged, then opens checkout with the server's
     * goods data and any address it returns. A stored, unfinished checkout intent is resumed
     * first.
     */
    private void exchangeMallGoods(Context context, MallGoods goods) {
        if (creatingOrder || goods == null || TextUtils.isEmpty(goods.goodsId)) {
            return;
        }
        JSONObject storedIntent;
        try {
            storedIntent = GatCommerceIntent.load(currentAccount, getUserConfig().getClientUserId(), StringDecoder.decodeString("").intern());
        } catch (Exception error) {
            showModal(StringDecoder.decodeString("").intern(), "");
            return;
        }
        // An unfinished checkout is resumed instead of starting a new one.
        if (storedIntent != null) {
            recoverCheckoutIntent(context);
            return;
        }
        // creatingOrder is set during the preflight, so repeated taps return early until the reply
        // clears it.
        creatingOrder = true;
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decodeString("").intern(), goods.goodsId);
        } catch (Exception error) {
            creatingOrder = false;
            showModal(StringDecoder.decodeString("").intern(), "");
            return;
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorCode, data) -> {
            if (!ok || data == null) {
                creatingOrder = false;
                String message = TextUtils.isEmpty(errorCode) ? StringDecoder.decodeString("").intern() : GatUserMessage.forDisplay(errorCode, StringDecoder.decodeString("").intern());
                showModal(StringDecoder.decodeString("").intern(), message);
                return;
            }
            // The server's goods object overrides the tapped goods field by field; missing fields
            // keep the local values.
            MallGoods authoritativeGoods = goodsFromJson(data.optJSONObject(StringDecoder.decodeString("").intern()), goods);
            currentPoints = data.optInt(StringDecoder.decodeString("").intern(), currentPoints);
            // The local verdict needs the goods available, in stock and affordable with the
            // refreshed balance. It is only the default for the server's own flag, which overrides
            // it.
            boolean available = authoritativeGoods != null && authoritativeGoods.available && authoritativeGoods.stock > 0
                    && currentPoints >= authoritativeGoods.points;
            boolean canExchange = data.optBoolean(StringDecoder.decodeString("").intern(), available);
            creatingOrder = false;
            if (authoritativeGoods == null || !authoritativeGoods.available || authoritativeGoods.stock <= 0) {
                showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
                return;
            }
            if (!canExchange) {
                String message = data.optString(StringDecoder.decodeString("").intern(), "");
                showModal(StringDecoder.decodeString("").intern(), GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
                return;
            }
            openCheckoutPanel(context, authoritativeGoods.goodsId, data.optJSONObject(StringDecoder.decodeString("").intern()));
        });
    }

    /**
     * Returns the trimmed input text, or an empty string when the input has not been built.
     */
    private String fieldValue(EditText input) {
        return input == null ? "" : input.getText().toString().trim();
    }

    /**
     * Returns the first key that is present with a positive value. Zero, negative or non-numeric
     * values are skipped, and 0 means none was found.
     */
    private int firstPositiveInt(JSONObject object, String... names) {
        if (object == null || names == null) {
            return 0;
        }
        for (String name : names) {
            if (object.has(name)) {
                int value = object.optInt(name, 0);
                if (value > 0) {
                    return value;
                }
            }
        }
        return 0;
    }

    /**
     * Puts the province in front of the address unless the address already starts with it, so the
     * province is not repeated.
     */
    private String fullCheckoutAddress() {
        if (!TextUtils.isEmpty(checkoutProvince) && !checkoutAddress.startsWith(checkoutProvince)) {
            return new StringBuilder(checkoutProvince).append(checkoutAddress).toString();
        }
        return checkoutAddress;
    }

    /**
     * Tries six keys in turn and keeps the first non-empty value. The fallback's category applies
     * only to the first key, and empty is returned when all are missing.
     */
    private String goodsCategoryFromJson(JSONObject item, MallGoods origin) {
        String fallback = origin != null ? origin.category : "";
        String category = item.optString(StringDecoder._se_v1("").intern(), fallback);
        if (TextUtils.isEmpty(category)) category = item.optString(StringDecoder._se_v1("").intern(), "");
        if (TextUtils.isEmpty(category)) category = item.optString(StringDecoder._se_v1("").intern(), "");
        if (TextUtils.isEmpty(category)) category = item.optString(StringDecoder._se_v1("").intern(), "");
        if (TextUtils.isEmpty(category)) category = item.optString(StringDecoder._se_v1("").intern(), "");
        if (TextUtils.isEmpty(category)) category = item.optString(StringDecoder._se_v1("").intern(), "");
        return category;
    }

    /**
     * Uses loaded goods, or three preview samples when none are loaded, then keeps only those in
     * the selected category.
     */
    private List<MallGoods> goodsForDisplay() {
        ArrayList<MallGoods> source = new ArrayList<>();
        if (!mallGoods.isEmpty()) {
            source.addAll(mallGoods);
        } else if (qaPreview) {
            source.add(new MallGoods(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 1000, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), "", 999, true));
            source.add(new MallGoods(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 8000, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), "", 999, true));
            source.add(new MallGoods(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 180000, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), "", 99, true));
        }
        ArrayList<MallGoods> filtered = new ArrayList<>();
        for (MallGoods item : source) {
            if (categoryForGoods(item) == selectedMallCategory) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Returns the fallback when the item is null or lacks an id or title. Missing fields come from
     * the fallback or the defaults: 0 points, stock 1 and available.
     */
    private MallGoods goodsFromJson(JSONObject item, MallGoods fallback) {
        if (item == null) return fallback;
        String goodsId = item.optString(StringDecoder._se_v1("").intern(), fallback != null ? fallback.goodsId : "");
        String title = item.optString(StringDecoder._se_v1("").intern(), fallback != null ? fallback.title : "");
        if (TextUtils.isEmpty(goodsId) || TextUtils.isEmpty(title)) return fallback;
        int points = item.optInt(StringDecoder._se_v1("").intern(), fallback != null ? fallback.points : 0);
        String category = goodsCategoryFromJson(item, fallback);
        String tag = item.optString(StringDecoder._se_v1("").intern(), fallback != null ? fallback.tag : StringDecoder._se_v1("").intern());
        String imageKey = item.optString(StringDecoder._se_v1("").intern(), fallback != null ? fallback.imageKey : "");
        String imageUrl = item.optString(StringDecoder._se_v1("").intern(), fallback != null ? fallback.imageUrl : "");
        int stock = item.has(StringDecoder._se_v1("").intern()) ? item.optInt(StringDecoder._se_v1("").intern(), fallback != null ? fallback.stock : 1) : (fallback != null ? fallback.stock : 1);
        boolean available = item.optBoolean(StringDecoder.decodeString("").intern(), fallback != null ? fallback.available : true);
        return new MallGoods(goodsId, title, points, category, tag, imageKey, imageUrl, stock, available);
    }

    /**
     * The checkout is complete only when every field is non-empty and the address id differs from
     * one fixed string.
     */
    private boolean hasCompleteCheckoutAddress() {
        return !TextUtils.isEmpty(checkoutAddress)
                && !TextUtils.isEmpty(checkoutReceiverName)
                && !TextUtils.isEmpty(checkoutReceiverPhone)
                && !TextUtils.isEmpty(checkoutAddressId)
                && !StringDecoder._se_v1("").intern().equals(checkoutAddressId);
    }

    /**
     * The four numbers go straight to addView as width, height, x and y, in that order.
     */
    private FrameLayout imageButton(Context context, int resId, int left, int top, int width, int height, View.OnClickListener listener) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(listener);
        addView(content, button, left, top, width, height);
        button.addView(cutImage(context, resId, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        return button;
    }

    /**
     * Compares year, then month, then day with today. Today itself is not in the future.
     */
    private boolean isFutureCalendarDate(int year, int month, int day) {
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH) + 1;
        int nowDay = now.get(Calendar.DAY_OF_MONTH);
        if (year != nowYear) return year > nowYear;
        if (month != nowMonth) return month > nowMonth;
        return day > nowDay;
    }

    /**
     * A rounded rectangle with a 1-unit stroke. The radius is passed in pixels by callers.
     */
    private GradientDrawable labelBackground(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        drawable.setStroke(px(1), stroke);
        return drawable;
    }

    /**
     * Maps two known status strings to their labels; any other status gets a third label.
     */
    private String labelForOrderStatus(String status) {
        if (StringDecoder._se_v1("").intern().equals(status)) return StringDecoder._se_v1("").intern();
        if (StringDecoder._se_v1("").intern().equals(status)) return StringDecoder._se_v1("").intern();
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Fetches the saved address, using the first list entry or else a single object. The panel
     * re-renders only if it is still open.
     */
    private void loadCheckoutAddress(Context context) {
        if (loadingCheckoutAddress) return;
        loadingCheckoutAddress = true;
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), null, (ok, message, payload) -> {
            loadingCheckoutAddress = false;
            if (ok && payload != null) {
                JSONArray list = payload.optJSONArray(StringDecoder._se_v1("").intern());
                JSONObject address = list != null && list.length() > 0 ? list.optJSONObject(0) : payload.optJSONObject(StringDecoder._se_v1("").intern());
                applyCheckoutAddress(address);
            } else if (!TextUtils.isEmpty(message)) {
                message = GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), message);
            }
            if (content != null && showCheckoutPanel) render(context);
        });
    }

    /**
     * Requests the full home snapshot for the current month. flowLoaded is cleared so the flow
     * panel shows its loading text rather than a stale amount.
     */
    private void loadMallHome(Context context) {
        if (loadingHome) return;
        loadingHome = true;
        flowLoaded = false;
        JSONObject home = new JSONObject();
        try {
            home.put(StringDecoder._se_v1("").intern(), "");
            home.put(StringDecoder._se_v1("").intern(), 20);
            home.put(StringDecoder._se_v1("").intern(), currentCalendarMonth());
        } catch (Exception e) {
            loadingHome = false;
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), home, (ok, message, payload) -> {
            loadingHome = false;
            if (ok && payload != null) {
                applyMallHome(payload);
            } else if (!TextUtils.isEmpty(message)) {
                message = GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), message);
            }
            if (content != null) render(context);
        });
    }

    /**
     * Starts the order list again from the first page.
     */
    private void loadMallOrders(Context context) {
        orderPages.reset(StringDecoder._se_v1("").intern());
        ordersFailed = false;
        recordScrollY = 0;
        requestOrderPage(context);
    }

    /**
     * Starts the point records again from the first page.
     */
    private void loadPointsRecords(Context context) {
        pointPages.reset(StringDecoder._se_v1("").intern());
        pointRecordsFailed = false;
        recordScrollY = 0;
        requestPointsPage(context);
    }

    /**
     * Fetches sign state for the current month. It shares loadingRecords with nothing else, so
     * calls are ignored while one is in flight.
     */
    private void loadSignCalendar(Context context) {
        if (loadingRecords) return;
        loadingRecords = true;
        JSONObject month = new JSONObject();
        try {
            month.put(StringDecoder._se_v1("").intern(), currentCalendarMonth());
        } catch (Exception e) {
            loadingRecords = false;
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), month, (ok, message, payload) -> {
            loadingRecords = false;
            if (ok && payload != null) {
                applySignState(payload);
            } else if (!TextUtils.isEmpty(message)) {
                message = GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), message);
            }
            if (content != null) render(context);
        });
    }

    /**
     * Splits the date into year, month and day, checks the ranges (day up to 31 for any month) and
     * re-formats through calendarDateKey. Differently padded inputs therefore map to the same key.
     */
    private String normalizeCalendarDate(String date) {
        if (TextUtils.isEmpty(date)) return "";
        String[] parts = date.trim().split(StringDecoder._se_v1("").intern());
        if (parts.length < 3) return "";
        try {
            int year = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1]);
            int day = Integer.parseInt(parts[2]);
            if (year <= 0 || month <= 0 || month > 12 || day <= 0 || day > 31) return "";
            return calendarDateKey(year, month, day);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Parses year and month (1 to 12) and re-formats them into the single layout that calendarYear
     * and calendarMonthNumber read by position.
     */
    private String normalizeCalendarMonth(String month) {
        if (TextUtils.isEmpty(month)) return "";
        String[] parts = month.trim().split(StringDecoder._se_v1("").intern());
        if (parts.length < 2) return "";
        try {
            int year = Integer.parseInt(parts[0]);
            int value = Integer.parseInt(parts[1]);
            if (year <= 0 || value <= 0 || value > 12) return "";
            return String.format(Locale.US, StringDecoder._se_v1("").intern(), year, value);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Clamps to 1..7; 0 or negative becomes 1 and 9 becomes 7.
     */
    private int normalizeSignDay(int day) {
        if (day <= 0) return 1;
        return Math.min(day, 7);
    }

    /**
     * Points outside 1 to 1,000,000 become the normalised day number.
     */
    private int normalizeSignPoints(int points, int day) {
        if (points <= 0 || points > 1000000) return normalizeSignDay(day);
        return points;
    }

    /**
     * Trims and lowercases with a fixed locale, so keyword matches do not depend on the device
     * language.
     */
    private String normalizedGoodsKey(String goodsId) {
        return goodsId == null ? "" : goodsId.trim().toLowerCase(Locale.US);
    }

    /**
     * Builds the key from a prefix, the goods id and the current time in milliseconds, so each
     * opening gets a new key. The panel always starts in the editable step.
     */
    private void openCheckoutPanel(Context context, String goodsId, JSONObject address) {
        checkoutGoodsId = goodsId == null ? "" : goodsId;
        checkoutIdempotencyKey = new StringBuilder(StringDecoder._se_v1("").intern())
                .append(checkoutGoodsId)
                .append(StringDecoder._se_v1("").intern())
                .append(System.currentTimeMillis())
                .toString();
        checkoutMode = 1;
        showCheckoutPanel = true;
        showSignDialog = false;
        showFlowPanel = false;
        recordMode = 0;
        applyCheckoutAddress(address);
        render(context);
        // An address returned by the preflight is used as is; otherwise the saved address is
        // fetched.
        if (!qaPreview && address == null) {
            loadCheckoutAddress(context);
        }
    }

    /**
     * Blank ids and preview sample orders show a dialog. Other orders open GatOrderDetailActivity
     * in mode 0 with the trimmed id.
     */
    private void openMallOrderDetail(MallOrder order) {
        String title = StringDecoder._se_v1("").intern();
        if (order == null || TextUtils.isEmpty(order.orderId) || TextUtils.isEmpty(order.orderId.trim())) {
            showModal(title, StringDecoder._se_v1("").intern());
            return;
        }
        if (qaPreview && order.orderId.startsWith(StringDecoder._se_v1("").intern())) {
            showModal(title,
                    StringDecoder._se_v1("").intern());
            return;
        }
        presentFragment(new GatOrderDetailActivity(0, order.orderId.trim()));
    }

    /**
     * The id is read from three keys, and each later key that is present overrides the earlier
     * one. An empty title falls back to a status label. The points text comes from two keys, then
     * the prefix plus the points when positive.
     */
    private MallOrder orderFromJson(JSONObject item, MallOrder fallback) {
        if (item == null) {
            return fallback;
        }
        String orderId=item.optString(StringDecoder._se_v1("").intern(),fallback!=null?fallback.orderId:"");
        orderId=item.optString(StringDecoder._se_v1("").intern(),orderId);
        orderId=item.optString(StringDecoder._se_v1("").intern(),orderId);
        String title=item.optString(StringDecoder._se_v1("").intern(),"");
        if (TextUtils.isEmpty(title)) {
            title = labelForOrderStatus(item.optString(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern()));
        }
        int points=item.optInt(StringDecoder._se_v1("").intern(),fallback!=null?fallback.points:0);
        String pointsText=item.optString(StringDecoder._se_v1("").intern(),
                item.optString(StringDecoder._se_v1("").intern(),""));
        if (TextUtils.isEmpty(pointsText)) {
            pointsText = points>0 ? StringDecoder._se_v1("").intern()+points : "";
        }
        String time=item.optString(StringDecoder._se_v1("").intern(),fallback!=null?fallback.time:"");
        time=item.optString(StringDecoder._se_v1("").intern(),time);
        return new MallOrder(orderId, title, time, points, pointsText);
    }

    /**
     * Returns the mallOrders field itself, not a copy, unless preview mode has no orders, in which
     * case two samples are built.
     */
    private List<MallOrder> ordersForDisplay() {
        if (!mallOrders.isEmpty() || !qaPreview) {
            return mallOrders;
        }
        ArrayList<MallOrder> result = new ArrayList<>();
        result.add(new MallOrder(StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), 1000,
                StringDecoder._se_v1("").intern()));
        result.add(new MallOrder(StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), 1000,
                StringDecoder._se_v1("").intern()));
        return result;
    }
    private GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private TextView pillText(Context context, String value, int size, int color, int fill) {
        TextView result = text(context, value, size, color, true);
        result.setGravity(Gravity.CENTER);
        result.setSingleLine();
        result.setBackground(labelBackground(fill, px(4), 0xFF777777));
        return result;
    }
    /**
     * Returns the pointRecords field itself, or three fresh sample records in preview when it is
     * empty.
     */
    private List<MallRecord> pointsForDisplay() {
        if (!pointRecords.isEmpty() || !qaPreview) {
            return pointRecords;
        }
        ArrayList<MallRecord> result = new ArrayList<>();
        result.add(new MallRecord(StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
        // The second and third sample records share the same time
        String sharedTime = StringDecoder._se_v1("").intern();
        result.add(new MallRecord(StringDecoder._se_v1("").intern(),
                sharedTime, StringDecoder._se_v1("").intern()));
        result.add(new MallRecord(StringDecoder._se_v1("").intern(),
                sharedTime, StringDecoder._se_v1("").intern()));
        return result;
    }
    /**
     * Creates a bold, single-line number label whose text is squeezed horizontally instead of cut
     * off.
     */
    private TextView pointsNumber(Context context, String value, int size, int color) {
        TextView result = new TextView(context) {
            private final Paint measurePaint = new Paint();

            // Squeezes the text horizontally so the whole number fits the available width
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                measurePaint.set(getPaint());
                measurePaint.setTextScaleX(1f);
                // With 60 pixels available and text 80 pixels wide, fit is 0.75; text that already
                // fits keeps a scale of 1.
                float available = Math.max(1, View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
                float natural = Math.max(1f, measurePaint.measureText(getText().toString()));
                float fit = Math.min(1f, available / natural);
                if (Math.abs(getTextScaleX() - fit) > 0.0001f) {
                    setTextScaleX(fit);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        result.setText(value);
        result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(size));
        result.setTextColor(color);
        result.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        result.setGravity(Gravity.CENTER);
        result.setIncludeFontPadding(false);
        result.setSingleLine(true);
        result.setPadding(px(2), 0, px(2), 0);
        return result;
    }

    /**
     * Converts design units to pixels: first scaled by s(), then converted from dp.
     */
    private int px(int value) {
        return AndroidUtilities.dp(s(value));
    }







    /**
     * The title, value, id and time each come from the first key present, with fallback values. An
     * empty title becomes a fixed default.
     */
    private MallRecord recordFromJson(JSONObject item, MallRecord fallback) {
        if (item == null) {
            return fallback;
        }
        String title=item.optString(StringDecoder._se_v1("").intern(),fallback!=null?fallback.title:"");
        if (TextUtils.isEmpty(title)) {
            title = StringDecoder._se_v1("").intern();
        }
        String value=item.optString(StringDecoder._se_v1("").intern(),
                item.optString(StringDecoder._se_v1("").intern(),fallback!=null?fallback.value:""));
        String recordId=item.optString(StringDecoder._se_v1("").intern(),
                item.optString(StringDecoder._se_v1("").intern(),fallback!=null?fallback.recordId:""));
        String time=item.optString(StringDecoder._se_v1("").intern(),fallback!=null?fallback.time:"");
        return new MallRecord(recordId, title, time,value);
    }
    /**
     * Resubmits a stored checkout intent, if one exists, unless an order is already being created
     * or the fragment is gone.
     */
    private void recoverCheckoutIntent(Context context) {
        if (creatingOrder || commerceDestroyed) {
            return;
        }
        try {
            JSONObject intent = GatCommerceIntent.load(currentAccount, getUserConfig().getClientUserId(),
                    StringDecoder._se_v1("").intern());
            if (intent != null) {
                submitCheckoutIntent(context, intent);
            }
        } catch (Exception ignored) {
            showModal("", StringDecoder._se_v1("").intern());
        }
    }

    /**
     * Rebuilds the whole page from state. Builders run in order, so later overlays draw above
     * earlier ones and the checkout panel is topmost.
     */
    private void render(Context context) {
        recordViewport = null;
        content.removeAllViews();
        if (!embeddedMode) {
            buildTopBar(context);
        }

        // Everything after the top bar counts as page content for the embedded shift below.
        int backgroundCount = content.getChildCount();
        buildHero(context);
        buildSignPanel(context);
        buildMallList(context);

        // The dismiss layer for each overlay goes in before the overlay, so taps outside it close
        // it while taps on it reach the panel.
        if (recordMode != 0) {
            buildDismissLayer(context, 7, 394, 361, recordMode==1?190:127);
            buildRecordPanel(context);
        }
        if (showFlowPanel) {
            buildDismissLayer(context, 95, 353, 270, 145);
            buildFlowPanel(context);
        }
        if (showSignDialog) {
            buildSignDialog(context);
        }
        if (showCheckoutPanel) {
            buildCheckoutPanel(context);
        }

        // In embedded mode everything added after the top bar is shifted up
        int embeddedOffset = 0;
        if (embeddedMode) {
            embeddedOffset = -px(93);
        }
        for (int index = backgroundCount; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            FrameLayout.LayoutParams childParams = (FrameLayout.LayoutParams) child.getLayoutParams();
            // MATCH_PARENT-height views move by top margin, so they grow upward while their bottom
            // edge stays put. Translating them would leave a gap at the bottom.
            if (childParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                childParams.topMargin += embeddedOffset;
            } else {
                child.setTranslationY(embeddedOffset);
            }
        }
        // The page is at least 820 design units tall, or 727 when embedded, and grows to 16 units
        // below the lowest child.
        int minimumHeight = px(embeddedMode ? 727 : 820);
        for (int index = 0; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            FrameLayout.LayoutParams childParams = (FrameLayout.LayoutParams) child.getLayoutParams();
            int contentHeight=childParams.topMargin + childParams.height + Math.round(child.getTranslationY()) + px(16);
            minimumHeight=Math.max(minimumHeight,contentHeight);
        }
        // Layout is requested only when the height actually changed.
        if (content.getLayoutParams().height!=minimumHeight) {
            content.getLayoutParams().height=minimumHeight;
            content.requestLayout();
        }
    }


    /**
     * Requests the next page of orders from the cursor. A null page from begin() means no request
     * is made.
     */
    private void requestOrderPage(Context context) {
        if (qaPreview) {
            return;
        }
        final GatPointsActivity.HistoryCursor.Page page = orderPages.begin();
        if (page == null) {
            return;
        }
        JSONObject addressBody = new JSONObject();
        try {
            addressBody.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            addressBody.put(StringDecoder._se_v1("").intern(), page.offset);
            addressBody.put(StringDecoder._se_v1("").intern(), 20);
        } catch (Exception error) {
            orderPages.finish(page, false, null);
            ordersFailed = true;
            render(context);
            return;
        }
        // Rendering now shows the loading footer while the request runs.
        ordersFailed = false;
        render(context);
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), addressBody, (allowed, message, mine) -> {
            // Replies for a page that is no longer current, for example after a reset, are
            // dropped.
            if (!orderPages.current(page)) {
                return;
            }
            JSONArray items = mine == null ? null : mine.optJSONArray(StringDecoder._se_v1("").intern());
            String nextOffset = StringDecoder._se_v1("").intern();
            // A page counts only if the call succeeded, the list is present and the next-offset
            // field is a string.
            boolean acceptedPage = allowed && items != null && mine.opt(nextOffset) instanceof String;
            if (orderPages.finish(page, acceptedPage, acceptedPage ? mine.optString(nextOffset) : null)) {
                // An empty offset marks the first page, which replaces the list; later pages are
                // merged.
                applyMallOrders(items, page.offset.isEmpty());
            } else {
                ordersFailed=true;
                String error=GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(),error);
            }
            if (content!=null) {
                render(context);
            }
        });
    }

    /**
     * Like requestOrderPage, but the reply must also echo the requested record type.
     */
    private void requestPointsPage(Context context) {
        if (qaPreview) {
            return;
        }
        final GatPointsActivity.HistoryCursor.Page page = pointPages.begin();
        if (page == null) {
            return;
        }
        JSONObject pointBody = new JSONObject();
        try {
            pointBody.put(StringDecoder._se_v1("").intern(), page.type);
            pointBody.put(StringDecoder._se_v1("").intern(), page.offset);
            pointBody.put(StringDecoder._se_v1("").intern(), 20);
        } catch (Exception error) {
            pointPages.finish(page,false, null);
            pointRecordsFailed = true;
            render(context);
            return;
        }
        pointRecordsFailed = false;
        render(context);
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), pointBody, (allowed, message, state) -> {
            if (!pointPages.current(page)) {
                return;
            }
            JSONArray items = state == null ? null : state.optJSONArray(StringDecoder._se_v1("").intern());
            String nextOffset = StringDecoder._se_v1("").intern();
            boolean acceptedPage = allowed && items != null
                    && page.type.equals(state.optString(StringDecoder._se_v1("").intern()))
                    && state.opt(nextOffset) instanceof String;
            if (pointPages.finish(page, acceptedPage, acceptedPage ? state.optString(nextOffset) : null)) {
                // An accepted points page also refreshes the balance, flow and rules it carries.
                applyPointsState(state);
                applyPointRecords(items, page.offset.isEmpty());
            } else {
                pointRecordsFailed = true;
                String error=GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(),error);
            }
            if (content!=null) {
                render(context);
            }
        });
    }

    /**
     * Negative values pass unchanged, so layout constants such as -1 survive. With scale 1.2,
     * s(100) is 120.
     */
    private int s(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(scaleFactor * value);
    }

    /**
     * Saves the address typed in the panel. All three inputs must be non-empty before anything is
     * sent.
     */
    private void saveCheckoutAddress(Context context) {
        if (savingCheckoutAddress) {
            return;
        }
        final String detailAddress = fieldValue(checkoutAddressInput);
        final String recipientName = fieldValue(checkoutNameInput);
        final String phone = fieldValue(checkoutPhoneInput);
        if (TextUtils.isEmpty(detailAddress) || TextUtils.isEmpty(recipientName) || TextUtils.isEmpty(phone)) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decodeString("").intern(), checkoutAddressId);
            request.put(StringDecoder.decodeString("").intern(), checkoutProvince);
            request.put(StringDecoder.decodeString("").intern(), detailAddress);
            request.put(StringDecoder.decodeString("").intern(), recipientName);
            request.put(StringDecoder.decodeString("").intern(), phone);
            request.put(StringDecoder.decodeString("").intern(), true);
        } catch (Exception error) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        // The busy flag, cached inputs and re-render happen before the call, so the button shows
        // its busy label and the typed text survives the rebuild.
        savingCheckoutAddress = true;
        cacheCheckoutInputFields();
        render(context);
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), request, (ok, message, response) -> {
            savingCheckoutAddress = false;
            if (ok && response != null) {
                applyCheckoutAddress(response.optJSONObject(StringDecoder.decodeString("").intern()));
                // After a successful save the panel moves to the confirm step, where the main
                // button creates the order.
                checkoutMode = 0;
            } else if (!TextUtils.isEmpty(message)) {
                String displayMessage = GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern());
                showModal(StringDecoder.decodeString("").intern(), displayMessage);
            }
            if (content != null && showCheckoutPanel) {
                render(context);
            }
        });
    }

    /**
     * Re-renders only when the category actually changes.
     */
    private void selectMallCategory(Context context, int category) {
        if (selectedMallCategory == category) {
            return;
        }
        selectedMallCategory = category;
        render(context);
    }

    private float sf(float value) {
        return value * scaleFactor;
    }

    /**
     * Caches the inputs first, because choosing a province re-renders the panel. Out-of-range
     * choices are ignored.
     */
    private void showCheckoutProvincePicker(Context context) {
        cacheCheckoutInputFields();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setItems(GatPointsAddressActivity.CHINA_PROVINCES, (dialog, which) -> {
            if (which >= 0 && which < GatPointsAddressActivity.CHINA_PROVINCES.length) {
                checkoutProvince = GatPointsAddressActivity.CHINA_PROVINCES[which];
                render(context);
            }
        });
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Shows a one-button dialog, or nothing when there is no activity.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Sends the daily sign request, which is allowed only after the reward rules load with signing
     * enabled. The reply refreshes the home data before the dialog decision.
     */
    private void signDaily(Context context) {
        if (signingDaily) {
            return;
        }
        if (!rewardRules.loaded || !rewardRules.signEnabled) {
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            return;
        }
        signingDaily = true;
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), new JSONObject(), (ok, message, response) -> {
            signingDaily = false;
            String title = StringDecoder.decodeString("").intern();
            String body;
            if (ok && response != null) {
                applyMallHome(response);
                boolean alreadySigned = response.optBoolean(StringDecoder.decodeString("").intern(), false);
                signAddedPoints = normalizeSignPoints(response.optInt(StringDecoder.decodeString("").intern(), signAddedPoints), signCurrentDay);
                // The dialog opens only for a new sign. A repeat sign shows the server message
                // instead, when there is one.
                showSignDialog = !alreadySigned && signAddedPoints > 0;
                showFlowPanel = false;
                recordMode = 0;
                body = alreadySigned && !TextUtils.isEmpty(message)
                        ? GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern())
                        : null;
            } else {
                body = TextUtils.isEmpty(message)
                        ? StringDecoder.decodeString("").intern()
                        : GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern());
            }
            if (body != null) {
                showModal(title, body);
            }
            if (content != null) {
                render(context);
            }
        });
    }

    /**
     * Earlier days use orange variants, today uses blue1, and later days use red for day 5, blue2
     * for day 6 and blue3 otherwise. On day 3, days 1 and 2 are orange, 3 is blue1, 4 blue3, 5
     * red, 6 blue2 and 7 blue3.
     */
    private int signDayDrawable(int day, int currentDay) {
        if (day < currentDay) {
            if (day == 1) {
                return R.drawable.im_mall_day_orange;
            }
            if (day == 2) {
                return R.drawable.im_mall_day_orange2;
            }
            return R.drawable.im_mall_day_orange3;
        }
        if (day == currentDay) {
            return R.drawable.im_mall_day_blue1;
        }
        if (day == 5) {
            return R.drawable.im_mall_day_red;
        }
        if (day == 6) {
            return R.drawable.im_mall_day_blue2;
        }
        return R.drawable.im_mall_day_blue3;
    }

    /**
     * The card colour depends only on position: orange first, pink1 second, pink2 for the rest.
     * The product image comes from keywords in the image key plus title.
     */
    private ProductSkin skinForGoods(MallGoods goods, int index) {
        int cardRes;
        if (index == 0) {
            cardRes = R.drawable.im_mall_product_card_orange;
        } else if (index == 1) {
            cardRes = R.drawable.im_mall_product_card_pink1;
        } else {
            cardRes = R.drawable.im_mall_product_card_pink2;
        }
        String key = (goods.imageKey + StringDecoder.decodeString("").intern() + goods.title).toLowerCase();
        if (key.contains(StringDecoder.decodeString("").intern()) || key.contains(StringDecoder.decodeString("").intern())) {
            return new ProductSkin(cardRes, R.drawable.im_points_address_product_iphone, 30, 10, 42, 56);
        }
        if (key.contains(StringDecoder.decodeString("").intern()) || key.contains(StringDecoder.decodeString("").intern())) {
            return new ProductSkin(cardRes, R.drawable.im_points_address_product_puer, 24, 9, 55, 56);
        }
        return new ProductSkin(cardRes, R.drawable.im_points_address_product_longjing, 20, 6, 62, 63);
    }

    /**
     * Stores the checkout payload as an intent, starts a 25-second timeout and sends it. The reply
     * completes the stored intent and then, if still current, updates the UI.
     */
    private void submitCheckoutIntent(Context context, JSONObject processOutput) {
        final long requestClientUserId = getUserConfig().getClientUserId();
        JSONObject command;
        try {
            command = GatCommerceIntent.save(currentAccount, requestClientUserId,
                    StringDecoder.decodeString("").intern(), processOutput);
        } catch (Exception error) {
            showModal("", "");
            return;
        }
        creatingOrder = true;
        // Each attempt gets its own generation so the timeout and late replies can tell they are stale.
        final int generation = ++checkoutGeneration;
        checkoutTimeout = () -> {
            if (generation != checkoutGeneration || commerceDestroyed) return;
            checkoutGeneration++;
            creatingOrder = false;
            render(context);
            showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        };
        AndroidUtilities.runOnUIThread(checkoutTimeout, 25_000L);
        render(context);
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), command, (ok, message, response) -> {
            // Replies for a different logged-in user are ignored entirely.
            if (requestClientUserId != getUserConfig().getClientUserId()) return;
            // The server may report acceptance through a response flag even when ok is false.
            final boolean accepted = ok || response != null && response.optBoolean(StringDecoder.decodeString("").intern());
            boolean started;
            try {
                // The stored intent is completed before the generation check, so it is settled
                // even when the UI has moved on.
                started = accepted && GatCommerceIntent.complete(currentAccount, requestClientUserId,
                        StringDecoder.decodeString("").intern(), command, response);
            } catch (Exception error) {
                started = false;
            }
            if (generation != checkoutGeneration || commerceDestroyed) return;
            checkoutGeneration++;
            AndroidUtilities.cancelRunOnUIThread(checkoutTimeout);
            creatingOrder = false;
            // A completed but not-ok reply closes the panel and clears the key. A reply that did
            // not complete keeps the panel open with an error.
            if (!ok || !started) {
                String title = StringDecoder.decodeString("").intern();
                String displayMessage;
                if (started) {
                    checkoutIdempotencyKey = "";
                    showCheckoutPanel = false;
                    displayMessage = GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern())
                            + StringDecoder.decodeString("").intern();
                    showModal(title, displayMessage);
                } else {
                    displayMessage = !TextUtils.isEmpty(message) && !ok
                            ? GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern())
                            : StringDecoder.decodeString("").intern();
                    showModal(title, displayMessage + StringDecoder.decodeString("").intern());
                }
                if (content != null) {
                    render(context);
                }
                return;
            }
            // A completed reply refreshes the home data and inserts the returned order, then
            // switches to the exchange records panel.
            if (response != null) {
                applyMallHome(response);
            }
            MallOrder createdOrder = response == null
                    ? null
                    : orderFromJson(response.optJSONObject(StringDecoder.decodeString("").intern()), null);
            boolean hasOrder = createdOrder != null && !TextUtils.isEmpty(createdOrder.orderId.trim());
            final MallOrder finalCreatedOrder = createdOrder;
            if (hasOrder) {
                upsertMallOrder(createdOrder);
            }
            showCheckoutPanel = false;
            checkoutIdempotencyKey = "";
            checkoutGoodsId = "";
            showSignDialog = false;
            showFlowPanel = false;
            recordMode = 3;
            if (content != null) {
                render(context);
            }
            // Without an order id in the reply, the order list is reloaded instead.
            // openMallOrderDetail then shows a dialog for the missing order.
            if (!hasOrder) {
                loadMallOrders(context);
            }
            openMallOrderDetail(finalCreatedOrder);
        });
    }

    /**
     * Sends a stored flow or points intent under a new generation with a 25-second timeout.
     * pointsIntent chooses which request is used.
     */
    private void submitFlowIntent(Context context, JSONObject intent, boolean pointsIntent) {
        long clientUserId = getUserConfig().getClientUserId();
        // Each exchange gets its own generation; stale callbacks and timeouts are ignored.
        int generation = ++flowExchangeGeneration;
        exchangingFlow = true;
        flowExchangeTimeout = () -> {
            if (generation == flowExchangeGeneration && !commerceDestroyed) {
                flowExchangeGeneration++;
                exchangingFlow = false;
                render(context);
                showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
        };
        AndroidUtilities.runOnUIThread(flowExchangeTimeout, 25000L);
        GatNativeChat.request(this,
                pointsIntent ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                intent, (success, message, response) -> {
            if (clientUserId != getUserConfig().getClientUserId()) {
                return;
            }
            boolean complete;
            try {
                // The stored intent is completed only when the call succeeded or the response flag
                // reports acceptance.
                if (success || response != null && response.optBoolean(StringDecoder._se_v1("").intern())) {
                    complete = GatCommerceIntent.complete(currentAccount, clientUserId,
                            StringDecoder._se_v1("").intern(), intent, response);
                } else {
                    complete = false;
                }
            } catch (Exception e) {
                complete = false;
            }
            if (generation != flowExchangeGeneration || commerceDestroyed) {
                return;
            }
            flowExchangeGeneration++;
            AndroidUtilities.cancelRunOnUIThread(flowExchangeTimeout);
            exchangingFlow = false;
            rewardRules.apply(response);
            // On success the points state is applied directly, or the home data is reloaded when a
            // response flag is set. The points records then reload and the detail page opens in
            // mode 2 with the id from the reply.
            if (complete && success) {
                if (!response.optBoolean(StringDecoder._se_v1("").intern())) {
                    applyPointsState(response);
                } else {
                    loadMallHome(context);
                }
                showFlowPanel = false;
                showSignDialog = false;
                recordMode = 2;
                if (content != null) {
                    render(context);
                }
                loadPointsRecords(context);
                presentFragment(new GatOrderDetailActivity(2, response.optString(StringDecoder._se_v1("").intern())));
                return;
            }
            String intentFlagKey = StringDecoder._se_v1("").intern();
            String title = StringDecoder._se_v1("").intern();
            // A points intent whose reply carries a certain flag, while the intent lacks
            // intentFlagKey, is stored again and resent as a non-points intent.
            if (pointsIntent && response != null
                    && response.optBoolean(StringDecoder._se_v1("").intern()) && !intent.optBoolean(intentFlagKey)) {
                try {
                    submitFlowIntent(context,
                            GatCommerceIntent.save(currentAccount, clientUserId, StringDecoder._se_v1("").intern(), intent),
                            false);
                } catch (Exception e) {
                    showModal(title, StringDecoder._se_v1("").intern());
                }
                return;
            }
            // The message is the server's when the intent completed; otherwise one of two fixed
            // texts, chosen by the intent's flag.
            showModal(title, complete
                    ? GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern())
                    : intent.optBoolean(intentFlagKey)
                    ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern());
            if (content != null) {
                render(context);
            }
        });
    }

    /**
     * Creates a label sized in dip times scaleFactor, with no font padding, so labels line up with
     * the design boxes.
     */
    private TextView text(Context context, String value, int sizeSp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sizeSp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    /**
     * Reserves bottom space for the navigation inset through GatBottomTabBar.
     */
    private void updateBottomInset(int bottomInset) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        params.bottomMargin = GatBottomTabBar.getContentBottomReservePx(bottomInset);
        scrollView.setLayoutParams(params);
    }

    /**
     * A 412 dp screen gives a scale of 412 / 375, about 1.099. A non-positive width falls back to
     * the design width, giving 1.
     */
    private void updateScaleFactor() {
        float screenDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (screenDp <= 0) {
            screenDp = 375f;
        }
        scaleFactor = screenDp / 375f;
    }

    /**
     * The setup order matters: the scale is set before any coordinate is computed, and the QA mode
     * before the first render.
     */
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        applyQaMode();
        root = new FrameLayout(context);
        root.setBackgroundColor(0xFFEDEDED);
        if (!embeddedMode) {
            addImage(root, context, R.drawable.im_main_top_bg, 375, 93, 0, 0, ImageView.ScaleType.FIT_XY);
        }

        scrollView = new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Unless the checkout panel is shown, content is measured again to exactly the
                // scroll view's own size.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                if (!showCheckoutPanel && content != null) {
                    content.measure(
                            MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
                    );
                }
            }
        };
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        content = new FrameLayout(context);
        int height = embeddedMode ? 727 : 820;
        // The initial height is the design height. render() then raises it to fit the lowest
        // child.
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(height), Gravity.TOP));
        render(context);
        if (!embeddedMode) {
            updateBottomInset(AndroidUtilities.navigationBarHeight);
            // Only the standalone screen tracks navigation and cutout insets; embedded mode leaves
            // the bottom margin alone.
            ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
                updateBottomInset(insets.getInsets(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.displayCutout()).bottom);
                return insets;
            });
        }
        // Preview never loads the home data, so its sample values stay in place.
        if (!qaPreview) {
            loadMallHome(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Closes overlays, resets the category to 1 and scrolls both lists to the top. With the
     * checkout panel open, the category and scroll positions are left as they are.
     */
    void showDefaultMallPage() {
        if (qaPreview) {
            return;
        }
        boolean changed = recordMode != 0 || showSignDialog || showFlowPanel;
        boolean categoryChanged = !showCheckoutPanel && selectedMallCategory != 1;
        recordMode = 0;
        showSignDialog = false;
        showFlowPanel = false;
        if (categoryChanged) {
            selectedMallCategory = 1;
        }
        if ((changed || categoryChanged) && content != null) {
            render(content.getContext());
        }
        if (scrollView != null && !showCheckoutPanel) {
            scrollView.scrollTo(0, 0);
        }
        if (productScrollView != null && !showCheckoutPanel) {
            productScrollView.scrollTo(0, 0);
        }
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean backward) {
        return true;
    }

    @Override
    public boolean shouldDimParentTabs() {
        return MainTabsActivity.TabFragmentDelegate.super.shouldDimParentTabs();
    }

    @Override
    public int parentTabsDimColor() {
        return MainTabsActivity.TabFragmentDelegate.super.parentTabsDimColor();
    }

    @Override
    public BlurredBackgroundSourceRenderNode getGlassSource() {
        return MainTabsActivity.TabFragmentDelegate.super.getGlassSource();
    }

    /**
     * Scrolls the product list and the page back to the top with animation.
     */
    @Override
    public void onParentScrollToTop() {
        if (productScrollView != null) {
            productScrollView.smoothScrollTo(0, 0);
        }
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }
    }

    @Override
    public boolean canBeginSlide() {
        return true;
    }

    /**
     * Bumping both generations makes in-flight replies and timeouts no-ops. The busy flags are
     * cleared so buttons work again after resume, when stored intents are resubmitted.
     */
    @Override
    public void onPause() {
        checkoutGeneration++;
        flowExchangeGeneration++;
        exchangingFlow = false;
        AndroidUtilities.cancelRunOnUIThread(flowExchangeTimeout);
        creatingOrder = false;
        AndroidUtilities.cancelRunOnUIThread(checkoutTimeout);
        super.onPause();
    }

    @Override
    public void onResume() {
        // On resume, overlays are reset and cleared records refreshed. Outside preview, stored
        // checkout and points intents are resubmitted.
        super.onResume();
        showDefaultMallPage();
        refreshClearedRecords();
        if (!qaPreview && content != null) {
            recoverCheckoutIntent(content.getContext());
            // A pending points intent is resubmitted only when no exchange is already running.
            if (!exchangingFlow) {
                try {
                    long clientUserId = getUserConfig().getClientUserId();
                    JSONObject pending = GatCommerceIntent.loadPoints(currentAccount, clientUserId);
                    if (pending != null) {
                        submitFlowIntent(content.getContext(), pending, true);
                    }
                } catch (Exception e) {
                    showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                }
            }
        }
    }

    @Override
    public void onFragmentDestroy() {
        // Marks the fragment as gone and cancels both timeouts, so no later callback touches the
        // UI.
        commerceDestroyed = true;
        checkoutGeneration++;
        flowExchangeGeneration++;
        AndroidUtilities.cancelRunOnUIThread(flowExchangeTimeout);
        AndroidUtilities.cancelRunOnUIThread(checkoutTimeout);
        super.onFragmentDestroy();
    }

    /**
     * Embedded mode drops the top bar and background image and shifts the page up by 93 units.
     */
    public GatMallActivity setEmbeddedMode() {
        embeddedMode = true;
        return this;
    }

    /**
     * Turns on preview mode with the given starting overlay, one of the MODE_QA constants.
     */
    public GatMallActivity setInitialModeForQa(int mode) {
        qaPreview = true;
        qaMode = mode;
        return this;
    }


    /**
     * Reloads the home data and whichever record panel is open. Does nothing in preview or before
     * the view exists.
     */
    void refreshPage() {
        if (qaPreview || content == null) {
            return;
        }
        Context context = content.getContext();
        loadMallHome(context);
        mallOrdersLoaded = false;
        pointRecordsLoaded = false;
        if (recordMode == 3) {
            loadMallOrders(context);
        } else if (recordMode == 2) {
            loadPointsRecords(context);
        } else if (recordMode == 1) {
            loadSignCalendar(context);
        }
    }

    /**
     * Reloads orders and points only when the clear controller reports that a refresh is due.
     */
    void refreshClearedRecords() {
        if (qaPreview || content == null || !recordClearController.consumeRefresh()) {
            return;
        }
        mallOrdersLoaded = false;
        pointRecordsLoaded = false;
        Context context = content.getContext();
        loadMallOrders(context);
        loadPointsRecords(context);
    }

    /**
     * Replaces an order with the same id in place; a new order is inserted at the top of the list.
     */
    private void upsertMallOrder(MallOrder order) {
        for (int i = 0; i < mallOrders.size(); i++) {
            if (TextUtils.equals(mallOrders.get(i).orderId, order.orderId)) {
                mallOrders.set(i, order);
                return;
            }
        }
        mallOrders.add(0, order);
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }
}
