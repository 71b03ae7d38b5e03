/*
 * Shows a scaled list of collected messages and notes that a backend returns through
 * requestCollect, and turns the same content frame into a note editor for creating or editing a
 * note. render rebuilds every view from fields such as noteMode, loadingNote, messagesLoaded and
 * collectedMessages, so each state change is followed by a render call, and typed text must first
 * be copied into savedTitle and savedNote. JSON list pages become CollectedMessageRow entries
 * through rowFromJson and are merged by collection id or by chat and message id. Saving encodes
 * picked images on a background queue before submitting. Sharing either forwards the source
 * message through the Telegram API or asks the backend for a text to send to a chosen contact or
 * group.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Fragment whose whole UI lives in the content frame, with slices drawn by GatSliceStateRenderer
 * and views placed by addView in design units that scaleFactor stretches to the screen width.
 */
public class GatCollectActivity extends BaseFragment {
    /**
     * Reference width in dp. updateScaleFactor divides the real screen width by it, so a 414 dp
     * wide screen gives a factor of about 1.104.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 56;
    private static final int STATUS_OFFSET_DP = 55;
    /**
     * Panel bounds in design units. The message list scroll sits 16 further in and 12 further down
     * than the panel, and is 32 narrower and 28 shorter; the note scroll uses them as margins.
     */
    private static final int PANEL_TOP_DP = 122;
    private static final int PANEL_LEFT_DP = 16;
    private static final int PANEL_WIDTH_DP = 342;
    private static final int PANEL_HEIGHT_DP = 577;
    /**
     * Request code for the image picker; onActivityResultFragment ignores results with any other
     * code.
     */
    private static final int REQUEST_PICK_NOTE_IMAGES = 6901;

    /**
     * Rows in display order. A saved row is inserted at index 0 and later pages are appended, with
     * matching rows removed first so a row appears only once.
     */
    private final List<CollectedMessageRow> collectedMessages = new ArrayList<>();
    /**
     * Multiplies every design size. It stays 1 until createView calls updateScaleFactor.
     */
    private float scaleFactor = 1f;
    private FrameLayout content;
    /**
     * Cursor returned with the last page; while it is empty the list shows no row for loading
     * more.
     */
    private String nextOffset = "";
    /**
     * Incremented by each list request and by a successful save; a list callback whose captured
     * value no longer matches drops its result.
     */
    private int collectListGeneration;
    /**
     * Last scroll position of the list, restored each time render rebuilds it and reset to 0 after
     * a save.
     */
    private int listScrollY;
    private boolean loadingNote;
    /**
     * Set while a list request is in flight; loadCollectMessages returns at once while it is true,
     * so only one page loads at a time.
     */
    private boolean loadingMessages;
    /**
     * True once a first page has been applied or a saved row was prepended; render shows the list
     * only when it is set.
     */
    private boolean messagesLoaded;
    private boolean loadingCollectedMedia;
    /**
     * Set from the start of a save until the backend answers or encoding fails; while set, back,
     * swipe, the back slice, image picking and a second save are all refused.
     */
    private boolean savingCollectNote;
    private boolean sharingCollectNote;
    /**
     * Chooses between the note editor and the list in render.
     */
    private boolean noteMode;
    /**
     * Read by readQaState from preferences in debug builds only; when true no list is loaded and
     * the add slice is shown regardless of canCreateNote.
     */
    private boolean qaMatchPsd;
    /**
     * Taken from each list response and false after a failed one; it gates the add slice, saving,
     * editing and the defaults rowFromJson uses.
     */
    private boolean canCreateNote;
    /**
     * Editor buffers that survive render, which recreates the EditText views; persistEditorText
     * copies the inputs into them.
     */
    private String savedTitle = "";
    private String savedNote = "";
    /**
     * URI strings attached to the note being edited, in pick order and without duplicates.
     */
    private final ArrayList<String> savedMediaUris = new ArrayList<>();
    private EditText titleInput;
    private EditText noteInput;
    /**
     * Row being edited, or null while a new note is written.
     */
    private CollectedMessageRow editingRow;
    /**
     * New random id per opening of the editor, sent with every submit of that session.
     */
    private String saveOperationId;
    /**
     * Kept while shares retry the same collection id; cleared after a successful share or save so
     * the next share gets a new one.
     */
    private String shareOperationId;
    private long shareCollectionId;
    /**
     * Guards against a second delete request while one is in flight.
     */
    private boolean deletingCollectMessage;

    /**
     * Swipe back is disabled while saving or editing, so the editor is left only through
     * onBackPressed or the back slice.
     */
    @Override
    public boolean canBeginSlide() {
        return !savingCollectNote && !noteMode;
    }

