package org.telegram.ui;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private FrameLayout root;
    private long chatId;
    private int inputPanelMode = 0;
    private boolean morePanel;
    private boolean memberPopup;
    private boolean memberGroupPsdMode;
    private boolean adminGroupPsdMode;
    private boolean adminGroupSimplePopup;
    private int adminGroupRedPacketVariant;
    private int longPressMode;
    private boolean qaNativeMessageLayoutPreview;
    private long appliedAppearanceRevision = -1L;
    private FrameLayout imagePreviewOverlay;
    private FrameLayout groupCardOverlay;
    private FrameLayout redPacketOverlay;
    private FrameLayout shareCardPickerOverlay;
    private FrameLayout groupNoticeDetailOverlay;
    private String pendingCameraPhotoPath;
    private ImageView gatLockButton;
    private String groupId = StringDecoder._se_v1("").intern();
    private String groupTitle = StringDecoder._se_v1("").intern();
    private String groupNoticeText = "";
    private boolean groupProfileLoaded;
    private boolean groupMemberVisible;
    private boolean groupHideMemberCount;
    private boolean nativeGroupUiActive;
    private boolean forwardSubmitting;

    private boolean groupMultiSelectMode;
    private boolean groupMultiSelectAdminAction;
    private final ArrayList<Integer> groupMultiSelectedMessageIds = new ArrayList<>();

    // Called when the forward target picker returns the chosen dialogs.
    private boolean onForwardTargetPicked(Context context, MessageObject messageObject, DialogsActivity dialogsFragment, ArrayList<MessagesStorage.TopicKey> topicKeys, CharSequence comment, boolean param, boolean notify, int scheduleDate, int scheduleRepeatPeriod, TopicsFragment topicsFragment) {
        if (forwardSubmitting) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        ArrayList<MessagesStorage.TopicKey> targets = forwardTargets(topicKeys);
        if (targets.isEmpty()) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        forwardSelectedGroupMessage(context, dialogsFragment, messageObject, targets, comment, notify, scheduleDate, scheduleRepeatPeriod);
        return true;
    }

    // Shows the photo at index[0] in the image preview and updates the paging controls.
    private void updateImagePreviewPage(ArrayList<TLRPC.Message> photos, int[] index, BackupImageView imageView, int maxSize, TextView pageView, TextView previousButton, TextView nextButton, TextView downloadButton) {
        bindTelegramImage(imageView, photos.get(index[0]), Math.max(1, maxSize), Math.max(1, maxSize), true);
        pageView.setText((index[0] + 1) + StringDecoder._se_v1("").intern() + photos.size());
        previousButton.setVisibility(index[0] > 0 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(index[0] + 1 >= photos.size() ? View.INVISIBLE : View.VISIBLE);
        downloadButton.setEnabled(true);
        downloadButton.setText(StringDecoder._se_v1("").intern());
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        Context context = root == null ? null : root.getContext();
        if (requestCode == 6503) {
            String path = pendingCameraPhotoPath;
            pendingCameraPhotoPath = null;
            if (resultCode != android.app.Activity.RESULT_OK) {
                if (context != null) Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(path)) {
                if (context != null) Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            File file = new File(path);
            if (!file.exists() || file.length() <= 0) {
                if (context != null) Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (context != null) {
                GatPhotoSendPreviewDialog.show(
                    this,
                    context,
                    path,
                    null,
                    showCaptionFirst -> sendPickedPhoto(path, null, showCaptionFirst)
                );
            }
            return;
        }
        if (requestCode == 6506) {
            if (resultCode != android.app.Activity.RESULT_OK || data == null || data.getData() == null) {
                if (context != null && resultCode != android.app.Activity.RESULT_CANCELED) {
                    Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            Uri uri = data.getData();
            try {
                if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                    ApplicationLoader.applicationContext.getContentResolver().takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
                }
            } catch (Exception ignored) {
            }
            if (context != null) {
                saveGroupCustomEmojiFromUri(context, uri);
            }
            return;
        }
        if (requestCode == 6505) {
            Context fileContext = root == null ? null : root.getContext();
            if (resultCode != android.app.Activity.RESULT_OK) {
                if (fileContext != null) Toast.makeText(fileContext, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (data == null || data.getData() == null) {
                if (fileContext != null) Toast.makeText(fileContext, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            Uri uri = data.getData();
            try {
                if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                    ApplicationLoader.applicationContext.getContentResolver().takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
                }
            } catch (Exception ignored) {
            }
            sendPickedFile(uri);
            return;
        }
        if (requestCode != 6501) return;
        Context photoContext = root == null ? null : root.getContext();
        if (resultCode != android.app.Activity.RESULT_OK) {
            if (photoContext != null) Toast.makeText(photoContext, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Uri> uris = selectedPhotoUris(data);
        if (uris.isEmpty()) {
            if (photoContext != null) Toast.makeText(photoContext, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        persistSelectedPhotoAccess(data, uris);
        if (photoContext != null) {
            GatPhotoSendPreviewDialog.show(
                this,
                photoContext,
                null,
                uris.get(0),
                uris.size(),
                showCaptionFirst -> {
                    for (Uri uri : uris) sendPickedPhoto(null, uri, showCaptionFirst);
                }
            );
        }
    }

    @Override
    public boolean onBackPressed(boolean ending) {
        if (groupMultiSelectMode) {
            if (ending) {
                if (root != null) exitGroupMultiSelectMode(root.getContext());
                else {
                    groupMultiSelectMode = false;
                    groupMultiSelectAdminAction = false;
                    groupMultiSelectedMessageIds.clear();
                }
            }
            return false;
        }
        if (shareCardPickerOverlay != null) {
            if (ending) hideShareCardPicker();
            return false;
        }
        if (groupCardOverlay != null) {
            if (ending) hideGroupCardOverlay();
            return false;
        }
        if (redPacketOverlay != null) {
            if (ending) hideRedPacketOverlay();
            return false;
        }
        if (imagePreviewOverlay != null) {
            if (ending) hideImagePreview();
            return false;
        }
        if (groupNoticeDetailOverlay != null) {
            if (ending) hideGroupNoticeDetail();
            return false;
        }
        return super.onBackPressed(ending);
    }

    @Override
    public void onFragmentDestroy() {
        cancelGroupVoiceRecording();
        stopGroupAutoRefresh();
        nativeGroupUiActive = false;
        unregisterNativeGroupObservers();
        stopGroupNoticeMarquee();
        cancelGroupHistoryTimeout();
        cancelGroupSendTimeout();
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        nativeGroupUiActive = false;
        unregisterNativeGroupObservers();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        Context context = root == null ? null : root.getContext();
        if (requestCode == 6507) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (context != null) openCameraEntry(context);
            } else if (context != null) {
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (requestCode == 6509) {
            if (context != null) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (qaNativeMessageLayoutPreview) {
            if (appliedAppearanceRevision != GatChatAppearanceSettings.getRevision(currentAccount) && root != null) {
                rebuild(root.getContext());
            }
            GatLockPasswordController.updateFloatingLockButton(gatLockButton);
            return;
        }
        nativeGroupUiActive = true;
        registerNativeGroupObservers();
        boolean memberVisibilityChanged = applyCachedGroupMemberVisibility();
        boolean appearanceChanged = appliedAppearanceRevision != GatChatAppearanceSettings.getRevision(currentAccount);
        if (memberVisibilityChanged || appearanceChanged) {
            if (root != null) rebuild(root.getContext());
        }
        requestNativeGroupMessages(false, StringDecoder._se_v1("").intern());
        loadGroupProfile(true);
        loadMessageActionPermissions(true);
        markCurrentGroupRead(false);
        startGroupAutoRefresh();
        GatLockPasswordController.updateFloatingLockButton(gatLockButton);
    }

    public GatGroupChatActivity setGroupContext(String groupId, long chatId, String groupTitle) {
        if (!TextUtils.isEmpty(groupId)) {
            this.groupId = groupId;
        } else if (chatId > 0) {
            this.groupId = String.valueOf(chatId);
        }
        this.chatId = chatId;
        if (!TextUtils.isEmpty(groupTitle)) this.groupTitle = groupTitle;
        groupProfileLoaded = false;
        groupNoticeText = "";
        groupMemberVisible = false;
        groupHideMemberCount = true;
        applyCachedGroupMemberVisibility();
        return this;
    }

    public GatGroupChatActivity setInitialLongPressModeForQa(String mode) {
        memberGroupPsdMode = false;
        adminGroupPsdMode = false;
        adminGroupSimplePopup = false;
        adminGroupRedPacketVariant = 0;
        if (StringDecoder._se_v1("").intern().equals(mode)) {
            longPressMode = 1;
        } else if (StringDecoder._se_v1("").intern().equals(mode)) {
            longPressMode = 2;
        } else if (StringDecoder._se_v1("").intern().equals(mode)) {
            longPressMode = 3;
        } else if (StringDecoder._se_v1("").intern().equals(mode)) {
            longPressMode = 4;
        } else if (StringDecoder._se_v1("").intern().equals(mode)) {
            longPressMode = 7;
        } else if (StringDecoder._se_v1("").intern().equals(mode)) {
            longPressMode = 8;
        } else if (StringDecoder._se_v1("").intern().equals(mode)) {
            longPressMode = 5;
        } else if (StringDecoder._se_v1("").intern().equals(mode)) {
            longPressMode = 6;
        }
        if (longPressMode != 0) {
            morePanel = false;
            inputPanelMode = 0;
            memberPopup = false;
        }
        return this;
    }

    public GatGroupChatActivity setInitialPanelForRealDebug(String panel) {
        memberGroupPsdMode = false;
        adminGroupPsdMode = false;
        adminGroupSimplePopup = false;
        adminGroupRedPacketVariant = 0;
        memberPopup = false;
        longPressMode = 0;
        if (StringDecoder._se_v1("").intern().equals(panel) || StringDecoder._se_v1("").intern().equals(panel) || StringDecoder._se_v1("").intern().equals(panel)) {
            morePanel = true;
            inputPanelMode = 1;
        } else if (StringDecoder._se_v1("").intern().equals(panel) || StringDecoder._se_v1("").intern().equals(panel)) {
            morePanel = false;
            inputPanelMode = 0;
            memberPopup = true;
        } else {
            morePanel = false;
            inputPanelMode = 0;
        }
        return this;
    }
}
