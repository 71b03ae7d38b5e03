package org.telegram.ui;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;

public class GatBuyCoinActivity extends BaseFragment {

    private static final String[] SELL_COIN_INSTRUCTIONS;

    private float scaleFactor;
    private boolean qaPreview;
    private String selectedPayMethod;
    private String selectedSellPayMethod;
    private boolean userSelectedBuyPayMethod;
    private boolean userSelectedSellPayMethod;

    private int mode;
    private boolean sellSplit;
    private boolean userSelectedSellSplit;
    private BackupImageView paymentQrView;
    private Bitmap paymentQrBitmap;
    private Runnable proofNoticeDismiss;

    private void saveCurrentQrCode(Context context) {
        String noneString = StringDecoder.decodeString("").intern();
        Bitmap image = qaPreview ? BitmapFactory.decodeResource(context.getResources(), currentQrCodeDrawable()) : paymentQrBitmap;
        if (image == null && !qaPreview && paymentQrView != null) {
            image = paymentQrView.getImageReceiver().getBitmap();
        }
        if (image == null) {
            showUserMessage(context, StringDecoder.decodeString("").intern());
            return;
        }
        String fileName = String.format(Locale.US, StringDecoder.decodeString("").intern(), selectedPayMethod, System.currentTimeMillis());
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            String successText = StringDecoder.decodeString("").intern();
            String failureText = StringDecoder.decodeString("").intern();
            String imageMime = StringDecoder.decodeString("").intern();
            if (sdkInt >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(StringDecoder.decodeString("").intern(), fileName);
                values.put(StringDecoder.decodeString("").intern(), imageMime);
                values.put(StringDecoder.decodeString("").intern(),
                        Environment.DIRECTORY_PICTURES + StringDecoder.decodeString("").intern());
                // Hide the entry until the image has been written
                values.put(noneString, 1);

                ContentResolver resolver = context.getContentResolver();
                Uri itemUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (itemUri == null) {
                    throw new IllegalStateException(StringDecoder.decodeString("").intern());
                }
                try (OutputStream output = resolver.openOutputStream(itemUri)) {
                    if (output == null || !image.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                        throw new IllegalStateException(failureText);
                    }
                }
                values.clear();
                values.put(noneString, 0);
                resolver.update(itemUri, values, null, null);
            } else {
                File picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        StringDecoder.decodeString("").intern());
                if (!picturesDir.exists() && !picturesDir.mkdirs()) {
                    throw new IllegalStateException(StringDecoder.decodeString("").intern());
                }
                File output = new File(picturesDir, fileName);
                try (OutputStream stream = new FileOutputStream(output)) {
                    if (!image.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        throw new IllegalStateException(failureText);
                    }
                }
                MediaScannerConnection.scanFile(context, new String[] { output.getAbsolutePath() }, new String[] { imageMime }, null);
            }
            showUserMessage(context, successText);
        } catch (Exception ignored) {
            showUserMessage(context, StringDecoder.decodeString("").intern());
        }
    }

    private void scheduleOrderRead() {
        if (fragmentView != null) {
            fragmentView.postOnAnimation(this::acknowledgeVisibleOrder);
        }
    }

    private void selectBuyPayMethod(Context context, String nextMethod) {
        persistBuyAmountInput();
        String normalizedMethod = normalizePayMethod(nextMethod, selectedPayMethod);
        if (normalizedMethod.equals(selectedPayMethod)) {
            return;
        }
        selectedPayMethod = normalizedMethod;
        userSelectedBuyPayMethod = true;
        rebuild(context);
        if (!qaPreview) {
            loadBuyCoinMarket(context);
        }
    }

    private void selectSellPayMethod(Context context, String nextMethod) {
        persistSellAmountInput();
        String normalizedMethod = normalizePayMethod(nextMethod, selectedSellPayMethod);
        if (userSelectedSellPayMethod && normalizedMethod.equals(selectedSellPayMethod)) {
            return;
        }
        selectedSellPayMethod = normalizedMethod;
        userSelectedSellPayMethod = true;
        rebuild(context);
        if (!qaPreview) {
            loadSellCoinConfig(context);
        }
    }

    private void selectSellSplit(Context context, boolean nextSplit) {
        persistSellAmountInput();
        if (userSelectedSellSplit && sellSplit == nextSplit) {
            return;
        }
        sellSplit = nextSplit;
        userSelectedSellSplit = true;
        rebuild(context);
    }
    private void showPaymentProofNotice() {
        if (getParentActivity() == null) {
            return;
        }
        AndroidUtilities.cancelRunOnUIThread(proofNoticeDismiss);
        AlertDialog dialog = new AlertDialog.Builder(getParentActivity())
                .setTitle(StringDecoder.decodeString("").intern())
                .setMessage(StringDecoder.decodeString("").intern())
                .setPositiveButton(StringDecoder.decodeString("").intern(), null)
                .create();
        Runnable dismissRunnable = proofNoticeDismiss = () -> { if (dialog.isShowing()) dialog.dismiss(); };
        showDialog(dialog, dismissedDialog -> AndroidUtilities.cancelRunOnUIThread(dismissRunnable));
        AndroidUtilities.runOnUIThread(proofNoticeDismiss, 5000);
    }

    private void submitCoinIntent(Context context, boolean sellMode, JSONObject body) {
        showModal(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
    }

    static String sellCoinHelpText() {
        return TextUtils.join(StringDecoder.decodeString("").intern(), SELL_COIN_INSTRUCTIONS);
    }

    private void sellDetailButton(FrameLayout root, Context context, String label, float xSource, float ySource, boolean primary, boolean enabled, View.OnClickListener action) {
        sellDetailButton(root, context, label, xSource, ySource, primary ? 286 : 188, 99, primary ? R.drawable.im_sell_detail_button_blue : R.drawable.im_sell_detail_button_white, primary, enabled, action);
    }

    private void sellDetailButton(FrameLayout root, Context context, String label, float xSource, float ySource, int widthSource, int heightSource, int drawable, boolean primary, boolean enabled, View.OnClickListener action) {
        FrameLayout button = new FrameLayout(context);
        boolean usePaidAsset = (drawable == R.drawable.im_sell_detail_paid_button);
        if (usePaidAsset) {
            addSourceImage(root, context, drawable, xSource, ySource, widthSource, heightSource, ImageView.ScaleType.FIT_XY).setAlpha(enabled ? 1 : .45f);
        } else {
            button.setBackgroundResource(drawable);
        }
        button.setAlpha(enabled ? 1 : .45f);
        button.setContentDescription(label + (enabled ? "" : StringDecoder.decodeString("").intern()));
        button.setOnClickListener(action);
        addSourceRect(root, button, usePaidAsset ? xSource + 2 : xSource, usePaidAsset ? ySource + 3 : ySource, usePaidAsset ? 271 : widthSource, usePaidAsset ? 81 : heightSource);
        TextView labelView = sellDetailText(button, context, label, 8, 8, widthSource - 25, heightSource - 25, 16, primary ? Color.WHITE : 0xff001dba, true, Gravity.CENTER);
        if (usePaidAsset) {
            labelView.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decodeString("").intern()));
            labelView.setLetterSpacing(0.2f);
            FrameLayout.LayoutParams labelParams = (FrameLayout.LayoutParams) labelView.getLayoutParams();
            labelParams.leftMargin = 0;
            labelParams.topMargin = 0;
            labelParams.width = AndroidUtilities.dp(sourceSize(271));
            labelParams.height = AndroidUtilities.dp(sourceSize(81));
        }
    }

    private TextView sellDetailText(FrameLayout root, Context context, String value, float xSource, float ySource, float widthSource, float heightSource, float sizeSource, int color, boolean bold, int gravity) {
        TextView view = text(context, value == null ? "" : value, sizeSource, color, bold);
        view.setGravity(gravity | Gravity.CENTER_VERTICAL);
        view.setSingleLine(true);
        view.setIncludeFontPadding(false);
        float measured = view.getPaint().measureText(view.getText().toString());
        float availableText = AndroidUtilities.dp(sourceSize(widthSource));
        if (measured > availableText) {
            view.setTextScaleX(availableText / measured);
        }
        addSourceRect(root, view, xSource, ySource, widthSource, heightSource);
        return view;
    }

    private TextView sellPaidText(FrameLayout root, Context context, String value, float xSource, float ySource, float widthSource, float heightSource, float sizeSource, int color, boolean bold, int gravity) {
        TextView view = sellDetailText(root, context, value, xSource, ySource, widthSource, heightSource, sizeSource, color, bold, gravity);
        view.setTypeface(AndroidUtilities.getTypeface(bold ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()));
        view.setLetterSpacing(.2f);
        view.setTextScaleX(1f);
        float measured = view.getPaint().measureText(view.getText().toString());
        float availableText = AndroidUtilities.dp(sourceSize(widthSource));
        if (measured > availableText) {
            view.setTextScaleX(availableText / measured);
        }
        return view;
    }

    private float sf(float value) {
        return value * scaleFactor;
    }

    // Source sizes are given at 3x
    private int sourceSize(float value) {
        return s(value / 3f);
    }

    private boolean shouldHideForUnmatchedSellOrder(int drawable) {
        return drawable == R.drawable.im_sell_coin_s2_010 || drawable == R.drawable.im_sell_coin_s2_011
                || drawable == R.drawable.im_sell_coin_s2_013 || drawable == R.drawable.im_sell_coin_s2_014
                || drawable == R.drawable.im_sell_coin_s2_015 || drawable == R.drawable.im_sell_coin_s2_016
                || drawable == R.drawable.im_sell_coin_s2_018 || drawable == R.drawable.im_sell_coin_s2_019;
    }

    private void showModal(String title, String content) {
        showModal(title, content, null);
    }

    private void showModal(String title, String content, Runnable onConfirm) {
        if (GatRealNameGate.showAuthenticationRequired(this, content)) {
            return;
        }
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), (dialog, which) -> {
            if (onConfirm != null) {
                onConfirm.run();
            }
        });
        showDialog(builder.create());
    }

    private void showUserMessage(Context context, String content) {
        Context target = context != null ? context : getParentActivity();
        if (target != null) {
            Toast.makeText(target, content, Toast.LENGTH_SHORT).show();
        } else {
            showModal(StringDecoder.decodeString("").intern(), content);
        }
    }

    private void switchBuyMode(Context context, int nextMode) {
        persistBuyAmountInput();
        if (mode == nextMode) {
            return;
        }
        mode = nextMode;
        rebuild(context);
    }

    private TextView text(Context context, String value, float sizeSource, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sizeSource));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        } else {
            textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
        return textView;
    }

    private void updateScaleFactor() {
        int screenWidth = AndroidUtilities.displaySize.x;
        if (screenWidth <= 0) {
            screenWidth = AndroidUtilities.dp(375);
        }
        scaleFactor = (float) screenWidth / AndroidUtilities.dp(375);
    }

}
