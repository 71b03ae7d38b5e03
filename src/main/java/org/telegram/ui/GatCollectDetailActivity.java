/*
 * Shows a note made of a title, body text and a list of images inside a vertical scroll view. The
 * content is either passed in directly or fetched through GatNativeChat requests keyed by a token
 * or a collectionId. Image URLs that are not yet known are fetched lazily, one request at a time,
 * from a queue in which each image index collects all of its waiting callbacks. A response can
 * instead carry a number-result payload, which is drawn by GatNumberResultView and reloaded page
 * by page. When an edit action is supplied, the menu item first resolves every image URL in order,
 * then copies the list into editMedia, runs the action and closes the fragment.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatCollectDetailActivity extends BaseFragment {
    private final String token;
    private long collectionId;
    private long numberUserId;
    private String title;
    private String note;
    private int imageCount;
    /**
     * List handed over by the collection constructor. openEditor replaces its contents with the
     * fully resolved media before running editAction.
     */
    private List<String> editMedia;
    private Runnable editAction;
    /**
     * Set by either render method and cleared by loadNote. openEditor does nothing while it is
     * false.
     */
    private boolean ready;
    private boolean destroyed;
    /**
     * Keeps at most one image request in flight at a time.
     */
    private boolean loadingImage;
    private boolean numberPageLoading;
    /**
     * Blocks a second top-level openEditor(0) while a chain of image loads started by the editor
     * is still running.
     */
    private boolean openingEditor;
    private JSONObject numberResult;
    private LinearLayout body;
    /**
     * Keyed by image index in insertion order. The first key is the next index fetched, and each
     * value holds every callback waiting for that index.
     */
    private final LinkedHashMap<Integer, ArrayList<Utilities.Callback<String>>> imageRequests = new LinkedHashMap<>();
    /**
     * One URL per image slot. A null entry means the URL has not been fetched yet.
     */
    private final ArrayList<String> media = new ArrayList<>();

    /**
     * Used when the content is already in hand. The token stays null and collectionId stays 0, so
     * createView renders at once without any request.
     */
    GatCollectDetailActivity(String title, String note, List<String> media, Runnable imageEditorAction) {
        token = null;
        this.title = title;
        this.note = note;
        this.media.addAll(media);
        this.editAction = imageEditorAction;
    }

    /**
     * With a non-null token, createView fetches the note through loadNote.
     */
    public GatCollectDetailActivity(String token) {
        this.token = token;
    }

    /**
     * The given list is not copied into media. It is kept as editMedia, the list that openEditor
     * refills. A non-zero collectionId makes createView fetch the content.
     */
    GatCollectDetailActivity(long collectionId, String title, List<String> media, Runnable imageEditorAction) {
        token = null;
        this.collectionId = collectionId;
        this.title = title;
        editMedia = media;
        editAction = imageEditorAction;
    }

    @Override
    public View createView(Context context) {
        // Records the account's user id at creation. Number results are applied only while the
        // selected account and its user id still match this value.
        numberUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        actionBar.setTitle(StringDecoder.decodeString("").intern());
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is the back button. Id 1 is the edit item and only acts when an edit
                // action exists.
                if (id == -1) {
                    finishFragment();
                } else if (id == 1 && editAction != null) {
                    openEditor(0);
                }
            }
        });
        if (editAction != null) {
            actionBar.createMenu().addItem(1, StringDecoder.decodeString("").intern());
        }

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(0xffffffff);
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(20), dp(20), dp(32));
        scrollView.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout root = new FrameLayout(context);
        root.addView(scrollView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fragmentView = root;
        // Either key triggers a fetch. Otherwise the fields set by the constructor are rendered
        // directly.
        if (token != null || collectionId != 0L) {
            loadNote();
        } else {
            renderNote();
        }
        return root;
    }

    @Override
    public void onFragmentDestroy() {
        // Every async callback checks this flag, so responses that arrive after destruction are
        // dropped. Clearing the queue discards callbacks that are still waiting for images.
        destroyed = true;
        imageRequests.clear();
        super.onFragmentDestroy();
    }

    /**
     * Shows a placeholder line and sends the token, the collectionId and a boolean flag. On
     * success it either switches to the number-result view or fills title, note and media slots.
     * On failure the placeholder turns into a tap-to-retry message.
     */
    private void loadNote() {
        ready = false;
        body.removeAllViews();
        TextView loading = line(StringDecoder.decodeString("").intern());
        body.addView(loading);
        JSONObject req = new JSONObject();
        try {
            req.put(StringDecoder.decodeString("").intern(), token);
            req.put(StringDecoder.decodeString("").intern(), collectionId);
            req.put(StringDecoder.decodeString("").intern(), true);
        } catch (Exception ignored) {
            return;
        }
        requestNote(req, (success, errorMessage, json) -> {
            if (destroyed) return;
            if (success && json != null) {
                note = json.optString(StringDecoder.decodeString("").intern(), "");
                title = json.optString(StringDecoder.decodeString("").intern(), "");
                String type = json.optString(StringDecoder.decodeString("").intern());
                if (StringDecoder.decodeString("").intern().equals(type)
                        && json.optJSONObject(StringDecoder.decodeString("").intern()) != null) {
                    // If the account or user changed meanwhile, the result is ignored and only the
                    // placeholder remains.
                    if (currentAccount == UserConfig.selectedAccount
                            && numberUserId == UserConfig.getInstance(currentAccount).getClientUserId()) {
                        numberResult = json.optJSONObject(StringDecoder.decodeString("").intern());
                        renderNumberResult();
                    }
                    return;
                }
                // Media is rebuilt from the response, and empty entries in the array are skipped.
                media.clear();
                JSONArray images = json.optJSONArray(StringDecoder.decodeString("").intern());
                if (images != null) {
                    for (int index = 0; index < images.length(); index++) {
                        String url = images.optString(index);
                        if (!TextUtils.isEmpty(url)) media.add(url);
                    }
                }
                // With an array present, the count equals the number of non-empty URLs. Otherwise
                // a count field is used, clamped at 0: a count of 3 yields [null, null, null], and
                // each slot is then fetched lazily by loadImage. A negative count gives no slots.
                imageCount = images != null ? media.size()
                        : Math.max(0, json.optInt(StringDecoder.decodeString("").intern(), 0));
                while (media.size() < imageCount) media.add(null);
                renderNote();
            } else {
                loading.setText((TextUtils.isEmpty(errorMessage)
                        ? StringDecoder.decodeString("").intern()
                        : GatUserMessage.forDisplay(errorMessage,
                        StringDecoder.decodeString("").intern()))
                        + StringDecoder.decodeString("").intern());
                loading.setOnClickListener(view -> loadNote());
            }
        });
    }

    /**
     * Rebuilds the body from the fields. An empty title or note is left out. Each media slot gets
     * an image view whose loader calls loadImage for that slot's index.
     */
    private void renderNote() {
        ready = true;
        body.removeAllViews();
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = line(title);
            titleView.setTextSize(21f);
            titleView.setTypeface(AndroidUtilities.bold());
            titleView.setTextIsSelectable(true);
            titleView.setPadding(0, 0, 0, dp(16));
            body.addView(titleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (!TextUtils.isEmpty(note)) {
            TextView bodyView = line(note);
            bodyView.setTextIsSelectable(true);
            body.addView(bodyView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        for (int index = 0; index < media.size(); index++) {
            final int imageIndex = index;
            addImage(body, callback -> loadImage(imageIndex, callback));
        }
    }

    /**
     * Replaces the whole body with a fresh GatNumberResultView built from the current result. Page
     * changes come back through loadNumberPage.
     */
    private void renderNumberResult() {
        ready = true;
        actionBar.setTitle(StringDecoder.decodeString("").intern());
        body.removeAllViews();
        body.addView(new GatNumberResultView(body.getContext(), numberResult, 335,
                        this::loadNumberPage),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Overlapping page requests are dropped until the pending one answers. On success the whole
     * result is replaced and redrawn. On failure a toast appears and the previous result stays.
     */
    private void loadNumberPage(int page) {
        if (numberPageLoading || destroyed) return;
        numberPageLoading = true;
        JSONObject req = new JSONObject();
        try {
            req.put(StringDecoder.decodeString("").intern(), collectionId);
            req.put(StringDecoder.decodeString("").intern(), token);
            req.put(StringDecoder.decodeString("").intern(), page);
            req.put("", 50);
        } catch (Exception ignored) {
            numberPageLoading = false;
            return;
        }
        GatNativeChat.request(this, token == null ? "" : "", req,
                (success, errorMessage, json) -> {
                    // The flag is reset before the destroyed check, so it never stays stuck.
                    numberPageLoading = false;
                    if (destroyed || currentAccount != UserConfig.selectedAccount
                            || numberUserId != UserConfig.getInstance(currentAccount).getClientUserId()) return;
                    if (success && json != null) {
                        numberResult = json;
                        renderNumberResult();
                    } else {
                        Toast.makeText(body.getContext(), TextUtils.isEmpty(errorMessage)
                                        ? StringDecoder.decodeString("").intern()
                                        : GatUserMessage.forDisplay(errorMessage,
                                        StringDecoder.decodeString("").intern()),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Note requests and image requests both go through this method. The endpoint depends on
     * whether a token is set.
     */
    void requestNote(JSONObject request, GatProtocolRepository.BizRawCallback callback) {
        GatNativeChat.request(this, token == null
                ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), request, callback);
    }

    /**
     * Each image gets a full-width view 120dp tall with a 16dp top margin. Its loader supplies the
     * URL on demand.
     */
    private static void addImage(LinearLayout target, GatCollectImageView.Source loader) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(120));
        params.topMargin = dp(16);
        target.addView(new GatCollectImageView(target.getContext(), loader), params);
    }

    /**
     * Package-visible variant for a URL that is already known: the loader answers immediately with
     * it.
     */
    static void addImage(LinearLayout target, String url) {
        addImage(target, callback -> callback.run(url));
    }

    /**
     * A known URL answers synchronously. Otherwise the callback is queued under its index, so
     * repeated requests for the same index share a single fetch.
     */
    private void loadImage(int index, Utilities.Callback<String> callback) {
        if (media.get(index) != null) {
            callback.run(media.get(index));
            return;
        }
        ArrayList<Utilities.Callback<String>> list = imageRequests.get(index);
        if (list == null) {
            list = new ArrayList<>();
            imageRequests.put(index, list);
        }
        list.add(callback);
        loadNextImage();
    }

    /**
     * Fetches the oldest queued index. Every callback for that index receives the URL, or null on
     * failure, and then the next queued index is started. Destruction stops the chain.
     */
    private void loadNextImage() {
        if (destroyed || loadingImage || imageRequests.isEmpty()) return;
        loadingImage = true;
        // LinkedHashMap iterates in insertion order, so indexes are fetched in the order they were
        // first requested.
        final int index = imageRequests.keySet().iterator().next();
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decodeString("").intern(), token);
            request.put(StringDecoder.decodeString("").intern(), collectionId);
            request.put(StringDecoder.decodeString("").intern(), index);
        } catch (Exception ignored) {
            loadingImage = false;
            return;
        }
        requestNote(request, (success, errorMessage, json) -> {
            loadingImage = false;
            if (destroyed) return;
            String url = success && json != null
                    ? json.optString(StringDecoder.decodeString("").intern(), null) : null;
            // A failed fetch leaves the slot null, so a later loadImage tries again.
            if (url != null) media.set(index, url);
            ArrayList<Utilities.Callback<String>> list = imageRequests.remove(index);
            if (list != null) for (Utilities.Callback<String> item : list) item.run(url);
            loadNextImage();
        });
    }

    /**
     * Skips forward past slots whose URLs are known. Once every slot is known, it syncs editMedia,
     * runs the action and closes. Otherwise it loads the first missing slot and continues from the
     * next index. Example: for [a, null, c] it stops at 1 and loads that slot. On success
     * openEditor(2) skips c and reaches 3, which equals the size, so the action runs.
     */
    private void openEditor(int index) {
        if (destroyed || !ready || editAction == null) return;
        // Only the initial call is blocked. Chained calls always pass an index above 0.
        if (index == 0 && openingEditor) return;
        boolean alreadyOpening = openingEditor;
        openingEditor = true;
        while (index < media.size() && media.get(index) != null) index++;
        if (index == media.size()) {
            openingEditor = false;
            if (editMedia != null) {
                editMedia.clear();
                editMedia.addAll(media);
            }
            editAction.run();
            finishFragment();
            return;
        }
        // The toast is shown only on the first step of a chain.
        if (!alreadyOpening) {
            Toast.makeText(body.getContext(),
                    StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        }
        final int nextIndex = index;
        loadImage(nextIndex, url -> {
            // Any failed image aborts the chain and clears the flag, so the user can retry.
            if (url == null) {
                openingEditor = false;
                Toast.makeText(body.getContext(),
                        StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            openEditor(nextIndex + 1);
        });
    }

    /**
     * Shared text style for the title, note and status lines. It takes its context from body, so
     * it must only run after createView has built body.
     */
    private TextView line(String text) {
        TextView view = new TextView(body.getContext());
        view.setText(text);
        view.setTextSize(16f);
        view.setTextColor(0xff222222);
        view.setLineSpacing(dp(4), 1f);
        return view;
    }

}
