package org.telegram.ui;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatGroupMessageDeletion;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {

    private FrameLayout root;
    private FrameLayout content;
    private ScrollView groupInfoScrollView;

    private long chatId;
    private int groupMemberCount;
    private String groupTitle = "";
    private String groupDescription = "";
    private String groupOwner = "";
    private String groupNickname = "";
    private boolean groupProfileLoaded;
    private boolean groupProfileLoadFailed;
    private boolean groupMembersLoaded;
    private String groupProfileErrorText = "";
    private boolean groupHideMemberCount = true;

    private boolean groupIsOwner;

    private boolean groupIsAdmin;

    private boolean groupCanManage;

    private boolean groupCanInvite;

    private boolean groupCanClearHistoryForAll;

    private boolean chatPinned;
    private boolean messageMuted;
    private boolean introDialogVisible;
    private boolean nickDialogVisible;
    private boolean memberPsdLayout;
    private final ArrayList<GroupMemberPreview> groupMemberPreviews = new ArrayList<>();
    private int menuMode = 0;
    private boolean groupNicknameCanModify = true;
    private boolean editingGroupTitle = true;

    private static class GroupMemberPreview {

        final long userId;

        final String name;

        final String role;

        GroupMemberPreview(long userId, String name, String role) {
            this.userId = userId;
            this.name = name;
            this.role = role;
        }
    }
    private void buildMembershipActionPanel(Context context) {
        if (!shouldShowMembershipActionPanel()) {
            return;
        }
        TextView action = text(context, membershipActionTitle(), 17, 0xFFFFFFFF, true);
        action.setGravity(Gravity.CENTER);
        action.setSingleLine(true);
        action.setEllipsize(TextUtils.TruncateAt.END);
        action.setPadding(px(12), 0, px(12), 0);
        action.setBackground(roundRect(membershipActionEnabled() ? 0xFF1976F8 : 0xFFB8B8B8, 8, 0));
        action.setClickable(true);
        action.setOnClickListener(view -> handleMembershipAction(context));
        int actionTop = isRestrictedGroupCardView() ? 18 : memberStripHeightDp() + 8;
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
        addSwitchCentered(mine, 272, evenRowTop(168, rows, 1), evenRowHeight(168, rows, 1), chatPinned, () -> saveGroupSettings(context, StringDecoder._se_v1("").intern(), !chatPinned));
        addInfoRow(context, mine, StringDecoder._se_v1("").intern(), "", evenRowTop(168, rows, 2), evenRowHeight(168, rows, 2), false, null);
        addSwitchCentered(mine, 272, evenRowTop(168, rows, 2), evenRowHeight(168, rows, 2), messageMuted, () -> saveGroupSettings(context, StringDecoder._se_v1("").intern(), !messageMuted));
        Runnable reportClick = () -> confirmGroupReport(context);
        addInfoRow(context, mine, StringDecoder._se_v1("").intern(), "", evenRowTop(168, rows, 3), evenRowHeight(168, rows, 3), false, reportClick);

        if (hasActiveLoadedGroupProfile() && groupCanClearHistoryForAll && GatGroupMessageDeletion.canDelete(currentAccount, -chatId)) {
            TextView clear = text(context, StringDecoder._se_v1("").intern(), 16, 0xFFFF0000, true);
            clear.setGravity(Gravity.CENTER);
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
        boolean groupNameEditor = editingGroupTitle;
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
            if (editingGroupTitle) {
                saveGroupProfile(context, StringDecoder._se_v1("").intern(), value, null);
            } else {
                saveGroupNickname(context, value);
            }
        };
        FrameLayout confirmButton = addDialogButton(context, dialog, StringDecoder._se_v1("").intern(), R.drawable.im_group_dialog_confirm_btn, 166, actionTop, confirm);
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
        Runnable manageClick = () -> openMembersPage(context, 4);
        addMenuButton(context, menu, StringDecoder._se_v1("").intern(), 14, manageClick);
        Runnable dissolveClick = () -> showGroupLifecycleConfirm(context, StringDecoder._se_v1("").intern());
        addMenuButton(context, menu, StringDecoder._se_v1("").intern(), 56, dissolveClick);
    }

    private void buildRealMemberStrip(Context context, FrameLayout card) {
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
            if (!shouldShowAllMembersEntry()
                    && !StringDecoder._se_v1("").intern().equals(member.role)
                    && !StringDecoder._se_v1("").intern().equals(member.role)) {
                continue;
            }
            addRealMember(context, card, member, avatarLefts[avatarIndex], 16);
            avatarIndex++;
        }

        if (avatarIndex == 0 && !showInvite) {
            addMemberStripState(context, card, shouldShowAllMembersEntry() ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            return;
        }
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
        boolean showMemberCount = groupProfileLoaded && !groupHideMemberCount;
        int rowCount = showMemberCount ? 5 : 4;
        int baseTop = 60;
        int rowHeight = 42;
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
        groupInfoScrollView.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        if (memberPsdLayout) {
            buildMemberPsdInfoContent(context);
            return;
        }
        if (isRestrictedGroupCardView()) {
            buildMembershipActionPanel(context);
            buildRestrictedGroupCardInfo(context);
            return;
        }
        buildMemberStrip(context);
        buildMembershipActionPanel(context);
        buildInfoCard(context);
        buildManageCard(context);
        buildMineCard(context);
    }

    private void buildTopBar(Context context) {
        View navBar = new View(context);
        navBar.setBackgroundColor(0xFFF1F1F1);
        addView(root, navBar, 375, 50, 0, 0);

        View topBar = new View(context);
        topBar.setBackgroundColor(0xFFFFFFFF);
        addView(root, topBar, 375, 58, 0, 50);

        addSeparator(root, 50, 0xFF8A8A8A);
        addSeparator(root, 108, 0xFF7D7D7D);

        FrameLayout back = new FrameLayout(context);
        back.setClickable(true);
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

        if (isRestrictedGroupCardView()) {
            return;
        }

        FrameLayout menuButton = new FrameLayout(context);
        menuButton.setClickable(true);
        menuButton.setOnClickListener(view -> {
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
        addView(root, menuButton, 58, 58, 312, 50);
    }

    private boolean canEditGroupProfile() {
        return canUseGroupManageActions();
    }

    private boolean canUseGroupManageActions() {
        return hasActiveLoadedGroupProfile()
                && groupCanManage
                && (groupIsOwner || groupIsAdmin);
    }

    private boolean canViewGroupMembers(Context context) {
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
        return outerTopDp + Math.max(0, Math.round((outerHeightDp - innerHeightDp) / 2f));
    }

    private TLRPC.Chat chatForAvatar() {
        if (chatId <= 0) {
            return null;
        }
        TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(chatId);
        if (chat != null) {
            return chat;
        }

        TLRPC.Chat fallbackChat = new TLRPC.TL_chat();
        fallbackChat.id = chatId;
        fallbackChat.title = firstNonEmpty(groupTitle, StringDecoder._se_v1("").intern());
        fallbackChat.participants_count = Math.max(0, groupMemberCount);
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
        long checkedChatId = chatId;
        GatGroupMessageDeletion.authorize(currentAccount, -checkedChatId, () -> !isPaused() && !isFinished && chatId == checkedChatId, () -> clearGroupChatHistoryAuthorized(context, forEveryone), () -> Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show());
    }

}
