/*
 * Builds a two-step group-creation screen. Each step is drawn from positioned image slices listed
 * in an asset JSON, with native search, name, row, dropdown and hot-zone views laid over them.
 * Step one loads friend candidates through the protocol repository and lets the user toggle
 * selections. Step two collects a name, an avatar and an auto-delete time, then submits a create
 * call. In direct mode a returned chat id leads to setting the chat photo through
 * MessagesController and syncing the photo id back through the repository before closing. In
 * approval mode the latest create request is polled every five seconds until it leaves the pending
 * state. Every state change calls rebuild, which clears root and recreates all views from the
 * fields.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Implements ImageUpdaterDelegate so the avatar picker reports start, thumbnail, finished upload
 * and failure through didStartUpload, didUploadPhoto and didUploadFailed.
 */
public class GatGroupCreateActivity extends BaseFragment implements ImageUpdater.ImageUpdaterDelegate {
    /**
     * Step values are also used as slice state numbers: rebuild draws state 1 for this step, and
     * shouldSkipSliceForNativeControl compares its state number with this constant.
     */
    private static final int STEP_SELECT_MEMBERS = 1;
    private static final int STEP_GROUP_INFO = 2;

    /**
     * Layout constants are in design units of a 375-unit-wide screen and pass through scale before
     * becoming dp.
     */
    private static final float RESERVED_STATUS_HEIGHT_DP = 50f;
    private static final float SOURCE_STATUS_HEIGHT_DP = 37.666668f;
    /**
     * Slices whose y is at or below this line are skipped, and coverHiddenBottomNavArea paints
     * white from here down.
     */
    private static final float BOTTOM_NAV_START_Y_DP = 748.6667f;
    /**
     * 604800 is 7 * 24 * 60 * 60, a week. It must equal one entry of AUTO_DELETE_OPTIONS, or
     * autoDeleteLabel returns its fallback text.
     */
    private static final int AUTO_DELETE_DEFAULT_SECONDS = 604800;
    /**
     * Fixed at construction. It selects the submit interface, the button labels and whether
     * create-request polling runs.
     */
    private final boolean approvalRequired;

    /**
     * Pairs a dropdown label with the value sent as the auto-delete time in seconds.
     */
    private static final class AutoDeleteOption {
        final String label;
        final int seconds;

        AutoDeleteOption(String label, int seconds) {
            this.label = label;
            this.seconds = seconds;
        }
    }

    /**
     * The five values are 259200, 604800, 1296000, 2592000 and 7776000 seconds (3, 7, 15, 30 and
     * 90 days). Array order sets each row's y in renderAutoDeleteDropdown.
     */
    private static final AutoDeleteOption[] AUTO_DELETE_OPTIONS = new AutoDeleteOption[]{
            new AutoDeleteOption(StringDecoder.decodeString("").intern(), 3 * 24 * 60 * 60),
            new AutoDeleteOption(StringDecoder.decodeString("").intern(), AUTO_DELETE_DEFAULT_SECONDS),
            new AutoDeleteOption(StringDecoder.decodeString("").intern(), 15 * 24 * 60 * 60),
            new AutoDeleteOption(StringDecoder.decodeString("").intern(), 30 * 24 * 60 * 60),
            new AutoDeleteOption(StringDecoder.decodeString("").intern(), 90 * 24 * 60 * 60),
    };

    /**
     * Leaves afterTextChanged abstract, so each anonymous watcher below only has to supply that
     * one method.
     */
    private static abstract class SimpleTextWatcher implements android.text.TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Filled only by applyFriendCandidates. There name is always set equal to remark, and nickname
     * is never empty because it falls back to a text plus the id.
     */
    private static class CandidateUser {
        long userId;
        String nickname;
        String remark;
        String name;
        String displayUid;
        String tag;
        GatIdentityBadge identityBadge;
    }

    /**
     * allCandidates is cleared and refilled on each load response. selectedUserIds survives
     * rebuilds and search changes, so a user stays selected while filtered out of view.
     */
    private final ArrayList<CandidateUser> allCandidates = new ArrayList<>();
    private final HashSet<Long> selectedUserIds = new HashSet<>();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private FrameLayout root;
    private ScrollView candidateRowsScroll;
    /**
     * Query used for the last list render. renderCandidateRows compares it with searchQuery to
     * decide whether to scroll back to the top.
     */
    private String candidateRowsQuery;
    private FrameLayout candidateRowsContainer;
    private EditText searchInput;
    private EditText groupNameInput;
    private TextView topAction;
    private View topActionHotZone;
    /**
     * inputPhoto is the uploaded file handed to changeChatAvatar. avatar and avatarBig are its
     * small and big locations, used for the preview and for the photo change.
     */
    private TLRPC.InputFile inputPhoto;
    private TLRPC.FileLocation avatar;
    private TLRPC.FileLocation avatarBig;
    private ImageUpdater imageUpdater;

    private float scaleFactor = 1f;
    /**
     * Drives the back hot zone, the slice state and which controls rebuild creates. It only
     * changes through the top action and back hot zones.
     */
    private int step = STEP_SELECT_MEMBERS;
    /**
     * dropdownOpen selects slice state 3 instead of 2 and makes buildGroupInfoControls add the
     * option rows.
     */
    private boolean dropdownOpen;
    private boolean avatarUploading;
    private boolean loadingCandidates;
    private boolean submitting;
    /**
     * Set when submit runs during an upload. didUploadPhoto clears it and calls submit again, and
     * didUploadFailed or the avatar delete action clear it without submitting.
     */
    private boolean createAfterAvatarUpload;
    /**
     * Created once and reused, so cancelRunOnUIThread can find the same instance that was posted.
     */
    private Runnable createRequestPollRunnable;

    private String searchQuery = "";
    private String groupName = "";
    private int autoDeleteSeconds = AUTO_DELETE_DEFAULT_SECONDS;
    /**
     * Shown at y 705 on either step when non-empty. It is set by the submit, sync and
     * request-status paths.
     */
    private String latestRequestHint = "";
    /**
     * Non-empty means an approval request is still outstanding, and submit refuses to send another
     * while it is set.
     */
    private String pendingCreateTitle = "";
    /**
     * Key under which GatGroupPendingAvatarStore keeps the picked photo, so an accepted request
     * can restore it later.
     */
    private String pendingAvatarKey = "";
    /**
     * Chat id the avatar change was last started for. applyCreateRequestStatus compares against it
     * so a repeated accepted status does not start the change twice.
     */
    private long pendingAvatarSyncChatId;

    /**
     * Default is direct creation, without approval.
     */
    public GatGroupCreateActivity() {
        this(false);
    }

    public GatGroupCreateActivity(boolean approvalRequired) {
        this.approvalRequired = approvalRequired;
    }

    @Override
    public boolean onFragmentCreate() {
        // Made in onFragmentCreate so it exists before any menu opens. parentFragment and the
        // delegate route picker results back to this fragment.
        imageUpdater = new ImageUpdater(false, 2, false);
        imageUpdater.parentFragment = this;
        imageUpdater.setDelegate(this);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Cancels any pending poll so no delayed loadLatestCreateRequest runs after destroy; that
        // method also returns early when fragmentView is null.
        stopCreateRequestPolling();
        if (imageUpdater != null) {
            imageUpdater.clear();
        }
        super.onFragmentDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the request status each time the screen returns in approval mode, but only
        // once a view exists.
        if (approvalRequired && fragmentView != null) {
            loadLatestCreateRequest();
        }
    }

