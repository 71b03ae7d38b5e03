package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private FrameLayout root;
    private EditText messageInput;
    private int longPressMode;
    private boolean longPressRecallSubMenuVisible;
    private boolean memberPopup;
    private FrameLayout imagePreviewOverlay;
    private FrameLayout redPacketOverlay;
    private FrameLayout shareCardPickerOverlay;
    private float scaleFactor = 1.0f;
    private boolean groupAutoRefreshActive;
    private boolean groupVoiceRecording;
    private boolean groupVoiceCancelRequested;
    private Runnable groupVoiceRecordTimerRunnable;
    private long groupVoiceRecordStartedAt;
    private Runnable groupAutoRefreshRunnable;
    private Choreographer.FrameCallback groupNoticeMarqueeCallback;
    private TextView groupNoticeMarqueeView;
    private int groupNoticeMarqueeGeneration;

    private void showImagePreview(Context context, TLRPC.Message message) {
        FrameLayout imageContainer = root;
        if (imageContainer == null || !hasImageMedia(message)) {
            String m1 = StringDecoder.decodeString("").intern();
            Toast.makeText(context, m1, Toast.LENGTH_SHORT).show();
            return;
        }
        final ArrayList<TLRPC.Message> images = groupPreviewImages(message);
        if (images.isEmpty()) {
            String m2 = StringDecoder.decodeString("").intern();
            Toast.makeText(context, m2, Toast.LENGTH_SHORT).show();
            return;
        }
        hideImagePreview();
        stopGroupAutoRefresh();
        imagePreviewOverlay = new FrameLayout(context);
        imagePreviewOverlay.setBackgroundColor(0xEE000000);
        imagePreviewOverlay.setClickable(true);
        imagePreviewOverlay.setOnClickListener(view -> hideImagePreview());
        final BackupImageView imageView = new BackupImageView(context);
        imageView.setAspectFit(true);
        imageView.setBackgroundColor(0xff111111);
        final int imagePixelSize = Math.max(root.getWidth(), root.getHeight());
        imagePreviewOverlay.addView(imageView, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT,
                Gravity.CENTER,
                s(12), s(76), s(12), s(76)
        ));
        String m3 = StringDecoder.decodeString("").intern();
        TextView close = text(context, m3, 34, 0xffffffff, false);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(view -> hideImagePreview());
        imagePreviewOverlay.addView(close, LayoutHelper.createFrame(s(56), s(56), Gravity.TOP | Gravity.RIGHT, 0, s(42), s(14), 0));
        final TextView actionButton = text(context, StringDecoder.decodeString("").intern(), 15, 0xffffffff, true);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setBackground(roundRect(0xdd168dff, 18, 0xffffffff));
        actionButton.setContentDescription(StringDecoder.decodeString("").intern());
        imagePreviewOverlay.addView(actionButton, LayoutHelper.createFrame(s(128), s(42), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, s(22)));
        TextView counter = text(context, "", 15, 0xffffffff, true);
        counter.setGravity(Gravity.CENTER);
        imagePreviewOverlay.addView(counter, LayoutHelper.createFrame(s(120), s(42), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, s(48), 0, 0));
        final TextView prevButton = text(context, StringDecoder.decodeString("").intern(), 48, 0xffffffff, false);
        prevButton.setGravity(Gravity.CENTER);
        imagePreviewOverlay.addView(prevButton, LayoutHelper.createFrame(s(56), s(96), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(4), 0, 0, 0));
        final TextView nextButton = text(context, StringDecoder.decodeString("").intern(), 48, 0xffffffff, false);
        nextButton.setGravity(Gravity.CENTER);
        imagePreviewOverlay.addView(nextButton, LayoutHelper.createFrame(s(56), s(96), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(4), 0));
        final int[] currentImageIndex = new int[]{indexOfPreviewImage(images, message)};
        final Runnable applyImage = () -> {
            TLRPC.Message switchView = images.get(currentImageIndex[0]);
            imageView.setImageDrawable(null);
            counter.setText((currentImageIndex[0] + 1) + StringDecoder.decodeString("").intern() + images.size());
            prevButton.setEnabled(currentImageIndex[0] > 0);
            prevButton.setAlpha(prevButton.isEnabled() ? 1f : .28f);
            nextButton.setEnabled(currentImageIndex[0] + 1 < images.size());
            nextButton.setAlpha(nextButton.isEnabled() ? 1f : .28f);
            actionButton.setEnabled(true);
            actionButton.setText(StringDecoder.decodeString(""));
            actionButton.setBackground(roundRect(0xdd168dff, 18, 0xffffffff));
            bindTelegramImage(imageView, switchView, Math.max(1, imagePixelSize), Math.max(1, imagePixelSize), true, true);
        };
        prevButton.setOnClickListener(view -> {
            if (currentImageIndex[0] > 0) {
                currentImageIndex[0]--;
                applyImage.run();
            }
        });
        nextButton.setOnClickListener(view -> {
            if (currentImageIndex[0] + 1 < images.size()) {
                currentImageIndex[0]++;
                applyImage.run();
            }
        });
        actionButton.setOnClickListener(view -> {
            TLRPC.Message target = images.get(currentImageIndex[0]);
            actionButton.setEnabled(false);
            actionButton.setText(localImageFile(target) != null ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
            bindTelegramImage(imageView, target, Math.max(1, imagePixelSize), Math.max(1, imagePixelSize), true, true);
        });
        final float[] swipeStartX = new float[]{0f};
        imageView.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                swipeStartX[0] = motionEvent.getX();
                return true;
            }
            if (motionEvent.getAction() == android.view.MotionEvent.ACTION_UP) {
                float dx = motionEvent.getX() - swipeStartX[0];
                if (Math.abs(dx) > px(48)) {
                    if (dx < 0 && currentImageIndex[0] + 1 < images.size()) {
                        currentImageIndex[0]++;
                    } else if (dx > 0 && currentImageIndex[0] > 0) {
                        currentImageIndex[0]--;
                    }
                    applyImage.run();
                }
                return true;
            }
            return true;
        });
        applyImage.run();
        root.addView(imagePreviewOverlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    private void showLongPressMode(Context context, int mode) {
        closeInputPanel();
        longPressMode = mode;
        longPressRecallSubMenuVisible = false;
        rebuild(context);
    }

    private void showLongPressMode(Context context, int mode, View anchor) {
        captureLongPressAnchor(anchor);
        closeInputPanel();
        memberPopup = false;
        longPressMode = mode;
        longPressRecallSubMenuVisible = false;
        if (root != null) {
            buildLongPressOverlay(context);
        } else {
            rebuild(context);
        }
    }

    private void showRecallStatusSubMenu(Context context) {
        if (!canShowRecallStatusSubMenu()) {
            return;
        }
        longPressRecallSubMenuVisible = true;
        if (root != null) {
            buildLongPressOverlay(context);
        }
    }

    private void showRedPacketOverlay(Context context, GroupMessageItem item, RedPacketPayload redPacket) {
        if (root == null || redPacket == null) {
            return;
        }
        hideRedPacketOverlay();
        stopGroupAutoRefresh();
        redPacketOverlay = new FrameLayout(context);
        redPacketOverlay.setClickable(true);
        View dim = new View(context);
        dim.setBackgroundColor(0x66000000);
        dim.setOnClickListener(view -> hideRedPacketOverlay());
        redPacketOverlay.addView(dim, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        panel.setBackground(roundRect(0xffffffff, 22, 0));
        panel.setElevation(px(8));
        redPacketOverlay.addView(panel, LayoutHelper.createFrame(s(304), s(430), Gravity.CENTER));
        View headerBackground = new View(context);
        headerBackground.setBackground(roundRect(0xffe84632, 22, 0));
        panel.addView(headerBackground, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(182), Gravity.TOP));
        TextView closeButton = redPacketOverlayText(context, StringDecoder.decodeString("").intern(), 28, 0xffffffff, false);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setOnClickListener(view -> hideRedPacketOverlay());
        panel.addView(closeButton, LayoutHelper.createFrame(s(52), s(52), Gravity.TOP | Gravity.RIGHT, 0, s(6), s(8), 0));
        TextView titleText = redPacketOverlayText(context, StringDecoder.decodeString("").intern(), 18, 0xffffffff, true);
        titleText.setGravity(Gravity.CENTER);
        titleText.setSingleLine(true);
        panel.addView(titleText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(42), Gravity.TOP, s(40), s(28), s(40), 0));
        TextView greetingText = redPacketOverlayText(context, redPacket.greeting, 20, 0xffffff00, true);
        greetingText.setGravity(Gravity.CENTER);
        greetingText.setSingleLine(true);
        greetingText.setEllipsize(TextUtils.TruncateAt.END);
        panel.addView(greetingText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(58), Gravity.TOP, s(28), s(84), s(28), 0));
        TextView fromText = redPacketOverlayText(context, groupRedPacketSenderText(item, redPacket), 13, 0xffffffff, false);
        fromText.setGravity(Gravity.CENTER);
        fromText.setSingleLine(true);
        fromText.setEllipsize(TextUtils.TruncateAt.END);
        panel.addView(fromText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(32), Gravity.TOP, s(28), s(140), s(28), 0));
        TextView amountText = redPacketOverlayText(context, "", 15, 0xff6f2600, true);
        amountText.setGravity(Gravity.CENTER);
        amountText.setSingleLine(true);
        amountText.setEllipsize(TextUtils.TruncateAt.END);
        panel.addView(amountText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(46), Gravity.TOP, s(24), s(214), s(24), 0));
        TextView openButton = redPacketOverlayText(context, StringDecoder.decodeString("").intern(), 40, 0xff7a2d00, true);
        openButton.setGravity(Gravity.CENTER);
        openButton.setBackground(circleDrawable(0xffffd548, 0));
        openButton.setClickable(true);
        panel.addView(openButton, LayoutHelper.createFrame(s(104), s(104), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, s(270), 0, 0));
        TextView historyButton = redPacketOverlayText(context, StringDecoder.decodeString("").intern(), 16, 0xffffffff, true);
        historyButton.setGravity(Gravity.CENTER);
        historyButton.setBackground(roundRect(0xffe84632, 22, 0));
        historyButton.setClickable(true);
        panel.addView(historyButton, LayoutHelper.createFrame(s(174), s(46), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, s(300), 0, 0));
        renderGroupRedPacketOverlayState(context, item, redPacket, fromText, greetingText, amountText, openButton, historyButton);
        root.addView(redPacketOverlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        refreshGroupRedPacketOverlayState(context, item, redPacket, fromText, greetingText, amountText, openButton, historyButton);
    }

    private void showShareCardPicker(Context context, boolean contactMode, ArrayList<ContactCardPayload> contacts, ArrayList<GroupCardPayload> groups) {
        int count = contactMode ? (contacts == null ? 0 : contacts.size()) : (groups == null ? 0 : groups.size());
        if (count <= 0 || root == null) {
            String m8 = contactMode ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
            Toast.makeText(context, m8, Toast.LENGTH_SHORT).show();
            return;
        }
        hideShareCardPicker();
        shareCardPickerOverlay = new FrameLayout(context);
        shareCardPickerOverlay.setBackgroundColor(0x66000000);
        shareCardPickerOverlay.setClickable(true);
        shareCardPickerOverlay.setOnClickListener(view -> hideShareCardPicker());
        int rowHeight = 74;
        int listHeight = Math.min(260, Math.max(rowHeight + 12, count * rowHeight));
        int cancelTop = 94 + listHeight;
        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        panel.setBackground(roundRect(0xffffffff, 18, 0));
        panel.setElevation(px(10));
        panel.setOnClickListener(view -> {});
        shareCardPickerOverlay.addView(panel, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(listHeight + 164), Gravity.BOTTOM | Gravity.LEFT, s(12), 0, s(12), s(safeBottomDp() + 14)));
        View grabber = new View(context);
        grabber.setBackground(roundRect(0xffe4e7ed, 3, 0));
        panel.addView(grabber, LayoutHelper.createFrame(s(42), s(5), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, s(10), 0, 0));
        String m9 = contactMode ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
        TextView title = text(context, m9, 18, 0xff000000, true);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        panel.addView(title, LayoutHelper.createFrame(s(190), s(38), Gravity.TOP | Gravity.LEFT, s(20), s(26), 0, 0));
        String m10 = contactMode ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
        TextView hint = text(context, m10, 12, 0xff7a7f89, false);
        hint.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        panel.addView(hint, LayoutHelper.createFrame(s(230), s(24), Gravity.TOP | Gravity.LEFT, s(20), s(60), 0, 0));
        String m11 = StringDecoder.decodeString("").intern();
        TextView close = text(context, m11, 28, 0xff7a7f89, false);
        close.setGravity(Gravity.CENTER);
        close.setClickable(true);
        disableTapFeedback(close);
        close.setOnClickListener(view -> hideShareCardPicker());
        panel.addView(close, LayoutHelper.createFrame(s(48), s(48), Gravity.TOP | Gravity.RIGHT, 0, s(20), s(10), 0));
        View innerDivider = new View(context);
        innerDivider.setBackgroundColor(0xffe8e8e8);
        panel.addView(innerDivider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(1), Gravity.TOP | Gravity.LEFT, s(18), s(88), s(18), 0));
        ScrollView scrollView = new ScrollView(context);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setFillViewport(false);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        panel.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(listHeight), Gravity.TOP | Gravity.LEFT, 0, s(94), 0, 0));
        if (contactMode) {
            for (ContactCardPayload contact : contacts) {
                list.addView(createContactPickerRow(context, contact), new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, px(rowHeight)));
            }
        } else {
            for (GroupCardPayload group : groups) {
                list.addView(createGroupPickerRow(context, group), new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, px(rowHeight)));
            }
        }
        View footerDivider = new View(context);
        footerDivider.setBackgroundColor(0xfff0f1f3);
        panel.addView(footerDivider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(1), Gravity.TOP | Gravity.LEFT, s(18), s(cancelTop), s(18), 0));
        String sourceCancelText = StringDecoder.decodeString("").intern();
        TextView cancel = text(context, sourceCancelText, 16, 0xff168dff, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setClickable(true);
        cancel.setBackground(roundRect(0xfff4f8ff, 18, 0xffe0ecff));
        disableTapFeedback(cancel);
        cancel.setOnClickListener(view -> {
            hideShareCardPicker();
        });
        panel.addView(cancel, LayoutHelper.createFrame(s(126), s(40), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, s(cancelTop + 14), 0, 0));
        root.addView(shareCardPickerOverlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    private float sourceDp(int value) {
        return value / 3f * scaleFactor;
    }

    private void startGroupAutoRefresh() {
        if (!shouldUseRealGroupData()) {
            return;
        }
        stopGroupAutoRefresh();
        logGroupChatDetail(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
    }

    private void startGroupNoticeMarquee(View viewport, TextView marquee, String clean, String separator) {
        final int generation = groupNoticeMarqueeGeneration;
        groupNoticeMarqueeView = marquee;
        marquee.post(() -> {
            if (generation != groupNoticeMarqueeGeneration) {
                return;
            }
            int viewportWidth = viewport.getWidth();
            int loopWidth = (int) Math.ceil(marquee.getPaint().measureText(clean + separator));
            int cleanWidth = (int) Math.ceil(marquee.getPaint().measureText(clean)) + marquee.getPaddingLeft() + marquee.getPaddingRight();
            if (viewportWidth > 0 && cleanWidth <= viewportWidth) {
                marquee.setText(clean);
                marquee.setTranslationX(0f);
                if (marquee.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) marquee.getLayoutParams();
                    params.width = viewportWidth;
                    marquee.setLayoutParams(params);
                }
                return;
            }
            if (viewportWidth > 0 && loopWidth > 0) {
                int copies = Math.max(2, (viewportWidth / loopWidth) + 3);
                StringBuilder out = new StringBuilder();
                for (int i = 0; i < copies; i++) {
                    if (i > 0) {
                        out.append(separator);
                    }
                    out.append(clean);
                }
                marquee.setText(out.toString());
            }
            int measuredWidth = (int) Math.ceil(marquee.getPaint().measureText(marquee.getText().toString())) + marquee.getPaddingLeft() + marquee.getPaddingRight();
            if (measuredWidth > 0 && marquee.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) marquee.getLayoutParams();
                params.width = measuredWidth;
                marquee.setLayoutParams(params);
            }
            if (viewportWidth <= 0 || loopWidth <= 0) {
                return;
            }
            final float[] offset = new float[]{0f};
            final long[] lastFrame = new long[]{0L};
            final float pixels = Math.max(34f, AndroidUtilities.dp(sf(18f)));
            groupNoticeMarqueeCallback = new Choreographer.FrameCallback() {
                @Override
                public void doFrame(long frameTimeNanos) {
                    if (generation != groupNoticeMarqueeGeneration || groupNoticeMarqueeView != marquee) {
                        return;
                    }
                    if (lastFrame[0] == 0L) {
                        lastFrame[0] = frameTimeNanos;
                    }
                    float seconds = Math.min(0.05f, (frameTimeNanos - lastFrame[0]) / 1_000_000_000f);
                    lastFrame[0] = frameTimeNanos;
                    offset[0] -= pixels * seconds;
                    if (offset[0] <= -loopWidth) {
                        offset[0] += loopWidth;
                    }
                    marquee.setTranslationX(offset[0]);
                    Choreographer.getInstance().postFrameCallback(this);
                }
            };
            Choreographer.getInstance().postFrameCallback(groupNoticeMarqueeCallback);
        });
    }

    private void startGroupVoiceRecordTimer() {
        stopGroupVoiceRecordTimer();
        groupVoiceRecordTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if (!groupVoiceRecording) {
                    return;
                }
                updateGroupVoiceRecordDisplay();
                AndroidUtilities.runOnUIThread(this, 200L);
            }
        };
        AndroidUtilities.runOnUIThread(groupVoiceRecordTimerRunnable);
    }

    private void startGroupVoiceRecording(Context context) {
        if (groupVoiceRecording) {
            return;
        }
        if (!shouldUseRealGroupData() || currentGroupDialogId() == 0) {
            String m = StringDecoder.decodeString("").intern();
            Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!canSendCurrentGroupMessage()) {
            Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ensureGroupRecordAudioPermission(context)) {
            return;
        }
        if (messageInput != null) {
            AndroidUtilities.hideKeyboard(messageInput);
        }
        groupVoiceRecording = true;
        groupVoiceCancelRequested = false;
        groupVoiceRecordStartedAt = System.currentTimeMillis();
        showGroupVoiceRecordHint(context);
        startGroupVoiceRecordTimer();
        MediaController.getInstance().startRecording(UserConfig.selectedAccount, currentGroupDialogId(), null, null, null, getClassGuid(), true, null, 0, 0, null);
    }

    private void stopGroupAutoRefresh() {
        groupAutoRefreshActive = false;
        if (groupAutoRefreshRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(groupAutoRefreshRunnable);
        }
    }

    private void stopGroupNoticeMarquee() {
        groupNoticeMarqueeGeneration++;
        if (groupNoticeMarqueeCallback != null) {
            Choreographer.getInstance().removeFrameCallback(groupNoticeMarqueeCallback);
            groupNoticeMarqueeCallback = null;
        }
        groupNoticeMarqueeView = null;
    }

}
