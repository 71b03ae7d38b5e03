package org.telegram.ui;
import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private static final int LONG_PRESS_MENU_SIDE_INSET_DP = 18;
    private static final int INPUT_DP = 79;

    private static final class GroupMeasuredText {
        final int lineCount;
        final int measuredTextWidthDp;
        final int lastLineWidthDp;
        final int measuredHeightDp;
        final int lastLineCodePointCount;

        GroupMeasuredText(int lineCount, int measuredTextWidthDp, int lastLineWidthDp, int measuredHeightDp, int lastLineCodePointCount) {
            this.lineCount = lineCount;
            this.measuredTextWidthDp = measuredTextWidthDp;
            this.lastLineWidthDp = lastLineWidthDp;
            this.measuredHeightDp = measuredHeightDp;
            this.lastLineCodePointCount = lastLineCodePointCount;
        }
    }

    private long chatId;

    private final ArrayList<GroupMessageItem> locallyConfirmedGroupMessages = new ArrayList<GroupMessageItem>();
    private String groupTitle = StringDecoder.decodeString("").intern();
    private boolean groupHistoryLoaded;
    private boolean groupMultiSelectMode;
    private int longPressMode;
    private int longPressAnchorLeftPx = Integer.MIN_VALUE;
    private int longPressAnchorRightPx;

    private GroupMeasuredText measureGroupMessageText(String text, int widthDp) {
        TextView measureTextView = text(messageMeasureContext(), text, 16, 0xFF000000, false);
        configureGroupMessageTextView(measureTextView);
        measureTextView.measure(
                View.MeasureSpec.makeMeasureSpec(groupSourceDpToActualPx(widthDp), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        Layout measuredLayout = measureTextView.getLayout();
        int lineCount = 1;
        if (measuredLayout != null) {
            lineCount = Math.max(1, measuredLayout.getLineCount());
        }
        int measuredTextWidthDp = 1;
        int lastLineWidthDp = 0;
        if (measuredLayout != null) {
            for (int i = 0; i < lineCount; i++) {
                int lineWidthDp = groupActualPxToSourceDpCeil((int) Math.ceil(measuredLayout.getLineWidth(i)));
                measuredTextWidthDp = Math.max(measuredTextWidthDp, lineWidthDp);
                if (i == lineCount - 1) {
                    lastLineWidthDp = lineWidthDp;
                }
            }
        }
        int measuredHeightDp = groupActualPxToSourceDpCeil(measureTextView.getMeasuredHeight());
        int lastLineCodePointCount = lastGroupLineCodePointCount(text, measuredLayout);
        return new GroupMeasuredText(
                lineCount,
                measuredTextWidthDp,
                lastLineWidthDp,
                measuredHeightDp,
                lastLineCodePointCount
        );
    }

    private int[] memberLongPressMenuBoundsPx(int mode) {
        if (mode == 2) {
            return new int[]{};
        }
        if (mode == 3) {
            return new int[]{};
        }
        if (mode == 4) {
            return new int[]{};
        }
        return new int[]{};
    }

    private int[] memberLongPressMenuOffsetPx(int mode) {
        if (!hasLongPressAnchor()) {
            return new int[]{0, 0};
        }
        int[] bounds = memberLongPressMenuBoundsPx(mode);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2];
        int height = bounds[3];
        int filledRight = bounds[4];
        int anchorCenter = (longPressAnchorLeftPx + longPressAnchorRightPx) / 2;
        int minTarget = LONG_PRESS_MENU_SIDE_INSET_DP;
        int maxTarget = Math.max(minTarget, 1107 - width);
        int minTop = 330;
        int maxTop = Math.max(minTop, 2182 - height);
        int anchoredTop = anchoredLongPressMenuTopPx(height, minTop, maxTop);

        int targetLeft;
        if (mode >= 3) {
            targetLeft = anchorCenter - width / 2;
        } else {
            targetLeft = anchorCenter - (filledRight - left);
        }
        targetLeft = clampPx(targetLeft, minTarget, maxTarget);
        return new int[]{targetLeft - left, anchoredTop - top};
    }

    // Maps the current long-press mode to the member menu layout state (1..4).
    private int memberLongPressState() {
        int longPressMode = this.longPressMode;
        if (longPressMode == 7) {
            return 1;
        }
        if (longPressMode == 8) {
            return 2;
        }
        if (longPressMode == 5) {
            return 3;
        }
        if (longPressMode == 6) {
            return 4;
        }
        return 1;
    }

    private void mentionSelectedGroupMessageSender(Context context) {
        GroupMessageItem item = currentSelectedGroupMessageItem();
        if (!validGroupMentionTarget(item)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
            return;
        }
        insertGroupMention(context, item, true);
    }

    private void mergeLocallyConfirmedGroupMessages(ArrayList<GroupMessageItem> items) {
        if (locallyConfirmedGroupMessages.isEmpty()) {
            return;
        }
        for (GroupMessageItem confirmed : locallyConfirmedGroupMessages) {
            if (confirmed == null || isRemovedGroupMessageId(confirmed.messageId) || containsGroupMessageId(items, confirmed.messageId)) {
                continue;
            }
            items.add(confirmed);
        }
    }

    private int messageAreaBottomInsetDp() {
        if (groupMultiSelectMode) {
            return 0;
        }
        return INPUT_DP + panelHeightDp();
    }

    private TLRPC.Message messageFromShortChatUpdate(TLRPC.TL_updateShortChatMessage update, long randomId) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = update.id;
        message.local_id = update.id;
        message.dialog_id = -update.chat_id;
        message.out = update.out;
        message.unread = update.out;
        message.media_unread = false;
        message.message = update.message == null ? "" : update.message;
        message.date = update.date;
        message.random_id = randomId;
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_FROM_ID;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = update.from_id;
        message.peer_id = new TLRPC.TL_peerChat();
        message.peer_id.chat_id = update.chat_id;
        message.media = new TLRPC.TL_messageMediaEmpty();
        message.send_state = 0;
        return message;
    }

    private static TLRPC.Document messageImageDocument(TLRPC.Message message) {
        if (message == null || message.media == null || message.media.document == null) {
            return null;
        }
        TLRPC.Document document = message.media.document;
        return isImageDocument(document) ? document : null;
    }

    private int messageIntId(GroupMessageItem item) {
        if (item == null || TextUtils.isEmpty(item.messageId)) {
            return 0;
        }
        try {
            return Integer.parseInt(item.messageId);
        } catch (Exception e) {
            return 0;
        }
    }

    private Context messageMeasureContext() {
        Context context = getParentActivity();
        return context == null ? ApplicationLoader.applicationContext : context;
    }

    private static TLRPC.Photo messagePhoto(TLRPC.Message message) {
        if (message == null || message.media == null || message.media.photo == null || message.media.photo instanceof TLRPC.TL_photoEmpty) {
            return null;
        }
        return message.media.photo;
    }

    private int morePanelHeightDp() {
        return 200;
    }

    private int morePanelIconWidthDp(int drawableResId) {
        if (drawableResId == R.drawable.im_chat_more_camera) {
            return 41;
        }
        if (drawableResId == R.drawable.im_chat_more_album || drawableResId == R.drawable.im_chat_more_card) {
            return 46;
        }
        if (drawableResId == R.drawable.im_chat_more_redpacket) {
            return 30;
        }
        if (drawableResId == R.drawable.im_chat_more_group_card) {
            return 48;
        }
        return 34;
    }

    private int morePanelRowTopDp(int row) {
        return row * 82 + 30;
    }

    private void moveRenderedSlicePx(GatSliceStateRenderer.RenderedSlice slice, int leftPx, int topPx) {
        if (!(slice.view.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) slice.view.getLayoutParams();
        layoutParams.leftMargin = AndroidUtilities.dp(sourceDp(leftPx));
        layoutParams.topMargin = AndroidUtilities.dp(sourceDp(topPx));
        slice.view.setLayoutParams(layoutParams);
    }

    private MessageObject nativeGroupMessageObject(GroupMessageItem item) {
        if (item == null || item.sourceMessage == null) {
            return null;
        }
        if (item.nativeMessageObject == null) {
            try {
                item.nativeMessageObject = new MessageObject(currentAccount, item.sourceMessage, true, true);
                if (item.qaUseCustomPhoto) {
                    item.nativeMessageObject.useCustomPhoto = true;
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        if (item.nativeMessageObject != null && !TextUtils.isEmpty(item.sourceMessage.attachPath) && new File(item.sourceMessage.attachPath).exists()) {
            item.nativeMessageObject.attachPathExists = true;
        }
        return item.nativeMessageObject;
    }

    private String nativeMessageObjectsSignature(ArrayList<MessageObject> messages) {
        if (messages == null || messages.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (MessageObject message : messages) {
            if (message == null || message.messageOwner == null) {
                continue;
            }
            TLRPC.Message owner = message.messageOwner;
            builder.append(owner.id).append(':').append(owner.random_id).append(':').append(owner.date).append(':').append(owner.message == null ? 0 : owner.message.hashCode()).append(';');
        }
        return builder.toString();
    }

    private GatGroupInfoActivity newGroupInfoActivity() {
        return new GatGroupInfoActivity()
                .setGroupContext(currentGroupId(), chatId, groupTitle, currentGroupMemberCount());
    }

    private GatRedPacketActivity newGroupRedPacketActivity(int redPacketMode) {
        return new GatRedPacketActivity(redPacketMode)
                .setGroupContext(currentGroupId(), chatId, groupTitle, currentGroupMemberCount());
    }

    private GatGroupTransferActivity newGroupTransferActivity(int transferMode) {
        return new GatGroupTransferActivity(transferMode)
                .setGroupContext(currentGroupId(), chatId, groupTitle);
    }

    private int nextConfirmedGroupMessageId(int requestedId) {
        int maxGroupMessageId = maxKnownGroupMessageId();
        return requestedId <= maxGroupMessageId ? maxGroupMessageId + 1 : requestedId;
    }

    private long nextRandomId() {
        long random = 0;
        while (random == 0) {
            random = Utilities.random.nextLong();
        }
        return random;
    }

    private static String normalizeGroupChatEmojiMime(String mimeType, String fileName) {
        String mime = mimeType == null ? "" : mimeType.toLowerCase(Locale.US);
        String defaultMime = StringDecoder.decodeString("").intern();
        if (mime.equals(defaultMime)) {
            return mime;
        }
        String lastSuffixesMime = StringDecoder.decodeString("").intern();
        if (mime.equals(lastSuffixesMime)
                || mime.equals(StringDecoder.decodeString("").intern())) {
            return mime;
        }
        String secondSuffixMime = StringDecoder.decodeString("").intern();
        if (mime.equals(secondSuffixMime)) {
            return mime;
        }
        String firstSuffixMime = StringDecoder.decodeString("").intern();
        if (mime.equals(firstSuffixMime)) {
            return mime;
        }
        String lowerName = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        if (lowerName.endsWith(StringDecoder.decodeString("").intern())) {
            return firstSuffixMime;
        }
        if (lowerName.endsWith(StringDecoder.decodeString("").intern())) {
            return secondSuffixMime;
        }
        if (lowerName.endsWith(StringDecoder.decodeString("").intern())
                || lowerName.endsWith(StringDecoder.decodeString("").intern())) {
            return lastSuffixesMime;
        }
        return defaultMime;
    }

    private void normalizeOutgoingGroupMessageUnread(TLRPC.Message message) {
        if (message == null || !message.out || message.id <= 0) {
            return;
        }
        Integer maxReadOutbox = MessagesController.getInstance(UserConfig.selectedAccount).dialogs_read_outbox_max.get(currentGroupDialogId());
        message.unread = maxReadOutbox == null || message.id > maxReadOutbox;
    }

    private String normalizedCardTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return "";
        }
        return title
                .replace(StringDecoder.decodeString("").intern(), "")
                .replace(StringDecoder.decodeString("").intern(), "")
                .trim();
    }

    private void onLongPressMenuClicked(Context context, String action) {
        if (!TextUtils.isEmpty(action) && action.startsWith(StringDecoder.decodeString("").intern())) {
            mentionSelectedGroupMessageSender(context);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            setSelectedGroupMessageSenderAdmin(context, true);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            setSelectedGroupMessageSenderAdmin(context, false);
            return;
        }
        String recallAction = StringDecoder.decodeString("").intern();
        String recallOtherAction = StringDecoder.decodeString("").intern();
        if (recallAction.equals(action) || recallOtherAction.equals(action)) {
            if (canShowRecallStatusSubMenu()) {
                showRecallStatusSubMenu(context);
                return;
            }
        }
        String recallStatusAction = StringDecoder.decodeString("").intern();
        String recallStatusOtherAction = StringDecoder.decodeString("").intern();
        if (!recallStatusAction.equals(action) &&
                !recallStatusOtherAction.equals(action)) {
            hideRecallStatusSubMenu(context);
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            copySelectedMessage(context);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action) ||
                StringDecoder.decodeString("").intern().equals(action)) {
            quoteSelectedMessage(context, action);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            enterGroupMultiSelectMode(context);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            saveSelectedImage(context);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            addSelectedImageToEmoji(context);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            submitCollectMessage(context);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            submitForwardMessage(context);
            return;
        }
        if (recallStatusAction.equals(action) ||
                recallStatusOtherAction.equals(action)) {
            submitDeleteOrRevokeGroupMessage(context, recallAction,
                    recallStatusAction.equals(action));
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action) ||
                recallAction.equals(action) ||
                recallOtherAction.equals(action)) {
            submitDeleteOrRevokeGroupMessage(context, action);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            submitPinGroupMessage(context);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action) ||
                StringDecoder.decodeString("").intern().equals(action)) {
            submitReportSelectedGroupMessage(context);
            return;
        }
        Toast.makeText(context, action + StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
    }

    private void onMoreItemClicked(Context context, String action) {
        if (!ensureGroupSendAllowedForPanel(context)) {
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            dismissInputPanelForAction(context);
            openCameraEntry(context);
        } else if (StringDecoder.decodeString("").intern().equals(action)) {
            dismissInputPanelForAction(context);
            openImagePicker(context);
        } else if (StringDecoder.decodeString("").intern().equals(action)) {
            dismissInputPanelForAction(context);
            openFileEntry(context);
        } else if (StringDecoder.decodeString("").intern().equals(action)) {
            dismissInputPanelForAction(context);
            openRedPacketEntry(context);
        } else if (StringDecoder.decodeString("").intern().equals(action)) {
            dismissInputPanelForAction(context);
            openTransferEntry(context);
        } else if (StringDecoder.decodeString("").intern().equals(action)) {
            if (!ensureGroupCardFeatureEnabled(context)) {
                return;
            }
            dismissInputPanelForAction(context);
            openContactCardEntry(context);
        } else if (StringDecoder.decodeString("").intern().equals(action)) {
            if (!ensureGroupCardFeatureEnabled(context)) {
                return;
            }
            dismissInputPanelForAction(context);
            openGroupCardEntry(context);
        }
    }

    private void openApprovedTransferEntry(Context context) {
        presentFragment(newGroupTransferActivity(0)
                .setFinancialCardPermission(() -> ensureGroupSendAllowedForPanel(context))
                .setTransferCompletionDelegate((chatId, groupId, title, amountStroop, recipient, status, memo, cardId) -> {
                    groupHistoryLoaded = false;
                    scheduleGroupHistoryRefresh(900);
                }));
    }

}