    @Override
    public View createView(Context context) {
        // The action bar is kept out of the layout; back and the top action are transparent hot
        // zones over the slice art.
        actionBar.setAddToContainer(false);
        updateScaleFactor();

        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(0xffffffff);

        root = new FrameLayout(context);
        root.setBackgroundColor(0xffededed);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        // Shift content by the difference between the reserved and the source status heights.
        root.setTranslationY(AndroidUtilities.dp(scale(RESERVED_STATUS_HEIGHT_DP - SOURCE_STATUS_HEIGHT_DP)));
        frame.addView(root, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // Assigned before rebuild and loading, because refreshCandidateAvatars and
        // loadLatestCreateRequest check fragmentView.
        fragmentView = frame;
        rebuild(context);
        // Runs once per view creation. Until the response arrives, renderCandidateRows shows the
        // loading text because loadingCandidates is true.
        loadFriendCandidates(context);
        return fragmentView;
    }

    private void updateScaleFactor() {
        // Screen width in dp. For example, 1080 px at density 3 gives 360, so scaleFactor is 360 /
        // 375 = 0.96. A non-positive result falls back to the 375 design width.
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0) {
            width = 375f;
        }
        scaleFactor = width / 375f;
        if (scaleFactor <= 0) {
            scaleFactor = 1f;
        }
    }

    /**
     * Converts design units to dp by the screen-width ratio.
     */
    private float scale(float value) {
        return value * scaleFactor;
    }

    /**
     * Same product as scale; used for text sizes in addText, createEditText and
     * dynamicTextBadgeWidthDp.
     */
    private float sf(float value) {
        return value * scaleFactor;
    }

    /**
     * Every position and size goes through scale, so a 375-unit-wide view fills a 360 dp screen as
     * 360 dp, anchored at top left.
     */
    private FrameLayout.LayoutParams frame(float width, float height, float left, float top) {
        return LayoutHelper.createFrame(scale(width), scale(height), Gravity.TOP | Gravity.LEFT,
                scale(left), scale(top), 0, 0);
    }

    /**
     * Order matters: slices go first, then the white cover, then the native controls. FrameLayout
     * draws later children on top, so the controls sit above the art and take touches first.
     */
    private void rebuild(Context context) {
        if (root == null) {
            return;
        }
        root.removeAllViews();
        // State 1 is member selection, 2 is group info, 3 is group info with the dropdown open.
        drawStateSlices(context, step == STEP_SELECT_MEMBERS ? 1 : (dropdownOpen ? 3 : 2));
        coverHiddenBottomNavArea(context);
        if (step == STEP_SELECT_MEMBERS) {
            buildSelectMemberControls(context);
        } else {
            buildGroupInfoControls(context);
        }
    }

    /**
     * A 375 by 92 white block from y 748.6667 down, over the area whose slices
     * shouldSkipSliceForNativeControl already drops.
     */
    private void coverHiddenBottomNavArea(Context context) {
        // Hides the bottom navigation slices behind a white cover.
        View cover = new View(context);
        cover.setBackgroundColor(0xffffffff);
        root.addView(cover, frame(375f, 92f,
                0f, BOTTOM_NAV_START_Y_DP));
    }

    /**
     * The asset path is a format string filled with the state number. For each slice, a name
     * resolves to a drawable id and four numbers give width, height, left and top in design units.
     */
    private void drawStateSlices(Context context, int stateNumber) {
        String path = String.format(Locale.US,
                StringDecoder.decodeString("").intern(), stateNumber);
        // An unreadable or missing asset yields an empty array, so the state is drawn with no
        // slices and only native controls.
        JSONArray slices = readJsonArrayAsset(context, path);
        for (int i = 0; i < slices.length(); i++) {
            JSONObject slice = slices.optJSONObject(i);
            if (slice == null) {
                continue;
            }
            slice.optString(StringDecoder.decodeString("").intern(), "");
            if (shouldSkipSliceForNativeControl(stateNumber, slice)) {
                continue;
            }
            String filename = slice.optString(StringDecoder.decodeString("").intern(), "");
            // getIdentifier returns 0 when no resource of that name exists, and such slices are
            // skipped.
            int resId = context.getResources().getIdentifier(filename, StringDecoder.decodeString("").intern(), context.getPackageName());
            if (resId == 0) {
                continue;
            }
            ImageView image = new ImageView(context);
            image.setImageResource(resId);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setAdjustViewBounds(false);
            FrameLayout.LayoutParams params = frame(
                    (float) slice.optDouble(StringDecoder.decodeString("").intern()),
                    (float) slice.optDouble(StringDecoder.decodeString("").intern()),
                    (float) slice.optDouble(StringDecoder.decodeString("").intern()),
                    (float) slice.optDouble(StringDecoder.decodeString("").intern()));
            root.addView(image, params);
        }
    }

    /**
     * Lines are joined without separators, which JSON parsing accepts as whitespace removal. Any
     * exception, including a missing file or bad JSON, returns an empty array.
     */
    private JSONArray readJsonArrayAsset(Context context, String path) {
        try (InputStream input = context.getAssets().open(path);
             BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            return new JSONArray(text.toString());
        } catch (Exception ignore) {
            return new JSONArray();
        }
    }

    /**
     * A slice is dropped when its y field is at or below the bottom nav line. In state 1, slices
     * of type 6 or 8 through 18 are also dropped; states 2 and 3 keep every other slice.
     */
    private boolean shouldSkipSliceForNativeControl(int stateNumber, JSONObject slice) {
        int type = slice.optInt(StringDecoder.decodeString("").intern(), 0);
        if (slice.optDouble(StringDecoder.decodeString("").intern(), 0) >= BOTTOM_NAV_START_Y_DP) {
            return true;
        }
        if (stateNumber == STEP_SELECT_MEMBERS) {
            return type == 6 || (type >= 8 && type <= 18);
        }
        return false;
    }

    private void buildSelectMemberControls(Context context) {
        // The 64 by 96 top-left zone closes the fragment directly from this step.
        addHotZone(0, 0, 64, 96, v -> finishFragment());

        candidateRowsScroll = new ScrollView(context);
        candidateRowsScroll.setFillViewport(true);
        candidateRowsScroll.setVerticalScrollBarEnabled(false);
        candidateRowsScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        candidateRowsContainer = new FrameLayout(context);
        candidateRowsContainer.setClipChildren(false);
        candidateRowsContainer.setClipToPadding(false);
        // Initial container height is 546 units, equal to the scroll viewport;
        // updateCandidateRowsHeight grows it with the row count.
        candidateRowsScroll.addView(candidateRowsContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                AndroidUtilities.dp(scale(546f))));
        root.addView(candidateRowsScroll, frame(338.33334f, 546f, 18f, 156f));
        // Rows are drawn before the search field exists; renderCandidateRows does not read
        // searchInput, only searchQuery.
        renderCandidateRows(context);

