/*
 * Keeps, per account, a small catalog of chat background images that the server names by SHA-256
 * hash and MIME type, and serves them as drawables. refresh asks the server for the current list
 * and stores the wanted references in a State. drawable then triggers load, which tries the disk
 * cache, may show the previously active image in the meantime, and otherwise calls download. Each
 * image, whether read from disk or downloaded, must pass the hash, MIME type and size checks in
 * decode before it is shown; finish then installs it, persists its reference and posts a change
 * notification. Network replies and queued disk work hand their results back through
 * runOnUIThread, where State is changed, and current() drops results for a State that was replaced
 * or whose user changed.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Base64;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

final class GatChatBackgroundCatalog {
    /**
     * The fixed catalog slots. Each name serves as the preferences key, as the key sent in
     * download requests and as the key matched in server replies, and its position is the array
     * index used throughout State.
     */
    private static final String[] KEYS = {
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern()};
    /**
     * Cap of 786,432 bytes on raw image data, applied to cached files, downloaded payloads and
     * decode input alike.
     */
    private static final int MAX_BYTES = 768 * 1024;
    private static final long REFRESH_INTERVAL = 60L * 1000L;
    /**
     * One State slot per account index, created lazily by state().
     */
    private static final State[] STATES = new State[4];
    /**
     * Queue for file reads, Base64 decoding, bitmap decoding and cache writes; results are handed
     * back with runOnUIThread.
     */
    private static final DispatchQueue QUEUE = new DispatchQueue(StringDecoder._se_v1("").intern());

    /**
     * Callback for request(); it receives null for every kind of failure, including timeout.
     */
    private interface Result {
        void complete(JSONObject response);
    }

    /**
     * hashes and mimeTypes hold the references the catalog currently wants, while activeHashes and
     * activeMimeTypes hold the last references that finish installed and persisted. loading marks
     * the hash being fetched so repeated drawable calls start only one load. failed marks a hash
     * that could not be obtained, so it is not retried until the next successful refresh clears
     * it.
     */
    private static final class State {
        final long userId;
        final SharedPreferences preferences;
        final String[] hashes = new String[KEYS.length];
        final String[] mimeTypes = new String[KEYS.length];
        final String[] activeHashes = new String[KEYS.length];
        final String[] activeMimeTypes = new String[KEYS.length];
        final Bitmap[] images = new Bitmap[KEYS.length];
        final String[] loading = new String[KEYS.length];
        final String[] failed = new String[KEYS.length];
        boolean refreshing;
        /**
         * Starting at minus the interval makes the first refresh pass the throttle, since now
         * minus this value is at least 60,000 ms.
         */
        long lastRefresh = -REFRESH_INTERVAL;

        /**
         * Preferences only ever hold references written by finish, so the persisted values are
         * taken as both wanted and active at startup.
         */
        State(int currentAccount) {
            userId = UserConfig.getInstance(currentAccount).getClientUserId();
            preferences = ApplicationLoader.applicationContext.getSharedPreferences(
                    StringDecoder._se_v1("").intern() + currentAccount,
                    Context.MODE_PRIVATE);
            for (int i = 0; i < KEYS.length; i++) {
                hashes[i] = preferences.getString(KEYS[i], "");
                mimeTypes[i] = preferences.getString(KEYS[i] + StringDecoder._se_v1("").intern(), "");
                activeHashes[i] = hashes[i];
                activeMimeTypes[i] = mimeTypes[i];
            }
        }
    }

    /**
     * A new State replaces the old one when the account's user id changes, so callbacks still
     * holding the old State fail current() and are ignored.
     */
    private static State state(int currentAccount) {
        State state = STATES[currentAccount];
        if (state == null || state.userId != UserConfig.getInstance(currentAccount).getClientUserId()) {
            state = new State(currentAccount);
            STATES[currentAccount] = state;
        }
        return state;
    }

    /**
     * The cache file name joins the account index and the hash, so each account and image version
     * gets its own file.
     */
    private static File imageFile(int currentAccount, String hash) {
        return new File(
                ApplicationLoader.getFilesDirFixed(StringDecoder._se_v1("").intern()),
                currentAccount + StringDecoder._se_v1("").intern() + hash
                        + StringDecoder._se_v1("").intern());
    }

    /**
     * True only while this exact State is still in its slot and belongs to the logged-in user; a
     * user id of zero or less counts as not current.
     */
    private static boolean current(int currentAccount, State state) {
        return STATES[currentAccount] == state
                && state.userId > 0
                && UserConfig.getInstance(currentAccount).getClientUserId() == state.userId;
    }

    /**
     * Clears cached backgrounds in the appearance settings and tells listeners that the wallpaper
     * changed, so they ask for drawables again.
     */
    private static void changed(int currentAccount) {
        GatChatAppearanceSettings.invalidateBackgrounds(currentAccount);
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.didSetNewWallpapper);
    }

    /**
     * Linear lookup of a slot name; returns -1 for unknown names, which callers treat as
     * rejection.
     */
    private static int index(String key) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An empty hash is valid only with an empty MIME type, meaning the slot has no image. A
     * non-empty hash must match the expected pattern, and its MIME type must be one of the two
     * accepted types.
     */
    private static boolean validImageReference(String hash, String mimeType) {
        return hash.isEmpty()
                ? mimeType.isEmpty()
                : hash.matches(StringDecoder._se_v1("").intern())
                        && (StringDecoder._se_v1("").intern().equals(mimeType)
                        || StringDecoder._se_v1("").intern().equals(mimeType));
    }

    /**
     * Returns null unless the bytes are non-empty, within MAX_BYTES and hash to exactly the given
     * lowercase hex SHA-256, so a corrupt or substituted file is never shown.
     */
    private static Bitmap decode(byte[] data, String hash, String mimeType) {
        if (data.length == 0
                || data.length > MAX_BYTES
                || !hash.equals(Utilities.bytesToHex(Utilities.computeSHA256(data)).toLowerCase(Locale.ROOT))) {
            return null;
        }
        // The first pass reads only the dimensions and detected MIME type, rejecting images over
        // 4096 pixels on a side or whose real type differs from the declared one.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0
                || options.outHeight <= 0
                || options.outWidth > 4096
                || options.outHeight > 4096
                || !mimeType.equals(options.outMimeType)) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size until the scaled size fits 1080 by 1920; for example, 4000 by
        // 3000 gives 2000 at size 2 and 1000 by 750 at size 4, which fits.
        while (options.outWidth / options.inSampleSize > 1080
                || options.outHeight / options.inSampleSize > 1920) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Common end of every load and download, called on the UI thread. The loading mark is cleared
     * only if it still names this hash, so a newer load keeps its mark.
     */
    private static void finish(int currentAccount, State state, int index, String hash, Bitmap image) {
        if (hash.equals(state.loading[index])) {
            state.loading[index] = null;
        }
        // Stale results, from a replaced State or a hash the catalog no longer wants, are recycled
        // rather than installed.
        if (!current(currentAccount, state) || !hash.equals(state.hashes[index])) {
            if (image != null) {
                image.recycle();
            }
            return;
        }
        // A failed fetch is remembered so load does not retry the same hash in a loop.
        if (image == null) {
            state.failed[index] = hash;
            return;
        }
        state.images[index] = image;
        state.activeHashes[index] = hash;
        state.activeMimeTypes[index] = state.mimeTypes[index];
        // The reference is persisted only once its image has decoded, so the preferences always
        // name an image that was verified.
        state.preferences.edit()
                .putString(KEYS[index], hash)
                .putString(KEYS[index] + StringDecoder._se_v1("").intern(), state.mimeTypes[index])
                .apply();
        state.failed[index] = null;
        changed(currentAccount);
    }

    private static void download(
            int currentAccount,
            State state,
            int index,
            String hash,
            String mimeType,
            File file) {
        // Asks the server for one slot's image by slot name and hash.
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder._se_v1("").intern(), KEYS[index])
                    .put(StringDecoder._se_v1("").intern(), hash);
        } catch (Exception ignore) {
        }
        request(currentAccount, state, StringDecoder._se_v1("").intern(), request, response -> {
            // The reply must echo the same slot, hash and MIME type; otherwise it is treated as a
            // failure.
            if (response == null
                    || !KEYS[index].equals(response.optString(StringDecoder._se_v1("").intern()))
                    || !hash.equals(response.optString(StringDecoder._se_v1("").intern()))
                    || !mimeType.equals(response.optString(StringDecoder._se_v1("").intern()))) {
                finish(currentAccount, state, index, hash, null);
                return;
            }
            String base64 = response.optString(StringDecoder._se_v1("").intern(), "");
            QUEUE.postRunnable(() -> {
                Bitmap image = null;
                try {
                    // 1,048,576 characters is the Base64 length of MAX_BYTES, computed as (786,432
                    // + 2) / 3 = 262,144 groups of 4, so oversized payloads are rejected before
                    // decoding.
                    if (base64.length() <= ((MAX_BYTES + 2) / 3) * 4) {
                        byte[] data = Base64.decode(base64, Base64.DEFAULT);
                        image = decode(data, hash, mimeType);
                        // The file is written only after decode has verified the data, so the
                        // cache holds only data that decodes.
                        if (image != null && (file.getParentFile().isDirectory() || file.getParentFile().mkdirs())) {
                            // Write to a temporary file first so a partial write never replaces the cached image
                            File temporary = new File(file.getPath() + StringDecoder._se_v1("").intern());
                            try (FileOutputStream output = new FileOutputStream(temporary)) {
                                output.write(data);
                            }
                            // If the rename fails, the temporary file is removed and the image is
                            // still shown, just not cached.
                            if (!temporary.renameTo(file)) {
                                temporary.delete();
                            }
                        }
                    }
                } catch (Exception | OutOfMemoryError ignore) {
                }
                Bitmap finalImage = image;
                AndroidUtilities.runOnUIThread(
                        () -> finish(currentAccount, state, index, hash, finalImage));
            });
        });
    }

    /**
     * Returns early for a stale State, an empty slot, or a hash already loading or already failed.
     */
    private static void load(int currentAccount, State state, int index) {
        String hash = state.hashes[index];
        if (!current(currentAccount, state)
                || hash.isEmpty()
                || hash.equals(state.loading[index])
                || hash.equals(state.failed[index])) {
            return;
        }
        state.loading[index] = hash;
        String mimeType = state.mimeTypes[index];
        File file = imageFile(currentAccount, hash);
        // The fallback is taken when a different, previously installed image exists but no bitmap
        // is in memory, as after a restart following a catalog change, so something can be shown
        // while the new image is fetched.
        String fallbackHash = state.activeHashes[index];
        String fallbackMimeType = state.activeMimeTypes[index];
        boolean fallback = !fallbackHash.isEmpty()
                && !hash.equals(fallbackHash)
                && state.images[index] == null;
        QUEUE.postRunnable(() -> {
            Bitmap image = readImage(file, hash, mimeType);
            Bitmap fallbackImage = null;
            if (image == null && fallback) {
                fallbackImage = readImage(
                        imageFile(currentAccount, fallbackHash),
                        fallbackHash,
                        fallbackMimeType);
            }
            Bitmap finalFallback = fallbackImage;
            AndroidUtilities.runOnUIThread(() -> {
                if (finalFallback != null) {
                    // The fallback is kept only if no other image arrived meanwhile and the active
                    // reference is unchanged; otherwise it is recycled.
                    if (current(currentAccount, state)
                            && fallbackHash.equals(state.activeHashes[index])
                            && state.images[index] == null) {
                        state.images[index] = finalFallback;
                        changed(currentAccount);
                    } else {
                        finalFallback.recycle();
                    }
                }
                // Stale and successful results both go to finish, which recycles or installs them;
                // only a cache miss for a still-wanted hash leads to a network download.
                if (!current(currentAccount, state) || !hash.equals(state.hashes[index])) {
                    finish(currentAccount, state, index, hash, image);
                } else if (image != null) {
                    finish(currentAccount, state, index, hash, image);
                } else {
                    download(currentAccount, state, index, hash, mimeType, file);
                }
            });
        });
    }

    /**
     * Reads the whole file and decodes it only if every byte was read; a short read, an I/O error
     * or running out of memory gives null, which load treats as a cache miss.
     */
    private static Bitmap readImage(File file, String hash, String mimeType) {
        try {
            if (file.isFile() && file.length() > 0 && file.length() <= MAX_BYTES) {
                byte[] data = new byte[(int) file.length()];
                try (FileInputStream input = new FileInputStream(file)) {
                    int offset = 0;
                    while (offset < data.length) {
                        int read = input.read(data, offset, data.length - offset);
                        if (read <= 0) break;
                        offset += read;
                    }
                    if (offset == data.length) {
                        return decode(data, hash, mimeType);
                    }
                }
            }
        } catch (Exception | OutOfMemoryError ignore) {
        }
        return null;
    }

    /**
     * Returns null for unknown keys, invalid references and empty slots. When the wanted hash
     * differs from the active one, it starts a load but still returns the older image if one is in
     * memory, so the background switches only after finish posts the change.
     */
    static Drawable drawable(Context context, int currentAccount, String key) {
        int popularIndex = index(key);
        if (popularIndex < 0) {
            return null;
        }
        State state = state(currentAccount);
        if (!validImageReference(state.hashes[popularIndex], state.mimeTypes[popularIndex])
                || state.hashes[popularIndex].isEmpty()) {
            return null;
        }
        if (state.images[popularIndex] == null
                || !state.hashes[popularIndex].equals(state.activeHashes[popularIndex])) {
            load(currentAccount, state, popularIndex);
        }
        if (state.images[popularIndex] == null) {
            return null;
        }
        // Each call wraps the shared State bitmap in a new drawable.
        return new BitmapDrawable(context.getResources(), state.images[popularIndex]);
    }

    /**
     * Runs at most once per REFRESH_INTERVAL with at most one request in flight; lastRefresh is
     * set before sending, so a failed request also waits out the interval.
     */
    static void refresh(int currentAccount) {
        State state = state(currentAccount);
        long now = SystemClock.elapsedRealtime();
        if (!current(currentAccount, state)
                || state.refreshing
                || now - state.lastRefresh < REFRESH_INTERVAL) {
            return;
        }
        state.refreshing = true;
        state.lastRefresh = now;
        request(currentAccount, state, StringDecoder._se_v1("").intern(), null, response -> {
            state.refreshing = false;
            JSONArray entries = response == null
                    ? null
                    : response.optJSONArray(StringDecoder._se_v1("").intern());
            // The reply must list exactly one entry per slot; any missing field, wrong type,
            // unknown or repeated key, or invalid reference drops the whole update, so after the
            // loop every slot has a value.
            if (entries == null || entries.length() != KEYS.length) {
                return;
            }
            String[] nextHashes = new String[KEYS.length];
            String[] nextMimeTypes = new String[KEYS.length];
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) {
                    return;
                }
                String keyName = StringDecoder._se_v1("").intern();
                String hashName = StringDecoder._se_v1("").intern();
                String mimeTypeName = StringDecoder._se_v1("").intern();
                if (!(entry.opt(keyName) instanceof String)
                        || !(entry.opt(hashName) instanceof String)
                        || !(entry.opt(mimeTypeName) instanceof String)) {
                    return;
                }
                int entryIndex = index(entry.optString(keyName));
                String hash = entry.optString(hashName, "");
                String mimeType = entry.optString(mimeTypeName, "");
                if (entryIndex < 0
                        || nextHashes[entryIndex] != null
                        || !validImageReference(hash, mimeType)) {
                    return;
                }
                nextHashes[entryIndex] = hash;
                nextMimeTypes[entryIndex] = mimeType;
            }
            SharedPreferences.Editor editor = state.preferences.edit();
            boolean changed = false;
            for (int i = 0; i < KEYS.length; i++) {
                changed |= !nextHashes[i].equals(state.hashes[i])
                        || !nextMimeTypes[i].equals(state.mimeTypes[i]);
                state.hashes[i] = nextHashes[i];
                state.mimeTypes[i] = nextMimeTypes[i];
                // Clearing failed marks lets previously failed hashes be fetched again on the next
                // drawable call, and counts as a change so listeners ask again.
                changed |= state.failed[i] != null;
                state.failed[i] = null;
                // Emptied slots lose their image and persisted reference at once; new non-empty
                // hashes are not loaded here but on the next drawable call.
                if (nextHashes[i].isEmpty()) {
                    state.images[i] = null;
                    state.activeHashes[i] = "";
                    state.activeMimeTypes[i] = "";
                    editor.remove(KEYS[i]).remove(KEYS[i] + StringDecoder._se_v1("").intern());
                }
            }
            editor.apply();
            if (changed) {
                changed(currentAccount);
            }
        });
    }

    /**
     * Sends the JSON body with an added action field as raw UTF-8 bytes. The reply is parsed as
     * JSON and accepted only if its success flag is true.
     */
    private static void request(
            int currentAccount,
            State state,
            String action,
            JSONObject body,
            Result result) {
        if (body == null) {
            body = new JSONObject();
        }
        try {
            body.put(StringDecoder._se_v1("").intern(), action);
        } catch (Exception e) {
            result.complete(null);
            return;
        }

        TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
        request.biz_data = new TLRPC.TL_bizDataRaw();
        request.biz_data.data = body.toString().getBytes(StandardCharsets.UTF_8);

        // These arrays let the response and timeout lambdas share state. Both run on the UI
        // thread, so whichever sets completed first wins and the other does nothing.
        final boolean[] completed = new boolean[]{false};
        final int[] requestId = new int[]{0};
        // Gives up on the request and reports no result if no answer arrives in time
        Runnable timeout = () -> {
            if (completed[0]) return;
            completed[0] = true;
            ConnectionsManager.getInstance(currentAccount).cancelRequest(requestId[0], false);
            if (current(currentAccount, state)) {
                result.complete(null);
            }
        };
        requestId[0] = ConnectionsManager.getInstance(currentAccount).sendRequest(
                request,
                (response, error) -> {
                    JSONObject json = null;
                    if (error == null && response instanceof TLRPC.TL_bizDataRaw) {
                        byte[] data = ((TLRPC.TL_bizDataRaw) response).data;
                        // Replies over 1,052,672 bytes or with invalid JSON become null.
                        if (data != null && data.length <= 1052672) {
                            try {
                                json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                            } catch (Exception ignore) {
                            }
                        }
                    }
                    JSONObject finalJson = json;
                    AndroidUtilities.runOnUIThread(() -> {
                        if (completed[0]) return;
                        completed[0] = true;
                        AndroidUtilities.cancelRunOnUIThread(timeout);
                        // Results for a replaced or logged-out State are dropped without invoking
                        // the callback.
                        if (current(currentAccount, state)) {
                            result.complete(finalJson != null && finalJson.optBoolean(StringDecoder._se_v1("").intern())
                                    ? finalJson
                                    : null);
                        }
                    });
                },
                2);
        // The timeout is scheduled 15 seconds after sending and is cancelled when a reply is
        // handled first.
        AndroidUtilities.runOnUIThread(timeout, 15_000);
    }
}
