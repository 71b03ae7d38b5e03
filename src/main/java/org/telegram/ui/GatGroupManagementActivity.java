/*
 * Builds a group-management screen and keeps it in step with a remote settings service through
 * GatProtocolRepository. The screen has an approval card and a settings card inside a scroll view,
 * under a fixed top bar, and every view is placed at absolute, scaled design coordinates.
 * createView builds the page from default field values and calls loadGroupManageSettings. That
 * callback copies the response into the fields, sets settingsLoaded, and calls rebuild, which
 * re-creates every view from the current fields. Switches, row taps and the numeric edit dialog
 * send save requests, which are refused until a load has succeeded and while another save is
 * pending. Join requests are counted, listed in a dialog and reviewed one at a time, and
 * settingsLoadGeneration makes late load responses be ignored.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A tab fragment that implements the tab delegate only to keep the parent tabs from sliding. Its
 * on-screen state lives in plain fields that each rebuild reads.
 */
public class GatGroupManagementActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    private static final String DEFAULT_GROUP_ID = "";
    /**
     * Reference width, in dp, of the layout. Every coordinate below is in this design space and is
     * multiplied by scaleFactor, the screen width in dp divided by 375. On a 390 dp wide screen
     * the factor is 1.04, so a 339-wide card becomes about 353 dp.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Together with TOP_BAR_HEIGHT_DP this sets the top margin of the scroll view: 57 + 56 = 113
     * design dp, so content starts below the drawn top bar.
     */
    private static final int STATUS_HEIGHT_DP = 57;
    private static final int TOP_BAR_HEIGHT_DP = 56;
    private static final int CARD_LEFT_DP = 18;
    private static final int CARD_WIDTH_DP = 339;
    /**
     * Height of each row in the approval card. It matches the step of 42 that rowTop uses, so
     * rows, dividers and tap areas line up without gaps.
     */
    private static final int AUDIT_ROW_HEIGHT_DP = 42;
    private static final int SETTINGS_ROW_HEIGHT_DP = 42;
    /**
     * The value column spans design x 179 to 285, and the arrow sits at 291 to 311, which keeps
     * both inside the 339-wide card.
     */
    private static final int AUDIT_CARD_VALUE_WIDTH_DP = 106;
    private static final int AUDIT_CARD_VALUE_LEFT_DP = 179;
    private static final int AUDIT_CARD_ARROW_WIDTH_DP = 20;
    private static final int AUDIT_CARD_ARROW_HEIGHT_DP = 22;
    private static final int AUDIT_CARD_ARROW_LEFT_DP = 291;

    /**
     * Static, so it is shared by every instance. Keys come from groupSettingsCacheKey, and every
     * read and write synchronizes on the map itself.
     */
    private static final Map<String, Boolean> MEMBER_VISIBLE_CACHE = new HashMap<>();

    /**
     * Each instance has its own repository, and every network call on this page goes through its
     * invokeBizRaw with a callback.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private FrameLayout root;
    private FrameLayout content;
    private ScrollView settingsScrollView;
    /**
     * Stays 1 until updateScaleFactor runs in createView. Nothing that calls scaled or px should
     * run before that.
     */
    private float scaleFactor = 1f;
    private String groupId = StringDecoder._se_v1("").intern();
    private String groupTitle = StringDecoder._se_v1("").intern();
    /**
     * The numeric chat id. A positive value is the fallback group id and is also sent in every
     * request payload.
     */
    private long chatId;
    /**
     * These switch states are the defaults shown before the first successful load. They are
     * replaced by applyGroupManageSettings and read again on each rebuild.
     */
    private boolean inviteReviewEnabled;
    private boolean memberInviteEnabled;
    private boolean qrCodeVisible = true;
    private boolean sendCardEnabled;
    private boolean memberVisible;
    private boolean restrictMemberProfile = true;
    private boolean hideMemberCount = true;
    private boolean adminBadgeVisible = true;
    private boolean inviteNoticeEnabled = true;
    private boolean memberReduceNoticeEnabled = true;
    /**
     * These texts are shown as they are in the editable rows. Their numeric part is recovered with
     * numberFromText when a fallback or dialog value is needed.
     */
    private String maxMembersText = StringDecoder._se_v1("").intern();
    private String virtualMembersText = StringDecoder._se_v1("").intern();
    /**
     * -1 means unknown. The real-user row then shows a fixed placeholder instead of a count.
     */
    private int realUserCount = -1;
    private String speechRateLimitText = StringDecoder._se_v1("").intern();
    private String historyMessageCountText = StringDecoder._se_v1("").intern();
    /**
     * Shown in the approval card. It is updated by settings loads, by refreshJoinRequests, and by
     * a local decrement after each successful review.
     */
    private int pendingJoinRequestCount;
    /**
     * Prevents overlapping join-request refreshes. A call made while one is pending returns
     * without doing anything.
     */
    private boolean joinRequestsLoading;
    /**
     * Set only after a successful load. Both save methods and openRealUsers check it, so nothing
     * is written over settings the screen never read.
     */
    private boolean settingsLoaded;
    /**
     * Allows only one save at a time. Taps made while a save is pending are dropped silently, and
     * the flag is cleared at the start of the save callback.
     */
    private boolean settingsSaving;
    /**
     * Set in onFragmentDestroy and reset in createView. The load path checks it so a response
     * arriving after teardown does nothing.
     */
    private boolean destroyed;
    /**
     * Set when the real-users page is pushed, so onResume reloads the settings once on return.
     */
    private boolean realUsersPageOpened;
    /**
     * Each load captures the value it incremented to, and its callback is ignored unless the
     * counter still has that value. For example, a load captures 3, then setGroupContext raises
     * the counter to 4, so the response for 3 is dropped.
     */
    private int settingsLoadGeneration;

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean backward) {
        return false;
    }

    @Override
    public View createView(Context context) {
        destroyed = false;
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setBackgroundColor(0xffededed);
        buildPage(context);
        loadGroupManageSettings(context);
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        // Raising the generation makes any load already in flight fail its generation check when
        // it returns.
        destroyed = true;
        settingsLoadGeneration++;
        super.onFragmentDestroy();
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (realUsersPageOpened && root != null && !destroyed) {
            realUsersPageOpened = false;
            loadGroupManageSettings(root.getContext());
        }
    }

    /**
     * Raises the generation so a load started for the old context is ignored. An empty groupId
     * falls back to the chat id when it is positive, and otherwise keeps the previous id; an empty
     * title keeps the previous title. For example, ("", 12345, null) sets groupId to "12345".
     * Returns this for chaining.
     */
    public GatGroupManagementActivity setGroupContext(String groupId, long chatId, String groupTitle) {
        settingsLoadGeneration++;
        if (!TextUtils.isEmpty(groupId)) {
            this.groupId = groupId;
        } else if (chatId > 0) {
            this.groupId = String.valueOf(chatId);
        }
        this.chatId = chatId;
        if (!TextUtils.isEmpty(groupTitle)) {
            this.groupTitle = groupTitle;
        }
        return this;
    }

    /**
     * FrameLayout draws children in the order they are added. The scroll view goes in first and
     * the top bar last, so scrolled cards pass under the bar instead of over it.
     */
    private void buildPage(Context context) {
        root.setClipChildren(false);
        root.setClipToPadding(false);
        settingsScrollView = new ScrollView(context);
        settingsScrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        settingsScrollView.setClipToPadding(false);
        // With clipToPadding off, the 24 dp bottom padding lets the last card scroll fully clear
        // of the bottom margin without clipping its shadow.
        settingsScrollView.setPadding(0, 0, 0, px(24));
        root.addView(settingsScrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT,
                Gravity.TOP, 0, scaled(STATUS_HEIGHT_DP + TOP_BAR_HEIGHT_DP), 0, scaled(18)));
        content = new FrameLayout(context);
        settingsScrollView.addView(content, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT));
        buildAuditCard(context);
        buildSettingsCard(context);
        buildTopBar(context);
    }

    /**
     * A gray fill covers the status area, then come the white bar and two one-pixel separators.
     * The 44-square back button calls finishFragment. The title box starts at x 72 and is 231
     * wide, ending at 303, which leaves 72 on each side of the 375 design width so the text is
     * centered.
     */
    private void buildTopBar(Context context) {
        View topBarFill = new View(context);
        topBarFill.setBackgroundColor(0xffededed);
        addView(root, topBarFill, DESIGN_WIDTH_DP, STATUS_HEIGHT_DP, 0, 0);
        View topBar = new View(context);
        topBar.setBackgroundColor(0xffffffff);
        addView(root, topBar, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_HEIGHT_DP);
        addSeparator(root, STATUS_HEIGHT_DP, 0xff8a8a8a);
        addSeparator(root, STATUS_HEIGHT_DP + TOP_BAR_HEIGHT_DP, 0xff7d7d7d);

        FrameLayout backButton = new FrameLayout(context);
        backButton.setClickable(true);
        backButton.setOnClickListener(view -> finishFragment());
        addView(root, backButton, 44, 44, 7, STATUS_HEIGHT_DP + 6);
        backButton.addView(cutImage(context, R.drawable.im_group_info_back_arrow, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(scaled(20), scaled(24), Gravity.CENTER));

        TextView title = text(context, StringDecoder._se_v1("").intern(), 17, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        addView(root, title, 231, 26, 72, STATUS_HEIGHT_DP + 16);
    }

    /**
     * Three 42-high rows make up the 126-high card. The first and third rows save the negation of
     * their current flag, and the middle row shows pendingJoinRequestCount and opens the
     * join-request list.
     */
    private void buildAuditCard(Context context) {
        FrameLayout card = addCard(18, 16, 339, 126);
        addCardLabel(context, card, StringDecoder._se_v1("").intern(), 18, 0, 170, AUDIT_ROW_HEIGHT_DP, 15);
        // The switch track is placed at y 12, which centers its 18-dp height in the 42 row (12 +
        // 18 + 12).
        addSwitch(card, 268, 12, inviteReviewEnabled, () -> saveGroupManageSettings(context,
                StringDecoder._se_v1("").intern(), !inviteReviewEnabled));
        // The row hit area fills the card width and is added after the switch, so it sits on top
        // and takes taps anywhere in the row. It runs the same toggle as the switch.
        addRowHit(card, 0, AUDIT_ROW_HEIGHT_DP, StringDecoder._se_v1("").intern(), () -> saveGroupManageSettings(context,
                StringDecoder._se_v1("").intern(), !inviteReviewEnabled));
        // The dashed line sits at y 42, the boundary between the first and second rows.
        addDashedLine(card, 7, 42, 325);

        addCardLabel(context, card, StringDecoder._se_v1("").intern(), 18, 42, 150, AUDIT_ROW_HEIGHT_DP, 15);
        addAuditCardValue(context, card, pendingJoinRequestCount + StringDecoder._se_v1("").intern(), 42);
        // Placed at top 52 = 42 + 10, which centers the 22-high arrow in the second row (10 + 22 +
        // 10).
        addAuditCardArrow(context, card, 52);
        // Passing true asks refreshJoinRequests to show the list dialog, or an error toast, after
        // fetching.
        addRowHit(card, 42, AUDIT_ROW_HEIGHT_DP, StringDecoder._se_v1("").intern(), () -> refreshJoinRequests(context, true));
        addDashedLine(card, 7, 84, 325);

        addCardLabel(context, card, StringDecoder._se_v1("").intern(), 18, 84, 150, AUDIT_ROW_HEIGHT_DP, 15);
        addSwitch(card, 268, 96, memberInviteEnabled, () -> saveGroupManageSettings(context,
                StringDecoder._se_v1("").intern(), !memberInviteEnabled));
        addRowHit(card, 84, AUDIT_ROW_HEIGHT_DP, StringDecoder._se_v1("").intern(), () -> saveGroupManageSettings(context,
                StringDecoder._se_v1("").intern(), !memberInviteEnabled));
    }

    /**
     * Twelve rows, indexes 0 to 11, fill the 504-high card (12 × 42). A divider is drawn at the
     * top of rows 1 to 11. The editable rows open the numeric dialog with their own allowed range,
     * the real-user row opens another page, and the switch rows toggle and save.
     */
    private void buildSettingsCard(Context context) {
        FrameLayout card = addCard(18, 156, 339, 504);
        // Allows 1 to 200000. Fields captured by a lambda are read when it is tapped, which means
        // after the most recent rebuild.
        addEditableRow(context, card, StringDecoder._se_v1("").intern(),
                maxMembersText, rowTop(0), () -> showNumericEditDialog(context,
                        StringDecoder._se_v1("").intern(),
                        StringDecoder._se_v1("").intern(), maxMembersText, StringDecoder._se_v1("").intern(),
                        1, 200000));
        addSettingsDivider(card, 1);
        addEditableRow(context, card, StringDecoder._se_v1("").intern(),
                virtualMembersText, rowTop(1), () -> showNumericEditDialog(context,
                        StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                        virtualMembersText, StringDecoder._se_v1("").intern(),
                        0, 200000));
        addSettingsDivider(card, 2);
        addCardLabel(context, card, StringDecoder._se_v1("").intern(), 18, rowTop(2), 150, SETTINGS_ROW_HEIGHT_DP, 14);
        // A negative count means not loaded yet, so a fixed placeholder is shown instead of a
        // number.
        addAuditCardValue(context, card, realUserCount < 0 ? StringDecoder._se_v1("").intern()
                : realUserCount + StringDecoder._se_v1("").intern(), rowTop(2));
        addAuditCardArrow(context, card, rowTop(2) + 10);
        addRowHit(card, rowTop(2), SETTINGS_ROW_HEIGHT_DP, StringDecoder._se_v1("").intern(), () -> openRealUsers(context));
        addSettingsDivider(card, 3);
        addSwitchRow(context, card, StringDecoder._se_v1("").intern(),
                rowTop(3), sendCardEnabled, () -> saveGroupManageSettings(context,
                        StringDecoder._se_v1("").intern(), !sendCardEnabled));
        addSettingsDivider(card, 4);
        addSwitchRow(context, card, StringDecoder._se_v1("").intern(),
                rowTop(4), memberVisible, () -> saveGroupManageSettings(context, StringDecoder._se_v1("").intern(),
                        !memberVisible));
        addSettingsDivider(card, 5);
        addSwitchRow(context, card, StringDecoder._se_v1("").intern(), rowTop(5),
                restrictMemberProfile, () -> saveGroupManageSettings(context,
                        StringDecoder._se_v1("").intern(), !restrictMemberProfile));
        addSettingsDivider(card, 6);
        addSwitchRow(context, card, StringDecoder._se_v1("").intern(),
                rowTop(6), hideMemberCount, () -> saveGroupManageSettings(context,
                        StringDecoder._se_v1("").intern(), !hideMemberCount));
        addSettingsDivider(card, 7);
        addSwitchRow(context, card, StringDecoder._se_v1("").intern(), rowTop(7),
                adminBadgeVisible, () -> saveGroupManageSettings(context,
                        StringDecoder._se_v1("").intern(), !adminBadgeVisible));
        addSettingsDivider(card, 8);
        addSwitchRow(context, card, StringDecoder._se_v1("").intern(), rowTop(8),
                inviteNoticeEnabled, () -> saveGroupManageSettings(context,
                        StringDecoder._se_v1("").intern(), !inviteNoticeEnabled));
        addSettingsDivider(card, 9);
        addSwitchRow(context, card, StringDecoder._se_v1("").intern(), rowTop(9),
                memberReduceNoticeEnabled, () -> saveGroupManageSettings(context,
                        StringDecoder._se_v1("").intern(), !memberReduceNoticeEnabled));
        addSettingsDivider(card, 10);
        addEditableRow(context, card, StringDecoder._se_v1("").intern(),
                speechRateLimitText, rowTop(10), () -> showNumericEditDialog(context,
                        StringDecoder._se_v1("").intern(),
                        StringDecoder._se_v1("").intern(), speechRateLimitText, StringDecoder._se_v1("").intern(),
                        1, 10000));
        addSettingsDivider(card, 11);
        addEditableRow(context, card, StringDecoder._se_v1("").intern(),
                historyMessageCountText, rowTop(11), () -> showNumericEditDialog(context,
                        StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                        historyMessageCountText, StringDecoder._se_v1("").intern(),
                        0, 100000));
    }

    /**
     * White card with a corner radius of 14 and a scaled shadow, placed in content at design
     * coordinates. Children may draw outside its bounds.
     */
    private FrameLayout addCard(int x, int y, int width, int height) {
        FrameLayout card = new FrameLayout(root.getContext());
        card.setClipChildren(false);
        card.setClipToPadding(false);
        card.setBackground(roundRect(0xffffffff, 14, 0));
        card.setElevation(px(5));
        addView(content, card, width, height, x, y);
        return card;
    }

    /**
     * The label is 161 wide, and titles longer than 9 characters drop to size 13 so they fit. The
     * right-aligned value ends 54 from the card's right edge, and the 17-dp edit icon sits 28 from
     * it at top + 12. The value, the icon and the row hit all run the same onClick, and the row
     * hit is added last so it covers them.
     */
    private void addEditableRow(Context context, FrameLayout parent, String title, String value, int top, Runnable onClick) {
        addCardLabel(context, parent, title, 18, top, 161, SETTINGS_ROW_HEIGHT_DP,
                title.length() > 9 ? 13 : 14);
        TextView valueView = text(context, value, 15, 0xff000000, true);
        valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        String descriptionPrefix = StringDecoder._se_v1("").intern();
        markRowAction(valueView, descriptionPrefix + title, onClick);
        parent.addView(valueView, LayoutHelper.createFrame(scaled(98), scaled(SETTINGS_ROW_HEIGHT_DP),
                Gravity.TOP | Gravity.RIGHT, 0, scaled(top), scaled(54), 0));
        ImageView editIcon = cutImage(context, R.drawable.im_group_info_edit, ImageView.ScaleType.FIT_CENTER);
        markRowAction(editIcon, descriptionPrefix + title, onClick);
        parent.addView(editIcon,
                LayoutHelper.createFrame(scaled(17), scaled(17), Gravity.TOP | Gravity.RIGHT, 0, scaled(top + 12),
                        scaled(28), 0));
        addRowHit(parent, top, SETTINGS_ROW_HEIGHT_DP, descriptionPrefix + title, onClick);
    }

    /**
     * Bold, right-aligned, single-line text in the fixed value column at x 179. Long values are
     * cut with an ellipsis instead of overlapping the arrow.
     */
    private void addAuditCardValue(Context context, FrameLayout parent, String value, int top) {
        TextView valueView = text(context, value, 16, 0xff000000, true);
        valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        parent.addView(valueView, LayoutHelper.createFrame(scaled(AUDIT_CARD_VALUE_WIDTH_DP),
                scaled(AUDIT_ROW_HEIGHT_DP), Gravity.TOP | Gravity.LEFT, scaled(AUDIT_CARD_VALUE_LEFT_DP),
                scaled(top), 0, 0));
    }

    /**
     * Arrow image at the fixed column x 291. The caller passes a top that already includes the
     * centering offset.
     */
    private void addAuditCardArrow(Context context, FrameLayout parent, int top) {
        parent.addView(cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(scaled(AUDIT_CARD_ARROW_WIDTH_DP),
                        scaled(AUDIT_CARD_ARROW_HEIGHT_DP), Gravity.TOP | Gravity.LEFT,
                        scaled(AUDIT_CARD_ARROW_LEFT_DP), scaled(top), 0, 0));
    }

    /**
     * The label is 242 wide, ending at x 260 just before the switch at 268. The switch and a
     * full-row hit area both run onSwitchClick, and the hit area is added last so it sits on top.
     */
    private void addSwitchRow(Context context, FrameLayout parent, String title, int top, boolean enabled, Runnable onSwitchClick) {
        addCardLabel(context, parent, title, 18, top, 242, SETTINGS_ROW_HEIGHT_DP,
                title.length() > 9 ? 13 : 14);
        addSwitch(parent, 268, top + 12, enabled, onSwitchClick);
        addRowHit(parent, top, SETTINGS_ROW_HEIGHT_DP, title, onSwitchClick);
    }

    /**
     * Overload with no listener, which gives a switch that only displays its state.
     */
    private void addSwitch(FrameLayout parent, int x, int y, boolean enabled) {
        addSwitch(parent, x, y, enabled, null);
    }

    /**
     * A 43×18 track with corner radius 9, half its height, so its ends are round. The 11-dp knob
     * sits at x 27 when on, ending at 38 and leaving 5 free on the right, and at x 7 when off.
     * Color shows the state, and the track becomes clickable only when onClick is given.
     */
    private void addSwitch(FrameLayout parent, int x, int y, boolean enabled, Runnable onClick) {
        FrameLayout track = new FrameLayout(parent.getContext());
        track.setBackground(roundRect(enabled ? 0xff4a90f5 : 0xfff2f2f2, 9, 0xffc8c8c8));
        track.setElevation(px(3));
        if (onClick != null) {
            track.setClickable(true);
            track.setOnClickListener(view -> onClick.run());
        }
        parent.addView(track, LayoutHelper.createFrame(scaled(43), scaled(18), Gravity.TOP | Gravity.LEFT,
                scaled(x), scaled(y), 0, 0));
        View knob = new View(parent.getContext());
        knob.setBackground(circleDrawable(enabled ? 0xffffffff : 0xffb8b8b8, 0));
        track.addView(knob, LayoutHelper.createFrame(scaled(11), scaled(11),
                Gravity.CENTER_VERTICAL | Gravity.LEFT, scaled(enabled ? 27 : 7), 0, 0, 0));
    }

    /**
     * Bold, gray, single-line label, vertically centered in a box of the given design size.
     */
    private void addCardLabel(Context context, FrameLayout parent, String value, int x, int y, int width, int height, int size) {
        TextView label = text(context, value, size, 0xff3f3f3f, true);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        label.setSingleLine(true);
        parent.addView(label, LayoutHelper.createFrame(scaled(width), scaled(height),
                Gravity.TOP | Gravity.LEFT, scaled(x), scaled(y), 0, 0));
    }

    /**
     * Draws a dashed divider across the card at the top edge of the given row, at
     * rowTop(rowIndex).
     */
    private void addSettingsDivider(FrameLayout parent, int rowIndex) {
        addDashedLine(parent, 7, rowTop(rowIndex), 325);
    }

    /**
     * The dashed view is 1 design dp tall and draws its own dash pattern in onDraw.
     */
    private void addDashedLine(FrameLayout parent, int x, int y, int width) {
        View line = new DashedLineView(parent.getContext());
        parent.addView(line, LayoutHelper.createFrame(scaled(width), scaled(1),
                Gravity.TOP | Gravity.LEFT, scaled(x), scaled(y), 0, 0));
    }

    /**
     * A solid line across the full design width at the given top.
     */
    private void addSeparator(FrameLayout parent, int top, int color) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(color);
        addView(parent, line, DESIGN_WIDTH_DP, 1, 0, top);
    }

    /**
     * Converts design width, height and x/y to scaled values and pins the child to the top-left of
     * the parent.
     */
    private void addView(FrameLayout parent, View child, int width, int height, int x, int y) {
        parent.addView(child, LayoutHelper.createFrame(scaled(width), scaled(height),
                Gravity.TOP | Gravity.LEFT, scaled(x), scaled(y), 0, 0));
    }

    /**
     * Every slice whose index matches gets a click listener. A null onClick leaves the slice
     * clickable but doing nothing.
     */
    private void bindMemberGroupManagementSlice(List<GatSliceStateRenderer.RenderedSlice> slices, int index,
            Runnable onClick) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.index != index) {
                continue;
            }
            slice.view.setClickable(true);
            slice.view.setOnClickListener(view -> {
                if (onClick != null) {
                    onClick.run();
                }
            });
        }
    }

    /**
     * Reads a boolean leniently. A missing or null key gives the fallback. A Boolean is used as
     * is, and a number is true when its int value is nonzero, so 2 gives true and 0.5 truncates to
     * 0, giving false. Any other value is trimmed, lowercased and compared with four true tokens
     * and four false tokens, and an unmatched string also gives the fallback.
     */
    private boolean jsonBoolean(JSONObject object, String key, boolean fallback) {
        if (object == null || TextUtils.isEmpty(key) || !object.has(key) || object.isNull(key)) {
            return fallback;
        }
        Object value = object.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String normalized = String.valueOf(value).trim().toLowerCase();
        if (StringDecoder._se_v1("").intern().equals(normalized)
                || StringDecoder._se_v1("").intern().equals(normalized)
                || StringDecoder._se_v1("").intern().equals(normalized)
                || StringDecoder._se_v1("").intern().equals(normalized)) {
            return true;
        }
        if (StringDecoder._se_v1("").intern().equals(normalized)
                || StringDecoder._se_v1("").intern().equals(normalized)
                || StringDecoder._se_v1("").intern().equals(normalized)
                || StringDecoder._se_v1("").intern().equals(normalized)) {
            return false;
        }
        return fallback;
    }

    /**
     * Stores the flag under the group key and, when chatId is positive, also under a key built
     * from the chat id. For example, groupId "abc" with chatId 42 writes two entries, so a later
     * lookup by either id finds it.
     */
    private static void cacheMemberVisible(String groupId, long chatId, boolean visible) {
        synchronized (MEMBER_VISIBLE_CACHE) {
            MEMBER_VISIBLE_CACHE.put(groupSettingsCacheKey(groupId, chatId), visible);
            if (chatId > 0) {
                MEMBER_VISIBLE_CACHE.put(groupSettingsCacheKey(String.valueOf(chatId), chatId), visible);
            }
        }
    }

    /**
     * Returns a boxed value, so null means nothing is cached. The primary key is tried first, and
     * the chat-id key only when the first misses and chatId is positive.
     */
    static Boolean cachedMemberVisible(String groupId, long chatId) {
        synchronized (MEMBER_VISIBLE_CACHE) {
            Boolean visible = MEMBER_VISIBLE_CACHE.get(groupSettingsCacheKey(groupId, chatId));
            if (visible == null && chatId > 0) {
                visible = MEMBER_VISIBLE_CACHE.get(groupSettingsCacheKey(String.valueOf(chatId), chatId));
            }
            return visible;
        }
    }

    /**
     * A non-empty group id is prefixed and used. Otherwise the chat id is used with a prefix, so
     * the two forms of key stay separate.
     */
    private static String groupSettingsCacheKey(String groupId, long chatId) {
        if (!TextUtils.isEmpty(groupId)) {
            return StringDecoder._se_v1("").intern() + groupId;
        }
        return StringDecoder._se_v1("").intern() + chatId;
    }

    /**
     * The size is in scaled dip, and font padding is turned off so single-line text centers
     * exactly in rows sized in design units.
     */
    private TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledFloat(size));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    /**
     * A stroke color of 0 means no border, so fully transparent black cannot be used as a stroke.
     */
    private GradientDrawable roundRect(int color, int radius, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radius));
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    private GradientDrawable circleDrawable(int color, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    /**
     * Each row is 42 design dp, so row 3 starts at 126 and row 11 at 462.
     */
    private int rowTop(int rowIndex) {
        return rowIndex * 42;
    }

    /**
     * Same fallback chain as setGroupContext: the group id, then a positive chat id as text, then
     * a fixed string.
     */
    private String currentGroupId() {
        if (!TextUtils.isEmpty(groupId)) {
            return groupId;
        }
        if (chatId > 0) {
            return String.valueOf(chatId);
        }
        return StringDecoder._se_v1("").intern();
    }

    /**
     * A Boolean is written as a JSON boolean. Otherwise text is kept as a string for one specific
     * key, and for any other key it is turned into an int with numberFromText, defaulting to 0.
     * Exceptions are swallowed, so a partly filled object can still be sent.
     */
    private JSONObject buildGroupManageSettingsPayload(String key, Boolean bool, String text) {
        JSONObject params = new JSONObject();
        try {
            putGroupPayload(params);
            if (bool != null) {
                params.put(key, bool.booleanValue());
            } else if (text != null) {
                if (StringDecoder._se_v1("").intern().equals(key)) {
                    params.put(key, text);
                } else {
                    params.put(key, numberFromText(text, 0));
                }
            }
        } catch (Exception ignored) {
        }
        return params;
    }

    /**
     * The generation is raised before the account check, so even a skipped load makes older
     * pending responses stale. The request is sent only for the currently selected account on a
     * live fragment.
     */
    private void loadGroupManageSettings(Context context) {
        final int generation = ++settingsLoadGeneration;
        final int account = getCurrentAccount();
        if (account != UserConfig.selectedAccount || destroyed) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            putGroupPayload(params);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (ok, errorCode, response) -> {
            // Drops the response if the fragment was destroyed, a newer load or context change
            // happened, or the user switched accounts while it was in flight.
            if (destroyed || generation != settingsLoadGeneration
                    || account != UserConfig.selectedAccount) {
                return;
            }
            String fallback = StringDecoder._se_v1("").intern();
            // On failure, shows a readable message from the error code when there is one, or a
            // fixed fallback. The loaded flag stays false.
            if (!ok) {
                Toast.makeText(context, TextUtils.isEmpty(errorCode)
                                ? fallback
                                : GatUserMessage.forDisplay(errorCode,
                                        StringDecoder._se_v1("").intern()),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // A success without the expected settings object is treated as a failure, so
            // settingsLoaded is never set from an incomplete response.
            if (response == null
                    || response.optJSONObject(StringDecoder._se_v1("").intern()) == null) {
                Toast.makeText(context, fallback, Toast.LENGTH_SHORT).show();
                return;
            }
            // The order matters here. The fields are filled before rebuild reads them, and the
            // silent join-request refresh runs last so its own rebuild sees the loaded settings.
            applyGroupManageSettings(response);
            settingsLoaded = true;
            rebuild(context);
            refreshJoinRequests(context, false);
        });
    }

    /**
     * Copies the settings object into the fields. Most fields keep their current value when their
     * key is missing, because the current value is passed as the opt fallback.
     */
    private void applyGroupManageSettings(JSONObject response) {
        if (response == null) {
            return;
        }
        JSONObject manage = response.optJSONObject(StringDecoder._se_v1("").intern());
        if (manage == null) {
            return;
        }
        inviteReviewEnabled = manage.optBoolean(StringDecoder._se_v1("").intern(),
                inviteReviewEnabled);
        memberInviteEnabled = manage.optBoolean(StringDecoder._se_v1("").intern(),
                memberInviteEnabled);
        pendingJoinRequestCount = manage.optInt(StringDecoder._se_v1("").intern(),
                pendingJoinRequestCount);
        // If the key is missing, the current text is parsed instead, defaulting to 1000. The
        // suffix is appended again either way, so the text is rewritten every time.
        int maxMembers = manage.optInt(StringDecoder._se_v1("").intern(),
                numberFromText(maxMembersText, 1000));
        String suffix = StringDecoder._se_v1("").intern();
        maxMembersText = maxMembers + suffix;
        virtualMembersText = manage.optInt(StringDecoder._se_v1("").intern(),
                numberFromText(virtualMembersText, 100)) + suffix;
        realUserCount = manage.optInt(StringDecoder._se_v1("").intern(),
                realUserCount);
        qrCodeVisible = manage.optBoolean(StringDecoder._se_v1("").intern(),
                qrCodeVisible);
        sendCardEnabled = manage.optBoolean(StringDecoder._se_v1("").intern(),
                sendCardEnabled);
        // Two keys are read in turn, each falling back to the previous result, so when both are
        // present the second wins.
        memberVisible = jsonBoolean(manage, StringDecoder._se_v1("").intern(),
                memberVisible);
        memberVisible = jsonBoolean(manage, StringDecoder._se_v1("").intern(),
                memberVisible);
        // The cache is updated every time settings are applied, so package code reading
        // cachedMemberVisible sees the latest loaded value.
        cacheMemberVisible(currentGroupId(), chatId, memberVisible);
        Object restrictProfile = manage.opt(StringDecoder._se_v1("").intern());
        // Only a real JSON boolean is accepted here. Strings or numbers under this key leave the
        // current value unchanged.
        if (restrictProfile instanceof Boolean) {
            restrictMemberProfile = (Boolean) restrictProfile;
        }
        hideMemberCount = jsonBoolean(manage, StringDecoder._se_v1("").intern(),
                hideMemberCount);
        // The value read from the first key only serves as the fallback, so the second key wins
        // when present and the current value is used when neither is.
        boolean adminBadgeFallback = manage.optBoolean(StringDecoder._se_v1("").intern(),
                adminBadgeVisible);
        adminBadgeVisible = manage.optBoolean(StringDecoder._se_v1("").intern(),
                adminBadgeFallback);
        inviteNoticeEnabled = manage.optBoolean(StringDecoder._se_v1("").intern(),
                inviteNoticeEnabled);
        memberReduceNoticeEnabled = manage.optBoolean(StringDecoder._se_v1("").intern(),
                memberReduceNoticeEnabled);
        String speechRateKey = StringDecoder._se_v1("").intern();
        // Updated only when the key exists, and stored as the server's string with no numeric
        // reformatting.
        if (manage.has(speechRateKey)) {
            speechRateLimitText = manage.optString(speechRateKey,
                    speechRateLimitText);
        }
        // Stored as a plain number with no suffix, with the current text's number (or 0) as the
        // fallback.
        historyMessageCountText = manage.optInt(StringDecoder._se_v1("").intern(),
                numberFromText(historyMessageCountText, 0)) + "";
    }

    /**
     * Sends one boolean setting. It returns silently while another save is pending and shows a
     * toast if settings were never loaded. The save flag stays set until the callback runs.
     */
    private void saveGroupManageSettings(Context context, String key, boolean value) {
        if (settingsSaving) {
            return;
        }
        if (!settingsLoaded) {
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        settingsSaving = true;
        JSONObject params = buildGroupManageSettingsPayload(key, value, null);
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (ok, errorCode, response) -> {
            // Cleared first so that any later early return still allows the next save.
            settingsSaving = false;
            String manageKey = StringDecoder._se_v1("").intern();
            String result;
            // For one specific key, a success also requires the returned settings object to echo
            // exactly the requested Boolean. Otherwise an error toast is shown and neither the
            // fields nor the view change.
            if (ok
                    && StringDecoder._se_v1("").intern().equals(key)) {
                JSONObject manage = response == null ? null : response.optJSONObject(manageKey);
                Object actualValue = manage == null ? null : manage.opt(key);
                if (!(actualValue instanceof Boolean) || ((Boolean) actualValue).booleanValue() != value) {
                    Toast.makeText(context,
                            StringDecoder._se_v1("").intern(),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (ok) {
                result = StringDecoder._se_v1("").intern();
            } else {
                result = TextUtils.isEmpty(errorCode)
                        ? StringDecoder._se_v1("").intern()
                        : GatUserMessage.forDisplay(errorCode,
                        StringDecoder._se_v1("").intern());
            }
            Toast.makeText(context,
                    result, Toast.LENGTH_SHORT).show();
            if (ok) {
                // Prefers the server's full settings object. Without it, only three specific keys
                // are applied locally from the requested value, and any other key keeps its old
                // state although the success toast was shown.
                if (response != null
                        && response.optJSONObject(manageKey) != null) {
                    applyGroupManageSettings(response);
                } else if (StringDecoder._se_v1("").intern().equals(key)) {
                    memberInviteEnabled = value;
                } else if (StringDecoder._se_v1("").intern().equals(key)) {
                    memberVisible = value;
                    cacheMemberVisible(currentGroupId(), chatId, memberVisible);
                } else if (StringDecoder._se_v1("").intern().equals(key)) {
                    hideMemberCount = value;
                }
                // Rebuilt only on success, so a failed toggle keeps showing the old switch
                // position.
                rebuild(context);
            }
        });
    }

    /**
     * Sends one text setting, such as a dialog result, with the same guards as the boolean
     * version. On success the response is applied, and applyGroupManageSettings ignores it if it
     * lacks the settings object.
     */
    private void saveGroupManageSettings(Context context, String key, String value) {
        if (settingsSaving) {
            return;
        }
        if (!settingsLoaded) {
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        settingsSaving = true;
        JSONObject params = buildGroupManageSettingsPayload(key, null, value);
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (ok, errorCode, response) -> {
            settingsSaving = false;
            String result;
            if (ok) {
                result = StringDecoder._se_v1("").intern();
            } else {
                result = TextUtils.isEmpty(errorCode)
                        ? StringDecoder._se_v1("").intern()
                        : GatUserMessage.forDisplay(errorCode,
                        StringDecoder._se_v1("").intern());
            }
            Toast.makeText(context,
                    result, Toast.LENGTH_SHORT).show();
            if (ok) {
                applyGroupManageSettings(response);
                rebuild(context);
            }
        });
    }

    /**
     * Fetches join requests with the group payload plus one extra fixed parameter. With showList
     * false, failures are silent and only the count is refreshed, which is how the load and review
     * paths use it.
     */
    private void refreshJoinRequests(Context context, boolean showList) {
        if (joinRequestsLoading) {
            return;
        }
        joinRequestsLoading = true;
        JSONObject params = new JSONObject();
        try {
            putGroupPayload(params);
            params.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params,
                (ok, errorCode, response) -> {
                    // Cleared before any early return, so a failed refresh does not block later
                    // ones.
                    joinRequestsLoading = false;
                    if (!ok) {
                        if (showList) {
                            Toast.makeText(context, TextUtils.isEmpty(errorCode)
                                            ? StringDecoder._se_v1("").intern()
                                            : GatUserMessage.forDisplay(errorCode,
                                            StringDecoder._se_v1("").intern()),
                                    Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    JSONArray requests = response == null ? null
                            : response.optJSONArray(StringDecoder._se_v1("").intern());
                    // The count field in the response wins, with the array length as the fallback.
                    // With no response, requests is also null, so the count becomes 0.
                    pendingJoinRequestCount = response == null ? (requests == null ? 0 : requests.length())
                            : response.optInt(StringDecoder._se_v1("").intern(),
                            requests == null ? 0 : requests.length());
                    rebuild(context);
                    if (showList) {
                        showJoinRequestsDialog(context, requests);
                    }
                });
    }

    /**
     * If settings are not loaded yet, it starts a load and shows a toast instead of navigating.
     * Otherwise it pushes the real-users page with the same group context and account, and sets
     * the flag so onResume reloads the counts when the user comes back.
     */
    private void openRealUsers(Context context) {
        if (!settingsLoaded) {
            loadGroupManageSettings(context);
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        GatGroupRealUsersActivity fragment = new GatGroupRealUsersActivity()
                .setGroupContext(currentGroupId(), chatId, groupTitle);
        fragment.setCurrentAccount(getCurrentAccount());
        realUsersPageOpened = true;
        presentFragment(fragment);
    }

    /**
     * Needs an attached activity. A null or empty array only shows a toast. Each object in the
     * array becomes a row with a two-line title and approve and reject buttons, and entries that
     * are not objects are skipped.
     */
    private void showJoinRequestsDialog(Context context, JSONArray requests) {
        if (getParentActivity() == null) {
            return;
        }
        if (requests == null || requests.length() == 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ScrollView scrollView = new ScrollView(getParentActivity());
        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        LinearLayout list = new LinearLayout(getParentActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(AndroidUtilities.dp(18), AndroidUtilities.dp(8), AndroidUtilities.dp(18),
                AndroidUtilities.dp(4));
        scrollView.addView(list, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder._se_v1("").intern());
        builder.setView(scrollView);
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        // The dialog is created before the rows so each row's success callback can dismiss it once
        // the last row is removed.
        AlertDialog dialog = builder.create();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.optJSONObject(i);
            if (request == null) {
                continue;
            }
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            list.addView(row, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT,
                    LayoutHelper.WRAP_CONTENT));

            // An empty request id is not rejected here. reviewJoinRequest catches it later and
            // re-enables the buttons.
            String requestId = request.optString(StringDecoder._se_v1("").intern(), "");
            // When the name is missing, a fixed prefix plus the request's numeric id is used.
            // optLong gives 0 when that id is also missing.
            String name = request.optString(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern() + request.optLong(StringDecoder._se_v1("").intern()));
            String phone = request.optString(StringDecoder._se_v1("").intern(), "");
            // Shows the name, a separator and the phone, or the group title when the phone is
            // empty.
            TextView phoneView = text(context, name + StringDecoder._se_v1("").intern()
                    + firstNonEmpty(phone, groupTitle), 15, 0xff000000, true);
            phoneView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            phoneView.setMaxLines(2);
            phoneView.setEllipsize(TextUtils.TruncateAt.END);
            phoneView.setMinHeight(AndroidUtilities.dp(40));
            LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(
                    LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT);
            phoneParams.topMargin = AndroidUtilities.dp(8);
            phoneParams.bottomMargin = AndroidUtilities.dp(8);
            row.addView(phoneView, phoneParams);

            LinearLayout actions = new LinearLayout(getParentActivity());
            actions.setOrientation(LinearLayout.HORIZONTAL);
            TextView approveButton = actionPill(context, StringDecoder._se_v1("").intern(), 0xff4a90f5, 0xffffffff);
            TextView rejectButton = actionPill(context, StringDecoder._se_v1("").intern(), 0xffffffff, 0xff333333);
            // Both buttons share one listener and tell the action apart by comparing references.
            // Both are disabled while the request is pending so a double tap cannot send two
            // reviews.
            View.OnClickListener actionListener = clicked -> {
                approveButton.setEnabled(false);
                rejectButton.setEnabled(false);
                reviewJoinRequest(context, requestId, clicked == approveButton, () -> {
                    list.removeView(row);
                    if (list.getChildCount() == 0) {
                        dialog.dismiss();
                    }
                }, () -> {
                    approveButton.setEnabled(true);
                    rejectButton.setEnabled(true);
                });
            };
            approveButton.setOnClickListener(actionListener);
            rejectButton.setOnClickListener(actionListener);
            LinearLayout.LayoutParams approveParams = new LinearLayout.LayoutParams(0,
                    AndroidUtilities.dp(34), 1f);
            approveParams.rightMargin = AndroidUtilities.dp(12);
            actions.addView(approveButton, approveParams);
            actions.addView(rejectButton, new LinearLayout.LayoutParams(0,
                    AndroidUtilities.dp(34), 1f));
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                    LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT);
            actionParams.bottomMargin = AndroidUtilities.dp(12);
            row.addView(actions, actionParams);
            // A divider is added after every index except the last, so a line appears between rows
            // but not after the final one.
            if (i < requests.length() - 1) {
                View line = new View(context);
                line.setBackgroundColor(0xffe5e5e5);
                row.addView(line, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT,
                        Math.max(1, AndroidUtilities.dp(1))));
            }
        }
        showDialog(dialog);
    }

    /**
     * Bold, centered text on a rounded background with a gray border, made clickable so it can act
     * as a button.
     */
    private TextView actionPill(Context context, String label, int background, int textColor) {
        TextView button = text(context, label, 14, textColor, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(roundRect(background, 7, 0xffb8b8b8));
        button.setClickable(true);
        return button;
    }

    /**
     * Approves or rejects one join request. An empty id stops before any network call with a toast
     * and onError, which re-enables the dialog buttons.
     */
    private void reviewJoinRequest(Context context, String requestId, boolean approve,
                                   Runnable onSuccess, Runnable onError) {
        if (TextUtils.isEmpty(requestId)) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            onError.run();
            return;
        }
        JSONObject params = new JSONObject();
        try {
            putGroupPayload(params);
            params.put(StringDecoder._se_v1("").intern(), requestId);
            String actionKey = StringDecoder._se_v1("").intern();
            // the approve token is sent both as the action value and as a boolean flag key
            String approveToken = StringDecoder._se_v1("").intern();
            // The action value is one of two fixed tokens, chosen by approve.
            params.put(actionKey, approve ? approveToken
                    : StringDecoder._se_v1("").intern());
            params.put(approveToken, approve);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (ok, errorCode, response) -> {
            // A success toast depends on the action. On failure, a readable message from the error
            // code is shown, or a fixed fallback when that message is empty.
            Toast.makeText(context,
                    ok ? approve ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern()
                            : firstNonEmpty(
                            GatUserMessage.forDisplay(errorCode,
                                    StringDecoder._se_v1("").intern()),
                            StringDecoder._se_v1("").intern()),
                    Toast.LENGTH_SHORT).show();
            // onSuccess removes the dialog row first. The count is then decremented locally, never
            // below 0, so the card updates at once, and the silent refresh brings it back in line
            // with the server.
            if (ok) {
                onSuccess.run();
                pendingJoinRequestCount = Math.max(0, pendingJoinRequestCount - 1);
                rebuild(context);
                refreshJoinRequests(context, false);
            } else {
                onError.run();
            }
        });
    }

    /**
     * Re-creates the whole page from the current fields. The scroll offset is read before
     * removeAllViews because buildPage replaces settingsScrollView.
     */
    private void rebuild(Context context) {
        int scrollY = settingsScrollView == null ? 0 : settingsScrollView.getScrollY();
        root.removeAllViews();
        root.setBackgroundColor(0xffededed);
        buildPage(context);
        ScrollView scrollView = settingsScrollView;
        // The restore is posted so it runs after the new content is laid out. An immediate
        // scrollTo on unmeasured content would be clamped to 0.
        scrollView.post(() -> scrollView.scrollTo(0, scrollY));
    }

    /**
     * Screen width in dp divided by 375. A width of 0 or less, such as before the display size is
     * known, falls back to 375, which gives a factor of 1. A 411.4 dp wide screen gives about
     * 1.097.
     */
    private void updateScaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0) {
            width = DESIGN_WIDTH_DP;
        }
        scaleFactor = width / DESIGN_WIDTH_DP;
    }

    /**
     * Scales the design dp first, then converts to pixels. Used for radii, strokes, elevation and
     * padding that are not passed through LayoutHelper.
     */
    private int px(float dp) {
        return AndroidUtilities.dp(dp * scaleFactor);
    }

    /**
     * Negative values pass through unchanged, so MATCH_PARENT and WRAP_CONTENT keep their meaning.
     * Positive values are scaled and rounded but stay in dp, because LayoutHelper converts them.
     */
    private int scaled(int dp) {
        if (dp < 0) {
            return dp;
        }
        return Math.round(dp * scaleFactor);
    }

    /**
     * Unrounded scaling, used for text size in dip.
     */
    private float scaledFloat(float dp) {
        return dp * scaleFactor;
    }

    /**
     * Makes a view tappable and focusable, and visible to accessibility with an optional
     * description. A null view or null onClick leaves it untouched.
     */
    private void markRowAction(View view, String contentDescription, Runnable onClick) {
        if (view == null || onClick == null) {
            return;
        }
        view.setClickable(true);
        view.setFocusable(true);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (!TextUtils.isEmpty(contentDescription)) {
            view.setContentDescription(contentDescription);
        }
        view.setOnClickListener(view1 -> onClick.run());
    }

    /**
     * Overload with no accessibility description.
     */
    private void addRowHit(FrameLayout parent, int top, int height, Runnable onClick) {
        addRowHit(parent, top, height, null, onClick);
    }

    /**
     * Adds a transparent overlay, full width and row height, at the row's top. Callers add it last
     * so it sits above the row's other views and takes taps anywhere in the row. A null onClick
     * adds nothing.
     */
    private void addRowHit(FrameLayout parent, int top, int height, String contentDescription, Runnable onClick) {
        if (onClick == null) {
            return;
        }
        FrameLayout hit = new FrameLayout(parent.getContext());
        hit.setBackgroundColor(Color.TRANSPARENT);
        markRowAction(hit, contentDescription, onClick);
        hit.setMinimumHeight(scaled(height));
        parent.addView(hit, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, scaled(height),
                Gravity.TOP | Gravity.LEFT, 0, scaled(top), 0, 0));
    }

    /**
     * Fills the field with the number parsed from the current text, or min when none is found. On
     * confirm, the input is parsed with -1 as the fallback, so an empty field is rejected. Values
     * outside [min, max] show a range toast: with min 1 and max 200000, an input of 0 is refused.
     * A valid value is saved as the number plus suffix.
     */
    private void showNumericEditDialog(Context context, String title, String settingKey, String currentText,
                                       String suffix, int min, int max) {
        if (getParentActivity() == null) {
            return;
        }
        FrameLayout container = new FrameLayout(getParentActivity());
        container.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(8), AndroidUtilities.dp(24),
                AndroidUtilities.dp(12));
        EditText editText = new EditText(getParentActivity());
        editText.setSingleLine(true);
        // TYPE_CLASS_NUMBER accepts digits only, so the keyboard cannot enter a sign or a decimal
        // point.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setSelectAllOnFocus(true);
        editText.setText(String.valueOf(numberFromText(currentText, min)));
        editText.setSelection(editText.length());
        container.addView(editText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48,
                Gravity.TOP | Gravity.LEFT));

        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setView(container);
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> {
            String input = editText.getText() == null ? "" : editText.getText().toString().trim();
            int value = numberFromText(input, -1);
            if (value < min || value > max) {
                Toast.makeText(context,
                        StringDecoder._se_v1("").intern() + min + StringDecoder._se_v1("").intern() + max
                                + StringDecoder._se_v1("").intern(),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            saveGroupManageSettings(context, settingKey, value + suffix);
        });
        showDialog(builder.create());
    }

    /**
     * Removes the matches of a fixed pattern, then parses what remains as an int. Empty input,
     * nothing left after the removal, or a parse failure such as overflow past Integer.MAX_VALUE
     * all return the fallback.
     */
    private int numberFromText(String value, int fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        try {
            String digits = value.replaceAll(StringDecoder._se_v1("").intern(), "");
            if (!TextUtils.isEmpty(digits)) {
                return Integer.parseInt(digits);
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /**
     * Returns value unless it is null or empty, in which case fallback is returned.
     */
    private String firstNonEmpty(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * A one-line dashed stroke drawn along the top edge of the view, used as the divider between
     * card rows.
     */
    private class DashedLineView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashedLineView(Context context) {
            super(context);
            paint.setColor(0xffb6b6b6);
            paint.setStyle(Paint.Style.STROKE);
            // Never thinner than one pixel, so the divider stays visible on low-density screens.
            paint.setStrokeWidth(Math.max(1, px(1)));
            // Dashes 5 design dp long with 4 dp gaps, scaled like the rest of the page.
            float[] intervals = new float[]{px(5), px(4)};
            paint.setPathEffect(new DashPathEffect(intervals, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float y = 0;
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }

    /**
     * Every request carries the group id from currentGroupId, and the chat id only when it is
     * positive. Null params are ignored, and put exceptions are swallowed so callers can keep
     * adding fields.
     */
    private void putGroupPayload(JSONObject params) {
        if (params == null) {
            return;
        }
        try {
            params.put(StringDecoder._se_v1("").intern(), currentGroupId());
            if (chatId > 0) {
                params.put(StringDecoder._se_v1("").intern(), chatId);
            }
        } catch (Exception ignored) {
        }
    }
}
