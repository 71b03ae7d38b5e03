/*
 * Shows the account's sessions in two sections, the current device and removable devices, laid out
 * from fixed design coordinates scaled to the screen width. createView fills the lists from seeded
 * rows when shouldUsePsdMock allows it, and otherwise from a getAuthorizations request. Each time
 * the lists or the loading flag change, render discards and rebuilds every view from
 * currentDevices and loggedOutDevices. Server sessions become DeviceRow values, with fallbacks for
 * missing names and locations. A removable row's delete button sends resetAuthorization and drops
 * the row on success. updateScaleFactor must run before any sizing helper.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatDeviceManagementActivity extends BaseFragment {
    /**
     * The design is 375 dp wide, and the PSD constants use units three times finer, so 1125 psd
     * spans the full design width.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final float PSD_UNIT = 3f;
    private static final float PSD_TOP_BAR_TOP = 199f;
    private static final float PSD_TOP_BAR_HEIGHT = 168f;
    private static final float PSD_BODY_TOP = 365f;
    private static final float PSD_BODY_HEIGHT = 2071f;
    private static final float PSD_ROW_STEP = 242f;
    private static final float PSD_ROW_HEIGHT = 242f;
    private static final float PSD_ROW_WIDTH = 1034f;
    /**
     * Ratio of the real screen width to the design width, read by every sizing helper; it stays 1
     * until createView calls updateScaleFactor.
     */
    private float scaleFactor = 1f;
    private FrameLayout content;
    /**
     * Both lists are cleared and refilled after each load, and loggedOutDevices also shrinks after
     * a successful termination; render reads them as they stand.
     */
    private final ArrayList<DeviceRow> currentDevices = new ArrayList<>();
    private final ArrayList<DeviceRow> loggedOutDevices = new ArrayList<>();
    /**
     * True only while the getAuthorizations request is in flight; render then adds a centred
     * progress label near the bottom of the screen.
     */
    private boolean loading;

    /**
     * One session as shown on screen; hash is what resetAuthorization targets, and the seeded
     * current row uses 0.
     */
    private static class DeviceRow {
        final long hash;
        final String name;
        final String region;
        final boolean current;

        DeviceRow(long hash, String name, String region, boolean current) {
            this.hash = hash;
            this.name = name;
            this.region = region;
            this.current = current;
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        // Seeded rows are used only when shouldUsePsdMock holds; otherwise both lists start empty
        // and the network load below fills them.
        if (shouldUsePsdMock()) {
            seedMockRows();
        } else {
            currentDevices.clear();
            loggedOutDevices.clear();
        }

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);

        content = new FrameLayout(context);
        root.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // The first render draws empty sections; loadAuthorizations renders again at once with the
        // progress label and once more when the reply arrives.
        render(context);
        if (!shouldUsePsdMock()) {
            loadAuthorizations(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    private void updateScaleFactor() {
        // Example: a 1080 px wide screen at density 2.625 is about 411 dp, which gives a
        // scaleFactor of 411/375 ≈ 1.096; a zero width falls back to the design width and a factor
        // of 1.
        final float screenWidthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        final float designWidthDp = screenWidthDp > 0 ? screenWidthDp : DESIGN_WIDTH_DP;
        scaleFactor = designWidthDp / DESIGN_WIDTH_DP;
    }

    /**
     * Scales a design dp value, then converts it to pixels.
     */
    private int px(float dp) {
        return AndroidUtilities.dp(dp * scaleFactor);
    }

    private float sf(float value) {
        return value * scaleFactor;
    }

    /**
     * Converts psd units to scaled dp as a float; 1125 psd is 375 dp at scale 1 and about 411 dp
     * at scale 1.096.
     */
    private float sp(float psd) {
        return psd / PSD_UNIT * scaleFactor;
    }

    /**
     * Same as sp but rounded to whole dp, for sizes that must be int.
     */
    private int psd(float psd) {
        return Math.round(sp(psd));
    }

    /**
     * Negative values are returned unchanged, so sizes below zero keep their meaning; other values
     * are scaled and rounded, so 10 at scale 1.2 gives 12.
     */
    private int s(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    /**
     * True only when the build is a debug build or the package name matches a decoded value, and a
     * boolean in a private preference file is also set; that boolean defaults to false.
     */
    private boolean shouldUsePsdMock() {
        final String packageName = ApplicationLoader.applicationContext.getPackageName();
        final boolean gatMockBuild = BuildVars.DEBUG_VERSION || StringDecoder.decodeString("").intern().equals(packageName);
        return gatMockBuild && ApplicationLoader.applicationContext
                .getSharedPreferences(StringDecoder.decodeString("").intern(), Context.MODE_PRIVATE)
                .getBoolean(StringDecoder.decodeString("").intern(), false);
    }

    /**
     * Replaces both lists with one current row and two removable rows, using the fixed hashes 0, 1
     * and 2.
     */
    private void seedMockRows() {
        currentDevices.clear();
        loggedOutDevices.clear();
        currentDevices.add(new DeviceRow(0L, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), true));
        loggedOutDevices.add(new DeviceRow(1L, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), false));
        loggedOutDevices.add(new DeviceRow(2L, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), false));
    }

    /**
     * Rebuilds the whole screen from scratch, so it must run after every change to the lists or to
     * loading; content must already exist.
     */
    private void render(Context context) {
        content.removeAllViews();
        content.setBackgroundColor(Color.WHITE);
        buildTopBar(context);

        // The scroll window and the body inside it are both 2071 psd tall, which is the height of
        // the body background image.
        final ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        addPsdView(content, scrollView, 1125, PSD_BODY_HEIGHT, 0, PSD_BODY_TOP);

        final FrameLayout body = new FrameLayout(context);
        scrollView.addView(body, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, psd(PSD_BODY_HEIGHT), Gravity.TOP));
        addPsdImage(body, context, R.drawable.im_device_body_bg, 1125, PSD_BODY_HEIGHT, 0, 0, ImageView.ScaleType.FIT_XY);

        // Sections stack downward from psd 185 in the body; buildSection returns the psd position
        // where its section ends.
        float psdCursor = 185f;
        psdCursor = buildSection(context, body, psdCursor, StringDecoder.decodeString("").intern(), currentDevices, false);
        final float minimumLoggedTop = 614f;
        final float minimumLoggedGap = 82f;
        // The second section starts at psd 614 or at least 82 below the first, whichever is lower.
        // With one current row the first ends at 185+347=532, and 532+82 gives exactly 614; two
        // current rows push it to 185+589+82=856.
        psdCursor = Math.max(minimumLoggedTop, psdCursor + minimumLoggedGap);
        buildSection(context, body, psdCursor, StringDecoder.decodeString("").intern(), loggedOutDevices, true);

        // The label sits at psd 2240 in content, outside the scrolling body, so it stays in place
        // while the list scrolls.
        if (loading) {
            final TextView progress = text(context, StringDecoder.decodeString("").intern(), 12, 0xFF666666, true);
            progress.setGravity(Gravity.CENTER);
            addPsdView(content, progress, 1125, 72, 0, 2240);
        }
    }

    /**
     * The top bar image spans psd 199 to 367. An invisible 180×160 psd view over its left edge
     * acts as the back button and closes the fragment.
     */
    private void buildTopBar(Context context) {
        addPsdImage(content, context, R.drawable.im_device_top_bar, 1125, PSD_TOP_BAR_HEIGHT, 0, PSD_TOP_BAR_TOP, ImageView.ScaleType.FIT_XY);

        final View back = addPsdView(content, new View(context), 180, 160, 0, 205);
        back.setOnClickListener(v -> finishFragment());
    }

    /**
     * Draws a titled panel whose height grows with the row count and places one row every
     * PSD_ROW_STEP inside it. It returns psdTop plus the section height, without the extra panel
     * margin.
     */
    private float buildSection(Context context, FrameLayout parent, float psdTop, String title, ArrayList<DeviceRow> rows, boolean removable) {
        final float psdWidth = 1114f;
        // The removable panel's base height fits two rows and the current panel's fits one;
        // rowOffset holds that count, so only rows beyond it add height. Three removable rows give
        // 620 + (3 − 2) × 242 = 862 psd, and an empty list counts as one row and keeps the base
        // height.
        final float baseHeight = removable ? 620f : 347f;
        final int visibleRows = Math.max(1, rows.size());
        final int rowOffset = removable ? 2 : 1;
        final float psdSectionHeight = baseHeight + (Math.max(0, visibleRows - rowOffset) * PSD_ROW_STEP);
        // The panel reaches 30 psd units past the space the section takes up.
        final float psdHeight = psdSectionHeight + 30f;
        final FrameLayout section = new FrameLayout(context);
        addPsdView(parent, section, psdWidth, psdHeight, 13, psdTop);

        final int panelRes = removable ? R.drawable.im_device_panel_logged_bg : R.drawable.im_device_panel_current_bg;
        section.addView(cutImage(context, panelRes, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(psd(psdWidth), psd(psdHeight), Gravity.TOP | Gravity.LEFT));

        final TextView heading = text(context, title, 14, 0xFF000000, true);
        heading.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        section.addView(heading, LayoutHelper.createFrame(sp(520), sp(58), Gravity.TOP | Gravity.LEFT, sp(50), sp(25), 0, 0));

        // Rows start at psd 97 in the removable panel and at psd 96 in the current one.
        float rowTop = removable ? 97f : 96f;
        // An empty list shows a centred placeholder message instead of rows, placed 35 psd below
        // the first row position.
        if (rows.isEmpty()) {
            final TextView empty = text(context, removable ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 12, 0xFF888888, true);
            empty.setGravity(Gravity.CENTER);
            section.addView(empty, LayoutHelper.createFrame(sp(780), sp(120), Gravity.TOP | Gravity.LEFT, sp(170), sp(35 + rowTop), 0, 0));
        }
        for (DeviceRow row : rows) {
            addDeviceRow(context, section, row, rowTop, removable);
            rowTop += PSD_ROW_STEP;
        }
        return psdTop + psdSectionHeight;
    }

    /**
     * Adds one 1034×242 psd card with an icon, a name and a region; removable cards also get a
     * delete button.
     */
    private void addDeviceRow(Context context, FrameLayout section, DeviceRow row, float psdTop, boolean removable) {
        final FrameLayout item = new FrameLayout(context);
        section.addView(item, LayoutHelper.createFrame((int) psd(PSD_ROW_WIDTH), (int) psd(PSD_ROW_HEIGHT), Gravity.TOP | Gravity.LEFT, sp(34), sp(psdTop), 0, 0));

        item.addView(cutImage(context, R.drawable.im_device_row_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(psd(PSD_ROW_WIDTH), psd(PSD_ROW_HEIGHT), Gravity.TOP | Gravity.LEFT));
        item.addView(cutImage(context, R.drawable.im_device_icon_phone, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(sp(100), sp(100), Gravity.TOP | Gravity.LEFT, sp(41), sp(34), 0, 0));

        // Name and region are single-line and ellipsised. On API 26 and later they also shrink
        // uniformly to fit, down to 10 dp and 8 dp.
        final TextView name = text(context, row.name, 15, 0xFF777777, true);
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        name.setSingleLine(true);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        if (Build.VERSION.SDK_INT >= 26) {
            name.setAutoSizeTextTypeUniformWithConfiguration(10, 15, 1, TypedValue.COMPLEX_UNIT_DIP);
        }
        // Removable rows narrow the text to 570 psd so it ends before the delete button at psd
        // 787; current rows use 780.
        item.addView(name, LayoutHelper.createFrame(sp(removable ? 570 : 780), sp(62), Gravity.TOP | Gravity.LEFT, sp(178), sp(26), 0, 0));

        final TextView region = text(context, row.region, 11, 0xFF777777, true);
        region.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        region.setSingleLine(true);
        region.setMaxLines(1);
        region.setEllipsize(TextUtils.TruncateAt.END);
        if (Build.VERSION.SDK_INT >= 26) {
            region.setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, TypedValue.COMPLEX_UNIT_DIP);
        }
        item.addView(region, LayoutHelper.createFrame(sp(removable ? 570 : 780), sp(55), Gravity.TOP | Gravity.LEFT, sp(178), sp(92), 0, 0));

        if (removable) {
            final FrameLayout deleteButton = new FrameLayout(context);
            deleteButton.setClickable(true);
            // The tap passes this exact row object, which terminateAuthorization later removes by
            // reference.
            deleteButton.setOnClickListener(v -> terminateAuthorization(context, row));
            item.addView(deleteButton, LayoutHelper.createFrame(sp(202), sp(74), Gravity.TOP | Gravity.LEFT, sp(787), sp(132), 0, 0));
            deleteButton.addView(cutImage(context, R.drawable.im_device_delete_button_bg, ImageView.ScaleType.FIT_XY),
                    LayoutHelper.createFrame(sp(202), sp(74), Gravity.TOP | Gravity.LEFT));
            deleteButton.addView(cutImage(context, R.drawable.im_device_delete_icon, ImageView.ScaleType.FIT_CENTER),
                    LayoutHelper.createFrame(sp(26), sp(26), Gravity.TOP | Gravity.LEFT, sp(14), sp(13), 0, 0));
            final TextView deleteText = text(context, StringDecoder.decodeString("").intern(), 8, 0xFF000000, true);
            deleteText.setGravity(Gravity.CENTER);
            deleteButton.addView(deleteText, LayoutHelper.createFrame(sp(126), sp(34), Gravity.TOP | Gravity.LEFT, sp(46), sp(10), 0, 0));
        }
    }

    /**
     * psdFont is a dp size scaled by scaleFactor, not a psd unit; 14 at scale 1.096 becomes about
     * 15.3 dp.
     */
    private TextView text(Context context, String value, int psdFont, int color, boolean bold) {
        final TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(psdFont));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        final ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * Unlike addPsdImage, this works in design dp through s() rather than in psd units.
     */
    private ImageView addImage(FrameLayout parent, Context context, int resId, int width, int height, int left, int top, ImageView.ScaleType scaleType) {
        final ImageView image = cutImage(context, resId, scaleType);
        addView(parent, image, width, height, left, top);
        return image;
    }

    private ImageView addPsdImage(FrameLayout parent, Context context, int resId, float psdWidth, float psdHeight, float psdLeft, float psdTop, ImageView.ScaleType scaleType) {
        final ImageView image = cutImage(context, resId, scaleType);
        addPsdView(parent, image, psdWidth, psdHeight, psdLeft, psdTop);
        return image;
    }

    /**
     * Integer counterpart of addPsdView: every size and offset goes through s(), so negative sizes
     * pass through unscaled.
     */
    private void addView(FrameLayout parent, View view, int width, int height, int left, int top) {
        parent.addView(view, LayoutHelper.createFrame(s(width), s(height), Gravity.TOP | Gravity.LEFT, s(left), s(top), 0, 0));
    }

    /**
     * Converts psd sizes to rounded dp and psd offsets to float dp, anchored at the top left of
     * the parent.
     */
    private View addPsdView(FrameLayout parent, View view, float psdWidth, float psdHeight, float psdLeft, float psdTop) {
        parent.addView(view, LayoutHelper.createFrame(psd(psdWidth), psd(psdHeight), Gravity.TOP | Gravity.LEFT, sp(psdLeft), sp(psdTop), 0, 0));
        return view;
    }

    /**
     * Corner radius and stroke width are design dp scaled to pixels; no stroke is drawn when its
     * width is zero or less.
     */
    private GradientDrawable roundRect(int color, int radius, int strokeColor, int strokeWidth) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radius));
        if (strokeWidth > 0) {
            drawable.setStroke(px(strokeWidth), strokeColor);
        }
        return drawable;
    }

    /**
     * Shows the progress state at once, then requests every session; the reply is handled on the
     * UI thread, where the views and lists are changed.
     */
    private void loadAuthorizations(Context context) {
        loading = true;
        render(context);
        final TL_account.getAuthorizations request = new TL_account.getAuthorizations();
        final int requestId = ConnectionsManager.getInstance(currentAccount).sendRequest(
                request,
                (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                    loading = false;
                    // Both lists are cleared on every reply, so after an error both sections show
                    // their empty message.
                    currentDevices.clear();
                    loggedOutDevices.clear();
                    if (error == null && response instanceof TL_account.authorizations) {
                        final TL_account.authorizations authorizations = (TL_account.authorizations) response;
                        for (TLRPC.TL_authorization auth : authorizations.authorizations) {
                            if (auth == null) {
                                continue;
                            }
                            final DeviceRow row = deviceRowFromAuthorization(auth);
                            // A session counts as current when its current field is true or bit 0
                            // of flags is set; every other session goes to the removable list.
                            if (auth.current || (auth.flags & 1) != 0) {
                                currentDevices.add(row);
                            } else {
                                loggedOutDevices.add(row);
                            }
                        }
                    } else {
                        // Server error text passes through GatUserMessage.forDisplay with this
                        // fallback; when there is no error text, the fallback alone is shown.
                        final String fallback = StringDecoder.decodeString("").intern();
                        showModal(StringDecoder.decodeString("").intern(), error != null && !TextUtils.isEmpty(error.text)
                                ? GatUserMessage.forDisplay(error.text, fallback) : fallback);
                    }
                    // Redraws only if the view tree has been built.
                    if (content != null) {
                        render(context);
                    }
                }),
                ConnectionsManager.RequestFlagFailOnServerErrors
        );
        // Binds the request id to this fragment's classGuid.
        ConnectionsManager.getInstance(currentAccount).bindRequestToGuid(requestId, classGuid);
    }

    /**
     * The name falls back from device_model to platform plus system version. After that it uses
     * the local device name only for the current session and a decoded default for other sessions.
     */
    private DeviceRow deviceRowFromAuthorization(TLRPC.TL_authorization auth) {
        final boolean current = auth.current || (auth.flags & 1) != 0;
        final String name = firstNonEmpty(
                auth.device_model,
                joinDeviceName(auth.platform, auth.system_version),
                current ? localDeviceName() : StringDecoder.decodeString("").intern()
        );
        final String location = firstNonEmpty(auth.region, auth.country, auth.ip);
        // Current sessions show a fixed label; other sessions show date_active formatted by
        // LocaleController.
        final String active = current
                ? StringDecoder.decodeString("").intern()
                : LocaleController.formatDateTime(auth.date_active, true);
        // With no region, country or IP, the line holds only the activity text; otherwise location
        // and activity are joined by a decoded separator.
        final String region = TextUtils.isEmpty(location) ? active : location + StringDecoder.decodeString("").intern() + active;
        return new DeviceRow(auth.hash, name, region, current);
    }

    /**
     * Prefers Build.MODEL, then Build.DEVICE, then a decoded default.
     */
    private String localDeviceName() {
        return firstNonEmpty(Build.MODEL, Build.DEVICE, StringDecoder.decodeString("").intern());
    }

    /**
     * Trims both parts and, if either is empty, returns the other alone. ("Android", null) gives
     * "Android", and two empty parts give "", which lets firstNonEmpty move on to the next choice.
     */
    private String joinDeviceName(String platform, String systemVersion) {
        final String left = platform == null ? "" : platform.trim();
        final String right = systemVersion == null ? "" : systemVersion.trim();
        if (TextUtils.isEmpty(left) || TextUtils.isEmpty(right)) {
            return (left + right).trim();
        }
        return (left + StringDecoder.decodeString("").intern() + right).trim();
    }

    /**
     * Returns the first value that is not null, empty or blank, trimmed. (null, "  ", " Pixel 7 ")
     * gives "Pixel 7"; if all are blank the result is "".
     */
    private String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Null rows, current rows and rows with hash 0 return before any request, so the session in
     * use is never ended here.
     */
    private void terminateAuthorization(Context context, DeviceRow row) {
        if (row == null || row.current || row.hash == 0) {
            return;
        }
        final TL_account.resetAuthorization request = new TL_account.resetAuthorization();
        request.hash = row.hash;
        final int requestId = ConnectionsManager.getInstance(currentAccount).sendRequest(
                request,
                (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                    // Only a TL_boolTrue reply counts as success. Any other response or error
                    // shows a dialog and keeps the row in the list.
                    if (error == null && response instanceof TLRPC.TL_boolTrue) {
                        loggedOutDevices.remove(row);
                        render(context);
                    } else {
                        final String message = error != null && !TextUtils.isEmpty(error.text)
                                ? GatUserMessage.forDisplay(error.text, StringDecoder.decodeString("").intern())
                                : StringDecoder.decodeString("").intern();
                        showModal(StringDecoder.decodeString("").intern(), message);
                    }
                }),
                ConnectionsManager.RequestFlagFailOnServerErrors
        );
        ConnectionsManager.getInstance(currentAccount).bindRequestToGuid(requestId, classGuid);
    }

    /**
     * Does nothing when no parent activity is attached, so a reply that arrives then shows no
     * dialog.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Returns a fixed decoded string rather than a description of the fragment's state.
     */
    @Override
    public String toString() {
        return StringDecoder.decodeString("").intern();
    }
}
