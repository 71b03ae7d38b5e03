/*
 * Checks a local media file and works out its MIME type from its first bytes, then builds document
 * attributes for it. mime() rejects empty or oversized files, reads up to 512 header bytes and
 * matches them against known prefixes. Gzip, video and image candidates are then proven by parsing
 * them with tgs, videoSize or BitmapFactory. attributes() expects a type returned by mime() and
 * reuses the same parsers to get dimensions, while staticSticker re-encodes an image to WEBP. All
 * members are static and share no state.
 */
package org.telegram.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import apkmanager.stringen.v1.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.telegram.messenger.ImageLoader;
import org.telegram.tgnet.TLRPC;

final class GatEmojiMedia {
    /**
     * 20_971_520 is 20 × 1024 × 1024, so 20 MiB. Both empty files and larger files are rejected
     * before any byte is read.
     */
    static final long MAX_BYTES = 20_971_520L;
    static String mime(File file) throws Exception {
        if (!file.isFile() || file.length() == 0 || file.length() > MAX_BYTES) throw new Exception(StringDecoder.decodeString("").intern());
        byte[] head = new byte[512];
        int read;
        // read is the number of bytes actually filled, which can be under 512 for small files.
        // Math.max guards a -1 result so the String constructor never gets a negative length.
        try (FileInputStream in = new FileInputStream(file)) { read = in.read(head); }
        // ISO_8859_1 maps each byte to exactly one char, so char indexes equal byte offsets and
        // substring(4) or substring(8) address header positions.
        String s = new String(head, 0, Math.max(0, read), StandardCharsets.ISO_8859_1);
        if (s.startsWith(StringDecoder.decodeString("").intern()) || s.startsWith(StringDecoder.decodeString("").intern())) return StringDecoder.decodeString("").intern();
        if (s.startsWith(StringDecoder.decodeString("").intern()) && s.substring(8).startsWith(StringDecoder.decodeString("").intern())) {
            // A file that matches this container prefix is still refused if its header contains
            // either marker.
            if (s.contains(StringDecoder.decodeString("").intern()) || s.contains(StringDecoder.decodeString("").intern())) throw new Exception(StringDecoder.decodeString("").intern());
            return StringDecoder.decodeString("").intern();
        }
        // gzip magic bytes: a compressed Lottie animation
        if (read > 2 && (head[0] & 255) == 31 && (head[1] & 255) == 139) {
            // Two magic bytes prove little, so the whole stream is decompressed and parsed as
            // JSON. The JSON must then have two positive integer fields and an array field.
            JSONObject json = tgs(file);
            if (json.optInt(StringDecoder.decodeString("").intern()) <= 0 || json.optInt(StringDecoder.decodeString("").intern()) <= 0 || json.optJSONArray(StringDecoder.decodeString("").intern()) == null) throw new Exception(StringDecoder.decodeString("").intern());
            return StringDecoder.decodeString("").intern();
        }
        // videoSize is called only to validate the file. It throws on missing or non-positive
        // metadata, and its returned size is discarded here.
        if (read > 8 && s.substring(4).startsWith(StringDecoder.decodeString("").intern())) { videoSize(file); return StringDecoder.decodeString("").intern(); }
        // EBML header (Matroska / WebM container)
        if (read > 4 && (head[0] & 255) == 26 && (head[1] & 255) == 69 && (head[2] & 255) == 223 && (head[3] & 255) == 163) { videoSize(file); return StringDecoder.decodeString("").intern(); }
        // inJustDecodeBounds fills only the options fields without allocating pixels. Width and
        // height stay non-positive when the file cannot be decoded.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new Exception(StringDecoder.decodeString("").intern());
        // Falls back to a fixed type when the decoder finds dimensions but reports no MIME.
        return options.outMimeType == null ? StringDecoder.decodeString("").intern() : options.outMimeType;
    }

