// Stand-in for the framework's image loader: cached web files (no network), sampled bitmap decoding, gzip-packed data.
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

public class ImageLoader {
    private static volatile ImageLoader instance;

    private final HashSet<String> loadingHttpFiles = new HashSet<>();

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Tells observers, later, httpFileDidLoad (url, path) when the web file is in the cache, else
     * httpFileDidFailedLoad (url, 0): there is no network to fetch it from.
     */
    public void loadHttpFile(String url, String defaultExt, int currentAccount) {
        if (url == null || !loadingHttpFiles.add(url)) {
            return;
        }
        File file = getHttpFilePath(url, defaultExt);
        AndroidUtilities.runOnUIThread(() -> {
            loadingHttpFiles.remove(url);
            if (file.isFile() && file.length() > 0) {
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.httpFileDidLoad, url, file.getAbsolutePath());
            } else {
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.httpFileDidFailedLoad, url, 0);
            }
        });
    }

    public boolean isLoadingHttpFile(String url) {
        return loadingHttpFiles.contains(url);
    }

    /** Images are decoded from their files each time they are shown, so no decoded copy is kept under the old key. */
    public void replaceImageInCache(String oldKey, String newKey, ImageLocation newLocation, boolean post) {
    }

    /** The file's text, unpacked when it is gzip data. */
    public static String decompressGzip(File file) {
        try (PushbackInputStream raw = new PushbackInputStream(new FileInputStream(file), 2)) {
            byte[] magic = new byte[2];
            int n = raw.read(magic);
            if (n > 0) {
                raw.unread(magic, 0, n);
            }
            InputStream in = n == 2 && (magic[0] & 0xff) == 0x1f && (magic[1] & 0xff) == 0x8b ? new GZIPInputStream(raw) : raw;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            FileLog.e(e);
            return "";
        }
    }

    /**
     * Files are named here by a SHA-256 prefix in the cache dir, whereas the real loader names
     * them by the URL's MD5 in its media cache directory.
     */
    public static File getHttpFilePath(String url, String defaultExt) {
        String ext = defaultExt;
        int dot = url == null ? -1 : url.lastIndexOf('.');
        if (dot > url.lastIndexOf('/') && url.length() - dot <= 5) {
            ext = url.substring(dot + 1);
        }
        String name = Utilities.bytesToHex(Utilities.computeSHA256(String.valueOf(url).getBytes())).substring(0, 32);
        return new File(ApplicationLoader.applicationContext.getCacheDir(), name + "." + ext);
    }

    /**
     * The uri is ignored and no EXIF rotation is applied here, whereas the real loader reads from
     * the uri when path is null and rotates by the orientation.
     */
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
