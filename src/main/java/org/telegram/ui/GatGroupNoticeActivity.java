/*
 * Shows a group's notice board as a full-screen fragment that tears down and rebuilds its whole
 * view tree through rebuild whenever state changes, rather than updating views in place. State is
 * kept in flags (manage mode, open dialogs, loading, submitting), the notices list and the set of
 * selected notice ids; click handlers change these fields and then call rebuild. Notice data comes
 * either from a preset JSON object or from a GatProtocolRepository request, and applyNoticeData
 * turns both into NoticeItem objects and decides whether management controls appear. Publishing
 * sends a request and can then post the content to the chat, while deletion walks the selected ids
 * one request at a time. Every size is given in dp for a 375 dp wide design and scaled to the real
 * screen width.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Acts as a tab page; canParentTabsSlide returns false, so the parent tabs never take slide
 * gestures that start on this screen.
 */
public class GatGroupNoticeActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    /**
     * Reference width of the layout; scaleFactor is the real screen width in dp divided by this,
     * and every design measurement is multiplied by it.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 58;
    private static final int STATUS_OFFSET_DP = 50;
    /**
     * Vertical distance between card tops; with 108 dp cards this leaves a 12 dp gap between rows.
     */
    private static final int NOTICE_ROW_STEP_DP = 120;
    private static final int NOTICE_CARD_HEIGHT_DP = 108;
    /**
     * Upper bound on trimmed notice length, checked in the editor's send handler before any
     * request is made.
     */
    private static final int NOTICE_MAX_LENGTH = 1000;
    private static final String DEFAULT_NOTICE_ID = "";

    /**
     * Carries all three requests: loading the list, deleting one notice and submitting a notice.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Replaced as a whole by applyNoticeData, and only when a response contains a notice array;
     * otherwise the previous list stays.
     */
    private final List<NoticeItem> notices = new ArrayList<>();
    /**
     * Holds notice ids, not positions, so a selection survives a rebuild; applyNoticeData prunes
     * it to the ids that are still listed.
     */
    private final HashSet<String> selectedNoticeIds = new HashSet<>();

    private FrameLayout root;
    /**
     * When non-null, loading uses this object instead of the network, and both submitNotice and
     * deleteNoticeAtIndex refuse with a toast.
     */
    private JSONObject qaNotices;
    /**
     * Set by updateScaleFactor in createView before any view is built, because every size helper
     * reads it.
     */
    private float scaleFactor = 1.0f;
    private boolean canManageNotices;
    private boolean manageMode;
    private boolean detailDialogVisible;
    private boolean editorDialogVisible;
    /**
     * Hides the publish button and the editor while still allowing manage mode and deletion.
     */
    private boolean deleteOnlyNotices;
    /**
     * Together with noticesLoaded this keeps a second load from starting while one is running or
     * after one has succeeded, and picks the text shown for an empty list.
     */
    private boolean noticesLoading;
    private boolean noticesLoaded;
    /**
     * Set before a publish or delete request and cleared in its callback, so only one request
     * chain runs at a time.
     */
    private boolean noticeSubmitting;
    /**
     * Replaced by setGroupContext; currentGroupId falls back to chatId when this ends up empty.
     */
    private String groupId = StringDecoder.decodeString("").intern();
    private static final String DEFAULT_GROUP_ID = "";
    private String groupTitle = StringDecoder.decodeString("").intern();
    /**
     * Seeds the editor text on each rebuild; it is written only when send passes validation and is
     * cleared on cancel, on a tap outside the dialog and after a successful submit.
     */
    private String noticeDraft = "";
    /**
     * Positive for a real chat; it is negated when looking up the input peer, and values of zero
     * or below skip the chat message and are left out of request payloads.
     */
    private long chatId;
    /**
     * Notice shown by the detail dialog and targeted by the id-based submit action; it is reset to
     * the first notice after each parse.
     */
    private NoticeItem selectedNotice;

    @Override
    public View createView(Context context) {
        // The top bar is drawn by buildTopBar, so the standard action bar is not added to the
        // container.
        actionBar.setAddToContainer(false);
        // Must run before rebuild, since every layout size passes through scaleFactor.
        updateScaleFactor();
        root = new FrameLayout(context);
        // The first build happens before loading starts, so the loading text for an empty list is
        // already on screen while the request runs.
        rebuild(context);
        // With preset data this rebuilds again at once; otherwise the rebuild happens in the
        // request callback.
        loadNoticeList(context);
        // Set after the first load call; the network callback checks it before rebuilding, while
        // the preset path rebuilds without that check.
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean backward) {
        return false;
    }

    @Override
    public String toString() {
        return StringDecoder.decodeString("").intern();
    }

    /**
     * Compares mode against two fixed values to preset manage mode and the detail dialog; it only
     * affects the first screen if called before createView.
     */
    public GatGroupNoticeActivity setInitialModeForQa(String mode) {
        manageMode = StringDecoder.decodeString("").intern().equals(mode);
        detailDialogVisible = StringDecoder.decodeString("").intern().equals(mode);
        return this;
    }

    public GatGroupNoticeActivity setNoticesForQa(JSONObject notices) {
        qaNotices = notices;
        return this;
    }

    /**
     * Revoking permission also leaves manage mode, closes the editor, clears the draft and drops
     * the selection, so no management UI survives the next rebuild; granting changes nothing else.
     */
    public GatGroupNoticeActivity setCanManageNotices(boolean canManage) {
        canManageNotices = canManage;
        if (!canManage) {
            manageMode = false;
            editorDialogVisible = false;
            noticeDraft = "";
            selectedNoticeIds.clear();
        }
        return this;
    }

    public GatGroupNoticeActivity setDeleteOnlyNotices(boolean deleteOnly) {
        deleteOnlyNotices = deleteOnly;
        return this;
    }

    /**
     * An explicit group id wins, otherwise a positive chat id is used as the id, otherwise the
     * previous id stays; for example ("", 123, null) sets groupId to "123" and keeps the title.
     * chatId is stored even when zero or negative.
     */
    public GatGroupNoticeActivity setGroupContext(String targetGroupId, long targetChatId, String targetGroupTitle) {
        if (!TextUtils.isEmpty(targetGroupId)) {
            groupId = targetGroupId;
        } else if (targetChatId > 0) {
            groupId = String.valueOf(targetChatId);
        }
        chatId = targetChatId;
        if (!TextUtils.isEmpty(targetGroupTitle)) {
            groupTitle = targetGroupTitle;
        }
        return this;
    }

    private void updateScaleFactor() {
        // For a 411 dp wide screen this gives 411 / 375, about 1.096, so a 343 dp card becomes
        // about 376 dp.
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // A width that is not yet known (zero or below) falls back to the design width, giving a
        // factor of exactly 1.
        if (widthDp <= 0f) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / DESIGN_WIDTH_DP;
    }

    /**
     * Children are added in z-order: top bar, then list, then the detail overlay, then the editor
     * overlay, so a later dialog always covers the earlier views.
     */
    private void rebuild(Context context) {
        root.removeAllViews();
        root.setBackgroundColor(0xffededed);
        buildTopBar(context);
        buildNoticeList(context);
        if (detailDialogVisible) {
            buildDetailDialog(context);
        }
        // The editor appears only when management is allowed and not delete-only, even if
        // editorDialogVisible is set.
        if (canManageNotices && !deleteOnlyNotices && editorDialogVisible) {
            buildEditorDialog(context);
        }
    }

    private void buildTopBar(Context context) {
        View statusSpace = new View(context);
        statusSpace.setBackgroundColor(0xfff1f1f1);
        // The status strip covers 0 to 50 dp and the white bar 50 to 108 dp, with separators drawn
        // on both edges.
        addView(root, statusSpace, DESIGN_WIDTH_DP, STATUS_OFFSET_DP, 0, 0);

        View topBar = new View(context);
        topBar.setBackgroundColor(0xffffffff);
        addView(root, topBar, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);

        addSeparator(root, STATUS_OFFSET_DP, 0xff8a8a8a);
        addSeparator(root, STATUS_OFFSET_DP + TOP_BAR_HEIGHT_DP, 0xff7d7d7d);

        FrameLayout back = new FrameLayout(context);
        addView(root, back, 44, 44, 8, 57);
        ImageView backIcon = cutImage(context, R.drawable.im_group_info_back_arrow, ImageView.ScaleType.FIT_CENTER);
        back.addView(backIcon, LayoutHelper.createFrame(scaleInt(18), scaleInt(23), Gravity.CENTER));
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());

        TextView title = text(context, StringDecoder.decodeString("").intern(), 22, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        // The title starts at 72 dp and is 231 dp wide, ending at 303 dp, which leaves 72 dp free
        // on each side of the 375 dp width.
        addView(root, title, 231, TOP_BAR_HEIGHT_DP, 72, STATUS_OFFSET_DP);

        // The publish button sits at 307 dp with a width of 52 dp, so it ends 16 dp from the right
        // edge, matching the list margin.
        if (canManageNotices && !deleteOnlyNotices) {
            FrameLayout publish = new FrameLayout(context);
            publish.setClickable(true);
            publish.setOnClickListener(v -> openNoticeEditor(context));
            addView(root, publish, 52, 28, 307, 65);
            ImageView publishBg = cutImage(context, R.drawable.im_group_notice_publish_btn, ImageView.ScaleType.FIT_XY);
            publish.addView(publishBg, LayoutHelper.createFrame(-1, -1));
            TextView publishText = text(context, StringDecoder.decodeString("").intern(), 14, 0xffffffff, true);
            publishText.setGravity(Gravity.CENTER);
            publish.addView(publishText, LayoutHelper.createFrame(-1, -1));
        }
    }

    private void buildNoticeList(Context context) {
        // Keeps manage mode off whenever management is not allowed, even if setInitialModeForQa
        // turned it on.
        if (!canManageNotices) {
            manageMode = false;
        }
        if (canManageNotices) {
            TextView toggle = text(context,
                    manageMode ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(),
                    13, 0xff000000, true);
            toggle.setGravity(Gravity.CENTER);
            toggle.setBackground(roundRect(0xffffffff, 4, 0xffb6b6b6));
            toggle.setElevation(toPixels(3));
            toggle.setClickable(true);
            // Leaving manage mode drops the selection, and both dialogs are closed on any toggle
            // so the new mode starts without an overlay.
            toggle.setOnClickListener(v -> {
                if (!canManageNotices) {
                    return;
                }
                manageMode = !manageMode;
                if (!manageMode) {
                    selectedNoticeIds.clear();
                }
                detailDialogVisible = false;
                editorDialogVisible = false;
                rebuild(context);
            });
            addView(root, toggle, 56, 28, 16, 122);
        }

        List<NoticeItem> displayNotices = displayNotices();
        // The list starts at 166 dp below the 122 to 150 dp toggle when it is shown, or at 124 dp
        // without it.
        int listTop = STATUS_OFFSET_DP + TOP_BAR_HEIGHT_DP + (canManageNotices ? 58 : 16);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // In manage mode the 88 dp bottom margin reserves room for the 38 dp delete button and its
        // 24 dp bottom offset.
        root.addView(scrollView,
                LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.TOP, 0, scaleInt(listTop), 0, scaleInt(canManageNotices && manageMode ? 88 : 24)));

        FrameLayout list = new FrameLayout(context);
        // Plain LayoutParams take pixels, so toPixels is used here, while LayoutHelper.createFrame
        // receives scaled dp from scaleInt. The height is count times 120 dp (at least one row),
        // so 3 notices give 360 dp and the cards sit at 0, 120 and 240 dp.
        scrollView.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                toPixels(Math.max(1, displayNotices.size()) * NOTICE_ROW_STEP_DP)));

        int count = displayNotices.size();
        for (int i = 0; i < count; i++) {
            addNoticeItem(context, list, i * NOTICE_ROW_STEP_DP, displayNotices.get(i));
        }
        // Shows the loading text only while a first load is running, otherwise the empty text; it
        // is added to root, not the list, so it fills the visible area.
        if (count == 0) {
            TextView empty = text(context,
                    noticesLoading && !noticesLoaded ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(),
                    15, 0xff666666, true);
            empty.setGravity(Gravity.CENTER);
            root.addView(empty, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP, scaleInt(24), scaleInt(listTop), scaleInt(24),
                    scaleInt(canManageNotices && manageMode ? 88 : 24)));
        }

        if (canManageNotices && manageMode) {
            for (int i = 0; i < count; i++) {
                // Radios go at x 14 dp, left of the cards, which shift to x 40 dp in manage mode,
                // and 40 dp below each card's top.
                addRadio(context, list, displayNotices.get(i), 14, i * NOTICE_ROW_STEP_DP + 40);
            }
            FrameLayout delete = new FrameLayout(context);
            delete.setClickable(true);
            // The delete button is bottom-centred in root, outside the scroll view, so it stays in
            // place while the list scrolls.
            delete.setOnClickListener(v -> deleteSelectedNotices(context));
            root.addView(delete, LayoutHelper.createFrame(scaleInt(89), scaleInt(38), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, scaleInt(24)));
            ImageView deleteBg = cutImage(context, R.drawable.im_group_notice_delete_btn, ImageView.ScaleType.FIT_XY);
            delete.addView(deleteBg, LayoutHelper.createFrame(-1, -1));
            TextView deleteText = text(context, StringDecoder.decodeString("").intern(), 23, 0xffff0000, true);
            deleteText.setGravity(Gravity.CENTER);
            delete.addView(deleteText, LayoutHelper.createFrame(-1, -1));
        }
    }

    private void addNoticeItem(Context context, FrameLayout parent, int topDp, NoticeItem notice) {
        FrameLayout item = new FrameLayout(context);
        item.setClickable(true);
        // Each notice is captured by its own listener; in manage mode a tap toggles its selection,
        // otherwise it opens the detail dialog for that notice.
        item.setOnClickListener(v -> {
            if (manageMode) {
                toggleNoticeSelection(notice);
                rebuild(context);
                return;
            }
            selectedNotice = notice;
            detailDialogVisible = true;
            rebuild(context);
        });
        // In both modes the card ends at 359 dp (16 + 343 or 40 + 319), so only its left edge
        // moves to make room for the radio.
        int width = manageMode ? 319 : 343;
        addView(parent, item, width, NOTICE_CARD_HEIGHT_DP, manageMode ? 40 : 16, topDp);

        ImageView background = cutImage(context, R.drawable.im_group_notice_item_bg, ImageView.ScaleType.FIT_XY);
        item.addView(background, LayoutHelper.createFrame(-1, -1));

        // This top label is fixed text; the notice's own time is shown in the bottom line.
        TextView time = text(context, StringDecoder.decodeString("").intern(), 14, 0xff000000, true);
        time.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        item.addView(time, LayoutHelper.createFrame(scaleInt(100), scaleInt(20), Gravity.TOP | Gravity.LEFT, scaleInt(20), scaleInt(10), 0, 0));

        DashedLineView topDash = new DashedLineView(context);
        item.addView(topDash, LayoutHelper.createFrame(-1, 1, Gravity.TOP | Gravity.LEFT, scaleInt(20), scaleInt(35), scaleInt(20), 0));

        // Shows a single-line preview of the content, with a fixed substring replaced by
        // noticePreview and the rest cut off with an ellipsis.
        TextView publisher = text(context, noticePreview(notice.content), 13, 0xff000000, true);
        publisher.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        publisher.setSingleLine(true);
        publisher.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(publisher, LayoutHelper.createFrame(-1, scaleInt(20), Gravity.TOP | Gravity.LEFT, scaleInt(20), scaleInt(41), scaleInt(20), 0));

        DashedLineView bottomDash = new DashedLineView(context);
        item.addView(bottomDash, LayoutHelper.createFrame(-1, 1, Gravity.TOP | Gravity.LEFT, scaleInt(20), scaleInt(66), scaleInt(20), 0));

        // A notice without a time shows a fixed placeholder, and a fixed label is placed in front
        // of the value.
        String publishTime = TextUtils.isEmpty(notice.time) ? StringDecoder.decodeString("").intern() : notice.time;
        TextView remain = text(context, StringDecoder.decodeString("").intern() + publishTime, 11, 0xff555555, false);
        remain.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        remain.setSingleLine(true);
        remain.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(remain, LayoutHelper.createFrame(-1, scaleInt(16), Gravity.TOP | Gravity.LEFT, scaleInt(20), scaleInt(72), scaleInt(20), 0));
    }

    private void addRadio(Context context, FrameLayout parent, NoticeItem notice, int x, int y) {
        // Read at build time; because each toggle is followed by rebuild, the radio is recreated
        // with the new state instead of being changed in place.
        boolean selected = notice != null && selectedNoticeIds.contains(notice.noticeId);
        TextView radio = text(context, selected ? StringDecoder.decodeString("").intern() : "", 12, 0xffffffff, true);
        radio.setGravity(Gravity.CENTER);
        radio.setClickable(true);
        radio.setOnClickListener(v -> {
            toggleNoticeSelection(notice);
            rebuild(context);
        });
        // A selected radio is filled blue with no border, because a stroke of 0 makes
        // circleDrawable skip setStroke; an unselected radio is white with a grey border.
        int fill = selected ? 0xff168dff : 0xffffffff;
        int stroke = selected ? 0 : 0xff777777;
        radio.setBackground(circleDrawable(fill, stroke));
        addView(parent, radio, 18, 18, x, y);
    }

    private void toggleNoticeSelection(NoticeItem notice) {
        // Ignored outside manage mode, without permission, or for a notice whose id is empty, so
        // such notices can never be selected.
        if (!canManageNotices || !manageMode || notice == null || TextUtils.isEmpty(notice.noticeId)) {
            return;
        }
        if (selectedNoticeIds.contains(notice.noticeId)) {
            selectedNoticeIds.remove(notice.noticeId);
        } else {
            selectedNoticeIds.add(notice.noticeId);
        }
    }

    private void buildDetailDialog(Context context) {
        View mask = new View(context);
        mask.setBackgroundColor(0x77ffffff);
        // The translucent mask covers the screen and closes the dialog on tap; the dialog itself
        // is clickable so taps on the panel do not reach the mask.
        mask.setClickable(true);
        mask.setOnClickListener(v -> {
            detailDialogVisible = false;
            rebuild(context);
        });
        root.addView(mask, LayoutHelper.createFrame(-1, -1));

        FrameLayout dialog = new FrameLayout(context);
        dialog.setClickable(true);
        root.addView(dialog, LayoutHelper.createFrame(scaleInt(330), scaleInt(264), Gravity.CENTER));
        ImageView panel = cutImage(context, R.drawable.im_group_notice_detail_panel, ImageView.ScaleType.FIT_XY);
        dialog.addView(panel, LayoutHelper.createFrame(-1, -1));

        TextView title = text(context, StringDecoder.decodeString("").intern(), 22, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        dialog.addView(title, LayoutHelper.createFrame(-1, scaleInt(34), Gravity.TOP | Gravity.LEFT, 0, scaleInt(16), 0, 0));

        ScrollView contentScroll = new ScrollView(context);
        contentScroll.setBackground(roundRect(0xffffffff, 10, 0xff777777));
        contentScroll.setElevation(toPixels(3));
        contentScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        contentScroll.setPadding(toPixels(10), toPixels(9), toPixels(9), toPixels(8));
        dialog.addView(contentScroll, LayoutHelper.createFrame(scaleInt(282), scaleInt(145), Gravity.TOP | Gravity.LEFT, scaleInt(24), scaleInt(58), 0, 0));

        // Falls back to the first notice, then to fixed text when there are no notices at all.
        NoticeItem notice = selectedNotice != null ? selectedNotice : firstNotice();
        String content = notice != null ? notice.content : StringDecoder.decodeString("").intern();
        TextView body = text(context, content, 12, 0xff000000, true);
        body.setGravity(Gravity.TOP | Gravity.LEFT);
        contentScroll.addView(body, new FrameLayout.LayoutParams(-1, -2));

        FrameLayout back = new FrameLayout(context);
        back.setClickable(true);
        back.setOnClickListener(v -> {
            detailDialogVisible = false;
            rebuild(context);
        });
        dialog.addView(back, LayoutHelper.createFrame(scaleInt(89), scaleInt(38), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, scaleInt(215), 0, 0));
        ImageView backBg = cutImage(context, R.drawable.im_group_notice_back_btn, ImageView.ScaleType.FIT_XY);
        back.addView(backBg, LayoutHelper.createFrame(-1, -1));
        TextView backText = text(context, StringDecoder.decodeString("").intern(), 22, 0xffffffff, true);
        backText.setGravity(Gravity.CENTER);
        back.addView(backText, LayoutHelper.createFrame(-1, -1));
    }

    /**
     * The EditText is recreated from noticeDraft on every rebuild, and text typed but not yet sent
     * is not stored in noticeDraft.
     */
    private void buildEditorDialog(Context context) {
        View mask = new View(context);
        mask.setBackgroundColor(0x77ffffff);
        mask.setClickable(true);
        // A tap outside the dialog discards the draft in the same way as the cancel button, except
        // that it does not hide the keyboard.
        mask.setOnClickListener(v -> {
            editorDialogVisible = false;
            noticeDraft = "";
            rebuild(context);
        });
        root.addView(mask, LayoutHelper.createFrame(-1, -1));

        FrameLayout dialog = new FrameLayout(context);
        dialog.setClickable(true);
        root.addView(dialog, LayoutHelper.createFrame(scaleInt(330), scaleInt(282), Gravity.CENTER));
        dialog.setBackground(roundRect(0xffffffff, 14, 0xff999999));
        dialog.setElevation(toPixels(5));

        TextView title = text(context, StringDecoder.decodeString("").intern(), 22, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        dialog.addView(title, LayoutHelper.createFrame(-1, scaleInt(40), Gravity.TOP | Gravity.LEFT, 0, scaleInt(16), 0, 0));

        EditText editor = new EditText(context);
        editor.setText(noticeDraft);
        editor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(14));
        editor.setTextColor(0xff000000);
        editor.setHint(StringDecoder.decodeString("").intern());
        editor.setHintTextColor(0xff999999);
        editor.setGravity(Gravity.TOP | Gravity.LEFT);
        editor.setMinLines(5);
        editor.setMaxLines(7);
        editor.setPadding(toPixels(10), toPixels(8), toPixels(10), toPixels(8));
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editor.setBackground(roundRect(0xffffffff, 8, 0xffb6b6b6));
        dialog.addView(editor, LayoutHelper.createFrame(scaleInt(282), scaleInt(142), Gravity.TOP | Gravity.LEFT, scaleInt(24), scaleInt(66), 0, 0));

        FrameLayout cancel = noticeDialogButton(context, StringDecoder.decodeString("").intern(), 0xff777777);
        cancel.setOnClickListener(v -> {
            AndroidUtilities.hideKeyboard(editor);
            editorDialogVisible = false;
            noticeDraft = "";
            rebuild(context);
        });
        dialog.addView(cancel, LayoutHelper.createFrame(scaleInt(92), scaleInt(36), Gravity.TOP | Gravity.LEFT, scaleInt(50), scaleInt(226), 0, 0));

        FrameLayout send = noticeDialogButton(context, noticeSubmitting ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 0xff168dff);
        send.setOnClickListener(v -> {
            // Content is trimmed first, so a notice made only of spaces counts as empty, and the
            // length limit applies to the trimmed text; 1001 characters are rejected.
            String content = editor.getText() == null ? "" : editor.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (content.length() > NOTICE_MAX_LENGTH) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            // Stored before submitting so the editor shows the same text if a rebuild happens
            // while the request is running.
            noticeDraft = content;
            submitNotice(context, StringDecoder.decodeString("").intern(), content);
        });
        dialog.addView(send, LayoutHelper.createFrame(scaleInt(92), scaleInt(36), Gravity.TOP | Gravity.LEFT, scaleInt(188), scaleInt(226), 0, 0));
    }

    private FrameLayout noticeDialogButton(Context context, String text, int color) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        // A corner radius of 18 on a 36 dp tall button gives fully rounded ends, and a stroke of 0
        // means no border.
        button.setBackground(roundRect(color, 18, 0));
        TextView label = text(context, text, 16, 0xffffffff, true);
        label.setGravity(Gravity.CENTER);
        button.addView(label, LayoutHelper.createFrame(-1, -1));
        return button;
    }

    private void loadNoticeList(Context context) {
        // Preset data is applied and shown at once on every call, before the loading guards are
        // checked.
        JSONObject localNotices = qaNotices;
        if (localNotices != null) {
            applyNoticeData(localNotices);
            rebuild(context);
            return;
        }
        // Prevents duplicate requests; a failed load leaves noticesLoaded false, so a later call
        // would try again.
        if (noticesLoaded || noticesLoading) {
            return;
        }
        noticesLoading = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (success, reason, responseData) -> {
            noticesLoading = false;
            if (success && responseData != null) {
                applyNoticeData(responseData);
                noticesLoaded = true;
                if (fragmentView != null) {
                    rebuild(context);
                }
                return;
            }
            // On failure management controls are removed and the rebuild shows the non-loading
            // empty text, because noticesLoading is already false.
            setCanManageNotices(false);
            rebuild(context);
        });
    }

    private void applyNoticeData(JSONObject data) {
        // With null data both objects are null, so permission is revoked below before the early
        // return.
        JSONObject group = data == null ? null : data.optJSONObject(StringDecoder.decodeString("").intern());
        JSONObject role = data == null ? null : data.optJSONObject(StringDecoder.decodeString("").intern());
        // True only when the group object exists, a group field equals a fixed value, and there is
        // no role object or one of its flags is false.
        boolean joined = group != null && !StringDecoder.decodeString("").intern().equals(group.optString(StringDecoder.decodeString("").intern())) ? false : group != null
                && (role == null || !role.optBoolean(StringDecoder.decodeString("").intern()));
        // Admin when a group field matches either of two fixed values, or when either of two role
        // flags is true.
        boolean admin = group != null && (
                StringDecoder.decodeString("").intern().equals(group.optString(StringDecoder.decodeString("").intern()))
                        || StringDecoder.decodeString("").intern().equals(group.optString(StringDecoder.decodeString("").intern()))
                        || role != null && (role.optBoolean(StringDecoder.decodeString("").intern())
                        || role.optBoolean(StringDecoder.decodeString("").intern())));
        // An explicit group flag overrides the admin result; with no group object this is true,
        // but joined is then false, so management stays off.
        boolean allowManage = group == null || group.optBoolean(StringDecoder.decodeString("").intern(), admin);
        setCanManageNotices(joined && allowManage);
        if (data == null) {
            return;
        }
        JSONObject group1 = group;
        if (group1 != null) {
            // Keeps the current title when the group object has no title field.
            groupTitle = group1.optString(StringDecoder.decodeString("").intern(), groupTitle);
        }
        JSONArray array = data.optJSONArray(StringDecoder.decodeString("").intern());
        // Without an array the current list and selection stay as they are, so a response that
        // only carries permissions does not clear the notices.
        if (array == null) {
            return;
        }
        noticesLoaded = true;
        notices.clear();
        HashSet<String> visibleIds = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Content is read from two keys, and the second one wins when present; entries with no
            // content are skipped.
            String content = item.optString(StringDecoder.decodeString("").intern(), "");
            content = item.optString(StringDecoder.decodeString("").intern(), content);
            if (TextUtils.isEmpty(content)) {
                continue;
            }
            // The fallback id uses the entry's position in the array, skipped entries included, so
            // an id-less third entry gets the fixed prefix followed by 2.
            String fallbackId = StringDecoder.decodeString("").intern() + i;
            String noticeId = item.optString(StringDecoder.decodeString("").intern(), fallbackId);
            String publishTime = item.optString(StringDecoder.decodeString("").intern(), "");
            NoticeItem noticeItem = new NoticeItem(noticeId, content, publishTime);
            notices.add(noticeItem);
            visibleIds.add(noticeId);
        }
        // Drops selected ids that no longer appear, such as deleted notices; duplicate ids in the
        // response add two cards but only one set entry.
        selectedNoticeIds.retainAll(visibleIds);
        selectedNotice = firstNotice();
    }

    private void openNoticeEditor(Context context) {
        if (!canManageNotices || deleteOnlyNotices) {
            // Shows a toast and does nothing more when management is not allowed or deletion is
            // the only allowed action.
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        noticeDraft = "";
        detailDialogVisible = false;
        editorDialogVisible = true;
        rebuild(context);
    }

    private void deleteSelectedNotices(Context context) {
        if (noticeSubmitting) {
            return;
        }
        if (!canManageNotices) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectedNoticeIds.isEmpty()) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Copies the selection so the count in the message and the deletion order stay fixed even
        // if the selection changes while the dialog is open.
        ArrayList<String> ids = new ArrayList<>(selectedNoticeIds);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setMessage(StringDecoder.decodeString("").intern() + ids.size() + StringDecoder.decodeString("").intern());
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), (dialog, which) -> {
            // Checked again because another request may have started between showing the dialog
            // and confirming it.
            if (noticeSubmitting) {
                return;
            }
            noticeSubmitting = true;
            deleteNoticeAtIndex(context, ids, 0, null);
        });
        showDialog(builder.create());
    }

    // Deletes the selected notices one request at a time, then applies the last returned data.
    private void deleteNoticeAtIndex(Context context, ArrayList<String> ids, int index, JSONObject fallbackData) {
        // Stops the chain and clears the busy flag if permission was revoked by data applied
        // during earlier steps.
        if (!canManageNotices) {
            noticeSubmitting = false;
            return;
        }
        if (qaNotices != null) {
            noticeSubmitting = false;
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // With ids [a, b, c] this branch is reached at index 3; it applies the newest data
        // returned along the way, leaves manage mode and rebuilds.
        if (index >= ids.size()) {
            noticeSubmitting = false;
            selectedNoticeIds.clear();
            if (fallbackData != null) {
                applyNoticeData(fallbackData);
            }
            manageMode = false;
            detailDialogVisible = false;
            editorDialogVisible = false;
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            rebuild(context);
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            payload.put(StringDecoder.decodeString("").intern(), ids.get(index));
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (success, reason, responseData) -> {
            if (!success) {
                noticeSubmitting = false;
                // A failure at index 1 removes only a from the selection, so b and c stay selected
                // for a retry, and the data returned for a is still applied.
                selectedNoticeIds.removeAll(ids.subList(0, index));
                if (fallbackData != null) {
                    applyNoticeData(fallbackData);
                }
                String message = TextUtils.isEmpty(reason)
                        ? StringDecoder.decodeString("").intern()
                        : GatUserMessage.forDisplay(reason, StringDecoder.decodeString("").intern());
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                rebuild(context);
                return;
            }
            // A success without data carries the previous data forward, so the final step applies
            // the newest response that had data.
            deleteNoticeAtIndex(context, ids, index + 1, responseData == null ? fallbackData : responseData);
        });
    }

    private void submitNotice(Context context, String action) {
        // Submits the stored draft under the given action.
        submitNotice(context, action, noticeDraft);
    }

    private void submitNotice(Context context, String action, String content) {
        // Preset data mode refuses first, then a running request is ignored without a message,
        // then missing permission shows a toast.
        if (qaNotices != null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (noticeSubmitting) {
            return;
        }
        if (!canManageNotices) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        noticeSubmitting = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder.decodeString("").intern(), action);
            // For the action matching a fixed value, the payload carries the selected notice's id
            // (or the first notice's, or a fixed default); any other action sends the content
            // under two keys.
            if (StringDecoder.decodeString("").intern().equals(action)) {
                NoticeItem target = selectedNotice != null ? selectedNotice : firstNotice();
                payload.put(StringDecoder.decodeString("").intern(), target == null ? StringDecoder.decodeString("").intern() : target.noticeId);
            } else {
                payload.put(StringDecoder.decodeString("").intern(), content);
                payload.put(StringDecoder.decodeString("").intern(), content);
            }
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (success, reason, responseData) -> {
            // Cleared before the outcome is checked, so both success and failure allow a new
            // submit.
            noticeSubmitting = false;
            if (!success) {
                String message = TextUtils.isEmpty(reason) ? StringDecoder.decodeString("").intern() : GatUserMessage.forDisplay(reason, StringDecoder.decodeString("").intern());
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                return;
            }
            // Permission is recalculated from this response, and a null response revokes
            // management.
            applyNoticeData(responseData);
            manageMode = false;
            detailDialogVisible = false;
            editorDialogVisible = false;
            noticeDraft = "";
            selectedNotice = firstNotice();
            rebuild(context);
            // The action matching the fixed value only shows a toast; any other action also posts
            // the content to the chat.
            boolean publish = StringDecoder.decodeString("").intern().equals(action);
            if (publish) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            } else {
                sendGroupNoticeMention(context, content);
            }
        });
    }

    private void sendGroupNoticeMention(Context context, String content) {
        // The chat message needs a positive chat id, and the chat is looked up under the negated
        // id.
        if (chatId <= 0) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        TLRPC.InputPeer peer = MessagesController.getInstance(currentAccount).getInputPeer(-chatId);
        if (peer == null) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        String message = content == null ? "" : content.trim();
        // Adds a fixed prefix only when the trimmed message does not already start with it, so the
        // prefix is never doubled.
        if (!message.startsWith(StringDecoder.decodeString("").intern())) {
            message = StringDecoder.decodeString("").intern() + message;
        }
        TLRPC.TL_messages_sendMessage request = new TLRPC.TL_messages_sendMessage();
        request.peer = peer;
        request.message = message;
        request.no_webpage = true;
        // Each send gets a new nonzero random id.
        request.random_id = nextRandomId();
        // The callback moves to the UI thread before showing toasts; on success dialogsNeedReload
        // is posted so chat lists refresh.
        ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (error != null) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private long nextRandomId() {
        long id = 0L;
        // Loops until the value is nonzero, so zero is never returned.
        while (id == 0L) {
            id = Utilities.random.nextLong();
        }
        return id;
    }

    private List<NoticeItem> displayNotices() {
        // Returns the live list, not a copy.
        return notices;
    }

    private NoticeItem firstNotice() {
        // Returns null when there are no notices.
        if (!notices.isEmpty()) {
            return notices.get(0);
        }
        List<NoticeItem> displayNotices = displayNotices();
        return displayNotices.isEmpty() ? null : displayNotices.get(0);
    }

    private String noticePreview(String content) {
        // Null or empty content gives an empty preview.
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        return content.replace(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
    }

    private String currentGroupId() {
        // Uses groupId, then a positive chatId, then a fixed default.
        if (!TextUtils.isEmpty(groupId)) {
            return groupId;
        }
        if (chatId > 0) {
            return String.valueOf(chatId);
        }
        return StringDecoder.decodeString("").intern();
    }

    private void putGroupPayload(JSONObject payload) {
        if (payload == null) {
            return;
        }
        try {
            payload.put(StringDecoder.decodeString("").intern(), currentGroupId());
            // The chat id is sent only when positive; any put failure is swallowed, so a request
            // can go out with whatever fields were set.
            if (chatId > 0) {
                payload.put(StringDecoder.decodeString("").intern(), chatId);
            }
        } catch (Exception ignored) {
        }
    }

    private void addSeparator(FrameLayout parent, int topDp, int color) {
        View separator = new View(parent.getContext());
        separator.setBackgroundColor(color);
        addView(parent, separator, 375, 1, 0, topDp);
    }

    private void addView(FrameLayout parent, View child, int widthDp, int heightDp, int leftDp, int topDp) {
        // Scales all four design values and anchors at the top left, leaving right and bottom
        // margins at zero.
        parent.addView(child, LayoutHelper.createFrame(
                scaleInt(widthDp),
                scaleInt(heightDp),
                Gravity.TOP | Gravity.LEFT,
                scaleInt(leftDp),
                scaleInt(topDp),
                0,
                0
        ));
    }

    private int scaleInt(int valueDp) {
        // Negative values pass through unscaled so size constants such as -1 and -2 keep their
        // meaning; 343 at a factor of 1.096 rounds to 376.
        if (valueDp < 0) {
            return valueDp;
        }
        return Math.round(valueDp * scaleFactor);
    }

    private int toPixels(float designDp) {
        // Scales a design dp value, then converts it to pixels, for APIs that take pixels.
        return AndroidUtilities.dp(designDp * scaleFactor);
    }

    private float scaleFloat(float size) {
        return size * scaleFactor;
    }

    private TextView text(Context context, String value, int sizeDp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sizeDp));
        textView.setTextColor(color);
        // Font padding is turned off so the text fits the exact heights of its frames.
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    private ImageView cutImage(Context context, int resourceId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resourceId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    private GradientDrawable roundRect(int color, int radiusDp, int strokeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(toPixels(radiusDp));
        // A stroke colour of 0 means no border, so a fully transparent border colour cannot be
        // requested.
        if (strokeColor != 0) {
            background.setStroke(toPixels(1), strokeColor);
        }
        return background;
    }

    private GradientDrawable circleDrawable(int color, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        if (strokeColor != 0) {
            drawable.setStroke(toPixels(1), strokeColor);
        }
        return drawable;
    }

    /**
     * Immutable; noticeId is used for selection and for delete requests.
     */
    private static class NoticeItem {
        final String noticeId;
        final String content;
        final String time;

        NoticeItem(String noticeId, String content, String time) {
            this.noticeId = noticeId;
            this.content = content;
            this.time = time;
        }
    }

    /**
     * An inner class because toPixels reads the fragment's scaleFactor; it draws one dashed
     * horizontal line along its top edge, with scaled 5 dp dashes and 4 dp gaps and a stroke of at
     * least one pixel.
     */
    private class DashedLineView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashedLineView(Context context) {
            super(context);
            paint.setColor(0xff999999);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, toPixels(1)));
            paint.setPathEffect(new DashPathEffect(new float[] {toPixels(5), toPixels(4)}, 0f));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        }
    }
}
