/*
 * Builds and drives a friends tab: a fixed 375dp design scaled to the screen width, with a header
 * menu, a search box, five shortcut tiles with count badges, and a RecyclerView of friend cards.
 * Friends arrive as backend pages from GatProtocolRepository, gathered up to MAX_FRIEND_ROWS. When
 * the backend fails or times out, mutual-contact private dialogs from MessagesController are used
 * instead, and generation counters make late callbacks drop out. Presence merges backend fields
 * with live user status, then rows are sorted, filtered by the search text and diffed into the
 * adapter. The group badge compares current group ids with a per-account seen set kept in
 * SharedPreferences.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.GatBlockedUsers;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Acts both as a tab page of MainTabsActivity and as a NotificationCenter observer; observers are
 * added in onFragmentCreate and removed in onFragmentDestroy, so the two methods must stay paired.
 */
public class GatFriendsActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private static final String QA_PREFS = "";
    private static final String GROUP_BADGE_PREFS = "";
    private static final String GROUP_BADGE_INITIALIZED_PREFIX = "";
    private static final String GROUP_BADGE_SEEN_IDS_PREFIX = "";
    private static final String GROUP_BADGE_MARK_PENDING_PREFIX = "";

    /**
     * Width of the design canvas in dp. updateScaleFactor divides the real screen width in dp by
     * it, so on a 411dp wide screen every design size is multiplied by about 1.096.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Coordinates passed to the *Px helpers come from a canvas drawn at 3x. sourceDp divides by
     * this before scaling, so 1125px becomes 375dp, the full design width.
     */
    private static final float SOURCE_SCALE = 3f;
    /**
     * Upper bound on friend entries gathered across all pages of one load; reaching it also stops
     * further page requests.
     */
    private static final int MAX_FRIEND_ROWS = 5000;
    /**
     * Time in ms the first page request may take before the chat-list fallback is tried;
     * scheduleFriendLoadTimeout uses a fixed 9000ms for the second stage instead.
     */
    private static final long DYNAMIC_FALLBACK_DELAY_MS = 2500L;
    private static final float TOP_BAR_TOP_DP = 37.667f;
    private static final float TOP_BAR_HEIGHT_DP = 47f;
    private static final float LIST_SEARCH_TOP_DP = 218f;
    private static final float LIST_TO_PLAIN_OFFSET_DP = 0f;
    private static final float SEARCH_TO_PLAIN_OFFSET_DP = 0f;

    /**
     * Top inset of the first card inside the list panel; renderFriendRows and FriendListItem add
     * the two zero offsets to it, so today it is used as is.
     */
    private static final float ROW_TOP_PLAIN_DP = 4.667f;
    private static final float ROW_TOP_SEARCH_DP = 4.667f;
    /**
     * Vertical step between cards in design dp; it sets the holder height and drives
     * listPanelHeightForCount.
     */
    private static final float ROW_STEP_DP = 71f;
    /**
     * Static so other screens can ask for a reload through markFriendListRefreshPending without an
     * instance; each loadFriendsFromProtocol clears it.
     */
    private static boolean friendListRefreshPending;

    /**
     * Posted by refreshFriendPresence for the earliest future online expiry, so a friend drops to
     * offline right when their status runs out. It does nothing while paused, before the view
     * exists, or in QA mode, and renders only when presence actually changed.
     */
    private final Runnable presenceExpiryRunnable = () -> {
        if (isPaused() || fragmentView == null || this.qaMatchPsd) {
            return;
        }
        if (refreshFriendPresence()) {
            renderFriendRows();
        }
    };

    /**
     * Runs every 60 seconds while the fragment is resumed. It re-evaluates presence, starts a
     * silent reload unless one is already running, and then reposts itself; onResume restarts it
     * and onPause and onFragmentDestroy cancel it.
     */
    private final Runnable presenceRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPaused() || fragmentView == null || qaMatchPsd) {
                return;
            }
            if (refreshFriendPresence()) {
                renderFriendRows();
            }
            if (!loadingFriends) {
                loadFriendsFromProtocol(false);
            }
            AndroidUtilities.runOnUIThread(this, 60_000);
        }
    };

    /**
     * Cache of decoded drawable state keyed by resource id; imageDrawable builds a new Drawable
     * from it for each view, so views do not share one mutable Drawable but avoid decoding again.
     */
    private final SparseArray<Drawable.ConstantState> imageStates = new SparseArray<>();

    private FrameLayout menuOverlayLayer;
    private FrameLayout searchGroup;
    private FrameLayout shortcutGroup;
    private TextView blacklistBadge;
    private TextView groupBadge;
    private TextView friendRequestBadge;

    private FrameLayout friendListGroup;
    private ImageView friendListPanelBg;
    private TextView emptyText;

    private float scaleFactor = 1f;
    private float friendPanelHeightDp = 518.333f;
    private EditTextBoldCursor searchInput;

    private RecyclerView friendRowsList;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Master friend list in display order. Each apply method clears and refills it,
     * refreshFriendPresence reorders it, and getFilteredFriends derives what the adapter shows.
     */
    private final ArrayList<FriendRow> friendRows = new ArrayList<>();
    /**
     * Deduplicated group ids from the latest badge load; opening the group shortcut marks exactly
     * these ids as seen.
     */
    private final ArrayList<Long> currentGroupIds = new ArrayList<>();
    private FriendRowsAdapter friendRowsAdapter;

    /**
     * True while a friend load is in flight. It selects the loading empty text in
     * renderFriendRows, stops the 60-second timer and onResume from starting a second load, and is
     * checked by the load timeout before it acts.
     */
    private boolean loadingFriends;
    /**
     * Incremented on every group badge load; the backend callback, the timeouts and the retries
     * capture the value and give up if it has moved on.
     */
    private int groupBadgeLoadGeneration;
    private Runnable groupBadgeTimeoutRunnable;
    /**
     * Incremented on every friend load, on destroy, and when a paused fragment sees profile
     * updates; page callbacks, timeouts, fallback retries and avatar rebuilds compare their
     * captured value with it and stop when it differs.
     */
    private int friendLoadGeneration;
    private Runnable friendLoadTimeoutRunnable;
    /**
     * True only while the chat-list fallback is waiting for dialogs to arrive; the scheduled
     * retries act only while it is set.
     */
    private boolean friendFallbackActive;
    /**
     * QA mode read in readQaState. When true, network friend loads, presence timers and
     * notification handling are skipped, and renderFriendRows shows two fixed sample rows.
     */
    private boolean qaMatchPsd;
    /**
     * Group id injected by QA preferences; when positive in QA mode, loadGroupCount reports just
     * this id.
     */
    private long qaUnseenGroupId;

    private int friendRequestCount;
    private int groupCount;
    private int blacklistCount;
    /**
     * Bottom inset of the navigation bar and display cutout in px, updated by the insets listener
     * and subtracted when the list panel is measured.
     */
    private int navigationBottomInset;

    /**
     * Controls search group visibility and the translation of the shortcut and list groups in
     * updateSearchState.
     */
    private boolean searchExpanded = true;
    /**
     * Whether the header drop-down menu is open; it is toggled by the header icons and blocks
     * parent tab sliding while true.
     */
    private boolean rightMenuVisible;

    /**
     * Adds an invisible clickable rectangle given in 3x source px; a null action produces a view
     * that consumes taps without doing anything.
     */
    private void addClickPx(FrameLayout parent, int sourceLeftPx, int sourceTopPx, int sourceWidthPx, int sourceHeightPx, Runnable action) {
        View hit = new View(parent.getContext());
        hit.setClickable(true);
        hit.setOnClickListener(view -> {
            if (action != null) {
                action.run();
            }
        });
        addViewPx(parent, hit, sourceWidthPx, sourceHeightPx, sourceLeftPx, sourceTopPx);
    }

    /**
     * Puts a 48dp transparent hit area over the header add and more icons, in the hits layer that
     * createView stacks above the content, so a tap anywhere on that area toggles the menu
     * overlay.
     */
    private void addHeaderHits(FrameLayout parent) {
        View add = new View(parent.getContext());
        add.setContentDescription(StringDecoder._se_v1("").intern());
        add.setClickable(true);
        add.setOnClickListener(view -> {
            rightMenuVisible = !rightMenuVisible;
            rebuildRightMenuOverlay(parent.getContext());
        });
        addView(parent, add, 48f, 48f, 326.667f, 38f);
    }

    /**
     * Creates a cut image, places it at scaled design dp inside parent, and returns it so callers
     * can attach listeners or keep a reference.
     */
    private ImageView addImage(FrameLayout parent, Context context, int imageRes, float width, float height, float left, float top, ImageView.ScaleType scaleType) {
        ImageView value = cutImage(context, imageRes, scaleType);
        addView(parent, value, width, height, left, top);
        return value;
    }

    /**
     * Hit rectangle over the single menu entry. It closes the overlay first so the menu is not
     * left open when the user comes back from the add-friend screen.
     */
    private void addRightMenuHits(Context context) {
        addClickPx(menuOverlayLayer, 794, 263, 304, 103, () -> {
            closeRightMenuOverlay(context);
            presentFragment(new GatAddFriendActivity());
        });
    }

    /**
     * Draws the menu background slice and its bold label at fixed source px positions; the hit
     * rectangle from addRightMenuHits sits over the same area.
     */
    private void addRightMenuSlices(Context context) {
        addSlicePx(menuOverlayLayer, context, R.drawable.im_friends_menu_20260911_skin, 770, 218, 355, 161);

        TextView addText = text(context, StringDecoder._se_v1("").intern(), 16.25f, 0xff000000, true);
        addText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addText.setSingleLine();
        addViewPx(menuOverlayLayer, addText, 216, 83, 882, 273);
    }

    /**
     * Builds one shortcut tile: card background, icon, optional red badge and a label. badgeText
     * is both the visible label and the key that handleShortcutClick dispatches on, so changing a
     * label changes which screen the tile opens.
     */
    private void addShortcut(Context context, FrameLayout parent, float left, float top, String badgeText, int iconCutRes, float iconWidth, float iconHeight, float iconLeft, float iconTop) {
        FrameLayout shortcut = new FrameLayout(context);
        shortcut.setClickable(true);
        shortcut.setOnClickListener(view -> handleShortcutClick(badgeText));
        addView(parent, shortcut, 55.667f, 70.333f, left, top);
        shortcut.addView(cutImage(context, R.drawable.im_friends_shortcut_card, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        addImage(shortcut, context, iconCutRes, iconWidth, iconHeight, iconLeft, iconTop, ImageView.ScaleType.FIT_CENTER);
        // Only the tile whose label equals one fixed string gets a badge view; the others get null
        // and show no count.
        TextView badge = StringDecoder._se_v1("").intern().contentEquals(badgeText) ? createShortcutBadge(context) : null;
        if (badge != null) {
            addView(shortcut, badge, 8.667f, 8.667f, 36f, 6f);
        }
        // The same label check stores the badge as friendRequestBadge and applies the current
        // count at once, so a count loaded before the view was built still shows.
        if (StringDecoder._se_v1("").intern().contentEquals(badgeText)) {
            friendRequestBadge = badge;
            updateFriendRequestBadge();
        }

        TextView label = text(context, badgeText, 13f, 0xff000000, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine();
        // Labels longer than three characters are squeezed horizontally to 88% so they fit the
        // 55.667dp tile width before ellipsizing.
        label.setTextScaleX(badgeText.length() > 3 ? 0.88f : 1f);
        label.setEllipsize(TextUtils.TruncateAt.END);
        addView(shortcut, label, 55.667f, 20f, 0f, 47.333f);
    }

    private void addSlicePx(FrameLayout parent, Context context, int imageRes, int sourceLeftPx, int sourceTopPx, int sourceWidthPx, int sourceHeightPx) {
        addViewPx(parent, cutImage(context, imageRes, ImageView.ScaleType.FIT_XY), sourceWidthPx, sourceHeightPx, sourceLeftPx, sourceTopPx);
    }

    /**
     * Every size and margin goes through scaleDp, so a value of -1 (MATCH_PARENT) stays -1 while
     * positive design dp grow with the screen width.
     */
    private void addView(FrameLayout parent, View child, float width, float height, float left, float top) {
        parent.addView(child, LayoutHelper.createFrame(scaleDp(width), scaleDp(height), Gravity.LEFT | Gravity.TOP, scaleDp(left), scaleDp(top), 0, 0));
    }
    /**
     * Same placement as addView, but from 3x source px; for example 1125 by 2244px at position
     * 0,259 becomes 375 by 748dp at 0,86.33dp before scaling.
     */
    private void addViewPx(FrameLayout parent, View child, int sourceWidthPx, int sourceHeightPx, int sourceLeftPx, int sourceTopPx) {
        parent.addView(child, LayoutHelper.createFrame(sourceDp(sourceWidthPx), sourceDp(sourceHeightPx), Gravity.LEFT | Gravity.TOP, sourceDp(sourceLeftPx), sourceDp(sourceTopPx), 0, 0));
    }

    /**
     * Returns true when any name, photo or user update targets a user in friendRows, or, while a
     * load is running, when any such update names someone other than the current user. Only name
     * updates change stored data, replacing row.name when the formatted name is not empty; photo
     * and generic user updates only flag a change, and the caller reloads.
     */
    private boolean applyFriendProfileUpdates(ArrayList<?> updates) {
        boolean changed = false;
        for (Object update : updates) {
            long userId = 0L;
            String name = null;
            if (update instanceof TLRPC.TL_updateUserName) {
                TLRPC.TL_updateUserName nameUpdate = (TLRPC.TL_updateUserName) update;
                userId = nameUpdate.user_id;
                name = ContactsController.formatName(nameUpdate.first_name, nameUpdate.last_name);
            } else if (update instanceof TLRPC.TL_updateUserPhoto) {
                userId = ((TLRPC.TL_updateUserPhoto) update).user_id;
            } else if (update instanceof TLRPC.TL_updateUser) {
                userId = ((TLRPC.TL_updateUser) update).user_id;
            }
            // Updates with no recognised type keep userId at 0 and are skipped here, as are
            // updates about the current user.
            if (userId <= 0 || userId == getUserConfig().getClientUserId()) {
                continue;
            }
            // While loadingFriends is true, every qualifying update counts as a change even if no
            // row matches yet.
            changed |= loadingFriends;
            for (FriendRow row : friendRows) {
                if (row.targetUserId != userId) {
                    continue;
                }
                if (!TextUtils.isEmpty(name)) {
                    row.name = name;
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Rebuilds friendRows from a JSON array of chat dialogs, keeping only items whose type field
     * equals one fixed value and whose user id is positive. A null array empties the list and
     * renders it; unlike applyFriendsResponse, duplicate ids are not removed.
     */
    private void applyFriendsFromChatDialogs(JSONArray dialogs) {
        friendRows.clear();
        if (dialogs == null) {
            refreshFriendPresence();
            renderFriendRows();
            return;
        }
        for (int i = 0; i < dialogs.length(); i++) {
            JSONObject item = dialogs.optJSONObject(i);
            if (item == null || !StringDecoder._se_v1("").intern().equals(item.optString(StringDecoder._se_v1("").intern(), ""))) {
                continue;
            }
            FriendRow row = new FriendRow();
            // The explicit user id field wins; extractUserId supplies the default when it is
            // missing.
            row.targetUserId = item.optLong(StringDecoder._se_v1("").intern(), extractUserId(item));
            if (row.targetUserId <= 0) {
                continue;
            }
            row.name = firstNonEmpty(item.optString(StringDecoder._se_v1("").intern(), ""), item.optString(StringDecoder._se_v1("").intern(), ""), StringDecoder._se_v1("").intern());
            row.displayUid = GatDisplayUid.value(item.optString(StringDecoder._se_v1("").intern(), ""), item.optString(StringDecoder._se_v1("").intern(), ""));
            row.remark = firstNonEmpty(item.optString(StringDecoder._se_v1("").intern(), ""));
            row.avatarKey = item.optString(StringDecoder._se_v1("").intern(), "");
            row.vipLevel = firstNonEmpty(item.optString(StringDecoder._se_v1("").intern(), ""), item.optString(StringDecoder._se_v1("").intern(), ""));
            row.identityBadge = GatIdentityBadge.fromJson(item);
            boolean levelVip = isVipLevel(row.vipLevel);
            // The explicit vip flag wins; when the field is absent, the value derived from the
            // level string is used.
            row.vip = item.optBoolean(StringDecoder._se_v1("").intern(), levelVip);
            row.backendOnline = item.optBoolean(StringDecoder._se_v1("").intern(), false);
            row.backendPresenceUntil = item.optLong(StringDecoder._se_v1("").intern(), 0);
            // Backend presence is copied into the working fields; refreshFriendPresence may later
            // raise presenceUntil and lastSeenAt from live status while the backend* copies stay
            // as received.
            row.presenceUntil = row.backendPresenceUntil;
            row.backendLastSeenAt = item.optLong(StringDecoder._se_v1("").intern(), 0);
            row.lastSeenAt = row.backendLastSeenAt;
            row.online = isBackendPresenceOnline(row);
            // A status text from the backend is preferred; otherwise one of two fixed texts is
            // picked by the computed online flag.
            row.statusText = firstNonEmpty(item.optString(StringDecoder._se_v1("").intern(), ""), row.online ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            friendRows.add(row);
        }
        refreshFriendPresence();
        requestFriendAvatarRefresh();
        renderFriendRows();
    }

    /**
     * Builds rows from cached dialogs: private chats with non-deleted mutual contacts, excluding
     * self, folder and encrypted dialogs. With no dialogs it returns false and leaves friendRows
     * untouched. Otherwise it clears the list first and returns true only if at least one row was
     * kept. It does not render, so callers must call renderFriendRows.
     */
    private boolean applyFriendsFromMtprotoDialogs() {
        ArrayList<TLRPC.Dialog> dialogs = mtprotoDialogs();
        if (dialogs == null || dialogs.isEmpty()) {
            return false;
        }
        friendRows.clear();
        long selfId = getUserConfig().getClientUserId();
        for (int i = 0; i < dialogs.size(); i++) {
            TLRPC.Dialog dialog = dialogs.get(i);
            if (dialog == null) {
                continue;
            }
            // initDialog is called before reading the id because dialog.id may still be 0; the id
            // then falls back to the one derived from the peer.
            DialogObject.initDialog(dialog);
            long dialogId = dialog.id != 0 ? dialog.id : DialogObject.getPeerDialogId(dialog.peer);
            if (dialogId == 0 || DialogObject.isFolderDialogId(dialogId) || DialogObject.isEncryptedDialog(dialogId) || !DialogObject.isUserDialog(dialogId) || dialogId == selfId) {
                continue;
            }
            TLRPC.User user = getMessagesController().getUser(dialogId);
            if (user == null || UserObject.isDeleted(user) || !user.mutual_contact) {
                continue;
            }
            FriendRow row = new FriendRow();
            row.targetUserId = user.id;
            row.name = firstNonEmpty(UserObject.getUserName(user), user.username, StringDecoder._se_v1("").intern());
            row.displayUid = "";
            row.remark = "";
            row.avatarKey = StringDecoder._se_v1("").intern();
            row.vipLevel = "";
            row.vip = false;
            row.online = isMtprotoUserOnline(user);
            // A positive status.expires is read as the online-until time for online users and as
            // the last-seen time otherwise.
            if (user.status != null && user.status.expires > 0) {
                if (row.online) {
                    row.presenceUntil = user.status.expires;
                } else {
                    row.lastSeenAt = user.status.expires;
                }
            }
            row.statusText = row.online ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            friendRows.add(row);
        }
        refreshFriendPresence();
        requestFriendAvatarRefresh();
        return !friendRows.isEmpty();
    }

    /**
     * Main backend path: rebuilds friendRows from the accumulated friend JSON, pushes any block
     * flags to GatBlockedUsers, drops entries with a non-positive id or a repeated id, then
     * refreshes presence, triggers avatar reloads and renders. A null array yields an empty list.
     */
    private void applyFriendsResponse(JSONArray friends) {
        friendRows.clear();
        if (friends == null) {
            refreshFriendPresence();
            renderFriendRows();
            return;
        }
        HashSet<Long> seenFriendIds = new HashSet<>();
        for (int i = 0; i < friends.length(); i++) {
            JSONObject value = friends.optJSONObject(i);
            if (value == null) {
                continue;
            }
            FriendRow row = new FriendRow();
            // The secondary id field is read first and used as the default when the primary id
            // field is absent.
            long fallbackTargetId = value.optLong(StringDecoder._se_v1("").intern(), 0);
            row.targetUserId = value.optLong(StringDecoder._se_v1("").intern(), fallbackTargetId);
            // Block flags are applied for every entry that carries them, before the id and
            // duplicate check, so a dropped duplicate still updates block state.
            if (value.has(StringDecoder._se_v1("").intern())) {
                GatBlockedUsers.setBlockedByPeer(currentAccount, row.targetUserId, value.optBoolean(StringDecoder._se_v1("").intern()));
            }
            if (value.has(StringDecoder._se_v1("").intern())) {
                GatBlockedUsers.setBlocked(currentAccount, row.targetUserId, value.optBoolean(StringDecoder._se_v1("").intern()));
            }
            row.name = firstNonEmpty(value.optString(StringDecoder._se_v1("").intern(), ""), StringDecoder._se_v1("").intern());
            row.displayUid = GatDisplayUid.value(value.optString(StringDecoder._se_v1("").intern(), ""), value.optString(StringDecoder._se_v1("").intern(), ""), value.optString(StringDecoder._se_v1("").intern(), ""));
            row.remark = firstNonEmpty(value.optString(StringDecoder._se_v1("").intern(), ""), value.optString(StringDecoder._se_v1("").intern(), ""));
            row.avatarKey = value.optString(StringDecoder._se_v1("").intern(), "");
            row.vipLevel = firstNonEmpty(value.optString(StringDecoder._se_v1("").intern(), ""), value.optString(StringDecoder._se_v1("").intern(), ""));
            row.identityBadge = GatIdentityBadge.fromJson(value);
            row.vip = value.optBoolean(StringDecoder._se_v1("").intern(), isVipLevel(row.vipLevel));
            row.privileged = value.optBoolean(StringDecoder._se_v1("").intern(), false);
            row.backendOnline = value.optBoolean(StringDecoder._se_v1("").intern(), false);
            row.backendPresenceUntil = value.optLong(StringDecoder._se_v1("").intern(), 0);
            row.presenceUntil = row.backendPresenceUntil;
            row.backendLastSeenAt = value.optLong(StringDecoder._se_v1("").intern(), 0);
            row.lastSeenAt = row.backendLastSeenAt;
            row.online = isBackendPresenceOnline(row);
            row.statusText = firstNonEmpty(value.optString(StringDecoder._se_v1("").intern(), ""), value.optString(StringDecoder._se_v1("").intern(), ""), row.online ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            // HashSet.add returns false for an id already seen, so the first entry for a user wins
            // and later ones are dropped.
            if (row.targetUserId > 0 && seenFriendIds.add(row.targetUserId)) {
                friendRows.add(row);
            }
        }
        refreshFriendPresence();
        requestFriendAvatarRefresh();
        renderFriendRows();
    }

    /**
     * Picks one of two placeholder avatars. Keys are trimmed and lower-cased, then matched against
     * two fixed sets of three values. An empty key alternates by list index unless vip forces
     * avatar 1, and any other key gets avatar 1; for example an empty key at index 3 for a non-vip
     * row gives avatar 2.
     */
    private int avatarForKey(String key, boolean vip, int index) {
        String normal = key == null ? "" : key.trim().toLowerCase(Locale.US);
        if (StringDecoder._se_v1("").intern().equals(normal) || StringDecoder._se_v1("").intern().equals(normal) || StringDecoder._se_v1("").intern().equals(normal)) {
            return R.drawable.im_friends_avatar_2;
        }
        if (StringDecoder._se_v1("").intern().equals(normal) || StringDecoder._se_v1("").intern().equals(normal) || StringDecoder._se_v1("").intern().equals(normal)) {
            return R.drawable.im_friends_avatar_1;
        }
        if (TextUtils.isEmpty(normal)) {
            return vip || index % 2 == 0 ? R.drawable.im_friends_avatar_1 : R.drawable.im_friends_avatar_2;
        }
        return R.drawable.im_friends_avatar_1;
    }

    /**
     * Bold, centred, single-line text on a background resource with font padding removed, so the
     * text sits centred inside the image.
     */
    private TextView badgeText(Context context, String value, int textSp, int color, int backgroundRes) {
        TextView text = text(context, value, textSp, color, true);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundResource(backgroundRes);
        text.setSingleLine();
        text.setIncludeFontPadding(false);
        return text;
    }

    /**
     * Builds the list panel: background image, RecyclerView and empty-state text, all in a
     * full-size group whose onMeasure resizes them before each layout pass.
     */
    private void buildFriendList(Context context, FrameLayout parent) {
        friendListGroup = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Fit the panel between its top margin and the bottom tab bar.
                FrameLayout.LayoutParams bgParams = (FrameLayout.LayoutParams) friendListPanelBg.getLayoutParams();
                // The panel height is the smaller of the target height and the space below the
                // panel top, minus the bottom tab bar reserve and 4dp. For example, with a 1600px
                // measure, a 436px top margin, a 200px reserve and 8px of margin, 956px is
                // available, so a 1037px target shrinks to 956px.
                FrameLayout.LayoutParams listParams = (FrameLayout.LayoutParams) friendRowsList.getLayoutParams();
                int availableHeight = Math.max(0, View.MeasureSpec.getSize(heightMeasureSpec) - bgParams.topMargin - GatBottomTabBar.getContentBottomReservePx(navigationBottomInset) - AndroidUtilities.dp(4));
                int panelHeight = Math.min(AndroidUtilities.dp(scaleDp(friendPanelHeightDp)), availableHeight);
                bgParams.height = panelHeight;
                listParams.height = panelHeight;
                FrameLayout.LayoutParams emptyParams = (FrameLayout.LayoutParams) emptyText.getLayoutParams();
                // The empty text is centred vertically in the panel: top = panel top + (panel
                // height − text height) / 2, clamped at the panel top when the text is taller.
                emptyParams.topMargin = bgParams.topMargin + Math.max(0, (panelHeight - emptyParams.height) / 2);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        addView(parent, friendListGroup, -1f, -1f, 0, 0);
        friendListPanelBg = addImage(friendListGroup, context, R.drawable.im_friends_list_panel, 351.333f, 518.333f, 12.667f, 218f, ImageView.ScaleType.FIT_XY);

        friendRowsList = new RecyclerView(context);
        friendRowsList.setLayoutManager(new LinearLayoutManager(context));
        // With no item animator, the changes dispatched by DiffUtil in FriendRowsAdapter.update
        // show at once instead of animating.
        friendRowsList.setItemAnimator(null);
        // The padding set in renderFriendRows then only offsets the first and last cards; rows
        // still draw while scrolling through the padded area.
        friendRowsList.setClipToPadding(false);
        friendRowsList.setVerticalScrollBarEnabled(false);
        friendRowsAdapter = new FriendRowsAdapter();
        friendRowsList.setAdapter(friendRowsAdapter);
        addView(friendListGroup, friendRowsList, 351.333f, 518.333f, 12.667f, 218f);

        // Text and visibility of this view are set only by renderFriendRows; the position given
        // here is overridden by the onMeasure above.
        emptyText = text(context, StringDecoder._se_v1("").intern(), 14, 0xff888888, true);
        emptyText.setGravity(Gravity.CENTER);
        addView(friendListGroup, emptyText, 260f, 36f, 58f, 410f);
    }

    /**
     * Title image and two header icons; both icons share one listener that toggles
     * rightMenuVisible and rebuilds the overlay.
     */
    private void buildHeader(Context context, FrameLayout parent) {
        addImage(parent, context, R.drawable.im_friends_title, 93.333f, 21.667f, 145f, 50.333f, ImageView.ScaleType.FIT_CENTER);
        ImageView add = addImage(parent, context, R.drawable.im_chat_list_s1_051, 32f, 32f, 334.667f, 46f, ImageView.ScaleType.FIT_CENTER);
        ImageView more = addImage(parent, context, R.drawable.im_chat_list_s1_048, 18f, 18f, 341.667f, 53f, ImageView.ScaleType.FIT_CENTER);

        View.OnClickListener menu = view -> {
            rightMenuVisible = !rightMenuVisible;
            rebuildRightMenuOverlay(context);
        };
        add.setClickable(true);
        more.setClickable(true);
        add.setOnClickListener(menu);
        more.setOnClickListener(menu);
    }

    /**
     * Rounded search box with an icon and a single-line EditText. Every text change calls
     * renderFriendRows, so filtering is live with no debounce.
     */
    private void buildSearch(Context context, FrameLayout parent) {
        searchGroup = new FrameLayout(context);
        addView(parent, searchGroup, -1f, -1f, 0, 0);
        FrameLayout input = new FrameLayout(context);
        input.setBackground(searchBoxBackground());
        input.setElevation(AndroidUtilities.dp(scaleDp(1.5f)));
        addView(searchGroup, input, 338.667f, 27.333f, 18.166504f, 89.333f);
        addImage(input, context, R.drawable.im_friends_search_icon, 15f, 15f, 9f, 6.167f, ImageView.ScaleType.FIT_CENTER);

        searchInput = new EditTextBoldCursor(context);
        searchInput.setHint(StringDecoder._se_v1("").intern());
        searchInput.setHintTextColor(0xff858585);
        searchInput.setTextColor(0xff333333);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        searchInput.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        searchInput.setSingleLine(true);
        searchInput.setBackground(null);
        searchInput.setPadding(0, 0, 0, 0);
        searchInput.setIncludeFontPadding(false);
        searchInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                renderFriendRows();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addView(input, searchInput, 260f, 25f, 26.667f, 1.167f);
    }

    /**
     * Shortcut panel background plus five tiles at fixed x positions across the 375dp design
     * width; each tile's label string decides its action and whether it gets a badge.
     */
    private void buildShortcutPanel(Context context, FrameLayout parent) {
        shortcutGroup = new FrameLayout(context);
        addView(parent, shortcutGroup, -1f, -1f, 0, 0);
        addImage(shortcutGroup, context, R.drawable.im_friends_shortcuts_panel, 351.333f, 95.667f, 12.667f, 121.333f, ImageView.ScaleType.FIT_XY);

        addShortcut(context, shortcutGroup, 26.667f, 133.333f, StringDecoder._se_v1("").intern(), R.drawable.im_friends_shortcut_request, 35.333f, 33f, 10.333f, 6.667f);
        addShortcut(context, shortcutGroup, 90.333f, 133.333f, StringDecoder._se_v1("").intern(), R.drawable.im_friends_shortcut_group, 31.333f, 31.333f, 12.333f, 7.667f);
        addShortcut(context, shortcutGroup, 156f, 133.333f, StringDecoder._se_v1("").intern(), R.drawable.im_friends_shortcut_mall, 31.333f, 33.667f, 14.333f, 6.333f);
        addShortcut(context, shortcutGroup, 221.667f, 133.333f, StringDecoder._se_v1("").intern(), R.drawable.im_friends_shortcut_collect, 29.333f, 32f, 13.667f, 8.667f);
        addShortcut(context, shortcutGroup, 286.333f, 133.333f, StringDecoder._se_v1("").intern(), R.drawable.im_friends_shortcut_blacklist, 32.333f, 32f, 12f, 8f);
    }

    /**
     * Cancels the pending friend-load timeout and nulls the field, so later code can tell that
     * nothing is pending.
     */
    private void cancelFriendLoadTimeout() {
        if (friendLoadTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(friendLoadTimeoutRunnable);
            friendLoadTimeoutRunnable = null;
        }
    }

    /**
     * Same pattern for the group badge timeout; a successful group load or retry calls it so the
     * slower fallback does not overwrite the result.
     */
    private void cancelGroupBadgeTimeout() {
        if (groupBadgeTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(groupBadgeTimeoutRunnable);
            groupBadgeTimeoutRunnable = null;
        }
    }

    /**
     * Left offset that centres a width on the 375-wide design, for example 355 gives 10.
     */
    private int centerLeft(int widthPx) {
        return Math.round((DESIGN_WIDTH_DP - widthPx) / 2f);
    }

    /**
     * Forces the menu closed; rebuildRightMenuOverlay then removes its children and hides the
     * layer.
     */
    private void closeRightMenuOverlay(Context context) {
        rightMenuVisible = false;
        rebuildRightMenuOverlay(context);
    }

    /**
     * Red oval badge with white bold text, created empty; updateShortcutBadge sets its text, size,
     * position and visibility.
     */
    private TextView createShortcutBadge(Context context) {
        TextView badge = text(context, "", 7.2f, 0xffffffff, true);
        badge.setGravity(Gravity.CENTER);
        badge.setSingleLine();
        badge.setIncludeFontPadding(false);
        badge.setPadding(0, 0, 0, 0);
        badge.setBackground(oval(0xffff0000));
        return badge;
    }

    /**
     * ImageView whose drawable comes from the shared state cache through setCutImage.
     */
    private ImageView cutImage(Context context, int drawableRes, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        setCutImage(image, drawableRes);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * Measures text with a Paint set up like the badge text, then turns the px width back into
     * design dp by dividing by density and scaleFactor, adds padding on both sides and clamps. For
     * example, 60px at density 2 and scale 1 is 30dp, plus 2 × 5 gives 40, which lies inside
     * 30.667 to 80. scaleFactor is floored at 0.1 so the division never uses zero.
     */
    private float dynamicBadgeWidthDp(String text, float baseTextSizeDp, boolean bold, float textScaleX, float paddingDp, float minWidthDp, float maxWidthDp) {
        String safeText = TextUtils.isEmpty(text) ? "" : text;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(AndroidUtilities.dp(scaleFont(baseTextSizeDp)));
        paint.setTextScaleX(textScaleX);
        if (bold) {
            paint.setTypeface(AndroidUtilities.bold());
        }
        float width = paint.measureText(safeText) / AndroidUtilities.density / Math.max(0.1f, scaleFactor) + paddingDp * 2f;
        return Math.min(maxWidthDp, Math.max(minWidthDp, width));
    }

    /**
     * Tries two numeric id fields, the first acting as default for the second. Otherwise it parses
     * a string chat id, removing its first five characters when it starts with a fixed prefix.
     * Text that does not parse gives 0, which every caller treats as no user.
     */
    private long extractUserId(JSONObject item) {
        long directId = item.optLong(StringDecoder._se_v1("").intern(), 0);
        long value = item.optLong(StringDecoder._se_v1("").intern(), directId);
        if (value > 0) {
            return value;
        }
        String chatId = item.optString(StringDecoder._se_v1("").intern(), "");
        if (chatId.startsWith(StringDecoder._se_v1("").intern())) {
            chatId = chatId.substring(5);
        }
        try {
            return Long.parseLong(chatId);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the first argument that has non-whitespace content, trimmed, or an empty string when
     * there is none; for example ("  ", " Ann ") gives "Ann".
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value) && value.trim().length() > 0) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Case-insensitive substring match of the trimmed query against name, displayUid and remark,
     * keeping friendRows order. It always returns a new list, so renderFriendRows may clear or
     * extend it without touching friendRows.
     */
    private ArrayList<FriendRow> getFilteredFriends() {
        ArrayList<FriendRow> filtered = new ArrayList<>();
        String query = searchInput != null && searchInput.getText() != null ? searchInput.getText().toString().trim().toLowerCase(Locale.US) : "";
        for (FriendRow row : friendRows) {
            if (TextUtils.isEmpty(query) || row.name.toLowerCase(Locale.US).contains(query) || row.displayUid.toLowerCase(Locale.US).contains(query) || row.remark.toLowerCase(Locale.US).contains(query)) {
                filtered.add(row);
            }
        }
        return filtered;
    }

    /**
     * Per-account preference keys are a fixed prefix followed by the account index, so each
     * account keeps its own initialized flag, seen set and pending flag in one shared file.
     */
    private static String groupBadgeInitializedKey(int account) {
        return StringDecoder._se_v1("").intern() + account;
    }

    private static String groupBadgeMarkPendingKey(int account) {
        return StringDecoder._se_v1("").intern() + account;
    }

    /**
     * One private preferences file under the application context holds the group badge state of
     * all accounts, so the static markGroupIdsSeen can work without a fragment instance.
     */
    private static SharedPreferences groupBadgePreferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE);
    }

    private static String groupBadgeSeenIdsKey(int account) {
        return StringDecoder._se_v1("").intern() + account;
    }

    /**
     * Collects positive group ids from the JSON list, with a secondary field as default for the
     * primary one, and keeps first-seen order without duplicates; a null array gives an empty
     * list.
     */
    private ArrayList<Long> groupIdsFromJson(JSONArray groups) {
        ArrayList<Long> result = new ArrayList<>();
        if (groups == null) {
            return result;
        }
        for (int i = 0; i < groups.length(); i++) {
            JSONObject item = groups.optJSONObject(i);
            if (item == null) {
                continue;
            }
            long fallbackId = item.optLong(StringDecoder._se_v1("").intern(), 0);
            long groupId = item.optLong(StringDecoder._se_v1("").intern(), fallbackId);
            if (groupId > 0 && !result.contains(groupId)) {
                result.add(groupId);
            }
        }
        return result;
    }

    /**
     * Group ids from cached chat dialogs, skipping folder and encrypted dialogs and any chat
     * MessagesController does not know.
     */
    private ArrayList<Long> groupIdsFromMtprotoDialogs() {
        ArrayList<TLRPC.Dialog> dialogs = mtprotoDialogs();
        ArrayList<Long> result = new ArrayList<>();
        if (dialogs == null || dialogs.isEmpty()) {
            return result;
        }
        for (int i = 0; i < dialogs.size(); i++) {
            TLRPC.Dialog dialog = dialogs.get(i);
            if (dialog == null) {
                continue;
            }
            DialogObject.initDialog(dialog);
            long dialogId = dialog.id != 0 ? dialog.id : DialogObject.getPeerDialogId(dialog.peer);
            if (dialogId == 0 || DialogObject.isFolderDialogId(dialogId) || DialogObject.isEncryptedDialog(dialogId) || !DialogObject.isChatDialog(dialogId)) {
                continue;
            }
            if (getMessagesController().getChat(-dialogId) == null) {
                continue;
            }
            // Chat dialog ids are negative, so negating gives the positive chat id; for example
            // dialog -123 becomes group 123.
            Long groupId = -dialogId;
            if (!result.contains(groupId)) {
                result.add(groupId);
            }
        }
        return result;
    }

    /**
     * Dispatches on the tile label. The group tile marks groups seen and zeroes its badge before
     * opening subpage 1; other labels open subpages 0 and 2 or the collect and mall screens, and
     * an unmatched label does nothing.
     */
    private void handleShortcutClick(String badgeText) {
        if (StringDecoder._se_v1("").intern().contentEquals(badgeText)) {
            presentFragment(new GatFriendSubpageActivity(0));
        } else if (StringDecoder._se_v1("").intern().contentEquals(badgeText)) {
            markCurrentGroupsSeenAndClearBadge();
            presentFragment(new GatFriendSubpageActivity(1));
        } else if (StringDecoder._se_v1("").intern().contentEquals(badgeText)) {
            presentFragment(new GatFriendSubpageActivity(2));
        } else if (StringDecoder._se_v1("").intern().contentEquals(badgeText)) {
            presentFragment(new GatCollectActivity());
        } else if (StringDecoder._se_v1("").intern().contentEquals(badgeText)) {
            presentFragment(new GatMallActivity());
        }
    }

    /**
     * Whitespace-only input counts as no query, the same as the trim in getFilteredFriends, so the
     * empty state shows the no-friends text rather than the no-match text.
     */
    private boolean hasSearchQuery() {
        return searchInput != null && searchInput.getText() != null && searchInput.getText().toString().trim().length() > 0;
    }

    /**
     * Longer badge names get smaller text: six or more characters use 4.8, five use 5.1 and
     * shorter names 5.8; a null badge is measured as the default user badge.
     */
    private float identityBadgeTextSizeDp(GatIdentityBadge badge) {
        int length = (badge != null ? badge : GatIdentityBadge.user()).name.length();
        if (length >= 6) {
            return 4.8f;
        }
        if (length >= 5) {
            return 5.1f;
        }
        return 5.8f;
    }

    /**
     * The default user badge has a fixed 20.333dp width; any other badge is measured with 3.333dp
     * padding and clamped between 34 and 58dp.
     */
    private float identityBadgeWidthDp(GatIdentityBadge badge) {
        GatIdentityBadge safeBadge = badge != null ? badge : GatIdentityBadge.user();
        if (safeBadge.isDefaultUser()) {
            return 20.333f;
        }
        return dynamicBadgeWidthDp(safeBadge.name, identityBadgeTextSizeDp(safeBadge), true, safeBadge.textScaleX(), 3.333f, 34f, 58f);
    }

    /**
     * Drawables without a constant state cannot be cached, so they are returned directly and
     * loaded again on the next request for the same id.
     */
    private Drawable imageDrawable(Context context, int drawableRes) {
        Drawable.ConstantState state = imageStates.get(drawableRes);
        if (state == null) {
            Drawable drawable = context.getResources().getDrawable(drawableRes);
            state = drawable.getConstantState();
            if (state == null) {
                return drawable;
            }
            imageStates.put(drawableRes, state);
        }
        return state.newDrawable(context.getResources());
    }

    /**
     * Online only if the backend says so and its expiry is unset (0 or less) or still ahead of
     * server time; for example an expiry of 1000 is online at time 999 and offline at 1000.
     */
    private boolean isBackendPresenceOnline(FriendRow row) {
        return row != null
                && row.backendOnline
                && (row.backendPresenceUntil <= 0
                || row.backendPresenceUntil > ConnectionsManager.getInstance(currentAccount).getCurrentTime());
    }

    /**
     * Deleted users and bots are never online and the current user always is; otherwise online
     * means a status expiry ahead of server time or an entry in the onlinePrivacy map.
     */
    private boolean isMtprotoUserOnline(TLRPC.User user) {
        return user != null
                && !UserObject.isDeleted(user)
                && !user.bot
                && (UserObject.isUserSelf(user)
                || user.status != null && user.status.expires > ConnectionsManager.getInstance(currentAccount).getCurrentTime()
                || getMessagesController().onlinePrivacy.containsKey(user.id));
    }

    /**
     * True when backend presence should beat the live status. The backend must say online with a
     * future expiry and a last-seen time that is positive and not in the future. An offline live
     * status must be older than backend last-seen, and an online one must end before the backend
     * expiry; any other status type gives false. For example, live offline with expires 500 and
     * backend last-seen 600 gives true.
     */
    private boolean isNewerBackendPresence(FriendRow row, TLRPC.User user, int currentTime) {
        return row.backendOnline
                && row.backendPresenceUntil > currentTime
                && row.backendLastSeenAt > 0
                && row.backendLastSeenAt <= currentTime
                && user != null
                && !UserObject.isDeleted(user)
                && !user.bot
                && (user.status instanceof TLRPC.TL_userStatusOffline
                ? row.backendLastSeenAt > user.status.expires
                : user.status instanceof TLRPC.TL_userStatusOnline
                && row.backendPresenceUntil > user.status.expires);
    }

    /**
     * A level is VIP when its trimmed, upper-cased text starts with a fixed prefix and is not
     * exactly one excluded value; null or empty is never VIP.
     */
    private boolean isVipLevel(String level) {
        if (TextUtils.isEmpty(level)) {
            return false;
        }
        String normalized = level.trim().toUpperCase(Locale.US);
        return normalized.startsWith(StringDecoder._se_v1("").intern()) && !StringDecoder._se_v1("").intern().equals(normalized);
    }

    /**
     * Panel height in dp for n rows: n × 71 + 14, never below 96. One row gives 85, raised to 96;
     * three rows give 227.
     */
    private int listPanelHeightForCount(int rowCount) {
        return Math.max(96, Math.round(rowCount * ROW_STEP_DP) + 14);
    }

    /**
     * Counts blacklist entries whose flag field is true or missing; without an array it uses a
     * count field clamped at zero. A failed call leaves the badge unchanged.
     */
    private void loadBlacklistCount() {
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), null, (ok, code, data) -> {
            if (!ok || data == null) {
                return;
            }
            JSONArray blacklist = data.optJSONArray(StringDecoder._se_v1("").intern());
            int count;
            if (blacklist != null) {
                count = 0;
                for (int i = 0; i < blacklist.length(); i++) {
                    JSONObject item = blacklist.optJSONObject(i);
                    if (item != null && item.optBoolean(StringDecoder._se_v1("").intern(), true)) {
                        count++;
                    }
                }
            } else {
                count = Math.max(0, data.optInt(StringDecoder._se_v1("").intern(), 0));
            }
            setBlacklistCount(count);
        });
    }

    /**
     * Asks for one page of up to 99 friend requests and counts them, falling back to a count field
     * when no array comes back.
     */
    private void loadFriendRequestCount() {
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), "");
            params.put(StringDecoder._se_v1("").intern(), 99);
        } catch (Exception ignore) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (ok, code, data) -> {
            if (!ok || data == null) {
                return;
            }
            JSONArray requests = data.optJSONArray(StringDecoder._se_v1("").intern());
            int count = requests != null ? requests.length() : Math.max(0, data.optInt(StringDecoder._se_v1("").intern(), 0));
            String nextCursor = data.optString(StringDecoder._se_v1("").intern(), "");
            // A further page means there are more than 99 requests.
            if (!TextUtils.isEmpty(nextCursor) && count >= 99) {
                // 100 is past the >99 threshold in updateShortcutBadge, so the badge shows its
                // overflow text instead of a number.
                count = 100;
            }
            setFriendRequestCount(count);
        });
    }

    /**
     * Second stage of a friend load. If rows are already on screen, for example a first page shown
     * early, it just ends the fallback. Otherwise it shows the loading state, arms the 9-second
     * final timeout and tries cached dialogs at once. If none are usable, it asks for dialogs and
     * retries after 1, 3 and 6 seconds.
     */
    private void loadFriendsFromChatListFallback(int generation) {
        if (generation != friendLoadGeneration) {
            return;
        }
        if (!friendRows.isEmpty()) {
            friendFallbackActive = false;
            cancelFriendLoadTimeout();
            renderFriendRows();
            return;
        }
        loadingFriends = true;
        friendFallbackActive = true;
        renderFriendRows();
        scheduleFriendLoadTimeout(generation, true);
        if (applyFriendsFromMtprotoDialogs()) {
            friendFallbackActive = false;
            cancelFriendLoadTimeout();
            loadingFriends = false;
            renderFriendRows();
            return;
        }

        MessagesController controller = getMessagesController();
        if (!controller.isLoadingDialogs(0)) {
            // Dialog loading is requested only when MessagesController is not already loading the
            // main folder, so retries do not queue duplicate requests.
            controller.loadDialogs(0, 0, 100, true);
        }
        scheduleFriendMtprotoRetry(generation, 1000);
        scheduleFriendMtprotoRetry(generation, 3000);
        scheduleFriendMtprotoRetry(generation, 6000);
    }

    /**
     * Default entry point, which shows the loading text while the first page is awaited.
     */
    private void loadFriendsFromProtocol() {
        loadFriendsFromProtocol(true);
    }

    /**
     * Starts a new load generation, which silences every older callback and timeout. It clears the
     * pending-refresh flag and shows the loading text only when asked, so silent refreshes keep
     * the current list. It then refreshes the request badge, arms the 2.5-second timeout and
     * requests the first page with an empty cursor and a fresh accumulator.
     */
    private void loadFriendsFromProtocol(boolean showLoadingState) {
        if (qaMatchPsd) {
            return;
        }
        int generation = ++friendLoadGeneration;
        cancelFriendLoadTimeout();
        friendFallbackActive = false;
        friendListRefreshPending = false;
        loadingFriends = true;
        if (showLoadingState) {
            renderFriendRows();
        }
        loadShortcutBadgeCounts();
        scheduleFriendLoadTimeout(generation, false);
        loadFriendsPage(generation, "", new JSONArray());
    }

    /**
     * Requests one page of 50 friends and appends it to accumulated, then either asks for the next
     * page or applies the whole list. The accumulator is one JSONArray passed through the
     * recursion, so every page of a load adds to the same object.
     */
    private void loadFriendsPage(int generation, String cursor, JSONArray accumulated) {
        long requesterUserId = getUserConfig().getClientUserId();
        // The block revision is taken before the request so the callback can tell whether block
        // state changed while the page was in flight.
        long blockGeneration = GatBlockedUsers.presenceRevision(currentAccount);
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), cursor);
            params.put(StringDecoder._se_v1("").intern(), 50);
        } catch (Exception ignore) {
        }
        protocolRepository.invokeBizRaw("", params, (ok, code, data) -> {
            // Results are dropped when a newer load started or the logged-in user or selected
            // account changed since the request.
            if (generation != friendLoadGeneration
                    || requesterUserId != getUserConfig().getClientUserId()
                    || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            // A block change during the request restarts the whole load silently, replacing this
            // page and any earlier ones.
            if (blockGeneration != GatBlockedUsers.presenceRevision(currentAccount)) {
                loadFriendsFromProtocol(false);
                return;
            }
            friendFallbackActive = false;
            cancelFriendLoadTimeout();
            JSONArray friends = ok && data != null ? data.optJSONArray(StringDecoder._se_v1("").intern()) : null;
            // On failure, pages already gathered are shown; with nothing gathered, the chat-list
            // fallback takes over.
            if (!ok || data == null) {
                loadingFriends = false;
                if (accumulated.length() > 0) {
                    applyFriendsResponse(accumulated);
                } else {
                    loadFriendsFromChatListFallback(generation);
                }
                return;
            }
            if (friends != null) {
                // Stops copying at MAX_FRIEND_ROWS, so the accumulator never exceeds the cap even
                // when a page is large.
                for (int i = 0; i < friends.length() && accumulated.length() < MAX_FRIEND_ROWS; i++) {
                    JSONObject friend = friends.optJSONObject(i);
                    if (friend != null) {
                        accumulated.put(friend);
                    }
                }
            }
            String next = data.optString(StringDecoder._se_v1("").intern(), "");
            // Paging continues only with a new, non-empty cursor, a non-empty page and room under
            // the cap; the cursor comparison ends the loop if the server repeats a cursor.
            if (!TextUtils.isEmpty(next)
                    && !TextUtils.equals(next, cursor)
                    && friends != null
                    && friends.length() > 0
                    && accumulated.length() < MAX_FRIEND_ROWS) {
                // The partial list is shown early only when nothing is on screen yet, so a silent
                // refresh does not replace a full list with one page.
                if (friendRows.isEmpty() && accumulated.length() > 0) {
                    applyFriendsResponse(accumulated);
                }
                // The timeout is re-armed for each page, so the 2.5-second limit applies per
                // request rather than to the whole load.
                scheduleFriendLoadTimeout(generation, false);
                loadFriendsPage(generation, next, accumulated);
                return;
            }
            loadingFriends = false;
            applyFriendsResponse(accumulated);
        });
    }

    /**
     * In QA mode with an injected id, the badge comes from that id alone. Otherwise a new
     * generation starts, a 6-second timeout switches to the chat list, and a backend group list
     * with valid ids updates the badge. An empty or invalid backend result also goes to the chat
     * list.
     */
    private void loadGroupCount() {
        if (qaMatchPsd && qaUnseenGroupId > 0) {
            ArrayList<Long> qaGroups = new ArrayList<>();
            qaGroups.add(qaUnseenGroupId);
            updateGroupBadgeForIds(qaGroups);
            return;
        }
        int generation = ++groupBadgeLoadGeneration;
        cancelGroupBadgeTimeout();
        groupBadgeTimeoutRunnable = () -> loadGroupCountFromChatList(generation);
        AndroidUtilities.runOnUIThread(groupBadgeTimeoutRunnable, 6000);
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), null, (ok, code, data) -> {
            if (generation != groupBadgeLoadGeneration) {
                return;
            }
            cancelGroupBadgeTimeout();
            JSONArray groups = ok && data != null ? data.optJSONArray(StringDecoder._se_v1("").intern()) : null;
            if (ok && data != null && groups != null && groups.length() > 0) {
                ArrayList<Long> groupIds = groupIdsFromJson(groups);
                if (!groupIds.isEmpty()) {
                    updateGroupBadgeForIds(groupIds);
                } else {
                    loadGroupCountFromChatList(generation);
                }
                return;
            }
            loadGroupCountFromChatList(generation);
        });
    }

    /**
     * Counts groups from cached dialogs if there are any. Otherwise it asks for dialogs, retries
     * after 1, 3 and 6 seconds, and at 9 seconds applies whatever ids exist then, even none.
     */
    private void loadGroupCountFromChatList(int generation) {
        if (generation != groupBadgeLoadGeneration) {
            return;
        }
        cancelGroupBadgeTimeout();
        ArrayList<Long> groupIds = groupIdsFromMtprotoDialogs();
        if (!groupIds.isEmpty()) {
            updateGroupBadgeForIds(groupIds);
            return;
        }
        MessagesController controller = getMessagesController();
        if (!controller.isLoadingDialogs(0)) {
            controller.loadDialogs(0, 0, 100, true);
        }
        // Stored in groupBadgeTimeoutRunnable so a successful retry's cancelGroupBadgeTimeout also
        // removes this final run.
        groupBadgeTimeoutRunnable = () -> {
            if (generation == groupBadgeLoadGeneration) {
                updateGroupBadgeForIds(groupIdsFromMtprotoDialogs());
            }
        };
        AndroidUtilities.runOnUIThread(groupBadgeTimeoutRunnable, 9000);
        scheduleGroupBadgeMtprotoRetry(generation, 1000);
        scheduleGroupBadgeMtprotoRetry(generation, 3000);
        scheduleGroupBadgeMtprotoRetry(generation, 6000);
    }

    /**
     * Refreshes only the friend request count; the blacklist and group counts have their own load
     * methods.
     */
    private void loadShortcutBadgeCounts() {
        loadFriendRequestCount();
    }

    /**
     * If group ids have not loaded yet, a pending flag is stored so the next
     * updateGroupBadgeForIds marks whatever ids it gets as seen; otherwise the current ids are
     * marked now. The badge is zeroed at once in both cases.
     */
    private void markCurrentGroupsSeenAndClearBadge() {
        if (currentGroupIds.isEmpty()) {
            groupBadgePreferences().edit().putBoolean(groupBadgeMarkPendingKey(currentAccount), true).apply();
        } else {
            markGroupIdsSeen(currentAccount, currentGroupIds);
        }
        setGroupCount(0);
    }
    /**
     * Static flag setter that other screens can call without holding this fragment.
     */
    public static void markFriendListRefreshPending() {
        friendListRefreshPending = true;
    }

    /**
     * Adds the positive ids to the stored seen set of the account, sets the initialized flag and
     * clears the pending flag in one apply. The stored set is copied into a new HashSet first,
     * because a set returned by SharedPreferences must not be modified.
     */
    public static void markGroupIdsSeen(int account, Collection<Long> groupIds) {
        SharedPreferences prefs = groupBadgePreferences();
        HashSet<String> seenIds = new HashSet<>(prefs.getStringSet(groupBadgeSeenIdsKey(account), Collections.emptySet()));
        if (groupIds != null) {
            for (Long groupId : groupIds) {
                if (groupId != null && groupId > 0) {
                    seenIds.add(String.valueOf(groupId));
                }
            }
        }
        prefs.edit()
                .putBoolean(groupBadgeInitializedKey(account), true)
                .putStringSet(groupBadgeSeenIdsKey(account), seenIds)
                .putBoolean(groupBadgeMarkPendingKey(account), false)
                .apply();
    }

    /**
     * Prefers the main dialog list and uses all dialogs when it is null or empty.
     */
    private ArrayList<TLRPC.Dialog> mtprotoDialogs() {
        MessagesController controller = getMessagesController();
        ArrayList<TLRPC.Dialog> dialogs = controller.getDialogs(0);
        return dialogs == null || dialogs.isEmpty() ? controller.getAllDialogs() : dialogs;
    }

    /**
     * Rows without a positive id, such as the QA sample rows whose id stays 0, show a toast
     * instead of opening a chat.
     */
    private void openFriendChat(FriendRow row) {
        if (row == null || row.targetUserId <= 0) {
            Toast.makeText(getParentActivity(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        GatNativeChat.openPrivate(this, row.targetUserId, row.displayUid, row.name, row.remark);
    }

    /**
     * Closes the menu and fetches system messages. Errors show GatUserMessage text with a
     * fallback. Otherwise the toast shows the latest message text, then the first unread item,
     * then a fixed text picked by whether anything is unread. It then marks messages read and
     * reloads badge counts only if that succeeds.
     */
    private void openSystemMessages(Context context) {
        closeRightMenuOverlay(context);
        protocolRepository.getSystemMessages((ok, code, data) -> {
            if (!ok || data == null) {
                showActionToast(context, code, StringDecoder._se_v1("").intern());
                return;
            }
            JSONObject latest = data.optJSONObject(StringDecoder._se_v1("").intern());
            int unreadCount = 0;
            String content = "";
            if (latest != null) {
                unreadCount = Math.max(0, latest.optInt(StringDecoder._se_v1("").intern(), 0));
                JSONObject message = latest.optJSONObject(StringDecoder._se_v1("").intern());
                content = message == null ? "" : firstNonEmpty(message.optString(StringDecoder._se_v1("").intern(), ""), message.optString(StringDecoder._se_v1("").intern(), ""));
            }
            if (TextUtils.isEmpty(content)) {
                JSONArray unreadItems = data.optJSONArray(StringDecoder._se_v1("").intern());
                if (unreadItems != null && unreadItems.length() > 0) {
                    JSONObject first = unreadItems.optJSONObject(0);
                    if (first != null) {
                        content = firstNonEmpty(first.optString(StringDecoder._se_v1("").intern(), ""), first.optString(StringDecoder._se_v1("").intern(), ""));
                    }
                }
            }
            if (TextUtils.isEmpty(content)) {
                content = unreadCount > 0 ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            }
            Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
            protocolRepository.markSystemMessagesRead((readOk, readCode, readData) -> {
                if (readOk) {
                    loadShortcutBadgeCounts();
                }
            });
        });
    }

    /**
     * Filled oval used as the red badge background.
     */
    private GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Reads QA overrides only in debug builds or one specific package. qaMatchPsd needs both
     * flags, and the unseen group id is read whenever the first flag is set. With an injected
     * group, the badge state is reset to initialized with an empty seen set, so that group counts
     * as unseen. The flags are removed once read, so they affect only the next createView.
     */
    private void readQaState(Context context) {
        // QA overrides are honoured only in debug builds or the QA package.
        if (!BuildVars.DEBUG_VERSION && !StringDecoder._se_v1("").intern().equals(context.getPackageName())) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE);
        String matchPsdKey = StringDecoder._se_v1("").intern();
        boolean matchPsd = prefs.getBoolean(matchPsdKey, false);
        String unreadGroupKey = StringDecoder._se_v1("").intern();
        qaMatchPsd = matchPsd && prefs.getBoolean(unreadGroupKey, false);
        String unseenGroupIdKey = StringDecoder._se_v1("").intern();
        qaUnseenGroupId = matchPsd ? prefs.getLong(unseenGroupIdKey, 0) : 0;
        searchExpanded = true;
        if (qaMatchPsd && qaUnseenGroupId > 0) {
            groupBadgePreferences().edit()
                    .putBoolean(groupBadgeInitializedKey(currentAccount), true)
                    .putStringSet(groupBadgeSeenIdsKey(currentAccount), new HashSet<>())
                    .putBoolean(groupBadgeMarkPendingKey(currentAccount), false)
                    .apply();
        }
        if (matchPsd) {
            prefs.edit()
                    .remove(matchPsdKey)
                    .remove(unreadGroupKey)
                    .remove(StringDecoder._se_v1("").intern())
                    .remove(unseenGroupIdKey)
                    .apply();
        }
    }

    /**
     * Rebuilds the overlay from nothing on every toggle. When closed, the layer is emptied and set
     * to GONE; when open, it is brought to the front with a dismiss layer, the menu slices and the
     * hit area, added in that order so the dismiss layer is drawn underneath.
     */
    private void rebuildRightMenuOverlay(Context context) {
        if (menuOverlayLayer == null) {
            return;
        }
        menuOverlayLayer.removeAllViews();
        if (!rightMenuVisible) {
            menuOverlayLayer.setVisibility(View.GONE);
            return;
        }
        menuOverlayLayer.setVisibility(View.VISIBLE);
        menuOverlayLayer.bringToFront();

        View dismiss = new View(context);
        dismiss.setClickable(true);
        dismiss.setOnClickListener(view -> {
            rightMenuVisible = false;
            rebuildRightMenuOverlay(context);
        });
        // The dismiss layer starts at 259 source px (86.33dp), just below the header hit area,
        // which ends at 86dp, so tapping the header icons still toggles the menu while it is open.
        addViewPx(menuOverlayLayer, dismiss, 1125, 2244, 0, 259);
        addRightMenuSlices(context);
        addRightMenuHits(context);
    }

    /**
     * Recomputes online state and status text for every row with a positive id. It raises
     * presenceUntil and lastSeenAt from live status, sorts the list, and schedules
     * presenceExpiryRunnable for the earliest future online expiry. It returns true when any
     * online flag or status text changed; a change in order alone returns false.
     */
    private boolean refreshFriendPresence() {
        int currentTime = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
        boolean changed = false;
        long nextExpiry = Long.MAX_VALUE;
        for (int i = 0; i < friendRows.size(); i++) {
            FriendRow row = friendRows.get(i);
            if (row == null || row.targetUserId <= 0) {
                continue;
            }
            TLRPC.User user = getMessagesController().getUser(row.targetUserId);
            boolean wasOnline = row.online;
            String previousStatus = row.statusText;
            // Rows GatBlockedUsers reports as presence-hidden are forced offline with a fixed
            // text, and their expiry is not tracked.
            row.presenceHidden = GatBlockedUsers.hidesPresence(currentAccount, row.targetUserId);
            if (row.presenceHidden) {
                row.online = false;
                row.statusText = StringDecoder._se_v1("").intern();
                changed |= wasOnline || !TextUtils.equals(previousStatus, row.statusText);
                continue;
            }
            boolean liveOnline = isMtprotoUserOnline(user);
            boolean hasLiveStatus = user != null && user.status != null;
            boolean newerBackendOnline = isNewerBackendPresence(row, user, currentTime);
            // Fresher backend presence wins outright. Otherwise live status decides when it
            // exists, and without one either source may mark the row online; for example, a friend
            // the backend saw online after their live offline time shows as online.
            row.online = newerBackendOnline || (hasLiveStatus ? liveOnline : isBackendPresenceOnline(row) || liveOnline);
            if (user != null && user.status != null && user.status.expires > 0) {
                if (liveOnline) {
                    row.presenceUntil = Math.max(row.presenceUntil, user.status.expires);
                } else {
                    row.lastSeenAt = Math.max(row.lastSeenAt, user.status.expires);
                }
            }
            if (row.online) {
                row.statusText = StringDecoder._se_v1("").intern();
                // The expiry comes from the same source that made the row online. With server time
                // 1000 and expiries 1030 and 1090, the runnable is scheduled in 30 seconds.
                long expiry = newerBackendOnline || !hasLiveStatus ? row.backendPresenceUntil : user.status.expires;
                if (expiry > currentTime) {
                    nextExpiry = Math.min(nextExpiry, expiry);
                }
            } else if (hasLiveStatus) {
                row.statusText = LocaleController.formatUserStatus(currentAccount, user);
            } else if (row.lastSeenAt > 0 && row.lastSeenAt <= ConnectionsManager.getInstance(currentAccount).getCurrentTime()) {
                row.statusText = LocaleController.formatDateOnline(row.lastSeenAt, null);
            } else {
                row.statusText = StringDecoder._se_v1("").intern();
            }
            changed |= wasOnline != row.online || !TextUtils.equals(previousStatus, row.statusText);
        }
        sortFriendsByPresence();
        AndroidUtilities.cancelRunOnUIThread(presenceExpiryRunnable);
        // Re-evaluate presence when the earliest online status expires.
        if (!isPaused() && fragmentView != null && !qaMatchPsd && nextExpiry != Long.MAX_VALUE) {
            // Expiries are in seconds of server time, so the difference is turned into
            // milliseconds. The check above means no timer is set during the first render in
            // createView, where fragmentView is still null.
            AndroidUtilities.runOnUIThread(presenceExpiryRunnable, (nextExpiry - currentTime) * 1000L);
        }
        return changed;
    }

    /**
     * Chooses between three states. While loading with no rows, it shows the loading text at full
     * panel height. With nothing to show, it shows a no-match or no-friends text at 180dp.
     * Otherwise it hides the text and sizes the panel by row count, a fixed height in QA mode. It
     * then sets the list padding and hands the rows to the adapter.
     */
    private void renderFriendRows() {
        if (friendRowsAdapter == null || emptyText == null) {
            return;
        }
        ArrayList<FriendRow> filtered = getFilteredFriends();
        // QA mode throws away the real filter result and shows one online and one offline sample
        // row, both with id 0.
        if (qaMatchPsd) {
            filtered.clear();

            FriendRow online = new FriendRow();
            online.name = StringDecoder._se_v1("").intern();
            online.remark = StringDecoder._se_v1("").intern();
            online.displayUid = StringDecoder._se_v1("").intern();
            online.online = true;
            online.statusText = StringDecoder._se_v1("").intern();
            online.vipLevel = StringDecoder._se_v1("").intern();
            online.identityBadge = null;
            online.avatarKey = StringDecoder._se_v1("").intern();
            filtered.add(online);

            FriendRow offline = new FriendRow();
            offline.name = StringDecoder._se_v1("").intern();
            offline.remark = StringDecoder._se_v1("").intern();
            offline.displayUid = online.displayUid;
            offline.statusText = StringDecoder._se_v1("").intern();
            offline.identityBadge = null;
            offline.avatarKey = StringDecoder._se_v1("").intern();
            filtered.add(offline);
        }
        if (loadingFriends && friendRows.isEmpty() && !qaMatchPsd) {
            emptyText.setText(StringDecoder._se_v1("").intern());
            emptyText.setVisibility(View.VISIBLE);
            updateFriendPanelHeight(518.333f);
        } else if (filtered.isEmpty()) {
            emptyText.setText(hasSearchQuery() ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            emptyText.setVisibility(View.VISIBLE);
            updateFriendPanelHeight(180f);
        } else {
            emptyText.setVisibility(View.GONE);
            updateFriendPanelHeight(qaMatchPsd ? 518.333f : listPanelHeightForCount(filtered.size()));
        }
        // Top padding is the scaled first-row inset. Bottom padding is dp(14 + rows × 71) −
        // dp(rowTop + rows × 71), about 9.33 scaled dp, taken from two rounded values so it
        // matches the rounding of the card positions.
        float listHeight = filtered.size() * ROW_STEP_DP;
        float rowTop = ROW_TOP_SEARCH_DP + SEARCH_TO_PLAIN_OFFSET_DP + LIST_TO_PLAIN_OFFSET_DP;
        friendRowsList.setPadding(0, AndroidUtilities.dp(scaleDp(rowTop)), 0, AndroidUtilities.dp(scaleDp(14f + listHeight)) - AndroidUtilities.dp(scaleDp(rowTop + listHeight)));
        friendRowsAdapter.update(filtered);
    }

    /**
     * Asks GatUserAvatarHelper to reload up to 30 known friends, then re-renders after 1 and 3
     * seconds within the same load generation so new photos appear. Nothing is scheduled when no
     * user was reloaded.
     */
    private void requestFriendAvatarRefresh() {
        if (qaMatchPsd || friendRows.isEmpty()) {
            return;
        }
        int refreshedAvatarCount = 0;
        for (FriendRow row : friendRows) {
            if (row == null || row.targetUserId <= 0 || !GatUserAvatarHelper.hasUser(currentAccount, row.targetUserId)) {
                continue;
            }
            GatUserAvatarHelper.reloadUserIfKnown(currentAccount, row.targetUserId);
            if (++refreshedAvatarCount >= 30) {
                break;
            }
        }
        if (refreshedAvatarCount <= 0) {
            return;
        }
        int generation = friendLoadGeneration;
        scheduleFriendAvatarRebuild(generation, 1000);
        scheduleFriendAvatarRebuild(generation, 3000);
    }

    // Negative sizes such as MATCH_PARENT pass through unscaled.
    private float scaleDp(float sourceDp) {
        return sourceDp < 0 ? sourceDp : sourceDp * scaleFactor;
    }

    /**
     * Delayed presence refresh and render that is skipped if a newer load started, the view is
     * gone, or QA mode is on.
     */
    private void scheduleFriendAvatarRebuild(int generation, long delayMs) {
        AndroidUtilities.runOnUIThread(() -> {
            if (generation != friendLoadGeneration || fragmentView == null || qaMatchPsd) {
                return;
            }
            refreshFriendPresence();
            renderFriendRows();
        }, delayMs);
    }

    /**
     * Keeps a single timeout slot and replaces any earlier one. The first stage fires after 2.5
     * seconds and moves to the chat-list fallback. The fallback stage fires after 9 seconds, ends
     * loading and clears the list, so the no-friends text shows. Neither acts once the generation
     * moved on or loading already ended.
     */
    private void scheduleFriendLoadTimeout(int generation, boolean fallbackStage) {
        cancelFriendLoadTimeout();
        friendLoadTimeoutRunnable = () -> {
            if (generation != friendLoadGeneration || !loadingFriends) {
                return;
            }
            if (fallbackStage) {
                friendFallbackActive = false;
                loadingFriends = false;
                friendRows.clear();
                renderFriendRows();
            } else {
                loadFriendsFromChatListFallback(generation);
            }
        };
        long delay = fallbackStage ? 9000L : DYNAMIC_FALLBACK_DELAY_MS;
        AndroidUtilities.runOnUIThread(friendLoadTimeoutRunnable, delay);
    }

    /**
     * Retry that counts only while the fallback is still waiting; the first retry that finds
     * friends ends loading and cancels the final timeout.
     */
    private void scheduleFriendMtprotoRetry(int generation, long delayMs) {
        AndroidUtilities.runOnUIThread(() -> {
            if (generation != friendLoadGeneration || !friendFallbackActive) {
                return;
            }
            if (applyFriendsFromMtprotoDialogs()) {
                friendFallbackActive = false;
                cancelFriendLoadTimeout();
                loadingFriends = false;
                renderFriendRows();
            }
        }, delayMs);
    }

    /**
     * Group retry that updates the badge only when dialogs now yield ids, and cancels the pending
     * final run when it does.
     */
    private void scheduleGroupBadgeMtprotoRetry(int generation, long delayMs) {
        AndroidUtilities.runOnUIThread(() -> {
            if (generation != groupBadgeLoadGeneration) {
                return;
            }
            ArrayList<Long> groupIds = groupIdsFromMtprotoDialogs();
            if (!groupIds.isEmpty()) {
                cancelGroupBadgeTimeout();
                updateGroupBadgeForIds(groupIds);
            }
        }, delayMs);
    }

    /**
     * White rounded search box with a thin grey outline, both scaled with the design.
     */
    private GradientDrawable searchBoxBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xffffffff);
        drawable.setCornerRadius(AndroidUtilities.dp(scaleDp(6f)));
        drawable.setStroke(AndroidUtilities.dp(scaleDp(0.667f)), 0xff777777);
        return drawable;
    }

    /**
     * Negative counts are clamped to zero before the badge is updated.
     */
    private void setBlacklistCount(int count) {
        blacklistCount = Math.max(0, count);
        updateBlacklistBadge();
    }

    private void setCutImage(ImageView image, int drawableRes) {
        image.setImageDrawable(imageDrawable(image.getContext(), drawableRes));
    }

    /**
     * Besides updating the badge, it posts the count so other observers get it; this fragment's
     * own handler only applies the same value again.
     */
    private void setFriendRequestCount(int count) {
        friendRequestCount = Math.max(0, count);
        updateFriendRequestBadge();
        getNotificationCenter().postNotificationName(NotificationCenter.friendRequestBadgeChanged, friendRequestCount);
    }

    private void setGroupCount(int count) {
        groupCount = Math.max(0, count);
        updateGroupBadge();
    }

    /**
     * Text sizes follow the screen-width scale. Callers set them in DIP units, so the system font
     * scale does not change them.
     */
    private float scaleFont(float sourceSp) {
        return sourceSp * scaleFactor;
    }

    private void showActionToast(Context context, String error, String fallback) {
        Toast.makeText(context, GatUserMessage.forDisplay(error, fallback), Toast.LENGTH_SHORT).show();
    }

    /**
     * Null rows sort last and online rows first. Among online rows, privileged ones come first.
     * Then the most recent activity wins: online rows use the later of presenceUntil and
     * lastSeenAt, and hidden rows count as 0. A higher user id breaks ties, so the order is stable
     * between refreshes.
     */
    private void sortFriendsByPresence() {
        Collections.sort(friendRows, (a, b) -> {
            if (a == b) {
                return 0;
            }
            if (a == null) {
                return 1;
            }
            if (b == null) {
                return -1;
            }
            if (a.online != b.online) {
                return a.online ? -1 : 1;
            }
            if (a.online && a.privileged != b.privileged) {
                return a.privileged ? -1 : 1;
            }
            long activityA = a.presenceHidden ? 0 : a.online ? Math.max(a.presenceUntil, a.lastSeenAt) : a.lastSeenAt;
            long activityB = b.presenceHidden ? 0 : b.online ? Math.max(b.presenceUntil, b.lastSeenAt) : b.lastSeenAt;
            int activityOrder = Long.compare(activityB, activityA);
            if (activityOrder != 0) {
                return activityOrder;
            }
            return Long.compare(b.targetUserId, a.targetUserId);
        });
    }

    // Converts design canvas pixels (drawn at 3x) to scaled dp.
    private float sourceDp(float sourceCanvasPx) {
        return sourceCanvasPx / SOURCE_SCALE * scaleFactor;
    }

    /**
     * Base text factory for the whole screen: scaled DIP size, no font padding, optional bold
     * typeface.
     */
    private TextView text(Context context, String value, float textSp, int color, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFont(textSp));
        text.setTextColor(color);
        text.setIncludeFontPadding(false);
        if (bold) {
            text.setTypeface(AndroidUtilities.bold());
        }
        return text;
    }

    private void updateBlacklistBadge() {
        updateShortcutBadge(blacklistBadge, blacklistCount);
    }

    /**
     * Stores the target height and requests a layout only when it changes; the value is read by
     * the friend list group's onMeasure.
     */
    private void updateFriendPanelHeight(float targetDp) {
        if (friendPanelHeightDp == targetDp) {
            return;
        }
        friendPanelHeightDp = targetDp;
        if (friendListGroup != null) {
            friendListGroup.requestLayout();
        }
    }

    private void updateFriendRequestBadge() {
        updateShortcutBadge(friendRequestBadge, friendRequestCount);
    }

    private void updateGroupBadge() {
        updateShortcutBadge(groupBadge, groupCount);
    }

    /**
     * Stores the deduplicated positive ids. With a pending mark or no initialized flag, all ids
     * are recorded as seen and the badge shows 0, so existing groups never count as new on first
     * run. Otherwise the badge counts ids not yet seen; for example, seen {1, 2} and current [1,
     * 2, 3] give 1.
     */
    private void updateGroupBadgeForIds(Collection<Long> groupIds) {
        currentGroupIds.clear();
        if (groupIds != null) {
            for (Long groupId : groupIds) {
                if (groupId != null && groupId > 0 && !currentGroupIds.contains(groupId)) {
                    currentGroupIds.add(groupId);
                }
            }
        }

        SharedPreferences prefs = groupBadgePreferences();
        String initializedKey = groupBadgeInitializedKey(currentAccount);
        String markPendingKey = groupBadgeMarkPendingKey(currentAccount);
        if (prefs.getBoolean(markPendingKey, false)) {
            markGroupIdsSeen(currentAccount, currentGroupIds);
            setGroupCount(0);
            return;
        }
        // The first load only records the existing groups as seen.
        if (!prefs.getBoolean(initializedKey, false)) {
            markGroupIdsSeen(currentAccount, currentGroupIds);
            setGroupCount(0);
            return;
        }

        HashSet<String> seenIds = new HashSet<>(prefs.getStringSet(groupBadgeSeenIdsKey(currentAccount), Collections.emptySet()));
        int unseen = 0;
        for (Long groupId : currentGroupIds) {
            if (!seenIds.contains(String.valueOf(groupId))) {
                unseen++;
            }
        }
        setGroupCount(unseen);
    }

    /**
     * A display width that is 0 or less falls back to the design width, so scaleFactor becomes 1
     * rather than 0.
     */
    private void updateScaleFactor() {
        float screenWidth = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (screenWidth <= 0) {
            screenWidth = DESIGN_WIDTH_DP;
        }
        scaleFactor = screenWidth / DESIGN_WIDTH_DP;
    }

    /**
     * Shows or hides the search group and moves the shortcut and list groups; both offsets are
     * zero here, so only visibility changes. Animated changes take 160ms. It re-renders rows once
     * the adapter exists.
     */
    private void updateSearchState(boolean animate) {
        if (searchGroup == null || shortcutGroup == null || friendListGroup == null) {
            return;
        }
        searchGroup.setVisibility(searchExpanded ? View.VISIBLE : View.GONE);
        float shortcutTarget = searchExpanded ? 0 : AndroidUtilities.dp(0 + SEARCH_TO_PLAIN_OFFSET_DP);
        float friendListTarget = searchExpanded ? 0 : AndroidUtilities.dp(0 + LIST_TO_PLAIN_OFFSET_DP);
        if (animate) {
            shortcutGroup.animate().translationY(shortcutTarget).setDuration(160).start();
            friendListGroup.animate().translationY(friendListTarget).setDuration(160).start();
        } else {
            shortcutGroup.setTranslationY(shortcutTarget);
            friendListGroup.setTranslationY(friendListTarget);
        }
        if (friendRowsAdapter != null) {
            renderFriendRows();
        }
    }

    /**
     * A count of 0 or less hides the badge, and counts over 99 show a fixed overflow text. Text
     * size shrinks with length: 7.2 for one character, 6.7 for two, 5.8 for more. One character
     * uses a fixed 8.667dp width; longer values are measured and clamped to 12.333–21dp. The badge
     * is centred at x = 40.333, so a 14dp badge starts at 33.333.
     */
    private void updateShortcutBadge(TextView badge, int count) {
        if (badge == null) {
            return;
        }
        if (count <= 0) {
            badge.setVisibility(View.GONE);
            return;
        }
        String value = count > 99 ? StringDecoder._se_v1("").intern() : String.valueOf(count);
        float textSizeDp = value.length() == 1 ? 7.2f : value.length() == 2 ? 6.7f : 5.8f;
        float badgeWidthDp = value.length() == 1 ? 8.667f : dynamicBadgeWidthDp(value, textSizeDp, true, 1f, 2f, 12.333f, 21f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) badge.getLayoutParams();
        params.width = AndroidUtilities.dp(scaleDp(badgeWidthDp));
        params.height = AndroidUtilities.dp(scaleDp(8.667f));
        params.leftMargin = AndroidUtilities.dp(scaleDp(40.333f - badgeWidthDp / 2f));
        params.topMargin = AndroidUtilities.dp(scaleDp(6f));
        badge.setLayoutParams(params);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFont(textSizeDp));
        badge.setText(value);
        badge.setGravity(Gravity.CENTER);
        badge.setTranslationY(0);
        badge.setVisibility(View.VISIBLE);
    }

    /**
     * Parent tab swiping is disabled while the header menu is open, so swipes do not move tabs
     * under the overlay.
     */
    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return !rightMenuVisible;
    }

    /**
     * updateScaleFactor must run before any view is sized, and readQaState before rows are
     * rendered. Layers are stacked in order: top background, content, header hits, menu overlay.
     * Badges start at zero, then either the QA rows render or a friend load starts. fragmentView
     * is set last, so timers checked during this first render are not scheduled.
     */
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        readQaState(context);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);

        ImageView topBg = cutImage(context, R.drawable.im_main_top_bg, ImageView.ScaleType.FIT_XY);
        root.addView(topBg, LayoutHelper.createFrame(-1, scaleDp(84.667f), Gravity.LEFT | Gravity.TOP, 0, 0, 0, 0));

        FrameLayout content = new FrameLayout(context);
        root.addView(content, LayoutHelper.createFrame(-1, -1, Gravity.LEFT | Gravity.TOP));

        buildHeader(context, content);
        buildSearch(context, content);
        buildShortcutPanel(context, content);
        buildFriendList(context, content);
        // Stores the bottom inset and requests a new layout of the list group only when it
        // changes, so the panel measure can keep above the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            int bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()
                    | WindowInsetsCompat.Type.displayCutout()).bottom;
            if (navigationBottomInset != bottomInset) {
                navigationBottomInset = bottomInset;
                friendListGroup.requestLayout();
            }
            return insets;
        });

        FrameLayout hits = new FrameLayout(context);
        root.addView(hits, LayoutHelper.createFrame(-1, -1));
        addHeaderHits(hits);

        menuOverlayLayer = new FrameLayout(context);
        root.addView(menuOverlayLayer, LayoutHelper.createFrame(-1, -1));
        rebuildRightMenuOverlay(context);

        friendRequestCount = 0;
        updateFriendRequestBadge();
        setGroupCount(0);
        setBlacklistCount(0);
        updateSearchState(false);
        if (qaMatchPsd) {
            loadingFriends = false;
            renderFriendRows();
            loadShortcutBadgeCounts();
        } else {
            loadFriendsFromProtocol();
        }

        fragmentView = root;
        return fragmentView;
    }

    /**
     * Ignores other accounts, a missing view and QA mode. A badge notification updates the request
     * count. Blocked-user loads and interface updates re-evaluate presence and render, and profile
     * updates of friends also start a reload.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (account != currentAccount || fragmentView == null || qaMatchPsd) {
            return;
        }
        if (id == NotificationCenter.friendRequestBadgeChanged) {
            if (args != null && args.length > 0 && args[0] instanceof Integer) {
                friendRequestCount = Math.max(0, (Integer) args[0]);
                updateFriendRequestBadge();
            }
            return;
        }
        if (id != NotificationCenter.updateInterfaces && id != NotificationCenter.blockedUsersDidLoad) {
            return;
        }
        // Only interface updates that carry an update list in the second argument are checked for
        // friend profile changes.
        if (id == NotificationCenter.updateInterfaces && args.length > 1 && args[1] instanceof ArrayList && applyFriendProfileUpdates((ArrayList<?>) args[1])) {
            if (!isPaused()) {
                loadFriendsFromProtocol(false);
            } else {
                // While paused, the in-flight load is abandoned by bumping the generation, and
                // loadingFriends is cleared so onResume starts a fresh load.
                friendLoadGeneration++;
                cancelFriendLoadTimeout();
                friendFallbackActive = false;
                loadingFriends = false;
                friendListRefreshPending = true;
            }
        }
        refreshFriendPresence();
        renderFriendRows();
    }
    /**
     * Registers the three notifications handled in didReceivedNotification; onFragmentDestroy
     * removes the same three.
     */
    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().addObserver(this, NotificationCenter.friendRequestBadgeChanged);
        getNotificationCenter().addObserver(this, NotificationCenter.blockedUsersDidLoad);
        return super.onFragmentCreate();
    }

    /**
     * Bumping the generation makes pending page callbacks, fallback retries and avatar rebuilds
     * ignore their results; the presence timers and the load timeout are cancelled directly.
     */
    @Override
    public void onFragmentDestroy() {
        friendLoadGeneration++;
        cancelFriendLoadTimeout();
        AndroidUtilities.cancelRunOnUIThread(presenceRefreshRunnable);
        AndroidUtilities.cancelRunOnUIThread(presenceExpiryRunnable);
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().removeObserver(this, NotificationCenter.friendRequestBadgeChanged);
        getNotificationCenter().removeObserver(this, NotificationCenter.blockedUsersDidLoad);
        super.onFragmentDestroy();
    }

    /**
     * Scrolls the friend list back to the first card when the parent tab asks for scroll-to-top.
     */
    @Override
    public void onParentScrollToTop() {
        if (friendRowsList != null) {
            friendRowsList.smoothScrollToPosition(0);
        }
    }

    /**
     * Stops both presence timers so nothing re-renders while the fragment is hidden.
     */
    @Override
    public void onPause() {
        AndroidUtilities.cancelRunOnUIThread(presenceRefreshRunnable);
        AndroidUtilities.cancelRunOnUIThread(presenceExpiryRunnable);
        super.onPause();
    }
    /**
     * Restarts the 60-second timer and re-evaluates presence, outside QA mode. Once the view
     * exists, it starts a load when none is running and otherwise only refreshes badge counts.
     */
    @Override
    public void onResume() {
        super.onResume();
        AndroidUtilities.cancelRunOnUIThread(presenceRefreshRunnable);
        if (!qaMatchPsd) {
            AndroidUtilities.runOnUIThread(presenceRefreshRunnable, 60_000);
        }
        if (!qaMatchPsd && refreshFriendPresence()) {
            renderFriendRows();
        }
        if (fragmentView != null) {
            if (!qaMatchPsd && !loadingFriends) {
                loadFriendsFromProtocol();
            } else {
                loadShortcutBadgeCounts();
            }
        }
    }

    @Override
    public boolean shouldDimParentTabs() {
        return false;
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Mutable friend model. The backend* fields keep the values as received, while presenceUntil
     * and lastSeenAt may be raised by live status; targetUserId 0 marks a row that cannot open a
     * chat.
     */
    private static class FriendRow {
        long targetUserId;
        String name = StringDecoder._se_v1("").intern();
        String displayUid = "";
        String remark = "";
        String avatarKey = "";
        String vipLevel = "";
        GatIdentityBadge identityBadge = GatIdentityBadge.user();
        boolean vip;
        boolean privileged;
        boolean backendOnline;
        boolean online;
        boolean presenceHidden;
        long backendPresenceUntil;
        long presenceUntil;
        long backendLastSeenAt;
        long lastSeenAt;
        String statusText = StringDecoder._se_v1("").intern();
    }

    /**
     * Snapshot of one row taken at render time. contents is what DiffUtil compares, and
     * avatarContents is the fingerprint the holder uses to decide whether to rebuild the avatar
     * view.
     */
    private final class FriendListItem {
        final FriendRow row;
        final int avatarRes;
        final int height;
        final Object[] avatarContents;
        final Object[] contents;

        FriendListItem(FriendRow row, int sourceIndex) {
            this.row = row;
            this.avatarRes = avatarForKey(row.avatarKey, row.vip, sourceIndex);
            boolean searchExpandedSnapshot = searchExpanded;
            float rowStep = ROW_STEP_DP;
            float rowTop = ROW_TOP_SEARCH_DP + SEARCH_TO_PLAIN_OFFSET_DP + LIST_TO_PLAIN_OFFSET_DP;
            // The height is the difference of two rounded positions, so rounding errors do not
            // pile up down the list and each card starts on the same pixel as its computed top.
            this.height = AndroidUtilities.dp(scaleDp(rowTop + (sourceIndex + 1) * rowStep)) - AndroidUtilities.dp(scaleDp(rowTop + sourceIndex * rowStep));
            TLRPC.User user = getMessagesController().getUser(row.targetUserId);
            // Fingerprint of everything the avatar view depends on: id, name, fallback resource,
            // access hash, colour, photo ids, name parts and deleted state.
            avatarContents = new Object[]{
                    row.targetUserId,
                    row.name,
                    avatarRes,
                    user == null ? null : user.access_hash,
                    user == null || user.color == null ? null : UserObject.getColorId(user),
                    user == null || user.photo == null ? null : user.photo.photo_id,
                    user == null || user.photo == null ? null : user.photo.dc_id,
                    user == null || user.photo == null ? null : user.photo.stripped_thumb,
                    user == null || user.photo == null || user.photo.photo_small == null ? null : user.photo.photo_small.volume_id,
                    user == null || user.photo == null || user.photo.photo_small == null ? null : user.photo.photo_small.local_id,
                    user == null || user.photo == null || user.photo.photo_small == null ? null : user.photo.photo_small.dc_id,
                    user == null ? null : user.first_name,
                    user == null ? null : user.last_name,
                    user == null ? null : UserObject.isDeleted(user)
            };
            GatIdentityBadge identityBadge = row.identityBadge;
            // avatarContents is wrapped in a List because Arrays.equals compares elements with
            // equals, and a nested array would only match itself.
            contents = new Object[]{
                    row.name,
                    row.remark,
                    row.displayUid,
                    row.online,
                    row.statusText,
                    row.vipLevel,
                    row.vip,
                    identityBadge != null && identityBadge.hasSeparateVip(),
                    avatarRes,
                    height,
                    identityBadge == null ? null : identityBadge.name,
                    identityBadge == null ? 0 : identityBadge.bgColor,
                    identityBadge == null ? 0 : identityBadge.textColor,
                    identityBadge == null ? 0 : identityBadge.borderColor,
                    identityBadge != null && identityBadge.hasBorderColor,
                    Arrays.asList(avatarContents)
            };
        }
    }

    /**
     * Adapter over FriendListItem snapshots; update replaces the whole list and dispatches
     * DiffUtil changes.
     */
    private final class FriendRowsAdapter extends RecyclerView.Adapter<FriendCardHolder> {
        private ArrayList<FriendListItem> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(FriendCardHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public FriendCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FriendCardHolder(parent.getContext());
        }

        /**
         * Records the first visible friend and its offset, builds new snapshots, diffs them
         * against the old list without move detection, then swaps and dispatches. If that friend
         * now sits at another position, it scrolls so the friend stays where it was.
         */
        void update(ArrayList<FriendRow> rows) {
            ArrayList<FriendListItem> oldItems = items;
            LinearLayoutManager layoutManager = (LinearLayoutManager) friendRowsList.getLayoutManager();
            int firstPosition = layoutManager.findFirstVisibleItemPosition();
            View firstView = layoutManager.findViewByPosition(firstPosition);
            long firstId = firstPosition >= 0 && firstPosition < oldItems.size() ? oldItems.get(firstPosition).row.targetUserId : 0;
            int firstOffset = firstView == null ? 0 : firstView.getTop() - friendRowsList.getPaddingTop();

            ArrayList<FriendListItem> newItems = new ArrayList<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                newItems.add(new FriendListItem(rows.get(i), i));
            }
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldItems.size();
                }

                @Override
                public int getNewListSize() {
                    return newItems.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    // Items match by user id; in QA mode both sample rows have id 0, so the
                    // position must also match.
                    return oldItems.get(oldItemPosition).row.targetUserId == newItems.get(newItemPosition).row.targetUserId
                            && (!qaMatchPsd || oldItemPosition == newItemPosition);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    return Arrays.equals(oldItems.get(oldItemPosition).contents, newItems.get(newItemPosition).contents);
                }
            }, false);
            items = newItems;
            diff.dispatchUpdatesTo(this);

            // Keep the previously first visible friend in place after reordering.
            if (firstId <= 0 || firstView == null) {
                return;
            }
            for (int i = 0; i < newItems.size(); i++) {
                if (newItems.get(i).row.targetUserId == firstId) {
                    if (i != firstPosition) {
                        layoutManager.scrollToPositionWithOffset(i, firstOffset);
                    }
                    break;
                }
            }
        }
    }
    /**
     * View holder for one friend card. boundRow is what the click listener opens, and
     * avatarContents is the fingerprint of the avatar view it currently holds.
     */
    private final class FriendCardHolder extends RecyclerView.ViewHolder {
        final FrameLayout card;
        final ImageView background;
        final FrameLayout avatarContainer;
        final TextView nameLabel;
        final TextView identityLabel;
        final TextView vipLabel;
        final TextView idLabel;
        final TextView uidLabel;
        final ImageView remarkIcon;
        final TextView remarkLabel;
        final TextView statusLabel;
        private Object[] avatarContents;
        FriendRow boundRow;

        FriendCardHolder(Context context) {
            super(new FrameLayout(context));
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    AndroidUtilities.dp(scaleDp(ROW_STEP_DP))
            ));
            FrameLayout row = (FrameLayout) itemView;
            card = new FrameLayout(context);
            card.setClickable(true);
            addView(row, card, 340f, 69f, 5.333f, 0f);
            background = cutImage(context, R.drawable.im_friends_friend_card_offline, ImageView.ScaleType.FIT_XY);
            card.addView(background, LayoutHelper.createFrame(-1, -1));
            // Swaps the card background while pressed and restores it on up or cancel. It returns
            // false so the click listener still fires.
            card.setOnTouchListener((view, event) -> {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    setCutImage(background, R.drawable.im_friends_friend_card_online);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    setCutImage(background, R.drawable.im_friends_friend_card_offline);
                }
                return false;
            });
            card.setOnClickListener(view -> openFriendChat(boundRow));

            avatarContainer = new FrameLayout(context);
            card.addView(avatarContainer);

            nameLabel = createRowBadge(context, true);
            identityLabel = createRowBadge(context, true);
            vipLabel = createRowBadge(context, true);
            idLabel = text(context, StringDecoder._se_v1("").intern(), 10, 0xff000000, false);
            idLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            card.addView(idLabel);
            uidLabel = createRowBadge(context, false);
            remarkIcon = cutImage(context, R.drawable.im_friends_remark_label, ImageView.ScaleType.FIT_XY);
            card.addView(remarkIcon);
            remarkLabel = createRowBadge(context, true);
            statusLabel = createRowBadge(context, true);
        }

        /**
         * Expects the slot built by createRowBadge, with the image at child 0 and the text inside.
         * It clears any shape background, shows the image, sets the text style and places the
         * slot.
         */
        private void badge(TextView text, int imageRes, String value, float textSp, int color, float widthDp, float heightDp, float leftDp, float topDp, float scaleX) {
            FrameLayout slot = (FrameLayout) text.getParent();
            slot.setBackground(null);
            ImageView image = (ImageView) slot.getChildAt(0);
            image.setVisibility(View.VISIBLE);
            setCutImage(image, imageRes);
            text.setText(value);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFont(textSp));
            text.setTextColor(color);
            text.setTextScaleX(scaleX);
            text.setSingleLine(true);
            text.setMaxLines(1);
            text.setContentDescription(null);
            place(slot, widthDp, heightDp, leftDp, topDp);
        }

        /**
         * Each badge is a clipped slot holding a full-size image and a centred, ellipsized text;
         * the slot, not the text, is added to the card.
         */
        private TextView createRowBadge(Context context, boolean bold) {
            FrameLayout slot = new FrameLayout(context);
            slot.setClipChildren(true);
            slot.setClipToPadding(true);
            card.addView(slot);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            slot.addView(image, LayoutHelper.createFrame(-1, -1));
            TextView text = text(context, "", 10, 0xff000000, bold);
            text.setGravity(Gravity.CENTER);
            text.setSingleLine();
            text.setEllipsize(TextUtils.TruncateAt.END);
            slot.addView(text, LayoutHelper.createFrame(-1, -1));
            return text;
        }

        private void place(View view, float width, float height, float left, float top) {
            view.setLayoutParams(LayoutHelper.createFrame(scaleDp(width), scaleDp(height), Gravity.LEFT | Gravity.TOP, scaleDp(left), scaleDp(top), 0, 0));
        }

        /**
         * Binds a snapshot. It resets the background and height and rebuilds the avatar only when
         * its fingerprint changed. Sizes and offsets depend on the online state, and each badge is
         * placed from measured text widths.
         */
        void bind(FriendListItem item) {
            FriendRow row = item.row;
            boundRow = row;
            boolean activeRow = row.online;
            itemView.getLayoutParams().height = item.height;
            setCutImage(background, R.drawable.im_friends_friend_card_offline);

            if (!Arrays.equals(avatarContents, item.avatarContents)) {
                avatarContainer.removeAllViews();
                // Uses a live avatar view for real users and falls back to the placeholder
                // resource when no view is returned or the id is not positive.
                View avatar = row.targetUserId <= 0 ? null : GatUserAvatarHelper.createUserAvatar(card.getContext(), currentAccount, row.targetUserId, row.name, AndroidUtilities.dp(scaleDp((activeRow ? 49f : 47.333f) / 2f)), AndroidUtilities.dp(scaleDp(18f)), true);
                if (avatar == null) {
                    avatar = cutImage(card.getContext(), item.avatarRes, ImageView.ScaleType.CENTER_CROP);
                }
                avatarContainer.addView(avatar, LayoutHelper.createFrame(-1, -1));
                avatarContents = item.avatarContents;
            }
            if (avatarContainer.getChildAt(0) instanceof BackupImageView) {
                ((BackupImageView) avatarContainer.getChildAt(0)).setRoundRadius(AndroidUtilities.dp(scaleDp((activeRow ? 49f : 47.333f) / 2f)));
            }
            place(avatarContainer, activeRow ? 49.333f : 47.333f, activeRow ? 49f : 47.333f, activeRow ? 16.333f : 17.333f, activeRow ? 8.333f : 9f);

            GatIdentityBadge badge = row.identityBadge;
            boolean legacyVip = badge == null && isVipLevel(row.vipLevel);
            float identityWidth = legacyVip ? 20.333f : identityBadgeWidthDp(badge);
            GatIdentityBadge vipBadge = badge == null || !badge.hasSeparateVip() ? null : badge.membershipBadge("");
            float vipWidth = vipBadge == null ? 0 : identityBadgeWidthDp(vipBadge);
            // The name width is capped by the room left after the identity and vip badges. For
            // example, a 20.333dp identity badge and no vip badge give min(80, max(20, 95.667)) =
            // 80.
            float nameMaxWidth = Math.min(80f, Math.max(20f, 116f - identityWidth - (vipBadge == null ? 0 : 3f + vipWidth)));
            float nameWidth = dynamicBadgeWidthDp(row.name, 10.8f, true, 0.96f, 5f, Math.min(30.667f, nameMaxWidth), nameMaxWidth);
            // Names wider than 35dp switch to the long background and get a wider gap before the
            // identity badge.
            boolean longName = nameWidth > 35f;
            float nameTextY = activeRow ? 12.333f : 9f;
            badge(nameLabel, longName ? R.drawable.im_friends_name_long_bg : R.drawable.im_friends_name_bg, row.name, 10.8f, 0xff000000, nameWidth, 16.333f, 70f, nameTextY, 0.96f);

            float identityLeft = 70f + nameWidth + (longName ? 4f : 2f);
            float identityTextY = nameTextY + (longName ? 0.333f : 0);
            // Rows with no badge object but a VIP level show the image VIP badge; all others draw
            // a coloured rounded shape instead of the slot image.
            if (legacyVip) {
                badge(identityLabel, R.drawable.im_friends_vip_badge, StringDecoder._se_v1("").intern(), 5.7f, 0xffff0035, identityWidth, 8.667f, identityLeft, identityTextY, 0.88f);
            } else {
                GatIdentityBadge ordinary = badge == null ? GatIdentityBadge.user() : badge;
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(ordinary.bgColor);
                shape.setCornerRadius(AndroidUtilities.dp(scaleDp(2.667f)));
                if (ordinary.hasBorderColor) {
                    shape.setStroke(AndroidUtilities.dp(scaleDp(0.667f)), ordinary.borderColor);
                }
                FrameLayout slot = (FrameLayout) identityLabel.getParent();
                slot.getChildAt(0).setVisibility(View.GONE);
                slot.setBackground(shape);
                identityLabel.setText(ordinary.name);
                identityLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFont(identityBadgeTextSizeDp(ordinary)));
                identityLabel.setTextColor(ordinary.textColor);
                identityLabel.setTextScaleX(ordinary.textScaleX());
                place(slot, identityWidth, 8.667f, identityLeft, identityTextY);
            }

            FrameLayout vipSlot = (FrameLayout) vipLabel.getParent();
            vipSlot.setVisibility(vipBadge == null ? View.GONE : View.VISIBLE);
            if (vipBadge != null) {
                vipSlot.getChildAt(0).setVisibility(View.GONE);
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(vipBadge.bgColor);
                shape.setCornerRadius(AndroidUtilities.dp(scaleDp(2.667f)));
                shape.setStroke(AndroidUtilities.dp(scaleDp(0.667f)), vipBadge.borderColor);
                vipSlot.setBackground(shape);
                vipLabel.setText(vipBadge.name);
                vipLabel.setTextColor(vipBadge.textColor);
                vipLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFont(5.7f));
                place(vipSlot, vipWidth, 8.667f, identityLeft + identityWidth + 3f, identityTextY);
            }

            place(idLabel, 22f, 14f, 72.667f, activeRow ? 40.667f : 42.667f);
            // Two fixed substrings are stripped from the display uid before it is measured and
            // shown.
            String friendUidLabel = row.displayUid.replace(StringDecoder._se_v1("").intern(), "").replace(StringDecoder._se_v1("").intern(), "").trim();
            float friendUidWidth = dynamicBadgeWidthDp(friendUidLabel, 9.6f, false, 1f, 5.333f, 50f, 78f);
            badge(uidLabel, R.drawable.im_friends_id_bg, friendUidLabel, 9.6f, 0xff000000, friendUidWidth, 14.333f, 96f, activeRow ? 40.333f : 42.667f, 1f);

            String remark = row.remark.trim();
            // A remark equal to the name is hidden, so the same text never shows twice.
            if (remark.equals(row.name.trim())) {
                remark = "";
            }
            boolean hasRemark = !TextUtils.isEmpty(remark);
            remarkIcon.setVisibility(hasRemark ? View.VISIBLE : View.GONE);
            ((View) remarkLabel.getParent()).setVisibility(hasRemark ? View.VISIBLE : View.GONE);
            if (hasRemark) {
                place(remarkIcon, 26.333f, 11.333f, activeRow ? 194f : 196f, activeRow ? 13.667f : 11f);
                float remarkWidth = dynamicBadgeWidthDp(remark, 10.6f, true, 0.96f, 5f, 34f, 92f);
                badge(remarkLabel, R.drawable.im_friends_remark_bg, remark, 10.6f, 0xff000000, remarkWidth, 17.333f, activeRow ? 225.333f : 227.333f, activeRow ? 10.667f : 8f, 0.96f);
            }

            // Online rows, QA rows and rows with one fixed status text use fixed badge sizes.
            // Other statuses are right-aligned up to x = 328 and wrap to two lines when wider than
            // the space. For example, a 60dp uid badge leaves 164dp, so a 200dp status becomes a
            // 164dp two-line badge.
            if (activeRow || qaMatchPsd || StringDecoder._se_v1("").intern().equals(row.statusText)) {
                badge(statusLabel, activeRow ? R.drawable.im_friends_offline_bg : R.drawable.im_friends_online_bg, row.statusText, activeRow ? 12.2f : 11.2f, activeRow ? 0xff008000 : 0xff888888, activeRow ? 50.333f : 68.667f, 20f, activeRow ? 277.667f : 259f, activeRow ? 39.667f : 40.333f, activeRow ? 0.94f : 0.82f);
            } else {
                // Right-align the status after the uid badge, wrapping to two lines if it does not fit.
                float statusAvailable = 328f - (friendUidWidth + 96f + 8f);
                float statusNaturalWidth = dynamicBadgeWidthDp(row.statusText, 10.2f, true, 1f, 4f, 68.667f, 1000f);
                float statusWidth = Math.min(statusAvailable, statusNaturalWidth);
                boolean multiline = statusNaturalWidth > statusAvailable;
                badge(statusLabel, R.drawable.im_friends_online_bg, row.statusText, 10.2f, 0xff888888, statusWidth, multiline ? 26f : 20f, 328f - statusWidth, multiline ? 34.333f : 40.333f, 1f);
                if (multiline) {
                    statusLabel.setSingleLine(false);
                    statusLabel.setMaxLines(2);
                }
                statusLabel.setContentDescription(row.statusText);
            }
        }
    }
}
