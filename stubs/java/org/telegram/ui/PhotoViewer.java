// Stand-in for the framework's photo viewer: shows a message's photo, or a picked photo or video with a send button (and a
// square crop when the provider allows editing), full screen over the parent fragment's activity.
package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PhotoViewer {
    public interface PhotoViewerProvider {
        boolean allowCaption();

        boolean allowSendingSubmenu();

        boolean canEdit(int index);

        void sendButtonPressed(int index, VideoEditedInfo videoEditedInfo, boolean notify, int scheduleDate, int scheduleRepeatPeriod,
                               boolean forceDocument);
    }

    public static class EmptyPhotoViewerProvider implements PhotoViewerProvider {
        @Override
        public boolean allowCaption() {
            return true;
        }

        @Override
        public boolean allowSendingSubmenu() {
            return true;
        }

        @Override
        public boolean canEdit(int index) {
            return false;
        }

        @Override
        public void sendButtonPressed(int index, VideoEditedInfo videoEditedInfo, boolean notify, int scheduleDate,
                                      int scheduleRepeatPeriod, boolean forceDocument) {
        }
    }

    private static PhotoViewer instance;
    private BaseFragment parentFragment;
    private Dialog dialog;

    public static PhotoViewer getInstance() {
        if (instance == null) {
            instance = new PhotoViewer();
        }
        return instance;
    }

    public void setParentActivity(BaseFragment fragment) {
        setParentActivity(fragment, null);
    }

    public void setParentActivity(BaseFragment fragment, Theme.ResourcesProvider resourcesProvider) {
        parentFragment = fragment;
    }

    // shows the message's photo from its local file; false when there is nothing local to show
    public boolean openPhoto(MessageObject messageObject, long dialogId, long mergeDialogId, long topicId,
                             PhotoViewerProvider provider, boolean fullScreen) {
        // Only the message's local attach path is read, and the dialog, topic, provider and
        // full-screen arguments are ignored; Telegram's viewer can also load the photo from the
        // network and page through the chat's media.
        String path = messageObject != null && messageObject.messageOwner != null ? messageObject.messageOwner.attachPath : null;
        Bitmap bitmap = TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return false;
        }
        return show(bitmap, null) != null;
    }

    // shows the picked entry; send hands it (and, for a video, its whole length as the edit) to the provider
    public boolean openPhotoForSelect(ArrayList<Object> photos, int index, int type, boolean documentsPicker,
                                      PhotoViewerProvider provider, ChatActivity chatActivity) {
        if (photos == null || index < 0 || index >= photos.size() || !(photos.get(index) instanceof MediaController.PhotoEntry)) {
            return false;
        }
        MediaController.PhotoEntry entry = (MediaController.PhotoEntry) photos.get(index);
        Bitmap bitmap = entry.isVideo ? null : BitmapFactory.decodeFile(entry.path);
        LinearLayout buttons = new LinearLayout(parentActivity());
        buttons.setGravity(Gravity.END);
        ImageView image = show(bitmap, buttons);
        if (image == null) {
            return false;
        }
        if (!entry.isVideo && bitmap != null && provider.canEdit(index)) {
            // A fixed centre-square cut stands in for Telegram's crop editor, where the user
            // chooses the area.
            addButton(buttons, "Crop", () -> {
                Bitmap cropped = cropSquare(BitmapFactory.decodeFile(entry.path), entry);
                if (cropped != null) {
                    image.setImageBitmap(cropped);
                }
            }, null);
        }
        // A long press on Send sends without sound, where Telegram's viewer opens its menu of send
        // options.
        Runnable silent = provider.allowSendingSubmenu() ? () -> send(provider, index, entry, false) : null;
        addButton(buttons, "Send", () -> send(provider, index, entry, true), silent);
        return true;
    }

    private Activity parentActivity() {
        return parentFragment != null ? parentFragment.getParentActivity() : null;
    }

    private ImageView show(Bitmap bitmap, LinearLayout buttons) {
        Activity activity = parentActivity();
        if (activity == null) {
            return null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(bitmap);
        root.addView(image, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        root.setOnClickListener(v -> dialog.dismiss());
        if (buttons != null) {
            root.addView(buttons, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 56, Gravity.BOTTOM));
        }
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        dialog.show();
        return image;
    }

    private void addButton(LinearLayout buttons, String text, Runnable onClick, Runnable onLongClick) {
        TextView button = new TextView(buttons.getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        button.setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);
        button.setOnClickListener(v -> onClick.run());
        if (onLongClick != null) {
            button.setOnLongClickListener(v -> {
                onLongClick.run();
                return true;
            });
        }
        buttons.addView(button, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));
    }

    private void send(PhotoViewerProvider provider, int index, MediaController.PhotoEntry entry, boolean notify) {
        dialog.dismiss();
        // No caption is ever passed, even when the provider's allowCaption says yes, unlike
        // Telegram's viewer, which offers a caption field.
        provider.sendButtonPressed(index, entry.isVideo ? wholeVideo(entry.path) : null, notify, 0, 0, false);
    }

    private Bitmap cropSquare(Bitmap source, MediaController.PhotoEntry entry) {
        if (source == null) {
            return null;
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        try {
            File file = File.createTempFile("crop", ".png", parentActivity().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            entry.imagePath = file.getAbsolutePath();
            return cropped;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    // the edit of an uncut video: its whole length in microseconds and its own size
    private static VideoEditedInfo wholeVideo(String path) {
        VideoEditedInfo info = new VideoEditedInfo();
        info.originalPath = path;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            info.originalDuration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
            info.resultWidth = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.resultHeight = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception e) {
            FileLog.e(e);
        }
        try {
            retriever.release();
        } catch (Exception ignore) {
        }
        info.startTime = 0;
        info.endTime = info.originalDuration;
        return info;
    }

    private static long parse(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
