package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private static final int INPUT_PANEL_MORE = 1;
    private static final int INPUT_PANEL_EMOJI = 2;
    private static final int INPUT_PANEL_VOICE = 3;

    private int groupEmojiCategory;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private long chatId;
    private FrameLayout root;
    private final ArrayList<GroupMessageItem> groupMessages = new ArrayList<>();

    private EditText messageInput;
    private boolean memberGroupPsdMode;
    private boolean adminGroupPsdMode;
    private View inputBarView;
    private View activeBottomPanel;
    private int inputPanelMode = 0;
    private TextView groupVoiceInputButton;

    private boolean groupVoiceRecording;

    private int longPressMode;

    private int groupMemberCount;

    private boolean nativeGroupObserversRegistered;

    private final ArrayList<Integer> groupMultiSelectedMessageIds = new ArrayList<>();

    private void switchInputPanel(Context context, int panelMode, boolean hideKeyboard) {
        if (context == null) return;
        if (panelMode != 0 && hideKeyboard && messageInput != null) {
            AndroidUtilities.hideKeyboard(messageInput);
        }
        if (panelMode == 0) {
            closeInputPanel();
        } else {
            openInputPanel(panelMode);
        }
        if (root == null || inputBarView == null || memberGroupPsdMode || adminGroupPsdMode || longPressMode != 0) {
            rebuild(context);
            return;
        }
        if (activeBottomPanel != null && activeBottomPanel.getParent() == root) {
            root.removeView(activeBottomPanel);
        }
        activeBottomPanel = null;
        if (panelMode == INPUT_PANEL_EMOJI) {
            buildEmojiPanel(context);
        } else if (panelMode == INPUT_PANEL_MORE) {
            buildMorePanel(context);
        }
        updateInputPanelLayoutAfterSwitch();
        bringInputStackToFront();
        updateGroupVoiceInputModeViews();
        updateInlineSendButtonVisibility();
    }

    private void switchGroupEmojiCategory(Context context, int category) {
        if (groupEmojiCategory == category || inputPanelMode != INPUT_PANEL_EMOJI) return;
        groupEmojiCategory = category;
        switchInputPanel(context, INPUT_PANEL_EMOJI, false);
    }

    private void syncGroupDialogPreviewFromVisibleMessages() {
        long dialogId = currentGroupDialogId();
        if (dialogId == 0) return;
        TLRPC.Message lastVisible = null;
        for (int i = groupMessages.size() - 1; i >= 0; i--) {
            GroupMessageItem item = groupMessages.get(i);
            if (item != null && item.sourceMessage != null && !isRemovedGroupMessageId(item.messageId)) {
                lastVisible = item.sourceMessage;
                break;
            }
        }
        if (lastVisible == null) return;
        lastVisible.dialog_id = dialogId;
        updateGroupDialogPreview(lastVisible);
    }

    private void syncGroupRecallVisibility(boolean visible) {
        JSONObject payload = new JSONObject();
        try {
            putMessageActionPayload(payload);
            payload.put(StringDecoder.decodeString("").intern(), visible ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
            payload.put(StringDecoder.decodeString("").intern(), visible);
        } catch (Exception ignored) {}
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorMessage, data) -> {
            if (!ok) Log.w(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern() + errorMessage);
        });
    }

    private void syncModerateGroupMessage(Context context, String operation) {
        JSONObject payload = new JSONObject();
        try {
            putMessageActionPayload(payload);
            payload.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern().equals(operation) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        } catch (Exception ignored) {}
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorMessage, data) -> {
            if (!ok) {
                String msg = TextUtils.isEmpty(errorMessage) ? StringDecoder.decodeString("").intern() : errorMessage;
                Log.w(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern() + msg);
                Toast.makeText(context, TextUtils.isEmpty(errorMessage)
                        ? StringDecoder.decodeString("").intern()
                        : GatUserMessage.forDisplay(errorMessage,
                        StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void syncPinGroupMessage(Context context) {
        JSONObject payload = new JSONObject();
        try {
            putMessageActionPayload(payload);
        } catch (Exception ignored) {}
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorMessage, data) -> {
            if (!ok) {
                String msg = TextUtils.isEmpty(errorMessage) ? StringDecoder.decodeString("").intern() : errorMessage;
                Log.w(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern() + msg);
                Toast.makeText(context, TextUtils.isEmpty(errorMessage)
                        ? StringDecoder.decodeString("").intern()
                        : GatUserMessage.forDisplay(errorMessage,
                        StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private TextView text(Context context, String value, int sizeDp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sizeDp * GatChatAppearanceSettings.getFontScale(currentAccount)));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        return textView;
    }

    private void toggleGroupMultiSelectedMessage(Context context, GroupMessageItem item) {
        if (item != null && item.isVoiceMessage()) return;
        int messageId = messageIntId(item);
        if (messageId <= 0) return;
        if (groupMultiSelectedMessageIds.contains(messageId)) {
            if (groupMultiSelectedMessageIds.size() <= 1) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            groupMultiSelectedMessageIds.remove(Integer.valueOf(messageId));
        } else {
            groupMultiSelectedMessageIds.add(messageId);
        }
        if (!refreshGroupMultiSelectViews() && root != null) {
            rebuild(context);
        }
    }

    private void transcribeGroupVoiceMessage(Context context, GroupMessageItem item) {
        if (item == null || !item.isPlayableAudio() || item.sourceMessage == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(item.sourceMessage.voiceTranscription) && item.sourceMessage.voiceTranscriptionFinal) {
            item.sourceMessage.voiceTranscriptionOpen = true;
            MessagesStorage.getInstance(UserConfig.selectedAccount).updateMessageVoiceTranscriptionOpen(currentGroupDialogId(), item.sourceMessage.id, item.sourceMessage);
            rebuild(context);
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentGroup();
        if (peer == null || item.sourceMessage.id == 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (item.sourceMessage.id < 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        TLRPC.TL_messages_transcribeAudio request = new TLRPC.TL_messages_transcribeAudio();
        request.peer = peer;
        request.msg_id = item.sourceMessage.id;
        Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        int flags = UserConfig.getInstance(UserConfig.selectedAccount).isPremium() ? 0 : 1024;
        // Shared between the timeout and the response so only the first one is handled.
        final boolean[] finished = new boolean[]{false};
        final Runnable timeout = () -> {
            if (finished[0]) return;
            finished[0] = true;
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_LONG).show();
        };
        AndroidUtilities.runOnUIThread(timeout, 15000);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (finished[0]) return;
            finished[0] = true;
            AndroidUtilities.cancelRunOnUIThread(timeout);
            if (response instanceof TLRPC.TL_messages_transcribedAudio) {
                TLRPC.TL_messages_transcribedAudio result = (TLRPC.TL_messages_transcribedAudio) response;
                item.sourceMessage.voiceTranscription = result.text == null ? "" : result.text;
                item.sourceMessage.voiceTranscriptionId = result.transcription_id;
                item.sourceMessage.voiceTranscriptionOpen = true;
                item.sourceMessage.voiceTranscriptionFinal = !result.pending;
                MessagesStorage.getInstance(UserConfig.selectedAccount).updateMessageVoiceTranscription(currentGroupDialogId(), item.sourceMessage.id, item.sourceMessage.voiceTranscription, item.sourceMessage);
                NotificationCenter.getInstance(UserConfig.selectedAccount).postNotificationName(NotificationCenter.voiceTranscriptionUpdate, item.playbackMessage());
                rebuild(context);
                if (result.pending) {
                    Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(result.text)) {
                    Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, groupVoiceTranscriptionErrorText(error), Toast.LENGTH_LONG).show();
            }
        }), flags);
    }

    private static String trimJsonString(String value) {
        return value == null ? "" : value.trim();
    }

    private void unregisterNativeGroupObservers() {
        if (!nativeGroupObserversRegistered) return;
        getNotificationCenter().removeObserver(this, NotificationCenter.messagesDidLoad);
        getNotificationCenter().removeObserver(this, NotificationCenter.didReceiveNewMessages);
        getNotificationCenter().removeObserver(this, NotificationCenter.loadingMessagesFailed);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagesRead);
        getNotificationCenter().removeObserver(this, NotificationCenter.voiceTranscriptionUpdate);
        nativeGroupObserversRegistered = false;
        logGroupChatDetail(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
    }

    private void updateGroupDialogPreview(TLRPC.Message message) {
        if (message == null) return;
        long dialogId = currentGroupDialogId();
        if (dialogId == 0) return;
        if (message.dialog_id == 0) message.dialog_id = dialogId;
        MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
        if (isSameGroupDialogPreview(controller, dialogId, message)) {
            logGroupChatDetail(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern() + message.id);
            return;
        }
        ArrayList<MessageObject> dialogMessages = new ArrayList<>();
        MessageObject messageObject = new MessageObject(UserConfig.selectedAccount, message, false, true);
        dialogMessages.add(messageObject);
        controller.dialogMessage.put(dialogId, dialogMessages);
        controller.dialogMessagesByIds.put(messageObject.getId(), messageObject);
        if (message.random_id != 0) controller.dialogMessagesByRandomIds.put(message.random_id, messageObject);
        controller.updateInterfaceWithMessages(dialogId, dialogMessages, 0);
        rememberCurrentGroupForChatList();
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    private boolean updateGroupMemberCountFromChats(List<TLRPC.Chat> chats) {
        int count = 0;
        if (chatId > 0 && chats != null) {
            for (TLRPC.Chat chat : chats) {
                if (chat != null && chat.id == chatId && chat.participants_count > 0) {
                    count = chat.participants_count;
                    break;
                }
            }
        }
        if (count <= 0) count = currentGroupMemberCount();
        if (count > 0 && count != groupMemberCount) {
            groupMemberCount = count;
            return true;
        }
        return false;
    }

    private void updateGroupVoiceInputModeViews() {
        boolean voiceMode = inputPanelMode == INPUT_PANEL_VOICE;
        if (messageInput != null) {
            messageInput.setVisibility(voiceMode ? View.GONE : View.VISIBLE);
        }
        if (groupVoiceInputButton != null) {
            groupVoiceInputButton.setVisibility(voiceMode ? View.VISIBLE : View.GONE);
            groupVoiceInputButton.setText(groupVoiceRecording ? formatGroupVoiceRecordElapsed() + StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        }
    }
}
