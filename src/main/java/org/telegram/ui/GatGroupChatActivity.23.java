package org.telegram.ui;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private FrameLayout root;

    private EditText messageInput;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private final ArrayList<GroupMessageItem> groupMessages = new ArrayList<>();

    private final ArrayList<GroupMessageItem> groupSystemNoticeMessages = new ArrayList<>();

    private final ArrayList<ChatEmojiItem> groupCustomChatEmojis = new ArrayList<>();

    private final ArrayList<ChatEmojiItem> groupNumberChatEmojis = new ArrayList<>();

    private final ArrayList<ChatEmojiItem> groupZodiacChatEmojis = new ArrayList<>();

    private long chatId;

    private boolean groupHistoryLoaded;

    private boolean groupHistoryLoading;

    private int groupHistoryRequestGeneration;

    private Runnable groupHistoryTimeoutRunnable;

    private boolean groupSendSubmitting;

    private int groupSendRequestGeneration;

    private Runnable groupSendTimeoutRunnable;

    private boolean memberGroupPsdMode;

    private boolean adminGroupPsdMode;

    private boolean groupChatEmojiCatalogLoaded;

    private boolean groupChatEmojiSubmitting;

    private int groupEmojiCategory;

    private boolean morePanel;

    private boolean suppressNativeGroupRefresh;

    private float scaleFactor = 1f;

    private int inputPanelMode = 0;

    private int longPressMode;

    private boolean chatListRestoreRequested;

    private String groupTitle = StringDecoder.decodeString("").intern();

    private String groupHistorySignature = "";

    private String groupErrorText = "";

    private void restoreCurrentChatListEntry() {
        if (chatListRestoreRequested || chatId <= 0L || memberGroupPsdMode || adminGroupPsdMode) {
            return;
        }
        chatListRestoreRequested = true;
        GatChatListActivity.rememberRecentlyTouchedGroupPeer(currentAccount, chatId);
        String peerId = new StringBuilder(StringDecoder.decodeString("").intern()).append(chatId).toString();
        GatProtocolRepository.BizRawCallback callback = (ok, message, body) -> FileLog.d(new StringBuilder(StringDecoder.decodeString("").intern()).append(chatId).append(StringDecoder.decodeString("").intern()).append(ok).append("").append(message).toString());
        protocolRepository.restoreChatDialog(StringDecoder.decodeString("").intern(), peerId, 0L, chatId, callback);
    }

    // Refocuses the input once the rebuilt layout has settled, optionally reopening the keyboard.
    private void restoreGroupInputFocusAfterRebuild(boolean restoreFocus, boolean showKeyboard) {
        if (!restoreFocus) {
            return;
        }
        AndroidUtilities.runOnUIThread(() -> {
            if (messageInput != null && inputPanelMode == 0 && !morePanel && longPressMode == 0 && canSendCurrentGroupMessage()) {
                messageInput.requestFocus();
                messageInput.requestFocusFromTouch();
                if (showKeyboard) {
                    keepGroupMessagesAtBottomDuringKeyboardTransition();
                    AndroidUtilities.showKeyboard(messageInput);
                }
            }
        }, 60L);
    }

    private int roleBadgeColor(String mapping) {
        if (StringDecoder.decodeString("").intern().equals(mapping)) {
            return -30208;
        }
        if (StringDecoder.decodeString("").intern().equals(mapping)) {
            return -13792001;
        }
        return -7366493;
    }

    private GradientDrawable roundRect(int color, int dp, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(dp));
        if (stroke != 0) {
            drawable.setStroke(px(1), stroke);
        }
        return drawable;
    }

    // Scales a size by the current scale factor; negative values (layout constants) pass through.
    private int s(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    private int safeBottomDp() {
        if (AndroidUtilities.navigationBarHeight <= 0 || AndroidUtilities.density <= 0f) {
            return 0;
        }
        return Math.round(AndroidUtilities.navigationBarHeight / AndroidUtilities.density);
    }

    private void saveGroupCustomEmoji(Context context, File file, Uri rawUri, String inputMimeType) {
        groupChatEmojiSubmitting = true;
        Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();

        String mimeType = normalizeGroupChatEmojiMime(inputMimeType, file == null ? null : file.getName());
        Utilities.globalQueue.postRunnable(() -> {
            GatChatImageUtils.PreparedImage prepared = null;
            try (InputStream inputStream = file != null ? new FileInputStream(file) : ApplicationLoader.applicationContext.getContentResolver().openInputStream(rawUri)) {
                prepared = GatChatImageUtils.prepareFavoriteImage(inputStream, mimeType, 1572864);
            } catch (Exception e) {
                FileLog.e(e);
            }
            final GatChatImageUtils.PreparedImage preparedImage = prepared;
            AndroidUtilities.runOnUIThread(() -> {
                if (preparedImage == null || preparedImage.bytes.length == 0) {
                    groupChatEmojiSubmitting = false;
                    Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                    return;
                }
                protocolRepository.addCustomChatEmoji("", Base64.encodeToString(preparedImage.bytes, Base64.NO_WRAP), preparedImage.mimeType, (okClock, chatHash, body) -> {
                    groupChatEmojiSubmitting = false;
                    String message = okClock ? StringDecoder.decodeString("").intern() : TextUtils.isEmpty(chatHash) ? StringDecoder.decodeString("").intern() : chatHash;
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    if (okClock) {
                        groupEmojiCategory = 1;
                        groupChatEmojiCatalogLoaded = false;
                        loadGroupChatEmojiCatalog(true);
                    }
                });
            });
        });
    }

    private void saveGroupCustomEmojiFromFile(Context context, File file, String mimeType) {
        if (file == null || !file.exists() || file.length() <= 0L || groupChatEmojiSubmitting) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        saveGroupCustomEmoji(context, file, null, mimeType);
    }

    private void saveGroupCustomEmojiFromUri(Context context, Uri rawUri) {
        if (rawUri == null || groupChatEmojiSubmitting) {
            return;
        }
        String mimeType = context.getContentResolver().getType(rawUri);
        saveGroupCustomEmoji(context, null, rawUri, mimeType);
    }

    private ArrayList<ChatEmojiItem> selectedGroupChatEmojiItems() {
        if (groupEmojiCategory == 2) {
            return groupNumberChatEmojis;
        }
        if (groupEmojiCategory == 3) {
            return groupZodiacChatEmojis;
        }
        return groupCustomChatEmojis;
    }

    private void saveSelectedImage(Context context) {
        MessageObject messageObject = currentSelectedGroupMessageObject();
        if (!isImageLongPressMode() || messageObject == null || messageObject.messageOwner == null || !hasImageMedia(messageObject.messageOwner)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
            return;
        }
        ArrayList<MessageObject> messageObjects = new ArrayList<>();
        messageObjects.add(messageObject);
        MediaController.saveFilesFromMessages(context, AccountInstance.getInstance(UserConfig.selectedAccount), messageObjects, saved -> AndroidUtilities.runOnUIThread(() -> Toast.makeText(context, saved > 0 ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show()));
        dismissLongPressOverlay(context);
    }

    private void scheduleGroupHistoryRefresh(long delayMs) {
        String message = new StringBuilder(StringDecoder.decodeString("").intern()).append(delayMs).append(StringDecoder.decodeString("").intern()).toString();
        logGroupChatDetail(StringDecoder.decodeString("").intern(), message);
        AndroidUtilities.runOnUIThread(() -> {
            groupHistoryLoaded = false;
            loadGroupHistory(true);
        }, delayMs);
    }

    private void scheduleGroupHistoryTimeout(int generation) {
        cancelGroupHistoryTimeout();
        groupHistoryTimeoutRunnable = () -> {
            if (generation != groupHistoryRequestGeneration || !groupHistoryLoading) {
                return;
            }
            groupHistoryLoading = false;
            groupHistoryLoaded = true;
            groupErrorText = StringDecoder.decodeString("").intern();
            if (root != null && !isImagePreviewVisible()) {
                rebuild(root.getContext());
            }
        };
        AndroidUtilities.runOnUIThread(groupHistoryTimeoutRunnable, 10000L);
    }

    private void scheduleGroupSendTimeout(Context context, int generation) {
        cancelGroupSendTimeout();
        groupSendTimeoutRunnable = () -> {
            if (generation != groupSendRequestGeneration || !groupSendSubmitting) {
                return;
            }
            groupSendSubmitting = false;
            if  (messageInput != null) {
                messageInput.setEnabled(canSendCurrentGroupMessage());
            }
            updateInlineSendButtonVisibility();
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        };
        AndroidUtilities.runOnUIThread(groupSendTimeoutRunnable, 12000L);
    }

    private void seedGroupMessagesFromDialogCache(String reason) {
        seedGroupMessagesFromDialogCache(reason, true);
    }

    private void seedGroupMessagesFromDialogCache(String reason, boolean allowNativeObjectFallback) {
        long dialogId = currentGroupDialogId();
        if (dialogId == 0L) {
            return;
        }
        ArrayList<MessageObject> messageObjects = MessagesController.getInstance(UserConfig.selectedAccount).dialogMessage.get(dialogId);
        String prefix = StringDecoder.decodeString("").intern();
        String tag = StringDecoder.decodeString("").intern();
        if (messageObjects == null || messageObjects.isEmpty()) {
            logGroupChatDetail(tag, new StringBuilder(prefix).append(reason).append(StringDecoder.decodeString("").intern()).toString());
            return;
        }
        logGroupChatDetail(tag, new StringBuilder(prefix).append(reason).append(StringDecoder.decodeString("").intern()).append(messageObjects.size()).append(StringDecoder.decodeString("").intern()).append(allowNativeObjectFallback).toString());
        final boolean savedSuspendNativeGroupRefresh = suppressNativeGroupRefresh;
        suppressNativeGroupRefresh = !allowNativeObjectFallback;
        applyNativeGroupMessageItems(groupItemsFromNativeObjects(messageObjects, tag), new StringBuilder(StringDecoder.decodeString("").intern()).append(reason).toString(), false);
        suppressNativeGroupRefresh = savedSuspendNativeGroupRefresh;
    }

    private void seedNativeMessageLayoutForQa() {
        groupMessages.clear();
        groupSystemNoticeMessages.clear();

        TLRPC.TL_user peer = new TLRPC.TL_user();
        peer.id = 100002L;
        peer.first_name = StringDecoder.decodeString("").intern();
        MessagesController.getInstance(currentAccount).putUser(peer, true);

        TLRPC.TL_channel channel = new TLRPC.TL_channel();
        channel.id = chatId;
        channel.access_hash = 1L;
        channel.title = groupTitle;
        channel.megagroup = true;
        MessagesController.getInstance(currentAccount).putChat(channel, true);

        int now = (int) (System.currentTimeMillis() / 1000L);
        groupMessages.add(createNativeMessageForQa(910001, false, false, 100002L, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), now - 300));
        groupMessages.add(createNativeMessageForQa(910002, true, true, 984305L, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), now - 240));
        groupMessages.add(createNativeMessageForQa(910003, true, false, 984305L, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), now - 180));
        groupMessages.add(createNativeMessageForQa(910004, false, false, 100002L, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), now - 120));
        groupMessages.add(createNativePhotoMessageForQa(910005, true, true, 984305L, StringDecoder.decodeString("").intern(), now - 60));
        groupMessages.add(createNativeStickerMessageForQa(910006, false, false, 100002L, StringDecoder.decodeString("").intern(), now));
        groupHistorySignature = groupHistorySignature(groupMessages);
    }

    private ArrayList<Uri> selectedPhotoUris(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount() && uris.size() < 9; i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) {
                    uris.add(uri);
                }
            }
        }
        Uri singleUri = data.getData();
        if (singleUri != null && !uris.contains(singleUri) && uris.size() < 9) {
            uris.add(singleUri);
        }
        return uris;
    }

    private void sendContactCardMessage(Context context, ContactCardPayload payload) {
        if (!ensureGroupCardFeatureEnabled(context)) {
            return;
        }
        if (payload == null || payload.userId <= 0L) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        sendGroupPanelCardMessage(context, payload.toMessageContent(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
    }

}
