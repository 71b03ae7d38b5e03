package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ImageUpdater;

public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private boolean allMuted;
    private long chatId;
    private boolean chatPinned;
    private boolean messageMuted;
    private boolean introDialogVisible;
    private boolean groupCanManage;
    private boolean groupProfileLoaded;
    private boolean groupProfileLoading;
    private boolean groupProfileNeedsRefresh;
    private boolean groupProfileSaving;
    private boolean groupSettingsSaving;
    private boolean nicknameSaving;
    private boolean nickDialogVisible;
    private boolean groupAvatarSaving;
    private ScrollView groupInfoScrollView;
    private float scaleFactor = 1.0f;
    private boolean groupIsOwner;
    private boolean groupProfileLoadFailed;
    private String groupProfileErrorText = "";
    private boolean groupNicknameCanModify = true;
    private int groupAvatarSaveGeneration;
    private int groupSettingsGeneration;
    private boolean groupHideMemberCount = true;

    private boolean requireActiveGroup(Context context) {
        if (chatId <= 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (groupProfileLoading) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (groupProfileLoadFailed) {
            Toast.makeText(context, firstNonEmpty(GatUserMessage.forDisplay(groupProfileErrorText, StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (isGroupAccessBlocked()) {
            Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean requireGroupManage(Context context, String tip) {
        if (!requireActiveGroup(context)) {
            return false;
        }
        if (!groupProfileLoaded) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!groupCanManage) {
            Toast.makeText(context, TextUtils.isEmpty(tip) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern() + tip, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean requireGroupOwner(Context context, String tip) {
        if (!requireGroupManage(context, tip)) {
            return false;
        }
        if (!groupIsOwner) {
            Toast.makeText(context, TextUtils.isEmpty(tip) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern() + tip, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // The payload value wins over the group value; a later inverted flag in the payload overrides both.
    private boolean resolveHideMemberCountSetting(JSONObject group, JSONObject payload) {
        boolean hideMemberCount = groupHideMemberCount;
        String key = StringDecoder._se_v1("").intern();
        boolean resolved = jsonBoolean(payload, key, jsonBoolean(group, key, hideMemberCount));
        boolean result = jsonBoolean(payload, StringDecoder._se_v1("").intern(), resolved);
        if (payload != null) {
            String invertedKey = StringDecoder._se_v1("").intern();
            if (payload.has(invertedKey)) {
                result = !jsonBoolean(payload, invertedKey, !result);
            }
        }
        return result;
    }

    private void restoreScrollY(int scrollY) {
        if (scrollY > 0 && groupInfoScrollView != null) {
            final ScrollView listView = groupInfoScrollView;
            listView.post(() -> listView.scrollTo(0, scrollY));
        }
    }

    private GradientDrawable roundRect(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    // Scales a size by the current scale factor; negative values (layout constants) pass through unchanged.
    private int s(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    private int safeBottomDp() {
        if (AndroidUtilities.navigationBarHeight <= 0 || AndroidUtilities.density <= 0.0f) {
            return 0;
        }
        return Math.round(AndroidUtilities.navigationBarHeight / AndroidUtilities.density);
    }

    private void saveGroupAvatarProfile() {
        String groupId = StringDecoder._se_v1("").intern();
        long accountUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (accountUserId <= 0 || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        int saveGeneration = groupSettingsGeneration;
        final Context context = getParentActivity();
        JSONObject payload = new JSONObject();
        long photoId = currentChatPhotoId();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            if (photoId > 0) {
                payload.put(StringDecoder._se_v1("").intern(), photoId);
                payload.put(StringDecoder._se_v1("").intern(), groupId + photoId);
            }
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), payload, (success, errorText, result) -> {
            if (accountUserId != UserConfig.getInstance(currentAccount).getClientUserId() || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            groupAvatarSaving = false;
            groupAvatarSaveGeneration++;
            if (saveGeneration != groupSettingsGeneration) {
                return;
            }
            if (success && result != null) {
                applyGroupProfile(result);
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_AVATAR);
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
                if (fragmentView != null) {
                    rebuild(fragmentView.getContext());
                }
            }
            Context currentContext = context != null ? context : getParentActivity();
            if (currentContext != null) {
                Toast.makeText(currentContext, success ? StringDecoder._se_v1("").intern() : firstNonEmpty(GatUserMessage.forDisplay(errorText, StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveGroupManageAllMuted(Context context, boolean value) {
        if (groupSettingsSaving) {
            return;
        }
        boolean previousValue = allMuted;
        allMuted = value;
        rebuild(context);
        groupSettingsSaving = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder._se_v1("").intern(), value);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), payload, (success, errorText, result) -> {
            groupSettingsSaving = false;
            if (success && result != null) {
                JSONObject groupResult = result.optJSONObject(StringDecoder._se_v1("").intern());
                allMuted = groupResult != null ? groupResult.optBoolean(StringDecoder._se_v1("").intern(), value) : value;
                reloadGroupProfile(context);
            } else if (success) {
                allMuted = value;
                reloadGroupProfile(context);
            } else {
                allMuted = previousValue;
                rebuild(context);
            }
            if (groupProfileNeedsRefresh && !isPaused() && !isFinished && currentAccount == UserConfig.selectedAccount) {
                reloadGroupProfile(context);
            }
            Toast.makeText(context, success ? value ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern() : firstNonEmpty(GatUserMessage.forDisplay(errorText, StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
        });
    }

    private void saveGroupNickname(Context context, String value) {
        if (nicknameSaving) {
            return;
        }
        if (!groupNicknameCanModify) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!requireActiveGroup(context)) {
            return;
        }
        nicknameSaving = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder._se_v1("").intern(), value);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), payload, (success, errorText, result) -> {
            nicknameSaving = false;
            if (success && result != null) {
                applyGroupProfile(result);
                nickDialogVisible = false;
                rebuild(context);
            }
            Toast.makeText(context, success ? StringDecoder._se_v1("").intern() : (TextUtils.isEmpty(errorText) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(errorText, StringDecoder._se_v1("").intern())), Toast.LENGTH_SHORT).show();
        });
    }

    private void saveGroupProfile(Context context, String title, String description, String avatarPublicUrl) {
        if (groupProfileSaving) {
            return;
        }
        if (!requireGroupManage(context, StringDecoder._se_v1("").intern())) {
            return;
        }
        long accountUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (accountUserId <= 0 || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        int saveGeneration = groupSettingsGeneration;
        groupProfileSaving = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder._se_v1("").intern(), title);
            if (description != null) {
                payload.put("", description);
            }
            if (avatarPublicUrl != null) {
                payload.put("", avatarPublicUrl);
            }
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw("", payload, (success, errorText, result) -> {
            if (accountUserId != UserConfig.getInstance(currentAccount).getClientUserId() || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            groupProfileSaving = false;
            if (saveGeneration != groupSettingsGeneration) {
                return;
            }
            if (success && result != null) {
                applyGroupProfile(result);
                introDialogVisible = false;
                nickDialogVisible = false;
                rebuild(context);
            }
            Toast.makeText(context, success ? StringDecoder._se_v1("").intern() : (TextUtils.isEmpty(errorText) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(errorText, StringDecoder._se_v1("").intern())), Toast.LENGTH_SHORT).show();
        });
    }

    private void saveGroupSettings(Context context, String type, boolean value) {
        if (groupSettingsSaving) {
            return;
        }
        if (!requireActiveGroup(context)) {
            return;
        }
        long accountUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (accountUserId <= 0 || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        int saveGeneration = ++groupSettingsGeneration;
        groupProfileLoading = false;
        boolean previousPinned = chatPinned;
        boolean previousMuted = messageMuted;
        if (StringDecoder._se_v1("").intern().equals(type)) {
            chatPinned = value;
            GatChatListActivity.rememberGroupChatPinned(currentAccount, chatId, chatPinned);
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        } else if (StringDecoder._se_v1("").intern().equals(type)) {
            messageMuted = value;
            GatChatListActivity.rememberGroupChatMuted(currentAccount, chatId, messageMuted);
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        }
        rebuild(context);
        groupSettingsSaving = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder._se_v1("").intern(), type);
            payload.put(type, value);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw("", payload, (success, errorText, result) -> {
            if (saveGeneration != groupSettingsGeneration || accountUserId != UserConfig.getInstance(currentAccount).getClientUserId() || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            groupSettingsSaving = false;
            groupSettingsGeneration++;
            String mutedKey = StringDecoder._se_v1("").intern();
            String pinnedKey = StringDecoder._se_v1("").intern();
            if (success && result != null) {
                applyGroupProfile(result);
                JSONObject groupResult = result.optJSONObject(StringDecoder._se_v1("").intern());
                if (groupResult != null && groupResult.opt(pinnedKey) instanceof Boolean) {
                    GatChatListActivity.rememberGroupChatPinned(currentAccount, chatId, chatPinned);
                }
                if (groupResult != null && groupResult.opt(mutedKey) instanceof Boolean) {
                    GatChatListActivity.rememberGroupChatMuted(currentAccount, chatId, messageMuted);
                }
            } else if (!success) {
                if (pinnedKey.equals(type)) {
                    chatPinned = previousPinned;
                    GatChatListActivity.rememberGroupChatPinned(currentAccount, chatId, chatPinned);
                } else if (mutedKey.equals(type)) {
                    messageMuted = previousMuted;
                    GatChatListActivity.rememberGroupChatMuted(currentAccount, chatId, messageMuted);
                }
            }
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            rebuild(context);
            if (groupProfileNeedsRefresh && !isPaused() && !isFinished && currentAccount == UserConfig.selectedAccount) {
                reloadGroupProfile(context);
            }
            Toast.makeText(context, success ? StringDecoder._se_v1("").intern() : (TextUtils.isEmpty(errorText) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(errorText, StringDecoder._se_v1("").intern())), Toast.LENGTH_SHORT).show();
        });
    }
}
