/*
 * Draws a member profile page out of cut-out images and text laid at fixed coordinates on a
 * 1125-pixel-wide design canvas, scaled at runtime to the screen width, in one of three layouts
 * chosen by mode. Profile data comes from a prefetched JSON object, JSON requests carried in
 * TL_biz_invokeBizDataRaw, the locally stored current user and a settings cache, and each change
 * of state ends in rebuild(), which recreates every view. Remark edits, blacklisting, friend
 * requests and avatar uploads go out through the same raw request path. Generation counters and
 * profileRevision drop or defer stale replies, and refreshProfileIfIdle replays deferred rebuilds
 * and reloads once no dialog, save or upload is active. The shared-contact-card flag switches to a
 * stricter flow that validates replies field by field and times requests out after 30 seconds.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatBlockedUsers;
import org.telegram.messenger.GatProfileSettingsCache;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.LayoutHelper;

/**
 * 个人资料页。
 * 说明：按切图自绘页面；源 PSD 坐标为 1125x2436，运行时按 Android 屏幕宽度缩放。
 */
public class GatPersonalInfoActivity extends BaseFragment implements ImageUpdater.ImageUpdaterDelegate,
        NotificationCenter.NotificationCenterDelegate {
    /**
     * Layout variants, each with its own images and coordinates; the server can also change the
     * mode through applyViewMode, and debug builds through applyDebugQaMode.
     */
    public static final int MODE_MANAGER_VIEW_MEMBER = 0;
    public static final int MODE_MEMBER_VIEW_MEMBER = 1;
    public static final int MODE_MEMBER_VIEW_MANAGER = 2;

    /**
     * Design pixels per dp: 1125 / 3 = 375, equal to DESIGN_WIDTH_DP, so the whole canvas spans
     * the screen once scaleFactor is applied.
     */
    private static final float SOURCE_SCALE = 3.0f;
    private static final int DESIGN_WIDTH_DP = 375;

    private FrameLayout root;
    /**
     * Screen width in dp divided by 375; set by updateScaleFactor at the start of createView,
     * before any view is sized.
     */
    private float scaleFactor = 1.0f;
    private int mode;
    /**
     * Replaced by the real account id in applyCurrentUserProfileSnapshot when the page shows the
     * current user; isProfileFor and openChat reject values of zero or less.
     */
    private long targetUserId = 984305L;
    private String nickname = StringDecoder.decodeString("").intern();
    private String memberId = StringDecoder.decodeString("").intern();
    private String remarkName = "";
    private String attribute = StringDecoder.decodeString("").intern();
    private String userLevel = StringDecoder.decodeString("").intern();
    private boolean canViewLevel;
    /**
     * Starts as the plain-user badge; applyProfile replaces it from the server JSON, and a limited
     * shared-card reply resets it.
     */
    private GatIdentityBadge identityBadge = GatIdentityBadge.user();
    private String lastLoginTime = StringDecoder.decodeString("").intern();
    private String region = StringDecoder.decodeString("").intern();
    private String sharedProfileMessage = "";
    private boolean fromGroup;
    private boolean groupMemberQa;
    private boolean fromSharedContactCard;
    private boolean blacklisted;
    private boolean isFriend;
    /**
     * True once a reply has stated the friendship flag; until then the action button only triggers
     * a reload instead of offering to chat or add.
     */
    private boolean friendshipLoaded;
    private boolean friendRequestPending;
    private ProfileDelegate profileDelegate;
    private boolean returnToExistingChat;
    /**
     * Shared-card state: loaded means the last reply passed isSharedContactProfile, limited means
     * its relation field matched the restricted value, and the two can-flags decide whether the
     * action button chats, adds or is hidden.
     */
    private boolean sharedProfileLoaded;
    private boolean sharedProfileLoading;
    private boolean sharedProfileLimited;
    private boolean sharedCanChat;
    private boolean sharedCanAddFriend;
    /**
     * Set by setPrefetchedProfile only when the object passed validation; createView then skips
     * its own first member-profile request.
     */
    private boolean profilePrefetched;
    private JSONObject prefetchedProfile;
    /**
     * Deferred-work flags: refresh asks for a silent network reload, rebuild for a view rebuild;
     * refreshProfileIfIdle consumes both when nothing is being edited.
     */
    private boolean profileRefreshPending;
    private boolean profileRebuildPending;
    /**
     * Guards remark, blacklist and friend-request calls against overlapping; it is cleared in each
     * request callback and counts as editing for isProfileEditing.
     */
    private boolean savingProfile;
    private boolean currentUserSettingsLoaded;
    private boolean publicVipKnown;
    /**
     * Token of the newest request sent by sendBizRaw; each send overwrites it, and
     * onFragmentDestroy cancels the request it names.
     */
    private int profileRequestToken;
    /**
     * Incremented on every request; a reply whose captured generation no longer matches is
     * discarded, so only the newest request of each kind is applied.
     */
    private int memberProfileGeneration;
    private int currentSettingsGeneration;
    /**
     * Incremented when a notification reports a change to the shown user; replies to requests sent
     * under an older revision are not applied but trigger a reload.
     */
    private int profileRevision;
    /**
     * Non-zero while an avatar upload request is in flight, which keeps isProfileEditing true and
     * so postpones refreshes.
     */
    private int avatarUploadRequest;
    private ImageUpdater imageUpdater;
    /**
     * Locations of the locally cropped avatar files, kept between the two didUploadPhoto calls so
     * replaceAvatarCache can move them to the server's locations.
     */
    private TLRPC.FileLocation avatarSmall;
    private TLRPC.FileLocation avatarBig;

    public GatPersonalInfoActivity() {
        this(MODE_MANAGER_VIEW_MEMBER);
    }

    public GatPersonalInfoActivity(int mode) {
        this.mode = mode;
        // Every mode except member-view-member may see the level; applyViewMode and applyProfile
        // recompute this later.
        canViewLevel = mode != MODE_MEMBER_VIEW_MEMBER;
    }

    public GatPersonalInfoActivity(int mode, long targetUserId) {
        this.mode = mode;
        canViewLevel = mode != MODE_MEMBER_VIEW_MEMBER;
        this.targetUserId = targetUserId;
        // With a real target id the initial member id is cleared, so the page shows nothing until
        // setInitialProfile or a loaded profile fills it.
        if (targetUserId > 0) {
            this.memberId = "";
        }
    }

    @Override
    public View createView(Context context) {
        final Context windowContext = context;
        // The standard action bar is not shown; buildTopBar draws its own back arrow and title.
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        applyDebugQaMode();
        // Prefetched data is only applied outside mock mode; in mock mode the fixed debug values
        // from applyDebugQaMode stay.
        if (!shouldUsePsdMock() && prefetchedProfile != null) {
            applyProfile(prefetchedProfile);
        }
        // For the own profile the cache is applied after the account snapshot, so cached nickname,
        // zodiac and region override the account's own name.
        if (!shouldUsePsdMock() && isCurrentUserProfile()) {
            applyCurrentUserProfileSnapshot();
            applyCachedCurrentUserSettings();
        }
        root = new FrameLayout(windowContext);
        root.setClipChildren(true);
        root.setClipToPadding(true);
        rebuild(windowContext);
        if (!shouldUsePsdMock()) {
            // Prefetched pages skip the first member request, but the own-settings request still
            // runs for the current user.
            if (!profilePrefetched) {
                loadMemberProfile(windowContext);
            }
            if (isCurrentUserProfile()) {
                loadCurrentUserSettings(windowContext);
            }
        }
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Picks the background for the current mode; an unknown mode value falls through to the
     * manager layout, as in backArrowRes.
     */
    private int pageBackgroundRes() {
        return mode == MODE_MEMBER_VIEW_MEMBER ? R.drawable.im_profile_s2_001_page_background
                : mode == MODE_MEMBER_VIEW_MANAGER ? R.drawable.im_profile_s3_001_page_background
                : R.drawable.im_profile_s1_001_page_background;
    }

    private int backArrowRes() {
        return mode == MODE_MEMBER_VIEW_MEMBER ? R.drawable.im_profile_s2_008_back_arrow
                : mode == MODE_MEMBER_VIEW_MANAGER ? R.drawable.im_profile_s3_007_back_arrow
                : R.drawable.im_profile_s1_009_back_arrow;
    }

    /**
     * Rebuilds the whole page from current fields. FrameLayout draws later children on top, so the
     * background comes first and touch views are added after the images and labels they cover.
     */
    private void rebuild(Context context) {
        root.removeAllViews();
        buildBackground(context);
        buildTopBar(context);
        // A shared card that is still loading, failed or came back limited shows only the reduced
        // card with a name row, a status message and at most one button.
        if (fromSharedContactCard && (!sharedProfileLoaded || sharedProfileLimited)) {
            buildSharedContactCard(context);
            return;
        }
        buildAvatar(context);
        // Public badges appear only for other users in live mode; the own profile shows no badge.
        if (!shouldUsePsdMock() && !isCurrentUserProfile()) {
            buildPublicBadges(context);
        }
        buildInfoRows(context);
        buildActions(context);
    }

    private void buildBackground(Context context) {
        // The background is stretched with FIT_XY over the full 1125 by 2436 canvas, so its aspect
        // follows the screen.
        addSourceImage(root, context, pageBackgroundRes(), 0, 0, 1125, 2436, ImageView.ScaleType.FIT_XY);
    }

    private void buildTopBar(Context context) {
        // The arrow image is small (48 by 63 design pixels); the separate touch view below gives
        // it a larger hit area.
        addSourceImage(root, context, backArrowRes(), 81, 203, 48, 63, ImageView.ScaleType.FIT_CENTER);

        View backTouch = new View(context);
        backTouch.setClickable(true);
        backTouch.setOnClickListener(v -> finishFragment());
        // The touch area spans design x 0 to 260 and y 150 to 320; on a 411-dp-wide screen its
        // width is 260 / 3 × 1.096 ≈ 95 dp.
        addSourceView(root, backTouch, 0, 150, 260, 170);

        addTextMapLabel(context, StringDecoder.decodeString("").intern(), 465, 206, 189, 46, 48,
                0xffffffff, Gravity.CENTER, 0);
    }

    private void buildAvatar(Context context) {
        // In live mode the avatar comes from the user record; the fixed images in the other
        // branches appear only in mock mode.
        if (!shouldUsePsdMock()) {
            addProfileAvatar(context);
            return;
        }
        if (mode == MODE_MANAGER_VIEW_MEMBER) {
            addSourceImage(root, context, R.drawable.im_profile_s1_013_avatar, 432, 383, 261, 269, ImageView.ScaleType.FIT_CENTER);
        } else if (mode == MODE_MEMBER_VIEW_MEMBER) {
            addSourceImage(root, context, R.drawable.im_profile_s2_002_avatar, 444, 440, 261, 269, ImageView.ScaleType.FIT_CENTER);
        } else {
            addSourceImage(root, context, R.drawable.im_profile_s3_002_avatar, 441, 403, 261, 269, ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * Lays out one or two badges centred on the canvas width. If widthDp returns 40 for the main
     * badge and 30 for the VIP badge, their widths are 120 and 90 design pixels and left = (1125 −
     * 120 − 90 − 18) / 2 = 448.5, with 18 as the gap between them.
     */
    private void buildPublicBadges(Context context) {
        boolean isUser = identityBadge.isDefaultUser();
        // A plain user whose VIP state the server did not report gets no badge at all.
        if (!publicVipKnown && isUser) {
            return;
        }
        GatIdentityBadge badge = identityBadge;
        // The level text goes into the badge only for the own profile with level rights; otherwise
        // it is empty.
        String level = isCurrentUserProfile() && canViewLevel ? userLevel : "";
        if (badge.isMembershipBadge()) {
            badge = badge.membershipBadge(level);
        }
        // The plain-user badge has a fixed width of 126 design pixels; other badges are measured
        // in dp and converted back by SOURCE_SCALE.
        float userWidth = isUser ? 126f : badge.widthDp(110) * SOURCE_SCALE;
        GatIdentityBadge vipBadge = badge.hasSeparateVip()
                ? badge.membershipBadge(level)
                : null;
        float vipWidth = vipBadge == null ? 0f : vipBadge.widthDp(70) * SOURCE_SCALE;
        float left = (1125f - userWidth - (vipBadge == null ? 0f : vipWidth + 18f)) / 2f;
        // The badge row sits just under the avatar, whose top differs by mode.
        float top = mode == MODE_MANAGER_VIEW_MEMBER ? 670f : mode == MODE_MEMBER_VIEW_MEMBER ? 738f : 714f;
        addPublicBadge(context, badge.name, left, top, userWidth, badge.bgColor, badge.textColor,
                badge.hasBorderColor ? badge.borderColor : 0);
        if (vipBadge != null) {
            addPublicBadge(context, vipBadge.name, left + userWidth + 18f, top, vipWidth,
                    vipBadge.bgColor, vipBadge.textColor, vipBadge.borderColor);
        }
    }

    private void buildSharedContactCard(Context context) {
        // The name row appears only after a valid reply; while loading or after an error only the
        // message area and button are drawn.
        if (sharedProfileLoaded) {
            addSourceImage(root, context, R.drawable.im_profile_s2_005_name_row, 97, 440, 932, 106, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, StringDecoder.decodeString("").intern(), 167, 461, 97, 46, 48, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, nickname, 461, 46, 48);
        }
        // While loading, a fixed loading text replaces any earlier message.
        String message = sharedProfileLoading ? StringDecoder.decodeString("").intern() : sharedProfileMessage;
        if (!TextUtils.isEmpty(message)) {
            TextView state = text(context, GatUserMessage.forDisplay(message,
                    StringDecoder.decodeString("").intern()), 14, 0xffffffff, false);
            state.setGravity(Gravity.CENTER);
            addSourceView(root, state, 97, 610, 932, 240);
        }
        // No button while loading, nor once loaded when the card is the user's own or nothing is
        // possible (no chat, no add, nothing pending). After a failed load the button stays, and
        // tapping it reloads through openGroupAction.
        if (sharedProfileLoading || (sharedProfileLoaded && (isCurrentUserProfile() || (!sharedCanChat && !sharedCanAddFriend && !friendRequestPending)))) {
            return;
        }
        addActionButton(context, R.drawable.im_profile_s2_009_chat_button, 359, 910, 407, 155,
                groupActionLabel(), 0xffffffff, v -> openGroupAction(context));
    }

    /**
     * Places a live avatar at the same per-mode positions the mock images use, sized 261 by 269
     * design pixels.
     */
    private void addProfileAvatar(Context context) {
        float left;
        float top;
        if (mode == MODE_MANAGER_VIEW_MEMBER) {
            left = 432;
            top = 383;
        } else if (mode == MODE_MEMBER_VIEW_MEMBER) {
            left = 444;
            top = 440;
        } else {
            left = 441;
            top = 403;
        }
        // Always yields a user, at worst a placeholder, so the avatar drawable can show initials.
        TLRPC.User user = resolveProfileUser();
        BackupImageView image = new BackupImageView(context);
        // A radius of 130 on a 261-pixel-wide image makes it nearly a circle; source(130) ≈ 43.3
        // dp before the screen scale.
        image.setRoundRadius(dp(scaledPx(source(130))));
        AvatarDrawable drawable = new AvatarDrawable();
        drawable.setTextSize(dp(scaledPx(source(54))));
        drawable.setInfo(currentAccount, user);
        image.setForUserOrChat(user, drawable);
        image.setClickable(true);
        // Tapping opens the upload menu, which only proceeds for the own profile and shows a toast
        // for anyone else.
        image.setOnClickListener(v -> openAvatarUploadMenu(context));
        addSourceView(root, image, left, top, 261, 269);
    }

    /**
     * Looks the user up in the messages cache and, for the own account, falls back to the stored
     * current user; the placeholder built at the end is not stored anywhere.
     */
    private TLRPC.User resolveProfileUser() {
        long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(targetUserId);
        if (user == null && targetUserId == clientUserId) {
            user = UserConfig.getInstance(currentAccount).getCurrentUser();
            if (user != null) {
                // Putting the account user into the cache makes later lookups, including those
                // from the avatar drawable, find it.
                MessagesController.getInstance(currentAccount).putUser(user, false);
            }
        }
        if (user == null) {
            // 本地没有该用户时，用已知资料构造占位用户以显示头像
            user = new TLRPC.TL_user();
            user.id = targetUserId;
            // The placeholder's name prefers the remark, then nickname, then member id, then a
            // fixed fallback, so the initials match what the page shows.
            user.first_name = firstNonEmpty(remarkName, nickname, memberId, StringDecoder.decodeString("").intern());
            user.last_name = "";
        }
        return user;
    }

    private void buildInfoRows(Context context) {
        // The own profile uses a shorter layout without remark or level rows and without action
        // buttons.
        if (!shouldUsePsdMock() && isCurrentUserProfile()) {
            buildCurrentUserInfoRows(context);
            return;
        }
        // The level row is only ever shown on the own profile, and that path returns above, so in
        // these branches it normally stays hidden.
        boolean showLevelRow = shouldShowLevelRow();
        if (mode == MODE_MANAGER_VIEW_MEMBER) {
            addSourceImage(root, context, R.drawable.im_profile_s1_002_name_row, 97, 726, 932, 106, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, StringDecoder.decodeString("").intern(), 167, 754, 97, 46, 48, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, nickname, 753, 46, 48);

            addSourceImage(root, context, R.drawable.im_profile_s1_003_id_row, 97, 877, 932, 106, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, StringDecoder.decodeString("").intern(), 168, 909, 49, 36, 48, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, memberId, 908, 38, 48);

            addRemarkRow(context, R.drawable.im_profile_s1_008_remark_row, R.drawable.im_profile_s1_012_edit_icon,
                    96, 1016, 933, 124,
                    153, 1058, 103, 35,
                    785, 1058, 70, 35,
                    881, 1040, 70, 70);

            addSourceImage(root, context, R.drawable.im_profile_s1_004_attribute_row, 96, 1175, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, StringDecoder.decodeString("").intern(), 154, 1216, 70, 35, 36, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addAttributeZodiacLogo(context, 1175);

            // An inserted level row pushes the rows below it down: 1349 becomes 1533, a shift of
            // 184 that buildActions mirrors for this mode.
            if (showLevelRow) {
                addSourceImage(root, context, R.drawable.im_profile_s1_005_last_login_row, 96, 1349, 933, 124, ImageView.ScaleType.FIT_XY);
                addTextMapLabel(context, StringDecoder.decodeString("").intern(), 152, 1391, 90, 35, 36, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
                addDynamicInfoValue(context, userLevel, 1390, 36, 36);
            }

            // Row tops for the last-login and region rows, with or without the level row.
            float lastLoginTop = showLevelRow ? 1533 : 1349;
            float regionTop = showLevelRow ? 1701 : 1517;

            addSourceImage(root, context, R.drawable.im_profile_s1_006_region_row, 96, lastLoginTop, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, StringDecoder.decodeString("").intern(), 152, lastLoginTop + 42, 214, 35, 36, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, lastLoginTime, lastLoginTop + 40, 38, 36);

            addSourceImage(root, context, R.drawable.im_profile_s1_007_ip_row, 96, regionTop, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, StringDecoder.decodeString("").intern(), 159, regionTop + 42, 153, 35, 36, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, region, regionTop + 40, 38, 36);
        } else if (mode == MODE_MEMBER_VIEW_MEMBER) {
            addSourceImage(root, context, R.drawable.im_profile_s2_005_name_row, 97, 820, 932, 106, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, StringDecoder.decodeString("").intern(), 167, 841, 97, 46, 48, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, nickname, 841, 46, 48);

            addSourceImage(root, context, R.drawable.im_profile_s2_006_id_row, 97, 944, 932, 106, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, StringDecoder.decodeString("").intern(), 168, 977, 49, 36, 48, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, memberId, 975, 38, 48);

            addRemarkRow(context, R.drawable.im_profile_s2_003_remark_row, R.drawable.im_profile_s2_010_edit_icon,
                    96, 1097, 933, 124,
                    153, 1139, 103, 35,
                    784, 1138, 70, 35,
                    881, 1119, 70, 69);

            addSourceImage(root, context, R.drawable.im_profile_s2_007_attribute_row, 96, 1270, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, StringDecoder.decodeString("").intern(), 153, 1308, 70, 35, 36, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addAttributeZodiacLogo(context, 1270);

            if (showLevelRow) {
                addSourceImage(root, context, R.drawable.im_profile_s2_004_last_login_row, 96, 1446, 933, 124, ImageView.ScaleType.FIT_XY);
                addTextMapLabel(context, StringDecoder.decodeString("").intern(), 152, 1489, 90, 35, 36, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
                addDynamicInfoValue(context, userLevel, 1487, 36, 36);
            }

            // In this mode the level row adds 176 design pixels, the same amount buildActions
            // shifts the buttons down.
            float lastLoginTop = showLevelRow ? 1622 : 1446;
            float regionTop = showLevelRow ? 1798 : 1622;

            addSourceImage(root, context, R.drawable.im_profile_s2_004_last_login_row, 96, lastLoginTop, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, StringDecoder.decodeString("").intern(), 152, lastLoginTop + 43, 214, 35, 36, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, lastLoginTime, lastLoginTop + 41, 36, 36);

            addSourceImage(root, context, R.drawable.im_profile_s2_004_last_login_row, 96, regionTop, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, StringDecoder.decodeString("").intern(), 152, regionTop + 43, 153, 35, 36, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, region, regionTop + 41, 38, 36);
        } else {
            addSourceImage(root, context, R.drawable.im_profile_s3_004_name_row, 97, 820, 932, 106, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, StringDecoder.decodeString("").intern(), 151, 841, 97, 46, 48, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, nickname, 841, 46, 48);

            addSourceImage(root, context, R.drawable.im_profile_s3_005_id_row, 97, 944, 932, 106, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, StringDecoder.decodeString("").intern(), 152, 977, 49, 36, 48, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, memberId, 975, 38, 48);

            addRemarkRow(context, R.drawable.im_profile_s3_003_remark_row, R.drawable.im_profile_s3_009_edit_icon,
                    96, 1089, 933, 124,
                    153, 1131, 103, 35,
                    784, 1130, 70, 35,
                    881, 1106, 70, 69);

            addSourceImage(root, context, R.drawable.im_profile_s3_006_last_login_row, 96, 1257, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, StringDecoder.decodeString("").intern(), 152, 1300, 90, 35, 36, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addAttributeZodiacLogo(context, 1257);

            if (showLevelRow) {
                addSourceImage(root, context, R.drawable.im_profile_s3_006_last_login_row, 96, 1425, 933, 124, ImageView.ScaleType.FIT_XY);
                addTextMapLabel(context, StringDecoder.decodeString("").intern(), 152, 1468, 90, 35, 36, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
                addDynamicInfoValue(context, userLevel, 1466, 36, 36);
            }

            // Here the rows move by 168 pixels when the level row is present, matching the shift
            // in buildActions.
            float lastLoginTop = showLevelRow ? 1593 : 1425;
            float regionTop = showLevelRow ? 1761 : 1593;

            addSourceImage(root, context, R.drawable.im_profile_s3_006_last_login_row, 96, lastLoginTop, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, StringDecoder.decodeString("").intern(), 152, lastLoginTop + 43, 214, 35, 36, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, lastLoginTime, lastLoginTop + 41, 36, 36);

            addSourceImage(root, context, R.drawable.im_profile_s3_006_last_login_row, 96, regionTop, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, StringDecoder.decodeString("").intern(), 152, regionTop + 43, 153, 35, 36, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, region, regionTop + 41, 38, 36);
        }
    }

    /**
     * Rows for the own profile; values are right-aligned to design x 951 (531 + 420) with at least
     * 420 pixels of room, and empty values fall back to fixed placeholders.
     */
    private void buildCurrentUserInfoRows(Context context) {
        addSourceImage(root, context, R.drawable.im_profile_s2_005_name_row, 97, 820, 932, 106, ImageView.ScaleType.FIT_XY);
        addTextMapLabel(context, StringDecoder.decodeString("").intern(), 167, 841, 97, 46, 48, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
        addRightAnchoredTextMapLabel(context, firstNonEmpty(nickname, StringDecoder.decodeString("").intern()), 531, 841, 420, 46, 48, 0xffffffff, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 420);

        addSourceImage(root, context, R.drawable.im_profile_s2_006_id_row, 97, 944, 932, 106, ImageView.ScaleType.FIT_XY);
        addTextMapLabel(context, StringDecoder.decodeString("").intern(), 168, 977, 49, 36, 48, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
        // The member id is shown through GatDisplayUid.label rather than raw.
        addRightAnchoredTextMapLabel(context, GatDisplayUid.label(memberId), 531, 975, 420, 38, 48, 0xffffffff, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 420);

        addSourceImage(root, context, R.drawable.im_profile_s2_007_attribute_row, 96, 1097, 933, 124, ImageView.ScaleType.FIT_XY);
        addTextMapLabel(context, StringDecoder.decodeString("").intern(), 153, 1135, 70, 35, 36, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
        addAttributeZodiacLogo(context, 1097);

        addSourceImage(root, context, R.drawable.im_profile_s2_004_last_login_row, 96, 1270, 933, 124, ImageView.ScaleType.FIT_XY);
        addTextMapLabel(context, StringDecoder.decodeString("").intern(), 152, 1313, 153, 35, 36, 0xffffffff, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
        addRightAnchoredTextMapLabel(context, firstNonEmpty(region, StringDecoder.decodeString("").intern()), 531, 1311, 420, 38, 36, 0xffffffff, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 420);
    }

    /**
     * Draws the remark row from its background, title, value, edit icon and a touch view; the
     * touch view covers the whole row and is added last, so a tap anywhere on the row opens the
     * editor.
     */
    private void addRemarkRow(Context context, int rowRes, int editRes,
                              float rowX, float rowY, float rowW, float rowH,
                              float titleX, float titleY, float titleW, float titleH,
                              float valueX, float valueY, float valueW, float valueH,
                              float editX, float editY, float editW, float editH) {
        addSourceImage(root, context, rowRes, rowX, rowY, rowW, rowH, ImageView.ScaleType.FIT_XY);
        // The remark row uses black text on its lighter background, unlike the white text of the
        // other rows.
        addTextMapLabel(context, StringDecoder.decodeString("").intern(), titleX, titleY, titleW, titleH, 36, 0xff000000, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
        // Right-anchored with a minimum width of 180: with valueX 785 and width 70 the right edge
        // is source(855) = 285 dp, the content width is max(23.3, 60) = 60, so the label spans 217
        // to 285 dp before scaling.
        addRightAnchoredTextMapLabel(context, remarkDisplayName(), valueX, valueY, valueW, valueH, 36, 0xff000000, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 180);
        addSourceImage(root, context, editRes, editX, editY, editW, editH, ImageView.ScaleType.FIT_CENTER);
        View editTouch = new View(context);
        editTouch.setClickable(true);
        editTouch.setOnClickListener(v -> showRemarkEditor(context));
        addSourceView(root, editTouch, rowX, rowY, rowW, rowH);
    }

    private String remarkDisplayName() {
        // An empty remark shows a fixed placeholder rather than a blank value.
        return TextUtils.isEmpty(remarkName) ? StringDecoder.decodeString("").intern() : remarkName;
    }

    private void addAttributeZodiacLogo(Context context, float rowTop) {
        // The zodiac icon sits at x 869, 21 pixels below the row top, 82 pixels square, where
        // other rows put their value text.
        addSourceImage(root, context, zodiacIconRes(attribute), 869, rowTop + 21, 82, 82, ImageView.ScaleType.FIT_CENTER);
    }

    private String groupActionLabel() {
        // Shared-card labels are chosen in priority order: loading, not loaded, request pending,
        // then chat or add depending on friendship, else a fixed unavailable text.
        if (fromSharedContactCard) {
            if (sharedProfileLoading) return StringDecoder.decodeString("").intern();
            if (!sharedProfileLoaded) return StringDecoder.decodeString("").intern();
            if (friendRequestPending) return StringDecoder.decodeString("").intern();
            return sharedCanChat || sharedCanAddFriend ? (isFriend ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()) : StringDecoder.decodeString("").intern();
        }
        // Outside a group the button always opens the chat; inside a group it waits for the
        // friendship flag before choosing between chat, pending and add.
        if (!fromGroup) {
            return StringDecoder.decodeString("").intern();
        }
        if (!friendshipLoaded) {
            return StringDecoder.decodeString("").intern();
        }
        return isFriend ? StringDecoder.decodeString("").intern() : friendRequestPending ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
    }

    private void showRemarkEditor(Context context) {
        // No editing in mock mode or on a shared card that has not loaded or is limited, matching
        // the guard in saveRemark.
        if (shouldUsePsdMock() || fromSharedContactCard && (!sharedProfileLoaded || sharedProfileLimited)) {
            return;
        }
        // The dialog needs a parent activity; without one the tap is ignored.
        if (getParentActivity() == null) {
            return;
        }
        // The field starts with the current remark fully selected so that typing replaces it.
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(remarkName);
        input.setSelectAllOnFocus(true);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        input.setTextColor(0xff000000);
        input.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        input.setIncludeFontPadding(false);
        input.setBackground(null);
        input.setPadding(0, dp(2), 0, dp(2));

        FrameLayout holder = new FrameLayout(context);
        holder.setMinimumHeight(dp(58));
        holder.setPadding(dp(12), 0, dp(12), 0);
        // The input is 46 dp high at the top of a holder at least 58 dp tall, leaving room for the
        // underline.
        holder.addView(input, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 46, Gravity.LEFT | Gravity.TOP));

        View line = new View(context);
        line.setBackgroundColor(0xff8a8a8a);
        holder.addView(line, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 1f, Gravity.BOTTOM | Gravity.LEFT, 0, 0, 0, 6));

        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setView(holder);
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        // A null text is turned into an empty string; saveRemark trims it, and an empty result
        // clears the remark.
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), (dialog, which) -> saveRemark(context, input.getText() == null ? "" : input.getText().toString()));
        // While this dialog is showing, isProfileEditing is true, so notifications and replies
        // queue their work until it is dismissed.
        showDialog(builder.create());
    }

    private void openAvatarUploadMenu(Context context) {
        // Only the own avatar can be changed; for others a toast explains and nothing else
        // happens.
        if (!isCurrentUserProfile()) {
            showToast(StringDecoder.decodeString("").intern());
            return;
        }
        if (shouldUsePsdMock()) {
            return;
        }
        // The updater is created before the picker so that the catch branch can fall back to its
        // gallery.
        ensureImageUpdater();
        try {
            Intent pickIntent = new Intent(StringDecoder.decodeString("").intern());
            pickIntent.setType(StringDecoder.decodeString("").intern());
            pickIntent.addCategory(StringDecoder.decodeString("").intern());
            // The picker result comes back through onActivityResultFragment, which hands it to the
            // image updater.
            startActivityForResult(Intent.createChooser(pickIntent, StringDecoder.decodeString("").intern()), 14);
        } catch (Exception e) {
            FileLog.e(e);
            // If the picker intent cannot be started, the updater's own gallery is used instead.
            imageUpdater.openGallery();
        }
    }

    private void ensureImageUpdater() {
        // One updater per fragment, created lazily; its delegate is this page, which receives
        // didUploadPhoto and didUploadFailed.
        if (imageUpdater != null) {
            return;
        }
        // Video avatars are disabled here, so the uploads handled below carry a photo.
        imageUpdater = new ImageUpdater(false, 0, false);
        imageUpdater.setCanSelectVideo(false);
        imageUpdater.parentFragment = this;
        imageUpdater.setDelegate(this);
    }

    /**
     * On success, updates the account user with the new photo sizes, moves the local crop files
     * into the cache, stores the user and config, notifies the app and rebuilds; any error or
     * unexpected reply type shows a modal instead.
     */
    private void handleAvatarUploadResult(TLObject response, TLRPC.TL_error error) {
        // Cleared first so isProfileEditing turns false and the refresh at the end can run.
        avatarUploadRequest = 0;
        String title = StringDecoder.decodeString("").intern();
        if (error == null && response instanceof TLRPC.TL_photos_photo) {
            TLRPC.User user = MessagesController.getInstance(currentAccount)
                    .getUser(UserConfig.getInstance(currentAccount).getClientUserId());
            // The user is taken from the messages cache and mirrored into UserConfig, or, failing
            // that, taken from UserConfig and put into the cache, so both sources agree before the
            // photo is written.
            if (user == null) {
                user = UserConfig.getInstance(currentAccount).getCurrentUser();
                if (user == null) {
                    showModal(title, StringDecoder.decodeString("").intern());
                    return;
                }
                MessagesController.getInstance(currentAccount).putUser(user, false);
            } else {
                UserConfig.getInstance(currentAccount).setCurrentUser(user);
            }
            TLRPC.TL_photos_photo photosPhoto = (TLRPC.TL_photos_photo) response;
            ArrayList<TLRPC.PhotoSize> sizes = photosPhoto.photo.sizes;
            // The small avatar uses the size closest to 150 and the large one the size closest to
            // 800; either may be missing, and its location is then left unset.
            TLRPC.PhotoSize smallSize = FileLoader.getClosestPhotoSizeWithSize(sizes, 150);
            TLRPC.PhotoSize bigSize = FileLoader.getClosestPhotoSizeWithSize(sizes, 800);
            user.photo = new TLRPC.TL_userProfilePhoto();
            user.photo.photo_id = photosPhoto.photo.id;
            user.flags |= 0x20;
            if (smallSize != null) {
                user.photo.photo_small = smallSize.location;
                user.photo.dc_id = smallSize.location.dc_id;
            }
            if (bigSize != null) {
                user.photo.photo_big = bigSize.location;
            }
            // The files are moved before the notification, so views redrawing for it find the new
            // image already in place.
            replaceAvatarCache(user, smallSize, bigSize);
            MessagesController.getInstance(currentAccount).getDialogPhotos(user.id).addPhotoAtStart(photosPhoto.photo);
            ArrayList<TLRPC.User> users = new ArrayList<>();
            users.add(user);
            // The user is written to storage and the config saved, so the new photo survives a
            // restart.
            MessagesStorage.getInstance(currentAccount).putUsersAndChats(users, null, false, true);
            UserConfig.getInstance(currentAccount).saveConfig(true);
            notifyAvatarChanged();
            showToast(StringDecoder.decodeString("").intern());
            if (root != null) {
                rebuild(root.getContext());
            }
            // Work deferred while the upload was running now gets its turn.
            refreshProfileIfIdle();
            return;
        }
        String fallback = StringDecoder.decodeString("").intern();
        showModal(title, GatUserMessage.forDisplay(
                error != null && !TextUtils.isEmpty(error.text) ? error.text : fallback, fallback));
    }

    private void replaceAvatarCache(TLRPC.User user, TLRPC.PhotoSize smallSize, TLRPC.PhotoSize bigSize) {
        // Each local file is renamed only if both the new size and the local location exist; the
        // small image's memory-cache entry is also re-keyed from the old location to the new one.
        if (smallSize != null && avatarSmall != null) {
            File destination = FileLoader.getInstance(currentAccount).getPathToAttach(smallSize, true);
            FileLoader.getInstance(currentAccount).getPathToAttach(avatarSmall, true).renameTo(destination);
            String separator = StringDecoder.decodeString("").intern();
            String suffix = StringDecoder.decodeString("").intern();
            String oldKey = avatarSmall.volume_id + separator + avatarSmall.local_id + suffix;
            String newKey = smallSize.location.volume_id + separator + smallSize.location.local_id + suffix;
            // Keys are built from volume id and local id joined by a fixed separator and suffix,
            // the same for the old and new entries.
            ImageLoader.getInstance().replaceImageInCache(oldKey, newKey, ImageLocation.getForUserOrChat(user, 1), false);
        }
        if (bigSize != null && avatarBig != null) {
            File destination = FileLoader.getInstance(currentAccount).getPathToAttach(bigSize, true);
            FileLoader.getInstance(currentAccount).getPathToAttach(avatarBig, true).renameTo(destination);
        }
        // Cleared in every case, so a later upload never reuses these locations.
        avatarSmall = null;
        avatarBig = null;
    }

    private void notifyAvatarChanged() {
        NotificationCenter.getInstance(currentAccount)
                .postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_AVATAR);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.mainUserInfoChanged);
    }

    private void addActionButton(Context context, int res, float x, float y, float w, float h, String label,
                                 int textColor, View.OnClickListener listener) {
        addSourceImage(root, context, res, x, y, w, h, ImageView.ScaleType.FIT_XY);
        // Label text is 20 dp before scaling, bold and centred over the button image; the touch
        // view on top receives the tap.
        TextView text = text(context, label, 20, textColor, true);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        addSourceView(root, text, x, y, w, h);

        View touch = new View(context);
        touch.setClickable(true);
        touch.setOnClickListener(listener);
        addSourceView(root, touch, x, y, w, h);
    }

    private void buildActions(Context context) {
        // The own profile gets no blacklist or chat buttons.
        if (!shouldUsePsdMock() && isCurrentUserProfile()) {
            return;
        }
        boolean showLevelRow = shouldShowLevelRow();
        if (mode == MODE_MANAGER_VIEW_MEMBER) {
            // Without the level row the rows end 184 pixels higher, so the buttons move up by that
            // amount.
            float shift = showLevelRow ? 0 : -184;
            addActionButton(context, R.drawable.im_profile_s1_010_blacklist_button, 120, 1964 + shift, 413, 153,
                    blacklisted ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(),
                    0xff000000, v -> setBlacklisted(context, !blacklisted));
            addActionButton(context, R.drawable.im_profile_s1_011_chat_button, 616, 1962 + shift, 407, 155,
                    groupActionLabel(), 0xffffffff, v -> openGroupAction(context));
        } else if (mode == MODE_MEMBER_VIEW_MEMBER) {
            // This mode's coordinates assume no level row, so the shift is added only when the row
            // is present.
            float shift = showLevelRow ? 176 : 0;
            addActionButton(context, R.drawable.im_profile_s2_011_blacklist_button, 129, 1848 + shift, 413, 153,
                    blacklisted ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(),
                    0xff0b0b0b, v -> setBlacklisted(context, !blacklisted));
            addActionButton(context, R.drawable.im_profile_s2_009_chat_button, 593, 1846 + shift, 407, 155,
                    groupActionLabel(), 0xffffffff, v -> openGroupAction(context));
        } else {
            // Member-view-manager has only the chat button, moved up 168 pixels when the level row
            // is absent.
            float shift = showLevelRow ? 0 : -168;
            addActionButton(context, R.drawable.im_profile_s3_008_chat_button, 366, 1962 + shift, 407, 155,
                    groupActionLabel(), 0xffffffff, v -> openGroupAction(context));
        }
    }

    /**
     * Decides between reloading, opening the chat, a toast, or a confirm dialog that sends a
     * friend request. Shared cards pass extra checks first and fall through to the dialog only
     * when adding is allowed.
     */
    private void openGroupAction(Context context) {
        if (fromSharedContactCard) {
            // Taps during a load or save are ignored.
            if (sharedProfileLoading || savingProfile) {
                return;
            }
            // An unloaded or failed shared card reloads instead of acting.
            if (!sharedProfileLoaded) {
                loadMemberProfile(context);
                return;
            }
            if (isCurrentUserProfile()) {
                return;
            }
            // A shared card opens the chat only for a friend whose reply allowed chatting.
            if (isFriend && sharedCanChat) {
                openChat(context);
                return;
            }
            if (friendRequestPending) {
                showToast(StringDecoder.decodeString("").intern());
                return;
            }
            // When adding is not allowed, the server message is shown, else a fixed text that
            // depends on friendship.
            if (!sharedCanAddFriend) {
                showToast(firstNonEmpty(sharedProfileMessage,
                        isFriend
                                ? StringDecoder.decodeString("").intern()
                                : StringDecoder.decodeString("").intern()));
                return;
            }
        }
        // Outside group and shared cards, or for an existing friend, the button goes straight to
        // the chat.
        if (!fromSharedContactCard && (!fromGroup || isFriend)) {
            openChat(context);
            return;
        }
        // Without a friendship flag the state is unknown, so the button reloads first.
        if (!friendshipLoaded) {
            loadMemberProfile(context);
            return;
        }
        if (friendRequestPending || savingProfile) {
            return;
        }
        // Confirmation dialog whose message puts the nickname between two fixed texts.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(StringDecoder.decodeString("").intern())
                .setMessage(StringDecoder.decodeString("").intern() + nickname + StringDecoder.decodeString("").intern())
                .setNegativeButton(StringDecoder.decodeString("").intern(), null);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), (dialog, which) -> {
            // The state is checked again on confirm, since reloads while the dialog was open may
            // have changed it.
            if (fromSharedContactCard && (!sharedProfileLoaded || sharedProfileLoading || savingProfile
                    || isCurrentUserProfile() || isFriend || friendRequestPending || !sharedCanAddFriend)) {
                return;
            }
            // Mock mode shows a toast and sends nothing.
            if (shouldUsePsdMock()) {
                showToast("");
                return;
            }
            JSONObject params = new JSONObject();
            try {
                params.put("", targetUserId);
                params.put("", StringDecoder.decodeString("").intern());
            } catch (Exception e) {
                return;
            }
            // Set before sending so that a second tap, or a remark or blacklist action, is refused
            // until the reply.
            savingProfile = true;
            sendSharedContactRequest("", params, (success, message, json) -> {
                savingProfile = false;
                String requestSentMessage = StringDecoder.decodeString("").intern();
                String requestFailedMessage = StringDecoder.decodeString("").intern();
                if (fromSharedContactCard) {
                    // A shared-card reply sets the pending flag only when
                    // sharedFriendRequestPending gives a definite answer; the card then reloads
                    // instead of rebuilding here.
                    Boolean pending = success ? sharedFriendRequestPending(json, targetUserId) : null;
                    String toast = requestFailedMessage;
                    // With a definite answer the toast uses the server message, falling back to
                    // sent or to another fixed text; a failure uses the failed text; a success
                    // without a definite answer keeps the failed text.
                    if (pending != null) {
                        friendRequestPending = pending;
                        toast = GatUserMessage.forDisplay(message,
                                pending ? requestSentMessage : StringDecoder.decodeString("").intern());
                    } else if (!success) {
                        toast = GatUserMessage.forDisplay(message, requestFailedMessage);
                    }
                    showToast(toast);
                    loadMemberProfile(context);
                    return;
                }
                // Outside shared cards, a successful request simply counts as pending.
                friendRequestPending = success;
                showToast(GatUserMessage.forDisplay(message, success ? requestSentMessage : requestFailedMessage));
                if (root != null) {
                    rebuild(context);
                }
                refreshProfileIfIdle();
            });
        });
        showDialog(builder.create());
    }

    /**
     * Centres a label on a design box. For cx 167, w 97, h 46 and font 48: centre x = (167 + 48.5)
     * / 3 ≈ 71.8 dp, width = 8 + 32.3 = 40.3, height = max(15.3 + 10, 16 + 10) = 26, so left ≈
     * 51.7 dp before the screen scale.
     */
    private TextView addTextMapLabel(Context context, String value, float cx, float cy, float w, float h, float fontSize,
                                     int color, int gravity, float minContentW) {
        float sourceCenterX = source(cx + w / 2f);
        float sourceCenterY = source(cy + h / 2f);
        float sourcePadX = 8f;
        // minContentW widens a label past its design box, so longer values fit before the
        // ellipsis.
        float contentW = Math.max(source(w), source(minContentW));
        float measureW = sourcePadX + contentW;
        // The height is padded 10 dp above the larger of box and font height so glyphs are not
        // clipped.
        float measureH = Math.max(source(h) + 10f, source(fontSize) + 10f);
        return addTextFrame(context, value, sourceCenterX - measureW / 2f, sourceCenterY - measureH / 2f,
                measureW, measureH, source(fontSize), color, gravity);
    }

    private TextView addRightAnchoredTextMapLabel(Context context, String value, float cx, float cy, float w, float h, float fontSize,
                                                  int color, int gravity, float minContentW) {
        // Same sizing as addTextMapLabel, but the label grows to the left from a fixed right edge
        // at cx + w.
        float sourceRightX = source(cx + w);
        float sourceCenterY = source(cy + h / 2f);
        float sourcePadX = 8f;
        float contentW = Math.max(source(w), source(minContentW));
        float measureW = sourcePadX + contentW;
        float measureH = Math.max(source(h) + 10f, source(fontSize) + 10f);
        return addTextFrame(context, value, sourceRightX - measureW, sourceCenterY - measureH / 2f,
                measureW, measureH, source(fontSize), color, gravity);
    }

    /**
     * Positions here are already in dp, so addView applies only the screen scale, not the division
     * by SOURCE_SCALE.
     */
    private TextView addTextFrame(Context context, String value, float left, float top, float w, float h, float fontSize,
                                  int color, int gravity) {
        TextView view = text(context, value, fontSize, color, true);
        view.setGravity(gravity);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        // addView takes width and height before left and top, unlike addSourceView.
        addView(root, view, w, h, left, top);
        return view;
    }

    /**
     * Badge height is 48 design pixels (16 dp before scaling); its width comes from the caller.
     */
    private void addPublicBadge(Context context, String value, float left, float top, float w,
                                int fillColor, int textColor, int strokeColor) {
        TextView badge = new TextView(context);
        badge.setText(value);
        badge.setTextColor(textColor);
        // The text size is rounded by scaledPx to whole dp after scaling.
        badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledPx(11));
        badge.setTypeface(AndroidUtilities.bold());
        badge.setGravity(Gravity.CENTER);
        badge.setIncludeFontPadding(false);
        badge.setSingleLine(true);
        badge.setEllipsize(TextUtils.TruncateAt.END);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(scaledPx(3.0f)));
        // A stroke colour of 0 means no border.
        if (strokeColor != 0) {
            drawable.setStroke(dp(1), strokeColor);
        }
        badge.setBackground(drawable);
        addSourceView(root, badge, left, top, w, 48);
    }

    private void addDynamicInfoValue(Context context, String value, float cy, float h, float fontSize) {
        // Every dynamic value on the other-user layouts shares one right edge at design x 951 and
        // a 420-pixel minimum width.
        addRightAnchoredTextMapLabel(context, value, 531, cy, 420, h, fontSize, 0xffffffff, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 420);
    }

    private TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // Sizes are multiplied by the screen factor but not rounded, unlike view dimensions.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledSize(size));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(AndroidUtilities.bold());
        return view;
    }

    private ImageView addSourceImage(FrameLayout parent, Context context, int res, float left, float top, float w, float h,
                                     ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, res, scaleType);
        addSourceView(parent, image, left, top, w, h);
        return image;
    }

    private ImageView cutImage(Context context, int res, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(res);
        image.setScaleType(scaleType);
        return image;
    }

    private void addSourceView(FrameLayout parent, View child, float left, float top, float w, float h) {
        // Converts design pixels to dp, and addView then applies the screen factor.
        addView(parent, child, source(w), source(h), source(left), source(top));
    }

    private void addView(FrameLayout parent, View child, float w, float h, float left, float top) {
        // Every view is placed from the parent's top-left corner with margins; nothing depends on
        // the order of siblings except drawing order.
        parent.addView(child, LayoutHelper.createFrame(scaledPx(w), scaledPx(h), Gravity.LEFT | Gravity.TOP,
                scaledPx(left), scaledPx(top), 0, 0));
    }

    private int zodiacIconRes(String value) {
        // Matches the attribute against fixed zodiac values in turn; anything unmatched, including
        // an empty value, gets the icon returned at the end.
        if (StringDecoder.decodeString("").intern().equals(value)) return R.drawable.im_settings_zodiac_ox;
        if (StringDecoder.decodeString("").intern().equals(value)) return R.drawable.im_settings_zodiac_tiger;
        if (StringDecoder.decodeString("").intern().equals(value)) return R.drawable.im_settings_zodiac_rabbit;
        if (StringDecoder.decodeString("").intern().equals(value)) return R.drawable.im_settings_zodiac_dragon;
        if (StringDecoder.decodeString("").intern().equals(value)) return R.drawable.im_settings_zodiac_snake;
        if (StringDecoder.decodeString("").intern().equals(value)) return R.drawable.im_settings_zodiac_horse;
        if (StringDecoder.decodeString("").intern().equals(value)) return R.drawable.im_settings_zodiac_goat;
        if (StringDecoder.decodeString("").intern().equals(value)) return R.drawable.im_settings_zodiac_monkey;
        if (StringDecoder.decodeString("").intern().equals(value)) return R.drawable.im_settings_zodiac_rooster;
        if (StringDecoder.decodeString("").intern().equals(value)) return R.drawable.im_settings_zodiac_dog;
        if (StringDecoder.decodeString("").intern().equals(value)) return R.drawable.im_settings_zodiac_pig;
        return R.drawable.im_settings_zodiac_rat;
    }

    private float source(float value) {
        // Design pixels to dp at 3 pixels per dp: 1125 becomes 375.
        return value / SOURCE_SCALE;
    }

    private float scaledSize(float value) {
        return value * scaleFactor;
    }

    private int scaledPx(float value) {
        // Negative values are only rounded, not scaled, so negative layout constants keep their
        // meaning.
        return value < 0 ? Math.round(value) : Math.round(value * scaleFactor);
    }

    private void updateScaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // A zero or unknown display width falls back to the design width, giving a factor of 1.
        if (width <= 0) {
            width = DESIGN_WIDTH_DP;
        }
        // On a 411-dp-wide screen the factor is 411 / 375 ≈ 1.096.
        scaleFactor = width / DESIGN_WIDTH_DP;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshProfileIfIdle();
        // Group and shared cards reload on every resume, so friendship and request state stay
        // current after visiting other screens.
        if ((fromGroup || fromSharedContactCard) && !shouldUsePsdMock() && root != null) {
            loadMemberProfile(root.getContext());
        }
        if (imageUpdater != null) {
            imageUpdater.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (imageUpdater != null) {
            imageUpdater.onPause();
        }
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (imageUpdater != null) {
            imageUpdater.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        if (imageUpdater != null) {
            imageUpdater.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDialogDismiss(Dialog dialog) {
        super.onDialogDismiss(dialog);
        // Posted rather than called directly, so the idle check runs after the dismissal has been
        // handled.
        AndroidUtilities.runOnUIThread(this::refreshProfileIfIdle);
    }

    @Override
    public boolean onFragmentCreate() {
        // Observers registered here are removed in onFragmentDestroy; didReceivedNotification also
        // ignores calls once the fragment is finished.
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().addObserver(this, NotificationCenter.mainUserInfoChanged);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().removeObserver(this, NotificationCenter.mainUserInfoChanged);
        if (profileRequestToken != 0) {
            // Pending requests are cancelled so their callbacks do not reach a destroyed page;
            // sendBizRaw callbacks also check isFinished.
            ConnectionsManager.getInstance(currentAccount).cancelRequest(profileRequestToken, true);
            profileRequestToken = 0;
        }
        if (avatarUploadRequest != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(avatarUploadRequest, true);
            avatarUploadRequest = 0;
        }
        if (imageUpdater != null) {
            imageUpdater.clear();
        }
        super.onFragmentDestroy();
    }

    @Override
    public void didStartUpload(boolean fromAvatarConstructor, boolean isVideo) {
    }

    @Override
    public void didUploadFailed() {
        // Upload failure only shows a toast; no state is changed.
        showToast(StringDecoder.decodeString("").intern());
    }

    @Override
    public void didUploadPhoto(TLRPC.InputFile photo, TLRPC.InputFile video, double videoStartTimestamp, String videoPath,
                               TLRPC.PhotoSize bigSize, TLRPC.PhotoSize smallSize, boolean isVideo, TLRPC.VideoSize emojiMarkup) {
        // The delegate may be called off the UI thread, so the body is posted to it.
        AndroidUtilities.runOnUIThread(() -> {
            if (photo == null && video == null && emojiMarkup == null) {
                // 仅本地裁剪完成：记下本地文件位置，待上传结果返回后替换缓存
                avatarSmall = smallSize != null ? smallSize.location : null;
                avatarBig = bigSize != null ? bigSize.location : null;
                showToast(StringDecoder.decodeString("").intern());
                return;
            }
            TLRPC.TL_photos_uploadProfilePhoto request = new TLRPC.TL_photos_uploadProfilePhoto();
            // Each optional part sets its own flag bit in the request, so only the parts present
            // are sent.
            if (photo != null) {
                request.file = photo;
                request.flags |= 1;
            }
            if (video != null) {
                request.video = video;
                request.flags |= 2;
                request.video_start_ts = videoStartTimestamp;
                request.flags |= 4;
            }
            if (emojiMarkup != null) {
                request.video_emoji_markup = emojiMarkup;
                request.flags |= 0x10;
            }
            // The token marks the upload as running; handleAvatarUploadResult clears it, also on
            // the UI thread.
            avatarUploadRequest = ConnectionsManager.getInstance(currentAccount).sendRequest(request,
                    (response, error) -> AndroidUtilities.runOnUIThread(() -> handleAvatarUploadResult(response, error)));
        });
    }

    @Override
    public void onUploadProgressChanged(float progress) {
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Notifications for other accounts, a finished page, a page without views or mock mode are
        // ignored.
        if (account != currentAccount || isFinished || root == null || shouldUsePsdMock()) {
            return;
        }
        boolean rebuild = false;
        boolean selfChanged = false;
        if (id == NotificationCenter.updateInterfaces) {
            // The mask is read from the first argument, and the update list from the second if
            // present.
            int mask = args.length > 0 && args[0] instanceof Integer ? (Integer) args[0] : 0;
            if (args.length > 1 && args[1] instanceof ArrayList) {
                for (Object update : (ArrayList<?>) args[1]) {
                    // A name update for the shown user is applied at once and bumps the revision,
                    // so older in-flight replies are not applied.
                    if (update instanceof TLRPC.TL_updateUserName && ((TLRPC.TL_updateUserName) update).user_id == targetUserId) {
                        TLRPC.TL_updateUserName userName = (TLRPC.TL_updateUserName) update;
                        nickname = ContactsController.formatName(userName.first_name, userName.last_name);
                        rebuild = true;
                        profileRevision++;
                    } else if (update instanceof TLRPC.TL_updateUser && ((TLRPC.TL_updateUser) update).user_id == targetUserId) {
                        // A general user update cannot be applied locally, so it requests a
                        // rebuild and a reload.
                        selfChanged = true;
                        profileRevision++;
                    } else if (update instanceof TLRPC.TL_updateUserPhoto && ((TLRPC.TL_updateUserPhoto) update).user_id == targetUserId) {
                        // A photo update only needs a rebuild, since the avatar view reads the
                        // user record.
                        rebuild = true;
                    }
                }
            } else if (isCurrentUserProfile() && (mask & MessagesController.UPDATE_MASK_AVATAR) != 0) {
                // Without an update list, an avatar mask on the own profile still forces a
                // rebuild.
                rebuild = true;
            }
        } else if (id == NotificationCenter.mainUserInfoChanged && isCurrentUserProfile()) {
            // For the own profile, cached settings and the account name are reapplied at once, and
            // the bumped revision voids older replies.
            rebuild = true;
            profileRevision++;
            applyCachedCurrentUserSettings();
            String name = userDisplayName(currentUser());
            if (!TextUtils.isEmpty(name)) {
                nickname = name;
            }
        }
        // Flags are merged, not replaced, so work queued while a dialog or save was active is kept
        // until refreshProfileIfIdle can run it.
        profileRebuildPending |= rebuild || selfChanged;
        profileRefreshPending |= selfChanged;
        refreshProfileIfIdle();
    }

    private void openChat(Context context) {
        // Same chat condition as openGroupAction, checked again for safety of entry from any
        // caller.
        if (fromSharedContactCard && (!sharedProfileLoaded || sharedProfileLoading || !isFriend || !sharedCanChat)) {
            return;
        }
        // QA pages never open a real chat.
        if (groupMemberQa) {
            showToast("");
            return;
        }
        // Without a real user id there is nothing to open, so an error modal is shown.
        if (targetUserId <= 0) {
            showModal("", StringDecoder.decodeString("").intern());
            return;
        }
        // When opened from an existing chat the page closes itself and, 16 ms later, lets the
        // delegate return to that chat, rather than opening a new one.
        if (returnToExistingChat) {
            finishFragment(false);
            if (profileDelegate != null) {
                AndroidUtilities.runOnUIThread(() -> profileDelegate.onReturnToExistingChat(targetUserId), 16);
            }
            return;
        }
        GatNativeChat.openPrivate(this, targetUserId, memberId, nickname, remarkName);
    }

    /**
     * The builder setters return this for chaining and are meant to be called before createView;
     * set the shared-card flag before setPrefetchedProfile, which reads it.
     */
    public GatPersonalInfoActivity setFromGroup(boolean fromGroup) {
        this.fromGroup = fromGroup;
        return this;
    }

    public GatPersonalInfoActivity setFromSharedContactCard(boolean fromSharedContactCard) {
        this.fromSharedContactCard = fromSharedContactCard;
        return this;
    }

    public GatPersonalInfoActivity setReturnToExistingChat(boolean returnToExistingChat) {
        this.returnToExistingChat = returnToExistingChat;
        return this;
    }

    public GatPersonalInfoActivity setInitialProfile(String memberId, String nickname, String remarkName) {
        // Only non-empty values override, so a partial initial profile keeps the other defaults.
        if (!TextUtils.isEmpty(memberId)) this.memberId = GatDisplayUid.value(memberId);
        if (!TextUtils.isEmpty(nickname)) this.nickname = nickname;
        if (!TextUtils.isEmpty(remarkName)) this.remarkName = remarkName;
        return this;
    }

    /**
     * Receives profile changes after loads and saves, and the request to return to an already open
     * chat.
     */
    public interface ProfileDelegate {
        void onProfileUpdated(long userId, String memberId, String nickname, String remarkName);
        void onReturnToExistingChat(long userId);
    }

    public GatPersonalInfoActivity setProfileDelegate(ProfileDelegate delegate) {
        this.profileDelegate = delegate;
        return this;
    }

    public GatPersonalInfoActivity setPrefetchedProfile(JSONObject profile) {
        // A prefetched object is kept only if it is for the target user and, on shared cards,
        // passes the full shared-contact check; otherwise it is dropped and createView loads from
        // the network.
        boolean matches = isProfileFor(profile, targetUserId)
                && (!fromSharedContactCard
                || isSharedContactProfile(profile, targetUserId, UserConfig.getInstance(currentAccount).getClientUserId()));
        profilePrefetched = matches;
        prefetchedProfile = matches ? profile : null;
        return this;
    }

    public GatPersonalInfoActivity setGroupMemberForQa(boolean isFriend) {
        // QA setup is refused outside debug builds; setting groupMemberQa also makes
        // shouldUsePsdMock true, so no network is used.
        if (!BuildVars.DEBUG_VERSION) {
            throw new IllegalStateException(StringDecoder.decodeString("").intern());
        }
        groupMemberQa = true;
        fromGroup = true;
        friendshipLoaded = true;
        this.isFriend = isFriend;
        nickname = StringDecoder.decodeString("").intern();
        memberId = StringDecoder.decodeString("").intern();
        attribute = StringDecoder.decodeString("").intern();
        region = StringDecoder.decodeString("").intern();
        return this;
    }

    /**
     * In debug builds a stored preference may force one of the three modes, and the mock flag
     * fills every field with fixed sample values.
     */
    private void applyDebugQaMode() {
        if (!BuildVars.DEBUG_VERSION) {
            return;
        }
        String mockMode = ApplicationLoader.applicationContext
                .getSharedPreferences(StringDecoder.decodeString("").intern(), Context.MODE_PRIVATE)
                .getString(StringDecoder.decodeString("").intern(), "");
        if (StringDecoder.decodeString("").intern().equals(mockMode)) {
            mode = MODE_MEMBER_VIEW_MEMBER;
        } else if (StringDecoder.decodeString("").intern().equals(mockMode)) {
            mode = MODE_MEMBER_VIEW_MANAGER;
        } else if (StringDecoder.decodeString("").intern().equals(mockMode)) {
            mode = MODE_MANAGER_VIEW_MEMBER;
        }
        canViewLevel = mode != MODE_MEMBER_VIEW_MEMBER;
        if (shouldUsePsdMock()) {
            nickname = StringDecoder.decodeString("").intern();
            memberId = StringDecoder.decodeString("").intern();
            remarkName = StringDecoder.decodeString("").intern();
            attribute = StringDecoder.decodeString("").intern();
            userLevel = mode == MODE_MEMBER_VIEW_MANAGER
                    ? StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern();
            lastLoginTime = StringDecoder.decodeString("").intern();
            region = StringDecoder.decodeString("").intern();
        }
    }

    private void loadCurrentUserSettings(Context context) {
        loadCurrentUserSettings(context, false);
    }

    /**
     * Loads the own account settings; replies from an older request or another account are
     * dropped, and replies overtaken by a local change or arriving during editing turn into a
     * deferred reload.
     */
    private void loadCurrentUserSettings(Context context, boolean silent) {
        final int generation = ++currentSettingsGeneration;
        final int revision = profileRevision;
        final long accountUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        sendBizRaw("", null, (success, message, json) -> {
            // The account check guards against an account switch while the request was in flight.
            if (generation != currentSettingsGeneration || accountUserId != UserConfig.getInstance(currentAccount).getClientUserId()) {
                return;
            }
            if (revision != profileRevision || isProfileEditing()) {
                profileRefreshPending = true;
                refreshProfileIfIdle();
                return;
            }
            // Only a successful reply with a body is applied; a failure shows a toast unless
            // silent, and the page is rebuilt either way.
            if (success && json != null) {
                currentUserSettingsLoaded = true;
                applyCurrentUserSettings(json);
            } else if (!success && !silent && !TextUtils.isEmpty(message)) {
                showToast(GatUserMessage.forDisplay(message,
                        StringDecoder.decodeString("").intern()));
            }
            if (root != null) {
                rebuild(context);
            }
        });
    }

    private void applyCurrentUserSettings(JSONObject json) {
        boolean isDefaultBundle = isDefaultAppSettingsBundle(json);
        String nextNickname = json.optString(StringDecoder.decodeString("").intern(), "");
        // The nickname is taken only if the reply is not the default bundle and the value is
        // non-empty and not a fixed placeholder.
        if (!isDefaultBundle && !TextUtils.isEmpty(nextNickname) && !StringDecoder.decodeString("").intern().equals(nextNickname)) {
            nickname = nextNickname;
        }
        String nextAttribute = json.optString(StringDecoder.decodeString("").intern(), "");
        if (!isDefaultBundle && !TextUtils.isEmpty(nextAttribute)) {
            attribute = nextAttribute;
        }
        String regionKey = StringDecoder.decodeString("").intern();
        String nextRegion = json.optString(regionKey, "");
        // The region is changed only when the key is present; a present but meaningless value
        // becomes a fixed placeholder.
        if (json.has(regionKey)) {
            region = !isMeaningfulOwnRegion(nextRegion) ? StringDecoder.decodeString("").intern() : nextRegion;
        }
        // Saved for applyCachedCurrentUserSettings, which uses it at the next createView before
        // the network answers.
        GatProfileSettingsCache.save(currentAccount, nickname, attribute, region);
    }

    /**
     * A null reply or one whose four fields all equal fixed default values counts as the default
     * bundle and is ignored for nickname and attribute.
     */
    private boolean isDefaultAppSettingsBundle(JSONObject json) {
        if (json == null) return true;
        return StringDecoder.decodeString("").intern().equals(json.optString(StringDecoder.decodeString("").intern(), ""))
                && StringDecoder.decodeString("").intern().equals(json.optString(StringDecoder.decodeString("").intern(), ""))
                && StringDecoder.decodeString("").intern().equals(json.optString(StringDecoder.decodeString("").intern(), ""))
                && StringDecoder.decodeString("").intern().equals(json.optString(StringDecoder.decodeString("").intern(), ""));
    }

    /**
     * False for empty values and for three fixed placeholder values.
     */
    private boolean isMeaningfulOwnAttribute(String value) {
        return !TextUtils.isEmpty(value)
                && !StringDecoder.decodeString("").intern().equals(value)
                && !StringDecoder.decodeString("").intern().equals(value)
                && !StringDecoder.decodeString("").intern().equals(value);
    }

    private boolean isMeaningfulOwnRegion(String value) {
        return !TextUtils.isEmpty(value)
                && !StringDecoder.decodeString("").intern().equals(value)
                && !StringDecoder.decodeString("").intern().equals(value);
    }

    /**
     * False for empty values, two fixed values and anything starting with a fixed prefix.
     */
    private boolean isMeaningfulServerProfileValue(String value) {
        return !TextUtils.isEmpty(value)
                && !StringDecoder.decodeString("").intern().equals(value)
                && !StringDecoder.decodeString("").intern().equals(value)
                && !value.startsWith(StringDecoder.decodeString("").intern());
    }

    /**
     * False when no account is logged in, since its id is then not positive.
     */
    private boolean isCurrentUserProfile() {
        long selfUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        return selfUserId > 0 && targetUserId == selfUserId;
    }

    /**
     * A meaningful cached nickname also marks settings as loaded, so a later account snapshot does
     * not overwrite it with the account name.
     */
    private void applyCachedCurrentUserSettings() {
        GatProfileSettingsCache.Snapshot cached = GatProfileSettingsCache.load(currentAccount);
        if (cached == null) {
            return;
        }
        if (isMeaningfulServerProfileValue(cached.nickname)) {
            currentUserSettingsLoaded = true;
            nickname = cached.nickname;
        }
        if (!TextUtils.isEmpty(cached.zodiac)) {
            attribute = cached.zodiac;
        }
        if (!TextUtils.isEmpty(cached.region)) {
            region = cached.region;
        }
    }

    /**
     * Takes the account user's id, name and member id; the name applies only until server settings
     * have loaded, and attribute and region fall back to placeholders when not meaningful.
     */
    private void applyCurrentUserProfileSnapshot() {
        TLRPC.User user = currentUser();
        if (user == null) {
            return;
        }
        targetUserId = user.id;
        String displayName = userDisplayName(user);
        if (!currentUserSettingsLoaded && !TextUtils.isEmpty(displayName)) {
            nickname = displayName;
        }
        // The member id is replaced when empty, equal to the raw user id, or a fixed placeholder.
        if (TextUtils.isEmpty(memberId) || TextUtils.equals(memberId, String.valueOf(targetUserId))
                || TextUtils.equals(memberId, StringDecoder.decodeString("").intern())) {
            memberId = userDisplayId(user);
        }
        if (!isMeaningfulOwnAttribute(attribute)) {
            attribute = StringDecoder.decodeString("").intern();
        }
        if (!isMeaningfulOwnRegion(region)) {
            region = StringDecoder.decodeString("").intern();
        }
    }

    private void loadMemberProfile(Context context) {
        loadMemberProfile(context, false);
    }

    /**
     * Requests the target's profile; a shared card first resets its state and rebuilds to show the
     * loading message. Replies are checked for generation, user, account and revision before being
     * applied.
     */
    private void loadMemberProfile(Context context, boolean silent) {
        if (fromSharedContactCard) {
            // Only one shared-card load at a time; further calls during a load return at once.
            if (sharedProfileLoading) {
                return;
            }
            sharedProfileLoading = true;
            sharedProfileLoaded = false;
            sharedCanAddFriend = false;
            sharedCanChat = false;
            sharedProfileMessage = "";
            friendshipLoaded = false;
            if (root != null) {
                rebuild(context);
            }
        }
        // Values captured now are compared in the callback to spot stale replies.
        final int generation = ++memberProfileGeneration;
        final int revision = profileRevision;
        final long userId = targetUserId;
        final long accountUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder.decodeString("").intern(), userId);
            // Shared cards add a boolean flag to the request parameters.
            if (fromSharedContactCard) {
                params.put(StringDecoder.decodeString("").intern(), true);
            }
        } catch (Exception ignored) {
        }
        sendSharedContactRequest("", params, (success, message, json) -> {
            // A newer request, a changed target or an account switch makes this reply stale.
            if (generation != memberProfileGeneration || userId != targetUserId
                    || accountUserId != UserConfig.getInstance(currentAccount).getClientUserId()) {
                return;
            }
            if (fromSharedContactCard) {
                // Loading is cleared before the revision check, so a deferred reload is not
                // blocked by the guard at the top.
                sharedProfileLoading = false;
            }
            // Replies overtaken by a local change, or arriving during editing, are dropped in
            // favour of a later silent reload.
            if (revision != profileRevision || isProfileEditing()) {
                profileRefreshPending = true;
                refreshProfileIfIdle();
                return;
            }
            // A reply is applied only if it names the requested user and, on shared cards, passes
            // the full structure check.
            if (success && isProfileFor(json, userId)
                    && (!fromSharedContactCard || isSharedContactProfile(json, userId, accountUserId))) {
                applyProfile(json);
                notifyProfileUpdated();
            } else {
                // A failed shared-card load keeps the server message, or a fixed text when the
                // call succeeded or had none, and rebuilds to show it.
                if (fromSharedContactCard) {
                    sharedProfileLoaded = false;
                    sharedProfileMessage = success || TextUtils.isEmpty(message)
                            ? StringDecoder.decodeString("").intern()
                            : message;
                    if (root != null) {
                        rebuild(context);
                    }
                    return;
                }
                String title = StringDecoder.decodeString("").intern();
                // Other pages show a modal unless silent: a fixed text for a reply about another
                // user, or the server message on failure.
                if (success && !silent) {
                    showModal(title, StringDecoder.decodeString("").intern());
                } else if (!success && !silent && !TextUtils.isEmpty(message)) {
                    showModal(title, GatUserMessage.forDisplay(message,
                            StringDecoder.decodeString("").intern()));
                }
            }
            if (root != null) {
                rebuild(context);
            }
        });
    }

    /**
     * Copies a validated profile reply into the fields; shared cards are checked first and stop
     * here if the relation is limited.
     */
    private void applyProfile(JSONObject data) {
        if (!isProfileFor(data, targetUserId)) {
            return;
        }
        if (fromSharedContactCard && !applySharedContactProfile(data)) {
            return;
        }
        if (fromSharedContactCard && sharedProfileLimited) {
            return;
        }
        String friendKey = StringDecoder.decodeString("").intern();
        // The friendship flag is taken only when present, so a reply without it keeps the earlier
        // state.
        if (data.has(friendKey)) {
            friendshipLoaded = true;
            isFriend = data.optBoolean(friendKey);
        }
        boolean selfProfile = isCurrentUserProfile();
        // For the own profile, names and ids come from the account snapshot rather than the
        // server's public name.
        if (selfProfile) {
            applyCurrentUserProfileSnapshot();
        }
        Object name = data.opt(StringDecoder.decodeString("").intern());
        if (!selfProfile && name instanceof String && !((String) name).trim().isEmpty()) {
            nickname = ((String) name).trim();
        }
        // The member id is built by GatDisplayUid.value from two reply fields.
        memberId = GatDisplayUid.value(data.optString(StringDecoder.decodeString("").intern()), data.optString(StringDecoder.decodeString("").intern()));
        String remarkKey = StringDecoder.decodeString("").intern();
        if (data.has(remarkKey)) {
            remarkName = data.optString(remarkKey, "");
        }
        String attributeKey = StringDecoder.decodeString("").intern();
        String nextAttribute = safeString(data, attributeKey, "");
        // Another user's attribute changes only to a meaningful value; the own attribute is
        // managed by the settings path.
        if (!selfProfile && isMeaningfulOwnAttribute(nextAttribute)) attribute = safeString(data, attributeKey, attribute);
        lastLoginTime = safeString(data, StringDecoder.decodeString("").intern(), lastLoginTime);
        String regionKey = StringDecoder.decodeString("").intern();
        String nextRegion = safeString(data, regionKey, "");
        if (!selfProfile && data.has(regionKey)) {
            region = !isMeaningfulOwnRegion(nextRegion) ? StringDecoder.decodeString("").intern() : nextRegion;
        }
        String blacklistKey = StringDecoder.decodeString("").intern();
        // A missing blacklist key keeps the current value; the local blocked list is updated only
        // when the key is present and the user is someone else.
        blacklisted = data.optBoolean(blacklistKey, blacklisted);
        if (!selfProfile && data.has(blacklistKey)) {
            GatBlockedUsers.setBlocked(currentAccount, targetUserId, blacklisted);
        }
        // applyViewMode may change the layout mode, but canViewLevel is set again just below.
        applyViewMode(data.optString(StringDecoder.decodeString("").intern(), ""));
        String adminKey = StringDecoder.decodeString("").intern();
        // Level rights end up true only for the own profile with the admin flag set to true,
        // whatever the mode.
        canViewLevel = selfProfile && Boolean.TRUE.equals(data.opt(adminKey));
        String levelKey = StringDecoder.decodeString("").intern();
        userLevel = canViewLevel ? safeString(data, levelKey, userLevel) : "";
        Object vipFlag = data.opt(StringDecoder.decodeString("").intern());
        Object vipValue = data.opt(StringDecoder.decodeString("").intern());
        // The VIP value is read as a string; for admins without one, the level string stands in.
        String publicVipValue = vipValue instanceof String ? (String) vipValue : "";
        if (!(vipValue instanceof String) && Boolean.TRUE.equals(data.opt(adminKey)) && data.opt(levelKey) instanceof String) {
            publicVipValue = (String) data.opt(levelKey);
        }
        String publicVipLevel = GatMineActivity.normalizedVipLevel(publicVipValue);
        // VIP state counts as known if the flag is a boolean, or the value is non-empty and
        // normalizes to a non-empty level.
        publicVipKnown = vipFlag instanceof Boolean || !publicVipValue.trim().isEmpty() && !publicVipLevel.isEmpty();
        identityBadge = GatIdentityBadge.fromJson(data);
        if (canViewLevel) {
            // With level rights the level shown is the badge name built from the same reply.
            userLevel = identityBadge.name;
        }
    }

    /**
     * Rejects replies that fail isSharedContactProfile, resetting the card to a failed state with
     * a fixed message; otherwise derives friendship, chat, add and message state from the reply.
     */
    private boolean applySharedContactProfile(JSONObject data) {
        long accountUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (!isSharedContactProfile(data, targetUserId, accountUserId)) {
            sharedCanAddFriend = false;
            sharedCanChat = false;
            friendshipLoaded = false;
            sharedProfileLoaded = false;
            sharedProfileMessage = StringDecoder.decodeString("").intern();
            return false;
        }
        sharedProfileLoaded = true;
        String relation = data.optString(StringDecoder.decodeString("").intern());
        sharedProfileLimited = StringDecoder.decodeString("").intern().equals(relation);
        friendshipLoaded = true;
        isFriend = data.optBoolean(StringDecoder.decodeString("").intern());
        // A limited reply states the pending flag directly; otherwise a pending request survives
        // only while not yet a friend.
        friendRequestPending = sharedProfileLimited ? data.optBoolean(StringDecoder.decodeString("").intern()) : friendRequestPending && !isFriend;
        // Chat needs friendship and a chat flag, plus, for full replies, a second flag being
        // false.
        sharedCanChat = isFriend && data.optBoolean(StringDecoder.decodeString("").intern())
                && (sharedProfileLimited || !data.optBoolean(StringDecoder.decodeString("").intern()));
        // Adding needs a non-self, non-friend target with nothing pending, plus an add flag from
        // the reply, read differently for limited and full replies.
        sharedCanAddFriend = !isCurrentUserProfile() && !isFriend && !friendRequestPending
                && (sharedProfileLimited ? data.optBoolean(StringDecoder.decodeString("").intern())
                : data.optBoolean(StringDecoder.decodeString("").intern())
                && !data.optBoolean(StringDecoder.decodeString("").intern()));
        sharedProfileMessage = sharedProfileLimited
                ? data.optString(StringDecoder.decodeString("").intern())
                : data.optBoolean(StringDecoder.decodeString("").intern())
                ? StringDecoder.decodeString("").intern()
                : "";
        // A limited reply keeps only the trimmed name and clears everything else, including the
        // prefetched object and the avatar locations.
        if (sharedProfileLimited) {
            nickname = data.optString(StringDecoder.decodeString("").intern()).trim();
            memberId = "";
            attribute = "";
            region = "";
            lastLoginTime = "";
            userLevel = "";
            remarkName = "";
            blacklisted = false;
            publicVipKnown = false;
            canViewLevel = false;
            identityBadge = GatIdentityBadge.user();
            avatarSmall = null;
            avatarBig = null;
            prefetchedProfile = null;
        }
        return true;
    }

    /**
     * Accepts an id given as Integer or Long, or as a string that matches a fixed pattern and
     * parses as a long; any other type, or a non-positive target, gives false.
     */
    static boolean isProfileFor(JSONObject data, long userId) {
        if (data == null || userId <= 0) {
            return false;
        }
        Object idValue = data.opt(StringDecoder.decodeString("").intern());
        if (idValue instanceof Integer || idValue instanceof Long) {
            return ((Number) idValue).longValue() == userId;
        }
        if (idValue instanceof String && ((String) idValue).matches(StringDecoder.decodeString("").intern())) {
            try {
                return Long.parseLong((String) idValue) == userId;
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Strict check of a shared-card reply: the name must be a non-empty string, two flags must be
     * booleans, and the relation must be absent or one of two fixed values, with further rules per
     * relation.
     */
    static boolean isSharedContactProfile(JSONObject data, long userId, long accountUserId) {
        if (!isProfileFor(data, userId) || accountUserId <= 0) {
            return false;
        }
        String nameKey = StringDecoder.decodeString("").intern();
        if (!(data.opt(nameKey) instanceof String) || data.optString(nameKey).trim().isEmpty()) {
            return false;
        }
        String friendKey = StringDecoder.decodeString("").intern();
        String blockKey = StringDecoder.decodeString("").intern();
        if (!(data.opt(friendKey) instanceof Boolean) || !(data.opt(blockKey) instanceof Boolean)) {
            return false;
        }
        String relationKey = StringDecoder.decodeString("").intern();
        Object relation = data.opt(relationKey);
        String emptyRelation = StringDecoder.decodeString("").intern();
        if (relation != null
                && !StringDecoder.decodeString("").intern().equals(relation)
                && !emptyRelation.equals(relation)) {
            return false;
        }
        boolean self = userId == accountUserId;
        boolean friend = data.optBoolean(friendKey);
        boolean selfBlocked = data.optBoolean(blockKey);
        // The user's own card is refused when it reports being blocked.
        if (self && selfBlocked) {
            return false;
        }
        // For this relation three more typed fields are required, and the flags must agree: for
        // example friend = true with the privacy flag true fails the second condition and the
        // reply is refused.
        if (emptyRelation.equals(relation)) {
            String privacyKey = StringDecoder.decodeString("").intern();
            String viewKey = StringDecoder.decodeString("").intern();
            String remarkKey = StringDecoder.decodeString("").intern();
            if (!(data.opt(privacyKey) instanceof Boolean)
                    || !(data.opt(viewKey) instanceof Boolean)
                    || !(data.opt(remarkKey) instanceof String)) {
                return false;
            }
            boolean privacyFlag = data.optBoolean(privacyKey);
            boolean viewFlag = data.optBoolean(viewKey);
            return (!selfBlocked || friend)
                    && (!privacyFlag || !friend && !self)
                    && (!viewFlag || !friend && !privacyFlag && !self)
                    && (selfBlocked
                    || viewFlag
                    || privacyFlag
                    || self
                    || !data.optString(remarkKey).trim().isEmpty());
        }
        // For the other relations a boolean field must exist and the gender must be one of three
        // fixed values.
        String gender = data.optString(StringDecoder.decodeString("").intern());
        return data.opt(StringDecoder.decodeString("").intern()) instanceof Boolean
                && (StringDecoder.decodeString("").intern().equals(gender)
                || StringDecoder.decodeString("").intern().equals(gender)
                || StringDecoder.decodeString("").intern().equals(gender));
    }

    /**
     * Outside shared cards this is plain sendBizRaw; for shared cards the callback runs at most
     * once, either with the reply or with a fixed failure message after 30 seconds, and only if
     * the page is alive and the account unchanged.
     */
    private void sendSharedContactRequest(String action, JSONObject params, BizRawCallback callback) {
        if (!fromSharedContactCard) {
            sendBizRaw(action, params, callback);
            return;
        }
        // One-element arrays let both lambdas share and change the state.
        final boolean[] finished = new boolean[1];
        final int[] request = new int[1];
        final long accountUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        final Runnable[] timeout = new Runnable[1];
        // 共享名片请求超时后取消请求并以失败回调，结果只回调一次
        timeout[0] = () -> {
            if (finished[0]) {
                return;
            }
            finished[0] = true;
            if (request[0] != 0) {
                // On timeout the request is cancelled, so a late reply cannot arrive after the
                // failure callback.
                ConnectionsManager.getInstance(currentAccount).cancelRequest(request[0], true);
            }
            if (!isFinished && accountUserId == UserConfig.getInstance(currentAccount).getClientUserId()) {
                callback.onResult(false,
                        StringDecoder.decodeString("").intern().equals(action)
                                ? StringDecoder.decodeString("").intern()
                                : StringDecoder.decodeString("").intern(), null);
            }
        };
        request[0] = sendBizRaw(action, params, (success, message, json) -> {
            if (finished[0]) {
                return;
            }
            finished[0] = true;
            // A reply in time removes the pending timeout.
            AndroidUtilities.cancelRunOnUIThread(timeout[0]);
            if (!isFinished && accountUserId == UserConfig.getInstance(currentAccount).getClientUserId()) {
                callback.onResult(success, message, json);
            }
        });
        // sendBizRaw may call back synchronously on an exception, which already sets finished, and
        // then no timeout is scheduled.
        if (!finished[0]) {
            AndroidUtilities.runOnUIThread(timeout[0], 30_000L);
        }
    }

    /**
     * Reads a nested friend object and returns its pending flag only when that is the opposite of
     * its friendship flag; both true or both false, a missing object, another user or non-boolean
     * flags give null.
     */
    static Boolean sharedFriendRequestPending(JSONObject data, long userId) {
        JSONObject friend = data == null ? null
                : data.optJSONObject(StringDecoder.decodeString("").intern());
        if (!isProfileFor(friend, userId)
                || !(friend.opt(StringDecoder.decodeString("").intern()) instanceof Boolean)
                || !(friend.opt(StringDecoder.decodeString("").intern()) instanceof Boolean)) {
            return null;
        }
        boolean isFriend = friend.optBoolean(StringDecoder.decodeString("").intern());
        boolean pending = friend.optBoolean(StringDecoder.decodeString("").intern());
        return isFriend != pending ? pending : null;
    }

    private void notifyProfileUpdated() {
        if (profileDelegate != null) {
            profileDelegate.onProfileUpdated(targetUserId, memberId, nickname, remarkName);
        }
    }

    /**
     * Saves the trimmed remark; an empty value clears it. The same guards as showRemarkEditor
     * apply, and a save already running blocks a second one.
     */
    private void saveRemark(Context context, String value) {
        if (shouldUsePsdMock() || fromSharedContactCard && (!sharedProfileLoaded || sharedProfileLimited)) {
            return;
        }
        if (savingProfile) {
            return;
        }
        final String requestedRemark = value == null ? "" : value.trim();
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder.decodeString("").intern(), targetUserId);
            params.put(StringDecoder.decodeString("").intern(), requestedRemark);
        } catch (Exception e) {
            showModal("", "");
            return;
        }
        final int revision = profileRevision;
        savingProfile = true;
        sendBizRaw("", params, (success, message, json) -> {
            savingProfile = false;
            if (success) {
                // The server's reply is applied only if no local change came in meanwhile;
                // otherwise the requested remark is kept and a reload is queued.
                if (json != null && revision == profileRevision) {
                    applyProfile(json);
                } else {
                    remarkName = requestedRemark;
                    profileRefreshPending |= revision != profileRevision;
                }
                notifyProfileUpdated();
            }
            // Clearing the remark always reports with a fixed message, replacing the server's.
            if (success && TextUtils.isEmpty(requestedRemark)) {
                message = StringDecoder.decodeString("").intern();
            }
            if (!TextUtils.isEmpty(message)) {
                String clearMessage = StringDecoder.decodeString("").intern();
                showModal(StringDecoder.decodeString("").intern(),
                        GatUserMessage.forDisplay(message, success ? clearMessage
                                : StringDecoder.decodeString("").intern()));
            }
            if (root != null) {
                rebuild(context);
            }
            refreshProfileIfIdle();
        });
    }

    private void setBlacklisted(Context context, boolean value) {
        if (fromSharedContactCard && (!sharedProfileLoaded || sharedProfileLimited)) {
            return;
        }
        // Mock mode only flips the local flag and redraws.
        if (shouldUsePsdMock()) {
            blacklisted = value;
            rebuild(context);
            return;
        }
        if (savingProfile) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder.decodeString("").intern(), targetUserId);
            params.put(StringDecoder.decodeString("").intern(), value);
        } catch (Exception e) {
            showModal("", "");
            return;
        }
        final int revision = profileRevision;
        savingProfile = true;
        sendBizRaw("", params, (success, message, json) -> {
            savingProfile = false;
            // A success without a reply body changes nothing locally.
            if (success && json != null) {
                // If the profile changed meanwhile, the requested value is kept and a reload is
                // queued instead of applying the older reply.
                if (revision == profileRevision) {
                    applyProfile(json);
                } else {
                    blacklisted = value;
                    profileRefreshPending = true;
                }
                notifyProfileUpdated();
            }
            if (!TextUtils.isEmpty(message)) {
                String fallback = success && json != null
                        ? StringDecoder.decodeString("").intern()
                        : StringDecoder.decodeString("").intern();
                showModal(StringDecoder.decodeString("").intern(), GatUserMessage.forDisplay(message, fallback));
            }
            if (root != null) {
                rebuild(context);
            }
            refreshProfileIfIdle();
        });
    }

    /**
     * Sends the parameters, with an action field added, as UTF-8 JSON bytes in a raw request, and
     * calls back on the UI thread with the reply's boolean success field, its message and the
     * parsed object. It returns the request token, or 0 after calling back with failure at once if
     * building the request throws.
     */
    private int sendBizRaw(String action, JSONObject params, BizRawCallback callback) {
        String logPrefix = StringDecoder.decodeString("").intern();
        try {
            if (params == null) {
                params = new JSONObject();
            }
            params.put(StringDecoder.decodeString("").intern(), action);
            if (BuildVars.DEBUG_VERSION) {
                FileLog.d(logPrefix + action
                        + StringDecoder.decodeString("").intern()
                        + UserConfig.selectedAccount
                        + StringDecoder.decodeString("").intern()
                        + UserConfig.getInstance(UserConfig.selectedAccount).isClientActivated()
                        + StringDecoder.decodeString("").intern()
                        + UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId()
                        + StringDecoder.decodeString("").intern() + params);
            }
            TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
            request.biz_data = new TLRPC.TL_bizDataRaw();
            request.biz_data.data = params.toString().getBytes(StandardCharsets.UTF_8);
            // Callbacks are dropped once the page has finished, so a reply never reaches a
            // destroyed page.
            profileRequestToken = ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                String responseLogPrefix = StringDecoder.decodeString("").intern();
                if (isFinished) return;
                if (error != null) {
                    if (BuildVars.DEBUG_VERSION) {
                        FileLog.d(StringDecoder.decodeString("").intern() + action
                                + StringDecoder.decodeString("").intern()
                                + error.text);
                    }
                    // Network errors report their own text, or a fixed fallback if empty, with no
                    // body.
                    callback.onResult(false,
                            TextUtils.isEmpty(error.text) ? StringDecoder.decodeString("").intern() : error.text, null);
                    return;
                }
                if (!(response instanceof TLRPC.TL_bizDataRaw)) {
                    if (BuildVars.DEBUG_VERSION) {
                        FileLog.d(StringDecoder.decodeString("").intern() + action
                                + StringDecoder.decodeString("").intern()
                                + (response == null ? StringDecoder.decodeString("").intern() : response.getClass().getName()));
                    }
                    callback.onResult(false, StringDecoder.decodeString("").intern(), null);
                    return;
                }
                try {
                    TLRPC.TL_bizDataRaw raw = (TLRPC.TL_bizDataRaw) response;
                    // Missing data becomes an empty array; its empty string fails to parse as
                    // JSON, and the catch reports a failure.
                    byte[] data = raw.data != null ? raw.data : new byte[0];
                    JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    if (BuildVars.DEBUG_VERSION) {
                        FileLog.d(responseLogPrefix + action
                                + StringDecoder.decodeString("").intern()
                                + json);
                    }
                    callback.onResult(json.optBoolean(StringDecoder.decodeString("").intern()),
                            json.optString(StringDecoder.decodeString("").intern(), ""), json);
                } catch (Exception e) {
                    FileLog.e(e);
                    callback.onResult(false, StringDecoder.decodeString("").intern(), null);
                }
            }), ConnectionsManager.RequestFlagFailOnServerErrors);
            return profileRequestToken;
        } catch (Exception e) {
            FileLog.e(e);
            callback.onResult(false, "", null);
            return 0;
        }
    }

    /**
     * Sets the mode from a fixed server value; an unknown value keeps the current mode.
     */
    private void applyViewMode(String value) {
        if (StringDecoder.decodeString("").intern().equals(value)) {
            mode = MODE_MANAGER_VIEW_MEMBER;
        } else if (StringDecoder.decodeString("").intern().equals(value)) {
            mode = MODE_MEMBER_VIEW_MANAGER;
        } else if (StringDecoder.decodeString("").intern().equals(value)) {
            mode = MODE_MEMBER_VIEW_MEMBER;
        }
        canViewLevel = mode != MODE_MEMBER_VIEW_MEMBER;
    }

    private String safeString(JSONObject data, String key, String fallback) {
        // An empty value is treated like a missing key and gives the fallback.
        String value = data.optString(key, fallback);
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Same cache-then-UserConfig lookup as resolveProfileUser, but with no placeholder: it may
     * return null.
     */
    private TLRPC.User currentUser() {
        long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(clientUserId);
        if (user == null) {
            user = UserConfig.getInstance(currentAccount).getCurrentUser();
            if (user != null) {
                MessagesController.getInstance(currentAccount).putUser(user, false);
            }
        }
        return user;
    }

    private String userDisplayId(TLRPC.User user) {
        if (user == null) {
            return memberId;
        }
        // The id shown comes from the stored member id, not from the user record.
        return GatDisplayUid.value(memberId);
    }

    private String userDisplayName(TLRPC.User user) {
        if (user == null) {
            return "";
        }
        // Falls back from the joined name to username, phone, and finally a fixed prefix followed
        // by the numeric id.
        return firstNonEmpty(joinName(user.first_name, user.last_name), user.username, user.phone,
                user.id > 0 ? StringDecoder.decodeString("").intern() + user.id : "");
    }

    private String joinName(String first, String last) {
        String trimmedFirst = first == null ? "" : first.trim();
        String trimmedLast = last == null ? "" : last.trim();
        // Both parts and the joined result are trimmed.
        return (trimmedFirst + StringDecoder.decodeString("").intern() + trimmedLast).trim();
    }

    /**
     * Returns the first non-empty argument; a null array or all-empty arguments give an empty
     * string.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Editing means a save in flight, an avatar upload in flight or a visible dialog; during any
     * of these, refreshes wait.
     */
    private boolean isProfileEditing() {
        return savingProfile
                || avatarUploadRequest != 0
                || visibleDialog != null && visibleDialog.isShowing();
    }

    /**
     * Runs queued work once idle: the rebuild and delegate update first, then silent reloads of
     * the profile and, for the own account, the settings.
     */
    private void refreshProfileIfIdle() {
        if (isFinished || root == null || isProfileEditing() || shouldUsePsdMock()) {
            return;
        }
        if (profileRebuildPending) {
            profileRebuildPending = false;
            rebuild(root.getContext());
            notifyProfileUpdated();
        }
        if (profileRefreshPending) {
            profileRefreshPending = false;
            loadMemberProfile(root.getContext(), true);
            if (isCurrentUserProfile()) {
                loadCurrentUserSettings(root.getContext(), true);
            }
        }
    }

    private boolean shouldShowLevelRow() {
        // The level row is only for the own profile with level rights and a non-empty level.
        if (!isCurrentUserProfile() || !canViewLevel || TextUtils.isEmpty(userLevel)) {
            return false;
        }
        String trimmed = userLevel.trim();
        // Three fixed placeholder values hide the row, the last compared case-insensitively.
        return !StringDecoder.decodeString("").intern().equals(trimmed)
                && !StringDecoder.decodeString("").intern().equals(trimmed)
                && !StringDecoder.decodeString("").intern().equalsIgnoreCase(trimmed);
    }

    private boolean shouldUsePsdMock() {
        // QA pages always use mock data; debug builds also honour a stored preference, read again
        // on every call.
        return groupMemberQa
                || BuildVars.DEBUG_VERSION
                && ApplicationLoader.applicationContext
                .getSharedPreferences(StringDecoder.decodeString("").intern(), Context.MODE_PRIVATE)
                .getBoolean(StringDecoder.decodeString("").intern(), false);
    }

    private void showModal(String title, String message) {
        // Without a parent activity the modal is skipped.
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
    }

    private void showToast(String message) {
        // Falls back to the application context, so a toast still shows after the page has left
        // its activity.
        Context toastContext = getParentActivity() != null ? getParentActivity() : ApplicationLoader.applicationContext;
        if (toastContext != null) {
            Toast.makeText(toastContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String toString() {
        return StringDecoder.decodeString("").intern();
    }

    /**
     * Callback for raw requests: ok and message come from the reply body, and data is null on
     * network or parse errors.
     */
    private interface BizRawCallback {
        void onResult(boolean ok, String message, JSONObject data);
    }
}
