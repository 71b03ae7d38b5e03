// Stand-in for the framework's avatar picker: opens the system picker for a photo, saves a big and a small copy as
// local photo sizes, hands them to the delegate, uploads the big one and hands over the uploaded file (or the failure).
package org.telegram.ui.Components;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ThreadLocalRandom;

public class ImageUpdater implements NotificationCenter.NotificationCenterDelegate {
    private static final int REQUEST_GALLERY = 14;

    public interface ImageUpdaterDelegate {
        void didUploadPhoto(TLRPC.InputFile photo, TLRPC.InputFile video, double videoStartTimestamp, String videoPath,
                            TLRPC.PhotoSize bigSize, TLRPC.PhotoSize smallSize, boolean isVideo, TLRPC.VideoSize emojiMarkup);

        void didUploadFailed();

        default void didStartUpload(boolean fromAvatarConstructor, boolean isVideo) {
        }

        default void onUploadProgressChanged(float progress) {
        }

        default boolean canFinishFragment() {
            return true;
        }
    }

    public BaseFragment parentFragment;
    private ImageUpdaterDelegate delegate;
    private boolean canSelectVideo;
    private boolean processing;
    private int uploadAccount;
    private String uploadingPath;
    private TLRPC.PhotoSize bigPhoto;
    private TLRPC.PhotoSize smallPhoto;
    private boolean paused;
    private Runnable pendingResult;

    /**
     * Type and supportEmojiMarkup are ignored, so there is no camera, crop or emoji avatar, all of
     * which the framework's updater offers.
     */
    public ImageUpdater(boolean allowVideo, int type, boolean supportEmojiMarkup) {
        canSelectVideo = allowVideo;
    }

    public void setCanSelectVideo(boolean value) {
        canSelectVideo = value;
    }

    public void setDelegate(ImageUpdaterDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isUploadingImage() {
        return processing || uploadingPath != null;
    }

    public void openGallery() {
        if (parentFragment == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        if (canSelectVideo) {
            // A video can be picked, but decode reads it with BitmapFactory, which gives no bitmap
            // for a video, so the delegate gets didUploadFailed rather than a video avatar as in
            // the framework's updater.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        }
        try {
            parentFragment.startActivityForResult(intent, REQUEST_GALLERY);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /** Offers to pick a new photo and, when there is one, to delete the current one. */
    public void openMenu(boolean hasAvatar, Runnable onDeleteAvatar, DialogInterface.OnDismissListener onDismiss, int type) {
        if (parentFragment == null || parentFragment.getParentActivity() == null) {
            return;
        }
        // The labels are fixed English text and there is no camera entry, unlike the framework's
        // menu.
        CharSequence[] items = hasAvatar ? new CharSequence[]{"Choose from gallery", "Delete photo"} : new CharSequence[]{"Choose from gallery"};
        AlertDialog dialog = new AlertDialog.Builder(parentFragment.getParentActivity())
                .setItems(items, (d, which) -> {
                    if (which == 0) {
                        openGallery();
                    } else if (onDeleteAvatar != null) {
                        onDeleteAvatar.run();
                    }
                })
                .create();
        parentFragment.showDialog(dialog, onDismiss);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_GALLERY || resultCode != Activity.RESULT_OK || data == null || data.getData() == null || processing) {
            return;
        }
        Uri uri = data.getData();
        int account = parentFragment != null ? parentFragment.getCurrentAccount() : uploadAccount;
        processing = true;
        Utilities.globalQueue.postRunnable(() -> {
            Bitmap bitmap = decode(ApplicationLoader.applicationContext, uri, 800);
            TLRPC.PhotoSize big = save(account, bitmap, 800);
            TLRPC.PhotoSize small = save(account, bitmap, 150);
            AndroidUtilities.runOnUIThread(() -> deliver(() -> {
                processing = false;
                if (delegate == null) {
                    return;
                }
                if (big == null || small == null) {
                    delegate.didUploadFailed();
                    return;
                }
                bigPhoto = big;
                smallPhoto = small;
                delegate.didUploadPhoto(null, null, 0, null, big, small, false, null);
                upload(account, FileLoader.getInstance(account).getPathToAttach(big, true).getAbsolutePath());
            }));
        });
    }

    /** The system picker needs no permission, so no request of this updater is waiting for an answer. */
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** While the screen is paused, results wait and reach the delegate when it resumes. */
    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        Runnable result = pendingResult;
        pendingResult = null;
        if (result != null) {
            result.run();
        }
    }

    public void clear() {
        stopListening();
        if (uploadingPath != null) {
            FileLoader.getInstance(uploadAccount).cancelFileUpload(uploadingPath, false);
            uploadingPath = null;
        }
        delegate = null;
        parentFragment = null;
        pendingResult = null;
    }

    private void deliver(Runnable result) {
        if (paused) {
            pendingResult = result;
        } else {
            result.run();
        }
    }

    private void upload(int account, String path) {
        uploadAccount = account;
        uploadingPath = path;
        // Only completion and failure are observed, so onUploadProgressChanged is never called,
        // whereas the framework's updater reports upload progress.
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.fileUploaded);
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.fileUploadFailed);
        delegate.didStartUpload(false, false);
        FileLoader.getInstance(account).uploadFile(path, false, true, ConnectionsManager.FileTypePhoto);
    }

    private void stopListening() {
        NotificationCenter.getInstance(uploadAccount).removeObserver(this, NotificationCenter.fileUploaded);
        NotificationCenter.getInstance(uploadAccount).removeObserver(this, NotificationCenter.fileUploadFailed);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (uploadingPath == null || args.length == 0 || !uploadingPath.equals(args[0])) {
            return;
        }
        stopListening();
        uploadingPath = null;
        Object file = args.length > 1 ? args[1] : null;
        deliver(() -> {
            if (delegate == null) {
                return;
            }
            if (id == NotificationCenter.fileUploaded && file instanceof TLRPC.InputFile) {
                delegate.didUploadPhoto((TLRPC.InputFile) file, null, 0, null, bigPhoto, smallPhoto, false, null);
            } else {
                delegate.didUploadFailed();
            }
        });
    }

    private static Bitmap decode(Context context, Uri uri, int maxSide) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(stream, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSide) {
                options.inSampleSize *= 2;
            }
            try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(stream, null, options);
            }
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    private static TLRPC.PhotoSize save(int account, Bitmap bitmap, int maxSide) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }
        float scale = Math.min(1f, maxSide / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
        size.w = scaled.getWidth();
        size.h = scaled.getHeight();
        size.location = new TLRPC.TL_fileLocationToBeDeprecated();
        size.location.volume_id = Integer.MIN_VALUE;
        size.location.local_id = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
        File file = FileLoader.getInstance(account).getPathToAttach(size, true);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 87, stream);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
        size.size = (int) file.length();
        return size;
    }
}
