/*
 * Lets a user bind a payment account of one of four types (Alipay, WeChat, bank card, USDT) and
 * confirm it with a six-digit payment password. The screen is drawn over fixed artwork scaled from
 * a 375 dp design width. Each change of state rebuilds every view through renderPage, which picks
 * the artwork by visualState and then draws either the password step, a summary of the bound
 * account, or the entry form. Typed values live in the pending fields so they survive these
 * rebuilds and an image-picker round trip. Server calls go through GatProtocolRepository: loading
 * the approved real name and the stored accounts, uploading a QR image, fetching a QR image for
 * preview, and submitting the binding. QR uploads run image preparation on a background queue and
 * drop results from outdated picks by checking a generation counter.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Fragment that runs the whole binding flow in a single scroll view. Views are rebuilt rather than
 * updated, so all live state sits in fields and the EditText references are valid only until the
 * next renderPage call.
 */
public class GatBindingAccountActivity extends BaseFragment {
    /**
     * Modes for the preview constructor. They pick which page that constructor opens on; they are
     * not the same numbers as the TYPE_ constants.
     */
    public static final int MODE_VERIFY_PASSWORD = 0;
    public static final int MODE_ALIPAY = 1;
    public static final int MODE_WECHAT = 2;
    public static final int MODE_BANK = 3;
    public static final int MODE_USDT = 4;

    /**
     * Account types. Each value is also the index of its tab in TAB_HIT_RECTS, so the tab order is
     * Alipay, WeChat, bank card, USDT. visualState maps them to artwork sets 1, 2, 3 and 4.
     */
    private static final int TYPE_ALIPAY = 0;
    private static final int TYPE_WECHAT = 1;
    private static final int TYPE_BANK = 2;
    private static final int TYPE_USDT = 3;

    /**
     * Width in dp that every layout number in this class was designed for; updateScaleFactor
     * divides the real screen width by it.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Request code that onActivityResultFragment matches to recognise the QR image picker result.
     */
    private static final int REQUEST_PICK_QR_IMAGE = 61061;
    /**
     * Tap areas over the tab artwork, one row per account type in TYPE_ order, each as {left, top,
     * width, height} in design dp; addTabHotspots passes them to addView in that order.
     */
    private static final float[][] TAB_HIT_RECTS = {
            {18f, 140.667f, 75.667f, 28.667f},
            {112f, 141f, 62f, 28.667f},
            {192f, 141f, 79.667f, 28.667f},
            {290f, 141f, 67.333f, 28f}
    };

    /**
     * Carries every server request made here; all callbacks are handled as they arrive, with no
     * queueing of their own.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Absolute-layout container inside the scroll view; renderPage clears it and adds every view
     * again, and it is null until createView runs.
     */
    private FrameLayout content;
    private EditText realNameInput;
    private EditText accountInput;
    private EditText nicknameInput;
    private EditText bankNameInput;
    private EditText payPasswordInput;
    /**
     * One cell per password digit; the length of 6 must match the LengthFilter and the length
     * checks in renderVerifyControls.
     */
    private TextView[] payPasswordCells = new TextView[6];
    private FrameLayout primaryButton;
    private TextView primaryButtonText;
    /**
     * Stored accounts keyed by type name, as produced by rememberAccount. It is null until the
     * account list loads, which makes the screen treat every type as unbound.
     */
    private JSONObject accountsByType;
    /**
     * Selected account type; it chooses the artwork, the inputs, the type name sent to the server
     * and the entry looked up in accountsByType.
     */
    private int currentType = TYPE_ALIPAY;
    /**
     * Screen width in dp divided by DESIGN_WIDTH_DP; scaleDesign and scaleFont multiply by it.
     */
    private float scaleFactor = 1f;
    /**
     * True while the password step is shown. While it is set, currentAccountObject returns null,
     * so nothing reads stored account data.
     */
    private boolean verifying;
    /**
     * True while a binding request is in flight; it disables the tabs, the picker and the confirm
     * button.
     */
    private boolean submitting;
    /**
     * True from the moment a picked image is accepted until the upload succeeds or fails.
     */
    private boolean uploadingQr;
    /**
     * Set only by the preview constructor in MODE_VERIFY_PASSWORD; it stops the automatic submit
     * when the sixth digit is typed.
     */
    private boolean qaVerifyOnly;
    /**
     * Set by the mode constructor; when true, createView loads nothing from the server.
     */
    private boolean qaPreview;
    /**
     * Form values saved before a rebuild or a submit. restorePendingValues writes the non-empty
     * ones back into the new inputs, and buildPayload reads them when sending.
     */
    private String pendingRealName = "";
    private String pendingAccount = "";
    private String pendingNickname = "";
    private String pendingBankName = "";
    /**
     * USDT address. It is entered through showTrcAddressEditor or preloaded from the stored
     * account, and it is never shown in an on-screen input.
     */
    private String pendingTrcAddress = "";
    /**
     * URL of the uploaded QR image; it is set only after the server echo checks pass, and non-bank
     * types cannot pass validation without it.
     */
    private String pendingQrUrl = "";
    /**
     * Local content URI of the picked image, shown as a thumbnail while and after uploading.
     */
    private String pendingQrPreviewUri = "";
    /**
     * Thumbnail URI from before the current upload; finishQrUploadFailure puts it back so a failed
     * upload does not leave the new image showing.
     */
    private String qrPreviewBeforeUpload = "";
    /**
     * Type that was selected when the picker opened, or -1 when no pick is pending; a result is
     * used only if it still matches currentType.
     */
    private int qrPickerType = -1;
    /**
     * Real name approved by the server. The real-name input always shows this value and cannot be
     * edited, and it is what buildPayload sends.
     */
    private String approvedRealName = "";
    /**
     * Increased once per accepted pick. Every asynchronous step of an upload compares its own copy
     * with this field and stops when they differ, so only the latest pick can change state.
     */
    private int qrUploadGeneration;
    /**
     * Type whose bound account the user chose to change. While it equals currentType the form is
     * shown instead of the bound summary; -1 means no such edit.
     */
    private int editingAccountType = -1;

    /**
     * Normal entry point: starts on the Alipay tab and loads data from the server in createView.
     */
    public GatBindingAccountActivity() {
    }

    /**
     * Preview entry point: opens the given page with no server loading. Any unknown mode falls
     * back to Alipay.
     */
    public GatBindingAccountActivity(int mode) {
        qaPreview = true;
        if (mode == MODE_VERIFY_PASSWORD) {
            currentType = TYPE_ALIPAY;
            verifying = true;
            qaVerifyOnly = true;
        } else if (mode == MODE_ALIPAY) {
            currentType = TYPE_ALIPAY;
        } else if (mode == MODE_BANK) {
            currentType = TYPE_BANK;
        } else if (mode == MODE_USDT) {
            currentType = TYPE_USDT;
        } else if (mode == MODE_WECHAT) {
            currentType = TYPE_WECHAT;
        } else {
            currentType = TYPE_ALIPAY;
        }
    }

    @Override
    public boolean canBeginSlide() {
        return true;
    }

