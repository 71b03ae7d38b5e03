package org.telegram.ui;

import android.text.TextUtils;
import android.widget.FrameLayout;

import apkmanager.stringen.v1.StringDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private FrameLayout content;
    private boolean memberPopup;
    private boolean morePanel;
    private int inputPanelMode = 0;
    private int longPressMode;
    private boolean memberGroupPsdMode;
    private boolean adminGroupPsdMode;
    private boolean adminGroupSimplePopup;
    private int adminGroupRedPacketVariant;

    private boolean qaNativeMessageLayoutPreview;
    private boolean groupHistoryLoaded;
    private boolean groupProfileLoaded;
    private long chatId;
    private String groupId = StringDecoder._se_v1("").intern();
    private String groupTitle = StringDecoder._se_v1("").intern();

    public GatGroupChatActivity setInitialStateForQa(String state) {
        memberGroupPsdMode = false;
        adminGroupPsdMode = false;
        adminGroupSimplePopup = false;
        adminGroupRedPacketVariant = 0;
        morePanel = false;
        inputPanelMode = 0;
        if (StringDecoder._se_v1("").intern().equals(state) || StringDecoder._se_v1("").intern().equals(state)) {
            memberGroupPsdMode = true;
            morePanel = true;
            inputPanelMode = 1;
            memberPopup = false;
            longPressMode = 0;
        } else if (StringDecoder._se_v1("").intern().equals(state)) {
            memberGroupPsdMode = true;
            morePanel = false;
            memberPopup = true;
            longPressMode = 0;
        } else if (StringDecoder._se_v1("").intern().equals(state)) {
            adminGroupPsdMode = true;
            morePanel = true;
            inputPanelMode = 1;
            memberPopup = false;
            longPressMode = 0;
        } else if (StringDecoder._se_v1("").intern().equals(state)) {
            adminGroupPsdMode = true;
            morePanel = false;
            adminGroupSimplePopup = false;
            memberPopup = true;
            longPressMode = 0;
        } else if (StringDecoder._se_v1("").intern().equals(state)) {
            adminGroupPsdMode = true;
            morePanel = false;
            adminGroupSimplePopup = true;
            memberPopup = true;
            longPressMode = 0;
        } else if (StringDecoder._se_v1("").intern().equals(state)) {
            morePanel = true;
            inputPanelMode = 1;
            adminGroupRedPacketVariant = 1;
            longPressMode = 0;
        } else if (StringDecoder._se_v1("").intern().equals(state)) {
            morePanel = true;
            inputPanelMode = 1;
            adminGroupRedPacketVariant = 2;
            longPressMode = 0;
        } else if (StringDecoder._se_v1("").intern().equals(state)) {
            morePanel = true;
            inputPanelMode = 1;
            adminGroupRedPacketVariant = 3;
            longPressMode = 0;
        }
        return this;
    }

    public GatGroupChatActivity setNativeMessageLayoutForQa() {
        qaNativeMessageLayoutPreview = true;
        groupId = StringDecoder._se_v1("").intern();
        chatId = 1001;
        groupTitle = StringDecoder._se_v1("").intern();
        groupProfileLoaded = true;
        groupHistoryLoaded = true;
        return this;
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    private static final class GroupMeasuredText {
        final int lineCount;
        final int measuredTextWidthDp;
        final int lastLineWidthDp;
        final int measuredHeightDp;
        final int lastLineCodePointCount;

        GroupMeasuredText(int lineCount,
                          int measuredTextWidthDp,
                          int lastLineWidthDp,
                          int measuredHeightDp,
                          int lastLineCodePointCount) {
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

        GroupTextBubbleMetrics(int widthDp,
                               int heightDp,
                               int textWidthDp,
                               int textTopDp,
                               int textHeightDp,
                               int footerTopDp) {
            this.widthDp = widthDp;
            this.heightDp = heightDp;
            this.textWidthDp = textWidthDp;
            this.textTopDp = textTopDp;
            this.textHeightDp = textHeightDp;
            this.footerTopDp = footerTopDp;
        }
    }

    private static class GroupMessageItem {
        final String messageId;
        final String messageType;
        final String content;
        String senderName;
        final String replySummary;
        final String timeText;
        final String durationText;
        final boolean outgoing;
        final int date;
        final int localOrder;
        final TLRPC.Message sourceMessage;
        private RedPacketPayload redPacketPayload;
        private TransferPayload transferPayload;
        private ContactCardPayload contactCardPayload;
        private GroupCardPayload groupCardPayload;
        private MessageObject nativeMessageObject;
        private GroupTextBubbleMetrics cachedTextBubbleMetrics;
        private float cachedTextBubbleFontScale;
        private float cachedTextBubbleScaleFactor;
        private boolean qaUseCustomPhoto;

        GroupMessageItem(String messageId, String messageType, String content, String senderName, String replySummary, String timeText, String durationText, boolean outgoing, int date, int localOrder, TLRPC.Message sourceMessage) {
            this.messageId = messageId;
            this.messageType = messageType;
            this.content = content;
            this.senderName = senderName;
            this.replySummary = replySummary;
            this.timeText = timeText;
            this.durationText = durationText;
            this.outgoing = outgoing;
            this.date = date;
            this.localOrder = localOrder;
            this.sourceMessage = sourceMessage;
        }

        private static String formatAudioDuration(double durationSeconds) {
            int totalSeconds = Math.max(1, (int) Math.round(durationSeconds));
            return String.format(
                    Locale.getDefault(),
                    StringDecoder._se_v1("").intern(),
                    totalSeconds / 60,
                    totalSeconds % 60
            );
        }

        static GroupMessageItem from(TLRPC.Message message) {
            if (message == null || message instanceof TLRPC.TL_messageEmpty || message.id == 0) {
                return null;
            }
            String textContent = message.message == null ? "" : message.message.trim();
            MediaLabel mediaLabel = mediaLabel(message.media);
            String itemType;
            if (TextUtils.isEmpty(textContent)) {
                textContent = mediaLabel.text;
                itemType = mediaLabel.type;
            } else {
                itemType = StringDecoder._se_v1("").intern().equals(mediaLabel.type)
                        || StringDecoder._se_v1("").intern().equals(mediaLabel.type)
                        || StringDecoder._se_v1("").intern().equals(mediaLabel.type)
                        ? mediaLabel.type
                        : StringDecoder._se_v1("").intern();
            }
            if (TextUtils.isEmpty(textContent)) {
                return null;
            }
            String timeText = message.date > 0
                    ? new SimpleDateFormat(StringDecoder._se_v1("").intern(), Locale.getDefault()).format(new Date(message.date * 1000L))
                    : "";
            String senderName = message.out
                    ? currentUserPersonalDisplayNameForGroupMessage()
                    : StringDecoder._se_v1("").intern();
            return new GroupMessageItem(
                    String.valueOf(message.id),
                    itemType,
                    textContent,
                    senderName,
                    replySummary(message.reply_to),
                    timeText,
                    mediaLabel.durationText,
                    message.out,
                    message.date,
                    message.id,
                    message
            );
        }

        private static MediaLabel mediaLabel(TLRPC.MessageMedia media) {
            if (media == null || media instanceof TLRPC.TL_messageMediaEmpty) {
                return new MediaLabel("", StringDecoder._se_v1("").intern());
            }
            if (media instanceof TLRPC.TL_messageMediaDocument) {
                TLRPC.TL_messageMediaDocument documentMedia = (TLRPC.TL_messageMediaDocument) media;
                if (documentMedia.document != null) {
                    for (TLRPC.DocumentAttribute attribute : documentMedia.document.attributes) {
                        if (attribute instanceof TLRPC.TL_documentAttributeAudio) {
                            TLRPC.TL_documentAttributeAudio audioAttribute = (TLRPC.TL_documentAttributeAudio) attribute;
                            String durationText = formatAudioDuration(audioAttribute.duration);
                            return audioAttribute.voice
                                    ? new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), durationText)
                                    : new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), durationText);
                        }
                    }
                    if (isImageDocument(documentMedia.document)) {
                        return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    }
                    String fileName = FileLoader.getDocumentFileName(documentMedia.document);
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = StringDecoder._se_v1("").intern();
                    }
                    String retainedSizeLabel = documentMedia.document.size > 0
                            ? AndroidUtilities.formatFileSize(documentMedia.document.size)
                            : StringDecoder._se_v1("").intern();
                    return new MediaLabel(fileName, StringDecoder._se_v1("").intern(), retainedSizeLabel);
                }
            }
            String mediaName = media.getClass().getSimpleName().toLowerCase(Locale.US);
            if (mediaName.contains(StringDecoder._se_v1("").intern())) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            if (mediaName.contains(StringDecoder._se_v1("").intern())) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            if (mediaName.contains(StringDecoder._se_v1("").intern())) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            if (mediaName.contains(StringDecoder._se_v1("").intern()) || mediaName.contains(StringDecoder._se_v1("").intern())) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            if (mediaName.contains(StringDecoder._se_v1("").intern())) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            if (mediaName.contains(StringDecoder._se_v1("").intern())) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        }

        private static String replySummary(TLRPC.MessageReplyHeader replyHeader) {
            if (replyHeader == null || replyHeader.reply_to_msg_id <= 0) {
                return "";
            }
            String quoteText = replyHeader.quote_text == null ? "" : replyHeader.quote_text.trim();
            if (!TextUtils.isEmpty(quoteText)) {
                String flattened = quoteText.replace('\n', ' ');
                if (flattened.length() > 24) {
                    return flattened.substring(0, 24) + StringDecoder._se_v1("").intern();
                }
                return flattened;
            }
            return StringDecoder._se_v1("").intern() + replyHeader.reply_to_msg_id;
        }

        ContactCardPayload contactCardPayload() {
            if (contactCardPayload == null) {
                contactCardPayload = ContactCardPayload.parse(content);
            }
            return contactCardPayload;
        }

        GroupCardPayload groupCardPayload() {
            if (groupCardPayload == null) {
                groupCardPayload = GroupCardPayload.parse(content);
            }
            return groupCardPayload;
        }

        boolean hasImageMedia() {
            return isImage() && GatGroupChatActivity.hasImageMedia(sourceMessage);
        }

        boolean hasReplySummary() {
            return !TextUtils.isEmpty(replySummary);
        }

        boolean hasVisibleTranscription() {
            return sourceMessage != null && sourceMessage.voiceTranscriptionOpen && !TextUtils.isEmpty(transcriptionText());
        }

        boolean isCardMessage() {
            return isRedPacket() || isTransfer() || isContactCard() || isGroupCard() || isFile();
        }

        boolean isContactCard() {
            return contactCardPayload() != null;
        }

        boolean isFile() {
            return StringDecoder._se_v1("").intern().equals(messageType);
        }

        boolean isGroupCard() {
            return groupCardPayload() != null;
        }

        boolean isImage() {
            return StringDecoder._se_v1("").intern().equals(messageType);
        }

        boolean isLegacyVoicePlaceholder() {
            return StringDecoder._se_v1("").intern().equals(messageType)
                    && !TextUtils.isEmpty(content)
                    && content.startsWith(StringDecoder._se_v1("").intern());
        }

        boolean isPlayableAudio() {
            return (StringDecoder._se_v1("").intern().equals(messageType)
                    || StringDecoder._se_v1("").intern().equals(messageType))
                    && sourceMessage != null;
        }

        boolean isRecallNotice() {
            return !TextUtils.isEmpty(content) && content.startsWith(StringDecoder._se_v1("").intern());
        }

        boolean isRedPacket() {
            return redPacketPayload() != null;
        }

        boolean isSystemNotice() {
            return StringDecoder._se_v1("").intern().equals(messageType);
        }

        boolean isTransfer() {
            return transferPayload() != null;
        }

        boolean isVoiceMessage() {
            return sourceMessage != null ? MessageObject.isVoiceMessage(sourceMessage) : StringDecoder._se_v1("").intern().equals(messageType);
        }

        MessageObject playbackMessage() {
            if (!isPlayableAudio()) {
                return null;
            }
            return new MessageObject(UserConfig.selectedAccount, sourceMessage, false, true);
        }

        String recallNoticeText() {
            return isRecallNotice() ? content.substring(6).trim() : content;
        }

        RedPacketPayload redPacketPayload() {
            if (redPacketPayload == null) {
                redPacketPayload = RedPacketPayload.parse(content);
            }
            return redPacketPayload;
        }

        String transcriptionText() {
            return sourceMessage != null && sourceMessage.voiceTranscription != null
                    ? sourceMessage.voiceTranscription.trim()
                    : "";
        }

        TransferPayload transferPayload() {
            if (transferPayload == null) {
                transferPayload = TransferPayload.parse(content);
            }
            return transferPayload;
        }
    }

    private static class MediaLabel {
        final String text;
        final String type;
        final String durationText;

        MediaLabel(String text, String type) {
            this(text, type, "");
        }

        MediaLabel(String text, String type, String durationText) {
            this.text = text;
            this.type = type;
            this.durationText = durationText;
        }
    }
}
