package org.telegram.ui;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BackupImageView;

public class GatGroupChatActivity extends BaseFragment
        implements MainTabsActivity.TabFragmentDelegate,
        NotificationCenter.NotificationCenterDelegate {
    private FrameLayout root;
    private FrameLayout content;
    private View inputBarView;
    private ImageView gatLockButton;

    private int longPressMode;

    private final ArrayList<GroupMessageItem> groupMessages = new ArrayList<>();
    private String groupHistorySignature = "";
    private String groupErrorText = "";
    private boolean groupHistoryLoaded;
    private boolean groupHistoryLoading;
    private boolean suppressNativeGroupRefresh;

    private void applyKeyboardInsetToInputStack() {
        if (content != null && content.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
            lp.bottomMargin = inputStackBottomMarginPx(messageAreaBottomInsetDp());
            content.setLayoutParams(lp);
        }
        if (inputBarView != null && inputBarView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) inputBarView.getLayoutParams();
            lp.bottomMargin = inputStackBottomMarginPx(inputBarBottomOffsetDp());
            inputBarView.setLayoutParams(lp);
        }
    }

    private void applyNativeGroupLoadedMessages(ArrayList<MessageObject> messageObjects, boolean fromCache, int guid) {
        boolean needRebuild = groupHistoryLoading || !groupHistoryLoaded;
        String previousSignature = groupHistorySignature(groupMessages);
        String previousError = groupErrorText;
        boolean previousSuppress = suppressNativeGroupRefresh;
        groupHistoryLoading = false;
        groupHistoryLoaded = true;
        suppressNativeGroupRefresh = true;
        applyNativeGroupMessageItems(groupItemsFromNativeObjects(messageObjects, StringDecoder.decodeString("").intern()), StringDecoder.decodeString("").intern() + fromCache + StringDecoder.decodeString("").intern() + guid, false);
        seedGroupMessagesFromDialogCache(StringDecoder.decodeString("").intern() + guid, false);
        suppressNativeGroupRefresh = previousSuppress;
        boolean changed = needRebuild
                || !TextUtils.equals(previousSignature, groupHistorySignature(groupMessages))
                || !TextUtils.equals(previousError, groupErrorText);
        if (changed && !previousSuppress && root != null && !isImagePreviewVisible()) {
            rebuild(root.getContext());
        }
    }

    private void applyNativeGroupMessageBubbleBackground(Context context, FrameLayout bubble, boolean outgoing, boolean media) {
        Theme.createChatResources(context, false);
        Theme.MessageDrawable drawable = new Theme.MessageDrawable(media ? 1 : 0, outgoing, false);
        bubble.setBackground(drawable);
        bubble.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = Math.max(1, right - left);
            int height = Math.max(1, bottom - top);
            drawable.setTop(0, width, height, false, false);
            drawable.setBounds(0, 0, width, height);
        });
    }

    private void applyNativeGroupMessageItems(ArrayList<GroupMessageItem> items, String source, boolean newMessages) {
        reconcileOutgoingGroupReadState(items);
        String logPrefix = StringDecoder.decodeString("").intern();
        String logTag = StringDecoder.decodeString("").intern();
        if (items == null || items.isEmpty()) {
            String previousError = groupErrorText;
            groupErrorText = "";
            logGroupChatDetail(logTag, logPrefix + source + StringDecoder.decodeString("").intern() + (!TextUtils.isEmpty(previousError)));
            if ((!TextUtils.isEmpty(previousError) || (groupHistoryLoaded && groupMessages.isEmpty())) && root != null && !isImagePreviewVisible() && !suppressNativeGroupRefresh) {
                rebuild(root.getContext());
            }
            return;
        }
        Collections.sort(items, (left, right) -> {
            if (left.date != right.date) {
                return Integer.compare(left.date, right.date);
            }
            return Integer.compare(left.localOrder, right.localOrder);
        });
        String previousSignature = groupHistorySignature(groupMessages);
        String previousError = groupErrorText;
        int beforeSize = groupMessages.size();
        int inserted = 0;
        for (GroupMessageItem item : items) {
            if (upsertGroupMessageItem(item)) {
                inserted++;
            }
        }
        Collections.sort(groupMessages, (left, right) -> {
            if (left.date != right.date) {
                return Integer.compare(left.date, right.date);
            }
            return Integer.compare(left.localOrder, right.localOrder);
        });
        groupHistorySignature = groupHistorySignature(groupMessages);
        groupErrorText = "";
        boolean changed = !TextUtils.equals(previousSignature, groupHistorySignature) || !TextUtils.isEmpty(previousError);
        if (changed) {
            syncGroupDialogPreviewFromVisibleMessages();
            markCurrentGroupRead(false);
        }
        logGroupChatDetail(logTag, logPrefix + source + StringDecoder.decodeString("").intern() + items.size() + StringDecoder.decodeString("").intern() + inserted + StringDecoder.decodeString("").intern() + beforeSize + StringDecoder.decodeString("").intern() + groupMessages.size() + StringDecoder.decodeString("").intern() + newMessages + StringDecoder.decodeString("").intern() + changed);
        if (changed && suppressNativeGroupRefresh) {
            logGroupChatDetail(logTag, logPrefix + source + StringDecoder.decodeString("").intern());
        } else if (changed && root != null && !isImagePreviewVisible()) {
            rebuild(root.getContext());
        }
    }

    private void applyNativeGroupNewMessages(ArrayList<MessageObject> messageObjects) {
        String source = StringDecoder.decodeString("").intern();
        applyNativeGroupMessageItems(groupItemsFromNativeObjects(messageObjects, source), source, true);
    }

    private void applySuccessfulGroupTextSend(Context context, String text, long randomId, TLObject response, int replyToMessageId, String replyQuoteText) {
        TLRPC.Message sentMessage = groupMessageFromUpdates(response, randomId);
        if (sentMessage != null && replyToMessageId > 0 && sentMessage.reply_to == null) {
            attachLocalGroupReplyHeader(sentMessage, replyToMessageId, replyQuoteText);
        }
        if (sentMessage == null || TextUtils.isEmpty(sentMessage.message)) {
            sentMessage = createLocalConfirmedGroupTextMessage(text, randomId, response, replyToMessageId, replyQuoteText);
        }
        if (sentMessage.dialog_id == 0) {
            sentMessage.dialog_id = currentGroupDialogId();
        }
        normalizeOutgoingGroupMessageUnread(sentMessage);
        GroupMessageItem localItem = groupMessageItemFrom(sentMessage);
        if (localItem == null) {
            return;
        }
        rememberLocallyConfirmedGroupMessage(localItem);
        groupHistorySignature = groupHistorySignature(groupMessages);
        updateGroupDialogPreview(sentMessage);
    }

    private void attachGatLockButton() {
        if (root == null) {
            return;
        }
        gatLockButton = GatLockPasswordController.addFloatingLockButton(this, root, 42, 56);
    }

    private void attachLocalGroupReplyHeader(TLRPC.Message message, int replyToMessageId, String quoteText) {
        if (message == null || replyToMessageId <= 0) {
            return;
        }
        TLRPC.TL_messageReplyHeader replyHeader = new TLRPC.TL_messageReplyHeader();
        replyHeader.reply_to_msg_id = replyToMessageId;
        replyHeader.flags |= 16;
        if (!TextUtils.isEmpty(quoteText)) {
            replyHeader.quote = true;
            replyHeader.quote_text = quoteText;
            replyHeader.flags |= 64;
        }
        message.reply_to = replyHeader;
        message.flags |= 8;
    }

    private void bindAdminLongPressMenuSlices(List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (longPressMode == 1) {
            bindMemberLongPressAction(slices, 298, 622, 305, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 298, 746, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 297, 870, 307, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 298, 993, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 298, 1116, 306, 109, StringDecoder.decodeString("").intern());
        } else if (longPressMode == 2) {
            bindMemberLongPressAction(slices, 298, 622, 305, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 298, 746, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 297, 870, 307, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 298, 993, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 298, 1116, 306, 109, StringDecoder.decodeString("").intern());
        } else if (longPressMode == 3) {
            bindMemberLongPressAction(slices, 124, 481, 305, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 595, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 710, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 824, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 123, 938, 307, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 1052, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 1167, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 1281, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 506, 573, 139, 69, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 506, 641, 139, 69, StringDecoder.decodeString("").intern());
        } else if (longPressMode == 4) {
            bindMemberLongPressAction(slices, 124, 483, 305, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 593, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 710, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 823, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 123, 936, 307, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 1049, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 1158, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 1271, 306, 109, StringDecoder.decodeString("").intern());
        }
    }

    private void bindMemberGroupSlice(List<GatSliceStateRenderer.RenderedSlice> slices, int sliceId, Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.index == sliceId) {
                slice.view.setClickable(true);
                slice.view.setOnClickListener(view -> {
                    if (action != null) {
                        action.run();
                    }
                });
            }
        }
    }

    private void bindMemberLongPressAction(List<GatSliceStateRenderer.RenderedSlice> slices, int x, int y, int width, int height, String action) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.centerIn(x, y, width, height)) {
                slice.view.setClickable(true);
                slice.view.setOnClickListener(view -> onLongPressMenuClicked(root.getContext(), action));
            }
        }
    }

    private void bindMemberLongPressBackgroundSlice(List<GatSliceStateRenderer.RenderedSlice> slices) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.matches(0, 0, 1125, 2436)) {
                slice.view.setClickable(true);
                slice.view.setOnTouchListener((view, event) -> {
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    // Map the touch onto the 1125x2436 reference image; the top-left area closes the screen.
                    float pngX = event.getX() * 1125f / Math.max(1, view.getWidth());
                    float pngY = event.getY() * 2436f / Math.max(1, view.getHeight());
                    if (pngX >= 18 && pngX <= 173 && pngY >= 170 && pngY <= 290) {
                        finishFragment();
                    } else {
                        longPressMode = 0;
                        rebuild(root.getContext());
                    }
                    return true;
                });
                return;
            }
        }
    }

    private void bindMemberLongPressMenuSlices(List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (longPressMode == 7) {
            bindMemberLongPressAction(slices, 302, 624, 305, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 302, 748, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 302, 876, 306, 109, StringDecoder.decodeString("").intern());
        } else if (longPressMode == 8) {
            bindMemberLongPressAction(slices, 297, 624, 305, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 297, 748, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 296, 872, 307, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 297, 995, 306, 109, StringDecoder.decodeString("").intern());
        } else if (longPressMode == 5) {
            bindMemberLongPressAction(slices, 151, 479, 305, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 593, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 708, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 822, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 150, 936, 307, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 1050, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 1165, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 1279, 306, 109, StringDecoder.decodeString("").intern());
        } else if (longPressMode == 6) {
            bindMemberLongPressAction(slices, 151, 464, 305, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 574, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 691, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 804, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 150, 917, 307, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 1030, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 1139, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 1252, 306, 109, StringDecoder.decodeString("").intern());
        }
    }

    private void bindTelegramImage(BackupImageView imageView, TLRPC.Message message, int width, int height, boolean outgoing) {
        bindTelegramImage(imageView, message, width, height, outgoing, false);
    }

}
