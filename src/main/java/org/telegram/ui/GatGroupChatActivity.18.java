package org.telegram.ui;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatChannelDiagLogger;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.support.LongSparseIntArray;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private static final int GROUP_READ_MARK_MIN_INTERVAL_MS = 1500;

    private final ArrayList<GroupMessageItem> groupMessages = new ArrayList<>();
    private final ArrayList<GroupMessageItem> locallyConfirmedGroupMessages = new ArrayList<>();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private boolean adminGroupPsdMode;
    private long chatId;
    private boolean groupHistoryLoaded;
    private boolean groupHistoryLoading;
    private String groupHistorySignature = "";
    private boolean groupReadMarkInFlight;
    private long lastGroupReadMarkAt;
    private boolean memberGroupPsdMode;
    private boolean memberPopup;
    private boolean memberProfileLoading;
    private String popupMemberNickname;

    private void loadPopupMemberProfile(Context context) {
        if (memberProfileLoading || memberGroupPsdMode || adminGroupPsdMode) {
            return;
        }
        memberProfileLoading = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), 984305L);
        } catch (Exception ignored) {
            // the request is sent with whatever params could be filled
        }
        protocolRepository.invokeBizRaw("get_member_profile", params, (success, message, response) -> {
            memberProfileLoading = false;
            if (!success || response == null) {
                return;
            }
            String nickname = response.optString(StringDecoder._se_v1("").intern(), "");
            if (TextUtils.isEmpty(nickname)) {
                nickname = response.optString(StringDecoder._se_v1("").intern(), "");
            }
            if (TextUtils.isEmpty(nickname)) {
                return;
            }
            popupMemberNickname = nickname;
            if (memberPopup && fragmentView != null) {
                rebuild(context);
            }
        });
    }

    private File localImageFile(TLRPC.Message message) {
        if (message == null) {
            return null;
        }
        if (!TextUtils.isEmpty(message.attachPath)) {
            File attachFile = new File(message.attachPath);
            if (attachFile.exists() && attachFile.length() > 0) {
                return attachFile;
            }
        }
        File cachedFile = FileLoader.getInstance(currentAccount).getPathToMessage(message);
        return cachedFile != null && cachedFile.exists() && cachedFile.length() > 0 ? cachedFile : null;
    }

    private void logGroupChatDetail(String phase, String extra) {
        String line = StringDecoder._se_v1("").intern() + phase
                + " account=" + UserConfig.selectedAccount
                + " dialogId=" + currentGroupDialogId()
                + " chatId=" + chatId
                + " loaded=" + groupHistoryLoaded
                + " loading=" + groupHistoryLoading
                + " messages=" + groupMessages.size()
                + (TextUtils.isEmpty(extra) ? "" : StringDecoder._se_v1("").intern() + extra);
        FileLog.d(StringDecoder._se_v1("").intern() + line);
        GatChannelDiagLogger.log("chatDetail", StringDecoder._se_v1("").intern() + line);
    }

    private int maxGroupMessageId(List<GroupMessageItem> items) {
        int result = 0;
        if (items == null) {
            return 0;
        }
        for (GroupMessageItem item : items) {
            if (item == null || TextUtils.isEmpty(item.messageId)) {
                continue;
            }
            try {
                result = Math.max(result, Integer.parseInt(item.messageId));
            } catch (Exception ignored) {
                // non-numeric ids are skipped
            }
        }
        return result;
    }

    private int maxKnownGroupMessageId() {
        int result = maxGroupMessageId(groupMessages);
        result = Math.max(result, maxGroupMessageId(locallyConfirmedGroupMessages));
        MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
        ArrayList<MessageObject> nativeMessages = controller.dialogMessage.get(currentGroupDialogId());
        if (nativeMessages != null) {
            for (MessageObject message : nativeMessages) {
                if (message == null) {
                    continue;
                }
                result = Math.max(result, message.getId());
            }
        }
        return Math.max(0, result);
    }

    // Modes 1-4 are for users who can manage group messages, 5-8 for the others.
    private int longPressModeForMessage(GroupMessageItem item) {
        boolean outgoing = item != null && item.outgoing;
        boolean image = item != null && item.isImage();
        if (currentUserCanManageGroupMessages()) {
            return outgoing ? (image ? 4 : 3) : (image ? 2 : 1);
        }
        return outgoing ? (image ? 6 : 5) : (image ? 8 : 7);
    }

    private void markCurrentGroupRead(boolean force) {
        if (!shouldUseRealGroupData()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (groupReadMarkInFlight || (!force && now - lastGroupReadMarkAt < GROUP_READ_MARK_MIN_INTERVAL_MS)) {
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentGroup();
        if (peer == null) {
            return;
        }
        groupReadMarkInFlight = true;
        lastGroupReadMarkAt = now;
        TLRPC.TL_messages_readHistory request = new TLRPC.TL_messages_readHistory();
        request.peer = peer;
        request.max_id = 0;
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            groupReadMarkInFlight = false;
            if (error != null || !(response instanceof TLRPC.TL_messages_affectedMessages)) {
                return;
            }
            TLRPC.TL_messages_affectedMessages affectedMessages = (TLRPC.TL_messages_affectedMessages) response;
            MessagesController.getInstance(UserConfig.selectedAccount).processNewDifferenceParams(-1, affectedMessages.pts, -1, affectedMessages.pts_count);
        }), 2);
    }

    private void markGroupRedPacketTerminalFailure(RedPacketRuntimeState state, String message) {
        if (state == null || TextUtils.isEmpty(message)) {
            return;
        }
        state.message = message;
        if (message.contains(StringDecoder._se_v1("").intern())) {
            state.opened = true;
            return;
        }
        if (message.contains(StringDecoder._se_v1("").intern())
                || message.contains(StringDecoder._se_v1("").intern())) {
            state.finished = true;
            state.openedCount = Math.max(state.openedCount, Math.max(1, state.count));
            return;
        }
        if (message.contains(StringDecoder._se_v1("").intern())
                || message.contains(StringDecoder._se_v1("").intern())) {
            state.status = StringDecoder._se_v1("").intern();
            state.finished = true;
        }
    }

    private boolean markOutgoingGroupMessagesRead(List<GroupMessageItem> items, int upMax) {
        if (items == null || upMax <= 0) {
            return false;
        }
        boolean changed = false;
        for (GroupMessageItem item : items) {
            if (item == null || !item.outgoing || item.sourceMessage == null || item.sourceMessage.id <= 0 || item.sourceMessage.id > upMax || !item.sourceMessage.unread) {
                continue;
            }
            item.sourceMessage.unread = false;
            if (item.nativeMessageObject != null) {
                item.nativeMessageObject.setIsRead();
            }
            changed = true;
        }
        if (changed && items == groupMessages) {
            groupHistorySignature = groupHistorySignature(groupMessages);
        }
        return changed;
    }

    private boolean markOutgoingGroupMessagesRead(LongSparseIntArray inbox) {
        long dialogId = currentGroupDialogId();
        if (inbox == null || dialogId == 0) {
            return false;
        }
        return markOutgoingGroupMessagesRead(groupMessages, inbox.get(dialogId, 0));
    }

    private File materializeGroupChatEmoji(ChatEmojiItem item) {
        File target = new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), StringDecoder._se_v1("").intern() + Utilities.MD5(item.cacheKey()) + StringDecoder._se_v1("").intern() + groupChatEmojiExtension(item.mimeType));
        if (target.exists() && target.length() > 0) {
            return target;
        }
        File temp = new File(target.getAbsolutePath() + StringDecoder._se_v1("").intern());
        try {
            if (!TextUtils.isEmpty(item.imageData)) {
                byte[] data = Base64.decode(item.imageData, Base64.DEFAULT);
                if (data.length == 0 || data.length > 1536 * 1024) {
                    return null;
                }
                try (FileOutputStream outputStream = new FileOutputStream(temp)) {
                    outputStream.write(data);
                }
            } else if (!TextUtils.isEmpty(item.imageUrl) && (item.imageUrl.startsWith(StringDecoder._se_v1("").intern()) || item.imageUrl.startsWith(StringDecoder._se_v1("").intern()))) {
                HttpURLConnection connection = (HttpURLConnection) new URL(item.imageUrl).openConnection();
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(20000);
                connection.setInstanceFollowRedirects(true);
                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[16384];
                    int readCount;
                    int totalCount = 0;
                    while ((readCount = inputStream.read(buffer)) >= 0) {
                        totalCount += readCount;
                        if (totalCount > 8 * 1024 * 1024) {
                            return null;
                        }
                        outputStream.write(buffer, 0, readCount);
                    }
                } finally {
                    connection.disconnect();
                }
            } else {
                return null;
            }
            if (!temp.exists() || temp.length() <= 0) {
                return null;
            }
            // copy byte by byte when the temp file cannot simply be renamed
            if (!temp.renameTo(target)) {
                try (FileInputStream inputStream = new FileInputStream(temp);
                     FileOutputStream outputStream = new FileOutputStream(target)) {
                    byte[] buffer = new byte[16384];
                    int readCount;
                    while ((readCount = inputStream.read(buffer)) >= 0) {
                        outputStream.write(buffer, 0, readCount);
                    }
                }
                temp.delete();
            }
            return target;
        } catch (Exception e) {
            FileLog.e(e);
        }
        temp.delete();
        return null;
    }

    private File materializeNativeGroupSticker(File source) {
        if (source == null || !source.exists() || source.length() <= 0) {
            return null;
        }
        File cacheDirectory = FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE);
        if (cacheDirectory == null) {
            return null;
        }
        String separator = StringDecoder._se_v1("").intern();
        String key = source.getAbsolutePath() + separator + source.length() + separator + source.lastModified();
        File target = new File(cacheDirectory, StringDecoder._se_v1("").intern() + Utilities.MD5(key) + StringDecoder._se_v1("").intern());
        if (target.exists() && target.length() > 0) {
            return target;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = 1;
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        while (longSide / decodeOptions.inSampleSize > 1024) {
            decodeOptions.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(source.getAbsolutePath(), decodeOptions);
        if (decoded == null) {
            return null;
        }
        Bitmap scaled = decoded;
        float ratio = 512.0f / Math.max(decoded.getWidth(), decoded.getHeight());
        ratio = Math.min(1.0f, ratio);
        int width = Math.max(1, Math.round(decoded.getWidth() * ratio));
        int height = Math.max(1, Math.round(decoded.getHeight() * ratio));
        if (width != decoded.getWidth() || height != decoded.getHeight()) {
            scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        }
        try {
            try (FileOutputStream outputStream = new FileOutputStream(target)) {
                boolean ok = scaled.compress(Bitmap.CompressFormat.WEBP, 92, outputStream);
                if (!ok) {
                    target.delete();
                    return null;
                }
            }
            return target.length() > 0 ? target : null;
        } catch (Exception e) {
            FileLog.e(e);
            target.delete();
        } finally {
            if (scaled != decoded) {
                scaled.recycle();
            }
            decoded.recycle();
        }
        return null;
    }

    private String materializeNativeStickerForQa() {
        File cacheDirectory = FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE);
        if (cacheDirectory == null) {
            return "";
        }
        File target = new File(cacheDirectory, StringDecoder._se_v1("").intern());
        if (target.exists() && target.length() > 0) {
            return target.getAbsolutePath();
        }
        try (InputStream inputStream = ApplicationLoader.applicationContext.getResources().openRawResource(R.drawable.cocoon_logo);
             FileOutputStream outputStream = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int readCount;
            while ((readCount = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, readCount);
            }
            return target.length() > 0 ? target.getAbsolutePath() : "";
        } catch (Exception e) {
            FileLog.e(e);
            return "";
        }
    }
}
