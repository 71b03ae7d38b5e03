package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.text.LineBreakConfig;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.HashMap;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private static final HashMap<String, Boolean> sharedGroupRedPacketOpeningStates = new HashMap<>();
    private long chatId;
    private String groupTitle = StringDecoder.decodeString("").intern();
    private boolean groupCanSendMessage;
    private boolean groupUserMuted;
    private boolean memberGroupPsdMode;
    private boolean groupSendCardEnabled;
    private boolean globalMessageRecallAllowed;
    private boolean currentGroupRecallAllowed;
    private boolean groupSendSubmitting;
    private Runnable groupHistoryTimeoutRunnable;
    private Runnable groupSendTimeoutRunnable;

    private int inputPanelMode = 0;
    private boolean morePanel = false;
    private int longPressMode = 0;
    private int longPressAnchorLeftPx = Integer.MIN_VALUE;
    private int longPressAnchorTopPx = 0;
    private int longPressAnchorRightPx = 0;
    private int longPressAnchorBottomPx = 0;
    private int replyToGroupMessageId;
    private String replyToGroupSummary = "";
    private boolean groupVoiceRecording;

    private FrameLayout root;
    private View activeBottomPanel;

    private void buildMorePanel(Context c) {
        FrameLayout panel = new FrameLayout(c);
        panel.setBackgroundColor(0xffffffff);
        root.addView(panel, LayoutHelper.createFrame(-1, s(morePanelHeightDp()), Gravity.BOTTOM, 0, 0, 0, s(inputPanelBottomOffsetDp())));
        activeBottomPanel = panel;
        View bodyLine = new View(c);
        bodyLine.setBackgroundColor(0xff808080);
        panel.addView(bodyLine, LayoutHelper.createFrame(-1, 1, Gravity.TOP));
        addMoreItem(c, panel, R.drawable.im_chat_more_camera, StringDecoder.decodeString("").intern(), 38, morePanelRowTopDp(0));
        addMoreItem(c, panel, R.drawable.im_chat_more_album, StringDecoder.decodeString("").intern(), 137, morePanelRowTopDp(0));
        addMoreItem(c, panel, R.drawable.im_chat_more_redpacket, StringDecoder.decodeString("").intern(), 237, morePanelRowTopDp(0));
        addMoreItem(c, panel, R.drawable.im_chat_more_transfer, StringDecoder.decodeString("").intern(), 320, morePanelRowTopDp(0));
        addMoreItem(c, panel, R.drawable.im_chat_more_card, StringDecoder.decodeString("").intern(), 38, morePanelRowTopDp(1));
        if (!memberGroupPsdMode && (groupSendCardEnabled || currentUserCanBypassGroupCardSwitch())) {
            addMoreItem(c, panel, R.drawable.im_chat_more_card, StringDecoder.decodeString("").intern(), 137, morePanelRowTopDp(1));
            addMoreItem(c, panel, R.drawable.im_chat_more_group_card, StringDecoder.decodeString("").intern(), 237, morePanelRowTopDp(1));
        }

    }

    private void buildNotice(Context c) {
        String noticeText = currentGroupNoticeText();
        if (TextUtils.isEmpty(noticeText)) {
            stopGroupNoticeMarquee();
            return;
        }
        FrameLayout notice = new FrameLayout(c);
        notice.setClipChildren(true);
        notice.setClipToPadding(true);
        notice.setClickable(true);
        notice.setContentDescription(StringDecoder.decodeString("").intern());
        notice.setOnClickListener(v -> presentFragment(new GatGroupAnnouncementActivity().setGroupContext(currentGroupId(), chatId)));
        addView(root, notice, 375, 47, 0, 108);
        notice.addView(cutImage(c, R.drawable.im_group_announcement_bar, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(s(357), s(35), Gravity.LEFT | Gravity.TOP, s(9), s(6), 0, 0));
        TextView noticeTitle = text(c, StringDecoder.decodeString("").intern(), 14, 0xff2d8dce, true);
        noticeTitle.setGravity(Gravity.CENTER_VERTICAL);
        notice.addView(noticeTitle,
                LayoutHelper.createFrame(s(34), s(35), Gravity.LEFT | Gravity.TOP, s(17), s(6), 0, 0));
        TextView noticeArrow = text(c, StringDecoder.decodeString("").intern(), 22, 0xff747f7b, false);
        noticeArrow.setGravity(Gravity.CENTER);
        notice.addView(noticeArrow,
                LayoutHelper.createFrame(s(14), s(35), Gravity.LEFT | Gravity.TOP, s(345), s(6), 0, 0));
        FrameLayout marqueeTrack = new FrameLayout(c);
        marqueeTrack.setClipChildren(true);
        marqueeTrack.setClipToPadding(true);
        notice.addView(marqueeTrack,
                LayoutHelper.createFrame(s(279), s(25), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(58), 0, 0, 0));
        TextView noticeContent = text(c, noticeText, 14, 0xff747f7b, false);
        noticeContent.setSingleLine(true);
        noticeContent.setEllipsize(null);
        noticeContent.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        marqueeTrack.addView(noticeContent,
                LayoutHelper.createFrame(-2, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        startGroupNoticeMarquee(marqueeTrack, noticeContent, noticeText, StringDecoder.decodeString("").intern());
    }

    private void buildRuntimeLongPressMenu(Context c, FrameLayout panel) {
        GroupMessageItem item = currentSelectedGroupMessageItem();
        boolean self = item != null && item.outgoing;
        boolean image = item != null ? item.isImage() : isImageLongPressMode();
        java.util.ArrayList<String> labels = new java.util.ArrayList<>();
        java.util.ArrayList<Integer> icons = new java.util.ArrayList<>();
        if (!self && validGroupMentionTarget(item)) {
            addRuntimeMenuItem(labels, icons, groupMentionMenuLabel(item), R.drawable.im_chat_longpress_icon_reply);
            String memberActionLabel = groupMemberRoleActionLabel(item);
            if (!TextUtils.isEmpty(memberActionLabel)) {
                addRuntimeMenuItem(labels, icons, memberActionLabel, R.drawable.im_chat_longpress_icon_multi);
            }
        }
        addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_copy);
        if (image) addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_add_emoji);
        if (item == null || !item.isVoiceMessage()) {
            addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_forward);
            addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_multi);
        }
        if (!self) addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_reply);
        addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_favorite);
        addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_pin);
        if (canRecallCurrentGroupMessage()) {
            addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_recall);
        }
        addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_delete);
        addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), 0);
        addRuntimeLongPressPanel(c, panel, labels, icons);
    }

    private void buildTopBar(Context c) {
        View topTheme = new View(c);
        topTheme.setBackgroundColor(0xfff1f1f1);
        addView(root, topTheme, 375, 50, 0, 0);
        View topBody = new View(c);
        topBody.setBackgroundColor(0xffffffff);
        addView(root, topBody, 375, 58, 0, 50);
        addSeparator(root, 50, 0xff8a8a8a);
        addSeparator(root, 108, 0xff7d7d7d);
        FrameLayout back = new FrameLayout(c);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        int backSize = 48;
        int backIcon = 18;
        int backIconHeight = 23;
        int topHeight = 50;
        int topBackPadding = Math.round(5f);
        back.addView(cutImage(c, R.drawable.im_chat_back_arrow, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(backIcon), s(backIconHeight), Gravity.CENTER));
        addView(root, back, backSize, backSize, 8, topHeight + topBackPadding);

        TextView title = text(c, groupTitle, 21, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        addView(root, title, 178, 27, 98, topHeight + Math.round(6f));
        int memberCountWidth = 160;
        int memberCountHeight = 19;
        int memberCountLeft = 108;
        int memberCountGap = 6;
        TextView memberCount = text(c, groupMemberCountText(), 15, 0xff777777, true);
        memberCount.setGravity(Gravity.CENTER);
        memberCount.setSingleLine(true);
        addView(root, memberCount, memberCountWidth, memberCountHeight,
                memberCountLeft, topHeight + memberCountGap + 28);

        FrameLayout groupInfo = new FrameLayout(c);
        groupInfo.setClickable(true);
        groupInfo.setOnClickListener(v -> presentFragment(newGroupInfoActivity()));
        TextView groupInfoLabel = text(c, StringDecoder.decodeString("").intern(), 28, 0xff000000, true);
        int infoRight = 317;
        int infoSize = 48;
        groupInfoLabel.setGravity(Gravity.CENTER);
        groupInfoLabel.setSingleLine(true);
        groupInfoLabel.setIncludeFontPadding(false);
        groupInfo.addView(groupInfoLabel, LayoutHelper.createFrame(-1, -1, Gravity.CENTER));
        addView(root, groupInfo, infoSize, infoSize, infoRight, topHeight + topBackPadding);
    }

    private boolean canForwardSelectedGroupMessage(Context c, MessageObject msg) {
        if (msg == null || msg.messageOwner == null) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        if (msg.isVoice()) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(),
                    android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        if (msg.getId() <= 0) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(),
                    android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        if (msg.messageOwner.noforwards) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        if (forwardSourcePeer(msg) == null) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean canRecallCurrentGroupMessage() {
        return globalMessageRecallAllowed
                || currentGroupRecallAllowed
                || currentUserCanManageGroupMessages();
    }

    private boolean canSendCurrentGroupMessage() {
        return !groupSendSubmitting && !isGroupAccessBlocked() && groupCanSendMessage && !groupUserMuted;
    }

    private boolean canShowRecallStatusSubMenu() {
        return shouldUseRealGroupData() ? canRecallCurrentGroupMessage() : longPressMode == 3;
    }

    private void cancelGroupHistoryTimeout() {
        if (groupHistoryTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(groupHistoryTimeoutRunnable);
            groupHistoryTimeoutRunnable = null;
        }
    }

    private void cancelGroupSendTimeout() {
        if (groupSendTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(groupSendTimeoutRunnable);
            groupSendTimeoutRunnable = null;
        }
    }

    private void cancelGroupVoiceRecording() {
        if (!groupVoiceRecording) return;
        groupVoiceRecording = false;
        stopGroupVoiceRecordTimer();
        hideGroupVoiceRecordHint();
        updateGroupVoiceInputModeViews();
        MediaController.getInstance().stopRecording(0, false, 0, false, 0L);
    }

    // Stores the target's bounds in 1125x2436 design pixels relative to the root.
    private void captureLongPressAnchor(View target) {
        if (target == null || root == null || root.getWidth() <= 0) {
            clearLongPressAnchor();
            return;
        }
        int[] rootPos = new int[2];
        int[] targetPos = new int[2];
        root.getLocationOnScreen(rootPos);
        target.getLocationOnScreen(targetPos);
        float scale = 1125f / Math.max(1, root.getWidth());
        int left = Math.round((targetPos[0] - rootPos[0]) * scale);
        int top = Math.round((targetPos[1] - rootPos[1]) * scale);
        int right = Math.round((targetPos[0] - rootPos[0] + target.getWidth()) * scale);
        int bottom = Math.round((targetPos[1] - rootPos[1] + target.getHeight()) * scale);
        longPressAnchorLeftPx = clampPx(left, 0, 1125);
        longPressAnchorTopPx = clampPx(top, 0, 2436);
        longPressAnchorRightPx = clampPx(Math.max(right, longPressAnchorLeftPx + 1), 0, 1125);
        longPressAnchorBottomPx = clampPx(Math.max(bottom, longPressAnchorTopPx + 1), 0, 2436);
    }

    private GradientDrawable circleDrawable(int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(fillColor);
        if (strokeColor != 0) {
            drawable.setStroke(px(1f), strokeColor);
        }
        return drawable;
    }

    private void claimApprovedGroupRedPacketFromOverlay(Context c, GroupMessageItem item, RedPacketPayload red,
                                                        TextView detailTitle, TextView detailError, TextView detailStatus,
                                                        TextView detailAction, TextView detailBlessing) {
        String key = groupRedPacketKey(item, red);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(red.redPacketId)) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, red, true);
        if (state.opened) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            renderGroupRedPacketOverlayState(c, item, red, detailTitle, detailError, detailStatus, detailAction, detailBlessing);
            return;
        }
        if (state.isExpired()) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            renderGroupRedPacketOverlayState(c, item, red, detailTitle, detailError, detailStatus, detailAction, detailBlessing);
            return;
        }
        if (groupRedPacketFullyClaimed(state)) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            renderGroupRedPacketOverlayState(c, item, red, detailTitle, detailError, detailStatus, detailAction, detailBlessing);
            return;
        }
        if (Boolean.TRUE.equals(sharedGroupRedPacketOpeningStates.get(key))) {
            return;
        }
        sharedGroupRedPacketOpeningStates.put(key, true);
        state.loading = true;
        detailAction.setEnabled(false);
        detailAction.setAlpha(0.72f);
        detailStatus.setText(StringDecoder.decodeString("").intern());
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decodeString("").intern(), red.redPacketId);
            request.put(StringDecoder.decodeString("").intern(), red.redPacketId);
            putGroupPayload(request);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), request, (ok, msg, data) -> {
            sharedGroupRedPacketOpeningStates.remove(key);
            RedPacketRuntimeState runtime = groupRedPacketRuntimeState(item, red, true);
            runtime.loading = false;
            if (!ok) {
                String failureMessage = TextUtils.isEmpty(msg) ? StringDecoder.decodeString("").intern() : msg;
                if (GatRealNameGate.showAuthenticationRequired(this, failureMessage)) {
                    renderGroupRedPacketOverlayState(c, item, red, detailTitle, detailError, detailStatus, detailAction, detailBlessing);
                    return;
                }
                markGroupRedPacketTerminalFailure(runtime, failureMessage);
                android.widget.Toast.makeText(c, GatUserMessage.forDisplay(failureMessage, StringDecoder.decodeString("").intern()), android.widget.Toast.LENGTH_SHORT).show();
                renderGroupRedPacketOverlayState(c, item, red, detailTitle, detailError, detailStatus, detailAction, detailBlessing);
                return;
            }
            runtime.apply(data == null ? null : data.optJSONObject(StringDecoder.decodeString("").intern()));
            runtime.opened = true;
            runtime.detailLoaded = true;
            runtime.openedCount = Math.max(runtime.openedCount, 1);
            String successMessage = StringDecoder.decodeString("").intern();
            android.widget.Toast.makeText(c, TextUtils.isEmpty(msg) ? successMessage : GatUserMessage.forDisplay(msg, successMessage), android.widget.Toast.LENGTH_SHORT).show();
            renderGroupRedPacketOverlayState(c, item, red, detailTitle, detailError, detailStatus, detailAction, detailBlessing);
            if (root != null) {
                rebuild(c);
            }
        });
    }

    private void claimGroupRedPacketFromOverlay(Context c, GroupMessageItem item, RedPacketPayload red,
                                                TextView detailTitle, TextView detailError, TextView detailStatus,
                                                TextView detailAction, TextView detailBlessing) {
        GatRealNameGate.requireApproved(this, () ->
                claimApprovedGroupRedPacketFromOverlay(c, item, red, detailTitle, detailError, detailStatus,
                        detailAction, detailBlessing));
    }

    private int clampPx(int value, int min, int max) {
        if (max < min) return min;
        return Math.max(min, Math.min(max, value));
    }

    private void clearGroupReplyTarget() {
        replyToGroupMessageId = 0;
        replyToGroupSummary = "";
    }

    private void clearLongPressAnchor() {
        longPressAnchorLeftPx = Integer.MIN_VALUE;
        longPressAnchorTopPx = 0;
        longPressAnchorRightPx = 0;
        longPressAnchorBottomPx = 0;
    }

    private void closeInputPanel() {
        inputPanelMode = 0;
        morePanel = false;
    }

    private void configureGroupMessageTextView(TextView view) {
        view.setIncludeFontPadding(true);
        view.setGravity(Gravity.LEFT | Gravity.TOP);
        view.setSingleLine(false);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        view.setLineSpacing(0f, 1.0f);
        view.setPadding(0, 0, 0, px(4f));
        view.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            view.setLineBreakWordStyle(LineBreakConfig.LINE_BREAK_WORD_STYLE_PHRASE);
        }
    }

}
