/*
 * Shows the system messages fetched through GatProtocolRepository as a list, with a detail overlay
 * and an optional per-message delete. State such as the loaded messages, progress flags, delete
 * mode and the selected message lives in fields, and rebuild recreates the whole view tree from
 * those fields after every change. loadAllMessages resets that state and starts a chain of
 * loadMessagePage calls that follows the server cursor. A generation counter makes callbacks from
 * a superseded load, or from a destroyed fragment, return without effect. When a QA response has
 * been set, the same parsing and rendering run on it with no network request, and all sizes are
 * design units for a 375dp-wide screen scaled to the real width.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Full-screen fragment that draws its own header instead of using the standard action bar.
 */
public class GatSystemMessagesActivity extends BaseFragment {
    /**
     * Reference screen width in dp; scaleFactor is the real width divided by this value.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 50;
    private static final int MESSAGE_ROW_HEIGHT_DP = 61;
    /**
     * Number of messages requested per page.
     */
    private static final int PAGE_LIMIT = 50;
    /**
     * Upper bound on chained page requests, so a server that keeps returning fresh cursors still
     * ends the load after this many pages.
     */
    private static final int MAX_PAGE_COUNT = 100;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Messages in display order, appended page by page.
     */
    private final List<SystemMessageItem> messages = new ArrayList<>();
    /**
     * Positive ids already in messages, used to drop duplicates across pages; ids of zero or below
     * are never recorded here.
     */
    private final Set<Long> messageIds = new HashSet<>();

    private FrameLayout root;
    private LinearLayout list;
    private SystemMessageItem selectedMessage;
    private JSONObject qaMessages;
    /**
     * Multiplier applied by scale and scaleFloat; stays 1.0 until updateScaleFactor runs.
     */
    private float scaleFactor = 1.0f;
    /**
     * Incremented on every network load and on destroy; a page callback acts only if the
     * generation it captured still matches.
     */
    private int loadGeneration;
    private boolean deleteMode;
    private boolean loading;
    private boolean loadFailed;
    private boolean canDelete;
    /**
     * True while a delete request is pending, which blocks a second delete.
     */
    private boolean deleting;
    /**
     * When true, rebuild adds the detail overlay on top of the list.
     */
    private boolean detailVisible;

