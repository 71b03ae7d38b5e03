// Stand-in for the framework's message wrapper: the message, its text, its kind of media and its state on this device.
package org.telegram.messenger;

import android.text.SpannableString;
import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

import java.io.File;

public class MessageObject {
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_PHOTO = 1;
    private static final int TYPE_VOICE = 2;
    private static final int TYPE_VIDEO = 3;
    private static final int TYPE_ROUND_VIDEO = 5;
    private static final int TYPE_GIF = 8;
    private static final int TYPE_FILE = 9;
    private static final int TYPE_SERVICE = 10;
    private static final int TYPE_STICKER = 13;
    private static final int TYPE_MUSIC = 14;
    private static final int TYPE_ANIMATED_STICKER = 15;

    public final int currentAccount;
    public TLRPC.Message messageOwner;
    public CharSequence messageText;
    public int type;
    public boolean preview;
    public boolean previewForward;
    public boolean sendPreview;
    public boolean isRepostPreview;
    public boolean useCustomPhoto;
    public boolean attachPathExists;
    public boolean isMediaSpoilersRevealed;
    public VideoEditedInfo videoEditedInfo;

    /**
     * generateLayout is ignored and messageText is the plain message text, with none of the
     * entity, emoji and layout work that the real constructor does.
     */
    public MessageObject(int account, TLRPC.Message message, boolean generateLayout, boolean checkMediaExists) {
        currentAccount = account;
        messageOwner = message;
        messageText = message.message != null ? new SpannableString(message.message) : "";
        type = kindOf();
        if (checkMediaExists && !TextUtils.isEmpty(message.attachPath)) {
            attachPathExists = new File(message.attachPath).exists();
        }
    }

    private int kindOf() {
        if (messageOwner.action != null) {
            return TYPE_SERVICE;
        }
        if (isPhoto()) {
            return TYPE_PHOTO;
        }
        if (getDocument() == null) {
            return TYPE_TEXT;
        }
        if (isVoice()) {
            return TYPE_VOICE;
        }
        if (isRoundVideo()) {
            return TYPE_ROUND_VIDEO;
        }
        if (isAnimatedSticker()) {
            return TYPE_ANIMATED_STICKER;
        }
        if (isSticker()) {
            return TYPE_STICKER;
        }
        if (isGif()) {
            return TYPE_GIF;
        }
        if (isVideo()) {
            return TYPE_VIDEO;
        }
        return isMusic() ? TYPE_MUSIC : TYPE_FILE;
    }

    public static long getPeerId(TLRPC.Peer peer) {
        if (peer == null) {
            return 0;
        }
        return peer.user_id != 0 ? peer.user_id : -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id);
    }

    public static TLRPC.MessageMedia getMedia(TLRPC.Message message) {
        return message == null ? null : message.media;
    }

    private static TLRPC.Document getDocument(TLRPC.Message message) {
        TLRPC.MessageMedia media = getMedia(message);
        return media instanceof TLRPC.TL_messageMediaDocument ? media.document : null;
    }

    private static <T extends TLRPC.DocumentAttribute> T attribute(TLRPC.Document document, Class<T> kind) {
        if (document != null) {
            for (TLRPC.DocumentAttribute attribute : document.attributes) {
                if (kind.isInstance(attribute)) {
                    return kind.cast(attribute);
                }
            }
        }
        return null;
    }

    public static boolean isVoiceMessage(TLRPC.Message message) {
        TLRPC.TL_documentAttributeAudio audio = attribute(getDocument(message), TLRPC.TL_documentAttributeAudio.class);
        return audio != null && audio.voice;
    }

    public int getId() {
        return messageOwner.id;
    }

    public long getDialogId() {
        return messageOwner.dialog_id != 0 ? messageOwner.dialog_id : getPeerId(messageOwner.peer_id);
    }

    public long getFromChatId() {
        return getPeerId(messageOwner.from_id);
    }

    public boolean isOutOwner() {
        return messageOwner.out;
    }

    public void setIsRead() {
        messageOwner.unread = false;
    }

    /** The widest a line of the message's text may be: three quarters of the screen's narrow side. */
    public int getMaxMessageTextWidth() {
        return Math.min(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y) * 3 / 4;
    }

    public TLRPC.Document getDocument() {
        return getDocument(messageOwner);
    }

    public boolean isMediaEmpty() {
        return messageOwner.media == null || messageOwner.media instanceof TLRPC.TL_messageMediaEmpty;
    }

    public boolean isSecretMedia() {
        return messageOwner.media != null && messageOwner.media.ttl_seconds != 0;
    }

    public boolean isHiddenSensitive() {
        return messageOwner.media != null && messageOwner.media.spoiler && !isMediaSpoilersRevealed;
    }

    public boolean isPhoto() {
        return messageOwner.media instanceof TLRPC.TL_messageMediaPhoto;
    }

    public boolean isVoice() {
        return isVoiceMessage(messageOwner);
    }

    public boolean isMusic() {
        TLRPC.TL_documentAttributeAudio audio = attribute(getDocument(), TLRPC.TL_documentAttributeAudio.class);
        return audio != null && !audio.voice;
    }

    public boolean isRoundVideo() {
        TLRPC.TL_documentAttributeVideo video = attribute(getDocument(), TLRPC.TL_documentAttributeVideo.class);
        return video != null && video.round_message;
    }

    public boolean isSticker() {
        TLRPC.Document document = getDocument();
        return attribute(document, TLRPC.TL_documentAttributeSticker.class) != null && !isAnimatedSticker();
    }

    public boolean isAnimatedSticker() {
        TLRPC.Document document = getDocument();
        return attribute(document, TLRPC.TL_documentAttributeSticker.class) != null
                && document.mime_type != null && !document.mime_type.startsWith("image/");
    }

    public boolean isAnyKindOfSticker() {
        return attribute(getDocument(), TLRPC.TL_documentAttributeSticker.class) != null;
    }

    public boolean isGif() {
        TLRPC.Document document = getDocument();
        return attribute(document, TLRPC.TL_documentAttributeAnimated.class) != null && !isAnyKindOfSticker()
                || document != null && "image/gif".equals(document.mime_type);
    }

    public boolean isVideo() {
        return attribute(getDocument(), TLRPC.TL_documentAttributeVideo.class) != null && !isGif() && !isRoundVideo() && !isAnyKindOfSticker();
    }
}
