package org.telegram.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private static final HashMap<String, RedPacketRuntimeState> sharedGroupRedPacketStates = new HashMap<>();

    private boolean qaNativeMessageLayoutPreview;

    private float scaleFactor = 1.0F;

    private static final class GroupMeasuredText {

        final int measuredTextWidthDp;

        final int lastLineWidthDp;

        final int measuredHeightDp;

        final int lineCount;

        final int lastLineCodePointCount;

        GroupMeasuredText(int lineCount, int measuredTextWidthDp, int lastLineWidthDp,
                          int measuredHeightDp, int lastLineCodePointCount) {
            this.lineCount = lineCount;
            this.measuredTextWidthDp = measuredTextWidthDp;
            this.lastLineWidthDp = lastLineWidthDp;
            this.measuredHeightDp = measuredHeightDp;
            this.lastLineCodePointCount = lastLineCodePointCount;
        }
    }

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

    private long groupMessageSenderUserId(GroupMessageItem item, boolean fromSelf) {
        if (fromSelf) {
            long clientUserId = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
            // Layout preview without a logged-in account uses a fixed placeholder id
            return clientUserId <= 0L && qaNativeMessageLayoutPreview ? 984305L : clientUserId;
        }
        if (item != null && item.sourceMessage != null && item.sourceMessage.from_id != null) {
            return item.sourceMessage.from_id.user_id;
        }
        return 0L;
    }

    private View groupPickerAvatar(Context context, GroupCardPayload payload) {
        long resolveGroupCardChatId = resolveGroupCardChatId(payload);
        return GatGroupAvatarHelper.createGroupAvatar(context, currentAccount, resolveGroupCardChatId,
                payload == null ? StringDecoder.decodeString("").intern() : payload.displayTitle(),
                payload == null ? "" : payload.avatarKey, 52, px(26.0F), px(15.0F));
    }

    private String groupPickerSubtitle(GroupCardPayload payload) {
        if (payload != null && payload.memberCount > 0) {
            return payload.memberCount + StringDecoder.decodeString("").intern();
        }
        return StringDecoder.decodeString("").intern();
    }

    private ArrayList<TLRPC.Message> groupPreviewImages(TLRPC.Message message) {
        ArrayList<TLRPC.Message> list = new ArrayList<>();
        for (GroupMessageItem item : currentGroupTimeline()) {
            if (item != null && item.isImage() && hasImageMedia(item.sourceMessage)) {
                list.add(item.sourceMessage);
            }
        }
        if (indexOfPreviewImage(list, message) < 0 && hasImageMedia(message)) {
            list.add(message);
        }
        return list;
    }

    private String groupRedPacketClaimHint(GroupMessageItem item, RedPacketPayload payload) {
        String emptyName = "";
        if (payload == null) {
            return "";
        }
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, false);
        if (state == null) {
            return "";
        }
        if (isOwnGroupRedPacket(item, state)) {
            if (state.openedCount <= 0) {
                return "";
            }
            return firstNonEmpty(state.receiverName, StringDecoder.decodeString("").intern())
                    + StringDecoder.decodeString("").intern();
        }
        if (!state.opened) {
            return "";
        }
        String senderName = firstNonEmpty(state.senderName, item != null ? item.senderName : emptyName,
                StringDecoder.decodeString("").intern());
        return new StringBuilder(StringDecoder.decodeString("").intern()).append(senderName)
                .append(StringDecoder.decodeString("").intern()).toString();
    }

    private CharSequence groupRedPacketClaimHintText(String text) {
        SpannableString spannable = new SpannableString(text);
        int markerIndex = text.lastIndexOf(StringDecoder.decodeString("").intern());
        if (markerIndex >= 0) {
            spannable.setSpan(new ForegroundColorSpan(-37888), markerIndex, markerIndex + 2, 33);
        }
        return spannable;
    }

    private String groupRedPacketClaimStatusText(RedPacketRuntimeState state, String fallback) {
        if (state == null) {
            return fallback;
        }
        if (state.exclusive) {
            return !state.opened && state.openedCount <= 0 && (!state.finished || state.isExpired())
                    ? StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern();
        }
        return groupRedPacketProgressText(state, fallback);
    }

    private boolean groupRedPacketClaimedForCard(GroupMessageItem item, RedPacketPayload payload) {
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, false);
        return state != null && (state.opened || state.openedCount > 0 || state.finished && !state.isExpired());
    }

    private String groupRedPacketDetailAmount(GroupMessageItem item, RedPacketPayload payload,
            RedPacketRuntimeState state) {
        if (item != null && item.outgoing) {
            if (state != null && !TextUtils.isEmpty(state.amountDisplay)) {
                return state.amountDisplay;
            }
            return payload.amountDisplay;
        }
        if (state != null && state.opened && state.exclusive && !TextUtils.isEmpty(state.receiverAmountDisplay)) {
            return state.receiverAmountDisplay;
        }
        if (state != null && state.opened && !TextUtils.isEmpty(state.claimAmountDisplay)) {
            return state.claimAmountDisplay;
        }
        if (state != null && !TextUtils.isEmpty(state.amountDisplay)) {
            return state.amountDisplay;
        }
        return payload.amountDisplay;
    }

    private String groupRedPacketDetailGreeting(RedPacketPayload payload, RedPacketRuntimeState state) {
        if (state != null && !TextUtils.isEmpty(state.greeting)) {
            return state.greeting;
        }
        return payload != null ? payload.greeting : "";
    }

    private String groupRedPacketDetailSender(GroupMessageItem item, RedPacketPayload payload,
            RedPacketRuntimeState state) {
        if (item != null && item.outgoing) {
            return StringDecoder.decodeString("").intern();
        }
        if (state != null && !TextUtils.isEmpty(state.senderName)) {
            return state.senderName;
        }
        String defaultName = StringDecoder.decodeString("").intern();
        return item != null ? firstNonEmpty(item.senderName, defaultName) : defaultName;
    }

    private String groupRedPacketDetailStatus(GroupMessageItem item, RedPacketRuntimeState state, boolean statusOverride) {
        if (statusOverride) {
            return StringDecoder.decodeString("").intern();
        }
        if (state != null && state.opened) {
            return StringDecoder.decodeString("").intern();
        }
        if (state != null && state.isExpired()) {
            return StringDecoder.decodeString("").intern();
        }
        if (state != null && state.exclusive) {
            return state.openedCount <= 0 && !state.finished
                    ? StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern();
        }
        if (groupRedPacketFullyClaimed(state)) {
            return StringDecoder.decodeString("").intern();
        }
        if (item != null && item.outgoing) {
            return groupRedPacketProgressText(state, StringDecoder.decodeString("").intern());
        }
        if (state != null && !TextUtils.isEmpty(state.message)) {
            return state.message;
        }
        return StringDecoder.decodeString("").intern();
    }

    private String groupRedPacketDetailTime(GroupMessageItem item, RedPacketRuntimeState state) {
        if (state != null && !TextUtils.isEmpty(state.time)) {
            return state.time;
        }
        return item != null ? item.timeText : "";
    }

    private boolean groupRedPacketFullyClaimed(RedPacketRuntimeState state) {
        boolean claimed = false;
        if (state == null) {
            return false;
        }
        return Math.max(0, state.openedCount) >= Math.max(1, state.count) ? true : claimed;
    }

    private String groupRedPacketId(GroupMessageItem item) {
        RedPacketPayload payload;
        if (item == null) {
            payload = null;
        } else {
            payload = item.redPacketPayload();
        }
        return payload == null ? "" : payload.redPacketId;
    }

    private String groupRedPacketKey(GroupMessageItem item, RedPacketPayload payload) {
        if (payload != null && !TextUtils.isEmpty(payload.redPacketId)) {
            return payload.redPacketId;
        }
        if (item != null && !TextUtils.isEmpty(item.messageId)) {
            return new StringBuilder(StringDecoder.decodeString("").intern())
                    .append(item.messageId).toString();
        }
        return "";
    }

    private String groupRedPacketProgressText(RedPacketRuntimeState state, String fallback) {
        if (state == null) {
            return fallback;
        }
        int opened = Math.max(0, state.openedCount);
        int total = Math.max(1, state.count);
        if (!state.finished && opened <= 0 && !state.detailLoaded) {
            return fallback;
        }
        return new StringBuilder(StringDecoder.decodeString("").intern()).append(opened)
                .append(StringDecoder.decodeString("").intern()).append(total).append(StringDecoder.decodeString("").intern())
                .toString();
    }

    private RedPacketRuntimeState groupRedPacketRuntimeState(GroupMessageItem item, RedPacketPayload payload, boolean createIfMissing) {
        String key = groupRedPacketKey(item, payload);
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        HashMap<String, RedPacketRuntimeState> sharedGroupRedPacketStates = GatGroupChatActivity.sharedGroupRedPacketStates;
        RedPacketRuntimeState state = sharedGroupRedPacketStates.get(key);
        if (state == null && createIfMissing) {
            state = new RedPacketRuntimeState();
            state.greeting = payload != null ? payload.greeting : "";
            state.redPacketId = payload != null ? payload.redPacketId : "";
            state.amountDisplay = payload != null ? payload.amountDisplay : "";
            state.claimAmountDisplay = payload != null ? payload.amountDisplay : "";
            state.count = 1;
            if (item != null) {
                state.senderName = firstNonEmpty(item.senderName, item.outgoing ? "" : "");
                if (item.sourceMessage != null && item.sourceMessage.from_id != null) {
                    state.senderUserId = item.sourceMessage.from_id.user_id;
                }
            }
            sharedGroupRedPacketStates.put(key, state);
        }
        return state;
    }

    private String groupRedPacketSenderText(GroupMessageItem item, RedPacketPayload payload) {
        if (item != null && item.outgoing) {
            return StringDecoder.decodeString("").intern();
        }
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, false);
        String senderName;
        if (state != null) {
            senderName = state.senderName;
        } else {
            senderName = "";
        }
        if (TextUtils.isEmpty(senderName) && item != null) {
            senderName = item.senderName;
        }
        return (TextUtils.isEmpty(senderName) ? StringDecoder.decodeString("").intern() : senderName)
                + StringDecoder.decodeString("").intern();
    }

    private String groupRedPacketStatusLine(GroupMessageItem item, RedPacketPayload payload) {
        if (payload == null) {
            return "";
        }
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, false);
        return state != null && state.opened ? StringDecoder.decodeString("").intern()
                : state != null && state.isExpired() ? StringDecoder.decodeString("").intern()
                : !groupRedPacketFullyClaimed(state) && (state == null || !state.finished)
                ? state != null && state.exclusive ? groupExclusiveRedPacketCardStatus(item, state)
                : item != null && item.outgoing ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern();
    }

    private static String groupRoleLabel(String role) {
        String normalized;
        if (role == null) {
            normalized = "";
        } else {
            normalized = role.trim().toLowerCase(Locale.US);
        }
        boolean firstMatch = StringDecoder.decodeString("").intern().equals(normalized);
        String label = StringDecoder.decodeString("").intern();
        if (!firstMatch && !StringDecoder.decodeString("").intern().equals(normalized)
                && !label.equals(role)) {
            boolean secondMatch = StringDecoder.decodeString("").intern().equals(normalized);
            label = StringDecoder.decodeString("").intern();
            if (!secondMatch
                    && !StringDecoder.decodeString("")
                    .intern().equals(normalized)
                    && !StringDecoder.decodeString("").intern().equals(normalized)
                    && !label.equals(role)) {
                return StringDecoder.decodeString("").intern();
            }
        }
        return label;
    }

    private int groupSourceDpToActualPx(int dp) {
        return Math.max(1, AndroidUtilities.dp(s(dp)));
    }

    private GroupTextBubbleMetrics groupTextBubbleMetrics(GroupMessageItem item) {
        String emptyTime = "";
        String content;
        if (item != null && item.content != null) {
            content = item.content;
        } else {
            content = "";
        }
        int timeOnLastLine = 1;
        int outgoingFlag = item != null && item.outgoing ? 1 : 0;
        float fontScale = GatChatAppearanceSettings.getFontScale(UserConfig.selectedAccount);
        if (item != null && item.cachedTextBubbleMetrics != null
                && Math.abs(item.cachedTextBubbleScaleFactor - scaleFactor) < 0.0001F
                && Math.abs(item.cachedTextBubbleFontScale - fontScale) < 0.0001F) {
            return item.cachedTextBubbleMetrics;
        }
        GroupMeasuredText measured = measureGroupMessageText(content, 244);
        int textWidth;
        GroupMeasuredText fitted;
        fit: {
            // Narrow the wrap width step by step so the last line is not left with only a few characters
            if (content.indexOf(10) < 0 && measured.lineCount > 1 && measured.lastLineCodePointCount < 4) {
                int lineCount = measured.lineCount;
                int minWidth = Math.round(244 * 0.82F);
                int step = Math.max(2, Math.round(16.0F * fontScale / 4.0F));
                for (textWidth = 244 - step; textWidth >= minWidth; textWidth -= step) {
                    fitted = measureGroupMessageText(content, textWidth);
                    if (fitted.lineCount > lineCount) {
                        break;
                    }
                    if (fitted.lastLineCodePointCount >= 4) {
                        break fit;
                    }
                }
            }
            fitted = measured;
            textWidth = 244;
        }
        int timeWidth = groupActualPxToSourceDpCeil((int) Math.ceil(text(messageMeasureContext(),
                item == null ? "" : item.timeText, 11, -16777216, false).getPaint()
                .measureText(item != null ? item.timeText : emptyTime))) + (outgoingFlag != 0 ? 18 : 0);
        int multiLine;
        if (fitted.lineCount > 1) {
            multiLine = 1;
        } else {
            multiLine = 0;
        }
        if (multiLine != 0 || fitted.lastLineWidthDp + 6 + timeWidth > 244) {
            timeOnLastLine = 0;
        }
        int contentWidth = Math.max(fitted.measuredTextWidthDp, timeOnLastLine != 0 ? timeWidth + (fitted.lastLineWidthDp + 6) : timeWidth);
        int bubbleWidth;
        if (multiLine != 0) {
            bubbleWidth = textWidth + 26;
        } else {
            contentWidth += 26;
            bubbleWidth = Math.max(60, Math.min(270, contentWidth));
        }
        int textWidthDp = multiLine == 0 ? bubbleWidth - 26 : textWidth;
        int replyOffset;
        if (item != null && item.hasReplySummary()) {
            replyOffset = 32;
        } else {
            replyOffset = 0;
        }
        int textTop = replyOffset + 7;
        int textHeight = Math.max(18, fitted.measuredHeightDp);
        int footerTop = timeOnLastLine != 0 ? textTop + textHeight - 13 : textTop + textHeight + 6;
        replyOffset += 36;
        int bubbleHeight = Math.max(replyOffset, footerTop + 19);
        GroupTextBubbleMetrics metrics = new GroupTextBubbleMetrics(bubbleWidth, bubbleHeight, textWidthDp, textTop, textHeight, footerTop);
        if (item != null) {
            item.cachedTextBubbleMetrics = metrics;
            item.cachedTextBubbleScaleFactor = scaleFactor;
            item.cachedTextBubbleFontScale = fontScale;
        }
        return metrics;
    }

    private String groupVoiceTranscriptionErrorText(TLRPC.TL_error error) {
        String upperText;
        if (error != null && error.text != null) {
            upperText = error.text.toUpperCase(Locale.US);
        } else {
            upperText = "";
        }
        if (!upperText.contains(StringDecoder.decodeString("").intern())
                && !upperText.contains(StringDecoder.decodeString("")
                .intern())
                && !upperText.contains(StringDecoder.decodeString("")
                .intern())) {
            if (upperText.contains(StringDecoder.decodeString("").intern())) {
                return StringDecoder.decodeString("").intern();
            }
            if (upperText.contains(StringDecoder.decodeString("")
                    .intern())) {
                return StringDecoder.decodeString("").intern();
            }
            return StringDecoder.decodeString("")
                    .intern();
        }
        return StringDecoder.decodeString("").intern();
    }

    private void handleGroupAvatarLongPress(Context context, GroupMessageItem item) {
        if (!validGroupMentionTarget(item)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), 0).show();
            return;
        }
        if (!currentUserCanManageGroupMemberRoles()) {
            insertGroupMention(context, item, false);
            return;
        }
        ArrayList list = new ArrayList<>();
        list.add(groupMentionMenuLabel(item));
        String roleActionLabel = groupMemberRoleActionLabel(item);
        if (!TextUtils.isEmpty(roleActionLabel)) {
            list.add(roleActionLabel);
        }
        new AlertDialog.Builder(context).setTitle(groupMessageSenderDisplayName(item))
                .setItems((CharSequence[]) list.toArray(new String[0]), (dialog, which) -> {
            String selected = (String) list.get(which);
            if (selected.startsWith(StringDecoder.decodeString("").intern())) {
                insertGroupMention(context, item, false);
            } else if (StringDecoder.decodeString("").intern().equals(selected)) {
                setGroupMessageSenderAdmin(context, item, true);
            } else if (StringDecoder.decodeString("").intern().equals(selected)) {
                setGroupMessageSenderAdmin(context, item, false);
            }
        }).show();
    }

}
