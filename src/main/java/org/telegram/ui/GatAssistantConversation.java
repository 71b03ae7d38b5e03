/*
 * Shows one assistant's message history as a scrolling list of cards and handles the user's
 * actions on it. Messages arrive as JSON objects from the repository in three ways: newest-first
 * pages for the first load and for older history, incremental batches after the sync cursor, and
 * replies to sent actions. They are merged into one list, deduplicated by id, sorted by id and
 * rebuilt into views by render. The card menus and multi-select mode save, forward, favorite,
 * delete and preview messages, and each of these first turns the message into an image file.
 * Generation counters and isCurrentConversation guard every asynchronous callback, so replies that
 * arrive after a reload, reconnect, account switch or destroy change nothing. A static list of
 * weak references lets historyCleared reach every live instance.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.GatChatMessageScrollView;

/**
 * A scroll view whose single child, content, holds every row. It observes NotificationCenter so it
 * can pull new messages and recover after reconnects. Most state is only touched on the UI thread:
 * repository callbacks and background work post their results back through
 * AndroidUtilities.runOnUIThread before changing fields.
 */
final class GatAssistantConversation extends GatChatMessageScrollView implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Registry of live instances, filled by the constructor, pruned by destroy and walked by
     * historyCleared. Weak references let a conversation that was dropped without destroy still be
     * garbage collected, and historyCleared removes the cleared entries as it meets them.
     */
    private static final ArrayList<WeakReference<GatAssistantConversation>> conversations = new ArrayList<>();

    private final int account;
    private final long userId;
    private final GatProtocolRepository repository;
    private final String assistantKey;
    private final LinearLayout content;
    /**
     * Loaded messages, kept sorted by id at each render. Every insertion goes through ids.add
     * first, and every removal (delete, expiry, draw-progress pruning, reload) also removes the id
     * from ids, so the two collections describe the same set.
     */
    private final ArrayList<JSONObject> messages = new ArrayList<>();
    private final HashSet<Long> ids = new HashSet<>();
    /**
     * Width in dp of the screen divided by 375, used by dp() and label() to scale every size.
     * Example: a 1080 px wide screen at density 3 is 360 dp, giving 0.96, so a 100 dp margin
     * becomes 96 dp.
     */
    private final float layoutScale;

    private String name;
    /**
     * Offset for the next older page, taken from the last page response. An empty value means no
     * older history is left, and load(true), the older-status row and viewport filling all stop on
     * it.
     */
    private String nextOffset = "";
    private boolean loading;
    private boolean loadingOlder;
    private boolean refreshAfterLoad;
    private boolean destroyed;
    private boolean resumed;
    /**
     * Bumped by reload, deleteMedia and reconnects. Page and sync callbacks capture it at request
     * time and return early when it has changed, so an answer to an old request cannot refill a
     * list that was reset.
     */
    private int historyGeneration;
    /**
     * Highest message id seen so far. loadNew asks only for messages after it. It advances even
     * for ids that were already present, so duplicates are not fetched again.
     */
    private long syncCursor;
    /**
     * readMaxId is the read position the server confirmed. visibleMaxId is the highest id the user
     * has actually had on screen. acknowledgeVisibleMessages sends a request only while
     * visibleMaxId is ahead of readMaxId.
     */
    private long readMaxId;
    private long visibleMaxId;
    private boolean readSaving;
    private Runnable autoStateChanged;
    private String autoError = "";
    /**
     * Id and top offset of the row that was at the top of the viewport before a rebuild. Zero
     * means no anchor. User scrolling clears it, so it is only used to restore the position after
     * programmatic changes.
     */
    private long readingAnchorId;
    private int readingAnchorOffset;
    private boolean restoringScroll;
    private String gameFilter = "";
    private String badgeText = StringDecoder._se_v1("").intern();
    private int appliedMessageFontSize;
    private long retentionSeconds;
    /**
     * Server clock minus device clock in milliseconds, set from the server time in responses.
     * Expiry adds it to the device time so retention is measured against the server's clock.
     */
    private long serverTimeOffset;
    private boolean reconnectNeeded;
    private TextView olderMessagesStatus;
    private String olderLoadError = "";
    /**
     * Incremented on every scroll the user makes. render's deferred scroll restore compares it, so
     * a restore queued before the user started scrolling does not jump the view back.
     */
    private int userScrollGeneration;
    /**
     * Posted rather than run directly, so that loadHistoryForViewport measures after the layout
     * that triggered it has finished.
     */
    private final Runnable fillHistoryViewport = this::loadHistoryForViewport;
    /**
     * Queue of outgoing action payloads. submitPending sends what start() returns and, after a
     * stored reply, calls itself again to move on. send submits at once only when the new payload
     * is at the head. current, sending and waiting feed the status row in render.
     */
    private final GatAssistantSendQueue<JSONObject> pending = new GatAssistantSendQueue<>();
    private String pendingError = "";
    private final GatAssistantAutoState autoState = new GatAssistantAutoState();
    private BaseFragment hostFragment;
    private FrameLayout mediaOverlay;
    private FrameLayout galleryHost;
    private LinearLayout galleryPanel;
    private EditText gallerySearch;
    private JSONArray galleryItems;
    private JSONArray galleryCache;
    private boolean favoritesOnly;
    private boolean galleryLoading;
    private boolean gallerySearchFocused;
    private String galleryError = "";
    private String galleryQuery = "";
    private int galleryGeneration;
    private Runnable galleryStateListener;
    private LinearLayout historyRows;
    private JSONObject historyMessage;
    private boolean historyRequestBusy;
    private String historyOperation = "";
    private int historyPanelGeneration;
    private final HashSet<Long> selectedMessageIds = new HashSet<>();
    private final HashMap<Long, String> selectedMessageContent = new HashMap<>();
    private final HashMap<Long, View> messageCards = new HashMap<>();
    private FrameLayout selectionBar;
    private TextView selectionCount;
    private TextView selectionForward;
    private boolean selectingMessages;
    private boolean preparingSelection;
    private boolean mediaActionBusy;
    private int selectionGeneration;
    private Runnable selectionStarted;
    private TextView latestButton;
    private final Runnable autoPoll = this::pollAutomatic;
    /**
     * Incremented by each render. The post at the end of render acts only if no newer render has
     * happened since.
     */
    private int renderGeneration;
    /**
     * Runs when the earliest message is due to expire: drops expired messages, rebuilds only if
     * something was removed, then schedules the next check. It does nothing once this view is no
     * longer the current account's conversation.
     */
    private final Runnable expirationCheck = new Runnable() {
        @Override
        public void run() {
            if (!isCurrentConversation()) {
                return;
            }
            if (expireMessages()) {
                render(false);
            }
            scheduleExpiration();
        }
    };

    /**
     * Binds to the account selected at construction time and to that account's user id.
     * isCurrentConversation later compares both, so the view goes inert if the user switches
     * accounts. It renders once before loading so the empty-state row shows while the first page
     * is fetched.
     */
    GatAssistantConversation(Context context, GatProtocolRepository repository, String assistantKey, String name) {
        super(context);
        this.account = UserConfig.selectedAccount;
        this.userId = UserConfig.getInstance(account).getClientUserId();
        this.repository = repository;
        this.assistantKey = assistantKey;
        // For the two assistant keys checked here, the assistant key itself is selected as the
        // automatic-state game, so polling starts with that game.
        if (StringDecoder._se_v1("").intern().equals(assistantKey)
                || StringDecoder._se_v1("").intern().equals(assistantKey)) {
            autoState.selectGame(assistantKey);
        }
        // Example: 1080 px wide at density 3 is 360 dp, and 360 / 375 gives a layoutScale of 0.96.
        this.layoutScale = context.getResources().getDisplayMetrics().widthPixels / AndroidUtilities.density / 375f;
        this.name = name;
        setFillViewport(true);
        setClipChildren(true);
        setClipToPadding(true);
        // One assistant key gets no top padding and a smaller 12 dp bottom padding. All others get
        // 14 dp and 20 dp. These values are scaled by layoutScale in dp().
        setPadding(dp(13), dp(StringDecoder._se_v1("").intern().equals(assistantKey) ? 0 : 14), dp(13),
                dp(StringDecoder._se_v1("").intern().equals(assistantKey) ? 12 : 20));
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new FrameLayout.LayoutParams(-1, -2));
        conversations.add(new WeakReference<>(this));
        render(false);
        load(false);
    }

    /**
     * The guard every callback uses. It is false after destroy, when another account is selected,
     * when the account is not activated, or when the account's user id no longer equals the one
     * captured at construction, for example after a logout and a new login.
     */
    private boolean isCurrentConversation() {
        return !destroyed
                && account == UserConfig.selectedAccount
                && userId > 0
                && UserConfig.getInstance(account).isClientActivated()
                && userId == UserConfig.getInstance(account).getClientUserId();
    }

    /**
     * Starts either the first page (empty offset) or the next older page. It ignores the call
     * while any load is in flight or when older history is exhausted. For older pages, the reading
     * anchor is captured and the status row is inserted before the request, so the loading text
     * shows and the position can be restored after older rows are prepended. Each call starts
     * loadPage with a fresh accumulator list and seen set.
     */
    private void load(boolean older) {
        if (loading || !isCurrentConversation() || (older && nextOffset.isEmpty())) {
            return;
        }
        loading = true;
        loadingOlder = older;
        olderLoadError = "";
        if (older && olderMessagesStatus == null) {
            captureReadingAnchor();
            addOlderMessagesStatus();
        }
        if (olderMessagesStatus != null) {
            olderMessagesStatus.setText(StringDecoder._se_v1("").intern());
            olderMessagesStatus.setEnabled(false);
        }
        loadPage(older, older ? nextOffset : "", historyGeneration, new ArrayList<>(), new HashSet<>());
    }

    /**
     * Pulls messages newer than syncCursor. While another load runs, it only sets
     * refreshAfterLoad, and refreshMessagesAfterLoad runs it again when that load ends. With
     * nothing loaded yet, it does a full first load instead.
     */
    private void loadNew() {
        if (!isCurrentConversation()) return;
        if (loading) {
            refreshAfterLoad = true;
            return;
        }
        if (messages.isEmpty()) {
            load(false);
            return;
        }
        loading = true;
        long since = syncCursor;
        int generation = historyGeneration;
        repository.getNewAssistantMessages(assistantKey, since, (ok, error, response) -> {
            if (!isCurrentConversation() || generation != historyGeneration) return;
            loading = false;
            boolean changed = false;
            if (ok && response != null) {
                JSONArray array = response.optJSONArray("");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item == null) continue;
                        String idKey = StringDecoder._se_v1("").intern();
                        syncCursor = Math.max(syncCursor, item.optLong(idKey));
                        if (ids.add(item.optLong(idKey))) {
                            messages.add(item);
                            changed = true;
                        }
                    }
                }
                changed |= applyRetention(response);
                // Pins to the bottom only if the user was already at the bottom (the view cannot
                // scroll further down). Otherwise the reading anchor keeps their place.
                if (changed) render(!canScrollVertically(1));
                post(this::acknowledgeVisibleMessages);
                // When the response's boolean flag is set and the batch was not empty, it asks
                // again from the advanced cursor. An empty batch ends the chain even if the flag
                // is set, so it cannot loop without progress.
                if (response.optBoolean("") && array != null && array.length() > 0) {
                    loadNew();
                } else {
                    scheduleHistoryViewportFill();
                }
            }
            // Runs on failure too, because loading is already false here. A refresh requested
            // meanwhile still goes out.
            refreshMessagesAfterLoad();
        });
    }

    /**
     * Fetches pages one request at a time and collects unseen messages into page until enough
     * visible ones are gathered. The loop walks the array from its last element to its first. It
     * skips ids of zero or below, ids already loaded and ids already taken in this chain.
     * visibleCount counts only game-matching messages and includes those from earlier requests of
     * the chain. Example: 50 items and the 20th visible one at index 30 means next becomes that
     * item's id and the remaining 30 are left for a later page.
     */
    private void loadPage(boolean older, String offset, int generation, ArrayList<JSONObject> page, HashSet<Long> seenInPage) {
        repository.getAssistantMessages(assistantKey, offset, (ok, error, response) -> {
            String invalidPage = StringDecoder._se_v1("").intern();
            if (!isCurrentConversation() || generation != historyGeneration) return;
            if (!ok || response == null) {
                failLoad(older, error);
                return;
            }
            JSONArray array = response.optJSONArray(StringDecoder._se_v1("").intern());
            String next = response.optString(StringDecoder._se_v1("").intern(), "");
            int visibleCount = 0;
            for (JSONObject loaded : page) {
                if (matchesGame(loaded)) visibleCount++;
            }
            String idKey = StringDecoder._se_v1("").intern();
            if (array != null) {
                for (int i = array.length() - 1; i >= 0; i--) {
                    JSONObject item = array.optJSONObject(i);
                    if (item == null || item.optLong(idKey) <= 0
                            || ids.contains(item.optLong(idKey)) || !seenInPage.add(item.optLong(idKey))) continue;
                    page.add(item);
                    if (matchesGame(item)) visibleCount++;
                    if (visibleCount >= 20) {
                        if (i > 0) {
                            next = Long.toString(item.optLong(idKey));
                        }
                        break;
                    }
                }
            }
            long nextId;
            try {
                nextId = next.isEmpty() ? 0 : Long.parseLong(next);
            } catch (NumberFormatException e) {
                failLoad(older, invalidPage);
                return;
            }
            // A next offset is accepted only if it is positive, came with a non-empty array, and
            // is strictly below the offset just requested. Each step therefore moves to older ids,
            // and a server echoing the same offset cannot start an endless chain.
            if (!next.isEmpty() && (nextId <= 0 || array == null || array.length() == 0
                    || (!offset.isEmpty() && nextId >= Long.parseLong(offset)))) {
                failLoad(older, invalidPage);
                return;
            }
            // Older requests stop after a full selected-game page; the initial load only needs one visible message.
            boolean needsMore = older ? visibleCount < 20 : visibleCount == 0;
            // The recursion reuses page and seenInPage, so counts and deduplication span the whole
            // chain.
            if (needsMore && !next.isEmpty()) {
                loadPage(older, next, generation, page, seenInPage);
                return;
            }
            loading = false;
            loadingOlder = false;
            ArrayList<JSONObject> loaded = new ArrayList<>();
            // Only the first load advances syncCursor, because older pages lie below it. ids.add
            // filters again because a message may have reached the list by another path while the
            // chain ran, such as a send reply or the history panel.
            for (JSONObject item : page) {
                if (!older) syncCursor = Math.max(syncCursor, item.optLong(idKey));
                if (ids.add(item.optLong(idKey))) loaded.add(item);
            }
            if (older) {
                // Older messages go in front. render sorts by id anyway, so the order here only
                // matters until that sort.
                messages.addAll(0, loaded);
            } else {
                messages.addAll(loaded);
            }
            nextOffset = next;
            applyRetention(response);
            // A first load pins to the bottom. An older load keeps the rows the user was reading
            // on screen while content grows above them.
            render(!older, older);
            scheduleHistoryViewportFill();
            refreshMessagesAfterLoad();
        });
    }

    /**
     * Ends a failed load. For older pages the error is stored, and render then shows it in the
     * status row, which retries on tap. For the first load a retry label is put on top after
     * render, and the label removes itself before loading again. Either way, refreshAfterLoad
     * still gets its chance to run.
     */
    private void failLoad(boolean older, String error) {
        loading = false;
        loadingOlder = false;
        if (TextUtils.isEmpty(error)) error = StringDecoder._se_v1("").intern();
        if (older) olderLoadError = error;
        render(false);
        if (!older) {
            TextView retry = label(GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern())
                    + StringDecoder._se_v1("").intern(), 13, 0xff001f86);
            retry.setPadding(0, dp(10), 0, dp(10));
            retry.setOnClickListener(view -> {
                content.removeView(retry);
                load(false);
            });
            content.addView(retry, 0);
        }
        refreshMessagesAfterLoad();
    }

    private void refreshMessagesAfterLoad() {
        if (loading || !refreshAfterLoad) return;
        refreshAfterLoad = false;
        loadNew();
    }

    private void render(boolean forceBottom) {
        render(forceBottom, false);
    }

    /**
     * Rebuilds every row from messages. It first records the font size it used, so
     * refreshMessageFontSize can detect a later change. It then prunes draw-progress duplicates
     * and drops selected ids whose message is hidden or whose JSON text changed since it was
     * selected. It captures the reading anchor unless the view is being pinned to the bottom, and
     * re-creates the rows in this order: automatic-mode error, older-history status, empty
     * placeholder, sorted messages, inline gallery, pending-send row. The final post restores
     * scrolling after layout.
     */
    private void render(boolean forceBottom, boolean preserveVisiblePosition) {
        appliedMessageFontSize = GatChatAppearanceSettings.getMessageFontSize(account);
        int generation = ++renderGeneration;
        int scrollGeneration = userScrollGeneration;
        normalizeDrawProgress();
        HashSet<Long> visibleSelectedIds = new HashSet<>();
        for (JSONObject message : messages) {
            if (!matchesGame(message)) continue;
            String idKey = StringDecoder._se_v1("").intern();
            // A selected message counts as still valid only while its current JSON text equals the
            // snapshot stored when it was selected. Any server-side change drops it from the
            // selection.
            if (selectedMessageIds.contains(message.optLong(idKey))
                    && !message.toString().equals(selectedMessageContent
                    .get(message.optLong(idKey)))) {
                continue;
            }
            visibleSelectedIds.add(message.optLong(idKey));
        }
        // retainAll reports whether anything was removed. The selection generation then changes,
        // so a forward preparation already in progress stops at its next step instead of sending
        // an outdated set.
        if (selectedMessageIds.retainAll(visibleSelectedIds)) {
            selectionGeneration++;
            preparingSelection = false;
        }
        selectedMessageContent.keySet().retainAll(selectedMessageIds);
        messageCards.clear();
        int oldHeight = content.getHeight();
        int oldOffset = getScrollY();
        if (!forceBottom && (preserveVisiblePosition || canScrollVertically(1))) {
            captureReadingAnchor();
        } else {
            readingAnchorId = 0;
        }
        // With no host the panel lives inside content, and the removeAllViews below would detach
        // it anyway. It is also removed once the gallery is closed, and is rebuilt further down
        // when needed.
        if (galleryHost == null || galleryItems == null) removeGalleryPanel();
        content.removeAllViews();
        if (galleryHost != null) galleryHost.setVisibility(galleryItems == null ? GONE : VISIBLE);
        if (!autoError.isEmpty()) {
            TextView error = label(GatUserMessage.forDisplay(autoError, StringDecoder._se_v1("").intern())
                    + StringDecoder._se_v1("").intern(), 12, 0xff9c541a);
            error.setPadding(0, dp(5), 0, dp(10));
            error.setOnClickListener(view -> pollAutomatic());
            content.addView(error);
        }
        olderMessagesStatus = null;
        // The status row only appears while more history exists and either an older load is
        // running or the last one failed. A plain scroll-triggered load adds its own row through
        // load.
        if (!nextOffset.isEmpty() && (loadingOlder || !olderLoadError.isEmpty())) {
            addOlderMessagesStatus();
        }
        // The placeholder shows only when neither a visible message nor a pending send exists. An
        // assistant whose messages are all filtered out by the game filter also shows it.
        if (!hasVisibleMessages() && pending.current() == null) {
            TextView empty = label(StringDecoder._se_v1("").intern(), 12, 0xff707070);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(20), 0, 0);
            content.addView(empty);
        }
        // Ascending by id, so the newest message ends up at the bottom whichever path added it.
        Collections.sort(messages, (left, right) -> {
            String idKey = StringDecoder._se_v1("").intern();
            return Long.compare(left.optLong(idKey), right.optLong(idKey));
        });
        for (JSONObject message : messages) {
            if (!matchesGame(message)) continue;
            addMessage(message);
        }
        if (galleryItems != null && galleryPanel == null) {
            buildGallery();
        }
        JSONObject current = pending.current();
        if (current != null) {
            // The row reads as sending while a request is in flight. Otherwise it shows the
            // waiting text plus the last error, and adds the number of further queued payloads
            // when any are waiting.
            String text = pending.sending() ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()
                    + (pendingError.isEmpty() ? "" : StringDecoder._se_v1("").intern() + pendingError);
            if (pending.waiting() > 0) {
                text += StringDecoder._se_v1("").intern() + pending.waiting() + StringDecoder._se_v1("").intern();
            }
            TextView pendingView = label(text, 12, 0xff001f86);
            pendingView.setPadding(dp(80), dp(10), 0, dp(10));
            // Tapping retries the head of the queue. A long press cancels it through
            // pending.cancel, clears the error and moves straight on to the next queued payload.
            pendingView.setOnClickListener(view -> submitPending());
            pendingView.setOnLongClickListener(view -> {
                if (pending.cancel()) {
                    pendingError = "";
                    render(false);
                    submitPending();
                }
                return true;
            });
            content.addView(pendingView);
        }
        if (selectingMessages) showSelectionBar();
        // Runs after the rebuilt rows are laid out. restoringScroll keeps onScrollChanged from
        // treating these programmatic scrolls as the user's. Example of the fallback: old height
        // 2000, new height 2600, old offset 100 and preserveVisiblePosition give scrollTo(0, 700).
        post(() -> {
            if (!isCurrentConversation() || generation != renderGeneration || scrollGeneration != userScrollGeneration) return;
            restoringScroll = true;
            if (forceBottom) {
                pinToBottomOnNextLayout();
            } else if (!restoreReadingAnchor()) {
                scrollTo(0, oldOffset + (preserveVisiblePosition ? Math.max(0, content.getHeight() - oldHeight) : 0));
            }
            restoringScroll = false;
            acknowledgeVisibleMessages();
        });
    }

    /**
     * Inserted at index 0 so it sits above every message. It is disabled while the request runs,
     * and tapping it afterwards retries load(true). olderMessagesStatus lets load update the text
     * in place.
     */
    private void addOlderMessagesStatus() {
        TextView status = label(loadingOlder ? StringDecoder._se_v1("").intern()
                : GatUserMessage.forDisplay(olderLoadError, StringDecoder._se_v1("").intern())
                + StringDecoder._se_v1("").intern(), 12, 0xff001f86);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(8), 0, dp(14));
        status.setEnabled(!loadingOlder);
        status.setOnClickListener(view -> load(true));
        content.addView(status, 0);
        olderMessagesStatus = status;
    }

    private void addMessage(JSONObject message) {
        addMessage(message, content);
    }

    /**
     * Builds one message row: a FrameLayout tagged with the message id as a Long, a vertical
     * wrapper holding the card, and the footer. The anchor, visibility and read-tracking code all
     * find rows through that Long tag. Widths are in dp before layoutScale. The message kind, draw
     * card and adaptive layout decide the lane width, the left margin and which content views go
     * into the card. Rows built for the history panel use this method too but are not registered
     * in messageCards.
     */
    private void addMessage(JSONObject message, LinearLayout target) {
        FrameLayout messageRow = new FrameLayout(getContext());
        String idKey = StringDecoder._se_v1("").intern();
        messageRow.setTag(message.optLong(idKey));
        LinearLayout wrap = new LinearLayout(getContext());
        wrap.setOrientation(LinearLayout.VERTICAL);
        messageRow.addView(wrap, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable rowBackground = new GradientDrawable();
        rowBackground.setColor(Color.WHITE);
        rowBackground.setCornerRadius(dp(7));
        row.setBackground(rowBackground);
        row.setPadding(dp(6), dp(5), dp(6), dp(5));
        String kind = message.optString(StringDecoder._se_v1("").intern());
        boolean referenceCard = StringDecoder._se_v1("").intern().equals(kind);
        boolean searchRecordsCard = StringDecoder._se_v1("").intern().equals(kind);
        boolean websiteReferenceCard = StringDecoder._se_v1("").intern().equals(kind);
        boolean quickTableCard = StringDecoder._se_v1("").intern().equals(kind);
        boolean demoAssistant = StringDecoder._se_v1("").intern().equals(assistantKey);
        boolean adaptiveMediaLayout = demoAssistant || usesAdaptiveMediaLayout(message);
        boolean answer = StringDecoder._se_v1("").intern().equals(kind);
        JSONObject drawCard = message.optJSONObject(StringDecoder._se_v1("").intern());
        String dataKey = StringDecoder._se_v1("").intern();
        String urlKey = StringDecoder._se_v1("").intern();
        // A message carrying a url or inline data but neither a draw card nor one of the four
        // special kinds is treated as a linked image. Its card then has no padding and a
        // transparent background.
        boolean formulaLink = drawCard == null && !referenceCard && !searchRecordsCard
                && !websiteReferenceCard && !quickTableCard
                && (!message.optString(urlKey).isEmpty()
                || !message.optString(dataKey).isEmpty());
        String sender = message.optString(StringDecoder._se_v1("").intern());
        // Default lane width is 172.67 dp. Draw cards use their own native width, and
        // reference-style cards use about 174 dp. Under the adaptive layout each kind gets a wider
        // lane, for example 680 / 3 ≈ 226.67 dp for reference cards and 225 dp for answers.
        float laneWidth = 172.66667f;
        if (!referenceCard && drawCard != null) laneWidth = GatAssistantDrawCard.widthDp(drawCard);
        if (searchRecordsCard || websiteReferenceCard) laneWidth = 348f / 2f;
        else if (quickTableCard) laneWidth = 347.34f / 2f;
        if (adaptiveMediaLayout) {
            if (referenceCard) laneWidth = 680f / 3f;
            else if (drawCard != null) laneWidth = 683f / 3f;
            else if (answer) laneWidth = 225f;
            else if (searchRecordsCard || websiteReferenceCard) laneWidth = 694f / 3f;
            else if (quickTableCard || formulaLink) laneWidth = 231f;
        }
        if (referenceCard) {
            rowBackground.setColor(0xffc6dad4);
            row.setPadding(0, 0, 0, 0);
            row.setClipToOutline(true);
        }
        if (searchRecordsCard || websiteReferenceCard) {
            row.setBackground(GatAssistantReferenceCard.background(layoutScale));
            row.setPadding(0, 0, 0, 0);
            row.setClipToOutline(true);
        } else if (quickTableCard) {
            row.setPadding(0, 0, 0, 0);
            row.setClipToOutline(true);
        } else if (formulaLink) {
            row.setPadding(0, 0, 0, 0);
            row.setBackgroundColor(Color.TRANSPARENT);
        }
        LinearLayout.LayoutParams messageParams;
        // Left offsets per kind, in dp. The adaptive layout replaces them: any draw card gets 2
        // dp, a reference card 8 / 3 ≈ 2.67 dp.
        float leftDp = referenceCard
                ? 4.33f : drawCard != null ? 13f : websiteReferenceCard
                ? 2.67f : searchRecordsCard ? 1.67f : quickTableCard ? .67f : 7.33f;
        if (adaptiveMediaLayout) {
            if (referenceCard) leftDp = 8f / 3f;
            else if (drawCard == null) {
                if (websiteReferenceCard) leftDp = 10f / 3f;
                else if (searchRecordsCard) leftDp = 2f;
                else if (quickTableCard) leftDp = 2f / 3f;
            } else {
                leftDp = 2f;
            }
        }
        float maxWidth = 173f;
        // Linked-image messages of some kinds, outside the adaptive layout, get width and indent
        // from the sender field instead of the lane width. Example: in the first branch, the
        // matching sender gets 49 / 3 ≈ 16.33 dp of indent and 172 dp of width, and any other
        // sender gets 5 dp and keeps 173 dp.
        if (!adaptiveMediaLayout && formulaLink
                && (StringDecoder._se_v1("").intern().equals(kind)
                || StringDecoder._se_v1("").intern().equals(kind))) {
            String senderKey = StringDecoder._se_v1("").intern();
            leftDp = senderKey.equals(sender) ? 49f / 3f : 5f;
            if (senderKey.equals(sender)) maxWidth = 172f;
        } else if (!adaptiveMediaLayout && formulaLink
                && StringDecoder._se_v1("").intern().equals(kind)) {
            leftDp = StringDecoder._se_v1("").intern().equals(sender) ? 77f / 3f
                    : StringDecoder._se_v1("").intern().equals(sender) ? 49f / 3f : 5f;
            if (!StringDecoder._se_v1("").intern().equals(sender)) maxWidth = 172f;
        } else if (!adaptiveMediaLayout && formulaLink
                && StringDecoder._se_v1("").intern().equals(kind)) {
            String senderKey = StringDecoder._se_v1("").intern();
            leftDp = !senderKey.equals(sender) ? 4f : 8f / 3f;
            maxWidth = senderKey.equals(sender) ? 517f / 3f : 518f / 3f;
        } else {
            maxWidth = laneWidth;
        }
        messageParams = new LinearLayout.LayoutParams(dp(maxWidth), -2);
        messageParams.gravity = Gravity.LEFT;
        messageParams.leftMargin = dp(leftDp);
        // Answers under the adaptive layout sit 13 dp below the previous row, quick tables 19.67
        // dp. A draw card for the demo assistant gets 65 / 3 ≈ 21.67 dp when it is the first child
        // in content and 40 / 3 ≈ 13.33 dp otherwise. Everything else gets 18 dp.
        messageParams.topMargin = dp(adaptiveMediaLayout && answer ? 13f
                : adaptiveMediaLayout && quickTableCard ? 19.666666f
                : demoAssistant && drawCard != null ? (content.getChildCount() == 0 ? 65f : 40f) / 3f : 18f);
        wrap.addView(row, messageParams);
        String text = message.optString(StringDecoder._se_v1("").intern(), "");
        if (drawCard != null) {
            row.setPadding(0, 0, 0, 0);
            row.setBackgroundColor(Color.TRANSPARENT);
            // The card is drawn at its native width and scaled to the lane. Example: a 172 dp card
            // in a 227.67 dp lane gives a factor of about 1.32, applied to both the drawing scale
            // and the row height.
            float cardScale = maxWidth / GatAssistantDrawCard.widthDp(drawCard);
            row.addView(GatAssistantDrawCard.create(getContext(), cardScale * layoutScale, drawCard, name, false),
                    new LinearLayout.LayoutParams(-1, dp(GatAssistantDrawCard.heightDp(drawCard) * cardScale)));
        }
        // The adaptive layout enlarges the reference headings by the same ratio that it uses to
        // widen those cards.
        float headingScale = adaptiveMediaLayout ? 1.3295019f : 1f;
        if (searchRecordsCard) {
            row.addView(GatAssistantReferenceCard.heading(getContext(), layoutScale * headingScale,
                            StringDecoder._se_v1("").intern()),
                    new LinearLayout.LayoutParams(-1, dp(adaptiveMediaLayout ? 64 / 3f : 49 / 3f)));
        } else if (websiteReferenceCard) {
            row.addView(GatAssistantReferenceCard.heading(getContext(), layoutScale * headingScale,
                            StringDecoder._se_v1("").intern()),
                    new LinearLayout.LayoutParams(-1, dp(adaptiveMediaLayout ? 64 / 3f : 49 / 3f)));
            // Uses a dedicated link field when present and the message text otherwise. Tapping the
            // card offers a single copy action for that link, and a long press on the link opens
            // the usual message menu.
            String link = message.optString(StringDecoder._se_v1("").intern(), text);
            TextView linkView = GatAssistantReferenceCard.downloadLink(getContext(),
                    layoutScale * headingScale, link);
            GatChatAppearanceSettings.applyMessageFontSize(linkView, account);
            linkView.setOnLongClickListener(view -> {
                showMediaMenu(message, row);
                return true;
            });
            row.setOnClickListener(view -> {
                if (hostFragment == null || hostFragment.getParentActivity() == null
                        || !isCurrentConversation()) return;
                hostFragment.showDialog(new AlertDialog.Builder(hostFragment.getParentActivity())
                        .setTitle(link)
                        .setItems(new String[]{StringDecoder._se_v1("").intern()},
                                (dialog, which) -> GatNumberResultView.copy(getContext(), link))
                        .setNegativeButton(StringDecoder._se_v1("").intern(), null)
                        .create());
            });
            linkView.setOnClickListener(view -> row.performClick());
            row.addView(linkView);
        } else if (!text.isEmpty() && !referenceCard && drawCard == null
                && message.optString(urlKey).isEmpty()
                && message.optString(dataKey).isEmpty()) {
            TextView view = label(text, 13, 0xff001f86);
            GatChatAppearanceSettings.applyMessageFontSize(view, account);
            view.setTextIsSelectable(true);
            row.addView(view);
            view.setOnLongClickListener(attachedView -> {
                showMediaMenu(message, row);
                return true;
            });
            String url = message.optString(StringDecoder._se_v1("").intern(), "");
            if (!url.isEmpty()) {
                view.setOnClickListener(attachedView -> Browser.openUrl(getContext(), url));
            }
        }
        String url = message.optString(urlKey, "");
        String data = message.optString(dataKey, "");
        // Image content, either as a remote url or as base64 data. Missing size fields default to
        // 900 × 1200, and Math.max(1, …) keeps the ratio from dividing by zero.
        if (!url.isEmpty() || !data.isEmpty()) {
            BackupImageView image = new BackupImageView(getContext());
            image.getImageReceiver().setAspectFit(true);
            int originalWidth = Math.max(1, message.optInt(StringDecoder._se_v1("").intern(), 900));
            int originalHeight = Math.max(1, message.optInt(StringDecoder._se_v1("").intern(), 1200));
            float imageWidth = referenceCard ? adaptiveMediaLayout ? 226f : 172f
                    : searchRecordsCard || quickTableCard || formulaLink ? maxWidth : maxWidth - 12f;
            // The pixel width rounded up, with a fixed suffix, passed with each setImage call.
            // Example: 160.67 dp at layoutScale 0.96 gives 155 before the suffix.
            String imageSizeKey = Math.max(1, (int) Math.ceil(imageWidth * layoutScale))
                    + StringDecoder._se_v1("").intern();
            // Initial height from the declared ratio. Example: 160.67 dp wide, 900 × 1200 gives
            // about 214.2 dp. Outside the adaptive layout it is capped at 500 dp, and a
            // non-adaptive reference card always uses 363.33 dp.
            int imageHeight = dp(adaptiveMediaLayout ? originalHeight * imageWidth / originalWidth
                    : referenceCard ? 363.33f : Math.min(500f, originalHeight * imageWidth / originalWidth));
            int mediaWidth = referenceCard ? dp(imageWidth) : -1;
            LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(mediaWidth, imageHeight);
            row.addView(image, mediaParams);
            if (adaptiveMediaLayout || !referenceCard) {
                // Resize to the decoded bitmap's aspect ratio.
                image.getImageReceiver().setDelegate((receiver, set, thumb, memory) -> {
                    if (!set || thumb || destroyed || receiver.getBitmapWidth() <= 0 || receiver.getBitmapHeight() <= 0) return;
                    float decodedWidth = imageWidth;
                    float decodedHeight = decodedWidth * receiver.getBitmapHeight() / receiver.getBitmapWidth();
                    int newHeight = dp(!adaptiveMediaLayout ? Math.min(500f, decodedHeight) : decodedHeight);
                    image.post(() -> {
                        if (!isCurrentConversation() || image.getLayoutParams().height == newHeight) return;
                        image.getLayoutParams().height = newHeight;
                        image.requestLayout();
                    });
                });
            }
            if (!data.isEmpty()) {
                String fileName = message.optString(StringDecoder._se_v1("").intern(), "");
                // Inline data is shown only when the file name matches this pattern, and that name
                // becomes part of a path under the app's files directory. An existing file with
                // that name is reused without decoding again. Decoding and writing happen on the
                // global queue, and the image is set on the UI thread.
                if (fileName.matches(StringDecoder._se_v1("").intern())) {
                    Utilities.globalQueue.postRunnable(() -> {
                        File cached = new File(ApplicationLoader.getFilesDirFixed(),
                                StringDecoder._se_v1("").intern() + fileName + StringDecoder._se_v1("").intern());
                        try {
                            if (!cached.exists()) {
                                try (FileOutputStream output = new FileOutputStream(cached)) {
                                    output.write(Base64.decode(data, Base64.DEFAULT));
                                }
                            }
                            AndroidUtilities.runOnUIThread(() -> {
                                if (isCurrentConversation()) {
                                    image.setImage(cached.getAbsolutePath(), imageSizeKey, new ColorDrawable(Color.WHITE));
                                }
                            });
                        } catch (Exception ignored) {
                            AndroidUtilities.runOnUIThread(() -> image.setContentDescription(
                                    StringDecoder._se_v1("").intern()));
                        }
                    });
                }
            } else {
                image.setImage(url, imageSizeKey, new ColorDrawable(Color.WHITE));
            }
            image.setOnClickListener(view -> showMediaPreview(message, row));
            image.setOnLongClickListener(view -> {
                showMediaMenu(message, row);
                return true;
            });
            image.setContentDescription(StringDecoder._se_v1("").intern());
        } else if (message.optBoolean(StringDecoder._se_v1("").intern())) {
            row.addView(label(StringDecoder._se_v1("").intern(), 12, 0xff888888));
        }
        if (drawCard != null) row.setOnClickListener(view -> showMediaPreview(message, row));
        row.setOnLongClickListener(view -> {
            showMediaMenu(message, row);
            return true;
        });
        // The footer uses the same width and indent as the card, so its buttons line up under it.
        addMessageFooter(wrap, message, row, maxWidth, leftDp);
        // Only rows in the main list are registered. forwardSelectedMessages needs each selected
        // message's on-screen card to export draw cards.
        if (target == content) messageCards.put(message.optLong(idKey), row);
        // In selection mode a transparent overlay covers the whole row and takes its clicks, so
        // tapping anywhere toggles selection instead of opening media. A circular check at the
        // right shows the state.
        if (selectingMessages) {
            boolean selected = selectedMessageIds.contains(message.optLong(idKey));
            messageRow.setBackgroundColor(selected ? 0x33168acd : 0);
            View overlay = new View(getContext());
            overlay.setContentDescription(
                    (selected ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern())
                            + message.optLong(idKey));
            overlay.setOnClickListener(view -> toggleMessageSelection(message.optLong(StringDecoder._se_v1("").intern())));
            messageRow.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
            TextView check = label(selected ? StringDecoder._se_v1("").intern() : "", 18, 0xffffffff);
            check.setGravity(Gravity.CENTER);
            GradientDrawable checkBackground = new GradientDrawable();
            checkBackground.setShape(GradientDrawable.OVAL);
            checkBackground.setColor(selected ? 0xff168acd : 0xffffffff);
            checkBackground.setStroke(dp(1.5f), selected ? 0xff168acd : 0xff999999);
            check.setBackground(checkBackground);
            FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            checkParams.rightMargin = dp(10);
            messageRow.addView(check, checkParams);
        }
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        // Rows under the adaptive layout use a 5 dp gap, the others 22 dp.
        rowParams.bottomMargin = dp(adaptiveMediaLayout ? 5f : 22f);
        target.addView(messageRow, rowParams);
    }

    /**
     * Adds a dark strip under the card with forward and time, and copy only for the two kinds that
     * produce copyText. For draw results with a result time, a second line with that time follows.
     * m scales the strip's contents to the strip width. Example: an adaptive answer 225 dp wide
     * gives an actionWidth of 224 and an m of about 1.297, so every icon, label and offset grows
     * by that factor.
     */
    private void addMessageFooter(LinearLayout body, JSONObject message, View card, float width, float leftDp) {
        boolean adaptiveMediaLayout = StringDecoder._se_v1("").intern().equals(assistantKey)
                || usesAdaptiveMediaLayout(message);
        String kind = message.optString(StringDecoder._se_v1("").intern());
        boolean quickTableAnswer = StringDecoder._se_v1("").intern().equals(kind);
        JSONObject drawCard = message.optJSONObject(StringDecoder._se_v1("").intern());
        boolean answer = StringDecoder._se_v1("").intern().equals(kind);
        boolean drawAnswer = StringDecoder._se_v1("").intern().equals(kind);
        float actionWidth = adaptiveMediaLayout
                ? drawCard != null ? width - 4f / 3f : answer
                ? width - 1 : drawAnswer ? width - 5f / 3f : quickTableAnswer
                ? width - 5f / 3f : width : width;
        float actionLeft = adaptiveMediaLayout
                ? drawCard != null ? leftDp + 1 : answer
                ? leftDp + 2f / 3f : drawAnswer ? leftDp + 1f / 3f : quickTableAnswer
                ? leftDp + 4f / 3f : leftDp : leftDp;
        float m = adaptiveMediaLayout ? actionWidth / 172.66667f : 1f;
        FrameLayout actions = new FrameLayout(getContext());
        actions.setBackgroundColor(0x66000000);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(dp(actionWidth), dp(adaptiveMediaLayout ? 16f : 12.67f));
        actionParams.leftMargin = dp(actionLeft);
        body.addView(actions, actionParams);
        // Quick tables copy one field, falling back to another. One other kind copies a trimmed
        // text field. Every other kind leaves copyText empty, so no copy button appears.
        String copyText = quickTableAnswer
                ? message.optString(StringDecoder._se_v1("").intern(),
                message.optString(StringDecoder._se_v1("").intern()))
                : StringDecoder._se_v1("").intern().equals(kind)
                ? message.optString(StringDecoder._se_v1("").intern()).trim()
                : "";
        if (!copyText.isEmpty()) {
            FrameLayout copy = footerAction(actions, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                    R.drawable.im_assistant_message_footer_copy,
                    m, 0, 18, 9, 18, 20, 45);
            copy.setOnClickListener(view -> {
                if (isCurrentConversation()
                        && AndroidUtilities.addToClipboard(copyText)) {
                    Toast.makeText(getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Offsets are in thirds of a dp scaled by m. Example: a left of 210 puts the button 70 dp
        // into the strip when m is 1.
        FrameLayout forward = footerAction(actions, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                R.drawable.im_assistant_message_footer_forward,
                m, 210, 16, 10, 20, 17, 43);
        forward.setOnClickListener(view -> forwardMedia(message, card));
        TextView time = label(messageTime(message), 6.617f * m, 0xffffffff);
        time.setTypeface(AndroidUtilities.bold());
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        time.setSingleLine(true);
        time.setIncludeFontPadding(false);
        FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(dp(168f / 3f * m), -1, Gravity.RIGHT);
        timeParams.rightMargin = dp(5.67f * m);
        actions.addView(time, timeParams);
        JSONObject drawResult = drawCard;
        String drawTime = GatAssistantDrawCard.resultTime(drawResult);
        if (!drawTime.isEmpty()) {
            // Scales the result-time line by the same ratio the card was drawn at. Example: a lane
            // 1.32 times the native width gives 9.24 dp text on a 15.84 dp line.
            float drawScale = width / GatAssistantDrawCard.widthDp(drawResult);
            TextView result = label(drawTime, 7f * drawScale, 0xff000000);
            result.setTag(StringDecoder._se_v1("").intern());
            result.setGravity(Gravity.CENTER);
            result.setSingleLine(true);
            result.setIncludeFontPadding(false);
            LinearLayout.LayoutParams resultParams = new LinearLayout.LayoutParams(
                    dp(width), dp(drawScale * 12f));
            resultParams.leftMargin = dp(leftDp);
            body.addView(result, resultParams);
        }
    }

    /**
     * Builds a 43 dp-wide footer button holding an icon and a label. Every position and size
     * argument is given in thirds of a dp and multiplied by m. Example: an iconWidth of 18 with m
     * of 1 gives a 6 dp icon.
     */
    private FrameLayout footerAction(FrameLayout parent, String text, String description, int icon,
                                     float m, float left, float iconLeft, float iconTop,
                                     float iconWidth, float iconHeight, float textLeft) {
        FrameLayout button = new FrameLayout(getContext());
        button.setContentDescription(description);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(dp(43f * m), -1);
        buttonParams.leftMargin = dp(left / 3f * m);
        parent.addView(button, buttonParams);
        ImageView iconView = new ImageView(getContext());
        iconView.setImageResource(icon);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(iconWidth / 3f * m), dp(iconHeight / 3f * m));
        iconParams.leftMargin = dp(iconLeft / 3f * m);
        iconParams.topMargin = dp(iconTop / 3f * m);
        button.addView(iconView, iconParams);
        TextView label = label(text, 6.617f * m, 0xffffffff);
        label.setTypeface(AndroidUtilities.bold());
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        label.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(dp(25f * m), -1);
        textParams.leftMargin = dp(textLeft / 3f * m);
        button.addView(label, textParams);
        return button;
    }

    /**
     * Forwards one message: it turns the message into a file, then opens the chat chooser with
     * just that file.
     */
    private void forwardMedia(JSONObject message, View card) {
        if (hostFragment == null || !isCurrentConversation()) return;
        prepareMedia(message, card, file -> showForwardChooser(file));
    }

    /**
     * A null selection list and generation -1 mark a forward of a single message that is not tied
     * to multi-select, so the chooser skips the selection checks.
     */
    void showForwardChooser(File file) {
        ArrayList<File> files = new ArrayList<>();
        files.add(file);
        showForwardChooser(files, null, -1);
    }

    /**
     * Opens the five-action menu over the fragment. It is not shown in selection mode, where row
     * taps toggle selection. The menu is centered horizontally, 4 dp left of center. Vertically it
     * starts 22.33 dp below the card's top in fragment coordinates, clamped to end 40 dp above the
     * fragment's bottom, and the 160 dp floor wins when the two limits conflict.
     */
    private void showMediaMenu(JSONObject message, View card) {
        if (!isCurrentConversation() || selectingMessages) return;
        FrameLayout overlay = createMediaOverlay(false,
                message.optString(StringDecoder._se_v1("").intern()));
        if (overlay == null) return;
        FrameLayout menu = new FrameLayout(getContext());
        menu.setTag(StringDecoder._se_v1("").intern());
        GradientDrawable menuBackground = new GradientDrawable();
        menuBackground.setColor(Color.WHITE);
        menuBackground.setCornerRadius(dp(8));
        menu.setBackground(menuBackground);
        menu.setClickable(true);
        int[] row = new int[2];
        int[] target = new int[2];
        card.getLocationOnScreen(row);
        hostFragment.getFragmentView().getLocationOnScreen(target);
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(
                dp(196.33f), dp(255.67f));
        menuParams.leftMargin = Math.max(dp(8),
                (hostFragment.getFragmentView().getWidth() - menuParams.width) / 2 - dp(4));
        menuParams.topMargin = Math.max(dp(160), Math.min(row[1] - target[1] + dp(22.33f),
                hostFragment.getFragmentView().getHeight() - menuParams.height - dp(40f)));
        overlay.addView(menu, menuParams);
        String[] labels = {StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()};
        int[] drawables = {R.drawable.im_assistant_message_save,
                R.drawable.im_assistant_message_forward,
                R.drawable.im_assistant_message_favorite,
                R.drawable.im_assistant_message_delete,
                R.drawable.msg_select};
        int[][] buttons = {};
        // Vertical centers of the actions in thirds of a dp. Each row is 44 dp tall and starts 22
        // dp above its center. Example: 112 / 3 ≈ 37.33, so the first row starts at about 15.33
        // dp.
        int[] top = {112, 240, 381, 525, 657};
        FrameLayout.LayoutParams labelParams;
        for (int index = 0; index < 5; index++) {
            FrameLayout action = new FrameLayout(getContext());
            action.setTag(StringDecoder._se_v1("").intern() + index);
            action.setContentDescription(labels[index]);
            FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(-1, dp(44));
            actionParams.topMargin = dp(top[index] / 3f - 22f);
            menu.addView(action, actionParams);
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(drawables[index]);
            if (index == 4) icon.setColorFilter(Color.BLACK);
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                    dp(buttons[index][2] / 3f), dp(buttons[index][3] / 3f));
            iconParams.leftMargin = dp(buttons[index][0] / 3f);
            iconParams.topMargin = dp((buttons[index][1] - top[index] + 66) / 3f);
            action.addView(icon, iconParams);
            TextView label = label(labels[index], 15.33f, 0xff000000);
            if (index == 0) label.setLetterSpacing(.15f);
            label.setTranslationY(-dp(index == 1 || index == 2 ? 1f : .667f));
            label.setTypeface(AndroidUtilities.bold());
            label.setIncludeFontPadding(false);
            label.setSingleLine(true);
            label.setGravity(Gravity.CENTER_VERTICAL);
            labelParams = new FrameLayout.LayoutParams(dp(375f / 3f), -1);
            labelParams.leftMargin = dp(new int[]{}[index] / 3f);
            action.addView(label, labelParams);
            int selected = index;
            // The overlay is dismissed before the action runs. Index 0 saves, 1 forwards, 2
            // favorites, 3 deletes and 4 starts multi-select on this message.
            action.setOnClickListener(view -> {
                dismissMediaOverlay();
                if (selected == 0) saveMedia(message, card);
                else if (selected == 1) forwardMedia(message, card);
                else if (selected == 2) favoriteMedia(message, card);
                else if (selected == 3) deleteMedia(message);
                else startMessageSelection(message);
            });
        }
    }

    /**
     * When the message has no nested object under this key, the favorite request goes out without
     * image data. Otherwise the message is first turned into a file, then base64 encoded and sent
     * with the request.
     */
    private void favoriteMedia(JSONObject message, View card) {
        if (!isCurrentConversation() || mediaActionBusy) return;
        if (message.optJSONObject(StringDecoder._se_v1("").intern()) == null) {
            sendFavorite(message, null);
            return;
        }
        prepareMedia(message, card, file -> encodeAndSendFavorite(message, file));
    }

    /**
     * Below API 29 a runtime permission is needed to write the file. When it is missing, the
     * request is made with code 6119 and the method stops, so the user taps save again after
     * granting it.
     */
    private void saveMedia(JSONObject message, View card) {
        if (hostFragment == null || hostFragment.getParentActivity() == null) return;
        Activity activity = hostFragment.getParentActivity();
        if (Build.VERSION.SDK_INT < 29) {
            String permission = StringDecoder._se_v1("").intern();
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{permission}, 6119);
                Toast.makeText(getContext(), StringDecoder._se_v1("").intern(),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        prepareMedia(message, card, file -> saveDownloadedFile(activity, message, file));
    }

    /**
     * Asks for confirmation, then checks the current and busy state again inside the button,
     * because either can change while the dialog is open. A reply counts as a deletion only when
     * its flag is true and it repeats this assistant key and id. A successful delete also bumps
     * historyGeneration and clears the loading flags, which discards in-flight page or sync
     * replies so they cannot bring the message back.
     */
    private void deleteMedia(JSONObject message) {
        if (hostFragment == null || hostFragment.getParentActivity() == null
                || !isCurrentConversation() || mediaActionBusy) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(hostFragment.getParentActivity());
        builder.setTitle(StringDecoder._se_v1("").intern());
        builder.setMessage(StringDecoder._se_v1("").intern());
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> {
            if (!isCurrentConversation() || mediaActionBusy) return;
            mediaActionBusy = true;
            long id = message.optLong("");
            repository.deleteAssistantMessage(assistantKey, id, (ok, error, document) -> {
                mediaActionBusy = false;
                if (!isCurrentConversation()) return;
                boolean deleted = ok && document != null
                        && Boolean.TRUE.equals(document.opt(StringDecoder._se_v1("").intern()))
                        && assistantKey.equals(document.optString(StringDecoder._se_v1("").intern()))
                        && document.optLong(StringDecoder._se_v1("").intern()) == id;
                if (deleted) {
                    historyGeneration++;
                    loading = false;
                    loadingOlder = false;
                    olderLoadError = "";
                    messages.remove(message);
                    ids.remove(id);
                    scheduleExpiration();
                    render(false);
                } else {
                    String text = ok || TextUtils.isEmpty(error)
                            ? StringDecoder._se_v1("").intern()
                            : GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern());
                    Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                }
            });
        });
        hostFragment.showDialog(builder.create());
    }

    private void prepareMedia(JSONObject message, View card, Consumer<File> onReady) {
        prepareMedia(message, card, onReady, () -> {});
    }

    /**
     * Produces a file for one message on the global queue and calls onReady or onFailure back on
     * the UI thread. The source is, in order: an export of the on-screen draw card when there is
     * no data or url, the decoded inline data, or the image cached for the url. mediaActionBusy is
     * held for the whole operation, so only one media action runs at a time. The file name is
     * built from account, user and message id, so preparing the same message again overwrites its
     * earlier file.
     */
    private void prepareMedia(JSONObject message, View card, Consumer<File> onReady, Runnable onFailure) {
        if (!isCurrentConversation() || mediaActionBusy) {
            onFailure.run();
            return;
        }
        String data = message.optString(StringDecoder._se_v1("").intern());
        String url = message.optString(StringDecoder._se_v1("").intern());
        Bitmap source = null;
        if (data.isEmpty() && url.isEmpty()) {
            JSONObject drawCard = message.optJSONObject(StringDecoder._se_v1("").intern());
            String resultTime = GatAssistantDrawCard.resultTime(drawCard);
            float drawScale = drawCard == null ? 0 : card.getWidth()
                    / (GatAssistantDrawCard.widthDp(drawCard) * 3f);
            int resultHeight = resultTime.isEmpty() ? 0 : Math.max(1, Math.round(36f * drawScale));
            // Refuses exports whose ARGB bitmap would exceed 16 MiB, counting the extra
            // result-time strip. Example: 1000 × 4000 px needs 16,000,000 bytes and passes, while
            // 1000 × 4200 px needs 16,800,000 and is refused.
            if (card.getWidth() <= 0 || card.getHeight() <= 0
                    || (long) card.getWidth() * (card.getHeight() + resultHeight) * 4L > 16_777_216L) {
                Toast.makeText(getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                onFailure.run();
                return;
            }
            source = GatAssistantDrawCard.export(card, drawCard);
        }
        String kindKey = StringDecoder._se_v1("").intern();
        String quickTableKind = StringDecoder._se_v1("").intern();
        // The quick-table heading bitmap is made on the UI thread and joined to the written file
        // afterwards, together with the message time.
        Bitmap heading = quickTableKind.equals(message.optString(kindKey)) && source == null
                ? GatAssistantReferenceCard.quickTableHeading(getContext()) : null;
        boolean quickTable = quickTableKind.equals(message.optString(kindKey));
        String quickTableTime = messageTime(message);
        mediaActionBusy = true;
        Bitmap exported = source;
        Bitmap quickTableHeading = heading;
        Utilities.globalQueue.postRunnable(() -> {
            String separator = StringDecoder._se_v1("").intern();
            File output = null;
            try {
                File directory = getContext().getExternalCacheDir();
                if (directory == null) throw new IOException("");
                File file = new File(directory, "" + (quickTable
                        ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()) + account + separator
                        + userId + separator + message.optLong(StringDecoder._se_v1("").intern()) + "");
                try (FileOutputStream output0 = new FileOutputStream(file)) {
                    if (exported != null) {
                        if (!exported.compress(Bitmap.CompressFormat.PNG, 100, output0)) {
                            throw new IOException("");
                        }
                    } else if (!data.isEmpty()) {
                        output0.write(Base64.decode(data, Base64.DEFAULT));
                    } else {
                        // Reads whatever ImageLoader already cached for the url. When nothing is
                        // cached the stream fails and the user sees the failure toast.
                        File cached = ImageLoader.getHttpFilePath(url, "jpg");
                        try (FileInputStream input = new FileInputStream(cached)) {
                            byte[] buffer = new byte[16384];
                            for (int read; (read = input.read(buffer)) != -1; ) output0.write(buffer, 0, read);
                        }
                    }
                }
                if (quickTable) {
                    GatAssistantReferenceCard.completeQuickTable(file,
                            quickTableHeading, quickTableTime);
                }
                // A bounds-only decode checks that the written file is a readable image.
                // Unreadable output is treated as a failure rather than handed to save or forward.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("");
                output = file;
            } catch (Exception e) {
                FileLog.e(e);
            } finally {
                if (exported != null) exported.recycle();
                if (quickTableHeading != null) quickTableHeading.recycle();
            }
            File ready = output;
            AndroidUtilities.runOnUIThread(() -> {
                mediaActionBusy = false;
                if (!isCurrentConversation()) return;
                if (ready == null) {
                    Toast.makeText(getContext(), StringDecoder._se_v1("").intern(),
                            Toast.LENGTH_SHORT).show();
                    onFailure.run();
                } else onReady.accept(ready);
            });
        });
    }

    /**
     * Reads the file on the global queue, refuses anything over 768 KiB (786,432 bytes) and
     * encodes it as a single-line base64 string with a prefix. Any failure becomes a null payload,
     * which only produces a toast.
     */
    void encodeAndSendFavorite(JSONObject message, File source) {
        Utilities.globalQueue.postRunnable(() -> {
            String data = null;
            try {
                if (source.length() > (long) 768 * 1024) throw new IOException(StringDecoder._se_v1("").intern());
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (FileInputStream input = new FileInputStream(source)) {
                    byte[] buffer = new byte[16384];
                    for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                }
                data = StringDecoder._se_v1("").intern() + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            } catch (Exception e) {
                FileLog.e(e);
            }
            String payload = data;
            AndroidUtilities.runOnUIThread(() -> {
                if (!isCurrentConversation()) {
                    return;
                }
                if (payload == null) {
                    Toast.makeText(getContext(), StringDecoder._se_v1("").intern(),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                sendFavorite(message, payload);
            });
        });
    }

    /**
     * The reply counts as saved only when its flag is true and it repeats this assistant key and
     * id. The toast shows success, a generic failure for an unconfirmed ok reply or a missing
     * error, or the server's error text.
     */
    private void sendFavorite(JSONObject message, String imageData) {
        if (!isCurrentConversation() || mediaActionBusy) return;
        mediaActionBusy = true;
        long id = message.optLong(StringDecoder._se_v1("").intern());
        repository.saveAssistantMessageFavorite(assistantKey, id, imageData, (ok, error, document) -> {
            mediaActionBusy = false;
            if (!isCurrentConversation()) return;
            boolean saved = ok && document != null
                    && Boolean.TRUE.equals(document.opt(StringDecoder._se_v1("").intern()))
                    && assistantKey.equals(document.optString(StringDecoder._se_v1("").intern()))
                    && document.optLong(StringDecoder._se_v1("").intern()) == id;
            String text = saved ? StringDecoder._se_v1("").intern()
                    : ok || TextUtils.isEmpty(error) ? StringDecoder._se_v1("").intern()
                    : GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern());
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Takes the MIME type from a bounds-only decode, with a fallback when it cannot be read, and
     * maps it to one of three extensions or a default. The saved name combines a prefix, the
     * message id and that extension. The callback reports a null uri as failure.
     */
    void saveDownloadedFile(Activity activity, JSONObject message, File source) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        String mime = options.outMimeType == null ? StringDecoder._se_v1("").intern() : options.outMimeType;
        String extension = StringDecoder._se_v1("").intern().equals(mime) ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern().equals(mime) ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern().equals(mime) ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern();
        MediaController.saveFile(source.getAbsolutePath(), activity, 0,
                StringDecoder._se_v1("").intern() + message.optLong(StringDecoder._se_v1("").intern()) + extension,
                mime, uri -> AndroidUtilities.runOnUIThread(() -> {
                    if (isCurrentConversation()) Toast.makeText(getContext(), uri == null
                            ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                }));
    }

    /**
     * Enters multi-select with just this message. Messages with no positive id cannot be selected.
     * The JSON text is stored as a snapshot so later edits to the message drop it from the
     * selection. The listener runs before render, so the host can change its own UI first.
     */
    private void startMessageSelection(JSONObject message) {
        if (!isCurrentConversation() || mediaActionBusy) return;
        String idField = StringDecoder._se_v1("").intern();
        if (message.optLong(idField) <= 0) return;
        selectingMessages = true;
        selectedMessageIds.clear();
        selectedMessageContent.clear();
        selectedMessageIds.add(message.optLong(idField));
        selectedMessageContent.put(message.optLong(idField), message.toString());
        selectionGeneration++;
        if (selectionStarted != null) selectionStarted.run();
        render(false);
        showSelectionBar();
    }

    /**
     * Ignored while files are being prepared. Removing a message also drops its snapshot. Adding
     * is refused past 100 selected messages and otherwise stores the snapshot of every listed
     * message with that id. Each change bumps the generation and rebuilds so the check marks
     * update.
     */
    private void toggleMessageSelection(long id) {
        if (preparingSelection) return;
        if (selectedMessageIds.remove(id)) {
            selectedMessageContent.remove(id);
        } else if (selectedMessageIds.size() >= 100) {
            Toast.makeText(getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        } else {
            selectedMessageIds.add(id);
            for (JSONObject message : messages) {
                if (message.optLong(StringDecoder._se_v1("").intern()) == id) {
                    selectedMessageContent.put(id, message.toString());
                }
            }
        }
        selectionGeneration++;
        render(false);
    }

    /**
     * Collects the visible selected messages in list order, which is ascending id after render,
     * together with their on-screen cards. A missing card aborts with a toast, because draw cards
     * can only be exported from their view. preparingSelection then disables the forward button
     * until preparation ends.
     */
    private void forwardSelectedMessages() {
        if (preparingSelection || mediaActionBusy
                || !isCurrentConversation() || hostFragment == null) return;
        ArrayList<JSONObject> selected = new ArrayList<>();
        ArrayList<View> cards = new ArrayList<>();
        for (JSONObject message : messages) {
            if (!matchesGame(message)) continue;
            String idKey = StringDecoder._se_v1("").intern();
            if (!selectedMessageIds.contains(message.optLong(idKey))) continue;
            View card = messageCards.get(message.optLong(idKey));
            if (card == null) {
                Toast.makeText(getContext(), StringDecoder._se_v1("").intern(),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            selected.add(message);
            cards.add(card);
        }
        if (selected.isEmpty()) return;
        preparingSelection = true;
        showSelectionBar();
        prepareSelectedMedia(selected, cards, new ArrayList<>(), selectionGeneration);
    }

    /**
     * Prepares one file at a time: each success appends the file and calls this method again, and
     * the last step opens the chooser. selectionStillCurrent is checked before every step. A
     * changed generation means another action already reset the state, so the method returns
     * quietly. Otherwise a changed selection resets the bar with a toast.
     */
    private void prepareSelectedMedia(ArrayList<JSONObject> selected, ArrayList<View> cards,
                                      ArrayList<File> prepared, int generation) {
        if (!selectionStillCurrent(selected, generation)) {
            if (generation != selectionGeneration) return;
            preparingSelection = false;
            if (isCurrentConversation() && selectingMessages) {
                Toast.makeText(getContext(), StringDecoder._se_v1("").intern(),
                        Toast.LENGTH_SHORT).show();
            }
            showSelectionBar();
            return;
        }
        if (prepared.size() == selected.size()) {
            preparingSelection = false;
            showSelectionBar();
            showForwardChooser(prepared, selected, generation);
            return;
        }
        int index = prepared.size();
        prepareMedia(selected.get(index), cards.get(index), file -> {
            prepared.add(file);
            prepareSelectedMedia(selected, cards, prepared, generation);
        }, () -> {
            if (generation != selectionGeneration
                    || !isCurrentConversation() || !selectingMessages) return;
            preparingSelection = false;
            showSelectionBar();
        });
    }

    /**
     * True only if nothing about the selection changed: same generation, every message still
     * selected with an unchanged snapshot, still in the list and visible, and no extra id added.
     * The final size comparison catches those added ids.
     */
    private boolean selectionStillCurrent(ArrayList<JSONObject> selected, int generation) {
        if (!isCurrentConversation() || !selectingMessages
                || selectionGeneration != generation) return false;
        for (JSONObject message : selected) {
            String idKey = StringDecoder._se_v1("").intern();
            if (!selectedMessageIds.contains(message.optLong(idKey))
                    || !message.toString().equals(selectedMessageContent
                    .get(message.optLong(idKey)))
                    || !messages.contains(message) || !matchesGame(message)) return false;
        }
        return selectedMessageIds.size() == selected.size();
    }

    /**
     * Opens the chat chooser for the prepared files. consumed is shared with sendToDialogs so the
     * files are sent at most once. For chat dialogs a permission check runs first, using a
     * placeholder photo message. The chooser then waits for its callback, and the delegate returns
     * false so the chooser stays open. Without chat dialogs the send happens immediately, and
     * consumed tells the chooser whether it went out.
     */
    private void showForwardChooser(
            ArrayList<File> prepared, ArrayList<JSONObject> selected, int generation) {
        if (hostFragment == null || !isCurrentConversation()) return;
        Bundle arguments = new Bundle();
        arguments.putBoolean(StringDecoder._se_v1("").intern(), true);
        arguments.putInt(StringDecoder._se_v1("").intern(), 3);
        arguments.putInt(StringDecoder._se_v1("").intern(),
                prepared.size());
        arguments.putBoolean(StringDecoder._se_v1("").intern(), false);
        arguments.putBoolean(StringDecoder._se_v1("").intern(), true);
        arguments.putBoolean(StringDecoder._se_v1("").intern(), true);
        arguments.putBoolean(StringDecoder._se_v1("").intern(), true);
        DialogsActivity chooser = new DialogsActivity(arguments);
        chooser.setCurrentAccount(account);
        boolean[] consumed = {false};
        GatForwardPermissions[] forwardPermissions = {null};
        chooser.setDelegate((fragment, dialogs, caption, param, notify,
                             scheduleDate, scheduleRepeatPeriod, topicsFragment) -> {
            if (consumed[0] || !isCurrentConversation()
                    || dialogs == null || dialogs.isEmpty()) return false;
            // Repeated taps wait while a permission check is still running. A finished earlier
            // check is cancelled before a new one replaces it.
            if (forwardPermissions[0] != null && forwardPermissions[0].isPending()) return false;
            if (forwardPermissions[0] != null) forwardPermissions[0].cancel();
            if (selected != null && !selectionStillCurrent(selected, generation)) {
                Toast.makeText(getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return false;
            }
            ArrayList<MessagesStorage.TopicKey> selectedDialogs = new ArrayList<>(dialogs);
            long selectionRevision = chooser.gatForwardSelectionRevision;
            // Checked again right before sending, because the user can leave, pause or change the
            // chooser while permissions are checked. The revision read now must still match then.
            BooleanSupplier forwardCanContinue = () -> !consumed[0]
                    && isCurrentConversation() && chooser.getParentActivity() != null
                    && !chooser.isFinished && !chooser.isPaused()
                    && chooser.gatForwardSelectionRevision == selectionRevision
                    && (selected == null || selectionStillCurrent(selected, generation));
            Runnable sendDialogs = () -> sendToDialogs(
                    forwardCanContinue, consumed, selectedDialogs, prepared, selected, notify,
                    scheduleDate, scheduleRepeatPeriod, chooser);
            boolean channelDestination = false;
            for (MessagesStorage.TopicKey destination : selectedDialogs) {
                if (DialogObject.isChatDialog(destination.dialogId)) channelDestination = true;
            }
            if (!channelDestination) {
                sendDialogs.run();
                return consumed[0];
            }
            TLRPC.TL_message placeholder = new TLRPC.TL_message();
            placeholder.message = "";
            placeholder.from_id = new TLRPC.TL_peerUser();
            placeholder.from_id.user_id = userId;
            placeholder.peer_id = placeholder.from_id;
            placeholder.flags = TLRPC.MESSAGE_FLAG_HAS_MEDIA;
            placeholder.media = new TLRPC.TL_messageMediaPhoto();
            placeholder.media.photo = new TLRPC.TL_photoEmpty();
            ArrayList<MessageObject> permissionMessages = new ArrayList<>();
            permissionMessages.add(new MessageObject(account, placeholder, false, false));
            forwardPermissions[0] = new GatForwardPermissions(chooser, forwardCanContinue,
                    selectedDialogs, permissionMessages, false,
                    permissions -> {
                        if (permissions.consume()) {
                            sendDialogs.run();
                        }
                    });
            forwardPermissions[0].start();
            return false;
        });
        hostFragment.presentFragment(chooser);
    }

    /**
     * validate is checked once more, then consumed is set before any media is queued, so a later
     * delegate call cannot send again. Every destination gets the same list of high-quality media
     * entries. Forwards from multi-select add one extra parameter to each entry. The chooser is
     * then closed and selection mode ends.
     */
    void sendToDialogs(
            BooleanSupplier validate, boolean[] consumed,
            ArrayList<MessagesStorage.TopicKey> dialogs, ArrayList<File> files,
            ArrayList<JSONObject> selected, boolean notify, int scheduleDate,
            int scheduleRepeatPeriod, DialogsActivity chooser) {
        if (!validate.getAsBoolean()) return;
        consumed[0] = true;
        for (MessagesStorage.TopicKey topicKey : dialogs) {
            ArrayList<SendMessagesHelper.SendingMediaInfo> media = new ArrayList<>();
            for (File file : files) {
                SendMessagesHelper.SendingMediaInfo info =
                        new SendMessagesHelper.SendingMediaInfo();
                info.path = file.getAbsolutePath();
                info.highQuality = true;
                if (selected != null) {
                    info.params = new HashMap<>();
                    info.params.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                }
                media.add(info);
            }
            SendMessagesHelper.prepareSendingMedia(
                    AccountInstance.getInstance(account), media, topicKey.dialogId, null,
                    null, null, null, false, false, null, notify, scheduleDate,
                    scheduleRepeatPeriod, 0, false, null, null,
                    0, 0, false, 0, 0, null);
        }
        chooser.finishFragment();
        if (selected != null) cancelMessageSelection();
        Toast.makeText(getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
    }

    private void showMediaPreview(JSONObject message, View card) {
        prepareMedia(message, card, file -> openImagePreview(message, card, file));
    }

    /**
     * Shows a prepared file full screen. The preview type comes from the draw card's kind when
     * there is one. Both the scrim, which is the overlay's first child, and the preview start
     * below the status bar. Tapping the preview closes it, and the preview's menu callback reopens
     * the message menu.
     */
    void openImagePreview(JSONObject message, View sourceCard, File file) {
        JSONObject drawCard = message.optJSONObject(StringDecoder._se_v1("").intern());
        String kindField = StringDecoder._se_v1("").intern();
        String previewType = drawCard == null ? message.optString(kindField)
                : drawCard.optString(kindField);
        FrameLayout overlay = createMediaOverlay(true, previewType);
        if (overlay == null) return;
        FrameLayout.LayoutParams targetParams = (FrameLayout.LayoutParams) overlay.getChildAt(0).getLayoutParams();
        targetParams.topMargin = AndroidUtilities.statusBarHeight;
        overlay.getChildAt(0).setLayoutParams(targetParams);
        GatAssistantImagePreview preview = new GatAssistantImagePreview(getContext(), file.getAbsolutePath(),
                () -> showMediaMenu(message, sourceCard));
        preview.setOnClickListener(view -> dismissMediaOverlay());
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(-1, -1);
        previewParams.topMargin = AndroidUtilities.statusBarHeight;
        overlay.addView(preview, previewParams);
    }

    /**
     * Only one overlay exists at a time, because any previous one is dismissed first. The scrim
     * normally starts at this view's top relative to the fragment root. Edge-to-edge previews of
     * most kinds use a fixed offset chosen by kind instead, in thirds of a dp, for example 339 / 3
     * = 113 dp. It returns null when the fragment view is not a FrameLayout.
     */
    private FrameLayout createMediaOverlay(boolean edgeToEdge, String messageKind) {
        if (hostFragment == null || !(hostFragment.getFragmentView() instanceof FrameLayout)) return null;
        dismissMediaOverlay();
        FrameLayout root = (FrameLayout) hostFragment.getFragmentView();
        mediaOverlay = new FrameLayout(getContext());
        mediaOverlay.setTag(StringDecoder._se_v1("").intern());
        mediaOverlay.setOnClickListener(view -> dismissMediaOverlay());
        int[] rootPosition = new int[2];
        int[] historyPosition = new int[2];
        root.getLocationOnScreen(rootPosition);
        getLocationOnScreen(historyPosition);
        View scrim = new View(getContext());
        scrim.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams scrimParams = new FrameLayout.LayoutParams(-1, -1);
        scrimParams.topMargin = Math.max(0, historyPosition[1] - rootPosition[1]);
        if (edgeToEdge && !StringDecoder._se_v1("").intern().equals(messageKind)
                && !StringDecoder._se_v1("").intern().equals(messageKind)) {
            scrimParams.topMargin = dp((StringDecoder._se_v1("").intern().equals(messageKind) ? 339
                    : StringDecoder._se_v1("").intern().equals(messageKind) ? 334
                    : StringDecoder._se_v1("").intern().equals(messageKind)
                    || StringDecoder._se_v1("").intern().equals(messageKind) ? 326
                    : StringDecoder._se_v1("").intern().equals(messageKind) ? 328
                    : StringDecoder._se_v1("").intern().equals(messageKind) ? 329 : 330) / 3f);
        }
        mediaOverlay.addView(scrim, scrimParams);
        root.addView(mediaOverlay, new FrameLayout.LayoutParams(-1, -1));
        return mediaOverlay;
    }

    boolean hasMediaOverlay() {
        return mediaOverlay != null;
    }

    void dismissMediaOverlay() {
        if (mediaOverlay != null && mediaOverlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) mediaOverlay.getParent()).removeView(mediaOverlay);
        }
        mediaOverlay = null;
    }

    boolean isSelectingMessages() {
        return selectingMessages;
    }

    /**
     * Draw cards with a positive seconds value and an empty string field are formatted in a fixed
     * time zone. The upper bound is Long.MAX_VALUE / 1000, so multiplying by 1000 cannot overflow.
     * All other messages use messageTimestamp in the device time zone, and an unknown time gives
     * an empty string.
     */
    private String messageTime(JSONObject message) {
        JSONObject drawCard = message.optJSONObject(StringDecoder._se_v1("").intern());
        long drawSeconds = drawCard == null ? 0
                : drawCard.optLong(StringDecoder._se_v1("").intern());
        String timeFormat = StringDecoder._se_v1("").intern();
        if (drawCard != null && drawCard.optString(StringDecoder._se_v1("").intern()).isEmpty()
                && drawSeconds > 0 && drawSeconds <= 9223372036854775L) {
            SimpleDateFormat format = new SimpleDateFormat(timeFormat, Locale.CHINA);
            format.setTimeZone(TimeZone.getTimeZone(StringDecoder._se_v1("").intern()));
            return format.format(new Date(drawSeconds * 1000L));
        }
        long timestamp = messageTimestamp(message);
        return timestamp > 0
                ? new SimpleDateFormat(timeFormat, Locale.CHINA)
                .format(new Date(timestamp)) : "";
    }

    /**
     * Rewrites the raw text with three regex replacements, then parses it strictly with Locale.US.
     * A failed parse leaves 0. In that case a draw card's seconds value times 1000 is used, and a
     * result of 0 means no known time, which expiry treats as keep forever.
     */
    private long messageTimestamp(JSONObject message) {
        String raw = message.optString(StringDecoder._se_v1("").intern(), "");
        long timestamp = 0;
        if (!raw.isEmpty()) {
            String normalized = raw.replaceFirst(
                            StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                    .replaceFirst(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                    .replaceFirst(StringDecoder._se_v1("").intern(), "");
            try {
                SimpleDateFormat format = new SimpleDateFormat(
                        StringDecoder._se_v1("").intern(),
                        Locale.US);
                format.setLenient(false);
                timestamp = format.parse(normalized).getTime();
            } catch (ParseException ignored) {}
        }
        JSONObject drawCard = message.optJSONObject(StringDecoder._se_v1("").intern());
        return timestamp == 0 && drawCard != null
                ? drawCard.optLong(StringDecoder._se_v1("").intern()) * 1000L : timestamp;
    }

    /**
     * Picks a digit colour. A non-numeric digit is grey. For the first group of fonts, a code
     * found in the red table is red, one found in the blue table is blue, and any other is green.
     * For the second group, codes 1 to 10 index the colour table, so code 1 uses entry 0.
     * Everything else is grey.
     */
    static int drawColor(String font, String digit) {
        int code;
        try {
            code = Integer.parseInt(digit);
        } catch (NumberFormatException e) {
            return 0xff858585;
        }
        if (StringDecoder._se_v1("").intern().equals(font)
                || StringDecoder._se_v1("").intern().equals(font)
                || StringDecoder._se_v1("").intern().equals(font)) {
            int[] redCodes = {};
            for (int index = 0; index < 17; index++) {
                if (code == redCodes[index]) return 0xffeb1822;
            }
            int[] blueCodes = {};
            for (int index = 0; index < 16; index++) {
                if (code == blueCodes[index]) return 0xff2344f0;
            }
            return 0xff19b139;
        }
        if (StringDecoder._se_v1("").intern().equals(font)
                || StringDecoder._se_v1("").intern().equals(font)) {
            if (code >= 1 && code <= 10) {
                int[] colors = {};
                return colors[code - 1];
            }
        }
        return 0xff858585;
    }

    /**
     * Builds a grouping key for draw-progress messages, or null when the message does not qualify.
     * It needs a positive id, the matching type, a card whose name is one of the two accepted
     * values and equals the message's own name when that is present, and a non-blank source time
     * of at most 64 characters. The NUL separator keeps the name "ab" with time "c" apart from "a"
     * with "bc".
     */
    private static String drawProgressKey(JSONObject message) {
        if (message.optLong(StringDecoder._se_v1("").intern()) <= 0) return null;
        String type = message.optString(StringDecoder._se_v1("").intern());
        if (!StringDecoder._se_v1("").intern().equals(type)) return null;
        JSONObject card = message.optJSONObject(StringDecoder._se_v1("").intern());
        if (card == null) return null;
        String nameField = StringDecoder._se_v1("").intern();
        String name = card.optString(nameField);
        Object sourceTime = card.opt(StringDecoder._se_v1("").intern());
        if ((!StringDecoder._se_v1("").intern().equals(name)
                && !StringDecoder._se_v1("").intern().equals(name))
                || !name.equals(message.optString(nameField, name))
                || !(sourceTime instanceof String) || ((String) sourceTime).trim().isEmpty()
                || ((String) sourceTime).length() > 64) return null;
        return name + '\0' + sourceTime;
    }

    /**
     * Keeps only the highest value read under key (the same value removed from ids) for each
     * draw-progress key. Example: three messages with 10, 14 and 12 under one key give a maximum
     * of 14, and 10 and 12 are dropped. Walking backwards lets removals happen without skipping
     * elements.
     */
    private void normalizeDrawProgress() {
        String key = StringDecoder._se_v1("").intern();
        HashMap<String, Long> fedSequences = new HashMap<>();
        for (JSONObject candidate : messages) {
            String drawKey = drawProgressKey(candidate);
            if (drawKey != null) {
                fedSequences.put(drawKey, Math.max(fedSequences
                        .containsKey(drawKey) ? fedSequences.get(drawKey) : 0,
                        candidate.optLong(key)));
            }
        }
        for (int index = messages.size() - 1; index >= 0; index--) {
            JSONObject candidate = messages.get(index);
            String drawKey = drawProgressKey(candidate);
            if (drawKey == null || candidate.optLong(key)
                    >= fedSequences.get(drawKey)) continue;
            messages.remove(index);
            ids.remove(candidate.optLong(key));
        }
    }

    /**
     * An empty filter shows everything. Otherwise a message shows when its game field equals the
     * filter, and one particular kind shows under every filter.
     */
    private boolean matchesGame(JSONObject message) {
        if (gameFilter.isEmpty() || gameFilter.equals(message.optString(StringDecoder._se_v1("").intern())))
            return true;
        String kind = message.optString(StringDecoder._se_v1("").intern());
        return StringDecoder._se_v1("").intern().equals(kind);
    }

    private boolean hasVisibleMessages() {
        for (JSONObject message : messages)
            if (matchesGame(message)) return true;
        return false;
    }

    /**
     * Changing the game ends multi-select and forgets the history-panel result, because both
     * belong to the old filter. For one assistant, selecting a new game in the auto state starts a
     * poll for it. When the new filter hides everything but older pages exist, load(true) keeps
     * paging until 20 matching messages are found or history runs out.
     */
    void setGameFilter(String game) {
        if (TextUtils.equals(gameFilter, game)) return;
        cancelMessageSelection();
        gameFilter = game;
        clearHistoryPanel();
        if (StringDecoder._se_v1("").intern().equals(assistantKey)
                && autoState.selectGame(game)) {
            autoError = "";
            pollAutomatic();
        }
        render(true);
        if (!hasVisibleMessages() && !nextOffset.isEmpty()) load(true);
    }

    /**
     * Rebuilds only when the name or the badge text actually changed.
     */
    void setIdentity(String title, String color) {
        if (TextUtils.equals(name, title) && TextUtils.equals(badgeText, color)) return;
        name = title;
        badgeText = color;
        render(false);
    }

    boolean isAutoEnabled(String game) { return autoState.isEnabled(game); }

    /**
     * Toggling records the change in the auto state, and pollAutomatic sends it to the server.
     */
    void toggleAuto(String game) {
        if (!isCurrentConversation()) return;
        autoState.toggle(game);
        pollAutomatic();
    }

    void setAutoStateChanged(Runnable listener) { autoStateChanged = listener; }

    boolean isGalleryVisible() { return galleryItems != null; }

    void setGalleryStateListener(Runnable listener) {
        galleryStateListener = listener;
    }

    /**
     * Moves an open gallery into the new host, keeping the search focus, or builds the panel there
     * when none exists. With the gallery closed, the host is just hidden.
     */
    void setGalleryHost(FrameLayout host) {
        if (galleryHost == host) return;
        boolean searchWasFocused = gallerySearchFocused;
        if (galleryPanel != null && galleryPanel.getParent() instanceof ViewGroup) {
            ((ViewGroup) galleryPanel.getParent()).removeView(galleryPanel);
        }
        galleryHost = host;
        host.setVisibility(galleryItems == null ? GONE : VISIBLE);
        if (galleryItems == null) {
            removeGalleryPanel();
        } else if (galleryPanel != null) {
            host.addView(galleryPanel, new FrameLayout.LayoutParams(-1, -1));
            if (searchWasFocused) gallerySearch.requestFocus();
        } else {
            buildGallery();
        }
    }

    /**
     * The generation bump discards any gallery fetch still in flight, so it cannot reopen the
     * panel.
     */
    void closeGallery() {
        galleryGeneration++;
        setGalleryItems(null);
        render(false);
    }

    void setHostFragment(BaseFragment fragment) { hostFragment = fragment; }

    /**
     * Fills host with a scrollable panel showing one history result. A cached result is shown
     * without a request. Otherwise a request goes out through sendAssistantMessage, unless one is
     * already running, in which case only the status is shown and that reply fills the panel. The
     * same operation id is sent on every retry until a reply arrives and is cleared only after
     * success. A clearHistoryPanel call in between makes the reply be ignored.
     */
    void showHistory(FrameLayout host, Runnable onTap) {
        ScrollView historyPanel = new ScrollView(getContext());
        historyPanel.setFillViewport(true);
        historyPanel.setTag(StringDecoder._se_v1("").intern());
        historyRows = new LinearLayout(getContext());
        historyRows.setOrientation(LinearLayout.VERTICAL);
        historyRows.setPadding(dp(13), 0, dp(13), dp(12));
        historyRows.setOnClickListener(view -> onTap.run());
        historyPanel.setOnClickListener(view -> onTap.run());
        historyPanel.addView(historyRows, new FrameLayout.LayoutParams(-1, -2));
        host.addView(historyPanel, new FrameLayout.LayoutParams(-1, -1));
        if (historyMessage != null) {
            addMessage(historyMessage, historyRows);
            return;
        }
        TextView status = label(historyRequestBusy ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern(), 13, 0xff001f86);
        historyRows.addView(status);
        if (historyRequestBusy) return;
        historyRequestBusy = true;
        int requestGeneration = historyPanelGeneration;
        JSONObject requestPayload = new JSONObject();
        if (historyOperation.isEmpty()) {
            historyOperation = UUID.randomUUID().toString();
        }
        try {
            requestPayload.put(StringDecoder._se_v1("").intern(), assistantKey);
            requestPayload.put(StringDecoder._se_v1("").intern(),
                    gameFilter.isEmpty() ? assistantKey : gameFilter);
            requestPayload.put(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            requestPayload.put(StringDecoder._se_v1("").intern(), historyOperation);
        } catch (Exception ignored) {}
        repository.sendAssistantMessage(requestPayload, (ok, error, document) -> {
            if (!isCurrentConversation()
                    || requestGeneration != historyPanelGeneration) return;
            historyRequestBusy = false;
            JSONObject sent = document == null ? null
                    : document.optJSONObject(StringDecoder._se_v1("").intern());
            if (!ok || sent == null) {
                if (historyRows != null && historyRows.isAttachedToWindow()) {
                    historyRows.removeAllViews();
                    TextView retry = label(TextUtils.isEmpty(error)
                                    ? StringDecoder._se_v1("").intern()
                                    : GatUserMessage.forDisplay(error,
                                    StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern(),
                            13, 0xff001f86);
                    // The host is the grandparent of historyRows. Retry clears it and calls
                    // showHistory again, which reuses the stored operation id.
                    FrameLayout owner = (FrameLayout) historyRows.getParent().getParent();
                    retry.setOnClickListener(view -> {
                        owner.removeAllViews();
                        showHistory(owner, onTap);
                    });
                    historyRows.addView(retry);
                }
                return;
            }
            historyMessage = sent;
            historyOperation = "";
            // The result is also merged into the main list, unless its id is already known.
            if (ids.add(sent.optLong(StringDecoder._se_v1("").intern())))
                messages.add(sent);
            applyRetention(document);
            render(false);
            if (historyRows != null && historyRows.isAttachedToWindow()) {
                historyRows.removeAllViews();
                addMessage(sent, historyRows);
            }
        });
    }

    /**
     * Shows the cached items at once, or an empty list before the first fetch, with a loading
     * line, then fetches fresh items. A second call while loading only switches the tab. The
     * generation drops replies after the gallery was closed or a send replaced it.
     */
    void showGallery(boolean favorites) {
        favoritesOnly = favorites;
        if (galleryLoading) {
            renderGallery();
            return;
        }
        galleryLoading = true;
        galleryError = "";
        setGalleryItems(galleryCache == null ? new JSONArray() : galleryCache);
        renderGallery();
        int generation = ++galleryGeneration;
        repository.assistantGallery(assistantKey, false, "", false, (ok, error, document) -> {
            if (!isCurrentConversation()
                    || generation != galleryGeneration) return;
            galleryLoading = false;
            if (ok && document != null) {
                String itemsKey = StringDecoder._se_v1("").intern();
                if (document.optJSONArray(itemsKey) != null) {
                    setGalleryItems(galleryCache = document.optJSONArray(itemsKey));
                } else {
                    galleryError = TextUtils.isEmpty(error)
                            ? StringDecoder._se_v1("").intern() : error;
                }
            } else {
                galleryError = TextUtils.isEmpty(error)
                        ? StringDecoder._se_v1("").intern() : error;
            }
            renderGallery();
        });
    }

    /**
     * Rebuilds only the gallery panel. The search focus and cursor are saved first and restored
     * afterwards, with the cursor clamped to the new text length. While a send is pending, a full
     * bottom-pinned render runs instead, because the pending row must stay below the inline panel.
     * An inline gallery scrolls to the bottom after layout.
     */
    private void renderGallery() {
        if (pending.current() != null) {
            render(true);
            return;
        }
        boolean searchWasFocused = gallerySearchFocused;
        int selectionStart = gallerySearch == null
                ? 0 : gallerySearch.getSelectionStart();
        removeGalleryPanel();
        if (galleryHost != null) {
            galleryHost.setVisibility(galleryItems == null ? GONE : VISIBLE);
        }
        if (galleryItems != null) buildGallery();
        if (searchWasFocused && gallerySearch != null) {
            gallerySearch.requestFocus();
            gallerySearch.setSelection(Math.max(0,
                    Math.min(selectionStart, gallerySearch.length())));
        }
        if (galleryHost == null) post(() -> {
            if (isCurrentConversation()) fullScroll(FOCUS_DOWN);
        });
    }

    /**
     * Records the first message row still partly on screen and its top relative to the viewport.
     * The offset is negative when the row is partly scrolled out: a row top of 1200 with scrollY
     * 1250 gives -50. Rows without a Long tag, such as status labels, are skipped.
     */
    private void captureReadingAnchor() {
        readingAnchorId = 0;
        for (int index = firstVisibleChildIndex(); index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            if (!(child.getTag() instanceof Long) || child.getBottom() <= getScrollY()) continue;
            readingAnchorId = (Long) child.getTag();
            readingAnchorOffset = child.getTop() - getScrollY();
            return;
        }
    }

    /**
     * Scrolls so the anchored row is back at its recorded offset, and fling(0) stops any leftover
     * momentum. It returns true even when no scroll was needed. The anchor stays set, so onLayout
     * can apply it again when images resize, until the user scrolls.
     */
    private boolean restoreReadingAnchor() {
        if (readingAnchorId == 0) return false;
        for (int index = 0; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            if (Long.valueOf(readingAnchorId).equals(child.getTag())) {
                int target = Math.max(0, child.getTop() - readingAnchorOffset);
                if (target != getScrollY()) {
                    scrollTo(0, target);
                    fling(0);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Binary search over the content children, which are stacked vertically so their bottoms
     * increase. It returns the first child whose bottom is below scrollY, or the child count if
     * there is none. Example: bottoms 100, 300, 500 and scrollY 300 give index 2.
     */
    private int firstVisibleChildIndex() {
        int low = 0;
        int high = content.getChildCount();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (content.getChildAt(middle).getBottom() <= getScrollY()) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * The generation bump makes showHistory ignore a reply still in flight. The operation id is
     * cleared so the next request uses a new one.
     */
    private void clearHistoryPanel() {
        historyPanelGeneration++;
        historyRequestBusy = false;
        historyMessage = null;
        historyOperation = "";
    }

    /**
     * Builds the gallery panel from the items as they are at build time: two tabs (all and
     * favorites), a status line, a search box and the item rows. Embedded, it fills galleryHost.
     * Inline, it goes at the end of content, gets padding, a fixed 270 dp list and a close label.
     * refresh filters by the favorite flag and by a case-sensitive substring of the query. Tapping
     * a row sends an action with the item's id, and the favorite label toggles that flag on the
     * server.
     */
    private void buildGallery() {
        JSONArray items = galleryItems;
        boolean embedded = galleryHost != null;
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setContentDescription(StringDecoder._se_v1("").intern());
        if (!embedded) {
            panel.setPadding(dp(8), dp(8), dp(8), dp(8));
        }
        ViewGroup tabs = embedded ? new FrameLayout(getContext()) : new LinearLayout(getContext());
        for (int i = 0; i < 2; i++) {
            boolean favorite = i == 1;
            TextView tab = label(favorite ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                    embedded ? 15 : 16, favoritesOnly == favorite ? Color.WHITE : 0xff001f86);
            tab.setGravity(Gravity.CENTER);
            if (embedded) {
                tab.setIncludeFontPadding(false);
                tab.setTypeface(AndroidUtilities.bold());
            }
            tab.setBackgroundResource(favoritesOnly == favorite
                    ? R.drawable.im_assistant_button_selected : R.drawable.im_assistant_button);
            tab.setOnClickListener(view -> showGallery(favorite));
            if (embedded) {
                FrameLayout.LayoutParams tabParams = new FrameLayout.LayoutParams(dp(74), dp(25.67f));
                tabParams.leftMargin = dp(favorite ? 627f / 3 : 195f / 3);
                tabParams.topMargin = dp(13.67f);
                tabs.addView(tab, tabParams);
            } else {
                LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, dp(34), 1);
                tabParams.setMargins(dp(12), dp(8), dp(12), dp(8));
                tabs.addView(tab, tabParams);
            }
        }
        panel.addView(tabs, new LinearLayout.LayoutParams(-1, dp(embedded ? 48 : 50)));
        if (galleryLoading || !galleryError.isEmpty()) {
            TextView status = label(galleryLoading
                            ? galleryCache == null ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()
                            : GatUserMessage.forDisplay(galleryError, StringDecoder._se_v1("").intern())
                            + StringDecoder._se_v1("").intern(),
                    12, galleryLoading ? 0xff888888 : 0xff9c541a);
            status.setPadding(dp(6), dp(6), dp(6), dp(6));
            if (!galleryLoading) status.setOnClickListener(view -> showGallery(favoritesOnly));
            panel.addView(status);
        }
        EditText search = new EditText(getContext());
        search.setSingleLine(true);
        search.setHint(StringDecoder._se_v1("").intern());
        // The embedded box scales its text with layoutScale. The inline box then overrides this
        // with a plain 13 sp.
        search.setTextSize(1, 13 * layoutScale);
        gallerySearch = search;
        search.setOnFocusChangeListener((view, focused) -> {
            if (focused) gallerySearchFocused = true;
        });
        if (!embedded) search.setTextSize(13);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1,
                embedded ? dp(34) : -2);
        if (embedded) {
            searchParams.leftMargin = searchParams.rightMargin = dp(12.67f);
            search.setPadding(0, 0, 0, dp(3));
        }
        panel.addView(search, searchParams);
        search.setText(galleryQuery);
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        if (embedded) {
            scroll.setPadding(dp(12.67f), dp(10), dp(12.67f), 0);
            panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            panel.addView(scroll, new LinearLayout.LayoutParams(-1, dp(270)));
        }
        Runnable refresh = () -> {
            rows.removeAllViews();
            String query = search.getText().toString().trim();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || favoritesOnly && !item.optBoolean(StringDecoder._se_v1("").intern()) ||
                        !item.optString(StringDecoder._se_v1("").intern()).contains(query)) continue;
                LinearLayout row = new LinearLayout(getContext());
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView text = label(item.optString(StringDecoder._se_v1("").intern()), 14, 0xff001f86);
                text.setPadding(dp(6), dp(12), dp(6), dp(12));
                text.setOnClickListener(view -> send(StringDecoder._se_v1("").intern(),
                        assistantKey, Long.toString(item.optLong(StringDecoder._se_v1("").intern()))));
                row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                TextView favorite = label(item.optBoolean(StringDecoder._se_v1("").intern())
                                ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                        12, 0xff248b57);
                favorite.setPadding(dp(8), dp(12), dp(8), dp(12));
                // Sends the opposite of the current flag. On success the cache is cleared and, if
                // the gallery is still open, loading is reset so showGallery fetches again at
                // once.
                favorite.setOnClickListener(view -> repository.assistantGallery(assistantKey,
                        !item.optBoolean(StringDecoder._se_v1("").intern()),
                        item.optString(StringDecoder._se_v1("").intern()), true, (ok, error, document) -> {
                            if (!isCurrentConversation()) return;
                            if (ok) {
                                galleryCache = null;
                                if (galleryItems != null) {
                                    galleryLoading = false;
                                    showGallery(favoritesOnly);
                                }
                            } else {
                                Toast.makeText(getContext(), GatUserMessage.forDisplay(error,
                                        StringDecoder._se_v1("").intern()), Toast.LENGTH_LONG).show();
                            }
                        }));
                row.addView(favorite);
                rows.addView(row);
            }
            // The empty notice waits for the first fetch to finish, so an empty list during
            // loading shows no notice.
            if (rows.getChildCount() == 0 && galleryCache != null) {
                rows.addView(label(favoritesOnly ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern(), 13, 0xff888888));
            }
        };
        // Every edit is stored in galleryQuery, so a rebuilt panel comes back with the same text,
        // and then the rows are filtered again.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                galleryQuery = text.toString();
                refresh.run();
            }
            @Override public void afterTextChanged(Editable text) {}
        });
        refresh.run();
        if (embedded) {
            galleryHost.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        } else {
            TextView close = label(StringDecoder._se_v1("").intern(), 13, 0xff888888);
            close.setPadding(0, dp(12), 0, dp(8));
            close.setOnClickListener(view -> closeGallery());
            panel.addView(close);
            content.addView(panel);
        }
        galleryPanel = panel;
    }

    private void removeGalleryPanel() {
        if (galleryPanel != null && galleryPanel.getParent() instanceof ViewGroup) {
            ((ViewGroup) galleryPanel.getParent()).removeView(galleryPanel);
        }
        galleryPanel = null;
        gallerySearch = null;
    }

    /**
     * Opening the gallery ends multi-select. Closing it also resets loading and search focus. The
     * listener only hears when the gallery goes from closed to open or back, not when the list is
     * replaced.
     */
    private void setGalleryItems(JSONArray items) {
        if (items != null) cancelMessageSelection();
        boolean changed = (galleryItems == null) != (items == null);
        galleryItems = items;
        if (items == null) {
            galleryLoading = false;
            gallerySearchFocused = false;
        }
        if (changed && galleryStateListener != null) galleryStateListener.run();
    }

    /**
     * Builds the request from the assistant key, token, action and interaction id plus a fresh
     * random UUID. An exception while building is swallowed, which leaves a partly filled payload.
     * A payload the queue refuses only produces a toast. Accepted ones close the gallery, then
     * either submit at once when they head the queue or just show the queued state.
     */
    void send(String action, String token, String interactionId) {
        if (!isCurrentConversation()) return;
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder._se_v1("").intern(), assistantKey);
            payload.put(StringDecoder._se_v1("").intern(), token);
            payload.put("", action);
            payload.put("", interactionId);
            if ("".equals(action)) payload.put("", Long.parseLong(interactionId));
            payload.put("", UUID.randomUUID().toString());
        } catch (Exception ignored) {
        }
        if (!pending.offer(payload, "".equals(action))) {
            Toast.makeText(getContext(), "", Toast.LENGTH_SHORT).show();
            return;
        }
        galleryGeneration++;
        setGalleryItems(null);
        if (pending.current() == payload) {
            submitPending();
        } else {
            render(true);
        }
    }

    /**
     * Sends the formula from the nested card. When there is none, it shows the draw result's own
     * error, or a default message when that is missing or empty.
     */
    void sendFormula(JSONObject draw, String type) {
        JSONObject card = draw == null ? null
                : draw.optJSONObject(StringDecoder._se_v1("").intern());
        String formula = card == null ? ""
                : card.optString(StringDecoder._se_v1("").intern(), "");
        if (formula.isEmpty()) {
            String rawError = StringDecoder._se_v1("").intern();
            String error = draw == null ? rawError
                    : draw.optString(StringDecoder._se_v1("").intern(), rawError);
            Toast.makeText(getContext(), error.isEmpty() ? rawError
                    : GatUserMessage.forDisplay(error, rawError), Toast.LENGTH_LONG).show();
            return;
        }
        send(StringDecoder._se_v1("").intern(), type, formula);
    }

    /**
     * Sends the head of the queue. A reply is stored only when it carries a message object. On
     * failure the payload stays queued with its error shown, and tapping the row resends it. If
     * history was reset while sending, the reply is not inserted into the rebuilt list: loadNew
     * picks it up instead. After any stored reply the method calls itself to continue with the
     * next payload.
     */
    private void submitPending() {
        if (!isCurrentConversation()) return;
        JSONObject payload = pending.start();
        if (payload == null) return;
        pendingError = "";
        render(true);
        int generation = historyGeneration;
        repository.sendAssistantMessage(payload, (ok, error, document) -> {
            if (!isCurrentConversation()) {
                // A reply arriving after the account changed or the view was destroyed clears the
                // whole queue, because nothing in it can be shown any more.
                pending.clear();
                return;
            }
            String messageKey = StringDecoder._se_v1("").intern();
            boolean storedMessage = ok && document != null && document.optJSONObject(messageKey) != null;
            // complete returning false means the queue no longer expects this reply, for example
            // after a cancel, so nothing else happens.
            if (!pending.complete(payload, storedMessage)) return;
            if (!storedMessage) {
                pendingError = TextUtils.isEmpty(error)
                        ? StringDecoder._se_v1("").intern() : error;
                render(true);
                Toast.makeText(getContext(), TextUtils.isEmpty(error)
                                ? StringDecoder._se_v1("").intern()
                                : GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (generation != historyGeneration) {
                loadNew();
                submitPending();
                return;
            }
            JSONObject stored = document.optJSONObject(messageKey);
            if (ids.add(stored.optLong(StringDecoder._se_v1("").intern()))) messages.add(stored);
            applyRetention(document);
            render(true);
            submitPending();
        });
    }

    void setSelectionStarted(Runnable listener) { selectionStarted = listener; }

    /**
     * Asks the auto state for its next request and sends it. A reply for the current request
     * clears or sets the error row, tells the listener when the enabled state flipped, pulls new
     * messages on success, and shows a toast when the request asked for one. For one assistant key
     * the poll then runs again while the view is attached: 5 s after a current request,
     * immediately after a stale one.
     */
    private void pollAutomatic() {
        if (!isCurrentConversation()) return;
        GatAssistantAutoState.Request request = autoState.next();
        if (request == null) return;
        repository.assistantAuto(assistantKey, request.game, request.enabled,
                request.save, (ok, error, document) -> {
            if (!isCurrentConversation()) {
                autoState.complete(request, false, "", false);
                return;
            }
            boolean current = autoState.isCurrent(request);
            boolean before = autoState.isEnabled(request.game);
            String game = document == null ? "" : document.optString(StringDecoder._se_v1("").intern(), request.game);
            boolean enabled = document != null && document.optBoolean(StringDecoder._se_v1("").intern());
            boolean completed = autoState.complete(request, ok && document != null, game, enabled);
            if (current) {
                if (completed) {
                    if (!autoError.isEmpty()) {
                        autoError = "";
                        render(false);
                    }
                    if (before != autoState.isEnabled(request.game) && autoStateChanged != null) {
                        autoStateChanged.run();
                    }
                    loadNew();
                    if (request.notify) {
                        Toast.makeText(getContext(), autoState.isEnabled(request.game)
                                ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String message = TextUtils.isEmpty(error) || ok
                            ? StringDecoder._se_v1("").intern() : error;
                    if (!message.equals(autoError)) {
                        autoError = message;
                        render(false);
                    }
                    if (request.notify) {
                        Toast.makeText(getContext(), GatUserMessage.forDisplay(message,
                                StringDecoder._se_v1("").intern()), Toast.LENGTH_LONG).show();
                    }
                }
            }
            AndroidUtilities.cancelRunOnUIThread(autoPoll);
            if (isAttachedToWindow() && StringDecoder._se_v1("").intern().equals(assistantKey)) {
                AndroidUtilities.runOnUIThread(autoPoll, current ? 5000 : 0);
            }
        });
    }

    /**
     * Non-demo assistants register for new-message and connection notifications, and the reconnect
     * flag starts as true when the connection is not up now. The latest button is added or
     * re-attached after layout parameters exist and sits just above this view. Expiry, polling
     * (after 1 s) and read tracking then start.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshMessageFontSize();
        if (!StringDecoder._se_v1("").intern().equals(assistantKey)) {
            NotificationCenter.getInstance(account)
                    .addObserver(this, NotificationCenter.assistantMessageReceived);
            NotificationCenter.getInstance(account)
                    .addObserver(this, NotificationCenter.didUpdateConnectionState);
            reconnectNeeded = ConnectionsManager.getInstance(account).getConnectionState()
                    != ConnectionsManager.ConnectionStateConnected;
        }
        post(() -> {
            if (!(getParent() instanceof FrameLayout)) return;
            FrameLayout parent = (FrameLayout) getParent();
            int bottomInset = ((FrameLayout.LayoutParams) getLayoutParams()).bottomMargin;
            if (latestButton == null) {
                latestButton = GatAssistantLatestButton.add(parent, this,
                        bottomInset, this::pinToBottomOnNextLayout);
            } else if (latestButton.getParent() == null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) latestButton.getLayoutParams();
                params.bottomMargin = bottomInset + AndroidUtilities.dp(12);
                parent.addView(latestButton, parent.indexOfChild(this) + 1, params);
                latestButton.setVisibility(isShown() && canScrollVertically(1) ? VISIBLE : GONE);
            }
            if (selectingMessages) showSelectionBar();
        });
        GatAssistantNotifications.setReading(account, assistantKey,
                this, resumed && isCurrentConversation());
        if (expireMessages()) render(false);
        scheduleExpiration();
        AndroidUtilities.runOnUIThread(autoPoll, 1000);
        post(this::acknowledgeVisibleMessages);
    }

    /**
     * Undoes onAttachedToWindow: observers, viewport fill, selection bar, reading state, expiry
     * and polling are stopped. The latest button is only hidden, so the next attach can reuse it.
     */
    @Override
    protected void onDetachedFromWindow() {
        NotificationCenter.getInstance(account)
                .removeObserver(this, NotificationCenter.assistantMessageReceived);
        NotificationCenter.getInstance(account)
                .removeObserver(this, NotificationCenter.didUpdateConnectionState);
        removeCallbacks(fillHistoryViewport);
        removeSelectionBar();
        if (latestButton != null && latestButton.getParent() instanceof ViewGroup) {
            latestButton.setVisibility(GONE);
        }
        GatAssistantNotifications.setReading(account, assistantKey, this, false);
        AndroidUtilities.cancelRunOnUIThread(expirationCheck);
        AndroidUtilities.cancelRunOnUIThread(autoPoll);
        super.onDetachedFromWindow();
    }

    /**
     * The account parameter shadows the field, so both are compared. A new-message notification
     * for this assistant only triggers loadNew, and its JSON payload is not inserted directly.
     * After a real disconnect, the first connected notification bumps historyGeneration to drop
     * in-flight replies, clears the loading flags, polls and pulls new messages, exactly once per
     * outage.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (account != this.account || !isCurrentConversation()) return;
        if (id == NotificationCenter.assistantMessageReceived) {
            if (args.length != 2 || !assistantKey.equals(args[0])
                    || !(args[1] instanceof JSONObject)) return;
            loadNew();
        } else if (id == NotificationCenter.didUpdateConnectionState) {
            if (ConnectionsManager.getInstance(this.account).getConnectionState()
                    != ConnectionsManager.ConnectionStateConnected) {
                reconnectNeeded = true;
                return;
            }
            if (!reconnectNeeded) return;
            reconnectNeeded = false;
            historyGeneration++;
            loadingOlder = false;
            loading = false;
            pollAutomatic();
            loadNew();
        }
    }

    /**
     * Pausing cancels an in-progress forward preparation through the generation bump, and the
     * selection itself is kept. Resuming refreshes the font, pulls new messages (except for one
     * assistant), and resumes read tracking and viewport filling.
     */
    void setResumed(boolean value) {
        resumed = value;
        if (!value && preparingSelection) {
            preparingSelection = false;
            selectionGeneration++;
        }
        GatAssistantNotifications.setReading(account, assistantKey,
                this, value && isCurrentConversation());
        if (value && selectingMessages) showSelectionBar();
        if (value) {
            refreshMessageFontSize();
            if (!StringDecoder._se_v1("").intern().equals(assistantKey)) {
                loadNew();
            }
            post(this::acknowledgeVisibleMessages);
            scheduleHistoryViewportFill();
        } else {
            removeCallbacks(fillHistoryViewport);
        }
    }

    /**
     * restoringScroll stays true during layout, so scroll changes made by layout do not count as
     * user scrolling. The anchor is applied again after every layout, which keeps the reading
     * position while image heights change.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boolean wasRestoringScroll = restoringScroll;
        restoringScroll = true;
        super.onLayout(changed, left, top, right, bottom);
        restoreReadingAnchor();
        restoringScroll = wasRestoringScroll;
        scheduleHistoryViewportFill();
    }

    /**
     * Only user scrolls clear the anchor and bump the scroll generation. Scrolling upward to
     * within 120 dp of the top loads older history. After a failed older load this is not retried
     * automatically: the user taps the status row.
     */
    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (!restoringScroll) {
            readingAnchorId = 0;
            userScrollGeneration++;
        }
        acknowledgeVisibleMessages();
        if (!restoringScroll && resumed && !selectingMessages && galleryItems == null
                && y < oldY && y <= dp(120) && olderLoadError.isEmpty()) {
            load(true);
        }
    }

    /**
     * Drops everything loaded and starts again from the newest page. The generation bump stops
     * in-flight replies from putting old rows back.
     */
    void reload() {
        cancelMessageSelection();
        dismissMediaOverlay();
        historyGeneration++;
        clearHistoryPanel();
        if (historyRows != null) {
            historyRows.removeAllViews();
        }
        refreshAfterLoad = false;
        loadingOlder = false;
        loading = false;
        olderLoadError = "";
        messages.clear();
        ids.clear();
        nextOffset = "";
        syncCursor = 0;
        readingAnchorId = 0;
        render(false);
        load(false);
    }

    /**
     * Rebuilds when the font size setting differs from the one used by the last render, keeping
     * the bottom pin if the view was at the bottom. The history panel is rebuilt too.
     */
    private void refreshMessageFontSize() {
        if (isCurrentConversation() && appliedMessageFontSize
                != GatChatAppearanceSettings.getMessageFontSize(account)) {
            render(!canScrollVertically(1));
            if (historyRows != null && historyMessage != null) {
                historyRows.removeAllViews();
                addMessage(historyMessage, historyRows);
            }
        }
    }

    /**
     * Removing before posting merges bursts of calls, such as many layouts in a row, into a single
     * check.
     */
    private void scheduleHistoryViewportFill() {
        removeCallbacks(fillHistoryViewport);
        post(fillHistoryViewport);
    }

    private void loadHistoryForViewport() {
        // Filling only runs when the view is visible and idle, with no selection, gallery, load or
        // older-load error, and with more history to fetch.
        if (!resumed || !isCurrentConversation() || !isAttachedToWindow() || !isShown()
                || selectingMessages || galleryItems != null || loading || !olderLoadError.isEmpty()
                || nextOffset.isEmpty() || getHeight() <= 0) return;
        // Wait until pending layouts have finished before measuring.
        if (isLayoutRequested() || content.isLayoutRequested()) return;
        // Load older messages while the loaded ones don't fill the viewport.
        if (!canScrollVertically(-1) && !canScrollVertically(1)) load(true);
    }

    /**
     * cutoff is server-now minus the retention period. Example: a retention of 86,400 s removes
     * every message stamped at or before server time minus 86,400,000 ms. A retention of zero or
     * less disables expiry.
     */
    private boolean expireMessages() {
        if (retentionSeconds <= 0) return false;
        long cutoff = System.currentTimeMillis() + serverTimeOffset
                - retentionSeconds * 1000L;
        boolean expired = false;
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject message = messages.get(i);
            long timestamp = messageTimestamp(message);
            // Messages without a timestamp are kept.
            if (timestamp <= 0 || timestamp > cutoff) continue;
            messages.remove(i);
            ids.remove(message.optLong(StringDecoder._se_v1("").intern()));
            expired = true;
        }
        return expired;
    }

    /**
     * Schedules one check for the earliest expiry among timestamped messages, with a delay of at
     * least 1 ms. Example: the oldest message is 1000 s old and retention is 3600 s, so the check
     * runs in about 2600 s. It is not scheduled when destroyed, detached or when no message has a
     * timestamp.
     */
    private void scheduleExpiration() {
        AndroidUtilities.cancelRunOnUIThread(expirationCheck);
        if (destroyed || !isAttachedToWindow() || retentionSeconds <= 0) return;
        long next = Long.MAX_VALUE;
        for (JSONObject message : messages) {
            long timestamp = messageTimestamp(message);
            if (timestamp > 0) {
                next = Math.min(next, timestamp + retentionSeconds * 1000L);
            }
        }
        if (next == Long.MAX_VALUE) return;
        long delay = Math.max(1, next - System.currentTimeMillis() - serverTimeOffset);
        AndroidUtilities.runOnUIThread(expirationCheck, delay);
    }

    /**
     * A missing retention field keeps the previous value, and negatives become 0, which disables
     * expiry. The server time in seconds, when positive, resets the clock offset. It returns
     * whether any messages were expired, so callers know to render.
     */
    private boolean applyRetention(JSONObject document) {
        retentionSeconds = Math.max(0, document.optLong(
                StringDecoder._se_v1("").intern(), retentionSeconds));
        String serverTimeKey = StringDecoder._se_v1("").intern();
        if (document.optLong(serverTimeKey) > 0) {
            serverTimeOffset = document.optLong(serverTimeKey) * 1000L
                    - System.currentTimeMillis();
        }
        boolean expired = expireMessages();
        scheduleExpiration();
        return expired;
    }

    /**
     * Does nothing outside selection mode. The generation bump stops any preparation still in
     * flight. The latest button, hidden during selection, reappears only when the view can still
     * scroll down. The list is rebuilt unless destroyed.
     */
    void cancelMessageSelection() {
        if (!selectingMessages) return;
        selectingMessages = false;
        preparingSelection = false;
        selectionGeneration++;
        selectedMessageIds.clear();
        selectedMessageContent.clear();
        removeSelectionBar();
        if (latestButton != null) {
            latestButton.setVisibility(isShown() && canScrollVertically(1) ? VISIBLE : GONE);
        }
        if (!destroyed) render(false);
    }

    /**
     * Creates the bar once and attaches it to the bottom of the fragment's root view. Its height
     * is at least 56 dp, or this view's bottom margin when that is larger. While files are being
     * prepared it shows a progress text and disables forward, and an empty selection also disables
     * it. The latest button is hidden while the bar is up.
     */
    private void showSelectionBar() {
        if (!selectingMessages || hostFragment == null
                || !(hostFragment.getFragmentView() instanceof FrameLayout)) return;
        FrameLayout root = (FrameLayout) hostFragment.getFragmentView();
        if (selectionBar == null) {
            selectionBar = new FrameLayout(getContext());
            selectionBar.setTag(StringDecoder._se_v1("").intern());
            selectionBar.setBackgroundColor(Color.WHITE);
            selectionBar.setClickable(true);
            TextView cancel = label(StringDecoder._se_v1("").intern(), 16, 0xff168acd);
            cancel.setGravity(Gravity.CENTER);
            cancel.setContentDescription(StringDecoder._se_v1("").intern());
            cancel.setOnClickListener(view -> cancelMessageSelection());
            selectionBar.addView(cancel, new FrameLayout.LayoutParams(dp(72), dp(56), Gravity.CENTER_VERTICAL | Gravity.LEFT));
            selectionCount = label("", 15, 0xff000000);
            selectionCount.setGravity(Gravity.CENTER);
            selectionBar.addView(selectionCount, new FrameLayout.LayoutParams(dp(136), dp(56), Gravity.CENTER));
            selectionForward = label(StringDecoder._se_v1("").intern(), 16, 0xff168acd);
            selectionForward.setGravity(Gravity.CENTER);
            selectionForward.setContentDescription(StringDecoder._se_v1("").intern());
            selectionForward.setOnClickListener(view -> forwardSelectedMessages());
            selectionBar.addView(selectionForward, new FrameLayout.LayoutParams(dp(72), dp(56), Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        }
        if (selectionBar.getParent() != root) {
            removeSelectionBar();
            int height = getLayoutParams() instanceof FrameLayout.LayoutParams
                    ? Math.max(dp(56), ((FrameLayout.LayoutParams) getLayoutParams()).bottomMargin)
                    : dp(56);
            root.addView(selectionBar, new FrameLayout.LayoutParams(-1, height, Gravity.BOTTOM));
        }
        selectionBar.bringToFront();
        selectionCount.setText(preparingSelection ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern() + selectedMessageIds.size() + StringDecoder._se_v1("").intern());
        selectionForward.setEnabled(!preparingSelection && !selectedMessageIds.isEmpty());
        selectionForward.setAlpha(selectionForward.isEnabled() ? 1f : .4f);
        if (latestButton != null) latestButton.setVisibility(GONE);
    }

    private void removeSelectionBar() {
        if (selectionBar != null && selectionBar.getParent() instanceof ViewGroup) {
            ((ViewGroup) selectionBar.getParent()).removeView(selectionBar);
        }
    }

    /**
     * Raises visibleMaxId to the highest message id currently on screen, then reports it. Only one
     * request runs at a time, and it is sent only when visibleMaxId is ahead of readMaxId. A reply
     * must repeat this key and confirm at least the requested id. The local notification state is
     * then updated, and the method runs again for anything that became visible meanwhile.
     */
    private void acknowledgeVisibleMessages() {
        if (!resumed || !isCurrentConversation() || !isAttachedToWindow() || !isShown()
                || galleryItems != null) return;
        int viewportBottom = getScrollY() + getHeight();
        for (int index = firstVisibleChildIndex(); index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            if (child.getTop() >= viewportBottom) break;
            if (!(child.getTag() instanceof Long)) continue;
            if (child.getBottom() > getScrollY() && child.getTop() < getScrollY() + getHeight()) {
                visibleMaxId = Math.max(visibleMaxId, (Long) child.getTag());
            }
        }
        if (readSaving) return;
        long requestedMaxId = visibleMaxId;
        if (requestedMaxId <= readMaxId) return;
        readSaving = true;
        repository.markAssistantRead(assistantKey, requestedMaxId, (ok, error, document) -> {
            readSaving = false;
            if (!isCurrentConversation()) return;
            if (!ok || document == null
                    || !assistantKey.equals(document.optString(StringDecoder._se_v1("").intern()))) return;
            String readKey = StringDecoder._se_v1("").intern();
            if (document.optLong(readKey) < requestedMaxId) return;
            readMaxId = document.optLong(readKey);
            GatAssistantNotifications.markRead(account, assistantKey, readMaxId);
            GatAssistantForeground.refresh();
            acknowledgeVisibleMessages();
        });
    }

    /**
     * setResumed(false) runs before destroyed is set, so the reading state and any forward
     * preparation are cleared the usual way. After that every pending callback finds
     * isCurrentConversation false, and the render in cancelMessageSelection is skipped.
     */
    void destroy() {
        setResumed(false);
        destroyed = true;
        conversations.removeIf(this::isUnlinkedOrSelf);
        cancelMessageSelection();
        pending.clear();
        dismissMediaOverlay();
        AndroidUtilities.cancelRunOnUIThread(autoPoll);
        AndroidUtilities.cancelRunOnUIThread(expirationCheck);
    }

    boolean isUnlinkedOrSelf(WeakReference<GatAssistantConversation> reference) {
        return reference.get() == null || reference.get() == this;
    }

    /**
     * Reloads every live conversation for this account, user and assistant after its history was
     * cleared. Entries that are collected or destroyed are removed during the walk, which runs
     * backwards so removals do not skip elements.
     */
    static void historyCleared(int account, long userId, String assistantKey) {
        for (int i = conversations.size() - 1; i >= 0; i--) {
            GatAssistantConversation conversation = conversations.get(i).get();
            if (conversation == null || conversation.destroyed) {
                conversations.remove(i);
            } else if (conversation.account == account && conversation.userId == userId
                    && conversation.assistantKey.equals(assistantKey)) {
                conversation.reload();
            }
        }
    }

    /**
     * Text sizes are in dp, not sp, multiplied by layoutScale, so text follows the layout's scale.
     */
    private TextView label(String value, float size, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size * layoutScale);
        view.setTextColor(color);
        return view;
    }

    /**
     * True only for three assistant keys, and only for messages with a nested card, a url or data
     * field, or one of five kinds. Plain text messages keep the fixed layout.
     */
    private boolean usesAdaptiveMediaLayout(JSONObject message) {
        String kind = message.optString(StringDecoder._se_v1("").intern());
        return (StringDecoder._se_v1("").intern().equals(assistantKey)
                || StringDecoder._se_v1("").intern().equals(assistantKey)
                || StringDecoder._se_v1("").intern().equals(assistantKey))
                && (message.optJSONObject(StringDecoder._se_v1("").intern()) != null
                || !message.optString(StringDecoder._se_v1("").intern()).isEmpty()
                || !message.optString(StringDecoder._se_v1("").intern()).isEmpty()
                || StringDecoder._se_v1("").intern().equals(kind)
                || StringDecoder._se_v1("").intern().equals(kind)
                || StringDecoder._se_v1("").intern().equals(kind)
                || StringDecoder._se_v1("").intern().equals(kind)
                || StringDecoder._se_v1("").intern().equals(kind));
    }

    /**
     * Every layout size passes through here, so all dimensions shrink or grow with the screen
     * width relative to 375 dp.
     */
    private int dp(float value) {
        return AndroidUtilities.dp(value * layoutScale);
    }
}