    static ArrayList<TLRPC.DocumentAttribute> attributes(File file, String mime) throws Exception {
        ArrayList<TLRPC.DocumentAttribute> out = new ArrayList<>(); TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename(); name.file_name = file.getName(); out.add(name);
        int width, height;
        if (mime.startsWith(StringDecoder.decodeString("").intern())) {
            int[] size = videoSize(file); width = size[0]; height = size[1];
            // Duration arrives in milliseconds, so 2500 becomes 2.5 seconds. Streaming is flagged
            // only for one exact video type.
            TLRPC.TL_documentAttributeVideo video = new TLRPC.TL_documentAttributeVideo(); video.w = width; video.h = height; video.duration = size[2] / 1000.0; video.supports_streaming = StringDecoder.decodeString("").intern().equals(mime); out.add(video); out.add(new TLRPC.TL_documentAttributeAnimated());
        } else if (StringDecoder.decodeString("").intern().equals(mime)) {
            // optInt yields 0 for absent keys, but mime() has already required both values to be
            // positive.
            JSONObject json = tgs(file); width = json.optInt(StringDecoder.decodeString("").intern()); height = json.optInt(StringDecoder.decodeString("").intern());
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getAbsolutePath(), options); width = options.outWidth; height = options.outHeight;
            if (width <= 0 || height <= 0) throw new Exception(StringDecoder.decodeString("").intern());
            // Within the bitmap branch, only one exact type also gets the animated flag.
            if (StringDecoder.decodeString("").intern().equals(mime)) out.add(new TLRPC.TL_documentAttributeAnimated());
        }
        // Every branch sets width and height before this point or throws, so the image-size
        // attribute always follows the type-specific attributes.
        TLRPC.TL_documentAttributeImageSize image = new TLRPC.TL_documentAttributeImageSize(); image.w = width; image.h = height; out.add(image);
        // Only three exact types get a sticker attribute, with an empty alt and an empty sticker
        // set.
        if (StringDecoder.decodeString("").intern().equals(mime) || StringDecoder.decodeString("").intern().equals(mime) || StringDecoder.decodeString("").intern().equals(mime)) { TLRPC.TL_documentAttributeSticker sticker = new TLRPC.TL_documentAttributeSticker(); sticker.alt = ""; sticker.stickerset = new TLRPC.TL_inputStickerSetEmpty(); out.add(sticker); }
        return out;
    }

    static boolean animated(String mime) {
        // The prefix check matches the one that sends a type down the video branch in attributes.
        return StringDecoder.decodeString("").intern().equals(mime) || StringDecoder.decodeString("").intern().equals(mime) || mime.startsWith(StringDecoder.decodeString("").intern());
    }

    static File staticSticker(File source, File destination) throws Exception {
        // A null bitmap is turned into an exception, so callers never get a destination that was
        // not written.
        Bitmap bitmap = ImageLoader.loadBitmap(source.getAbsolutePath(), null, 512, 512, true);
        if (bitmap == null) throw new Exception(StringDecoder.decodeString("").intern());
        // The finally block recycles the bitmap whether compression succeeds, returns false or the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream(destination)) { if (!bitmap.compress(Bitmap.CompressFormat.WEBP, 90, out)) throw new Exception(StringDecoder.decodeString("").intern()); } finally { bitmap.recycle(); }
        return destination;
    }

    static int[] videoSize(File file) throws Exception {
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try {
            metadata.setDataSource(file.getAbsolutePath());
            // extractMetadata returns null for an absent key, and parseInt(null) throws. A file
            // without video metadata therefore fails here instead of yielding zeros.
            int w = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int h = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int d = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (w <= 0 || h <= 0 || d <= 0) throw new Exception(StringDecoder.decodeString("").intern());
            return new int[] {w, h, d};
        } finally {
            // Frees the retriever's native resources on both success and failure.
            metadata.release();
        }
    }

    static JSONObject tgs(File file) throws Exception {
        try (InputStream in = new GZIPInputStream(new FileInputStream(file)); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            // The cap of 2_097_152 bytes (2 MiB) is checked before each write. For example, at
            // 2,095,104 bytes a full 4096-byte read would reach 2,099,200, so the method throws
            // instead.
            for (int n; (n = in.read(buffer)) != -1;) {
                // cap the decompressed size
                if (out.size() + n > 2_097_152) throw new Exception(StringDecoder.decodeString("").intern());
                out.write(buffer, 0, n);
            }
            // JSONObject throws on malformed or non-object text, which mime() turns into a
            // rejection.
            return new JSONObject(out.toString(StringDecoder.decodeString("").intern()));
        }
    }
}
