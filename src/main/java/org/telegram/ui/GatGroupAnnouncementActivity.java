/*
 * Shows a group's announcements as a paged list, opens one in an overlay sheet when tapped, and
 * lets permitted users delete it after confirming. loadNotices builds a request from body(), sends
 * it through GatNativeChat.request, appends returned items to the shared notices list and keeps
 * the returned offset for the next page. renderState then refreshes the adapter, the empty-state
 * text and the footer. The loading, deleting and destroyed flags gate requests and late callbacks.
 * A qaState set through setPreviewForQa replaces network loading with locally built sample items,
 * and setGroupContext must supply a positive chat id before resume or only an error state is
 * shown.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupAnnouncementActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    private static final int BLUE = 0xFF2E8DCE;
    static final String QA_NOTICE = "";
    /**
     * Backing list shared by the adapter, the item click handler and the preview auto-open;
     * network items with blank content never enter it.
     */
    private final ArrayList<JSONObject> notices = new ArrayList<>();
    private FrameLayout root;
    private NoticeAdapter adapter;
    private TextView stateView;
    private FrameLayout detailOverlay;
    private TextView moreView;
    /**
     * An empty nextOffset means there is no further page; a non-empty loadError switches both the
     * state text and the footer text to their error forms.
     */
    private String groupId = "", nextOffset = "", loadError = "";
    /**
     * Non-null only through setPreviewForQa; while set, loading and deleting never touch the
     * network.
     */
    private String qaState;
    private long chatId;
    /**
     * Design units per dp, computed in createView; dp() and px() return 0 if called before then.
     */
    private float sourceToDp;
    private boolean canDelete, loading, deleting, destroyed;
    private Utilities.Callback<JSONObject> onNoticesChanged;

    /**
     * Base request object holding the group id and chat id; each caller adds its own action
     * fields. A failing put is swallowed, so the body may lack a field.
     */
    private JSONObject body() {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), groupId);
            body.put(StringDecoder.decodeString("").intern(), chatId);
        } catch (Exception ignored) {
        }
        return body;
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        // Layout values are given on a 1125-unit wide design canvas and scaled to the screen width in dp.
        sourceToDp = (float) AndroidUtilities.displaySize.x / AndroidUtilities.density / 1125f;
        root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);

        ListView list = new ListView(context);
        list.setDivider(null);
        list.setDividerHeight(0);
        // Footer that requests the next page (reset false); that request is a no-op once
        // nextOffset is empty.
        moreView = text(context, "", 48, BLUE, true);
        moreView.setGravity(Gravity.CENTER);
        // Example: at 1080 px width and density 3, sourceToDp is 360 / 1125 = 0.32, so 225 units
        // become 72 dp, about 216 px.
        moreView.setMinHeight(px(225));
        moreView.setOnClickListener(view -> loadNotices(false));
        // Added as non-selectable so taps on it reach only its own click listener, not the item
        // listener.
        list.addFooterView(moreView, null, false);
        list.setAdapter(adapter = new NoticeAdapter());
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The size check excludes the footer position, and a running delete blocks opening a
            // notice.
            if (!deleting && position < notices.size()) showNotice(notices.get(position));
        });
        // The 235-unit top margin leaves the header area for the title and back arrow, which are
        // placed absolutely.
        root.addView(list, LayoutHelper.createFrame(-1, -1f, Gravity.TOP, 0, dp(235), 0, 0));

        // Covers the same area as the list and is shown only while notices is empty; tapping it
        // retries a full reload.
        stateView = text(context, StringDecoder.decodeString("").intern(), 45, 0xFF747F7B, false);
        stateView.setGravity(Gravity.CENTER);
        stateView.setPadding(px(72), 0, px(72), 0);
        stateView.setOnClickListener(view -> loadNotices(true));
        root.addView(stateView, LayoutHelper.createFrame(-1, -1f, Gravity.TOP, 0, dp(235), 0, 0));

        TextView title = text(context, StringDecoder.decodeString("").intern(), 72, 0xFF0067AB, true);
        title.setGravity(Gravity.CENTER);
        place(root, title, 300, 91, 525, 112);

        ImageView back = skin(context, R.drawable.im_group_announcement_back);
        place(root, back, 79, 123, 42, 52);
        // Invisible 150-unit touch target wider than the 42x52 arrow. It first closes an open
        // overlay and finishes the fragment only when none was open.
        View backHit = new View(context);
        backHit.setContentDescription(StringDecoder.decodeString("").intern());
        backHit.setOnClickListener(view -> {
            if (!closeNotice()) finishFragment();
        });
        place(root, backHit, 24, 81, 150, 150);
        fragmentView = root;
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from the first page, discarding the list built so far.
        loadNotices(true);
    }

    private void loadNotices(boolean reset) {
        // Skips while destroyed or busy, before createView has made the adapter, or on a next-page
        // call with no offset, e.g. a footer tap after the last page returned an empty offset.
        if (destroyed || loading || deleting || adapter == null || (!reset && TextUtils.isEmpty(nextOffset))) return;
        // Preview mode ignores reset and always rebuilds its fixed sample list.
        if (qaState != null) {
            loadPreview();
            return;
        }
        if (reset) {
            notices.clear();
            nextOffset = "";
            canDelete = false;
        }
        // Cleared first so renderState shows loading text instead of a stale error.
        loadError = "";
        // A chat id of zero or below, the default when setGroupContext was never called, produces
        // an error without any request.
        if (chatId <= 0) {
            loadError = StringDecoder.decodeString("").intern();
            renderState();
            return;
        }
        // Set before renderState so the footer is disabled and the state text shows loading while
        // the request is in flight.
        loading = true;
        renderState();
        JSONObject body = body();
        try {
            body.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            // Page size is 20; a reset sends an empty offset to fetch the first page.
            body.put(StringDecoder.decodeString("").intern(), 20);
            body.put(StringDecoder.decodeString("").intern(), reset ? "" : nextOffset);
        } catch (Exception ignored) {
        }
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), body, (ok, message, response) -> {
            // After destroy the callback returns without clearing loading or touching views.
            if (destroyed) return;
            loading = false;
            // On failure the existing notices stay in place but canDelete is cleared; an empty
            // server message falls back to a default text.
            if (!ok || response == null) {
                canDelete = false;
                loadError = TextUtils.isEmpty(message) ? StringDecoder.decodeString("").intern() : message;
            } else {
                JSONObject group = response.optJSONObject(StringDecoder.decodeString("").intern()), permission = response.optJSONObject(StringDecoder.decodeString("").intern());
                String appRole = group == null ? "" : group.optString(StringDecoder.decodeString("").intern(), "");
                // Deletion requires a group object whose status field matches a fixed value, plus
                // one of two app roles, a group flag, or either of two permission flags.
                canDelete = group != null && StringDecoder.decodeString("").intern().equals(group.optString(StringDecoder.decodeString("").intern(), "")) && (StringDecoder.decodeString("").intern().equals(appRole) || StringDecoder.decodeString("").intern().equals(appRole) || group.optBoolean(StringDecoder.decodeString("").intern()) || permission != null && (permission.optBoolean(StringDecoder.decodeString("").intern()) || permission.optBoolean(StringDecoder.decodeString("").intern())));
                JSONArray values = response.optJSONArray(StringDecoder.decodeString("").intern());
                if (values != null) for (int i = 0; i < values.length(); i++) {
                    JSONObject value = values.optJSONObject(i);
                    // Blank items are dropped, so a page can add fewer than 20 rows.
                    if (value != null && !TextUtils.isEmpty(content(value))) notices.add(value);
                }
                // A missing offset becomes an empty string, which ends paging.
                nextOffset = response.optString(StringDecoder.decodeString("").intern(), "");
            }
            renderState();
        });
    }

    /**
     * Rebuilds the list from qaState alone: it sets the error text and canDelete, adds zero or two
     * sample notices, and for some states opens the first one automatically.
     */
    private void loadPreview() {
        notices.clear();
        nextOffset = "";
        loadError = StringDecoder.decodeString("").intern().equals(qaState) ? StringDecoder.decodeString("").intern() : "";
        canDelete = StringDecoder.decodeString("").intern().equals(qaState);
        String longText = StringDecoder.decodeString("").intern();
        // Two states add no items so the empty or error state shows; every other state adds two
        // samples with ids suffixed 0 and 1.
        if (!StringDecoder.decodeString("").intern().equals(qaState) && !StringDecoder.decodeString("").intern().equals(qaState)) for (int i = 0; i < 2; i++) {
            try {
                String content = StringDecoder.decodeString("").intern();
                if (longText.equals(qaState)) {
                    StringBuilder text = new StringBuilder();
                    // The long-text state repeats the sample as 20 numbered lines, which makes the
                    // overlay's height cap and scrolling take effect.
                    for (int line = 1; line <= 20; line++)
                        text.append(line).append(StringDecoder.decodeString("").intern()).append(content).append(StringDecoder.decodeString("").intern());
                    content = text.append(StringDecoder.decodeString("").intern()).toString();
                }
                notices.add(new JSONObject().put(StringDecoder.decodeString("").intern(), content).put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern() + i).put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()));
            } catch (Exception error) {
                // A JSON failure while building a sample is rethrown unchecked rather than
                // silently skipped.
                throw new IllegalStateException(error);
            }
        }
        renderState();
        if (StringDecoder.decodeString("").intern().equals(qaState) || longText.equals(qaState) || StringDecoder.decodeString("").intern().equals(qaState))
            root.post(() -> {
                if (!destroyed && detailOverlay == null) showNotice(notices.get(0));
            });
    }

    private void renderState() {
        adapter.notifyDataSetChanged();
        // The state view hides once any row exists, so an error after a later page shows only in
        // the footer.
        stateView.setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
        // Priority is loading text, then the formatted error with a suffix, then the empty-list
        // text.
        stateView.setText(loading ? StringDecoder.decodeString("").intern() : !TextUtils.isEmpty(loadError) ? GatUserMessage.forDisplay(loadError, StringDecoder.decodeString("").intern()) + StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        moreView.setText(loading ? StringDecoder.decodeString("").intern() : !TextUtils.isEmpty(loadError) ? StringDecoder.decodeString("").intern() : TextUtils.isEmpty(nextOffset) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        // The footer stays disabled while loading or deleting and when no next page exists.
        moreView.setEnabled(!loading && !deleting && !TextUtils.isEmpty(nextOffset));
    }

    private void showNotice(JSONObject notice) {
        if (root == null || destroyed) return;
        // Removes any previous overlay, so at most one is ever attached to root.
        closeNotice();
        Context context = root.getContext();
        detailOverlay = new FrameLayout(context);
        root.addView(detailOverlay, LayoutHelper.createFrame(-1, -1f));
        View shade = new View(context);
        shade.setBackgroundColor(0x66757E7A);
        shade.setOnClickListener(view -> closeNotice());
        // The shade starts below the header so the back target stays reachable; tapping the shade
        // closes the overlay.
        detailOverlay.addView(shade, LayoutHelper.createFrame(-1, -1f, Gravity.TOP, 0, dp(237), 0, 0));

        FrameLayout sheetFrame = new FrameLayout(context);
        detailOverlay.addView(sheetFrame, LayoutHelper.createFrame(-1, -1f, Gravity.TOP, 0, dp(237), 0, dp(24)));
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(px(40), px(12), px(40), px(30));
        // Clickable so taps inside the sheet are consumed instead of falling through to the shade
        // and closing it.
        panel.setClickable(true);
        GradientDrawable sheet = new GradientDrawable();
        sheet.setColor(Color.WHITE);
        sheet.setCornerRadius(px(24));
        panel.setBackground(sheet);
        // 1057 of the 1125 design units wide, centred in its frame.
        sheetFrame.addView(panel, LayoutHelper.createFrame(dp(1057), -2f, Gravity.CENTER));

        TextView title = text(context, StringDecoder.decodeString("").intern(), 60, BLUE, true);
        title.setGravity(Gravity.CENTER);
        panel.addView(title, new LinearLayout.LayoutParams(-1, px(120)));

        ScrollView scroll = new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Caps the scroll height at px(1260) and uses that cap when unbounded. Example: at
                // 0.32 and density 3 the cap is about 1210 px, and a parent offering 900 px limits
                // it to 900.
                int max = px(1260), height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? max : Math.min(max, MeasureSpec.getSize(heightMeasureSpec));
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        };
        scroll.setFillViewport(false);
        scroll.setClipToPadding(true);
        GradientDrawable field = new GradientDrawable();
        field.setColor(Color.WHITE);
        field.setCornerRadius(px(18));
        field.setStroke(Math.max(1, px(3)), 0xFFE2E2E2);
        scroll.setBackground(field);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(px(33), px(33), px(33), px(33));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        TextView body = text(context, content(notice), 45, Color.BLACK, false);
        body.setTextIsSelectable(true);
        body.setLineSpacing(px(9), 1f);
        content.addView(body, new LinearLayout.LayoutParams(-1, -2));

        // The delete action appears only when deletion is allowed and the notice carries a
        // non-empty id.
        if (canDelete && !TextUtils.isEmpty(notice.optString(StringDecoder.decodeString("").intern(), ""))) {
            TextView delete = text(context, StringDecoder.decodeString("").intern(), 44, BLUE, true);
            delete.setGravity(Gravity.CENTER);
            delete.setMinHeight(AndroidUtilities.dp(44));
            delete.setOnClickListener(view -> {
                // Ignores taps while an earlier delete is still running.
                if (deleting) return;
                AlertDialog.Builder confirm = new AlertDialog.Builder(getParentActivity());
                confirm.setTitle(StringDecoder.decodeString("").intern());
                confirm.setMessage(StringDecoder.decodeString("").intern());
                confirm.setNegativeButton(StringDecoder.decodeString("").intern(), null);
                confirm.setPositiveButton(StringDecoder.decodeString("").intern(), (dialog, button) -> {
                    // The overlay is closed first so the list is visible while it reloads after
                    // the delete.
                    closeNotice();
                    deleteNotice(notice.optString(StringDecoder.decodeString("").intern()));
                });
                showDialog(confirm.create());
            });
            content.addView(delete, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Returns whether an overlay was open, which lets the back target fall through to finishing
     * the fragment.
     */
    private boolean closeNotice() {
        if (detailOverlay == null) return false;
        root.removeView(detailOverlay);
        detailOverlay = null;
        return true;
    }

    private void deleteNotice(String noticeId) {
        if (destroyed || deleting || !canDelete) return;
        // In preview mode a toast is shown instead of sending a request.
        if (qaState != null) {
            Toast.makeText(getParentActivity(), StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before renderState so the footer and item taps stay blocked until the callback.
        deleting = true;
        renderState();
        JSONObject body = body();
        try {
            body.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            body.put(StringDecoder.decodeString("").intern(), noticeId);
        } catch (Exception ignored) {
        }
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), body, (ok, message, response) -> {
            if (destroyed) return;
            deleting = false;
            Toast.makeText(getParentActivity(), ok ? StringDecoder.decodeString("").intern() : TextUtils.isEmpty(message) ? StringDecoder.decodeString("").intern() : GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
            // The listener receives the raw response, and only on success.
            if (ok && response != null && onNoticesChanged != null) onNoticesChanged.run(response);
            // Reloads from the first page after success and failure alike.
            loadNotices(true);
        });
    }

    public GatGroupAnnouncementActivity setGroupContext(String groupDocumentId, long sdkChatId) {
        // A blank document id falls back to the chat id as text, e.g. null with 42 gives "42".
        groupId = TextUtils.isEmpty(groupDocumentId) ? String.valueOf(sdkChatId) : groupDocumentId;
        chatId = sdkChatId;
        return this;
    }

    public GatGroupAnnouncementActivity setOnNoticesChanged(Utilities.Callback<JSONObject> callback) {
        onNoticesChanged = callback;
        return this;
    }

    GatGroupAnnouncementActivity setPreviewForQa(String qaState) {
        // Preview mode is allowed only in debug builds; otherwise this throws before any state
        // changes.
        if (!BuildVars.DEBUG_VERSION) {
            throw new IllegalStateException(StringDecoder.decodeString("").intern());
        }
        this.qaState = qaState;
        return this;
    }

    @Override
    public boolean onBackPressed(boolean inputClosed) {
        // With an overlay open, back closes it only when input is already closed, and in both
        // cases skips the base back handling.
        if (detailOverlay != null) {
            if (inputClosed) closeNotice();
            return false;
        }
        return super.onBackPressed(inputClosed);
    }
    @Override
    public boolean canParentTabsSlide(MotionEvent event, boolean backward) { return false; }
    /**
     * Reads one field, falls back to another when it is missing, and trims the result, so
     * whitespace-only content counts as empty.
     */
    private static String content(JSONObject notice) { String content = notice.optString(StringDecoder.decodeString("").intern(), ""); return notice.optString(StringDecoder.decodeString("").intern(), content).trim(); }
    /**
     * Prefixes a non-blank time with a fixed label; a missing or blank time gives an empty string.
     */
    private static String publicationTime(JSONObject notice) { String time = notice.optString(StringDecoder.decodeString("").intern(), "").trim(); return !TextUtils.isEmpty(time) ? new StringBuilder(StringDecoder.decodeString("").intern()).append(time).toString() : ""; }
    /**
     * dp() converts design units to dp, and px() turns that into whole pixels.
     */
    private float dp(float logicalPx) { return logicalPx * sourceToDp; }
    private int px(float logicalPx) { return AndroidUtilities.dp(dp(logicalPx)); }

    private void place(FrameLayout layer, View view, float x, float y, float width, float height) {
        // Adds the view at an absolute top-left position with every value given in design units.
        layer.addView(view, LayoutHelper.createFrame(dp(width), dp(height), Gravity.TOP | Gravity.LEFT, dp(x), dp(y), 0, 0));
    }

    private ImageView skin(Context context, int resource) {
        ImageView image = new ImageView(context);
        image.setImageResource(resource);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        // Decorative images are stretched to their box and hidden from accessibility services.
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    private TextView text(Context context, String value, int size, int color, boolean emphasized) {
        TextView view = new TextView(context);
        style(view, value, size, color, emphasized);
        return view;
    }

    private void style(TextView view, String value, int size, int color, boolean emphasized) {
        view.setText(value);
        // Text sizes use the same scale, e.g. 48 units at 0.32 become about 15.4 dp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp(size));
        view.setIncludeFontPadding(false);
        view.setTextColor(color);
        if (emphasized) view.setTypeface(AndroidUtilities.bold());
    }

    @Override
    public void onFragmentDestroy() { destroyed = true; onNoticesChanged = null; super.onFragmentDestroy(); }

    private class NoticeAdapter extends BaseAdapter {
        @Override public int getCount() { return notices.size(); }
        @Override public Object getItem(int position) { return notices.get(position); }
        /**
         * Ids are positions, so they change as the list reloads.
         */
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are built once and recycled, and only the text of children 2 and 3 is rebound
            // on each call.
            FrameLayout row = (FrameLayout) convertView;
            if (row == null) {
                Context context = parent.getContext();
                row = new FrameLayout(context);
                row.setLayoutParams(new AbsListView.LayoutParams(-1, px(225)));
                // A -2 offset and 1130 width let the row background overhang the 1125-unit canvas
                // slightly on both sides.
                place(row, skin(context, R.drawable.im_group_announcement_row), -2, 0, 1130, 222);
                TextView avatar = text(context, StringDecoder.decodeString("").intern(), 30, Color.WHITE, true);
                avatar.setGravity(Gravity.CENTER);
                place(row, avatar, 33, 25, 89, 40);
                TextView name = text(context, "", 48, Color.BLACK, true);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setGravity(Gravity.CENTER_VERTICAL);
                place(row, name, 179, 67, 890, 86);
                TextView body = text(context, "", 38, Color.BLACK, true);
                body.setSingleLine(true);
                body.setEllipsize(TextUtils.TruncateAt.END);
                body.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                place(row, body, 148, 163, 950, 59);
            }
            // Children in order: background, badge, content line, publication time.
            JSONObject notice = notices.get(position);
            ((TextView) row.getChildAt(2)).setText(content(notice));
            ((TextView) row.getChildAt(3)).setText(publicationTime(notice));
            return row;
        }
    }
}
