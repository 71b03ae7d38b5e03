package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import apkmanager.stringen.v1.He4c3443d;
import java.util.HashMap;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.ChatMessageCell;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private long chatId;
    private FrameLayout content;
    private boolean groupMultiSelectMode;
    private boolean qaNativeMessageLayoutPreview;
    private final HashMap<Integer, GroupMessageItem> groupMultiSelectMessageItems = new HashMap<>();
    private final HashMap<Integer, ChatMessageCell> groupMultiSelectNativeCells = new HashMap<>();
    private String selectedMessageId = He4c3443d._se_v1("").intern();
    private String selectedMessageType = He4c3443d._se_v1("").intern();
    private String selectedMessageContent = He4c3443d._se_v1("").intern();

    private void addDynamicGroupMessageRow(Context context, LinearLayout container, GroupMessageItem item) {
        MessageObject msg = nativeGroupMessageObject(item);
        boolean useNativeCell = shouldUseNativeGroupMessageCell(item, msg);
        if (useNativeCell) {
            ChatMessageCell cell = new ChatMessageCell(context, currentAccount);
            cell.shouldCheckVisibleOnScreen = false;
            cell.setFullyDraw(true);
            cell.isChat = true;
            TLRPC.Chat currentChatInfo = MessagesController.getInstance(currentAccount).getChat(chatId);
            cell.isMegagroup = currentChatInfo != null && currentChatInfo.megagroup;
            cell.setAllowAssistant(true);
            cell.setDelegate(new ChatMessageCell.ChatMessageCellDelegate() {
                @Override
                public void didLongPress(ChatMessageCell pressedCell, float x, float y) {
                    selectedMessageId = item.messageId;
                    selectedMessageType = item.messageType;
                    selectedMessageContent = item.content;
                    showLongPressMode(context, longPressModeForMessage(item), pressedCell);
                }

                @Override
                public boolean canPerformActions() {
                    return !groupMultiSelectMode;
                }

                @Override
                public void didPressImage(ChatMessageCell pressedCell, float x, float y, boolean fullPreview) {
                    if (!msg.isAnyKindOfSticker() && item.hasImageMedia()) {
                        showImagePreview(context, item.sourceMessage);
                    }
                }

                @Override
                public void didPressUserAvatar(ChatMessageCell pressedCell, TLRPC.User user, float x, float y, boolean longAvatar) {
                    openGroupMessageSenderProfile(context, item);
                }
            });
            cell.setMessageObject(msg, null, false, false, false, false);
            int messageDraftId = messageIntId(item);
            boolean selected = isGroupMultiSelected(item);
            cell.setCheckBoxVisible(groupMultiSelectMode && !item.isVoiceMessage(), false);
            cell.setChecked(selected, selected, false);
            cell.setDrawSelectionBackground(selected);
            cell.setCheckPressed(!groupMultiSelectMode, groupMultiSelectMode && selected);

            // Draws the selection check box on top of the native cell while multi-select is active
            FrameLayout nativeRow = new FrameLayout(context) {
                @Override
                protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);
                    if (groupMultiSelectMode && !item.isVoiceMessage()) {
                        cell.drawCheckBox(canvas);
                    }
                }
            };
            nativeRow.setClipChildren(false);
            nativeRow.setClipToPadding(false);
            nativeRow.addView(cell, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (!groupMultiSelectMode && !item.outgoing && msg.messageOwner.from_id != null) {
                View avatar = qaNativeMessageLayoutPreview
                        ? qaGroupMessageAvatar(context, R.drawable.im_chat_avatar_nezha)
                        : realGroupMessageAvatar(context, item, false, 21.0f);
                if (avatar == null) {
                    avatar = qaGroupMessageAvatar(context, R.drawable.im_chat_avatar_nezha);
                }
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(AndroidUtilities.dp(42), AndroidUtilities.dp(42), Gravity.LEFT | Gravity.BOTTOM);
                lp.leftMargin = AndroidUtilities.dp(6);
                lp.bottomMargin = AndroidUtilities.dp(4);
                nativeRow.addView(avatar, lp);
                avatar.setOnClickListener(v -> openGroupMessageSenderProfile(context, item));
                avatar.setOnLongClickListener(v -> {
                    handleGroupAvatarLongPress(context, item);
                    return true;
                });
            }

            if (groupMultiSelectMode && messageDraftId > 0 && !item.isVoiceMessage()) {
                groupMultiSelectMessageItems.put(messageDraftId, item);
                groupMultiSelectNativeCells.put(messageDraftId, cell);
                View tapOverlay = new View(context);
                tapOverlay.setClickable(true);
                disableTapFeedback(tapOverlay);
                tapOverlay.setOnClickListener(v -> toggleGroupMultiSelectedMessage(context, item));
                nativeRow.addView(tapOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            container.addView(nativeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }

        boolean systemRow = item != null && (item.isSystemNotice() || item.isRecallNotice());
        int avatarSize = 42;
        int bubbleTopInset = systemRow ? 0 : 22;
        int messageHeightDp = dynamicBubbleHeightDp(item);
        int rowHeightDp = systemRow
                ? 58
                : Math.max(avatarSize, messageHeightDp) + bubbleTopInset + 8;
        FrameLayout slot = new FrameLayout(context);
        slot.setClipChildren(false);
        slot.setClipToPadding(false);
        addDynamicGroupMessage(context, slot, item, bubbleTopInset, messageHeightDp);
        container.addView(slot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(s(rowHeightDp))));
    }
}
