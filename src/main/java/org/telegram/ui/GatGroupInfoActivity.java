/*
 * Shows one group's info page and lets the user act on it: a member strip, an info card, a
 * management card for owners and admins, a personal settings card, popup menus and edit dialogs.
 * Every view is built from the fields by rebuild(), which clears root, lays the page out again at
 * 375dp design coordinates scaled by scaleFactor, and restores the scroll position.
 * loadGroupProfile fetches the profile through GatProtocolRepository, and applyGroupProfile copies
 * the reply into the fields. Each save builds a payload with putGroupPayload, updates the fields
 * from the reply, then rebuilds. Generation counters and account checks drop replies that arrive
 * after a pause, a newer request or an account switch.
 */
package org.telegram.ui;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.GatGroupMessageDeletion;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.LayoutHelper;
import java.util.List;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.Toast;
import org.telegram.messenger.AndroidUtilities;
import android.graphics.drawable.GradientDrawable;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.GatUserMessage;
import org.telegram.tgnet.TLObject;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.messenger.GatNotificationSettings;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.content.Intent;

/**
 * Acts as a tab page, receives avatar picks and uploads from ImageUpdater, and listens on
 * NotificationCenter for mute changes that affect the current user in this group.
 */
public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {
    // Horizontal dashed separator drawn across its full width.
    private class DashedLineView extends View {
        /**
         * Shared by every dashed line; the stroke width and dash lengths are fixed when the view
         * is built, so a later change to scaleFactor only affects new instances.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashedLineView(Context context) {
            super(context);
            paint.setColor(0xffb6b6b6);
            paint.setStyle(Paint.Style.STROKE);
            // px(1) can round to 0 when the scale is small; the max keeps the stroke visible.
            paint.setStrokeWidth(Math.max(1, px(1)));
            // Dashes of 5dp separated by 4dp gaps, both scaled like the rest of the layout.
            paint.setPathEffect(new DashPathEffect(new float[]{px(5), px(4)}, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The line is drawn at y = 0, so callers give this view a height of 1 and put it at
            // the top edge of a row.
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        }
    }

    /**
     * One member entry parsed from the profile reply; userId can be 0 when the reply had no usable
     * id, and such entries get an initial-letter avatar instead of a user avatar.
     */
    private static class GroupMemberPreview {
        final String name;
        final String role;
        final long userId;

        GroupMemberPreview(long userId, String name, String role) {
            this.userId = userId;
            this.name = name;
            this.role = role;
        }
    }

    /**
     * Top-level container returned as fragmentView; rebuild() removes all its children and adds
     * them again in draw order: scroll content, top bar, menu, dialogs.
     */
    private FrameLayout root;
    /**
     * Child of the scroll view that holds the cards; it is replaced on every rebuild, so no caller
     * should keep a reference to it across rebuilds.
     */
    private FrameLayout content;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Filled by applyGroupMembers in reply order, except that members with one particular role are
     * moved to the front.
     */
    private final ArrayList<GroupMemberPreview> groupMemberPreviews = new ArrayList<>();
    /**
     * Screen width in dp divided by 375; it stays 1 until updateScaleFactor runs in createView.
     */
    private float scaleFactor = 1f;
    private long chatId;
    /**
     * Selects which popup rebuild() draws: MENU_OWNER, MENU_ADMIN, or the value 2 that is shared
     * by MENU_EXIT, MENU_EXIT_MEMBER and MENU_SIMPLE.
     */
    private int menuMode = MENU_NONE;
    private boolean messageMuted;
    private boolean allMuted;
    private boolean chatPinned;
    private boolean memberPsdLayout;
    /**
     * Either of these two dialog flags makes rebuild() draw a dialog above the page; the dialog
     * mask clears both of them.
     */
    private boolean introDialogVisible;
    private boolean nickDialogVisible;
    private boolean groupNicknameCanModify = true;
    /**
     * Chooses between editing the group title and editing the user's own nickname when
     * nickDialogVisible is set.
     */
    private boolean editingGroupTitle = true;
    /**
     * Set while a history-clear request is in flight; it blocks a second request and changes the
     * clear button label.
     */
    private boolean clearHistorySubmitting;
    /**
     * groupProfileLoading is true while a profile read is in flight; groupProfileLoaded records
     * whether the last read reported success; groupProfileLoadFailed makes the page show the error
     * text instead of data.
     */
    private boolean groupProfileLoading;
    private boolean groupProfileLoaded;
    private boolean groupProfileLoadFailed;
    private boolean groupProfileSaving;
    private boolean nicknameSaving;
    private boolean groupLifecycleSubmitting;
    private boolean groupJoinSubmitting;
    private boolean groupReportSubmitting;
    private boolean groupSettingsSaving;
    private boolean groupNicknameModifiedThisMonth;
    private boolean groupProfileForQa;
    private boolean groupMembersLoaded;
    /**
     * Each of these counters is increased to invalidate replies that are still in flight; a
     * callback compares the value it captured with the current value and returns early when they
     * differ.
     */
    private int groupProfileReadGeneration;
    private int groupSettingsGeneration;
    private int groupLifecycleGeneration;
    /**
     * Pending fallback that runs if the lifecycle request does not answer within
     * GROUP_LIFECYCLE_TIMEOUT_MS; it is cancelled once a reply is handled or the fragment is
     * destroyed.
     */
    private Runnable groupLifecycleTimeout;
    /**
     * Created lazily by ensureGroupAvatarUpdater the first time the avatar is edited, and cleared
     * in onFragmentDestroy.
     */
    private ImageUpdater groupAvatarUpdater;
    private boolean canViewMemberProfiles;
    private boolean groupCanInvite;
    private boolean groupCanDeleteNotices;
    private boolean groupCanClearHistoryForAll;
    private boolean groupAvatarSaving;
    /**
     * Increased when an avatar upload starts and when the profile save finishes, so the 20-second
     * timeout in didUploadPhoto can tell whether its own upload is still pending.
     */
    private int groupAvatarSaveGeneration;
    private long groupAvatarPhotoId;
    private String groupId = StringDecoder._se_v1("").intern();
    private String groupTitle = "";
    private String groupNotice = "";
    private String groupDescription = "";
    private String groupOwner = "";
    private String groupNickname = "";
    private String groupAvatarKey = StringDecoder._se_v1("").intern();
    private String groupProfileErrorText = "";
    private JSONObject muteSchedule;
    private int groupMemberCount;
    /**
     * -1 means the muted count is unknown; the management card then shows placeholder text instead
     * of a number.
     */
    private int groupMutedCount = -1;
    private String groupMemberStatus = StringDecoder._se_v1("").intern();
    private String groupJoinRequestStatus = "";
    private String groupRejectReason = "";
    private boolean groupMemberVisible;
    /**
     * Starts as true so the member count stays hidden until the profile says it may be shown.
     */
    private boolean groupHideMemberCount = true;
    private boolean groupIsOwner;
    private boolean groupIsAdmin;
    private boolean groupCanManage;
    private boolean groupDissolved;
    private boolean groupProfileNeedsRefresh;
    /**
     * Set by the group-card entry point; it enables the join or open button and, together with the
     * load state, the restricted card layout.
     */
    private boolean showMembershipActionPanel;
    private static final int INFO_DETAIL_ROW_COUNT = 5;

    private static final int CLEAR_HISTORY_BUTTON_HEIGHT_DP = 34;

    private static final String DEFAULT_GROUP_ID = "";
    /**
     * All layout numbers in this class are dp on a 375dp-wide design and pass through s() or px()
     * before use.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 58;

    private static final boolean GROUP_QR_ENTRY_VISIBLE = false;
    private ScrollView groupInfoScrollView;

    private static final int MINE_CARD_HEIGHT_DP = 168;
    private static final int MANAGE_CARD_HEIGHT_DP = 168;
    private static final int INFO_CARD_HEIGHT_DP = 270;
    private static final int INFO_ROW_HEIGHT_DP = 42;
    private static final int INFO_AVATAR_ROW_HEIGHT_DP = 60;
    private static final int MEMBER_STRIP_HIDDEN_HEIGHT_DP = 106;
    private static final int MEMBER_STRIP_VISIBLE_HEIGHT_DP = 148;
    private static final int MEMBER_STRIP_BOTTOM_GAP_DP = 14;
    private static final int MEMBER_CLEAR_BUTTON_HEIGHT_DP = 42;
    private static final int STATUS_OFFSET_DP = 50;

    /**
     * Only one popup can be open at a time, because rebuild() checks these values in an else-if
     * chain.
     */
    private static final int MENU_NONE = 0;
    private static final int MENU_OWNER = 1;
    private static final int MENU_EXIT = 2;
    private static final int MENU_ADMIN = 3;

    /**
     * Cards are white with 14dp rounded corners and an elevation shadow; clipChildren is off so
     * children placed past the card edge are still drawn.
     */
    private FrameLayout addCard(int x, int y, int width, int height) {
        FrameLayout card = new FrameLayout(root.getContext());
        card.setClipChildren(false);
        card.setBackground(roundRect(Color.WHITE, 14, 0));
        card.setElevation(px(4));
        addView(content, card, width, height, x, y);
        return card;
    }

    private void addClearHistoryButton(Context context, int y) {
        // The button is not added at all when GatGroupMessageDeletion reports that this dialog
        // cannot be deleted, which leaves the space below the card empty.
        if (!GatGroupMessageDeletion.canDelete(currentAccount, -chatId)) return;
        TextView button = text(context, clearHistorySubmitting ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 16, Color.RED, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(roundRect(Color.WHITE, 10, 0xffb8b8b8));
        button.setClickable(true);
        // This button asks to clear history only for the current user; the clear-for-everyone path
        // uses the red button built in buildMineCard.
        button.setOnClickListener(v -> confirmClearGroupChatHistory(context, false));
        // 160dp wide and centered horizontally, with y taken as design dp from the top of content.
        content.addView(button, LayoutHelper.createFrame(s(160), s(CLEAR_HISTORY_BUTTON_HEIGHT_DP), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, s(y), 0, 0));
    }

    /**
     * Builds an 89x38 image-backed dialog button; the label is white only on the confirm image.
     * The button is returned so a caller can disable it.
     */
    private FrameLayout addDialogButton(Context context,
                                        FrameLayout dialog,
                                        String text,
                                        int resource,
                                        int x,
                                        int y,
                                        Runnable action) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(v -> action.run());
        dialog.addView(button, LayoutHelper.createFrame(s(89), s(38), Gravity.TOP | Gravity.LEFT, s(x), s(y), 0, 0));
        button.addView(cutImage(context, resource, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView label = text(context, text, 22, resource == R.drawable.im_group_dialog_confirm_btn ? Color.WHITE : Color.BLACK, true);
        label.setGravity(Gravity.CENTER);
        button.addView(label, LayoutHelper.createFrame(-1, -1));
        return button;
    }

    private ImageView addImage(FrameLayout parent, Context context, int resource, int ownerWidth, int ownerHeight, int x, int y, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, resource, scaleType);
        addView(parent, imageView, ownerWidth, ownerHeight, x, y);
        return imageView;
    }

    private void addInfoRow(Context context, FrameLayout parent, String title, String value, int y, int heightDp, boolean arrow, Runnable action) {
        // Rows whose title matches one fixed value are dropped when complaint reporting is turned
        // off for the account, so the report row disappears but no other row moves.
        if (StringDecoder._se_v1("").intern().equals(title) && !GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        FrameLayout row = new FrameLayout(context);
        // A row without an action is not clickable, so taps on it reach nothing.
        row.setClickable(action != null);
        if (action != null) {
            row.setOnClickListener(v -> action.run());
        }
        parent.addView(row, LayoutHelper.createFrame(-1, s(heightDp), Gravity.TOP | Gravity.LEFT, 0, s(y), 0, 0));

        TextView titleView = text(context, title, 17, 0xff6f6f6f, true);
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The member layout uses a wider title column and a larger left margin than the normal
        // layout.
        row.addView(titleView, LayoutHelper.createFrame(s(memberPsdLayout ? 135 : 120), -1, Gravity.TOP | Gravity.LEFT, s(memberPsdLayout ? 35 : 24), 0, 0, 0));

        if (!TextUtils.isEmpty(value)) {
            TextView valueView = text(context, value, 17, Color.BLACK, true);
            valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            valueView.setSingleLine(true);
            valueView.setEllipsize(TextUtils.TruncateAt.END);
            // With the normal layout the value is 135dp wide with a 58dp right margin when an edit
            // arrow is shown (the arrow sits 28dp from the right), and 169dp wide with a 24dp
            // margin when it is not.
            int valueWidth = memberPsdLayout ? 118 : arrow ? 135 : 169;
            row.addView(valueView, LayoutHelper.createFrame(s(valueWidth), -1, Gravity.TOP | Gravity.RIGHT, 0, 0, s(arrow ? 58 : memberPsdLayout ? 45 : 24), 0));
        }
        if (arrow) {
            row.addView(cutImage(context, R.drawable.im_group_info_edit, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(24), s(24), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(28), 0));
        }
        // The dashed separator is drawn at the row's own top, so the row at y = 0 has no line
        // above it.
        if (y > 0) {
            parent.addView(new DashedLineView(context), LayoutHelper.createFrame(-1, 1, Gravity.TOP | Gravity.LEFT, s(10), s(y), s(10), 0));
        }
    }

    private void addInfoRow(Context context, FrameLayout parent, String title, String value, int y, boolean arrow, Runnable action) {
        addInfoRow(context, parent, title, value, y, INFO_ROW_HEIGHT_DP, arrow, action);
    }

    private void addMember(Context context,
                           FrameLayout parent,
                           int resource,
                           String name,
                           int x,
                           int y) {
        // Avatars here are fixed drawable resources; this helper is used only by the member
        // layout's static strip.
        parent.addView(cutImage(context, resource, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(58), s(58), Gravity.TOP | Gravity.LEFT, s(x), s(y), 0, 0));
        TextView label = text(context, name, 18, Color.BLACK, true);
        label.setGravity(Gravity.CENTER);
        // The 70dp label starts 6dp left of the 58dp avatar, which centers it: 6 + 58 + 6 = 70.
        parent.addView(label, LayoutHelper.createFrame(s(70), s(26), Gravity.TOP | Gravity.LEFT, s(x - 6), s(y + 73), 0, 0));
    }

    private void addMemberAction(Context context,
                                 FrameLayout parent,
                                 String name,
                                 boolean plus,
                                 int x,
                                 int y) {
        // Overload that adds the action without a click handler.
        addMemberAction(context, parent, name, plus, x, y, null);
    }

    private void addMemberAction(Context context,
                                 FrameLayout parent,
                                 String name,
                                 boolean plus,
                                 int x,
                                 int y,
                                 Runnable action) {
        FrameLayout button = new FrameLayout(context);
        // The circle, its label and the larger hit area below all bind the same action, so a tap
        // anywhere over the avatar or its name triggers it.
        bindAction(button, name, action);
        int size = memberPsdLayout ? 58 : 52;
        parent.addView(button, LayoutHelper.createFrame(s(size), s(size), Gravity.TOP | Gravity.LEFT, s(x), s(y), 0, 0));
        button.addView(cutImage(context, R.drawable.im_group_info_member_circle, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(-1, -1));
        // The horizontal bar is drawn for both kinds; the plus adds a vertical bar of the same
        // size on top.
        button.addView(cutImage(context, plus ? R.drawable.im_group_info_member_plus_h : R.drawable.im_group_info_member_minus, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(42), s(6), Gravity.CENTER));
        if (plus) {
            button.addView(cutImage(context, R.drawable.im_group_info_member_plus_v, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(6), s(42), Gravity.CENTER));
        }

        TextView label = text(context, name, 18, Color.BLACK, true);
        label.setGravity(Gravity.CENTER);
        bindAction(label, name, action);
        parent.addView(label, LayoutHelper.createFrame(s(memberPsdLayout ? 70 : 66), s(memberPsdLayout ? 26 : 24), Gravity.TOP | Gravity.LEFT, s(x - (memberPsdLayout ? 6 : 7)), s(y + (memberPsdLayout ? 73 : 58)), 0, 0));

        FrameLayout hitArea = new FrameLayout(context);
        bindAction(hitArea, name, action);
        // The hit area is wider and taller than the button and label together, for example 66x94dp
        // starting 7dp left of and 6dp above a 52dp button in the normal layout.
        parent.addView(hitArea, LayoutHelper.createFrame(s(memberPsdLayout ? 78 : 66), s(memberPsdLayout ? 112 : 94), Gravity.TOP | Gravity.LEFT, s(x - (memberPsdLayout ? 10 : 7)), s(y - 6), 0, 0));
    }

    private void addMemberStripState(Context context, FrameLayout parent, String name) {
        // Shows a message such as a loading or error text in place of the avatars, 80dp tall and
        // 24dp from the strip's top.
        TextView state = text(context, name, 15, 0xff777777, false);
        state.setGravity(Gravity.CENTER);
        parent.addView(state, LayoutHelper.createFrame(-1, s(80), Gravity.TOP | Gravity.LEFT, 0, s(24), 0, 0));
    }

    /**
     * Menu entries are 123x36dp image buttons placed at a given y inside the popup box, with a
     * ring drawn at the right edge.
     */
    private void addMenuButton(Context context, FrameLayout parent, String text, int y, Runnable action) {
        FrameLayout menu = new FrameLayout(context);
        menu.setClickable(action != null);
        if (action != null) {
            menu.setOnClickListener(v -> action.run());
        }
        parent.addView(menu, LayoutHelper.createFrame(s(123), s(36), Gravity.TOP | Gravity.LEFT, s(13), s(y), 0, 0));
        menu.addView(cutImage(context, R.drawable.im_group_owner_menu_button, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));

        TextView label = text(context, text, 19, Color.BLACK, true);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        menu.addView(label, LayoutHelper.createFrame(s(90), -1, Gravity.TOP | Gravity.LEFT, s(11), 0, 0, 0));

        menu.addView(circle(context, Color.TRANSPARENT, 0xff777777), LayoutHelper.createFrame(s(21), s(21), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(11), 0));
    }

    private void addMenuMask(Context context) {
        // The mask covers everything below the 108dp header (50dp status band plus 58dp top bar),
        // dims it, and closes the menu on a tap; being clickable, it also stops taps from reaching
        // the cards beneath.
        View mask = new View(context);
        mask.setBackgroundColor(0x99ffffff);
        mask.setClickable(true);
        mask.setOnClickListener(v -> {
            menuMode = MENU_NONE;
            rebuild(context);
        });
        root.addView(mask, LayoutHelper.createFrame(-1, -1, Gravity.TOP | Gravity.LEFT, 0, s(108), 0, 0));
    }

    private void addRealMember(Context context,
                               FrameLayout parent,
                               GroupMemberPreview member,
                               int x,
                               int y) {
        View avatar = realMemberAvatar(context, member);
        // 52dp avatar placed at a slot position taken from buildRealMemberStrip.
        parent.addView(avatar, LayoutHelper.createFrame(s(52), s(52), Gravity.TOP | Gravity.LEFT, s(x), s(y), 0, 0));
        TextView label = text(context, member.name, 15, Color.BLACK, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        parent.addView(label, LayoutHelper.createFrame(s(66), s(24), Gravity.TOP | Gravity.LEFT, s(x - 7), s(y + 58), 0, 0));
        // Taps open the member's privacy page only when the profile allows viewing member profiles
        // and the last load succeeded; otherwise avatar and name do nothing.
        if (canViewMemberProfiles && groupProfileLoaded && !groupProfileLoadFailed) {
            View.OnClickListener openPrivacy = v -> GatGroupPrivacy.openMember(this, chatId, currentGroupId(), member.userId, member.name);
            avatar.setOnClickListener(openPrivacy);
            label.setOnClickListener(openPrivacy);
        }
    }

    private void addSeparator(FrameLayout parent, int y, int color) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(color);
        // Separators span the whole 375dp design width and are 1dp tall after scaling.
        addView(parent, line, 375, 1, 0, y);
    }

    private void addSwitch(FrameLayout parent, int x, int y) {
        // Non-interactive switch shown in the off state.
        addSwitch(parent, x, y, false, null);
    }

    /**
     * The switch does not flip itself; it draws the field value passed in, and the new state
     * appears only after the action changes the field and calls rebuild().
     */
    private void addSwitch(FrameLayout parent, int x, int y, boolean enabled, Runnable action) {
        FrameLayout switchView = new FrameLayout(root.getContext());
        switchView.setBackground(roundRect(enabled ? 0xff1976f8 : 0xfff2f2f2, 12, enabled ? 0 : 0xffc8c8c8));
        switchView.setElevation(px(3));
        switchView.setClickable(action != null);
        switchView.setSelected(enabled);
        if (action != null) {
            switchView.setOnClickListener(v -> action.run());
        }
        parent.addView(switchView, LayoutHelper.createFrame(s(45), s(23), Gravity.TOP | Gravity.LEFT, s(x), s(y), 0, 0));
        View thumb = new View(root.getContext());
        thumb.setBackground(circleDrawable(enabled ? Color.WHITE : 0xffbdbdbd, enabled ? 0 : 0xffe0e0e0));
        // The 14dp thumb sits 6dp from the left when off and 25dp when on, leaving 6dp on the
        // right in a 45dp track (25 + 14 + 6 = 45).
        switchView.addView(thumb, LayoutHelper.createFrame(s(14), s(14), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(enabled ? 25 : 6), 0, 0, 0));
    }

    private void addSwitchCentered(FrameLayout parent, int x, int areaY, int rowHeight, boolean enabled, Runnable action) {
        // Centers the 23dp switch vertically in the row; for a row at 42dp with height 42 the top
        // is 42 + round(19 / 2) = 52.
        addSwitch(parent, x, centeredTop(areaY, rowHeight, 23), enabled, action);
    }

    private void addView(FrameLayout parent, View view, int ownerWidth, int ownerHeight, int x, int y) {
        // Converts design sizes and offsets with s(), so every view added this way lines up with
        // the 375dp design grid.
        parent.addView(view, LayoutHelper.createFrame(s(ownerWidth), s(ownerHeight), Gravity.TOP | Gravity.LEFT, s(x), s(y), 0, 0));
    }

    // Returns true when the cached visibility changed the current state.
    private boolean applyCachedMemberVisibility() {
        // A value cached by GatGroupManagementActivity takes precedence over the server value;
        // null means nothing is cached for this group.
        Boolean cached = GatGroupManagementActivity.cachedMemberVisible(currentGroupId(), chatId);
        if (cached != null && groupMemberVisible != cached) {
            groupMemberVisible = cached;
            return true;
        }
        return false;
    }

    private void applyGroupMembers(JSONArray members) {
        // The list is cleared and marked loaded even when the array is null, so the strip shows
        // its empty state rather than a loading message.
        groupMemberPreviews.clear();
        groupMembersLoaded = true;
        if (members == null) return;
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member == null) continue;
            // The id is read from one key, falling back to a second key, and defaults to 0.
            long fallbackId = member.optLong(StringDecoder._se_v1("").intern(), 0L);
            long userId = member.optLong(StringDecoder._se_v1("").intern(), fallbackId);
            // The display name is the first non-empty of three fields, then a fixed prefix joined
            // with the id; an entry with no name and no positive id is skipped.
            String name = firstNonEmpty(member.optString(StringDecoder._se_v1("").intern(), ""),
                    member.optString(StringDecoder._se_v1("").intern(), ""),
                    member.optString(StringDecoder._se_v1("").intern(), ""),
                    userId > 0 ? StringDecoder._se_v1("").intern() + userId : "");
            if (TextUtils.isEmpty(name)) continue;
            GroupMemberPreview preview = new GroupMemberPreview(userId, name, normalizedGroupRole(member.optString(StringDecoder._se_v1("").intern(), "")));
            // Members with this role are inserted at index 0, so several of them end up in reverse
            // reply order ahead of everyone else.
            if (StringDecoder._se_v1("").intern().equals(preview.role)) {
                groupMemberPreviews.add(0, preview);
            } else {
                groupMemberPreviews.add(preview);
            }
        }
    }

    private void applyGroupProfile(JSONObject data) {
        // Evaluated before any field is read, so the privacy flag reflects this reply even if the
        // group object is missing.
        canViewMemberProfiles = GatGroupPrivacy.canViewProfiles(data);
        // The group object is looked up under two keys in turn and falls back to the whole reply,
        // so group is never null after these lines.
        JSONObject group = data.optJSONObject(StringDecoder.decodeString("").intern());
        if (group == null) group = data.optJSONObject(StringDecoder.decodeString("").intern());
        if (group == null) group = data;
        final String meKey = StringDecoder.decodeString("").intern();
        if (group != null) {
            // Each field keeps its previous value when the key is missing, so a partial reply such
            // as a settings-save result leaves the other fields unchanged.
            groupTitle = group.optString(StringDecoder.decodeString("").intern(), groupTitle);
            groupNotice = group.optString(StringDecoder.decodeString("").intern(), groupNotice);
            groupDescription = group.optString(StringDecoder.decodeString("").intern(), groupDescription);
            groupOwner = group.optString(StringDecoder.decodeString("").intern(), groupOwner);
            groupNickname = group.optString(StringDecoder.decodeString("").intern(), groupNickname);
            groupAvatarKey = group.optString(StringDecoder.decodeString("").intern(), groupAvatarKey);
            groupAvatarPhotoId = group.optLong(StringDecoder.decodeString("").intern(), groupAvatarPhotoId);
            final String countKey = StringDecoder.decodeString("").intern();
            // The count starts from the group's own count, or the previous count when the key is
            // absent.
            int publicCount = group.optInt(countKey, groupMemberCount);
            final JSONObject meStats = data.optJSONObject(meKey);
            // The extra count is added only when the group reported a count and the per-user block
            // exists; for example 10 + 3 gives 13, and a reported 500000 is clamped to 200000.
            if (group.has(countKey) && meStats != null) {
                // add the separately reported member count, clamped to [0, 200000]
                publicCount += Math.max(0, Math.min(200000, meStats.optInt(StringDecoder.decodeString("").intern(), 0)));
            }
            // A zero or negative result keeps the earlier count.
            if (publicCount > 0) groupMemberCount = publicCount;
        }
        applyGroupMembers(data.optJSONArray(StringDecoder.decodeString("").intern()));
        // If no count is known yet, the number of parsed member entries is used instead.
        if (groupMembersLoaded && groupMemberCount <= 0) groupMemberCount = groupMemberPreviews.size();
        // A nickname at the top level of the reply overrides the group's value; an empty result
        // falls back to the current user's display name.
        groupNickname = data.optString(StringDecoder.decodeString("").intern(), groupNickname);
        if (TextUtils.isEmpty(groupNickname)) {
            final TLRPC.User currentUser = UserConfig.getInstance(currentAccount).getCurrentUser();
            groupNickname = currentUser == null ? "" : UserObject.getUserName(currentUser);
        }
        JSONObject me = data.optJSONObject(meKey);
        // Each per-user flag keeps its previous value when the reply leaves it out.
        if (me != null) {
            chatPinned = jsonBoolean(me, StringDecoder.decodeString("").intern(), chatPinned);
            messageMuted = jsonBoolean(me, StringDecoder.decodeString("").intern(), messageMuted);
            allMuted = jsonBoolean(me, StringDecoder.decodeString("").intern(), allMuted);
            groupMutedCount = me.optInt(StringDecoder.decodeString("").intern(), groupMutedCount);
            muteSchedule = me.optJSONObject(StringDecoder.decodeString("").intern());
            groupMemberVisible = jsonBoolean(me, StringDecoder.decodeString("").intern(), groupMemberVisible);
            // The inner lookup uses the group's value only when the per-user block has none.
            groupHideMemberCount = resolveHideMemberCountSetting(group == null ? null : group, me);
            groupNicknameModifiedThisMonth = jsonBoolean(me, StringDecoder.decodeString("").intern(), groupNicknameModifiedThisMonth);
            // When the reply gives no explicit permission, the nickname may be changed only if it
            // has not been changed this month.
            groupNicknameCanModify = jsonBoolean(me, StringDecoder.decodeString("").intern(), !groupNicknameModifiedThisMonth);
        }
        // Applied after the server value so a change saved on the management page still shows even
        // if this reply is older.
        applyCachedMemberVisibility();
        final JSONObject myMember = data.optJSONObject(StringDecoder.decodeString("").intern());
        final String statusKey = StringDecoder.decodeString("").intern();
        // The membership status is the first non-empty, trimmed value from the group, the user's
        // member record, the per-user block, and finally the previous status.
        groupMemberStatus = firstNonEmpty(
                group.optString(statusKey, ""),
                myMember == null ? "" : myMember.optString(statusKey, ""),
                me == null ? "" : me.optString(statusKey, ""),
                groupMemberStatus
        );
        final String groupJoinStatus = group.optString(StringDecoder.decodeString("").intern(), "");
        final String joinStatusKey = StringDecoder.decodeString("").intern();
        // The join request status and reject reason below use the same four-level fallback as the
        // status.
        groupJoinRequestStatus = firstNonEmpty(
                groupJoinStatus,
                myMember == null ? "" : myMember.optString(joinStatusKey, ""),
                me == null ? "" : me.optString(joinStatusKey, ""),
                groupJoinRequestStatus
        );
        final String rejectReasonKey = StringDecoder.decodeString("").intern();
        groupRejectReason = firstNonEmpty(
                group.optString(rejectReasonKey, ""),
                myMember == null ? "" : myMember.optString(rejectReasonKey, ""),
                me == null ? "" : me.optString(rejectReasonKey, ""),
                groupRejectReason
        );
        final String roleKey = StringDecoder.decodeString("").intern();
        // Only the group and member record are consulted for the role, and the result is
        // normalized before comparison.
        final String role = normalizedGroupRole(firstNonEmpty(
                group.optString(roleKey, ""),
                myMember == null ? "" : myMember.optString(roleKey, "")
        ));
        // An explicit boolean in the member record wins; otherwise the owner and admin flags come
        // from comparing the normalized role with fixed role values.
        groupIsOwner = jsonBoolean(myMember, StringDecoder.decodeString("").intern(), TextUtils.equals(StringDecoder.decodeString("").intern(), role));
        groupIsAdmin = jsonBoolean(myMember, StringDecoder.decodeString("").intern(), TextUtils.equals(StringDecoder.decodeString("").intern(), role));
        final String manageKey = StringDecoder.decodeString("").intern();
        // The manage permission is taken from the member record, then the group, and defaults to
        // being owner or admin.
        final boolean canManagePermission = jsonBoolean(myMember, manageKey, jsonBoolean(group, manageKey, groupIsOwner || groupIsAdmin));
        // owners always manage; admins only with the manage permission
        groupCanManage = groupIsOwner || (groupIsAdmin && canManagePermission);
        // Deleting notices defaults to the manage permission, while clearing history for everyone
        // defaults to false.
        groupCanDeleteNotices = group.optBoolean(StringDecoder.decodeString("").intern(), groupCanManage);
        groupCanClearHistoryForAll = group.optBoolean(StringDecoder.decodeString("").intern(), false);
        // The fallback includes the previous invite flag, so once invite has been granted it stays
        // granted until a reply sets it false.
        final boolean inviteFallback = jsonBoolean(me, StringDecoder.decodeString("").intern(), groupCanManage || groupCanInvite);
        final String inviteKey = StringDecoder.decodeString("").intern();
        groupCanInvite = jsonBoolean(myMember, inviteKey, jsonBoolean(me, inviteKey, inviteFallback));
        final String dissolvedKey = StringDecoder.decodeString("").intern();
        // The same fixed string is used as the key and as the status value that means dissolved.
        groupDissolved = jsonBoolean(myMember, dissolvedKey, dissolvedKey.equals(groupMemberStatus));
    }

    private void applyGroupProfileLoadFailure(Context context, String message) {
        // Members are marked loaded so the strip shows the error text instead of a loading
        // message; the view is rebuilt only if it exists.
        groupProfileLoadFailed = true;
        groupMembersLoaded = true;
        groupMemberPreviews.clear();
        groupProfileErrorText = firstNonEmpty(message, StringDecoder.decodeString("").intern());
        if (fragmentView != null) rebuild(context);
    }

    /**
     * Returns the first character of the trimmed name, or a fixed fallback for null, empty or
     * blank names.
     */
    private String avatarInitial(String name) {
        final String fallback = StringDecoder.decodeString("").intern();
        if (TextUtils.isEmpty(name)) return fallback;
        final String trimmed = name.trim();
        return trimmed.length() == 0 ? fallback : trimmed.substring(0, 1);
    }

    private void bindAction(View view, String description, Runnable action) {
        // A null action leaves the view untouched, so it stays non-clickable and gets no
        // accessibility description.
        if (view == null || action == null) return;
        view.setClickable(true);
        view.setFocusable(true);
        // The description is used as the content description, so screen readers announce these
        // image and text targets.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (!TextUtils.isEmpty(description)) view.setContentDescription(description);
        view.setOnClickListener(clicked -> action.run());
    }

    private void bindMemberGroupInfoSlice(List<GatSliceStateRenderer.RenderedSlice> rendered, int index, Runnable action) {
        // Every rendered slice with the given index gets the handler, not just the first one.
        for (GatSliceStateRenderer.RenderedSlice slice : rendered) {
            if (slice.index != index) continue;
            slice.view.setClickable(true);
            slice.view.setOnClickListener(clicked -> {
                if (action != null) action.run();
            });
        }
    }

    private int bottomScrollViewportInsetDp() {
        // The scroll view keeps at least 18dp clear at the bottom, more when the navigation bar is
        // taller.
        return Math.max(18, safeBottomDp());
    }

    private void buildAdminMenu(Context context) {
        addMenuMask(context);
        // A small triangle at 331dp points from the top-bar menu button to the 149x98dp popup
        // below it.
        root.addView(cutImage(context, R.drawable.im_group_owner_menu_triangle, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(22), s(18), Gravity.LEFT | Gravity.TOP, s(331), s(102), 0, 0));
        final FrameLayout box = new FrameLayout(context);
        addView(root, box, 149, 98, 215, 124);
        box.addView(cutImage(context, R.drawable.im_group_owner_menu_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        final Runnable manageAction = () -> {
            // The menu state is cleared here, but views are rebuilt only on the failure path; on
            // success the management page is pushed over this one.
            menuMode = 0;
            if (!requireGroupManage(context, StringDecoder.decodeString("").intern())) {
                rebuild(context);
                return;
            }
            presentFragment(new GatGroupManagementActivity().setGroupContext(currentGroupId(), chatId, groupTitle));
        };
        addMenuButton(context, box, StringDecoder.decodeString("").intern(), 14, manageAction);
        // The confirm dialog checks the role again, so this entry does not enforce any permission
        // itself.
        final Runnable lifecycleAction = () -> showGroupLifecycleConfirm(context, StringDecoder.decodeString("").intern());
        addMenuButton(context, box, StringDecoder.decodeString("").intern(), 56, lifecycleAction);
    }

    private void buildDialogMask(Context context) {
        // Tapping outside a dialog closes both dialogs; the dialog views are clickable themselves
        // so taps on them do not reach this mask.
        final View mask = new View(context);
        mask.setBackgroundColor(0xaaffffff);
        mask.setClickable(true);
        mask.setOnClickListener(v -> {
            introDialogVisible = false;
            nickDialogVisible = false;
            rebuild(context);
        });
        root.addView(mask, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    private void buildExitMenu(Context context) {
        addMenuMask(context);
        root.addView(cutImage(context, R.drawable.im_group_owner_menu_triangle, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(22), s(18), Gravity.LEFT | Gravity.TOP, s(331), s(102), 0, 0));
        final FrameLayout box = new FrameLayout(context);
        // A single-entry popup, 55dp tall, drawn with a rounded border instead of the image
        // background used by the owner and admin menus.
        addView(root, box, 149, 55, 215, 124);
        box.setBackground(roundRect(Color.WHITE, 10, 0xff777777));
        box.setElevation(px(5f));
        // The member layout uses a different label for the same exit action.
        final String exitLabel = memberPsdLayout ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
        addMenuButton(context, box, exitLabel, 10, () -> showGroupLifecycleConfirm(context, StringDecoder.decodeString("").intern()));
    }

    private void buildInfoCard(Context context) {
        // The card is 270dp tall, a 60dp avatar row plus five rows sharing 210dp, and moves down
        // by 58dp when the membership button is shown.
        FrameLayout card = addCard(15, infoCardTopDp() + membershipPanelOffsetDp(), 345, 270);
        boolean canEdit = canEditGroupProfile();
        int row0Top = infoCardRowTop(0);
        int row0Height = infoCardRowHeight(0);
        // The avatar row, the avatar and the edit icon open the picker only for users who can
        // edit; for others the avatar row does nothing.
        Runnable openAvatarEditor = canEdit ? () -> handleGroupAvatarClick(context) : null;
        addInfoRow(context, card, StringDecoder._se_v1("").intern(), "", row0Top, row0Height, false, openAvatarEditor);
        View avatar = groupAvatarView(context, 42);
        if (canEdit) {
            Runnable openAvatarEditor1 = () -> handleGroupAvatarClick(context);
            bindAction(avatar, StringDecoder._se_v1("").intern(), openAvatarEditor1);
        }
        // When editing is allowed the avatar moves left from 279dp to 245dp to make room for the
        // edit icon at 293dp.
        card.addView(avatar, LayoutHelper.createFrame(s(42), s(42), Gravity.LEFT | Gravity.TOP, s(canEdit ? 245 : 279), s(centeredTop(row0Top, row0Height, 42)), 0, 0));
        if (canEdit) {
            ImageView editIcon = cutImage(context, R.drawable.im_group_info_edit, ImageView.ScaleType.FIT_CENTER);
            Runnable openAvatarEditor1 = () -> handleGroupAvatarClick(context);
            bindAction(editIcon, StringDecoder._se_v1("").intern(), openAvatarEditor1);
            card.addView(editIcon, LayoutHelper.createFrame(s(24), s(24), Gravity.LEFT | Gravity.TOP, s(293), s(centeredTop(row0Top, row0Height, 24)), 0, 0));
        }
        String memberText = groupMemberCountText();
        int row1Top = infoCardRowTop(1);
        int row1Height = infoCardRowHeight(1);
        addInfoRow(context, card, StringDecoder._se_v1("").intern(), memberText, row1Top, row1Height, false, null);
        String titleValue = groupTitle;
        int row2Top = infoCardRowTop(2);
        int row2Height = infoCardRowHeight(2);
        // Opening the title editor closes any menu and the description dialog, then rebuilds so
        // the title dialog appears.
        Runnable openTitleEditor = canEdit ? () -> {
            if (!requireGroupManage(context, StringDecoder._se_v1("").intern())) return;
            menuMode = 0;
            editingGroupTitle = true;
            nickDialogVisible = true;
            introDialogVisible = false;
            rebuild(context);
        } : null;
        addInfoRow(context, card, StringDecoder._se_v1("").intern(), titleValue, row2Top, row2Height, canEdit, openTitleEditor);
        String summaryValue = groupDescription;
        int row3Top = infoCardRowTop(3);
        int row3Height = infoCardRowHeight(3);
        // Users who cannot edit get a read-only dialog with the full description instead of the
        // editor.
        Runnable openSummaryEditor = canEdit ? () -> {
            if (!requireGroupManage(context, StringDecoder._se_v1("").intern())) return;
            menuMode = 0;
            introDialogVisible = true;
            nickDialogVisible = false;
            rebuild(context);
        } : () -> showGroupDescription(context);
        addInfoRow(context, card, StringDecoder._se_v1("").intern(), summaryValue, row3Top, row3Height, canEdit, openSummaryEditor);
        String noticeValue = groupNoticeSummary();
        int row4Top = infoCardRowTop(4);
        int row4Height = infoCardRowHeight(4);
        // The notice row is clickable for everyone: managers and users allowed to delete notices
        // get the notice page, others get the announcement page.
        Runnable openNoticeEditor = () -> {
            if (canEdit || groupCanDeleteNotices) {
                presentFragment(new GatGroupNoticeActivity().setGroupContext(currentGroupId(), chatId, groupTitle));
            } else {
                presentFragment(new GatGroupAnnouncementActivity().setGroupContext(currentGroupId(), chatId));
            }
        };
        addInfoRow(context, card, StringDecoder._se_v1("").intern(), noticeValue, row4Top, row4Height, canEdit, openNoticeEditor);
        String ownerValue = groupOwner;
        int row5Top = infoCardRowTop(5);
        int row5Height = infoCardRowHeight(5);
        // The owner row is plain text with no action.
        addInfoRow(context, card, StringDecoder._se_v1("").intern(), ownerValue, row5Top, row5Height, false, null);
    }

    private void buildIntroDialog(Context context) {
        buildDialogMask(context);
        FrameLayout dialog = new FrameLayout(context);
        dialog.setClickable(true);
        // The dialog is clickable so taps on it are not passed to the mask that closes it.
        root.addView(dialog, LayoutHelper.createFrame(s(352), s(324), Gravity.CENTER));
        dialog.addView(cutImage(context, R.drawable.im_group_intro_dialog_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView title = text(context, StringDecoder._se_v1("").intern(), 24, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        dialog.addView(title, LayoutHelper.createFrame(-1, s(38), Gravity.LEFT | Gravity.TOP, 0, s(12), 0, 0));
        FrameLayout box = new FrameLayout(context);
        dialog.addView(box, LayoutHelper.createFrame(s(292), s(175), Gravity.LEFT | Gravity.TOP, s(30), s(55), 0, 0));
        box.addView(cutImage(context, R.drawable.im_group_intro_text_box, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        // The input starts with the saved description and allows up to five visible lines.
        EditText input = new EditText(context);
        input.setText(groupDescription);
        input.setHint(StringDecoder._se_v1("").intern());
        input.setHintTextColor(0xFF777777);
        input.setTextColor(0xff000000);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(19));
        input.setGravity(Gravity.LEFT | Gravity.TOP);
        input.setIncludeFontPadding(false);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(0, 0, 0, 0);
        input.setSingleLine(false);
        input.setMaxLines(5);
        box.addView(input, LayoutHelper.createFrame(-1, -1, Gravity.LEFT | Gravity.TOP, s(12), s(14), s(12), s(12)));
        for (int i = 0; i < 3; i++) {
            DashedLineView line = new DashedLineView(context);
            box.addView(line, LayoutHelper.createFrame(-1, 1, Gravity.LEFT | Gravity.TOP, s(8), s(52 + i * 43), s(8), 0));
        }
        // The counter shows the saved description length capped at 500 when the dialog is built;
        // no listener updates it while typing.
        TextView count = text(context, Math.min(groupDescription.length(), 500) + StringDecoder._se_v1("").intern(), 17, 0xFF777777, true);
        count.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        dialog.addView(count, LayoutHelper.createFrame(s(80), s(28), Gravity.RIGHT | Gravity.TOP, 0, s(236), s(30), 0));
        addDialogButton(context, dialog, StringDecoder._se_v1("").intern(), R.drawable.im_group_dialog_cancel_btn, 55, 274, () -> {
            // The keyboard is hidden before the dialog views are removed by rebuild().
            AndroidUtilities.hideKeyboard(input);
            introDialogVisible = false;
            rebuild(context);
        });
        addDialogButton(context, dialog, StringDecoder._se_v1("").intern(), R.drawable.im_group_dialog_confirm_btn, 208, 274, () -> {
            // The dialog is not closed here; saveGroupProfile closes it only after a successful
            // reply.
            String summary = input.getText().toString();
            saveGroupProfile(context, StringDecoder._se_v1("").intern(), null, summary);
        });
    }

    private void buildManageCard(Context context) {
        // The card appears only for owners and admins with an active loaded profile, matching the
        // extra offset mineCardTopDp adds.
        if (!shouldShowManageCard()) {
            return;
        }
        FrameLayout card = addCard(15, manageCardTopDp(), 345, 168);
        // Four rows share the 168dp card, so each row is 42dp: tops 0, 42, 84 and 126.
        int row0Top = evenRowTop(168, 4, 0);
        int row0Height = evenRowHeight(168, 4, 0);
        addInfoRow(context, card, StringDecoder._se_v1("").intern(), "", row0Top, row0Height, false, null);
        // The switch shows the current all-muted state and asks for the opposite, which
        // toggleGroupAllMuted checks against the manage permission.
        addSwitchCentered(card, 272, row0Top, row0Height, allMuted, () -> toggleGroupAllMuted(context, !allMuted));
        int row1Top = evenRowTop(168, 4, 1);
        int row1Height = evenRowHeight(168, 4, 1);
        Runnable openMuteSchedule = () -> {
            if (!requireGroupManage(context, StringDecoder._se_v1("").intern())) return;
            JSONObject payload = new JSONObject();
            // The payload can be left partly filled if JSON writing fails; the dialog gets it
            // either way.
            try {
                putGroupPayload(payload);
            } catch (Exception ignored) {
            }
            // The dialog callback reloads the profile and shows a toast without looking at the
            // status it receives.
            GatGroupMuteScheduleDialog.show(this, muteSchedule, protocolRepository, payload, (status, responseText, json) -> {
                reloadGroupProfile(context);
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            });
        };
        addInfoRow(context, card, StringDecoder._se_v1("").intern(), "", row1Top, row1Height, false, openMuteSchedule);
        // The right-hand label depends on one boolean in the stored schedule, and a missing
        // schedule counts as false.
        TextView muteSchedule = text(context, this.muteSchedule != null && this.muteSchedule.optBoolean(StringDecoder._se_v1("").intern()) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 17, 0xff000000, true);
        muteSchedule.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        bindAction(muteSchedule, StringDecoder._se_v1("").intern(), openMuteSchedule);
        card.addView(muteSchedule, LayoutHelper.createFrame(s(100), s(row1Height), Gravity.RIGHT | Gravity.TOP, 0, s(row1Top), s(60), 0));
        ImageView muteArrow = cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER);
        bindAction(muteArrow, StringDecoder._se_v1("").intern(), openMuteSchedule);
        card.addView(muteArrow, LayoutHelper.createFrame(s(24), s(27), Gravity.RIGHT | Gravity.TOP, 0, s(centeredTop(row1Top, row1Height, 27)), s(28), 0));
        int row2Top = evenRowTop(168, 4, 2);
        int row2Height = evenRowHeight(168, 4, 2);
        Runnable openMuteMembers = () -> openMembersPage(context, 2);
        addInfoRow(context, card, StringDecoder._se_v1("").intern(), "", row2Top, row2Height, false, openMuteMembers);
        // A count of -1 shows placeholder text; otherwise the number is followed by a fixed
        // suffix.
        TextView memberCount = text(context, groupMutedCount < 0 ? StringDecoder._se_v1("").intern() : groupMutedCount + StringDecoder._se_v1("").intern(), 17, 0xff000000, true);
        memberCount.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        Runnable openMuteMembers1 = () -> openMembersPage(context, 2);
        bindAction(memberCount, StringDecoder._se_v1("").intern(), openMuteMembers1);
        card.addView(memberCount, LayoutHelper.createFrame(s(100), s(row2Height), Gravity.RIGHT | Gravity.TOP, 0, s(row2Top), s(60), 0));
        ImageView nodesArrow = cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER);
        bindAction(nodesArrow, StringDecoder._se_v1("").intern(), () -> openMembersPage(context, 2));
        card.addView(nodesArrow, LayoutHelper.createFrame(s(24), s(27), Gravity.RIGHT | Gravity.TOP, 0, s(centeredTop(row2Top, row2Height, 27)), s(28), 0));
        int row3Top = evenRowTop(168, 4, 3);
        int row3Height = evenRowHeight(168, 4, 3);
        Runnable openManagement = () -> {
            // Checked again at tap time because permission or membership can change after the card
            // was built.
            if (!canUseGroupManageActions() || isGroupAccessBlocked()) {
                Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
                return;
            }
            presentFragment(new GatGroupManagementActivity().setGroupContext(currentGroupId(), chatId, groupTitle));
        };
        addInfoRow(context, card, StringDecoder._se_v1("").intern(), "", row3Top, row3Height, false, openManagement);
        ImageView manageArrow = cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER);
        // The arrow has no handler of its own; the row behind it takes the tap.
        card.addView(manageArrow, LayoutHelper.createFrame(s(24), s(27), Gravity.RIGHT | Gravity.TOP, 0, s(centeredTop(row3Top, row3Height, 27)), s(28), 0));
    }

    private void buildMemberGroupInfoSliceState(Context context, int stateNo) {
        // Clipping is turned off so pre-rendered slices can extend beyond the root's bounds.
        root.setClipChildren(false);
        root.setClipToPadding(false);
        // State 6 is drawn over state 5, so state 5's slices stay visible beneath it; only the
        // slices returned for the requested state get handlers.
        if (stateNo == 6) {
            GatSliceStateRenderer.drawMemberGroupPageState(root, context, 5);
        }
        List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawMemberGroupPageState(root, context, stateNo);
        // Slice indexes tie rendered pieces to actions: here 24 closes the page and 23 opens menu
        // mode 2; in the other state 6 and 1 close the page and 3 closes the menu.
        if (stateNo == 5) {
            bindMemberGroupInfoSlice(slices, 24, this::finishFragment);
            bindMemberGroupInfoSlice(slices, 23, () -> {
                menuMode = 2;
                rebuild(context);
            });
        } else {
            bindMemberGroupInfoSlice(slices, 6, this::finishFragment);
            bindMemberGroupInfoSlice(slices, 3, () -> {
                menuMode = 0;
                rebuild(context);
            });
            bindMemberGroupInfoSlice(slices, 1, this::finishFragment);
        }
    }

    private void buildMemberPsdInfoContent(Context context) {
        // Static layout with rows at fixed 39dp steps; most rows have no action.
        FrameLayout top = addCard(15, 25, 345, 195);
        addInfoRow(context, top, StringDecoder._se_v1("").intern(), "", 0, false, null);
        View editAvatar = circleText(context, StringDecoder._se_v1("").intern(), 26, 0xffffffff, 0xff0066ff);
        top.addView(editAvatar, LayoutHelper.createFrame(s(42), s(42), Gravity.LEFT | Gravity.TOP, s(258), s(14), 0, 0));
        ImageView editTitle = cutImage(context, R.drawable.im_group_info_edit, ImageView.ScaleType.FIT_CENTER);
        top.addView(editTitle, LayoutHelper.createFrame(s(24), s(24), Gravity.LEFT | Gravity.TOP, s(309), s(22), 0, 0));
        String titleValue = groupTitle;
        addInfoRow(context, top, StringDecoder._se_v1("").intern(), titleValue, 39, true, null);
        addInfoRow(context, top, StringDecoder._se_v1("").intern(), "", 78, true, null);
        addInfoRow(context, top, StringDecoder._se_v1("").intern(), "", 117, true, null);
        String ownerValue = groupOwner;
        addInfoRow(context, top, StringDecoder._se_v1("").intern(), ownerValue, 156, false, null);
        FrameLayout settings = addCard(15, 247, 345, 156);
        String nicknameValue = groupNickname;
        // The nickname editor opens here without the active-group check that buildMineCard
        // applies; saveGroupNickname still checks before sending.
        Runnable openNicknameEditor = () -> {
            menuMode = 0;
            editingGroupTitle = false;
            nickDialogVisible = true;
            introDialogVisible = false;
            rebuild(context);
        };
        addInfoRow(context, settings, StringDecoder._se_v1("").intern(), nicknameValue, 0, true, openNicknameEditor);
        addInfoRow(context, settings, StringDecoder._se_v1("").intern(), "", 39, false, null);
        // Both switches send the opposite of the current field value, and saveGroupSettings
        // updates the field before the reply arrives.
        addSwitch(settings, 270, 48, chatPinned, () -> {
            boolean nextValue = !chatPinned;
            saveGroupSettings(context, StringDecoder._se_v1("").intern(), nextValue);
        });
        addInfoRow(context, settings, StringDecoder._se_v1("").intern(), "", 78, false, null);
        addSwitch(settings, 270, 87, messageMuted, () -> {
            boolean nextValue = !messageMuted;
            saveGroupSettings(context, StringDecoder._se_v1("").intern(), nextValue);
        });
        addInfoRow(context, settings, StringDecoder._se_v1("").intern(), "", 117, false, null);
        // Placed at a fixed 423dp, below the 156dp settings card that starts at 247dp.
        addClearHistoryButton(context, 423);
    }

    private void buildMemberStrip(Context context) {
        FrameLayout panel = new FrameLayout(context);
        panel.setClipChildren(false);
        panel.setBackground(roundRect(Color.WHITE, 0, 0));
        panel.setElevation(px(4));
        // The strip spans the full width and is 106dp tall, or 148dp when the view-all entry is
        // shown.
        addView(content, panel, 375, memberStripHeightDp(), 0, 0);
        if (memberPsdLayout) {
            addMember(context, panel, R.drawable.im_chat_avatar_nezha, StringDecoder._se_v1("").intern(), 0 + 30, 0 + 18);
            addMember(context, panel, R.drawable.im_chat_avatar_duck, StringDecoder._se_v1("").intern(), 98, 0 + 18);
            addMember(context, panel, R.drawable.im_chat_avatar_duck, StringDecoder._se_v1("").intern(), 166, 0 + 18);
            addMemberAction(context, panel, StringDecoder._se_v1("").intern(), true, 234, 0 + 18);
            addMemberAction(context, panel, StringDecoder._se_v1("").intern(), false, 302, 0 + 18);
        } else {
            buildRealMemberStrip(context, panel);
        }
        // Without the view-all entry the strip ends after the avatars, which is why
        // memberStripHeightDp uses the shorter height in that case.
        if (!shouldShowAllMembersEntry()) {
            return;
        }
        TextView more = text(context, StringDecoder._se_v1("").intern(), 18, 0xff000000, true);
        more.setGravity(Gravity.CENTER);
        Runnable showAllMembers = () -> openMembersPage(context, 0);
        bindAction(more, StringDecoder._se_v1("").intern(), showAllMembers);
        panel.addView(more, LayoutHelper.createFrame(s(375), s(28), Gravity.LEFT | Gravity.TOP, 0, s(110), 0, 0));
        ImageView moreArrow = cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER);
        Runnable showAllMembers1 = () -> openMembersPage(context, 0);
        bindAction(moreArrow, StringDecoder._se_v1("").intern(), showAllMembers1);
        panel.addView(moreArrow, LayoutHelper.createFrame(s(24), s(26), Gravity.LEFT | Gravity.TOP, s(260), s(111), 0, 0));
        // An invisible 44dp band from 104 to 148dp covers both the label and the arrow, so a tap
        // anywhere on the last row opens the full member list.
        FrameLayout taps = new FrameLayout(context);
        Runnable showAllMembers2 = () -> openMembersPage(context, 0);
        bindAction(taps, StringDecoder._se_v1("").intern(), showAllMembers2);
        panel.addView(taps, LayoutHelper.createFrame(-1, s(44), Gravity.LEFT | Gravity.TOP, 0, s(104), 0, 0));
    }

    private void buildMembershipActionPanel(Context context) {
        // Shown when the entry flag is set or when a loaded profile says the user is not an active
        // member.
        if (!shouldShowMembershipActionPanel()) {
            return;
        }
        TextView action = text(context, membershipActionTitle(), 17, 0xFFFFFFFF, true);
        action.setGravity(Gravity.CENTER);
        action.setSingleLine(true);
        action.setEllipsize(TextUtils.TruncateAt.END);
        action.setPadding(px(12), 0, px(12), 0);
        // Grey means the action is not available now, but the button stays clickable so
        // handleMembershipAction can tell the user why.
        action.setBackground(roundRect(membershipActionEnabled() ? 0xFF1976F8 : 0xFFB8B8B8, 8, 0));
        action.setClickable(true);
        action.setOnClickListener(view -> handleMembershipAction(context));
        // In the restricted layout the button sits at 18dp; otherwise it goes 8dp below the member
        // strip, for example 148 + 8 = 156.
        int actionTop = isRestrictedGroupCardView() ? 18 : memberStripHeightDp() + 8;
        // At 82dp with a width of 210dp the button is centered in the 375dp design: 82 + 210 + 82
        // = 374.
        content.addView(action, LayoutHelper.createFrame(
                s(210),
                s(38),
                Gravity.TOP | Gravity.LEFT,
                s(82),
                s(actionTop),
                0,
                0
        ));
    }

    private void buildMineCard(Context context) {
        FrameLayout mine = addCard(
                15,
                mineCardTopDp(),
                345,
                168
        );
        int rows = 4;
        // The nickname editor opens only when the group is active; requireActiveGroup shows the
        // reason otherwise.
        Runnable nickClick = () -> {
            if (!requireActiveGroup(context)) {
                return;
            }
            menuMode = 0;
            editingGroupTitle = false;
            nickDialogVisible = true;
            introDialogVisible = false;
            rebuild(context);
        };
        addInfoRow(context, mine, StringDecoder._se_v1("").intern(), groupNickname, evenRowTop(168, rows, 0), evenRowHeight(168, rows, 0), true, nickClick);
        addInfoRow(context, mine, StringDecoder._se_v1("").intern(), "", evenRowTop(168, rows, 1), evenRowHeight(168, rows, 1), false, null);
        // The pin and mute switches send the inverse of the current value with a type string that
        // saveGroupSettings compares against its pinned and muted keys.
        addSwitchCentered(mine, 272, evenRowTop(168, rows, 1), evenRowHeight(168, rows, 1), chatPinned, () -> saveGroupSettings(context, StringDecoder._se_v1("").intern(), !chatPinned));
        addInfoRow(context, mine, StringDecoder._se_v1("").intern(), "", evenRowTop(168, rows, 2), evenRowHeight(168, rows, 2), false, null);
        addSwitchCentered(mine, 272, evenRowTop(168, rows, 2), evenRowHeight(168, rows, 2), messageMuted, () -> saveGroupSettings(context, StringDecoder._se_v1("").intern(), !messageMuted));
        Runnable reportClick = () -> confirmGroupReport(context);
        addInfoRow(context, mine, StringDecoder._se_v1("").intern(), "", evenRowTop(168, rows, 3), evenRowHeight(168, rows, 3), false, reportClick);

        // The red clear-for-everyone button needs an active loaded profile, the server flag and
        // the deletion check; otherwise the local-only button is offered, which makes its own
        // deletion check.
        if (hasActiveLoadedGroupProfile() && groupCanClearHistoryForAll && GatGroupMessageDeletion.canDelete(currentAccount, -chatId)) {
            TextView clear = text(context, StringDecoder._se_v1("").intern(), 16, 0xFFFF0000, true);
            clear.setGravity(Gravity.CENTER);
            // The white text color replaces the red set just above, so the label reads white on
            // the red background.
            clear.setTextColor(0xFFFFFFFF);
            clear.setSingleLine(true);
            clear.setBackground(roundRect(0xFFE60012, 10, 0));
            clear.setClickable(true);
            clear.setOnClickListener(view -> confirmClearGroupChatHistory(context, true));
            content.addView(clear, LayoutHelper.createFrame(
                    s(345),
                    s(42),
                    Gravity.TOP | Gravity.LEFT,
                    s(15),
                    s(clearHistoryButtonTopDp()),
                    0,
                    0
            ));
        } else {
            addClearHistoryButton(context, clearHistoryButtonTopDp());
        }
    }

    private void buildNickDialog(Context context) {
        buildDialogMask(context);
        // The title and nickname editors share one dialog: the title version is 174dp tall with
        // buttons at 120dp, the nickname version 204dp with a limit line at 109dp and buttons at
        // 150dp.
        boolean groupNameEditor = editingGroupTitle;
        // Input is disabled only in nickname mode and only when the server says the nickname
        // cannot be changed.
        boolean groupNickDisabled = !groupNameEditor && !groupNicknameCanModify;
        int dialogHeight = groupNameEditor ? 174 : 204;
        int actionTop = groupNameEditor ? 120 : 150;

        FrameLayout dialog = new FrameLayout(context);
        dialog.setClickable(true);
        root.addView(dialog, LayoutHelper.createFrame(
                s(278),
                s(dialogHeight),
                Gravity.CENTER
        ));
        dialog.addView(cutImage(context, R.drawable.im_group_nick_dialog_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        TextView title = text(context, groupNameEditor ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 24, 0xFF000000, true);
        title.setGravity(Gravity.CENTER);
        dialog.addView(title, LayoutHelper.createFrame(
                FrameLayout.LayoutParams.MATCH_PARENT,
                s(34),
                Gravity.TOP | Gravity.LEFT,
                0,
                s(12),
                0,
                0
        ));

        dialog.addView(cutImage(context, R.drawable.im_group_nick_input_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(
                s(237),
                s(52),
                Gravity.TOP | Gravity.LEFT,
                s(20),
                s(55),
                0,
                0
        ));
        EditText input = new EditText(context);
        // The input is pre-filled with the current title or nickname, matching the mode.
        input.setText(groupNameEditor ? groupTitle : groupNickname);
        input.setSingleLine(true);
        input.setTextColor(0xFF000000);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(20));
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        input.setIncludeFontPadding(false);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(0, 0, 0, 0);
        dialog.addView(input, LayoutHelper.createFrame(
                s(210),
                s(38),
                Gravity.TOP | Gravity.LEFT,
                s(33),
                s(62),
                0,
                0
        ));
        if (!groupNameEditor) {
            TextView limit = text(context, groupNickDisabled ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 15, groupNickDisabled ? 0xFFE24A4A : 0xFF777777, false);
            limit.setGravity(Gravity.CENTER);
            dialog.addView(limit, LayoutHelper.createFrame(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    s(28),
                    Gravity.TOP | Gravity.LEFT,
                    0,
                    s(109),
                    0,
                    0
            ));
            // A disabled input keeps its text visible but cannot be edited.
            input.setEnabled(!groupNickDisabled);
        }

        Runnable cancel = () -> {
            AndroidUtilities.hideKeyboard(input);
            nickDialogVisible = false;
            rebuild(context);
        };
        addDialogButton(context, dialog, StringDecoder._se_v1("").intern(), R.drawable.im_group_dialog_cancel_btn, 23, actionTop, cancel);
        Runnable confirm = () -> {
            String value = input.getText().toString();
            // The mode is read again at tap time from the field, not from the value captured when
            // the dialog was built.
            if (editingGroupTitle) {
                saveGroupProfile(context, StringDecoder._se_v1("").intern(), value, null);
            } else {
                saveGroupNickname(context, value);
            }
        };
        FrameLayout confirmButton = addDialogButton(context, dialog, StringDecoder._se_v1("").intern(), R.drawable.im_group_dialog_confirm_btn, 166, actionTop, confirm);
        // A disabled clickable view does not run its click listener, so confirm does nothing; the
        // alpha shows this.
        if (groupNickDisabled) {
            confirmButton.setEnabled(false);
            confirmButton.setAlpha(0.45f);
        }
    }

    private void buildOwnerMenu(Context context) {
        addMenuMask(context);
        root.addView(cutImage(context, R.drawable.im_group_owner_menu_triangle, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(
                s(22),
                s(18),
                Gravity.TOP | Gravity.LEFT,
                s(331),
                s(102),
                0,
                0
        ));
        FrameLayout menu = new FrameLayout(context);
        addView(root, menu, 149, 98, 215, 124);
        menu.addView(cutImage(context, R.drawable.im_group_owner_menu_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // Members page mode 4 passes only for the owner, which openMembersPage checks.
        Runnable manageClick = () -> openMembersPage(context, 4);
        addMenuButton(context, menu, StringDecoder._se_v1("").intern(), 14, manageClick);
        // Both entries go through the confirm dialog, which checks the role again.
        Runnable dissolveClick = () -> showGroupLifecycleConfirm(context, StringDecoder._se_v1("").intern());
        addMenuButton(context, menu, StringDecoder._se_v1("").intern(), 56, dissolveClick);
    }

    private void buildRealMemberStrip(Context context, FrameLayout card) {
        // Checks run in a fixed order, and the first match replaces the avatars with a message: no
        // chat, access blocked, load failed, members still loading.
        if (chatId <= 0) {
            addMemberStripState(context, card, StringDecoder._se_v1("").intern());
            return;
        }
        if (isGroupAccessBlocked()) {
            addMemberStripState(context, card, groupAccessStateText());
            return;
        }
        if (groupProfileLoadFailed) {
            addMemberStripState(context, card, firstNonEmpty(groupProfileErrorText, StringDecoder._se_v1("").intern()));
            return;
        }
        if (!groupMembersLoaded) {
            addMemberStripState(context, card, StringDecoder._se_v1("").intern());
            return;
        }
        // Five slots 70dp apart; the invite and manage buttons take the slots right after the last
        // avatar shown.
        int[] avatarLefts = {22, 92, 162, 232, 302};
        boolean showManage = canUseGroupManageActions();
        boolean showInvite = showManage || groupCanInvite;
        // Slots taken by the invite and manage actions are not used for member avatars.
        int reserved = showInvite ? 1 : 0;
        reserved += showManage ? 1 : 0;
        int avatarIndex = 0;
        int limit = avatarLefts.length - reserved;
        for (GroupMemberPreview member : groupMemberPreviews) {
            if (avatarIndex >= limit) {
                break;
            }
            if (member == null) {
                continue;
            }
            // Users who may not see the full list only see members whose role matches one of two
            // fixed values.
            if (!shouldShowAllMembersEntry()
                    && !StringDecoder._se_v1("").intern().equals(member.role)
                    && !StringDecoder._se_v1("").intern().equals(member.role)) {
                continue;
            }
            addRealMember(context, card, member, avatarLefts[avatarIndex], 16);
            avatarIndex++;
        }

        // With no avatars and no invite button, a message is shown; which one depends on whether
        // the full list is allowed.
        if (avatarIndex == 0 && !showInvite) {
            addMemberStripState(context, card, shouldShowAllMembersEntry() ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            return;
        }
        // The bounds checks keep the buttons inside the five slots even if the avatar loop filled
        // them all.
        if (showInvite && avatarIndex < avatarLefts.length) {
            Runnable inviteClick = () -> openMembersPage(context, 3);
            addMemberAction(context, card, StringDecoder._se_v1("").intern(), true, avatarLefts[avatarIndex], 16, inviteClick);
            avatarIndex++;
        }
        if (showManage && avatarIndex < avatarLefts.length) {
            Runnable allClick = () -> openMembersPage(context, 1);
            addMemberAction(context, card, StringDecoder._se_v1("").intern(), false, avatarLefts[avatarIndex], 16, allClick);
        }
    }

    private void buildRestrictedGroupCardInfo(Context context) {
        // The count row is shown only when a loaded profile allows it; before loading,
        // groupHideMemberCount keeps its default of true.
        boolean showMemberCount = groupProfileLoaded && !groupHideMemberCount;
        int rowCount = showMemberCount ? 5 : 4;
        int baseTop = 60;
        int rowHeight = 42;
        // The card height comes from the row count: without the count row 4 * 42 + 18 = 186, which
        // equals the 60dp avatar row plus three 42dp rows.
        FrameLayout info = addCard(15, 72, 345, rowCount * rowHeight + 18);
        addInfoRow(context, info, StringDecoder._se_v1("").intern(), "", 0, baseTop, false, null);
        info.addView(groupAvatarView(context, 42), LayoutHelper.createFrame(
                s(42),
                s(42),
                Gravity.TOP | Gravity.LEFT,
                s(258),
                s(centeredTop(0, baseTop, 42)),
                0,
                0
        ));
        // index marks where the title row goes: without the count row the title is at 60, the
        // description at 102 and the owner at 144dp; with it each moves down 42dp.
        int index = 1;
        if (showMemberCount) {
            addInfoRow(context, info, StringDecoder._se_v1("").intern(), groupMemberCountText(), baseTop, rowHeight, false, null);
            index++;
        }
        addInfoRow(context, info, StringDecoder._se_v1("").intern(), groupTitle, baseTop + (index - 1) * rowHeight, rowHeight, false, null);
        Runnable descriptionClick = () -> showGroupDescription(context);
        addInfoRow(context, info, StringDecoder._se_v1("").intern(), groupDescription, baseTop + index * rowHeight, rowHeight, false, descriptionClick);
        addInfoRow(context, info, StringDecoder._se_v1("").intern(), groupOwner, baseTop + (index + 1) * rowHeight, rowHeight, false, null);
    }

    private void buildScrollableContent(Context context) {
        // The scroll view starts below the 108dp header and stops above the bottom inset; its 24dp
        // bottom padding is scrollable space because clipToPadding is off.
        groupInfoScrollView = new ScrollView(context);
        groupInfoScrollView.setFillViewport(false);
        groupInfoScrollView.setClipToPadding(false);
        groupInfoScrollView.setPadding(0, 0, 0, px(24));
        groupInfoScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(groupInfoScrollView, LayoutHelper.createFrame(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.TOP | Gravity.LEFT,
                0,
                s(108),
                0,
                s(bottomScrollViewportInsetDp())
        ));

        content = new FrameLayout(context);
        content.setBackgroundColor(0xFFEDEDED);
        // Content is a FrameLayout with WRAP_CONTENT height, so its height comes from the
        // children's top margins plus their heights, not from the order they are added.
        groupInfoScrollView.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Three layouts are possible: the static member layout, the restricted card for
        // non-members, or the full page.
        if (memberPsdLayout) {
            buildMemberPsdInfoContent(context);
            return;
        }
        if (isRestrictedGroupCardView()) {
            buildMembershipActionPanel(context);
            buildRestrictedGroupCardInfo(context);
            return;
        }
        // Each card finds its own top from helper methods, so the build order matters only for
        // which views are drawn on top.
        buildMemberStrip(context);
        buildMembershipActionPanel(context);
        buildInfoCard(context);
        buildManageCard(context);
        buildMineCard(context);
    }

    private void buildTopBar(Context context) {
        View navBar = new View(context);
        navBar.setBackgroundColor(0xFFF1F1F1);
        // A 50dp grey band sits above the 58dp white bar, with separators at 50 and 108dp.
        addView(root, navBar, 375, 50, 0, 0);

        View topBar = new View(context);
        topBar.setBackgroundColor(0xFFFFFFFF);
        addView(root, topBar, 375, 58, 0, 50);

        addSeparator(root, 50, 0xFF8A8A8A);
        addSeparator(root, 108, 0xFF7D7D7D);

        FrameLayout back = new FrameLayout(context);
        back.setClickable(true);
        // The back button covers a 64x58dp area at the left of the bar, larger than the arrow it
        // contains.
        back.setOnClickListener(view -> finishFragment());
        addView(root, back, 64, 58, 0, 50);
        back.addView(cutImage(context, R.drawable.im_group_info_back_arrow, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(
                s(18),
                s(23),
                Gravity.TOP | Gravity.LEFT,
                s(21),
                s(20),
                0,
                0
        ));

        TextView title = text(context, StringDecoder._se_v1("").intern(), 22, 0xFF000000, true);
        title.setGravity(Gravity.CENTER);
        addView(root, title, 375, 58, 0, 50);

        // The restricted layout has no menu button, so non-members cannot open a role menu.
        if (isRestrictedGroupCardView()) {
            return;
        }

        FrameLayout menuButton = new FrameLayout(context);
        menuButton.setClickable(true);
        menuButton.setOnClickListener(view -> {
            // A tap opens the menu for the current role when none is open, otherwise closes it,
            // and always closes both dialogs.
            menuMode = menuMode == 0 ? menuModeForCurrentRole() : 0;
            introDialogVisible = false;
            nickDialogVisible = false;
            rebuild(context);
        });
        TextView dots = text(context, StringDecoder._se_v1("").intern(), 28, 0xFF000000, true);
        dots.setGravity(Gravity.CENTER);
        dots.setSingleLine(true);
        dots.setIncludeFontPadding(false);
        menuButton.addView(dots, LayoutHelper.createFrame(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        ));
        // The 58x58dp menu button sits at the right of the top bar, at 312dp.
        addView(root, menuButton, 58, 58, 312, 50);
    }

    private boolean canEditGroupProfile() {
        // Profile editing uses the same rule as the other management actions.
        return canUseGroupManageActions();
    }

    private boolean canUseGroupManageActions() {
        // Manage actions need an active loaded profile, the manage permission and either the owner
        // or the admin role.
        return hasActiveLoadedGroupProfile()
                && groupCanManage
                && (groupIsOwner || groupIsAdmin);
    }

    private boolean canViewGroupMembers(Context context) {
        // Active-group problems are reported by requireActiveGroup; only the missing permission to
        // see the full list gets the toast here.
        if (!requireActiveGroup(context)) {
            return false;
        }
        if (shouldShowAllMembersEntry()) {
            return true;
        }
        Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        return false;
    }

    private int centeredTop(int outerTopDp, int outerHeightDp, int innerHeightDp) {
        // Returns the top that vertically centers an inner item; when the item is taller than the
        // row it is aligned to the row's top rather than going above it.
        return outerTopDp + Math.max(0, Math.round((outerHeightDp - innerHeightDp) / 2f));
    }

    private TLRPC.Chat chatForAvatar() {
        if (chatId <= 0) {
            return null;
        }
        // Uses the cached chat when there is one; otherwise builds a placeholder from the page's
        // own data so avatar code has an object to draw.
        TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(chatId);
        if (chat != null) {
            return chat;
        }

        TLRPC.Chat fallbackChat = new TLRPC.TL_chat();
        fallbackChat.id = chatId;
        fallbackChat.title = firstNonEmpty(groupTitle, StringDecoder._se_v1("").intern());
        fallbackChat.participants_count = Math.max(0, groupMemberCount);
        // The placeholder is stored in MessagesController so later lookups for this id return the
        // same object.
        MessagesController.getInstance(currentAccount).putChat(fallbackChat, false);
        return fallbackChat;
    }

    private View circle(Context context, int fill, int stroke) {
        View view = new View(context);
        view.setBackground(circleDrawable(fill, stroke));
        return view;
    }

    private GradientDrawable circleDrawable(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(fill);
        if (stroke != 0) {
            drawable.setStroke(px(1), stroke);
        }
        return drawable;
    }

    private TextView circleText(Context context, String value, int sizeSp, int color, int fill) {
        TextView text = text(context, value, sizeSp, color, true);
        text.setGravity(Gravity.CENTER);
        text.setBackground(circleDrawable(fill, 0));
        return text;
    }

    private void clearGroupChatHistory(Context context, boolean forEveryone) {
        // The chat id is captured so the authorization result is ignored if the page is paused,
        // finished, or now shows another chat.
        long checkedChatId = chatId;
        GatGroupMessageDeletion.authorize(currentAccount, -checkedChatId, () -> !isPaused() && !isFinished && chatId == checkedChatId, () -> clearGroupChatHistoryAuthorized(context, forEveryone), () -> Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show());
    }

    /**
     * The number of rows that share the 210dp area below the info card's avatar row.
     */
    private static final int INFO_CARD_ROWS = 5;

    private boolean isActiveGroupMember() {
        // The only way to count as an active member is for the status to equal one fixed value.
        return TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus);
    }

    private boolean isGroupAccessBlocked() {
        if (groupDissolved) {
            return true;
        }
        // Before the profile loads, only a dissolved group counts as blocked; after loading, any
        // status other than active blocks access.
        return groupProfileLoaded && !TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus);
    }

    private String groupAccessStateText() {
        // The checks are ordered, so a dissolved group is reported before pending or rejected
        // states; a reject reason is appended when the server gave one.
        if (groupDissolved || TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) {
            return StringDecoder.decodeString("").intern();
        }
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) {
            return StringDecoder.decodeString("").intern();
        }
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus) || TextUtils.equals(StringDecoder.decodeString("").intern(), groupJoinRequestStatus)) {
            return StringDecoder.decodeString("").intern();
        }
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus) || TextUtils.equals(StringDecoder.decodeString("").intern(), groupJoinRequestStatus)) {
            return TextUtils.isEmpty(groupRejectReason) ? StringDecoder.decodeString("").intern() : new StringBuilder(StringDecoder.decodeString("").intern()).append(groupRejectReason).toString();
        }
        return StringDecoder.decodeString("").intern();
    }

    private String currentGroupId() {
        if (!TextUtils.isEmpty(groupId)) {
            return groupId;
        }
        // Falls back to the chat id as text, and to a fixed value when there is no positive chat
        // id.
        return chatId > 0 ? String.valueOf(chatId) : StringDecoder.decodeString("").intern();
    }

    private void confirmGroupReport(Context context) {
        // Nothing happens when reporting is turned off, in preview mode, for an inactive group, or
        // while a report is being sent.
        if (!GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        if (groupProfileForQa || !requireActiveGroup(context) || groupReportSubmitting) {
            return;
        }
        // The chat id and client user id are captured so a confirm tapped after a chat or account
        // change is ignored.
        long pinnedChatId = chatId;
        long pinnedAccount = UserConfig.getInstance(currentAccount).getClientUserId();
        Context actionContext = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setMessage(StringDecoder.decodeString("").intern());
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        AlertDialog.OnButtonClickListener buttonClick = (dialogInterface, which) -> {
            // All preconditions are checked again when the button is tapped, since the dialog can
            // stay open while state changes.
            if (groupReportSubmitting || groupProfileForQa || chatId != pinnedChatId || currentAccount != UserConfig.selectedAccount || pinnedAccount <= 0 || UserConfig.getInstance(currentAccount).getClientUserId() != pinnedAccount || !requireActiveGroup(actionContext)) {
                return;
            }
            JSONObject payload = new JSONObject();
            putGroupPayload(payload);
            // The flag is set just before sending and cleared in the callback, so repeated taps
            // during the request are ignored.
            groupReportSubmitting = true;
            GatNativeChat.request(GatGroupInfoActivity.this, "", payload, (success, msg, data) -> {
                groupReportSubmitting = false;
                // The result toast is skipped when the page is paused or detached, or when the
                // chat or account changed during the request.
                if (isPaused() || getParentActivity() == null || chatId != pinnedChatId || currentAccount != UserConfig.selectedAccount || UserConfig.getInstance(currentAccount).getClientUserId() != pinnedAccount) {
                    return;
                }
                String text = success
                        ? StringDecoder.decodeString("").intern()
                        : firstNonEmpty(GatUserMessage.forDisplay(msg, StringDecoder.decodeString("").intern()), StringDecoder.decodeString("").intern());
                Toast.makeText(actionContext, text, Toast.LENGTH_SHORT).show();
            });
        };
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), buttonClick);
        showDialog(builder.create());
    }

    private void confirmClearGroupChatHistory(Context context, boolean forEveryone) {
        // Returns quietly when deletion is not allowed, matching the condition used to hide the
        // clear buttons.
        if (!GatGroupMessageDeletion.canDelete(currentAccount, -chatId)) {
            return;
        }
        if (clearHistorySubmitting) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (getParentActivity() == null) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(forEveryone ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        builder.setMessage(forEveryone
                ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern());
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        // Confirming goes through GatGroupMessageDeletion authorization before any request is
        // sent.
        builder.setPositiveButton(forEveryone ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), (dialogInterface, which) -> clearGroupChatHistory(context, forEveryone));
        showDialog(builder.create());
    }

    private void clearGroupChatHistoryAuthorized(Context context, boolean forEveryone) {
        // Re-checks access and the clear-for-everyone flag, since they may have changed while the
        // confirm dialog was open.
        if (clearHistorySubmitting) {
            return;
        }
        if (isGroupAccessBlocked()) {
            Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (forEveryone && !groupCanClearHistoryForAll) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        long dialogId = -chatId;
        String clearFailed = StringDecoder.decodeString("").intern();
        if (chatId <= 0) {
            Toast.makeText(context, clearFailed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only basic group and channel peers are supported; any other peer type gets the failure
        // toast.
        TLRPC.InputPeer inputPeer = getMessagesController().getInputPeer(dialogId);
        if (!(inputPeer instanceof TLRPC.TL_inputPeerChat) && !(inputPeer instanceof TLRPC.TL_inputPeerChannel)) {
            Toast.makeText(context, clearFailed, Toast.LENGTH_SHORT).show();
            return;
        }
        clearHistorySubmitting = true;
        long pinnedAccount = getUserConfig().getClientUserId();
        // Rebuilt right away so the clear button shows its submitting label.
        rebuild(context);
        // Channels and basic groups need different requests: channels use for_everyone, basic
        // groups use just_clear with revoke. Both pass max_id = Integer.MAX_VALUE so every message
        // is covered.
        boolean useChannelClear = inputPeer instanceof TLRPC.TL_inputPeerChannel;
        TLObject request;
        if (useChannelClear) {
            TLRPC.TL_channels_deleteHistory clearRequest = new TLRPC.TL_channels_deleteHistory();
            clearRequest.channel = MessagesController.getInputChannel(inputPeer);
            clearRequest.max_id = Integer.MAX_VALUE;
            clearRequest.for_everyone = forEveryone;
            request = clearRequest;
        } else {
            TLRPC.TL_messages_deleteHistory clearRequest = new TLRPC.TL_messages_deleteHistory();
            clearRequest.peer = inputPeer;
            clearRequest.max_id = Integer.MAX_VALUE;
            clearRequest.just_clear = true;
            clearRequest.revoke = forEveryone;
            request = clearRequest;
        }
        long pinnedDialogId = dialogId;
        // The reply is handled on the UI thread; the flag is cleared before the account check, so
        // an ignored reply still lets a new clear start.
        getConnectionsManager().sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            clearHistorySubmitting = false;
            if (currentAccount != UserConfig.selectedAccount || pinnedAccount != getUserConfig().getClientUserId()) {
                return;
            }
            // Success needs no error and the reply type that matches the request: Updates for
            // channels, affected history for basic groups.
            boolean success = error == null && (useChannelClear ? response instanceof TLRPC.Updates : response instanceof TLRPC.TL_messages_affectedHistory);
            if (!success) {
                rebuild(context);
                String text = error != null && error.text != null
                        ? GatUserMessage.forDisplay(error.text, StringDecoder.decodeString("").intern())
                        : StringDecoder.decodeString("").intern();
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                return;
            }
            if (useChannelClear) {
                getMessagesController().processUpdates((TLRPC.Updates) response, false);
            } else {
                TLRPC.TL_messages_affectedHistory affected = (TLRPC.TL_messages_affectedHistory) response;
                // The pts values from the reply are passed on so the message stream stays in step
                // with the server.
                getMessagesController().processNewDifferenceParams(-1, affected.pts, -1, affected.pts_count);
                // A non-zero offset means messages remain; the method calls itself to send the
                // next request, and the steps below run only after the final batch.
                if (affected.offset != 0) {
                    clearGroupChatHistoryAuthorized(context, forEveryone);
                    return;
                }
            }
            // Once the server is done, local storage for this dialog is cleared and dialog lists
            // are told to reload.
            getMessagesStorage().onDeleteQueryComplete(pinnedDialogId);
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            if (forEveryone) {
                // A clear for everyone is also recorded with the group service.
                syncClearGroupHistoryAction(context);
            }
            rebuild(context);
            Toast.makeText(context, forEveryone
                    ? StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }


    private int clearHistoryButtonTopDp() {
        // The mine card is 168dp tall, so the button sits 16dp below it.
        return mineCardTopDp() + 184;
    }

    private long currentChatPhotoId() {
        TLRPC.Chat chat = chatForAvatar();
        // Uses the chat's photo id when it is positive, and the id from the profile reply
        // otherwise.
        if (chat == null || chat.photo == null || chat.photo instanceof TLRPC.TL_chatPhotoEmpty) {
            return groupAvatarPhotoId;
        }
        return chat.photo.photo_id > 0 ? chat.photo.photo_id : groupAvatarPhotoId;
    }

    private int currentGroupMemberCount() {
        // The count comes from, in order: a loaded positive profile count, the number of loaded
        // member entries, the cached chat's participant count, then the stored value, which may be
        // 0.
        if (groupProfileLoaded && groupMemberCount > 0) {
            return groupMemberCount;
        }
        if (groupMembersLoaded && !groupMemberPreviews.isEmpty()) {
            return groupMemberPreviews.size();
        }
        if (chatId > 0) {
            TLRPC.Chat chat = MessagesController.getInstance(UserConfig.selectedAccount).getChat(chatId);
            if (chat != null && chat.participants_count > 0) {
                return chat.participants_count;
            }
        }
        return groupMemberCount;
    }

    private ImageView cutImage(Context context, int res, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(res);
        image.setScaleType(scaleType);
        return image;
    }

    private int infoCardTopDp() {
        // The info card starts 14dp below the member strip, for example 148 + 14 = 162dp.
        return memberStripHeightDp() + 14;
    }

    private boolean isCurrentUserGroupManagerRole() {
        return isManagerInfoRole();
    }

    private void handleGroupAvatarClick(Context context) {
        // Blocks a new pick while an avatar save is running, then checks the manage permission
        // before opening the gallery; the result arrives in didUploadPhoto.
        if (groupAvatarSaving) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!requireGroupManage(context, StringDecoder.decodeString("").intern())) {
            return;
        }
        ensureGroupAvatarUpdater();
        groupAvatarUpdater.openGallery();
    }

    private void handleMembershipAction(Context context) {
        // Cases are checked in this order, which matches membershipActionTitle: loading, failed
        // load (retries), no chat, active member (opens chat), two closed statuses, pending
        // request, and otherwise a new join request.
        if (groupProfileLoading) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (groupProfileLoadFailed) {
            reloadGroupProfile(context);
            return;
        }
        if (chatId <= 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isActiveGroupMember()) {
            openGroupChat(context);
            return;
        }
        if (groupDissolved || TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isJoinPending()) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        submitGroupJoinRequest(context);
    }


    private boolean isAdminInfoRole() {
        // An admin in this sense is an admin who is not also the owner.
        return hasActiveLoadedGroupProfile() && !groupIsOwner && groupIsAdmin;
    }

    private boolean hasActiveLoadedGroupProfile() {
        // Most role checks go through this, so before a successful load or when not an active
        // member every role check is false.
        return groupProfileLoaded && isActiveGroupMember();
    }

    private int groupAvatarColor() {
        if (!TextUtils.isEmpty(groupAvatarKey) && !StringDecoder.decodeString("").intern().equals(groupAvatarKey)) {
            int index = (groupAvatarKey.hashCode() & 0x7fffffff) % 6;
            return (new int[]{})[index];
        }
        return -16750849;
    }

    private View groupAvatarView(Context context, int size) {
        // The corner radius is half the size, so the avatar is drawn as a circle.
        return GatGroupAvatarHelper.createGroupAvatar(context, currentAccount, chatId, groupTitle, groupAvatarKey, size, px(size / 2.0f), px(18));
    }

    private void ensureGroupAvatarUpdater() {
        // Creates the updater once and makes this fragment its parent and delegate so picks and
        // uploads come back here; video selection is turned off.
        if (groupAvatarUpdater != null) {
            return;
        }
        groupAvatarUpdater = new ImageUpdater(false, 2, false);
        groupAvatarUpdater.setCanSelectVideo(false);
        groupAvatarUpdater.parentFragment = this;
        groupAvatarUpdater.setDelegate(this);
    }

    private int evenRowHeight(int totalHeight, int rows, int row) {
        // Heights are differences of rounded tops, so they add up to the exact total; 100dp over 3
        // rows gives tops 0, 33, 67 and 100, and heights 33, 34 and 33.
        if (rows <= 0) {
            return totalHeight;
        }
        return evenRowTop(totalHeight, rows, row + 1) - evenRowTop(totalHeight, rows, row);
    }

    private int evenRowTop(int totalHeight, int rows, int row) {
        // Row 0 and invalid row counts start at 0; otherwise the top is total * row / rows,
        // rounded, so 168dp over 4 rows gives 42dp steps.
        if (rows <= 0 || row <= 0) {
            return 0;
        }
        return Math.round(totalHeight * row / (float) rows);
    }

    // The first info card row is 60dp high; the remaining rows share 210dp evenly.
    private int infoCardRowHeight(int row) {
        if (row <= 0) {
            return 60;
        }
        return evenRowHeight(210, INFO_CARD_ROWS, row - 1);
    }

    private int infoCardRowTop(int row) {
        // Rows after the avatar row are offset by 60dp; row 3 starts at 60 + round(210 * 2 / 5) =
        // 144dp.
        if (row <= 0) {
            return 0;
        }
        return 60 + evenRowTop(210, INFO_CARD_ROWS, row - 1);
    }

    private int currentScrollY() {
        // Returns 0 when there is no scroll view, so rebuild() skips restoring the position on the
        // first build.
        return groupInfoScrollView != null ? Math.max(0, groupInfoScrollView.getScrollY()) : 0;
    }

    private String groupMemberCountText() {
        // Calling this also applies the cached visibility value to groupMemberVisible.
        applyCachedMemberVisibility();
        if (groupHideMemberCount) {
            return "";
        }
        int resolvedMemberCount = currentGroupMemberCount();
        // Returns an empty string when the count is hidden or unknown, which makes addInfoRow
        // leave the value blank.
        return resolvedMemberCount > 0 ? resolvedMemberCount + StringDecoder.decodeString("").intern() : "";
    }

    private String groupNoticeSummary() {
        // Line breaks become spaces and the text is trimmed, so the summary stays on one line.
        String text = groupNotice == null ? "" : groupNotice.replace('\n', ' ').replace('\r', ' ').trim();
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        int limit = 5;
        // Counting code points keeps surrogate pairs together; "abcdefg" becomes "abcde" plus a
        // fixed suffix.
        if (text.codePointCount(0, text.length()) <= limit) {
            return text;
        }
        int end = text.offsetByCodePoints(0, limit);
        return text.substring(0, end).trim() + StringDecoder.decodeString("").intern();
    }

    private String firstNonEmpty(String... values) {
        // Each candidate is trimmed and the trimmed text is returned, so whitespace-only values
        // are skipped.
        if (values == null) {
            return "";
        }
        for (String value : values) {
            String trimmed = value == null ? "" : value.trim();
            if (!TextUtils.isEmpty(trimmed)) {
                return trimmed;
            }
        }
        return "";
    }

    private static final int MENU_EXIT_MEMBER = 2;
    private static final int MENU_SIMPLE = 2;

    /**
     * Vertical steps between cards: 284 = 270dp info card + 14dp gap, 182 = 168dp manage card +
     * 14dp gap, and the two member strip heights.
     */
    private static final int INFO_CARD_H = 284;
    private static final int MANAGE_CARD_H = 182;
    private static final int MEMBERS_CARD_H_SIMPLE = 106;
    private static final int MEMBERS_CARD_H_EXPANDED = 148;

    private static final int BG = 0xFFEDEDED;

    /**
     * Vertical space reserved for the membership button when it is shown.
     */
    private static final int JOIN_H = 58;

    private boolean isJoinPending() {
        String pendingStatus = StringDecoder.decodeString("").intern();
        // A pending request may show up in either the membership status or the join request
        // status.
        return TextUtils.equals(pendingStatus, groupMemberStatus) || TextUtils.equals(pendingStatus, groupJoinRequestStatus);
    }

    private boolean isJoinRejected() {
        String rejectedStatus = StringDecoder.decodeString("").intern();
        return TextUtils.equals(rejectedStatus, groupMemberStatus) || TextUtils.equals(rejectedStatus, groupJoinRequestStatus);
    }

    private boolean isManagerInfoRole() {
        return isOwnerInfoRole() || isAdminInfoRole();
    }

    private boolean jsonBoolean(JSONObject object, String key, boolean fallback) {
        // Missing, null or blank keys return the fallback, so a reply that leaves out a flag keeps
        // the caller's value.
        if (object == null || TextUtils.isEmpty(key) || !object.has(key) || object.isNull(key)) {
            return fallback;
        }
        Object value = object.opt(key);
        if (value instanceof Boolean) {
            return (boolean) value;
        }
        if (value instanceof Number) {
            // Numbers are truncated to int first, so 0.5 counts as false and 2 as true.
            return ((Number) value).intValue() != 0;
        }
        // Text values are trimmed and lowercased, then compared with two fixed sets of four words
        // each; any other word returns the fallback.
        String normalized = String.valueOf(value).trim().toLowerCase();
        if (StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)) {
            return true;
        }
        if (StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)) {
            return false;
        }
        return fallback;
    }

    private boolean isOwnerInfoRole() {
        return hasActiveLoadedGroupProfile() && groupIsOwner;
    }

    private boolean isRestrictedGroupCardView() {
        // Requires the entry flag and applies before loading finishes or when the user is not an
        // active member.
        return showMembershipActionPanel && (!groupProfileLoaded || !isActiveGroupMember());
    }

    private void loadGroupAdminDashboard(Context context) {
        if (groupProfileLoaded || groupProfileLoading || groupSettingsSaving) {
            return;
        }
        final int requestGeneration = ++groupProfileReadGeneration;
        final int settingsGeneration = ++groupSettingsGeneration;
        groupProfileLoading = true;
        groupProfileNeedsRefresh = false;
        final long accountId = UserConfig.getInstance(currentAccount).getClientUserId();
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorText, response) -> {
            if (requestGeneration != groupProfileReadGeneration || settingsGeneration != groupSettingsGeneration
                    || accountId != UserConfig.getInstance(currentAccount).getClientUserId()
                    || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            groupProfileLoading = false;
            groupProfileLoaded = ok;
            if (ok && response != null) {
                groupProfileLoadFailed = false;
                groupProfileErrorText = "";
                applyGroupProfile(response);
                JSONObject node = response.optJSONObject(StringDecoder.decodeString("").intern());
                if (node != null && node.has(StringDecoder.decodeString("").intern())) {
                    GatNotificationSettings.setDialogMuted(currentAccount, -chatId, messageMuted);
                }
                if (fragmentView != null) {
                    rebuild(context);
                }
            } else {
                applyGroupProfileLoadFailure(context, errorText);
            }
        });
    }
    private void loadGroupProfile(Context context) {
        // A read is skipped while one is loaded, already running, or a settings save is in flight.
        if (groupProfileLoaded || groupProfileLoading || groupSettingsSaving) {
            return;
        }
        final int requestGeneration = ++groupProfileReadGeneration;
        // Increasing the settings generation also makes any in-flight settings reply fail its
        // generation check.
        final int settingsGeneration = ++groupSettingsGeneration;
        groupProfileLoading = true;
        groupProfileNeedsRefresh = false;
        final long accountId = UserConfig.getInstance(currentAccount).getClientUserId();
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
        } catch (Exception ignored) {
        }
        // The reply is dropped if another read or save started, the page paused, or the account
        // changed; in that case the loading flag is left as onPause or reloadGroupProfile set it.
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorText, response) -> {
            if (requestGeneration != groupProfileReadGeneration || settingsGeneration != groupSettingsGeneration
                    || accountId != UserConfig.getInstance(currentAccount).getClientUserId()
                    || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            groupProfileLoading = false;
            // The loaded flag follows the reported status, so a failed read also makes the role
            // checks false.
            groupProfileLoaded = ok;
            if (ok && response != null) {
                groupProfileLoadFailed = false;
                groupProfileErrorText = "";
                applyGroupProfile(response);

                JSONObject node = response.optJSONObject(StringDecoder.decodeString("").intern());
                // When the reply carries this key, the mute flag is also written to
                // GatNotificationSettings for the dialog id -chatId.
                if (node != null && node.has(StringDecoder.decodeString("").intern())) {
                    GatNotificationSettings.setDialogMuted(currentAccount, -chatId, messageMuted);
                }
                if (fragmentView != null) {
                    rebuild(context);
                }
            } else {
                applyGroupProfileLoadFailure(context, errorText);
            }
        });
    }

    private int manageCardTopDp() {
        // Example: with a 148dp strip the manage card starts at 162 + 284 = 446dp, or 504dp when
        // the membership button is shown.
        return infoCardTopDp() + INFO_CARD_H + membershipPanelOffsetDp();
    }

    private int memberAvatarColor(long userId) {
        // One of five colors chosen by userId modulo 5; ids of 0 or below get the first color.
        int[] colors = new int[]{0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5};
        int index = userId > 0 ? (int) (Math.abs(userId) % 5) : 0;
        return colors[index];
    }

    private int memberStripHeightDp() {
        return shouldShowAllMembersEntry() ? MEMBERS_CARD_H_EXPANDED : MEMBERS_CARD_H_SIMPLE;
    }

    private boolean membershipActionEnabled() {
        // The button is grey during loading or joining, and before any load result.
        if (groupProfileLoading || groupJoinSubmitting) {
            return false;
        }
        if (!(groupProfileLoaded || groupProfileLoadFailed) || chatId <= 0) {
            return false;
        }
        // After a failed load it stays enabled so a tap can retry; closed, pending or dissolved
        // states grey it out.
        if (groupProfileLoadFailed || isActiveGroupMember()) {
            return true;
        }
        return !(groupDissolved
                || TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)
                || TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)
                || isJoinPending());
    }

    private String membershipActionTitle() {
        // Each branch gives the label for the same case that handleMembershipAction handles.
        if (groupProfileLoading) {
            return StringDecoder.decodeString("").intern();
        }
        if (groupJoinSubmitting) {
            return StringDecoder.decodeString("").intern();
        }
        if (!groupProfileLoaded && !groupProfileLoadFailed) {
            return StringDecoder.decodeString("").intern();
        }
        if (groupProfileLoadFailed) {
            return StringDecoder.decodeString("").intern();
        }
        if (chatId <= 0) {
            return StringDecoder.decodeString("").intern();
        }
        if (isActiveGroupMember()) {
            return StringDecoder.decodeString("").intern();
        }
        if (groupDissolved || TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) {
            return StringDecoder.decodeString("").intern();
        }
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) {
            return StringDecoder.decodeString("").intern();
        }
        if (isJoinPending()) {
            return StringDecoder.decodeString("").intern();
        }
        if (isJoinRejected()) {
            return StringDecoder.decodeString("").intern();
        }
        return StringDecoder.decodeString("").intern();
    }

    private int membershipPanelOffsetDp() {
        // Cards below the member strip move down by this amount so they do not overlap the button.
        return shouldShowMembershipActionPanel() ? JOIN_H : 0;
    }

    private int menuModeForCurrentRole() {
        // Owners get MENU_OWNER and admins MENU_ADMIN; everyone else gets 2, which rebuild() shows
        // as the exit menu.
        if (isOwnerInfoRole()) {
            return MENU_OWNER;
        }
        if (isManagerInfoRole()) {
            return MENU_ADMIN;
        }
        return MENU_SIMPLE;
    }

    private int mineCardTopDp() {
        // The mine card comes after the manage card only when that card is shown; otherwise it
        // takes the manage card's place.
        int base = manageCardTopDp();
        return shouldShowManageCard() ? (base + MANAGE_CARD_H) : base;
    }

    private String normalizedGroupRole(String role) {
        // Several spellings map onto three canonical role values; anything else is returned
        // lowercased and trimmed.
        String normalized = role == null ? "" : role.trim().toLowerCase();
        // Some aliases are matched against the raw, untrimmed role as well.
        String canonical = StringDecoder.decodeString("").intern();
        if (canonical.equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(role)) {
            return canonical;
        }
        canonical = StringDecoder.decodeString("").intern();
        if (canonical.equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(role)
                || StringDecoder.decodeString("").intern().equals(role)) {
            return canonical;
        }
        canonical = StringDecoder.decodeString("").intern();
        if (canonical.equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(role)
                || StringDecoder.decodeString("").intern().equals(role)) {
            return canonical;
        }
        return normalized;
    }

    private void openGroupChat(Context context) {
        if (chatId <= 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The group is marked as recently touched in the chat list before the chat opens.
        GatChatListActivity.rememberRecentlyTouchedGroupPeer(UserConfig.selectedAccount, chatId);
        GatNativeChat.openGroup(this, currentGroupId(), chatId,
                firstNonEmpty(groupTitle, StringDecoder.decodeString("").intern()));
    }

    private void openMembersPage(Context context, int mode) {
        // Each mode has its own gate: 1 and 2 need manage, 4 needs owner, 0 needs permission to
        // see the full list, and 3 needs invite or manage rights.
        if (!requireActiveGroup(context)) {
            return;
        }
        if (mode == 1 && !requireGroupManage(context, StringDecoder.decodeString("").intern())) {
            return;
        }
        if (mode == 4 && !requireGroupOwner(context, StringDecoder.decodeString("").intern())) {
            return;
        }
        if (mode == 2 && !requireGroupManage(context, StringDecoder.decodeString("").intern())) {
            return;
        }
        if (mode == 0 && !canViewGroupMembers(context)) {
            return;
        }
        if (mode == 3 && !groupCanInvite && !canUseGroupManageActions()) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        // The members page gets the caller's manage and owner status so it can offer matching
        // actions.
        presentFragment(new GatGroupMembersActivity()
                .setGroupContext(currentGroupId(), chatId, groupTitle)
                .setMode(mode)
                .setActorPermissions(canUseGroupManageActions(), groupIsOwner));
    }

    private void putGroupPayload(JSONObject payload) {
        // Adds the group id, and the chat id only when it is positive; JSON errors are swallowed,
        // so a payload can be sent without these fields.
        if (payload == null) {
            return;
        }
        try {
            payload.put(StringDecoder.decodeString("").intern(), currentGroupId());
            if (chatId > 0) {
                payload.put(StringDecoder.decodeString("").intern(), chatId);
            }
        } catch (Exception ignored) {
        }
    }

    private int px(float v) {
        // Design dp to pixels: the value is scaled first, then converted, so with a scale of 1.2
        // px(10) equals dp(12).
        return AndroidUtilities.dp(v * scaleFactor);
    }

    private View realMemberAvatar(Context context, GroupMemberPreview member) {
        // Users with a positive id get a real avatar from the cache, or from the account's current
        // user, or from a placeholder built from the member's name.
        if (member != null && member.userId > 0) {
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(member.userId);
            if (user == null && member.userId == UserConfig.getInstance(currentAccount).getClientUserId()) {
                user = UserConfig.getInstance(currentAccount).getCurrentUser();
                if (user != null) {
                    // The current user is put into the cache so later lookups find it.
                    MessagesController.getInstance(currentAccount).putUser(user, false);
                }
            }
            if (user == null) {
                // The placeholder user is not stored, so every rebuild creates a new one until the
                // real user is cached.
                user = new TLRPC.TL_user();
                user.id = member.userId;
                user.first_name = firstNonEmpty(member.name, StringDecoder.decodeString("").intern());
                user.last_name = "";
            }
            AvatarDrawable avatarDrawable = new AvatarDrawable();
            avatarDrawable.setTextSize(px(20f));
            avatarDrawable.setInfo(currentAccount, user);
            BackupImageView avatarImageView = new BackupImageView(context);
            avatarImageView.getImageReceiver().setCurrentAccount(currentAccount);
            avatarImageView.setRoundRadius(px(26f));
            avatarImageView.setForUserOrChat(user, avatarDrawable);
            return avatarImageView;
        }
        // Entries without a positive id get a colored circle with the name's first character.
        return circleText(context, avatarInitial(member == null ? "" : member.name), 22, 0xFFFFFFFF,
                memberAvatarColor(member == null ? 0 : member.userId));
    }

    private void rebuild(Context context) {
        // The scroll position is read before the views are removed, because removing them discards
        // the scroll view that holds it.
        int savedY = currentScrollY();
        root.removeAllViews();
        root.setBackgroundColor(BG);
        groupInfoScrollView = null;
        // The member layout replaces the whole page with rendered slices, and the value 2 selects
        // state 6.
        if (memberPsdLayout) {
            buildMemberGroupInfoSliceState(context, menuMode == MENU_SIMPLE ? 6 : 5);
            return;
        }
        // Children are added from bottom to top: content, top bar, one menu, then dialogs, so
        // later views cover earlier ones.
        buildScrollableContent(context);
        buildTopBar(context);
        if (menuMode == MENU_OWNER) {
            buildOwnerMenu(context);
        } else if (menuMode == MENU_ADMIN) {
            buildAdminMenu(context);
        } else if (menuMode == MENU_EXIT_MEMBER) {
            buildExitMenu(context);
        }
        if (introDialogVisible) {
            buildIntroDialog(context);
        }
        if (nickDialogVisible) {
            buildNickDialog(context);
        }
        // Restoring is posted, since the new content has not been laid out and an immediate
        // scrollTo would be clamped.
        restoreScrollY(savedY);
    }

    private void reloadGroupProfile(Context context) {
        // Resetting the flags lets the guard in loadGroupProfile pass; an older read still in
        // flight is dropped because the new read increases the generation.
        groupProfileLoaded = false;
        groupProfileLoading = false;
        groupProfileLoadFailed = false;
        groupMembersLoaded = false;
        groupProfileErrorText = "";
        groupMemberPreviews.clear();
        // Both branches start the same load.
        if (memberPsdLayout) {
            loadGroupProfile(context);
        } else {
            loadGroupProfile(context);
        }
    }

    private boolean requireActiveGroup(Context context) {
        // Checked in order: no chat, loading, failed load, blocked access; each shows its own
        // toast and returns false.
        if (chatId <= 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (groupProfileLoading) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (groupProfileLoadFailed) {
            Toast.makeText(context, firstNonEmpty(GatUserMessage.forDisplay(groupProfileErrorText, StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (isGroupAccessBlocked()) {
            Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean requireGroupManage(Context context, String tip) {
        if (!requireActiveGroup(context)) {
            return false;
        }
        // Needed because requireActiveGroup lets an unloaded but non-failed profile through.
        if (!groupProfileLoaded) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!groupCanManage) {
            // The tip is appended to a fixed prefix to say which action was refused.
            Toast.makeText(context, TextUtils.isEmpty(tip) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern() + tip, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean requireGroupOwner(Context context, String tip) {
        // Owner checks include the manage checks first, so a non-manager sees the manage message
        // rather than the owner one.
        if (!requireGroupManage(context, tip)) {
            return false;
        }
        if (!groupIsOwner) {
            Toast.makeText(context, TextUtils.isEmpty(tip) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern() + tip, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // The payload value wins over the group value; a later inverted flag in the payload overrides both.
    private boolean resolveHideMemberCountSetting(JSONObject group, JSONObject payload) {
        boolean hideMemberCount = groupHideMemberCount;
        String key = StringDecoder._se_v1("").intern();
        boolean resolved = jsonBoolean(payload, key, jsonBoolean(group, key, hideMemberCount));
        boolean result = jsonBoolean(payload, StringDecoder._se_v1("").intern(), resolved);
        if (payload != null) {
            String invertedKey = StringDecoder._se_v1("").intern();
            if (payload.has(invertedKey)) {
                // The inverted key takes the opposite meaning: a value of true there hides nothing
                // (result false), and false hides the count.
                result = !jsonBoolean(payload, invertedKey, !result);
            }
        }
        return result;
    }

    private void restoreScrollY(int scrollY) {
        // Positions of 0 or below are not restored, since a new scroll view already starts at the
        // top.
        if (scrollY > 0 && groupInfoScrollView != null) {
            final ScrollView listView = groupInfoScrollView;
            listView.post(() -> listView.scrollTo(0, scrollY));
        }
    }

    private GradientDrawable roundRect(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusDp));
        // A stroke color of 0 means no stroke, so fully transparent black cannot be used as a
        // stroke.
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    // Scales a size by the current scale factor; negative values (layout constants) pass through unchanged.
    private int s(int value) {
        if (value < 0) {
            return value;
        }
        // Example: with a scale of 1.2, s(42) is round(50.4) = 50.
        return Math.round(value * scaleFactor);
    }

    private int safeBottomDp() {
        // Converts the navigation bar height from pixels to dp, and returns 0 when either value is
        // unknown.
        if (AndroidUtilities.navigationBarHeight <= 0 || AndroidUtilities.density <= 0.0f) {
            return 0;
        }
        return Math.round(AndroidUtilities.navigationBarHeight / AndroidUtilities.density);
    }

    private void saveGroupAvatarProfile() {
        // The local groupId hides the field and holds a fixed prefix that is joined with the photo
        // id below.
        String groupId = StringDecoder._se_v1("").intern();
        long accountUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (accountUserId <= 0 || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        // The current settings generation is captured without being increased, so a settings save
        // or read started later makes this reply be ignored.
        int saveGeneration = groupSettingsGeneration;
        final Context context = getParentActivity();
        JSONObject payload = new JSONObject();
        long photoId = currentChatPhotoId();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            if (photoId > 0) {
                payload.put(StringDecoder._se_v1("").intern(), photoId);
                payload.put(StringDecoder._se_v1("").intern(), groupId + photoId);
            }
        } catch (Exception ignored) {
        }
        // Runs after MessagesController finishes changing the chat photo, sending the new photo id
        // to the group service.
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), payload, (success, errorText, result) -> {
            if (accountUserId != UserConfig.getInstance(currentAccount).getClientUserId() || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            // The saving flag is cleared and the avatar generation increased before the generation
            // check, so the timeout in didUploadPhoto does not show its toast.
            groupAvatarSaving = false;
            groupAvatarSaveGeneration++;
            if (saveGeneration != groupSettingsGeneration) {
                return;
            }
            if (success && result != null) {
                applyGroupProfile(result);
                // Avatar and dialog-list listeners are notified so other screens redraw the new
                // picture.
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_AVATAR);
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
                if (fragmentView != null) {
                    rebuild(fragmentView.getContext());
                }
            }
            // Falls back to the current activity when none was attached at the start.
            Context currentContext = context != null ? context : getParentActivity();
            if (currentContext != null) {
                Toast.makeText(currentContext, success ? StringDecoder._se_v1("").intern() : firstNonEmpty(GatUserMessage.forDisplay(errorText, StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveGroupManageAllMuted(Context context, boolean value) {
        // A second toggle is ignored while a settings request is in flight.
        if (groupSettingsSaving) {
            return;
        }
        boolean previousValue = allMuted;
        // The switch is updated before sending so the user sees the change at once; the old value
        // is kept for reverting.
        allMuted = value;
        rebuild(context);
        groupSettingsSaving = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder._se_v1("").intern(), value);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), payload, (success, errorText, result) -> {
            groupSettingsSaving = false;
            // On success the server's value is used when the reply has it, then the profile
            // reloads; on failure the old value comes back.
            if (success && result != null) {
                JSONObject groupResult = result.optJSONObject(StringDecoder._se_v1("").intern());
                allMuted = groupResult != null ? groupResult.optBoolean(StringDecoder._se_v1("").intern(), value) : value;
                reloadGroupProfile(context);
            } else if (success) {
                allMuted = value;
                reloadGroupProfile(context);
            } else {
                allMuted = previousValue;
                rebuild(context);
            }
            // A refresh requested by a pause or mute notification during the save is done now.
            if (groupProfileNeedsRefresh && !isPaused() && !isFinished && currentAccount == UserConfig.selectedAccount) {
                reloadGroupProfile(context);
            }
            Toast.makeText(context, success ? value ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern() : firstNonEmpty(GatUserMessage.forDisplay(errorText, StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
        });
    }

    private void saveGroupNickname(Context context, String value) {
        // Checks run before sending: a save already running, the monthly change limit, then active
        // membership.
        if (nicknameSaving) {
            return;
        }
        if (!groupNicknameCanModify) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!requireActiveGroup(context)) {
            return;
        }
        nicknameSaving = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder._se_v1("").intern(), value);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), payload, (success, errorText, result) -> {
            nicknameSaving = false;
            // The dialog closes only on success; on failure it stays open with the typed text and
            // a toast shows the error.
            if (success && result != null) {
                applyGroupProfile(result);
                nickDialogVisible = false;
                rebuild(context);
            }
            Toast.makeText(context, success ? StringDecoder._se_v1("").intern() : (TextUtils.isEmpty(errorText) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(errorText, StringDecoder._se_v1("").intern())), Toast.LENGTH_SHORT).show();
        });
    }

    private void saveGroupProfile(Context context, String title, String description, String avatarPublicUrl) {
        // Requires the manage permission; the account must be a logged-in user that is still the
        // selected account.
        if (groupProfileSaving) {
            return;
        }
        if (!requireGroupManage(context, StringDecoder._se_v1("").intern())) {
            return;
        }
        long accountUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (accountUserId <= 0 || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        // Captured without increasing it, so a settings save or profile read started later makes
        // this reply be ignored.
        int saveGeneration = groupSettingsGeneration;
        groupProfileSaving = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder._se_v1("").intern(), title);
            // Optional fields are sent only when not null, so passing null leaves them unchanged.
            if (description != null) {
                payload.put(StringDecoder.decodeString("").intern(), description);
            }
            if (avatarPublicUrl != null) {
                payload.put(StringDecoder.decodeString("").intern(), avatarPublicUrl);
            }
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (success, errorText, result) -> {
            if (accountUserId != UserConfig.getInstance(currentAccount).getClientUserId() || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            // The saving flag is cleared before the generation check, so a stale reply still lets
            // the user save again.
            groupProfileSaving = false;
            if (saveGeneration != groupSettingsGeneration) {
                return;
            }
            if (success && result != null) {
                applyGroupProfile(result);
                // On success both dialogs close; on failure they stay open with their input.
                introDialogVisible = false;
                nickDialogVisible = false;
                rebuild(context);
            }
            Toast.makeText(context, success ? StringDecoder._se_v1("").intern() : (TextUtils.isEmpty(errorText) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(errorText, StringDecoder._se_v1("").intern())), Toast.LENGTH_SHORT).show();
        });
    }

    private void saveGroupSettings(Context context, String type, boolean value) {
        if (groupSettingsSaving) {
            return;
        }
        if (!requireActiveGroup(context)) {
            return;
        }
        long accountUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (accountUserId <= 0 || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        // The increase invalidates in-flight profile reads, and clearing the loading flag lets a
        // later reload start.
        int saveGeneration = ++groupSettingsGeneration;
        groupProfileLoading = false;
        boolean previousPinned = chatPinned;
        boolean previousMuted = messageMuted;
        // Pin and mute changes are shown right away, stored in the chat list, and dialog lists are
        // told to reload before the server answers.
        if (StringDecoder._se_v1("").intern().equals(type)) {
            chatPinned = value;
            GatChatListActivity.rememberGroupChatPinned(currentAccount, chatId, chatPinned);
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        } else if (StringDecoder._se_v1("").intern().equals(type)) {
            messageMuted = value;
            GatChatListActivity.rememberGroupChatMuted(currentAccount, chatId, messageMuted);
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        }
        rebuild(context);
        groupSettingsSaving = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder._se_v1("").intern(), type);
            // The setting is sent under a key named by type, next to a field that holds type
            // itself.
            payload.put(type, value);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (success, errorText, result) -> {
            // Only a reply matching the latest generation and the same account is handled; it then
            // increases the generation again to end this save.
            if (saveGeneration != groupSettingsGeneration || accountUserId != UserConfig.getInstance(currentAccount).getClientUserId() || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            groupSettingsSaving = false;
            groupSettingsGeneration++;
            String mutedKey = StringDecoder._se_v1("").intern();
            String pinnedKey = StringDecoder._se_v1("").intern();
            if (success && result != null) {
                applyGroupProfile(result);
                JSONObject groupResult = result.optJSONObject(StringDecoder._se_v1("").intern());
                // Chat-list values are updated from the fields only when the reply gives an
                // explicit boolean.
                if (groupResult != null && groupResult.opt(pinnedKey) instanceof Boolean) {
                    GatChatListActivity.rememberGroupChatPinned(currentAccount, chatId, chatPinned);
                }
                if (groupResult != null && groupResult.opt(mutedKey) instanceof Boolean) {
                    GatChatListActivity.rememberGroupChatMuted(currentAccount, chatId, messageMuted);
                }
            } else if (!success) {
                if (pinnedKey.equals(type)) {
                    chatPinned = previousPinned;
                    GatChatListActivity.rememberGroupChatPinned(currentAccount, chatId, chatPinned);
                } else if (mutedKey.equals(type)) {
                    messageMuted = previousMuted;
                    GatChatListActivity.rememberGroupChatMuted(currentAccount, chatId, messageMuted);
                }
            }
            // Dialog lists reload and the page rebuilds after every handled reply, whatever the
            // result.
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            rebuild(context);
            if (groupProfileNeedsRefresh && !isPaused() && !isFinished && currentAccount == UserConfig.selectedAccount) {
                reloadGroupProfile(context);
            }
            Toast.makeText(context, success ? StringDecoder._se_v1("").intern() : (TextUtils.isEmpty(errorText) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(errorText, StringDecoder._se_v1("").intern())), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * How long submitGroupLifecycle waits before giving up on a reply and reloading the profile.
     */
    private static final long GROUP_LIFECYCLE_TIMEOUT_MS = 15000L;


    private float sf(float dp) {
        // Like px but without converting to pixels; used for text sizes that Android then converts
        // itself.
        return dp * scaleFactor;
    }

    private boolean shouldShowAllMembersEntry() {
        // The full member list is available to managers, or to anyone when the group makes members
        // visible.
        return isManagerInfoRole() || groupMemberVisible;
    }

    private boolean shouldShowManageCard() {
        return isManagerInfoRole();
    }

    private boolean shouldShowMembershipActionPanel() {
        // The flag shows the button on its own; otherwise it appears when a loaded profile shows
        // the user is not active.
        return showMembershipActionPanel || (groupProfileLoaded && !isActiveGroupMember());
    }

    private void showGroupDescription(Context context) {
        // Empty descriptions show a fixed placeholder message.
        showDialog(new AlertDialog.Builder(context)
                .setTitle(StringDecoder.decodeString("").intern())
                .setMessage(TextUtils.isEmpty(groupDescription)
                        ? StringDecoder.decodeString("").intern()
                        : groupDescription)
                .setPositiveButton(StringDecoder.decodeString("").intern(), null)
                .create());
    }

    private void showGroupLifecycleConfirm(Context context, String action) {
        if (!requireActiveGroup(context)) return;
        // One action value is allowed for any active member; every other action needs the owner
        // role.
        boolean dismiss = StringDecoder.decodeString("").intern().equals(action);
        String ownerActionName = StringDecoder.decodeString("").intern();
        if (!dismiss && !requireGroupOwner(context, ownerActionName)) return;
        if (getParentActivity() == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(dismiss ? StringDecoder.decodeString("").intern() : ownerActionName);
        builder.setMessage(dismiss
                ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern());
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        // Confirming hands the action to submitGroupLifecycle, which checks the same rules again.
        builder.setPositiveButton(dismiss ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), (dialog, which) -> submitGroupLifecycle(context, action));
        showDialog(builder.create());
    }

    private void showGroupQrDialog(Context context) {
        if (!requireActiveGroup(context)) return;
        if (getParentActivity() == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setMessage(StringDecoder.decodeString("").intern() + currentGroupId());
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
    }

    private void submitGroupJoinRequest(Context context) {
        // A second join request is ignored while one is running, and groups without a positive
        // chat id are rejected first.
        if (groupJoinSubmitting) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (chatId <= 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        groupJoinSubmitting = true;
        // Rebuilt before sending so the button shows its submitting label and grey color.
        rebuild(context);
        JSONObject data = new JSONObject();
        try {
            putGroupPayload(data);
            // The source depends on the entry flag, and the request id joins the chat id with the
            // current time so each attempt gets its own id.
            data.put(StringDecoder.decodeString("").intern(), showMembershipActionPanel ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
            data.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            data.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern() + chatId + StringDecoder.decodeString("").intern() + System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), data, (ok, message, translatedData) -> {
            groupJoinSubmitting = false;
            if (ok && translatedData != null) {
                String statusKey = StringDecoder.decodeString("").intern();
                // The status is read from the top level of the reply, then from a nested request
                // object.
                String status = translatedData.optString(statusKey, "");
                JSONObject request = translatedData.optJSONObject(StringDecoder.decodeString("").intern());
                if (request != null) {
                    status = firstNonEmpty(status, request.optString(statusKey, ""));
                }
                // One status value makes the user a member right away and clears the join status;
                // any other sets both status fields to a pending value.
                if (TextUtils.equals(StringDecoder.decodeString("").intern(), status)) {
                    groupMemberStatus = StringDecoder.decodeString("").intern();
                    groupJoinRequestStatus = "";
                } else {
                    groupJoinRequestStatus = groupMemberStatus = StringDecoder.decodeString("").intern();
                }
                groupRejectReason = "";
                // A successful request also reloads the profile so the page matches the server.
                reloadGroupProfile(context);
            } else if (fragmentView != null) {
                rebuild(context);
            }
            Toast.makeText(context, ok ? StringDecoder.decodeString("").intern() : firstNonEmpty(GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()), StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
        });
    }

    private void submitGroupLifecycle(Context context, String action) {
        // Checks run again at submit time, because the confirm dialog may have stayed open while
        // state changed.
        if (groupLifecycleSubmitting) return;
        if (!requireActiveGroup(context)) return;
        if (StringDecoder.decodeString("").intern().equals(action) && !requireGroupOwner(context, StringDecoder.decodeString("").intern())) return;
        long requestUserId = getUserConfig().getClientUserId();
        if (requestUserId <= 0 || currentAccount != UserConfig.selectedAccount) return;
        // User, chat id and group id are captured so the reply can be matched against the page as
        // it is when the reply arrives.
        long requestChatId = chatId;
        if (requestChatId <= 0) return;
        String requestGroupId = currentGroupId();
        int requestGeneration = ++groupLifecycleGeneration;
        groupLifecycleSubmitting = true;
        JSONObject data = new JSONObject();
        try {
            putGroupPayload(data);
            data.put(StringDecoder.decodeString("").intern(), action);
        } catch (Exception ignored) {
        }
        // If no reply comes in 15 seconds, the request is abandoned: the generation is increased
        // so a late reply is ignored, and the profile reloads.
        groupLifecycleTimeout = () -> {
            // Ignore a timeout that belongs to an older request or another account.
            if (requestGeneration != groupLifecycleGeneration || isFinished
                    || requestUserId != getUserConfig().getClientUserId()
                    || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            groupLifecycleGeneration++;
            groupLifecycleSubmitting = false;
            groupProfileLoaded = false;
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            loadGroupProfile(context);
        };
        AndroidUtilities.runOnUIThread(groupLifecycleTimeout, GROUP_LIFECYCLE_TIMEOUT_MS);
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), data, (ok, message, responseData) -> {
            // The reply is dropped if the timeout already fired, the page finished, the account or
            // user changed, or the page now shows another group.
            if (requestGeneration != groupLifecycleGeneration || isFinished
                    || requestUserId != getUserConfig().getClientUserId()
                    || currentAccount != UserConfig.selectedAccount
                    || !groupLifecycleSubmitting
                    || chatId != requestChatId
                    || !TextUtils.equals(currentGroupId(), requestGroupId)) {
                return;
            }
            handleGroupLifecycleResult(requestGeneration, requestUserId, action, requestChatId, requestGroupId, context, ok, message, responseData);
            // Increased after handling so the timeout and any duplicate reply see a mismatch; the
            // timeout is also cancelled.
            groupLifecycleGeneration++;
            if (groupLifecycleTimeout != null) {
                AndroidUtilities.cancelRunOnUIThread(groupLifecycleTimeout);
                groupLifecycleTimeout = null;
            }
        });
    }

    private void syncClearGroupHistoryAction(Context context) {
        // Sends a clear-history record with an id made from a fixed prefix and the current time;
        // only failures are reported.
        String actionId = StringDecoder.decodeString("").intern();
        JSONObject data = new JSONObject();
        try {
            putGroupPayload(data);
            data.put(StringDecoder.decodeString("").intern(), actionId + System.currentTimeMillis());
            data.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            data.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            data.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), data, (ok, message, responseData) -> {
            if (!ok) Toast.makeText(context, TextUtils.isEmpty(message) ? StringDecoder.decodeString("").intern() : GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
        });
    }

    private TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // Sizes use DIP units scaled by scaleFactor, not SP, so the system font scale does not
        // change them.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        return view;
    }

    private void toggleGroupAllMuted(Context context, boolean value) {
        // The permission tip differs for muting and unmuting all members.
        if (!requireGroupManage(context, value ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern())) {
            return;
        }
        saveGroupManageAllMuted(context, value);
    }

    private void updateScaleFactor() {
        // Scales the 375dp design to the screen width; a 411dp-wide screen gives about 1.096, and
        // a width of 0 or less keeps a scale of 1.
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0) width = 375f;
        scaleFactor = width / 375f;
    }

    @Override
    public boolean canFinishFragment() {
        // Uses the delegate's default, so ImageUpdater decides whether leaving is allowed.
        return ImageUpdater.ImageUpdaterDelegate.super.canFinishFragment();
    }

    @Override
    public View createView(Context context) {
        // The standard action bar is not added; buildTopBar draws this page's own header.
        actionBar.setAddToContainer(false);
        // The scale must be known before rebuild() lays out any view.
        updateScaleFactor();
        root = new FrameLayout(context);
        // The page rebuilds when the complaint-report setting changes, adding or removing the
        // report row.
        GatProtocolRepository.listenComplaintReport(currentAccount, root, () -> rebuild(context));
        root.setBackgroundColor(0xffededed);
        rebuild(context);
        // The member layout shows static content and does not load a profile.
        if (!memberPsdLayout) loadGroupProfile(context);
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        // Horizontal swipes on this page are never handed to the parent tabs.
        return false;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Only mute changes for this chat that target the current user are handled.
        if (id == NotificationCenter.gatGroupMemberMuteChanged && account == currentAccount && args.length >= 2 && args[0] instanceof Long && (long) args[0] == chatId && args[1] instanceof Long && (long) args[1] == getUserConfig().getClientUserId()) {
            if (groupProfileForQa || isFinished) return;
            // The in-flight read is dropped and a refresh is marked; the reload runs now if the
            // page is visible, otherwise onResume starts it.
            groupProfileReadGeneration++;
            groupProfileLoading = false;
            groupProfileNeedsRefresh = true;
            if (account == UserConfig.selectedAccount && !isPaused() && fragmentView != null) {
                reloadGroupProfile(fragmentView.getContext());
            }
        }
    }

    @Override
    public void didUploadPhoto(TLRPC.InputFile avatar, TLRPC.InputFile bigAvatar, double videoStartTimestamp, String videoPath, TLRPC.PhotoSize smallSize, TLRPC.PhotoSize bigSize, boolean isVideo, TLRPC.VideoSize emojiMarkup) {
        // Upload callbacks are moved to the UI thread before any field changes.
        AndroidUtilities.runOnUIThread(() -> {
            // A result with no file and no emoji markup means nothing was uploaded, so only a
            // toast is shown.
            if (avatar == null && bigAvatar == null && emojiMarkup == null) {
                Activity activity = getParentActivity();
                if (activity != null) {
                    Toast.makeText(activity, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            groupAvatarSaving = true;
            int generation = ++groupAvatarSaveGeneration;
            // The new photo is sent to the chat first; its completion calls saveGroupAvatarProfile
            // to record the photo id with the group service.
            MessagesController.getInstance(currentAccount).changeChatAvatar(chatId, null, avatar, bigAvatar, emojiMarkup, videoStartTimestamp, videoPath, bigSize != null ? bigSize.location : null, smallSize != null ? smallSize.location : null, this::saveGroupAvatarProfile);
            AndroidUtilities.runOnUIThread(() -> {
                // After 20 seconds a toast appears only if this upload is still the pending one; a
                // finished save or a newer upload changes the generation.
                if (groupAvatarSaving && groupAvatarSaveGeneration == generation) {
                    groupAvatarSaving = false;
                    Activity activity = getParentActivity();
                    if (activity != null) {
                        Toast.makeText(activity, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, 20000L);
        });
    }

    @Override
    public void didStartUpload(boolean fromAvatarConstructor, boolean isVideo) {
        // Uses the delegate's default handling for the start of an upload.
        ImageUpdater.ImageUpdaterDelegate.super.didStartUpload(fromAvatarConstructor, isVideo);
    }

    @Override
    public void didUploadFailed() {
        // Only a toast is shown; no saving flag is set at this point, so nothing needs resetting.
        if (getParentActivity() != null) {
            Toast.makeText(getParentActivity(), StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    // Handles the server reply to a group lifecycle request.
    void handleGroupLifecycleResult(int generation, long userId, String action, long targetChatId,
            String targetGroupId, Context context, boolean ok, String errorMessage, JSONObject response) {
        // Acts only on the current generation and the same account; the flag is cleared and the
        // timeout cancelled before the result is checked.
        if (generation == groupLifecycleGeneration && !isFinished && userId == getUserConfig().getClientUserId()
                && currentAccount == UserConfig.selectedAccount) {
            groupLifecycleSubmitting = false;
            AndroidUtilities.cancelRunOnUIThread(groupLifecycleTimeout);
            String dialogAction = StringDecoder._se_v1("").intern();
            boolean isDialogAction = dialogAction.equals(action);
            String dialogStatus = StringDecoder._se_v1("").intern();
            String dissolvedStatus = StringDecoder._se_v1("").intern();
            // The expected status depends on the action: one fixed action expects one status, and
            // every other action expects the dissolved status.
            String expectedStatus = isDialogAction ? dialogStatus : dissolvedStatus;
            // The reply must carry the same chat id, for example 42 for a request about chat 42,
            // before anything else is compared.
            if (ok && response != null
                    && response.optLong(StringDecoder._se_v1("").intern()) == targetChatId) {
                String groupKey = StringDecoder._se_v1("").intern();
                // The group key may match the captured group id or a fixed prefix joined with the
                // chat id; the status must equal the expected one.
                if ((targetGroupId.equals(response.optString(groupKey))
                        || (StringDecoder._se_v1("").intern() + targetChatId).equals(response.optString(groupKey)))
                        && expectedStatus.equals(response.optString(StringDecoder._se_v1("").intern()))) {
                    groupMemberStatus = expectedStatus;
                    groupDissolved = dissolvedStatus.equals(expectedStatus);
                    // A completed lifecycle action also sends the clear-history record to the
                    // group service.
                    syncClearGroupHistoryAction(context);
                    if (dialogAction.equals(action)) {
                        // For this action the dialog row, chat screen and page are removed only
                        // after the membership dialog is dismissed, and only if the account is
                        // unchanged.
                        showDialog(GatNativeChat.createGroupMembershipDialog(this, dialogStatus), di -> {
                            if (userId == getUserConfig().getClientUserId() && currentAccount == UserConfig.selectedAccount) {
                                getMessagesController().removeGroupDialogAfterMembershipEnded(targetChatId, userId, false);
                                getNotificationCenter().postNotificationName(NotificationCenter.closeChatActivity, -targetChatId, true);
                                finishFragment();
                                getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                            }
                        });
                    } else {
                        // For the other actions the toast appears and the dialog, chat screen and
                        // page are removed at once.
                        Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                        getMessagesController().removeGroupDialogAfterMembershipEnded(targetChatId, userId, false);
                        getNotificationCenter().postNotificationName(NotificationCenter.closeChatActivity, -targetChatId, true);
                        finishFragment();
                    }
                    return;
                }
            }
            // Any failed or non-matching reply shows the server message when it is present and not
            // one fixed value, otherwise a generic message, then forces a reload.
            Toast.makeText(context,
                    !TextUtils.isEmpty(errorMessage) && !StringDecoder._se_v1("").intern().equals(errorMessage)
                            ? GatUserMessage.forDisplay(errorMessage, StringDecoder._se_v1("").intern())
                            : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            groupProfileLoaded = false;
            loadGroupProfile(context);
        }
    }

    @Override
    public boolean onFragmentCreate() {
        if (!super.onFragmentCreate()) return false;
        // The observer added here is removed in onFragmentDestroy.
        getNotificationCenter().addObserver(this, NotificationCenter.gatGroupMemberMuteChanged);
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.gatGroupMemberMuteChanged);
        // All three generations are increased so replies arriving after destruction find a
        // mismatch and return early.
        groupProfileReadGeneration++;
        groupLifecycleGeneration++;
        AndroidUtilities.cancelRunOnUIThread(groupLifecycleTimeout);
        groupSettingsGeneration++;
        super.onFragmentDestroy();
        // The updater is cleared after the parent's destroy so it gives up its picker state.
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.clear();
            groupAvatarUpdater = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A read in flight at pause time is dropped, and the refresh flag makes onResume load
        // again.
        groupProfileReadGeneration++;
        groupProfileLoading = false;
        groupProfileNeedsRefresh = true;
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.onPause();
        }
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        // Forwarded so a gallery or camera pick reaches the avatar updater.
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so permission results for the picker reach the avatar updater.
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks the group service again for the deletion permission record and rebuilds
        // with it; preview mode and pages without a chat skip this.
        if (!groupProfileForQa && chatId > 0) {
            final JSONObject requestPayload = new JSONObject();
            try { putGroupPayload(requestPayload); } catch (Exception ignored) { }
            GatProtocolRepository.BizRawCallback callback = (ok, message, responseData) -> {
                if (isPaused() || isFinished || fragmentView == null) return;
                // A failed reply is recorded with null data.
                GatGroupMessageDeletion.record(currentAccount, getUserConfig().getClientUserId(), StringDecoder._se_v1("").intern(), requestPayload, ok ? responseData : null);
                rebuild(fragmentView.getContext());
            };
            protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), requestPayload, callback);
        }
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.onResume();
        }
        // A member-visibility change made on another page causes a rebuild.
        if (applyCachedMemberVisibility() && fragmentView != null) {
            rebuild(fragmentView.getContext());
        }
        // Reloads when a refresh was requested or a loaded profile is idle, so coming back from
        // another page shows fresh data.
        if (!groupProfileForQa && fragmentView != null && (groupProfileNeedsRefresh || (groupProfileLoaded && !groupProfileLoading))) {
            reloadGroupProfile(fragmentView.getContext());
        }
    }

    public GatGroupInfoActivity setGroupContext(String value, long id, String title) {
        // The group id comes from the given value, or the chat id as text; the title is replaced
        // only when a non-empty one is given.
        if (!TextUtils.isEmpty(value)) {
            groupId = value;
        } else if (id > 0) {
            groupId = String.valueOf(id);
        }
        chatId = id;
        if (!TextUtils.isEmpty(title)) {
            groupTitle = title;
        }
        // Per-group state is reset only for a positive id, so switching groups does not carry over
        // the previous group's roles or flags.
        if (id > 0) {
            groupNotice = "";
            groupDescription = "";
            groupOwner = "";
            groupNickname = "";
            groupNicknameModifiedThisMonth = false;
            groupNicknameCanModify = true;
            groupAvatarKey = StringDecoder._se_v1("").intern();
            groupAvatarPhotoId = 0;
            groupMutedCount = -1;
            groupProfileLoaded = false;
            groupProfileLoading = false;
            groupProfileLoadFailed = false;
            groupMembersLoaded = false;
            groupProfileErrorText = "";
            groupCanManage = false;
            groupIsOwner = false;
            groupIsAdmin = false;
            groupCanInvite = false;
            groupDissolved = false;
            groupMemberVisible = false;
            groupHideMemberCount = true;
            groupMemberStatus = StringDecoder._se_v1("").intern();
            groupJoinRequestStatus = "";
            groupRejectReason = "";
            groupMemberPreviews.clear();
        }
        return this;
    }

    public GatGroupInfoActivity setGroupProfileForQa(JSONObject id) {
        // Preview mode uses a fixed chat id, takes the given JSON as a loaded profile, and its
        // flag blocks reports, resume requests and mute notifications.
        setGroupContext(StringDecoder._se_v1("").intern(), 9906001L, "");
        groupProfileForQa = true;
        applyGroupProfile(id);
        groupProfileLoaded = true;
        return this;
    }

    public GatGroupInfoActivity setGroupContext(String value, long id, String title, int memberCount) {
        setGroupContext(value, id, title);
        // Only a positive count replaces the stored one, so 0 keeps the earlier value.
        if (memberCount > 0) {
            groupMemberCount = memberCount;
        }
        return this;
    }

    public GatGroupInfoActivity setGroupCardEntryContext(String value, long id, String title, int memberCount) {
        setGroupContext(value, id, title, memberCount);
        // The group-card entry always uses the normal layout with no menu and shows the membership
        // button.
        showMembershipActionPanel = true;
        memberPsdLayout = false;
        menuMode = 0;
        return this;
    }

    public GatGroupInfoActivity setShowMembershipActionPanel(boolean value) {
        showMembershipActionPanel = value;
        return this;
    }

    public GatGroupInfoActivity setInitialModeForQa(String mode) {
        // The layout flag depends on a prefix and the menu and dialog flags on exact matches; a
        // null mode turns everything off.
        memberPsdLayout = mode != null && mode.startsWith(StringDecoder._se_v1("").intern());
        if (StringDecoder._se_v1("").intern().equals(mode) || StringDecoder._se_v1("").intern().equals(mode)) menuMode = 2;
        else if (StringDecoder._se_v1("").intern().equals(mode)) menuMode = 1;
        else menuMode = 0;
        introDialogVisible = StringDecoder._se_v1("").intern().equals(mode);
        nickDialogVisible = StringDecoder._se_v1("").intern().equals(mode);
        return this;
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }
}
