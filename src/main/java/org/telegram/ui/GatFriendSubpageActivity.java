/*
 * Shows one of four friend subpages (incoming friend requests, joined groups, blacklist or blocked
 * users) on top of a sliced background image, hiding the image's built-in rows and overlaying live
 * rows. createView draws the slice page and starts a mode-specific load through
 * GatProtocolRepository. Each reply fills one row list, sets its loaded flag and calls
 * rebuildContent, which clears the content layer and redraws everything from those lists. Group
 * loading falls back from the server call to the cached MTProto dialog list, with generation
 * counters and delayed retries that drop stale callbacks. Accept, reject, unblock and remove
 * actions run one at a time behind savingAction and drop the row locally on success.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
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
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The fragment's one mode is fixed at construction, and every build, load and action method
 * branches on it. It also listens for updateInterfaces so that user rows are redrawn when cached
 * user data changes.
 */
public class GatFriendSubpageActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Mode values passed to the constructor; buildSlicePage maps them to a slice state type, where
     * MODE_BLACKLIST and MODE_BLOCKED share state 3.
     */
    public static final int MODE_REQUESTS = 0;
    public static final int MODE_GROUPS = 1;
    public static final int MODE_BLACKLIST = 2;
    public static final int MODE_BLOCKED = 3;
    /**
     * Same value as MODE_BLOCKED, so every check for MODE_BLOCKED also covers it.
     */
    @Deprecated
    public static final int MODE_MUTED = MODE_BLOCKED;

    /**
     * Design width in dp that the layout numbers were written for; updateScaleFactor divides the
     * real screen width by it.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 47;
    /**
     * Top of the scrollable row panel in design dp, used both for the ScrollView position and in
     * panelHeightDp.
     */
    private static final int PANEL_TOP_DP = 108;
    private static final int PANEL_WIDTH_DP = 351;
    private static final int PANEL_HEIGHT_DP = 632;
    private static final int PANEL_LEFT_DP = 16;
    private static final int CARD_WIDTH_DP = 340;
    private static final int CARD_HEIGHT_DP = 69;
    private static final int CARD_LEFT_DP = 21;
    private static final int GROUP_EXTRA_FIRST_TOP_DP = 342;
    /**
     * Vertical distance in design dp between consecutive cards in the scrollable group and
     * blacklist lists.
     */
    private static final int GROUP_EXTRA_ROW_STEP_DP = 74;
    private static final int STATUS_OFFSET_DP = 55;
    private static final int SLICE_STATUS_OFFSET_DP = 38;
    /**
     * Avatar rectangle inside a group row of the slice image, in the renderer's pixel coordinates,
     * passed to GatSliceStateRenderer.addViewPx.
     */
    private static final int GROUP_AVATAR_SOURCE_LEFT_PX = 109;
    private static final int GROUP_AVATAR_SOURCE_HEIGHT_PX = 147;
    private static final int GROUP_AVATAR_SOURCE_WIDTH_PX = 148;
    private static final int GROUP_SLICE_ROW_COUNT = 3;
    /**
     * How long the group server call may take before loading moves on to the chat-list fallback.
     */
    private static final long DYNAMIC_FALLBACK_DELAY_MS = 2500;

    /**
     * Chosen once in the constructor and never changed, so a fragment instance always shows the
     * same subpage.
     */
    private final int mode;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Row lists filled by the apply methods; each is cleared and refilled on every successful
     * load, and rebuildContent draws from them.
     */
    private final List<FriendRequestRow> requestRows = new ArrayList<>();
    private final List<GroupRow> groupRows = new ArrayList<>();
    private final List<BlacklistRow> blacklistRows = new ArrayList<>();

    private FrameLayout content;
    private ScrollView groupRowsScroll;
    private FrameLayout groupRowsContainer;
    private ScrollView privateSettingRowsScroll;
    private FrameLayout privateSettingRowsContainer;
    /**
     * Screen width divided by DESIGN_WIDTH_DP; s, px and scaleFont multiply by it so the design
     * layout stretches to the device width.
     */
    private float scaleFactor = 1f;
    /**
     * Set by readQaState from shared preferences. When true, no data is loaded, notifications do
     * not rebuild the page and the fixed rows from groupRowAt, requestRowAt and blacklistRowAt are
     * used instead.
     */
    private boolean qaMatchPsd;
    /**
     * Visibility flags for the two fixed rows; readQaState sets them and removeRequestRow or
     * removeBlacklistRow clears them when the matching fixed user id is removed.
     */
    private boolean firstRequestVisible;
    private boolean secondRequestVisible;
    private boolean firstBlacklistVisible;
    private boolean secondBlacklistVisible;
    /**
     * Becomes true once a reply for the mode has been applied, even an empty one; after that,
     * slice actions draw from the row lists and show an empty state when a list is empty.
     */
    private boolean requestDataLoaded;
    private boolean groupDataLoaded;
    private boolean blacklistDataLoaded;
    private boolean showBottomTabBar = true;
    /**
     * True while one accept, reject, unblock or blacklist call is in flight; all action methods
     * return early while it is set, so a second tap cannot send a second request.
     */
    private boolean savingAction;
    /**
     * Guards loadMainTabVisibility so that only one request runs at a time; both the reply and the
     * timeout clear it.
     */
    private boolean mainTabVisibilityRequestInFlight;
    /**
     * Bumped on each new request, on timeout and on cancel; a reply whose captured generation no
     * longer matches is ignored.
     */
    private int mainTabVisibilityGeneration;
    /**
     * Bumped once per group load in loadCurrentModeData. Timeouts, retries and avatar rebuilds
     * capture it and do nothing once a newer load has started.
     */
    private int groupLoadGeneration;
    private Runnable mainTabVisibilityTimeout;
    private Runnable groupLoadTimeoutRunnable;

    /**
     * Repeating poll that reloads the tab-visibility flag every 5000 ms while the fragment is
     * resumed, shows the tab bar and belongs to the selected account.
     */
    private final Runnable mainTabVisibilityRefresh = new Runnable() {
        @Override
        public void run() {
            // Stopping here without reposting ends the loop; onResume starts it again.
            if (isPaused() || isFinished || !showBottomTabBar || getParentActivity() == null || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            loadMainTabVisibility();
            // Reposts itself after the load call, so the delay counts from this run rather than
            // from the reply.
            AndroidUtilities.runOnUIThread(this, 5000);
        }
    };

    public GatFriendSubpageActivity(int mode) {
        this.mode = mode;
    }

    @Override
    public View createView(Context context) {
        // The action bar is not added to the container; the slice image supplies the page header.
        actionBar.setAddToContainer(false);
        // Must run before any view is built because every size below goes through scaleFactor.
        updateScaleFactor();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);
        content = new FrameLayout(context);
        root.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // Shifts the whole content layer down by 17 scaled dp; the bottom tab bar sits on root,
        // not content, so it is not shifted and survives rebuildContent.
        content.setTranslationY(px(17f));

        // Read before the first buildSlicePage because qaMatchPsd and the row flags decide which
        // rows are drawn.
        readQaState(context);
        buildSlicePage(context);
        // The constant 4 is passed to GatMainTabsNavigator as the tab to attach for this page.
        if (showBottomTabBar) {
            GatMainTabsNavigator.attachBottomTabBar(context, root, this, 4);
        }
        // Starts the asynchronous load after the first draw, so the page first appears in its
        // not-loaded state, such as the loading text for groups.
        loadCurrentModeData(context);
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public boolean onFragmentCreate() {
        // Paired with removeObserver in onFragmentDestroy; without the removal the notification
        // center would keep calling a destroyed fragment.
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Cancels the polling loop and its pending timeout before the observer is removed, so no
        // delayed callback runs on the finished fragment.
        cancelMainTabVisibilityRefresh();
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        // Stops polling while the fragment is hidden; onResume restarts it.
        cancelMainTabVisibilityRefresh();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removes any queued run first so that resuming twice cannot leave two copies of the loop
        // posted.
        AndroidUtilities.cancelRunOnUIThread(mainTabVisibilityRefresh);
        if (showBottomTabBar) {
            mainTabVisibilityRefresh.run();
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Rebuilds only for this account's updateInterfaces, only after createView has made
        // content, never with qaMatchPsd, and not in MODE_GROUPS, whose rows come from chat data
        // refreshed by its own scheduled rebuilds.
        if (account == currentAccount && id == NotificationCenter.updateInterfaces && content != null && !qaMatchPsd && (mode == MODE_REQUESTS || mode == MODE_BLACKLIST || mode == MODE_BLOCKED)) {
            rebuildContent(content.getContext());
        }
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Builder-style setter that must be called before createView, since createView and
     * panelHeightDp read the flag when they run.
     */
    public GatFriendSubpageActivity setShowBottomTabBar(boolean value) {
        showBottomTabBar = value;
        return this;
    }

    private void buildSlicePage(Context context) {
        // Maps the mode to the renderer's state type: requests 1, groups 2, blacklist 3, and
        // blocked also 3, so the two list modes share one background.
        int sliceStateType = mode == MODE_BLOCKED ? 3 : mode + 1;
        List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawAddFriendState(content, context, sliceStateType, true);
        // Binds the slice at that exact rectangle, the header back arrow area, to close the
        // fragment.
        bindSliceClick(slices, 76, 161, 48, 59, v -> finishFragment());
        // Hides slices in a band near the bottom of the image, in renderer pixel coordinates.
        hideSliceArea(slices, 0, 2240, 1125, 300);

        if (mode == MODE_BLACKLIST || mode == MODE_BLOCKED) {
            // Removes the small header slices in this area and then draws a centred mode-specific
            // heading over the same spot, with a blue shadow matching the header style.
            hideSmallSlicesInArea(slices, 360, 125, 405, 110, 360, 100);
            TextView desc = text(context, mode == MODE_BLOCKED ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 18, 0xffffffff, true);
            desc.setGravity(Gravity.CENTER);
            desc.setShadowLayer(px(2f), px(1f), px(2f), 0xff1d4bb0);
            GatSliceStateRenderer.addViewPx(content, desc, 400, 145, 325, 71);
        }
        // Each mode adds its own rows on top of the slices; all three read the current row lists,
        // so rebuildContent can call this again after data changes.
        if (mode == MODE_REQUESTS) {
            addRequestSliceActions(context, slices);
        } else if (mode == MODE_GROUPS) {
            addGroupSliceActions(context, slices);
        } else if (mode == MODE_BLACKLIST || mode == MODE_BLOCKED) {
            addBlacklistSliceActions(context, slices);
        }
    }

    private void buildTopBar(Context context) {
        View statusSpacer = new View(context);
        statusSpacer.setBackgroundColor(0xffffffff);
        addView(content, statusSpacer, DESIGN_WIDTH_DP, 55, 0, 0);
        addImage(content, context, R.drawable.im_friend_sub_top_bar, DESIGN_WIDTH_DP, 47, 0, 55, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_friend_sub_back_arrow, 14, 18, 26, 71, ImageView.ScaleType.FIT_CENTER);

        View backTap = new View(context);
        backTap.setClickable(true);
        backTap.setOnClickListener(v -> finishFragment());
        addView(content, backTap, 48, 48, 8, 55);

        TextView title = text(context, title(), 20, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(px(2f), px(1f), px(2f), 0xff1d4bb0);
        addView(content, title, DESIGN_WIDTH_DP, 47, 0, 55);
    }

    /**
     * Sends the mode's load request unless qaMatchPsd is set, in which case the fixed rows already
     * chosen by readQaState stay on screen.
     */
    private void loadCurrentModeData(Context context) {
        if (qaMatchPsd) {
            return;
        }
        if (mode == MODE_REQUESTS) {
            // Request payload of an empty string and a count of 20; put on a fresh JSONObject with
            // these values is not expected to throw, so the catch only stops the method from
            // having to declare the exception.
            JSONObject payload = new JSONObject();
            try {
                payload.put(StringDecoder._se_v1("").intern(), "");
                payload.put(StringDecoder._se_v1("").intern(), 20);
            } catch (Exception ignored) {
            }
            // On failure or missing data the list stays unloaded and the page keeps its current
            // state without a message.
            protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), payload, (ref, response, data) -> {
                if (!ref || data == null) {
                    return;
                }
                JSONArray requests = data.optJSONArray(StringDecoder._se_v1("").intern());
                int requestCount = requests == null ? 0 : requests.length();
                // Uses the server's count field when present and otherwise the array length,
                // clamped at zero; for example, 3 requests and no count field post badge 3.
                int badgeCount = Math.max(0, data.optInt(StringDecoder._se_v1("").intern(), requestCount));
                // Posted before the rows are applied so that other screens showing the request
                // badge update even when the list array is missing and applyFriendRequests returns
                // early.
                getNotificationCenter().postNotificationName(NotificationCenter.friendRequestBadgeChanged, badgeCount);
                applyFriendRequests(context, requests);
            });
        } else if (mode == MODE_GROUPS) {
            // New generation for this load; the reply and the timeout compare against it so that a
            // reply from an earlier load cannot overwrite this one.
            int generation = ++groupLoadGeneration;
            // If no reply arrives within DYNAMIC_FALLBACK_DELAY_MS, the timeout starts the
            // chat-list fallback with this same generation.
            scheduleGroupLoadTimeout(context, generation, false);
            protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), null, (ref, response, data) -> {
                if (generation != groupLoadGeneration) {
                    return;
                }
                cancelGroupLoadTimeout();
                // A failed call, missing data and an empty array all lead to the chat-list
                // fallback below rather than an empty page.
                JSONArray groups = ref && data != null ? data.optJSONArray(StringDecoder._se_v1("").intern()) : null;
                if (groups != null && groups.length() > 0) {
                    applyGroups(context, groups);
                    return;
                }
                loadGroupsFromChatList(context, generation);
            });
        } else {
            // Both list modes use one call. On failure an empty list is applied so that the page
            // leaves its loading state, and then a modal shows the server message or a fallback
            // text.
            protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), null, (ref, response, data) -> {
                if (ref && data != null) {
                    applyBlacklist(context, data.optJSONArray(StringDecoder._se_v1("").intern()));
                    return;
                }
                applyBlacklist(context, new JSONArray());
                boolean noResponse = TextUtils.isEmpty(response);
                String fallback = StringDecoder._se_v1("").intern();
                // GatUserMessage.forDisplay gets the raw response and the fallback; with no
                // response the fallback is shown directly.
                String message = !noResponse ? GatUserMessage.forDisplay(response, fallback) : fallback;
                showModal(StringDecoder._se_v1("").intern(), message);
            });
        }
    }

    /**
     * Second stage of group loading. It reads groups from the MTProto dialogs already in memory,
     * and if none are there it asks the controller for dialogs and polls again after 1, 3 and 6
     * seconds. A 9-second timeout then applies an empty list if still nothing is loaded.
     */
    private void loadGroupsFromChatList(Context context, int generation) {
        // A newer load has started, so this fallback is dropped.
        if (generation != groupLoadGeneration) {
            return;
        }
        // Replaces the first-stage timeout with the longer fallback one.
        scheduleGroupLoadTimeout(context, generation, true);
        // A true result means at least one group row was built, so the pending timeout is no
        // longer needed.
        if (applyGroupsFromMtprotoDialogs(context)) {
            cancelGroupLoadTimeout();
            return;
        }
        MessagesController controller = getMessagesController();
        // Dialog loading is started only when folder 0 is not already loading, to avoid a
        // duplicate request; 100 is the page size passed to loadDialogs.
        if (!controller.isLoadingDialogs(0)) {
            controller.loadDialogs(0, 0, 100, true);
        }
        // All three retries share the generation and stop at the first one that finds groups,
        // because that one cancels the timeout, though later retries still rebuild from the
        // dialogs.
        scheduleGroupMtprotoRetry(context, generation, 1000);
        scheduleGroupMtprotoRetry(context, generation, 3000);
        scheduleGroupMtprotoRetry(context, generation, 6000);
    }

    /**
     * Fetches the tab list and stores one tab's boolean visibility in main settings under a key
     * suffixed with the user id. A 20-second timeout frees the in-flight guard if no reply comes.
     */
    private void loadMainTabVisibility() {
        if (mainTabVisibilityRequestInFlight || isPaused() || isFinished || !showBottomTabBar || getParentActivity() == null || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder._se_v1("").intern(), true);
        } catch (Exception ignored) {
            return;
        }
        // Account and user id are captured so that the reply can be ignored if the account or its
        // signed-in user changed while the request was running.
        final int account = currentAccount;
        final long userId = UserConfig.getInstance(account).getClientUserId();
        final int generation = ++mainTabVisibilityGeneration;
        mainTabVisibilityRequestInFlight = true;
        // On timeout, bumps the generation so that a late reply is ignored and clears the
        // in-flight flag so that the next poll can send again.
        mainTabVisibilityTimeout = () -> {
            if (generation != mainTabVisibilityGeneration) {
                return;
            }
            mainTabVisibilityGeneration++;
            mainTabVisibilityRequestInFlight = false;
        };
        AndroidUtilities.runOnUIThread(mainTabVisibilityTimeout, 20000);
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), payload, (ref, response, data) -> {
            // Besides the generation, drops replies for a paused or finished fragment or for a
            // different account or user.
            if (generation != mainTabVisibilityGeneration || isPaused() || isFinished || currentAccount != account || account != UserConfig.selectedAccount || userId != UserConfig.getInstance(account).getClientUserId()) {
                return;
            }
            AndroidUtilities.cancelRunOnUIThread(mainTabVisibilityTimeout);
            mainTabVisibilityRequestInFlight = false;
            if (!ref || data == null) {
                return;
            }
            JSONArray tabKeys = data.optJSONArray(StringDecoder._se_v1("").intern());
            if (tabKeys == null) {
                return;
            }
            // Scans for the first object whose tab key matches; non-object entries are skipped and
            // the loop stops after that one item.
            for (int i = 0; i < tabKeys.length(); i++) {
                JSONObject item = tabKeys.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String tabKey = item.optString(StringDecoder._se_v1("").intern());
                if (!StringDecoder._se_v1("").intern().equals(tabKey)) {
                    continue;
                }
                Object rawVisibility = item.opt(StringDecoder._se_v1("").intern());
                // Only a real JSON boolean is stored; a missing value or one of another type
                // leaves the saved setting as it was.
                if (rawVisibility instanceof Boolean) {
                    MessagesController.getMainSettings(account).edit()
                            .putBoolean(StringDecoder._se_v1("").intern() + userId, (Boolean) rawVisibility)
                            .apply();
                }
                break;
            }
        });
    }

    /**
     * Stops the loop and any pending timeout, and bumps the generation so that an in-flight reply
     * is ignored once it arrives.
     */
    private void cancelMainTabVisibilityRefresh() {
        AndroidUtilities.cancelRunOnUIThread(mainTabVisibilityRefresh);
        AndroidUtilities.cancelRunOnUIThread(mainTabVisibilityTimeout);
        mainTabVisibilityGeneration++;
        mainTabVisibilityRequestInFlight = false;
    }

    /**
     * Rebuilds requestRows from the server array and marks requests as loaded even if every item
     * is filtered out. A null array leaves the old state untouched.
     */
    private void applyFriendRequests(Context context, JSONArray requests) {
        if (requests == null) {
            return;
        }
        requestDataLoaded = true;
        requestRows.clear();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject item = requests.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Keeps only items whose state equals the expected value; a missing state field
            // defaults to that value, so such items are kept.
            String stateKey = StringDecoder._se_v1("").intern();
            String expectedState = StringDecoder._se_v1("").intern();
            if (!expectedState.equals(item.optString(stateKey, expectedState))) {
                continue;
            }
            FriendRequestRow row = new FriendRequestRow();
            row.requestId = item.optLong(StringDecoder._se_v1("").intern(), 0);
            String userIdKey = StringDecoder._se_v1("").intern();
            String fallbackUserIdKey = StringDecoder._se_v1("").intern();
            // Reads the user id from the first key, falling back to the second when the first is
            // absent; the check below also falls back when the first key is present but 0 or
            // negative.
            row.targetUserId = item.optLong(userIdKey, item.optLong(fallbackUserIdKey, 0));
            if (row.targetUserId <= 0) {
                row.targetUserId = item.optLong(fallbackUserIdKey, 0);
            }
            // Display UID comes from one key, or from a second key when the first is empty, and is
            // then normalized by GatDisplayUid.value.
            row.name = item.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            row.displayUid = item.optString(StringDecoder._se_v1("").intern(), "");
            if (TextUtils.isEmpty(row.displayUid)) {
                row.displayUid = item.optString(StringDecoder._se_v1("").intern(), "");
            }
            row.displayUid = GatDisplayUid.value(row.displayUid);
            row.message = item.optString(StringDecoder._se_v1("").intern(), "");
            // An empty message, or one recognized by isDefaultFriendRequestMessage, is replaced
            // with a fixed text.
            if (isDefaultFriendRequestMessage(row.message)) {
                row.message = StringDecoder._se_v1("").intern();
            }
            row.avatarKey = item.optString(StringDecoder._se_v1("").intern(), "");
            row.vipLevel = item.optString(StringDecoder._se_v1("").intern(), "");
            // VIP if the level string passes isVipLevel or the boolean flag is set.
            row.vip = isVipLevel(row.vipLevel) || item.optBoolean(StringDecoder._se_v1("").intern(), false);
            row.identityBadge = GatIdentityBadge.fromJson(item);
            // Rows without a positive target user id are dropped, since accepting, rejecting and
            // drawing the avatar all need the id.
            if (row.targetUserId > 0) {
                requestRows.add(row);
            }
        }
        // Asks for fresh user data before redrawing; the delayed rebuilds it schedules pick up
        // avatars that arrive later.
        requestUserAvatarRefresh(context);
        rebuildContent(context);
    }

    /**
     * Rebuilds groupRows from the server array; the role string sets owner or admin by comparison
     * with two fixed values, and any other role leaves both false.
     */
    private void applyGroups(Context context, JSONArray groups) {
        if (groups == null) {
            return;
        }
        groupDataLoaded = true;
        groupRows.clear();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject item = groups.optJSONObject(i);
            if (item == null) {
                continue;
            }
            GroupRow row = new GroupRow();
            row.groupId = item.optLong(StringDecoder._se_v1("").intern(), 0);
            row.title = item.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            row.avatarKey = item.optString(StringDecoder._se_v1("").intern(), "");
            row.memberCount = item.optInt(StringDecoder._se_v1("").intern(), 0);
            String role = item.optString(StringDecoder._se_v1("").intern(), "");
            row.owner = StringDecoder._se_v1("").intern().equals(role);
            row.admin = StringDecoder._se_v1("").intern().equals(role);
            groupRows.add(row);
        }
        // Called after the list is rebuilt and before drawing, so GatFriendsActivity is told about
        // exactly the ids now listed.
        markVisibleGroupsSeen();
        requestGroupAvatarRefresh(context);
        rebuildContent(context);
    }

    private void applyGroupsFromChatDialogs(Context context, JSONArray dialogs) {
        groupDataLoaded = true;
        groupRows.clear();
        if (dialogs != null) {
            for (int i = 0; i < dialogs.length(); i++) {
                JSONObject item = dialogs.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String dialogType = item.optString(StringDecoder._se_v1("").intern(), "");
                if (!StringDecoder._se_v1("").intern().equals(dialogType)) {
                    continue;
                }
                GroupRow row = new GroupRow();
                row.groupId = groupIdFromDialog(item);
                row.title = item.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                row.avatarKey = item.optString(StringDecoder._se_v1("").intern(), "");
                row.memberCount = item.optInt(StringDecoder._se_v1("").intern(), 0);
                row.owner = false;
                row.admin = false;
                if (row.groupId > 0) {
                    groupRows.add(row);
                }
            }
        }
        markVisibleGroupsSeen();
        requestGroupAvatarRefresh(context);
        rebuildContent(context);
    }

    /**
     * Builds group rows from the controller's cached dialogs. Non-chat, folder and encrypted
     * dialogs are skipped, as are chats the controller does not know. Returns false when no
     * dialogs exist or none produced a row.
     */
    private boolean applyGroupsFromMtprotoDialogs(Context context) {
        ArrayList<TLRPC.Dialog> dialogs = mtprotoDialogs();
        if (dialogs == null || dialogs.isEmpty()) {
            return false;
        }
        // Once dialogs exist, the page is marked loaded and redrawn even if no group qualifies, so
        // it shows the empty state while retries continue.
        groupDataLoaded = true;
        groupRows.clear();
        MessagesController controller = getMessagesController();
        for (int i = 0; i < dialogs.size(); i++) {
            TLRPC.Dialog dialog = dialogs.get(i);
            if (dialog == null) {
                continue;
            }
            // initDialog fills in the dialog's id from its peer; the next line still falls back to
            // the peer id when id stays 0.
            DialogObject.initDialog(dialog);
            long dialogId = dialog.id != 0 ? dialog.id : DialogObject.getPeerDialogId(dialog.peer);
            if (dialogId == 0 || DialogObject.isFolderDialogId(dialogId) || DialogObject.isEncryptedDialog(dialogId) || !DialogObject.isChatDialog(dialogId)) {
                continue;
            }
            // Chat dialog ids are negative, so negating gives the positive chat id; a dialog id of
            // -123 looks up chat 123.
            long groupId = -dialogId;
            TLRPC.Chat chat = controller.getChat(groupId);
            if (chat == null) {
                continue;
            }
            GroupRow row = new GroupRow();
            row.groupId = groupId;
            row.title = safeText(chat.title, StringDecoder._se_v1("").intern());
            // Every MTProto row gets the same fixed avatar key; realGroupAvatar uses the chat
            // photo first and reaches this key only when the chat has no photo.
            row.avatarKey = StringDecoder._se_v1("").intern();
            row.memberCount = Math.max(0, chat.participants_count);
            row.owner = false;
            row.admin = false;
            groupRows.add(row);
        }
        markVisibleGroupsSeen();
        requestGroupAvatarRefresh(context);
        rebuildContent(context);
        return !groupRows.isEmpty();
    }

    /**
     * Rebuilds blacklistRows from the server array; items whose boolean flag is false are skipped,
     * and a missing flag counts as true.
     */
    private void applyBlacklist(Context context, JSONArray blacklist) {
        if (blacklist == null) {
            return;
        }
        blacklistDataLoaded = true;
        blacklistRows.clear();
        for (int i = 0; i < blacklist.length(); i++) {
            JSONObject item = blacklist.optJSONObject(i);
            if (item == null || !item.optBoolean(StringDecoder._se_v1("").intern(), true)) {
                continue;
            }
            BlacklistRow row = new BlacklistRow();
            row.targetUserId = item.optLong(StringDecoder._se_v1("").intern(), 0);
            row.name = item.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            row.displayUid = item.optString(StringDecoder._se_v1("").intern(), "");
            row.avatarKey = item.optString(StringDecoder._se_v1("").intern(), "");
            row.vipLevel = item.optString(StringDecoder._se_v1("").intern(), "");
            row.vip = isVipLevel(row.vipLevel) || item.optBoolean(StringDecoder._se_v1("").intern(), false);
            row.identityBadge = GatIdentityBadge.fromJson(item);
            // Rows without a positive user id are dropped, since the remove button and avatar need
            // the id.
            if (row.targetUserId > 0) {
                blacklistRows.add(row);
            }
        }
        requestUserAvatarRefresh(context);
        rebuildContent(context);
    }

    /**
     * Reads a test-mode flag and a second flag from private preferences; qaMatchPsd needs both,
     * and in that case the two fixed rows for the mode become visible.
     */
    private void readQaState(Context context) {
        SharedPreferences qa = context.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE);
        String testModeKey = StringDecoder._se_v1("").intern();
        boolean hasTestMode = qa.getBoolean(testModeKey, false);
        qaMatchPsd = hasTestMode && qa.getBoolean(StringDecoder._se_v1("").intern(), false);
        if (qaMatchPsd) {
            if (mode == MODE_REQUESTS) {
                firstRequestVisible = true;
                secondRequestVisible = true;
            } else if (mode == MODE_BLACKLIST || mode == MODE_BLOCKED) {
                firstBlacklistVisible = true;
                secondBlacklistVisible = true;
            }
        }
        // The test-mode key is removed after it is read, so only this createView sees it and later
        // openings fall back to normal loading.
        if (hasTestMode) {
            qa.edit().remove(testModeKey).apply();
        }
    }

    /**
     * For example, a 1080 px wide screen at density 3 is 360 dp, giving 360/375 = 0.96; a zero
     * width falls back to the design width, giving 1.
     */
    private void updateScaleFactor() {
        float currentWidthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (currentWidthDp <= 0f) {
            currentWidthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = currentWidthDp / DESIGN_WIDTH_DP;
    }

    /**
     * Places an image at design-dp coordinates through addView, so its size and position are
     * scaled.
     */
    private ImageView addImage(FrameLayout parent, Context context, int resId, int width, int height, int left, int top, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addView(parent, image, width, height, left, top);
        return image;
    }

    /**
     * Adds a card directly on the content layer.
     */
    private FrameLayout addCard(Context context, int top) {
        return addCard(context, content, top);
    }

    /**
     * Card is a fixed 340×69 design-dp frame at x 21 with the card image stretched behind the
     * row's children; callers only choose the top.
     */
    private FrameLayout addCard(Context context, FrameLayout parent, int top) {
        FrameLayout card = new FrameLayout(context);
        addView(parent, card, CARD_WIDTH_DP, CARD_HEIGHT_DP, CARD_LEFT_DP, top);
        card.addView(cutImage(context, R.drawable.im_friend_sub_card, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        return card;
    }

    private void addRequestRow(Context context, int top, long targetUserId, int avatarRes, String name, GatIdentityBadge identityBadge, String source) {
        FrameLayout card = addCard(context, top);
        if (!addRealUserAvatarDp(card, context, targetUserId, name, 49, 49, 14, 5)) {
            addImage(card, context, avatarRes, 49, 49, 14, 5, ImageView.ScaleType.FIT_CENTER);
        }
        addNameBadge(context, card, name, 67, 8);
        addRankBadge(context, card, identityBadge, name.length() > 2 ? 116 : 104, 8);
        TextView sourceText = text(context, source, 10, 0xff000000, false);
        sourceText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        sourceText.setSingleLine(true);
        sourceText.setBackgroundResource(R.drawable.im_friend_sub_message_bg);
        sourceText.setPadding(px(3), 0, px(3), 0);
        alignFramedText(sourceText);
        addView(card, sourceText, 159, 16, 67, 37);
        addSmallButton(context, card, StringDecoder._se_v1("").intern(), false, 213, 17, () -> handleFriendRequest(context, targetUserId, name, false));
        addSmallButton(context, card, StringDecoder._se_v1("").intern(), true, 275, 17, () -> handleFriendRequest(context, targetUserId, name, true));
    }

    private void addRequestRow(Context context, int top, long targetUserId, int avatarRes, String name, boolean vip, String source) {
        addRequestRow(context, top, targetUserId, avatarRes, name, GatIdentityBadge.fromLegacy(vip ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()), source);
    }

    private void addSmallButton(Context context, FrameLayout parent, String label, boolean primary, int left, int top, Runnable action) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(v -> action.run());
        addView(parent, button, 48, 18, left, top);
        button.addView(cutImage(context, primary ? R.drawable.im_friend_sub_button_blue : R.drawable.im_friend_sub_button_white, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView text = text(context, label, 14, primary ? 0xff002b9b : 0xff555555, true);
        text.setGravity(Gravity.CENTER);
        alignFramedText(text);
        button.addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    /**
     * Names longer than two characters get the wider 45 dp badge and the remark background;
     * shorter names get 33 dp and the plain name background.
     */
    private void addNameBadge(Context context, FrameLayout parent, String name, int left, int top) {
        addView(parent, badgeText(context, name, 14, 0xff000000, name.length() > 2 ? R.drawable.im_friends_remark_bg : R.drawable.im_friends_name_bg), name.length() > 2 ? 45 : 33, 18, left, top);
    }

    /**
     * Draws the main identity badge and, when the badge has a separate VIP part, a membership
     * badge 3 dp to its right. The main badge is shrunk so that both end by x 209.
     */
    private void addRankBadge(Context context, FrameLayout parent, GatIdentityBadge identityBadge, int left, int top) {
        GatIdentityBadge membership = identityBadge.hasSeparateVip() ? identityBadge.membershipBadge("") : null;
        int membershipWidth = membership == null ? 0 : identityBadgeWidthDp(membership);
        int gap = membership == null ? 0 : 3;
        int maxMainRight = 209;
        // For example, left 116, membership width 29 and gap 3 give a main width of at most
        // 209-116-3-29 = 61 dp.
        int mainWidth = Math.min(identityBadgeWidthDp(identityBadge), maxMainRight - left - gap - membershipWidth);
        addView(parent, identityBadgeView(context, identityBadge), mainWidth, 9, left, top);
        if (membership != null) {
            addView(parent, identityBadgeView(context, membership), membershipWidth, 9, left + mainWidth + gap, top);
        }
    }

    /**
     * Estimates a badge width in dp from the text: 10 plus 15 per code point above 127 and 8 per
     * other code point, clamped to the range given. "ab" gives 26, then 37 at minimum 37.
     */
    private int dynamicBadgeWidthDp(String value, int minWidth, int maxWidth) {
        String text = safeText(value, "");
        int width = 10;
        // Steps by code point, so a surrogate pair counts once.
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            width += codePoint > 127 ? 15 : 8;
            i += Character.charCount(codePoint);
        }
        return Math.min(maxWidth, Math.max(minWidth, width));
    }

    /**
     * Builds a small single-line badge from the GatIdentityBadge's name and colors, with a 1 dp
     * border only when the badge has a border color, and an ellipsis when the text does not fit.
     */
    private TextView identityBadgeView(Context context, GatIdentityBadge badge) {
        TextView identityText = text(context, badge.name, 7, badge.textColor, true);
        centerFramedText(identityText);
        identityText.setSingleLine(true);
        identityText.setEllipsize(TextUtils.TruncateAt.END);
        GradientDrawable drawable = roundRect(badge.bgColor, 2);
        if (badge.hasBorderColor) {
            drawable.setStroke(px(1), badge.borderColor);
        }
        identityText.setBackground(drawable);
        return identityText;
    }

    /**
     * Width in dp of 7 per character plus 8, clamped to 21..80; a 3-character name gives 29, an
     * empty one 21 and a 12-character one 80.
     */
    private int identityBadgeWidthDp(GatIdentityBadge badge) {
        return Math.max(21, Math.min(80, badge.name.length() * 7 + 8));
    }

    /**
     * Returns a chat-photo view for a known chat with a photo; otherwise it tries the avatar-key
     * fallback. Null means nothing better than the default image is available.
     */
    private View realGroupAvatar(Context context, GroupRow data, float radiusDp) {
        if (data == null || data.groupId <= 0) {
            return null;
        }
        TLRPC.Chat chat = getMessagesController().getChat(data.groupId);
        if (chat == null || chat.photo == null || chat.photo instanceof TLRPC.TL_chatPhotoEmpty) {
            return groupAvatarKeyFallback(context, data, radiusDp);
        }
        // TYPE_SMALL asks for the small version of the chat photo.
        ImageLocation location = ImageLocation.getForChat(chat, ImageLocation.TYPE_SMALL);
        if (location == null) {
            return groupAvatarKeyFallback(context, data, radiusDp);
        }
        BackupImageView image = new BackupImageView(context);
        image.getImageReceiver().setCurrentAccount(currentAccount);
        image.setRoundRadius(px(radiusDp));
        image.setImage(location, StringDecoder._se_v1("").intern(), (Drawable) null, chat);
        return image;
    }

    /**
     * Dp placement with a radius of half the smaller side, which makes a circle; returns false and
     * adds nothing when no avatar view exists.
     */
    private boolean addRealGroupAvatarDp(FrameLayout parent, Context context, GroupRow data, int width, int height, int left, int top) {
        View avatar = realGroupAvatar(context, data, Math.min(width, height) / 2f);
        if (avatar == null) {
            return false;
        }
        addView(parent, avatar, width, height, left, top);
        return true;
    }

    /**
     * Pixel placement on the content layer for the slice overlays, with a corner radius of width/6
     * passed as scaled dp.
     */
    private boolean addRealGroupAvatarPx(Context context, GroupRow data, int left, int top, int width, int height) {
        View avatar = realGroupAvatar(context, data, width / 6f);
        if (avatar == null) {
            return false;
        }
        GatSliceStateRenderer.addViewPx(content, avatar, left, top, width, height);
        return true;
    }

    /**
     * Same as the group version but builds the view through GatUserAvatarHelper; callers draw
     * their default image when this returns false.
     */
    private boolean addRealUserAvatarDp(FrameLayout parent, Context context, long userId, String name, int width, int height, int left, int top) {
        View avatar = GatUserAvatarHelper.createUserAvatar(context, currentAccount, userId, name, px(Math.min(width, height) / 2f), px(18), true);
        if (avatar == null) {
            return false;
        }
        addView(parent, avatar, width, height, left, top);
        return true;
    }

    /**
     * Pixel-space user avatar on the content layer; callers hide the image's own avatar slice only
     * when this returns true.
     */
    private boolean addRealUserAvatarPx(Context context, long userId, String name, int left, int top, int width, int height) {
        View avatar = GatUserAvatarHelper.createUserAvatar(context, currentAccount, userId, name, px(width / 6f), px(18), true);
        if (avatar == null) {
            return false;
        }
        GatSliceStateRenderer.addViewPx(content, avatar, left, top, width, height);
        return true;
    }

    /**
     * Returns null for an empty or default key so that the caller keeps its default image. It
     * prefers an avatar from GatGroupPendingAvatarStore and otherwise shows the title's first
     * character on a colored oval.
     */
    private View groupAvatarKeyFallback(Context context, GroupRow data, float fallbackRadiusDp) {
        if (data == null || isDefaultGroupAvatarKey(data.avatarKey)) {
            return null;
        }
        View pendingAvatar = GatGroupPendingAvatarStore.createAvatarView(context, currentAccount, data.avatarKey, 64, px(fallbackRadiusDp));
        if (pendingAvatar != null) {
            return pendingAvatar;
        }
        // Text size is three quarters of the radius but at least 16; a radius of 24.5 gives
        // 18.375, which rounds to 18.
        TextView initial = text(context, avatarInitial(data.title), Math.max(16, Math.round(fallbackRadiusDp * 0.75f)), 0xffffffff, true);
        initial.setGravity(Gravity.CENTER);
        initial.setBackground(oval(groupAvatarColor(data.avatarKey)));
        return initial;
    }

    private boolean isDefaultGroupAvatarKey(String value) {
        return TextUtils.isEmpty(value) || StringDecoder._se_v1("").intern().equals(value);
    }

    /**
     * Picks one of six colors from the key's hash, with the sign bit masked so that the index is
     * never negative; "a" hashes to 97, and 97 % 6 = 1 selects the orange color.
     */
    private int groupAvatarColor(String value) {
        String key = safeText(value, StringDecoder._se_v1("").intern());
        int colorIndex = (key.hashCode() & 0x7fffffff) % 6;
        int[] colors = {0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5, 0xff549cdd};
        return colors[colorIndex];
    }

    private GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private void addGroupRow(Context context, int top, String name, boolean owner, boolean admin, Runnable action) {
        addGroupRow(context, content, top, name, owner, admin, null, action);
    }

    private void addGroupRow(Context context, int top, GroupRow data, Runnable action) {
        addGroupRow(context, content, top, data, action);
    }

    /**
     * Pulls the title and role flags out of a GroupRow, tolerating a null row, and forwards it so
     * that the full method can also try the real avatar.
     */
    private void addGroupRow(Context context, FrameLayout parent, int top, GroupRow data, Runnable action) {
        addGroupRow(
                context,
                parent,
                top,
                safeText(data == null ? "" : data.title, StringDecoder._se_v1("").intern()),
                data != null && data.owner,
                data != null && data.admin,
                data,
                action
        );
    }

    /**
     * Builds a clickable group card with an avatar, a title badge sized to the text and a role
     * badge; the click runs the given action when it is not null.
     */
    private void addGroupRow(Context context, FrameLayout parent, int top, String name, boolean owner, boolean admin, GroupRow data, Runnable action) {
        FrameLayout card = addCard(context, parent, top);
        card.setClickable(true);
        card.setOnClickListener(v -> {
            if (action != null) {
                action.run();
            }
        });
        // The default group image is always drawn first; a real avatar, when available, is added
        // after it and therefore covers it.
        addImage(card, context, R.drawable.im_friend_sub_group_avatar, 49, 49, 14, 10, ImageView.ScaleType.FIT_CENTER);
        addRealGroupAvatarDp(card, context, data, 49, 49, 14, 10);
        String titleText = safeText(name, StringDecoder._se_v1("").intern());
        // Badge width comes from dynamicBadgeWidthDp, clamped to 37..120 dp.
        addView(card, badgeText(context, titleText, 13, 0xff000000, R.drawable.im_friends_remark_bg), dynamicBadgeWidthDp(titleText, 37, 120), 18, 83, 16);
        // Owners get the owner badge image with a label on top; everyone else gets a rounded
        // rectangle, blue for admins and grey otherwise.
        if (owner) {
            addImage(card, context, R.drawable.im_friend_sub_group_owner_badge, 22, 14, 84, 45, ImageView.ScaleType.FIT_CENTER);
            TextView owner_text = text(context, StringDecoder._se_v1("").intern(), 7, 0xffffffff, true);
            owner_text.setGravity(Gravity.CENTER);
            centerFramedText(owner_text);
            addView(card, owner_text, 22, 14, 84, 45);
        } else {
            TextView role = text(context, StringDecoder._se_v1("").intern(), 8, 0xffffffff, true);
            role.setGravity(Gravity.CENTER);
            role.setText(admin ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            role.setBackground(roundRect(admin ? 0xff008cff : 0xff8d8d8d, 2));
            centerFramedText(role);
            addView(card, role, 22, 14, 84, 45);
        }
    }

    /**
     * Once groups are loaded, the image's three built-in rows are hidden and either the empty text
     * or the scrollable list is drawn; before that, the built-in rows receive per-row overlays.
     */
    private void addGroupSliceActions(Context context, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (groupDataLoaded) {
            hideSliceArea(slices, 54, 350, 1020, 207);
            hideSliceArea(slices, 54, 571, 1020, 207);
            hideSliceArea(slices, 54, 801, 1020, 207);
            if (groupRows.isEmpty()) {
                addEmptyState(content.getContext(), StringDecoder._se_v1("").intern());
            } else {
                addScrollableGroupRows(context);
            }
            return;
        }

        // Before loading, rows 0 to 2 map to the three built-in row areas; isGroupRowVisible hides
        // each area unless qaMatchPsd is set.
        addGroupSliceAction(context, slices, 0, 54, 350, 1020, 207);
        addGroupSliceAction(context, slices, 1, 54, 571, 1020, 207);
        addGroupSliceAction(context, slices, 2, 54, 801, 1020, 207);
        // The loading text is drawn only while data is pending and real loading is active.
        if (!groupDataLoaded && !qaMatchPsd) {
            addLoadingState(context, StringDecoder._se_v1("").intern());
        }
    }

    /**
     * Hides the row area when there is no row for that index; otherwise overlays the row's data
     * and makes every slice centred in the area open the group.
     */
    private void addGroupSliceAction(Context context, List<GatSliceStateRenderer.RenderedSlice> slices, int index, int left, int top, int width, int height) {
        if (!isGroupRowVisible(index)) {
            hideSliceArea(slices, left, top, width, height);
            return;
        }
        GroupRow row = groupRowAt(index);
        addGroupDynamicOverlay(context, slices, row, index);
        bindSliceAreaClick(slices, left, top, width, height, v -> presentGroupChat(row));
    }

    /**
     * Loaded data decides by list size, qaMatchPsd shows the first three fixed rows, and otherwise
     * no row is shown.
     */
    private boolean isGroupRowVisible(int index) {
        if (groupDataLoaded) {
            return index < groupRows.size();
        }
        if (qaMatchPsd) {
            return index < 3;
        }
        return false;
    }

    /**
     * Returns the loaded row or one of three fixed rows with ids 1001, 1002 and 1003, where the
     * first is owner, the second admin and the third neither.
     */
    private GroupRow groupRowAt(int index) {
        if (groupDataLoaded && index < groupRows.size()) {
            return groupRows.get(index);
        }
        GroupRow row = new GroupRow();
        if (index == 0) {
            row.groupId = 1001;
            row.title = StringDecoder._se_v1("").intern();
            row.owner = true;
        } else if (index == 1) {
            row.groupId = 1002;
            row.title = StringDecoder._se_v1("").intern();
            row.admin = true;
        } else {
            row.groupId = 1003;
            row.title = StringDecoder._se_v1("").intern();
        }
        return row;
    }

    /**
     * Row tops in pixels are 350, 571 and 801 for indexes 0, 1 and 2, matching the areas in
     * addGroupSliceActions.
     */
    private void addGroupDynamicOverlay(Context context, List<GatSliceStateRenderer.RenderedSlice> slices, GroupRow row, int index) {
        int top = index == 0 ? 350 : index == 1 ? 571 : 801;
        // Hides only small slices, the built-in text, in the title area, so the card background
        // slice stays visible.
        hideSmallSlicesInArea(slices, 250, top + 25, 320, 155, 280, 80);
        int avatarTop = index == 1 ? top + 27 : top + 25;
        // The second row's avatar sits 2 px lower than the others; the image's avatar slice is
        // hidden only after a real avatar was added.
        if (addRealGroupAvatarPx(context, row, GROUP_AVATAR_SOURCE_LEFT_PX, avatarTop, GROUP_AVATAR_SOURCE_WIDTH_PX, GROUP_AVATAR_SOURCE_HEIGHT_PX)) {
            hideSmallSlicesInArea(slices, 90, top + 18, 190, 170, 180, 180);
        }
        String name = safeText(row.title, StringDecoder._se_v1("").intern());
        // Pixel badge width is clamped to 111..320.
        int textWidth = dynamicBadgeWidthPx(name, 111, 320);
        GatSliceStateRenderer.addViewPx(content, badgeText(context, name, 13, 0xff000000, R.drawable.im_friends_remark_bg), 310, top + 37, textWidth, 49);
        addGroupRoleBadgePx(context, groupRoleLabel(row), 311, top + 116, row.owner, row.admin);
    }

    /**
     * Owner wins over admin when both are set; otherwise a third fixed label is returned.
     */
    private String groupRoleLabel(GroupRow row) {
        if (row != null && row.owner) {
            return StringDecoder._se_v1("").intern();
        }
        if (row != null && row.admin) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Draws a 66×41 pixel background, the owner image or a blue or grey rounded rectangle, and
     * then the centred role label over the same rectangle.
     */
    private void addGroupRoleBadgePx(Context context, String role, int left, int top, boolean owner, boolean admin) {
        if (owner) {
            ImageView badge = cutImage(context, R.drawable.im_friend_sub_group_owner_badge, ImageView.ScaleType.FIT_XY);
            GatSliceStateRenderer.addViewPx(content, badge, left, top, 66, 41);
        } else {
            TextView badge = text(context, "", 8, 0xffffffff, true);
            badge.setBackground(roundRect(admin ? 0xff008cff : 0xff8d8d8d, 2));
            GatSliceStateRenderer.addViewPx(content, badge, left, top, 66, 41);
        }
        TextView role_text = text(context, role, 8, 0xffffffff, true);
        role_text.setGravity(Gravity.CENTER);
        centerFramedText(role_text);
        GatSliceStateRenderer.addViewPx(content, role_text, left, top, 66, 41);
    }

    /**
     * Shows up to two loaded requests on the image's two built-in rows; any further requests are
     * not drawn. For each row the left button area rejects and the right one accepts.
     */
    private void addRequestSliceActions(Context context, List<GatSliceStateRenderer.RenderedSlice> slices) {
        // With no row for an index the whole row area is hidden, so no leftover buttons stay
        // clickable.
        if (isRequestRowVisible(0)) {
            FriendRequestRow row = requestRowAt(0);
            addRequestDynamicOverlay(context, slices, row, 0);
            bindSliceAreaClick(slices, 700, 411, 151, 60, v -> handleFriendRequest(context, row, false));
            bindSliceAreaClick(slices, 891, 413, 150, 59, v -> handleFriendRequest(context, row, true));
        } else {
            hideSliceArea(slices, 54, 350, 1020, 207);
        }

        if (isRequestRowVisible(1)) {
            FriendRequestRow row = requestRowAt(1);
            addRequestDynamicOverlay(context, slices, row, 1);
            bindSliceAreaClick(slices, 700, 623, 151, 60, v -> handleFriendRequest(context, row, false));
            bindSliceAreaClick(slices, 891, 625, 150, 59, v -> handleFriendRequest(context, row, true));
        } else {
            hideSliceArea(slices, 54, 571, 1020, 207);
        }

        // The empty text appears only after a load, not while the reply is still pending.
        if (requestDataLoaded && requestRows.isEmpty()) {
            addEmptyState(context, StringDecoder._se_v1("").intern());
        }
    }

    /**
     * Unlike the group and blacklist versions, a built-in request row shows only with loaded data.
     */
    private boolean isRequestRowVisible(int index) {
        return requestDataLoaded && index < requestRows.size();
    }

    /**
     * Returns the loaded row or a fixed row; index 0 is user 984305 with VIP set and any other
     * index is user 20002.
     */
    private FriendRequestRow requestRowAt(int index) {
        if (requestDataLoaded && index < requestRows.size()) {
            return requestRows.get(index);
        }
        FriendRequestRow row = new FriendRequestRow();
        String message = StringDecoder._se_v1("").intern();
        if (index == 0) {
            row.targetUserId = 984305;
            row.name = StringDecoder._se_v1("").intern();
            row.message = message;
            row.vip = true;
        } else {
            row.targetUserId = 20002;
            row.name = StringDecoder._se_v1("").intern();
            row.message = message;
        }
        return row;
    }

    /**
     * For each listed user known to GatUserAvatarHelper, asks it to reload the user, then
     * schedules two rebuilds so that avatars that load later appear. Groups and qaMatchPsd skip
     * this.
     */
    private void requestUserAvatarRefresh(Context context) {
        if (qaMatchPsd || mode == MODE_GROUPS) {
            return;
        }
        int pendingCount = 0;
        if (mode == MODE_REQUESTS) {
            for (FriendRequestRow row : requestRows) {
                if (row != null && row.targetUserId > 0 && GatUserAvatarHelper.hasUser(currentAccount, row.targetUserId)) {
                    GatUserAvatarHelper.reloadUserIfKnown(currentAccount, row.targetUserId);
                    pendingCount++;
                }
            }
        } else if (mode == MODE_BLACKLIST || mode == MODE_BLOCKED) {
            for (BlacklistRow row : blacklistRows) {
                if (row != null && row.targetUserId > 0 && GatUserAvatarHelper.hasUser(currentAccount, row.targetUserId)) {
                    GatUserAvatarHelper.reloadUserIfKnown(currentAccount, row.targetUserId);
                    pendingCount++;
                }
            }
        }
        // No rebuilds are scheduled if no listed user was known.
        if (pendingCount <= 0) {
            return;
        }
        scheduleUserAvatarRebuild(context, 1000);
        scheduleUserAvatarRebuild(context, 3000);
    }

    private void handleFriendRequest(Context context, long targetUserId, String name, boolean accept) {
        FriendRequestRow row = new FriendRequestRow();
        row.targetUserId = targetUserId;
        row.name = name;
        handleFriendRequest(context, row, accept);
    }

    /**
     * Sends accept or reject for one request. The request id is sent only when positive, with the
     * user id always included. On success the row is removed, the badge count is posted and the
     * page is redrawn. A modal follows either way.
     */
    private void handleFriendRequest(Context context, FriendRequestRow row, boolean accept) {
        if (savingAction) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            if (row.requestId > 0) {
                payload.put(StringDecoder._se_v1("").intern(), row.requestId);
            }
            payload.put(StringDecoder._se_v1("").intern(), row.targetUserId);
            payload.put(StringDecoder._se_v1("").intern(), accept ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        } catch (Exception e) {
            // A failed payload build shows a modal and leaves savingAction unset, so the user can
            // try again.
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        savingAction = true;
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), payload, (ref, response, data) -> {
            // Cleared first so that a new action is possible even when the reply is a failure.
            savingAction = false;
            if (ref) {
                if (accept) {
                    // Accepting adds a friend, so GatFriendsActivity is told to reload its list.
                    GatFriendsActivity.markFriendListRefreshPending();
                }
                removeRequestRow(row.requestId, row.targetUserId);
                int remaining = requestRows.size();
                // Prefers the server's remaining count, clamped at zero, and falls back to the
                // local count; for example, 2 rows left and no count field post 2.
                int badgeCount = data != null ? Math.max(0, data.optInt(StringDecoder._se_v1("").intern(), remaining)) : remaining;
                getNotificationCenter().postNotificationName(NotificationCenter.friendRequestBadgeChanged, badgeCount, accept);
                rebuildContent(context);
            }
            String name = safeText(row.name, "");
            String message = (accept ? "" : "") + name + "";
            // The server response, when present, is passed to GatUserMessage.forDisplay with the
            // built text as its fallback.
            showModal("", !TextUtils.isEmpty(response) ? GatUserMessage.forDisplay(response, message) : message);
        });
    }

    /**
     * Overlays one request on built-in row 0 (top 350) or row 1 (top 571): the built-in text is
     * hidden, then the avatar, name badge, rank badge and message line are drawn in pixel
     * coordinates.
     */
    private void addRequestDynamicOverlay(Context context, List<GatSliceStateRenderer.RenderedSlice> slices, FriendRequestRow row, int index) {
        int top = index == 0 ? 350 : 571;
        hideSmallSlicesInArea(slices, 250, top + 30, 380, 155, 520, 75);
        String fallbackUid = row.targetUserId > 0 ? String.valueOf(row.targetUserId) : "";
        // The name falls back to the display UID, then to the numeric user id, then to a fixed
        // text.
        String name = safeText(row.name, safeText(row.displayUid, safeText(fallbackUid, StringDecoder._se_v1("").intern())));
        if (addRealUserAvatarPx(context, row.targetUserId, name, 109, top + 25, 148, 147)) {
            hideSmallSlicesInArea(slices, 90, top + 18, 190, 170, 180, 180);
        }
        int nameTop = top + 37;
        int nameWidth = dynamicBadgeWidthPx(name, 91, 300);
        // Names wider than 110 px switch to the remark background; "Bob" gives 28+3×24 = 100 px
        // and keeps the name background.
        GatSliceStateRenderer.addViewPx(content, badgeText(context, name, 14, 0xff000000, nameWidth > 110 ? R.drawable.im_friends_remark_bg : R.drawable.im_friends_name_bg), 264, nameTop, nameWidth, 49);
        // The rank badge starts 10 px right of the name badge, so its position follows the name
        // width.
        int classLeft = 264 + nameWidth + 10;
        addRequestRankBadgePx(context, row.identityBadge, classLeft, top + 39);
        TextView message = text(context, requestMessageLine(row), 10, 0xff000000, false);
        message.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        message.setSingleLine(true);
        message.setEllipsize(TextUtils.TruncateAt.END);
        message.setBackgroundResource(R.drawable.im_friend_sub_message_bg);
        message.setPadding(px(3), 0, px(3), 0);
        alignFramedText(message);
        GatSliceStateRenderer.addViewPx(content, message, 263, top + 121, 481, 56);
    }

    /**
     * Joins the UID line, a separator and the message; without a UID only the message is returned,
     * with a fixed text used when the message is blank.
     */
    private String requestMessageLine(FriendRequestRow row) {
        String uid = uidLine(row.displayUid, row.targetUserId);
        String message = safeText(row.message, StringDecoder._se_v1("").intern());
        if (TextUtils.isEmpty(uid)) {
            return message;
        }
        return uid + StringDecoder._se_v1("").intern() + message;
    }

    /**
     * Pixel counterpart of dynamicBadgeWidthDp: 28 plus 44 per code point above 127 and 24 per
     * other code point; two such code points give 28+88 = 116 px.
     */
    private int dynamicBadgeWidthPx(String value, int minWidth, int maxWidth) {
        String source = safeText(value, "");
        int width = 28;
        for (int i = 0; i < source.length(); ) {
            int codePoint = source.codePointAt(i);
            width += codePoint > 127 ? 44 : 24;
            i += Character.charCount(codePoint);
        }
        return Math.min(maxWidth, Math.max(minWidth, width));
    }

    /**
     * Pixel version of addRankBadge: the dp widths are multiplied by 3, the gap is 9 px and both
     * badges must end by x 780.
     */
    private void addRequestRankBadgePx(Context context, GatIdentityBadge identityBadge, int left, int top) {
        TextView badge = identityBadgeView(context, identityBadge);
        GatIdentityBadge membership = identityBadge.hasSeparateVip() ? identityBadge.membershipBadge("") : null;
        int membershipWidth = membership == null ? 0 : identityBadgeWidthDp(membership) * 3;
        int gap = membership == null ? 0 : 9;
        int rightLimit = 780;
        // For example, left 374 with a membership width of 87 gives a main width of at most
        // 780-374-9-87 = 310 px.
        int mainWidth = Math.min(identityBadgeWidthDp(identityBadge) * 3, rightLimit - left - gap - membershipWidth);
        GatSliceStateRenderer.addViewPx(content, badge, left, top, mainWidth, 27);
        if (membership != null) {
            GatSliceStateRenderer.addViewPx(content, identityBadgeView(context, membership), left + mainWidth + gap, top, membershipWidth, 27);
        }
    }

    /**
     * Three specific keys always map to the second avatar; any other key picks the first avatar
     * for VIP users and the second otherwise.
     */
    private int avatarForKey(String key, boolean vip) {
        if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) {
            return R.drawable.im_friends_avatar_2;
        }
        return vip ? R.drawable.im_friends_avatar_1 : R.drawable.im_friends_avatar_2;
    }

    private void buildBlacklist(Context context) {
        if (blacklistDataLoaded) {
            int top = PANEL_TOP_DP + 10;
            for (BlacklistRow row : blacklistRows) {
                addBlacklistRow(context, content, top, row.targetUserId, avatarForKey(row.avatarKey, row.vip), row.name, row.identityBadge);
                top += GROUP_EXTRA_ROW_STEP_DP;
            }
            return;
        }
        int top = PANEL_TOP_DP + 10;
        if (firstBlacklistVisible) {
            addBlacklistRow(context, top, 984305, R.drawable.im_friends_avatar_1, StringDecoder._se_v1("").intern(), true);
        }
        top += GROUP_EXTRA_ROW_STEP_DP;
        if (secondBlacklistVisible) {
            addBlacklistRow(context, top, 20002, R.drawable.im_friends_avatar_2, StringDecoder._se_v1("").intern(), false);
        }
    }

    private void buildRequests(Context context) {
        if (requestDataLoaded) {
            int top = PANEL_TOP_DP + 12;
            for (FriendRequestRow row : requestRows) {
                addRequestRow(context, top, row.targetUserId, avatarForKey(row.avatarKey, row.vip), row.name, row.identityBadge, row.message);
                top += 73;
            }
            return;
        }
        int top = PANEL_TOP_DP + 12;
        if (firstRequestVisible) {
            addRequestRow(context, top, 984305, R.drawable.im_friends_avatar_1, StringDecoder._se_v1("").intern(), true, StringDecoder._se_v1("").intern());
        }
        top += 73;
        if (secondRequestVisible) {
            addRequestRow(context, top, 20002, R.drawable.im_friends_avatar_2, StringDecoder._se_v1("").intern(), false, StringDecoder._se_v1("").intern());
        }
    }

    private void buildGroups(Context context) {
        if (groupDataLoaded) {
            int top = PANEL_TOP_DP + 10;
            for (GroupRow row : groupRows) {
                addGroupRow(context, top, row, () -> presentGroupChat(row));
                top += GROUP_EXTRA_ROW_STEP_DP;
            }
            return;
        }
        addGroupRow(context, 118, StringDecoder._se_v1("").intern(), true, false, () -> GatNativeChat.openGroup(this, StringDecoder._se_v1("").intern(), 1001, StringDecoder._se_v1("").intern()));
        addGroupRow(context, 192, StringDecoder._se_v1("").intern(), false, true, () -> GatNativeChat.openGroup(this, StringDecoder._se_v1("").intern(), 1002, StringDecoder._se_v1("").intern()));
        addGroupRow(context, 267, StringDecoder._se_v1("").intern(), false, false, () -> GatNativeChat.openGroup(this, StringDecoder._se_v1("").intern(), 1003, StringDecoder._se_v1("").intern()));
    }

    /**
     * Blacklist counterpart of the request overlay: it hides the built-in text, then draws the
     * avatar, name badge, rank badge and a grey UID line instead of a message.
     */
    private void addBlacklistDynamicOverlay(Context context, List<GatSliceStateRenderer.RenderedSlice> slices, BlacklistRow row, int index) {
        int top = index == 0 ? 350 : 571;
        hideSmallSlicesInArea(slices, 230, top + 25, 320, 120, 280, 80);
        String name = safeText(row.name, safeText(row.displayUid, StringDecoder._se_v1("").intern()));
        if (addRealUserAvatarPx(context, row.targetUserId, name, 109, top + 25, 148, 147)) {
            hideSmallSlicesInArea(slices, 90, top + 18, 190, 170, 180, 180);
        }
        int textWidth = dynamicBadgeWidthPx(name, 91, 300);
        GatSliceStateRenderer.addViewPx(content, badgeText(context, name, 14, 0xff000000, textWidth > 110 ? R.drawable.im_friends_remark_bg : R.drawable.im_friends_name_bg), 252, top + 36, textWidth, 49);
        addRequestRankBadgePx(context, row.identityBadge, 252 + textWidth + 10, top + 39);
        TextView uid = text(context, uidLine(row.displayUid, row.targetUserId), 9, 0xff555555, false);
        uid.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        uid.setSingleLine(true);
        uid.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(content, uid, 252, top + 92, 360, 36);
    }

    private void addBlacklistRow(Context context, int top, long targetUserId, int avatarRes, String name, boolean vip) {
        addBlacklistRow(context, content, top, targetUserId, avatarRes, name, GatIdentityBadge.fromLegacy(vip ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()));
    }

    /**
     * Card with avatar, name badge, rank badge and a remove button; the fallback avatar resource
     * is drawn only when no real avatar view can be built.
     */
    private void addBlacklistRow(Context context, FrameLayout parent, int top, long targetUserId, int avatarRes, String name, GatIdentityBadge identityBadge) {
        FrameLayout card = addCard(context, parent, top);
        if (!addRealUserAvatarDp(card, context, targetUserId, name, 49, 49, 14, 10)) {
            addImage(card, context, avatarRes, 49, 49, 14, 10, ImageView.ScaleType.FIT_CENTER);
        }
        addNameBadge(context, card, name, 67, 16);
        addRankBadge(context, card, identityBadge, name.length() > 2 ? 116 : 104, 17);
        addView(card, createRemoveListButton(context, targetUserId, name), 80, 26, 243, 22);
    }

    /**
     * Once loaded, hides both built-in rows and shows either the empty text or the scrollable
     * list; before that, the visibility flags decide which of the two fixed rows appear.
     */
    private void addBlacklistSliceActions(Context context, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (blacklistDataLoaded) {
            hideSliceArea(slices, 54, 350, 1020, 207);
            hideSliceArea(slices, 54, 571, 1020, 207);
            if (blacklistRows.isEmpty()) {
                addEmptyState(context, mode == MODE_BLOCKED ? "" : "");
            } else {
                addScrollablePrivateSettingRows(context);
            }
            return;
        }

        if (isBlacklistRowVisible(0)) {
            BlacklistRow row = blacklistRowAt(0);
            addBlacklistDynamicOverlay(context, slices, row, 0);
            // The built-in switch slice is replaced by a remove button so that the row offers the
            // same action as the loaded list.
            replaceBlacklistSwitchWithButton(context, slices, row, 350);
        } else {
            hideSliceArea(slices, 54, 350, 1020, 207);
        }

        if (isBlacklistRowVisible(1)) {
            BlacklistRow row = blacklistRowAt(1);
            addBlacklistDynamicOverlay(context, slices, row, 1);
            replaceBlacklistSwitchWithButton(context, slices, row, 571);
        } else {
            hideSliceArea(slices, 54, 571, 1020, 207);
        }
    }

    /**
     * Puts all group cards in a ScrollView below PANEL_TOP_DP; the inner height is the panel
     * height or 74 dp per row plus 28, whichever is larger, so 10 groups (768 dp) scroll in a 625
     * dp panel.
     */
    private void addScrollableGroupRows(Context context) {
        if (!groupDataLoaded || groupRows.isEmpty()) {
            return;
        }
        // A new ScrollView is made on each rebuild, so the scroll position goes back to the top
        // whenever the page is redrawn.
        groupRowsScroll = new ScrollView(context);
        groupRowsScroll.setFillViewport(false);
        groupRowsScroll.setClipChildren(true);
        groupRowsScroll.setClipToPadding(true);
        groupRowsScroll.setVerticalScrollBarEnabled(false);
        groupRowsScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        addView(content, groupRowsScroll, 375, panelHeightDp(), 0, PANEL_TOP_DP);

        groupRowsContainer = new FrameLayout(context);
        groupRowsContainer.setClipChildren(false);
        groupRowsContainer.setClipToPadding(false);
        int contentHeight = Math.max(panelHeightDp(), groupRows.size() * GROUP_EXTRA_ROW_STEP_DP + 28);
        groupRowsScroll.addView(groupRowsContainer, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(contentHeight), Gravity.TOP));
        for (int i = 0; i < groupRows.size(); i++) {
            GroupRow row = groupRows.get(i);
            addGroupRow(context, groupRowsContainer, 10 + i * GROUP_EXTRA_ROW_STEP_DP, row, () -> presentGroupChat(row));
        }
    }

    /**
     * Same scroll layout as the group list, filled with blacklist cards at 74 dp steps starting 10
     * dp down.
     */
    private void addScrollablePrivateSettingRows(Context context) {
        privateSettingRowsScroll = new ScrollView(context);
        privateSettingRowsScroll.setFillViewport(false);
        privateSettingRowsScroll.setClipChildren(true);
        privateSettingRowsScroll.setClipToPadding(true);
        privateSettingRowsScroll.setVerticalScrollBarEnabled(false);
        privateSettingRowsScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        addView(content, privateSettingRowsScroll, 375, panelHeightDp(), 0, PANEL_TOP_DP);

        privateSettingRowsContainer = new FrameLayout(context);
        privateSettingRowsContainer.setClipChildren(false);
        privateSettingRowsContainer.setClipToPadding(false);
        int contentHeight = Math.max(panelHeightDp(), blacklistRows.size() * GROUP_EXTRA_ROW_STEP_DP + 28);
        privateSettingRowsScroll.addView(privateSettingRowsContainer, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(contentHeight), Gravity.TOP));
        for (int i = 0; i < blacklistRows.size(); i++) {
            BlacklistRow row = blacklistRows.get(i);
            addBlacklistRow(context, privateSettingRowsContainer, 10 + i * GROUP_EXTRA_ROW_STEP_DP, row.targetUserId, avatarForKey(row.avatarKey, row.vip), row.name, row.identityBadge);
        }
    }

    /**
     * Panel height in design dp: screen height minus the bottom inset (76 with the tab bar, 20
     * without), divided by scaleFactor, minus PANEL_TOP_DP and clamped to 520..632. A 780 dp
     * screen at scale 0.96 gives round(704/0.96) - 108 = 625.
     */
    private int panelHeightDp() {
        float screenHeightDp = AndroidUtilities.displaySize.y / AndroidUtilities.density;
        if (screenHeightDp <= 0f) {
            return PANEL_HEIGHT_DP;
        }
        int bottomInsetDp = showBottomTabBar ? 76 : 20;
        int visibleHeightDp = Math.round((screenHeightDp - bottomInsetDp) / scaleFactor);
        int panelMinHeightDp = 520;
        int panelMaxHeightDp = PANEL_HEIGHT_DP;
        return Math.min(panelMaxHeightDp, Math.max(panelMinHeightDp, visibleHeightDp - PANEL_TOP_DP));
    }

    /**
     * Loaded data decides by list size; otherwise the flag for index 0 or for any other index is
     * used.
     */
    private boolean isBlacklistRowVisible(int index) {
        if (blacklistDataLoaded) {
            return index < blacklistRows.size();
        }
        return index == 0 ? firstBlacklistVisible : secondBlacklistVisible;
    }

    /**
     * Returns the loaded row or a fixed row with the same user ids as the fixed request rows,
     * 984305 with VIP and 20002.
     */
    private BlacklistRow blacklistRowAt(int index) {
        if (blacklistDataLoaded && index < blacklistRows.size()) {
            return blacklistRows.get(index);
        }
        BlacklistRow row = new BlacklistRow();
        if (index == 0) {
            row.targetUserId = 984305;
            row.name = StringDecoder._se_v1("").intern();
            row.vip = true;
        } else {
            row.targetUserId = 20002;
            row.name = StringDecoder._se_v1("").intern();
        }
        return row;
    }

    /**
     * Hides the slices centred in the switch area and places the remove button over it.
     */
    private void replaceBlacklistSwitchWithButton(Context context, List<GatSliceStateRenderer.RenderedSlice> slices, BlacklistRow row, int areaTop) {
        hideSliceArea(slices, 850, areaTop + 55, 190, 100);
        FrameLayout button = createRemoveListButton(context, row.targetUserId, row.name);
        GatSliceStateRenderer.addViewPx(content, button, 774, areaTop + 66, 240, 78);
    }

    /**
     * Rounded blue button whose label and dialog depend on the mode. The accessibility description
     * joins the action text, a separator and the name, and a tap opens the confirmation.
     */
    private FrameLayout createRemoveListButton(Context context, long targetUserId, String name) {
        String safeName = safeText(name, StringDecoder._se_v1("").intern());
        String actionText = mode == MODE_BLOCKED ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
        FrameLayout button = new FrameLayout(context);
        button.setBackground(roundRect(0xff4a96f5, 6));
        button.setClickable(true);
        button.setFocusable(true);
        button.setContentDescription(actionText + StringDecoder._se_v1("").intern() + safeName);
        button.setElevation(px(1));
        button.setOnClickListener(v -> confirmRemoveFromList(context, targetUserId, safeName));

        TextView label = text(context, actionText, 10, 0xffffffff, true);
        centerFramedText(label);
        button.addView(label, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        return button;
    }

    /**
     * Asks for confirmation before acting. Blocked mode unblocks through private chat settings;
     * blacklist mode clears the blacklist flag. Nothing happens while another action is running or
     * without an activity.
     */
    private void confirmRemoveFromList(Context context, long targetUserId, String name) {
        if (savingAction || getParentActivity() == null) {
            return;
        }
        String safeName = safeText(name, StringDecoder._se_v1("").intern());
        String positiveText = StringDecoder._se_v1("").intern();
        String negativeText = StringDecoder._se_v1("").intern();
        if (mode == MODE_BLOCKED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
            builder.setTitle(StringDecoder._se_v1("").intern());
            builder.setMessage(StringDecoder._se_v1("").intern() + safeName + StringDecoder._se_v1("").intern());
            builder.setNegativeButton(negativeText, null);
            builder.setPositiveButton(positiveText, (dialog, which) -> unblockFriend(context, targetUserId, safeName));
            showDialog(builder.create());
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        String removeTitle = StringDecoder._se_v1("").intern();
        builder.setTitle(removeTitle);
        builder.setMessage(StringDecoder._se_v1("").intern() + safeName + removeTitle);
        builder.setNegativeButton(negativeText, null);
        builder.setPositiveButton(positiveText, (dialog, which) -> setFriendBlacklisted(context, targetUserId, safeName, false));
        showDialog(builder.create());
    }

    /**
     * Saves private chat settings with the block flag false. On success the row is removed, the
     * page redrawn and dialogsNeedReload posted so that chat lists pick up the change; a modal is
     * shown either way.
     */
    private void unblockFriend(Context context, long targetUserId, String name) {
        if (savingAction) {
            return;
        }
        savingAction = true;
        protocolRepository.savePrivateChatSettings(targetUserId, String.valueOf(targetUserId), null, null, false, null, (ref, response, data) -> {
            savingAction = false;
            if (ref) {
                removeBlacklistRow(targetUserId);
                rebuildContent(context);
                getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            }
            String message = ref ? StringDecoder._se_v1("").intern() + name + StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            if (!TextUtils.isEmpty(response)) {
                message = GatUserMessage.forDisplay(response, message);
            }
            showModal(StringDecoder._se_v1("").intern(), message);
        });
    }

    /**
     * Sets the blacklist flag for one user. The row is removed locally only after a successful
     * un-blacklist, since setting the flag to true has nothing to remove from this list.
     */
    private void setFriendBlacklisted(Context context, long targetUserId, String name, boolean blacklisted) {
        if (savingAction) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder._se_v1("").intern(), targetUserId);
            payload.put(StringDecoder._se_v1("").intern(), blacklisted);
        } catch (Exception e) {
            showModal("", "");
            return;
        }
        savingAction = true;
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), payload, (ref, response, data) -> {
            savingAction = false;
            if (ref && !blacklisted) {
                removeBlacklistRow(targetUserId);
                rebuildContent(context);
            }
            String prefix = StringDecoder._se_v1("").intern();
            // The two message variants share the prefix and the name and differ only in the suffix
            // chosen by the flag.
            String message = blacklisted ? prefix + name + StringDecoder._se_v1("").intern() : prefix + name + StringDecoder._se_v1("").intern();
            if (!TextUtils.isEmpty(response)) {
                message = GatUserMessage.forDisplay(response, message);
            }
            showModal(StringDecoder._se_v1("").intern(), message);
        });
    }

    /**
     * A null level counts as empty. The trimmed level must start with a fixed prefix and must not
     * equal, ignoring case, a fixed value.
     */
    private boolean isVipLevel(String vipLevel) {
        String normalized = vipLevel == null ? "" : vipLevel.trim();
        return normalized.startsWith(StringDecoder._se_v1("").intern()) && !StringDecoder._se_v1("").intern().equalsIgnoreCase(normalized);
    }

    /**
     * Blank messages count as default; so do exact matches, and messages that start with a fixed
     * prefix and also contain the default text.
     */
    private boolean isDefaultFriendRequestMessage(String message) {
        String value = safeText(message, "");
        if (value.isEmpty()) {
            return true;
        }
        String defaultMessage = StringDecoder._se_v1("").intern();
        return defaultMessage.equals(value) || value.startsWith(StringDecoder._se_v1("").intern()) && value.contains(defaultMessage);
    }

    /**
     * Redraws the whole page from the current lists and flags; the tab bar on root is not touched.
     * Does nothing before createView.
     */
    private void rebuildContent(Context context) {
        if (content == null) {
            return;
        }
        content.removeAllViews();
        buildSlicePage(context);
    }

    /**
     * Iterates backwards so that removing by index does not skip the next row. A row matches by a
     * positive request id or by user id, because && binds tighter than ||.
     */
    private void removeRequestRow(long requestId, long targetUserId) {
        if (requestDataLoaded) {
            for (int i = requestRows.size() - 1; i >= 0; i--) {
                FriendRequestRow row = requestRows.get(i);
                if (requestId > 0 && row.requestId == requestId || row.targetUserId == targetUserId) {
                    requestRows.remove(i);
                }
            }
            return;
        }
        // Without loaded data only the two fixed user ids can be removed, by clearing their
        // visibility flags.
        if (targetUserId == 984305) {
            firstRequestVisible = false;
        } else if (targetUserId == 20002) {
            secondRequestVisible = false;
        }
    }

    /**
     * Removes every loaded row for the user, which covers duplicates; without loaded data it
     * clears the flag for one of the two fixed ids.
     */
    private void removeBlacklistRow(long targetUserId) {
        if (blacklistDataLoaded) {
            for (int i = blacklistRows.size() - 1; i >= 0; i--) {
                if (blacklistRows.get(i).targetUserId == targetUserId) {
                    blacklistRows.remove(i);
                }
            }
            return;
        }
        if (targetUserId == 984305) {
            firstBlacklistVisible = false;
        } else if (targetUserId == 20002) {
            secondBlacklistVisible = false;
        }
    }

    /**
     * Empty and loading texts share the same 340×48 box at design y 300 and differ only in text
     * size.
     */
    private void addEmptyState(Context context, String text) {
        TextView empty = text(context, text, 17, 0xff8a8a8a, true);
        empty.setGravity(Gravity.CENTER);
        addView(content, empty, 340, 48, 18, 300);
    }

    private void addLoadingState(Context context, String text) {
        TextView loading = text(context, text, 15, 0xff8a8a8a, true);
        loading.setGravity(Gravity.CENTER);
        addView(content, loading, 340, 48, 18, 300);
    }

    /**
     * Makes an image slice act as a button and exposes it to accessibility services.
     */
    private void bindSlice(GatSliceStateRenderer.RenderedSlice slice, View.OnClickListener listener) {
        slice.view.setClickable(true);
        slice.view.setOnClickListener(listener);
        slice.view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Binds every slice for which centerIn reports true for the rectangle, so one area can cover
     * several slices.
     */
    private void bindSliceAreaClick(List<GatSliceStateRenderer.RenderedSlice> slices, int left, int top, int width, int height, View.OnClickListener listener) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.centerIn(left, top, width, height)) {
                bindSlice(slice, listener);
            }
        }
    }

    /**
     * Binds only slices for which matches reports true for the rectangle, unlike the area version.
     */
    private void bindSliceClick(List<GatSliceStateRenderer.RenderedSlice> slices, int left, int top, int width, int height, View.OnClickListener listener) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.matches(left, top, width, height)) {
                bindSlice(slice, listener);
            }
        }
    }

    /**
     * Hides, with GONE, every slice for which centerIn reports true for the rectangle, whatever
     * its size.
     */
    private void hideSliceArea(List<GatSliceStateRenderer.RenderedSlice> slices, int left, int top, int width, int height) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.centerIn(left, top, width, height)) {
                slice.view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same as hideSliceArea but only for slices within the size limits, so large background slices
     * in the area stay visible.
     */
    private void hideSmallSlicesInArea(List<GatSliceStateRenderer.RenderedSlice> slices, int left, int top, int width, int height, int maxSliceWidth, int maxSliceHeight) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.widthPx <= maxSliceWidth && slice.heightPx <= maxSliceHeight && slice.centerIn(left, top, width, height)) {
                slice.view.setVisibility(View.GONE);
            }
        }
    }

    private long groupIdFromDialog(JSONObject item) {
        long rawGroupId = item.optLong(StringDecoder._se_v1("").intern(), 0);
        long groupId = item.optLong(StringDecoder._se_v1("").intern(), rawGroupId);
        if (groupId > 0) {
            return groupId;
        }
        String dialogId = item.optString(StringDecoder._se_v1("").intern(), "");
        if (dialogId.startsWith(StringDecoder._se_v1("").intern())) {
            dialogId = dialogId.substring(6);
        }
        try {
            return Long.parseLong(dialogId);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Non-positive ids give an empty string; otherwise a fixed prefix is put before the id.
     */
    private String groupIdString(long groupId) {
        if (groupId <= 0) {
            return "";
        }
        return StringDecoder._se_v1("").intern() + groupId;
    }

    /**
     * A null row opens group 1001; otherwise the group is opened by its prefixed id string,
     * numeric id and title.
     */
    private void presentGroupChat(GroupRow row) {
        if (row == null) {
            GatNativeChat.openGroup(this, StringDecoder._se_v1("").intern(), 1001, "");
            return;
        }
        GatNativeChat.openGroup(
                this,
                groupIdString(row.groupId),
                row.groupId,
                row.title
        );
    }

    /**
     * Collects the positive group ids, without duplicates, and passes them to GatFriendsActivity,
     * even when the list is empty.
     */
    private void markVisibleGroupsSeen() {
        ArrayList<Long> ids = new ArrayList<>();
        for (GroupRow row : groupRows) {
            long groupId = row == null ? 0 : row.groupId;
            if (groupId > 0 && !ids.contains(groupId)) {
                ids.add(groupId);
            }
        }
        GatFriendsActivity.markGroupIdsSeen(currentAccount, ids);
    }

    /**
     * Reads folder 0's dialogs and falls back to all dialogs when folder 0 has none.
     */
    private ArrayList<TLRPC.Dialog> mtprotoDialogs() {
        MessagesController controller = getMessagesController();
        ArrayList<TLRPC.Dialog> dialogs = controller.getDialogs(0);
        if (dialogs == null || dialogs.isEmpty()) {
            dialogs = controller.getAllDialogs();
        }
        return dialogs;
    }

    /**
     * Replaces any pending timeout. The first-stage timeout starts the chat-list fallback after
     * 2500 ms; the fallback timeout applies an empty list after 9000 ms. Neither acts once groups
     * are loaded or a newer load started.
     */
    private void scheduleGroupLoadTimeout(Context context, int generation, boolean fromMtprotoFallback) {
        cancelGroupLoadTimeout();
        groupLoadTimeoutRunnable = () -> {
            if (generation != groupLoadGeneration || mode != MODE_GROUPS || groupDataLoaded) {
                return;
            }
            if (fromMtprotoFallback) {
                applyGroups(context, new JSONArray());
            } else {
                loadGroupsFromChatList(context, generation);
            }
        };
        AndroidUtilities.runOnUIThread(groupLoadTimeoutRunnable, fromMtprotoFallback ? 9000 : DYNAMIC_FALLBACK_DELAY_MS);
    }

    /**
     * Nulls the field after cancelling, so that a later cancel does not act on a run that already
     * finished.
     */
    private void cancelGroupLoadTimeout() {
        if (groupLoadTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(groupLoadTimeoutRunnable);
            groupLoadTimeoutRunnable = null;
        }
    }

    /**
     * One delayed retry of the MTProto read; a success cancels the fallback timeout.
     */
    private void scheduleGroupMtprotoRetry(Context context, int generation, long delayMs) {
        AndroidUtilities.runOnUIThread(() -> {
            if (generation != groupLoadGeneration) {
                return;
            }
            if (applyGroupsFromMtprotoDialogs(context)) {
                cancelGroupLoadTimeout();
            }
        }, delayMs);
    }

    /**
     * Starts a full-chat load for each listed group whose chat is unknown or has no photo, then
     * redraws after 1 and 3 seconds if any load was started.
     */
    private void requestGroupAvatarRefresh(Context context) {
        if (mode != MODE_GROUPS || groupRows.isEmpty()) {
            return;
        }
        MessagesController controller = getMessagesController();
        boolean requested = false;
        for (GroupRow row : groupRows) {
            if (row == null || row.groupId <= 0) {
                continue;
            }
            TLRPC.Chat chat = controller.getChat(row.groupId);
            if (chat == null || chat.photo == null || chat.photo instanceof TLRPC.TL_chatPhotoEmpty) {
                controller.loadFullChat(row.groupId, 0, true);
                requested = true;
            }
        }
        if (!requested) {
            return;
        }
        int generation = groupLoadGeneration;
        scheduleGroupAvatarRebuild(context, generation, 1000);
        scheduleGroupAvatarRebuild(context, generation, 3000);
    }

    /**
     * The redraw is skipped if a newer group load started, the page is not loaded, or the view is
     * gone.
     */
    private void scheduleGroupAvatarRebuild(Context context, int generation, long delayMs) {
        AndroidUtilities.runOnUIThread(() -> {
            if (generation != groupLoadGeneration || mode != MODE_GROUPS || !groupDataLoaded || content == null) {
                return;
            }
            rebuildContent(context);
        }, delayMs);
    }

    /**
     * Unlike the group redraw there is no generation check; it only needs the view to exist and
     * the mode to show users.
     */
    private void scheduleUserAvatarRebuild(Context context, long delayMs) {
        AndroidUtilities.runOnUIThread(() -> {
            if (content == null || qaMatchPsd || mode == MODE_GROUPS) {
                return;
            }
            rebuildContent(context);
        }, delayMs);
    }

    /**
     * Normalizes the UID and puts a fixed prefix before it, or returns an empty string when
     * nothing is left.
     */
    private String uidLine(String displayUid, long targetUserId) {
        String uid = GatDisplayUid.value(displayUid);
        if (TextUtils.isEmpty(uid)) {
            return "";
        }
        return StringDecoder._se_v1("").intern() + uid;
    }

    private String title() {
        if (mode == MODE_REQUESTS) {
            return StringDecoder._se_v1("").intern();
        }
        if (mode == MODE_GROUPS) {
            return StringDecoder._se_v1("").intern();
        }
        return mode == MODE_BLOCKED ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
    }

    /**
     * Central placement helper: every design-dp size and offset goes through s, and the view is
     * anchored top-left at that offset.
     */
    private void addView(FrameLayout parent, View view, int width, int height, int left, int top) {
        parent.addView(view, LayoutHelper.createFrame(s(width), s(height), Gravity.TOP | Gravity.LEFT, s(left), s(top), 0, 0));
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * Text size is the design size times scaleFactor, in dip, with font padding off so that the
     * text fits the tight badge boxes.
     */
    private TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFont(size));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    /**
     * Corner radius goes through px, so it scales with the screen like the rest of the layout.
     */
    private GradientDrawable roundRect(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusDp));
        return drawable;
    }

    /**
     * Centred, single-line, bold text over a drawable resource, raised 1 dp by alignFramedText.
     */
    private TextView badgeText(Context context, String value, int size, int color, int backgroundRes) {
        TextView view = text(context, value, size, color, true);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setBackgroundResource(backgroundRes);
        alignFramedText(view);
        return view;
    }

    /**
     * Raises text by one scaled dp inside its framed background; centerFramedText resets this.
     */
    private void alignFramedText(TextView view) {
        view.setTranslationY(-px(1));
    }

    /**
     * Clears padding and translation so that text sits exactly in the middle of its box, undoing
     * alignFramedText.
     */
    private void centerFramedText(TextView view) {
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 0, 0, 0);
        view.setTranslationY(0f);
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or blank; "  Ann " becomes
     * "Ann".
     */
    private String safeText(String value, String fallback) {
        String text = value == null ? "" : value.trim();
        return !text.isEmpty() ? text : fallback;
    }

    /**
     * First char of the trimmed name or of the fallback; returns an empty string only if both are
     * empty.
     */
    private String avatarInitial(String name) {
        String value = safeText(name, StringDecoder._se_v1("").intern());
        return value.substring(0, Math.min(1, value.length()));
    }

    /**
     * Negative values pass through unscaled because LayoutHelper's MATCH_PARENT and WRAP_CONTENT
     * constants are negative and must not be changed.
     */
    private int s(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    /**
     * Scales first and then converts dp to pixels; at scale 0.96 and density 3, px(2) is about 6
     * pixels.
     */
    private int px(float value) {
        return AndroidUtilities.dp(value * scaleFactor);
    }

    private float scaleFont(float value) {
        return value * scaleFactor;
    }

    /**
     * Single-button dialog; it is skipped when the fragment has no activity, which can happen when
     * a reply arrives after the fragment has closed.
     */
    private void showModal(String title, String message) {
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
     * One parsed friend request; identityBadge defaults to the plain user badge when the item sets
     * none.
     */
    private static class FriendRequestRow {
        long requestId;
        long targetUserId;
        String name;
        String displayUid;
        String message;
        String avatarKey;
        String vipLevel;
        boolean vip;
        GatIdentityBadge identityBadge = GatIdentityBadge.user();
    }

    /**
     * One group row from either the server list or an MTProto chat; owner and admin stay false for
     * chats.
     */
    private static class GroupRow {
        long groupId;
        String title;
        String avatarKey;
        int memberCount;
        boolean owner;
        boolean admin;
    }

    /**
     * One parsed blacklist or blocked entry, with the same badge default as FriendRequestRow.
     */
    private static class BlacklistRow {
        long targetUserId;
        String name;
        String displayUid;
        String avatarKey;
        String vipLevel;
        boolean vip;
        GatIdentityBadge identityBadge = GatIdentityBadge.user();
    }
}
