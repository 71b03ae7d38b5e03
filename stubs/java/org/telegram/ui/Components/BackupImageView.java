// Stand-in for the framework's image view with a loader: decodes a local file (or the cached copy of a URL) off the
// main thread and shows it, with the thumb drawable until then.
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.Utilities;

import java.io.File;

public class BackupImageView extends ImageView {
    private final ImageReceiver imageReceiver = new ImageReceiver();
    private String currentPath;

    public BackupImageView(Context context) {
        super(context);
    }

    public ImageReceiver getImageReceiver() {
        return imageReceiver;
    }

    public void setImage(String path, String filter, Drawable thumb) {
        currentPath = path;
        setScaleType(imageReceiver.isAspectFit() ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
        setImageDrawable(thumb);
        if (path == null) {
            return;
        }
        Utilities.globalQueue.postRunnable(() -> {
            File file = path.startsWith("http") ? ImageLoader.getHttpFilePath(path, "jpg") : new File(path);
            Bitmap bitmap = ImageLoader.loadBitmap(file.getAbsolutePath(), null, 1080, 1920, true);
            AndroidUtilities.runOnUIThread(() -> {
                if (!path.equals(currentPath)) {
                    return;
                }
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                }
                imageReceiver.setImageBitmap(bitmap);
            });
        });
    }
}
