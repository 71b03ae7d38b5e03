package org.telegram.ui;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;

public class GatGroupChatActivity extends BaseFragment
    implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private long chatId;
    private FrameLayout content;
    private boolean forwardSubmitting;
    private boolean groupDissolved;
    private long groupOwnerUserId;
    private boolean groupUserMuted;
    private final ArrayList<GroupMessageItem> groupMessages = new ArrayList<>();
    private final ArrayList<GroupMessageItem> locallyConfirmedGroupMessages = new ArrayList<>();
    private final HashMap<Long, String> groupMemberRoleLabels = new HashMap<>();
    private final HashMap<Long, String> groupMemberNicknameLabels = new HashMap<>();
    private float scaleFactor = 1.0f;
    private String groupHistorySignature = "";
    private String groupMemberStatus;
    private String groupJoinRequestStatus;
    private String groupRejectReason;
    private boolean groupCanSendMessage;
    private void forwardSelectedGroupMessage(Context context, DialogsActivity dialogsActivity, MessageObject replyingMessage, ArrayList<MessagesStorage.TopicKey> selectedDialogs, CharSequence fmessage, boolean notify, int scheduleDate, int scheduleRepeatPeriod) {
        if (!canForwardSelectedGroupMessage(context, replyingMessage)) return;
        if (selectedDialogs.isEmpty()) { Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show(); return; }
        ArrayList<TLRPC.InputPeer> inputPeers = new ArrayList<>(selectedDialogs.size());
        for (MessagesStorage.TopicKey key : selectedDialogs) {
            TLRPC.InputPeer input = MessagesController.getInstance(UserConfig.selectedAccount).getInputPeer(key.dialogId);
            if (input == null || DialogObject.getPeerDialogId(input) == 0) { Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show(); return; }
            inputPeers.add(input);
        }
        TLRPC.InputPeer source = forwardSourcePeer(replyingMessage);
        if (source == null) { Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show(); return; }
        forwardSubmitting = true;
        final int[] pending = new int[] {selectedDialogs.size()};
        final int[] success = new int[] {0};
        final String[] errorText = new String[] {null};
        for (int index = 0; index < selectedDialogs.size(); index++) {
            final TLRPC.InputPeer toPeer = inputPeers.get(index); final MessagesStorage.TopicKey targetKey = selectedDialogs.get(index);
            final TLRPC.TL_messages_forwardMessages req = new TLRPC.TL_messages_forwardMessages();
            req.drop_author = true; req.from_peer = source; req.to_peer = toPeer; req.id.add(replyingMessage.getId());
            // Without notify the forward is always silent; otherwise the per-dialog silent setting decides.
            req.random_id.add(nextRandomId()); req.silent = notify ? MessagesController.getNotificationsSettings(UserConfig.selectedAccount).getBoolean(StringDecoder.decodeString("").intern() + targetKey.dialogId, false) : true;
            if (scheduleDate != 0) { req.schedule_date = scheduleDate; req.flags |= 1 << 10; if (scheduleRepeatPeriod != 0) { req.schedule_repeat_period = scheduleRepeatPeriod; req.flags |= 1 << 24; } }
            ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                if (error != null) errorText[0] = error.text;
                if (response instanceof TLRPC.Updates) { MessagesController.getInstance(UserConfig.selectedAccount).processUpdates((TLRPC.Updates) response, false); success[0]++; }
                // Report only once every target has answered.
                pending[0]--; if (pending[0] != 0) return;
                forwardSubmitting = false;
                String lastFailureReason = firstNonEmpty(errorText[0], StringDecoder.decodeString("").intern());
                String successSummary = StringDecoder.decodeString("").intern() + success[0] + StringDecoder.decodeString("").intern();
                if (success[0] == selectedDialogs.size()) { Toast.makeText(context, successSummary, Toast.LENGTH_SHORT).show(); finishFragment(); }
                else { BulletinFactory.of(dialogsActivity).createErrorBulletin(successSummary + StringDecoder.decodeString("").intern() + lastFailureReason).show(); }
            }), ConnectionsManager.RequestFlagInvokeAfter | ConnectionsManager.RequestFlagFailOnServerErrors);
        }
    }
    private TLRPC.InputPeer forwardSourcePeer(MessageObject replyingMessage) {
        TLRPC.Message existing = replyingMessage == null ? null : replyingMessage.messageOwner;
        if (existing == null || existing.peer_id == null) return inputPeerForCurrentGroup();
        if (existing.peer_id instanceof TLRPC.TL_peerChat || existing.peer_id.chat_id != 0) { TLRPC.TL_inputPeerChat peer = new TLRPC.TL_inputPeerChat(); peer.chat_id = existing.peer_id.chat_id == 0 ? chatId : existing.peer_id.chat_id; return peer; }
        if (existing.peer_id instanceof TLRPC.TL_peerChannel || existing.peer_id.channel_id != 0) { TLRPC.TL_inputPeerChannel peer = new TLRPC.TL_inputPeerChannel(); peer.channel_id = existing.peer_id.channel_id == 0 ? chatId : existing.peer_id.channel_id; TLRPC.Chat chat = MessagesController.getInstance(UserConfig.selectedAccount).getChat(peer.channel_id); if (chat != null) peer.access_hash = chat.access_hash; return peer; }
        return inputPeerForCurrentGroup();
    }
    private ArrayList<MessagesStorage.TopicKey> forwardTargets(ArrayList<MessagesStorage.TopicKey> selectedDialogs) {
        ArrayList<MessagesStorage.TopicKey> result = new ArrayList<>();
        if (selectedDialogs == null) return result;
        for (MessagesStorage.TopicKey key : selectedDialogs) if (key != null && key.dialogId != 0 && key.topicId == 0) result.add(key);
        return result;
    }
    private String groupAccessStateText() {
        if (groupDissolved || TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) return StringDecoder.decodeString("").intern();
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) return StringDecoder.decodeString("").intern();
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) return StringDecoder.decodeString("").intern();
        String pendingStatus = StringDecoder.decodeString("").intern();
        if (TextUtils.equals(pendingStatus, groupMemberStatus) || TextUtils.equals(pendingStatus, groupJoinRequestStatus)) return StringDecoder.decodeString("").intern();
        String rejectedStatus = StringDecoder.decodeString("").intern();
        if (TextUtils.equals(rejectedStatus, groupMemberStatus) || TextUtils.equals(rejectedStatus, groupJoinRequestStatus)) return !TextUtils.isEmpty(groupRejectReason) ? StringDecoder.decodeString("").intern() + groupRejectReason : StringDecoder.decodeString("").intern();
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) return StringDecoder.decodeString("").intern();
        if (!groupUserMuted && groupCanSendMessage) return StringDecoder.decodeString("").intern();
        return StringDecoder.decodeString("").intern();
    }
    private int groupActualPxToSourceDpCeil(int actualPx) {
        int sourceDp = Math.max(1, (int) Math.ceil(actualPx / (AndroidUtilities.density * Math.max(0.01f, scaleFactor))));
        // Round up until the scaled size covers the requested pixels.
        while (groupSourceDpToActualPx(sourceDp) < actualPx) sourceDp++;
        return sourceDp;
    }
    private static String groupChatEmojiExtension(String fileName) {
        if (StringDecoder.decodeString("").intern().equals(fileName)) return StringDecoder.decodeString("").intern();
        if (StringDecoder.decodeString("").intern().equals(fileName)) return StringDecoder.decodeString("").intern();
        return StringDecoder.decodeString("").intern().equals(fileName) || StringDecoder.decodeString("").intern().equals(fileName) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
    }
    private int groupDateFromUpdates(TLObject response) {
        if (response instanceof TLRPC.TL_updateShortSentMessage && ((TLRPC.TL_updateShortSentMessage) response).date > 0) return ((TLRPC.TL_updateShortSentMessage) response).date;
        if (response instanceof TLRPC.TL_updateShortChatMessage && ((TLRPC.TL_updateShortChatMessage) response).date > 0) return ((TLRPC.TL_updateShortChatMessage) response).date;
        if (response instanceof TLRPC.Updates) {
            TLRPC.Updates updates = (TLRPC.Updates) response;
            if (updates.date > 0) return updates.date;
            for (TLRPC.Update update : updates.updates) {
                TLRPC.Message message = update instanceof TLRPC.TL_updateNewMessage ? ((TLRPC.TL_updateNewMessage) update).message : update instanceof TLRPC.TL_updateNewChannelMessage ? ((TLRPC.TL_updateNewChannelMessage) update).message : null;
                if (message != null && message.date > 0) return message.date;
            }
        }
        int now = ConnectionsManager.getInstance(UserConfig.selectedAccount).getCurrentTime();
        return now > 0 ? now : (int) (System.currentTimeMillis() / 1000);
    }
    private String groupExclusiveRedPacketCardStatus(GroupMessageItem item, RedPacketRuntimeState red) {
        if (isOwnGroupRedPacket(item, red)) return StringDecoder.decodeString("").intern() + firstNonEmpty(red.targetName, StringDecoder.decodeString("").intern()) + StringDecoder.decodeString("").intern();
        String sender = firstNonEmpty(red.senderName, item == null ? "" : item.senderName, StringDecoder.decodeString("").intern());
        return isCurrentGroupRedPacketTarget(red) ? sender + StringDecoder.decodeString("").intern() : sender + StringDecoder.decodeString("").intern();
    }
    private String groupHistorySignature(List<GroupMessageItem> items) {
        StringBuilder builder = new StringBuilder();
        for (GroupMessageItem item : items) builder.append(item.messageId).append('|').append(item.date).append('|').append(item.outgoing ? 1 : 0).append('|').append(item.content == null ? 0 : item.content.hashCode()).append('|').append(item.replySummary == null ? 0 : item.replySummary.hashCode()).append('|').append(item.sourceMessage != null && item.sourceMessage.unread ? 1 : 0).append('|').append(item.sourceMessage == null ? -1 : item.sourceMessage.send_state).append(';');
        return builder.toString();
    }
    private ArrayList<GroupMessageItem> groupItemsFromNativeObjects(ArrayList<MessageObject> messages, String source) {
        ArrayList<GroupMessageItem> items = new ArrayList<>();
        if (messages == null) return items;
        long chatDialogId = currentGroupDialogId();
        for (MessageObject object : messages) {
            if (object == null || object.messageOwner == null) continue;
            TLRPC.Message message = object.messageOwner;
            if (message.dialog_id == 0) message.dialog_id = chatDialogId;
            GroupMessageItem item = groupMessageItemFrom(message);
            if (item == null || isRemovedGroupMessageId(item.messageId)) continue;
            item.nativeMessageObject = object;
            items.add(item);
        }
        logGroupChatDetail(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern() + source + StringDecoder.decodeString("").intern() + messages.size() + StringDecoder.decodeString("").intern() + items.size());
        return items;
    }
    private String groupMemberCountText() {
        if (isGroupAccessBlocked()) return groupAccessStateText();
        if (groupUserMuted || !groupCanSendMessage) return groupAccessStateText();
        if (shouldHideGroupMemberCount()) return "";
        int count = currentGroupMemberCount();
        return count > 0 ? String.format(Locale.CHINA, StringDecoder.decodeString("").intern(), count) : StringDecoder.decodeString("").intern();
    }
    private String groupMemberRoleActionLabel(GroupMessageItem item) { return currentUserCanManageGroupMemberRoles() && validGroupRoleTarget(item) ? (StringDecoder.decodeString("").intern().equals(groupMessageSenderRole(item)) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()) : ""; }
    private String groupMentionMenuLabel(GroupMessageItem item) { String name = groupMessageSenderDisplayName(item); return StringDecoder.decodeString("").intern() + (name.length() > 7 ? name.substring(0, 7) + StringDecoder.decodeString("").intern() : name); }
    private int groupMessageAreaTopDp() { return (hasGroupNotice() ? 48 : 1) + 60 + 48; }
    private GroupMessageItem groupMessageById(String messageId) {
        if (TextUtils.isEmpty(messageId)) return null;
        for (GroupMessageItem item : groupMessages) if (item != null && TextUtils.equals(item.messageId, messageId)) return item;
        for (GroupMessageItem item : locallyConfirmedGroupMessages) if (item != null && TextUtils.equals(item.messageId, messageId)) return item;
        return null;
    }
    private TLRPC.Message groupMessageFromUpdates(TLObject response, long randomId) {
        if (response instanceof TLRPC.TL_updateShortChatMessage) {
            TLRPC.TL_updateShortChatMessage update = (TLRPC.TL_updateShortChatMessage) response;
            if (chatId > 0 && update.chat_id != chatId) return null;
            return messageFromShortChatUpdate(update, randomId);
        }
        if (!(response instanceof TLRPC.Updates)) return null;
        TLRPC.Updates updates = (TLRPC.Updates) response;
        MessagesController.getInstance(UserConfig.selectedAccount).putUsers(updates.users, false);
        MessagesController.getInstance(UserConfig.selectedAccount).putChats(updates.chats, false);
        for (TLRPC.Update update : updates.updates) {
            TLRPC.Message message = update instanceof TLRPC.TL_updateNewMessage ? ((TLRPC.TL_updateNewMessage) update).message : update instanceof TLRPC.TL_updateNewChannelMessage ? ((TLRPC.TL_updateNewChannelMessage) update).message : null;
            if (message == null || ((message.dialog_id == 0 ? dialogIdFromMessagePeer(message.peer_id) : message.dialog_id) != currentGroupDialogId() && !message.out)) continue;
            if (randomId != 0 && message.random_id != randomId && !message.out) continue;
            if (message.dialog_id == 0) message.dialog_id = currentGroupDialogId();
            return message;
        }
        return null;
    }
    private int groupMessageIdFromUpdates(TLObject response, long randomId) {
        if (response instanceof TLRPC.TL_updateShortSentMessage) return ((TLRPC.TL_updateShortSentMessage) response).id;
        if (response instanceof TLRPC.TL_updateShortChatMessage) {
            TLRPC.TL_updateShortChatMessage update = (TLRPC.TL_updateShortChatMessage) response;
            return chatId <= 0 || update.chat_id == chatId ? update.id : 0;
        }
        if (!(response instanceof TLRPC.Updates)) return 0;
        for (TLRPC.Update update : ((TLRPC.Updates) response).updates) {
            if (update instanceof TLRPC.TL_updateMessageID) {
                TLRPC.TL_updateMessageID messageId = (TLRPC.TL_updateMessageID) update;
                if (randomId == 0 || messageId.random_id == randomId) return messageId.id;
            } else if (update instanceof TLRPC.TL_updateNewMessage) {
                TLRPC.Message message = ((TLRPC.TL_updateNewMessage) update).message;
                if (isCurrentGroupMessage(message, randomId)) return message.id;
            } else if (update instanceof TLRPC.TL_updateNewChannelMessage) {
                TLRPC.Message message = ((TLRPC.TL_updateNewChannelMessage) update).message;
                if (isCurrentGroupMessage(message, randomId)) return message.id;
            }
        }
        return 0;
    }
    private GroupMessageItem groupMessageItemFrom(TLRPC.Message message) {
        GroupMessageItem item = GroupMessageItem.from(message);
        if (item != null) item.senderName = item.outgoing ? currentUserDisplayNameForGroupMessage() : incomingGroupMessageDisplayName(item);
        return item;
    }
    private String groupMessageListSignature(List<GroupMessageItem> items) {
        if (items == null || items.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        for (GroupMessageItem item : items) if (item != null) builder.append(item.messageId).append(':').append(item.content).append(';');
        return builder.toString();
    }
    private String groupMessageSenderDisplayName(GroupMessageItem item) {
        long senderId = groupMessageSenderUserId(item, item != null && item.outgoing);
        String nicknameLabel = groupMemberNicknameLabels.get(senderId);
        TLRPC.User user = senderId > 0 ? MessagesController.getInstance(UserConfig.selectedAccount).getUser(senderId) : null;
        return firstNonEmpty(nicknameLabel, item == null ? "" : item.senderName, user == null ? "" : UserObject.getUserName(user), StringDecoder.decodeString("").intern());
    }
    private String groupMessageSenderRole(GroupMessageItem item) {
        long senderId = groupMessageSenderUserId(item, item != null && item.outgoing);
        if (senderId > 0 && senderId == groupOwnerUserId) {
            return StringDecoder.decodeString("").intern();
        }
        return firstNonEmpty(groupMemberRoleLabels.get(senderId), StringDecoder.decodeString("").intern());
    }
}
