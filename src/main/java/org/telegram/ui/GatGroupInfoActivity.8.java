package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ImageUpdater;

public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate,
        ImageUpdater.ImageUpdaterDelegate,
        NotificationCenter.NotificationCenterDelegate {
    private static final long GROUP_LIFECYCLE_TIMEOUT_MS = 15000L;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private long chatId;
    private boolean groupProfileForQa;
    private FrameLayout root;
    private boolean groupProfileLoaded;
    private boolean groupProfileLoading;
    private boolean groupProfileNeedsRefresh;
    private int groupProfileReadGeneration;
    private boolean groupAvatarSaving;
    private int groupAvatarSaveGeneration;
    private boolean groupMemberVisible;
    private boolean groupLifecycleSubmitting;
    private boolean groupJoinSubmitting;
    private int groupLifecycleGeneration;
    private Runnable groupLifecycleTimeout;
    private boolean memberPsdLayout;
    private boolean showMembershipActionPanel;
    private float scaleFactor = 1f;
    private String groupDescription = "";
    private String groupMemberStatus = StringDecoder.decodeString("").intern();
    private String groupJoinRequestStatus = "";
    private String groupRejectReason = "";


    private float sf(float dp) {
        return dp * scaleFactor;
    }

    private boolean shouldShowAllMembersEntry() {
        return isManagerInfoRole() || groupMemberVisible;
    }

    private boolean shouldShowManageCard() {
        return isManagerInfoRole();
    }

    private boolean shouldShowMembershipActionPanel() {
        return showMembershipActionPanel || (groupProfileLoaded && !isActiveGroupMember());
    }

    private void showGroupDescription(Context context) {
        showDialog(new AlertDialog.Builder(context)
                .setTitle(StringDecoder.decodeString("").intern())
                .setMessage(TextUtils.isEmpty(groupDescription)
                        ? StringDecoder.decodeString("").intern()
                        : groupDescription)
                .setPositiveButton(StringDecoder.decodeString("").intern(), null)
                .create());
    }

    private void showGroupLifecycleConfirm(Context context, String action) {
        if (!requireActiveGroup(context)) return;
        boolean dismiss = StringDecoder.decodeString("").intern().equals(action);
        String ownerActionName = StringDecoder.decodeString("").intern();
        if (!dismiss && !requireGroupOwner(context, ownerActionName)) return;
        if (getParentActivity() == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(dismiss ? StringDecoder.decodeString("").intern() : ownerActionName);
        builder.setMessage(dismiss
                ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern());
        builder.setNegativeButton(StringDecoder.decodeString("").intern(), null);
        builder.setPositiveButton(dismiss ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), (dialog, which) -> submitGroupLifecycle(context, action));
        showDialog(builder.create());
    }

    private void showGroupQrDialog(Context context) {
        if (!requireActiveGroup(context)) return;
        if (getParentActivity() == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setMessage(StringDecoder.decodeString("").intern() + currentGroupId());
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
    }

    private void submitGroupJoinRequest(Context context) {
        if (groupJoinSubmitting) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (chatId <= 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        groupJoinSubmitting = true;
        rebuild(context);
        JSONObject data = new JSONObject();
        try {
            putGroupPayload(data);
            data.put(StringDecoder.decodeString("").intern(), showMembershipActionPanel ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
            data.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            data.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern() + chatId + StringDecoder.decodeString("").intern() + System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), data, (ok, message, translatedData) -> {
            groupJoinSubmitting = false;
            if (ok && translatedData != null) {
                String statusKey = StringDecoder.decodeString("").intern();
                String status = translatedData.optString(statusKey, "");
                JSONObject request = translatedData.optJSONObject(StringDecoder.decodeString("").intern());
                if (request != null) {
                    status = firstNonEmpty(status, request.optString(statusKey, ""));
                }
                if (TextUtils.equals(StringDecoder.decodeString("").intern(), status)) {
                    groupMemberStatus = StringDecoder.decodeString("").intern();
                    groupJoinRequestStatus = "";
                } else {
                    groupJoinRequestStatus = groupMemberStatus = StringDecoder.decodeString("").intern();
                }
                groupRejectReason = "";
                reloadGroupProfile(context);
            } else if (fragmentView != null) {
                rebuild(context);
            }
            Toast.makeText(context, ok ? StringDecoder.decodeString("").intern() : firstNonEmpty(GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()), StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
        });
    }

    private void submitGroupLifecycle(Context context, String action) {
        if (groupLifecycleSubmitting) return;
        if (!requireActiveGroup(context)) return;
        if (StringDecoder.decodeString("").intern().equals(action) && !requireGroupOwner(context, StringDecoder.decodeString("").intern())) return;
        long requestUserId = getUserConfig().getClientUserId();
        if (requestUserId <= 0 || currentAccount != UserConfig.selectedAccount) return;
        long requestChatId = chatId;
        if (requestChatId <= 0) return;
        String requestGroupId = currentGroupId();
        int requestGeneration = ++groupLifecycleGeneration;
        groupLifecycleSubmitting = true;
        JSONObject data = new JSONObject();
        try {
            putGroupPayload(data);
            data.put(StringDecoder.decodeString("").intern(), action);
        } catch (Exception ignored) {
        }
        groupLifecycleTimeout = () -> {
            // Ignore a timeout that belongs to an older request or another account.
            if (requestGeneration != groupLifecycleGeneration || isFinished
                    || requestUserId != getUserConfig().getClientUserId()
                    || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            groupLifecycleGeneration++;
            groupLifecycleSubmitting = false;
            groupProfileLoaded = false;
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            loadGroupProfile(context);
        };
        AndroidUtilities.runOnUIThread(groupLifecycleTimeout, GROUP_LIFECYCLE_TIMEOUT_MS);
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), data, (ok, message, responseData) -> {
            if (requestGeneration != groupLifecycleGeneration || isFinished
                    || requestUserId != getUserConfig().getClientUserId()
                    || currentAccount != UserConfig.selectedAccount
                    || !groupLifecycleSubmitting
                    || chatId != requestChatId
                    || !TextUtils.equals(currentGroupId(), requestGroupId)) {
                return;
            }
            groupLifecycleGeneration++;
            if (groupLifecycleTimeout != null) {
                AndroidUtilities.cancelRunOnUIThread(groupLifecycleTimeout);
                groupLifecycleTimeout = null;
            }
            groupLifecycleSubmitting = false;
            Toast.makeText(context, ok ? StringDecoder.decodeString("").intern() + message : message, Toast.LENGTH_SHORT).show();
            syncClearGroupHistoryAction(context);
            groupProfileLoaded = false;
            loadGroupProfile(context);
        });
    }

    private void syncClearGroupHistoryAction(Context context) {
        String actionId = StringDecoder.decodeString("").intern();
        JSONObject data = new JSONObject();
        try {
            putGroupPayload(data);
            data.put(StringDecoder.decodeString("").intern(), actionId + System.currentTimeMillis());
            data.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            data.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            data.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw("", data, (ok, message, responseData) -> {
            if (!ok) Toast.makeText(context, TextUtils.isEmpty(message) ? StringDecoder.decodeString("").intern() : GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
        });
    }

    private TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        return view;
    }

    private void toggleGroupAllMuted(Context context, boolean value) {
        if (!requireGroupManage(context, value ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern())) {
            return;
        }
        saveGroupManageAllMuted(context, value);
    }

    private void updateScaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0) width = 375f;
        scaleFactor = width / 375f;
    }

    @Override
    public boolean canFinishFragment() {
        return ImageUpdater.ImageUpdaterDelegate.super.canFinishFragment();
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        root = new FrameLayout(context);
        GatProtocolRepository.listenComplaintReport(currentAccount, root, () -> rebuild(context));
        root.setBackgroundColor(0xffededed);
        rebuild(context);
        if (!memberPsdLayout) loadGroupProfile(context);
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return false;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.gatGroupMemberMuteChanged && account == currentAccount && args.length >= 2 && args[0] instanceof Long && (long) args[0] == chatId && args[1] instanceof Long && (long) args[1] == getUserConfig().getClientUserId()) {
            if (groupProfileForQa || isFinished) return;
            groupProfileReadGeneration++;
            groupProfileLoading = false;
            groupProfileNeedsRefresh = true;
            if (account == UserConfig.selectedAccount && !isPaused() && fragmentView != null) {
                reloadGroupProfile(fragmentView.getContext());
            }
        }
    }

    @Override
    public void didUploadPhoto(TLRPC.InputFile avatar, TLRPC.InputFile bigAvatar, double videoStartTimestamp, String videoPath, TLRPC.PhotoSize smallSize, TLRPC.PhotoSize bigSize, boolean isVideo, TLRPC.VideoSize emojiMarkup) {
        AndroidUtilities.runOnUIThread(() -> {
            if (avatar == null && bigAvatar == null && emojiMarkup == null) {
                Activity activity = getParentActivity();
                if (activity != null) {
                    Toast.makeText(activity, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            groupAvatarSaving = true;
            int generation = ++groupAvatarSaveGeneration;
            MessagesController.getInstance(currentAccount).changeChatAvatar(chatId, null, avatar, bigAvatar, emojiMarkup, videoStartTimestamp, videoPath, bigSize != null ? bigSize.location : null, smallSize != null ? smallSize.location : null, this::saveGroupAvatarProfile);
            AndroidUtilities.runOnUIThread(() -> {
                if (groupAvatarSaving && groupAvatarSaveGeneration == generation) {
                    groupAvatarSaving = false;
                    Activity activity = getParentActivity();
                    if (activity != null) {
                        Toast.makeText(activity, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, 20000L);
        });
    }

    @Override
    public void didStartUpload(boolean fromAvatarConstructor, boolean isVideo) {
        ImageUpdater.ImageUpdaterDelegate.super.didStartUpload(fromAvatarConstructor, isVideo);
    }

    @Override
    public void didUploadFailed() {
        if (getParentActivity() != null) {
            Toast.makeText(getParentActivity(), StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

}
