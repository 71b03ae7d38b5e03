package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.He4c3443d;
import java.util.ArrayList;
import java.util.Collections;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.support.LongSparseIntArray;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatChatMessageScrollView;
import org.telegram.ui.Components.SizeNotifierFrameLayout;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private TextView groupVoiceInputButton;
    private TextView groupVoiceRecordHint;
    private View plusButtonView;
    private View inlineSendButton;
    private GatChatMessageScrollView groupMessageScrollView;
    private View inputBarView;
    private FrameLayout root;
    private FrameLayout content;
    private float scaleFactor = 1f;
    private boolean memberPopup;
    private int inputPanelMode = 0;
    private int longPressMode;
    private boolean qaNativeMessageLayoutPreview;
    private boolean groupVoiceRecording;
    private boolean groupVoiceCancelRequested;
    private boolean nativeGroupUiActive;
    private boolean forwardSubmitting;
    private String lastNativeGroupNewMessagesSignature = "";
    private boolean groupHistoryLoading;
    private boolean groupHistoryLoaded;
    private String groupHistorySignature = "";
    private String groupErrorText = "";
    private final ArrayList<GroupMessageItem> groupMessages = new ArrayList<>();
    private final ArrayList<GroupMessageItem> locallyConfirmedGroupMessages = new ArrayList<>();

    private void updateGroupVoiceRecordDisplay() {
        String elapsed = formatGroupVoiceRecordElapsed();
        String text;
        if (groupVoiceCancelRequested) {
            text = elapsed + He4c3443d._se_v1("").intern();
        } else {
            text = elapsed + He4c3443d._se_v1("").intern();
        }
        if (groupVoiceRecordHint != null) {
            groupVoiceRecordHint.setText(text);
        }
        if (groupVoiceInputButton != null) {
            groupVoiceInputButton.setText(groupVoiceRecording ? text : He4c3443d._se_v1("").intern());
        }
    }

    private void updateInlineSendButtonVisibility() {
        if (inlineSendButton == null) {
            return;
        }
        boolean visible = inputPanelMode != 3
                && !TextUtils.isEmpty(currentDraftText())
                && canSendCurrentGroupMessage();
        inlineSendButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        inlineSendButton.setEnabled(visible);
        if (plusButtonView != null) {
            plusButtonView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void updateInputPanelLayoutAfterSwitch() {
        if (content != null && content.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
            params.bottomMargin = inputStackBottomMarginPx(messageAreaBottomInsetDp());
            content.setLayoutParams(params);
        }
        if (inputBarView != null && inputBarView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inputBarView.getLayoutParams();
            params.bottomMargin = inputStackBottomMarginPx(inputBarBottomOffsetDp());
            inputBarView.setLayoutParams(params);
        }
    }

    private void updateScaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        scaleFactor = (widthDp <= 0.0f ? 375.0f : widthDp) / 375.0f;
    }

    private boolean upsertGroupMessageItem(GroupMessageItem item) {
        if (item == null) {
            return false;
        }
        boolean changed = false;
        int index = indexOfEquivalentGroupMessage(item);
        if (index >= 0) {
            GroupMessageItem old = groupMessages.get(index);
            changed = !TextUtils.equals(
                    groupHistorySignature(Collections.singletonList(old)),
                    groupHistorySignature(Collections.singletonList(item)));
            groupMessages.set(index, item);
            removeGroupMessageId(locallyConfirmedGroupMessages, old.messageId);
            String redPacketId = groupRedPacketId(item);
            if (!TextUtils.isEmpty(redPacketId)) {
                changed |= removeDuplicateGroupRedPackets(groupMessages, redPacketId, index);
                changed |= removeDuplicateGroupRedPackets(locallyConfirmedGroupMessages, redPacketId, -1);
            }
        } else {
            groupMessages.add(item);
            changed = true;
        }
        return changed;
    }

    private boolean usesLightLongPressBackground() {
        return longPressMode == 3 || longPressMode == 4;
    }

    private boolean validGroupMentionTarget(GroupMessageItem item) {
        boolean outgoing = item != null && item.outgoing;
        long targetId = groupMessageSenderUserId(item, outgoing);
        long selfId = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        return targetId > 0 && targetId != selfId;
    }

    private boolean validGroupRoleTarget(GroupMessageItem item) {
        return validGroupMentionTarget(item)
                && !He4c3443d._se_v1("").intern().equals(groupMessageSenderRole(item));
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return false;
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        SizeNotifierFrameLayout sizeProbe = new SizeNotifierFrameLayout(context);
        sizeProbe.setOccupyStatusBar(false);
        sizeProbe.setDelegate((keyboardHeight, isWidthGreater) -> {
            if (groupMessageScrollView != null) {
                groupMessageScrollView.preserveBottomOnViewportChange();
            }
        });
        root = sizeProbe;
        GatProtocolRepository.listenComplaintReport(currentAccount, root, () -> {
            if (!GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
                longPressMode = 0;
                memberPopup = false;
            }
            rebuild(context);
        });
        root.setBackgroundColor(Color.WHITE);
        applyCachedGroupMemberVisibility();
        if (qaNativeMessageLayoutPreview) {
            seedNativeMessageLayoutForQa();
            rebuild(context);
            fragmentView = root;
            return fragmentView;
        }
        loadGroupProfile(false);
        loadMessageActionPermissions(false);
        nativeGroupUiActive = true;
        registerNativeGroupObservers();
        seedGroupMessagesFromDialogCache(He4c3443d._se_v1("").intern(), false);
        requestNativeGroupMessages(false, He4c3443d._se_v1("").intern());
        rebuild(context);
        restoreCurrentChatListEntry();
        markCurrentGroupRead(false);
        startGroupAutoRefresh();
        if (memberPopup) {
            loadPopupMemberProfile(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (account != UserConfig.selectedAccount
                || !shouldUseRealGroupData()
                || !nativeGroupUiActive
                || root == null) {
            return;
        }
        if (id == NotificationCenter.voiceTranscriptionUpdate) {
            rebuild(root.getContext());
            return;
        }
        if (id == NotificationCenter.messagesRead) {
            LongSparseIntArray read = null;
            if (args != null && args.length > 1 && args[1] instanceof LongSparseIntArray) {
                read = (LongSparseIntArray) args[1];
            }
            boolean changed = markOutgoingGroupMessagesRead(read);
            if (changed && !isImagePreviewVisible()) {
                rebuild(root.getContext());
            }
            return;
        }
        if (id == NotificationCenter.messagesDidLoad) {
            String tag = He4c3443d._se_v1("").intern();
            if (args == null || args.length < 15 || !(args[10] instanceof Integer)) {
                logGroupChatDetail(tag, He4c3443d._se_v1("").intern());
                return;
            }
            // Results requested by another screen are ignored silently.
            if ((Integer) args[10] != classGuid) {
                return;
            }
            long dialogId = 0L;
            if (args[0] instanceof Long) {
                dialogId = (Long) args[0];
            }
            long currentDialogId = currentGroupDialogId();
            if (dialogId != currentDialogId) {
                logGroupChatDetail(tag, He4c3443d._se_v1("").intern() + dialogId);
                return;
            }
            int loadIndex = args[1] instanceof Integer ? (Integer) args[1] : 0;
            boolean fromCache = args[3] instanceof Boolean && (Boolean) args[3];
            int count = args[8] instanceof Integer ? (Integer) args[8] : 0;
            boolean isChannel = args[9] instanceof Boolean && (Boolean) args[9];
            int mode = args[11] instanceof Integer ? (Integer) args[11] : 0;
            int loadType = args[14] instanceof Integer ? (Integer) args[14] : 0;
            ArrayList<MessageObject> list = args[2] instanceof ArrayList
                    ? (ArrayList<MessageObject>) args[2] : null;
            StringBuilder detail = new StringBuilder(He4c3443d._se_v1("").intern())
                    .append(loadIndex)
                    .append(He4c3443d._se_v1("").intern())
                    .append(list != null ? list.size() : 0)
                    .append(He4c3443d._se_v1("").intern())
                    .append(fromCache)
                    .append(He4c3443d._se_v1("").intern())
                    .append(count)
                    .append(He4c3443d._se_v1("").intern())
                    .append(mode)
                    .append(He4c3443d._se_v1("").intern())
                    .append(isChannel)
                    .append(He4c3443d._se_v1("").intern())
                    .append(loadType);
            logGroupChatDetail(tag, detail.toString());
            applyNativeGroupLoadedMessages(list, fromCache, mode);
            return;
        }
        if (id == NotificationCenter.didReceiveNewMessages) {
            String tag = He4c3443d._se_v1("").intern();
            if (args == null || args.length < 4) {
                logGroupChatDetail(tag, He4c3443d._se_v1("").intern());
                return;
            }
            long dialogId = args[0] instanceof Long ? (Long) args[0] : 0L;
            if (dialogId != currentGroupDialogId()) {
                return;
            }
            boolean scheduled = args[2] instanceof Boolean && (Boolean) args[2];
            int mode = args[3] instanceof Integer ? (Integer) args[3] : 0;
            ArrayList<MessageObject> list = args[1] instanceof ArrayList
                    ? (ArrayList<MessageObject>) args[1] : null;
            String signature = nativeMessageObjectsSignature(list);
            if (!TextUtils.isEmpty(signature)
                    && TextUtils.equals(signature, lastNativeGroupNewMessagesSignature)) {
                logGroupChatDetail(tag, new StringBuilder(He4c3443d._se_v1("").intern())
                        .append(list != null ? list.size() : 0)
                        .append(He4c3443d._se_v1("").intern())
                        .append(scheduled)
                        .append(He4c3443d._se_v1("").intern())
                        .append(mode)
                        .append(He4c3443d._se_v1("").intern())
                        .append(signature)
                        .toString());
                return;
            }
            if (!TextUtils.isEmpty(signature)) {
                lastNativeGroupNewMessagesSignature = signature;
            }
            logGroupChatDetail(tag, new StringBuilder(He4c3443d._se_v1("").intern())
                    .append(list != null ? list.size() : 0)
                    .append(He4c3443d._se_v1("").intern())
                    .append(scheduled)
                    .append(He4c3443d._se_v1("").intern())
                    .append(mode)
                    .toString());
            if (scheduled || mode != 0) {
                return;
            }
            applyNativeGroupNewMessages(list);
            return;
        }
        if (id == NotificationCenter.loadingMessagesFailed && args != null && args.length >= 1
                && args[0] instanceof Integer && (Integer) args[0] == classGuid) {
            groupHistoryLoading = false;
            groupHistoryLoaded = true;
            groupErrorText = He4c3443d._se_v1("").intern();
            logGroupChatDetail(He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern() + args.length);
            if (root != null && !isImagePreviewVisible()) {
                rebuild(root.getContext());
            }
        }
    }

    @Override
    public BlurredBackgroundSourceRenderNode getGlassSource() {
        return MainTabsActivity.TabFragmentDelegate.super.getGlassSource();
    }

    // Handles the server reply for one forward target; the summary toast is shown once all targets have answered.
    void onForwardSelectedGroupMessageResponse(int[] successCount, CharSequence comment,
            MessagesStorage.TopicKey key, boolean notify, int scheduleDate, int scheduleRepeatPeriod,
            String[] firstError, int[] pendingCount, Context context, DialogsActivity dialogsActivity,
            ArrayList<MessagesStorage.TopicKey> topicKeys, int totalCount, TLObject response, TLRPC.TL_error error) {
        boolean success = error == null && response instanceof TLRPC.Updates;
        if (success) {
            MessagesController.getInstance(UserConfig.selectedAccount).processUpdates((TLRPC.Updates) response, false);
        }
        AndroidUtilities.runOnUIThread(() -> {
            if (success) {
                successCount[0]++;
                if (!TextUtils.isEmpty(comment)) {
                    SendMessagesHelper.getInstance(UserConfig.selectedAccount)
                            .sendMessage(SendMessagesHelper.SendMessageParams.of(comment.toString(), key.dialogId,
                                    null, null, null, true, null, null, null, notify, scheduleDate,
                                    scheduleRepeatPeriod, null, false));
                }
            } else if (firstError[0] == null) {
                firstError[0] = error != null && !TextUtils.isEmpty(error.text)
                        ? GatUserMessage.forDisplay(error.text, He4c3443d._se_v1("").intern())
                        : He4c3443d._se_v1("").intern();
            }
            if (--pendingCount[0] != 0) {
                return;
            }
            forwardSubmitting = false;
            if (successCount[0] == 0) {
                String message = firstError[0];
                Toast.makeText(context, message == null ? He4c3443d._se_v1("").intern() : message,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            if (dialogsActivity != null) {
                dialogsActivity.finishFragment();
                dismissLongPressOverlay(context);
            } else {
                for (MessagesStorage.TopicKey topicKey : topicKeys) {
                    if (topicKey.dialogId == currentGroupDialogId()) {
                        groupHistoryLoaded = false;
                        loadGroupHistory(true);
                        break;
                    }
                }
            }
            String summary;
            if (totalCount == 1) {
                summary = He4c3443d._se_v1("").intern();
            } else {
                String suffix = He4c3443d._se_v1("").intern();
                summary = successCount[0] == totalCount
                        ? new StringBuilder(He4c3443d._se_v1("").intern()).append(totalCount)
                                .append(suffix).toString()
                        : new StringBuilder(He4c3443d._se_v1("").intern()).append(successCount[0])
                                .append(He4c3443d._se_v1("").intern()).append(totalCount).append(suffix).toString();
            }
            Toast.makeText(context, summary, Toast.LENGTH_SHORT).show();
        });
    }
}
