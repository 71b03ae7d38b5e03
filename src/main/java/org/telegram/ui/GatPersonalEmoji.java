/*
 * Builds and runs a chat's personal emoji panel: a four-column grid whose first cell starts an
 * import and whose other cells show library items fetched through GatNativeChat requests.
 * CatalogState gates those fetches with a generation token, so a late response is dropped after a
 * pin or remove, a save, an account switch or destroy(). New emoji come from a picked file or a
 * collected message and pass through MIME detection, optional PhotoViewer editing or video
 * conversion, a preview dialog and prepareUpload. The upload is watched through
 * NotificationCenter, and the resulting server document is saved to the library or sent.
 * Background work runs on Utilities.globalQueue and hops back to the UI thread, where live() is
 * checked again before any state or view is touched.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedFileDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RLottieDrawable;

/**
 * Personal emoji panel: library grid, pin and remove actions, and upload of new emoji.
 */
public final class GatPersonalEmoji implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Request code for the picker; onActivityResult claims only results carrying it and returns
     * false for the rest so the chat can handle them.
     */
    private static final int PICK = 6481;
    private final ChatActivity chat;
    private final int account;
    private final CatalogState catalog;
    /**
     * Files made by temp() plus images written by the editor; destroy() deletes them, except the
     * one still uploading.
     */
    private final ArrayList<File> temporary = new ArrayList<>();
    /**
     * Library in display order; grid position p maps to items.get(p - 1) because position 0 is the
     * add cell.
     */
    private final ArrayList<Item> items = new ArrayList<>();
    private GridView grid;
    private LinearLayout panel;
    private BaseAdapter adapter;
    private TextView hint;
    /**
     * Bumped whenever items is replaced, reordered or cleared; cells record it so bindCell rebinds
     * them and drops async image loads begun under an older value.
     */
    private long libraryGeneration;
    /**
     * Non-null after a failed fetch; renderLibrary shows it in preference to other text, and
     * tapping the hint forces a refresh. A new fetch or mutation clears it.
     */
    private String loadError;
    /**
     * busy is set while an import, conversion, upload or list mutation runs, and entry points such
     * as chooseSource, sendItem and prepareUpload return early while it holds.
     */
    private boolean destroyed, busy;
    /**
     * The upload fields are set together in prepareUpload once the file is ready and are read when
     * fileUploaded arrives; uploadDone is the follow-up, either saveDocument or send.
     */
    private File uploading;
    private String uploadMime;
    private ArrayList<TLRPC.DocumentAttribute> uploadAttributes;
    private Consumer<TLRPC.TL_document> uploadDone;
    /**
     * MessageObject handed to the video converter; conversion notifications are matched to it by
     * identity on args[0].
     */
    private MessageObject converting;
    private PopupWindow itemMenu;

    /**
     * Tracks whether one account's library list is loaded, loading or being changed. The
     * generation counter is the token for an in-flight load, and every event that must cancel a
     * pending load (begin, mutation start or end, destroy) increments it, so current() fails for
     * any older token.
     */
    final static class CatalogState {
        /**
         * A loaded list counts as fresh for 30 seconds, and a non-forced refresh inside that
         * window sends no request.
         */
        static final long TTL_MS = 30_000L;

        /**
         * Client user id captured at creation; a value of 0 or less never owns anything.
         */
        private final long owner;
        private int generation;
        private boolean loaded;
        private boolean loading;
        private boolean mutating;
        private boolean destroyed;
        private long loadedAt;

        CatalogState(long owner) {
            this.owner = owner;
        }

        /**
         * False after destroy, for a non-positive owner, or once the active account's user id
         * differs from the captured one.
         */
        boolean owns(long account) { return !destroyed && owner > 0 && owner == account; }

        /**
         * The at >= loadedAt check rejects a time earlier than the load. Example: loadedAt 100000
         * and at 125000 gives 25000 < 30000, so the list is fresh; at 130000 it is stale.
         */
        boolean fresh(long account, long at) {
            return owns(account) && loaded && !mutating && at >= loadedAt && at - loadedAt < TTL_MS;
        }

        /**
         * Returns 0 when no load should start: foreign account, a load already running, a mutation
         * in progress, or a list still fresh and not forced. Otherwise it marks loading and
         * returns the incremented generation as the caller's token.
         */
        int begin(long account, long at, boolean force) {
            if (!owns(account) || loading || mutating || !force && fresh(account, at)) return 0;
            loading = true;
            return ++generation;
        }

        /**
         * A token stays valid only while its load runs, no mutation has started, and no later
         * begin, mutation or destroy has bumped the generation.
         */
        boolean current(long account, int token) {
            return owns(account) && loading && !mutating && token == generation;
        }

        /**
         * Only the current token can end a load. A failed load clears loading but leaves loaded
         * and loadedAt as they were, and a false return tells the caller to discard its result.
         */
        boolean finish(long account, int token, long at, boolean ok) {
            if (!current(account, token)) return false;
            loading = false;
            if (ok) {
                loaded = true;
                loadedAt = at;
            }
            return true;
        }

        /**
         * Invalidates any in-flight load and blocks begin() until endMutation runs.
         */
        void startMutation() {
            generation++;
            loaded = false;
            loading = false;
            mutating = true;
        }

        /**
         * Bumps the generation again and leaves loaded false, so the next refresh always fetches.
         */
        void endMutation() {
            generation++;
            loaded = false;
            loading = false;
            mutating = false;
        }

        boolean loading() { return loading; }

        /**
         * Permanent: owns() is false afterwards, which also makes the outer class's live() false.
         */
        void destroy() {
            destroyed = true;
            generation++;
            loaded = false;
            loading = false;
        }
    }

    /**
     * One library entry built from a JSON object: an id, a Base64 serialized document and a legacy
     * ChatEmojiItem read from the same object.
     */
    final static class Item {
        final long id;
        final GatChatActivity.ChatEmojiItem legacy;
        final TLRPC.TL_document document;
        final String documentData;

        Item(JSONObject object) {
            id = object.optLong(StringDecoder._se_v1("").intern());
            documentData = object.optString(StringDecoder._se_v1("").intern());
            TLRPC.TL_document cached = null;
            SerializedData data = null;
            try {
                // Any exception while decoding or deserializing leaves document null, and the item
                // then falls back to the legacy data for display and sending.
                byte[] bytes = Base64.decode(documentData, Base64.DEFAULT);
                data = new SerializedData(bytes);
                // The leading int32 is the constructor id; passing true makes parse errors throw,
                // and the catch below absorbs them.
                TLRPC.Document parsed = TLRPC.Document.TLdeserialize(data, data.readInt32(true), true);
                // Only a TL_document is kept; any other Document subclass leaves the field null.
                if (parsed instanceof TLRPC.TL_document) cached = (TLRPC.TL_document) parsed;
            } catch (Exception ignored) {
            } finally {
                // The buffer is released on both success and failure.
                if (data != null) data.cleanup();
            }
            document = cached;
            legacy = GatChatActivity.ChatEmojiItem.from(object, StringDecoder._se_v1("").intern());
        }

        /**
         * Compares field by field, and refresh uses it to decide whether the fetched list differs.
         * The parsed document is not compared because it is derived from documentData.
         */
        boolean sameContent(Item other) {
            return id == other.id
                    && documentData.equals(other.documentData)
                    && legacy.category.equals(other.legacy.category)
                    && legacy.title.equals(other.legacy.title)
                    && legacy.imageUrl.equals(other.legacy.imageUrl)
                    && legacy.imageData.equals(other.legacy.imageData)
                    && legacy.mimeType.equals(other.legacy.mimeType)
                    && legacy.contentHash.equals(other.legacy.contentHash);
        }
    }

    /**
     * The catalog owner is fixed to the account's user at creation, so if getClientUserId later
     * returns another id, live() turns false.
     */
    GatPersonalEmoji(ChatActivity chat) {
        this.chat = chat;
        account = chat.getCurrentAccount();
        catalog = new CatalogState(UserConfig.getInstance(account).getClientUserId());
    }

    /**
     * Puts a 28 dp hint label above a grid that takes the remaining height. Tapping the hint
     * retries only while a load error is shown.
     */
    public View createPanel(Context context) {
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Theme.getColor(Theme.key_chat_emojiPanelBackground));
        hint = label(context, "", 12);
        hint.setOnClickListener(v -> { if (loadError != null) refresh(true); });
        panel.addView(hint, LayoutHelper.createLinear(-1, 28));
        grid = new GridView(context);
        grid.setNumColumns(4);
        grid.setClipToPadding(false);
        grid.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // One extra count for the add cell, so an empty library still shows a single cell.
                return items.size() + 1;
            }

            @Override
            public Object getItem(int position) {
                return position == 0 ? null : items.get(position - 1);
            }

            @Override
            public long getItemId(int position) {
                return position == 0 ? 0L : items.get(position - 1).id;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // Two view types keep a recycled add cell from being handed back for an item
                // position.
                return position == 0 ? 0 : 1;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                boolean add = position == 0;
                EmojiCell cell = view instanceof EmojiCell ? (EmojiCell) view : null;
                // A recycled view is reused only when its kind matches; bindCell then skips
                // rebinding if it already shows the same item at the same generation.
                if (cell == null || cell.add != add) cell = new EmojiCell(context, add);
                if (!add) bindCell(cell, items.get(position - 1), position);
                return cell;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // The position <= items.size() check ignores a click that arrives after the list has
            // shrunk.
            if (position == 0) chooseSource();
            else if (position <= items.size()) sendItem(items.get(position - 1));
        });
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            if (position > 0 && position <= items.size()) showItemMenu(view, items.get(position - 1));
            // Returning true consumes the long press, so it does not also fire the item click.
            return true;
        });
        panel.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        // Sets the hint from whatever state the catalog is in when the panel is built.
        renderLibrary();
        return panel;
    }

    /**
     * Non-forced, so a list loaded less than 30 seconds ago is only re-rendered.
     */
    public void refresh() {
        refresh(false);
    }

    private void refresh(boolean force) {
        // The account no longer matches: the list is wiped, the catalog destroyed for good, and a
        // message shown. This runs before live(), which would already be false here.
        if (!catalog.owns(owner())) {
            items.clear();
            libraryGeneration++;
            catalog.destroy();
            if (adapter != null) adapter.notifyDataSetChanged();
            if (hint != null) {
                hint.setText(StringDecoder._se_v1("").intern());
                hint.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (!live()) return;
        int token = catalog.begin(owner(), SystemClock.elapsedRealtime(), force);
        // Token 0 means no request was started, but the hint is still refreshed to match the
        // current state.
        if (token == 0) {
            renderLibrary();
            return;
        }
        // Clearing the error before rendering lets the hint switch to the loading text.
        loadError = null;
        renderLibrary();
        GatNativeChat.request(chat, "", null, (ok, error, data) -> {
            // Drops the response if the panel is gone or a newer load or mutation has replaced
            // this token.
            if (!live() || !catalog.current(owner(), token)) return;
            if (!ok || data == null) {
                // Finishing as failed still clears loading, so a later refresh can begin.
                catalog.finish(owner(), token, SystemClock.elapsedRealtime(), false);
                // Non-null marks the error state; renderLibrary shows it and a tap on the hint
                // retries.
                loadError = "";
                renderLibrary();
                return;
            }
            JSONArray array = data.optJSONArray("");
            // Parsing Items, which includes Base64 and TL deserialization, runs off the UI thread;
            // the array is read before posting.
            Utilities.globalQueue.postRunnable(() -> {
                ArrayList<Item> next = new ArrayList<>();
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object != null) next.add(new Item(object));
                }
                AndroidUtilities.runOnUIThread(() -> {
                    // finish rechecks the token on the UI thread because a mutation may have
                    // started while parsing ran.
                    if (!live() || !catalog.finish(owner(), token, SystemClock.elapsedRealtime(), true)) return;
                    // Replace the items only when their content changed, so bound cells are kept otherwise.
                    boolean changed = items.size() != next.size();
                    // Pairwise check: with 3 old and 3 new items, the first differing pair sets
                    // changed. A reorder also counts as a change.
                    for (int i = 0; !changed && i < items.size(); i++) {
                        changed = !items.get(i).sameContent(next.get(i));
                    }
                    if (changed) {
                        items.clear();
                        items.addAll(next);
                        // Bumping the generation makes every visible cell rebind.
                        libraryGeneration++;
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    renderLibrary();
                });
            });
        });
    }

    /**
     * The hint shows the load error first, otherwise the loading text while a load runs, otherwise
     * the empty-library text; with none of these it is hidden. Any open item menu is closed
     * because the list may have changed.
     */
    private void renderLibrary() {
        if (!live() || panel == null) return;
        dismissItemMenu();
        String message = loadError;
        if (message == null) {
            if (catalog.loading()) message = StringDecoder._se_v1("").intern();
            else if (items.isEmpty()) message = StringDecoder._se_v1("").intern();
        }
        hint.setText(message == null ? "" : message);
        hint.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    private void bindCell(EmojiCell cell, Item item, int position) {
        // The position is appended so each item cell gets its own description.
        cell.setContentDescription(StringDecoder._se_v1("").intern() + position);
        // Same item, same generation and image already in place means there is nothing to do.
        if (cell.bound == item && cell.generation == libraryGeneration && cell.imageBound) return;
        cell.bound = item;
        cell.generation = libraryGeneration;
        cell.imageBound = false;
        // Incrementing the cell's counter marks any earlier async bind on this cell as stale.
        long binding = ++cell.binding;
        long generation = libraryGeneration;
        GridView expectedGrid = grid;
        // Clearing first keeps a recycled cell from showing its previous emoji while the new one
        // loads.
        cell.image.setImageDrawable(null);
        // Server documents load through the ImageReceiver, so the cell is marked bound at once.
        if (item.document != null) {
            bindDocument(cell.image, item.document);
            cell.imageBound = true;
        } else {
            // Legacy items are written to a file on the background queue first.
            Utilities.globalQueue.postRunnable(() -> {
                File file = GatChatActivity.materializeChatEmoji(item.legacy);
                AndroidUtilities.runOnUIThread(() -> {
                    // The result is applied only if the panel is live, the grid is unchanged and
                    // attached, the cell still sits in it bound to this item with the same binding
                    // count, and the library has not changed. Otherwise imageBound stays false and
                    // the next bind retries.
                    if (live()
                            && grid == expectedGrid
                            && expectedGrid.getParent() == panel
                            && cell.getParent() == expectedGrid
                            && cell.bound == item
                            && cell.binding == binding
                            && libraryGeneration == generation
                            && file != null) {
                        bindLocal(cell.image, file, item.legacy.mimeType);
                        cell.imageBound = true;
                    }
                });
            });
        }
    }

    private void bindDocument(BackupImageView image, TLRPC.Document document) {
        // Allows animation to start, so animated documents play in the grid.
        image.getImageReceiver().setAllowStartAnimation(true);
        image.setImage(ImageLocation.getForDocument(document), StringDecoder._se_v1("").intern(), (Drawable) null, document);
    }

    /**
     * Picks the drawable by MIME: one type is read as a Lottie animation from the
     * gzip-decompressed file at 220 dp, other animated types go to AnimatedFileDrawable, and the
     * rest load as a static image path. Any exception only shows a toast.
     */
    private void bindLocal(BackupImageView image, File file, String mime) {
        try {
            if (StringDecoder._se_v1("").intern().equals(mime)) {
                RLottieDrawable drawable = new RLottieDrawable(file, ImageLoader.decompressGzip(file), AndroidUtilities.dp(220), AndroidUtilities.dp(220), null, false, null, 0);
                image.setImageDrawable(drawable);
                // Repeat is set before start so the animation loops from its first run.
                drawable.setAutoRepeat(1);
                drawable.start();
            } else if (GatEmojiMedia.animated(mime)) {
                AnimatedFileDrawable drawable = new AnimatedFileDrawable(file, true, 0, 0, null, null, null, 0, account, true, null);
                image.setImageDrawable(drawable);
                drawable.start();
            } else {
                image.setImage(file.getAbsolutePath(), StringDecoder._se_v1("").intern(), null);
            }
        } catch (Exception ignored) {
            toast(StringDecoder._se_v1("").intern());
        }
    }

    /**
     * Shows a one-item dialog whose choice launches a picker intent built from StringDecoder
     * strings, with a four-entry extra array and request code PICK.
     */
    public void chooseSource() {
        if (!live() || busy) return;
        chat.showDialog(new AlertDialog.Builder(chat.getParentActivity())
                .setTitle(StringDecoder._se_v1("").intern())
                .setItems(new CharSequence[]{StringDecoder._se_v1("").intern()}, (dialog, which) -> {
                    Intent intent = new Intent(StringDecoder._se_v1("").intern())
                            .setType(StringDecoder._se_v1("").intern())
                            .addCategory(StringDecoder._se_v1("").intern());
                    intent.putExtra(StringDecoder._se_v1("").intern(), new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()});
                    // If no activity can handle the intent, the exception is caught and a toast
                    // shown.
                    try { chat.startActivityForResult(intent, PICK); }
                    catch (Exception ignored) { toast(StringDecoder._se_v1("").intern()); }
                })
                .setNegativeButton(StringDecoder._se_v1("").intern(), null)
                .create());
    }

    /**
     * Every PICK result returns true, even a cancelled one or one arriving after the panel died,
     * so the caller stops dispatching it.
     */
    public boolean onActivityResult(int requestCode, int result, Intent data) {
        if (requestCode != PICK) return false;
        if (result != android.app.Activity.RESULT_OK || !live()) return true;
        Uri uri = data == null ? null : data.getData();
        if (uri == null) toast(StringDecoder._se_v1("").intern());
        else {
            // busy is set before the background copy and cleared on the UI thread whatever the
            // outcome.
            busy = true;
            try {
                // temp() can throw; the outer catch resets busy.
                File file = temp(StringDecoder._se_v1("").intern());
                Context context = chat.getParentActivity();
                Utilities.globalQueue.postRunnable(() -> {
                    String failure = null;
                    try (InputStream in = context.getContentResolver().openInputStream(uri);
                         FileOutputStream out = new FileOutputStream(file)) {
                        if (in == null) throw new Exception(StringDecoder._se_v1("").intern());
                        byte[] buffer = new byte[32 * 1024];
                        int count;
                        long total = 0;
                        while ((count = in.read(buffer)) != -1) {
                            total += count;
                            // The 20 MiB cap (20,971,520 bytes) is checked before a chunk is
                            // written. After 640 full 32 KiB reads the total equals the cap and
                            // that chunk is written, but any further byte throws. The partial file
                            // stays in temporary for destroy() to delete.
                            if (total > 20L * 1024 * 1024) throw new Exception(StringDecoder._se_v1("").intern());
                            out.write(buffer, 0, count);
                        }
                    } catch (Exception error) {
                        failure = error.getMessage();
                    }
                    String error = failure;
                    AndroidUtilities.runOnUIThread(() -> {
                        // busy is cleared before the live check, so it cannot stay set if the
                        // panel died during the copy.
                        busy = false;
                        if (!live()) return;
                        if (error != null) toast(error);
                        else importFile(file);
                    });
                });
            } catch (Exception error) {
                busy = false;
                toast(StringDecoder._se_v1("").intern());
            }
        }
        return true;
    }

    /**
     * Detects the MIME off the UI thread. Animated types other than one excluded value go straight
     * to preview; everything else, static images included, goes through edit.
     */
    private void importFile(File file) {
        busy = true;
        Utilities.globalQueue.postRunnable(() -> {
            String mime = null;
            String failure = null;
            try { mime = GatEmojiMedia.mime(file); }
            catch (Exception error) { failure = error.getMessage(); }
            String error = failure;
            String detected = mime;
            AndroidUtilities.runOnUIThread(() -> {
                busy = false;
                if (!live()) return;
                if (error != null) toast(error);
                else if (GatEmojiMedia.animated(detected) && !StringDecoder._se_v1("").intern().equals(detected)) preview(file, detected, false);
                else edit(file, detected);
            });
        });
    }

    private void edit(File file, String mime) {
        // The video flag comes from a MIME prefix check.
        boolean video = mime.startsWith(StringDecoder._se_v1("").intern());
        MediaController.PhotoEntry entry = new MediaController.PhotoEntry(0, 0, 0, file.getAbsolutePath(), 0, video, 0, 0, file.length());
        ArrayList<Object> photos = new ArrayList<>();
        photos.add(entry);
        // PhotoViewer is a shared instance, so it is pointed at this chat before opening a
        // single-entry selection.
        org.telegram.ui.PhotoViewer.getInstance().setParentActivity(chat, chat.getResourceProvider());
        org.telegram.ui.PhotoViewer.getInstance().openPhotoForSelect(photos, 0, 2, false, new org.telegram.ui.PhotoViewer.EmptyPhotoViewerProvider() {
            @Override
            public boolean allowCaption() {
                return false;
            }

            @Override
            public boolean allowSendingSubmenu() {
                return false;
            }

            @Override
            public boolean canEdit(int index) {
                return true;
            }

            @Override
            public void sendButtonPressed(int index, VideoEditedInfo edited, boolean sound, int ttl, int schedule, boolean masks) {
                // Video goes to convert with the edit info. An image uses entry.imagePath when the
                // editor wrote one, tracked for deletion, and otherwise the original file, then
                // opens the preview without sending.
                if (!live()) return;
                // Work after the send press is deferred by 300 ms, and live() is checked again
                // when it runs.
                AndroidUtilities.runOnUIThread(() -> {
                if (!live()) return;
                if (video) convert(file, edited);
                else {
                    File result = !TextUtils.isEmpty(entry.imagePath) ? new File(entry.imagePath) : file;
                    if (result != file) temporary.add(result);
                    preview(result, mime, false);
                }
                }, 300);
            }
        }, chat);
        // A hint toast appears as soon as the editor opens, with one text for video and another
        // for images.
        toast(video ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
    }

    private void convert(File file, VideoEditedInfo edited) {
        // A conversion needs edit info and an idle panel; otherwise only a toast appears.
        if (busy || edited == null) { toast(""); return; }
        // Duration is the end (endTime, or originalDuration when no end is set) minus a start
        // clamped at 0. Example: start 2,000,000 and end 9,000,000 gives 7,000,000, which is
        // accepted; zero, negative or above 10,100,000 reopens the editor.
        long end = edited.endTime > 0 ? edited.endTime : edited.originalDuration;
        long duration = end - Math.max(0, edited.startTime);
        if (duration <= 0 || duration > 10_100_000L) { toast(""); edit(file, ""); return; }
        try {
            File durable = temp(StringDecoder._se_v1("").intern());
            edited.originalPath = file.getAbsolutePath();
            edited.muted = true;
            edited.bitrate = 700000;
            edited.framerate = 30;
            // The longest side is capped at 512 and never upscaled, then each side is rounded to
            // an even value of at least 2. Example: 1080x1920 gives scale 512/1920, about 0.2667,
            // and a result of 288x512.
            float scale = Math.min(1f, 512f / Math.max(edited.resultWidth, edited.resultHeight));
            edited.resultWidth = Math.max(2, Math.round(edited.resultWidth * scale) / 2 * 2);
            edited.resultHeight = Math.max(2, Math.round(edited.resultHeight * scale) / 2 * 2);
            // A stub message whose attachPath is the output file; the converter reports progress
            // through NotificationCenter with this object as args[0].
            TLRPC.TL_message message = new TLRPC.TL_message();
            message.id = 0;
            message.attachPath = durable.getAbsolutePath();
            message.message = "";
            converting = new MessageObject(account, message, false, false);
            converting.videoEditedInfo = edited;
            busy = true;
            // Observers are registered before scheduling, so early notifications are not missed.
            observe(true);
            toast("");
            MediaController.getInstance().scheduleVideoConvert(converting, false, false, true);
        } catch (Exception error) {
            busy = false;
            toast("");
        }
    }

    /**
     * Saves a chat message's media to the library. A TL_document with a non-zero id is saved
     * directly with no upload; otherwise a local file is found through attachPath or FileLoader,
     * its MIME detected, and it is uploaded with saveDocument as the follow-up.
     */
    public void collect(MessageObject object) {
        if (!canCollect(object) || !live() || busy || isDebugOnlyFlagSet() || chat.isPeerNoForwards()) return;
        // Sensitive media that is hidden and not yet revealed is skipped.
        if (object.isHiddenSensitive() && !object.isMediaSpoilersRevealed) return;
        TLRPC.Document document = object.getDocument();
        if (document instanceof TLRPC.TL_document && document.id != 0) { saveDocument((TLRPC.TL_document) document); return; }
        File source = !TextUtils.isEmpty(object.messageOwner.attachPath) ? new File(object.messageOwner.attachPath) : null;
        // Falls back to the FileLoader cache path when attachPath is empty or does not point at a
        // file.
        if (source == null || !source.isFile()) source = FileLoader.getInstance(account).getPathToMessage(object.messageOwner);
        if (source == null || !source.isFile()) { toast(StringDecoder._se_v1("").intern()); return; }
        busy = true;
        File file = source;
        Utilities.globalQueue.postRunnable(() -> {
            String mime = null;
            String failure = null;
            try { mime = GatEmojiMedia.mime(file); }
            catch (Exception error) { failure = error.getMessage(); }
            String error = failure;
            String detected = mime;
            AndroidUtilities.runOnUIThread(() -> {
                busy = false;
                if (!live()) return;
                if (error != null) toast(error);
                else prepareUpload(file, detected, this::saveDocument);
            });
        });
    }

    /**
     * Shows the file in a 240 dp dialog; the positive button uploads it and then either sends it
     * or saves it to the library, depending on send.
     */
    private void preview(File file, String requestedMime, boolean send) {
        if (!live()) return;
        BackupImageView preview = previewImage();
        // Binding before the dialog shows lets animations start right away; dismissing the dialog
        // clears the image.
        bindLocal(preview, file, requestedMime);
        chat.showDialog(new AlertDialog.Builder(chat.getParentActivity())
                .setTitle(StringDecoder._se_v1("").intern())
                .setView(preview, 240)
                .setPositiveButton(send ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), (dialog, which) -> prepareUpload(file, requestedMime, send ? this::send : this::saveDocument))
                .setNegativeButton(StringDecoder._se_v1("").intern(), null)
                .create(), ignored -> preview.getImageReceiver().clearImage());
    }

    private BackupImageView previewImage() {
        BackupImageView image = new BackupImageView(chat.getParentActivity());
        image.setAspectFit(true);
        image.setLayoutParams(new ViewGroup.LayoutParams(-1, AndroidUtilities.dp(240)));
        return image;
    }

    /**
     * Non-animated sources become a static sticker in a new temp file with a fixed MIME, while
     * animated ones are uploaded as they are. Attributes are built on the background queue, then
     * the upload state is stored and FileLoader starts the upload.
     */
    private void prepareUpload(File source, String requestedMime, Consumer<TLRPC.TL_document> completion) {
        // Callers clear busy before calling, so this busy check only blocks work started by
        // something else.
        if (busy || !live() || isDebugOnlyFlagSet()) return;
        busy = true;
        toast(StringDecoder._se_v1("").intern());
        File prepared;
        try { prepared = GatEmojiMedia.animated(requestedMime) ? source : temp(StringDecoder._se_v1("").intern()); }
        catch (Exception error) { busy = false; toast(StringDecoder._se_v1("").intern()); return; }
        File file = prepared;
        Utilities.globalQueue.postRunnable(() -> {
            String mime = requestedMime;
            ArrayList<TLRPC.DocumentAttribute> attributes = null;
            String failure = null;
            try {
                // A differing file object is how the worker knows a static conversion is needed.
                if (file != source) {
                    GatEmojiMedia.staticSticker(source, file);
                    mime = StringDecoder._se_v1("").intern();
                }
                attributes = GatEmojiMedia.attributes(file, mime);
            } catch (Exception error) {
                failure = error.getMessage();
            }
            String error = failure;
            String ready = mime;
            ArrayList<TLRPC.DocumentAttribute> done = attributes;
            AndroidUtilities.runOnUIThread(() -> {
                if (!live()) return;
                // On failure busy is reset; on success it stays set until the upload or server
                // request ends.
                if (error != null) { busy = false; toast(error); return; }
                uploading = file;
                uploadMime = ready;
                uploadAttributes = done;
                uploadDone = completion;
                // Observers are registered before the upload starts, so its result cannot be
                // missed.
                observe(true);
                FileLoader.getInstance(account).uploadFile(file.getAbsolutePath(), false, true, 67108864);
            });
        });
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (!live()) return;
        if (converting != null && args[0] == converting) {
            if (id == NotificationCenter.filePreparingFailed) {
                converting = null;
                busy = false;
                observe(false);
                toast(StringDecoder._se_v1("").intern());
            } else if (id == NotificationCenter.fileNewChunkAvailable && ((Number) args[3]).longValue() > 0) {
                File file = new File((String) args[1]);
                converting = null;
                busy = false;
                observe(false);
                preview(file, StringDecoder._se_v1("").intern(), false);
            }
            return;
        }
        // Upload events carry the path string as args[0]; events for other files are ignored.
        if (uploading == null || !(args[0] instanceof String) || !uploading.getAbsolutePath().equals(args[0])) return;
        if (id == NotificationCenter.fileUploadFailed) {
            uploading = null;
            busy = false;
            observe(false);
            toast(StringDecoder._se_v1("").intern());
            return;
        }
        if (id != NotificationCenter.fileUploaded) return;
        // The state is cleared before the request, so later notifications for the same path fail
        // the check above.
        File source = uploading;
        uploading = null;
        observe(false);
        // messages.uploadMedia to the self peer turns the uploaded file into a server document
        // without sending a message.
        TLRPC.TL_messages_uploadMedia request = new TLRPC.TL_messages_uploadMedia();
        request.peer = new TLRPC.TL_inputPeerSelf();
        TLRPC.TL_inputMediaUploadedDocument document = new TLRPC.TL_inputMediaUploadedDocument();
        document.file = (TLRPC.InputFile) args[1];
        document.mime_type = uploadMime;
        document.attributes = uploadAttributes;
        // The nosound_video flag follows a MIME prefix check.
        document.nosound_video = uploadMime.startsWith(StringDecoder._se_v1("").intern());
        request.media = document;
        // The follow-up is captured and the field cleared, so a later upload cannot reuse it.
        Consumer<TLRPC.TL_document> completion = uploadDone;
        uploadDone = null;
        chat.getConnectionsManager().sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // busy is cleared when the server answers, whether or not the request succeeded.
            busy = false;
            if (!live()) return;
            if (response instanceof TLRPC.MessageMedia && ((TLRPC.MessageMedia) response).document instanceof TLRPC.TL_document) {
                TLRPC.TL_document telegram = (TLRPC.TL_document) ((TLRPC.MessageMedia) response).document;
                File cache = FileLoader.getInstance(this.account).getPathToAttach(telegram, true);
                // Copy the uploaded file into the attach cache when the MIME type is unchanged.
                Utilities.globalQueue.postRunnable(() -> {
                    if (TextUtils.equals(document.mime_type, telegram.mime_type)) {
                        // Copy errors are ignored, and the follow-up runs after the copy attempt
                        // either way.
                        try { AndroidUtilities.copyFile(source, cache); } catch (Exception ignored) {}
                    }
                    AndroidUtilities.runOnUIThread(() -> {
                        if (live()) completion.accept(telegram);
                    });
                });
            }
            else toast(StringDecoder._se_v1("").intern());
        }));
    }

    /**
     * Adds a server document to the library by its id and access_hash, sent as strings, inside a
     * mutation bracket that cancels any load in flight.
     */
    private void saveDocument(TLRPC.TL_document document) {
        if (!live() || isDebugOnlyFlagSet()) return;
        busy = true;
        catalog.startMutation();
        loadError = null;
        JSONObject request = new JSONObject();
        put(request, StringDecoder._se_v1("").intern(), String.valueOf(document.id));
        put(request, StringDecoder._se_v1("").intern(), String.valueOf(document.access_hash));
        GatNativeChat.request(chat, StringDecoder._se_v1("").intern(), request, (ok, error, data) -> {
            busy = false;
            // The mutation ends before the live check, so the catalog is not left blocking loads.
            catalog.endMutation();
            if (!live()) return;
            if (ok) {
                toast(StringDecoder._se_v1("").intern());
                chat.getGatNativeChat().showCustomEmoji();
            } else {
                toast(TextUtils.isEmpty(error) ? StringDecoder._se_v1("").intern() : error);
            }
            // A forced reload follows every save, successful or not, while the panel is live.
            refresh(true);
        });
    }

    /**
     * Sends the document as a message to the current dialog, gated by the chat's canSend check.
     */
    private void send(TLRPC.TL_document document) {
        if (!live() || isDebugOnlyFlagSet() || !chat.getGatNativeChat().canSend(true)) return;
        SendMessagesHelper.SendMessageParams params = SendMessagesHelper.SendMessageParams.of(document, null, null, chat.getDialogId(), null, null, "", null, null, null, true, 0, 0, 0, document, null, false);
        SendMessagesHelper.getInstance(account).sendMessage(params);
    }

    /**
     * Items with a parsed document are sent directly; legacy items are written to a file and
     * re-uploaded with send as the follow-up.
     */
    private void sendItem(Item item) {
        if (!live() || busy || isDebugOnlyFlagSet() || !chat.getGatNativeChat().canSend(true)) return;
        if (item.document != null) send(item.document);
        else Utilities.globalQueue.postRunnable(() -> {
            File file = GatChatActivity.materializeChatEmoji(item.legacy);
            AndroidUtilities.runOnUIThread(() -> {
                if (!live()) return;
                if (file == null) toast(StringDecoder._se_v1("").intern());
                else prepareUpload(file, item.legacy.mimeType, this::send);
            });
        });
    }

    private void showItemMenu(View anchor, Item item) {
        // Blocked while busy or loading, so a pin or remove never overlaps a fetch or another
        // change.
        if (!live() || busy || catalog.loading()) return;
        dismissItemMenu();
        Context context = anchor.getContext();
        LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Theme.getColor(Theme.key_dialogBackground));
        background.setCornerRadius(AndroidUtilities.dp(10));
        menu.setBackground(background);
        menu.setClipToOutline(true);
        BackupImageView preview = new BackupImageView(context);
        preview.setAspectFit(true);
        menu.addView(preview, LayoutHelper.createLinear(-1, 168, 12, 12, 12, 12));
        View separator = new View(context);
        separator.setBackgroundColor(Theme.getColor(Theme.key_divider));
        menu.addView(separator, new LinearLayout.LayoutParams(-1, AndroidUtilities.dp(1)));
        LinearLayout row = new LinearLayout(context);
        menu.addView(row, LayoutHelper.createLinear(-1, 48));
        PopupWindow window = new PopupWindow(menu, AndroidUtilities.dp(200), -2, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        window.setElevation(AndroidUtilities.dp(8));
        window.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // Clears the preview image and releases itemMenu only if no newer menu has replaced this
        // window.
        window.setOnDismissListener(() -> {
            preview.getImageReceiver().clearImage();
            if (itemMenu == window) itemMenu = null;
        });
        // Two actions, pin first and then remove; both close the menu before calling updateItem.
        for (boolean pin : new boolean[]{true, false}) {
            TextView action = label(context, pin ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 15);
            action.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
            action.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector), 2));
            action.setOnClickListener(view -> {
                window.dismiss();
                updateItem(item, pin);
            });
            row.addView(action, new LinearLayout.LayoutParams(0, -1, 1));
        }
        // Set before the async preview bind, so the check below can tell whether this menu is
        // still open.
        itemMenu = window;
        if (item.document != null) bindDocument(preview, item.document);
        else Utilities.globalQueue.postRunnable(() -> {
            File file = GatChatActivity.materializeChatEmoji(item.legacy);
            AndroidUtilities.runOnUIThread(() -> {
                if (live() && itemMenu == window && file != null) bindLocal(preview, file, item.legacy.mimeType);
            });
        });
        Rect bounds = new Rect();
        anchor.getWindowVisibleDisplayFrame(bounds);
        // Width is 200 dp, capped at the visible frame width minus 16 dp.
        int width = Math.min(AndroidUtilities.dp(200), bounds.width() - AndroidUtilities.dp(16));
        window.setWidth(width);
        // Measuring with the exact width and an unspecified height gives the popup height used for
        // placement.
        menu.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Centred on the anchor and clamped 8 dp inside the frame. Example at 2.625 density (popup
        // 525 px, margin 21 px): an anchor at x 900, 200 wide, centres at 738, but the right edge
        // of a 1080 frame limits x to 534.
        int x = Math.max(bounds.left + AndroidUtilities.dp(8), Math.min(location[0] + (anchor.getWidth() - width) / 2, bounds.right - width - AndroidUtilities.dp(8)));
        // Placed 6 dp above the anchor, but never above the top of the visible frame.
        int y = Math.max(bounds.top, location[1] - menu.getMeasuredHeight() - AndroidUtilities.dp(6));
        window.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y);
    }

    /**
     * On success the local list changes at once: pin moves the item to the front (nothing to do if
     * it is already first) and remove drops it. A forced refresh then reloads from the server;
     * failures show the server error or a default text.
     */
    private void updateItem(Item item, boolean pin) {
        if (!live() || busy || isDebugOnlyFlagSet()) return;
        busy = true;
        catalog.startMutation();
        loadError = null;
        JSONObject request = new JSONObject();
        put(request, StringDecoder._se_v1("").intern(), item.id);
        String method = pin ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
        GatNativeChat.request(chat, method, request, (ok, error, data) -> {
            busy = false;
            catalog.endMutation();
            if (!live()) return;
            if (ok) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).id == item.id) {
                        if (pin && i == 0) break;
                        Item moved = items.remove(i);
                        if (pin) items.add(0, moved);
                        libraryGeneration++;
                        if (adapter != null) adapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else toast(TextUtils.isEmpty(error) ? (pin ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()) : error);
            refresh(true);
        });
    }

    /**
     * Conversion and upload use the same four notification ids, so they are always added or
     * removed together.
     */
    private void observe(boolean enabled) {
        NotificationCenter center = NotificationCenter.getInstance(account);
        for (int id : new int[]{NotificationCenter.fileUploaded, NotificationCenter.fileUploadFailed, NotificationCenter.filePreparingFailed, NotificationCenter.fileNewChunkAvailable}) {
            if (enabled) center.addObserver(this, id);
            else center.removeObserver(this, id);
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        // A JSONException from put is swallowed, leaving the key unset.
        try { object.put(key, value); } catch (Exception ignored) {}
    }

    /**
     * Created in the activity's cache dir and tracked so destroy() can delete it.
     */
    private File temp(String suffix) throws Exception {
        File file = File.createTempFile(StringDecoder._se_v1("").intern(), suffix, chat.getParentActivity().getCacheDir());
        temporary.add(file);
        return file;
    }

    /**
     * Marks the panel dead and bumps both generations, so every pending callback fails its checks.
     * It then detaches the adapter, drops observers, cancels any upload or conversion, and deletes
     * temp files except the one being uploaded.
     */
    public void destroy() {
        dismissItemMenu();
        destroyed = true;
        catalog.destroy();
        libraryGeneration++;
        items.clear();
        GridView staleGrid = grid;
        if (staleGrid != null) staleGrid.setAdapter(null);
        grid = null;
        adapter = null;
        hint = null;
        panel = null;
        observe(false);
        if (uploading != null) FileLoader.getInstance(account).cancelFileUpload(uploading.getAbsolutePath(), false);
        if (converting != null) MediaController.getInstance().cancelVideoConvert(converting);
        for (File file : temporary) if (uploading == null || !file.equals(uploading)) file.delete();
        temporary.clear();
    }

    void dismissItemMenu() {
        PopupWindow menu = itemMenu;
        if (menu != null) menu.dismiss();
    }

    /**
     * Accepts only messages not protected from forwarding, with no self-destruct timer on the
     * message or its media, and holding a photo, sticker, animated sticker, GIF, video or round
     * video.
     */
    static boolean canCollect(MessageObject object) {
        return object != null && object.messageOwner != null
                && !object.messageOwner.noforwards
                && object.messageOwner.ttl == 0
                && (object.messageOwner.media == null || object.messageOwner.media.ttl_seconds == 0)
                && (object.isPhoto() || object.isSticker() || object.isAnimatedSticker()
                || object.isGif() || object.isVideo() || object.isRoundVideo());
    }

    private boolean live() {
        // Requires an undestroyed panel, an attached activity and an unchanged account owner;
        // async results check this before touching state.
        return !destroyed && chat.getParentActivity() != null && catalog.owns(owner());
    }

    private long owner() {
        // Read fresh on each call, so an account switch shows up at once.
        return UserConfig.getInstance(account).getClientUserId();
    }

    private boolean isDebugOnlyFlagSet() {
        // True only in debug builds when a chat argument flag is set; uploads, saves, sends and
        // list changes then do nothing.
        return BuildVars.DEBUG_VERSION && chat.getArguments().getBoolean(StringDecoder._se_v1("").intern(), false);
    }

    private TextView label(Context context, String value, int size) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(0xff666666);
        text.setGravity(Gravity.CENTER);
        return text;
    }

    private void toast(String text) {
        // Toasts are suppressed once the panel is no longer live.
        if (live()) Toast.makeText(chat.getParentActivity(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Grid cell of one of two kinds: the add cell has no image, while item cells carry the fields
     * bindCell uses to skip repeat binds and to reject stale async loads.
     */
    private final class EmojiCell extends FrameLayout {
        final boolean add;
        final BackupImageView image;
        long binding;
        Item bound;
        long generation;
        boolean imageBound;

        EmojiCell(Context context, boolean addCell) {
            super(context);
            add = addCell;
            // Fixed 84 dp height for both kinds of cell.
            setLayoutParams(new AbsListView.LayoutParams(-1, AndroidUtilities.dp(84)));
            if (add) {
                image = null;
                ImageView addView = new ImageView(context);
                addView.setImageResource(R.drawable.msg_add);
                addView.setScaleType(ImageView.ScaleType.CENTER);
                addView.setColorFilter(Theme.getColor(Theme.key_chat_emojiPanelIcon));
                GradientDrawable border = new GradientDrawable();
                border.setColor(Color.TRANSPARENT);
                border.setCornerRadius(AndroidUtilities.dp(8));
                // 1 dp dashed border with 4 dp dashes and 3 dp gaps.
                border.setStroke(AndroidUtilities.dp(1), Theme.getColor(Theme.key_chat_emojiPanelIcon), AndroidUtilities.dp(4), AndroidUtilities.dp(3));
                addView.setBackground(border);
                addView(addView, LayoutHelper.createFrame(64, 64, Gravity.CENTER));
                setContentDescription(StringDecoder._se_v1("").intern());
            } else {
                image = new BackupImageView(context);
                image.setAspectFit(true);
                addView(image, LayoutHelper.createFrame(-1, -1, Gravity.CENTER, 8, 8, 8, 8));
            }
        }
    }
}
