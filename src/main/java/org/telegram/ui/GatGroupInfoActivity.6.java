package org.telegram.ui;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatNotificationSettings;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.ImageUpdater;

public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {

    private static final int MENU_ADMIN = 3;
    private static final int MENU_EXIT_MEMBER = 2;
    private static final int MENU_OWNER = 1;
    private static final int MENU_SIMPLE = 2;

    private static final int INFO_CARD_H = 284;
    private static final int MANAGE_CARD_H = 182;
    private static final int MEMBERS_CARD_H_SIMPLE = 106;
    private static final int MEMBERS_CARD_H_EXPANDED = 148;

    private static final int BG = 0xFFEDEDED;

    private static class GroupMemberPreview {
        final long userId;
        final String name;
        final String role;
        GroupMemberPreview(long userId, String name, String role) {
            this.userId = userId;
            this.name = name;
            this.role = role;
        }
    }

    private static final int JOIN_H = 58;

    private long chatId;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private FrameLayout root;
    private final ArrayList<GroupMemberPreview> groupMemberPreviews = new ArrayList<>();
    private float scaleFactor = 1f;
    private int menuMode = 0;

    private ScrollView groupInfoScrollView;
    private boolean introDialogVisible;
    private boolean memberPsdLayout;
    private boolean nickDialogVisible;

    private String groupTitle = "";
    private String groupProfileErrorText = "";
    private String groupMemberStatus = StringDecoder.decodeString("").intern();
    private String groupJoinRequestStatus = "";

    private boolean groupProfileLoading;
    private boolean groupProfileLoaded;
    private boolean groupProfileLoadFailed;
    private boolean groupProfileNeedsRefresh;
    private int groupProfileReadGeneration;
    private int groupSettingsGeneration;
    private boolean groupMembersLoaded;
    private boolean groupCanInvite;
    private boolean groupIsOwner;

    private boolean groupDissolved;
    private boolean showMembershipActionPanel;
    private boolean groupJoinSubmitting;
    private boolean groupSettingsSaving;
    private boolean messageMuted;

    private boolean isJoinPending() {
        String pendingStatus = StringDecoder.decodeString("").intern();
        return TextUtils.equals(pendingStatus, groupMemberStatus) || TextUtils.equals(pendingStatus, groupJoinRequestStatus);
    }

    private boolean isJoinRejected() {
        String rejectedStatus = StringDecoder.decodeString("").intern();
        return TextUtils.equals(rejectedStatus, groupMemberStatus) || TextUtils.equals(rejectedStatus, groupJoinRequestStatus);
    }

    private boolean isManagerInfoRole() {
        return isOwnerInfoRole() || isAdminInfoRole();
    }

    private boolean jsonBoolean(JSONObject object, String key, boolean fallback) {
        if (object == null || TextUtils.isEmpty(key) || !object.has(key) || object.isNull(key)) {
            return fallback;
        }
        Object value = object.opt(key);
        if (value instanceof Boolean) {
            return (boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String normalized = String.valueOf(value).trim().toLowerCase();
        if (StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)) {
            return true;
        }
        if (StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)) {
            return false;
        }
        return fallback;
    }

    private boolean isOwnerInfoRole() {
        return hasActiveLoadedGroupProfile() && groupIsOwner;
    }

    private boolean isRestrictedGroupCardView() {
        return showMembershipActionPanel && (!groupProfileLoaded || !isActiveGroupMember());
    }

    private void loadGroupAdminDashboard(Context context) {
        if (groupProfileLoaded || groupProfileLoading || groupSettingsSaving) {
            return;
        }
        final int requestGeneration = ++groupProfileReadGeneration;
        final int settingsGeneration = ++groupSettingsGeneration;
        groupProfileLoading = true;
        groupProfileNeedsRefresh = false;
        final long accountId = UserConfig.getInstance(currentAccount).getClientUserId();
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorText, response) -> {
            if (requestGeneration != groupProfileReadGeneration || settingsGeneration != groupSettingsGeneration
                    || accountId != UserConfig.getInstance(currentAccount).getClientUserId()
                    || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            groupProfileLoading = false;
            groupProfileLoaded = ok;
            if (ok && response != null) {
                groupProfileLoadFailed = false;
                groupProfileErrorText = "";
                applyGroupProfile(response);
                JSONObject node = response.optJSONObject(StringDecoder.decodeString("").intern());
                if (node != null && node.has(StringDecoder.decodeString("").intern())) {
                    GatNotificationSettings.setDialogMuted(currentAccount, -chatId, messageMuted);
                }
                if (fragmentView != null) {
                    rebuild(context);
                }
            } else {
                applyGroupProfileLoadFailure(context, errorText);
            }
        });
    }
    private void loadGroupProfile(Context context) {
        if (groupProfileLoaded || groupProfileLoading || groupSettingsSaving) {
            return;
        }
        final int requestGeneration = ++groupProfileReadGeneration;
        final int settingsGeneration = ++groupSettingsGeneration;
        groupProfileLoading = true;
        groupProfileNeedsRefresh = false;
        final long accountId = UserConfig.getInstance(currentAccount).getClientUserId();
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorText, response) -> {
            if (requestGeneration != groupProfileReadGeneration || settingsGeneration != groupSettingsGeneration
                    || accountId != UserConfig.getInstance(currentAccount).getClientUserId()
                    || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            groupProfileLoading = false;
            groupProfileLoaded = ok;
            if (ok && response != null) {
                groupProfileLoadFailed = false;
                groupProfileErrorText = "";
                applyGroupProfile(response);

                JSONObject node = response.optJSONObject(StringDecoder.decodeString("").intern());
                if (node != null && node.has(StringDecoder.decodeString("").intern())) {
                    GatNotificationSettings.setDialogMuted(currentAccount, -chatId, messageMuted);
                }
                if (fragmentView != null) {
                    rebuild(context);
                }
            } else {
                applyGroupProfileLoadFailure(context, errorText);
            }
        });
    }

    private int manageCardTopDp() {
        return infoCardTopDp() + INFO_CARD_H + membershipPanelOffsetDp();
    }

    private int memberAvatarColor(long userId) {
        int[] colors = new int[]{};
        int index = userId > 0 ? (int) (Math.abs(userId) % 5) : 0;
        return colors[index];
    }

    private int memberStripHeightDp() {
        return shouldShowAllMembersEntry() ? MEMBERS_CARD_H_EXPANDED : MEMBERS_CARD_H_SIMPLE;
    }

    private boolean membershipActionEnabled() {
        if (groupProfileLoading || groupJoinSubmitting) {
            return false;
        }
        if (!(groupProfileLoaded || groupProfileLoadFailed) || chatId <= 0) {
            return false;
        }
        if (groupProfileLoadFailed || isActiveGroupMember()) {
            return true;
        }
        return !(groupDissolved
                || TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)
                || TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)
                || isJoinPending());
    }

    private String membershipActionTitle() {
        if (groupProfileLoading) {
            return StringDecoder.decodeString("").intern();
        }
        if (groupJoinSubmitting) {
            return StringDecoder.decodeString("").intern();
        }
        if (!groupProfileLoaded && !groupProfileLoadFailed) {
            return StringDecoder.decodeString("").intern();
        }
        if (groupProfileLoadFailed) {
            return StringDecoder.decodeString("").intern();
        }
        if (chatId <= 0) {
            return StringDecoder.decodeString("").intern();
        }
        if (isActiveGroupMember()) {
            return StringDecoder.decodeString("").intern();
        }
        if (groupDissolved || TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) {
            return StringDecoder.decodeString("").intern();
        }
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) {
            return StringDecoder.decodeString("").intern();
        }
        if (isJoinPending()) {
            return StringDecoder.decodeString("").intern();
        }
        if (isJoinRejected()) {
            return StringDecoder.decodeString("").intern();
        }
        return StringDecoder.decodeString("").intern();
    }

    private int membershipPanelOffsetDp() {
        return shouldShowMembershipActionPanel() ? JOIN_H : 0;
    }

    private int menuModeForCurrentRole() {
        if (isOwnerInfoRole()) {
            return MENU_OWNER;
        }
        if (isManagerInfoRole()) {
            return MENU_ADMIN;
        }
        return MENU_SIMPLE;
    }

    private int mineCardTopDp() {
        int base = manageCardTopDp();
        return shouldShowManageCard() ? (base + MANAGE_CARD_H) : base;
    }

    private String normalizedGroupRole(String role) {
        String normalized = role == null ? "" : role.trim().toLowerCase();
        // Some aliases are matched against the raw, untrimmed role as well.
        String canonical = StringDecoder.decodeString("").intern();
        if (canonical.equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(role)) {
            return canonical;
        }
        canonical = StringDecoder.decodeString("").intern();
        if (canonical.equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(role)
                || StringDecoder.decodeString("").intern().equals(role)) {
            return canonical;
        }
        canonical = StringDecoder.decodeString("").intern();
        if (canonical.equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(role)
                || StringDecoder.decodeString("").intern().equals(role)) {
            return canonical;
        }
        return normalized;
    }

    private void openGroupChat(Context context) {
        if (chatId <= 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        GatChatListActivity.rememberRecentlyTouchedGroupPeer(UserConfig.selectedAccount, chatId);
        GatNativeChat.openGroup(this, currentGroupId(), chatId,
                firstNonEmpty(groupTitle, StringDecoder.decodeString("").intern()));
    }

    private void openMembersPage(Context context, int mode) {
        if (!requireActiveGroup(context)) {
            return;
        }
        if (mode == 1 && !requireGroupManage(context, StringDecoder.decodeString("").intern())) {
            return;
        }
        if (mode == 4 && !requireGroupOwner(context, StringDecoder.decodeString("").intern())) {
            return;
        }
        if (mode == 2 && !requireGroupManage(context, StringDecoder.decodeString("").intern())) {
            return;
        }
        if (mode == 0 && !canViewGroupMembers(context)) {
            return;
        }
        if (mode == 3 && !groupCanInvite && !canUseGroupManageActions()) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        presentFragment(new GatGroupMembersActivity()
                .setGroupContext(currentGroupId(), chatId, groupTitle)
                .setMode(mode)
                .setActorPermissions(canUseGroupManageActions(), groupIsOwner));
    }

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

    private int px(float v) {
        return AndroidUtilities.dp(v * scaleFactor);
    }

    private View realMemberAvatar(Context context, GroupMemberPreview member) {
        if (member != null && member.userId > 0) {
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(member.userId);
            if (user == null && member.userId == UserConfig.getInstance(currentAccount).getClientUserId()) {
                user = UserConfig.getInstance(currentAccount).getCurrentUser();
                if (user != null) {
                    MessagesController.getInstance(currentAccount).putUser(user, false);
                }
            }
            if (user == null) {
                user = new TLRPC.TL_user();
                user.id = member.userId;
                user.first_name = firstNonEmpty(member.name, StringDecoder.decodeString("").intern());
                user.last_name = "";
            }
            AvatarDrawable avatarDrawable = new AvatarDrawable();
            avatarDrawable.setTextSize(px(20f));
            avatarDrawable.setInfo(currentAccount, user);
            BackupImageView avatarImageView = new BackupImageView(context);
            avatarImageView.getImageReceiver().setCurrentAccount(currentAccount);
            avatarImageView.setRoundRadius(px(26f));
            avatarImageView.setForUserOrChat(user, avatarDrawable);
            return avatarImageView;
        }
        return circleText(context, avatarInitial(member == null ? "" : member.name), 22, 0xFFFFFFFF,
                memberAvatarColor(member == null ? 0 : member.userId));
    }

    private void rebuild(Context context) {
        int savedY = currentScrollY();
        root.removeAllViews();
        root.setBackgroundColor(BG);
        groupInfoScrollView = null;
        if (memberPsdLayout) {
            buildMemberGroupInfoSliceState(context, menuMode == MENU_SIMPLE ? 6 : 5);
            return;
        }
        buildScrollableContent(context);
        buildTopBar(context);
        if (menuMode == MENU_OWNER) {
            buildOwnerMenu(context);
        } else if (menuMode == MENU_ADMIN) {
            buildAdminMenu(context);
        } else if (menuMode == MENU_EXIT_MEMBER) {
            buildExitMenu(context);
        }
        if (introDialogVisible) {
            buildIntroDialog(context);
        }
        if (nickDialogVisible) {
            buildNickDialog(context);
        }
        restoreScrollY(savedY);
    }

    private void reloadGroupProfile(Context context) {
        groupProfileLoaded = false;
        groupProfileLoading = false;
        groupProfileLoadFailed = false;
        groupMembersLoaded = false;
        groupProfileErrorText = "";
        groupMemberPreviews.clear();
        if (memberPsdLayout) {
            loadGroupProfile(context);
        } else {
            loadGroupProfile(context);
        }
    }

}
