/*
 * Builds and runs an assistant screen: a header, a strip of category tabs with a drop-down formula
 * selector, an embedded conversation, and a bottom button bar with popup menus. Each state change
 * is written to fields, and rebuild then removes and recreates the whole view tree from those
 * fields. Network work goes through a GatProtocolRepository. Each reply is checked against a
 * request generation counter, the game key at request time and the selection owner before it may
 * change state, so late replies are dropped. The live layout is placed on a 1125-unit source grid,
 * where three units make one scaled dp. The preview layout, switched on by setInitialStateForQa,
 * uses a 375-dp design grid and per-mode StateSpec tables instead.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.GatYataiSelectionState;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

/**
 * One instance serves modes 1 to 6 of the live screen: forGame sends game 0 to a different
 * fragment class, and MODE_QA_PAGE_008 is reached only through switchMode or setInitialStateForQa.
 * The tab delegate method below answers the host's swipe question.
 */
public class GatYataiAssistantActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    /**
     * Mode values double as indexes into the default game tables: forGame clamps its argument to
     * 0..6 and reads DEFAULT_GAME_KEYS at that index. MODE_QA_PAGE_008 (7) is the bot-header page,
     * which has no formula strip and no game of its own, so currentGameIndex maps it to 0.
     */
    public static final int MODE_QA_PAGE_001 = 0;
    public static final int MODE_QA_PAGE_002 = 1;
    public static final int MODE_QA_PAGE_003 = 2;
    public static final int MODE_QA_PAGE_004 = 3;
    public static final int MODE_QA_PAGE_005 = 4;
    public static final int MODE_QA_PAGE_006 = 5;
    public static final int MODE_QA_PAGE_007 = 6;
    public static final int MODE_QA_PAGE_008 = 7;

    /**
     * Ids stored in activeBottomPopup. A single field holds them, so at most one bottom popup is
     * open at a time, and openBottomPopup closes a popup when the same id is requested again.
     */
    private static final int POPUP_NONE = 0;
    private static final int POPUP_GAME = 1;
    private static final int POPUP_THIRD = 3;
    private static final int POPUP_MORE = 4;
    /**
     * Preview geometry is in dp on a 375-dp-wide design screen and is multiplied by scaleFactor.
     * The values below are the status strip, the top bar and the bottom bar's top edge and height
     * on that grid.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final float STATUS_OFFSET_DP = 54.33f;
    private static final float TOP_BAR_HEIGHT_DP = 56.33f;
    private static final float BOTTOM_TOP_DP = 735.67f;
    private static final float BOTTOM_HEIGHT_DP = 76.33f;
    private static final int BLUE = 0xFF4B95F4;
    private static final int TEXT_BLUE = 0xFF001F86;
    /**
     * Default game names, read by position: index i of DEFAULT_GAMES, DEFAULT_GAME_KEYS and the
     * instance gameModes array describe the same game. applyGames caps the number of server games
     * at this array's length of seven.
     */
    private static final String[] DEFAULT_GAMES = new String[]{
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern()
    };
    /**
     * Default game keys. forGame indexes this array with a clamped mode, and modeForGame searches
     * it to turn a saved key back into a mode. Both methods therefore depend on the order matching
     * the MODE constants.
     */
    private static final String[] DEFAULT_GAME_KEYS = new String[]{
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern()
    };

    /**
     * Client user id captured at construction. selectionCurrent compares it with the stored
     * selection owner, so clicks and replies that arrive after the account's selection moves to
     * another user are ignored.
     */
    private final long selectionUserId;
    private final GatProtocolRepository protocolRepository;
    private FrameLayout root;
    /**
     * Stays null in preview mode, because createView creates it only when qaPreview is false.
     * Every use below checks for null first.
     */
    private GatAssistantConversation conversation;
    /**
     * Busy flags. loadingHome and loadingState lock the formula selector and show a busy label in
     * it. formulaSaving blocks a second save while one is pending. loadingQuery lets only one
     * submitYataiQuery network call run at a time.
     */
    private boolean loadingHome;
    private boolean loadingState;
    private boolean loadingQuery;
    private boolean formulaSaving;
    /**
     * Set in onFragmentDestroy. After that, selectionCurrent returns false, so neither pending
     * callbacks nor click handlers change fields or rebuild.
     */
    private boolean destroyed;
    /**
     * Appearance revision in use at the last rebuild. -1 means no live rebuild has happened yet.
     * onResume rebuilds when the settings report a different revision.
     */
    private long appliedAppearanceRevision = -1L;
    /**
     * Each request stores a value after incrementing one of these counters, and its reply is
     * applied only if the counter still equals that value. Play-state loads and formula saves also
     * increment queryRequestGeneration, so a query reply still pending when the state is reloaded
     * is discarded.
     */
    private int stateRequestGeneration;
    private int queryRequestGeneration;

    private int mode;

    private int activeBottomPopup;

    /**
     * formulaExpanded opens the formula list under the selected tab. The three indexes select a
     * category, a formula and a value type. They can point past server arrays that are shorter, so
     * readers clamp them or fall back to empty strings.
     */
    private boolean formulaExpanded;
    private int selectedCategoryIndex;
    private int selectedFormulaIndex;
    private int selectedValueTypeIndex;
    private boolean qaPreview;

    /**
     * Clones keep the static defaults apart from the per-instance tables. applyGames swaps in new
     * arrays instead of writing into these, so all six game arrays stay the same length.
     */
    private String[] games = DEFAULT_GAMES.clone();
    private String[] gameKeys = DEFAULT_GAME_KEYS.clone();
    private int[] gameModes = new int[]{
        MODE_QA_PAGE_001, MODE_QA_PAGE_002, MODE_QA_PAGE_003, MODE_QA_PAGE_004,
        MODE_QA_PAGE_005, MODE_QA_PAGE_006, MODE_QA_PAGE_007
    };
    /**
     * Per-game captions for the auto, third and more bottom buttons. gameLabel reads them by game
     * index and falls back to the StateSpec caption when an entry is missing or empty.
     */
    private String[] gameAutoLabels = new String[]{
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern()
    };
    private String[] gameThirdLabels = new String[]{
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern()
    };
    private String[] gameMoreLabels = new String[]{
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern(),
        StringDecoder.decodeString("").intern()
    };
    /**
     * -1 means no third-menu item has been chosen. While selectedThirdMenuLabel is empty, the
     * third button shows its per-game caption instead of the chosen item.
     */
    private int selectedThirdMenuIndex = -1;
    private String selectedThirdMenuLabel = "";
    /**
     * Server category and formula tables, kept as pairs of parallel arrays. An empty array means
     * nothing is loaded yet: the strip then falls back to the spec's categories, and opening a
     * category triggers a play-state load.
     */
    private String[] serverCategoryKeys = new String[0];
    private String[] serverCategoryLabels = new String[0];
    private String[] serverFormulaIds = new String[0];
    private String[] serverFormulaTitles = new String[0];
    private String downloadUrl = "";
    /**
     * Header and result texts start from built-in constants. The home, state and query replies
     * replace them only with non-empty values, because optText returns the fallback for missing or
     * empty fields.
     */
    private String topTitle = StringDecoder.decodeString("").intern();
    private String statusText = StringDecoder.decodeString("").intern();
    private String assistantName = topTitle;
    private String badgeText = StringDecoder.decodeString("").intern();
    private String latestResultText = "";
    private String latestResultTitle = StringDecoder.decodeString("").intern();
    private String latestResultSource = StringDecoder.decodeString("").intern();
    /**
     * Screen width in dp divided by 375, set in createView before any view is built. All design-dp
     * and source-unit conversions multiply by it.
     */
    private float scaleFactor = 1f;

    public GatYataiAssistantActivity() {
        // Reads currentAccount from the base fragment while the object is being constructed, so
        // the owner id belongs to the account that was current when the fragment was made.
        selectionUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        protocolRepository = new GatProtocolRepository();
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        // Returning false keeps the parent tabs from starting a slide from gestures on this
        // screen.
        return false;
    }

    @Override
    public View createView(Context context) {
        if (actionBar != null) {
            actionBar.setAddToContainer(false);
        }
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setBackgroundColor(0xfff0f0f0);
        root.setClickable(true);
        // Taps that reach the bare root background close an open popup or formula list.
        // closeActivePopup skips the rebuild when nothing is open.
        root.setOnClickListener(v -> closeActivePopup());

        if (!qaPreview) {
            conversation = new GatAssistantConversation(
                context, protocolRepository, StringDecoder.decodeString("").intern(), assistantName);
            conversation.setHostFragment(this);
            // When message selection starts while history is shown, history is left first so the
            // selection happens on the visible live conversation.
            conversation.setSelectionStarted(() -> {
                if (historySelected && root != null) {
                    historySelected = false;
                    rebuild(root.getContext());
                }
            });
            // Sets the filter before the first rebuild, so the conversation starts on the current
            // game's messages.
            conversation.setGameFilter(currentGameKey());
            // The bottom bar reads conversation.isAutoEnabled during rebuild, so a rebuild is
            // needed each time the auto state changes. It is skipped after destroy.
            conversation.setAutoStateChanged(() -> {
                if (root != null && !destroyed) {
                    rebuild(root.getContext());
                }
            });
        }
        rebuild(context);
        loadYataiHome(context);
        if (!qaPreview) {
            loadAssistantRetention(false);
        }

        fragmentView = root;
        return fragmentView;
    }

    @Override
    public String toString() {
        return StringDecoder.decodeString("").intern();
    }

    /**
     * FrameLayout draws later children above earlier ones, so the order of adds below sets the
     * stacking. From bottom to top: appearance background, header, strip, conversation, dismiss
     * layer, formula options, bottom bar, bottom popup, retention menu, and finally the kept
     * overlay.
     */
    private void rebuild(Context context) {
        if (root == null) {
            return;
        }
        // A view carrying this tag is kept on top across rebuilds.
        View keptOverlay = root.findViewWithTag(StringDecoder.decodeString("").intern());
        // Holding the reference lets the same view instance, with its own state, be added again
        // after removeAllViews clears the root.
        if (keptOverlay != null) {
            root.removeView(keptOverlay);
        }
        root.removeAllViews();
        if (!qaPreview) {
            // Records the appearance revision just drawn, so onResume rebuilds only when the
            // appearance settings have changed since then.
            addConversationContent(GatChatAppearanceSettings.createBackgroundView(context, currentAccount, -1));
            appliedAppearanceRevision = GatChatAppearanceSettings.getRevision(currentAccount);
        }
        buildTopBar(context);
        // The bot-header page has no category strip and no conversation. Only its avatar, name and
        // bubble are placed between the header and the bottom bar.
        if (mode == MODE_QA_PAGE_008) {
            buildBotHeader(context, 161.67f, 167.67f, 191.33f);
        } else {
            StateSpec spec = spec();
            buildFormulaStrip(context, spec);
            if (conversation != null) {
                addConversationContent(conversation);
                // While history is shown, the conversation stays attached but invisible, so its
                // loaded messages and scroll position survive. The history frame is placed over
                // the same area with its own background.
                conversation.setVisibility(historySelected ? View.INVISIBLE : View.VISIBLE);
                if (historySelected) {
                    FrameLayout history = new FrameLayout(context);
                    history.addView(GatChatAppearanceSettings.createBackgroundView(context, currentAccount, -1),
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    addConversationContent(history);
                    // The close callback clears the flag and rebuilds, which makes the live
                    // conversation visible again.
                    conversation.showHistory(history, () -> {
                        historySelected = false;
                        rebuild(context);
                    });
                }
            }
            // Transparent layer that catches taps outside an open list and closes it. In the live
            // layout it covers only the conversation area, so the header and bottom bar still take
            // their own taps. In preview it covers 576 dp starting 159 dp from the top.
            if (qaPreview || formulaExpanded || activeBottomPopup != POPUP_NONE) {
                View dismiss = new View(context);
                dismiss.setOnClickListener(v -> {
                    formulaExpanded = false;
                    closeActivePopupOnly();
                    rebuild(context);
                });
                if (qaPreview) {
                    addView(root, dismiss, 375f, 576f, 0f, 159f);
                } else {
                    addConversationContent(dismiss);
                }
                // Options are added after the dismiss layer so they sit above it and receive their
                // own clicks.
                if (qaPreview || formulaExpanded) {
                    buildFormulaOptions(context, spec);
                }
            }
            // Preview modes whose spec has -1 bot-header tops (modes 3 to 6) show no bot header.
            // Modes 0 to 2 overlay one at their spec positions.
            if (qaPreview && spec.botHeaderNameTop >= 0f) {
                buildBotHeader(context, spec.botHeaderNameTop, spec.botHeaderAvatarTop, spec.botHeaderBubbleTop);
            }
        }
        // The bottom bar is added before its popup so the popup draws on top of the bar, and the
        // retention menu covers both. The retention menu exists only in live mode.
        buildBottomBar(context);
        buildActiveBottomPopup(context);
        if (retentionMenuOpen && !qaPreview) {
            buildRetentionMenu(context);
        }
        if (keptOverlay != null) {
            root.addView(keptOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Nothing is drawn on the bot-header page or when no popup is open. The third and more menus
     * appear only when the current game supports them. In preview, the left and top arguments
     * place each menu above its button on the design grid.
     */
    private void buildActiveBottomPopup(Context context) {
        if (mode == MODE_QA_PAGE_008 || activeBottomPopup == POPUP_NONE) {
            return;
        }
        StateSpec spec = spec();
        if (activeBottomPopup == POPUP_GAME) {
            buildGameDropdown(context, spec.selectedGameIndex, spec.dropdownLeft, spec.dropdownTop);
        } else if (activeBottomPopup == POPUP_THIRD && hasThirdPopup(spec)) {
            buildMiniMenu(context, 199.67f, 669f, new String[]{
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern()
            }, POPUP_THIRD);
        } else if (activeBottomPopup == POPUP_MORE && hasMorePopup(spec)) {
            buildMiniMenu(context, 294.33f, 669.33f, new String[]{
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern()
            }, POPUP_MORE);
        }
    }

    /**
     * Top edge of the conversation area in source units, chosen by game key; unknown keys get 452.
     * It is also the bottom of the tab strip image. Example: on a 375-dp-wide screen with density
     * 3, 452 units become round(452 × 1 × 3 / 3) = 452 px, or about 150.7 dp.
     */
    float getAssistantConversationTopSourcePx() {
        String key = currentGameKey();
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return 448f;
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return 444f;
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return 446f;
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return 450f;
        }
        return 452f;
    }

    /**
     * Package-private, giving another class a per-game top edge in source units. Keys not matched
     * here fall back to the conversation top, so a new game key lines up with the conversation by
     * default.
     */
    float getAssistantMediaDimTopSourcePx() {
        String key = currentGameKey();
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return 328f;
        }
        if (StringDecoder.decodeString("").intern().equals(key)
                || StringDecoder.decodeString("").intern().equals(key)) {
            return 326f;
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return 334f;
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return 330f;
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return 329f;
        }
        return getAssistantConversationTopSourcePx();
    }

    /**
     * Stretches a child from the per-game conversation top down to the bar's top edge. The
     * 229-unit bottom margin equals the height buildBottomBar gives the live bottom bar, so
     * content never sits under the bar.
     */
    private void addConversationContent(View child) {
        FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP);
        params.topMargin = sourcePx(getAssistantConversationTopSourcePx());
        params.bottomMargin = sourcePx(229f);
        root.addView(child, params);
    }

    /**
     * Shared back action for the header: it first ends message selection if one is active, and
     * leaves the fragment only when none is.
     */
    private void finishAssistantOrCancelSelection() {
        if (conversation != null && conversation.isSelectingMessages()) {
            conversation.cancelMessageSelection();
        } else {
            finishFragment();
        }
    }

    /**
     * Checked both before starting any network call and again when each reply arrives. Replies
     * received after destroy or after the selection owner has changed are dropped.
     */
    private boolean selectionCurrent() {
        return !destroyed && GatYataiSelectionState.isCurrentUser(currentAccount, selectionUserId);
    }

    /**
     * Live mode uses the source-grid header. The preview header below places its art at fixed
     * design-dp positions, and its more icon opens the same more popup as the live header.
     */
    private void buildTopBar(Context context) {
        if (!qaPreview) {
            buildCurrentHeader(context);
            return;
        }
        View status = new View(context);
        status.setBackgroundColor(0xfff0f0f0);
        addView(root, status, DESIGN_WIDTH_DP, STATUS_OFFSET_DP, 0f, 0f);
        addImage(root, context, R.drawable.im_aocai_top_bar,
            DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0f, STATUS_OFFSET_DP, ImageView.ScaleType.FIT_XY);

        ImageView back = addImage(root, context, R.drawable.im_aocai_back_arrow,
            14f, 17.33f, 17f, 73.33f, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishAssistantOrCancelSelection());

        TextView title = text(context, topTitle, 16, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        addImage(root, context, R.drawable.im_assistant_yatai_logo,
            27.67f, 27.67f, 130.67f, 68.67f, ImageView.ScaleType.FIT_CENTER);
        addView(root, title, 74f, 19.33f, 163f, 73.33f);
        TextView subtitle = text(context, statusText, 12, 0xff0f8300, true);
        subtitle.setGravity(Gravity.CENTER);
        addView(root, subtitle, 74f, 16f, 163f, 91.67f);

        FrameLayout more = new FrameLayout(context);
        more.setClickable(true);
        more.setOnClickListener(v -> openBottomPopup(POPUP_MORE));
        addView(root, more, 45f, 36f, 314f, 72.33f);
        more.addView(cutImage(context, R.drawable.im_aocai_more_dots, ImageView.ScaleType.FIT_CENTER),
            LayoutHelper.createFrame(scaleDp(21.33f), scaleDp(7f), Gravity.LEFT | Gravity.TOP,
                scaleDp(13.67f), scaleDp(9.67f), 0f, 0f));
    }

    /**
     * Paints white from source unit 167 down to the strip top, then places the icons. Transparent
     * sourceAction targets sit over the back and more icons and cover larger areas than the icons
     * themselves, so a tap near an icon still counts.
     */
    private void buildCurrentHeader(Context context) {
        View top = new View(context);
        top.setBackgroundColor(Color.WHITE);
        addSourceView(root, top, 0f, 167f, 1125f, currentStripTop() - 167f);
        addSourceImage(context, R.drawable.im_assistant_header_back_202609,
            46f, 217f, 60f, 69f);
        sourceAction(context, StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), 0f, 167f, 132f, 162f, this::finishAssistantOrCancelSelection);
        addSourceImage(context, R.drawable.im_assistant_header_more_202609,
            971f, 243f, 85f, 34f);
        sourceAction(context, StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), 930f, 167f, 165f, 162f, () -> openBottomPopup(POPUP_MORE));

        // The avatar is scaled around its own center by the account font scale. Example: at scale
        // 1.2 the size becomes 130.8 and the left edge moves by 109 × (1 − 1.2) / 2 = −10.9, from
        // 186 to 175.1 units.
        float scale = GatChatAppearanceSettings.getFontScale(currentAccount);
        addSourceImage(context, R.drawable.im_assistant_list_avatar_yatai,
                186f + 109f * (1f - scale) / 2f, 190f + 109f * (1f - scale) / 2f,
                109f * scale, 109f * scale);
        addSourceImage(context, R.drawable.im_assistant_header_period_202609,
            254f, 245f, 56f, 55f);
        // The badge text is chosen by the exact stored retention length. Any other positive value
        // shows the custom caption, and 0 or the unknown value -1 shows no text at all.
        String customPeriod = StringDecoder.decodeString("").intern();
        String period = retentionSeconds == SECONDS_WEEK ? StringDecoder.decodeString("").intern()
            : retentionSeconds == SECONDS_MONTH ? StringDecoder.decodeString("").intern()
            : retentionSeconds == SECONDS_QUARTER ? StringDecoder.decodeString("").intern()
            : retentionSeconds > 0 ? customPeriod : "";
        if (!period.isEmpty()) {
            // The chosen value is passed to sourceText as the text size, so the custom caption is
            // drawn slightly smaller than the preset captions.
            float top3CenteringEmojiError = customPeriod.equals(period) ?
                4.0f : 4.33f;
            sourceText(context, StringDecoder.decodeString("").intern(), period,
                266f, 259f, 30f, 24f, top3CenteringEmojiError, Color.BLACK, Gravity.CENTER, true);
        }
        // Tap target over the period badge and avatar area. It opens the retention menu, which
        // then reloads the stored value.
        sourceAction(context, StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), 232f, 223f, 108f, 104f, this::openRetentionMenu);
        sourceText(context, StringDecoder.decodeString("").intern(), topTitle,
            314f, 195f, 330f, 60f, 15.67f, Color.BLACK, Gravity.LEFT | Gravity.CENTER_VERTICAL, true);
        sourceText(context, StringDecoder.decodeString("").intern(), statusText,
            342f, 264f, 330f, 40f, 10f, 0xff0f8300, Gravity.LEFT | Gravity.CENTER_VERTICAL, true);
    }

    /**
     * Adds an invisible, clickable view with a tag and content description over a rectangle in
     * source units. The given action runs on every click.
     */
    private void sourceAction(Context context, String tag, String description, float left, float top,
                              float width, float height, Runnable action) {
        View target = new View(context);
        target.setTag(tag);
        target.setContentDescription(description);
        target.setOnClickListener(v -> action.run());
        addSourceView(root, target, left, top, width, height);
    }

    private void addSourceView(FrameLayout layout, View view, float left, float top,
                               float width, float height) {
        FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams(sourcePx(width), sourcePx(height));
        params.leftMargin = sourcePx(left);
        params.topMargin = sourcePx(top);
        layout.addView(view, params);
    }

    /**
     * Converts source units to pixels: three units equal one scaled dp. Example: 229 units with
     * scale 1.0 and density 2.75 give round(229 × 2.75 / 3) = round(209.9) = 210 px.
     */
    private int sourcePx(float sourcePx) {
        return Math.round(sourcePx * scaleFactor * AndroidUtilities.density / 3f);
    }

    private void addSourceImage(Context context, int resId, float left, float top,
                                float width, float height) {
        addSourceView(root, cutImage(context, resId, ImageView.ScaleType.FIT_XY),
            left, top, width, height);
    }

    /**
     * Single-line, ellipsized label in source units. For tags with one fixed prefix, the box
     * height scales with the account font scale and the top shifts so the box stays centered.
     * Example: height 60 at scale 1.2 gives 72, and the top moves by (1 − 1.2) × 60 / 2 = −6
     * units.
     */
    private void sourceText(Context context, String tag, String value, float left,
                            float top, float width, float height, float size, int color,
                            int gravity, boolean bold) {
        TextView label = text(context, value, size, color, bold);
        label.setTag(tag);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(gravity);
        float contentHeight = height;
        if (tag.startsWith(StringDecoder.decodeString("").intern())) {
            float fontScale = GatChatAppearanceSettings.getFontScale(currentAccount);
            contentHeight = fontScale * height;
            top = (1f - fontScale) * height / 2f + top;
        }
        addSourceView(root, label, left, top, width, contentHeight);
    }

    private void addFormulaCategory(Context context, String fullLabel,
                                    float left, float top, int index, boolean selected) {
        // A fixed substring is removed first. Labels of two or three characters are then stacked
        // vertically with one character per line, so "AB" is shown as "A", a line break, then "B".
        String label = fullLabel.replace(StringDecoder.decodeString("").intern(), "");
        String display = label;
        if (label.length() >= 2 && label.length() <= 3) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < label.length(); i++) {
                if (i > 0) {
                    builder.append('\n');
                }
                builder.append(label.charAt(i));
            }
            display = builder.toString();
        }

        View target;
        if (qaPreview) {
            TextView tab = text(context, display, 10, selected ? Color.WHITE : TEXT_BLUE, true);
            tab.setGravity(Gravity.CENTER);
            tab.setMaxLines(3);
            tab.setEllipsize(TextUtils.TruncateAt.END);
            tab.setBackgroundResource(selected ? R.drawable.im_aocai_formula_tab_selected : R.drawable.im_aocai_formula_tab);
            target = tab;
        } else {
            FrameLayout tab = new FrameLayout(context);
            tab.setBackgroundResource(selected ?
                    R.drawable.im_aocai_formula_tab_selected : R.drawable.im_yatai_header_tab_gray_202609);
            int length = label.length();
            if (length >= 2 && length <= 3) {
                for (int i = 0; i < length; i++) {
                    TextView glyph = text(context, label.substring(i, i + 1),
                        length == 3 ? 8 : 10, selected ? Color.WHITE : TEXT_BLUE, true);
                    glyph.setGravity(Gravity.CENTER);
                    addSourceView(tab, glyph, 0f, length == 3 ? 6f + i * 24f : 12f + i * 36f,
                        65f, length == 3 ? 28f : 36f);
                }
            } else {
                TextView text = text(context, label, 10, selected ? Color.WHITE : TEXT_BLUE, true);
                text.setGravity(Gravity.CENTER);
                addSourceView(tab, text, 0f, 0f, 65f, 93f);
            }
            target = tab;
        }
        target.setTag(StringDecoder.decodeString("").intern() + index);
        target.setContentDescription(label);
        target.setClickable(true);
        // Tapping the open category collapses the list, while tapping any other category opens it
        // on that category. Traced: expanded and same index gives false, expanded and another
        // index gives true, collapsed gives true. Incrementing the selection generation stops a
        // pending state reply from replacing this choice with server defaults.
        target.setOnClickListener(v -> {
            closeActivePopupOnly();
            formulaExpanded = !formulaExpanded || selectedCategoryIndex != index;
            selectedCategoryIndex = index;
            formulaSelectionGeneration++;
            if (root != null) {
                rebuild(root.getContext());
            }
            // Categories are fetched when a tab opens only if none have been loaded and no home or
            // state load is already running.
            if (formulaExpanded && !qaPreview && !loadingHome && !loadingState &&
                    serverCategoryKeys.length == 0) {
                loadYataiPlayState(context);
            }
        });
        // Preview tabs use design dp. Live tabs get their left and top back in source units,
        // because buildCurrentFormulaStrip divided its source values by 3 before passing them in,
        // and every live tab uses a fixed 71 × 105 box.
        if (qaPreview) {
            addView(root, target, 23f, 33.67f, left, top);
        } else {
            addSourceView(root, target, left * 3f, top * 3f, 71f, 105f);
        }
        if (qaPreview && selected && formulaExpanded) {
            addImage(root, context, R.drawable.im_aocai_formula_s1_029,
                7f, 6f, left + 8f, 150.33f, ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * Draws the strip art from the strip top down to the conversation top. The number of tabs is
     * the smaller of the label count and the per-game position count, so server categories beyond
     * the last position are not shown.
     */
    private void buildCurrentFormulaStrip(Context context, StateSpec spec) {
        float top = currentStripTop();
        addSourceImage(context, R.drawable.im_assistant_header_strip_202609,
            0f, top, 1125f, getAssistantConversationTopSourcePx() - top);
        String[] labels = serverCategoryLabels.length > 0 ? serverCategoryLabels : spec.categories;
        float[] lefts = currentTabLefts();
        for (int i = 0; i < Math.min(labels.length, lefts.length); i++) {
            addFormulaCategory(context, labels[i], lefts[i] / 3f,
                currentTabTop(i) / 3f, i, formulaExpanded && i == selectedCategoryIndex);
        }
        // The pointer is drawn 4 units above the conversation top, under the selected tab at its
        // clamped index.
        if (formulaExpanded) {
            int selected = selectedCategoryFor(lefts.length);
            addSourceImage(context, R.drawable.im_aocai_formula_s1_029,
                lefts[selected] + 23f, getAssistantConversationTopSourcePx() - 4f, 21f, 18f);
        }
    }

    /**
     * Per-game top of the header strip in source units; unknown keys get 329. buildCurrentHeader
     * fills white down to this line.
     */
    private float currentStripTop() {
        String key = currentGameKey();
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return 328f;
        }
        if (StringDecoder.decodeString("").intern().equals(key)
                || StringDecoder.decodeString("").intern().equals(key)) {
            return 326f;
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return 327f;
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return 330f;
        }
        return 329f;
    }

    /**
     * Per-game tab x positions in source units. The array length, from 3 to 10, also caps how many
     * category tabs the live strip shows for that game.
     */
    private float[] currentTabLefts() {
        String key = currentGameKey();
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return new float[]{123f, 295f, 464f, 636f, 807f, 976f};
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return new float[]{224f, 555f, 880f};
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return new float[]{203f, 377f, 550f, 718f, 890f};
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return new float[]{33f, 144f, 254f, 366f, 475f, 585f, 694f, 806f, 916f, 1025f};
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return new float[]{64f, 180f, 302f, 420f, 535f, 652f, 775f, 883f, 1003f};
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return new float[]{174f, 413f, 654f, 892f};
        }
        return new float[]{32f, 143f, 252f, 365f, 475f, 583f, 693f, 806f, 915f, 1025f};
    }

    /**
     * Per-game tab tops in source units. Some games raise their first tab, or the first and fourth
     * tabs, by one to seven units against the rest.
     */
    private float currentTabTop(int index) {
        String key = currentGameKey();
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return index != 0 ? 344f : 342f;
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return index == 0 ? 340f : 342f;
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return index == 0 ? 347f : 348f;
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return index == 0 ? 341f : 348f;
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return index == 0 ? 343f : 346f;
        }
        if (StringDecoder.decodeString("").intern().equals(key)) {
            return index != 0 && index != 3 ? 349f : 348f;
        }
        return 348f;
    }

    /**
     * Places the option list centered under the selected tab and keeps it inside the viewport.
     * Example in preview mode 0 at tab 335.67: 335.67 + 11.5 − 24.165 = 323.0, which is clamped to
     * 367 − 48.33 = 318.67. Modes 006 and 007 add a value-type column, and the formula column sits
     * 52.67 dp to its right.
     */
    private void buildFormulaOptions(Context context, StateSpec spec) {
        String[] formulaTitles = qaPreview ? new String[]{
            StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern()
        } : serverFormulaTitles;
        boolean doubleValue = mode == MODE_QA_PAGE_006 || mode == MODE_QA_PAGE_007;
        float[] lefts = qaPreview ? spec.categoryLefts : currentTabLefts();
        // Preview tab lefts are already in dp, while live lefts are in source units and are
        // divided by 3. Any result still above 375 is treated as source units and divided again.
        float selectedLeft = lefts[selectedCategoryFor(lefts.length)] / (qaPreview ? 1f : 3f);
        if (selectedLeft > DESIGN_WIDTH_DP) {
            selectedLeft /= 3f;
        }
        float sourceLeft = selectedLeft + 11.5f;
        float width = doubleValue ? 101f : 48.33f;
        float viewportWidth = 367f;
        sourceLeft = Math.max(8f, Math.min(viewportWidth - width, sourceLeft - 24.165f));
        // The live top is the conversation top plus 16 units, converted to dp. For the default 452
        // this gives 468 / 3 = 156 dp.
        float top = qaPreview ? 158.33f : (getAssistantConversationTopSourcePx() + 16f) / 3f;
        if (doubleValue) {
            buildSelectorColumn(context, new String[]{
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern()
            }, sourceLeft, top, selectedValueTypeIndex, false);
            buildSelectorColumn(context, formulaTitles, sourceLeft + 52.67f,
                    top, selectedFormulaIndex, true);
        } else {
            buildSelectorColumn(context, formulaTitles, sourceLeft, top, selectedFormulaIndex, true);
        }
    }

    /**
     * Fixed 48.33 × 81.33 dp box with rows 20 dp tall every 25 dp, starting at 5. A formula column
     * shows only a busy label while saving or loading. Labels left empty by the server still get
     * rows. With no labels at all, it shows the loading text while home or state is loading, and
     * otherwise a fixed empty caption.
     */
    private void buildSelectorColumn(Context context, String[] labels, float left, float top,
                                     int selectedIndex, boolean expandable) {
        FrameLayout list = new FrameLayout(context);
        list.setBackground(roundRect(0xffa6d0ff, 2.67f, 0xff86a7b8));
        addView(root, list, 48.33f, 81.33f, left, top);
        String loadingLabel = StringDecoder.decodeString("").intern();
        if (expandable && !qaPreview &&
                (formulaSaving || loadingHome || loadingState)) {
            TextView busy = text(context, formulaSaving ?
                StringDecoder.decodeString("").intern() : loadingLabel, 10, TEXT_BLUE, false);
            busy.setGravity(Gravity.CENTER);
            list.addView(busy, LayoutHelper.createFrame(-1, -1));
            return;
        }
        FrameLayout optionLayout = list;
        // More than three rows need scrolling. The content height is rows × 25 + 6 dp, and the
        // initial scroll keeps the selected row third from the top. Example: selected index 5
        // scrolls down (5 − 2) × 25 = 75 dp. The scroll is posted so it runs after layout.
        if (labels.length > 3) {
            ScrollView scroll = new ScrollView(context);
            FrameLayout content = new FrameLayout(context);
            scroll.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                AndroidUtilities.dp(scaleDp(labels.length * 25 + 6))));
            list.addView(scroll, LayoutHelper.createFrame(-1, -1));
            optionLayout = content;
            int scrollY = Math.max(0, selectedIndex - 2) * 25;
            scroll.post(() -> scroll.scrollTo(0, AndroidUtilities.dp(scaleDp(scrollY))));
        }
        if (labels.length == 0) {
            TextView loading = text(context, loadingHome || loadingState ?
                loadingLabel : StringDecoder.decodeString("").intern(), 10, TEXT_BLUE, false);
            loading.setGravity(Gravity.CENTER);
            list.addView(loading, LayoutHelper.createFrame(-1, -1));
        }
        for (int i = 0; i < labels.length; i++) {
            boolean selected = selectedIndex == i;
            TextView option = text(context, labels[i], 10, selected ? Color.WHITE : TEXT_BLUE, true);
            option.setTag((expandable ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern()) + i);
            option.setGravity(Gravity.CENTER);
            option.setSingleLine(true);
            option.setBackground(roundRect(selected ? BLUE : 0xfff8f8f8, 8f, 0xff9a9a9a));
            if (expandable) {
                option.setClickable(true);
                final int finalIndex = i;
                option.setOnClickListener(v -> {
                    // Formula taps are ignored while a save is pending and, in live mode, while
                    // loading. Otherwise the list collapses and is redrawn before the save begins,
                    // and saveYataiFormulaSelection checks its own preconditions again.
                    if (!formulaSaving && (qaPreview || (!loadingHome && !loadingState))) {
                        selectedFormulaIndex = finalIndex;
                        formulaSelectionGeneration++;
                        formulaExpanded = false;
                        if (root != null) {
                            rebuild(root.getContext());
                        }
                        saveYataiFormulaSelection(StringDecoder.decodeString("").intern());
                    }
                });
            } else {
                final int finalIndex = i;
                // A value-type tap only records the index and redraws. The choice is sent with the
                // next formula save as one of three fixed strings.
                option.setOnClickListener(v -> {
                    selectedValueTypeIndex = finalIndex;
                    formulaSelectionGeneration++;
                    rebuild(context);
                });
            }
            optionLayout.addView(option, LayoutHelper.createFrame(scaleDp(39f), scaleDp(20f),
                Gravity.LEFT | Gravity.TOP, scaleDp(4f), scaleDp(i * 25 + 5), 0f, 0f));
        }
    }

    /**
     * The preview strip places up to min(labels, positions) tabs at the spec's dp lefts. A tab is
     * marked selected by the spec's clamped index, whether or not the list is open.
     */
    private void buildFormulaStrip(Context context, StateSpec spec) {
        if (!qaPreview) {
            buildCurrentFormulaStrip(context, spec);
            return;
        }

        addImage(root, context, R.drawable.im_aocai_formula_bar,
            377f, 40f, -0.33f, 112.33f, ImageView.ScaleType.FIT_XY);

        String[] labels = serverCategoryLabels.length > 0 ? serverCategoryLabels : spec.categories;
        int count = Math.min(labels.length, spec.categoryLefts.length);
        for (int i = 0; i < count; i++) {
            float left = spec.categoryLefts[i];
            if (left > DESIGN_WIDTH_DP) {
                left /= 3f;
            }
            addFormulaCategory(context, labels[i], left, 117.33f, i,
                i == spec.selectedCategoryIndex);
        }
    }

    /**
     * The bubble shows the latest result text. When that is empty it shows a loading caption while
     * a query runs and an idle caption otherwise, limited to two lines with an ellipsis.
     */
    private void buildBotHeader(Context context, float nameTop, float avatarTop,
                                float bubbleTop) {
        addImage(root, context, R.drawable.im_chat_assistant_yatai,
                70.67f, 70.67f, 14f, avatarTop, ImageView.ScaleType.FIT_CENTER);

        FrameLayout name = new FrameLayout(context);
        name.setBackgroundResource(R.drawable.im_aocai_name_bg);
        addView(root, name, 72.33f, 19.67f, 89.67f, nameTop);
        TextView nameText = text(context, assistantName, 16, 0xff000000, true);
        nameText.setGravity(Gravity.CENTER);
        name.addView(nameText, LayoutHelper.createFrame(-1, -1, Gravity.CENTER));
        addImage(root, context, R.drawable.im_yatai_robot_badge_bg,
            27f, 8.67f, 164.33f, nameTop, ImageView.ScaleType.FIT_XY);
        addImage(root, context, R.drawable.im_yatai_robot_badge_text,
            24f, 8f, 166f, nameTop, ImageView.ScaleType.FIT_CENTER);

        addImage(root, context, R.drawable.im_aocai_chat_bubble,
                114.33f, 47.33f, 90.33f, bubbleTop, ImageView.ScaleType.FIT_XY);
        String bubbleContent = latestResultText;
        if (TextUtils.isEmpty(bubbleContent)) {
            bubbleContent = loadingQuery ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
        }
        TextView bubble = text(context, bubbleContent, 8.7f, TEXT_BLUE, true);
        bubble.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        bubble.setMaxLines(2);
        bubble.setEllipsize(TextUtils.TruncateAt.END);
        bubble.setPadding(scaleDp(5f), 0, scaleDp(4f), 0);
        addView(root, bubble, 104f, 31f, 96.33f, bubbleTop + 8.33f);
    }

    private void buildMiniMenu(Context context, float left, float top, String[] labels,
                               int type) {
        // In live mode each item closes the popup and redraws first, then submits its label. Two
        // fixed labels are swapped for different prompt strings before the submit. The menu itself
        // is built by GatYataiAssistantBottomBar, as the more style or the third style.
        if (!qaPreview) {
            Runnable[] handlers = new Runnable[labels.length];
            for (int i = 0; i < labels.length; i++) {
                final String label = labels[i];
                handlers[i] = () -> {
                    closeActivePopupOnly();
                    rebuild(context);
                    String prompt = label;
                    if (StringDecoder.decodeString("").intern().equals(prompt)) {
                        prompt = StringDecoder.decodeString("").intern();
                    } else if (StringDecoder.decodeString("").intern().equals(prompt)) {
                        prompt = StringDecoder.decodeString("").intern();
                    }
                    submitYataiQuery(prompt);
                };
            }
            GatYataiAssistantBottomBar.addMenu(root, scaleFactor, type == POPUP_MORE,
                labels, handlers);
            return;
        }
        FrameLayout list = new FrameLayout(context);
        list.setClickable(true);
        list.setBackground(roundRect(0xffa6d0ff, 4f, 0xff7e7e7e));
        addView(root, list, 58f, 53.67f, left, top);
        for (int i = 0; i < labels.length; i++) {
            boolean selected = type == POPUP_THIRD && i == selectedThirdMenuIndex;
            TextView item = text(context, labels[i], 10, selected ? Color.WHITE : TEXT_BLUE, true);
            item.setGravity(Gravity.CENTER);
            item.setSingleLine(true);
            item.setBackground(roundRect(selected ? BLUE : 0xfff4f4f4, 2.67f,
                selected ? Color.WHITE : 0xff8a8a8a));
            final String label = labels[i];
            item.setClickable(true);
            item.setSelected(selected);
            item.setContentDescription(label + (selected ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()));
            final int index = i;
            item.setOnClickListener(v -> {
                // Choosing an item in the third preview menu records it and keeps that popup open
                // (3 is POPUP_THIRD) so the highlight moves. Choosing one in the more menu closes
                // it (0 is POPUP_NONE).
                if (type == POPUP_THIRD) {
                    selectedThirdMenuIndex = index;
                    selectedThirdMenuLabel = label;
                    activeBottomPopup = 3;
                } else {
                    activeBottomPopup = 0;
                }
                rebuild(context);
                if (StringDecoder.decodeString("").intern().equals(label)) {
                    submitYataiQuery(StringDecoder.decodeString("").intern());
                } else if (StringDecoder.decodeString("").intern().equals(label)) {
                    submitYataiQuery(StringDecoder.decodeString("").intern());
                } else {
                    submitYataiQuery(label);
                }
            });
            list.addView(item, LayoutHelper.createFrame(scaleDp(51.67f), scaleDp(19f),
                Gravity.LEFT | Gravity.TOP, scaleDp(3f), scaleDp(i * 23 + 5), 0f, 0f));
        }
        addBottomPopupArrow(context, type);
    }

    private void buildGameDropdown(Context context, int selectedIndex, float left, float top) {
        // The live list leaves out the current game. Each handler checks the selection owner again
        // when clicked. Game mode 0 replaces this fragment with the one forGame builds for it,
        // while any other game switches mode here with no popup open and submits a fixed query.
        if (!qaPreview) {
            List<String> labels = new ArrayList<>();
            List<Runnable> handlers = new ArrayList<>();
            for (int i = 0; i < games.length; i++) {
                if (i == currentGameIndex()) {
                    continue;
                }
                labels.add(games[i]);
                final int gameMode = gameModes[i];
                handlers.add(() -> {
                    if (!selectionCurrent()) {
                        return;
                    }
                    if (gameMode == MODE_QA_PAGE_001) {
                        presentFragment(forGame(gameMode), true);
                    } else {
                        switchMode(gameMode, POPUP_NONE);
                        submitYataiQuery(StringDecoder.decodeString("").intern());
                    }
                });
            }
            GatYataiAssistantBottomBar.addGamesPopup(root, scaleFactor,
                labels.toArray(new String[0]), handlers.toArray(new Runnable[0]));
            return;
        }
        FrameLayout list = new FrameLayout(context);
        list.setClickable(true);
        list.setBackground(roundRect(0xffa6d0ff, 4f, 0xff7e7e7e));
        addView(root, list, 89.67f, 170f, left, top);
        int selected = currentGameIndex();
        for (int i = 0; i < games.length; i++) {
            TextView item = text(context, games[i], 10, i == selected ? Color.WHITE : TEXT_BLUE, true);
            item.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            item.setSingleLine(true);
            item.setEllipsize(TextUtils.TruncateAt.END);
            item.setPadding(scaleDp(3f), 0, i == selected ? scaleDp(17f) : 0, 0);
            item.setBackground(roundRect(i == selected ? BLUE : 0xfff4f4f4, 2.67f, 0xff8a8a8a));
            // Falls back to mode 0 if games is longer than gameModes. applyGames always writes
            // both arrays with the same length.
            final int gameMode = i < gameModes.length ? gameModes[i] : MODE_QA_PAGE_001;
            item.setClickable(true);
            item.setOnClickListener(v -> {
                if (!qaPreview && gameMode == MODE_QA_PAGE_001) {
                    presentFragment(forGame(gameMode), true);
                } else {
                    switchMode(gameMode, POPUP_GAME);
                    submitYataiQuery(StringDecoder.decodeString("").intern());
                }
            });
            list.addView(item, LayoutHelper.createFrame(scaleDp(80.33f), scaleDp(19f),
                Gravity.LEFT | Gravity.TOP, scaleDp(4.33f), scaleDp(8f + i * 22.33f), 0f, 0f));
            if (i == selected) {
                View dot = new View(context);
                dot.setBackground(roundRect(0xffffffff, 6f, 0xff777777));
                list.addView(dot, LayoutHelper.createFrame(scaleDp(10.67f), scaleDp(10.67f),
                    Gravity.LEFT | Gravity.TOP, scaleDp(69.33f), scaleDp(i * 22.33f + 12.67f), 0f, 0f));
            }
        }
        addBottomPopupArrow(context, POPUP_GAME);
    }

    /**
     * Finds the game whose server mode equals the current mode. If the server's modes no longer
     * include it, the spec's game index is used, clamped to the games array. Example: with the
     * default modes, mode 3 gives index 3, and the bot-header mode always gives 0.
     */
    private int currentGameIndex() {
        if (mode == MODE_QA_PAGE_008) {
            return 0;
        }
        for (int i = 0; i < gameModes.length; i++) {
            if (gameModes[i] == mode) {
                return i;
            }
        }
        return Math.max(0, Math.min(spec().selectedGameIndex, Math.max(0, games.length - 1)));
    }

    /**
     * Draws the preview pointer triangle just above the bottom bar, at the x of the button that
     * owns the popup.
     */
    private void addBottomPopupArrow(Context context, int type) {
        if (type == POPUP_GAME) {
            addImage(root, context, R.drawable.im_aocai_triangle_blue, 15.33f, 13.33f,
                    35f, 723.67f, ImageView.ScaleType.FIT_XY);
            return;
        }
        if (type == POPUP_THIRD) {
            addImage(root, context, R.drawable.im_aocai_triangle_blue, 15.33f, 13.33f,
                    221.67f, 723.67f, ImageView.ScaleType.FIT_XY);
        } else if (type == POPUP_MORE) {
            addImage(root, context, R.drawable.im_aocai_triangle_blue, 15.33f, 13.33f,
                    315.67f, 723.67f, ImageView.ScaleType.FIT_XY);
        }
    }

    private void buildBottomBar(Context context) {
        String activeMark = StringDecoder.decodeString("").intern();
        String idleMark = StringDecoder.decodeString("").intern();
        // The live bar gets three captions with parallel active and arrow flags: the game name
        // with an arrow, the auto caption reflecting the conversation's state, and the third
        // caption with any popup marks removed.
        if (!qaPreview) {
            String game = currentGameIndex() < games.length
                    ? games[currentGameIndex()] : StringDecoder.decodeString("").intern();
            boolean auto = conversation != null && conversation.isAutoEnabled(currentGameKey());
            boolean hasThird = hasThirdPopup(spec());
            String third = thirdBottomLabel(spec())
                    .replace(activeMark, "")
                    .replace(idleMark, "");
            GatYataiAssistantBottomBar bottomBar = new GatYataiAssistantBottomBar(context,
                    scaleFactor, new String[]{
                        game,
                        auto ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(),
                        third
                    }, new boolean[]{activeBottomPopup == POPUP_GAME, auto, activeBottomPopup == POPUP_THIRD},
                    new boolean[]{true, false, hasThird}, new Runnable[]{
                        () -> openBottomPopup(POPUP_GAME),
                        () -> {
                            // The auto button closes popups and submits a fixed action.
                            // submitYataiQuery recognizes that action and toggles the
                            // conversation's auto mode instead of making a network call.
                            closeActivePopupOnly();
                            formulaExpanded = false;
                            rebuild(context);
                            submitYataiQuery(StringDecoder.decodeString("").intern());
                        },
                        () -> {
                            // Games without a third popup submit a fixed query straight away
                            // instead of opening a menu.
                            if (hasThird) {
                                openBottomPopup(POPUP_THIRD);
                            } else {
                                closeActivePopupOnly();
                                submitYataiQuery(StringDecoder.decodeString("").intern());
                            }
                        }
                    }, currentGameKey());
            // The bar is anchored to the bottom and is 229 source units tall.
            // addConversationContent reserves the same height as its bottom margin.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, sourcePx(229f), Gravity.BOTTOM | Gravity.LEFT);
            root.addView(bottomBar, params);
            return;
        }
        FrameLayout bottom = new FrameLayout(context);
        bottom.setBackgroundColor(0xffe8f7ff);
        addView(root, bottom, DESIGN_WIDTH_DP, BOTTOM_HEIGHT_DP, 0f, BOTTOM_TOP_DP);
        View divider = new View(context);
        divider.setBackgroundColor(0xff7f7f7f);
        bottom.addView(divider, LayoutHelper.createFrame(-1, 1, Gravity.TOP));
        // The preview bot-header page has fixed buttons. The second one leaves for mode 0 before
        // submitting, and the third shows the chosen third-menu item plus an open or idle mark.
        if (mode == MODE_QA_PAGE_008) {
            Runnable openGame = () -> openBottomPopup(POPUP_GAME);
            addBottomButton(context, StringDecoder.decodeString("").intern(),
                    3.67f, true, 11f, openGame);
            Runnable submitGenius = () -> {
                switchMode(MODE_QA_PAGE_001, POPUP_NONE);
                submitYataiQuery(StringDecoder.decodeString("").intern());
            };
            addBottomButton(context, StringDecoder.decodeString("").intern(), 96.67f,
                    true, 16f, submitGenius);
            String third = TextUtils.isEmpty(selectedThirdMenuLabel) ? StringDecoder.decodeString("").intern() : selectedThirdMenuLabel;
            addBottomButton(context, third + (activeBottomPopup != POPUP_THIRD ? idleMark : activeMark), 189.67f,
                    false, 16f, () -> openBottomPopup(POPUP_THIRD));
            Runnable openMore = () -> openBottomPopup(POPUP_MORE);
            addBottomButton(context, StringDecoder.decodeString("").intern(), 282.67f,
                    false, 16f, openMore);
            return;
        }

        // The other preview modes take their colors and fallback captions from the spec. The game
        // caption comes from the games table while the index is in range, and otherwise from the
        // spec caption with its marks removed.
        StateSpec spec = spec();
        int currentGame = currentGameIndex();
        String currentGameLabel = currentGame < games.length ? games[currentGame] :
            stripPopupMark(spec.bottomGame);
        addBottomButton(context, popupLabel(currentGameLabel,
                activeBottomPopup == POPUP_GAME, true),
                3.67f, spec.firstBlue, 10.7f, () -> openBottomPopup(POPUP_GAME));
        addBottomButton(context, gameLabel(gameAutoLabels, currentGame, spec.bottomAuto),
                96.67f, spec.secondBlue, 16f, () -> {
                    closeActivePopupOnly();
                    submitYataiQuery(StringDecoder.decodeString("").intern());
                });
        addBottomButton(context, thirdBottomLabel(spec), 189.67f, spec.thirdBlue,
                16f, () -> {
                    if (hasThirdPopup(spec)) {
                        openBottomPopup(POPUP_THIRD);
                    } else {
                        closeActivePopupOnly();
                        submitYataiQuery(StringDecoder.decodeString("").intern());
                    }
                });
        addBottomButton(context, moreBottomLabel(spec), 282.67f, spec.fourthBlue,
                16f, () -> {
                    if (hasMorePopup(spec)) {
                        openBottomPopup(POPUP_MORE);
                    } else {
                        closeActivePopupOnly();
                        submitYataiQuery(StringDecoder.decodeString("").intern());
                    }
                });
    }

    /**
     * Every preview button is 81.33 × 33.33 dp at top 736.67, and only its left edge differs. The
     * blue flag picks the background art and flips the text to white.
     */
    private void addBottomButton(Context context, String text, float left, boolean blue,
                                 float size, Runnable handler) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(v -> handler.run());
        addView(root, button, 81.33f, 33.33f, left, 736.67f);
        button.addView(cutImage(context,
                blue ? R.drawable.im_aocai_button_blue_wide : R.drawable.im_aocai_button_gray_wide,
                ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView label = text(context, text, size, blue ? Color.WHITE : TEXT_BLUE, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        button.addView(label, LayoutHelper.createFrame(-1, -1, Gravity.CENTER));
    }

    /**
     * Leaving the bot-header page switches to mode 0 first, because that page has no popups of its
     * own. The requested popup toggles, and an unsupported type closes whatever is open. When the
     * mode was changed here, the play state is loaded after the rebuild, since the bot-header page
     * never loaded one.
     */
    private void openBottomPopup(int type) {
        formulaExpanded = false;
        boolean needLoadAfterQa = mode == MODE_QA_PAGE_008;
        if (needLoadAfterQa) {
            mode = MODE_QA_PAGE_001;
        }
        StateSpec spec = spec();
        if (type == POPUP_GAME || (type == POPUP_THIRD && hasThirdPopup(spec)) ||
                (type == POPUP_MORE && hasMorePopup(spec))) {
            activeBottomPopup = activeBottomPopup == type ? POPUP_NONE : type;
        } else {
            activeBottomPopup = POPUP_NONE;
        }
        if (root != null) {
            rebuild(root.getContext());
            if (needLoadAfterQa && mode != MODE_QA_PAGE_008) {
                loadYataiPlayState(root.getContext());
            }
        }
    }

    /**
     * In live mode only one game key has a third popup. Preview adds a second key.
     */
    private boolean hasThirdPopup(StateSpec spec) {
        String key = currentGameKey();
        return StringDecoder.decodeString("").intern().equals(key) ||
            (qaPreview && StringDecoder.decodeString("").intern().equals(key));
    }

    /**
     * Caption priority: a fixed caption for one live game, then the per-game caption, then the
     * spec caption. For games with a popup, a chosen third-menu item replaces that caption and the
     * open or idle mark is added.
     */
    private String thirdBottomLabel(StateSpec spec) {
        if (!qaPreview && StringDecoder.decodeString("").intern().equals(currentGameKey())) {
            return StringDecoder.decodeString("").intern();
        }
        String label = gameLabel(gameThirdLabels, currentGameIndex(), spec.bottomThird);
        if (hasThirdPopup(spec)) {
            String visible = TextUtils.isEmpty(selectedThirdMenuLabel) ? label : selectedThirdMenuLabel;
            return popupLabel(visible, activeBottomPopup == POPUP_THIRD, true);
        }
        return label;
    }

    private String moreBottomLabel(StateSpec spec) {
        if (!hasMorePopup(spec)) {
            return spec.bottomMore;
        }
        return popupLabel(gameLabel(gameMoreLabels, currentGameIndex(), spec.bottomMore),
                activeBottomPopup == POPUP_MORE, true);
    }

    private boolean hasMorePopup(StateSpec spec) {
        return true;
    }

    /**
     * Removes any existing mark before adding the open or idle mark, so running a caption through
     * this twice never doubles the mark.
     */
    private String popupLabel(String text, boolean active, boolean arrowLabel) {
        if (!arrowLabel) {
            return text;
        }
        return stripPopupMark(text) +
                (active ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
    }

    /**
     * Returns the entry at index only when it is in range and not empty, otherwise the fallback.
     */
    private String gameLabel(String[] list, int index, String fallback) {
        if (index >= 0 && index < list.length && !TextUtils.isEmpty(list[index])) {
            return list[index];
        }
        return fallback;
    }

    private String stripPopupMark(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return text.replace(StringDecoder.decodeString("").intern(), "")
                .replace(StringDecoder.decodeString("").intern(), "");
    }

    private ImageView addImage(FrameLayout layout, Context context, int drawable, float width,
                          float height, float left, float top, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, drawable, scaleType);
        addView(layout, imageView, width, height, left, top);
        return imageView;
    }

    /**
     * Positions a child in design dp from the top-left. Sizes and margins go through scaleDp, so
     * they are rounded to whole dp: for example 48.33 at scale 1.096 gives round(52.97) = 53.
     */
    private void addView(FrameLayout layout, View view, float width, float height,
                         float left, float top) {
        layout.addView(view, LayoutHelper.createFrame(scaleDp(width), scaleDp(height),
                Gravity.LEFT | Gravity.TOP, scaleDp(left), scaleDp(top), 0f, 0f));
    }

    private ImageView cutImage(Context context, int drawable, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(drawable);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    private TextView text(Context context, String value, float sp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleValue(sp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        }
        return textView;
    }

    /**
     * Negative inputs are only rounded and never scaled, so special sizes such as -1 for
     * match-parent keep their meaning.
     */
    private int scaleDp(float designDp) {
        return designDp < 0f ? Math.round(designDp) : Math.round(designDp * scaleFactor);
    }

    private float scaleValue(float value) {
        return value * scaleFactor;
    }

    /**
     * Converts scaled design dp to pixels, for corner radii and stroke widths.
     */
    private int px(float designDp) {
        return AndroidUtilities.dp(designDp * scaleFactor);
    }

    private void updateScaleFactor() {
        // Takes the screen width in dp, or 375 when the display size is not known yet. Example:
        // 1080 px at density 2.625 is about 411.4 dp, giving a scale of 1.097.
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0) {
            width = DESIGN_WIDTH_DP;
        }
        scaleFactor = width / DESIGN_WIDTH_DP;
    }

    private GradientDrawable roundRect(int fill, float radiusDp, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(px(radiusDp));
        // A stroke color of 0 means no border. Color.TRANSPARENT is also 0, so the retention panel
        // gets none.
        if (stroke != 0) {
            drawable.setStroke(px(1), stroke);
        }
        return drawable;
    }

    private GradientDrawable triangleUp(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(px(1));
        return drawable;
    }

    /**
     * Prefers the server key at the current game index. When that key is empty, the key is derived
     * from substrings of the game's name, and an index past the games array uses the last default
     * name. The chain ends in a default key, so the result is never null.
     */
    private String currentGameKey() {
        int parsedIndex = currentGameIndex();
        if (parsedIndex < gameKeys.length && !TextUtils.isEmpty(gameKeys[parsedIndex])) {
            return gameKeys[parsedIndex];
        }
        String name = parsedIndex < games.length ? games[parsedIndex] :
            DEFAULT_GAMES[Math.min(parsedIndex, DEFAULT_GAMES.length - 1)];
        if (name.contains(StringDecoder.decodeString("").intern())) {
            return StringDecoder.decodeString("").intern();
        }
        if (name.contains(StringDecoder.decodeString("").intern())) {
            return StringDecoder.decodeString("").intern();
        }
        if (name.contains(StringDecoder.decodeString("").intern())) {
            return StringDecoder.decodeString("").intern();
        }
        if (name.contains(StringDecoder.decodeString("").intern())) {
            return StringDecoder.decodeString("").intern();
        }
        if (name.contains(StringDecoder.decodeString("").intern())) {
            return StringDecoder.decodeString("").intern();
        }
        if (name.contains(StringDecoder.decodeString("").intern())) {
            return StringDecoder.decodeString("").intern();
        }
        return StringDecoder.decodeString("").intern();
    }

    /**
     * Returns an empty string on the bot-header page or when the index is outside the server keys.
     * saveYataiFormulaSelection refuses to send in either case.
     */
    private String currentCategoryKey() {
        if (mode == MODE_QA_PAGE_008) {
            return "";
        }
        return selectedCategoryIndex >= 0 && selectedCategoryIndex < serverCategoryKeys.length ?
            serverCategoryKeys[selectedCategoryIndex] : "";
    }

    private String currentFormulaId() {
        return selectedFormulaIndex >= 0 && selectedFormulaIndex < serverFormulaIds.length ?
            serverFormulaIds[selectedFormulaIndex] : "";
    }

    /**
     * Returns the selected category's caption with a fixed substring removed, clamping the index
     * into the labels. It falls back to the argument on the bot-header page or when no labels
     * exist.
     */
    private String currentFilterLabel(String fallback) {
        if (mode == MODE_QA_PAGE_008) {
            return fallback;
        }
        String[] labels = serverCategoryLabels.length > 0 ? serverCategoryLabels : spec().categories;
        if (labels.length == 0) {
            return fallback;
        }
        String selected = labels[Math.max(0, Math.min(selectedCategoryIndex, labels.length - 1))];
        return selected.replace(StringDecoder.decodeString("").intern(), "");
    }

    /**
     * Fixed layout table for one preview mode: fallback category captions with their dp lefts, the
     * clamped selected category, the game index, bottom-button captions and colors, bot-header
     * tops (-1 when absent), and the game drop-down anchor. showSmallMenus is derived as true for
     * game index 0 or 1.
     */
    private static final class StateSpec {
        final String[] categories;
        final float[] categoryLefts;
        final int selectedCategoryIndex;
        final int selectedGameIndex;
        final String bottomGame;
        final String bottomAuto;
        final String bottomThird;
        final String bottomMore;
        final boolean firstBlue;
        final boolean secondBlue;
        final boolean thirdBlue;
        final boolean fourthBlue;
        final float botHeaderNameTop;
        final float botHeaderAvatarTop;
        final float botHeaderBubbleTop;
        final float dropdownLeft;
        final float dropdownTop;
        final boolean showSmallMenus;

        StateSpec(String[] categories, float[] categoryLefts, int selectedCategoryIndex,
                  int selectedGameIndex, String bottomGame, String bottomAuto, String bottomThird,
                  String bottomMore, boolean firstBlue, boolean secondBlue, boolean thirdBlue,
                  boolean fourthBlue, float botHeaderNameTop, float botHeaderAvatarTop,
                  float botHeaderBubbleTop, float dropdownLeft, float dropdownTop) {
            this.categories = categories;
            this.categoryLefts = categoryLefts;
            this.selectedCategoryIndex = selectedCategoryIndex;
            this.selectedGameIndex = selectedGameIndex;
            this.bottomGame = bottomGame;
            this.bottomAuto = bottomAuto;
            this.bottomThird = bottomThird;
            this.bottomMore = bottomMore;
            this.firstBlue = firstBlue;
            this.secondBlue = secondBlue;
            this.thirdBlue = thirdBlue;
            this.fourthBlue = fourthBlue;
            this.botHeaderNameTop = botHeaderNameTop;
            this.botHeaderAvatarTop = botHeaderAvatarTop;
            this.botHeaderBubbleTop = botHeaderBubbleTop;
            this.dropdownLeft = dropdownLeft;
            this.dropdownTop = dropdownTop;
            this.showSmallMenus = selectedGameIndex <= 1;
        }
    }

    /**
     * Rebuilds the fragment for the account's saved game key. A key that is not found maps to mode
     * 0 and so to the other fragment class.
     */
    public static BaseFragment forSavedGame() {
        return forGame(modeForGame(GatYataiSelectionState.getSelectedGame(UserConfig.selectedAccount)));
    }

    /**
     * Saves the chosen game's key for the selected account before building, as a side effect.
     * Values outside the range are clamped, so forGame(9) acts as 6. Game 0 is handed to a
     * different fragment class, and every other value gives a new instance of this class in that
     * mode.
     */
    public static BaseFragment forGame(int gameMode) {
        int value = Math.max(0, Math.min(6, gameMode));
        int account = UserConfig.selectedAccount;
        GatYataiSelectionState.selectGame(account,
            UserConfig.getInstance(account).getClientUserId(), DEFAULT_GAME_KEYS[value]);
        if (value == 0) {
            return new GatAocaiAssistantActivity()
                    .setAssistantVariant(StringDecoder.decodeString("").intern());
        }
        GatYataiAssistantActivity activity = new GatYataiAssistantActivity();
        activity.mode = Math.max(1, Math.min(6, value));
        return activity;
    }

    private static int modeForGame(String gameKey) {
        for (int i = 0; i < DEFAULT_GAME_KEYS.length; i++) {
            if (DEFAULT_GAME_KEYS[i].equals(gameKey)) {
                return i;
            }
        }
        return 0;
    }

    private void loadYataiHome(Context context) {
        // Only one home load runs at a time. Taking a snapshot of the selection generation means
        // that if the user picks a category before the home and state replies arrive, the state
        // reply does not replace that choice with server defaults.
        if (qaPreview || loadingHome || !selectionCurrent()) {
            return;
        }
        loadingHome = true;
        int homeGeneration = formulaSelectionGeneration;
        protocolRepository.getYataiAssistantHome((ok, message, object) -> {
            // The busy flag is cleared before the owner check, so the selector never stays locked
            // by a reply that is otherwise ignored.
            loadingHome = false;
            if (!selectionCurrent()) {
                return;
            }
            if (ok && object != null) {
                applyYataiHome(object);
                if (root != null) {
                    rebuild(context);
                }
                loadYataiPlayState(context, homeGeneration);
            } else if (!TextUtils.isEmpty(message)) {
                showModal(StringDecoder.decodeString("").intern(),
                        GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
            }
        });
    }

    private void applyYataiHome(JSONObject object) {
        // Sends the idle-reset seconds to the selection state, using 14400 (four hours) when the
        // field is missing. The text fields change only when the reply has non-empty values.
        GatYataiSelectionState.updateIdleResetSeconds(currentAccount, selectionUserId,
            object.optLong(StringDecoder.decodeString("").intern(), 14400L));
        topTitle = optText(object, StringDecoder.decodeString("").intern(), topTitle);
        statusText = optText(object, StringDecoder.decodeString("").intern(),
                statusText);
        assistantName = optText(object, StringDecoder.decodeString("").intern(),
                assistantName);
        badgeText = optText(object, StringDecoder.decodeString("").intern(),
            badgeText);
        if (conversation != null) {
            conversation.setIdentity(assistantName, badgeText);
        }
        downloadUrl = optText(object, StringDecoder.decodeString("").intern(),
                downloadUrl);
        applyLatestResult(object);
        applyGames(object.optJSONArray(StringDecoder.decodeString("").intern()));
    }

    private void loadYataiPlayState(Context context) {
        loadYataiPlayState(context, formulaSelectionGeneration);
    }

    /**
     * Skipped in preview and on the bot-header page. Both counters are incremented, so any pending
     * state or query reply is discarded, and the old result is cleared and the view redrawn so
     * only loading text shows. A reply counts only if it is the newest and the game has not
     * changed meanwhile.
     */
    private void loadYataiPlayState(Context context, int homeGeneration) {
        if (qaPreview || mode == MODE_QA_PAGE_008 || !selectionCurrent()) {
            return;
        }
        int generation = ++stateRequestGeneration;
        ++queryRequestGeneration;
        loadingQuery = false;
        String requestedGame = currentGameKey();
        latestResultTitle = "";
        latestResultText = "";
        latestResultSource = "";
        loadingState = true;
        if (root != null) {
            rebuild(context);
        }
        protocolRepository.getYataiPlayState(currentGameKey(), mode, (ok, message, object) -> {
            if (!selectionCurrent() || generation != stateRequestGeneration ||
                !requestedGame.equals(currentGameKey())) {
                return;
            }
            loadingState = false;
            if (ok && object != null) {
                // Server default selections are applied only when no tab, formula or value-type
                // click has happened since the snapshot was taken.
                applyYataiPlayState(object, homeGeneration == formulaSelectionGeneration);
            } else if (!TextUtils.isEmpty(message)) {
                showModal(StringDecoder.decodeString("").intern(),
                        GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
            }
            if (root != null) {
                rebuild(context);
            }
        });
    }

    /**
     * Replaces the texts, game tables, categories and formulas, then clamps the selections. With
     * empty server tables the clamp gives max(0, min(i, −1)) = 0, so the indexes never go
     * negative.
     */
    private void applyYataiPlayState(JSONObject object, boolean allowFormulaDefaults) {
        topTitle = optText(object, StringDecoder.decodeString("").intern(), topTitle);
        statusText = optText(object, StringDecoder.decodeString("").intern(),
                statusText);
        assistantName = optText(object, StringDecoder.decodeString("").intern(),
                assistantName);
        badgeText = optText(object, StringDecoder.decodeString("").intern(),
            badgeText);
        if (conversation != null) {
            conversation.setIdentity(assistantName, badgeText);
        }
        downloadUrl = optText(object, StringDecoder.decodeString("").intern(),
                downloadUrl);
        applyGames(object.optJSONArray(StringDecoder.decodeString("").intern()));
        applyCategories(object.optJSONArray(StringDecoder.decodeString("").intern()));
        applyFormulas(object.optJSONArray(StringDecoder.decodeString("").intern()));
        if (allowFormulaDefaults) {
            selectedCategoryIndex = object.optInt(StringDecoder.decodeString("").intern(), 0);
            selectedFormulaIndex = object.optInt(StringDecoder.decodeString("").intern(), 0);
            String valueType = object.optString(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            // Maps the server value type to index 1, 2 or 0. The same three positions select the
            // string sent by saveYataiFormulaSelection.
            selectedValueTypeIndex = StringDecoder.decodeString("").intern().equals(valueType) ? 1 :
                StringDecoder.decodeString("").intern().equals(valueType) ? 2 : 0;
        }
        selectedCategoryIndex = Math.max(0, Math.min(selectedCategoryIndex,
                serverCategoryKeys.length - 1));
        selectedFormulaIndex = Math.max(0, Math.min(selectedFormulaIndex,
                serverFormulaIds.length - 1));
        applyLatestResult(object);
    }

    private void applyGames(JSONArray values) {
        // A missing or empty array keeps the current tables. Otherwise at most seven entries are
        // read. Missing fields fall back to the default name, the previous key or built-in
        // captions, and a missing mode defaults to the entry's position. The six arrays are
        // swapped together so their lengths stay equal.
        if (values == null || values.length() <= 0) {
            return;
        }
        int total = Math.min(values.length(), DEFAULT_GAMES.length);
        String[] nextGames = new String[total];
        String[] nextKeys = new String[total];
        int[] nextModes = new int[total];
        String[] nextAutoLabels = new String[total];
        String[] nextThirdLabels = new String[total];
        String[] nextMoreLabels = new String[total];
        for (int i = 0; i < total; i++) {
            JSONObject object = values.optJSONObject(i);
            nextGames[i] = object != null ?
                optText(object, StringDecoder.decodeString("").intern(), DEFAULT_GAMES[i]) : DEFAULT_GAMES[i];
            nextKeys[i] = object != null ? optText(object,
                StringDecoder.decodeString("").intern(), gameKeys[Math.min(i, gameKeys.length - 1)]) : gameKeys[Math.min(i, gameKeys.length - 1)];
            nextModes[i] = object != null ? object.optInt(StringDecoder.decodeString("").intern(), i) : i;
            String autoLabel = StringDecoder.decodeString("").intern();
            nextAutoLabels[i] = object != null ?
                optText(object, StringDecoder.decodeString("").intern(), autoLabel) : autoLabel;
            nextThirdLabels[i] = object != null ? optText(object,
                StringDecoder.decodeString("").intern(), "") : "";
            String moreLabel = StringDecoder.decodeString("").intern();
            nextMoreLabels[i] = object != null ? optText(object,
                StringDecoder.decodeString("").intern(), moreLabel) : moreLabel;
        }
        games = nextGames;
        gameKeys = nextKeys;
        gameModes = nextModes;
        gameAutoLabels = nextAutoLabels;
        gameThirdLabels = nextThirdLabels;
        gameMoreLabels = nextMoreLabels;
    }

    /**
     * The server list replaces the categories completely. An empty or missing list clears them,
     * which makes the strip fall back to the spec captions.
     */
    private void applyCategories(JSONArray values) {
        if (values == null || values.length() == 0) {
            serverCategoryKeys = new String[0];
            serverCategoryLabels = new String[0];
            return;
        }
        serverCategoryKeys = new String[values.length()];
        serverCategoryLabels = new String[values.length()];
        for (int i = 0; i < values.length(); i++) {
            JSONObject object = values.optJSONObject(i);
            serverCategoryKeys[i] = object != null ?
                optText(object, StringDecoder.decodeString("").intern(), "") : "";
            serverCategoryLabels[i] = object != null ?
                optText(object, StringDecoder.decodeString("").intern(), "") : "";
        }
    }

    /**
     * Untitled formulas get a fixed prefix plus their 1-based position. For example, an untitled
     * third entry ends in "3". A missing id becomes empty, which blocks saving it.
     */
    private void applyFormulas(JSONArray values) {
        if (values == null || values.length() == 0) {
            serverFormulaIds = new String[0];
            serverFormulaTitles = new String[0];
            return;
        }
        serverFormulaIds = new String[values.length()];
        serverFormulaTitles = new String[values.length()];
        for (int i = 0; i < values.length(); i++) {
            JSONObject object = values.optJSONObject(i);
            serverFormulaIds[i] = object != null ?
                optText(object, StringDecoder.decodeString("").intern(), "") : "";
            String titlePrefix = StringDecoder.decodeString("").intern();
            serverFormulaTitles[i] = object != null ? optText(object,
                StringDecoder.decodeString("").intern(), titlePrefix + (i + 1)) : titlePrefix + (i + 1);
        }
    }

    /**
     * Uses the single result object if present, otherwise the first element of a result array.
     * With neither, all three fields are cleared. When a result exists, fields it leaves empty
     * keep their previous values.
     */
    private void applyLatestResult(JSONObject object) {
        if (object == null) {
            return;
        }
        JSONObject result = object.optJSONObject(StringDecoder.decodeString("").intern());
        if (result == null) {
            JSONArray recent = object.optJSONArray(StringDecoder.decodeString("").intern());
            if (recent != null && recent.length() > 0) {
                result = recent.optJSONObject(0);
            }
        }
        if (result == null) {
            latestResultTitle = "";
            latestResultText = "";
            latestResultSource = "";
            return;
        }
        latestResultTitle = optText(result, StringDecoder.decodeString("").intern(),
                latestResultTitle);
        latestResultText = optText(result, StringDecoder.decodeString("").intern(),
                latestResultText);
        latestResultSource = optText(result, StringDecoder.decodeString("").intern(),
                latestResultSource);
    }

    /**
     * Actions are checked in order: the owner check, then the auto toggle, then a pass-through
     * action or the history toggle, then the preset actions that go through the conversation.
     * Anything else becomes a network query, but only in live mode and only when no query is
     * already running.
     */
    private void submitYataiQuery(String actionText) {
        if (!qaPreview && !selectionCurrent()) {
            return;
        }
        if (!qaPreview && conversation != null && StringDecoder.decodeString("").intern().equals(actionText)) {
            conversation.toggleAuto(currentGameKey());
            return;
        }
        if (!qaPreview && conversation != null) {
            boolean passThrough = StringDecoder.decodeString("").intern().equals(actionText);
            String historyAction = StringDecoder.decodeString("").intern();
            if (passThrough || historyAction.equals(actionText)) {
                if (historyAction.equals(actionText)) {
                    historySelected = !historySelected;
                    formulaExpanded = false;
                    closeActivePopupOnly();
                    rebuild(root.getContext());
                } else {
                    conversation.send(actionText, currentGameKey(), "");
                }
                return;
            }
        }
        if (!qaPreview && conversation != null) {
            String firstPreset = StringDecoder.decodeString("").intern();
            boolean isFirstPreset = firstPreset.equals(actionText);
            String secondPreset = StringDecoder.decodeString("").intern();
            if (isFirstPreset || secondPreset.equals(actionText) ||
                    StringDecoder.decodeString("").intern().equals(actionText)) {
                // The first preset always sends one fixed action. The second preset sends another,
                // as do two game keys. Two other game keys, and every remaining case, are mapped
                // to further fixed actions. The mapped action is sent through the conversation
                // after popups and the formula list are closed.
                String sendAction = firstPreset.equals(actionText)
                        ? StringDecoder.decodeString("").intern()
                        : secondPreset.equals(actionText)
                                || StringDecoder.decodeString("").intern().equals(currentGameKey())
                                || StringDecoder.decodeString("").intern().equals(currentGameKey())
                        ? StringDecoder.decodeString("").intern()
                        : StringDecoder.decodeString("").intern().equals(currentGameKey())
                                || StringDecoder.decodeString("").intern().equals(currentGameKey())
                        ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
                activeBottomPopup = POPUP_NONE;
                formulaExpanded = false;
                conversation.send(sendAction, currentGameKey(), "");
                rebuild(root.getContext());
                return;
            }
        }
        if (qaPreview || loadingQuery) {
            return;
        }
        // The generation and game key are saved so that a reply is dropped if a newer query, state
        // load or save has started, or if the game has changed.
        int generation = ++queryRequestGeneration;
        String requestedGame = currentGameKey();
        loadingQuery = true;
        if (root != null) {
            rebuild(root.getContext());
        }
        protocolRepository.submitYataiQuery(currentGameKey(), actionText,
                currentFilterLabel(actionText), mode, (ok, message, object) -> {
                    if (!selectionCurrent() || generation != queryRequestGeneration ||
                        !requestedGame.equals(currentGameKey())) {
                        return;
                    }
                    loadingQuery = false;
                    // A successful reply updates the result and download link and redraws. Two
                    // fixed actions then either open the link or show the result text in a dialog.
                    // Failures redraw to clear the loading caption and show the server message if
                    // there is one.
                    if (ok && object != null) {
                        applyLatestResult(object);
                        downloadUrl = optText(object, StringDecoder.decodeString("").intern(),
                                downloadUrl);
                        if (root != null) {
                            rebuild(root.getContext());
                        }
                        if (StringDecoder.decodeString("").intern().equals(actionText)) {
                            openDownloadUrl();
                        } else if (StringDecoder.decodeString("").intern().equals(actionText) &&
                                !TextUtils.isEmpty(latestResultText)) {
                            showModal(StringDecoder.decodeString("").intern(), latestResultText);
                        }
                        return;
                    }
                    if (root != null) {
                        rebuild(root.getContext());
                    }
                    if (!TextUtils.isEmpty(message)) {
                        showModal(StringDecoder.decodeString("").intern(),
                            GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
                    }
                });
    }

    /**
     * Incremented on every category, formula or value-type click. Pending loads compare it with
     * their snapshot to decide whether server defaults may replace the user's choice.
     */
    private int formulaSelectionGeneration;

    private void saveYataiFormulaSelection(String selectedCategory) {
        // Sends only in live mode, outside the bot-header page, when nothing else is loading or
        // saving, and when both a category key and a formula id resolve.
        if (qaPreview || !selectionCurrent() || mode == MODE_QA_PAGE_008 ||
                loadingHome || loadingState || formulaSaving ||
                TextUtils.isEmpty(currentCategoryKey()) ||
                 TextUtils.isEmpty(currentFormulaId())) {
            return;
        }
        // Incrementing the state generation discards any pending play-state reply, and the query
        // generation is incremented too. This save's own reply replaces the state only if it is
        // still the newest request.
        int generation = ++stateRequestGeneration;
        int selectionGeneration = formulaSelectionGeneration;
        ++queryRequestGeneration;
        loadingQuery = false;
        String requestedGame = currentGameKey();
        formulaSaving = true;
        if (root != null) {
            rebuild(root.getContext());
        }
        protocolRepository.saveYataiFormulaSelection(currentGameKey(), currentCategoryKey(),
            currentFilterLabel(selectedCategory), currentFormulaId(), mode,
                new String[]{
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern()
                }[selectedValueTypeIndex], (ok, message, object) -> {
                    if (!selectionCurrent()) {
                        return;
                    }
                    // Cleared for every reply from the current owner, even one that is stale, so
                    // the selector never stays locked.
                    formulaSaving = false;
                    if (ok && object != null) {
                        if (generation == stateRequestGeneration &&
                            requestedGame.equals(currentGameKey())) {
                            applyYataiPlayState(object,
                                    selectionGeneration == formulaSelectionGeneration);
                        }
                        // For one fixed category argument, a sub-object of the reply is passed to
                        // the conversation together with the game that was requested.
                        if (StringDecoder.decodeString("").intern().equals(selectedCategory)) {
                            if (conversation != null) {
                                conversation.sendFormula(
                                    object.optJSONObject(StringDecoder.decodeString("").intern()),
                                        requestedGame);
                            }
                        }
                    } else {
                        String value = TextUtils.isEmpty(message)
                                ? StringDecoder.decodeString("").intern()
                                : GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern());
                        showModal(StringDecoder.decodeString("").intern(), value);
                    }
                    if (root != null) {
                        rebuild(root.getContext());
                    }
                });
    }

    /**
     * Accepts only two fixed URI schemes, compared without regard to case. A link without a
     * scheme, with another scheme or that cannot be parsed shows a dialog instead, and so does a
     * failure to start the view activity.
     */
    private void openDownloadUrl() {
        if (getParentActivity() == null) {
            return;
        }
        Uri uri = null;
        try {
            uri = Uri.parse(downloadUrl);
        } catch (Exception ignored) {
        }
        String title = StringDecoder.decodeString("").intern();
        if (uri == null || uri.getScheme() == null ||
            (!StringDecoder.decodeString("").intern().equalsIgnoreCase(uri.getScheme()) &&
             !StringDecoder.decodeString("").intern().equalsIgnoreCase(uri.getScheme()))) {
            showModal(title,
                StringDecoder.decodeString("").intern());
            return;
        }
        try {
            getParentActivity().startActivity(new Intent(StringDecoder.decodeString("").intern(), uri));
        } catch (Exception e) {
            showModal(title,
                StringDecoder.decodeString("").intern());
        }
    }

    /**
     * Does nothing while the fragment has no parent activity, so replies arriving while detached
     * show no dialog.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) {
            return;
        }
        new AlertDialog.Builder(getParentActivity())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(StringDecoder.decodeString("").intern(), null)
            .show();
    }

    /**
     * Missing and empty values are both treated as absent and give the fallback.
     */
    private String optText(JSONObject object, String key, String fallback) {
        if (object == null) {
            return fallback;
        }
        String value = object.optString(key, "");
        return !TextUtils.isEmpty(value) ? value : fallback;
    }

    private void switchMode(int nextMode) {
        switchMode(nextMode, POPUP_GAME);
    }

    /**
     * Dismisses overlays, closes history and the retention menu, and clamps the mode to 0..7. It
     * then saves the selected game (except on the bot-header page) and refilters the conversation.
     * Server tables and selections are cleared so the previous game's categories never show, and
     * the state is then reloaded.
     */
    private void switchMode(int nextMode, int bottomPopup) {
        if (!qaPreview && !selectionCurrent()) {
            return;
        }
        if (conversation != null) {
            conversation.dismissMediaOverlay();
        }
        retentionMenuOpen = false;
        historySelected = false;
        mode = Math.max(0, Math.min(7, nextMode));
        if (!qaPreview && mode != MODE_QA_PAGE_008) {
            GatYataiSelectionState.selectGame(currentAccount, selectionUserId,
                currentGameKey());
        }
        if (conversation != null) {
            conversation.setGameFilter(currentGameKey());
        }
        serverCategoryKeys = new String[0];
        serverCategoryLabels = new String[0];
        serverFormulaIds = new String[0];
        serverFormulaTitles = new String[0];
        selectedValueTypeIndex = 0;
        selectedFormulaIndex = 0;
        selectedCategoryIndex = 0;
        formulaExpanded = false;
        activeBottomPopup = mode == MODE_QA_PAGE_008 ? POPUP_NONE : bottomPopup;
        if (root != null) {
            rebuild(root.getContext());
        }
        if (mode != MODE_QA_PAGE_008 && root != null) {
            loadYataiPlayState(root.getContext());
        }
    }

    /**
     * Switches this instance to the fixed preview layout, with the game popup open except on the
     * bot-header page. It has to be called before createView, because createView decides from
     * qaPreview whether to create the conversation and start loading.
     */
    public GatYataiAssistantActivity setInitialStateForQa(int previewMode) {
        qaPreview = true;
        mode = Math.max(0, Math.min(7, previewMode));
        activeBottomPopup = mode == MODE_QA_PAGE_008 ? POPUP_NONE : POPUP_GAME;
        if (root != null) {
            rebuild(root.getContext());
        }
        return this;
    }

    /**
     * Returns without rebuilding when neither a popup nor the formula list is open.
     */
    private void closeActivePopup() {
        if (activeBottomPopup == POPUP_NONE && !formulaExpanded) {
            return;
        }
        formulaExpanded = false;
        closeActivePopupOnly();
        if (root != null) {
            rebuild(root.getContext());
        }
    }

    /**
     * Changes only the field. Callers rebuild themselves, often after changing other fields as
     * well.
     */
    private void closeActivePopupOnly() {
        activeBottomPopup = POPUP_NONE;
    }

    /**
     * A new spec is built on each call from the current mode. The default branch serves modes 006,
     * 007 and the bot-header mode, and the last two share the three-category table.
     */
    private StateSpec spec() {
        switch (mode) {
            case MODE_QA_PAGE_001:
                return new StateSpec(new String[]{
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern()
                }, new float[]{22.67f, 61.67f, 101.33f, 141f, 179.33f, 219f, 259.33f, 296f, 335.67f},
                        selectedCategoryFor(9), 0, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                        StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                        true, true, true, false, 276.33f, 291f, 302.67f, 4f, 552.67f);
            case MODE_QA_PAGE_002:
                return new StateSpec(new String[]{
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern()
                }, new float[]{41.33f, 98f, 154.67f, 211.67f, 268.33f, 325f},
                        selectedCategoryFor(6), 1, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                        StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                        true, true, true, false, 284.33f, 286.67f, 310.33f, 2.67f, 552.67f);
            case MODE_QA_PAGE_003:
                return new StateSpec(new String[]{
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern()
                }, new float[]{11.33f, 48f, 84.67f, 121.67f, 158.33f, 195f, 231.67f, 268.67f, 305.33f, 342f},
                        selectedCategoryFor(10), 2, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                        StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                        true, true, false, false, 285.33f, 288f, 311.67f, 5f, 554.33f);
            case MODE_QA_PAGE_004:
                return new StateSpec(new String[]{
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern()
                }, new float[]{10f, 46.67f, 83.33f, 120.33f, 157f, 193.67f, 230.33f, 267.33f, 304f, 340.67f},
                        selectedCategoryFor(10), 3, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                        StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                        true, true, false, false, -1f, -1f, -1f, 5f, 554.33f);
            case MODE_QA_PAGE_005:
                return new StateSpec(new String[]{
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern()
                }, new float[]{58f, 138f, 218f, 298f}, selectedCategoryFor(4),
                        4, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                        StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                        true, true, false, false, -1f, -1f, -1f, 5f, 554.33f);
            default: {
                // The remaining layouts share their last three categories.
                String lastCategory = StringDecoder.decodeString("").intern();
                String middleCategory = StringDecoder.decodeString("").intern();
                String firstCategory = StringDecoder.decodeString("").intern();
                if (mode == MODE_QA_PAGE_006) {
                    return new StateSpec(new String[]{
                        StringDecoder.decodeString("").intern(),
                        StringDecoder.decodeString("").intern(),
                        firstCategory,
                        middleCategory,
                        lastCategory
                    }, new float[]{68f, 125f, 182f, 239f, 296f}, selectedCategoryFor(5),
                            5, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                            true, true, false, false, -1f, -1f, -1f, 5f, 554.33f);
                }
                return new StateSpec(new String[]{
                    firstCategory,
                    middleCategory,
                    lastCategory
                }, new float[]{75f, 184f, 293f}, selectedCategoryFor(3),
                        6, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                        StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
                        true, true, false, false, -1f, -1f, -1f, 5f, 554.33f);
            }
        }
    }

    /**
     * Clamps the category index into 0..count−1. For example, index 7 with count 5 gives 4, and
     * any count of 0 or less gives 0.
     */
    private int selectedCategoryFor(int count) {
        return Math.max(0, Math.min(selectedCategoryIndex, Math.max(0, count - 1)));
    }

    @Override
    public void onFragmentDestroy() {
        // Besides setting destroyed, the three counters are incremented so that every pending
        // reply also fails its generation check.
        destroyed = true;
        if (conversation != null) {
            conversation.destroy();
        }
        ++stateRequestGeneration;
        ++queryRequestGeneration;
        ++retentionRequestGeneration;
        super.onFragmentDestroy();
    }

    @Override
    public boolean onBackPressed(boolean need) {
        // Back presses are handled layer by layer: media overlay, message selection, history,
        // retention menu, then open popups. A false return means this screen handled it, and the
        // need flag decides whether it acts or only reports.
        if (conversation != null && conversation.hasMediaOverlay()) {
            if (need) {
                conversation.dismissMediaOverlay();
            }
            return false;
        }
        if (conversation != null && conversation.isSelectingMessages()) {
            if (need) {
                conversation.cancelMessageSelection();
            }
            return false;
        }
        if (historySelected) {
            if (need && root != null) {
                historySelected = false;
                rebuild(root.getContext());
            }
            return false;
        }
        if (retentionMenuOpen) {
            if (need && root != null) {
                retentionMenuOpen = false;
                rebuild(root.getContext());
            }
            return false;
        }
        if (!formulaExpanded && activeBottomPopup == POPUP_NONE) {
            return super.onBackPressed(need);
        }
        if (need) {
            closeActivePopup();
        }
        return false;
    }

    @Override
    public void onPause() {
        if (conversation != null) {
            conversation.setResumed(false);
        }
        super.onPause();
        // The retention menu is closed whenever the screen pauses, so it never reappears on
        // resume.
        if (retentionMenuOpen) {
            retentionMenuOpen = false;
            if (root != null) {
                rebuild(root.getContext());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (conversation != null) {
            conversation.setResumed(true);
        }
        // On resume, redraws if the appearance settings changed and reloads the retention value.
        // It then follows a game selected elsewhere: the game that belongs to the other fragment
        // is presented in a posted task that checks the selection again first, and any other game
        // switches mode here with no popup open.
        if (!qaPreview && selectionCurrent()) {
            if (root != null && appliedAppearanceRevision !=
                    GatChatAppearanceSettings.getRevision(currentAccount)) {
                rebuild(root.getContext());
            }
            loadAssistantRetention(false);
            String selectedGame = GatYataiSelectionState.getSelectedGame(currentAccount);
            if (selectedGame.equals(currentGameKey())) {
                return;
            }
            if (StringDecoder.decodeString("").intern().equals(selectedGame)) {
                AndroidUtilities.runOnUIThread(() -> {
                    if (selectionCurrent() && StringDecoder.decodeString("").intern().equals(
                            GatYataiSelectionState.getSelectedGame(currentAccount))) {
                        presentFragment(forSavedGame(), true);
                    }
                });
            } else {
                switchMode(modeForGame(selectedGame), POPUP_NONE);
            }
        }
    }

    /**
     * retentionSeconds is -1 until a valid value has loaded. Loading and saving block each other
     * and block menu row taps. historySelected shows the history view in place of the
     * conversation.
     */
    private boolean retentionMenuOpen;
    private boolean retentionLoading;
    private boolean retentionSaving;
    private boolean historySelected;
    private int retentionRequestGeneration;
    private long retentionSeconds = -1L;

    /**
     * Preset lengths in seconds: a week is 604800, 30 days is 2592000 and 90 days is 7776000. The
     * header badge text is chosen by comparing the stored value with each of these.
     */
    private static final long SECONDS_WEEK = 7 * 24 * 60 * 60L;
    private static final long SECONDS_MONTH = 30 * 24 * 60 * 60L;
    private static final long SECONDS_QUARTER = 90 * 24 * 60 * 60L;

    /**
     * Skipped while a load or save is running. A reply is applied only when a status field equals
     * a fixed value and the seconds value is zero or more. Errors appear only when showErrors is
     * true, which is the case when the menu is opened.
     */
    private void loadAssistantRetention(boolean showErrors) {
        if (qaPreview || !selectionCurrent() || retentionLoading || retentionSaving) {
            return;
        }
        final int generation = ++retentionRequestGeneration;
        retentionLoading = true;
        protocolRepository.getAssistantRetention(
                StringDecoder.decodeString("").intern(), (ok, message, object) -> {
            if (!selectionCurrent() || generation != retentionRequestGeneration) {
                return;
            }
            retentionLoading = false;
            long seconds = object == null ? -1L :
                    object.optLong(StringDecoder.decodeString("").intern(), -1L);
            if (ok && object != null && StringDecoder.decodeString("").intern().equals(
                    object.optString(StringDecoder.decodeString("").intern())) && seconds >= 0L) {
                retentionSeconds = seconds;
                if (root != null) {
                    rebuild(root.getContext());
                }
            } else if (showErrors) {
                showModal(StringDecoder.decodeString("").intern(), TextUtils.isEmpty(message)
                        ? StringDecoder.decodeString("").intern()
                        : GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
            }
        });
    }

    /**
     * Closes other popups and the formula list before showing the menu, then fetches the current
     * value with error dialogs enabled.
     */
    private void openRetentionMenu() {
        if (!selectionCurrent() || retentionSaving || root == null) {
            return;
        }
        retentionMenuOpen = true;
        formulaExpanded = false;
        closeActivePopupOnly();
        rebuild(root.getContext());
        loadAssistantRetention(true);
    }

    /**
     * A dim layer below the header closes the menu when tapped. A clickable white panel at 207,339
     * source units, 586 × 896, stops taps from reaching the dim layer. Rows sit 144 units apart,
     * so row 4 starts at 915 and ends at 1059, just past the divider at 1056 and above the helper
     * text.
     */
    private void buildRetentionMenu(Context context) {
        View dim = new View(context);
        dim.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams dimParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        dimParams.topMargin = sourcePx(167f);
        root.addView(dim, dimParams);
        dim.setOnClickListener(v -> {
            retentionMenuOpen = false;
            rebuild(context);
        });

        View panel = new View(context);
        panel.setTag(StringDecoder.decodeString("").intern());
        panel.setBackground(roundRect(0xffffffff, 5.3333335f, Color.TRANSPARENT));
        panel.setClickable(true);
        addSourceView(root, panel, 207f, 339f, 586f, 896f);

        // A negative value asks for a custom period.
        long[] values = new long[]{
            SECONDS_WEEK, SECONDS_MONTH, SECONDS_QUARTER, -1L, 0L
        };
        String[] labels = new String[]{
            StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern()
        };
        for (int i = 0; i < values.length; i++) {
            final long seconds = values[i];
            float rowTop = 339f + i * 144f;
            // The three preset rows get a clock badge with a short caption; the first row's
            // caption differs from the other two. The custom and last rows get their own icons,
            // sized slightly differently.
            if (i < 3) {
                addSourceImage(context, R.drawable.im_assistant_retention_clock_202609,
                        262f, rowTop + 36f, 69f, 67f);
                sourceText(context, StringDecoder.decodeString("").intern() + i,
                    i == 0 ? StringDecoder.decodeString("").intern() :
                         StringDecoder.decodeString("").intern(),
                        274f, rowTop + 52f, 43f, 32f, 7.7f, Color.BLACK, Gravity.CENTER, true);
            } else {
                int icon = i == 3 ? R.drawable.im_assistant_retention_custom_202609 :
                        R.drawable.im_assistant_retention_off_202609;
                addSourceImage(context, icon, i == 3 ? 263f : 262f, rowTop + (i == 3 ? 39f : 38f),
                        i == 3 ? 65f : 68f, i == 3 ? 60f : 66f);
            }
            sourceText(context, StringDecoder.decodeString("").intern() + seconds,
                labels[i], 390f, rowTop + 32f, 340f, 88f, 16f,
                    i == 4 ? 0xffcb4649 : Color.BLACK, Gravity.LEFT | Gravity.CENTER_VERTICAL, false);
            String tag = StringDecoder.decodeString("").intern() + (i == 3 ?
                StringDecoder.decodeString("").intern() : seconds);
            // Row taps are ignored while a load or save is running. The negative custom value
            // opens the unit picker, and every other value, including 0, is saved directly.
            sourceAction(context, tag, labels[i], 207f, rowTop, 586f, 144f, () -> {
                if (retentionLoading || retentionSaving) {
                    return;
                }
                if (seconds < 0L) {
                    showCustomRetentionUnit();
                } else {
                    saveAssistantRetention(seconds);
                }
            });
        }

        View bottomLine = new View(context);
        bottomLine.setBackgroundColor(0xfff3f3f3);
        addSourceView(root, bottomLine, 207f, 1056f, 586f, 23f);
        TextView helper = text(context,
                StringDecoder.decodeString("").intern(), 12, Color.BLACK, false);
        helper.setLineSpacing(sourcePx(14f), 1f);
        addSourceView(root, helper, 245f, 1106f, 510f, 112f);
    }

    /**
     * Only one retention request runs at a time. Success needs the reply to report the same
     * seconds value that was sent. On success, the menu closes and the conversation reloads.
     */
    private void saveAssistantRetention(long seconds) {
        if (!selectionCurrent() || retentionSaving || retentionLoading) {
            return;
        }
        final int generation = ++retentionRequestGeneration;
        retentionSaving = true;
        protocolRepository.saveAssistantRetention(
                StringDecoder.decodeString("").intern(), seconds,
                (ok, message, object) -> {
            if (!selectionCurrent() || generation != retentionRequestGeneration) {
                return;
            }
            retentionSaving = false;
            if (ok && object != null && StringDecoder.decodeString("").intern().equals(
                    object.optString("")) && object.optLong("", -1L) == seconds) {
                retentionSeconds = seconds;
                retentionMenuOpen = false;
                if (conversation != null) {
                    conversation.reload();
                }
                if (root != null) {
                    rebuild(root.getContext());
                }
            } else {
                showModal("", TextUtils.isEmpty(message)
                        ? "" : GatUserMessage.forDisplay(message, ""));
            }
        });
    }

    /**
     * The first item selects days (86400 s) and the second selects hours (3600 s) as the unit for
     * the number entered next.
     */
    private void showCustomRetentionUnit() {
        if (getParentActivity() == null || !selectionCurrent()) {
            return;
        }
        String[] labels = new String[]{
            StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern()
        };
        AlertDialog dialog = new AlertDialog.Builder(getParentActivity())
                .setTitle(StringDecoder.decodeString("").intern())
                .setItems(labels, (di, which) -> showCustomRetentionInput(which == 0 ? 86400 : 3600,
                which == 0 ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()))
                .setNegativeButton(StringDecoder.decodeString("").intern(), null)
                .create();
        showDialog(dialog);
    }

    private void showCustomRetentionInput(int unitSeconds, String unitLabel) {
        if (getParentActivity() == null || !selectionCurrent()) {
            return;
        }
        EditText input = new EditText(getParentActivity());
        input.setTag(StringDecoder.decodeString("").intern());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setHint(StringDecoder.decodeString("").intern() + unitLabel +
                StringDecoder.decodeString("").intern());
        input.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(8),
                AndroidUtilities.dp(20), AndroidUtilities.dp(8));
        // Filled in only when the current value is a whole number of the chosen unit. For example,
        // 172800 s with the day unit shows 2.
        if (retentionSeconds > 0L && retentionSeconds % unitSeconds == 0L) {
            input.setText(String.valueOf(retentionSeconds / unitSeconds));
        }
        AlertDialog dialog = new AlertDialog.Builder(getParentActivity())
                .setTitle(StringDecoder.decodeString("").intern() + unitLabel +
                        StringDecoder.decodeString("").intern())
                .setView(input)
                .setPositiveButton(StringDecoder.decodeString("").intern(), null)
                .setNegativeButton(StringDecoder.decodeString("").intern(), null)
                .create();
        showDialog(dialog);
        // The handler is attached after showDialog and replaces the button's default action, so an
        // invalid entry leaves the dialog open with an error and only a valid one dismisses it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            long value;
            try {
                value = Long.parseLong(input.getText().toString().trim());
            } catch (NumberFormatException e) {
                value = 0L;
            }
            // Input that is empty or not a number parses as 0 and is rejected. The upper limit
            // keeps value × unit within the int range: 2147483647 / 86400 = 24855 days, or
            // 2147483647 / 3600 = 596523 hours.
            if (value <= 0L || value > Integer.MAX_VALUE / unitSeconds) {
                input.setError(StringDecoder.decodeString("").intern() +
                        (Integer.MAX_VALUE / unitSeconds) +
                        StringDecoder.decodeString("").intern());
                return;
            }
            dialog.dismiss();
            saveAssistantRetention(value * unitSeconds);
        });
    }
}
