/*
 * Builds a scrollable exchange screen with two sections: a hall that lists coin orders, and an
 * embedded mall page. Every view is placed at absolute positions from a 375-dp design, scaled to
 * the display width. createView makes a root with a top background and a content frame, and
 * buildPage fills that frame from qaPreview, qaMode and selectedSection. Each reload tears the
 * views down and builds them again. loadExchangeHall and loadExchangeOrders fetch data; their
 * callbacks compare captured generation counters, so superseded replies are dropped. The 20-second
 * timeouts, a 10-second poll and a manual refresh dialog all share the loadingHall and
 * loadingOrders flags, and lifecycle methods start and stop polling, badge observation and the
 * mall child.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import apkmanager.stringen.v1.He4c3443d;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RadialProgressView;

/**
 * Fragment that runs as a tab page; the delegate lets the parent tabs scroll it to top and ask
 * whether a horizontal swipe may switch tabs.
 */
public class GatExchangeHallActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    /**
     * Width of the reference layout; every position in this class is measured in this space and
     * multiplied by scaleFactor. For example, a 1080-px display at density 3 gives dp(375) = 1125,
     * so scaleFactor = 0.96.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_OFFSET_DP = 38;
    private static final int TITLE_BAR_HEIGHT_DP = 47;
    private static final int TOP_MODE_BUTTON_WIDTH_DP = 74;
    private static final int TOP_MODE_BUTTON_HEIGHT_DP = 28;
    private static final int TOP_MODE_BUTTON_TEXT_DP = 12;
    /**
     * The top mode pointer is a small image centred under the selected section button; the overlap
     * constant pulls it 4 dp up into the mode strip, so it appears attached to the strip.
     */
    private static final float TOP_MODE_POINTER_WIDTH_DP = 16.666666f;
    private static final float TOP_MODE_POINTER_HEIGHT_DP = 15f;
    private static final float TOP_MODE_POINTER_OVERLAP_DP = 4f;
    private static final float TOP_MODE_POINTER_CLEARANCE_DP = 11f;
    private static final int MODE_STRIP_HEIGHT_DP = 33;
    private static final int MIDDLE_TABS_TOP_DP = 241;
    private static final int ORDER_PANEL_TOP_DP = 301;
    private static final int BALANCE_HERO_TOP_DP = 80;
    private static final float NORMALIZED_PX_TO_DP = 0.3472222f;
    /**
     * The primary tab bar is 358 dp wide, starts at x = 9, and holds three 96-dp buttons, each
     * centred in one equal third of the bar (see primaryTabLeft).
     */
    private static final float PRIMARY_TAB_BAR_WIDTH_DP = 358f;
    private static final float PRIMARY_TAB_BAR_HEIGHT_DP = 49f;
    private static final float PRIMARY_TAB_BAR_LEFT_DP = 9f;
    private static final float PRIMARY_TAB_BUTTON_WIDTH_DP = 96f;
    private static final float PRIMARY_TAB_BUTTON_HEIGHT_DP = 32f;
    private static final float PRIMARY_TAB_BUTTON_TOP_OFFSET_DP = 8.5f;
    private static final float PRIMARY_TAB_POINTER_WIDTH_DP = 15f;
    /**
     * The tab pointer sits 29 dp below the tab button's top and is centred horizontally under the
     * selected tab.
     */
    private static final float PRIMARY_TAB_POINTER_HEIGHT_DP = 40f / 3f;
    private static final float PRIMARY_TAB_POINTER_TOP_OFFSET_DP = 29f;
    private static final float ORDER_PANEL_LEFT_DP = 10f;
    private static final float ORDER_PANEL_WIDTH_DP = 360f;
    private static final float ORDER_PANEL_HEIGHT_DP = 402f;
    private static final int PRIMARY_TAB_COUNT = 3;
    /**
     * The trade background is slightly smaller than the 360 x 402 order panel, and
     * buildDynamicOrderPanel centres it inside that panel's rectangle.
     */
    private static final float TRADE_PANEL_BACKGROUND_WIDTH_DP = 352.33334f;
    private static final float TRADE_PANEL_BACKGROUND_HEIGHT_DP = 399.6667f;
    private static final float TRADE_HEADER_BAR_HEIGHT_DP = 62f / 3f;
    private static final float TRADE_HEADER_TOP_INSET_DP = 10.666667f;
    private static final float TRADE_NOTICE_BUTTON_WIDTH_DP = 160f / 3f;
    private static final float TRADE_NOTICE_BUTTON_HEIGHT_DP = 52f / 3f;
    /**
     * Geometry of the image strip behind the three order filter labels, in design dp.
     */
    private static final float ORDER_FILTER_HEADER_HEIGHT_DP = 59f / 1.5f;
    private static final float ORDER_FILTER_HEADER_LEFT_DP = 111f / 9f;
    private static final float ORDER_FILTER_HEADER_WIDTH_DP = 3171f / 9f;
    private static final float ORDER_FILTER_HEADER_TOP_OFFSET_DP = 2f / 3f;
    private static final float TRADE_SLICE_SCALE_DP = 178f / 534f;
    /**
     * Each balance value box is at least 52 dp wide and is widened only when its text needs more
     * room (see addBalanceBlockF).
     */
    private static final float BALANCE_VALUE_MIN_WIDTH_DP = 52f;
    private static final float BALANCE_VALUE_HEIGHT_DP = 20f;
    private static final float BALANCE_VALUE_HORIZONTAL_PADDING_DP = 8f;

    /**
     * Public mode ids; modes 1 to 3 are the order filters checked by isOrderMode, while MODE_TRADE
     * and MODE_SELL select the other primary tabs.
     */
    public static final int MODE_TRADE = 0;
    public static final int MODE_ORDER_PROCESSING = 1;
    public static final int MODE_ORDER_DONE = 2;
    public static final int MODE_ORDER_CANCELLED = 3;
    public static final int MODE_SELL = 4;
    /**
     * Which of the two bodies is visible; the mall body is only created once it is first selected.
     */
    private static final int SECTION_HALL = 0;
    private static final int SECTION_MALL = 1;
    /**
     * Shared by all instances: requestRefreshAfterCoinOrderChanged stores a mode here, and the
     * next onResume or switch to the hall consumes it and resets it to -1, which means nothing is
     * pending.
     */
    private static int pendingRefreshMode = -1;
    /**
     * Frame that the layout helpers add into; rebuildHallBody points it at hallBodyContainer for a
     * while, so the same helpers can draw into the hall body.
     */
    private FrameLayout content;
    private FrameLayout hallBodyContainer;
    private FrameLayout mallBodyContainer;
    private FrameLayout hallModeButton;
    private FrameLayout mallModeButton;
    private ImageView topModePointer;
    /**
     * Created lazily by ensureMallBody, and released with clearViews in onFragmentDestroy.
     */
    private GatMallActivity embeddedMallActivity;
    /**
     * Display width divided by the design width; set once per createView and used by every scaling
     * helper.
     */
    private float scaleFactor = 1f;
    /**
     * When true, the page uses the two-section layout with hall and mall buttons, can show demo
     * rows, and skips polling. Several navigation actions behave differently.
     */
    private boolean qaPreview;
    /**
     * Current primary tab or order filter; statusForMode maps it to the status sent with order
     * requests.
     */
    private int qaMode = MODE_ORDER_PROCESSING;
    private int selectedSection = SECTION_HALL;
    private boolean loadingOrders;
    /**
     * Non-null only while a manual refresh dialog is up; cancelExchangeRefresh and
     * finishExchangeRefresh do nothing without it.
     */
    private AlertDialog refreshDialog;
    private Runnable refreshTimeout;
    /**
     * Each order request captures a new value of ordersGeneration, and its callback and timeout
     * act only if the value is unchanged, so incrementing it cancels whatever is in flight.
     */
    private int ordersGeneration;
    /**
     * Same scheme as ordersGeneration, but for the hall request made in loadExchangeHall.
     */
    private int hallGeneration;
    private Runnable hallPollTimeout;
    /**
     * Background poll that re-posts itself every 10 s. It reloads orders without clearing the
     * visible list, and only when the hall is shown and no other load is running.
     */
    private final Runnable orderPoll = new Runnable() {
        @Override
        public void run() {
            // Returning here ends the chain, because nothing re-posts it; onResume cancels and
            // re-posts it, so there is at most one chain at a time.
            if (isPaused() || isFinished || qaPreview || fragmentView == null) return;
            if (selectedSection == SECTION_HALL && !loadingHall && !loadingOrders) {
                loadExchangeOrders(fragmentView.getContext(), false, true);
            }
            // Scheduling the next run even when this run skipped the load keeps the poll alive
            // while a foreground load is running.
            AndroidUtilities.runOnUIThread(this, 10000);
        }
    };
    /**
     * False until the first onResume finishes, so onResume's mode-reset reload only happens when
     * the fragment comes back.
     */
    private boolean hasResumed;
    private ScrollView orderScrollView;
    private Runnable orderPollTimeout;
    private boolean loadingHall;
    /**
     * Balance texts shown in the balance overlay; applyExchangeHall replaces them, and the views
     * pick them up on the next rebuild.
     */
    private String walletBalance = He4c3443d._se_v1("").intern();
    private String lockedBalance = He4c3443d._se_v1("").intern();
    private String sellableBalance = He4c3443d._se_v1("").intern();
    /**
     * Rows from the last successful order reply; ordersForMode returns this list itself, not a
     * copy.
     */
    private final ArrayList<OrderItem> loadedOrders = new ArrayList<>();
    /**
     * True once a reply has filled loadedOrders. A foreground reload sets it back to false, so the
     * panel shows the loading text in the meantime.
     */
    private boolean hasLoadedOrders;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final GatRecordClearController recordClearController = new GatRecordClearController(this);
    /**
     * Kept so that onPause and onFragmentDestroy remove the same observer that onResume
     * registered.
     */
    private GatExchangeUnread exchangeBadgeState;
    /**
     * These two dots are kept in fields so updatePaidOrderDots can recolour them when the paid
     * state changes; every rebuild replaces them.
     */
    private View myOrdersDot;
    private View processingOrdersDot;

    /**
     * Display data for one order row, built by orderFromJson or by the demo lists. canCancel,
     * sellerPaid and unreadCount are set after construction.
     */
    private static class OrderItem {
        final String orderId;
        final String side;
        /**
         * true selects the blue row image; false uses the drawable id stored in orangeBackground.
         */
        final boolean blue;
        final boolean positive;
        final String amount;
        final boolean wechat;
        final boolean alipay;
        final String splitLabel;
        /**
         * A null actionLabel together with showConfirmCancel makes addDynamicOrderRow draw the
         * confirm and cancel pair instead of one action chip.
         */
        final String actionLabel;
        final boolean actionBlue;
        final boolean showConfirmCancel;
        final int orangeBackground;
        final String time;
        boolean canCancel = true;
        boolean sellerPaid;
        int unreadCount;

        /**
         * Short constructor used for demo rows: the id and time come from fixed strings, and side
         * is empty.
         */
        OrderItem(boolean blue, boolean positive, String amount, boolean wechat, boolean alipay, String splitLabel, String actionLabel, boolean actionBlue, boolean showConfirmCancel, int orangeBackground) {
            this(He4c3443d._se_v1("").intern(), "", blue, positive, amount, wechat, alipay, splitLabel, actionLabel, actionBlue, showConfirmCancel, orangeBackground, He4c3443d._se_v1("").intern());
        }

        OrderItem(String orderId, String side, boolean blue, boolean positive, String amount, boolean wechat, boolean alipay, String splitLabel, String actionLabel, boolean actionBlue, boolean showConfirmCancel, int orangeBackground, String time) {
            this.orderId = orderId;
            this.side = side;
            this.blue = blue;
            this.positive = positive;
            this.amount = amount;
            this.wechat = wechat;
            this.alipay = alipay;
            this.splitLabel = splitLabel;
            this.actionLabel = actionLabel;
            this.actionBlue = actionBlue;
            this.showConfirmCancel = showConfirmCancel;
            this.orangeBackground = orangeBackground;
            this.time = time;
        }
    }

    /**
     * Scaling must be computed before any view is placed, and readQaMode must run before
     * buildPage, because both decide what gets built.
     */
    @Override
    public View createView(Context context) {
        // The standard action bar is kept out of the layout; buildTopChrome draws this page's own
        // title bar.
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        readQaMode(context);

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);
        // The header background height follows the status bar, in scaled dp (see
        // topBackgroundHeightDp).
        root.addView(cutImage(context, R.drawable.im_main_top_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, scaleDp(topBackgroundHeightDp()), Gravity.LEFT | Gravity.TOP, 0, 0, 0, 0));
        content = new FrameLayout(context);
        root.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // Clearing the old references makes buildPage take the full two-section path again on a
        // second createView, instead of reusing views from the old hierarchy.
        hallBodyContainer = null;
        mallBodyContainer = null;
        hallModeButton = null;
        mallModeButton = null;
        topModePointer = null;
        embeddedMallActivity = null;
        buildPage(context);
        // Uses the known navigation bar height until the first insets arrive from the listener
        // below.
        updateMallBottomInset(AndroidUtilities.navigationBarHeight);
        // The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            updateMallBottomInset(insets.getInsets(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.displayCutout()).bottom);
            return insets;
        });

        // Outside preview, loadExchangeHall goes straight to loadExchangeOrders, which rebuilds
        // the page with the loading state.
        if (!qaPreview && selectedSection == SECTION_HALL) loadExchangeHall(context);

        // fragmentView is assigned here, after the first load has started; the poll and onResume
        // check it before they reload.
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Builder-style setter that returns this, so it can be chained when the fragment is created.
     */
    public GatExchangeHallActivity setInitialMyOrders() {
        qaMode = MODE_ORDER_PROCESSING;
        return this;
    }

    /**
     * Outside preview, buildPage resets selectedSection to the hall, so this only has an effect in
     * preview.
     */
    public GatExchangeHallActivity setInitialSectionMall() {
        selectedSection = SECTION_MALL;
        return this;
    }

    /**
     * Static, so a screen elsewhere can call it without an instance; the stored mode is applied on
     * this fragment's next resume.
     */
    public static void requestRefreshAfterCoinOrderChanged(int mode) {
        pendingRefreshMode = mode;
    }

    /**
     * Turns on preview and fixes the sellable balance text; call it before createView, because it
     * decides which layout is built.
     */
    public GatExchangeHallActivity setInitialModeForQa(int mode) {
        qaPreview = true;
        sellableBalance = He4c3443d._se_v1("").intern();
        qaMode = mode;
        return this;
    }

    /**
     * Adds the demo rows for trade mode, then puts one row parsed from a fixed JSON string at
     * index 0. hasLoadedOrders is set so ordersForMode shows this list instead of a fresh demo
     * list. A parse failure is rethrown as IllegalStateException.
     */
    GatExchangeHallActivity setOwnSellOrderForQa() {
        setInitialModeForQa(MODE_TRADE);
        loadedOrders.addAll(demoOrdersForMode());
        try {
            loadedOrders.add(0, orderFromJson(new JSONObject(He4c3443d._se_v1("").intern())));
            hasLoadedOrders = true;
            return this;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * If displaySize is not known yet (width 0), the fallback width equals the design width, which
     * gives a factor of 1.
     */
    private void updateScaleFactor() {
        int displayWidth = AndroidUtilities.displaySize.x;
        if (displayWidth <= 0) displayWidth = AndroidUtilities.dp(DESIGN_WIDTH_DP);
        scaleFactor = displayWidth / (float) AndroidUtilities.dp(DESIGN_WIDTH_DP);
    }

    /**
     * Runs only when the host is GatQaHostActivity and preview was not already set. It maps a
     * string stored in private preferences to a mode; an unmatched or missing value leaves qaMode
     * unchanged.
     */
    private void readQaMode(Context context) {
        if (qaPreview || !(context instanceof GatQaHostActivity)) return;
        android.content.SharedPreferences preferences = context.getSharedPreferences(He4c3443d._se_v1("").intern(), Activity.MODE_PRIVATE);
        String mode = preferences.getString(He4c3443d._se_v1("").intern(), "");
        if (He4c3443d._se_v1("").intern().equals(mode)) qaMode = MODE_TRADE;
        else if (He4c3443d._se_v1("").intern().equals(mode)) qaMode = MODE_ORDER_DONE;
        else if (He4c3443d._se_v1("").intern().equals(mode))
            qaMode = MODE_ORDER_CANCELLED;
        else if (He4c3443d._se_v1("").intern().equals(mode))
            qaMode = MODE_ORDER_PROCESSING;
        else if (He4c3443d._se_v1("").intern().equals(mode)) qaMode = MODE_SELL;
    }

    /**
     * Outside preview, the page is a single column: top chrome at 38, a loading line at 85 and the
     * order panel at 121. Preview builds the two-section page once, and after that only rebuilds
     * the hall body.
     */
    private void buildPage(Context context) {
        if (!qaPreview) {
            // Trade and sell tabs are not shown outside preview, so any such mode falls back to
            // the processing filter.
            if (!isOrderMode()) qaMode = MODE_ORDER_PROCESSING;
            selectedSection = SECTION_HALL;
            content.removeAllViews();
            buildTopChrome(context, TOP_OFFSET_DP);
            TextView loading = text(context, He4c3443d._se_v1("").intern(), 12, 0xff666666, false);
            loading.setGravity(Gravity.CENTER);
            addViewF(content, loading, DESIGN_WIDTH_DP, 32, 0, 85);
            buildDynamicOrderPanel(context, 121);
            return;
        }
        // Both containers are missing after createView, so the first preview build creates the
        // whole hybrid page.
        if (hallBodyContainer == null || mallBodyContainer == null) {
            buildHybridDynamicPage(context);
            return;
        }
        rebuildHallBody(context);
        applySectionVisibility(context);
    }

    /**
     * The hall body is a 900-dp-tall frame starting at y = 129, and the mall body fills the rest
     * of the screen below the same line.
     */
    private void buildHybridDynamicPage(Context context) {
        content.removeAllViews();
        hallBodyContainer = new FrameLayout(context);
        addViewF(content, hallBodyContainer, DESIGN_WIDTH_DP, 900, 0, 129);
        mallBodyContainer = new FrameLayout(context);
        content.addView(mallBodyContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, 0, scaleDpFloat(129f), 0, 0));
        // The chrome is added after both bodies, so its buttons and pointer are drawn above them
        // and take touches first.
        buildTopChrome(context, TOP_OFFSET_DP);
        rebuildHallBody(context);
        applySectionVisibility(context);
    }

    /**
     * The helpers add views into content, so it is pointed at the hall body while the hall is
     * built and then restored. Anything added to content after this call goes to the outer frame
     * again.
     */
    private void rebuildHallBody(Context context) {
        if (hallBodyContainer == null) return;
        hallBodyContainer.removeAllViews();
        FrameLayout previous = content;
        content = hallBodyContainer;
        // The 417-dp wave starts at -32, so it spans -32 to 385 and overhangs both edges of the
        // 375-dp design.
        addImageF(content, context, R.drawable.im_exchange_balance_wave, 417, 209, -32, 0, ImageView.ScaleType.FIT_XY);
        buildBalanceOverlay(context, 0);
        // The overlay adds 29 to this top, so the tab bar sits at 164.28 dp inside the hall body.
        buildMiddleTabsOverlay(context, 135.27777f);
        buildDynamicOrderPanel(context, 221);
        content = previous;
    }

    /**
     * Variant of the top bar on whole-dp positions at the fixed TOP_OFFSET_DP; in preview it also
     * adds the white strips and the two section buttons.
     */
    private void buildTop(Context context) {
        addImage(content, context, R.drawable.im_main_top_bg, 375, 47, 0, TOP_OFFSET_DP, ImageView.ScaleType.FIT_XY);
        ImageView back = addImage(content, context, R.drawable.im_exchange_back_arrow, 17, 20, 20, 56, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> navigateBack());
        TextView title = text(context, qaPreview ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern(), 20, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        title.setLetterSpacing(0.18f);
        title.setShadowLayer(toPixels(2), toPixels(2), toPixels(2), 0x99000000);
        addView(content, title, 180, 34, 98, 44);
        if (!qaPreview) return;
        View titleStroke = new View(context);
        titleStroke.setBackgroundColor(0xffffffff);
        addView(content, titleStroke, 375, 33, 0, 85);
        View buttonStroke = new View(context);
        buttonStroke.setBackgroundColor(0xffffffff);
        addViewF(content, buttonStroke, 375, 11, 0, 118);
        hallModeButton = textButton(context, He4c3443d._se_v1("").intern(), 74, 28, 79, 91, selectedSection == SECTION_HALL);
        hallModeButton.setOnClickListener(v -> selectSection(context, SECTION_HALL));
        mallModeButton = textButton(context, He4c3443d._se_v1("").intern(), 74, 28, 238, 91, selectedSection == SECTION_MALL);
        mallModeButton.setOnClickListener(v -> selectSection(context, SECTION_MALL));
        addTopModePointer(context, TOP_OFFSET_DP);
    }

    /**
     * Draws the back and refresh controls, each as an icon plus a caption, with a transparent 72 x
     * 47 hit view on top. Every y is relative to top.
     */
    private void buildTopChrome(Context context, float top) {
        addImageF(content, context, R.drawable.im_main_back_arrow, 18f, 15.67f, 20.67f, top + 9.66f, ImageView.ScaleType.FIT_CENTER);
        TextView back = text(context, He4c3443d._se_v1("").intern(), 9.33f, 0xffffffff, true);
        back.setGravity(Gravity.CENTER);
        addViewF(content, back, 24f, 13f, 19.33f, top + 25.83f);
        View backHit = new View(context);
        backHit.setContentDescription(qaPreview ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern());
        backHit.setOnClickListener(v -> navigateBack());
        addViewF(content, backHit, 72, 47, 0, top);
        addImageF(content, context, R.drawable.im_main_refresh, 16f, 17.67f, 330.33f, top + 7.33f, ImageView.ScaleType.FIT_CENTER);
        TextView refreshLabel = text(context, He4c3443d._se_v1("").intern(), 9.33f, 0xffffffff, true);
        refreshLabel.setGravity(Gravity.CENTER);
        addViewF(content, refreshLabel, 24f, 13f, 325.67f, top + 25.83f);
        View refreshHit = new View(context);
        refreshHit.setContentDescription(He4c3443d._se_v1("").intern());
        // In preview the refresh does nothing. Outside preview the hall path ends in
        // loadExchangeOrders(context), which dismisses any refresh dialog and reloads normally.
        refreshHit.setOnClickListener(v -> {
            if (qaPreview) return;
            if (selectedSection == SECTION_HALL) loadExchangeHall(context, true);
            else if (embeddedMallActivity != null) embeddedMallActivity.refreshPage();
        });
        addViewF(content, refreshHit, 72, 47, 303, top);
        TextView title = text(context, qaPreview ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern(), 20, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        title.setLetterSpacing(0.18f);
        title.setShadowLayer(toPixels(2), toPixels(2), toPixels(2), 0x99000000);
        addViewF(content, title, 180f, 34f, 98f, top + 6f);
        if (!qaPreview) return;
        View titleStroke = new View(context);
        titleStroke.setBackgroundColor(0xffffffff);
        addViewF(content, titleStroke, 375f, 33f, 0, top + TITLE_BAR_HEIGHT_DP);
        View buttonStroke = new View(context);
        buttonStroke.setBackgroundColor(0xffffffff);
        addViewF(content, buttonStroke, 375f, 11f, 0, top + TITLE_BAR_HEIGHT_DP + MODE_STRIP_HEIGHT_DP);
        // Centres the 28-dp buttons in the 33-dp strip: with top = 38 this gives 38 + 47 + 2.5 =
        // 87.5, which rounds to 88.
        int modeTop = Math.round(top + TITLE_BAR_HEIGHT_DP + (MODE_STRIP_HEIGHT_DP - TOP_MODE_BUTTON_HEIGHT_DP) / 2f);
        hallModeButton = textButton(context, He4c3443d._se_v1("").intern(), 74, 28, 79, modeTop, selectedSection == SECTION_HALL);
        hallModeButton.setOnClickListener(v -> selectSection(context, SECTION_HALL));
        mallModeButton = textButton(context, He4c3443d._se_v1("").intern(), 74, 28, 238, modeTop, selectedSection == SECTION_MALL);
        mallModeButton.setOnClickListener(v -> selectSection(context, SECTION_MALL));
        addTopModePointer(context, top);
    }

    /**
     * The pointer top is strip top + 47 + 33 - 4, i.e. 114 dp for top = 38, which is 4 dp above
     * the bottom of the button strip.
     */
    private void addTopModePointer(Context context, float modeStripTopDp) {
        topModePointer = addImageF(content, context, R.drawable.im_exchange_mode_pointer, TOP_MODE_POINTER_WIDTH_DP, TOP_MODE_POINTER_HEIGHT_DP, topModePointerLeft(), modeStripTopDp + TITLE_BAR_HEIGHT_DP + MODE_STRIP_HEIGHT_DP - TOP_MODE_POINTER_OVERLAP_DP, ImageView.ScaleType.FIT_XY);
    }

    /**
     * Balance blocks placed at fixed tops inside the full page instead of relative to a given top.
     */
    private void buildBalanceHero(Context context) {
        addImage(content, context, R.drawable.im_exchange_balance_wave, 417, 209, -32, 118, ImageView.ScaleType.FIT_XY);
        addBalanceBlockF(context, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), 162, 145, 52f, 12f, 363f);
        addBalanceBlockF(context, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), 79, 196, 52f, 12f, 175.5f);
        addBalanceBlockF(context, He4c3443d._se_v1("").intern(), sellableBalance, 217, 196, 81f, 187.5f, 363f);
    }

    /**
     * Three balance blocks: the first spans the whole width (slot 12 to 363). The second row is
     * split into a left half (12 to 175.5) and a right half (187.5 to 363).
     */
    private void buildBalanceOverlay(Context context, float top) {
        addBalanceBlockF(context, He4c3443d._se_v1("").intern(), walletBalance, 162, top + 27, 52f, 12f, 363f);
        addBalanceBlockF(context, He4c3443d._se_v1("").intern(), lockedBalance, 79, top + 78, 52f, 12f, 175.5f);
        addBalanceBlockF(context, He4c3443d._se_v1("").intern(), sellableBalance, 217.5f, top + 78, 81f, 187.5f, 363f);
    }

    /**
     * Tab bar at a fixed y of 279, with the middle tab drawn as selected; only the sell tab gets a
     * hit area.
     */
    private void buildMiddleTabs(Context context) {
        addImageF(content, context, R.drawable.im_exchange_tab_bar, PRIMARY_TAB_BAR_WIDTH_DP, PRIMARY_TAB_BAR_HEIGHT_DP, PRIMARY_TAB_BAR_LEFT_DP, 279f, ImageView.ScaleType.FIT_XY);
        float tabTop = primaryTabTop(279f);
        float firstLeft = primaryTabLeft(0);
        float secondLeft = primaryTabLeft(1);
        float rightLeft = primaryTabLeft(2);

        addSegmentTabF(context, R.drawable.im_exchange_tab_left, He4c3443d._se_v1("").intern(), PRIMARY_TAB_BUTTON_WIDTH_DP, PRIMARY_TAB_BUTTON_HEIGHT_DP, firstLeft, tabTop, false);
        addSegmentTabF(context, R.drawable.im_exchange_tab_selected, He4c3443d._se_v1("").intern(), PRIMARY_TAB_BUTTON_WIDTH_DP, PRIMARY_TAB_BUTTON_HEIGHT_DP, secondLeft, tabTop, true);
        addSellTabF(context, R.drawable.im_exchange_tab_right, PRIMARY_TAB_BUTTON_WIDTH_DP, PRIMARY_TAB_BUTTON_HEIGHT_DP, rightLeft, tabTop, false);

        View sellHit = new View(context);
        sellHit.setClickable(true);
        sellHit.setOnClickListener(v -> openSellCoinPage());
        // The hit view extends 3 dp past the button on every side, which makes the tab easier to
        // tap.
        addViewF(content, sellHit, PRIMARY_TAB_BUTTON_WIDTH_DP + 6, PRIMARY_TAB_BUTTON_HEIGHT_DP + 6, rightLeft - 3, tabTop - 3);
    }

    /**
     * Tab images, the pointer and the hit areas are chosen from qaMode; the middle tab counts as
     * selected for any of the three order filters.
     */
    private void buildMiddleTabsOverlay(Context context, float top) {
        top += 29;
        addImageF(content, context, R.drawable.im_exchange_tab_bar, PRIMARY_TAB_BAR_WIDTH_DP, PRIMARY_TAB_BAR_HEIGHT_DP, PRIMARY_TAB_BAR_LEFT_DP, top, ImageView.ScaleType.FIT_XY);
        boolean tradeSelected = qaMode == MODE_TRADE;
        boolean sellSelected = qaMode == MODE_SELL;
        boolean orderSelected = isOrderMode();
        float tabTop = primaryTabTop(top);
        float firstLeft = primaryTabLeft(0);
        float secondLeft = primaryTabLeft(1);
        float rightLeft = primaryTabLeft(2);
        addSegmentTabF(context, tradeSelected ? R.drawable.im_exchange_tab_selected : R.drawable.im_exchange_tab_left, He4c3443d._se_v1("").intern(), PRIMARY_TAB_BUTTON_WIDTH_DP, PRIMARY_TAB_BUTTON_HEIGHT_DP, firstLeft, tabTop, tradeSelected);
        addSegmentTabF(context, orderSelected ? R.drawable.im_exchange_tab_selected : R.drawable.im_exchange_tab_left, He4c3443d._se_v1("").intern(), PRIMARY_TAB_BUTTON_WIDTH_DP, PRIMARY_TAB_BUTTON_HEIGHT_DP, secondLeft, tabTop, orderSelected);
        addSellTabF(context, sellSelected ? R.drawable.im_exchange_tab_selected : R.drawable.im_exchange_tab_right, PRIMARY_TAB_BUTTON_WIDTH_DP, PRIMARY_TAB_BUTTON_HEIGHT_DP, rightLeft, tabTop, sellSelected);
        // Example for the middle tab: primaryTabLeft(1) = 140, so the pointer left is 140 + (96 -
        // 15) / 2 = 180.5.
        float selectedTabLeft = tradeSelected ? firstLeft : sellSelected ? rightLeft : secondLeft;
        addImageF(content, context, R.drawable.im_exchange_tab_pointer, PRIMARY_TAB_POINTER_WIDTH_DP, PRIMARY_TAB_POINTER_HEIGHT_DP, selectedTabLeft + (PRIMARY_TAB_BUTTON_WIDTH_DP - PRIMARY_TAB_POINTER_WIDTH_DP) / 2f, tabTop + PRIMARY_TAB_POINTER_TOP_OFFSET_DP, ImageView.ScaleType.FIT_XY);
        addModeHit(context, firstLeft - 3, tabTop - 3, PRIMARY_TAB_BUTTON_WIDTH_DP + 6, PRIMARY_TAB_BUTTON_HEIGHT_DP + 6, MODE_TRADE);
        addModeHit(context, secondLeft - 3, tabTop - 3, PRIMARY_TAB_BUTTON_WIDTH_DP + 6, PRIMARY_TAB_BUTTON_HEIGHT_DP + 6, MODE_ORDER_PROCESSING);
        addModeHit(context, rightLeft - 3, tabTop - 3, PRIMARY_TAB_BUTTON_WIDTH_DP + 6, PRIMARY_TAB_BUTTON_HEIGHT_DP + 6, MODE_SELL);
        // The dot sits near the middle tab's top-right corner; updatePaidOrderDots may then show
        // it or turn it green because of a paid sell order.
        myOrdersDot = addUnreadDot(context, content, secondLeft + PRIMARY_TAB_BUTTON_WIDTH_DP - 8, tabTop + 1, GatExchangeUnread.forAccount(currentAccount).count > 0, He4c3443d._se_v1("").intern());
        updatePaidOrderDots();
    }

    /**
     * Static sample panel with four fixed rows and filters at whole-dp positions; it does not read
     * loadedOrders.
     */
    private void buildOrderPanel(Context context) {
        addImage(content, context, R.drawable.im_exchange_order_panel, 360, 402, 10, 339, ImageView.ScaleType.FIT_XY);
        addFilter(context, He4c3443d._se_v1("").intern(), 47, 351, true);
        addFilter(context, He4c3443d._se_v1("").intern(), 147, 351, false);
        addFilter(context, He4c3443d._se_v1("").intern(), 246, 351, false);

        FrameLayout clear = new FrameLayout(context);
        addView(content, clear, 47, 15, 306, 361);
        clear.addView(cutImage(context, R.drawable.im_exchange_clear_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        clear.addView(cutImage(context, R.drawable.im_exchange_clear_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(scaleDp(9), scaleDp(9), Gravity.CENTER_VERTICAL | Gravity.LEFT, scaleDp(4), 0, 0, 0));
        TextView clearText = text(context, He4c3443d._se_v1("").intern(), 8, 0xffffffff, true);
        clearText.setGravity(Gravity.CENTER_VERTICAL);
        clear.addView(clearText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, scaleDp(13), 0, 0, 0));

        addOrderRow(context, true, true, 348, He4c3443d._se_v1("").intern(), true, false, true);
        addOrderRow(context, false, false, 421, He4c3443d._se_v1("").intern(), true, false, false);
        addOrderRow(context, true, true, 493, He4c3443d._se_v1("").intern(), true, true, true);
        addOrderRow(context, false, false, 566, He4c3443d._se_v1("").intern(), true, true, false);
    }

    private boolean isOrderMode() {
        return qaMode == MODE_ORDER_PROCESSING || qaMode == MODE_ORDER_DONE || qaMode == MODE_ORDER_CANCELLED;
    }

    /**
     * Draws the panel background and a header chosen by mode, then a scrolling list of
     * ordersForMode. Header hit areas are added after the filter images, so they receive the taps.
     */
    private void buildDynamicOrderPanel(Context context, float top) {
        // Centres the trade background in the panel: left = 10 + (360 - 352.33) / 2 ≈ 13.83, top
        // offset = (402 - 399.67) / 2 ≈ 1.17.
        if (qaMode == MODE_TRADE) addImageF(content, context, R.drawable.im_exchange_trade_panel_background, TRADE_PANEL_BACKGROUND_WIDTH_DP, TRADE_PANEL_BACKGROUND_HEIGHT_DP, ORDER_PANEL_LEFT_DP + (ORDER_PANEL_WIDTH_DP - TRADE_PANEL_BACKGROUND_WIDTH_DP) / 2f, top + (ORDER_PANEL_HEIGHT_DP - TRADE_PANEL_BACKGROUND_HEIGHT_DP) / 2f, ImageView.ScaleType.FIT_XY);
        else addImageF(content, context, R.drawable.im_exchange_order_panel, ORDER_PANEL_WIDTH_DP, ORDER_PANEL_HEIGHT_DP, ORDER_PANEL_LEFT_DP, top, ImageView.ScaleType.FIT_XY);
        if (qaMode == MODE_TRADE) addTradeHeader(context, top);
        else if (isOrderMode()) {
            addImageF(content, context, R.drawable.im_exchange_order_filter_bg, ORDER_FILTER_HEADER_WIDTH_DP, ORDER_FILTER_HEADER_HEIGHT_DP, ORDER_FILTER_HEADER_LEFT_DP, top + ORDER_FILTER_HEADER_TOP_OFFSET_DP, ImageView.ScaleType.FIT_XY);
            float filterTop = top + 14;
            addFilterF(context, He4c3443d._se_v1("").intern(), 47, filterTop, qaMode == MODE_ORDER_PROCESSING);
            addFilterF(context, He4c3443d._se_v1("").intern(), 147, filterTop, qaMode == MODE_ORDER_DONE);
            addFilterF(context, He4c3443d._se_v1("").intern(), 246, filterTop, qaMode == MODE_ORDER_CANCELLED);
            GatExchangeUnread unread = GatExchangeUnread.forAccount(currentAccount);
            // Only this dot is kept in a field, because it is the only filter dot that
            // updatePaidOrderDots recolours; the done and cancelled dots stay as built.
            processingOrdersDot = addUnreadDot(context, content, 110f, top + 11, unread.processing > 0, He4c3443d._se_v1("").intern());
            updatePaidOrderDots();
            addUnreadDot(context, content, 195f, top + 11, unread.done > 0, He4c3443d._se_v1("").intern());
            addUnreadDot(context, content, 294f, top + 11, unread.cancelled > 0, He4c3443d._se_v1("").intern());
            // The clear button exists only in preview, on the done and cancelled filters.
            if (qaPreview && (qaMode == MODE_ORDER_DONE || qaMode == MODE_ORDER_CANCELLED))
                addClearButtonF(context, 306, top + 29);
        }
        if (isOrderMode()) {
            float tabTop = top + 10;
            addHeaderHit(context, 47, tabTop, 66, 25, MODE_ORDER_PROCESSING);
            addHeaderHit(context, 147, tabTop, 53, 25, MODE_ORDER_DONE);
            addHeaderHit(context, 246, tabTop, 53, 25, MODE_ORDER_CANCELLED);
        }

        // No scroll bars, fading edges or overscroll glow; padding clipping is off, so rows can
        // draw into the padding.
        orderScrollView = new ScrollView(context);
        orderScrollView.setFillViewport(false);
        orderScrollView.setClipToPadding(false);
        orderScrollView.setVerticalScrollBarEnabled(false);
        orderScrollView.setHorizontalScrollBarEnabled(false);
        orderScrollView.setVerticalFadingEdgeEnabled(false);
        orderScrollView.setHorizontalFadingEdgeEnabled(false);
        orderScrollView.setFadingEdgeLength(0);
        orderScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The list window is 332 x 345 dp at x = 19, starting 47 dp below the panel top, under the
        // header.
        addViewF(content, orderScrollView, 332, 345, 19, top + 47);

        FrameLayout rows = new FrameLayout(context);
        List<OrderItem> displayedOrders = ordersForMode();
        // Rows are 73 dp apart and each row image is 66 dp tall, leaving a 7-dp gap. Four rows
        // make a 292-dp list before scaling.
        int rowHeight = 73;
        int listHeight = displayedOrders.size() * rowHeight;
        orderScrollView.addView(rows, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, scaleDp(listHeight), Gravity.TOP));
        for (int i = 0; i < displayedOrders.size(); i++) {
            addDynamicOrderRow(context, rows, displayedOrders.get(i), i * rowHeight);
        }
        // While a foreground load runs, ordersForMode returns an empty list, so this line shows
        // the loading text rather than the empty text.
        if (displayedOrders.isEmpty()) {
            addEmptyStateF(context, loadingOrders ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern(), top + 166);
        }
    }

    /**
     * The trade header holds only the notice and help buttons, inset from the panel top.
     */
    private void addTradeHeader(Context context, float top) {
        addExchangeNoticeButton(context, top + TRADE_HEADER_TOP_INSET_DP);
    }

    /**
     * The buttons are shifted 5 dp up and placed side by side, each 92 x 30, at x = 90 and x =
     * 218.
     */
    private void addExchangeNoticeButton(Context context, float top) {
        top -= 5;
        FrameLayout notice = new FrameLayout(context);
        notice.setClickable(true);
        notice.setOnClickListener(v -> showExchangeNotice());
        addViewF(content, notice, 92f, 30f, 90f, top);
        notice.addView(cutImage(context, R.drawable.im_exchange_notice_button_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView noticeText = text(context, He4c3443d._se_v1("").intern(), 13, 0xff111111, true);
        noticeText.setGravity(Gravity.CENTER_VERTICAL);
        noticeText.setSingleLine(true);
        noticeText.setIncludeFontPadding(false);
        noticeText.setTextScaleX(0.95f);
        notice.addView(noticeText, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, scaleDp(9), 0, 0, 0));
        ImageView arrow = cutImage(context, R.drawable.msg_arrowright, ImageView.ScaleType.FIT_CENTER);
        arrow.setColorFilter(0xff111111);
        notice.addView(arrow, LayoutHelper.createFrame(scaleDpFloat(24f), scaleDpFloat(24f), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, scaleDpFloat(5f), 0));

        FrameLayout help = new FrameLayout(context);
        help.setBackgroundResource(R.drawable.im_exchange_notice_button_bg);
        help.setOnClickListener(v -> showExchangeHelp());
        addViewF(content, help, 92f, 30f, 218f, top);
        TextView helpText = text(context, He4c3443d._se_v1("").intern(), 13, 0xff111111, true);
        helpText.setGravity(Gravity.CENTER_VERTICAL);
        helpText.setSingleLine(true);
        helpText.setTextScaleX(0.95f);
        help.addView(helpText, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, scaleDp(9), 0, 0, 0));
        ImageView helpIcon = cutImage(context, R.drawable.msg_help, ImageView.ScaleType.FIT_CENTER);
        helpIcon.setColorFilter(0xff111111);
        help.addView(helpIcon, LayoutHelper.createFrame(scaleDpFloat(18f), scaleDpFloat(18f), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, scaleDpFloat(8f), 0));
    }

    /**
     * Transparent tap area that opens the same notice dialog as the notice button.
     */
    private void addExchangeNoticeHit(Context context, float top) {
        View notice = new View(context);
        notice.setClickable(true);
        notice.setOnClickListener(v -> showExchangeNotice());
        addViewF(content, notice, 84f, 33f, 145f, top + 10f);
    }

    /**
     * Needs an attached activity; the text sits in a scroll view with a light blue gradient, so
     * long text still fits.
     */
    private void showExchangeNotice() {
        if (getParentActivity() == null) return;
        Activity activity = getParentActivity();
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setPadding(toPixels(16f), toPixels(12f), toPixels(16f), toPixels(12f));
        scrollView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffe5f6ff, 0xffbedbfc}));
        TextView body = text(activity, He4c3443d._se_v1("").intern(), 15, 0xff9b2525, false);
        body.setLineSpacing(toPixels(4f), 1f);
        scrollView.addView(body, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(He4c3443d._se_v1("").intern()).setView(scrollView).setPositiveButton(He4c3443d._se_v1("").intern(), null).create();
        showDialog(dialog);
    }

    /**
     * Two-item list: the first item shows a fixed text, and the other shows the help text supplied
     * by GatBuyCoinActivity.
     */
    private void showExchangeHelp() {
        if (getParentActivity() == null) return;
        AlertDialog dialog = new AlertDialog.Builder(getParentActivity())
                .setTitle(He4c3443d._se_v1("").intern())
                .setItems(new CharSequence[]{He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern()}, (d, which) -> {
                    if (which == 0) {
                        showModal(He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern());
                    } else {
                        showModal(He4c3443d._se_v1("").intern(), GatBuyCoinActivity.sellCoinHelpText());
                    }
                })
                .setNegativeButton(He4c3443d._se_v1("").intern(), null)
                .create();
        showDialog(dialog);
    }

    /**
     * One-button message dialog; returns silently when the fragment has no activity.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(He4c3443d._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Draws one order row inside the scroll list at the given y. The order of the addView calls
     * sets the z-order, so later views sit above the background and the detail hit area.
     */
    private void addDynamicOrderRow(Context context, FrameLayout rows, OrderItem order, int top) {
        addImage(rows, context, order.blue ? R.drawable.im_exchange_order_row_blue : order.orangeBackground, 332, 66, 0, top, ImageView.ScaleType.FIT_XY);
        // Unread dots are hidden on paid sell orders, because the paid badge takes their place.
        addUnreadDot(context, rows, 319, top + 5, order.unreadCount > 0 && !order.sellerPaid, He4c3443d._se_v1("").intern());
        // Rows whose action label equals this fixed label get a purchase button, and no detail hit
        // area.
        String claimLabel = He4c3443d._se_v1("").intern();
        // The detail hit covers only the left 224 dp, so it does not overlap the action buttons
        // further right.
        if (!claimLabel.equals(order.actionLabel))
            addOrderDetailHit(context, rows, order, top);
        addImage(rows, context, R.drawable.im_exchange_order_icon, 34, 29, 11, top + 17, ImageView.ScaleType.FIT_CENTER);

        if (order.sellerPaid) {
            TextView paidBadge = text(context, He4c3443d._se_v1("").intern(), 10, 0xffffffff, true);
            paidBadge.setGravity(Gravity.CENTER);
            paidBadge.setSingleLine(true);
            GradientDrawable badgeBackground = new GradientDrawable();
            badgeBackground.setColor(0xff15803d);
            badgeBackground.setCornerRadius(AndroidUtilities.dp(scaleDp(4)));
            paidBadge.setBackground(badgeBackground);
            addView(rows, paidBadge, 88, 16, 226, top + 3);
        }

        TextView amount = text(context, order.amount, 18, order.positive ? 0xff990000 : 0xff000000, true);
        amount.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        amount.setTextScaleX(0.94f);
        addView(rows, amount, 100, 28, 71, top + 18);

        TextView time = text(context, order.time, 8, 0xff333333, false);
        time.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(rows, time, 120, 16, 16, top + 45);

        // With both payment icons the first starts at 158 and the second at 186; with one icon it
        // sits at 170.
        int right = order.wechat && order.alipay ? 158 : 170;
        if (order.wechat) {
            addImage(rows, context, R.drawable.im_exchange_wechat, 21, 21, right, top + 23, ImageView.ScaleType.FIT_CENTER);
            right += 28;
        }
        if (order.alipay)
            addImage(rows, context, R.drawable.im_exchange_alipay, 21, 21, right, top + 23, ImageView.ScaleType.FIT_CENTER);

        if (order.actionLabel != null) {
            if (claimLabel.equals(order.actionLabel)) {
                FrameLayout claim = new FrameLayout(context);
                claim.setClickable(true);
                claim.setOnClickListener(v -> openBuyCoinFromOrder(order));
                addView(rows, claim, 52, 33, 276, top + 13);
                claim.addView(cutImage(context, R.drawable.im_exchange_purchase_button_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(scaleDp(42), scaleDp(27), Gravity.CENTER));
                TextView claimText = text(context, order.actionLabel, 13, 0xffffffff, true);
                claimText.setGravity(Gravity.CENTER);
                claim.addView(claimText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            } else {
                TextView action = text(context, order.actionLabel, 13, 0xffffffff, true);
                action.setGravity(Gravity.CENTER);
                action.setSingleLine(true);
                action.setBackgroundResource(order.actionBlue ? R.drawable.im_exchange_action_cancel : R.drawable.im_exchange_status_red);
                action.setOnClickListener(v -> openExchangeOrderDetail(order));
                // This label gets a wider 68-dp chip at 254, which ends at 322, the same right
                // edge as the normal 52-dp chip at 270.
                boolean disabledAction = He4c3443d._se_v1("").intern().equals(order.actionLabel);
                int actionWidth = disabledAction ? 68 : 52;
                int actionX = disabledAction ? 254 : 270;
                // Paid rows move the chip 5 dp lower, so it clears the paid badge drawn at top +
                // 3.
                addView(rows, action, actionWidth, 27, actionX, top + (order.sellerPaid ? 23 : 18));
            }
        } else if (order.showConfirmCancel) {
            TextView confirm = text(context, He4c3443d._se_v1("").intern(), 13, 0xffffffff, true);
            confirm.setGravity(Gravity.CENTER);
            confirm.setBackgroundResource(R.drawable.im_exchange_action_confirm);
            confirm.setClickable(true);
            confirm.setOnClickListener(v -> confirmExchangeOrder(context, order));
            addView(rows, confirm, 44, 26, 274, top + 23);
            TextView cancel = text(context, He4c3443d._se_v1("").intern(), 13, 0xffffffff, true);
            cancel.setGravity(Gravity.CENTER);
            cancel.setBackgroundResource(R.drawable.im_exchange_action_cancel);
            cancel.setClickable(true);
            cancel.setOnClickListener(v -> cancelExchangeOrder(context, order));
            if (order.canCancel) addView(rows, cancel, 44, 26, 220, top + 23);
        }
    }

    /**
     * Transparent tap area over the row's left part that opens the order detail page.
     */
    private void addOrderDetailHit(Context context, FrameLayout rows, OrderItem order, int top) {
        View hit = new View(context);
        hit.setClickable(true);
        hit.setOnClickListener(v -> openExchangeOrderDetail(order));
        addView(rows, hit, 224, 66, 0, top);
    }

    /**
     * Section button added into content at whole-dp positions. updateModeButton later restyles it
     * and expects the label TextView to be child 0.
     */
    private FrameLayout textButton(Context context, String label, int widthDp, int heightDp, int leftDp, int topDp, boolean active) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        addView(content, button, widthDp, heightDp, leftDp, topDp);
        button.setBackground(labelBackground(active ? 0xff58aef4 : 0xfff6f6f6, toPixels(3), active ? 0xffffffff : 0xff777777));
        TextView text = text(context, label, TOP_MODE_BUTTON_TEXT_DP, active ? 0xffffffff : 0xff0036b8, true);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        text.setIncludeFontPadding(false);
        text.setPadding(toPixels(8), 0, toPixels(8), 0);
        text.setLetterSpacing(0f);
        text.setShadowLayer(toPixels(1), toPixels(1), toPixels(1), active ? 0x66000000 : 0x22000000);
        button.addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        return button;
    }

    /**
     * The label sits over the slot, widened by 9 dp on each side. The value sits in a host frame
     * spanning slotLeft to contentEnd; the host's onMeasure sizes and positions the value box
     * before layout.
     */
    private void addBalanceBlockF(Context context, String labelText, String valueText, float left, float labelTop, float slotWidth, float slotLeft, float contentEnd) {
        TextView label = text(context, labelText, 11, 0xff7e0000, true);
        label.setGravity(Gravity.CENTER);
        label.setShadowLayer(toPixels(1), 0, toPixels(1), 0xffffffff);
        addViewF(content, label, slotWidth + 18f, 18f, left - 9f, labelTop);

        TextView value = text(context, valueText, 13, 0xff000000, true);
        value.setGravity(Gravity.CENTER);
        value.setSingleLine(true);
        value.setPadding(toPixels(8), 0, toPixels(8), 0);
        value.setMinHeight(toPixels(20));
        value.setBackground(labelBackground(0xffffffff, toPixels(3), 0xff555555));

        FrameLayout valueHost = new FrameLayout(context) {
            private final Paint textPaint = new Paint();

            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // The host's own width bounds how wide the value box may grow.
                int containerWidth = View.MeasureSpec.getSize(widthSpec);
                String text = value.getText().toString();
                textPaint.set(value.getPaint());
                textPaint.setTextScaleX(1f);
                float requiredTextWidth = textPaint.measureText(text);
                // Width the unscaled text needs, plus the TextView's compound padding and 1 px of
                // slack against rounding.
                int requiredFrameWidth = (int) Math.ceil(requiredTextWidth)
                        + value.getCompoundPaddingLeft()
                        + value.getCompoundPaddingRight()
                        + 1;
                LayoutParams params = (LayoutParams) value.getLayoutParams();
                // The box is at least 52 dp wide, wider if the text needs it, and never wider than
                // the host.
                float targetSlotWidth = Math.max(slotWidth, BALANCE_VALUE_MIN_WIDTH_DP);
                int targetWidth = Math.min(containerWidth, Math.max(toPixels(targetSlotWidth), requiredFrameWidth));
                // Centre of the slot relative to the host. For the first block: 162 + 52 / 2 - 12
                // = 176 dp before conversion to pixels.
                int targetCenterX = toPixels(left + slotWidth / 2f - slotLeft);
                int fixedLeft = targetCenterX - targetWidth / 2;
                // Clamps the right edge inside the host first, then the left margin at 0; if both
                // bind, the box starts at the host's left edge.
                fixedLeft = Math.min(containerWidth - targetWidth, fixedLeft);
                params.width = targetWidth;
                params.leftMargin = Math.max(0, fixedLeft);

                // Space left for glyphs inside the chosen box; the minimum of 1 px keeps the
                // comparison below meaningful.
                int available = Math.max(1, targetWidth
                        - value.getCompoundPaddingLeft()
                        - value.getCompoundPaddingRight()
                        - 1);
                float scaleX = 1f;
                if (requiredTextWidth > available) {
                    // Narrow the text horizontally until it fits the available width.
                    final int lowIterations = 8;
                    float low = 0f;
                    float high = 1f;
                    // Eight halvings narrow the scale interval to 1/256. Keeping low means the
                    // chosen scale always passed the fit test, unless no tested scale fits, in
                    // which case it ends at 0.
                    for (int i = 0; i < lowIterations; i++) {
                        float middle = (low + high) / 2f;
                        textPaint.setTextScaleX(middle);
                        if (textPaint.measureText(text) <= available) low = middle;
                        else high = middle;
                    }
                    scaleX = low;
                }
                // setTextScaleX is only called when the value changes, because calling it on every
                // measure would request layout again.
                if (Math.abs(value.getTextScaleX() - scaleX) > 0.0001f) {
                    value.setTextScaleX(scaleX);
                }
                // The parent measure runs after the params are updated, so the value is measured
                // with the new width and margin.
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        valueHost.addView(value, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The host width is the scaled span contentEnd - slotLeft, placed 25 dp below the label
        // top.
        content.addView(valueHost, LayoutHelper.createFrame((contentEnd - slotLeft) * scaleFactor, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, slotLeft * scaleFactor, (labelTop + 25) * scaleFactor, 0, 0));
    }

    /**
     * Filter chip on whole-dp positions, drawn 2 dp above top. The active chip gets a pointer
     * image under it, at left + 20.
     */
    private void addFilter(Context context, String label, int left, int top, boolean active) {
        FrameLayout filter = new FrameLayout(context);
        addView(content, filter, 53, 20, left, top - 2);
        filter.addView(cutImage(context, active ? R.drawable.im_exchange_filter_selected : R.drawable.im_exchange_filter_normal, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView text = text(context, label, 12, active ? 0xffffffff : 0xff0036b8, true);
        text.setGravity(Gravity.CENTER);
        filter.addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        if (active) addImage(content, context, R.drawable.im_exchange_filter_pointer, 12, 11, left + 20, top + 17, ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * One label gets a 66-dp chip and the rest 53 dp. The pointer is centred: for 66 dp it sits at
     * left + 27.
     */
    private void addFilterF(Context context, String label, float left, float top, boolean active) {
        FrameLayout filter = new FrameLayout(context);
        float width = He4c3443d._se_v1("").intern().equals(label) ? 66f : 53f;
        addViewF(content, filter, width, 20f, left, top - 2f);
        filter.addView(cutImage(context, active ? R.drawable.im_exchange_filter_selected : R.drawable.im_exchange_filter_normal, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView text = text(context, label, 12, active ? 0xffffffff : 0xff0036b8, true);
        text.setGravity(Gravity.CENTER);
        filter.addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        if (active) addImageF(content, context, R.drawable.im_exchange_filter_pointer, 12f, 11f, left + (width - 12f) / 2f, top + 17f, ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Clear chip that opens the record-clear flow for the current records.
     */
    private void addClearButtonF(Context context, float left, float top) {
        FrameLayout clear = new FrameLayout(context);
        clear.setClickable(true);
        clear.setOnClickListener(v -> clearExchangeOrders(context));
        addViewF(content, clear, 47f, 15f, left, top);
        clear.addView(cutImage(context, R.drawable.im_exchange_clear_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        clear.addView(cutImage(context, R.drawable.im_exchange_clear_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(scaleDp(9), scaleDp(9), Gravity.CENTER_VERTICAL | Gravity.LEFT, scaleDp(4), 0, 0, 0));
        TextView text = text(context, He4c3443d._se_v1("").intern(), 8, 0xffffffff, true);
        text.setGravity(Gravity.CENTER_VERTICAL);
        clear.addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, scaleDp(13), 0, 0, 0));
    }

    /**
     * Tab with an image background and a centred, letter-spaced label, placed at whole-dp
     * positions.
     */
    private void addSegmentTab(Context context, int imageId, String label, int width, int height, int left, int top, boolean active) {
        FrameLayout tab = new FrameLayout(context);
        addView(content, tab, width, height, left, top);
        tab.addView(cutImage(context, imageId, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView text = text(context, label, 15, active ? 0xffffffff : 0xff0036b8, true);
        text.setGravity(Gravity.CENTER);
        text.setLetterSpacing(0.3f);
        text.setShadowLayer(toPixels(1), toPixels(1), toPixels(1), active ? 0x66000000 : 0x22000000);
        tab.addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    /**
     * Same as addSegmentTab, with fractional dp positions.
     */
    private void addSegmentTabF(Context context, int imageId, String label, float width, float height, float left, float top, boolean active) {
        FrameLayout tab = new FrameLayout(context);
        addViewF(content, tab, width, height, left, top);
        tab.addView(cutImage(context, imageId, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView text = text(context, label, 15, active ? 0xffffffff : 0xff0036b8, true);
        text.setGravity(Gravity.CENTER);
        text.setLetterSpacing(0.3f);
        text.setShadowLayer(toPixels(1), toPixels(1), toPixels(1), active ? 0x66000000 : 0x22000000);
        tab.addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    /**
     * The label takes the left 76 dp (from x = 4), and a 10-dp plus icon sits at x = 82, inside
     * the 96-dp tab.
     */
    private void addSellTabF(Context context, int imageId, float width, float height, float left, float top, boolean active) {
        FrameLayout tab = new FrameLayout(context);
        addViewF(content, tab, width, height, left, top);
        tab.addView(cutImage(context, imageId, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView label = text(context, He4c3443d._se_v1("").intern(), 15, active ? 0xffffffff : 0xff0036b8, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        label.setLetterSpacing(0f);
        label.setTextScaleX(0.94f);
        label.setShadowLayer(toPixels(1), toPixels(1), toPixels(1), active ? 0x66000000 : 0x22000000);
        tab.addView(label, LayoutHelper.createFrame(scaleDp(76), LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, scaleDp(4), 0, 0, 0));
        tab.addView(cutImage(context, R.drawable.im_exchange_sell_plus, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(scaleDp(10), scaleDp(10), Gravity.LEFT | Gravity.TOP, scaleDp(82), scaleDp(6), 0, 0));
    }

    /**
     * Filter tap: always sets the mode and rebuilds (preview) or reloads (otherwise), even if the
     * filter is already selected.
     */
    private void addHeaderHit(Context context, float left, float top, float width, float height, int mode) {
        View hit = new View(context);
        hit.setClickable(true);
        hit.setOnClickListener(v -> {
            qaMode = mode;
            if (qaPreview) buildPage(context);
            else loadExchangeOrders(context);
        });
        addViewF(content, hit, width, height, left, top);
    }

    /**
     * The sell tab opens the sell page without changing qaMode; tapping the current mode does
     * nothing.
     */
    private void addModeHit(Context context, float left, float top, float width, float height, int mode) {
        View hit = new View(context);
        hit.setClickable(true);
        hit.setOnClickListener(v -> {
            if (mode == MODE_SELL) {
                openSellCoinPage();
                return;
            }
            if (qaMode == mode) return;
            qaMode = mode;
            if (qaPreview) buildPage(context);
            else loadExchangeOrders(context);
        });
        addViewF(content, hit, width, height, left, top);
    }

    /**
     * Red 7-dp oval that is GONE when hidden. updatePaidOrderDot casts its background back to
     * GradientDrawable, relying on this construction.
     */
    private View addUnreadDot(Context context, FrameLayout rows, float left, float top, boolean visible, String contentDescription) {
        View dot = new View(context);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0xffff0000);
        dot.setBackground(background);
        dot.setContentDescription(contentDescription);
        dot.setVisibility(visible ? View.VISIBLE : View.GONE);
        addViewF(rows, dot, 7f, 7f, left, top);
        return dot;
    }

    /**
     * Centred status text across the 332-dp list width.
     */
    private void addEmptyStateF(Context context, String stateText, float top) {
        TextView empty = text(context, stateText, 15, 0xff777777, true);
        empty.setGravity(Gravity.CENTER);
        addViewF(content, empty, 332f, 36f, 19f, top);
    }

    /**
     * One sample row for the static panel. Positions are shifted by top + 38 and similar offsets,
     * because the row is placed in content rather than in a scroll list.
     */
    private void addOrderRow(Context context, boolean blue, boolean positive, int top, String label, boolean wechat, boolean alipay, boolean actionLink) {
        // Blue rows ignore positive; orange rows use variant a when positive and variant b
        // otherwise.
        int bg = blue ? R.drawable.im_exchange_order_row_blue : (positive ? R.drawable.im_exchange_order_row_orange_a : R.drawable.im_exchange_order_row_orange_b);
        addImage(content, context, bg, 332, 66, 19, top + 38, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_exchange_order_icon, 34, 29, 30, top + 55, ImageView.ScaleType.FIT_CENTER);

        TextView value = text(context, label, 18, positive ? 0xff990000 : 0xff000000, true);
        value.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(content, value, 100, 28, 90, top + 56);

        TextView time = text(context, He4c3443d._se_v1("").intern(), 8, 0xff333333, false);
        time.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(content, time, 120, 16, 31, top + 83);

        int right = 189;
        if (wechat) {
            addImage(content, context, R.drawable.im_exchange_wechat, 21, 21, right, top + 61, ImageView.ScaleType.FIT_CENTER);
            right += 28;
        }
        if (alipay)
            addImage(content, context, R.drawable.im_exchange_alipay, 21, 21, right, top + 61, ImageView.ScaleType.FIT_CENTER);
        addSplitLabel(context, content, He4c3443d._se_v1("").intern(), 246, top + 63, null);

        // With actionLink, the row gets a single red chip; otherwise a confirm chip with a smaller
        // cancel chip stacked below it.
        if (actionLink) {
            TextView cancel = text(context, He4c3443d._se_v1("").intern(), 14, 0xffffffff, true);
            cancel.setGravity(Gravity.CENTER);
            cancel.setBackgroundResource(R.drawable.im_exchange_status_red);
            addView(content, cancel, 52, 27, 291, top + 56);
        } else {
            TextView confirm = text(context, He4c3443d._se_v1("").intern(), 13, 0xffffffff, true);
            confirm.setGravity(Gravity.CENTER);
            confirm.setBackgroundResource(R.drawable.im_exchange_action_confirm);
            addView(content, confirm, 51, 22, 291, top + 49);
            TextView cancel = text(context, He4c3443d._se_v1("").intern(), 10, 0xffffffff, true);
            cancel.setGravity(Gravity.CENTER);
            cancel.setBackgroundResource(R.drawable.im_exchange_action_cancel);
            addView(content, cancel, 36, 20, 299, top + 78);
        }
    }

    /**
     * The shown text is normalised to one of two fixed strings; the chip becomes clickable only
     * when a listener is given.
     */
    private void addSplitLabel(Context context, FrameLayout rows, String label, float left, float top, View.OnClickListener click) {
        TextView chip = text(context, normalizedSplitLabel(label), 8, 0xff333333, false);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setIncludeFontPadding(false);
        chip.setBackground(splitLabelBackground());
        if (click != null) {
            chip.setClickable(true);
            chip.setOnClickListener(click);
        }
        addViewF(rows, chip, 32, 15, left, top);
    }

    /**
     * Creates a detached ImageView; callers add it and set its size.
     */
    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId, int width, int height, int left, int top, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addView(parent, image, width, height, left, top);
        return image;
    }

    private ImageView addImageF(FrameLayout parent, Context context, int resId, float width, float height, float left, float top, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addViewF(parent, image, width, height, left, top);
        return image;
    }

    /**
     * Every int argument is scaled and rounded; MATCH_PARENT and WRAP_CONTENT pass through scaleDp
     * unchanged.
     */
    private void addView(FrameLayout parent, View child, int width, int height, int left, int top) {
        parent.addView(child, LayoutHelper.createFrame(scaleDp(width), scaleDp(height), Gravity.LEFT | Gravity.TOP, scaleDp(left), scaleDp(top), 0, 0));
    }

    /**
     * Float version: scaled without rounding, so the fractional design positions keep their
     * precision until LayoutHelper converts them.
     */
    private void addViewF(FrameLayout parent, View child, float width, float height, float left, float top) {
        parent.addView(child, LayoutHelper.createFrame(scaleDpFloat(width), scaleDpFloat(height), Gravity.LEFT | Gravity.TOP, scaleDpFloat(left), scaleDpFloat(top), 0, 0));
    }

    /**
     * The text size is scaled like the layout, so text keeps its proportion to its box; text is
     * multi-line unless the caller changes that.
     */
    private TextView text(Context context, String value, float sizeDp, int color, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextColor(color);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleDpFloat(sizeDp));
        text.setIncludeFontPadding(false);
        text.setSingleLine(false);
        if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return text;
    }

    /**
     * Layout sentinels are returned unchanged; anything else is scaled and rounded, e.g. 73 x 0.96
     * = 70.08, which becomes 70.
     */
    private int scaleDp(int px) {
        if (px == LayoutHelper.MATCH_PARENT || px == LayoutHelper.WRAP_CONTENT) return px;
        return Math.round(px * scaleFactor);
    }

    /**
     * Has no sentinel check, so it must only receive real sizes.
     */
    private float scaleDpFloat(float px) {
        return px * scaleFactor;
    }

    /**
     * Converts dp to pixels, then applies the design scale: dp(3) at density 3 is 9 px, and 9 x
     * 0.96 = 8.64 rounds to 9.
     */
    private int toPixels(float dp) {
        return Math.round(AndroidUtilities.dp(dp) * scaleFactor);
    }

    /**
     * The status bar height in dp is rounded up and raised to at least 38, then 47 is added. A
     * 72-px bar at density 3 gives 24, so the result is 38 + 47 = 85. Before density is known, it
     * returns 85.
     */
    private int topBackgroundHeightDp() {
        if (AndroidUtilities.density <= 0f) return TOP_OFFSET_DP + TITLE_BAR_HEIGHT_DP;
        int topInset = Math.max(TOP_OFFSET_DP, (int) Math.ceil(AndroidUtilities.statusBarHeight / AndroidUtilities.density));
        return topInset + TITLE_BAR_HEIGHT_DP;
    }

    /**
     * The index is clamped to 0..2, and each third of the bar is 119.33 dp. Index 0 gives 59.67 +
     * 9 - 48 = 20.67, and index 2 gives 298.33 + 9 - 48 = 259.33.
     */
    private float primaryTabLeft(int index) {
        int clamped = Math.max(0, Math.min(index, PRIMARY_TAB_COUNT - 1));
        float segmentWidth = PRIMARY_TAB_BAR_WIDTH_DP / PRIMARY_TAB_COUNT;
        return (clamped + 0.5f) * segmentWidth + PRIMARY_TAB_BAR_LEFT_DP - PRIMARY_TAB_BUTTON_WIDTH_DP / 2f;
    }

    /**
     * Centres the 32-dp button in the 49-dp bar by adding 8.5 dp.
     */
    private float primaryTabTop(float tabBarTop) {
        return tabBarTop + (PRIMARY_TAB_BAR_HEIGHT_DP - PRIMARY_TAB_BUTTON_HEIGHT_DP) / 2f;
    }

    /**
     * For the hall button this is 79 + 37 - 8.33 = 107.67 dp; for the mall button it is 266.67 dp.
     */
    private float topModePointerLeft() {
        float buttonLeft = selectedSection == SECTION_MALL ? 238f : 79f;
        return buttonLeft + TOP_MODE_BUTTON_WIDTH_DP / 2f - TOP_MODE_POINTER_WIDTH_DP / 2f;
    }

    /**
     * Rounded rectangle with a 1-dp scaled stroke, used for the section buttons and balance
     * values.
     */
    private GradientDrawable labelBackground(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        drawable.setStroke(toPixels(1), stroke);
        return drawable;
    }

    /**
     * A null label maps to the second fixed string.
     */
    private String normalizedSplitLabel(String label) {
        if (label != null && label.contains(He4c3443d._se_v1("").intern()))
            return He4c3443d._se_v1("").intern();
        return He4c3443d._se_v1("").intern();
    }

    private GradientDrawable splitLabelBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xffffffff);
        drawable.setCornerRadius(toPixels(1.5f));
        drawable.setStroke(toPixels(0.6f), 0xffd4d4d4);
        return drawable;
    }

    /**
     * Cancels any manual refresh before switching. Returning to the hall applies a pending mode
     * and reloads outside preview; switching to the mall creates it if needed and resets it to its
     * default page.
     */
    private void selectSection(Context context, int section) {
        if (selectedSection == section) return;
        cancelExchangeRefresh();
        selectedSection = section;
        if (selectedSection == SECTION_HALL) applyPendingRefreshMode();
        applySectionVisibility(context);
        if (selectedSection == SECTION_MALL && embeddedMallActivity != null) embeddedMallActivity.showDefaultMallPage();
        if (selectedSection == SECTION_HALL && !qaPreview) loadExchangeHall(context);
    }

    /**
     * The mall body is created before it is made visible; GONE takes the other body out of layout
     * and touch handling.
     */
    private void applySectionVisibility(Context context) {
        if (selectedSection == SECTION_MALL) ensureMallBody(context);
        if (hallBodyContainer != null) {
            hallBodyContainer.setVisibility(selectedSection == SECTION_HALL ? View.VISIBLE : View.GONE);
        }
        if (mallBodyContainer != null) {
            mallBodyContainer.setVisibility(selectedSection == SECTION_MALL ? View.VISIBLE : View.GONE);
        }
        updateModeButton(hallModeButton, selectedSection == SECTION_HALL);
        updateModeButton(mallModeButton, selectedSection == SECTION_MALL);
        updateTopModePointer();
    }

    /**
     * Restyles one section button in place; it relies on textButton having put the label TextView
     * at child 0.
     */
    private void updateModeButton(FrameLayout button, boolean active) {
        if (button == null) return;
        int fill = active ? 0xff58aef4 : 0xfff6f6f6;
        button.setBackground(labelBackground(fill, toPixels(3), active ? 0xffffffff : 0xff777777));
        if (button.getChildCount() > 0 && button.getChildAt(0) instanceof TextView) {
            TextView text = (TextView) button.getChildAt(0);
            text.setTextColor(active ? 0xffffffff : 0xff0036b8);
            text.setShadowLayer(toPixels(1), toPixels(1), toPixels(1), active ? 0x66000000 : 0x22000000);
        }
    }

    /**
     * Moves the pointer to the selected button and brings it to the front, so it stays above the
     * bodies and buttons.
     */
    private void updateTopModePointer() {
        if (topModePointer == null || !(topModePointer.getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topModePointer.getLayoutParams();
        params.leftMargin = toPixels(topModePointerLeft());
        topModePointer.setLayoutParams(params);
        topModePointer.bringToFront();
    }

    /**
     * Reserves space for the bottom tab bar under the mall body. The params are only rewritten
     * when the margin changes, because each write requests a layout.
     */
    private void updateMallBottomInset(int bottomInset) {
        if (mallBodyContainer == null) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mallBodyContainer.getLayoutParams();
        int bottomReserve = GatBottomTabBar.getContentBottomReservePx(bottomInset);
        if (params.bottomMargin != bottomReserve) {
            params.bottomMargin = bottomReserve;
            mallBodyContainer.setLayoutParams(params);
        }
    }

    /**
     * Creates the embedded mall fragment once, in embedded mode and in this fragment's parent
     * layout, and adds its view to fill the mall body.
     */
    private void ensureMallBody(Context context) {
        if (mallBodyContainer == null || embeddedMallActivity != null) return;
        embeddedMallActivity = new GatMallActivity().setEmbeddedMode();
        embeddedMallActivity.setParentLayout(getParentLayout());
        View mallView = embeddedMallActivity.createView(context);
        mallBodyContainer.addView(mallView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    private void loadExchangeHall(Context context) {
        loadExchangeHall(context, false);
    }

    /**
     * Outside preview this only reloads orders. Otherwise it fetches the hall data and then chains
     * into loadExchangeOrders, passing manualRefresh, so that reply finishes the dialog.
     */
    private void loadExchangeHall(Context context, boolean manualRefresh) {
        if (!qaPreview) {
            loadExchangeOrders(context);
            return;
        }
        // Skips when finished or when a refresh dialog is already up. An automatic load is skipped
        // while another hall load runs; a manual one needs a resumed fragment, an activity and the
        // hall section.
        if (isFinished || refreshDialog != null || (!manualRefresh && loadingHall) || (manualRefresh && (isPaused() || getParentActivity() == null || selectedSection != SECTION_HALL))) return;
        int generation = ++hallGeneration;
        // Incrementing the order counter as well makes any order reply already in flight be
        // ignored.
        ordersGeneration++;
        loadingHall = true;
        if (manualRefresh) {
            RadialProgressView progress = new RadialProgressView(context);
            progress.setSize(AndroidUtilities.dp(24));
            refreshDialog = new AlertDialog.Builder(context).setTitle(He4c3443d._se_v1("").intern()).setMessage(He4c3443d._se_v1("").intern()).setView(progress, Gravity.TOP).create();
            // showDialog returns null when the dialog cannot be shown, and the refresh is then
            // rolled back. The dismiss listener cancels only if the dismissed dialog is still the
            // current one.
            if (showDialog(refreshDialog, dialog -> {
                if (dialog == refreshDialog) cancelExchangeRefresh();
            }) == null) {
                cancelExchangeRefresh();
                return;
            }
            refreshDialog.setCanceledOnTouchOutside(false);
            // A manual refresh is reported as failed after 20 s, even if no reply arrives.
            refreshTimeout = () -> finishExchangeRefresh(false);
            AndroidUtilities.runOnUIThread(refreshTimeout, 20000);
        }
        AndroidUtilities.cancelRunOnUIThread(hallPollTimeout);
        // If the hall reply is late by 20 s, the counter is incremented so the late callback is
        // dropped, and the loading flag is cleared.
        hallPollTimeout = () -> {
            if (generation != hallGeneration)
                return;
            hallGeneration++;
            loadingHall = false;
            if (manualRefresh)
                finishExchangeRefresh(false);
        };
        AndroidUtilities.runOnUIThread(hallPollTimeout, 20000);

        // The user id and account captured here are checked in the callback, so a reply for an
        // account that is no longer current is ignored.
        long userId = getUserConfig().getClientUserId();
        GatExchangeUnread unreadState = GatExchangeUnread.forAccount(currentAccount);
        // Baseline taken before the request, which the unread state later uses when applying the
        // counters from the reply.
        long unreadBaseline = unreadState.begin();
        GatNativeChat.request(this, He4c3443d._se_v1("").intern(), null, (ok, error, data) -> {
            if (generation != hallGeneration || isFinished || currentAccount != UserConfig.selectedAccount || userId != getUserConfig().getClientUserId()) return;
            // The user dismissed the progress dialog before the reply arrived, so the reply is
            // dropped and the refresh cleaned up.
            if (manualRefresh && (refreshDialog == null || !refreshDialog.isShowing())) {
                cancelExchangeRefresh();
                return;
            }
            AndroidUtilities.cancelRunOnUIThread(hallPollTimeout);
            loadingHall = false;
            // Automatic loads accept any non-null data. A manual refresh also requires one of two
            // keys plus two more keys in the reply before it counts as a success.
            if (ok && data != null && (!manualRefresh || ((data.has(He4c3443d._se_v1("").intern()) || data.has(He4c3443d._se_v1("").intern())) && data.has(He4c3443d._se_v1("").intern()) && data.has(He4c3443d._se_v1("").intern())))) {
                applyExchangeHall(data);
                unreadState.apply(unreadBaseline, data.optJSONObject(He4c3443d._se_v1("").intern()));
            } else if (manualRefresh) {
                finishExchangeRefresh(false);
                return;
            } else if (!TextUtils.isEmpty(error)) {
                String message = GatUserMessage.forDisplay(error, He4c3443d._se_v1("").intern());
                showModal(He4c3443d._se_v1("").intern(), message);
            }
            // The orders load runs after every non-manual reply, even one with an error.
            loadExchangeOrders(context, manualRefresh);
        });
    }

    /**
     * Plain reload: dismisses any refresh dialog first, which itself rebuilds the page.
     */
    private void loadExchangeOrders(Context context) {
        cancelExchangeRefresh();
        loadExchangeOrders(context, false);
    }

    private void loadExchangeOrders(Context context, boolean manualRefresh) {
        loadExchangeOrders(context, manualRefresh, false);
    }

    /**
     * Main order loader. A foreground load clears the list and rebuilds with a loading state; a
     * background load keeps the current rows. Both set a 20-s timeout and rebuild from the reply.
     */
    private void loadExchangeOrders(Context context, boolean manualRefresh, boolean background) {
        if (isFinished || currentAccount != UserConfig.selectedAccount) return;
        // Outside preview, only the three order filters are ever requested.
        if (!qaPreview && !isOrderMode()) qaMode = MODE_ORDER_PROCESSING;
        GatExchangeUnread.forAccount(currentAccount).refreshPaidOrders(this);
        long userId = getUserConfig().getClientUserId();
        // Captured by this request's timeout and callback, so any newer load or cancel makes them
        // no-ops.
        int generation = ++ordersGeneration;
        String status = statusForMode();
        loadingOrders = true;
        if (!background) {
            hasLoadedOrders = false;
            loadedOrders.clear();
        }
        // Request body: the status for the current mode, a fixed flag, and the numbers 0 and 20.
        JSONObject payload = new JSONObject();
        try {
            payload.put(He4c3443d._se_v1("").intern(), status);
            payload.put(He4c3443d._se_v1("").intern(), true);
            payload.put(He4c3443d._se_v1("").intern(), 0);
            payload.put(He4c3443d._se_v1("").intern(), 20);
        } catch (Exception e) {
            loadingOrders = false;
            if (manualRefresh) {
                finishExchangeRefresh(false);
                return;
            }
            showModal(He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern());
            return;
        }
        // The foreground rebuild happens here, after loadingOrders is set, so the panel shows the
        // loading text.
        if (!background) buildPage(context);
        GatExchangeUnread unreadState = GatExchangeUnread.forAccount(currentAccount);
        long unreadBaseline = unreadState.begin();
        AndroidUtilities.cancelRunOnUIThread(orderPollTimeout);
        // After 20 s without a reply, the counter is incremented so the late reply is ignored, and
        // loading is cleared; a manual refresh is also reported as failed.
        orderPollTimeout = () -> {
            if (generation != ordersGeneration)
                return;
            ordersGeneration++;
            loadingOrders = false;
            if (manualRefresh)
                finishExchangeRefresh(false);
        };
        AndroidUtilities.runOnUIThread(orderPollTimeout, 20000);
        GatProtocolRepository.BizRawCallback callback = (success, error, response) -> {
            // Besides the generation and account checks, the reply is dropped if the mode changed
            // since the request, because it would list the wrong status.
            if (generation != ordersGeneration || isFinished || !status.equals(statusForMode()) || currentAccount != UserConfig.selectedAccount || userId != getUserConfig().getClientUserId()) return;
            if (manualRefresh && (refreshDialog == null || !refreshDialog.isShowing())) {
                cancelExchangeRefresh();
                return;
            }
            AndroidUtilities.cancelRunOnUIThread(orderPollTimeout);
            loadingOrders = false;
            JSONArray array = response == null ? null : response.optJSONArray(He4c3443d._se_v1("").intern());
            if (success && array != null) {
                applyOrders(array);
                unreadState.apply(unreadBaseline, response.optJSONObject(He4c3443d._se_v1("").intern()));
            } else if (!manualRefresh && !background && !TextUtils.isEmpty(error)) {
                String message = GatUserMessage.forDisplay(error, He4c3443d._se_v1("").intern());
                showModal(He4c3443d._se_v1("").intern(), message);
            }
            // For a manual refresh, finishExchangeRefresh dismisses the dialog, and
            // cancelExchangeRefresh rebuilds the page. A background poll that failed leaves the
            // old rows untouched.
            if (manualRefresh)
                finishExchangeRefresh(success && array != null);
            else if (content != null && (!background || (success && array != null))) {
                // A background rebuild replaces the scroll view, so the old scroll offset is
                // restored with post, after the new view has been laid out.
                int scroll = orderScrollView == null ? 0 : orderScrollView.getScrollY();
                buildPage(context);
                ScrollView rebuilt = orderScrollView;
                if (background && rebuilt != null) rebuilt.post(() -> rebuilt.scrollTo(0, scroll));
            }
        };
        GatNativeChat.request(this, He4c3443d._se_v1("").intern(), payload, callback);
    }

    /**
     * Checks whether the dialog is still showing before cancelExchangeRefresh clears it. A result
     * is only reported for a dialog that was still up, while the hall is visible and attached; on
     * failure the user is offered a retry.
     */
    private void finishExchangeRefresh(boolean refreshed) {
        if (refreshDialog == null) return;
        boolean fullRefresh = refreshDialog.isShowing();
        cancelExchangeRefresh();
        if (!fullRefresh || isFinished || isPaused() || getParentActivity() == null || selectedSection != SECTION_HALL) return;
        Context context = getParentActivity();
        if (refreshed) showModal(He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern());
        else {
            AlertDialog dialog = new AlertDialog.Builder(context).setTitle(He4c3443d._se_v1("").intern()).setMessage(He4c3443d._se_v1("").intern()).setNegativeButton(He4c3443d._se_v1("").intern(), null).setPositiveButton(He4c3443d._se_v1("").intern(), (dialogInterface, which) -> loadExchangeHall(context, true)).create();
            showDialog(dialog);
        }
    }

    /**
     * Does nothing unless a refresh dialog exists. Incrementing both counters turns pending
     * replies and timeouts into no-ops, because they compare against the captured values.
     */
    private void cancelExchangeRefresh() {
        if (refreshDialog == null) return;
        hallGeneration++;
        ordersGeneration++;
        loadingHall = false;
        loadingOrders = false;
        AndroidUtilities.cancelRunOnUIThread(refreshTimeout);
        refreshTimeout = null;
        AlertDialog dialog = refreshDialog;
        refreshDialog = null;
        // refreshDialog is cleared before dismiss, so the dismiss listener's identity check fails
        // and does not call back into this method.
        dialog.dismiss();
        // The rebuild shows the state after the refresh was abandoned, with the loading flags
        // already cleared.
        if (content != null && !isFinished) buildPage(content.getContext());
    }

    /**
     * Maps each of the five modes to the status string sent to the server; processing is the
     * fallback.
     */
    private String statusForMode() {
        if (qaMode == MODE_TRADE) return He4c3443d._se_v1("").intern();
        if (qaMode == MODE_ORDER_DONE) return He4c3443d._se_v1("").intern();
        if (qaMode == MODE_ORDER_CANCELLED) return He4c3443d._se_v1("").intern();
        if (qaMode == MODE_SELL) return He4c3443d._se_v1("").intern();
        return He4c3443d._se_v1("").intern();
    }

    /**
     * Hands the clear flow to the controller, which reloads the orders when it completes.
     */
    private void clearExchangeOrders(Context context) {
        recordClearController.show(context, He4c3443d._se_v1("").intern(), qaPreview, () -> loadExchangeOrders(context));
    }

    /**
     * optString keeps the previous value when a key is missing. The wallet balance is read from
     * two keys, and the second wins when present. The trimmed remaining value is used only if it
     * matches a fixed pattern; otherwise a fixed fallback is shown.
     */
    private void applyExchangeHall(JSONObject data) {
        walletBalance = data.optString(He4c3443d._se_v1("").intern(), walletBalance);
        walletBalance = data.optString(He4c3443d._se_v1("").intern(), walletBalance);
        lockedBalance = data.optString(He4c3443d._se_v1("").intern(), lockedBalance);
        String remaining = data.optString(He4c3443d._se_v1("").intern(), "").trim();
        sellableBalance = !remaining.matches(He4c3443d._se_v1("").intern()) ? He4c3443d._se_v1("").intern() : remaining;
    }

    /**
     * Replaces the whole list with the reply; entries that are not objects, or that are hidden in
     * trade mode, are skipped.
     */
    private void applyOrders(JSONArray array) {
        if (array == null) return;
        hasLoadedOrders = true;
        loadedOrders.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null || shouldHidePlatformSellFromTrade(object)) continue;
            loadedOrders.add(orderFromJson(object));
        }
    }

    /**
     * Applies only in trade mode: rows whose flag is set are always kept, and otherwise rows whose
     * side equals either of two fixed values are hidden.
     */
    private boolean shouldHidePlatformSellFromTrade(JSONObject object) {
        if (qaMode != MODE_TRADE || object == null) return false;
        String side = object.optString(He4c3443d._se_v1("").intern(), "");
        if (object.optBoolean(He4c3443d._se_v1("").intern(), false)) return false;
        return He4c3443d._se_v1("").intern().equals(side) || He4c3443d._se_v1("").intern().equals(side);
    }

    /**
     * Turns one JSON order into an OrderItem, falling back to older field names and to defaults
     * based on status and amount, so partial records still render.
     */
    private OrderItem orderFromJson(JSONObject object) {
        String status = object.optString(He4c3443d._se_v1("").intern(), statusForMode());
        String statusLabel = object.optString(He4c3443d._se_v1("").intern(), "");
        // In trade mode, a set first flag or an explicitly false second flag replaces the status
        // label with a fixed one.
        if (qaMode == MODE_TRADE && (object.optBoolean(He4c3443d._se_v1("").intern(), false)
                || !object.optBoolean(He4c3443d._se_v1("").intern(), true))) statusLabel = He4c3443d._se_v1("").intern();
        // With no usable label from the server, the label is derived from the status.
        if (TextUtils.isEmpty(statusLabel)) statusLabel = labelForStatus(status);
        boolean confirmableStatus = He4c3443d._se_v1("").intern().equals(status);
        String amountSignKey = He4c3443d._se_v1("").intern();
        boolean confirmCancel = false;
        // Only the confirmable status can show the confirm and cancel pair. Without an explicit
        // flag, the pair is shown when the sign field is negative; a missing sign defaults to 1,
        // so no pair.
        if (confirmableStatus) {
            boolean negativeAmount = object.optInt(amountSignKey, 1) < 0;
            confirmCancel = object.optBoolean(He4c3443d._se_v1("").intern(), negativeAmount);
        }
        // A row that shows the confirm and cancel pair has no single action label.
        String action = confirmCancel ? null : statusLabel;
        JSONArray paymentMethods = object.optJSONArray(He4c3443d._se_v1("").intern());
        String wechatKey = He4c3443d._se_v1("").intern();
        boolean wechat = hasMethod(paymentMethods, wechatKey);
        String alipayKey = He4c3443d._se_v1("").intern();
        boolean alipay = hasMethod(paymentMethods, alipayKey);
        // Without the payment array, older single-method fields are used: wechat defaults to true
        // when the method label is empty, and alipay only when the label names it.
        if (paymentMethods == null) {
            String legacyMethod = object.optString(He4c3443d._se_v1("").intern(), "");
            String methodLabel = object.optString(He4c3443d._se_v1("").intern(), legacyMethod);
            wechat = object.optBoolean(wechatKey, wechatKey.equals(methodLabel) || TextUtils.isEmpty(methodLabel));
            alipay = object.optBoolean(alipayKey, alipayKey.equals(methodLabel));
        }
        String amountKey = He4c3443d._se_v1("").intern();
        // An explicit sign field wins. Without one, an amount starting with a fixed prefix
        // defaults to -1, which makes the row not positive, and otherwise to 1.
        boolean positive = object.optInt(amountSignKey, object.optString(amountKey, "").startsWith(He4c3443d._se_v1("").intern()) ? -1 : 1) >= 0;
        // Positive rows are blue, and so are rows with one specific status; the rest use an orange
        // image.
        boolean blue = positive || He4c3443d._se_v1("").intern().equals(status);
        String legacyOrderId = object.optString(He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern());
        // The current id key wins, then the older key, then a fixed default.
        String orderId = object.optString(He4c3443d._se_v1("").intern(), legacyOrderId);
        String side = object.optString(He4c3443d._se_v1("").intern(), "");
        String amount = object.optString(amountKey, positive ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern());
        String splitLabel = object.optString(He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern());
        boolean actionBlue = He4c3443d._se_v1("").intern().equals(status);
        int orangeBackground = positive ? R.drawable.im_exchange_order_row_orange_a : R.drawable.im_exchange_order_row_orange_b;
        String fallbackTime = object.optString(He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern());
        String time = object.optString(He4c3443d._se_v1("").intern(), fallbackTime);
        OrderItem order = new OrderItem(orderId, side, blue, positive, amount, wechat, alipay, splitLabel, action, actionBlue, confirmCancel, orangeBackground, time);
        // Negative counts are clamped to 0; a missing field gives 0.
        order.unreadCount = Math.max(0, object.optInt(He4c3443d._se_v1("").intern()));
        order.sellerPaid = GatExchangeUnread.isPaidSellOrder(object);
        String actionsKey = He4c3443d._se_v1("").intern();
        // canCancel keeps its default of true unless the record carries an actions list, in which
        // case it requires one fixed action in that list.
        if (object.has(actionsKey)) {
            order.canCancel = hasMethod(object.optJSONArray(actionsKey), He4c3443d._se_v1("").intern());
        }
        return order;
    }

    /**
     * Outside preview, the list is empty while loading or before the first reply, which shows the
     * loading or empty text. Preview shows the loaded rows if any, otherwise demo rows.
     */
    private List<OrderItem> ordersForMode() {
        if (!qaPreview && (loadingOrders || !hasLoadedOrders)) return new ArrayList<>();
        return hasLoadedOrders ? loadedOrders : demoOrdersForMode();
    }

    /**
     * Fixed demo rows for each mode, using the short OrderItem constructor; the default branch
     * covers the processing filter.
     */
    private List<OrderItem> demoOrdersForMode() {
        ArrayList<OrderItem> orders = new ArrayList<>();
        if (qaMode == MODE_TRADE) {
            orders.add(new OrderItem(true, false, He4c3443d._se_v1("").intern(), true, false, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), false, false, R.drawable.im_exchange_order_row_blue));
            orders.add(new OrderItem(true, false, He4c3443d._se_v1("").intern(), false, true, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), false, false, R.drawable.im_exchange_order_row_blue));
            orders.add(new OrderItem(true, false, He4c3443d._se_v1("").intern(), true, true, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), false, false, R.drawable.im_exchange_order_row_blue));
        } else if (qaMode == MODE_SELL) {
            orders.add(new OrderItem(false, false, He4c3443d._se_v1("").intern(), true, false, He4c3443d._se_v1("").intern(), null, false, true, R.drawable.im_exchange_order_row_orange_b));
            orders.add(new OrderItem(false, false, He4c3443d._se_v1("").intern(), false, true, He4c3443d._se_v1("").intern(), null, false, true, R.drawable.im_exchange_order_row_orange_b));
            orders.add(new OrderItem(false, false, He4c3443d._se_v1("").intern(), true, true, He4c3443d._se_v1("").intern(), null, false, true, R.drawable.im_exchange_order_row_orange_b));
        } else if (qaMode == MODE_ORDER_DONE) {
            orders.add(new OrderItem(true, true, He4c3443d._se_v1("").intern(), true, false, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), false, false, R.drawable.im_exchange_order_row_blue));
            orders.add(new OrderItem(false, false, He4c3443d._se_v1("").intern(), true, false, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), false, false, R.drawable.im_exchange_order_row_orange_b));
            orders.add(new OrderItem(true, true, He4c3443d._se_v1("").intern(), true, true, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), false, false, R.drawable.im_exchange_order_row_blue));
            orders.add(new OrderItem(false, false, He4c3443d._se_v1("").intern(), true, true, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), false, false, R.drawable.im_exchange_order_row_orange_b));
        } else if (qaMode == MODE_ORDER_CANCELLED) {
            orders.add(new OrderItem(false, false, He4c3443d._se_v1("").intern(), true, false, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), true, false, R.drawable.im_exchange_order_row_orange_b));
            orders.add(new OrderItem(false, false, He4c3443d._se_v1("").intern(), true, true, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), true, false, R.drawable.im_exchange_order_row_orange_b));
            orders.add(new OrderItem(true, true, He4c3443d._se_v1("").intern(), true, true, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), true, false, R.drawable.im_exchange_order_row_blue));
        } else {
            orders.add(new OrderItem(true, true, He4c3443d._se_v1("").intern(), true, false, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), false, false, R.drawable.im_exchange_order_row_blue));
            orders.add(new OrderItem(false, false, He4c3443d._se_v1("").intern(), true, false, He4c3443d._se_v1("").intern(), null, false, true, R.drawable.im_exchange_order_row_orange_b));
            orders.add(new OrderItem(true, true, He4c3443d._se_v1("").intern(), true, true, He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern(), false, false, R.drawable.im_exchange_order_row_blue));
            orders.add(new OrderItem(false, false, He4c3443d._se_v1("").intern(), true, true, He4c3443d._se_v1("").intern(), null, false, true, R.drawable.im_exchange_order_row_orange_b));
        }
        return orders;
    }

    /**
     * Three statuses map to fixed labels, and any other status gets a default label.
     */
    private String labelForStatus(String status) {
        if (He4c3443d._se_v1("").intern().equals(status)) return He4c3443d._se_v1("").intern();
        if (He4c3443d._se_v1("").intern().equals(status)) return He4c3443d._se_v1("").intern();
        if (He4c3443d._se_v1("").intern().equals(status)) return He4c3443d._se_v1("").intern();
        return He4c3443d._se_v1("").intern();
    }

    /**
     * A null array yields false; entries are compared as strings, so non-string entries are
     * compared by their string form.
     */
    private boolean hasMethod(JSONArray methods, String expected) {
        if (methods == null) return false;
        for (int i = 0; i < methods.length(); i++) {
            if (expected.equals(methods.optString(i))) return true;
        }
        return false;
    }

    /**
     * Outside preview, only a message is shown; in preview, the buy-coin page is opened for this
     * account.
     */
    private void openSellCoinPage() {
        if (!qaPreview) {
            showModal(He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern());
            return;
        }
        GatBuyCoinActivity activity = new GatBuyCoinActivity(3);
        if (qaPreview) activity.setInitialModeForQa(3);
        activity.setCurrentAccount(currentAccount);
        presentFragment(activity);
    }

    /**
     * The purchase button only works in preview; otherwise a message is shown.
     */
    private void openBuyCoinFromOrder(OrderItem order) {
        if (!qaPreview) {
            showModal(He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern());
            return;
        }
        presentBuyCoinOrder(order);
    }

    /**
     * Needs an order id. The order counts as a sell when its side matches a fixed value or its
     * amount starts with a fixed prefix; the payment method is alipay when set, otherwise the
     * other method.
     */
    private void openExchangeOrderDetail(OrderItem order) {
        if (order == null || TextUtils.isEmpty(order.orderId)) {
            showModal(He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern());
            return;
        }
        String paymentMethod = order.alipay ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern();
        boolean sellOrder = He4c3443d._se_v1("").intern().equals(order.side) || order.amount.startsWith(He4c3443d._se_v1("").intern());
        GatBuyCoinActivity activity = new GatBuyCoinActivity().setExistingOrder(sellOrder, order.orderId, order.amount, paymentMethod);
        if (qaPreview) activity.setInitialModeForQa(sellOrder ? 4 : 2);
        activity.setCurrentAccount(currentAccount);
        presentFragment(activity);
    }

    /**
     * Here the sell decision comes from the split label text rather than from side or amount.
     */
    private void presentBuyCoinOrder(OrderItem order) {
        String paymentMethod = order.alipay ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern();
        boolean sellOrder = order.splitLabel != null && order.splitLabel.contains(He4c3443d._se_v1("").intern());
        GatBuyCoinActivity activity = new GatBuyCoinActivity().setSourceOrder(order.orderId, order.amount, sellOrder, paymentMethod);
        if (qaPreview) activity.setInitialModeForQa(sellOrder ? 1 : 0);
        activity.setCurrentAccount(currentAccount);
        presentFragment(activity);
    }

    /**
     * Asks for confirmation first; only the positive button sends the update.
     */
    private void confirmExchangeOrder(Context context, OrderItem order) {
        if (getParentActivity() == null) return;
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(He4c3443d._se_v1("").intern()).setMessage(He4c3443d._se_v1("").intern()).setNegativeButton(He4c3443d._se_v1("").intern(), null).setPositiveButton(He4c3443d._se_v1("").intern(), (dialog1, which) -> updateExchangeOrder(context, He4c3443d._se_v1("").intern(), order)).create();
        showDialog(dialog);
    }

    /**
     * Sends the update directly, without a confirmation dialog.
     */
    private void cancelExchangeOrder(Context context, OrderItem order) {
        updateExchangeOrder(context, He4c3443d._se_v1("").intern(), order);
    }

    /**
     * Sends the order id, its side when known, and the current status. On success the unread
     * tracker is told the order reached a final state and the list is reloaded; on failure an
     * error message is shown.
     */
    private void updateExchangeOrder(Context context, String method, OrderItem order) {
        String title = He4c3443d._se_v1("").intern();
        if (order == null || TextUtils.isEmpty(order.orderId)) {
            showModal(title, He4c3443d._se_v1("").intern());
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put(He4c3443d._se_v1("").intern(), order.orderId);
            if (!TextUtils.isEmpty(order.side)) payload.put(He4c3443d._se_v1("").intern(), order.side);
            payload.put(He4c3443d._se_v1("").intern(), statusForMode());
        } catch (Exception e) {
            showModal(title, He4c3443d._se_v1("").intern());
            return;
        }
        // Captured now, so the unread update goes to the user who made the request even if the
        // account changes before the reply.
        long requestUserId = getUserConfig().getClientUserId();
        protocolRepository.invokeBizRaw(method, payload, (success, error, response) -> {
            if (success) {
                GatExchangeUnread.forAccount(currentAccount).afterTerminalOrder(requestUserId, order.orderId, response == null ? null : response.optJSONObject(He4c3443d._se_v1("").intern()));
                loadExchangeOrders(context);
            } else if (!TextUtils.isEmpty(error)) {
                String message = GatUserMessage.forDisplay(error, He4c3443d._se_v1("").intern());
                showModal(He4c3443d._se_v1("").intern(), message);
            }
        });
    }

    /**
     * Starts badge observation, restarts the poll, and decides whether to reload: after a clear,
     * for a pending mode, or when nothing has loaded yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!qaPreview) {
            exchangeBadgeState = GatExchangeUnread.forAccount(currentAccount);
            exchangeBadgeState.observePaidOrders(this, this::updatePaidOrderDots);
        }
        // On a later resume, a trade or sell mode left from before is reset to processing and
        // reloaded, unless a pending mode will set the mode below.
        if (hasResumed && !qaPreview && fragmentView != null && selectedSection == SECTION_HALL && pendingRefreshMode < 0 && !isOrderMode()) {
            qaMode = MODE_ORDER_PROCESSING;
            loadExchangeOrders(fragmentView.getContext());
        }
        hasResumed = true;
        // Cancelling before re-posting leaves exactly one poll chain running.
        AndroidUtilities.cancelRunOnUIThread(orderPoll);
        if (!qaPreview) AndroidUtilities.runOnUIThread(orderPoll, 10000);
        if (!qaPreview && selectedSection == SECTION_MALL && embeddedMallActivity != null)
            embeddedMallActivity.showDefaultMallPage();
        // consumeRefresh reports a finished clear; both the order list and the mall's cleared
        // records are then refreshed.
        if (!qaPreview && fragmentView != null && recordClearController.consumeRefresh()) {
            loadExchangeOrders(fragmentView.getContext());
            if (embeddedMallActivity != null)
                embeddedMallActivity.refreshClearedRecords();
        }
        // A pending mode wins and forces a reload; otherwise a load starts only if nothing has
        // loaded and nothing is loading.
        if (!qaPreview && fragmentView != null && selectedSection == SECTION_HALL) {
            if (pendingRefreshMode >= 0) {
                applyPendingRefreshMode();
                loadExchangeHall(fragmentView.getContext());
            } else if (!hasLoadedOrders && !loadingHall && !loadingOrders) loadExchangeHall(fragmentView.getContext());
        }
    }

    /**
     * Accepts the trade mode and the three order modes; sell and unknown values are ignored. The
     * pending value is reset in every case.
     */
    private void applyPendingRefreshMode() {
        if (pendingRefreshMode == MODE_ORDER_PROCESSING || pendingRefreshMode == MODE_ORDER_DONE || pendingRefreshMode == MODE_ORDER_CANCELLED || pendingRefreshMode == MODE_TRADE) qaMode = pendingRefreshMode;
        pendingRefreshMode = -1;
    }

    /**
     * Updates both kept dots from the account's unread state; a null dot is skipped.
     */
    private void updatePaidOrderDots() {
        GatExchangeUnread unread = GatExchangeUnread.forAccount(currentAccount);
        updatePaidOrderDot(myOrdersDot, unread.count > 0, unread.hasPaidSellOrder, He4c3443d._se_v1("").intern());
        updatePaidOrderDot(processingOrdersDot, unread.processing > 0, unread.hasPaidSellOrder, He4c3443d._se_v1("").intern());
    }

    /**
     * Green when a paid sell order exists, red otherwise. The dot is visible when there is an
     * unread count or a paid order, and its content description gains a fixed suffix for each
     * state.
     */
    private void updatePaidOrderDot(View dot, boolean countVisible, boolean paid, String tabLabel) {
        if (dot == null) return;
        GradientDrawable background = (GradientDrawable) dot.getBackground();
        background.setColor(paid ? 0xff15803d : 0xffff0000);
        dot.setVisibility(countVisible || paid ? View.VISIBLE : View.GONE);
        dot.setContentDescription(tabLabel + (paid ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern()));
    }

    /**
     * Stops observation, the poll and both timeouts. Incrementing the counters makes replies still
     * in flight be ignored after resume.
     */
    @Override
    public void onPause() {
        if (exchangeBadgeState != null) exchangeBadgeState.stopObservingPaidOrders(this);
        AndroidUtilities.cancelRunOnUIThread(orderPoll);
        AndroidUtilities.cancelRunOnUIThread(orderPollTimeout);
        AndroidUtilities.cancelRunOnUIThread(hallPollTimeout);
        hallGeneration++;
        loadingHall = false;
        ordersGeneration++;
        loadingOrders = false;
        cancelExchangeRefresh();
        super.onPause();
    }

    /**
     * Same teardown as onPause, plus releasing the embedded mall fragment's views before this
     * fragment is destroyed.
     */
    @Override
    public void onFragmentDestroy() {
        if (exchangeBadgeState != null) exchangeBadgeState.stopObservingPaidOrders(this);
        AndroidUtilities.cancelRunOnUIThread(orderPoll);
        AndroidUtilities.cancelRunOnUIThread(orderPollTimeout);
        AndroidUtilities.cancelRunOnUIThread(hallPollTimeout);
        cancelExchangeRefresh();
        hallGeneration++;
        ordersGeneration++;
        if (embeddedMallActivity != null) {
            embeddedMallActivity.clearViews();
            embeddedMallActivity = null;
        }
        super.onFragmentDestroy();
    }

    /**
     * Outside preview this just closes the fragment. In preview it switches the main tabs to the
     * first tab, closing this page without animation if it is on top; otherwise it asks the
     * navigator, and closes if that fails.
     */
    private void navigateBack() {
        if (!qaPreview) {
            finishFragment();
            return;
        }
        if (getParentLayout() != null) {
            MainTabsActivity tabs = getParentLayout().findFragment(MainTabsActivity.class);
            if (tabs != null) {
                tabs.openTab(0, true);
                if (getParentLayout().getLastFragment() == this) finishFragment(false);
                return;
            }
        }
        if (!GatMainTabsNavigator.openMainTab(this, 0)) finishFragment();
    }

    /**
     * Forwards to the mall when the mall is visible; otherwise scrolls the order list back to the
     * top.
     */
    @Override
    public void onParentScrollToTop() {
        if (selectedSection == SECTION_MALL && embeddedMallActivity != null) {
            embeddedMallActivity.onParentScrollToTop();
            return;
        }
        if (orderScrollView != null) orderScrollView.smoothScrollTo(0, 0);
    }

    /**
     * Always returns false, so horizontal swipes on this page never switch the parent tabs.
     */
    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return false;
    }

    /**
     * Returns a fixed name string for this screen.
     */
    public String getClassName() {
        return He4c3443d._se_v1("").intern();
    }
}
