package org.telegram.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private FrameLayout content;
    private EditText messageInput;
    private TextView groupMultiSelectCountView;
    private final ArrayList<Integer> groupMultiSelectedMessageIds = new ArrayList<>();
    private View inlineSendButton;
    private int replyToGroupMessageId;
    private boolean morePanel;
    private boolean memberPopup;
    private int inputPanelMode = 0;
    private String draftText = "";
    private String replyToGroupSummary = "";

    private void addGroupMultiSelectBar(Context context) {
        FrameLayout bar = new FrameLayout(context);
        bar.setBackgroundColor(Color.WHITE);
        bar.setElevation(px(5f));
        content.addView(bar, LayoutHelper.createFrame(MATCH_PARENT, s(58), Gravity.BOTTOM, 0, 0, 0, s(8)));

        TextView cancel = text(context, StringDecoder.decodeString("").intern(), 17, 0xFF333333, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setClickable(true);
        disableTapFeedback(cancel);
        cancel.setOnClickListener(v -> exitGroupMultiSelectMode(context));
        bar.addView(cancel, LayoutHelper.createFrame(s(92), MATCH_PARENT, Gravity.LEFT | Gravity.TOP));

        TextView count = text(context, StringDecoder.decodeString("").intern() + groupMultiSelectedMessageIds.size() + StringDecoder.decodeString("").intern(), 17, 0xFF333333, true);
        count.setGravity(Gravity.CENTER);
        groupMultiSelectCountView = count;
        bar.addView(count, LayoutHelper.createFrame(MATCH_PARENT, -1, Gravity.LEFT | Gravity.TOP, s(92), 0, s(104), 0));

        TextView delete = text(context, StringDecoder.decodeString("").intern(), 17, 0xFFE53935, true);
        delete.setGravity(Gravity.CENTER);
        delete.setClickable(true);
        disableTapFeedback(delete);
        delete.setOnClickListener(v -> deleteGroupMultiSelectedMessages(context));
        bar.addView(delete, LayoutHelper.createFrame(s(104), MATCH_PARENT, Gravity.RIGHT | Gravity.TOP));
    }

    private void addGroupRedPacketDetailLine(Context context, FrameLayout card, String label, String value, int top) {
        TextView labelView = redPacketOverlayText(context, label, 13, 0xFF666666, false);
        labelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        card.addView(labelView, LayoutHelper.createFrame(s(82), s(34), Gravity.LEFT | Gravity.TOP, s(24), s(top), 0, 0));

        TextView valueView = redPacketOverlayText(context, TextUtils.isEmpty(value) ? StringDecoder.decodeString("").intern() : value, 13, 0xFF000000, true);
        valueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(valueView, LayoutHelper.createFrame(s(174), s(34), Gravity.RIGHT | Gravity.TOP, 0, s(top), s(24), 0));
        View line = new View(context);
        line.setBackgroundColor(0xFFEDEFF2);
        card.addView(line, LayoutHelper.createFrame(MATCH_PARENT, s(1), Gravity.LEFT | Gravity.TOP, s(24), s(top + 42), s(24), 0));
    }

    private void addGroupVoiceMessageContent(Context context, FrameLayout bubble, GroupMessageItem item, int width, int textTop, int horizontalGravity) {
        int top = item.hasReplySummary() ? 38 : 5;
        TextView duration = text(context, StringDecoder.decodeString("").intern() + firstNonEmpty(item.durationText, StringDecoder.decodeString("").intern()), 16, 0xFF000000, true);
        duration.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        duration.setSingleLine(true);
        bubble.addView(duration, LayoutHelper.createFrame(s(width - 20), s(30), Gravity.LEFT | Gravity.TOP, s(10), s(top), s(10), 0));

        TextView retention = text(context, StringDecoder.decodeString("").intern(), 10, 0xFF666666, false);
        retention.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        retention.setSingleLine(true);
        bubble.addView(retention, LayoutHelper.createFrame(s(width - 20), s(20), Gravity.LEFT | Gravity.TOP, s(10), s(top + 27), s(10), 0));
        if (item.hasVisibleTranscription()) {
            TextView transcription = text(context, item.transcriptionText(), 12, 0xFF333333, false);
            transcription.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            transcription.setMaxLines(2);
            transcription.setEllipsize(TextUtils.TruncateAt.END);
            bubble.addView(transcription, LayoutHelper.createFrame(s(width - 20), s(38), Gravity.LEFT | Gravity.TOP, s(10), s(top + 47), s(10), 0));
        }
        TextView time = text(context, item.timeText, 11, 0xFF000000, true);
        time.setGravity(horizontalGravity | Gravity.BOTTOM);
        bubble.addView(time, LayoutHelper.createFrame(MATCH_PARENT, s(22), Gravity.BOTTOM, 0, 0, s(10), s(8)));
    }

    private ImageView addImage(FrameLayout parent, Context context, int drawableId, int left, int top, int width, int height, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, drawableId, scaleType);
        addView(parent, imageView, left, top, width, height);
        return imageView;
    }

    private void addInlineSendButton(Context context, FrameLayout composer) {
        inlineSendButton = new SendCircleButton(context);
        inlineSendButton.setContentDescription(StringDecoder.decodeString("").intern());
        inlineSendButton.setElevation(px(2f));
        inlineSendButton.setClickable(true);
        inlineSendButton.setOnClickListener(v -> sendCurrentDraft(context));
        composer.addView(inlineSendButton, LayoutHelper.createFrame(s(32), s(32), Gravity.LEFT | Gravity.TOP, s(330), s(26), 0, 0));
    }

    private void addLeftAvatar(Context context, int top) {
        TextView nickname = text(context, StringDecoder.decodeString("").intern(), 18, 0xFF000000, true);
        nickname.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        content.addView(nickname, LayoutHelper.createFrame(s(64), s(24), Gravity.LEFT | Gravity.TOP, s(30), s(top - 31), 0, 0));

        ImageView avatar = cutImage(context, R.drawable.im_chat_avatar_nezha, ImageView.ScaleType.FIT_CENTER);
        avatar.setClickable(true);
        avatar.setOnClickListener(v -> {
            memberPopup = true;
            closeInputPanel();
            rebuild(context);
            loadPopupMemberProfile(context);
        });
        content.addView(avatar, LayoutHelper.createFrame(s(69), s(69), Gravity.LEFT | Gravity.TOP, s(15), s(top), 0, 0));
    }

    private void addLeftMessage(Context context, int top) {
        String leftNickname = StringDecoder.decodeString("").intern();
        String leftMessage = StringDecoder.decodeString("").intern();

        TextView nickname = text(context, leftNickname, 18, 0xFF000000, true);
        nickname.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        content.addView(nickname, LayoutHelper.createFrame(s(64), s(24), Gravity.LEFT | Gravity.TOP, s(30), s(top - 31), 0, 0));

        content.addView(cutImage(context, R.drawable.im_chat_avatar_nezha, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(69), s(69), Gravity.LEFT | Gravity.TOP, s(15), s(top), 0, 0));

        FrameLayout bubble = new FrameLayout(context);
        bubble.setBackground(roundRect(0xFFFFFFFF, 14, 0));
        content.addView(bubble, LayoutHelper.createFrame(s(116), s(72), Gravity.LEFT | Gravity.TOP, s(98), s(top + 6), 0, 0));
        bubble.setElevation(px(3f));

        TextView value = text(context, leftMessage, 18, 0xFF000000, true);
        value.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        bubble.addView(value, LayoutHelper.createFrame(MATCH_PARENT, s(30), Gravity.BOTTOM, 0, 0, s(12), s(6)));
    }

    private void addLongPressAvatar(Context context, int drawableId, int left, int top, int avatarOffset) {
        content.addView(cutImage(context, drawableId, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(69), s(69), Gravity.LEFT | Gravity.TOP, s(left), s(top - avatarOffset), 0, 0));
    }

    private void addLongPressFullMenu(Context context, FrameLayout overlay, int left, int top, String[] labels, int[] icons, boolean showStatusPopup) {
        FrameLayout panel = addLongPressPanel(context, overlay, R.drawable.im_chat_longpress_panel_full, left, top, 126, 318);
        for (int i = 0; i < labels.length; i++) {
            addLongPressMenuRow(context, panel, labels[i], icons[i], 12, 10 + i * 38, labels[i].length() > 3 ? 18 : 21);
        }
        overlay.addView(cutImage(context, R.drawable.im_chat_longpress_triangle_right, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(17), s(16), Gravity.LEFT | Gravity.TOP, s(left + 122), s(top + 109), 0, 0));

        if (showStatusPopup) {
            FrameLayout status = addLongPressPanel(context, overlay, R.drawable.im_chat_longpress_panel_short3, left + 133, top + 51, 43, 54);
            addLongPressMiniStatus(context, status, StringDecoder.decodeString("").intern(), 4);
            addLongPressMiniStatus(context, status, StringDecoder.decodeString("").intern(), 29);
            overlay.addView(cutImage(context, R.drawable.im_chat_longpress_triangle_right, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(12), s(12), Gravity.LEFT | Gravity.TOP, s(left + 126), s(top + 78), 0, 0));
        }
    }

    private void addLongPressImageTarget(Context context, FrameLayout overlay, int left, int top) {
        FrameLayout bubble = new FrameLayout(context);
        bubble.setAlpha(shouldDimLongPress() ? 0.62f : 1.0f);
        overlay.addView(bubble, LayoutHelper.createFrame(s(116), s(112), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));
        bubble.addView(cutImage(context, R.drawable.im_chat_longpress_image_bubble, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(MATCH_PARENT, MATCH_PARENT));
        bubble.addView(cutImage(context, R.drawable.im_chat_longpress_image_table, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(90), s(82), Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, s(8), 0, 0));
        TextView time = text(context, StringDecoder.decodeString("").intern(), 18, 0xFF000000, true);
        time.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        bubble.addView(time, LayoutHelper.createFrame(MATCH_PARENT, s(28), Gravity.BOTTOM, 0, 0, s(8), s(5)));
    }

    private void addLongPressIncomingBubble(Context context, FrameLayout overlay, int left, int top, int avatarOffset, boolean animateExpand) {
        FrameLayout bubble = new FrameLayout(context);
        if (animateExpand) {
            bubble.setAlpha(0.45f);
        }
        overlay.addView(bubble, LayoutHelper.createFrame(s(116), s(72), Gravity.LEFT | Gravity.TOP, s(left), s(top - avatarOffset), 0, 0));
        bubble.addView(cutImage(context, R.drawable.im_chat_bubble_in, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(MATCH_PARENT, MATCH_PARENT));
        TextView time = text(context, StringDecoder.decodeString("").intern(), 18, 0xFF000000, true);
        time.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        bubble.addView(time, LayoutHelper.createFrame(MATCH_PARENT, s(28), Gravity.BOTTOM, 0, 0, s(12), s(5)));
    }

    private void addLongPressIncomingTextTarget(Context context, FrameLayout overlay, int left, int top) {
        FrameLayout bubble = new FrameLayout(context);
        bubble.setAlpha(shouldDimLongPress() ? 0.62f : 1.0f);
        overlay.addView(bubble, LayoutHelper.createFrame(s(116), s(72), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));
        bubble.addView(cutImage(context, R.drawable.im_chat_bubble_in, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(MATCH_PARENT, MATCH_PARENT));
        TextView time = text(context, StringDecoder.decodeString("").intern(), 18, 0xFF000000, true);
        time.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        bubble.addView(time, LayoutHelper.createFrame(MATCH_PARENT, s(28), Gravity.BOTTOM, 0, 0, s(12), s(5)));
    }

    private void addLongPressMenuRow(Context context, FrameLayout popup, String titleText, int drawableId, int left, int top, int textSize) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setOnClickListener(v -> onLongPressMenuClicked(context, titleText));
        popup.addView(row, LayoutHelper.createFrame(s(103), s(36), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));
        row.addView(cutImage(context, R.drawable.im_chat_longpress_item_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(MATCH_PARENT, MATCH_PARENT));
        row.addView(cutImage(context, drawableId, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(24), s(24), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(9), 0, 0, 0));
        if (titleText.length() >= 4) {
            textSize = Math.min(textSize, 16);
        } else if (titleText.length() == 3) {
            textSize = Math.min(textSize, 18);
        }
        TextView label = text(context, titleText, textSize, 0xFF000000, true);
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        label.setSingleLine(true);
        int textLeft = titleText.length() < 4 ? 42 : 36;
        row.addView(label, LayoutHelper.createFrame(MATCH_PARENT, MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(textLeft), 0, s(2), 0));
    }

    private void addLongPressMiniStatus(Context context, FrameLayout card, String label, int top) {
        TextView value = text(context, label, 16, 0xFF000000, true);
        value.setGravity(Gravity.CENTER);
        card.addView(value, LayoutHelper.createFrame(MATCH_PARENT, s(21), Gravity.LEFT | Gravity.TOP, 0, s(top), 0, 0));
    }

    private void addLongPressName(Context context, String name, int left, int top, int avatarOffset, int alignment) {
        TextView nickname = text(context, name, 18, 0xFF000000, true);
        nickname.setGravity(alignment);
        content.addView(nickname, LayoutHelper.createFrame(s(64), s(24), Gravity.LEFT | Gravity.TOP, s(left), s(top - avatarOffset), 0, 0));
    }

    private void addLongPressOutgoingBubble(Context context, FrameLayout overlay, int left, int top, int avatarOffset, boolean animateExpand) {
        FrameLayout bubble = new FrameLayout(context);
        if (animateExpand) {
            bubble.setAlpha(0.45f);
        }
        overlay.addView(bubble, LayoutHelper.createFrame(s(116), s(72), Gravity.LEFT | Gravity.TOP, s(left), s(top - avatarOffset), 0, 0));
        bubble.addView(cutImage(context, R.drawable.im_chat_bubble_out, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(MATCH_PARENT, MATCH_PARENT));
        TextView time = text(context, StringDecoder.decodeString("").intern(), 18, 0xFF000000, true);
        time.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        bubble.addView(time, LayoutHelper.createFrame(s(70), s(28), Gravity.LEFT | Gravity.BOTTOM, s(15), 0, 0, s(5)));
    }

    private void addLongPressOutgoingTextTarget(Context context, FrameLayout overlay, int left, int top) {
        FrameLayout bubble = new FrameLayout(context);
        bubble.setAlpha(shouldDimLongPress() ? 0.62f : 1.0f);
        overlay.addView(bubble, LayoutHelper.createFrame(s(116), s(72), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));
        bubble.addView(cutImage(context, R.drawable.im_chat_bubble_out, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(MATCH_PARENT, MATCH_PARENT));
        TextView time = text(context, StringDecoder.decodeString("").intern(), 18, 0xFF000000, true);
        time.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        bubble.addView(time, LayoutHelper.createFrame(s(60), s(28), Gravity.LEFT | Gravity.BOTTOM, s(15), 0, 0, s(5)));
    }

    private FrameLayout addLongPressPanel(Context context, FrameLayout overlay, int drawableId, int left, int top, int widthDp, int heightDp) {
        FrameLayout panel = new FrameLayout(context);
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        overlay.addView(panel, LayoutHelper.createFrame(s(widthDp), s(heightDp), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));
        panel.addView(cutImage(context, drawableId, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(MATCH_PARENT, MATCH_PARENT));
        return panel;
    }

    private void addLongPressShortMenu(Context context, FrameLayout overlay, int left, int top, int drawableId, String[] labels, int[] icons) {
        int heightDp;
        if (drawableId == R.drawable.im_chat_longpress_panel_short3) {
            heightDp = 144;
        } else if (drawableId == R.drawable.im_chat_longpress_panel_short4) {
            heightDp = 184;
        } else {
            heightDp = 225;
        }
        FrameLayout panel = addLongPressPanel(context, overlay, drawableId, left, top, 127, heightDp);
        overlay.addView(cutImage(context, R.drawable.im_chat_longpress_triangle_up, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(17), s(15), Gravity.LEFT | Gravity.TOP, s(left + 57), s(top - 13), 0, 0));
        for (int i = 0; i < labels.length; i++) {
            addLongPressMenuRow(context, panel, labels[i], icons[i], 14, 13 + i * 40, labels[i].length() > 3 ? 18 : 21);
        }
    }

    private void addMessageInput(Context context, FrameLayout composer) {
        messageInput = new EditText(context);
        messageInput.setText(draftText);
        messageInput.setSelection(messageInput.getText().length());
        float fontScale = GatChatAppearanceSettings.getFontScale(currentAccount);
        messageInput.setSingleLine(false);
        messageInput.setMinLines(1);
        messageInput.setMaxLines(fontScale >= 1.14f ? 2 : 3);
        messageInput.setHorizontallyScrolling(false);
        messageInput.setVerticalScrollBarEnabled(false);
        messageInput.setTextColor(0xFF000000);
        messageInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(fontScale * 15f));
        messageInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        messageInput.setPadding(0, 0, 0, 0);
        messageInput.setIncludeFontPadding(false);
        messageInput.setBackgroundColor(Color.TRANSPARENT);
        messageInput.setHint(replyToGroupMessageId > 0 ? StringDecoder.decodeString("").intern() + replyToGroupSummary : "");
        messageInput.setHintTextColor(0xFF333333);
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        messageInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
        messageInput.setEnabled(canSendCurrentGroupMessage());
        messageInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                keepGroupMessagesAtBottomDuringKeyboardTransition();
            }
        });
        messageInput.setOnClickListener(v -> {
            if (!canSendCurrentGroupMessage()) {
                Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
                return;
            }
            keepGroupMessagesAtBottomDuringKeyboardTransition();
            if (inputPanelMode != 0 || morePanel || memberPopup) {
                memberPopup = false;
                switchInputPanel(context, 0, false);
                AndroidUtilities.runOnUIThread(this::focusGroupMessageInputAndShowKeyboard, 50);
            }
        });
        messageInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendCurrentDraft(context);
                return true;
            }
            return false;
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                draftText = s == null ? "" : s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateInlineSendButtonVisibility();
            }
        });
        composer.addView(messageInput, LayoutHelper.createFrame(MATCH_PARENT, -1, Gravity.LEFT | Gravity.TOP, s(10), 0, s(10), 0));
    }

    private void addMoreItem(Context context, FrameLayout container, int drawableId, String titleText, int centerX, int y) {
        FrameLayout item = new FrameLayout(context);
        item.setClickable(true);
        item.setOnClickListener(v -> onMoreItemClicked(context, titleText));
        container.addView(item, LayoutHelper.createFrame(s(72), s(68), Gravity.LEFT | Gravity.TOP, s(centerX - 36), s(y), 0, 0));

        int iconWidthDp = morePanelIconWidthDp(drawableId);
        ImageView icon = cutImage(context, drawableId, ImageView.ScaleType.FIT_CENTER);
        item.addView(icon, LayoutHelper.createFrame(s(iconWidthDp), s(34), Gravity.CENTER_HORIZONTAL | Gravity.TOP));

        TextView label = text(context, titleText, 18, 0xFF001B72, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        item.addView(label, LayoutHelper.createFrame(MATCH_PARENT, s(25), Gravity.BOTTOM));
    }
}