    @Override
    public View createView(Context context) {
        // Kept out of the container because buildHeader draws the top bar itself.
        actionBar.setAddToContainer(false);
        // Must run before rebuild, since every size and text size passes through scale.
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);
        rebuild(context);
        // Started after root exists, because loading rebuilds root straight away.
        loadAllMessages(context);
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        // Invalidates any pending page callback so it never touches views after destruction.
        loadGeneration++;
        super.onFragmentDestroy();
    }

    @Override
    public boolean onBackPressed(boolean byClick) {
        // With the detail open, back only closes the overlay, and only for a click; returning
        // false keeps the fragment open either way.
        if (detailVisible) {
            if (byClick && root != null) {
                detailVisible = false;
                selectedMessage = null;
                rebuild(root.getContext());
            }
            return false;
        }
        return super.onBackPressed(byClick);
    }

    // Non-null switches the screen to QA mode with pre-loaded messages instead of network requests.
    public GatSystemMessagesActivity setMessagesForQa(JSONObject messagesResponse) {
        qaMessages = messagesResponse;
        return this;
    }

    /**
     * Views are re-added in z order (header, list, then overlay), so the overlay draws above
     * everything; a new ScrollView is created each time, so the list returns to its top.
     */
    private void rebuild(Context context) {
        root.removeAllViews();
        buildHeader(context);
        buildMessageList(context);
        if (detailVisible) {
            buildDetailOverlay(context);
        }
    }

    private void buildHeader(Context context) {
        // Status bar height in dp, reused as the top offset of the bar and its controls.
        int statusHeight = statusBarHeightDp();
        View statusFill = new View(context);
        statusFill.setBackgroundColor(0xffffffff);
        root.addView(statusFill, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, statusHeight, Gravity.LEFT | Gravity.TOP));

        ImageView topBg = image(context, R.drawable.im_main_top_bg, ImageView.ScaleType.FIT_XY);
        root.addView(topBg, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, TOP_BAR_HEIGHT_DP, Gravity.LEFT | Gravity.TOP, 0, statusHeight, 0, 0));

        ImageView back = image(context, R.drawable.ic_gat_back_arrow, ImageView.ScaleType.CENTER);
        back.setContentDescription(StringDecoder._se_v1("").intern());
        back.setClickable(true);
        back.setOnClickListener((v) -> finishFragment());
        root.addView(back, LayoutHelper.createFrame(52, TOP_BAR_HEIGHT_DP, Gravity.LEFT | Gravity.TOP, 2, statusHeight, 0, 0));

        TextView title = text(context, StringDecoder._se_v1("").intern(), 27, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(AndroidUtilities.dp(1.5f), AndroidUtilities.dp(1f), AndroidUtilities.dp(2f), 0xff24548d);
        root.addView(title, LayoutHelper.createFrame(240, TOP_BAR_HEIGHT_DP, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, statusHeight, 0, 0));

        // The delete-mode toggle exists only when the latest response allowed deletion; tapping it
        // flips deleteMode and rebuilds so the rows gain or lose delete buttons.
        if (canDelete) {
            TextView more = text(context, deleteMode ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 15, 0xffffffff, true);
            more.setGravity(Gravity.CENTER);
            more.setOnClickListener((v) -> {
                deleteMode = !deleteMode;
                rebuild(context);
            });
            root.addView(more, LayoutHelper.createFrame(54, TOP_BAR_HEIGHT_DP, Gravity.TOP | Gravity.RIGHT, 0, statusHeight, 6, 0));
        }
    }

    private void buildMessageList(Context context) {
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        // The list starts below the status strip plus the 50dp bar.
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, 0, contentTopDp(), 0, 0));

        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(0xffffffff);
        scrollView.addView(list, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        // With nothing loaded, a single placeholder shows loading, failure or empty text; on
        // failure, tapping it restarts the whole load.
        if (messages.isEmpty()) {
            TextView empty = text(context, loading ? StringDecoder._se_v1("").intern()
                : loadFailed ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 15, 0xff666666, true);
            empty.setGravity(Gravity.CENTER);
            if (loadFailed) {
                empty.setClickable(true);
                empty.setOnClickListener((v) -> loadAllMessages(context));
            }
            list.addView(empty, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, AndroidUtilities.dp(scale(150))));
            return;
        }

        // Only the first row uses the background with a top edge, so stacked rows do not draw
        // doubled borders.
        for (int i = 0; i < messages.size(); i++) {
            list.addView(buildMessageRow(context, messages.get(i), i == 0), new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, AndroidUtilities.dp(scale(MESSAGE_ROW_HEIGHT_DP))));
        }
        // The footer shows progress while more pages are coming, or a retry after a failed page;
        // retry calls loadAllMessages, which clears the list and starts again from the first page.
        if (loading) {
            TextView loadingMore = text(context, StringDecoder._se_v1("").intern(), 12, 0xff777777, false);
            loadingMore.setGravity(Gravity.CENTER);
            list.addView(loadingMore, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, AndroidUtilities.dp(scale(42))));
        } else if (loadFailed) {
            TextView loadMore = text(context, StringDecoder._se_v1("").intern(), 12, 0xff777777, false);
            loadMore.setGravity(Gravity.CENTER);
            loadMore.setClickable(true);
            loadMore.setOnClickListener((v) -> loadAllMessages(context));
            list.addView(loadMore, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, AndroidUtilities.dp(scale(42))));
        }
    }

    private View buildMessageRow(Context context, SystemMessageItem item, boolean first) {
        FrameLayout row = new FrameLayout(context);
        // Tapping a row opens the detail overlay with the full message content.
        row.setClickable(true);
        row.setContentDescription(StringDecoder._se_v1("").intern());
        row.setOnClickListener((v) -> {
            // Stores the tapped item for buildDetailOverlay, which reads selectedMessage during
            // the rebuild.
            selectedMessage = item;
            detailVisible = true;
            rebuild(context);
        });
        row.addView(image(context, first ? R.drawable.im_chat_system_row_bg : R.drawable.im_chat_system_row_bg_no_top, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        row.addView(image(context, R.drawable.im_chat_system_bell, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(scale(42), scale(42), Gravity.LEFT | Gravity.TOP, scale(13), scale(7), 0, 0));

        TextView newTag = text(context, StringDecoder._se_v1("").intern(), 9, 0xffffffff, true);
        newTag.setGravity(Gravity.CENTER);
        newTag.setBackground(roundRect(0xffcf0000, 2, 0));
        row.addView(newTag, LayoutHelper.createFrame(scale(21), scale(13), Gravity.LEFT | Gravity.TOP, scale(52), scale(5), 0, 0));

        int contentLeft = 67;
        // In delete mode the content area shrinks by 55 design units (296 to 241) to leave room
        // for the delete button; the title narrows by the same amount (285 to 230).
        int contentWidth = canDelete && deleteMode ? 241 : 296;
        row.addView(image(context, R.drawable.im_chat_list_s1_037, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(scale(contentWidth), scale(24), Gravity.LEFT | Gravity.TOP, scale(contentLeft), scale(17), 0, 0));
        TextView title = text(context, preview(item.content), 13, 0xff000000, false);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(title, LayoutHelper.createFrame(scale(canDelete && deleteMode ? 230 : 285), scale(24), Gravity.LEFT | Gravity.TOP, scale(contentLeft + 5), scale(17), 0, 0));

        // Prefix text plus the formatted time, right-aligned below the title.
        TextView publishTime = text(context, StringDecoder._se_v1("").intern() + item.displayTime(), 10, 0xff000000, false);
        publishTime.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        publishTime.setSingleLine(true);
        row.addView(publishTime, LayoutHelper.createFrame(scale(220), scale(15), Gravity.RIGHT | Gravity.TOP, 0, scale(42), scale(12), 0));

        // Delete is offered only for items with a positive id, because the delete payload sends
        // that id.
        if (canDelete && deleteMode && item.messageId > 0) {
            TextView delete = text(context, StringDecoder._se_v1("").intern(), 12, 0xffff0000, true);
            delete.setGravity(Gravity.CENTER);
            delete.setBackground(roundRect(0xffffffff, 4, 0xffb6b6b6));
            delete.setOnClickListener((v) -> confirmDelete(context, item));
            row.addView(delete, LayoutHelper.createFrame(scale(44), scale(24), Gravity.RIGHT | Gravity.TOP, 0, scale(17), scale(12), 0));
        }
        return row;
    }

    private void closeDetail(Context context) {
        detailVisible = false;
        selectedMessage = null;
        rebuild(context);
    }

    /**
     * The scrim covers the list and closes the detail when tapped; the dialog is clickable, so
     * taps inside it are consumed and do not reach the scrim beneath.
     */
    private void buildDetailOverlay(Context context) {
        View scrim = new View(context);
        scrim.setBackgroundColor(0x66ffffff);
        scrim.setClickable(true);
        scrim.setOnClickListener((v) -> closeDetail(context));
        root.addView(scrim, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        LinearLayout dialog = new LinearLayout(context);
        dialog.setOrientation(LinearLayout.VERTICAL);
        dialog.setPadding(AndroidUtilities.dp(scale(9)), 0, AndroidUtilities.dp(scale(9)), AndroidUtilities.dp(scale(10)));
        dialog.setBackground(roundRect(0xff54a0ed, 8, 0));
        dialog.setClickable(true);
        root.addView(dialog, LayoutHelper.createFrame(scale(276), LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

        TextView heading = text(context, StringDecoder._se_v1("").intern(), 20, 0xffffffff, true);
        heading.setGravity(Gravity.CENTER);
        dialog.addView(heading, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, AndroidUtilities.dp(scale(50))));

        // Grows with the message text up to resolveDetailMaxHeightDp and scrolls past that.
        MaxHeightScrollView contentScroll = new MaxHeightScrollView(context);
        contentScroll.setFillViewport(false);
        contentScroll.setClipToPadding(false);
        contentScroll.setBackground(roundRect(0xffffffff, 6, 0xffe2e2e2));
        contentScroll.setElevation(AndroidUtilities.dp(scale(3)));
        contentScroll.setMaxHeight(resolveDetailMaxHeightDp());

        // Falls back to fixed text if no message is selected.
        TextView body = text(context, selectedMessage == null ? StringDecoder._se_v1("").intern() : selectedMessage.content, 15, 0xff000000, false);
        body.setGravity(Gravity.LEFT | Gravity.TOP);
        body.setTextIsSelectable(true);
        body.setLineSpacing(AndroidUtilities.dp(scale(3)), 1.0f);
        body.setMinHeight(AndroidUtilities.dp(scale(68)));
        int pad = AndroidUtilities.dp(scale(11));
        body.setPadding(pad, pad, pad, pad);
        contentScroll.addView(body, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        dialog.addView(contentScroll, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    private void confirmDelete(Context context, SystemMessageItem item) {
        // Ignored when deletion is not allowed or another delete is still pending.
        if (!canDelete || deleting) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringDecoder._se_v1("").intern());
        builder.setMessage(StringDecoder._se_v1("").intern());
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> {
            // QA mode: no network request and no real deletion; it shows only a toast.
            if (qaMessages != null) {
                // QA mode: no network request and no real deletion, only a toast
                Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                return;
            }
            // Checked again here because a second confirmation dialog may have been opened before
            // the first request started.
            if (deleting) return;
            deleting = true;
            JSONObject payload = new JSONObject();
            try {
                payload.put("", item.messageId);
            } catch (Exception ignored) {
            }
            protocolRepository.invokeBizRaw("", payload, (ok, error, bodyResp) -> {
                // Cleared before the liveness check so the flag is reset even if the screen is
                // gone.
                deleting = false;
                if (root == null || isFinished) return;
                if (ok) {
                    // On success the whole list is reloaded from the first page instead of
                    // removing the row locally.
                    loadAllMessages(context);
                } else {
                    Toast.makeText(context, TextUtils.isEmpty(error) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                }
            });
        });
        showDialog(builder.create());
    }

    private void loadAllMessages(Context context) {
        // QA branch: replaces the list from the preset response in one step and leaves loading,
        // loadFailed and loadGeneration untouched.
        if (qaMessages != null) {
            messages.clear();
            messageIds.clear();
            canDelete = qaMessages.optBoolean(StringDecoder._se_v1("").intern());
            appendMessages(qaMessages.optJSONArray(StringDecoder._se_v1("").intern()));
            rebuild(context);
            return;
        }
        // Starting a new generation makes callbacks from any earlier chain stale.
        int generation = ++loadGeneration;
        messages.clear();
        messageIds.clear();
        loading = true;
        loadFailed = false;
        // Any open detail is closed, because its item may not survive the reload.
        detailVisible = false;
        selectedMessage = null;
        rebuild(context);
        // An empty cursor asks for the first page; page counts from 0.
        loadMessagePage(context, "", 0, generation);
    }

    private void loadMessagePage(Context context, String cursor, int page, int generation) {
        protocolRepository.getSystemMessages(cursor, PAGE_LIMIT, (ok, error, response) -> {
            // Drops results from a superseded load or a destroyed fragment.
            if (generation != loadGeneration || root == null) return;
            // A failed page keeps the messages already appended and switches the footer to retry.
            if (!ok || response == null) {
                loading = false;
                loadFailed = true;
                rebuild(context);
                Toast.makeText(context, TextUtils.isEmpty(error) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            // Read again from every page, so the last page decides; losing permission also leaves
            // delete mode so rows revert to full width.
            canDelete = response.optBoolean(StringDecoder._se_v1("").intern(), false);
            if (!canDelete) {
                deleteMode = false;
            }
            appendMessages(response.optJSONArray(StringDecoder._se_v1("").intern()));
            String nextCursor = response.optString(StringDecoder._se_v1("").intern(), "");
            // Continues only for a non-empty cursor that differs from the one just used, which
            // stops a server repeating its cursor. After page index 99, 99 + 1 < 100 fails, so at
            // most 100 requests are made.
            if (!TextUtils.isEmpty(nextCursor) && !TextUtils.equals(nextCursor, cursor) && page + 1 < MAX_PAGE_COUNT) {
                // Rebuilding after each page shows rows as they arrive while the loading footer
                // remains.
                rebuild(context);
                loadMessagePage(context, nextCursor, page + 1, generation);
                return;
            }
            loading = false;
            loadFailed = false;
            rebuild(context);
            // All pages loaded: mark the system messages as read.
            protocolRepository.markSystemMessagesRead((markOk, markError, markResponse) -> {
            });
        });
    }

    /**
     * Skips non-object entries, repeated positive ids, and entries whose content and title are
     * both empty; content falls back to the title.
     */
    private void appendMessages(JSONArray systemMessages) {
        if (systemMessages == null) return;
        for (int i = 0; i < systemMessages.length(); i++) {
            JSONObject item = systemMessages.optJSONObject(i);
            if (item == null) continue;
            long id = item.optLong(StringDecoder._se_v1("").intern(), 0);
            // The id is recorded before the content check, so an entry skipped for empty content
            // still blocks later entries with the same id.
            if (id > 0 && !messageIds.add(id)) continue;
            String title = item.optString(StringDecoder._se_v1("").intern(), "");
            String content = firstNonEmpty(item.optString(StringDecoder._se_v1("").intern(), ""), title);
            if (TextUtils.isEmpty(content)) continue;
            messages.add(new SystemMessageItem(id, title, content, item.optString(StringDecoder._se_v1("").intern(), ""), item.optLong(StringDecoder._se_v1("").intern(), 0)));
        }
    }

    private String preview(String text) {
        // Line breaks become spaces so the single-line row title shows flattened text, not just
        // the first line.
        return text == null ? "" : text.replace('\n', ' ').replace('\r', ' ');
    }

    private String firstNonEmpty(String first, String second) {
        return !TextUtils.isEmpty(first) ? first : second == null ? "" : second;
    }

    private int contentTopDp() {
        return statusBarHeightDp() + TOP_BAR_HEIGHT_DP;
    }

    private void updateScaleFactor() {
        // Example: 1080px at density 3 gives 360dp and a factor of 0.96; a width of zero or below
        // falls back to a factor of 1.
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        scaleFactor = (widthDp <= 0 ? DESIGN_WIDTH_DP : widthDp) / DESIGN_WIDTH_DP;
    }

    private int scale(int designPx) {
        // Negative values pass through unchanged; non-negative values are scaled and rounded, e.g.
        // 61 at 0.96 becomes 59.
        return designPx >= 0 ? Math.round(designPx * scaleFactor) : designPx;
    }

    private float scaleFloat(float designSp) {
        return designSp * scaleFactor;
    }

    private int resolveDetailMaxHeightDp() {
        float screenHeightDp = AndroidUtilities.displaySize.y / AndroidUtilities.density;
        if (screenHeightDp <= 0) screenHeightDp = 760; // defensive fallback for malformed display metrics
        // Screen height minus 180dp, clamped to 220..420, then scaled. Example: 760dp gives 580,
        // capped to 420; 350dp gives 170, raised to 220.
        return scale(Math.round(Math.min(420, Math.max(220, screenHeightDp - 180))));
    }

    /**
     * ScrollView whose height wraps its content up to a cap, then scrolls.
     */
    private static class MaxHeightScrollView extends ScrollView {
        private int maxHeightPx;

        MaxHeightScrollView(Context context) {
            super(context);
        }

        void setMaxHeight(int maxHeightDp) {
            // Stored in pixels; a value of zero or below leaves measuring unbounded.
            maxHeightPx = AndroidUtilities.dp(maxHeightDp);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int boundedHeightSpec = heightMeasureSpec;
            if (maxHeightPx > 0) {
                // Replaces the parent's height spec entirely with AT_MOST the cap, so the view
                // shrinks to short content but never exceeds the cap.
                boundedHeightSpec = MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, boundedHeightSpec);
        }
    }

    private int statusBarHeightDp() {
        // Uses 38dp when the platform has not yet reported status bar or density metrics, and
        // never less than 24dp otherwise.
        if (AndroidUtilities.statusBarHeight <= 0 || AndroidUtilities.density <= 0) {
            return 38;
        }
        return Math.max(24, Math.round(AndroidUtilities.statusBarHeight / AndroidUtilities.density));
    }

    private ImageView image(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView view = new ImageView(context);
        view.setImageResource(resId);
        view.setScaleType(scaleType);
        return view;
    }

    private TextView text(Context context, String content, float textSizeDp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(content);
        // Sizes use dip units, scaled by width, so they follow the screen width rather than the
        // user's font-size setting.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(textSizeDp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        return view;
    }

    private GradientDrawable roundRect(int fillColor, float radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(AndroidUtilities.dp(scaleFloat(radiusDp)));
        // A stroke color of 0 means no border; the border is at least 1px even when scaling rounds
        // it to zero.
        if (strokeColor != 0) {
            drawable.setStroke(Math.max(1, AndroidUtilities.dp(scaleFloat(1))), strokeColor);
        }
        return drawable;
    }

    /**
     * Immutable parsed message; title is kept alongside content, which already falls back to it.
     */
    private static class SystemMessageItem {
        final long messageId;
        final String title;
        final String content;
        final String time;
        final long publishedAt;

        SystemMessageItem(long messageId, String title, String content, String time, long publishedAt) {
            this.messageId = messageId;
            this.title = title;
            this.content = content;
            this.time = time;
            this.publishedAt = publishedAt;
        }

        String displayTime() {
            if (publishedAt > 0) {
                // publishedAt is taken as seconds and multiplied by 1000 for Date; a value of zero
                // or below means it was not provided.
                return new SimpleDateFormat(StringDecoder._se_v1("").intern(), Locale.CHINA).format(new Date(publishedAt * 1000));
            }
            // Otherwise the server's own time string is used, or a fixed fallback when that is
            // empty.
            return TextUtils.isEmpty(time) ? StringDecoder._se_v1("").intern() : time;
        }
    }
}
