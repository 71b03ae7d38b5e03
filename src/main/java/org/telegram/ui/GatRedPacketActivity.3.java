package org.telegram.ui;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.List;

import org.json.JSONArray;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatRedPacketActivity extends BaseFragment {
    private int mode;

    private FrameLayout root;
    private FrameLayout content;
    private EditText amountInput;
    private EditText countInput;
    private EditText greetingInput;
    private TextView sendAmountText;
    private String amount = "";
    private int count = 1;
    private String greeting = StringDecoder._se_v1("").intern();
    private String peerName = StringDecoder._se_v1("").intern();
    private String groupId = "";
    private RedPacketDetailScrollView detailScroll;
    private boolean readOnlyQaPreview;
    private JSONArray recipientMembersForQa;

    private static class RedPacketReceiver {
        String name;
        String time;
        String amountDisplay;
        String displayUid;
        boolean bestLuck;
    }

    private void bindSlice(List<GatSliceStateRenderer.RenderedSlice> slices, int index, Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.index != index || slice.view.getVisibility() != View.VISIBLE) {
                continue;
            }
            slice.view.setClickable(true);
            slice.view.setOnClickListener(v -> {
                if (action != null) {
                    action.run();
                }
            });
        }
    }

    private int boundedSourceWidth(String text, float textSize, int minWidth, int maxWidth, int padding) {
        return Math.max(minWidth, Math.min(maxWidth, estimateTextWidthPx(text, textSize) + padding));
    }

    private void buildChatTop(Context context, String title, String subtitle) {
        View top = new View(context);
        top.setBackgroundColor(0xfff1f1f1);
        addView(root, top, 375, 38, 0, 0);
        View head = new View(context);
        head.setBackgroundColor(Color.WHITE);
        addView(root, head, 375, 55, 0, 38);
        addSeparator(root, 38, 0xff8a8a8a);
        addSeparator(root, 93, 0xff7d7d7d);
        ImageView back = addImage(root, context, R.drawable.im_chat_back_arrow, 18, 23, 21, 56, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        TextView titleView = text(context, title, 18, 0xff000000, true);
        titleView.setGravity(Gravity.CENTER);
        titleView.setClickable(true);
        titleView.setOnClickListener(v -> advance(context));
        addView(root, titleView, 130, 25, 123, 50);
        TextView subtitleView = text(context, subtitle, 9, 0xff777777, true);
        subtitleView.setGravity(Gravity.CENTER);
        addView(root, subtitleView, 140, 15, 118, 75);
        TextView menu = text(context, StringDecoder._se_v1("").intern(), 24, 0xff000000, true);
        menu.setGravity(Gravity.CENTER);
        menu.setSingleLine(true);
        addView(root, menu, 48, 28, 317, 56);
    }

    private void buildPsdChatClaimed(Context context) {
        String subtitle = StringDecoder._se_v1("").intern();
        buildPsdChatBase(context, StringDecoder._se_v1("").intern(), subtitle, false);
        addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 33, 362, ImageView.ScaleType.FIT_CENTER);
        addPsdBubble(root, 279, 354, 343, 214, Color.WHITE);
        addPsdImage(root, context, R.drawable.im_chat_avatar_duck, 212, 212, 884, 677, ImageView.ScaleType.FIT_CENTER);
        addPsdBubble(root, 496, 675, 343, 214, 0xff6fea51);
        addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 33, 979, ImageView.ScaleType.FIT_CENTER);
        addPsdRedCard(context, 255, 1012, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 402, 1031, 403, 1087, 288, 1154, 651, 1171);
        addPsdClaimRow(context, 328, 1227, StringDecoder._se_v1("").intern(), 386, 1240);
    }

    private void buildPsdChatBase(Context context, String title, String subtitle, boolean showSmallMenuLeft) {
        root.setBackgroundColor(0xffededed);
        View top = new View(context);
        top.setBackgroundColor(0xfff1f1f1);
        addPsdView(root, top, 1125, 153, 0, 0);
        View head = new View(context);
        head.setBackgroundColor(Color.WHITE);
        addPsdView(root, head, 1125, 169, 0, 153);
        addPsdLine(root, 153, 0xff888888);
        addPsdLine(root, 322, 0xff888888);

        ImageView back = addPsdImage(root, context, R.drawable.im_chat_back_arrow, 48, 63, 57, 219, ImageView.ScaleType.FIT_CENTER);
        back.setOnClickListener(v -> finishFragment());
        addPsdText(root, context, title, 48, 0xff000000, true, 17, 475, 183, 180, 48);
        addPsdText(root, context, subtitle, 36, 0xff777777, true, 17, 468, 244, 190, 39);
        addPsdText(root, context, StringDecoder._se_v1("").intern(), 66, 0xff000000, true, 17, 955, 204, 120, 60);

        addPsdInputBar(context, showSmallMenuLeft ? 1545 : 2203);
    }

    private void buildFormRow(Context context, String label, String value, int y, boolean showArrow) {
        FrameLayout row = new FrameLayout(context);
        row.setBackground(roundRect(0xffffffff, 6, 0xffd9d9d9));
        row.setElevation(px(1));
        addView(content, row, 300, 36, 38, y);
        if (label.startsWith(StringDecoder._se_v1("").intern())) {
            row.addView(cutImage(context, R.drawable.im_red_mode_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(22), s(22), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(12), 0, 0, 0));
            addTo(row, text(context, label, 13, 0xff000000, true), 120, 24, 39, 6);
        } else {
            addTo(row, text(context, label, 13, 0xff000000, true), 120, 24, 13, 6);
        }
        TextView valueView = text(context, value, 12, 0xff333333, true);
        valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addTo(row, valueView, 164, 24, 118, 6);
        if (showArrow) {
            TextView arrow = text(context, StringDecoder._se_v1("").intern(), 14, 0xff000000, true);
            arrow.setGravity(Gravity.CENTER);
            addTo(row, arrow, 24, 24, 269, 6);
        }
    }

    private void buildGroupSendPage(Context context, boolean selected) {
        root.setBackgroundColor(0xfff2f2f2);
        addLegacyRedHeaderUnderlay(context);
        root.addView(cutImage(context, R.drawable.im_red_send_header, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(s(391), s(169), Gravity.TOP | Gravity.LEFT, s(-8), 0, 0, 0));
        addRedBack(context);

        TextView topTitle = topTitle(context, StringDecoder._se_v1("").intern(), 0xffffffff);
        addView(root, topTitle, 130, 32, 123, 39);

        FrameLayout tabs = new FrameLayout(context);
        addView(root, tabs, 184, 28, 96, 92);
        addGroupRedTab(context, tabs, StringDecoder._se_v1("").intern(), 0, selected);
        addGroupRedTab(context, tabs, StringDecoder._se_v1("").intern(), 98, !selected);

        FrameLayout panel = new FrameLayout(context);
        addView(root, panel, 324, 620, 26, 115);
        panel.addView(cutImage(context, R.drawable.im_red_send_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));

        addGroupFormRow(context, panel, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 24, true, false);
        if (selected) {
            addGroupFormRow(context, panel, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 84, true, true);
            addGroupFormRow(context, panel, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 150, false, true);
        } else {
            addGroupFormRow(context, panel, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 88, false, true);
        }
        addGroupFormRow(context, panel, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), selected ? 207 : 150, false, false);

        sendAmountText = text(context, displayAmount(amount), 32, 0xff000000, true);
        sendAmountText.setGravity(Gravity.CENTER);
        addTo(panel, sendAmountText, 260, 52, 32, selected ? 296 : 246);

        int amountY = selected ? 157 : 95;
        if (selected) {
            countInput = addSendEditText(context, panel, String.valueOf(count), 175, 91, 108, 24, InputType.TYPE_CLASS_NUMBER, 21);
            amountInput = addSendEditText(context, panel, amount, 165, amountY, 118, 24, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 21);
            configureAmountInput(amountInput);
            greetingInput = addSendEditText(context, panel, greeting, 110, 214, 172, 24, InputType.TYPE_CLASS_TEXT, 21);
        } else {
            amountInput = addSendEditText(context, panel, amount, 165, amountY, 118, 24, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 21);
            configureAmountInput(amountInput);
            greetingInput = addSendEditText(context, panel, greeting, 110, 157, 172, 24, InputType.TYPE_CLASS_TEXT, 21);
        }
        bindSendInputs();

        TextView submit = text(context, StringDecoder._se_v1("").intern(), 15, 0xffffffff, true);
        submit.setGravity(Gravity.CENTER);
        submit.setBackground(roundRect(0xffcf0000, 5, 0));
        submit.setClickable(true);
        submit.setOnClickListener(v -> sendRedPacket(context, selected));
        addTo(panel, submit, 118, 32, 103, selected ? 368 : 318);

        TextView hint = text(context, StringDecoder._se_v1("").intern(), 9, 0xff777777, false);
        hint.setGravity(Gravity.CENTER);
        addTo(panel, hint, 230, 22, 47, 543);
    }

    private void buildDetailPage(Context context, boolean includeHeader) {
        RedPacketState state = currentRedPacket();
        root.setBackgroundColor(0xffcfcfcf);
        addLegacyRedHeaderUnderlay(context);
        root.addView(cutImage(context, R.drawable.im_red_send_header, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(s(391), s(169), Gravity.TOP | Gravity.LEFT, s(-8), 0, 0, 0));
        addRedBack(context);
        TextView title = topTitle(context, state.greeting, 0xffffff00);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(15.0F));
        addView(root, title, 190, 28, 92, 43);
        title.setOnClickListener(v -> advance(context));
        TextView headerButton = redHeaderButton(context, StringDecoder._se_v1("").intern());
        headerButton.setOnClickListener(v -> {
            mode = 5;
            rebuild(context);
        });
        addView(root, headerButton, 57, 24, 310, 42);

        FrameLayout panel = new FrameLayout(context);
        root.addView(panel, LayoutHelper.createFrame(s(307), s(579), Gravity.TOP | Gravity.LEFT, s(34), s(115), 0, 0));
        panel.addView(cutImage(context, R.drawable.im_red_detail_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));

        if (includeHeader) {
            String source = new StringBuilder(StringDecoder._se_v1("").intern()).append(TextUtils.isEmpty(groupId) ? StringDecoder._se_v1("").intern() : peerName + StringDecoder._se_v1("").intern()).toString();
            TextView sourceText = text(context, source, 14, 0xff000000, true);
            sourceText.setGravity(Gravity.CENTER);
            addTo(panel, sourceText, 230, 24, 38, 45);
        }

        TextView amountView = text(context, state.displayClaimAmount(), 28, 0xff000000, true);
        amountView.setGravity(Gravity.CENTER);
        addTo(panel, amountView, 220, 44, 43, includeHeader ? 84 : 70);

        TextView senderName = text(context, state.senderName + StringDecoder._se_v1("").intern(), 12, 0xff000000, true);
        senderName.setGravity(Gravity.CENTER);
        addTo(panel, senderName, 210, 22, 48, includeHeader ? 137 : 126);

        TextView note = text(context, state.claimStatusText(), 11, 0xff777777, true);
        note.setGravity(Gravity.CENTER);
        addTo(panel, note, 210, 20, 48, includeHeader ? 166 : 155);

        List<RedPacketReceiver> receivers = state.receivers;
        int listTop = includeHeader ? 222 : 213;
        if (receivers.isEmpty()) {
            TextView emptyNote = text(context, state.emptyReceiversText(), 12, 0xff777777, false);
            emptyNote.setGravity(Gravity.CENTER);
            addTo(panel, emptyNote, 257, 30, 25, listTop);
        }

        RedPacketDetailScrollView scrollView = new RedPacketDetailScrollView(context);
        FrameLayout list = new FrameLayout(context);
        scrollView.addView(list, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(Math.max(1, receivers.size()) * 61), Gravity.TOP));
        scrollView.setClipBounds(new Rect(0, 0, AndroidUtilities.dp(s(307)), AndroidUtilities.dp(s(300))));
        addTo(panel, scrollView, 307, 300, 0, listTop);

        for (int i = 0; i < receivers.size(); i++) {
            RedPacketReceiver receiver = receivers.get(i);
            addReceiveRow(context, list, receiver.name, receiver.time, receiver.amountDisplay, i * 61);
        }
        detailScroll = scrollView;
    }

    private void buildOpenPacketPage(Context context) {
        RedPacketState state = currentRedPacket();
        root.setBackgroundColor(Color.WHITE);
        buildChatTop(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());

        FrameLayout chat = new FrameLayout(context);
        chat.setBackgroundColor(0xffededed);
        root.addView(chat, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, s(93), 0, s(safeBottomDp() + 79)));
        addChatPreview(context, chat);
        buildInputBar(context);

        View shade = new View(context);
        shade.setBackgroundColor(0x22FFFFFF);
        root.addView(shade, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        FrameLayout card = new FrameLayout(context);
        card.setClickable(true);
        root.addView(card, LayoutHelper.createFrame(s(304), s(379), Gravity.TOP | Gravity.LEFT, s(36), s(145), 0, 0));
        card.addView(cutImage(context, R.drawable.im_red_open_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));

        TextView cardTitle = text(context, StringDecoder._se_v1("").intern(), 19, 0xffffe24b, true);
        cardTitle.setGravity(Gravity.CENTER);
        addTo(card, cardTitle, 240, 30, 32, 25);
        TextView greet = text(context, redPacketCardGreeting(state.greeting), 15, 0xffffe24b, true);
        greet.setGravity(Gravity.CENTER);
        addTo(card, greet, 240, 24, 32, 79);

        TextView who = text(context, state.senderName + StringDecoder._se_v1("").intern(), 13, 0xff4b2b24, true);
        who.setGravity(Gravity.CENTER);
        addTo(card, who, 220, 24, 42, 124);

        TextView open = text(context, StringDecoder._se_v1("").intern(), 32, 0xff4b2b24, true);
        open.setGravity(Gravity.CENTER);
        open.setClickable(true);
        open.setOnClickListener(v -> openRedPacket(context, 3));
        open.setBackground(roundRect(0xffffd447, 40, 0));
        addTo(card, open, 72, 72, 116, 201);
    }

    private void buildInputBar(Context context) {
        FrameLayout inputBar = new FrameLayout(context);
        inputBar.setClipChildren(false);
        root.addView(inputBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(79), Gravity.BOTTOM, 0, 0, 0, s(safeBottomDp())));
        inputBar.addView(cutImage(context, R.drawable.im_chat_input_bar_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));

        inputBar.addView(cutImage(context, R.drawable.im_chat_mic_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(42), s(42), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(16), 0, 0, 0));

        FrameLayout inputBox = new FrameLayout(context);
        inputBar.addView(inputBox, LayoutHelper.createFrame(s(212), s(34), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(62), 0, 0, 0));
        inputBox.addView(cutImage(context, R.drawable.im_chat_input_box, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));

        inputBar.addView(cutImage(context, R.drawable.im_chat_emoji_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(41), s(41), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(286), 0, 0, 0));
        inputBar.addView(cutImage(context, R.drawable.im_chat_plus_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(41), s(41), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(7), 0));
    }

    private void buildMemberGroupRedPacketSliceState(Context context, int sliceState) {
        root.setBackgroundColor(0xfff2f2f2);
        if (readOnlyQaPreview && recipientMembersForQa == null) {
            List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawMemberGroupPageState(root, context, sliceState);
            if (sliceState == 1) {
                for (GatSliceStateRenderer.RenderedSlice slice : slices) {
                    if ((!slice.text && slice.index == 1) || (slice.text && slice.matches(783, 625, 163, 35))) slice.view.setVisibility(View.GONE);
                }
            }
            bindSlice(slices, sliceState == 1 ? 13 : 12, this::finishFragment);
            return;
        }
        // Outside the read-only preview the editable form state is drawn instead
        List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawMemberGroupPageState(root, context, 2);
        prepareMemberGroupRedPacketForm(context, slices, sliceState);
        bindSlice(slices, 12, this::finishFragment);
        bindSlice(slices, 1, () -> sendRedPacket(context, mode == 7));
    }
}
