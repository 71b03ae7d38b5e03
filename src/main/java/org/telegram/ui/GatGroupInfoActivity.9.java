package org.telegram.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatGroupMessageDeletion;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ImageUpdater;

public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final ArrayList<GroupMemberPreview> groupMemberPreviews = new ArrayList<>();
    private String groupId = StringDecoder._se_v1("").intern();
    private long chatId;
    private String groupTitle = "";
    private String groupNotice = "";
    private String groupDescription = "";
    private String groupOwner = "";
    private String groupNickname = "";
    private boolean groupNicknameCanModify = true;
    private boolean groupNicknameModifiedThisMonth;
    private String groupAvatarKey = StringDecoder._se_v1("").intern();
    private long groupAvatarPhotoId;
    private int groupMutedCount = -1;
    private boolean groupProfileForQa;
    private boolean groupProfileLoaded;
    private boolean groupProfileLoading;
    private boolean groupProfileLoadFailed;
    private boolean groupMembersLoaded;
    private String groupProfileErrorText = "";
    private int groupProfileReadGeneration;
    private boolean groupProfileNeedsRefresh;
    private boolean groupCanManage;
    private boolean groupIsOwner;
    private boolean groupIsAdmin;
    private boolean groupCanInvite;
    private boolean groupDissolved;
    private int groupMemberCount;
    private String groupMemberStatus = StringDecoder._se_v1("").intern();
    private String groupJoinRequestStatus = "";
    private String groupRejectReason = "";
    private boolean groupMemberVisible;
    private boolean groupHideMemberCount = true;
    private boolean groupLifecycleSubmitting;
    private int groupLifecycleGeneration;
    private Runnable groupLifecycleTimeout;
    private int groupSettingsGeneration;
    private ImageUpdater groupAvatarUpdater;
    private boolean showMembershipActionPanel;
    private boolean memberPsdLayout;
    private int menuMode = 0;
    private boolean introDialogVisible;
    private boolean nickDialogVisible;

    // Handles the server reply to a group lifecycle request.
    void handleGroupLifecycleResult(int generation, long userId, String action, long targetChatId,
            String targetGroupId, Context context, boolean ok, String errorMessage, JSONObject response) {
        if (generation == groupLifecycleGeneration && !isFinished && userId == getUserConfig().getClientUserId()
                && currentAccount == UserConfig.selectedAccount) {
            groupLifecycleSubmitting = false;
            AndroidUtilities.cancelRunOnUIThread(groupLifecycleTimeout);
            String dialogAction = StringDecoder._se_v1("").intern();
            boolean isDialogAction = dialogAction.equals(action);
            String dialogStatus = StringDecoder._se_v1("").intern();
            String dissolvedStatus = StringDecoder._se_v1("").intern();
            String expectedStatus = isDialogAction ? dialogStatus : dissolvedStatus;
            if (ok && response != null
                    && response.optLong(StringDecoder._se_v1("").intern()) == targetChatId) {
                String groupKey = StringDecoder._se_v1("").intern();
                if ((targetGroupId.equals(response.optString(groupKey))
                        || (StringDecoder._se_v1("").intern() + targetChatId).equals(response.optString(groupKey)))
                        && expectedStatus.equals(response.optString(StringDecoder._se_v1("").intern()))) {
                    groupMemberStatus = expectedStatus;
                    groupDissolved = dissolvedStatus.equals(expectedStatus);
                    if (dialogAction.equals(action)) {
                        showDialog(GatNativeChat.createGroupMembershipDialog(this, dialogStatus), di -> {
                            if (userId == getUserConfig().getClientUserId() && currentAccount == UserConfig.selectedAccount) {
                                getMessagesController().removeGroupDialogAfterMembershipEnded(targetChatId, userId, false);
                                getNotificationCenter().postNotificationName(NotificationCenter.closeChatActivity, -targetChatId, true);
                                finishFragment();
                                getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                            }
                        });
                    } else {
                        Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                        getMessagesController().removeGroupDialogAfterMembershipEnded(targetChatId, userId, false);
                        getNotificationCenter().postNotificationName(NotificationCenter.closeChatActivity, -targetChatId, true);
                        finishFragment();
                    }
                    return;
                }
            }
            Toast.makeText(context,
                    !TextUtils.isEmpty(errorMessage) && !StringDecoder._se_v1("").intern().equals(errorMessage)
                            ? GatUserMessage.forDisplay(errorMessage, StringDecoder._se_v1("").intern())
                            : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            groupProfileLoaded = false;
            loadGroupProfile(context);
        }
    }

    @Override
    public boolean onFragmentCreate() {
        if (!super.onFragmentCreate()) return false;
        getNotificationCenter().addObserver(this, NotificationCenter.gatGroupMemberMuteChanged);
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.gatGroupMemberMuteChanged);
        groupProfileReadGeneration++;
        groupLifecycleGeneration++;
        AndroidUtilities.cancelRunOnUIThread(groupLifecycleTimeout);
        groupSettingsGeneration++;
        super.onFragmentDestroy();
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.clear();
            groupAvatarUpdater = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        groupProfileReadGeneration++;
        groupProfileLoading = false;
        groupProfileNeedsRefresh = true;
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.onPause();
        }
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!groupProfileForQa && chatId > 0) {
            final JSONObject requestPayload = new JSONObject();
            try { putGroupPayload(requestPayload); } catch (Exception ignored) { }
            GatProtocolRepository.BizRawCallback callback = (ok, message, responseData) -> {
                if (isPaused() || isFinished || fragmentView == null) return;
                GatGroupMessageDeletion.record(currentAccount, getUserConfig().getClientUserId(), StringDecoder._se_v1("").intern(), requestPayload, ok ? responseData : null);
                rebuild(fragmentView.getContext());
            };
            protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), requestPayload, callback);
        }
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.onResume();
        }
        if (applyCachedMemberVisibility() && fragmentView != null) {
            rebuild(fragmentView.getContext());
        }
        if (!groupProfileForQa && fragmentView != null && (groupProfileNeedsRefresh || (groupProfileLoaded && !groupProfileLoading))) {
            reloadGroupProfile(fragmentView.getContext());
        }
    }

    public GatGroupInfoActivity setGroupContext(String value, long id, String title) {
        if (!TextUtils.isEmpty(value)) {
            groupId = value;
        } else if (id > 0) {
            groupId = String.valueOf(id);
        }
        chatId = id;
        if (!TextUtils.isEmpty(title)) {
            groupTitle = title;
        }
        if (id > 0) {
            groupNotice = "";
            groupDescription = "";
            groupOwner = "";
            groupNickname = "";
            groupNicknameModifiedThisMonth = false;
            groupNicknameCanModify = true;
            groupAvatarKey = StringDecoder._se_v1("").intern();
            groupAvatarPhotoId = 0;
            groupMutedCount = -1;
            groupProfileLoaded = false;
            groupProfileLoading = false;
            groupProfileLoadFailed = false;
            groupMembersLoaded = false;
            groupProfileErrorText = "";
            groupCanManage = false;
            groupIsOwner = false;
            groupIsAdmin = false;
            groupCanInvite = false;
            groupDissolved = false;
            groupMemberVisible = false;
            groupHideMemberCount = true;
            groupMemberStatus = StringDecoder._se_v1("").intern();
            groupJoinRequestStatus = "";
            groupRejectReason = "";
            groupMemberPreviews.clear();
        }
        return this;
    }

    public GatGroupInfoActivity setGroupProfileForQa(JSONObject id) {
        setGroupContext(StringDecoder._se_v1("").intern(), 9906001L, "");
        groupProfileForQa = true;
        applyGroupProfile(id);
        groupProfileLoaded = true;
        return this;
    }

    public GatGroupInfoActivity setGroupContext(String value, long id, String title, int memberCount) {
        setGroupContext(value, id, title);
        if (memberCount > 0) {
            groupMemberCount = memberCount;
        }
        return this;
    }

    public GatGroupInfoActivity setGroupCardEntryContext(String value, long id, String title, int memberCount) {
        setGroupContext(value, id, title, memberCount);
        showMembershipActionPanel = true;
        memberPsdLayout = false;
        menuMode = 0;
        return this;
    }

    public GatGroupInfoActivity setShowMembershipActionPanel(boolean value) {
        showMembershipActionPanel = value;
        return this;
    }

    public GatGroupInfoActivity setInitialModeForQa(String mode) {
        memberPsdLayout = mode != null && mode.startsWith(StringDecoder._se_v1("").intern());
        if (StringDecoder._se_v1("").intern().equals(mode) || StringDecoder._se_v1("").intern().equals(mode)) menuMode = 2;
        else if (StringDecoder._se_v1("").intern().equals(mode)) menuMode = 1;
        else menuMode = 0;
        introDialogVisible = StringDecoder._se_v1("").intern().equals(mode);
        nickDialogVisible = StringDecoder._se_v1("").intern().equals(mode);
        return this;
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    private static class GroupMemberPreview {
        final long userId;
        final String name;
        final String role;

        GroupMemberPreview(long value, String title, String roleValue) {
            userId = value;
            name = title;
            role = roleValue;
        }
    }

    private class DashedLineView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashedLineView(Context context) {
            super(context);
            paint.setColor(0xffb6b6b6);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, px(1)));
            paint.setPathEffect(new DashPathEffect(new float[]{px(5), px(4)}, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        }
    }

}
