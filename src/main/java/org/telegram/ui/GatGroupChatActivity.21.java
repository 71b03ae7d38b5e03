package org.telegram.ui;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.GatChatMessageScrollView;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private View activeBottomPanel;
    private long chatId;
    private ImageView gatLockButton;
    private FrameLayout groupCardOverlay;
    private LinearLayout groupMessageContentView;
    private GatChatMessageScrollView groupMessageScrollView;
    private TextView groupMultiSelectCountView;
    private boolean groupMultiSelectMode;
    private FrameLayout groupNoticeDetailOverlay;
    private TextView groupVoiceInputButton;
    private FrameLayout imagePreviewOverlay;
    private View inlineSendButton;
    private View inputBarView;
    private int longPressMode;
    private FrameLayout longPressOverlay;
    private boolean memberGroupPsdMode;
    private boolean memberPopup;
    private EditText messageInput;
    private boolean morePanel;
    private View plusButtonView;
    private boolean redPacketEntryLoading;
    private FrameLayout redPacketOverlay;
    private int replyToGroupMessageId;
    private FrameLayout root;
    private FrameLayout shareCardPickerOverlay;
    private boolean transferDetailLoading;
    private long appliedAppearanceRevision = -1L;
    private final ArrayList<GroupMessageItem> groupMessages = new ArrayList<>();
    private final ArrayList<GroupMessageItem> locallyConfirmedGroupMessages = new ArrayList<>();
    private final ArrayList<Integer> groupMultiSelectedMessageIds = new ArrayList<>();
    private final HashMap<Integer, GroupMessageItem> groupMultiSelectMessageItems = new HashMap<>();
    private final HashMap<Integer, FrameLayout> groupMultiSelectBubbleViews = new HashMap<>();
    private final HashMap<Integer, ChatMessageCell> groupMultiSelectNativeCells = new HashMap<>();
    private final HashMap<Integer, TextView> groupMultiSelectSelectorViews = new HashMap<>();
    private float scaleFactor = 1.0F;
    private int inputPanelMode = 0;
    private String replyToGroupSummary = "";

    private void openRedPacketMessage(Context context, GroupMessageItem item) {
        RedPacketPayload payload;
        if (item == null) {
            payload = null;
        } else {
            payload = item.redPacketPayload();
        }
        if (payload == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(payload.redPacketId)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (redPacketEntryLoading) {
            return;
        }
        redPacketEntryLoading = true;
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decodeString("").intern(), payload.redPacketId);
        } catch (Exception ignored) {
        }
        RedPacketPayload targetPayload = payload;
        GatProtocolRepository.BizRawCallback callback = (success, message, response) -> {
            redPacketEntryLoading = false;
            if (root != null && !isPaused()) {
                JSONObject data;
                if (response == null) {
                    data = null;
                } else {
                    data = response.optJSONObject(StringDecoder.decodeString("").intern());
                }
                // Only open the overlay when the server answered for the same red packet
                if (success && data != null
                        && targetPayload.redPacketId.equals(data.optString(StringDecoder.decodeString("").intern()))) {
                    RedPacketRuntimeState state = groupRedPacketRuntimeState(item, targetPayload, true);
                    state.apply(data);
                    if (state.exclusive && !isOwnGroupRedPacket(item, state) && !isCurrentGroupRedPacketTarget(state)) {
                        Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showRedPacketOverlay(context, item, targetPayload);
                    return;
                }
                Toast.makeText(context,
                        firstNonEmpty(GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()),
                                StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
            }
        };
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), request, callback);
    }

    private void openTransferEntry(Context context) {
        GatRealNameGate.requireApproved(this, () -> openApprovedTransferEntry(context));
    }

    private void openTransferMessage(Context context, GroupMessageItem item) {
        TransferPayload payload;
        if (item == null) {
            payload = null;
        } else {
            payload = item.transferPayload();
        }
        if (payload == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(payload.orderId)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (transferDetailLoading) {
            return;
        }
        transferDetailLoading = true;
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decodeString("").intern(), payload.orderId);
        } catch (Exception ignored) {
        }
        TransferPayload targetPayload = payload;
        GatProtocolRepository.BizRawCallback callback = (success, message, response) -> {
            transferDetailLoading = false;
            GatTransferActivity.presentGroupDetail(this, targetPayload.orderId, success, message, response);
        };
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), request, callback);
    }

    private int panelHeightDp() {
        int mode = this.inputPanelMode;
        if (mode != 0 && mode != 3 || morePanel) {
            if (mode != 1 && !morePanel) {
                return 200;
            }
            return morePanelHeightDp();
        }
        return 0;
    }

    // Accepts a number optionally preceded by one of the known id prefixes
    private static long parseFlexibleLong(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0L;
        }
        String trimmed = value.trim();
        if (trimmed.startsWith(StringDecoder.decodeString("").intern())) {
            trimmed = trimmed.substring(5);
        } else if (trimmed.startsWith(StringDecoder.decodeString("").intern())) {
            trimmed = trimmed.substring(6);
        } else if (trimmed.startsWith(StringDecoder.decodeString("").intern())) {
            trimmed = trimmed.substring(5);
        }
        try {
            return Long.parseLong(trimmed);
        } catch (Exception e) {
            return 0L;
        }
    }

    private TLRPC.Peer peerForCurrentGroup() {
        TLRPC.InputPeer inputPeer = inputPeerForCurrentGroup();
        if (inputPeer instanceof TLRPC.TL_inputPeerChannel) {
            TLRPC.TL_peerChannel channel = new TLRPC.TL_peerChannel();
            channel.channel_id = inputPeer.channel_id;
            return channel;
        }
        TLRPC.TL_peerChat chat = new TLRPC.TL_peerChat();
        chat.chat_id = inputPeer != null && inputPeer.chat_id != 0L ? inputPeer.chat_id : chatId;
        return chat;
    }

    private void persistSelectedPhotoAccess(Intent intent, ArrayList<Uri> uris) {
        if (intent == null) {
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
            return;
        }
        for (Uri uri : uris) {
            try {
                ApplicationLoader.applicationContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
        }
    }

    private void playGroupVoiceWithRoute(Context context, GroupMessageItem item, boolean useEarpiece) {
        MessageObject messageObject;
        if (item == null) {
            messageObject = null;
        } else {
            messageObject = item.playbackMessage();
        }
        if (messageObject == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        MediaController controller = MediaController.getInstance();
        boolean alreadyPlaying = controller.isPlayingMessage(messageObject) && !controller.isMessagePaused();
        controller.setVoicePlaybackUseEarpiece(useEarpiece);
        if (!alreadyPlaying && !controller.playMessage(messageObject)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private void putGroupPayload(JSONObject request) {
        if (request == null) {
            return;
        }
        try {
            request.put(StringDecoder.decodeString("").intern(), currentGroupId());
            long chatId = this.chatId;
            if (chatId > 0L) {
                request.put(StringDecoder.decodeString("").intern(), chatId);
            }
        } catch (Exception ignored) {
        }
    }

    private void putMessageActionPayload(JSONObject request) throws Exception {
        putGroupPayload(request);
        request.put(StringDecoder.decodeString("").intern(), currentLongPressMessageId());
        request.put(StringDecoder.decodeString("").intern(), currentLongPressMessageType());
        request.put(StringDecoder.decodeString("").intern(), currentLongPressMessageContent());
    }

    private int px(float dp) {
        return AndroidUtilities.dp(dp * scaleFactor);
    }

    private View qaGroupMessageAvatar(Context context, int drawableRes) {
        BackupImageView view = new BackupImageView(context);
        view.getImageReceiver().setCurrentAccount(UserConfig.selectedAccount);
        view.setRoundRadius(px(21.0F));
        view.setImageDrawable(context.getDrawable(drawableRes));
        return view;
    }

    private void quoteSelectedMessage(Context context, String text) {
        int messageId = currentLongPressMessageIdInt();
        if (messageId <= 0) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        replyToGroupMessageId = messageId;
        replyToGroupSummary = summarizeGroupReplyContent(currentLongPressMessageContent());
        inputPanelMode = 0;
        morePanel = false;
        memberPopup = false;
        dismissLongPressOverlay(context);
        if (root != null && !isImagePreviewVisible()) {
            rebuild(context);
        }
        AndroidUtilities.runOnUIThread(this::focusGroupMessageInputAndShowKeyboard, 90L);
    }

    private View realGroupMessageAvatar(Context context, GroupMessageItem item, boolean outgoing, float radiusDp) {
        long senderUserId = groupMessageSenderUserId(item, outgoing);
        if (senderUserId <= 0L) {
            return null;
        }
        TLRPC.User user = MessagesController.getInstance(UserConfig.selectedAccount).getUser(senderUserId);
        if (user == null && outgoing) {
            user = UserConfig.getInstance(UserConfig.selectedAccount).getCurrentUser();
            if (user != null) {
                MessagesController.getInstance(UserConfig.selectedAccount).putUser(user, false);
            }
        }
        if (user == null) {
            // Placeholder user so the avatar drawable can still show initials
            user = new TLRPC.TL_user();
            user.id = senderUserId;
            user.first_name = firstNonEmpty(item == null ? "" : item.senderName, StringDecoder.decodeString("").intern());
            user.last_name = "";
        }
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setTextSize(px(18.0F));
        avatarDrawable.setInfo(UserConfig.selectedAccount, user);
        BackupImageView view = new BackupImageView(context);
        view.getImageReceiver().setCurrentAccount(UserConfig.selectedAccount);
        view.setRoundRadius(px(radiusDp));
        if (user.photo == null) {
            view.setImageDrawable(avatarDrawable);
        } else {
            view.setForUserOrChat(user, avatarDrawable);
        }
        return view;
    }

    private void rebuild(Context context) {
        boolean shouldRestoreFocus = shouldRestoreGroupInputFocusAfterRebuild();
        boolean imeVisible = shouldRestoreFocus && isGroupImeVisible();
        boolean restoreFocus = shouldRestoreFocus && (imeVisible || AndroidUtilities.usingHardwareInput);
        stopGroupNoticeMarquee();
        root.removeAllViews();
        appliedAppearanceRevision = GatChatAppearanceSettings.getRevision(currentAccount);
        gatLockButton = null;
        longPressOverlay = null;
        imagePreviewOverlay = null;
        groupNoticeDetailOverlay = null;
        messageInput = null;
        groupMessageScrollView = null;
        groupMessageContentView = null;
        inlineSendButton = null;
        groupVoiceInputButton = null;
        inputBarView = null;
        activeBottomPanel = null;
        plusButtonView = null;
        redPacketOverlay = null;
        groupCardOverlay = null;
        shareCardPickerOverlay = null;
        groupMultiSelectMessageItems.clear();
        groupMultiSelectBubbleViews.clear();
        groupMultiSelectNativeCells.clear();
        groupMultiSelectSelectorViews.clear();
        groupMultiSelectCountView = null;
        if (memberGroupPsdMode) {
            buildMemberGroupSliceState(context, memberPopup ? 4 : 3);
            attachGatLockButton();
            restoreGroupInputFocusAfterRebuild(restoreFocus, imeVisible);
            return;
        }
        buildTopBar(context);
        buildNotice(context);
        buildMessageArea(context);
        buildInputBar(context);
        if (inputPanelMode == 2) {
            buildEmojiPanel(context);
        } else if (morePanel) {
            buildMorePanel(context);
        }
        if (memberPopup) {
            buildMemberPopup(context);
        }
        if (longPressMode != 0) {
            buildLongPressOverlay(context);
        }
        attachGatLockButton();
        restoreGroupInputFocusAfterRebuild(restoreFocus, imeVisible);
    }

    private void reconcileOutgoingGroupReadState(List<GroupMessageItem> items) {
        long dialogId = currentGroupDialogId();
        if (items != null && !items.isEmpty() && dialogId != 0L) {
            Integer readOutboxMax = MessagesController.getInstance(UserConfig.selectedAccount).dialogs_read_outbox_max.get(dialogId);
            if (readOutboxMax != null) {
                markOutgoingGroupMessagesRead(items, readOutboxMax);
            }
        }
    }

    private String redPacketCardGreeting(String greeting) {
        String trimmed;
        if (greeting == null) {
            trimmed = "";
        } else {
            trimmed = greeting.trim();
        }
        return trimmed.length() > 9 ? trimmed.substring(0, 9) + StringDecoder.decodeString("").intern() : trimmed;
    }

    private int redPacketClaimHintExtraDp(GroupMessageItem item) {
        return TextUtils.isEmpty(groupRedPacketClaimHint(item, item == null ? null : item.redPacketPayload())) ? 0 : 28;
    }

    private TextView redPacketOverlayText(Context context, String value, int sizeSp, int color, boolean bold) {
        TextView view = text(context, value, sizeSp, color, bold);
        view.setIncludeFontPadding(true);
        return view;
    }

    private void refreshGroupMessageNames() {
        refreshGroupMessageNames(groupMessages);
        refreshGroupMessageNames(locallyConfirmedGroupMessages);
    }

    private void refreshGroupMessageNames(List<GroupMessageItem> items) {
        if (items == null) {
            return;
        }
        for (GroupMessageItem item : items) {
            if (item != null && !item.isSystemNotice()) {
                item.senderName = item.outgoing ? currentUserDisplayNameForGroupMessage()
                        : incomingGroupMessageDisplayName(item);
            }
        }
    }

    private boolean refreshGroupMultiSelectViews() {
        if (groupMultiSelectMode && (!groupMultiSelectBubbleViews.isEmpty() || !groupMultiSelectNativeCells.isEmpty())) {
            for (Integer messageId : groupMultiSelectBubbleViews.keySet()) {
                GroupMessageItem item = groupMultiSelectMessageItems.get(messageId);
                FrameLayout bubble = groupMultiSelectBubbleViews.get(messageId);
                if (item != null && bubble != null) {
                    boolean selected = groupMultiSelectedMessageIds.contains(messageId);
                    bubble.setBackground(roundRect(item.outgoing ? -9901501 : -1, 14,
                            selected ? -15299073 : item.outgoing ? 0 : -1973791));
                    TextView selector = groupMultiSelectSelectorViews.get(messageId);
                    if (selector != null) {
                        selector.setText(selected ? StringDecoder.decodeString("").intern() : "");
                        selector.setBackground(roundRect(selected ? -15299073 : -1, 12, -15299073));
                    }
                }
            }
            for (Integer messageId : groupMultiSelectNativeCells.keySet()) {
                ChatMessageCell cell = groupMultiSelectNativeCells.get(messageId);
                if (cell == null) {
                    continue;
                }
                boolean selected = groupMultiSelectedMessageIds.contains(messageId);
                cell.setChecked(selected, selected, true);
                cell.setDrawSelectionBackground(selected);
                cell.setCheckPressed(false, selected);
                if (cell.getParent() instanceof View) {
                    ((View) cell.getParent()).invalidate();
                }
            }
            TextView countView = this.groupMultiSelectCountView;
            if (countView != null) {
                countView.setText(StringDecoder.decodeString("").intern() + groupMultiSelectedMessageIds.size()
                        + StringDecoder.decodeString("").intern());
            }
            return true;
        }
        return false;
    }
}
