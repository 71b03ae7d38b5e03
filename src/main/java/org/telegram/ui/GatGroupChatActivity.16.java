package org.telegram.ui;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatChatMessageScrollView;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private boolean adminGroupPsdMode;
    private boolean adminGroupSimplePopup;
    private long chatId;
    private FrameLayout groupCardOverlay;
    private boolean groupDissolved;
    private LinearLayout groupMessageContentView;
    private GatChatMessageScrollView groupMessageScrollView;
    private FrameLayout groupNoticeDetailOverlay;
    private boolean groupProfileLoaded;
    private TextView groupVoiceRecordHint;
    private boolean groupVoiceRecording;
    private boolean groupVoiceCancelRequested;
    private float groupVoiceTouchDownY;
    private FrameLayout imagePreviewOverlay;
    private int longPressMode;
    private FrameLayout longPressOverlay;
    private boolean longPressRecallSubMenuVisible;
    private boolean memberGroupPsdMode;
    private boolean memberPopup;
    private EditText messageInput;
    private boolean morePanel;
    private FrameLayout redPacketOverlay;
    private FrameLayout root;
    private FrameLayout shareCardPickerOverlay;
    private final ArrayList<GroupMessageItem> groupMessages = new ArrayList<>();
    private final HashMap<Long, String> groupMemberNicknameLabels = new HashMap<>();
    private final ArrayList<String> removedGroupMessageIds = new ArrayList<>();
    private final ArrayList<Integer> groupMultiSelectedMessageIds = new ArrayList<>();
    private int inputPanelMode = 0;
    private String draftText = "";
    // Integer.MIN_VALUE means no anchor has been recorded.
    private int longPressAnchorLeftPx = Integer.MIN_VALUE;
    private String groupMemberStatus;

    private void handleGroupVoiceMessageClick(Context context, GroupMessageItem item) {
        MessageObject voiceMessage = item == null ? null : item.playbackMessage();
        if (voiceMessage == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        MediaController controller = MediaController.getInstance();
        if (controller.isPlayingMessage(voiceMessage) && !controller.isMessagePaused()) {
            controller.pauseMessage(voiceMessage);
            return;
        }
        if (!controller.playMessage(voiceMessage)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean handleGroupVoiceTouch(Context context, MotionEvent event) {
        if (event == null) {
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            groupVoiceTouchDownY = event.getRawY();
            groupVoiceCancelRequested = false;
            startGroupVoiceRecording(context);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (groupVoiceRecording) {
                // Sliding up far enough marks the recording for cancellation.
                boolean cancel = (groupVoiceTouchDownY - event.getRawY()) >= AndroidUtilities.dp(60.0F);
                if (groupVoiceCancelRequested != cancel) {
                    groupVoiceCancelRequested = cancel;
                    updateGroupVoiceRecordDisplay();
                }
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            if (groupVoiceRecording) {
                groupVoiceCancelRequested = (groupVoiceTouchDownY - event.getRawY()) >= AndroidUtilities.dp(60.0F);
            }
            finishGroupVoiceRecording(context, !groupVoiceCancelRequested);
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            finishGroupVoiceRecording(context, false);
            return true;
        }
        return true;
    }

    private boolean hasGroupNotice() {
        return !TextUtils.isEmpty(currentGroupNoticeText());
    }

    private static boolean hasImageMedia(TLRPC.Message message) {
        return messagePhoto(message) != null || messageImageDocument(message) != null;
    }

    private boolean hasLongPressAnchor() {
        return longPressAnchorLeftPx != Integer.MIN_VALUE;
    }

    private boolean hasSameGroupRandomId(GroupMessageItem item, GroupMessageItem other) {
        return item != null && other != null && item.sourceMessage != null && other.sourceMessage != null
                && item.sourceMessage.random_id != 0L && item.sourceMessage.random_id == other.sourceMessage.random_id;
    }

    private boolean hasSameGroupRedPacketId(GroupMessageItem item, GroupMessageItem other) {
        String redPacketId = groupRedPacketId(item);
        return !TextUtils.isEmpty(redPacketId) && TextUtils.equals(redPacketId, groupRedPacketId(other));
    }

    private void hideGroupCardOverlay() {
        boolean wasVisible = groupCardOverlay != null && groupCardOverlay.getParent() != null;
        if (groupCardOverlay != null && groupCardOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) groupCardOverlay.getParent()).removeView(groupCardOverlay);
        }
        groupCardOverlay = null;
        if (wasVisible) {
            startGroupAutoRefresh();
        }
    }

    private void hideGroupNoticeDetail() {
        if (groupNoticeDetailOverlay == null) {
            return;
        }
        if (groupNoticeDetailOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) groupNoticeDetailOverlay.getParent()).removeView(groupNoticeDetailOverlay);
        }
        groupNoticeDetailOverlay = null;
    }

    private void hideGroupVoiceRecordHint() {
        if (groupVoiceRecordHint != null && groupVoiceRecordHint.getParent() instanceof FrameLayout) {
            ((FrameLayout) groupVoiceRecordHint.getParent()).removeView(groupVoiceRecordHint);
        }
        groupVoiceRecordHint = null;
    }

    private void hideImagePreview() {
        boolean wasVisible = isImagePreviewVisible();
        if (imagePreviewOverlay != null && imagePreviewOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) imagePreviewOverlay.getParent()).removeView(imagePreviewOverlay);
        }
        imagePreviewOverlay = null;
        if (wasVisible) {
            startGroupAutoRefresh();
        }
    }

    private void hideRecallStatusSubMenu(Context context) {
        if (!longPressRecallSubMenuVisible) {
            return;
        }
        longPressRecallSubMenuVisible = false;
        if (root != null && longPressOverlay != null) {
            buildLongPressOverlay(context);
        }
    }

    private void hideRedPacketOverlay() {
        boolean wasVisible = isRedPacketOverlayVisible();
        if (redPacketOverlay != null && redPacketOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) redPacketOverlay.getParent()).removeView(redPacketOverlay);
        }
        redPacketOverlay = null;
        if (wasVisible) {
            startGroupAutoRefresh();
        }
    }

    private void hideShareCardPicker() {
        if (shareCardPickerOverlay != null && shareCardPickerOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) shareCardPickerOverlay.getParent()).removeView(shareCardPickerOverlay);
        }
        shareCardPickerOverlay = null;
    }

    private int[] imageBubbleSizeDp(GroupMessageItem item) {
        int[] size = GatChatImageUtils.fittedMessageSize(item == null ? null : item.sourceMessage, 236, 260, 120, 100,
                164, 112);
        // Bubble padding, plus extra height when a reply summary is shown.
        return new int[]{size[0] + 16, size[1] + 38 + (item != null && item.hasReplySummary() ? 30 : 0)};
    }

    private String incomingGroupMessageDisplayName(GroupMessageItem item) {
        long senderUserId = groupMessageSenderUserId(item, false);
        String nicknameLabel = groupMemberNicknameLabels.get(senderUserId);
        TLRPC.User user = senderUserId > 0L
                ? MessagesController.getInstance(UserConfig.selectedAccount).getUser(Long.valueOf(senderUserId))
                : null;
        String userName = user == null ? "" : UserObject.getUserName(user);
        String fallbackName = StringDecoder.decodeString("").intern();
        return firstNonEmpty(nicknameLabel, userName,
                item != null && !fallbackName.equals(item.senderName) ? item.senderName : "", fallbackName);
    }

    private int indexOfEquivalentGroupMessage(GroupMessageItem item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < groupMessages.size(); i++) {
            GroupMessageItem existing = groupMessages.get(i);
            if (existing == null) {
                continue;
            }
            if (!TextUtils.isEmpty(item.messageId) && TextUtils.equals(existing.messageId, item.messageId)) {
                return i;
            }
            if (hasSameGroupRandomId(existing, item)) {
                return i;
            }
            if (hasSameGroupRedPacketId(existing, item)) {
                return i;
            }
            // Same direction and content sent within two seconds counts as the same message.
            if (existing.outgoing == item.outgoing && TextUtils.equals(existing.content, item.content)
                    && TextUtils.equals(existing.replySummary, item.replySummary)
                    && Math.abs(existing.date - item.date) <= 2) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfPreviewImage(ArrayList<TLRPC.Message> list, TLRPC.Message message) {
        if (message == null) {
            return 0;
        }
        for (int i = 0; i < list.size(); i++) {
            TLRPC.Message candidate = list.get(i);
            if (candidate == message || candidate != null && candidate.id == message.id) {
                return i;
            }
        }
        return !list.isEmpty() ? -1 : 0;
    }

    private int inputBarBottomOffsetDp() {
        return panelHeightDp();
    }

    private int inputPanelBottomOffsetDp() {
        return 0;
    }

    private TLRPC.InputPeer inputPeerForCurrentGroup() {
        if (chatId <= 0L) {
            return null;
        }
        return MessagesController.getInstance(UserConfig.selectedAccount).getInputPeer(-chatId);
    }

    private int inputStackBottomMarginPx(int panelHeightDp) {
        return AndroidUtilities.dp(s(panelHeightDp));
    }

    private void insertDraftText(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (messageInput == null) {
            draftText = (draftText == null ? "" : draftText) + text;
            updateInlineSendButtonVisibility();
            return;
        }
        int selectionStart = Math.max(0, messageInput.getSelectionStart());
        int selectionEnd = Math.max(0, messageInput.getSelectionEnd());
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);
        messageInput.getText().replace(start, end, text);
        messageInput.setSelection(start + text.length());
        draftText = messageInput.getText().toString();
        updateInlineSendButtonVisibility();
    }

    private void insertGroupMention(Context context, GroupMessageItem item, boolean dismissLongPress) {
        if (!canSendCurrentGroupMessage()) {
            Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (dismissLongPress && longPressMode != 0) {
            dismissLongPressOverlay(context);
        }
        memberPopup = false;
        if (inputPanelMode != 0 || morePanel) {
            switchInputPanel(context, 0, false);
        }
        insertDraftText(StringDecoder.decodeString("").intern() + groupMessageSenderDisplayName(item)
                + StringDecoder.decodeString("").intern());
        AndroidUtilities.runOnUIThread(this::focusGroupMessageInputAndShowKeyboard, 80L);
    }

    private boolean isAdminLongPressMode() {
        return longPressMode == 1
                || longPressMode == 2
                || longPressMode == 3
                || longPressMode == 4;
    }

    private boolean isAdminLongPressRightPointerSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null && (slice.leftPx == 460 || slice.leftPx == 459) && slice.topPx == 784 && slice.widthPx == 43 && slice.heightPx == 49;
    }

    private boolean isAdminLongPressTopPointerSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null && slice.topPx == 556 && slice.widthPx == 49 && slice.heightPx == 43;
    }

    private boolean isAdminPopupAction(String label) {
        boolean adminRecall = StringDecoder.decodeString("").intern().equals(label)
                || StringDecoder.decodeString("").intern().equals(label);
        if (!adminRecall) {
            return false;
        }
        if (adminGroupPsdMode) {
            return true;
        }
        return !memberGroupPsdMode && !adminGroupSimplePopup;
    }

    private boolean isAdminRecallSubMenuSlice(GatSliceStateRenderer.RenderedSlice slice) {
        if (slice == null) {
            return false;
        }
        int right = slice.leftPx + slice.widthPx;
        int bottom = slice.topPx + slice.heightPx;
        return (slice.leftPx >= 488 && right <= 660 && slice.topPx >= 557 && bottom <= 733)
                || slice.matches(460, 626, 33, 37);
    }

    private boolean isCurrentGroupMessage(TLRPC.Message message, long randomId) {
        if (message == null || message.id <= 0) {
            return false;
        }
        long messageDialogId = message.dialog_id != 0 ? message.dialog_id : dialogIdFromMessagePeer(message.peer_id);
        boolean sameGroup = messageDialogId == currentGroupDialogId() || message.out;
        if (!sameGroup) {
            return false;
        }
        if (randomId == 0 || message.random_id == randomId) {
            return true;
        }
        return message.out;
    }

    private boolean isCurrentGroupRedPacketTarget(RedPacketRuntimeState state) {
        long clientUserId = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        return clientUserId > 0 && state != null && state.targetUserId == clientUserId;
    }

    private boolean isGlobalRecallAccountType(String accountType) {
        String normalized = accountType == null ? "" : accountType.trim().toLowerCase(Locale.US);
        return normalized.equals(StringDecoder.decodeString("").intern())
                || normalized.equals(StringDecoder.decodeString("").intern())
                || normalized.contains(StringDecoder.decodeString("").intern())
                || normalized.equals(StringDecoder.decodeString("").intern())
                || normalized.equals(StringDecoder.decodeString("").intern())
                || normalized.equals(StringDecoder.decodeString("").intern())
                || normalized.contains(StringDecoder.decodeString("").intern());
    }

    private boolean isGroupAccessBlocked() {
        if (groupDissolved) {
            return true;
        }
        return groupProfileLoaded && !TextUtils.equals(StringDecoder.decodeString(""), groupMemberStatus);
    }

    private boolean isGroupImeVisible() {
        if (root == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets insets = root.getRootWindowInsets();
            return insets != null && insets.isVisible(WindowInsets.Type.ime());
        }
        Rect bounds = new Rect();
        root.getWindowVisibleDisplayFrame(bounds);
        int keyboardHeight = root.getRootView().getHeight() - bounds.bottom;
        return keyboardHeight > AndroidUtilities.dp(100.0F);
    }

    private boolean isGroupMultiSelected(GroupMessageItem item) {
        int messageId = messageIntId(item);
        return messageId > 0 && groupMultiSelectedMessageIds.contains(messageId);
    }

    private static boolean isImageDocument(TLRPC.Document document) {
        return document != null
                && document.mime_type != null
                && document.mime_type.toLowerCase(Locale.US).startsWith(StringDecoder.decodeString(""));
    }

    private boolean isImageLongPressMode() {
        return longPressMode == 2
                || longPressMode == 4
                || longPressMode == 6
                || longPressMode == 8;
    }

    private boolean isImagePreviewVisible() {
        return imagePreviewOverlay != null && imagePreviewOverlay.getParent() != null;
    }

    private boolean isMemberLongPressMode() {
        return longPressMode == 5
                || longPressMode == 6
                || longPressMode == 7
                || longPressMode == 8;
    }

    private boolean isMemberLongPressRightPointerSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null && slice.leftPx == 486 && slice.topPx == 782 && slice.widthPx == 43 && slice.heightPx == 49;
    }

    private boolean isMemberLongPressTopPointerSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null && slice.topPx == 558 && slice.widthPx == 49 && slice.heightPx == 43;
    }

    private boolean isOwnGroupRedPacket(GroupMessageItem item, RedPacketRuntimeState state) {
        if (item != null && item.outgoing) {
            return true;
        }
        long clientUserId = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        return clientUserId > 0 && state != null && state.senderUserId == clientUserId;
    }

    private boolean isRedPacketOverlayVisible() {
        return redPacketOverlay != null && redPacketOverlay.getParent() != null;
    }

    private boolean isRemovedGroupMessageId(String messageId) {
        return !TextUtils.isEmpty(messageId) && removedGroupMessageIds.contains(messageId);
    }

    private boolean isSameGroupDialogPreview(MessagesController controller, long dialogId, TLRPC.Message targetMessage) {
        if (controller == null || targetMessage == null) {
            return false;
        }
        ArrayList<MessageObject> dialogMsgs = controller.dialogMessage.get(dialogId);
        if (dialogMsgs == null || dialogMsgs.isEmpty() || dialogMsgs.get(0) == null || dialogMsgs.get(0).messageOwner == null) {
            return false;
        }
        TLRPC.Message preview = dialogMsgs.get(0).messageOwner;
        boolean sameId = targetMessage.id != 0 && preview.id == targetMessage.id;
        boolean sameRandomId = targetMessage.random_id != 0 && preview.random_id == targetMessage.random_id;
        if (!sameId && !sameRandomId) {
            return false;
        }
        return preview.date == targetMessage.date
                && preview.out == targetMessage.out
                && TextUtils.equals(preview.message, targetMessage.message);
    }

    private boolean jsonBoolean(JSONObject object, String name, boolean defaultValue) {
        if (object == null || TextUtils.isEmpty(name) || !object.has(name) || object.isNull(name)) {
            return defaultValue;
        }
        Object value = object.opt(name);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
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
        return defaultValue;
    }

    private void keepGroupMessagesAtBottomDuringKeyboardTransition() {
        if (groupMessageScrollView == null || groupMessageContentView == null) {
            return;
        }
        groupMessageScrollView.beginBottomAnchorTransition();
    }

}
