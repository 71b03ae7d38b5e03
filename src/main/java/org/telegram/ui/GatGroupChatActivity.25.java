package org.telegram.ui;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate,
        NotificationCenter.NotificationCenterDelegate {
    private FrameLayout root;
    private boolean memberGroupPsdMode;
    private int longPressMode;
    private EditText messageInput;
    private boolean morePanel;
    private long chatId;
    private float scaleFactor = 1f;
    private int inputPanelMode = 0;
    private int adminGroupRedPacketVariant;
    private boolean adminGroupPsdMode;
    private boolean groupInviteNoticeEnabled;
    private boolean groupMemberReduceNoticeEnabled;
    private FrameLayout groupCardOverlay;
    private FrameLayout groupNoticeDetailOverlay;
    private boolean groupHideMemberCount;
    private FrameLayout redPacketOverlay;
    private TextView groupVoiceRecordHint;

    private void setGroupRedPacketOverlayStatus(TextView status, String text, String message) {
        boolean singleLine = TextUtils.isEmpty(message);
        status.setSingleLine(singleLine);
        status.setMaxLines(singleLine ? 1 : 2);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) status.getLayoutParams();
        params.topMargin = s(singleLine ? 214 : 192);
        params.height = s(singleLine ? 46 : 76);
        status.setLayoutParams(params);
        status.setText(singleLine ? text : message + StringDecoder.decodeString("").intern() + text);
    }

    private void showContactCardPicker(Context context, ArrayList<ContactCardPayload> cards) {
        if (root == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        showShareCardPicker(context, true, cards, null);
    }

    private void setSelectedGroupMessageSenderAdmin(Context context, boolean setAdmin) {
        GroupMessageItem item = currentSelectedGroupMessageItem();
        if (item == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
            return;
        }
        setGroupMessageSenderAdmin(context, item, setAdmin);
    }

    private void showGroupCardOverlay(Context context, GroupCardPayload payload, long cardGroupId,
                                      String fallbackTitle, int fallbackMemberCount) {
        if (root == null || payload == null || cardGroupId <= 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        hideGroupCardOverlay();
        stopGroupAutoRefresh();
        groupCardOverlay = new FrameLayout(context);
        FrameLayout overlay = groupCardOverlay;
        overlay.setClickable(true);
        View shade = new View(context);
        shade.setBackgroundColor(0x66000000);
        shade.setOnClickListener(v -> hideGroupCardOverlay());
        overlay.addView(shade, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(Color.WHITE, 18, 0));
        card.setElevation(px(8));
        card.setClickable(true);
        overlay.addView(card, LayoutHelper.createFrame(s(304), s(286), Gravity.CENTER));

        View accent = new View(context);
        accent.setBackgroundColor(0xff13b7a7);
        card.addView(accent, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(8), Gravity.TOP));

        TextView close = redPacketOverlayText(context, StringDecoder.decodeString("").intern(), 28, 0xff7a7f89, false);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> hideGroupCardOverlay());
        card.addView(close, LayoutHelper.createFrame(s(52), s(52),
                Gravity.TOP | Gravity.RIGHT, 0, s(8), s(8), 0));

        card.addView(groupPickerAvatar(context, payload),
                LayoutHelper.createFrame(s(64), s(64), Gravity.TOP | Gravity.LEFT,
                        s(24), s(52), 0, 0));
        TextView label = redPacketOverlayText(context, StringDecoder.decodeString("").intern(), 14, 0xff118a80, true);
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        label.setSingleLine(true);
        card.addView(label, LayoutHelper.createFrame(s(160), s(30), Gravity.TOP | Gravity.LEFT,
                s(106), s(48), 0, 0));

        TextView title = redPacketOverlayText(context, firstNonEmpty(fallbackTitle, payload.displayTitle()), 20,
                Color.BLACK, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title, LayoutHelper.createFrame(s(168), s(40), Gravity.TOP | Gravity.LEFT,
                s(106), s(78), s(24), 0));

        TextView count = redPacketOverlayText(context, fallbackMemberCount > 0
                ? fallbackMemberCount + StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern(), 13, 0xff666666, false);
        count.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        count.setSingleLine(true);
        count.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(count, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(34),
                Gravity.TOP, s(24), s(136), s(24), 0));

        View divider = new View(context);
        divider.setBackgroundColor(0xffe6e9ef);
        card.addView(divider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(1), Gravity.TOP,
                s(24), s(182), s(24), 0));

        TextView cancel = redPacketOverlayText(context, StringDecoder.decodeString("").intern(), 16, 0xff666666, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(roundRect(0xfff4f6f9, 20, 0));
        cancel.setOnClickListener(v -> hideGroupCardOverlay());
        card.addView(cancel, LayoutHelper.createFrame(s(110), s(44), Gravity.BOTTOM | Gravity.LEFT,
                s(28), 0, 0, s(26)));
        TextView confirm = redPacketOverlayText(context, StringDecoder.decodeString("").intern(), 16,
                Color.WHITE, true);
        confirm.setGravity(Gravity.CENTER);
        confirm.setBackground(roundRect(0xff168dff, 20, 0));
        confirm.setOnClickListener(v -> {
            hideGroupCardOverlay();
            presentFragment(new GatGroupInfoActivity().setGroupCardEntryContext(
                    payload.groupContextId(cardGroupId),
                    cardGroupId,
                    firstNonEmpty(fallbackTitle, payload.displayTitle()),
                    fallbackMemberCount));
        });
        card.addView(confirm, LayoutHelper.createFrame(s(136), s(44), Gravity.BOTTOM | Gravity.RIGHT,
                0, 0, s(28), s(26)));
        root.addView(overlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    private boolean shouldHideGroupMemberCount() {
        return groupHideMemberCount;
    }

    private boolean shouldRestoreGroupInputFocusAfterRebuild() {
        return messageInput != null && messageInput.hasFocus()
                && inputPanelMode == 0
                && !morePanel
                && longPressMode == 0;
    }

    private boolean shouldShowGroupSystemNotice(String notice) {
        if (StringDecoder.decodeString("").intern().equals(notice)
                || StringDecoder.decodeString("").intern().equals(notice)) {
            return groupMemberReduceNoticeEnabled;
        }
        return groupInviteNoticeEnabled;
    }

    private float sf(float value) {
        return value * scaleFactor;
    }

    private boolean shouldDimLongPress() {
        return longPressMode == 1 || longPressMode == 2 ||
                longPressMode == 5 || longPressMode == 6 ||
                longPressMode == 7 || longPressMode == 8;
    }

    private boolean shouldUseRealGroupData() {
        return chatId > 0 && !memberGroupPsdMode
                && !adminGroupPsdMode && adminGroupRedPacketVariant == 0;
    }

    private boolean shouldUseNativeGroupMessageCell(GroupMessageItem item, MessageObject object) {
        return item != null && object != null
                && !item.isSystemNotice() && !item.isRecallNotice() && !item.isRedPacket()
                && !item.isTransfer() && !item.isContactCard() && !item.isGroupCard()
                && !item.isPlayableAudio() && !item.isLegacyVoicePlaceholder()
                && (item.isImage() || object.type == 0
                || object.type == 1
                || object.type == 8
                || object.type == 13
                || object.type == 15
                || object.type == 19);
    }

    private void showGroupCardPicker(Context context, ArrayList<GroupCardPayload> cards) {
        if (root == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        showShareCardPicker(context, false, null, cards);
    }

    private void showGroupNoticeDetail(Context context) {
        String notice = currentGroupNoticeText();
        if (TextUtils.isEmpty(notice) || root == null) {
            return;
        }
        hideGroupNoticeDetail();
        groupNoticeDetailOverlay = new FrameLayout(context);
        root.addView(groupNoticeDetailOverlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        View shade = new View(context);
        shade.setBackgroundColor(0x66000000);
        shade.setClickable(true);
        shade.setOnClickListener(v -> hideGroupNoticeDetail());
        groupNoticeDetailOverlay.addView(shade, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));

        // Body height grows with the notice text, kept between 76 and 300 dp.
        int bodyHeight = Math.max(76, Math.min(300, estimateNoticeLineCount(notice, 18, 12) * 24 + 28));
        int cardHeight = bodyHeight + 82;
        int rootHeight = root.getHeight() > 0
                ? Math.round(root.getHeight() / AndroidUtilities.density / Math.max(0.01f, scaleFactor)) : 667;
        int cardTop = Math.max(118, (rootHeight - cardHeight) / 2);

        FrameLayout card = new FrameLayout(context);
        card.setClickable(true);
        card.setBackground(roundRect(0xff4e9fef, 14, 0));
        card.setElevation(px(6));
        addView(groupNoticeDetailOverlay, card, 330, cardHeight, 23, cardTop);

        TextView title = text(context, StringDecoder.decodeString("").intern(), 22, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        card.addView(title, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(50), Gravity.TOP | Gravity.LEFT,
                0, s(6), 0, 0));

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setBackground(roundRect(Color.WHITE, 8, 0xffb6b6b6));
        scroll.setPadding(px(12), px(10), px(12), px(10));
        card.addView(scroll, LayoutHelper.createFrame(s(306), s(bodyHeight), Gravity.TOP | Gravity.LEFT,
                s(12), s(58), 0, 0));

        TextView body = text(context, notice, 16, Color.BLACK, false);
        body.setSingleLine(false);
        body.setEllipsize(null);
        body.setGravity(Gravity.TOP | Gravity.LEFT);
        body.setLineSpacing(px(5), 1f);
        scroll.addView(body, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    private void showGroupRedPacketDetailOverlay(Context context, GroupMessageItem item, RedPacketPayload payload) {
        if (root == null || payload == null) {
            return;
        }
        FrameLayout overlay = redPacketOverlay;
        // Reuse an overlay that is already shown, otherwise build a new one.
        boolean created = overlay == null || overlay.getParent() == null;
        if (created) {
            stopGroupAutoRefresh();
            overlay = new FrameLayout(context);
            redPacketOverlay = overlay;
        } else {
            overlay.removeAllViews();
        }
        overlay.setClickable(true);
        View shade = new View(context);
        shade.setBackgroundColor(0x66000000);
        shade.setOnClickListener(v -> hideRedPacketOverlay());
        overlay.addView(shade, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(Color.WHITE, 20, 0));
        card.setElevation(px(8));
        overlay.addView(card, LayoutHelper.createFrame(s(312), s(458), Gravity.CENTER));

        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, true);
        boolean loading = state != null && state.loading && !state.detailLoaded;
        TextView amount = redPacketOverlayText(context,
                loading ? StringDecoder.decodeString("").intern() : groupRedPacketDetailAmount(item, payload, state),
                30, Color.BLACK, true);
        amount.setGravity(Gravity.CENTER);
        amount.setSingleLine(true);
        amount.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(amount, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(82), Gravity.TOP,
                s(24), s(34), s(24), 0));

        TextView status = redPacketOverlayText(context, groupRedPacketDetailStatus(item, state, loading), 14,
                0xff666666, false);
        status.setGravity(Gravity.CENTER);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(status, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(42), Gravity.TOP,
                s(24), s(110), s(24), 0));

        addGroupRedPacketDetailLine(context, card, StringDecoder.decodeString("").intern(),
                groupRedPacketDetailGreeting(payload, state), 174);
        addGroupRedPacketDetailLine(context, card, StringDecoder.decodeString("").intern(),
                groupRedPacketDetailSender(item, payload, state), 228);
        addGroupRedPacketDetailLine(context, card, StringDecoder.decodeString("").intern(),
                groupRedPacketDetailTime(item, state), 282);
        String claimStatus = groupRedPacketClaimStatusText(state,
                StringDecoder.decodeString("").intern());
        addGroupRedPacketDetailLine(context, card, StringDecoder.decodeString("").intern(), claimStatus, 336);

        TextView sectionLabel = redPacketOverlayText(context, StringDecoder.decodeString("").intern(), 15,
                Color.BLACK, true);
        sectionLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        card.addView(sectionLabel, LayoutHelper.createFrame(s(120), s(32), Gravity.TOP | Gravity.LEFT,
                s(24), s(394), 0, 0));

        TextView closeButton = redPacketOverlayText(context, StringDecoder.decodeString("").intern(), 16,
                Color.WHITE, true);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setBackground(roundRect(0xffe84632, 20, 0));
        closeButton.setOnClickListener(v -> hideRedPacketOverlay());
        card.addView(closeButton, LayoutHelper.createFrame(s(128), s(42), Gravity.BOTTOM | Gravity.RIGHT,
                0, 0, s(24), s(20)));

        if (created) {
            root.addView(overlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
        if (!TextUtils.isEmpty(payload.redPacketId) && (state == null || !state.detailLoaded)) {
            loadGroupRedPacketDetailForOverlay(context, item, payload);
        }
    }

    private void showGroupVoiceActions(Context context, GroupMessageItem item) {
        ArrayList<String> actions = new ArrayList<>();
        actions.add(StringDecoder.decodeString("").intern());
        actions.add(StringDecoder.decodeString("").intern());
        actions.add(StringDecoder.decodeString("").intern());
        actions.add(StringDecoder.decodeString("").intern());
        if (canRecallCurrentGroupMessage()) {
            actions.add(StringDecoder.decodeString("").intern());
        }
        if (item != null && !item.outgoing && GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            actions.add(StringDecoder.decodeString("").intern());
        }
        new AlertDialog.Builder(context).setTitle(StringDecoder.decodeString("").intern())
                .setItems(actions.toArray(new String[0]), (dialog, which) -> {
                    String action = actions.get(which);
                    if (StringDecoder.decodeString("").intern().equals(action)) {
                        playGroupVoiceWithRoute(context, item, false);
                    } else if (StringDecoder.decodeString("").intern().equals(action)) {
                        playGroupVoiceWithRoute(context, item, true);
                    } else if (StringDecoder.decodeString("").intern().equals(action)) {
                        transcribeGroupVoiceMessage(context, item);
                    } else {
                        String quoteAction = StringDecoder.decodeString("").intern();
                        if (quoteAction.equals(action)) {
                            quoteSelectedMessage(context, quoteAction);
                        } else if (StringDecoder.decodeString("").intern().equals(action)) {
                            showGroupVoiceRecallChoice(context);
                        } else if (StringDecoder.decodeString("").intern().equals(action)) {
                            submitReportSelectedGroupMessage(context);
                        }
                    }
                }).show();
    }

    private void showGroupVoiceRecallChoice(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(StringDecoder.decodeString("").intern())
                .setItems(new String[]{StringDecoder.decodeString("").intern(),
                        StringDecoder.decodeString("").intern()}, (dialog, which) -> {
                    boolean firstChoice = which == 0;
                    submitDeleteOrRevokeGroupMessage(context, StringDecoder.decodeString("").intern(), firstChoice);
                }).show();
    }

    private void showGroupVoiceRecordHint(Context context) {
        hideGroupVoiceRecordHint();
        if (root == null) {
            return;
        }
        groupVoiceRecordHint = text(context, "", 13, Color.WHITE, true);
        groupVoiceRecordHint.setGravity(Gravity.CENTER);
        groupVoiceRecordHint.setSingleLine(true);
        groupVoiceRecordHint.setBackground(roundRect(0xcc111111, 18, 0));
        root.addView(groupVoiceRecordHint, LayoutHelper.createFrame(s(230), s(42),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, s(139)));
        groupVoiceRecordHint.bringToFront();
        updateGroupVoiceRecordDisplay();
    }

}
