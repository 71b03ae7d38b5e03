package org.telegram.ui;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private long chatId;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private String groupTitle = StringDecoder._se_v1("").intern();
    private boolean memberPopup;
    private boolean bizActionSubmitting;

    private Runnable groupVoiceRecordTimerRunnable;

    private void stopGroupVoiceRecordTimer() {
        if (groupVoiceRecordTimerRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(groupVoiceRecordTimerRunnable);
            groupVoiceRecordTimerRunnable = null;
        }
    }
    private int longPressMode;

    private String summarizeGroupReplyContent(String text) {
        String value = text == null ? "" : text.trim();
        if (TextUtils.isEmpty(value)) {
            value = StringDecoder._se_v1("").intern();
        }
        value = value.replace('\n', ' ');
        if (value.length() > 24) {
            return value.substring(0, 24) + StringDecoder._se_v1("").intern();
        }
        return value;
    }

    private void submitReportSelectedGroupMessage(final Context context) {
        if (bizActionSubmitting) {
            return;
        }
        GroupMessageItem item = currentSelectedGroupMessageItem();
        long senderId = groupMessageSenderUserId(item, item != null && item.outgoing);
        bizActionSubmitting = true;
        JSONObject body = new JSONObject();
        try {
            putGroupPayload(body);
            body.put(StringDecoder._se_v1("").intern(), currentGroupId());
            body.put(StringDecoder._se_v1("").intern(), senderId);
            body.put(StringDecoder._se_v1("").intern(), currentLongPressMessageId());
            body.put(StringDecoder._se_v1("").intern(), currentLongPressMessageType());
            body.put(StringDecoder._se_v1("").intern(), currentLongPressMessageContent());
            body.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            body.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), body, (ok, bizMessage, root) -> {
            bizActionSubmitting = false;
            String text = ok
                    ? StringDecoder._se_v1("").intern()
                    : (TextUtils.isEmpty(bizMessage) ? StringDecoder._se_v1("").intern() : bizMessage);
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            if (ok) {
                dismissLongPressOverlay(context);
            }
        });
    }

    private void submitDeleteOrRevokeGroupMessage(final Context context, final String action) {
        submitDeleteOrRevokeGroupMessage(context, action, false);
    }

    private void submitDeleteOrRevokeGroupMessage(final Context context, final String action, final boolean revoke) {
        int messageId = currentLongPressMessageIdInt();
        if (messageId <= 0 || currentDialogId() == 0L) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
            return;
        }
        ArrayList<Integer> messageIds = new ArrayList<>();
        messageIds.add(messageId);
        String deleteAction = StringDecoder._se_v1("").intern();
        boolean isDelete = deleteAction.equals(action);
        boolean revokeGroupMessage = !isDelete;
        if (!isDelete && !canRecallCurrentGroupMessage()) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        boolean syncAdminDelete = !isDelete && canRecallCurrentGroupMessage();
        deleteOrRevokeGroupMessages(context, messageIds, revokeGroupMessage, deleteAction.equals(action)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern(), () -> {
            if (syncAdminDelete) {
                syncModerateGroupMessage(context, action);
                syncGroupRecallVisibility(revoke);
                if (revoke) {
                    sendGroupRecallNotice();
                }
            }
        });
    }

    private void submitForwardMessage(final Context context) {
        openForwardTargetPicker(context);
    }

    private void submitPinGroupMessage(final Context context) {
        int messageId = currentLongPressMessageIdInt();
        TLRPC.Chat chat = chatId > 0 ? MessagesController.getInstance(UserConfig.selectedAccount).getChat(chatId) : null;
        if (messageId > 0 && chat != null) {
            MessagesController.getInstance(UserConfig.selectedAccount).pinMessage(chat, null, messageId, false, false, true);
            if (isAdminLongPressMode()) {
                syncPinGroupMessage(context);
            }
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
        } else {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
        }
    }

    private void submitGroupMessageVisibility(final Context context, final boolean isAll) {
        if (bizActionSubmitting) return;
        if (TextUtils.isEmpty(currentLongPressMessageId())) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
            return;
        }
        bizActionSubmitting = true;
        JSONObject body = new JSONObject();
        try {
            putMessageActionPayload(body);
            body.put(StringDecoder._se_v1("").intern(), isAll ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            body.put(StringDecoder._se_v1("").intern(), isAll);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), body, (ok, bizMessage, root) -> {
            bizActionSubmitting = false;
            String text;
            if (ok) {
                text = isAll ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            } else {
                text = TextUtils.isEmpty(bizMessage) ? StringDecoder._se_v1("").intern() : bizMessage;
            }
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            if (ok) {
                dismissLongPressOverlay(context);
            }
        });
    }

    private void submitGroupMemberAction(final Context context, final String actionId) {
        if (StringDecoder._se_v1("").intern().equals(actionId)) {
            submitSetGroupMemberRole(context);
        } else if (StringDecoder._se_v1("").intern().equals(actionId)) {
            submitRemoveGroupMember(context);
        }
    }

    private void submitSetGroupMemberRole(final Context context) {
        long userId = 100002L;
        String role = StringDecoder._se_v1("").intern();
        if (bizActionSubmitting) return;
        bizActionSubmitting = true;
        JSONObject body = new JSONObject();
        try {
            putGroupPayload(body);
            body.put(StringDecoder._se_v1("").intern(), userId);
            body.put(StringDecoder._se_v1("").intern(), role);
            body.put(role, true);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw("", body, (ok, bizMessage, root) -> {
            bizActionSubmitting = false;
            String text = ok
                    ? StringDecoder._se_v1("").intern()
                    : (TextUtils.isEmpty(bizMessage) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(bizMessage, StringDecoder._se_v1("").intern()));
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            if (ok) {
                memberPopup = false;
                rebuild(context);
            }
        });
    }

    private void submitRemoveGroupMember(final Context context) {
        long userId = 100002L;
        if (bizActionSubmitting) return;
        bizActionSubmitting = true;
        JSONObject body = new JSONObject();
        try {
            putGroupPayload(body);
            body.put(StringDecoder._se_v1("").intern(), userId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw("", body, (ok, bizMessage, root) -> {
            bizActionSubmitting = false;
            String text = ok
                    ? StringDecoder._se_v1("").intern()
                    : (TextUtils.isEmpty(bizMessage) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(bizMessage, StringDecoder._se_v1("").intern()));
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            if (ok) {
                memberPopup = false;
                rebuild(context);
            }
        });
    }

    private void submitGroupReport(final Context context) {
        if (BuildVars.DEBUG_VERSION) {
            String prefix = StringDecoder._se_v1("").intern();
            String payload = prefix + UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
            Log.e(StringDecoder._se_v1("").intern(), payload);
        }
        if (bizActionSubmitting) return;
        bizActionSubmitting = true;
        JSONObject body = new JSONObject();
        try {
            putGroupPayload(body);
            body.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            body.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw("", body, (ok, bizMessage, root) -> {
            bizActionSubmitting = false;
            String text = ok
                    ? StringDecoder._se_v1("").intern()
                    : (TextUtils.isEmpty(bizMessage) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(bizMessage, StringDecoder._se_v1("").intern()));
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            if (ok) {
                memberPopup = false;
                rebuild(context);
            }
        });
    }

    private void submitReport(final Context context) {
        if (bizActionSubmitting) return;
        bizActionSubmitting = true;
        JSONObject body = new JSONObject();
        try {
            putGroupPayload(body);
            body.put(StringDecoder._se_v1("").intern(), currentGroupId());
            body.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            body.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            body.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), body, (ok, bizMessage, root) -> {
            bizActionSubmitting = false;
            String text = ok
                    ? StringDecoder._se_v1("").intern()
                    : (TextUtils.isEmpty(bizMessage) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(bizMessage, StringDecoder._se_v1("").intern()));
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            if (ok) {
                memberPopup = false;
                rebuild(context);
            }
        });
    }

    private void submitCollectMessage(final Context context) {
        if (bizActionSubmitting) return;
        String itemType = currentLongPressMessageType();
        if (!StringDecoder._se_v1("").intern().equals(itemType) && !StringDecoder._se_v1("").intern().equals(itemType)
                && !StringDecoder._se_v1("").intern().equals(itemType) && !StringDecoder._se_v1("").intern().equals(itemType)
                && !StringDecoder._se_v1("").intern().equals(itemType)) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        bizActionSubmitting = true;
        JSONObject body = new JSONObject();
        try {
            putGroupPayload(body);
            body.put(StringDecoder._se_v1("").intern(), currentGroupId());
            body.put(StringDecoder._se_v1("").intern(), currentGroupId());
            body.put(StringDecoder._se_v1("").intern(), groupTitle);
            body.put(StringDecoder._se_v1("").intern(), groupTitle);
            body.put(StringDecoder._se_v1("").intern(), currentLongPressMessageId());
            body.put(StringDecoder._se_v1("").intern(), itemType);
            body.put(StringDecoder._se_v1("").intern(), currentLongPressMessageContent());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(
                StringDecoder._se_v1("").intern(),
                body,
                (ok, bizMessage, root) -> {
                    bizActionSubmitting = false;
                    String text;
                    if (ok) {
                        text = StringDecoder._se_v1("").intern();
                    } else {
                        text = TextUtils.isEmpty(bizMessage) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(bizMessage, StringDecoder._se_v1("").intern());
                    }
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    if (ok) {
                        longPressMode = 0;
                        rebuild(context);
                    }
                }
        );
    }
}