        searchInput = createEditText(context, StringDecoder.decodeString("").intern(), 11f, 0xff858585, false);
        searchInput.setSingleLine(true);
        searchInput.setText(searchQuery);
        searchInput.setSelection(searchInput.length());
        // Added after setText, so restoring the saved query on rebuild does not fire an extra
        // render.
        searchInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                searchQuery = s == null ? "" : s.toString();
                // Each keystroke re-filters and redraws every row; a changed query also resets the
                // scroll to the top.
                renderCandidateRows(context);
            }
        });
        root.addView(searchInput, frame(260f, 29f, 44f, 87f));

        addText(context, root, StringDecoder.decodeString("").intern(),
                11f, 0xff000000, true, 32f, 128f, 120f, 22f, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Moves to the info step with the dropdown closed. Selected ids and the typed name stay in
        // fields and reappear on rebuild.
        addTopAction(context, StringDecoder.decodeString("").intern(), v -> {
            step = STEP_GROUP_INFO;
            dropdownOpen = false;
            rebuild(context);
        });
        addStatusHint(context, 705f);
    }

    private void buildGroupInfoControls(Context context) {
        // Back first closes an open dropdown; only a second tap returns to member selection.
        addHotZone(0, 0, 64, 96, v -> {
            if (dropdownOpen) {
                dropdownOpen = false;
            } else {
                step = STEP_SELECT_MEMBERS;
            }
            rebuild(context);
        });

        addTopAction(context,
                approvalRequired ? StringDecoder.decodeString("").intern()
                        : StringDecoder.decodeString("").intern(),
                v -> submit(context));
        renderAvatarPreview(context);
        addHotZone(36, 115, 52, 52, v -> openAvatarMenu(context));

        groupNameInput = createEditText(context, StringDecoder.decodeString("").intern(), 16f, 0xff4e4e4e, true);
        groupNameInput.setSingleLine(true);
        // Read-only while submitting or while waiting for the avatar upload, matching
        // updateTopActionState.
        groupNameInput.setEnabled(!submitting && !createAfterAvatarUpload);
        groupNameInput.setText(groupName);
        groupNameInput.setSelection(groupNameInput.length());
        // Added after setText for the same reason as the search watcher; submit later re-reads the
        // trimmed value.
        groupNameInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                groupName = s == null ? "" : s.toString();
            }
        });
        root.addView(groupNameInput, frame(170f, 32f, 102f, 124f));

        addText(context, root, StringDecoder.decodeString("").intern(),
                13f, 0xff000000, true, 38.7f, 216f, 130f, 24f, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addText(context, root, autoDeleteLabel(), 13f, 0xff4e4e4e, true, 242f, 216f, 60f, 24f,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // Toggles the dropdown. It is added before the option rows, so their later hot zones lie
        // above it where the areas overlap (y 254 to 272).
        addHotZone(18f, 160f, 338f, 112f, v -> {
            dropdownOpen = !dropdownOpen;
            rebuild(context);
        });

        if (dropdownOpen) {
            renderAutoDeleteDropdown(context);
        }
        addStatusHint(context, 705f);
    }

    /**
     * Stores the views in fields so updateTopActionState can update them later. The 105 by 96 hot
     * zone is added after the text and fully covers it (text 296–354 by 50–75), so taps reach the
     * zone, which runs the same listener.
     */
    private void addTopAction(Context context, String title, View.OnClickListener listener) {
        topAction = addText(context, root, title, 11f, 0xff000000, true,
                296f, 50f, 58f, 25f, Gravity.CENTER);
        topAction.setOnClickListener(listener);
        topActionHotZone = addHotZone(270f, 0f, 105f, 96f, listener);
        updateTopActionState();
    }

    /**
     * Transparent clickable view; being added later than the slices, it catches taps over that
     * part of the art.
     */
    private View addHotZone(float left, float top, float width, float height, View.OnClickListener listener) {
        View view = new View(root.getContext());
        view.setBackgroundColor(0x00000000);
        view.setClickable(true);
        view.setOnClickListener(listener);
        root.addView(view, frame(width, height, left, top));
        return view;
    }

    /**
     * Text size is in dp scaled by sf, and position goes through frame, so the text scales like
     * the slices.
     */
    private TextView addText(Context context, FrameLayout parent, String text, float size, int color,
                             boolean bold, float left, float top, float width, float height, int gravity) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(size));
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setIncludeFontPadding(false);
        view.setGravity(gravity);
        parent.addView(view, frame(width, height, left, top));
        return view;
    }

    /**
     * Transparent background and zero padding keep the field inside the slice area it overlays;
     * the returned view has no parent yet.
     */
    private EditText createEditText(Context context, String hint, float size, int hintColor, boolean bold) {
        EditText edit = new EditText(context);
        edit.setTextColor(0xff000000);
        edit.setHintTextColor(hintColor);
        edit.setHint(hint);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(size));
        edit.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        edit.setIncludeFontPadding(false);
        edit.setPadding(0, 0, 0, 0);
        edit.setBackgroundColor(0x00000000);
        edit.setInputType(InputType.TYPE_CLASS_TEXT);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        return edit;
    }

    /**
     * Nothing is added while the hint is empty; long hints are cut to one line with an ellipsis.
     */
    private void addStatusHint(Context context, float y) {
        if (TextUtils.isEmpty(latestRequestHint)) {
            return;
        }
        TextView hint = addText(context, root, latestRequestHint, 12f, 0xff4a90f5, false, 26f, y, 323f, 28f,
                Gravity.CENTER_VERTICAL | Gravity.LEFT);
        hint.setSingleLine(true);
        hint.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Row y is 256 + i * 22.8, giving 256, 278.8, 301.6, 324.4 and 347.2.
     */
    private void renderAutoDeleteDropdown(Context context) {
        for (int i = 0; i < AUTO_DELETE_OPTIONS.length; i++) {
            AutoDeleteOption option = AUTO_DELETE_OPTIONS[i];
            float y = 256f + i * 22.8f;
            addText(context, root, option.label, 13f, 0xff4e4e4e, true,
                    278f, y, 70f, 19f, Gravity.CENTER);
            // The zone starts 2 units above its label and is 23 tall, so neighbouring zones
            // overlap by 0.2. The later row wins there.
            addHotZone(256f, y - 2f, 83f, 23f, v -> {
                autoDeleteSeconds = option.seconds;
                dropdownOpen = false;
                rebuild(context);
            });
        }
    }

    /**
     * Without a local small location, only the uploading label may show. The preview occupies the
     * same 52 by 52 square as the avatar hot zone, and a radius of 26 units (half of 52) makes it
     * round.
     */
    private void renderAvatarPreview(Context context) {
        if (avatar == null) {
            if (avatarUploading) {
                addText(context, root, StringDecoder.decodeString("").intern(),
                        8f, 0xff0066ff, true, 42f, 168f, 40f, 16f, Gravity.CENTER);
            }
            return;
        }
        BackupImageView imageView = new BackupImageView(context);
        imageView.getImageReceiver().setCurrentAccount(currentAccount);
        imageView.setRoundRadius(AndroidUtilities.dp(scale(26f)));
        imageView.setImage(ImageLocation.getForLocal(avatar),
                StringDecoder.decodeString("").intern(),
                (Drawable) null,
                (Object) null);
        root.addView(imageView, frame(52f, 52f, 36f, 115f));
        if (avatarUploading) {
            addText(context, root, StringDecoder.decodeString("").intern(),
                    8f, 0xff0066ff, true, 42f, 168f, 40f, 16f, Gravity.CENTER);
        }
    }

    /**
     * Blocked while a submit is running or waiting. The first argument reflects whether any photo
     * exists, and the runnable clears every avatar field, including a deferred submit.
     */
    private void openAvatarMenu(Context context) {
        if (imageUpdater == null || submitting || createAfterAvatarUpload) {
            return;
        }
        imageUpdater.openMenu(avatar != null || inputPhoto != null, () -> {
            avatar = null;
            avatarBig = null;
            inputPhoto = null;
            pendingAvatarKey = "";
            avatarUploading = false;
            createAfterAvatarUpload = false;
            rebuild(context);
        }, null, 0);
    }

    /**
     * Called first with file null and smallSize set, when a thumbnail is ready, then with file set
     * once the upload ends. Work is posted to the UI thread and skipped if the fragment is
     * finished.
     */
    @Override
    public void didUploadPhoto(TLRPC.InputFile file, TLRPC.InputFile file2, double videoStartTimestamp, String videoPath,
                               TLRPC.PhotoSize bigSize, TLRPC.PhotoSize smallSize, boolean isVideo, TLRPC.VideoSize emojiSmall) {
        AndroidUtilities.runOnUIThread(() -> {
            if (isFinished) {
                return;
            }
            if (file != null) {
                if (smallSize != null) {
                    avatar = smallSize.location;
                    avatarBig = bigSize != null ? bigSize.location : null;
                }
                inputPhoto = file;
                // The key is derived from the uploaded file and saved with both locations, so
                // restorePendingAvatarFromRequest can bring the photo back for an approval that
                // completes later.
                pendingAvatarKey = GatGroupPendingAvatarStore.avatarKeyFor(inputPhoto);
                if (root != null && !TextUtils.isEmpty(pendingAvatarKey)) {
                    GatGroupPendingAvatarStore.save(root.getContext(), currentAccount, pendingAvatarKey,
                            inputPhoto, avatar, avatarBig);
                }
                avatarUploading = false;
                if (createAfterAvatarUpload && root != null) {
                    // Cleared before calling submit, because submit returns at once while the flag
                    // is set.
                    createAfterAvatarUpload = false;
                    updateTopActionState();
                    submit(root.getContext());
                } else if (root != null) {
                    rebuild(root.getContext());
                }
                return;
            }
            // Thumbnail-only callback: the preview shows while avatarUploading stays true until
            // the file arrives.
            if (smallSize != null) {
                avatar = smallSize.location;
                avatarBig = bigSize != null ? bigSize.location : null;
                avatarUploading = true;
                if (root != null) {
                    rebuild(root.getContext());
                }
            }
        });
    }

    @Override
    public void didStartUpload(boolean isVideo, boolean thumb) {
        // Marks the upload as running; rebuild then shows the uploading label under the preview.
        avatarUploading = true;
        if (root != null) {
            rebuild(root.getContext());
        }
    }

    @Override
    public void didUploadFailed() {
        avatarUploading = false;
        // Clearing the deferred flag re-enables the top action on the rebuild below, and no create
        // is sent.
        createAfterAvatarUpload = false;
        if (root != null) {
            Toast.makeText(root.getContext(), StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            rebuild(root.getContext());
        }
    }

    private void updateCandidateRowsHeight(int candidateCount) {
        if (candidateRowsContainer == null) {
            return;
        }
        // Height is the larger of 546 and count * 73.66667. For example, 5 rows give 368.3, so 546
        // is used; 10 rows give 736.67.
        float listBlockHeight = Math.max(546f,
                Math.max(1, candidateCount) * 73.66667f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) candidateRowsContainer.getLayoutParams();
        params.height = AndroidUtilities.dp(scale(listBlockHeight));
        candidateRowsContainer.setLayoutParams(params);
    }

    /**
     * Redraws all rows from scratch on each call. It is called on search, toggle, load response
     * and delayed avatar refreshes.
     */
    private void renderCandidateRows(Context context) {
        if (candidateRowsContainer == null) {
            return;
        }
        candidateRowsContainer.removeAllViews();
        ArrayList<CandidateUser> filtered = filteredCandidates();
        // The loading text appears only while nothing matches; rows already loaded are drawn even
        // during loading.
        if (loadingCandidates && filtered.isEmpty()) {
            addText(context, candidateRowsContainer, StringDecoder.decodeString("").intern(), 13f, 0xff777777,
                    false, 32f, 170f, 200f, 28f, Gravity.CENTER_VERTICAL | Gravity.LEFT);
            return;
        }
        if (filtered.isEmpty()) {
            // An empty query gets one text and a query with no match gets another. Both return
            // before the height update, so the old height stays.
            addText(context, candidateRowsContainer, TextUtils.isEmpty(searchQuery)
                            ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(),
                    13f, 0xff777777, false, 32f, 170f, 240f, 28f, Gravity.CENTER_VERTICAL | Gravity.LEFT);
            return;
        }
        updateCandidateRowsHeight(filtered.size());
        // a new search starts at the top; a pick or an avatar refresh keeps the place
        if (candidateRowsScroll != null && !TextUtils.equals(candidateRowsQuery, searchQuery)) {
            candidateRowsScroll.scrollTo(0, 0);
        }
        candidateRowsQuery = searchQuery;
        for (int i = 0; i < filtered.size(); i++) {
            addCandidateRowFromSlices(context, filtered.get(i), i);
        }
    }

    private ArrayList<CandidateUser> filteredCandidates() {
        // Matching uses a trimmed, lower-cased query as a substring of name, nickname, remark,
        // displayUid or the decimal id. For example, "12" matches id 51234.
        String query = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.US);
        ArrayList<CandidateUser> result = new ArrayList<>();
        for (CandidateUser user : allCandidates) {
            if (TextUtils.isEmpty(query)
                    || firstNonEmpty(user.name, "").toLowerCase(Locale.US).contains(query)
                    || firstNonEmpty(user.nickname, "").toLowerCase(Locale.US).contains(query)
                    || firstNonEmpty(user.remark, "").toLowerCase(Locale.US).contains(query)
                    || firstNonEmpty(user.displayUid, "").toLowerCase(Locale.US).contains(query)
                    || String.valueOf(user.userId).contains(query)) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * Rows sit 73.66667 units apart but are 70.33334 tall, leaving a 3.33-unit gap. The first row
     * uses a different background slice from the rest.
     */
    private void addCandidateRowFromSlices(Context context, CandidateUser user, int index) {
        boolean selected = selectedUserIds.contains(user.userId);
        float top = index * 73.66667f;
        String rowFilename = index == 0
                ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern();
        addSliceImage(context, candidateRowsContainer, rowFilename, 0f, top,
                338.33334f, 70.33334f);
        // The helper may return null, and then the row has no avatar view.
        View avatarView = GatUserAvatarHelper.createUserAvatar(context,
                currentAccount, user.userId,
                firstNonEmpty(user.nickname, user.name),
                AndroidUtilities.dp(scale(24f)), AndroidUtilities.dp(scale(18f)), true);
        if (avatarView != null) {
            candidateRowsContainer.addView(avatarView, frame(48f, 48f, 40f, top + 9f));
        }
        // Checkbox art is chosen by selection state, and a check-mark slice is laid over it only
        // when selected.
        addSliceImage(context, candidateRowsContainer,
                selected ? StringDecoder.decodeString("").intern()
                        : StringDecoder.decodeString("").intern(),
                10.33333f, top + 23f, 24.66667f, 25f);
        if (selected) {
            addSliceImage(context, candidateRowsContainer, StringDecoder.decodeString("").intern(),
                    15.66667f, top + 29.66667f, 13f, 11.66667f);
        }

        String displayName = firstNonEmpty(user.name, StringDecoder.decodeString("").intern());
        // A missing badge falls back to GatIdentityBadge.user(). A second membership badge appears
        // only when hasSeparateVip is true.
        GatIdentityBadge identityBadge = user.identityBadge == null ? GatIdentityBadge.user() : user.identityBadge;
        GatIdentityBadge membershipBadge = identityBadge.hasSeparateVip() ? identityBadge.membershipBadge("") : null;
        String identityText = firstNonEmpty(identityBadge.name, firstNonEmpty(user.tag, StringDecoder.decodeString("").intern()));
        float identityWidth = dynamicIdentityBadgeWidthDp(identityBadge.name);
        float vipWidth = membershipBadge == null ? 0f : dynamicIdentityBadgeWidthDp(membershipBadge.name);
        // The name width is capped so name, 4 gap, identity and optional 3 gap plus VIP fit in
        // 227.67. For example, with both badges at 58, the cap is 227.67 - 58 - 4 - 61 = 104.67.
        float nameWidth = Math.min(dynamicNameBadgeWidthDp(displayName),
                227.66667f - identityWidth - 4f
                        - (membershipBadge == null ? 0f : vipWidth + 3f));
        addSliceImage(context, candidateRowsContainer, StringDecoder.decodeString("").intern(),
                97.33333f, top + 12.33333f, nameWidth, 16.66667f);
        TextView nameText = addText(context, candidateRowsContainer, displayName, 10f, 0xff000000, true,
                97.33333f, top + 12.33333f, nameWidth, 16.66667f,
                Gravity.CENTER);
        nameText.setSingleLine(true);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        float identityX = 97.33333f + nameWidth + 4f;
        TextView identityView = addText(context, candidateRowsContainer, identityText,
                identityText.length() > 4 ? 5f : 5.8f, identityBadge.textColor, true, identityX,
                top + 12.33333f, identityWidth, 8.66667f,
                Gravity.CENTER);
        // A border color of 0 means roundRect adds no stroke.
        identityView.setBackground(roundRect(identityBadge.bgColor, 2.667f,
                identityBadge.hasBorderColor ? identityBadge.borderColor : 0));
        identityView.setSingleLine(true);
        identityView.setEllipsize(TextUtils.TruncateAt.END);
        if (membershipBadge != null) {
            TextView vipView = addText(context, candidateRowsContainer, membershipBadge.name, 5.8f,
                    membershipBadge.textColor, true,
                    identityX + identityWidth + 3f, top + 12.33333f,
                    vipWidth, 8.66667f, Gravity.CENTER);
            vipView.setBackground(roundRect(membershipBadge.bgColor, 2.667f, membershipBadge.borderColor));
            vipView.setSingleLine(true);
            vipView.setEllipsize(TextUtils.TruncateAt.END);
        }

        // Added last, so it lies above every part of the row and takes the tap. Its content
        // description prefixes a state word to the display name.
        View hit = new View(context);
        hit.setBackgroundColor(0x00000000);
        hit.setClickable(true);
        hit.setOnClickListener(v -> toggleCandidate(context, user));
        hit.setContentDescription((selected
                ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern()) + displayName);
        candidateRowsContainer.addView(hit, frame(338.33334f, 70.33334f, 0f, top));
    }

    /**
     * Looks up a drawable by name; a missing resource adds nothing and raises no error.
     */
    private void addSliceImage(Context context, FrameLayout parent, String filename,
                               float left, float top, float width, float height) {
        int resId = context.getResources().getIdentifier(filename, StringDecoder.decodeString("").intern(),
                context.getPackageName());
        if (resId == 0) {
            return;
        }
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setAdjustViewBounds(false);
        parent.addView(image, frame(width, height, left, top));
    }

    /**
     * The stroke is at least 1 px, so a scaled 1-unit border never rounds to zero on low-density
     * screens.
     */
    private GradientDrawable roundRect(int color, float radiusDp, int borderColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(AndroidUtilities.dp(scale(radiusDp)));
        if (borderColor != 0) {
            background.setStroke(Math.max(1, AndroidUtilities.dp(scale(1f))), borderColor);
        }
        return background;
    }

    /**
     * Padding is 3.333 on each side, clamped to 20.333–58 units, using the same font rule as the
     * badge text.
     */
    private float dynamicIdentityBadgeWidthDp(String text) {
        float fontSizeDp = text != null && text.length() > 4 ? 5f : 5.8f;
        return dynamicTextBadgeWidthDp(text, fontSizeDp, 3.33333f, 20.33333f, 58f);
    }

    /**
     * Padding is 5 on each side, clamped to 30–170 units, at the 10-unit name font.
     */
    private float dynamicNameBadgeWidthDp(String text) {
        return dynamicTextBadgeWidthDp(text, 10f, 5f, 30f, 170f);
    }

    /**
     * The text is measured in pixels at the scaled size, converted to dp, then divided by
     * scaleFactor back to design units, because frame scales the result again. For example, at
     * scale 1.2, a 24 dp measure gives 20 + 10 padding = 30. The 0.1 floor guards the division.
     */
    private float dynamicTextBadgeWidthDp(String text, float fontSizeDp, float horizontalPaddingDp,
                                          float minWidthDp, float maxWidthDp) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(AndroidUtilities.dp(sf(fontSizeDp)));
        paint.setTypeface(AndroidUtilities.bold());
        String value = firstNonEmpty(text, "");
        float baseTextWidthDp = paint.measureText(value) / AndroidUtilities.density;
        return Math.min(maxWidthDp,
                Math.max(minWidthDp, baseTextWidthDp / Math.max(0.1f, scaleFactor)
                        + horizontalPaddingDp * 2f));
    }

    /**
     * Sends two fields, an empty string and the number 50. The callback ends loading and clears
     * the old list whether or not the call succeeded.
     */
    private void loadFriendCandidates(Context context) {
        loadingCandidates = true;
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), "");
            body.put(StringDecoder.decodeString("").intern(),
                    50);
        } catch (Exception ignore) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(),
                body,
                (ok, message, data) -> {
                    loadingCandidates = false;
                    allCandidates.clear();
                    if (ok && data != null) {
                        applyFriendCandidates(data.optJSONArray(StringDecoder.decodeString("").intern()));
                    } else {
                        Toast.makeText(context, firstNonEmpty(GatUserMessage.forDisplay(message,
                                StringDecoder.decodeString("").intern()), StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
                    }
                    renderCandidateRows(context);
                });
    }

    /**
     * A null list leaves allCandidates empty.
     */
    private void applyFriendCandidates(JSONArray list) {
        if (list == null) {
            return;
        }
        HashSet<Long> seen = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            long uid = item.optLong(StringDecoder.decodeString("").intern(), 0L);
            // The id from the second key defaults to the first key's value. Entries with an id of
            // zero or less, or a duplicate id, are skipped.
            long userId = item.optLong(StringDecoder.decodeString("").intern(), uid);
            if (userId <= 0 || seen.contains(userId)) {
                continue;
            }
            seen.add(userId);
            CandidateUser user = new CandidateUser();
            user.userId = userId;
            String fallbackText = StringDecoder.decodeString("").intern();
            // The fallback chains give each text field the first non-empty value. The nickname
            // ends with a fixed text plus the id, and the remark ends with the nickname.
            user.nickname = firstNonEmpty(item.optString(StringDecoder.decodeString("").intern(), ""),
                    fallbackText + userId);
            user.remark = firstNonEmpty(item.optString(StringDecoder.decodeString("").intern(), ""),
                    item.optString(StringDecoder.decodeString("").intern(), ""), user.nickname);
            user.name = user.remark;
            user.displayUid = GatDisplayUid.value(item.optString(StringDecoder.decodeString("").intern(), ""),
                    item.optString(StringDecoder.decodeString("").intern(), ""));
            user.tag = firstNonEmpty(item.optString(StringDecoder.decodeString("").intern(), ""),
                    item.optString(StringDecoder.decodeString("").intern(), ""),
                    fallbackText);
            user.identityBadge = GatIdentityBadge.fromJson(item);
            allCandidates.add(user);
        }
        refreshCandidateAvatars();
    }

    /**
     * For every candidate already known to the avatar helper, a reload is requested. If any were
     * requested, rows are re-rendered after 1 and 3 seconds, but only while still on member
     * selection.
     */
    private void refreshCandidateAvatars() {
        int pendingCount = 0;
        for (CandidateUser user : allCandidates) {
            if (user == null || user.userId <= 0) {
                continue;
            }
            if (GatUserAvatarHelper.hasUser(currentAccount, user.userId)) {
                pendingCount++;
                GatUserAvatarHelper.reloadUserIfKnown(currentAccount, user.userId);
            }
        }
        if (pendingCount == 0) {
            return;
        }
        AndroidUtilities.runOnUIThread(() -> {
            if (fragmentView != null && step == STEP_SELECT_MEMBERS && root != null) {
                renderCandidateRows(root.getContext());
            }
        }, 1000);
        AndroidUtilities.runOnUIThread(() -> {
            if (fragmentView != null && step == STEP_SELECT_MEMBERS && root != null) {
                renderCandidateRows(root.getContext());
            }
        }, 3000);
    }

    /**
     * Toggles membership and redraws. The query is unchanged, so renderCandidateRows keeps the
     * scroll position.
     */
    private void toggleCandidate(Context context, CandidateUser user) {
        if (user == null || user.userId <= 0) {
            return;
        }
        if (selectedUserIds.contains(user.userId)) {
            selectedUserIds.remove(user.userId);
        } else {
            selectedUserIds.add(user.userId);
        }
        renderCandidateRows(context);
    }

    /**
     * The guards run in order: a running or deferred submit, an open approval request, an empty
     * name (which focuses the field), a name over 80 UTF-16 units, and a running upload, which
     * defers the submit to didUploadPhoto.
     */
    private void submit(Context context) {
        if (submitting || createAfterAvatarUpload || isFinished) {
            return;
        }
        if (approvalRequired && !TextUtils.isEmpty(pendingCreateTitle)) {
            Toast.makeText(context,
                    pendingCreateTitle
                            + StringDecoder.decodeString("").intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        groupName = valueOf(groupNameInput);
        if (TextUtils.isEmpty(groupName)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            if (groupNameInput != null) {
                groupNameInput.requestFocus();
            }
            return;
        }
        if (groupName.length() > 80) {
            Toast.makeText(context,
                    StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (imageUpdater != null && imageUpdater.isUploadingImage()) {
            createAfterAvatarUpload = true;
            updateTopActionState();
            Toast.makeText(context,
                    approvalRequired
                            ? StringDecoder.decodeString("").intern()
                            : StringDecoder.decodeString("").intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before the request so repeated taps return at the first guard. updateTopActionState
        // shows the busy label.
        submitting = true;
        updateTopActionState();
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), groupName);
            body.put(StringDecoder.decodeString("").intern(),
                    "");
            body.put(StringDecoder.decodeString("").intern(),
                    "");
            body.put(StringDecoder.decodeString("").intern(), avatarKeyForCreateRequest());
            body.put(StringDecoder.decodeString("").intern(), autoDeleteSeconds);
            // A fixed prefix chosen by mode plus the current time in milliseconds, so each submit
            // sends a different value.
            body.put(StringDecoder.decodeString("").intern(),
                    (approvalRequired
                            ? StringDecoder.decodeString("").intern()
                            : StringDecoder.decodeString("").intern())
                            + System.currentTimeMillis());
            JSONArray userIds = new JSONArray();
            // Ids go out in HashSet iteration order; an empty selection sends an empty array.
            for (Long userId : selectedUserIds) {
                userIds.put(userId.longValue());
            }
            body.put(StringDecoder.decodeString("").intern(), userIds);
        } catch (Exception ignore) {
        }

        // The mode picks which remote interface receives the same body.
        String interfaceName = approvalRequired
                ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern();
        protocolRepository.invokeBizRaw(interfaceName,
                body,
                (ok, message, data) -> {
                    if (isFinished) {
                        return;
                    }
                    if (approvalRequired) {
                        // In approval mode the button is re-enabled on every reply, and any
                        // returned status is applied before ok is checked.
                        submitting = false;
                        if (data != null) {
                            applyCreateRequestStatus(data);
                        }
                        if (!ok) {
                            Toast.makeText(context, firstNonEmpty(GatUserMessage.forDisplay(message,
                                    StringDecoder.decodeString("").intern()), StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
                            rebuild(context);
                            return;
                        }
                        // If the reply did not set a pending request itself, the typed name
                        // becomes the pending title and polling starts.
                        if (TextUtils.isEmpty(pendingCreateTitle)) {
                            pendingCreateTitle = groupName;
                            latestRequestHint = firstNonEmpty(groupName, StringDecoder.decodeString("").intern())
                                    + StringDecoder.decodeString("").intern();
                            scheduleCreateRequestPolling();
                        }
                        String fallbackMessage = StringDecoder.decodeString("").intern();
                        Toast.makeText(context, firstNonEmpty(GatUserMessage.forDisplay(message,
                                fallbackMessage),
                                fallbackMessage), Toast.LENGTH_SHORT).show();
                        dropdownOpen = false;
                        rebuild(context);
                        return;
                    }
                    if (!ok) {
                        // Direct-mode failure re-enables the button and keeps the form for another
                        // try.
                        submitting = false;
                        updateTopActionState();
                        Toast.makeText(context, firstNonEmpty(GatUserMessage.forDisplay(message,
                                StringDecoder.decodeString("").intern()), StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    long chatId = createdChatId(data);
                    String createdMessage = StringDecoder.decodeString("").intern();
                    // Without a positive chat id, the screen closes with the success text and no
                    // avatar step.
                    if (chatId <= 0) {
                        finishCreatedGroup(context,
                                createdMessage);
                        return;
                    }
                    latestRequestHint = firstNonEmpty(groupName, StringDecoder.decodeString("").intern())
                            + StringDecoder.decodeString("").intern();
                    pendingCreateTitle = "";
                    NotificationCenter.getInstance(currentAccount)
                            .postNotificationName(NotificationCenter.dialogsNeedReload);
                    dropdownOpen = false;
                    // With a photo, closing waits for the chat fetch, avatar change and sync;
                    // without one, the screen closes at once.
                    if (inputPhoto != null) {
                        pendingAvatarSyncChatId = chatId;
                        changeCreatedGroupAvatar(context, chatId);
                    } else {
                        finishCreatedGroup(context,
                                createdMessage);
                    }
                });
    }

    /**
     * Keeps the button disabled while closing, asks for up to 100 dialogs, posts a dialog reload
     * and shows the given text through GatUserMessage.
     */
    private void finishCreatedGroup(Context context, String title) {
        if (isFinished) {
            return;
        }
        submitting = true;
        updateTopActionState();
        getMessagesController().loadDialogs(0, 0, 100, true);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        Toast.makeText(context,
                GatUserMessage.forDisplay(title,
                        StringDecoder.decodeString("").intern()),
                Toast.LENGTH_SHORT).show();
        finishFragment();
    }

    /**
     * Whether the chat is a channel comes from the cached chat. An uncached chat tries
     * messages.getChats first and may retry as a channel.
     */
    private void changeCreatedGroupAvatar(Context context, long chatId) {
        if (chatId <= 0 || inputPhoto == null) {
            return;
        }
        loadCreatedGroupForAvatar(context, chatId, ChatObject.isChannel(getMessagesController().getChat(chatId)));
    }

    /**
     * Fetches the chat before changing its photo, so changeChatAvatar works on a cached, usable
     * peer. The request is bound to classGuid and fails on server errors.
     */
    private void loadCreatedGroupForAvatar(Context context, long chatId, boolean isChannel) {
        TLObject request;
        if (isChannel) {
            TLRPC.TL_channels_getChannels getChannels = new TLRPC.TL_channels_getChannels();
            TLRPC.TL_inputChannel input = new TLRPC.TL_inputChannel();
            input.channel_id = chatId;
            TLRPC.Chat existingChannel = getMessagesController().getChat(chatId);
            if (ChatObject.isChannel(existingChannel)) {
                input.access_hash = existingChannel.access_hash;
            }
            getChannels.id.add(input);
            request = getChannels;
        } else {
            TLRPC.TL_messages_getChats getChats = new TLRPC.TL_messages_getChats();
            getChats.id.add(chatId);
            request = getChats;
        }
        int requestId = getConnectionsManager().sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (isFinished || getParentActivity() == null) {
                return;
            }
            // A retry as a channel is chosen for a fixed error text, an empty chat list, or a
            // TL_chatEmpty entry for the id. The !isChannel check below allows it only once.
            boolean retryAsChannel = error != null
                    && (StringDecoder.decodeString("").intern().equals(error.text));
            if (error == null && response instanceof TLRPC.messages_Chats) {
                ArrayList<TLRPC.Chat> chats = ((TLRPC.messages_Chats) response).chats;
                retryAsChannel = chats.isEmpty();
                for (TLRPC.Chat chat : chats) {
                    if (chat.id == chatId) {
                        retryAsChannel = chat instanceof TLRPC.TL_chatEmpty;
                        if (isCreatedGroupPeerReady(chat)) {
                            getMessagesController().putChats(chats, false);
                            getMessagesStorage().putUsersAndChats(null, chats, true, true);
                            // On success, the photo id read from the cache is synced to the
                            // repository. On failure, the screen closes with a fixed text.
                            getMessagesController().changeChatAvatar(chatId, null, inputPhoto, null,
                                    null, 0, null, avatar, avatarBig, () -> {
                                        long photoId = createdGroupPhotoId(chatId);
                                        syncCreatedGroupAvatar(context, chatId, photoId);
                                    }, () -> finishCreatedGroup(context,
                                            StringDecoder.decodeString("").intern()));
                            return;
                        }
                    }
                }
            }
            if (!isChannel && retryAsChannel) {
                loadCreatedGroupForAvatar(context, chatId, true);
                return;
            }
            // Cleared when the chat cannot be used, so a later accepted status may try the avatar
            // again.
            pendingAvatarSyncChatId = 0;
            finishCreatedGroup(context,
                    StringDecoder.decodeString("").intern());
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
        getConnectionsManager().bindRequestToGuid(requestId, classGuid);
    }

    /**
     * Returns 0 when the chat or its photo is not cached; syncCreatedGroupAvatar then sends a
     * fallback file id.
     */
    private long createdGroupPhotoId(long chatId) {
        TLRPC.Chat chat = getMessagesController().getChat(chatId);
        if (chat == null || chat.photo == null) {
            return 0;
        }
        return chat.photo.photo_id;
    }

    /**
     * Min, left, kicked, empty and forbidden chats are rejected. A channel also needs a nonzero
     * access_hash; a basic group does not.
     */
    private boolean isCreatedGroupPeerReady(TLRPC.Chat chat) {
        if (chat == null || chat.min || chat.left || chat.kicked
                || chat instanceof TLRPC.TL_chatEmpty
                || chat instanceof TLRPC.TL_chatForbidden
                || chat instanceof TLRPC.TL_channelForbidden) {
            return false;
        }
        return !ChatObject.isChannel(chat) || chat.access_hash != 0;
    }

    /**
     * Sends the chat id, the name, two empty strings, the photo id and a file id. The file id is a
     * prefix plus the photo id when that is positive. The screen closes with one of two texts
     * whether or not the call succeeds.
     */
    private void syncCreatedGroupAvatar(Context context, long chatId, long photoId) {
        String avatarFileId = StringDecoder.decodeString("").intern();
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), chatId);
            body.put(StringDecoder.decodeString("").intern(), groupName);
            body.put(StringDecoder.decodeString("").intern(),
                    "");
            body.put(StringDecoder.decodeString("").intern(), "");
            body.put(StringDecoder.decodeString("").intern(), photoId);
            body.put(StringDecoder.decodeString("").intern(),
                    photoId > 0 ? avatarFileId + photoId : StringDecoder.decodeString("").intern());
        } catch (Exception ignore) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(),
                body,
                (ok, message, data) -> {
                    if (isFinished) {
                        return;
                    }
                    latestRequestHint = firstNonEmpty(groupName, StringDecoder.decodeString("").intern())
                            + StringDecoder.decodeString("").intern();
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_AVATAR);
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
                    dropdownOpen = false;
                    finishCreatedGroup(context,
                            ok ? StringDecoder.decodeString("").intern()
                                    : StringDecoder.decodeString("").intern());
                });
    }

    /**
     * The request comes from an object key, or else from the first entry of an array key. With no
     * request, the hint is set to a fixed text, the pending title is cleared and polling stops.
     */
    private void applyCreateRequestStatus(JSONObject data) {
        if (data == null) {
            return;
        }
        JSONObject request = data.optJSONObject(StringDecoder.decodeString("").intern());
        if (request == null) {
            JSONArray list = data.optJSONArray(StringDecoder.decodeString("").intern());
            if (list != null && list.length() > 0) {
                request = list.optJSONObject(0);
            }
        }
        if (request == null) {
            latestRequestHint = StringDecoder.decodeString("").intern();
            pendingCreateTitle = "";
            stopCreateRequestPolling();
            return;
        }
        String title = request.optString(StringDecoder.decodeString("").intern(), "");
        String status = request.optString(StringDecoder.decodeString("").intern(), "");
        String statusMsg = request.optString(StringDecoder.decodeString("").intern(), "");
        String rejectReason = request.optString(StringDecoder.decodeString("").intern(), "");
        long acceptedChatId = request.optLong(StringDecoder.decodeString("").intern(), 0L);
        String requestAvatarFileId = request.optString(StringDecoder.decodeString("").intern(), "");
        // The hint combines the title, a separator and the status text, each with a fallback; a
        // reject reason is appended when present.
        latestRequestHint = firstNonEmpty(title, StringDecoder.decodeString("").intern())
                + StringDecoder.decodeString("").intern()
                + firstNonEmpty(statusMsg, StringDecoder.decodeString("").intern());
        if (!TextUtils.isEmpty(rejectReason)) {
            latestRequestHint += StringDecoder.decodeString("").intern() + rejectReason
                    + StringDecoder.decodeString("").intern();
        }
        // Accepted with a positive chat id: polling ends, dialogs reload and the saved photo is
        // restored from the store when the key matches.
        if (StringDecoder.decodeString("").intern().equals(status) && acceptedChatId > 0) {
            latestRequestHint = firstNonEmpty(title, StringDecoder.decodeString("").intern())
                    + StringDecoder.decodeString("").intern();
            pendingCreateTitle = "";
            stopCreateRequestPolling();
            getMessagesController().loadDialogs(0, 0, 100, true);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
            restorePendingAvatarFromRequest(requestAvatarFileId);
            // onResume can fetch the same accepted request again, so the avatar change starts only
            // for a chat id it has not already been started for.
            if (inputPhoto != null && pendingAvatarSyncChatId != acceptedChatId) {
                pendingAvatarSyncChatId = acceptedChatId;
                Context context = root == null ? getParentActivity() : root.getContext();
                if (context != null) {
                    changeCreatedGroupAvatar(context, acceptedChatId);
                }
            }
        } else if (StringDecoder.decodeString("").intern().equals(status)
                || TextUtils.isEmpty(status)) {
            pendingCreateTitle = firstNonEmpty(title, groupName);
            pendingAvatarKey = firstNonEmpty(requestAvatarFileId, pendingAvatarKey);
            scheduleCreateRequestPolling();
        } else {
            pendingCreateTitle = "";
            stopCreateRequestPolling();
        }
    }

    /**
     * Cancelling before posting keeps at most one poll queued. Each pending reply schedules the
     * next one, 5000 ms later.
     */
    private void scheduleCreateRequestPolling() {
        if (createRequestPollRunnable == null) {
            createRequestPollRunnable = this::loadLatestCreateRequest;
        }
        AndroidUtilities.cancelRunOnUIThread(createRequestPollRunnable);
        AndroidUtilities.runOnUIThread(createRequestPollRunnable, 5000);
    }

    private void stopCreateRequestPolling() {
        if (createRequestPollRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(createRequestPollRunnable);
        }
    }

    /**
     * Asks for one latest request. A failed call applies nothing and schedules nothing, so polling
     * stops until onResume or the next submit.
     */
    private void loadLatestCreateRequest() {
        if (fragmentView == null) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), 1);
        } catch (Exception ignore) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(),
                body,
                (ok, message, data) -> {
                    if (ok) {
                        applyCreateRequestStatus(data);
                        if (root != null) {
                            rebuild(root.getContext());
                        }
                    }
                });
    }

    /**
     * Reads a fixed id key at the top level, then from one nested object; 0 when neither holds a
     * positive value.
     */
    private long createdChatId(JSONObject data) {
        if (data == null) {
            return 0;
        }
        String idKey = StringDecoder.decodeString("").intern();
        long value = data.optLong(idKey, 0L);
        if (value > 0) {
            return value;
        }
        JSONObject nested = data.optJSONObject(StringDecoder.decodeString("").intern());
        return nested != null ? nested.optLong(idKey, 0L) : 0;
    }

    /**
     * Returns a fixed fallback when no photo was uploaded. Otherwise the key is computed if
     * missing and the photo is saved under it before every create request.
     */
    private String avatarKeyForCreateRequest() {
        String fallbackKey = StringDecoder.decodeString("").intern();
        if (inputPhoto == null) {
            return fallbackKey;
        }
        if (TextUtils.isEmpty(pendingAvatarKey)) {
            pendingAvatarKey = GatGroupPendingAvatarStore.avatarKeyFor(inputPhoto);
        }
        if (root != null && !TextUtils.isEmpty(pendingAvatarKey)) {
            GatGroupPendingAvatarStore.save(root.getContext(), currentAccount, pendingAvatarKey,
                    inputPhoto, avatar, avatarBig);
        }
        return firstNonEmpty(pendingAvatarKey, fallbackKey);
    }

    /**
     * Runs only for a key the store recognises as pending. Only fields still null are filled, so a
     * photo picked in this session wins over the stored one.
     */
    private void restorePendingAvatarFromRequest(String avatarFileId) {
        Context context = root == null ? getParentActivity() : root.getContext();
        if (context == null || !GatGroupPendingAvatarStore.isPendingAvatarKey(avatarFileId)) {
            return;
        }
        GatGroupPendingAvatarStore.PendingAvatar pendingAvatar =
                GatGroupPendingAvatarStore.get(context, currentAccount, avatarFileId);
        if (pendingAvatar == null) {
            return;
        }
        pendingAvatarKey = avatarFileId;
        if (inputPhoto == null) {
            inputPhoto = pendingAvatar.inputFile;
        }
        if (avatar == null) {
            avatar = pendingAvatar.smallLocation;
        }
        if (avatarBig == null) {
            avatarBig = pendingAvatar.bigLocation;
        }
    }

    /**
     * The index is abs(userId % 5), always 0–4; for example, -7 % 5 = -2, giving index 2.
     */
    private int avatarColor(long userId) {
        int[] colors = new int[]{0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5};
        return colors[(int) Math.abs(userId % 5)];
    }

    /**
     * Orange when the upper-cased tag starts with a fixed prefix, grey otherwise and for null.
     */
    private int tagColor(String tag) {
        return tag != null && tag.toUpperCase(Locale.US).startsWith(
                StringDecoder.decodeString("").intern()) ? 0xFFFFA44D : 0xFF8B99A8;
    }

    /**
     * Returns a fixed text for a null or empty value, else the first char.
     */
    private String avatarText(String value) {
        if (TextUtils.isEmpty(value)) {
            return StringDecoder.decodeString("").intern();
        }
        return value.substring(0, 1);
    }

    /**
     * Returns the label whose seconds equal the current value, or a fallback text when none does.
     */
    private String autoDeleteLabel() {
        for (AutoDeleteOption option : AUTO_DELETE_OPTIONS) {
            if (option.seconds == autoDeleteSeconds) {
                return option.label;
            }
        }
        return StringDecoder.decodeString("").intern();
    }

    /**
     * The button is disabled during a submit or a deferred submit. The label priority is the
     * deferred-upload text, then the mode's busy text, then the step's normal text. The name field
     * follows the same enabled state.
     */
    private void updateTopActionState() {
        boolean disabled = submitting || createAfterAvatarUpload;
        if (topAction != null) {
            topAction.setEnabled(!disabled);
            topAction.setAlpha(disabled ? 0.5f : 1f);
            topAction.setText(createAfterAvatarUpload ? StringDecoder.decodeString("").intern() : (submitting ? (approvalRequired
                    ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern())
                    : step == STEP_SELECT_MEMBERS
                    ? StringDecoder.decodeString("").intern()
                    : (approvalRequired ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern())));
        }
        if (topActionHotZone != null) {
            topActionHotZone.setEnabled(!disabled);
        }
        if (groupNameInput != null) {
            groupNameInput.setEnabled(!disabled);
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, and the last argument is returned even when it
     * is itself empty or null.
     */
    private String firstNonEmpty(String first, String second) {
        return TextUtils.isEmpty(first) ? second : first;
    }

    private String firstNonEmpty(String first, String second, String third) {
        if (!TextUtils.isEmpty(first)) {
            return first;
        }
        if (!TextUtils.isEmpty(second)) {
            return second;
        }
        return third;
    }

    private String firstNonEmpty(String first, String second, String third, String fourth) {
        if (!TextUtils.isEmpty(first)) {
            return first;
        }
        if (!TextUtils.isEmpty(second)) {
            return second;
        }
        if (!TextUtils.isEmpty(third)) {
            return third;
        }
        return fourth;
    }

    /**
     * Null-safe and trimmed, so a name of only spaces counts as empty in submit.
     */
    private String valueOf(EditText editText) {
        return editText == null || editText.getText() == null ? "" : editText.getText().toString().trim();
    }
}
