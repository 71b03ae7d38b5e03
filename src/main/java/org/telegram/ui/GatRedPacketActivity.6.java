package org.telegram.ui;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatRedPacketActivity extends BaseFragment {

    private int mode;
    private long groupChatId;
    private String peerId = StringDecoder.decodeString("")
            .intern();
    private String peerName = StringDecoder.decodeString("")
            .intern();
    private String groupId = "";

    private EditText amountInput;
    private EditText countInput;
    private EditText greetingInput;
    private TextView sendAmountText;
    private FrameLayout root;
    private boolean submitting;
    private long exclusiveTargetUserId;
    private String exclusiveTargetName = "";
    private String amount = "";
    private int count = 1;
    private String greeting =
            StringDecoder.decodeString("")
                    .intern();
    private int sentRecordCount;
    private String sentRecordTotal =
            StringDecoder.decodeString("")
                    .intern();
    private final List<RedPacketRecord> sentRecords = new ArrayList<>();
    private int receivedRecordCount;
    private String receivedRecordTotal =
            StringDecoder.decodeString("")
                    .intern();
    private final List<RedPacketRecord> receivedRecords = new ArrayList<>();
    private boolean sentRecordsLoaded;
    private boolean receivedRecordsLoaded;
    private boolean sentRecordsFailed;
    private boolean receivedRecordsFailed;
    private boolean detailLoading;
    private int detailLayoutGeneration;
    private float scaleFactor = 1f;
    private final GatProtocolRepository protocolRepository =
            new GatProtocolRepository();
    private FrameLayout memberGroupFormLayer;
    private Runnable pendingDetailRefresh;
    private RedPacketDetailScrollView detailScroll;
    private boolean readOnlyQaPreview;
    private JSONArray recipientMembersForQa;
    private String memberGroupCountText = "";

    private static class RedPacketRecord {
        long senderUserId;
        String name;
        String time;
        String amountDisplay;
    }

    private String opt(JSONObject data, String key, String fallback) {
        if (data == null) {
            return fallback;
        }
        String value = data.optString(
                key,
                "");
        return value.length() > 0 ? value : fallback;
    }

    private void openExclusiveTargetPicker(final Context context) {
        if (readOnlyQaPreview
                && recipientMembersForQa == null) {
            Toast.makeText(
                    context,
                    StringDecoder.decodeString("")
                            .intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (groupChatId <= 0
                && TextUtils.isEmpty(groupId)) {
            Toast.makeText(
                    context,
                    StringDecoder.decodeString("")
                            .intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        syncSendInputs();
        AndroidUtilities.hideKeyboard(root);
        GatGroupTransferActivity picker =
                new GatGroupTransferActivity(0)
                        .setGroupContext(
                                groupId,
                                groupChatId,
                                peerName)
                        .setMemberSelectionDelegate(
                                (memberUserId,
                                 memberName) -> {
                                    exclusiveTargetUserId =
                                            Long.parseLong(
                                                    memberUserId.trim());
                                    exclusiveTargetName =
                                            memberName;
                                    count = 1;
                                    renderMemberGroupRedPacketForm(
                                            context,
                                            2);
                                });
        if (recipientMembersForQa != null) {
            picker.setMembersForQa(
                    recipientMembersForQa);
        }
        presentFragment(picker);
    }

    private void openRedPacket(
            final Context context,
            final int attempt) {
        if (readOnlyQaPreview) {
            Toast.makeText(
                    context,
                    StringDecoder.decodeString("")
                            .intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (submitting) {
            return;
        }
        submitting = true;
        JSONObject params = new JSONObject();
        try {
            params.put(
                    StringDecoder.decodeString("")
                            .intern(),
                    currentRedPacket().redPacketId);
        } catch (Exception ignored) {
        }
        GatProtocolRepository.BizRawCallback callback =
                (success, displayError, data) -> {
            if (!success) {
                submitting = false;
                String message =
                        !TextUtils.isEmpty(displayError)
                                ? GatUserMessage.forDisplay(
                                displayError,
                                StringDecoder.decodeString("")
                                        .intern())
                                : StringDecoder.decodeString("")
                                .intern();
                showModal(
                        StringDecoder.decodeString("")
                                .intern(),
                        message);
                return;
            }
            JSONObject red = data == null
                    ? null :
                    data.optJSONObject(
                            StringDecoder.decodeString("")
                                    .intern());
            applyRedPacket(red);
            loadRedPacketDetail(
                    context,
                    attempt);
        };
        protocolRepository.invokeBizRaw(
                StringDecoder.decodeString("")
                        .intern(),
                params,
                callback);
    }

    private void overlayExclusiveTarget(
            final Context context) {
        TextView label = text(
                context,
                exclusiveTargetUserId > 0
                        ? exclusiveTargetName
                        : StringDecoder.decodeString("")
                        .intern(),
                12,
                0xFF5F5F5F,
                false);
        label.setGravity(Gravity.CENTER_VERTICAL
                | Gravity.RIGHT);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        GatSliceStateRenderer.addViewPx(
                memberGroupFormLayer,
                label,
                520,
                492,
                330,
                72);

        ImageView check = new ImageView(context);
        check.setImageResource(
                R.drawable.im_member_group_s2_006_x875_y501_w48_h59);
        check.setScaleType(ImageView.ScaleType.FIT_XY);
        GatSliceStateRenderer.addViewPx(
                memberGroupFormLayer,
                check,
                875,
                499,
                48,
                59);

        GatSliceStateRenderer.addClickPx(
                memberGroupFormLayer,
                108,
                470,
                894,
                116,
                () -> openExclusiveTargetPicker(
                        context));
    }

    private void overlayMemberGroupRedPacketTabs(
            final Context context,
            final int activeType) {
        boolean firstTabSelected =
                activeType == 1;
        addMemberGroupRedPacketTab(
                context,
                StringDecoder.decodeString("")
                        .intern(),
                firstTabSelected,
                210,
                344,
                240,
                () -> {
                    if (activeType
                            != 1) {
                        switchMemberGroupRedPacketType(
                                context,
                                1);
                    }
                });

        boolean exclusivePacket =
                activeType == 2;
        addMemberGroupRedPacketTab(
                context,
                StringDecoder.decodeString("")
                        .intern(),
                exclusivePacket,
                675,
                344,
                240,
                () -> {
                    if (activeType
                            != 2) {
                        switchMemberGroupRedPacketType(
                                context,
                                2);
                    }
                });
    }

    private void overlayMemberGroupSendInputs(
            Context context,
            int activeType) {
        if (activeType
                == 1) {
            addMemberGroupIcon(
                    context,
                    R.drawable
                            .im_member_group_s1_007_x146_y519_w57_h70,
                    154,
                    496,
                    52,
                    64);
            addMemberGroupLabel(
                    context,
                    StringDecoder.decodeString("")
                            .intern(),
                    230,
                    492,
                    250,
                    72);
            addMemberGroupLabel(
                    context,
                    StringDecoder.decodeString("")
                            .intern(),
                    230,
                    686,
                    260,
                    72);
            countInput =
                    addMemberGroupEditText(
                            context,
                            memberGroupCountText,
                            520,
                            474,
                            370,
                            108,
                            InputType.TYPE_CLASS_NUMBER,
                            Gravity.CENTER_VERTICAL
                                    | Gravity.RIGHT);
            countInput.setHint(
                    StringDecoder.decodeString("")
                            .intern());
            TextView unit = text(
                    context,
                    StringDecoder.decodeString("")
                            .intern(),
                    14,
                    0xFF000000,
                    true);
            unit.setGravity(Gravity.CENTER);
            unit.setSingleLine(true);
            unit.setIncludeFontPadding(false);
            GatSliceStateRenderer.addViewPx(
                    memberGroupFormLayer,
                    unit,
                    895,
                    493,
                    55,
                    70);

            amountInput =
                    addMemberGroupEditText(
                            context,
                            amount,
                            615,
                            683,
                            285,
                            78,
                            InputType.TYPE_CLASS_NUMBER
                                    | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                            Gravity.CENTER_VERTICAL
                                    | Gravity.RIGHT);
            amountInput.setTypeface(
                    AndroidUtilities.bold(),
                    Typeface.BOLD);
            configureAmountInput(amountInput);

            greetingInput =
                    addMemberGroupEditText(
                            context,
                            greeting,
                            435,
                            837,
                            520,
                            78,
                            InputType.TYPE_CLASS_TEXT,
                            Gravity.CENTER_VERTICAL
                                    | Gravity.RIGHT);

            sendAmountText =
                    addMemberGroupText(
                            context,
                            displayAmount(amount),
                            108f,
                            0xFF000000,
                            true,
                            Gravity.CENTER,
                            338,
                            1000,
                            450,
                            132);
        } else if (activeType
                == 2) {
            addMemberGroupLabel(
                    context,
                    StringDecoder.decodeString("")
                            .intern(),
                    230,
                    492,
                    260,
                    72);
            addMemberGroupLabel(
                    context,
                    StringDecoder.decodeString("")
                            .intern(),
                    230,
                    686,
                    300,
                    72);
            amountInput =
                    addMemberGroupEditText(
                            context,
                            amount,
                            615,
                            683,
                            285,
                            78,
                            InputType.TYPE_CLASS_NUMBER
                                    | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                            Gravity.CENTER_VERTICAL
                                    | Gravity.RIGHT);
            amountInput.setTypeface(
                    AndroidUtilities.bold(),
                    Typeface.BOLD);
            configureAmountInput(amountInput);
            greetingInput =
                    addMemberGroupEditText(
                            context,
                            greeting,
                            435,
                            837,
                            520,
                            78,
                            InputType.TYPE_CLASS_TEXT,
                            Gravity.CENTER_VERTICAL
                                    | Gravity.RIGHT);
            sendAmountText =
                    addMemberGroupText(
                            context,
                            displayAmount(amount),
                            108f,
                            0xFF000000,
                            true,
                            Gravity.CENTER,
                            338,
                            1000,
                            450,
                            132);
        }

        addMemberGroupLabel(
                context,
                StringDecoder.decodeString("")
                        .intern(),
                230,
                840,
                230,
                72);
        bindSendInputs();
        bindMemberGroupPresetClearing();
    }

    private void prepareMemberGroupRedPacketForm(
            Context context,
            List<GatSliceStateRenderer.RenderedSlice> slices,
            int initialType) {
        hideMemberGroupRedPacketStaticFields(
                slices);
        adjustMemberGroupRedPacketSpacing(
                slices);
        memberGroupFormLayer = new FrameLayout(context);
        memberGroupFormLayer.setClipChildren(false);
        memberGroupFormLayer.setClipToPadding(false);
        root.addView(
                memberGroupFormLayer,
                LayoutHelper.createFrame(
                        LayoutHelper.MATCH_PARENT,
                        LayoutHelper.MATCH_PARENT));
        renderMemberGroupRedPacketForm(
                context,
                initialType);
    }

    private TextView psdFixedText(
            Context context,
            String value,
            float sizePx,
            int color,
            boolean bold,
            int gravity) {
        TextView label = new TextView(context);
        label.setText(value);
        label.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                sf(sizePx / 3f));
        label.setTextColor(color);
        label.setIncludeFontPadding(true);
        label.setGravity(gravity);
        label.setSingleLine(true);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            label.setTypeface(
                    AndroidUtilities.bold(),
                    Typeface.BOLD);
        }
        return label;
    }

    private int px(int value) {
        return AndroidUtilities.dp(s(value));
    }

    private void rebuild(Context context) {
        invalidateDetailRefresh();
        detailScroll = null;
        root.removeAllViews();
        amountInput = null;
        countInput = null;
        greetingInput = null;
        sendAmountText = null;
        memberGroupFormLayer = null;
        int currentMode = mode;
        if (currentMode == 7) {
            buildMemberGroupRedPacketSliceState(context, 1);
        } else if (currentMode == 8) {
            buildMemberGroupRedPacketSliceState(context, 2);
        } else if (currentMode >= 20) {
            buildPsdRedPacketPage(context);
        } else if (currentMode == 0) {
            buildSendPage(context, false);
        } else if (currentMode == 1) {
            buildSendPage(context, true);
        } else if (currentMode == 2) {
            buildOpenPacketPage(context);
        } else if (currentMode == 3) {
            buildDetailPage(context, false);
        } else if (currentMode == 4) {
            buildDetailPage(context, true);
        } else if (currentMode == 5) {
            buildRecordPage(context, true);
        } else {
            buildRecordPage(context, false);
        }
    }

    private BackupImageView recordAvatar(
            Context context,
            TLRPC.User user,
            long userId,
            String name,
            int size) {
        BackupImageView avatar = new BackupImageView(context);
        float sizeValue = size;
        avatar.setRoundRadius(
                AndroidUtilities.dp(s(sizeValue / 6f)));
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setTextSize(
                AndroidUtilities.dp(s(sizeValue / 8f)));
        if (user != null) {
            avatarDrawable.setInfo(currentAccount, user);
            avatar.setForUserOrChat(user, avatarDrawable);
        } else {
            avatarDrawable.setInfo(userId, name, null);
            avatar.setImageDrawable(avatarDrawable);
        }
        return avatar;
    }

    private int recordCount(boolean received) {
        if (!recordsLoaded(received)) {
            return 0;
        }
        return received ? receivedRecordCount : sentRecordCount;
    }

    private String recordTotal(boolean received) {
        if (!recordsLoaded(received)) {
            return StringDecoder.decodeString("")
                    .intern();
        }
        return received ? receivedRecordTotal : sentRecordTotal;
    }

    private boolean recordsFailed(boolean received) {
        return received ? receivedRecordsFailed : sentRecordsFailed;
    }

    private List<RedPacketRecord> recordsFor(boolean received) {
        return received ? receivedRecords : sentRecords;
    }

    private boolean recordsLoaded(boolean received) {
        return received ? receivedRecordsLoaded : sentRecordsLoaded;
    }

    private long recoveryDialogId() {
        long chatId = groupChatId;
        if (chatId > 0) {
            return -chatId;
        }
        try {
            return Long.parseLong(peerId);
        } catch (Exception e) {
            return 0L;
        }
    }

    private TextView redHeaderButton(
            Context context,
            String title) {
        TextView button = text(
                context,
                title,
                11,
                0xFFFFFFFF,
                true);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setClickable(true);
        button.setBackground(
                roundRect(
                        0x66B00000,
                        3,
                        0x66FFFFFF));
        return button;
    }

    private String redPacketCardGreeting(String value) {
        String trimmed;
        if (value == null) {
            trimmed = "";
        } else {
            trimmed = value.trim();
        }
        return trimmed.length() > 9
                ? trimmed.substring(0, 9)
                + StringDecoder.decodeString("")
                .intern()
                : trimmed;
    }

    private void refreshRedPacketDetail() {
        if (root == null
                || isPaused()
                || isFinished
                || !isDetailMode()) {
            return;
        }
        final String packetId =
                currentRedPacket().redPacketId;
        if (detailLoading
                || TextUtils.isEmpty(packetId)) {
            return;
        }
        final int generation = detailLayoutGeneration;
        JSONObject params = new JSONObject();
        try {
            params.put(
                    StringDecoder.decodeString("")
                            .intern(),
                    packetId);
        } catch (Exception e) {
            return;
        }
        detailLoading = true;
        GatProtocolRepository.BizRawCallback callback =
                (success, displayError, data) -> {
            // Responses from an older layout are ignored.
            if (generation != detailLayoutGeneration) {
                return;
            }
            JSONObject red = data == null
                    ? null
                    : data.optJSONObject(
                            StringDecoder.decodeString("")
                                    .intern());
            if (!isPaused()
                    && !isFinished
                    && isDetailMode()
                    && packetId.equals(currentRedPacket().redPacketId)
                    && success
                    && red != null
                    && packetId.equals(red.optString(
                            StringDecoder.decodeString("")
                                    .intern()))) {
                final JSONObject detail = red;
                (pendingDetailRefresh = new Runnable() {
                    @Override
                    public void run() {
                        if (generation != detailLayoutGeneration) {
                            return;
                        }
                        if (!isPaused()
                                && !isFinished
                                && isDetailMode()
                                && packetId.equals(currentRedPacket().redPacketId)) {
                            // Postpone the rebuild while the user is touching the list.
                            if (detailScroll != null
                                    && detailScroll.isInteracting()) {
                                AndroidUtilities.runOnUIThread(this, 150L);
                                return;
                            }
                            final int scrollY = detailScroll == null
                                    ? 0
                                    : detailScroll.retainedScrollY();
                            applyRedPacket(detail);
                            rebuild(root.getContext());
                            final RedPacketDetailScrollView scroll = detailScroll;
                            if (scroll == null) {
                                return;
                            }
                            scroll.pendingScrollY = scrollY;
                            final int restoredGeneration = detailLayoutGeneration;
                            final int gestureGeneration = scroll.gestureGeneration;
                            // Restores the scroll position once the rebuilt page has a real size.
                            scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(
                                        View view,
                                        int left,
                                        int top,
                                        int right,
                                        int bottom,
                                        int oldLeft,
                                        int oldTop,
                                        int oldRight,
                                        int oldBottom) {
                                    if (right > left && bottom > top) {
                                        scroll.removeOnLayoutChangeListener(this);
                                        if (restoredGeneration == detailLayoutGeneration
                                                && detailScroll == scroll
                                                && !isPaused()
                                                && !isFinished
                                                && gestureGeneration == scroll.gestureGeneration) {
                                            scroll.scrollTo(0, scrollY);
                                        }
                                        scroll.pendingScrollY = -1;
                                    }
                                }
                            });
                            return;
                        }
                        invalidateDetailRefresh();
                    }
                }).run();
                return;
            }
            detailLoading = false;
        };
        GatNativeChat.request(
                this,
                StringDecoder.decodeString("")
                        .intern(),
                params,
                callback);
    }

    private void renderMemberGroupRedPacketForm(
            Context context,
            int activeType) {
        if (memberGroupFormLayer == null) {
            return;
        }
        memberGroupFormLayer.removeAllViews();
        amountInput = null;
        countInput = null;
        greetingInput = null;
        sendAmountText = null;
        overlayMemberGroupRedPacketTabs(
                context,
                activeType);
        overlayMemberGroupSendInputs(
                context,
                activeType);
        if (activeType
                == 2) {
            overlayExclusiveTarget(context);
        }
    }

    private GradientDrawable roundRect(
            int fillColor,
            int radius,
            int strokeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);
        background.setCornerRadius(px(radius));
        if (Color.alpha(strokeColor) != 0) {
            background.setStroke(px(1), strokeColor);
        }
        return background;
    }

    private int s(float value) {
        if (value < 0f) {
            return Math.round(value);
        }
        return Math.round(value * scaleFactor);
    }

    private int s(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    private int safeBottomDp() {
        if (AndroidUtilities.navigationBarHeight > 0
                && AndroidUtilities.density > 0f) {
            return Math.round(
                    AndroidUtilities.navigationBarHeight
                            / AndroidUtilities.density);
        }
        return 0;
    }

}
