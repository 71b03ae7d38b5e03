/*
 * Stores each account's chat appearance choices, a font-size value and a background value, in
 * account-specific SharedPreferences and applies them to views. Font scaling walks a view tree and
 * keeps each TextView's unscaled size in a weak map, so repeated passes scale from that base
 * instead of compounding. FontScaleBinding reruns the pass before drawing whenever the layout
 * changes. Backgrounds are normalized against built-in values and image files imported into a
 * per-account directory, then turned into drawables, first through GatChatBackgroundCatalog and
 * then through local fallbacks. Every save that changes the stored values increments a revision
 * counter that readers can compare.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.WeakHashMap;

public final class GatChatAppearanceSettings {
    public static final String BACKGROUND_DEFAULT = "";
    public static final String BACKGROUND_HARBOR = "";
    public static final String BACKGROUND_JADE = "";
    public static final String BACKGROUND_LIGHT_BLUE = "";
    public static final String BACKGROUND_GOLD = "";
    public static final String BACKGROUND_CUSTOM = "";
    private static final String BACKGROUND_CUSTOM_PREFIX = "";

    private static final String KEY_FONT_SIZE = "";
    private static final String KEY_BACKGROUND = "";
    private static final String KEY_REVISION = "";

    /**
     * Keys are held weakly, so a TextView its screen no longer references can be collected
     * together with its entry. The stored state lets later passes scale from the remembered base
     * size rather than from a size that was already scaled.
     */
    private static final WeakHashMap<TextView, TextSizeState> ORIGINAL_TEXT_SIZES = new WeakHashMap<>();

    private GatChatAppearanceSettings() {
    }

    public static float getFontScale(int currentAccount) {
        return getFontScaleForValue(getFontSize(currentAccount));
    }

    /**
     * Maps each of six recognised size values to a multiplier between 0.78 and 1.22. Any other
     * value, null included, yields 1, so an unrecognised stored value leaves text unscaled.
     */
    public static float getFontScaleForValue(String value) {
        if (StringDecoder._se_v1("").intern().equals(value)) return 0.78f;
        if (StringDecoder._se_v1("").intern().equals(value)) return 0.86f;
        if (StringDecoder._se_v1("").intern().equals(value)) return 0.94f;
        if (StringDecoder._se_v1("").intern().equals(value)) return 1.07f;
        if (StringDecoder._se_v1("").intern().equals(value)) return 1.14f;
        if (StringDecoder._se_v1("").intern().equals(value)) return 1.22f;
        return 1f;
    }

    public static void applyFontScale(View view, int currentAccount) {
        applyFontScale(view, getFontScale(currentAccount));
    }

    /**
     * Recurses depth-first through ViewGroup children. Returns true if any TextView in the subtree
     * ends up with a different size; FontScaleBinding uses that result to decide whether the frame
     * must be laid out again.
     */
    private static boolean applyFontScale(View view, float scale) {
        if (view == null) return false;
        boolean changed = false;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            float oldSize = textView.getTextSize();
            TextSizeState state = ORIGINAL_TEXT_SIZES.get(textView);
            if (state == null) {
                state = new TextSizeState(oldSize);
                ORIGINAL_TEXT_SIZES.put(textView, state);
            } else if (!state.messageText && Math.abs(oldSize - state.applied) > 0.01f) {
                state.original = oldSize;
            }
            // Message text gets an absolute size converted through dp; every other TextView
            // multiplies its remembered base. On a phone at scale 0.86 the message size is
            // round(16 × 0.86) = round(13.76) = 14, then converted with dp.
            float newSize = state.messageText ? AndroidUtilities.dp(getMessageFontSizeForScale(scale)) : state.original * scale;
            if (Math.abs(oldSize - newSize) > 0.01f) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                // Reads the size back from the view instead of trusting newSize, so the result
                // reports only a change that actually took effect.
                changed = Math.abs(oldSize - textView.getTextSize()) > 0.01f;
            }
            // Stores the size now in effect so the check above can detect outside changes on the
            // next pass.
            state.applied = textView.getTextSize();
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                changed |= applyFontScale(viewGroup.getChildAt(i), scale);
            }
        }
        return changed;
    }

    public static int getMessageFontSize(int currentAccount) {
        return getMessageFontSizeForScale(getFontScale(currentAccount));
    }

    private static int getMessageFontSizeForScale(float scale) {
        // The base is 18 on tablets and 16 otherwise, rounded to a whole unit. Example: a tablet
        // at scale 1.22 gives 21.96, which rounds to 22.
        return Math.round((AndroidUtilities.isTablet() ? 18f : 16f) * scale);
    }

    /**
     * Sets the size immediately and replaces any earlier state with one flagged as message text.
     * Later applyFontScale passes then recompute this view's size from the scale instead of
     * scaling its current size.
     */
    public static void applyMessageFontSize(TextView textView, int currentAccount) {
        float size = AndroidUtilities.dp(getMessageFontSize(currentAccount));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        TextSizeState state = new TextSizeState(size);
        state.messageText = true;
        ORIGINAL_TEXT_SIZES.put(textView, state);
    }

    public static String getFontSize(int currentAccount) {
        return preferences(currentAccount).getString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
    }

    public static String getBackground(int currentAccount) {
        // The background is normalized on every read, so a stored custom value whose file has gone
        // is returned as the default.
        return normalizeBackground(currentAccount, preferences(currentAccount).getString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
    }

    public static long getRevision(int currentAccount) {
        // Returns 0 until the first write that changes the settings.
        return preferences(currentAccount).getLong(StringDecoder._se_v1("").intern(), 0);
    }

    /**
     * Both inputs are normalized before they are compared or stored. The write is skipped only
     * when the font key already exists and both stored strings equal the new ones. As a result the
     * very first save always writes, and the revision grows only on real changes.
     */
    public static void save(int currentAccount, String fontSize, String background) {
        SharedPreferences preferences = preferences(currentAccount);
        String normalizedFontSize = normalizeFontSize(fontSize);
        String normalizedBackground = normalizeBackground(currentAccount, background);
        String fontSizeKey = StringDecoder._se_v1("").intern();
        String backgroundKey = StringDecoder._se_v1("").intern();
        if (preferences.contains(fontSizeKey)
                && normalizedFontSize.equals(preferences.getString(fontSizeKey, StringDecoder._se_v1("").intern()))
                && normalizedBackground.equals(preferences.getString(backgroundKey, StringDecoder._se_v1("").intern()))) {
            return;
        }
        String revisionKey = StringDecoder._se_v1("").intern();
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate getRevision already sees the incremented value.
        preferences.edit()
                .putString(fontSizeKey, normalizedFontSize)
                .putString(backgroundKey, normalizedBackground)
                .putLong(revisionKey, preferences.getLong(revisionKey, 0) + 1)
                .apply();
    }

    /**
     * Increments the revision without touching the stored values, so readers comparing revisions
     * see a change even when the stored strings are the same.
     */
    static void invalidateBackgrounds(int currentAccount) {
        SharedPreferences preferences = preferences(currentAccount);
        String revisionKey = StringDecoder._se_v1("").intern();
        preferences.edit().putLong(revisionKey, preferences.getLong(revisionKey, 0) + 1).apply();
    }

    /**
     * Once a font size has ever been stored locally, the local value wins. The server value,
     * normalized, is used only before the first local save.
     */
    public static String mergeServerFontSize(int currentAccount, String serverValue) {
        SharedPreferences preferences = preferences(currentAccount);
        String fontSizeKey = StringDecoder._se_v1("").intern();
        if (preferences.contains(fontSizeKey)) {
            return normalizeFontSize(preferences.getString(fontSizeKey, StringDecoder._se_v1("").intern()));
        }
        return normalizeFontSize(serverValue);
    }

    /**
     * Follows the same rule as the font size, but decides by whether the background key exists;
     * the local branch returns the normalized stored value.
     */
    public static String mergeServerBackground(int currentAccount, String serverValue) {
        SharedPreferences preferences = preferences(currentAccount);
        if (preferences.contains(StringDecoder._se_v1("").intern())) {
            return getBackground(currentAccount);
        }
        return normalizeBackground(currentAccount, serverValue);
    }

    /**
     * The order is: three fixed values, then one value listed only while it is the current
     * selection, then the single per-account custom file if it exists, then imported files sorted
     * oldest first by modification time.
     */
    public static ArrayList<String> getAvailableBackgrounds(int currentAccount) {
        ArrayList<String> values = new ArrayList<>();
        values.add(StringDecoder._se_v1("").intern());
        values.add(StringDecoder._se_v1("").intern());
        values.add(StringDecoder._se_v1("").intern());

        String selectedBackground = getBackground(currentAccount);
        String lightBlue = StringDecoder._se_v1("").intern();
        if (lightBlue.equals(selectedBackground)) {
            values.add(lightBlue);
        }
        if (getCustomBackgroundFile(currentAccount).isFile()) {
            values.add(StringDecoder._se_v1("").intern());
        }
        File[] files = getCustomBackgroundDirectory(currentAccount).listFiles(file ->
                file.isFile()
                        && file.getName().startsWith(StringDecoder._se_v1("").intern())
                        && file.getName().endsWith(StringDecoder._se_v1("").intern()));
        // listFiles returns null when the directory does not exist or cannot be read, for example
        // before any import.
        if (files != null) {
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File file : files) {
                values.add(StringDecoder._se_v1("").intern() + file.getName());
            }
        }
        return values;
    }

    /**
     * Built-in values are refused. A value matching one particular constant counts as deleted
     * without touching any file. Other custom values count as deleted if their file is already
     * missing or if removing it succeeds.
     */
    public static boolean deleteBackground(int currentAccount, String value) {
        if (isBuiltInBackground(value)) {
            return false;
        }
        boolean wasSelected = value != null && value.equals(getBackground(currentAccount));
        boolean deleted = StringDecoder._se_v1("").intern().equals(value);
        if (!deleted && isCustomBackground(value)) {
            File file = getBackgroundFile(currentAccount, value);
            deleted = !file.exists() || file.delete();
        }
        // When the deleted background was the current selection, it is replaced while the font
        // size is kept, so the stored choice never names something that was removed.
        if (deleted && wasSelected) {
            save(currentAccount, getFontSize(currentAccount), StringDecoder._se_v1("").intern());
        }
        return deleted;
    }

    /**
     * Copies the source to a temporary file, decodes it within 1080×1920 bounds, and re-encodes it
     * as JPEG at quality 90 under the final name. It then returns the stored value for the new
     * file. The temporary file is deleted on success and on every failure path after it is
     * created.
     */
    public static String importCustomBackground(Context context, int currentAccount, Uri uri) throws Exception {
        if (context == null || uri == null) {
            throw new IllegalArgumentException(StringDecoder._se_v1("").intern());
        }
        File directory = getCustomBackgroundDirectory(currentAccount);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException(StringDecoder._se_v1("").intern());
        }
        long timestamp = System.currentTimeMillis();
        String namePrefix = StringDecoder._se_v1("").intern();
        String nameSuffix = StringDecoder._se_v1("").intern();
        // File names come from the current time. If a name is taken, the timestamp is incremented
        // until a free one is found: when ...1000 exists, ...1001 is tried, and so on.
        File file = new File(directory, namePrefix + timestamp + nameSuffix);
        while (file.exists()) {
            timestamp++;
            file = new File(directory, namePrefix + timestamp + nameSuffix);
        }
        File temporaryFile = new File(file.getParentFile(), file.getName() + StringDecoder._se_v1("").intern());
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             FileOutputStream outputStream = new FileOutputStream(temporaryFile, false)) {
            if (inputStream == null) {
                throw new IllegalArgumentException(StringDecoder._se_v1("").intern());
            }
            byte[] buffer = new byte[32 * 1024];
            long copied = 0;
            int read;
            // The running total is checked before each write, so a source that goes over the limit
            // is rejected before that chunk reaches the temporary file.
            while ((read = inputStream.read(buffer)) >= 0) {
                copied += read;
                // refuse sources larger than 24 MiB
                if (copied > 24L * 1024L * 1024L) {
                    throw new IllegalArgumentException(StringDecoder._se_v1("").intern());
                }
                outputStream.write(buffer, 0, read);
            }
        } catch (Exception e) {
            temporaryFile.delete();
            throw e;
        }

        Bitmap source = ImageLoader.loadBitmap(temporaryFile.getAbsolutePath(), null, 1080, 1920, true);
        // A null bitmap means the copied data could not be decoded as an image, so the import is
        // rejected.
        if (source == null) {
            temporaryFile.delete();
            throw new IllegalArgumentException(StringDecoder._se_v1("").intern());
        }
        Bitmap result = source;
        // The final file is removed only when encoding fails. The finally block always recycles
        // the decoded bitmap and deletes the temporary file.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            if (!result.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                throw new IllegalStateException(StringDecoder._se_v1("").intern());
            }
        } catch (Exception e) {
            file.delete();
            throw e;
        } finally {
            source.recycle();
            temporaryFile.delete();
        }
        return StringDecoder._se_v1("").intern() + file.getName();
    }

    /**
     * Resolves a background value to a file. A prefixed value whose name passes the substring
     * checks maps into the per-account directory. Every other value falls back to a fixed name in
     * that directory, so the method never returns null.
     */
    public static File getBackgroundFile(int currentAccount, String value) {
        if (StringDecoder._se_v1("").intern().equals(value)) {
            return getCustomBackgroundFile(currentAccount);
        }
        if (value != null && value.startsWith(StringDecoder._se_v1("").intern())) {
            // strip the custom background prefix
            String fileName = value.substring(7);
            if (!fileName.contains(StringDecoder._se_v1("").intern())
                    && !fileName.contains(StringDecoder._se_v1("").intern())) {
                return new File(getCustomBackgroundDirectory(currentAccount), fileName);
            }
        }
        return new File(getCustomBackgroundDirectory(currentAccount), StringDecoder._se_v1("").intern());
    }

    /**
     * Maps five known values to display strings; any other value, null included, gets the final
     * fallback string.
     */
    public static String getBackgroundName(String value) {
        if (StringDecoder._se_v1("").intern().equals(value)) {
            return StringDecoder._se_v1("").intern();
        }
        if (StringDecoder._se_v1("").intern().equals(value)) {
            return StringDecoder._se_v1("").intern();
        }
        if (StringDecoder._se_v1("").intern().equals(value)) {
            return StringDecoder._se_v1("").intern();
        }
        if (StringDecoder._se_v1("").intern().equals(value)) {
            return StringDecoder._se_v1("").intern();
        }
        if (StringDecoder._se_v1("").intern().equals(value)) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Exactly four values count as built-in. They are protected from deletion and are always kept
     * by normalization.
     */
    public static boolean isBuiltInBackground(String value) {
        return StringDecoder._se_v1("").intern().equals(value)
                || StringDecoder._se_v1("").intern().equals(value)
                || StringDecoder._se_v1("").intern().equals(value)
                || StringDecoder._se_v1("").intern().equals(value);
    }

    /**
     * Resolution order is: the catalog drawable, then a flat grey for the default, two bundled
     * wallpapers, a light-blue colour, and finally a custom file decoded on each call. Anything
     * left over, including an undecodable file, becomes the same grey.
     */
    public static Drawable getBackgroundDrawable(Context context, int currentAccount, String value) {
        boolean isEmptyValue = StringDecoder._se_v1("").intern().equals(value);
        String defaultBackground = StringDecoder._se_v1("").intern();
        if (isEmptyValue) {
            value = defaultBackground;
        }
        Drawable catalogDrawable = GatChatBackgroundCatalog.drawable(context, currentAccount, value);
        if (catalogDrawable != null) {
            return catalogDrawable;
        }
        if (defaultBackground.equals(value)) {
            return new ColorDrawable(0xffededed);
        }
        int resource = 0;
        if (StringDecoder._se_v1("").intern().equals(value)) {
            resource = R.drawable.im_chat_wallpaper_harbor;
        } else if (StringDecoder._se_v1("").intern().equals(value)) {
            resource = R.drawable.im_chat_wallpaper_jade;
        }
        if (resource != 0) {
            // mutate() gives this drawable its own state, so changing it does not affect other
            // users of the same resource.
            return context.getResources().getDrawable(resource).mutate();
        }
        if (StringDecoder._se_v1("").intern().equals(value)) {
            return new ColorDrawable(0xffc8edff);
        }
        if (isCustomBackground(value)) {
            File file = getBackgroundFile(currentAccount, value);
            Bitmap bitmap = ImageLoader.loadBitmap(file.getAbsolutePath(), null, 1080, 1920, true);
            if (bitmap != null) {
                return new BitmapDrawable(context.getResources(), bitmap);
            }
        }
        return new ColorDrawable(0xffededed);
    }

    public static View createBackgroundView(Context context, int currentAccount, int color) {
        // Refreshes the catalog before the view is built, so the view's first image comes from
        // current catalog data.
        refreshBackgrounds(currentAccount);
        return new BackgroundView(context, currentAccount);
    }

    public static File getCustomBackgroundFile(int currentAccount) {
        File directory = ApplicationLoader.getFilesDirFixed(StringDecoder._se_v1("").intern());
        // Returns the single custom file kept per account, whose name contains the account number.
        return new File(directory, StringDecoder._se_v1("").intern() + currentAccount + StringDecoder._se_v1("").intern());
    }

    public static void refreshBackgrounds(int currentAccount) {
        GatChatBackgroundCatalog.refresh(currentAccount);
    }

    /**
     * Accepts seven exact values, one of them the default; anything else, null included, becomes
     * the default.
     */
    private static String normalizeFontSize(String value) {
        String defaultFontSize = StringDecoder._se_v1("").intern();
        if (StringDecoder._se_v1("").intern().equals(value)
                || StringDecoder._se_v1("").intern().equals(value)
                || StringDecoder._se_v1("").intern().equals(value)
                || defaultFontSize.equals(value)
                || StringDecoder._se_v1("").intern().equals(value)
                || StringDecoder._se_v1("").intern().equals(value)
                || StringDecoder._se_v1("").intern().equals(value)) {
            return value;
        }
        return defaultFontSize;
    }

    /**
     * Checks run in order: empty input becomes the default, built-in values pass unchanged, a
     * custom value passes only while its file exists, one extra value is kept, and everything else
     * becomes the default.
     */
    private static String normalizeBackground(int currentAccount, String value) {
        boolean isEmptyValue = StringDecoder._se_v1("").intern().equals(value);
        String defaultBackground = StringDecoder._se_v1("").intern();
        if (isEmptyValue) {
            return defaultBackground;
        }
        if (isBuiltInBackground(value)) {
            return value;
        }
        if (isCustomBackground(value) && getBackgroundFile(currentAccount, value).isFile()) {
            return value;
        }
        String lightBlue = StringDecoder._se_v1("").intern();
        if (lightBlue.equals(value)) {
            return lightBlue;
        }
        return defaultBackground;
    }

    private static boolean isCustomBackground(String value) {
        return StringDecoder._se_v1("").intern().equals(value) || (value != null && value.startsWith(StringDecoder._se_v1("").intern()));
    }

    private static File getCustomBackgroundDirectory(int currentAccount) {
        return new File(ApplicationLoader.getFilesDirFixed(StringDecoder._se_v1("").intern()),
                StringDecoder._se_v1("").intern() + currentAccount);
    }

    /**
     * Each account has its own private preferences file, named with the account number appended.
     */
    private static SharedPreferences preferences(int currentAccount) {
        return ApplicationLoader.applicationContext.getSharedPreferences(StringDecoder._se_v1("").intern() + currentAccount, Context.MODE_PRIVATE);
    }

    /**
     * Holds the base size to scale from, the size last applied, and whether the view follows the
     * absolute message size.
     */
    private static final class TextSizeState {
        float original;
        float applied;
        boolean messageText;

        TextSizeState(float value) {
            original = value;
            applied = value;
        }
    }

    /**
     * Keeps a view tree's text sizes in step with the stored scale. Attaching registers layout and
     * pre-draw listeners; each layout marks the tree dirty, and the next pre-draw applies the
     * scale. When sizes change, that frame is cancelled and a new layout is requested, and the
     * next pass finds nothing to change.
     */
    public static final class FontScaleBinding implements View.OnAttachStateChangeListener,
            ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnPreDrawListener {
        private final View root;
        private final int account;
        private ViewTreeObserver observer;
        private boolean dirty = true;
        private boolean disposed;

        public FontScaleBinding(View root, int account) {
            this.root = root;
            this.account = account;
            root.addOnAttachStateChangeListener(this);
            // The attach callback does not fire for a view that is already attached, so the
            // handler is run directly here.
            if (root.isAttachedToWindow()) {
                onViewAttachedToWindow(root);
            }
        }

        /**
         * After this call, attach events are ignored and matches returns false, so the binding
         * cannot be reused.
         */
        public void dispose() {
            disposed = true;
            root.removeOnAttachStateChangeListener(this);
            removeTreeListeners();
        }

        public boolean matches(View root, int account) {
            return this.root == root && this.account == account && !disposed;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            if (disposed) {
                return;
            }
            // Drops listeners from any earlier observer before registering on the current one, so
            // the same binding is never registered twice.
            removeTreeListeners();
            observer = root.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(this);
            observer.addOnPreDrawListener(this);
            refresh();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            removeTreeListeners();
        }

        @Override
        public void onGlobalLayout() {
            dirty = true;
        }

        @Override
        public boolean onPreDraw() {
            if (disposed || !dirty) {
                return true;
            }
            dirty = false;
            if (applyFontScale(root, getFontScale(account))) {
                root.requestLayout();
                // Returning false cancels this frame, so the text is not drawn at its old size
                // before the requested layout runs.
                return false;
            }
            return true;
        }

        /**
         * Marks the tree dirty and forces a layout pass, so the next pre-draw reapplies the
         * current stored scale.
         */
        public void refresh() {
            dirty = true;
            root.requestLayout();
        }

        private void removeTreeListeners() {
            // ViewTreeObserver throws when a dead observer is used, so listeners are removed only
            // while it is still alive.
            if (observer != null && observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(this);
                observer.removeOnPreDrawListener(this);
            }
            observer = null;
        }
    }

    /**
     * Shows the account's current background, cropped to fill the view. It reloads the image when
     * attached and on every wallpaper notification received while attached.
     */
    private static final class BackgroundView extends ImageView implements NotificationCenter.NotificationCenterDelegate {
        private final int account;

        BackgroundView(Context context, int account) {
            super(context);
            this.account = account;
            setScaleType(ScaleType.CENTER_CROP);
            updateImage();
        }

        @Override
        public void didReceivedNotification(int id, int account, Object... args) {
            if (id == NotificationCenter.didSetNewWallpapper) {
                updateImage();
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.didSetNewWallpapper);
            updateImage();
        }

        @Override
        protected void onDetachedFromWindow() {
            NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.didSetNewWallpapper);
            super.onDetachedFromWindow();
        }

        /**
         * Reads and normalizes the stored background again and builds a new drawable on each call,
         * so a custom image is decoded again each time.
         */
        private void updateImage() {
            setImageDrawable(getBackgroundDrawable(getContext(), account, GatChatAppearanceSettings.getBackground(account)));
        }
    }
}
