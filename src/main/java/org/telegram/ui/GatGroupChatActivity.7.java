package org.telegram.ui;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private static final int ANCHORED_MENU_EDGE_GAP = 18;
    private static final int ANCHORED_MENU_POINTER_TOUCH_GAP = 12;
    private static final int LONG_PRESS_ADMIN = 1;
    private static final int LONG_PRESS_ADMIN_LEFT = 2;
    private static final int LONG_PRESS_MEMBER = 3;
    private static final int LONG_PRESS_MEMBER_LEFT = 4;
    private final ArrayList<GroupMessageItem> groupMessages = new ArrayList<>();
    private final ArrayList<GroupMessageItem> locallyConfirmedGroupMessages = new ArrayList<>();
    private final HashMap<Long, String> groupMemberRoleLabels = new HashMap<>();
    private final HashMap<Long, String> groupMemberNicknameLabels = new HashMap<>();
    private FrameLayout root;
    private long chatId;
    private long groupOwnerUserId;
    private String groupTitle = StringDecoder._se_v1("").intern();
    private String groupNoticeText = "";
    private int groupMemberCount;
    private String currentUserGroupNickname = "";
    private String currentUserGroupRoleLabel;
    private String groupMemberStatus;
    private String groupJoinRequestStatus;
    private String groupRejectReason;
    private boolean groupUserMuted;
    private boolean groupDissolved;
    private boolean groupCanSendMessage;
    private boolean groupSendCardEnabled;
    private boolean groupAdminBadgeVisible;
    private boolean groupInviteNoticeEnabled;
    private boolean groupMemberReduceNoticeEnabled;
    private boolean groupMemberVisible;
    private boolean groupHideMemberCount;
    private String groupErrorText = "";
    private boolean groupHistoryLoading;
    private boolean groupHistoryLoaded;
    private String groupHistorySignature = "";
    private int longPressMode;
    private boolean longPressRecallSubMenuVisible;
    private int longPressAnchorTopPx;
    private int longPressAnchorBottomPx;
    private int longPressAnchorLeftPx = Integer.MIN_VALUE;
    private int longPressAnchorRightPx;

    private int[] adminLongPressMenuOffsetPx(int itemCount) {
        if (!hasLongPressAnchor()) return new int[]{0, 0};
        int[] bounds = adminLongPressMenuBoundsPx(itemCount);
        int naturalLeft = bounds[0];
        int naturalTop = bounds[1];
        int naturalWidth = bounds[2];
        int naturalHeight = bounds[3];
        int naturalRight = bounds[4];
        int anchorCenterX = (longPressAnchorLeftPx + longPressAnchorRightPx) / 2;
        int maxLeft = Math.max(ANCHORED_MENU_EDGE_GAP, 1107 - naturalWidth);
        int top = anchoredLongPressMenuTopPx(naturalHeight, 330, Math.max(330, 2182 - naturalHeight));
        // Wider menus are centred on the anchor, narrow ones end at it
        int idealLeft = itemCount >= 3 ? anchorCenterX - naturalWidth / 2 : anchorCenterX - (naturalRight - naturalLeft);
        int left = clampPx(idealLeft, ANCHORED_MENU_EDGE_GAP, maxLeft);
        return new int[]{left - naturalLeft, top - naturalTop};
    }

    private int adminLongPressState() {
        return longPressMode == LONG_PRESS_ADMIN ? 1 : longPressMode == LONG_PRESS_ADMIN_LEFT ? 2 : longPressMode == LONG_PRESS_MEMBER ? 3 : longPressMode == LONG_PRESS_MEMBER_LEFT ? 4 : 1;
    }

    private void alignAdminLongPressPointer(List<GatSliceStateRenderer.RenderedSlice> renderedSlices, int itemCount, int dx, int dy) {
        if (!hasLongPressAnchor()) return;
        int[] bounds = adminLongPressMenuBoundsPx(itemCount);
        int top = bounds[1] + dy;
        int bottom = bounds[3] + top;
        int left = bounds[0] + dx;
        int right = bounds[2] + left;
        int anchorCenterX = (longPressAnchorLeftPx + longPressAnchorRightPx) / 2;
        for (GatSliceStateRenderer.RenderedSlice slice : renderedSlices) {
            if (itemCount < 3 && isAdminLongPressTopPointerSlice(slice)) {
                int pointerX = clampPx(anchorCenterX - slice.widthPx / 2, left + ANCHORED_MENU_EDGE_GAP, right - slice.widthPx - ANCHORED_MENU_EDGE_GAP);
                // Menu sits above the anchor: pointer goes to its bottom edge, flipped downwards
                boolean triangleBelow = bottom < longPressAnchorTopPx;
                int pointerY = triangleBelow ? bottom - slice.heightPx : top;
                slice.view.setRotation(triangleBelow ? 180f : 0f);
                moveRenderedSlicePx(slice, pointerX, pointerY);
                break;
            }
            if (isAdminLongPressRightPointerSlice(slice)) {
                slice.view.setVisibility(View.GONE);
                break;
            }
        }
    }

    private void alignMemberLongPressPointer(List<GatSliceStateRenderer.RenderedSlice> renderedSlices, int itemCount, int dx, int dy) {
        if (!hasLongPressAnchor()) return;
        int[] bounds = memberLongPressMenuBoundsPx(itemCount);
        int top = bounds[1] + dy;
        int bottom = bounds[3] + top;
        int left = bounds[0] + dx;
        int right = bounds[2] + left;
        int anchorCenterX = (longPressAnchorLeftPx + longPressAnchorRightPx) / 2;
        for (GatSliceStateRenderer.RenderedSlice slice : renderedSlices) {
            if (itemCount < 3 && isMemberLongPressTopPointerSlice(slice)) {
                int pointerX = clampPx(anchorCenterX - slice.widthPx / 2, left + ANCHORED_MENU_EDGE_GAP, right - slice.widthPx - ANCHORED_MENU_EDGE_GAP);
                // Menu sits above the anchor: pointer goes to its bottom edge, flipped downwards
                boolean triangleBelow = bottom < longPressAnchorTopPx;
                int pointerY = triangleBelow ? bottom - slice.heightPx : top;
                slice.view.setRotation(triangleBelow ? 180f : 0f);
                moveRenderedSlicePx(slice, pointerX, pointerY);
                break;
            }
            if (isMemberLongPressRightPointerSlice(slice)) {
                slice.view.setVisibility(View.GONE);
                break;
            }
        }
    }

    private int anchoredLongPressMenuTopPx(int menuHeight, int minTop, int maxTop) {
        int anchorCenterY = (longPressAnchorTopPx + longPressAnchorBottomPx) / 2;
        boolean openFromTop = anchorCenterY <= (minTop + 2200) / 2;
        int gap = ANCHORED_MENU_POINTER_TOUCH_GAP;
        int belowTop = longPressAnchorBottomPx + gap;
        int aboveTop = longPressAnchorTopPx - menuHeight - gap;
        int top = openFromTop ? belowTop : aboveTop;
        // Switch sides only when the other side fits completely
        if (top < minTop || top > maxTop) {
            int alternateTop = openFromTop ? aboveTop : belowTop;
            if (alternateTop >= minTop && alternateTop <= maxTop) {
                top = alternateTop;
            }
        }
        return clampPx(top, minTop, maxTop);
    }

    private void applyAdminRecallSubMenuVisibility(List<GatSliceStateRenderer.RenderedSlice> renderedSlices) {
        if (longPressRecallSubMenuVisible || renderedSlices == null) return;
        for (GatSliceStateRenderer.RenderedSlice slice : renderedSlices) {
            if (!isAdminRecallSubMenuSlice(slice)) continue;
            slice.view.setVisibility(View.GONE);
            slice.view.setClickable(false);
        }
    }

    private boolean applyCachedGroupMemberVisibility() {
        String groupId = currentGroupId();
        Boolean cachedVisible = GatGroupManagementActivity.cachedMemberVisible(groupId, chatId);
        if (cachedVisible == null || groupMemberVisible == cachedVisible) return false;
        groupMemberVisible = cachedVisible;
        return true;
    }

    private void applyGroupMessagesRemoval(List<Integer> ids, TLObject response) {
        if (ids == null || ids.isEmpty()) return;
        rememberRemovedGroupMessageIds(ids);
        for (Integer messageId : ids) {
            if (messageId == null) continue;
            String messageIdText = String.valueOf(messageId);
            removeGroupMessageId(groupMessages, messageIdText);
            removeGroupMessageId(locallyConfirmedGroupMessages, messageIdText);
        }
        groupHistorySignature = groupHistorySignature(groupMessages);
        if (response instanceof TLRPC.TL_messages_affectedMessages) {
            TLRPC.TL_messages_affectedMessages affected = (TLRPC.TL_messages_affectedMessages) response;
            MessagesController.getInstance(UserConfig.selectedAccount).processNewDifferenceParams(-1, affected.pts, -1, affected.pts_count);
        }
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        groupHistoryLoaded = false;
        loadGroupHistory(true);
        if (root != null && !isImagePreviewVisible()) rebuild(root.getContext());
    }

    private boolean applyGroupProfileData(JSONObject json) {
        JSONObject data = json.optJSONObject(StringDecoder._se_v1("").intern());
        if (data == null) data = json.optJSONObject(StringDecoder._se_v1("").intern());
        if (data == null) data = json;
        boolean changed = false;
        String name = trimJsonString(data.optString(StringDecoder._se_v1("").intern(), ""));
        if (TextUtils.isEmpty(name)) name = trimJsonString(data.optString(StringDecoder._se_v1("").intern(), ""));
        if (!TextUtils.isEmpty(name) && !TextUtils.equals(name, groupTitle)) {
            groupTitle = name;
            changed = true;
        }
        long ownerUserId = data.optLong(StringDecoder._se_v1("").intern(), groupOwnerUserId);
        if (ownerUserId != groupOwnerUserId) {
            groupOwnerUserId = ownerUserId;
            changed = true;
        }
        String dataNickname = data.optString(StringDecoder._se_v1("").intern(), "");
        String nicknameKey = StringDecoder._se_v1("").intern();
        String nickname = firstNonEmpty(
            dataNickname,
            json.optString(nicknameKey, "")
        );
        if (!TextUtils.equals(nickname, currentUserGroupNickname)) {
            currentUserGroupNickname = nickname;
            refreshOutgoingGroupMessageNames();
            changed = true;
        }
        int memberCount = data.optInt(StringDecoder._se_v1("").intern(), 0);
        if (memberCount <= 0) memberCount = data.optInt(StringDecoder._se_v1("").intern(), 0);
        if (memberCount > 0 && memberCount != groupMemberCount) {
            groupMemberCount = memberCount;
            changed = true;
        }
        String noticeText = extractGroupNotice(json, data);
        if (!TextUtils.equals(noticeText, groupNoticeText)) {
            groupNoticeText = noticeText;
            changed = true;
        }
        JSONObject currentUser = json.optJSONObject(StringDecoder._se_v1("").intern());
        JSONObject currentGroupUser = json.optJSONObject(StringDecoder._se_v1("").intern());
        HashMap<Long, String> roles = new HashMap<>();
        HashMap<Long, String> nicknames = new HashMap<>();
        JSONArray memberUsers = json.optJSONArray(StringDecoder._se_v1("").intern());
        String roleKey = StringDecoder._se_v1("").intern();
        if (memberUsers != null) {
            for (int i = 0; i < memberUsers.length(); i++) {
                JSONObject member = memberUsers.optJSONObject(i);
                if (member == null) continue;
                long memberUserId = member.optLong(StringDecoder._se_v1("").intern(), 0L);
                long memberAccountId = member.optLong(StringDecoder._se_v1("").intern(), memberUserId);
                if (memberAccountId <= 0L) continue;
                roles.put(memberAccountId, groupRoleLabel(member.optString(roleKey, "")));
                String memberNickname = firstNonEmpty(
                    member.optString(StringDecoder._se_v1("").intern(), ""),
                    member.optString(nicknameKey, ""),
                    member.optString(StringDecoder._se_v1("").intern(), "")
                );
                if (!TextUtils.isEmpty(memberNickname)) {
                    nicknames.put(memberAccountId, memberNickname);
                }
            }
        }
        if (!groupMemberRoleLabels.equals(roles)) {
            groupMemberRoleLabels.clear();
            groupMemberRoleLabels.putAll(roles);
            changed = true;
        }
        if (!groupMemberNicknameLabels.equals(nicknames)) {
            groupMemberNicknameLabels.clear();
            groupMemberNicknameLabels.putAll(nicknames);
            refreshGroupMessageNames();
            changed = true;
        }
        String roleLabel = groupRoleLabel(firstNonEmpty(
            data.optString(roleKey, ""),
            currentUser == null ? "" : currentUser.optString(roleKey, ""),
            currentGroupUser == null ? "" : currentGroupUser.optString(roleKey, "")
        ));
        if (!TextUtils.equals(roleLabel, currentUserGroupRoleLabel)) {
            currentUserGroupRoleLabel = roleLabel;
            changed = true;
        }
        String statusKey = StringDecoder._se_v1("").intern();
        String memberStatus = firstNonEmpty(
            data.optString(statusKey, ""),
            data.optString(StringDecoder._se_v1("").intern(), ""),
            currentUser == null ? "" : currentUser.optString(statusKey, ""),
            currentGroupUser == null ? "" : currentGroupUser.optString(statusKey, ""),
            StringDecoder._se_v1("").intern()
        );
        String dataJoinRequestStatus = data.optString(StringDecoder._se_v1("").intern(), "");
        String joinRequestKey = StringDecoder._se_v1("").intern();
        String joinRequestStatus = firstNonEmpty(
            dataJoinRequestStatus,
            currentUser == null ? "" : currentUser.optString(joinRequestKey, ""),
            currentGroupUser == null ? "" : currentGroupUser.optString(joinRequestKey, "")
        );
        String rejectReasonKey = StringDecoder._se_v1("").intern();
        String rejectReason = firstNonEmpty(
            data.optString(rejectReasonKey, ""),
            currentUser == null ? "" : currentUser.optString(rejectReasonKey, ""),
            currentGroupUser == null ? "" : currentGroupUser.optString(rejectReasonKey, "")
        );
        boolean userMuted = jsonBoolean(currentGroupUser, StringDecoder._se_v1("").intern(), false);
        String mutedKey = StringDecoder._se_v1("").intern();
        userMuted = jsonBoolean(currentUser, mutedKey, jsonBoolean(data, mutedKey, userMuted));
        String dissolvedKey = StringDecoder._se_v1("").intern();
        boolean dissolved = jsonBoolean(currentUser, dissolvedKey, dissolvedKey.equals(memberStatus));
        String dataSendMessageKey = StringDecoder._se_v1("").intern();
        String sendMessageKey = StringDecoder._se_v1("").intern();
        boolean canSendMessage = jsonBoolean(currentUser, sendMessageKey, jsonBoolean(data, dataSendMessageKey, jsonBoolean(currentGroupUser, sendMessageKey, true)));
        String sendCardKey = StringDecoder._se_v1("").intern();
        boolean sendCardEnabled = jsonBoolean(data, sendCardKey, groupSendCardEnabled);
        String sendCardSwitchKey = StringDecoder._se_v1("").intern();
        sendCardEnabled = jsonBoolean(data, sendCardSwitchKey, sendCardEnabled);
        sendCardEnabled = jsonBoolean(currentGroupUser, sendCardKey, sendCardEnabled);
        sendCardEnabled = jsonBoolean(currentGroupUser, sendCardSwitchKey, sendCardEnabled);
        boolean adminBadgeVisible = jsonBoolean(currentGroupUser, StringDecoder._se_v1("").intern(), groupAdminBadgeVisible);
        adminBadgeVisible = jsonBoolean(currentGroupUser, StringDecoder._se_v1("").intern(), adminBadgeVisible);
        boolean inviteNoticeEnabled = jsonBoolean(currentGroupUser, StringDecoder._se_v1("").intern(), groupInviteNoticeEnabled);
        boolean reduceNoticeEnabled = jsonBoolean(currentGroupUser, StringDecoder._se_v1("").intern(), groupMemberReduceNoticeEnabled);
        String memberVisibleKey = StringDecoder._se_v1("").intern();
        boolean memberVisible = jsonBoolean(data, memberVisibleKey, groupMemberVisible);
        String memberVisibleSwitchKey = StringDecoder._se_v1("").intern();
        memberVisible = jsonBoolean(data, memberVisibleSwitchKey, memberVisible);
        memberVisible = jsonBoolean(currentGroupUser, memberVisibleKey, memberVisible);
        memberVisible = jsonBoolean(currentGroupUser, memberVisibleSwitchKey, memberVisible);
        boolean hideMemberCount = resolveHideMemberCountSetting(data, currentGroupUser);
        Boolean cachedMemberVisible = GatGroupManagementActivity.cachedMemberVisible(currentGroupId(), chatId);
        if (cachedMemberVisible != null) {
            memberVisible = cachedMemberVisible;
        }
        if (!TextUtils.equals(memberStatus, groupMemberStatus)) {
            groupMemberStatus = memberStatus;
            changed = true;
        }
        if (!TextUtils.equals(joinRequestStatus, groupJoinRequestStatus)) {
            groupJoinRequestStatus = joinRequestStatus;
            changed = true;
        }
        if (!TextUtils.equals(rejectReason, groupRejectReason)) {
            groupRejectReason = rejectReason;
            changed = true;
        }
        if (groupUserMuted != userMuted) {
            groupUserMuted = userMuted;
            changed = true;
        }
        if (groupDissolved != dissolved) {
            groupDissolved = dissolved;
            changed = true;
        }
        if (groupCanSendMessage != canSendMessage) {
            groupCanSendMessage = canSendMessage;
            changed = true;
        }
        if (groupSendCardEnabled != sendCardEnabled) {
            groupSendCardEnabled = sendCardEnabled;
            changed = true;
        }
        if (groupAdminBadgeVisible != adminBadgeVisible) {
            groupAdminBadgeVisible = adminBadgeVisible;
            changed = true;
        }
        if (groupInviteNoticeEnabled != inviteNoticeEnabled) {
            groupInviteNoticeEnabled = inviteNoticeEnabled;
            changed = true;
        }
        if (groupMemberReduceNoticeEnabled != reduceNoticeEnabled) {
            groupMemberReduceNoticeEnabled = reduceNoticeEnabled;
            changed = true;
        }
        if (groupMemberVisible != memberVisible) {
            groupMemberVisible = memberVisible;
            changed = true;
        }
        if (groupHideMemberCount != hideMemberCount) {
            groupHideMemberCount = hideMemberCount;
            changed = true;
        }
        if (isGroupAccessBlocked()) {
            groupErrorText = groupAccessStateText();
            groupHistoryLoading = false;
            groupHistoryLoaded = true;
        }
        return changed;
    }

}
