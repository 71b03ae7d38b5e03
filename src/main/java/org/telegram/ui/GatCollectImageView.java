/*
 * Shows one image inside a frame, with a status text on top that also acts as a retry button. On
 * each pre-draw pass while attached and on screen, load() asks the Source for an image string once
 * and caches it in value. decode() then either starts a download through ImageLoader and waits for
 * a load or failure notification (or finds the file on a later pre-draw), or goes straight to
 * decoding. Bitmaps are decoded on a shared background queue and applied on the UI thread. The
 * generation counter is bumped on detach and on account change, so late results are dropped and
 * their bitmaps recycled.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;

// 图片消息视图：用 BitmapFactory 解码并显示图片。
final class GatCollectImageView extends FrameLayout implements ViewTreeObserver.OnPreDrawListener, NotificationCenter.NotificationCenterDelegate {
    /**
     * load() treats a null or empty result as a failure and otherwise caches it in value, so the
     * Source is not asked again for this view.
     */
    interface Source {
        void load(Utilities.Callback<String> callback);
    }

    /**
     * Static, so every instance posts its decode work to the same background queue.
     */
    private static final DispatchQueue queue = new DispatchQueue(StringDecoder.decodeString("").intern());
    /**
     * Account and user are captured at construction; isCurrentAccount() compares the current login
     * against both.
     */
    private final int currentAccount = UserConfig.selectedAccount;
    private final long currentUserId = UserConfig.getInstance(currentAccount).getClientUserId();
    private final Source source;
    private final ImageView image;
    private final TextView status;
    private final Rect visible = new Rect();
    private String value;
    /**
     * Non-null while a download started by decode() is waiting for its notification or for the
     * file to appear.
     */
    private String pendingUrl;
    /**
     * Kept across releases and retries, so showing the image again decodes from disk without
     * another download.
     */
    private File httpFile;
    private boolean attached;
    private boolean loading;
    private boolean decoded;
    private boolean failed;
    /**
     * Volatile because the background queue reads it to skip work that became stale.
     */
    private volatile int generation;

    GatCollectImageView(Context context, Source imageSource) {
        super(context);
        source = imageSource;
        setMinimumHeight(AndroidUtilities.dp(120));

        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(StringDecoder.decodeString("").intern());
        addView(image, new LayoutParams(-1, -1));

        status = new TextView(context);
        status.setGravity(Gravity.CENTER);
        status.setTextSize(14);
        status.setTextColor(0xff555555);
        status.setText(StringDecoder.decodeString("").intern());
        addView(status, new LayoutParams(-1, -1));
        // Clearing failed lets load() run again; value is kept, so a retry decodes again without
        // asking the Source.
        status.setOnClickListener(v -> {
            failed = false;
            load();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // 监听 HTTP 文件的加载完成与失败。
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.httpFileDidLoad);
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.httpFileDidFailedLoad);
        // 只在可见时加载。
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        // loading is cleared so a reattach can start over, while value and httpFile survive for
        // reuse.
        generation++;
        loading = false;
        image.setImageDrawable(null);
        decoded = false;
        pendingUrl = null;
        // 退出当前页面后释放图片，旧解码任务通过 generation 丢弃结果。
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.httpFileDidLoad);
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.httpFileDidFailedLoad);
        getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onPreDraw() {
        // Returning true never cancels the draw.
        if (!isCurrentAccount()) {
            // 账号切换后释放图片，并让旧任务失效。
            generation++;
            decoded = false;
            loading = false;
            image.setImageDrawable(null);
            return true;
        }
        if (loading && pendingUrl != null) {
            File loadedFile = ImageLoader.getHttpFilePath(pendingUrl, StringDecoder.decodeString("").intern());
            if (loadedFile.isFile()) {
                // 文件可能先于通知落盘，补一次检测。
                pendingUrl = null;
                httpFile = loadedFile;
                decode(value, generation);
            } else if (!ImageLoader.getInstance().isLoadingHttpFile(pendingUrl)) {
                // 下载已终止但未收到失败通知时，退出 loading 态。
                pendingUrl = null;
                fail();
            }
        }
        // getLocalVisibleRect is false when no part of the view is on screen; load() guards
        // against repeated work, so calling it on every pre-draw is cheap.
        if (getLocalVisibleRect(visible)) {
            load();
        } else if (decoded) {
            // 不可见时释放已解码位图。
            image.setImageDrawable(null);
            decoded = false;
        }
        return true;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // args[0] must equal the pending URL and, for a successful load, args[1] carries the file
        // path.
        if (!attached || !isCurrentAccount() || account != currentAccount || pendingUrl == null || args.length == 0 || !pendingUrl.equals(args[0])) {
            return;
        }
        pendingUrl = null;
        if (id == NotificationCenter.httpFileDidLoad && args.length > 1 && args[1] instanceof String) {
            // 下载完成通知携带文件路径。
            httpFile = new File((String) args[1]);
            decode(value, generation);
        } else if (id == NotificationCenter.httpFileDidFailedLoad) {
            fail();
        }
    }

    private void load() {
        // A zero width defers loading until after layout, because the decode width depends on it;
        // failed blocks automatic retries until the status is tapped.
        if (!attached || !isCurrentAccount() || loading || failed || decoded || getWidth() == 0) {
            return;
        }
        loading = true;
        status.setText(StringDecoder.decodeString("").intern());
        status.setVisibility(VISIBLE);
        // Captured so the Source callback can tell whether a detach or account change happened
        // while it waited.
        int currentGeneration = generation;
        if (value != null) {
            decode(value, currentGeneration);
            return;
        }
        source.load(result -> {
            if (!attached || !isCurrentAccount() || generation != currentGeneration) {
                return;
            }
            if (result == null || result.isEmpty()) {
                fail();
            } else {
                value = result;
                decode(result, currentGeneration);
            }
        });
    }

    private void decode(String imageUrl, int currentGeneration) {
        Uri httpUri = Uri.parse(imageUrl);
        // For either of these two schemes the image comes from an ImageLoader cache file; other
        // strings skip this block and use httpFile as it stands.
        if (StringDecoder.decodeString("").intern().equals(httpUri.getScheme()) || StringDecoder.decodeString("").intern().equals(httpUri.getScheme())) {
            File cachedFile = httpFile;
            String finalExtension = StringDecoder.decodeString("").intern();
            // Reuses the file from a notification or an earlier decode while it still exists,
            // otherwise derives the cache path from the URL.
            if (cachedFile == null || !cachedFile.isFile()) {
                httpFile = ImageLoader.getHttpFilePath(imageUrl, finalExtension);
            }
            if (!httpFile.isFile()) {
                // 文件尚未缓存时开始下载，等待通知后再解码。
                pendingUrl = imageUrl;
                // loading stays true; the result arrives through didReceivedNotification or the
                // next onPreDraw.
                ImageLoader.getInstance().loadHttpFile(imageUrl, finalExtension, currentAccount);
                return;
            }
            // 拒绝空文件和超过 8 MB 的文件。
            if (httpFile.length() <= 0L || httpFile.length() > 8L * 1024 * 1024) {
                fail();
                return;
            }
        }
        File sourceFile = httpFile;
        // 解码宽度限制在 320 到 1080 之间。
        int decodeWidth = Math.min(1080, Math.max(320, getWidth()));
        queue.postRunnable(() -> {
            // Skips work queued before a detach or account change.
            if (generation != currentGeneration) {
                return;
            }
            Bitmap bitmap = decodeImage(imageUrl, decodeWidth, sourceFile);
            AndroidUtilities.runOnUIThread(() -> {
                if (!attached || !isCurrentAccount() || generation != currentGeneration) {
                    // A bitmap that arrives too late is recycled here because no view will show
                    // it.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    return;
                }
                loading = false;
                if (bitmap == null) {
                    // 解码失败时显示失败提示。
                    fail();
                    return;
                }
                decoded = true;
                // The height follows the bitmap's aspect ratio, with 48dp as the minimum: a
                // 720px-wide view showing a 1000x500 bitmap becomes 360px tall.
                getLayoutParams().height = Math.max(AndroidUtilities.dp(48), Math.round(getWidth() * (float) bitmap.getHeight() / bitmap.getWidth()));
                image.setImageBitmap(bitmap);
                status.setVisibility(GONE);
                requestLayout();
            });
        });
    }

    /**
     * Two passes, one reading bounds and one decoding; any exception or OutOfMemoryError yields
     * null, which the caller shows as a failure.
     */
    private static Bitmap decodeImage(String imageUrl, int targetWidth, File cachedFile) {
        try {
            byte[] embeddedImage = null;
            if (imageUrl.startsWith(StringDecoder.decodeString("").intern()) && imageUrl.contains(StringDecoder.decodeString("").intern())) {
                // Everything after the first comma is read as Base64 image bytes.
                embeddedImage = Base64.decode(imageUrl.substring(imageUrl.indexOf(',') + 1), Base64.DEFAULT);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream bounds = stream(imageUrl, embeddedImage, cachedFile)) {
                // 只读取尺寸。
                BitmapFactory.decodeStream(bounds, null, options);
            }
            // Rejects unknown sizes and anything above 16,777,216 pixels, such as 4096x4096.
            if (options.outWidth <= 0 || options.outHeight <= 0 || (long) options.outWidth * options.outHeight > 16777216L) {
                return null;
            }
            options.inSampleSize = 1;
            // Halves while the image stays at least as wide as the target: an outWidth of 4000
            // with a target of 1080 stops at inSampleSize 2, giving a 2000px-wide bitmap.
            while (options.outWidth / (options.inSampleSize * 2) >= targetWidth) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream data = stream(imageUrl, embeddedImage, cachedFile)) {
                return BitmapFactory.decodeStream(data, null, options);
            }
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        }
    }

    /**
     * Called once per pass, so each pass reads a fresh stream; embedded bytes win over the cached
     * file, and only one scheme may fall through to the ContentResolver, otherwise the thrown
     * exception becomes null in decodeImage.
     */
    private static InputStream stream(String imageUrl, byte[] embeddedImage, File cachedFile) throws Exception {
        if (embeddedImage != null) {
            return new ByteArrayInputStream(embeddedImage);
        }
        if (cachedFile != null) {
            return new FileInputStream(cachedFile);
        }
        Uri uri = Uri.parse(imageUrl);
        if (!StringDecoder.decodeString("").intern().equals(uri.getScheme())) {
            throw new IllegalArgumentException();
        }
        return ApplicationLoader.applicationContext.getContentResolver().openInputStream(uri);
    }

    private boolean isCurrentAccount() {
        // A different login in the same account slot also counts as a switch.
        return UserConfig.selectedAccount == currentAccount && UserConfig.getInstance(currentAccount).getClientUserId() == currentUserId;
    }

    private void fail() {
        // failed stops load() until the status text is tapped.
        loading = false;
        failed = true;
        status.setText(StringDecoder.decodeString("").intern());
        status.setVisibility(VISIBLE);
    }
}
