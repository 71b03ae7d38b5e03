/*
 * Shows a points balance card, a three-tab history list paged from the backend and an overlay for
 * exchanging points into a flow amount, all laid out at absolute positions in a 375-dp design
 * frame that is scaled to the screen width. Balance and history requests go through GatNativeChat,
 * and each callback is checked against an AccountReads token and, for history, a HistoryCursor
 * page before its data is applied and render rebuilds or refreshes the views. An exchange is first
 * saved as an intent through GatCommerceIntent and then sent with a 25-second timeout. The
 * exchangeGeneration counter discards late results, and a stored intent is sent again on resume or
 * after a balance load. Pausing bumps the read epoch and cancels paging, leaving flags that make
 * onResume reload what was interrupted. When qaMode is set, fixed data is seeded and no network
 * request is made.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Fragment whose whole UI lives in one fixed-height FrameLayout that render either rebuilds from
 * the fields below or, while the exchange panel is attached, only refreshes the texts on it.
 */
public class GatPointsActivity extends BaseFragment {
    /**
     * Values accepted by setInitialModeForQa; MODE_QA_FLOW_EXCHANGE selects TAB_SIGN and also
     * opens the exchange panel, and MODE_QA_ALL or any unknown value behaves like MODE_QA_SIGN.
     */
    public static final int MODE_QA_ALL = 0;
    public static final int MODE_QA_SIGN = 1;
    public static final int MODE_QA_EXCHANGE = 2;
    public static final int MODE_QA_CONSUME = 3;
    public static final int MODE_QA_FLOW_EXCHANGE = 4;

    /**
     * Tab ids used by selectedTab; pointerLeft and currentTabType map each to a position and a
     * type, and any other value falls back to the first pointer position and an empty type.
     */
    private static final int TAB_SIGN = 1;
    private static final int TAB_EXCHANGE = 2;
    private static final int TAB_CONSUME = 3;
    /**
     * Every coordinate in this class is in this 375-dp design frame and is multiplied by
     * scaleFactor, so on a 411-dp wide screen the factor is about 1.096 and the 812-dp content
     * height becomes 890 dp.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int CONTENT_HEIGHT_DP = 812;
    private static final int STATUS_OFFSET_DP = 38;
    private static final int TOP_BAR_HEIGHT_DP = 55;
    private static final String TYPE_SIGN = "";
    private static final String TYPE_EXCHANGE = "";
    private static final String TYPE_CONSUME = "";
    static final String PREF_PENDING_EXCHANGE_OPERATION = "";
    static final String PREF_PENDING_EXCHANGE_AMOUNT = "";
    static final String PREF_PENDING_EXCHANGE_RATIO = "";

    /**
     * When true, prepareInitialData seeds fixed values, the network loads in createView and
     * onResume are skipped, and submitExchange and requestPointsPage return at once.
     */
    private boolean qaMode;
    private int selectedTab = TAB_SIGN;
    /**
     * Paging state for the record list; loadPointsRecords resets it to the current tab type before
     * each first-page request.
     */
    private final HistoryCursor recordPages = new HistoryCursor(
            StringDecoder._se_v1("").intern());
    /**
     * Gate for every asynchronous result: callbacks compare their captured Read against it, and it
     * also makes render and showModal do nothing while the fragment is paused.
     */
    private final AccountReads accountReads = new AccountReads();
    private int currentPoints = 0;
    /**
     * Flow balance in hundredths; flowAmountText splits it with / 100 and % 100 for display.
     */
    private long currentFlowCents = 0L;

    private boolean loadingData;
    /**
     * False until applyPointsData runs and set back to false when a new summary load starts, so
     * flowAmountText shows a placeholder instead of a stale amount.
     */
    private boolean flowLoaded;
    private boolean showExchangePanel;
    private boolean exchangeDestroyed;
    /**
     * Raised when an exchange attempt starts, completes, times out, or the fragment pauses or is
     * destroyed; a timeout or response only acts when its captured value still equals this.
     */
    private int exchangeGeneration;
    private boolean submittingExchange;
    private final GatRewardRules rewardRules = new GatRewardRules();
    /**
     * Set when a page request fails; buildRowsViewport then hides the empty-list message and shows
     * the failure footer.
     */
    private boolean recordsFailed;
    /**
     * The summary read most recently begun; a summary callback whose read is not this exact object
     * is dropped.
     */
    private AccountReads.Read summaryRead;
    /**
     * Set when a summary load was deferred or cut off by onPause; onResume reloads the summary if
     * it is set.
     */
    private boolean summaryOnResume;
    /**
     * Set when a page was in flight at pause, so onResume asks for that page again without
     * resetting the cursor.
     */
    private boolean recordsRetryOnResume;
    /**
     * Set when loadPointsRecords was called while paused, so onResume performs the full first-page
     * reload instead of a retry.
     */
    private boolean recordsReloadOnResume;
    /**
     * Last scroll offset of the record list, restored after each rebuild and reset to 0 on a fresh
     * record load.
     */
    private int recordsScrollY;
    /**
     * The timeout scheduled by the latest requestExchange; cancelled on completion, pause and
     * destroy.
     */
    private Runnable exchangeTimeout;
    /**
     * Stored exchange intent reloaded by restorePendingExchange; when present,
     * resolvePendingExchange sends it again as a recovery request.
     */
    private JSONObject pendingExchangeIntent;
    private final ArrayList<RecordRow> recordRows = new ArrayList<>();
    private final GatRecordClearController recordClearController =
            new GatRecordClearController(this);

    private FrameLayout content;
    private TextView pointsValueView;
    private TextView flowAmountView;
    private TextView exchangeRuleView;
    private TextView exchangeConfirmView;
    private ScrollView recordsViewport;
    private EditText exchangeInput;

    private float scaleFactor = 1f;
    /**
     * Non-empty while an exchange intent is stored; clearRecords, deleteRecord and submitExchange
     * refuse to proceed in that state.
     */
    private String pendingExchangeOperationId = "";
    private int pendingExchangeAmount;

    /**
     * Must be called before createView, because prepareInitialData and createView read qaMode
     * there; returns this so it can be chained when the fragment is built.
     */
    public GatPointsActivity setInitialModeForQa(int mode) {
        qaMode = true;
        showExchangePanel = false;
        switch (mode) {
            case MODE_QA_SIGN:
                selectedTab = TAB_SIGN;
                break;
            case MODE_QA_EXCHANGE:
                selectedTab = TAB_EXCHANGE;
                break;
            case MODE_QA_CONSUME:
                selectedTab = TAB_CONSUME;
                break;
            case MODE_QA_FLOW_EXCHANGE:
                selectedTab = TAB_SIGN;
                showExchangePanel = true;
                break;
            case MODE_QA_ALL:
            default:
                selectedTab = TAB_SIGN;
                break;
        }
        return this;
    }

