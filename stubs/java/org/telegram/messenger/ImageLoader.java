// Stand-in for the framework's image loader: the cache path of a downloaded file and sampled bitmap decoding.
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

public class ImageLoader {
    public static File getHttpFilePath(String url, String defaultExt) {
        String ext = defaultExt;
        int dot = url == null ? -1 : url.lastIndexOf('.');
        if (dot > url.lastIndexOf('/') && url.length() - dot <= 5) {
            ext = url.substring(dot + 1);
        }
        String name = Utilities.bytesToHex(Utilities.computeSHA256(String.valueOf(url).getBytes())).substring(0, 32);
        return new File(ApplicationLoader.applicationContext.getCacheDir(), name + "." + ext);
    }

    public static Bitmap loadBitmap(String path, Uri uri, float maxWidth, float maxHeight, boolean useMaxScale) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        float scale = Math.max(bounds.outWidth / maxWidth, bounds.outHeight / maxHeight);
        if (!useMaxScale) {
            scale = Math.min(bounds.outWidth / maxWidth, bounds.outHeight / maxHeight);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, (int) scale);
        return BitmapFactory.decodeFile(path, options);
    }
}