    /**
     * Builds the root, the scroll view and the content frame once; everything inside content comes
     * from renderPage.
     */
    @Override
    public View createView(Context context) {
        // The screen draws its own header artwork and back hotspot, so the standard action bar is
        // not added to the container.
        actionBar.setAddToContainer(false);
        // The scale factor must be set before any scaleDesign call, including the content height
        // just below.
        updateScaleFactor();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        content = new FrameLayout(context);
        // Content height is the 812 dp design height scaled, so the scroll view scrolls only when
        // the scaled design is taller than the screen.
        scrollView.addView(content, LayoutHelper.createScroll(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(scaleDesign(812f)), Gravity.TOP));

        // The first render happens before any data arrives; both loaders redraw or refill the
        // inputs when their replies come in.
        renderPage(context);
        if (!qaPreview) {
            loadApprovedRealName(context);
            loadPaymentAccounts(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
    }

    /**
     * Handles the QR image picker result, then starts preparing and uploading the chosen image.
     */
    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_QR_IMAGE) {
            return;
        }
        // The pending pick is cleared before any check, so a cancelled or rejected result cannot
        // be reused by a later one.
        int selectedType = qrPickerType;
        qrPickerType = -1;
        // The result is dropped if the user switched tabs after opening the picker, or if an
        // upload, a submit or the password step is active.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                || selectedType != currentType || uploadingQr || submitting || verifying) {
            return;
        }
        Uri uri = data.getData();
        Context context = getParentActivity();
        if (context != null) {
            try {
                // Only the read and write grant bits of the result are kept; a persistable read
                // grant is taken when the result carries read access, and a failure here does not
                // stop the upload.
                int flags = data.getFlags() &
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                    context.getContentResolver().takePersistableUriPermission(
                            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (Exception ignored) {
            }
        }
        // The current thumbnail is kept so that finishQrUploadFailure can restore it.
        qrPreviewBeforeUpload = pendingQrPreviewUri;
        pendingQrPreviewUri = uri.toString();
        uploadingQr = true;
        // The new generation is captured before the asynchronous work starts, so callbacks from
        // earlier picks see a mismatch and return.
        final int generation = ++qrUploadGeneration;
        // This redraw shows the new thumbnail and the uploading labels, and disables the buttons
        // while the upload runs.
        if (content != null) {
            renderPage(content.getContext());
        }
        // typeName() is read now, so the upload stays tied to the tab that was current when the
        // image was picked.
        prepareAndUploadQr(uri, typeName(), generation);
    }

    /**
     * Prepares the image off the main thread, then sends it to the server and accepts the returned
     * URL only if the server echoes the upload back.
     */
    private void prepareAndUploadQr(Uri uri, final String type, final int generation) {
        final Activity activity = getParentActivity();
        // With no activity there is no content resolver; the failure path restores the previous
        // thumbnail and clears the uploading flag.
        if (activity == null) {
            finishQrUploadFailure(generation, StringDecoder._se_v1("").intern());
            return;
        }
        // Decoding and compressing bitmaps is slow, so it runs on the global background queue; any
        // exception counts as a failed preparation.
        Utilities.globalQueue.postRunnable(() -> {
            QrUpload prepared = null;
            try {
                prepared = prepareQrUpload(activity, uri);
            } catch (Exception ignored) {
            }
            final QrUpload ready = prepared;
            // State is changed back on the UI thread, since renderPage and the dialogs touch
            // views.
            AndroidUtilities.runOnUIThread(() -> {
                // a newer pick replaced this upload
                if (generation != qrUploadGeneration) {
                    return;
                }
                if (ready == null) {
                    finishQrUploadFailure(generation, StringDecoder._se_v1("").intern());
                    return;
                }
                // The request carries the type, MIME type, Base64 image bytes without line breaks,
                // and the SHA-256 hex of those bytes.
                JSONObject body = new JSONObject();
                try {
                    body.put(StringDecoder._se_v1("").intern(), type);
                    body.put(StringDecoder._se_v1("").intern(), ready.mimeType);
                    body.put(StringDecoder._se_v1("").intern(), Base64.encodeToString(ready.data, Base64.NO_WRAP));
                    body.put(StringDecoder._se_v1("").intern(), ready.contentHash);
                } catch (Exception ignored) {
                    finishQrUploadFailure(generation, StringDecoder._se_v1("").intern());
                    return;
                }
                protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), body,
                        (boolean ok, String message, JSONObject raw) -> {
                            if (generation != qrUploadGeneration) {
                                return;
                            }
                            // The user id is read when the reply arrives, and it must equal the
                            // user id field in the reply.
                            long currentUserId = UserConfig.getInstance(currentAccount).getClientUserId();
                            // A null reply gives an empty URL, which then fails the prefix check.
                            String qrUrl = raw == null ? "" : raw.optString(StringDecoder._se_v1("").intern());
                            // the server must echo exactly what was uploaded
                            if (ok && raw != null
                                    && raw.optLong(StringDecoder._se_v1("").intern()) == currentUserId
                                    && type.equals(raw.optString(StringDecoder._se_v1("").intern()))
                                    && ready.mimeType.equals(raw.optString(StringDecoder._se_v1("").intern()))
                                    && ready.contentHash.equalsIgnoreCase(raw.optString(StringDecoder._se_v1("").intern()))
                                    && raw.optLong(StringDecoder._se_v1("").intern()) == ready.data.length
                                    && raw.optLong(StringDecoder._se_v1("").intern()) > 0L
                                    && qrUrl.startsWith(StringDecoder._se_v1("").intern())) {
                                // On success the new URL replaces pendingQrUrl and the saved
                                // thumbnail is dropped, so the picked image stays as the preview.
                                uploadingQr = false;
                                pendingQrUrl = qrUrl;
                                qrPreviewBeforeUpload = "";
                                if (content != null) {
                                    renderPage(content.getContext());
                                }
                                showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                            } else {
                                // Any failed check, including a success reply that does not match,
                                // ends in the same failure path, with the server message when one
                                // is given.
                                finishQrUploadFailure(generation,
                                        TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : message);
                            }
                        });
            });
        });
    }

    /**
     * Ends an upload that failed: restores the earlier thumbnail, re-enables the controls and
     * shows the message. Calls from an outdated generation do nothing.
     */
    private void finishQrUploadFailure(int generation, String message) {
        if (generation != qrUploadGeneration) {
            return;
        }
        uploadingQr = false;
        // Putting back the saved URI hides the image that failed; this becomes empty if no image
        // had been picked before.
        pendingQrPreviewUri = qrPreviewBeforeUpload;
        qrPreviewBeforeUpload = "";
        if (content != null) {
            renderPage(content.getContext());
        }
        showModal(StringDecoder._se_v1("").intern(),
                GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()));
    }

    /**
     * Reads the image twice, once for its size and once for its pixels, and returns an upload of
     * at most 786432 bytes (768 KiB). It returns null when the image cannot be read or will not
     * fit.
     */
    private static QrUpload prepareQrUpload(Activity activity, Uri uri) throws Exception {
        // A bounds-only decode gives the width and height without allocating pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream boundsStream = activity.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(boundsStream, null, bounds);
        }
        // Sides of 0 or less mean the stream did not decode; sides above 16384 px are refused
        // before any pixel memory is used.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > 16384 || bounds.outHeight > 16384) {
            return null;
        }
        // Sample size doubles until the longer side divided by it is at most 2048. Example: a 5000
        // px side gives 5000 > 2048, so 2; 2500 > 2048, so 4; 1250 stops, so sampleSize is 4.
        int sampleSize = 1;
        int maxInputSide = Math.max(bounds.outWidth, bounds.outHeight);
        while (maxInputSide / sampleSize > 2048) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap decoded;
        // A second stream is opened because the first one was used up by the bounds decode.
        try (InputStream pixelStream = activity.getContentResolver().openInputStream(uri)) {
            decoded = BitmapFactory.decodeStream(pixelStream, null, options);
        }
        if (decoded == null) {
            return null;
        }
        Bitmap current = decoded;
        try {
            int side = Math.max(current.getWidth(), current.getHeight());
            // The longer side is capped at 1280 px with the aspect ratio kept. Example: 1500×2000
            // gives scale 0.64, so 960×1280; each side is at least 1 px.
            if (side > 1280) {
                float scale = 1280f / side;
                Bitmap scaled = Bitmap.createScaledBitmap(current,
                        Math.max(1, Math.round(current.getWidth() * scale)),
                        Math.max(1, Math.round(current.getHeight() * scale)), true);
                current.recycle();
                current = scaled;
            }

            // PNG at quality 100 is tried first, and it is sent as it is if it fits within 786432
            // bytes.
            byte[] originalPng = compressBitmap(current, Bitmap.CompressFormat.PNG, 100);
            if (originalPng.length <= 768 * 1024) {
                return QrUpload.create(StringDecoder._se_v1("").intern(), originalPng);
            }

            // too large as PNG: flatten onto white and fall back to JPEG
            Bitmap flattened = Bitmap.createBitmap(current.getWidth(), current.getHeight(), Bitmap.Config.ARGB_8888);
            // Drawing onto white first means transparent pixels become white in the JPEG instead
            // of an undefined colour.
            Canvas canvas = new Canvas(flattened);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(current, 0f, 0f, null);
            // The source bitmap is recycled once it has been copied, so only one full bitmap is
            // held during the JPEG loop.
            if (flattened != current) {
                current.recycle();
            }
            current = flattened;

            // Up to four size rounds of seven qualities each, 28 compressions at most; the first
            // JPEG that fits is returned. After a round fails, both sides shrink to 75%, for
            // example 1280, then 960, 720 and 540 px.
            int[] qualities = {90, 80, 70, 60, 50, 40, 30};
            for (int resize = 0; resize < 4; resize++) {
                for (int attempt = 0; attempt < 7; attempt++) {
                    int quality = qualities[attempt];
                    byte[] jpeg = compressBitmap(current, Bitmap.CompressFormat.JPEG, quality);
                    if (jpeg.length <= 768 * 1024) {
                        return QrUpload.create(StringDecoder._se_v1("").intern(), jpeg);
                    }
                }
                int nextWidth = Math.max(1, Math.round(current.getWidth() * 0.75f));
                int nextHeight = Math.max(1, Math.round(current.getHeight() * 0.75f));
                // Stops when rounding no longer shrinks the bitmap; for example 1×1 stays 1×1
                // because round(0.75) is 1.
                if (nextWidth == current.getWidth() && nextHeight == current.getHeight()) {
                    break;
                }
                Bitmap resized = Bitmap.createScaledBitmap(current, nextWidth, nextHeight, true);
                current.recycle();
                current = resized;
            }
            // Nothing fitted after every round.
            return null;
        } finally {
            if (!current.isRecycled()) {
                current.recycle();
            }
        }
    }

    /**
     * Compresses into memory and returns the bytes; the bitmap itself is not changed.
     */
    private static byte[] compressBitmap(Bitmap image, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        image.compress(format, quality, output);
        return output.toByteArray();
    }

    /**
     * Hashes the bytes with MessageDigest and writes each digest byte as text through a fixed
     * format pattern. Upload and preview both use this, so their hashes are comparable.
     */
    private static String sha256(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance(StringDecoder._se_v1("").intern()).digest(data);
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            // Masking with 0xff turns the signed byte into 0 to 255 before formatting; for example
            // byte -1 becomes 255.
            hex.append(String.format(StringDecoder._se_v1("").intern(), value & 0xff));
        }
        return hex.toString();
    }

    /**
     * An upload ready to send. The hash is always computed from the same bytes it holds, and the
     * echo checks compare against its MIME type, length and hash.
     */
    private static final class QrUpload {
        final String mimeType;
        final byte[] data;
        final String contentHash;

        private QrUpload(String mimeType, byte[] data, String contentHash) {
            this.mimeType = mimeType;
            this.data = data;
            this.contentHash = contentHash;
        }

        static QrUpload create(String mimeType, byte[] data) throws Exception {
            return new QrUpload(mimeType, data, sha256(data));
        }
    }

    /**
     * Rebuilds the whole page for the current state. It must run on the UI thread and does nothing
     * before createView has made content.
     */
    private void renderPage(Context context) {
        if (content == null) {
            return;
        }
        // Old views are discarded, so every view reference is cleared here; code that runs after
        // this sees null until the matching render step recreates the view.
        content.removeAllViews();
        realNameInput = null;
        accountInput = null;
        nicknameInput = null;
        bankNameInput = null;
        payPasswordInput = null;
        payPasswordCells = new TextView[6];
        primaryButton = null;
        primaryButtonText = null;

        // Skins go first and controls last, because a FrameLayout draws later children on top.
        int state = visualState();
        renderFixedSkins(context, state);
        addBackHotspot();
        renderStaticText(context, state);

        // The password page has no tabs, so the type cannot change during that step.
        if (verifying) {
            renderVerifyControls(context);
        } else {
            // Preloading happens before the bound-state check, so stored USDT and QR values are
            // ready for either branch.
            preloadCurrentAccountValues();
            addTabHotspots(context);
            if (shouldShowBoundState()) {
                renderBoundState(context);
            } else {
                // Inputs are created first and then filled. applyCurrentAccount fills only empty
                // inputs with stored values, and restorePendingValues then overwrites them with
                // any non-empty pending values, so what the user typed wins.
                renderAccountControls(context);
                applyCurrentAccount();
                restorePendingValues();
            }
        }
    }

    /**
     * Draws every artwork slice for the given state, stretched to its design rectangle.
     */
    private void renderFixedSkins(Context context, int state) {
        for (GatBindingAccountMaterial.SliceSpec spec : GatBindingAccountMaterial.SKINS[state]) {
            addImage(content, context, spec.resId, spec.width, spec.height, spec.left, spec.top,
                    ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * Draws the artwork labels for the given state. Two typography roles are skipped here, and
     * each other role gets its own gravity and padding around its design rectangle.
     */
    private void renderStaticText(Context context, int state) {
        for (GatBindingAccountMaterial.TextSpec spec : GatBindingAccountMaterial.TEXTS[state]) {
            if (StringDecoder._se_v1("").intern().equals(spec.typographyRole)
                    || StringDecoder._se_v1("").intern().equals(spec.typographyRole)) {
                continue;
            }
            // accountLabel can swap a label for other text; a swapped label gets the fixed 142 dp
            // width set below.
            String resolvedRaw = accountLabel(spec.text);
            TextView text = measuredText(context, resolvedRaw, spec.sizeSp, spec.color, spec.bold);
            if (StringDecoder._se_v1("").intern().equals(spec.typographyRole)) {
                text.setText(formatNotice(spec.text));
                text.setGravity(Gravity.LEFT | Gravity.TOP);
                text.setLineSpacing(toPixels(1.5f), 1f);
                // This role gets left/top gravity, extra line spacing and a box 6 dp wider and 8
                // dp taller, shifted up by 1 dp, so that text split over several lines can wrap.
                addView(content, text, spec.width + 6f, spec.height + 8f, spec.left, spec.top - 1f);
            } else if (StringDecoder._se_v1("").intern().equals(spec.typographyRole)) {
                text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                addView(content, text, spec.width + 4f, spec.height + 4f, spec.left, spec.top - 2f);
            } else if (StringDecoder._se_v1("").intern().equals(spec.typographyRole)
                    || StringDecoder._se_v1("").intern().equals(spec.typographyRole)
                    || StringDecoder._se_v1("").intern().equals(spec.typographyRole)) {
                // Centred roles get 4 dp of extra space on each side horizontally.
                text.setGravity(Gravity.CENTER);
                addView(content, text, spec.width + 8f, spec.height + 4f, spec.left - 4f, spec.top - 2f);
            } else {
                text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                addView(content, text, resolvedRaw.equals(spec.text) ? spec.width + 8f : 142f,
                        spec.height + 4f, spec.left, spec.top - 2f);
            }
        }
    }

    /**
     * Adds the entry controls for the current type. USDT has no text inputs, only the upload area
     * and the confirm button, and its address is asked for in a dialog when confirming.
     */
    private void renderAccountControls(Context context) {
        if (currentType == TYPE_USDT) {
            addUploadHotspot(context);
            addPrimaryButton(context, v -> onAccountConfirm(context));
            return;
        }
        if (currentType == TYPE_BANK) {
            // Bank card rows are real name, bank name and account; the other types use real name,
            // account and nickname in the same three positions.
            realNameInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 239f, 246f, 34.333f);
            bankNameInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 305.333f, 246f, 34.333f);
            accountInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 374.667f, 246f, 34.333f);
        } else if (currentType == TYPE_ALIPAY) {
            realNameInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 239f, 246f, 34.333f);
            accountInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 305.333f, 246f, 34.333f);
            nicknameInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 374.667f, 246f, 34.333f);
        } else {
            realNameInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 239f, 246f, 34.333f);
            accountInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 305.333f, 246f, 34.333f);
            nicknameInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 374.667f, 246f, 34.333f);
        }
        // The real-name row is always locked to the approved name.
        lockRealNameInput();
        // Bank cards have no QR image, which is why validation skips the QR check for them.
        if (currentType != TYPE_BANK) {
            addUploadHotspot(context);
        }
        addPrimaryButton(context, v -> onAccountConfirm(context));
    }

    /**
     * Shows the bound account as a card with a masked summary, and a button that turns the page
     * back into the form for editing.
     */
    private void renderBoundState(Context context) {
        View white = new View(context);
        white.setBackgroundColor(0xffffffff);
        // A white sheet from y 188 to the bottom of the 812 dp design hides the form artwork under
        // the card.
        addView(content, white, 375f, 624f, 0f, 188f);

        JSONObject account = currentAccountObject();
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundedRect(0xffeaf6ff, 18f, 0xff74b8f7, 1f));
        addView(content, panel, 327f, 188f, 24f, 228f);

        TextView name = measuredText(context, currentType == TYPE_BANK ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern(),
                20f, 0xff001dba, true);
        name.setGravity(Gravity.CENTER);
        panel.addView(name, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, scaleDesign(28f),
                Gravity.TOP | Gravity.LEFT, 0, scaleDesign(28f), 0, 0));

        TextView typeName = measuredText(context,
                StringDecoder._se_v1("").intern() + displayTypeName(), 14f, 0xff414141, true);
        typeName.setGravity(Gravity.CENTER);
        panel.addView(typeName, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, scaleDesign(22f),
                Gravity.TOP | Gravity.LEFT, 0, scaleDesign(78f), 0, 0));

        TextView summary = measuredText(context, boundAccountSummary(account), 13f, 0xff5a5a5a, false);
        summary.setGravity(Gravity.CENTER);
        panel.addView(summary, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, scaleDesign(22f),
                Gravity.TOP | Gravity.LEFT, 0, scaleDesign(108f), 0, 0));

        // Bank cards have no QR code, so the QR status line appears only for the other types; it
        // is tappable only when a URL is stored.
        if (currentType != TYPE_BANK) {
            String qrUrl = account == null ? "" : account.optString(StringDecoder._se_v1("").intern());
            TextView qrStatus = measuredText(context, TextUtils.isEmpty(qrUrl) ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern(),
                    13f, 0xff18a35a, true);
            qrStatus.setGravity(Gravity.CENTER);
            if (!TextUtils.isEmpty(qrUrl)) {
                qrStatus.setOnClickListener(v -> showQrPreview(qrUrl, true));
            }
            panel.addView(qrStatus, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, scaleDesign(36f),
                    Gravity.TOP | Gravity.LEFT, 0, scaleDesign(131f), 0, 0));
        }

        // The change button marks this type as being edited. shouldShowBoundState then returns
        // false, and the form is drawn with values preloaded from the stored account.
        FrameLayout change = new FrameLayout(context);
        change.setClickable(true);
        change.setBackground(roundedRect(0xff4aa4f5, 6f, 0xff2f7fc2, .8f));
        change.setOnClickListener(view -> {
            editingAccountType = currentType;
            clearPendingValues();
            preloadCurrentAccountValues();
            renderPage(context);
        });
        addView(content, change, 166f, 38f, 104.5f, 456f);
        TextView changeText = measuredText(context, currentType == TYPE_BANK ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern(),
                15f, 0xffffffff, true);
        changeText.setGravity(Gravity.CENTER);
        change.addView(changeText, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Draws six tappable digit cells across the given rectangle, each one sixth wide. Example:
     * 289.667 / 6 is about 48.28 dp per cell.
     */
    private void renderPayPasswordCells(Context context, float x, float y, float width, float height) {
        float cellWidth = width / 6f;
        for (int i = 0; i < payPasswordCells.length; i++) {
            TextView cell = measuredText(context, "", 24f, 0xff000000, true);
            cell.setGravity(Gravity.CENTER);
            cell.setSingleLine(true);
            cell.setFocusable(false);
            cell.setClickable(true);
            // Cells are not focusable themselves; a tap passes focus to the hidden password input
            // and opens the keyboard.
            cell.setOnClickListener(view -> {
                if (payPasswordInput != null) {
                    payPasswordInput.requestFocus();
                    AndroidUtilities.showKeyboard(payPasswordInput);
                }
            });
            payPasswordCells[i] = cell;
            addView(content, cell, cellWidth, height, x + i * cellWidth, y);
        }
    }

    /**
     * Shows a fixed mark in the first N cells and clears the rest, where N is the digit count
     * capped at the number of cells.
     */
    private void updatePayPasswordCells(String digits) {
        if (payPasswordCells == null) {
            return;
        }
        int length = TextUtils.isEmpty(digits) ? 0 : Math.min(digits.length(), payPasswordCells.length);
        for (int i = 0; i < payPasswordCells.length; i++) {
            TextView cell = payPasswordCells[i];
            if (cell != null) {
                cell.setText(i < length ? StringDecoder._se_v1("").intern() : "");
            }
        }
    }

    /**
     * Adds a tap area over each tab. Tapping a tab selects its type, leaves the password step,
     * cancels any edit and clears all pending values, so drafts never carry over to another type.
     */
    private void addTabHotspots(Context context) {
        for (int i = 0; i < TAB_HIT_RECTS.length; i++) {
            float[] rect = TAB_HIT_RECTS[i];
            final int tabType = i;
            View hit = new View(context);
            hit.setClickable(true);
            hit.setOnClickListener(view -> {
                // Tabs are ignored during an upload or a submit, so the generation and type checks
                // never see a type change mid-request.
                if (uploadingQr || submitting) {
                    return;
                }
                verifying = false;
                currentType = tabType;
                editingAccountType = -1;
                clearPendingValues();
                renderPage(context);
            });
            addView(content, hit, rect[2], rect[3], rect[0], rect[1]);
        }
    }

    /**
     * Upload area as {left, top, width, height}: near the top of the page for USDT, which has no
     * inputs, and under the three input rows for the other types.
     */
    private float[] uploadRectForCurrentType() {
        if (currentType == TYPE_USDT) {
            return new float[] {27.333f, 221f, 327.667f, 92.667f};
        }
        return new float[] {27f, 450.333f, 327.667f, 92.667f};
    }

    /**
     * Adds the upload area. With no stored URL and no thumbnail, the whole rectangle opens the
     * picker; otherwise it shows a preview link when a URL is stored, plus a re-upload link.
     */
    private void addUploadHotspot(Context context) {
        float[] rect = uploadRectForCurrentType();
        addQrPreview(context, rect);
        JSONObject account = currentAccountObject();
        String qrUrl = account == null ? "" : account.optString(StringDecoder._se_v1("").intern());
        if (!TextUtils.isEmpty(qrUrl) || !TextUtils.isEmpty(pendingQrPreviewUri)) {
            if (!TextUtils.isEmpty(qrUrl)) {
                TextView preview = measuredText(context, StringDecoder._se_v1("").intern(), 11.5f, 0xff168548, true);
                preview.setGravity(Gravity.CENTER);
                preview.setOnClickListener(view -> showQrPreview(qrUrl, true));
                // The preview link shows the stored server image, not the local thumbnail.
                addView(content, preview, 129f, 44f, rect[0] + 7f, rect[1] + 22f);
            }
            TextView upload = measuredText(context, uploadingQr ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern(),
                    11.5f, 0xff001dba, true);
            upload.setGravity(Gravity.CENTER);
            upload.setEnabled(!uploadingQr && !submitting);
            upload.setOnClickListener(view -> openQrImagePicker(context));
            // The re-upload link is placed 136 dp in from the right edge; for the default
            // rectangle that puts its left at 27 + 327.667 - 136 = 218.667.
            addView(content, upload, 129f, 44f, rect[0] + rect[2] - 136f, rect[1] + 22f);
            return;
        }
        // Disabling the plain tap area during an upload or submit blocks a new pick, and
        // openQrImagePicker checks the same flags again.
        View upload = new View(context);
        upload.setEnabled(!uploadingQr && !submitting);
        upload.setOnClickListener(view -> openQrImagePicker(context));
        addView(content, upload, rect[2], rect[3], rect[0], rect[1]);
    }

    /**
     * Opens a chooser for an image. Form values are saved first because the page is rebuilt when
     * the result comes back.
     */
    private void openQrImagePicker(Context context) {
        if (uploadingQr || submitting) {
            return;
        }
        capturePendingValues();
        // Records which type the pick belongs to; onActivityResultFragment rejects the result if
        // the tab has changed since.
        qrPickerType = currentType;
        Intent intent = new Intent(StringDecoder._se_v1("").intern());
        intent.setType(StringDecoder._se_v1("").intern());
        intent.addCategory(StringDecoder._se_v1("").intern());
        // Read access plus the persistable flag let the result offer the grant that
        // onActivityResultFragment tries to keep.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(Intent.createChooser(intent, StringDecoder._se_v1("").intern()),
                    REQUEST_PICK_QR_IMAGE);
        } catch (Exception ignored) {
            qrPickerType = -1;
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        }
    }

    /**
     * Shows a 52 dp thumbnail of the local image with a small caption, centred in the upload area;
     * nothing is drawn when no image is pending.
     */
    private void addQrPreview(Context context, float[] rect) {
        if (TextUtils.isEmpty(pendingQrPreviewUri)) {
            return;
        }
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(0xffffffff);
        image.setContentDescription(StringDecoder._se_v1("").intern());
        try {
            image.setImageURI(Uri.parse(pendingQrPreviewUri));
        } catch (Exception ignored) {
        }
        // Horizontal centring: left + (width - 52) / 2, for example 27 + (327.667 - 52) / 2 ≈
        // 164.83 dp.
        addView(content, image, 52f, 52f, rect[0] + (rect[2] - 52f) / 2f, rect[1] + 8f);

        // The URI is copied so each tap listener previews the image that was shown when this page
        // was drawn.
        final String previewUri = pendingQrPreviewUri;
        image.setOnClickListener(v -> showQrPreview(previewUri, false));
        TextView label = measuredText(context, uploadingQr ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern(),
                9f, 0xffffffff, true);
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(0x99000000);
        label.setOnClickListener(v -> showQrPreview(previewUri, false));
        addView(content, label, 52f, 14f, rect[0] + (rect[2] - 52f) / 2f, rect[1] + 46f);
    }

    /**
     * Invisible tap area over the back arrow in the artwork; it closes the fragment.
     */
    private void addBackHotspot() {
        View back = new View(content.getContext());
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        addView(content, back, 64f, 56f, 0f, 69.333f);
    }

    /**
     * Builds the confirm button from the artwork slice and label that match fixed roles in the
     * current state. If either is missing, no button is added and the references stay null.
     */
    private void addPrimaryButton(Context context, View.OnClickListener listener) {
        GatBindingAccountMaterial.SliceSpec button = findSlice(StringDecoder._se_v1("").intern());
        GatBindingAccountMaterial.TextSpec label = findText(StringDecoder._se_v1("").intern());
        if (button == null || label == null) {
            return;
        }
        FrameLayout hit = new FrameLayout(context);
        hit.setClickable(true);
        hit.setEnabled(!submitting && !uploadingQr);
        hit.setOnClickListener(listener);
        addView(content, hit, button.width, button.height, button.left, button.top);
        TextView text = measuredText(context, uploadingQr ? StringDecoder._se_v1("").intern()
                        : (submitting ? StringDecoder._se_v1("").intern() : label.text),
                label.sizeSp, label.color, true);
        text.setGravity(Gravity.CENTER);
        // The label is placed at its design offset inside the button, widened by 4 dp on each side
        // and clamped at 0 so it never starts outside the button.
        float textLeft = Math.max(0, label.left - button.left - 4f);
        float textTop = Math.max(0, label.top - button.top - 2f);
        hit.addView(text, LayoutHelper.createFrame(scaleDesign(label.width + 8f), scaleDesign(label.height + 4f),
                Gravity.TOP | Gravity.LEFT, scaleDesign(textLeft), scaleDesign(textTop), 0, 0));
        primaryButton = hit;
        primaryButtonText = text;
    }

    /**
     * Adds a borderless, single-line text input over a field drawn in the artwork; all numbers are
     * in design dp, and its font scales with the screen.
     */
    private EditText addInput(Context context, String hint, float leftDp, float topDp, float widthDp, float heightDp) {
        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFont(12f));
        input.setTextColor(0xff000000);
        input.setHint(hint);
        input.setHintTextColor(0xff4f4f4f);
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        input.setPadding(0, 0, 0, 0);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        addView(content, input, widthDp, heightDp, leftDp, topDp);
        return input;
    }

    /**
     * All placement goes through here: width, height and margins are scaled, and the gravity is
     * top-left, so the numbers act as absolute design coordinates.
     */
    private void addView(FrameLayout parentView, View child, float width, float height, float left, float top) {
        parentView.addView(child, LayoutHelper.createFrame(scaleDesign(width), scaleDesign(height),
                Gravity.TOP | Gravity.LEFT, scaleDesign(left), scaleDesign(top), 0, 0));
    }

    private ImageView addImage(FrameLayout parentView, Context context, int drawable,
                               float width, float height, float left, float top, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(drawable);
        image.setScaleType(scaleType);
        addView(parentView, image, width, height, left, top);
        return image;
    }

    /**
     * Creates a text view whose size is scaled like the layout, without font padding so it lines
     * up with the artwork, and wrapping allowed.
     */
    private TextView measuredText(Context context, String text, float sizeDp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFont(sizeDp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        textView.setSingleLine(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    /**
     * Returns the first artwork slice in the current state with the given role, or null.
     */
    private GatBindingAccountMaterial.SliceSpec findSlice(String role) {
        for (GatBindingAccountMaterial.SliceSpec spec : GatBindingAccountMaterial.SKINS[visualState()]) {
            if (role.equals(spec.role)) {
                return spec;
            }
        }
        return null;
    }

    /**
     * Returns the first label in the current state with the given role, or null.
     */
    private GatBindingAccountMaterial.TextSpec findText(String role) {
        for (GatBindingAccountMaterial.TextSpec spec : GatBindingAccountMaterial.TEXTS[visualState()]) {
            if (role.equals(spec.typographyRole)) {
                return spec;
            }
        }
        return null;
    }

    /**
     * Index into the SKINS and TEXTS tables: 0 for the password step, then 1 Alipay, 2 WeChat, 3
     * bank card, 4 USDT.
     */
    private int visualState() {
        if (verifying) {
            return 0;
        }
        if (currentType == TYPE_ALIPAY) {
            return 1;
        }
        if (currentType == TYPE_BANK) {
            return 3;
        }
        if (currentType == TYPE_USDT) {
            return 4;
        }
        return 2;
    }

    /**
     * Fetches the user's real-name status and, if it is approved and the name is not empty, stores
     * the name and locks it into the input; otherwise it shows a message.
     */
    private void loadApprovedRealName(Context context) {
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), null,
                (boolean ok, String message, JSONObject data) -> {
                    String title = StringDecoder._se_v1("").intern();
                    if (ok && data != null) {
                        String fallbackStatus = data.optString(StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern());
                        // The status comes from one field and falls back to another field, which
                        // in turn falls back to a fixed default.
                        String status = data.optString(StringDecoder._se_v1("").intern(), fallbackStatus);
                        String realName = data.optString(StringDecoder._se_v1("").intern(), "").trim();
                        if (StringDecoder._se_v1("").intern().equalsIgnoreCase(status) && !TextUtils.isEmpty(realName)) {
                            approvedRealName = realName;
                            pendingRealName = realName;
                            lockRealNameInput();
                        } else {
                            // A reply that is not approved, or an approved reply with an empty
                            // name, shows the same fixed message and leaves approvedRealName
                            // empty, so validation of the real name then fails.
                            showModal(title, StringDecoder._se_v1("").intern());
                        }
                    } else {
                        String fallback = StringDecoder._se_v1("").intern();
                        showModal(title, TextUtils.isEmpty(message) ? fallback
                                : GatUserMessage.forDisplay(message, fallback));
                    }
                });
    }

    /**
     * Loads the stored accounts and groups them by type. A failure with an empty message is
     * silent, and the page stays unbound.
     */
    private void loadPaymentAccounts(Context context) {
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), null, (ok, message, data) -> {
            if (ok && data != null) {
                // The map is replaced on every successful load, so entries from an earlier load do
                // not survive.
                accountsByType = new JSONObject();
                JSONArray accounts = data.optJSONArray(StringDecoder._se_v1("").intern());
                if (accounts != null) {
                    for (int i = 0; i < accounts.length(); i++) {
                        rememberAccount(accounts.optJSONObject(i));
                    }
                }
                // A full redraw is needed only when the current type now has a bound account to
                // summarise; otherwise the form stays and only its empty inputs are filled.
                if (content != null && shouldShowBoundState()) {
                    renderPage(content.getContext());
                } else {
                    applyCurrentAccount();
                }
            } else if (!TextUtils.isEmpty(message)) {
                showModal(StringDecoder._se_v1("").intern(),
                        GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()));
            }
        });
    }

    /**
     * Stores an account under its type name. A later account with the same type replaces the
     * earlier one, and accounts without a type are dropped.
     */
    private void rememberAccount(JSONObject account) {
        if (account == null) {
            return;
        }
        if (accountsByType == null) {
            accountsByType = new JSONObject();
        }
        String type = account.optString(StringDecoder._se_v1("").intern());
        if (TextUtils.isEmpty(type)) {
            return;
        }
        try {
            accountsByType.put(type, account);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills the empty form inputs from the stored account of the current type and refreshes the
     * preloaded USDT and QR values. It does nothing during the password step or before the
     * accounts have loaded.
     */
    private void applyCurrentAccount() {
        if (accountsByType == null || verifying) {
            return;
        }
        JSONObject account = currentAccountObject();
        if (account == null) {
            return;
        }
        lockRealNameInput();
        // setInput leaves anything the user has already typed untouched.
        setInput(accountInput, account.optString(StringDecoder._se_v1("").intern()));
        setInput(nicknameInput, account.optString(StringDecoder._se_v1("").intern()));
        setInput(bankNameInput, account.optString(StringDecoder._se_v1("").intern()));
        preloadCurrentAccountValues();
    }

    /**
     * Stored account for the current type, or null before the load, during the password step, or
     * when the type is unbound.
     */
    private JSONObject currentAccountObject() {
        return accountsByType == null || verifying ? null : accountsByType.optJSONObject(typeName());
    }

    /**
     * The summary card is shown only when the type has a stored account and the user has not asked
     * to change it.
     */
    private boolean shouldShowBoundState() {
        return !verifying && editingAccountType != currentType && currentAccountObject() != null;
    }

    private String displayTypeName() {
        if (currentType == TYPE_ALIPAY) {
            return StringDecoder._se_v1("").intern();
        }
        if (currentType == TYPE_BANK) {
            return StringDecoder._se_v1("").intern();
        }
        if (currentType == TYPE_USDT) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Summary line for the bound card. For USDT it reads one field first and falls back to the
     * general account field, then masks the value; when both are empty it shows a fixed text.
     */
    private String boundAccountSummary(JSONObject account) {
        if (account == null) {
            return "";
        }
        String accountKey = StringDecoder._se_v1("").intern();
        String value = account.optString(currentType == TYPE_USDT ? StringDecoder._se_v1("").intern() : accountKey);
        if (TextUtils.isEmpty(value)) {
            value = account.optString(accountKey);
        }
        if (TextUtils.isEmpty(value)) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern() + maskAccount(value);
    }

    /**
     * Keeps the ends of the trimmed value and puts a fixed mask between them. Example: 4
     * characters stay unchanged; a 6-character value keeps 2 + 2; an 11-character value keeps the
     * first 3 and the last 4.
     */
    private String maskAccount(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String normalized = value.trim();
        int length = normalized.length();
        if (length <= 4) {
            return normalized;
        }
        String mask = StringDecoder._se_v1("").intern();
        if (length <= 8) {
            return normalized.substring(0, 2) + mask + normalized.substring(length - 2);
        }
        return normalized.substring(0, 3) + mask + normalized.substring(length - 4);
    }

    /**
     * Writes non-empty pending values back into the newly created inputs; empty values leave
     * whatever applyCurrentAccount filled in.
     */
    private void restorePendingValues() {
        restoreInput(realNameInput, pendingRealName);
        restoreInput(accountInput, pendingAccount);
        restoreInput(nicknameInput, pendingNickname);
        restoreInput(bankNameInput, pendingBankName);
    }

    private void restoreInput(EditText input, String value) {
        if (input == null || TextUtils.isEmpty(value)) {
            return;
        }
        input.setText(value);
        input.setSelection(input.length());
    }

    /**
     * Saves the form into the pending fields. The real name always comes from the approved name,
     * and the USDT account is its address because that type has no inputs.
     */
    private void capturePendingValues() {
        pendingRealName = approvedRealName;
        pendingAccount = currentType == TYPE_USDT ? pendingTrcAddress : value(accountInput);
        pendingNickname = value(nicknameInput);
        pendingBankName = value(bankNameInput);
    }

    /**
     * Clears every draft value and any pending pick. It does not touch accountsByType or the
     * generation counter, so an upload already in flight can still finish.
     */
    private void clearPendingValues() {
        pendingRealName = "";
        pendingAccount = "";
        pendingNickname = "";
        pendingBankName = "";
        pendingTrcAddress = "";
        pendingQrUrl = "";
        pendingQrPreviewUri = "";
        qrPreviewBeforeUpload = "";
        qrPickerType = -1;
    }

    /**
     * Copies the stored USDT address and QR URL into the pending fields, but only into fields that
     * are still empty, so new edits are not overwritten.
     */
    private void preloadCurrentAccountValues() {
        JSONObject account = currentAccountObject();
        if (account == null) {
            return;
        }
        // The address comes from one field, with another field as the fallback when it is missing.
        if (TextUtils.isEmpty(pendingTrcAddress)) {
            String tokenAddress = account.optString(StringDecoder._se_v1("").intern());
            pendingTrcAddress = account.optString(StringDecoder._se_v1("").intern(), tokenAddress);
        }
        if (TextUtils.isEmpty(pendingQrUrl)) {
            pendingQrUrl = account.optString(StringDecoder._se_v1("").intern());
        }
    }

    /**
     * Shows the approved name in the real-name input and makes it impossible to edit; a hint
     * appears only while no name has been approved.
     */
    private void lockRealNameInput() {
        if (realNameInput == null) {
            return;
        }
        realNameInput.setText(approvedRealName);
        realNameInput.setHint(TextUtils.isEmpty(approvedRealName) ? StringDecoder._se_v1("").intern() : "");
        realNameInput.setEnabled(false);
        realNameInput.setFocusable(false);
        realNameInput.setTextColor(0xff000000);
    }

    /**
     * Trimmed input text, or an empty string when the input does not exist for this type.
     */
    private String value(EditText input) {
        return input == null ? "" : input.getText().toString().trim();
    }

    /**
     * Sets a value only into an input that exists and is empty, and ignores empty values.
     */
    private void setInput(EditText input, String value) {
        if (input != null && !TextUtils.isEmpty(value) && TextUtils.isEmpty(input.getText())) {
            input.setText(value);
        }
    }

    /**
     * Returns true when the input is absent for this type or has text. Otherwise it focuses the
     * input, shows the message and returns false.
     */
    private boolean requireInput(EditText input, String message) {
        if (input == null || !TextUtils.isEmpty(value(input))) {
            return true;
        }
        input.requestFocus();
        showModal(StringDecoder._se_v1("").intern(), message);
        return false;
    }

    /**
     * Checks the fields in screen order and stops at the first problem: USDT address, real name,
     * bank name (bank only), account, nickname (non-bank), then the uploaded QR image (non-bank).
     */
    private boolean validateAccountFields() {
        String title = StringDecoder._se_v1("").intern();
        if (currentType == TYPE_USDT && TextUtils.isEmpty(pendingTrcAddress)) {
            showModal(title, StringDecoder._se_v1("").intern());
            return false;
        }
        if (!requireInput(realNameInput, currentType == TYPE_BANK ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern())) {
            return false;
        }
        if (currentType == TYPE_BANK && !requireInput(bankNameInput, StringDecoder._se_v1("").intern())) {
            return false;
        }
        if (!requireInput(accountInput, currentType == TYPE_BANK ? StringDecoder._se_v1("").intern()
                : (currentType == TYPE_ALIPAY ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern()))) {
            return false;
        }
        if (currentType != TYPE_BANK && !requireInput(nicknameInput,
                currentType == TYPE_ALIPAY ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern())) {
            return false;
        }
        if (currentType != TYPE_BANK && TextUtils.isEmpty(pendingQrUrl)) {
            showModal(title, StringDecoder._se_v1("").intern());
            return false;
        }
        return true;
    }

    /**
     * Confirm action. For USDT without an address it asks for one and then runs this again;
     * otherwise it validates, saves the form and switches to the password step.
     */
    private void onAccountConfirm(Context context) {
        if (submitting || uploadingQr) {
            return;
        }
        // The editor calls back here after saving, which keeps the checks below in the same order.
        if (currentType == TYPE_USDT && TextUtils.isEmpty(pendingTrcAddress)) {
            showTrcAddressEditor(context, true);
            return;
        }
        if (!validateAccountFields()) {
            return;
        }
        // Values must be saved before the redraw, because the password page has no form inputs to
        // read from later.
        capturePendingValues();
        verifying = true;
        renderPage(context);
        // The hidden password input exists only after the redraw, so focus and the keyboard are
        // requested here.
        if (payPasswordInput != null) {
            payPasswordInput.requestFocus();
            AndroidUtilities.showKeyboard(payPasswordInput);
        }
    }

    /**
     * Opens a dialog that shows a QR image. URLs with a fixed prefix are fetched from the server
     * and accepted only when the reply matches; other values are shown as given.
     */
    private void showQrPreview(String qrUrl, boolean reuploadOnSuccess) {
        Activity parent = getParentActivity();
        if (parent == null || TextUtils.isEmpty(qrUrl)) {
            return;
        }
        // The type and user id are captured when the dialog opens, so the reply is checked against
        // the tab and user that asked for it.
        final String expectedType = typeName();
        final long currentUserId = getUserConfig().getClientUserId();
        // The loader callback gets an apply function. It must be called once with an image URI or
        // with null for a failure; the settled flag below keeps it to one call.
        GatCollectImageView preview = new GatCollectImageView(parent, (apply) -> {
            if (!qrUrl.startsWith(StringDecoder._se_v1("").intern())) {
                apply.run(qrUrl);
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put(StringDecoder._se_v1("").intern(), expectedType);
                body.put(StringDecoder._se_v1("").intern(), qrUrl);
            } catch (Exception ignored) {
                apply.run(null);
                return;
            }
            // only the first of timeout and response is delivered
            boolean[] settled = new boolean[1];
            Runnable timeout = () -> {
                if (settled[0]) {
                    return;
                }
                settled[0] = true;
                apply.run(null);
            };
            // A 25-second timeout delivers null if the server has not answered by then.
            AndroidUtilities.runOnUIThread(timeout, 25000L);
            protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), body,
                    (ok, message, data) -> Utilities.globalQueue.postRunnable(() -> {
                        String dataPrefix = StringDecoder._se_v1("").intern();
                        String imageUri = null;
                        if (ok && data != null
                                && data.optLong(StringDecoder._se_v1("").intern()) == currentUserId
                                && expectedType.equals(data.optString(StringDecoder._se_v1("").intern()))
                                && qrUrl.equals(data.optString(StringDecoder._se_v1("").intern()))
                                && data.optLong(StringDecoder._se_v1("").intern()) > 0L) {
                            String sizeKey = StringDecoder._se_v1("").intern();
                            // The size must be between 1 and 786432 bytes, the same limit as an
                            // upload.
                            if (data.optLong(sizeKey) > 0L && data.optLong(sizeKey) <= 786432L) {
                                String mimeType = data.optString(StringDecoder._se_v1("").intern());
                                String base64 = data.optString(StringDecoder._se_v1("").intern());
                                try {
                                    if ((StringDecoder._se_v1("").intern().equals(mimeType)
                                            || StringDecoder._se_v1("").intern().equals(mimeType))
                                            && base64.length() <= 1052672) {
                                        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                                        // The decoded bytes must match both the stated size and
                                        // the stated SHA-256; any mismatch leaves imageUri null.
                                        if (bytes.length == data.optLong(sizeKey) && sha256(bytes)
                                                .equalsIgnoreCase(data.optString(StringDecoder._se_v1("").intern()))) {
                                            // The image is passed on as an inline URI built from a
                                            // prefix, the MIME type, a separator and the Base64
                                            // text.
                                            imageUri = dataPrefix + mimeType + StringDecoder._se_v1("").intern() + base64;
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        // If the timeout has already fired, the late reply is dropped; otherwise
                        // the timeout is cancelled before delivery.
                        String resolved = imageUri;
                        AndroidUtilities.runOnUIThread(() -> {
                            if (settled[0]) {
                                return;
                            }
                            settled[0] = true;
                            AndroidUtilities.cancelRunOnUIThread(timeout);
                            apply.run(resolved);
                        });
                    }));
        });
        // The preview scrolls inside a frame 360 dp tall; the title suffix depends on whether the
        // image is the stored server one.
        ScrollView contentView = new ScrollView(parent);
        contentView.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout dialogContent = new FrameLayout(parent);
        dialogContent.addView(contentView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, 360f));
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setTitle(displayTypeName() + (reuploadOnSuccess ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern()));
        builder.setView(dialogContent);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Dialog for entering the USDT address. An empty entry shows a message and saves nothing.
     */
    private void showTrcAddressEditor(Context context, boolean continueAfterSave) {
        if (getParentActivity() == null) {
            return;
        }
        FrameLayout container = new FrameLayout(getParentActivity());
        container.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(8), AndroidUtilities.dp(24), 0);
        EditText input = new EditText(getParentActivity());
        input.setSingleLine(true);
        // Starts from the current address, so editing keeps the earlier value.
        input.setText(pendingTrcAddress == null ? "" : pendingTrcAddress);
        input.setHint(StringDecoder._se_v1("").intern());
        input.setSelectAllOnFocus(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        container.addView(input, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, 48,
                Gravity.TOP | Gravity.LEFT));
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder._se_v1("").intern());
        builder.setView(container);
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> {
            String address = input.getText() == null ? "" : input.getText().toString().trim();
            if (TextUtils.isEmpty(address)) {
                showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                return;
            }
            pendingTrcAddress = address;
            // After a save from the confirm path, the confirm runs again, now with an address.
            if (continueAfterSave) {
                onAccountConfirm(context);
            }
        });
        showDialog(builder.create());
    }

    /**
     * Builds the password step: an invisible numeric input limited to 6 digits, with visible cells
     * drawn over it that show the digit count.
     */
    private void renderVerifyControls(Context context) {
        payPasswordInput = new EditText(context);
        // A 1 dp transparent font keeps the typed digits unseen; the cells are the only visible
        // feedback.
        payPasswordInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFont(1f));
        payPasswordInput.setTextColor(Color.TRANSPARENT);
        payPasswordInput.setHintTextColor(Color.TRANSPARENT);
        payPasswordInput.setSingleLine(true);
        payPasswordInput.setGravity(Gravity.CENTER);
        payPasswordInput.setIncludeFontPadding(false);
        payPasswordInput.setPadding(0, 0, 0, 0);
        payPasswordInput.setBackgroundColor(Color.TRANSPARENT);
        payPasswordInput.setCursorVisible(false);
        payPasswordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        payPasswordInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
        payPasswordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done or Enter submits when exactly 6 digits are present; this also works in the preview
        // mode that has no auto-submit.
        payPasswordInput.setOnEditorActionListener((view, actionId, event) -> {
            boolean done = actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP);
            if (!done) {
                return false;
            }
            if (value(payPasswordInput).length() == 6) {
                submitBinding();
            } else {
                showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            return true;
        });
        payPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePayPasswordCells(s == null ? "" : s.toString());
                // The sixth digit submits automatically unless this is the password-only preview
                // or a submit is already running.
                if (!qaVerifyOnly && s != null && s.length() == 6 && !submitting) {
                    submitBinding();
                }
            }

            @Override public void afterTextChanged(Editable s) {
            }
        });
        // The cells use the same rectangle and are added after the input, so taps land on the
        // cells, which then focus the input.
        addView(content, payPasswordInput, 289.667f, 54f, 43.667f, 251.333f);
        renderPayPasswordCells(context, 43.667f, 251.333f, 289.667f, 54f);
        updatePayPasswordCells("");
    }

    /**
     * Type name used as the key in accountsByType and as the type value in every request.
     */
    private String typeName() {
        if (currentType == TYPE_ALIPAY) {
            return StringDecoder._se_v1("").intern();
        }
        if (currentType == TYPE_BANK) {
            return StringDecoder._se_v1("").intern();
        }
        if (currentType == TYPE_USDT) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Builds the binding request from the pending values and the password; any JSON error leaves
     * the fields added so far.
     */
    private JSONObject buildPayload(String password) {
        String accountIdKey = StringDecoder._se_v1("").intern();
        JSONObject payload = new JSONObject();
        try {
            // accountsByType is read directly because currentAccountObject returns null while
            // verifying, and this runs during the password step. For a type with no stored entry,
            // the identifier key is left out.
            JSONObject current = accountsByType == null ? null : accountsByType.optJSONObject(typeName());
            if (current != null) {
                payload.put(accountIdKey, current.optString(accountIdKey));
            }
            payload.put(StringDecoder._se_v1("").intern(), typeName());
            payload.put(StringDecoder._se_v1("").intern(), approvedRealName);
            // For USDT the account field carries the address; the address is also sent in its own
            // field.
            payload.put(StringDecoder._se_v1("").intern(), currentType == TYPE_USDT ? pendingTrcAddress : pendingAccount);
            payload.put(StringDecoder._se_v1("").intern(), pendingNickname);
            payload.put(StringDecoder._se_v1("").intern(), pendingBankName);
            payload.put(StringDecoder._se_v1("").intern(), pendingTrcAddress);
            payload.put(StringDecoder._se_v1("").intern(), pendingQrUrl);
            payload.put(StringDecoder._se_v1("").intern(), password);
        } catch (Exception ignored) {
        }
        return payload;
    }

    /**
     * Sends the binding. On success it stores the returned account, leaves the password step and
     * shows the bound summary; on failure it clears the password so it can be typed again.
     */
    private void submitBinding() {
        if (submitting) {
            return;
        }
        String password = value(payPasswordInput);
        if (TextUtils.isEmpty(password)) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        // The submitting flag is set before the request, and the text watcher checks it, so a
        // second sixth digit cannot send twice.
        setSubmitting(true);
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), buildPayload(password),
                (ok, message, data) -> {
                    setSubmitting(false);
                    if (ok) {
                        // The returned account replaces the stored one of its type, so the redraw
                        // shows the new summary without reloading the list.
                        rememberAccount(data == null ? null : data.optJSONObject(StringDecoder._se_v1("").intern()));
                        // The step flags are cleared before clearPendingValues and renderPage, so
                        // the redraw picks the bound or form layout.
                        verifying = false;
                        editingAccountType = -1;
                        clearPendingValues();
                        if (content != null) {
                            renderPage(content.getContext());
                        }
                        String fallback = StringDecoder._se_v1("").intern();
                        showModal(StringDecoder._se_v1("").intern(),
                                TextUtils.isEmpty(message) ? fallback
                                        : GatUserMessage.forDisplay(message, fallback));
                    } else {
                        // Clearing the text runs the watcher with an empty string, which resets
                        // the cells.
                        if (payPasswordInput != null) {
                            payPasswordInput.setText("");
                            payPasswordInput.requestFocus();
                        }
                        String failure = TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern()
                                : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                        showModal(StringDecoder._se_v1("").intern(), failure);
                    }
                });
    }

    /**
     * Updates the flag and the confirm button in place without a full redraw; the button stays
     * disabled while an upload is also running.
     */
    private void setSubmitting(boolean value) {
        submitting = value;
        boolean disabled = value || uploadingQr;
        if (primaryButton != null) {
            primaryButton.setEnabled(!disabled);
        }
        if (primaryButtonText != null) {
            primaryButtonText.setText(uploadingQr ? StringDecoder._se_v1("").intern()
                    : (value ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()));
        }
    }

    /**
     * Shows a message dialog unless GatRealNameGate handles the message first, or the fragment has
     * no activity.
     */
    private void showModal(String title, String message) {
        if (GatRealNameGate.showAuthenticationRequired(this, message)) {
            return;
        }
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Replaces two fixed label texts with other fixed texts and returns every other value
     * unchanged.
     */
    private String accountLabel(String value) {
        if (StringDecoder._se_v1("").intern().equals(value)) {
            return StringDecoder._se_v1("").intern();
        }
        if (StringDecoder._se_v1("").intern().equals(value)) {
            return StringDecoder._se_v1("").intern();
        }
        return value;
    }

    /**
     * Applies two fixed replacements to the notice text; empty or null input gives an empty
     * string.
     */
    private String formatNotice(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.replace(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                .replace(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
    }

    private float scaleFont(float sizeDp) {
        return sizeDp * scaleFactor;
    }

    /**
     * Negative values pass through unscaled, so layout constants such as MATCH_PARENT (-1) keep
     * their meaning. Example: with factor 1.2, 100 becomes 120 and -1 stays -1.
     */
    private float scaleDesign(float valueDp) {
        return valueDp < 0f ? valueDp : valueDp * scaleFactor;
    }

    /**
     * Example: a 1080 px wide screen at density 2.625 is about 411.43 dp, giving a factor of about
     * 1.097; a width of 0 or less falls back to the design width, giving 1.
     */
    private void updateScaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0f) {
            width = DESIGN_WIDTH_DP;
        }
        scaleFactor = width / DESIGN_WIDTH_DP;
    }

    /**
     * Scales a design value, then converts it to pixels.
     */
    private int toPixels(float value) {
        return AndroidUtilities.dp(scaleDesign(value));
    }

    /**
     * Rounded background with a scaled radius; a stroke is added only for positive widths and is
     * at least 1 px.
     */
    private GradientDrawable roundedRect(int fillColor, float radiusDp, int strokeColor, float strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(toPixels(radiusDp));
        if (strokeDp > 0f) {
            drawable.setStroke(Math.max(1, toPixels(strokeDp)), strokeColor);
        }
        return drawable;
    }

    /**
     * Chooses the starting tab from a method name, ignoring case and surrounding spaces; one name
     * selects Alipay, two names select WeChat, and anything else keeps the current type. It
     * returns this so calls can be chained.
     */
    public GatBindingAccountActivity setInitialPaymentMethod(String method) {
        if (TextUtils.isEmpty(method)) {
            return this;
        }
        String normalized = method.trim().toLowerCase();
        if (StringDecoder._se_v1("").intern().equals(normalized)) {
            currentType = TYPE_ALIPAY;
        } else if (StringDecoder._se_v1("").intern().equals(normalized)
                || StringDecoder._se_v1("").intern().equals(normalized)) {
            currentType = TYPE_WECHAT;
        }
        return this;
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }
}