    /**
     * The scale factor is computed before render because text and addView use it, and readQaState
     * runs first because it may switch noteMode on.
     */
    @Override
    public View createView(Context context) {
        // The action bar is not attached; the back action is bound to a drawn slice instead.
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        readQaState(context);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);
        content = new FrameLayout(context);
        root.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        render(context);
        if (!qaMatchPsd) {
            loadCollectMessages(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_NOTE_IMAGES || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        ArrayList<Uri> uris = selectedNoteImageUris(data);
        persistNoteImageAccess(data, uris);
        for (Uri uri : uris) {
            String value = uri.toString();
            if (!savedMediaUris.contains(value)) {
                savedMediaUris.add(value);
            }
        }
        if (content != null) {
            render(content.getContext());
        }
    }

    @Override
    public boolean onBackPressed(boolean byRemoveFromStack) {
        if (savingCollectNote) {
            return false;
        }
        if (noteMode) {
            if (byRemoveFromStack && content != null) {
                noteMode = false;
                editingRow = null;
                render(content.getContext());
            }
            return false;
        }
        return super.onBackPressed(byRemoveFromStack);
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Clears content and rebuilds it. restoreSavedMessageList is true only in list mode, with no
     * note loading, a loaded list and at least one row; for example a loaded but empty list draws
     * the list slices with the last flag true and adds no list body.
     */
    private void render(Context context) {
        content.removeAllViews();
        boolean restoreSavedMessageList = !noteMode && !loadingNote && messagesLoaded && !collectedMessages.isEmpty();
        // The editor uses slice state 2 and gets the back slice, the save button and the scrolling
        // note body.
        if (noteMode) {
            List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawCollectState(content, context, 2, false);
            bindCollectBackAction(slices);
            addSaveButton(context);
            buildNoteBody(context);
            return;
        }

        List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawCollectState(content, context, 1, !restoreSavedMessageList);
        bindCollectBackAction(slices);
        bindCollectAddAction(slices);
        if (restoreSavedMessageList) {
            // A white cover is laid over the list area before the list so that the rows sit on a
            // plain background.
            coverMessageListArea(context);
            buildMessageListBody(context);
        }
    }

    /**
     * Places a clickable frame at fixed coordinates through addViewPx, unscaled by addView, with a
     * centred label nudged up by one scaled unit.
     */
    private void addSaveButton(Context context) {
        FrameLayout save = new FrameLayout(context);
        save.setClickable(true);
        save.setOnClickListener(v -> saveCurrentNote(context));
        GatSliceStateRenderer.addViewPx(content, save, 985, 221, 111, 56);
        TextView saveText = text(context, StringDecoder._se_v1("").intern(), 12, Color.WHITE, true);
        saveText.setGravity(Gravity.CENTER);
        saveText.setTranslationY(-px(1));
        save.addView(saveText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    /**
     * Removes every row that matches the given one and puts it first; setting messagesLoaded lets
     * render show the list even when the first page has not arrived yet.
     */
    private void prependOrReplaceCollectedMessage(CollectedMessageRow row) {
        if (row == null) {
            return;
        }
        removeCollectedMessage(row);
        collectedMessages.add(0, row);
        messagesLoaded = true;
    }

    private void coverMessageListArea(Context context) {
        View cover = new View(context);
        cover.setBackgroundColor(Color.WHITE);
        GatSliceStateRenderer.addViewPx(content, cover, 72, 392, 978, 1570);
    }

    /**
     * Binds the back action only to slices matching the given bounds. In the editor it discards
     * the buffers and the edited row and returns to the list; in the list it closes the fragment;
     * during a save it does nothing.
     */
    private void bindCollectBackAction(List<GatSliceStateRenderer.RenderedSlice> slices) {
        Context context = content.getContext();
        Runnable finish = () -> {
            if (savingCollectNote) {
                return;
            }
            if (noteMode) {
                noteMode = false;
                editingRow = null;
                savedTitle = "";
                savedNote = "";
                render(context);
            } else {
                finishFragment();
            }
        };
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.matches(57, 218, 48, 59)) {
                slice.view.setClickable(true);
                slice.view.setOnClickListener(v -> finish.run());
            }
        }
    }

    /**
     * Two slices can match; both are hidden and not clickable unless canCreateNote or qaMatchPsd
     * is set. A click opens the editor with a null row, which means a new note.
     */
    private void bindCollectAddAction(List<GatSliceStateRenderer.RenderedSlice> slices) {
        Context context = content.getContext();
        Runnable addNote = () -> openNoteEditor(context, null);
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (!slice.matches(997, 212, 74, 71) && !slice.matches(1011, 226, 41, 42)) {
                continue;
            }
            slice.view.setVisibility(canCreateNote || qaMatchPsd ? View.VISIBLE : View.GONE);
            slice.view.setClickable(canCreateNote || qaMatchPsd);
            slice.view.setOnClickListener(v -> addNote.run());
        }
    }

    /**
     * Shows the empty placeholder while a load is running, before the first page or when the list
     * is empty, and the list otherwise; each text picks one of two labels depending on whether a
     * load is running.
     */
    private void buildEmptyBody(Context context) {
        if (loadingNote || loadingMessages || !messagesLoaded || collectedMessages.isEmpty()) {
            addImage(content, context, R.drawable.im_collect_empty_icon, 27, 31, 174, 210, ImageView.ScaleType.FIT_CENTER);
            TextView primary = text(context, !loadingNote && !loadingMessages ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern(), 13, 0xffb8b8b8, true);
            primary.setGravity(Gravity.CENTER);
            addView(content, primary, 180, 22, 98, 270);
            TextView secondary = text(context, !loadingNote && !loadingMessages ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern(), 13, 0xffb8b8b8, true);
            secondary.setGravity(Gravity.CENTER);
            addView(content, secondary, 280, 22, 48, 300);
            TextView action = text(context, StringDecoder._se_v1("").intern(), 14, Color.RED, true);
            action.setGravity(Gravity.CENTER);
            addView(content, action, 180, 28, 82, 723);
        } else {
            buildMessageListBody(context);
        }
    }

    /**
     * Rebuilt from the buffers on each render, so the inputs show what was typed before a
     * rerender.
     */
    private void buildNoteBody(Context context) {
        ScrollView scroll = new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Caps the scroll height at the panel height minus 22 design units; with a factor
                // of 1 that is dp(555), and a smaller parent height wins through Math.min.
                int maxHeight = px(PANEL_HEIGHT_DP - 22);
                int exact = View.MeasureSpec.makeMeasureSpec(Math.min(View.MeasureSpec.getSize(heightMeasureSpec), maxHeight), View.MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, exact);
            }
        };
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT);
        // Margins keep the scroll inside the panel: 28 units from each side, 132 from the top and
        // 24 from the bottom.
        scrollParams.setMargins(px(PANEL_LEFT_DP + 12), px(PANEL_TOP_DP + 10), px(PANEL_LEFT_DP + 12), px(24));
        content.addView(scroll, scrollParams);

        LinearLayout noteColumn = new LinearLayout(context);
        noteColumn.setOrientation(LinearLayout.VERTICAL);
        noteColumn.setPadding(px(10), px(8), px(10), px(24));
        scroll.addView(noteColumn, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        TextView titleLabel = text(context, StringDecoder._se_v1("").intern(), 14, 0xff555555, true);
        noteColumn.addView(titleLabel, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        titleInput = new EditText(context);
        titleInput.setTextSize(18);
        titleInput.setTextColor(Color.BLACK);
        titleInput.setHint(StringDecoder._se_v1("").intern());
        titleInput.setSingleLine(true);
        // Titles are limited to 80 characters and notes to 2048.
        titleInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        titleInput.setBackgroundColor(Color.TRANSPARENT);
        titleInput.setPadding(0, px(10), 0, px(20));
        titleInput.setText(savedTitle);
        noteColumn.addView(titleInput, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        noteInput = new EditText(context);
        noteInput.setTextSize(16);
        noteInput.setTextColor(Color.BLACK);
        noteInput.setHint(StringDecoder._se_v1("").intern());
        noteInput.setGravity(Gravity.TOP | Gravity.START);
        noteInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        noteInput.setBackgroundColor(Color.TRANSPARENT);
        noteInput.setPadding(0, 0, 0, px(16));
        noteInput.setMinLines(6);
        noteInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2048)});
        noteInput.setHintTextColor(0xff777777);
        titleInput.setHintTextColor(0xff777777);
        noteInput.setText(savedNote);
        noteColumn.addView(noteInput, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        // Each attached image gets a numbered label starting at 1 that removes it on click,
        // followed by its preview.
        for (int i = 0; i < savedMediaUris.size(); i++) {
            TextView remove = text(context, StringDecoder._se_v1("").intern() + (i + 1) + StringDecoder._se_v1("").intern(),
                    13, 0xff4ca3f3, false);
            remove.setPadding(0, px(12), 0, px(4));
            // The loop index is copied so the lambda captures the value for this row.
            int index = i;
            remove.setOnClickListener(v -> {
                if (!savingCollectNote) {
                    removeNoteImage(context, index);
                }
            });
            noteColumn.addView(remove, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            GatCollectDetailActivity.addImage(noteColumn, savedMediaUris.get(i));
        }
        // The pick button label includes the current number of attached images, so it changes
        // after each pick or removal.
        TextView pickImages = text(context, StringDecoder._se_v1("").intern() + savedMediaUris.size() + StringDecoder._se_v1("").intern(),
                15, Color.WHITE, true);
        pickImages.setGravity(Gravity.CENTER);
        pickImages.setBackground(roundRect(0xff4ca3f3, 8));
        pickImages.setOnClickListener(v -> {
            if (!savingCollectNote) {
                openNoteImagePicker(context);
            }
        });
        LinearLayout.LayoutParams pickParams = new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, px(44));
        pickParams.topMargin = px(20);
        noteColumn.addView(pickImages, pickParams);
    }

    /**
     * Copies the inputs into the buffers; it must run before anything that calls render, otherwise
     * the typed text is lost when the inputs are recreated.
     */
    private void persistEditorText() {
        if (titleInput != null) {
            savedTitle = titleInput.getText().toString();
        }
        if (noteInput != null) {
            savedNote = noteInput.getText().toString();
        }
    }

    /**
     * Ignores an index outside the list, then saves the typed text before removing the image and
     * rebuilding the editor.
     */
    private void removeNoteImage(Context context, int index) {
        if (index < 0 || index >= savedMediaUris.size()) {
            return;
        }
        persistEditorText();
        savedMediaUris.remove(index);
        render(context);
    }

    /**
     * Fetches the stored title and note into the buffers; a failure with a message shows a modal,
     * and the view is rebuilt either way.
     */
    private void loadCollectNote(Context context) {
        loadingNote = true;
        requestCollect(StringDecoder._se_v1("").intern(), null, (ok, msg, data) -> {
            loadingNote = false;
            if (ok && data != null) {
                savedTitle = data.optString(StringDecoder._se_v1("").intern(), "");
                savedNote = data.optString(StringDecoder._se_v1("").intern(), "");
            } else if (!ok && !TextUtils.isEmpty(msg)) {
                String message = GatUserMessage.forDisplay(msg, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), message);
            }
            if (content != null) {
                render(context);
            }
        });
    }

    private void loadCollectMessages(Context context) {
        loadCollectMessages(context, "");
    }

    /**
     * Single flight: a call while loadingMessages is set does nothing. The payload carries the
     * offset, a page size of 20 and a flag set to true.
     */
    private void loadCollectMessages(Context context, String offset) {
        if (loadingMessages) {
            return;
        }
        loadingMessages = true;
        // Captured so the callback can tell whether a newer request or a save happened in the
        // meantime.
        int generation = ++collectListGeneration;
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder._se_v1("").intern(), offset);
            payload.put(StringDecoder._se_v1("").intern(), 20);
            payload.put(StringDecoder._se_v1("").intern(), true);
        } catch (Exception ignored) {
        }
        requestCollect(StringDecoder._se_v1("").intern(), payload, (ok, msg, data) -> {
            // a newer list request (or a save) has superseded this response
            if (generation != collectListGeneration) {
                return;
            }
            // Only a save can change the generation while a request runs, since a second list call
            // returns early; submitCurrentNote clears loadingMessages itself in that case.
            loadingMessages = false;
            // canCreateNote is set before any row is parsed, so rowFromJson uses the value from
            // this same response.
            canCreateNote = ok && data != null && data.optBoolean(StringDecoder._se_v1("").intern(), false);
            if (ok && data != null) {
                String messagesKey = StringDecoder._se_v1("").intern();
                // An empty offset means the first page and replaces the list. Later pages are
                // appended, and a row that was already present is removed first, so it moves to
                // the end.
                if (offset.isEmpty()) {
                    applyCollectedMessages(data.optJSONArray(messagesKey));
                } else {
                    JSONArray messages = data.optJSONArray(messagesKey);
                    if (messages != null) {
                        for (int i = 0; i < messages.length(); i++) {
                            CollectedMessageRow row = rowFromJson(messages.optJSONObject(i));
                            if (row != null) {
                                removeCollectedMessage(row);
                                collectedMessages.add(row);
                            }
                        }
                    }
                }
                // An absent cursor becomes empty, which hides the row for loading more.
                nextOffset = data.optString(StringDecoder._se_v1("").intern(), "");
            } else if (!ok && !TextUtils.isEmpty(msg)) {
                String message = GatUserMessage.forDisplay(msg, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), message);
            }
            // The list is not rebuilt while the editor is open, which would discard the editor
            // views.
            if (content != null && !noteMode) {
                render(context);
            }
        });
    }

    /**
     * Reloads the first page unless qaMatchPsd is set or the view was never created.
     */
    private void refreshCollectMessages() {
        if (content != null && !qaMatchPsd) {
            loadCollectMessages(content.getContext());
        }
    }

    /**
     * Marks the list loaded and clears it even when the array is null, so a response without rows
     * shows an empty list; rows rowFromJson rejects are skipped.
     */
    private void applyCollectedMessages(JSONArray messages) {
        messagesLoaded = true;
        collectedMessages.clear();
        if (messages == null) {
            return;
        }
        for (int i = 0; i < messages.length(); i++) {
            CollectedMessageRow row = rowFromJson(messages.optJSONObject(i));
            if (row != null) {
                collectedMessages.add(row);
            }
        }
    }

    /**
     * Builds a scroll of rows 66 units apart, with row i at top 8 + 66 * i. For example three rows
     * plus the row for loading more give a minimum height of 8 + 198 + 44 = 250 units.
     */
    private void buildMessageListBody(Context context) {
        ScrollView scroll = new ScrollView(context);
        FrameLayout listContent = new FrameLayout(context);
        scroll.addView(listContent, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        int savedScrollY = listScrollY;
        // The listener keeps listScrollY current, so the next render can restore the position.
        GatAttachedScrollListener.add(scroll, () -> listScrollY = scroll.getScrollY());
        // Posted so scrollTo runs after layout, when the content height is known.
        scroll.post(() -> scroll.scrollTo(0, savedScrollY));
        addView(content, scroll, PANEL_WIDTH_DP - 32, PANEL_HEIGHT_DP - 28, PANEL_LEFT_DP + 16, PANEL_TOP_DP + 12);

        int top = 8;
        for (int i = 0; i < collectedMessages.size(); i++) {
            CollectedMessageRow row = collectedMessages.get(i);
            FrameLayout card = new FrameLayout(context);
            card.setClickable(true);
            // Source media rows open the original message. One type opens the detail by collection
            // id with no edit action. Other rows open createDetail with an edit action only when
            // both canCreateNote and the row allow editing.
            card.setOnClickListener(v -> {
                if (row.isSourceMedia()) {
                    openCollectedMedia(context, row);
                } else if ("".equals(row.messageType)) {
                    GatCollectDetailActivity detail = new GatCollectDetailActivity(row.collectionId, row.noteTitle, row.mediaUris, null);
                    detail.setCurrentAccount(currentAccount);
                    presentFragment(detail);
                } else {
                    Runnable edit = canCreateNote && row.canEdit ? () -> openNoteEditor(context, row) : null;
                    GatCollectDetailActivity detail = createDetail(row.collectionId, row.noteTitle, row.content, row.mediaUris, row.imageCount, edit);
                    detail.setCurrentAccount(currentAccount);
                    presentFragment(detail);
                }
            });
            // A long press does the same as the share button, and also reaches rows whose share
            // button is hidden, where openShareTargetPicker shows a toast.
            card.setOnLongClickListener(v -> {
                openShareTargetPicker(context, row);
                return true;
            });
            // The card starts 3 units above the title, so its 56 unit height covers both text
            // lines and the buttons.
            addView(listContent, card, 298, 56, 0, top - 3);
            TextView title = text(context, row.title(), 13, 0xff111111, true);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            addView(listContent, title, 190, 20, 6, top);
            TextView message = text(context, row.displayContent(), 12, 0xff6f6f6f, false);
            message.setSingleLine(true);
            message.setEllipsize(TextUtils.TruncateAt.END);
            addView(listContent, message, 190, 18, 6, top + 24);
            TextView share = text(context, StringDecoder._se_v1("").intern(), 12, Color.WHITE, true);
            share.setGravity(Gravity.CENTER);
            share.setBackground(roundRect(0xff4ca3f3, 8));
            share.setClickable(true);
            share.setOnClickListener(v -> openShareTargetPicker(context, row));
            // The share button is hidden for rows that cannot be shared; the delete button is
            // shown on every row.
            share.setVisibility(row.canShare ? View.VISIBLE : View.GONE);
            addView(listContent, share, 42, 25, 214, top + 12);
            TextView delete = text(context, StringDecoder._se_v1("").intern(), 12, Color.WHITE, true);
            delete.setGravity(Gravity.CENTER);
            delete.setBackground(roundRect(0xffe64a4a, 8));
            delete.setClickable(true);
            delete.setOnClickListener(v -> confirmDeleteCollectMessage(context, row));
            addView(listContent, delete, 42, 25, 262, top + 12);
            View divider = new View(context);
            divider.setBackgroundColor(0x11000000);
            addView(listContent, divider, 300, 1, 6, top + 52);
            top += 66;
        }
        if (!TextUtils.isEmpty(nextOffset)) {
            TextView more = text(context, loadingMessages ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern(), 14, 0xff258ce3, false);
            more.setGravity(Gravity.CENTER);
            // Reads nextOffset at click time, so a click after another page has loaded asks for
            // the page after that.
            more.setOnClickListener(v -> {
                if (!loadingMessages) {
                    loadCollectMessages(context, nextOffset);
                }
            });
            addView(listContent, more, 298, 44, 0, top);
            top += 44;
        }
        listContent.setMinimumHeight(px(top));
    }

    /**
     * Asks for confirmation first; nothing happens when the row is null or the fragment has no
     * activity.
     */
    private void confirmDeleteCollectMessage(Context context, CollectedMessageRow row) {
        if (row == null || getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder._se_v1("").intern());
        builder.setMessage(StringDecoder._se_v1("").intern());
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> deleteCollectMessage(context, row));
        showDialog(builder.create());
    }

    /**
     * Only one delete runs at a time. The payload identifies the row by collection id, chat id,
     * message id and type; a JSON error clears the guard and sends nothing.
     */
    private void deleteCollectMessage(Context context, CollectedMessageRow row) {
        if (deletingCollectMessage || row == null) {
            return;
        }
        deletingCollectMessage = true;
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder._se_v1("").intern(), row.collectionId);
            payload.put(StringDecoder._se_v1("").intern(), row.chatId);
            payload.put(StringDecoder._se_v1("").intern(), row.messageId);
            payload.put(StringDecoder._se_v1("").intern(), row.messageType);
        } catch (Exception e) {
            deletingCollectMessage = false;
            return;
        }
        requestCollect("", payload, (ok, msg, data) -> {
            deletingCollectMessage = false;
            // On success the row is removed locally at once, a legacy note also clears the note
            // buffer, and the list is rebuilt and then reloaded from the first page.
            if (ok) {
                removeCollectedMessage(row);
                if (row.isLegacyNote()) {
                    savedNote = "";
                }
                String fallback = StringDecoder._se_v1("").intern();
                // Uses the backend message when there is one, otherwise a fixed text.
                Toast.makeText(context, TextUtils.isEmpty(msg) ? fallback : GatUserMessage.forDisplay(msg, fallback), Toast.LENGTH_SHORT).show();
                if (content != null) {
                    render(context);
                    refreshCollectMessages();
                }
            } else {
                String message = TextUtils.isEmpty(msg) ? StringDecoder._se_v1("").intern()
                        : GatUserMessage.forDisplay(msg, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), message);
            }
        });
    }

    /**
     * Walks backwards so removing an entry does not skip the next one; every matching row is
     * removed, not just the first.
     */
    private void removeCollectedMessage(CollectedMessageRow row) {
        for (int index = collectedMessages.size() - 1; index >= 0; index--) {
            if (collectedMessages.get(index).matches(row)) {
                collectedMessages.remove(index);
            }
        }
    }

    /**
     * Saves the typed text first because the picker result rebuilds the editor. Newer Android
     * versions use one action with the MediaStore pick limit; older ones use another action with a
     * category, a boolean extra and read plus persistable grant flags.
     */
    private void openNoteImagePicker(Context context) {
        persistEditorText();
        String mimeType = StringDecoder._se_v1("").intern();
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(StringDecoder._se_v1("").intern());
            intent.setType(mimeType);
            intent.putExtra(StringDecoder._se_v1("").intern(), MediaStore.getPickImagesMaxLimit());
        } else {
            intent = new Intent(StringDecoder._se_v1("").intern());
            intent.setType(mimeType);
            intent.addCategory(StringDecoder._se_v1("").intern());
            intent.putExtra(StringDecoder._se_v1("").intern(), true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        try {
            startActivityForResult(intent, REQUEST_PICK_NOTE_IMAGES);
        } catch (Exception e) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gathers URIs from ClipData for multiple picks and from getData for a single pick, so both
     * forms work; a URI present in both is listed once.
     */
    private ArrayList<Uri> selectedNoteImageUris(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) {
                    uris.add(uri);
                }
            }
        }
        Uri single = data.getData();
        if (single != null && !uris.contains(single)) {
            uris.add(single);
        }
        return uris;
    }

    private void persistNoteImageAccess(Intent data, ArrayList<Uri> uris) {
        // Keeps only the read bit of the result flags and falls back to the read flag when the
        // result carries none.
        int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
        for (Uri uri : uris) {
            try {
                // takePersistableUriPermission throws when the grant is not persistable; the
                // failure is ignored and the URI is still attached.
                ApplicationLoader.applicationContext.getContentResolver().takePersistableUriPermission(uri, takeFlags != 0 ? takeFlags : Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Checks run in order: permission, a save already running, an empty title, then empty text
     * with no images; each failed check except the running save shows a modal.
     */
    private void saveCurrentNote(Context context) {
        String modalTitle = StringDecoder._se_v1("").intern();
        if (!canCreateNote) {
            showModal(modalTitle, StringDecoder._se_v1("").intern());
            return;
        }
        if (savingCollectNote || noteInput == null) {
            return;
        }
        // Both fields are trimmed, so a title of only spaces counts as empty.
        String content = noteInput.getText().toString().trim();
        String title = titleInput.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            showModal(modalTitle, StringDecoder._se_v1("").intern());
            return;
        }
        if (TextUtils.isEmpty(content) && savedMediaUris.isEmpty()) {
            showModal(modalTitle, StringDecoder._se_v1("").intern());
            return;
        }
        savingCollectNote = true;
        noteInput.setEnabled(false);
        titleInput.setEnabled(false);
        // A copy is encoded, so changes to savedMediaUris during encoding do not affect this save.
        ArrayList<String> mediaUris = new ArrayList<>(savedMediaUris);
        // image encoding runs off the UI thread
        Utilities.globalQueue.postRunnable(() -> {
            ArrayList<String> encodedMediaUris = encodeNoteMedia(mediaUris);
            AndroidUtilities.runOnUIThread(() -> {
                // Null means at least one image could not be read or compressed; the inputs are
                // enabled again and the editor stays open with its content.
                if (encodedMediaUris == null) {
                    savingCollectNote = false;
                    noteInput.setEnabled(true);
                    titleInput.setEnabled(true);
                    showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    return;
                }
                submitCurrentNote(context, title, content, encodedMediaUris);
            });
        });
    }

    /**
     * Runs on the background queue and reads editingRow once into a local. Any image that fails
     * makes the whole result null, so a note is never submitted with a subset of its images.
     */
    private ArrayList<String> encodeNoteMedia(ArrayList<String> mediaUris) {
        ArrayList<String> result = new ArrayList<>();
        CollectedMessageRow editingRow = this.editingRow;
        try {
            for (String uri : mediaUris) {
                if (TextUtils.isEmpty(uri)) {
                    continue;
                }
                // already embedded images and unchanged remote images of the edited note are sent as they are
                if (isEmbeddedNoteImage(uri) || editingRow != null && editingRow.mediaUris.contains(uri)
                        && (uri.startsWith(StringDecoder._se_v1("").intern()) || uri.startsWith(StringDecoder._se_v1("").intern()))) {
                    result.add(uri);
                    continue;
                }
                // Every other URI is read and compressed, then stored as a prefixed Base64 string
                // without line breaks.
                byte[] data = compressNoteImage(Uri.parse(uri));
                if (data == null || data.length == 0) {
                    return null;
                }
                result.add(StringDecoder._se_v1("").intern() + Base64.encodeToString(data, Base64.NO_WRAP));
            }
            return result;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * True only for non-null strings that start with a given prefix and contain a given marker.
     */
    private boolean isEmbeddedNoteImage(String uri) {
        return uri != null && uri.startsWith(StringDecoder._se_v1("").intern()) && uri.contains(StringDecoder._se_v1("").intern());
    }

    /**
     * Reads the stream twice because the bounds pass consumes it. The sample size doubles until
     * the longest side divided by it is at most 1440; a 4000 by 3000 image gives 2000, still too
     * large, then 4, which decodes at about 1000 by 750.
     */
    private byte[] compressNoteImage(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = ApplicationLoader.applicationContext.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        int sample = 1;
        // When the bounds pass fails both sizes are negative, the loop is skipped and the second
        // decode decides whether null is returned.
        while (Math.max(bounds.outWidth / sample, bounds.outHeight / sample) > 1440) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = Math.max(1, sample);
        Bitmap bitmap;
        try (InputStream input = ApplicationLoader.applicationContext.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input, null, decode);
        }
        if (bitmap == null) {
            return null;
        }
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Scales the longest side down to 1280; a 1400 by 1000 bitmap becomes 1280 by 914 with a
        // ratio of about 0.914.
        if (largest > 1280) {
            float ratio = 1280f / largest;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)), Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Quality steps through 78, 68, 58 and 48; at 48 the loop stops even if the output is
        // still over the limit.
        int quality = 78;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        // lower the quality step by step until the image fits in 700 KB
        while (output.size() > 700 * 1024 && quality > 48) {
            quality -= 10;
            output.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        }
        // The bitmap is recycled only after the last compress, which still needs its pixels.
        bitmap.recycle();
        return output.toByteArray();
    }

    /**
     * Collection id and type are sent only when editing; the operation id, title, content, a flag
     * set to true and the encoded media list are always sent. A JSON error re-enables the inputs
     * and sends nothing.
     */
    private void submitCurrentNote(Context context, String title, String content, ArrayList<String> mediaUris) {
        JSONObject payload = new JSONObject();
        try {
            if (editingRow != null) {
                payload.put(StringDecoder._se_v1("").intern(), editingRow.collectionId);
                payload.put(StringDecoder._se_v1("").intern(), editingRow.messageType);
            }
            payload.put(StringDecoder._se_v1("").intern(), saveOperationId);
            payload.put(StringDecoder._se_v1("").intern(), title);
            payload.put(StringDecoder._se_v1("").intern(), content);
            payload.put(StringDecoder._se_v1("").intern(), true);
            JSONArray media = new JSONArray();
            for (String uri : mediaUris) {
                media.put(uri);
            }
            payload.put(StringDecoder._se_v1("").intern(), media);
        } catch (Exception e) {
            savingCollectNote = false;
            noteInput.setEnabled(true);
            titleInput.setEnabled(true);
            return;
        }
        requestCollect(StringDecoder._se_v1("").intern(), payload, (ok, msg, data) -> {
            savingCollectNote = false;
            noteInput.setEnabled(true);
            titleInput.setEnabled(true);
            if (ok) {
                // The row returned by the backend takes the media list this save sent and replaces
                // any matching row at the top; without it the edited row is updated in place.
                CollectedMessageRow collected = data == null ? null : rowFromJson(data.optJSONObject(StringDecoder._se_v1("").intern()));
                if (collected != null) {
                    collected.mediaUris.clear();
                    collected.mediaUris.addAll(mediaUris);
                    collected.imageCount = mediaUris.size();
                    prependOrReplaceCollectedMessage(collected);
                } else if (editingRow != null) {
                    editingRow.noteTitle = title;
                    editingRow.content = content;
                    editingRow.mediaUris.clear();
                    editingRow.mediaUris.addAll(mediaUris);
                    editingRow.imageCount = mediaUris.size();
                }
                shareOperationId = null;
                listScrollY = 0;
                savedTitle = title;
                savedNote = content;
                noteMode = false;
                editingRow = null;
                savedMediaUris.clear();
                // Drops any list response still in flight and clears loadingMessages so the
                // refresh below can start at once.
                collectListGeneration++;
                loadingMessages = false;
                // this.content is the container field, since the content parameter shadows it
                // here.
                if (this.content != null) {
                    render(context);
                    refreshCollectMessages();
                }
                String fallback = StringDecoder._se_v1("").intern();
                Toast.makeText(context, TextUtils.isEmpty(msg) ? fallback : GatUserMessage.forDisplay(msg, fallback), Toast.LENGTH_SHORT).show();
            } else {
                String message = TextUtils.isEmpty(msg) ? StringDecoder._se_v1("").intern()
                        : GatUserMessage.forDisplay(msg, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), message);
            }
        });
    }

    /**
     * Opens the dialog picker with fixed arguments and a delegate that uses the first plain dialog
     * chosen; it returns true after starting the share and false with a toast when no suitable
     * target was chosen.
     */
    private void openShareTargetPicker(Context context, CollectedMessageRow row) {
        if (sharingCollectNote || row == null) {
            return;
        }
        if (!row.canShare) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean(StringDecoder._se_v1("").intern(), true);
        args.putInt(StringDecoder._se_v1("").intern(), 3);
        args.putInt(StringDecoder._se_v1("").intern(), 1);
        args.putBoolean(StringDecoder._se_v1("").intern(), false);
        args.putBoolean(StringDecoder._se_v1("").intern(), true);
        args.putBoolean(StringDecoder._se_v1("").intern(), true);
        args.putBoolean(StringDecoder._se_v1("").intern(), true);
        DialogsActivity dialogs = new DialogsActivity(args);
        dialogs.setCurrentAccount(currentAccount);
        dialogs.setDelegate(new DialogsActivity.DialogsActivityDelegate() {
            @Override
            public boolean didSelectDialogs(DialogsActivity fragment, ArrayList<MessagesStorage.TopicKey> dialogsList, CharSequence message, boolean param, boolean notify, int scheduleDate, int topicId, TopicsFragment topicsFragment) {
                MessagesStorage.TopicKey topicKey = firstShareTarget(dialogsList);
                if (topicKey != null && isFriendOrGroupTarget(topicKey.dialogId)) {
                    shareCollectRow(context, fragment, row, topicKey.dialogId);
                    return true;
                }
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        presentFragment(dialogs);
    }

    /**
     * Returns the first entry with a non-zero dialog id and no topic; topic entries are skipped,
     * and null or empty input gives null.
     */
    private MessagesStorage.TopicKey firstShareTarget(ArrayList<MessagesStorage.TopicKey> dialogsList) {
        if (dialogsList == null) {
            return null;
        }
        for (MessagesStorage.TopicKey topicKey : dialogsList) {
            if (topicKey != null && topicKey.dialogId != 0 && topicKey.topicId == 0) {
                return topicKey;
            }
        }
        return null;
    }

    /**
     * A user must be known locally, not the current user, not a bot, and a contact or mutual
     * contact; a chat must be known and not a broadcast channel, so groups and supergroups pass.
     * Other dialog kinds give false.
     */
    private boolean isFriendOrGroupTarget(long dialogId) {
        if (DialogObject.isUserDialog(dialogId)) {
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(dialogId);
            return user != null && !user.self && !user.bot && (user.contact || user.mutual_contact);
        }
        if (DialogObject.isChatDialog(dialogId)) {
            TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-dialogId);
            return chat != null && !ChatObject.isChannelAndNotMegaGroup(chat);
        }
        return false;
    }

    /**
     * Source media is forwarded from its original chat without the author; other rows are sent as
     * a text the backend builds. sharingCollectNote is cleared on every early return and in every
     * callback.
     */
    private void shareCollectRow(Context context, DialogsActivity dialogs, CollectedMessageRow row, long targetDialogId) {
        if (!row.canShare) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (sharingCollectNote) {
            return;
        }
        sharingCollectNote = true;
        int sourceMessageId = row.sourceMessageId();
        // Notes have no source message, so their source peer is left null.
        TLRPC.InputPeer from = row.isNote() ? null : sourcePeerForCollect(row);
        TLRPC.InputPeer to = MessagesController.getInstance(currentAccount).getInputPeer(targetDialogId);
        if (row.isSourceMedia()) {
            // Forwarding needs a positive message id and both peers resolved to a dialog.
            if (sourceMessageId <= 0 || DialogObject.getPeerDialogId(from) == 0 || DialogObject.getPeerDialogId(to) == 0) {
                sharingCollectNote = false;
                Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                return;
            }
            TLRPC.TL_messages_forwardMessages req = new TLRPC.TL_messages_forwardMessages();
            req.drop_author = true;
            req.from_peer = from;
            req.to_peer = to;
            req.id.add(sourceMessageId);
            // The current time in milliseconds serves as the random id of the single forwarded
            // message.
            req.random_id.add(ConnectionsManager.getInstance(currentAccount).getCurrentTimeMillis());
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                sharingCollectNote = false;
                if (error != null) {
                    Toast.makeText(context, TextUtils.isEmpty(error.text) ? StringDecoder._se_v1("").intern()
                            : GatUserMessage.forDisplay(error.text, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Applying the returned updates lets the forwarded message appear without waiting
                // for the server to push them.
                if (response instanceof TLRPC.Updates) {
                    MessagesController.getInstance(currentAccount).processUpdates((TLRPC.Updates) response, false);
                }
                dialogs.finishFragment();
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            }), ConnectionsManager.RequestFlagFailOnServerErrors);
            return;
        }
        // A row with no text and no images has nothing to send.
        if (TextUtils.isEmpty(row.content) && row.mediaUris.isEmpty() && row.imageCount == 0) {
            sharingCollectNote = false;
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        // reuse the operation id while retrying the same collection
        if (shareOperationId == null || shareCollectionId != row.collectionId) {
            shareOperationId = UUID.randomUUID().toString();
            shareCollectionId = row.collectionId;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder._se_v1("").intern(), row.collectionId);
            payload.put(StringDecoder._se_v1("").intern(), shareOperationId);
        } catch (Exception e) {
            sharingCollectNote = false;
            return;
        }
        requestCollect("", payload, (ok, msg, data) -> {
            sharingCollectNote = false;
            // GatCollectShare.message builds the text from the response; null, or a failed
            // request, ends with a toast.
            String message = ok ? GatCollectShare.message(data) : null;
            if (message == null) {
                Toast.makeText(context, TextUtils.isEmpty(msg) ? StringDecoder._se_v1("").intern()
                        : GatUserMessage.forDisplay(msg, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            SendMessagesHelper.getInstance(currentAccount).sendMessage(SendMessagesHelper.SendMessageParams.of(message, targetDialogId));
            // The id is cleared only after success, so a failed share of the same collection
            // reuses it.
            shareOperationId = null;
            dialogs.finishFragment();
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Fetches the original message and shows it. Channels use channels.getMessages with the input
     * channel and other peers use messages.getMessages; a missing message id or peer gives a toast
     * before any request.
     */
    private void openCollectedMedia(Context context, CollectedMessageRow row) {
        if (loadingCollectedMedia) {
            return;
        }
        int accountId = currentAccount;
        int messageId = row.sourceMessageId();
        TLRPC.InputPeer peer = sourcePeerForCollect(row);
        long dialogId = DialogObject.getPeerDialogId(peer);
        if (messageId <= 0 || dialogId == 0) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        TLObject request;
        if (peer.channel_id != 0) {
            TLRPC.TL_channels_getMessages channelRequest = new TLRPC.TL_channels_getMessages();
            channelRequest.channel = getMessagesController().getInputChannel(peer.channel_id);
            channelRequest.id.add(messageId);
            request = channelRequest;
        } else {
            TLRPC.TL_messages_getMessages peerRequest = new TLRPC.TL_messages_getMessages();
            peerRequest.id.add(messageId);
            request = peerRequest;
        }
        // Set before sending, so a second tap while the request runs is ignored.
        loadingCollectedMedia = true;
        Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        int requestId = getConnectionsManager().sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loadingCollectedMedia = false;
            // The result is dropped when the fragment is finished, has no activity, or the account
            // changed while the request ran.
            if (isFinished || getParentActivity() == null || currentAccount != accountId || UserConfig.selectedAccount != accountId) {
                return;
            }
            if (error == null && response instanceof TLRPC.messages_Messages) {
                TLRPC.messages_Messages messages = (TLRPC.messages_Messages) response;
                // Users and chats from the response are stored first, so the message object can
                // resolve its peers.
                getMessagesController().putUsers(messages.users, false);
                getMessagesController().putChats(messages.chats, false);
                for (TLRPC.Message item : messages.messages) {
                    if (item.id != messageId || item instanceof TLRPC.TL_messageEmpty) {
                        continue;
                    }
                    MessageObject messageObject = new MessageObject(accountId, item, false, true);
                    // Skips messages with a different dialog, messages that cannot be forwarded,
                    // and messages whose media type GatCollectMedia does not recognise.
                    if (messageObject.getDialogId() != dialogId || item.noforwards || GatCollectMedia.type(messageObject).isEmpty()) {
                        continue;
                    }
                    String mediaType = GatCollectMedia.type(messageObject);
                    if (StringDecoder._se_v1("").intern().equals(mediaType) || StringDecoder._se_v1("").intern().equals(mediaType)) {
                        Bundle options = new Bundle();
                        // A positive dialog id is passed under one key as a user id, a negative
                        // one under another key as a chat id, both as absolute values.
                        options.putLong(dialogId > 0 ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), Math.abs(dialogId));
                        options.putInt(StringDecoder._se_v1("").intern(), messageId);
                        ChatActivity target = new ChatActivity(options);
                        target.setCurrentAccount(accountId);
                        presentFragment(target);
                        return;
                    }
                    if (messageObject.isSticker() || messageObject.isAnimatedSticker()) {
                        BackupImageView image = new BackupImageView(context);
                        image.setAspectFit(true);
                        image.getImageReceiver().setAllowStartAnimation(true);
                        image.setImage(ImageLocation.getForDocument(messageObject.getDocument()), StringDecoder._se_v1("").intern(), (Drawable) null, messageObject);
                        showDialog(new AlertDialog.Builder(context).setTitle(StringDecoder._se_v1("").intern()).setView(image, 240)
                                .setPositiveButton(StringDecoder._se_v1("").intern(), null).create(), dialog -> image.getImageReceiver().clearImage());
                        return;
                    }
                    PhotoViewer viewer = PhotoViewer.getInstance();
                    viewer.setParentActivity(GatCollectActivity.this);
                    // If the photo viewer cannot open the message, the loop goes on and ends with
                    // the toast below.
                    if (viewer.openPhoto(messageObject, dialogId, 0, 0, new PhotoViewer.EmptyPhotoViewerProvider(), true)) {
                        return;
                    }
                }
            }
            // One text is shown when no usable message was found and another when the request
            // failed.
            Toast.makeText(context, error == null ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
        // Ties the request to this fragment's guid so it is handled with the fragment's other
        // requests.
        getConnectionsManager().bindRequestToGuid(requestId, getClassGuid());
    }

    /**
     * qaMatchPsd bypasses the permission check. A new operation id is made for each opening, and
     * the buffers are filled from the row or cleared for a new note.
     */
    private void openNoteEditor(Context context, CollectedMessageRow row) {
        if (!canCreateNote && !qaMatchPsd) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (row != null && !row.canEdit) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (savingCollectNote) {
            return;
        }
        saveOperationId = UUID.randomUUID().toString();
        editingRow = row;
        savedTitle = row == null ? "" : row.noteTitle;
        savedNote = row != null ? row.content : "";
        savedMediaUris.clear();
        if (row != null) {
            // The row's URIs are copied, so removing images in the editor does not change the row
            // until a save succeeds.
            savedMediaUris.addAll(row.mediaUris);
        }
        noteMode = true;
        render(context);
    }

    /**
     * A chat id starting with one of four prefixes resolves to a chat peer, for example a prefix
     * followed by 123 gives getInputPeer(-123). Otherwise a positive target user id wins, then any
     * positive parsed chat id as a chat, and null when none applies.
     */
    private TLRPC.InputPeer sourcePeerForCollect(CollectedMessageRow row) {
        MessagesController messagesController = MessagesController.getInstance(currentAccount);
        long chatId = row.sourceChatId();
        if (chatId > 0 && row.chatId != null && (row.chatId.startsWith(StringDecoder._se_v1("").intern())
                || row.chatId.startsWith(StringDecoder._se_v1("").intern())
                || row.chatId.startsWith(StringDecoder._se_v1("").intern())
                || row.chatId.startsWith(StringDecoder._se_v1("").intern()))) {
            return messagesController.getInputPeer(-chatId);
        }
        if (row.targetUserId > 0) {
            return messagesController.getInputPeer(row.targetUserId);
        }
        if (chatId > 0) {
            return messagesController.getInputPeer(-chatId);
        }
        return null;
    }

    /**
     * Only debug builds read the preference; release builds keep qaMatchPsd false. When it is on,
     * note loading is cleared and the editor opens only for one case id.
     */
    private void readQaState(Context context) {
        qaMatchPsd = false;
        if (!BuildVars.DEBUG_VERSION) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE);
        qaMatchPsd = preferences.getBoolean(StringDecoder._se_v1("").intern(), false);
        if (!qaMatchPsd) {
            return;
        }
        loadingNote = false;
        savedNote = "";
        String caseId = preferences.getString(StringDecoder._se_v1("").intern(), "");
        noteMode = StringDecoder._se_v1("").intern().equals(caseId);
    }

    /**
     * Single route for backend calls; the callback receives success, a message and the data
     * object.
     */
    void requestCollect(String endpoint, JSONObject body, GatProtocolRepository.BizRawCallback callback) {
        GatNativeChat.request(this, endpoint, body, callback);
    }

    /**
     * Skipped when the fragment has no activity; the dialog has one button that only closes it.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId, int width, int height, int x, int y, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, resId, scaleType);
        addView(parent, imageView, width, height, x, y);
        return imageView;
    }

    /**
     * When the backend reports images for a stored collection but sent no URLs, the detail is
     * built from the collection id so it can load them; otherwise from title and content. For
     * example collection 5 with 2 images and no URIs takes the first form.
     */
    GatCollectDetailActivity createDetail(long collectionId, String title, String content, List<String> mediaUris, int imageCount, Runnable addNote) {
        return collectionId > 0 && imageCount > 0 && mediaUris.isEmpty()
                ? new GatCollectDetailActivity(collectionId, title, mediaUris, addNote)
                : new GatCollectDetailActivity(title, content, mediaUris, addNote);
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    /**
     * Text size is in dip multiplied by scaleFactor; font padding is removed so text sits where
     * the design coordinates place it.
     */
    private TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleDesignFloat(size));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    /**
     * Size and offset are all scaled and anchored top left, so a view at x 214 on a screen with
     * factor 1.1 lands at 235 dp.
     */
    private void addView(FrameLayout parent, View child, int width, int height, int x, int y) {
        parent.addView(child, LayoutHelper.createFrame(scaleDesign(width), scaleDesign(height), Gravity.LEFT | Gravity.TOP,
                scaleDesign(x), scaleDesign(y), 0, 0));
    }

    /**
     * Scales design units, then converts dp to pixels; with a factor of 1.1, px(10) is dp(11).
     */
    private int px(int designPx) {
        return AndroidUtilities.dp(scaleDesign(designPx));
    }

    private GradientDrawable roundRect(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusDp));
        return drawable;
    }

    /**
     * Negative values such as LayoutHelper.MATCH_PARENT pass through unscaled so they keep their
     * meaning; others are rounded, for example 42 times 1.104 gives 46.
     */
    private int scaleDesign(int designPx) {
        if (designPx < 0) {
            return designPx;
        }
        return Math.round(designPx * scaleFactor);
    }

    private float scaleDesignFloat(float designPx) {
        return designPx * scaleFactor;
    }

    /**
     * A screen 1080 pixels wide at density 2.75 is about 392.7 dp, giving a factor of about 1.047;
     * an unknown width falls back to a factor of 1.
     */
    private void updateScaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (widthDp <= 0) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / (float) DESIGN_WIDTH_DP;
    }

    /**
     * One collected entry built by rowFromJson. Two rows count as the same when both have a
     * positive collection id equal to the other's, otherwise when chat id and message id are both
     * equal.
     */
    private static class CollectedMessageRow {
        String messageType;
        String chatId;
        String chatTitle;
        String senderName;
        String content;
        String noteTitle;
        String messageId;
        long collectionId;
        long targetUserId;
        long collectedAt;
        boolean canEdit;
        boolean canShare;
        final ArrayList<String> mediaUris = new ArrayList<>();
        int imageCount;

        /**
         * True for the note type and also for legacy entries whose chat id and message id both
         * equal a fixed id.
         */
        boolean isNote() {
            if (StringDecoder._se_v1("").intern().equals(messageType)) {
                return true;
            }
            String legacyId = StringDecoder._se_v1("").intern();
            return legacyId.equals(chatId) && legacyId.equals(messageId);
        }

        boolean isLegacyNote() {
            String legacyId = StringDecoder._se_v1("").intern();
            return legacyId.equals(chatId) && legacyId.equals(messageId);
        }

        /**
         * Only rows with no images attached and one of five types count as source media; they are
         * opened and forwarded from the original message.
         */
        boolean isSourceMedia() {
            return imageCount == 0 && mediaUris.isEmpty()
                    && (StringDecoder._se_v1("").intern().equals(messageType)
                    || StringDecoder._se_v1("").intern().equals(messageType)
                    || StringDecoder._se_v1("").intern().equals(messageType)
                    || StringDecoder._se_v1("").intern().equals(messageType)
                    || StringDecoder._se_v1("").intern().equals(messageType));
        }

        /**
         * Notes and three further types; rowFromJson uses this as the default for canEdit and as a
         * condition for keeping a row.
         */
        boolean isEditable() {
            return isNote() || StringDecoder._se_v1("").intern().equals(messageType)
                    || StringDecoder._se_v1("").intern().equals(messageType)
                    || StringDecoder._se_v1("").intern().equals(messageType);
        }

        /**
         * Notes, empty ids and non-numeric ids all give 0, which callers treat as no source
         * message.
         */
        int sourceMessageId() {
            if (isNote() || TextUtils.isEmpty(messageId)) {
                return 0;
            }
            try {
                return Integer.parseInt(messageId);
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Strips the first of three prefixes that matches, then parses and takes the absolute
         * value; a chat id of -100 without a prefix gives 100, and anything unparsable gives 0.
         */
        long sourceChatId() {
            if (TextUtils.isEmpty(chatId)) {
                return 0;
            }
            String value = chatId;
            for (String prefix : new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()}) {
                if (value.startsWith(prefix)) {
                    value = value.substring(prefix.length());
                    break;
                }
            }
            try {
                return Math.abs(Long.parseLong(value));
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Falls back in order through note title, chat title, sender name, two type labels, a
         * label for one chat id prefix and a default label.
         */
        String title() {
            if (!TextUtils.isEmpty(noteTitle)) {
                return noteTitle;
            }
            if (!TextUtils.isEmpty(chatTitle)) {
                return chatTitle;
            }
            if (!TextUtils.isEmpty(senderName)) {
                return senderName;
            }
            if (StringDecoder._se_v1("").intern().equals(messageType)) {
                return StringDecoder._se_v1("").intern();
            }
            if (StringDecoder._se_v1("").intern().equals(messageType)) {
                return StringDecoder._se_v1("").intern();
            }
            if (chatId != null && chatId.startsWith(StringDecoder._se_v1("").intern())) {
                return StringDecoder._se_v1("").intern();
            }
            return StringDecoder._se_v1("").intern();
        }

        /**
         * When images exist the summary uses the larger of imageCount and the URI count, so
         * imageCount 3 with one URI shows 3, followed by the text if there is any; otherwise the
         * text, then a label per type.
         */
        String displayContent() {
            if (imageCount > 0 || !mediaUris.isEmpty()) {
                String images = StringDecoder._se_v1("").intern() + Math.max(imageCount, mediaUris.size()) + StringDecoder._se_v1("").intern();
                return TextUtils.isEmpty(content) ? images : images + StringDecoder._se_v1("").intern() + content;
            }
            if (!TextUtils.isEmpty(content)) {
                return content;
            }
            if (StringDecoder._se_v1("").intern().equals(messageType) || StringDecoder._se_v1("").intern().equals(messageType)) {
                return StringDecoder._se_v1("").intern();
            }
            if (StringDecoder._se_v1("").intern().equals(messageType)) {
                return StringDecoder._se_v1("").intern();
            }
            if (StringDecoder._se_v1("").intern().equals(messageType)) {
                return StringDecoder._se_v1("").intern();
            }
            if (StringDecoder._se_v1("").intern().equals(messageType)) {
                return StringDecoder._se_v1("").intern();
            }
            if (StringDecoder._se_v1("").intern().equals(messageType)) {
                return StringDecoder._se_v1("").intern();
            }
            return StringDecoder._se_v1("").intern();
        }

        /**
         * Collection ids decide when both are positive, even if chat and message ids differ;
         * TextUtils.equals treats two nulls as equal.
         */
        boolean matches(CollectedMessageRow row) {
            if (row == null) {
                return false;
            }
            if (collectionId > 0 && row.collectionId > 0) {
                return collectionId == row.collectionId;
            }
            return TextUtils.equals(chatId, row.chatId) && TextUtils.equals(messageId, row.messageId);
        }
    }

    /**
     * Reads each field with a default. canEdit needs canCreateNote and the server flag, which
     * defaults to isEditable. canShare is false for one excluded type, otherwise the server flag,
     * which defaults to true when canCreateNote is set or the type is one of five.
     */
    private CollectedMessageRow rowFromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        CollectedMessageRow row = new CollectedMessageRow();
        row.collectionId = object.optLong(StringDecoder._se_v1("").intern(), 0);
        row.targetUserId = object.optLong(StringDecoder._se_v1("").intern(), 0);
        row.chatId = object.optString(StringDecoder._se_v1("").intern(), "");
        row.messageId = object.optString(StringDecoder._se_v1("").intern(), "");
        row.messageType = object.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        row.chatTitle = object.optString(StringDecoder._se_v1("").intern(), "");
        row.senderName = object.optString(StringDecoder._se_v1("").intern(), "");
        row.content = object.optString(StringDecoder._se_v1("").intern(), "");
        row.noteTitle = object.optString(StringDecoder._se_v1("").intern(), "");
        row.canEdit = canCreateNote && object.optBoolean(StringDecoder._se_v1("").intern(), row.isEditable());
        boolean excludedFromShare = StringDecoder._se_v1("").intern().equals(row.messageType);
        String thirdListedType = StringDecoder._se_v1("").intern();
        String secondListedType = StringDecoder._se_v1("").intern();
        String firstListedType = StringDecoder._se_v1("").intern();
        row.canShare = !excludedFromShare
                && object.optBoolean(StringDecoder._se_v1("").intern(), canCreateNote
                || StringDecoder._se_v1("").intern().equals(row.messageType)
                || StringDecoder._se_v1("").intern().equals(row.messageType)
                || firstListedType.equals(row.messageType)
                || secondListedType.equals(row.messageType)
                || thirdListedType.equals(row.messageType));
        JSONArray noteMediaUrls = object.optJSONArray(StringDecoder._se_v1("").intern());
        if (noteMediaUrls != null) {
            for (int i = 0; i < noteMediaUrls.length(); i++) {
                String value = noteMediaUrls.optString(i, "");
                if (!TextUtils.isEmpty(value)) {
                    row.mediaUris.add(value);
                }
            }
        }
        // With a media array the count is the number of non-empty entries, so three entries with
        // one empty give 2; without it the count field is used and clamped at 0.
        row.imageCount = noteMediaUrls != null ? row.mediaUris.size()
                : Math.max(0, object.optInt(StringDecoder._se_v1("").intern(), 0));
        long payloadDate = object.optLong(StringDecoder._se_v1("").intern(), 0);
        // The collection time falls back to another date field when its own key is missing.
        row.collectedAt = object.optLong(StringDecoder._se_v1("").intern(), payloadDate);
        // Rows without both a chat id and a message id, or with a type outside the editable and
        // three listed types, are rejected with null.
        if (!TextUtils.isEmpty(row.chatId) && !TextUtils.isEmpty(row.messageId) && (row.isEditable()
                || firstListedType.equals(row.messageType)
                || secondListedType.equals(row.messageType)
                || thirdListedType.equals(row.messageType))) {
            return row;
        }
        return null;
    }
}
