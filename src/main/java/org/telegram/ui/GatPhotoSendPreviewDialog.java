/*
 * Shows a confirmation dialog before sending photos. It contains a preview box, a toggle for
 * sending the original, a hint, a title that depends on the photo count, and cancel and send
 * buttons. Only the send button calls the Callback, passing the toggle's state. The preview is
 * decoded on a background queue with power-of-two downsampling and set later on the UI thread, so
 * the dialog opens at once over an empty dark box.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.io.FileInputStream;
import java.io.InputStream;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

final class GatPhotoSendPreviewDialog {
    interface Callback {
        /**
         * Receives whether the original toggle was checked at the moment send was pressed.
         */
        void onSend(boolean sendOriginal);
    }

    private GatPhotoSendPreviewDialog() {
    }

    static void show(BaseFragment fragment, Context context, String imagePath, Uri imageUri, Callback callback) {
        // Uses a count of 1, so the single-photo hint and title are shown.
        show(fragment, context, imagePath, imageUri, 1, callback);
    }

    static void show(BaseFragment fragment, Context context, String imagePath, Uri imageUri, int photoCount, Callback callback) {
        // A missing fragment, context or callback makes the call do nothing. No dialog is shown
        // and the callback is never called.
        if (fragment == null || context == null || callback == null) {
            return;
        }
        // The count is clamped to at least 1, so a count of 0 or below shows the single-photo
        // texts.
        final int safePhotoCount = Math.max(1, photoCount);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(8), AndroidUtilities.dp(20), 0);

        ImageView preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        preview.setBackgroundColor(0xff111111);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(260));
        content.addView(preview, previewParams);

        CheckBox originalCheckBox = new CheckBox(context);
        // The same label is used for the visible text and for the content description read by
        // accessibility services.
        String checkboxLabel = StringDecoder.decodeString("").intern();
        originalCheckBox.setText(checkboxLabel);
        originalCheckBox.setTextSize(16);
        // When checked, the text is white over the filled blue background that
        // originalButtonBackground uses for that state. When unchecked, it is blue over the light
        // background.
        originalCheckBox.setTextColor(new ColorStateList(
            new int[][]{new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked}},
            new int[]{0xffffffff, 0xff164ea9}
        ));
        originalCheckBox.setButtonTintList(new ColorStateList(
            new int[][]{new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked}},
            new int[]{0xffffffff, 0xff168dff}
        ));
        originalCheckBox.setGravity(Gravity.CENTER_VERTICAL);
        originalCheckBox.setPadding(AndroidUtilities.dp(14), 0, AndroidUtilities.dp(14), 0);
        originalCheckBox.setBackground(originalButtonBackground());
        originalCheckBox.setContentDescription(checkboxLabel);
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48));
        checkParams.topMargin = AndroidUtilities.dp(10);
        content.addView(originalCheckBox, checkParams);

        TextView hint = new TextView(context);
        // For more than one photo, the hint is a decoded prefix, then the count, then a decoded
        // suffix. For example, a count of 3 puts the digit 3 between the two parts.
        String batchLabel = safePhotoCount > 1
            ? new StringBuilder(StringDecoder.decodeString("").intern()).append(safePhotoCount).append(StringDecoder.decodeString("").intern()).toString()
            : StringDecoder.decodeString("").intern();
        hint.setText(batchLabel);
        hint.setTextSize(13);
        hint.setTextColor(0xff777777);
        hint.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        content.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(34)));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = safePhotoCount > 1
            ? new StringBuilder(StringDecoder.decodeString("").intern()).append(safePhotoCount).append(StringDecoder.decodeString("").intern()).toString()
            : StringDecoder.decodeString("").intern();
        builder.setTitle(title);
        builder.setView(content);
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        // isChecked is read when the button is clicked, not when the dialog is built, so later
        // toggling counts.
        AlertDialog.OnButtonClickListener sendListener = (dialog, which) -> callback.onSend(originalCheckBox.isChecked());
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), sendListener);
        fragment.showDialog(builder.create());

        // Decode the preview off the UI thread and show it only if the dialog is still attached.
        Utilities.globalQueue.postRunnable(() -> {
            // This returns null on any failure, including when neither a path nor a usable Uri is
            // given.
            Bitmap bitmap = decodePreview(context, imagePath, imageUri);
            AndroidUtilities.runOnUIThread(() -> {
                // A null bitmap leaves the dark empty preview box in place.
                if (bitmap != null && preview.getParent() != null) {
                    preview.setImageBitmap(bitmap);
                }
            });
        });
    }

    /**
     * Decodes in two passes: the first reads only the image size, and the second decodes with a
     * power-of-two sample size. Any exception becomes null.
     */
    private static Bitmap decodePreview(Context context, String imagePath, Uri imageUri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Each pass opens a new stream because the first decode consumes it.
            // try-with-resources closes both streams.
            try (InputStream inputStream = open(context, imagePath, imageUri)) {
                BitmapFactory.decodeStream(inputStream, null, bounds);
            }
            int maxSize = 1200;
            int sample = 1;
            int max = Math.max(bounds.outWidth, bounds.outHeight);
            // The sample size doubles until the longer side fits within 1200. Example: 4000x3000
            // gives 1, then 2 (2000 is still too big), then 4, which decodes at about 1000x750. An
            // unreadable image reports a negative size, so the sample stays at 1 and the second
            // pass returns null.
            while (max / sample > maxSize) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = Math.max(1, sample);
            try (InputStream inputStream = open(context, imagePath, imageUri)) {
                return BitmapFactory.decodeStream(inputStream, null, opts);
            }
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * The file path wins whenever it is non-empty, and the Uri is used only otherwise. When
     * neither yields a stream it throws, and decodePreview turns that into null.
     */
    private static InputStream open(Context context, String imagePath, Uri imageUri) throws Exception {
        if (!TextUtils.isEmpty(imagePath)) {
            return new FileInputStream(imagePath);
        }
        if (imageUri != null) {
            InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
            if (inputStream != null) {
                return inputStream;
            }
        }
        throw new IllegalArgumentException(StringDecoder.decodeString("").intern());
    }

    private static StateListDrawable originalButtonBackground() {
        StateListDrawable drawable = new StateListDrawable();
        // The checked state is added first because a StateListDrawable uses the first state set
        // that matches. The empty set that follows matches every state.
        drawable.addState(new int[]{android.R.attr.state_checked}, rounded(0xff168dff, 12, 0xff168dff));
        drawable.addState(new int[]{}, rounded(0xfff3f7fc, 12, 0xffb8c8db));
        return drawable;
    }

    /**
     * Builds a filled shape with the given corner radius in dp and a 1 dp border in strokeColor.
     */
    private static GradientDrawable rounded(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(AndroidUtilities.dp(radiusDp));
        drawable.setStroke(AndroidUtilities.dp(1), strokeColor);
        return drawable;
    }
}
