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

public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {
    private class DashedLineView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashedLineView(Context context) {
            super(context);
            paint.setColor(0xffb6b6b6);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, px(1)));
            paint.setPathEffect(new DashPathEffect(new float[]{px(5), px(4)}, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        }
    }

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

    private FrameLayout root;
    private FrameLayout content;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final ArrayList<GroupMemberPreview> groupMemberPreviews = new ArrayList<>();
    private float scaleFactor = 1f;
    private long chatId;
    private int menuMode = MENU_NONE;
    private boolean messageMuted;
    private boolean allMuted;
    private boolean chatPinned;
    private boolean memberPsdLayout;
    private boolean introDialogVisible;
    private boolean nickDialogVisible;
    private boolean groupNicknameCanModify = true;
    private boolean editingGroupTitle = true;
    private boolean clearHistorySubmitting;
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
    private int groupProfileReadGeneration;
    private int groupSettingsGeneration;
    private int groupLifecycleGeneration;
    private Runnable groupLifecycleTimeout;
    private ImageUpdater groupAvatarUpdater;
    private boolean canViewMemberProfiles;
    private boolean groupCanInvite;
    private boolean groupCanDeleteNotices;
    private boolean groupCanClearHistoryForAll;
    private boolean groupAvatarSaving;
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
    private int groupMutedCount = -1;
    private String groupMemberStatus = StringDecoder._se_v1("").intern();
    private String groupJoinRequestStatus = "";
    private String groupRejectReason = "";
    private boolean groupMemberVisible;
    private boolean groupHideMemberCount = true;
    private boolean groupIsOwner;
    private boolean groupIsAdmin;
    private boolean groupCanManage;
    private boolean groupDissolved;
    private boolean groupProfileNeedsRefresh;
    private boolean showMembershipActionPanel;
    private static final int INFO_DETAIL_ROW_COUNT = 5;

    private static final int CLEAR_HISTORY_BUTTON_HEIGHT_DP = 34;

    private static final String DEFAULT_GROUP_ID = "";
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

    private static final int MENU_NONE = 0;
    private static final int MENU_OWNER = 1;
    private static final int MENU_EXIT = 2;
    private static final int MENU_ADMIN = 3;

    private FrameLayout addCard(int x, int y, int width, int height) {
        FrameLayout card = new FrameLayout(root.getContext());
        card.setClipChildren(false);
        card.setBackground(roundRect(Color.WHITE, 14, 0));
        card.setElevation(px(4));
        addView(content, card, width, height, x, y);
        return card;
    }

    private void addClearHistoryButton(Context context, int y) {
        if (!GatGroupMessageDeletion.canDelete(currentAccount, -chatId)) return;
        TextView button = text(context, clearHistorySubmitting ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 16, Color.RED, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(roundRect(Color.WHITE, 10, 0xffb8b8b8));
        button.setClickable(true);
        button.setOnClickListener(v -> confirmClearGroupChatHistory(context, false));
        content.addView(button, LayoutHelper.createFrame(s(160), s(CLEAR_HISTORY_BUTTON_HEIGHT_DP), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, s(y), 0, 0));
    }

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
        if (StringDecoder._se_v1("").intern().equals(title) && !GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        FrameLayout row = new FrameLayout(context);
        row.setClickable(action != null);
        if (action != null) {
            row.setOnClickListener(v -> action.run());
        }
        parent.addView(row, LayoutHelper.createFrame(-1, s(heightDp), Gravity.TOP | Gravity.LEFT, 0, s(y), 0, 0));

        TextView titleView = text(context, title, 17, 0xff6f6f6f, true);
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        row.addView(titleView, LayoutHelper.createFrame(s(memberPsdLayout ? 135 : 120), -1, Gravity.TOP | Gravity.LEFT, s(memberPsdLayout ? 35 : 24), 0, 0, 0));

        if (!TextUtils.isEmpty(value)) {
            TextView valueView = text(context, value, 17, Color.BLACK, true);
            valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            valueView.setSingleLine(true);
            valueView.setEllipsize(TextUtils.TruncateAt.END);
            int valueWidth = memberPsdLayout ? 118 : arrow ? 135 : 169;
            row.addView(valueView, LayoutHelper.createFrame(s(valueWidth), -1, Gravity.TOP | Gravity.RIGHT, 0, 0, s(arrow ? 58 : memberPsdLayout ? 45 : 24), 0));
        }
        if (arrow) {
            row.addView(cutImage(context, R.drawable.im_group_info_edit, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(24), s(24), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(28), 0));
        }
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
        parent.addView(cutImage(context, resource, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(58), s(58), Gravity.TOP | Gravity.LEFT, s(x), s(y), 0, 0));
        TextView label = text(context, name, 18, Color.BLACK, true);
        label.setGravity(Gravity.CENTER);
        parent.addView(label, LayoutHelper.createFrame(s(70), s(26), Gravity.TOP | Gravity.LEFT, s(x - 6), s(y + 73), 0, 0));
    }

    private void addMemberAction(Context context,
                                 FrameLayout parent,
                                 String name,
                                 boolean plus,
                                 int x,
                                 int y) {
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
        bindAction(button, name, action);
        int size = memberPsdLayout ? 58 : 52;
        parent.addView(button, LayoutHelper.createFrame(s(size), s(size), Gravity.TOP | Gravity.LEFT, s(x), s(y), 0, 0));
        button.addView(cutImage(context, R.drawable.im_group_info_member_circle, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(-1, -1));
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
        parent.addView(hitArea, LayoutHelper.createFrame(s(memberPsdLayout ? 78 : 66), s(memberPsdLayout ? 112 : 94), Gravity.TOP | Gravity.LEFT, s(x - (memberPsdLayout ? 10 : 7)), s(y - 6), 0, 0));
    }

    private void addMemberStripState(Context context, FrameLayout parent, String name) {
        TextView state = text(context, name, 15, 0xff777777, false);
        state.setGravity(Gravity.CENTER);
        parent.addView(state, LayoutHelper.createFrame(-1, s(80), Gravity.TOP | Gravity.LEFT, 0, s(24), 0, 0));
    }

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
        parent.addView(avatar, LayoutHelper.createFrame(s(52), s(52), Gravity.TOP | Gravity.LEFT, s(x), s(y), 0, 0));
        TextView label = text(context, member.name, 15, Color.BLACK, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        parent.addView(label, LayoutHelper.createFrame(s(66), s(24), Gravity.TOP | Gravity.LEFT, s(x - 7), s(y + 58), 0, 0));
        if (canViewMemberProfiles && groupProfileLoaded && !groupProfileLoadFailed) {
            View.OnClickListener openPrivacy = v -> GatGroupPrivacy.openMember(this, chatId, currentGroupId(), member.userId, member.name);
            avatar.setOnClickListener(openPrivacy);
            label.setOnClickListener(openPrivacy);
        }
    }

    private void addSeparator(FrameLayout parent, int y, int color) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(color);
        addView(parent, line, 375, 1, 0, y);
    }

    private void addSwitch(FrameLayout parent, int x, int y) {
        addSwitch(parent, x, y, false, null);
    }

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
        switchView.addView(thumb, LayoutHelper.createFrame(s(14), s(14), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(enabled ? 25 : 6), 0, 0, 0));
    }

    private void addSwitchCentered(FrameLayout parent, int x, int areaY, int rowHeight, boolean enabled, Runnable action) {
        addSwitch(parent, x, centeredTop(areaY, rowHeight, 23), enabled, action);
    }

    private void addView(FrameLayout parent, View view, int ownerWidth, int ownerHeight, int x, int y) {
        parent.addView(view, LayoutHelper.createFrame(s(ownerWidth), s(ownerHeight), Gravity.TOP | Gravity.LEFT, s(x), s(y), 0, 0));
    }

    // Returns true when the cached visibility changed the current state.
    private boolean applyCachedMemberVisibility() {
        Boolean cached = GatGroupManagementActivity.cachedMemberVisible(currentGroupId(), chatId);
        if (cached != null && groupMemberVisible != cached) {
            groupMemberVisible = cached;
            return true;
        }
        return false;
    }

    private void applyGroupMembers(JSONArray members) {
        groupMemberPreviews.clear();
        groupMembersLoaded = true;
        if (members == null) return;
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member == null) continue;
            long fallbackId = member.optLong(StringDecoder._se_v1("").intern(), 0L);
            long userId = member.optLong(StringDecoder._se_v1("").intern(), fallbackId);
            String name = firstNonEmpty(member.optString(StringDecoder._se_v1("").intern(), ""),
                    member.optString(StringDecoder._se_v1("").intern(), ""),
                    member.optString(StringDecoder._se_v1("").intern(), ""),
                    userId > 0 ? StringDecoder._se_v1("").intern() + userId : "");
            if (TextUtils.isEmpty(name)) continue;
            GroupMemberPreview preview = new GroupMemberPreview(userId, name, normalizedGroupRole(member.optString(StringDecoder._se_v1("").intern(), "")));
            if (StringDecoder._se_v1("").intern().equals(preview.role)) {
                groupMemberPreviews.add(0, preview);
            } else {
                groupMemberPreviews.add(preview);
            }
        }
    }
}