    @Override
    public View createView(Context context) {
        // The action bar is kept out of the container because buildTopBar draws its own bar inside
        // content.
        actionBar.setAddToContainer(false);
        // Must run before the first scaleDp call below, which sizes content from scaleFactor.
        updateScaleFactor();

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);
        ScrollView scrollView = new ScrollView(context);
        // content has a fixed height of scaleDp(812), so this outer view scrolls only when the
        // screen is shorter than the scaled design.
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        content = new FrameLayout(context);
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, scaleDp(CONTENT_HEIGHT_DP), Gravity.TOP));

        // Runs before the first render so the first layout already uses the seeded values, or zero
        // with any stored exchange intent restored.
        prepareInitialData();
        render(context);
        if (!qaMode) {
            loadPointsSummary(context);
            loadPointsRecords(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        // exchangeDestroyed stops any exchange timeout or response still queued, and pause bumps
        // the read epoch so pending balance and page callbacks fail their current checks.
        exchangeDestroyed = true;
        accountReads.pause();
        recordPages.cancel();
        exchangeGeneration++;
        AndroidUtilities.cancelRunOnUIThread(exchangeTimeout);
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        // Uses |= so a reason left by an earlier pause is kept; an interrupted summary load or
        // exchange submission both lead to a summary reload on resume.
        summaryOnResume |= loadingData || submittingExchange;
        recordsRetryOnResume |= recordPages.loading();
        // The interrupted summary callback will be rejected by the new epoch, so loadingData is
        // cleared here or it would stay set.
        loadingData = false;
        recordPages.cancel();
        accountReads.pause();
        // Invalidates the in-flight exchange so its response is ignored; the stored intent is sent
        // again by resolvePendingExchange in onResume.
        exchangeGeneration++;
        submittingExchange = false;
        AndroidUtilities.cancelRunOnUIThread(exchangeTimeout);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reactivated before any load below, because loadPointsSummary and loadPointsRecords only
        // record a deferral while inactive.
        accountReads.resume();
        // A null content means createView has not run yet, so there is nothing to refresh.
        if (qaMode || content == null) {
            return;
        }

        Context context = content.getContext();
        // A clear completed by the controller while this fragment was away forces both a summary
        // and a full record reload.
        if (recordClearController.consumeRefresh()) {
            recordsReloadOnResume = true;
            summaryOnResume = true;
        }
        if (summaryOnResume) {
            loadPointsSummary(context);
        }
        // The full reload comes first because it resets the cursor and asks for the first page
        // anyway, which makes a retry redundant.
        if (recordsReloadOnResume) {
            loadPointsRecords(context);
        } else if (recordsRetryOnResume) {
            recordsRetryOnResume = false;
            requestPointsPage(context);
        }
        // Runs on every resume; it does nothing unless a stored intent exists and no submission is
        // in progress.
        resolvePendingExchange(context);
    }

    private void prepareInitialData() {
        if (qaMode) {
            // Fixed values: 1200 points and 300000 hundredths, which flowAmountText splits into
            // 3000 and 0.
            currentPoints = 1200;
            currentFlowCents = 30000L * 10L;
            flowLoaded = true;
            loadingData = false;
            seedDefaultRows();
            return;
        }

        currentPoints = 0;
        currentFlowCents = 0L;
        flowLoaded = false;
        loadingData = false;
        recordRows.clear();
        // Loads any exchange intent left from an earlier session so the clear and delete guards
        // see it before the first response arrives.
        restorePendingExchange();
    }

    /**
     * Seeds ten rows for qaMode, each with an empty recordId so deleteRecord removes them locally;
     * they reuse three type and title pairs so each tab filter shows a subset.
     */
    private void seedDefaultRows() {
        recordRows.clear();
        String firstTime = StringDecoder._se_v1("").intern();
        String firstValue = StringDecoder._se_v1("").intern();
        String firstType = StringDecoder._se_v1("").intern();
        String firstTitle = StringDecoder._se_v1("").intern();
        recordRows.add(new RecordRow(firstType, firstTitle, firstTime, firstValue));
        recordRows.add(new RecordRow(firstType, firstTitle,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()));
        String thirdTime = StringDecoder._se_v1("").intern();
        String thirdValue = StringDecoder._se_v1("").intern();
        String secondType = StringDecoder._se_v1("").intern();
        String secondTitle = StringDecoder._se_v1("").intern();
        recordRows.add(new RecordRow(secondType, secondTitle, thirdTime, thirdValue));
        String fourthTime = StringDecoder._se_v1("").intern();
        String fourthValue = StringDecoder._se_v1("").intern();
        String thirdType = StringDecoder._se_v1("").intern();
        String thirdTitle = StringDecoder._se_v1("").intern();
        recordRows.add(new RecordRow(thirdType, thirdTitle, fourthTime, fourthValue));
        recordRows.add(new RecordRow(firstType, firstTitle,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()));
        recordRows.add(new RecordRow(thirdType, thirdTitle,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()));
        recordRows.add(new RecordRow(secondType, secondTitle,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()));
        recordRows.add(new RecordRow(firstType, firstTitle,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()));
        recordRows.add(new RecordRow(thirdType, thirdTitle,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()));
        recordRows.add(new RecordRow(secondType, secondTitle,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()));
    }

    /**
     * Returns early while paused or before createView. When the exchange panel from the last full
     * build is still attached, only its texts are refreshed so the EditText keeps the typed amount
     * and focus; otherwise every view is rebuilt.
     */
    private void render(Context context) {
        if (!accountReads.active() || content == null) {
            return;
        }
        if (showExchangePanel && exchangeInput != null && exchangeInput.getParent() != null) {
            pointsValueView.setText(String.valueOf(currentPoints));
            flowAmountView.setText(flowAmountText());
            exchangeRuleView.setText(exchangeRuleText());
            // The confirm label changes while submittingExchange is set and shrinks from 18 to 13
            // design dp to fit.
            exchangeConfirmView.setText(submittingExchange
                    ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern());
            exchangeConfirmView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    scaleFloat(submittingExchange ? 13.0f : 18.0f));
            return;
        }

        // The references are cleared before removing the views, so the old scroll listener and
        // posted scroll restore see a different recordsViewport and do nothing.
        exchangeInput = null;
        recordsViewport = null;
        content.removeAllViews();
        content.setBackgroundColor(0xffffffff);
        buildTopBar(context);
        buildPointsCard(context);
        buildRecordPanel(context);
        // The panel is built last so it and its dimmer draw above the card and the list.
        if (showExchangePanel) {
            buildExchangePanel(context);
        }
    }

    private void buildTopBar(Context context) {
        View statusBar = new View(context);
        statusBar.setBackgroundColor(0xffffffff);
        // Blank 38-dp strip at the top; the bar image and title start below it.
        addView(content, statusBar, DESIGN_WIDTH_DP, STATUS_OFFSET_DP, 0, 0);
        addImage(content, context, R.drawable.im_points_top_bar, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP,
                0, STATUS_OFFSET_DP, ImageView.ScaleType.FIT_XY);
        // Back arrow at design position (20, 55), which closes this fragment.
        ImageView backView = addImage(content, context, R.drawable.im_points_back_arrow, 16, 21, 20,
                55, ImageView.ScaleType.FIT_CENTER);
        backView.setClickable(true);
        backView.setOnClickListener(v -> finishFragment());

        TextView title = text(context, StringDecoder._se_v1("").intern(), 22, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(px(2), 0, px(1), 0x99000000);
        addView(content, title, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);
    }

    private void buildPointsCard(Context context) {
        addImage(content, context, R.drawable.im_points_header_bg, 358, 158, 9, 97,
                ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_points_card_art, 243, 115, 66, 109,
                ImageView.ScaleType.FIT_XY);

        // Card title sits over the header art, with a shadow like the top-bar title.
        TextView title = text(context, StringDecoder._se_v1("").intern(), 17, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(px(2), 0, px(1), 0x99000000);
        addView(content, title, 160, 30, 108, 123);

        FrameLayout scoreFrame = new FrameLayout(context);
        // Score frame at (159, 159), 57 by 18 design dp, with the points value centred over its
        // background image.
        addView(content, scoreFrame, 57, 18, 159, 159);
        ImageView scoreBg = cutImage(context, R.drawable.im_points_score_bg,
                ImageView.ScaleType.FIT_XY);
        scoreFrame.addView(scoreBg, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));
        pointsValueView = text(context, String.valueOf(currentPoints), 13, 0xff000000, true);
        pointsValueView.setGravity(Gravity.CENTER);
        scoreFrame.addView(pointsValueView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));

        // Toggles the panel. When opening outside qaMode, loadPointsSummary renders by itself
        // whenever the fragment is active, so the direct render is only needed for closing or in
        // qaMode.
        FrameLayout flowButton = imageButton(context,
                showExchangePanel
                        ? R.drawable.im_points_tab_selected_bg
                        : R.drawable.im_points_flow_button_bg,
                67, 19, 289, 230, v -> {
                    showExchangePanel = !showExchangePanel;
                    if (showExchangePanel && !qaMode) {
                        loadPointsSummary(context);
                        return;
                    }
                    render(context);
                });
        // The label turns white on the selected background when the panel is open and blue
        // otherwise.
        TextView flowLabel = text(context, StringDecoder._se_v1("").intern(), 12,
                showExchangePanel ? 0xffffffff : 0xff0036b8, true);
        flowLabel.setGravity(Gravity.CENTER_VERTICAL);
        flowLabel.setSingleLine();
        flowLabel.setTextScaleX(0.86f);
        flowButton.addView(flowLabel, LayoutHelper.createFrame(scaleDp(56),
                LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, scaleDp(3), 0, 0, 0));
        // The arrow image and its size switch between a down arrow of 14 by 12 and a right arrow
        // of 13 by 15.
        ImageView arrow = cutImage(context,
                showExchangePanel
                        ? R.drawable.im_points_flow_arrow_down
                        : R.drawable.im_points_flow_arrow_right,
                ImageView.ScaleType.FIT_CENTER);
        flowButton.addView(arrow, LayoutHelper.createFrame(
                scaleDp(showExchangePanel ? 14 : 13), scaleDp(showExchangePanel ? 12 : 15),
                Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, scaleDp(4), 0));
    }

    /**
     * The list frame clips its children so rows never draw outside the panel. The pointer is added
     * after the frame so it draws on top, and the rows are built last inside the frame.
     */
    private void buildRecordPanel(Context context) {
        addImage(content, context, R.drawable.im_points_panel_bg, 356, 458, 10, 263,
                ImageView.ScaleType.FIT_XY);
        // With panelTop 263, the tabs sit at y 277, 14 design dp into the panel.
        buildTabs(context, 263);

        FrameLayout listFrame = new FrameLayout(context);
        listFrame.setClipChildren(true);
        listFrame.setClipToPadding(true);
        addView(content, listFrame, 331, 395, 22, 316);
        addImage(listFrame, context, R.drawable.im_points_list_bg, 331, 395, 0, 0, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_points_tab_pointer, 11, 9, pointerLeft(), 307,
                ImageView.ScaleType.FIT_CENTER);

        buildClearButton(context, 308);
        buildRowsViewport(context, listFrame);
    }

    /**
     * Three tabs of width 62, spaced 102 design dp apart at x 55, 157 and 259.
     */
    private void buildTabs(Context context, int panelTop) {
        addTab(context, StringDecoder._se_v1("").intern(), TAB_SIGN, 55, panelTop + 14);
        addTab(context, StringDecoder._se_v1("").intern(), TAB_EXCHANGE, 157, panelTop + 14);
        addTab(context, StringDecoder._se_v1("").intern(), TAB_CONSUME, 259, panelTop + 14);
    }

    /**
     * A tap closes the exchange panel and selects the tab. Outside qaMode, loadPointsRecords
     * resets paging, clears rows when the type changes and re-renders through requestPointsPage.
     */
    private void addTab(Context context, String label, int tab, int left, int top) {
        boolean active = selectedTab == tab;
        FrameLayout button = imageButton(context,
                active ? R.drawable.im_points_tab_selected_bg : R.drawable.im_points_tab_bg,
                62, 29, left, top, v -> {
                    selectedTab = tab;
                    showExchangePanel = false;
                    if (qaMode) {
                        render(context);
                    } else {
                        loadPointsRecords(context);
                    }
                });
        TextView text = text(context, label, 14, active ? 0xffffffff : 0xff0036b8, true);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine();
        text.setTextScaleX(0.94f);
        button.addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));
    }

    /**
     * Places the 11-dp pointer under the selected tab: the first tab's centre is 55 + 31 = 86 and
     * the pointer's centre is 81 + 5.5 = 86.5, and each further tab adds the 102-dp spacing, so
     * TAB_CONSUME gives 285.
     */
    private int pointerLeft() {
        if (selectedTab == TAB_EXCHANGE) {
            return 81 + 102;
        }
        if (selectedTab == TAB_CONSUME) {
            return 81 + 102 * 2;
        }
        return 81;
    }

    private void buildClearButton(Context context, int top) {
        FrameLayout clearButton = imageButton(context, R.drawable.im_points_clear_bg, 58, 22,
                294, top, v -> clearRecords(context));
        ImageView trashIcon = cutImage(context, R.drawable.im_points_trash_icon,
                ImageView.ScaleType.FIT_CENTER);
        clearButton.addView(trashIcon, LayoutHelper.createFrame(scaleDp(12), scaleDp(13),
                Gravity.LEFT | Gravity.CENTER_VERTICAL, scaleDp(4), 0, 0, 0));
        TextView label = text(context, StringDecoder._se_v1("").intern(), 10, 0xff000000,
                true);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setSingleLine();
        label.setTextScaleX(0.96f);
        clearButton.addView(label, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, scaleDp(16), 0, 0, 0));
    }

    /**
     * Refused while an exchange intent is stored. Otherwise the clear runs through the controller,
     * whose completion callback reloads both the balance and the list.
     */
    private void clearRecords(Context context) {
        if (!TextUtils.isEmpty(pendingExchangeOperationId)) {
            showModal(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            return;
        }
        recordClearController.show(
                context,
                StringDecoder._se_v1("").intern(),
                qaMode,
                () -> {
                    loadPointsSummary(context);
                    loadPointsRecords(context);
                });
    }

    /**
     * The list height grows with the rows, and the scroll position is carried across rebuilds
     * through recordsScrollY. Exactly one of these is shown: a loading message, an empty message,
     * or the rows with a footer.
     */
    private void buildRowsViewport(Context context, FrameLayout listFrame) {
        ArrayList<RecordRow> rows = rowsForCurrentTab();
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setClipChildren(true);
        scrollView.setClipToPadding(true);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // While a finger is down in the list, the outer scroll view is asked not to intercept, so
        // the inner list scrolls rather than the page. Returning false lets the ScrollView still
        // handle the event.
        scrollView.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            return false;
        });
        addView(listFrame, scrollView, 328, 378, 1, 12);
        FrameLayout rowsContainer = new FrameLayout(context);
        // The content is at least the 378-dp viewport high, and otherwise 54 per row plus 8, plus
        // 34 for the footer outside qaMode. For example, 10 rows give 540 + 8 + 34 = 582, while 5
        // rows give 312 and so use 378.
        int rowsHeight = Math.max(378, rows.size() * 54 + 8 + (qaMode ? 0 : 34));
        scrollView.addView(rowsContainer, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT,
                scaleDp(rowsHeight), Gravity.TOP));
        recordsViewport = scrollView;
        // The offset is saved only while this view is still the current viewport and the fragment
        // is active, so a detached list or a pause cannot overwrite it.
        GatAttachedScrollListener.add(scrollView, () -> {
            if (recordsViewport == scrollView && accountReads.active()) {
                recordsScrollY = scrollView.getScrollY();
            }
        });
        // The offset and epoch are captured now; the posted restore applies only if no rebuild or
        // pause happened before it runs.
        int restoredScrollY = recordsScrollY;
        int restoredEpoch = accountReads.epoch();
        scrollView.post(() -> {
            if (recordsViewport == scrollView && accountReads.viewCurrent(restoredEpoch)) {
                scrollView.scrollTo(0, restoredScrollY);
            }
        });

        // The loading message appears only for an empty list; with rows already shown, the footer
        // reports loading instead.
        if (!qaMode && recordPages.loading() && rows.isEmpty()) {
            TextView loading = text(context, StringDecoder._se_v1("").intern(), 13,
                    0xff999999, true);
            loading.setGravity(Gravity.CENTER);
            addView(rowsContainer, loading, 180, 24, 75, 76);
            return;
        }
        // After a failure the empty message is skipped, and the code falls through to draw only
        // the footer, at y 76.
        if (rows.isEmpty() && !recordsFailed) {
            TextView empty = text(context, StringDecoder._se_v1("").intern(), 13,
                    0xff999999, true);
            empty.setGravity(Gravity.CENTER);
            addView(rowsContainer, empty, 180, 24, 75, 76);
            return;
        }

        for (int i = 0; i < rows.size(); i++) {
            RecordRow row = rows.get(i);
            // Row i occupies 54 design dp from i * 54: its touch area and texts start 2 below
            // that, and its divider sits at 47.
            int rowTop = i * 54;
            addRecordRow(rowsContainer, context, row, rowTop + 2);
            addImage(rowsContainer, context, R.drawable.im_points_divider, 326, 1, 0, rowTop + 47,
                    ImageView.ScaleType.FIT_XY);
        }
        if (!qaMode) {
            // Footer priority: loading first, then failure, then more pages available, then the
            // end of the list.
            String footerText = recordPages.loading()
                    ? StringDecoder._se_v1("").intern()
                    : recordsFailed
                    ? StringDecoder._se_v1("").intern()
                    : recordPages.hasMore()
                            ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern();
            TextView footer = text(context, footerText, 12, 0xff777777, false);
            footer.setGravity(Gravity.CENTER);
            // Tapping asks for the next page; requestPointsPage does nothing while a page is
            // loading or after the last page, because begin returns null then.
            footer.setOnClickListener(v -> requestPointsPage(context));
            addView(rowsContainer, footer, 326, 30, 0,
                    rows.isEmpty() ? 76 : rows.size() * 54 + 8);
        }
    }

    /**
     * A transparent touch view covers the row and takes both the tap and the long press, and the
     * title, time and value text views are drawn over it.
     */
    private void addRecordRow(FrameLayout parent, Context context, RecordRow row, int top) {
        View touch = new View(context);
        touch.setBackgroundColor(Color.TRANSPARENT);
        touch.setClickable(true);
        // A tap opens the detail screen chosen by the sign of the value; a long press asks for
        // confirmation before deleteRecord runs.
        touch.setOnClickListener(v -> openPointRecordDetail(row.recordId, row.value));
        touch.setOnLongClickListener(v -> {
            Runnable delete = () -> deleteRecord(context, row);
            confirmRecordDeletion(StringDecoder._se_v1("").intern(), delete);
            return true;
        });
        addView(parent, touch, 328, 48, 0, top);

        TextView title = text(context, row.title, 14, 0xff333333, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        title.setSingleLine();
        addView(parent, title, 170, 26, 16, top);

        TextView time = text(context, row.time, 10, 0xff555555, true);
        time.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        time.setSingleLine();
        addView(parent, time, 190, 18, 16, top + 28);

        // The value is right-aligned and cut off with an ellipsis so that long amounts stay inside
        // 95 design dp.
        TextView value = text(context, row.value, 16, 0xff000000, true);
        value.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        value.setSingleLine();
        value.setEllipsize(TextUtils.TruncateAt.END);
        addView(parent, value, 95, 32, 226, top + 7);
    }

    /**
     * Checks run in order: a local removal for seeded rows in qaMode, then a required record id,
     * no stored exchange intent, and an id carrying the expected prefix. Only after these is the
     * delete request sent.
     */
    private void deleteRecord(Context context, RecordRow row) {
        if (row == null) {
            return;
        }
        // Only qaMode rows without an id are removed from memory; loaded rows always go through
        // the server.
        if (qaMode && TextUtils.isEmpty(row.recordId)) {
            recordRows.remove(row);
            render(context);
            return;
        }
        if (TextUtils.isEmpty(row.recordId)) {
            showModal(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            return;
        }
        if (!TextUtils.isEmpty(pendingExchangeOperationId)) {
            showModal(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            return;
        }
        JSONObject payload = new JSONObject();
        // A ledger id is taken as everything after the first six characters when the id starts
        // with the fixed prefix; no prefix, or nothing after it, leaves it empty and the deletion
        // is refused.
        String ledgerId = row.recordId.startsWith(StringDecoder._se_v1("").intern())
                ? row.recordId.substring(6) : "";
        if (TextUtils.isEmpty(ledgerId)) {
            showModal(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            return;
        }
        try {
            payload.put(StringDecoder._se_v1("").intern(), row.recordId);
            payload.put(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
        } catch (Exception ignored) {
            showModal(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            return;
        }
        // The deletion counts only when the response sets a flag, matches two fixed fields,
        // returns the same ledger id and carries a non-negative number. Then only the list is
        // reloaded, and any other outcome shows a modal.
        GatProtocolRepository.BizRawCallback callback = (ok, message, response) -> {
            if (ok && response != null && response.optBoolean(
                    StringDecoder._se_v1("").intern(), false)
                    && StringDecoder._se_v1("").intern().equals(
                    response.optString(StringDecoder._se_v1("").intern(), ""))
                    && StringDecoder._se_v1("").intern().equals(
                    response.optString(StringDecoder._se_v1("").intern(), ""))
                    && ledgerId.equals(response.optString(
                    StringDecoder._se_v1("").intern(), ""))
                    && response.optLong(StringDecoder._se_v1("").intern(), -1L) >= 0L) {
                loadPointsRecords(context);
                return;
            }
            // An empty server message is replaced by fixed text; otherwise it goes through
            // GatUserMessage.forDisplay with a fallback.
            String messageText = TextUtils.isEmpty(message)
                    ? StringDecoder._se_v1("").intern()
                    : GatUserMessage.forDisplay(message,
                            StringDecoder._se_v1("").intern());
            showModal(StringDecoder._se_v1("").intern(), messageText);
        };
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), payload, callback);
    }

    /**
     * Shows nothing without an attached activity; the negative button has no listener, so only the
     * positive button runs the action.
     */
    private void confirmRecordDeletion(String message, Runnable action) {
        if (getParentActivity() == null || action == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder._se_v1("").intern());
        builder.setMessage(message);
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(),
                (dialog, which) -> action.run());
        showDialog(builder.create());
    }

    /**
     * The panel frame spans x 88 to 359 and y 261 to 408. The surrounding areas close it on a tap,
     * and the panel itself is clickable so taps inside it do not fall through to them.
     */
    private void buildExchangePanel(Context context) {
        View dimmer = new View(context);
        dimmer.setBackgroundColor(0x99ffffff);
        dimmer.setClickable(true);
        dimmer.setOnClickListener(v -> {
            showExchangePanel = false;
            render(context);
        });
        // The dimmer covers y 250 to 812, the full remaining content height below the card.
        addView(content, dimmer, 375, 562, 0, 250);
        // Four transparent areas tile everything outside the panel's column: the top 249 dp, the
        // strips left of x 88 and right of x 359 between y 249 and 408, and everything below y
        // 408.
        addDismissArea(context);
        addImage(content, context, R.drawable.im_points_exchange_pointer, 15, 13, 318, 249,
                ImageView.ScaleType.FIT_CENTER);

        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        addView(content, panel, 271, 147, 88, 261);
        ImageView panelBg = cutImage(context, R.drawable.im_points_exchange_panel_bg,
                ImageView.ScaleType.FIT_XY);
        panel.addView(panelBg, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));

        FrameLayout flowBox = new FrameLayout(context);
        panel.addView(flowBox, LayoutHelper.createFrame(scaleDp(171), scaleDp(30),
                Gravity.LEFT | Gravity.TOP, scaleDp(48), scaleDp(14), 0, 0));
        ImageView flowBg = cutImage(context, R.drawable.im_points_exchange_flow_bg,
                ImageView.ScaleType.FIT_XY);
        flowBox.addView(flowBg, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));
        flowAmountView = text(context, "", 17, 0xff555555, true);
        flowAmountView.setGravity(Gravity.CENTER);
        flowAmountView.setText(flowAmountText());
        flowBox.addView(flowAmountView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));

        FrameLayout inputBox = new FrameLayout(context);
        panel.addView(inputBox, LayoutHelper.createFrame(scaleDp(150), scaleDp(32),
                Gravity.LEFT | Gravity.TOP, scaleDp(63), scaleDp(52), 0, 0));
        ImageView inputBg = cutImage(context, R.drawable.im_points_exchange_input_bg,
                ImageView.ScaleType.FIT_XY);
        inputBox.addView(inputBg, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));
        exchangeInput = new EditText(context);
        exchangeInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(14f));
        exchangeInput.setTextColor(0xff000000);
        exchangeInput.setHint(StringDecoder._se_v1("").intern());
        exchangeInput.setHintTextColor(0xff9a9a9a);
        exchangeInput.setSingleLine(true);
        exchangeInput.setIncludeFontPadding(false);
        exchangeInput.setGravity(Gravity.CENTER_VERTICAL);
        exchangeInput.setPadding(px(12), 0, px(8), 0);
        exchangeInput.setBackgroundColor(Color.TRANSPARENT);
        // Number input restricts the keyboard, but parseInt in submitExchange can still reject a
        // value that is too large.
        exchangeInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        inputBox.addView(exchangeInput, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));

        FrameLayout confirmBox = new FrameLayout(context);
        confirmBox.setClickable(true);
        // Tapping the confirm box starts submitExchange, which ignores taps while a submission is
        // running.
        confirmBox.setOnClickListener(v -> submitExchange(context));
        panel.addView(confirmBox, LayoutHelper.createFrame(scaleDp(62), scaleDp(33),
                Gravity.LEFT | Gravity.TOP, scaleDp(104), scaleDp(91), 0, 0));
        ImageView confirmBg = cutImage(context, R.drawable.im_points_exchange_confirm_bg,
                ImageView.ScaleType.FIT_XY);
        confirmBox.addView(confirmBg, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));
        exchangeConfirmView = text(context,
                submittingExchange ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern(),
                submittingExchange ? 13 : 18, 0xffffffff, true);
        exchangeConfirmView.setGravity(Gravity.CENTER);
        confirmBox.addView(exchangeConfirmView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));

        exchangeRuleView = text(context, "", 9, 0xffc00000, true);
        exchangeRuleView.setGravity(Gravity.CENTER);
        exchangeRuleView.setSingleLine();
        exchangeRuleView.setTextScaleX(0.9f);
        // Built with the rule text coloured by exchangeRuleText; render refreshes it on later
        // responses.
        exchangeRuleView.setText(exchangeRuleText());
        panel.addView(exchangeRuleView, LayoutHelper.createFrame(scaleDp(250), scaleDp(20),
                Gravity.LEFT | Gravity.TOP, scaleDp(10), scaleDp(124), 0, 0));
    }

    private void addDismissArea(Context context) {
        addView(content, dismissView(context), 375, 249, 0, 0);
        addView(content, dismissView(context), 88, 159, 0, 249);
        addView(content, dismissView(context), 16, 159, 359, 249);
        addView(content, dismissView(context), 375, 404, 0, 408);
    }

    private View dismissView(Context context) {
        View view = new View(context);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setClickable(true);
        view.setOnClickListener(v -> {
            showExchangePanel = false;
            render(context);
        });
        return view;
    }

    /**
     * Validates the input and the loaded rules before any request. When an intent is already
     * stored, the same amount resumes it and a different amount is refused, so at most one intent
     * is handled at a time.
     */
    private void submitExchange(Context context) {
        if (qaMode || submittingExchange) {
            return;
        }

        String text = exchangeInput == null ? "" : exchangeInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            showModal(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            return;
        }
        int pointsToExchange;
        try {
            // Values outside the int range, such as 3000000000, throw here and show the input
            // error.
            pointsToExchange = Integer.parseInt(text);
        } catch (Exception e) {
            showModal(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            return;
        }

        // Reloaded from storage first so that an intent saved earlier, even in a previous session,
        // is seen.
        restorePendingExchange();
        if (!TextUtils.isEmpty(pendingExchangeOperationId)) {
            if (pendingExchangeAmount != pointsToExchange) {
                showModal(StringDecoder._se_v1("").intern(),
                        StringDecoder._se_v1("").intern());
            } else {
                resolvePendingExchange(context);
            }
            return;
        }
        // While the rules are not loaded or exchange is disabled, the rule text itself is shown as
        // the message.
        if (!rewardRules.loaded || !rewardRules.exchangeEnabled) {
            showModal(StringDecoder._se_v1("").intern(), rewardRules.flowRule);
            return;
        }
        if (pointsToExchange < rewardRules.minimumPoints) {
            showModal(StringDecoder._se_v1("").intern(),
                    new StringBuilder(StringDecoder._se_v1("").intern())
                            .append(rewardRules.minimumPoints)
                            .append(StringDecoder._se_v1("").intern()).toString());
            return;
        }

        // A new operation id is a fixed prefix followed by a lowercase random UUID, so every new
        // submission gets a distinct id.
        String operationId = new StringBuilder(StringDecoder._se_v1("").intern())
                .append(UUID.randomUUID().toString().toLowerCase(Locale.US)).toString();
        performExchange(context, operationId, pointsToExchange, rewardRules.flowPerPoint);
    }

    /**
     * Builds the intent with the operation id under two keys, the amount and the expected ratio.
     * It is saved through GatCommerceIntent for the current user before the first non-recovery
     * request, and a failure to build or save shows an empty modal.
     */
    private void performExchange(Context context, String operationId, int pointsToExchange,
                                 int expectedFlowPerPoint) {
        try {
            JSONObject intent = new JSONObject()
                    .put(StringDecoder._se_v1("").intern(), operationId)
                    .put(StringDecoder._se_v1("").intern(), operationId)
                    .put(StringDecoder._se_v1("").intern(), pointsToExchange)
                    .put(StringDecoder._se_v1("").intern(), expectedFlowPerPoint);
            requestExchange(context, GatCommerceIntent.save(currentAccount,
                    getUserConfig().getClientUserId(), "", intent), false);
        } catch (Exception ignored) {
            showModal("", "");
        }
    }

    /**
     * Sends the stored intent again as a recovery request, unless in qaMode, destroyed, already
     * submitting or nothing is stored.
     */
    private void resolvePendingExchange(Context context) {
        restorePendingExchange();
        if (qaMode || exchangeDestroyed || submittingExchange || pendingExchangeIntent == null) {
            return;
        }
        requestExchange(context, pendingExchangeIntent, true);
    }

    /**
     * Only one attempt counts at a time: each call takes a new generation, and the timeout and
     * response both act only while that generation is current. The owner is captured so that a
     * response arriving after an account switch is dropped.
     */
    private void requestExchange(Context context, JSONObject intent, boolean recovery) {
        long owner = getUserConfig().getClientUserId();
        int attemptGeneration = ++exchangeGeneration;
        submittingExchange = true;
        restorePendingExchange();
        // After 25 seconds without a matching response, the attempt is invalidated, the submitting
        // state is cleared and a timeout message is shown; the stored intent stays for a later
        // recovery.
        exchangeTimeout = () -> {
            if (attemptGeneration != exchangeGeneration || exchangeDestroyed) {
                return;
            }
            exchangeGeneration++;
            submittingExchange = false;
            render(context);
            showModal(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
        };
        AndroidUtilities.runOnUIThread(exchangeTimeout, 25 * 1000L);
        // Renders right away so the confirm button shows its submitting label.
        render(context);
        GatNativeChat.request(this, recovery
                        ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern(),
                intent, (ok, message, data) -> {
                    if (owner != getUserConfig().getClientUserId()) {
                        return;
                    }
                    boolean ledgerCompleted = false;
                    // The intent is settled through GatCommerceIntent.complete before the
                    // generation check, so a response is recorded in storage even when this
                    // attempt was already superseded by a pause or timeout.
                    try {
                        ledgerCompleted = (ok || data != null && data.optBoolean(
                                StringDecoder._se_v1("").intern()))
                                && GatCommerceIntent.complete(currentAccount, owner,
                                StringDecoder._se_v1("").intern(), intent, data);
                    } catch (Exception ignored) {
                    }
                    // A stale attempt ends here and its UI effects are skipped; the submitting
                    // state was already cleared by whatever superseded it.
                    if (attemptGeneration != exchangeGeneration || exchangeDestroyed) {
                        return;
                    }
                    // Bumped again so a duplicate response or the cancelled timeout cannot act a
                    // second time.
                    exchangeGeneration++;
                    AndroidUtilities.cancelRunOnUIThread(exchangeTimeout);
                    submittingExchange = false;
                    rewardRules.apply(data);
                    restorePendingExchange();
                    // Success needs both ok and a completed ledger update; only then is the finish
                    // step run.
                    if (ledgerCompleted && ok) {
                        finishCompletedExchange(context, data);
                        return;
                    }
                    // During recovery, a response that sets a boolean flag the stored intent does
                    // not have starts a fresh non-recovery request with the same operation id,
                    // amount and ratio.
                    if (recovery && data != null
                            && data.optBoolean(StringDecoder._se_v1("").intern())
                            && !intent.optBoolean(StringDecoder._se_v1("").intern())) {
                        performExchange(context, intent.optString(
                                        StringDecoder._se_v1("").intern()),
                                intent.optInt(StringDecoder._se_v1("").intern()),
                                intent.optInt(StringDecoder._se_v1("").intern()));
                        return;
                    }
                    // The message depends on the outcome: the server text when the ledger
                    // completed without ok, otherwise one of two fixed texts chosen by a flag on
                    // the intent.
                    String messageText = ledgerCompleted
                            ? GatUserMessage.forDisplay(message,
                            StringDecoder._se_v1("").intern())
                            : intent.optBoolean(StringDecoder._se_v1("").intern())
                            ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern();
                    showModal(StringDecoder._se_v1("").intern(), messageText);
                    if (content != null) {
                        render(context);
                    }
                });
    }

    /**
     * Refreshes the three pending fields from storage on every call. If loading fails, the intent
     * is dropped so nothing is re-sent, and the amount becomes -1.
     */
    private void restorePendingExchange() {
        if (qaMode) {
            return;
        }
        try {
            pendingExchangeIntent = GatCommerceIntent.loadPoints(currentAccount,
                    getUserConfig().getClientUserId());
            pendingExchangeOperationId = pendingExchangeIntent == null ? ""
                    : pendingExchangeIntent.optString(
                    StringDecoder._se_v1("").intern());
            pendingExchangeAmount = pendingExchangeIntent == null ? 0
                    : pendingExchangeIntent.optInt(
                    StringDecoder._se_v1("").intern());
        } catch (Exception ignored) {
            pendingExchangeIntent = null;
            pendingExchangeOperationId = StringDecoder._se_v1("").intern();
            pendingExchangeAmount = -1;
        }
    }

    /**
     * appliedWrite makes every earlier balance read stale so that it cannot overwrite this result.
     * The balance then comes from a fresh summary load or directly from the response, and the view
     * switches to TAB_EXCHANGE with a record reload before opening the order.
     */
    private void finishCompletedExchange(Context context, JSONObject data) {
        accountReads.appliedWrite();
        if (data.optBoolean(StringDecoder._se_v1("").intern())) {
            loadPointsSummary(context);
        } else {
            applyPointsData(data);
        }
        restorePendingExchange();
        selectedTab = TAB_EXCHANGE;
        showExchangePanel = false;
        loadPointsRecords(context);
        String orderId = data.optString(StringDecoder._se_v1("").intern(), "").trim();
        if (TextUtils.isEmpty(orderId)) {
            showModal(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            return;
        }
        // Order type 2 is the same mode pointDetailMode gives for non-negative values.
        presentFragment(new GatOrderDetailActivity(2, orderId));
    }

    /**
     * Needs a non-blank id and a numeric value; the sign of the value picks the detail mode.
     */
    private void openPointRecordDetail(String recordId, String value) {
        if (TextUtils.isEmpty(recordId) || TextUtils.isEmpty(recordId.trim())) {
            showModal(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            return;
        }
        int orderType = pointDetailMode(value);
        if (orderType < 0) {
            showModal(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            return;
        }
        presentFragment(new GatOrderDetailActivity(orderType, recordId.trim()));
    }

    /**
     * Maps the sign of a row value to a detail mode: "-50" gives 1, "20" or "+20" gives 2, and
     * "1.5", text or null give -1, because the exception is caught.
     */
    static int pointDetailMode(String value) {
        try {
            return Long.parseLong(value.trim()) < 0L ? 1 : 2;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Filters recordRows by the tab type; an empty type keeps every row.
     */
    private ArrayList<RecordRow> rowsForCurrentTab() {
        ArrayList<RecordRow> rows = new ArrayList<>();
        String tabType = currentTabType();
        for (int i = 0; i < recordRows.size(); i++) {
            RecordRow row = recordRows.get(i);
            if (TextUtils.isEmpty(tabType) || TextUtils.equals(tabType, row.type)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private String currentTabType() {
        if (selectedTab == TAB_SIGN) {
            return StringDecoder._se_v1("").intern();
        }
        if (selectedTab == TAB_EXCHANGE) {
            return StringDecoder._se_v1("").intern();
        }
        if (selectedTab == TAB_CONSUME) {
            return StringDecoder._se_v1("").intern();
        }
        return "";
    }

    /**
     * Always attaches to content; the background image fills the clickable frame, and callers add
     * their labels on top.
     */
    private FrameLayout imageButton(Context context, int resId, int width, int height, int left,
                                    int top, View.OnClickListener listener) {
        FrameLayout view = new FrameLayout(context);
        view.setClickable(true);
        view.setOnClickListener(listener);
        addView(content, view, width, height, left, top);
        ImageView image = cutImage(context, resId, ImageView.ScaleType.FIT_XY);
        view.addView(image, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));
        return view;
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId, int width, int height,
                               int left, int top, ImageView.ScaleType scaleType) {
        ImageView view = cutImage(context, resId, scaleType);
        addView(parent, view, width, height, left, top);
        return view;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView view = new ImageView(context);
        view.setImageResource(resId);
        view.setScaleType(scaleType);
        return view;
    }

    /**
     * Scales the size and the left and top offsets alike; the right and bottom margins are always
     * zero, so placement is purely absolute.
     */
    private void addView(FrameLayout parent, View view, int width, int height, int left, int top) {
        parent.addView(view, LayoutHelper.createFrame(scaleDp(width), scaleDp(height),
                Gravity.LEFT | Gravity.TOP, scaleDp(left), scaleDp(top), 0, 0));
    }

    private TextView text(Context context, String value, int sizeDp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sizeDp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    /**
     * Width in dp is display pixels divided by density; a non-positive result falls back to 375,
     * which gives a factor of 1.
     */
    private void updateScaleFactor() {
        float adaptiveWidth = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (adaptiveWidth <= 0f) {
            adaptiveWidth = DESIGN_WIDTH_DP;
        }
        scaleFactor = adaptiveWidth / DESIGN_WIDTH_DP;
    }

    /**
     * Negative values are returned unscaled; others are rounded, so 54 at factor 1.096 becomes 59.
     */
    private int scaleDp(int dp) {
        if (dp < 0) {
            return dp;
        }
        return Math.round(dp * scaleFactor);
    }

    /**
     * Converts a design size to pixels by scaling it first and then applying the density.
     */
    private int px(int dp) {
        return AndroidUtilities.dp(scaleDp(dp));
    }

    /**
     * Unrounded scaling used for text sizes, so 14 at factor 1.096 is about 15.34.
     */
    private float scaleFloat(float dp) {
        return dp * scaleFactor;
    }

    /**
     * Deferred while paused. A load already running for a still-valid read is reused instead of
     * starting another. A new load clears flowLoaded, so the flow text shows its placeholder until
     * the callback applies fresh data or fails.
     */
    private void loadPointsSummary(Context context) {
        if (!accountReads.active()) {
            summaryOnResume = true;
            return;
        }
        summaryOnResume = false;
        // After appliedWrite, the old summaryRead has a lower sequence than applied, so
        // balanceCurrent fails and a new read starts rather than waiting on the old one.
        if (loadingData && accountReads.balanceCurrent(summaryRead,
                getUserConfig().getClientUserId())) {
            render(context);
            return;
        }
        loadingData = true;
        flowLoaded = false;
        AccountReads.Read read = accountReads.begin(getUserConfig().getClientUserId());
        summaryRead = read;
        render(context);

        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), null,
                (ok, message, payload) -> {
                    // Dropped if a newer summary started, the fragment paused, or the account
                    // changed since the read began.
                    if (summaryRead != read || !accountReads.current(read,
                            getUserConfig().getClientUserId())) {
                        return;
                    }
                    loadingData = false;
                    if (ok && payload != null) {
                        // accept applies the balance only when no newer read or write was applied
                        // in between, and records this read's sequence.
                        if (accountReads.accept(read, getUserConfig().getClientUserId())) {
                            applyPointsData(payload);
                        }
                    } else if (!ok && !TextUtils.isEmpty(message)
                            && accountReads.balanceCurrent(read,
                            getUserConfig().getClientUserId())) {
                        showModal("",
                                GatUserMessage.forDisplay(message, ""));
                    }
                    if (content != null) {
                        render(context);
                    }
                    // After each balance response, a stored exchange intent is given another
                    // chance to complete.
                    resolvePendingExchange(context);
                });
    }

    /**
     * Deferred while paused. The rows are cleared only when the type changes; on the same tab, old
     * rows stay visible until the first page replaces them. reset also invalidates any page still
     * in flight.
     */
    private void loadPointsRecords(Context context) {
        if (!accountReads.active()) {
            recordsReloadOnResume = true;
            return;
        }
        recordsRetryOnResume = false;
        recordsReloadOnResume = false;
        String type = TextUtils.isEmpty(currentTabType())
                ? StringDecoder._se_v1("").intern() : currentTabType();
        if (!type.equals(recordPages.type())) {
            recordRows.clear();
        }
        recordPages.reset(type);
        recordsFailed = false;
        recordsScrollY = 0;
        requestPointsPage(context);
    }

    /**
     * Asks for 20 records from the cursor's offset; begin returns null while a page is loading or
     * after the last page, and then nothing happens.
     */
    private void requestPointsPage(Context context) {
        if (qaMode || !accountReads.active()) {
            return;
        }
        HistoryCursor.Page page = recordPages.begin();
        if (page == null) {
            return;
        }
        AccountReads.Read read = accountReads.begin(getUserConfig().getClientUserId());
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder._se_v1("").intern(), page.type);
            payload.put(StringDecoder._se_v1("").intern(), page.offset);
            payload.put(StringDecoder._se_v1("").intern(), 20);
        } catch (Exception ignored) {
            recordPages.finish(page, false, null);
            recordsFailed = true;
            render(context);
            return;
        }

        recordsFailed = false;
        render(context);
        GatProtocolRepository.BizRawCallback callback = (ok, message, payload2) -> {
            // Dropped after a pause, an account switch, a cursor reset or a cancel.
            if (!accountReads.current(read, getUserConfig().getClientUserId())
                    || !recordPages.current(page)) {
                return;
            }
            JSONArray records = payload2 == null ? null
                    : payload2.optJSONArray(StringDecoder._se_v1("").intern());
            // A page is valid only with ok, a records array, the same type echoed back and a
            // next-offset field that is a String.
            boolean valid = ok && records != null
                    && page.type.equals(payload2.optString(
                    StringDecoder._se_v1("").intern()))
                    && payload2.opt(StringDecoder._se_v1("").intern())
                    instanceof String;
            String nextOffset = null;
            if (valid) {
                nextOffset = payload2.optString(StringDecoder._se_v1("").intern());
            }
            // finish also checks that the next offset moves forward; any rejection is treated as a
            // failure below.
            boolean appended = recordPages.finish(page,
                    valid, nextOffset);
            if (appended) {
                // Record responses carry a balance too, applied under the same sequence rule as
                // summary loads.
                if (accountReads.accept(read, getUserConfig().getClientUserId())) {
                    applyPointsData(payload2);
                }
                // The first page, with an empty offset, replaces the list; later pages append.
                applyPointRows(records, page.offset.isEmpty());
            } else {
                recordsFailed = true;
                message = GatUserMessage.forDisplay(message,
                        StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), message);
            }
            if (content != null) {
                render(context);
            }
        };
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(),
                payload, callback);
    }

    /**
     * Rows without an id always pass, while rows with a known id are skipped, so a record repeated
     * on a later page appears once. The id falls back to a second key, and rows lacking a title,
     * time or value are dropped.
     */
    private void applyPointRows(JSONArray rows, boolean replace) {
        if (replace) {
            recordRows.clear();
        }
        HashSet<String> recordIds = new HashSet<>();
        for (RecordRow row : recordRows) {
            if (!TextUtils.isEmpty(row.recordId)) {
                recordIds.add(row.recordId);
            }
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String idempotencyKey = item.optString(StringDecoder._se_v1("").intern(), "");
            String recordId = item.optString(StringDecoder._se_v1("").intern(), idempotencyKey);
            String type = item.optString(StringDecoder._se_v1("").intern(), "");
            String title = item.optString(StringDecoder._se_v1("").intern(), "");
            String time = item.optString(StringDecoder._se_v1("").intern(), "");
            String value = item.optString(StringDecoder._se_v1("").intern(), "");
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(time) && !TextUtils.isEmpty(value)
                    && (TextUtils.isEmpty(recordId) || recordIds.add(recordId))) {
                recordRows.add(new RecordRow(recordId, type, title, time, value));
            }
        }
    }

    /**
     * Fields missing from the payload keep the current value. The flow comes from one key in
     * hundredths, or else from a second key multiplied by 100, so a second value of 45 with no
     * first key gives 4500.
     */
    private void applyPointsData(JSONObject payload) {
        currentPoints = payload.optInt(StringDecoder._se_v1("").intern(), currentPoints);
        long fallbackFlowFen = payload.optLong(StringDecoder._se_v1("").intern(),
                currentFlowCents / 100L) * 100L;
        currentFlowCents = payload.optLong(StringDecoder._se_v1("").intern(), fallbackFlowFen);
        flowLoaded = true;
        rewardRules.apply(payload);
    }

    /**
     * The text is a fixed prefix plus either a loading placeholder, a formatted amount or an
     * unloaded placeholder; everything from index 6 on is styled black and bold.
     */
    private SpannableString flowAmountText() {
        StringBuilder text = new StringBuilder(StringDecoder._se_v1("").intern());
        String amount;
        if (loadingData) {
            amount = StringDecoder._se_v1("").intern();
        } else if (flowLoaded) {
            // Passes the whole part and the hundredths separately, so 123456 gives 1234 and 56.
            amount = String.format(Locale.US, StringDecoder._se_v1("").intern(),
                    currentFlowCents / 100L, currentFlowCents % 100L);
        } else {
            amount = StringDecoder._se_v1("").intern();
        }
        text.append(amount);
        SpannableString spannable = new SpannableString(text.toString());
        spannable.setSpan(new ForegroundColorSpan(0xff000000), 6, spannable.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 6, spannable.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * The first five characters of the rule are grey and the rest red.
     */
    private SpannableString exchangeRuleText() {
        SpannableString text = new SpannableString(rewardRules.flowRule);
        text.setSpan(new ForegroundColorSpan(0xff555555), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(0xffc00000), 5, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Suppressed while paused or detached, so results arriving in the background show no dialog.
     */
    private void showModal(String title, String message) {
        if (!accountReads.active()) {
            return;
        }
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Immutable list row. The four-argument constructor gives an empty recordId, which is used for
     * seeded rows and means the row has no detail screen and no server deletion.
     */
    private static class RecordRow {
        final String recordId;
        final String type;
        final String title;
        final String time;
        final String value;

        RecordRow(String type, String title, String time, String value) {
            this("", type, title, time, value);
        }

        RecordRow(String recordId, String type, String title, String time, String value) {
            this.recordId = recordId;
            this.type = type;
            this.title = title;
            this.time = time;
            this.value = value;
        }
    }

    /**
     * Tags reads with the pause epoch, the owning account and a sequence number so that
     * responses arriving after a pause, an account switch or a newer write are ignored.
     */
    static final class AccountReads {
        /**
         * Snapshot taken when a read begins: the pause epoch at that moment, a sequence number
         * unique within this instance, and the account it was issued for.
         */
        static final class Read {
            final int epoch;
            final long sequence;
            final long owner;

            Read(int epoch, long sequence, long owner) {
                this.epoch = epoch;
                this.sequence = sequence;
                this.owner = owner;
            }
        }

        /**
         * Starts active, so loads in createView run before the first onResume.
         */
        private boolean active = true;
        private int epoch;
        /**
         * Counter behind both read sequences and write markers.
         */
        private long issued;
        /**
         * Highest sequence whose balance was applied, or the marker of the latest applied write;
         * reads below it are stale for balance.
         */
        private long applied;

        /**
         * Each call takes the next sequence, so of two overlapping reads the later one always
         * compares higher.
         */
        Read begin(long owner) {
            return new Read(epoch, ++issued, owner);
        }

        /**
         * Bumping the epoch makes every read begun before the pause fail current, even after
         * resume.
         */
        void pause() {
            active = false;
            epoch++;
        }

        void resume() {
            active = true;
        }

        boolean active() {
            return active;
        }

        int epoch() {
            return epoch;
        }

        /**
         * Used by the scroll restore, which has no Read and only needs the epoch unchanged.
         */
        boolean viewCurrent(int viewEpoch) {
            return active && epoch == viewEpoch;
        }

        /**
         * Rejects a null read, a paused state, another epoch, a non-positive account id or a
         * different account.
         */
        boolean current(Read read, long owner) {
            return read != null && active && read.epoch == epoch && owner > 0 && read.owner == owner;
        }

        /**
         * Reads 3 and 4 in flight: once 4 is accepted, applied is 4, so 3 arriving later fails;
         * equality lets the accepted read still show its error.
         */
        boolean balanceCurrent(Read read, long owner) {
            return current(read, owner) && read.sequence >= applied;
        }

        /**
         * Applies only a balance-current read and raises applied to its sequence.
         */
        boolean accept(Read read, long owner) {
            if (!balanceCurrent(read, owner)) {
                return false;
            }
            applied = read.sequence;
            return true;
        }

        /**
         * Takes a fresh sequence, so every read begun earlier is stale for balance while reads
         * begun afterwards still pass.
         */
        void appliedWrite() {
            applied = ++issued;
        }
    }

    /**
     * Tracks offset-based paging for one record type at a time. A generation number, bumped by
     * reset and cancel, invalidates any page handed out earlier.
     */
    static final class HistoryCursor {
        /**
         * Request snapshot; current compares it with the cursor by identity and by every field.
         */
        static final class Page {
            final int generation;
            final String type;
            final String offset;

            Page(int generation, String type, String offset) {
                this.generation = generation;
                this.type = type;
                this.offset = offset;
            }
        }

        private int generation;
        private String type;
        private String offset = "";
        private boolean requested;
        /**
         * True from begin until finish or cancel; blocks a second begin.
         */
        private boolean loading;
        /**
         * Cleared only when a valid response gives an empty next offset.
         */
        private boolean more = true;
        private Page active;

        HistoryCursor(String type) {
            reset(type);
        }

        /**
         * Starts paging over for a type: a new generation, an empty offset and more pages assumed.
         */
        void reset(String type) {
            generation++;
            this.type = type;
            offset = "";
            requested = false;
            loading = false;
            active = null;
            more = true;
        }

        /**
         * Returns null while a page is loading or after the last page; otherwise it remembers and
         * returns the page for the current offset.
         */
        Page begin() {
            if (loading || !more) {
                return null;
            }
            requested = true;
            loading = true;
            return active = new Page(generation, type, offset);
        }

        boolean current(Page page) {
            return loading && page == active && page.generation == generation
                    && type.equals(page.type) && offset.equals(page.offset);
        }

        /**
         * Accepts a result only for the current page with ok and a non-null next offset. A
         * non-empty offset must match the numeric pattern and exceed the page offset, so "20" to
         * "40" passes while "20" to "20" fails; an empty offset marks the end.
         */
        boolean finish(Page page, boolean ok, String nextOffset) {
            if (!current(page)) {
                return false;
            }
            // loading is cleared before validation, so even a rejected response frees the cursor
            // for a retry at the same offset.
            loading = false;
            if (!ok || nextOffset == null) {
                return false;
            }
            if (!nextOffset.isEmpty()) {
                try {
                    if (!nextOffset.matches(StringDecoder._se_v1("").intern())
                            || Long.parseLong(nextOffset) <= (page.offset.isEmpty()
                            ? 0L : Long.parseLong(page.offset))) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            offset = nextOffset;
            more = !nextOffset.isEmpty();
            return true;
        }

        /**
         * Unlike reset, this keeps the offset and the more flag, so a retry after resume asks for
         * the same page again.
         */
        void cancel() {
            generation++;
            loading = false;
            active = null;
        }

        boolean hasMore() {
            return more;
        }

        boolean loading() {
            return loading;
        }

        boolean requested() {
            return requested;
        }

        String type() {
            return type;
        }
    }
}
