package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private FrameLayout content;
    private int groupEmojiCategory;
    private int longPressMode;
    private boolean longPressRecallSubMenuVisible;
    private int longPressAnchorLeftPx = Integer.MIN_VALUE;
    private int longPressAnchorTopPx;
    private int longPressAnchorRightPx;
    private int longPressAnchorBottomPx;
    private boolean groupAdminBadgeVisible;

    private void addMuteOption(Context context, FrameLayout popup, String label, int top) {
        popup.addView(cutImage(context, R.drawable.im_group_mute_radio, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(20), s(20), Gravity.LEFT | Gravity.TOP, s(5), s(top - 10), 0, 0));
        TextView tv = text(context, label, label.length() > 3 ? 13 : 16, 0xff000000, true);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        popup.addView(tv, LayoutHelper.createFrame(s(66), s(24), Gravity.LEFT | Gravity.TOP, s(27), s(top - 12), 0, 0));
    }

    private void addPopupRow(Context context, FrameLayout popup, String label, int top, int maxLabel, boolean hasNumber) {
        String reportLabel = StringDecoder._se_v1("").intern();
        if (reportLabel.equals(label) && !GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }

        FrameLayout row = new FrameLayout(context);
        boolean adminAction = isAdminPopupAction(label);
        row.setClickable(reportLabel.equals(label) || adminAction);
        if (reportLabel.equals(label)) {
            row.setOnClickListener(v -> submitReport(context));
        } else if (adminAction) {
            row.setOnClickListener(v -> submitGroupMemberAction(context, label));
        }
        popup.addView(row, LayoutHelper.createFrame(s(72), s(36), Gravity.LEFT | Gravity.TOP, s(13), s(top), 0, 0));
        row.addView(cutImage(context, R.drawable.im_group_popup_item_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        TextView tv = text(context, label, 18, 0xff000000, true);
        tv.setGravity(Gravity.CENTER);
        row.addView(tv, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        if (hasNumber) {
            TextView count = text(context, StringDecoder._se_v1("").intern(), 24, 0xff000000, true);
            count.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            row.addView(count, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.RIGHT));
        }
    }

    private void addRedPacket(Context context, int top) {
        FrameLayout card = new FrameLayout(context);
        content.addView(card, LayoutHelper.createFrame(s(174), s(88), Gravity.LEFT | Gravity.TOP, s(91), s(top), 0, 0));
        card.addView(cutImage(context, R.drawable.im_group_redpacket_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        card.addView(cutImage(context, R.drawable.im_group_redpacket_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(45), s(52), Gravity.LEFT | Gravity.TOP, s(14), s(-7), 0, 0));

        TextView title = text(context, StringDecoder._se_v1("").intern(), 12, 0xffffff00, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        title.setSingleLine(true);
        card.addView(title, LayoutHelper.createFrame(s(136), s(24), Gravity.LEFT | Gravity.TOP, s(58), s(21), 0, 0));

        View divider = new View(context);
        divider.setBackgroundColor(0xffffff00);
        card.addView(divider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(1), Gravity.LEFT | Gravity.TOP, 0, s(57), 0, 0));

        TextView item = text(context, StringDecoder._se_v1("").intern(), 14, 0xffffffff, true);
        item.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        card.addView(item, LayoutHelper.createFrame(s(100), s(25), Gravity.LEFT | Gravity.TOP, s(10), s(58), 0, 0));

        TextView money = text(context, StringDecoder._se_v1("").intern(), 13, 0xffffffff, true);
        money.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        card.addView(money, LayoutHelper.createFrame(s(52), s(24), Gravity.RIGHT | Gravity.TOP, 0, s(58), s(8), 0));
    }

    private void addRedPacketMessageContent(Context context, FrameLayout host, GroupMessageItem item, int maxImageDp, int cardTopDp) {
        RedPacketPayload payload = item.redPacketPayload();
        if (payload == null) {
            return;
        }
        ensureGroupRedPacketDetailForCard(context, item, payload);
        int replyInsetDp = item.hasReplySummary() ? 38 : 0;
        String claimHint = groupRedPacketClaimHint(item, payload);
        int cardHeightDp = Math.max(88, cardTopDp - replyInsetDp - (TextUtils.isEmpty(claimHint) ? 0 : 28));
        boolean claimed = groupRedPacketClaimedForCard(item, payload);

        FrameLayout card = new FrameLayout(context);
        card.setBackgroundColor(0x00000000);
        card.setElevation(px(2));
        card.setClipChildren(false);
        card.setClipToPadding(false);
        host.addView(card, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(cardHeightDp), Gravity.LEFT | Gravity.TOP, 0, s(replyInsetDp), 0, 0));
        ImageView bg = cutImage(context, R.drawable.im_group_redpacket_bg, ImageView.ScaleType.FIT_XY);
        bg.setAlpha(claimed ? 0.58f : 1f);
        card.addView(bg, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        card.addView(cutImage(context, R.drawable.im_group_redpacket_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(38), s(46), Gravity.LEFT | Gravity.TOP, s(14), s(14), 0, 0));

        TextView title = text(context, redPacketCardGreeting(payload.greeting), 12, claimed ? 0xfffff4ec : 0xffffff00, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title, LayoutHelper.createFrame(s(maxImageDp - 66), s(26), Gravity.LEFT | Gravity.TOP, s(60), s(14), s(8), 0));

        TextView status = text(context, groupRedPacketStatusLine(item, payload), 10, 0xffffffff, false);
        status.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(status, LayoutHelper.createFrame(s(maxImageDp - 66), s(24), Gravity.LEFT | Gravity.TOP, s(60), s(42), s(8), 0));

        View bothBorder = new View(context);
        bothBorder.setBackgroundColor(0x22ffffff);
        card.addView(bothBorder, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(26), Gravity.LEFT | Gravity.BOTTOM));
        View debudborder = new View(context);
        debudborder.setBackgroundColor(claimed ? 0x88ffd65f : 0xccffd65f);
        card.addView(debudborder, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(1), Gravity.LEFT | Gravity.BOTTOM, 0, 0, 0, s(26)));

        TextView both = text(context, StringDecoder._se_v1("").intern(), 10, 0xffffffff, true);
        both.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        both.setSingleLine(true);
        card.addView(both, LayoutHelper.createFrame(s(112), s(24), Gravity.LEFT | Gravity.BOTTOM, s(12), 0, 0, s(1)));

        TextView date = text(context, item.timeText, 10, 0xffffffff, false);
        date.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        date.setSingleLine(true);
        card.addView(date, LayoutHelper.createFrame(s(62), s(24), Gravity.RIGHT | Gravity.BOTTOM, 0, 0, s(12), s(1)));

        if (!TextUtils.isEmpty(claimHint)) {
            int hintTop = replyInsetDp + cardHeightDp;
            ImageView received = cutImage(context, R.drawable.im_red_chat_icon_small, ImageView.ScaleType.FIT_CENTER);
            host.addView(received, LayoutHelper.createFrame(s(20), s(25), Gravity.LEFT | Gravity.TOP, s(14), s(hintTop + 3), 0, 0));
            TextView hint = text(context, "", 11, 0xff6f6f6f, true);
            hint.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            hint.setSingleLine(true);
            hint.setEllipsize(TextUtils.TruncateAt.END);
            hint.setText(groupRedPacketClaimHintText(claimHint));
            host.addView(hint, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(24), Gravity.LEFT | Gravity.TOP, s(40), s(hintTop + 2), s(6), 0));
        }
    }

    private void addRightIdentity(Context context, int top) {
        TextView admin = text(context, StringDecoder._se_v1("").intern(), 18, 0xff000000, true);
        admin.setGravity(Gravity.CENTER);
        content.addView(admin, LayoutHelper.createFrame(s(58), s(24), Gravity.RIGHT | Gravity.TOP, 0, s(top - 34), s(26), 0));
        ImageView icon = cutImage(context, R.drawable.im_chat_avatar_duck, ImageView.ScaleType.FIT_CENTER);
        content.addView(icon, LayoutHelper.createFrame(s(69), s(69), Gravity.RIGHT | Gravity.TOP, 0, s(top), s(15), 0));
    }

    private void addRightMessage(Context context, int top) {
        TextView admin = text(context, StringDecoder._se_v1("").intern(), 18, 0xff000000, true);
        admin.setGravity(Gravity.CENTER);
        content.addView(admin, LayoutHelper.createFrame(s(58), s(24), Gravity.RIGHT | Gravity.TOP, 0, s(top - 34), s(26), 0));
        ImageView icon = cutImage(context, R.drawable.im_chat_avatar_duck, ImageView.ScaleType.FIT_CENTER);
        content.addView(icon, LayoutHelper.createFrame(s(69), s(69), Gravity.RIGHT | Gravity.TOP, 0, s(top), s(15), 0));

        FrameLayout bubble = new FrameLayout(context);
        content.addView(bubble, LayoutHelper.createFrame(s(116), s(72), Gravity.RIGHT | Gravity.TOP, 0, s(top + 24), s(91), 0));
        bubble.addView(cutImage(context, R.drawable.im_chat_bubble_out, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        TextView body = text(context, StringDecoder._se_v1("").intern(), 18, 0xff000000, true);
        body.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        bubble.addView(body, LayoutHelper.createFrame(s(70), s(30), Gravity.LEFT | Gravity.BOTTOM, s(15), 0, 0, s(5)));
    }

    private void addRuntimeLongPressPanel(Context context, FrameLayout popup, ArrayList<String> items, ArrayList<Integer> icons) {
        final int rowHeightDp = 39;
        final int paddingDp = 3;
        final int panelWidthDp = 142;
        final int panelHeightDp = rowHeightDp * items.size() + paddingDp * 4;

        int anchorLeftDp = hasLongPressAnchor() ? (longPressAnchorLeftPx + longPressAnchorRightPx) / 6 : 188;
        int anchorTopDp = hasLongPressAnchor() ? longPressAnchorTopPx / 3 : 300;
        int anchorBottomDp = hasLongPressAnchor() ? longPressAnchorBottomPx / 3 : 340;

        // Place the menu above the anchor, or below it when there is no room above.
        int x = Math.max(6, Math.min(227, anchorLeftDp - panelWidthDp / 2));
        int y = anchorTopDp - panelHeightDp - 8;
        if (y < 108) {
            y = anchorBottomDp + 8;
        }
        y = Math.max(108, Math.min(730 - panelHeightDp, y));

        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(0xfff8f8f8, 9, 0xff666666));
        panel.setElevation(px(8));
        panel.setClickable(true);
        popup.addView(panel, LayoutHelper.createFrame(s(panelWidthDp), s(panelHeightDp), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));

        for (int i = 0; i < items.size(); i++) {
            String label = items.get(i);
            FrameLayout row = new FrameLayout(context);
            row.setClickable(true);
            disableTapFeedback(row);
            row.setOnClickListener(v -> onLongPressMenuClicked(context, label));
            panel.addView(row, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(rowHeightDp), Gravity.LEFT | Gravity.TOP, 0, s(paddingDp * 2 + i * rowHeightDp), 0, 0));

            if (StringDecoder._se_v1("").intern().equals(label)) {
                TextView bullet = text(context, StringDecoder._se_v1("").intern(), 16, 0xffffffff, true);
                bullet.setGravity(Gravity.CENTER);
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(0xffff4d4f);
                bullet.setBackground(circle);
                row.addView(bullet, LayoutHelper.createFrame(s(24), s(24), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(12), 0, 0, 0));
            } else {
                row.addView(cutImage(context, icons.get(i), ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(24), s(24), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(12), 0, 0, 0));
            }

            TextView option = text(context, label, 17, 0xff000000, true);
            option.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            option.setSingleLine(true);
            row.addView(option, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(45), 0, s(8), 0));
        }

        if (longPressRecallSubMenuVisible && canRecallCurrentGroupMessage()) {
            int recallRowIndex = items.indexOf(StringDecoder._se_v1("").intern());
            addRuntimeRecallStatusPanel(context, popup, x, y, panelWidthDp, recallRowIndex, rowHeightDp);
        }
    }

    private void addRuntimeMenuItem(ArrayList<String> items, ArrayList<Integer> icons, String label, int iconRes) {
        if (StringDecoder._se_v1("").intern().equals(label) && !GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        items.add(label);
        icons.add(iconRes);
    }

    private void addRuntimeRecallStatusPanel(Context context, FrameLayout popup, int mainX, int mainY, int mainWidthDp, int rowIndex, int rowHeightDp) {
        if (rowIndex < 0) {
            return;
        }
        final int panelWidthDp = 62;
        final int itemHeightDp = 36;
        final int panelHeightDp = 76;
        // Open to the right of the main panel, or to its left when it would leave the screen.
        int x = mainX + mainWidthDp + 5;
        if (x + panelWidthDp > 371) {
            x = Math.max(4, mainX - panelWidthDp - 5);
        }
        int y = mainY + 6 + rowIndex * rowHeightDp;
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(0xfff8f8f8, 8, 0xff666666));
        panel.setElevation(px(9));
        panel.setClickable(true);
        popup.addView(panel, LayoutHelper.createFrame(s(panelWidthDp), s(panelHeightDp), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
        String[] labels = {"", ""};
        for (int i = 0; i < 2; i++) {
            final String label = labels[i];
            TextView item = text(context, label, 16, 0xff000000, true);
            item.setGravity(Gravity.CENTER);
            item.setClickable(true);
            disableTapFeedback(item);
            item.setOnClickListener(v -> onLongPressMenuClicked(context, label));
            panel.addView(item, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(itemHeightDp), Gravity.TOP, 0, s(2 + i * itemHeightDp), 0, 0));
        }
    }

    private void addSelectedImageToEmoji(Context context) {
        GroupMessageItem current = currentSelectedGroupMessageItem();
        if (!isImageLongPressMode() || current == null || current.sourceMessage == null || !current.hasImageMedia()) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
            return;
        }
        File source = localImageFile(current.sourceMessage);
        if (source == null || !source.exists() || source.length() <= 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
            return;
        }
        TLRPC.Document document = messageImageDocument(current.sourceMessage);
        String mimeType = document == null ? StringDecoder._se_v1("").intern() : document.mime_type;
        groupEmojiCategory = 1;
        openInputPanel(2);
        longPressMode = 0;
        clearLongPressAnchor();
        rebuild(context);
        saveGroupCustomEmojiFromFile(context, source, mimeType);
    }

    private void addSenderHeader(Context context, FrameLayout host, GroupMessageItem item, boolean outgoing, int topDp) {
        int boxTop = topDp - 22;
        FrameLayout header = new FrameLayout(context);
        host.addView(header, LayoutHelper.createFrame(s(274), s(20), Gravity.TOP | (outgoing ? Gravity.RIGHT : Gravity.LEFT), outgoing ? 0 : s(12), s(boxTop), outgoing ? s(12) : 0, 0));

        String role = senderRoleLabel(item, outgoing);
        boolean showRole = groupAdminBadgeVisible && (StringDecoder._se_v1("").intern().equals(role) || StringDecoder._se_v1("").intern().equals(role));
        TextView badge = text(context, role, 9, 0xffffffff, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(roundRect(roleBadgeColor(role), 5, 0));

        TextView nameView = text(context, firstNonEmpty(item == null ? "" : item.senderName, outgoing ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()), 14, 0xff000000, true);
        nameView.setGravity((outgoing ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        nameView.setSingleLine(false);
        nameView.setMaxLines(2);
        nameView.setEllipsize(null);

        if (!showRole) {
            header.addView(nameView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | (outgoing ? Gravity.RIGHT : Gravity.LEFT)));
        } else if (outgoing) {
            header.addView(badge, LayoutHelper.createFrame(s(36), s(16), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, s(8), 0));
            header.addView(nameView, LayoutHelper.createFrame(s(210), LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.RIGHT, 0, 0, s(64), 0));
        } else {
            header.addView(badge, LayoutHelper.createFrame(s(36), s(16), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(8), 0, 0, 0));
            header.addView(nameView, LayoutHelper.createFrame(s(210), LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, s(64), 0, 0, 0));
        }
    }

    private void addSeparator(FrameLayout parent, int y, int color) {
        View view = new View(parent.getContext());
        view.setBackgroundColor(color);
        addView(parent, view, 375, 1, 0, y);
    }

    private void addSmallPopupText(Context context, FrameLayout popup, String label, int top) {
        TextView tv = text(context, label, 16, 0xff000000, true);
        tv.setGravity(Gravity.CENTER);
        popup.addView(tv, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(21), Gravity.LEFT | Gravity.TOP, 0, s(top), 0, 0));
    }

    private void addTransferMessageContent(Context context, FrameLayout host, GroupMessageItem item, int maxImageDp, int cardTopDp) {
        TransferPayload payload = item.transferPayload();
        if (payload == null) {
            return;
        }
        int replyInsetDp = item.hasReplySummary() ? 38 : 0;
        int cardHeightDp = Math.max(88, cardTopDp - replyInsetDp);

        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(0xffff9f18, 12, 0));
        card.setElevation(px(2));
        host.addView(card, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(cardHeightDp), Gravity.LEFT | Gravity.TOP, 0, s(replyInsetDp), 0, 0));

        card.addView(cutImage(context, R.drawable.im_transfer_card_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(38), s(36), Gravity.LEFT | Gravity.TOP, s(14), s(16), 0, 0));

        TextView amount = text(context, payload.amountDisplay, 13, 0xffffffff, true);
        amount.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        amount.setSingleLine(true);
        amount.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(amount, LayoutHelper.createFrame(s(maxImageDp - 66), s(28), Gravity.LEFT | Gravity.TOP, s(62), s(14), s(8), 0));

        TextView status = text(context, payload.displayStatusLine(item.outgoing), 10, 0xffffffff, false);
        status.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(status, LayoutHelper.createFrame(s(maxImageDp - 66), s(24), Gravity.LEFT | Gravity.TOP, s(62), s(42), s(8), 0));

        View both = new View(context);
        both.setBackgroundColor(0x26ffffff);
        card.addView(both, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(26), Gravity.LEFT | Gravity.BOTTOM));

        TextView footer = text(context, StringDecoder._se_v1("").intern(), 10, 0xfffff3dc, false);
        footer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        card.addView(footer, LayoutHelper.createFrame(s(108), s(24), Gravity.LEFT | Gravity.BOTTOM, s(12), 0, 0, s(1)));

        TextView date = text(context, item.timeText, 10, 0xffffffff, false);
        date.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        card.addView(date, LayoutHelper.createFrame(s(62), s(24), Gravity.RIGHT | Gravity.BOTTOM, 0, 0, s(12), s(1)));
    }

    private void addView(FrameLayout parent, View view, int width, int height, int x, int y) {
        parent.addView(view, LayoutHelper.createFrame(s(width), s(height), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
    }

    private int[] adminLongPressMenuBoundsPx(int mode) {
        if (mode == 3) {
            return new int[]{};
        }
        if (mode == 4) {
            return new int[]{};
        }
        return new int[]{};
    }
}
