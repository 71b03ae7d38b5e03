// Stand-in for the framework's QR code writer: encodes the text as a QR code and draws it, black on white, into a bitmap.
package com.google.zxing.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.Arrays;
import java.util.Map;

/**
 * Sizes the modules for a fixed margin of four modules and always encodes at error correction
 * level L, while ZXing's QRCodeWriter takes both the level and the margin from the hints.
 */
public final class QRCodeWriter {
    private static final int QUIET_ZONE = 4;

    public Bitmap encode(String contents, int width, int height, Map<EncodeHintType, ?> hints, Bitmap bitmap) throws WriterException {
        ByteMatrix code = Encoder.encode(contents, ErrorCorrectionLevel.L, hints).getMatrix();
        int scale = Math.max(1, Math.min(width / (code.getWidth() + QUIET_ZONE * 2), height / (code.getHeight() + QUIET_ZONE * 2)));
        int left = (width - code.getWidth() * scale) / 2;
        int top = (height - code.getHeight() * scale) / 2;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, Color.WHITE);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                int from = Math.max(0, left + x * scale);
                int to = Math.min(width, left + (x + 1) * scale);
                if (code.get(x, y) != 1 || to <= from) {
                    continue;
                }
                for (int row = Math.max(0, top + y * scale); row < Math.min(height, top + (y + 1) * scale); row++) {
                    Arrays.fill(pixels, row * width + from, row * width + to, Color.BLACK);
                }
            }
        }
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height || !bitmap.isMutable()) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
