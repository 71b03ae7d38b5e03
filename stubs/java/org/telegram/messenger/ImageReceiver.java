// Stand-in for the framework's image holder: the bitmap, its fit mode, the account it loads for and a delegate told of changes.
package org.telegram.messenger;

import android.graphics.Bitmap;

public class ImageReceiver {
    public interface ImageReceiverDelegate {
        void didSetImage(ImageReceiver imageReceiver, boolean set, boolean thumb, boolean memCache);
    }

    private Bitmap bitmap;
    private boolean aspectFit;
    private ImageReceiverDelegate delegate;
    private int currentAccount;
    private boolean allowStartAnimation = true;

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    /** Whether an animated image may start playing; the images here are still bitmaps. */
    public void setAllowStartAnimation(boolean value) {
        allowStartAnimation = value;
    }

    public void clearImage() {
        setImageBitmap(null);
    }

    public void setAspectFit(boolean value) {
        aspectFit = value;
    }

    public boolean isAspectFit() {
        return aspectFit;
    }

    public void setDelegate(ImageReceiverDelegate delegate) {
        this.delegate = delegate;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getBitmapWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    public int getBitmapHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    public void setImageBitmap(Bitmap value) {
        bitmap = value;
        if (delegate != null) {
            delegate.didSetImage(this, value != null, false, false);
        }
    }
}
