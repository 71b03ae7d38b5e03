package org.telegram.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private boolean morePanel;
    private boolean memberPopup;
    private int longPressMode;
    private int inputPanelMode = 0;
    private boolean shareCardPickerLoading;
    private String pendingCameraPhotoPath;
    private boolean groupChatEmojiSubmitting;
    private boolean groupHistoryLoaded;

    private void openInputPanel(int mode) {
        inputPanelMode = mode;
        morePanel = mode == 1;
        memberPopup = false;
        longPressMode = 0;
    }

    private void openCameraEntry(Context context) {
        Activity activity = getParentActivity();
        String errorText = StringDecoder._se_v1("").intern();
        if (activity == null) {
            Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
            return;
        }
        String cameraPermission = StringDecoder._se_v1("").intern();
        if (activity.checkSelfPermission(cameraPermission) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{cameraPermission}, 6507);
            return;
        }
        try {
            File photoFile = AndroidUtilities.generatePicturePath();
            if (photoFile == null) {
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(StringDecoder._se_v1("").intern());
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity, ApplicationLoader.getApplicationId() + StringDecoder._se_v1("").intern(), photoFile);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(photoFile);
            }
            intent.putExtra(StringDecoder._se_v1("").intern(), uri);
            intent.setClipData(ClipData.newUri(activity.getContentResolver(), StringDecoder._se_v1("").intern(), uri));
            pendingCameraPhotoPath = photoFile.getAbsolutePath();
            startActivityForResult(intent, 6503);
        } catch (Exception e) {
            pendingCameraPhotoPath = null;
            Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
        }
    }

    private void openImagePicker(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= 33) {
            intent = new Intent(StringDecoder._se_v1("").intern());
            int maxCount = Math.min(9, MediaStore.getPickImagesMaxLimit());
            intent.putExtra(StringDecoder._se_v1("").intern(), maxCount);
        } else {
            intent = new Intent(StringDecoder._se_v1("").intern());
            intent.putExtra(StringDecoder._se_v1("").intern(), true);
            intent.addCategory(StringDecoder._se_v1("").intern());
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        intent.setType(StringDecoder._se_v1("").intern());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, 6501);
        } catch (Exception e) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private void openFileEntry(Context context) {
        Intent intent = new Intent(StringDecoder._se_v1("").intern());
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType(StringDecoder._se_v1("").intern());
        intent.addCategory(StringDecoder._se_v1("").intern());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(Intent.createChooser(intent, StringDecoder._se_v1("").intern()), 6505);
        } catch (Exception e) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private void openContactCardEntry(Context context) {
        if (!ensureGroupCardFeatureEnabled(context)) {
            return;
        }
        String hintText = StringDecoder._se_v1("").intern();
        if (shareCardPickerLoading) {
            Toast.makeText(context, hintText, Toast.LENGTH_SHORT).show();
            return;
        }
        shareCardPickerLoading = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), "");
            params.put(StringDecoder._se_v1("").intern(), 100);
        } catch (Exception ignored) {
        }
        Toast.makeText(context, hintText, Toast.LENGTH_SHORT).show();
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (ok, message, data) -> {
            shareCardPickerLoading = false;
            ArrayList<ContactCardPayload> contacts = new ArrayList<>();
            if (ok && data != null) {
                JSONArray array = data.optJSONArray(StringDecoder._se_v1("").intern());
                if (array == null) {
                    array = data.optJSONArray(StringDecoder._se_v1("").intern());
                }
                addContactCardsFromJson(contacts, array);
            }
            if (contacts.isEmpty()) {
                addContactCardsFromTelegramContacts(contacts);
            }
            if (contacts.isEmpty()) {
                Toast.makeText(context, TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            showContactCardPicker(context, contacts);
        });
    }

    private void openFileMessage(Context context, GroupMessageItem item) {
        if (item == null || item.sourceMessage == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            MessageObject messageObject = new MessageObject(UserConfig.selectedAccount, item.sourceMessage, false, true);
            AndroidUtilities.openDocument(messageObject, getParentActivity(), this);
        } catch (Exception e) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private void openContactCardMessage(Context context, GroupMessageItem item) {
        ContactCardPayload payload = item == null ? null : item.contactCardPayload();
        if (payload == null || payload.userId <= 0L) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        presentFragment(new GatPersonalInfoActivity(1, payload.userId).setInitialProfile(payload.displayUid, payload.displayName(), payload.displayName()));
    }

    private void openGroupCardEntry(Context context) {
        if (!ensureGroupCardFeatureEnabled(context)) {
            return;
        }
        String hintText = StringDecoder._se_v1("").intern();
        if (shareCardPickerLoading) {
            Toast.makeText(context, hintText, Toast.LENGTH_SHORT).show();
            return;
        }
        shareCardPickerLoading = true;
        Toast.makeText(context, hintText, Toast.LENGTH_SHORT).show();
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), null, (ok, message, data) -> {
            shareCardPickerLoading = false;
            ArrayList<GroupCardPayload> groups = new ArrayList<>();
            if (ok && data != null) {
                JSONArray array = data.optJSONArray(StringDecoder._se_v1("").intern());
                if (array == null) {
                    array = data.optJSONArray(StringDecoder._se_v1("").intern());
                }
                addGroupCardsFromJson(groups, array);
            }
            if (groups.isEmpty()) {
                addGroupCardsFromTelegramDialogs(groups);
            }
            if (groups.isEmpty()) {
                Toast.makeText(context, TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            showGroupCardPicker(context, groups);
        });
    }

    private void openGroupCardMessage(Context context, GroupMessageItem item) {
        GroupCardPayload payload = item == null ? null : item.groupCardPayload();
        long chatId = resolveGroupCardChatId(payload);
        if (payload == null || chatId <= 0L) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(chatId);
        String title = firstNonEmpty(chat == null ? "" : chat.title, payload.displayTitle());
        int members = payload.memberCount > 0 ? payload.memberCount : (chat != null && chat.participants_count > 0 ? chat.participants_count : 0);
        showGroupCardOverlay(context, payload, chatId, title, members);
    }

    private void openGroupMessageSenderProfile(Context context, GroupMessageItem item) {
        long senderUserId = groupMessageSenderUserId(item, false);
        if (senderUserId <= 0L) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        TLRPC.User user = MessagesController.getInstance(UserConfig.selectedAccount).getUser(Long.valueOf(senderUserId));
        String fallbackName = StringDecoder._se_v1("").intern();
        String senderName = item != null ? item.senderName : "";
        String name;
        if (user == null) {
            name = firstNonEmpty(senderName, fallbackName);
        } else {
            name = firstNonEmpty(UserObject.getUserName(user), senderName, fallbackName);
        }
        presentFragment(new GatPersonalInfoActivity(1, senderUserId).setInitialProfile(String.valueOf(senderUserId), name, name));
    }

    private void openForwardTargetPicker(Context context) {
        MessageObject forwardingMessage = currentSelectedGroupMessageObject();
        if (!canForwardSelectedGroupMessage(context, forwardingMessage)) {
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean(StringDecoder._se_v1("").intern(), true);
        args.putInt(StringDecoder._se_v1("").intern(), 3);
        args.putInt(StringDecoder._se_v1("").intern(), 1);
        args.putBoolean(StringDecoder._se_v1("").intern(), false);
        args.putBoolean(StringDecoder._se_v1("").intern(), true);
        args.putBoolean(StringDecoder._se_v1("").intern(), true);
        args.putBoolean(StringDecoder._se_v1("").intern(), true);
        DialogsActivity fragment = new DialogsActivity(args);
        fragment.setDelegate((fragment1, dids, message, param, topicsFragment) -> {
            if (dids == null || dids.isEmpty()) {
                return false;
            }
            int currentAccount = fragment1 == null ? this.currentAccount : fragment1.getCurrentAccount();
            long targetDialogId = dids.get(0).dialogId;
            ArrayList<MessageObject> messages = new ArrayList<>();
            messages.add(forwardingMessage);
            SendMessagesHelper.getInstance(currentAccount).sendMessage(messages, targetDialogId, false, false, true, 0);
            return true;
        });
        presentFragment(fragment);
    }

    private void openGroupCustomEmojiPicker(Context context) {
        if (groupChatEmojiSubmitting) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(StringDecoder._se_v1("").intern());
        intent.setType(StringDecoder._se_v1("").intern());
        intent.addCategory(StringDecoder._se_v1("").intern());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent, 6506);
        } catch (Exception e) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private void openRedPacketEntry(Context context) {
        presentFragment(newGroupRedPacketActivity(7)
                .setFinancialCardPermission(() -> ensureGroupSendAllowedForPanel(context))
                .setRedPacketCompletionDelegate((first, second, third, fourth, fifth, sixth, seventh, eighth) -> {
                    // Reload the history shortly after a red packet was sent
                    groupHistoryLoaded = false;
                    scheduleGroupHistoryRefresh(900L);
                }));
    }
}
