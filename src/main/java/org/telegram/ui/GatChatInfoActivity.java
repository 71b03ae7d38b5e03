/*
 * Builds the settings screen for a one-to-one chat: a peer header, switches for block, chat mute,
 * mute and pin, clear-history actions and an optional complaint-report dialog. The page is drawn
 * from pre-cut slice images placed in a 1125-wide source pixel space, three times the 375dp design
 * width. Live avatar, name and switch images are laid over the slices, and transparent hit views
 * on top take the taps; if fewer than six slices render, a hand-built dp layout is used instead.
 * State lives in fields, and each change ends in rebuild(), which empties root and redraws from
 * them. Replies from the server are checked against the captured account, peer or generation
 * counter before they touch any state, and peer changes leave through PeerProfileDelegate.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.He4c3443d;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.GatBlockedUsers;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;

/**
 * Hosted through MainTabsActivity's tab-delegate contract. Callers chain the setters below before
 * createView runs, because createView starts the peer-dependent network loads.
 */
public class GatChatInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    /**
     * The three layouts. buildBottomAction cycles them with (mode + 1) % 3, so the values must
     * stay 0, 1 and 2.
     */
    private static final int MODE_ADMIN = 0;
    private static final int MODE_MEMBER_MANAGE = 1;
    private static final int MODE_MEMBER_VIEW = 2;

    /**
     * Manual-layout sizes are dp on a 375dp-wide design and pass through scaleDesignInt. On a
     * 411dp-wide screen scaleFactor is about 1.096, so a 48dp row becomes 53dp.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Added to the top-bar and report-panel y positions. At zero those positions equal the raw
     * design values.
     */
    private static final int CONTENT_OFFSET_DP = 0;
    private static final int STATUS_OFFSET_DP = 50;
    /**
     * Height of the white title bar, which sits below the 50dp status strip. The bottom divider
     * therefore lands at 50 + 58 = 108.
     */
    private static final int TOP_BAR_HEIGHT_DP = 58;
    private static final String DEFAULT_CHAT_ID = "";
    private static final String DEFAULT_REPORT_REASON = "";
    private static final String REPORT_MESSAGE_ID = "";

    /** 对端资料变更时通知调用方。 */
    public interface PeerProfileDelegate {
        /**
         * Called by notifyPeerProfileChanged after every applyPeerData or applyProfileUpdate. It
         * receives the four peer fields as they stand at that moment.
         */
        void onPeerProfileChanged(long peerUserId, String peerDisplayUid, String peerName, String peerRemark);
    }

    /**
     * Instance used to load and save settings and to submit reports. The complaint-feature checks
     * and the listener use the class's static methods instead.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    /**
     * The only content container. Each rebuild removes all of its children, so slices, overlays
     * and hit views are recreated on every redraw.
     */
    private FrameLayout root;
    /**
     * Starts as member-view. The settings load replaces it with the server's canMuteChat answer
     * unless QA mode fixed it.
     */
    private int mode = MODE_MEMBER_VIEW;
    private boolean muted;
    /**
     * Grants the separate chat-mute switch that only the admin layout shows. It falls back to
     * false when the server omits it.
     */
    private boolean canMuteChat;
    private boolean chatMuted;
    private boolean pinned;
    private boolean blocked;
    /**
     * Only needed to turn blocking on; unblocking is allowed without it. Both the load and the
     * save default it to false when the key is missing.
     */
    private boolean canBlock;
    /**
     * When true, rebuild draws the report layer, and the slice path skips the profile and switch
     * overlays.
     */
    private boolean reportDialogVisible;
    private boolean reportSubmitting;
    private boolean settingsLoading;
    private boolean settingsSaving;
    /**
     * Bumped by every load and every save. A reply is applied only if the value it captured is
     * still current, so a save issued while a load is pending makes the load's reply be ignored.
     */
    private int settingsGeneration;
    /**
     * Ratio of screen width to the 375dp design width, set by updateScaleFactor before the first
     * rebuild.
     */
    private float scaleFactor = 1f;
    /**
     * Set only by setInitialModeForQa. It keeps mode fixed against the server reply, skips the
     * profile preload and changes which rows get hits.
     */
    private boolean qaInitialMode;
    private PeerProfileDelegate peerProfileDelegate;
    /**
     * True while a preload is pending or after one succeeded. It is reset on failure so a later
     * header tap can retry.
     */
    private boolean profilePreloadStarted;
    /**
     * Set when the header is tapped and cleared in onResume, on a failed preload or when
     * presentFragment refuses. It stops a double tap from opening two profile screens.
     */
    private boolean profileNavigationInProgress;
    /**
     * The profile response kept from a successful preload. openProfileCard passes it on instead of
     * fetching again.
     */
    private JSONObject prefetchedPersonalInfo;
    /** 预加载的是哪种个人信息语义（0=管理员 1=成员 2=成员管理），展示与语义必须同源配对。 */
    private int prefetchedPersonalInfoMode = 1;
    /**
     * Values of zero or less mean no peer: both network loads, history clearing and the settings
     * save are skipped.
     */
    private long peerUserId;
    private String peerDisplayUid = "";
    private String peerName = "";
    private String peerRemark = "";
    /**
     * Forwarded to GatPersonalInfoActivity. Its onReturnToExistingChat callback closes this
     * screen.
     */
    private boolean returnToExistingChat = true;
    /**
     * True only when the last settings load contained the can-block key. Saves do not touch it,
     * and toggleBlocked refuses while it is false.
     */
    private boolean blockPermissionLoaded;

    /**
     * Compares value against fixed string constants. A match in the first three gives
     * member-manage, a match in the next five gives member-view, and any other value, null
     * included, gives admin. qaInitialMode is set in every case.
     */
    public GatChatInfoActivity setInitialModeForQa(String value) {
        qaInitialMode = true;
        boolean manageValue = He4c3443d._se_v1("")
                .intern().equals(value);
        String qaReportMode = He4c3443d._se_v1("")
                .intern();
        String qaReportDialogMode = He4c3443d._se_v1("")
                .intern();
        if (manageValue
                || He4c3443d._se_v1("")
                .intern().equals(value)
                || He4c3443d._se_v1("")
                .intern().equals(value)) {
            mode = MODE_MEMBER_MANAGE;
        } else if (He4c3443d._se_v1("")
                .intern().equals(value)
                || He4c3443d._se_v1("")
                .intern().equals(value)
                || qaReportDialogMode.equals(value)
                || He4c3443d._se_v1("")
                .intern().equals(value)
                || qaReportMode.equals(value)) {
            mode = MODE_MEMBER_VIEW;
        } else {
            mode = MODE_ADMIN;
        }
        // Only the two report constants open the dialog. rebuild still clears this flag again
        // while the complaint feature is disabled.
        reportDialogVisible = qaReportDialogMode.equals(value) || qaReportMode.equals(value);
        return this;
    }

    /**
     * Nulls become empty strings so later isEmpty and equals checks and delegate callbacks always
     * get strings. This must run before createView for the settings load and profile preload to
     * start.
     */
    public GatChatInfoActivity setPeer(long userId, String displayUid, String name, String remark) {
        peerUserId = userId;
        peerDisplayUid = displayUid == null ? "" : displayUid;
        peerName = name == null ? "" : name;
        peerRemark = remark == null ? "" : remark;
        return this;
    }

    public GatChatInfoActivity setPeerProfileDelegate(PeerProfileDelegate delegate) {
        peerProfileDelegate = delegate;
        return this;
    }

    /**
     * Only stored here. presentProfileCard hands it to the profile screen.
     */
    public GatChatInfoActivity setReturnToExistingChat(boolean value) {
        returnToExistingChat = value;
        return this;
    }

    /**
     * The parent tabs never take a swipe while this screen is shown.
     */
    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return false;
    }

    @Override
    public int parentTabsDimColor() {
        return MainTabsActivity.TabFragmentDelegate.super.parentTabsDimColor();
    }

    @Override
    public boolean shouldDimParentTabs() {
        return MainTabsActivity.TabFragmentDelegate.super.shouldDimParentTabs();
    }

    /**
     * Order matters. scaleFactor must be set before rebuild lays out views, and root must exist
     * before the listener and rebuild use it. The first rebuild shows the current field values
     * immediately; the settings load and profile preload then rebuild again when their replies
     * arrive.
     */
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        root = new FrameLayout(context);
        // Registers a callback that rebuilds the page. Since rebuild re-reads
        // isComplaintReportEnabled, each callback shows the report row, hit and dialog according
        // to the current flag.
        GatProtocolRepository.listenComplaintReport(currentAccount, root, () -> rebuild(context));
        rebuild(context);
        loadPrivateChatSettings(context);
        preloadProfileCard();
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Returning from the profile screen lands here, so the header can be tapped again.
     * presentProfileCard clears the flag itself only when presenting fails.
     */
    @Override
    public void onResume() {
        super.onResume();
        profileNavigationInProgress = false;
    }

    /**
     * Skipped in QA mode, when a preload is pending or already succeeded, or when there is no
     * peer. The peer id and account id are captured so the callback can drop a reply meant for
     * another peer or account. On success the response and its mode are cached, the peer fields
     * are updated, and a user who tapped while waiting is sent straight to the card.
     */
    private void preloadProfileCard() {
        if (qaInitialMode || profilePreloadStarted || peerUserId <= 0) {
            return;
        }
        // The flag is set before the request is sent, so openProfileCard calling in while it is
        // pending does not send a second request.
        profilePreloadStarted = true;
        long preloadPeerUserId = peerUserId;
        long preloadAccountId = UserConfig.getInstance(currentAccount).getClientUserId();
        JSONObject payload = new JSONObject();
        try {
            payload.put(He4c3443d._se_v1("")
                    .intern(), preloadPeerUserId);
        } catch (Exception ignored) {
        }
        GatNativeChat.request(this, He4c3443d._se_v1("")
                .intern(), payload, (success, message, response) -> {
            // 对端或账号已变化时丢弃过期结果
            if (preloadPeerUserId != peerUserId
                    || preloadAccountId != UserConfig.getInstance(currentAccount).getClientUserId()) {
                return;
            }
            // A failed request and a profile for some other user are treated alike. The flag is
            // reset so the next tap retries, and a waiting user gets a toast instead of a screen.
            if (!success || !GatPersonalInfoActivity.isProfileFor(response, preloadPeerUserId)) {
                profilePreloadStarted = false;
                if (profileNavigationInProgress) {
                    profileNavigationInProgress = false;
                    Context context = root != null ? root.getContext() : getParentActivity();
                    if (context != null) {
                        Toast.makeText(
                                context,
                                success || TextUtils.isEmpty(message) ? "" : GatUserMessage.forDisplay(message, ""),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
                return;
            }
            prefetchedPersonalInfo = response;
            // Converts the response's view-mode string with personalInfoModeForViewMode; any
            // unknown value maps to 1. This keeps the cached profile paired with the mode it was
            // fetched for.
            prefetchedPersonalInfoMode = personalInfoModeForViewMode(response.optString(He4c3443d._se_v1("").intern(), ""));
            // Missing fields fall back to the current id, uid and remark. A missing nickname
            // yields an empty string, which isPeerNickname rejects, so peerName is kept.
            // applyProfileUpdate also notifies the delegate and rebuilds.
            applyProfileUpdate(
                    response.optLong(He4c3443d._se_v1("").intern(), peerUserId),
                    response.optString(He4c3443d._se_v1("").intern(), peerDisplayUid),
                    response.optString(He4c3443d._se_v1("").intern(), ""),
                    response.optString(He4c3443d._se_v1("").intern(), peerRemark)
            );
            // Opens the card only if the user already tapped the header and the fragment still has
            // a view and is not finishing.
            if (profileNavigationInProgress && fragmentView != null && !isFinishing()) {
                presentProfileCard(prefetchedPersonalInfoMode, prefetchedPersonalInfo, true);
            }
        });
    }

    /**
     * Clearing the report flag first means a dialog opened earlier cannot survive the complaint
     * feature being switched off. The slice page is tried first. In the manual layout the report
     * dialog is added last, because FrameLayout draws later children above earlier ones.
     */
    private void rebuild(Context context) {
        if (!GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            reportDialogVisible = false;
        }
        root.removeAllViews();
        root.setBackgroundColor(0xffededed);
        if (buildSlicePage(context)) {
            return;
        }
        buildTopBar(context);
        buildProfile(context);
        buildRows(context);
        buildBottomAction(context);
        if (reportDialogVisible) {
            buildReportDialog(context);
        }
    }

    /**
     * Slices are drawn first, and overlays and hit views are added after them so they sit on top
     * and receive taps. Returns false, leaving root empty, when fewer than six slices render.
     * Report hits depend on the layout and the feature flag; when the feature is off, the
     * report-row slice is hidden instead.
     */
    private boolean buildSlicePage(Context context) {
        List<GatSliceStateRenderer.RenderedSlice> sliceViews = new ArrayList<>();
        // 举报弹窗叠在设置页切图之上
        if (reportDialogVisible) {
            // The backdrop under the report dialog is always state 12, whatever the current
            // layout. chatInfoSliceState then adds state 13 above it.
            sliceViews.addAll(GatSliceStateRenderer.drawChatDetailState(root, context, 12));
        }
        sliceViews.addAll(GatSliceStateRenderer.drawChatDetailState(root, context, chatInfoSliceState()));
        // 切图不足时回退到手工布局
        if (sliceViews.size() < 6) {
            // Removes any slices that did render, so the manual layout starts from an empty root.
            root.removeAllViews();
            return false;
        }
        if (!reportDialogVisible) {
            applyRealProfileOverlay(context, sliceViews);
            applySettingsSwitchOverlays(context, sliceViews);
            applyRegularClearBothRow(context, sliceViews);
        }
        // Top-left back hit. The slice region at the right end of the same band is hidden.
        addSliceHit(context, 30, 190, 140, 150, v -> finishFragment());
        hideSliceArea(sliceViews, 900, 190, 200, 150);
        // The whole header band opens the profile card, just as the manual layout's profile row
        // does.
        addSliceHit(context, 0, 360, 1125, 320, v -> openProfileCard());
        bindSettingsSliceHits(context);
        if (GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            if (reportDialogVisible) {
                // The full-canvas hit that dismisses the dialog is added before the confirm hit.
                // Because the confirm hit sits above it, a tap on confirm submits the report
                // instead of closing the dialog.
                addSliceHit(context, 0, 0, 1125, 2436, v -> {
                    reportDialogVisible = false;
                    rebuild(context);
                });
                addSliceHit(context, 443, 1313, 257, 110, v -> submitReport(context));
            } else if (mode == MODE_MEMBER_MANAGE) {
                // The report row sits at a different height in each layout. In member-view it
                // exists only in QA mode, because the non-QA layout puts the clear-both row there.
                addSliceHit(context, 0, 1280, 1125, 210, v -> showReportDialog(context));
            } else if (mode == MODE_MEMBER_VIEW && qaInitialMode) {
                addSliceHit(context, 0, 1460, 1125, 210, v -> showReportDialog(context));
            }
        } else if (mode == MODE_MEMBER_MANAGE) {
            hideSliceArea(sliceViews, 0, 1280, 1125, 210);
        } else if (mode == MODE_MEMBER_VIEW && qaInitialMode) {
            hideSliceArea(sliceViews, 0, 1460, 1125, 210);
        }
        return true;
    }

    /**
     * Chooses which slice set to draw: 13 while reporting, otherwise 11 for member-manage, 12 for
     * member-view and 10 for admin or any other value.
     */
    private int chatInfoSliceState() {
        if (reportDialogVisible) {
            return 13;
        }
        switch (mode) {
            case MODE_MEMBER_MANAGE:
                return 11;
            case MODE_MEMBER_VIEW:
                return 12;
            case MODE_ADMIN:
            default:
                return 10;
        }
    }

    /**
     * Taps land on full-width row bands in source pixels, listed in the same order as the rows
     * drawn by applySettingsSwitchOverlays. No settings hits are added while the report dialog is
     * up, since its full-canvas dismiss hit covers the page.
     */
    private void bindSettingsSliceHits(Context context) {
        if (reportDialogVisible) {
            return;
        }
        if (mode == MODE_ADMIN) {
            addSliceHit(context, 0, 740, 1125, 170, v -> toggleBlocked(context));
            addSliceHit(context, 0, 900, 1125, 170, v -> toggleChatMuted(context));
            addSliceHit(context, 0, 1060, 1125, 170, v -> toggleMuted(context));
            addSliceHit(context, 0, 1220, 1125, 170, v -> togglePinned(context));
            addSliceHit(context, 0, 1430, 1125, 190, v -> confirmClearPrivateChatHistory(context, false));
            addSliceHit(context, 0, 1635, 1125, 210, v -> confirmClearPrivateChatHistory(context, true));
        } else if (mode == MODE_MEMBER_MANAGE) {
            addSliceHit(context, 0, 740, 1125, 170, v -> toggleMuted(context));
            addSliceHit(context, 0, 900, 1125, 170, v -> togglePinned(context));
            addSliceHit(context, 0, 1050, 1125, 200, v -> confirmClearPrivateChatHistory(context, false));
        } else {
            addSliceHit(context, 0, 740, 1125, 170, v -> toggleBlocked(context));
            addSliceHit(context, 0, 900, 1125, 170, v -> toggleMuted(context));
            addSliceHit(context, 0, 1060, 1125, 170, v -> togglePinned(context));
            addSliceHit(context, 0, 1235, 1125, 200, v -> confirmClearPrivateChatHistory(context, false));
            // Outside QA mode this band is the row drawn by applyRegularClearBothRow.
            if (!qaInitialMode) {
                addSliceHit(context, 0, 1470, 1125, 200, v -> confirmClearPrivateChatHistory(context, true));
            }
        }
    }

    /**
     * An empty clickable view placed by GatSliceStateRenderer.addViewPx in source pixels. Views
     * added later lie above it.
     */
    private void addSliceHit(Context context, int x, int y, int w, int h, View.OnClickListener listener) {
        View hit = new View(context);
        hit.setClickable(true);
        hit.setOnClickListener(listener);
        GatSliceStateRenderer.addViewPx(root, hit, x, y, w, h);
    }

    /** 用真实开关状态覆盖切图中的开关。 */
    private void applySettingsSwitchOverlays(Context context, List<GatSliceStateRenderer.RenderedSlice> sliceViews) {
        // Member-manage has no block switch, so its mute and pin switches move up to the first two
        // positions.
        if (mode == MODE_ADMIN) {
            addSwitchOverlay(context, sliceViews, 852, 722, blocked);
            addSwitchOverlay(context, sliceViews, 852, 893, chatMuted);
            addSwitchOverlay(context, sliceViews, 852, 1078, muted);
            addSwitchOverlay(context, sliceViews, 852, 1279, pinned);
        } else if (mode == MODE_MEMBER_MANAGE) {
            addSwitchOverlay(context, sliceViews, 852, 722, muted);
            addSwitchOverlay(context, sliceViews, 852, 893, pinned);
        } else {
            addSwitchOverlay(context, sliceViews, 852, 722, blocked);
            addSwitchOverlay(context, sliceViews, 852, 893, muted);
            addSwitchOverlay(context, sliceViews, 852, 1078, pinned);
        }
    }

    /**
     * Hides the static 193x113 switch slice at (x, y), then draws a track and a 64x64 knob chosen
     * by state. An on switch at x=852, y=722 puts the knob at (961, 743); an off switch puts it at
     * (872, 743). The offsets are 109 or 20 across and 21 down.
     */
    private void addSwitchOverlay(Context context, List<GatSliceStateRenderer.RenderedSlice> sliceViews, int x, int y, boolean enabled) {
        hideSliceArea(sliceViews, x, y, 193, 113);
        addSwitchSkin(context, enabled
                ? R.drawable.im_chat_detail_s10_6_x852_y1279_w193_h113
                : R.drawable.im_chat_detail_s10_15_x852_y722_w193_h113, x, y, 193, 113);
        addSwitchSkin(context, enabled
                ? R.drawable.im_chat_detail_s10_5_x961_y1300_w64_h64
                : R.drawable.im_chat_detail_s10_14_x872_y743_w64_h64, x + (enabled ? 109 : 20), y + 21, 64, 64);
    }

    /**
     * FIT_XY stretches the drawable to fill the exact source-pixel box.
     */
    private void addSwitchSkin(Context context, int drawableRes, int x, int y, int w, int h) {
        ImageView image = new ImageView(context);
        image.setImageResource(drawableRes);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        GatSliceStateRenderer.addViewPx(root, image, x, y, w, h);
    }

    /** 用对端真实头像与名称覆盖切图中的占位资料。 */
    private void applyRealProfileOverlay(Context context, List<GatSliceStateRenderer.RenderedSlice> sliceViews) {
        // With no id, uid, name or remark there is nothing real to show, so the slice placeholders
        // stay.
        if (!hasPeerIdentity()) {
            return;
        }
        // The name placeholder is hidden by an exact match before the real name is drawn in a
        // slightly larger box.
        hideSliceExact(sliceViews, 311, 488, 92, 46);
        TLRPC.User peerUser = currentPeerUser();
        if (peerUser != null) {
            // The avatar placeholder is replaced only when MessagesController already holds the
            // user. A round radius of sourceDp(103), half the 206px width, makes the avatar a
            // circle.
            hideSliceExact(sliceViews, 58, 404, 206, 215);
            AvatarDrawable avatarDrawable = new AvatarDrawable();
            avatarDrawable.setTextSize(AndroidUtilities.dp(18f * scaleFactor));
            BackupImageView avatar = new BackupImageView(context);
            avatar.setRoundRadius(AndroidUtilities.dp(sourceDp(103)));
            avatarDrawable.setInfo(currentAccount, peerUser);
            avatar.setForUserOrChat(peerUser, avatarDrawable);
            GatSliceStateRenderer.addViewPx(root, avatar, 58, 404, 206, 215);
        }
        // The remark is preferred over the nickname; the text is kept to one line and ellipsized
        // inside the 570px-wide box.
        TextView name = text(context, chatPeerTitle(), 16, Color.BLACK, true);
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        name.setSingleLine(true);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(root, name, 311, 480, 570, 68);
    }

    /**
     * Applies only in non-QA member-view. The slice band is swapped for a row image, a red label
     * and an icon. bindSettingsSliceHits gives this row its clear-both hit at y 1470.
     */
    private void applyRegularClearBothRow(Context context, List<GatSliceStateRenderer.RenderedSlice> sliceViews) {
        if (qaInitialMode || mode != MODE_MEMBER_VIEW) {
            return;
        }
        hideSliceArea(sliceViews, 0, 1475, 1125, 180);
        ImageView row = new ImageView(context);
        row.setImageResource(R.drawable.im_chat_detail_s12_2_x0_y1489_w1125_h150);
        row.setScaleType(ImageView.ScaleType.FIT_XY);
        GatSliceStateRenderer.addViewPx(root, row, 0, 1489, 1125, 150);
        TextView label = text(context,
                He4c3443d._se_v1("").intern(), 18, Color.RED, true);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        GatSliceStateRenderer.addViewPx(root, label, 59, 1489, 760, 150);
        ImageView iconSocket = new ImageView(context);
        iconSocket.setImageResource(R.drawable.im_chat_detail_s12_1_x999_y1531_w46_h62);
        iconSocket.setScaleType(ImageView.ScaleType.FIT_XY);
        GatSliceStateRenderer.addViewPx(root, iconSocket, 999, 1531, 46, 62);
    }

    /**
     * Hides every slice whose centerIn test passes for the given box. INVISIBLE keeps each slice's
     * space, and the views are discarded at the next rebuild anyway.
     */
    private void hideSliceArea(List<GatSliceStateRenderer.RenderedSlice> sliceViews, int cx, int cy, int w, int h) {
        for (GatSliceStateRenderer.RenderedSlice rendered : sliceViews) {
            if (rendered.centerIn(cx, cy, w, h)) {
                rendered.view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Unlike hideSliceArea, this hides only slices whose matches test passes for exactly this box,
     * so neighbouring slices stay visible.
     */
    private void hideSliceExact(List<GatSliceStateRenderer.RenderedSlice> sliceViews, int cx, int cy, int w, int h) {
        for (GatSliceStateRenderer.RenderedSlice rendered : sliceViews) {
            if (rendered.matches(cx, cy, w, h)) {
                rendered.view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** 缺省字段不覆盖既有值。 */
    private void loadPrivateChatSettings(Context context) {
        // A load already pending, or a missing peer, makes this return at once. A reply is dropped
        // if a newer load or save bumped the generation, or if the account changed or is no longer
        // the selected one.
        if (settingsLoading || peerUserId <= 0) {
            return;
        }
        settingsLoading = true;
        int generation = ++settingsGeneration;
        long accountId = UserConfig.getInstance(currentAccount).getClientUserId();
        protocolRepository.getPrivateChatSettings(
                peerUserId,
                currentChatId(),
                (success, message, response) -> {
                    if (generation != settingsGeneration
                            || accountId != UserConfig.getInstance(currentAccount).getClientUserId()
                            || currentAccount != UserConfig.selectedAccount) {
                        return;
                    }
                    settingsLoading = false;
                    if (!success || response == null) {
                        return;
                    }
                    String mutedKey = He4c3443d._se_v1("").intern();
                    // The chat-list mute cache is updated only when the reply actually carried the
                    // mute key.
                    muted = response.optBoolean(mutedKey, muted);
                    if (response.has(mutedKey)) {
                        GatChatListActivity.rememberPrivateChatMuted(currentAccount, peerUserId, muted);
                    }
                    chatMuted = response.optBoolean(He4c3443d._se_v1("")
                            .intern(), chatMuted);
                    // The two permission flags fall back to false, not to their old values.
                    // blockPermissionLoaded records whether the can-block key was present at all.
                    canMuteChat = response.optBoolean(He4c3443d._se_v1("")
                            .intern(), false);
                    String canBlockKey = He4c3443d._se_v1("").intern();
                    canBlock = response.optBoolean(canBlockKey, false);
                    blockPermissionLoaded = response.has(canBlockKey);
                    // Outside QA mode the server picks the layout: admin when chat muting is
                    // allowed, otherwise member-view. Member-manage is never chosen here.
                    if (!qaInitialMode) {
                        mode = canMuteChat ? MODE_ADMIN : MODE_MEMBER_VIEW;
                    }
                    pinned = response.optBoolean(He4c3443d._se_v1("").intern(), pinned);
                    blocked = response.optBoolean(He4c3443d._se_v1("")
                            .intern(), blocked);
                    // Pushed to GatBlockedUsers even when the key was missing, in which case the
                    // previous value is written back.
                    GatBlockedUsers.setBlocked(currentAccount, peerUserId, blocked);
                    String blockedByPeerKey = He4c3443d._se_v1("")
                            .intern();
                    if (response.has(blockedByPeerKey)) {
                        GatBlockedUsers.setBlockedByPeer(currentAccount, peerUserId,
                                response.optBoolean(blockedByPeerKey));
                    }
                    // When a prefetched profile already holds a real nickname, the nickname in
                    // this reply is ignored. Other peer fields are still applied.
                    applyPeerData(response, prefetchedPersonalInfo == null
                            || !isPeerNickname(prefetchedPersonalInfo.optString(He4c3443d._se_v1("")
                            .intern(), "")));
                    // The reply can arrive before the view exists, so rebuild runs only once root
                    // is set.
                    if (root != null) {
                        rebuild(context);
                    }
                }
        );
    }

    private void togglePinned(Context context) {
        // Only the pinned value is sent; the other arguments stay null.
        savePrivateChatSetting(context, null, !pinned, null);
    }

    private void toggleBlocked(Context context) {
        // The toast text differs depending on whether a load is still pending.
        if (!blockPermissionLoaded) {
            Toast.makeText(context, settingsLoading
                    ? He4c3443d._se_v1("").intern()
                    : He4c3443d._se_v1("")
                    .intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Unblocking is always allowed. Blocking needs canBlock from the server.
        if (!blocked && !canBlock) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        savePrivateChatSetting(context, null, null, !blocked);
    }

    private void toggleMuted(Context context) {
        savePrivateChatSetting(context, !muted, null, null);
    }

    private void toggleChatMuted(Context context) {
        // Only the server's canMuteChat grant lets this switch send anything.
        if (!canMuteChat) {
            Toast.makeText(context,
                    He4c3443d._se_v1("")
                    .intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        savePrivateChatSetting(context, null, null, null, !chatMuted);
    }

    private void savePrivateChatSetting(Context context, Boolean nextMuted, Boolean nextPinned, Boolean nextBlocked) {
        savePrivateChatSetting(context, nextMuted, nextPinned, nextBlocked, null);
    }

    /**
     * Taps are ignored while a save is pending. The generation is bumped so any pending load reply
     * is dropped, and settingsLoading is cleared so a later load can start. On success, fields
     * missing from the reply keep their values, except canBlock, which becomes false. The cached
     * mute or pin is updated only for the field this call changed, the chat list is told to
     * reload, and the page is rebuilt.
     */
    private void savePrivateChatSetting(Context context, Boolean nextMuted, Boolean nextPinned, Boolean nextBlocked, Boolean nextChatMuted) {
        if (settingsSaving) {
            return;
        }
        if (peerUserId <= 0) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // 记录发起请求时的账号，回调时账号已切换则丢弃结果
        long requestAccountId = UserConfig.getInstance(currentAccount).getClientUserId();
        // No save is sent without a signed-in client user id or when this fragment's account is
        // not the selected one.
        if (requestAccountId <= 0 || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        settingsSaving = true;
        settingsLoading = false;
        int generation = ++settingsGeneration;
        protocolRepository.savePrivateChatSettings(
                peerUserId,
                currentChatId(),
                nextMuted,
                nextPinned,
                nextBlocked,
                nextChatMuted,
                null,
                (success, message, response) -> {
                    if (generation != settingsGeneration
                            || requestAccountId != UserConfig.getInstance(currentAccount).getClientUserId()
                            || currentAccount != UserConfig.selectedAccount) {
                        return;
                    }
                    settingsSaving = false;
                    if (!success || response == null) {
                        Toast.makeText(context, TextUtils.isEmpty(message)
                                ? He4c3443d._se_v1("").intern()
                                : GatUserMessage.forDisplay(message,
                                He4c3443d._se_v1("")
                                .intern()), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    muted = response.optBoolean(He4c3443d._se_v1("").intern(), muted);
                    pinned = response.optBoolean(He4c3443d._se_v1("").intern(),
                            pinned);
                    blocked = response.optBoolean(He4c3443d._se_v1("")
                            .intern(), blocked);
                    chatMuted = response.optBoolean(He4c3443d._se_v1("")
                            .intern(), chatMuted);
                    canMuteChat = response.optBoolean(He4c3443d._se_v1("")
                            .intern(), canMuteChat);
                    // Falls back to false when missing, as in the load; canMuteChat instead keeps
                    // its previous value.
                    canBlock = response.optBoolean(He4c3443d._se_v1("")
                            .intern(), false);
                    GatBlockedUsers.setBlocked(currentAccount, peerUserId, blocked);
                    String blockedByPeerKey = He4c3443d._se_v1("")
                            .intern();
                    if (response.has(blockedByPeerKey)) {
                        GatBlockedUsers.setBlockedByPeer(currentAccount, peerUserId,
                                response.optBoolean(blockedByPeerKey));
                    }
                    if (nextMuted != null) {
                        GatChatListActivity.rememberPrivateChatMuted(currentAccount, peerUserId, muted);
                    }
                    if (nextPinned != null) {
                        GatChatListActivity.rememberPrivateChatPinned(currentAccount, peerUserId, pinned);
                    }
                    // Unlike the load, a nickname in the save reply is always applied.
                    applyPeerData(response, true);
                    getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                    Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                    if (root != null) {
                        rebuild(context);
                    }
                }
        );
    }

    /**
     * Fallback top bar in design dp: a 50dp status strip, a 58dp white bar starting at 50, and
     * dividers at 50 and 108. The title spans the full width so it stays centred whatever the back
     * arrow's size.
     */
    private void buildTopBar(android.content.Context context) {
        View statusBar = new View(context);
        statusBar.setBackgroundColor(0xfff1f1f1);
        addView(root, statusBar, DESIGN_WIDTH_DP, 50, 0, 0);

        View body = new View(context);
        body.setBackgroundColor(Color.WHITE);
        addView(root, body, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, CONTENT_OFFSET_DP + 50);

        View topLine = new View(context);
        topLine.setBackgroundColor(0xff8a8a8a);
        addView(root, topLine, DESIGN_WIDTH_DP, 1, 0, CONTENT_OFFSET_DP + 50);
        View bottomLine = new View(context);
        bottomLine.setBackgroundColor(0xff7d7d7d);
        addView(root, bottomLine, DESIGN_WIDTH_DP, 1, 0, CONTENT_OFFSET_DP + 108);

        ImageView back = addImage(root, context, R.drawable.im_chat_back_arrow, 18, 23, 21, CONTENT_OFFSET_DP + 70, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());

        TextView title = text(context, He4c3443d._se_v1("").intern(), 20, Color.BLACK, true);
        title.setGravity(Gravity.CENTER);
        addView(root, title, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, CONTENT_OFFSET_DP + 68);
    }

    /**
     * Fallback header built from a static avatar image and placeholder text, not the peer's data.
     * The transparent hit is added last so it covers the whole 93dp row.
     */
    private void buildProfile(android.content.Context context) {
        addImage(root, context, R.drawable.im_chat_info_row_large, DESIGN_WIDTH_DP, 93, 0, contentY(124), ImageView.ScaleType.FIT_XY);
        addImage(root, context, R.drawable.im_chat_info_avatar_nezha, 69, 72, 20, contentY(136), ImageView.ScaleType.FIT_CENTER);
        TextView name = text(context, He4c3443d._se_v1("").intern(), 20, Color.BLACK, true);
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(root, name, 120, 35, 103, contentY(158));
        addImage(root, context, R.drawable.im_chat_info_arrow, 17, 20, 337, contentY(164), ImageView.ScaleType.FIT_CENTER);

        View profileHit = new View(context);
        profileHit.setClickable(true);
        profileHit.setOnClickListener(v -> openProfileCard());
        addView(root, profileHit, DESIGN_WIDTH_DP, 93, 0, contentY(124));
    }

    /**
     * Two server view-mode strings map to 0 and 2. Anything else, including a missing value, maps
     * to 1, the same as the field's default.
     */
    private int personalInfoModeForViewMode(String viewMode) {
        if (He4c3443d._se_v1("")
                .intern().equals(viewMode)) {
            return 0;
        }
        if (He4c3443d._se_v1("")
                .intern().equals(viewMode)) {
            return 2;
        }
        return 1;
    }

    /**
     * Maps the screen layout to the profile screen's numbering: admin to 0, member-view to 1 and
     * member-manage to 2.
     */
    private int personalInfoModeForChatInfoMode() {
        if (mode == MODE_MEMBER_MANAGE) {
            return 2;
        }
        if (mode == MODE_MEMBER_VIEW) {
            return 1;
        }
        return 0;
    }

    /**
     * In QA mode or without a peer, the card opens without data in the current layout's mode. A
     * cached profile is used directly. Otherwise a preload starts, or if one is already pending
     * its callback sees the flag and opens the card.
     */
    private void openProfileCard() {
        if (profileNavigationInProgress) {
            return;
        }
        profileNavigationInProgress = true;
        if (qaInitialMode || peerUserId <= 0) {
            presentProfileCard(personalInfoModeForChatInfoMode(), null, false);
            return;
        }
        if (prefetchedPersonalInfo != null) {
            presentProfileCard(prefetchedPersonalInfoMode, prefetchedPersonalInfo, true);
            return;
        }
        preloadProfileCard();
    }

    /**
     * The profile screen starts from peerNickname's fallback chain. Its edits come back through
     * applyProfileUpdate, and its return-to-chat callback closes this fragment if it is still
     * attached. A prefetched profile is passed only when the caller says one exists.
     */
    private void presentProfileCard(int infoMode, JSONObject prefetchedProfile, boolean prefetched) {
        GatPersonalInfoActivity activity = new GatPersonalInfoActivity(infoMode, peerUserId)
                .setInitialProfile(peerDisplayUid, peerNickname(), peerRemark)
                .setReturnToExistingChat(returnToExistingChat)
                .setProfileDelegate(new GatPersonalInfoActivity.ProfileDelegate() {
                    @Override
                    public void onProfileUpdated(long updatedUserId, String updatedUid, String updatedNickname, String updatedRemark) {
                        applyProfileUpdate(updatedUserId, updatedUid, updatedNickname, updatedRemark);
                    }

                    @Override
                    public void onReturnToExistingChat(long targetPeerUserId) {
                        if (parentLayout != null && !isFinishing()) {
                            finishFragment(false);
                        }
                    }
                });
        if (prefetched) {
            activity.setPrefetchedProfile(prefetchedProfile);
        }
        activity.setCurrentAccount(currentAccount);
        // If presenting is refused, the flag is cleared here so the header stays tappable; after a
        // successful present, onResume clears it.
        if (!presentFragment(activity)) {
            profileNavigationInProgress = false;
        }
    }

    /**
     * The id is taken only when positive, the uid only when non-empty and the nickname only when
     * isPeerNickname accepts it. The remark is always replaced, with null becoming empty, so an
     * edit can clear it.
     */
    private void applyProfileUpdate(long updatedUserId, String updatedUid, String updatedNickname, String updatedRemark) {
        if (updatedUserId > 0) {
            peerUserId = updatedUserId;
        }
        if (!TextUtils.isEmpty(updatedUid)) {
            peerDisplayUid = updatedUid;
        }
        if (isPeerNickname(updatedNickname)) {
            peerName = updatedNickname;
        }
        peerRemark = updatedRemark == null ? "" : updatedRemark;
        notifyPeerProfileChanged();
        if (root != null) {
            rebuild(root.getContext());
        }
    }

    /**
     * The peer id comes from one key, then a second key, then 0, and is kept only when positive.
     * The remark changes only when its key is present, so a present but empty value clears it.
     */
    private void applyPeerData(JSONObject data, boolean useNickname) {
        long fallbackUserId = data.optLong(He4c3443d._se_v1("").intern(), 0L);
        long peerId = data.optLong(He4c3443d._se_v1("")
                .intern(), fallbackUserId);
        if (peerId > 0) {
            peerUserId = peerId;
        }
        String displayUid = data.optString(He4c3443d._se_v1("")
                .intern(), "");
        if (!TextUtils.isEmpty(displayUid)) {
            peerDisplayUid = displayUid;
        }
        String nickname = data.optString(He4c3443d._se_v1("").intern(), "");
        if (useNickname && isPeerNickname(nickname)) {
            peerName = nickname;
        }
        if (data.has(He4c3443d._se_v1("").intern())) {
            peerRemark = data.optString(He4c3443d._se_v1("").intern(), "");
        }
        notifyPeerProfileChanged();
    }

    private void notifyPeerProfileChanged() {
        if (peerProfileDelegate != null) {
            peerProfileDelegate.onPeerProfileChanged(peerUserId, peerDisplayUid, peerName, peerRemark);
        }
    }

    /**
     * Fallback chain: a real peerName, then the cached user's name, then the display uid. Only
     * then comes a placeholder made of a fixed prefix and the id, or a fixed label when there is
     * no id. With id 42 and nothing else known, that is the prefix followed by 42.
     */
    private String peerNickname() {
        if (isPeerNickname(peerName)) {
            return peerName;
        }
        TLRPC.User user = currentPeerUser();
        if (user != null) {
            String userName = UserObject.getUserName(user);
            if (!TextUtils.isEmpty(userName)) {
                return userName;
            }
        }
        if (!TextUtils.isEmpty(peerDisplayUid)) {
            return peerDisplayUid;
        }
        return peerUserId > 0
                ? He4c3443d._se_v1("").intern() + peerUserId
                : He4c3443d._se_v1("").intern();
    }

    /**
     * Reads MessagesController's cache only, so it returns null for a user that has not been
     * loaded.
     */
    private TLRPC.User currentPeerUser() {
        if (peerUserId <= 0) {
            return null;
        }
        return MessagesController.getInstance(currentAccount).getUser(peerUserId);
    }

    /** 备注优先，其次昵称。 */
    private String chatPeerTitle() {
        // Used both for the header overlay and as a field in the report payload.
        if (!TextUtils.isEmpty(peerRemark)) {
            return peerRemark;
        }
        return peerNickname();
    }

    /**
     * Any one of the four values is enough for the header overlay to replace the placeholders.
     */
    private boolean hasPeerIdentity() {
        return peerUserId > 0
                || !TextUtils.isEmpty(peerDisplayUid)
                || !TextUtils.isEmpty(peerName)
                || !TextUtils.isEmpty(peerRemark);
    }

    /** 由 peerUserId 拼出的占位名称不算真实昵称。 */
    private boolean isPeerNickname(String value) {
        // With peerUserId 42, the fixed prefix followed by 42 is rejected, while any other
        // non-empty text counts as a real nickname.
        return !TextUtils.isEmpty(value)
                && !TextUtils.equals(value, He4c3443d._se_v1("").intern() + peerUserId);
    }

    /**
     * Fallback rows in design dp. Switch rows are 53dp apart (a 48dp row plus a 5dp gap). In
     * member-manage the report row opens the dialog by setting the flag directly, and addArrowRow
     * leaves that row out while the complaint feature is off.
     */
    private void buildRows(android.content.Context context) {
        String blockLabel = He4c3443d._se_v1("").intern();
        String pinLabel = He4c3443d._se_v1("").intern();
        String muteLabel = He4c3443d._se_v1("").intern();
        if (mode == MODE_ADMIN) {
            addSwitchRow(context, blockLabel, 255);
            addSwitchRow(context, He4c3443d._se_v1("").intern(), 308);
            addSwitchRow(context, muteLabel, 361);
            addSwitchRow(context, pinLabel, 414);
            addArrowRow(context, He4c3443d._se_v1("").intern(), Color.BLACK, 467,
                    () -> confirmClearPrivateChatHistory(context, false));
            addArrowRow(context, He4c3443d._se_v1("").intern(), Color.RED, 552,
                    () -> confirmClearPrivateChatHistory(context, true));
            return;
        }
        if (mode == MODE_MEMBER_MANAGE) {
            addSwitchRow(context, muteLabel, 255);
            addSwitchRow(context, pinLabel, 308);
            addArrowRow(context, He4c3443d._se_v1("").intern(), Color.BLACK, 361,
                    () -> confirmClearPrivateChatHistory(context, false));
            addArrowRow(context, He4c3443d._se_v1("").intern(), Color.BLACK, 467, () -> {
                reportDialogVisible = true;
                rebuild(context);
            });
            return;
        }
        addSwitchRow(context, blockLabel, 255);
        addSwitchRow(context, muteLabel, 308);
        addSwitchRow(context, pinLabel, 361);
        addArrowRow(context, He4c3443d._se_v1("").intern(), Color.BLACK, 414,
                () -> confirmClearPrivateChatHistory(context, false));
        addArrowRow(context, He4c3443d._se_v1("").intern(), Color.RED, 520,
                () -> confirmClearPrivateChatHistory(context, true));
    }

    /**
     * This fallback switch row is drawn without reading any setting and has no click handler. The
     * knob is always placed at x 293 inside the 66dp track.
     */
    private void addSwitchRow(android.content.Context context, String label, int sourceY) {
        int y = contentY(sourceY);
        addImage(root, context, R.drawable.im_chat_info_row, DESIGN_WIDTH_DP, 48, 0, y, ImageView.ScaleType.FIT_XY);
        TextView title = text(context, label, 18, Color.BLACK, true);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(root, title, 180, 35, 20, y + 7);
        addImage(root, context, R.drawable.im_chat_info_switch_bg, 66, 37, 286, y + 5, ImageView.ScaleType.FIT_XY);
        addImage(root, context, R.drawable.im_chat_info_switch_knob, 22, 22, 293, y + 13, ImageView.ScaleType.FIT_CENTER);
    }

    private void addArrowRow(android.content.Context context, String label, int color, int sourceY, Runnable action) {
        // One specific label is skipped while the complaint feature is disabled, so that row
        // disappears from the manual layout.
        if (He4c3443d._se_v1("").intern().equals(label)
                && !GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        int y = contentY(sourceY);
        FrameLayout row = new FrameLayout(context);
        // Children are sized with scaleDesignInt directly because they go into the row through
        // LayoutHelper rather than through addView.
        row.setClickable(action != null);
        if (action != null) {
            row.setOnClickListener(v -> action.run());
        }
        addView(root, row, DESIGN_WIDTH_DP, 48, 0, y);
        row.addView(cutImage(context, R.drawable.im_chat_info_row, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView title = text(context, label, 18, color, true);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        row.addView(title, LayoutHelper.createFrame(scaleDesignInt(230), scaleDesignInt(35), Gravity.LEFT | Gravity.TOP,
                scaleDesignInt(20), scaleDesignInt(7), 0, 0));
        row.addView(cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(scaleDesignInt(17), scaleDesignInt(20), Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                        0, 0, scaleDesignInt(21), 0));
    }

    /**
     * Tapping steps the layout admin to member-manage to member-view and back to admin, closing
     * any report dialog. The label names the current layout.
     */
    private void buildBottomAction(android.content.Context context) {
        String text = mode == MODE_ADMIN ? He4c3443d._se_v1("").intern()
                : mode == MODE_MEMBER_MANAGE ? He4c3443d._se_v1("").intern()
                : He4c3443d._se_v1("").intern();
        TextView action = text(context, text, 24, Color.RED, true);
        action.setGravity(Gravity.CENTER);
        action.setClickable(true);
        action.setOnClickListener(v -> {
            mode = (mode + 1) % 3;
            reportDialogVisible = false;
            rebuild(context);
        });
        addView(root, action, DESIGN_WIDTH_DP, 55, 0, contentY(676));
    }

    /**
     * A no-op while the feature is disabled, so no report dialog can open then.
     */
    private void showReportDialog(Context context) {
        if (!GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        reportDialogVisible = true;
        rebuild(context);
    }

    /**
     * A translucent full-size scrim is added above everything already in root, then a 331x247
     * panel. The panel holds a title, a message box with four tags at x 11, 84, 157 and 230 (73
     * apart, each 57 wide), two dividers, a plus icon made from crossed 20x3 and 3x20 bars, and a
     * confirm button that calls submitReport.
     */
    private void buildReportDialog(android.content.Context context) {
        View scrim = new View(context);
        scrim.setBackgroundColor(0x99ffffff);
        root.addView(scrim, LayoutHelper.createFrame(-1, -1));

        FrameLayout panel = new FrameLayout(context);
        addView(root, panel, 331, 247, 22, CONTENT_OFFSET_DP + 254);
        panel.addView(cutImage(context, R.drawable.im_chat_info_report_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView panelTitle = text(context, He4c3443d._se_v1("").intern(), 19, Color.BLACK, true);
        panelTitle.setGravity(Gravity.CENTER);
        panel.addView(panelTitle, LayoutHelper.createFrame(-1, scaleDesignInt(34), Gravity.TOP, 0, scaleDesignInt(14), 0, 0));

        FrameLayout messages = new FrameLayout(context);
        panel.addView(messages, LayoutHelper.createFrame(scaleDesignInt(288), scaleDesignInt(142), Gravity.LEFT | Gravity.TOP,
                scaleDesignInt(22), scaleDesignInt(61), 0, 0));
        messages.addView(cutImage(context, R.drawable.im_chat_info_report_box, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView messageTitle = text(context, He4c3443d._se_v1("").intern(), 17, 0xff999999, true);
        messageTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        messages.addView(messageTitle, LayoutHelper.createFrame(scaleDesignInt(190), scaleDesignInt(30), Gravity.LEFT | Gravity.TOP,
                scaleDesignInt(13), scaleDesignInt(10), 0, 0));
        View divider1 = new View(context);
        divider1.setBackgroundColor(0xff777777);
        messages.addView(divider1, LayoutHelper.createFrame(scaleDesignInt(275), 1f, Gravity.LEFT | Gravity.TOP,
                scaleDesignInt(5), scaleDesignInt(44), 0, 0));

        addReportTag(context, messages, He4c3443d._se_v1("").intern(), 11, 60, 57);
        addReportTag(context, messages, He4c3443d._se_v1("").intern(), 84, 60, 57);
        addReportTag(context, messages, He4c3443d._se_v1("").intern(), 157, 60, 57);
        addReportTag(context, messages, He4c3443d._se_v1("").intern(), 230, 60, 57);
        View divider2 = new View(context);
        divider2.setBackgroundColor(0xff777777);
        messages.addView(divider2, LayoutHelper.createFrame(scaleDesignInt(275), 1f, Gravity.LEFT | Gravity.TOP,
                scaleDesignInt(5), scaleDesignInt(89), 0, 0));

        FrameLayout addIcon = new FrameLayout(context);
        messages.addView(addIcon, LayoutHelper.createFrame(scaleDesignInt(26), scaleDesignInt(26), Gravity.LEFT | Gravity.TOP,
                scaleDesignInt(13), scaleDesignInt(109), 0, 0));
        addIcon.addView(cutImage(context, R.drawable.im_chat_info_report_add_box, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(-1, -1));
        addIcon.addView(cutImage(context, R.drawable.im_chat_info_report_add_h, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(scaleDesignInt(20), scaleDesignInt(3), Gravity.CENTER));
        addIcon.addView(cutImage(context, R.drawable.im_chat_info_report_add_v, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(scaleDesignInt(3), scaleDesignInt(20), Gravity.CENTER));
        TextView more = text(context,
                He4c3443d._se_v1("").intern(), 15, 0xff999999, true);
        more.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        messages.addView(more, LayoutHelper.createFrame(scaleDesignInt(220), scaleDesignInt(28), Gravity.LEFT | Gravity.TOP,
                scaleDesignInt(50), scaleDesignInt(108), 0, 0));

        FrameLayout confirm = new FrameLayout(context);
        confirm.setClickable(true);
        confirm.setOnClickListener(v -> submitReport(context));
        panel.addView(confirm, LayoutHelper.createFrame(scaleDesignInt(90), scaleDesignInt(37), Gravity.LEFT | Gravity.TOP,
                scaleDesignInt(120), scaleDesignInt(207), 0, 0));
        confirm.addView(cutImage(context, R.drawable.im_chat_info_report_button, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView confirmText = text(context, He4c3443d._se_v1("").intern(), 24, Color.WHITE, true);
        confirmText.setGravity(Gravity.CENTER);
        confirm.addView(confirmText, LayoutHelper.createFrame(-1, -1));
    }

    /**
     * Tag position and size are given in design dp and scaled; the label is centred over the tag
     * image.
     */
    private void addReportTag(android.content.Context context, FrameLayout messages, String label, int designX, int designY, int designWidth) {
        FrameLayout tag = new FrameLayout(context);
        messages.addView(tag, LayoutHelper.createFrame(scaleDesignInt(designWidth), scaleDesignInt(27), Gravity.LEFT | Gravity.TOP,
                scaleDesignInt(designX), scaleDesignInt(designY), 0, 0));
        tag.addView(cutImage(context, R.drawable.im_chat_info_report_tag, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView text = text(context, label, 13, Color.BLACK, true);
        text.setGravity(Gravity.CENTER);
        tag.addView(text, LayoutHelper.createFrame(-1, -1));
    }

    /**
     * A second tap while a submission is pending is ignored. The payload carries the chat id, peer
     * id, display uid and chatPeerTitle; every other value is a fixed constant, and no tag
     * selection is read. On success the dialog closes and the page is rebuilt; on failure it stays
     * open with a toast.
     */
    private void submitReport(Context context) {
        String defaultValue = He4c3443d._se_v1("").intern();
        if (reportSubmitting) {
            return;
        }
        reportSubmitting = true;
        JSONObject payload = new JSONObject();
        try {
            payload.put(He4c3443d._se_v1("").intern(), currentChatId());
            payload.put(He4c3443d._se_v1("")
                    .intern(), peerUserId);
            payload.put(He4c3443d._se_v1("").intern(),
                    peerDisplayUid);
            payload.put(He4c3443d._se_v1("").intern(),
                    chatPeerTitle());
            payload.put(He4c3443d._se_v1("").intern(),
                    He4c3443d._se_v1("")
                    .intern());
            payload.put(He4c3443d._se_v1("")
                    .intern(), He4c3443d._se_v1("").intern());
            payload.put(He4c3443d._se_v1("").intern(), defaultValue);
            payload.put(He4c3443d._se_v1("").intern(),
                    He4c3443d._se_v1("").intern());
            payload.put(He4c3443d._se_v1("").intern(), defaultValue);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(He4c3443d._se_v1("").intern(), payload, (success, message, response) -> {
            reportSubmitting = false;
            Toast.makeText(
                    context,
                    success ? He4c3443d._se_v1("").intern()
                            : (message == null || message.length() == 0
                            ? He4c3443d._se_v1("").intern()
                            : GatUserMessage.forDisplay(message,
                            He4c3443d._se_v1("")
                            .intern())),
                    Toast.LENGTH_SHORT
            ).show();
            if (success) {
                reportDialogVisible = false;
                rebuild(context);
            }
        });
    }

    /**
     * The peer id in decimal when it is positive, so peer 42 gives "42"; otherwise a fixed
     * constant.
     */
    private String currentChatId() {
        return peerUserId > 0 ? String.valueOf(peerUserId) : He4c3443d._se_v1("").intern();
    }

    private void confirmClearPrivateChatHistory(Context context, boolean clearBoth) {
        // A clear already in flight blocks a new confirmation dialog.
        if (clearHistorySubmitting) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        Activity activity = getParentActivity();
        if (activity == null) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(clearBoth ? He4c3443d._se_v1("").intern()
                : He4c3443d._se_v1("").intern());
        builder.setMessage(clearBoth
                ? He4c3443d._se_v1("").intern()
                : He4c3443d._se_v1("").intern());
        builder.setNegativeButton(He4c3443d._se_v1("").intern(), null);
        builder.setPositiveButton(He4c3443d._se_v1("").intern(),
                (dialog, which) -> clearPrivateChatHistory(context, clearBoth));
        showDialog(builder.create());
    }

    /**
     * Guards both the confirmation and the request. It is reset on the UI thread before the reply
     * is handled.
     */
    private boolean clearHistorySubmitting;

    private void clearPrivateChatHistory(Context context, boolean clearBoth) {
        if (clearHistorySubmitting) {
            return;
        }
        String unavailableMessage = He4c3443d._se_v1("").intern();
        if (peerUserId <= 0) {
            Toast.makeText(context, unavailableMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        TLRPC.InputPeer inputPeer = MessagesController.getInstance(currentAccount).getInputPeer(peerUserId);
        if (inputPeer == null) {
            Toast.makeText(context, unavailableMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        clearHistorySubmitting = true;
        TLRPC.TL_messages_deleteHistory request = new TLRPC.TL_messages_deleteHistory();
        request.peer = inputPeer;
        // max_id at Integer.MAX_VALUE covers every message. just_clear keeps the dialog itself,
        // and revoke asks for deletion on the peer's side too when clearBoth is true.
        request.max_id = Integer.MAX_VALUE;
        request.just_clear = true;
        request.revoke = clearBoth;
        // Computed before sending so the callback clears the same dialog the request targeted.
        long dialogId = DialogObject.getPeerDialogId(inputPeer);
        // The reply is handled on the UI thread, and RequestFlagFailOnServerErrors delivers server
        // errors through error.
        ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            clearHistorySubmitting = false;
            if (error != null) {
                String message = error.text == null
                        ? He4c3443d._se_v1("").intern()
                        : GatUserMessage.forDisplay(error.text,
                        He4c3443d._se_v1("")
                        .intern());
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!(response instanceof TLRPC.TL_messages_affectedHistory)) {
                Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            TLRPC.TL_messages_affectedHistory affected = (TLRPC.TL_messages_affectedHistory) response;
            // Passes the returned pts and pts_count to MessagesController for update sequencing.
            MessagesController.getInstance(currentAccount).processNewDifferenceParams(-1, affected.pts, -1, affected.pts_count);
            if (affected.offset != 0) {
                // A non-zero offset means more history remains, so the request is sent again.
                // clearHistorySubmitting was already reset above, so the guard lets the repeat
                // through.
                clearPrivateChatHistory(context, clearBoth);
                return;
            }
            // Local history is cleared and the chat list reloaded only after the last batch, when
            // offset is zero.
            MessagesController.getInstance(currentAccount).clearLocalDialogHistory(dialogId);
            GatChatActivity.rememberPrivateChatHistoryCleared(currentAccount, peerUserId);
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            Toast.makeText(
                    context,
                    clearBoth ? He4c3443d._se_v1("").intern()
                            : He4c3443d._se_v1("").intern(),
                    Toast.LENGTH_SHORT
            ).show();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    /**
     * Converts a design value to pixels after scaling, so 1 at a factor of 1.1 becomes dp(1.1).
     */
    private int px(float value) {
        return AndroidUtilities.dp(value * scaleFactor);
    }

    /** 以 375dp 设计宽度为基准按屏幕宽度缩放。 */
    private void updateScaleFactor() {
        // Gives the screen width in dp, for example 1080px at density 2.625 is about 411.4dp. If
        // the size is not yet known and comes out 0, the design width is used and the factor is 1.
        float screenWidthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        float baseWidth = screenWidthDp <= 0f ? DESIGN_WIDTH_DP : screenWidthDp;
        scaleFactor = baseWidth / DESIGN_WIDTH_DP;
    }

    /**
     * Returns the design y unchanged; scaling happens later in addView through scaleDesignInt.
     */
    private int contentY(int designY) {
        return designY;
    }

    private float scaleDesignFloat(float value) {
        return value * scaleFactor;
    }

    /**
     * Negative values such as -1, which LayoutHelper.createFrame takes as match-parent, pass
     * through unscaled. Positive values are rounded, so 48 at 1.097 becomes 53.
     */
    private int scaleDesignInt(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    /** 切图坐标按 3 倍图换算为 dp。 */
    private float sourceDp(int value) {
        // For example, 103 source pixels become 34.33dp before scaling.
        return value / 3f * scaleFactor;
    }

    /**
     * Every argument is in design dp and is scaled; the view is placed from the top-left of the
     * target.
     */
    private void addView(FrameLayout target, View view, int width, int height, int left, int top) {
        target.addView(view, LayoutHelper.createFrame(scaleDesignInt(width), scaleDesignInt(height), Gravity.LEFT | Gravity.TOP,
                scaleDesignInt(left), scaleDesignInt(top), 0, 0));
    }

    private ImageView addImage(FrameLayout target, android.content.Context context, int resId, int width, int height, int left, int top, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addView(target, image, width, height, left, top);
        return image;
    }

    /**
     * The size is in design dp, scaled. Font padding is turned off so text centres vertically in
     * its fixed box as designed.
     */
    private TextView text(android.content.Context context, String value, int size, int color, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleDesignFloat(size));
        text.setTextColor(color);
        text.setIncludeFontPadding(false);
        if (bold) {
            text.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return text;
    }

    private ImageView cutImage(android.content.Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * Builds a filled rectangle with a scaled corner radius. A 1dp stroke is added only when
     * strokeColor is not 0.
     */
    private GradientDrawable roundRect(int fill, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(px(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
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
    public String toString() {
        // Returns a fixed constant rather than any peer or state details.
        return He4c3443d._se_v1("")
                .intern();
    }
}
