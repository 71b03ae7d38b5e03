package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.He4c3443d;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private FrameLayout content;
    private boolean groupMultiSelectMode;
    private final HashMap<Integer, GroupMessageItem> groupMultiSelectMessageItems = new HashMap<>();
    private final HashMap<Integer, FrameLayout> groupMultiSelectBubbleViews = new HashMap<>();
    private final HashMap<Integer, TextView> groupMultiSelectSelectorViews = new HashMap<>();
    private String selectedMessageId = He4c3443d._se_v1("")
            .intern();

    private String selectedMessageType = He4c3443d._se_v1("").intern();

    private String selectedMessageContent = He4c3443d._se_v1("").intern();

    private static final class GroupTextBubbleMetrics {
        final int widthDp;
        final int heightDp;
        final int textWidthDp;
        final int textTopDp;
        final int textHeightDp;
        final int footerTopDp;

        GroupTextBubbleMetrics(int widthDp, int heightDp, int textWidthDp, int textTopDp, int textHeightDp, int footerTopDp) {
            this.widthDp = widthDp;
            this.heightDp = heightDp;
            this.textWidthDp = textWidthDp;
            this.textTopDp = textTopDp;
            this.textHeightDp = textHeightDp;
            this.footerTopDp = footerTopDp;
        }
    }

    // Clips its children to a rounded rectangle of the given corner radius.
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
            int save = canvas.save();
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            clipPath.reset();
            clipPath.addRoundRect(0, 0, w, h, radius, radius, Path.Direction.CW);
        }
    }

    private void addAdminRedPacketCard(Context context, int leftDp, int topDp, String statusText, String subText, boolean expired) {
        FrameLayout card = new FrameLayout(context);
        card.setClipChildren(false);
        card.setClipToPadding(false);
        card.setBackground(roundRect(expired ? 0xffff1200 : 0xffb94d3d, 8, 0));
        card.setElevation(px(3));
        content.addView(card, LayoutHelper.createFrame(s(174), s(88), Gravity.LEFT | Gravity.TOP, s(leftDp), s(topDp), 0, 0));

        ImageView badge = cutImage(context, R.drawable.im_group_redpacket_icon, ImageView.ScaleType.FIT_CENTER);
        card.addView(badge, LayoutHelper.createFrame(s(45), s(52), Gravity.LEFT | Gravity.TOP, s(14), s(-7), 0, 0));

        TextView primary = text(context, statusText, subText == null ? 12 : 13, subText == null ? 0xffffff00 : 0xffffffff, true);
        primary.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        primary.setSingleLine(true);
        card.addView(primary, LayoutHelper.createFrame(s(136), s(22), Gravity.LEFT | Gravity.TOP, s(58), s(subText == null ? 22 : 18), 0, 0));
        if (subText != null) {
            TextView secondary = text(context, subText, 14, 0xffffffff, true);
            secondary.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            secondary.setSingleLine(true);
            card.addView(secondary, LayoutHelper.createFrame(s(112), s(24), Gravity.LEFT | Gravity.TOP, s(58), s(40), 0, 0));
        }

        View footerDivider = new View(context);
        footerDivider.setBackgroundColor(0xffffff00);
        card.addView(footerDivider, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(1), Gravity.LEFT | Gravity.TOP, 0, s(57), 0, 0));
        TextView claimedCount = text(context, He4c3443d._se_v1("").intern(), 14, 0xffffffff, true);
        claimedCount.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        card.addView(claimedCount, LayoutHelper.createFrame(s(100), s(25), Gravity.LEFT | Gravity.TOP, s(10), s(58), 0, 0));
        TextView viewAll = text(context, He4c3443d._se_v1("").intern(), 13, 0xffffffff, true);
        viewAll.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        card.addView(viewAll, LayoutHelper.createFrame(s(52), s(24), Gravity.RIGHT | Gravity.TOP, 0, s(58), s(8), 0));
    }

    private void addCenteredStateText(Context context, String value) {
        TextView view = text(context, value, 15, 0xff777777, false);
        view.setGravity(Gravity.CENTER);
        content.addView(view, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(80), Gravity.TOP, 0, s(260), 0, 0));
    }

    private void addClaimRow(Context context, int leftDp, int topDp, String valueText) {
        FrameLayout row = new FrameLayout(context);
        content.addView(row, LayoutHelper.createFrame(s(158), s(24), Gravity.LEFT | Gravity.TOP, s(leftDp), s(topDp), 0, 0));
        FrameLayout badge = new FrameLayout(context);
        badge.setBackground(roundRect(0xffff1300, 2, 0));
        row.addView(badge, LayoutHelper.createFrame(s(13), s(17), Gravity.LEFT | Gravity.CENTER_VERTICAL));
        TextView badgeText = text(context, He4c3443d._se_v1("").intern(), 6, 0xffffff00, true);
        badgeText.setGravity(Gravity.CENTER);
        badge.addView(badgeText, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        SpannableString coloredValue = new SpannableString(valueText);
        int marker = valueText.indexOf("");
        if (marker >= 0) {
            coloredValue.setSpan(new ForegroundColorSpan(0xffff4b00), marker, marker + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView value = text(context, valueText, 13, 0xff777777, true);
        value.setText(coloredValue);
        value.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        value.setSingleLine(true);
        row.addView(value, LayoutHelper.createFrame(s(138), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(22), 0, 0, 0));
    }

    private void addContactCardsFromTelegramContacts(ArrayList<ContactCardPayload> items) {
        ContactsController contactsController = ContactsController.getInstance(currentAccount);
        if (contactsController == null || contactsController.contacts == null) {
            return;
        }
        MessagesController controller = MessagesController.getInstance(currentAccount);
        ArrayList<TLRPC.TL_contact> contacts = new ArrayList<>(contactsController.contacts);
        for (TLRPC.TL_contact contact : contacts) {
            if (contact == null || contact.user_id <= 0 || containsContactCard(items, contact.user_id)) {
                continue;
            }
            TLRPC.User user = controller.getUser(contact.user_id);
            String name = user == null ? "" : UserObject.getUserName(user);
            if (TextUtils.isEmpty(name)) {
                name = He4c3443d._se_v1("").intern();
            }
            items.add(new ContactCardPayload(contact.user_id, "", name, "", "", ""));
        }
    }

    private void addContactCardMessageContent(Context context, FrameLayout bubble, GroupMessageItem item, int bubbleWidthDp, int preferredBubbleHeightDp) {
        ContactCardPayload payload = item.contactCardPayload();
        if (payload == null) {
            return;
        }

        int cardTopDp = item.hasReplySummary() ? 38 : 0;
        int cardHeightDp = Math.max(98, preferredBubbleHeightDp - cardTopDp);
        FrameLayout card = new CardClipFrameLayout(context, px(12));
        card.setBackground(roundRect(0xffffffff, 12, 0xffd3d8e8));
        card.setElevation(px(2));
        card.setClipChildren(true);
        card.setClipToPadding(true);
        card.setClipToOutline(true);
        bubble.addView(card, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(cardHeightDp), Gravity.LEFT | Gravity.TOP, 0, s(cardTopDp), 0, 0));

        View accent = new View(context);
        accent.setBackgroundColor(0xff2d8cff);
        card.addView(accent, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(5), Gravity.TOP));

        View avatar = contactPickerAvatar(context, payload);
        card.addView(avatar, LayoutHelper.createFrame(s(42), s(42), Gravity.LEFT | Gravity.TOP, s(14), s(20), 0, 0));

        TextView brand = text(context, He4c3443d._se_v1("").intern(), 11, 0xff2d75d6, true);
        brand.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        card.addView(brand, LayoutHelper.createFrame(s(112), s(22), Gravity.LEFT | Gravity.TOP, s(66), s(14), 0, 0));

        TextView name = text(context, payload.displayName(), 13, 0xff000000, true);
        name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(name, LayoutHelper.createFrame(s(bubbleWidthDp - 82), s(42), Gravity.LEFT | Gravity.TOP, s(66), s(36), s(10), 0));

        TextView time = text(context, item.timeText, 10, 0xff6b7890, false);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        card.addView(time, LayoutHelper.createFrame(s(62), s(24), Gravity.RIGHT | Gravity.BOTTOM, 0, 0, s(10), s(1)));
    }

    private void addContactCardsFromJson(ArrayList<ContactCardPayload> items, JSONArray array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            ContactCardPayload payload = ContactCardPayload.fromJson(object);
            if (payload != null && payload.userId > 0 && !containsContactCard(items, payload.userId)) {
                items.add(payload);
            }
        }
    }

    private FrameLayout addDynamicBubble(Context context, FrameLayout parent, GroupMessageItem item, int rowTopDp, int widthDp, int heightDp, int parentGravity, int leftDp, int topDp, int rightDp, int bottomDp) {
        FrameLayout bubble = new FrameLayout(context);
        bubble.setClipChildren(false);
        bubble.setClipToPadding(false);
        boolean selected = isGroupMultiSelected(item);
        bubble.setBackgroundColor(Color.TRANSPARENT);
        bubble.setElevation(0);
        bubble.setClickable(true);
        disableTapFeedback(bubble);
        bubble.setOnClickListener(v -> {
            if (groupMultiSelectMode) {
                toggleGroupMultiSelectedMessage(context, item);
                return;
            }
            if (item.isImage()) {
                showImagePreview(context, item.sourceMessage);
            } else if (item.isPlayableAudio()) {
                handleGroupVoiceMessageClick(context, item);
            } else if (item.isLegacyVoicePlaceholder()) {
                Toast.makeText(context, He4c3443d._se_v1("")
                        .intern(), Toast.LENGTH_LONG).show();
            } else if (item.isRedPacket()) {
                openRedPacketMessage(context, item);
            } else if (item.isTransfer()) {
                openTransferMessage(context, item);
            } else if (item.isContactCard()) {
                openContactCardMessage(context, item);
            } else if (item.isGroupCard()) {
                openGroupCardMessage(context, item);
            } else if (item.isFile()) {
                openFileMessage(context, item);
            }
        });
        bubble.setOnLongClickListener(v -> {
            if (item.isPlayableAudio()) {
                selectedMessageId = item.messageId;
                selectedMessageType = item.messageType;
                selectedMessageContent = item.content;
                showGroupVoiceActions(context, item);
            } else {
                selectedMessageId = item.messageId;
                selectedMessageType = item.messageType;
                selectedMessageContent = item.content;
                showLongPressMode(context, longPressModeForMessage(item), v);
            }
            return true;
        });
        parent.addView(bubble, LayoutHelper.createFrame(s(widthDp), s(heightDp), parentGravity, leftDp, topDp, rightDp, bottomDp));
        if (item != null && !item.isCardMessage()) {
            applyNativeGroupMessageBubbleBackground(context, bubble, item.outgoing, item.isImage());
            if (selected) {
                View selectedOverlay = new View(context);
                selectedOverlay.setBackground(roundRect(Color.TRANSPARENT, 14, 0xFF168DFF));
                bubble.addView(selectedOverlay, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        int intMessageId = messageIntId(item);
        if (groupMultiSelectMode && intMessageId > 0 && !item.isVoiceMessage()) {
            groupMultiSelectMessageItems.put(intMessageId, item);
            groupMultiSelectBubbleViews.put(intMessageId, bubble);
            TextView selector = text(context, selected ? He4c3443d._se_v1("").intern() : "", 18, Color.WHITE, true);
            selector.setGravity(Gravity.CENTER);
            selector.setClickable(true);
            selector.setBackground(roundRect(selected ? 0xFF168DFF : Color.WHITE, 12, 0xFF168DFF));
            selector.setOnClickListener(v -> toggleGroupMultiSelectedMessage(context, item));
            disableTapFeedback(selector);
            groupMultiSelectSelectorViews.put(intMessageId, selector);
            bubble.addView(selector, LayoutHelper.createFrame(s(28), s(28), Gravity.RIGHT | Gravity.TOP, 0, s(-10), s(-10), 0));
        }
        return bubble;
    }

    private void addDynamicBubbleText(Context context, FrameLayout bubble, GroupMessageItem item, int bubbleWidthDp, int bubbleHeightDp, int senderDisplayTop) {
        if (item.hasReplySummary()) {
            View replyLine = new View(context);
            replyLine.setBackgroundColor(0xff1e88ff);
            bubble.addView(replyLine, LayoutHelper.createFrame(s(3), s(22), Gravity.LEFT | Gravity.TOP, s(12), s(10), 0, 0));

            TextView replyText = text(context, item.replySummary, 12, 0xff2f5f9f, true);
            replyText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            replyText.setSingleLine(true);
            replyText.setEllipsize(TextUtils.TruncateAt.END);
            bubble.addView(replyText, LayoutHelper.createFrame(s(bubbleWidthDp - 34), s(24), Gravity.LEFT | Gravity.TOP, s(22), s(9), s(12), 0));
        }

        if (item.isImage()) {
            addDynamicImageContent(context, bubble, item, bubbleWidthDp, bubbleHeightDp);
            addGroupMessageFooter(context, bubble, item, bubbleWidthDp, Math.max(0, bubbleHeightDp - 19));
            return;
        }
        if (item.isPlayableAudio()) {
            addGroupVoiceMessageContent(context, bubble, item, bubbleWidthDp, bubbleHeightDp, senderDisplayTop);
            return;
        }
        if (item.isRedPacket()) {
            addRedPacketMessageContent(context, bubble, item, bubbleWidthDp, bubbleHeightDp);
            return;
        }
        if (item.isTransfer()) {
            addTransferMessageContent(context, bubble, item, bubbleWidthDp, bubbleHeightDp);
            return;
        }
        if (item.isContactCard()) {
            addContactCardMessageContent(context, bubble, item, bubbleWidthDp, bubbleHeightDp);
            return;
        }
        if (item.isGroupCard()) {
            addGroupCardMessageContent(context, bubble, item, bubbleWidthDp, bubbleHeightDp);
            return;
        }
        if (item.isFile()) {
            addFileMessageContent(context, bubble, item, bubbleWidthDp, bubbleHeightDp);
            return;
        }

        GroupTextBubbleMetrics metrics = groupTextBubbleMetrics(item);
        TextView message = text(context, item.content, 16, Theme.getColor(item.outgoing ? Theme.key_chat_messageTextOut : Theme.key_chat_messageTextIn), false);
        configureGroupMessageTextView(message);
        bubble.addView(message, LayoutHelper.createFrame(s(metrics.textWidthDp), s(metrics.textHeightDp), Gravity.LEFT | Gravity.TOP, s(12), s(metrics.textTopDp), 0, 0));
        addGroupMessageFooter(context, bubble, item, bubbleWidthDp, metrics.footerTopDp);
    }

    private void addDynamicGroupMessage(Context context, FrameLayout parent, GroupMessageItem item, int y, int height) {
        if (item.isSystemNotice() || item.isRecallNotice()) {
            TextView notice = text(context, item.isRecallNotice() ? item.recallNoticeText() : item.content, 12, 0xff8a8a8a, false);
            notice.setGravity(Gravity.CENTER);
            notice.setMaxLines(2);
            notice.setEllipsize(TextUtils.TruncateAt.END);
            parent.addView(notice, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(height), Gravity.LEFT | Gravity.TOP, s(22), s(y), s(22), 0));
        } else if (item.outgoing) {
            addDynamicOutgoingMessage(context, parent, item, y, height);
        } else {
            addDynamicIncomingMessage(context, parent, item, y, height);
        }
    }
}
