package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {
    private long chatId;

    private FrameLayout root;
    private boolean introDialogVisible;
    private boolean nickDialogVisible;
    private boolean allMuted;
    private boolean chatPinned;
    private boolean messageMuted;
    private boolean groupMembersLoaded;
    private boolean memberPsdLayout;
    private boolean groupDissolved;
    private boolean groupIsAdmin;
    private boolean groupIsOwner;
    private boolean groupCanManage;
    private boolean groupCanDeleteNotices;
    private boolean groupCanClearHistoryForAll;
    private boolean groupCanInvite;
    private boolean groupMemberVisible;
    private boolean groupHideMemberCount = true;
    private boolean groupNicknameModifiedThisMonth;
    private boolean groupProfileLoadFailed;
    private boolean canViewMemberProfiles;
    private int groupMemberCount;
    private int groupMutedCount = -1;
    private boolean groupNicknameCanModify = true;
    private long groupAvatarPhotoId;
    private final ArrayList<GroupMemberPreview> groupMemberPreviews = new ArrayList<>();
    private int menuMode = 0;
    private String groupTitle = "";
    private String groupNotice = "";
    private String groupDescription = "";
    private String groupOwner = "";
    private String groupNickname = "";
    private String groupAvatarKey = StringDecoder.decodeString("").intern();
    private String groupProfileErrorText = "";
    private String groupMemberStatus = StringDecoder.decodeString("").intern();
    private String groupJoinRequestStatus = "";
    private String groupRejectReason = "";
    private JSONObject muteSchedule;

    private void applyGroupProfile(JSONObject data) {
        canViewMemberProfiles = GatGroupPrivacy.canViewProfiles(data);
        JSONObject group = data.optJSONObject(StringDecoder.decodeString("").intern());
        if (group == null) group = data.optJSONObject(StringDecoder.decodeString("").intern());
        if (group == null) group = data;
        final String meKey = StringDecoder.decodeString("").intern();
        if (group != null) {
            groupTitle = group.optString(StringDecoder.decodeString("").intern(), groupTitle);
            groupNotice = group.optString(StringDecoder.decodeString("").intern(), groupNotice);
            groupDescription = group.optString(StringDecoder.decodeString("").intern(), groupDescription);
            groupOwner = group.optString(StringDecoder.decodeString("").intern(), groupOwner);
            groupNickname = group.optString(StringDecoder.decodeString("").intern(), groupNickname);
            groupAvatarKey = group.optString(StringDecoder.decodeString("").intern(), groupAvatarKey);
            groupAvatarPhotoId = group.optLong(StringDecoder.decodeString("").intern(), groupAvatarPhotoId);
            final String countKey = StringDecoder.decodeString("").intern();
            int publicCount = group.optInt(countKey, groupMemberCount);
            final JSONObject meStats = data.optJSONObject(meKey);
            if (group.has(countKey) && meStats != null) {
                // add the separately reported member count, clamped to [0, 200000]
                publicCount += Math.max(0, Math.min(200000, meStats.optInt(StringDecoder.decodeString("").intern(), 0)));
            }
            if (publicCount > 0) groupMemberCount = publicCount;
        }
        applyGroupMembers(data.optJSONArray(StringDecoder.decodeString("").intern()));
        if (groupMembersLoaded && groupMemberCount <= 0) groupMemberCount = groupMemberPreviews.size();
        groupNickname = data.optString(StringDecoder.decodeString("").intern(), groupNickname);
        if (TextUtils.isEmpty(groupNickname)) {
            final TLRPC.User currentUser = UserConfig.getInstance(currentAccount).getCurrentUser();
            groupNickname = currentUser == null ? "" : UserObject.getUserName(currentUser);
        }
        JSONObject me = data.optJSONObject(meKey);
        if (me != null) {
            chatPinned = jsonBoolean(me, StringDecoder.decodeString("").intern(), chatPinned);
            messageMuted = jsonBoolean(me, StringDecoder.decodeString("").intern(), messageMuted);
            allMuted = jsonBoolean(me, StringDecoder.decodeString("").intern(), allMuted);
            groupMutedCount = me.optInt(StringDecoder.decodeString("").intern(), groupMutedCount);
            muteSchedule = me.optJSONObject(StringDecoder.decodeString("").intern());
            groupMemberVisible = jsonBoolean(me, StringDecoder.decodeString("").intern(), groupMemberVisible);
            groupHideMemberCount = resolveHideMemberCountSetting(group == null ? null : group, me);
            groupNicknameModifiedThisMonth = jsonBoolean(me, StringDecoder.decodeString("").intern(), groupNicknameModifiedThisMonth);
            groupNicknameCanModify = jsonBoolean(me, StringDecoder.decodeString("").intern(), !groupNicknameModifiedThisMonth);
        }
        applyCachedMemberVisibility();
        final JSONObject myMember = data.optJSONObject(StringDecoder.decodeString("").intern());
        final String statusKey = StringDecoder.decodeString("").intern();
        groupMemberStatus = firstNonEmpty(
                group.optString(statusKey, ""),
                myMember == null ? "" : myMember.optString(statusKey, ""),
                me == null ? "" : me.optString(statusKey, ""),
                groupMemberStatus
        );
        final String groupJoinStatus = group.optString(StringDecoder.decodeString("").intern(), "");
        final String joinStatusKey = StringDecoder.decodeString("").intern();
        groupJoinRequestStatus = firstNonEmpty(
                groupJoinStatus,
                myMember == null ? "" : myMember.optString(joinStatusKey, ""),
                me == null ? "" : me.optString(joinStatusKey, ""),
                groupJoinRequestStatus
        );
        final String rejectReasonKey = StringDecoder.decodeString("").intern();
        groupRejectReason = firstNonEmpty(
                group.optString(rejectReasonKey, ""),
                myMember == null ? "" : myMember.optString(rejectReasonKey, ""),
                me == null ? "" : me.optString(rejectReasonKey, ""),
                groupRejectReason
        );
        final String roleKey = StringDecoder.decodeString("").intern();
        final String role = normalizedGroupRole(firstNonEmpty(
                group.optString(roleKey, ""),
                myMember == null ? "" : myMember.optString(roleKey, "")
        ));
        groupIsOwner = jsonBoolean(myMember, StringDecoder.decodeString("").intern(), TextUtils.equals(StringDecoder.decodeString("").intern(), role));
        groupIsAdmin = jsonBoolean(myMember, StringDecoder.decodeString("").intern(), TextUtils.equals(StringDecoder.decodeString("").intern(), role));
        final String manageKey = StringDecoder.decodeString("").intern();
        final boolean canManagePermission = jsonBoolean(myMember, manageKey, jsonBoolean(group, manageKey, groupIsOwner || groupIsAdmin));
        // owners always manage; admins only with the manage permission
        groupCanManage = groupIsOwner || (groupIsAdmin && canManagePermission);
        groupCanDeleteNotices = group.optBoolean(StringDecoder.decodeString("").intern(), groupCanManage);
        groupCanClearHistoryForAll = group.optBoolean(StringDecoder.decodeString("").intern(), false);
        final boolean inviteFallback = jsonBoolean(me, StringDecoder.decodeString("").intern(), groupCanManage || groupCanInvite);
        final String inviteKey = StringDecoder.decodeString("").intern();
        groupCanInvite = jsonBoolean(myMember, inviteKey, jsonBoolean(me, inviteKey, inviteFallback));
        final String dissolvedKey = StringDecoder.decodeString("").intern();
        groupDissolved = jsonBoolean(myMember, dissolvedKey, dissolvedKey.equals(groupMemberStatus));
    }

    private void applyGroupProfileLoadFailure(Context context, String message) {
        groupProfileLoadFailed = true;
        groupMembersLoaded = true;
        groupMemberPreviews.clear();
        groupProfileErrorText = firstNonEmpty(message, StringDecoder.decodeString("").intern());
        if (fragmentView != null) rebuild(context);
    }

    private String avatarInitial(String name) {
        final String fallback = StringDecoder.decodeString("").intern();
        if (TextUtils.isEmpty(name)) return fallback;
        final String trimmed = name.trim();
        return trimmed.length() == 0 ? fallback : trimmed.substring(0, 1);
    }

    private void bindAction(View view, String description, Runnable action) {
        if (view == null || action == null) return;
        view.setClickable(true);
        view.setFocusable(true);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (!TextUtils.isEmpty(description)) view.setContentDescription(description);
        view.setOnClickListener(clicked -> action.run());
    }

    private void bindMemberGroupInfoSlice(List<GatSliceStateRenderer.RenderedSlice> rendered, int index, Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : rendered) {
            if (slice.index != index) continue;
            slice.view.setClickable(true);
            slice.view.setOnClickListener(clicked -> {
                if (action != null) action.run();
            });
        }
    }

    private int bottomScrollViewportInsetDp() {
        return Math.max(18, safeBottomDp());
    }

    private void buildAdminMenu(Context context) {
        addMenuMask(context);
        root.addView(cutImage(context, R.drawable.im_group_owner_menu_triangle, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(22), s(18), Gravity.LEFT | Gravity.TOP, s(331), s(102), 0, 0));
        final FrameLayout box = new FrameLayout(context);
        addView(root, box, 149, 98, 215, 124);
        box.addView(cutImage(context, R.drawable.im_group_owner_menu_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        final Runnable manageAction = () -> {
            menuMode = 0;
            if (!requireGroupManage(context, StringDecoder.decodeString("").intern())) {
                rebuild(context);
                return;
            }
            presentFragment(new GatGroupManagementActivity().setGroupContext(currentGroupId(), chatId, groupTitle));
        };
        addMenuButton(context, box, StringDecoder.decodeString("").intern(), 14, manageAction);
        final Runnable lifecycleAction = () -> showGroupLifecycleConfirm(context, StringDecoder.decodeString("").intern());
        addMenuButton(context, box, StringDecoder.decodeString("").intern(), 56, lifecycleAction);
    }

    private void buildDialogMask(Context context) {
        final View mask = new View(context);
        mask.setBackgroundColor(0xaaffffff);
        mask.setClickable(true);
        mask.setOnClickListener(v -> {
            introDialogVisible = false;
            nickDialogVisible = false;
            rebuild(context);
        });
        root.addView(mask, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    private void buildExitMenu(Context context) {
        addMenuMask(context);
        root.addView(cutImage(context, R.drawable.im_group_owner_menu_triangle, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(22), s(18), Gravity.LEFT | Gravity.TOP, s(331), s(102), 0, 0));
        final FrameLayout box = new FrameLayout(context);
        addView(root, box, 149, 55, 215, 124);
        box.setBackground(roundRect(Color.WHITE, 10, 0xff777777));
        box.setElevation(px(5f));
        final String exitLabel = memberPsdLayout ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
        addMenuButton(context, box, exitLabel, 10, () -> showGroupLifecycleConfirm(context, StringDecoder.decodeString("").intern()));
    }

}
