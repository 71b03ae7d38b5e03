package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.GatChatMessageScrollView;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private static final String[] EMOJI_VALUES;

    private FrameLayout root;
    private FrameLayout content;

    private int longPressMode;
    private int inputPanelMode = 0;

    private boolean memberPopup;

    private int adminGroupRedPacketVariant;


    private View activeBottomPanel;
    private View plusButtonView;
    private View inputBarView;
    private TextView groupVoiceInputButton;
    private EditText messageInput;
    private int groupEmojiCategory;
    private boolean groupChatEmojiCatalogLoaded;
    private boolean groupChatEmojiCatalogLoading;
    private boolean groupHistoryLoaded;
    private boolean groupHistoryLoading;
    private boolean groupMultiSelectMode;
    private String popupMemberNickname;
    private String groupErrorText = "";
    private GatChatMessageScrollView groupMessageScrollView;
    private LinearLayout groupMessageContentView;

    private void bindTelegramImage(BackupImageView imageView, TLRPC.Message message, int maxWidth, int maxHeight, boolean aspectFit, boolean highResolution) {
        imageView.setAspectFit(aspectFit);
        ColorDrawable placeholder = new ColorDrawable(0xffe6e6e6);
        int safeMaxWidth = Math.max(480, maxWidth);
        int safeMaxHeight = Math.max(360, maxHeight);
        String size = highResolution ? null : safeMaxWidth + StringDecoder.decodeString("").intern() + safeMaxHeight;

        File localFile = localImageFile(message);
        if (localFile != null) {
            imageView.setImage(localFile.getAbsolutePath(), size, placeholder);
            return;
        }

        TLRPC.Photo photo = messagePhoto(message);
        if (photo != null) {
            int requestedSize = highResolution ? Integer.MAX_VALUE : Math.max(safeMaxWidth, safeMaxHeight);
            TLRPC.PhotoSize photoSize = FileLoader.getClosestPhotoSizeWithSize(photo.sizes, requestedSize, false, null, true);
            TLRPC.PhotoSize thumbSize = FileLoader.getClosestPhotoSizeWithSize(photo.sizes, 80, true, photoSize, false);
            if (photoSize != null) {
                ImageLocation location = ImageLocation.getForPhoto(photoSize, photo);
                ImageLocation thumbLocation = ImageLocation.getForPhoto(thumbSize, photo);
                String thumbFilter = StringDecoder.decodeString("").intern();
                String filter = StringDecoder.decodeString("").intern();
                imageView.setImage(location, size, thumbLocation, thumbFilter, placeholder, filter, photoSize.size, 1, photo);
            } else {
                imageView.setImageDrawable(placeholder);
            }
            return;
        }

        TLRPC.Document document = messageImageDocument(message);
        if (document != null) {
            int requestedSize = highResolution ? Integer.MAX_VALUE : Math.max(safeMaxWidth, safeMaxHeight);
            TLRPC.PhotoSize photoSize = FileLoader.getClosestPhotoSizeWithSize(document.thumbs, requestedSize, false, null, true);
            TLRPC.PhotoSize thumbSize = FileLoader.getClosestPhotoSizeWithSize(document.thumbs, 80, true, photoSize, false);
            if (photoSize != null) {
                ImageLocation location = ImageLocation.getForDocument(photoSize, document);
                ImageLocation thumbLocation = ImageLocation.getForDocument(thumbSize, document);
                String thumbFilter = StringDecoder.decodeString("").intern();
                String filter = StringDecoder.decodeString("").intern();
                imageView.setImage(location, size, thumbLocation, thumbFilter, placeholder, filter, photoSize.size, 1, document);
            } else {
                imageView.setImage(ImageLocation.getForDocument(document), size, placeholder, document);
            }
            return;
        }

        imageView.setImageDrawable(placeholder);
    }

    private void bringInputStackToFront() {
        if (activeBottomPanel != null) {
            activeBottomPanel.bringToFront();
        }
        if (inputBarView != null) {
            inputBarView.bringToFront();
        }
    }

    private void buildAdminLongPressSliceOverlay(Context context, FrameLayout contentRoot) {
        int currentState = adminLongPressState();
        int[] offset = adminLongPressMenuOffsetPx(currentState);
        List<GatSliceStateRenderer.RenderedSlice> menuSlices =
                GatSliceStateRenderer.drawAdminLongPressMenuOverlay(contentRoot, context, currentState, offset[0], offset[1]);
        applyAdminRecallSubMenuVisibility(menuSlices);
        alignAdminLongPressPointer(menuSlices, currentState, offset[0], offset[1]);
        bindAdminLongPressMenuSlices(menuSlices);
    }

    private void buildAdminRedPacketFlow(Context context) {
        if (adminGroupRedPacketVariant == 1) {
            addLeftAvatar(context, 79);
            addAdminRedPacketCard(context, 91, 72, StringDecoder.decodeString("").intern(), null, true);
            addRightMessage(context, 164);
            return;
        }
        if (adminGroupRedPacketVariant == 2) {
            addLeftAvatar(context, 79);
            addAdminRedPacketCard(context, 95, 72, StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(), false);
            addClaimRow(context, 116, 153, StringDecoder.decodeString("").intern());
            addRightMessage(context, 181);
            addLeftAvatar(context, 295);
            addAdminRedPacketCard(context, 95, 288, StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(), false);
            return;
        }

        addLeftMessage(context, 79);
        addAdminRedPacketCard(context, 106, 163, StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(), false);
        addClaimRow(context, 134, 245, StringDecoder.decodeString("").intern());
        addClaimRow(context, 134, 271, StringDecoder.decodeString("").intern());
        addClaimRow(context, 134, 297, StringDecoder.decodeString("").intern());
        addRightIdentity(context, 229);
    }

    private void buildAdminSimplePopup(Context context) {
        FrameLayout mask = new FrameLayout(context);
        mask.setClickable(true);
        mask.setOnClickListener(view -> {
            memberPopup = false;
            rebuild(context);
        });
        root.addView(mask, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View dim = new View(context);
        dim.setBackgroundColor(0x99FFFFFF);
        mask.addView(dim, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int pageTop = groupMessageAreaTopDp();

        FrameLayout popup = new FrameLayout(context);
        mask.addView(popup, LayoutHelper.createFrame(s(96), s(125), Gravity.LEFT | Gravity.TOP, s(95), s(pageTop + 118), 0, 0));
        popup.addView(cutImage(context, R.drawable.im_group_popup_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mask.addView(cutImage(context, R.drawable.im_group_popup_triangle_left, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(16), s(14), Gravity.LEFT | Gravity.TOP, s(83), s(pageTop + 175), 0, 0));

        addPopupRow(context, popup, StringDecoder.decodeString("").intern() + popupMemberNickname, 14, 0, false);
        addPopupRow(context, popup, StringDecoder.decodeString("").intern(), 54, 0, false);
        addPopupRow(context, popup, StringDecoder.decodeString("").intern(), 96, 0, false);
    }

    private void buildDynamicGroupMessages(Context context) {
        ArrayList<GroupMessageItem> timeline = currentGroupTimeline();
        if (isGroupAccessBlocked()) {
            addCenteredStateText(context, groupAccessStateText());
            return;
        }
        if (timeline.isEmpty() && (groupHistoryLoading || !groupHistoryLoaded)) {
            return;
        }
        if (!TextUtils.isEmpty(groupErrorText) && timeline.isEmpty()) {
            addCenteredStateText(context, groupErrorText);
            return;
        }
        if (timeline.isEmpty()) {
            addCenteredStateText(context, StringDecoder.decodeString("").intern());
            return;
        }

        GatChatMessageScrollView scrollView = new GatChatMessageScrollView(context);
        scrollView.setClipChildren(false);
        scrollView.setClipToPadding(false);
        scrollView.setFillViewport(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setVerticalScrollBarEnabled(false);
        content.addView(scrollView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.LEFT | Gravity.TOP, 0, 0, 0, s(dynamicMessageViewportBottomInsetDp())));

        LinearLayout messageList = new LinearLayout(context);
        messageList.setOrientation(LinearLayout.VERTICAL);
        messageList.setClipChildren(false);
        messageList.setClipToPadding(false);
        messageList.setPadding(0, AndroidUtilities.dp(s(38)), 0, AndroidUtilities.dp(s(dynamicMessageBottomInsetDp())));
        Theme.createChatResources(context, false);

        for (GroupMessageItem item : timeline) {
            addDynamicGroupMessageRow(context, messageList, item);
        }

        scrollView.addView(messageList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        groupMessageScrollView = scrollView;
        groupMessageContentView = messageList;
        scrollView.pinToBottomOnNextLayout();
        if (groupMultiSelectMode) {
            addGroupMultiSelectBar(context);
        }
    }

    private void buildEmojiPanel(Context context) {
        FrameLayout panel = new FrameLayout(context);
        panel.setClipChildren(true);
        panel.setClipToPadding(true);
        panel.setBackgroundColor(0xffffffff);
        root.addView(panel, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(200),
                Gravity.BOTTOM, 0, 0, 0, s(inputPanelBottomOffsetDp())));
        activeBottomPanel = panel;

        View divider = new View(context);
        divider.setBackgroundColor(0xff808080);
        panel.addView(divider, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, 1, Gravity.TOP));

        addGroupEmojiTabs(context, panel);
        if (groupEmojiCategory == 0) {
            buildGroupUnicodeEmojiGrid(context, panel);
        } else {
            buildGroupCatalogEmojiGrid(context, panel);
        }
    }

    private void buildGroupCatalogEmojiGrid(Context context, FrameLayout panel) {
        if (!groupChatEmojiCatalogLoaded && !groupChatEmojiCatalogLoading) {
            loadGroupChatEmojiCatalog(false);
        }
        ArrayList<ChatEmojiItem> items = selectedGroupChatEmojiItems();
        // category 1 reserves the first cell for the custom emoji picker button
        int addOffset = groupEmojiCategory == 1 ? 1 : 0;
        int rows = Math.max(1, (int) Math.ceil((items.size() + addOffset) / 6f));
        int contentHeight = rows * 58 + 8;
        ScrollView scrollView = createGroupEmojiScroll(context, panel);
        FrameLayout grid = new FrameLayout(context);
        grid.setClipChildren(true);
        grid.setClipToPadding(true);
        scrollView.addView(grid, LayoutHelper.createScroll(ViewGroup.LayoutParams.MATCH_PARENT, s(contentHeight), Gravity.TOP));

        if (groupEmojiCategory == 1) {
            ImageView add = cutImage(context, R.drawable.im_chat_detail_s2_1_x61_y2035_w127_h127, ImageView.ScaleType.FIT_CENTER);
            add.setClickable(true);
            add.setContentDescription(StringDecoder.decodeString("").intern());
            add.setOnClickListener(v -> openGroupCustomEmojiPicker(context));
            grid.addView(add, LayoutHelper.createFrame(s(48), s(48), Gravity.LEFT | Gravity.TOP, s(18), s(5), 0, 0));
        }

        for (int i = 0; i < items.size(); i++) {
            addGroupChatEmojiCell(context, grid, items.get(i), i + addOffset);
        }
    }

    private void buildGroupUnicodeEmojiGrid(Context context, FrameLayout panel) {
        int rows = (int) Math.ceil(EMOJI_VALUES.length / 6f);
        int contentHeight = 26 + rows * 50;
        ScrollView scrollView = createGroupEmojiScroll(context, panel);
        FrameLayout grid = new FrameLayout(context);
        grid.setClipChildren(true);
        grid.setClipToPadding(true);
        scrollView.addView(grid, LayoutHelper.createScroll(ViewGroup.LayoutParams.MATCH_PARENT, s(contentHeight), Gravity.TOP));

        for (int i = 0; i < EMOJI_VALUES.length; i++) {
            addEmojiCell(context, grid, EMOJI_VALUES[i], i % 6, i / 6, 62, 50);
        }
    }

    private void buildInputBar(Context context) {
        if (groupMultiSelectMode) {
            return;
        }
        FrameLayout bar = new FrameLayout(context);
        bar.setClipChildren(false);
        bar.setClipToPadding(false);
        root.addView(bar, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(79),
                Gravity.BOTTOM, 0, 0, 0, s(inputBarBottomOffsetDp())));
        inputBarView = bar;
        applyKeyboardInsetToInputStack();
        bar.bringToFront();

        bar.addView(cutImage(context, R.drawable.im_chat_detail_input_bar_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout voice = new FrameLayout(context);
        voice.setClickable(true);
        voice.setOnClickListener(v -> {
            if (!canSendCurrentGroupMessage()) {
                Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
                return;
            }
            switchInputPanel(context, inputPanelMode == 3 ? 0 : 3, true);
        });
        bar.addView(voice, LayoutHelper.createFrame(s(48), ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.LEFT | Gravity.TOP, s(15), 0, 0, 0));
        voice.addView(cutImage(context, R.drawable.im_chat_detail_mic_icon, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(35), s(35), Gravity.LEFT | Gravity.TOP, 0, s(23), 0, 0));

        FrameLayout textBox = new FrameLayout(context);
        textBox.setClickable(true);
        textBox.setOnClickListener(v -> {
            if (!canSendCurrentGroupMessage()) {
                Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
                return;
            }
            keepGroupMessagesAtBottomDuringKeyboardTransition();
            switchInputPanel(context, 0, false);
            AndroidUtilities.runOnUIThread(this::focusGroupMessageInputAndShowKeyboard, 50);
        });
        bar.addView(textBox, LayoutHelper.createFrame(s(213), s(54), Gravity.LEFT | Gravity.TOP, s(62), s(13), 0, 0));
        textBox.addView(cutImage(context, R.drawable.im_chat_detail_input_box, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addMessageInput(context, textBox);
        groupVoiceInputButton = text(context, StringDecoder.decodeString("").intern(), 15, 0xff000000, true);
        groupVoiceInputButton.setGravity(Gravity.CENTER);
        groupVoiceInputButton.setSingleLine(true);
        groupVoiceInputButton.setClickable(true);
        groupVoiceInputButton.setOnTouchListener((v, event) -> handleGroupVoiceTouch(context, event));
        textBox.addView(groupVoiceInputButton, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        updateGroupVoiceInputModeViews();

        FrameLayout emoji = new FrameLayout(context);
        emoji.setClickable(true);
        emoji.setOnClickListener(v -> {
            if (!canSendCurrentGroupMessage()) {
                Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (messageInput != null) {
                AndroidUtilities.hideKeyboard(messageInput);
            }
            switchInputPanel(context, inputPanelMode == 2 ? 0 : 2, true);
        });
        bar.addView(emoji, LayoutHelper.createFrame(s(48), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(279), 0, 0, 0));
        emoji.addView(cutImage(context, R.drawable.im_chat_detail_emoji_icon, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(32), s(32), Gravity.LEFT | Gravity.TOP, s(8), s(26), 0, 0));

        FrameLayout plus = new FrameLayout(context);
        plus.setClickable(true);
        plus.setOnClickListener(v -> {
            if (!canSendCurrentGroupMessage()) {
                Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (messageInput != null) {
                AndroidUtilities.hideKeyboard(messageInput);
            }
            switchInputPanel(context, inputPanelMode == 1 ? 0 : 1, true);
        });
        plusButtonView = plus;
        bar.addView(plus, LayoutHelper.createFrame(s(48), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(322), 0, 0, 0));
        plus.addView(cutImage(context, R.drawable.im_chat_detail_plus_icon, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(32), s(33), Gravity.LEFT | Gravity.TOP, s(8), s(28), 0, 0));
        addInlineSendButton(context, bar);
        updateInlineSendButtonVisibility();
    }

    private void buildLongPressBaseMessages(Context context, int state) {
        addLongPressName(context, StringDecoder.decodeString("").intern(), 30, 200, state, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addLongPressAvatar(context, R.drawable.im_chat_avatar_nezha, 16, 218, state);
        int secondOutgoingNameY = longPressMode == 6 || longPressMode == 4 ? 311 : 281;
        int secondOutgoingAvatarY = longPressMode == 6 || longPressMode == 4 ? 337 : 300;
        addLongPressName(context, StringDecoder.decodeString("").intern(), 321, secondOutgoingNameY, state, Gravity.CENTER);
        addLongPressAvatar(context, R.drawable.im_chat_avatar_duck, 299, secondOutgoingAvatarY, state);

        if (longPressMode == 8 || longPressMode == 2) {
            addLongPressIncomingBubble(context, content, 98, 215, state, false);
            addLongPressOutgoingBubble(context, content, 173, 300, state, false);
            addLongPressName(context, StringDecoder.decodeString("").intern(), 30, 417, state, Gravity.LEFT | Gravity.CENTER_VERTICAL);
            addLongPressAvatar(context, R.drawable.im_chat_avatar_nezha, 16, 435, state);
        } else if (longPressMode == 5 || longPressMode == 3) {
            addLongPressIncomingBubble(context, content, 98, 215, state, false);
        } else if (longPressMode == 6 || longPressMode == 4) {
            addLongPressIncomingBubble(context, content, 98, 215, state, true);
        } else {
            addLongPressOutgoingBubble(context, content, 173, 300, state, false);
        }
    }

}
