package org.telegram.ui;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.List;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class GatRedPacketActivity extends BaseFragment {
    private FrameLayout root;
    private RedPacketDetailScrollView detailScroll;
    private EditText amountInput;
    private EditText countInput;
    private EditText greetingInput;
    private TextView sendAmountText;
    private String amount = "";
    private int count = 1;
    private String greeting = StringDecoder.decodeString("").intern();
    private String peerName = StringDecoder.decodeString("").intern();
    private String groupId = "";
    private boolean sentRecordsFailed;
    private boolean receivedRecordsFailed;

    private int mode;

    private static class RedPacketRecord {
        long senderUserId;
        String name;
        String amountDisplay;
        String time;
    }

    private static class RedPacketReceiver {
        String displayUid;
        String name;
        String amountDisplay;
        String time;
        boolean bestLuck;

        RedPacketReceiver() {}
    }

    private class DashedDividerView extends View {
        private final Paint paint = new Paint(1);

        DashedDividerView(Context context) {
            super(context);
            paint.setColor(-7829368);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, GatRedPacketActivity.this.px(1)));
            float[] intervals = {GatRedPacketActivity.this.px(4), GatRedPacketActivity.this.px(3)};
            paint.setPathEffect(new DashPathEffect(intervals, 0.0F));
            // software layer so the dash path effect is drawn
            setLayerType(1, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawLine(0.0F, getHeight() / 2.0F, getWidth(), getHeight() / 2.0F, paint);
        }
    }

    private void buildPsdDetail(Context context, int detailType) {
        RedPacketState state = currentRedPacket();
        root.setBackgroundColor(-3158065);
        addPsdHeader(context, state.greeting, -256, StringDecoder.decodeString("").intern());
        if (detailType == 0) {
            buildPsdSingleDetail(context, state);
            return;
        }
        root.addView(cutImage(context, R.drawable.im_red_detail_panel, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(s(302), -1.0F, 51, s(36.333332F), s(113.333336F), 0.0F, s(24)));
        String senderTitle = TextUtils.isEmpty(groupId) ? StringDecoder.decodeString("").intern()
                : peerName + StringDecoder.decodeString("").intern();
        TextView titleView = psdFixedText(context,
                StringDecoder.decodeString("").intern() + senderTitle, 42.0F,
                -16777216, true, 17);
        addPsdView(root, titleView, 700, 66, 212, 510);
        TextView amountView = psdFixedText(context, state.displayClaimAmount(), 108.0F, -16777216, true, 17);
        addPsdView(root, amountView, 750, 138, 188, 620);
        if (state.exclusive) {
            String exclusiveText = StringDecoder.decodeString("").intern()
                    + (TextUtils.isEmpty(state.targetName) ? StringDecoder.decodeString("").intern() : state.targetName);
            TextView exclusiveView = psdFixedText(context, exclusiveText, 36.0F, -16777216, true, 17);
            exclusiveView.setContentDescription(exclusiveText);
            addPsdView(root, exclusiveView, 780, 42, 172, 762);
        }
        TextView senderView = psdFixedText(context,
                state.senderName + StringDecoder.decodeString("").intern(), 42.0F, -16777216, true,
                17);
        int senderTop = state.exclusive ? 846 : 810;
        addPsdView(root, senderView, 780, 48, 172, senderTop);
        TextView statusView = psdFixedText(context, state.claimStatusText(), 39.0F, -10066330, true, 17);
        addPsdView(root, statusView, 650, 60, 238, state.exclusive ? 940 : 910);
        TextView progressView = psdFixedText(context,
                state.progressText() + StringDecoder.decodeString("").intern() + state.amountDisplay,
                33.0F, -10066330, false, 17);
        addPsdView(root, progressView, 765, 54, 180, 1010);
        List<RedPacketReceiver> receivers = state.receivers;
        if (receivers.isEmpty()) {
            TextView emptyView = psdFixedText(context, state.emptyReceiversText(), 36.0F, -10066330, false, 17);
            addPsdView(root, emptyView, 765, 90, 180, 1100);
        }
        RedPacketDetailScrollView scrollView = new RedPacketDetailScrollView(context);
        FrameLayout listLayout = new FrameLayout(context);
        scrollView.addView(listLayout, LayoutHelper.createScroll(-1, s(Math.max(1, receivers.size()) * 164 / 3.0F), 48));
        root.addView(scrollView, LayoutHelper.createFrame(s(255), -1.0F, 51, s(60), s(366.66666F), 0.0F, s(76)));
        for (int index = 0; index < receivers.size(); index++) {
            RedPacketReceiver receiver = receivers.get(index);
            addPsdDetailRow(listLayout, context, receiver.name, receiver.time, receiver.amountDisplay, receiver.bestLuck, 0,
                    index * 164);
        }
        detailScroll = scrollView;
    }

    private void buildPsdMorePanel(Context context, boolean withClaimRow) {
        buildPsdChatBase(context,
                withClaimRow ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(), true);
        if (withClaimRow) {
            addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 212, 212, 46, 395,
                    ImageView.ScaleType.FIT_CENTER);
            addPsdBubble(root, 287, 381, 343, 214, -1);
            addPsdImage(root, context, R.drawable.im_chat_avatar_duck, 206, 215, 903, 704,
                    ImageView.ScaleType.FIT_CENTER);
            addPsdRedCard(context, 377, 706,
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(), 524, 727, 524, 783, 410, 848, 773, 865);
            addPsdClaimRow(context, 463, 931,
                    StringDecoder.decodeString("").intern(), 522, 944);
        } else {
            addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 41, 389,
                    ImageView.ScaleType.FIT_CENTER);
            addPsdBubble(root, 287, 381, 343, 214, -1);
            addPsdImage(root, context, R.drawable.im_chat_avatar_duck, 212, 212, 892, 704,
                    ImageView.ScaleType.FIT_CENTER);
            addPsdBubble(root, 504, 702, 343, 214, -9442735);
            addPsdRedCard(context, 287, 1012,
                    StringDecoder.decodeString("").intern(), null, 434,
                    1053, 0, 0, 320, 1154, 687, 1167);
            addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 41, 1006,
                    ImageView.ScaleType.FIT_CENTER);
        }
        addPsdMoreGrid(context);
    }

    private void buildPsdOpenPacket(Context context, boolean alternateStyle) {
        String subtitle = StringDecoder.decodeString("").intern();
        buildPsdChatBase(context, StringDecoder.decodeString("").intern(), subtitle, false);
        addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 41, 389, ImageView.ScaleType.FIT_CENTER);
        addPsdBubble(root, 287, 381, 343, 214, -1);
        addPsdImage(root, context, R.drawable.im_chat_avatar_duck, 212, 212, 892, 704, ImageView.ScaleType.FIT_CENTER);
        addPsdBubble(root, 504, 702, 343, 214, -9442735);
        addPsdRedCard(context, 287, 1012,
                StringDecoder.decodeString("").intern(), null, 434, 1053, 0,
                0, 320, 1154, 687, 1167);
        addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 41, 1006, ImageView.ScaleType.FIT_CENTER);
        // translucent overlay behind the open-packet panel
        View overlay = new View(context);
        overlay.setBackgroundColor(1728053247);
        root.addView(overlay, LayoutHelper.createFrame(-1, -1.0F));
        addOpenPacketPanel(root, context, alternateStyle, 118, 615,
                v -> openRedPacket(context, TextUtils.isEmpty(groupId) ? 27 : 29),
                v -> loadRedPacketDetail(context, 28));
    }

    private void buildPsdRecord(Context context, boolean received) {
        Theme.createCommonResources(context);
        root.setBackgroundColor(-3158065);
        String headerAction = StringDecoder.decodeString("").intern();
        addPsdHeader(context, StringDecoder.decodeString("").intern(), -1, headerAction);
        addPsdImage(root, context, R.drawable.im_red_record_panel, 906, 1470, 109, 340, ImageView.ScaleType.FIT_XY);
        addPsdRecordTab(context, StringDecoder.decodeString("").intern(), received, 175, 410);
        addPsdRecordTab(context, StringDecoder.decodeString("").intern(), !received, 715, 410);
        long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        TLRPC.User cachedUser = MessagesController.getInstance(currentAccount).getUser(Long.valueOf(clientUserId));
        TLRPC.User user = cachedUser == null ? UserConfig.getInstance(currentAccount).getCurrentUser() : cachedUser;
        String userName = user == null ? StringDecoder.decodeString("").intern() : UserObject.getUserName(user);
        addPsdView(root, recordAvatar(context, user, clientUserId, userName, 168), 168, 168, 478, 548);
        TextView nameView = psdFixedText(context,
                userName + (received ? StringDecoder.decodeString("").intern()
                        : StringDecoder.decodeString("").intern()), 42.0F, -16777216, true, 17);
        addPsdView(root, nameView, 765, 60, 180, 750);
        TextView totalView = psdFixedText(context, recordTotal(received), 102.0F, -16777216, true, 17);
        addPsdView(root, totalView, 765, 126, 180, 838);
        TextView countView = psdFixedText(context,
                recordsLoaded(received)
                        ? (received ? StringDecoder.decodeString("").intern()
                        : StringDecoder.decodeString("").intern()) + recordCount(received)
                        + StringDecoder.decodeString("").intern()
                        : recordsFailed(received) ? StringDecoder.decodeString("").intern()
                        : StringDecoder.decodeString("").intern(), 39.0F, -10066330, true, 17);
        addPsdView(root, countView, 765, 54, 180, 983);
        addPsdImage(root, context, R.drawable.im_red_record_list, 770, 560, 176, 1100, ImageView.ScaleType.FIT_XY);
        List<RedPacketRecord> records = recordsFor(received);
        if (records.isEmpty()) {
            TextView emptyView = psdFixedText(context,
                    recordsLoaded(received) ? StringDecoder.decodeString("").intern()
                            : recordsFailed(received)
                            ? StringDecoder.decodeString("").intern()
                            : StringDecoder.decodeString("").intern(), 39.0F,
                    -10066330, false, 17);
            addPsdView(root, emptyView, 690, 90, 215, 1305);
            if (recordsFailed(received)) {
                // tap to retry loading
                emptyView.setOnClickListener(v -> {
                    if (received) {
                        receivedRecordsFailed = false;
                    } else {
                        sentRecordsFailed = false;
                    }
                    rebuild(context);
                });
            }
        } else {
            ScrollView scrollView = new ScrollView(context);
            FrameLayout listLayout = new FrameLayout(context);
            scrollView.addView(listLayout, LayoutHelper.createScroll(-1, s(records.size() * 158 / 3.0F), 48));
            scrollView.setClipBounds(new Rect(0, 0, AndroidUtilities.dp(s(251.33333F)), AndroidUtilities.dp(s(180))));
            addPsdView(root, scrollView, 754, 540, 184, 1108);
            for (int index = 0; index < records.size(); index++) {
                addPsdRecordRow(listLayout, context, records.get(index), received, index * 158);
                if (index < records.size() - 1) {
                    addPsdView(listLayout, new DashedDividerView(context), 724, 3, 15, (index + 1) * 158 - 2);
                }
            }
        }
        loadRedPacketRecords(context, received);
    }

    private void buildPsdRedPacketPage(Context context) {
        int mode = this.mode;
        if (mode == 21) {
            buildPsdSendGroup(context);
        } else if (mode == 22) {
            buildPsdChatClaimed(context);
        } else if (mode == 23) {
            buildPsdMorePanel(context, false);
        } else if (mode == 24) {
            buildPsdMorePanel(context, true);
        } else if (mode == 25) {
            buildPsdOpenPacket(context, false);
        } else if (mode == 26) {
            buildPsdOpenPacket(context, true);
        } else if (mode == 27) {
            buildPsdDetail(context, 0);
        } else if (mode == 28) {
            buildPsdDetail(context, 1);
        } else if (mode == 29) {
            buildPsdDetail(context, 2);
        } else if (mode == 30) {
            buildPsdRecord(context, true);
        } else if (mode == 31) {
            buildPsdRecord(context, false);
        } else {
            buildPsdSendPersonal(context);
        }
    }

    private void buildPsdSendGroup(Context context) {
        root.setBackgroundColor(-855310);
        String headerAction = StringDecoder.decodeString("").intern();
        addPsdHeader(context, StringDecoder.decodeString("").intern(), -1, headerAction);
        addPsdImage(root, context, R.drawable.im_red_send_panel, 973, 1844, 67, 329, ImageView.ScaleType.FIT_XY);
        addPsdPill(root, 402, 380, 263, 72, 36, -1, -2697514);
        addPsdText(root, context, StringDecoder.decodeString("").intern(), 36.0F, -13421773,
                true, 17, 444, 399, 178, 34);
        String countHint = StringDecoder.decodeString("").intern();
        addPsdInputRow(root, context, 106, 545, StringDecoder.decodeString("").intern(), countHint, true);
        addPsdInputRow(root, context, 106, 784, StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(), true, false);
        addPsdText(root, context, StringDecoder.decodeString("").intern(), 48.0F, -1, true, 17, 145, 805, 75, 75)
                .setBackground(roundRect(-18432, 4, 0));
        addPsdInputRow(root, context, 106, 963, StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(), false, false);
        countInput = addPsdEditText(root, context, String.valueOf(count), 735, 583, 210, 62, 2, 21);
        countInput.setHint(StringDecoder.decodeString("").intern());
        configureAmountInput(amountInput = addPsdEditText(root, context, amount, 680, 822, 260, 62, 8194, 21));
        greetingInput = addPsdEditText(root, context, greeting, 534, 1001, 430, 62, 1, 19);
        sendAmountText = addPsdText(root, context, displayAmount(amount), 120.0F, -16777216, true, 17, 345, 1172,
                435, 116);
        bindSendInputs();
        addPsdSendButton(root, context, StringDecoder.decodeString("").intern(), 367, 1427)
                .setOnClickListener(v -> sendRedPacket(context, true));
    }

    private void buildPsdSendPersonal(Context context) {
        root.setBackgroundColor(-855310);
        String headerAction = StringDecoder.decodeString("").intern();
        addPsdHeader(context, StringDecoder.decodeString("").intern(), -1, headerAction);
        addPsdImage(root, context, R.drawable.im_red_send_panel, 973, 1844, 67, 329, ImageView.ScaleType.FIT_XY);
        addPsdPeerTargetPill(context);
        addPsdInputRow(root, context, 106, 545, StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(), true, false);
        addPsdInputRow(root, context, 106, 724, StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(), false, false);
        configureAmountInput(amountInput = addPsdEditText(root, context, amount, 680, 583, 260, 62, 8194, 21));
        greetingInput = addPsdEditText(root, context, greeting, 444, 762, 520, 62, 1, 19);
        sendAmountText = addPsdText(root, context, displayAmount(amount), 120.0F, -16777216, true, 17, 345, 933, 435,
                116);
        bindSendInputs();
        addPsdSendButton(root, context, StringDecoder.decodeString("").intern(), 367, 1211)
                .setOnClickListener(v -> sendRedPacket(context, false));
    }

    private void buildPsdSingleDetail(Context context, RedPacketState state) {
        addPsdImage(root, context, R.drawable.im_red_detail_panel, 906, 1450, 109, 340, ImageView.ScaleType.FIT_XY);
        TextView amountView = psdFixedText(context, state.displayClaimAmount(), 108.0F, -16777216, true, 17);
        addPsdView(root, amountView, 750, 138, 188, 570);
        TextView senderView = psdFixedText(context,
                state.senderName + StringDecoder.decodeString("").intern(), 42.0F, -16777216, true,
                17);
        addPsdView(root, senderView, 780, 48, 172, 776);
        TextView statusView = psdFixedText(context, state.claimStatusText(), 39.0F, -10066330, true, 17);
        addPsdView(root, statusView, 650, 60, 238, 884);
        List<RedPacketReceiver> receivers = state.receivers;
        if (!receivers.isEmpty()) {
            RedPacketReceiver receiver = receivers.get(0);
            addPsdDetailRow(root, context, receiver.name, receiver.time, receiver.amountDisplay, false, 180, 1030);
        } else {
            TextView emptyView = psdFixedText(context, state.emptyReceiversText(), 36.0F, -10066330, false, 17);
            addPsdView(root, emptyView, 765, 90, 180, 1030);
        }
    }
}
