package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private int groupEmojiCategory;
    private boolean groupMultiSelectMode;
    private boolean qaNativeMessageLayoutPreview;

    private String selectedMessageId = StringDecoder.decodeString("").intern();
    private String selectedMessageType = StringDecoder.decodeString("").intern();
    private String selectedMessageContent = StringDecoder.decodeString("").intern();


    private static class CardClipFrameLayout extends FrameLayout {
        private final Path clipPath = new Path();
        private final float radius;

        CardClipFrameLayout(Context context, float radius) {
            super(context);
            this.radius = radius;
            setWillNotDraw(false);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            int count = canvas.save();
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(count);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            clipPath.reset();
            clipPath.addRoundRect(0, 0, width, height, radius, radius, Path.Direction.CW);
        }
    }

    private void addDynamicImageContent(Context context, FrameLayout messageList, GroupMessageItem item, int maxWidthDp, int rowMinHeightDp) {
        int bottomOffset = item.hasReplySummary() ? 38 : 8;
        int imageSize = Math.max(56, rowMinHeightDp - bottomOffset - 30);
        if (!item.hasImageMedia()) {
            TextView placeholder = text(context, StringDecoder.decodeString("").intern(), 14, 0xff666666, true);
            placeholder.setGravity(Gravity.CENTER);
            messageList.addView(placeholder, LayoutHelper.createFrame(s(maxWidthDp - 16), s(imageSize), Gravity.LEFT | Gravity.TOP, s(8), s(bottomOffset), s(8), 0));
            return;
        }
        BackupImageView image = new BackupImageView(context);
        image.setBackground(roundRect(0xffe6e6e6, 20, 0));
        image.setRoundRadius(px(20));
        image.setClickable(true);
        disableTapFeedback(image);
        image.setOnClickListener(v -> {
            if (groupMultiSelectMode) {
                toggleGroupMultiSelectedMessage(context, item);
                return;
            }
            showImagePreview(context, item.sourceMessage);
        });
        image.setOnLongClickListener(v -> {
            selectedMessageId = item.messageId;
            selectedMessageType = item.messageType;
            selectedMessageContent = item.content;
            showLongPressMode(context, longPressModeForMessage(item), v);
            return true;
        });
        bindTelegramImage(image, item.sourceMessage, s(maxWidthDp - 16), s(imageSize), true);
        messageList.addView(image, LayoutHelper.createFrame(s(maxWidthDp - 16), s(imageSize), Gravity.LEFT | Gravity.TOP, s(8), s(bottomOffset), s(8), 0));
    }

    private void addDynamicIncomingMessage(Context context, FrameLayout messageList, GroupMessageItem item, int y, int rowMinHeightDp) {
        addSenderHeader(context, messageList, item, false, y);
        View baseAvatar = qaNativeMessageLayoutPreview
                ? qaGroupMessageAvatar(context, R.drawable.im_chat_avatar_nezha)
                : realGroupMessageAvatar(context, item, false, 21f);
        View avatar = baseAvatar == null ? cutImage(context, R.drawable.im_chat_avatar_nezha, ImageView.ScaleType.FIT_CENTER) : baseAvatar;
        avatar.setClickable(true);
        avatar.setOnClickListener(v -> openGroupMessageSenderProfile(context, item));
        avatar.setOnLongClickListener(v -> {
            handleGroupAvatarLongPress(context, item);
            return true;
        });
        messageList.addView(avatar, LayoutHelper.createFrame(s(42), s(42), Gravity.LEFT | Gravity.TOP, s(12), s(Math.max(0, rowMinHeightDp - 42) + y), 0, 0));
        int maxWidthDp = item.isImage() ? imageBubbleSizeDp(item)[0] : (item.isPlayableAudio() ? 176 : (item.isCardMessage() ? 250 : groupTextBubbleMetrics(item).widthDp));
        FrameLayout bubble = addDynamicBubble(context, messageList, item, 0xffffffff, maxWidthDp, rowMinHeightDp, Gravity.LEFT | Gravity.TOP, s(62), s(y), 0, 0);
        addDynamicBubbleText(context, bubble, item, maxWidthDp, rowMinHeightDp, 5);
    }

    private void addDynamicOutgoingMessage(Context context, FrameLayout messageList, GroupMessageItem item, int y, int rowMinHeightDp) {
        addSenderHeader(context, messageList, item, true, y);
        View baseAvatar = qaNativeMessageLayoutPreview
                ? qaGroupMessageAvatar(context, R.drawable.im_chat_avatar_duck)
                : realGroupMessageAvatar(context, item, true, 21f);
        View avatar = baseAvatar == null ? cutImage(context, R.drawable.im_chat_avatar_duck, ImageView.ScaleType.FIT_CENTER) : baseAvatar;
        messageList.addView(avatar, LayoutHelper.createFrame(s(42), s(42), Gravity.RIGHT | Gravity.TOP, 0, s(Math.max(0, rowMinHeightDp - 42) + y), s(12), 0));
        int maxWidthDp = item.isImage() ? imageBubbleSizeDp(item)[0] : (item.isPlayableAudio() ? 176 : (item.isCardMessage() ? 250 : groupTextBubbleMetrics(item).widthDp));
        FrameLayout bubble = addDynamicBubble(context, messageList, item, 0xff68ea43, maxWidthDp, rowMinHeightDp, Gravity.RIGHT | Gravity.TOP, 0, s(y), s(62), 0);
        addDynamicBubbleText(context, bubble, item, maxWidthDp, rowMinHeightDp, 5);
    }

    private void addEmojiCell(Context context, FrameLayout list, String emoji, int column, int row, int cellWidth, int cellHeight) {
        TextView text = text(context, emoji, 31, 0xff000000, false);
        text.setGravity(Gravity.CENTER);
        text.setClickable(true);
        text.setOnClickListener(v -> insertDraftText(emoji));
        list.addView(text, LayoutHelper.createFrame(s(cellWidth), s(cellHeight), Gravity.LEFT | Gravity.TOP, s(column * cellWidth + 1), s(row * cellHeight + 4), 0, 0));
    }

    private void addFileMessageContent(Context context, FrameLayout messageList, GroupMessageItem item, int maxWidthDp, int rowMinHeightDp) {
        int extra = item.hasReplySummary() ? 38 : 0;
        int cardHeight = Math.max(122, rowMinHeightDp - extra);
        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(item.outgoing ? 0xffe9ffe2 : 0xffffffff, 12, 0xffd1d8e6));
        card.setElevation(px(2));
        messageList.addView(card, LayoutHelper.createFrame(-1, s(cardHeight), Gravity.LEFT | Gravity.TOP, 0, s(extra), 0, 0));

        TextView icon = text(context, StringDecoder.decodeString("").intern(), 20, 0xffffffff, true);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(roundRect(0xff168dff, 10, 0));
        card.addView(icon, LayoutHelper.createFrame(s(50), s(50), Gravity.LEFT | Gravity.TOP, s(16), s(24), 0, 0));

        TextView fileName = text(context, firstNonEmpty(item.content, StringDecoder.decodeString("").intern()), 15, 0xff000000, true);
        fileName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        fileName.setSingleLine(true);
        fileName.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(fileName, LayoutHelper.createFrame(s(maxWidthDp - 96), s(32), Gravity.LEFT | Gravity.TOP, s(82), s(24), s(12), 0));

        TextView meta = text(context, firstNonEmpty(item.durationText, StringDecoder.decodeString("").intern()), 12, 0xff667085, false);
        meta.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(meta, LayoutHelper.createFrame(s(maxWidthDp - 96), s(28), Gravity.LEFT | Gravity.TOP, s(82), s(58), s(12), 0));

        TextView time = text(context, item.timeText, 11, 0xff6b7890, false);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        card.addView(time, LayoutHelper.createFrame(s(70), s(28), Gravity.RIGHT | Gravity.BOTTOM, 0, 0, s(12), s(2)));
    }

    private void addGroupCardMessageContent(Context context, FrameLayout messageList, GroupMessageItem item, int maxWidthDp, int rowMinHeightDp) {
        GroupCardPayload payload = item.groupCardPayload();
        if (payload == null) {
            return;
        }
        int extra = item.hasReplySummary() ? 38 : 0;
        int cardHeight = Math.max(104, rowMinHeightDp - extra);
        FrameLayout card = new CardClipFrameLayout(context, px(12));
        card.setBackground(roundRect(0xffffffff, 12, 0xffd3d8e8));
        card.setElevation(px(2));
        card.setClipChildren(true);
        card.setClipToPadding(true);
        card.setClipToOutline(true);
        messageList.addView(card, LayoutHelper.createFrame(-1, s(cardHeight), Gravity.LEFT | Gravity.TOP, 0, s(extra), 0, 0));

        View greenTop = new View(context);
        greenTop.setBackgroundColor(0xff13b7a7);
        card.addView(greenTop, LayoutHelper.createFrame(-1, s(5), Gravity.TOP));

        View avatar = groupPickerAvatar(context, payload);
        card.addView(avatar, LayoutHelper.createFrame(s(42), s(42), Gravity.LEFT | Gravity.TOP, s(14), s(18), 0, 0));

        TextView label = text(context, StringDecoder.decodeString("").intern(), 11, 0xff118a80, true);
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        label.setSingleLine(true);
        card.addView(label, LayoutHelper.createFrame(s(112), s(22), Gravity.LEFT | Gravity.TOP, s(66), s(13), 0, 0));

        TextView title = text(context, payload.displayTitle(), 13, 0xff000000, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title, LayoutHelper.createFrame(s(maxWidthDp - 82), s(26), Gravity.LEFT | Gravity.TOP, s(66), s(35), s(10), 0));

        TextView members = text(context, payload.memberLine(), 10, 0xff666666, false);
        members.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        members.setSingleLine(true);
        members.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(members, LayoutHelper.createFrame(s(maxWidthDp - 82), s(20), Gravity.LEFT | Gravity.TOP, s(66), s(56), s(10), 0));

        View bottomLine = new View(context);
        bottomLine.setBackgroundColor(0xffe6e9ef);
        card.addView(bottomLine, LayoutHelper.createFrame(-1, s(1), Gravity.LEFT | Gravity.BOTTOM, 0, 0, 0, s(26)));

        View validBg = new View(context);
        validBg.setBackgroundColor(0xfff3f6fa);
        card.addView(validBg, LayoutHelper.createFrame(-1, s(26), Gravity.LEFT | Gravity.BOTTOM));

        TextView valid = text(context, StringDecoder.decodeString("").intern(), 10, 0xff6b7890, false);
        valid.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        valid.setSingleLine(true);
        card.addView(valid, LayoutHelper.createFrame(s(120), s(24), Gravity.LEFT | Gravity.BOTTOM, s(12), 0, 0, s(1)));

        TextView time = text(context, item.timeText, 10, 0xff6b7890, false);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        time.setSingleLine(true);
        card.addView(time, LayoutHelper.createFrame(s(62), s(24), Gravity.RIGHT | Gravity.BOTTOM, 0, 0, s(12), s(1)));
    }

    private void addGroupCardsFromJson(ArrayList<GroupCardPayload> cards, JSONArray array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            GroupCardPayload card = GroupCardPayload.fromJson(object);
            if (card != null && card.chatId > 0 && !containsGroupCard(cards, card.chatId)) {
                cards.add(card);
            }
        }
    }

    private void addGroupCardsFromTelegramDialogs(ArrayList<GroupCardPayload> cards) {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        ArrayList<TLRPC.Dialog> dialogs = controller.getDialogs(0);
        if (dialogs == null || dialogs.isEmpty()) {
            dialogs = controller.getAllDialogs();
        }
        if (dialogs == null) {
            return;
        }
        for (TLRPC.Dialog dialog : dialogs) {
            if (dialog == null) {
                continue;
            }
            DialogObject.initDialog(dialog);
            long dialogId = dialog.id != 0 ? dialog.id : DialogObject.getPeerDialogId(dialog.peer);
            if (dialogId == 0 || DialogObject.isFolderDialogId(dialogId) || DialogObject.isEncryptedDialog(dialogId) || !DialogObject.isChatDialog(dialogId)) {
                continue;
            }
            long chatId = -dialogId;
            if (chatId <= 0 || containsGroupCard(cards, chatId)) {
                continue;
            }
            TLRPC.Chat chat = controller.getChat(chatId);
            if (chat == null) {
                continue;
            }
            cards.add(new GroupCardPayload(String.valueOf(chatId), chatId, firstNonEmpty(chat.title, StringDecoder.decodeString("").intern()),
                    Math.max(0, chat.participants_count), StringDecoder.decodeString("").intern()));
        }
    }

    private void addGroupChatEmojiCell(Context context, FrameLayout layout, ChatEmojiItem item, int index) {
        if (item == null) {
            return;
        }
        // six tiles per row, positions in dp
        int left = index % 6 * 59 + 8;
        int top = index / 6 * 58 + 5;

        BackupImageView imageView = new BackupImageView(context);
        imageView.setAspectFit(true);
        imageView.setRoundRadius(s(7));
        imageView.setBackground(roundRect(0xfff7f7f7, 7, 0xffe1e1e1));
        Bitmap bitmap = item.bitmap();
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (!TextUtils.isEmpty(item.imageUrl)) {
            imageView.setImage(item.imageUrl, StringDecoder.decodeString("").intern(), new ColorDrawable(0xfff1f1f1));
        }
        imageView.setClickable(true);
        imageView.setContentDescription(TextUtils.isEmpty(item.title) ? StringDecoder.decodeString("").intern() : item.title);
        imageView.setOnClickListener(v -> sendGroupChatEmoji(context, item));
        if (StringDecoder.decodeString("").intern().equals(item.category)) {
            imageView.setOnLongClickListener(v -> {
                confirmDeleteGroupCustomChatEmoji(context, item);
                return true;
            });
        }
        layout.addView(imageView, LayoutHelper.createFrame(s(48), s(48), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));
    }

    private void addGroupEmojiPanelHitPx(FrameLayout panel, int left, int top, int width, int height, Runnable action) {
        View hit = new View(panel.getContext());
        hit.setClickable(true);
        hit.setOnClickListener(v -> action.run());
        panel.addView(hit, LayoutHelper.createFrame(sourceDp(width), sourceDp(height), Gravity.LEFT | Gravity.TOP, sourceDp(left), sourceDp(top), 0, 0));
    }

    private void addGroupEmojiPanelSlicePx(Context context, FrameLayout panel, int resId, int left, int top, int width, int height) {
        panel.addView(cutImage(context, resId, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(sourceDp(width), sourceDp(height), Gravity.LEFT | Gravity.TOP, sourceDp(left), sourceDp(top), 0, 0));
    }

    private void addGroupEmojiPanelTextPx(Context context, FrameLayout panel, String label, int left, int top, int width, int height, int color) {
        TextView textView = text(context, label, 18, color, true);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        int tallHeight = Math.max(height, 86);
        int adjustedTop = top - Math.max(0, (tallHeight - height) / 2);
        panel.addView(textView, LayoutHelper.createFrame(sourceDp(width), sourceDp(tallHeight), Gravity.LEFT | Gravity.TOP, sourceDp(left), sourceDp(adjustedTop), 0, 0));
    }

    private void addGroupEmojiTabs(Context context, FrameLayout panel) {
        addGroupEmojiPanelSlicePx(context, panel, R.drawable.im_chat_detail_s2_5_x0_y1784_w1125_h861, 0, 1, 1125, 861);
        addGroupEmojiPanelSlicePx(context, panel, R.drawable.im_chat_detail_s2_6_x0_y1783_w1125_h137, 0, 0, 1125, 137);
        addGroupEmojiPanelSlicePx(context, panel, R.drawable.im_chat_detail_s2_4_x45_y1796_w104_h110, 45, 13, 104, 110);
        addGroupEmojiPanelSlicePx(context, panel, R.drawable.im_chat_detail_s2_3_x218_y1800_w110_h103, 218, 17, 110, 103);
        addGroupEmojiPanelTextPx(context, panel, StringDecoder.decodeString("").intern(), 416, 40, 116, 57,
                groupEmojiCategory == 2 ? 0xff000000 : 0xff6f6f6f);
        addGroupEmojiPanelTextPx(context, panel, StringDecoder.decodeString("").intern(), 621, 40, 112, 56,
                groupEmojiCategory == 3 ? 0xff000000 : 0xff6f6f6f);
        int indicator;
        if (groupEmojiCategory == 1) {
            indicator = 226;
        } else if (groupEmojiCategory == 2) {
            indicator = 426;
        } else if (groupEmojiCategory == 3) {
            indicator = 629;
        } else {
            indicator = 45;
        }
        addGroupEmojiPanelSlicePx(context, panel, R.drawable.im_chat_detail_s2_2_x629_y1902_w95_h11, indicator, 119, 95, 11);
        addGroupEmojiPanelHitPx(panel, 0, 0, 185, 137, () -> switchGroupEmojiCategory(context, 0));
        addGroupEmojiPanelHitPx(panel, 185, 0, 185, 137, () -> switchGroupEmojiCategory(context, 1));
        addGroupEmojiPanelHitPx(panel, 370, 0, 210, 137, () -> switchGroupEmojiCategory(context, 2));
        addGroupEmojiPanelHitPx(panel, 580, 0, 220, 137, () -> switchGroupEmojiCategory(context, 3));
    }

    private void addGroupMessageFooter(Context context, FrameLayout messageList, GroupMessageItem item, int rowWidthDp, int bottomOffset) {
        int right = item != null && item.outgoing ? 18 : 0;
        TextView time = text(context, item == null ? "" : item.timeText, 11, Theme.getColor(item != null && item.outgoing ? Theme.key_chat_outTimeText : Theme.key_chat_inTimeText), false);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        messageList.addView(time, LayoutHelper.createFrame(s(rowWidthDp - 26 - right), s(13), Gravity.LEFT | Gravity.TOP, s(12), s(bottomOffset), 0, 0));
        if (item != null && item.outgoing) {
            boolean readState = item.sourceMessage == null || !item.sourceMessage.unread;
            ImageView state = cutImage(context, readState ? R.drawable.im_chat_check_green_read : R.drawable.im_chat_check_green, ImageView.ScaleType.FIT_CENTER);
            state.setContentDescription(readState ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
            messageList.addView(state, LayoutHelper.createFrame(s(16), s(12), Gravity.LEFT | Gravity.TOP, s(rowWidthDp - 30), s(bottomOffset), 0, 0));
        }
    }

}
