/*
 * Sizes message images for display and shrinks image streams to a byte limit. fittedMessageSize
 * gets the original dimensions from messageImageSize and scales them to fit a box.
 * messageImageSize tries, in order, the local attachment file, the largest photo size, document
 * image or video attributes, and then document thumbnails. prepareFavoriteImage reads at most 24
 * MB and returns small input unchanged. Larger input is subsampled, scaled to at most 1024 pixels
 * per side, and re-encoded as WebP at falling quality until it fits.
 */
package org.telegram.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import apkmanager.stringen.v1.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.telegram.tgnet.TLRPC;

final class GatChatImageUtils {
    private static final int MAX_FAVORITE_SOURCE_BYTES = 24 * 1024 * 1024;
    private static final int MAX_FAVORITE_IMAGE_SIDE = 1024;

    private GatChatImageUtils() {
    }

    private static byte[] compressWebp(Bitmap bitmap, int quality) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Returns null when compression fails, which the caller treats like a result that is too
        // large.
        return bitmap.compress(Bitmap.CompressFormat.WEBP, quality, output) ? output.toByteArray() : null;
    }

    static int[] fittedMessageSize(TLRPC.Message message, int maxWidth, int maxHeight, int minWidth, int minHeight, int fallbackWidth, int fallbackHeight) {
        int[] original = messageImageSize(message);
        if (original == null || original[0] <= 0 || original[1] <= 0) {
            // Unknown or nonpositive dimensions fall back to the caller's fixed size.
            return new int[] {fallbackWidth, fallbackHeight};
        }
        // Can enlarge as well as shrink. For example, 2000x1000 into a 400x400 box gives a scale
        // of 0.2, so 400x200.
        float scale = Math.min(maxWidth / (float) original[0], maxHeight / (float) original[1]);
        int width = Math.max(1, Math.round(original[0] * scale));
        int height = Math.max(1, Math.round(original[1] * scale));
        // Minimums apply to each side after scaling, so the result can lose the aspect ratio.
        return new int[] {Math.max(minWidth, width), Math.max(minHeight, height)};
    }

    private static int[] largestPhotoSize(ArrayList<TLRPC.PhotoSize> sizes) {
        int bestWidth = 0;
        int bestHeight = 0;
        if (sizes != null) {
            for (TLRPC.PhotoSize size : sizes) {
                if (size == null || size.w <= 0 || size.h <= 0) {
                    continue;
                }
                // Compares areas as long values so the multiplication cannot overflow an int; when
                // two areas are equal, the earlier size is kept.
                if ((long) size.w * size.h > (long) bestWidth * bestHeight) {
                    bestWidth = size.w;
                    bestHeight = size.h;
                }
            }
        }
        return bestWidth > 0 && bestHeight > 0 ? new int[] {bestWidth, bestHeight} : null;
    }

    private static int[] messageImageSize(TLRPC.Message message) {
        if (message == null) {
            return null;
        }
        if (!TextUtils.isEmpty(message.attachPath)) {
            File file = new File(message.attachPath);
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Decodes bounds only, so no pixels are loaded from the file.
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    return new int[] {options.outWidth, options.outHeight};
                }
            }
        }
        if (message.media == null) {
            return null;
        }
        if (message.media.photo != null && !(message.media.photo instanceof TLRPC.TL_photoEmpty)) {
            int[] photoSize = largestPhotoSize(message.media.photo.sizes);
            if (photoSize != null) {
                return photoSize;
            }
        }
        TLRPC.Document document = message.media.document;
        if (document == null) {
            return null;
        }
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            // The first image-size or video attribute with positive dimensions is used.
            if ((attribute instanceof TLRPC.TL_documentAttributeImageSize || attribute instanceof TLRPC.TL_documentAttributeVideo) && attribute.w > 0 && attribute.h > 0) {
                return new int[] {attribute.w, attribute.h};
            }
        }
        return largestPhotoSize(document.thumbs);
    }

    static PreparedImage prepareFavoriteImage(InputStream stream, String originalMime, int maxBytes) throws Exception {
        byte[] original = readBytes(stream, MAX_FAVORITE_SOURCE_BYTES);
        if (original == null || original.length == 0) {
            return null;
        }
        // Input already within maxBytes keeps its original bytes and MIME type, with no
        // re-encoding.
        if (original.length <= maxBytes) {
            return new PreparedImage(original, originalMime);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side is at most 2048. For example, 5000 gives
        // 4, so 1250, which scaleDown then brings to 1024.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_FAVORITE_IMAGE_SIDE * 2) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeByteArray(original, 0, original.length, options);
        if (decoded == null) {
            return null;
        }
        Bitmap bitmap = scaleDown(decoded, MAX_FAVORITE_IMAGE_SIDE);
        // scaleDown can return the same bitmap, so the decoded one is recycled only when it is a
        // separate object.
        if (bitmap != decoded) {
            decoded.recycle();
        }
        try {
            // Tries quality 90, 80, 70 and 60; if none fits within maxBytes, the result is null.
            for (int quality = 90; quality >= 55; quality -= 10) {
                byte[] webp = compressWebp(bitmap, quality);
                if (webp != null && webp.length <= maxBytes) {
                    return new PreparedImage(webp, StringDecoder.decodeString("").intern());
                }
            }
            return null;
        } finally {
            // Recycled on every exit, since only the encoded bytes leave this method.
            bitmap.recycle();
        }
    }

    private static byte[] readBytes(InputStream stream, int maxBytes) throws Exception {
        if (stream == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        int read;
        while ((read = stream.read(buffer)) >= 0) {
            total += read;
            // Stops as soon as the running total passes the limit and returns null rather than
            // truncated data.
            if (total > maxBytes) {
                return null;
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static Bitmap scaleDown(Bitmap source, int maxSide) {
        int width = source.getWidth();
        int height = source.getHeight();
        int largest = Math.max(width, height);
        if (largest <= maxSide) {
            return source;
        }
        float scale = maxSide / (float) largest;
        // Scales the longer side to exactly maxSide and keeps the aspect ratio; for example,
        // 1250x900 becomes 1024x737.
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
    }

    static final class PreparedImage {
        final byte[] bytes;
        final String mimeType;

        PreparedImage(byte[] bytes, String mimeType) {
            this.bytes = bytes;
            this.mimeType = mimeType;
        }
    }
}
