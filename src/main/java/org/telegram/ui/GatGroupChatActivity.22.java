package org.telegram.ui;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private long chatId;
    private int nativeGroupLoadIndex;
    private boolean nativeGroupObserversRegistered;
    private boolean nativeGroupUiActive;
    private FrameLayout root;
    private final ArrayList<GroupMessageItem> groupMessages = new ArrayList<>();
    private final ArrayList<GroupMessageItem> locallyConfirmedGroupMessages = new ArrayList<>();
    private final ArrayList<String> removedGroupMessageIds = new ArrayList<>();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private FrameLayout redPacketOverlay;
    private String groupErrorText = "";
    private boolean groupHistoryLoading;
    private boolean groupHistoryLoaded;
    private boolean groupHideMemberCount;
    private void refreshGroupRedPacketOverlayState(
            final Context context,
            final GroupMessageItem item,
            final RedPacketPayload payload,
            final TextView senderView,
            final TextView contentView,
            final TextView metaView,
            final TextView actionView,
            final TextView detailsView
    ) {
        String itemKey = groupRedPacketKey(item, payload);
        if (TextUtils.isEmpty(itemKey) || TextUtils.isEmpty(payload.redPacketId)) {
            return;
        }
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, true);
        state.loading = true;
        renderGroupRedPacketOverlayState(context, item, payload, senderView, contentView, metaView, actionView, detailsView);
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), payload.redPacketId);
            params.put(StringDecoder._se_v1("").intern(), payload.redPacketId);
            putGroupPayload(params);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (ok, message, data) -> {
            RedPacketRuntimeState latest = groupRedPacketRuntimeState(item, payload, true);
            latest.loading = false;
            if (ok) {
                JSONObject detail = data == null ? null : data.optJSONObject(StringDecoder._se_v1("").intern());
                latest.apply(detail);
            } else {
                latest.message = TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : message;
                Toast.makeText(context, GatUserMessage.forDisplay(latest.message, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            }
            renderGroupRedPacketOverlayState(context, item, payload, senderView, contentView, metaView, actionView, detailsView);
        });
    }

    private void refreshOutgoingGroupMessageNames() {
        refreshGroupMessageNames();
    }

    private void registerNativeGroupObservers() {
        if (nativeGroupObserversRegistered || !shouldUseRealGroupData() || !nativeGroupUiActive) {
            return;
        }
        getNotificationCenter().addObserver(this, NotificationCenter.messagesDidLoad);
        getNotificationCenter().addObserver(this, NotificationCenter.didReceiveNewMessages);
        getNotificationCenter().addObserver(this, NotificationCenter.loadingMessagesFailed);
        getNotificationCenter().addObserver(this, NotificationCenter.messagesRead);
        getNotificationCenter().addObserver(this, NotificationCenter.voiceTranscriptionUpdate);
        nativeGroupObserversRegistered = true;
        logGroupChatDetail(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
    }

    private void rememberCurrentGroupForChatList() {
        if (!shouldUseRealGroupData() || chatId <= 0L) {
            return;
        }
        GatChatListActivity.rememberRecentlyTouchedGroupPeer(UserConfig.selectedAccount, chatId);
    }

    private void rememberLocallyConfirmedGroupMessage(GroupMessageItem message) {
        removeGroupMessageId(groupMessages, message.messageId);
        removeGroupMessageId(locallyConfirmedGroupMessages, message.messageId);
        String redPacketId = groupRedPacketId(message);
        if (!TextUtils.isEmpty(redPacketId)) {
            removeDuplicateGroupRedPackets(groupMessages, redPacketId, -1);
            removeDuplicateGroupRedPackets(locallyConfirmedGroupMessages, redPacketId, -1);
        }
        groupMessages.add(message);
        locallyConfirmedGroupMessages.add(message);
        Collections.sort(groupMessages, (left, right) -> {
            if (left.date != right.date) {
                return Integer.compare(left.date, right.date);
            }
            return Integer.compare(left.localOrder, right.localOrder);
        });
        if (locallyConfirmedGroupMessages.size() > 20) {
            locallyConfirmedGroupMessages.remove(0);
        }
    }

    private void rememberRemovedGroupMessageIds(List<Integer> ids) {
        if (ids == null) {
            return;
        }
        for (Integer id : ids) {
            if (id == null || id <= 0) {
                continue;
            }
            String safeId = String.valueOf(id);
            if (!removedGroupMessageIds.contains(safeId)) {
                removedGroupMessageIds.add(safeId);
            }
        }
        while (removedGroupMessageIds.size() > 80) {
            removedGroupMessageIds.remove(0);
        }
    }

    private boolean removeDuplicateGroupRedPackets(ArrayList<GroupMessageItem> target, String redPacketId, int keepIndex) {
        boolean removed = false;
        if (target == null || TextUtils.isEmpty(redPacketId)) {
            return false;
        }
        for (int index = target.size() - 1; index >= 0; index--) {
            if (index == keepIndex) {
                continue;
            }
            if (TextUtils.equals(redPacketId, groupRedPacketId(target.get(index)))) {
                target.remove(index);
                removed = true;
            }
        }
        return removed;
    }

    private void removeGroupMessageId(ArrayList<GroupMessageItem> target, String messageId) {
        for (int index = target.size() - 1; index >= 0; index--) {
            if (TextUtils.equals(target.get(index).messageId, messageId)) {
                target.remove(index);
            }
        }
    }

    private void renderGroupRedPacketOverlayState(
            final Context context,
            final GroupMessageItem item,
            final RedPacketPayload payload,
            final TextView senderView,
            final TextView contentView,
            final TextView metaView,
            final TextView actionView,
            final TextView detailsView
    ) {
        if (redPacketOverlay == null || payload == null) {
            return;
        }
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, false);
        contentView.setText(state != null && !TextUtils.isEmpty(state.greeting) ? state.greeting : payload.greeting);
        senderView.setText(groupRedPacketSenderText(item, payload));
        boolean opened = state != null && state.opened;
        boolean expired = state != null && state.isExpired();
        boolean loading = state != null && state.loading;
        boolean fullyClaimed = groupRedPacketFullyClaimed(state);
        boolean exclusive = state != null && state.exclusive;
        String receiverAmount = state != null
                && state.opened
                && state.exclusive
                && !TextUtils.isEmpty(state.receiverAmountDisplay)
                ? state.receiverAmountDisplay
                : (state != null && !TextUtils.isEmpty(state.claimAmountDisplay)
                ? state.claimAmountDisplay
                : payload.amountDisplay);
        actionView.setVisibility(View.GONE);
        detailsView.setVisibility(View.GONE);
        detailsView.setEnabled(true);
        detailsView.setAlpha(1f);
        // Status shown for an exclusive packet that is already settled
        String exclusiveDoneStatus = StringDecoder._se_v1("").intern();
        String detailsText = StringDecoder._se_v1("").intern();
        if (opened) {
            setGroupRedPacketOverlayStatus(
                    metaView,
                    exclusive
                            ? exclusiveDoneStatus
                            : StringDecoder._se_v1("").intern(),
                    exclusive ? receiverAmount : ""
            );
            detailsView.setText(detailsText);
            detailsView.setVisibility(View.VISIBLE);
            detailsView.setOnClickListener(v -> showGroupRedPacketDetailOverlay(context, item, payload));
            return;
        }
        if (expired) {
            setGroupRedPacketOverlayStatus(
                    metaView,
                    StringDecoder._se_v1("").intern(),
                    ""
            );
            detailsView.setText(detailsText);
            detailsView.setVisibility(View.VISIBLE);
            detailsView.setOnClickListener(v -> showGroupRedPacketDetailOverlay(context, item, payload));
            return;
        }
        if (loading) {
            setGroupRedPacketOverlayStatus(
                    metaView,
                    StringDecoder._se_v1("").intern(),
                    ""
            );
            detailsView.setText(StringDecoder._se_v1("").intern());
            detailsView.setEnabled(false);
            detailsView.setAlpha(0.72f);
            detailsView.setVisibility(View.VISIBLE);
            return;
        }
        if (exclusive) {
            boolean missed = fullyClaimed || (state != null && state.openedCount > 0);
            setGroupRedPacketOverlayStatus(
                    metaView,
                    missed
                            ? exclusiveDoneStatus
                            : StringDecoder._se_v1("").intern(),
                    ""
            );
            if (!missed && isCurrentGroupRedPacketTarget(state)) {
                actionView.setVisibility(View.VISIBLE);
                actionView.setEnabled(true);
                actionView.setAlpha(1f);
                actionView.setOnClickListener(v -> claimGroupRedPacketFromOverlay(context, item, payload, senderView, contentView, metaView, actionView, detailsView));
                return;
            }
            detailsView.setText(detailsText);
            detailsView.setVisibility(View.VISIBLE);
            detailsView.setOnClickListener(v -> showGroupRedPacketDetailOverlay(context, item, payload));
            return;
        }
        if (fullyClaimed) {
            setGroupRedPacketOverlayStatus(
                    metaView,
                    StringDecoder._se_v1("").intern(),
                    ""
            );
            detailsView.setText(detailsText);
            detailsView.setVisibility(View.VISIBLE);
            detailsView.setOnClickListener(v -> showGroupRedPacketDetailOverlay(context, item, payload));
            return;
        }
        setGroupRedPacketOverlayStatus(
                metaView,
                groupRedPacketProgressText(
                        state,
                        StringDecoder._se_v1("").intern()
                ),
                ""
        );
        actionView.setVisibility(View.VISIBLE);
        actionView.setEnabled(true);
        actionView.setAlpha(1f);
        actionView.setOnClickListener(v -> claimGroupRedPacketFromOverlay(context, item, payload, senderView, contentView, metaView, actionView, detailsView));
    }

    private void replaceGroupChatEmojiItems(ArrayList<ChatEmojiItem> target, JSONArray source, String packName) {
        target.clear();
        if (source == null) {
            return;
        }
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item != null) {
                target.add(ChatEmojiItem.from(item, packName));
            }
        }
    }

    private void requestNativeGroupMessages(boolean forceRefresh, String reason) {
        if (!shouldUseRealGroupData()) {
            return;
        }
        String reasonPrefix = StringDecoder._se_v1("").intern();
        String forceLabel = StringDecoder._se_v1("").intern();
        String requestDetails = reasonPrefix + reason
                + forceLabel + forceRefresh
                + StringDecoder._se_v1("").intern() + groupHistoryLoading
                + StringDecoder._se_v1("").intern() + groupHistoryLoaded
                + StringDecoder._se_v1("").intern() + isGroupAccessBlocked();
        logGroupChatDetail(StringDecoder._se_v1("").intern(), requestDetails);
        String tag = StringDecoder._se_v1("").intern();
        if (isGroupAccessBlocked()) {
            String previous = groupErrorText;
            groupHistoryLoading = false;
            groupHistoryLoaded = true;
            groupErrorText = groupAccessStateText();
            logGroupChatDetail(tag, StringDecoder._se_v1("").intern() + groupErrorText);
            if (!TextUtils.equals(previous, groupErrorText) && root != null && !isImagePreviewVisible()) {
                rebuild(root.getContext());
            }
            return;
        }
        if (groupHistoryLoading || (groupHistoryLoaded && !forceRefresh)) {
            seedGroupMessagesFromDialogCache(StringDecoder._se_v1("").intern() + reason, true);
            logGroupChatDetail(tag, StringDecoder._se_v1("").intern() + reason + forceLabel + forceRefresh);
            return;
        }
        long dialogId = currentGroupDialogId();
        if (dialogId == 0L) {
            groupErrorText = StringDecoder._se_v1("").intern();
            groupHistoryLoaded = true;
            logGroupChatDetail(tag, StringDecoder._se_v1("").intern() + reason);
            if (root != null && !isImagePreviewVisible()) {
                rebuild(root.getContext());
            }
            return;
        }
        seedGroupMessagesFromDialogCache(StringDecoder._se_v1("").intern() + reason, fragmentView != null);
        groupHistoryLoading = true;
        groupErrorText = "";
        final int loadIndex = ++nativeGroupLoadIndex;
        logGroupChatDetail(StringDecoder._se_v1("").intern(), reasonPrefix + reason + forceLabel + forceRefresh
                + StringDecoder._se_v1("").intern() + dialogId
                + StringDecoder._se_v1("").intern() + loadIndex);
        MessagesController.getInstance(UserConfig.selectedAccount).loadMessages(
                dialogId,
                0,
                false,
                30,
                0,
                0,
                true,
                0,
                classGuid,
                0,
                0,
                0,
                0,
                0,
                loadIndex,
                false
        );
    }

    private long resolveGroupCardChatId(GroupCardPayload card) {
        if (card == null) {
            return 0L;
        }
        if (card.chatId > 0L) {
            return card.chatId;
        }
        long parsedGroupId = parseFlexibleLong(card.groupId);
        if (parsedGroupId > 0L) {
            return parsedGroupId;
        }
        String title = card.displayTitle();
        if (TextUtils.isEmpty(title)) {
            return 0L;
        }
        MessagesController messagesController = MessagesController.getInstance(currentAccount);
        ArrayList<TLRPC.Dialog> dialogs = messagesController.getDialogs(0);
        if (dialogs == null || dialogs.isEmpty()) {
            dialogs = messagesController.getAllDialogs();
        }
        if (dialogs == null || dialogs.isEmpty()) {
            return 0L;
        }
        String normalizedCard = normalizedCardTitle(title);
        for (TLRPC.Dialog dialog : dialogs) {
            if (dialog == null) {
                continue;
            }
            DialogObject.initDialog(dialog);
            long dialogId = dialog.id != 0 ? dialog.id : DialogObject.getPeerDialogId(dialog.peer);
            if (dialogId == 0 || DialogObject.isFolderDialogId(dialogId) || DialogObject.isEncryptedDialog(dialogId) || !DialogObject.isChatDialog(dialogId)) {
                continue;
            }
            long candidateChatId = -dialogId;
            TLRPC.Chat chat = candidateChatId > 0L ? messagesController.getChat(candidateChatId) : null;
            if (chat != null && TextUtils.equals(normalizedCardTitle(chat.title), normalizedCard)) {
                return candidateChatId;
            }
        }
        return 0L;
    }

    private boolean resolveHideMemberCountSetting(JSONObject preference, JSONObject snapshot) {
        boolean value = groupHideMemberCount;
        String hideKey = StringDecoder._se_v1("").intern();
        value = jsonBoolean(preference, hideKey, value);
        value = jsonBoolean(snapshot, hideKey, value);
        value = jsonBoolean(snapshot, StringDecoder._se_v1("").intern(), value);
        if (snapshot != null) {
            // An explicit show flag in the snapshot overrides the hide flags
            String showKey = StringDecoder._se_v1("").intern();
            if (snapshot.has(showKey)) {
                value = !jsonBoolean(snapshot, showKey, !value);
            }
        }
        return value;
    }
}
