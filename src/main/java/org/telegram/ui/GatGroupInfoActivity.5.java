package org.telegram.ui;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatGroupMessageDeletion;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ImageUpdater;

public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {

    private static final int INFO_CARD_ROWS = 5;

    private ScrollView groupInfoScrollView;
    private String groupId = StringDecoder.decodeString("").intern();

    private String groupTitle = "";

    private String groupAvatarKey = StringDecoder.decodeString("").intern();

    private long chatId;
    private boolean groupProfileLoaded;
    private boolean groupProfileLoading;
    private boolean groupProfileLoadFailed;
    private boolean groupProfileForQa;
    private boolean groupIsAdmin;
    private boolean groupIsOwner;
    private boolean groupHideMemberCount = true;
    private boolean groupReportSubmitting;
    private boolean groupAvatarSaving;
    private int groupMemberCount;

    private final ArrayList<GroupMemberPreview> groupMemberPreviews = new ArrayList<>();

    private long groupAvatarPhotoId;
    private ImageUpdater groupAvatarUpdater;
    private boolean clearHistorySubmitting;
    private boolean groupCanClearHistoryForAll;
    private String groupNotice = "";

    private String groupMemberStatus = StringDecoder.decodeString("").intern();
    private boolean groupDissolved;

    private boolean groupMembersLoaded;

    private String groupJoinRequestStatus = "";
    private String groupRejectReason = "";

    private boolean isActiveGroupMember() {
        return TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus);
    }

    private boolean isGroupAccessBlocked() {
        if (groupDissolved) {
            return true;
        }
        return groupProfileLoaded && !TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus);
    }

    private String groupAccessStateText() {
        if (groupDissolved || TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) {
            return StringDecoder.decodeString("").intern();
        }
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) {
            return StringDecoder.decodeString("").intern();
        }
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus) || TextUtils.equals(StringDecoder.decodeString("").intern(), groupJoinRequestStatus)) {
            return StringDecoder.decodeString("").intern();
        }
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus) || TextUtils.equals(StringDecoder.decodeString("").intern(), groupJoinRequestStatus)) {
            return TextUtils.isEmpty(groupRejectReason) ? StringDecoder.decodeString("").intern() : new StringBuilder(StringDecoder.decodeString("").intern()).append(groupRejectReason).toString();
        }
        return StringDecoder.decodeString("").intern();
    }

    private String currentGroupId() {
        if (!TextUtils.isEmpty(groupId)) {
            return groupId;
        }
        return chatId > 0 ? String.valueOf(chatId) : StringDecoder.decodeString("").intern();
    }

    private void confirmGroupReport(Context context) {
        if (!GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        if (groupProfileForQa || !requireActiveGroup(context) || groupReportSubmitting) {
            return;
        }
        long pinnedChatId = chatId;
        long pinnedAccount = UserConfig.getInstance(currentAccount).getClientUserId();
        Context actionContext = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setMessage(StringDecoder.decodeString("").intern());
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        AlertDialog.OnButtonClickListener buttonClick = (dialogInterface, which) -> {
            if (groupReportSubmitting || groupProfileForQa || chatId != pinnedChatId || currentAccount != UserConfig.selectedAccount || pinnedAccount <= 0 || UserConfig.getInstance(currentAccount).getClientUserId() != pinnedAccount || !requireActiveGroup(actionContext)) {
                return;
            }
            JSONObject payload = new JSONObject();
            putGroupPayload(payload);
            groupReportSubmitting = true;
            GatNativeChat.request(GatGroupInfoActivity.this, "", payload, (success, msg, data) -> {
                groupReportSubmitting = false;
                if (isPaused() || getParentActivity() == null || chatId != pinnedChatId || currentAccount != UserConfig.selectedAccount || UserConfig.getInstance(currentAccount).getClientUserId() != pinnedAccount) {
                    return;
                }
                String text = success
                        ? StringDecoder.decodeString("").intern()
                        : firstNonEmpty(GatUserMessage.forDisplay(msg, StringDecoder.decodeString("").intern()), StringDecoder.decodeString("").intern());
                Toast.makeText(actionContext, text, Toast.LENGTH_SHORT).show();
            });
        };
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), buttonClick);
        showDialog(builder.create());
    }

    private void confirmClearGroupChatHistory(Context context, boolean forEveryone) {
        if (!GatGroupMessageDeletion.canDelete(currentAccount, -chatId)) {
            return;
        }
        if (clearHistorySubmitting) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (getParentActivity() == null) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(forEveryone ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        builder.setMessage(forEveryone
                ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern());
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        builder.setPositiveButton(forEveryone ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), (dialogInterface, which) -> clearGroupChatHistory(context, forEveryone));
        showDialog(builder.create());
    }

    private void clearGroupChatHistoryAuthorized(Context context, boolean forEveryone) {
        if (clearHistorySubmitting) {
            return;
        }
        if (isGroupAccessBlocked()) {
            Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (forEveryone && !groupCanClearHistoryForAll) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        long dialogId = -chatId;
        String clearFailed = StringDecoder.decodeString("").intern();
        if (chatId <= 0) {
            Toast.makeText(context, clearFailed, Toast.LENGTH_SHORT).show();
            return;
        }
        TLRPC.InputPeer inputPeer = getMessagesController().getInputPeer(dialogId);
        if (!(inputPeer instanceof TLRPC.TL_inputPeerChat) && !(inputPeer instanceof TLRPC.TL_inputPeerChannel)) {
            Toast.makeText(context, clearFailed, Toast.LENGTH_SHORT).show();
            return;
        }
        clearHistorySubmitting = true;
        long pinnedAccount = getUserConfig().getClientUserId();
        rebuild(context);
        boolean useChannelClear = inputPeer instanceof TLRPC.TL_inputPeerChannel;
        TLObject request;
        if (useChannelClear) {
            TLRPC.TL_channels_deleteHistory clearRequest = new TLRPC.TL_channels_deleteHistory();
            clearRequest.channel = MessagesController.getInputChannel(inputPeer);
            clearRequest.max_id = Integer.MAX_VALUE;
            clearRequest.for_everyone = forEveryone;
            request = clearRequest;
        } else {
            TLRPC.TL_messages_deleteHistory clearRequest = new TLRPC.TL_messages_deleteHistory();
            clearRequest.peer = inputPeer;
            clearRequest.max_id = Integer.MAX_VALUE;
            clearRequest.just_clear = true;
            clearRequest.revoke = forEveryone;
            request = clearRequest;
        }
        long pinnedDialogId = dialogId;
        getConnectionsManager().sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            clearHistorySubmitting = false;
            if (currentAccount != UserConfig.selectedAccount || pinnedAccount != getUserConfig().getClientUserId()) {
                return;
            }
            boolean success = error == null && (useChannelClear ? response instanceof TLRPC.Updates : response instanceof TLRPC.TL_messages_affectedHistory);
            if (!success) {
                rebuild(context);
                String text = error != null && error.text != null
                        ? GatUserMessage.forDisplay(error.text, StringDecoder.decodeString("").intern())
                        : StringDecoder.decodeString("").intern();
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                return;
            }
            if (useChannelClear) {
                getMessagesController().processUpdates((TLRPC.Updates) response, false);
            } else {
                TLRPC.TL_messages_affectedHistory affected = (TLRPC.TL_messages_affectedHistory) response;
                getMessagesController().processNewDifferenceParams(-1, affected.pts, -1, affected.pts_count);
            }
            getMessagesStorage().onDeleteQueryComplete(pinnedDialogId);
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            if (forEveryone) {
                syncClearGroupHistoryAction(context);
            }
            rebuild(context);
            Toast.makeText(context, forEveryone
                    ? StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        }), 2);
    }


    private int clearHistoryButtonTopDp() {
        return mineCardTopDp() + 184;
    }

    private long currentChatPhotoId() {
        TLRPC.Chat chat = chatForAvatar();
        if (chat == null || chat.photo == null || chat.photo instanceof TLRPC.TL_chatPhotoEmpty) {
            return groupAvatarPhotoId;
        }
        return chat.photo.photo_id > 0 ? chat.photo.photo_id : groupAvatarPhotoId;
    }

    private int currentGroupMemberCount() {
        if (groupProfileLoaded && groupMemberCount > 0) {
            return groupMemberCount;
        }
        if (groupMembersLoaded && !groupMemberPreviews.isEmpty()) {
            return groupMemberPreviews.size();
        }
        if (chatId > 0) {
            TLRPC.Chat chat = MessagesController.getInstance(UserConfig.selectedAccount).getChat(chatId);
            if (chat != null && chat.participants_count > 0) {
                return chat.participants_count;
            }
        }
        return groupMemberCount;
    }

    private ImageView cutImage(Context context, int res, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(res);
        image.setScaleType(scaleType);
        return image;
    }

    private int infoCardTopDp() {
        return memberStripHeightDp() + 14;
    }

    private boolean isCurrentUserGroupManagerRole() {
        return isManagerInfoRole();
    }

    private void handleGroupAvatarClick(Context context) {
        if (groupAvatarSaving) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!requireGroupManage(context, StringDecoder.decodeString("").intern())) {
            return;
        }
        ensureGroupAvatarUpdater();
        groupAvatarUpdater.openGallery();
    }

    private void handleMembershipAction(Context context) {
        if (groupProfileLoading) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (groupProfileLoadFailed) {
            reloadGroupProfile(context);
            return;
        }
        if (chatId <= 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isActiveGroupMember()) {
            openGroupChat(context);
            return;
        }
        if (groupDissolved || TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isJoinPending()) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        submitGroupJoinRequest(context);
    }


    private boolean isAdminInfoRole() {
        return hasActiveLoadedGroupProfile() && !groupIsOwner && groupIsAdmin;
    }

    private boolean hasActiveLoadedGroupProfile() {
        return groupProfileLoaded && isActiveGroupMember();
    }

    private int groupAvatarColor() {
        if (!TextUtils.isEmpty(groupAvatarKey) && !StringDecoder.decodeString("").intern().equals(groupAvatarKey)) {
            int index = (groupAvatarKey.hashCode() & 0x7fffffff) % 6;
            return (new int[]{})[index];
        }
        return -16750849;
    }

    private View groupAvatarView(Context context, int size) {
        return GatGroupAvatarHelper.createGroupAvatar(context, currentAccount, chatId, groupTitle, groupAvatarKey, size, px(size / 2.0f), px(18));
    }

    private void ensureGroupAvatarUpdater() {
        if (groupAvatarUpdater != null) {
            return;
        }
        groupAvatarUpdater = new ImageUpdater(false, 2, false);
        groupAvatarUpdater.setCanSelectVideo(false);
        groupAvatarUpdater.parentFragment = this;
        groupAvatarUpdater.setDelegate(this);
    }

    private int evenRowHeight(int totalHeight, int rows, int row) {
        if (rows <= 0) {
            return totalHeight;
        }
        return evenRowTop(totalHeight, rows, row + 1) - evenRowTop(totalHeight, rows, row);
    }

    private int evenRowTop(int totalHeight, int rows, int row) {
        if (rows <= 0 || row <= 0) {
            return 0;
        }
        return Math.round(totalHeight * row / (float) rows);
    }

    // The first info card row is 60dp high; the remaining rows share 210dp evenly.
    private int infoCardRowHeight(int row) {
        if (row <= 0) {
            return 60;
        }
        return evenRowHeight(210, INFO_CARD_ROWS, row - 1);
    }

    private int infoCardRowTop(int row) {
        if (row <= 0) {
            return 0;
        }
        return 60 + evenRowTop(210, INFO_CARD_ROWS, row - 1);
    }

    private int currentScrollY() {
        return groupInfoScrollView != null ? Math.max(0, groupInfoScrollView.getScrollY()) : 0;
    }

    private String groupMemberCountText() {
        applyCachedMemberVisibility();
        if (groupHideMemberCount) {
            return "";
        }
        int resolvedMemberCount = currentGroupMemberCount();
        return resolvedMemberCount > 0 ? resolvedMemberCount + StringDecoder.decodeString("").intern() : "";
    }

    private String groupNoticeSummary() {
        String text = groupNotice == null ? "" : groupNotice.replace('\n', ' ').replace('\r', ' ').trim();
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        int limit = 5;
        if (text.codePointCount(0, text.length()) <= limit) {
            return text;
        }
        int end = text.offsetByCodePoints(0, limit);
        return text.substring(0, end).trim() + StringDecoder.decodeString("").intern();
    }

    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            String trimmed = value == null ? "" : value.trim();
            if (!TextUtils.isEmpty(trimmed)) {
                return trimmed;
            }
        }
        return "";
    }

}
