package org.telegram.ui;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private boolean bizActionSubmitting;
    private boolean groupChatEmojiSubmitting;
    private boolean groupHistoryLoaded;
    private long groupOwnerUserId;
    private int groupSendRequestGeneration;
    private boolean groupSendSubmitting;
    private EditText messageInput;
    private int replyToGroupMessageId;
    private FrameLayout root;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final HashMap<Long, String> groupMemberRoleLabels = new HashMap<>();
    private String draftText = "";
    private String replyToGroupSummary = "";
    private String currentUserGroupRoleLabel;


    private void sendCurrentDraft(Context context) {
        if (groupSendSubmitting) {
            return;
        }
        String text = currentDraftText();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!canSendCurrentGroupMessage()) {
            Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentGroup();
        if (peer == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        boolean inputHadFocus = messageInput != null && messageInput.hasFocus();
        boolean shouldRestoreInputFocus = inputHadFocus && isGroupImeVisible();

        groupSendSubmitting = true;
        if (messageInput != null) {
            messageInput.setEnabled(false);
        }
        updateInlineSendButtonVisibility();

        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = peer;
        req.message = text;
        req.no_webpage = true;
        req.clear_draft = true;
        req.random_id = nextRandomId();
        long randomId = req.random_id;
        int sendingReplyToGroupMessageId = replyToGroupMessageId;
        String sendingReplyToGroupSummary = replyToGroupSummary;
        if (sendingReplyToGroupMessageId > 0) {
            req.reply_to = SendMessagesHelper.getInstance(UserConfig.selectedAccount).createReplyInput(sendingReplyToGroupMessageId);
            if (!TextUtils.isEmpty(sendingReplyToGroupSummary) && req.reply_to instanceof TLRPC.TL_inputReplyToMessage) {
                // Attach the reply summary as a quote starting at offset 0.
                TLRPC.TL_inputReplyToMessage reply = (TLRPC.TL_inputReplyToMessage) req.reply_to;
                reply.quote_text = sendingReplyToGroupSummary;
                reply.flags |= 4;
                reply.quote_offset = 0;
                reply.flags |= 16;
            }
            req.flags |= 1;
        }

        int requestGeneration = ++groupSendRequestGeneration;
        scheduleGroupSendTimeout(context, requestGeneration);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Ignore responses to a request that has since been superseded.
            if (requestGeneration != groupSendRequestGeneration) {
                return;
            }
            cancelGroupSendTimeout();
            groupSendSubmitting = false;
            if (error != null) {
                replyToGroupMessageId = sendingReplyToGroupMessageId;
                replyToGroupSummary = sendingReplyToGroupSummary == null ? "" : sendingReplyToGroupSummary;
                if (messageInput != null) {
                    messageInput.setEnabled(canSendCurrentGroupMessage());
                }
                updateInlineSendButtonVisibility();
                restoreGroupInputFocusAfterRebuild(inputHadFocus, shouldRestoreInputFocus);
                Toast.makeText(
                        context,
                        error.text != null ? GatUserMessage.forDisplay(error.text, StringDecoder.decodeString("").intern())
                                : StringDecoder.decodeString("").intern(),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }
            draftText = "";
            clearGroupReplyTarget();
            applySuccessfulGroupTextSend(context, text, randomId, response, sendingReplyToGroupMessageId, sendingReplyToGroupSummary);
            closeInputPanel();
            if (messageInput != null) {
                messageInput.setText("");
                messageInput.setEnabled(canSendCurrentGroupMessage());
            }
            updateInlineSendButtonVisibility();
            groupHistoryLoaded = false;
            scheduleGroupHistoryRefresh(900L);
            if (root != null) {
                rebuild(root.getContext());
            }
            restoreGroupInputFocusAfterRebuild(inputHadFocus, shouldRestoreInputFocus);
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void sendGroupBusinessResultMessage(Context context, String text, String successText) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        sendGroupPanelCardMessage(context, text, successText, StringDecoder.decodeString("").intern());
    }

    private void sendGroupCardMessage(Context context, GroupCardPayload payload) {
        if (!ensureGroupCardFeatureEnabled(context)) {
            return;
        }
        if (payload == null || payload.chatId <= 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        sendGroupPanelCardMessage(context, payload.toMessageContent(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
    }

    private void sendGroupChatEmoji(Context context, ChatEmojiItem item) {
        if (item == null || groupChatEmojiSubmitting) {
            return;
        }
        groupChatEmojiSubmitting = true;
        Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        Utilities.globalQueue.postRunnable(() -> {
            File stickerFile = materializeGroupChatEmoji(item);
            boolean documentEmoji = StringDecoder.decodeString("").intern().equals(item.mimeType);
            File nativeStickerFile = documentEmoji ? null : materializeNativeGroupSticker(stickerFile);
            AndroidUtilities.runOnUIThread(() -> {
                groupChatEmojiSubmitting = false;
                Context targetContext = root != null ? root.getContext() : context;
                if (stickerFile == null || !stickerFile.exists() || stickerFile.length() <= 0) {
                    Toast.makeText(targetContext, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (documentEmoji) {
                    sendGroupChatEmojiDocument(targetContext, stickerFile, item.mimeType);
                } else if (nativeStickerFile != null) {
                    sendNativeGroupSticker(targetContext, nativeStickerFile);
                } else {
                    Toast.makeText(targetContext, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void sendGroupChatEmojiDocument(Context context, File file, String mime) {
        if (!ensureGroupSendAllowedForPanel(context)) {
            return;
        }
        long dialogId = currentDialogId();
        if (dialogId == 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        closeInputPanel();
        SendMessagesHelper.prepareSendingDocument(
                getAccountInstance(),
                file.getAbsolutePath(),
                file.getAbsolutePath(),
                null,
                null,
                mime,
                dialogId,
                null,
                null,
                null,
                null,
                null,
                true,
                0,
                null,
                null,
                0,
                false
        );
        groupHistoryLoaded = false;
        loadGroupHistory(true);
        scheduleGroupHistoryRefresh(900L);
        scheduleGroupHistoryRefresh(2500L);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        rebuild(context);
    }

    private void sendGroupPanelCardMessage(Context context, String text, String successText, String failureText) {
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(context, failureText + "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (groupSendSubmitting) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ensureGroupSendAllowedForPanel(context)) {
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentGroup();
        if (peer == null) {
            Toast.makeText(context, failureText + "", Toast.LENGTH_SHORT).show();
            return;
        }

        groupSendSubmitting = true;
        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = peer;
        req.message = text;
        req.no_webpage = true;
        req.random_id = nextRandomId();
        long randomId = req.random_id;
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            groupSendSubmitting = false;
            if (error != null) {
                Toast.makeText(
                        context,
                        failureText + StringDecoder.decodeString("").intern() + (error.text == null ? StringDecoder.decodeString("").intern() : GatUserMessage.forDisplay(error.text, StringDecoder.decodeString("").intern())),
                        Toast.LENGTH_SHORT
                ).show();
                updateInlineSendButtonVisibility();
                return;
            }

            applySuccessfulGroupTextSend(context, text, randomId, response, 0, "");
            if (root != null && !isImagePreviewVisible()) {
                rebuild(root.getContext());
            } else if (context != null && !isImagePreviewVisible()) {
                rebuild(context);
            }
            Toast.makeText(context, successText, Toast.LENGTH_SHORT).show();
            groupHistoryLoaded = false;
            scheduleGroupHistoryRefresh(900L);
            updateInlineSendButtonVisibility();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void sendGroupRecallNotice() {
        TLRPC.InputPeer peer = inputPeerForCurrentGroup();
        if (peer == null) {
            return;
        }
        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = peer;
        req.message = StringDecoder.decodeString("").intern();
        req.no_webpage = true;
        req.random_id = nextRandomId();
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> {
            if (error == null && response instanceof TLRPC.Updates) {
                MessagesController.getInstance(UserConfig.selectedAccount).processUpdates((TLRPC.Updates) response, false);
            }
            AndroidUtilities.runOnUIThread(() -> loadGroupHistory(true));
        }, ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void sendNativeGroupSticker(Context context, File file) {
        if (!ensureGroupSendAllowedForPanel(context)) {
            return;
        }
        long dialogId = currentGroupDialogId();
        if (dialogId == 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<SendMessagesHelper.SendingMediaInfo> photos = new ArrayList<>();
        SendMessagesHelper.SendingMediaInfo info = new SendMessagesHelper.SendingMediaInfo();
        info.path = file.getAbsolutePath();
        photos.add(info);
        closeInputPanel();
        SendMessagesHelper.prepareSendingMedia(getAccountInstance(), photos, dialogId, null, null, null, null, false, false, null, true, 0, 0, 0, false, null, null, 0, 0, false, 0, 0, null);
        groupHistoryLoaded = false;
        loadGroupHistory(true);
        scheduleGroupHistoryRefresh(900L);
        scheduleGroupHistoryRefresh(2500L);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        rebuild(context);
    }

    private void sendPickedFile(Uri uri) {
        Context context = root == null ? null : root.getContext();
        if (uri == null) {
            if (context != null) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (!ensureGroupSendAllowedForPanel(context)) {
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentGroup();
        if (peer == null) {
            if (context != null) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        long dialogId = DialogObject.getPeerDialogId(peer);
        if (dialogId == 0) {
            if (context != null) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        closeInputPanel();
        SendMessagesHelper.prepareSendingDocument(
                getAccountInstance(),
                null,
                null,
                uri,
                null,
                null,
                dialogId,
                null,
                null,
                null,
                null,
                null,
                true,
                0,
                null,
                null,
                0,
                false
        );
        groupHistoryLoaded = false;
        loadGroupHistory(true);
        scheduleGroupHistoryRefresh(900L);
        scheduleGroupHistoryRefresh(2500L);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        if (context != null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            rebuild(context);
        }
    }

    private void sendPickedPhoto(String imagePath, Uri uri) {
        sendPickedPhoto(imagePath, uri, false);
    }

    private void sendPickedPhoto(String imagePath, Uri uri, boolean asFile) {
        Context context = root == null ? null : root.getContext();
        if (TextUtils.isEmpty(imagePath) && uri == null) {
            if (context != null) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (!ensureGroupSendAllowedForPanel(context)) {
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentGroup();
        if (peer == null) {
            if (context != null) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        long dialogId = DialogObject.getPeerDialogId(peer);
        if (dialogId == 0) {
            if (context != null) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        closeInputPanel();
        if (asFile) {
            SendMessagesHelper.prepareSendingPhoto(
                    getAccountInstance(),
                    imagePath,
                    null,
                    uri,
                    dialogId,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    0,
                    null,
                    null,
                    true,
                    0,
                    0,
                    0,
                    true,
                    null,
                    null,
                    0,
                    0,
                    0,
                    0,
                    null
            );
        } else {
            SendMessagesHelper.prepareSendingPhoto(
                    getAccountInstance(),
                    imagePath,
                    uri,
                    dialogId,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    0,
                    null,
                    true,
                    0,
                    0,
                    null,
                    0
            );
        }
        groupHistoryLoaded = false;
        loadGroupHistory(true);
        scheduleGroupHistoryRefresh(900L);
        scheduleGroupHistoryRefresh(2500L);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        if (context != null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            rebuild(context);
        }
    }

    private String senderRoleLabel(GroupMessageItem item, boolean outgoing) {
        String defaultLabel = StringDecoder.decodeString("").intern();
        if (outgoing) {
            return firstNonEmpty(currentUserGroupRoleLabel, defaultLabel);
        }
        long senderUserId = groupMessageSenderUserId(item, false);
        if (senderUserId > 0 && senderUserId == groupOwnerUserId) {
            return StringDecoder.decodeString("").intern();
        }
        String label = groupMemberRoleLabels.get(senderUserId);
        return TextUtils.isEmpty(label) ? defaultLabel : label;
    }

    private void setGroupMessageSenderAdmin(Context context, GroupMessageItem item, boolean admin) {
        if (!currentUserCanManageGroupMemberRoles() || !validGroupRoleTarget(item)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (bizActionSubmitting) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        long targetUserId = groupMessageSenderUserId(item, item.outgoing);
        bizActionSubmitting = true;
        JSONObject payload = new JSONObject();
        putGroupPayload(payload);
        try {
            payload.put(StringDecoder.decodeString("").intern(), targetUserId);
            payload.put(StringDecoder.decodeString("").intern(), admin ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, err, result) -> {
            bizActionSubmitting = false;
            Toast.makeText(context, ok ? (admin ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()) : firstNonEmpty(err, admin ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
            if (!ok) {
                return;
            }
            groupMemberRoleLabels.put(targetUserId, admin ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
            dismissLongPressOverlay(context);
            loadGroupMemberNames();
            loadGroupProfile(true);
            if (root != null && !isImagePreviewVisible()) {
                rebuild(context);
            }
        });
    }

}
