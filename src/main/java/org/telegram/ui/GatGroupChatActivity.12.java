package org.telegram.ui;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate,
        NotificationCenter.NotificationCenterDelegate {
    private long chatId;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final ArrayList<GroupMessageItem> groupMessages = new ArrayList<>();
    private final ArrayList<GroupMessageItem> groupSystemNoticeMessages = new ArrayList<>();
    private EditText messageInput;
    private String draftText = "";
    private String selectedMessageId = StringDecoder._se_v1("").intern();
    private String selectedMessageType = StringDecoder._se_v1("").intern();
    private String selectedMessageContent = StringDecoder._se_v1("").intern();
    private String groupId = StringDecoder._se_v1("").intern();
    private String currentUserGroupRoleLabel;

    private boolean adminGroupPsdMode;

    private int groupMemberCount;

    private String groupNoticeText = "";

    private String currentUserGroupNickname = "";

    private boolean groupChatEmojiCatalogLoaded;

    private void confirmDeleteGroupCustomChatEmoji(Context context, ChatEmojiItem item) {
        new AlertDialog.Builder(context)
                .setTitle(StringDecoder._se_v1("").intern())
                .setMessage(StringDecoder._se_v1("").intern())
                .setNegativeButton(StringDecoder._se_v1("").intern(), null)
                .setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> protocolRepository.deleteCustomChatEmoji(item.id,
                        (success, message, response) -> {
                            String info = success
                                    ? StringDecoder._se_v1("").intern()
                                    : (TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : message);
                            Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                            if (success) {
                                // Force a fresh catalog load so the deleted emoji disappears
                                groupChatEmojiCatalogLoaded = false;
                                loadGroupChatEmojiCatalog(true);
                            }
                        }))
                .show();
    }

    private View contactPickerAvatar(Context context, ContactCardPayload payload) {
        if (payload != null) {
            View avatarView = GatUserAvatarHelper.createUserAvatar(context, currentAccount, payload.userId,
                    payload.displayName(), px(26.0f), px(16.0f), true);
            if (avatarView != null) {
                return avatarView;
            }
        }
        return fallbackPickerAvatar(context, payload == null ? "" : payload.displayName(), 0xff12bf83);
    }

    private boolean containsContactCard(ArrayList<ContactCardPayload> items, long userId) {
        if (items == null || userId <= 0L) {
            return false;
        }
        for (ContactCardPayload item : items) {
            if (item != null && item.userId == userId) {
                return true;
            }
        }
        return false;
    }

    private boolean containsGroupCard(ArrayList<GroupCardPayload> items, long chatId) {
        if (items == null || chatId <= 0L) {
            return false;
        }
        for (GroupCardPayload item : items) {
            if (item != null && item.chatId == chatId) {
                return true;
            }
        }
        return false;
    }

    private boolean containsGroupMessageId(List<GroupMessageItem> messages, String messageId) {
        if (TextUtils.isEmpty(messageId) || messages == null) {
            return false;
        }
        for (GroupMessageItem item : messages) {
            if (item != null && TextUtils.equals(item.messageId, messageId)) {
                return true;
            }
        }
        return false;
    }

    private void copySelectedMessage(Context context) {
        String text = currentLongPressMessageContent();
        if (TextUtils.isEmpty(text) || StringDecoder._se_v1("").intern().equals(text)
                || StringDecoder._se_v1("").intern().equals(text)) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(StringDecoder._se_v1("").intern());
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(StringDecoder._se_v1("").intern(), text));
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
        } else {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private FrameLayout createContactPickerRow(Context context, ContactCardPayload payload) {
        FrameLayout row = createShareCardPickerRow(context);
        View avatar = contactPickerAvatar(context, payload);
        row.addView(avatar, LayoutHelper.createFrame(s(52), s(52), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(20), 0, 0, 0));
        TextView name = text(context, payload.displayName(), 16, 0xff000000, true);
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(name, LayoutHelper.createFrame(s(208), s(44), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(88), 0, 0, 0));
        TextView share = text(context, StringDecoder._se_v1("").intern(), 13, 0xff168dff, true);
        share.setGravity(Gravity.CENTER);
        share.setBackground(roundRect(0xffeaf4ff, 14, 0));
        row.addView(share, LayoutHelper.createFrame(s(58), s(30), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(20), 0));
        row.setOnClickListener(view -> {
            hideShareCardPicker();
            sendContactCardMessage(context, payload);
        });
        return row;
    }

    private ScrollView createGroupEmojiScroll(Context context, FrameLayout panel) {
        ScrollView scroll = new ScrollView(context);
        scroll.setClipChildren(true);
        scroll.setClipToPadding(true);
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setHorizontalScrollBarEnabled(false);
        panel.addView(scroll, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP,
                0, sourceDp(137), 0, 0));
        return scroll;
    }

    private FrameLayout createGroupPickerRow(Context context, GroupCardPayload payload) {
        FrameLayout row = createShareCardPickerRow(context);
        View avatar = groupPickerAvatar(context, payload);
        row.addView(avatar, LayoutHelper.createFrame(s(52), s(52), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(20), 0, 0, 0));
        TextView title = text(context, payload.displayTitle(), 16, 0xff000000, true);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(title, LayoutHelper.createFrame(s(208), s(28), Gravity.TOP | Gravity.LEFT, s(88), s(14), 0, 0));
        TextView subtitle = text(context, groupPickerSubtitle(payload), 12, 0xff687083, false);
        subtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(subtitle, LayoutHelper.createFrame(s(206), s(24), Gravity.TOP | Gravity.LEFT, s(88), s(42), 0, 0));
        TextView share = text(context, StringDecoder._se_v1("").intern(), 13, 0xff168dff, true);
        share.setGravity(Gravity.CENTER);
        share.setBackground(roundRect(0xffeaf4ff, 14, 0));
        row.addView(share, LayoutHelper.createFrame(s(58), s(30), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(20), 0));
        row.setOnClickListener(view -> {
            hideShareCardPicker();
            sendGroupCardMessage(context, payload);
        });
        return row;
    }

    private TLRPC.Message createLocalConfirmedGroupTextMessage(String text, long randomId, TLObject updates,
            int replyToConfirmedMessageId, String replyQuoteText) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        int fallbackMessageId = nextConfirmedGroupMessageId(groupMessageIdFromUpdates(updates, randomId));
        message.id = fallbackMessageId;
        message.local_id = fallbackMessageId;
        message.dialog_id = currentGroupDialogId();
        message.out = true;
        message.unread = true;
        message.media_unread = false;
        message.message = text == null ? "" : text;
        message.date = groupDateFromUpdates(updates);
        message.random_id = randomId;
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_FROM_ID;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        message.peer_id = peerForCurrentGroup();
        message.media = new TLRPC.TL_messageMediaEmpty();
        message.send_state = 0;
        attachLocalGroupReplyHeader(message, replyToConfirmedMessageId, replyQuoteText);
        return message;
    }

    private GroupMessageItem createNativeMessageForQa(int id, boolean out, boolean unread,
            long fromId, String senderName, String text, int date) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = id;
        message.local_id = id;
        message.dialog_id = -chatId;
        message.out = out;
        message.unread = unread;
        message.message = text;
        message.date = date;
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_FROM_ID;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = fromId;
        message.peer_id = peerForCurrentGroup();
        message.media = new TLRPC.TL_messageMediaEmpty();
        message.send_state = 0;

        String timeText = new SimpleDateFormat(StringDecoder._se_v1("").intern(),
                Locale.getDefault()).format(new Date(date * 1000L));
        return new GroupMessageItem(String.valueOf(id), StringDecoder._se_v1("").intern(), text, senderName, "",
                timeText, "", out, date, id, message);
    }

    private GroupMessageItem createNativePhotoMessageForQa(int id, boolean out, boolean unread, long fromId,
            String senderName, int date) {
        GroupMessageItem item = createNativeMessageForQa(id, out, unread, fromId, senderName,
                StringDecoder._se_v1("").intern(), date);
        TLRPC.Message message = item.sourceMessage;
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_MEDIA;

        TLRPC.TL_messageMediaPhoto photoMedia = new TLRPC.TL_messageMediaPhoto();
        photoMedia.flags |= 3;

        TLRPC.TL_photo photo = new TLRPC.TL_photo();
        photo.id = id;
        photo.file_reference = new byte[0];
        photo.date = date;

        TLRPC.TL_photoSize photoSize = new TLRPC.TL_photoSize();
        photoSize.type = StringDecoder._se_v1("").intern();
        photoSize.w = 500;
        photoSize.h = 302;
        photoSize.location = new TLRPC.TL_fileLocationUnavailable();
        photo.sizes.add(photoSize);

        photoMedia.photo = photo;
        message.media = photoMedia;

        item = GroupMessageItem.from(message);
        item.senderName = senderName;
        item.qaUseCustomPhoto = true;
        return item;
    }

    private GroupMessageItem createNativeStickerMessageForQa(int id, boolean out, boolean unread, long fromId,
            String senderName, int date) {
        GroupMessageItem item = createNativeMessageForQa(id, out, unread, fromId, senderName,
                StringDecoder._se_v1("").intern(), date);
        TLRPC.Message message = item.sourceMessage;
        message.message = "";
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_MEDIA;
        message.attachPath = materializeNativeStickerForQa();

        TLRPC.TL_messageMediaDocument documentMedia = new TLRPC.TL_messageMediaDocument();
        documentMedia.flags |= 3;

        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = id;
        document.file_reference = new byte[0];
        document.date = date;
        document.mime_type = StringDecoder._se_v1("").intern();
        if (!TextUtils.isEmpty(message.attachPath)) {
            document.size = new File(message.attachPath).length();
        }

        TLRPC.TL_documentAttributeSticker sticker = new TLRPC.TL_documentAttributeSticker();
        sticker.alt = StringDecoder._se_v1("").intern();
        sticker.stickerset = new TLRPC.TL_inputStickerSetEmpty();
        document.attributes.add(sticker);

        TLRPC.TL_documentAttributeImageSize imageSize = new TLRPC.TL_documentAttributeImageSize();
        imageSize.w = 512;
        imageSize.h = 512;
        document.attributes.add(imageSize);

        documentMedia.document = document;
        message.media = documentMedia;

        item = GroupMessageItem.from(message);
        item.senderName = senderName;
        return item;
    }

    private FrameLayout createShareCardPickerRow(Context context) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setBackgroundColor(0xffffffff);
        disableTapFeedback(row);
        View line = new View(context);
        line.setBackgroundColor(0xfff0f1f3);
        row.addView(line, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, s(1),
                Gravity.BOTTOM | Gravity.LEFT, s(88), 0, s(18), 0));
        return row;
    }

    private long currentDialogId() {
        return chatId > 0L ? -chatId : 0L;
    }

    private String currentDraftText() {
        if (messageInput != null) {
            draftText = messageInput.getText() == null ? "" : messageInput.getText().toString();
        }
        return draftText == null ? "" : draftText.trim();
    }

    private long currentGroupDialogId() {
        return chatId > 0L ? -chatId : 0L;
    }

    private String currentGroupId() {
        if (!TextUtils.isEmpty(groupId)) {
            return groupId;
        }
        return chatId > 0L ? String.valueOf(chatId) : StringDecoder._se_v1("").intern();
    }

    private int currentGroupMemberCount() {
        if (groupMemberCount > 0) {
            return groupMemberCount;
        }
        if (chatId <= 0L) {
            return 0;
        }
        TLRPC.Chat chat = MessagesController.getInstance(UserConfig.selectedAccount).getChat(chatId);
        if (chat != null && chat.participants_count > 0) {
            return chat.participants_count;
        }
        return 0;
    }

    private String currentGroupNoticeText() {
        return groupNoticeText == null ? "" : groupNoticeText.trim();
    }

    private ArrayList<GroupMessageItem> currentGroupTimeline() {
        ArrayList<GroupMessageItem> timeline = new ArrayList<>(groupMessages.size() + groupSystemNoticeMessages.size());
        timeline.addAll(groupMessages);
        timeline.addAll(groupSystemNoticeMessages);
        Collections.sort(timeline, (left, right) -> {
            int dateCompare = Integer.compare(left == null ? 0 : left.date,
                    right == null ? 0 : right.date);
            if (dateCompare != 0) {
                return dateCompare;
            }
            return Integer.compare(left == null ? 0 : left.localOrder, right == null ? 0 : right.localOrder);
        });
        return timeline;
    }

    private String currentLongPressMessageContent() {
        if (!TextUtils.isEmpty(selectedMessageContent)) {
            return selectedMessageContent;
        }
        return isImageLongPressMode() ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
    }

    private String currentLongPressMessageId() {
        if (!TextUtils.isEmpty(selectedMessageId)) {
            return selectedMessageId;
        }
        return isImageLongPressMode() ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
    }

    private int currentLongPressMessageIdInt() {
        try {
            int value = Integer.parseInt(currentLongPressMessageId());
            return value > 0 ? value : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private String currentLongPressMessageType() {
        if (!TextUtils.isEmpty(selectedMessageType)) {
            return selectedMessageType;
        }
        return isImageLongPressMode() ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
    }

    private GroupMessageItem currentSelectedGroupMessageItem() {
        return groupMessageById(currentLongPressMessageId());
    }

    private MessageObject currentSelectedGroupMessageObject() {
        GroupMessageItem item = currentSelectedGroupMessageItem();
        if (item == null || item.sourceMessage == null) {
            return null;
        }
        return item.nativeMessageObject != null
                ? item.nativeMessageObject
                : new MessageObject(UserConfig.selectedAccount, item.sourceMessage, false, true);
    }

    private boolean currentUserCanBypassGroupCardSwitch() {
        if (adminGroupPsdMode) {
            return true;
        }
        if (TextUtils.equals(StringDecoder._se_v1("").intern(), currentUserGroupRoleLabel)
                || TextUtils.equals(StringDecoder._se_v1("").intern(), currentUserGroupRoleLabel)) {
            return true;
        }
        TLRPC.Chat chat = chatId > 0L
                ? MessagesController.getInstance(UserConfig.selectedAccount).getChat(chatId) : null;
        return chat != null && (chat.creator || chat.admin_rights != null);
    }

    private boolean currentUserCanManageGroupMemberRoles() {
        if (StringDecoder._se_v1("").intern().equals(currentUserGroupRoleLabel)
                || StringDecoder._se_v1("").intern().equals(currentUserGroupRoleLabel)) {
            return true;
        }
        TLRPC.Chat chat = chatId > 0L
                ? MessagesController.getInstance(UserConfig.selectedAccount).getChat(chatId) : null;
        return chat != null && (chat.creator || chat.admin_rights != null);
    }

    private boolean currentUserCanManageGroupMessages() {
        if (chatId <= 0L) {
            return false;
        }
        TLRPC.Chat chat = MessagesController.getInstance(UserConfig.selectedAccount).getChat(chatId);
        if (chat == null) {
            return false;
        }
        return chat.creator
                || (chat.admin_rights != null
                && (chat.admin_rights.delete_messages || chat.admin_rights.pin_messages || chat.admin_rights.ban_users));
    }

    private String currentUserDisplayNameForGroupMessage() {
        return firstNonEmpty(currentUserGroupNickname, currentUserPersonalDisplayNameForGroupMessage());
    }

    private static String currentUserPersonalDisplayNameForGroupMessage() {
        TLRPC.User user = UserConfig.getInstance(UserConfig.selectedAccount).getCurrentUser();
        return firstNonEmpty(user == null ? "" : UserObject.getUserName(user), StringDecoder._se_v1("").intern());
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }
}
