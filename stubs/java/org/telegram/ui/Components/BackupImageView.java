// Stand-in for the framework's image view with a loader: decodes a local file, the cached copy of a URL or the stored
// file of an image location off the main thread and shows it, with the thumb drawable until then; corners can be
// rounded.
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLObject;

import java.io.File;

public class BackupImageView extends ImageView {
    private final ImageReceiver imageReceiver = new ImageReceiver();
    private final Path clipPath = new Path();
    private final RectF clipRect = new RectF();
    private Object currentRequest;
    private int roundRadius;

    public BackupImageView(Context context) {
        super(context);
    }

    public ImageReceiver getImageReceiver() {
        return imageReceiver;
    }

    public void setRoundRadius(int radius) {
        roundRadius = radius;
        invalidate();
    }

    public void setAspectFit(boolean value) {
        imageReceiver.setAspectFit(value);
        setScaleType(value ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
    }

    public void setImage(String path, String filter, Drawable thumb) {
        // A URL is shown only if ImageLoader already holds a cached copy, and the filter is
        // ignored, whereas the framework's view downloads the link and applies the filter.
        load(thumb, path == null ? null : () -> path.startsWith("http") ? ImageLoader.getHttpFilePath(path, "jpg") : new File(path));
    }

    public void setImage(ImageLocation location, String filter, Drawable thumb, Object parentObject) {
        setImage(location, filter, null, null, thumb, null, 0, 0, parentObject);
    }

    /** Shows the image's stored file, or the thumb location's while the image's is not there. */
    public void setImage(ImageLocation location, String filter, ImageLocation thumbLocation, String thumbFilter, Drawable thumb,
                         String ext, long size, int cacheType, Object parentObject) {
        // Filter, ext, size and cacheType are ignored and nothing is fetched, so only a file
        // already stored on the device is shown, unlike the framework's view, whose image receiver
        // loads the location from the network.
        int account = imageReceiver.getCurrentAccount();
        load(thumb, location == null && thumbLocation == null ? null : () -> {
            File file = fileOf(account, location);
            return file != null && file.exists() ? file : fileOf(account, thumbLocation);
        });
    }

    /** The avatar drawable, replaced by the user's or chat's small photo once it is on this device. */
    public void setForUserOrChat(TLObject object, Drawable avatarDrawable) {
        setImage(ImageLocation.getForUserOrChat(object, ImageLocation.TYPE_SMALL), null, avatarDrawable, object);
    }

    private static File fileOf(int account, ImageLocation location) {
        if (location == null) {
            return null;
        }
        TLObject attach = location.document != null ? location.document : location.photoSize != null ? location.photoSize : location.location;
        return FileLoader.getInstance(account).getPathToAttach(attach, true);
    }

    private interface FileSource {
        File get();
    }

    private void load(Drawable thumb, FileSource source) {
        Object request = new Object();
        currentRequest = request;
        setScaleType(imageReceiver.isAspectFit() ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
        setImageDrawable(thumb);
        if (source == null) {
            return;
        }
        Utilities.globalQueue.postRunnable(() -> {
            File file = source.get();
            Bitmap bitmap = file == null ? null : ImageLoader.loadBitmap(file.getAbsolutePath(), null, 1080, 1920, true);
            AndroidUtilities.runOnUIThread(() -> {
                if (request != currentRequest) {
                    return;
                }
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                }
                imageReceiver.setImageBitmap(bitmap);
            });
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (roundRadius <= 0) {
            super.onDraw(canvas);
            return;
        }
        clipRect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(clipRect, roundRadius, roundRadius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
