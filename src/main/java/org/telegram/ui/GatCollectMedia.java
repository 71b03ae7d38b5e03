/*
 * Sorts messages into kind strings for collection. type() returns an empty string for missing,
 * secret or voice messages and for media other than photos or documents; otherwise it picks a kind
 * from the media class, the MIME type and MessageObject flags, checked in order. snapshot()
 * accepts only messages of one kind that either have no document or whose document has one of
 * three MIME types.
 */
package org.telegram.ui;

import apkmanager.stringen.v1.StringDecoder;

import java.util.Locale;

import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;

// 收藏消息的媒体类型判断。
final class GatCollectMedia {
    static boolean snapshot(MessageObject message) {
        if (!StringDecoder.decodeString("").intern().equals(type(message))) {
            return false;
        }
        // 没有文档对象时直接接受；否则按 MIME 判断。
        TLRPC.Document document = message.getDocument();
        return document == null || StringDecoder.decodeString("").intern().equals(document.mime_type)
                || StringDecoder.decodeString("").intern().equals(document.mime_type)
                || StringDecoder.decodeString("").intern().equals(document.mime_type);
    }

    static String type(MessageObject message) {
        if (message == null || message.isSecretMedia() || message.isVoice()) {
            return "";
        }

        TLRPC.MessageMedia media = MessageObject.getMedia(message.messageOwner);
        String photoType = StringDecoder.decodeString("").intern();
        if (media instanceof TLRPC.TL_messageMediaPhoto) {
            return photoType;
        }
        if (!(media instanceof TLRPC.TL_messageMediaDocument)) {
            return "";
        }

        TLRPC.Document document = message.getDocument();
        // Document media without a document object is rejected rather than classified.
        if (document == null) {
            return "";
        }

        String mimeType = document.mime_type;
        if (StringDecoder.decodeString("").intern().equals(mimeType)) {
            return photoType;
        }
        if (StringDecoder.decodeString("").intern().equals(mimeType)) {
            return photoType;
        }
        if (StringDecoder.decodeString("").intern().equals(mimeType)) {
            return photoType;
        }
        if (StringDecoder.decodeString("").intern().equals(mimeType)) {
            return photoType;
        }

        // Checked before the video test, so a GIF document is reported as photoType even if it is
        // also a video.
        if (message.isGif()) {
            return photoType;
        }
        // Stickers count only with one of two MIME types; the rest fall through to the later
        // checks.
        if ((message.isSticker() || message.isAnimatedSticker())
                && (StringDecoder.decodeString("").intern().equals(mimeType)
                || StringDecoder.decodeString("").intern().equals(mimeType))) {
            return photoType;
        }

        if (message.isVideo() || message.isRoundVideo()) {
            return StringDecoder.decodeString("").intern();
        }
        // Locale.US keeps the lowercase comparison independent of the device language.
        if (message.isMusic() || mimeType != null && mimeType.toLowerCase(Locale.US).startsWith(StringDecoder.decodeString("").intern())) {
            return StringDecoder.decodeString("").intern();
        }
        // Fallback for every document that matched no earlier check.
        return StringDecoder.decodeString("").intern();
    }
}
