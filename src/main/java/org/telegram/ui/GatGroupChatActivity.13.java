package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.He4c3443d;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private long chatId;
    private FrameLayout root;
    private EditText messageInput;
    private boolean memberPopup;
    private boolean morePanel;
    private int longPressMode;
    private boolean longPressRecallSubMenuVisible;
    private FrameLayout longPressOverlay;
    private final HashMap<Long, String> groupMemberRoleLabels = new HashMap<>();
    private final HashMap<Long, String> groupMemberNicknameLabels = new HashMap<>();
    private int groupMemberNamesRequestGeneration;
    private boolean groupMemberNamesLoading;
    private boolean groupMessageActionSubmitting;
    private boolean groupMultiSelectMode;
    private boolean groupMultiSelectAdminAction;
    private final ArrayList<Integer> groupMultiSelectedMessageIds = new ArrayList<>();
    private int inputPanelMode = 0;
    private boolean groupSendCardEnabled;
    private boolean groupVoiceRecording;
    private long groupVoiceRecordStartedAt;

    private void deleteGroupMultiSelectedMessages(Context context) {
        if (groupMultiSelectedMessageIds.isEmpty()) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Integer> ids = new ArrayList<>(groupMultiSelectedMessageIds);
        Runnable afterDelete = () -> {
            groupMultiSelectMode = false;
            groupMultiSelectedMessageIds.clear();
            if (groupMultiSelectAdminAction) {
                syncModerateGroupMessage(context, He4c3443d._se_v1("").intern());
            }
            groupMultiSelectAdminAction = false;
            if (root != null && !isImagePreviewVisible()) {
                rebuild(context);
            }
        };
        deleteOrRevokeGroupMessages(context, ids, false, He4c3443d._se_v1("").intern(), afterDelete);
    }

    private void deleteOrRevokeGroupMessages(Context context, List<Integer> ids, boolean revoke, String successText, Runnable afterSuccess) {
        if (groupMessageActionSubmitting) {
            return;
        }
        if (ids == null || ids.isEmpty()) {
            Toast.makeText(context, revoke ? "" : "", Toast.LENGTH_SHORT).show();
            return;
        }
        groupMessageActionSubmitting = true;
        TLRPC.TL_messages_deleteMessages request = new TLRPC.TL_messages_deleteMessages();
        request.revoke = revoke;
        request.id.addAll(ids);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            groupMessageActionSubmitting = false;
            if (error != null) {
                Toast.makeText(context, error.text != null ? GatUserMessage.forDisplay(error.text, He4c3443d._se_v1("").intern()) : revoke ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            applyGroupMessagesRemoval(ids, response);
            dismissLongPressOverlay(context);
            Toast.makeText(context, successText, Toast.LENGTH_SHORT).show();
            if (afterSuccess != null) {
                afterSuccess.run();
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private long dialogIdFromMessagePeer(TLRPC.Peer peer) {
        if (peer == null) {
            return 0;
        }
        if (peer.chat_id != 0) {
            return -peer.chat_id;
        }
        if (peer.channel_id != 0) {
            return -peer.channel_id;
        }
        return peer.user_id;
    }

    private void disableTapFeedback(View view) {
        if (view == null) {
            return;
        }
        view.setSoundEffectsEnabled(false);
        view.setHapticFeedbackEnabled(false);
        view.setFocusable(false);
        view.setPressed(false);
        view.setStateListAnimator(null);
        view.setForeground(null);
        if (Build.VERSION.SDK_INT >= 26) {
            view.setDefaultFocusHighlightEnabled(false);
        }
    }

    private void dismissInputPanelForAction(Context context) {
        closeInputPanel();
        memberPopup = false;
        if (root != null && context != null && !isImagePreviewVisible()) {
            rebuild(context);
        }
    }

    private void dismissLongPressOverlay(Context context) {
        boolean hadAnchor = hasLongPressAnchor();
        longPressMode = 0;
        longPressRecallSubMenuVisible = false;
        clearLongPressAnchor();
        if (!hadAnchor || longPressOverlay == null) {
            rebuild(context);
            return;
        }
        if (longPressOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) longPressOverlay.getParent()).removeView(longPressOverlay);
        }
        longPressOverlay = null;
    }

    private int dynamicBubbleHeightDp(GroupMessageItem item) {
        if (item != null && (item.isSystemNotice() || item.isRecallNotice())) {
            return 46;
        }
        if (item != null && item.isImage()) {
            return imageBubbleSizeDp(item)[1];
        }
        int height = item != null && item.hasReplySummary() ? 32 : 0;
        if (item != null && item.isPlayableAudio()) {
            return height + 68 + (item.hasVisibleTranscription() ? 42 : 0);
        }
        if (item != null && item.isTransfer()) {
            return height + 96;
        }
        if (item != null && item.isRedPacket()) {
            return height + 96 + redPacketClaimHintExtraDp(item);
        }
        if (item != null && (item.isContactCard() || item.isGroupCard() || item.isFile())) {
            return height + 106;
        }
        return groupTextBubbleMetrics(item).heightDp;
    }

    private int dynamicMessageBottomInsetDp() {
        return 64;
    }

    private int dynamicMessageViewportBottomInsetDp() {
        return 0;
    }

    private boolean ensureGroupCardFeatureEnabled(Context context) {
        if (groupSendCardEnabled || currentUserCanBypassGroupCardSwitch()) {
            return true;
        }
        Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        return false;
    }

    private boolean ensureGroupRecordAudioPermission(Context context) {
        Activity activity = getParentActivity();
        if (activity == null) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        String permission = He4c3443d._se_v1("").intern();
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[]{ permission }, 6509);
        Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        return false;
    }

    private void ensureGroupRedPacketDetailForCard(Context context, GroupMessageItem item, RedPacketPayload payload) {
        if (payload == null || TextUtils.isEmpty(payload.redPacketId)) {
            return;
        }
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, true);
        if (state == null || state.loading) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean outgoingUnclaimedState = item != null && item.outgoing && !groupRedPacketClaimedForCard(item, payload);
        if ((state.detailLoaded && !outgoingUnclaimedState) || (state.lastCardDetailRequestMs > 0L && now - state.lastCardDetailRequestMs < 10000L)) {
            return;
        }
        boolean wasClaimed = groupRedPacketClaimedForCard(item, payload);
        state.lastCardDetailRequestMs = now;
        state.loading = true;
        JSONObject req = new JSONObject();
        try {
            req.put(He4c3443d._se_v1("").intern(), payload.redPacketId);
            req.put(He4c3443d._se_v1("").intern(), payload.redPacketId);
            putGroupPayload(req);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(He4c3443d._se_v1("").intern(), req, (success, msg, data) -> {
            RedPacketRuntimeState current = groupRedPacketRuntimeState(item, payload, true);
            if (current == null) {
                return;
            }
            boolean oldExclusive = current.exclusive;
            long oldTargetId = current.targetUserId;
            String oldTargetName = current.targetName;
            current.loading = false;
            if (success) {
                current.apply(data != null ? data.optJSONObject(He4c3443d._se_v1("").intern()) : null);
            } else if (!TextUtils.isEmpty(msg)) {
                current.message = msg;
            }
            boolean semanticChanged = oldExclusive != current.exclusive
                    || oldTargetId != current.targetUserId
                    || !TextUtils.equals(oldTargetName, current.targetName);
            if (root != null && !isRedPacketOverlayVisible() && (semanticChanged || wasClaimed != groupRedPacketClaimedForCard(item, payload))) {
                rebuild(context);
            }
        });
    }

    private boolean ensureGroupSendAllowedForPanel(Context context) {
        if (!shouldUseRealGroupData() || chatId <= 0) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!canSendCurrentGroupMessage()) {
            Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void enterGroupMultiSelectMode(Context context) {
        MessageObject selected = currentSelectedGroupMessageObject();
        if (selected != null && selected.isVoice()) {
            return;
        }
        int messageId = currentLongPressMessageIdInt();
        if (messageId <= 0) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
            return;
        }
        groupMultiSelectMode = true;
        if (messageInput != null) {
            AndroidUtilities.hideKeyboard(messageInput);
        }
        inputPanelMode = 0;
        morePanel = false;
        groupMultiSelectAdminAction = isAdminLongPressMode();
        groupMultiSelectedMessageIds.clear();
        groupMultiSelectedMessageIds.add(messageId);
        dismissLongPressOverlay(context);
        if (root != null) {
            rebuild(context);
        }
    }

    private int estimateNoticeLineCount(String notice, int unitsPerLine, int maxLines) {
        if (TextUtils.isEmpty(notice)) {
            return 1;
        }
        String clean = notice.replace(He4c3443d._se_v1("").intern(), "");
        String[] lines = clean.split(He4c3443d._se_v1("").intern(), -1);
        int count = 0;
        for (String item : lines) {
            int units = item.codePointCount(0, item.length());
            count += Math.max(1, (units + unitsPerLine - 1) / unitsPerLine);
            if (count >= maxLines) {
                return maxLines;
            }
        }
        return Math.max(1, Math.min(maxLines, count));
    }

    private void exitGroupMultiSelectMode(Context context) {
        groupMultiSelectMode = false;
        groupMultiSelectAdminAction = false;
        groupMultiSelectedMessageIds.clear();
        if (root != null) {
            rebuild(context);
        }
    }

    private String extractGroupNotice(JSONObject noticeData, JSONObject result) {
        String key = He4c3443d._se_v1("").intern();
        String who = trimJsonString(result.optString(key, ""));
        if (TextUtils.isEmpty(who)) {
            who = trimJsonString(result.optString(He4c3443d._se_v1("").intern(), ""));
        }
        if (TextUtils.isEmpty(who)) {
            JSONArray data = noticeData.optJSONArray(He4c3443d._se_v1("").intern());
            JSONObject first = data != null ? data.optJSONObject(0) : null;
            if (first != null) {
                who = firstNonEmpty(first.optString(key, ""), first.optString(He4c3443d._se_v1("").intern(), ""), first.optString(He4c3443d._se_v1("").intern(), ""), first.optString(He4c3443d._se_v1("").intern(), ""));
            }
        }
        return who;
    }

    private TextView fallbackPickerAvatar(Context context, String name, int color) {
        String initial = firstNonEmpty(name, He4c3443d._se_v1("").intern());
        if (initial.length() > 1) {
            initial = initial.substring(0, 1);
        }
        TextView avatar = text(context, initial, 20, 0xFFFFFFFF, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(circleDrawable(color, 0));
        return avatar;
    }

    private void finishGroupVoiceRecording(Context context, boolean send) {
        if (!groupVoiceRecording) {
            return;
        }
        long duration = System.currentTimeMillis() - groupVoiceRecordStartedAt;
        groupVoiceRecording = false;
        stopGroupVoiceRecordTimer();
        hideGroupVoiceRecordHint();
        updateGroupVoiceInputModeViews();
        if (!send) {
            MediaController.getInstance().stopRecording(0, false, 0, false, 0);
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (duration < 800) {
            MediaController.getInstance().stopRecording(0, false, 0, false, 0);
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        MediaController.getInstance().stopRecording(1, true, 0, false, 0);
        Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
        scheduleGroupHistoryRefresh(1200);
        scheduleGroupHistoryRefresh(3200);
    }

    private void finishLoadingGroupMemberNames(int generation, HashMap<Long, String> nicknames, HashMap<Long, String> roles) {
        if (generation != groupMemberNamesRequestGeneration) {
            return;
        }
        groupMemberNamesLoading = false;
        logGroupChatDetail(He4c3443d._se_v1("").intern(), new StringBuilder(He4c3443d._se_v1("").intern()).append(nicknames.size()).append(He4c3443d._se_v1("").intern()).append(roles.size()).toString());
        boolean changed = !groupMemberNicknameLabels.equals(nicknames) || !groupMemberRoleLabels.equals(roles);
        groupMemberNicknameLabels.clear();
        groupMemberNicknameLabels.putAll(nicknames);
        if (!roles.isEmpty()) {
            groupMemberRoleLabels.clear();
            groupMemberRoleLabels.putAll(roles);
        }
        if (!changed) {
            return;
        }
        refreshGroupMessageNames();
        if (root != null && !isImagePreviewVisible()) {
            rebuild(root.getContext());
        }
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            value = trimJsonString(value);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private void focusGroupMessageInputAndShowKeyboard() {
        if (messageInput == null) {
            return;
        }
        keepGroupMessagesAtBottomDuringKeyboardTransition();
        messageInput.requestFocus();
        messageInput.requestFocusFromTouch();
        AndroidUtilities.showKeyboard(messageInput);
    }

    private String formatBusinessAmount(String amount) {
        if (TextUtils.isEmpty(amount)) {
            return He4c3443d._se_v1("").intern();
        }
        String prefix = He4c3443d._se_v1("").intern();
        String value = amount.replace(prefix, "").replace(He4c3443d._se_v1("").intern(), "").trim();
        if (TextUtils.isEmpty(value)) {
            value = He4c3443d._se_v1("").intern();
        }
        return prefix + value;
    }

    private String formatGroupVoiceRecordElapsed() {
        long seconds = Math.max(0, System.currentTimeMillis() - groupVoiceRecordStartedAt) / 1000L;
        return String.format(Locale.getDefault(), He4c3443d._se_v1("").intern(), seconds / 60L, seconds % 60L);
    }
}
