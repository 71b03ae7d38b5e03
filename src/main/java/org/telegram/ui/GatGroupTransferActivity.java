/*
 * Runs a two-step group transfer screen. In MODE_SELECT it gathers group members from a paged
 * business endpoint and from the native chat participant list, then filters and searches them.
 * Picking a member either reports the choice to a MemberSelectionDelegate or opens a second
 * instance in MODE_AMOUNT. That instance loads the transfer config, takes an amount, asks for a
 * payment password and hands the payload to GatFundsRecovery. Every transfer outcome, including
 * the recovery check run on resume, ends in handleGroupTransferResult. Views are placed absolutely
 * on a 375dp design grid, scaled by scaleFactor, and the fluent setters must run before createView
 * reads their fields.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatPaymentPasswordDialog;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;

/**
 * Implements TabFragmentDelegate so it can be hosted by the main tabs screen, and
 * NotificationCenterDelegate so it receives chatInfoDidLoad, which feeds the native member merge.
 */
public class GatGroupTransferActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    /**
     * Fixed at construction. It chooses the background colour, the back-arrow offset, the second
     * separator and which page builder createView runs.
     */
    public static final int MODE_SELECT = 0;
    public static final int MODE_AMOUNT = 1;

    /**
     * Every geometry value passed through s() is a position on this 375dp-wide design. For
     * example, a 414dp-wide screen gives scaleFactor 1.104, so a 339 row width becomes 374.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * The top band is 50 design units tall. The white title bar starts below it and ends at 108
     * (50 + 58), where the amount page draws its second separator.
     */
    private static final int STATUS_OFFSET_DP = 50;
    private static final int TOP_BAR_HEIGHT_DP = 58;
    /**
     * Vertical step between member rows: rows sit at y 0, 68, 136 and so on inside the scrolling
     * container.
     */
    private static final int MEMBER_ROW_HEIGHT_DP = 68;

    private final int mode;
    /**
     * Used for every business call on this page: the transfer config, the member pages and the
     * member search pages.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Members shown when there is no query, and matched locally when there is one.
     * applyLoadedMembers and mergeNativeGroupMembers each replace the whole list rather than
     * merging into it.
     */
    private final ArrayList<GroupTransferMember> members = new ArrayList<>();
    /**
     * Results of the last completed remote search. scheduleMemberSearch clears it on every query
     * change, so results from an old query are never shown beside a new one.
     */
    private final ArrayList<GroupTransferMember> remoteSearchMembers = new ArrayList<>();

    private FrameLayout root;
    private FrameLayout memberRowsContainer;
    private ScrollView memberScrollView;
    private EditText amountInput;
    private TextView totalAmountText;
    /**
     * The pending debounced search. It is cancelled when a new search is scheduled and when the
     * fragment is destroyed.
     */
    private Runnable memberSearchRunnable;
    private MemberSelectionDelegate memberSelectionDelegate;
    private TransferCompletionDelegate transferCompletionDelegate;
    /**
     * Created only in createView for MODE_AMOUNT outside read-only preview. When it is null,
     * confirmGroupTransfer stops without paying and onResume skips recovery.
     */
    private GatFundsRecovery fundsRecovery;
    private GatFundsRecovery.CardPermission financialCardPermission;
    /**
     * Stays at 1 until createView calls updateScaleFactor, so any s(), px() or sf() call made
     * before that uses unscaled design values.
     */
    private float scaleFactor = 1f;
    /**
     * Positive for a real chat. It is negated when passed to GatFundsRecovery, and a value of 0 or
     * less disables the native participant load and the extra chat field in payloads.
     */
    private long chatId;
    private String groupId = StringDecoder.decodeString("").intern();
    private String groupTitle = StringDecoder.decodeString("").intern();
    private String targetUserId = StringDecoder.decodeString("").intern();
    /**
     * Filled only from the config response, and only when no recovered transfer supplied the
     * target.
     */
    private String targetDisplayUid = "";
    private String targetName = StringDecoder.decodeString("").intern();
    /**
     * Raw, trimmed text mirrored from amountInput. Normalization happens only when it is displayed
     * or submitted.
     */
    private String transferAmount = "";
    /**
     * Guards loadTransferConfig against overlapping requests. It is cleared in the callback
     * whether the call succeeds or fails.
     */
    private boolean loading;
    /**
     * True while member pages are being fetched. renderMemberRows uses it to choose the loading
     * text for the empty state.
     */
    private boolean membersLoading;
    /**
     * Blocks a second submit until the password dialog is cancelled, an early exit resets it, or
     * handleGroupTransferResult runs.
     */
    private boolean submitting;
    /**
     * When set, every network path returns early, the amount field cannot be edited, and submit
     * only shows a toast.
     */
    private boolean readOnlyQaPreview;
    private boolean nativeFinancialCards;
    private boolean memberGroupSliceMode;
    /**
     * Only 7 or 8 are ever stored, because setMemberGroupSliceStateForQa maps every other value to
     * 7.
     */
    private int memberGroupSliceState = 7;
    private String memberSearchQuery = "";
    /**
     * Incremented on each search schedule and on destroy. Search callbacks capture the value they
     * started with and discard their results if it has changed since.
     */
    private int memberSearchGeneration;

    public GatGroupTransferActivity(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean shouldDimParentTabs() {
        return MainTabsActivity.TabFragmentDelegate.super.shouldDimParentTabs();
    }

    /**
     * Always false, so the parent tabs cannot be swiped away while this page is shown, whatever
     * the direction.
     */
    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean backward) {
        return false;
    }

    @Override
    public int parentTabsDimColor() {
        return MainTabsActivity.TabFragmentDelegate.super.parentTabsDimColor();
    }

    @Override
    public BlurredBackgroundSourceRenderNode getGlassSource() {
        return MainTabsActivity.TabFragmentDelegate.super.getGlassSource();
    }

    @Override
    public void onParentScrollToTop() {
        MainTabsActivity.TabFragmentDelegate.super.onParentScrollToTop();
    }

    @Override
    public View createView(Context context) {
        // The page draws its own top bar, so the standard action bar is kept out of the container.
        actionBar.setAddToContainer(false);
        // Must run before any builder, because every builder sizes its views through s(), px() or
        // sf(), which read scaleFactor.
        updateScaleFactor();
        // The select page is plain white. The amount page uses light grey so its white bordered
        // form boxes stand out.
        int backgroundColor = mode == MODE_SELECT ? 0xffffffff : 0xffededed;
        root = new FrameLayout(context);
        root.setBackgroundColor(backgroundColor);

        // Slice mode draws a prerendered state and returns before any member load, config load or
        // funds recovery setup.
        if (memberGroupSliceMode) {
            buildMemberGroupTransferSliceState(context, memberGroupSliceState);
            fragmentView = root;
            return fragmentView;
        }

        buildTopBar(context, mode == MODE_SELECT ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        if (mode == MODE_SELECT) {
            buildSelectPage(context);
        } else {
            buildAmountPage(context);
        }
        fragmentView = root;
        if (mode == MODE_AMOUNT) {
            if (!readOnlyQaPreview) {
                // The fifth argument is empty when there is no completion delegate. Otherwise
                // nativeFinancialCards chooses between two constants. The chat id is passed
                // negated.
                fundsRecovery = new GatFundsRecovery(currentAccount, StringDecoder.decodeString("").intern(), -chatId, targetUserId,
                        transferCompletionDelegate != null ? (nativeFinancialCards ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()) : "", financialCardPermission);
                JSONObject original = fundsRecovery.original();
                // A recovered original transfer overrides the amount, target and group. The page
                // is then torn down and rebuilt so the builders read the new values; without
                // removeAllViews the second build would stack on top of the first.
                if (original != null) {
                    transferAmount = original.optString(StringDecoder.decodeString("").intern());
                    targetUserId = original.optString(StringDecoder.decodeString("").intern());
                    targetName = original.optString(StringDecoder.decodeString("").intern());
                    groupId = original.optString(StringDecoder.decodeString("").intern());
                    root.removeAllViews();
                    buildTopBar(context, StringDecoder.decodeString("").intern());
                    buildAmountPage(context);
                }
                // Runs even after a recovery rebuild. Its callback leaves the target fields alone
                // whenever original() is non-null.
                loadTransferConfig(context);
            }
        } else if (mode == MODE_SELECT && !readOnlyQaPreview) {
            // Both member sources start together. A native result replaces members only if it is
            // not smaller, while the business result replaces them unconditionally, so the outcome
            // depends on which arrives last.
            loadNativeGroupUsers();
            loadGroupMembers(context);
        }
        return fragmentView;
    }

    @Override
    public boolean onFragmentCreate() {
        if (!super.onFragmentCreate()) {
            return false;
        }
        // Paired with the removal in onFragmentDestroy. Without it, the native participant list
        // requested in createView would never reach mergeNativeGroupMembers.
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.chatInfoDidLoad);
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        if (memberSearchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(memberSearchRunnable);
            memberSearchRunnable = null;
        }
        // Bumping the generation makes any search callback still in flight discard its results
        // after the page is gone.
        memberSearchGeneration++;
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.chatInfoDidLoad);
        super.onFragmentDestroy();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Acts only for this account, on the select page after the view exists, and only when at
        // least two arguments arrive.
        if (id == NotificationCenter.chatInfoDidLoad && account == currentAccount && mode == MODE_SELECT && root != null && args != null && args.length >= 2) {
            Object first = args[0];
            Object second = args[1];
            if (!(first instanceof TLRPC.ChatFull)) {
                return;
            }
            TLRPC.ChatFull chatFull = (TLRPC.ChatFull) first;
            // A non-Integer second argument is treated as 0. Only loads tagged with this
            // fragment's classGuid, the guid passed to loadFullChat, are merged, so loads of the
            // same chat requested elsewhere are ignored.
            int guid = second instanceof Integer ? (Integer) second : 0;
            if (chatFull.id == chatId && guid == classGuid) {
                Context context = root.getContext();
                mergeNativeGroupMembers(chatFull);
                rebuildSelectPage(context);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fundsRecovery != null && root != null) {
            // Runs each time the page returns to the foreground. Whatever recover reports goes
            // through the same result handler as a direct payment.
            fundsRecovery.recover((json, message) -> handleGroupTransferResult(root.getContext(), json, message));
        }
    }

    /**
     * Views are added in order, and later views draw on top of earlier ones. The header spans the
     * full design width, so CENTER gravity centres the title across the screen.
     */
    private void buildTopBar(Context context, String title) {
        View statusFill = new View(context);
        statusFill.setBackgroundColor(0xfff1f1f1);
        addView(root, statusFill, 375, STATUS_OFFSET_DP, 0, 0);

        View backBar = new View(context);
        backBar.setBackgroundColor(0xffffffff);
        addView(root, backBar, 375, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);
        // This separator sits on the boundary between the status fill and the bar. The amount page
        // adds a second one at 108, under the bar.
        addSeparator(STATUS_OFFSET_DP, 0xff8a8a8a);
        if (mode != MODE_SELECT) {
            addSeparator(STATUS_OFFSET_DP + TOP_BAR_HEIGHT_DP, 0xff7d7d7d);
        }

        ImageView back = cutImage(context, R.drawable.im_chat_back_arrow, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        // The 18x23 back arrow sits at x 21, and 18 or 20 units below the status band depending on
        // mode.
        addView(root, back, 18, 23, 21, STATUS_OFFSET_DP + (mode == MODE_SELECT ? 18 : 20));

        TextView header = text(context, title, 22, 0xff000000, true);
        header.setGravity(Gravity.CENTER);
        addView(root, header, 375, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);
    }

    private void buildSelectPage(Context context) {
        FrameLayout search = new FrameLayout(context);
        search.setBackground(roundRect(0xfff5f5f7, 4, 0));
        // The search box spans y 114 to 156. The member list begins at 164 below it.
        addView(root, search, 339, 42, 18, 114);

        ImageView searchIcon = cutImage(context, R.drawable.msg_search, ImageView.ScaleType.FIT_CENTER);
        searchIcon.setColorFilter(0xff999999);
        search.addView(searchIcon, LayoutHelper.createFrame(s(21), s(21), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(14), 0, 0, 0));

        EditText searchInput = new EditText(context);
        // Restores a query preset by setInitialMemberSearchForQa. It is set before the watcher is
        // attached, so it does not trigger a search by itself.
        searchInput.setText(memberSearchQuery);
        searchInput.setHint(R.string.gat_search_group_members);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(16));
        searchInput.setTextColor(0xff000000);
        searchInput.setHintTextColor(0xff999999);
        searchInput.setSingleLine(true);
        searchInput.setIncludeFontPadding(false);
        searchInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchInput.setPadding(0, 0, 0, 0);
        searchInput.setBackgroundColor(0);
        search.addView(searchInput, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(46), 0, s(14), 0));

        memberScrollView = new ScrollView(context);
        memberScrollView.setFillViewport(true);
        memberScrollView.setClipToPadding(false);
        memberScrollView.setVerticalScrollBarEnabled(false);
        memberRowsContainer = new FrameLayout(context);
        memberScrollView.addView(memberRowsContainer, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // The top margin matches the end of the search box, and the MATCH_PARENT height lets the
        // list fill the rest of the screen.
        root.addView(memberScrollView, LayoutHelper.createFrame(s(375), LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, 0, s(164), 0, 0));

        searchInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the trimmed query, restarts the debounced remote search (which
                // clears old remote results) and immediately re-renders local matches from the
                // top, since scroll is not kept.
                memberSearchQuery = s == null ? "" : s.toString().trim();
                scheduleMemberSearch(context);
                renderMemberRows(context, false);
            }
        });
        renderMemberRows(context, false);
        // A preset query needs its own remote search, because the watcher never fired for it.
        if (!TextUtils.isEmpty(memberSearchQuery)) {
            scheduleMemberSearch(context);
        }
    }

    /**
     * Reads targetName and transferAmount once, at build time. This is why the config and recovery
     * paths rebuild the whole page after changing those fields instead of updating views in place.
     */
    private void buildAmountPage(Context context) {
        FrameLayout targetBox = formBox(context, 121, 335, 77);
        TextView target = text(context, StringDecoder.decodeString("").intern() + targetName, 16, 0xff000000, true);
        target.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        targetBox.addView(target, LayoutHelper.createFrame(s(180), s(28), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(15), 0, 0, 0));

        FrameLayout amountBox = formBox(context, 234, 335, 42);
        TextView label = text(context, StringDecoder.decodeString("").intern(), 16, 0xff000000, true);
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        amountBox.addView(label, LayoutHelper.createFrame(s(115), LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(15), 0, 0, 0));

        amountInput = new EditText(context);
        amountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(12));
        amountInput.setTextColor(0xff333333);
        amountInput.setHintTextColor(0xff999999);
        amountInput.setHint(StringDecoder.decodeString("").intern());
        amountInput.setSelectAllOnFocus(false);
        amountInput.setSingleLine(true);
        amountInput.setMaxLines(1);
        amountInput.setMinHeight(0);
        amountInput.setMinimumHeight(0);
        amountInput.setIncludeFontPadding(false);
        amountInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        amountInput.setPadding(0, 0, 0, 0);
        amountInput.setBackgroundColor(0);
        // 0x2002 is TYPE_CLASS_NUMBER (0x2) combined with TYPE_NUMBER_FLAG_DECIMAL (0x2000), which
        // gives a numeric keyboard that also accepts a decimal point.
        amountInput.setInputType(0x2002);
        amountInput.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        // Set before the watcher is attached, so prefilling the field does not write back into
        // transferAmount.
        amountInput.setText(normalizeAmountText(transferAmount));
        // In preview the field shows the amount but cannot gain focus, show a cursor or accept
        // clicks.
        if (readOnlyQaPreview) {
            amountInput.setFocusable(false);
            amountInput.setFocusableInTouchMode(false);
            amountInput.setCursorVisible(false);
            amountInput.setLongClickable(false);
            amountInput.setClickable(false);
        }
        amountInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Keeps transferAmount and the large total in step while typing.
                // submitGroupTransfer still re-reads the field through syncAmountInput before
                // validating.
                transferAmount = s == null ? "" : s.toString().trim();
                if (totalAmountText != null) {
                    totalAmountText.setText(displayAmount(transferAmount));
                }
            }
        });
        amountBox.addView(amountInput, LayoutHelper.createFrame(s(100), LayoutHelper.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP, 0, 0, s(24), 0));

        // The large centred total is 180 units wide, starting at x 98 and y 330. It is rewritten
        // on every edit through displayAmount.
        totalAmountText = text(context, displayAmount(transferAmount), 40, 0xff000000, true);
        totalAmountText.setGravity(Gravity.CENTER);
        addView(root, totalAmountText, 180, 48, 98, 330);

        TextView submit = text(context, StringDecoder.decodeString("").intern(), 24, 0xffffffff, true);
        submit.setGravity(Gravity.CENTER);
        submit.setBackground(roundRect(0xff4f91ff, 4, 0));
        submit.setClickable(true);
        submit.setOnClickListener(v -> submitGroupTransfer(context));
        addView(root, submit, 132, 38, 122, 456);
    }

    /**
     * Clipping is disabled so rendered slices can extend past root's bounds. In state 7, slice 7
     * goes back and slices 3, 4, 1 and 2 plus two raw-pixel click areas open the amount page. In
     * state 8, slice 6 goes back and slice 1 plus one pixel area submit.
     */
    private void buildMemberGroupTransferSliceState(Context context, int sliceState) {
        root.setClipChildren(false);
        root.setClipToPadding(false);
        List<GatSliceStateRenderer.RenderedSlice> rendered = GatSliceStateRenderer.drawMemberGroupPageState(root, context, sliceState);
        if (sliceState == 7) {
            bindMemberGroupTransferSlice(rendered, 7, this::finishFragment);
            bindMemberGroupTransferSlice(rendered, 3, () -> openMemberGroupTransferAmount(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()));
            bindMemberGroupTransferSlice(rendered, 4, () -> openMemberGroupTransferAmount(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()));
            bindMemberGroupTransferSlice(rendered, 1, () -> openMemberGroupTransferAmount(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()));
            bindMemberGroupTransferSlice(rendered, 2, () -> openMemberGroupTransferAmount(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()));
            GatSliceStateRenderer.addClickPx(root, 50, 480, 1029, 251, () -> openMemberGroupTransferAmount(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()));
            GatSliceStateRenderer.addClickPx(root, 46, 757, 1032, 251, () -> openMemberGroupTransferAmount(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()));
        } else {
            bindMemberGroupTransferSlice(rendered, 6, this::finishFragment);
            bindMemberGroupTransferSlice(rendered, 1, () -> submitGroupTransfer(context));
            GatSliceStateRenderer.addClickPx(root, 365, 1368, 397, 114, () -> submitGroupTransfer(context));
        }
    }

    /**
     * Attaches the action to every rendered slice whose index matches. If none match, nothing is
     * bound, and a null action makes the click do nothing.
     */
    private void bindMemberGroupTransferSlice(List<GatSliceStateRenderer.RenderedSlice> rendered, int regionIndex, Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice item : rendered) {
            if (item.index != regionIndex) {
                continue;
            }
            item.view.setClickable(true);
            item.view.setOnClickListener(view -> {
                if (action != null) {
                    action.run();
                }
            });
        }
    }

    private void loadTransferConfig(Context context) {
        // The loading flag prevents overlapping config requests. Preview mode and the select page
        // never fetch config.
        if (readOnlyQaPreview || loading || mode != MODE_AMOUNT) {
            return;
        }
        loading = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            payload.put(StringDecoder.decodeString("").intern(), targetUserId);
            payload.put(StringDecoder.decodeString("").intern(), targetName);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorMessage, json) -> {
            loading = false;
            if (!ok) {
                // An empty server message falls back to a fixed text. Otherwise
                // GatUserMessage.forDisplay formats the server message, with a fixed fallback.
                Toast.makeText(context, TextUtils.isEmpty(errorMessage) ? StringDecoder.decodeString("").intern() : GatUserMessage.forDisplay(errorMessage, StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            if (json != null) {
                JSONObject data = json.optJSONObject(StringDecoder.decodeString("").intern());
                if (data != null) {
                    // A recovered transfer's target wins over the config response, so the config
                    // only fills the target when nothing was recovered.
                    if (fundsRecovery == null || fundsRecovery.original() == null) {
                        targetUserId = opt(data, StringDecoder.decodeString("").intern(), targetUserId);
                        targetName = opt(data, StringDecoder.decodeString("").intern(), targetName);
                        targetDisplayUid = GatDisplayUid.value(data.optString(StringDecoder.decodeString("").intern()));
                    }
                }
                // The page is rebuilt whenever a JSON body arrives, even without a data object.
                // The root check skips this if the view was never created.
                if (root != null) {
                    root.removeAllViews();
                    buildTopBar(context, StringDecoder.decodeString("").intern());
                    buildAmountPage(context);
                }
            }
        });
    }

    /**
     * The membersLoading guard stops a second paged load from starting while one is running. The
     * first render shows the loading text before any page arrives.
     */
    private void loadGroupMembers(Context context) {
        if (readOnlyQaPreview || membersLoading || mode != MODE_SELECT) {
            return;
        }
        membersLoading = true;
        renderMemberRows(context, true);
        loadGroupMembersPage(context, "", new ArrayList<>());
    }

    /**
     * Fetches search pages of 50 recursively, adding each page to the same matches list, and stops
     * when the next token is empty or repeats the current one. For example, tokens "", "a", "a"
     * stop after the second page.
     */
    private void loadGroupMemberSearchPage(Context context, String query, String pageToken, ArrayList<GroupTransferMember> matches, int generation) {
        if (readOnlyQaPreview) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder.decodeString("").intern(), query);
            payload.put(StringDecoder.decodeString("").intern(), 50);
            if (!TextUtils.isEmpty(pageToken)) {
                payload.put(StringDecoder.decodeString("").intern(), pageToken);
            }
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw("", payload, (ok, errorMessage, json) -> {
            // Results are dropped if a newer search was scheduled or the field's query has
            // changed, so a slow reply for "ab" cannot overwrite results for "abc".
            if (generation != memberSearchGeneration || !TextUtils.equals(query, memberSearchQuery == null ? "" : memberSearchQuery.trim())) {
                return;
            }
            if (!ok) {
                // A failed search ends silently. remoteSearchMembers was already cleared when this
                // search was scheduled, so only local matches remain visible.
                return;
            }
            appendMembers(json != null ? json.optJSONArray("") : null, matches);
            String nextPageToken = json != null ? json.optString("", "").trim() : "";
            if (!TextUtils.isEmpty(nextPageToken) && !TextUtils.equals(pageToken, nextPageToken)) {
                loadGroupMemberSearchPage(context, query, nextPageToken, matches, generation);
                return;
            }
            // Remote results are swapped in only after the final page, and then missing users are
            // fetched for avatars and phone matching.
            remoteSearchMembers.clear();
            remoteSearchMembers.addAll(matches);
            requestMissingMemberUsers(context, remoteSearchMembers);
            renderMemberRows(context, false);
        });
    }

    /**
     * Pages through members 50 at a time, like the search loader, and stops on an empty or
     * repeated token. Every page adds to the same loadedMembers list.
     */
    private void loadGroupMembersPage(Context context, String pageToken, ArrayList<GroupTransferMember> loadedMembers) {
        if (readOnlyQaPreview) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder.decodeString("").intern(), 50);
            if (!TextUtils.isEmpty(pageToken)) {
                payload.put(StringDecoder.decodeString("").intern(), pageToken);
            }
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorMessage, json) -> {
            if (!ok) {
                membersLoading = false;
                Toast.makeText(context, TextUtils.isEmpty(errorMessage) ? StringDecoder.decodeString("").intern() : GatUserMessage.forDisplay(errorMessage, StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
                // After a failure, members gathered from earlier pages are still applied. With
                // none, the list is re-rendered and shows the non-loading empty text, since
                // membersLoading was just cleared.
                if (!loadedMembers.isEmpty()) {
                    applyLoadedMembers(context, loadedMembers);
                } else {
                    renderMemberRows(context, true);
                }
                return;
            }
            appendMembers(json != null ? json.optJSONArray(StringDecoder.decodeString("").intern()) : null, loadedMembers);
            String nextPageToken = json != null ? json.optString(StringDecoder.decodeString("").intern(), "").trim() : "";
            if (!TextUtils.isEmpty(nextPageToken) && !TextUtils.equals(pageToken, nextPageToken)) {
                loadGroupMembersPage(context, nextPageToken, loadedMembers);
                return;
            }
            // membersLoading is cleared before the apply, so an empty result shows the no-members
            // text rather than the loading text.
            membersLoading = false;
            applyLoadedMembers(context, loadedMembers);
        });
    }

    private void loadNativeGroupUsers() {
        // The result arrives through the chatInfoDidLoad notification tagged with classGuid, not
        // through a return value.
        if (readOnlyQaPreview || chatId <= 0 || memberGroupSliceMode) {
            return;
        }
        MessagesController.getInstance(currentAccount).loadFullChat(chatId, classGuid, true);
    }

    /**
     * Rebuilds the list from the chat participants. A user already in members keeps its business
     * fields; a new user gets its cached name (or a fixed fallback) and a role derived from the
     * creator and admin participant types.
     */
    private void mergeNativeGroupMembers(TLRPC.ChatFull chatFull) {
        if (chatFull == null || chatFull.participants == null || chatFull.participants.participants == null) {
            return;
        }
        ArrayList<GroupTransferMember> nativeMembers = new ArrayList<>();
        for (TLRPC.ChatParticipant participant : chatFull.participants.participants) {
            // Skips null participants and non-positive ids. A participant whose name cannot be
            // resolved still gets the fallback name and stays in the list.
            if (participant == null || participant.user_id <= 0) {
                continue;
            }
            String userId = String.valueOf(participant.user_id);
            GroupTransferMember existing = findMember(userId);
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(participant.user_id);
            String name = existing != null ? existing.name : UserObject.getUserName(user);
            if (TextUtils.isEmpty(name)) {
                name = StringDecoder.decodeString("").intern();
            }
            GroupTransferMember member = new GroupTransferMember(
                    userId,
                    name,
                    existing != null ? existing.nickname : name,
                    existing != null ? existing.displayUid : "",
                    existing != null ? existing.avatarKey : "",
                    existing != null ? existing.accessHash : 0,
                    existing != null ? existing.role : participant instanceof TLRPC.TL_chatParticipantCreator ? StringDecoder.decodeString("").intern()
                            : participant instanceof TLRPC.TL_chatParticipantAdmin ? StringDecoder.decodeString("").intern()
                            : StringDecoder.decodeString("").intern()
            );
            nativeMembers.add(member);
        }
        // The native list replaces members only when it has at least as many entries. For example,
        // 40 business members beat 12 native ones, while an empty members list always takes the
        // native result.
        if (!nativeMembers.isEmpty() && (members.isEmpty() || nativeMembers.size() >= members.size())) {
            members.clear();
            members.addAll(nativeMembers);
        }
    }

    /**
     * A linear scan that returns the first member whose id string matches exactly, or null.
     */
    private GroupTransferMember findMember(String userId) {
        for (GroupTransferMember member : members) {
            if (member != null && TextUtils.equals(member.userId, userId)) {
                return member;
            }
        }
        return null;
    }

    /**
     * Reads members from a JSON array into loadedMembers. For each field, a later key wins over an
     * earlier one when it is present. Entries whose id does not parse to a positive number, or
     * that end with no name, are skipped.
     */
    private void appendMembers(JSONArray array, ArrayList<GroupTransferMember> loadedMembers) {
        if (array == null || loadedMembers == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String userId = opt(item, StringDecoder.decodeString("").intern(), "");
            userId = opt(item, StringDecoder.decodeString("").intern(), userId);
            String name = opt(item, StringDecoder.decodeString("").intern(), "");
            name = opt(item, StringDecoder.decodeString("").intern(), name);
            String fallbackNameKey = StringDecoder.decodeString("").intern();
            String nickname = opt(item, fallbackNameKey, name);
            String preferredNameKey = StringDecoder.decodeString("").intern();
            // Name priority ends up as preferred key, then the fallback key, then the two plain
            // name keys in reverse order.
            name = opt(item, preferredNameKey, nickname);
            if (parseUserId(userId) <= 0 || TextUtils.isEmpty(name)) {
                continue;
            }
            // The first occurrence of an id wins, both within a page and across pages that share
            // the same accumulator.
            if (containsMember(loadedMembers, userId)) {
                continue;
            }
            loadedMembers.add(new GroupTransferMember(
                    userId,
                    name,
                    opt(item, preferredNameKey, opt(item, fallbackNameKey, name)),
                    opt(item, StringDecoder.decodeString("").intern(), ""),
                    opt(item, StringDecoder.decodeString("").intern(), ""),
                    item.optLong(StringDecoder.decodeString("").intern(), 0),
                    opt(item, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern())
            ));
        }
    }

    /**
     * Replaces members outright, then refreshes avatars for cached users, fetches unknown users
     * that have an access hash, and re-renders with scroll preserved.
     */
    private void applyLoadedMembers(Context context, ArrayList<GroupTransferMember> loadedMembers) {
        members.clear();
        members.addAll(loadedMembers);
        refreshKnownMemberAvatars(context);
        requestMissingMemberUsers(context);
        rebuildSelectPage(context);
    }

    private void rebuildSelectPage(Context context) {
        if (root == null || mode != MODE_SELECT) {
            return;
        }
        renderMemberRows(context, true);
    }

    /**
     * Rebuilds every row from scratch. The current user is always excluded. With no query only
     * managers are listed. With a query, local matches come first, then remote results not already
     * present. The combined list is then ordered by roleOrder.
     */
    private void renderMemberRows(Context context, boolean preserveScroll) {
        if (memberRowsContainer == null) {
            return;
        }
        int oldScroll = preserveScroll && memberScrollView != null ? memberScrollView.getScrollY() : 0;
        memberRowsContainer.removeAllViews();
        String normalizedQuery = memberSearchQuery == null ? "" : memberSearchQuery.trim().toLowerCase(Locale.US);
        ArrayList<GroupTransferMember> filteredMembers = new ArrayList<>();
        for (GroupTransferMember member : members) {
            if (parseUserId(member.userId) == UserConfig.getInstance(currentAccount).getClientUserId()) {
                continue;
            }
            // Without a query only managers are listed.
            if (TextUtils.isEmpty(normalizedQuery) ? !member.isManager() : !memberMatchesQuery(member, normalizedQuery)) {
                continue;
            }
            filteredMembers.add(member);
        }
        if (!TextUtils.isEmpty(normalizedQuery)) {
            for (GroupTransferMember member : remoteSearchMembers) {
                if (member != null && !containsMember(filteredMembers, member.userId)
                        && parseUserId(member.userId) != UserConfig.getInstance(currentAccount).getClientUserId()) {
                    filteredMembers.add(member);
                }
            }
        }
        // List.sort is stable, so members with the same role keep their load order.
        filteredMembers.sort((left, right) -> Integer.compare(left.roleOrder(), right.roleOrder()));
        int y = 0;
        for (GroupTransferMember member : filteredMembers) {
            String displayMemberName = member.name;
            // The click hands this member's id and name to presentGroupTransferAmount.
            addMemberRow(memberRowsContainer, context, y, member, displayMemberName, () -> presentGroupTransferAmount(member.userId, member.name));
            y += MEMBER_ROW_HEIGHT_DP;
        }
        if (filteredMembers.isEmpty()) {
            TextView empty = text(context, membersLoading ? StringDecoder.decodeString("").intern()
                    : TextUtils.isEmpty(normalizedQuery) ? StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern(), 14, 0xff777777, false);
            empty.setGravity(Gravity.CENTER);
            addView(memberRowsContainer, empty, 335, 60, 20, 16);
            // The empty-state label occupies 16 to 76 units, so y is set to 92 to leave room below
            // it in the height calculation.
            y = 92;
        }
        // The minimum height is max(y + 10, 120) design units. For example, 3 rows give y = 204
        // and a height of 214, while a single row still gets 120.
        memberRowsContainer.setMinimumHeight(px(Math.max(y + 10, 120)));
        if (memberScrollView != null) {
            // Posted so the scroll is applied after the new rows are laid out. With preserveScroll
            // false, oldScroll is 0 and the list returns to the top.
            memberScrollView.post(() -> memberScrollView.scrollTo(0, oldScroll));
        }
    }

    /**
     * Each row is 339 units wide at x 18. Managers get a narrower name field (227 instead of 283)
     * to leave room for the badge on the right.
     */
    private void addMemberRow(FrameLayout parent, Context context, int y, GroupTransferMember member, String displayMemberName, Runnable action) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setOnClickListener(v -> action.run());
        row.setBackgroundColor(0xffffffff);
        addView(parent, row, 339, MEMBER_ROW_HEIGHT_DP, 18, y);

        View avatar = memberAvatar(context, member);
        row.addView(avatar, LayoutHelper.createFrame(s(44), s(44), Gravity.CENTER_VERTICAL | Gravity.LEFT, 0, 0, 0, 0));

        TextView name = text(context, displayMemberName, 17, 0xff000000, true);
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(name, LayoutHelper.createFrame(s(member.isManager() ? 227 : 283), LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(56), 0, 0, 0));

        if (member.isManager()) {
            // The badge text, colour and width all depend on this owner check. Owners get an
            // orange 34-unit badge, other managers a blue 44-unit one.
            boolean owner = "".equals(member.role);
            TextView badge = text(context, owner ? "" : "", 11, 0xffffffff, false);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(roundRect(owner ? 0xffff9900 : 0xff2196f3, 3, 0));
            row.addView(badge, LayoutHelper.createFrame(s(owner ? 34 : 44), s(18), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        }

        View divider = new View(context);
        divider.setBackgroundColor(0xffededed);
        row.addView(divider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 1, Gravity.BOTTOM));
    }

    /**
     * Uses the helper's avatar only when the user is cached with a photo and the helper returns a
     * view. Otherwise it shows the first UTF-16 character of the name on a blue oval, or empty
     * text when there is no name.
     */
    private View memberAvatar(Context context, GroupTransferMember member) {
        long userId = parseUserId(member == null ? null : member.userId);
        TLRPC.User user = userId > 0 ? MessagesController.getInstance(currentAccount).getUser(userId) : null;
        if (UserObject.hasPhoto(user)) {
            View avatar = GatUserAvatarHelper.createUserAvatar(
                    context,
                    currentAccount,
                    userId,
                    member == null ? "" : member.name,
                    px(34),
                    px(18),
                    false
            );
            if (avatar != null) {
                return avatar;
            }
        }
        TextView fallback = text(context, TextUtils.isEmpty(member == null ? null : member.name) ? "" : member.name.substring(0, 1), 22, 0xffffffff, true);
        fallback.setGravity(Gravity.CENTER);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(0xff4c9ef1);
        fallback.setBackground(drawable);
        return fallback;
    }

    /**
     * Uses root's context, so root must already exist. The line spans the full 375 design width at
     * one design unit tall.
     */
    private void addSeparator(int topPx, int color) {
        View separator = new View(root.getContext());
        separator.setBackgroundColor(color);
        addView(root, separator, 375, 1, 0, topPx);
    }

    /**
     * Boxes are placed at x 20 on root. The 335-unit width leaves a 20-unit margin on each side of
     * the 375 design width.
     */
    private FrameLayout formBox(Context context, int topPx, int widthPx, int heightPx) {
        FrameLayout box = new FrameLayout(context);
        box.setBackground(roundRect(0xffffffff, 4, 0xff777777));
        box.setElevation(px(2));
        addView(root, box, widthPx, heightPx, 20, topPx);
        return box;
    }

    /**
     * Every label goes through here, so they are all single-line, end-ellipsized and scaled by
     * sf().
     */
    private TextView text(Context context, String value, int sizeDp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sizeDp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    /**
     * A strokeColor of 0 means no border. Both the corner radius and the 1-unit stroke scale with
     * scaleFactor through px().
     */
    private GradientDrawable roundRect(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    /**
     * Converts every design value with s() and places the child from the top-left, which is what
     * makes the absolute design coordinates work.
     */
    private void addView(FrameLayout parent, View child, int widthDp, int heightDp, int leftDp, int topDp) {
        parent.addView(child, LayoutHelper.createFrame(s(widthDp), s(heightDp), Gravity.LEFT | Gravity.TOP, s(leftDp), s(topDp), 0, 0));
    }

    private void updateScaleFactor() {
        // Screen width in dp. For example, 1080px at density 2.75 gives about 392.7 and a factor
        // of 1.047. A non-positive width falls back to the design width, giving a factor of 1.
        float currentWidth = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (currentWidth <= 0f) {
            currentWidth = DESIGN_WIDTH_DP;
        }
        scaleFactor = currentWidth / DESIGN_WIDTH_DP;
    }

    /**
     * Returns pixels, for drawable radii, strokes, elevation, minimum heights and avatar sizes.
     * s() returns scaled dp for layout parameters instead.
     */
    private int px(float dp) {
        return AndroidUtilities.dp(dp * scaleFactor);
    }

    private float sf(float sp) {
        return sp * scaleFactor;
    }

    /**
     * Negative values pass through unscaled, so layout size constants such as MATCH_PARENT keep
     * their meaning inside addView.
     */
    private int s(int dp) {
        if (dp < 0) {
            return dp;
        }
        return Math.round(dp * scaleFactor);
    }

    /**
     * Switches to read-only preview and fills members through the same parser as the network
     * pages. It must run before createView.
     */
    public GatGroupTransferActivity setMembersForQa(JSONArray array) {
        readOnlyQaPreview = true;
        members.clear();
        appendMembers(array, members);
        return this;
    }

    public GatGroupTransferActivity setMemberGroupSliceStateForQa(int sliceState) {
        memberGroupSliceMode = true;
        // Any value other than 8 becomes 7, so only those two states ever reach the slice
        // renderer.
        memberGroupSliceState = sliceState == 8 ? 8 : 7;
        return this;
    }

    /**
     * The trimmed query is shown in the search box and triggers a remote search in
     * buildSelectPage, unless preview mode blocks it there.
     */
    public GatGroupTransferActivity setInitialMemberSearchForQa(String query) {
        memberSearchQuery = query == null ? "" : query.trim();
        return this;
    }

    public GatGroupTransferActivity setReadOnlyPreviewForQa() {
        readOnlyQaPreview = true;
        return this;
    }

    public GatGroupTransferActivity setNativeFinancialCards() {
        nativeFinancialCards = true;
        return this;
    }

    public GatGroupTransferActivity setFinancialCardPermission(GatFundsRecovery.CardPermission permission) {
        financialCardPermission = permission;
        return this;
    }

    public GatGroupTransferActivity setMemberSelectionDelegate(MemberSelectionDelegate delegate) {
        memberSelectionDelegate = delegate;
        return this;
    }

    public GatGroupTransferActivity setTransferCompletionDelegate(TransferCompletionDelegate delegate) {
        transferCompletionDelegate = delegate;
        return this;
    }

    /**
     * A non-empty id wins, and otherwise the chat ref is used as the group id. chatId is set
     * either way, and an empty title keeps the current one.
     */
    public GatGroupTransferActivity setGroupContext(String id, long chatRef, String title) {
        if (!TextUtils.isEmpty(id)) {
            groupId = id;
        } else if (chatRef > 0) {
            groupId = String.valueOf(chatRef);
        }
        chatId = chatRef;
        if (!TextUtils.isEmpty(title)) {
            groupTitle = title;
        }
        return this;
    }

    /**
     * Empty arguments leave the current target fields unchanged.
     */
    public GatGroupTransferActivity setTarget(String id, String name) {
        if (!TextUtils.isEmpty(id)) {
            targetUserId = id;
        }
        if (!TextUtils.isEmpty(name)) {
            targetName = name;
        }
        return this;
    }

    /**
     * Flow: block in preview, ignore repeats while a submit is pending, re-read the field,
     * validate, then lock and open the password dialog. The stored amount is replaced by its
     * formatted form so later rebuilds show what was sent.
     */
    private void submitGroupTransfer(Context context) {
        if (readOnlyQaPreview) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (BuildVars.DEBUG_VERSION) {
            Log.e(StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern() + UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId()
                            + StringDecoder.decodeString("").intern() + targetUserId
                            + StringDecoder.decodeString("").intern() + transferAmount);
        }
        if (submitting) {
            return;
        }
        syncAmountInput();
        // Returns null for empty, unparsable or non-positive input, which shows a toast without
        // locking submitting.
        String normalizedAmount = normalizeAmountForSubmit();
        if (TextUtils.isEmpty(normalizedAmount)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        submitting = true;
        transferAmount = normalizedAmount;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            payload.put(StringDecoder.decodeString("").intern(), normalizedAmount);
            payload.put(StringDecoder.decodeString("").intern(), targetUserId);
            payload.put(StringDecoder.decodeString("").intern(), targetName);
            payload.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        } catch (Exception ignored) {
        }
        showPaymentPasswordDialog(context, payload);
    }

    /**
     * With a selection delegate, the choice is reported and this page closes. Otherwise a new
     * amount page inherits the group, target, preview flag and card settings. Its completion is
     * chained so that after the parent delegate runs, this select page removes itself from the
     * stack.
     */
    private void presentGroupTransferAmount(String memberUserId, String memberName) {
        AndroidUtilities.hideKeyboard(root);
        if (memberSelectionDelegate != null) {
            memberSelectionDelegate.onMemberSelected(memberUserId, memberName);
            finishFragment();
            return;
        }
        GatGroupTransferActivity page = new GatGroupTransferActivity(MODE_AMOUNT)
                .setGroupContext(currentGroupId(), chatId, groupTitle)
                .setTarget(memberUserId, memberName);
        if (readOnlyQaPreview) {
            page.setReadOnlyPreviewForQa();
        }
        if (nativeFinancialCards) {
            page.setNativeFinancialCards();
        }
        // Passed even when null, and then GatFundsRecovery on the amount page receives a null
        // permission.
        page.setFinancialCardPermission(financialCardPermission);
        if (transferCompletionDelegate != null) {
            TransferCompletionDelegate parentCompletion = transferCompletionDelegate;
            page.setTransferCompletionDelegate((transferId, fromUserId, toUserId, amount, currency, status, createdAt, message) -> {
                parentCompletion.onTransferCompleted(transferId, fromUserId, toUserId, amount, currency, status, createdAt, message);
                removeSelfFromStack(true);
            });
        }
        presentFragment(page);
    }

    private void openMemberGroupTransferAmount(String memberUserId, String memberName) {
        presentGroupTransferAmount(memberUserId, memberName);
    }

    /**
     * Without a parent activity no dialog can be shown, so the lock is released at once.
     * Cancelling the dialog also releases it through the second callback.
     */
    private void showPaymentPasswordDialog(Context context, JSONObject payload) {
        if (getParentActivity() == null) {
            submitting = false;
            return;
        }
        GatPaymentPasswordDialog dialog = new GatPaymentPasswordDialog(getParentActivity(), password -> confirmGroupTransfer(context, payload, password), () -> submitting = false);
        showDialog(dialog);
    }

    private void confirmGroupTransfer(Context context, JSONObject payload, String password) {
        if (readOnlyQaPreview) {
            submitting = false;
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The password is trimmed before the empty check and before use, so a password of only
        // spaces is rejected with a toast.
        String trimmedPassword = password == null ? "" : password.trim();
        if (trimmedPassword.length() == 0) {
            submitting = false;
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the select page or a preview lacks fundsRecovery, and in that case the lock is
        // released silently.
        if (fundsRecovery == null) {
            submitting = false;
            return;
        }
        fundsRecovery.pay(payload, trimmedPassword, (json, message) -> handleGroupTransferResult(context, json, message));
    }

    /**
     * Releases the submit lock first, so later submits work even when this page is finishing.
     * Results are ignored once the page is finished, detached, or the selected account has
     * changed.
     */
    private void handleGroupTransferResult(Context context, JSONObject json, String message) {
        submitting = false;
        if (isFinished || getParentActivity() == null || UserConfig.selectedAccount != currentAccount) {
            return;
        }
        // A null body means failure. GatRealNameGate may take over for messages that need
        // authentication; otherwise the message or a fixed fallback is shown.
        if (json == null) {
            if (!GatRealNameGate.showAuthenticationRequired(this, message)) {
                Toast.makeText(context, message == null ? StringDecoder.decodeString("").intern() : message, Toast.LENGTH_LONG).show();
            }
            return;
        }
        Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        // Without a completion delegate, the page stays open after success and shows only the
        // toast.
        if (transferCompletionDelegate != null) {
            transferCompletionDelegate.onTransferCompleted(
                    json.optString(StringDecoder.decodeString("").intern()),
                    json.optString(StringDecoder.decodeString("").intern()),
                    json.optString(StringDecoder.decodeString("").intern()),
                    json.optString(StringDecoder.decodeString("").intern()),
                    json.optString(StringDecoder.decodeString("").intern()),
                    json.optString(StringDecoder.decodeString("").intern()),
                    json.optString(StringDecoder.decodeString("").intern()),
                    json.optString(StringDecoder.decodeString("").intern())
            );
            finishFragment();
        }
    }

    /**
     * Falls back to the chat id as text, and then to a fixed constant when neither is set.
     */
    private String currentGroupId() {
        if (!TextUtils.isEmpty(groupId)) {
            return groupId;
        }
        return chatId > 0 ? String.valueOf(chatId) : StringDecoder.decodeString("").intern();
    }

    /**
     * Adds the group id to every request. The numeric chat id is added only when positive.
     */
    private void putGroupPayload(JSONObject payload) {
        if (payload == null) {
            return;
        }
        try {
            payload.put(StringDecoder.decodeString("").intern(), currentGroupId());
            if (chatId > 0) {
                payload.put(StringDecoder.decodeString("").intern(), chatId);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Missing keys and empty values both return the fallback, which is what lets the chained opt
     * calls in appendMembers express key priority.
     */
    private String opt(JSONObject item, String key, String fallback) {
        String value = item.optString(key, "");
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Trims before parsing and returns 0 for empty or non-numeric input. For example, " 42 " gives
     * 42 and "abc" gives 0; every caller treats 0 or less as no user.
     */
    private long parseUserId(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Empty ids never match, so a member with an empty id is never reported as a duplicate.
     */
    private boolean containsMember(List<GroupTransferMember> list, String userId) {
        if (list == null || TextUtils.isEmpty(userId)) {
            return false;
        }
        for (GroupTransferMember member : list) {
            if (member != null && TextUtils.equals(member.userId, userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The generation is bumped even when no remote search will run, so clearing the query also
     * invalidates a search in flight. The 250 ms delay debounces typing: entering "a" then "ab"
     * within that window fires only the "ab" search.
     */
    private void scheduleMemberSearch(Context context) {
        if (memberSearchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(memberSearchRunnable);
            memberSearchRunnable = null;
        }
        final int generation = ++memberSearchGeneration;
        final String query = memberSearchQuery == null ? "" : memberSearchQuery.trim();
        remoteSearchMembers.clear();
        if (readOnlyQaPreview || TextUtils.isEmpty(query) || memberGroupSliceMode || mode != MODE_SELECT) {
            return;
        }
        memberSearchRunnable = () -> {
            memberSearchRunnable = null;
            loadGroupMemberSearchPage(context, query, "", new ArrayList<>(), generation);
        };
        AndroidUtilities.runOnUIThread(memberSearchRunnable, 250L);
    }

    /**
     * The query arrives already lowercased. Member fields are checked first, then the cached
     * user's name, username and phone. A digits-only comparison follows, which lets "+1 555" match
     * a phone whose digits contain "1555".
     */
    private boolean memberMatchesQuery(GroupTransferMember member, String query) {
        if (member == null || TextUtils.isEmpty(query)) {
            return false;
        }
        if (containsIgnoreCase(member.name, query)
                || containsIgnoreCase(member.nickname, query)
                || containsIgnoreCase(member.displayUid, query)
                || containsIgnoreCase(member.userId, query)) {
            return true;
        }
        long userId = parseUserId(member.userId);
        TLRPC.User user = userId > 0 ? MessagesController.getInstance(currentAccount).getUser(userId) : null;
        if (user == null) {
            return false;
        }
        if (containsIgnoreCase(UserObject.getUserName(user), query)
                || containsIgnoreCase(user.username, query)
                || containsIgnoreCase(user.phone, query)) {
            return true;
        }
        // Digit-only phone match needs at least four digits.
        String digitsQuery = digitsOnly(query);
        // Four digits are the minimum, so "55" does not trigger the digit comparison, but "1555"
        // does.
        return !TextUtils.isEmpty(digitsQuery) && digitsQuery.length() >= 4 && digitsOnly(user.phone).contains(digitsQuery);
    }

    private boolean containsIgnoreCase(String value, String query) {
        // Both sides are lowercased with Locale.US, so results do not depend on the device locale.
        // An empty value never matches.
        return !TextUtils.isEmpty(value) && value.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US));
    }

    private String digitsOnly(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Asks the helper to reload each member already known to it. If any were scheduled, the list
     * is re-rendered once after 900 ms with scroll kept, so refreshed avatars appear.
     */
    private void refreshKnownMemberAvatars(Context context) {
        int scheduled = 0;
        for (GroupTransferMember member : members) {
            long userId = parseUserId(member == null ? null : member.userId);
            if (userId <= 0 || !GatUserAvatarHelper.hasUser(currentAccount, userId)) {
                continue;
            }
            GatUserAvatarHelper.reloadUserIfKnown(currentAccount, userId);
            scheduled++;
        }
        if (scheduled == 0) {
            return;
        }
        AndroidUtilities.runOnUIThread(() -> {
            if (root != null && mode == MODE_SELECT) {
                renderMemberRows(context, true);
            }
        }, 900);
    }

    private void requestMissingMemberUsers(Context context) {
        requestMissingMemberUsers(context, members);
    }

    private void requestMissingMemberUsers(Context context, List<GroupTransferMember> source) {
        ArrayList<TLRPC.InputUser> inputUsers = new ArrayList<>();
        for (GroupTransferMember member : source) {
            long userId = parseUserId(member == null ? null : member.userId);
            // A member is requested only with a positive id, a non-zero access hash and no cached
            // user, because the request needs the id and hash together.
            if (userId <= 0 || member.accessHash == 0 || GatUserAvatarHelper.hasUser(currentAccount, userId)) {
                continue;
            }
            TLRPC.TL_inputUser inputUser = new TLRPC.TL_inputUser();
            inputUser.user_id = userId;
            inputUser.access_hash = member.accessHash;
            inputUsers.add(inputUser);
        }
        // Requests are sent in batches of 100 users.
        for (int start = 0; start < inputUsers.size(); start += 100) {
            TLRPC.TL_users_getUsers request = new TLRPC.TL_users_getUsers();
            int end = Math.min(start + 100, inputUsers.size());
            request.id.addAll(inputUsers.subList(start, end));
            requestMemberUsers(context, request);
        }
    }

    private void requestMemberUsers(Context context, TLRPC.TL_users_getUsers request) {
        if (readOnlyQaPreview) {
            return;
        }
        // Errors and non-vector responses are ignored. Cached users feed both avatars and phone or
        // username matching in the search.
        ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> {
            if (!(response instanceof Vector)) {
                return;
            }
            Vector vector = (Vector) response;
            ArrayList<TLRPC.User> users = new ArrayList<>();
            for (Object object : vector.objects) {
                if (object instanceof TLRPC.User) {
                    users.add((TLRPC.User) object);
                }
            }
            if (users.isEmpty()) {
                return;
            }
            MessagesController.getInstance(currentAccount).putUsers(users, false);
            // The rows are re-rendered on the UI thread, and only if this is still a built select
            // page.
            AndroidUtilities.runOnUIThread(() -> {
                if (root != null && mode == MODE_SELECT) {
                    renderMemberRows(context, true);
                }
            });
        });
    }

    /**
     * Empty input shows a fixed default. Otherwise a fixed prefix is placed before the normalized
     * amount.
     */
    private String displayAmount(String value) {
        String normalized = normalizeAmountText(value);
        if (TextUtils.isEmpty(normalized)) {
            return StringDecoder.decodeString("").intern();
        }
        return StringDecoder.decodeString("").intern() + normalized;
    }

    private String normalizeAmountText(String value) {
        if (value == null) {
            return "";
        }
        // Removes two fixed substrings and trims, so both the display and parseDouble see a bare
        // number.
        return value.replace(StringDecoder.decodeString("").intern(), "")
                .replace(StringDecoder.decodeString("").intern(), "")
                .trim();
    }

    /**
     * Reads the live field, in case transferAmount lags behind it.
     */
    private void syncAmountInput() {
        if (amountInput != null && amountInput.getText() != null) {
            transferAmount = amountInput.getText().toString().trim();
        }
    }

    private String normalizeAmountForSubmit() {
        String normalized = normalizeAmountText(transferAmount);
        if (TextUtils.isEmpty(normalized)) {
            return null;
        }
        try {
            double amount = Double.parseDouble(normalized);
            if (amount <= 0D) {
                return null;
            }
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so the
            // server receives a consistent format.
            return String.format(Locale.US, StringDecoder.decodeString("").intern(), amount);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public String toString() {
        return StringDecoder.decodeString("").intern();
    }

    /**
     * When set on the select page, a tap reports the chosen member and closes the page instead of
     * opening an amount page.
     */
    public interface MemberSelectionDelegate {
        void onMemberSelected(String userId, String name);
    }

    /**
     * Receives, in this order, the eight strings read from the success JSON in
     * handleGroupTransferResult.
     */
    public interface TransferCompletionDelegate {
        void onTransferCompleted(String transferId, String fromUserId, String toUserId, String amountText, String createdAt, String state, String message, String source);
    }

    /**
     * An immutable row model shared by the business parser and the native merge, compared
     * everywhere by its userId string.
     */
    private static final class GroupTransferMember {
        final String userId;
        final String name;
        final String nickname;
        final String displayUid;
        final String avatarKey;
        final long accessHash;
        final String role;

        GroupTransferMember(String userId, String name, String nickname, String displayUid, String avatarKey, long accessHash, String role) {
            this.userId = userId;
            this.name = name;
            this.nickname = nickname;
            this.displayUid = displayUid;
            this.avatarKey = avatarKey;
            this.accessHash = accessHash;
            this.role = role;
        }

        /**
         * True for either of two role constants. It drives the no-query filter, the badge and the
         * narrower name width.
         */
        boolean isManager() {
            return StringDecoder.decodeString("").intern().equals(role) || StringDecoder.decodeString("").intern().equals(role);
        }

        /**
         * Sort key: 0 and 1 for the two leading roles, 2 for everything else.
         */
        int roleOrder() {
            if (StringDecoder.decodeString("").intern().equals(role)) {
                return 0;
            }
            if (StringDecoder.decodeString("").intern().equals(role)) {
                return 1;
            }
            return 2;
        }

    }

    /**
     * Empty before- and on-change callbacks, so the two watchers on this page only implement
     * afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
