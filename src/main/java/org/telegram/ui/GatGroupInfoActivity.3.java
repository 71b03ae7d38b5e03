package org.telegram.ui;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;
import java.util.List;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private long chatId;
    private int menuMode = 0;
    private boolean editingGroupTitle = true;
    private boolean nickDialogVisible;
    private boolean introDialogVisible;
    private boolean allMuted;
    private boolean memberPsdLayout;
    private boolean chatPinned;
    private boolean messageMuted;
    private boolean groupCanDeleteNotices;
    private String groupTitle = "";
    private String groupDescription = "";
    private String groupOwner = "";
    private String groupNickname = "";
    private int groupMutedCount = -1;
    private JSONObject muteSchedule;
    private FrameLayout root;
    private FrameLayout content;

    // Horizontal dashed separator drawn across its full width.
    private class DashedLineView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashedLineView(Context context) {
            super(context);
            paint.setColor(0xFFB6B6B6);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, px(1f)));
            paint.setPathEffect(new DashPathEffect(new float[]{px(5f), px(4f)}, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        }
    }

    private void buildInfoCard(Context context) {
        FrameLayout card = addCard(15, infoCardTopDp() + membershipPanelOffsetDp(), 345, 270);
        boolean canEdit = canEditGroupProfile();
        int row0Top = infoCardRowTop(0);
        int row0Height = infoCardRowHeight(0);
        Runnable openAvatarEditor = canEdit ? () -> handleGroupAvatarClick(context) : null;
        addInfoRow(context, card, StringDecoder._se_v1("").intern(), "", row0Top, row0Height, false, openAvatarEditor);
        View avatar = groupAvatarView(context, 42);
        if (canEdit) {
            Runnable openAvatarEditor1 = () -> handleGroupAvatarClick(context);
            bindAction(avatar, StringDecoder._se_v1("").intern(), openAvatarEditor1);
        }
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
        addInfoRow(context, card, StringDecoder._se_v1("").intern(), ownerValue, row5Top, row5Height, false, null);
    }

    private void buildIntroDialog(Context context) {
        buildDialogMask(context);
        FrameLayout dialog = new FrameLayout(context);
        dialog.setClickable(true);
        root.addView(dialog, LayoutHelper.createFrame(s(352), s(324), Gravity.CENTER));
        dialog.addView(cutImage(context, R.drawable.im_group_intro_dialog_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView title = text(context, StringDecoder._se_v1("").intern(), 24, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        dialog.addView(title, LayoutHelper.createFrame(-1, s(38), Gravity.LEFT | Gravity.TOP, 0, s(12), 0, 0));
        FrameLayout box = new FrameLayout(context);
        dialog.addView(box, LayoutHelper.createFrame(s(292), s(175), Gravity.LEFT | Gravity.TOP, s(30), s(55), 0, 0));
        box.addView(cutImage(context, R.drawable.im_group_intro_text_box, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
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
        TextView count = text(context, Math.min(groupDescription.length(), 500) + StringDecoder._se_v1("").intern(), 17, 0xFF777777, true);
        count.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        dialog.addView(count, LayoutHelper.createFrame(s(80), s(28), Gravity.RIGHT | Gravity.TOP, 0, s(236), s(30), 0));
        addDialogButton(context, dialog, StringDecoder._se_v1("").intern(), R.drawable.im_group_dialog_cancel_btn, 55, 274, () -> {
            AndroidUtilities.hideKeyboard(input);
            introDialogVisible = false;
            rebuild(context);
        });
        addDialogButton(context, dialog, StringDecoder._se_v1("").intern(), R.drawable.im_group_dialog_confirm_btn, 208, 274, () -> {
            String summary = input.getText().toString();
            saveGroupProfile(context, StringDecoder._se_v1("").intern(), null, summary);
        });
    }

    private void buildManageCard(Context context) {
        if (!shouldShowManageCard()) {
            return;
        }
        FrameLayout card = addCard(15, manageCardTopDp(), 345, 168);
        int row0Top = evenRowTop(168, 4, 0);
        int row0Height = evenRowHeight(168, 4, 0);
        addInfoRow(context, card, StringDecoder._se_v1("").intern(), "", row0Top, row0Height, false, null);
        addSwitchCentered(card, 272, row0Top, row0Height, allMuted, () -> toggleGroupAllMuted(context, !allMuted));
        int row1Top = evenRowTop(168, 4, 1);
        int row1Height = evenRowHeight(168, 4, 1);
        Runnable openMuteSchedule = () -> {
            if (!requireGroupManage(context, StringDecoder._se_v1("").intern())) return;
            JSONObject payload = new JSONObject();
            try {
                putGroupPayload(payload);
            } catch (Exception ignored) {
            }
            GatGroupMuteScheduleDialog.show(this, muteSchedule, protocolRepository, payload, (status, responseText, json) -> {
                reloadGroupProfile(context);
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            });
        };
        addInfoRow(context, card, StringDecoder._se_v1("").intern(), "", row1Top, row1Height, false, openMuteSchedule);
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
            if (!canUseGroupManageActions() || isGroupAccessBlocked()) {
                Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
                return;
            }
            presentFragment(new GatGroupManagementActivity().setGroupContext(currentGroupId(), chatId, groupTitle));
        };
        addInfoRow(context, card, StringDecoder._se_v1("").intern(), "", row3Top, row3Height, false, openManagement);
        ImageView manageArrow = cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER);
        card.addView(manageArrow, LayoutHelper.createFrame(s(24), s(27), Gravity.RIGHT | Gravity.TOP, 0, s(centeredTop(row3Top, row3Height, 27)), s(28), 0));
    }

    private void buildMemberGroupInfoSliceState(Context context, int stateNo) {
        root.setClipChildren(false);
        root.setClipToPadding(false);
        if (stateNo == 6) {
            GatSliceStateRenderer.drawMemberGroupPageState(root, context, 5);
        }
        List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawMemberGroupPageState(root, context, stateNo);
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
        Runnable openNicknameEditor = () -> {
            menuMode = 0;
            editingGroupTitle = false;
            nickDialogVisible = true;
            introDialogVisible = false;
            rebuild(context);
        };
        addInfoRow(context, settings, StringDecoder._se_v1("").intern(), nicknameValue, 0, true, openNicknameEditor);
        addInfoRow(context, settings, StringDecoder._se_v1("").intern(), "", 39, false, null);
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
        addClearHistoryButton(context, 423);
    }

    private void buildMemberStrip(Context context) {
        FrameLayout panel = new FrameLayout(context);
        panel.setClipChildren(false);
        panel.setBackground(roundRect(Color.WHITE, 0, 0));
        panel.setElevation(px(4));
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
        FrameLayout taps = new FrameLayout(context);
        Runnable showAllMembers2 = () -> openMembersPage(context, 0);
        bindAction(taps, StringDecoder._se_v1("").intern(), showAllMembers2);
        panel.addView(taps, LayoutHelper.createFrame(-1, s(44), Gravity.LEFT | Gravity.TOP, 0, s(104), 0, 0));
    }


}
